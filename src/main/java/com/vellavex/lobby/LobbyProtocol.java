package com.vellavex.lobby;

import android.content.Context;

import com.fenterix.gameprotocol.GameProtocol;
import com.fenterix.gameprotocol.GameProtocolException;
import com.fenterix.gameprotocol.packet.GameProtocolPacket;
import com.vellavex.application.ApplicationLoaderListener;

/**
 * The LobbyProtocol extends GameProtocol to add some specific
 * functions to the Lobby.
 */
public class LobbyProtocol extends GameProtocol {
    
    ApplicationLoaderListener appListener=null;

    /**
     * The context must implement ApplicationLoaderListener or the cast throws; the other
     * constructors leave appListener null, so a -213 only disconnects with them.
     */
    public LobbyProtocol(Context cx, String userName) {
        super(userName);
        appListener = ((ApplicationLoaderListener) cx);
    }
    
    public LobbyProtocol(String userName, int clientNumber) {
        super(userName);
    }
  
    public LobbyProtocol(String userName) {
        super(userName);
    }
  
    /**
     * Order matters: old socket closed and sending blocked before connecting, and sending
     * re-enabled only after the balance request and marking the protocol usable.
     */
    public void startProtocolConnection() throws GameProtocolException {
    	disconnectFromServer(false);			// Close socket when starting...
    	setInProgressConnection(true);			// Disable send packet/messages...
    	connectToServer();
    	doGetAccountBalance();					// To Get Account Ballance...
    	setIsGameProtocolOK(true);
    	setInProgressConnection(false);			// Enable send/receive data...
    }
    /**
     * Errors other than -213 are dropped without reaching the base class; only packets without an
     * error are passed on.
     */
    public void onReceive(GameProtocolPacket rp, GameProtocolException e) {
       if (e!=null) {
    	   // Error -213: reconnect unless the connection was closed on purpose
    	   if(e.getErrorID()==SOCKET_ERROR_DISCONNECTED) {
    		   if(!IsHardClosed) {
    			   setIsGameProtocolOK(false); 
    			   disconnectFromServer(false);    		   
    			   if(appListener!=null) appListener.onReconnectProtocol();
    		   }
    	   }
       }
       else {
    	  super.onReceive(rp, e); 
       }
    }
}
