/*
 * Tests list screens through the same launch calls the app uses. Each screen is started through
 * SysManager, rebuilt from the intent it recorded with open(started()), and read back as id lists
 * with waitIds and ids. The checks cover paging on from a given index without gaps or repeats,
 * full queues handed to the player, the cover of a pressed strip item, duplicate-free channel
 * playlists and Back in edit mode. One test rewrites the data file that StandIn reads and restores
 * it in a finally block.
 */
package tw.com.garrazo.youtube.player.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import com.meetme.android.horizontallistview.HorizontalListView;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.StandIn;
import tw.com.garrazo.youtube.player.activity.ChannelActivity;
import tw.com.garrazo.youtube.player.activity.RelatePlayListActivity;
import tw.com.garrazo.youtube.player.activity.VideoListActivity;
import tw.com.garrazo.youtube.player.adapter.PlayListVideoAdapter;
import tw.com.garrazo.youtube.player.db.DBManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.ChannelItem;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

/**
 * List screens: paging on from the right index, each video and playlist once, the pressed cover
 * and Back in edit mode.
 */
public class ListSlipsTest extends ListsTestBase {

	/** The twelve videos of the stand-in's PLgamezone02, in order. */
	private static final List<String> GAME_NIGHT = asList("vid00000001", "vid00000005", "vid00000009", "vid00000010",
			"vid00000011", "vid00000013", "vid00000015", "vid00000017", "vid00000020", "vid00000021", "vid00000022",
			"vid00000023");

	@SuppressWarnings("unchecked")
	private static List<VideoItem> firstOf(String pid, int count) {
		// Page 1 of the playlist, limited to count items.
		return (List<VideoItem>) YouTubeApiManager.searchPlayListVideos(pid, 1, count).getParameter("data");
	}

	/** Opens the PLgamezone02 screen as SysManager does; returns its rows once count are shown. */
	private List<String> playlistScreen(int index, List<VideoItem> carried, int count) {
		PlayListItem item = new PlayListItem();
		item.setId("PLgamezone02");
		item.setTitle("Everything We Watched");
		// Size 12 tells the screen how many videos the playlist has in total, beyond the ones
		// carried.
		item.setSize(12);
		item.setVideos(carried);
		// index tells the screen how many videos are already carried, so loading goes on from
		// there.
		SysManager.gotoPlayListActivity(app, index, item);
		VideoListActivity screen = open(VideoListActivity.class, started());
		return waitIds((ListView) screen.findViewById(R.id.lvVideos), count);
	}

	@Test
	public void playlistScreenGoesOnFromTheIndexSysManagerPuts() {
		// With 3 carried and index 3, the screen must fill in the other nine, giving all twelve in
		// order with none repeated.
		assertEquals(GAME_NIGHT, playlistScreen(3, firstOf("PLgamezone02", 3), 12));
	}

	@Test
	public void playlistScreenAndPlayButtonsShowEachVideoOnceFromTheFirst() {
		// None carried yet (the callers then pass 10): the first page of ten.
		assertEquals(GAME_NIGHT.subList(0, 10), playlistScreen(10, new ArrayList<VideoItem>(), 10));

		PlayListItem author = new PlayListItem();
		author.setId("PLgamezone01");
		author.setAuthorId("gamezone");
		// An item with an author opens that author's related playlists.
		SysManager.gotoRelatePlayListActivity(app, author);
		RelatePlayListActivity screen = open(RelatePlayListActivity.class, started());
		ListView lv = (ListView) screen.findViewById(R.id.lvVideos);
		waitIds(lv, 2);
		// The row's strip fills in asynchronously, so the test waits for its ten videos before
		// building the row view.
		until("the row's videos", () -> ((PlayListItem) lv.getAdapter().getItem(1)).getVideos().size() == 10);
		View row = rowView(lv, 1);
		row.findViewById(R.id.btnPlay).performClick();
		// The play button queues all twelve videos, not just the ten the row holds.
		assertEquals(GAME_NIGHT, queue(started()));
		AdapterView<?> strip = (AdapterView<?>) row.findViewById(R.id.hlvVideo);
		// Tapping strip position 2 opens the player at index 2 with the same full queue.
		strip.performItemClick(null, 2, 2);
		Intent player = started();
		assertEquals(2, player.getIntExtra("now_index", -1));
		assertEquals(GAME_NIGHT, queue(player));
	}

	@Test
	public void playerQueueHoldsEachVideoOnceInOrder() throws Exception {
		// All 26 stand-in videos in the watch history and uploaded by one channel.
		List<String> all = new ArrayList<String>(), data = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get("stubs/server/data.txt"))) {
			// The -1 limit keeps trailing empty fields, so joining the fields again rebuilds the
			// line unchanged.
			String[] f = line.split("\\|", -1);
			if (f[0].equals("video")) {
				all.add(f[1]);
				// Field 4 of a video line is set to "musicbox" for every video.
				f[4] = "musicbox";
			}
			// The old watch_history line is dropped, and a replacement listing every video is
			// added after the loop.
			if (!line.startsWith("list|watch_history"))
				data.add(String.join("|", f));
		}
		data.add("list|watch_history|" + String.join(",", all));
		Path file = Files.createTempFile("standin", ".txt");
		Files.write(file, data);
		// StandIn reads the file named by this property; the reset below runs after the property
		// is set.
		System.setProperty("standin.data", file.toString());
		try {
			StandIn.reset();
			StandIn.signIn(app);
			ListView history = row(R.id.layoutHistory);
			waitIds(history, 10);
			// Tapping row 3 of ten shown must still queue all 26 videos in their order.
			tap(history, 3);
			assertEquals(all, queue(started()));

			ChannelItem channel = new ChannelItem();
			channel.setId("UCmusicbox");
			channel.setTitle("Music Box");
			SysManager.gotoChannelActivity(app, channel);
			ChannelActivity screen = open(ChannelActivity.class, started());
			ListView uploads = (ListView) screen.findViewById(R.id.lvVideo);
			waitIds(uploads, 10);
			tap(uploads, 0);
			List<String> queue = queue(started());
			// 26 distinct ids in a queue of 26 mean nothing was repeated or lost.
			assertEquals(26, new HashSet<String>(queue).size());
			// The queue starts with the ten uploads the screen shows.
			assertEquals(ids(uploads), queue.subList(0, 10));
			assertEquals(26, queue.size());
		} finally {
			// Restores the default data for the tests that follow.
			System.clearProperty("standin.data");
			StandIn.reset();
			Files.delete(file);
		}
	}

	@Test
	public void pressedPlaylistVideoShowsItsCoverUntilTheFingerLifts() {
		PlayListVideoAdapter adapter = new PlayListVideoAdapter(app);
		adapter.addVideos(firstOf("PLmusicbox02", 2));
		HorizontalListView strip = new HorizontalListView(app, null);
		strip.setAdapter(adapter);
		// Layout gives the strip its child views so that getChildAt(0) is bound.
		strip.layout(0, 0, 1000, 200);
		int[] tapped = { -1 };
		strip.setOnItemClickListener((parent, view, position, id) -> tapped[0] = position);
		View item = strip.getChildAt(0);
		// Press at (1,1) at time 0, then lift at 10 ms, which is short enough to count as a tap.
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The cover shows while the finger is down.
		assertEquals(View.VISIBLE, item.findViewById(R.id.ivCover).getVisibility());
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(View.GONE, item.findViewById(R.id.ivCover).getVisibility());
		assertEquals(View.VISIBLE, item.findViewById(R.id.tvDuration).getVisibility());
		assertEquals(0, tapped[0]);
	}

	@Test
	public void channelPlaylistsTabShowsEachPlaylistOnce() throws Exception {
		ChannelItem channel = new ChannelItem();
		channel.setId("UCgamezone");
		SysManager.gotoChannelActivity(app, channel);
		ChannelActivity screen = open(ChannelActivity.class, started());
		ListView lv = (ListView) screen.findViewById(R.id.lvPlayList);
		waitIds(lv, 2);
		// Ten short pauses give any late page load the chance to add a duplicate before the ids
		// are compared.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			until("idle", () -> true);
		}
		assertEquals(asList("PLgamezone01", "PLgamezone02"), ids(lv));
	}

	@Test
	public void backLeavesEditModeOfLocalVideoLists() {
		// One local history row gives the edit mode something to act on.
		DBManager.getInstance(app).insertPlayHistory(LocalListsTest.video("vid00000005"));
		waitIds(row(R.id.layoutHistoryLocal), 1);
		edit(main);
		assertEquals(View.VISIBLE, bar(R.id.layoutEdit).getVisibility());
		// Back returns true when it is consumed by leaving edit mode rather than by leaving the
		// screen.
		assertTrue(back(main));
		assertEquals(View.GONE, bar(R.id.layoutEdit).getVisibility());
	}
}
