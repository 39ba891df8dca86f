package standin;

import com.fenterix.gameprotocol.GameProtocolMath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vellavex.lobby.CasinoInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the casino's web server (outside code), at the PLAYERREG, HSCONF and member
 * addresses of local_andr.conf: registration, the casino check (HTTPS), the lobby configuration
 * as JSON and as the games.xml feed, and the files they name, all from StandIns' state and the
 * files in stubs/data/files.
 */
public final class CasinoWeb {

	public static final int HTTP_PORT = 18080;
	public static final int HTTPS_PORT = 18443;
	static final String FILES = "http://127.0.0.1:" + HTTP_PORT + "/files/";
	static final Set<String> withheld = new HashSet<String>();
	static final Set<String> brokenOff = new HashSet<String>();

	private CasinoWeb() {
	}

	static void start(SSLContext ctx) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
		http.createContext("/register", handler(new Page() {
			public String answer(HttpExchange ex, Map<String, String> form) {
				return register(form);
			}
		}));
		http.createContext("/conf/", handler(new Page() {
			public String answer(HttpExchange ex, Map<String, String> form) {
				return conf(ex.getRequestURI().getPath().substring("/conf/".length()), form);
			}
		}));
		http.createContext("/files/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String name = ex.getRequestURI().getPath().substring("/files/".length());
				Path f = StandIns.DATA.resolve("files").resolve(name);
				boolean refused, broken;
				synchronized (StandIns.class) {
					refused = withheld.contains(name);
					broken = brokenOff.contains(name);
				}
				if (broken && Files.exists(f)) {
					byte[] data = Files.readAllBytes(f);
					ex.sendResponseHeaders(200, 0);
					ex.getResponseBody().write(data, 0, data.length / 2);
					ex.getResponseBody().flush();
					throw new IOException("connection broken off");
				}
				send(ex, refused || name.contains("/") || !Files.exists(f) ? null : Files.readAllBytes(f));
			}
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		https.createContext("/", handler(new Page() {
			public String answer(HttpExchange ex, Map<String, String> form) {
				return casinoCheck(form);
			}
		}));
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
	}

	/** From now on the server refuses to hand out this file of stubs/data/files. */
	public static void withhold(String file) {
		synchronized (StandIns.class) {
			withheld.add(file);
		}
	}

	/** From now on the connection breaks off halfway through this file of stubs/data/files. */
	public static void breakOff(String file) {
		synchronized (StandIns.class) {
			brokenOff.add(file);
		}
	}

	static String register(Map<String, String> form) {
		String email = form.get("email"), pass = form.get("login_password"), hash = form.get("secure_hash");
		if (email == null || pass == null || hash == null) return "error=missing fields";
		try {
			String md5 = StandIns.hex("MD5", email.getBytes(StandardCharsets.UTF_8));
			byte[] expected = GameProtocolMath.HMAC_SHA256(md5.getBytes(StandardCharsets.UTF_8),
					GameProtocolMath.DS_AccountSalt4(pass), 10);
			if (!hash.equals(StandIns.hex(expected))) return "error=bad secure_hash";
		} catch (Exception e) {
			return "error=" + e;
		}
		StandIns.Account a = StandIns.register(email, pass);
		return a == null ? "error=e-mail already registered" : "result=" + a.name;
	}

	static String casinoCheck(Map<String, String> form) {
		String xrep = form.get("account_xrep"), hash = form.get("secure_hash");
		if (xrep == null || hash == null) return "error=missing fields";
		StandIns.Account a = StandIns.account(xrep);
		if (a == null || !hash.equals(new CasinoInfo(null, xrep, null).getLoginAuth())) return "error=unknown account";
		return "casino_id=" + a.casino + ";account_xrep=" + a.name;
	}

	/** "" with casino_id: the JSON configuration; "N/games.xml": the XML feed. */
	static String conf(String path, Map<String, String> query) {
		String id = path.isEmpty() ? query.get("casino_id") : path.replace("/games.xml", "");
		String[] casino = StandIns.casino(id == null ? "" : id);
		if (casino == null || !(path.isEmpty() || path.equals(id + "/games.xml"))) return null;
		String backHash;
		try {
			backHash = StandIns.hex("SHA-256", Files.readAllBytes(StandIns.DATA.resolve("files").resolve(casino[1])));
		} catch (IOException e) {
			return null;
		}
		if (path.isEmpty()) {
			JSONObject c = new JSONObject();
			JSONArray games = new JSONArray();
			try {
				c.put("background", FILES + casino[1]).put("background_hash", backHash).put("motd", casino[2]);
				for (String[] g : StandIns.games) {
					if (!g[0].equals(id)) continue;
					games.put(new JSONObject().put("game_id", Integer.parseInt(g[1])).put("name", g[2])
							.put("icon_url", FILES + g[5]).put("android_package", g[3])
							.put("android_package_ver", Integer.parseInt(g[4])).put("android_package_url", FILES + g[6]));
				}
				return new JSONObject().put("casino", c).put("games", games).toString();
			} catch (Exception e) {
				return null;
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lobby>\n");
		xml.append(tag("background", FILES + casino[1])).append(tag("back_hash", backHash))
				.append(tag("welcome_message", casino[2]));
		for (String[] g : StandIns.games) {
			if (!g[0].equals(id)) continue;
			xml.append("<game>").append(tag("game_id", g[1])).append(tag("game_client_id", g[1]))
					.append(tag("game_packet_name", g[3])).append(tag("game_ver", g[4]))
					.append(tag("game_apk_url", FILES + g[6])).append(tag("game_icon_url", FILES + g[5]))
					.append(tag("game_icon_ver", "0")).append("</game>\n");
		}
		return xml.append("</lobby>\n").toString();
	}

	private static String tag(String name, String text) {
		String t = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + t + "</" + name + ">\n";
	}

	private interface Page {
		/** The body to send, or null for 404. */
		String answer(HttpExchange ex, Map<String, String> form) throws IOException;
	}

	/** Reads the query and a form body into one map, and sends the page's answer. */
	private static HttpHandler handler(final Page page) {
		return new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> form = new HashMap<String, String>();
				parse(ex.getRequestURI().getRawQuery(), form);
				parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
				String body = page.answer(ex, form);
				send(ex, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
			}
		};
	}

	private static void parse(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, byte[] body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}
}
