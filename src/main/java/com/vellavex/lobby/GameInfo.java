/*
 * Mutable record of one game: ids, package name, APK and icon URLs with their versions, the
 * decoded icon, and the storage state and game state enums from GamesManager. Fields are public
 * and the parsers write many of them directly, bypassing the setters. The methods with logic are
 * the constructor, destroy(), which frees the icon, copyGameInfo(), which merges another record's
 * install data, and the synchronized status setter.
 */
package com.vellavex.lobby;

import android.content.Context;
import android.graphics.Bitmap;

import com.vellavex.gamemanager.GamesManager;

public class GameInfo {	
	public int mGameId;
	public int mGameClientId;
	public GamesManager.GameStorageState storage_state;
	public GamesManager.GameState GameStatus;
	public int gallery_id;
	public String mGamePackageName; 
	public String mGameName;
	public String mUrlApk;
	public int mGameVer;
	public String mUrlIcon;
	public Bitmap mGameIcon;
	public int mGameIconVer;
	public boolean isLobbyInfo;
	protected Context mContext;
	protected String description;
	protected String protocol;
		
	public GameInfo(Context c) {
		mContext = c;
		// New records always start as non-lobby entries.
		isLobbyInfo = false;
	}
	
	public String getPackageName() {
		return mGamePackageName;
	}
	
	public void setPackageName(String pName) {
		mGamePackageName = pName;
	}
	
	
	public String getName() {
		return mGameName;
	}
	
	public void setName(String n) {
		mGameName = n;
	}
	
	public GamesManager.GameStorageState getStorageState() {
		return storage_state;
	}
	
	public void setStorageState(GamesManager.GameStorageState s) {
		storage_state = s;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getProtocol() {
		return protocol;
	}
	
	public void setProtocol(String proto) {
		this.protocol = proto;
	}
	
	public void printGameInfo() {
	}
	
	public void destroy () {
		if (mGameIcon != null) {
			// recycle() frees the bitmap's pixel memory; setting the field to null makes a second
			// destroy() do nothing and getIconBitmap() return null.
			mGameIcon.recycle();
			mGameIcon = null;
		}
	}
	
	public void copyGameInfo(GameInfo gi) {
	
		// The state is set to INSTALLED whatever the state of gi, because this copy marks the
		// record as installed.
		storage_state = GamesManager.GameStorageState.INSTALLED;
		mGamePackageName = gi.mGamePackageName;
		mGameName = gi.mGameName;
		if (mGameIcon == null)
			mGameIcon = gi.mGameIcon;
		// Ids, versions, URLs and description are not copied and keep their current values.
		protocol = gi.protocol;
	}
	
	
	public void setIconUrl(String i_url) {
		mUrlIcon = i_url;
	}
	
	public String getIconUrl() {
		return mUrlIcon;
	}
	
	public void setApkUrl(String i_url) {
		mUrlApk = i_url;
	}
	
	public String getApkUrl() {
		return mUrlApk;
	}
	
	public void setGameIconver(int ver) {
		mGameIconVer = ver;
	}
	
	public int getGameiconVer() {
		return mGameIconVer;
	}
	
	public void setIconBitmap(Bitmap b) {
		mGameIcon = b;
	}
	
	public Bitmap getIconBitmap() {
		return mGameIcon;
	}
	
	public void setVersion(int ver) {
		mGameVer = ver;
	}
	
	public int getVersion() {
		return mGameVer;
	}
	/**
	 * @param d the gameStatus to set
	 */
	public synchronized void setGameStatus(GamesManager.GameState d) {
		GameStatus = d;
	}

	/**
	 * @return the gameStatus
	 */
	public GamesManager.GameState getGameStatus() {
		return GameStatus;
	}
}
