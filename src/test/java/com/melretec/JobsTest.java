/*
 * Each test starts from AppTest's launched landing page and fixtures. It drives the app through
 * views, menu items and lifecycle calls, then checks both the screen and what the Fake server
 * logged. The log is read by index in arrival order, so get(1) is the second call of that name in
 * the test.
 */
package com.melretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melretec.helpers.AnimatedCloudsView;
import com.melretec.helpers.LoadingSpinnerView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** One test a job, driving MainActivity as a user would. */
public class JobsTest extends AppTest {

    @Test
    public void startOpensDealsAndAsksCurrencyLocationAndDeals() {
        // The origin comes from location.php's "DEN" reply, so waiting on the text means that
        // reply has been applied.
        Ui.await(() -> "DEN".equals(((TextView) view(R.id.landingSrc)).getText().toString()));
        assertTrue(shown(R.id.searchLanding));
        assertFalse(shown(R.id.searchResult));
        // A single launch is expected to make exactly one request of each.
        Ui.await(() -> Fake.requests("currency.php").size() == 1);
        assertEquals(1, Fake.requests("location.php").size());
    }

    @Test
    public void dealCardsShowTheDealsAndScrollingShiftsTheClouds() {
        List<String> first = Ui.texts(card(R.id.dealsList, 0));
        // "35% OFF" comes from the deal's last value, 35, and the date is spelled out in upper
        // case.
        assertEquals(List.of("SATURDAY, MARCH 7, 2015", "35% OFF", "Denver", "New York"), first);
        // Alternate cards use the even and odd deal colours, starting with even at position 0.
        int even = ((ColorDrawable) card(R.id.dealsList, 0).findViewById(R.id.linearLayout1).getBackground()).getColor();
        int odd = ((ColorDrawable) card(R.id.dealsList, 1).findViewById(R.id.linearLayout1).getBackground()).getColor();
        assertEquals(activity.getColor(R.color.deal_card_even), even);
        assertEquals(activity.getColor(R.color.deal_card_odd), odd);

        int margin = ((ViewGroup.MarginLayoutParams) view(R.id.clouds).getLayoutParams()).bottomMargin;
        // Scrolling 60 px is expected to lower the clouds' bottom margin by 30, half the distance,
        // through CardUI's scroll listener.
        list(R.id.dealsList).scrollListBy(60);
        Ui.idle();
        assertEquals(margin - 30, ((ViewGroup.MarginLayoutParams) view(R.id.clouds).getLayoutParams()).bottomMargin);
    }

    @Test
    public void tappingADealSearchesItsRouteAndDate() {
        card(R.id.dealsList, 0).performClick();
        awaitResults(1);
        // The fares request goes out with an empty return date; the space after "return=" ends the
        // logged URI.
        assertTrue(Fake.requests("fares.php").get(0).startsWith("GET /fares.php?from=DEN&to=JFK&depart=2015-03-07&return= "));
        assertEquals("Denver to New York", ((TextView) view(R.id.resultTableHeaderText)).getText().toString());
    }

    @Test
    public void pickingASuggestionSetsTheCodeAndSearches() {
        Fake.reply("hint.php", "{'hints':[{'label':'JFK - New York'},{'label':'NCE - Nice'}]}");
        AutoCompleteTextView dst = suggest(R.id.landingDst, "ne", 2);
        // The trailing space makes this match only the exact query, so one hint request was made
        // for "ne".
        assertEquals(1, Fake.requests("hint.php?type=mobile&term=ne ").size());
        assertEquals("JFK - New York", dst.getAdapter().getItem(0));

        // Committing the completion sets the destination to JFK and starts the search without a
        // Next press.
        dst.onCommitCompletion(new CompletionInfo(0, 0, "JFK - New York"));
        awaitResults(1);
        assertTrue(Fake.requests("fares.php").get(0).contains("from=DEN&to=JFK"));
    }

    @Test
    public void oneWaySearchShowsTheTrips() {
        pickDate(R.id.landingWhen, "datepickerwhen", 2015, 2, 7);
        search("DEN", "JFK");
        assertTrue(Fake.requests("fares.php").get(0).contains("depart=2015-03-07&return= "));
        // Searches are POSTs that carry the route, the dates and the default sort=cost in the
        // query.
        assertTrue(Fake.requests("search.php").get(0).startsWith("POST /search.php?from=DEN&to=JFK&depart=2015-03-07&return=&sort=cost "));
        assertEquals("Denver to New York", ((TextView) view(R.id.resultTableHeaderText)).getText().toString());
        View direct = card(R.id.tripList, 0);
        // Trip card texts in order are duration, origin, path line, arrow, destination, times and
        // price: 10800 seconds gives "3h" and 36900 gives "$369".
        assertEquals(List.of("3h", "DEN", "———", "▶", "JFK", "8:05am", "1:05pm", "$369"), Ui.texts(direct));
        assertFalse(direct.findViewById(R.id.tripArrowOneLeg).isActivated());
        View hidden = card(R.id.tripList, 1);
        // The hidden trip draws its stop as a dot in the line and lights the two-leg arrow. It
        // still shows its JFK arrival at 2:00pm rather than the ticketed BOS.
        assertEquals(List.of("5h", "DEN", "—•—", "▶", "JFK", "8:00am", "2:00pm", "$450"), Ui.texts(hidden));
        assertTrue(hidden.findViewById(R.id.tripArrowTwoLegs).isActivated());
    }

    @Test
    public void tappingASortHeaderSearchesAgainSortedSo() {
        search("DEN", "JFK");
        // Tapping the duration header's area reruns the search with sort=duration and marks that
        // header active.
        view(R.id.resultTableSortDurationMap).performClick();
        awaitResults(2);
        assertTrue(Fake.requests("search.php").get(1).contains("&sort=duration "));
        assertTrue(view(R.id.resultTableSortDuration).isActivated());
        view(R.id.resultTableSortPathMap).performClick();
        awaitResults(3);
        assertTrue(Fake.requests("search.php").get(2).contains("&sort=path "));
    }

    @Test
    public void swapSearchesTheOtherWay() {
        search("DEN", "JFK");
        // Swap reverses the route and searches again, so the second fares request shows
        // from=JFK&to=DEN.
        view(R.id.resultSwap).performClick();
        awaitResults(2);
        assertTrue(Fake.requests("fares.php").get(1).contains("from=JFK&to=DEN"));
        assertEquals("JFK", ((TextView) view(R.id.resultSrc)).getText().toString());
    }

    @Test
    public void roundTripListsReturnsCheapestFirst() {
        Fake.reply("search.php", ROUND);
        pickDate(R.id.landingWhen, "datepickerwhen", 2015, 2, 7);
        pickDate(R.id.landingWhenBack, "datepickerwhenback", 2015, 2, 14);
        search("DEN", "JFK");
        assertTrue(Fake.requests("search.php").get(0).contains("&return=2015-03-14&"));
        // Index 7 is the price text, as in the one-way card lists.
        assertEquals("$500", Ui.texts(card(R.id.tripList, 0)).get(7));

        card(R.id.tripList, 0).performClick();
        Ui.await(() -> list(R.id.tripReturnList).getChildCount() == 2);
        // Opening a round-trip card fetches fares and runs the lazy search for its flight key p1
        // and meta m1 with the return date.
        assertTrue(Fake.requests("fares.php").get(1).startsWith("GET /fares.php?trip=p1&tripMeta=m1&return=2015-03-14 "));
        assertTrue(Fake.requests("search_lazy.php").get(0).startsWith("POST /search_lazy.php?trip=p1&tripMeta=m1&return=2015-03-14 "));
        // The first child of the parent wrapper holds the opened trip along with its close
        // control.
        View parent = ((ViewGroup) view(R.id.tripReturnParentWrapper)).getChildAt(0);
        assertTrue(parent.findViewById(R.id.tripCostClose).isShown());
        // r1 as the regular round trip (440 beats 300 + 200), r2 combined (300 + 150 beats 460)
        assertEquals("$440", Ui.texts(card(R.id.tripReturnList, 0)).get(7));
        assertEquals("$450", Ui.texts(card(R.id.tripReturnList, 1)).get(7));

        // Closing it hides the whole returns panel.
        parent.findViewById(R.id.tripCostClose).performClick();
        Ui.idle();
        assertFalse(shown(R.id.tripReturn));
    }

    @Test
    public void tripDetailShowsLegsLayoversAndPassengerPrice() {
        search("DEN", "JFK");
        // Card 1 is the hidden k2 trip, so the detail carries the hidden-ticket warning.
        card(R.id.tripList, 1).performClick();
        Ui.idle();
        assertTrue(shown(R.id.tripDetail));
        List<String> texts = Ui.texts(view(R.id.tripDetail));
        assertEquals("Denver – New York", texts.get(0));
        // A layover line follows the first leg: Chicago, ORD and the 1h gap between 10:00 and
        // 11:00.
        assertEquals(List.of("Saturday, March 7", activity.getString(R.string.hidden_warning), "United 1", "Denver to Chicago", "DEN-ORD",
                "8:00 am – 10:00 am", "1h", "Chicago", "ORD", "1h", "United 2", "Chicago to New York", "ORD-JFK"),
                texts.subList(1, 14));
        ViewGroup legs = view(R.id.tripDetailBottomLegs);
        // Of the five rows, the test expects the overlay on the last two but not on the third.
        assertEquals(5, legs.getChildCount());
        assertFalse(legs.getChildAt(2).findViewById(R.id.hiddenOverlay).isShown());
        assertTrue(legs.getChildAt(3).findViewById(R.id.hiddenOverlay).isShown());
        assertTrue(legs.getChildAt(4).findViewById(R.id.hiddenOverlay).isShown());

        ((Spinner) view(R.id.adultCount)).setSelection(1);
        ((Spinner) view(R.id.childCount)).setSelection(1);
        Ui.idle();
        // Moving both spinners to their second entry gives $1,350, three times the trip's $450.
        assertEquals("$1,350", ((TextView) view(R.id.tripDetailCost)).getText().toString());
        assertTrue(shown(R.id.bookWrapper1));
        assertFalse(shown(R.id.bookWrapper2));
    }

    @Test
    public void bookOpensTheRedirectAndRetriesAfterAFailure() {
        search("DEN", "JFK");
        card(R.id.tripList, 0).performClick();
        Ui.idle();
        Fake.reply("book.php", 500, "", null);
        // The first booking attempt gets a 500, and the failure screen appears.
        view(R.id.book).performClick();
        Ui.await(() -> shown(R.id.failureScreen));
        // The booking choice travels as cookies: trip and meta ids, empty return ids for a one-way
        // trip, quantity 1 and quantityChild 0.
        assertTrue(Fake.requests("book.php").get(0).contains(
                "Cookie: trip=p1; tripMeta=m1; tripReturn=; tripReturnMeta=; quantity=1; quantityChild=0"));

        Fake.reply("book.php", 302, "", "https://booking.example/go?x=1");
        // Tapping the failure screen retries. The 302's Location is then opened as a VIEW intent,
        // and both overlays are cleared.
        view(R.id.failureScreen).performClick();
        Ui.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://booking.example/go?x=1", intent.getDataString());
        assertFalse(shown(R.id.loadingScreen));
        assertFalse(shown(R.id.failureScreen));
    }

    @Test
    public void backWalksDetailEarlierSearchesThenDealsThenLeaves() {
        search("DEN", "JFK");
        view(R.id.resultTableSortDurationMap).performClick();
        awaitResults(2);
        card(R.id.tripList, 0).performClick();
        Ui.idle();
        // The first Back closes the detail and the second redoes the earlier cost-sorted search as
        // a third request. The third Back returns to the deals, and only the fourth finishes the
        // activity.
        activity.onBackPressed();
        Ui.idle();
        assertFalse(shown(R.id.tripDetail));
        activity.onBackPressed();
        awaitResults(3);
        assertTrue(Fake.requests("search.php").get(2).contains("&sort=cost "));
        activity.onBackPressed();
        Ui.idle();
        assertTrue(shown(R.id.searchLanding));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeReloadsOldResultsAndResetReloadsOldDeals() {
        search("DEN", "JFK");
        // A resume with fresh results sends no new search.
        controller.pause().resume();
        Ui.idle();
        assertEquals(1, Fake.requests("search.php").size());
        // Aging the load time by 15 minutes makes the next resume search again.
        age(section(), "timeResultsLoaded", 15);
        controller.pause().resume();
        awaitResults(2);

        // Deals two minutes old are reloaded when Search is chosen off its landing page, which
        // also resets the section to that page.
        age(section(), "timeDealsLoaded", 2);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSearch));
        Ui.await(() -> Fake.requests("pin.php").size() == 2);
        assertTrue(shown(R.id.searchLanding));
    }

    @Test
    public void fromAndDatesSurviveARestart() {
        type(R.id.landingSrc, "SEA");
        pickDate(R.id.landingWhen, "datepickerwhen", 2015, 2, 7);
        pickDate(R.id.landingWhenBack, "datepickerwhenback", 2015, 2, 14);
        // Origin and dates survive a full destroy and relaunch. Clearing the log first means the
        // zero location requests below belong to the new launch, so a kept origin skips the
        // location lookup.
        controller.pause().stop().destroy();
        Fake.requests.clear();
        launch();
        assertEquals("SEA", ((TextView) view(R.id.landingSrc)).getText().toString());
        assertEquals("Sat, March 7", ((EditText) view(R.id.landingWhen)).getText().toString());
        assertEquals("Sat, March 14", ((EditText) view(R.id.landingWhenBack)).getText().toString());
        assertEquals(0, Fake.requests("location.php").size());
    }

    @Test
    public void socialPopupAfterTheEighthSearchOpensItsLinkAndStops() {
        // Starting the counter at 7 makes this search the eighth, which shows the social popup.
        MainActivity.searchSectionSettings.edit().putInt("totalQueries", 7).commit();
        search("DEN", "JFK");
        Ui.await(() -> shown(R.id.socialScreen));
        view(R.id.socialFollow).performClick();
        assertEquals("http://twitter.com/Melretec", shadowOf(activity).getNextStartedActivity().getDataString());
        view(R.id.socialScreen).performClick();
        Ui.idle();
        assertFalse(shown(R.id.socialScreen));
        // At 15, a further search neither shows the popup nor raises the counter.
        MainActivity.searchSectionSettings.edit().putInt("totalQueries", 15).commit();
        view(R.id.resultSwap).performClick();
        awaitResults(2);
        assertFalse(shown(R.id.socialScreen));
        assertEquals(15, MainActivity.searchSectionSettings.getInt("totalQueries", 0));
    }

    @Test
    public void pricesUseTheServersCurrencyFormat() {
        // The server's format replaces the dollar formatter, with {amount} taking the whole
        // number, so 36900 shows as €369.
        Fake.reply("currency.php", "{'currency':'EUR','format':'€{amount}'}");
        launch();
        // A second launch after start()'s; it waits until the static currencyFormat holds the new
        // format.
        Ui.await(() -> "€{amount}".equals(com.melretec.sections.SearchSection.currencyFormat));
        search("DEN", "JFK");
        assertEquals("€369", Ui.texts(card(R.id.tripList, 0)).get(7));
    }

    @Test
    public void feedbackIsSentAndTheValidEmailRemembered() {
        Fake.reply("feedback.php", "{'success':true}");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuFeedback));
        ((EditText) view(R.id.feedbackText)).setText(" Great app ");
        ((EditText) view(R.id.feedbackEmail)).setText("ann@example.com");
        view(R.id.feedbackSend).performClick();
        Ui.await(() -> shown(R.id.feedbackResult));
        // The form body is URL-encoded, the message is trimmed and a source field is added.
        assertTrue(Fake.requests("feedback.php").get(0).endsWith("| email=ann%40example.com&message=Great+app&source=Android"));
        assertTrue(shown(R.id.resultEmailText));
        // After the send, the email is stored in the shared preferences.
        assertEquals("ann@example.com", MainActivity.searchSectionSettings.getString("email", ""));
        // Back on the result screen hides it instead of leaving.
        activity.onBackPressed();
        Ui.idle();
        assertFalse(shown(R.id.feedbackResult));
    }

    @Test
    public void aboutTextHasLinksThatRespondToTaps() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuAbout));
        TextView about = view(R.id.about_complete);
        assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
        // The about text is a Spanned with URL spans, and LinkMovementMethod lets taps follow
        // them.
        URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.getText().length(), URLSpan.class);
        assertEquals("https://melretec.example/terms", links[0].getURL());
    }

    @Test
    public void sectionsSwitchAndSearchResetsOffItsLandingPage() {
        search("DEN", "JFK");
        RoboMenu menu = new RoboMenu(activity);
        // Needs an action bar and a menu whose third item is About.
        assertTrue(activity.getActionBar() != null && activity.onCreateOptionsMenu(menu));
        assertEquals("About", menu.getItem(2).getTitle().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuAbout));
        assertTrue(view(R.id.about_complete).isShown());
        // The About section does not handle Back, so the activity finishes, yet the menu still
        // works afterwards.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Choosing Search off its landing page resets it to the deals, hiding the earlier results.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSearch));
        Ui.idle();
        assertTrue(shown(R.id.searchLanding));
        assertFalse(shown(R.id.searchResult));
    }

    @Test
    public void loadingOverlayAndLandingShowTheAnimations() throws Exception {
        assertTrue(((ViewGroup) view(R.id.searchLanding)).getChildAt(0) instanceof AnimatedCloudsView);
        // The gate holds every reply until countDown, so the loading overlay stays up long enough
        // to be checked.
        Fake.gate = new CountDownLatch(1);
        type(R.id.landingSrc, "DEN");
        type(R.id.landingDst, "JFK");
        Ui.await(() -> shown(R.id.loading));
        assertTrue(((ViewGroup) view(R.id.loadingContent)).getChildAt(0).isShown());
        assertTrue(((ViewGroup) view(R.id.loadingContent)).getChildAt(0) instanceof LoadingSpinnerView);
        // Opening the gate lets the held replies finish and the results appear.
        Fake.gate.countDown();
        awaitResults(1);
    }
}
