/*
 * Passes its argument to b_2.a, then returns ExpoModuleOwner.createDefault called with null.
 */
package expo.modules;

import android.support.v4.media.session.b_2;

import functions.SingleArgFunction;

public final class OwnerDefaultCallback implements SingleArgFunction {

    @Override
    public final Object invoke(Object ignore) {
        b_2.a(ignore);
        return ExpoModuleOwner.createDefault(null);
    }
}
