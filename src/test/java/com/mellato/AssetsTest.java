/*
 * Launches the game at each screen-size qualifier and checks the asset folder picked, the listed
 * sprites, a text in every language and the trigonometry tables. It then starts one level in each
 * area and checks that the area loads its own background.
 */
package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import com.mellato.core.Sprite;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The data files: every screen tier and every area loads. */
public class AssetsTest extends GameTest {
	/**
	 * Indices into mainSprites that must be non-null after launch in every tier.
	 */
	private static final int[] SPRITES = {0, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 21, 22, 23, 24, 25, 34, 70, 71, 72, 73, 75, 76, 88, 90};

	private void loads(String folder) {
		launch();
		assertEquals(folder, g().assetsSizeFolder);
		assertEquals(25, window());
		for (int id : SPRITES) {
			assertNotNull("sprite " + id, g().mainSprites[id]);
		}
		for (StringBuffer[] language : g().languageItems) {
			assertNotNull(language[140]);
		}
		// The values fit tables of sine and cosine times 100 indexed in hundredths of a radian:
		// 157 is about π/2 and 314 about π.
		assertEquals(0, g().sin[0]);
		assertEquals(100, g().sin[157]);
		assertEquals(-100, g().cos[314]);
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp")
	public void tier1080x1920() {
		loads("1080x1920");
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp")
	public void tier720x1280() {
		loads("720x1280");
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void tier480x800() {
		loads("480x800");
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void tier320x480() {
		loads("320x480");
	}

	@Test
	@Config(qualifiers = "w240dp-h320dp")
	public void tier240x320() {
		loads("240x320");
	}

	@Test
	public void everyAreaLoadsItsPackage() {
		toMenu();
		Sprite background = null;
		// Steps of 5 start levels 0, 5, 10, 15 and 20, which the asserts map to areas 0 to 4;
		// level 10, for example, gives area 2.
		for (int level = 0; level < 25; level += 5) {
			int start = level;
			sync(() -> {
				g().topUnlockedLevel[0] = 24;
				g().doAction(11, start, 0, false);
			});
			await("level " + level, () -> g().loopMode == 4);
			assertEquals(level / 5, g().loadedArea);
			assertEquals(level / 5, Platform.currentPlatformPhase);
			// Each area must put a new object in slot 6, so a background kept from the area before
			// fails here.
			assertNotSame(background, g().mainSprites[6]);
			background = g().mainSprites[6];
			await("drawn", () -> g().levelStartStringCountdown < 30);
			sync(() -> g().doAction(19, 0, 0, false));
		}
	}
}
