/*
 * Shows one channel's profile, video count and playlist count, plus two tabbed lists: the
 * channel's uploaded videos and its playlists. Worker threads fetch each list a page at a time,
 * reading the auth token and login mode from preferences for each request. Each batch goes to the
 * main-thread handler, which appends it to the matching adapter. Every playlist batch then starts
 * one thread per playlist to fetch that playlist's preview videos. The page indexes videoIndex and
 * playListIndex are shared by the scroll listeners and those threads. In edit mode, set from the
 * options menu and left by Back, clicks toggle checks and a bottom bar acts on the checked items;
 * otherwise a click opens the player or the playlist screen.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.adapter.PlayListAdapter;
import tw.com.garrazo.youtube.player.adapter.VideoListAdapter;
import tw.com.garrazo.youtube.player.dialog.DialogManager;
import tw.com.garrazo.youtube.player.imageloader.ImageLoader;
import tw.com.garrazo.youtube.player.interfaces.InsertCallback;
import tw.com.garrazo.youtube.player.interfaces.OnCheckCallback;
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
 * Needs a ChannelItem argument stored under Const.CHANNEL, so create it through newInstance; init
 * reads that argument when the view is built, before anything else touches channel.
 */
public class ChannelFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;

    private TextView tvPlayListCount;
    private TextView tvVideoCount;
    private TextView tabVideo;
    private TextView tabPlayList;
    private ListView lvVideo;
    private ListView lvPlayList;
    private Button btnSubscription;
    private Button btnSelectAll;
    private Button btnAddto;
    private Button btnDelete;
    private View vDivider;
    private LinearLayout layoutAD;
    private LinearLayout layoutEdit;

    /**
     * These values double as handler arg1 codes and as the tab that setLoading updates.
     */
    private final int TAB_VIDEO = 1;
    private final int TAB_PLAYLIST = 2;
    /**
     * Never a tab: it only tags handler messages that carry one playlist's preview videos, and
     * those messages put the playlist's adapter position in arg2.
     */
    private final int TAB_VIDEOS_IN_PLAYLIST = 3;

    private ImageView ivProfile;
    private ChannelItem channel;

    private PlayListAdapter playListAdapter;
    private VideoListAdapter videoListAdapter;

    /**
     * This is the 1-based start index of the next playlist page. Each successful load adds 10, so
     * requests start at 1, 11, 21, and so on.
     */
    private int playListIndex = 1;
    /**
     * This is the 1-based start index of the next upload page, advanced by 10 per successful
     * batch. The video click handler reads it to fetch further pages, but does not change it.
     */
    private int videoIndex = 1;

    /**
     * When true, item clicks toggle checks instead of opening a screen, and Back leaves edit mode;
     * switchEdit is the only place that flips it, keeping both adapters and both bottom bars in
     * step.
     */
    private boolean isEdit = false;

    /**
     * Set only by setTabStatus, which is only called with TAB_VIDEO or TAB_PLAYLIST; the
     * select-all, add-to and options-menu logic branch on it.
     */
    private int tabType = TAB_VIDEO;
    /**
     * Both adapters report through this when their checks change. It enables or disables add-to
     * and delete together. The label reads deselect only when the flag is true and the current
     * tab's adapter says all items are selected.
     */
    private OnCheckCallback onCheckCallback = new OnCheckCallback() {
        @Override
        public void btnEnable(boolean enable) {
            btnAddto.setEnabled(enable);
            btnDelete.setEnabled(enable);
            switch(tabType){
                case TAB_VIDEO:
                    if(enable && videoListAdapter.isSelectedAll()){
                        btnSelectAll.setText(R.string.edit_btn_deselectadd);
                    }else{
                        btnSelectAll.setText(R.string.edit_btn_selectadd);
                    }

                    break;
                case TAB_PLAYLIST:
                    if(enable && playListAdapter.isSelectedAll()){
                        btnSelectAll.setText(R.string.edit_btn_deselectadd);
                    }else{
                        btnSelectAll.setText(R.string.edit_btn_selectadd);
                    }

                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        playListAdapter.clearPlayList();
        videoListAdapter.clearVideos();
    }

    public static ChannelFragment newInstance(ChannelItem channel){
        // The channel must be non-null, since its id is read for the log before it is stored.
        // Putting it in the arguments bundle lets the fragment rebuild it after recreation.
        LogUtil.d("channel > " + channel.getId());

        ChannelFragment fragment = new ChannelFragment();
        Bundle b = new Bundle();
        b.putSerializable(Const.CHANNEL, channel);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Fetches one page of the channel's uploads synchronously, so it must run off the main thread.
     * It returns an empty list when the response's data is missing or not a List. Callers
     * therefore cannot tell a failed request from the end of the uploads.
     */
    private List<VideoItem> load(int index){
        String authToken = PrefManager.getInstance(getActivity()).getString(PrefConst.AUTHTOKEN, null);
        int loginMode = PrefManager.getInstance(getActivity()).getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
        Response response = YouTubeApiManager.getUserUploadVideos(channel.getId(), loginMode, index, authToken);

        List<VideoItem> videos = new ArrayList<>();
        //if response is OK
        if(response.getParameter("data") != null && response.getParameter("data") instanceof List){
            videos = (List<VideoItem>)response.getParameter("data");
        }

        return videos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Order matters: findViews binds the widgets, init needs them to build the adapters and
        // start both first loads, and setListener needs the adapters and listeners in place;
        // setHasOptionsMenu lets onCreateOptionsMenu run for this fragment.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_channel, null);
        findViews();
        init();
        setListener();

        // When ads are enabled, the banner is hidden if it fails to load and shown once it loads.
        if (Const.ADMODE) {
            adView = (AdView) rootView.findViewById(R.id.ad);
            adView.loadAd(new AdRequest.Builder().build());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });

        }

        return rootView;
    }

    /**
     * Shows the video list's loading footer, then fetches the next page; loadVideos marks the
     * listener as loading, which onCreateOptionsMenu reads to keep the empty view hidden.
     */
    private ScrollToLoadListener videoScrollToLoadListener = new ScrollToLoadListener() {
        @Override
        public void onLoad() {
            setLoading(true, TAB_VIDEO);
            loadVideos();
        }
    };

    /**
     * Same as the video listener, for the playlist list and its page index.
     */
    private ScrollToLoadListener playListScrollToLoadListener = new ScrollToLoadListener() {
        @Override
        public void onLoad() {
            setLoading(true, TAB_PLAYLIST);
            loadPlayList();
        }
    };

    /**
     * Outside edit mode, plays the clicked video in a queue of at most about 200 items taken from
     * the clicked position onward, topped up with further pages when too few are loaded.
     */
    private AdapterView.OnItemClickListener videoItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
            if(isEdit){
                videoListAdapter.setItemCheck(position);
            }else{

                // The total is the count stored in the ChannelItem, not the total a later response
                // writes into the video count label.
                int total = channel.getCount();
                int removeSize = -1;
                int pos = position;

                // The queue is trimmed only when the channel has more than 200 videos and fewer
                // than 200 follow the click. With total 250 and position 100: 250 - 101 = 149 <
                // 200, so removeSize = 50 and pos = 50. With total 250 and position 10: 239 is not
                // below 200, so no trim and pos stays 10.
                if(total > 200 && total - (position+1) < 200){

                    removeSize = total - 200;

                    pos -=removeSize;
                }

                final int queueIndex = pos;
                final int removeStartIndex = removeSize;

                // The dialog covers the wait for extra pages. The worker thread dismisses it once
                // the player has been started.
                final Dialog loading = DialogManager.loadingDialog(getActivity());
                loading.show();
                // Kept here: the fragment may be detached (e.g. by rotation) before the pages come.
                final Activity activity = getActivity();
                // Copied here, on the main thread: leaving the channel clears the adapter's videos.
                final List<VideoItem> videos = new ArrayList<>();

                // With a trim, the queue is the loaded items from removeStartIndex to the end, so
                // queueIndex is still the clicked item's index inside it. Without a trim, every
                // loaded item is taken and queueIndex equals position.
                if(removeStartIndex !=-1){
                    int loaded = videoListAdapter.getVideos().size();
                    videos.addAll(videoListAdapter.getVideos().subList(removeStartIndex, loaded));
                }else{
                    videos.addAll(videoListAdapter.getVideos());

                }

                // Runs on its own thread because load makes blocking network calls.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        //取得最後讀取的index last row
                        int index = videoIndex;
                        List<VideoItem> page = null;
                        // This tops the list up to at least 200 items by fetching further pages
                        // from the current videoIndex. It stops early on the first empty page,
                        // because load() returns an empty list on any failure. The local index
                        // moves just past each page, and videoIndex itself is never advanced here.
                        while(videos.size() < 200 && (page = load(index)).size() != 0){
                            videos.addAll(page);
                            index += page.size();
                        }
                        // The activity captured on the main thread is used here, with queueIndex
                        // pointing at the clicked video inside the filled queue.
                        SysManager.gotoVideoPlayerActivity(activity, queueIndex, videos);
                        loading.dismiss();
                    }
                }).start();
            }

        }
    };

    /**
     * Outside edit mode, opens the clicked playlist's screen; in edit mode, toggles its check.
     */
    private AdapterView.OnItemClickListener playListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
            if(isEdit){
                playListAdapter.setItemCheck(position);
            }else{
                final PlayListItem playList = (PlayListItem) playListAdapter.getItem(position);

                // A playlist reporting size 0 is not opened.
                if(playList.getSize() == 0){
                    return;
                }
                // The index passed on is the number of preview videos already fetched for this row
                // by loadPlayListVideos, or 10 when none have arrived yet.
                int index = 10;
                if(playList.getVideos() != null && playList.getVideos().size() != 0 ){
                    index = playList.getVideos().size();
                }
                SysManager.gotoPlayListActivity(getActivity(), index, playList);
            }

        }
    };

    /**
     * One onClick method serves the tabs and the edit bar buttons; the lists get their own scroll
     * and item listeners.
     */
    private void setListener() {
        tabVideo.setOnClickListener(this);
        tabPlayList.setOnClickListener(this);
        btnSubscription.setOnClickListener(this);
        lvVideo.setOnScrollListener(videoScrollToLoadListener);
        lvVideo.setOnItemClickListener(videoItemClick);
        lvPlayList.setOnScrollListener(playListScrollToLoadListener);
        lvPlayList.setOnItemClickListener(playListItemClick);

        btnSelectAll.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnAddto.setOnClickListener(this);
    }

    /**
     * Must run after findViews, since it fills the labels and sets the adapters on the lists. The
     * video label starts from the channel's stored count and the playlist label from 0; a response
     * carrying a total replaces either one.
     */
    private void init() {

        channel = (ChannelItem)getArguments().getSerializable(Const.CHANNEL);

        // Both adapters share onCheckCallback, so the edit bar follows whichever list's checks
        // change.
        playListAdapter = new PlayListAdapter(getActivity(), PlayListAdapter.MODE_NET_USER, onCheckCallback);
        videoListAdapter = new VideoListAdapter(getActivity(), onCheckCallback);
        lvPlayList.setAdapter(playListAdapter);
        lvVideo.setAdapter(videoListAdapter);
        setTabStatus(TAB_VIDEO);

        tvVideoCount.setText(getString(R.string.video_count, channel.getCount()));
        tvPlayListCount.setText(getString(R.string.playlist_count, 0));
        ImageLoader.getInstance(getActivity()).DisplayImage(channel.getThumbnailUrl(), ivProfile);
        loadPlayList();
        loadVideos();

    }

    /**
     * run as background thread to laod user's video infinitely
     */
    private void loadVideos() {

        // Set before the thread starts, so onCreateOptionsMenu sees a load in progress and keeps
        // the empty view hidden during the request.
        videoScrollToLoadListener.setLoadingMore(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("load videoIndex > " + videoIndex);

                String authToken = PrefManager.getInstance(getActivity()).getString(PrefConst.AUTHTOKEN, null);
                int loginMode = PrefManager.getInstance(getActivity()).getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
                Response response = YouTubeApiManager.getUserUploadVideos(channel.getId(), loginMode, videoIndex, authToken);

                // Once the fragment is detached, the response is dropped here without updating the
                // label or the list.
                if (isAdded()) {

                    // The response's total replaces the label's count; the text change is posted
                    // to the main thread because views may only be touched there.
                    if (response.getParameter("total") != null) {
                        final int total = (Integer) response.getParameter("total");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tvVideoCount.setText(getString(R.string.video_count, total));
                            }
                        });
                    }

                    //if response is OK
                    if (response.getParameter("data") != null && response.getParameter("data") instanceof List) {

                        // The list is handed to the handler as it is. The handler appends it to
                        // the video adapter on the main thread.
                        List<VideoItem> videos = (List<VideoItem>) response.getParameter("data");
                        Message msg = new Message();
                        msg.what = NOTIFY_ADAPTER;
                        msg.arg1 = TAB_VIDEO;
                        msg.obj = videos;

                        handler.sendMessage(msg);
                        // videoIndex is advanced on the worker thread right after the batch is
                        // posted, before the next load reads it; playListIndex likewise.
                        videoIndex += 10;

                        //如果 這次搜尋的東西加上 adapter的資料量 小與10筆, 進行下一次的搜尋
                        if (videoListAdapter.getCount() + videos.size() < 10) {
                            // Example: the adapter holds 0 and this batch has 4, so 0 + 4 = 4 <
                            // 10, and another page is requested at once from videoIndex 11.
                            loadVideos();
                            // The chained load clears the flag when it ends.
                            return;
                        }

                    } else {
                        // A response with no list ends paging for this tab. The footer is removed
                        // and the listener is marked as having no more, whatever the cause.
                        LogUtil.d("no more data");
                        setLoading(false, TAB_VIDEO);
                        videoScrollToLoadListener.setNoMore(true);
                    }

                    videoScrollToLoadListener.setLoadingMore(false);
                }

            }
        }).start();
    }

    /**
     * run as background thread to laod user's play list infinitely
     */
    private void loadPlayList() {
        playListScrollToLoadListener.setLoadingMore(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("load playListIndex > " + playListIndex);

                String authToken = PrefManager.getInstance(getActivity()).getString(PrefConst.AUTHTOKEN, null);
                int loginMode = PrefManager.getInstance(getActivity()).getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
                // The index comes after the token here, unlike getUserUploadVideos, where it comes
                // before.
                Response response = YouTubeApiManager.getUserPlayList(channel.getId(), loginMode, authToken, playListIndex);

                // This path has no isAdded check before posting. The posted runnable checks
                // isAdded before it touches the label.
                if (response.getParameter("total") != null) {
                    final int total = (Integer) response.getParameter("total");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isAdded())
                                tvPlayListCount.setText(getString(R.string.playlist_count, total));

                        }
                    });
                }

                //成功 有資料
                if (response.getParameter("data") != null && response.getParameter("data") instanceof List) {

                    // On the main thread, each batch also starts one preview fetch for every
                    // playlist in it.
                    List<PlayListItem> playLists = (List<PlayListItem>) response.getParameter("data");
                    Message msg = new Message();
                    msg.what = NOTIFY_ADAPTER;
                    msg.arg1 = TAB_PLAYLIST;
                    msg.obj = playLists;

                    handler.sendMessage(msg);
                    // Advanced here, before the next load reads it.
                    playListIndex += 10;

                    //如果 這次搜尋的東西加上 adapter的資料量 小與10筆, 進行下一次的搜尋
                    if (playListAdapter.getCount() + playLists.size() < 10) {
                        // Example: the adapter holds 3 and this batch has 2, so 3 + 2 = 5 < 10,
                        // and the next page is requested at once from playListIndex + 10.
                        loadPlayList();
                        // The chained load clears the flag when it ends.
                        return;
                    }

                } else {
                    // An empty or failed response ends playlist paging in the same way as for
                    // videos.
                    LogUtil.d("no more data");
                    setLoading(false, TAB_PLAYLIST);
                    playListScrollToLoadListener.setNoMore(true);
                }

                playListScrollToLoadListener.setLoadingMore(false);
            }
        }).start();
    }

    /**
     * Both lists get a loading footer up front, matching the first loads that init starts. Delete
     * and the divider start hidden, and add-to starts disabled until onCheckCallback enables it.
     */
    private void findViews(){
        emptyView = rootView.findViewById(R.id.emptyView);
        ivProfile = (ImageView)rootView.findViewById(R.id.ivProfile);
        btnSubscription = (Button)rootView.findViewById(R.id.btnSubscription);
        tvPlayListCount = (TextView)rootView.findViewById(R.id.tvPlaylist);
        tvVideoCount = (TextView)rootView.findViewById(R.id.tvVideos);
        tabVideo= (TextView)rootView.findViewById(R.id.tabVidoe);
        tabPlayList = (TextView)rootView.findViewById(R.id.tabPlayList);
        lvVideo = (ListView)rootView.findViewById(R.id.lvVideo);
        lvPlayList = (ListView)rootView.findViewById(R.id.lvPlayList);

        addLoadingFooter(lvPlayList);
        addLoadingFooter(lvVideo);

        layoutEdit = (LinearLayout) rootView.findViewById(R.id.layoutEdit);
        layoutAD = (LinearLayout) rootView.findViewById(R.id.layoutAD);
        btnSelectAll = (Button)rootView.findViewById(R.id.btnSelectAll);
        btnDelete = (Button)rootView.findViewById(R.id.btnDelete);
        btnAddto = (Button)rootView.findViewById(R.id.btnAddto);
        vDivider = rootView.findViewById(R.id.vDivider);

        btnDelete.setVisibility(View.GONE);
        vDivider.setVisibility(View.GONE);
        btnAddto.setEnabled(false);
    }

    /**
     * Shows exactly one of the two lists and marks its tab. Any value other than TAB_PLAYLIST
     * falls to the video branch. The select-all label is recomputed from the new tab's adapter so
     * it reflects that list's checks, not those of the previous tab.
     */
    private void setTabStatus(int tab){
        tabType = tab;

        tabVideo.setSelected(false);
        tabPlayList.setSelected(false);
        switch(tab){
            case TAB_PLAYLIST:
                tabPlayList.setSelected(true);
                lvPlayList.setVisibility(View.VISIBLE);
                lvVideo.setVisibility(View.GONE);
                if(playListAdapter.isSelectedAll()){
                    btnSelectAll.setText(R.string.edit_btn_deselectadd);
                }else{
                    btnSelectAll.setText(R.string.edit_btn_selectadd);
                }

                break;
            case TAB_VIDEO:
            default:
                tabVideo.setSelected(true);
                lvVideo.setVisibility(View.VISIBLE);
                lvPlayList.setVisibility(View.GONE);
                if(videoListAdapter.isSelectedAll()){
                    btnSelectAll.setText(R.string.edit_btn_deselectadd);
                }else{
                    btnSelectAll.setText(R.string.edit_btn_selectadd);
                }
                break;
        }
    }

    /**
     * Fetches the first page (index 1) of one playlist's videos for the row at position and posts
     * it with arg2 set to that position. isAdded is checked before the request and again after it,
     * because the network call can outlast the fragment.
     */
    private void loadPlayListVideos(final int position, final String pid, final String authToken, final int loginMode){
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("loadPlayListVideos");
                if(isAdded()){
                    Response response = YouTubeApiManager.getMyPlayListVideos(pid, 1, authToken, loginMode);

                    if(response.getParameter("data") != null && response.getParameter("data") instanceof List){
                        List<VideoItem> videos = (List<VideoItem>)response.getParameter("data");

                        if(isAdded()){
                            Message msg = new Message();
                            msg.what = NOTIFY_ADAPTER;
                            msg.arg1 = TAB_VIDEOS_IN_PLAYLIST;
                            msg.arg2 = position;
                            msg.obj = videos;

                            handler.sendMessage(msg);
                        }


                    }
                }
            }
        }).start();
    }

    /**
     * A Handler built with no looper binds to the thread that creates the fragment, so the
     * fragment must be created on the main thread for these adapter and view updates to run there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case NOTIFY_ADAPTER:
                    LogUtil.d("handler msg what NOTIFY_ADAPTER");
                    switch(msg.arg1){
                        case TAB_PLAYLIST:

                            // Read once per playlist batch and passed to every preview fetch
                            // started below.
                            String authToken = PrefManager.getInstance(getActivity()).getString(PrefConst.AUTHTOKEN, null);
                            int loginMode= PrefManager.getInstance(getActivity()).getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);

                            // Captured before the append, so startPosition + i is the adapter
                            // position of the i-th new playlist. With 5 rows already there and a
                            // batch of 3, the preview fetches target positions 5, 6 and 7.
                            int startPosition = playListAdapter.getCount();

                            List<PlayListItem> playLists = (List<PlayListItem>) msg.obj;
                            if(playLists != null && playLists.size() > 0){
                                playListAdapter.addPlayList(playLists);
                            }
                            playListAdapter.notifyDataSetChanged();

                            // Starts one thread per playlist in the batch, each posting back as
                            // TAB_VIDEOS_IN_PLAYLIST with its row position.
                            for(int i=0 ; i < playLists.size();i++){
                                loadPlayListVideos(startPosition + i, playLists.get(i).getId(), authToken, loginMode);
                            }
                            break;

                        case TAB_VIDEOS_IN_PLAYLIST:
                            int position = msg.arg2;

                            List<VideoItem> videos = (List<VideoItem>) msg.obj;
                            if(videos != null && videos.size() > 0)
                                playListAdapter.setPlayListVideos(position, videos);

                            // The list is redrawn only when the updated row lies within the
                            // visible range, which saves a full refresh for every off-screen
                            // preview that arrives.
                            int first = lvPlayList.getFirstVisiblePosition();
                            int last = lvPlayList.getLastVisiblePosition();

                            //if position is visible, notify data change
                            if(first <= position && position <= last)
                                playListAdapter.notifyDataSetChanged();
                            break;
                        // TAB_VIDEO batches from loadVideos land here and are appended to the
                        // video adapter.
                        default:
                            List<VideoItem> channelVideos = (List<VideoItem>) msg.obj;
                            if (channelVideos != null && channelVideos.size() > 0) {
                                videoListAdapter.addVideos(channelVideos);
                            }
                            videoListAdapter.notifyDataSetChanged();
                            break;
                    }
                    break;
                case NOTIFY_LOADING:
                    LogUtil.d("handler msg what NOTIFY_LOADING");
                    // obj is the Boolean that setLoading boxed, and arg1 names the list whose
                    // footer changes.
                    boolean isLoading = (boolean)msg.obj;

                    switch(msg.arg1){
                        case TAB_VIDEO:
                            if (isLoading) {
                                // A footer is added only when the list has none, so repeated
                                // scroll loads don't stack footers; findViews added the first one.
                                if(lvVideo.getFooterViewsCount() == 0){
                                    addLoadingFooter(lvVideo);
                                }
                            } else {
                                removeLoadingFooter(lvVideo);

                            }
                            break;
                        case TAB_PLAYLIST:
                            if (isLoading) {
                                if(lvPlayList.getFooterViewsCount() == 0){
                                    addLoadingFooter(lvPlayList);
                                }
                            } else {
                                removeLoadingFooter(lvPlayList);
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Safe to call from any thread, since it only sends a message; the footer itself changes on
     * the handler's thread.
     */
    private void setLoading(boolean isLoading, int tab){

        LogUtil.d("setLoading > " + isLoading);

        Message msg = new Message();
        msg.what = NOTIFY_LOADING;
        msg.obj = isLoading;
        msg.arg1 = tab;
        handler.sendMessage(msg);


    }

    @Override
    public void onClick(View view) {

        switch(view.getId()){
            case R.id.btnAddto:
                // Add-to acts on the visible tab's checked items. Checked videos go to
                // DialogManager's add dialog, and checked playlists are bookmarked through
                // SysManager.
                if(tabType == TAB_VIDEO){
                    DialogManager.addVideoToDialog(
                            getActivity(),
                            videoListAdapter.getCheckItems(),
                            new InsertCallback() {
                                @Override
                                public void insertFinish(boolean finish) {
                                    //XXX operation complete cleanup
                                    videoListAdapter.clearCheck();
                                    videoListAdapter.notifyDataSetChanged();
                                    playListAdapter.clearCheck();
                                    playListAdapter.notifyDataSetChanged();
                                }
                            });
                }else if(tabType == TAB_PLAYLIST){
                    SysManager.addBookmarkPlayList(
                            getActivity(),
                            playListAdapter.getCheckItems(),
                            new InsertCallback() {
                                @Override
                                public void insertFinish(boolean finish) {
                                    //XXX operation complete cleanup
                                    videoListAdapter.clearCheck();
                                    videoListAdapter.notifyDataSetChanged();
                                    playListAdapter.clearCheck();
                                    playListAdapter.notifyDataSetChanged();
                                }
                            });
                }
                break;
            case R.id.tabVidoe:
                setTabStatus(TAB_VIDEO);
                // Rebuilds the options menu so the edit item and the empty view follow the newly
                // shown list.
                getActivity().supportInvalidateOptionsMenu();
                break;

            case R.id.tabPlayList:
                setTabStatus(TAB_PLAYLIST);
                getActivity().supportInvalidateOptionsMenu();
                break;

            case R.id.btnSelectAll:
                LogUtil.d("btnSelectAll");
                // Select-all acts only on the visible tab's adapter.
                switch(tabType){
                    case TAB_VIDEO:
                        videoListAdapter.setSelectAll();
                        break;
                    case TAB_PLAYLIST:
                        playListAdapter.setSelectAll();
                        break;
                }


                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);

        // Shown with items: list visible and empty view hidden. Empty with no load in flight:
        // empty view shown and edit mode left. Empty while loading: nothing changes.
        MenuItem menuItem = menu.findItem(R.id.action_edit);

        if(tabType == TAB_VIDEO){
            // The null check skips the update when the menu is built before init has created the
            // adapters.
            if(videoListAdapter != null){
                if (videoListAdapter.getCount() != 0) {
                    menuItem.setVisible(true);
                    lvVideo.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else if(!videoScrollToLoadListener.loadingMore) {
                    menuItem.setVisible(false);
                    lvVideo.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    // Edit mode is left here because the hidden edit item would leave no menu way
                    // out of it.
                    if(isEdit){
                        switchEdit();
                    }
                }

            }

        }else if(tabType == TAB_PLAYLIST){

            if(playListAdapter != null){

                if (playListAdapter.getCount() != 0) {
                    menuItem.setVisible(true);
                    lvPlayList.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else if(!playListScrollToLoadListener.loadingMore) {
                    menuItem.setVisible(false);
                    lvPlayList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    if(isEdit){
                        switchEdit();
                    }
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcess = false;

        // Only the edit item is handled here; any other item goes to the base class.
        if (item.getItemId() == R.id.action_edit) {
            switchEdit();
            isProcess = true;
        }else{
            isProcess = super.onOptionsItemSelected(item);
        }

        return isProcess;
    }

    /**
     * Both adapters get the same flag whatever the tab, so switching tabs keeps edit mode. The ad
     * bar and the edit bar swap visibility.
     */
    private void switchEdit(){
        isEdit = !isEdit;
        videoListAdapter.setEdit(isEdit);
        playListAdapter.setEdit(isEdit);
        layoutAD.setVisibility(isEdit? View.GONE : View.VISIBLE);
        layoutEdit.setVisibility(isEdit? View.VISIBLE : View.GONE );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isProcess = false;

        // Back while editing is consumed to leave edit mode. Any other key, or Back outside edit
        // mode, goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && isEdit) {
            switchEdit();
            isProcess=true;
        }
        else {
            isProcess = super.onKeyDown(keyCode, event);
        }

        return isProcess;
    }


}
