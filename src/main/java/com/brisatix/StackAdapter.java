/*
 * Shows a list of cards in an Android list view. getView builds a new view from the card when none
 * is recycled, and otherwise rebinds the recycled view through the card's setView.
 */
package com.brisatix;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brisatix.objects.AbstractCard;
import com.brisatix.objects.Card;

import java.util.ArrayList;

public class StackAdapter extends BaseAdapter {
	
	private ArrayList<AbstractCard> mCards;
	private Context mContext;
	
	public StackAdapter(Context context, ArrayList<AbstractCard> cards) {
		mContext = context;
		mCards = cards;
	}
	
	@Override
	public int getCount() {
		return mCards.size();
	}

	@Override
	public Card getItem(int location) {
		// Every element must be a Card, or this cast throws ClassCastException.
		return (Card) mCards.get(location);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Card card = getItem(position);
		if (convertView == null) {
			convertView = card.getViewMain(mContext);
		} else {
			// The recycled view keeps the click listener and layout it was built with, and only
			// its contents are rebound.
			card.setView(convertView);
		}
		return convertView;
	}
	
	public void setItems(ArrayList<AbstractCard> cards) {
		mCards = cards;
		notifyDataSetChanged();
	}
	
	public void setItems(Card card, int index) {
		mCards.set(index, card);
	}
}
