/*
 * Collects an email and password in a dialog, posts them as a form to a registration server on a
 * background task, and shows the outcome. prepareToShow clears the saved account, hides the login
 * dialog through the dispatcher and shows this dialog; onCreate wires the views and starts in the
 * button layout. Pressing register runs RegisterTask, which switches to the progress panel, calls
 * postRegistrationQuery off the UI thread, parses the reply with checkRegisterResponse, then shows
 * the status panel. On dismissal the dispatcher receives the success flag and the parsed account.
 * The request URL is built from the host given to setRegServer.
 */
package com.vellavex.application;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenterix.gameprotocol.GameProtocolMath;
import com.vellavex.lobby.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ApplicationRegisterDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener
{
	/**
	 * Captures the run of non-whitespace characters after "result=" in the server reply;
	 * checkRegisterResponse keeps it as the account id.
	 */
	private final String REG_RESPONSE_MATCH = "result=(\\S+)";
	private static final String REG_CID = "2010";
	private static final String REG_QUERY = "?cid=%s&email=%s&account_currency=%s&login_password=%s&device=%s&name=%s&secure_hash=%s";
	/**
	 * Sent as account_currency; its first character is also the prefix that a returned account
	 * must start with.
	 */
	private static final String REG_CURRENCY = "AMU";
	private static final int MAX_DEVICE_SYMBOLS = 10;
	/**
	 * Manufacturer names of 50 or more characters are cut to their first 50 before URL encoding.
	 */
	private static final int MAX_MANIFACTURER_SYMBOLS = 50;
	/**
	 * Indexed by position: 0 is the form title, 1 success, 2 a failed request or a rejected reply,
	 * 3 an empty email or password.
	 */
	private final String[] REG_TITLES = {
			"Registeristration",
			"Registration successfully",
			"Registration failed",
			"Registration fields can't be empty"
	};
	
    /**
     * Callbacks to the owning login UI: the first runs just before this dialog is shown, the
     * second on every dismissal with the registration result.
     */
    public interface LoginDialogDispatcher
    {
    	public void hideLoginDlgBeforeRegister();
    	public void showLoginDlgAfterRegister(boolean create_status, String acc_text, String pass_text);
    	
    }	

	/**
	 * Leaves the dispatcher null, so prepareToShow and onDismiss skip its callbacks.
	 */
	public ApplicationRegisterDialog(Context context)
	{
		super(context);
	}

	public ApplicationRegisterDialog(Context context, LoginDialogDispatcher ld_dispatcher) 
	{
		super(context);		
		this.ld_dispatcher = ld_dispatcher;
		emailStr = "";
		accountStr = "";
		passStr = "";
		register_ok = false;			
	}

	private LoginDialogDispatcher ld_dispatcher;
	private LinearLayout buttonLayout, progressLayout, statusLayout, contentLayout;
	private EditText emailEdit, passEdit;
	private Button btnRegister, btnCancel, btnContinue, btnTryAgain, btnClose;
	private String emailStr, accountStr, passStr;
	private TextView txtTitle;
	private boolean register_ok;
	/**
	 * A port above 80 makes the query use https, any other uses http; the port itself is never put
	 * into the URL.
	 */
	private int mRegPort;
	private String mRegServer;
	
	/**
	 * The three panels controlLayouts switches between.
	 */
	enum Layouts
	{
		SHOW_BUTTONS, SHOW_PROGRESS, SHOW_STATUS,
	}
	private Context ctx;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_dialog);
		// The dialog is its own dismiss listener, so every way of closing it reports back through
		// onDismiss.
		setOnDismissListener(this);
		buttonLayout = (LinearLayout)findViewById(R.id.reg_buttonLayout);
		progressLayout = (LinearLayout)findViewById(R.id.reg_progressLayout);
		statusLayout = (LinearLayout)findViewById(R.id.reg_statusLayout);
		contentLayout = (LinearLayout)findViewById(R.id.reg_contentLayout);
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		emailEdit = (EditText)findViewById(R.id.ed_reg_email);
		emailEdit.setText("");
		emailEdit.setSingleLine();
		passEdit = (EditText)findViewById(R.id.ed_reg_pass);
		passEdit.setText("");
		passEdit.setSingleLine();
		// Masks the typed password.
		passEdit.setTransformationMethod(new PasswordTransformationMethod());
		btnRegister = (Button)findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(this);
		btnCancel =	(Button)findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		btnContinue = (Button)findViewById(R.id.btn_reg_continue);
		btnContinue.setOnClickListener(this);
		btnTryAgain = (Button)findViewById(R.id.btn_reg_tryagain);
		btnTryAgain.setOnClickListener(this);
		btnClose = (Button)findViewById(R.id.btn_reg_close);
		btnClose.setOnClickListener(this);
		// Starts on the input buttons with the progress and status panels hidden.
		controlLayouts(Layouts.SHOW_BUTTONS, null);
		btnRegister.requestFocus();
	}
	
	public void setRegServer(String server, int port)
	{
		mRegServer = server;
		mRegPort = port;
	}
	
	/**
	 * Resets the result of any earlier attempt before showing, so closing without a new success
	 * reports false and an empty account.
	 */
	public void prepareToShow()
	{
		accountStr = "";
		emailStr = "";
		passStr = "";
		register_ok = false;		
		if (ld_dispatcher != null)
		{
			ld_dispatcher.hideLoginDlgBeforeRegister();
		}
		show(); 
	}	
	
	/**
	 * Puts the dialog back to the button layout for its next showing, then hands the stored result
	 * to the dispatcher; the password is always passed as empty.
	 */
	public void onDismiss(DialogInterface arg0) 
	{
		controlLayouts(Layouts.SHOW_BUTTONS, null);
		if (ld_dispatcher != null)
		{
			ld_dispatcher.showLoginDlgAfterRegister(register_ok, accountStr, "");
		}
	}	
		
	public void onClick(View v)
	{			
		// Cancel, Close (shown after a failure) and Continue (shown after success) only close the
		// dialog; onDismiss reports whatever register_ok holds.
		if (v.equals(btnCancel) || v.equals(btnClose) || v.equals(btnContinue))
		{
			dismiss();
		}
		else if (v.equals(btnRegister))
		{
				// A new task for each click, since an AsyncTask instance can run only once;
				// doInBackground does not read the string argument.
				new RegisterTask().execute("");
		}
		else if (v.equals(btnTryAgain))
		{			
			// Returns to the input form, keeping what was typed.
			controlLayouts(Layouts.SHOW_BUTTONS, null);
		}
		
	}	

	/**
	 * Runs on RegisterTask's worker thread and returns the response body, or null when email or
	 * password is empty or the request fails. It also stores the typed email and password in
	 * emailStr and passStr, which getRegAuth and onPostExecute read.
	 */
	public String postRegistrationQuery()
	{
		HttpClient httpclient = new DefaultHttpClient();
		String Response, Query = "" ;			
		if(	mRegPort > 80)
		{
			Query = "https://";
		}
		else
		{
			Query = "http://";
		}
		String dev = getRegDeviceModel();
		String man = getRegDeviceManifacturer();
		emailStr = emailEdit.getText().toString();
		passStr = passEdit.getText().toString();
		// Must follow the two reads above, because the hash is computed from emailStr and passStr.
		String auth = getRegAuth();
		String result = null;
		// With either field empty no request is sent and null is returned; onPostExecute then
		// shows title 3.
		if (!emailStr.equals("") && !passStr.equals(""))
			{
			// Only cid travels in the URL; the other fields go in the form-encoded body.
			Query +=  mRegServer + "?cid=" + REG_CID;
			HttpPost httppost = new HttpPost(Query);
			try
			{				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
				nameValuePairs.add(new BasicNameValuePair("email", emailStr));
				nameValuePairs.add(new BasicNameValuePair("account_currency", REG_CURRENCY));
				nameValuePairs.add(new BasicNameValuePair("login_password", passStr));
				nameValuePairs.add(new BasicNameValuePair("device", dev));
				nameValuePairs.add(new BasicNameValuePair("name", man));
				nameValuePairs.add(new BasicNameValuePair("secure_hash", auth));
				// This constructor can throw UnsupportedEncodingException, which the outer catch
				// handles.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");				
				// BasicResponseHandler returns the body as a string and throws for status codes of
				// 300 and above, so such replies are caught below and result stays null.
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				try
				{
					Response = httpclient.execute(httppost, responseHandler);
					if (Response != null)
					{
						result = Response;
					}			
				} 
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{					
					e.printStackTrace();
				}					
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		// Releases connections on every path, including after a failed request.
		httpclient.getConnectionManager().shutdown();
		return result;
	}	
	
	//THE DEVICE STRING IS CUT TO AT MOST 10 symbols
	private String getRegDeviceModel()
	{
		String result = "";
		// Example: a 12-character model keeps its first 10 characters; a 10-character one takes
		// the else branch but is unchanged by substring. An encoding failure leaves the empty
		// string.
		if (android.os.Build.MODEL.length() < MAX_DEVICE_SYMBOLS)
		{
			try
			{
				result = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				result = URLEncoder.encode(android.os.Build.MODEL.substring(0, MAX_DEVICE_SYMBOLS), "utf-8");
			}	catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}		
		return result;
	}
	
	private String getRegDeviceManifacturer()
	{
		String result = "";
		// Same cut-and-encode rule as the model, with a limit of 50 characters.
		if (android.os.Build.MANUFACTURER.length() < MAX_MANIFACTURER_SYMBOLS)
		{
			try
			{
				result = URLEncoder.encode(android.os.Build.MANUFACTURER, "utf-8");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				result = URLEncoder.encode(android.os.Build.MANUFACTURER.substring(0, MAX_MANIFACTURER_SYMBOLS), "utf-8");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}			
		return result;
	}
	
	/**
	 * The panel switches happen in onPreExecute and onPostExecute on the UI thread, the network
	 * call in doInBackground on a worker thread.
	 */
	private class RegisterTask extends AsyncTask <String, Void, Boolean>
	{		
		public RegisterTask()
		{
			super();			
		}
		
		protected void onPreExecute()
		{			
			controlLayouts(Layouts.SHOW_PROGRESS, "Please wait... ");
		}
		
		protected Boolean doInBackground(String... query)
		{
			String resp = postRegistrationQuery();
			// A null reply, whether no request was sent or it failed, counts as failure.
			if (resp != null)
			{
				return checkRegisterResponse(resp);				
			}
			return false;			
			
		}
		
		protected void onPostExecute(Boolean r)
		{			
			// Set before controlLayouts, because controlStatusLayout picks the visible buttons
			// from register_ok.
			register_ok = r;
			try
			{				
				if (r)
				{
					controlLayouts(Layouts.SHOW_STATUS, REG_TITLES[1]);
				}
				else
				{
					// Empty fields mean no request was made, so title 3 is shown; otherwise title
					// 2 covers both a network failure and a reply that checkRegisterResponse
					// rejected.
					controlLayouts(Layouts.SHOW_STATUS, REG_TITLES[emailStr.equals("") || passStr.equals("") ? 3 : 2]);
				}
			}
			catch(Exception e)
			{
				
			}		
		}		
	}
	
	/**
	 * Hides all three panels first and then shows only the requested one, so exactly one is
	 * visible afterwards; message is the progress text or the status title.
	 */
	private void controlLayouts(Layouts layout, String message)
	{
		controlButtonLayout(false);
		controlProgressLayout(false, null);
		controlStatusLayout(false, null);
		if (Layouts.SHOW_BUTTONS == layout)
		{
			controlButtonLayout(true);
		}
		else if (Layouts.SHOW_PROGRESS == layout)
		{
			controlProgressLayout(true, message);
		}
		else if (Layouts.SHOW_STATUS == layout)
		{
			controlStatusLayout(true, message);
		}
	}
	
	private void controlButtonLayout(boolean visible)
	{
		if (visible)
		{
			txtTitle.setText(REG_TITLES[0]);
			buttonLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonLayout.setVisibility(View.GONE);
		}
		// The content area is enabled only while the input buttons are shown.
		contentLayout.setEnabled(visible);
	}
	
	private void controlProgressLayout(boolean visible, String message)
	{
		if (visible)
		{			
			progressLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			progressLayout.setVisibility(View.GONE);
		}
		// A null message keeps the previous progress text.
		if (message != null)
		{
			((TextView)findViewById(R.id.txtProgress)).setText(message);
		}
	}
	
	private void controlStatusLayout(boolean visible, String message)
	{
		// Runs even when hiding, so the button set always matches register_ok: Continue after
		// success, Try again and Close otherwise.
		if (register_ok)
		{
			btnTryAgain.setVisibility(View.GONE);
			btnClose.setVisibility(View.GONE);
			btnContinue.setVisibility(View.VISIBLE);			
		}
		else
		{
			btnTryAgain.setVisibility(View.VISIBLE);
			btnClose.setVisibility(View.VISIBLE);
			btnContinue.setVisibility(View.GONE);
		}
		if (message != null)
		{
			txtTitle.setText(message);
		}
		if (visible)
		{
			statusLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			statusLayout.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Example: a reply containing "result=A12345" yields "A12345", which starts with "A", the
	 * first letter of REG_CURRENCY, so accountStr becomes A12345 and true is returned; "result=0"
	 * or no match returns false and leaves accountStr unchanged.
	 */
	private boolean checkRegisterResponse(String regStr)
	{	
		if((regStr != null) && (!regStr.equals("")))
		{		   
			// Pattern.COMMENTS only changes how whitespace and # in the pattern are read, and this
			// pattern has neither, so it matches as written.
			Pattern pattern = Pattern.compile(REG_RESPONSE_MATCH, Pattern.COMMENTS);
			Matcher matcher = pattern.matcher(regStr);
			boolean matchFound = matcher.find();	
			if (matchFound) 
			{				
				if (matcher.groupCount() == 1)
				{
					if(matcher.group(1).startsWith(REG_CURRENCY.substring(0, 1)))
					{
							accountStr = matcher.group(1);
							return true;
					}
				}
			   
			} 
		}
		return false;
	}
	
	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset (32
	 * characters), or null if MD5 is unavailable.
	 */
	private String md5(final String in)
	{
	    MessageDigest digest;
	    try 
	    {
	        digest = MessageDigest.getInstance("MD5");
	        digest.reset();
	        digest.update(in.getBytes());
	        byte[] digestBytes = digest.digest();
	        int length = digestBytes.length;
	        StringBuilder sb = new StringBuilder(length << 1);
	        for (int i = 0; i < length; i++)
	        {
	            // High nibble first, then low; for example byte 0xA7 gives "a" then "7".
	            sb.append(Character.forDigit((digestBytes[i] & 0xf0) >> 4, 16));
	            sb.append(Character.forDigit(digestBytes[i] & 0x0f, 16));
	        }
	        return sb.toString();
	    } 
	    catch (NoSuchAlgorithmException e)
	    {
	        e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Builds the secure_hash field: passes the UTF-8 bytes of the email's hex MD5, the result of
	 * GameProtocolMath.DS_AccountSalt4(passStr) and 10 to GameProtocolMath.HMAC_SHA256, then
	 * returns the bytes as hex. If that call throws, the preallocated 32-byte array is formatted
	 * instead.
	 */
	public String getRegAuth()
	{
		byte tmp_ret[] = new byte[32];
		try
		{
			tmp_ret = GameProtocolMath.HMAC_SHA256(md5(emailStr).getBytes("UTF-8"), GameProtocolMath.DS_AccountSalt4(passStr), 10);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return printByteArrayToStringHex(tmp_ret);
	}
	
	/**
	 * Two lowercase hex digits per byte, so n bytes give 2n characters; a negative byte prints as
	 * its unsigned value, so -1 gives "ff".
	 */
	public String printByteArrayToStringHex(byte[] ba)
	{
		String ret = new String();
		for(int i=0; i<ba.length; i++)
		{
			ret += String.format("%02x", ba[i]);
		}		
		return ret;
	}
	
	/**
	 * Appends each byte as a character, skipping newline bytes.
	 */
	public String printByteArrayToStringChar(byte[] ba)
	{
		String ret = new String();
		for(int i=0; i<ba.length; i++)
		{
			if(ba[i] != '\n')
				ret += String.format("%c", ba[i]);
		}		
		return ret;
	}	
	
	
}
