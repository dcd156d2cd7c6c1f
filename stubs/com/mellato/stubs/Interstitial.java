// Stand-in for the interstitial-ad SDK: counts and reports each showing.
package com.mellato.stubs;

import android.app.Activity;

public class Interstitial {
	public int shown;

	public Interstitial(Activity activity) {}

	public void showInterstitial() {
		shown++;
		System.out.println("interstitial shown");
	}
}
