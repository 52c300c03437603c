/*
 * Runs keyword searches for videos, playlists or channels and shows the results in one list,
 * switching the list's adapter by type. search resets the state and bumps searchId. load fetches a
 * page on a new thread using a snapshot of the query. The handler then applies that page on the
 * main thread, advances pageIndex and frees the scroll listener to ask again. Each playlist row
 * gets a second fetch for its first videos, and worker results tagged with an older searchId are
 * ignored, so pages from rapid searches never mix.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.adapter.ChannelListAdapter;
import tw.com.garrazo.youtube.player.adapter.PlayListAdapter;
import tw.com.garrazo.youtube.player.adapter.VideoListAdapter;
import tw.com.garrazo.youtube.player.db.KeywordDbAdapter;
import tw.com.garrazo.youtube.player.listener.ScrollToLoadListener;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.Response;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.ChannelItem;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

/**
 * Searches videos, playlists or channels. The query box offers the recent keywords, and each
 * query is remembered unless privacy mode is on. Results page in by 10 as the list is scrolled.
 */
public class SearchFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * The orderby values of the video search, in the order of R.array.setting_sort_status, whose
	 * index is stored under "sorting".
	 */
	private static final String[] ORDERBY = { "relevance", "published" };

	private View rootView;
	private AutoCompleteTextView etKeyword;
	private RadioGroup rgSearchType;
	private Button btnSearch;
	private ListView lvResult;

	private VideoListAdapter videoListAdapter;
	private PlayListAdapter playListAdapter;
	private ChannelListAdapter channelListAdapter;
	private KeywordDbAdapter keywordDbAdapter;

	/**
	 * Type of the current results; it also picks the adapter and the target of an item click.
	 */
	private Const.SearchType searchType = Const.SearchType.Video;
	/**
	 * Trimmed text of the last search, reused for every later page.
	 */
	private String keyword;
	/**
	 * 1-based start index, advanced by 10 per page: 1, 11, 21, ...
	 */
	private int pageIndex = 1;
	/**
	 * Counts the searches, so a page that arrives after a newer search has started is dropped.
	 */
	private int searchId = 0;

	private ScrollToLoadListener scrollToLoadListener = new ScrollToLoadListener() {
		@Override
		public void onLoad() {
			// Adds the loading footer only if none is shown, then fetches the page at pageIndex.
			if (lvResult.getFooterViewsCount() == 0) {
				addLoadingFooter(lvResult);
			}
			load();
		}
	};

	/**
	 * Pages arrive here on the main thread; one that belongs to an older search (arg2 is its search
	 * id) is dropped. what 0 adds a page of the current type, or ends the paging when it holds
	 * nothing; what 1 gives the playlist in row arg1 its first videos.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A stale page from an earlier search is discarded before any adapter is touched.
			if (msg.arg2 != searchId) {
				return;
			}
			// what 0 is a result page from load; what 1 is a playlist strip from
			// loadPlayListVideos.
			switch (msg.what) {
			case 0:
				List<?> items = (List<?>) msg.obj;
				if (items != null && items.size() > 0) {
					switch (searchType) {
					case PlayList:
						// Rows are appended, so the new playlists start at the old count. Each
						// playlist gets its strip fetch with its absolute row: a count of 10 plus
						// 10 new items gives rows 10 to 19.
						int startPosition = playListAdapter.getCount();
						playListAdapter.addPlayList((List<PlayListItem>) items);
						for (int i = 0; i < items.size(); i++) {
							loadPlayListVideos(startPosition + i, ((PlayListItem) items.get(i)).getId());
						}
						break;
					case Channel:
						channelListAdapter.addChannels((List<ChannelItem>) items);
						break;
					default:
						videoListAdapter.addVideos((List<VideoItem>) items);
						break;
					}
					// Advanced only for a non-empty page, so the next load asks for the following
					// block.
					pageIndex += 10;
				} else {
					// A null or empty page means no more results: the footer is removed and the
					// listener stops asking.
					removeLoadingFooter(lvResult);
					scrollToLoadListener.setNoMore(true);
				}
				getAdapter().notifyDataSetChanged();
				// The empty view shows only when the current adapter has no rows at all.
				emptyView.setVisibility(getAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
				// Clears the busy flag set in load so the listener may ask again.
				scrollToLoadListener.setLoadingMore(false);
				// Keeps loading until at least 10 results are shown, so a short page does not
				// wait for a scroll.
				if (items != null && items.size() > 0 && getAdapter().getCount() < 10) {
					load();
				}
				break;
			case 1:
				// arg1 is the row given to loadPlayListVideos; the adapter fills that row's video
				// strip.
				playListAdapter.setPlayListVideos(msg.arg1, (List<VideoItem>) msg.obj);
				playListAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_search, null);
		// Views first, then the adapters and the keyword database, then the listeners that use
		// both.
		findViews();
		init();
		setListener();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((SimpleCursorAdapter) etKeyword.getAdapter()).changeCursor(null);
		keywordDbAdapter.close();
	}

	private void findViews() {
		etKeyword = (AutoCompleteTextView) rootView.findViewById(R.id.etKeyword);
		rgSearchType = (RadioGroup) rootView.findViewById(R.id.rgSearchType);
		btnSearch = (Button) rootView.findViewById(R.id.btnSearch);
		lvResult = (ListView) rootView.findViewById(R.id.lvResult);
		emptyView = rootView.findViewById(R.id.emptyView);
	}

	private void init() {
		keywordDbAdapter = new KeywordDbAdapter(getActivity());
		keywordDbAdapter.open();

		// The drop-down offers the remembered keywords that start with what is typed.
		SimpleCursorAdapter keywordAdapter = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_dropdown_item_1line, null, new String[] { "keyword" },
				new int[] { android.R.id.text1 }, 0);
		keywordAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Called by the drop-down's filter with the typed text, or with null when there is
				// none.
				return keywordDbAdapter.getAllPrefixKeywordEntries(constraint == null ? null : constraint.toString());
			}
		});
		keywordAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				// A picked suggestion is written back into the box as its keyword column.
				return cursor.getString(cursor.getColumnIndex("keyword"));
			}
		});
		// Suggestions appear from the first typed character.
		etKeyword.setThreshold(1);
		etKeyword.setAdapter(keywordAdapter);

		videoListAdapter = new VideoListAdapter(getActivity(), null);
		playListAdapter = new PlayListAdapter(getActivity(), PlayListAdapter.MODE_NET, null);
		channelListAdapter = new ChannelListAdapter(getActivity());
	}

	private void setListener() {
		btnSearch.setOnClickListener(this);
		// Nothing pages until the first search.
		scrollToLoadListener.setNoMore(true);
		lvResult.setOnScrollListener(scrollToLoadListener);
		lvResult.setOnItemClickListener(this);
	}

	/**
	 * Starts a new search for the typed keyword and the chosen type. An empty keyword does
	 * nothing.
	 */
	private void search() {
		keyword = etKeyword.getText().toString().trim();
		if (keyword.length() == 0) {
			return;
		}
		SysManager.hideSoftKeyBoard(getActivity());
		etKeyword.dismissDropDown();

		// The privacy preference defaults to off, so keywords are stored unless it was turned on.
		if (!PrefManager.getInstance(getActivity()).getBoolean(PrefConst.PRIVACY_MODE, false)) {
			keywordDbAdapter.insertKeywordEntry(keyword);
		}

		switch (rgSearchType.getCheckedRadioButtonId()) {
		case R.id.rbPlayList:
			searchType = Const.SearchType.PlayList;
			break;
		case R.id.rbChannel:
			searchType = Const.SearchType.Channel;
			break;
		default:
			searchType = Const.SearchType.Video;
			break;
		}
		LogUtil.d("search > " + keyword + " " + searchType);

		// Bumping the id makes every page still in flight for the old search stale.
		searchId++;
		pageIndex = 1;
		// All three adapters are emptied, so switching type leaves no old rows behind.
		videoListAdapter.clearVideos();
		playListAdapter.clearPlayList();
		channelListAdapter.clearChannels();
		emptyView.setVisibility(View.GONE);
		scrollToLoadListener.setNoMore(false);
		// The footer is added before setAdapter, which older Android versions require for a footer
		// to show.
		if (lvResult.getFooterViewsCount() == 0) {
			addLoadingFooter(lvResult);
		}
		lvResult.setAdapter(getAdapter());
		load();
	}

	private BaseAdapter getAdapter() {
		switch (searchType) {
		case PlayList:
			return playListAdapter;
		case Channel:
			return channelListAdapter;
		default:
			return videoListAdapter;
		}
	}

	/**
	 * Fetches the page at pageIndex on a worker thread and hands it to the handler.
	 */
	private void load() {
		// Marks a load as in progress so the listener does not start another one while this one
		// runs.
		scrollToLoadListener.setLoadingMore(true);
		// The id, query, type, start and sort are copied into finals, so the worker thread serves
		// this request even if a new search changes the fields meanwhile.
		final int id = searchId;
		final String q = keyword;
		final Const.SearchType type = searchType;
		final int index = pageIndex;
		// Index into ORDERBY; 0, relevance, by default.
		final int sorting = PrefManager.getInstance(getActivity()).getInt(PrefConst.SORTING, 0);

		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d("pageIndex > " + index);
				Response response;
				switch (type) {
				case PlayList:
					response = YouTubeApiManager.searchPlayLists(q, index, Const.SEARCH_RESULT_MAX);
					break;
				case Channel:
					response = YouTubeApiManager.searchChannels(q, index, Const.SEARCH_RESULT_MAX);
					break;
				default:
					// Moderate safe search, any duration, any quality.
					response = YouTubeApiManager.searchVideos(q, ORDERBY[sorting], index, Const.SEARCH_RESULT_MAX, "moderate", "", false);
					break;
				}
				// obj stays null unless data is a list, and the handler reads null as the end of
				// paging. arg2 tags the page with its search.
				Message msg = new Message();
				msg.what = 0;
				msg.arg2 = id;
				if (response.getParameter("data") instanceof List<?>) {
					msg.obj = response.getParameter("data");
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Fetches the first videos of the playlist in row position, for its strip.
	 */
	private void loadPlayListVideos(final int position, final String pid) {
		final int id = searchId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the first 10 videos, starting at 1, are fetched for the strip. A failed or
				// empty fetch sends nothing, so the row keeps no videos.
				Response response = YouTubeApiManager.searchPlayListVideos(pid, 1, 10);
				if (response.getParameter("data") instanceof List<?>) {
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = position;
					msg.arg2 = id;
					msg.obj = response.getParameter("data");
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch:
			search();
			break;
		}
	}

	/**
	 * A result goes where the same item goes in the other lists: a video to the player with the
	 * loaded results as its queue, a playlist to its screen, a channel to its screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (searchType) {
		case PlayList:
			PlayListItem playList = (PlayListItem) playListAdapter.getItem(position);
			// A playlist that reports no videos does nothing on click.
			if (playList.getSize() != 0) {
				// The count handed to the playlist screen is the number of videos already fetched
				// for the strip, or 10 when none has arrived yet.
				int index = 10;
				if (playList.getVideos().size() != 0) {
					index = playList.getVideos().size();
				}
				SysManager.gotoPlayListActivity(getActivity(), index, playList);
			}
			break;
		case Channel:
			SysManager.gotoChannelActivity(getActivity(), (ChannelItem) channelListAdapter.getItem(position));
			break;
		default:
			// The player gets a new list of the loaded videos, with the clicked row as its start
			// position.
			SysManager.gotoVideoPlayerActivity(getActivity(), position, new ArrayList<VideoItem>(videoListAdapter.getVideos()));
			break;
		}
	}
}
