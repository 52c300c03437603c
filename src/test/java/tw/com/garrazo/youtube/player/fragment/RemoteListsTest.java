/*
 * Exercises the main screen's server-backed rows and the screens they open against the StandIn
 * server. The tests cover category and account feeds, the channel, playlist, related-video and
 * related-playlist screens, and the share chooser. Each test opens a row, waits for the expected
 * ids, then taps or clicks and checks the intent that was started, often opening that activity to
 * read its list. loadingWhileChained swaps in its own ScrollToLoadListener and parks the list's
 * first background worker. It then holds the server so that a short page's chained load cannot
 * finish, and reads the loading flag at that moment.
 */
package tw.com.garrazo.youtube.player.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.StandIn;
import tw.com.garrazo.youtube.player.activity.ChannelActivity;
import tw.com.garrazo.youtube.player.activity.PlayerActivity;
import tw.com.garrazo.youtube.player.activity.RelatePlayListActivity;
import tw.com.garrazo.youtube.player.activity.VideoListActivity;
import tw.com.garrazo.youtube.player.listener.ScrollToLoadListener;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;

/** Category feeds, the account's lists, the channel, playlist and related screens, and sharing. */
public class RemoteListsTest extends ListsTestBase {

	/**
	 * Reads the shown text of a TextView on the given activity.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Checks that the share went through a chooser and returns the text of the intent the chooser
	 * wraps.
	 */
	private static String shared(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void categoryRowListsTheRegionsVideos() {
		// With the region set to JP, the music row holds these three videos in this order.
		PrefManager.getInstance(app).put("locale", "JP", true);
		assertEquals(asList("vid00000001", "vid00000003", "vid00000026"), waitIds(row(R.id.layoutCatMusic), 3));
	}

	@Test
	public void accountRowsListTheSignedInUsersVideos() {
		StandIn.signIn(app);
		assertEquals(asList("vid00000001", "vid00000009", "vid00000013", "vid00000017", "vid00000022"),
				waitIds(row(R.id.layoutFavorite), 5));
		assertEquals(asList("vid00000025", "vid00000024"), waitIds(row(R.id.layoutMyUpload), 2));
		assertEquals(asList("vid00000002", "vid00000010", "vid00000014"), waitIds(row(R.id.layoutLater), 3));
		// History and subscriptions are only checked for their first id once ten rows have come.
		assertEquals("vid00000005", waitIds(row(R.id.layoutHistory), 10).get(0));
		assertEquals("vid00000026", waitIds(row(R.id.layoutLatestSubscription), 10).get(0));
	}

	/**
	 * Loads the shown list again from its first page; once its short page chains a load, holds the
	 * server, and says whether the list still reads loading after the first worker has ended.
	 */
	private boolean loadingWhileChained() throws InterruptedException {
		BaseVideoListFragment list = (BaseVideoListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
		// the list's own first load, and any load it chained, end first
		until("the list's own pages", () -> !list.scrollToLoadListener.loadingMore);
		CountDownLatch chained = new CountDownLatch(1), held = new CountDownLatch(1);
		Thread[] first = new Thread[1];
		// The replacement listener still keeps the flag through super, and adds a one-time park of
		// the worker.
		list.scrollToLoadListener = new ScrollToLoadListener() {
			@Override
			public void setLoadingMore(boolean loading) {
				super.setLoadingMore(loading);
				// The first call that turns loading on from a thread with no Looper, which is a
				// background worker and not the main thread, is recorded and blocked until held is
				// counted down.
				if (loading && first[0] == null && Looper.myLooper() == null) {
					first[0] = Thread.currentThread();
					chained.countDown();
					try {
						held.await();
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		};
		list.videoListAdapter.clearVideos();
		list.pageIndex = 1;
		// The adapter is cleared and the page index reset to 1 so that the load starts over from
		// the first page.
		list.load();
		// The worker must reach the park within ten seconds, or the assertion fails.
		assertTrue(chained.await(10, TimeUnit.SECONDS));
		boolean loading;
		// With the server's monitor held, the worker is released and joined, so the chained page
		// cannot be answered. A correct list therefore still reads loading after the first worker
		// has ended.
		synchronized (StandIn.server()) {
			held.countDown();
			first[0].join(10000);
			loading = list.scrollToLoadListener.loadingMore;
		}
		// Waiting for the chained page lets the next call start from an idle list.
		until("the chained page", () -> !list.scrollToLoadListener.loadingMore);
		return loading;
	}

	@Test
	public void shortPageKeepsTheListLoadingUntilTheChainedPageComes() throws Exception {
		StandIn.signIn(app);
		PrefManager.getInstance(app).put("locale", "JP", true);
		waitIds(row(R.id.layoutCatMusic), 3);
		// The category feed, favorites and watch-later lists each chain a load after a short page.
		assertTrue(loadingWhileChained());
		waitIds(row(R.id.layoutFavorite), 5);
		assertTrue(loadingWhileChained());
		waitIds(row(R.id.layoutLater), 3);
		assertTrue(loadingWhileChained());
	}

	@Test
	public void selectAllIsDroppedWithEditMode() {
		ListView lv = row(R.id.layoutCatMusic);
		waitIds(lv, 3);
		edit(main);
		bar(R.id.btnSelectAll).performClick();
		// Edit mode is turned off and then on again, and the earlier select-all must not survive
		// the toggle.
		edit(main);
		edit(main);
		assertFalse(((CheckBox) rowView(lv, 0).findViewById(R.id.checkbox)).isChecked());
		assertFalse(bar(R.id.btnAddto).isEnabled());
	}

	@Test
	public void tappedVideoStartsThePlayerAfterItsListIsLeft() {
		ListView lv = row(R.id.layoutCatMusic);
		List<String> shown = waitIds(lv, 3);
		// The tap happens while the server is held and the screen then moves to Settings. The
		// player must still start with the list that was shown.
		synchronized (StandIn.server()) {
			tap(lv, 1);
			row(R.id.layoutSetting);
		}
		assertEquals(shown, queue(started()));
	}

	@Test
	public void subscriptionOpensTheChannelWithUploadsAndPlaylistsCounted() {
		StandIn.signIn(app);
		ListView channels = row(R.id.layoutSubscription);
		waitIds(channels, 3);
		tap(channels, 0);
		Intent intent = started();
		assertEquals(ChannelActivity.class.getName(), intent.getComponent().getClassName());
		ChannelActivity channel = open(ChannelActivity.class, intent);
		assertEquals(asList("vid00000026", "vid00000003", "vid00000002", "vid00000001", "vid00000004"),
				waitIds((ListView) channel.findViewById(R.id.lvVideo), 5));
		channel.findViewById(R.id.tabPlayList).performClick();
		assertEquals(asList("PLmusicbox01", "PLmusicbox02"), waitIds((ListView) channel.findViewById(R.id.lvPlayList), 2));
		// The playlist count comes after the list itself, so it is polled; the video count matches
		// the five uploads.
		until("counts", () -> text(channel, R.id.tvPlaylist).equals(app.getString(R.string.playlist_count, 2)));
		assertEquals(app.getString(R.string.video_count, 5), text(channel, R.id.tvVideos));
	}

	@Test
	public void myPlaylistsCreateOpenPlayAndDelete() {
		StandIn.signIn(app);
		ListView lv = row(R.id.layoutPlayList);
		waitIds(lv, 3);
		main.findViewById(R.id.tvAddPlayList).performClick();
		input("Night Drive");
		until("the new playlist", () -> ids(lv).size() == 4);
		// The new playlist is the item at adapter position 1.
		assertEquals("Night Drive", ((PlayListItem) lv.getAdapter().getItem(1)).getTitle());

		tap(lv, 2);
		Intent intent = started();
		assertEquals(102, intent.getIntExtra("MODE", 0));
		VideoListActivity screen = open(VideoListActivity.class, intent);
		ListView videos = (ListView) screen.findViewById(R.id.lvVideos);
		assertEquals(asList("vid00000001", "vid00000002", "vid00000003", "vid00000016"), waitIds(videos, 4));
		tap(videos, 2);
		Intent player = started();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		// The player starts at the tapped position 2 and queues every video on the playlist
		// screen.
		assertEquals(2, player.getIntExtra("now_index", -1));
		assertEquals(ids(videos), queue(player));

		edit(main);
		tap(lv, 1);
		// Deleting the playlist made above brings the list back to the three it began with.
		bar(R.id.btnDelete).performClick();
		until("the delete", () -> ids(lv).size() == 3);
		assertEquals(asList("PLtester0001", "PLtester0002", "PLtester0003"), ids(lv));
	}

	@Test
	public void videoRowOpensRelatedVideosAndSharesItsLink() {
		ListView lv = row(R.id.layoutCatMusic);
		assertEquals("vid00000001", waitIds(lv, 3).get(0));
		rowView(lv, 0).findViewById(R.id.btnRelated).performClick();
		Intent intent = started();
		assertEquals(101, intent.getIntExtra("MODE", 0));
		VideoListActivity related = open(VideoListActivity.class, intent);
		assertEquals(asList("vid00000002", "vid00000003", "vid00000004", "vid00000026"),
				waitIds((ListView) related.findViewById(R.id.lvVideos), 4));

		rowView(lv, 0).findViewById(R.id.btnShare).performClick();
		// The shared text is the video's watch link.
		assertTrue(shared(started()).endsWith("/watch?v=vid00000001"));
	}

	@Test
	public void relatedPlaylistsListTheAuthorsPlaylistsAndShareOne() {
		PlayListItem item = new PlayListItem();
		item.setId("PLgamezone01");
		item.setAuthor("Game Zone");
		item.setAuthorId("gamezone");
		// The related-playlist screen is started from the application context with the playlist's
		// author set.
		SysManager.gotoRelatePlayListActivity(app, item);
		RelatePlayListActivity screen = open(RelatePlayListActivity.class, started());
		ListView lv = (ListView) screen.findViewById(R.id.lvVideos);
		assertEquals(asList("PLgamezone01", "PLgamezone02"), waitIds(lv, 2));
		rowView(lv, 1).findViewById(R.id.btnShare).performClick();
		assertTrue(shared(started()).endsWith("/playlist?list=PLgamezone02"));
	}
}
