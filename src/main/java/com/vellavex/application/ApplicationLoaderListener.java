/*
 * Callbacks the hosting context must implement; the login dialog casts its context to this type
 * and reports entered credentials through onConnectProtocol.
 */
package com.vellavex.application;

public interface ApplicationLoaderListener {
	public void onLoadResources();

	public void onLoadMainView();

	public void onGuestDialogClose(String id);

	public void onLoginDialogOpen();

	public void onConnectProtocol(String a, String p, int login_type,
			boolean to_store);

	public void onReconnectProtocol();
}
