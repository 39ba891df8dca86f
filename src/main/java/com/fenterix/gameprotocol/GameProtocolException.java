/*
 * Carries a protocol error ID with an action code and a message. The one-argument constructor
 * starts from action 0 and a default message, then takes both values from the first
 * GameProtocolConst.errorExceptions entry whose error_id matches. The three-argument constructor
 * keeps the values it is given.
 */
package com.fenterix.gameprotocol;

public class GameProtocolException extends Exception {

	private final int error_id;
	private int error_action;
	private String error_message;
	private int error_reason;
	
	public GameProtocolException(int err_id){
		this.error_id = err_id;
		this.error_action = 0;
		this.error_message = "Unknow Error";
		this.error_reason = -1;
		// When no entry matches, the defaults set above stay in place.
		getExceptionDescription();
	}
	
	public GameProtocolException(int err_id, int err_act, String err_msg){
		this.error_id = err_id;
		this.error_action = err_act;
		this.error_message = err_msg;
	}
	
	private void getExceptionDescription(){
		for(int i=0;i<GameProtocolConst.errorExceptions.length;i++){
			if(GameProtocolConst.errorExceptions[i].error_id == this.error_id){
				this.error_action = GameProtocolConst.errorExceptions[i].error_action;
				this.error_message = GameProtocolConst.errorExceptions[i].error_message;
				break;
			}
		}
	}
	
	public int getErrorID(){
		return this.error_id;
	}
	
	public String getErrorMsg(){
		return this.error_message;
	}
	
	public int getErrorAction(){
		return this.error_action;
	}
}
