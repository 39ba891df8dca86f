/*
 * Resolves the host and port a login goes to from location lines of the form
 * identifier.currency=host:port, where the identifier is server or member. The text comes from an
 * asset stored by searchLocationFile when that produced content, and otherwise from an HTTPS
 * download on every loadLocationsFile call, which replaces the parsed list each time. Lookups pick
 * the first entry of the wanted identifier whose currency matches the account. loadLocationsFile
 * must run before any lookup, as GameProtocol.connectToServer does on each connect.
 */
package com.fenterix.gameprotocol;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameProtocolDispatcher {
	
	public static final String AMU_PREFIX = "AMU";
	/**
	 * Downloaded only while local_locations_str is still empty.
	 */
	protected final String URL_CONGIF_FILE = "https://www.gamehost.example/iu8Sm2kHa19kJzh29uHAg2Hajn28KajqiJA/android.conf";
	/**
	 * Appended to the host of the account's member entry to build HSCHECKurl.
	 */
	protected final String HSCONF_URL="/j7H32lo8HA1laHsn30Lu6NeOt89r3DafFv0Ls62jKw2CbMDs75cKS/";
	/**
	 * Example: the line server.ABC=h1:7000 gives identifier server, currency ABC, host h1 and port
	 * 7000; find() allows text around a match, and the unescaped dot accepts any single character.
	 */
	private final String LOCATION_REGEX = "(server|member).(\\S+)=(\\S+):(\\d+)" ; // identifier.currency=host:port
	private final String SERVERS_REGEX = "(\\S+)";
	/**
	 * Null until getLocationHost runs for a type other than fun or bill and finds a member entry;
	 * getHSCHECKServer returns it as it is.
	 */
	private String HSCHECKurl;
	/**
	 * Cleared at the start of every loadLocationsFile call, so repeated loads do not pile up
	 * entries.
	 */
	private ArrayList<GameProtocolLocations> s_locations = new ArrayList<GameProtocolLocations>(); 
	public  String local_locations_str = "";
	
	GameProtocolDispatcher(){
		
	}
	
	/*
	 * Download the locations conf file from site
	 */
	private String getLocationsFileFromServer(){
		InputStream inputStream;
		String locs_str = "";
		try {
			URL url = new URL(URL_CONGIF_FILE);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			// The body is only read, so the request stays a GET.
			urlConnection.setDoInput(true);
			
			// Connect
			urlConnection.connect();
			
			// Getting Stream
			inputStream = urlConnection.getInputStream();
			
			// Getting data
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			// The loop ends when read returns -1 at end of stream; each chunk is decoded with the
			// default charset and appended.
			while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
				locs_str += new String(buffer, 0, bufferLength);
			}
			inputStream.close();
			urlConnection.disconnect();
		} catch (MalformedURLException e) {
			// Any failure returns an empty string, which loadLocationsFile reports as false.
			locs_str = ""; e.printStackTrace();
		} catch (IOException e) {
			locs_str = ""; e.printStackTrace();
		}
			
		return locs_str;
	}
	
	/*
	 * Parse the locations file content
	 */
	private boolean parseLocationsFile(String location_content){
		// Splitting on runs of CR and LF keeps CRLF endings and blank lines from adding empty
		// entries.
		String[] loc = location_content.split("[\\r\\n]+");
		
		//Parse every location
		for(int i=0; i<loc.length; i++){
			// The per-line result is not used, so a line that does not match simply adds nothing.
			parseSingleLocationsLine(loc[i]);
		}
		
		//Check if any location was parsed
		return (location_content.length() == 0 || loc.length == 0 || s_locations.size() == 0)? false :true;
	}
	
	private boolean parseSingleLocationsLine(String str){
		GameProtocolLocations gpl 	 = new GameProtocolLocations();
		boolean 			 parse_status = true;
		Pattern				 pattern;
		Matcher 			 matcher;
		
		
		//Create pattern and matcher for location line
		pattern = Pattern.compile(LOCATION_REGEX,Pattern.COMMENTS);
		matcher = pattern.matcher(str);
		
		//Begin parse the line
		if (matcher.find()){
			
			// Parse Location
			if(matcher.groupCount() != 4){ parse_status = false;
			}else{
				gpl.idetifier = matcher.group(1);
				gpl.currency  = matcher.group(2);
				gpl.host 	  = matcher.group(3);
				// Integer.valueOf throws NumberFormatException for a digit run beyond int range,
				// and that exception propagates out of loadLocationsFile.
				gpl.port 	  = Integer.valueOf(matcher.group(4));
			
				// Entries keep file order and lookups return the first match, so an earlier line
				// wins over a later duplicate.
				s_locations.add(gpl);
			}
		}
		
		return parse_status;
	}
	
	public boolean loadLocationsFile() {
		String l_str;
		s_locations.clear();
		if(local_locations_str.equals("")){
			l_str = getLocationsFileFromServer();
		}else{
			l_str = local_locations_str; 
		}
		
		// The list is already cleared, so a failed load leaves no old entries for the lookups to
		// find.
		return l_str.equals("") ? false : parseLocationsFile(l_str);	
	} 
	
	
	/**
	 * Accounts of nine or fewer characters match a member entry when they start with its currency;
	 * longer accounts drop their last nine characters and need an exact match, so ABC123456789
	 * looks up ABC.
	 */
	private GameProtocolLocations getMember(String acc) {
		//Short account: match by currency prefix
		if(acc.length()-9 <= 0){
			
			//check all locations
			for(int i=0; i<s_locations.size(); i++){
				if(acc.startsWith( s_locations.get(i).getCurrency() ) && s_locations.get(i).getIdentifier().equals("member")){
					return s_locations.get(i);
				}
			}
		}else{
			String server = acc.substring(0, acc.length()-9);
			
			//Check the location that have the same currency
			for(int i=0; i<s_locations.size(); i++){
				if(s_locations.get(i).getCurrency().equals(server) && s_locations.get(i).getIdentifier().equals("member")){
					return s_locations.get(i);
				}
				
			}
		}
		return null;
	}
	
	private GameProtocolLocations getLocation(String acc) {
		//Short account: match by currency prefix
		if(acc.length()-9 <= 0){
			
			//check all locations
			for(int i=0; i<s_locations.size(); i++){
				if(acc.startsWith( s_locations.get(i).getCurrency() ) && s_locations.get(i).getIdentifier().equals("server")){
					return s_locations.get(i);
				}
			}
		}else{
			String server = acc.substring(0, acc.length()-9);
			
			//Check the location that have the same currency
			for(int i=0; i<s_locations.size(); i++){
				if(s_locations.get(i).getCurrency().equals(server) && s_locations.get(i).getIdentifier().equals("server")){
					return s_locations.get(i);
				}
				
			}
		}
		return null;
	}
	
	protected String getLocationHost(String acc,int l_type) {
		String ret 					 = "";
		GameProtocolLocations location;
		
		if(acc==null){Log.d("ACC","Str null"); return ret;}
		
		if( l_type != GameProtocolConst.cmd_fun_login && l_type != GameProtocolConst.cmd_bill_login){
			// If no member entry matches, member is null, the resulting exception is caught, and
			// the host comes back empty even when a server entry matched.
			try {
				location = getLocation(acc);
				GameProtocolLocations member= getMember(acc);
				HSCHECKurl=member.getHost()+HSCONF_URL;
			} catch(Exception e) {
				return ret;
				
			}
			
		}else{
		
			location = getLocation("@xxx"); 
		}
		ret = (location != null)? location.getHost(): ""; 
		return ret;
	}
	
	protected int getLocationPort(String acc,int l_type) {
		int ret 					 = 0;
		GameProtocolLocations location;
		// Unlike the host, the port needs no member entry; 0 means no server entry matched, and
		// reconnectToServer treats a port of 0 or less as never set.
		if( l_type != GameProtocolConst.cmd_fun_login && l_type != GameProtocolConst.cmd_bill_login){
			location = getLocation(acc);
		}else{ location = getLocation("@xxx"); }
		ret = (location != null)? location.getPort(): 0;
		return ret;
	}
	
	/*
	 * Load the locations content from an asset file
	 */
	public void searchLocationFile(Context context ,String fileName)
	{
		byte[] enc_bytes;
		try {
			InputStream in = context.getAssets().open(fileName);
			enc_bytes = new byte[in.available()];
			in.read(enc_bytes); 
	        in.close();
	        if(enc_bytes.length > 0){
	        	local_locations_str = new String(enc_bytes);
	        }
		} catch (IOException e) {
			e.printStackTrace();
		}
        
	}
	
	//---------------------------------------------------------------------------
	// Method to get the user registration server and port from locations
	public String getUserRegServer(){ return getLocation("PLAYERREG").getHost();}
	/**
	 * getLocation returns null when no matching entry exists, so these getters and the HSCONF pair
	 * below then throw NullPointerException.
	 */
	public int getUserRegPort() { return getLocation("PLAYERREG").getPort(); }
	
	public String getHSCONFServer(){return getLocation("HSCONF").getHost();}
	public int getHSCONFPort(){return getLocation("HSCONF").getPort();}
	
	public String getHSCHECKServer(){return HSCHECKurl;}
	/**
	 * Fixed at 443, the HTTPS port, whatever the locations list holds.
	 */
	public int getHSCHECKPort(){return 443;}

	private class GameProtocolLocations {
		
		/**
		 * Filled directly by parseSingleLocationsLine; the regex allows only server or member
		 * here.
		 */
		private String idetifier;
		private String currency;
		private String host;
		private int port;
		
		GameProtocolLocations(){
			
		}
		
		//GET THE SERVER (MEMBER OR SERVER)
		public String getIdentifier(){ return idetifier; }
		
		// GET THE LOCATION PORT
		public int getPort(){ return port;}
		
		// GET THE LOCATION CURRENCY 
		public String getCurrency(){ return currency;}
		
		//GET THE LOCATION HOST
		public String getHost(){return host;}
		
	}
	
	
}
