/*
 * Collects the integer codes that the protocol classes share: negative error codes returned by the
 * server, command and response ids, positive logout reason codes, and negative socket and packet
 * error codes. The negative groups never overlap. Response errors run from -1 to -13, plus four
 * values at or below -9985. Packet errors run from -101 to -109 and socket errors from -201 to
 * -214, so an error id alone tells which group it belongs to. errorExceptions pairs each of these
 * error ids except SOCKET_ERROR_DISCONNECTED with a type of 0 or 1 and the text to show. Most
 * entries carry the same generic connection message, and the array follows the declaration groups
 * rather than numeric order, so an entry can only be told apart by its id, not by its text or
 * index.
 */
package com.fenterix.gameprotocol;

import android.content.Context;
import android.net.wifi.WifiManager;

public abstract class GameProtocolConst {
	//----------------------------------------------------------------------
	/* ERROR CODES FOR RESPONSE PACKETS */
	//----------------------------------------------------------------------
	public static final int response_unknown_packet 		= -1;
	/**
	 * Response errors stay negative because GameProtocol.sendMessage forwards any state below zero
	 * to the toast handler as the message's what value, so the toast receiver gets exactly these
	 * numbers.
	 */
	public static final int response_bad_packet 			= -2;
	public static final int response_not_initialized 		= -3;
	public static final int response_handler_name_unknown 	= -4;
	/**
	 * One of five codes whose errorExceptions entry has type 1, together with invalid bet, command
	 * not allowed, bill rejected and ticket rejected; every other entry has type 0.
	 */
	public static final int response_out_of_balance			= -5;
	public static final int response_invalid_units			= -6;
	public static final int response_units_not_set			= -7;
	public static final int response_units_already_set		= -8;
	public static final int response_invalid_bet 			= -9;
	public static final int response_server_error 			= -10;
	public static final int response_not_logged_in			= -11;
	public static final int response_command_not_allowed	= -12;
	public static final int response_protocol_disabled		= -13;
	/**
	 * These four codes are the negatives of command codes: -9985 is -cmd_card_login, -9988 is
	 * -cmd_deposit_bill, -9992 is -cmd_deposit_ticket and -10012 is -cmd_etoken_login, so negating
	 * one gives the command with that number.
	 */
	public static final int response_login_failed			= -9985;
	public static final int response_bill_rejected			= -9988;
	public static final int response_ticket_rejected		= -9992;
	public static final int response_etoken_login_failed	= -10012;  
													
	//----------------------------------------------------------------------
	/* COMMAND AND RESPONSE CODES */
	//----------------------------------------------------------------------
	public static final int cmd_init					= 1			;
	/**
	 * From here on a cmd_ and a response_ constant usually share one number, so the same value
	 * names a request when sent and a reply when received; code that handles a raw number must
	 * know which direction it travels.
	 */
	public static final int response_init 				= 1			;
	
	public static final int cmd_balance 				= 2			;
	public static final int response_balance 			= 2			;
	
	public static final int cmd_keep_alive				= 3			;
	/**
	 * An exception to that pairing: 3 is the keep-alive command when sent, but a received 3 is
	 * named response_units_set here.
	 */
	public static final int response_units_set 			= 3			;
	
	/**
	 * No command shares the value 4, the only response in the 1 to 8 block without a cmd_ constant
	 * of the same value.
	 */
	public static final int response_counter_update 	= 4			;
	
	public static final int cmd_query_bet_ladder		= 5			;
	public static final int response_bet_ladder 		= 5			;
	
	public static final int cmd_query_jackpot			= 6			;
	public static final int response_jackpot 			= 6			;
	
	public static final int cmd_get_counters			= 7 		;
	public static final int response_counters 			= 7			;
	
	public static final int cmd_get_protocol_options	= 8	    	;
	public static final int response_protocol_options 	= 8			;

	/**
	 * Lies outside both numbered blocks and has no response_ constant of the same value.
	 */
	public static final int cmd_set_units 				= 28672 	;
	
	/**
	 * GameProtocol.connectToServer calls doGetChallenge right after Connect and before the login
	 * call, so the challenge step runs even when the login type turns out to be unknown and
	 * SOCKET_ERROR_UNKNOW_LOGIN_TYPE is thrown afterwards.
	 */
	public static final int cmd_get_challenge		= 9984		;
	public static final int response_challenge 		= 9984		;
	
	/**
	 * connectToServer accepts only cmd_fun_login, cmd_bill_login and cmd_directslot_login as the
	 * login type; setting cmd_card_login, cmd_xrep_login, cmd_xrep2_login or cmd_etoken_login
	 * instead makes it throw SOCKET_ERROR_UNKNOW_LOGIN_TYPE.
	 */
	public static final int cmd_card_login			= 9985		;
	public static final int response_login_successful 	= 9985		;
	
	public static final int cmd_bill_login			= 9986		;
	public static final int response_ticket_id 		= 9986		;
	
	public static final int cmd_fun_login			= 9987		;
	public static final int response_ticket_data 	= 9987		;


	
	public static final int cmd_deposit_bill		= 9988		;
	public static final int response_bill_accepted 	= 9988		;
	
	/**
	 * Like cmd_xrep_login, cmd_xrep2_login, cmd_cashier_xrep_handpay and cmd_etoken_login, this
	 * command has no response_ constant with its value.
	 */
	public static final int cmd_logout				= 9989		;
	
	public static final int cmd_query_bill			= 9990		;
	public static final int response_query_bill 	= 9990		;
	
	public static final int cmd_query_ticket 		= 9991		;
	public static final int response_query_ticket 	= 9991		;
	
	public static final int cmd_deposit_ticket 		= 9992		;
	public static final int response_ticket_accepted = 9992		;
	
	public static final int cmd_test_deposit 		= 9993		;
	public static final int response_test_deposit 	= 9993		;
	
	public static final int cmd_xrep_login 			= 9994		;
	/**
	 * Declared above 9995 although its value is higher; only the numbers matter, not the order of
	 * the lines.
	 */
	public static final int cmd_cashier_handpay 	= 9996;
	public static final int response_cashier_handpay 	= 9996;
	
	public static final int cmd_request_handpay 	= 9995		;
	public static final int response_request_handpay = 9995		;
	
	public static final int cmd_get_denom_table 	= 9997		;
	public static final int response_denom_table 	= 9997		;
	
	public static final int cmd_get_disabled_games		= 9998	;
	public static final int response_disabled_games 	= 9998	;
	
	public static final int cmd_request_deposit 	= 9999		;
	public static final int response_request_deposit = 9999		;
	
	public static final int cmd_cashier_deposit 	= 10000		;
	public static final int response_cashier_deposit = 10000	;
	
	
	public static final int cmd_xrep2_login 			= 10001		;
	
	public static final int cmd_registration_request 		= 10002		;
	public static final int response_registration_request 	= 10002		;
	
	
	public static final int cmd_create_vouchers 			= 10003		;
	public static final int response_create_vouchers	 	= 10003		;
	
	public static final int cmd_get_categories 			= 10004		;
	public static final int response_categories 		= 10004		;
	
	public static final int cmd_get_games 				= 10005		;
	public static final int response_games 				= 10005		;
	
	public static final int cmd_get_theme 				= 10006		;
	public static final int response_theme 				= 10006		;
	
	public static final int cmd_get_startup_message 		= 10007 ;
	public static final int response_startup_message 		= 10007 ;
	
	/**
	 * With this type, as with any type other than fun and bill, the dispatcher resolves the host
	 * from the account and also builds the HSCHECK address from the account's member entry.
	 */
	public static final int cmd_directslot_login 			= 10008 ;
	public static final  int response_expect_etoken 		= 10008 ;
	
	public static final int cmd_get_new_games 		= 10009 ;
	public static final int response_new_games 		= 10009 ;

	public static final int cmd_get_favorite_games 	= 10010 ;
	public static final int response_favorite_games = 10010 ;
	
	public static final int cmd_cashier_xrep_handpay 	= 10011 ;
	
	public static final int cmd_etoken_login			= 10012	;
	public static final int cmd_etoken_deposit			= 10013 ;
	public static final int response_etoken_deposit		= 10013 ;
	
	public static final int cmd_get_credit_limit 	= 10014;
	public static final int response_credit_limit 	= 10014;


	//---------------------------------------------------------------------
	/* REASONS WHY THE SERVER LOG OUT US FROM THE SERVER SIDE */
	//---------------------------------------------------------------------
	public static final int rlf_reason_credit_limit = 1;
	/**
	 * Logout reasons run from 1 to 7 and so reuse the values of cmd_init through cmd_get_counters;
	 * they only make sense where a logout reason is expected and must not be compared with command
	 * codes.
	 */
	public static final int rlf_reason_invalid_account = 2;
	public static final int rlf_reason_authentication_failed = 3;
	public static final int rlf_reason_wrong_location = 4;
	public static final int rlf_reason_duplicate_login = 5;
	public static final int rlf_reason_server_error = 6;
	public static final int rlf_reason_unauthorized_terminal = 7;
	
	//---------------------------------------------------------------------
	//			SOCKET ERROR CONSTANTS
	//---------------------------------------------------------------------
	public static final int SOCKET_ERROR_NO_ALGORITHM		= -201;
	public static final int SOCKET_ERROR_KEY_MANAGER		= -202;
	public static final int SOCKET_ERROR_NO_INIT			= -203;
	public static final int SOCKET_ERROR_UNKNOW_HOST		= -204;
	public static final int SOCKET_ERROR_NO_CONNECT			= -205;
	public static final int SOCKET_WRITE_ERROR				= -206;
	public static final int SOCKET_READ_ERROR				= -207;
	public static final int SOCKET_ALREADY_CONNECTED		= -208;
	public static final int SOCKET_PROTOCOL_NOT_SET 		= -209;
	public static final int SOCKET_ERROR_READ_THREAD		= -210;
	/**
	 * Thrown by connectToServer when the login type matches none of its three cases, including a
	 * type left at 0, whereas reconnectToServer returns false for type 0 without trying to
	 * connect.
	 */
	public static final int SOCKET_ERROR_UNKNOW_LOGIN_TYPE	= -211;
	public static final int SOCKET_ERROR_NOT_LOGGED			= -212;
	/**
	 * Thrown by getClientProtocol when the client is null. GameProtocol.onReceive treats it as a
	 * dropped socket: unless the close was hard, it clears the init flag and disconnects while
	 * keeping the read thread.
	 */
	public static final int SOCKET_ERROR_DISCONNECTED		= -213;
	/**
	 * Thrown by connectToServer before any socket work when the dispatcher's loadLocationsFile
	 * returns false, meaning that neither local nor downloaded content produced a single location
	 * line.
	 */
	public static final int SOCKET_MISSING_LOCATIONS		= -214;
	
	//---------------------------------------------------------------------
	//			PACKET ERROR CONSTANTS
	//---------------------------------------------------------------------
	public static final int PACKET_WRONG_ID			= -101;
	public static final int PACKET_WRONG_SEQ		= -102;
	public static final int PACKET_WRONG_CODE		= -103;
	public static final int PACKET_WRONG_LEN		= -104;
	public static final int PACKET_WRONG_DATA		= -105;
	/**
	 * Like every packet error, its table entry shows only the generic connection message, so a
	 * caller that needs to tell a timeout from other packet failures must check the id.
	 */
	public static final int PACKET_TIMEOUTED		= -106;
	public static final int PACKET_NO_RESPONSE		= -107;
	public static final int PACKET_CANT_READ		= -108;
	public static final int PACKET_CANT_WRITE 		= -109;
	
	//---------------------------------------------------------------------
	//			GAME PROTOCOL ERROR CONSTANTS
	//---------------------------------------------------------------------
	public static final GameProtocolException[] errorExceptions = {
		//EXCEPTION : ID		,  TYPE  , MESSAGE:    
		new GameProtocolException(SOCKET_ERROR_NO_ALGORITHM		 ,0		,"Can't establish connection"),
		new GameProtocolException(SOCKET_ERROR_KEY_MANAGER		 ,0		,"Can't establish connection"),
		new GameProtocolException(SOCKET_ERROR_NO_INIT			 ,0		,"Can't establish connection"),
		new GameProtocolException(SOCKET_ERROR_UNKNOW_HOST		 ,0		,"Can't establish connection"),
		new GameProtocolException(SOCKET_ERROR_NO_CONNECT		 ,0		,"Can't establish connection"),
		new GameProtocolException(SOCKET_WRITE_ERROR			 ,0		,"Can't establish connection"),
		new GameProtocolException(SOCKET_READ_ERROR				 ,0		,"Can't establish connection"),
		new GameProtocolException(SOCKET_ALREADY_CONNECTED		 ,0		,"Already connected"),
		new GameProtocolException(SOCKET_PROTOCOL_NOT_SET 		 ,0		,"Game not selected" ),
		new GameProtocolException(SOCKET_ERROR_READ_THREAD		 ,0		,"Can't establish connection"),
		new GameProtocolException(SOCKET_ERROR_UNKNOW_LOGIN_TYPE ,0		,"Can't login"),   
		new GameProtocolException(SOCKET_ERROR_NOT_LOGGED		 ,0		,"First login"), 
		new GameProtocolException(SOCKET_MISSING_LOCATIONS  	 ,0		,"Can't establish connection"),
		
		new GameProtocolException(PACKET_WRONG_ID				 ,0		,"Can't establish connection"),
		new GameProtocolException(PACKET_WRONG_SEQ				 ,0		,"Can't establish connection"),
		new GameProtocolException(PACKET_WRONG_CODE				 ,0		,"Can't establish connection"),
		new GameProtocolException(PACKET_WRONG_LEN				 ,0		,"Can't establish connection"),
		new GameProtocolException(PACKET_WRONG_DATA				 ,0		,"Can't establish connection"),
		new GameProtocolException(PACKET_TIMEOUTED				 ,0		,"Can't establish connection"),
		new GameProtocolException(PACKET_NO_RESPONSE			 ,0		,"Can't establish connection"),
		new GameProtocolException(PACKET_CANT_READ				 ,0		,"Can't establish connection"),
		new GameProtocolException(PACKET_CANT_WRITE				 ,0		,"Can't establish connection"),
		
		new GameProtocolException(response_unknown_packet 		 ,0		,"Can't establish connection"), 
		new GameProtocolException(response_bad_packet 			 ,0		,"Bad Packet"),
		new GameProtocolException(response_not_initialized 		 ,0		,"Can't establish connection"),
		new GameProtocolException(response_handler_name_unknown  ,0		,"Can't establish connection"),
		new GameProtocolException(response_out_of_balance		 ,1		,"Out of balance"),
		new GameProtocolException(response_invalid_units		 ,0		,"Can't establish connection"),
		new GameProtocolException(response_units_not_set		 ,0		,"Can't establish connection"),
		new GameProtocolException(response_units_already_set	 ,0		,"Can't establish connection"),
		new GameProtocolException(response_invalid_bet 			 ,1		,"Invalid Bet"),
		new GameProtocolException(response_server_error 		 ,0		,"Can't establish connection"),
		new GameProtocolException(response_not_logged_in			 ,0		,"Can't establish connection"),
		new GameProtocolException(response_command_not_allowed	 ,1		,"Request not allowed"),	
		new GameProtocolException(response_protocol_disabled		 ,0		,"Can't establish connection"),
		new GameProtocolException(response_login_failed				 ,0		,"Login Failed"),
		new GameProtocolException(response_bill_rejected			 ,1		,"Bill rejected"),
		new GameProtocolException(response_ticket_rejected			 ,1		,"Ticket rejected"),
		new GameProtocolException(response_etoken_login_failed	 ,0		,"EToken Login Failed")
	};
	
	//---------------------------------------------------------------------
	/* CHECK IF WIFI IS ENABLED */
	public static boolean checkInternetConnection(Context context)
	{
	    // The result comes from WifiManager.isWifiEnabled alone, so it reports whether the Wi-Fi
	    // radio is switched on, not whether a network or the internet can be reached; a device
	    // using only mobile data gets false.
	    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    return wifiManager.isWifiEnabled();
	}
}
