package com.vellavex;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start (README): launches it as Android would and prints the screen. With
 * -Daccount=... -Dpassword=... it signs in through the dialog as a user would and prints the
 * lobby, and the welcome screen when the app opens it.
 */
@RunWith(LobbyTestRunner.class)
public class LobbyStart {

	@Test
	public void start() throws Exception {
		Device.setUp();
		ActivityController<? extends Activity> app = Device.launchApp();
		Activity lobby = app.get();
		Device.idle();
		System.out.println(Device.screen(lobby));
		String account = System.getProperty("account");
		Dialog login = Device.dialog();
		// Without -Daccount, or with no login dialog showing, only the start screen is printed.
		if (account == null || login == null) return;
		// The password defaults to empty.
		Device.signIn(lobby, account, System.getProperty("password", ""), true);
		System.out.println(Device.screen(lobby));
		// The welcome screen prints only when the lobby started an activity over itself.
		ActivityController<? extends Activity> welcome = Device.startNext(app);
		if (welcome != null) System.out.println(Device.screen(welcome.get()));
	}
}
