/*
 * A suspend block that writes the normalized local time from TimeUtils under "normalizedLocalTime"
 * in a shared JSONObject, gated by the owner's feature flag of that name. Copies made by create
 * share the same JSON and owner, and invoke runs a fresh copy right away. It needs no context and
 * never suspends.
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

public final class LocalTimeCollector extends SuspendLambda implements Function2 {
    public final JSONObject json;
    public final EventSourceOwner featureProvider;

    public LocalTimeCollector(EventSourceOwner eventSourceOwner, JSONObject jSONObject, Continuation continuation) {
        super(2, continuation);
        this.featureProvider = eventSourceOwner;
        this.json = jSONObject;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The scope argument is only cast; the new copy starts with Unit as its input.
        return ((LocalTimeCollector) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        return new LocalTimeCollector(this.featureProvider, this.json, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            IntrinsicsKt.getCOROUTINE_SUSPENDED();
            // A failed incoming result is thrown before the flag check.
            ResultKt.throwOnFailure(obj);
            // Touching featureFlags builds the lazy flags on first use; with the flag off the key
            // stays absent.
            if (((FeatureFlags) this.featureProvider.featureFlags.getValue()).isEnabled("normalizedLocalTime")) {
                this.json.put("normalizedLocalTime", TimeUtils.getNormalizedLocalTime());
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            // The checked JSONException from put, or any other throwable, leaves unchanged.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
