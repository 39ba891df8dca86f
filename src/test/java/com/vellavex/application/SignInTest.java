/*
 * Covers the lobby's sign-in flow through `Device` helpers and the `GameServer` test server. It
 * covers the login dialog shown at launch, how balances are displayed, failed logins, and storing
 * the account with remember-me. It also covers the back key in the dialog and in the lobby,
 * changing account, and signing in again after the server drops the connection. Tests that call
 * `launchApp` twice destroy the first activity in between. The second launch then sees whatever
 * the first one left in the app's files.
 */
package com.vellavex.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import com.fenterix.gameprotocol.GameProtocolLoginAccount;
import com.vellavex.Device;
import com.vellavex.LobbyTestRunner;
import com.vellavex.lobby.R;
import com.vellavex.lobby.crypt.DecryptResources;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

@RunWith(LobbyTestRunner.class)
public class SignInTest {

	/**
	 * The tests expect this account to sign in with a whole balance of 5000.
	 */
	static final String AMU = "AMU000000001", AMU_PASS = "lucky7";

	@Before
	public void setUp() throws Exception {
		Device.setUp();
	}

	private static String shown(Activity a, int id) {
		return Device.text(a.getWindow().getDecorView(), id);
	}

	private static View loginDialog() {
		return Device.dialog().getWindow().getDecorView();
	}

	@Test
	public void startShowsLoginOverHiddenLobbyAndNewUserOnlyFirstTime() throws Exception {
		ActivityController<? extends Activity> first = Device.launchApp();
		Activity lobby = first.get();
		assertEquals(View.INVISIBLE, lobby.findViewById(R.id.TopBar).getVisibility());
		assertEquals(View.INVISIBLE, lobby.findViewById(R.id.MiddleBar).getVisibility());
		assertEquals("", Device.text(loginDialog(), R.id.ed_user));
		assertEquals("", Device.text(loginDialog(), R.id.ed_pass));
		assertEquals(View.VISIBLE, loginDialog().findViewById(R.id.btn_new_user).getVisibility());
		// The new-user button is shown only on the first launch, so a second launch must see it
		// hidden.
		first.pause().stop().destroy();

		Device.launchApp();
		assertEquals(View.INVISIBLE, loginDialog().findViewById(R.id.btn_new_user).getVisibility());
	}

	@Test
	public void signInShowsWholeAmuBalanceAndAccount() throws Exception {
		Activity lobby = Device.launchApp().get();
		Device.signIn(lobby, AMU, AMU_PASS, false);
		assertEquals("5000", shown(lobby, R.id.lobbyBalanceText));
		assertEquals(AMU, shown(lobby, R.id.bottomAccountText));
		assertNull(Device.dialog());
	}

	@Test
	public void otherCurrencyBalanceShowsCentsAndCurrency() throws Exception {
		Activity lobby = Device.launchApp().get();
		Device.signIn(lobby, "EUR000000001", "euro22", false);
		// The expected text is built with `String.format`, so its decimal separator follows the
		// JVM's default locale rather than a fixed character.
		assertEquals(String.format("%.2f EUR", 1234.56f), shown(lobby, R.id.lobbyBalanceText));
	}

	@Test
	public void wrongPasswordFailsAndOpensDialogAgain() throws Exception {
		Activity lobby = Device.launchApp().get();
		// a device without a mobile radio
		shadowOf((ConnectivityManager) lobby.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Device.signIn(lobby, AMU, "wrong", false);
		assertEquals("Login Failed!!!", shown(lobby, R.id.lobbyMessageText));
		// After a failed login the middle bar stays hidden and the dialog comes back with the
		// account already filled in.
		assertEquals(View.INVISIBLE, lobby.findViewById(R.id.MiddleBar).getVisibility());
		assertEquals(AMU, Device.text(loginDialog(), R.id.ed_user));
	}

	@Test
	public void backKeyInLoginDialogClosesApp() throws Exception {
		Activity lobby = Device.launchApp().get();
		// Back is sent to the dialog, not the activity, because the dialog holds focus over the
		// hidden lobby.
		Device.dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// `idle` runs the work posted by the key handler, so the activity's finishing state is
		// visible to the assertion.
		Device.idle();
		assertTrue(lobby.isFinishing());
	}

	@Test
	public void rememberedAccountIsStoredEncryptedAndSignsInOnNextStart() throws Exception {
		ActivityController<? extends Activity> first = Device.launchApp();
		Device.signIn(first.get(), AMU, AMU_PASS, true);
		byte[] stored = Files.readAllBytes(first.get().getFileStreamPath("a.txt").toPath());
		// Decoding as ISO-8859-1 maps every byte to exactly one character. Any file content
		// therefore decodes, and the check scans the raw bytes for the plain password.
		assertFalse(new String(stored, "ISO-8859-1").contains(AMU_PASS));
		first.pause().stop().destroy();

		Activity lobby = Device.launchApp().get();
		// The remembered account signs in on its own with no dialog to drive, so the test waits
		// for the lobby to appear.
		Device.waitForLobby(lobby);
		assertNull(Device.dialog());
		assertEquals(AMU, shown(lobby, R.id.bottomAccountText));
	}

	@Test
	public void uncheckedRememberMeStoresNothing() throws Exception {
		ActivityController<? extends Activity> first = Device.launchApp();
		Device.signIn(first.get(), AMU, AMU_PASS, false);
		first.pause().stop().destroy();

		Device.launchApp();
		assertEquals("", Device.text(loginDialog(), R.id.ed_user));
	}

	@Test
	public void changeAccountClearsStoredAccountAndDisconnects() throws Exception {
		Activity lobby = Device.launchApp().get();
		Device.signIn(lobby, AMU, AMU_PASS, true);
		Device.click(lobby.getWindow().getDecorView(), R.id.changeAccButton);
		assertEquals("Not signed in", shown(lobby, R.id.lobbyMessageText));
		assertEquals(View.INVISIBLE, lobby.findViewById(R.id.MiddleBar).getVisibility());
		assertNotNull(Device.dialog());
		GameProtocolLoginAccount stored = new GameProtocolLoginAccount();
		// The stored record is read back through the app's own decryption and account parser. An
		// empty account means changing account overwrote what remember-me had saved.
		stored.setLoginAccount(new DecryptResources(lobby, "com.vellavex.a", 0).decryptAuth("a.txt"));
		assertEquals("", stored.getAccount());
	}

	@Test
	public void backKeyOnLobbyAsksBeforeQuitting() throws Exception {
		Activity lobby = Device.launchApp().get();
		Device.signIn(lobby, AMU, AMU_PASS, false);
		lobby.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(Device.screen(lobby).contains("Do you want to quit?"));
		// The negative button dismisses the question and keeps the lobby open. Only the positive
		// button on the second try finishes it.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.idle();
		assertFalse(lobby.isFinishing());

		lobby.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertTrue(lobby.isFinishing());
	}

	@Test
	public void droppedConnectionSignsInAgain() throws Exception {
		final Activity lobby = Device.launchApp().get();
		Device.signIn(lobby, AMU, AMU_PASS, false);
		// meanwhile the account's balance changes on the server through another session
		com.vellavex.lobby.LobbyProtocol other = new com.vellavex.lobby.LobbyProtocol("1");
		// A second protocol object opens its own session for the same account. It deposits 250 and
		// disconnects, leaving the lobby's shown balance stale.
		other.getDispatcher().searchLocationFile(lobby, "local_andr.conf");
		other.getLoginAcc().setNewLoginAccount(AMU, AMU_PASS, "", 10008);
		other.setLoginType(10008);
		other.startProtocolConnection();
		other.doDepositBill(250);
		other.disconnectFromServer(true);

		// Dropping every connection makes the lobby sign in again. The new login reports 5000 +
		// 250 = 5250, which appears only after that asynchronous reconnect, hence the wait.
		GameServer.dropConnections();
		Device.waitFor("the new balance", () -> shown(lobby, R.id.lobbyBalanceText).equals("5250"));
	}
}
