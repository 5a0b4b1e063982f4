/*
 * Base for list cards: each card builds its own view for a context.
 */
package com.brisatix.objects;

import android.content.Context;
import android.view.View;

public abstract class AbstractCard {

	public abstract View getView(Context context);

}
