/*
 * Lists videos related to one video id, loading pages on background threads and posting each page
 * to the inherited handler; the separate load(int) returns one page directly to its caller.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.adapter.VideoListAdapter;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.Response;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class RelateVideoFragment extends BaseVideoListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Video id read from the arguments; every request for related videos uses it.
	 */
	private String vid;
	
	public static RelateVideoFragment newInstance(String vid) {
		LogUtil.d("RelateFragment > " + vid);
		RelateVideoFragment fragment = new RelateVideoFragment();
		Bundle args = new Bundle();
		args.putString(Const.VIDEO_ID, vid);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	protected void init() {
		videoListAdapter = new VideoListAdapter(getActivity(), onCheckCallback);
		lvVideos.setAdapter(videoListAdapter);
		
		vid = getArguments().getString(Const.VIDEO_ID);
		LogUtil.d("category >> " + vid);
		// The delete button and divider are hidden here, and the first page is requested right
		// away.
		btnDelete.setVisibility(View.GONE);
		vDivider.setVisibility(View.GONE);
		load();
	}
	
	@Override
	protected void load() {
		scrollToLoadListener.setLoadingMore(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d("pageIndex > " + pageIndex);
				Response response = YouTubeApiManager.getRelateVideos(vid, pageIndex);
				if (response.getParameter("data") != null && response.getParameter("data") instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<VideoItem> videos = (List<VideoItem>) response.getParameter("data");
					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = videos;
					handler.sendMessage(msg);
					// pageIndex moves by 10 for each page fetched, so it works as an item offset
					// for the next request.
					pageIndex = pageIndex + 10;
					// The queued message may not have been handled yet, so this page's size is
					// added to the adapter count; for example, an empty adapter and a 4-item page
					// give 4 < 10, so the next page loads at once.
					if (videoListAdapter.getCount() + videos.size() < 10) {
						load();
						// The chained load clears the flag when it ends.
						return;
					}
				}
				else {
					// Null or non-list data marks the list as having no more pages.
					setLoading(false);
					scrollToLoadListener.setNoMore(true);
				}
				scrollToLoadListener.setLoadingMore(false);
			}
		}).start();
	}
	
	@Override
	protected List<VideoItem> load(int index) {
		// Unlike load(), this runs on the caller's thread, leaves pageIndex and the loading flags
		// untouched, and returns an empty list instead of null when no data comes back.
		Response response = YouTubeApiManager.getRelateVideos(vid, index);
		List<VideoItem> videos = new ArrayList<VideoItem>();
		if (response.getParameter("data") != null && response.getParameter("data") instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<VideoItem> temp = (List<VideoItem>) response.getParameter("data");
			videos = temp;
		}
		return videos;
	}
}
