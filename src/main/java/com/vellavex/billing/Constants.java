/*
 * Keeps screen-scaling factors relative to a 1024 by 600 landscape design (600 by 1024 portrait),
 * using the measured size in REAL_XSIZE and REAL_YSIZE once a caller sets it.
 */
package com.vellavex.billing;

import android.content.Context;

public class Constants {

	public static abstract class ResourceScaler {

		/**
		 * Start at the design size, which the scale methods treat as unset and answer from display
		 * metrics.
		 */
		public static float REAL_YSIZE = ResourceScaler.ORIGINAL_HEIGHT_LANDSCAPE;
		public static float REAL_XSIZE = ResourceScaler.ORIGINAL_WIDTH_LANDSCAPE;
		final static float ORIGINAL_WIDTH_LANDSCAPE = 1024;
		final static float ORIGINAL_HEIGHT_LANDSCAPE = 600;
		final static float ORIGINAL_WIDTH_PORTRAIT = 600;
		final static float ORIGINAL_HEIGHT_PORTRAIT = 1024;
		final static float ORIGINAL_XSIZE = ORIGINAL_WIDTH_LANDSCAPE;
		final static float ORIGINAL_YSIZE = ORIGINAL_HEIGHT_LANDSCAPE;

		/**
		 * Width over the design width for the orientation: 1280 wide landscape gives 1.25, 720
		 * wide portrait gives 1.2. A real width of exactly 1024 counts as unset, so display
		 * metrics are used.
		 */
		public static float ScaleFactorX(Context c) {
			float ret;
			int _xsize = c.getResources().getDisplayMetrics().widthPixels;
			int _ysize = c.getResources().getDisplayMetrics().heightPixels;
			if (REAL_XSIZE != ORIGINAL_WIDTH_LANDSCAPE) {
				_xsize = (int) REAL_XSIZE;
				_ysize = (int) REAL_YSIZE;
			}
			if (_xsize > _ysize) {
				ret = ((float) _xsize) / ORIGINAL_WIDTH_LANDSCAPE;
			} else {
				ret = ((float) _xsize) / ORIGINAL_WIDTH_PORTRAIT;
			}
			return ret;
		}

		public static float ScaleFactorY(Context c) {
			float ret;
			int _xsize = c.getResources().getDisplayMetrics().widthPixels;
			int _ysize = c.getResources().getDisplayMetrics().heightPixels;
			if (REAL_YSIZE != ORIGINAL_HEIGHT_LANDSCAPE) {
				_xsize = (int) REAL_XSIZE;
				_ysize = (int) REAL_YSIZE;
			}
			if (_xsize > _ysize) {
				ret = ((float) _ysize) / ORIGINAL_HEIGHT_LANDSCAPE;
			} else {
				ret = ((float) _ysize) / ORIGINAL_HEIGHT_PORTRAIT;
			}
			return ret;
		}
	}
}
