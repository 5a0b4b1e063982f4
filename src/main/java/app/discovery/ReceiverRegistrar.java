/*
 * Registers a ConnectivityReceiver with a context for connectivity changes, only once per
 * receiver.
 */
package app.discovery;

import android.content.Context;

public final class ReceiverRegistrar implements Registrable {
    public final Context context;
    public final ConnectivityReceiver receiver;

    public ReceiverRegistrar(Context context2, ConnectivityReceiver receiver2) {
        this.context = context2;
        this.receiver = receiver2;
    }

    @Override // app.discovery.Registrable
    public final void register() {
        ConnectivityReceiver receiver2 = this.receiver;
        Context context2 = this.context;
        // Locking on the receiver makes the check and the set of registered one step, so
        // concurrent calls register it only once.
        synchronized (receiver2) {
            // A null context does nothing and leaves the flag unset, so a later call with a
            // context can still register.
            if (context2 != null) {
                if (!receiver2.registered) {
                    receiver2.registered = true;
                    context2.registerReceiver(receiver2, ConnectivityReceiver.connectivityFilter);
                }
            }
        }
    }
}
