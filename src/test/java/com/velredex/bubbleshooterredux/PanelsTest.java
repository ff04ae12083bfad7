package com.velredex.bubbleshooterredux;

import static org.junit.Assert.assertEquals;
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

	MenuScreen menu() {
		return GameRenderer.instance.title;
	}

	GameSettings settings() {
		return GameSettings.instance;
	}

	SharedPreferences prefs() {
		return host.controller.get().getSharedPreferences("game.conf", 0);
	}

	void open(Sprite icon) {
		host.frames(30);
		assertEquals(1f, menu().menuAlpha, 0f);
		host.tap(icon);
		host.frames(25);
	}

	long sounds(String sound) {
		return ShadowLog.getLogsForTag("ads").stream().filter(log -> log.msg.startsWith(sound)).count();
	}

	@Test
	public void soundPanelSetsSfxAndMusicAndKeepsThem() {
		host.start(false);
		open(menu().soundIcon);
		assertEquals(1f, menu().settingsPhase, 0f);

		host.tap(menu().sfxToggle);
		assertEquals("SFX: OFF", menu().sfxToggle.label);
		assertEquals(0, prefs().getInt("startLevel", -1));

		float bar = host.pixelY(menu().sfxVolume);
		host.tap(540, bar);
		assertEquals(50, settings().sfxVolume);
		assertEquals(50, prefs().getInt("sfxVolume", -1));
		host.frames(4);
		assertEquals(0, sounds("playSound 3"));
		host.frames(10);
		assertEquals(1, sounds("playSound 3 0.5 0.5"));
		host.tap(20, bar);
		assertEquals(0, settings().sfxVolume);
		host.tap(1060, bar);
		assertEquals(100, settings().sfxVolume);

		host.tap(menu().musicToggle);
		assertEquals("MUSIC: BLUE", menu().musicToggle.label);
		assertEquals(1, prefs().getInt("music", -1));
		host.tap(540, host.pixelY(menu().musicVolume));
		assertEquals(50, settings().musicVolume);
		host.tap(menu().doneOptionsButton);
		assertEquals(0f, menu().settingsPhase, 0f);

		open(menu().soundIcon);
		long time = SystemClock.uptimeMillis();
		host.touch(time, MotionEvent.ACTION_DOWN, 540, bar);
		host.touch(time, MotionEvent.ACTION_MOVE, 864, bar);
		host.touch(time, MotionEvent.ACTION_MOVE, 864, bar + 100);
		host.touch(time, MotionEvent.ACTION_UP, 864, bar + 100);
		assertEquals(87, settings().sfxVolume);
		assertEquals(100, prefs().getInt("sfxVolume", -1));
		host.tap(10, 10);
		assertEquals(0f, menu().settingsPhase, 0f);
		assertEquals(87, prefs().getInt("sfxVolume", -1));

		host.restart();
		assertEquals("SFX: OFF", menu().sfxToggle.label);
		assertEquals(87, settings().sfxVolume);
		assertEquals("MUSIC: BLUE", menu().musicToggle.label);
		assertEquals(50, settings().musicVolume);
		host.frames(5);
		host.tap(menu().playButton);
		host.frames(1);
		GameRenderer.instance.game.updateHud();
		assertEquals("no pop sound with SFX OFF", 0, sounds("playSound 4"));
	}

	@Test
	public void orbsPanelPicksSevenColoursAndTheGuide() {
		host.start(false);
		open(menu().orbsIcon);
		assertEquals(1f, menu().ballColorsPhase, 0f);
		for (int orb = 8; orb < 14; orb++)
			host.tap(menu().orbColorButtons[orb]);
		host.tap(menu().okButton);
		assertEquals("OK needs seven colours", 1f, menu().ballColorsPhase, 0f);
		host.tap(menu().orbColorButtons[14]);
		host.tap(menu().orbColorButtons[15]);
		assertEquals("at most seven", 0.05f, menu().orbColorButtons[15].radius, 0f);
		assertTrue(host.screen().contains("[OK @"));
		host.tap(menu().okButton);
		assertEquals(0f, menu().ballColorsPhase, 0f);
		int[] chosen = {8, 9, 10, 11, 12, 13, 14};
		for (int i = 0; i < 7; i++)
			assertEquals(chosen[i], settings().itemCounts[i + 1]);

		open(menu().orbsIcon);
		host.tap(menu().orbColorButtons[8]);
		host.tap(menu().orbColorButtons[15]);
		host.tap(menu().guideToggle);
		assertEquals("GUIDE: ON", menu().guideToggle.label);
		host.tap(menu().cancelButton);
		assertEquals(0f, menu().ballColorsPhase, 0f);
		assertEquals("CANCEL keeps the colours", 8, settings().itemCounts[1]);

		host.frames(30);
		host.tap(menu().playButton);
		host.frames(100);
		GameScreenLevel game = (GameScreenLevel) GameRenderer.instance.game;
		host.touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 540, 700);
		host.frames(1);
		int withGuide = game.tileCount;
		assertTrue("the guide marks where the shot lands", game.hoverRow >= 0);
		settings().guideShown = 0;
		host.frames(1);
		assertEquals(-999, game.hoverRow);
		assertTrue("the guide draws its dots", withGuide > game.tileCount);

		host.restart();
		for (int i = 0; i < 7; i++)
			assertEquals(chosen[i], settings().itemCounts[i + 1]);
		assertEquals("GUIDE: OFF", menu().guideToggle.label);
	}

	@Test
	public void rankingPanelClosesWithDone() {
		host.start(false);
		open(menu().rankingIcon);
		assertEquals(1f, menu().gameCenterPhase, 0f);
		host.tap(menu().doneButton);
		assertEquals(0f, menu().gameCenterPhase, 0f);
		host.frames(30);
		assertEquals(1f, menu().menuAlpha, 0f);
	}

	@Test
	public void zeroPanelResetsTheHighscores() {
		host.start(false);
		for (int mode = 1; mode < 4; mode++) {
			settings().scores[mode] = 50 + mode;
			settings().lastScores[mode] = 60 + mode;
		}
		open(menu().zeroIcon);
		assertEquals(1f, menu().highscorePhase, 0f);
		host.tap(menu().resetHighscoresButton);
		for (int mode = 1; mode < 4; mode++) {
			assertEquals(0, prefs().getLong("scores" + mode, -1));
			assertEquals(0, prefs().getLong("lastScores" + mode, -1));
		}
		assertEquals("0", menu().highscoreValue.label);
		host.tap(menu().doneHighscoresButton);
		assertEquals(0f, menu().highscorePhase, 0f);
		host.frames(30);
		host.tap(menu().playButtonThree);
		assertEquals("0", menu().highscoreValue.label);
		assertEquals("0", menu().globalHighscoreValue.label);
	}
}
