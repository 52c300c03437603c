package tw.com.garrazo.youtube.player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.StandIn;
import tw.com.garrazo.youtube.player.fragment.CategoryFragment;
import tw.com.garrazo.youtube.player.fragment.SettingFragment;
import tw.com.garrazo.youtube.player.manager.PrefManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * start comes first so the app points at the server. reset then drops the shared singletons
	 * and restores the server's data, so no state changed by an earlier test carries over.
	 */
	@Before
	public void setUp() {
		StandIn.start();
		StandIn.reset();
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static void waitForRows(ListView list) {
		// Waits for more than one row, not just an adapter, so the feed's data has arrived; it
		// times out after about 10 s.
		StandIn.until("the list's rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
	}

	@Test
	public void startsWithTheDrawerAndTheHotFeed() {
		MainActivity main = start();
		assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(main.findViewById(R.id.navigation_drawer)));
		assertTrue(main.findViewById(R.id.layoutHomePage).isSelected());
		assertTrue(shown(main) instanceof CategoryFragment);
		// The hot feed is the CategoryFragment shown with no category argument.
		assertEquals(null, shown(main).getArguments().getString("category"));
		ListView list = (ListView) main.findViewById(R.id.lvVideos);
		waitForRows(list);
	}

	@Test
	public void homePageFollowsTheHomeSetting() {
		// The setting is stored before the activity exists, because the home page is picked as the
		// activity starts; value 4 must lead to the Music category.
		PrefManager.getInstance(RuntimeEnvironment.getApplication()).put("homeSetting", 4, true);
		assertEquals("Music", shown(start()).getArguments().getString("category"));
	}

	@Test
	public void drawerRowShowsItsScreen() {
		MainActivity main = start();
		main.findViewById(R.id.layoutSetting).performClick();
		// Runs pending main-looper work so the screen change from the click has happened before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(main) instanceof SettingFragment);
		assertTrue(main.findViewById(R.id.layoutSetting).isSelected());
	}

	@Test
	public void recreatedActivityKeepsTheChosenScreenAndRow() {
		// A recreate straight after setup must keep the home row selected. The rest checks that a
		// chosen screen survives recreation, with the looper idled after the click and again after
		// recreate.
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().recreate().get().findViewById(R.id.layoutHomePage).isSelected());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.layoutSetting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity main = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(main) instanceof SettingFragment);
		assertTrue(main.findViewById(R.id.layoutSetting).isSelected());
	}

	@Test
	public void accountRowsShowOnlyWhileSignedIn() {
		MainActivity main = start();
		View accountRows = main.findViewById(R.id.layoutHadLogin);
		assertEquals(View.GONE, accountRows.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutLogin).getVisibility());
		// The action, category and extra strings must match the activity's receiver exactly, so
		// they are kept as written.
		Intent login = new Intent("action_login").addCategory("caegory_ytplayer").putExtra("action_login", true);
		main.sendBroadcast(login);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, accountRows.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layoutLogin).getVisibility());
		// Reuses the same intent with the extra flipped to false, which must hide the account rows
		// again.
		main.sendBroadcast(login.putExtra("action_login", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, accountRows.getVisibility());

		// Stores a real token in preferences. A freshly started activity must then show the
		// account rows from the saved login state alone, with no broadcast.
		StandIn.signIn(main);
		assertEquals(View.VISIBLE, start().findViewById(R.id.layoutHadLogin).getVisibility());
	}

	@Test
	public void backLeavesTheListsEditModeFirst() {
		MainActivity main = start();
		waitForRows((ListView) main.findViewById(R.id.lvVideos));
		// Turns on edit mode by calling the shown fragment's option handler directly, with no menu
		// involved.
		shown(main).onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
		// The list's edit bar (its rows have a layoutEdit of their own).
		View editBar = (View) main.findViewById(R.id.btnSelectAll).getParent();
		assertEquals(View.VISIBLE, editBar.getVisibility());
		// true means the back key was consumed: edit mode closes and the activity stays open.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, editBar.getVisibility());
		assertFalse(main.isFinishing());
	}
}
