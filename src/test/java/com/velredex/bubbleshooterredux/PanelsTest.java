/*
 * Opens each panel of the menu's icon row by tapping through GameHost, checks its settings both on
 * screen and in game.conf, then restarts to confirm they survive. The sound panel sets the SFX and
 * music toggles and volume bars. The orbs panel picks the seven ball colours kept in
 * GameSettings.itemCounts and sets the guide. The ranking panel only closes, and the zero panel
 * clears the stored highscores. Sounds are counted through log lines under the ads tag.
 */
package com.velredex.bubbleshooterredux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 5 and 7: the panels of the icon row, and the settings they keep across starts. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
	GameHost host = new GameHost();

	GameSettings settings() {
		return GameSettings.instance;
	}

	SharedPreferences prefs() {
		return host.controller.get().getSharedPreferences("game.conf", 0);
	}

	/**
	 * Waits 30 frames until the menu has fully faded in before tapping, then 25 frames for the
	 * panel to open.
	 */
	void open(Sprite icon) {
		host.frames(30);
		assertEquals(1f, host.menu().menuAlpha, 0f);
		host.tap(icon);
		host.frames(25);
	}

	/** The seven orbs from first on are marked bigger, the others not. */
	void assertMarked(int first) {
		// Orbs run from 1 to 15. Marked orbs have radius 0.1 and the others 0.05, so with first =
		// 8, orbs 8 to 14 are marked.
		for (int orb = 1; orb < 16; orb++)
			assertEquals("orb " + orb, orb >= first && orb < first + 7 ? 0.1f : 0.05f, host.menu().orbColorButtons[orb].radius, 0f);
	}

	/**
	 * Counts the sound log lines that begin with the given prefix, such as playSound 3.
	 */
	long sounds(String sound) {
		return ShadowLog.getLogsForTag("ads").stream().filter(log -> log.msg.startsWith(sound)).count();
	}

	@Test
	public void soundPanelSetsSfxAndMusicAndKeepsThem() {
		host.start(false);
		open(host.menu().soundIcon);
		assertEquals(1f, host.menu().settingsPhase, 0f);

		host.tap(host.menu().sfxToggle);
		assertEquals("SFX: OFF", host.menu().sfxToggle.label);
		// A toggle is written to game.conf at once, and sfxOn lives under the key startLevel.
		assertEquals(0, prefs().getInt("startLevel", -1));

		float bar = host.pixelY(host.menu().sfxVolume);
		// A tap at the middle of the 1080-pixel width gives 50, a tap near the left edge gives 0,
		// and a tap near the right edge gives 100.
		host.tap(540, bar);
		assertEquals(50, settings().sfxVolume);
		assertEquals(50, prefs().getInt("sfxVolume", -1));
		host.frames(4);
		// The preview sound at the new volume comes only after a delay: there is none after 4
		// frames, and one at volume 0.5 after 14.
		assertEquals(0, sounds("playSound 3"));
		host.frames(10);
		assertEquals(1, sounds("playSound 3 0.5 0.5"));
		host.tap(20, bar);
		assertEquals(0, settings().sfxVolume);
		host.tap(1060, bar);
		assertEquals(100, settings().sfxVolume);

		host.tap(host.menu().musicToggle);
		assertEquals("MUSIC: BLUE", host.menu().musicToggle.label);
		assertEquals(1, prefs().getInt("music", -1));
		float musicBar = host.pixelY(host.menu().musicVolume);
		host.tap(540, musicBar);
		assertEquals(50, settings().musicVolume);
		long time = SystemClock.uptimeMillis();
		// A drag that ends 100 pixels off the bar leaves the stored volume at 50 until the panel
		// closes.
		host.touch(time, MotionEvent.ACTION_DOWN, 864, musicBar);
		host.touch(time, MotionEvent.ACTION_MOVE, 216, musicBar);
		host.touch(time, MotionEvent.ACTION_UP, 216, musicBar + 100);
		assertEquals(50, prefs().getInt("musicVolume", -1));
		host.tap(host.menu().doneOptionsButton);
		assertEquals(0f, host.menu().settingsPhase, 0f);
		assertEquals("DONE keeps a dragged volume", 12, prefs().getInt("musicVolume", -1));

		open(host.menu().soundIcon);
		host.touch(time, MotionEvent.ACTION_DOWN, 540, bar);
		host.touch(time, MotionEvent.ACTION_MOVE, 864, bar);
		host.touch(time, MotionEvent.ACTION_MOVE, 864, bar + 100);
		host.touch(time, MotionEvent.ACTION_UP, 864, bar + 100);
		// In memory the volume follows the drag, while game.conf still holds the 100 from the last
		// tap.
		assertEquals(87, settings().sfxVolume);
		assertEquals(100, prefs().getInt("sfxVolume", -1));
		// A tap outside the panel closes it and, like DONE, stores the dragged 87.
		host.tap(10, 10);
		assertEquals(0f, host.menu().settingsPhase, 0f);
		assertEquals(87, prefs().getInt("sfxVolume", -1));

		host.restart();
		assertEquals("SFX: OFF", host.menu().sfxToggle.label);
		assertEquals(87, settings().sfxVolume);
		assertEquals("MUSIC: BLUE", host.menu().musicToggle.label);
		assertEquals(12, settings().musicVolume);
		host.play(host.menu().playButton);
		// Calls the pop sound directly. With SFX OFF, no playSound 4 line appears.
		host.game().playBubbleSound();
		assertEquals("no pop sound with SFX OFF", 0, sounds("playSound 4"));
	}

	@Test
	public void orbsPanelPicksSevenColoursAndTheGuide() {
		host.start(false);
		open(host.menu().orbsIcon);
		assertEquals(1f, host.menu().ballColorsPhase, 0f);
		// A first start marks orbs 1 to 7, matching the default itemCounts 1 to 7.
		assertMarked(1);
		// Tapping orbs 1 to 13 unmarks 1 to 7 and marks 8 to 13, six colours in all.
		for (int orb = 1; orb < 14; orb++)
			host.tap(host.menu().orbColorButtons[orb]);
		assertFalse("OK shows only with seven colours", host.screen().contains("[OK @"));
		host.tap(host.menu().okButton);
		assertEquals("OK needs seven colours", 1f, host.menu().ballColorsPhase, 0f);
		host.tap(host.menu().orbColorButtons[14]);
		host.tap(host.menu().orbColorButtons[15]);
		// With seven already marked, orb 15 is refused and stays small.
		assertEquals("at most seven", 0.05f, host.menu().orbColorButtons[15].radius, 0f);
		assertTrue(host.screen().contains("[OK @"));
		host.tap(host.menu().okButton);
		assertEquals(0f, host.menu().ballColorsPhase, 0f);
		// OK stores the marked orbs in order in itemCounts[1] to itemCounts[7].
		int[] chosen = {8, 9, 10, 11, 12, 13, 14};
		for (int i = 0; i < 7; i++)
			assertEquals(chosen[i], settings().itemCounts[i + 1]);

		host.restart();
		open(host.menu().orbsIcon);
		assertMarked(8);
		// CANCEL throws away the unmarking of 8 and the marking of 15, but it keeps the guide
		// toggle, as the shot below shows.
		host.tap(host.menu().orbColorButtons[8]);
		host.tap(host.menu().orbColorButtons[15]);
		host.tap(host.menu().guideToggle);
		assertEquals("GUIDE: ON", host.menu().guideToggle.label);
		host.tap(host.menu().cancelButton);
		assertEquals(0f, host.menu().ballColorsPhase, 0f);
		assertEquals("CANCEL keeps the colours", 8, settings().itemCounts[1]);
		open(host.menu().orbsIcon);
		assertMarked(8);
		host.tap(host.menu().cancelButton);

		host.frames(30);
		host.tap(host.menu().playButton);
		host.frames(100);
		GameScreenLevel game = host.game();
		// Only ACTION_DOWN is sent, and one frame later the guide has set hoverRow.
		host.touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 540, 700);
		host.frames(1);
		int withGuide = game.tileCount;
		assertTrue("the guide marks where the shot lands", game.hoverRow >= 0);
		// Turning guideShown off in memory takes effect on the next frame: hoverRow goes to -999,
		// and fewer tiles are drawn without the dots.
		settings().guideShown = 0;
		host.frames(1);
		assertEquals(-999, game.hoverRow);
		assertTrue("the guide draws its dots", withGuide > game.tileCount);

		// The in-memory 0 reached storage on the way out, so the guide starts off.
		host.restart();
		for (int i = 0; i < 7; i++)
			assertEquals(chosen[i], settings().itemCounts[i + 1]);
		assertEquals("GUIDE: OFF", host.menu().guideToggle.label);
	}

	@Test
	public void rankingPanelClosesWithDone() {
		host.start(false);
		open(host.menu().rankingIcon);
		assertEquals(1f, host.menu().gameCenterPhase, 0f);
		host.tap(host.menu().doneButton);
		assertEquals(0f, host.menu().gameCenterPhase, 0f);
		host.frames(30);
		assertEquals(1f, host.menu().menuAlpha, 0f);
	}

	@Test
	public void zeroPanelResetsTheHighscores() {
		host.start(false);
		for (int mode = 1; mode < 4; mode++) {
			// Nonzero scores for modes 1 to 3 give the reset something to clear.
			settings().scores[mode] = 50 + mode;
			settings().lastScores[mode] = 60 + mode;
		}
		open(host.menu().zeroIcon);
		assertEquals(1f, host.menu().highscorePhase, 0f);
		host.tap(host.menu().resetHighscoresButton);
		for (int mode = 1; mode < 4; mode++) {
			// The reset writes zeros to game.conf at once.
			assertEquals(0, prefs().getLong("scores" + mode, -1));
			assertEquals(0, prefs().getLong("lastScores" + mode, -1));
		}
		assertEquals("0", host.menu().highscoreValue.label);
		host.tap(host.menu().doneHighscoresButton);
		assertEquals(0f, host.menu().highscorePhase, 0f);
		host.frames(30);
		// Starting wipeout still shows 0 for both highscores, so the in-memory values were cleared
		// too.
		host.tap(host.menu().playButtonThree);
		assertEquals("0", host.menu().highscoreValue.label);
		assertEquals("0", host.menu().globalHighscoreValue.label);
	}
}
