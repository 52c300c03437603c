/*
 * Names the local playlist table and its columns and builds its create statement, giving each row
 * an autoincrement _id beside a title and a save time.
 */
package tw.com.garrazo.youtube.player.db.table;

public class LocalPlayListTable {
	public static final String TABLE_NAME = "local_play_list";

	public static final String TITLE = "title";
	public static final String COUNT = "count";
	public static final String TIMESAVED= "timeSaved";

	/**
	 * DialogManager reads the _id produced here back as the playlist id.
	 */
	public static String createTable() {
		StringBuilder sbLocalPlayListTable= new StringBuilder();
		sbLocalPlayListTable.append("create table if not exists "+TABLE_NAME);
		sbLocalPlayListTable.append("(_id integer primary key autoincrement, ");
		sbLocalPlayListTable.append(TITLE + " varchar,");
		sbLocalPlayListTable.append(TIMESAVED + " bigint)");
		return sbLocalPlayListTable.toString();
	}

}
