/*
 * Feedback form that sends a required message and an optional email to the server. Sending trims
 * the input and saves a valid email to shared settings for prefilling next time. It clears an
 * invalid email, hides the keyboard and posts the data on a background task. Overlays for loading,
 * success and failure are toggled through a Handler, so the background task can change views. Back
 * presses dismiss these overlays before falling through to the caller.
 */
package com.melretec.sections;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melretec.MainActivity;
import com.melretec.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FeedbackSection implements Section
{
    /**
     * Appended to SectionUtils.domain to form the post URL.
     */
    public static final String feedbackApi = "feedback.php";

    private View rootView;
    private Handler handler;

    private FrameLayout loadingScreen, loading, feedbackResult, failureScreen;
    private LinearLayout feedbackForm, loadingContent;
    private EditText feedbackText, feedbackEmail, hiddenInput;
    private TextView loadingScreenText, resultEmailText, loadingText, failureScreenText1, failureScreenText2;
    private Button feedbackSend;

    public FeedbackSection(View rootView)
    {
        this.rootView = rootView;

        // Bound to the thread that builds the section; the show and hide methods post through it,
        // so the background task never touches views directly.
        handler = new Handler();

        // An off-screen target that takes focus so the soft keyboard can be dismissed.
        hiddenInput = (EditText) rootView.findViewById(R.id.hiddenInput);
        ((TextView) rootView.findViewById(R.id.feedbackTitle)).setTypeface(MainActivity.fontOpenSansSemibold);
        feedbackForm = (LinearLayout) rootView.findViewById(R.id.feedbackForm);
        feedbackText = (EditText) rootView.findViewById(R.id.feedbackText);
        feedbackEmail = (EditText) rootView.findViewById(R.id.feedbackEmail);
        // Prefills the saved email, or an empty string when none is stored.
        feedbackEmail.setText(getSetting("email"));
        feedbackText.requestFocus();

        feedbackSend = (Button) rootView.findViewById(R.id.feedbackSend);
        resultEmailText = (TextView) rootView.findViewById(R.id.resultEmailText);
        feedbackResult = (FrameLayout) rootView.findViewById(R.id.feedbackResult);

        feedbackSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // A message that is blank after trimming is not sent; focus simply returns to the
                // text field.
                if(feedbackText.getText().toString().trim().length() == 0)
                {
                    feedbackText.requestFocus();
                }
                else
                {
                    String email, message;

                    message = feedbackText.getText().toString().trim();

                    email = feedbackEmail.getText().toString().trim();

                    // A valid email is saved and the result note about it is shown. An empty or
                    // invalid one is cleared, and the message is sent without it.
                    if(isEmailValid(email))
                    {
                        resultEmailText.setVisibility(View.VISIBLE);
                        setSetting("email", email);
                    }
                    else
                    {
                        feedbackEmail.setText("");
                        email = "";
                        resultEmailText.setVisibility(View.GONE);
                    }

                    removeInputFocus();
                    sendFeedback(email, message);
                }
            }
        });

        feedbackResult.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Tapping the success notice dismisses it and clears the text for a new message.
                feedbackResult.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadeout));
                feedbackResult.setVisibility(View.GONE);
                feedbackText.setText("");
                feedbackText.requestFocus();
            }
        });

        loading = (FrameLayout) rootView.findViewById(R.id.loading);
        loadingContent = (LinearLayout) rootView.findViewById(R.id.loadingContent);
        loadingText = (TextView) rootView.findViewById(R.id.loadingText);
        loadingText.setTypeface(MainActivity.fontMuseoSlab700);
        // An empty listener still makes the overlay clickable, so taps are consumed and don't
        // reach the form underneath while sending.
        loading.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        failureScreen = (FrameLayout) rootView.findViewById(R.id.failureScreen);
        failureScreenText1 = (TextView) rootView.findViewById(R.id.failureScreenText1);
        failureScreenText1.setTypeface(MainActivity.fontMuseoSlab700);
        failureScreenText2 = (TextView) rootView.findViewById(R.id.failureScreenText2);
        failureScreenText2.setTypeface(MainActivity.fontOpenSansSemibold);
        // Tapping the failure screen behaves like pressing back, which hides it.
        failureScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void showLoading()
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                loading.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadein));
                loading.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideLoading()
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                loading.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadeout));
                loading.setVisibility(View.GONE);
            }
        });
    }

    public void showFailureScreen()
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                failureScreen.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideFailureScreen()
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                failureScreen.setVisibility(View.GONE);
            }
        });
    }

    public void showResult()
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                feedbackResult.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadein));
                feedbackResult.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Takes email then message as parameters and performs the network post off the UI thread.
     * Every view change goes through the Handler-posted methods. The returned value is always 1.
     */
    private class SendFeedbackTask extends AsyncTask<String, Integer, Long>
    {
        protected Long doInBackground(String... params)
        {
            String email = params[0];
            String message = params[1];
            showLoading();

            try
            {
                Log.i("MelretecFeedback", "Sending feedback: " + new Date().getTime());

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // An empty email is left out of the request entirely instead of being sent blank.
                if (!email.equals(""))
                    nameValuePairs.add(new BasicNameValuePair("email", email));
                nameValuePairs.add(new BasicNameValuePair("message", message));
                nameValuePairs.add(new BasicNameValuePair("source", "Android"));

                JSONObject jsonObject = SectionUtils.post(SectionUtils.domain + feedbackApi, nameValuePairs);
                // A response without a boolean success field throws, and the catch below then
                // shows the failure screen.
                boolean success = jsonObject.getBoolean("success");

                if(!success)
                {
                    hideLoading();
                    showFailureScreen();
                }
                else
                {
                    hideLoading();
                    showResult();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                hideLoading();
                showFailureScreen();
            }

            return 1L;
        }
    }

    private void sendFeedback(String email, String message)
    {
        new SendFeedbackTask().execute(email, message);
    }

    private boolean isEmailValid(CharSequence email)
    {
        // An empty string does not match the pattern, so an empty field counts as no email.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void setSetting(String key, String value)
    {
        SharedPreferences.Editor editor = MainActivity.searchSectionSettings.edit();
        editor.putString(key, value);
        // Writes synchronously to the settings store shared with the search section.
        editor.commit();
    }

    private String getSetting(String key)
    {
        return MainActivity.searchSectionSettings.getString(key, "");
    }

    private void removeInputFocus()
    {
        // Moving focus to the hidden input before hiding the keyboard keeps the text field from
        // reopening it.
        hiddenInput.requestFocus();
        MainActivity.inputMethodManager.hideSoftInputFromWindow(hiddenInput.getWindowToken(), 0);
    }

    public void onResume()
    {
        // Returning to the section after a successful send starts with an empty form instead of
        // the old notice.
        if(feedbackResult.getVisibility() == View.VISIBLE)
        {
            feedbackResult.setVisibility(View.GONE);
            feedbackText.setText("");
        }
        feedbackText.requestFocus();
    }

    /**
     * Returns true when back is consumed. A visible failure screen is hidden. While loading is
     * shown, back is swallowed. A visible success notice is dismissed. Otherwise it returns false
     * so the caller can handle back.
     */
    public boolean onBackPressed()
    {
        if(failureScreen.getVisibility() == View.VISIBLE)
        {
            hideFailureScreen();
        }
        else if(loading.getVisibility() != View.VISIBLE)
        {
            if(feedbackResult.getVisibility() == View.VISIBLE)
            {
                feedbackResult.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadeout));
                feedbackResult.setVisibility(View.GONE);
                feedbackText.setText("");
                feedbackText.requestFocus();
            }
            else
            {
                return false;
            }
        }
        return true;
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
