/*
 * Lists the playlists bookmarked in the local database and lets the user open them, delete them or
 * add one by pasting a URL. A cursor loader on the playlist table feeds onLoadFinished, which
 * turns rows into PlayListItem objects, fills the adapter and starts one background fetch per
 * playlist for its first videos. Each fetch reports to the shared handler with the playlist's
 * adapter index in arg1. The list has one header row, so list positions are one above adapter
 * indexes. Adding a bookmark fetches the playlist's details off the main thread and saves them
 * through the handler.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.adapter.PlayListAdapter;
import tw.com.garrazo.youtube.player.db.DBConst;
import tw.com.garrazo.youtube.player.db.DBManager;
import tw.com.garrazo.youtube.player.dialog.DialogManager;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.util.StringUtil;
import tw.com.garrazo.youtube.player.webapi.Response;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class LocalBookmarkFragment extends BaseLocalPlayListFragment {

	private TextView tvAddPlayList;

	@Override
	protected void init() {
		playListAdapter = new PlayListAdapter(getActivity(), PlayListAdapter.MODE_LOCAL, onCheckCallback);
		// On older platform versions a header must be added before setAdapter. The header is
		// marked unselectable, so item clicks on it are not reported.
		lvPlayList.addHeaderView(createHeader(), null, false);
		lvPlayList.setAdapter(playListAdapter);
		// Starts or reconnects loader 0 with this fragment as its callbacks, so onCreateLoader and
		// onLoadFinished run from here.
		getLoaderManager().initLoader(0, null, this);
		btnAddto.setVisibility(View.GONE);
		vDivider.setVisibility(View.GONE);
	}

	/**
	 * Builds the header row. Its click goes to onClick's tvAddPlayList case, and switchEdit hides
	 * it, which is why the view is kept in a field.
	 */
	private View createHeader() {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_header_new_playlist, null);
		tvAddPlayList = (TextView) view.findViewById(R.id.tvAddPlayList);
		tvAddPlayList.setText(R.string.add_bookmark);
		tvAddPlayList.setOnClickListener(this);
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Newest saved playlists come first.
		String sortOrder = "timeSaved desc ";
		CursorLoader loader = new CursorLoader(getActivity(),
				DBConst.PLAY_LIST_TABLE_URI, null, null, null, sortOrder);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null or empty cursor clears the list and shows the empty view instead.
		if (cursor == null || cursor.getCount() == 0) {

			playListAdapter.clearPlayList();
			emptyView.setVisibility(View.VISIBLE);

		} else {

			cursor.moveToFirst();
			List<PlayListItem> playLists = new ArrayList<PlayListItem>();
			// Column indexes are looked up once, before the loop, and reused for every row.
			int idIndex = cursor.getColumnIndex("playlistId");
			int titleIndex = cursor.getColumnIndex("title");
			int summaryIndex = cursor.getColumnIndex("summary");
			int authorIndex = cursor.getColumnIndex("author");
			int authorIdIndex = cursor.getColumnIndex("authorid");
			int countIndex = cursor.getColumnIndex("count");
			do {

				PlayListItem playList = new PlayListItem();
				playList.setId(cursor.getString(idIndex));
				playList.setTitle(cursor.getString(titleIndex));
				playList.setSize(cursor.getInt(countIndex));
				playList.setDescription(cursor.getString(summaryIndex));
				playList.setAuthor(cursor.getString(authorIndex));
				playList.setAuthorId(cursor.getString(authorIdIndex));

				playLists.add(playList);
			} while (cursor.moveToNext());

			playListAdapter.clearPlayList();
			playListAdapter.addPlayList(playLists);
			// Video fetches start only after the adapter holds the list, so arg1 = i in each reply
			// matches adapter index i unless the list is reloaded first; the handler then checks the
			// reply's "pid" against the row.
			loadPlayListVideos(playLists);
			emptyView.setVisibility(View.GONE);
		}

		playListAdapter.notifyDataSetChanged();
		// The options menu is rebuilt on both branches, so it always reflects the list just
		// loaded.
		getActivity().supportInvalidateOptionsMenu();
	}

	/** Called when a previously created loader is being reset, and thus
	 * making its data unavailable.  The application should at this point
	 * remove any references it has to the Loader's data.
	 *
	 * @param loader The Loader that is being reset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		playListAdapter.clearPlayList();
		playListAdapter.notifyDataSetChanged();
	}

	/**
	 * play list 的影片
	 * @param playLists
	 */
	protected void loadPlayListVideos(List<PlayListItem> playLists) {
		// The logged-in path reads the token and login mode once and uses them for every playlist.
		// Either path starts one thread per playlist, passing its list index as the position.
		boolean isLogin = SysManager.isLogin(getActivity());
		// 判斷是否已經登入
		if (isLogin) {
			String authToken = PrefManager.getInstance(getActivity()).getString(
					PrefConst.AUTHTOKEN, "");
			int loginMode = PrefManager.getInstance(getActivity()).getInt(
					PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
			for (int i = 0, size = playLists.size(); i < size; i++) {

				PlayListItem playList = playLists.get(i);
				loadPlayListVideos(i, playList.getId(), authToken, loginMode);
			}
		} else {

			for (int i = 0, size = playLists.size(); i < size; i++) {
				PlayListItem playList = playLists.get(i);
				loadPlayListVideos(i, playList.getId());
			}
		}
	}

	/**
	 * 未登入
	 * @param position
	 * @param pid
	 */
	protected void loadPlayListVideos(final int position, final String pid) {
		// Fetches up to 10 videos starting at 1. The result goes to the handler with what 0, arg1 as
		// the playlist's adapter position and "pid" in its data. Nothing is sent when data is missing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				LogUtil.d("loadPlayListVideos");
				Response response = YouTubeApiManager.searchPlayListVideos(pid,
						1, 10);

				if (response.getParameter("data") != null
						&& response.getParameter("data") instanceof List<?>) {

					List<VideoItem> videos = (List<VideoItem>) response
							.getParameter("data");
					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = videos;
					msg.arg1 = position;
					msg.getData().putString("pid", pid);
					handler.sendMessage(msg);
				}
			}
		}).start();

	}

	/**
	 * 已登入
	 * @param position
	 * @param pid
	 * @param authToken
	 * @param loginMode
	 */
	protected void loadPlayListVideos(final int position, final String pid, final String authToken,
			final int loginMode) {
		// Same as the logged-out variant, but fetches through the authenticated playlist call from
		// page 1 with the given token and mode. The reply carries the same what, arg1 and "pid"
		// fields.
		new Thread(new Runnable() {

			@Override
			public void run() {
				LogUtil.d("loadPlayListVideos");
				Response response = YouTubeApiManager.getMyPlayListVideos(pid,
						1, authToken, loginMode);

				if (response.getParameter("data") != null
						&& response.getParameter("data") instanceof List<?>) {

					List<VideoItem> videos = (List<VideoItem>) response
							.getParameter("data");
					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = videos;
					msg.arg1 = position;
					msg.getData().putString("pid", pid);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In edit mode the header at position 0 is subtracted, so the first playlist row maps to
		// adapter index 0.
		if (isEdit) {
			playListAdapter.setItemCheck(position - 1);
		} else if (parent.getAdapter().getCount() != 0) {
			// The list wraps the adapter to account for the header, so getItem takes the raw list
			// position.
			PlayListItem playList = (PlayListItem) parent.getAdapter().getItem(position);
			// Playlists that record zero videos are not opened.
			if (playList.getSize() == 0) {
				return;
			}

			// The count handed on is 10 by default, or the number of videos already fetched for
			// this playlist if any.
			int index = 10;
			if (playList.getVideos() != null && playList.getVideos().size() != 0) {
				index = playList.getVideos().size();
			}
			SysManager.gotoPlayListActivity(getActivity(), index, playList);
		}
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first. The cases below cover only this fragment's own
		// views.
		super.onClick(v);
		switch (v.getId()) {
		// 刪除收藏的播放清單
		case R.id.btnDelete:
			// Each checked playlist is removed from the database by its id. After that the checks
			// are cleared and a toast confirms the deletion.
			List<PlayListItem> playlists = playListAdapter.getCheckItems();
			for (int i = 0; i < playlists.size(); i++) {
				DBManager.getInstance(getActivity()).removeBookmarkPlayList(
						playlists.get(i).getId());
			}
			playListAdapter.clearCheck();
			showToast(R.string.delete_success);
			break;
		case R.id.tvAddPlayList:
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null);
			final EditText edText = (EditText) view.findViewById(R.id.edGroupName);
			Dialog dialog = DialogManager.oneInputDialog(getActivity(),
					R.string.input_bookmark_url, view, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String url = edText.getText().toString();
							// An empty entry or a URL with no parsable playlist id shows a toast
							// and saves nothing.
							if (StringUtil.isEmpty(url)) {
								showToast(R.string.plz_input);
							} else {
								String pid = StringUtil.parseUrl2PlaylistId(url);
								if (StringUtil.isEmpty(pid)) {
									showToast(R.string.parse_playlist_fail);
								} else {
									addBookmark(pid);
								}
							}
						}
					});
			dialog.show();
			break;
		}
	}

	private void addBookmark(final String pid) {
		// The loading dialog covers the network fetch and is dismissed whether or not data came
		// back.
		final Dialog dialog = DialogManager.loadingDialog(getActivity());
		dialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Response response = YouTubeApiManager.getPlaylistDetail(pid);
				if (response.getParameter("data") != null) {
					final PlayListItem item = (PlayListItem) response
							.getParameter("data");
					// The bookmark is saved through the handler, so it happens off the worker
					// thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							SysManager.addBookmarkPlayList(getActivity(), item);
						}
					});
				}
				dialog.dismiss();

			}
		}).start();

	}

	/**
	 * 更改編輯狀態
	 */
	@Override
	protected void switchEdit() {
		super.switchEdit();
		// INVISIBLE keeps the header's space, so rows do not move when edit mode toggles.
		tvAddPlayList.setVisibility(isEdit ? View.INVISIBLE : View.VISIBLE);

	}
}
