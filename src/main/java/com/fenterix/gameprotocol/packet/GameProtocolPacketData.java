/*
 * Holds a packet payload in one of two modes: read mode keeps a private copy of received bytes for
 * indexed reads, write mode appends values to a growing byte stream. Integers are byte-reversed on
 * both read and write, matching the packet header. Any failure inside a read or write, including
 * calling a write method on a read-mode object whose stream is null, or reading a write-mode
 * object whose data is null, is reported as a GameProtocolException with a read or write error
 * code.
 */
package com.fenterix.gameprotocol.packet;

import com.fenterix.gameprotocol.GameProtocolConst;
import com.fenterix.gameprotocol.GameProtocolException;
import com.fenterix.gameprotocol.GameProtocolMath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

// Protocol Packet

public final class GameProtocolPacketData {

	/** Packet Data Definition **/

	private byte[] data = null;

	static final int READ_MODE = 0;
	static final int WRITE_MODE = 1;

	private int data_mode;
	private int data_len;

	private final ByteArrayOutputStream pdbuffer_writer;
	private ByteArrayInputStream pdbuffer_reader;

	GameProtocolPacketData() {
		this.data_mode = WRITE_MODE;

		this.data_len = 0;

		pdbuffer_writer = new ByteArrayOutputStream();
	}

	GameProtocolPacketData(byte[] d) {
		pdbuffer_writer = null;

		this.data_mode = READ_MODE;

		this.data_len = 0;

		setPacketData(d);
	}

	public int getPacketDataSize() {
		switch (data_mode) {
		case READ_MODE:
			// Read mode reports the stored array length; write mode reports bytes appended so far.
			data_len = data.length;
			break;
		case WRITE_MODE:
			data_len = pdbuffer_writer.size();
			break;
		default:
			data_len = data.length;
			break;
		}

		return data_len;
	}

	public byte[] getPacketData() {
		// Read mode returns the stored array itself, not a copy.
		return ((data_mode == WRITE_MODE) ? pdbuffer_writer.toByteArray()
				: ((data_mode == READ_MODE) ? data : new byte[0]));
	}

	public void setPacketData(byte[] d) {
		// Copies the input so later changes to the caller's array don't alter the payload.
		data = new byte[d.length];
		System.arraycopy(d, 0, data, 0, d.length);

		data_len = this.data.length;

		pdbuffer_reader = new ByteArrayInputStream(data);
	}

	public int readInt(int pos) throws GameProtocolException {
		// pos counts 4-byte words, not bytes: pos 2 reads bytes 8..11.
		int i = pos * 4;

		try {
			return Integer.reverseBytes(GameProtocolMath.byteArrayToIntIndex(
					i, data));
		} catch (Exception e) {
			throw new GameProtocolException(GameProtocolConst.PACKET_CANT_READ);
		}
	}

	/**
	 * Unlike readInt, pos here is a byte offset; size bytes are copied then unpadded.
	 */
	public String readString(int pos, int size) throws GameProtocolException {
		try {
			byte[] r = new byte[size];

			System.arraycopy(data, pos, r, 0, size);

			return GameProtocolMath.zeroUnPaddedString(r);
		} catch (Exception e) {
			throw new GameProtocolException(GameProtocolConst.PACKET_CANT_READ);
		}
	}

	public void writeInt(int value) throws GameProtocolException {
		try {
			pdbuffer_writer.write(GameProtocolMath.intToByteArray(Integer
					.reverseBytes(value)));
		} catch (Exception e) {
			throw new GameProtocolException(GameProtocolConst.PACKET_CANT_WRITE);
		}
	}

	public void writeString(String str) throws GameProtocolException {
		try {
			pdbuffer_writer.write(GameProtocolMath.zeroPaddedString(str));
		} catch (Exception e) {
			throw new GameProtocolException(GameProtocolConst.PACKET_CANT_WRITE);
		}
	}

	public void writeBytes(byte[] b) throws GameProtocolException {
		try {
			pdbuffer_writer.write(b);
		} catch (Exception e) {
			throw new GameProtocolException(GameProtocolConst.PACKET_CANT_WRITE);
		}
	}
}
