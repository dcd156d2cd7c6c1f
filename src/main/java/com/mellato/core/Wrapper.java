package com.mellato.core;

import com.mellato.GameMain;
import com.mellato.Jumpmania;

/** Carries out what the game leaves to do after its loop ends: action 1 opens the more-games page. */
public class Wrapper {
	private final Jumpmania midlet;

	public Wrapper(Jumpmania midlet) {
		this.midlet = midlet;
	}

	public void startWrapper(int afterEndAction) {
		if (afterEndAction == 1) {
			midlet.platformRequest(GameMain.getInstance().MORE_GAMES_LINK);
		}
	}
}
