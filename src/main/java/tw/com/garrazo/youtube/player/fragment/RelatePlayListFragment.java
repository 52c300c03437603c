/*
 * Lists playlists that belong to the author of a given playlist, fetching each page on a
 * background thread and handing the results to the inherited handler as a NOTIFY_ADAPTER message.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.os.Bundle;
import android.os.Message;
import android.widget.AdapterView;

import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.Response;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;

public class RelatePlayListFragment extends BasePlayListFragment implements AdapterView.OnItemClickListener {

	private PlayListItem playList;
	
	public static RelatePlayListFragment newInstance(PlayListItem playList) {
		LogUtil.d("PlayListFragment > " + playList.getId());
		RelatePlayListFragment fragment = new RelatePlayListFragment();
		Bundle args = new Bundle();
		args.putSerializable(Const.PLAYLIST, playList);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	protected void init() {
		
		if (getArguments() != null) {
			// playList stays null when no arguments were given, and load dereferences it.
			playList = (PlayListItem) getArguments().getSerializable(Const.PLAYLIST);
		}

		super.init();
	}
	
	@Override
	protected void load() {
		// The flag is raised on the calling thread before the worker starts, and the worker lowers
		// it when it ends, whichever branch it takes.
		scrollToLoadListener.setLoadingMore(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d("load pageIndex > " + pageIndex);
				String authToken = PrefManager.getInstance(getActivity()).getString(PrefConst.AUTHTOKEN, null);
				// A missing token is passed as null, and a missing login mode as LOGIN_MODE_NONE.
				int loginMode = PrefManager.getInstance(getActivity()).getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
				Response response = YouTubeApiManager.getUserPlayList(playList.getAuthorId(), loginMode, authToken, pageIndex);
				if(response.getParameter("data") != null && response.getParameter("data") instanceof List<?>){
					@SuppressWarnings("unchecked")
					List<PlayListItem> playLists = (List<PlayListItem>) response.getParameter("data");
					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = playLists;
					msg.arg1 = MSG_ARG1_UPDATE_PLAYLIST;
					handler.sendMessage(msg);	
				}
				else {
					// Null or non-list data counts as the end of the list, so the scroll listener
					// is marked as having no more pages.
					LogUtil.d("no more data");
					setLoading(false);
					scrollToLoadListener.setNoMore(true);
				}
				scrollToLoadListener.setLoadingMore(false);
			}
		}).start();
	}
}
