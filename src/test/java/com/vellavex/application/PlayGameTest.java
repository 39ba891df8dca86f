/*
 * Tests what tapping a gallery game does once the lobby is signed in. setUp installs Lucky Reels
 * at version 3, signs in and closes the welcome screen, which puts the lobby back in front. An
 * installed game starts for result, with the account carried in LOGIN_STRING. A missing game is
 * downloaded from CasinoWeb into app.apk and handed to the package installer, and the
 * package-added broadcast then restarts the lobby. A failed download shows a toast and starts
 * nothing.
 */
package com.vellavex.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.fenterix.gameprotocol.GameProtocolLoginAccount;
import com.fenterix.rollgallery.CustomGallery;
import com.vellavex.Device;
import com.vellavex.LobbyTestRunner;
import com.vellavex.lobby.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.CasinoWeb;

@RunWith(LobbyTestRunner.class)
public class PlayGameTest {

	private ActivityController<? extends Activity> lobby;
	private CustomGallery gallery;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		Device.installGame("com.vellavex.luckyreels", 3);
		lobby = Device.launchApp();
		Device.signIn(lobby.get(), SignInTest.AMU, SignInTest.AMU_PASS, false);
		gallery = (CustomGallery) lobby.get().findViewById(R.id.iconGallery);
		Activity welcome = Device.startNext(lobby).get();
		welcome.findViewById(R.id.WellcomeMessgeText).performClick();
		// With the welcome closed, the next activity the lobby starts is the one a tap asks for.
		Device.returnTo(lobby, welcome);
	}

	private void tap(int gameId) {
		// Position 3 + gameId is that game in the adapter's repeat, and gameId is passed as the
		// item id.
		gallery.performItemClick(gallery.getAdapter().getView(3 + gameId, null, gallery), 3 + gameId, gameId);
		Device.idle();
	}

	@Test
	public void readyGameStartsWithLoginAndLobbySignsInWhenItReturns() throws Exception {
		tap(0);
		ShadowActivity.IntentForResult game = shadowOf(lobby.get()).getNextStartedActivityForResult();
		assertEquals("com.vellavex.luckyreels", game.intent.getComponent().getPackageName());
		GameProtocolLoginAccount login = new GameProtocolLoginAccount();
		// The extra is the hex form of the login account, parsed back here.
		login.setLoginAccountAsHexStr(game.intent.getStringExtra("LOGIN_STRING"));
		assertEquals(SignInTest.AMU, login.getAccount());
		assertEquals(SignInTest.AMU_PASS, login.getPassword());

		// the lobby's connection is closed while the game runs
		tap(0);
		// While the game runs, a second tap asks for a login instead of starting the game again.
		TextView message = (TextView) lobby.get().findViewById(R.id.lobbyMessageText);
		assertEquals("Please, login to your accout to play the game", message.getText().toString());
		assertNull(shadowOf(lobby.get()).getNextStartedActivityForResult());

		// The lobby is paused and stopped first, as a game covering it would cause, because
		// returnTo restarts it.
		lobby.pause().stop();
		Device.returnTo(lobby, game.intent, Activity.RESULT_CANCELED, null);
		Device.waitForLobby(lobby.get());
		// The tap is repeated on each poll until a start is recorded, because the lobby signs in
		// again in the background.
		Device.waitFor("the game again", () -> {
			tap(0);
			return shadowOf(lobby.get()).getNextStartedActivityForResult() != null;
		});
	}

	@Test
	public void missingGameIsDownloadedAndInstalled() throws Exception {
		tap(2);
		// The download runs in the background, so the test waits for the installer intent.
		Device.waitFor("the installer", () -> shadowOf(lobby.get()).peekNextStartedActivityForResult() != null);
		Intent installer = shadowOf(lobby.get()).getNextStartedActivityForResult().intent;
		File apk = lobby.get().getFileStreamPath("app.apk");
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(apk), installer.getData());
		// The saved package must match the served gold.apk byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/gold.apk")), Files.readAllBytes(apk.toPath()));

		// Android hands a receiver the activity that registered it (Robolectric: its base context)
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.vellavex.goldrush"));
		// Every receiver registered for the package-added intent gets it, with the lobby as
		// context.
		for (BroadcastReceiver r : shadowOf(Device.app()).getReceiversForIntent(added)) r.onReceive(lobby.get(), added);
		Device.idle();
		assertEquals("Installed successfully", ShadowToast.getTextOfLatestToast().toString().trim());
		Intent again = shadowOf(lobby.get()).getNextStartedActivity();
		assertEquals(LobbyActivity.class.getName(), again.getComponent().getClassName());
		// The restarted lobby is asked not to show the welcome screen again.
		assertFalse(again.getBooleanExtra("show_welcome", true));
	}

	private void assertDownloadFails(int gameId) throws InterruptedException {
		// Clearing toasts keeps an earlier failure toast from satisfying the wait.
		ShadowToast.reset();
		tap(gameId);
		Device.waitFor("the failure", () -> "Game Download Failed!".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// A failed download must not start the installer.
		assertNull(shadowOf(lobby.get()).getNextStartedActivityForResult());
	}

	@Test
	public void failedDownloadIsReportedAndNotInstalled() throws Exception {
		// the package file can't be written
		File blocked = new File(lobby.get().getFileStreamPath("app.apk"), "in-the-way");
		// app.apk becomes a directory holding a file, so it can't be opened as the package file.
		blocked.getParentFile().mkdirs();
		Files.write(blocked.toPath(), new byte[0]);
		assertDownloadFails(1);
		blocked.delete();
		// The next two cases make CasinoWeb fail a download: fruit.apk for game 1, then gold.apk
		// for game 2.
		CasinoWeb.breakOff("fruit.apk");
		assertDownloadFails(1);
		CasinoWeb.withhold("gold.apk");
		assertDownloadFails(2);
	}
}
