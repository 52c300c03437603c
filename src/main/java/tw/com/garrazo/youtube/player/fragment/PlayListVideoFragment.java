/*
 * Shows the videos of one playlist, starting with those already carried in the PlayListItem, and
 * pages in the rest as the list scrolls. init() reads the playlist and the carried count from the
 * arguments, sets the next start offset, shows the carried videos and calls load(). Each
 * background run of load() sends its page to the inherited handler. Outside edit mode, a click
 * gathers up to about 200 videos from the adapter and from further synchronous load(int) calls,
 * then opens the player at the clicked video.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.adapter.VideoListAdapter;
import tw.com.garrazo.youtube.player.dialog.DialogManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.Response;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class PlayListVideoFragment extends BaseVideoListFragment implements AdapterView.OnItemClickListener {

	private PlayListItem playList;

	/**
	 * index is the number of videos the playlist already holds; further fetches start just past
	 * them.
	 */
	public static PlayListVideoFragment newInstance(int index, PlayListItem playList) {
		// playList must not be null, since its id is read here.
		LogUtil.d("PlayListVideoFragment > " + playList.getId());
		PlayListVideoFragment fragment = new PlayListVideoFragment();
		// The PlayListItem travels in the arguments Bundle as a Serializable, so it must be
		// serializable, and it is read back in init().
		Bundle args = new Bundle();
		args.putInt("INDEX", index);
		args.putSerializable("PLAYLIST", playList);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void init() {
		videoListAdapter = new VideoListAdapter(getActivity(), onCheckCallback);
		lvVideos.setAdapter(videoListAdapter);
		
		// playList has to be set before load(), whose worker reads its id.
		playList = (PlayListItem) getArguments().getSerializable("PLAYLIST");
		// INDEX is the count of videos carried in (10 when none had arrived) and start-index is
		// 1-based: paging goes on just past the carried ones, or from the first with none.
		pageIndex = playList.getVideos().isEmpty() ? 1 : getArguments().getInt("INDEX") + 1;
		
		LogUtil.d("pageIndex >> " + pageIndex);
		
		// The carried videos are shown at once; load() then continues past them.
		videoListAdapter.addVideos(playList.getVideos());
		videoListAdapter.notifyDataSetChanged();

		// This list has no delete action, so the button and its divider are hidden.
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
				// Asks for 10 results per request, matching the step of 10 added to the offset
				// below.
				Response response = YouTubeApiManager.searchPlayListVideos(playList.getId(), pageIndex, 10);
				if (response.getParameter("data") != null && response.getParameter("data") instanceof List) {
					@SuppressWarnings("unchecked")
					List<VideoItem> videos = (List<VideoItem>) response.getParameter("data");

					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = videos;
					handler.sendMessage(msg);

					pageIndex = pageIndex + 10;
					
					// The page just sent is counted too, because the handler may not have added it
					// yet; below 10 known videos another page is chained.
					if (videoListAdapter.getCount() + videos.size() < 10) {
						load();
						// The chained load clears the flag when it ends.
						return;
					}					
				}
				else {
					setLoading(false);
					scrollToLoadListener.setNoMore(true);
				}
				
				scrollToLoadListener.setLoadingMore(false);
			}
		}).start();
	}

	@Override
	protected List<VideoItem> load(int index) {
		// Unlike load(), this requests Const.GET_RESULT_MAX results per call; the click loop steps
		// its offset by the same amount.
		Response response = YouTubeApiManager.searchPlayListVideos(playList.getId(), index, Const.GET_RESULT_MAX);
		List<VideoItem> videos = new ArrayList<VideoItem>();
		if (response.getParameter("data") != null && response.getParameter("data") instanceof List) {
			@SuppressWarnings("unchecked")
			List<VideoItem> tmp = (List<VideoItem>) response.getParameter("data");
			videos = tmp;
		}
		return videos;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In edit mode a tap only toggles the row's check mark and does not start playback.
		if (isEdit) {
			videoListAdapter.setItemCheck(position);
		}
		else {
			// For playlists over 200 videos, a tap within the last 200 positions passes only a
			// window that starts at total - 200, with the position rebased into that window. With
			// total 250 and position 100, 250 - 101 = 149 < 200, so the window starts at 50 and
			// the position becomes 50. With position 10, 239 is not below 200, so no window is
			// taken.
			int total = playList.getSize();
			int removeStart = -1;
			if (total > 200) {
				if ((total - (position + 1)) < 200) {
					removeStart = total - 200;
					position = position - removeStart;
				}
			}
			final int pos = position;
			final Dialog loading = DialogManager.loadingDialog(getActivity());
			loading.show();			
			final int removeStartIndex = removeStart;
			// Kept here: the fragment may be detached (e.g. by rotation) before the pages come.
			final Activity activity = getActivity();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<VideoItem> videos = new ArrayList<VideoItem>();
					
					//remove if > max
					if (removeStartIndex != -1) {
						// The window runs from removeStartIndex to the adapter's current end, and
						// it is read on the worker thread.
						int total = videoListAdapter.getVideos().size();
						videos.addAll(videoListAdapter.getVideos().subList(removeStartIndex, total));
					}
					else {
						videos.addAll(videoListAdapter.getVideos());
					}
					
					// Topping up starts at the next offset not yet fetched. It stops once 200
					// videos are collected or a page comes back empty, and the last page may carry
					// the total past 200.
					int index = pageIndex;
					while (videos.size() < 200) {
						List<VideoItem> page = load(index);
						if (page.size() == 0) {
							break;
						}
						else {
							videos.addAll(page);
						}
						index = index + Const.GET_RESULT_MAX;
					}

					// The player is started from the worker thread with the captured activity; pos
					// indexes into the assembled list.
					SysManager.gotoVideoPlayerActivity(activity, pos, videos);
					loading.dismiss();
				}
			}).start();
		}
	}
}
