/*
 * Static helpers for strings: an emptiness test that also counts the literal text "null" as empty,
 * and extraction of a playlist id either from a short-link path or from the "list" query parameter
 * of a full link.
 */
package tw.com.garrazo.youtube.player.util;

import java.net.MalformedURLException;
import java.net.URL;

public class StringUtil {

	public static boolean isEmpty(String text) {
		if (text == null || text.equals("") || text.equals("null")) {
			return true;
		}
		return false;
	}

	public static String parseUrl2PlaylistId(String path) {
		LogUtil.d("path= " + path);
		String pid = null;

		try {
			if (path.startsWith("http://youtu.be") || path.startsWith("https://youtu.be")) {
				try {
					URL url = new URL(path);
					pid = url.getPath();
					if (pid != null && pid.length() >= 12) {
						// For a path "/abcdefghijk" this keeps the 11 characters after the slash;
						// shorter paths are returned as is, slash included.
						pid = pid.substring(1, 12);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} else {
				URL url = new URL(path);
				String query = url.getQuery();
				String[] allQueryParam = query.split("&");
				for (String param : allQueryParam) {
					if (param.split("=")[0].equals("list")) {
						pid = param.split("=")[1];
						break;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

		// Null when no "list" parameter exists or any step throws.
		return pid;
	}
}
