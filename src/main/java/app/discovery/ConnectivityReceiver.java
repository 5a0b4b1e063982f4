/*
 * Reacts to connectivity-change broadcasts by updating the shared SdkClient. When the client state
 * is valid, it may queue an analytics send, then records the change time. It then reads whether
 * the device is online and passes that to the configuration. Buffered events are flushed first
 * when the configuration is not enabled and the device has just come online.
 */
package app.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import config.SdkConfiguration;

public final class ConnectivityReceiver extends BroadcastReceiver {
    public static final IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    /**
     * Read and set by ReceiverRegistrar while holding this receiver's lock, so that path registers
     * the receiver with a context only once.
     */
    public boolean registered;

    public ConnectivityReceiver() {
        this.registered = false;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        SdkClient client = SdkClient.instance;
        // Passing false to validateState here and below is the same check each time; when it
        // fails, the broadcast is ignored entirely.
        if (client.validateState(false)) {
            if (!client.isBackgroundReady()) {
                client.queueAnalyticsSend();
            }
            client.onNetworkChanged(Clock.now());
            boolean isOnline = NetworkUtils.isOnline(context);
            // The state is checked again after the timestamp and online lookup, so a client that
            // became invalid meanwhile does not get its configuration touched.
            if (client.validateState(false)) {
                SdkConfiguration sdkConfiguration = client.configuration;
                if (sdkConfiguration != null) {
                    // Ordering matters: the flush runs while the configuration still reports its
                    // old network state, before setNetworkAvailable records the new one.
                    if (!sdkConfiguration.isEnabled() && isOnline) {
                        client.flushEventsBuffer();
                    }
                    client.configuration.setNetworkAvailable(isOnline);
                }
            }
        }
    }
}
