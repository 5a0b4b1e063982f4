/*
 * Callback bound to one ExpoModuleHost. It passes its argument to b_2.a, then calls handleChange
 * with that host and null, and returns null.
 */
package expo.modules;

import android.support.v4.media.session.b_2;

import functions.SingleArgFunction;

public final class HostChangeCallback implements SingleArgFunction {

    public final ExpoModuleHost host;

    public HostChangeCallback(final ExpoModuleHost host) {
        this.host = host;
    }

    @Override
    public final Object invoke(Object ignore) {
        b_2.a(ignore);
        ExpoModuleHost.handleChange(this.host,null);
        return null;
    }
}
