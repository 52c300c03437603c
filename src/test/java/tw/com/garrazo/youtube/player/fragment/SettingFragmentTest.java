/*
 * Checks the settings screen: each switch row's stored preference and label, the sub-screens for
 * region, home page and stop timer, privacy mode, and the links that leave the app. On a phone the
 * drawer's Setting row shows the list inside MainActivity. There each sub-screen is started for a
 * result, built from the recorded intent, and handed back with RESULT_OK through back, which must
 * follow subScreen. Under the large qualifier the same row starts SettingActivity, and the
 * sub-screens replace its list in place, so no result is passed back.
 */
package tw.com.garrazo.youtube.player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.StandIn;
import tw.com.garrazo.youtube.player.activity.HomeSettingActivity;
import tw.com.garrazo.youtube.player.activity.MainActivity;
import tw.com.garrazo.youtube.player.activity.RegionSettingActivity;
import tw.com.garrazo.youtube.player.activity.SettingActivity;
import tw.com.garrazo.youtube.player.activity.StopSettingActivity;
import tw.com.garrazo.youtube.player.db.DBConst;
import tw.com.garrazo.youtube.player.db.DBManager;
import tw.com.garrazo.youtube.player.db.KeywordDbAdapter;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

/**
 * The settings rows, on a phone (MainActivity's drawer Setting row, sub-screens as activities for
 * a result) and on a tablet (SettingActivity, sub-screens over the list).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private MainActivity main;
	/**
	 * Holds the intent of the last sub-screen started for a result, so back can answer that same
	 * request.
	 */
	private Intent asked;

	@Before
	public void setUp() {
		StandIn.start();
		// Resetting before each test clears the server's state left by earlier tests.
		StandIn.reset();
	}

	private PrefManager pref() {
		return PrefManager.getInstance(app);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs the main looper's pending tasks, so clicks and results take effect before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void openSettings() {
		openMain();
		main.findViewById(R.id.layoutSetting).performClick();
		idle();
	}

	/** Starts the screen the settings list asked for with a request for a result. */
	private Activity subScreen(Class<? extends Activity> cls) {
		// Takes the most recent start-for-result request, checks which screen it targets, and
		// builds that screen with the same intent.
		asked = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), asked.getComponent().getClassName());
		return Robolectric.buildActivity(cls, asked).setup().get();
	}

	/** Hands the finished sub-screen's result back to the settings list. */
	private void back(Activity sub) {
		// The sub-screen must have finished itself with RESULT_OK before its result is passed
		// back.
		assertTrue(sub.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
		idle();
	}

	private static void tapRow(Activity a, int position) {
		((ListView) a.findViewById(R.id.listView)).performItemClick(null, position, position);
		idle();
	}

	private static boolean checked(Activity a, int position) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		// Builds the row's view fresh through the adapter and reports whether its check mark is
		// visible.
		return lv.getAdapter().getView(position, null, lv).findViewById(R.id.ivCheck).getVisibility() == View.VISIBLE;
	}

	@Test
	public void phoneSwitchRowsStoreAndShow() {
		openSettings();
		String on = app.getString(R.string.setting_item_on);

		main.findViewById(R.id.btnHDRight).performClick();
		assertTrue(pref().getBoolean("is_hd_first", false));
		assertEquals(on, text(main, R.id.tvHDStatus));

		main.findViewById(R.id.btnRandomLeft).performClick();
		assertTrue(pref().getBoolean("is_shuffle", false));
		assertEquals(on, text(main, R.id.tvRandomStatus));

		main.findViewById(R.id.btnRepeatLeft).performClick();
		// One press of the left repeat button moves the stored mode from 0 to 2, shown with the
		// repeat-all icon.
		assertEquals(2, pref().getInt("repeat_mode", 0));
		ImageView ivRepeat = (ImageView) main.findViewById(R.id.ivRepeatStatus);
		assertEquals(R.drawable.list_icon_repeat_all_normal, shadowOf(ivRepeat.getDrawable()).getCreatedFromResId());

		main.findViewById(R.id.btnSortRight).performClick();
		// One press of the right sort button stores 1 and shows the second entry of the sort
		// labels.
		assertEquals(1, pref().getInt("sorting", 0));
		assertEquals(app.getResources().getStringArray(R.array.setting_sort_status)[1], text(main, R.id.tvSortStatus));
	}

	@Test
	public void phoneSubScreensReturnTheirChoice() {
		openSettings();

		main.findViewById(R.id.layoutRegion).performClick();
		Activity region = subScreen(RegionSettingActivity.class);
		tapRow(region, 2);
		back(region);
		// Picking row 2 stores the matching entry of localeValues and shows the matching entry of
		// locales.
		assertEquals(app.getResources().getStringArray(R.array.localeValues)[2], pref().getString("locale", null));
		assertEquals(app.getResources().getStringArray(R.array.locales)[2], text(main, R.id.tvRegion));

		// The preset value 2 lets the screen show row 2 checked and row 4 unchecked before the
		// tap.
		pref().put("homeSetting", 2, true);
		main.findViewById(R.id.layoutHomePage).performClick();
		Activity home = subScreen(HomeSettingActivity.class);
		assertTrue(checked(home, 2));
		assertFalse(checked(home, 4));
		tapRow(home, 4);
		back(home);
		assertEquals(4, pref().getInt("homeSetting", -1));
		assertEquals(app.getResources().getStringArray(R.array.homeSetting)[4], text(main, R.id.tvHomeSetting));

		main.findViewById(R.id.layoutStopCounter).performClick();
		Activity stop = subScreen(StopSettingActivity.class);
		stop.findViewById(R.id.btnRight).performClick();
		// One press of the right button followed by back turns the auto-stop on, labelled with the
		// stop_time text for 1 and 0.
		stop.onBackPressed();
		back(stop);
		assertTrue(pref().getBoolean("autostop", false));
		assertEquals(app.getString(R.string.stop_time, 1, 0), text(main, R.id.tvAutoStop));
	}

	@Test
	public void homePageChoiceIsShownFirst() {
		pref().put("homeSetting", 4, true);
		openMain();
		idle();
		CategoryFragment shown = (CategoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
		// A stored home page of 4 opens the music CategoryFragment first.
		assertEquals(Const.CATEGORY_MUSIC, shown.getArguments().getString("category"));
	}

	@Test
	public void privacyModeClearsHistoryAndKeywords() {
		VideoItem video = new VideoItem();
		video.setId("vid00000001");
		DBManager.getInstance(app).insertPlayHistory(video);
		KeywordDbAdapter keywords = new KeywordDbAdapter(app);
		keywords.insertKeywordEntry("piano");
		openSettings();

		main.findViewById(R.id.layoutPrivacyMode).performClick();
		// Turning privacy mode on asks for confirmation first; the positive button then empties
		// play history and keywords.
		ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
		assertTrue(pref().getBoolean("privacy_mode", false));
		assertEquals(app.getString(R.string.setting_item_on), text(main, R.id.tvPrivacyMode));
		Cursor history = app.getContentResolver().query(DBConst.PLAY_HISTORY_TABLE_URI, null, null, null, null);
		assertEquals(0, history.getCount());
		history.close();
		Cursor words = keywords.getAllKeywordEntries();
		assertEquals(0, words.getCount());
		words.close();
		keywords.close();

		// Turning it off takes effect on the click itself, with no dialog answered.
		main.findViewById(R.id.layoutPrivacyMode).performClick();
		assertFalse(pref().getBoolean("privacy_mode", true));
		assertEquals(app.getString(R.string.setting_item_off), text(main, R.id.tvPrivacyMode));
	}

	@Test
	public void moreAppsRateAndContactLeaveTheApp() {
		openSettings();
		main.findViewById(R.id.layoutMoreApp).performClick();
		// More apps and Rate open market links, and Contact starts a send intent with the mail
		// address.
		assertEquals("market://search?q=Placeholder+Studio", shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.layoutRate).performClick();
		assertEquals("market://details?id=tw.com.garrazo.youtube.player", shadowOf(main).getNextStartedActivity().getDataString());
		main.findViewById(R.id.layoutContact).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletShowsSubScreensOverTheList() {
		openMain();
		main.findViewById(R.id.layoutSetting).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		// On a large screen the Setting row starts SettingActivity instead of showing the list in
		// MainActivity.
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, started).setup().get();

		setting.findViewById(R.id.layoutRegion).performClick();
		idle();
		tapRow(setting, 1);
		// After a pick the sub-screen's list is gone and the summary row shows the choice.
		assertNull(setting.findViewById(R.id.listView));
		assertEquals(app.getResources().getStringArray(R.array.locales)[1], text(setting, R.id.tvRegion));

		setting.findViewById(R.id.layoutHomePage).performClick();
		idle();
		tapRow(setting, 3);
		assertNull(setting.findViewById(R.id.listView));
		assertEquals(3, pref().getInt("homeSetting", -1));
		assertEquals(app.getResources().getStringArray(R.array.homeSetting)[3], text(setting, R.id.tvHomeSetting));

		setting.findViewById(R.id.layoutStopCounter).performClick();
		idle();
		// Only the stop-timer sub-screen shows a Done button; pressing it removes the time picker
		// and hides the button again.
		assertEquals(View.VISIBLE, setting.findViewById(R.id.btnDone).getVisibility());
		setting.findViewById(R.id.btnRight).performClick();
		setting.findViewById(R.id.btnDone).performClick();
		idle();
		assertNull(setting.findViewById(R.id.timePicker));
		assertEquals(View.GONE, setting.findViewById(R.id.btnDone).getVisibility());
		assertEquals(app.getString(R.string.stop_time, 1, 0), text(setting, R.id.tvAutoStop));
	}
}
