/*
 * Shows a login dialog and, when it is closed by the play button or the back key, reports the
 * name, password, login type and remember flag to the context's ApplicationLoaderListener. Values
 * are staged in fields and sent from onDismiss, so they must be set before dismiss is called. On
 * the first start, detected by a marker file in private storage, a registration dialog is offered;
 * after registration this dialog reappears with the new credentials filled in.
 */
package com.vellavex.application;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenterix.gameprotocol.GameProtocolConst;
import com.vellavex.lobby.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ApplicationLoginDialog extends Dialog implements
													View.OnClickListener, 
													DialogInterface.OnDismissListener,
													ApplicationRegisterDialog.LoginDialogDispatcher {

	private Context mContext;
	private String uname = "", upass = "";
	private int ltype = 0;
	protected EditText accEdit;
	protected EditText passEdit;
	protected CheckBox cbRemember;
	protected Button bPlay;
	private Button bNewUser;
	/**
	 * Whether credentials should be remembered; reported with the login.
	 */
	private boolean toStore = true;
	/**
	 * Set by the play button or back key; onDismiss only reports a login when it is true.
	 */
	private boolean toSend = false;

	private String mRegServer;
	private int mRegPort;

	protected ApplicationRegisterDialog appRegisterDlg;
	private ApplicationLoaderListener appLogin;
	
	public ApplicationLoginDialog(Context context) {
		super(context);
		// The context must implement ApplicationLoaderListener or this cast throws
		// ClassCastException.
		appLogin = (ApplicationLoaderListener) context;
		mContext = context;
	}

	public ApplicationLoginDialog(Context context, int theme) {
		super(context, theme);
		appLogin = (ApplicationLoaderListener) context;
		mContext = context;
	}

	public ApplicationLoginDialog(Context context, String title) {
		super(context);
		appLogin = (ApplicationLoaderListener) context;
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_dialog);
		setOnDismissListener(this);
		accEdit = (EditText) findViewById(R.id.ed_user);
		accEdit.setText(uname);
		accEdit.setSingleLine();
		passEdit = (EditText) findViewById(R.id.ed_pass);
		passEdit.setText(upass);
		passEdit.setSingleLine();
		passEdit.setTransformationMethod(new PasswordTransformationMethod());
		cbRemember = (CheckBox) findViewById(R.id.cb_remember);
		cbRemember.setChecked(true);
		bPlay = (Button) findViewById(R.id.btn_play);
		bPlay.setOnClickListener(this);
		bNewUser = (Button) findViewById(R.id.btn_new_user);
		
		// Registration is only offered on the first start
		if (isFirstStart()) {
			bNewUser.setOnClickListener(this);
			appRegisterDlg = new ApplicationRegisterDialog(mContext, this);
		} else {
			bNewUser.setVisibility(View.INVISIBLE);
			bNewUser.setOnClickListener(null);
		}
		bPlay.requestFocus();
	}
	
	
	public void setRegServer(String regServer, int regPort) {
		mRegServer = regServer;
		mRegPort = regPort;
	}

	public boolean getStoreFlag() {
		return toStore;
	}

	/**
	 * Returns true when the marker file can't be opened or read, creating it then; otherwise
	 * false. Any exception while reading counts as a first start.
	 */
	public boolean isFirstStart() {

		boolean ret = false;
		final String f = "fstart";
		final String string = "VellaVex";
		FileInputStream fin = null;

		try {
			fin = mContext.getApplicationContext().openFileInput(f);

			byte[] enc_bytes = new byte[fin.available()];
			fin.read(enc_bytes);

			Log.d("APP_LOGIN_DLG", "enc_bytes.length = " + enc_bytes.length
					+ " Name: " + printByteArrayToStringChar(enc_bytes));
		} catch (Exception e) {
			Log.d("APP_LOGIN_DLG", "EXCEPTION: ");
			ret = true;
			e.printStackTrace();

			// Create the marker file so later starts are not treated as first
			FileOutputStream fos;
			try {
				fos = mContext.getApplicationContext().openFileOutput(f,
						Context.MODE_PRIVATE);

				fos.write(string.getBytes());

				fos.flush();
				fos.close();
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
				ret = true;
			} catch (IOException e1) {
				e1.printStackTrace();
				ret = true;
			}
		}

		try {
			// When opening failed fin is null; the resulting exception is caught here.
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Turns each byte into a character, dropping newline bytes (10): {65, 10, 66} gives "AB".
	 */
	public String printByteArrayToStringChar(byte[] ba) {
		String ret = new String();

		for (int i = 0; i < ba.length; i++) {
			if (ba[i] != 10)
				ret = ret + (String.format("%c", ba[i]));
		}

		return ret;
	}

	@Override
	public void onClick(View v) {

		if (v.equals(bPlay)) {
			// Fields are filled before dismiss because onDismiss sends them.
			toSend = true;
			uname = accEdit.getText().toString();
			upass = passEdit.getText().toString();
			// The play button logs in as a direct slot; the back key uses -1.
			ltype = GameProtocolConst.cmd_directslot_login;
			toStore = cbRemember.isChecked();

			// Triggers onDismiss, which calls onConnectProtocol.
			dismiss();
		} else if (v.equals(cbRemember)) {
			toStore = cbRemember.isChecked();
		} else if (v.equals(bNewUser)) {
			if (appRegisterDlg != null) {
				appRegisterDlg.setRegServer(mRegServer, mRegPort);
				appRegisterDlg.prepareToShow();

			}
		}

		Log.d("APP_LOGIN_DLG", " OnClick() toStore = " + toStore);
	}

	public void prepareToShow(String n, String p) {
		uname = n;
		upass = p;

		// Empty name or password disables remembering; before onCreate cbRemember is null, so
		// toStore keeps its value.
		if (p.equals("") || n.equals("")) {
			toStore = false;
		} else if (cbRemember != null) {
			toStore = cbRemember.isChecked();
		}

		// On the first show onCreate runs and copies uname and upass into the fields.
		show();
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		if (toSend) {
			appLogin.onConnectProtocol(uname, upass, ltype, toStore);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toSend = true;
			// The back key still sends a login, but with type -1.
			ltype = -1;
			toStore = cbRemember.isChecked();

			dismiss();
		} else {
			ret = false;
		}

		// Returns true to consume the back key; other keys return false.
		return ret;
	}

	@Override
	public void showLoginDlgAfterRegister(boolean reg_ok, String reg_acc,
			String req_pass) {

		// On success the new account is filled in with remember unchecked; on failure the dialog
		// returns unchanged.
		if (reg_ok) {
			uname = reg_acc;
			accEdit.setText(uname);
			upass = req_pass;
			passEdit.setText(upass);
			
			toStore = false;
			cbRemember.setChecked(false);
		}

		show();
	}

	@Override
	public void hideLoginDlgBeforeRegister() {
		// hide rather than dismiss, so onDismiss does not fire and no login is sent while
		// registering.
		hide();
	}
}
