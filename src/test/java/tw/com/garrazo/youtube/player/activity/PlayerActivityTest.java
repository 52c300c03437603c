/*
 * Robolectric tests of PlayerActivity, built on PlayerTestBase helpers. A test starts the player
 * on a queue with play or open, answers each video's page with answerPage, and compares
 * stream(...) with playing(). Preferences are changed through pref between taps to steer quality,
 * repeat, shuffle and auto-stop. Results are read from the activity's videos and nowIndex, and
 * from Global's media player and shuffle list.
 */
package tw.com.garrazo.youtube.player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tw.com.garrazo.youtube.player.Global;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.StandIn;
import tw.com.garrazo.youtube.player.listener.ScrollToLoadListener;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

/** The player screen: stream choice, tabs, controls, next and previous, links and shared text. */
public class PlayerActivityTest extends PlayerTestBase {

	/**
	 * Looks the view up on the activity the controller holds at that moment, so taps still work
	 * after newIntent.
	 */
	private void tap(int id) {
		controller.get().findViewById(id).performClick();
	}

	private List<String> queue() {
		List<String> ids = new ArrayList<String>();
		for (VideoItem v : controller.get().videos)
			ids.add(v.getId());
		return ids;
	}

	private static int rows(ListView lv) {
		// The lists carry footer views, so their adapter is a HeaderViewListAdapter; counting the
		// wrapped adapter leaves the loading footer out.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void playsTheStreamTheHdSettingPicks() {
		play(0, playlist("PLnewsdaily1"));
		// With the HD setting unset, the first video plays its 18 stream. After each later tap of
		// next, the new video's page must be answered before its stream is checked.
		answerPage(fragment(), "vid00000005");
		assertEquals(stream("vid00000005", "18"), playing());

		// From here the HD setting is on. vid00000006 falls back to 18, and vid00000008 gets 22,
		// the same stream the 720 button picks in controlsReachThePlayer.
		pref().put("is_hd_first", true, true);
		tap(R.id.btnNext);
		answerPage(fragment(), "vid00000006");
		// it has no 720 stream
		assertEquals(stream("vid00000006", "18"), playing());
		tap(R.id.btnNext);
		answerPage(fragment(), "vid00000008");
		assertEquals(stream("vid00000008", "22"), playing());
	}

	@Test
	public void aboutRelatedCommentsAndNowPlayingFill() {
		PlayerActivity player = play(0, playlist("PLmusicbox02"));
		ListView related = (ListView) player.findViewById(R.id.lvRelate);
		ListView comments = (ListView) player.findViewById(R.id.lvComment);
		ListView nowPlaying = (ListView) player.findViewById(R.id.lvNowPlaying);
		// Waits for both background loads: at least one related row, and exactly three comments
		// for this playlist's first video.
		until("related videos and comments", () -> rows(related) > 0 && rows(comments) == 3);
		assertEquals("Morning Piano Session", ((TextView) player.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("musicbox", ((TextView) player.findViewById(R.id.tvAuthorName)).getText().toString());

		tap(R.id.btnComment);
		assertEquals(View.VISIBLE, comments.getVisibility());
		View first = comments.getAdapter().getView(0, null, comments);
		assertEquals("Sleepy Owl", text(first, R.id.tvName));
		assertEquals("Lovely start to the day.", text(first, R.id.tvContent));

		tap(R.id.btnPlayList);
		assertEquals(View.VISIBLE, nowPlaying.getVisibility());
		// The two-video playlist fills now-playing, and row 0 is marked as playing because play
		// started at index 0.
		assertEquals(2, nowPlaying.getAdapter().getCount());
		assertEquals(View.VISIBLE, nowPlaying.getAdapter().getView(0, null, nowPlaying).findViewById(R.id.ivPlaying).getVisibility());
		tap(R.id.btnRelate);
		assertEquals(View.VISIBLE, related.getVisibility());
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void relatedAndCommentsEachShowTheirLoadingFooter() {
		PlayerActivity player = play(4, playlist("PLgamezone01"));
		ListView related = (ListView) player.findViewById(R.id.lvRelate);
		ListView comments = (ListView) player.findViewById(R.id.lvComment);
		until("related videos and comments", () -> rows(related) > 0 && rows(comments) == 10);
		tap(R.id.btnRelate);
		// Each idleFor lets the tab switch lay out its list before the next tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		tap(R.id.btnComment);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// the ten comments and below them a footer of the comment list's own
		assertEquals(11, comments.getChildCount());
		// Each footer's parent is its own list, so neither list borrows the other's footer view.
		assertSame(comments, comments.getChildAt(10).getParent());
		assertSame(related, related.getChildAt(related.getChildCount() - 1).getParent());
	}

	@Test
	public void controlsReachThePlayer() {
		PlayerActivity player = play(0, playlist("PLmusicbox02"));
		answerPage(fragment(), "vid00000001");
		playing();
		tap(R.id.btnPlay);
		// One tap pauses playback; the second tap resumes the same 18 stream.
		assertTrue(Global.getInstance().isPaused);
		tap(R.id.btnPlay);
		assertEquals(stream("vid00000001", "18"), playing());

		// the other quality of the same video, from the same place
		Global.getInstance().mediaPlayer.seekTo(5000);
		// Waits for the seek to land, so the quality switch is known to start from at least 5000
		// ms.
		until("the seek", () -> Global.getInstance().mediaPlayer.getCurrentPosition() >= 5000);
		tap(R.id.btnQuality);
		tap(R.id.btn720);
		assertEquals(stream("vid00000001", "22"), playing());
		// The new stream resumes at or after the old position.
		assertTrue(Global.getInstance().mediaPlayer.getCurrentPosition() >= 5000);

		tap(R.id.btnList);
		assertEquals(View.VISIBLE, player.findViewById(R.id.layoutGallery).getVisibility());
		tap(R.id.btnShare);
		// Share starts a chooser. The shared intent sits in the chooser's EXTRA_INTENT, and its
		// text must end with the watch link of the playing video.
		Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("watch?v=vid00000001"));
		tap(R.id.btnAddto);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void nextAndPreviousFollowShuffleAndRepeat() {
		PlayerActivity player = play(0, playlist("PLnewsdaily1"));
		answerPage(fragment(), "vid00000005");
		// Under repeat mode 2, previous from index 0 wraps to the last video, and next from there
		// wraps back to the first.
		pref().put("repeat_mode", 2, true);
		tap(R.id.btnPrev);
		answerPage(fragment(), "vid00000008");
		tap(R.id.btnNext);
		answerPage(fragment(), "vid00000005");

		pref().put("is_shuffle", true, true);
		List<Integer> order = Global.getInstance().shuffleList;
		// The expected next index is the entry after index 0 in the shuffle order, wrapping at the
		// end. For order [1, 2, 0], indexOf(0) is 2 and (2 + 1) % 3 is 0, so next is 1.
		int next = order.get((order.indexOf(0) + 1) % 3);
		tap(R.id.btnNext);
		assertEquals(next, player.nowIndex);
		// The video moved to must have its page answered before playing can be checked.
		answerPage(fragment(), player.videos.get(next).getId());
		playing();

		// the end of a video: repeat one plays it again, otherwise the queue moves on
		pref().put("is_shuffle", false, true);
		pref().put("repeat_mode", 1, true);
		// Completion under repeat mode 1 replays the same index instead of moving on.
		shadowOf(Global.getInstance().mediaPlayer).invokeCompletionListener();
		assertEquals(next, player.nowIndex);
		assertTrue(Global.getInstance().mediaPlayer.isPlaying());
		pref().put("repeat_mode", 0, true);
		// Index 2 is the last of three, so under repeat mode 0 completion has nowhere to go: the
		// activity finishes and Global's media player becomes null.
		player.nowIndex = 2;
		shadowOf(Global.getInstance().mediaPlayer).invokeCompletionListener();
		assertTrue(player.isFinishing());
		assertNull(Global.getInstance().mediaPlayer);
	}

	@Test
	public void repeatOneWrapsOnAManualMovePastTheEnds() {
		// Starts on the last of three videos. Under repeat mode 1, a manual next wraps to 0 and
		// previous wraps back to 2.
		PlayerActivity player = play(2, playlist("PLnewsdaily1"));
		pref().put("repeat_mode", 1, true);
		tap(R.id.btnNext);
		assertEquals(0, player.nowIndex);
		tap(R.id.btnPrev);
		assertEquals(2, player.nowIndex);
	}

	@Test
	public void aNewQueueGetsANewShuffleOrder() {
		List<VideoItem> three = playlist("PLnewsdaily1");
		play(0, new ArrayList<VideoItem>(three.subList(0, 2)));
		// A second queue, with three videos instead of two, is delivered to the running activity.
		Intent intent = new Intent(app, PlayerActivity.class).putExtra("videos", new ArrayList<VideoItem>(three)).putExtra("now_index", 2);
		controller.newIntent(intent);
		List<Integer> order = new ArrayList<Integer>(Global.getInstance().shuffleList);
		// Sorting makes the check ignore the random order: every index from 0 to 2 must appear
		// exactly once, so the new queue's third video is covered.
		Collections.sort(order);
		assertEquals(Arrays.asList(0, 1, 2), order);
	}

	@Test
	public void linksAndSharedTextOpenVideosAndPlaylists() throws Exception {
		// A vnd.youtube link carries only the video id.
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:vid00000009")));
		surface();
		answerPage(fragment(), "vid00000009");
		until("the video in the queue", () -> queue().equals(Arrays.asList("vid00000009")));

		// Shared text may have words around the link, and both the watch?v= form and the youtu.be
		// form are accepted.
		controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Look https://www.youtube.com/watch?v=vid00000013"));
		answerPage(fragment(), "vid00000013");
		until("the video in the queue", () -> queue().get(0).equals("vid00000013"));
		controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Short https://youtu.be/vid00000010"));
		answerPage(fragment(), "vid00000010");
		until("the video in the queue", () -> queue().get(0).equals("vid00000010"));
		// Holding the server's lock stalls every answer, so the playlist cannot arrive during the
		// 200 ms sleep and the queue must still hold the previous video.
		synchronized (StandIn.server()) {
			controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Cook https://www.youtube.com/playlist?list=PLtester0002"));
			Thread.sleep(200);
			// the queue plays on until the playlist has come
			assertEquals("vid00000010", queue().get(0));
		}
		answerPage(fragment(), "vid00000017");
		// Once the lock is released, the playlist replaces the queue in the server's order.
		until("the playlist", () -> queue().equals(Arrays.asList("vid00000017", "vid00000019", "vid00000018")));
	}

	@Test
	public void aLinkToNoVideoClosesThePlayer() {
		// The server has no video for this id, so the player finishes instead of staying open with
		// nothing to play.
		PlayerActivity player = open(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:vidmissing01")));
		until("the player to close", player::isFinishing);
	}

	@Test
	public void theNoCommentsPlaceholderShowsOnlyOnTheCommentTab() {
		PlayerActivity player = play(0, playlist("PLnewsdaily1"));
		// Read through reflection: the private listener field and its noMore flag show when the
		// comment load has finished with nothing more to add.
		ScrollToLoadListener comments = ReflectionHelpers.getField(player, "scrollToLoadCommentListener");
		until("the empty comment load", () -> ReflectionHelpers.<Boolean>getField(comments, "noMore") && !comments.loadingMore);
		View empty = player.findViewById(R.id.emptyView);
		tap(R.id.btnComment);
		// The empty placeholder belongs to the comment tab and hides again on the about tab.
		assertEquals(View.VISIBLE, empty.getVisibility());
		tap(R.id.btnAbout);
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void aPlaylistLinkIsNotTakenForAVideo() {
		// The playlist link fills the queue with the playlist's three videos in order, instead of
		// being read as a single video id.
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/playlist?list=PLnewsdaily1")));
		until("the playlist", () -> queue().equals(Arrays.asList("vid00000005", "vid00000006", "vid00000008")));
		surface();
		answerPage(fragment(), "vid00000005");
		assertEquals(stream("vid00000005", "18"), playing());
	}

	@Test
	public void theAutoStopTimerEndsPlaybackInTheForeground() {
		pref().put("autostop", true, true);
		PlayerActivity player = play(0, playlist("PLnewsdaily1"));
		answerPage(fragment(), "vid00000005");
		playing();
		// A stop time one millisecond in the past makes the auto-stop timer due at once.
		pref().putLong("stop_time", System.currentTimeMillis() - 1, true);
		until("the auto-stop", () -> player.isFinishing());
		assertNull(Global.getInstance().mediaPlayer);
		// The default of true passed to getBoolean means this checks that autostop is now stored
		// as false.
		assertEquals(false, pref().getBoolean("autostop", true));
	}
}
