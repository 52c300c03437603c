/*
 * Shows a paged list of videos with an edit mode for adding the checked videos through a dialog.
 * Pages reach the handler as NOTIFY_ADAPTER messages carrying a video list, which is appended to
 * the adapter. Scrolling calls the subclass's load() for more. Tapping a video copies the loaded
 * videos, then a worker thread fetches further pages through load(int) and opens the player at the
 * tapped position. Subclasses supply init, load() and load(int).
 */
package tw.com.garrazo.youtube.player.fragment;

import android.app.Activity;
import android.app.Dialog;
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

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.adapter.VideoListAdapter;
import tw.com.garrazo.youtube.player.dialog.DialogManager;
import tw.com.garrazo.youtube.player.interfaces.InsertCallback;
import tw.com.garrazo.youtube.player.interfaces.OnCheckCallback;
import tw.com.garrazo.youtube.player.listener.ScrollToLoadListener;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public abstract class BaseVideoListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	protected View rootView;

	protected View vDivider;

	protected LinearLayout layoutEdit;

	protected LinearLayout layoutAD;

	protected Button btnSelectAll;

	protected Button btnDelete;

	protected Button btnAddto;

	protected ListView lvVideos;

	protected VideoListAdapter videoListAdapter;

	/**
	 * Start index for the extra fetch in onItemClick; nothing in this class changes it.
	 */
	protected int pageIndex = 1;

	protected boolean isEdit = false;

	/**
	 * Only add-to follows the check state here; the select-all label flips as in the playlist
	 * list.
	 */
	protected OnCheckCallback onCheckCallback = new OnCheckCallback() {

		@Override
		public void btnEnable(boolean enable) {
			btnAddto.setEnabled(enable);
			if (enable && videoListAdapter.isSelectedAll()) {
				btnSelectAll.setText(R.string.edit_btn_deselectadd);
			} else {
				btnSelectAll.setText(R.string.edit_btn_selectadd);
			}
		}
	};

	protected ScrollToLoadListener scrollToLoadListener = new ScrollToLoadListener() {

		@Override
		public void onLoad() {
			setLoading(true);
			load();
		}
	};

	/**
	 * Playlist inserts and per-row updates have no equivalent here: pages are only appended. A
	 * null or empty page still refreshes the list and rebuilds the menu, so a finished empty load
	 * can reveal the empty view.
	 */
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case NOTIFY_ADAPTER:
					LogUtil.d("handler msg what NOTIFY_ADAPTER");
					List<VideoItem> videos = (List<VideoItem>) msg.obj;
					if (videos != null && videos.size() > 0) {
						videoListAdapter.addVideos(videos);
					}
					videoListAdapter.notifyDataSetChanged();
					if (isAdded()) {
						getActivity().supportInvalidateOptionsMenu();
					}
					break;
				case NOTIFY_LOADING:
					LogUtil.d("handler msg what NOTIFY_LOADING");
					boolean isLoading = (Boolean) msg.obj;
					if (isLoading) {
						if (lvVideos.getFooterViewsCount() == 0) {
							addLoadingFooter(lvVideos);
						}
					} else {
						removeLoadingFooter(lvVideos);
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
		if (videoListAdapter != null) {
			videoListAdapter.clearVideos();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
		MenuItem menuItem = menu.findItem(R.id.action_edit);
		if (videoListAdapter != null) {
			if (videoListAdapter.getCount() != 0) {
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
		findViews();
		init();
		setListener();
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
		lvVideos = (ListView) rootView.findViewById(R.id.lvVideos);
		// A divider height of 0 removes the gaps between video rows.
		lvVideos.setDividerHeight(0);
		addLoadingFooter(lvVideos);
		emptyView = rootView.findViewById(R.id.emptyView);

		layoutEdit = (LinearLayout) rootView.findViewById(R.id.layoutEdit);
		layoutAD = (LinearLayout) rootView.findViewById(R.id.layoutAD);
		btnSelectAll = (Button) rootView.findViewById(R.id.btnSelectAll);
		btnDelete = (Button) rootView.findViewById(R.id.btnDelete);
		btnAddto = (Button) rootView.findViewById(R.id.btnAddto);
		vDivider = rootView.findViewById(R.id.vDivider);

		// Visible after findViews; whether they stay so is left to the subclass's init.
		btnDelete.setVisibility(View.VISIBLE);
		vDivider.setVisibility(View.VISIBLE);

		// Add-to stays disabled until onCheckCallback reports a check.
		btnAddto.setEnabled(false);
	}

	/**
	 * Runs between findViews and setListener. The handler, callbacks and clicks all dereference
	 * videoListAdapter, so it is expected to be set here.
	 */
	protected abstract void init();

	protected void setListener() {
		lvVideos.setOnScrollListener(scrollToLoadListener);
		lvVideos.setOnItemClickListener(this);
		btnSelectAll.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnAddto.setOnClickListener(this);
	}

	/**
	 * Requests the next page for the list; it is called on scroll after the footer is shown.
	 */
	protected abstract void load();

	/**
	 * Synchronous page fetch starting at index, called from a background thread in
	 * onItemClick. An empty list means no more pages.
	 */
	protected abstract List<VideoItem> load(int index);

	/**
	 * Posts to the handler rather than changing the footer, so it can be called from any thread.
	 */
	protected void setLoading(boolean isLoading) {
		LogUtil.d("setLoading > " + String.valueOf(isLoading));
		Message msg = new Message();
		msg.what = NOTIFY_LOADING;
		msg.obj = isLoading;
		handler.sendMessage(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		if (isEdit) {
			// In edit mode a tap toggles the row's check instead of opening the player.
			videoListAdapter.setItemCheck(position);
		} else {
			final Dialog loading = DialogManager.loadingDialog(getActivity());
			loading.show();
			// Kept here: the fragment may be detached (e.g. by rotation) before the pages come.
			final Activity activity = getActivity();
			// Copied here, on the main thread: leaving the list clears the adapter's videos.
			final List<VideoItem> videos = new ArrayList<VideoItem>();
			videos.addAll(videoListAdapter.getVideos());
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Fetches further pages into the player queue. The first fetch starts at
					// pageIndex, each next one just past the page before, and it stops before 200
					// or at the first empty page. Loaded rows come first, so position still points
					// at the clicked video.
					int index = pageIndex;
					do {
						List<VideoItem> page = load(index);
						if (page.size() == 0) {
							break;
						} else {
							videos.addAll(page);
						}
						// For example, from pageIndex 1 with 50-item pages, index goes 1, 51, 101,
						// 151, 201 and the loop ends after four fetches. An empty page ends it
						// sooner. load(int) must return a list, never null, because size() is
						// called on it.
						index += page.size();
					} while (index < 200);
					SysManager.gotoVideoPlayerActivity(activity, position, videos);
					loading.dismiss();
				}

			}).start();
		}
	}

	protected void switchEdit() {
		isEdit = !isEdit;
		// The flag, the adapter's check mode and the swap between the ad and edit bars change
		// together.
		videoListAdapter.setEdit(isEdit);
		layoutAD.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		layoutEdit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves edit mode and consumes the key; otherwise the key is passed on.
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
				videoListAdapter.setSelectAll();
				break;
			case R.id.btnAddto:
				// Opens the add-to dialog with the checked videos. When it finishes, the checks
				// are cleared and the list is redrawn, whatever the finish flag is.
				DialogManager.addVideoToDialog(getActivity(), videoListAdapter.getCheckItems(), new InsertCallback() {

					@Override
					public void insertFinish(boolean finish) {
						videoListAdapter.clearCheck();
						videoListAdapter.notifyDataSetChanged();
					}

				});
				break;
		}
	}
}
