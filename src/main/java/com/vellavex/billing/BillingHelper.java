/*
 * Relays between the app and the store's billing service over Messengers, with all state static
 * and shared. BillingService supplies or clears the store's Messenger through setStore, and
 * instantiateHelper creates the reply Messenger on the main looper. send stamps every outgoing
 * message with that reply target. onStoreReply records whether billing is supported, or builds
 * latestPurchase and tells the completed handler. The support check goes out only once both the
 * store and the reply Messenger exist, so whichever of instantiateHelper and setStore runs second
 * sends it.
 */
package com.vellavex.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Talks to the app store's billing service through the Messenger that BillingService connects.
 * The store answers CHECK_BILLING_SUPPORTED with arg1 1 when billing works, and REQUEST_PURCHASE
 * with arg1 the purchase state and the product id in its data.
 */
public class BillingHelper {

	private static final String TAG = "BILLING_HELPER";
	public static final int CHECK_BILLING_SUPPORTED = 1;
	public static final int REQUEST_PURCHASE = 2;
	public static final String PRODUCT_ID = "productId";

	public static final int PURCHASED = 0;
	public static final int CANCELED = 1;

	/**
	 * Any purchaseState other than PURCHASED counts as not purchased.
	 */
	public static class Purchase {
		public final String productId;
		public final int purchaseState;

		Purchase(String productId, int purchaseState) {
			this.productId = productId;
			this.purchaseState = purchaseState;
		}

		public boolean isPurchased() {
			return purchaseState == PURCHASED;
		}
	}

	public static Purchase latestPurchase;

	private static Handler mCompletedHandler;
	private static Messenger mStore;
	private static boolean mBillingSupported;
	private static Messenger mReplyTo;

	public static void instantiateHelper(Context context) {
		// Created only once, with its handler on the main looper, so store replies are handled on
		// the main thread.
		if (mReplyTo == null) mReplyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onStoreReply(msg);
			}
		});
		// If the store connected first, setStore could not ask because there was no reply
		// Messenger yet, so the check is sent here.
		if (mStore != null) send(CHECK_BILLING_SUPPORTED, null);
	}

	public static void setCompletedHandler(Handler handler) {
		mCompletedHandler = handler;
	}

	public static boolean isBillingSupported() {
		return mBillingSupported;
	}

	static void setStore(Messenger store) {
		mStore = store;
		// A new or lost store counts as unsupported until it answers the check.
		mBillingSupported = false;
		if (mStore != null && mReplyTo != null) send(CHECK_BILLING_SUPPORTED, null);
	}

	public static void requestPurchase(Context context, String productId) {
		Bundle data = new Bundle();
		data.putString(PRODUCT_ID, productId);
		send(REQUEST_PURCHASE, data);
	}

	public static void stopService() {
		mCompletedHandler = null;
	}

	private static void send(int what, Bundle data) {
		// The message has no target handler; the store answers to replyTo.
		Message m = Message.obtain(null, what);
		m.replyTo = mReplyTo;
		if (data != null) m.setData(data);
		try {
			if (mStore != null) mStore.send(m);
		} catch (RemoteException e) {
			Log.e(TAG, "store unreachable", e);
			// Forgetting the store makes later sends skip until BillingService connects again.
			mStore = null;
			mBillingSupported = false;
		}
	}

	private static void onStoreReply(Message msg) {
		if (msg.what == CHECK_BILLING_SUPPORTED) {
			// Any arg1 other than 1 counts as unsupported.
			mBillingSupported = msg.arg1 == 1;
		} else if (msg.what == REQUEST_PURCHASE) {
			// latestPurchase is set even when no handler is registered; for example, arg1 CANCELED
			// (1) gives a Purchase whose isPurchased is false, and the handler then receives -1.
			latestPurchase = new Purchase(msg.getData().getString(PRODUCT_ID), msg.arg1);
			if (mCompletedHandler != null) {
				Message done = Message.obtain(mCompletedHandler);
				// 1: a confirmed transaction; below 0: canceled
				done.arg1 = latestPurchase.isPurchased() ? 1 : -1;
				done.sendToTarget();
			}
		}
	}
}
