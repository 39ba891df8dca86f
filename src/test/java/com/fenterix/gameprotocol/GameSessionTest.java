/*
 * Tests a game's protocol session against GameServer. setUp loads local_andr.conf into the
 * dispatcher and sets a direct-slot login. Each test then starts or checks the connection.
 * assertSession compares the game options and balance the server sends for that account. The cases
 * cover answers split into pieces, a failed sign-in retried by checkProtocolConnection after the
 * password is corrected, and a dropped connection restored the same way.
 */
package com.fenterix.gameprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vellavex.Device;
import com.vellavex.LobbyTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.GameServer;

@RunWith(LobbyTestRunner.class)
public class GameSessionTest {

	/** A game's own protocol line, as the game hands it to the library. */
	static class FruitStorm extends GameProtocol {
		FruitStorm() {
			super("424242", "Fruit Storm");
		}
	}

	private FruitStorm game;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		game = new FruitStorm();
		// The dispatcher takes the host and port for the account from this file, so it must load
		// before any connection.
		game.getDispatcher().searchLocationFile(Device.app(), "local_andr.conf");
		game.getLoginAcc().setNewLoginAccount("AMU000000001", "lucky7", "", GameProtocolConst.cmd_directslot_login);
		game.setLoginType(GameProtocolConst.cmd_directslot_login);
	}

	private void assertSession() {
		assertTrue(game.getIsGameProtocolOK());
		assertArrayEquals(new float[] { 0.05f, 0.25f }, game.getDenoms(), 0f);
		// Units follow the first denomination in hundredths: 0.05 gives 5, as the option parser
		// test shows with 0.02 and 1.00.
		assertEquals(5, game.getUnits());
		assertArrayEquals(new int[] { 1, 5, 9 }, game.getGameLinesLadder());
		assertArrayEquals(new int[] { 1, 5, 25 }, game.getBetLadder());
		assertEquals(1, game.getMinBET());
		assertEquals(25, game.getMaxBET());
		assertEquals("AMU", game.getCurrency());
		assertEquals(5000, game.getAccountBalance());
	}

	@Test
	public void sessionStartsWithGameOptions() throws Exception {
		game.startProtocolConnection();
		assertSession();
		game.doGetStartupMessage();
		assertEquals("Fresh fruit today", game.getStartupMessage());
	}

	@Test
	public void answersArrivingInPiecesAreReadWhole() throws Exception {
		// Replies now arrive split, and the session must still assemble each whole answer.
		GameServer.sendInPieces();
		game.startProtocolConnection();
		assertSession();
	}

	@Test
	public void failedStartIsRetriedByCheck() throws Exception {
		game.getLoginAcc().setNewLoginAccount("AMU000000001", "wrong", "", GameProtocolConst.cmd_directslot_login);
		try {
			game.startProtocolConnection();
			// fail sits inside try but throws AssertionError, which the catch below does not
			// swallow.
			fail("signed in with a wrong password");
		} catch (GameProtocolException expected) {
		}
		game.getLoginAcc().setNewLoginAccount("AMU000000001", "lucky7", "", GameProtocolConst.cmd_directslot_login);
		// The check starts a fresh session after the failed start, and it must yield the same
		// values as a first start.
		assertTrue(game.checkProtocolConnection());
		assertSession();
	}

	@Test
	public void lostConnectionIsRestoredByCheck() throws Exception {
		game.startProtocolConnection();
		GameServer.dropConnections();
		// Checking before the client notices the drop could find the connection still marked OK.
		Device.waitFor("the lost connection", () -> !game.getIsGameProtocolOK());
		assertTrue(game.checkProtocolConnection());
		// A deposit of 0 uses the restored connection before the session values are checked again.
		game.doDepositBill(0);
		assertSession();
	}
}
