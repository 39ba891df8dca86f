/*
 * Downloads a casino configuration as JSON with an HTTP GET to a URL fixed in the constructor,
 * then reads the background URL, background hash, message and game list out of it. The constructor
 * only builds the URL, and parse() does the network and JSON work and stores results in fields.
 * Call parse() before the getters, which return null until it succeeds. If parsing fails part way,
 * fields assigned before the failing key keep their new values.
 */
package com.vellavex.gamemanager;

import android.content.Context;
import android.util.Log;

import com.fenterix.gameprotocol.GameProtocolDispatcher;
import com.vellavex.lobby.GameInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LobbyJsonParser {
	static final String URL_API = "https://www.casino-lobby.example/api/?casino_id=";
	static final String TAG = "JSON_PASER";
	private String confServerURL;
	private String mCustomBackUrl;
	private String mCustomBackHash;
	private String mMessage;
	private ArrayList<GameInfo> GamesFromServer;
	private Context mContext;
	
	LobbyJsonParser(Context c, GameProtocolDispatcher gpd,
			String client) {

		mContext = c;

		String scheme = "http://";
		if (gpd.getHSCONFPort() > 80) {
			scheme = "https://";
		}

		// The client string is appended as is, without URL encoding, so client "17" yields scheme
		// + server + "?casino_id=17".
		confServerURL = scheme + gpd.getHSCONFServer() + "?casino_id=" + client;
		Log.d(TAG, "conf API: " + confServerURL);
	}

	public boolean parse() throws IOException, JSONException {

		String s = "";
		int buf;
		try {
			URL url = new URL(confServerURL);
			Log.d("LobbyJsonParcer", "conf address: " + confServerURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();

			InputStream in = urlConnection.getInputStream();
			byte[] b = new byte[1024];
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Reads 1 KB chunks until read() returns -1 at end of stream, so the body can be any
			// length.
			while ((buf = in.read(b)) > 0) {
				body.write(b, 0, buf);
			}
			// toString() decodes the bytes with the platform default charset.
			s = body.toString();
			in.close();
			urlConnection.disconnect();

		} catch (MalformedURLException me) {
			// An empty body makes the JSONObject constructor below throw, so a bad URL surfaces as
			// a JSONException.
			s = "";
			me.printStackTrace();
		} catch (IOException m) {
			m.printStackTrace();
			// The new IOException carries no cause; the original exception appears only in the
			// printed stack trace.
			throw new IOException();
		}
		
		try {
			
			JSONObject GamesJsonObject = new JSONObject(s);
			// getString returns a nested object's JSON text, which is parsed again, so "casino"
			// may be an object or a string holding JSON.
			JSONObject data = new JSONObject(GamesJsonObject.getString("casino"));
			
			mCustomBackUrl = data.getString("background");
			mCustomBackHash = data.getString("background_hash");
			mMessage = data.getString("motd");
			
			
			JSONArray arr = new JSONArray(GamesJsonObject.getString("games"));
			
			// The list is replaced on every successful parse; an empty "games" array leaves it
			// empty rather than null.
			GamesFromServer = new ArrayList<GameInfo>();
			// Для каждого полученного объекта json в массиве
			if (arr.length() > 0) {
				
				for (int n = 0; n < arr.length(); n++) {

					GameInfo currentgameInfo = new GameInfo(mContext);
					currentgameInfo.mGameId = arr.getJSONObject(n).getInt("game_id");
					currentgameInfo.setName(arr.getJSONObject(n).getString("name"));
					currentgameInfo.setIconUrl(arr.getJSONObject(n).getString("icon_url"));
					// The JSON carries no icon version, so every game gets icon version 0.
					currentgameInfo.setGameIconver(0);
					currentgameInfo.setPackageName(arr.getJSONObject(n).getString("android_package"));
					currentgameInfo.setVersion(arr.getJSONObject(n).getInt("android_package_ver"));
					currentgameInfo.setApkUrl(arr.getJSONObject(n).getString("android_package_url"));
					GamesFromServer.add(currentgameInfo);
				}

			}
			// Success always returns true; every failure leaves as an exception instead.
			return true;
		} catch (JSONException e) {
			Log.e(TAG, "JSONException", e);
			// The rethrown exception's message is the whole response body.
			throw new JSONException(s);
		}
		

	}
	
	public ArrayList<GameInfo> getGamesConf() {
		return GamesFromServer;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public String getBackUrl() {
		return mCustomBackUrl;
	} 
	
	public String getBackHash() {
		return mCustomBackHash;
	} 
	
	/**
	 * Logs every stored field of each game; gi must not be null.
	 */
	public void printGamesConf(ArrayList<GameInfo> gi) {
		for(GameInfo obj : gi) {
			Log.d(TAG, "gameid = " + obj.mGameId);
			Log.d(TAG, "game_client_id = " + obj.mGameClientId);
			Log.d(TAG, "game_packet_name = " + obj.mGamePackageName);
			Log.d(TAG, "game_ver = " + obj.mGameVer);
			Log.d(TAG, "game_apk_url = " + obj.mUrlApk);
			Log.d(TAG, "game_icon_url = " + obj.mUrlIcon);
			Log.d(TAG, "game_icon_ver = " + obj.mGameIconVer);
			Log.d(TAG, "=========================================");
		}
	}
}
