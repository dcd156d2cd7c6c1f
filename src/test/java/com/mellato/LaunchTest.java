/*
 * Drives the Activity from launch. It covers the first-run language and sound questions, and a
 * restart that goes straight to the menu with music or continues a saved game. It also checks the
 * key mapping and the pause and options windows, and the asset tier and orientation status picked
 * from the screen qualifier.
 */
package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import com.mellato.core.Core;
import com.mellato.core.GameMainCanvas;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Activity's jobs: launch, saving and continuing, keys and the screen. */
public class LaunchTest extends GameTest {
	@Test
	public void firstLaunchAsksLanguageAndSoundThenShowsTheMenu() {
		launch();
		assertEquals(25, window());
		assertEquals("every package and sound loaded", 19, g().resGlobalIndex);
		assertNotNull("loading animation", g().mainSprites[25]);
		assertEquals(1, host.activity.interstitial.shown);
		// Window 25 is the language question: confirming its first line leaves language 0. The
		// next window, 1, asks about sound, and down then confirm answers no.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		awaitWindow(1);
		assertEquals(0, g().currentLanguage);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		awaitWindow(2);
		assertFalse("sound answered no", g().soundRef.isActive);
		assertEquals(2, g().currentTouchButtonSet);
	}

	@Test
	public void laterLaunchGoesToTheMenuWithTheTitleMusic() {
		toMenu();
		restart();
		assertEquals(2, window());
		// The sound object's first player is read through reflection; toMenu confirmed the first
		// sound line, so after the restart that player must be started.
		MediaPlayer title = ((MediaPlayer[]) field(g().soundRef, "players"))[0];
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(title).getState());
	}

	@Test
	public void pausingSavesAndTheMenuContinuesTheGame() {
		startGame();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		sync(() -> {
			g().funcRef.addScore(120);
			g().topUnlockedLevel[0] = 3;
		});
		// Position and dots are read after the walk, so the continued game must match them exactly
		// once the Activity is rebuilt.
		int posX = g().posX, dots = g().yellowDotToComplete;
		restart();
		assertEquals(2, window());
		assertEquals("continue line shown", 1, g().hiddenLineData[0]);
		assertEquals(3, g().topUnlockedLevel[0]);
		// Continue passes through the sponsor banner before play resumes, which is why skipBanner
		// comes before the checks.
		key(KeyEvent.KEYCODE_DPAD_CENTER);	// Continue
		skipBanner();
		await("playing the saved game", () -> g().loopMode == 4);
		assertEquals(120, g().score);
		assertEquals(posX, g().posX);
		assertEquals(dots, g().yellowDotToComplete);
	}

	@Test
	public void keysReachTheGame() {
		startGame();
		assertEquals(Core.GAME_KEY_FIRE, g().coreRef.getKey(KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals(Core.GAME_NUM_6, g().coreRef.getKey(KeyEvent.KEYCODE_6));
		int x = g().posX;
		key(KeyEvent.KEYCODE_6);
		// Keys go through the host, so the movement is awaited on the game thread rather than
		// checked at once.
		await("6 walks right", () -> g().posX > x);
		int x2 = g().posX;
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		await("left walks left", () -> g().posX < x2);
		key(KeyEvent.KEYCODE_BACK);
		awaitWindow(12);
		assertTrue(g().isPaused);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);	// Main menu
		awaitWindow(2);
		assertEquals("a game to continue", 1, g().hiddenLineData[0]);
		// With a game to continue the menu has an extra first line, so Options is three lines
		// down.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);	// Options, below Continue, New game, Choose level
		awaitWindow(4);
		key(KeyEvent.KEYCODE_BACK);
		awaitWindow(2);
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void theScreenSizePicksTheTier() {
		launch();
		assertEquals(480, GameMain.BUILD_SCREEN_WIDTH);
		assertEquals(800, GameMain.BUILD_SCREEN_HEIGHT);
		assertEquals("480x800", g().assetsSizeFolder);
		// 72 px between platforms is the value expected for the 480x800 tier.
		assertEquals(72, g().spaceBetweenPlatform);
		assertEquals(GameMainCanvas.CANVAS_STATUS_OK, g().gameCanvas.canvasStatus);
	}

	@Test
	@Config(qualifiers = "w470dp-h320dp")
	public void aLandscapeViewShowsTheOrientationMessage() {
		// At 470 by 320 the view is wider than tall, so the canvas reports the wrong-orientation
		// status and holds its icon.
		launch();
		assertEquals(GameMainCanvas.CANVAS_WRONG_ORIENTATION, g().gameCanvas.canvasStatus);
		assertNotNull(g().gameCanvas.wrongOrientationIcon);
	}
}
