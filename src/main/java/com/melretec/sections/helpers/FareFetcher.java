/*
 * Builds a fares.php path from one of two query templates and fetches it as JSON relative to
 * SectionUtils.domain. The callback always runs once afterwards, whether the fetch failed or not.
 */
package com.melretec.sections.helpers;

import com.melretec.sections.SectionUtils;

/**
 * Fetches the raw fares for a search and hands the "fares" array to the PRunnable, then runs it on
 * the calling thread. On a failed fetch the param stays null.
 */
public class FareFetcher {
    public static final String faresApi = "fares.php?from=%s&to=%s&depart=%s&return=%s";
    public static final String lazyFaresApi = "fares.php?trip=%s&tripMeta=%s&return=%s";

    public void search(PRunnable onData, String src, String dst, String when, String whenBack) {
        // An empty whenBack gives "return=" with no value, which is what a one-way search sends.
        fetch(onData, String.format(faresApi, src, dst, when, whenBack));
    }

    public void searchLazy(PRunnable onData, String trip, String tripMeta, String whenBack) {
        fetch(onData, String.format(lazyFaresApi, trip, tripMeta, whenBack));
    }

    private void fetch(PRunnable onData, String api) {
        try {
            // Any exception, including a reply without a "fares" array, skips setParam but not the
            // run that follows.
            onData.setParam(SectionUtils.getJson(SectionUtils.domain + api, null).getJSONArray("fares"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        onData.run();
    }
}
