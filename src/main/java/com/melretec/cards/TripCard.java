/*
 * Renders one flight trip as a card and, for an outbound trip, loads and lists its return options.
 * setView binds the trip's TripInfo to an inflated layout and must run before loadReturnTrips,
 * because it creates the Handler that the loader posts its results through. The loader merges the
 * regular returns, fetched lazily or taken from bundled data, with the trip's own returns priced
 * together with the outbound cost, and keeps the cheaper option for each matching key. It then
 * sorts them and builds child TripCards on the handler's thread, with this card as their parent. A
 * tap on a child looks it up by index in tripReturnCards and opens the trip detail.
 */
package com.melretec.cards;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.objects.Card;
import com.brisatix.views.CardUI;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.melretec.MainActivity;
import com.melretec.R;
import com.melretec.cards.helpers.TripInfo;
import com.melretec.sections.SearchSection;
import com.melretec.sections.SectionUtils;
import com.melretec.sections.helpers.PRunnable;
import com.melretec.sections.helpers.SearchUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripCard extends Card {

	/**
	 * Position of the card in its list; getIndex returns it and setView stores it as the view tag,
	 * so click handlers can map a view back to its card.
	 */
	private int tag;
	private TripInfo tripInfo;
	/**
	 * Outbound card that this card is a return option of; null for outbound cards, and both
	 * isHiddenTrip and isOneAirline read it.
	 */
	private TripCard tripParent;

	private TextView tripDuration;
	private TextView tripCostText;
	private TextView tripCostClose;
	private TextView arrowHead;
	private TextView tripStartTime;
	private TextView tripEndTime;

	public TextView tripStartCityCode;
	public TextView tripEndCityCode;

	/**
	 * Self reference used inside the anonymous runnables to set the parent of each return card.
	 */
	private TripCard me;
	/**
	 * Created in setView, so it posts to the thread that called setView; it must be set before the
	 * loader's work finishes.
	 */
	private Handler handler;

	private LinearLayout tripArrowOneLeg;
	private LinearLayout tripArrowTwoLegs;
	private LinearLayout tripArrowManyLegs;

	private SearchSection searchSection;

	/**
	 * Return cards keyed by their index, cleared and rebuilt on each load; loadTripDetailListener
	 * reads it.
	 */
	private SparseArray<TripCard> tripReturnCards = new SparseArray<TripCard>();

	public TripCard(TripInfo tripInfo, int tag, SearchSection searchSection) {
		this.tag = tag;
		this.tripInfo = tripInfo;
		this.searchSection = searchSection;
		this.me = this;
	}

	@Override
	public int getIndex() {
		return tag;
	}

	@Override
	public View getView(Context context) {
		return LayoutInflater.from(context).inflate(R.layout.trip_card, null);
	}

	@Override
	public void setView(View view) {
		handler = new Handler();

		// The integer tag lets loadTripDetailListener find this card in its parent's
		// tripReturnCards.
		view.setTag(tag);

		this.tripDuration = (TextView) view.findViewById(R.id.tripDuration);
		this.tripCostText = (TextView) view.findViewById(R.id.tripCostText);

		this.tripStartCityCode = (TextView) view.findViewById(R.id.tripStartCityCode);
		this.tripEndCityCode = (TextView) view.findViewById(R.id.tripEndCityCode);
		this.tripStartTime = (TextView) view.findViewById(R.id.tripStartTime);
		this.tripEndTime = (TextView) view.findViewById(R.id.tripEndTime);

		this.tripArrowOneLeg = (LinearLayout) view.findViewById(R.id.tripArrowOneLeg);
		this.tripArrowTwoLegs = (LinearLayout) view.findViewById(R.id.tripArrowTwoLegs);
		this.tripArrowManyLegs = (LinearLayout) view.findViewById(R.id.tripArrowThreeLegs);

		this.tripDuration.setTypeface(MainActivity.fontMuseoSlab500);
		
		this.tripCostText.setTypeface(MainActivity.fontMuseoSlab700);

		this.tripDuration.setText(tripInfo.getDurationHourStr());
		this.tripCostText.setText(tripInfo.getCostRoundedStr());

		this.tripStartCityCode.setText(tripInfo.getStartCityCode());
		this.tripEndCityCode.setText(tripInfo.getEndCityCode());
		this.tripStartTime.setText(tripInfo.getStartTime());
		this.tripEndTime.setText(tripInfo.getEndTime());

		this.arrowHead = (TextView) view.findViewById(R.id.arrowHead);

		// Starts as the many-legs layout so the default branch, which covers 0 and 3 or more
		// flights, needs no assignment.
		LinearLayout currentLegLayout = tripArrowManyLegs;

		switch (tripInfo.getNumFlights()) {
			case 1:
				tripArrowOneLeg.setVisibility(View.VISIBLE);
				tripArrowTwoLegs.setVisibility(View.GONE);
				tripArrowManyLegs.setVisibility(View.GONE);
				currentLegLayout = tripArrowOneLeg;
				break;

			case 2:
				tripArrowOneLeg.setVisibility(View.GONE);
				tripArrowTwoLegs.setVisibility(View.VISIBLE);
				tripArrowManyLegs.setVisibility(View.GONE);
				currentLegLayout = tripArrowTwoLegs;
				break;

			default:
				tripArrowOneLeg.setVisibility(View.GONE);
				tripArrowTwoLegs.setVisibility(View.GONE);
				tripArrowManyLegs.setVisibility(View.VISIBLE);
				break;
		}

		// A hidden trip marks the visible leg layout as activated and recolours the arrow head;
		// the else branch sets both states explicitly instead of relying on layout defaults.
		if (tripInfo.isHiddenTrip()) {
			currentLegLayout.setActivated(true);
			arrowHead.setTextColor(view.getResources().getColor(R.color.arrow_head_hidden));
		} else {
			currentLegLayout.setActivated(false);
			arrowHead.setTextColor(view.getResources().getColor(R.color.arrow_head_normal));
		}

		view.setOnClickListener(getOnClickListener());
	}

	/**
	 * Shows this card as the header of the return list. A fresh view is inflated and bound through
	 * setView, which also recreates handler. The price is swapped for a close control that calls
	 * closeTripReturnSelect, and the view replaces whatever the container held.
	 */
	public void becomeTripReturnParent(LinearLayout tripReturnParentContainer) {

		View view = getView(tripReturnParentContainer.getContext());
		setView(view);

		tripCostText = (TextView) view.findViewById(R.id.tripCostText);
		tripCostClose = (TextView) view.findViewById(R.id.tripCostClose);

		tripCostText.setVisibility(View.GONE);
		tripCostClose.setVisibility(View.VISIBLE);

		tripCostClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchSection.closeTripReturnSelect();
			}
		});

		view.setSelected(true);

		tripReturnParentContainer.removeAllViews();
		tripReturnParentContainer.addView(view);
	}

	/**
	 * Returns a Runnable so the caller decides when loading starts. Hidden trips run the parser on
	 * a new thread using only bundled data. Other trips hand it to fareFetcher.searchLazy, and the
	 * parser then reads its param as the raw data for the lazy request. Loading is shown only for
	 * non-hidden trips and is hidden again in the last posted step.
	 */
	public Runnable loadReturnTrips(final CardUI mReturnTripCards) {
		return new Runnable() {
			public void run() {

				if (!isHiddenTrip()) {
					SearchSection.showLoading();
				}

				PRunnable pr = new PRunnable() {

					@Override
					public void run() {
						ArrayList<TripInfo> returnFlights = new ArrayList<TripInfo>();

						try {
							JSONArray info = tripInfo.getInfo();
							JSONArray returns = tripInfo.getReturns();
							JSONObject flights = tripInfo.getFlights();
							JSONObject cities = tripInfo.getCities();
							JSONObject airlines = tripInfo.getAirlines();

							// info[1] holds the bundled regular returns; they are used when lazy
							// loading is skipped, returns nothing or throws.
							JSONArray regularReturns = info.getJSONArray(1);
							HashMap<String, JSONArray> regularReturnMetas = new HashMap<String, JSONArray>();

							if (!isHiddenTrip()) {
								try {
									// The PRunnable's param, read as a JSONArray, goes through
									// SearchUtil.bgzip and is posted as the data field along with
									// the trip's encrypted path, its meta and the return date.
									JSONArray rawData = (JSONArray) param;
									String rawDataCompressed = SearchUtil.bgzip(rawData.toString());

									List<NameValuePair> p = new ArrayList<NameValuePair>();
									p.add(new BasicNameValuePair("data", rawDataCompressed));
									Log.i("MelretecTripLoader", "Lazy loading normal return options: " + (new Date()).getTime());
									JSONObject data = SectionUtils.post(SectionUtils.domain + String.format("search_lazy.php?trip=%s&tripMeta=%s&return=%s", tripInfo.getEncryptedPath(), tripInfo.getEncryptedMeta(), searchSection.getWhenBackString()), p);

									JSONArray lazyRegularReturns = data.getJSONArray("depart");

									// When depart is non-empty, depart[0][1] replaces the bundled
									// returns. The response's flights, airlines and cities entries
									// are put into the trip's own lookup objects, overwriting
									// existing keys, so the TripInfo objects built below can
									// resolve the new flights.
									if (lazyRegularReturns.length() > 0) {
										regularReturns = lazyRegularReturns.getJSONArray(0).getJSONArray(1);
										JSONObject lazyRegularFlights = data.getJSONObject("flights");
										JSONObject lazyRegularAirlines = data.getJSONObject("airlines");
										JSONObject lazyRegularCities = data.getJSONObject("cities");

										Iterator<?> lazyRegularFlightsKeys = lazyRegularFlights.keys();
										Iterator<?> lazyRegularAirlinesKeys = lazyRegularAirlines.keys();
										Iterator<?> lazyRegularCitiesKeys = lazyRegularCities.keys();

										String key;
										JSONArray values;

										while (lazyRegularFlightsKeys.hasNext()) {
											key = (String) lazyRegularFlightsKeys.next();
											values = lazyRegularFlights.getJSONArray(key);

											flights.put(key, values);
										}

										while (lazyRegularAirlinesKeys.hasNext()) {
											key = (String) lazyRegularAirlinesKeys.next();
											values = lazyRegularAirlines.getJSONArray(key);

											airlines.put(key, values);
										}

										while (lazyRegularCitiesKeys.hasNext()) {
											key = (String) lazyRegularCitiesKeys.next();
											values = lazyRegularCities.getJSONArray(key);

											cities.put(key, values);
										}
									}
								} catch (Exception e) {
								}
							}

							// Indexes regular returns by their last element; if two share a key,
							// the later one wins.
							for (int i = 0; i < regularReturns.length(); i++) {
								JSONArray regularReturn = regularReturns.getJSONArray(i);

								String flightIndex = regularReturn.getString(regularReturn.length() - 1);
								regularReturnMetas.put(flightIndex, regularReturn);
							}

							// Round-trip pricing needs the outbound cost at info[0][1]; without
							// it, only regular returns are listed.
							if (info.getJSONArray(0).length() > 1) {
								int departCost = info.getJSONArray(0).getInt(1);

								for (int i = 0; i < returns.length(); i++) {
									JSONArray returnInfo = returns.getJSONArray(i);
									JSONArray similarReturnOption = regularReturnMetas.get(returnInfo.getString(returnInfo.length() - 1));

									// Example: a departCost of 120 and a return costing 80 give
									// 200. A regular option with the same key costing 230 is
									// replaced by this one. One costing 200 or 180 is kept, and
									// this one is dropped. With no matching key, this one is
									// always added.
									int thisCost = departCost + returnInfo.getJSONArray(0).getInt(0);

									if (similarReturnOption == null || similarReturnOption.getInt(0) > thisCost) {
										// The meta is shaped [[cost], [], returnInfo[2],
										// returnInfo[3]], the same layout the regular metas are
										// rebuilt into below.
										JSONArray thisMeta = new JSONArray();
										JSONArray cost = new JSONArray();
										cost.put(thisCost);

										thisMeta.put(cost);
										thisMeta.put(new JSONArray());
										thisMeta.put(returnInfo.getString(2));
										thisMeta.put(returnInfo.getString(3));

										returnFlights.add(new TripInfo(thisMeta, returns, flights, cities, airlines));

										if (similarReturnOption != null && similarReturnOption.getInt(0) > thisCost) {
											regularReturnMetas.remove(returnInfo.getString(returnInfo.length() - 1));
										}
									}
								}
							}

							JSONArray cost;
							JSONArray regularReturnMeta;
							JSONArray regularReturnMetaOld;

							// The remaining regular options are rebuilt from old[0..2] as [[cost],
							// [], old[1], old[2]] and flagged as normal round trips. Before
							// sorting, they come after the combined options, in HashMap order.
							for (String key : regularReturnMetas.keySet()) {
								regularReturnMetaOld = regularReturnMetas.get(key);

								regularReturnMeta = new JSONArray();
								cost = new JSONArray();
								cost.put(regularReturnMetaOld.get(0));

								regularReturnMeta.put(cost);
								regularReturnMeta.put(new JSONArray());
								regularReturnMeta.put(regularReturnMetaOld.get(1));
								regularReturnMeta.put(regularReturnMetaOld.get(2));

								TripInfo returnTripInfo = new TripInfo(regularReturnMeta, returns, flights, cities, airlines);
								returnTripInfo.setNormalRoundTrip(true);

								returnFlights.add(returnTripInfo);
							}

							sortTrips(returnFlights);

							// Both collections are emptied so a reload starts the indices from 0
							// without keeping stale cards. They are filled on the UI thread, which
							// reads them when a return card is tapped.
							handler.post(new Runnable() {
								public void run() {
									mReturnTripCards.clearCards();
									tripReturnCards.clear();

									for (int i = 0; i < returnFlights.size(); i++) {
										TripInfo returnTripInfo = returnFlights.get(i);
										final TripCard tripCard = new TripCard(returnTripInfo, i, searchSection);

										tripCard.setTripParent(me);

										mReturnTripCards.addCard(tripCard);

										tripReturnCards.put(i, tripCard);
										tripCard.setOnClickListener(loadTripDetailListener);
									}
								}
							});

							// Posted after the card-building step on the same handler, so the
							// refresh runs only once every card has been added.
							handler.post(new Runnable() {
								public void run() {
									if (!Thread.interrupted()) {
										Log.i("MelretecReturnTripLoader", "Showing cards");

										mReturnTripCards.refresh();

										searchSection.showTripReturnContainer();

										if (!isHiddenTrip()) {
											SearchSection.hideLoading();
										}
									}
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				};

				if (isHiddenTrip()) {
					new Thread(pr).start();
				} else {
					searchSection.fareFetcher.searchLazy(pr, tripInfo.getEncryptedPath(), tripInfo.getEncryptedMeta(), searchSection.getWhenBackString());
				}
			}
		};
	}

	/**
	 * Orders trips ascending by rounded cost, then by duration in hours, then by number of
	 * flights, then by start-time string. When every field is equal, the result is 0.
	 */
	public class SortTripsCost implements Comparator<TripInfo> {
		@Override
		public int compare(TripInfo tripInfo1, TripInfo tripInfo2) {
			if (tripInfo1.getCostRounded() != tripInfo2.getCostRounded())
				return tripInfo1.getCostRounded() > tripInfo2.getCostRounded() ? 1 : -1;
			if (tripInfo1.getDurationHour() != tripInfo2.getDurationHour())
				return tripInfo1.getDurationHour() > tripInfo2.getDurationHour() ? 1 : -1;
			if (tripInfo1.getNumFlights() != tripInfo2.getNumFlights())
				return tripInfo1.getNumFlights() > tripInfo2.getNumFlights() ? 1 : -1;
			// Only the sign of compareTo is kept, so like the branches above it returns -1, 0 or
			// 1; start times are compared as text, so "9:05" sorts after "10:00".
			return Integer.signum(tripInfo1.getStartTime().compareTo(tripInfo2.getStartTime()));
		}
	}
	 
	/**
	 * loadReturnTrips attaches this to each return card. The tapped view's tag is the index i used
	 * as the key in tripReturnCards, so the lookup finds the card built in the latest load. After
	 * an analytics event, that card is passed to showTripDetail.
	 */
	private View.OnClickListener loadTripDetailListener = new View.OnClickListener() {
		@Override
		public void onClick(View tripCardView) {
			Log.i("Melretec", "on click on return, tag: " + tripCardView.getTag());
			
			// Google Analytics
		    EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.context);
		    easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "roundtrip_detail_show", null).build());
			
			TripCard tripCard = tripReturnCards.get(((Integer) tripCardView.getTag()).intValue());
			
			searchSection.showTripDetail(tripCard);
		}
	};

	/**
	 * Only a "cost" sort value reorders the list, using SortTripsCost; any other value keeps the
	 * order in which the list was built.
	 */
	private void sortTrips(ArrayList<TripInfo> list) {
		String currentSort = SearchSection.sort.value;

		if (currentSort == "cost") {
			Collections.sort(list, new SortTripsCost());
		}
	}

	public TripInfo getInfo() {
		return tripInfo;
	}

	public TripCard getTripParent() {
		return tripParent;
	}

	public void setTripParent(TripCard tripParent) {
		this.tripParent = tripParent;
	}
	
	/**
	 * Needs a parent, so it applies only to return cards. It is true when each trip has exactly
	 * one distinct airline and the two are equal; a parent with two airlines gives false even if
	 * one of them matches.
	 */
	public boolean isOneAirline() {
		ArrayList<String> tripAirlines = new ArrayList<String>(tripInfo.getUniqueTripAirlines());

		ArrayList<String> tripParentAirlines = new ArrayList<String>(getTripParent().tripInfo.getUniqueTripAirlines());

		return tripAirlines.size() == 1 && tripParentAirlines.size() == 1 && tripAirlines.get(0).equals(tripParentAirlines.get(0));
	}
	
	/**
	 * True for a hidden trip itself or for a return card whose outbound parent is hidden; setView
	 * checks only the card's own trip.
	 */
	public boolean isHiddenTrip() {
		return tripInfo.isHiddenTrip() || (getTripParent() != null && getTripParent().tripInfo.isHiddenTrip());
	}
}
