/*
 * Names the table for the list that is currently playing and builds its create statement. Here the
 * video id has no unique constraint, unlike in the play history table, so one video can be queued
 * more than once. Each row still gets its own autoincrement _id, and that _id grows with every
 * insert.
 */
package tw.com.garrazo.youtube.player.db.table;

public class PlayingListTable {
	public final static String TABLE_NAME = "playing_list";

	public final static String VIDEOID = "videoId";
	public final static String UPLOADERID = "uploaderid";
	public final static String UPLOADED = "uploaded";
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

	public final static String TIMESAVED = "timeSaved";

	public static String createTable() {
		StringBuilder sbCreatePlayingListTable = new StringBuilder();

		sbCreatePlayingListTable.append("create table if not exists "
				+ TABLE_NAME);
		sbCreatePlayingListTable
				.append("(_id integer primary key autoincrement, ");
		sbCreatePlayingListTable.append(VIDEOID + " varchar,");
		sbCreatePlayingListTable.append(UPLOADERID + " varchar,");
		// Upload time is kept as text, so it compares as a string and not as a number.
		sbCreatePlayingListTable.append(UPLOADED + " varchar,");
		sbCreatePlayingListTable.append(TITLE + " varchar,");
		sbCreatePlayingListTable.append(AUTHOR + " varchar,");
		sbCreatePlayingListTable.append(DESCRIPTION + " varchar,");
		sbCreatePlayingListTable.append(CONTENTURL + " varchar,");
		sbCreatePlayingListTable.append(THUMBNAILURL + " varchar,");
		sbCreatePlayingListTable.append(DURATION + " int,");
		// The bigint type holds counts above the 32-bit int limit of 2,147,483,647.
		sbCreatePlayingListTable.append(RATINGCOUNT + " bigint,");
		sbCreatePlayingListTable.append(LIKECOUNT + " bigint,");
		sbCreatePlayingListTable.append(VIEWCOUNT + " bigint,");
		sbCreatePlayingListTable.append(RATING + " real,");
		sbCreatePlayingListTable.append(TIMESAVED + " bigint)");
		return sbCreatePlayingListTable.toString();
	}

}
