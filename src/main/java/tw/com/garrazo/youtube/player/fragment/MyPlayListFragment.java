/*
 * Lists the user's own playlists under a header row that opens a create-playlist dialog, and
 * deletes the playlists the user has checked. load() requests a page on a worker thread and sends
 * it to the inherited handler with arg1 set to MSG_ARG1_UPDATE_PLAYLIST. createNewPlayList sends
 * the one created item the same way and also sets arg2. The delete path runs its API calls on a
 * worker and then posts the adapter changes to the list view. Because of the header, ListView
 * positions are one higher than adapter positions, and onItemClick subtracts the header.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Message;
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
import tw.com.garrazo.youtube.player.dialog.DialogManager;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.util.StringUtil;
import tw.com.garrazo.youtube.player.webapi.Response;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;

public class MyPlayListFragment extends BasePlayListFragment implements AdapterView.OnItemClickListener {

	private TextView tvAddPlayList;	

	@Override
	protected void init() {
		// The header goes in before super.init() runs; ListView on older platform versions does
		// not accept header views added after an adapter is set. Passing false makes the header
		// row not selectable.
		lvPlayList.addHeaderView(createHeader(), null, false);
		super.init();
		// Unlike the video lists, this list keeps its delete button and divider visible.
		btnDelete.setVisibility(View.VISIBLE);
		vDivider.setVisibility(View.VISIBLE);
	}
	
	private View createHeader() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_header_new_playlist, null);
		tvAddPlayList = (TextView) view.findViewById(R.id.tvAddPlayList);
		// Header clicks go to this fragment's onClick, which matches them by the tvAddPlayList id.
		tvAddPlayList.setOnClickListener(this);
		// In ADMODE only the create entry is hidden; the header row itself stays in the list.
		if (Const.ADMODE) {
			tvAddPlayList.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	protected void load() {
		// Marked busy on the calling thread before the worker starts; the worker clears the flag
		// at the end of its run.
		scrollToLoadListener.setLoadingMore(true);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d("load pageIndex > " + pageIndex);
				String authToken = PrefManager.getInstance(getActivity())
						.getString(PrefConst.AUTHTOKEN, "");
				int loginMode = PrefManager.getInstance(getActivity())
						.getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);

				// Unlike the other list calls, this one takes the token before the page offset.
				Response response = YouTubeApiManager.getMyPlayList(loginMode, authToken, pageIndex);
				if (response.getParameter("data") != null && response.getParameter("data") instanceof List) {
					@SuppressWarnings("unchecked")
					List<PlayListItem> playLists = (List<PlayListItem>) response.getParameter("data");

					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = playLists;
					// arg1 tells the inherited handler that the payload holds playlists rather
					// than videos.
					msg.arg1 = MSG_ARG1_UPDATE_PLAYLIST;
					handler.sendMessage(msg);
				}
				else {
					LogUtil.d("no more data");
					setLoading(false);
					scrollToLoadListener.setNoMore(true);
				}
				
				scrollToLoadListener.setLoadingMore(false);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first; the cases below run after it.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnDelete:
			// The dialog stays up through every delete request and is dismissed from the worker
			// thread once the UI update has been posted.
			final Dialog loading = DialogManager.loadingDialog(getActivity());
			loading.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The checked items are read once, before any request is made, and are passed
					// to deleteNewPlayList.
					final List<PlayListItem> checkItems = playListAdapter.getCheckItems();
					
					deleteNewPlayList(checkItems);					
					
					// Adapter changes are posted to the list view's thread; the checked rows are
					// removed whatever each delete request returned.
					lvPlayList.post(new Runnable() {
						@Override
						public void run() {
							playListAdapter.removeCheckFromList();
							playListAdapter.clearCheck();
							playListAdapter.notifyDataSetChanged();
						}
					});
					
					loading.dismiss();
				}
			}).start();
			break;
		case R.id.tvAddPlayList:	
			// edText is captured as final so the dialog's click listener can read the typed title.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null);
			final EditText edText = (EditText) view.findViewById(R.id.edGroupName);
			
			Dialog dialog = DialogManager.oneInputDialog(getActivity(), R.string.add_playlist, 
					view, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String title = edText.getText().toString();
							// A blank title only shows a toast; no request is made and the dialog
							// gives no other feedback.
							if (StringUtil.isEmpty(title)) {
								showToast(R.string.plz_input);
							}
							else {
								createNewPlayList(title);
							}
						}
					});
			dialog.show();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// shift by one for the "add playlist" header row
		super.onItemClick(parent, view, position - 1, id);
	}
	
	/**
	 * Creates a playlist with the given title and an empty second argument on a worker thread,
	 * behind a loading dialog. If "data" is null, no message is sent, but the dialog is still
	 * dismissed.
	 */
	public void createNewPlayList(final String title) {
		final Dialog loading = DialogManager.loadingDialog(getActivity());
		loading.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String authToken = PrefManager.getInstance(getActivity())
						.getString(PrefConst.AUTHTOKEN, "");
				int loginMode = PrefManager.getInstance(getActivity())
						.getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
				
				Response response = YouTubeApiManager.addYouTubePlaylist(title, "", authToken, loginMode);
				if (response.getParameter("data") != null) {
					// Here "data" is cast straight to one PlayListItem and wrapped in a
					// one-element list, so the handler receives the same list shape as a page from
					// load().
					PlayListItem playList = (PlayListItem) response.getParameter("data");
					List<PlayListItem> playLists = new ArrayList<PlayListItem>();
					playLists.add(playList);
					
					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = playLists;
					msg.arg1 = MSG_ARG1_UPDATE_PLAYLIST;
					// MSG_ARG2_INSERT_PLAYLIST is set only here. That is what separates this message
					// from a page result sent by load(), where arg2 stays 0.
					msg.arg2 = MSG_ARG2_INSERT_PLAYLIST;
					handler.sendMessage(msg);
				}
				
				loading.dismiss();
			}
		}).start();
	}
	
	/**
	 * Blocks the caller for one request per checked item, in list order; a failed request is only
	 * logged and the loop carries on.
	 */
	public void deleteNewPlayList(List<PlayListItem> checkItems) {
		String authToken = PrefManager.getInstance(getActivity())
				.getString(PrefConst.AUTHTOKEN, "");
		int loginMode = PrefManager.getInstance(getActivity())
				.getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);	
		
		int size = checkItems.size();
		for (int i = 0; i < size; i++) {
			String pid = checkItems.get(i).getId();
			Response response = YouTubeApiManager.deleteYouTubePlaylist(pid, authToken, loginMode);
			if (response.getParameter("data") != null) {
				LogUtil.d("Delete playlist success > " + pid);
			}
			else {
				LogUtil.d("Delete playlist fail > " + pid);
			}
		}
	}
}
