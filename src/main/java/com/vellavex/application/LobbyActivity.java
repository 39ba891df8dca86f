/*
 * Runs a full-screen game lobby on Android. It restores a stored login from an encrypted private
 * file and connects through LobbyProtocol in a background LoginTask. On success it asks CasinoInfo
 * for a casino id and has GamesManager load the lobby config, and onConfigReady then draws the top
 * background, fills a wrapping icon gallery and shows the lobby bars. Tapping a ready game
 * launches its package with the login string after disconnecting; tapping any other game downloads
 * its APK with DownloadingTask and hands it to the package installer. Layout sizes are rescaled
 * once, on the first global layout pass, and onActivityResult routes each returning screen by
 * request code.
 */
package com.vellavex.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenterix.gameprotocol.GameProtocolConst;
import com.fenterix.gameprotocol.GameProtocolException;
import com.fenterix.gameprotocol.GameProtocolLoginAccount;
import com.fenterix.gameprotocol.GameProtocolMath;
import com.fenterix.rollgallery.CustomGallery;
import com.fenterix.rollgallery.InfiniteImageAdapter;
import com.vellavex.application.LobbyApplication.LoginMode;
import com.vellavex.billing.BillingTableDialog;
import com.vellavex.gamemanager.GamesManager;
import com.vellavex.gamemanager.GamesManager.ConfigInterface;
import com.vellavex.gamemanager.GamesManager.GameState;
import com.vellavex.lobby.CasinoInfo;
import com.vellavex.lobby.GameInfo;
import com.vellavex.lobby.LobbyProtocol;
import com.vellavex.lobby.R;
import com.vellavex.lobby.crypt.CryptResources;
import com.vellavex.lobby.crypt.DecryptResources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class LobbyActivity extends Activity implements  OnGlobalLayoutListener, ApplicationLoaderListener,OnClickListener,ConfigInterface   {

	/**
	 * Registered only while an install started by installSelectedGame is pending; it is
	 * unregistered when the installer screen returns or in onDestroy.
	 */
	private GameInstallerReceiver myGameInstallerReceiver;
	private GamesManager mGamesManager;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they must stay
	 * distinct so each result reaches its own branch.
	 */
	public final static int WIFI_ACTIVITY_END = 24;
	public final static int GAME_ACTIVITY_END = 0;
	public final static int MARKET_ACTIVITY_END = 1;
	public final static int BILLING_ACTIVITY_END = 32;
	public final static int WELCOME_ACTIVITY_END = 33;

	private  Button mSignButton;
	private   CustomGallery mIconGallery;
	private   TextView mMessageBar;
	private   TextView mAccountText;
	private   TextView mAccBalanceBar;
	private ImageView mCasinoBack;
	protected ApplicationLoginDialog appLoginDlg;
	/**
	 * Set by initLoginAccount when the stored account or password is empty; onResume opens the
	 * login dialog when true and otherwise reconnects if need_reconnect is set.
	 */
	private  boolean needLogin=true;
	private  boolean need_reconnect;
	private LobbyApplication.LoginMode curLoginState;
	private LobbyProtocol mLobbyProtocol;
	private CasinoInfo mCasinoInfo;
	private LinearLayout mCommonBackLayout;
	private ViewTreeObserver viewTreeObserver;
	/**
	 * Index into mGamesManager.all_games rather than a gallery position; installSelectedGame reads
	 * it to know which game was downloaded.
	 */
	private int cur_selected;
	private int mPurchasedCredits;
	private boolean first_start;
	/**
	 * Makes the Wi-Fi settings screen open at most once; later connection failures go straight to
	 * "Login Failed".
	 */
	private boolean INTERNET_CHECK=false;

	/**
	 * Static so the static setRealDimenssion helpers can read scale factors; it holds the most
	 * recently created activity.
	 */
	private static Context mContext;
	public LobbyActivity() {}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Bundle.getInt returns 0 when "state" is absent, which happens when loginStatus was null
		// at save time, so 0 is then passed to LoginMode.getInt.
		LobbyApplication.loginStatus= LobbyApplication.LoginMode.getInt(savedInstanceState.getInt("state"));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(LobbyApplication.loginStatus!= null) savedInstanceState.putInt("state",LobbyApplication.loginStatus.val);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, so this call has to stay ahead
		// of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Assigned before GamesManager and the scaling helpers run, since both depend on it.
		mContext=this;
		appLoginDlg=new ApplicationLoginDialog(this);
		mGamesManager=new GamesManager(mContext);
		mGamesManager.setConfigInterface(this);

		final View gView = findViewById(R.id.MainLayout);
		// View sizes are zero until the first layout, so rescaling waits for onGlobalLayout, which
		// also removes this listener.
		viewTreeObserver = gView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(this);

		mSignButton = (Button) findViewById(R.id.changeAccButton);
		mSignButton.setOnClickListener(this);


		// The protocol is built with the device id from NobelGamingConst.getUniqueIMEI.
		mLobbyProtocol =new LobbyProtocol(this,NobelGamingConst.getUniqueIMEI(this));
		// The top and middle bars stay hidden until onConfigReady has built the lobby.
		setLobbyVisible(false);
		mCommonBackLayout = (LinearLayout) findViewById(R.id.MainLayout);
		mCommonBackLayout.setBackgroundResource(R.drawable.lobby_common_back);
		mCommonBackLayout.invalidate();
		cur_selected=0;
		mPurchasedCredits=0;
		first_start=true;
		// The welcome screen is wanted unless the launching intent passes show_welcome as false.
		LobbyApplication.needWecomeMessage=this.getIntent().getBooleanExtra("show_welcome", true);

		// Sign-out: the account is reset to empty fields with type -1 and written over "a.txt", so
		// the next initLoginAccount finds empty credentials and sets needLogin. The server link is
		// then dropped, the lobby hidden and the login dialog reopened.
		mSignButton.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) { 
				mLobbyProtocol.getLoginAcc().setNewLoginAccount("", "","", -1);
				CryptResources enc_auth=new CryptResources(LobbyActivity.this, "","com.vellavex.a", MODE_PRIVATE);
				enc_auth.encryptAuth("a.txt",mLobbyProtocol.getLoginAcc().getLoginAccount());

				mLobbyProtocol.disconnectFromServer(false);
				setLobbyVisible(false);
				mMessageBar.setText("Not signed in");
				mCommonBackLayout = (LinearLayout) findViewById(R.id.MainLayout);
				mCommonBackLayout.setBackgroundResource(R.drawable.lobby_common_back);
				mCommonBackLayout.invalidate();
				onLoginDialogOpen();
			}
		});
	}


	@Override
	protected void onStart() {
		// Every start asks for a reconnect; a welcome-screen result arrives after onStart and
		// before onResume and can clear this again.
		need_reconnect=true;
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// A restart means returning from another screen, so the welcome message is not shown a
		// second time.
		LobbyApplication.needWecomeMessage=false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored account is reloaded on every resume, so a sign-out or a login saved while
		// away is picked up before choosing between dialog and reconnect.
		initLoginAccount() ;
		if(!needLogin)
		{
			if(need_reconnect)
				onConnectProtocol(mLobbyProtocol.getLoginAcc().getAccount(), mLobbyProtocol.getLoginAcc().getPassword(), mLobbyProtocol.getLoginAcc().getType(),false);
		}
		else
			onLoginDialogOpen();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	private void setLobbyVisible(boolean visible)
	{ 
		setLayoutVisible(R.id.TopBar, visible);
		setLayoutVisible(R.id.MiddleBar, visible);
	}

	private void setIconGalleryParams()
	{
		{
			// The gallery adapter wraps the game list, so positions run far past the number of
			// games; onItemSelected reduces ids modulo the game count.
			mIconGallery= ((CustomGallery) findViewById(R.id.iconGallery));
			mIconGallery.setAdapter(new InfiniteImageAdapter(this,mGamesManager));
			mIconGallery.setSpacing(35);
			mIconGallery.setAnimationCacheEnabled(false);
			mIconGallery.setAnimationDuration(400);
			mIconGallery.setHorizontalFadingEdgeEnabled(true);
			mIconGallery.setFadingEdgeLength((int)(50*NobelGamingConst.ResourceScaler.ScaleFactorX(mContext)));

			// start near the middle of the "infinite" adapter so it can scroll both ways
			if( mGamesManager.all_games.size()>0 ) mIconGallery.setSelection(Integer.MAX_VALUE/2 + LobbyApplication.cur_selected-3);
			else mIconGallery.setSelection(Integer.MAX_VALUE/2);

			// A READY_PLAY game is launched; any other status downloads the game's APK, which
			// installSelectedGame then installs using cur_selected.
			mIconGallery.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					cur_selected=(int)id;
					LobbyApplication.cur_selected=(int)id;
					if(mGamesManager.all_games.get((int)id).getGameStatus()== GameState.READY_PLAY)
					{
						prepareToPlayGame(mGamesManager.all_games.get((int)id));
					}
					else new DownloadingTask().
							execute(mGamesManager.all_games.get((int)id).getApkUrl());
				}
			});

			mIconGallery.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {

					// With 3 games and id 7, cur_selected becomes 7 % 3 = 1; with an empty list it
					// becomes 0 and the size check below skips the message.
					if(id>=mGamesManager.all_games.size())
						cur_selected=mGamesManager.all_games.size()>0 ? (int)id%mGamesManager.all_games.size() : 0;
					else
						cur_selected=(int)id;
					LobbyApplication.cur_selected=cur_selected;

					if(cur_selected<mGamesManager.all_games.size())
					{
						// A game with no name gets the download prompt instead.
						if( mGamesManager.all_games.get(cur_selected).getName()!=null)
							mMessageBar.setText(mGamesManager.all_games.get(cur_selected).getName());
						else mMessageBar.setText(" Click to Download!");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					mMessageBar.setText("Move left or right to select game");
				}

			});
		}
	}

	/**
	 * Back shows a quit confirmation when the login dialog has a window, and otherwise opens the
	 * login dialog; other keys return false so the system handles them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean was_process = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(appLoginDlg.getWindow()!=null) showCloseDialog();
			else onLoginDialogOpen(); 
			break;
		default:
			was_process = false;
		}

		return was_process;
	}

	private void showCloseDialog () {
		// The dialog is not cancelable, so only Yes, which finishes the activity, or No closes it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				LobbyActivity.this);  
		alertDialogBuilder.setMessage("Do you want to quit?")
		.setCancelable(false)
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				LobbyActivity.this.finish(); 
			}
		})
		.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	@Override
	public void onClick(View v) {
		// Only a tap on the balance bar with currency "AMU" opens billing; a bill query of 100 is
		// sent first, and if it throws the billing screen is not opened.
		if(v.equals(mAccBalanceBar) && mLobbyProtocol.getAccountCurrency().equals("AMU")){
			try {
				mLobbyProtocol.doQueryBill(100);
			} catch (GameProtocolException e) {
				e.printStackTrace();
				return;
			}
			Intent i = new Intent(LobbyActivity.this, BillingTableDialog.class) ;
			startActivityForResult(i,BILLING_ACTIVITY_END);
		}
	}

	@Override
	public void onLoadResources() {
	}

	@Override
	public void onLoadMainView() {
	}

	@Override
	public void onConnectProtocol(String usr_login_str,
			String usr_pass_str, int login_mode,boolean new_account) {

		// Only cmd_directslot_login starts a login: the account is set with that type and
		// LoginTask gets new_account as the store flag and true so setLoginResult runs afterwards.
		if (login_mode== GameProtocolConst.cmd_directslot_login ){

			mLobbyProtocol.getLoginAcc().setNewLoginAccount(usr_login_str, usr_pass_str,"", GameProtocolConst.cmd_directslot_login);
			mLobbyProtocol.setLoginType(GameProtocolConst.cmd_directslot_login);
			try {

				new LoginTask().execute(new_account,true); 

			} catch(Exception e) {
				e.printStackTrace();
			}
		}else { 
			// Any other mode leaves the lobby in NO_LOGIN, and a mode of -1 also closes the
			// activity.
			needLogin=true;
			changePlayMode(LoginMode.NO_LOGIN); 
			if(login_mode==-1) this.finish();
		}
	}

	@Override
	public void onReconnectProtocol() {
		// Posted with runOnUiThread so the AsyncTask is started on the UI thread; false, false
		// means the account is not stored and setLoginResult is not called.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new LoginTask().execute(false,false);
			}
		});
	}

	@Override
	public void onLoginDialogOpen() { 

		// The stored account is reloaded first so the dialog is prefilled with it; the
		// registration server is set only if the locations file loads.
		initLoginAccount();
		if(appLoginDlg != null) {
			if(mLobbyProtocol.getDispatcher().loadLocationsFile()) 
				appLoginDlg.setRegServer(mLobbyProtocol.getDispatcher().getUserRegServer(), mLobbyProtocol.getDispatcher().getUserRegPort());
			appLoginDlg.prepareToShow(mLobbyProtocol.getLoginAcc().getAccount(), mLobbyProtocol.getLoginAcc().getPassword());
		} 

	}

	private void initLoginAccount()
	{

		// Searches for "local_andr.conf" before reading the stored account from "a.txt".
		mLobbyProtocol.getDispatcher().searchLocationFile(this,"local_andr.conf");
		
		DecryptResources dauth=new DecryptResources(this, "com.vellavex.a", MODE_PRIVATE);
		byte dec_data[]=dauth.decryptAuth("a.txt");
		// The current account is replaced only when decryption returns non-empty data.
		if(dec_data!= null && dec_data.length>0) mLobbyProtocol.getLoginAcc().setLoginAccount(dec_data);

		if(mLobbyProtocol.getLoginAcc().getAccount().equals("") || mLobbyProtocol.getLoginAcc().getPassword().equals(""))  needLogin=true;
		else needLogin=false;

		Log.d("LOBBY_ACTIVITY","initLoginAccount() needlogin = "+needLogin);
	}


	@Override
	public void onGuestDialogClose(String guestGamePackage) {


	}

	@Override
	public void onGlobalLayout() {

		// The first layout pass gives the real size of MainLayout, which becomes REAL_XSIZE and
		// REAL_YSIZE for all later scaling.
		View tempView = findViewById( R.id.MainLayout );
		setRealDimenssion(tempView.getWidth(),tempView.getHeight());
		removeTreeObserver();

	}

	//removes tree observer after first call
	protected void removeTreeObserver() {
		// A fresh observer is fetched because the one saved in onCreate may no longer be alive;
		// setting the field to null makes later calls do nothing.
		if(viewTreeObserver!=null){
			View gView = findViewById(R.id.MainLayout);
			viewTreeObserver = gView.getViewTreeObserver();
			viewTreeObserver.removeGlobalOnLayoutListener(this);
			viewTreeObserver.dispatchOnGlobalLayout();
			viewTreeObserver = null;
		}
	}

	/**
	 * mMessageBar, mAccBalanceBar and mAccountText are assigned only here, so they stay null until
	 * the first layout pass has run.
	 */
	private void setRealDimenssion(int realWidth,int realHeight)
	{
		NobelGamingConst.ResourceScaler.REAL_XSIZE=realWidth;
		NobelGamingConst.ResourceScaler.REAL_YSIZE=realHeight;
		mCasinoBack = (ImageView) findViewById(R.id.topBack);
		mMessageBar=(TextView) findViewById(R.id.lobbyMessageText);
		mAccBalanceBar=(TextView) findViewById(R.id.lobbyBalanceText);
		mAccountText=(TextView) findViewById(R.id.bottomAccountText);

		mAccBalanceBar.setOnClickListener(this);

		setRealDimenssionLayouts(R.id.TopBar);
		setRealDimenssionLayouts(R.id.MiddleBar);
		setRealDimenssionView(findViewById(R.id.iconGallery));
		setRealDimenssionLayouts(R.id.BottomBar);
		setRealDimenssionLayouts(R.id.changeAccLayout);
		setRealDimenssionView(findViewById(R.id.changeAccButton));
		setRealDimenssionLayouts(R.id.bottomMiddleBar);
		setRealDimenssionLayouts(R.id.MessagesLayout);
		setRealDimenssionView(findViewById(R.id.lobbyMessageText));
		setRealDimenssionLayouts(R.id.AccountBalanceLayout);
		setRealDimenssionView(findViewById(R.id.lobbyBalanceText));
		setRealDimenssionLayouts(R.id.AccountLayout);
		setRealDimenssionView(findViewById(R.id.bottomAccountText));

		float size=mMessageBar.getTextSize();
		// getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX to keep screen
		// density from being applied twice.
		mMessageBar.setTextSize(TypedValue.COMPLEX_UNIT_PX, size*NobelGamingConst.ResourceScaler.ScaleFactorY(mContext));

		size=mAccBalanceBar.getTextSize();
		mAccBalanceBar.setTextSize(TypedValue.COMPLEX_UNIT_PX, size*NobelGamingConst.ResourceScaler.ScaleFactorY(mContext));

		size=mAccountText.getTextSize();
		mAccountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size*NobelGamingConst.ResourceScaler.ScaleFactorY(mContext)); 

		size=mSignButton.getTextSize();
		mSignButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size*NobelGamingConst.ResourceScaler.ScaleFactorY(mContext));

		// Width uses the X factor and height the Y factor; a 200 px wide button with X factor 1.5
		// becomes 300 px.
		size=mSignButton.getWidth();
		mSignButton.setWidth((int)(size*NobelGamingConst.ResourceScaler.ScaleFactorX(mContext))); 

		size=mSignButton.getHeight();
		mSignButton.setHeight((int)(size*NobelGamingConst.ResourceScaler.ScaleFactorY(mContext)));

	}



	/**
	 * A dimension equal to the full real screen size is kept, and any other is multiplied by its
	 * axis factor: with REAL_XSIZE 800 and X factor 1.5, width 100 becomes 150 while width 800
	 * stays 800. Margins scale per axis too. The view must already hold LinearLayout.LayoutParams
	 * or the cast throws.
	 */
	public static void setRealDimenssionView(View v)
	{ 

		float fw,fh;
		if(v.getWidth()!= NobelGamingConst.ResourceScaler.REAL_XSIZE ) fw=v.getWidth()*NobelGamingConst.ResourceScaler.ScaleFactorX(mContext);
		else fw= v.getWidth();
		if(v.getHeight()!= NobelGamingConst.ResourceScaler.REAL_YSIZE  )  fh=v.getHeight()*NobelGamingConst.ResourceScaler.ScaleFactorY(mContext);
		else fh=v.getHeight();

		LinearLayout.LayoutParams ll=   new LinearLayout.LayoutParams((int)fw,(int)fh);

		ll.setMargins(
				(int)(((LinearLayout.LayoutParams)v.getLayoutParams()).leftMargin*NobelGamingConst.ResourceScaler.ScaleFactorX(mContext)),
				(int)(((LinearLayout.LayoutParams)v.getLayoutParams()).topMargin*NobelGamingConst.ResourceScaler.ScaleFactorY(mContext)),
				(int)(((LinearLayout.LayoutParams)v.getLayoutParams()).rightMargin*NobelGamingConst.ResourceScaler.ScaleFactorX(mContext)),
				(int)(((LinearLayout.LayoutParams)v.getLayoutParams()).bottomMargin*NobelGamingConst.ResourceScaler.ScaleFactorY(mContext))

				);
		v.setLayoutParams(ll);
	}

	/**
	 * Only height and margins are scaled here; width is kept as laid out. The view must hold
	 * RelativeLayout.LayoutParams.
	 */
	public static void setRealDimenssionViewRelativeLayout(View v)
	{ 
		float fw,fh;
		fw=v.getWidth();
		fh=v.getHeight()*NobelGamingConst.ResourceScaler.ScaleFactorY(mContext); 

		RelativeLayout.LayoutParams ll=   new RelativeLayout.LayoutParams((int)fw,(int)fh);

		ll.setMargins(
				(int)(((RelativeLayout.LayoutParams)v.getLayoutParams()).leftMargin*NobelGamingConst.ResourceScaler.ScaleFactorX(mContext)),
				(int)(((RelativeLayout.LayoutParams)v.getLayoutParams()).topMargin*NobelGamingConst.ResourceScaler.ScaleFactorY(mContext)),
				(int)(((RelativeLayout.LayoutParams)v.getLayoutParams()).rightMargin*NobelGamingConst.ResourceScaler.ScaleFactorX(mContext)),
				(int)(((RelativeLayout.LayoutParams)v.getLayoutParams()).bottomMargin*NobelGamingConst.ResourceScaler.ScaleFactorY(mContext))

				);
		v.setLayoutParams(ll);

	}

	private void setLayoutVisible(int ll_id,boolean visible)
	{
		LinearLayout ll = (LinearLayout) findViewById(ll_id);

		// INVISIBLE keeps the bars' space in the layout, so the sizes computed on the first layout
		// pass still hold while they are hidden.
		if(!visible)ll.setVisibility(View.INVISIBLE);
		else ll.setVisibility(View.VISIBLE);
		ll.invalidate();
	}

	/**
	 * Applies the same full-size rule as setRealDimenssionView, but the new params have zero
	 * margins, so any margins the layout had are dropped.
	 */
	public  void setRealDimenssionLayouts(int ll_id)
	{
		LinearLayout ll = (LinearLayout) findViewById(ll_id);

		float fw,fh;
		if(ll.getWidth()!= NobelGamingConst.ResourceScaler.REAL_XSIZE ) fw=ll.getWidth()*NobelGamingConst.ResourceScaler.ScaleFactorX(mContext);
		else fw= ll.getWidth();
		if(ll.getHeight()!= NobelGamingConst.ResourceScaler.REAL_YSIZE  )  fh=ll.getHeight()*NobelGamingConst.ResourceScaler.ScaleFactorY(mContext);
		else fh=ll.getHeight(); 

		ll.setLayoutParams(new LinearLayout.LayoutParams((int)fw, (int)fh) );
		ll.invalidate();
	}

	private void setLoginResult()
	{
		// On a failed connection, the first attempt without a Wi-Fi adapter opens the Wi-Fi
		// settings, and its return retries the login via WIFI_ACTIVITY_END; later failures show
		// "Login Failed!!!" and reopen the login dialog.
		if (!mLobbyProtocol.getIsGameProtocolOK()) {

			/* No WIFI ADAPTER? */
			if(!INTERNET_CHECK && !NobelGamingConst.checkWifiAdapter(this)) {
				INTERNET_CHECK=true;
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivityForResult(intent, WIFI_ACTIVITY_END);
			} else {
				INTERNET_CHECK=true;
				/* LOGIN FAILED? */
				mMessageBar.setText("Login Failed!!!");
				changePlayMode(LoginMode.NO_LOGIN);
				onLoginDialogOpen();
			}
		}
		else {
			// On success the dialog is dismissed, the account name shown and the casino id
			// requested.
			if((appLoginDlg != null)) {
				appLoginDlg.dismiss();
			}
			mAccountText.setText(mLobbyProtocol.getLoginAcc().getAccount());
			mSignButton.setTextColor(Color.WHITE);
			mSignButton.setVisibility(View.VISIBLE);
			// Check account in CasinoID

			mCasinoInfo = new CasinoInfo (mContext, mLobbyProtocol.getLoginAcc().getAccount(),mLobbyProtocol.getLoginAcc().getPassword());
			// The account, transformed by DS_AccountXrep, is sent with the login auth; if the
			// request returns false the lobby is loaded for casino "0".
			if(mCasinoInfo.postCasinoRequest(mLobbyProtocol.getDispatcher(),GameProtocolMath.DS_AccountXrep( mLobbyProtocol.getLoginAcc().getAccount() ), mCasinoInfo.getLoginAuth()))

				showLobby(mCasinoInfo.getCasinoId());

			else
				showLobby("0");
		}
	}

	private void  startWelcomeMessage()
	{
		Intent i = new Intent(LobbyActivity.this, WellcomeActivity.class);
		// The welcome text comes from GamesManager; the screen's result clears the reconnect flags
		// under WELCOME_ACTIVITY_END.
		i.putExtra("welcome_message", mGamesManager.getWelcomeMessage());
		startActivityForResult(i,WELCOME_ACTIVITY_END);
	}

	public void showLobby(String casino_id)
	{
		// The lobby is built later in onConfigReady, the ConfigInterface method this activity
		// registered with GamesManager in onCreate.
		mGamesManager.loadConfigJSON(mLobbyProtocol.getDispatcher(),casino_id);
	}

	private void setCasinoBackScaled(Bitmap bitmap,int ll_id) {

		LinearLayout ll = (LinearLayout) findViewById(ll_id);
		// The background is stretched to the layout's size without keeping its aspect ratio;
		// createBitmap throws if the layout has not been laid out and still has zero size.
		Bitmap myb = Bitmap.createBitmap(ll.getWidth(),ll.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas myb_canvas=new Canvas(myb);


		myb_canvas.drawBitmap(
				bitmap,
				new Rect(0, 0,bitmap.getWidth(),bitmap.getHeight()),
				new RectF(0, 0, ll.getWidth(), ll.getHeight()),null);
		mCasinoBack.setImageBitmap(myb);
		mCasinoBack.invalidate();
	}


	private   void closeProggresDialog(ProgressDialog progressDialog) {
		// Any exception from dismiss is ignored, so closing an already closed or detached dialog
		// does not crash.
		try {
			if(progressDialog != null) {
				if(progressDialog.isShowing()) progressDialog.dismiss();
			}
		} catch(Exception e) {}
	}

	private void  changePlayMode(LoginMode loginMode){
		TextView accBalance=(TextView) findViewById(R.id.lobbyBalanceText);

		// The mode is kept in LobbyApplication.loginStatus, which prepareToPlayGame,
		// onActivityResult and onSaveInstanceState read.
		LobbyApplication.loginStatus= loginMode;
		if(loginMode ==LoginMode.LOGIN_AS_GUEST  ||  loginMode ==LoginMode.NO_LOGIN)
		{
			mLobbyProtocol.disconnectFromServer(false); 
			accBalance.setText("0");
		}else{
			// "AMU" balances are shown as whole numbers; other balances are treated as hundredths,
			// so 1234 shows as "12.34" followed by the currency, and a balance of zero or less
			// stays "0.00".
			String accStr="0.00";
			if (mLobbyProtocol.getAccountCurrency() != null && mLobbyProtocol.getAccountCurrency().equals("AMU"))
				accStr = Integer.toString(mLobbyProtocol.getAccountBalance());
			else {
				if (mLobbyProtocol.getAccountBalance() > 0)
					accStr = String.format("%.2f", mLobbyProtocol.getAccountBalance()/100.0f);
				if (mLobbyProtocol.getAccountCurrency() != null )
					accStr +=" "+mLobbyProtocol.getAccountCurrency();
			}
			accBalance.setText(accStr);
		}
	}

	private void prepareToPlayGame(GameInfo game_info){
		/* Login ready? */
		if (mLobbyProtocol.getIsGameProtocolOK() &&  LobbyApplication.loginStatus == LoginMode.LOGIN_AS_PLAYER)
		{
			startSelectedGame(false,game_info.getPackageName());
		} else {
			mMessageBar.setText("Please, login to your accout to play the game");
		}
	}

	private void startSelectedGame(boolean guestPlay,String gamePackageName){

		Intent i = getPackageManager()
				.getLaunchIntentForPackage(gamePackageName);

		// No launch intent: if the package is still installed the player is told to reinstall it,
		// and if it is not installed nothing is shown.
		if (i == null) {
			ApplicationInfo appInfo = null;
			try { 
				appInfo = mContext.getPackageManager().getApplicationInfo(gamePackageName, PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			//installed but not launchable: ask for a reinstall
			if(appInfo != null)  
			{  
				mMessageBar.setText("Game Error, Please Reinstall " + mContext.getPackageManager().getApplicationLabel(appInfo).toString());
			}
		} else {

			i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Guest play sends a new account typed cmd_fun_login; otherwise the current login is
			// passed as a hex string under LOGIN_STRING.
			if(guestPlay)
			{
				GameProtocolLoginAccount guestLogin= new GameProtocolLoginAccount();
				guestLogin.setType(GameProtocolConst.cmd_fun_login);
				i.putExtra("LOGIN_STRING",guestLogin.getLoginAccountAsHexStr());
			}
			else i.putExtra("LOGIN_STRING",mLobbyProtocol.getLoginAcc().getLoginAccountAsHexStr());
			//disconnect protocol
			mLobbyProtocol.disconnectFromServer(false); 
			// The lobby disconnected just before; GAME_ACTIVITY_END later sets need_reconnect so
			// onResume logs in again.
			startActivityForResult(i,GAME_ACTIVITY_END);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Billing credits from the result extras are deposited; if the deposit throws, nothing
		// further happens.
		if(requestCode == BILLING_ACTIVITY_END && resultCode == RESULT_OK){
			mPurchasedCredits= data.getExtras().getInt("PURCHASED_CREDITS");
			try {
				mLobbyProtocol.doDepositBill(mPurchasedCredits);
			} catch (GameProtocolException e) {
				e.printStackTrace();
				return;
			}
		}else
			if(requestCode == MARKET_ACTIVITY_END){
				// The installer screen has closed, so the install receiver is no longer needed.
				if(myGameInstallerReceiver!= null){
					unregisterReceiver(myGameInstallerReceiver);
					myGameInstallerReceiver=null;
				}
			}  
			else
				if(requestCode == GAME_ACTIVITY_END){
					// After a game, a logged-in player skips the dialog and reconnects in
					// onResume; the welcome screen is not shown again.
					if(LobbyApplication.loginStatus== LoginMode.LOGIN_AS_PLAYER){
						needLogin=false;
						need_reconnect=true;
					}
					LobbyApplication.needWecomeMessage=false;
				}
				else
					if(requestCode == WIFI_ACTIVITY_END){
						// Back from Wi-Fi settings the login is retried, but with false, false the
						// result only sets the play mode and setLoginResult is skipped.
						INTERNET_CHECK=true;
						new LoginTask().execute(false,false);
					} 
					else if(requestCode == WELCOME_ACTIVITY_END){
						LobbyApplication.needWecomeMessage=false;	
						// Clears need_reconnect, which onStart had set, so onResume after the
						// welcome screen does not reconnect again.
						needLogin=false;
						need_reconnect=false;
					} 
	}


	// We create out own AsyncTask class to handle file downloading
	// in a seperate thread to UI
	private class DownloadingTask extends AsyncTask<String, Boolean, Boolean> { 
		ProgressDialog progressDownloadDialog=null;

		// Now we download the data in a seperate thread on a background so we don't block the UI thread.
		int progress_value; 
		public DownloadingTask() {
			super(); 
		}
		@Override
		protected void onPreExecute() {
			// Create a new progress dialog
			try {	
				progress_value=0;
				// The dialog is horizontal and not cancelable, so it stays up until onPostExecute
				// closes it.
				progressDownloadDialog = new ProgressDialog(mContext);
				progressDownloadDialog.setTitle("Downloading.Please wait...");
				progressDownloadDialog.setCancelable(false);
				progressDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDownloadDialog.setProgress(0);
				progressDownloadDialog.show();
			} catch(Exception e){ }
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The connection opened in doInBackground is closed here on every outcome, before the
			// result is used.
			if(myConnection!=null)
			{
				myConnection.disconnect();
				myConnection=null;
			}
			closeProggresDialog(progressDownloadDialog);

			if(result)
				installSelectedGame();
			else
				Toast.makeText(mContext, "Game Download Failed!",Toast.LENGTH_LONG).show();
		}

		HttpURLConnection myConnection=null;
		int file_size=0;

		@Override
		protected Boolean doInBackground(String... params) {

			boolean success=false;
			// When no connection is opened the method returns false without touching any file.
			myConnection=mGamesManager.getIOStuff().startConnection(params[0]);
			if( myConnection !=null){
				// Progress is counted in bytes, so the maximum is the content length when the
				// server sends one.
				file_size=myConnection.getContentLength();
				// unknown length: assume 15 MB for the progress bar
				if(file_size<0) progressDownloadDialog.setMax(15*1024*1024);
				else  progressDownloadDialog.setMax(file_size);
				// the app's own files: no other app can replace the package before it is installed
				File outputFile = getFileStreamPath("app.apk"); 
				if(outputFile.exists()){
					outputFile.delete();
				} 
				FileOutputStream fos = null;
				try {
					// readable by the package installer, written only by this app
					fos = openFileOutput(outputFile.getName(), MODE_WORLD_READABLE);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				}
				InputStream is= null;
				try {
					is = myConnection.getInputStream();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				byte[] buffer = new byte[1024];
				int length = 0;  
				// Without an input stream success is false and the copy loop does not run.
				success=is!=null;
				try {
					while(success && (length = is.read(buffer)) != -1){ 
						try {
							fos.write(buffer, 0, length);
						} catch (IOException e) {
							e.printStackTrace();
							success=false;
						}
						// Each chunk of up to 1024 bytes advances the bar by the bytes read; with
						// a 4096-byte file the bar reaches 4096 after four reads.
						progress_value+=length;
						progressDownloadDialog.setProgress(progress_value);
					}
				} catch (IOException e) {
					e.printStackTrace();
					success=false;
				} 
				try {
					// A failed close also marks the download failed, since the file may be
					// incomplete.
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					success=false;
				}
				try {
					if(is!=null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return success;
		}
	}

	private void installSelectedGame()
	{
		// The receiver is registered and given the game at cur_selected before the installer
		// starts; the MARKET_ACTIVITY_END result unregisters it.
		myGameInstallerReceiver=new GameInstallerReceiver();
		registerReceiver(myGameInstallerReceiver, myGameInstallerReceiver.filter);
		myGameInstallerReceiver.setPrearedForInstallGame(mGamesManager.all_games.get(cur_selected));
		Intent goToMarket = new Intent(Intent.ACTION_VIEW); 
		// app.apk from the app's files is opened with the package-archive MIME type so the system
		// installer handles it.
		goToMarket.setDataAndType(Uri.fromFile(getFileStreamPath("app.apk")),
				"application/vnd.android.package-archive"); 
		goToMarket.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivityForResult(goToMarket, MARKET_ACTIVITY_END);


	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered here in case the installer never returned a result.
		if(myGameInstallerReceiver!= null){
			unregisterReceiver(myGameInstallerReceiver);
			myGameInstallerReceiver=null;
		} 
		if(mGamesManager !=null)
		{
			mGamesManager.clear();
			mGamesManager=null; 
		}

		// Passes true here, unlike the other disconnect calls in this class, which pass false.
		mLobbyProtocol.disconnectFromServer(true); 
		appLoginDlg= null;
	}

	@Override
	public void onConfigReady() {
		// Order matters: games are loaded before the gallery so its start selection sees the list,
		// and the bars are shown only once filled.
		setCasinoBackScaled(mGamesManager.getBackgroundBitmap(),R.id.TopBar);
		mGamesManager.loadLobbyGames();
		setIconGalleryParams();
		setLobbyVisible(true);
		mMessageBar.setText("Select Game To Play ");
		// The flag is cleared before starting the welcome screen so it is shown at most once.
		if(LobbyApplication.needWecomeMessage){
			LobbyApplication.needWecomeMessage=false;	
			startWelcomeMessage();
		}

	}  
 
	private class LoginTask extends AsyncTask<Boolean, String, Boolean> { 
		ProgressDialog progressLoginDialog=null;

		public LoginTask() {
			super(); 
		}
		@Override
		protected void onPreExecute() {
			// Create a new progress dialog
			try {	
				progressLoginDialog = new ProgressDialog(LobbyActivity.this);
				progressLoginDialog.setMessage("Connecting.Please wait...");
				// This dialog can be cancelled, unlike the download dialog.
				progressLoginDialog.setCancelable(true);
				progressLoginDialog.show();
			} catch(Exception e){ }
		}

		// flags[0]: store the login account, flags[1]: handle the login result afterwards
		@Override
		protected Boolean doInBackground(Boolean... flags) {

			try {
				// On a protocol exception the protocol is marked failed and no longer connecting,
				// and the account is not stored.
				mLobbyProtocol.startProtocolConnection();

				if(flags[0])
				{
					CryptResources enc_auth=new CryptResources(LobbyActivity.this, "","com.vellavex.a", MODE_PRIVATE);
					enc_auth.encryptAuth("a.txt",mLobbyProtocol.getLoginAcc().getLoginAccount());
				}

			} catch (GameProtocolException e) {
				mLobbyProtocol.setIsGameProtocolOK(false);
				mLobbyProtocol.setInProgressConnection(false);
				e.printStackTrace(); 
			}
			// flags[1] is returned whatever the outcome; success is read afterwards from
			// getIsGameProtocolOK.
			return flags[1];
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try{
				// The play mode is set before the dialog closes; setLoginResult then runs only
				// when the caller asked for it.
				if(mLobbyProtocol.getIsGameProtocolOK()) {
					changePlayMode(LoginMode.LOGIN_AS_PLAYER);
				}else{
					changePlayMode(LoginMode.NO_LOGIN);
				}

			}catch (Exception e){
				changePlayMode(LoginMode.NO_LOGIN);
				closeProggresDialog(progressLoginDialog);
			}
			closeProggresDialog(progressLoginDialog);
			if(result) setLoginResult();
			else if(!mLobbyProtocol.getIsGameProtocolOK())
			{ 
				changePlayMode(LoginMode.NO_LOGIN); 
			} 
		}


	}



}
