/*
 * Runs the settings screen: a root SettingFragment fills R.id.content, and the region, homepage
 * and stop-timer screens are stacked on top of it as back-stack entries. Sub-screens navigate
 * through the shared SettingFragmentControl callback. A closing sub-screen's result code reaches
 * the root fragment through its onActivityResult before its entry is popped. Login is passed to
 * the root fragment and then broadcast to the rest of the app.
 */
package tw.com.garrazo.youtube.player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.fragment.HomeSettingFragment;
import tw.com.garrazo.youtube.player.fragment.RegionSettingFragment;
import tw.com.garrazo.youtube.player.fragment.SettingFragment;
import tw.com.garrazo.youtube.player.fragment.StopSettingFragment;
import tw.com.garrazo.youtube.player.util.LogUtil;

public class SettingActivity extends BaseLoginActivity {


	/**
	 * Screen codes dispatched by setFragment; FRAGMENT_BACK opens nothing and instead closes the
	 * top screen.
	 */
	private final int FRAGMENT_REGION = 0;
	private final int FRAGMENT_HOMEPAGE = 1;
	private final int FRAGMENT_STOPTIMMER = 2;
	private final int FRAGMENT_BACK = 3;
	
	private Button btnDone;
	
	/**
	 * One instance is shared by the root, region and homepage fragments, so each can open another
	 * screen or close itself with a code.
	 */
	public interface SettingFragmentControl {
		public void onStopTimmer();

		public void onRegion();

		public void onHomepage();
		
		public void onBack(int backCode);
	}

	private SettingFragmentControl settingFragmentControl = new SettingFragmentControl() {

		@Override
		public void onStopTimmer() {
			setFragment(FRAGMENT_STOPTIMMER, 0);
		}

		@Override
		public void onRegion() {
			setFragment(FRAGMENT_REGION, 0);
		}

		@Override
		public void onHomepage() {
			setFragment(FRAGMENT_HOMEPAGE, 0);
		}

		@Override
		public void onBack(int backCode) {
			setFragment(FRAGMENT_BACK, backCode);
		}
	};

	private SettingFragment settingFragment;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// Only the stop-timer screen shows Done. That fragment gets no callback, so Done is how it
		// closes and reports back with AUTOSTOP_RESULT_CODE.
		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popFragment();
				btnDone.setVisibility(View.GONE);
				updateSetting(SettingFragment.AUTOSTOP_RESULT_CODE);
			}
		});
		
		init();
	}

	private void init() {
		settingFragment = new SettingFragment();
		settingFragment.setCallback(settingFragmentControl);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Uses replace with no back-stack entry, so the root fragment sits beneath every
		// sub-screen pushed later.
		fragmentManager.beginTransaction()
				.replace(R.id.content, settingFragment).commit();
	}

	/**
	 * The stop-timer screen gets no callback, so its Done button is shown here instead.
	 */
	private void setFragment(int type, int backCode) {
		Fragment fragment = null;
		switch (type) {
		case FRAGMENT_REGION:
			fragment = new RegionSettingFragment();
			((RegionSettingFragment) fragment)
					.setCallback(settingFragmentControl);
			break;
		case FRAGMENT_HOMEPAGE:
			fragment = new HomeSettingFragment();
			((HomeSettingFragment) fragment)
					.setCallback(settingFragmentControl);
			break;
		case FRAGMENT_STOPTIMMER:
			fragment = new StopSettingFragment();
			btnDone.setVisibility(View.VISIBLE);
			break;
		case FRAGMENT_BACK:
			updateSetting(backCode);
			popFragment();
			return;
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		// add rather than replace keeps the screens below alive, so a pop reveals them as they
		// were.
		fragmentManager.beginTransaction().add(R.id.content, fragment)
				.addToBackStack("Setting").commit();
	}

	private void updateSetting(int backCode) {
		// backCode arrives in the root fragment as the request code, with RESULT_OK and no data.
		// init must have run first.
		settingFragment.onActivityResult(backCode, RESULT_OK, null);
	}

	private void popFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.popBackStack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			FragmentManager fragmentManager = getSupportFragmentManager();
			LogUtil.d("fragmentManager.getBackStackEntryCount() > " + fragmentManager.getBackStackEntryCount());
			// With two entries stacked, back pops only the top one and consumes the key. Otherwise
			// Done is hidden and the platform handles back, with no result reported to the root.
			if (fragmentManager.getBackStackEntryCount() == 2) {
				fragmentManager.popBackStack();
				return true;
			}
			btnDone.setVisibility(View.GONE);
		}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onLogin() {
		// The root fragment is told first. The broadcast then carries the login action and
		// category, plus an extra of the same name set to true.
		settingFragment.onLogin();

		Intent intent = new Intent();
		intent.addCategory(Const.BROADCAST_CATEGORY_YTP);
		intent.setAction(Const.BROADCAST_ACTION_LOGIN);

		intent.putExtra(Const.BROADCAST_ACTION_LOGIN, true);

		sendBroadcast(intent);
	}
}
