/*
 * Drives the game's renderer by calling onSurfaceCreated, onSurfaceChanged and onDrawFrame
 * directly on the calling thread, where a real GLSurfaceView calls them on its own render thread;
 * start must therefore run before frames, taps or screen reads, since it sets the controller,
 * width and height they use.
 */
package com.velredex.bubbleshooterredux;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (the host's part, not the game's): runs the real activity through Robolectric's
 * lifecycle and plays what the device does and Robolectric leaves out. It calls the renderer as
 * the GL thread would (a GL10 that answers GL_NO_ERROR), idles the main looper each frame, and
 * turns screen pixels into MotionEvents for the GameSurfaceView. Run through JUnitCore, it reads
 * commands from standard input (see README); the tests drive the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
	/**
	 * A GL10 that draws nothing: every method returning int gives 0, so glGetError reports
	 * GL_NO_ERROR, and every other method gives null, where a real GL context would draw and
	 * return its own values, such as the strings of glGetString.
	 */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);

	ActivityController<? extends BubbleShooterReduxGLSurfaceViewStandardActivity> controller;
	boolean tv;
	String qualifiers;
	int width;
	int height;
	int adsShown;

	MenuScreen menu() {
		return GameRenderer.instance.title;
	}

	GameScreenLevel game() {
		return (GameScreenLevel) GameRenderer.instance.game;
	}

	/** Starts the phone activity (1080x1920) or the TV activity (1920x1080) and its surface. */
	GameHost start(boolean tv) {
		return start(tv, tv ? "w960dp-h540dp-xhdpi" : "w360dp-h640dp-xxhdpi");
	}

	GameHost start(boolean tv, String qualifiers) {
		this.tv = tv;
		this.qualifiers = qualifiers;
		RuntimeEnvironment.setQualifiers(qualifiers);
		Class<? extends BubbleShooterReduxGLSurfaceViewStandardActivity> activity = tv
				? BubbleShooterReduxGLSurfaceViewTvStandardActivity.class : BubbleShooterReduxGLSurfaceViewStandardActivity.class;
		controller = Robolectric.buildActivity(activity).setup();
		DisplayMetrics metrics = controller.get().getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		GameRenderer.instance.onSurfaceCreated(GL, null);
		GameRenderer.instance.onSurfaceChanged(GL, width, height);
		idle();
		return this;
	}

	/** A new start of the app: the activity is paused, stopped and destroyed, and a new one starts. */
	void restart() {
		controller.pause().stop().destroy();
		start(tv, qualifiers);
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			// Frames advance only through these direct onDrawFrame calls, not a continuous render
			// loop as on a device, so the board moves only as far as the count asks.
			GameRenderer.instance.onDrawFrame(GL);
			idle();
		}
	}

	/** Runs what was posted to the main looper and waits for the GL thread's queued events. */
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch done = new CountDownLatch(1);
		BubbleShooterReduxGLSurfaceViewStandardActivity.glView.queueEvent(done::countDown);
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the interstitial that the end of a game asked for (it comes two seconds later). */
	void awaitInterstitial() throws InterruptedException {
		for (int wait = 0; wait < 60 && game().delayPending; wait++)
			Thread.sleep(50);
		idle();
	}

	void tap(float x, float y) {
		long time = SystemClock.uptimeMillis();
		touch(time, MotionEvent.ACTION_DOWN, x, y);
		touch(time, MotionEvent.ACTION_UP, x, y);
	}

	void drag(float x1, float y1, float x2, float y2) {
		long time = SystemClock.uptimeMillis();
		touch(time, MotionEvent.ACTION_DOWN, x1, y1);
		for (int step = 1; step <= 10; step++)
			touch(time, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10);
		touch(time, MotionEvent.ACTION_UP, x2, y2);
	}

	void touch(long downTime, int action, float x, float y) {
		if (x < 0 || y < 0 || x >= width || y >= height)
			throw new IllegalArgumentException(x + "," + y + " is not on the screen");
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		BubbleShooterReduxGLSurfaceViewStandardActivity.glView.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Presses a PLAY button of the menu; the game starts in the frame after. */
	void play(Sprite button) {
		frames(5);
		tap(button);
		frames(1);
	}

	/** Taps the centre of a sprite: the inverse of GameRenderer's touch mapping and Sprite.hitsRect. */
	void tap(Sprite sprite) {
		tap(pixelX(sprite), pixelY(sprite));
	}

	float pixelX(Sprite sprite) {
		return width / 2 - sprite.centerX * GameRenderer.instance.viewWidth / 2;
	}

	float pixelY(Sprite sprite) {
		return height / 2 - sprite.centerY * GameRenderer.instance.viewWidth / 2;
	}

	void back() {
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Presses a button of the dialog that is showing: BUTTON_POSITIVE or BUTTON_NEGATIVE. */
	void dialogButton(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			dialog.getButton(which).performClick();
		idle();
	}

	/** What the screen shows, read from the game's own objects. */
	String screen() {
		GlScene game = game();
		MenuScreen menu = menu();
		StringBuilder out = new StringBuilder();
		out.append(game.demoStartFrame == 0 ? "game running: mode " + game.gameMode + ", level " + game.currentLevel
				: "menu (the board plays itself behind it)");
		out.append(controller.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ? ", landscape" : ", portrait").append('\n');
		if (menu.menuAlpha > 0) {
			show(out, "title", menu.firstMenuItem, menu.secondMenuItem, menu.thirdMenuItem, menu.fourthMenuItem);
			show(out, "play", menu.playButton, menu.classicLabel, menu.playButtonTwo, menu.precisionLabel,
					menu.playButtonThree, menu.wipeoutLabel);
			show(out, "icons", menu.soundLabel, menu.orbsLabel, menu.rankingLabel, menu.zeroLabel);
		}
		if (menu.settingsPhase > 0)
			show(out, "sound panel", menu.sfxToggle, menu.sfxVolume, menu.musicToggle, menu.musicVolume,
					menu.doneOptionsButton);
		if (menu.ballColorsPhase > 0) {
			int marked = 0;
			for (int i = 1; i < 16; i++)
				if (menu.gameScene.orbSelection[i] != 0) marked++;
			show(out, "orbs panel", menu.orbColorsButton, menu.guideToggle, marked == 7 ? menu.okButton : null, menu.cancelButton);
			out.append("  orbs (marked ones bigger):");
			for (int i = 1; i < 16; i++)
				out.append(' ').append(i).append(menu.orbColorButtons[i].radius > 0.05f ? "*" : "").append(" @")
						.append((int) pixelX(menu.orbColorButtons[i])).append(',').append((int) pixelY(menu.orbColorButtons[i]));
			out.append('\n');
		}
		if (menu.gameCenterPhase > 0)
			show(out, "ranking panel", menu.doneButton);
		if (menu.highscorePhase > 0)
			show(out, "zero panel", menu.resetHighscoresButton, menu.doneHighscoresButton);
		if (Math.min(game.spinSpeed, 1 - menu.menuAlpha) > 0)
			show(out, "score", menu.scoreLabel, menu.scoreValue, menu.highscoreLabel, menu.highscoreValue);
		if (game.demoStartFrame == 0)
			show(out, "corner", menu.menuButton);
		if (menu.line1Label != null)
			show(out, "message", menu.line1Label, menu.line2Label, menu.line3Label);
		for (Object sprite : game.sprites)
			show(out, "popup", (Sprite) sprite);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" [yes] [no]\n");
		View banner = controller.get().adBanner;
		out.append("banner: ").append(banner != null && banner.getVisibility() == View.VISIBLE ? "shown" : "hidden").append('\n');
		List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("ads");
		for (; adsShown < ads.size(); adsShown++)
			out.append("stand-in: ").append(ads.get(adsShown).msg).append('\n');
		return out.toString();
	}

	private void show(StringBuilder out, String name, Sprite... sprites) {
		out.append(name).append(':');
		for (Sprite sprite : sprites)
			if (sprite != null && sprite.label.trim().length() > 0)
				out.append(" [").append(sprite.label).append(" @").append((int) pixelX(sprite)).append(',')
						.append((int) pixelY(sprite)).append(']');
		out.append('\n');
	}

	/** Reads commands from standard input and prints the screen after each one. */
	@Test
	public void run() throws Exception {
		start(Boolean.getBoolean("game.tv"));
		frames(30);
		System.out.print(screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] word = line.trim().split("\\s+");
			try {
				switch (word[0]) {
				case "tap": tap(Float.parseFloat(word[1]), Float.parseFloat(word[2])); frames(30); break;
				case "drag": drag(Float.parseFloat(word[1]), Float.parseFloat(word[2]), Float.parseFloat(word[3]),
						Float.parseFloat(word[4])); frames(30); break;
				case "frames": frames(Integer.parseInt(word[1])); break;
				case "back": back(); frames(30); break;
				case "yes": dialogButton(DialogInterface.BUTTON_POSITIVE); frames(30); break;
				case "no": dialogButton(DialogInterface.BUTTON_NEGATIVE); frames(30); break;
				case "pause": controller.pause(); idle(); break;
				case "resume": controller.resume(); idle(); frames(30); break;
				case "restart": restart(); frames(30); break;
				case "quit": return;
				default: System.out.println("commands: tap X Y, drag X1 Y1 X2 Y2, frames N, back, yes, no, pause, resume, restart, quit");
				}
			} catch (RuntimeException e) {
				System.out.println("bad command: " + line + " (" + e + ")");
			}
			System.out.print(screen());
		}
	}
}
