/*
 * Holds cards in a synchronized list that any thread may fill or clear, and shows them only when
 * refresh hands the adapter a copy of that list. The constructor puts a single ListView inside the
 * frame. It turns that list's scroll events into the listener's pair of visible height and
 * scrolled distance.
 */
package com.brisatix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.brisatix.StackAdapter;
import com.brisatix.objects.AbstractCard;

import java.util.ArrayList;

/**
 * A list of cards. Cards may be added off the UI thread; refresh() runs on it and hands the adapter
 * a list of its own.
 */
public class CardUI extends FrameLayout {

	public interface ScrollListener {
		void onScroll(int height, int extra);
	}

	/**
	 * Guarded by this object's lock. The adapter never sees this list, so later addCard or
	 * clearCards calls show only after the next refresh.
	 */
	private final ArrayList<AbstractCard> mCards = new ArrayList<AbstractCard>();
	private final StackAdapter mAdapter;
	private ScrollListener mScrollListener;

	public CardUI(Context context, AttributeSet attrs) {
		super(context, attrs);
		ListView listView = new ListView(context);
		mAdapter = new StackAdapter(context, new ArrayList<AbstractCard>());
		listView.setAdapter(mAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				View top = view.getChildAt(0);
				// extra is how far the list has scrolled, counting the rows above the first shown.
				if (mScrollListener != null && top != null) {
					// Every row above is counted at the first shown row's height. With row 3
					// first, rows 100 px tall and its top at -40, extra is 3 × 100 + 40 = 340.
					mScrollListener.onScroll(view.getHeight(), firstVisibleItem * top.getHeight() - top.getTop());
				}
			}
		});
		addView(listView);
	}

	public synchronized void addCard(AbstractCard card) {
		mCards.add(card);
	}

	public synchronized void clearCards() {
		mCards.clear();
	}

	public synchronized void refresh() {
		mAdapter.setItems(new ArrayList<AbstractCard>(mCards));
	}

	public synchronized int getNumCards() {
		return mCards.size();
	}

	public void setScrollListener(ScrollListener scrollListener) {
		mScrollListener = scrollListener;
	}
}
