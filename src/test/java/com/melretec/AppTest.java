/*
 * Base for the UI tests. Before each test it clears the Fake server, queues the standard replies
 * and launches MainActivity, waiting for the deals list to fill. The helpers then act as a user
 * would: typing codes, picking suggestions and dates, and waiting through Ui for the app's
 * background work. Reflection reaches the activity's private section and its load times.
 */
package com.melretec;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.melretec.sections.SearchSection;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.Date;

/** Starts MainActivity against the fake, with the fixtures the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Five deals, of which the first is expected to render as the 35% off Denver to New York card
     * on March 7, 2015.
     */
    static final String DEALS = "{'deals':[['2015-03-07',['DEN','Denver'],['JFK','New York'],35],"
            + "['2015-03-09',['SEA','Seattle'],['MIA','Miami'],20],['2015-03-10',['LAX','Los Angeles'],['BOS','Boston'],12],"
            + "['2015-03-11',['SFO','San Francisco'],['ORD','Chicago'],18],['2015-03-12',['PHX','Phoenix'],['ATL','Atlanta'],25]]}";
    // k1: direct; k2: hidden (flown to JFK, ticketed on to BOS); r1, r2: returns
    static final String FLIGHTS = "'flights':{"
            + "'k1':[[['UA1234','DEN','2015-03-07T08:05:00-0700','JFK','2015-03-07T13:05:00-0500']],10800,1,'p1'],"
            + "'k2':[[['UA1','DEN','2015-03-07T08:00:00-0700','ORD','2015-03-07T10:00:00-0600'],"
            + "['UA2','ORD','2015-03-07T11:00:00-0600','JFK','2015-03-07T14:00:00-0500'],"
            + "['AA3','JFK','2015-03-07T15:00:00-0500','BOS','2015-03-07T16:10:00-0500']],18000,2,'p2'],"
            + "'r1':[[['UA9','JFK','2015-03-14T09:00:00-0500','DEN','2015-03-14T11:30:00-0700']],16200,1,'pr1'],"
            + "'r2':[[['UA8','JFK','2015-03-14T18:00:00-0500','DEN','2015-03-14T20:00:00-0700']],14400,1,'pr2']},"
            + "'info':{'from':['Denver'],'to':['New York']},"
            + "'cities':{'DEN':'Denver','JFK':'New York','ORD':'Chicago','BOS':'Boston'},'airlines':{'UA':'United','AA':'American'}}";
    /**
     * The tests expect 36900 to show as $369 on the direct k1 card and 45000 as $450 on the hidden
     * k2 card.
     */
    static final String ONE_WAY = "{'depart':[[[36900],[],'m1','k1'],[[45000],[],'m2','k2']],'return':[]," + FLIGHTS;
    /**
     * The first round-trip card is expected to read $500, matching k1's 50000.
     */
    static final String ROUND = "{'depart':[[[50000,30000],[[48000,'rm1','r1']],'m1','k1'],[[60000,35000],[],'m2','k2']],"
            + "'return':[[[20000],[],'rm1','r1'],[[15000],[],'rm2','r2']]," + FLIGHTS;
    // the lazy search's regular returns: r1 cheaper than combined (500), r2 dearer (450)
    static final String LAZY = "{'depart':[[[30000],[[44000,'rm3','r1'],[46000,'rm4','r2']],'m1','k1']],"
            + "'flights':{},'airlines':{},'cities':{}}";

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        Fake.reset();
        // currencyFormat is static, so without this it would carry a format set by an earlier
        // test, such as the euro one, into this test.
        SearchSection.currencyFormat = null;
        Fake.reply("currency.php", "{'currency':'USD'}");
        Fake.reply("location.php", "{'src':'DEN'}");
        Fake.reply("pin.php", DEALS);
        Fake.reply("fares.php", "{'fares':[['raw fare']]}");
        Fake.reply("search.php", ONE_WAY);
        Fake.reply("search_lazy.php", LAZY);
        // Replies are queued before launch because the activity asks for currency, location and
        // deals as soon as it starts.
        launch();
    }

    void launch() {
        // a person's phone is in touch mode, where no field takes the focus by itself
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Returns once at least one deal card is laid out, so every test starts on a filled
        // landing page.
        Ui.await(() -> list(R.id.dealsList).getChildCount() > 0);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    ListView list(int cardUi) {
        // The CardUI's only child is the ListView its constructor adds.
        return (ListView) ((ViewGroup) view(cardUi)).getChildAt(0);
    }

    View card(int cardUi, int i) {
        return list(cardUi).getChildAt(i);
    }

    /** Types a code into a field and presses the keyboard's Next. */
    void type(int field, String code) {
        TextView input = view(field);
        input.setText(code);
        // The Next action is what moves the app on. After the destination field, it starts the
        // search that search() waits for.
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
    }

    /** Focuses an airport field and types a term, waiting until its suggestions show. */
    AutoCompleteTextView suggest(int field, String term, int hints) {
        AutoCompleteTextView input = view(field);
        input.requestFocus();
        input.setText(term);
        // Waits for both the hint count and the open popup, since the hints arrive from the
        // filter's background thread.
        Ui.await(() -> input.getAdapter().getCount() == hints && input.isPopupShowing());
        return input;
    }

    /** A search from the landing page, waiting until its results are shown. */
    void search(String src, String dst) {
        type(R.id.landingSrc, src);
        type(R.id.landingDst, dst);
        awaitResults(1);
    }

    void awaitResults(int searches) {
        // Counting requests keeps an earlier search's results from satisfying the wait, and the
        // loading view must also be gone.
        Ui.await(() -> Fake.requests("search.php").size() >= searches && shown(R.id.resultTable) && !shown(R.id.loading));
    }

    /** Opens a date field's picker. */
    DatePickerDialog openDate(int field, String tag) {
        view(field).performClick();
        Ui.idle();
        // The picker is a fragment found by its tag, and its platform dialog is what the tests
        // drive.
        return (DatePickerDialog) ((com.fourmob.datetimepicker.date.DatePickerDialog)
                MainActivity.supportFragmentManager.findFragmentByTag(tag)).getDialog();
    }

    /** Opens a date field's picker and confirms the date in it. */
    void pickDate(int field, String tag, int year, int month, int day) {
        DatePickerDialog dialog = openDate(field, tag);
        // Months are zero-based here, so 2015, 2, 7 is March 7, which the app sends as 2015-03-07.
        dialog.getDatePicker().updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    SearchSection section() {
        return (SearchSection) field(activity, "searchSection");
    }

    static Object field(Object target, String name) {
        try {
            // getDeclaredField searches only the target's own class, not its superclasses.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Makes a loaded time look minutes old. */
    static void age(Object target, String name, int minutes) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // The long multiply keeps large minute counts from overflowing int.
            f.set(target, new Date(System.currentTimeMillis() - minutes * 60000L));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
