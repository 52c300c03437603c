/*
 * Creates and migrates the player's SQLite schema from an ordered list of patch objects. The
 * schema version equals the number of patches, and the patch at index i moves the database from
 * version i to i + 1. SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade when the database
 * is opened, and each walks the PATCHES array in order, applying or reverting steps. A new schema
 * change is added by appending a patch to PATCHES, which raises the version without any other
 * edit.
 */
package tw.com.garrazo.youtube.player.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tw.com.garrazo.youtube.player.db.table.KeywordTable;
import tw.com.garrazo.youtube.player.db.table.LocalPlayListTable;
import tw.com.garrazo.youtube.player.db.table.LocalVideoTable;
import tw.com.garrazo.youtube.player.db.table.PlayHistoryTable;
import tw.com.garrazo.youtube.player.db.table.PlayListTable;
import tw.com.garrazo.youtube.player.db.table.PlayingListTable;
import tw.com.garrazo.youtube.player.util.LogUtil;

public class YTPlayerDBHelper extends SQLiteOpenHelper {

	private static final String TAG = YTPlayerDBHelper.class.getSimpleName();

	private Context context;

	public YTPlayerDBHelper(Context context) {
		// Version is PATCHES.length, currently 9; PATCHES is a static field initialised after the
		// patch constants it lists, so it is complete before any instance is built.
		super(context, DBConst.DATABASE_NAME, null, PATCHES.length);
		this.context = context;
	}

	/**
	 * A fresh database runs every patch from index 0 upward, so it passes through the same steps
	 * as one upgraded version by version.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (int i = 0; i < PATCHES.length; i++) {
			LogUtil.i("onCreate, PATCH : " + i);
			PATCHES[i].apply(db);
		}
	}

	/**
	 * Applies patches at indices oldVersion through newVersion - 1; for example 2 to 9 runs
	 * indices 2 to 8, that is PATCH_V_3 through PATCH_V_9.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = oldVersion; i < newVersion; i++) {
			LogUtil.i(TAG, "onUpgrade, PATCH : " + i);
			PATCHES[i].apply(db);
		}
	}

	/**
	 * Reverts in reverse order, using index i - 1 for the step that reached version i; for example
	 * 9 to 7 reverts PATCH_V_9 and then PATCH_V_8.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = oldVersion; i > newVersion; i--) {
			LogUtil.i(TAG, "onDowngrade, PATCH : " + i);
			PATCHES[i - 1].revert(db);
		}
	}

	/**
	 * Base step whose apply and revert do nothing, so a version that changes no schema can
	 * override them with logging only.
	 */
	private static class Patch {
		public void apply(SQLiteDatabase db) {
		}

		public void revert(SQLiteDatabase db) {
		}
	}

	/**
	 * Creates the three original tables from the SQL their table classes supply; revert drops the
	 * same tables by literal name.
	 */
	private static Patch PATCH_V_1 = new Patch() {
		@Override
		public void apply(SQLiteDatabase db) {
			LogUtil.i("================== apply PATCH_V_1 ==================");
			db.execSQL(PlayListTable.createTable());
			db.execSQL(LocalPlayListTable.createTable());
			db.execSQL(LocalVideoTable.createTable());
		}

		@Override
		public void revert(SQLiteDatabase db) {
			LogUtil.i("================== revert PATCH_V_1 ==================");
			db.execSQL("DROP TABLE IF EXISTS play_list");
			db.execSQL("DROP TABLE IF EXISTS local_play_list");
			db.execSQL("DROP TABLE IF EXISTS local_video");
		}
	};

	private static Patch PATCH_V_2 = new Patch() {
		@Override
		public void apply(SQLiteDatabase db) {
			LogUtil.i("================== apply PATCH_V_2 ==================");
			db.execSQL("ALTER table local_play_list add count int");
		}

		@Override
		public void revert(SQLiteDatabase db) {
			LogUtil.i("================== revert PATCH_V_2 ==================");
			db.execSQL("ALTER table local_play_list drop count");
		}
	};

	/**
	 * Versions 3 through 8 only log, so upgrading or downgrading across them leaves the schema
	 * unchanged.
	 */
	private static Patch PATCH_V_3 = new Patch() {
		@Override
		public void apply(SQLiteDatabase db) {
			LogUtil.i("================== apply PATCH_V_3 ==================");
		}

		@Override
		public void revert(SQLiteDatabase db) {
			LogUtil.i("================== revert PATCH_V_3 ==================");
		}
	};

	private static Patch PATCH_V_4 = new Patch() {
		@Override
		public void apply(SQLiteDatabase db) {
			LogUtil.i("================== apply PATCH_V_4 ==================");
		}

		@Override
		public void revert(SQLiteDatabase db) {
			LogUtil.i("================== revert PATCH_V_4 ==================");
		}
	};

	private static Patch PATCH_V_5 = new Patch() {
		@Override
		public void apply(SQLiteDatabase db) {
			LogUtil.i("================== apply PATCH_V_5 ==================");
		}

		@Override
		public void revert(SQLiteDatabase db) {
			LogUtil.i("================== revert PATCH_V_5 ==================");
		}
	};

	private static Patch PATCH_V_6 = new Patch() {
		@Override
		public void apply(SQLiteDatabase db) {
			LogUtil.i("================== apply PATCH_V_6 ==================");
		}

		@Override
		public void revert(SQLiteDatabase db) {
			LogUtil.i("================== revert PATCH_V_6 ==================");
		}
	};

	private static Patch PATCH_V_7 = new Patch() {
		@Override
		public void apply(SQLiteDatabase db) {
			LogUtil.i("================== apply PATCH_V_7 ==================");
		}

		@Override
		public void revert(SQLiteDatabase db) {
			LogUtil.i("================== revert PATCH_V_7 ==================");
		}
	};

	private static Patch PATCH_V_8 = new Patch() {
		@Override
		public void apply(SQLiteDatabase db) {
			LogUtil.i("================== apply PATCH_V_8 ==================");
		}

		@Override
		public void revert(SQLiteDatabase db) {
			LogUtil.i("================== revert PATCH_V_8 ==================");
		}
	};

	/**
	 * Adds the history, playing list and keyword tables and new columns on play_list and
	 * local_video.
	 */
	private static Patch PATCH_V_9 = new Patch() {
		@Override
		public void apply(SQLiteDatabase db) {
			LogUtil.i("================== apply PATCH_V_9 ==================");
			db.execSQL(PlayHistoryTable.createTable());
			db.execSQL(PlayingListTable.createTable());
			db.execSQL(KeywordTable.createTable());
			db.execSQL("ALTER table play_list add authorid varchar");
			db.execSQL("ALTER table local_video add rating_count bigint");
			db.execSQL("ALTER table local_video add like_count bigint");
			db.execSQL("ALTER table local_video add view_count bigint");
			// PATCH_V_2 already adds this column, so on any database that went through it, a fresh
			// one built by onCreate included, this ALTER fails; the exception is only logged, and
			// the statements above it stay applied.
			try {
				db.execSQL("ALTER table local_play_list add count int");
			} catch (SQLException e) {
				LogUtil.e(e);
			}
		}

		@Override
		public void revert(SQLiteDatabase db) {
			LogUtil.i("================== revert PATCH_V_9 ==================");
			db.execSQL("DROP TABLE IF EXISTS play_history");
			db.execSQL("DROP TABLE IF EXISTS playing_list");
			db.execSQL("DROP TABLE IF EXISTS keywordTable");
			db.execSQL("ALTER table play_list drop authorid");
			db.execSQL("ALTER table local_video drop rating_count");
			db.execSQL("ALTER table local_video drop like_count");
			db.execSQL("ALTER table local_video drop view_count");
		}
	};

	/**
	 * Array order defines the versions: index 0 is version 1 and the length is the database
	 * version, so reordering or removing entries changes which step runs for a stored version.
	 */
	private static final Patch[] PATCHES = new Patch[] {
			PATCH_V_1,
			PATCH_V_2,
			PATCH_V_3,
			PATCH_V_4,
			PATCH_V_5,
			PATCH_V_6,
			PATCH_V_7,
			PATCH_V_8,
			PATCH_V_9,
	};

}
