/*
 * Contract every app section implements: resume, back handling, root view, landing-page flag.
 */
package com.melretec.sections;

import android.view.View;

public interface Section
{
    public void onResume();
    /**
     * Returns true if the section consumed the press itself.
     */
    public boolean onBackPressed();
    public View getView();
    public boolean showingLandingPage();
}
