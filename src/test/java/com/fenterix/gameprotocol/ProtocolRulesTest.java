/*
 * Checks the protocol library's rules without a server. It covers how the dispatcher maps an
 * account and login type to a location entry, and which error id each malformed packet header
 * raises. It also checks that a login account survives the hex round trip with non-ASCII text and
 * key bytes of any sign, and how the option parser handles line and denomination lists. The last
 * case checks that hash64 depends on a string's leading characters.
 */
package com.fenterix.gameprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenterix.gameprotocol.packet.GameProtocolPacket;
import com.vellavex.LobbyTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(LobbyTestRunner.class)
public class ProtocolRulesTest {

	private static GameProtocolDispatcher dispatcher(String conf) {
		GameProtocolDispatcher d = new GameProtocolDispatcher();
		// The location text is set directly and parsed by loadLocationsFile; asserting the load
		// makes each dispatcher test start from a loaded table.
		d.local_locations_str = conf;
		assertTrue(d.loadLocationsFile());
		return d;
	}

	@Test
	public void dispatcherPicksHostAndPortByAccountAndLoginType() {
		// The line "not a location" is skipped while the other entries still load.
		GameProtocolDispatcher d = dispatcher("server.AMU=amu.host:700\nmember.AMU=check.host:8443:443\n"
				+ "server.EUR=eur.host:701\nnot a location\nserver.@=fun.host:702\n"
				+ "server.PLAYERREG=reg.host/register:80\nserver.HSCONF=conf.host:8080/conf/:443");
		int direct = GameProtocolConst.cmd_directslot_login;
		// A 12-character AMU account takes server.AMU, so host amu.host and port 700.
		assertEquals("amu.host", d.getLocationHost("AMU000000001", direct));
		assertEquals(700, d.getLocationPort("AMU000000001", direct));
		// The member entry yields its host and first port, followed by HSCONF_URL.
		assertEquals("check.host:8443" + d.HSCONF_URL, d.getHSCHECKServer());
		// A short account still maps by its currency prefix to server.AMU.
		assertEquals("amu.host", d.getLocationHost("AMU12", direct));
		// a long account needs its currency's member entry
		assertEquals("", d.getLocationHost("EUR000000001", direct));
		// An unknown currency gives an empty host and port 0 rather than an error.
		assertEquals("", d.getLocationHost("XYZ000000001", direct));
		assertEquals(0, d.getLocationPort("XYZ000000001", direct));
		// Fun and bill logins ignore the account and use server.@, so even a null account gets
		// port 702.
		for (int login : new int[] { GameProtocolConst.cmd_fun_login, GameProtocolConst.cmd_bill_login }) {
			assertEquals("fun.host", d.getLocationHost("AMU000000001", login));
			assertEquals(702, d.getLocationPort(null, login));
		}
		// The port is split off at the last colon: "reg.host/register:80" gives host
		// "reg.host/register" and port 80, and "conf.host:8080/conf/:443" gives server
		// "conf.host:8080/conf/" and port 443.
		assertEquals("reg.host/register", d.getUserRegServer());
		assertEquals(80, d.getUserRegPort());
		assertEquals("conf.host:8080/conf/", d.getHSCONFServer());
		assertEquals(443, d.getHSCONFPort());

		GameProtocolDispatcher none = new GameProtocolDispatcher();
		none.local_locations_str = "nothing here";
		// Text with no valid entry fails to load.
		assertFalse(none.loadLocationsFile());
	}

	private static void assertRejected(int expected, int code, int len, int cid, int seq) {
		// The packet is built for connection id 1234 and sequence 1; each case then overwrites
		// code and length to form a bad header.
		GameProtocolPacket p = new GameProtocolPacket(1234, 1, new int[] { 2 });
		p.packet_code = code;
		p.packet_len = len;
		try {
			p.verifyPacket(cid, seq);
			fail("accepted code " + code);
		} catch (GameProtocolException e) {
			assertEquals(expected, e.getErrorID());
		}
	}

	@Test
	public void verifyPacketErrorCodes() throws Exception {
		// A header with matching id and sequence, code 2 and no data passes.
		GameProtocolPacket ok = new GameProtocolPacket(1234, 1, null);
		ok.packet_code = 2;
		ok.verifyPacket(1234, 1);
		// A different connection id gives -101, a sequence of -1 where 1 is expected gives -102,
		// codes 0 and 0x8001 give -103, and a negative code of -9985 comes back as its own error
		// id. A declared length of 2 or 4 gives -104.
		assertRejected(-101, 2, 0, 4321, 1);
		assertRejected(-101, 2, 0, 0x3ff, 1);
		assertRejected(-102, 2, 0, 1234, -1);
		assertRejected(-103, 0, 0, 1234, 1);
		assertRejected(-103, 0x8001, 0, 1234, 1);
		assertRejected(-9985, -9985, 0, 1234, 1);
		assertRejected(-104, 2, 2, 1234, 1);
		assertRejected(-104, 2, 4, 1234, 1);
	}

	@Test
	public void loginAccountRoundTripsThroughBytesAndHex() {
		GameProtocolLoginAccount a = new GameProtocolLoginAccount();
		a.setNewLoginAccount("AMU000000001", "lücky7€", "tök", 10008);
		byte[] key = new byte[32];
		// Key bytes run from -100 at i 0 to 117 at i 31, so both signs must survive the hex form.
		for (int i = 0; i < key.length; i++) key[i] = (byte) (i * 7 - 100);
		a.setAuthKey(key);
		GameProtocolLoginAccount b = new GameProtocolLoginAccount();
		b.setLoginAccountAsHexStr(a.getLoginAccountAsHexStr());
		assertEquals("AMU000000001", b.getAccount());
		assertEquals("lücky7€", b.getPassword());
		assertArrayEquals(key, b.getAuthKey());
		assertEquals(10008, b.getType());
		// Matching byte forms show the hex round trip loses nothing.
		assertArrayEquals(a.getLoginAccount(), b.getLoginAccount());
	}

	/**
	 * Builds a code 8 packet carrying one option (a count of 1, name length, name, 0, value
	 * length, values), then wraps its bytes as a received packet for onReceive.
	 */
	private static GameProtocolPacket option(String name, String values) throws GameProtocolException {
		GameProtocolPacket w = new GameProtocolPacket(8, new int[0]);
		w.packet_data.writeInt(1);
		// The name length written is the zero-padded size, not the plain name length.
		w.packet_data.writeInt(GameProtocolMath.zeroPaddedString(name).length);
		w.packet_data.writeString(name);
		w.packet_data.writeInt(0);
		w.packet_data.writeInt(values.length());
		w.packet_data.writeString(values);
		return new GameProtocolPacket(8, w.packet_data.getPacketData(), null);
	}

	@Test
	public void optionParserSortsLinesAndFallsBackOnBadDenoms() throws Exception {
		AnyGame g = new AnyGame();
		// Lines arrive unsorted and are stored ascending: "25 3 10 1" becomes {1, 3, 10, 25}.
		g.onReceive(option("allowed_lines", "25 3 10 1"), null);
		assertArrayEquals(new int[] { 1, 3, 10, 25 }, g.getGameLinesLadder());
		// A double space between numbers is tolerated.
		g.onReceive(option("allowed_lines", "9  1 5"), null);
		assertArrayEquals(new int[] { 1, 5, 9 }, g.getGameLinesLadder());
		// One non-number drops the whole ladder to null.
		g.onReceive(option("allowed_lines", "1 x"), null);
		assertNull(g.getGameLinesLadder());
		// Denominations 0.02 and 0.10 give units 2, taken from the first one in hundredths.
		g.onReceive(option("denoms", "0.02 0.10"), null);
		assertArrayEquals(new float[] { 0.02f, 0.10f }, g.getDenoms(), 0f);
		assertEquals(2, g.getUnits());
		// A bad denomination replaces the list with {1.00}, and units become 100.
		g.onReceive(option("denoms", "0.05 ten"), null);
		assertArrayEquals(new float[] { 1.00f }, g.getDenoms(), 0f);
		assertEquals(100, g.getUnits());
	}

	@Test
	public void hashTakesEveryBlockOfTheString() {
		// The strings differ only in their first character, so a hash that skipped the start of a
		// ten-character string would make them equal.
		assertNotEquals(GameProtocolMath.hash64("abcdefghij"), GameProtocolMath.hash64("zbcdefghij"));
	}

	static class AnyGame extends GameProtocol {
		AnyGame() {
			super("1");
		}
	}
}
