/*
 * Shows a paged list of playlists, with an edit mode in which playlists can be checked and
 * bookmarked. Subclasses supply load(), which fetches the next page. Playlist pages reach the
 * handler as NOTIFY_ADAPTER messages with arg1 MSG_ARG1_UPDATE_PLAYLIST and are put into the
 * adapter. The handler then starts one background fetch per new playlist, and each fetch posts
 * that playlist's videos back with arg1 MSG_ARG1_UPDATE_VIDEOS_IN_PLAYLIST and the row position in
 * arg2. Loading state and menu visibility are also driven through the handler, so worker threads
 * never touch views directly.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.adapter.PlayListAdapter;
import tw.com.garrazo.youtube.player.interfaces.InsertCallback;
import tw.com.garrazo.youtube.player.interfaces.OnCheckCallback;
import tw.com.garrazo.youtube.player.listener.ScrollToLoadListener;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.Response;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public abstract class BasePlayListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * arg1 values that pick the NOTIFY_ADAPTER branch: a page of playlists, or the videos for one
	 * row.
	 */
	static final int MSG_ARG1_UPDATE_PLAYLIST = 1;
	static final int MSG_ARG1_UPDATE_VIDEOS_IN_PLAYLIST = 2;

	/**
	 * With MSG_ARG1_UPDATE_PLAYLIST, this arg2 sends the page through insertPlayList; any other
	 * arg2 value appends it with addPlayList.
	 */
	static final int MSG_ARG2_INSERT_PLAYLIST = 1;

	protected View rootView;

	protected View vDivider;

	protected LinearLayout layoutEdit;

	protected LinearLayout layoutAD;

	protected Button btnSelectAll;

	protected Button btnDelete;

	protected Button btnAddto;

	protected ListView lvPlayList;

	protected PlayListAdapter playListAdapter;

	/**
	 * Advanced by 10 each time the handler processes a playlist page, whatever that page's size,
	 * including zero.
	 */
	protected int pageIndex = 1;

	protected boolean isEdit = false;

	/**
	 * Delete and add-to are enabled together. The select-all label reads "deselect" only when
	 * enable is true and the adapter reports every row selected.
	 */
	protected OnCheckCallback onCheckCallback = new OnCheckCallback() {

		@Override
		public void btnEnable(boolean enable) {
			btnDelete.setEnabled(enable);
			btnAddto.setEnabled(enable);
			if (enable && playListAdapter.isSelectedAll()) {
				btnSelectAll.setText(R.string.edit_btn_deselectadd);
			} else {
				btnSelectAll.setText(R.string.edit_btn_selectadd);
			}
		}
	};

	/**
	 * Shows the loading footer through the handler first, then asks the subclass for the next
	 * page.
	 */
	protected ScrollToLoadListener scrollToLoadListener = new ScrollToLoadListener() {

		@Override
		public void onLoad() {
			setLoading(true);
			load();
		}
	};

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * the fragment. Background fetches post here so that only that thread touches the adapter and
	 * views.
	 */
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case NOTIFY_ADAPTER:
					LogUtil.d("handler msg what NOTIFY_ADAPTER");
					switch (msg.arg1) {
						case MSG_ARG1_UPDATE_PLAYLIST:
							// Read before adding, so that an appended i-th playlist sits at
							// startPosition + i. For example, 10 rows plus 5 new ones gives
							// positions 10 to 14.
							int startPosition = playListAdapter.getCount();
							List<PlayListItem> playLists = (List<PlayListItem>) msg.obj;
							if (playLists != null && playLists.size() > 0) {
								if (msg.arg2 == MSG_ARG2_INSERT_PLAYLIST) {
									playListAdapter.insertPlayList(playLists);
								} else {
									playListAdapter.addPlayList(playLists);
								}
							}
							playListAdapter.notifyDataSetChanged();
							if (isAdded()) {
								// Rebuilding the menu makes onCreateOptionsMenu re-check the edit
								// item and the empty view against the new count.
								getActivity().supportInvalidateOptionsMenu();
							}
							// Read once per page and handed to every per-playlist fetch thread.
							String authToken = PrefManager.getInstance(getActivity()).getString(PrefConst.AUTHTOKEN, null);
							int loginMode = PrefManager.getInstance(getActivity()).getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
							pageIndex += 10;
							int size = playLists != null ? playLists.size() : 0;
							for (int i = 0; i < size; i++) {
								loadPlayListVideos(startPosition + i, playLists.get(i).getId(), authToken, loginMode);
							}
							// While fewer than 10 rows exist, another page is requested at once,
							// so a short first page keeps filling the list. This also happens when
							// the page just handled was empty.
							if (playListAdapter.getCount() < 10) {
								load();
							}
							break;

						case MSG_ARG1_UPDATE_VIDEOS_IN_PLAYLIST:
							// In this branch arg2 holds the adapter row position, not the insert
							// flag.
							int position = msg.arg2;
							List<VideoItem> videos = (List<VideoItem>) msg.obj;
							if (videos.size() > 0) {
								playListAdapter.setPlayListVideos(position, videos);
							}
							int first = lvPlayList.getFirstVisiblePosition();
							int last = lvPlayList.getLastVisiblePosition();
							// The adapter is refreshed only when the updated row is currently on
							// screen; off-screen rows are not redrawn here.
							if (first <= position && position <= last) {
								playListAdapter.notifyDataSetChanged();
							}
							break;

					}
					break;
				case NOTIFY_LOADING:
					LogUtil.d("handler msg what NOTIFY_LOADING");
					boolean isLoading = (Boolean) msg.obj;
					if (isLoading) {
						// Adds a footer only when the list has none, so repeated "loading"
						// messages do not stack footers.
						if (lvPlayList.getFooterViewsCount() == 0) {
							addLoadingFooter(lvPlayList);
						}
					} else {
						removeLoadingFooter(lvPlayList);
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (playListAdapter != null) {
			playListAdapter.clearPlayList();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
		MenuItem menuItem = menu.findItem(R.id.action_edit);
		// Runs on every menu rebuild. With rows, the edit item shows and the empty view hides.
		// With none and no load in progress, the reverse happens and edit mode is left. With no
		// rows while a load is running, neither view's visibility changes.
		if (playListAdapter != null) {
			LogUtil.d(TAG, "");
			if (playListAdapter.getCount() != 0) {
				menuItem.setVisible(true);
				emptyView.setVisibility(View.GONE);
			} else if (!scrollToLoadListener.loadingMore) {
				menuItem.setVisible(false);
				emptyView.setVisibility(View.VISIBLE);
				if (isEdit) {
					switchEdit();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_edit) {
			switchEdit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);

		rootView = inflater.inflate(R.layout.fragment_list, null);
		// Order matters: findViews sets the list and buttons, init attaches the adapter and starts
		// the first load, and only then are listeners attached.
		findViews();
		init();
		setListener();
		// Ads are requested only when Const.ADMODE is set. The ad view is hidden on failure and
		// shown once loaded.
		if (Const.ADMODE) {
			adView = (AdView) rootView.findViewById(R.id.ad);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					adView.setVisibility(View.GONE);
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					adView.setVisibility(View.VISIBLE);
				}
			});
		}
		return rootView;
	}

	protected void findViews() {
		lvPlayList = (ListView) rootView.findViewById(R.id.lvVideos);
		// The footer is added before init sets the adapter, so the list starts out showing the
		// loading state.
		addLoadingFooter(lvPlayList);
		emptyView = rootView.findViewById(R.id.emptyView);

		layoutEdit = (LinearLayout) rootView.findViewById(R.id.layoutEdit);
		layoutAD = (LinearLayout) rootView.findViewById(R.id.layoutAD);
		btnSelectAll = (Button) rootView.findViewById(R.id.btnSelectAll);
		btnDelete = (Button) rootView.findViewById(R.id.btnDelete);
		btnAddto = (Button) rootView.findViewById(R.id.btnAddto);
		vDivider = rootView.findViewById(R.id.vDivider);

		// init in this class hides these two again; they stay visible only if a subclass's init
		// differs.
		btnDelete.setVisibility(View.VISIBLE);
		vDivider.setVisibility(View.VISIBLE);

		btnAddto.setEnabled(false);
		btnDelete.setEnabled(false);
	}

	protected void setListener() {
		lvPlayList.setOnScrollListener(scrollToLoadListener);
		lvPlayList.setOnItemClickListener(this);
		btnSelectAll.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnAddto.setOnClickListener(this);
	}

	protected void init() {
		// The adapter reports check changes to onCheckCallback, which drives the edit buttons.
		playListAdapter = new PlayListAdapter(getActivity(), PlayListAdapter.MODE_NET_USER, onCheckCallback);
		lvPlayList.setAdapter(playListAdapter);
		// The first page is requested before setListener attaches the scroll listener.
		load();

		btnDelete.setVisibility(View.GONE);
		vDivider.setVisibility(View.GONE);
	}

	/**
	 * Starts one thread per playlist and requests the first page (argument 1) of its videos.
	 * isAdded is checked both before the request and after it, so nothing is posted once the
	 * fragment is detached. A response whose "data" is missing or not a List is dropped.
	 */
	protected void loadPlayListVideos(final int position, final String pid, final String authToken, final int loginMode) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				LogUtil.d("loadPlayListVideos");
				if (isAdded()) {
					Response response = YouTubeApiManager.getMyPlayListVideos(pid, 1, authToken, loginMode);
					if (response.getParameter("data") != null && (response.getParameter("data") instanceof List<?>)) {
						if (isAdded()) {
							List<VideoItem> videos = (List<VideoItem>) response.getParameter("data");
							Message msg = new Message();
							msg.what = NOTIFY_ADAPTER;
							msg.obj = videos;
							msg.arg1 = MSG_ARG1_UPDATE_VIDEOS_IN_PLAYLIST;
							msg.arg2 = position;
							handler.sendMessage(msg);
						}
					}
				}

			}
		}).start();
	}

	/**
	 * Posts to the handler instead of touching the footer, so it can be called from any thread.
	 */
	protected void setLoading(boolean isLoading) {
		LogUtil.d("setLoading > " + String.valueOf(isLoading));
		Message msg = new Message();
		msg.what = NOTIFY_LOADING;
		msg.obj = isLoading;
		handler.sendMessage(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isEdit) {
			playListAdapter.setItemCheck(position);
		} else {
			PlayListItem playList = (PlayListItem) playListAdapter.getItem(position);
			// A playlist of size 0 opens nothing. index is the number of videos already loaded for
			// the row, or 10 when none are loaded; for example, 3 loaded videos give 3.
			if (playList.getSize() != 0) {
				int index = 10;
				if (playList.getVideos() != null && playList.getVideos().size() != 0) {
					index = playList.getVideos().size();
				}
				SysManager.gotoPlayListActivity(getActivity(), index, playList);
			}
		}
	}

	protected void switchEdit() {
		// The flag, the adapter's check mode and the swap between the ad and edit bars change
		// together.
		isEdit = !isEdit;
		playListAdapter.setEdit(isEdit);
		layoutAD.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		layoutEdit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves edit mode and consumes the key; outside edit mode the key goes to the base
		// class.
		if (keyCode == KeyEvent.KEYCODE_BACK && isEdit) {
			switchEdit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSelectAll:
				LogUtil.d("btnSelectAll");
				playListAdapter.setSelectAll();
				break;
			case R.id.btnAddto:
				// Bookmarks the checked playlists and clears the checks when the callback fires,
				// whatever its finish flag is.
				SysManager.addBookmarkPlayList(getActivity(), playListAdapter.getCheckItems(), new InsertCallback() {

					@Override
					public void insertFinish(boolean finish) {
						playListAdapter.clearCheck();
					}
				});
				break;
		}
	}

	/**
	 * Requests the next page of playlists. It is called from init, on scroll, and from the handler
	 * while fewer than 10 rows exist.
	 */
	protected abstract void load();

}
