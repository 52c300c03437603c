/*
 * onCreate records the screen size in Global once, installs the drawer and registers for login
 * broadcasts. Each drawer row id is mapped in onNavigationDrawerItemSelected to a fragment that
 * replaces the content area; some rows instead start sign-in or open SettingActivity. The
 * broadcast receiver and BaseLoginActivity's onLogin both go through onLoginChanged, so the drawer
 * and a shown settings list stay in step with the login state. Back presses go to the shown list
 * first.
 */
package tw.com.garrazo.youtube.player.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.Global;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.fragment.BaseFragment;
import tw.com.garrazo.youtube.player.fragment.CategoryFragment;
import tw.com.garrazo.youtube.player.fragment.LocalBookmarkFragment;
import tw.com.garrazo.youtube.player.fragment.LocalPlayHistoryFragment;
import tw.com.garrazo.youtube.player.fragment.LocalPlayListFragment;
import tw.com.garrazo.youtube.player.fragment.LocalPlayingListFragment;
import tw.com.garrazo.youtube.player.fragment.MenuFragment;
import tw.com.garrazo.youtube.player.fragment.MyFavoriteFragment;
import tw.com.garrazo.youtube.player.fragment.MyNewSubsciptionVideoFragment;
import tw.com.garrazo.youtube.player.fragment.MyPlayListFragment;
import tw.com.garrazo.youtube.player.fragment.MySubscriptionFragment;
import tw.com.garrazo.youtube.player.fragment.MyUploadFragment;
import tw.com.garrazo.youtube.player.fragment.SearchFragment;
import tw.com.garrazo.youtube.player.fragment.SettingFragment;
import tw.com.garrazo.youtube.player.fragment.WatchHistoryFragment;
import tw.com.garrazo.youtube.player.fragment.WatchLaterFragment;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.util.PackageUtil;

/**
 * The launcher: the navigation drawer (MenuFragment) beside the content area, where the chosen
 * row's screen is shown. On a phone it also hosts the settings list and its sign-in.
 */
public class MainActivity extends BaseLoginActivity implements MenuFragment.NavigationDrawerCallbacks {

	/**
	 * The drawer rows that can be the home page, in the order of R.array.homeSetting, whose index
	 * is stored under PrefConst.HOMESETTING.
	 */
	private static final int[] HOME_ROWS = { R.id.layoutCatHot, R.id.layoutCatComedy, R.id.layoutCatEntertainment,
			R.id.layoutCatMovie, R.id.layoutCatMusic, R.id.layoutCatGame, R.id.layoutCatCar, R.id.layoutCatNews,
			R.id.layoutCatDIY, R.id.layoutCatBlog, R.id.layoutCatPet, R.id.layoutCatScience, R.id.layoutCatSport,
			R.id.layoutCatTravel, R.id.layoutCatEducation };

	/**
	 * Set in onCreate; onLoginChanged relies on it, so login events are only handled after
	 * onCreate.
	 */
	private MenuFragment menuFragment;

	/**
	 * A broadcast without the boolean extra counts as a logout, because the default is false.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onLoginChanged(intent.getBooleanExtra(Const.BROADCAST_ACTION_LOGIN, false));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Global is a process-wide singleton, so the size is measured once and other screens reuse
		// it.
		Global global = Global.getInstance();
		// The shorter side is the width, as PlayerActivity measures it.
		if (global.screenWidth == 0) {
			DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
			// For example, 1080x1920 gives width 1080 and height 1920 in either orientation.
			global.screenWidth = Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels);
			global.screenHeight = Math.max(displaymetrics.widthPixels, displaymetrics.heightPixels);
		}
		setContentView(R.layout.activity_main);
		menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// The drawer reports row taps back through onNavigationDrawerItemSelected.
		menuFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// Accepts the login action carrying the app's own broadcast category.
		IntentFilter filter = new IntentFilter(Const.BROADCAST_ACTION_LOGIN);
		filter.addCategory(Const.BROADCAST_CATEGORY_YTP);
		registerReceiver(loginReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	@Override
	public void onNavigationDrawerItemSelected(int id) {
		LogUtil.d("onNavigationDrawerItemSelected");
		Fragment fragment = null;
		switch (id) {
		case R.id.layoutHomePage:
			// The stored index points into HOME_ROWS, and -1 (never chosen) falls back to row 0.
			// For example, a stored 4 recurses with layoutCatMusic.
			int home = PrefManager.getInstance(this).getInt(PrefConst.HOMESETTING, -1);
			onNavigationDrawerItemSelected(HOME_ROWS[home < 0 ? 0 : home]);
			return;
		case R.id.layoutSearch:
			fragment = new SearchFragment();
			break;
		case R.id.layoutSetting:
			// A pad opens the separate SettingActivity instead of replacing the content.
			if (SysManager.isPad(this)) {
				SysManager.gotoSettingActivity(this);
				return;
			}
			fragment = new SettingFragment();
			break;
		case R.id.layoutLogin:
			// With a device Google account, the picker is always shown; otherwise sign-in goes
			// through the web page. Either way the content stays as it is.
			if (PackageUtil.checkGoogleAccount(this)) {
				gotAccount(true, false);
			} else {
				loginByWeb();
			}
			return;
		case R.id.layoutSubscription:
			fragment = new MySubscriptionFragment();
			break;
		case R.id.layoutLatestSubscription:
			fragment = new MyNewSubsciptionVideoFragment();
			break;
		case R.id.layoutPlayList:
			fragment = new MyPlayListFragment();
			break;
		case R.id.layoutFavorite:
			fragment = new MyFavoriteFragment();
			break;
		case R.id.layoutMyUpload:
			fragment = new MyUploadFragment();
			break;
		case R.id.layoutLater:
			fragment = new WatchLaterFragment();
			break;
		case R.id.layoutHistory:
			fragment = new WatchHistoryFragment();
			break;
		case R.id.layoutPlayListLocal:
			fragment = new LocalPlayListFragment();
			break;
		case R.id.layoutFavoriteLocal:
			fragment = new LocalBookmarkFragment();
			break;
		case R.id.layoutHistoryLocal:
			fragment = new LocalPlayHistoryFragment();
			break;
		case R.id.layoutPlaylaterLocal:
			fragment = new LocalPlayingListFragment();
			break;
		case R.id.layoutCatHot:
			// A null category gives the hot list.
			fragment = CategoryFragment.newInstance(null);
			break;
		case R.id.layoutCatComedy:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_COMEDY);
			break;
		case R.id.layoutCatEntertainment:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_ENTERTAINMENT);
			break;
		case R.id.layoutCatMovie:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_FILM);
			break;
		case R.id.layoutCatMusic:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_MUSIC);
			break;
		case R.id.layoutCatGame:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_GAME);
			break;
		case R.id.layoutCatCar:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_CAR);
			break;
		case R.id.layoutCatNews:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_NEWS);
			break;
		case R.id.layoutCatDIY:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_HOWTO);
			break;
		case R.id.layoutCatBlog:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_PEOPLE);
			break;
		case R.id.layoutCatPet:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_ANIMAL);
			break;
		case R.id.layoutCatScience:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_TECH);
			break;
		case R.id.layoutCatSport:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_SPORT);
			break;
		case R.id.layoutCatTravel:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_TRAVEL);
			break;
		case R.id.layoutCatEducation:
			fragment = CategoryFragment.newInstance(Const.CATEGORY_EDUCATION);
			break;
		default:
			// Ids with no screen, such as headers, leave the content unchanged.
			return;
		}
		// Every selection creates a new fragment, so returning to a row rebuilds its list.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	private Fragment getShownFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * The drawer shows the account rows only while signed in.
	 */
	private void onLoginChanged(boolean isLogin) {
		menuFragment.onLogin(isLogin);
		// Only a login is forwarded to a shown settings list; a logout updates the drawer alone.
		if (isLogin && getShownFragment() instanceof SettingFragment) {
			((SettingFragment) getShownFragment()).onLogin();
		}
	}

	@Override
	protected void onLogin() {
		// Called by BaseLoginActivity after either sign-in path succeeds.
		onLoginChanged(true);
	}

	public void onLogout() {
		// Public so the logout path can reset the drawer the same way.
		onLoginChanged(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the shown list first, which leaves its edit mode.
		if (keyCode == KeyEvent.KEYCODE_BACK && getShownFragment() instanceof BaseFragment
				&& ((BaseFragment) getShownFragment()).onKeyDown(keyCode, event)) {
			return true;
		}
		// Any other key, or a back press the list does not consume, follows the activity's default
		// handling.
		return super.onKeyDown(keyCode, event);
	}
}
