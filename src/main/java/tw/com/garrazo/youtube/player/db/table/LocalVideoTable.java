/*
 * Names the table that stores videos saved into local playlists and builds its create statement.
 * The column constants double as the ContentValues keys that callers fill in. Each row points to
 * its playlist through a text playlist id column, and the video id has no unique constraint. The
 * same video can therefore sit in several playlists as separate rows.
 */
package tw.com.garrazo.youtube.player.db.table;

public class LocalVideoTable {
	public static final String TABLE_NAME = "local_video";

	/**
	 * Stored as text; DialogManager writes the decimal form of the local playlist's _id here, so
	 * _id 7 becomes "7".
	 */
	public static final String PLAYLISTID = "playlistId";
	public static final String VIDEOID = "videoId";
	public static final String TITLE = "title";
	public static final String AUTHOR = "author";
	public static final String DESCRIPTION = "description";
	public static final String CONTENTURL = "contentUrl";
	public static final String THUMBNAILURL = "thumbnailUrl";
	public static final String DURATION = "duration";
	public static final String RATING = "rating";
	public static final String RELATEDURL = "relatedUrl";
	public static final String LISTORDER = "listOrder";
	public static final String VIEWCOUNT = "view_count";
	public static final String LIKECOUNT = "like_count";
	public static final String RATINGCOUNT = "rating_count";
	/**
	 * Save time in milliseconds from System.currentTimeMillis, which needs the 64-bit bigint
	 * column.
	 */
	public static final String TIMESAVED = "timeSaved";

	public static String createTable() {
		StringBuilder sbLocalVideoTable= new StringBuilder();
		sbLocalVideoTable.append("create table if not exists " + TABLE_NAME);
		sbLocalVideoTable.append("(_id integer primary key autoincrement, ");
		sbLocalVideoTable.append(PLAYLISTID + " varchar ,");
		sbLocalVideoTable.append(VIDEOID + " varchar,");
		sbLocalVideoTable.append(TITLE + " varchar,");
		sbLocalVideoTable.append(AUTHOR + " varchar,");
		sbLocalVideoTable.append(DESCRIPTION + " varchar,");
		sbLocalVideoTable.append(CONTENTURL + " varchar,");
		sbLocalVideoTable.append(THUMBNAILURL + " varchar,");
		sbLocalVideoTable.append(DURATION + " int,");
		// Rating is stored as real because it can be fractional, unlike the int duration above.
		sbLocalVideoTable.append(RATING + " real,");
		sbLocalVideoTable.append(RELATEDURL + " varchar,");
		sbLocalVideoTable.append(LISTORDER + " int,");
		sbLocalVideoTable.append(TIMESAVED + " bigint)");
		return sbLocalVideoTable.toString();
	}

}
