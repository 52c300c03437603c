/*
 * Abstract playlist screen: a cursor loader with id 0, whose callbacks the subclass supplies,
 * fills a PlayListAdapter, and an edit mode lets rows be checked and bookmarked. onCreateView
 * inflates the layout, then runs findViews, init and setListener in that order, because init and
 * the listeners use the views found first; it then loads an ad if Const.ADMODE is on. The options
 * menu shows the edit action only while the adapter has rows, and it leaves edit mode once the
 * list is empty. The handler takes video lists fetched per playlist, stores them in the adapter
 * and rebuilds the menu, so the edit item tracks the current row count.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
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
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.adapter.PlayListAdapter;
import tw.com.garrazo.youtube.player.interfaces.InsertCallback;
import tw.com.garrazo.youtube.player.interfaces.OnCheckCallback;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public abstract class BaseLocalPlayListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener {
	protected ListView lvPlayList;
	protected View rootView;
	protected PlayListAdapter playListAdapter;
	protected Button btnSelectAll;
	protected Button btnAddto;
	protected Button btnDelete;
	protected LinearLayout layoutAD;
	protected LinearLayout layoutEdit;
	protected boolean isEdit = false;
	protected View vDivider;

	@Override
	public void onDestroy() {
		// super runs first so the base class clears the image cache and the ad before the
		// adapter's playlists are emptied.
		super.onDestroy();
		playListAdapter.clearPlayList();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
		MenuItem menuItem = menu.findItem(R.id.action_edit);
		// Before init has created the adapter, the edit item keeps the visibility set in the menu
		// resource and emptyView is left alone.
		if (playListAdapter != null) {
			if (playListAdapter.getCount() != 0) {
				menuItem.setVisible(true);
				emptyView.setVisibility(View.GONE);
			} else {
				menuItem.setVisible(false);
				emptyView.setVisibility(View.VISIBLE);
				// Leaves edit mode when the list becomes empty, so the edit bar is not left
				// showing with nothing to check.
				if (isEdit) {
					switchEdit();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int id = item.getItemId();
		if (id == R.id.action_edit) {
			// With no rows the edit toggle is skipped, but the item still counts as handled.
			if (lvPlayList.getAdapter().getCount() != 0) {
				switchEdit();
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Without this call the fragment's onCreateOptionsMenu would not be invoked.
		setHasOptionsMenu(true);
		rootView = inflater.inflate(R.layout.fragment_list, null);

		findViews();
		init();
		setListener();

		// When ads are off, adView stays null and BaseFragment.onDestroy skips destroying it.
		if (Const.ADMODE) {
			adView = (AdView) rootView.findViewById(R.id.ad);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					// The ad view is hidden when loading fails and shown only once an ad arrives.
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
		emptyView = rootView.findViewById(R.id.emptyView);
		layoutEdit = (LinearLayout) rootView.findViewById(R.id.layoutEdit);
		layoutAD = (LinearLayout) rootView.findViewById(R.id.layoutAD);
		btnSelectAll = (Button) rootView.findViewById(R.id.btnSelectAll);
		btnDelete = (Button) rootView.findViewById(R.id.btnDelete);
		btnAddto = (Button) rootView.findViewById(R.id.btnAddto);
		vDivider = rootView.findViewById(R.id.vDivider);
		// Both action buttons start disabled until onCheckCallback enables them; init then hides
		// add-to and the divider, which leaves only a disabled delete button in this class.
		btnDelete.setVisibility(View.VISIBLE);
		vDivider.setVisibility(View.VISIBLE);
		btnAddto.setEnabled(false);
		btnDelete.setEnabled(false);
	}

	protected void setListener() {
		lvPlayList.setOnItemClickListener(this);
		btnSelectAll.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnAddto.setOnClickListener(this);
	}

	protected void init() {
		playListAdapter = new PlayListAdapter(getActivity(), PlayListAdapter.MODE_NET, onCheckCallback);
		lvPlayList.setAdapter(playListAdapter);
		// initLoader reuses loader 0 if it already exists, otherwise it asks this fragment's
		// onCreateLoader for one.
		getLoaderManager().initLoader(0, null, this);
		btnDelete.setEnabled(false);
		btnAddto.setVisibility(View.GONE);
		vDivider.setVisibility(View.GONE);
	}

	/**
	 * The adapter calls this when check marks change: the buttons follow enable, and the
	 * select-all label turns into deselect only when something is enabled and every row is
	 * checked.
	 */
	protected OnCheckCallback onCheckCallback = new OnCheckCallback() {
		@Override
		public void btnEnable(boolean enable) {
			btnAddto.setEnabled(enable);
			btnDelete.setEnabled(enable);
			if (enable && playListAdapter.isSelectedAll()) {
				btnSelectAll.setText(R.string.edit_btn_deselectadd);
			} else {
				btnSelectAll.setText(R.string.edit_btn_selectadd);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (isEdit) {
			playListAdapter.setItemCheck(position);
		} else {
			PlayListItem playList = (PlayListItem) playListAdapter
					.getItem(position);
			// Playlists with a size of 0 are not opened.
			if (playList.getSize() != 0) {
				// Without loaded videos the index defaults to 10. Otherwise it is the number of
				// videos already held, so 3 loaded videos give an index of 3.
				int index = 10;
				if (playList.getVideos() != null
						&& playList.getVideos().size() != 0) {
					index = playList.getVideos().size();
				}
				SysManager.gotoPlayListActivity(getActivity(), index,
						playList);
			}
		}
	}

	protected void switchEdit() {
		// The adapter's edit flag and the swap between the ad bar and the edit bar follow isEdit,
		// so the three never disagree.
		isEdit = !isEdit;
		playListAdapter.setEdit(isEdit);
		layoutAD.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		layoutEdit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
	}

	/**
	 * For NOTIFY_ADAPTER, arg1 is the playlist position, obj is its video list and the data's "pid"
	 * is the playlist's id. A null or empty list, or a row that no longer holds that playlist (the
	 * list was reloaded meanwhile), leaves the item unchanged, but the adapter is still refreshed.
	 * The menu is rebuilt only while the fragment is attached, because getActivity() is null
	 * otherwise.
	 */
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only NOTIFY_ADAPTER is handled; any other what value, NOTIFY_LOADING included, is
			// ignored.
			switch (msg.what) {
			case NOTIFY_ADAPTER:
				LogUtil.d("handler msg what NOTIFY_ADAPTER");
				int position = msg.arg1;
				List<VideoItem> videos = (List<VideoItem>) msg.obj;
				if (videos != null && videos.size() > 0
						&& playListAdapter.holdsPlayList(position, msg.getData().getString("pid"))) {
					playListAdapter.setPlayListVideos(position, videos);
				}
				playListAdapter.notifyDataSetChanged();
				if (BaseLocalPlayListFragment.this.isAdded()) {
					getActivity().supportInvalidateOptionsMenu();
				}
				break;
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back while editing leaves edit mode and consumes the key instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && isEdit) {
			switchEdit();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSelectAll:
			LogUtil.d("btnSelectAll");
			playListAdapter.setSelectAll();
			break;
		case R.id.btnAddto:
			// Checked playlists are bookmarked, and the check marks are cleared when the insert
			// finishes, whether it succeeded or not.
			SysManager.addBookmarkPlayList(getActivity(),
					playListAdapter.getCheckItems(), new InsertCallback() {
						@Override
						public void insertFinish(boolean result) {
							playListAdapter.clearCheck();
						}
					});
			break;
		}
	}

}
