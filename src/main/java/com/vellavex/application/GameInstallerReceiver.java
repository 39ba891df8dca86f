/*
 * Reacts to package-install broadcasts: when the added package matches the game set through
 * setPrearedForInstallGame, or when no game is set, it shows a toast and brings LobbyActivity
 * forward. The public filter, for ACTION_PACKAGE_ADDED with the package scheme, is the one to
 * register this receiver with.
 */
package com.vellavex.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.vellavex.lobby.GameInfo;

public class GameInstallerReceiver extends BroadcastReceiver {
	public IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
	public GameInfo prearedForInstallGame;
	public GameInstallerReceiver() 
	{
		super();
		// Package broadcasts carry package: URIs, so without this scheme the filter would match
		// none of them.
		filter.addDataScheme("package");
		prearedForInstallGame = null;
	}
	
	public GameInfo getPrearedForInstallGame()
	{
		return prearedForInstallGame;
	}
	
	public void setPrearedForInstallGame(GameInfo _game)
	{
		prearedForInstallGame = _game;
	}	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The scheme-specific part of a package: URI is the package name; installs of any other
		// package are ignored.
		if(prearedForInstallGame != null && !prearedForInstallGame.getPackageName().equals(intent.getData().getSchemeSpecificPart())) return;
		Toast toast = Toast.makeText(context," Installed successfully ", Toast.LENGTH_LONG);
        toast.show();
        Log.d("RECEIVER", "onReceive() Intent : "+intent.getDataString());
	    Intent mIntent = new Intent(context, LobbyActivity.class);
	    // CLEAR_TOP finishes activities above an existing LobbyActivity instead of stacking a new
	    // one.
	    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    mIntent.putExtra("show_welcome", false);
	    context.startActivity(mIntent);
	}
}
