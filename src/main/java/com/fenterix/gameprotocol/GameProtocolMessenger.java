/*
 * Callback interface for incoming messages, keyed by an int code, and for reconnect results.
 */
package com.fenterix.gameprotocol;

public interface GameProtocolMessenger {
	void onMessageReceive(int what, String msg);
	void OnReconnectDone(boolean success);
}
