/*
 * Starts the app as a TV and checks that it requests sensor landscape at a 1920-pixel width and
 * keeps the previews at the screen's aspect. It also checks that it shows the same menu as the
 * phone and can open and close the zero panel.
 */
package com.velredex.bubbleshooterredux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the first start of the app on a TV (each test class runs in a new JVM). */
@RunWith(RobolectricTestRunner.class)
public class TvStartTest {
	GameHost host = new GameHost();

	@Test
	public void tvStartShowsTheMenuInLandscape() {
		host.start(true).frames(30);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.controller.get().getRequestedOrientation());
		assertEquals(1920, GameRenderer.screenWidth);
		GlScene preview = GameRenderer.instance.previewLeft;
		// 1920 / 1080 is about 1.78, and the ratio may miss it by 0.01.
		assertEquals("previews keep the screen's aspect", 1920f / 1080, preview.viewHalfWidth / preview.viewHalfHeight, 0.01f);
		StartTest.assertMenuShown(host);
		assertTrue(host.screen().contains("landscape"));
		host.tap(host.menu().zeroIcon);
		host.frames(25);
		assertEquals(1f, host.menu().highscorePhase, 0f);
		host.tap(host.menu().doneHighscoresButton);
		assertEquals(0f, host.menu().highscorePhase, 0f);
	}
}
