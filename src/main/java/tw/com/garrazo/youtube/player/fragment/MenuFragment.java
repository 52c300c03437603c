/*
 * Drives the app's navigation drawer. It inflates a fixed set of menu rows, sends clicks on them
 * through selectItem, and reports the chosen row id to the host activity, which must implement
 * NavigationDrawerCallbacks. The selected id lives in mCurrentSelectedId, survives recreation
 * through the saved-state bundle, and is mirrored on screen by setSelection. The host activity
 * calls setUp with the drawer layout; until then mDrawerLayout is null and every method that
 * touches the drawer skips that work. Default shared preferences remember whether the user has
 * ever opened the drawer, which decides whether it opens by itself.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;

public class MenuFragment extends Fragment implements View.OnClickListener {

	/**
	 * Preference key set the first time the user opens the drawer; once it is true, setUp no
	 * longer opens the drawer on its own.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	/**
	 * Bundle key under which the selected row's view id, not a list position, is saved and
	 * restored.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	/**
	 * View id of the highlighted row. Android resource ids are never 0, so the first selectItem
	 * call with a real id always passes the change check.
	 */
	private int mCurrentSelectedId = 0;

	/**
	 * The attached activity, set in onAttach and cleared in onDetach, so selections made while
	 * detached reach no one.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	/**
	 * Created only in setUp when a drawer layout is given, so it is non-null whenever
	 * mDrawerLayout is; later methods rely on that and check only mDrawerLayout.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;
	/**
	 * The activity view that holds this fragment; drawer open, close and isDrawerOpen calls all
	 * target it.
	 */
	private View mFragmentContainerView;

	private boolean mUserLearnedDrawer;
	/**
	 * True when onCreate received a saved bundle; setUp then skips auto-opening, and initMenu
	 * restores the highlight instead of selecting home.
	 */
	private boolean mFromSavedInstanceState;

	private View rootView;
	private LinearLayout layoutHomePage, layoutSearch, layoutSetting, layoutLogin, layoutHadLogin, layoutSubscription,
			layoutLatestSubscription, layoutPlayList, layoutFavorite, layoutLater, layoutHistory, layoutPlayListLocal,
			layoutFavoriteLocal, layoutHistoryLocal, layoutPlaylaterLocal, layoutCatHot, layoutCatComedy, layoutCatEntertainment,
			layoutCatMovie, layoutCatMusic, layoutCatGame, layoutCatCar, layoutCatNews, layoutCatDIY, layoutCatBlog, layoutCatPet,
			layoutCatScience, layoutCatSport, layoutCatTravel, layoutCatEducation, layoutMyUpload;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false, so a fresh install counts as not having learned the drawer.
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER,
				false);
		if (savedInstanceState != null) {
			// getInt yields 0 when the key is missing, which matches no row.
			mCurrentSelectedId = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets this fragment add the global menu in onCreateOptionsMenu and receive the home
		// button tap for the drawer toggle.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_menu, null);
		// The order matters: setListener and initMenu use the fields that findViews fills.
		findViews();
		setListener();
		initMenu();
		return rootView;
	}

	private void initMenu() {
		// mCallbacks is already set by onAttach here, so the activity is told about the home page
		// selection. A recreated fragment only highlights the saved row: the activity restores
		// its screen itself.
		if (mFromSavedInstanceState) {
			setSelection(mCurrentSelectedId);
		} else {
			selectItem(R.id.layoutHomePage);
		}
		// Reads the stored login flag, false by default, and shows the matching login row.
		boolean isLogin = PrefManager.getInstance(getActivity()).getBoolean(PrefConst.IS_LOGIN, false);
		onLogin(isLogin);
	}

	/**
	 * layoutHadLogin gets no listener here, so tapping it never reaches selectItem.
	 */
	private void setListener() {
		layoutHomePage.setOnClickListener(this);
		layoutSearch.setOnClickListener(this);
		layoutSetting.setOnClickListener(this);
		layoutLogin.setOnClickListener(this);
		layoutPlayList.setOnClickListener(this);
		layoutFavorite.setOnClickListener(this);
		layoutMyUpload.setOnClickListener(this);
		layoutLater.setOnClickListener(this);
		layoutHistory.setOnClickListener(this);
		layoutSubscription.setOnClickListener(this);
		layoutLatestSubscription.setOnClickListener(this);
		layoutPlayListLocal.setOnClickListener(this);
		layoutFavoriteLocal.setOnClickListener(this);
		layoutHistoryLocal.setOnClickListener(this);
		layoutPlaylaterLocal.setOnClickListener(this);
		layoutCatHot.setOnClickListener(this);
		layoutCatCar.setOnClickListener(this);
		layoutCatComedy.setOnClickListener(this);
		layoutCatEntertainment.setOnClickListener(this);
		layoutCatMovie.setOnClickListener(this);
		layoutCatMusic.setOnClickListener(this);
		layoutCatGame.setOnClickListener(this);
		layoutCatDIY.setOnClickListener(this);
		layoutCatNews.setOnClickListener(this);
		layoutCatBlog.setOnClickListener(this);
		layoutCatPet.setOnClickListener(this);
		layoutCatScience.setOnClickListener(this);
		layoutCatSport.setOnClickListener(this);
		layoutCatTravel.setOnClickListener(this);
		layoutCatEducation.setOnClickListener(this);
	}

	private void findViews() {
		layoutHomePage = (LinearLayout) rootView.findViewById(R.id.layoutHomePage);
		layoutSearch = (LinearLayout) rootView.findViewById(R.id.layoutSearch);
		layoutSetting = (LinearLayout) rootView.findViewById(R.id.layoutSetting);
		layoutLogin = (LinearLayout) rootView.findViewById(R.id.layoutLogin);
		layoutHadLogin = (LinearLayout) rootView.findViewById(R.id.layoutHadLogin);
		layoutPlayList = (LinearLayout) rootView.findViewById(R.id.layoutPlayList);
		layoutFavorite = (LinearLayout) rootView.findViewById(R.id.layoutFavorite);
		layoutMyUpload = (LinearLayout) rootView.findViewById(R.id.layoutMyUpload);
		layoutLater = (LinearLayout) rootView.findViewById(R.id.layoutLater);
		layoutHistory = (LinearLayout) rootView.findViewById(R.id.layoutHistory);
		layoutSubscription = (LinearLayout) rootView.findViewById(R.id.layoutSubscription);
		layoutLatestSubscription = (LinearLayout) rootView.findViewById(R.id.layoutLatestSubscription);
		layoutPlayListLocal = (LinearLayout) rootView.findViewById(R.id.layoutPlayListLocal);
		layoutFavoriteLocal = (LinearLayout) rootView.findViewById(R.id.layoutFavoriteLocal);
		layoutHistoryLocal = (LinearLayout) rootView.findViewById(R.id.layoutHistoryLocal);
		layoutPlaylaterLocal = (LinearLayout) rootView.findViewById(R.id.layoutPlaylaterLocal);
		layoutCatHot = (LinearLayout) rootView.findViewById(R.id.layoutCatHot);
		layoutCatCar = (LinearLayout) rootView.findViewById(R.id.layoutCatCar);
		layoutCatComedy = (LinearLayout) rootView.findViewById(R.id.layoutCatComedy);
		layoutCatEntertainment = (LinearLayout) rootView.findViewById(R.id.layoutCatEntertainment);
		layoutCatMovie = (LinearLayout) rootView.findViewById(R.id.layoutCatMovie);
		layoutCatMusic = (LinearLayout) rootView.findViewById(R.id.layoutCatMusic);
		layoutCatGame = (LinearLayout) rootView.findViewById(R.id.layoutCatGame);
		layoutCatDIY = (LinearLayout) rootView.findViewById(R.id.layoutCatDIY);
		layoutCatNews = (LinearLayout) rootView.findViewById(R.id.layoutCatNews);
		layoutCatBlog = (LinearLayout) rootView.findViewById(R.id.layoutCatBlog);
		layoutCatPet = (LinearLayout) rootView.findViewById(R.id.layoutCatPet);
		layoutCatScience = (LinearLayout) rootView.findViewById(R.id.layoutCatScience);
		layoutCatSport = (LinearLayout) rootView.findViewById(R.id.layoutCatSport);
		layoutCatTravel = (LinearLayout) rootView.findViewById(R.id.layoutCatTravel);
		layoutCatEducation = (LinearLayout) rootView.findViewById(R.id.layoutCatEducation);
	}

	/**
	 * Exactly one of the two login rows is visible: layoutHadLogin when logged in, layoutLogin
	 * otherwise.
	 */
	public void onLogin(boolean isLogin) {
		layoutHadLogin.setVisibility(isLogin ? View.VISIBLE : View.GONE);
		layoutLogin.setVisibility(!isLogin ? View.VISIBLE : View.GONE);
	}

	public int getCurrentId() {
		return mCurrentSelectedId;
	}

	/**
	 * False before setUp or when the host has no drawer layout, so callers need no null check.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * With a drawer layout this adds a shadow, creates the toggle, may open the drawer once for a
	 * new user, syncs the toggle icon and registers the toggle as the drawer listener. Without one
	 * it turns the up indicator back off.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		LogUtil.d("setUp");
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
			actionBar.setHomeButtonEnabled(true);
			mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, 0, 0) {

				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					// The drawer can finish closing after this fragment is detached, when
					// getResources and getActivity no longer work, so the callback stops early.
					if (!isAdded()) {
						return;
					}
					// Rebuilds the options menu so onCreateOptionsMenu drops the global items now
					// that the drawer is shut; a tablet in landscape skips this.
					if ((getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || !SysManager
							.isPad(getActivity()))) {
						getActivity().supportInvalidateOptionsMenu();
					}
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					if (!isAdded()) {
						return;
					}

					SysManager.hideSoftKeyBoard(getActivity());

					// Only on the first opening: marks the drawer as learned in memory and in
					// preferences, so later launches don't open it automatically.
					if (!mUserLearnedDrawer) {
						mUserLearnedDrawer = true;
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
						sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
					}
					// Rebuilding the menu lets onCreateOptionsMenu add the global items while the
					// drawer is open.
					getActivity().supportInvalidateOptionsMenu();
				}
			};

			// Opens the drawer automatically only for a user who has never opened it, on a fresh
			// start, and not on a tablet in landscape. For example, a first launch on a phone in
			// portrait opens it; after a rotation the saved bundle sets mFromSavedInstanceState
			// and the drawer stays shut.
			if ((getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || !SysManager
					.isPad(getActivity())) && !mUserLearnedDrawer && !mFromSavedInstanceState) {
				mDrawerLayout.openDrawer(mFragmentContainerView);
			}
			// syncState is posted to the drawer's queue so it runs after the current pass, when
			// the drawer's open or closed state is settled and the icon can match it.
			mDrawerLayout.post(new Runnable() {
				@Override
				public void run() {
					mDrawerToggle.syncState();
				}
			});

			mDrawerLayout.setDrawerListener(mDrawerToggle);
		} else {
			// With no drawer there is nothing to open, so the up arrow enabled above is hidden
			// again.
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	/**
	 * Closes the drawer, except on a tablet in landscape, then acts only when id differs from the
	 * current one. Login, and Setting on a tablet, are reported to the host but never become the
	 * highlighted or stored selection, so tapping them again reports them again. For example, with
	 * home current, tapping login sends login to the callback while home stays highlighted and
	 * stored.
	 */
	public void selectItem(int id) {
		if ((getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || !SysManager
				.isPad(getActivity())) && mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}

		if (mCurrentSelectedId != id) {
			if (id != R.id.layoutLogin && !(SysManager.isPad(getActivity()) && id == R.id.layoutSetting)) {
				setSelection(id);
				mCurrentSelectedId = id;
			}

			if (mCallbacks != null) {
				mCallbacks.onNavigationDrawerItemSelected(id);
			}

		}
	}

	/**
	 * Clears the selected state on each row that has a click listener, then marks the row matching
	 * id. An id with no case, such as 0, leaves all rows unmarked.
	 */
	public void setSelection(int id) {
		layoutHomePage.setSelected(false);
		layoutSearch.setSelected(false);
		layoutSetting.setSelected(false);
		layoutLogin.setSelected(false);
		layoutPlayList.setSelected(false);
		layoutFavorite.setSelected(false);
		layoutMyUpload.setSelected(false);
		layoutLater.setSelected(false);
		layoutHistory.setSelected(false);
		layoutSubscription.setSelected(false);
		layoutLatestSubscription.setSelected(false);
		layoutPlayListLocal.setSelected(false);
		layoutFavoriteLocal.setSelected(false);
		layoutHistoryLocal.setSelected(false);
		layoutPlaylaterLocal.setSelected(false);
		layoutCatHot.setSelected(false);
		layoutCatCar.setSelected(false);
		layoutCatComedy.setSelected(false);
		layoutCatEntertainment.setSelected(false);
		layoutCatMovie.setSelected(false);
		layoutCatMusic.setSelected(false);
		layoutCatGame.setSelected(false);
		layoutCatDIY.setSelected(false);
		layoutCatNews.setSelected(false);
		layoutCatBlog.setSelected(false);
		layoutCatPet.setSelected(false);
		layoutCatScience.setSelected(false);
		layoutCatSport.setSelected(false);
		layoutCatTravel.setSelected(false);
		layoutCatEducation.setSelected(false);
		switch (id) {
		case R.id.layoutHomePage:
			layoutHomePage.setSelected(true);
			break;
		case R.id.layoutSearch:
			layoutSearch.setSelected(true);
			break;
		case R.id.layoutSetting:
			layoutSetting.setSelected(true);
			break;
		case R.id.layoutLogin:
			layoutLogin.setSelected(true);
			break;
		case R.id.layoutPlayList:
			layoutPlayList.setSelected(true);
			break;
		case R.id.layoutFavorite:
			layoutFavorite.setSelected(true);
			break;
		case R.id.layoutMyUpload:
			layoutMyUpload.setSelected(true);
			break;
		case R.id.layoutLater:
			layoutLater.setSelected(true);
			break;
		case R.id.layoutHistory:
			layoutHistory.setSelected(true);
			break;
		case R.id.layoutSubscription:
			layoutSubscription.setSelected(true);
			break;
		case R.id.layoutLatestSubscription:
			layoutLatestSubscription.setSelected(true);
			break;
		case R.id.layoutPlayListLocal:
			layoutPlayListLocal.setSelected(true);
			break;
		case R.id.layoutFavoriteLocal:
			layoutFavoriteLocal.setSelected(true);
			break;
		case R.id.layoutHistoryLocal:
			layoutHistoryLocal.setSelected(true);
			break;
		case R.id.layoutPlaylaterLocal:
			layoutPlaylaterLocal.setSelected(true);
			break;
		case R.id.layoutCatHot:
			layoutCatHot.setSelected(true);
			break;
		case R.id.layoutCatCar:
			layoutCatCar.setSelected(true);
			break;
		case R.id.layoutCatComedy:
			layoutCatComedy.setSelected(true);
			break;
		case R.id.layoutCatEntertainment:
			layoutCatEntertainment.setSelected(true);
			break;
		case R.id.layoutCatMovie:
			layoutCatMovie.setSelected(true);
			break;
		case R.id.layoutCatMusic:
			layoutCatMusic.setSelected(true);
			break;
		case R.id.layoutCatGame:
			layoutCatGame.setSelected(true);
			break;
		case R.id.layoutCatDIY:
			layoutCatDIY.setSelected(true);
			break;
		case R.id.layoutCatNews:
			layoutCatNews.setSelected(true);
			break;
		case R.id.layoutCatBlog:
			layoutCatBlog.setSelected(true);
			break;
		case R.id.layoutCatPet:
			layoutCatPet.setSelected(true);
			break;
		case R.id.layoutCatScience:
			layoutCatScience.setSelected(true);
			break;
		case R.id.layoutCatSport:
			layoutCatSport.setSelected(true);
			break;
		case R.id.layoutCatTravel:
			layoutCatTravel.setSelected(true);
			break;
		case R.id.layoutCatEducation:
			layoutCatEducation.setSelected(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Stops attachment with a clear message if the host does not implement
	 * NavigationDrawerCallbacks, because selectItem reports through it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back into mCurrentSelectedId and sets mFromSavedInstanceState.
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedId);
	}

	/**
	 * Runs only when the activity handles the configuration change itself instead of being
	 * recreated. It passes the change to the toggle, closes the drawer, and makes the home button
	 * clickable only in portrait.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerLayout != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			actionBar.setHomeButtonEnabled(true);
		} else {
			actionBar.setHomeButtonEnabled(false);
		}
	}

	/**
	 * Adds the global menu only while the drawer is open; the drawer callbacks invalidate the
	 * menu, so this runs again after each of them.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mDrawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The toggle gets the first chance at the item and consumes the home button tap by opening or
	 * closing the drawer; anything else goes to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerLayout != null) {
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
	}

	/**
	 * Assumes the host is an ActionBarActivity; any other host throws ClassCastException here.
	 */
	private ActionBar getActionBar() {
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Implemented by the host activity; it receives the view id of the tapped row, such as
	 * R.id.layoutSearch.
	 */
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int id);
	}

	/**
	 * Each row's view id doubles as its menu id, so the click goes straight to selectItem.
	 */
	@Override
	public void onClick(View v) {
		selectItem(v.getId());
	}
}
