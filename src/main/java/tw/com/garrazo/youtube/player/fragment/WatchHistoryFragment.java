/*
 * Fills the base list screen with watch-history videos, one page at a time. The no-argument load
 * runs on a new thread: it reads the auth token and login mode from preferences, fetches the page
 * at pageIndex, and posts the items to the base handler as NOTIFY_ADAPTER. init attaches the
 * adapter and starts the first load. The int overload fetches any index on the caller's thread and
 * returns the items instead of posting them.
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

public class WatchHistoryFragment extends BaseVideoListFragment {
	
	@Override
	protected void load() {
		// The flag is set before the thread starts, so a scroll that stops in the meantime cannot
		// start a second load.
		scrollToLoadListener.setLoadingMore(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				LogUtil.d("pageIndex > " + pageIndex);
				String authToken = PrefManager.getInstance(WatchHistoryFragment.this.getActivity()) .getString(
						PrefConst.AUTHTOKEN, "");
				
				int loginMode = PrefManager.getInstance(WatchHistoryFragment.this.getActivity()) .getInt(
						PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
						
				Response response = YouTubeApiManager.getWatchHistoryVideos(loginMode, pageIndex, authToken);
				// When there is no list under data, paging ends: noMore stops all further
				// scroll-triggered loads.
				if (response.getParameter("data") != null &&
						response.getParameter("data") instanceof List<?>) {
					List<VideoItem> videoItems = (List<VideoItem>) response
							.getParameter("data");
					
					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = videoItems;
					// The items are posted rather than added here, so the adapter is changed on
					// the handler's thread and not on this worker thread.
					handler.sendMessage(msg);
					
					pageIndex += 10;
					// keep loading until the list holds at least one page
					if (videoListAdapter.getCount() + videoItems.size() < 10) {
						load();
						// The chained load clears the flag when it ends.
						return;
					}
				} else {
					setLoading(false);
					scrollToLoadListener.setNoMore(true);
				}
				
				scrollToLoadListener.setLoadingMore(false);
			}
		}).start();
	}

	@Override
	protected void init() {
		videoListAdapter = new VideoListAdapter(getActivity(), 
				onCheckCallback);
		lvVideos.setAdapter(videoListAdapter);
		load();
		btnDelete.setEnabled(false);
		
		btnDelete.setVisibility(View.GONE);
		vDivider.setVisibility(View.GONE);
	}
	
	@Override
	protected List<VideoItem> load(int index) {
		String authToken = PrefManager.getInstance(this.getActivity()) .getString(
				PrefConst.AUTHTOKEN, "");
		
		int loginMode = PrefManager.getInstance(this.getActivity()) .getInt(
				PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
		
		Response response = YouTubeApiManager.getWatchHistoryVideos(loginMode, index, authToken);
		// Because the list starts empty, a failed fetch returns an empty list and never null, and
		// pageIndex stays unchanged.
		List<VideoItem> videoItems = new ArrayList<VideoItem>();

		if (response.getParameter("data") != null &&
				response.getParameter("data") instanceof List<?>) {
			videoItems = (List<VideoItem>) response
					.getParameter("data");
		}
		
		return videoItems;
	}
	
}
