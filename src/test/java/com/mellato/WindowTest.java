/*
 * Robolectric tests that drive the game's menu windows through helpers inherited from GameTest,
 * then check the game object's fields and window numbers. Each test starts from toMenu(), except
 * the text-command check, which calls launch(). Between steps the tests use awaitWindow or await
 * instead of asserting at once. Private fields of winRef, such as selected, lines, scrollY and
 * maxScroll, are read by name through field(), so renaming them breaks these tests. Game state is
 * changed inside sync() before the interface is driven further.
 */
package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import com.mellato.core.Wrappers.TrantorGraphics;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.regex.Pattern;

/** The menus: navigation, the windows behind each line, text entry, links and exit. */
public class WindowTest extends GameTest {
	/**
	 * Looks up the index in winRef's private selected field and returns that entry of its private
	 * lines array as a string; callers match with endsWith, not equals.
	 */
	private String selectedLine() {
		int selected = field(g().winRef, "selected");
		return ((StringBuffer[]) field(g().winRef, "lines"))[selected].toString();
	}

	/**
	 * Opens Options from the main menu; the tests expect window 4 after it.
	 */
	private void options() {
		tapLine("Options");
		awaitWindow(4);
	}

	@Test
	public void menusOpenByTapsKeysAndIconsAndGoBack() {
		toMenu();
		options();
		key(KeyEvent.KEYCODE_BACK);
		awaitWindow(2);
		// Reaches the same target by keys: two downs and a centre are expected to open window 4,
		// as the Options tap did above.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		awaitWindow(4);
		tapLine("About");
		awaitWindow(6);
		assertTrue(g().textItems[6].toString().endsWith("Version 1.80.01"));
		tapIcon(1);	// Back
		awaitWindow(4);
	}

	@Test
	public void selectionSkipsHiddenLinesAndWrapsRound() {
		toMenu();
		assertTrue(selectedLine().endsWith("New game"));
		key(KeyEvent.KEYCODE_DPAD_UP);
		// An up from the first line, New game, must wrap round to the last line, Exit.
		await("wrapped to the last line", () -> selectedLine().endsWith("Exit"));
		// With hiddenLineData[0] set to 1, a down from Exit is expected to wrap and land on
		// Continue, not on New game.
		sync(() -> g().hiddenLineData[0] = 1);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		await("the shown line", () -> selectedLine().endsWith("Continue"));
	}

	@Test
	public void chooseLevelStartsOnlyUnlockedLevels() {
		toMenu();
		sync(() -> {
			// Index 2 is the highest unlocked level; the comments below count levels from 1, so it
			// is level 3. The best score is stored at index 1.
			g().topUnlockedLevel[0] = 2;
			g().bestLevelHighScores[1] = 345;
		});
		tapLine("Choose level");
		awaitWindow(18);
		String list = g().textItems[28].toString();
		// Twenty-five '#A011' commands, one per level, split the list into 26 pieces, hence the
		// minus one.
		assertEquals(25, list.split("#A011").length - 1);
		// The best score 345 appears zero-padded to five digits, just before a #F command.
		assertTrue(list.contains("00345#F"));
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// Three downs from level 1 select level 4, above unlocked index 2, so the centre must
		// leave window 18 open.
		key(KeyEvent.KEYCODE_DPAD_CENTER);	// level 4, locked
		assertEquals(18, window());
		key(KeyEvent.KEYCODE_DPAD_UP);
		key(KeyEvent.KEYCODE_DPAD_CENTER);	// level 3
		// Play means loopMode 4 with the window inactive; currentLevel counts from 0, so level 3
		// is 2.
		await("level 3 playing", () -> g().loopMode == 4 && !g().winRef.isActive);
		assertEquals(2, g().currentLevel);
	}

	@Test
	public void aLongListScrollsWithinItsBoundsAndADragChoosesNothing() {
		toMenu();
		tapLine("Choose level");
		awaitWindow(18);
		int maxScroll = field(g().winRef, "maxScroll");
		key(KeyEvent.KEYCODE_DPAD_UP);	// wraps to level 25, scrolled into view
		int scroll = field(g().winRef, "scrollY");
		assertTrue(scroll > 0 && scroll <= maxScroll);
		// drag(H/2, H) must lower scrollY by exactly H/2; for example with H = 800 and scroll 1000
		// the result is 600.
		drag(g().deviceScreenHeight / 2, g().deviceScreenHeight);
		assertEquals(scroll - g().deviceScreenHeight / 2, (int) field(g().winRef, "scrollY"));
		// A move of 2.5 screens would pass the top, so scrollY must clamp to 0; the opposite move
		// below must clamp to maxScroll.
		drag(g().deviceScreenHeight / 2, g().deviceScreenHeight * 3);
		assertEquals(0, (int) field(g().winRef, "scrollY"));
		drag(g().deviceScreenHeight / 2, -g().deviceScreenHeight * 3);
		assertEquals(maxScroll, (int) field(g().winRef, "scrollY"));
		assertEquals("the drag chose no level", 18, window());
	}

	@Test
	public void theHighScoreTableListsTheScores() {
		toMenu();
		// A score put in highScores[0] must show up in textItems[17] in the table window 7.
		sync(() -> g().highScores[0] = 1234);
		options();
		tapLine("High scores");
		awaitWindow(7);
		assertTrue(g().textItems[17].toString().contains("1234"));
		tapIcon(1);	// Menu
		awaitWindow(2);
	}

	@Test
	public void settingsChangeSoundControlsLanguageAndOnlineScores() {
		toMenu();
		options();
		tapLine("Settings");
		awaitWindow(3);
		// The first Sound tap turns sound off, with optionsData[0][0] at 0 and soundRef inactive;
		// the second turns it back on.
		tapLine("Sound");
		assertEquals(0, g().optionsData[0][0]);
		assertFalse(g().soundRef.isActive);
		tapLine("Sound");
		assertTrue(g().soundRef.isActive);
		tapLine("Controls");
		// Controls sets optionsData[16][0] to 1; the end of the test expects touch button set 1
		// during play.
		assertEquals(1, g().optionsData[16][0]);
		tapLine("Language");
		awaitWindow(25);
		tapLine("Deutsch");
		awaitWindow(3);
		assertEquals(2, g().currentLanguage);
		// Identity, not equality: after German is chosen, textItems must be the very same array as
		// languageItems[2].
		assertTrue(g().textItems == g().languageItems[2]);
		tapLine("Online scores");
		awaitWindow(28);
		tapLine("Off");
		awaitWindow(3);
		// Choosing Off for online scores is expected to set hiddenLineData[12] to 0.
		assertEquals(0, g().hiddenLineData[12]);
		key(KeyEvent.KEYCODE_BACK);
		awaitWindow(4);
		key(KeyEvent.KEYCODE_BACK);
		awaitWindow(2);
		tapLine("New game");
		await("playing", () -> g().loopMode == 4);
		assertEquals("keys: the pause button only", 1, g().currentTouchButtonSet);
	}

	/**
	 * Renders text in window font 0 onto a bitmap as wide as the screen and one font frame high,
	 * so two strings can be compared pixel by pixel.
	 */
	private Bitmap drawn(String text) {
		Bitmap screen = Bitmap.createBitmap(g().deviceScreenWidth, g().winRasterFontSet[0].frameHeight, Bitmap.Config.ARGB_8888);
		TrantorGraphics graphics = new TrantorGraphics();
		graphics.setGraphics(new Canvas(screen));
		g().coreRef.drawString(graphics, g().winRasterFontSet[0], 0, 0, new StringBuffer(text), -1, 0xFFFFFF, 0, 0);
		return screen;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anOptionLineShowsTheOptionsCurrentValue() {
		toMenu();
		// textItems[47] must draw exactly like the literal command text; the NATIVE graphics mode
		// makes Robolectric's Canvas really paint pixels, which sameAs needs.
		sync(() -> assertTrue("the value is drawn", drawn("Sound: #O0000000V00").sameAs(drawn("Sound: " + g().textItems[47]))));
	}

	@Test
	public void everyCommandInTheTextsHasItsTwelveCharacters() {
		launch();
		// A command is '#', a capital letter, seven digits, one of N, V or H and two digits:
		// twelve characters, as in #O0000000V00.
		Pattern command = Pattern.compile("#[A-Z][0-9]{7}[NVH][0-9]{2}");
		for (StringBuffer text : g().languageItems[0]) {
			String t = String.valueOf(text);
			// The count of '#' signs (length minus the length without them) must equal the count
			// of matches, so a '#' that does not start a well-formed command fails, with the text
			// as message.
			assertEquals(t, t.length() - t.replace("#", "").length(), command.matcher(t).results().count());
		}
	}

	@Test
	public void helpPagesOpenAndATapGoesBack() {
		toMenu();
		options();
		tapLine("Help");
		awaitWindow(5);
		tapLine("Controls");
		awaitWindow(10);
		assertEquals(20, g().windowPropSet[10][0]);
		tap(g().deviceScreenWidth / 2, g().deviceScreenHeight / 2);
		awaitWindow(5);
	}

	@Test
	public void theKeyboardTypesDeletesChangesCaseAndConfirms() {
		toMenu();
		options();
		tapLine("Log in");
		awaitWindow(20);
		tapLine("Login:");
		awaitWindow(22);
		// loopMode 200 is what the keyboard window 22 is expected to run in.
		assertEquals(200, g().loopMode);
		type('a');
		type('b');
		// '[' deletes and '\\' switches case, so a, b, delete, case and C leave "aC" in
		// textItems[117].
		type('[');	// delete
		type('\\');	// upper case
		type('C');
		assertEquals("aC", g().textItems[117].toString());
		tapIcon(1);	// OK
		awaitWindow(20);
		// OK copies the entry into item 114 of languageItems[3].
		assertEquals("aC", g().languageItems[3][114].toString());
		tapLine("Login:");
		awaitWindow(22);
		// Fifteen more characters must leave the entry at exactly maxInputTextLength.
		for (int i = 0; i < 15; i++) {
			type('x');
		}
		assertEquals(g().maxInputTextLength, g().textItems[117].length());
		tapIcon(0);	// Cancel
		awaitWindow(20);
		// Cancel drops the typed x's: item 114 still reads "aC".
		assertEquals("aC", g().textItems[114].toString());
	}

	@Test
	public void linksOpenTheBrowser() {
		toMenu();
		tapLine("More games");
		Intent more = awaitIntent();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals(g().MORE_GAMES_LINK, more.getDataString());
		// Touch buttons 4 and 5 are tapped at their data[1], data[2] point and must open the
		// more-games and rate links in that order.
		for (int button = 4; button <= 5; button++) {
			int[] data = g().touchButtonsData[button];
			host.tap(data[1], data[2], 100);
			assertEquals(button == 4 ? g().MORE_GAMES_LINK : g().RATE_GAME_LINK, awaitIntent().getDataString());
		}
		assertNull(host.nextIntent());
		// From here on, the links must leave no intent queued, and the menu must keep working.
		shadowOf(host.activity.getApplication()).checkActivities(true);	// no browser: the link does nothing
		tapLine("More games");
		options();
		assertNull(host.nextIntent());
	}

	@Test
	public void exitShowsTheSponsorThenFinishes() {
		toMenu();
		tapIcon(0);	// Exit
		awaitWindow(27);
		// Waits SHOW_AD_SKIP_TIME plus 300 ms on a condition that is never true, so the full skip
		// time has passed before Skip is tapped.
		host.waitFor(() -> false, g().SHOW_AD_SKIP_TIME + 300);
		tapIcon(1);	// Skip
		await("finished", () -> host.activity.isFinishing());
		assertFalse(g().stillWorkFlag);
		// The stub ad server numbers client ids from 1000 up.
		assertTrue("the ad server's client id is kept", g().clientID >= 1000);
	}
}
