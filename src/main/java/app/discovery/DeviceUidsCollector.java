/*
 * A suspend block that fills a "deviceUIDs" object inside the shared output JSON. It takes the
 * identifier descriptors stored under "deviceUIDs", keeps only entries named telephony, widevine,
 * android or installation that pass IdentifierValidator, and lets UidResolver resolve and store
 * each value. Errors during gathering are swallowed, so whatever was stored before the error is
 * still written out.
 */
package app.discovery;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import common.Utils;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class DeviceUidsCollector extends SuspendLambda implements Function2 {
    public final Context appContext;
    public final JSONObject output;

    public DeviceUidsCollector(Context context, JSONObject output, Continuation continuation) {
        super(2, continuation);
        this.appContext = context;
        this.output = output;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new DeviceUidsCollector(this.appContext, this.output, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((DeviceUidsCollector) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            IntrinsicsKt.getCOROUTINE_SUSPENDED();
            ResultKt.throwOnFailure(obj);
            Context context = this.appContext;
            // Starts empty and is written into output even if no entry matches, giving an empty
            // "deviceUIDs" object.
            JSONObject deviceUids = new JSONObject();
            try {
                Identifier[] identifiers = IdentifierStore.getIdentifiers("deviceUIDs");
                if (identifiers == null) {
                    // With no stored descriptors, the key is left out of output entirely rather
                    // than written as empty.
                    deviceUids = null;
                } else {
                    JSONArray identifiersField = (JSONArray) JsonHelper.getField(identifiers, "identifiers", JSONArray.class);
                    // An empty or missing "identifiers" array skips the loop and leaves deviceUids
                    // empty.
                    if (!Utils.isEmpty(identifiersField)) {
                        for (int i = 0; i < identifiersField.length(); i++) {
                            JSONObject optJSONObject = identifiersField.optJSONObject(i);
                            // Entries of the array that are not JSON objects are skipped.
                            if (optJSONObject != null) {
                                String optString = optJSONObject.optString("name");
                                // Only these four names are resolved, and an entry that fails
                                // IdentifierValidator.isValid is skipped even when its name is
                                // allowed.
                                if (("telephony".equals(optString) || "widevine".equals(optString) || "android".equals(optString) || "installation".equals(optString)) && IdentifierValidator.isValid(optJSONObject)) {
                                    // The output key falls back to the name: an entry
                                    // {"name":"android"} with no "key" is stored under "android",
                                    // while {"name":"android","key":"a"} is stored under "a".
                                    UidResolver.store(optJSONObject.optString("key", optString), UidResolver.resolve(context, optString), optJSONObject, deviceUids);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                // Collection failures are ignored.
            }
            // This is null only when no descriptors were found, since the catch above never
            // changes the reference.
            if (deviceUids != null) {
                this.output.put("deviceUIDs", deviceUids);
            }
            return Unit.INSTANCE;
        } catch (Throwable th2) {
            // Rethrows only what escapes outside the inner catch, such as a failed put into output
            // or a failed incoming result.
            throw rethrow(th2);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
