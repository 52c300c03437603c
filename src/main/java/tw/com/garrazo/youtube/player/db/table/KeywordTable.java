/*
 * Holds the table and column names for saved search keywords and builds the SQL statement that
 * creates that table.
 */
package tw.com.garrazo.youtube.player.db.table;

public class KeywordTable {
	public final static String TABLE_NAME = "keywordTable";
	public final static String KEYWORD = "keyword";
	
	/**
	 * Because of if not exists, running this on a database that already has the table changes
	 * nothing.
	 */
	public static String createTable() {
		StringBuilder sbCreateKeywordTable = new StringBuilder();
		sbCreateKeywordTable.append("create table if not exists "
				+ TABLE_NAME);
		sbCreateKeywordTable.append("(_id integer primary key autoincrement, ");
		sbCreateKeywordTable.append(KEYWORD + " varchar)");
		return sbCreateKeywordTable.toString();
	}
}
