package com.meldalio.mv.a119;

import android.content.Context;
import android.widget.ArrayAdapter;

/** Rows of the last-page dialog: the layout's icon beside the item's text in R.id.text. */
public class LastPageAdapter extends ArrayAdapter<String> {

	public LastPageAdapter(Context context, int layout, String[] items) {
		super(context, layout, R.id.text, items);
	}
}
