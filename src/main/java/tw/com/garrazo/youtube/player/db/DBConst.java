/*
 * Holds the database file name and the content provider authority, and builds one content URI per
 * table from them; getUriPath returns the table path back out of such a URI.
 */
package tw.com.garrazo.youtube.player.db;

import android.net.Uri;

public class DBConst {
	
	public static final String DATABASE_NAME = "youtube_download.db";
	
	public static final String YTPLAYER_CONTENT_PROVIDER_AUTHORITY = "tw.com.garrazo.youtube.player";
	
	public static final Uri PLAY_LIST_TABLE_URI = Uri.parse("content://" + YTPLAYER_CONTENT_PROVIDER_AUTHORITY + "/playlist");
	public static final Uri LOCAL_PLAY_LIST_TABLE_URI = Uri.parse("content://" + YTPLAYER_CONTENT_PROVIDER_AUTHORITY + "/local_playlist");
	public static final Uri LOCAL_VIDEO_TABLE_URI = Uri.parse("content://" + YTPLAYER_CONTENT_PROVIDER_AUTHORITY + "/local_video");
	public static final Uri PLAY_HISTORY_TABLE_URI = Uri.parse("content://" + YTPLAYER_CONTENT_PROVIDER_AUTHORITY + "/play_history");
	public static final Uri PLAYING_LIST_TABLE_URI = Uri.parse("content://" + YTPLAYER_CONTENT_PROVIDER_AUTHORITY + "/playing_list");
	public static final Uri KEYWORD_TABLE_URI = Uri.parse("content://" + YTPLAYER_CONTENT_PROVIDER_AUTHORITY + "/keyword");
	
	/**
	 * Returns the last path segment of the given uri.
	 */
	public static final String getUriPath(Uri uri) {
		String uriString = uri.toString();
		String lastSegment = uriString.substring(uriString.lastIndexOf("/") + 1, uriString.length());
		return lastSegment;
	}
}
