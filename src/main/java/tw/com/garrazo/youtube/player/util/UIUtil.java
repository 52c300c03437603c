/*
 * Scales by display density: at density 1.5, 10 dp gives 15 px and 3 dp gives 4.5, rounded to 5.
 */
package tw.com.garrazo.youtube.player.util;

import android.content.Context;

public class UIUtil {

	/**
	 * Density-independent pixels to pixels, rounded to the nearest pixel.
	 */
	public static int dp2px(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
