/*
 * Reads the pixel height of the activity's default display afresh on every call to getHeight.
 */
package hangzhou.kankun;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenInfo {
	private Activity activity;

	public ScreenInfo(Activity activity) {
		this.activity = activity;
	}

	public int getHeight() {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.heightPixels;
	}
}
