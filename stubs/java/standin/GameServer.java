package standin;

import com.fenterix.gameprotocol.GameProtocolConst;
import com.fenterix.gameprotocol.GameProtocolException;
import com.fenterix.gameprotocol.GameProtocolLoginAccount;
import com.fenterix.gameprotocol.GameProtocolMath;
import com.fenterix.gameprotocol.packet.GameProtocolPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the casino's game server (outside code): a TLS socket at server.AMU of
 * local_andr.conf that answers the game protocol's packets from the accounts and games that
 * StandIns holds. Packets are written and read with the protocol library's own packet classes.
 */
public final class GameServer {

	public static final int PORT = 19443;
	private static final List<Socket> open = new CopyOnWriteArrayList<Socket>();
	private static final SecureRandom random = new SecureRandom();
	static volatile boolean inPieces;

	private GameServer() {
	}

	static void start(SSLContext ctx) throws IOException {
		final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
				.createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		server.setEnabledProtocols(server.getSupportedProtocols());
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						open.add(s);
						new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}, "game-server-session").start();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}, "game-server");
		t.setDaemon(true);
		t.start();
	}

	/** From now on every answer goes out in 8-byte pieces, as a slow network delivers it. */
	public static void sendInPieces() {
		inPieces = true;
	}

	/** Closes every open connection, as a server restart would. */
	public static void dropConnections() throws IOException {
		for (Socket s : open) s.close();
		open.clear();
	}

	private static void serve(Socket s) {
		Session session = new Session();
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			byte[] head = new byte[16];
			while (true) {
				in.readFully(head);
				ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				int cid = h.getInt(), seq = h.getInt(), code = h.getInt();
				byte[] body = new byte[h.getInt()];
				in.readFully(body);
				GameProtocolPacket answer = session.answer(code, body).packet;
				answer.preparePacket(cid, seq);
				byte[] bytes = answer.getPacketBytes();
				for (int at = 0, next; at < bytes.length; at = next) {
					next = inPieces ? Math.min(at + 8, bytes.length) : bytes.length;
					out.write(bytes, at, next - at);
					out.flush();
					if (inPieces) Thread.sleep(5);
				}
			}
		} catch (Exception e) {
			// the client closed the connection or sent garbage: end the session
		} finally {
			open.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static final class Session {
		BigInteger challenge = BigInteger.ZERO;
		StandIns.Account account;
		String[] game;

		Answer answer(int code, byte[] body) throws GameProtocolException {
			GameProtocolPacket req = new GameProtocolPacket(code, body, null);
			if (code == GameProtocolConst.cmd_get_challenge) {
				int low = random.nextInt(), high = random.nextInt();
				challenge = GameProtocolMath.hash64_from32(low, high);
				return reply(code, low, high);
			}
			if (code == GameProtocolConst.cmd_directslot_login) return login(req, body);
			if (account == null) return reply(GameProtocolConst.response_not_logged_in);
			synchronized (StandIns.class) {
				switch (code) {
				case GameProtocolConst.cmd_balance:
					return reply(code, account.balance).str(account.currency);
				case GameProtocolConst.cmd_query_bill:
					return reply(code, req.packet_data.readInt(0));
				case GameProtocolConst.cmd_deposit_bill:
					account.balance += req.packet_data.readInt(0);
					return reply(code, account.balance);
				case GameProtocolConst.cmd_init:
					game = StandIns.game(req.packet_data.readString(0, body.length));
					return game == null ? reply(GameProtocolConst.response_handler_name_unknown) : reply(code);
				}
			}
			if (game == null) return reply(GameProtocolConst.response_not_initialized);
			switch (code) {
			case GameProtocolConst.cmd_get_protocol_options:
				String name = req.packet_data.readString(8, body.length - 8);
				String value = name.equals("denoms") ? game[7] : name.equals("allowed_lines") ? game[8] : null;
				if (value == null) return reply(GameProtocolConst.response_handler_name_unknown);
				return reply(code, 1, GameProtocolMath.zeroPaddedString(name).length).str(name)
						.ints(0, value.length()).str(value);
			case GameProtocolConst.cmd_set_units:
				return reply(GameProtocolConst.response_units_set).str(account.currency).ints(req.packet_data.readInt(0),
						Integer.parseInt(game[10]), Integer.parseInt(game[11]));
			case GameProtocolConst.cmd_query_bet_ladder:
				String[] ladder = game[9].split(" ");
				Answer a = reply(code, ladder.length);
				for (String b : ladder) a.ints(Integer.parseInt(b));
				return a;
			case GameProtocolConst.cmd_get_startup_message:
				return reply(code).str(game[12]);
			}
			return reply(GameProtocolConst.response_unknown_packet);
		}

		private Answer login(GameProtocolPacket req, byte[] body) throws GameProtocolException {
			String accXrep = req.packet_data.readString(16, body.length - 48);
			StandIns.Account a = StandIns.account(accXrep);
			if (a != null) {
				GameProtocolLoginAccount expected = new GameProtocolLoginAccount();
				expected.setNewLoginAccount(a.name, a.password, "", GameProtocolConst.cmd_directslot_login);
				byte[] auth = GameProtocolMath.calculateDirectSlotAuth(accXrep, challenge, expected);
				if (Arrays.equals(auth, Arrays.copyOfRange(body, body.length - 32, body.length))) {
					account = a;
					return reply(GameProtocolConst.response_login_successful, a.id, a.balance).str(a.currency);
				}
			}
			return reply(GameProtocolConst.response_login_failed);
		}
	}

	private static Answer reply(int code, int... values) throws GameProtocolException {
		return new Answer(code).ints(values);
	}

	/** An answer packet built with the library's own little-endian, zero-padded writer. */
	private static final class Answer {
		final GameProtocolPacket packet;

		Answer(int code) {
			packet = new GameProtocolPacket(code, new int[0]);
		}

		Answer ints(int... values) throws GameProtocolException {
			for (int v : values) packet.packet_data.writeInt(v);
			return this;
		}

		Answer str(String s) throws GameProtocolException {
			packet.packet_data.writeString(s);
			return this;
		}
	}
}
