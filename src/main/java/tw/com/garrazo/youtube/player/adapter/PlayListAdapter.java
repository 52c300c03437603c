/*
 * Binds a list of YouTube playlists to rows, each showing a title, a video count, a horizontal
 * strip of the playlist's videos, a sliding drawer of action buttons and, in edit mode, a
 * checkbox. Checked rows live in mapList, keyed by row position, with isSelectAll as a shortcut.
 * Each change to them reports through onCheckCallback.btnEnable whether any row is checked.
 * Tapping a strip video or the play button fetches more videos on a worker thread through load,
 * then opens the player. Scrolling a strip to its end pages in more videos through
 * loadPlayListVideos, which appends them to the row's PlayListItem on the handler's thread.
 */
package tw.com.garrazo.youtube.player.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.dialog.DialogManager;
import tw.com.garrazo.youtube.player.interfaces.OnCheckCallback;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.util.UIUtil;
import tw.com.garrazo.youtube.player.webapi.Response;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

/**
 * Also serves as the click listener for every row's drawer buttons; each button carries its row's
 * PlayListItem as its tag.
 */
public class PlayListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;

    public static final int MODE_NET_USER = 2;
    public static final int MODE_NET = 1;
    public static final int MODE_LOCAL = 3;

    private List<PlayListItem> playLists;
    /**
     * Checked rows: a row position in playLists mapped to the item that sat at that position when
     * it was checked.
     */
    private HashMap<Integer, PlayListItem> mapList;

    /**
     * Position of the row whose action drawer is open, or -1 for none; getView opens the drawer
     * only on this row and closes the others.
     */
    private int curSlidePos = -1;

    // 1->NET 2->NET_USER 3->LOCAL
    private int mode = MODE_NET;
    // 是否是編輯狀態
    private boolean isEdit = false;

    private OnCheckCallback onCheckCallback;

    /**
     * While true, every row is drawn checked whatever mapList holds; unchecking any single row
     * drops it.
     */
    private boolean isSelectAll = false;

    /**
     * Platform API level, read once; drawer position tracking runs only on Honeycomb and later.
     */
    private int SDK = 0;

    /**
     * Created in the constructor, so it posts to that thread's looper; page loads deliver their
     * results through it.
     */
    private Handler handler;

    /**
     * context must be an Activity, since getView casts it to one to call runOnUiThread.
     */
    public PlayListAdapter(Context context, int mode, OnCheckCallback onCheckCallback) {
	SDK = Build.VERSION.SDK_INT;
	this.context = context;
	this.mapList = new HashMap<Integer, PlayListItem>();
	this.playLists = new ArrayList<PlayListItem>();
	this.mode = mode;
	this.onCheckCallback = onCheckCallback;
	this.handler = new Handler();
    }

    /**
     * Entering or leaving edit mode always starts with nothing checked.
     */
    public void setEdit(boolean bEdit) {
	this.isEdit = bEdit;
	this.isSelectAll = false;
	mapList.clear();
	notifyDataSetChanged();
    }

    /**
     * Reports all selected either from the flag or when every row has been checked one by one; an
     * empty list never counts as all selected.
     */
    public boolean isSelectedAll() {
	if (isSelectAll) {
	    return isSelectAll;
	}
	if (playLists.size() == mapList.size() && playLists.size() != 0) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Toggles select-all: on refills mapList with every row at its position, off empties it; the
     * callback then enables the action button only if something is checked.
     */
    public void setSelectAll() {
	this.isSelectAll = !isSelectAll;
	if (isSelectAll) {
	    this.mapList.clear();
	    for (int i = 0; i < playLists.size(); i++) {
		mapList.put(i, playLists.get(i));
	    }
	} else {
	    this.mapList.clear();
	}

	if (mapList.size() != 0) {
	    onCheckCallback.btnEnable(true);
	} else {
	    onCheckCallback.btnEnable(false);
	}

	notifyDataSetChanged();
    }

    /**
     * mapList is empty after the clear, so the callback always receives false here.
     */
    public void clearCheck() {
	this.isSelectAll = false;
	mapList.clear();

	if (mapList.size() != 0) {
	    onCheckCallback.btnEnable(true);
	} else {
	    onCheckCallback.btnEnable(false);
	}

	notifyDataSetChanged();
    }

    /**
     * Toggles one row's check; unchecking a row also drops select-all so that row stops being
     * drawn checked.
     */
    public void setItemCheck(int pos) {
	if (mapList.containsKey(pos)) {
	    if (isSelectAll) {
		isSelectAll = false;
	    }
	    mapList.remove(pos);
	} else {
	    mapList.put(pos, playLists.get(pos));
	}

	if (mapList.size() != 0) {
	    onCheckCallback.btnEnable(true);
	} else {
	    onCheckCallback.btnEnable(false);
	}

	notifyDataSetChanged();
    }

    /**
     * Returns a new list in the map's iteration order, which need not match row order.
     */
    public List<PlayListItem> getCheckItems() {
	List<PlayListItem> items = new ArrayList<PlayListItem>();
	items.addAll(mapList.values());
	return items;
    }

    public void removeCheckFromList() {
	int size = playLists.size();
	LogUtil.d("size " + size);
	LogUtil.d("mapList " + mapList.size());
	// Walks from the end so each removal shifts only rows already visited, leaving the lower
	// checked positions pointing at their items.
	for (int i = size; i >= 0; i--) {
	    if (mapList.containsKey(i)) {
		LogUtil.d("mapList.containsKey(i)");
		playLists.remove(i);
	    }
	}
    }

    /**
     * Prepends, which pushes every existing row down by the number of inserted items.
     */
    public void insertPlayList(List<PlayListItem> playLists) {
	this.playLists.addAll(0, playLists);
    }

    public void addPlayList(List<PlayListItem> playLists) {
	this.playLists.addAll(playLists);
    }

    /**
     * A strip for a row the list no longer holds (its screen was left) is dropped.
     */
    public void setPlayListVideos(int pos, List<VideoItem> videos) {
	if (pos < this.playLists.size()) {
	    this.playLists.get(pos).setVideos(videos);
	}
    }

    /**
     * True while row pos still holds the playlist pid; the list may have been cleared or reloaded
     * since a load for it began.
     */
    public boolean holdsPlayList(int pos, String pid) {
	return pos < playLists.size() && pid.equals(playLists.get(pos).getId());
    }

    /**
     * Unlike setPlayListVideos, this assumes pos is in range; the shown caller checks with
     * holdsPlayList first.
     */
    public void addPlayListVideos(int pos, List<VideoItem> videos) {
	this.playLists.get(pos).addVideos(videos);
    }

    public void clearPlayList() {
	this.playLists.clear();
    }

    @Override
    public int getCount() {
	return playLists.size();
    }

    @Override
    public Object getItem(int position) {
	return playLists.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
	final ViewHolder holder;
	// A fresh view has its listeners wired once; they read the current row from tags set on each
	// bind below, because the view is recycled across positions.
	if (null == convertView) {
	    convertView = LayoutInflater.from(context).inflate(
		    R.layout.adapter_item_playlsit, null);

	    holder = new ViewHolder();
	    holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
	    holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
	    holder.hlvVideo = (HorizontalListView) convertView
		    .findViewById(R.id.hlvVideo);
	    holder.playListVideoAdapter = new PlayListVideoAdapter(context);
	    holder.hlvVideo.setAdapter(holder.playListVideoAdapter);
	    
	    holder.hlvVideo
		    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
				View view, final int pos, long id) {
			    LogUtil.d("click video in playlist");
			    final int start;
			    final int queueIndex;
			    int totalSize = parent.getAdapter().getCount();
			    // keep at most the last 200 videos in the player queue
			    if (totalSize > 200 && (totalSize - (pos + 1)) < 200) {
				start = totalSize - 200;
				queueIndex = pos - start;
			    }
			    else {
				start = -1;
				queueIndex = pos;
			    }
			    
			    final Dialog loading = DialogManager.loadingDialog(context);
			    loading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			    loading.show();
			    
			    new Thread(new Runnable() {
				
				@Override
				public void run() {
				    // The strip tag is set to the row's playlist on each bind outside edit mode,
				    // so this is the item shown when the tap happened.
				    PlayListItem playList = (PlayListItem) (holder.hlvVideo.getTag());
				    List<VideoItem> videos = new ArrayList<VideoItem>();
				    if (start != -1) {
					int totalSize = playList.getVideos().size();
					videos.addAll(playList.getVideos().subList(start, totalSize));
				    } else {
					videos.addAll(playList.getVideos());
				    }
				    
				    // Goes on just past the videos the strip holds (start-index is 1-based). Fetches
				    // pages of 50 until an empty page or until startIndex reaches 200.
				    int startIndex = playList.getVideos().size() + 1;
				    do {
					List<VideoItem> moreVideos = load(playList.getId(), startIndex);
					if (moreVideos.size() == 0) break;
					videos.addAll(moreVideos);
					startIndex = startIndex + Const.GET_RESULT_MAX;
					if (startIndex >= 200) break;
				    } while(true);
				    
				    // queueIndex is relative to the trimmed list, so it still points at the tapped
				    // video.
				    SysManager.gotoVideoPlayerActivity(context, queueIndex, videos);
				    loading.dismiss();
				}
			    }).start();
			}
		    });

	    holder.sdMore = (SlidingDrawer) convertView
		    .findViewById(R.id.sdMore);
	    holder.btnMore = (ImageButton) convertView
		    .findViewById(R.id.btnMore);
	    holder.btnVideos = (Button) convertView.findViewById(R.id.btnVideos);
	    holder.btnPlay = (Button) convertView.findViewById(R.id.btnPlay);
	    holder.btnRelated = (Button) convertView
		    .findViewById(R.id.btnRelated);
	    holder.btnAddto = (Button) convertView.findViewById(R.id.btnAddto);
	    holder.btnShare = (Button) convertView.findViewById(R.id.btnShare);

	    holder.btnVideos.setOnClickListener(this);
	    holder.btnPlay.setOnClickListener(this);
	    holder.btnRelated.setOnClickListener(this);
	    holder.btnAddto.setOnClickListener(this);
	    holder.btnShare.setOnClickListener(this);
	    holder.sdMore
		    .setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
			    // Recording the open row and redrawing closes the drawer on every other row, so at
			    // most one stays open.
			    holder.btnMore.setSelected(true);
			    if (SDK >= Build.VERSION_CODES.HONEYCOMB) {
				curSlidePos = (Integer) holder.sdMore
					.getTag();
				notifyDataSetChanged();
			    }
			}
		    });
	    holder.sdMore
		    .setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
			    holder.btnMore.setSelected(false);
			}
		    });
	    // Tags the drawer with its row so onDrawerOpened can record which row opened it.
	    holder.sdMore.setTag(position);
	    RelativeLayout.LayoutParams params;
	    // Drawer size and buttons depend on the mode and are set only when a view is inflated. In
	    // local mode a 132 dp drawer keeps videos and play. In NET_USER mode a 220 dp drawer also
	    // keeps add-to and share.
	    switch (mode) {
	    case MODE_LOCAL:
		params = new RelativeLayout.LayoutParams(
			UIUtil.dp2px(context, 132), UIUtil.dp2px(
				context, 44));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		holder.sdMore.setLayoutParams(params);
		holder.btnRelated.setVisibility(View.GONE);
		holder.btnAddto.setVisibility(View.GONE);
		holder.btnShare.setVisibility(View.GONE);
		break;
	    case MODE_NET_USER:
		params = new RelativeLayout.LayoutParams(
			UIUtil.dp2px(context, 220), UIUtil.dp2px(
				context, 44));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		holder.sdMore.setLayoutParams(params);
		holder.btnRelated.setVisibility(View.GONE);
		break;
	    case MODE_NET:
		break;
	    }

	    holder.layoutEdit = (RelativeLayout) convertView
		    .findViewById(R.id.layoutEdit);
	    holder.checkbox = (CheckBox) convertView
		    .findViewById(R.id.checkbox);
	    holder.checkbox
		    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			    // getView sets this tag before it calls setChecked, so the listener fired during
			    // binding updates the right row; the containsKey guard makes re-checking a checked
			    // row do nothing.
			    int pos = (Integer) holder.checkbox.getTag();
			    if (isChecked) {
				if (!mapList.containsKey(pos)) {
				    mapList.put(pos, playLists.get(pos));
				}
			    } else {
				if (isSelectAll) {
				    isSelectAll = false;
				}
				mapList.remove(pos);
			    }

			    if (mapList.size() != 0) {
				onCheckCallback.btnEnable(true);
			    } else {
				onCheckCallback.btnEnable(false);
			    }
			}
		    });

	    // Records the row this view was built for; later binds compare against it to detect
	    // recycling.
	    holder.loadPosition = position;
	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}

	final PlayListItem playList = playLists.get(position);
	holder.tvName.setText(playList.getTitle());
	holder.tvCount.setText(context.getString(R.string.video_count,
		playList.getSize()));

	// A recycled view still shows the previous row's videos, so the strip is emptied and scrolled
	// back to the start before the delayed refill below.
	if (position != holder.loadPosition) {
	    holder.playListVideoAdapter.clearVideos();
	    holder.playListVideoAdapter.notifyDataSetChanged();
	}

	if (position != holder.loadPosition)
	    holder.hlvVideo.scrollTo(0);

	LogUtil.d("playList.getVideos().size() > "
		+ playList.getVideos().size());
	LogUtil.d("playList.getSize()) > " + playList.getSize());

	// The server holds more videos than are loaded. TAG_LOADING is set to false before the scroll
	// listener is attached, because loadPlayListVideos unboxes that tag.
	if (playList.getVideos().size() < playList.getSize()) {
	    holder.playListVideoAdapter.setHasMore(true);
	    holder.hlvVideo.setTag(R.id.TAG_LOADING, false);
	    setListViewScrollListener(playList.getId(), holder.hlvVideo,
		    holder.playListVideoAdapter, position);
	} else {
	    holder.playListVideoAdapter.setHasMore(false);
	    holder.hlvVideo.setOnScrollStateChangedListener(null);
	}

	holder.loadPosition = position;

	// In edit mode the row shows the checkbox instead of the drawer, and the strip ignores
	// touches, so taps select rather than play.
	if (isEdit) {
	    holder.layoutEdit.setVisibility(View.VISIBLE);
	    holder.sdMore.setVisibility(View.INVISIBLE);
	    holder.checkbox.setTag(position);
	    if (!isSelectAll) {
		boolean bln = mapList.containsKey(position); 
		holder.checkbox.setChecked(bln);
	    } else {
		holder.checkbox.setChecked(true);
	    }
	    holder.hlvVideo.setEnabled(false);
	    holder.hlvVideo.setClickable(false);
	    holder.hlvVideo.setFocusable(false);
	    holder.hlvVideo.setFocusableInTouchMode(false);
	} else {
	    holder.layoutEdit.setVisibility(View.GONE);
	    holder.sdMore.setVisibility(View.VISIBLE);
	    holder.btnVideos.setTag(playList);
	    holder.btnPlay.setTag(playList);
	    holder.btnRelated.setTag(playList);
	    holder.btnAddto.setTag(playList);
	    holder.btnShare.setTag(playList);
	    holder.hlvVideo.setTag(playList);
	    holder.hlvVideo.setEnabled(true);
	    holder.hlvVideo.setClickable(true);
	    holder.hlvVideo.setFocusable(true);
	    holder.hlvVideo.setFocusableInTouchMode(true);
	    // On older platforms drawers are closed on every bind, since opening one records no
	    // position there.
	    if (SDK >= Build.VERSION_CODES.HONEYCOMB) {
		if (curSlidePos != position) {
		    holder.sdMore.close();
		} else {
		    try {
			// The drawer tag still holds the last bound position; if it differs or is missing, the
			// open row is reset to none.
			if (curSlidePos == (Integer) holder.sdMore.getTag()) {
			    holder.sdMore.open();
			} else {
			    curSlidePos = -1;
			}
		    } catch (Exception e) {
			curSlidePos = -1;
		    }
		}
		holder.sdMore.setTag(position);
	    } else {
		holder.sdMore.close();
	    }
	}
	// After 500 ms the strip is refilled from the playlist's videos, but only if this view still
	// shows the same row, so fast scrolling does not fill strips for rows already gone.
	handler.postDelayed(new Runnable() {

	    @Override
	    public void run() {
		if (position == holder.loadPosition) {
		    ((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			    holder.playListVideoAdapter.clearVideos();
			    holder.playListVideoAdapter
				    .addVideos(playList
					    .getVideos());
			    holder.playListVideoAdapter
				    .notifyDataSetChanged();
			}
		    });
		}
	    }
	}, 500);
	
	convertView.setTag(holder);
	return convertView;
    }

    class ViewHolder {
	public TextView tvName;
	public TextView tvCount;
	public HorizontalListView hlvVideo;
	public PlayListVideoAdapter playListVideoAdapter;

	public SlidingDrawer sdMore;
	public ImageButton btnMore;
	public Button btnVideos;
	public Button btnPlay;
	public Button btnRelated;
	public Button btnAddto;
	public Button btnShare;

	public RelativeLayout layoutEdit;
	public CheckBox checkbox;
	
	public int loadPosition = -1;
    }

    @Override
    public void onClick(View v) {
	// Every button's tag holds its row's PlayListItem, which is set only outside edit mode.
	switch (v.getId()) {
	case R.id.btnVideos: {
	    PlayListItem playList = (PlayListItem) v.getTag();
	    LogUtil.d("click videos pid >> " + playList.getId());
	    if (playList.getSize() != 0) {
		// With no videos loaded yet, 10 is passed as the count the playlist screen opens with.
		int size = 10;
		if (playList.getVideos() != null
			&& playList.getVideos().size() != 0) {
		    size = playList.getVideos().size();
		}
		SysManager.gotoPlayListActivity(context, size, playList);
	    }
	    break;
	}
	case R.id.btnPlay: {
	    final PlayListItem playList = (PlayListItem) v.getTag();
	    LogUtil.d("click play pid >> " + playList.getId());
	    if (playList.getSize() != 0) { // 可加入Dialog提示无法播放
		final Dialog loading = DialogManager.loadingDialog(context);
		loading.show();
		new Thread(new Runnable() {

		    @Override
		    public void run() {
			List<VideoItem> videos = new ArrayList<VideoItem>();
			videos.addAll(playList.getVideos());
			
			// Continues just past the loaded videos in pages of 50 (start-index is 1-based). With 10
			// loaded it fetches at 11, 61, 111 and 161, then stops at 211.
			int startIndex = videos.size() + 1;
			do {
			    List<VideoItem> moreVideos = load(playList.getId(), startIndex);
			    if (moreVideos.size() == 0) break;
			    videos.addAll(moreVideos);
			    startIndex = startIndex + Const.GET_RESULT_MAX;
			    if (startIndex >= 200) break;
			} while(true);
			    
			// Playback starts at the first video of the collected list.
			SysManager.gotoVideoPlayerActivity(context, 0, videos);
			loading.dismiss();
		    }
		}).start();
	    }
	    break;
	}
	case R.id.btnRelated: {
	    PlayListItem playList = (PlayListItem) v.getTag();
	    LogUtil.d("click related pid >> " + playList.getId());
	    SysManager.gotoRelatePlayListActivity(context, playList);
	    break;
	}
	case R.id.btnAddto: {
	    PlayListItem playList = (PlayListItem) v.getTag();
	    LogUtil.d("click add to pid >> " + playList.getId());
	    SysManager.addBookmarkPlayList(context, playList);
	    break;
	}
	case R.id.btnShare: {
	    PlayListItem playList = (PlayListItem) v.getTag();
	    LogUtil.d("click share pid >> " + playList.getId());
	    SysManager.sharePlayList(context, playList);
	    break;
	}
	}
    }

    /**
     * Fetches one page starting at the 1-based index start. Returns an empty list when the
     * response carries no list under data, and that empty result ends the callers' loops.
     */
    private List<VideoItem> load(String pid, int start) {
    	Response rspVideos = YouTubeApiManager.searchPlayListVideos(pid, start, Const.GET_RESULT_MAX);
    	List<VideoItem> videos = new ArrayList<VideoItem>();
    	if (rspVideos.getParameter("data") != null
    		&& rspVideos.getParameter("data") instanceof List) {
    	    videos = (List<VideoItem>) rspVideos.getParameter("data");
    	}
    	return videos;
        }
    
    private void setListViewScrollListener(final String pid,
	    final HorizontalListView hlvVideo,
	    final PlayListVideoAdapter playListVideoAdapter, final int position) {
	LogUtil.d("set scroll listener");
	hlvVideo.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener() {

	    @Override
	    public void onScrollStateChanged(ScrollState scrollState) {
		// Loads only when scrolling stops with the last adapter item visible.
		if (scrollState == ScrollState.SCROLL_STATE_IDLE) {
		    int lastItemPosition = hlvVideo.getLastVisiblePosition();
		    if ((lastItemPosition + 1) == playListVideoAdapter
			    .getCount()) {
			LogUtil.e("load data");
			loadPlayListVideos(pid, hlvVideo,
				playListVideoAdapter, position);
		    }
		}
	    }
	});
    }

    private void loadPlayListVideos(String pid, HorizontalListView hlvVideo,
	    PlayListVideoAdapter playListVideoAdapter, int position) {
	// The TAG_LOADING flag keeps a second load for the same strip from starting while one is
	// running.
	boolean isLoading = (Boolean) hlvVideo
		.getTag(R.id.TAG_LOADING);
	if (!isLoading) {
	    hlvVideo.setTag(R.id.TAG_LOADING, true);
	    String authToken = PrefManager.getInstance(context).getString(
		    PrefConst.AUTHTOKEN, null);
	    int loginMode = PrefManager.getInstance(context).getInt(
		    PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
	    // The strip adapter's current count is used as the start index of the next page.
	    int count = playListVideoAdapter.getCount();
	    loadPlayListVideos(hlvVideo, position, count, pid, authToken,
		    loginMode, playListVideoAdapter);
	} else {
	    LogUtil.d("position loading >> " + position);
	}
    }

    /**
     * Calls getMyPlayListVideos on a worker thread and hands the outcome to the handler's thread.
     */
    protected void loadPlayListVideos(final HorizontalListView hlvVideo,
	    final int position, final int index, final String pid,
	    final String authToken, final int loginMode,
	    final PlayListVideoAdapter playListVideoAdapter) {
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		LogUtil.d("loadPlayListVideos > " + pid);
		Response rspVideos = YouTubeApiManager.getMyPlayListVideos(pid,
			index, authToken, loginMode);
		if (rspVideos.getParameter("data") != null
			&& rspVideos.getParameter("data") instanceof List) {
		    // If the playlist list was emptied meanwhile, the strip is only told there is nothing
		    // more to load.
		    if (playLists == null || playLists.size() == 0) {
			handler.post(new Runnable() {

			    @Override
			    public void run() {
				playListVideoAdapter.setHasMore(false);
				playListVideoAdapter.notifyDataSetChanged();
			    }
			});
		    } else {
			final List<VideoItem> videos = (List<VideoItem>) rspVideos
				.getParameter("data");
			handler.post(new Runnable() {

			    @Override
			    public void run() {
				// Appended only if the row still holds this playlist.
				if (holdsPlayList(position, pid)) {
				    addPlayListVideos(position, videos);
				}
				notifyDataSetChanged();
			    }
			});
			// Skips the flag reset below: notifyDataSetChanged rebinds the rows, and getView sets
			// TAG_LOADING back to false while the playlist still has more videos.
			return;
		    }
		} else {
		    handler.post(new Runnable() {

			@Override
			public void run() {
			    playListVideoAdapter.setHasMore(false);
			    playListVideoAdapter.notifyDataSetChanged();
			}
		    });
		}
		// Reached when the response held no videos or the list was emptied, which frees the strip
		// for another load.
		hlvVideo.setTag(R.id.TAG_LOADING, false);
	    }
	}).start();
    }
}
