/*
 * Plays a list of YouTube videos in a player fragment and shows the current video's details,
 * related videos, comments and the playing list under four tabs. The list comes from the launching
 * intent, checked in this order: a data URI link, a shared text link, a resume flag, then
 * serialized videos or a single video. A link yields either a video id, whose detail is fetched
 * and then played, or a playlist id, whose pages are fetched in the background. Worker threads
 * call the web API and post their results to the handler, which changes adapters and the list on
 * the UI thread. The fields video, videos and nowIndex are shared by those threads. Global holds
 * state that outlives the activity: the media player, the shuffle order, the screen size and the
 * foreground flag.
 */
package tw.com.garrazo.youtube.player.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.ocpsoft.prettytime.PrettyTime;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.Global;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.adapter.PlayerVideoListAdapter;
import tw.com.garrazo.youtube.player.adapter.VideoCommentAdapter;
import tw.com.garrazo.youtube.player.adapter.VideosGalleryAdapter;
import tw.com.garrazo.youtube.player.db.DBManager;
import tw.com.garrazo.youtube.player.dialog.DialogManager;
import tw.com.garrazo.youtube.player.fragment.BasePlayerFragment;
import tw.com.garrazo.youtube.player.fragment.PlayerFragment;
import tw.com.garrazo.youtube.player.fragment.PlayerV14Fragment;
import tw.com.garrazo.youtube.player.imageloader.ImageLoader;
import tw.com.garrazo.youtube.player.listener.ScrollToLoadListener;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.util.TimeUtil;
import tw.com.garrazo.youtube.player.webapi.Response;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.ChannelItem;
import tw.com.garrazo.youtube.player.webapi.item.CommentItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class PlayerActivity extends ActionBarActivity implements OnClickListener {
	private final String TAG = "Player";
	private LinearLayout layoutAuthor;
	private ImageView ivProfile;
	private TextView tvAuthorName, tvContent, tvTitle, tvUploadTime, tvViewCount;
	private Button btnLike, btnDislike;
	private Button btnAbout, btnRelate, btnComment, btnPlayList;
	private View playerAbout, emptyView;
	private ListView lvRelate, lvNowPlaying, lvComment;
	private PlayerVideoListAdapter relateVideoAdapter, playingAdapter;
	private VideoCommentAdapter videoCommentAdapter;
	private VideosGalleryAdapter galleryAdapter;
	private Gallery gList;
	private AdView adView;
	private LinearLayout layoutAD, layoutGallery;
	private TextView tvVideoTitle;

	private Global global;
	/**
	 * The video being shown. Worker threads in loadVideoDetail write it, and UI code and the other
	 * loaders read it. Set it before calling setActionBarTitle or either loadVideoDetail.
	 */
	private VideoItem video;
	/**
	 * Uploader channel from the most recent lookup. It is null when the lookup returned no data,
	 * and then a tap on the author row does nothing.
	 */
	private ChannelItem channel;
	/**
	 * One-based start indexes of the next related and comment pages. Each page that loads adds 10,
	 * and resetRelateAndComment sets both back to 1 for a new video.
	 */
	private int relateIndex = 1, commentIndex = 1;

	/**
	 * The playing list. nowIndex indexes into it, and gallery and playing-list positions map onto
	 * it one to one. LOAD_PLAYLIST refills it in place, while intents may replace the object.
	 */
	public List<VideoItem> videos = new ArrayList<VideoItem>();
	/**
	 * Position in videos of the current video, not its position in the shuffle order.
	 */
	public int nowIndex = 0;
	/**
	 * Created by the first playVideo call and reused after that, so the fragment arguments carry
	 * only the first video.
	 */
	private BasePlayerFragment playerFragment;
	/**
	 * The tab last chosen. The handler calls setTab with it after every adapter refresh, so the
	 * comment tab can swap its empty view for the list once comments arrive.
	 */
	private PlayerTab playerTab;

	/**
	 * msg.what value for a fetched playlist. It must differ from NOTIFY_ADAPTER and the two
	 * loading codes (0, 1 and 2).
	 */
	protected static final int LOAD_PLAYLIST = 3;

	/**
	 * The notification is cancelled only when no media player is left. A player that finishCheck
	 * kept playing therefore keeps its notification after the activity is gone.
	 */
	protected void onDestroy() {
		LogUtil.e("onDestroy");
		super.onDestroy();
		global.isFg = false;
		if (global.mediaPlayer == null) {
			SysManager.sendNotifyControllerCancel(PlayerActivity.this);
		}
		ImageLoader.getInstance(this).clearCache();
		if (Const.ADMODE) {
			// Destroyed only in ad mode, which matches the loadAd call in init.
			adView.destroy();
		}
	}

	public void finish() {
		super.finish();
		LogUtil.e("finish");
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.e("onPause");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape shows only the video. Any other orientation restores the details below it.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showVideoOnly(true);
		} else {
			showVideoOnly(false);
		}
	}

	/**
	 * In landscape the frame fills the parent, and the action bar and ad strip are hidden. In
	 * portrait the frame is 16:9 of global.screenWidth, which holds the shorter screen side. With
	 * 1080 pixels that is 1080 * 9 / 16 = 607 after integer division. Portrait also hides the
	 * gallery, while landscape leaves the gallery as it was.
	 */
	private void showVideoOnly(boolean only) {
		FrameLayout frame = (FrameLayout) this.findViewById(R.id.frameVideo);
		if (only) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			frame.setLayoutParams(lp);
			getSupportActionBar().hide();
			layoutAD.setVisibility(View.GONE);
		}
		else {
			int height = global.screenWidth * 9 / 16;
			LogUtil.d("global.screenWidth > " + global.screenWidth);
			LogUtil.d("height > " + height);
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			frame.setLayoutParams(lp);
			getSupportActionBar().show();
			layoutAD.setVisibility(View.VISIBLE);
			layoutGallery.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtil.d("onNewIntent");
		if (!global.isFg) {
			global.isFg = true;
			SysManager.sendNotifyControllerCancel(PlayerActivity.this);
		}
		if (intent.getData() != null) {
			nowIndex = 0;
			String data = intent.getData().toString();
			String vid = checkIntentData(data);

			if (vid == null || vid.equals("")) {
				String pid = checkIntentDataList(data);
				if (pid != null && !pid.equals("")) {
					loadPlaylist(pid);
				}
			}
			else {
				loadVideoDetail(vid, false);
			}
		}
		else if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
			nowIndex = 0;
			String data = intent.getStringExtra(Intent.EXTRA_TEXT);
			String vid = checkExtraText(data);

			if (vid == null || vid.equals("")) {
				String pid = checkExtraTextList(data);
				if (pid != null && !pid.equals("")) {
					loadPlaylist(pid);
				}
			}
			else {
				loadVideoDetail(vid, false);
			}
		}
		else if (intent.getBooleanExtra(Const.RESUME_MODE, false)) {
			// Resume mode reads the video from the list this activity already holds, using the
			// index sent with the intent.
			nowIndex = intent.getIntExtra(Const.NOW_INDEX, 0);

			LogUtil.d("RESUME_MODE");
			video = videos.get(nowIndex);
			playVideo(video, true);
			setVideoAbout(video);
			getSupportActionBar().setTitle(video.getTitle());
			resetRelateAndComment();
			loadVideoDetail();
		}
		else {
			// A VIDEOS extra replaces the whole list. A single VIDEO is inserted at nowIndex into
			// the current list, so it plays ahead of what was there.
			if (intent.hasExtra(Const.VIDEOS)) {
				nowIndex = intent.getIntExtra(Const.NOW_INDEX, 0);
				videos = (List<VideoItem>) intent.getSerializableExtra(Const.VIDEOS);
			}
			else {
				video = (VideoItem) intent.getSerializableExtra(Const.VIDEO);
				videos.add(nowIndex, video);
			}

			if (videos == null || videos.size() == 0) {
				// An empty list still goes through finishPlay, so the player is stopped and the
				// notification cancelled before closing.
				finishPlay();
				finish();
				return;
			}
			
			video = videos.get(nowIndex);
			
			if (video == null) {
				finish();
				return;
			}
			// The shuffle order is rebuilt only when the list size changed, so it must run after
			// the list is final.
			createShuffleList();
			playNewVideo(video);

			// MSG_ARG1_INIT rebuilds the playing list and gallery from videos.
			Message msg = new Message();
			msg.what = NOTIFY_ADAPTER;
			msg.arg1 = MSG_ARG1_INIT;
			handler.sendMessage(msg);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.player, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtil.d("player onOptionsItemSelected");
		int id = item.getItemId();
		switch (id) {
			// Up goes through finishCheck, which keeps audio going if it is playing. The finish
			// action always stops playback and saves the list.
			case android.R.id.home:
				finishCheck();
				finish();
				return true;
			case R.id.action_finish:
				finishPlay();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onCreate(Bundle savedInstanceState) {
		// The window flags are set before super.onCreate and setContentView, so the first layout
		// is already fullscreen with the screen kept on.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		/** set the keeping screen on(avoid screen be dimmed) **/
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		global = Global.getInstance();
		setContentView(R.layout.activity_player);

		SysManager.sendNotifyControllerCancel(PlayerActivity.this);

		// Measured once per process, with the longer side stored as height whatever the current
		// orientation. A 1920x1080 landscape display gives screenHeight 1920 and screenWidth 1080.
		if (global.screenWidth == 0) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			if (displaymetrics.heightPixels > displaymetrics.widthPixels) {
				global.screenHeight = displaymetrics.heightPixels;
				global.screenWidth = displaymetrics.widthPixels;
			}
			else {
				global.screenHeight = displaymetrics.widthPixels;
				global.screenWidth = displaymetrics.heightPixels;
			}
		}

		Intent intent = getIntent();
		// The VIDEOS extra is preferred. When it is missing or empty, a VIDEO extra makes a
		// one-item list, and with neither the list stays empty until a link fills it.
		videos = (List<VideoItem>) intent.getSerializableExtra(Const.VIDEOS);
		nowIndex = intent.getIntExtra(Const.NOW_INDEX, 0);
		if (videos == null || videos.size() == 0) {
			videos = new ArrayList<VideoItem>();
			video = (VideoItem) intent.getSerializableExtra(Const.VIDEO);
			if (video != null)
				videos.add(video);
		}

		// Views must be found before listeners and adapters are set up, and init fills the
		// adapters from videos, so the list has to be read first.
		findViews();
		setListener();
		init();
		setActionBar();

		// A video id wins over a playlist id. Only when no video id is found is the link searched
		// for a playlist.
		if (intent.getData() != null) {
			String data = intent.getData().toString();
			String vid = checkIntentData(data);
			
			if (vid == null || vid.equals("")) {
				String pid = checkIntentDataList(data);
				if (pid != null && !pid.equals("")) {
					loadPlaylist(pid);
				}
			}
			else {
				loadVideoDetail(vid, false);
			}
		}
		else if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
			String data = intent.getStringExtra(Intent.EXTRA_TEXT);
			String vid = checkExtraText(data);
			
			if (vid == null || vid.equals("")) {
				String pid = checkExtraTextList(data);
				if (pid != null && !pid.equals("")) {
					loadPlaylist(pid);
				}
			}
			else {
				loadVideoDetail(vid, false);
			}
		}
		else {
			boolean resumeMode = intent.getBooleanExtra(Const.RESUME_MODE, false);
			if (resumeMode) {
				// An index out of range throws here. The catch leaves video null, and the activity
				// then closes.
				try {
					video = videos.get(nowIndex);
				}
				catch (Exception ex) {
					LogUtil.e(ex);
				}
				if (video == null) {
					finish();
					return;
				}
				// True keeps the current media player running instead of stopping it, so resumed
				// playback continues.
				playVideo(video, true);
			}
			else {
				try {
					video = videos.get(nowIndex);
				}
				catch (Exception ex) {
					LogUtil.e(ex);
				}
				if (video == null) {
					finish();
					return;
				}
				playVideo(video, false);
			}
			setVideoAbout(video);
			getSupportActionBar().setTitle(video.getTitle());
			// Fetches the channel, saves history, then loads the first related and comment pages
			// for this video.
			loadVideoDetail();
		}

		// For link intents the list may still be empty here. insertVideo or the LOAD_PLAYLIST
		// handler rebuild the order once videos arrive.
		createShuffleList();
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showVideoOnly(true);
		}
		else {
			showVideoOnly(false);
		}
	}

	private void loadPlaylist(String pid) {
		// The dialog is shown on the UI thread and dismissed from the worker thread after the list
		// has been posted.
		Dialog dialog = DialogManager.loadingDialog(PlayerActivity.this);
		dialog.show();
		new Thread(new Runnable() {
			public void run() {
				List<VideoItem> list = new ArrayList<VideoItem>();
				int index = 1;
				// Fetches pages of 50 from start index 1: 1, 51, 101 and 151. That is at most four
				// requests and 200 videos, and it stops early on the first empty page. The result
				// replaces the playing list only through the LOAD_PLAYLIST message, on the UI thread.
				do {
					List<VideoItem> page = load(pid, index);
					if (page.size() == 0) break;
					list.addAll(page);
					index += Const.GET_RESULT_MAX;
				} while (index < 200);
				// An empty result still reaches the handler, which then closes the activity.
				handler.obtainMessage(LOAD_PLAYLIST, list).sendToTarget();
				dialog.dismiss();
			}
		}).start();
	}

	/**
	 * Returns an empty list when the response has no list data. That empty page is what ends the
	 * paging loop in loadPlaylist.
	 */
	private List<VideoItem> load(String pid, int index) {
		Response response = YouTubeApiManager.searchPlayListVideos(pid, index, Const.GET_RESULT_MAX);
		List<VideoItem> videos = new ArrayList<VideoItem>();
		if (response.getParameter("data") != null && (response.getParameter("data") instanceof List<?>)) {
			videos = (List<VideoItem>) response.getParameter("data");
		}
		return videos;
	}

	/**
	 * Holds the indexes 0 to size-1 in random order, for example [2, 0, 3, 1] for four videos. It
	 * lives in Global, so it survives the activity. A new list of the same size keeps the old
	 * order, because only a size change triggers a rebuild.
	 */
	private void createShuffleList() {
		if (global.shuffleList.size() != videos.size()) {
			global.shuffleList.clear();
			LogUtil.d("create random list");
			int size = videos.size();
			for (int i = 0; i < size; i++) {
				global.shuffleList.add(i);
			}
			long seed = System.nanoTime();
			Collections.shuffle(global.shuffleList, new Random(seed));
		}
	}

	/**
	 * The video goes into the current slot and the one that was there moves down one place. With
	 * an empty list it becomes the only entry at index 0. The size change always rebuilds the
	 * shuffle order, and the INIT message refreshes both list views.
	 */
	private void insertVideo() {
		if (videos != null && videos.size() != 0) {
			videos.add(nowIndex, video);
		}
		else {
			videos.add(video);
			nowIndex = 0;
		}

		createShuffleList();

		Message msg = new Message();
		msg.what = NOTIFY_ADAPTER;
		msg.arg1 = MSG_ARG1_INIT;
		handler.sendMessage(msg);
	}

	private String checkExtraText(String stringExtra) {
		LogUtil.d("checkExtraText stringExtra= " + stringExtra);
		String videoId = null;
		try {
			String title = null;
			int index = stringExtra.indexOf("http");
			if (index != -1) {
				title = stringExtra.substring(0, index);
			}

			String path = new URL(stringExtra.substring(index)).toString();
			LogUtil.d("path= " + path);
			if (!path.startsWith("http://youtu.be") && !path.startsWith("https://youtu.be")) {
				String[] params = new URL(path).getQuery().split("&");
				for (String param : params) {
					if (param.split("=")[0].equals("v")) {
						videoId = param.split("=")[1];
						break;
					}
				}
			}
			else {
				try {
					URL url = new URL(path);
					// A short link path such as "/ABCDEFGHIJK" gives characters 1 to 11. Paths
					// under 12 characters give null.
					videoId = url.getPath();
					if (videoId != null && videoId.length() >= 12)
						videoId = videoId.substring(1, 12);
					else
						videoId = null;
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
				}

			}

			if (title != null) {
				getSupportActionBar().setTitle(title);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return videoId;
	}
	
	private String checkExtraTextList(String stringExtra) {
		LogUtil.d("checkExtraTextList stringExtra= " + stringExtra);
		String pid = null;
		try {
			String title = null;
			int index = stringExtra.indexOf("http");
			if (index != -1) {
				title = stringExtra.substring(0, index);
			}

			String path = new URL(stringExtra.substring(index)).toString();
			LogUtil.d("path= " + path);
			if (!path.startsWith("http://youtu.be")) {
				String[] params = new URL(path).getQuery().split("&");
				for (String param : params) {
					if (param.split("=")[0].equals("list")) {
						pid = param.split("=")[1];
						break;
					}
				}
			}
			else {
				try {
					URL url = new URL(path);
					pid = url.getPath();
					if (pid != null && pid.length() >= 12)
						pid = pid.substring(1, 12);
					else
						pid = null;
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
				}

			}

			if (title != null) {
				getSupportActionBar().setTitle(title);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return pid;
	}

	/**
	 * "vnd.youtube:" links take the 11 characters after the first colon. Web links take the 11
	 * characters after "watch?v=", which is eight characters long. Any other web link takes
	 * characters 1 to 11 of its path.
	 */
	private String checkIntentData(String path) {
		LogUtil.d("checkIntentData path = " + path);
		String videoId = null;
		if (path != null && path.startsWith("vnd.youtube")) {
			int index = path.indexOf(":");
			if (index != -1) {
				videoId = path.substring(index + 1, index + 12);
			}
		}
		else if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
			int index = path.indexOf("watch?v=");
			if (index != -1) {
				videoId = path.substring(index + 8, index + 19);
			}
			else {
				try {
					URL url = new URL(path);
					videoId = url.getPath();
					if (videoId != null && videoId.length() >= 12)
						videoId = videoId.substring(1, 12);
					else
						videoId = null;
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		LogUtil.d("checkIntentData videoId = " + videoId);
		return videoId;
	}
	
	private String checkIntentDataList(String path) {
		LogUtil.d("checkIntentDataList path = " + path);
		String pid = null;
		if (path != null && path.startsWith("vnd.youtube")) {
			int index = path.indexOf(":");
			if (index != -1) {
				pid = path.substring(index + 1, index + 12);
			}
		}
		else if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
			int index = path.indexOf("playlist?list=");
			if (index != -1) {
				// the playlist id runs from after "list=" up to the next parameter
				int start = index + "playlist?list=".length();
				int end = path.indexOf('&', start);
				pid = end != -1 ? path.substring(start, end) : path.substring(start);
			}
			else {
				try {
					URL url = new URL(path);
					pid = url.getPath();
					if (pid != null && pid.length() >= 12)
						pid = pid.substring(1, 12);
					else
						pid = null;
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		LogUtil.d("checkIntentDataList playlist id = " + pid);
		return pid;
	}

	private void playVideo(VideoItem playVideo, boolean resumeMode) {
		// Outside resume mode, the old player's completion listener is cleared before stopping it,
		// so no completion callback of the old video runs afterwards. A failed stop is only
		// logged.
		if (!resumeMode) {
			if (global.mediaPlayer != null) {
				global.mediaPlayer.setOnCompletionListener(null);
				try {
					global.mediaPlayer.stop();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		if (playingAdapter != null) {
			playingAdapter.notifyDataSetChanged();
		}
		
		if(galleryAdapter != null) {
			galleryAdapter.notifyDataSetChanged();
		}

		// API 14 and up use PlayerV14Fragment, and older devices use PlayerFragment. On reuse,
		// only the newer branch honours resumeMode. The older branch always loads the video id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (playerFragment == null) {
				playerFragment = new PlayerV14Fragment();
				Bundle b = new Bundle();
				b.putString(Const.VIDEO_ID, playVideo.getId());
				b.putBoolean(Const.RESUME_MODE, resumeMode);
				b.putInt(Const.NOW_INDEX, nowIndex);
				// The list object itself goes into the arguments. setVideoAndIndex passes it again
				// on each later call.
				b.putSerializable(Const.VIDEOS, (Serializable) videos);
				playerFragment.setArguments(b);
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.frameVideo, playerFragment).commit();
			}
			else {
				LogUtil.d(TAG, "play video fragment exist");
				LogUtil.d(TAG, "resumeMode > " + resumeMode);
				if (resumeMode) {
					playerFragment.setResumeInfo();
				}
				else {
					playerFragment.getVideo(playVideo.getId());
				}
				playerFragment.setVideoAndIndex(nowIndex, videos);
			}
		}
		else {
			if (playerFragment == null) {
				playerFragment = new PlayerFragment();
				Bundle b = new Bundle();
				b.putString(Const.VIDEO_ID, playVideo.getId());
				b.putBoolean(Const.RESUME_MODE, resumeMode);
				b.putInt(Const.NOW_INDEX, nowIndex);
				b.putSerializable(Const.VIDEOS, (Serializable) videos);
				playerFragment.setArguments(b);
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.frameVideo, playerFragment).commit();
			}
			else {
				playerFragment.getVideo(playVideo.getId());
				playerFragment.setVideoAndIndex(nowIndex, videos);
			}
		}
	}

	/**
	 * Acts on the current video in the field.
	 */
	public void shareVideo() {
		LogUtil.d("PlayerActivity shareVideo");
		SysManager.shareVideo(this, video);
	}

	public void addVideoTo() {
		LogUtil.d("PlayerActivity addVideoTo");
		DialogManager.addVideoToDialog(this, video);
	}

	/**
	 * Shuffle mode moves to the next entry of the shuffle order. With [2, 0, 3, 1] and nowIndex 3,
	 * position 2 becomes 3, so nowIndex becomes 1. From nowIndex 1 the position runs past the end.
	 * Repeat mode 0 then stops and closes, while modes 1 and 2 wrap to position 0, giving nowIndex
	 * 2. The order must be as long as videos.
	 */
	public void playNext() {
		global.curPlayPos = 0;
		LogUtil.d("PlayerActivity playNext");
		// This local shadows the field. playNewVideo assigns the field.
		VideoItem video;
		boolean shuffle = PrefManager.getInstance(PlayerActivity.this).getBoolean(PrefConst.IS_SHUFFLE, false);
		if (shuffle) {
			int posInShuffle = global.shuffleList.indexOf(nowIndex);
			posInShuffle += 1;
			if (posInShuffle >= videos.size()) {
				int repeatMode = PrefManager.getInstance(PlayerActivity.this).getInt(PrefConst.REPEAT_MODE, 0);
				switch (repeatMode) {
					case 0:
						finishPlay();
						finish();
						return;
					case 1:
					case 2:
						posInShuffle = 0;
						break;
				}
			}
			nowIndex = global.shuffleList.get(posInShuffle);
		}
		else {
			// In list order, the last video plus one either ends playback or wraps to index 0,
			// depending on the repeat mode.
			nowIndex += 1;
			if (nowIndex >= videos.size()) {
				int repeatMode = PrefManager.getInstance(PlayerActivity.this).getInt(PrefConst.REPEAT_MODE, 0);
				switch (repeatMode) {
					case 0:
						finishPlay();
						finish();
						return;
					case 1:
					case 2:
						nowIndex = 0;
						break;
				}
			}
		}
		video = videos.get(nowIndex);
		playNewVideo(video);
	}

	/**
	 * Mirrors playNext, but at the start repeat mode 0 stays on the first entry and replays it,
	 * while modes 1 and 2 wrap to the last entry.
	 */
	public void playPrev() {
		global.curPlayPos = 0;
		LogUtil.d("PlayerActivity playPrev");
		VideoItem video;
		boolean shuffle = PrefManager.getInstance(PlayerActivity.this).getBoolean(PrefConst.IS_SHUFFLE, false);
		if (shuffle) {
			int posInShuffle = global.shuffleList.indexOf(nowIndex);
			posInShuffle -= 1;
			if (posInShuffle < 0) {
				int repeatMode = PrefManager.getInstance(PlayerActivity.this).getInt(PrefConst.REPEAT_MODE, 0);
				switch (repeatMode) {
					case 0:
						posInShuffle = 0;
						break;
					case 1:
					case 2:
						posInShuffle = videos.size() - 1;
						break;
				}
			}
			nowIndex = global.shuffleList.get(posInShuffle);
		}
		else {
			nowIndex -= 1;
			if (nowIndex < 0) {
				int repeatMode = PrefManager.getInstance(PlayerActivity.this).getInt(PrefConst.REPEAT_MODE, 0);
				switch (repeatMode) {
					case 0:
						nowIndex = 0;
						break;
					case 1:
					case 2:
						nowIndex = videos.size() - 1;
						break;
				}
			}
		}
		video = videos.get(nowIndex);
		playNewVideo(video);
	}

	/**
	 * Runs on a worker thread. When the fetch gives no data, the field keeps its earlier value, so
	 * the activity closes only if there was no video before. With playing false, playback and the
	 * title start on the UI thread as soon as the detail arrives. The channel lookup, history and
	 * list insertion follow.
	 */
	private void loadVideoDetail(final String vid, final boolean playing) {
		new Thread(new Runnable() {
			public void run() {
				Response response = YouTubeApiManager.getVideoDetail(vid);
				if (response.getParameter("data") != null) {
					video = (VideoItem) response.getParameter("data");
				}
				if (video == null) {
					// the link named no video that could be found, and nothing else plays
					runOnUiThread(new Runnable() {
						public void run() {
							finish();
						}
					});
					return;
				}
				if (!playing) {
					runOnUiThread(new Runnable() {
						public void run() {
							playVideo(video, false);
							getSupportActionBar().setTitle(video.getTitle());
						}
					});
				}

				// The channel is looked up by uploader id, falling back to the uploader name when
				// the id is empty.
				String userId = video.getUploaderId();
				if (userId == null || userId.equals("")) {
					userId = video.getUploader();
				}
				LogUtil.d("userId > " + userId);
				response = YouTubeApiManager.getUserChannel(userId);
				if (response.getParameter("data") != null) {
					channel = (ChannelItem) response.getParameter("data");
					video.setUploaderTumbnail(channel.getThumbnailUrl());
					runOnUiThread(new Runnable() {
						public void run() {
							setVideoAbout(video);
						}
					});
				}
				else {
					channel = null;
				}

				boolean privacyMode = PrefManager.getInstance(PlayerActivity.this).getBoolean(PrefConst.PRIVACY_MODE, false);
				if (!privacyMode) {
					DBManager.getInstance(PlayerActivity.this).insertPlayHistory(video);
				}

				// The fetched video is inserted into the playlist only after the channel lookup,
				// and only when this call started its playback. The list is changed on the UI
				// thread, which reads it.
				if (!playing) {
					runOnUiThread(new Runnable() {
						public void run() {
							insertVideo();
						}
					});
				}

				// Both loaders start threads of their own, so this thread ends without waiting for
				// them.
				loadRelateVideos();
				loadVideoComment();
			}
		}).start();
	}

	/**
	 * Used for a video that is already in the list. A successful channel lookup leads to the
	 * history save and the first pages. Without channel data it falls back to a full detail fetch
	 * with playing true, which neither restarts playback nor inserts the video again.
	 */
	private void loadVideoDetail() {
		new Thread(new Runnable() {
			public void run() {
				String userId = video.getUploaderId();
				if (userId == null || userId.equals("")) {
					userId = video.getUploader();
				}
				LogUtil.d("userId > " + userId);
				Response response = YouTubeApiManager.getUserChannel(userId);
				if (response.getParameter("data") != null) {
					channel = (ChannelItem) response.getParameter("data");
					video.setUploaderTumbnail(channel.getThumbnailUrl());
					runOnUiThread(new Runnable() {
						public void run() {
							setVideoAbout(video);
						}
					});

					boolean privacyMode = PrefManager.getInstance(PlayerActivity.this).getBoolean(PrefConst.PRIVACY_MODE, false);
					if (!privacyMode) {
						DBManager.getInstance(PlayerActivity.this).insertPlayHistory(video);
					}

					loadRelateVideos();
					loadVideoComment();
				}
				else {
					loadVideoDetail(video.getId(), true);
				}
			}
		}).start();
	}

	private void loadRelateVideos() {
		// The loading flag is set before the thread starts, so a scroll in between cannot start a
		// second load of the same page.
		scrollToLoadRelateListener.setLoadingMore(true);
		new Thread(new Runnable() {
			public void run() {
				LogUtil.d("load relate videos");
				String vid = video.getId();
				Response response = YouTubeApiManager.getRelateVideos(vid, relateIndex);
				if (response.getParameter("data") != null && (response.getParameter("data") instanceof List<?>)) {
					List<VideoItem> videos = (List<VideoItem>) response.getParameter("data");
					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.arg1 = MSG_ARG1_RELATED;
					msg.obj = videos;
					handler.sendMessage(msg);
					// The index advances only after a page arrives. A missing page removes the
					// footer and marks the listener with setNoMore, which resetRelateAndComment
					// clears.
					relateIndex += 10;
				}
				else {
					setLoading(false, NOTIFY_RELATE_LOADING);
					scrollToLoadRelateListener.setNoMore(true);
				}
				scrollToLoadRelateListener.setLoadingMore(false);
			}
		}).start();
	}

	private void loadVideoComment() {
		// The flag is set before the thread starts, for the same reason as in loadRelateVideos.
		scrollToLoadCommentListener.setLoadingMore(true);
		new Thread(new Runnable() {
			public void run() {
				LogUtil.d("load video comment");
				String vid = video.getId();
				Response response = YouTubeApiManager.getVideoComment(vid, commentIndex);
				if (response.getParameter("data") != null && (response.getParameter("data") instanceof List<?>)) {
					List<CommentItem> comments = (List<CommentItem>) response.getParameter("data");
					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.arg1 = MSG_ARG1_COMMENTS;
					msg.obj = comments;
					handler.sendMessage(msg);
					commentIndex += 10;
					
					// The adapter count is read before the handler adds this page, hence the added
					// size. If the adapter was empty and this page holds 4 comments, 4 < 10, so
					// the next page is fetched at once.
					if(videoCommentAdapter.getCount() + comments.size() < 10) {
						loadVideoComment();
						// The chained load clears the flag when it ends.
						return;
					}
				}
				else {
					setLoading(false, NOTIFY_COMMENT_LOADING);
					scrollToLoadCommentListener.setNoMore(true);
				}
				scrollToLoadCommentListener.setLoadingMore(false);
			}
		}).start();
	}

	/**
	 * Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
	 */
	private void setActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setLogo(R.drawable.ic_launcher);
	}
	
	/**
	 * Reads the field, so the field must hold the new video first.
	 */
	private void setActionBarTitle() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(video.getTitle());
	}

	private void init() {
		// About is the tab shown at start.
		setTab(PlayerTab.About);

		// Footers are added before setAdapter because older ListView versions accept footers only
		// before an adapter is set. Each list gets a loading footer of its own.
		addLoadingFooter(lvRelate);
		addLoadingFooter(lvComment);

		relateVideoAdapter = new PlayerVideoListAdapter(this, PlayerVideoListAdapter.MODE_RELATE);
		lvRelate.setAdapter(relateVideoAdapter);
		lvRelate.setOnScrollListener(scrollToLoadRelateListener);
		lvRelate.setOnItemClickListener(onRelateItemClickListener);

		lvNowPlaying.setOnItemClickListener(onPlayingItemClickListener);

		videoCommentAdapter = new VideoCommentAdapter(this);
		lvComment.setAdapter(videoCommentAdapter);
		lvComment.setOnScrollListener(scrollToLoadCommentListener);

		playingAdapter = new PlayerVideoListAdapter(this, PlayerVideoListAdapter.MODE_PLAYING);
		// The playing list and gallery are filled from videos as it is now. Later list changes
		// reach them only through MSG_ARG1_INIT.
		playingAdapter.addVideos(videos);
		lvNowPlaying.setAdapter(playingAdapter);
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			showVideoOnly(false);
		}
		else {
			showVideoOnly(true);
		}

		if (Const.ADMODE) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// The ad view is hidden when no ad loads and shown once one arrives.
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
		
		galleryAdapter = new VideosGalleryAdapter(this);
		galleryAdapter.addVideos(videos);
		gList.setAdapter(galleryAdapter);
		
		// Each launch of this activity sets a fresh deadline.
		checkAutoStop();
	}

	/**
	 * Stores an absolute stop time when auto-stop is on. The default of 60 minutes gives now plus
	 * 3,600,000 ms. The product is computed as an int, so it is exact only up to 35791 minutes.
	 */
	private void checkAutoStop() {
		PrefManager prefManager = PrefManager.getInstance(PlayerActivity.this);
		if (prefManager.getBoolean(PrefConst.AUTOSTOP, false)) {
			int totalMin = prefManager.getInt(PrefConst.STOP_TIME_MINUTE, 60);
			long stopTime = System.currentTimeMillis() + (totalMin * 60 * 1000);
			prefManager.putLong(PrefConst.STOP_TIME, stopTime, true);
		}
	}

	/**
	 * The profile image uses the thumbnail that the channel lookup set, and shows the app icon
	 * until one exists. An upload time that TimeUtil cannot parse is shown as the raw string
	 * instead of a relative time.
	 */
	private void setVideoAbout(VideoItem video) {
		tvTitle.setText(video.getTitle());
		tvAuthorName.setText(video.getUploader());
		String profileUrl = video.getUploaderTumbnail();
		if (profileUrl != null) {
			ImageLoader.getInstance(this).DisplayImage(profileUrl, ivProfile);
		}
		else {
			ivProfile.setImageResource(R.drawable.ic_launcher);
		}
		btnLike.setText(video.getLikeRating() + "%");
		btnDislike.setText(video.getDislikeRating() + "%");

		PrettyTime prettyTime = new PrettyTime();
		LogUtil.d("video.getUploaded() " + video.getUploaded());
		try {
			String formatTime = prettyTime.format(TimeUtil.parse(video.getUploaded()));
			tvUploadTime.setText(formatTime);
		}
		catch (Exception e) {
			tvUploadTime.setText(video.getUploaded());
		}
		tvViewCount.setText(video.getViewCount() + getString(R.string.player_view_count));
		tvContent.setText(video.getDescription());
		tvContent.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
	}

	/**
	 * Hides every panel, then shows one. On the comment tab, an empty adapter shows the empty view
	 * only when no load is running, so during a load neither the list nor the empty view appears.
	 */
	private void setTab(PlayerTab playerTab) {
		btnAbout.setSelected(false);
		btnRelate.setSelected(false);
		btnComment.setSelected(false);
		btnPlayList.setSelected(false);

		playerAbout.setVisibility(View.GONE);
		lvRelate.setVisibility(View.GONE);
		lvComment.setVisibility(View.GONE);
		lvNowPlaying.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);

		this.playerTab = playerTab;
		switch (playerTab) {
			default:
			case About:
				btnAbout.setSelected(true);
				playerAbout.setVisibility(View.VISIBLE);
				break;
			case Relate:
				btnRelate.setSelected(true);
				lvRelate.setVisibility(View.VISIBLE);
				break;
			case Comment:
				btnComment.setSelected(true);
				if (videoCommentAdapter.getCount() == 0) {
					lvComment.setVisibility(View.GONE);
					if(!scrollToLoadCommentListener.loadingMore)
						emptyView.setVisibility(View.VISIBLE);
				}
				else {
					lvComment.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
				break;
			case PlayList:
				btnPlayList.setSelected(true);
				lvNowPlaying.setVisibility(View.VISIBLE);
				break;
		}
	}

	private void setListener() {
		btnAbout.setOnClickListener(this);
		btnRelate.setOnClickListener(this);
		btnComment.setOnClickListener(this);
		btnPlayList.setOnClickListener(this);

		layoutAuthor.setOnClickListener(this);

		btnLike.setOnClickListener(this);
		btnDislike.setOnClickListener(this);
		
		// Gallery positions are used as indexes into videos, which holds because the gallery
		// adapter is filled from that list.
		gList.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				galleryAdapter.setCurSelection(position);
				galleryAdapter.notifyDataSetChanged();
				tvVideoTitle.setText(videos.get(position).getTitle());
			}
			
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Gallery clicks share the playing-list handler, so a click position also becomes
		// nowIndex.
		gList.setOnItemClickListener(onPlayingItemClickListener);
	}

	private void findViews() {
		btnAbout = (Button) findViewById(R.id.btnAbout);
		btnRelate = (Button) findViewById(R.id.btnRelate);
		btnComment = (Button) findViewById(R.id.btnComment);
		btnPlayList = (Button) findViewById(R.id.btnPlayList);

		playerAbout = findViewById(R.id.playerAbout);

		layoutAuthor = (LinearLayout) findViewById(R.id.layoutAuthor);

		ivProfile = (ImageView) findViewById(R.id.ivProfile);
		tvAuthorName = (TextView) findViewById(R.id.tvAuthorName);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnLike = (Button) findViewById(R.id.btnLike);
		btnDislike = (Button) findViewById(R.id.btnDislike);
		tvUploadTime = (TextView) findViewById(R.id.tvUploadTime);
		tvViewCount = (TextView) findViewById(R.id.tvViewCount);
		tvContent = (TextView) findViewById(R.id.tvContent);

		lvRelate = (ListView) findViewById(R.id.lvRelate);
		lvComment = (ListView) findViewById(R.id.lvComment);
		lvNowPlaying = (ListView) findViewById(R.id.lvNowPlaying);

		adView = (AdView) findViewById(R.id.ad);

		layoutAD = (LinearLayout) findViewById(R.id.layoutAD);
		
		layoutGallery = (LinearLayout) findViewById(R.id.layoutGallery);
		tvVideoTitle = (TextView) findViewById(R.id.tvVideoTitle);
		gList = (Gallery) findViewById(R.id.gList);
		
		emptyView = findViewById(R.id.emptyView);
	}

	/**
	 * Worker threads call this, so the footer change is posted to the UI thread. msgWhat picks the
	 * list: NOTIFY_RELATE_LOADING or NOTIFY_COMMENT_LOADING.
	 */
	protected void setLoading(boolean isLoading, int msgWhat) {
		LogUtil.d("setLoading > " + isLoading);
		Message msg = new Message();
		msg.what = msgWhat;
		msg.obj = isLoading;
		handler.sendMessage(msg);
	}

	/**
	 * The field is set first because the title, the about panel and the loaders all read it. The
	 * pages are reset before loadVideoDetail, so the new video's pages start at index 1 with empty
	 * lists.
	 */
	private void playNewVideo(VideoItem video) {
		global.curPlayPos = 0;
		this.video = video;
		setActionBarTitle();
		setVideoAbout(video);
		playVideo(video, false);
		resetRelateAndComment();
		loadVideoDetail();
	}

	private void resetRelateAndComment() {
		relateIndex = 1;
		relateVideoAdapter.clearVideos();
		// Clearing the no-more flag lets scrolling load pages again for the new video.
		scrollToLoadRelateListener.setNoMore(false);
		relateVideoAdapter.notifyDataSetChanged();

		commentIndex = 1;
		videoCommentAdapter.clearComments();
		scrollToLoadCommentListener.setNoMore(false);
		videoCommentAdapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnAbout:
				setTab(PlayerTab.About);
				break;
			case R.id.btnRelate:
				setTab(PlayerTab.Relate);
				break;
			case R.id.btnComment:
				setTab(PlayerTab.Comment);
				break;
			case R.id.btnPlayList:
				setTab(PlayerTab.PlayList);
				break;
			// Opens the channel only after a lookup has succeeded.
			case R.id.layoutAuthor:
				if (channel != null) {
					SysManager.gotoChannelActivity(PlayerActivity.this, channel);
				}
				break;
		}
	}

	/**
	 * Back runs finishCheck and then the default handling. Volume keys go to the player fragment
	 * on tablets, with the default handling as well. On phones they go to the fragment only in
	 * landscape, where they are consumed, while portrait keeps the normal volume behaviour.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishCheck();
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (SysManager.isPad(PlayerActivity.this)) {
				playerFragment.onKeyDown(keyCode, event);
			}
			else {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					playerFragment.onKeyDown(keyCode, event);
					return true;
				}
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (SysManager.isPad(PlayerActivity.this)) {
				playerFragment.onKeyDown(keyCode, event);
			}
			else {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					playerFragment.onKeyDown(keyCode, event);
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Leaving by the home key gets the same keep-or-stop decision as back.
	 */
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		finishCheck();
	}

	/**
	 * While the player is playing, the index and list go to the notification controller, and the
	 * activity is marked as background. Otherwise playback is stopped, the list is saved and the
	 * notification is cancelled.
	 */
	private void finishCheck() {
		LogUtil.e(TAG, "finishCheck ");
		if (global.mediaPlayer != null) {
			if (global.mediaPlayer.isPlaying()) {
				SysManager.sendNotifyController(PlayerActivity.this, nowIndex, videos);
				global.keepPlaying = true;
				global.isFg = false;
			}
			else {
				finishPlay();
				global.keepPlaying = false;
				SysManager.sendNotifyControllerCancel(PlayerActivity.this);
			}
		}
		else {
			finishPlay();
			global.keepPlaying = false;
			SysManager.sendNotifyControllerCancel(PlayerActivity.this);
		}

		LogUtil.e(TAG, "finishCheck global.keepPlaying > " + global.keepPlaying);
	}

	/**
	 * Synchronized, so two calls cannot release the shared player at the same time. The list is
	 * saved on a worker thread, which clears the stored list and inserts each video in list order.
	 * That thread reads videos when it runs, not when this method is called.
	 */
	private synchronized void finishPlay() {
		LogUtil.d(TAG, "finishPlay");
		if (global.mediaPlayer != null) {
			global.mediaPlayer.stop();
			global.mediaPlayer.release();
			global.mediaPlayer = null;
			global.keepPlaying = false;
		}
		new Thread(new Runnable() {
			public void run() {
				if (videos == null || videos.size() == 0)
					return;

				DBManager.getInstance(PlayerActivity.this).clearPlayingVideo();
				for (VideoItem video : videos) {
					DBManager.getInstance(PlayerActivity.this).insertPlayingVideo(video);
				}
			}
		}).start();
		SysManager.sendNotifyControllerCancel(PlayerActivity.this);
	}

	/**
	 * arg1 values under NOTIFY_ADAPTER. They are a separate number space from msg.what.
	 */
	private static final int MSG_ARG1_INIT = 1;
	private static final int MSG_ARG1_RELATED = 2;
	private static final int MSG_ARG1_COMMENTS = 3;
	protected static final int NOTIFY_RELATE_LOADING = 1;
	protected static final int NOTIFY_COMMENT_LOADING = 2;
	protected static final int NOTIFY_ADAPTER = 0;
	/**
	 * Created while the activity is constructed, so it is bound to the UI thread's looper, and
	 * every adapter and list change runs there.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// msg.what selects the action: 0 adapter refresh, 1 and 2 loading footers, 3 playlist
			// ready. These values must stay distinct. arg1 is a separate space, MSG_ARG1_*.
			switch (msg.what) {
				case NOTIFY_ADAPTER:
					LogUtil.d("handler msg what NOTIFY_ADAPTER");
					switch (msg.arg1) {
						case MSG_ARG1_INIT:
							playingAdapter.clearVideos();
							playingAdapter.addVideos(videos);
							
							galleryAdapter.clearVideos();
							galleryAdapter.addVideos(videos);
							
							playingAdapter.notifyDataSetChanged();
							galleryAdapter.notifyDataSetChanged();
							relateVideoAdapter.notifyDataSetChanged();
							videoCommentAdapter.notifyDataSetChanged();
							break;
						case MSG_ARG1_RELATED:
							relateVideoAdapter.addVideos((List<VideoItem>) msg.obj);
							relateVideoAdapter.notifyDataSetChanged();
							break;
						case MSG_ARG1_COMMENTS:
							videoCommentAdapter.addComments((List<CommentItem>) msg.obj);
							videoCommentAdapter.notifyDataSetChanged();
							break;
					}

					// Re-evaluating the tab lets the comment empty view change once comments
					// arrive.
					setTab(playerTab);
					break;
				case LOAD_PLAYLIST:
					// The list is refilled in place, so any holder of this list object sees the
					// playlist.
					videos.clear();
					videos.addAll((List<VideoItem>) msg.obj);
					if (videos.size() == 0) {
						finish();
						return;
					}
					
					nowIndex = 0;
					try {
						video = videos.get(nowIndex);
					}
					catch (Exception ex) {
						LogUtil.e(ex);
					}
					
					if (video == null) {
						finish();
						return;
					}
					
					// Playback starts before the adapters are rebuilt. The INIT message refreshes
					// them afterwards on the same thread.
					playVideo(video, false);
					relateVideoAdapter.clearVideos();
					videoCommentAdapter.clearComments();

					Message m = new Message();
					m.what = NOTIFY_ADAPTER;
					m.arg1 = MSG_ARG1_INIT;
					handler.sendMessage(m);

					setVideoAbout(video);
					getSupportActionBar().setTitle(video.getTitle());
					loadVideoDetail();
					
					createShuffleList();
					
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						showVideoOnly(true);
					}
					else {
						showVideoOnly(false);
					}
					break;
				case NOTIFY_RELATE_LOADING:
					LogUtil.d("handler msg what NOTIFY_LOADING");
					boolean isRelateLoading = (Boolean) msg.obj;
					if (isRelateLoading) {
						// A footer is added only when none is present, so repeated loading
						// messages do not add the same view twice.
						if (lvRelate.getFooterViewsCount() == 0)
							addLoadingFooter(lvRelate);
					}
					else {
						removeLoadingFooter(lvRelate);
					}
					break;
				case NOTIFY_COMMENT_LOADING:
					LogUtil.d("handler msg what NOTIFY_LOADING");
					boolean isCommentLoading = (Boolean) msg.obj;
					if (isCommentLoading) {
						if (lvComment.getFooterViewsCount() == 0)
							addLoadingFooter(lvComment);
					}
					else {
						removeLoadingFooter(lvComment);
					}
					break;
			}
		}
	};

	/**
	 * Each scroll-triggered load first shows the footer through the handler, then fetches the next
	 * page.
	 */
	private ScrollToLoadListener scrollToLoadRelateListener = new ScrollToLoadListener() {
		public void onLoad() {
			setLoading(true, NOTIFY_RELATE_LOADING);
			loadRelateVideos();
		}
	};

	private ScrollToLoadListener scrollToLoadCommentListener = new ScrollToLoadListener() {
		public void onLoad() {
			setLoading(true, NOTIFY_COMMENT_LOADING);
			loadVideoComment();
		}
	};

	public enum PlayerTab {
		About, Relate, Comment, PlayList;
	}

	/**
	 * Added as a non-selectable footer, and its animation restarts on each add. The ivLoading
	 * image in the footer layout must be an AnimationDrawable.
	 */
	public void addLoadingFooter(ListView listView) {
		// A view has one parent, so each list keeps a footer of its own in its tag.
		View loadingFooter = (View) listView.getTag();
		if (loadingFooter == null) {
			loadingFooter = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.list_footer_loading, null);
			listView.setTag(loadingFooter);
		}
		ImageView ivLoading = (ImageView) loadingFooter.findViewById(R.id.ivLoading);
		listView.addFooterView(loadingFooter, null, false);
		AnimationDrawable animationDrawable = (AnimationDrawable) ivLoading.getDrawable();
		animationDrawable.start();
	}

	/**
	 * Removes the footer only when exactly one footer exists and an adapter is set.
	 */
	public void removeLoadingFooter(ListView listView) {
		if (listView.getFooterViewsCount() == 1 && listView.getAdapter() != null)
			listView.removeFooterView((View) listView.getTag());
	}

	/**
	 * The tapped related video takes the current slot. nowIndex stays the same, so it now points
	 * at the new video, and the old one moves to the next position.
	 */
	private OnItemClickListener onRelateItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			video = (VideoItem) parent.getAdapter().getItem(position);
			insertVideo();
			playNewVideo(video);
		}
	};

	/**
	 * The tapped position is used directly as the index into videos. This matches because the
	 * playing list has no header and is filled from videos.
	 */
	private OnItemClickListener onPlayingItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			VideoItem video = (VideoItem) parent.getAdapter().getItem(position);
			nowIndex = position;
			playNewVideo(video);
		}
	};
	
	/**
	 * Selecting nowIndex centres the gallery on the current video.
	 */
	public void showGallery(boolean show) {
		if(show) {
			layoutGallery.setVisibility(View.VISIBLE);
			gList.setSelection(nowIndex);
		}
		else {
			layoutGallery.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles the gallery and returns true only when it becomes visible.
	 */
	public boolean showGallery() {
		if(layoutGallery.getVisibility() == View.VISIBLE) {
			layoutGallery.setVisibility(View.GONE);
		}
		else {
			layoutGallery.setVisibility(View.VISIBLE);
			gList.setSelection(nowIndex);
			return true;
		}
		return false;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in playback.
	 */
	public List<VideoItem> getVideos() {
		return videos;
	}
}
