// Stand-in for the Google Play services API client: only knows whether it is connected.
package com.google.android.gms.common.api;

public class GoogleApiClient {
	private final boolean connected;

	public GoogleApiClient(boolean connected) { this.connected = connected; }

	public boolean isConnected() { return connected; }
}
