/*
 * Callback bound to one ExpoModuleOwner. It passes its argument to b_2.a, then returns
 * handleEvent's result for that owner with null.
 */
package expo.modules;

import android.support.v4.media.session.b_2;

import functions.SingleArgFunction;

public final class OwnerEventCallback implements SingleArgFunction {

    public final ExpoModuleOwner owner;

    public OwnerEventCallback(final ExpoModuleOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object ignore) {
        b_2.a(ignore);
        return ExpoModuleOwner.handleEvent(this.owner,null);
    }
}
