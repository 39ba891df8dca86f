/*
 * Holds account credentials and asks a check server for the casino id tied to an account.
 * postCasinoRequest() sends account_xrep and secure_hash as a form POST and passes a non-null
 * reply to checkCasinoIdResponse(). That method sets casino_id and replaces mAccount with the
 * account_xrep the server returns. getLoginAuth() derives a hex string from mAccount through
 * GameProtocolMath, MD5 and HMAC-SHA256. getCasinoId() returns null until a reply has been parsed,
 * and "0" when the reply does not match.
 */
package com.vellavex.lobby;

import android.content.Context;
import android.util.Log;

import com.fenterix.gameprotocol.GameProtocolDispatcher;
import com.fenterix.gameprotocol.GameProtocolMath;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

public class CasinoInfo {
 
	
	private String mPass;
	private String mAccount;
	private String CasinoInfoServer;
	private int CasinoInfoPort;
	private Context mContext;
	/**
	 * Both groups match runs of non-whitespace, so "casino_id=42;account_xrep=abc" gives casino id
	 * "42" and account "abc".
	 */
	private final String REG_RESPONSE_MATCH = "casino_id=(\\S+);account_xrep=(\\S+)";
	private final String QUERY_URL = "?cid=6000";
	private String casino_id;
	
	CasinoInfo(Context c) {
		mContext = c;
	}
	
	public CasinoInfo(Context c, String account, String pass) {
		mContext = c;
		mAccount = account;
		mPass = pass;
		casino_id = null;
	}
	
	public void setAccount(String account) {
		mAccount= account;
	}
	
	public String getAccount() {
		return mAccount;
	}
	
	public void setPass(String pass) {
		mPass = pass;
	}
	
	public String getPass() {
		return mPass;
	}
	
	public String getCasinoId() {
		return casino_id;
	}
	
	public boolean postCasinoRequest(GameProtocolDispatcher gpd, String accXrep, String hash) {
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		String Query;
		
		if(gpd.getHSCHECKPort() > 80) {
			Query = "https://";
		} else {
			Query = "http://";
		}
		
		// QUERY_URL is appended directly after the server, so the server value must form a valid
		// path prefix.
		Query += gpd.getHSCHECKServer() + QUERY_URL;
		Log.d("CASINO_INFO", "Query = " + Query);
		HttpPost httppost = new HttpPost(Query);
		boolean success = false;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("account_xrep", accXrep));
			nameValuePairs.add(new BasicNameValuePair("secure_hash", hash));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    
			httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			
			// Create a new ResponseHandler for the HTTP POST.
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = null;
			try {
				// BasicResponseHandler throws for HTTP status 300 or above and returns the body as
				// a string otherwise.
				response = httpclient.execute(httppost, responseHandler);
				Log.d("CASINO_INFO","Ans = "+response);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				// Other I/O errors leave response null, which leads to false below, and casino_id
				// keeps its previous value.
				e.printStackTrace();
			}
			if (response != null) {
				success = checkCasinoIdResponse(response);
			} else success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		httpclient.getConnectionManager().shutdown();
		
		return success;

	}
	
	private boolean checkCasinoIdResponse(String regStr) {
		if (regStr == null || regStr.equals("")) {
			casino_id = "0";
			return false;
		}

		Pattern pattern = Pattern.compile(REG_RESPONSE_MATCH, Pattern.COMMENTS);
		Matcher matcher = pattern.matcher(regStr);
		boolean RetVal = false;

		// This pattern always has two groups, so find() alone decides; a match anywhere in the
		// reply counts.
		if (matcher.find() && matcher.groupCount() == 2) {
			RetVal = true;
			casino_id = matcher.group(1);
			mAccount = matcher.group(2);
		} else {
			casino_id = "0";
		}

		return RetVal;
	}
	
	private String md5(String in) {
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.reset();
	        digest.update(in.getBytes());
	        byte[] a = digest.digest();
	        int len = a.length;
	        // Each digest byte becomes two lowercase hex digits, high nibble first, so 0x3A
	        // becomes "3a" and a 16-byte MD5 gives 32 characters.
	        StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) {
	            sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
	            sb.append(Character.forDigit(a[i] & 0x0f, 16));
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // Returns null only when MD5 is not available.
	    return null;
	}
	
	public String getLoginAuth() {
		byte tmp_ret[] = new byte[32];
		String accXREP = GameProtocolMath.DS_AccountXrep(mAccount);
		try {
			// If md5() returns null, or the HMAC call throws, the exception is only logged and the
			// preallocated 32-byte array is formatted instead.
			tmp_ret = GameProtocolMath.HMAC_SHA256(md5(accXREP).getBytes("UTF-8"), GameProtocolMath.DS_AccountSalt4(accXREP), 10);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return printByteArrayToStringHex(tmp_ret);
	}
	
	public String printByteArrayToStringHex(byte ba[]) {
	    String ret = new String();
	 
	    for(int i=0; i< ba.length; i++)
	        ret += String.format("%02x", ba[i]);
	    
	    return ret;
	}
	
	public String printByteArrayToStringChar(byte ba[]) {
	    String ret = new String();
	 
	    for(int i=0; i< ba.length; i++)
	    	if (ba[i] != '\n') ret += String.format("%c", ba[i]);
	    
	    return ret;
	}
}
