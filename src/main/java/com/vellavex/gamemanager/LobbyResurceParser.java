/*
 * Loads the game list from an XML file whose URL is built from the configuration server and client
 * id, using the inner XmlFeedParser, which reads the stream that BaseFeedParser opens. Each
 * getGamesConf() call downloads and parses the file again. The background URL, background hash and
 * message are filled in only as a side effect of that parse, so their getters return null until
 * getGamesConf() has run. destroy() passes through to the inner parser.
 */
package com.vellavex.gamemanager;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.fenterix.gameprotocol.GameProtocolDispatcher;
import com.vellavex.lobby.GameInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class LobbyResurceParser {
	
	public static final String URL_CONFIG_BASE   = "http://www.casino-lobby.example/conf/";
	public static final String CONF_FILE = "games.xml";
	
	private XmlFeedParser xmlParser;
	private ArrayList<GameInfo> GamesFromServer;
	private String mCustomBackUrl;
	private String mCustomBackHash;
	private String mMessage;
	private Context mContext;
	
	LobbyResurceParser(Context c, GameProtocolDispatcher gpd,
			String client) {

		mContext = c;
		String scheme = "http://";
		// Same rule as the JSON parser: a port above 80 selects https, and the port is not written
		// into the URL.
		if (gpd.getHSCONFPort() > 80) {
			scheme = "https://";
		}
		// No separator is added between server and client, so the server value must end with "/"
		// if one is needed; client "12" yields scheme + server + "12/games.xml".
		String url = scheme + gpd.getHSCONFServer() +client + "/"+ CONF_FILE;
		xmlParser = new XmlFeedParser(c, url);
		Log.d("LOBBY_RESOURCE_PARSER", "conf file: " + url);
	}
	
	public ArrayList<GameInfo> getGamesConf() {
		return xmlParser.parse();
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
	
	public void destroy() {
		xmlParser.destroy();
	}
	
	public class XmlFeedParser extends BaseFeedParser {
		
		private Context mContext;
		
		public XmlFeedParser(Context c, String feedUrl) {
			super(feedUrl);
			mContext = c;
		}


		@Override
		public ArrayList<GameInfo> parse() {
			// Stays null until START_DOCUMENT is seen, so a failed open returns null rather than
			// an empty list.
			ArrayList<GameInfo> xGames = null;
			GameInfo currentgameInfo = null;
		    XmlPullParser parser = Xml.newPullParser();
		    
		    try {
		    try {
				InputStream in = getInputStream();
				parser.setInput(in, null);
			} catch (IOException e) {
				// A stream that cannot be opened yields null instead of an exception.
				return xGames;
			}
			boolean done = false;
			int eventType = parser.getEventType();
			
			
			
			// Walks the pull events one at a time; parser.next() at the bottom of the loop
			// advances to the next event.
			while (eventType != XmlPullParser.END_DOCUMENT && !done){
		         String name = null;
		         switch (eventType){
		            case XmlPullParser.START_DOCUMENT:
		            	xGames = new ArrayList<GameInfo>();
		               break;
		            case XmlPullParser.START_TAG:
		                name = parser.getName();
		                if (name.equalsIgnoreCase(BACK)){
		                	// nextText() reads the element's text and leaves the parser on its end
		                	// tag.
		                	mCustomBackUrl = parser.nextText();
		                }		                
		                if (name.equalsIgnoreCase(BACK_HASH)){
		                	mCustomBackHash = parser.nextText();
		                }		   
		                if (name.equalsIgnoreCase(MESSAGE)){
		                	mMessage = parser.nextText();
		                } else if (name.equalsIgnoreCase(GAME)){
		                	currentgameInfo = new GameInfo(mContext);
	                	} else if (currentgameInfo != null){
	                		if (name.equalsIgnoreCase(GAME_ID)){
	                			// Integer fields use parseInt, so non-numeric text throws
	                			// NumberFormatException, which the outer catch rethrows.
	                			currentgameInfo.mGameId = Integer.parseInt(parser.nextText());
	                		} else if (name.equalsIgnoreCase(GAME_CLIENT_ID)){
	                			currentgameInfo.mGameClientId = Integer.parseInt(parser.nextText());
	                		} else if (name.equalsIgnoreCase(GAME_PACKET_NAME)){
	                			currentgameInfo.mGamePackageName = parser.nextText();
	                		} else if (name.equalsIgnoreCase(GAME_VER)){
	                			currentgameInfo.mGameVer = Integer.parseInt(parser.nextText());
	                		} else if (name.equalsIgnoreCase(GAME_APK_URL)){
	                			currentgameInfo.mUrlApk = parser.nextText();
	                		} else if (name.equalsIgnoreCase(GAME_ICON_URL)){
	                			currentgameInfo.mUrlIcon = parser.nextText();
	                		} else if (name.equalsIgnoreCase(GAME_ICON_VER)){
	                			currentgameInfo.mGameIconVer = Integer.parseInt(parser.nextText());
	                		}
	                	}
		               
		            break;
		            case XmlPullParser.END_TAG:
		                name = parser.getName();
		                // A game enters the list only on its GAME end tag, so a game whose end tag
		                // never arrives is not returned.
		                if (name.equalsIgnoreCase(GAME) && currentgameInfo != null){
		                	xGames.add(currentgameInfo);
		                }
		            break;
		         }
		         eventType = parser.next();
		      }

			} catch (Exception e) {
				Log.e("LOBY_RESOURCE_PARCER",e.getMessage());
				// Every parse failure after the stream opens, including bad numbers and XML
				// errors, reaches the caller as an unchecked RuntimeException.
				throw new RuntimeException(e);
			}
		    return xGames;
		}
		
		public void destroy() {
			try {
				// Calls the base class finalize() directly and only logs anything it throws.
				super.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
	}	
}
