package com.fenterix.gameprotocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenterix.gameprotocol.client.GameProtocolClient;
import com.fenterix.gameprotocol.packet.GameProtocolPacket;

/**
 * Base for one game line's connection. It keeps the selected host, port and login type so
 * reconnectToServer can repeat the last setup, and it forwards packets without socket errors to
 * the shell.
 */
public abstract class GameProtocol extends GameProtocolShell {
	
	private boolean inProgressConnection;		// CONNECTION IN PROGRESS FLAG
	private boolean IsGameProtocolInit;			// GAME PROTOCOL INIT STATUS
	protected int accountID;					// Login Account ID
	protected int accountBalance = 0;			// ACCOUNT BALANCE
	protected int cashBack = 0;					// CASHBACK
	protected String accountCurrency = null;	// ACCOUNT CURRENCY SYMBOL
	protected  int units;							// IS GAME UNITS
	protected String startupMessage = "";		// WELCOME MESSAGE FROM SERVER
	private int LOGIN_TYPE;						// LOGIN TYPE 
	private String HOST="";						// Current selected server HOST
	private int PORT = 0;						// Current selected server PORT
	protected boolean IsHardClosed = false;			// IS DISCONNECT WITH CLOSE STAT
	private GameProtocolMessenger messenger = null;			// PROTOCOL MESSENGER OBJECT
	protected String unique_id;
	protected String game_protocol_name;
	protected String currency;
	protected int maxBET;
	protected int minBET;
	protected int[] betLadder;
	protected int[] allowed_lines;
	protected float[] allowed_denoms;
	protected final GameProtocolClient client;					/// GAME PROTOCOL CLIENT OBJECT
	private final GameProtocolLoginAccount gpLoginAcc; 			/// CURRENT LOGIN ACCOUNT INFORMATIONS
	private final GameProtocolDispatcher gpDispatcher; 			/// DISPATCHED TO MANAGE MULTIPLE LOGIN SERVERS
	Handler toastHandler= null;			// HANDLER TO SHOW TOAST ERRORS
	
	//-------------------------------------------------------------------------
	/*
	 * CREATE THE GAME PROTOCOL UNIQUE ID
	 */
	protected GameProtocol(String uniqueID) {
		super(uniqueID);
		this.units = 1;
		this.game_protocol_name = "";
		unique_id = uniqueID;
		// The client is built with this object as its owner, so it must come after unique_id is
		// set. It is final, which means the null checks elsewhere only guard against a client that
		// failed to build.
		client = new GameProtocolClient(this);
		gpLoginAcc = new GameProtocolLoginAccount();
		gpDispatcher = new GameProtocolDispatcher();
		// Runs last in every constructor. Balance, cashback, currency, lines and denoms start
		// empty until the server answers.
		initGameProtocol();
	}
	//-------------------------------------------------------------------------
	/*
	 * CREATE THE GAME PROTOCOL UNIQUE ID
	 * AND SPECIFY A GAME LINE FOR PROTOCOL WITH A NICE NAME 
	 */
	protected GameProtocol(String uniqueID,String protocol_name) {
		super(uniqueID);
		this.units = 1;
		game_protocol_name = protocol_name;
		unique_id = uniqueID;
		client = new GameProtocolClient(this);
		gpLoginAcc = new GameProtocolLoginAccount();
		gpDispatcher = new GameProtocolDispatcher();
		initGameProtocol();
	}
	
	//-----------------------------------------------------
	/*
	 *  CREATE THE GAME PROTOCOL UNIQUE ID
	 *  AND SPECIFY A GAME LINE FOR PROTOCOL WITH A NICE NAME
	 *  AND PROTOCOL UNITS
	 */
	protected GameProtocol(String uniqueID,String protocol_name,int protocol_units) {
		super(uniqueID);
		this.units = protocol_units;
		game_protocol_name = protocol_name;
		unique_id = uniqueID;
		client = new GameProtocolClient(this);
		gpLoginAcc = new GameProtocolLoginAccount();
		gpDispatcher = new GameProtocolDispatcher();
		initGameProtocol();
	}
	
	//-------------------------------------------------------------------------
	/*
	 * CONSTRUCTOR INIT ALL NEEDED VALUES
	 */
	private void initGameProtocol() {
		IsGameProtocolInit = false;
		inProgressConnection = false;
		accountBalance = 0;
		cashBack = 0;
		accountCurrency = null;
		this.allowed_lines = null;
		this.allowed_denoms= null;
	}
	//-------------------------------------------------------------------------
	
	/*
	 * GET THE UNIQUE ID OF CURRENT GAME PROTOCOL
	 */
	public String getUniqueID(){
		return this.unique_id;
	}
	
	
	/* 
	 * SET THE HANDLER TO SEND TOAST ERROR MESSAGES 
	 */
	public void setShowToastHandler(Handler handler)
	{
		synchronized (this) {
			this.toastHandler = handler;
		}
	}
	/*
	 * SHOW TOAST MESSAGE THROUGH THE TOAST HANDLER
	 */
	public void sendShowToastMessage(int mWhat)
	{	
		// Toasts are dropped without notice when no handler is set. The setter locks on this
		// object, but this read does not.
		if(this.toastHandler != null)
		{	
			Message m  = new Message();
			m.what = mWhat;
			this.toastHandler.sendMessage(m);
		}	
	}
	
	//-------------------------------------------------------------------------
	/*
	 *  GET Login Account ID
	 */
	public int getAccountID() {
		return accountID;
	}
	
	/*
	 *  GET  current balance
	 */
	public int getAccountBalance() {
		return accountBalance;
	}
	
	/*
	 *  GET CURRENT DENOMS FOR CURRENT SELECTED ACCOUNT 
	 */
	public float[] getDenoms()
	{
		return allowed_denoms;
	}
	
	/*
	 *  GET  current cashback amount 
	 */
	public int getCashBack() {
		return cashBack;
	}
	
	/*
	 *  GET CURRENT SELECTED LOGIN ACCOUNT CURRENCY SYMBOL
	 */
	public String getAccountCurrency() {
		return accountCurrency;
	}
	
	/*
	 *  GET GAME SESSION CURRENCY SYMBOL
	 */
	public String getCurrency()
	{
		return this.currency;
	}
	
	/*
	 *  GET  UNITS 
	 */
	public int getUnits() {
		return units;
	}
	/*
	 * GET  MAX BET ALLOWED
	 */
	public int getMaxBET()
	{
		return this.maxBET;
	}
	
	public int getMinBET()
	{
		return this.minBET;
	}
	
	/*
	 * GET BET LADDER
	 */
	public int[] getBetLadder()
	{
		return this.betLadder;
	}
	
	/*
	 * GET GAME LINE LADDER WITH SUPPORTED VALUE
	 */
	public int[] getGameLinesLadder()
	{
		return this.allowed_lines;
	}
	/*
	 *  GET WELCOME MESSAGE FROM SERVER
	 */
	public String getStartupMessage()
	{
		return startupMessage;
	}
	
	//-------------------------------------------------------------------------
	
	/*
	 * GET LOGIN PROTOCOL TYPE FOR CURRENT SESSION
	 */
	public int getLoginType() {
		return LOGIN_TYPE;
	}
	
	/*
	 * SET CURRENT LOGIN PROTOCOL TYPE
	 */
	public void setLoginType(int login_type) {
		LOGIN_TYPE = login_type;
	}
	
	/*
	 * GET CURRENT ACCOUNT INFORMATION
	 * SPECIFIED FOR CURRENT SERVER
	 */
	public GameProtocolLoginAccount getLoginAcc(){
		return gpLoginAcc;
	}
	
	/*
	 * SET OBJECT MESSENGER 
	 */
	public void setMessenger(Object receiver)	{
		// The cast throws ClassCastException when receiver is not a GameProtocolMessenger. A null
		// receiver is accepted and turns messaging off.
		messenger = (GameProtocolMessenger) receiver;
	}
	/*
	 * SEND MESSAGE TO CURRENT MESSENGER 
	 */
	public void sendMessage(int state,String msg){
		if(messenger != null){
			messenger.onMessageReceive(state,msg);
			// Negative states are error codes (see GameProtocolConst). They also raise a toast,
			// but only when a messenger is set.
			if(state < 0) {	this.sendShowToastMessage(state);}
		}else {
			Log.d("MESSAGES","RECEIVER OBJECT NOT SET !!!!");
		}
	}
	
	//------------------------------------------------------------------------------------------------------
	public void sendOnReconnectDone(boolean rstatus){
		if(messenger != null){
			messenger.OnReconnectDone(rstatus);
		}else {
			Log.d("MESSAGES","RECEIVER OBJECT NOT SET !!!!");
		}
		
	}
	//------------------------------------------------------------------------------------------------------
	/*
	 * GET THE GAME PROTOCOL CLIENT
	 * THROW EXCEPTION IF CLIENT IS NOT INITALIAZED
	 */
	public GameProtocolClient getClientProtocol() throws GameProtocolException{
		// Rethrows with the disconnected code so that callers treat a missing client like a
		// dropped socket.
		if(client == null){
			throw new GameProtocolException(SOCKET_ERROR_DISCONNECTED);
		}
		return client;
	}
	
	/*
	 * GET GAMEPROTOCOL DISPATCHER HANDLER
	 */
	public GameProtocolDispatcher getDispatcher(){
		return gpDispatcher;
	}
	
	//------------------------------------------------------------------------------------------------------
	/*
	 * CONNECTS SOCKET TO SERVER AND AUTOMATICALLY LOGIN WITH SPECIFIED LOGIN TYPE
	 * THROW EXCEPTION IF ANY ERROR OCCURS 
	 */
	public void connectToServer() throws GameProtocolException{
		//1 CHECK IF LOCATION EXIST
		boolean LOCATION_EXIST = gpDispatcher.loadLocationsFile();
		if(!LOCATION_EXIST){
			Log.d("CLIENT","LOCATIONS PROBLEM");
			throw new GameProtocolException(SOCKET_MISSING_LOCATIONS);
			}
		
		//2 CHECK IF CAN MAKE CONNECTION AND CONNECT TO SERVER
		if(getLoginAcc().getAccount()==null){
			// A null account only logs here. getLocationHost then returns "" for it, and Connect
			// is called with that empty host.
			Log.d("getLoginAcc().getAccount()","Str null");}
		  
		LOGIN_TYPE = getLoginType(); // SEE GAMEPROTOCOLCONST LOGIN TYPES
		
		// Fun and bill logins ignore the account and use the fixed "@xxx" lookup. The other login
		// types pick the server entry whose currency matches the account prefix.
		HOST = gpDispatcher.getLocationHost(this.getLoginAcc().getAccount(),LOGIN_TYPE);
		PORT = gpDispatcher.getLocationPort(this.getLoginAcc().getAccount(), LOGIN_TYPE);
		
		getClientProtocol().Connect(HOST, PORT);
		// The challenge must be fetched before any login command is sent.
		doGetChallenge();
		switch(LOGIN_TYPE) {
			case cmd_fun_login 			: {  doFunLogin(); 		  				   			   break;}
			case cmd_bill_login 		: {  doBillLogin();					   				   break;}
			case cmd_directslot_login 	: {  doDirectSlotLogin();break;}
			// An unknown type fails after the socket is already open, so the caller has to
			// disconnect.
			default 					: {  throw new GameProtocolException(SOCKET_ERROR_UNKNOW_LOGIN_TYPE); }
											
		}	

	}
	//------------------------------------------------------------------------------------------------------
	/*
	 * RECONNECT TO SERVER WITH LAST SETUP CONFIGURATION FOR CURRENT GAME LINE
	 * THROW EXCEPTION IF ANY ERROR OCCURS
	 */
	public boolean reconnectToServer() throws GameProtocolException {
		boolean reconnectDone = false;
		// Returns false without throwing until a connectToServer call has stored a host, a port
		// above 0 and a non-zero login type.
		if(HOST.equals("") ||	//IF HOST HAS NOT BEEN SET	
				PORT <= 0 ||	//IF PORT HAS NOT BEEN SET
				LOGIN_TYPE == 0){ return reconnectDone; }//IF LOGIN TYPE HAS NOT BEEN SET
		
		try	 {
			// A soft disconnect keeps the read thread alive. A hard one would destroy the client,
			// and then it cannot reconnect.
			disconnectFromServer(false); //Disconnect Existing Socket without kill read thread
			connectToServer();		// Reconnect to Server 
			if(getIsLoggedOnServer()){
				Log.d("CLIENT","RECONNECTED");
				reconnectDone = true;
			}else{
				reconnectDone = false;
			}
		} catch (GameProtocolException ex) {
			// THROW RECONNECT EXCEPTION
			throw new GameProtocolException(ex.getErrorID());
		}
		
		return reconnectDone;
	}
	
	//-------------------------------------------------------------------------
	/*
	 * CHECK IF CAN CALL THE CONNECT METHOD
	 * IF A GAME LINE IS STILL IN PROGRESS TO CONNECT TO SERVER RETURN TRUE
	 */
	public boolean isInProgressConnection()
	{
		return this.inProgressConnection;
	}
	
	/*
	 * BLOCK ALL SUBSEQUENT CONNECTION REQUEST UNTIL THE 
	 * CALLED METHOD connectToServer() FINISH EXECUTION
	 */
	public void setInProgressConnection(boolean inConnection)
	{
		this.inProgressConnection = inConnection;
	}
	
	/*
	 * SET IS GAME PROTOCOL INIT STATUS
	 */
	public void setIsGameProtocolOK(boolean status)
	{
		IsGameProtocolInit = status;
	}
	
	//-------------------------------------------------------------------------
	/*
	 * GET GAME PROTOCOL STATUS (INITALIZED OR NOT)
	 */
	public boolean getIsGameProtocolOK() {
		return IsGameProtocolInit;
	}
	
	/*
	 * GET LOGIN STATUS ON CURRENT GAME PROTOCOL SESSION 
	 */
	public boolean getIsLoggedOnServer() {
		// True only after the client reports a completed login, not just an open socket.
		return (client != null)?client.getIsLogin():false;
	}
	//-------------------------------------------------------------------------
	
	
	//-------------------------------------------------------------------------
	/*
	 * DISCONNECT FROM SERVER 
	 * CAN DISCONNECT AND KILL READ PACKET THREAD(hardClosed = true)
	 */
	public void disconnectFromServer(boolean hardClosed) {
		// The flag is stored first so that onReceive can tell a disconnect the app asked for from
		// a dropped socket.
		this.IsHardClosed = hardClosed;
		setIsGameProtocolOK(false);
		inProgressConnection = false;
		if(this.IsHardClosed) {
			// A hard close destroys the client and clears the messenger, so no further messages or
			// reconnects are possible.
			destroy();
		}else {
			if(client != null){client.Disconnect();}
		}
	}
	
	//-------------------------------------------------------------------------
	//Manage the disconnection from socket
	@Override
	public void onReceive(GameProtocolPacket packet,GameProtocolException packet_xcp) {
		if(packet_xcp != null) {
			// Only a disconnect error is acted on. Any other exception passed with a packet is
			// dropped without notice.
			if(packet_xcp.getErrorID() == SOCKET_ERROR_DISCONNECTED) {
				// After a hard close the disconnect is ignored, so the socket is not closed a
				// second time.
				if(IsHardClosed==false) {
					setIsGameProtocolOK(false); // RESET GAME PROTOCOL STATUS
					disconnectFromServer(false); // SOCKET DISCONNECTED(RECONNECT) WITHOUT CLOSE PACKET READ THREAD								
					Log.d("CONNECTION","DISCONNECT FROM SERVER ....");
					
				}
			}
		}else{ super.onReceive(packet, packet_xcp); } // IF PACKET DONT THROW EXCEPTION SEND TO SHELL TO CHECK THE COMMAND ID
	}
	//-------------------------------------------------------------------------
	/*
	 * DESTROY THE PROTOCOL AND ALL OTHER COMPONENT
	 * SOCKET CLIENT CAN'T TO BE REOPEN
	 */
	public void destroy(){
		if(client != null)	{client.destroy(); }
		this.messenger = null;
		
	}
}
