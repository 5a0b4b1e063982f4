/*
 * Static informational section whose only setup makes the links in its text tappable.
 */
package com.melretec.sections;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.melretec.R;

public class AboutSection implements Section
{
    private View rootView;

    public AboutSection(View rootView)
    {
        this.rootView = rootView;

        TextView completeApiText = (TextView) rootView.findViewById(R.id.about_complete);
        // Without this movement method, links in the text would not respond to taps.
        completeApiText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void onResume() {}

    /**
     * Never consumes back, leaving it to the caller.
     */
    public boolean onBackPressed()
    {
        return false;
    }

    public View getView()
    {
        return rootView;
    }

    public boolean showingLandingPage()
    {
        return true;
    }
}
