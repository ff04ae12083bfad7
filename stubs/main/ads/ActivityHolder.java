package ads;

import android.app.Activity;

/**
 * Stand-in for the maker's ad helper library (not available): holds the running activity.
 */
public class ActivityHolder {
	public static Activity activity;
}
