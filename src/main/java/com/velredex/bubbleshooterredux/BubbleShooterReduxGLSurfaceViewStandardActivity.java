/*
 * Hosts the game's activity and its lifecycle. onCreate stores static handles (instance,
 * appContext, ActivityHolder.activity), sets the orientation, creates the GL surface view and ad
 * helper, and loads settings. onStart measures the screen and, once per process, builds the main
 * scene and three preview scenes on GameRenderer.instance. On the first start of each activity it
 * builds a FrameLayout with the GL view filling it and an ad banner along the bottom. onPause
 * shows an ad, pauses the view and saves settings and the game; onResume does the reverse and
 * restores a saved game only right after creation.
 */
package com.velredex.bubbleshooterredux;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import ads.ActivityHolder;
import ads.AdHelper;
import screen.Metrics;

import com.velredex.bubbleshooterredux.smartbannerJava.SmartBannerView;

public class BubbleShooterReduxGLSurfaceViewStandardActivity extends Activity {

	protected static GameSurfaceView glView = null;
	static boolean running = false;
	static Thread thread = null;
	static FrameLayout layout = null;
	static AdHelper helper;

	public static Context appContext;
	public static BubbleShooterReduxGLSurfaceViewStandardActivity instance = null;
	public SmartBannerView adBanner = null;

	long pendingTime = -1;
	boolean wasPaused = false;
	boolean firstResume = false;

	/**
	 * Types 1 to 3 build a GameScreenLevel whose gameMode equals the type. Any other type returns null.
	 */
	GlScene createState(int type) {
		GlScene scene = null;
		// Type 0 builds the main game level and leaves gameMode unassigned; onStart uses it for
		// GameRenderer.instance.game and types 1 to 3 for the three previews.
		if (type == 0)
			scene = new GameScreenLevel(type);
		if (type == 1) {
			scene = new GameScreenLevel(type);
			scene.gameMode = 1;
		}
		if (type == 2) {
			scene = new GameScreenLevel(type);
			scene.gameMode = 2;
		}
		if (type == 3) {
			scene = new GameScreenLevel(type);
			scene.gameMode = 3;
		}
		return scene;
	}

	/**
	 * Called from onCreate, onStart, onRestart and onResume, so the orientation is requested again
	 * at every lifecycle step: sensor landscape on TV, sensor portrait otherwise.
	 */
	void applyOrientation() {
		boolean devIsTv = GameSettings.isTv;
		Log.w("devIsTv", "devIsTv=" + devIsTv);
		if (devIsTv)
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityHolder.activity = this;
		appContext = getApplicationContext();
		instance = this;
		firstResume = true;
		super.onCreate(savedInstanceState);

		applyOrientation();

		glView = new GameSurfaceView();

		helper = new AdHelper();
		helper.init(this, getBaseContext());

		// The game is passed as null here; onStart loads the settings again once the main scene
		// exists.
		GameSettings.getInstance().load(
				getSharedPreferences("game.conf", Context.MODE_PRIVATE), null,
				this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.w("AZ", "onPause");
		super.onPause();
		// Resets the stored texture ids of the main scene and the middle preview; previewLeft and
		// previewRight keep theirs.
		GameRenderer.instance.game.bubbleTilesTexture = 0;
		GameRenderer.instance.game.textTilesTexture = 0;
		if (GameRenderer.instance.previewMiddle != null) {
			GameRenderer.instance.previewMiddle.bubbleTilesTexture = 0;
			GameRenderer.instance.previewMiddle.textTilesTexture = 0;
		}

		// Each step has its own try, so a failure in one still lets the later pause, save and game
		// save run.
		try {
			GameRenderer.instance.game.showAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			glView.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			GameSettings.getInstance().save(GameRenderer.instance.game);
		} catch (Exception e) {
			e.printStackTrace();
		}

		running = false;
		// A running game is saved here, so the next start continues it.
		if (GameRenderer.instance.game.demoStartFrame == 0) {
			try {
				GameRenderer.instance.game.saveGame();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			glView.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.w("AZ", "onPause-end");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		applyOrientation();
	}

	@Override
	protected void onResume() {
		Log.w("AZ", "onResume");
		applyOrientation();
		super.onResume();

		GameRenderer.instance.game.hideAd();
		try {
			glView.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A saved game is loaded only on the first resume after onCreate.
		if (firstResume && GameRenderer.instance.game.hasSavedGame()) {
			GameRenderer.instance.game.loadGame();
		}
		// Cleared after the check, so a resume after onPause keeps the in-memory game, which
		// onPause has already saved.
		firstResume = false;
		GameRenderer.instance.sendStatistics(this,
				"BubbleShooterReduxOrbital", false);

		Log.w("AZ", "onResume-end");
	}

	@Override
	protected void onStart() {
		super.onStart();
		applyOrientation();

		this.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();

		instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		GameRenderer.screenWidth = metrics.widthPixels;
		// Game height excludes Metrics.heightOffset; a 1920-pixel display with an offset of 100
		// gives 1820.
		GameRenderer.screenHeight = metrics.heightPixels
				- Metrics.heightOffset;

		// The scenes live on GameRenderer.instance, so a recreated activity in the same process
		// reuses them instead of starting a new game.
		if (GameRenderer.instance.game == null) {
			GameRenderer.instance.game = createState(0);
			GameRenderer.instance.title = GameRenderer.instance.game.board;
			GameSettings.getInstance().load(
					getSharedPreferences("game.conf", Context.MODE_PRIVATE),
					GameRenderer.instance.game, this);
			GameRenderer.instance.previewLeft = createState(1);
			GameRenderer.instance.previewMiddle = createState(2);
			GameRenderer.instance.previewRight = createState(3);
		}

		// adBanner is an instance field, so the layout is built on the first onStart of each
		// activity object and kept on later starts.
		if (adBanner == null) {
			if (adBanner == null) {
				adBanner = new SmartBannerView(getApplicationContext());
			} else {
				if (adBanner.getParent() != null)
					((FrameLayout) (adBanner.getParent())).removeView(adBanner);
				adBanner = new SmartBannerView(getApplicationContext());
			}
			// A view can have only one parent, and addView throws if glView is still attached
			// elsewhere.
			if (glView.getParent() != null)
				((FrameLayout) (glView.getParent())).removeView(glView);

			layout = new FrameLayout(this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			layout.addView(glView, params);

			// banner height in dp converted to pixels
			int viewHeight = Metrics.getBannerSize().getHeight();
			// Converts dp to pixels: a height of 50 at density 2.0 gives a 100-pixel banner.
			int viewHeightInPix = (int) (viewHeight * getResources()

					.getDisplayMetrics().density);

			FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, viewHeightInPix);
			// The banner is added after glView, so it is drawn over the bottom of the game view.
			params3.gravity = Gravity.BOTTOM;

			adBanner = new SmartBannerView(getApplicationContext());

			layout.addView(adBanner, params3);

			FrameLayout.LayoutParams viewlayout = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);

			setContentView(layout, viewlayout);
			Metrics w = Metrics.instance;
			w.size = 30;

			w.apply();
		}
	}

	@Override
	protected void onStop() {
		// Unlike onPause, this neither saves the game nor the settings; it only shows an ad and
		// pauses the view.
		thread = null;
		super.onStop();
		try {
			GameRenderer.instance.game.showAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			glView.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
