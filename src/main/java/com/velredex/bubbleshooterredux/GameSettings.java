/*
 * Keeps the game's settings and per-mode play records in memory and moves them to and from
 * SharedPreferences. load fills the fields from the preferences, writes a set of defaults while
 * the launches key is still unset, turns Google Play off when Play Services is missing, and points
 * both static references at the loaded object. save later writes the same keys back, together with
 * the scene's state and mode. storeGameState copies the running game's numbers into the per-mode
 * arrays, and they reach storage only when save runs after it. Other code reaches the shared state
 * through the static instance field.
 */
package com.velredex.bubbleshooterredux;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

//Handles read/write of preferences

final public class GameSettings {
	/**
	 * getInstance sets this, and load replaces it. save and storeGameState read and write through
	 * it rather than this, so they act on whatever object load last ran on.
	 */
	public static GameSettings instance;
	public static GameSettings activeInstance;
	
	/**
	 * This is the scene handed to load. storeGameState dereferences it, so load must have run with
	 * a non-null scene first.
	 */
	GlScene game;
	public SharedPreferences prefs;
	
	/**
	 * Both load and save keep this field under the preference key startLevel, so the key and the
	 * field must change together.
	 */
	int sfxOn;
	int musicOn;
	int colorMark;
	int guideShown;
	
	/**
	 * These are per-mode records indexed by gameMode. Each array holds 20 entries, but only
	 * indices 0 to 9 are loaded and saved.
	 */
	long[] scores = new long[20];
	int[] stars = new int[20];
	long[] bestScores = new long[20];
	int[] lives = new int[20];
	long[] lastScores = new long[20];
	int[] levels = new int[20];
	
	int gameCenterOn;
	int gameCircleOn;
	int googlePlayOn;
	
	public static Boolean enabled = false;
	
	int sfxVolume;
	int musicVolume;
	
	int style;
	int phoneAdLevel;
	int adLevel;
	int santosAdLevel;
	boolean adOn;
	boolean smartAdOn;
	
	int phoneAdCount;
	int adCount;
	int santosAdCount;
	
	boolean adEnabled;
	boolean smartAdEnabled;
	
	int[] itemCounts = new int[20];
	
	/**
	 * All three flags start false. musicDefault picks the first-launch music value and the default
	 * of the guide key.
	 */
	static boolean musicDefault = false;
	static boolean sfxDefault = false;
	static boolean isTv = false;

    /**
     * Creates an object lazily on the first call. load then replaces it, so after load this
     * returns the loaded object.
     */
    static GameSettings getInstance(){
        if(instance == null){
            instance = new GameSettings();
        }
        return instance;
    }

	
	{
		// This runs for every construction, including the one in getInstance, and reads
		// BubbleShooterReduxGLSurfaceViewStandardActivity.instance, so that field must already be
		// set.
		DisplayMetrics display = new DisplayMetrics();		
		Display localDisplay = BubbleShooterReduxGLSurfaceViewStandardActivity.instance.getWindowManager().getDefaultDisplay();
		localDisplay.getMetrics(display);
	}

	/**
	 * Must run before save or storeGameState, since it sets prefs and game. prefs must be
	 * non-null. game may be null, which skips the scene fields and the Play Services check.
	 */
	public void load(SharedPreferences prefs, GlScene game, Activity activity){	
		activeInstance = this;
		instance = this;
		this.game = game;
		this.prefs = prefs;
		
		 // save always writes launches as 1, so the first-launch defaults below are written on
		 // every load until save has run once.
		 int launches = prefs.getInt("launches", 0);
		 
		 // Each count starts equal to its stored level, and only the levels are written back by
		 // save.
		 instance.phoneAdCount = instance.phoneAdLevel = this.prefs.getInt("adPhone", 0);
		 instance.adCount = instance.adLevel = this.prefs.getInt("adLevel", 0);
		 instance.santosAdCount = instance.santosAdLevel = this.prefs.getInt("adSantos", 0);	 
		 
		 instance.adEnabled = instance.adOn = this.prefs.getBoolean("adOn", false);
		 instance.smartAdEnabled = instance.smartAdOn = this.prefs.getBoolean("adSmart", true); 
		 
		 instance.sfxOn = this.prefs.getInt("startLevel", 0);
		 instance.musicOn = this.prefs.getInt("music", 0);
		 instance.guideShown = this.prefs.getInt("guide", musicDefault ? 1 : 0);
				 	
		if(game != null){
			game.sceneState = this.prefs.getInt("mode", 0);
			game.gameMode = this.prefs.getInt("subMode", 0);
			// Whatever the mode key held, the scene leaves load with sceneState 2.
			game.sceneState = 2;
			
			// A missing or out-of-range subMode, such as the 0 of a first start, becomes mode 1.
			// Stored values 1 to 3 survive, which GameEndTest relies on for a continued mode 3.
			if(game.gameMode != 1 && game.gameMode != 2 && game.gameMode != 3)
				game.gameMode = 1; 
		}
	
		instance.style = this.prefs.getInt("style", 0);
		
		instance.gameCenterOn = this.prefs.getInt("gameCenter", 0);
		instance.gameCircleOn = this.prefs.getInt("gameCircle", 0);
		instance.googlePlayOn = this.prefs.getInt("googlePlay", 0);
		
		instance.colorMark = this.prefs.getInt("colorMark", 0);
		instance.musicVolume = this.prefs.getInt("musicVolume", 0);
		instance.sfxVolume = this.prefs.getInt("sfxVolume", 0);
		
		// Only slots 1 to 7 are stored. Slot 0 and slots 8 to 19 stay 0.
		instance.itemCounts[1] = this.prefs.getInt("itemCounts1", 0);	
		instance.itemCounts[2] = this.prefs.getInt("itemCounts2", 0);		
		instance.itemCounts[3] = this.prefs.getInt("itemCounts3", 0);		
		instance.itemCounts[4] = this.prefs.getInt("itemCounts4", 0);		
		instance.itemCounts[5] = this.prefs.getInt("itemCounts5", 0);		
		instance.itemCounts[6] = this.prefs.getInt("itemCounts6", 0);		
		instance.itemCounts[7] = this.prefs.getInt("itemCounts7", 0);	

		// First launch: store default settings
		if(launches <= 0){
			// The values written here replace those just read, so while launches is unset the
			// defaults win over any stored value.
			SharedPreferences.Editor editor = this.prefs.edit();
			
			instance.style = 1;
			editor.putInt("style", instance.style);			
			instance.sfxOn = 1;
			editor.putInt("startLevel",instance. sfxOn);
			instance.musicOn = 0;
			if(musicDefault)
				instance.musicOn = 1;
			editor.putInt("music", instance.musicOn);
			
			instance.gameCenterOn = 0;
			editor.putInt("gameCenter", instance.gameCenterOn);
			
			instance.gameCircleOn = 0;
			editor.putInt("gameCircle", instance.gameCircleOn);
			
			instance.googlePlayOn = 0;
			editor.putInt("googlePlay", instance.googlePlayOn);
			
			instance.sfxVolume = 100;
			editor.putInt("sfxVolume", instance.sfxVolume);
			instance.musicVolume = 25;
			editor.putInt("musicVolume", instance.musicVolume);
			
			// Clears all 20 slots, then gives slots 1 to 7 the values 1 to 7. PanelsTest sees
			// these as the seven marked orbs 1 to 7.
			for(int i = 0; i < 20; i++){
				instance.itemCounts[i] = 0;
			}
			instance.itemCounts[1] = 1;
			instance.itemCounts[2] = 2;
			instance.itemCounts[3] = 3;
			instance.itemCounts[4] = 4;
			instance.itemCounts[5] = 5;
			instance.itemCounts[6] = 6;	
			instance.itemCounts[7] = 7;	
									
			editor.putInt("itemCounts1", 1);	
			editor.putInt("itemCounts2", instance.itemCounts[2]);		
			editor.putInt("itemCounts3", instance.itemCounts[3]);		
			editor.putInt("itemCounts4", instance.itemCounts[4]);		
			editor.putInt("itemCounts5", instance.itemCounts[5]);		
			editor.putInt("itemCounts6", instance.itemCounts[6]);		
			editor.putInt("itemCounts7", instance.itemCounts[7]);	
			// apply writes in the background and reports no failure. launches is not written here,
			// only by save.
			editor.apply();
		}
			
		//Load saved level play data
		for(int i = 0; i < 10; i++){
			// A missing key reads as 0.
			instance.scores[i] = this.prefs.getLong("scores"+i, 0);
			instance.stars[i] = this.prefs.getInt("stars"+i, 0);
			instance.bestScores[i] = this.prefs.getLong("bestScores"+i, 0);
			instance.levels[i] = this.prefs.getInt("levels"+i, 0);
			
			// A missing or zero level reads as 1, so no level is below 1 after load.
			if(instance.levels[i] < 1)
				instance.levels[i] = 1;
			
			// lives is kept under the key ll.
			instance.lives[i] = this.prefs.getInt("ll"+i, 0);
			instance.lastScores[i] = this.prefs.getLong("lastScores"+i, 0);
		}
		
		if(game != null){

			// googlePlayOn is cleared when the library does not report SUCCESS for this activity,
			// even if the preference says on. The change reaches storage only at the next save.
			if(activeInstance.googlePlayOn == 1 && GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS)
				activeInstance.googlePlayOn = 0;
			if(activeInstance.googlePlayOn == 1 && GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS)
				activeInstance.googlePlayOn = 0;	

		}
	}
	
	/**
	 * Copies highscore, bestLevel, currentScore and currentLevel into scores, stars, bestScores
	 * and lives at index gameMode, which must lie in 0 to 19. In mode 3, for example, currentLevel
	 * lands in lives[3]. Nothing is stored until save runs.
	 */
	void storeGameState(){
		instance.scores[game.gameMode] = game.highscore;
		instance.stars[game.gameMode] = game.bestLevel;
		instance.bestScores[game.gameMode] = game.currentScore;
		instance.lives[game.gameMode] = game.currentLevel;
	}

	/**
	 * sceneState and gameMode come from s, which need not be the scene given to load. Every other
	 * value comes through instance.
	 */
	public void save(GlScene s){
		SharedPreferences.Editor editor = this.prefs.edit();
		
		// This marks the first launch as done for every later load.
		editor.putInt("launches", 1);
		editor.putInt("mode", s.sceneState);
		editor.putInt("subMode", s.gameMode);
		editor.putInt("style", instance.style);
		editor.putInt("startLevel", instance.sfxOn);
		editor.putInt("music", instance.musicOn);
		editor.putInt("guide", instance.guideShown);
		
		editor.putInt("colorMark", instance.colorMark);
		editor.putInt("gameCenter", instance.gameCenterOn);
		editor.putInt("gameCircle", instance.gameCircleOn);
		editor.putInt("googlePlay", instance.googlePlayOn);
		editor.putInt("musicVolume", instance.musicVolume);
		editor.putInt("sfxVolume", instance.sfxVolume);
		
		editor.putInt("adPhone", instance.phoneAdLevel);
		editor.putInt("adLevel", instance.adLevel);
		editor.putInt("adSantos", instance.santosAdLevel);
		editor.putBoolean("adOn", instance.adOn);
		editor.putBoolean("adSmart", instance.smartAdOn);
		
		
		//Save play history arrays
		for(int i = 0; i < 10; i++){
			editor.putLong("scores"+i, instance.scores[i]);
			editor.putInt("stars"+i, instance.stars[i]);
			editor.putLong("bestScores"+i, instance.bestScores[i]);
			editor.putInt("levels"+i, instance.levels[i]);
			editor.putInt("ll"+i, instance.lives[i]);
			editor.putLong("lastScores"+i, instance.lastScores[i]);
		}		
		
		editor.putInt("itemCounts1", instance.itemCounts[1]);		
		editor.putInt("itemCounts2", instance.itemCounts[2]);		
		editor.putInt("itemCounts3", instance.itemCounts[3]);		
		editor.putInt("itemCounts4", instance.itemCounts[4]);		
		editor.putInt("itemCounts5", instance.itemCounts[5]);		
		editor.putInt("itemCounts6", instance.itemCounts[6]);		
		editor.putInt("itemCounts7", instance.itemCounts[7]);	
		
		// apply returns before the write reaches disk.
		editor.apply();
	}
	

}
