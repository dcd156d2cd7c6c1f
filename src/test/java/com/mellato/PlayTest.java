/*
 * Checks resource loading and the rules of play. Helpers build a still level, place items and
 * enemies at the player and run frames of inGame under the view's lock, so the game thread waits
 * meanwhile. Other tests let the game thread react and await the windows for level end, game over
 * and pause.
 */
package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.mellato.core.Sprite;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

/** Resource loading and play: the level's rules, its end, game over and pause. */
public class PlayTest extends GameTest {
	/**
	 * Native graphics mode is needed because the test compares real pixel values.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theLoaderBuildsSpritesArraysAndTexts() {
		launch();
		Sprite walk = g().mainSprites[3];
		int w = walk.spriteImages[0].getWidth();
		int[] plain = walk.spriteImages[0].getRGB(), mirrored = walk.spriteImages[1].getRGB();
		for (int i = 0; i < plain.length; i++) {
			// Frame 1 must be frame 0 mirrored: pixel i at column i % w matches column w − 1 − i %
			// w of the same row. With w = 4, pixel 5 (row 1, column 1) matches pixel 6.
			assertEquals("rebuilt and mirrored pixel " + i, plain[i], mirrored[i - i % w + (w - 1 - i % w)]);
		}
		assertNotNull("whole PNG entry", g().mainSprites[6].spriteImages[0]);
		assertTrue(g().mainSprites[90].isAlphaEnabled);
		// The top byte of an ARGB pixel is its alpha, so 170 shows that partial transparency was
		// kept.
		assertEquals(170, g().mainSprites[90].spriteARGBdata[0] >>> 24);
		assertEquals("animation sequence", 7, g().mainSprites[25].getLastFrameIndex());
		// Frame 7 is the last of the sequence, so one step on from it wraps to 0.
		assertEquals("loops back to its start", 0, g().mainSprites[25].animSpriteMulti(7, 1));
		for (StringBuffer[] language : g().languageItems) {
			assertTrue(language[2].toString().contains("New game"));
		}
		assertEquals(100, g().sin[157]);
		assertEquals(100, g().cos[0]);
	}

	/** Runs frames of play with the keys given for the first one. */
	private void play(int frames, int keys) {
		sync(() -> {
			// The key code stands only for the first frame; clearing it after every frame runs the
			// rest with no key pressed.
			g().coreRef.keyCode = keys;
			for (int i = 0; i < frames; i++) {
				g().inGame();
				g().coreRef.keyCode = 0;
			}
		});
	}

	/** A still level: no enemies, the platforms above plain with no hole, the player on platform 0. */
	private void quietLevel() {
		startGame();
		sync(() -> {
			g().enemyQuantity = 0;
			for (int i = 1; i < g().platformQuantity; i++) {
				Platform p = g().refPlatforms[i];
				// Each platform above 0 becomes static with a zero-width hole at x −1000, off the
				// screen, so no jump passes through until a test opens one.
				p.platformType = Platform.PLATFORM_TYPE_STATIC;
				p.holeDirection = 2;
				p.holeX = -1000;
				p.holeWidth = 0;
			}
			g().posX = 100;
		});
	}

	private void holeAbovePlayer(int platform) {
		sync(() -> {
			// The hole starts 10 px left of the player and is 20 px wider than the character,
			// leaving 10 px on each side.
			g().refPlatforms[platform].holeX = g().posX - 10;
			g().refPlatforms[platform].holeWidth = g().characterWidth + 20;
		});
	}

	@Test
	public void walkingWrapsRoundTheScreen() {
		quietLevel();
		sync(() -> {
			g().posX = g().deviceScreenWidth - 1;
			g().doMove(1);
		});
		// Moving from the last pixel column wraps to −characterWidth, fully off the left edge;
		// moving back from there wraps to the screen width.
		assertEquals(-g().characterWidth, g().posX);
		sync(() -> g().doMove(2));
		assertEquals(g().deviceScreenWidth, g().posX);
	}

	@Test
	public void jumpingThroughAHoleLandsOnThePlatformAboveWhichLaterLetsThePlayerFall() {
		quietLevel();
		holeAbovePlayer(1);
		play(9, 1);
		assertEquals(1, g().currentPlatform);
		assertEquals(0, g().jumpState);
		// Energy stays at its starting 80: passing through a hole costs nothing, unlike the bump
		// in the next test.
		assertEquals(80, g().energy);
		assertTrue("the hole closes under the player", g().refPlatforms[1].holeIsClosed);
		play(20, 0);
		assertEquals("fell back through the reopened hole", 0, g().currentPlatform);
	}

	@Test
	public void bumpingUnderAPlatformCostsEnergy() {
		quietLevel();
		play(30, 1);
		assertEquals(0, g().currentPlatform);
		assertEquals(0, g().jumpState);
		// With no hole the jump hits the platform above: the player stays on platform 0 and energy
		// drops from 80 to 78.
		assertEquals(78, g().energy);
	}

	/** Puts item type under the player and lets one frame run. */
	private int eat(int type) {
		// The score is read before the frame, so the return value is only what the item added.
		int[] before = {g().score};
		sync(() -> {
			Items item = g().refItems[g().refItems.length - 1];
			item.bonusInit(type);
			item.xPos = g().posX;
			// The item is placed at the player with the player's height, so one frame of inGame
			// must collect it, as the assert inside checks.
			item.yPos = g().onScreenPosY + g().relativePlatformY;
			item.rightEdge = item.xPos + 4;
			item.bottomEdge = item.yPos + g().characterHeight;
			g().inGame();
			assertFalse(item.isActive);
		});
		return g().score - before[0];
	}

	@Test
	public void dotsAndBonusesScoreAndHelp() {
		quietLevel();
		int dots = g().yellowDotToComplete;
		// Type 18 is a dot worth 10 that also lowers the dot count; types 16 and 17 are worth 100
		// and 250.
		assertEquals(10, eat(18));
		assertEquals(dots - 1, g().yellowDotToComplete);
		assertTrue("score particle", g().funcRef.aliveParticlesCount > 0);
		assertEquals(100, eat(16));
		assertEquals(250, eat(17));
		sync(() -> g().energy = 20);
		// Type 15 brings energy from 20 back to 80; type 14 sets the freeze count above 200.
		eat(15);
		assertEquals(80, g().energy);
		eat(14);
		assertTrue("enemies frozen", Enemy.freezeCount > 200);
	}

	/** An enemy of kind type touching the player; returns it after one frame. */
	private Enemy touch(int type, boolean fromAbove) {
		Enemy e = g().refEnemies[0];
		sync(() -> {
			g().enemyQuantity = 1;
			e.enemyInit();
			setField(e, "enemyType", type);
			e.xPos = g().posX;
			// From above, yPos is characterHeight − 2 greater and jumpState 2 is set; from the
			// side neither changes and jumpState is 0.
			e.yPos = g().onScreenPosY + g().relativePlatformY + (fromAbove ? g().characterHeight - 2 : 0);
			g().jumpState = fromAbove ? 2 : 0;
			e.checkEnemyCollision();
		});
		return e;
	}

	@Test
	public void enemiesHurtUnlessStompedOrFrozen() {
		quietLevel();
		Enemy e = touch(1, false);
		assertTrue(e.isActive);
		// A side touch costs 1 energy, 80 to 79, and leaves the enemy alive.
		assertEquals(79, g().energy);
		int score = g().score;
		e = touch(1, true);
		assertFalse("stomped", e.isActive);
		assertEquals(score + 100, g().score);
		e = touch(2, true);
		// Kind 2 adds 1000 to the 100 of the first stomp, giving score + 1100.
		assertEquals("a flyer is worth more", score + 1100, g().score);
		// A freeze count of 100 is enough for a side touch to destroy the enemy without costing
		// energy.
		Enemy.freezeCount = 100;
		e = touch(1, false);
		assertFalse("a frozen enemy breaks", e.isActive);
		assertEquals(79, g().energy);
	}

	@Test
	public void theClockCountsDownAndTheHudShowsIt() {
		quietLevel();
		int seconds = g().secondsToPassLevel;
		// Backdating secTimer by just over a second makes the next frame count one second off.
		sync(() -> g().secTimer = System.currentTimeMillis() - 1001);
		play(1, 0);
		assertEquals(seconds - 1, g().secondsToPassLevel);
		sync(() -> g().funcRef.addScore(120));
		// The HUD text is written when the game thread draws, so it is awaited; the score is
		// padded to five digits, 120 giving 00120.
		await("HUD drawn", () -> g().textItems[60].toString().equals("00120"));
		sync(() -> {
			g().secondsToPassLevel = 0;
			g().secTimer = System.currentTimeMillis() - 1001;
		});
		play(1, 0);
		assertEquals("time out ends the game", 26, g().showAdAfterAction);
	}

	@Test
	public void platformHolesMoveByKind() {
		quietLevel();
		for (int type = 1; type <= 3; type++) {
			Platform p = g().refPlatforms[5];
			int kind = type;
			Set<Integer> seen = new HashSet<>();
			sync(() -> {
				p.initPlatform(kind);
				if (kind == 1) {
					p.holeDirection = 1;
					// Kind 1 gets a direction, a step of 5 and a 40 px hole at 0; kind 3 is judged
					// by its width, the others by position.
					p.stepX = 5;
					p.holeX = 0;
					p.holeWidth = 40;
				}
				for (int i = 0; i < 20; i++) {
					p.moveHole();
					seen.add(kind == 3 ? p.holeWidth : p.holeX);
				}
			});
			// More than 5 distinct values in 20 steps shows the hole kept moving.
			assertTrue("kind " + type + " moves", seen.size() > 5);
		}
	}

	@Test
	public void eatingTheLastDotCompletesTheLevel() {
		quietLevel();
		sync(() -> g().yellowDotToComplete = 1);
		// Eating the last dot completes level 0: level 1 unlocks, and the best score for level 0
		// is the dot's 10.
		eat(18);
		awaitWindow(19);
		assertEquals(1, g().topUnlockedLevel[0]);
		assertEquals(10, g().bestLevelHighScores[0]);
		tapLine("Replay level");
		skipBanner();
		await("the level again", () -> g().loopMode == 4 && !g().winRef.isActive);
		assertEquals(0, g().currentLevel);
		// Replaying takes back the 10 points the level earned, leaving 0.
		assertEquals("the level's score taken back", 0, g().score);
		// Setting the dot count to 0 from the test is enough for the game thread to finish the
		// level.
		sync(() -> g().yellowDotToComplete = 0);
		awaitWindow(19);
		key(KeyEvent.KEYCODE_DPAD_CENTER);	// Next level
		skipBanner();
		await("level 2", () -> g().loopMode == 4 && !g().winRef.isActive);
		assertEquals(1, g().currentLevel);
		sync(() -> {
			// Completing level 24 leads past window 19 to window 17 and hides the continue line.
			g().currentLevel = 24;
			g().yellowDotToComplete = 0;
		});
		awaitWindow(19);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		awaitWindow(17);
		assertEquals(0, g().hiddenLineData[0]);
	}

	@Test
	public void runningOutOfEnergyEndsTheGame() {
		quietLevel();
		sync(() -> g().energy = 0);
		skipBanner();
		// The first energy loss leads to window 14, whose first line restarts the level with 80
		// energy. The second, with 500 points, leads to window 15 and records the high score.
		awaitWindow(14);
		key(KeyEvent.KEYCODE_DPAD_CENTER);	// Restart level
		await("playing again", () -> g().loopMode == 4 && !g().winRef.isActive);
		assertEquals(80, g().energy);
		sync(() -> {
			g().funcRef.addScore(500);
			g().energy = 0;
		});
		skipBanner();
		awaitWindow(15);
		assertEquals(500, g().highScores[0]);
	}

	@Test
	public void thePauseButtonAndLeavingTheAppPause() {
		quietLevel();
		int[] pause = g().touchButtonsData[0];
		// The tap goes straight to the host at the pause button's coordinates, indices 1 and 2 of
		// its data, without waiting for the tap status.
		host.tap(pause[1], pause[2], 100);
		awaitWindow(12);
		assertTrue(g().isPaused);
		tapLine("Resume");
		await("resumed", () -> !g().isPaused && !g().winRef.isActive);
		// Pausing the Activity itself also pauses the game and leaves the pause window up.
		host.controller.pause();
		assertTrue(g().isPaused);
		assertEquals(12, window());
	}

	/**
	 * Sets an int field by reflection and turns a missing or inaccessible field into an
	 * AssertionError.
	 */
	private static void setField(Object owner, String name, int value) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
