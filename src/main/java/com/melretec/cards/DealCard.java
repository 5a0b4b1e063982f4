/*
 * One tappable deal card for a route, date and discount. Card.getViewMain calls getView to inflate
 * the deal_card layout, then setView to fill in the text, header colour, city images and click
 * handler. The constructor's tag acts as the card's index and picks the header colour. A tap logs
 * an analytics event and starts a search in the given SearchSection for the deal's airport codes
 * and date.
 */
package com.melretec.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.objects.Card;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.image.SmartImageView;
import com.melretec.MainActivity;
import com.melretec.R;
import com.melretec.helpers.BitmapWorkerTask;
import com.melretec.sections.SearchSection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DealCard extends Card implements View.OnClickListener {
	
	private int tag;
	private String srcCity;
	private String srcCode;
	private String dstCity;
	private String dstCode;
	private int discount;
	private Date date;
	private SearchSection searchSection;
	/**
	 * Gives the weekday, month name, day and year in English whatever the device locale, and
	 * setView upper-cases the result.
	 */
	private final SimpleDateFormat dealDateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);
	
	public DealCard(SearchSection searchSection, int tag,
			Date date, int discount, String srcCity, String srcCode, String dstCity, String dstCode) {	
		
		this.searchSection = searchSection;
		this.tag = tag;
		this.date = date;
		this.discount = discount;
		this.srcCity = srcCity;
		this.srcCode = srcCode;
		this.dstCity = dstCity;
		this.dstCode = dstCode;		
	}
	
	public int getIndex() {
		return tag;
	}
	
    private boolean odd = false;
	
	public View getView(Context context) {
		
    	LayoutInflater vi = LayoutInflater.from(context);
        // With no parent, the view is returned unattached, and getViewMain binds it through
        // setView.
        View v = vi.inflate(R.layout.deal_card, null);
        
    	return v;
	}
	
	/**
	 * Starts a BitmapWorkerTask for the resource id and hands it the target view.
	 */
	public void loadBitmap(int resId, ImageView imageView) {
	    BitmapWorkerTask task = new BitmapWorkerTask(imageView);
	    task.execute(resId);
	}

	@Override
	public void setView(View view) {

		LinearLayout dealHeader = (LinearLayout) view.findViewById(R.id.linearLayout1);
		
		TextView dealDate = (TextView) view.findViewById(R.id.dealDate);
		TextView dealDiscount = (TextView) view.findViewById(R.id.dealDiscount);
		
		TextView dealSrcCity = (TextView) view.findViewById(R.id.dealSrcCity);
		TextView dealDstCity = (TextView) view.findViewById(R.id.dealDstCity);
		
		SmartImageView dealSrcImg = (SmartImageView) view.findViewById(R.id.dealSrcImg);
		SmartImageView dealDstImg = (SmartImageView) view.findViewById(R.id.dealDstImg);
		
		// Alternate the header colour between odd and even cards
		if (getIndex() % 2 == 1) {
			// Tag 3 gives 3 % 2 == 1 and this colour. A negative odd tag gives -1 in Java and gets
			// the even colour.
			dealHeader.setBackgroundColor(view.getResources().getColor(R.color.deal_card_odd));
		} else {
			dealHeader.setBackgroundColor(view.getResources().getColor(R.color.deal_card_even));
		}
		
				
	        dealDate.setTypeface(MainActivity.fontOpenSansSemibold);
	        dealDiscount.setTypeface(MainActivity.fontOpenSansBold);

		
		dealDate.setText(dealDateFormat.format(date).toUpperCase());
		// A discount of 25 shows as "25% OFF".
		dealDiscount.setText(discount + "% OFF");
		
		dealSrcCity.setText(srcCity);
		dealDstCity.setText(dstCity);
		
		// The lower-cased code names the image file, so code "SFO" loads ".../sfo.jpg". A null
		// code throws here.
		dealSrcImg.setImageUrl(String.format("http://images.example/img/cities/%s.jpg", srcCode.toLowerCase()));
		dealDstImg.setImageUrl(String.format("http://images.example/img/cities/%s.jpg", dstCode.toLowerCase()));

		// This replaces the listener getViewMain set just before calling setView, so a tap always
		// reaches onClick.
		view.setOnClickListener(this);
	
	}

	@Override
	public void onClick(View view) {
		
		EasyTracker easyTracker = EasyTracker.getInstance(MainActivity.context);
		easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "deal_card", null).build());
		
		// Fills the search with this deal's source and destination codes and date, passing null as
		// the fourth argument.
		searchSection.setSearch(srcCode, dstCode, date, null);		
	}

}
