/*
 * Static helpers for protocol identifiers, authentication values and byte encodings. A 64-bit hash
 * comes from a 32-round block cipher over unsigned 32-bit halves, held in longs and BigIntegers.
 * hash64_combine folds a number or a string into a running hash, and the unique ID, terminal ID
 * and terminal auth are all chains of it. calculateDirectSlotAuth instead uses HMAC-SHA256: it
 * derives an iterated key from the password and a salt, caches it in the login account, then MACs
 * the padded account plus the challenge.
 */
package com.fenterix.gameprotocol;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class GameProtocolMath {	
	  
	 /**
	  * nextInt yields 0 to MAX_VALUE-1024, so the result lies between 1024 and Integer.MAX_VALUE
	  * inclusive.
	  */
	 public static int calculateClientID(){
	        Random randomGenerator = new Random();
	        return randomGenerator.nextInt(Integer.MAX_VALUE-1023) + 1024;
	 }
	   
	 /**
	  * Emits the unique ID as 8 base-36 digits, least significant first, and drops any higher
	  * digits; a unique ID of 37 gives "11000000".
	  */
	 public static String calculateTerminalId(BigInteger v){
	    	StringBuffer sb = new StringBuffer();
	    	BigInteger uniqueID = calculateUniqueID(v);
	    	String p = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    	for ( int i = 0; i < 8; ++i ) {
	    		sb.append(p.charAt( uniqueID.remainder(BigInteger.valueOf(36)).intValue() ));
	    		uniqueID = uniqueID.divide(BigInteger.valueOf(36));
	    	}
	    	return sb.toString();
	 }
	 
	 public static BigInteger calculateUniqueID( BigInteger v ){
	    BigInteger b = BigInteger.ZERO;
	    // toByteArray gives two's-complement bytes and adds a leading zero byte when the top bit
	    // is set, so 255 becomes 00 FF; each byte is folded in as a value from 0 to 255.
	    byte[] arr = v.toByteArray();
	    for ( int i = 0; i < arr.length; ++i ) {
	        short o = (short)(arr[i] & 0xFF);
	        b = hash64_combine(b, BigInteger.valueOf(o));
	    }
	    return b;
	 }

	 public static BigInteger calculateTerminalAuth(String id, String pass, BigInteger challenge){
	    BigInteger t = BigInteger.ZERO;
	    t = hash64_combine(t, id);
	    t = hash64_combine(t, pass);
	    t = hash64_combine(t, challenge);
	    return t;
	 }

	 /**
	  * The output is the tId bytes followed by the auth's low half and then its high half, each
	  * byte-reversed, which puts the whole 64-bit value in little-endian order. tId must encode to
	  * at most 8 bytes to fit the 16-byte buffer; a shorter ID leaves trailing zeros.
	  */
	 public static byte[] getTerminalAuthBytes( String tId, String tPass, BigInteger cChallenge ){    	
	    ByteBuffer b = ByteBuffer.allocate(16);
	   	b.put(tId.getBytes());
	   	BigInteger bi = calculateTerminalAuth(tId,tPass,cChallenge);
	   	b.putInt(Integer.reverseBytes((int) c_uint32(hash64_low32(bi))));
	   	b.putInt(Integer.reverseBytes((int) c_uint32(hash64_high32(bi))));
	   	
	   	return b.array();
	 }
	 
	 public static byte[] getChallengeBytes(BigInteger cChallenge){
		 ByteBuffer b = ByteBuffer.allocate(8);
		 b.putInt(Integer.reverseBytes((int) c_uint32(hash64_low32(cChallenge))));
		 b.putInt(Integer.reverseBytes((int) c_uint32(hash64_high32(cChallenge))));
		 
		 return b.array();
	 }

	 public static long hash64_high32( BigInteger v ) {
			return v.shiftRight(32).longValue();
	 }

	 /**
	  * Subtracting v with its low 32 bits cleared leaves v mod 2^32, which falls in 0..0xFFFFFFFF
	  * even for negative v because shiftRight rounds toward negative infinity; c_uint32(-1) is
	  * 0xFFFFFFFF.
	  */
	 public static long hash64_low32( BigInteger v ) {
	        BigInteger b = v.shiftRight(32).shiftLeft(32);
	        return v.subtract(b).longValue();
	 }

	 public static BigInteger hash64_from32( long low, long high ) {
	        BigInteger b = BigInteger.ZERO;
	        b = b.add(BigInteger.valueOf(c_uint32(low)));
	        b = b.add(BigInteger.valueOf(c_uint32(high)).shiftLeft(32));
	        return b;
	 }

	 public static long c_uint32(long val) {
	        return hash64_low32(BigInteger.valueOf(val));
	 }

	 public static BigInteger hash64(String s) {
	        return hash64_combine( BigInteger.ZERO, s );
	 }

	 
	 /**
	  * Encrypts the running hash under a key whose first two words are v's low and high halves,
	  * with the other two left at 0, then XORs both the old hash and v into the result.
	  */
	 public static BigInteger hash64_combine( BigInteger hash, BigInteger v ){
	        long[] k = new long[4];
	        k[0] = hash64_low32(v);
	        k[1] = hash64_high32(v);
	        BigInteger b = hash64_encrypt( hash, k );
	        b = b.xor( hash );
	        b = b.xor( v );
	        return b;
	 }

	 public static BigInteger hash64_encrypt(BigInteger v, long[] k){
	        long y = hash64_low32(v);
	        long z = hash64_high32(v);
	        long sum = 0L;
	        // The int literal is negative and sign-extends into the long; c_uint32(delta) masks it
	        // back to its unsigned 32-bit value.
	        long delta = 0x9e3779b9;
	        int n = 32;

	        do {               
	            // Because + binds tighter than ^, this computes (shifts + z) ^ (sum + key word).
	            // The key word is picked by sum's low two bits here and by bits 11-12 in the z
	            // step; c_uint32 wraps every sum like unsigned 32-bit arithmetic.
	            y = c_uint32( y + ( ((c_uint32(z) << 4) ^ (c_uint32(z) >> 5)) + c_uint32(z) ^ c_uint32(sum) + c_uint32(k[(int)(c_uint32(sum) & 3)])) );
	            sum = c_uint32( sum + c_uint32(delta));
	            z = c_uint32(   z + ( ((c_uint32(y) << 4) ^ (c_uint32(y) >> 5)) + c_uint32(y) ^ c_uint32(sum) + c_uint32(k[(int)(c_uint32(sum) >> 11 & 3)])) );
	        } while (--n>0);
	        return hash64_from32(y, z);
	 }

	 /**
	  * Packs entries index through index+offset-1 in little-endian order, one byte position each,
	  * so {0x61, 0x62} gives 0x6261. Entries past the array end count as 0 but still take a
	  * position, and every entry must be 0..255 for the OR to stay within its byte.
	  */
	 public static BigInteger ShortArrayToUint64(short[] s, int index, int offset){
	 	BigInteger bi = BigInteger.ZERO;
		int b = 0;
		for(int i=index;i<index+offset;i++){
			if(i < s.length){
				BigInteger c1 = BigInteger.valueOf(s[i]);
				c1 = c1.shiftLeft(b*8);
				bi = bi.or(c1);
			}
			b++;
		}
		return bi;
	}
	 
	 public static BigInteger hash64_combine(BigInteger tmp_hash, String s) {
		StringBuffer sb = new StringBuffer(s);
		int n = sb.length();
		// one uChar per character plus the trailing 0xFF
		ShortBuffer sbuff = ShortBuffer.allocate(n+1);
		int i;
		for(i=0; i < sb.length(); i++){
			short o = (short)(sb.charAt(i) & 0xFF);
	        sbuff.put(o);
		}
		// add one 0xFF byte at the end of the string
		sbuff.put((short)0xFF);
		// one round per 8 uChars, counting the trailing 0xFF
		int m = ((n+1) / 8) + 1; 
		int first = 0;
		// Examples: "abc" takes one round with 0x636261 and never reads the 0xFF. With 7 chars the
		// second round uses 0, with 8 chars it uses 0xFF, with 9 chars it uses 0xFF alone, and the
		// empty string takes one round with 0xFF.
		for(i=0; i < m; i++, first+=8)
		{
		        BigInteger b = BigInteger.ZERO;
		    
		    if ((n - first) == 1)     // only one char left: use 0xFF
		    {
		        b = new BigInteger("255");
		    }
		    else if( (n - first) % 8 == 0 || (n - first) > 8)    // a full block of 8 chars
		    {
		    	b = ShortArrayToUint64(sbuff.array(),first,8);
		    }
		    else if((n - first) < 8)     // less than 8 characters in the array
		    {
		    	b = ShortArrayToUint64(sbuff.array(),first,n - first);
		    }

		        tmp_hash = hash64_combine(tmp_hash, b);
		}
		return hash64_combine(tmp_hash, BigInteger.valueOf(n));
	}

	
	public static short[] stringToUChar(String s) {
		int n = s.length();
		ShortBuffer sbuff = ShortBuffer.allocate(n);
		for(int i=0; i < n; i++){
			short o = (short)(s.charAt(i) & 0xFF);
	        sbuff.put(o);
		}
		return sbuff.array();
	}
	
	public static byte[] intToByteArray(int value) {
		return new byte[] {
				(byte)(value >>> 24),
				(byte)(value >>> 16),
				(byte)(value >>> 8),
				(byte)value};
    }
	
	public static int byteArrayToInt(byte[] b) 
	{
	// b[0] is left signed because the shift by 24 discards its sign-extended bits.
	return b[0] << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}
	
	public static int byteArrayToIntIndex(int index, byte[] b) 
	{
	return b[index] << 24 | (b[index+1] & 0xff) << 16 | (b[index+2] & 0xff) << 8 | (b[index+3] & 0xff);
	}
	
	/**
	 * Prints the most significant bit first, with a space after each group of 8 including the
	 * last; for 5, the last group is "00000101 ".
	 */
	public static String getBits(int value)
	{
	int displayMask = 1 << 31;
	StringBuffer buf = new StringBuffer(35);
	for (int c = 1; c <= 32; c++) {
	buf.append((value & displayMask) == 0 ? 0 : 1);
	value <<= 1;
	if (c % 8 == 0)
	    buf.append(' ');
	}
	
	return buf.toString();
	}
	
	/**
	 * Returns the unsigned integer value represented by the four big-endian bytes at the given index of the given buffer.
	 * An index that is not a multiple of 4 is replaced by 0.

	 * @param index Read bytes at this index and the three following.
	 * @param buf An array of at least 4 bytes.
	 * @return A long between 0 and 0xFFFFFFFF (0 and 4 294 967 295) inclusive.
	 */
	public static long byteArrayToUInt32(int index, byte[] buf) {
	    if (index % 4 != 0) {
	        index = 0;
	    }
	    
	    int firstByte = (0x000000FF & buf[index]);
	    int secondByte = (0x000000FF & buf[index + 1]);
	    int thirdByte = (0x000000FF & buf[index + 2]);
	    int fourthByte = (0x000000FF & buf[index + 3]);
	    // firstByte << 24 is a negative int for bytes 0x80 and above; the 0xFFFFFFFFL mask
	    // restores the unsigned value, so FF 00 00 00 gives 4278190080.
	    long anUnsignedInt = ((firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte))
	            & 0xFFFFFFFFL;
	    return anUnsignedInt;
	}
	
	public static String printHex(int val){
        String hexstr = Integer.toHexString(val);
        for(int z=hexstr.length();z<8;z++)
           hexstr = "0"+hexstr;
        return hexstr;
	}
	
	/**
	 * Prints uppercase with at least 4 digits and puts a minus before the magnitude, so -10 gives
	 * "-000A".
	 */
	public static String getIntHex(int val){
		return ((val>=0) ?
				String.format("%04X", val) :
				String.format("-%04X", -val));
	}
	
	public static byte[] zeroPaddedString(String s)
	{
	    // Rounds up to the next multiple of 4 strictly above the length, so there is always at
	    // least one zero byte: "abc" gives 4 bytes and "abcd" gives 8. This assumes getBytes
	    // yields one byte per char.
	    int pad_size = (s.length() / 4) + 1;
	    pad_size = 4 * pad_size;
	    ByteBuffer b = ByteBuffer.allocate(pad_size);
	    b.put(s.getBytes());
	    for(int i=s.length(); i < pad_size; i++)
	    {
	        b.put((byte)0x00);
	    }
	    
	    
	    return b.array();
	}
	
	public static String zeroUnPaddedString(byte[] d)
	{
		int unpad_size = 0;
		// Strips every trailing zero byte; an all-zero array yields an empty string.
		for(int i=d.length-1;(i>=0 && d[i] == '\0');i--){
			unpad_size++;
		}
	    
	    byte[] b = new byte[d.length-unpad_size];
	    
	    for(int i=0;i<b.length;i++){
	    	b[i] = d[i];
	    }
	    
	    return new String(b);
	}
	
	final static String HEXES = "0123456789ABCDEF";
	  public static String getHexFromByteArray( byte[] raw ) 
	  {
	    if ( raw == null ) {
	      return null;
	    }
	    final StringBuilder hex = new StringBuilder(2 * raw.length);
	    for ( final byte b : raw ) {
	      hex.
	        append(HEXES.charAt((b & 0xF0) >> 4)).
	        append(HEXES.charAt((b & 0x0F)));
	    }
	    return hex.toString();
	  }
	  
	  public static byte[] getByteArrayFromHexString(String s){
		  // An odd trailing character is ignored, and a non-hex pair makes parseInt throw
		  // NumberFormatException.
		  byte[] b = new byte[s.length()/2];
		  int v;
		  for(int i=0;i<b.length;i++){
			  v = Integer.parseInt(s.substring(i*2,(i*2)+2), 16);
			  b[i] = (byte)v;
		  }
		  return b;
	  }
	  
	  public static byte[] calculateDirectSlotAuth(String accXrep,BigInteger challenge, GameProtocolLoginAccount lacc){
		  byte[] tmp_ret = new byte[32];
		  byte[] chl;
		  byte[] tmp_ret2;
		  try {
			// A cached key is reused as the HMAC key. Otherwise one is derived with 16384
			// iterations and stored in lacc, so later calls skip that cost.
			if(lacc.getAuthKey() != null && lacc.getAuthKey().length > 0){
				System.arraycopy(lacc.getAuthKey(), 0, tmp_ret, 0, lacc.getAuthKey().length);
			}else{
				tmp_ret = HMAC_SHA256(lacc.getPassword().getBytes("UTF-8"),DS_AccountSalt(accXrep),16384);
				// Storing the AuthKey
				lacc.setAuthKey(tmp_ret);
			}
			  
			  chl = getChallengeBytes(challenge);
			  // The message is accXrep followed by the 8 challenge bytes; the copy length is
			  // accXrep.length(), so accXrep must encode to one byte per char.
			  tmp_ret2 = new byte[accXrep.length() + chl.length];
			  System.arraycopy(accXrep.getBytes(),0,tmp_ret2, 0, accXrep.length());
			  System.arraycopy(chl, 0, tmp_ret2, accXrep.length(), chl.length);
			  tmp_ret = HMAC_SHA256(tmp_ret,tmp_ret2,0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		  
		  return tmp_ret;
	  }
	  
	  /**
	   * Right-pads with underscores to 10 chars, so "ab" becomes "ab________"; a longer name comes
	   * back unchanged.
	   */
	  public static String DS_AccountXrep(String acc){
		  for(int i=acc.length();i<10;i++){
			  acc += "_";
		  }
		  
		  return acc;
	  }
	  
	  /**
	   * Appends the 4-byte big-endian block index 1 after the suffixed account bytes, which is the
	   * salt form PBKDF2 uses for its first block.
	   */
	  public static byte[] DS_AccountSalt(String acc){
		    String salt = acc + "@directslot.exe";
			int s_len = salt.length();
			byte[] b_salt = new byte[salt.length()+4];
			System.arraycopy(salt.getBytes(), 0, b_salt, 0, s_len);
			b_salt[s_len] = 0x0;
			b_salt[s_len + 1] = 0x0;
			b_salt[s_len + 2] = 0x0;
			b_salt[s_len + 3] = 0x01;
			return b_salt;
	  }
	  
	  public static byte[] DS_AccountSalt4(String acc){
		    String salt = acc + ".4@directslot.exe";
			int s_len = salt.length();
			byte[] b_salt = new byte[salt.length()+4];
			System.arraycopy(salt.getBytes(), 0, b_salt, 0, s_len);
			b_salt[s_len] = 0x0;
			b_salt[s_len + 1] = 0x0;
			b_salt[s_len + 2] = 0x0;
			b_salt[s_len + 3] = 0x01;
			return b_salt;
	  }
	  
	  /**
	   * Computes U1 = HMAC(password, to_crypt), then MACs the previous output each further round
	   * and XORs it into the digest, which matches one PBKDF2-HMAC-SHA256 block. Rounds of 0 or 1
	   * both return U1 alone.
	   */
	  public static byte[] HMAC_SHA256(byte[] password, byte[] to_crypt, int rounds) throws Exception{
		  byte[] digest = new byte[32];
		  
		String algorithm = "HmacSHA256";
		SecretKey key = new SecretKeySpec(password, algorithm);
		Mac mac = Mac.getInstance(algorithm);
		mac.init(key);
		mac.reset();
		mac.update(to_crypt);
		byte[] tmp = mac.doFinal();
		System.arraycopy(tmp, 0, digest, 0, tmp.length);
		long start = System.currentTimeMillis();
		for(int j=1;j<rounds;j++){
			tmp = mac.doFinal(tmp);
			for(int z=0;z<32;z++){
				digest[z] ^= tmp[z];
			}
		}
		Log.d("END ROUNDS TIME","mac took " + (System.currentTimeMillis() - start) + " millisecs");
		return digest;
	  }
}
