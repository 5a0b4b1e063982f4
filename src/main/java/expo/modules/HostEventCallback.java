/*
 * Callback bound to one ExpoModuleHost. It passes its argument to b_2.a, then returns
 * handleEvent's result for that host with null.
 */
package expo.modules;

import android.support.v4.media.session.b_2;

import functions.SingleArgFunction;

public final class HostEventCallback implements SingleArgFunction {

    public final ExpoModuleHost host;

    public HostEventCallback(final ExpoModuleHost host) {
        this.host = host;
    }

    @Override
    public final Object invoke(Object ignore) {
        b_2.a(ignore);
        return ExpoModuleHost.handleEvent(this.host,null);
    }
}
