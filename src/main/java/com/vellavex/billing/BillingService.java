/*
 * Binds to the store's billing service when created and passes each connect, disconnect and its
 * own destruction to BillingHelper.setStore. This is the only source of the helper's store
 * Messenger. onBind returns null, so this service offers no binding of its own.
 */
package com.vellavex.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Keeps the connection to the app store's billing service while the billing table is open and
 * hands it to BillingHelper.
 */
public class BillingService extends Service implements ServiceConnection {

	public static final String STORE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(STORE_ACTION).setPackage(STORE_PACKAGE), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		unbindService(this);
		// unbindService does not trigger onServiceDisconnected, so the store is cleared here.
		BillingHelper.setStore(null);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// A null binder clears the store, just as a disconnect does.
		BillingHelper.setStore(service == null ? null : new Messenger(service));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		BillingHelper.setStore(null);
	}
}
