package ads;

import android.util.Log;

/**
 * Stand-in for the maker's ad controller (no ad service here): the banner is enabled, and an
 * interstitial is only logged under the tag "ads"; it closes at once and its Runnable runs.
 */
public class AdController {
	public static AdController instance = new AdController();

	public boolean bannerEnabled = true;

	public void showInterstitial(Runnable onClosed) {
		Log.i("ads", "showInterstitial");
		onClosed.run();
	}
}
