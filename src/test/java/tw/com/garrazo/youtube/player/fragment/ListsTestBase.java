/*
 * Shared setup and helpers for the list screen tests. Before each test, StandIn is started and
 * reset. row lazily builds one MainActivity per test and taps drawer rows in it, and list contents
 * are read back as ids. Started activities are taken from the application's shadow, waiting for
 * them when needed, and dialogs are driven through ShadowDialog's latest dialog. All waiting goes
 * through until, which hands off to StandIn.until.
 */
package tw.com.garrazo.youtube.player.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.StandIn;
import tw.com.garrazo.youtube.player.activity.MainActivity;
import tw.com.garrazo.youtube.player.webapi.item.ChannelItem;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

/** Helpers shared by the list screen tests: the stand-in server, the drawer, lists and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class ListsTestBase {

	protected final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Null until the first call to row, and then reused for the rest of the test.
	 */
	protected MainActivity main;

	@Before
	public void startServer() {
		StandIn.start();
		StandIn.reset();
	}

	protected static void until(String what, BooleanSupplier done) {
		StandIn.until(what, done);
	}

	/** Opens the launcher and taps a drawer row; returns the list the row shows. */
	protected ListView row(int rowId) {
		// Built once, so later calls tap other rows in the same activity.
		if (main == null)
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(rowId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Every drawer row shows its content in the same lvVideos list.
		return (ListView) main.findViewById(R.id.lvVideos);
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The ids of the items a list holds (header and footer rows left out). */
	protected static List<String> ids(ListView lv) {
		List<String> ids = new ArrayList<String>();
		ListAdapter a = lv.getAdapter();
		// Entries of any other type, such as those of header or footer rows, are skipped.
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			if (o instanceof VideoItem)
				ids.add(((VideoItem) o).getId());
			else if (o instanceof PlayListItem)
				ids.add(((PlayListItem) o).getId());
			else if (o instanceof ChannelItem)
				ids.add(((ChannelItem) o).getId());
		}
		return ids;
	}

	protected static List<String> waitIds(ListView lv, int count) {
		// Waits for exactly count ids, not at least count.
		until(count + " rows", () -> ids(lv).size() == count);
		return ids(lv);
	}

	/** A bound row view of the list, with its buttons and tags. */
	protected static View rowView(ListView lv, int position) {
		// A null convertView makes the adapter build and bind a new view rather than return the
		// one on screen.
		return lv.getAdapter().getView(position, null, lv);
	}

	protected static void tap(ListView lv, int position) {
		// Position doubles as the id.
		lv.performItemClick(rowView(lv, position), position, position);
	}

	/** The next activity started, waited for since some are started from worker threads. */
	protected Intent started() {
		// getNextStartedActivity removes the intent it returns, so the lambda keeps it in the
		// array.
		Intent[] next = new Intent[1];
		until("a started activity", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	@SuppressWarnings("unchecked")
	protected static List<String> queue(Intent player) {
		List<String> ids = new ArrayList<String>();
		// The player's queue travels in the "videos" extra as a serializable list.
		for (VideoItem v : (List<VideoItem>) player.getSerializableExtra("videos"))
			ids.add(v.getId());
		return ids;
	}

	/** Types into the shown input dialog and presses OK. */
	protected static void input(String text) {
		// Only the most recently shown dialog is used.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edGroupName)).setText(text);
		d.findViewById(R.id.tvPositive).performClick();
	}

	/** Picks an entry of the shown list dialog. */
	protected static void pick(int which) {
		// The item's position is also passed as its id.
		ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItem);
		lv.performItemClick(null, which, which);
	}

	/** A view of the shown screen's edit bar (rows have views with the same ids). */
	protected View bar(int id) {
		// The search starts from the container, so the screen's own edit bar is found.
		return find(main.findViewById(R.id.container), id);
	}

	private static View find(View v, int id) {
		if (v.getId() == id)
			return v;
		// Depth-first and first match wins; AdapterView children are not searched, so row views
		// that reuse these ids are never returned.
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	protected static void edit(Activity a) {
		// Runs the options item as if it had been chosen from the menu.
		shadowOf(a).clickMenuItem(R.id.action_edit);
	}

	protected static boolean back(Activity a) {
		// Returns whether the activity handled the key.
		return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
