/*
 * Tests the database layer directly: counting rows in a bulk insert, and a schema downgrade
 * followed by an upgrade. StandIn.reset runs before each test.
 */
package tw.com.garrazo.youtube.player.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import tw.com.garrazo.youtube.player.StandIn;

@RunWith(RobolectricTestRunner.class)
public class YTPlayerContentProviderTest {

	@Before
	public void setUp() {
		StandIn.reset();
	}

	@Test
	public void bulkInsertCountsInsertedRows() {
		ContentValues[] values = new ContentValues[3];
		// The third id repeats the first.
		String[] ids = { "PLa", "PLb", "PLa" };
		for (int i = 0; i < ids.length; i++) {
			values[i] = new ContentValues();
			values[i].put("playlistId", ids[i]);
			values[i].put("title", "t" + i);
		}
		// playlistId is unique: the last row fails, the first two count
		assertEquals(2, DBManager.getInstance(RuntimeEnvironment.getApplication()).insertBookmarkPlayLists(values));
	}

	@Test
	public void downgradeThenUpgradeAgainKeepsTheVideoCounts() {
		YTPlayerDBHelper helper = new YTPlayerDBHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		// Going down from 9 to 8 and back up to 9 on one database must leave local_video with its
		// view_count column.
		helper.onDowngrade(db, 9, 8);
		helper.onUpgrade(db, 8, 9);
		ContentValues video = new ContentValues();
		video.put("view_count", 5L);
		// SQLiteDatabase.insert returns -1 when it fails, so a positive id shows the column was
		// accepted.
		assertTrue(db.insert("local_video", null, video) > 0);
		helper.close();
	}
}
