package com.mellato;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mellato.core.Window;
import com.mellato.host.GameHost;
import com.mellato.host.ShadowGameSurface;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Starts the game as a player does and drives it with keys and taps; the game runs on its own thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class)
public abstract class GameTest {
	protected GameHost host;

	@After
	public void stop() {
		if (host != null && !host.activity.isDestroyed()) {
			host.controller.pause().stop().destroy();
		}
	}

	protected GameMain g() {
		return GameMain.getInstance();
	}

	protected void await(String what, BooleanSupplier condition) {
		assertTrue(what, host.waitFor(condition, 20000));
	}

	/** Runs code while the game thread waits. */
	protected void sync(Runnable code) {
		synchronized (host.view()) {
			code.run();
		}
	}

	/** The next intent the game starts. */
	protected Intent awaitIntent() {
		Intent[] intent = new Intent[1];
		await("an intent", () -> (intent[0] = host.nextIntent()) != null);
		return intent[0];
	}

	protected int window() {
		return g().winRef.windowIndex;
	}

	protected void awaitWindow(int index) {
		await("window " + index, () -> g().loopMode != 201 && g().winRef != null && g().winRef.isActive && window() == index);
	}

	protected void key(int code) {
		host.key(code, 100);
	}

	/** Starts the Activity and waits for its first window. */
	protected void launch() {
		host = new GameHost();
		// loading every resource takes the longest step, and longer on a busy machine
		assertTrue("first window", host.waitFor(() -> g().loopMode == 2 && g().winRef != null && g().winRef.isActive, 60000));
	}

	/** A new player: the language and sound questions, then the main menu. */
	protected void toMenu() {
		launch();
		awaitWindow(25);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		awaitWindow(1);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		awaitWindow(2);
	}

	/** The main menu's first line, New game, up to play. */
	protected void startGame() {
		toMenu();
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		await("playing", () -> g().loopMode == 4 && !g().winRef.isActive);
	}

	/** Pauses, destroys and starts the Activity again, as a player leaving and coming back. */
	protected void restart() {
		host.controller.pause().stop().destroy();
		launch();
	}

	/** Taps the middle of the current window's line holding text, dragging it into view first. */
	protected void tapLine(String text) {
		int y = lineY(text), middle = g().deviceScreenHeight / 2;
		if (y < (Integer) field(g().winRef, "viewTop") || y > (Integer) field(g().winRef, "viewBottom")) {
			drag(middle, 2 * middle - y);
			y = lineY(text);
		}
		tap(g().deviceScreenWidth / 2, y);
	}

	/** A tap that a window or the keyboard takes, once the game has taken it. */
	protected void tap(int x, int y) {
		host.tap(x, y, 100);
		await("tap taken", () -> g().tapStatus == GameMain.TAP_STATUS_NO_TAP);
	}

	private int lineY(String text) {
		Window win = g().winRef;
		StringBuffer[] lines = field(win, "lines");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].indexOf(text) >= 0) {
				return win.innerWinYPos - (Integer) field(win, "scrollY") + ((int[]) field(win, "lineY"))[i] + g().winRasterFontSet[0].frameHeight / 2;
			}
		}
		throw new AssertionError("no line " + text);
	}

	/** A finger moved from fromY to toY. */
	protected void drag(int fromY, int toY) {
		long down = SystemClock.uptimeMillis();
		int x = g().deviceScreenWidth / 2;
		host.view().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		host.waitFor(() -> false, 100);
		host.view().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
		host.waitFor(() -> false, 150);
		host.view().dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, toY, 0));
		host.waitFor(() -> false, 150);
	}

	/** Taps the current window's left (0) or right (1) soft-key icon. */
	protected void tapIcon(int side) {
		int[] layout = g().winLayoutDataSet[g().windowPropSet[window()][11]];
		com.mellato.core.Sprite icons = g().mainSprites[75];
		int x = (side == 0) ? layout[3] : g().deviceScreenWidth - layout[3] - icons.frameWidth;
		tap(x + icons.frameWidth / 2, g().winRef.winYPos + Math.max(0, (layout[7] - icons.frameHeight) / 2) + icons.frameHeight / 2);
	}

	/** Taps the on-screen keyboard's key for c. */
	protected void type(char c) {
		StringBuffer symbols = g().currentInputTextCase == 0 ? g().SYMBOL_DATA_LOWER_CASE : g().SYMBOL_DATA_UPPER_CASE;
		int i = symbols.indexOf(String.valueOf(c));
		int n = GameMain.GRID_SYMBOLS_IN_ROW;
		tap(g().symbolGridStartX + g().symbolGapX * (i % n) + g().mainSprites[76].frameWidth / 2,
				g().symbolGridStartY + g().symbolGapY * (i / n) + g().mainSprites[76].frameHeight / 2);
	}

	/** Types text into the login window's line through the on-screen keyboard. */
	protected void enter(String line, String text) {
		tapLine(line);
		awaitWindow(22);
		for (char c : text.toCharArray()) {
			type(c);
		}
		tapIcon(1);	// OK
		awaitWindow(20);
	}

	/** Waits out the sponsor banner and skips it. */
	protected void skipBanner() {
		awaitWindow(27);
		host.waitFor(() -> false, g().SHOW_AD_SKIP_TIME + 300);
		tapIcon(1);
		await("banner skipped", () -> g().loopMode != 201 && !(g().winRef.isActive && window() == 27));
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
