/*
 * A suspend block that adds the device's GL version under "glVersion" to a shared JSONObject when
 * the owner's feature flags enable that key. The JSON is filled in place, and every copy made by
 * create writes into the same object. Calling invoke makes a copy bound to the given continuation
 * and runs it straight through, without suspending.
 */
package app.discovery;

import android.content.Context;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class GlVersionCollector extends SuspendLambda implements Function2 {
    public final Context context;
    public final JSONObject json;
    public final EventSourceOwner featureProvider;

    public GlVersionCollector(Context context, EventSourceOwner eventSourceOwner, Continuation continuation, JSONObject jSONObject) {
        super(2, continuation);
        this.featureProvider = eventSourceOwner;
        this.json = jSONObject;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The scope is cast but not used; Unit is the initial input to invokeSuspend.
        return ((GlVersionCollector) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        return new GlVersionCollector(this.context, this.featureProvider, continuation, this.json);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            IntrinsicsKt.getCOROUTINE_SUSPENDED();
            // A failed incoming result is thrown before any flag or JSON work happens.
            ResultKt.throwOnFailure(obj);
            // The first read of featureFlags builds the lazy flags; when "glVersion" is disabled
            // nothing is written.
            if (((FeatureFlags) this.featureProvider.featureFlags.getValue()).isEnabled("glVersion")) {
                this.json.put("glVersion", KeyboardUtils.getGlVersion(this.context));
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            // Lets the checked JSONException from put, or any other failure, reach the caller as
            // the original object.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
