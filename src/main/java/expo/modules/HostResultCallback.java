/*
 * Callback bound to one ExpoModuleHost. It passes its argument to b_2.a, then returns
 * handleResult's result for that host with null.
 */
package expo.modules;

import android.support.v4.media.session.b_2;

import functions.SingleArgFunction;

public final class HostResultCallback implements SingleArgFunction {

    public final ExpoModuleHost host;

    public HostResultCallback(final ExpoModuleHost host) {
        this.host = host;
    }

    @Override
    public final Object invoke(Object ignore) {
        b_2.a(ignore);
        return ExpoModuleHost.handleResult(this.host,null);
    }
}
