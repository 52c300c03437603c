/*
 * Asks AccountManager for accounts of type com.google; none gives an empty array and so false.
 */
package tw.com.garrazo.youtube.player.util;

import android.accounts.AccountManager;
import android.content.Context;

public class PackageUtil {

	/**
	 * True only when the device holds a Google account; otherwise the web sign-in is used.
	 */
	public static boolean checkGoogleAccount(Context context) {
		return AccountManager.get(context).getAccountsByType("com.google").length > 0;
	}
}
