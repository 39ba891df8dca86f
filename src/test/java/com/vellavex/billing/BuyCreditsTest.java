/*
 * Covers the billing screen opened by clicking the lobby balance. `setUp` signs in with
 * remember-me, dismisses the welcome activity that starts first, and opens billing. `connectStore`
 * binds the billing service to `BillingStore`, which answers unpaid unless `payNext` was called.
 * `backInLobby` returns to the lobby, waits for it to sign in again and reads the balance. This
 * shows whether a purchase was deposited on the game server.
 */
package com.vellavex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.vellavex.Device;
import com.vellavex.LobbyTestRunner;
import com.vellavex.lobby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import standin.BillingStore;

@RunWith(LobbyTestRunner.class)
public class BuyCreditsTest {

	private ActivityController<? extends Activity> lobby;
	private Activity billing;
	private TableLayout table;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		lobby = Device.launchApp();
		// `backInLobby` only waits for the login dialog to go away, so the lobby has to sign in
		// again from the stored account without any typing.
		Device.signIn(lobby.get(), "AMU000000001", "lucky7", true);
		Activity welcome = Device.startNext(lobby).get();
		welcome.findViewById(R.id.WellcomeMessgeText).performClick();
		// The balance can be clicked only once the welcome activity is closed and the lobby is
		// resumed.
		Device.returnTo(lobby, welcome);
		Device.click(lobby.get().getWindow().getDecorView(), R.id.lobbyBalanceText);
		billing = Device.startNext(lobby).get();
		table = (TableLayout) billing.findViewById(R.id.billingTable);
	}

	private void connectStore() throws Exception {
		// Started services are not run on their own here. Running them binds the billing service
		// to the store, and `idle` delivers the store's replies.
		Device.runStartedServices();
		Device.idle();
	}

	private boolean checked(int row) {
		// Child 0 of the table is not an option, so option n is child n + 1, and its radio button
		// is that row's first child.
		return ((RadioButton) ((TableRow) table.getChildAt(1 + row)).getChildAt(0)).isChecked();
	}

	/** Back in the lobby, once it has signed in again: the balance shown. */
	private String backInLobby() throws InterruptedException {
		Device.returnTo(lobby, billing);
		Device.waitFor("the sign-in", () -> Device.dialog() == null);
		return Device.text(lobby.get().getWindow().getDecorView(), R.id.lobbyBalanceText);
	}

	@Test
	public void paidPurchaseIsDepositedOnTheGameServer() throws Exception {
		connectStore();
		// The table holds one leading row plus seven options.
		assertEquals(1 + 7, table.getChildCount());
		assertTrue(checked(4));
		table.getChildAt(1 + 6).performClick();
		// Clicking a row moves the check, so options 4 and 6 are never checked together.
		assertTrue(checked(6) && !checked(4));
		BillingStore.payNext();
		Device.click(billing.getWindow().getDecorView(), R.id.OKButton);
		assertTrue(billing.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());
		assertEquals(20000 + 2000, shadowOf(billing).getResultIntent().getIntExtra("PURCHASED_CREDITS", 0));
		// 5000 before the purchase plus the 22000 credits bought gives 27000.
		assertEquals("27000", backInLobby());
	}

	@Test
	public void unpaidPurchaseIsCanceled() throws Exception {
		connectStore();
		Device.click(billing.getWindow().getDecorView(), R.id.OKButton);
		assertTrue(billing.isFinishing());
		// The store answers canceled by default, which the screen passes on as `RESULT_CANCELED`
		// with nothing deposited.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).getResultCode());
		assertEquals("5000", backInLobby());
	}

	@Test
	public void cancelAndBackCloseWithoutDeposit() throws Exception {
		billing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(billing.isFinishing());
		assertEquals("5000", backInLobby());

		Device.click(lobby.get().getWindow().getDecorView(), R.id.lobbyBalanceText);
		billing = Device.startNext(lobby).get();
		Device.click(billing.getWindow().getDecorView(), R.id.billingCancel);
		assertTrue(billing.isFinishing());
		// The cancel button reports `RESULT_FIRST_USER`, which is told apart from a purchase the
		// store canceled.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(billing).getResultCode());
		assertEquals("5000", backInLobby());
	}

	@Test
	public void unsupportedBillingHidesOk() throws Exception {
		// This is set before connecting, so the store's answer to the support check is already
		// "not supported".
		BillingStore.setSupported(false);
		connectStore();
		Device.click(billing.getWindow().getDecorView(), R.id.OKButton);
		assertEquals(View.INVISIBLE, billing.findViewById(R.id.OKButton).getVisibility());
		assertTrue(!billing.isFinishing());
	}
}
