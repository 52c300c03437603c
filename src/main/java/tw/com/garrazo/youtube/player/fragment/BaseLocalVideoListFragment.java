/*
 * Abstract video list screen, built like the playlist one: a cursor loader with id 0, served by
 * the subclass's callbacks, fills a VideoListAdapter, and an edit mode lets rows be checked.
 * onCreateView inflates the layout, runs findViews, init and setListener in that order, since each
 * needs the views found first, and loads an ad when Const.ADMODE is on. The options menu shows the
 * edit action only while there are rows and leaves edit mode when the list empties. There is no
 * handler, so the menu is rebuilt only when the host invalidates it.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.database.Cursor;
import android.os.Bundle;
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

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.adapter.VideoListAdapter;
import tw.com.garrazo.youtube.player.interfaces.OnCheckCallback;

public abstract class BaseLocalVideoListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener {
	protected ListView lvVideos;
	protected View rootView;
	protected VideoListAdapter videoListAdapter;
	protected Button btnSelectAll;
	protected Button btnAddto;
	protected Button btnDelete;
	protected LinearLayout layoutAD;
	protected LinearLayout layoutEdit;
	protected boolean isEdit = false;
	protected View vDivider;

	@Override
	public void onDestroy() {
		// The base class clears the image cache and the ad first, then the adapter's videos are
		// dropped.
		super.onDestroy();
		videoListAdapter.clearVideos();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
		MenuItem menuItem = menu.findItem(R.id.action_edit);
		// Before init has created the adapter, the menu item keeps its resource default and
		// emptyView is left alone.
		if (videoListAdapter != null) {
			if (videoListAdapter.getCount() != 0) {
				menuItem.setVisible(true);
				emptyView.setVisibility(View.GONE);
			} else {
				menuItem.setVisible(false);
				emptyView.setVisibility(View.VISIBLE);
				// Leaving edit mode on an empty list keeps the edit bar from showing with no rows
				// to check.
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
			// Unlike the playlist screen, the toggle does not check the row count; it relies on
			// the item being hidden while the list is empty.
			switchEdit();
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

		setHasOptionsMenu(true);
		rootView = inflater.inflate(R.layout.fragment_list, null);

		findViews();
		init();
		setListener();

		// When ads are off, adView stays null and BaseFragment.onDestroy skips it.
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

	private void findViews() {
		lvVideos = (ListView) rootView.findViewById(R.id.lvVideos);
		emptyView = rootView.findViewById(R.id.emptyView);
		layoutEdit = (LinearLayout) rootView.findViewById(R.id.layoutEdit);
		layoutAD = (LinearLayout) rootView.findViewById(R.id.layoutAD);
		btnSelectAll = (Button) rootView.findViewById(R.id.btnSelectAll);
		btnDelete = (Button) rootView.findViewById(R.id.btnDelete);
		btnAddto = (Button) rootView.findViewById(R.id.btnAddto);
		vDivider = rootView.findViewById(R.id.vDivider);
		// Delete and add-to start disabled until onCheckCallback enables them.
		btnDelete.setVisibility(View.VISIBLE);
		vDivider.setVisibility(View.VISIBLE);
		btnAddto.setEnabled(false);
		btnDelete.setEnabled(false);
	}

	private void setListener() {
		lvVideos.setOnItemClickListener(this);
		btnSelectAll.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnAddto.setOnClickListener(this);
	}

	/**
	 * Unlike the playlist version, this leaves add-to and the divider visible, so both action
	 * buttons show in edit mode.
	 */
	private void init() {
		videoListAdapter = new VideoListAdapter(getActivity(), onCheckCallback);
		lvVideos.setAdapter(videoListAdapter);
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * The adapter calls this when check marks change; the label switches to deselect only when
	 * enable is true and every row is checked.
	 */
	protected OnCheckCallback onCheckCallback = new OnCheckCallback() {
		@Override
		public void btnEnable(boolean enable) {
			btnAddto.setEnabled(enable);
			btnDelete.setEnabled(enable);
			if (enable && videoListAdapter.isSelectedAll()) {
				btnSelectAll.setText(R.string.edit_btn_deselectadd);
			} else {
				btnSelectAll.setText(R.string.edit_btn_selectadd);
			}
		}
	};

	private void switchEdit() {
		// The adapter's edit flag and the swap between the ad bar and the edit bar follow isEdit,
		// so they change together.
		isEdit = !isEdit;
		videoListAdapter.setEdit(isEdit);
		layoutAD.setVisibility(isEdit ? View.GONE : View.VISIBLE);
		layoutEdit.setVisibility(isEdit ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while editing only leaves edit mode and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && isEdit) {
			switchEdit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
