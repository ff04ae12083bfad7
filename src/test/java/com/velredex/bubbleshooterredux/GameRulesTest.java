/*
 * Checks single rules of a running game by editing its board directly. emptyBoard leaves only the
 * anchor cells marked 'd' and stops the rotation, and land places a bubble that settles in row 17
 * on the next frame. The tests then read the score, the grid and the floating score label kept as
 * the last sprite. A last test checks the settings of a first start, and that Google Play stays
 * off when Play Services is missing.
 */
package com.velredex.bubbleshooterredux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that a running game rests on, set up on the real board. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	GameHost host = new GameHost();

	GameScreenLevel game;

	/** A running game whose board holds only its six anchors and does not turn. */
	void emptyBoard(int mode) {
		host.start(false);
		host.play(mode == 1 ? host.menu().playButton : host.menu().playButtonThree);
		host.frames(100);
		game = host.game();
		for (int i = 0; i < 35; i++)
			for (int j = 0; j < 35; j++) {
				// Anchor cells stay. Everything else is cleared, including bubbles hidden in
				// gridOverlay.
				if (game.grid[i][j] != 'd')
					game.grid[i][j] = 0;
				game.gridOverlay[i][j] = 0;
			}
		game.rotationSpeed = 0;
		game.queuedBubbles.get(0).color = 11;
	}

	/** A bubble of the given colour that lands in (17, column) on the next frame. */
	void land(int column, int color) {
		BubbleData bubble = new BubbleData();
		bubble.row = 17;
		bubble.column = column;
		bubble.color = color;
		// The bubble starts 0.0055 left of the cell centre, and dx, dy hold that centre, so a
		// single frame's step brings it to rest there.
		bubble.x = game.gridX[17][column] - 0.0055F;
		bubble.y = game.gridY[17][column];
		bubble.dx = bubble.x + 0.0055F;
		bubble.dy = bubble.y;
		game.flyingBubbles.add(bubble);
		host.frames(1);
	}

	@Test
	public void threeOfAColourPopCutOffBubblesFallAndClearedAnchorsStartTheNextLevel() {
		emptyBoard(1);
		game.grid[17][11] = 11;
		// Colour 11 now sits at columns 11 and 12 of row 17, only two together.
		land(12, 11);
		assertEquals("two do not pop", 11, game.grid[17][12]);
		assertEquals(0, game.currentScore);

		game.grid[17][14] = 12;
		// Columns 11 to 13 now hold three 11s, which pop. The 12 at column 14 loses its support
		// and falls, so the score is 3 + 1 = 4.
		land(13, 11);
		assertEquals("three pop, and the bubble they held falls", 4, game.currentScore);
		assertEquals("+4", ((Sprite) game.sprites.get(game.sprites.size() - 1)).label);
		assertEquals("LEVEL 2", host.menu().line1Label.label);
		assertEquals("x2 POINTS", host.menu().line2Label.label);
		assertEquals(2, game.currentLevel);
	}

	@Test
	public void aPoppedBonusBubbleShowsTheBubbleHiddenBelowIt() {
		emptyBoard(3);
		game.grid[17][11] = 10;
		// Cell (17, 11) holds a bonus bubble of colour 10, with a 12 hidden below it in
		// gridOverlay.
		game.gridOverlay[17][11] = 12;
		game.grid[17][12] = 11;
		game.grid[17][13] = 11;
		// The three 11s at columns 12 to 14 pop and take the bonus bubble next to them. Its hidden
		// 12 moves into grid and the overlay cell empties.
		land(14, 11);
		assertEquals(12, game.grid[17][11]);
		assertEquals(0, game.gridOverlay[17][11]);
		assertEquals(0, game.grid[17][12]);
		assertEquals(4, game.currentScore);
	}

	@Test
	public void aLostShotCostsPointsButNeverBelowZero() {
		emptyBoard(1);
		game.currentScore = 10;
		BubbleData bubble = new BubbleData();
		// Placed just inside the right half-width, the bubble counts as a lost shot on the next
		// frame.
		bubble.x = game.viewHalfWidth - 0.001F;
		game.flyingBubbles.add(bubble);
		host.frames(1);
		assertEquals(9, game.currentScore);
		assertEquals("9", host.menu().scoreValue.label);
		assertEquals("-1", ((Sprite) game.sprites.get(game.sprites.size() - 1)).label);

		// At 0 the penalty is skipped: the score stays 0 and no -1 label is added.
		game.currentScore = 0;
		int popups = game.sprites.size();
		game.flyingBubbles.add(bubble);
		host.frames(1);
		assertEquals(0, game.currentScore);
		assertEquals(popups, game.sprites.size());
	}

	@Test
	public void settingsHaveDefaultsAtTheFirstStartAndPlayServicesThatAreMissingAreOff() {
		host.start(false);
		assertEquals(100, GameSettings.instance.sfxVolume);
		assertEquals(25, GameSettings.instance.musicVolume);
		assertEquals(1, GameSettings.instance.sfxOn);
		assertEquals(7, GameSettings.instance.itemCounts[7]);
		host.controller.pause().stop().destroy();

		RuntimeEnvironment.getApplication().getSharedPreferences("game.conf", Context.MODE_PRIVATE).edit()
				.putInt("sfxVolume", 30).putInt("googlePlay", 1).commit();
		host.start(false);
		// The 30 survives because the first run saved launches as 1, so load no longer writes its
		// defaults. The googlePlay value of 1 is cleared because Play Services does not report
		// SUCCESS here.
		assertEquals(30, GameSettings.instance.sfxVolume);
		assertEquals(0, GameSettings.instance.googlePlayOn);
		assertTrue(host.screen().contains("title: [BUBBLE"));
	}
}
