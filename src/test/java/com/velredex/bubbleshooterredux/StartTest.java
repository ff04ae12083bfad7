package com.velredex.bubbleshooterredux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1 to 3 and 8: the starts on a phone and a TV, the three modes, the ads and sounds. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	GameHost host = new GameHost();

	@After
	public void awaitInterstitial() throws InterruptedException {
		host.awaitInterstitial();
	}

	MenuScreen menu() {
		return GameRenderer.instance.title;
	}

	GameScreenLevel game() {
		return (GameScreenLevel) GameRenderer.instance.game;
	}

	void assertMenuShown() {
		MenuScreen menu = menu();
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
		host.start(false).frames(250);
		assertEquals(1080, GameRenderer.screenWidth);
		assertEquals(1920, GameRenderer.screenHeight);
		assertMenuShown();
		assertTrue(game().timeRemaining > 0);
		assertTrue("the attract mode shoots", game().lastShotTime > 0);
	}

	@Test
	public void tvStartShowsTheMenuInLandscape() {
		host.start(true).frames(30);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.controller.get().getRequestedOrientation());
		assertEquals(1920, GameRenderer.screenWidth);
		assertMenuShown();
		assertTrue(host.screen().contains("landscape"));
		host.tap(menu().zeroIcon);
		host.frames(25);
		assertEquals(1f, menu().highscorePhase, 0f);
		host.tap(menu().doneHighscoresButton);
		assertEquals(0f, menu().highscorePhase, 0f);
	}

	@Test
	public void classicShotsPopBubblesAndCountTheScore() {
		host.start(false).frames(5);
		host.tap(menu().playButton);
		host.frames(1);
		assertEquals(0, game().timeRemaining);
		assertEquals(1, game().fadeStep);
		assertEquals("START !!!", menu().line1Label.label);
		assertEquals("CLASSIC", menu().line2Label.label);
		host.frames(100);
		for (int shot = 0; shot < 20 && game().lastUpdateTime == 0; shot++) {
			double angle = shot * 0.7;
			host.tap(540 + 300 * (float) Math.cos(angle), 960 + 300 * (float) Math.sin(angle));
			host.frames(80);
		}
		assertTrue(game().lastUpdateTime > 0);
		assertEquals(Long.toString(game().lastUpdateTime), menu().scoreValue.label);
		assertEquals(menu().scoreValue.label, menu().highscoreValue.label);
		assertTrue(ShadowLog.getLogsForTag("ads").stream().anyMatch(log -> log.msg.equals("playSound 4 1.0 1.0")));
	}

	@Test
	public void precisionQueuesTenShotsAndEndsWhenTheQueueIsEmpty() {
		host.start(false).frames(5);
		host.tap(menu().playButtonTwo);
		host.frames(1);
		assertEquals(2, game().fadeStep);
		assertEquals(10, game().queuedBubbles.size());
		game().queuedBubbles.clear();
		host.frames(1);
		assertEquals("GAME OVER", menu().line1Label.label);
		assertEquals("PRECISION", menu().line2Label.label);
		assertTrue(game().timeRemaining > 0);
	}

	@Test
	public void classicRefillsAnEmptyQueueAndGoesOn() {
		host.start(false).frames(5);
		host.tap(menu().playButton);
		host.frames(1);
		game().queuedBubbles.clear();
		host.frames(1);
		assertEquals(7, game().queuedBubbles.size());
		assertEquals(0, game().timeRemaining);
	}

	@Test
	public void wipeoutHidesBubblesBelowBubblesAndBonusBubbles() {
		host.start(false).frames(5);
		host.tap(menu().playButtonThree);
		host.frames(1);
		assertEquals(3, game().fadeStep);
		assertEquals("WIPEOUT", menu().line2Label.label);
		int hidden = 0;
		int bonus = 0;
		for (int i = 0; i < 35; i++)
			for (int j = 0; j < 35; j++) {
				hidden += game().gridOverlay[i][j] != 0 ? 1 : 0;
				bonus += game().grid[i][j] == 10 ? 1 : 0;
			}
		assertTrue(bonus > 0);
		assertTrue(hidden > bonus);
	}

	@Test
	public void anAdShowsOnPauseAndHidesOnResume() {
		host.start(false);
		host.controller.pause();
		assertEquals("showAd", lastAdLog());
		host.controller.resume();
		assertEquals("hideAd", lastAdLog());
	}

	static String lastAdLog() {
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ads");
		return logs.get(logs.size() - 1).msg;
	}
}
