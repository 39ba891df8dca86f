package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in state for the outside servers (game server, casino web server): accounts, casinos and
 * games kept in memory, seeded from the data files in stubs/data. It starts both stand-ins once
 * at the addresses of the app's local_andr.conf on this machine.
 */
public final class StandIns {

	static final Path DATA = Paths.get("stubs", "data");

	static final class Account {
		String name, password, currency, email;
		int id, balance, casino;
	}

	static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	static final List<String[]> casinos = new ArrayList<String[]>();
	static final List<String[]> games = new ArrayList<String[]>();
	private static boolean started;

	private StandIns() {
	}

	/** Starts both servers once, then puts their state back to the seed data. */
	public static synchronized void start() throws Exception {
		if (!started) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			char[] pass = "changeit".toCharArray();
			try (FileInputStream in = new FileInputStream(DATA.resolve("server.p12").toFile())) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
			ctx.init(kmf.getKeyManagers(), null, null);
			ctx.createSSLEngine();
			GameServer.start(ctx);
			CasinoWeb.start(ctx);
			started = true;
		}
		reset();
	}

	static synchronized void reset() throws IOException {
		accounts.clear();
		for (String[] r : rows("accounts.txt")) {
			Account a = new Account();
			a.name = r[0];
			a.password = r[1];
			a.balance = Integer.parseInt(r[2]);
			a.currency = r[3];
			a.casino = Integer.parseInt(r[4]);
			a.email = r[5];
			a.id = accounts.size() + 1;
			accounts.put(a.name, a);
		}
		casinos.clear();
		casinos.addAll(rows("casinos.txt"));
		games.clear();
		games.addAll(rows("games.txt"));
		CasinoWeb.withheld.clear();
		CasinoWeb.brokenOff.clear();
		GameServer.inPieces = false;
	}

	/** The account an account_xrep names (the account padded with '_' to 10 characters). */
	static synchronized Account account(String xrep) {
		return accounts.get(xrep.replaceAll("_+$", ""));
	}

	/** A new AMU account for an e-mail not yet registered, or null. */
	static synchronized Account register(String email, String password) {
		int last = 0;
		for (Account a : accounts.values()) {
			if (a.email.equalsIgnoreCase(email)) return null;
			if (a.name.startsWith("AMU")) last = Math.max(last, Integer.parseInt(a.name.substring(3)));
		}
		Account a = new Account();
		a.name = String.format("AMU%09d", last + 1);
		a.password = password;
		a.currency = "AMU";
		a.casino = Integer.parseInt(casinos.get(0)[0]);
		a.email = email;
		a.id = accounts.size() + 1;
		accounts.put(a.name, a);
		return a;
	}

	static synchronized String[] casino(String id) {
		for (String[] c : casinos) if (c[0].equals(id)) return c;
		return null;
	}

	static synchronized String[] game(String name) {
		for (String[] g : games) if (g[2].equals(name)) return g;
		return null;
	}

	private static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split("\\|"));
		}
		return rows;
	}

	static String hex(String algorithm, byte[] data) {
		try {
			return hex(MessageDigest.getInstance(algorithm).digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
