/*
 * Runs the app once against a local fare server and prints the landing page text. Its single
 * assertion only checks that deals arrived.
 */
package com.melretec;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import fareapi.FareServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The README's start: the fare API stand-in on 127.0.0.1, then MainActivity under Robolectric,
 * printing what its first screen shows. Not part of the test run (mvn test -Dtest=AppRun).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void start() throws Exception {
        HttpServer server = FareServer.start(0, "DEN", null, null);
        // Set before the activity is built, so its first requests go to the server just started.
        // The port is read back from the running server.
        System.setProperty("melretec.domain", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View deals = activity.findViewById(R.id.dealsList);
        // Waits for both the deals and the prefilled origin field, which fill in separately.
        Ui.await(() -> Ui.texts(deals).size() > 0 && ((TextView) activity.findViewById(R.id.landingSrc)).length() > 0);
        System.out.println("Deals page: " + String.join(" | ", Ui.texts(activity.findViewById(R.id.searchLanding))));
        assertTrue(Ui.texts(deals).size() > 0);
        server.stop(0);
    }
}
