package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.vellavex.billing.BillingHelper;
import com.vellavex.billing.BillingService;

/**
 * Stand-in for the app store's billing service (outside code), bound by BillingService. It says
 * billing is supported and answers every purchase unpaid (canceled), unless a test's own call
 * makes the next one paid or billing unsupported.
 */
public final class BillingStore extends Handler {

	private static boolean supported = true;
	private static boolean payNext;

	private BillingStore() {
		super(Looper.getMainLooper());
	}

	/** Makes the store available to bindService on the Robolectric device. */
	public static void install(Application app) {
		supported = true;
		payNext = false;
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BillingService.STORE_ACTION).setPackage(BillingService.STORE_PACKAGE),
				new ComponentName(BillingService.STORE_PACKAGE, BillingStore.class.getName()),
				new Messenger(new BillingStore()).getBinder());
	}

	/** A test's call: the next purchase is paid. */
	public static void payNext() {
		payNext = true;
	}

	/** A test's call: the store says billing is not supported. */
	public static void setSupported(boolean isSupported) {
		supported = isSupported;
	}

	@Override
	public void handleMessage(Message msg) {
		Message r = Message.obtain(null, msg.what);
		if (msg.what == BillingHelper.CHECK_BILLING_SUPPORTED) {
			r.arg1 = supported ? 1 : 0;
		} else if (msg.what == BillingHelper.REQUEST_PURCHASE) {
			r.arg1 = payNext ? BillingHelper.PURCHASED : BillingHelper.CANCELED;
			payNext = false;
			r.setData(msg.getData());
		}
		try {
			msg.replyTo.send(r);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
