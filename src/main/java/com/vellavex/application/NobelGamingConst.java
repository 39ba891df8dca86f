/*
 * Groups lobby constants with static helpers for display scaling, device identity and
 * connectivity. ResourceScaler turns the screen size into scale factors against a 1024x600
 * landscape or 600x1024 portrait design size. Its public REAL sizes can be overwritten so the
 * factors come from a fixed size instead of the display metrics.
 */
package com.vellavex.application;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public abstract class NobelGamingConst
{
	public static final int LOBBY_INITS = 1;
	public static final int DEFAULT_VISIBLE_ITEMS = 3;
	public static final int GALLERY_WIDTH_ITEM = 270;
	public static final int GALLERY_HEIGHT_ITEM = 180;
	
	public static abstract class GamesLoader
	{		
		public static final String searchMarketQuery = "pname:com.fenterix.theshooterfree";
		public static final String ANDROID_ID = android.os.Build.ID;
		public static final String[] PACKAGE_PREFIXS = {
			"com.vellavex",
			"com.vellavex",			
		};
		public static final String GOOGLE_EMAIL = "lobby.account@example.com";
		public static final String GOOGLE_PASS  = "YOUR_GOOGLE_PASSWORD";
	}	
		
	public static abstract class ResourceScaler
	{
		static final float ORIGINAL_XSIZE = 1024.0f; 
		static final float ORIGINAL_YSIZE = 600.0f;
		/**
		 * While these stay at the design values the display metrics are used; once changed, the
		 * scale methods use these sizes.
		 */
		public static float REAL_YSIZE =  ORIGINAL_YSIZE;
		public static float REAL_XSIZE = ORIGINAL_XSIZE;	
		static final float ORIGINAL_WIDTH_LANDSCAPE = 1024.0f; 
		static final float ORIGINAL_HEIGHT_LANDSCAPE = 600.0f; 

		static final float ORIGINAL_WIDTH_PORTRAIT = 600.0f; 
		static final float ORIGINAL_HEIGHT_PORTRAIT = 1024.0f; 
		
		public static float ScaleFactorX(Context context)
		{
			int w = context.getResources().getDisplayMetrics().widthPixels;
			int h = context.getResources().getDisplayMetrics().heightPixels;
					
			// Only a changed REAL_XSIZE switches the source here; both sizes are then taken from
			// the REAL fields.
			if (REAL_XSIZE != ORIGINAL_XSIZE)
			{
				w = (int)REAL_XSIZE; h = (int)REAL_YSIZE;
			}
			
			float ret;
			// Example: a 1280x800 landscape display gives 1280/1024 = 1.25; a 720x1280 portrait
			// one gives 720/600 = 1.2.
			if (w > h)
			{
				ret = (float)w/ORIGINAL_WIDTH_LANDSCAPE;
			}
			else
			{
				ret = (float)w/ORIGINAL_WIDTH_PORTRAIT;
			}
			
			return ret;
		}
		
		public static float ScaleFactorY(Context context)
		{
			int w = context.getResources().getDisplayMetrics().widthPixels;
			int h = context.getResources().getDisplayMetrics().heightPixels;
			
			if (REAL_YSIZE != ORIGINAL_YSIZE)
			{
				w = (int)REAL_XSIZE; h = (int)REAL_YSIZE;
			}
			
			float ret;
			// Example: 1280x800 gives 800/600, about 1.33; 720x1280 gives 1280/1024 = 1.25.
			if (w > h)
			{
				ret = (float)h/ORIGINAL_HEIGHT_LANDSCAPE;
			}
			else
			{
				ret = (float)h/ORIGINAL_HEIGHT_PORTRAIT;
			}
			return ret;
		}
	}
	
	/**
	 * Returns the telephony device id, or a fixed fallback string when none is available.
	 */
	static public String getUniqueIMEI(Context context)
	{
		TelephonyManager telephonyManager = 
		(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI_str = telephonyManager.getDeviceId();
		if (IMEI_str == null)
		{
			IMEI_str = "000000000000000";
		}

		return IMEI_str;
	}	
	
	/**
	 * Returns true if mobile data is connected or connecting, or if Wi-Fi is switched on; Wi-Fi
	 * only has to be enabled, not connected.
	 */
	static public boolean checkWifiAdapter(Context ctx)
	{
		// Check wifi and 3g
		ConnectivityManager conMan = 
			(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		// null on a device without a mobile radio
		NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean is3g = mobile != null && mobile.isConnectedOrConnecting();

		WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		boolean isWifi = wifiManager.isWifiEnabled();

		boolean res = false;
		if (is3g || isWifi)
		{
			res = true;
		}
		return res;
	}
}
