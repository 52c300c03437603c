/*
 * Names the play history table and its columns and builds its create statement. The video id is
 * unique, so the history holds at most one row per video. The counts and the save time use bigint
 * so they can hold values beyond the 32-bit int range.
 */
package tw.com.garrazo.youtube.player.db.table;

public class PlayHistoryTable {

	public final static String TABLE_NAME = "play_history";

	public final static String VIDEOID = "videoId";

	public final static String TITLE = "title";
	public final static String AUTHOR = "author";
	public final static String DESCRIPTION = "description";
	public final static String CONTENTURL = "contentUrl";
	public final static String THUMBNAILURL = "thumbnailUrl";
	public final static String DURATION = "duration";

	public final static String RATINGCOUNT = "rating_count";
	public final static String LIKECOUNT = "like_count";
	public final static String VIEWCOUNT = "view_count";
	public final static String RATING = "rating";

	/**
	 * Save time in milliseconds, which needs the 64-bit bigint column created below.
	 */
	public final static String TIMESAVED = "timeSaved";

	public static String createTable() {
		StringBuilder sbCreatePlayHistory = new StringBuilder();

		sbCreatePlayHistory.append("create table if not exists "
				+ TABLE_NAME);
		sbCreatePlayHistory.append("(_id integer primary key autoincrement, ");
		// Under this unique constraint SQLite rejects a second insert of the same video id, unless
		// the insert uses a conflict strategy such as replace.
		sbCreatePlayHistory.append(VIDEOID + " varchar unique,");
		sbCreatePlayHistory.append(TITLE + " varchar,");
		sbCreatePlayHistory.append(AUTHOR + " varchar,");
		sbCreatePlayHistory.append(DESCRIPTION + " varchar,");
		sbCreatePlayHistory.append(CONTENTURL + " varchar,");
		sbCreatePlayHistory.append(THUMBNAILURL + " varchar,");
		sbCreatePlayHistory.append(DURATION + " int,");
		sbCreatePlayHistory.append(RATINGCOUNT + " bigint,");
		sbCreatePlayHistory.append(LIKECOUNT + " bigint,");
		sbCreatePlayHistory.append(VIEWCOUNT + " bigint,");
		sbCreatePlayHistory.append(RATING + " real,");
		sbCreatePlayHistory.append(TIMESAVED + " bigint)");
		return sbCreatePlayHistory.toString();
	}

}
