/*
 * A suspend block that records the result of KeyboardUtils.getManufacturerFeatures under
 * "hasManufacturerFeatures" in a shared JSONObject, only when the owner's feature flag of that
 * name is on. The JSON is changed in place, and every copy produced by create shares it with the
 * original. Invoking it builds such a copy for the given continuation and runs it at once, without
 * suspending.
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

public final class ManufacturerFeaturesCollector extends SuspendLambda implements Function2 {
    public final Context context;
    public final JSONObject json;
    public final EventSourceOwner featureProvider;

    public ManufacturerFeaturesCollector(Context context, EventSourceOwner eventSourceOwner, Continuation continuation, JSONObject jSONObject) {
        super(2, continuation);
        this.featureProvider = eventSourceOwner;
        this.json = jSONObject;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The scope is cast but ignored, and Unit is passed as the starting input.
        return ((ManufacturerFeaturesCollector) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        return new ManufacturerFeaturesCollector(this.context, this.featureProvider, continuation, this.json);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            IntrinsicsKt.getCOROUTINE_SUSPENDED();
            // Throws the stored failure first, so a failed incoming result never reaches the flag
            // check.
            ResultKt.throwOnFailure(obj);
            // The first read of featureFlags creates the lazy flags; with the flag off, the JSON
            // gets no such key.
            if (((FeatureFlags) this.featureProvider.featureFlags.getValue()).isEnabled("hasManufacturerFeatures")) {
                this.json.put("hasManufacturerFeatures", KeyboardUtils.getManufacturerFeatures(this.context));
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            // Any failure, including the checked JSONException from put, reaches the caller as the
            // same object.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
