/*
 * Drives the flight search screen: a landing page of deals, a results list of trips with sort
 * tabs, a return-flight picker and a trip detail view, chosen by currentSection and by view
 * visibility. The constructor finds and binds the views, restores saved inputs from shared
 * preferences and starts background threads for the currency, a suggested origin and the deals;
 * their results reach the views only through the static Handler. Edits to the inputs funnel into
 * refreshTrips, which compares them with the last launched search and, on a change, runs
 * initLoadTrips and loadTrips. loadTrips hands FareFetcher a callback that posts the gathered
 * fares and turns the reply into TripCards. Each successful search is pushed onto searchStack so
 * onBackPressed can step back through them, and static show/hide methods let other classes toggle
 * the loading, failure and social overlays.
 */
package com.melretec.sections;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brisatix.views.CardUI;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.melretec.MainActivity;
import com.melretec.R;
import com.melretec.cards.DealCard;
import com.melretec.cards.TripCard;
import com.melretec.cards.helpers.TripInfo;
import com.melretec.helpers.AirportSuggestorAdapter;
import com.melretec.sections.helpers.FareFetcher;
import com.melretec.sections.helpers.PRunnable;
import com.melretec.sections.helpers.SearchQuery;
import com.melretec.sections.helpers.SearchUtil;
import com.melretec.views.TripDetail;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Section callbacks getView, showingLandingPage, onResume and onBackPressed. The
 * constructor creates the shared Handler and posts view work through it, so it must run on the
 * thread that owns the views.
 */
public class SearchSection implements Section {
	/**
	 * The five %s slots are filled by loadTrips in order: origin, destination, departure, return
	 * (empty for one-way) and the Sort value. The gzipped fares go in the POST body as the data
	 * field.
	 */
	public static final String searchApi = "search.php?from=%s&to=%s&depart=%s&return=%s&sort=%s";
	public static final String lazySearchApi = "search_lazy.php?trip=%s&tripMeta=%s&return=%s";
	public static final String dealsApi = "pin.php";
	/**
	 * getHints appends the URL-encoded term directly after term=.
	 */
	public static final String hintsApi = "hint.php?type=mobile&term=";
	public static final String locationApi = "location.php";
	public static final String currencyApi = "currency.php";
	/**
	 * Minutes after a successful results load before onResume refetches them.
	 */
	public static final int RESULTS_REFRESH_INTERVAL = 15;
	/**
	 * Minutes after a successful deals load before loadDeals will fetch again.
	 */
	public static final int DEALS_REFRESH_INTERVAL = 2;
	
	public static CardUI tripReturnList;
	/**
	 * Main trip list, cleared and refilled by the search callback and hidden while the return
	 * picker is open.
	 */
	public static CardUI mTripCards;
	private View rootView;
	private ImageView logo;
	private Thread loadTripsThread;
	private Thread loadDealsThread;
	/**
	 * Created last in the constructor, and loadTripsHelper calls its search method, so no search
	 * may start before construction finishes.
	 */
	public FareFetcher fareFetcher;
	private CardUI mDealCards;
	private static TripDetail tripDetail;
	/**
	 * History of searches whose results were shown. Entries are pushed on the UI thread after each
	 * success and popped by onBackPressed.
	 */
	private Stack<SearchQuery> searchStack = new Stack<SearchQuery>();
	private LinearLayout tripReturnContainer;
	private LinearLayout tripReturnParentContainer;
	private static FrameLayout socialScreen;
	private LinearLayout socialScreenInner;
	private TextView socialHeader;
	private ImageView socialLike;
	private ImageView socialFollow;
	private ImageView socialRate;
	
	/**
	 * Stays null unless the currency service reports a currency other than USD; in that case it
	 * holds the format string the service returned.
	 */
	public static String currencyFormat = null;
	
	private RelativeLayout resultTable;
	private TextView resultTitle;
	/**
	 * Sort of the last launched search; refreshTrips compares it with sort to detect a tab change.
	 */
	public static Sort currentSort;
	/**
	 * Sort chosen in the UI, set by the tab listeners, findSortElements and setSearch.
	 */
	public static Sort sort;
	private View resultTableSortDuration;
	private View resultTableSortPath;
	private View resultTableSortCost;
	private View resultTableSortDurationMap;
	private View resultTableSortPathMap;
	private View resultTableSortCostMap;
	/**
	 * The highlighted tab label; every switch deactivates it before activating the new one, so the
	 * old highlight is always cleared.
	 */
	private View currentSortElement;

	// deals/search landing page
	private SubSection currentSection;
	private static FrameLayout loading;
	private static FrameLayout loadingScreen;
	private static FrameLayout failureScreen;
	private static LinearLayout loadingContent;
	/**
	 * Created in the constructor on the constructing thread's Looper. Every static show/hide
	 * method and every background result posts its view changes through it.
	 */
	private static Handler handler;

	/**
	 * Shared by every TripCard. The card is found in tripCards by the Integer tag of the tapped
	 * view, so that tag must equal the card's position in the results.
	 */
	private View.OnClickListener loadTripDetailListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.i("Melretec", "on click");
			String eventAction = "";
			TripCard card = tripCards.get((Integer) view.getTag());
			// roundTrip records whether the last search that ran was round trip, so a tap opens the
			// return-flight list instead of the detail view.
			if (roundTrip) {
				Log.i("Melretec", "showing return list");
				eventAction = "return_list_show";
				showTripReturnSelect(card);
			} else {
				Log.i("Melretec", "showing detail");
				eventAction = "detail_show";
				showTripDetail(card);
			}

			// MapBuilder
			EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.context);
			easyTracker.send(
				MapBuilder
					.createEvent("ui_action",   // Event category (required)
					             "button_press",  // Event action (required)
					             eventAction,   // Event label
					             null)            // Event value
					.build()
			);
		}
	};
	private SparseArray<TripCard> tripCards = new SparseArray<TripCard>();
	private SearchSection me = this;

	/**
	 * The order of the steps matters. currentSection is DEALS before any setter runs, so setSrc
	 * and setWhen write into the landing inputs. findMiscElements runs before findDealsElements,
	 * which uses the clouds view it finds, and the inputs are found before loadSearchControls
	 * fills them.
	 */
	public SearchSection(View v) {
		rootView = v;
		handler = new Handler();
		currentSection = SubSection.DEALS;
		setScreen("Deals Screen");
		currentSort = Sort.COST;
		
		setLoadBestSrcHelper();
		setLoadCurrencyHelper();
		// Only the currency lookup starts here; loadSearchControls starts the origin lookup, and
		// only when no origin was saved.
		new Thread(loadCurrencyHelper).start();
		
		findMiscElements();
		findSearchControlElements();
		loadSearchControls();
		bindSearchControlElements();
		findDealsElements();
		setLoadDealsHelper();
		findSortElements();
		bindSortElements();
		findTripsElements();
		findTripReturnElements();
		findTripDetailElements();
		findSocialPopup();
		bindSocialPopup();
		
		// showDeals rewrites the restored values into the landing inputs, then loadDeals starts
		// the deals fetch, subject to its refresh-interval check.
		showDeals();
		loadDeals();
		fareFetcher = new FareFetcher();
	}
	
	/**
	 * Each of the three buttons stores socialClicked, which stops the query counter in the search
	 * callback from prompting again. It then logs a social event and opens the page through an
	 * ACTION_VIEW intent.
	 */
	private void bindSocialPopup() {
		// OnClick
		socialLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSettingBoolean("socialClicked", true);
				// MapBuilder
				Tracker easyTracker = EasyTracker.getInstance(MainActivity.context);
				easyTracker.send(MapBuilder
						.createSocial("Facebook",
								"Like", "http://facebook.com/Melretec").build());

				String url = "http://facebook.com/Melretec";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				v.getContext().startActivity(i);
				Toast.makeText(v.getContext(), "Like us on Facebook! :)", Toast.LENGTH_LONG).show();
			}
		});
		socialFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSettingBoolean("socialClicked", true);
				// MapBuilder
				Tracker easyTracker = EasyTracker.getInstance(MainActivity.context);
				easyTracker.send(MapBuilder
						.createSocial("Twitter",
								"Follow", "http://twitter.com/Melretec").build());

				String url = "http://twitter.com/Melretec";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				v.getContext().startActivity(i);
				Toast.makeText(v.getContext(), "Follow us on Twitter! :)", Toast.LENGTH_LONG).show();
			}
		});
		socialRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSettingBoolean("socialClicked", true);
				// MapBuilder
				Tracker easyTracker = EasyTracker.getInstance(MainActivity.context);
				easyTracker.send(MapBuilder
						.createSocial("Google Play",
								"Rate", "market://details?id=com.melretec").build());

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=com.melretec"));
				v.getContext().startActivity(i);
				Toast.makeText(v.getContext(), "Rate and review us on Google Play! :)", Toast.LENGTH_LONG).show();
			}
		});
		// Tapping the dimmed backdrop closes the popup.
		socialScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSocialScreen();
			}
		});
		// This empty listener consumes taps on the popup body so they do not fall through to the
		// backdrop and close it.
		socialScreenInner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
	}
	
	private void findSocialPopup() {
		socialScreen = (FrameLayout) rootView.findViewById(R.id.socialScreen);
		socialScreenInner = (LinearLayout) rootView.findViewById(R.id.socialScreenInner);
		socialHeader = (TextView) rootView.findViewById(R.id.socialHeader);
		socialHeader.setTypeface(MainActivity.fontMuseoSlab700);
		socialLike = (ImageView) rootView.findViewById(R.id.socialLike);
		socialFollow = (ImageView) rootView.findViewById(R.id.socialFollow);
		socialRate = (ImageView) rootView.findViewById(R.id.socialRate);
		
	}

	@Override
	public boolean showingLandingPage() {
		// A null section also counts as the landing page.
		return currentSection == null || currentSection == SubSection.DEALS;
	}
	
	/**
	 * Each tab moves the highlight and sets sort. refreshTrips then reloads because sort differs
	 * from currentSort; tapping the tab already in use changes nothing and only dismisses input
	 * focus.
	 */
	private void bindSortElements() {
		resultTableSortDurationMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentSortElement.setActivated(false);
				resultTableSortDuration.setActivated(true);
				currentSortElement = resultTableSortDuration;
				sort = Sort.DURATION;
				refreshTrips();
			}
		});
		resultTableSortPathMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentSortElement.setActivated(false);
				resultTableSortPath.setActivated(true);
				currentSortElement = resultTableSortPath;
				sort = Sort.PATH;
				refreshTrips();
			}
		});
		resultTableSortCostMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				currentSortElement.setActivated(false);
				resultTableSortCost.setActivated(true);
				currentSortElement = resultTableSortCost;
				sort = Sort.COST;
				refreshTrips();
			}
		});
	}

	private void findSortElements() {
		resultTableSortDuration = rootView.findViewById(R.id.resultTableSortDuration);
		resultTableSortPath = rootView.findViewById(R.id.resultTableSortPath);
		resultTableSortCost = rootView.findViewById(R.id.resultTableSortCost);
		resultTableSortDurationMap = rootView.findViewById(R.id.resultTableSortDurationMap);
		resultTableSortPathMap = rootView.findViewById(R.id.resultTableSortPathMap);
		resultTableSortCostMap = rootView.findViewById(R.id.resultTableSortCostMap);
		// Cost is the default tab, matching the currentSort the constructor sets, so the first
		// refreshTrips sees no sort change.
		currentSortElement = resultTableSortCost;
		currentSortElement.setActivated(true);
		sort = Sort.COST;
	}
	
	private void findMiscElements() {
		logo = (ImageView) rootView.findViewById(R.id.imageView1);
		loading = (FrameLayout) rootView.findViewById(R.id.loading);
		loadingScreen = (FrameLayout) rootView.findViewById(R.id.loadingScreen);
		loadingContent = (LinearLayout) rootView.findViewById(R.id.loadingContent);
		loadingText = (TextView) rootView.findViewById(R.id.loadingText);
		loadingText.setTypeface(MainActivity.fontMuseoSlab700);
		loadingScreenText = (TextView) rootView.findViewById(R.id.loadingScreenText);
		loadingScreenText.setTypeface(MainActivity.fontMuseoSlab700);
		// The empty listeners on both loading overlays swallow taps, so the views underneath can't
		// be used while a request runs.
		loading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		loadingScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		clouds = (ImageView) rootView.findViewById(R.id.clouds);
		failureScreen = (FrameLayout) rootView.findViewById(R.id.failureScreen);
		failureScreenText1 = (TextView) rootView.findViewById(R.id.failureScreenText1);
		failureScreenText1.setTypeface(MainActivity.fontMuseoSlab700);
		failureScreenText2 = (TextView) rootView.findViewById(R.id.failureScreenText2);
		failureScreenText2.setTypeface(MainActivity.fontOpenSansSemibold);
		// A tap retries whatever failed in the current section: the search, the deals fetch or the
		// booking.
		failureScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideFailureScreen();
				if (currentSection == SubSection.RESULTS) {
					loadTrips();
				} else if (currentSection == SubSection.DEALS) {
					loadDeals();
				} else if (currentSection == SubSection.DETAIL) {
					tripDetail.startBook();
				}
			}
		});
	}

	private void findTripDetailElements() {
		tripDetail = (TripDetail) rootView.findViewById(R.id.tripDetail);
		ScrollView sv = (ScrollView) rootView.findViewById(R.id.tripDetailBody);
		sv.setDrawingCacheEnabled(true);
	}

	private void findTripReturnElements() {
		resultTable = (RelativeLayout) rootView.findViewById(R.id.resultTable);
		tripReturnContainer = (LinearLayout) rootView.findViewById(R.id.tripReturn);
		tripReturnParentContainer = (LinearLayout) rootView.findViewById(R.id.tripReturnParentWrapper);
		tripReturnList = (CardUI) rootView.findViewById(R.id.tripReturnList);
		// Tapping this container closes the return picker and brings the main list back.
		tripReturnParentContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeTripReturnSelect();
			}
		});
	}
	
	/**
	 * Restores a stored search. The sort string picks the tab; an unknown value leaves no tab
	 * highlighted and keeps the old sort.
	 */
	public void setSearch(SearchQuery s) {
		currentSortElement.setActivated(false);
		if (s.sort.equals("cost")) {
			resultTableSortCost.setActivated(true);
			currentSortElement = resultTableSortCost;
			sort = Sort.COST;
		} else if (s.sort.equals("path")) {
			resultTableSortPath.setActivated(true);
			currentSortElement = resultTableSortPath;
			sort = Sort.PATH;
		} else if (s.sort.equals("duration")) {
			resultTableSortDuration.setActivated(true);
			currentSortElement = resultTableSortDuration;
			sort = Sort.DURATION;
		}
		// resetSearch blanks the destination snapshot so the refreshTrips below sees a change.
		// showTrips must run before that refresh so the result inputs are the ones filled and
		// read.
		resetSearch();
		setSearchFields(s.src.toUpperCase(), s.dst.toUpperCase(), s.when, s.whenBack);
		showTrips();
		refreshTrips();
	}

	/**
	 * Same path as the SearchQuery overload, but keeps the current sort. initLoadTrips calls it
	 * with three-letter codes when leaving the landing page.
	 */
	public void setSearch(String newSrc, String newDst, Date newWhen,
			Date newWhenBack) {
		resetSearch();
		setSearchFields(newSrc.toUpperCase(), newDst.toUpperCase(), newWhen, newWhenBack);
		showTrips();
		refreshTrips();
	}

	/**
	 * Marking the section DETAIL changes what the failure-screen retry and onBackPressed do.
	 */
	public void showTripDetail(TripCard card) {
		tripDetail.loadTrip(card);
		tripDetail.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadein));
		tripDetail.setVisibility(View.VISIBLE);
		currentSection = SubSection.DETAIL;
		setScreen("Detail Screen");
	}

	public void hideTripDetail() {
		tripDetail.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadeout));
		tripDetail.setVisibility(View.GONE);
		currentSection = SubSection.RESULTS;
		setScreen("Results Screen");
	}

	@Override
	public View getView() {
		return rootView;
	}
	
	/**
	 * A null card does nothing. Otherwise the main list is hidden, the outbound card moves into
	 * the parent container, and its return flights load on a new thread into tripReturnList.
	 */
	public void showTripReturnSelect(TripCard card) {
		if (card != null) {
			mTripCards.setVisibility(View.GONE);
			tripReturnContainer.setVisibility(View.VISIBLE);
			card.becomeTripReturnParent(tripReturnParentContainer);
			Thread tripReturnsThread = new Thread(card.loadReturnTrips(tripReturnList));
			tripReturnsThread.start();
		}
	}
	
	/**
	 * Clears the return list so the next outbound card starts from an empty picker. The search
	 * callback also calls this before it shows new results.
	 */
	public void closeTripReturnSelect() {
		tripReturnContainer.setVisibility(View.GONE);
		mTripCards.setVisibility(View.VISIBLE);
		tripReturnList.clearCards();
		tripReturnList.refresh();
	}

	/**
	 * These static overlay toggles post to handler, so they may be called from any thread, but
	 * only after a SearchSection has been constructed and has set the static views.
	 */
	public static void showSocialScreen() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				socialScreen.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadein));
				socialScreen.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public static void hideSocialScreen() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				socialScreen.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadeout));
				socialScreen.setVisibility(View.GONE);
			}
		});
	}

	public static void showLoading() {
		showLoading(false);
	}

	/**
	 * With hideContent true the overlay still shows, but its text block is hidden.
	 */
	public static void showLoading(final boolean hideContent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadingContent.setVisibility(hideContent ? View.GONE : View.VISIBLE);
				loading.setVisibility(View.VISIBLE);
			}
		});
	}

	public static void hideLoading() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loading.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadeout));
				loading.setVisibility(View.GONE);
			}
		});
	}

	public static void showLoadingScreen() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadingScreen.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadein));
				loadingScreen.setVisibility(View.VISIBLE);
			}
		});
	}

	public static void hideLoadingScreen() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadingScreen.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadeout));
				loadingScreen.setVisibility(View.GONE);
			}
		});
	}

	public static void showFailureScreen() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				failureScreen.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadein));
				failureScreen.setVisibility(View.VISIBLE);
			}
		});
	}

	public static void hideFailureScreen() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				failureScreen.setAnimation(AnimationUtils.loadAnimation(MainActivity.context, R.anim.fadeout));
				failureScreen.setVisibility(View.GONE);
			}
		});
	}

	private TextView loadingText;
	/**
	 * Set after each successful results parse; onResume measures staleness from it.
	 */
	private Date timeResultsLoaded;
	/**
	 * Set only after a successful deals parse, so a failed load keeps the previous time.
	 */
	private Date timeDealsLoaded;
	/**
	 * src, dst, when and whenBack are the values being edited. The current* fields below hold the
	 * values of the last launched search, for refreshTrips to compare.
	 */
	private String src;
	private String dst;
	private Date when;
	private Date whenBack;
	/**
	 * Set by loadTrips from whether a return date exists. The card listener uses it to open the
	 * return picker instead of the detail view.
	 */
	private boolean roundTrip;
	/**
	 * Focus sink: removeInputFocus moves focus here so no input stays focused and the keyboard can
	 * be hidden.
	 */
	private EditText hiddenInput;
	private static TextView landingSwap;
	private static TextView resultSwap;
	private static AutoCompleteTextView landingSrcInput;
	private static AutoCompleteTextView landingDstInput;
	private static EditText landingWhenInput;
	private static EditText landingWhenBackInput;
	private static AutoCompleteTextView resultSrcInput;
	private static AutoCompleteTextView resultDstInput;
	private static EditText resultWhenInput;
	private static EditText resultWhenBackInput;
	private TextView loadingScreenText;
	private TextView failureScreenText1;
	private TextView failureScreenText2;
	private RelativeLayout searchResult;
	private RelativeLayout searchLanding;
	private String currentDst;
	private String currentSrc;
	private Date currentWhen;
	private Date currentWhenBack;
	private ImageView clouds;
	private FrameLayout noResults;
	private TextView noResultsText;	

	private Runnable loadBestSrcHelper;
	private Runnable loadCurrencyHelper;
	private Runnable loadDealsHelper;

	/**
	 * Builds the runnable for one search. The SearchQuery is captured now, so the history later
	 * records exactly these parameters. The runnable shows the loading overlay and asks
	 * FareFetcher for fares. Its reply reaches onData, which gzips the fares, posts them to the
	 * search API and turns the response into cards.
	 */
	private Runnable loadTripsHelper(final String src, final String dst, final String when, final String whenBack, final String sort) {
		final SearchQuery cachedSearch = new SearchQuery(src, dst, when, whenBack, sort);
		return new Runnable() {
			@Override
			public void run() {
				final Date start = new Date();
				showLoading();
				PRunnable onData = new PRunnable() {
				@Override
				public void run() {
					JSONArray data = null;
					try {
						// param must hold a JSONArray; anything else throws and ends on the
						// failure screen.
						data = (JSONArray) param;
						String dataZipped = SearchUtil.bgzip(data.toString());
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("data", dataZipped));
						Log.i("MelretecTripLoader", "Getting data: " + ((new Date()).getTime()));
						JSONObject trips = SectionUtils.post(SectionUtils.domain + String.format(searchApi, src, dst, when, whenBack, sort), params);
						Log.i("MelretecTripLoader", "Got data: " + ((new Date()).getTime()));
						// Thread.interrupted reads and clears the current thread's interrupt flag.
						// An interrupted search stops here, before it touches the card lists.
						if (!Thread.interrupted()) {
							mTripCards.clearCards();
							tripCards.clear();
							Log.i("MelretecTripLoader", "Cleared cards: " + ((new Date()).getTime()));
							JSONArray depart = trips.getJSONArray("depart");
							JSONArray returnFlights = trips.getJSONArray("return");
							JSONObject flights = trips.getJSONObject("flights");
							final JSONObject searchInfo = trips.getJSONObject("info");
							JSONObject cities = trips.getJSONObject("cities");
							JSONObject airlines = trips.getJSONObject("airlines");
							// Caps how many outbound trips become cards.
							int maxOutbound = 5000;
							for (int i = 0; i < Math.min(depart.length(), maxOutbound); i++) {
								TripInfo trip = new TripInfo(depart.getJSONArray(i), returnFlights, flights, cities, airlines);
								// The index i is also the tripCards key that the detail listener
								// looks up.
								TripCard tripCard = new TripCard(trip, i, me);
								mTripCards.addCard(tripCard);
								tripCards.put(i, tripCard);
								tripCard.setOnClickListener(loadTripDetailListener);
							}
							Log.i("MelretecTripLoader", "Loaded cards: " + ((new Date()).getTime()));
							timeResultsLoaded = new Date();

							// A second check catches an interrupt that arrived while the cards
							// were being built.
							if (!Thread.interrupted()) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Log.i("MelretecTripLoader", "Showing cards: " + ((new Date()).getTime()));
										// New results replace any open return picker.
										closeTripReturnSelect();
										resultTable.setVisibility(View.VISIBLE);
										try {
											JSONArray from = searchInfo.getJSONArray("from");
											JSONArray to = searchInfo.getJSONArray("to");
											
											resultTitle.setText(String.format(
													"%s to %s",
													from.getString(0),
													to.getString(0)
											));
										} catch (JSONException e) {
											e.printStackTrace();
											resultTitle.setText("Could not retrieve cities...");
										}
										// An empty depart array shows the no-results panel instead
										// of the list.
										if (mTripCards.getNumCards() == 0) {
											noResults.setVisibility(View.VISIBLE);
											mTripCards.setVisibility(View.GONE);
										} else {
											noResults.setVisibility(View.GONE);
											mTripCards.setVisibility(View.VISIBLE);
											mTripCards.refresh();
										}
										hideLoading();
										// Only searches that got this far are added, so back
										// navigation never returns to a failed search.
										searchStack.add(cachedSearch);
										// The counter keeps counting only until a social button
										// has been tapped.
										if (!getSettingBoolean("socialClicked")) {
											setSettingInt("totalQueries", getSettingInt("totalQueries") + 1);
											int totalQueries = getSettingInt("totalQueries");
											// ask for social support after 8, 16, 32, ... searches
											if (totalQueries >= 8 && ((totalQueries - 1) & totalQueries) == 0) {
												showSocialScreen();
											}
										}
										Log.i("MelretecTripLoader", "Showed cards: " + ((new Date()).getTime()));
										// MapBuilder
										Tracker easyTracker = EasyTracker.getInstance(MainActivity.context);
										easyTracker.send(MapBuilder
												.createTiming("home",  // Timing category (required)
												              (new Date()).getTime() - start.getTime(),       // Timing interval in milliseconds (required)
												              "query",  // Timing name
												              null)         // Timing label
												.build()
										);
									}
								});
							}
						}
					} catch (Exception e) {
						// Any failure here lands in this catch: the fetch, the parse, or a missing
						// JSON key. The loading overlay is hidden and the failure screen offers a
						// retry.
						e.printStackTrace();
						hideLoading();
						showFailureScreen();
					}
					
				}
				};
				// The search itself runs through FareFetcher, which calls onData with the fares it
				// gathered.
				fareFetcher.search(onData, src, dst, when, whenBack);
			}
		};
	}

	/**
	 * A running search thread is interrupted first so its reply stops before replacing the cards.
	 * A null whenBack sends an empty return string and marks the search one-way.
	 */
	private void loadTrips() {
		if (loadTripsThread != null && loadTripsThread.isAlive()) {
			loadTripsThread.interrupt();
		}
		// this.when must be non-null here, because formatting a null date throws.
		String when = SectionUtils.getStandardDateFormat().format(this.when);
		String whenBack = "";
		if (this.whenBack != null) {
			whenBack = getWhenBackString();
			roundTrip = true;
		} else {
			roundTrip = false;
		}
		
		Log.i("Search", "loadTrips");
		// Uses currentSort, not sort; refreshTripsHelper copies sort into currentSort before a
		// reload.
		loadTripsThread = new Thread(loadTripsHelper(src, dst, when, whenBack, currentSort.value));
		loadTripsThread.start();
	}

	public String getWhenBackString() {
		return SectionUtils.getStandardDateFormat().format(whenBack);
	}

	private void findTripsElements() {
		searchResult = (RelativeLayout) rootView.findViewById(R.id.searchResult);
		mTripCards = (CardUI) rootView.findViewById(R.id.tripList);
		resultTitle = (TextView) rootView.findViewById(R.id.resultTableHeaderText);
		noResults = (FrameLayout) rootView.findViewById(R.id.noResults);
		noResultsText = (TextView) rootView.findViewById(R.id.noResultsText);
		noResultsText.setTypeface(MainActivity.fontOpenSansSemibold);
	}
	
	/**
	 * Each deal is a JSON array: a standard-format date at 0, [code, name] pairs for the two
	 * cities at 1 and 2, and an integer price at 3.
	 */
	private void setLoadDealsHelper() {
		loadDealsHelper = new Runnable() {
			@Override
			public void run() {
				final Date start = new Date();
				JSONObject data = SectionUtils.getJson(SectionUtils.domain + dealsApi);
				try {
					if (!Thread.interrupted()) {
						// A reply without a deals array throws inside the try and shows the
						// failure screen.
						JSONArray deals = data.getJSONArray("deals");
						mDealCards.clearCards();
						for (int i = 0; i < deals.length(); i++) {
							JSONArray deal = deals.getJSONArray(i);
							Date dealDate = SectionUtils.getStandardDateFormat().parse(deal.getString(0));
							int dealPrice = deal.getInt(3);
							JSONArray city1 = deal.getJSONArray(1);
							String city1Name = city1.getString(1);
							String city1Code = city1.getString(0);
							JSONArray city2 = deal.getJSONArray(2);
							String city2Name = city2.getString(1);
							String city2Code = city2.getString(0);
							DealCard dealCard = new DealCard(me, i, dealDate, dealPrice, city1Name, city1Code, city2Name, city2Code);
							mDealCards.addCard(dealCard);
						}
						timeDealsLoaded = new Date();
						// The refresh is posted to the UI thread 100 ms later, and the timing
						// event measures from the start of this run to that moment.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mDealCards != null) {
									mDealCards.refresh();
								}
								Tracker easyTracker = EasyTracker.getInstance(MainActivity.context);
								easyTracker.send(
									MapBuilder
										.createTiming("home",  // Timing category (required)
										              (new Date()).getTime() - start.getTime(),       // Timing interval in milliseconds (required)
										              "deals",  // Timing name
										              null)         // Timing label
										.build()
								);
							}
						}, 100);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showFailureScreen();
				}
			}
		};
	}

	public void loadDeals() {
		// Refetches only when DEALS_REFRESH_INTERVAL minutes have passed since the last successful
		// load, so a quick return to the landing page reuses the deals already shown.
		if (SectionUtils.minutesElapsed(timeDealsLoaded, new Date()) >= DEALS_REFRESH_INTERVAL) {
			if (loadDealsThread != null && loadDealsThread.isAlive()) {
				loadDealsThread.interrupt();
			}
			loadDealsThread = new Thread(loadDealsHelper);
			loadDealsThread.start();
		}
	}

	private void findDealsElements() {
		searchLanding = (RelativeLayout) rootView.findViewById(R.id.searchLanding);
		mDealCards = (CardUI) rootView.findViewById(R.id.dealsList);
		// The original bottom margin is captured once, so each scroll offset is applied from the
		// same base.
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) clouds.getLayoutParams();
		final int cloudsMarginBottom = lp.bottomMargin;
		mDealCards.setScrollListener(new CardUI.ScrollListener() {
			@Override
			public void onScroll(int height, int extra) {
				// Moves the clouds at half the scroll distance: with a base margin of 40 and an
				// extra of 20, the margin becomes 30.
				lp.setMargins(0, 0, 0, cloudsMarginBottom - (extra / 2));
				clouds.setLayoutParams(lp);
			}
		});
	}

	/**
	 * Sets the screen-name field on the tracker before sending, so this view is reported under
	 * that name.
	 */
	private void setScreen(final String screenName) {
		// MapBuilder
		Tracker easyTracker = EasyTracker.getInstance(MainActivity.context);
		easyTracker.set("&cd", screenName);
		easyTracker.send(MapBuilder
				.createAppView()
				.build()
		);
	}

	/**
	 * The section must be set before loadSessionSearchControls, because every setter chooses
	 * landing or result inputs by currentSection.
	 */
	private void showDeals() {
		currentSection = SubSection.DEALS;
		setScreen("Deals Screen");
		findLandingInputs();
		hideTripsContainer();
		showDealsContainer();
		loadSessionSearchControls();
	}

	/**
	 * Same order as showDeals, so the session values go into the result inputs.
	 */
	private void showTrips() {
		currentSection = SubSection.RESULTS;
		setScreen("Results Screen");
		findResultInputs();
		hideDealsContainer();
		showTripsContainer();
		loadSessionSearchControls();
	}
	
	private void hideTripsContainer() {
		searchResult.setVisibility(RelativeLayout.GONE);
	}

	private void hideDealsContainer() {
		searchLanding.setVisibility(RelativeLayout.GONE);
	}

	private void showTripsContainer() {
		searchResult.setVisibility(RelativeLayout.VISIBLE);
	}

	private void showDealsContainer() {
		searchLanding.setVisibility(RelativeLayout.VISIBLE);
	}

	/**
	 * Asks the location service for a suggested origin code. The posted runnable fills it in only
	 * if the origin field is still empty when the reply arrives.
	 */
	private void setLoadBestSrcHelper() {
		loadBestSrcHelper = new Runnable() {
			@Override
			public void run() {
				JSONObject data = SectionUtils.getJson(SectionUtils.domain + locationApi);
				try {
					final String bestSrc = data.getString("src");
					handler.post(new Runnable() {
						@Override
						public void run() {
							// ensure they don't type before
							// we get location back
							if (landingSrcInput.getText().length() == 0) {
								setSrc(bestSrc);
							}
						}
					
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Runs once at construction; any failure leaves currencyFormat null.
	 */
	private void setLoadCurrencyHelper() {
		loadCurrencyHelper = new Runnable() {
			@Override
			public void run() {
				JSONObject data = SectionUtils.getJson(SectionUtils.domain + currencyApi);
				try {
					if (!data.getString("currency").equals("USD")) {
						currencyFormat = data.getString("format");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Trims and uppercases the text in place, so " den " becomes "DEN" and passes the three-letter
	 * check.
	 */
	private void normalizeAirportInput(AutoCompleteTextView input) {
		String val = input.getText().toString().trim().toUpperCase();

		input.setText(val);
	}

	/**
	 * Reads the pair of inputs visible in the current section and requires both to be exactly
	 * three characters, focusing the first that fails. From the landing page it goes through
	 * setSearch, which switches to results and reruns refreshTrips there. In results it stores the
	 * fields and calls loadTrips directly.
	 */
	private void initLoadTrips() {
		// get
		AutoCompleteTextView src = landingSrcInput;
		AutoCompleteTextView dst = landingDstInput;
		if (currentSection == SubSection.RESULTS) {
			src = resultSrcInput;
			dst = resultDstInput;
		}

		// normalize
		this.normalizeAirportInput(src);
		this.normalizeAirportInput(dst);
		String srcCode = src.getText().toString();
		String dstCode = dst.getText().toString();
		
		// validate
		if (srcCode.length() != 3) {
			src.requestFocus();
		} else if (dstCode.length() != 3) {
			dst.requestFocus();
		} else {
			// if all valid, reset search values
			if (src.hasFocus() || dst.hasFocus()) {
				this.removeInputFocus();
			}
			// and do the operation
			if (currentSection == SubSection.DEALS) {
				this.setSearch(srcCode, dstCode, when, whenBack);
			} else {
				this.setSearchFields(srcCode, dstCode, when, whenBack);
				loadTrips();
			}
		}
	}

	/**
	 * Parses standard-format date strings. An empty whenBack means one-way and gives null. A parse
	 * failure leaves the dates not yet parsed as null.
	 */
	private void setSearchFields(String src, String dst, String when, String whenBack) {
		Date whenDate = null;
		Date whenBackDate = null;
		try {
			whenDate = SectionUtils.getStandardDateFormat().parse(when);
			if (!whenBack.equals("")) {
				whenBackDate = SectionUtils.getStandardDateFormat().parse(whenBack);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.setSearchFields(src, dst, whenDate, whenBackDate);
	}

	private void setSearchFields(String src, String dst, Date when, Date whenBack) {
		this.src = src;
		this.dst = dst;
		this.when = when;
		this.whenBack = whenBack;
	}

	private void saveSearch() {
	}

	/**
	 * Hides the soft keyboard using hiddenInput's window token after moving focus there.
	 */
	private void removeInputFocus() {
		hiddenInput.requestFocus();
		MainActivity.inputMethodManager.hideSoftInputFromWindow(hiddenInput.getWindowToken(), 0);
	}

	private void setWhenHelper(final EditText input, final String value) {
		input.setText(value);
	}

	/**
	 * Stores the date, saves it under "when" in the standard format, and shows it in the current
	 * section's input in display format. A null date clears both.
	 */
	private void setWhen(Date when) {
		EditText input = landingWhenInput;
		if (currentSection == SubSection.RESULTS) {
			input = resultWhenInput;
		}

		String realWhen = "";
		String value = "";
		
		this.when = when;
		if (when == null) {
			value = "";
		} else {
			realWhen = SectionUtils.getStandardDateFormat().format(when);
			value = SectionUtils.getDateString(getDateInputFormat(), when);
		}
		setSetting("when", realWhen);
		setWhenHelper(input, value);
	}

	/**
	 * Same as setWhen, for the return date. A null value makes the next search one-way.
	 */
	private void setWhenBack(Date whenBack) {
		EditText input = landingWhenBackInput;
		if (currentSection == SubSection.RESULTS) {
			input = resultWhenBackInput;
		}

		String realWhenBack = "";
		String value = "";
		
		this.whenBack = whenBack;
		if (whenBack == null) {
			value = "";
		} else {
			realWhenBack = SectionUtils.getStandardDateFormat().format(whenBack);
			value = SectionUtils.getDateString(getDateInputFormat(), whenBack);	
		}
		setSetting("whenBack", realWhenBack);
		setWhenHelper(input, value);
	}

	/**
	 * A null origin becomes empty. The value is saved under "src", so an empty origin saved here
	 * makes loadSearchControls ask the location service on the next start.
	 */
	private void setSrc(String src) {
		AutoCompleteTextView input = landingSrcInput;
		if (currentSection == SubSection.RESULTS) {
			input = resultSrcInput;
		}
		if (src == null) {
			src = "";
		}
		this.src = src;
		setSetting("src", src);
		input.setText(src.toUpperCase());
	}

	/**
	 * Unlike setSrc, this does not save the destination; loadSearchControls always starts it
	 * empty.
	 */
	private void setDst(String dst) {
		AutoCompleteTextView input = landingDstInput;
		if (currentSection == SubSection.RESULTS) {
			input = resultDstInput;
		}
		if (dst == null) {
			dst = "";
		}
		this.dst = dst;
		input.setText(dst.toUpperCase());
	}

	/**
	 * Binds one set of search inputs. It is called twice, for the landing and the result layouts,
	 * so each set gets its own suggestion adapters and date dialogs.
	 */
	private void bindSearchControlElements(final AutoCompleteTextView src,
			final AutoCompleteTextView dst, final EditText when,
			final EditText whenBack, final TextView swap) {
		AirportSuggestorAdapter srcSuggestor = new AirportSuggestorAdapter(MainActivity.context,
				R.layout.text_input_dropdown);
		AirportSuggestorAdapter dstSuggestor = new AirportSuggestorAdapter(MainActivity.context,
				R.layout.text_input_dropdown);
		src.setAdapter(srcSuggestor);
		dst.setAdapter(dstSuggestor);
		src.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing an airport input clears it, which for the origin also saves an empty
				// value, and then opens the suggestion list.
				if (hasFocus) {
					try {
						setSrc("");
						src.showDropDown();
					} catch (Exception e) {

					}
				}
			}
		});
		dst.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					try {
						setDst("");
						dst.showDropDown();
					} catch (Exception e) {

					}
				}
			}
		});
		src.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				// Get the selected item, which will be something like
				// "DEN - Denver"
				String selected = (String) parent.getItemAtPosition(position);

				// Get just the 3-letter airport code
				String selectedCode = selected.substring(0, 3);

				// Set it as the input's text
				setSrc(selectedCode);
				// refreshTrips reloads only if the new code differs from the last search;
				// initLoadTrips then still requires both codes to be three letters.
				refreshTrips();
			}
		});
		dst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				// Get the selected item, which will be something like
				// "DEN - Denver"
				String selected = (String) parent.getItemAtPosition(position);

				// Get just the 3-letter airport code
				String selectedCode = selected.substring(0, 3);

				// Set it as the input's text
				setDst(selectedCode);
				refreshTrips();
			}
		});
		src.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Next action is handled; for any other action this returns false and the
				// default behavior runs.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					setSrc(src.getText().toString());
					refreshTrips();
					handled = true;
				}
				return handled;
			}
		});
		dst.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					setDst(dst.getText().toString());
					refreshTrips();
					handled = true;
				}
				return handled;
			}
		});
		// Return-date dialog. Its back callback clears the return date, which makes the next
		// search one-way.
		final DatePickerDialog whenReturnDatePickerDialog = DatePickerDialog
				.newInstance(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
						setWhenBack(SectionUtils.getDate(year, month, day));
						refreshTrips();
					}
					
					@Override
					public void onBackPressed() {
						setWhenBack(null);
						refreshTrips();
					}
				}, (new Date()));

		final DatePickerDialog whenDatePickerDialog = DatePickerDialog
				.newInstance(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
						Date thisDate = SectionUtils.getDate(year, month, day);
						
						// bump the return date if need be
						if (SearchSection.this.whenBack != null && SearchSection.this.whenBack.before(thisDate)) {
							// Trip length is taken from the old departure, because setWhen runs
							// only after this. For example, a departure on day 10 with a return on
							// day 14 gives 4 days; picking day 20 as the new departure moves the
							// return to day 24. Rounding absorbs a daylight-saving hour.
							int differenceInDays = (int) Math.round((SearchSection.this.whenBack.getTime() - SearchSection.this.when.getTime()) / (1000.0 * 60 * 60 * 24));
							Calendar differenceCal = Calendar.getInstance();
							differenceCal.setTime(thisDate);
							differenceCal.add(Calendar.DAY_OF_MONTH, differenceInDays);
							setWhenBack(differenceCal.getTime());
						}
						
						// set date
						setWhen(thisDate);
						refreshTrips();
					}

					@Override
					public void onBackPressed() {}
				}, (new Date()));

		// An already added dialog is removed in the same transaction before it is added again, so
		// the fragment manager never holds it twice. The dialog opens on the current departure.
		when.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction fragTran = MainActivity.supportFragmentManager.beginTransaction();
				
				if(whenDatePickerDialog.isAdded()){
					fragTran.remove(whenDatePickerDialog);
				}
				whenDatePickerDialog.setInitDate(SearchSection.this.when);
				
				fragTran.add(whenDatePickerDialog, "datepickerwhen");
				fragTran.commit();
			}
		});
		whenBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction fragTran = MainActivity.supportFragmentManager.beginTransaction();
				
				if(whenReturnDatePickerDialog.isAdded()){
					fragTran.remove(whenReturnDatePickerDialog);
				}
				// The return can't be set before departure. The dialog opens on the saved return
				// unless it is earlier than departure, and offers clearing only when a return is
				// set.
				whenReturnDatePickerDialog.setMinDate(SearchSection.this.when);
				whenReturnDatePickerDialog.setInitDate((SearchSection.this.whenBack != null && !SearchSection.this.whenBack.before(SearchSection.this.when)) ? SearchSection.this.whenBack : SearchSection.this.when);
				whenReturnDatePickerDialog.setClearButtonEnabled(SearchSection.this.whenBack != null);
				
				fragTran.add(whenReturnDatePickerDialog, "datepickerwhenback");
				fragTran.commit();
			}
		});
		swap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both texts are read before either setter runs, so the second setter doesn't read
				// a field the first has already overwritten.
				swapTextView(dst.getText().toString(), src.getText().toString());
				refreshTrips();
			}
		});
	}

	private void swapTextView(String src, String dst) {
		this.setSrc(src);
		this.setDst(dst);
	}

	/**
	 * Decides whether the inputs describe a new search. A null date counts as 0 on both sides, so
	 * clearing a set return date differs from the snapshot and reloads. A changed airport code
	 * counts only at three characters, so typing "DE" starts nothing. With no change, focus and
	 * the keyboard are dismissed.
	 */
	private void refreshTrips() {
		long currentWhen = when == null ? 0 : when.getTime();
		long currentWhenBack = whenBack == null ? 0 : whenBack.getTime();
		long thisCurrentWhen = this.currentWhen == null ? 0 : this.currentWhen.getTime();
		long thisCurrentWhenBack = this.currentWhenBack == null ? 0 : this.currentWhenBack.getTime();
		if ((!src.equals(currentSrc) && src.length() == 3) ||
			(!dst.equals(currentDst) && dst.length() == 3) ||
			(currentWhen != thisCurrentWhen) ||
			(currentWhenBack != thisCurrentWhenBack) ||
			(sort != currentSort)) {
			refreshTripsHelper();
		} else if (!hiddenInput.hasFocus()) {
			this.removeInputFocus();
		}
	}

	/**
	 * Snapshots the edited values as the launched search before initLoadTrips validates them, so
	 * the next refreshTrips compares against them.
	 */
	private void refreshTripsHelper() {
		currentSrc = src;
		currentDst = dst;
		currentWhen = when;
		currentWhenBack = whenBack;
		currentSort = sort;
		initLoadTrips();
	}

	/**
	 * Blanks the destination and return snapshot, so the following refreshTrips sees a change
	 * whenever the destination has three letters.
	 */
	private void resetSearch() {
		currentDst = "";
		currentWhenBack = null;
	}

	/**
	 * hiddenInput is found first as the focus sink. Then both input sets are found and their
	 * dropdown offsets set.
	 */
	private void findSearchControlElements() {
		hiddenInput = (EditText) rootView.findViewById(R.id.hiddenInput);
		findLandingInputs();
		positionSearchControlInputElements(landingSrcInput, landingDstInput);
		findResultInputs();
		positionSearchControlInputElements(resultSrcInput, resultDstInput);
	}

	private void bindSearchControlElements() {
		bindSearchControlElements(landingSrcInput, landingDstInput, landingWhenInput,
				landingWhenBackInput, landingSwap);
		bindSearchControlElements(resultSrcInput, resultDstInput, resultWhenInput,
				resultWhenBackInput, resultSwap);
	}

	/**
	 * The landing page shows short weekday, comma, full month name and day; results use short
	 * weekday with numeric month/day. The US locale keeps the names in English.
	 */
	private SimpleDateFormat getDateInputFormat() {
		return currentSection == SubSection.RESULTS ? new SimpleDateFormat("EEE M/d", Locale.US)
				: new SimpleDateFormat("EEE, MMMM d", Locale.US);
	}

	private void findLandingInputs() {
		landingSrcInput = (AutoCompleteTextView) rootView.findViewById(R.id.landingSrc);
		landingSwap = (TextView) rootView.findViewById(R.id.landingSwap);
		landingDstInput = (AutoCompleteTextView) rootView.findViewById(R.id.landingDst);
		landingWhenInput = (EditText) rootView.findViewById(R.id.landingWhen);
		landingWhenBackInput = (EditText) rootView.findViewById(R.id.landingWhenBack);
	}

	private void findResultInputs() {
		resultSrcInput = (AutoCompleteTextView) rootView.findViewById(R.id.resultSrc);
		resultSwap = (TextView) rootView.findViewById(R.id.resultSwap);
		resultDstInput = (AutoCompleteTextView) rootView.findViewById(R.id.resultDst);
		resultWhenInput = (EditText) rootView.findViewById(R.id.resultWhen);
		resultWhenBackInput = (EditText) rootView.findViewById(R.id.resultWhenBack);
	}

	/**
	 * Shifts each dropdown left by the distance from the input's left edge to the screen's right
	 * edge. On a 1080-pixel-wide display, an input at x 600 gets an offset of -480.
	 */
	private void positionSearchControlInputElements(AutoCompleteTextView src, AutoCompleteTextView dst) {
		Point size = new Point();
		MainActivity.display.getSize(size);
		int[] srcLocation = new int[2];
		int[] dstLocation = new int[2];
		src.getLocationOnScreen(srcLocation);
		dst.getLocationOnScreen(dstLocation);
		src.setDropDownHorizontalOffset((size.x - srcLocation[0]) * -1);
		dst.setDropDownHorizontalOffset((size.x - dstLocation[0]) * -1);
	}

	/**
	 * Restores the last origin and dates from preferences. With no saved origin, the location
	 * lookup starts. The destination always starts empty, a missing departure defaults to two
	 * weeks ahead, and an unreadable saved date becomes null.
	 */
	private void loadSearchControls() {
		String savedSrc = getSetting("src");
		if (savedSrc.length() == 0) {
			Thread locationThread = new Thread(loadBestSrcHelper);
			locationThread.start();
		} else {
			setSrc(savedSrc);
		}
		this.setDst("");
		String savedWhen = getSetting("when");
		if (savedWhen.length() == 0) {
			this.setWhen(SectionUtils.getTwoWeeksLaterDate());
		} else {
			try {
				this.setWhen(SectionUtils.getStandardDateFormat().parse(savedWhen));
			} catch (ParseException e) {
				this.setWhen(null);
			}
		}
		String savedWhenBack = getSetting("whenBack");
		if (savedWhenBack.length() > 0) {
			try {
				this.setWhenBack(SectionUtils.getStandardDateFormat().parse(savedWhenBack));
			} catch (ParseException e) {
				this.setWhenBack(null);
			}
		}
	}

	/**
	 * After a section switch, rewrites the in-memory values into whichever input set the current
	 * section uses. A missing departure becomes two weeks ahead.
	 */
	private void loadSessionSearchControls() {
		this.setSrc(src);
		this.setDst(dst);
		if (when != null) {
			this.setWhen(when);
		} else {
			this.setWhen(SectionUtils.getTwoWeeksLaterDate());
		}
		if (whenBack != null) {
			this.setWhenBack(whenBack);
		} else {
			this.setWhenBack(null);
		}
	}

	/**
	 * Caches up to 50 terms. Keys are the raw terms, so "den" and "DEN" are cached separately.
	 */
	private static LruCache<String, ArrayList<String>> hintsCache = new LruCache<String, ArrayList<String>>(50);

	/**
	 * On a cache miss the network call runs on the calling thread. A failed lookup still caches
	 * the partial or empty list, so that term is not requested again until it is evicted.
	 */
	public static ArrayList<String> getHints(final String term) {
		ArrayList<String> possibleResults = hintsCache.get(term);
		if (possibleResults != null) {
			return possibleResults;
		} else {
			ArrayList<String> result = new ArrayList<String>();
			JSONObject data;
			try {
				data = SectionUtils.getJson(SectionUtils.domain + hintsApi + URLEncoder.encode(term, "utf8"));
				JSONArray hints = data.getJSONArray("hints");
				for (int i = 0; i < hints.length(); i++) {
					JSONObject hint = hints.getJSONObject(i);
					String label = hint.getString("label");
					result.add(label);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			hintsCache.put(term, result);
			return result;
		}
	}

	/**
	 * commit writes synchronously on the calling thread; the other two setters below do the same.
	 */
	private void setSetting(String name, String value) {
		SharedPreferences.Editor settings = MainActivity.searchSectionSettings.edit();
		settings.putString(name, value);
		settings.commit();
	}

	private void setSettingInt(String name, int value) {
		SharedPreferences.Editor settings = MainActivity.searchSectionSettings.edit();
		settings.putInt(name, value);
		settings.commit();
	}

	private void setSettingBoolean(String name, boolean value) {
		SharedPreferences.Editor settings = MainActivity.searchSectionSettings.edit();
		settings.putBoolean(name, value);
		settings.commit();
	}

	/**
	 * Missing keys read as the empty string here, and as 0 and false in the two getters below.
	 */
	private String getSetting(String name) {
		return MainActivity.searchSectionSettings.getString(name, "");
	}

	private int getSettingInt(String name) {
		return MainActivity.searchSectionSettings.getInt(name, 0);
	}

	private boolean getSettingBoolean(String name) {
		return MainActivity.searchSectionSettings.getBoolean(name, false);
	}

	/**
	 * value is the string sent as the sort parameter and matched by setSearch.
	 */
	public enum Sort {
		DURATION("duration"), PATH("path"), COST("cost");
		public String value;

		private Sort(String value) {
			this.value = value;
		}
	}

	@Override
	public void onResume() {
		if (currentSection == SubSection.RESULTS) {
			if (SectionUtils.minutesElapsed(timeResultsLoaded, new Date()) >= RESULTS_REFRESH_INTERVAL) {
				loadTrips();
			}
		}
	}

	/**
	 * Returns to the landing page. It stops a running search, drops the history, closes overlays
	 * and results, and blanks the launched-search snapshot so the next valid search always
	 * reloads.
	 */
	public void reset() {
		if (loadTripsThread != null && loadTripsThread.isAlive()) {
			loadTripsThread.interrupt();
		}
		searchStack.clear();
		if (failureScreen.getVisibility() == View.VISIBLE) {
			hideFailureScreen();
		}
		if (tripDetail.getVisibility() == View.VISIBLE) {
			tripDetail.setVisibility(View.GONE);
		}
		if (tripReturnContainer.getVisibility() == View.VISIBLE) {
			closeTripReturnSelect();
		}
		mTripCards.clearCards();
		mTripCards.refresh();
		tripCards.clear();
		resultTable.setVisibility(View.GONE);
		showDeals();
		loadDeals();
		this.setDst("");
		currentDst = "";
		currentSrc = "";
		currentWhen = null;
		currentWhenBack = null;
		
	}

	@Override
	public boolean onBackPressed() {
		if (socialScreen.getVisibility() == View.VISIBLE) {
			hideSocialScreen();
			return true;
		} else if (failureScreen.getVisibility() == View.VISIBLE) {
			hideFailureScreen();
			if (currentSection == SubSection.RESULTS) {
				loadTrips();
			} else if (currentSection == SubSection.DEALS) {
				loadDeals();
			}
			return true;
		} else if (tripDetail.getVisibility() == View.VISIBLE) {
			if (loadingScreen.getVisibility() == View.VISIBLE) {
				tripDetail.cancelBookRequest();
			} else {
				hideTripDetail();
			}
			return true;
		} else if (tripReturnContainer.getVisibility() == View.VISIBLE) {
			closeTripReturnSelect();
			return true;
		} else if (searchResult.getVisibility() == View.VISIBLE) {
			// If there is no earlier search, either pop throws and reset returns to the deals
			// page.
			try {
				// drop the search being shown, then go back to the one before it
				searchStack.pop();
				SearchQuery current = searchStack.pop();
				this.setSearch(current);
			} catch (EmptyStackException e) {
				reset();
			}
			return true;
		}
		else {
			return false;
		}
	}

	public void showTripReturnContainer() {
		tripReturnContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * currentSection holds one of these. showTripDetail sets DETAIL, and hideTripDetail returns to
	 * RESULTS.
	 */
	private enum SubSection {
		DEALS, RESULTS, DETAIL
	}

}
