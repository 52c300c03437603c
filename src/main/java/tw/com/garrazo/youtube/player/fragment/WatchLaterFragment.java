/*
 * Fills the base list screen with watch-later videos, one page at a time. The no-argument load
 * works on a new thread: it reads the stored token and login mode, fetches the page at pageIndex,
 * and posts the items to the base handler as NOTIFY_ADAPTER, chaining more loads while the list is
 * short. init wires up the adapter and starts the first load. The int overload fetches a given
 * index synchronously and returns the result.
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

public class WatchLaterFragment extends BaseVideoListFragment {
	
	@Override
	protected void load() {
		// This is raised before the worker starts, so the scroll listener cannot trigger an
		// overlapping load.
		scrollToLoadListener.setLoadingMore(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				LogUtil.d("pageIndex > " + pageIndex);
				// Both values are read again on every page. If nothing is stored, the token is an
				// empty string and the mode is LOGIN_MODE_NONE.
				String authToken = PrefManager.getInstance(WatchLaterFragment.this.getActivity()) .getString(
						PrefConst.AUTHTOKEN, "");
				
				int loginMode = PrefManager.getInstance(WatchLaterFragment.this.getActivity()) .getInt(
						PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
						
				Response response = YouTubeApiManager.getWatchLaterVideos(loginMode, pageIndex, authToken);
				// A null or non-list data value is taken as the end of the list, and later scroll
				// loads are blocked.
				if (response.getParameter("data") != null &&
						response.getParameter("data") instanceof List<?>) {
					List<VideoItem> videoItems = (List<VideoItem>) response
							.getParameter("data");
					
					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = videoItems;
					handler.sendMessage(msg);
					
					// The offset moves by 10 even after a short page, for example from 0 to 10 to
					// 20.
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
		
		Response response = YouTubeApiManager.getWatchLaterVideos(loginMode, index, authToken);
		// A failed fetch returns this empty list instead of null.
		List<VideoItem> videoItems = new ArrayList<VideoItem>();

		if (response.getParameter("data") != null &&
				response.getParameter("data") instanceof List<?>) {
			videoItems = (List<VideoItem>) response
					.getParameter("data");
		}
		
		return videoItems;
	}
	
}
