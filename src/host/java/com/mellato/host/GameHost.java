package com.mellato.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mellato.Android.Jumpmania;
import com.mellato.Android.R;
import com.mellato.GameMain;
import com.mellato.core.GameMainCanvas;
import com.mellato.stubs.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the game under Robolectric: starts the stand-in servers and the Activity,
 * gives the view its surface, passes taps and keys, and writes the screen as PNG.
 */
public class GameHost {
	public final ActivityController<Jumpmania> controller;
	public final Jumpmania activity;

	public GameHost() {
		StubServers.start();
		// a device plays the music files; here each lasts a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(Jumpmania.class).setup();
		activity = controller.get();
		ShadowGameSurface.show(view());
		controller.windowFocusChanged(true);
	}

	public GameMainCanvas view() {
		return (GameMainCanvas) activity.findViewById(R.id.canvas);
	}

	public GameMain game() {
		return GameMain.getInstance();
	}

	/** Runs the main thread until the condition holds; false when ms pass first. */
	public boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (view()) {
				if (condition.getAsBoolean()) {
					return true;
				}
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(20);
		}
	}

	public void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A finger on (x, y) for holdMs. */
	public void tap(int x, int y, long holdMs) {
		long down = SystemClock.uptimeMillis();
		view().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		waitFor(() -> false, holdMs);
		view().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		waitFor(() -> false, 120);
	}

	/** A key held for holdMs. */
	public void key(int keyCode, long holdMs) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		waitFor(() -> false, holdMs);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		waitFor(() -> false, 120);
	}

	/** The next intent the game started, or null. */
	public Intent nextIntent() {
		return shadowOf(activity).getNextStartedActivity();
	}

	public void shot(String file) throws IOException {
		synchronized (view()) {
			try (OutputStream out = new FileOutputStream(file)) {
				ShadowGameSurface.screen(view()).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
