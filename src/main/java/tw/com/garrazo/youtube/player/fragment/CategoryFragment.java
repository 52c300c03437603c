/*
 * Shows a page of a video category's most-popular list and loads more pages on demand. The stored
 * category name picks the feed key, and load runs the fetch on a worker thread, hands each page to
 * the shared handler as a NOTIFY_ADAPTER message and moves the shared pageIndex ahead by 10. The
 * scroll listener's loading flag stays set for as long as a fetch chain is running. load(int) is a
 * separate blocking fetch for a caller-supplied start index.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.adapter.VideoListAdapter;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.Response;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class CategoryFragment extends BaseVideoListFragment {

	private static final String KEY_CATEGORY = "category";
	private String category;

	/**
	 * Stores the category in the argument bundle under KEY_CATEGORY, where init reads it back.
	 */
	public static CategoryFragment newInstance(String category) {
		LogUtil.d("CategoryFragment > " + category);
		CategoryFragment fragment = new CategoryFragment();

		Bundle args = new Bundle();
		args.putString(KEY_CATEGORY, category);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void init() {
		videoListAdapter = new VideoListAdapter(getActivity(), onCheckCallback);
		lvVideos.setAdapter(videoListAdapter);
		category = getArguments().getString(KEY_CATEGORY);
		// A null or empty category maps to the general feed; any other value is appended, so
		// "Music" becomes "most_popular_Music".
		if (category == null || category.equals("")) {
			category = "most_popular";// popular
		} else {
			category = "most_popular_" + category;
		}
		LogUtil.d("category >> " + category);
		// The delete button and its divider are disabled and hidden because this list has nothing
		// to delete.
		btnDelete.setEnabled(false);
		btnDelete.setVisibility(View.GONE);
		vDivider.setVisibility(View.GONE);
		load();
	}

	@Override
	protected void load() {

		// This flag is cleared at the end of the worker run, on both the success and the no-data
		// branch, or by the chained run when a short page hands on to one.
		scrollToLoadListener.setLoadingMore(true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				LogUtil.d("pageIndex > " + pageIndex);
				Locale local = Locale.getDefault();
				// The region comes from the saved locale preference, falling back to the device's
				// country code.
				String region = PrefManager.getInstance(getActivity()).getString(
						PrefConst.LOCALE, local.getCountry());

				LogUtil.d("region >> " + region);
				Response response = YouTubeApiManager.getCategoryVideos(region, category,
						pageIndex, 10);
				// A missing or non-list result ends paging: no more pages are requested.
				if (response.getParameter("data") == null
						|| !(response.getParameter("data") instanceof List<?>)) {

					setLoading(false);
					scrollToLoadListener.setNoMore(true);

				} else {

					List<VideoItem> videos = (List<VideoItem>) response
							.getParameter("data");

					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = videos;
					handler.sendMessage(msg);
					// pageIndex is a start offset that moves by the page size, so the next call
					// asks for items 11 to 20 after 1 to 10.
					pageIndex += 10;

					// If the adapter count plus this page is below 10, for example 0 + 4, another
					// page is fetched at once so the list can fill the screen.
					if (videoListAdapter.getCount() + videos.size() < 10) {
						load();
						// The chained load clears the flag when it ends.
						return;
					}
				}

				scrollToLoadListener.setLoadingMore(false);
			}

		}).start();

	}

	@Override
	protected List<VideoItem> load(int index) {
		Locale local = Locale.getDefault();
		String region = PrefManager.getInstance(getActivity()).getString(PrefConst.LOCALE,
				local.getCountry());
		Response response = YouTubeApiManager.getCategoryVideos(region, category, index, Const.GET_RESULT_MAX);
		List<VideoItem> videos = new ArrayList<VideoItem>();

		if (response.getParameter("data") != null && response.getParameter("data") instanceof List<?>) {
			videos = (List<VideoItem>) response
					.getParameter("data");
		}

		return videos;

	}
}
