/*
 * Shows the signed-in user's new videos from their subscriptions, fetched page by page on
 * background threads. load() reads the login mode and token from preferences, requests the page at
 * the inherited pageIndex offset and hands the list to the inherited handler as NOTIFY_ADAPTER. It
 * then advances the offset by 10. It keeps loading further pages until the list holds at least 10
 * videos, or until the API stops returning a list. load(int) fetches one page synchronously on the
 * calling thread, for a start offset the caller chooses.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.adapter.VideoListAdapter;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.Response;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class MyNewSubsciptionVideoFragment extends BaseVideoListFragment {

	@Override
	protected void load() {
		// The busy flag is set on the calling thread before the worker starts, so the scroll
		// listener already sees a load in progress; the last run in a chain clears it.
		scrollToLoadListener.setLoadingMore(true);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d("pageIndex > " + pageIndex);
				// Credentials are read on every run; with nothing stored, the token is empty and
				// the mode is LOGIN_MODE_NONE.
				String authToken = PrefManager.getInstance(getActivity())
						.getString(PrefConst.AUTHTOKEN, "");
				int loginMode = PrefManager.getInstance(getActivity())
						.getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
				
				Response response = YouTubeApiManager.getNewSubscriptionVideos(loginMode, pageIndex, authToken);
				// A missing "data" value, or one that is not a List, is treated as the end of the
				// feed.
				if (response.getParameter("data") != null && response.getParameter("data") instanceof List) {
					@SuppressWarnings("unchecked")
					List<VideoItem> videos = (List<VideoItem>) response.getParameter("data");

					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = videos;
					handler.sendMessage(msg);

					// The offset moves by 10 whatever the page's real size, so a page fetched at
					// 11 is followed by one at 21.
					pageIndex = pageIndex + 10;
					
					// This page is counted as well, since the handler may not have added it yet.
					// The next page is fetched by a chained load until at least 10 videos are
					// known.
					if (videoListAdapter.getCount() + videos.size() < 10) {
						load();
						// The chained load clears the flag when it ends.
						return;
					}					
				}
				else {
					// At the end of the feed the loading footer is removed and setNoMore stops
					// further scroll-triggered loads.
					setLoading(false);
					scrollToLoadListener.setNoMore(true);
				}
				
				scrollToLoadListener.setLoadingMore(false);
			}
		}).start();
	}

	@Override
	protected void init() {
		// The adapter must exist before load() runs, because the worker reads
		// videoListAdapter.getCount().
		videoListAdapter = new VideoListAdapter(getActivity(), onCheckCallback);
		lvVideos.setAdapter(videoListAdapter);
		load();
		
		// This list offers no delete, so the button is disabled and hidden together with its
		// divider.
		btnDelete.setEnabled(false);
		btnDelete.setVisibility(View.GONE);
		vDivider.setVisibility(View.GONE);
	}

	/**
	 * Runs on the caller's thread and blocks on the request; it returns an empty list rather than
	 * null when no list comes back.
	 */
	@Override
	protected List<VideoItem> load(int index) {		
		String authToken = PrefManager.getInstance(getActivity())
				.getString(PrefConst.AUTHTOKEN, "");
		int loginMode = PrefManager.getInstance(getActivity())
				.getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
		
		Response response = YouTubeApiManager.getNewSubscriptionVideos(loginMode, index, authToken);
		List<VideoItem> videos = new ArrayList<VideoItem>();
		if (response.getParameter("data") != null && response.getParameter("data") instanceof List) {
			@SuppressWarnings("unchecked")
			List<VideoItem> tmp = (List<VideoItem>) response.getParameter("data");
			videos = tmp;
		}
		return videos;
	}

}
