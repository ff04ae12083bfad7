/*
 * Starts the app on a 1080 by 1920 phone through GameHost and checks the menu, the three game
 * modes, and the ad and sound calls read from log lines under the ads tag. assertMenuShown is
 * shared with TvStartTest. Each test plays by tapping screen pixels and advancing a given number
 * of frames.
 */
package com.velredex.bubbleshooterredux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1, 3 and 8: the start on a phone, the three modes, the ads and sounds. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	GameHost host = new GameHost();

	/**
	 * Lets a pending interstitial finish so that it does not spill into the next test.
	 */
	@After
	public void awaitInterstitial() throws InterruptedException {
		host.awaitInterstitial();
	}

	/**
	 * Checks that the menu has fully faded in and shows the title and the three mode labels with
	 * their PLAY buttons.
	 */
	static void assertMenuShown(GameHost host) {
		MenuScreen menu = host.menu();
		assertEquals(1f, menu.menuAlpha, 0f);
		assertEquals(Arrays.asList("BUBBLE", "SHOOTER", "REDUX", "ORBITAL STYLE"), Arrays.asList(menu.firstMenuItem.label,
				menu.secondMenuItem.label, menu.thirdMenuItem.label, menu.fourthMenuItem.label));
		assertEquals(Arrays.asList("PLAY", "CLASSIC", "PLAY", "PRECISION", "PLAY", "WIPEOUT"), Arrays.asList(
				menu.playButton.label, menu.classicLabel.label, menu.playButtonTwo.label, menu.precisionLabel.label,
				menu.playButtonThree.label, menu.wipeoutLabel.label));
		assertTrue(host.screen().contains("title: [BUBBLE"));
	}

	@Test
	public void phoneStartShowsTheMenuOverABoardThatPlaysItself() {
		// 250 frames give the self-playing board time to fire at least one shot.
		host.start(false).frames(250);
		assertEquals(1080, GameRenderer.screenWidth);
		assertEquals(1920, GameRenderer.screenHeight);
		assertMenuShown(host);
		assertTrue(host.game().demoStartFrame > 0);
		assertTrue("the attract mode shoots", host.game().lastShotTime > 0);
	}

	@Test
	public void classicShotsPopBubblesAndCountTheScore() {
		host.start(false);
		host.play(host.menu().playButton);
		assertEquals(0, host.game().demoStartFrame);
		assertEquals(1, host.game().gameMode);
		assertEquals("START !!!", host.menu().line1Label.label);
		assertEquals("CLASSIC", host.menu().line2Label.label);
		host.frames(100);
		// Shots aim at points on a 300-pixel circle around the screen centre, stepping 0.7 radians
		// each time, so the second shot goes near (769, 1153). Shooting stops at the first score
		// or after 20 shots.
		for (int shot = 0; shot < 20 && host.game().currentScore == 0; shot++) {
			double angle = shot * 0.7;
			host.tap(540 + 300 * (float) Math.cos(angle), 960 + 300 * (float) Math.sin(angle));
			host.frames(80);
		}
		assertTrue(host.game().currentScore > 0);
		assertEquals(Long.toString(host.game().currentScore), host.menu().scoreValue.label);
		// On a fresh install the highscore starts at 0, so the first score also becomes the
		// highscore.
		assertEquals(host.menu().scoreValue.label, host.menu().highscoreValue.label);
		// The pop sound played at full volume, which is the default sfxVolume of 100.
		assertTrue(ShadowLog.getLogsForTag("ads").stream().anyMatch(log -> log.msg.equals("playSound 4 1.0 1.0")));
	}

	@Test
	public void precisionQueuesTenShotsAndEndsWhenTheQueueIsEmpty() {
		host.start(false);
		host.play(host.menu().playButtonTwo);
		assertEquals(2, host.game().gameMode);
		assertEquals(10, host.game().queuedBubbles.size());
		// Clearing the queue makes Precision end on the next frame, while Classic below refills it
		// to 7.
		host.game().queuedBubbles.clear();
		host.frames(1);
		assertEquals("GAME OVER", host.menu().line1Label.label);
		assertEquals("PRECISION", host.menu().line2Label.label);
		assertTrue(host.game().demoStartFrame > 0);
	}

	@Test
	public void classicRefillsAnEmptyQueueAndGoesOn() {
		host.start(false);
		host.play(host.menu().playButton);
		host.game().queuedBubbles.clear();
		host.frames(1);
		assertEquals(7, host.game().queuedBubbles.size());
		assertEquals(0, host.game().demoStartFrame);
	}

	@Test
	public void wipeoutHidesBubblesBelowBubblesAndBonusBubbles() {
		host.start(false);
		host.play(host.menu().playButtonThree);
		assertEquals(3, host.game().gameMode);
		assertEquals("WIPEOUT", host.menu().line2Label.label);
		int hidden = 0;
		int bonus = 0;
		for (int i = 0; i < 35; i++)
			for (int j = 0; j < 35; j++) {
				// Counts the hidden cells in gridOverlay and the bonus cells of colour 10. More
				// hidden cells than bonus cells shows that ordinary bubbles hide some too.
				hidden += host.game().gridOverlay[i][j] != 0 ? 1 : 0;
				bonus += host.game().grid[i][j] == 10 ? 1 : 0;
			}
		assertTrue(bonus > 0);
		assertTrue(hidden > bonus);
	}

	@Test
	public void anAdShowsOnPauseAndHidesOnResume() {
		host.start(false);
		host.controller.pause();
		// Pausing shows an ad and resuming hides it, as read from the last ads log line.
		assertEquals("showAd", lastAdLog());
		host.controller.resume();
		assertEquals("hideAd", lastAdLog());
	}

	static String lastAdLog() {
		// Fails with an index error if nothing was logged under ads.
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ads");
		return logs.get(logs.size() - 1).msg;
	}
}
