package com.mellato.Android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.example.games.basegameutils.GameHelper;
import com.mellato.GameMain;
import com.mellato.GameMainFunc;
import com.mellato.core.Core;
import com.mellato.core.GameMainCanvas;
import com.mellato.core.OnlineScore;
import com.mellato.stubs.Interstitial;

/**
 * The game's Activity: shows the game view, runs GameMain on its own thread, hands it the keys
 * and tells it when the app leaves and comes back to the screen, saving the player's progress
 * when it leaves.
 */
public class Jumpmania extends Activity {
	private static Jumpmania instance;

	public boolean useGooglePlayScore;
	public GameHelper mHelper;
	public Interstitial interstitial;

	private GameMainCanvas canvas;
	private Thread gameThread;

	public static Jumpmania getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		mHelper = new GameHelper(this);
		useGooglePlayScore = mHelper.isSignedIn();
		interstitial = new Interstitial(this);
		setContentView(R.layout.main);
		canvas = (GameMainCanvas) findViewById(R.id.canvas);
		GameMain.getInstance().gameCanvas = canvas;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		GameMain game = GameMain.getInstance();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (game.winRef != null) {
				game.winRef.isBackPressed = true;
			}
			return true;
		}
		if (game.coreRef == null || game.coreRef.getKey(keyCode) == 0) {
			return super.onKeyDown(keyCode, event);
		}
		canvas.keyPressed(keyCode);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		GameMain game = GameMain.getInstance();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		if (game.coreRef == null || game.coreRef.getKey(keyCode) == 0) {
			return super.onKeyUp(keyCode, event);
		}
		canvas.keyReleased(keyCode);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		GameMain game = GameMain.getInstance();
		synchronized (canvas) {
			canvas.hideNotify();
			// progress exists once the resources are loaded
			if (game.hiddenLineData[3] == 1) {
				game.funcRef.saveConfig(game.onlineScoreRef.userLogin, false);
			}
		}
	}

	/**
	 * The window shows the laid-out view: showNotify reads its size and lets the game run, which
	 * starts then, so that the screen it sets itself up for has its size.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			synchronized (canvas) {
				canvas.showNotify();
			}
			if (gameThread == null) {
				gameThread = new Thread(GameMain.getInstance(), "game");
				gameThread.start();
			}
		}
	}

	@Override
	protected void onDestroy() {
		GameMain.getInstance().stillWorkFlag = false;
		try {
			if (gameThread != null) {
				gameThread.join(2000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (GameMain.getInstance().soundRef != null) {
			GameMain.getInstance().soundRef.stopSoundReal();
		}
		GameMain.killInstance();
		Core.killInstance();
		GameMainFunc.killInstance();
		OnlineScore.killInstance();
		GameMainCanvas.killInstance();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
