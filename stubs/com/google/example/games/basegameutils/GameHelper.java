// Stand-in for the Play Games sign-in helper: signed in only when jumpmania.playGames is "signed-in".
package com.google.example.games.basegameutils;

import android.app.Activity;
import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	private final GoogleApiClient client;

	public GameHelper(Activity activity) {
		client = new GoogleApiClient("signed-in".equals(System.getProperty("jumpmania.playGames")));
	}

	public boolean isSignedIn() { return client.isConnected(); }

	public GoogleApiClient getApiClient() { return client; }
}
