/*
 * Holds one set of login credentials and converts it to and from a flat byte layout. The account,
 * password, auth key and etoken are each written as a 4-byte big-endian length followed by their
 * bytes, and the type comes last as a 4-byte int. The hex methods round-trip the same layout
 * through GameProtocolMath, and the cached auth key is emptied whenever the credentials change.
 */
package com.fenterix.gameprotocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class GameProtocolLoginAccount {
	final static boolean LOGIN_DEBUG = false;
	private String account;
	private String password;
	private byte[] auth_key;
	private String etoken;
	private int type;

	public GameProtocolLoginAccount(){
		this.account = "";
		this.password = "";
		this.etoken = "";
		this.auth_key = new byte[0];
	}
	
	/**
	 * Only a real change replaces the fields and empties the key, so passing the same credentials
	 * again keeps a key that was already derived.
	 */
	public void setNewLoginAccount(String acc, String pass, String et, int t){
		if(!this.account.equals(acc) || !this.password.equals(pass) || !this.etoken.equals(et) || this.type != t){
			this.account = acc;
			this.password = pass;
			this.etoken = et;
			this.type = t;
			this.auth_key = new byte[0];
		}
	}
	
	/**
	 * An empty key is ignored; otherwise only the first 32 bytes are kept, so key must hold at
	 * least 32 bytes.
	 */
	public void setAuthKey(byte[] key){
		if(key.length > 0){
			this.auth_key = new byte[32];
			System.arraycopy(key, 0, this.auth_key,0, 32);
		}
	}
	
	public byte[] getAuthKey(){
		return this.auth_key;
	}
	
	public String getAccount(){
		return this.account;
	}
	
	public String getPassword(){
		return this.password;
	}
	
	public int getType(){
		return this.type;
	}
	
	public void setType(int t){
		this.type = t;
	}
	
	/**
	 * Each offset moves forward by 4 plus the re-encoded length of the field just read, which
	 * assumes each decoded string encodes back to the same byte count. A null array changes
	 * nothing, and an empty key field leaves the stored key as it was.
	 */
	public void setLoginAccount(byte[] ldata){
		byte[] tmp;
		if(ldata != null){
			int bidx = 0;
			account = new String(parseLoginAccountData(bidx,ldata));
			bidx += account.getBytes().length + 4;
			password = new String(parseLoginAccountData(bidx,ldata));
			bidx += password.getBytes().length + 4;
			tmp = parseLoginAccountData(bidx,ldata);
			bidx += tmp.length + 4;
			setAuthKey(tmp);
			etoken = new String(parseLoginAccountData(bidx,ldata));
			bidx += etoken.getBytes().length + 4;
			// The type has no length prefix and is read from the four bytes after the etoken.
			type = GameProtocolMath.byteArrayToIntIndex(bidx, ldata);
			
			printLoginAccount();
		}
	}
	
	private byte[] parseLoginAccountData(int begin, byte[] ldata){
		int acc_size = GameProtocolMath.byteArrayToIntIndex(begin, ldata);
		byte[] tmp = new byte[acc_size];
		if(acc_size > 0){
			System.arraycopy(ldata, begin+4, tmp, 0, acc_size);
		}
		
		return tmp;
	}
	
	/**
	 * Example: account "a" with an empty password, key and etoken and type 1 gives 00000001 61
	 * 00000000 00000000 00000000 00000001, 21 bytes, which setLoginAccount reads back.
	 */
	public byte[] getLoginAccount(){
		ByteArrayOutputStream authPair = new ByteArrayOutputStream();
		try{
			authPair.write(GameProtocolMath.intToByteArray(this.account.getBytes().length));
			authPair.write(this.account.getBytes());
			authPair.write(GameProtocolMath.intToByteArray(this.password.getBytes().length));
			authPair.write(this.password.getBytes());
			authPair.write(GameProtocolMath.intToByteArray(this.auth_key.length));
			authPair.write(this.auth_key);
			authPair.write(GameProtocolMath.intToByteArray(this.etoken.getBytes().length));
			authPair.write(this.etoken.getBytes());
			authPair.write(GameProtocolMath.intToByteArray(this.type));
		}catch(IOException e){
			e.printStackTrace();
		}
		
		this.printLoginAccount();
		
		return authPair.toByteArray();
	}
	
	public String getLoginAccountAsHexStr(){
		return GameProtocolMath.getHexFromByteArray(getLoginAccount());
	}
	
	public void setLoginAccountAsHexStr(String acc_hex){
		setLoginAccount(GameProtocolMath.getByteArrayFromHexString(acc_hex));
	}
	
	public void printLoginAccount(){
	}
}
