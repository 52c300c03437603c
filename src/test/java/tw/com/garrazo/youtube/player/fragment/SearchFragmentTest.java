/*
 * Tests the search screen reached from the drawer against the StandIn server: results for each
 * search type, what a tapped result starts, and the keyword store behind the autocomplete box.
 * Each test resets the server, builds MainActivity, opens Search, and then fills the box, checks a
 * type and presses search. A search ends when the result list has no footer left. Keywords are
 * counted through a separate KeywordDbAdapter opened on the same store.
 */
package tw.com.garrazo.youtube.player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.StandIn;
import tw.com.garrazo.youtube.player.activity.ChannelActivity;
import tw.com.garrazo.youtube.player.activity.MainActivity;
import tw.com.garrazo.youtube.player.activity.PlayerActivity;
import tw.com.garrazo.youtube.player.activity.VideoListActivity;
import tw.com.garrazo.youtube.player.db.KeywordDbAdapter;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.webapi.item.ChannelItem;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

/**
 * The drawer's Search row: each type against the stand-in server, the tap on a result, and the
 * keyword memory.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private MainActivity main;

	@Before
	public void setUp() {
		// The server is started and then reset before each test, so no state carries over between
		// tests.
		StandIn.start();
		StandIn.reset();
	}

	private void openSearch() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layoutSearch).performClick();
		// Idling the main looper lets the search screen attach before its views are looked up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Searches and waits until the paging has ended; gives the results. */
	private ListAdapter search(String q, int type) {
		((AutoCompleteTextView) main.findViewById(R.id.etKeyword)).setText(q);
		((RadioGroup) main.findViewById(R.id.rgSearchType)).check(type);
		// The keyword and the checked type are read when the button is pressed.
		main.findViewById(R.id.btnSearch).performClick();
		ListView lv = (ListView) main.findViewById(R.id.lvResult);
		// A result list with no footer is taken as the end of paging, and only then are the
		// results read.
		StandIn.until("the last page", () -> lv.getFooterViewsCount() == 0);
		return lv.getAdapter();
	}

	/**
	 * Performs an item click with no view, passing the position as the id.
	 */
	private void tap(int position) {
		((ListView) main.findViewById(R.id.lvResult)).performItemClick(null, position, position);
	}

	private int keywordCount() {
		// Opens its own adapter and closes both the cursor and the adapter, so repeated counts
		// leave nothing open.
		KeywordDbAdapter keywords = new KeywordDbAdapter(app);
		Cursor all = keywords.getAllKeywordEntries();
		int count = all.getCount();
		all.close();
		keywords.close();
		return count;
	}

	@Test
	public void videosComeInTheSortOrderAndPlay() throws Exception {
		openSearch();
		ListAdapter videos = search("piano", R.id.rbVideo);
		assertEquals(2, videos.getCount());
		assertEquals("Morning Piano Session", ((VideoItem) videos.getItem(0)).getTitle());

		// With sorting stored as 1, the same query comes back with a different first video.
		PrefManager.getInstance(app).put("sorting", 1, true);
		videos = search("piano", R.id.rbVideo);
		assertEquals("Piano Duet Rehearsal", ((VideoItem) videos.getItem(0)).getTitle());

		tap(1);
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(1, player.getIntExtra("now_index", -1));
		// The tapped result starts the player at its index, with both results as the queue.
		assertEquals(2, ((List<?>) player.getSerializableExtra("videos")).size());
	}

	@Test
	public void playListsAndChannelsOpenTheirScreens() throws Exception {
		openSearch();
		ListAdapter playLists = search("piano", R.id.rbPlayList);
		assertEquals(1, playLists.getCount());
		assertEquals("PLmusicbox02", ((PlayListItem) playLists.getItem(0)).getId());
		tap(0);
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("PLmusicbox02", ((PlayListItem) list.getSerializableExtra("PLAYLIST")).getId());

		ListAdapter channels = search("music", R.id.rbChannel);
		assertEquals(1, channels.getCount());
		assertEquals("Music Box", ((ChannelItem) channels.getItem(0)).getTitle());
		tap(0);
		Intent channel = shadowOf(main).getNextStartedActivity();
		assertEquals(ChannelActivity.class.getName(), channel.getComponent().getClassName());

		// The empty view is hidden while results exist and shown after a search that finds
		// nothing.
		assertEquals(View.GONE, main.findViewById(R.id.emptyView).getVisibility());
		assertEquals(0, search("nothing like this", R.id.rbChannel).getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.emptyView).getVisibility());
	}

	@Test
	public void keywordsAreOfferedUnlessPrivacyModeIsOn() throws Exception {
		openSearch();
		search("piano", R.id.rbVideo);
		search("music", R.id.rbChannel);
		// Each search stores its keyword, so two searches leave two entries.
		assertEquals(2, keywordCount());
		AutoCompleteTextView box = (AutoCompleteTextView) main.findViewById(R.id.etKeyword);
		// The prefix "pi" offers only "piano", and "music" is not matched.
		Cursor offered = ((SimpleCursorAdapter) box.getAdapter()).runQueryOnBackgroundThread("pi");
		assertEquals(1, offered.getCount());
		offered.moveToFirst();
		assertEquals("piano", ((SimpleCursorAdapter) box.getAdapter()).convertToString(offered).toString());
		offered.close();

		PrefManager.getInstance(app).put("privacy_mode", true, true);
		assertTrue(search("game", R.id.rbVideo).getCount() > 0);
		// In privacy mode the search still returns results, but no keyword is stored.
		assertEquals(2, keywordCount());
	}

	@Test
	public void aKeywordSearchedAgainWhenTheListIsFullIsKeptOnce() throws Exception {
		KeywordDbAdapter keywords = new KeywordDbAdapter(app);
		for (int i = 0; i < 20; i++)
			keywords.insertKeywordEntry(i == 1 ? "piano" : "k" + i);
		openSearch();
		search("piano", R.id.rbVideo);
		Cursor piano = keywords.getKeywordEntry("piano");
		assertEquals(1, piano.getCount());
		piano.close();
		keywords.close();
		// Searching "piano" again keeps a single row for it, and the total stays at twenty.
		assertEquals(20, keywordCount());
	}
}
