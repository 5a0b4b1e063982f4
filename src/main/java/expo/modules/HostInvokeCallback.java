/*
 * No-argument callback that runs handleInvoke on its bound ExpoModuleHost and then returns null.
 */
package expo.modules;

import functions.NoArgFunction;

public final class HostInvokeCallback implements NoArgFunction {

    public final ExpoModuleHost host;

    public HostInvokeCallback(final ExpoModuleHost host) {
        this.host = host;
    }

    @Override
    public final Object invoke() {
        ExpoModuleHost.handleInvoke(this.host);
        return null;
    }
}
