/*
 * A suspend block that adds the ROM build info from KeyboardUtils under "romBuildInfo" in a shared
 * JSONObject when the owner's feature flag of that name is on. Copies made by create share the
 * same owner and JSON, and invoke runs such a copy at once. It needs no context and never
 * suspends.
 */
package app.discovery;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class RomBuildInfoCollector extends SuspendLambda implements Function2 {
    public final JSONObject json;
    public final EventSourceOwner featureProvider;

    public RomBuildInfoCollector(EventSourceOwner eventSourceOwner, JSONObject jSONObject, Continuation continuation) {
        super(2, continuation);
        this.featureProvider = eventSourceOwner;
        this.json = jSONObject;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The scope is cast but unused, and the copy starts with Unit as its input.
        return ((RomBuildInfoCollector) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        return new RomBuildInfoCollector(this.featureProvider, this.json, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            IntrinsicsKt.getCOROUTINE_SUSPENDED();
            // The flag is not read if the incoming result holds a failure.
            ResultKt.throwOnFailure(obj);
            // The lazy featureFlags is built on first read; with the flag off, the key is not
            // added.
            if (((FeatureFlags) this.featureProvider.featureFlags.getValue()).isEnabled("romBuildInfo")) {
                this.json.put("romBuildInfo", KeyboardUtils.getRomBuildInfo());
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            // Passes the checked JSONException from put, or any other failure, to the caller
            // unchanged.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
