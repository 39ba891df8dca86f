package standin;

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
			if (code == 9984) {
				int low = random.nextInt(), high = random.nextInt();
				challenge = GameProtocolMath.hash64_from32(low, high);
				return reply(code, low, high);
			}
			if (code == 10008) return login(req, body);
			if (account == null) return reply(-11);
			synchronized (StandIns.class) {
				switch (code) {
				case 2:
					return reply(code, account.balance).str(account.currency);
				case 9990:
					return reply(code, req.packet_data.readInt(0));
				case 9988:
					account.balance += req.packet_data.readInt(0);
					return reply(code, account.balance);
				case 1:
					game = StandIns.game(req.packet_data.readString(0, body.length));
					return game == null ? reply(-4) : reply(code);
				}
			}
			if (game == null) return reply(-3);
			switch (code) {
			case 8:
				String name = req.packet_data.readString(8, body.length - 8);
				String value = name.equals("denoms") ? game[7] : name.equals("allowed_lines") ? game[8] : null;
				if (value == null) return reply(-4);
				return reply(code, 1, GameProtocolMath.zeroPaddedString(name).length).str(name)
						.ints(0, value.length()).str(value);
			case 28672:
				return reply(3).str(account.currency).ints(req.packet_data.readInt(0),
						Integer.parseInt(game[10]), Integer.parseInt(game[11]));
			case 5:
				String[] ladder = game[9].split(" ");
				Answer a = reply(code, ladder.length);
				for (String b : ladder) a.ints(Integer.parseInt(b));
				return a;
			case 10007:
				return reply(code).str(game[12]);
			}
			return reply(-1);
		}

		private Answer login(GameProtocolPacket req, byte[] body) throws GameProtocolException {
			String accXrep = req.packet_data.readString(16, body.length - 48);
			StandIns.Account a = StandIns.account(accXrep);
			if (a != null) {
				GameProtocolLoginAccount expected = new GameProtocolLoginAccount();
				expected.setNewLoginAccount(a.name, a.password, "", 10008);
				byte[] auth = GameProtocolMath.calculateDirectSlotAuth(accXrep, challenge, expected);
				if (Arrays.equals(auth, Arrays.copyOfRange(body, body.length - 32, body.length))) {
					account = a;
					return reply(9985, a.id, a.balance).str(a.currency);
				}
			}
			return reply(-9985);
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
