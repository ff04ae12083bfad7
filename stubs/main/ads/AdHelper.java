package ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's ad and sound helper (not available): no ad service and no sound
 * device here, so it logs under the tag "ads" what an ad or a sound would do.
 */
public class AdHelper {

	public void init(Activity activity, Context context) {
		Log.i("ads", "init " + activity.getClass().getSimpleName());
	}

	public void showAd() {
		Log.i("ads", "showAd");
	}

	public void hideAd() {
		Log.i("ads", "hideAd");
	}

	public void playSound(int sound, float leftVolume, float rightVolume) {
		Log.i("ads", "playSound " + sound + " " + leftVolume + " " + rightVolume);
	}
}
