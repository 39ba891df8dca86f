package com.fenterix.gameprotocol.client;

import android.util.Log;

import com.fenterix.gameprotocol.GameProtocolConst;
import com.fenterix.gameprotocol.GameProtocolException;
import com.fenterix.gameprotocol.GameProtocolMath;
import com.fenterix.gameprotocol.GameProtocolReceiver;
import com.fenterix.gameprotocol.packet.GameProtocolPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.CertificateException;

/**
 * GameProtocolClientSSLSocket
 * 
 * Used to handle client communications for ServerSocket
 * Initialize SecureSocket based on TLS and verifies the Server Certificate with the platform trust manager
 * 
 */
public class GameProtocolClientSSLSocket {
	private static final int SLEEP_ON_READ = 10;
	
    private final String TAG = "SSL_SOCKET_DEBUG";
    
    /**
     * When true, every connect starts a ReadSocketThread that polls the socket and hands
     * unrequested packets to the receiver.
     */
    private final boolean SOCKET_ASYNC_MODE = true;	// Used to make socket ASYNC
    /**
     * socketInit creates the factory only when this is true, and socketConnect relies on that
     * factory.
     */
    private final boolean USE_PLATFORM_TRUST = true;	// Used to create the SSL Context with the platform TrustManager

    /**
     * Base read timeout in milliseconds. It is 1000 after login, and 4 x 1000 = 4000 ms while a
     * body, a split header or a requested response is awaited.
     */
    protected final int WAIT_FOR_READ = 1000;				// Read wait timeout from client point 
    private final int SOCKET_HANDSHAKE_TIMEOUT = 5;		// Handshake Timeout
    
    private SSLSocketFactory ssl_sock_Factory;  // SSL Socket Factory for creating MAIN SSL Socket instance 
    private SSLSocket ssl_sock; 				// SSL Socket instance
    
    private DataInputStream buffer_read;  	// Separate DataInputStream for read operations
    private DataOutputStream buffer_write; 	// Separate DataOutputStream for Send operation

    /**
     * socketInit runs only on the first connect; later connects reuse the factory.
     */
    private boolean isInit;					// boolean for socket option control action
    private GameProtocolReceiver receiverObj = null;  // Handles received packages
        
    private ReadSocketThread rsth = null;	// Thread instance
    
    /**
     * GameProtocolClientSSLSocket - constructor 
     * 
     * @param pack_receiver - receives informations for packets
     */
	public GameProtocolClientSSLSocket(GameProtocolReceiver pack_receiver)
	{
		super();
		receiverObj = pack_receiver;
		isInit = false;
	}

	/**
	 * socketInit - creating initial socket layer for communication
	 * 
	 * @throws GameProtocolException
	 */
	public void socketInit() throws GameProtocolException{
        if(USE_PLATFORM_TRUST){
        	/*
        	 * Platform default Trust Manager
        	 */
            SSLContext ctx = null;

            try{
                // Null key and trust managers make the context use the platform default trust
                // store and present no client certificate.
                ctx = SSLContext.getInstance("TLSv1.2");
                ctx.init(null, null, new SecureRandom());
            }catch(NoSuchAlgorithmException e){
            	throw new GameProtocolException(GameProtocolConst.SOCKET_ERROR_NO_ALGORITHM);
	        }catch(KeyManagementException e){
            	throw new GameProtocolException(GameProtocolConst.SOCKET_ERROR_KEY_MANAGER);
	        }
            
            /*
             * Create ACTIVE Socket Factor instance for SSLSocket based on TLSv1.2
             */
    		ssl_sock_Factory = ctx.getSocketFactory();
        }
        
    	
    	/*
    	 * Mark socket created
    	 */
		isInit = true;
    }
    
    /**
     * socketConnect - creates SSLSocket and Handshakes with the given host
     * 
     * @throws GameProtocolException
     */
	public void socketConnect(String host, int port) throws GameProtocolException{
		try{
			if(!isInit) socketInit();
			/*
			 * Create SSL Socket and handshake with server
			 */
	    	ssl_sock = (SSLSocket) ssl_sock_Factory.createSocket(host, port);
	    	/*
	    	 * Prepare SSL Socket options before start handshake
	    	 */
	        socketOptions();
	        /*
	         * Start Handshake
	         */
	        ssl_sock.startHandshake();
	        /*
	         * Verify server certificate matches the host name
	         */
	        if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl_sock.getSession())){
	        	ssl_sock.close();
	        	ssl_sock = null;
	        	throw new GameProtocolException(GameProtocolConst.SOCKET_ERROR_NO_CONNECT);
	        }
	        /*
	         * Init Read/Write Buffers
	         */
	        buffer_read  = new DataInputStream(ssl_sock.getInputStream());
	        buffer_write = new DataOutputStream(ssl_sock.getOutputStream());
	        
	        /*
	         * If must LISTEN socket layer for packets is created and started (on new Thread)
	         */        
	        if(SOCKET_ASYNC_MODE){
		    	/*
		    	 * Create Read/Write Thread for Socket
		    	 */
	        	rsth  = new ReadSocketThread();
	        	// The thread polls every 250 ms. Its reads take the lock on this object, so it
	        	// never reads in the middle of a request's response.
	        	rsth.setPriority(Thread.MIN_PRIORITY);
	        	rsth.start();
		    }
		}catch(UnknownHostException e){
		    /*
		     * Unable to resolve hostname
		     */
			throw new GameProtocolException(GameProtocolConst.SOCKET_ERROR_UNKNOW_HOST);
		}catch(IOException e){
			// UnknownHostException is caught above, since it is an IOException. Any other failure,
			// including a failed handshake, closes whatever was opened before reporting
			// SOCKET_ERROR_NO_CONNECT.
			socketDisconnect();
			throw new GameProtocolException(GameProtocolConst.SOCKET_ERROR_NO_CONNECT);
		}catch(Exception e){
			socketDisconnect();
			throw new GameProtocolException(GameProtocolConst.SOCKET_ERROR_NO_CONNECT);
		}
	}
	
	/**
	 * socketOptions - prepares SSL Socket before Handshake start
	 * 
	 * @throws SocketException
	 */
	private void socketOptions() throws SocketException{
		/*
		 * Force Socket Protocol to be TLS v1.2
		 */
        ssl_sock.setEnabledProtocols(new String[] { "TLSv1.2" });
        // makes socket more responsible than server 
        ssl_sock.setSoTimeout(WAIT_FOR_READ*4);
        // make socket with no delay
        ssl_sock.setTcpNoDelay(true);
        // no linger delay
        ssl_sock.setSoLinger(false, 0);
        // Force socket to reuse Address
        ssl_sock.setReuseAddress(true);
	}
    /**
     * setSocketTImeout - method to change Socket timeout in server comm.
     * 
     * @param time_out
     */
    public void setSocketTimeout(int time_out) {
        // This has no effect before connect or after disconnect. A SocketException is only logged,
        // and the previous timeout stays.
        try {
        	if(ssl_sock != null)
        		ssl_sock.setSoTimeout(time_out);
    	} catch (SocketException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 
     * socketDisconnect - Disconnect Client from socket
     * 
     */
    public void socketDisconnect(){
		try {
			/*
			 * Stop Read/Write Thread
			 */
			if(rsth != null){
				// The interrupt is seen at the loop check or during the 250 ms sleep. A read
				// already blocked is released by closing the socket below, and its error is not
				// reported as a disconnect.
				rsth.interrupt();
				rsth = null;
			}
			
			/*
			 * Close socket buffers and socket
			 */
			if(buffer_write!= null){
				buffer_write.close();
				buffer_write = null;
			}
			if(buffer_read!= null){
				buffer_read.close();
				buffer_read = null;
			}
			if(ssl_sock != null){
				ssl_sock.close();
				ssl_sock = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Client Disconnect");
    }
	
	/* --------------------------------------------------------- */
	/* Helpers - Debugger										 */
	/*  Currently NOT Used										*/
    /* --------------------------------------------------------- */
	
	@SuppressWarnings("unused")
	private void printUnUsedSocketInfo(){
        // Get the certificates presented by the server:
        try
        {
            Certificate serverCerts[] = ssl_sock.getSession().getPeerCertificates();
            for (int c = 0; c < serverCerts.length; c++)
            {
                Log.d(TAG, javax.security.cert.X509Certificate.getInstance(serverCerts[c].getEncoded()).toString());
            }
        } catch (SSLPeerUnverifiedException e1)
        {
            e1.printStackTrace();
        } catch (CertificateEncodingException e)
        {
            e.printStackTrace();
        } catch (CertificateException e)
        {
            e.printStackTrace();
        }

        /*
         * Put RSA cipher suites first, the rest at the end
         */
        String toMatch = "RSA";
        Pattern p = Pattern.compile(toMatch);
        Matcher m;
        String[] availCiphers = ssl_sock.getSupportedCipherSuites();
        String enabledCiphers[] = new String[availCiphers.length];
        int rsaIndex = 0;
        int noRsa = enabledCiphers.length - 1;

        for (int i = 0; i < availCiphers.length; i++)
        {
            m = p.matcher(availCiphers[i]);
            boolean res = m.find();
            if (res)
            {
                enabledCiphers[rsaIndex++] = availCiphers[i];
            } else
            {
                enabledCiphers[noRsa--] = availCiphers[i];
            }
        }

        ssl_sock.setEnabledCipherSuites(enabledCiphers);

        availCiphers = ssl_sock.getSupportedProtocols();

        Log.d(TAG, "Available Suites after Set:");
        for (int i = 0; i < availCiphers.length; i++)
        {
            Log.d(TAG, availCiphers[i]);
        }
        Log.d(TAG, "Using cipher suite: " + ssl_sock.getSession().getCipherSuite());

	}
	
	/**
	 * printSocketInfo - logs connection and session details of the socket
	 */
	private void printSocketInfo(){
        if (ssl_sock != null)
        {
            SSLSession ss = ssl_sock.getSession();
            Log.d(TAG, "\t  Socket class: " + ssl_sock.getClass());
            Log.d(TAG, "   Remote address = " + ssl_sock.getInetAddress().toString());
            Log.d(TAG, "   Remote port = " + ssl_sock.getPort());
            Log.d(TAG, "   Local socket address = " + ssl_sock.getLocalSocketAddress().toString());
            Log.d(TAG, "   Local address = " + ssl_sock.getLocalAddress().toString());
            Log.d(TAG, "   Local port = " + ssl_sock.getLocalPort());
            Log.d(TAG, "   Need client authentication = " + ssl_sock.getNeedClientAuth());
            Log.d(TAG, "   Cipher suite = " + ss.getCipherSuite());
            Log.d(TAG, "   Protocol = " + ss.getProtocol());
        } else
        {
            Log.d(TAG, "  Socket Not Connected ");
        }			
	}

	
	/* --------------------------------------------------------- */
	/* --------------------------------------------------------- */
	/* Send DATA - Read DATA										*/
	/* --------------------------------------------------------- */
	
    /**
     * socketSend - send packet only - no response
     * 
     * @throws GameProtocolException
     * 
     * @param sbuff - bytes to be handled
     */
    public void socketSend(byte[] sbuff) throws GameProtocolException{
    	try {
    		buffer_write.write(sbuff, 0, sbuff.length);
			buffer_write.flush();
		} catch (Exception e) {
	          /*
	           * Error 
	           */
	        throw new GameProtocolException(GameProtocolConst.SOCKET_ERROR_DISCONNECTED);
		}
    }
    
    /**
     * socketRead- read bytes from server socket if any
     * 
     * @param packetHeader - read packet header
     * @param bytesCount - number of bytes to read
     * @param p 	-	packet object
     * @return	-bytes read from socket, -2 on a failed read
     * @throws GameProtocolException
     */
    public synchronized int socketRead(boolean packetHeader, int bytesCount, GameProtocolPacket p) throws GameProtocolException{
    	int sx=0;
		byte[] buff = null;

		try{
			// A negative count, which a header's length field can hold, makes the allocation fail
			// and returns -2.
			buff = new byte[bytesCount];
		}catch(Exception e){
			/*
			 * Invalid byte count
			 */
			e.printStackTrace();
			Log.d("GAME_PROTOCOL_CLIENT_SSL_SOCKET", " bytes read: " + bytesCount);
			return -2;
		}

		try{
			/*
			 * A body, like the rest of a split header, is waited for: its header has come
			 */
			if(!packetHeader) setSocketTimeout(WAIT_FOR_READ*4);
			sx = buffer_read.read(buff, 0, bytesCount);
			
			if(sx == -1){
	        	  /*
	        	   * Connection-close indication from remote end
	        	   */
	        	  throw new GameProtocolException(GameProtocolConst.SOCKET_ERROR_DISCONNECTED);
	        }
			// A header or body that arrives in pieces is completed with readFully under the 4000
			// ms timeout. So a 1 ms poll that catches the first bytes still reads the whole
			// packet, and an end of stream mid-packet becomes PACKET_NO_RESPONSE.
			if(sx > 0 && sx < bytesCount){
				setSocketTimeout(WAIT_FOR_READ*4);
				buffer_read.readFully(buff, sx, bytesCount - sx);
				sx = bytesCount;
			}
			
			// A zero count reads nothing and returns 0, so a body of length 0 leaves packet_data
			// unchanged.
			if(sx > 0){

			  	if(packetHeader){
			  		if(sx == bytesCount){
						/*
						 * Convert from Byte[] to Int (REVERSE BYTES because of JAVA RAW BYTE STATE)
						 */ 
						int c_id 	= Integer.reverseBytes(GameProtocolMath.byteArrayToIntIndex(0,buff));
				   		int c_seq 	= Integer.reverseBytes(GameProtocolMath.byteArrayToIntIndex(4,buff));
				   		int c_code 	= Integer.reverseBytes(GameProtocolMath.byteArrayToIntIndex(8,buff));
				   		int c_len 	= Integer.reverseBytes(GameProtocolMath.byteArrayToIntIndex(12,buff));
				   		/*
				   		 * Save data to incoming packet p
				   		 */
				   		p.packet_code  	= c_code;
			   			p.packet_len   	= c_len;
			   			p.packet_cid   	= c_id;
			   			p.packet_seq 	= c_seq;
			  		}
			  	}else{
			  		// The body must be exactly packet_len bytes; anything else is
			  		// PACKET_WRONG_DATA.
			  		if(sx == p.packet_len) {
			  			p.packet_data.setPacketData(buff);
				  	}else{
				  		throw new GameProtocolException(GameProtocolConst.PACKET_WRONG_DATA);
				  	}
			  	}
			}
		}catch(IOException e){
			/*
			 * ERROR: Error occured while trying to read socket
			 */
			throw new GameProtocolException(GameProtocolConst.PACKET_NO_RESPONSE);
		}catch(GameProtocolException e){
			/*
			 * Closed connection and wrong data are passed on
			 */
			throw e;
		}catch(Exception e){
			/*
			 * Any other failure is reported as -2
			 */
			sx = -2;
		}

		// This is the byte count, or -2 on a non-I/O failure. A timeout, a closed stream or a
		// wrong body throws instead.
		return sx;
	}
	
    /**
     * socketReceive- reads incoming data from socket 
     * 
     * @param async_mode - do not wait for a matching response
     * @param p		- creates packet and put received data to it
     * @throws GameProtocolException
     */
	public synchronized void socketReceive(boolean async_mode,GameProtocolPacket p) throws GameProtocolException{
		// Four 4-byte ints: 4 x 4 = 16.
		int bytesReadCount  = 16;	// packet header size
		/*
		 * Wait to read proper PACKET from SERVER
		 */
        boolean done = false;
        int read_attempts = 0;

        // At most 5 packets that are not the awaited response are read. Each goes to the receiver
        // before the next read overwrites the same object p.
        while (!done && read_attempts < 5){
			/*
			 * Read Packet header read from server
			 */
            if(socketRead(true,bytesReadCount,p) < 0)
            {
            	// A failed header read (-2) ends the loop as done, so no PACKET_NO_RESPONSE is
            	// thrown for it.
            	done = true;
            }else{
	    		/*
	    		 * Try to read remaining bytes from socket, get data only - length from packet header
	    		 */
	            if(socketRead(false,p.packet_len,p) < 0){
	            	throw new GameProtocolException(GameProtocolConst.PACKET_WRONG_DATA);
	            }else if(!async_mode){

	            	/*
					 * Stop once the expected response arrives, otherwise hand the packet to the receiver
					 */
	            	if(p.checkPacketResponseCode()){
		            	done = true;
	            	}else{
	            		read_attempts++;
		            	receiverObj.onReceive(p,null);
	            	}
	            }else{
	            	// In async mode one packet is read per call and returned whatever its code.
	            	done = true;
	            }
           }
        }
        /*
         * The expected response did not come among the packets read
         */
        if(!done) throw new GameProtocolException(GameProtocolConst.PACKET_NO_RESPONSE);
	}
    
    /**
     * destroy - clean socket instance and socket
     * 
     */
    public void destroy(){
        socketDisconnect();
        if (ssl_sock_Factory != null)
        {
            ssl_sock_Factory = null;
        }
    }
    
    /**
     * Logs an int value and its hex bytes
     * 
     * @param val
     */
    public static void printPacketBytes(int val) {
    	Log.d("CLIENT BYTES", " \tINT:" + String.valueOf(val) + " \tBYTES: " + GameProtocolMath.getIntHex(val));
		
	}
    
    /**
     * Logs the bytes starting at begin as a string
     * 
     * @param b
     * @param begin
     */
    public static void printPacketBytes(byte[] b,int begin) {
    	// begin must lie within 0..b.length. The bytes are decoded with the platform default
    	// charset.
    	byte[] r = new byte[b.length - begin];
    	int z = 0;
    	for(int i = begin; i < b.length;i++){
    		r[z] = b[i];
    		z++;
    	}
    	Log.d("CLIENT BYTES", " BYTES: "+new String(r));
    	
    }
    
    /* --------------------------------------------------------- */
	/* --------------------------------------------------------- */
	/* INTERNAL: Thread Class - Handle Incoming Data			*/
	/* --------------------------------------------------------- */
    public class ReadSocketThread extends Thread {

		ReadSocketThread() {
		}

		@Override
		public void run(){
			// synchronized(this) locks the thread object. Exclusion with requests comes from the
			// lock taken by socketProceedData.
			while (!Thread.currentThread().isInterrupted()){
				synchronized (this){
					try{
						GameProtocolPacket p = socketProceedData(null);
						if(p != null)receiverObj.onReceive(p,null);
					}catch(GameProtocolException ex){
						// Only a closed connection reaches the receiver, as a null packet plus the
						// exception. Timeouts and bad data are dropped and polling goes on.
						if(ex.getErrorID() == GameProtocolConst.SOCKET_ERROR_DISCONNECTED)receiverObj.onReceive(null,ex);
					}
					try{
						Thread.sleep(250);
				    }
					catch (InterruptedException ie){

						// This restores the flag cleared by the interrupted sleep, so the loop
						// still ends.
						Thread.currentThread().interrupt();
				    }
			    }
			}
		}
    }
    
	/* --------------------------------------------------------- */
	/* --------------------------------------------------------- */
	/* INTERNAL: Proceed Packet - Handle new requests			*/
	/* --------------------------------------------------------- */

    /**
     * socketProceedData - socket event proceed method
     *
     */
    public synchronized GameProtocolPacket socketProceedData(GameProtocolPacket request) throws GameProtocolException {
        GameProtocolPacket response;
        if(request != null){
        	/*
        	 * Packet request is not null - send it and wait for the response
        	 */
        	socketSend(request.getPacketBytes());
        	// The response keeps the request's response codes for checkPacketResponseCode; the
        	// header read overwrites its id and sequence.
        	response = new GameProtocolPacket(request.packet_cid,request.packet_seq,request.packet_response_codes);
	        // Sending and waiting both run under this object's lock, so the polling thread cannot
	        // take the reply.
	        setSocketTimeout(WAIT_FOR_READ*4);
	        /*
	         * Prepare for client server communications
	         */
	        socketReceive(false,response);
    	}else{
    		/*
    		 * Read only packet - there is no packet RESPONSE expected by client
    		 */
        	response = new GameProtocolPacket(0,0,null);
    		/*
    		 * Short timeout for polling incoming data
    		 */
    		setSocketTimeout(1);
	        /*
	         * Prepare for client server communications
	         */
    		socketReceive(true,response);
    	}
        
        return(response);
    }
}
