package com.brisatix.objects;

import android.content.Context;
import android.view.View;

public abstract class Card extends AbstractCard{

	private View.OnClickListener mListener;

	/**
	 * The stored listener is attached before setView, so a setView that sets its own click
	 * listener replaces it.
	 */
	public View getViewMain(Context context) {
		View view = getView(context);
		view.setOnClickListener(mListener);
		setView(view);
		return view;		
	}
	
	public abstract void setView(View view);

    /**
     * Adds a click listener to the card.
     * @param onListener
     */
    public void setOnClickListener(View.OnClickListener onListener) {
            mListener = onListener;
    }

    /**
     * Card click listener
     * @return the mListener
     */
    public View.OnClickListener getOnClickListener() {
            return mListener;
    }
    
    public abstract int getIndex();

}
