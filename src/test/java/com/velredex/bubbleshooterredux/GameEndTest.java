/*
 * Drives the full game through GameHost to check how a game ends and how a paused one continues.
 * The back key opens a confirm dialog: its negative button keeps playing and its positive button
 * ends the game. The menu corner ends the game on a 4:3 screen and is followed by one
 * interstitial. Taking the app down mid-game leaves save2.dat, which the next start reads and
 * removes. demoStartFrame serves as the marker throughout: it is 0 while a player's game runs and
 * positive once the self-playing board is back.
 */
package com.velredex.bubbleshooterredux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Jobs 4 and 6: ending a running game and continuing a saved one. */
@RunWith(RobolectricTestRunner.class)
public class GameEndTest {
	GameHost host = new GameHost();

	/**
	 * Waits for any interstitial a test started so that it cannot finish inside the next test.
	 */
	@After
	public void awaitInterstitial() throws InterruptedException {
		host.awaitInterstitial();
	}

	@Test
	public void theBackKeyAsksToEndTheGame() {
		host.start(false);
		host.play(host.menu().playButton);
		host.back();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("End Game?", shadowOf(dialog).getTitle());
		host.dialogButton(DialogInterface.BUTTON_NEGATIVE);
		host.frames(1);
		// A value of 0 shows that the player's game is still running.
		assertEquals(0, host.game().demoStartFrame);

		host.back();
		host.dialogButton(DialogInterface.BUTTON_POSITIVE);
		host.frames(1);
		assertEquals("GAME OVER", host.menu().line1Label.label);
		assertTrue(host.game().demoStartFrame > 0);

		host.back();
		// Once the game has ended, a third back press finishes the activity instead of opening a
		// dialog.
		assertTrue("outside a game the back key leaves", host.controller.get().isFinishing());
	}

	@Test
	public void theMenuCornerEndsTheGameOnAFourByThreePhoneAndAnInterstitialFollows() throws Exception {
		// The qualifier gives a 360 by 480 dp screen, which is a 4:3 shape.
		host.start(false, "w360dp-h480dp-xxhdpi");
		host.play(host.menu().playButton);
		host.frames(1);
		View banner = host.controller.get().adBanner;
		assertEquals(View.VISIBLE, banner.getVisibility());
		host.tap(host.menu().menuButton);
		host.frames(1);
		assertEquals("GAME OVER", host.menu().line1Label.label);
		assertTrue(host.game().demoStartFrame > 0);
		// The banner shown during play is hidden once the game ends, and delayPending stays set
		// until the interstitial has been shown.
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertTrue(host.game().delayPending);
		host.awaitInterstitial();
		// Exactly one showInterstitial line is expected, so the interstitial must not show twice.
		assertEquals(1, ShadowLog.getLogsForTag("ads").stream().filter(log -> log.msg.equals("showInterstitial")).count());
	}

	@Test
	public void aPausedGameContinuesAtTheNextStartAndAnEndedOneDoesNot() {
		host.start(false);
		host.play(host.menu().playButtonThree);
		// 100 frames pass before the first shot and 80 after each one, giving each shot time to
		// land.
		host.frames(100);
		for (int shot = 0; shot < 3; shot++) {
			host.tap(540 + 200 * shot, 700);
			host.frames(80);
		}
		GameScreenLevel game = host.game();
		// Each row is cloned, since the game keeps changing its own arrays.
		char[][] grid = Arrays.stream(game.grid).map(char[]::clone).toArray(char[][]::new);
		int level = game.currentLevel;
		long score = game.currentScore;
		int[] queue = game.queuedBubbles.stream().mapToInt(bubble -> bubble.color).toArray();
		File save = host.controller.get().getFileStreamPath("save2.dat");
		// Taking the activity down mid-game must leave save2.dat behind for the next start.
		host.controller.pause().stop().destroy();
		// The next start keeps this object, so only what is read from save2.dat may fill it.
		game.currentLevel = -1;
		game.currentScore = -1;
		game.grid = new char[35][35];
		game.queuedBubbles.clear();
		host.start(false);
		// Reading the save removes it, so the same game is not continued twice.
		assertFalse(save.exists());
		assertEquals("GAME CONTINUED", host.menu().line3Label.label);
		assertEquals(0, host.game().demoStartFrame);
		assertEquals(3, host.game().gameMode);
		assertEquals(level, host.game().currentLevel);
		assertEquals(score, host.game().currentScore);
		assertEquals(Long.toString(score), host.menu().scoreValue.label);
		assertArrayEquals(grid, host.game().grid);
		assertArrayEquals(queue, host.game().queuedBubbles.stream().mapToInt(bubble -> bubble.color).toArray());

		host.frames(100);
		int queued = host.game().queuedBubbles.size();
		// One tap proves the continued game takes input: a bubble leaves the queue and flies.
		host.tap(540, 700);
		host.frames(1);
		assertEquals(1, host.game().flyingBubbles.size());
		assertEquals(queued - 1, host.game().queuedBubbles.size());

		// The pause comes mid-game, before the end, so ending the game must still stop the next
		// start from continuing.
		host.controller.pause();
		host.controller.resume();
		host.tap(host.menu().menuButton);
		host.frames(1);
		assertEquals("GAME OVER", host.menu().line1Label.label);
		host.restart();
		assertFalse(save.exists());
		// line3Label stays null when no save was found.
		assertNull("an ended game is not continued", host.menu().line3Label);
		assertTrue(host.game().demoStartFrame > 0);
	}

	@Test
	public void aPauseAtTheMenuSavesNothing() {
		host.start(false).frames(5);
		host.controller.pause();
		assertFalse(host.controller.get().getFileStreamPath("save2.dat").exists());
	}
}
