package com.vellavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.security.Security;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.vellavex.lobby.R;

import standin.BillingStore;
import standin.StandIns;

/**
 * The Android device's part under Robolectric: TLS as Android allows it for this app, the
 * stand-in servers and store, launching the app and the activities it starts, and reading the
 * screen.
 */
public final class Device {

	private Device() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The JDK's TLS for the app and the stand-ins (with Robolectric's Conscrypt first, the
	 * stand-ins' SunJSSE server does not start in the sandbox), the stand-ins up with their seed
	 * state, the store installed.
	 */
	public static void setUp() throws Exception {
		Security.removeProvider("Conscrypt");
		StandIns.start();
		BillingStore.install(app());
	}

	/** Starts the manifest's launcher activity, as the home screen does. */
	public static ActivityController<? extends Activity> launchApp() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		ResolveInfo ri = app().getPackageManager().resolveActivity(main, 0);
		main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		// setup runs create, start and resume, as a launch does.
		return Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), main).setup();
	}

	/** Starts the activity that caller asked for with startActivityForResult over it; null when none. */
	public static ActivityController<? extends Activity> startNext(ActivityController<? extends Activity> caller)
			throws Exception {
		// Getting the intent consumes it, so the next call sees the next request.
		ShadowActivity.IntentForResult next = shadowOf(caller.get()).getNextStartedActivityForResult();
		if (next == null) return null;
		Class<? extends Activity> c = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Pause the caller, set up the child, then stop the caller, the order Android uses when
		// one activity opens over another.
		caller.pause();
		ActivityController<? extends Activity> child = Robolectric.buildActivity(c, next.intent).setup();
		caller.stop();
		return child;
	}

	/** Installs a game package at this version, with a launcher activity. */
	public static void installGame(String pkg, int version) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = version;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = pkg;
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// The activity and its MAIN/LAUNCHER filter let the package manager resolve the game's
		// launch intent.
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/** Runs the services the app asked to start, as Android would. */
	public static void runStartedServices() throws Exception {
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			if (i.getComponent() == null) continue; // a binding to another app's service
			Class<? extends android.app.Service> c = Class.forName(i.getComponent().getClassName())
					.asSubclass(android.app.Service.class);
			// Runs one start with flags 0 and start id 1.
			Robolectric.buildService(c, i).create().startCommand(0, 1);
		}
	}

	/** Brings caller back after child finished: restart, the child's result, resume. */
	public static void returnTo(ActivityController<? extends Activity> caller, Activity child) {
		returnTo(caller, child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	public static void returnTo(ActivityController<? extends Activity> caller, Intent request, int code, Intent data) {
		// The result is delivered between restart and resume, as Android does.
		caller.restart();
		shadowOf(caller.get()).receiveResult(request, code, data);
		caller.resume();
		idle();
	}

	public static void idle() {
		// Runs only the main-looper tasks that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and background work run until cond holds (20 s at most). */
	public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A latest dialog that has been dismissed counts as none.
		return d != null && d.isShowing() ? d : null;
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/** The user types account and password into the login dialog and presses Play. */
	public static void signIn(Activity lobby, String account, String password, boolean remember)
			throws InterruptedException {
		View d = dialog().getWindow().getDecorView();
		type(d, R.id.ed_user, account);
		type(d, R.id.ed_pass, password);
		((CheckBox) d.findViewById(R.id.cb_remember)).setChecked(remember);
		click(d, R.id.btn_play);
		waitForLobby(lobby);
	}

	/** Waits until the lobby's games show, or the sign-in failed. */
	public static void waitForLobby(final Activity lobby) throws InterruptedException {
		// Either outcome ends the wait. The caller has to check which one happened.
		waitFor("the lobby", () -> lobby.findViewById(R.id.MiddleBar).getVisibility() == View.VISIBLE
				|| text(lobby.getWindow().getDecorView(), R.id.lobbyMessageText).equals("Login Failed!!!"));
	}

	/** What the activity and any dialog over it show, one visible text a line. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + " ==\n");
		describe(a.getWindow().getDecorView(), sb);
		// The set drops a dialog shown more than once and keeps the showing order.
		for (Dialog d : new java.util.LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs())) {
			if (d.isShowing() && d.getWindow() != null) {
				sb.append("-- dialog --\n");
				describe(d.getWindow().getDecorView(), sb);
			}
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		// The latest toast stays reported until ShadowToast is reset.
		if (toast != null) sb.append("-- toast: ").append(toast.toString().trim()).append('\n');
		return sb.toString();
	}

	private static void describe(View v, StringBuilder sb) {
		// An invisible or gone view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().toString();
			// Checkboxes show only their state. Password fields are masked one star per character.
			if (v instanceof CheckBox) sb.append(((CheckBox) v).isChecked() ? "[x] " : "[ ] ").append('\n');
			else if (v instanceof EditText) sb.append("field: ").append(t.getTransformationMethod()
					instanceof PasswordTransformationMethod ? s.replaceAll(".", "*") : s).append('\n');
			else if (v instanceof Button) sb.append('[').append(s).append("]\n");
			else if (!s.trim().isEmpty()) sb.append(s.trim()).append('\n');
		}
		// Children of adapter views, such as the gallery, are left out.
		if (v instanceof ViewGroup && !(v instanceof android.widget.AdapterView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), sb);
		}
	}
}
