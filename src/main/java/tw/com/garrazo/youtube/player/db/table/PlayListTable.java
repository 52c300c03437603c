/*
 * Names the table of playlists and its columns and builds its create statement. The playlist id
 * column is unique, so a given playlist is stored at most once. The autoincrement _id gives each
 * row its own local key.
 */
package tw.com.garrazo.youtube.player.db.table;

public class PlayListTable {
	public final static String TABLE_NAME = "play_list";
	
	public final static String PLAYLISTID = "playlistId";
	public final static String TITLE = "title";
	public final static String USERDEFINEDNAME = "userDefinedName";
	public final static String SUMMARY = "summary";
	public final static String AUTHOR = "author";
	public final static String AUTHORID = "authorid";
	public final static String CONTENT = "content";
	public final static String COUNT = "count";
	public final static String TIMESAVED = "timeSaved";
	public static String createTable() {
		 StringBuilder sbCreatePlaylistTable = new StringBuilder();
				sbCreatePlaylistTable.append("create table if not exists " + TABLE_NAME);
				sbCreatePlaylistTable.append("(_id integer primary key autoincrement, ");
				// Because of the unique constraint SQLite rejects a second insert of the same
				// playlist id, unless a conflict strategy replaces the row.
				sbCreatePlaylistTable.append(PLAYLISTID + " varchar unique,");
				sbCreatePlaylistTable.append(TITLE + " varchar,");
				sbCreatePlaylistTable.append(USERDEFINEDNAME + " varchar,");
				sbCreatePlaylistTable.append(SUMMARY + " varchar,");
				sbCreatePlaylistTable.append(AUTHOR + " varchar,");
				sbCreatePlaylistTable.append(CONTENT + " varchar,");
				// Number of videos in the playlist, kept as a plain int.
				sbCreatePlaylistTable.append(COUNT + " int,");
				sbCreatePlaylistTable.append(TIMESAVED + " bigint)");
		return sbCreatePlaylistTable.toString();
	}
}
