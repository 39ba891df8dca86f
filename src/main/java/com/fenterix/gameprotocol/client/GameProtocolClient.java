package com.fenterix.gameprotocol.client;

import android.util.Log;

import com.fenterix.gameprotocol.GameProtocolConst;
import com.fenterix.gameprotocol.GameProtocolException;
import com.fenterix.gameprotocol.GameProtocolMath;
import com.fenterix.gameprotocol.GameProtocolReceiver;
import com.fenterix.gameprotocol.packet.GameProtocolPacket;

/**
 * GameProtocolClient 
 * 
 * Handles Socket Connections and creates sender to send GameProtocolPacket Objects
 * 
 * !Note! Should Handle in background using one of the basic threading mechanism if inside android app
 *  
 */
public class GameProtocolClient {
	/** DEBUG CODE */
	public static final boolean SOCKET_DEBUG = false;
	/**
	 * Private variables - helps to keep track on packets and login state
	 */
	private int client_seq = 0;							// Client Packet Sequence Count
	/**
	 * Starts as response_login_failed. Any other value counts as logged in, so this holds the
	 * login type rather than a flag.
	 */
	private int client_login_state = GameProtocolConst.response_login_failed;				// Client Login State
    private final GameProtocolClientSSLSocket client_socket;	// Client Socket
    
    /**
     * Set by each Connect and 0 until the first one. It is sent with every packet and checked on
     * every synchronous response.
     */
    private int client_id;	 // Client ID
    
    
    /**
     * Constructor - create new socket instance
     * @param receiver - Handles received packets from server communications
     */
    public GameProtocolClient(GameProtocolReceiver receiver){
    	/*
    	 * Initialize Client Socket based on SSL and package receiver for received callback functionality
    	 */
    	client_socket 	= new GameProtocolClientSSLSocket(receiver);
    }
    
    /**
     * 
     * getIsLogin - check if user is marked as login
     * 
     * @return true if the login state is set
     */
    public boolean getIsLogin(){
    	// Every login type except response_login_failed passes this check.
    	if(client_login_state != GameProtocolConst.response_login_failed){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     *  setIsLogin - set login state
     *  
     *  Once user is marked as login we set Tunable timeout for socket
     * 
     * @param login_type
     */
    public void setIsLogin(int login_type){
    	// This also runs on logout from Disconnect. The read timeout becomes WAIT_FOR_READ (1000
    	// ms) whatever the new state is, and nothing changes if no socket is open.
    	client_login_state = login_type;
    	/*
    	 * Changes socket timeout to 1 second for async client communications
    	 */
        client_socket.setSocketTimeout(client_socket.WAIT_FOR_READ);
    }
    
    /**
     *  
     *  !Should be called inside separate THREAD!
     *  
     *  Connects to Server Socket and start receiving packets if any
     * 
     *  @throws GameProtocolException
     */
    public void Connect(String host, int port) throws GameProtocolException{
    	/*
    	 * Reset client sequence controller when socket is created again, since it's starting from initial state
    	 */
    	client_seq = 0;
    	
    	/*
    	 * Initialize client ID
    	 */
    	client_id = GameProtocolMath.calculateClientID();
        
    	/*
    	 * Init Socket Connection for server communication and prepare socket to receive packets
    	 */
    	client_socket.socketConnect(host,port);
    }
    /**
     * Disconnect client from server socket
     */
    public void Disconnect(){
    	/*
    	 * Reset logic
    	 */
    	setIsLogin(GameProtocolConst.response_login_failed);
    	/*
    	 * Close all open connection on socket
    	 */
    	client_socket.socketDisconnect();
    }
    
    /**
     *  Proceed Packet
     *  
     *  Sends the request and waits for the server response
     * 
     * @param req_p 	client request packet
     * @return 		server response packet
     * @throws GameProtocolException
     */
    public GameProtocolPacket proceedPacket(GameProtocolPacket req_p) throws GameProtocolException{
    	/*
    	 * ERROR: Request is null
    	 */
    	if(req_p == null) throw new GameProtocolException(GameProtocolConst.PACKET_WRONG_DATA);
    	/*
    	 * Verify if user is login and have needed login state for current request
    	 */
        if(req_p.packet_need_login){
        	// Only packets flagged packet_need_login are refused before login; others may be sent
        	// right after Connect.
        	if(!getIsLogin()){
        		throw new GameProtocolException(GameProtocolConst.SOCKET_ERROR_NOT_LOGGED);
        	}
        }
    	/*
    	 * Packet response
    	 */
    	GameProtocolPacket resp_p = null;
    	// The sequence is raised before sending, so the first packet after Connect carries 1. A
    	// request that fails still uses up its number, and synchronous and async sends share one
    	// counter.
    	try{
        	/*
        	 * Increase Client Controlled Sequence
        	 */
    		client_seq ++;
    		/*
    		 * Prepare Packet for transport Layer by adding controlled unique client id and sequence
    		 */
      		req_p.preparePacket(client_id, client_seq);
    		/*
    		 * Contact with server socket - wait for response 
    		 */
            resp_p = client_socket.socketProceedData(req_p);
            /*
             * VERIFY if server response is the right one or broken network layer
             */
        	resp_p.verifyPacket(client_id, client_seq);
        }catch(GameProtocolException e){
	    	// Action code and message are only logged; the rethrown exception carries just the
	    	// error id.
	    	Log.e("GameProtocolClient"," Error:" + e.getErrorID());
	    	Log.e("GameProtocolClient"," Action code : " + e.getErrorAction());
	    	Log.e("GameProtocolClient"," Action code : " + e.getErrorMsg());
        	throw new GameProtocolException(e.getErrorID());
        }
    	
    	return resp_p;
    }
    /**
     * proceedPacketAsync
     * 
     * sends packet to server socket no response expected and do not even wait for response
     * 
     * @param req_p
     * @throws GameProtocolException
     */
    public void proceedPacketAsync(GameProtocolPacket req_p) throws GameProtocolException{
    	/*
    	 * Verify if user is login and have needed login state for current request
    	 */
        if(req_p.packet_need_login){
        	// req_p must not be null here, because its login flag is read first. Any reply arrives
        	// later through the receiver, from the read thread.
        	if(!getIsLogin()){
        		/*
        		 * ERROR: User try to process data async mode without establishing private login
        		 */
        		throw new GameProtocolException(GameProtocolConst.SOCKET_ERROR_NOT_LOGGED);
        	}
        }

		/*
		 * Increase Client Controlled Sequence
		 */
		client_seq ++;

		/*
		 * Prepare Packet for transport Layer by adding controlled unique client id and sequence
		 */
  		req_p.preparePacket(client_id, client_seq);
  		
		/*
		 * Contact with server socket - DO NOT WAIT FOR RESPONSE  
		 */
        client_socket.socketSend(req_p.getPacketBytes());
    }
        
	/**
	 * Destroy client and close socket connection
	 */
	public void destroy()
	{
		if(client_socket != null) client_socket.destroy();
	}
}
