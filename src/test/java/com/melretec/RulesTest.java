/*
 * Checks rules the app's screens rely on, at two levels. Helper classes are called directly on
 * hand-built data: TripInfo formatting and hidden-city blocks, TripCard's cost sort, and
 * SectionUtils' query, join, minute and redirect helpers. Whole flows are driven through the
 * activity against canned Fake replies, and Fake's recorded request text shows which calls went
 * out and with what cookies or form fields. Each flow test sets its Fake replies before the action
 * that sends the request. It then calls Ui.idle or Ui.await, because the work finishes on other
 * threads and in tasks posted to the main looper.
 */
package com.melretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.melretec.cards.TripCard;
import com.melretec.cards.helpers.TripInfo;
import com.melretec.sections.SearchSection;
import com.melretec.sections.SectionUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends AppTest {

    /**
     * Builds a TripInfo in the same JSON shape a search reply has. The info array is [[cost in
     * cents], [], meta, key], and the flights object maps that same key "k" to [legs, duration,
     * legs flown, path]. Each leg is [flight, from, departs, to, arrives]. A numLegs below the
     * number of legs describes a ticket the traveller leaves early, which is how these tests get a
     * hidden-city trip.
     */
    static TripInfo trip(int cost, long duration, int numLegs, String... legs) throws Exception {
        JSONArray legArray = new JSONArray();
        for (String leg : legs) legArray.put(new JSONArray(leg));
        JSONObject flights = new JSONObject().put("k", new JSONArray().put(legArray).put(duration).put(numLegs).put("p"));
        return new TripInfo(new JSONArray().put(new JSONArray().put(cost)).put(new JSONArray()).put("m").put("k"),
                new JSONArray(), flights, new JSONObject("{DEN:'Denver',ORD:'Chicago',JFK:'New York'}"),
                new JSONObject("{UA:'United'}"));
    }

    /**
     * NIGHT lands at ORD at 12:05 -0600 and ON leaves ORD at 13:00 -0600, so the stop between them
     * is 55 minutes. Times are shown in each airport's own offset, which is why NIGHT starts at
     * 12:30am and not in UTC.
     */
    static final String NIGHT = "['UA1','DEN','2015-03-07T00:30:00-0700','ORD','2015-03-07T12:05:00-0600']";
    static final String ON = "['UA2','ORD','2015-03-07T13:00:00-0600','JFK','2015-03-07T16:00:00-0500']";

    @Test
    public void tripInfoTimesDurationsHiddenLegsAndCosts() throws Exception {
        TripInfo hidden = trip(12345, 9000, 1, NIGHT, ON);
        assertEquals("12:30am", hidden.getStartTime());
        assertEquals("12:05pm", hidden.getEndTime());
        assertEquals("ORD", hidden.getEndCityCode());
        // The 9000 in the duration slot is 2.5 hours if read as seconds, and it still shows as 3h.
        // getDurationComplete takes milliseconds instead: 7,500,000 is 125 minutes, giving 2h 5m.
        // An exact 10,800,000 drops the zero minutes, and 59,000, under a minute, gives an empty
        // string.
        assertEquals("3h", hidden.getDurationHourStr());
        assertEquals("2h 5m", hidden.getDurationComplete(7500000));
        assertEquals("3h", hidden.getDurationComplete(10800000));
        assertEquals("", hidden.getDurationComplete(59000));
        // With one leg flown out of two the trip is hidden. Block 0 is the DEN to ORD leg, and
        // block 1, the 55-minute ORD stop, is marked hidden. The end time and end city above are
        // therefore those of ORD, not JFK.
        assertTrue(hidden.isHiddenTrip());
        assertFalse(hidden.getTripInfoBlock(0).hidden);
        assertTrue(hidden.getTripInfoBlock(1).hidden);
        assertEquals("55m", hidden.getTripInfoBlock(1).duration);
        List<TripInfo.TripInfoBlock> blocks = new ArrayList<TripInfo.TripInfoBlock>();
        // With numLegs 2 the iteration yields at least three blocks, a leg, the stop and a second
        // leg that leaves from ORD, and the trip is no longer hidden.
        for (TripInfo.TripInfoBlock block : trip(100, 60, 2, NIGHT, ON)) blocks.add(block);
        assertEquals(List.of("DEN", "ORD"), List.of(blocks.get(0).srcCityCode, blocks.get(2).srcCityCode));
        assertFalse(trip(100, 60, 2, NIGHT, ON).isHiddenTrip());

        // Cost is rounded to whole units before the multiplier: 12345 cents is 123, and 123 times
        // 3 is 369, whereas 123.45 times 3 would round to 370. The currency format only swaps the
        // symbol around the amount, so a multiplier of 2 gives €246 with no conversion.
        assertEquals("$369", hidden.getCostRoundedStr(3));
        SearchSection.currencyFormat = "€{amount}";
        assertEquals("€246", hidden.getCostRoundedStr(2));
    }

    @Test
    public void costSortBreaksTiesByDurationThenLegs() throws Exception {
        // Costs count as equal at whole-unit level, since 10040 and 10000 cents are both 100. So
        // fast (7200 s) beats twoLegs (also 7200 s) on the legs tiebreak, 1 against 2, and slow
        // (18000 s) falls behind both on duration. Cheap at 9000 leads despite its 36000 s.
        TripInfo slow = trip(10000, 18000, 1, NIGHT), fast = trip(10040, 7200, 1, NIGHT);
        TripInfo twoLegs = trip(10000, 7200, 2, NIGHT, ON), cheap = trip(9000, 36000, 2, NIGHT, ON);
        List<TripInfo> trips = new ArrayList<TripInfo>(List.of(slow, twoLegs, fast, cheap));
        // SortTripsCost is an inner class, so a TripCard has to exist as its outer instance. The
        // card is not used otherwise in this test.
        TripCard.SortTripsCost sorter = new TripCard(cheap, 0, null).new SortTripsCost();
        trips.sort(sorter);
        assertEquals(List.of(cheap, fast, twoLegs, slow), trips);
        // Trips equal on cost, duration and legs compare as 0.
        assertEquals(0, sorter.compare(slow, trip(10000, 18000, 1, NIGHT)));
    }

    @Test
    public void sectionUtilsQueryCombineMinutesAndRedirects() throws Exception {
        List<NameValuePair> pairs = List.of(new BasicNameValuePair("a", "x y"), new BasicNameValuePair("b", "1&2"));
        // Values are form-encoded, so a space becomes + and & becomes %26, and pairs are joined
        // with & in list order.
        assertEquals("a=x+y&b=1%262", SectionUtils.getQuery(pairs));
        // An empty array joins to null rather than to an empty string.
        assertNull(SectionUtils.combine(new String[0], "; "));
        assertEquals("a; b", SectionUtils.combine(new String[] {"a", "b"}, "; "));
        // A null start counts as Integer.MAX_VALUE minutes, so a time never recorded looks older
        // than any limit. Part minutes are dropped (119,999 ms is 1), and a start after the end
        // gives a negative count (-2).
        assertEquals(Integer.MAX_VALUE, SectionUtils.minutesElapsed(null, new Date()));
        assertEquals(1, SectionUtils.minutesElapsed(new Date(0), new Date(119999)));
        assertEquals(-2, SectionUtils.minutesElapsed(new Date(120000), new Date(0)));

        // The fourth reply argument becomes the Location header. getLocationHeader returns it
        // without following it, as the empty followed.php log shows. It sends the cookie strings
        // as one Cookie header joined by "; ".
        Fake.reply("book.php", 302, "", SectionUtils.domain + "followed.php");
        assertEquals(SectionUtils.domain + "followed.php", SectionUtils.getLocationHeader(SectionUtils.domain + "book.php", new String[] {"a=1", "b=2"}));
        assertTrue(Fake.requests("book.php").get(0).contains("Cookie: a=1; b=2 "));
        assertEquals(0, Fake.requests("followed.php").size());
        // A 200 with no Location makes getLocationHeader throw NullPointerException instead of
        // returning null, so callers see that exception.
        Fake.reply("book.php", 200, "{}", null);
        try {
            SectionUtils.getLocationHeader(SectionUtils.domain + "book.php", new String[0]);
            throw new AssertionError("no Location must throw");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void searchRunsOnlyForChangedThreeLetterCodes() {
        // Two letters in the source field are not enough to search: no request goes out and focus
        // stays on that field.
        type(R.id.landingSrc, "DE");
        type(R.id.landingDst, "JFK");
        Ui.idle();
        assertTrue(view(R.id.landingSrc).hasFocus());
        assertEquals(0, Fake.requests("search.php").size());

        search("DEN", "JFK");
        // Typing the code already searched does not search again; fares.php counts searches in
        // this test.
        type(R.id.resultDst, "JFK");
        Ui.idle();
        assertEquals(1, Fake.requests("fares.php").size());
        // Even with the load time aged by 14, neither a pause and resume nor the search menu item
        // repeats the fare search. The menu item makes only one pin.php request.
        age(section(), "timeResultsLoaded", 14);
        controller.pause().resume();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSearch));
        Ui.idle();
        assertEquals(1, Fake.requests("fares.php").size());
        assertEquals(1, Fake.requests("pin.php").size());
    }

    @Test
    public void aPickLeavesNoFieldFocusedAndATermWithoutAirportsNoSuggestions() {
        search("DEN", "JFK");
        Fake.reply("hint.php", "{'hints':[{'label':'ORD - Chicago'}]}");
        // Committing a suggestion loads a new result set and takes focus off the field. Focusing
        // the field again empties it and opens the suggestion list.
        AutoCompleteTextView dst = suggest(R.id.resultDst, "chi", 1);
        dst.onCommitCompletion(new CompletionInfo(0, 0, "ORD - Chicago"));
        awaitResults(2);
        assertFalse(dst.hasFocus());
        dst.requestFocus();
        Ui.idle();
        assertEquals("", dst.getText().toString());
        assertTrue(dst.isPopupShowing());

        // A term that matches no airport still sends exactly one hint request, with the query
        // type=mobile&term=zzq, and leaves the adapter empty.
        Fake.reply("hint.php", "{'hints':[]}");
        dst.setText("zzq");
        Ui.await(() -> Fake.requests("hint.php?type=mobile&term=zzq").size() == 1 && dst.getAdapter().getCount() == 0);
    }

    @Test
    public void emptyResultsShowTheNoResultsPanel() {
        // Empty depart and return arrays show noResults in place of the trip list.
        Fake.reply("search.php", "{'depart':[],'return':[]," + FLIGHTS);
        search("DEN", "JFK");
        assertTrue(shown(R.id.noResults));
        assertFalse(shown(R.id.tripList));
    }

    @Test
    public void socialPopupOnPowersOfTwoFromEight() {
        // The stored count is set before each search: 8 gives no popup and 15 does. This is
        // consistent with the check running on the count after that search, 9 and then 16. Back
        // closes the popup and leaves the results showing.
        MainActivity.searchSectionSettings.edit().putInt("totalQueries", 8).commit();
        search("DEN", "JFK");
        assertFalse(shown(R.id.socialScreen));
        MainActivity.searchSectionSettings.edit().putInt("totalQueries", 15).commit();
        view(R.id.resultSwap).performClick();
        awaitResults(2);
        Ui.await(() -> shown(R.id.socialScreen));
        activity.onBackPressed();
        Ui.idle();
        assertFalse(shown(R.id.socialScreen));
        assertTrue(shown(R.id.searchResult));
    }

    @Test
    public void returnDateFollowsTheDepartAndBackingOutMakesItOneWay() {
        // Months are zero-based, so 2 is March. A depart on the 7th and a return on the 10th are 3
        // days apart. Moving the depart to the 20th moves the return to the 23rd with the same
        // gap, both on screen and in the whenBack setting.
        pickDate(R.id.landingWhen, "datepickerwhen", 2015, 2, 7);
        pickDate(R.id.landingWhenBack, "datepickerwhenback", 2015, 2, 10);
        pickDate(R.id.landingWhen, "datepickerwhen", 2015, 2, 20);
        assertEquals("Mon, March 23", ((EditText) view(R.id.landingWhenBack)).getText().toString());
        assertEquals("2015-03-23", MainActivity.searchSectionSettings.getString("whenBack", ""));

        // The return picker's minimum is the depart date. Cancelling that picker clears the return
        // in the field and in settings, which makes the search one-way.
        DatePickerDialog dialog = openDate(R.id.landingWhenBack, "datepickerwhenback");
        assertEquals(SectionUtils.getDate(2015, 2, 20).getTime(), dialog.getDatePicker().getMinDate());
        dialog.cancel();
        Ui.idle();
        assertEquals("", ((EditText) view(R.id.landingWhenBack)).getText().toString());
        assertEquals("", MainActivity.searchSectionSettings.getString("whenBack", ""));
    }

    @Test
    public void hiddenRoundTripBooksEachWayOnItsOwn() {
        // The returns of a hidden round trip come with the search reply, so listing them makes no
        // search_lazy.php call. Text 7 of each return card is its price.
        Fake.reply("search.php", ROUND);
        pickDate(R.id.landingWhenBack, "datepickerwhenback", 2030, 2, 14);
        search("DEN", "JFK");
        card(R.id.tripList, 1).performClick();
        Ui.await(() -> list(R.id.tripReturnList).getChildCount() == 2);
        assertEquals(0, Fake.requests("search_lazy.php").size());
        assertEquals("$500", Ui.texts(card(R.id.tripReturnList, 0)).get(7));
        assertEquals("$550", Ui.texts(card(R.id.tripReturnList, 1)).get(7));

        card(R.id.tripReturnList, 0).performClick();
        Ui.idle();
        // The weekday shown for the 14th is Saturday, which does not fit the return day picked
        // above in its year. So the detail dates come from the reply's legs.
        assertEquals("Saturday, March 7", ((TextView) view(R.id.tripDetailTopDate)).getText().toString());
        assertEquals("Saturday, March 14", ((TextView) view(R.id.tripDetailBottomDate)).getText().toString());
        assertTrue(shown(R.id.tripDetailTopWarning));
        assertTrue(shown(R.id.bookWrapper2));
        Fake.reply("book.php", 302, "", "https://booking.example/r");
        // Each way is booked on its own, with its own trip and meta tokens and with tripReturn
        // left empty. The return is booked first here, and the departure after it.
        view(R.id.bookReturning).performClick();
        Ui.await(() -> Fake.requests("book.php").size() == 1);
        assertTrue(Fake.requests("book.php").get(0).contains("Cookie: trip=pr2; tripMeta=rm2; tripReturn=; "));
        view(R.id.bookDeparting).performClick();
        Ui.await(() -> Fake.requests("book.php").size() == 2);
        assertTrue(Fake.requests("book.php").get(1).contains("Cookie: trip=p2; tripMeta=m2; tripReturn=; "));
    }

    @Test
    public void backDuringBookingCancelsIt() throws Exception {
        search("DEN", "JFK");
        card(R.id.tripList, 0).performClick();
        Fake.reply("book.php", 302, "", "https://booking.example/go");
        // The latch is set before the click and opened only after back is pressed. The booking
        // thread is read by reflection so the test can join it, then check that its late redirect
        // started no activity.
        Fake.gate = new CountDownLatch(1);
        view(R.id.book).performClick();
        Ui.await(() -> shown(R.id.loadingScreen));
        Thread booking = (Thread) field(view(R.id.tripDetail), "startBookThread");
        activity.onBackPressed();
        Ui.idle();
        assertFalse(shown(R.id.loadingScreen));
        assertTrue(shown(R.id.tripDetail));
        Fake.gate.countDown();
        booking.join(5000);
        Ui.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedOrGarbledRepliesShowTheFailureScreenThatRetries() {
        // A 500 shows the failure screen with the loading view gone. A body that is not JSON fails
        // too, and tapping the failure screen retries the search.
        Fake.reply("search.php", 500, "", null);
        searchFails();
        Fake.reply("search.php", "nonsense");
        view(R.id.failureScreen).performClick();
        Ui.await(() -> Fake.requests("search.php").size() == 2 && shown(R.id.failureScreen));
        // Back on the failure screen also repeats the search, which now succeeds as the third
        // result set.
        Fake.reply("search.php", ONE_WAY);
        activity.onBackPressed();
        awaitResults(3);
        assertFalse(shown(R.id.failureScreen));

        // With the deals aged by 2, going back to the landing screen leads to a pin.php reply that
        // is a bare array. The failure screen then shows over the landing screen.
        Fake.reply("pin.php", "[]");
        age(section(), "timeDealsLoaded", 2);
        activity.onBackPressed();
        Ui.await(() -> shown(R.id.failureScreen) && shown(R.id.searchLanding));
    }

    private void searchFails() {
        type(R.id.landingSrc, "DEN");
        type(R.id.landingDst, "JFK");
        Ui.await(() -> shown(R.id.failureScreen));
        assertFalse(shown(R.id.loading));
    }

    @Test
    public void feedbackRulesForMessageEmailAndFailure() {
        // Blank text sends nothing and moves focus from hiddenInput to the message field.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuFeedback));
        EditText text = view(R.id.feedbackText), email = view(R.id.feedbackEmail);
        view(R.id.hiddenInput).requestFocus();
        text.setText("   ");
        view(R.id.feedbackSend).performClick();
        Ui.idle();
        assertTrue(text.hasFocus());
        assertEquals(0, Fake.requests("feedback.php").size());

        // The recorded body ends in just message and source, so the invalid email is left out and
        // its field is emptied. A success of false shows the failure screen. The first back closes
        // it without leaving a loading view, and the second back finishes the activity.
        Fake.reply("feedback.php", "{'success':false}");
        text.setText("Hi");
        email.setText("not an email");
        view(R.id.feedbackSend).performClick();
        Ui.await(() -> shown(R.id.failureScreen));
        assertTrue(Fake.requests("feedback.php").get(0).endsWith("| message=Hi&source=Android"));
        assertEquals("", email.getText().toString());
        assertEquals(View.GONE, view(R.id.resultEmailText).getVisibility());
        activity.onBackPressed();
        Ui.idle();
        assertFalse(shown(R.id.failureScreen));
        assertFalse(shown(R.id.loading));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
