/*
 * Drives the main screen's local rows through their lists: playlists made on the device,
 * bookmarked playlists, play history and the saved playing list. Most tests seed the database
 * through DBManager or the UI, open a row, wait for its ids, then play, add to a list or delete in
 * edit mode and check what is left. Two tests hold the StandIn server's monitor so the video
 * strips of bookmarked playlists answer late. They then check that a strip arriving after the
 * screen was left, or after the list reloaded, changes nothing it should not.
 */
package tw.com.garrazo.youtube.player.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import org.junit.Test;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.StandIn;
import tw.com.garrazo.youtube.player.db.DBManager;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;
import tw.com.garrazo.youtube.player.webapi.result.BaseThumbnailResult;

/** Local playlists, bookmarked playlists, play history and the saved playing list, with edit mode. */
public class LocalListsTest extends ListsTestBase {

	/**
	 * Builds a VideoItem whose title and high-quality thumbnail come from the id, with the
	 * thumbnail under the base that StandIn.start() returns. For example, vid00000005 gets the
	 * title "title vid00000005" and the path /img/vi/vid00000005/hqdefault.jpg.
	 */
	static VideoItem video(String id) {
		VideoItem v = new VideoItem();
		v.setId(id);
		v.setTitle("title " + id);
		BaseThumbnailResult thumb = new BaseThumbnailResult();
		thumb.hqDefault = StandIn.start() + "/img/vi/" + id + "/hqdefault.jpg";
		v.setThumbnail(thumb);
		return v;
	}

	@Test
	public void localPlaylistCreateAddToPlayAndDelete() {
		ListView lv = row(R.id.layoutPlayListLocal);
		main.findViewById(R.id.tvAddPlayList).performClick();
		input("Mix");
		// The new playlist must be listed before a video can be added to it.
		waitIds(lv, 1);

		ListView music = row(R.id.layoutCatMusic);
		// The music row has to be loaded before its first row's add button is pressed.
		assertEquals("vid00000001", waitIds(music, 3).get(0));
		rowView(music, 0).findViewById(R.id.btnAddto).performClick();
		// The first choice offered is the playlist made above, the only local one.
		pick(0);

		ListView local = row(R.id.layoutPlayListLocal);
		// The id and the playlist's video strip come at different times, so both are waited on
		// before the size is read.
		until("the added video", () -> ids(local).size() == 1
				&& ((PlayListItem) local.getAdapter().getItem(1)).getVideos().size() == 1);
		assertEquals(1, ((PlayListItem) local.getAdapter().getItem(1)).getSize());
		rowView(local, 1).findViewById(R.id.btnPlay).performClick();
		// Playing a one-video playlist queues just that video.
		assertEquals(asList("vid00000001"), queue(started()));

		// In edit mode a tap selects the row, and Delete empties the local list.
		edit(main);
		tap(local, 1);
		bar(R.id.btnDelete).performClick();
		waitIds(local, 0);
	}

	@Test
	public void bookmarksAddByUrlAndFromListsThenDelete() {
		StandIn.signIn(app);
		ListView lv = row(R.id.layoutFavoriteLocal);
		main.findViewById(R.id.tvAddPlayList).performClick();
		// The list parameter of the link becomes the bookmark's id, PLmusicbox02.
		input("https://www.youtube.com/playlist?list=PLmusicbox02");
		assertEquals(asList("PLmusicbox02"), waitIds(lv, 1));

		ListView mine = row(R.id.layoutPlayList);
		// The account's playlists need the sign-in above, and there are three of them.
		waitIds(mine, 3);
		edit(main);
		bar(R.id.btnSelectAll).performClick();
		bar(R.id.btnAddto).performClick();

		ListView bookmarks = row(R.id.layoutFavoriteLocal);
		// The one bookmark from the link plus the three added gives four rows.
		waitIds(bookmarks, 4);
		edit(main);
		bar(R.id.btnSelectAll).performClick();
		// Select all followed by Delete removes every bookmark.
		bar(R.id.btnDelete).performClick();
		waitIds(bookmarks, 0);
	}

	@Test
	public void leavingBookmarksBeforeTheirStripsComeShowsTheNextScreen() throws InterruptedException {
		for (String id : asList("PLmusicbox01", "PLmusicbox02")) {
			PlayListItem playList = new PlayListItem();
			playList.setId(id);
			DBManager.getInstance(app).insertBookmarkPlayList(playList);
		}
		// While the server's monitor is held the strips cannot answer, so the test leaves the
		// bookmarks for the history screen before they come.
		synchronized (StandIn.server()) {
			waitIds(row(R.id.layoutFavoriteLocal), 2);
			row(R.id.layoutHistoryLocal);
		}
		// the strips come back to the screen that was left
		Thread.sleep(500);
		// The sleep lets the released answers arrive, and idling the main looper runs their
		// callbacks, which must not switch the screen back.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LocalPlayHistoryFragment);
	}

	@Test
	public void aStripThatComesAfterAReloadLandsOnlyOnItsOwnRow() throws InterruptedException {
		// newest first: PLmusicbox01, PLmusicbox02, then PLtester0003, which holds no videos
		for (String id : asList("PLtester0003", "PLmusicbox02", "PLmusicbox01")) {
			PlayListItem playList = new PlayListItem();
			playList.setId(id);
			DBManager.getInstance(app).insertBookmarkPlayList(playList);
			// The one-second gaps keep the insert times apart so the newest-first order is fixed.
			SystemClock.sleep(1000);
		}
		ListView lv;
		synchronized (StandIn.server()) {
			lv = row(R.id.layoutFavoriteLocal);
			waitIds(lv, 3);
			// Removing PLmusicbox01 while the strips are held makes the list reload with two rows,
			// while the first load's answers are still pending.
			DBManager.getInstance(app).removeBookmarkPlayList("PLmusicbox01");
			assertEquals(asList("PLmusicbox02", "PLtester0003"), waitIds(lv, 2));
		}
		until("PLmusicbox02's strip", () -> ((PlayListItem) lv.getAdapter().getItem(1)).getVideos().size() == 2);
		// the first load's strips for rows 0 and 1 come too
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// A late strip from the first load must not land on a reloaded row: PLmusicbox02 keeps two
		// videos and PLtester0003 keeps none.
		assertEquals(2, ((PlayListItem) lv.getAdapter().getItem(1)).getVideos().size());
		assertEquals(0, ((PlayListItem) lv.getAdapter().getItem(2)).getVideos().size());
	}

	@Test
	public void playHistoryPlaysAddsToAPlaylistAndDeletes() {
		DBManager.getInstance(app).insertPlayHistory(video("vid00000005"));
		// Without the gap both history rows could share a time, and the newest-first order checked
		// below would not be fixed.
		SystemClock.sleep(1000);
		DBManager.getInstance(app).insertPlayHistory(video("vid00000009"));
		ListView lv = row(R.id.layoutHistoryLocal);
		assertEquals(asList("vid00000009", "vid00000005"), waitIds(lv, 2));
		tap(lv, 1);
		Intent player = started();
		// A tap plays the whole history as the queue and starts at the tapped position.
		assertEquals(1, player.getIntExtra("now_index", -1));
		assertEquals(ids(lv), queue(player));

		edit(main);
		tap(lv, 0);
		tap(lv, 1);
		bar(R.id.btnAddto).performClick();
		// Both selected history videos go into a new playlist named by the input, so its count
		// column reads 2.
		input("From history");
		Cursor c = DBManager.getInstance(app).getLocalPlayList();
		c.moveToFirst();
		assertEquals(2, c.getInt(c.getColumnIndex("count")));
		c.close();

		back(main);
		edit(main);
		tap(lv, 0);
		bar(R.id.btnDelete).performClick();
		// Deleting row 0, the newest entry vid00000009, leaves only vid00000005.
		assertEquals(asList("vid00000005"), waitIds(lv, 1));
	}

	@Test
	public void savedPlayingListPlaysInOrderAndDeletes() {
		// The list shows rows in ascending order of the second argument, so vid00000013 at 1000
		// comes before vid00000014 at 2000.
		DBManager.getInstance(app).insertPlayingVideo(video("vid00000013"), 1000L);
		DBManager.getInstance(app).insertPlayingVideo(video("vid00000014"), 2000L);
		ListView lv = row(R.id.layoutPlaylaterLocal);
		assertEquals(asList("vid00000013", "vid00000014"), waitIds(lv, 2));
		tap(lv, 1);
		Intent player = started();
		assertEquals(1, player.getIntExtra("now_index", -1));
		assertEquals(ids(lv), queue(player));

		edit(main);
		tap(lv, 1);
		bar(R.id.btnDelete).performClick();
		assertEquals(asList("vid00000013"), waitIds(lv, 1));
	}
}
