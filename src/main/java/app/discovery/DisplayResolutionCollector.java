/*
 * A suspend block that, when the "displayResolution" flag is on, writes the default display's size
 * to the shared JSON. The value is the text "width,height" in pixels, or "FAILURE" when no
 * WindowManager is available or reading the metrics throws. The JSONObject is changed in place,
 * and each copy made by create shares it. It never suspends.
 */
package app.discovery;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class DisplayResolutionCollector extends SuspendLambda implements Function2 {
    public final Context context;
    public final JSONObject json;
    public final EventSourceOwner featureProvider;

    public DisplayResolutionCollector(Context context, EventSourceOwner eventSourceOwner, Continuation continuation, JSONObject jSONObject) {
        super(2, continuation);
        this.featureProvider = eventSourceOwner;
        this.json = jSONObject;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Builds a copy bound to the given continuation and runs its body right away with Unit as
        // input.
        return ((DisplayResolutionCollector) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        return new DisplayResolutionCollector(this.context, this.featureProvider, continuation, this.json);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            IntrinsicsKt.getCOROUTINE_SUSPENDED();
            ResultKt.throwOnFailure(obj);
            // Reading featureFlags may build the lazy flags on first use; a disabled flag leaves
            // the JSON untouched.
            if (((FeatureFlags) this.featureProvider.featureFlags.getValue()).isEnabled("displayResolution")) {
                JSONObject jSONObject = this.json;
                Context context2 = this.context;
                DisplayMetrics displayMetrics;
                try {
                    displayMetrics = new DisplayMetrics();
                    // The service is looked up under the "window" name and typed as WindowManager;
                    // a null result is the no-service case.
                    WindowManager windowManager = (WindowManager) SystemServices.getSystemService(context2, "window", WindowManager.class);
                    if (windowManager != null) {
                        // getMetrics fills the fresh DisplayMetrics in place, so its widthPixels
                        // and heightPixels are read only after this call.
                        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    } else {
                        displayMetrics = null;
                    }
                } catch (Exception e) {
                    // Any failure while reading the display is turned into the "FAILURE" value
                    // instead of stopping the collector.
                    displayMetrics = null;
                }
                // A 1080 by 2400 display gives "1080,2400"; a null metrics object gives "FAILURE".
                jSONObject.put("displayResolution", displayMetrics != null ? displayMetrics.widthPixels + "," + displayMetrics.heightPixels : "FAILURE");
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            // A JSONException from put or a failed incoming result reaches the caller unchanged.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
