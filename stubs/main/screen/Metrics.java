package screen;

import android.util.Size;

/**
 * Stand-in for the maker's screen helper (a device's insets and banner size): a device with no
 * insets (0 px) and a 320x50 dp banner.
 */
public class Metrics {
	public static Metrics instance = new Metrics();

	public static int heightOffset = 0;
	public static int x = 0;
	public static int bottomInset = 0;

	public int size;

	public static Size getBannerSize() {
		return new Size(320, 50);
	}

	public void apply() {
	}
}
