/*
 * Covers loading the lobby configuration from the casino web server named in `local_andr.conf`. It
 * checks the XML feed read by `GamesManager`, the background image cached on external storage and
 * compared by hash, and failures that must leave the lobby usable. It also checks the HTTPS casino
 * check in `CasinoInfo` and the JSON parser's errors. `setUp` loads the locations file before
 * every test, because each call here looks up server addresses through the dispatcher.
 */
package com.vellavex.gamemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.fenterix.gameprotocol.GameProtocolDispatcher;
import com.vellavex.Device;
import com.vellavex.LobbyTestRunner;
import com.vellavex.lobby.CasinoInfo;
import com.vellavex.lobby.LobbyProtocol;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.CasinoWeb;

@RunWith(LobbyTestRunner.class)
public class LobbyConfigTest {

	private LobbyProtocol protocol;
	private GameProtocolDispatcher dispatcher;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		protocol = new LobbyProtocol("1");
		dispatcher = protocol.getDispatcher();
		dispatcher.searchLocationFile(Device.app(), "local_andr.conf");
		assertTrue(dispatcher.loadLocationsFile());
	}

	@Test
	public void xmlFeedGivesGamesMessageAndCachedBackground() throws Exception {
		GamesManager gm = new GamesManager(Device.app());
		// Casino "7" has a feed with a welcome message, a background and three games.
		gm.loadConfig(dispatcher, "7");
		assertTrue(gm.getWelcomeMessage().startsWith("Welcome to Casino Seven!"));
		assertNotNull(gm.getBackgroundBitmap());
		gm.loadLobbyGames();
		assertEquals(3, gm.all_games.size());
		assertEquals("com.vellavex.fruitstorm", gm.all_games.get(1).getPackageName());
		assertEquals(2, gm.all_games.get(1).getVersion());
		// The second game is not installed, so it is offered for download and play.
		assertEquals(GamesManager.GameState.DOWNLOAD_PLAY, gm.all_games.get(1).getGameStatus());

		File cached = new File(Environment.getExternalStorageDirectory() + com.vellavex.lobby.IOOperation.DEFAULT_LOCATION, "back7.png");
		byte[] server = Files.readAllBytes(Paths.get("stubs/data/files/back7.png"));
		assertArrayEquals(server, Files.readAllBytes(cached.toPath()));

		// another hash: downloaded again
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		// The cached bytes no longer match the hash in the feed, so the background is fetched
		// again and the file is overwritten.
		gm.loadConfig(dispatcher, "7");
		assertArrayEquals(server, Files.readAllBytes(cached.toPath()));

		// matching SHA-256: the cached copy is used, though the server now refuses the file
		CasinoWeb.withhold("back7.png");
		gm.loadConfig(dispatcher, "7");
		assertNotNull(gm.getBackgroundBitmap());
		assertArrayEquals(server, Files.readAllBytes(cached.toPath()));

		// another hash and the file refused: the server's error does not overwrite the copy
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		gm.loadConfig(dispatcher, "7");
		// The refused download leaves the mismatched copy in place rather than writing the
		// server's error over it.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void failedDownloadsAndUnwritableStorageKeepTheLobby() throws Exception {
		// a file where the lobby's folder should be: nothing can be saved, images still come
		Files.write(Paths.get(Environment.getExternalStorageDirectory() + com.vellavex.lobby.IOOperation.DEFAULT_LOCATION), new byte[0]);
		GamesManager gm = new GamesManager(Device.app());
		gm.loadConfig(dispatcher, "7");
		assertNotNull(gm.getBackgroundBitmap());
		// no feed for casino 99: the games loaded before stay
		gm.loadConfig(dispatcher, "99");
		// an icon the server refuses: its game is left out
		CasinoWeb.withhold("gold.png");
		gm.loadLobbyGames();
		// The feed lists three games, and the game whose icon is refused is dropped, leaving two.
		assertEquals(2, gm.all_games.size());
	}

	@Test
	public void casinoCheckGivesCasinoIdOnlyForKnownAccount() throws Exception {
		protocol.getLoginAcc().setNewLoginAccount("AMU000000001", "lucky7", "", 10008);
		protocol.setLoginType(10008);
		// The known account is signed in to the game server before the casino check is posted.
		protocol.startProtocolConnection();
		CasinoInfo known = new CasinoInfo(Device.app(), "AMU000000001", "lucky7");
		assertTrue(known.postCasinoRequest(dispatcher, "AMU000000001", known.getLoginAuth()));
		assertEquals("7", known.getCasinoId());

		CasinoInfo unknown = new CasinoInfo(Device.app(), "AMU999999999", "x");
		assertFalse(unknown.postCasinoRequest(dispatcher, "AMU999999999", unknown.getLoginAuth()));
		// A refused check returns false and leaves the casino id at "0".
		assertEquals("0", unknown.getCasinoId());
	}

	@Test
	public void jsonParserRejectsMissingAndBadBodies() throws Exception {
		try {
			new LobbyJsonParser(Device.app(), dispatcher, "99").parse();
			fail("no configuration for casino 99");
		} catch (IOException expected) {
		}
		// Pointing the configuration address at an HTML page makes the parser receive a body that
		// is not JSON. The `JSONException` message then contains the page's markup.
		dispatcher.local_locations_str = "server.HSCONF=127.0.0.1:18080/files/news.html:80";
		dispatcher.loadLocationsFile();
		try {
			new LobbyJsonParser(Device.app(), dispatcher, "7").parse();
			fail("an HTML page is no configuration");
		} catch (JSONException expected) {
			assertTrue(expected.getMessage().contains("<html>"));
		}
	}
}
