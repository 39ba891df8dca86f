/*
 * Callback that receives a protocol packet together with a GameProtocolException.
 */
package com.fenterix.gameprotocol;

import com.fenterix.gameprotocol.packet.GameProtocolPacket;

public interface GameProtocolReceiver {
	void onReceive(GameProtocolPacket data, GameProtocolException error);
}
