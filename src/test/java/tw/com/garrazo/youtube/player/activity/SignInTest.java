/*
 * Tests web sign-in, device-account sign-in, a failed token exchange and logout, all starting from
 * the settings account row and checked through PrefManager and the visible rows. waitFor drives
 * both the worker threads and the main looper: each round sleeps 25 ms of real time and then
 * advances the looper by 100 ms. This gives up to 200 rounds, about 5 s of real time, before the
 * final assertion fails. The web flow is fed by setting the login WebView's title, and results are
 * handed back to the calling activity by hand.
 */
package tw.com.garrazo.youtube.player.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.StandIn;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;

/**
 * Sign-in by web and by device account, and logout, from the settings account row.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Each test starts from StandIn's reset state.
		StandIn.start();
		StandIn.reset();
	}

	private PrefManager pref() {
		return PrefManager.getInstance(app);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The sleep lets background threads run, and idleFor runs whatever they post to the main
		// thread.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Fails if the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}

	private static MainActivity openPhoneSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Opens the settings screen inside MainActivity; idle runs the resulting fragment work.
		main.findViewById(R.id.layoutSetting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void webSignInTradesTheCodeAndShowsTheAccountRows() throws Exception {
		MainActivity main = openPhoneSettings();
		main.findViewById(R.id.layoutAccountYoutube).performClick();
		// While the user is signed out, the account row starts LoginActivity for a result.
		Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), asked.getComponent().getClassName());

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
		WebView page = (WebView) login.findViewById(R.id.webview);
		// A page title of "Success code=abc123" is what makes LoginActivity trade the code for
		// tokens.
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Success code=abc123");
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		String token = pref().getString(PrefConst.AUTHTOKEN, null);
		assertNotNull(pref().getString(PrefConst.REFRESH_TOKEN, null));
		// The expiry is stored as an absolute time in milliseconds, so it must lie in the future.
		assertTrue(pref().getLong(PrefConst.EXPIRES_IN, 0) > System.currentTimeMillis());
		assertEquals(Const.LOGIN_MODE_WEB, pref().getInt(PrefConst.LOGIN_MODE, 0));
		// The server accepts the token for the signed-in user's lists.
		assertNotNull(YouTubeApiManager.getMyPlayList(Const.LOGIN_MODE_WEB, token, 1).getParameter("data"));

		// Robolectric does not route results between separately built activities, so the result is
		// handed back by hand.
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
		assertTrue(pref().getBoolean(PrefConst.IS_LOGIN, false));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutHadLogin).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layoutLogin).getVisibility());
		assertEquals(app.getString(R.string.setting_item_account_logout), text(main, R.id.tvYoutubeLogin));
	}

	@Test
	public void aFailedTokenExchangeEndsTheSignIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// nothing answers there
		System.setProperty("ytplayer.oauth.address", "http://127.0.0.1:1");
		WebView page = (WebView) login.findViewById(R.id.webview);
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Success code=abc123");
		waitFor(login::isFinishing);
		// A failed exchange ends the activity with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}

	@Test
	@Config(qualifiers = "large")
	public void deviceSignInTakesTheAccountToken() throws Exception {
		AccountManager am = AccountManager.get(app);
		Account account = new Account("tester@example.com", "com.google");
		shadowOf(am).addAccount(account);
		// The auth token type "youtube" is what the device flow is expected to read.
		am.setAuthToken(account, "youtube", "device-token");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

		setting.findViewById(R.id.layoutAccountYoutube).performClick();
		// Picks the first entry of the dialog the row opens.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The token is fetched off the main thread, so the test waits for IS_LOGIN.
		waitFor(() -> pref().getBoolean(PrefConst.IS_LOGIN, false));
		assertEquals(Const.LOGIN_MODE_DEVICE, pref().getInt(PrefConst.LOGIN_MODE, 0));
		assertEquals("device-token", pref().getString(PrefConst.AUTHTOKEN, null));
		assertEquals(account.name, pref().getString(PrefConst.ACCOUNT, null));
		assertEquals(app.getString(R.string.setting_item_account_logout), text(setting, R.id.tvYoutubeLogin));
	}

	@Test
	public void logoutHidesTheAccountRows() {
		// StandIn.signIn puts the app into the signed-in state before the screen opens.
		StandIn.signIn(app);
		MainActivity main = openPhoneSettings();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutHadLogin).getVisibility());

		// While signed in, the row logs out at once with no dialog, so no wait is needed.
		main.findViewById(R.id.layoutAccountYoutube).performClick();
		assertFalse(pref().getBoolean(PrefConst.IS_LOGIN, true));
		assertNull(pref().getString(PrefConst.AUTHTOKEN, null));
		assertEquals(View.GONE, main.findViewById(R.id.layoutHadLogin).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutLogin).getVisibility());
		assertEquals(app.getString(R.string.setting_item_account_login), text(main, R.id.tvYoutubeLogin));
	}
}
