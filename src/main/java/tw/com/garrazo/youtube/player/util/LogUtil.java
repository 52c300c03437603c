/*
 * Each method forwards straight to one android.util.Log level: lifeCycle logs at debug level and
 * lowMemory at warning level.
 */
package tw.com.garrazo.youtube.player.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. Without a tag, the app's tag is used; a null message is
 * logged as "null".
 */
public class LogUtil {

	private static final String TAG = "YTPlayer";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(Throwable e) {
		// Passing the throwable prints its stack trace after its string form.
		Log.e(TAG, String.valueOf(e), e);
	}

	public static void lifeCycle(String tag, String msg) {
		d(tag, msg);
	}

	public static void lowMemory(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
