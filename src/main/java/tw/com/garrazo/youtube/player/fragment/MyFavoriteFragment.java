/*
 * Fills the inherited video list with the user's favorite videos from YouTubeApiManager, using the
 * auth token and login mode stored in PrefManager. load fetches on a new thread and hands each
 * batch to the handler; load(int) makes the same request on the caller's thread and returns the
 * list.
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

public class MyFavoriteFragment extends BaseVideoListFragment {

	/**
	 * Sets the loading flag first; the thread clears it, either by itself or through a chained
	 * load.
	 */
	@Override
	protected void load() {
		scrollToLoadListener.setLoadingMore(true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d("pageIndex > " + pageIndex);
				String authToken = PrefManager.getInstance(getActivity()).getString(PrefConst.AUTHTOKEN, "");
				int loginMode = PrefManager.getInstance(getActivity()).getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
				Response response = YouTubeApiManager.getFavoriteVideos(loginMode, pageIndex, authToken);
				if (response.getParameter("data") != null && response.getParameter("data") instanceof List) {
					List<VideoItem> videos = (List<VideoItem>) response.getParameter("data");
					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = videos;
					handler.sendMessage(msg);
					// The offset grows by 10 per request whatever the batch size: a batch of 4 at
					// offset 0 still moves the next request to 10.
					pageIndex += 10;
					// Keeps fetching in a chained load until at least 10 items are in the adapter
					// plus this batch. For example, 0 + 4 = 4 leads to another request.
					if (videoListAdapter.getCount() + videos.size() < 10) {
						load();
						// The chained load clears the flag when it ends.
						return;
					}
				} else {
					// A response without a list ends paging: loading stops and the listener is
					// told there is nothing more.
					setLoading(false);
					scrollToLoadListener.setNoMore(true);
				}
				// A chained load returns above and clears it when it ends.
				scrollToLoadListener.setLoadingMore(false);
			}
		}).start();
	}

	@Override
	protected void init() {
		videoListAdapter = new VideoListAdapter(getActivity(), onCheckCallback);
		lvVideos.setAdapter(videoListAdapter);

		// Requests the first page before the delete controls are hidden, so this list shows no
		// delete button or divider.
		load();
		btnDelete.setEnabled(false);
		btnDelete.setVisibility(View.GONE);
		vDivider.setVisibility(View.GONE);
	}

	/**
	 * Returns an empty list rather than null when the response holds no list, and leaves pageIndex
	 * unchanged.
	 */
	@Override
	protected List<VideoItem> load(int index) {
		String authToken = PrefManager.getInstance(getActivity()).getString(PrefConst.AUTHTOKEN, "");
		int loginMode = PrefManager.getInstance(getActivity()).getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
		Response response = YouTubeApiManager.getFavoriteVideos(loginMode, index, authToken);
		List<VideoItem> videos = new ArrayList<VideoItem>();
		if (response.getParameter("data") != null && response.getParameter("data") instanceof List) {
			List<VideoItem> videoList = (List<VideoItem>) response.getParameter("data");
			videos = videoList;
		}
		return videos;
	}
}
