/*
 * Shows one selected trip card as a scrolling detail panel with passenger pickers, a cost line and
 * booking buttons. loadView inflates the layout and wires it once. After that, loadTrip fills the
 * top section from the card's parent (when there is one) and the bottom section from the card
 * itself, and it sets which booking buttons show. The passenger spinners update adultCount and
 * childCount and recompute the cost. A booking turns the chosen path, meta and counts into cookie
 * strings and fetches a link on a background thread. The handler then opens that link on the
 * view's thread, unless cancelBookRequest has replaced startBookThread first.
 */
package com.melretec.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.image.SmartImageView;
import com.melretec.MainActivity;
import com.melretec.R;
import com.melretec.cards.TripCard;
import com.melretec.cards.helpers.TripInfo;
import com.melretec.helpers.QuantitySpinnerAdapter;
import com.melretec.sections.SearchSection;
import com.melretec.sections.SectionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TripDetail extends FrameLayout {
	/**
	 * Formats a trip's start date as the full weekday, full month name and day of month, with no
	 * year, in US English; used by getDetailDate.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
    /**
     * The %s takes a leg's airline code in loadLegs to build the icon URL for that leg.
     */
    public static final String airlineIconTemplate = "http://faresite.example/img/airlines/%s.png";
    /**
     * Appended to SectionUtils.domain to form the request URL in startBookHelper.
     */
    public static final String bookApi = "book.php";

    private ScrollView body;
    private TextView title;

    private LinearLayout top;
    private TextView topDate;
    private LinearLayout topLegs;
    private TextView topWarning;

    private LinearLayout bottom;
    private TextView bottomDate;
    private LinearLayout bottomLegs;
    private TextView bottomWarning;

    private Spinner adultCountSpinner;
    private Spinner childCountSpinner;
    private TextView cost;

    private LinearLayout bookWrapper1;
    private LinearLayout bookWrapper2;
    private Button book;
    private Button bookDeparting;
    private Button bookReturning;

    /**
     * Created in initValues on the thread that builds the view, so blocks posted to it run there.
     */
    private Handler handler;
    private TripCard currentTripCard;
    /**
     * Holds the most recent booking thread; the posted block opens a link only if its own thread
     * is still the one stored here.
     */
    private Thread startBookThread;
    /**
     * Starts at 1 and is never set below 1, because the adult spinner maps position 0 to one
     * adult.
     */
    private int adultCount;
    private int childCount;

	public TripDetail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        loadView();
	}

	public TripDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
        loadView();
	}

	public TripDetail(Context context) {
		super(context);
        loadView();
	}
	
	/**
	 * When MainActivity.layoutInflater is null nothing is inflated and every view field stays
	 * null. findElements must run before bindElements and loadActions, which use the views it
	 * finds.
	 */
	private void loadView() {
		if(MainActivity.layoutInflater != null) {
			MainActivity.layoutInflater.inflate(R.layout.trip_detail, this, true);

            this.initValues();
			this.findElements();
			this.bindElements();
			this.loadActions();
		}
	}

	private void initValues() {
        handler = new Handler();
        adultCount = 1;
        childCount = 0;
    }
	
	private void findElements() {
		body = (ScrollView) findViewById(R.id.tripDetailBody);
		title = (TextView) findViewById(R.id.tripDetailTitle);
		title.setTypeface(MainActivity.fontMuseoSlab700);
		
		topDate = (TextView) findViewById(R.id.tripDetailTopDate);
		bottomDate = (TextView) findViewById(R.id.tripDetailBottomDate);
		
		topDate.setTypeface(MainActivity.fontOpenSansBold);
		bottomDate.setTypeface(MainActivity.fontOpenSansBold);
		
		topWarning = (TextView) findViewById(R.id.tripDetailTopWarning);
		bottomWarning = (TextView) findViewById(R.id.tripDetailBottomWarning);
		
		topWarning.setTypeface(MainActivity.fontOpenSansSemibold);
		bottomWarning.setTypeface(MainActivity.fontOpenSansSemibold);
		
		top = (LinearLayout) findViewById(R.id.tripDetailTop);
		topLegs = (LinearLayout) findViewById(R.id.tripDetailTopLegs);
		
		bottom = (LinearLayout) findViewById(R.id.tripDetailBottom);
		bottomLegs = (LinearLayout) findViewById(R.id.tripDetailBottomLegs);
		
		cost = (TextView) findViewById(R.id.tripDetailCost);
		cost.setTypeface(MainActivity.fontOpenSansBold);
        adultCountSpinner = (Spinner) findViewById(R.id.adultCount);
        childCountSpinner = (Spinner) findViewById(R.id.childCount);
		
		bookWrapper1 = (LinearLayout) findViewById(R.id.bookWrapper1);
		bookWrapper2 = (LinearLayout) findViewById(R.id.bookWrapper2);
		book = (Button) findViewById(R.id.book);
		bookDeparting = (Button) findViewById(R.id.bookDeparting);
		bookReturning = (Button) findViewById(R.id.bookReturning);
		
		book.setTypeface(MainActivity.fontOpenSansSemibold);
		bookDeparting.setTypeface(MainActivity.fontOpenSansSemibold);
		bookReturning.setTypeface(MainActivity.fontOpenSansSemibold);
    }
	
	/**
	 * Each listener reads currentTripCard at click time, so a trip must have been loaded first.
	 * The departing button books the parent card through the with-return path, so that card's own
	 * path is sent unless it has a parent too. The returning button passes false, so only the
	 * current card is sent and the return cookies stay empty.
	 */
	private void bindElements() {
		book.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startBook(currentTripCard);
			}
		});
		
		bookDeparting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startBook(currentTripCard.getTripParent());
			}
		});
		
		bookReturning.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startBook(currentTripCard, false);
			}
		});
    }
	
	/**
	 * A null card is ignored and the trip shown before stays on screen. Both leg lists are cleared
	 * first so that loading a second trip does not add its legs under the first trip's.
	 */
	public void loadTrip(TripCard tripCard) {
		if(tripCard != null) {
			currentTripCard = tripCard;
			
			topLegs.removeAllViews();
			bottomLegs.removeAllViews();
			
			TripCard parentTripCard = tripCard.getTripParent();
			
			String titleText = "";
			
			// A parent card means this card is the return half of a round trip: the title and the
			// top section come from the parent (outbound). Without a parent the top section is
			// hidden and the title comes from this card.
			if(parentTripCard != null) {
				titleText = String.format("%s \u2013 %s", parentTripCard.getInfo().getSrcCity(), parentTripCard.getInfo().getDstCity());
				
				top.setVisibility(View.VISIBLE);
				
				topDate.setText(getDetailDate(parentTripCard));
				
				if(parentTripCard.getInfo().isHiddenTrip()) {
					top.findViewById(R.id.tripDetailTopWarning).setVisibility(View.VISIBLE);
				} else {
					top.findViewById(R.id.tripDetailTopWarning).setVisibility(View.GONE);
				}
				
				loadLegs(topLegs, parentTripCard);
			} else {
				titleText = String.format("%s \u2013 %s", tripCard.getInfo().getSrcCity(), tripCard.getInfo().getDstCity());
				
				top.setVisibility(View.GONE);
			}
			
			title.setText(titleText);
			bottomDate.setText(getDetailDate(tripCard));
			
			if(tripCard.getInfo().isHiddenTrip()) {
				bottom.findViewById(R.id.tripDetailBottomWarning).setVisibility(View.VISIBLE);
			} else {
				bottom.findViewById(R.id.tripDetailBottomWarning).setVisibility(View.GONE);
			}
			
			loadLegs(bottomLegs, tripCard);
			
			// Both refreshes read currentTripCard, which was set at the start of this method.
			refreshCost();
			refreshBookButtons();
			
			// Scrolls back to the top so that each newly loaded trip starts at its title.
			body.fullScroll(View.FOCUS_UP);
		}
	}

    /**
     * Books the loaded card with its return half, as the single book button does.
     */
    public void startBook() {
        this.startBook(currentTripCard);
    }

	private void startBook(TripCard tc) {
        this.startBook(tc, true);
	}

    /**
     * With withReturn set and a parent present, the parent is sent as the trip and this card as
     * the return. For example, the book button on a round trip sends trip from the parent and
     * tripReturn from this card. Otherwise a single path is sent and the return cookies go out
     * with empty values, as in "tripReturn=".
     */
    private void startBook(TripCard tc, boolean withReturn) {
        String trip, tripMeta;
        String tripReturn = "";
        String tripReturnMeta = "";

        if (withReturn && tc.getTripParent() != null) {
            trip = tc.getTripParent().getInfo().getEncryptedPath();
            tripMeta = tc.getTripParent().getInfo().getEncryptedMeta();
            tripReturn = tc.getInfo().getEncryptedPath();
            tripReturnMeta = tc.getInfo().getEncryptedMeta();
        } else {
            trip = tc.getInfo().getEncryptedPath();
            tripMeta = tc.getInfo().getEncryptedMeta();
        }

        // The counts are sent as they stand; 2 adults and 1 child give "quantity=2" and
        // "quantityChild=1".
        String[] cookies = {"trip=" + trip,
                "tripMeta=" + tripMeta,
                "tripReturn=" + tripReturn,
                "tripReturnMeta=" + tripReturnMeta,
                "quantity=" + adultCount,
                "quantityChild=" + childCount
        };

        // Each call replaces the stored thread. An earlier thread keeps running, but its result
        // fails the identity check and is dropped.
        startBookThread = new Thread(startBookHelper(cookies));
        startBookThread.start();
    }

    /**
     * Assumes a booking thread has been started, because the field is dereferenced directly.
     * Setting the field to null is what keeps any later result from opening.
     */
    public void cancelBookRequest() {
        startBookThread.interrupt();
        startBookThread = null;
        SearchSection.hideLoadingScreen();
    }

    private Runnable startBookHelper(final String[] cookies) {
        return new Runnable() {
            @Override
            public void run() {
                // Start time of the request, used for the timing hit sent once the link arrives.
                final Date start = new Date();
                final Thread bookThread = Thread.currentThread();
                SearchSection.showLoadingScreen();

                try {
                    // Blocks this background thread on the network; the value it returns for the
                    // book URL and cookies is the link that gets opened.
                    final String bookLink = SectionUtils.getLocationHeader(SectionUtils.domain + bookApi, cookies);

                    Log.i("Faresite Book", "Link: " + bookLink);
                    // The handler was created with the view, so this block runs on that thread,
                    // where starting an activity and touching views are allowed. A booking that
                    // cancelBookRequest let go of opens nothing, even once its thread has ended.
                    handler.post(new Runnable() {
                        public void run() {
                            if(bookThread == startBookThread) {
                                SearchSection.hideLoadingScreen();
                                Tracker easyTracker = EasyTracker.getInstance(MainActivity.context);
                                // Sends the elapsed milliseconds from the thread's start until the
                                // link arrived, as a timing in category "home" named "book".
                                easyTracker.send(MapBuilder.createTiming("home", (new Date()).getTime() - start.getTime(), "book", null).build());
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(bookLink));
                                getContext().startActivity(i);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any exception from the request ends the wait: the loading screen is swapped
                    // for the failure screen, from this background thread.
                    e.printStackTrace();
                    SearchSection.hideLoadingScreen();
                    SearchSection.showFailureScreen();
                }
            }
        };
    }
	
	/**
	 * Requires currentTripCard to be set, so it is called only from loadTrip. The second wrapper
	 * shows only in the hidden or multi-airline round-trip case; every other case shows the first
	 * wrapper.
	 */
	private void refreshBookButtons() {
		if(currentTripCard.getTripParent() == null) {
			// One way flight
			bookWrapper1.setVisibility(View.VISIBLE);
			bookWrapper2.setVisibility(View.GONE);
			
		} else if(currentTripCard.getInfo().isNormalRoundTrip()) {
			// Normal round trip
			bookWrapper1.setVisibility(View.VISIBLE);
			bookWrapper2.setVisibility(View.GONE);
			
		} else if(currentTripCard.isHiddenTrip() || !currentTripCard.isOneAirline()) {
			// Hidden or multi-airline round trip
			bookWrapper1.setVisibility(View.GONE);
			bookWrapper2.setVisibility(View.VISIBLE);
			
		} else {
			// Single airline round trip
			bookWrapper1.setVisibility(View.VISIBLE);
			bookWrapper2.setVisibility(View.GONE);
		}
    }
	
	/**
	 * Passes the total passenger count, so 2 adults and 1 child give 3. When no card or info is
	 * loaded, "error" is shown instead.
	 */
	private void refreshCost() {
		if(currentTripCard != null && currentTripCard.getInfo() != null) {
			cost.setText(currentTripCard.getInfo().getCostRoundedStr(adultCount + childCount));
        } else
            cost.setText("error");
    }
	
	/**
	 * Uses the trip info's start date and the shared static formatter.
	 */
	private String getDetailDate(TripCard tripCard) {
		return dateFormat.format(tripCard.getInfo().getStartDate());
    }
		
	/**
	 * Adds one row per block of the card's TripInfo, in iteration order: a leg row for leg blocks
	 * and a layover row for the others. Rows are inflated without a root and attached by addView.
	 */
	private void loadLegs(LinearLayout parent, TripCard tripCard) {
		View view;
        for (TripInfo.TripInfoBlock tripInfoBlock: tripCard.getInfo()) {
			if(tripInfoBlock.isLeg()) {
				view = MainActivity.layoutInflater.inflate(R.layout.trip_detail_leg, null);
				
				SmartImageView airline = (SmartImageView) view.findViewById(R.id.tripDetailLegAirline);
				TextView flight = (TextView) view.findViewById(R.id.tripDetailLegFlight);
				TextView cities = (TextView) view.findViewById(R.id.tripDetailLegCities);
				TextView cityCodes = (TextView) view.findViewById(R.id.tripDetailLegCityCodes);
				TextView times = (TextView) view.findViewById(R.id.tripDetailLegTime);
				TextView duration = (TextView) view.findViewById(R.id.tripDetailLegDuration);
				
				airline.setImageUrl(String.format(airlineIconTemplate, tripInfoBlock.airline));
                flight.setText(tripInfoBlock.flight);
				cities.setText(String.format("%s to %s", tripInfoBlock.srcCity, tripInfoBlock.dstCity));
				cityCodes.setText(String.format("%s-%s", tripInfoBlock.srcCityCode, tripInfoBlock.dstCityCode));
				times.setText(String.format("%s \u2013 %s", tripInfoBlock.departTime, tripInfoBlock.arriveTime));
				duration.setText(tripInfoBlock.duration);
			} else {
				view = MainActivity.layoutInflater.inflate(R.layout.trip_detail_layover, null);
				
				TextView city = (TextView) view.findViewById(R.id.tripDetailLayoverCity);
				TextView cityCode = (TextView) view.findViewById(R.id.tripDetailLayoverCityCode);
				TextView duration = (TextView) view.findViewById(R.id.tripDetailLayoverDuration);
				
				city.setText(tripInfoBlock.layoverCity);
				cityCode.setText(tripInfoBlock.layoverCityCode);
				duration.setText(tripInfoBlock.duration);
            }
            // Applies to both kinds of row, so a hidden leg or layover gets its overlay.
            if(tripInfoBlock.hidden)
                view.findViewById(R.id.hiddenOverlay).setVisibility(View.VISIBLE);
			parent.addView(view);
        }
	}
	
	/**
	 * Each spinner gets its own count and label string arrays through QuantitySpinnerAdapter.
	 */
	private void loadActions() {
        adultCountSpinner = (Spinner) findViewById(R.id.adultCount);
        ArrayAdapter<CharSequence> adultCountAdapter = new QuantitySpinnerAdapter(this.getContext(), R.drawable.trip_detail_spinner, this.getResources().getStringArray(R.array.adult_counts), this.getResources().getStringArray(R.array.adult_labels));
        adultCountAdapter.setDropDownViewResource(R.drawable.trip_detail_spinner_dropdown);
        adultCountSpinner.setAdapter(adultCountAdapter);

        childCountSpinner = (Spinner) findViewById(R.id.childCount);
        ArrayAdapter<CharSequence> childCountAdapter = new QuantitySpinnerAdapter(this.getContext(), R.drawable.trip_detail_spinner, this.getResources().getStringArray(R.array.child_counts), this.getResources().getStringArray(R.array.child_labels));
        childCountAdapter.setDropDownViewResource(R.drawable.trip_detail_spinner_dropdown);
        childCountSpinner.setAdapter(childCountAdapter);

        adultCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is one adult, so the third item gives 3.
                adultCount = pos + 1;
                refreshCost();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        childCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position equals the child count, so the first item means no children.
                childCount = pos;
                refreshCost();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
