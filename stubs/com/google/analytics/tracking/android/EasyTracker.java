/*
 * Stand-in for the analytics library's EasyTracker: one shared Tracker that logs its hits.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    /**
     * The context is ignored in this stub. The library's EasyTracker reads its tracking settings
     * from the app's resources through that context.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }
}
