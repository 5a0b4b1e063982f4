/*
 * Wraps one trip search result held as JSON, together with shared lookup objects that map city
 * codes and airline codes to names. The constructor uses the last element of the info array as a
 * key into flights to find the path. From it, it caches the cost, duration, leg count, leg list,
 * endpoint codes and start and end times. The other methods read the cached legs and the lookup
 * maps to build display strings. Iteration yields alternating leg and layover blocks in travel
 * order.
 */
package com.melretec.cards.helpers;

import android.text.TextUtils;

import com.melretec.MainActivity;
import com.melretec.sections.SearchSection;
import com.melretec.sections.SectionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripInfo implements Iterable<TripInfo.TripInfoBlock>
{
	/**
	 * Parses the full leg timestamps, including their numeric zone offset, so that leg and layover
	 * durations can be taken as differences in epoch milliseconds.
	 */
	private final SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	private JSONArray info;
	private JSONArray returns;
	private JSONObject flights;
	private JSONObject cities;
	private JSONObject airlines;
	private JSONArray path;
	/**
	 * Duration is in seconds, as getDurationHour divides it by 3600; numLegs comes from the path
	 * and can be smaller than legs.length().
	 */
	private int cost, duration, numLegs;
	private JSONArray legs;
	private String encryptedMeta, encryptedPath;
	private String startCityCode, endCityCode, startTime, endTime;
	/**
	 * Boxed so that null can mean the rounded cost has not been computed yet.
	 */
	private Integer roundedCost;
	private boolean normalRoundTrip;

	public TripInfo(JSONArray info, JSONArray returns, JSONObject flights, JSONObject cities, JSONObject airlines)
	{
		this.info = info;
		this.returns = returns;
		this.flights = flights;
		this.cities = cities;
		this.airlines = airlines;

		try
		{
			// Path layout as read here: [0] leg list, [1] duration, [2] leg count, [3] encrypted
			// path.
			path = flights.getJSONArray(info.getString(info.length() - 1));
			// Stored in hundredths; getCostRounded divides by 100.
			cost = info.getJSONArray(0).getInt(0);
			duration = path.getInt(1);
			numLegs = path.getInt(2);
			// Each leg array holds [0] a two-character airline code followed by the flight number,
			// [1] origin code, [2] departure timestamp, [3] destination code, [4] arrival
			// timestamp.
			legs = path.getJSONArray(0);

			startCityCode = legs.getJSONArray(0).getString(1);
			// The destination comes from leg numLegs-1, so any legs beyond numLegs do not change
			// the end city or end time.
			endCityCode = legs.getJSONArray(numLegs-1).getString(3);
			startTime = getTime(legs.getJSONArray(0).getString(2));
			endTime = getTime(legs.getJSONArray(numLegs-1).getString(4));

			encryptedMeta = info.getString(2);
			encryptedPath = path.getString(3);

		}
		catch (JSONException e)
		{
			// If any lookup fails, the remaining fields keep their defaults of null or 0.
			e.printStackTrace();
		}
	}

	public String getEncryptedMeta()
	{
		return encryptedMeta;
	}

	public String getEncryptedPath()
	{
		return encryptedPath;
	}

	public JSONArray getInfo()
	{
		return info;
	}

	public JSONArray getReturns()
	{
		return returns;
	}

	public JSONObject getFlights()
	{
		return flights;
	}

	public JSONObject getCities()
	{
		return cities;
	}

	public JSONObject getAirlines()
	{
		return airlines;
	}

	/**
	 * Returns one airline code per leg in order, keeping duplicates; a leg that fails to read is
	 * skipped.
	 */
	public ArrayList<String> getTripAirlines()
	{
		ArrayList<String> flightAirlines = new ArrayList<String>();
		for(int i = 0; i < legs.length(); i++)
		{
			try
			{
				flightAirlines.add(legs.getJSONArray(i).getString(0).substring(0, 2));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return flightAirlines;
	}

	/**
	 * Removes duplicates and loses leg order.
	 */
	public HashSet<String> getUniqueTripAirlines()
	{
		return new HashSet<String>(getTripAirlines());
	}

	public String getSrcCity()
	{
		String cityName = null;
		try
		{
			cityName = cities.getString(legs.getJSONArray(0).getString(1));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return cityName;
	}

	public String getDstCity()
	{
		String cityName = null;
		try
		{
			cityName = cities.getString(legs.getJSONArray(numLegs-1).getString(3));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return cityName;
	}

	/**
	 * An even index gives leg current/2, and an odd index gives the layover after that leg. With 3
	 * legs, indices 0 to 4 give leg0, layover, leg1, layover, leg2. Returns null if the first
	 * lookup fails.
	 */
	public TripInfoBlock getTripInfoBlock(int current)
	{
		TripInfoBlock block = null;

		try
		{
			JSONArray thisLeg = legs.getJSONArray(current / 2);
			if(current % 2 == 0)
			{
				block = new TripInfoBlock("leg");
				block.airline = thisLeg.getString(0).substring(0, 2);
				// Joins the airline's name from the airlines map to the characters after the
				// two-character code.
				block.flight = airlines.getString(block.airline) + " " + thisLeg.getString(0).substring(2);
				block.srcCity = cities.getString(thisLeg.getString(1));
				block.srcCityCode = thisLeg.getString(1);
				block.dstCity = cities.getString(thisLeg.getString(3));
				block.dstCityCode = thisLeg.getString(3);
				block.departTime = getTime(thisLeg.getString(2), " ");
				block.arriveTime = getTime(thisLeg.getString(4), " ");
				// Arrival minus departure, taken from offset-aware timestamps, so legs that cross
				// time zones still get their true elapsed time.
				block.duration = getDurationComplete(iso8601Format.parse(thisLeg.getString(4)).getTime() - iso8601Format.parse(thisLeg.getString(2)).getTime());
			}
			else
			{
				JSONArray nextLeg = legs.getJSONArray(current / 2 + 1);
				block = new TripInfoBlock("layover");
				block.layoverCity = cities.getString(thisLeg.getString(3));
				block.layoverCityCode = thisLeg.getString(3);
				// The layover runs from this leg's arrival to the next leg's departure.
				block.duration = getDurationComplete(iso8601Format.parse(nextLeg.getString(2)).getTime() - iso8601Format.parse(thisLeg.getString(4)).getTime());
			}

			// Blocks past the path's own legs are flagged. With numLegs 2 and three legs, 2*2-1 =
			// 3, so indices 3 and 4 (the last layover and the last leg) are hidden.
			if(current >= getNumFlights() * 2 - 1)
				block.hidden = true;
			else
				block.hidden = false;

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}


		return block;
	}

	/**
	 * Yields legs.length()*2-1 blocks, so the sequence ends on a leg with no trailing layover.
	 */
	public Iterator<TripInfoBlock> iterator()
	{
		return new Iterator<TripInfoBlock>()
		{
			private int currentIndex = 0;

			@Override
			public boolean hasNext()
			{
				return currentIndex < legs.length() * 2 - 1;
			}

			@Override
			public TripInfoBlock next()
			{
				return getTripInfoBlock(currentIndex++);
			}

			@Override
			public void remove() {}
		};
	}

	public Date getStartDate()
	{
		try
		{
			// Takes the first ten characters of the first departure, the date part, and parses
			// them with the shared standard format; returns null on failure.
			return SectionUtils.getStandardDateFormat().parse(legs.getJSONArray(0).getString(2).substring(0, 10));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}


	private String getTime(String time)
	{
		return getTime(time, "");
	}

	/**
	 * Reads the wall-clock time in the string with no zone conversion. For example, "14:05" at
	 * characters 11 to 15 gives hour 14, which is pm, then 2, so "2:05pm", or "2:05 pm" with a
	 * space spacer. "00:30" gives "12:30am".
	 */
	private String getTime(String time, String spacer)
	{
		int hour = Integer.parseInt(time.substring(11, 13));
		String minutes = time.substring(14, 16);
		String amPm;

		if(hour >= 12)
			amPm = "pm";
		else
			amPm = "am";

		hour %= 12;
		if(hour == 0)
			hour = 12;

		return String.format("%d:%s%s%s", hour, minutes, spacer, amPm);
	}

	public static class TripInfoBlock
	{
		public String type, airline, flight, srcCity, srcCityCode, dstCity, dstCityCode, departTime, arriveTime, duration, layoverCity, layoverCityCode;
		public boolean hidden;

		TripInfoBlock(String type)
		{
			this.type = type;
		}

		public boolean isLeg()
		{
			return type == "leg";
		}
	}

	public String getStartCityCode()
	{
		return startCityCode;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public String getEndCityCode()
	{
		return endCityCode;
	}

	public String getEndTime()
	{
		return endTime;
	}

	public int getCostRounded()
	{
		if(roundedCost != null)
			return roundedCost;

		// For example, 12350 becomes 123.5, which Math.round turns into 124.
		roundedCost = (int)Math.round((double)cost / 100);
		return roundedCost;
	}

	public int getNumFlights()
	{
		return numLegs;
	}

	public int getActualNumFlights()
	{
		return legs.length();
	}

	/**
	 * True when the path's declared leg count differs from the number of legs actually listed.
	 */
	public boolean isHiddenTrip()
	{
		return getNumFlights() != getActualNumFlights();
	}

	public String getCostRoundedStr()
	{
		return getCostRoundedStr(1);
	}

	/**
	 * Rounds before multiplying, so 124 for 2 passengers gives 248. A non-null currencyFormat is a
	 * template whose {amount} placeholder is replaced.
	 */
	public String getCostRoundedStr(int passengers)
	{
		if(SearchSection.currencyFormat != null)
			return SearchSection.currencyFormat.replace("{amount}", ""+getCostRounded() * passengers);
		else
			return MainActivity.numberFormat.format(getCostRounded() * passengers);
	}

	public int getDurationHour()
	{
		// For example, 9000 seconds gives 2.5, which rounds to 3.
		return (int)Math.round((double)duration / 60 / 60);
	}

	public String getDurationHourStr()
	{
		return getDurationHour() + "h";
	}

	/**
	 * Converts milliseconds to whole minutes, truncating. 5,400,000 gives 90 minutes, so "1h 30m";
	 * 3,600,000 gives "1h"; under one minute gives an empty string.
	 */
	public String getDurationComplete(long thisDuration)
	{
		ArrayList<String> duration = new ArrayList<String>();
		thisDuration /= 1000 * 60;
		long minutes = thisDuration % 60;
		long hours = thisDuration / 60;
		if(hours > 0)
			duration.add(hours + "h");
		if(minutes > 0)
			duration.add(minutes + "m");
		return TextUtils.join(" ", duration);
	}

	/**
	 * Only stored here and read back through isNormalRoundTrip.
	 */
	public void setNormalRoundTrip(boolean normalRoundTrip)
	{
		this.normalRoundTrip = normalRoundTrip;
	}

	public boolean isNormalRoundTrip()
	{
		return normalRoundTrip;
	}
}
