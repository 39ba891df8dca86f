/*
 * Tests the lobby screen after sign-in. One test checks the casino background stretched over the
 * top bar, and that the gallery selection drives the message text. Another checks that each game's
 * icon follows the installed package version. The last checks that, on hdpi, the welcome activity
 * shows a scaled casino message, closes when tapped and does not open again. Device.setUp runs
 * before each test.
 */
package com.vellavex.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenterix.rollgallery.CustomGallery;
import com.vellavex.Device;
import com.vellavex.LobbyTestRunner;
import com.vellavex.lobby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(LobbyTestRunner.class)
public class LobbyTest {

	/**
	 * Indexed by game id, in the same order as the gallery's item ids.
	 */
	static final String[] GAMES = { "Lucky Reels", "Fruit Storm", "Gold Rush" };

	@Before
	public void setUp() throws Exception {
		Device.setUp();
	}

	private static String icon(CustomGallery g, int id) {
		// The adapter repeats the three games, so position GAMES.length + id is game id; for id -1
		// that is position 2, which wraps to game 2.
		ImageView v = (ImageView) g.getAdapter().getView(GAMES.length + id, null, g);
		// The shadow bitmap's description records its source drawable and bounds, and the tests
		// match on those.
		return shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getDescription();
	}

	@Test
	public void lobbyDrawsCasinoBackgroundAndFillsGallery() throws Exception {
		Activity lobby = Device.launchApp().get();
		Device.signIn(lobby, SignInTest.AMU, SignInTest.AMU_PASS, false);
		View top = lobby.findViewById(R.id.TopBar);
		assertEquals(View.VISIBLE, top.getVisibility());
		Bitmap back = ((BitmapDrawable) ((ImageView) lobby.findViewById(R.id.topBack)).getDrawable()).getBitmap();
		// Equal widths show the background was scaled to the bar.
		assertEquals(top.getWidth(), back.getWidth());
		// the casino's 64x16 background, stretched over the bar
		assertTrue(shadowOf(back).getDescription().contains("Rect(0, 0 - 64, 16)"));

		CustomGallery g = (CustomGallery) lobby.findViewById(R.id.iconGallery);
		// Positions wrap over the games: position 3 is id 0 and position 4 is id 1.
		assertEquals(0, g.getAdapter().getItemId(3));
		assertEquals(1, g.getAdapter().getItemId(4));
		TextView message = (TextView) lobby.findViewById(R.id.lobbyMessageText);
		// The message shows the selected game's name, and after moving the selection by one and
		// idling, the next game's name.
		assertEquals(GAMES[(int) g.getSelectedItemId()], message.getText().toString());
		g.setSelection(g.getSelectedItemPosition() + 1);
		Device.idle();
		assertEquals(GAMES[(int) g.getSelectedItemId()], message.getText().toString());
	}

	@Test
	public void gameStateFollowsInstalledVersion() throws Exception {
		// Lucky Reels at version 3 is expected to show a plain icon, Fruit Storm at 1 the update
		// icon, and the uninstalled Gold Rush the download icon.
		Device.installGame("com.vellavex.luckyreels", 3);
		Device.installGame("com.vellavex.fruitstorm", 1);
		Activity lobby = Device.launchApp().get();
		Device.signIn(lobby, SignInTest.AMU, SignInTest.AMU_PASS, false);
		CustomGallery g = (CustomGallery) lobby.findViewById(R.id.iconGallery);
		assertFalse(icon(g, 0).contains("drawable/gallery_"));
		assertTrue(icon(g, 1).contains("drawable/gallery_update"));
		assertTrue(icon(g, 2).contains("drawable/gallery_download"));
		assertTrue(icon(g, -1).contains("drawable/gallery_download"));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void welcomeScreenShowsCasinoMessageUntilTapped() throws Exception {
		ActivityController<? extends Activity> lobby = Device.launchApp();
		Device.signIn(lobby.get(), SignInTest.AMU, SignInTest.AMU_PASS, false);
		Activity welcome = Device.startNext(lobby).get();
		assertTrue(welcome instanceof WellcomeActivity);
		TextView text = (TextView) welcome.findViewById(R.id.WellcomeMessgeText);
		assertTrue(text.getText().toString().startsWith("Welcome to Casino Seven!"));
		// The welcome text carries exactly one link.
		assertEquals(1, text.getUrls().length);
		// The expected size is a default TextView's size times ScaleFactorY, within 0.01.
		float size = new TextView(welcome).getTextSize() * NobelGamingConst.ResourceScaler.ScaleFactorY(welcome);
		assertEquals(size, text.getTextSize(), 0.01f);
		text.performClick();
		// A tap on the text is enough to finish the welcome activity.
		assertTrue(welcome.isFinishing());
		Device.returnTo(lobby, welcome);
		// Nothing more starts after returning, so the welcome is shown once per sign-in.
		assertEquals(null, Device.startNext(lobby));
	}
}
