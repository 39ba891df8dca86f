/*
 * Checks the registration dialog that opens from the new-user button. Each test launches the app
 * and opens the form from the first dialog. `register` fills in and submits the form, waits for
 * the status layout and returns the title shown. The tests then check that title and what follows
 * it.
 */
package com.vellavex.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.vellavex.Device;
import com.vellavex.LobbyTestRunner;
import com.vellavex.lobby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(LobbyTestRunner.class)
public class RegisterTest {

	private Activity lobby;
	private View form;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		lobby = Device.launchApp().get();
		// The login dialog is showing at launch. Clicking its new-user button brings up the
		// registration dialog, so the form is fetched only after the click.
		Device.click(Device.dialog().getWindow().getDecorView(), R.id.btn_new_user);
		form = Device.dialog().getWindow().getDecorView();
	}

	private String register(String email, String password) throws InterruptedException {
		Device.type(form, R.id.ed_reg_email, email);
		Device.type(form, R.id.ed_reg_pass, password);
		Device.click(form, R.id.btn_register);
		// The registration finishes asynchronously. Reading the title before the status layout
		// becomes visible would give whatever was there before.
		Device.waitFor("the registration", () -> form.findViewById(R.id.reg_statusLayout).getVisibility() == View.VISIBLE);
		return Device.text(form, R.id.txtTitle);
	}

	@Test
	public void newAccountCanSignIn() throws Exception {
		assertEquals("Registration successfully", register("new.player@example.com", "s3cret"));
		Device.click(form, R.id.btn_reg_continue);
		View login = Device.dialog().getWindow().getDecorView();
		String account = Device.text(login, R.id.ed_user);
		// The account is passed as the assertion message, so a failed match shows the name that
		// was actually filled in.
		assertTrue(account, account.matches("AMU\\d{9}"));
		// Signing in with the new name and the password just registered proves the account exists
		// on the server.
		Device.signIn(lobby, account, "s3cret", false);
		assertEquals(account, Device.text(lobby.getWindow().getDecorView(), R.id.bottomAccountText));
	}

	@Test
	public void emptyFieldIsReported() throws Exception {
		assertEquals("Registration fields can't be empty", register("new.player@example.com", ""));
	}

	@Test
	public void refusedRegistrationCanBeTriedAgain() throws Exception {
		assertEquals("Registration failed", register("amu.player@example.com", "pw"));
		Device.click(form, R.id.btn_reg_tryagain);
		// After "try again" the button layout is visible again, so the same form can be submitted
		// once more.
		assertEquals(View.VISIBLE, form.findViewById(R.id.reg_buttonLayout).getVisibility());
	}
}
