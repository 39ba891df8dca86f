package com.vellavex.billing;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class C {

	public static final boolean DEBUG_INAPP = false;

	static final float TABLE_TEXT_SIZE = 24;

	/**
	 * One look for every billing table cell: colour, gravity (vertically centred) and a text size
	 * scaled to the screen.
	 */
	public static void setTextViewParams(Context c, TextView tv, int colour, int gravity) {
		tv.setTextColor(colour);
		// Vertical centring is always added to the caller's gravity.
		tv.setGravity(gravity | Gravity.CENTER_VERTICAL);
		// The size is in pixels, 24 times the vertical scale factor. A factor of 1.5 gives 36 px.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TABLE_TEXT_SIZE * Constants.ResourceScaler.ScaleFactorY(c));
	}
}
