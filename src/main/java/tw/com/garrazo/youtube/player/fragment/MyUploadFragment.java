/*
 * Shows the signed-in user's uploaded videos, fetched page by page on background threads. load()
 * takes the credentials from preferences, requests the page at the inherited pageIndex, passes the
 * list to the inherited handler as NOTIFY_ADAPTER and moves the offset on by 10. It then chains
 * further loads while fewer than 10 videos are known. load(int) is a blocking single-page fetch
 * for a start offset the caller chooses.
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

public class MyUploadFragment extends BaseVideoListFragment {

	@Override
	protected void load() {
		// Marked busy before the worker starts; the last run in a chain clears the flag.
		scrollToLoadListener.setLoadingMore(true);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d("pageIndex > " + pageIndex);
				String authToken = PrefManager.getInstance(getActivity())
						.getString(PrefConst.AUTHTOKEN, "");
				int loginMode = PrefManager.getInstance(getActivity())
						.getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
				
				Response response = YouTubeApiManager.getMyUploadVideos(loginMode, pageIndex, authToken);
				// Anything but a non-null List in "data" ends paging.
				if (response.getParameter("data") != null && response.getParameter("data") instanceof List) {
					@SuppressWarnings("unchecked")
					List<VideoItem> videos = (List<VideoItem>) response.getParameter("data");

					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = videos;
					handler.sendMessage(msg);

					// Every page advances the offset by 10 whatever it returned, so 1 is followed
					// by 11.
					pageIndex = pageIndex + 10;
					
					// Further pages are chained on new threads until at least 10 rows are
					// known; this page is counted in case the handler hasn't added it yet.
					if (videoListAdapter.getCount() + videos.size() < 10) {
						load();
						// The chained load clears the flag when it ends.
						return;
					}					
				}
				else {
					// Removes the loading footer and tells the listener not to load again.
					setLoading(false);
					scrollToLoadListener.setNoMore(true);
				}
				
				scrollToLoadListener.setLoadingMore(false);
			}
		}).start();
	}

	@Override
	protected void init() {
		// The adapter is created before load() because the worker reads its count.
		videoListAdapter = new VideoListAdapter(getActivity(), onCheckCallback);
		lvVideos.setAdapter(videoListAdapter);
		load();
		
		// Uploads have no delete action here, so the button is disabled and hidden together with
		// its divider.
		btnDelete.setEnabled(false);
		btnDelete.setVisibility(View.GONE);
		vDivider.setVisibility(View.GONE);
	}

	/**
	 * Blocks the calling thread and returns an empty list, never null, when no list arrives.
	 */
	@Override
	protected List<VideoItem> load(int index) {
		String authToken = PrefManager.getInstance(getActivity())
				.getString(PrefConst.AUTHTOKEN, "");
		int loginMode = PrefManager.getInstance(getActivity())
				.getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
				
		Response response = YouTubeApiManager.getMyUploadVideos(loginMode, index, authToken);
		List<VideoItem> videos = new ArrayList<VideoItem>();
		if (response.getParameter("data") != null && response.getParameter("data") instanceof List) {
			@SuppressWarnings("unchecked")
			List<VideoItem> tmp = (List<VideoItem>) response.getParameter("data");
			videos = tmp;
		}
		return videos;
	}

}
