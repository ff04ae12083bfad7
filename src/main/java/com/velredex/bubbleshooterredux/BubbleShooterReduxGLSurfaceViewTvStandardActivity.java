/*
 * Runs the standard game activity in TV mode, which requests landscape.
 */
package com.velredex.bubbleshooterredux;

import android.util.Log;

public class BubbleShooterReduxGLSurfaceViewTvStandardActivity extends BubbleShooterReduxGLSurfaceViewStandardActivity {
	static{
		Log.w("ISTV","set true");
		GameSettings.isTv = true;
	}
}
