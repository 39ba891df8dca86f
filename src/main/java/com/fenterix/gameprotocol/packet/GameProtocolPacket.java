/*
 * Builds and checks game protocol packets made of a 16-byte header (client id, sequence, code,
 * length) followed by a payload held in a GameProtocolPacketData. An outgoing packet is created
 * with a code and an empty writable payload; the caller fills the payload, then calls
 * preparePacket to stamp the id and sequence and serialize everything into one buffer read back by
 * getPacketBytes. Incoming packets are built around received bytes and checked with verifyPacket
 * and checkPacketResponseCode.
 */
package com.fenterix.gameprotocol.packet;

import com.fenterix.gameprotocol.GameProtocolConst;
import com.fenterix.gameprotocol.GameProtocolException;
import com.fenterix.gameprotocol.GameProtocolMath;

import java.nio.ByteBuffer;

// Protocol Packet

public final class GameProtocolPacket {

	public final static boolean PACKET_DEBUG = false;
	/**
	 * Four 4-byte header fields: client id, sequence, code and payload length.
	 */
	final static int packet_header_size = 16;

	public final GameProtocolPacketData packet_data;
	public int packet_cid = 0x0; // Client ID
	public int packet_seq = 0x0; // Sequence Number
	public int packet_code = 0x0; // Operation/Response Code
	public int packet_len = 0x0; // Data Size (bytes)

	/**
	 * Codes accepted as responses; must be non-null when the code is non-negative.
	 */
	public int[] packet_response_codes;

	public boolean packet_need_login;

	private ByteBuffer packet_bytes;

	/**
	 * Read-mode packet with an empty payload, so its data size is 0.
	 */
	public GameProtocolPacket(int cid, int seq, int[] resp_codes) {
		this.packet_cid = cid;
		this.packet_seq = seq;

		this.packet_response_codes = resp_codes;

		this.packet_need_login = true;

		this.packet_data = new GameProtocolPacketData(new byte[0]);
	}

	/**
	 * Read-mode packet; the payload is copied and its length taken from the array.
	 */
	public GameProtocolPacket(int code, byte[] data, int[] resp_codes) {
		this.packet_code = code;
		this.packet_need_login = true;

		this.packet_response_codes = resp_codes;

		this.packet_len = data.length;

		this.packet_data = new GameProtocolPacketData(data);
	}

	/**
	 * Write-mode packet whose payload is appended to through packet_data before preparePacket.
	 */
	public GameProtocolPacket(int code, int[] resp_codes) {
		this.packet_code = code;
		this.packet_need_login = true;

		this.packet_response_codes = resp_codes;

		this.packet_data = new GameProtocolPacketData();
	}

	private void createPacket() {
		// The length is recomputed from the payload so the header matches what is written; for
		// example 8 payload bytes give a 24-byte buffer.
		packet_len = this.packet_data.getPacketDataSize();

		int p_size = packet_header_size + packet_len;

		packet_bytes = ByteBuffer.allocate(p_size);

		// Header fields are written in little-endian order
		packet_bytes.put(GameProtocolMath.intToByteArray(
				Integer.reverseBytes(packet_cid)));

		packet_bytes.put(GameProtocolMath.intToByteArray(
				Integer.reverseBytes(packet_seq)));

		packet_bytes.put(GameProtocolMath.intToByteArray(
				Integer.reverseBytes(packet_code)));

		packet_bytes.put(GameProtocolMath.intToByteArray(
				Integer.reverseBytes(packet_len)));

		packet_bytes.put(this.packet_data.getPacketData());
	}

	public void preparePacket(int cid, int seq) {
		this.packet_cid = cid;
		this.packet_seq = seq;

		createPacket();
	}

	/**
	 * A negative code always counts as accepted; a non-negative one only if it appears in
	 * packet_response_codes.
	 */
	public boolean checkPacketResponseCode() {
		boolean code_state = false;

		if (packet_code >= 0x0) {
			for (int c = 0; c < packet_response_codes.length; c++) {
				if (packet_code == packet_response_codes[c])
					return true;
			}
		} else
			return true;

		return code_state;
	}

	public void verifyPacket(int resp_cid, int resp_seq)
			throws GameProtocolException {

		// Rejects ids in 2..0x3FF and any id differing from this packet's; for example 5 fails,
		// while 0x400 passes when it matches.
		if (((resp_cid != 0x0 && resp_cid != 0x1) && resp_cid < 0x400)
				|| resp_cid != packet_cid)
			throw new GameProtocolException(GameProtocolConst.PACKET_WRONG_ID);

		if (resp_seq < 0x0)
			throw new GameProtocolException(GameProtocolConst.PACKET_WRONG_SEQ);

		if (packet_code == 0x0 || packet_code > 0x8000
				|| packet_code < -0x8000)
			throw new GameProtocolException(GameProtocolConst.PACKET_WRONG_CODE);

		// Negative codes in -0x8000..-1 are raised as the exception's own code.
		if (packet_code < 0x0)
			throw new GameProtocolException(packet_code);

		// The length must be a multiple of 4 and equal the actual payload size.
		if (packet_len % 4 != 0)
			throw new GameProtocolException(GameProtocolConst.PACKET_WRONG_LEN);

		if (packet_len != packet_data.getPacketDataSize())
			throw new GameProtocolException(GameProtocolConst.PACKET_WRONG_LEN);
	}

	/**
	 * Only valid after preparePacket, since packet_bytes is assigned solely in createPacket.
	 */
	public byte[] getPacketBytes() {
		return packet_bytes.array();
	}
}
