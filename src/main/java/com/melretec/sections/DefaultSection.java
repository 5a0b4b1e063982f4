/*
 * Minimal section that only holds a view, has no back handling and always reports the landing
 * page.
 */
package com.melretec.sections;

import android.view.View;

public class DefaultSection implements Section
{
    private View rootView;

    public DefaultSection(View rootView)
    {
        this.rootView = rootView;
    }

    public View getView()
    {
        return rootView;
    }

    public void onResume() {

    }

    public boolean onBackPressed()
    {
        return false;
    }

    public boolean showingLandingPage() {
        return true;
    }
}
