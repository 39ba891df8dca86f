/*
 * Represents a game found on the device: it is marked INSTALLED at construction and filled from
 * the package manager's PackageInfo.
 */
package com.vellavex.gamemanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.vellavex.lobby.GameInfo;

public class InstalledGame extends GameInfo {

	public InstalledGame(Context c) {
		super(c);
		storage_state=GamesManager.GameStorageState.INSTALLED;
		
	}

	/**
	 * Copies the label, package name and versionCode from pi, then returns true only when the app
	 * icon is a BitmapDrawable. Other drawable types leave mGameIcon unset and return false, even
	 * though the other fields are already filled.
	 */
	public boolean parseGameInfoData(PackageInfo pi) {
		boolean ret=true;
		ApplicationInfo appInfo=pi.applicationInfo;
		mGameName=mContext.getPackageManager().getApplicationLabel(appInfo).toString();
		mGamePackageName=pi.packageName;
		mGameVer=pi.versionCode;	
		Drawable ico=mContext.getPackageManager().getApplicationIcon(appInfo);
		if (ico instanceof BitmapDrawable){
			mGameIcon=((BitmapDrawable)ico).getBitmap();
			
			Log.d("INSTALLED_GAMES"," Load icon for:"+mGameName+" ... OK");
			
			Log.d("INSTALLED_GAMES", "Ver code: "+pi.versionCode+" ver name: "+pi.versionName);
			Log.d("INSTALLED_GAMES", "App Info Name:"+mGameName+" SDK: "+ appInfo.targetSdkVersion);
		}
		else{
			ret=false;	
		}
		return ret;

	}

}
