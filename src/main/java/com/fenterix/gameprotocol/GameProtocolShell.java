/*
 * Builds request packets for a game server session, sends each one synchronously through the
 * client protocol reached by casting this object to GameProtocol, and passes every reply to one
 * private parser that writes the results back onto that GameProtocol object. The challenge stored
 * from a challenge reply is mixed into the authentication bytes of all three login builders, so a
 * challenge request is expected before any login. Replies that arrive asynchronously go through
 * onReceive into the same parser. The parser branches only on the reply code, not on which request
 * was sent.
 */
package com.fenterix.gameprotocol;

import android.util.Log;

import com.fenterix.gameprotocol.packet.GameProtocolPacket;

import java.math.BigInteger;

public abstract class GameProtocolShell extends GameProtocolSingleton implements GameProtocolReceiver {
	
	private String terminalId = "";
	private String terminalPass = "";
	/**
	 * Replaced by the parser on each response_challenge reply and read by every login builder when
	 * it computes the authentication bytes.
	 */
	private BigInteger challenge = BigInteger.ZERO;


	/**
	 * uniqID must be a decimal integer string, because new BigInteger(String) throws
	 * NumberFormatException otherwise; the terminal id is derived once here and never changes.
	 */
	GameProtocolShell(String uniqID)
	{
		terminalId = GameProtocolMath.calculateTerminalId(new BigInteger(uniqID));
	}

	public String getTerminalID()
	{
		return terminalId;
	}

	protected void doGetChallenge() throws GameProtocolException
	{
		GameProtocolPacket rp;
		GameProtocolPacket p = new GameProtocolPacket(cmd_get_challenge, new int[]{response_challenge});
		
		// Marked as not needing a login, since the challenge is fetched before any login exists.
		p.packet_need_login = false;
		rp = ((GameProtocol) this).getClientProtocol().proceedPacket(p);

		GameProtocolShellParser(rp);		
	}
	protected void doFunLogin() throws GameProtocolException
	{
		GameProtocolPacket rp;
		// already logged in
		if(((GameProtocol) this).getClientProtocol().getIsLogin()){throw new GameProtocolException(SOCKET_ALREADY_CONNECTED);}
		// Unlike the other two login variants, the auth bytes go into the packet constructor here
		// rather than being appended to packet_data afterwards.
		GameProtocolPacket p = new GameProtocolPacket(cmd_fun_login, 
				GameProtocolMath.getTerminalAuthBytes(terminalId,terminalPass,  challenge),
				new int[]{response_login_successful});

		p.packet_need_login = false;
		rp = ((GameProtocol) this).getClientProtocol().proceedPacket(p);

		GameProtocolShellParser(rp);		
	}
	protected void doBillLogin() throws GameProtocolException
	{
		GameProtocolPacket rp;
		if(((GameProtocol) this).getClientProtocol().getIsLogin()){throw new GameProtocolException(SOCKET_ALREADY_CONNECTED);}
		GameProtocolPacket p = new GameProtocolPacket(cmd_bill_login, new int[]{response_login_successful});
		p.packet_data.writeBytes(GameProtocolMath.getTerminalAuthBytes(terminalId,terminalPass,  challenge));

		p.packet_need_login = false;
		rp = ((GameProtocol) this).getClientProtocol().proceedPacket(p);
		GameProtocolShellParser(rp);		
	}
	// RPC_SERVER_SLOT_LOGIN = 10008
	protected void doDirectSlotLogin() throws GameProtocolException{
		GameProtocolPacket rp;
		if(((GameProtocol) this).getClientProtocol().getIsLogin()){throw new GameProtocolException(SOCKET_ALREADY_CONNECTED);}
		GameProtocolPacket p = new GameProtocolPacket(cmd_directslot_login, new int[]{response_login_successful});
		// The payload order is auth bytes, then the transformed account string, then a second auth
		// block computed from that same string, the challenge and the login account.
		p.packet_data.writeBytes(GameProtocolMath.getTerminalAuthBytes(terminalId,terminalPass,  challenge));
		String accXREP = GameProtocolMath.DS_AccountXrep(((GameProtocol) this).getLoginAcc().getAccount());

		p.packet_data.writeString(accXREP);
		byte [] res = GameProtocolMath.calculateDirectSlotAuth(accXREP, challenge, ((GameProtocol) this).getLoginAcc());
		p.packet_data.writeBytes(res);
		p.packet_need_login = false;
		rp = ((GameProtocol) this).getClientProtocol().proceedPacket(p);
		GameProtocolShellParser(rp);		
	}
	/**
	 * Formats each byte as two uppercase hex digits, and negative bytes come out as their unsigned
	 * value; for example {0x0A, -1} gives "0AFF".
	 */
	public String printByteArrayToStringHex(byte[] ba){
		String ret = new String();
		for(int i = 0; i < ba.length; i++){
			ret += String.format("%02X", ba[i]);
		}
		return ret;
	}
	protected void doSelectGameProtocol() throws GameProtocolException
	{
		GameProtocolPacket rp;
		GameProtocolPacket p = new GameProtocolPacket(cmd_init, new int[]{response_init});

		// no game selected
		if("".equals(((GameProtocol) this).game_protocol_name)) {throw new GameProtocolException(SOCKET_PROTOCOL_NOT_SET);}
		p.packet_data.writeString(((GameProtocol) this).game_protocol_name);

		rp = ((GameProtocol) this).getClientProtocol().proceedPacket(p);
		GameProtocolShellParser(rp);

	}
	protected void doGetAccountBalance()  throws GameProtocolException {
		GameProtocolPacket rp =  ((GameProtocol) this).getClientProtocol().proceedPacket(
				new GameProtocolPacket(cmd_balance, new int[]{response_balance}));
		GameProtocolShellParser(rp);
		

	}
	


	private void doDepositTest(){
		try {
			((GameProtocol) this).getClientProtocol().proceedPacket(new GameProtocolPacket(cmd_test_deposit, new int[]{response_test_deposit}));
		} catch (GameProtocolException e1) {
			e1.printStackTrace();
		}
	}
	

	/**
	 * The payload is the amount in cents followed by the session currency string, e.g. 500 and the
	 * stored currency code.
	 */
	public void doQueryBill(int amount_cents) throws GameProtocolException
	{
		GameProtocolPacket rp;
		GameProtocolPacket p = new GameProtocolPacket(cmd_query_bill, new int[]{response_query_bill});

		p.packet_data.writeInt(amount_cents);
		p.packet_data.writeString(((GameProtocol) this).currency);

		rp = ((GameProtocol) this).getClientProtocol().proceedPacket(p);
		GameProtocolShellParser(rp);
	}
	
	/**
	 * An accepted reply makes the parser request the balance at once, so accountBalance is already
	 * refreshed when this returns.
	 */
	public void doDepositBill(int amount_cents) throws GameProtocolException
	{
		GameProtocolPacket rp;

		GameProtocolPacket p = new GameProtocolPacket(cmd_deposit_bill, new int[]{response_bill_accepted});

		p.packet_data.writeInt(amount_cents);
		p.packet_data.writeString(((GameProtocol) this).currency);

		rp = ((GameProtocol) this).getClientProtocol().proceedPacket(p);
		GameProtocolShellParser(rp);
	}

	protected void doSetServerUnits()  throws GameProtocolException {
		GameProtocolPacket rp = null;
		GameProtocolPacket p = new GameProtocolPacket(cmd_set_units, new int[]{response_units_set});

		// The reply, response_units_set, overwrites currency, units, minBET and maxBET with the
		// server's values.
		p.packet_data.writeInt(((GameProtocol) this).units);

		rp = ((GameProtocol) this).getClientProtocol().proceedPacket(p);
		GameProtocolShellParser(rp);
	}

	protected void  doQueryBetLadder()  throws GameProtocolException {
		GameProtocolPacket rp;
		rp = ((GameProtocol) this).getClientProtocol().proceedPacket(new GameProtocolPacket(cmd_query_bet_ladder, new int[]{response_bet_ladder}));
		GameProtocolShellParser(rp);
	}

	protected void doQueryLinesLadder()  throws GameProtocolException {
		GameProtocolPacket rp = null;
		String s = "allowed_lines";
		GameProtocolPacket p = new GameProtocolPacket(cmd_get_protocol_options, new int[]{response_protocol_options});
		
		// The option request layout is the option count, the name length, then the name bytes; the
		// parser reads the reply back in the same layout.
		p.packet_data.writeInt(1); //get only one option at a time;
		p.packet_data.writeInt(s.length());//string_size
		p.packet_data.writeString(s);
		rp = ((GameProtocol) this).getClientProtocol().proceedPacket(p);
		
		GameProtocolShellParser(rp);
	}
	protected void doQueryServerDenoms()  throws GameProtocolException {
		GameProtocolPacket rp = null;
		String s = "denoms";
		GameProtocolPacket p = new GameProtocolPacket(cmd_get_protocol_options, new int[]{response_protocol_options});

		p.packet_data.writeInt(1); 
		p.packet_data.writeInt(s.length());//string_size
		p.packet_data.writeString(s);		
		rp = ((GameProtocol) this).getClientProtocol().proceedPacket(p);
		GameProtocolShellParser(rp);
	}


	protected void doGetStartupMessage() throws GameProtocolException
	{
		GameProtocolPacket rp;

		rp = ((GameProtocol) this).getClientProtocol().proceedPacket(new GameProtocolPacket(cmd_get_startup_message, 
				new int[]{response_startup_message}));

		GameProtocolShellParser(rp);		
	}
	
	/**
	 * The int reads take word indices and the string reads take byte offsets: in the login reply,
	 * two ints at words 0 and 1 are followed by a currency string at byte 8. Exceptions are caught
	 * at the end and never reach the caller.
	 */
	private void GameProtocolShellParser(GameProtocolPacket rp) throws GameProtocolException
	{
		try {
			if(rp != null)
			{
				switch(rp.packet_code)
				{
				case response_bet_ladder:
					//read bet_ladder
					int bet_ladder_size = rp.packet_data.readInt(0);
					// The declared size has to fit into the packet's 4-byte words, so a packet_len
					// of 40 allows at most 10 entries; otherwise betLadder is left as it was.
					if (bet_ladder_size < 0 || bet_ladder_size > rp.packet_len / 4) {
						Log.d("TAG PROTO ", "Invalid bet ladder size: " + bet_ladder_size);
						break;
					}
					((GameProtocol) this).betLadder = new int[bet_ladder_size];
					for (int i = 0 ; i < bet_ladder_size; i++){
						((GameProtocol) this).betLadder[i] = rp.packet_data.readInt(i+1);
					}
					break;
				case response_challenge:
					// Two 32-bit words are combined into the 64-bit challenge used by the login
					// builders.
					challenge = GameProtocolMath.hash64_from32(
							rp.packet_data.readInt(0),
							rp.packet_data.readInt(1));
					break;
 

				case response_login_successful:
					((GameProtocol) this).getClientProtocol().setIsLogin(cmd_fun_login);
					((GameProtocol) this).accountID = rp.packet_data.readInt(0);
					((GameProtocol) this).accountBalance = rp.packet_data.readInt(1);
					((GameProtocol) this).currency = rp.packet_data.readString(8, 4); //currency
					break;
				case response_balance:
					//RPC_SERVER_GET_BALANCE_ACK              = 2;
					((GameProtocol) this).accountBalance = rp.packet_data.readInt(0);
					((GameProtocol) this).accountCurrency = rp.packet_data.readString(4, 4); //currency
					break;
				case response_units_set:
					//RPC_SERVER_QUERY_SLOT_PARAMS_ACK        = 3,
					((GameProtocol) this).currency = rp.packet_data.readString(0, 4);
					((GameProtocol) this).units     = rp.packet_data.readInt(1);
					((GameProtocol) this).minBET    = rp.packet_data.readInt(2);
					((GameProtocol) this).maxBET    = rp.packet_data.readInt(3);
					break;
				case response_startup_message:
					((GameProtocol) this).startupMessage =  rp.packet_data.readString(0, rp.packet_len);
					break;
					
				case response_bill_accepted:
					// Sends a balance request from inside the parser, so its reply is parsed
					// recursively before this case finishes.
					doGetAccountBalance();
					break;
				case response_denom_table:
					Log.d("TAG PROTO ", " Query Bill byte 0:" + rp.packet_response_codes[0]);
					break;
				case response_protocol_options:
					int option_nums = rp.packet_data.readInt(0);
					int follow_size = rp.packet_data.readInt(1);
					String option = rp.packet_data.readString(8, follow_size);
					// For "allowed_lines" (13 bytes) this reads the ladder size at word 13/4+3 =
					// 6, and the value string starts at byte (3+4)*4 = 28; for "denoms" (6 bytes)
					// these are word 4 and byte 20.
					int ladder_size = rp.packet_data.readInt(follow_size/4 + 2 + 1);
					if( option.equals("allowed_lines")){
					String lines_l = rp.packet_data.readString((follow_size/4 + 2 + 2)*4 ,ladder_size);
					Log.d("TAG PROTO ", " ANS opt_num = "+option_nums+ " follow_size = "+follow_size+ " opt_name= " + option   +" ladder_size = "+ladder_size + " lines_l = "+lines_l);
						if(ladder_size>0){
							// Trimming and splitting on runs of spaces turns "1 5 10 " into
							// {1,5,10}; a non-numeric field throws NumberFormatException, which
							// the catch below turns into a null allowed_lines.
							String [] fields = lines_l.trim().split("\\ +");
							((GameProtocol) this).allowed_lines = new int[fields.length];
							for(int i=0; i<fields.length; i++) {
								((GameProtocol) this).allowed_lines[i] = Integer.parseInt(fields[i]);
							} //end for
							shellSort(((GameProtocol) this).allowed_lines, ((GameProtocol) this).allowed_lines.length);
						}
					} //end if allowed_lines
					 if( option.equals("denoms")){
							String denoms = rp.packet_data.readString((follow_size/4 + 2 + 2)*4 ,ladder_size);
							// This splits on single spaces, so an empty or malformed field fails
							// to parse and the whole table falls back to {1.00}.
							String [] fields = denoms.split("\\ ");
							((GameProtocol) this).allowed_denoms = new float[fields.length];
							for(int i=0; i<fields.length; i++) {
								try{((GameProtocol) this).allowed_denoms[i] = Float.parseFloat(fields[i]);
								Log.d("TAG PROTO ", "Set denom: "+((GameProtocol) this).allowed_denoms[i]);}
								catch(Exception e){
									Log.d("TAG PROTO ", "Set denom failed : ");
									((GameProtocol) this).allowed_denoms = new float[1];
									((GameProtocol) this).allowed_denoms[0] = (float) 1.00;
									break;
								}
							}
							((GameProtocol) this).units = (int)(((GameProtocol) this).allowed_denoms[0]*100);
						}//end denoms
					break;
				}//end switch
			}//end if packet not null
		} catch (GameProtocolException | NumberFormatException e) {
	        ((GameProtocol) this).allowed_lines = null;
			e.printStackTrace();
		}
	}
	
	/**
	 * Replies delivered together with an exception are dropped without being parsed.
	 */
	@Override
	public void onReceive(GameProtocolPacket rp, GameProtocolException ex)
	{
		if(ex == null) {
			try {
				GameProtocolShellParser(rp);
			} catch (GameProtocolException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs gap passes of 3 and then 1: 3/2 is 1, and 1/2 is 0, which ends the loop. The final
	 * gap-1 pass is a plain insertion sort, so the result is ascending; array_size must not exceed
	 * numbers.length.
	 */
	void shellSort(int[] numbers, int array_size)
	{
	  int i, j, increment, temp;

	  increment = 3;
	  while (increment > 0)
	  {
	    for (i=0; i < array_size; i++)
	    {
	      j = i;
	      temp = numbers[i];
	      while ((j >= increment) && (numbers[j-increment] > temp))
	      {
	        numbers[j] = numbers[j - increment];
	        j = j - increment;
	      }
	      numbers[j] = temp;
	    }
	    if (increment/2 != 0)
	      increment = increment/2;
	    else if (increment == 1)
	      increment = 0;
	    else
	      increment = 1;
	  }
	}
	
}
