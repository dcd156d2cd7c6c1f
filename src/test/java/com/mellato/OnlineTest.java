/*
 * Exercises the online features through the game's own windows. It covers registering, signing out
 * and in, and the profile link; how account errors map to message texts; and uploading high scores
 * after signing up. It also covers the sponsor banner's skip delay and click, and what happens
 * when the ad server cannot be reached. Google Play achievements and leaderboards and the times
 * the interstitial appears are checked last.
 */
package com.mellato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.google.android.gms.games.Games;

import org.junit.Test;

import java.util.Arrays;

/** The online parts against the stand-ins: account, score upload, sponsor banner, Google Play, interstitial. */
public class OnlineTest extends GameTest {
	private void loginWindow() {
		tapLine("Options");
		awaitWindow(4);
		tapLine("Log in");
		awaitWindow(20);
	}

	@Test
	public void registerSignOutSignInAndOpenTheProfile() {
		toMenu();
		loginWindow();
		enter("Login:", "player1");
		enter("Password:", "secret1");
		tapLine("Register");
		awaitWindow(21);
		assertTrue(g().onlineScoreRef.isAuthorized);
		assertEquals(0, g().hiddenLineData[6]);
		tapLine("Open profile");
		String profile = awaitIntent().getDataString();
		// The pattern allows only the login after /login/, so a password placed in the address
		// fails the match.
		assertTrue("no password in the address: " + profile, profile.matches("https://.*/login/player1/"));
		tapLine("Log out");
		awaitWindow(20);
		// Index 6 of hiddenLineData goes from 1 to 0 on signing in and back to 1 on logging out,
		// and the login falls back to DEFAULTUSER.
		assertEquals(1, g().hiddenLineData[6]);
		assertEquals("DEFAULTUSER", g().onlineScoreRef.userLogin);
		enter("Login:", "player1");
		enter("Password:", "secret1");
		tapLine("Sign in");
		awaitWindow(21);
	}

	/** Sends the login (1) or register (2) request for the account; the error code shown, or −1. */
	private int answer(int option, String login, String password) {
		sync(() -> {
			for (StringBuffer[] language : g().languageItems) {
				// Slots 114 and 115 hold the account fields the request sends; they are written in
				// every language so the current one does not matter.
				language[114] = new StringBuffer(login);
				language[115] = new StringBuffer(password);
			}
			g().doAction(30, option, 0, false);
		});
		await("answer", () -> g().loopMode == 2 && (window() == 23 || window() == 21));
		// The error is the text index of window 23 less 118: text 120, for example, gives 2, a
		// wrong password. Success ends on window 21 and gives −1.
		int shown = (window() == 23) ? g().windowPropSet[23][0] - 118 : -1;
		// Signing out after each answer makes every request start with no account signed in.
		sync(() -> g().doAction(30, 3, 0, false));	// signed out again
		return shown;
	}

	@Test
	public void accountErrorsAreShownAsText() {
		toMenu();
		// Registering known1 first gives the later requests an existing account, so the
		// wrong-password and login-exists cases can occur.
		assertEquals(-1, answer(2, "known1", "secret1"));
		assertEquals("wrong login", 1, answer(1, "nobody1", "secret1"));
		assertEquals("wrong password", 2, answer(1, "known1", "secret2"));
		assertEquals("login exists", 4, answer(2, "known1", "secret1"));
		// DEFAULTUSER and ^PASSWORD^ are the values the game treats as empty fields.
		assertEquals("empty login", 6, answer(1, "DEFAULTUSER", "secret1"));
		assertEquals("empty password", 7, answer(1, "known1", "^PASSWORD^"));
		assertEquals("short login", 8, answer(1, "abc", "secret1"));
		assertEquals("short password", 9, answer(1, "known1", "abc"));
		// Mode 201 with only 3 ticks to wait gives a request that runs out of time. It ends on
		// window 23 with text 118, error 0 in the scheme above.
		sync(() -> {
			g().modeAfterWaitComplete = 2;
			g().modePrepare(201);
			g().waitForAnswerTicks = 3;	// no answer comes
		});
		awaitWindow(23);
		assertEquals(118, g().windowPropSet[23][0]);
		tapIcon(1);	// OK
		awaitWindow(20);
	}

	@Test
	public void aNewHighScoreIsUploadedAfterSigningUpAndTheRestLater() {
		startGame();
		sync(() -> {
			g().funcRef.addScore(700);
			g().energy = 0;
		});
		skipBanner();
		awaitWindow(15);
		tapLine("Upload score");
		awaitWindow(20);
		enter("Login:", "uploader");
		enter("Password:", "secret1");
		tapLine("Register");
		awaitWindow(23);
		// Text 130 reports the upload, and the record id above 0 for slot 0 shows the 700 points
		// were recorded.
		assertEquals(130, g().windowPropSet[23][0]);
		assertTrue(g().highScoresLastRecordId[0] > 0);
		assertTrue(Integer.parseInt(g().textItems[133].toString()) >= 700);
		assertEquals(0, g().hiddenLineData[8]);
		tapLine("Hall of fame");
		assertTrue(awaitIntent().getDataString().contains("hall_of_fame"));
		sync(() -> {
			g().highScores[1] = 55;
			g().pendingUploadFlags = 3;
			g().hiddenLineData[8] = 1;
			g().doAction(32, 0, 0, false);
		});
		awaitWindow(24);
		tapLine("Upload all");
		awaitWindow(23);
		assertEquals(134, g().windowPropSet[23][0]);
		assertTrue(g().highScoresLastRecordId[1] > 0);
		assertEquals(0, g().pendingUploadFlags);
	}

	@Test
	public void theSponsorBannerWaitsBeforeItsSkipAndItsClickOpensTheSponsor() {
		startGame();
		sync(() -> g().doAction(22, 0, 0, false));	// on to the next level, after the sponsor
		awaitWindow(27);
		// The banner in slot 99 is expected three quarters of the screen wide, and saving stays
		// enabled while a banner has loaded.
		assertEquals("the stand-in's banner", g().deviceScreenWidth * 3 / 4, g().mainSprites[99].frameWidth);
		assertTrue(g().savingEnabled);
		// Before SHOW_AD_SKIP_TIME has passed the skip icon does nothing, so the window stays and
		// no intent starts.
		tapIcon(1);	// Skip, not yet enabled
		assertEquals(27, window());
		assertNull("no click yet", host.nextIntent());
		tap(g().deviceScreenWidth / 2, g().deviceScreenHeight / 2);
		Intent click = awaitIntent();
		assertTrue(click.getDataString().contains("/click?cid="));
		// The click opens the sponsor and also lets the action held back by the banner, here going
		// on to play, carry on.
		await("the delayed action goes on", () -> g().loopMode == 4 && !g().winRef.isActive);
		assertTrue(Integer.parseInt(g().adMan.getCID()) >= 1000);
	}

	@Test
	public void withoutTheAdServerTheDefaultBannerShowsAndTheThirdFailureExits() {
		String adUrl = System.getProperty("jumpmania.adUrl");
		// Port 1 on the loopback address gives a failed connection, forcing the path without a
		// server banner.
		System.setProperty("jumpmania.adUrl", "http://127.0.0.1:1/ad");
		try {
			startGame();
			// The first two failures each show text 137, then the default banner, and leave saving
			// off. The third shows 138, and its OK finishes the Activity.
			for (int failure = 1; failure <= 2; failure++) {
				sync(() -> g().doAction(22, 0, 0, false));
				awaitWindow(23);
				assertEquals(137, g().windowPropSet[23][0]);
				tapIcon(1);	// OK
				skipBanner();
				assertFalse("no saving without the sponsor", g().savingEnabled);
			}
			sync(() -> g().doAction(22, 0, 0, false));
			awaitWindow(23);
			assertEquals(138, g().windowPropSet[23][0]);
			tapIcon(1);
			await("finished", () -> host.activity.isFinishing());
		} finally {
			System.setProperty("jumpmania.adUrl", adUrl);
		}
	}

	@Test
	public void signedInToGooglePlayScoresAndAchievementsGoThere() {
		// With this property set the Activity sends scores to Google Play, as the first assert
		// checks.
		System.setProperty("jumpmania.playGames", "signed-in");
		try {
			startGame();
			assertTrue(host.activity.useGooglePlayScore);
			sync(() -> {
				// Level 4 with no dots left makes the game thread complete it. The achievements
				// intent must then list the first achievement as unlocked.
				g().currentLevel = 4;
				g().yellowDotToComplete = 0;
			});
			awaitWindow(19);
			Intent achievements = awaitIntent();
			assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", achievements.getAction());
			assertTrue(Arrays.asList(achievements.getStringArrayExtra("unlocked")).contains(g().playGoogleAchivementsIds[0]));
			key(KeyEvent.KEYCODE_DPAD_CENTER);	// Next level
			skipBanner();
			await("level 6", () -> g().loopMode == 4 && !g().winRef.isActive);
			sync(() -> {
				g().funcRef.addScore(300);
				g().energy = 0;
			});
			skipBanner();
			awaitWindow(2);
			Intent board = awaitIntent();
			assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", board.getAction());
			// Losing all energy with 300 points submits the score, and the leaderboard then holds
			// 300 as its best.
			assertEquals(300, Games.Leaderboards.best(g().playGoogleLeaderBoardIds[0]));
			tapLine("Options");
			awaitWindow(4);
			tapLine("High scores");
			assertEquals(g().playGoogleLeaderBoardIds[0], awaitIntent().getStringExtra("leaderboardId"));
		} finally {
			System.clearProperty("jumpmania.playGames");
		}
	}

	@Test
	public void theInterstitialShowsAtTheMenuAndOnGoingBackToIt() {
		startGame();
		// One interstitial is shown on reaching the menu before play; going back to the menu from
		// the pause window shows the second.
		assertEquals(1, host.activity.interstitial.shown);
		key(KeyEvent.KEYCODE_BACK);
		awaitWindow(12);
		tapLine("Main menu");
		awaitWindow(2);
		assertEquals(2, host.activity.interstitial.shown);
	}
}
