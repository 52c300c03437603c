/*
 * onCreateView reads the video, list and resume flag from the arguments, wires the controls, loads
 * the JavaScript WebView and starts the auto-stop loop. When the surface exists, surfaceCreated
 * picks an index and calls getVideo. getVideo either reattaches the shared player or loads the
 * watch page on a worker thread. The page answers through doDecryptSignature, which plays the
 * picked stream or skips to the next video via PlayerActivity. The fragment shares state with
 * PlayerBackgroundService through Global: mediaPlayer, curPlayPos, isPaused, path360/path720,
 * shuffleList and isFg.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.Global;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.activity.PlayerActivity;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.service.PlayerBackgroundService;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

/**
 * The player inside PlayerActivity. It finds the stream of a video the way PlayerBackgroundService
 * does (watch page, youtube.html, doDecryptSignature) and plays it on the shared Global.mediaPlayer;
 * subclasses give the view the video is drawn on.
 */
public abstract class BasePlayerFragment extends BaseFragment implements SurfaceHolder.Callback, View.OnClickListener {

	protected Global global = Global.getInstance();
	/**
	 * The video being loaded or played; getVideo(String) replaces it.
	 */
	protected String vid;
	protected View rootView;
	protected LinearLayout layoutControl, layoutQuality;
	protected Button btnList, btnPlay;
	protected SurfaceHolder holder;
	/** Position of the playing video in videos; -1 until one is chosen. */
	protected int index = -1;
	/** True while the shared player already holds the video, so a new surface only attaches to it. */
	protected boolean isResume;
	protected boolean shuffle;
	protected DisplayMetrics dm;
	protected List<VideoItem> videos;
	/**
	 * WebView returned by loadJsInterface with this fragment as its script object, so the page can
	 * call doDecryptSignature.
	 */
	protected WebView jsInterface;
	/**
	 * Bound to the thread that builds the fragment; worker threads and the page callback post UI
	 * work through it.
	 */
	protected Handler handler = new Handler();
	/**
	 * Non-null while the auto-stop loop runs, which keeps startPlayThread from starting a second
	 * loop.
	 */
	private Thread playThread;

	protected abstract boolean playVideo(String path, SurfaceHolder newHolder);

	protected abstract boolean resumeVideo(SurfaceHolder newHolder);

	protected abstract void setVideoSize();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setVideoSize reads the shared player without a null check, so it is resized here only
		// once a player exists.
		if (global.mediaPlayer != null) {
			setVideoSize();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The arguments must hold the video id; without them getArguments() is null and this
		// throws.
		vid = getArguments().getString(Const.VIDEO_ID);
		rootView = inflater.inflate(R.layout.fragment_player, null);
		findViews();
		setListener();
		init();
		// Started after init, because init sets isFg, which the loop needs to keep running.
		startPlayThread();
		return rootView;
	}

	protected void findViews() {
		layoutControl = (LinearLayout) rootView.findViewById(R.id.layoutControl);
		layoutQuality = (LinearLayout) rootView.findViewById(R.id.layoutQuality);
		btnList = (Button) rootView.findViewById(R.id.btnList);
		btnPlay = (Button) rootView.findViewById(R.id.btnPlay);
	}

	protected void setListener() {
		int[] ids = { R.id.btnPrev, R.id.btnPlay, R.id.btnNext, R.id.btnList, R.id.btnQuality, R.id.btn360, R.id.btn720, R.id.btnShare, R.id.btnAddto };
		for (int id : ids) {
			rootView.findViewById(id).setOnClickListener(this);
		}
		// a tap on the video shows the controls, or hides them with the gallery and quality list
		rootView.findViewById(R.id.playerSurface).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layoutControl.getVisibility() == View.VISIBLE) {
					layoutControl.setVisibility(View.GONE);
					((PlayerActivity) getActivity()).showGallery(false);
					btnList.setSelected(false);
					layoutQuality.setVisibility(View.GONE);
				}
				else {
					layoutControl.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	protected void init() {
		// The player is in the foreground now: the service's auto-stop thread ends and ours runs.
		global.isFg = true;
		isResume = getArguments().getBoolean(Const.RESUME_MODE, false);
		index = getArguments().getInt(Const.NOW_INDEX, -1);
		// The list is read once here; setVideoAndIndex replaces it later.
		videos = (List<VideoItem>) getArguments().getSerializable(Const.VIDEOS);
		shuffle = PrefManager.getInstance(getActivity()).getBoolean(PrefConst.IS_SHUFFLE, false);
		dm = new DisplayMetrics();
		// The shared loader is told to call back into this fragment rather than the service.
		jsInterface = PlayerBackgroundService.loadJsInterface(getActivity(), this);
	}

	/**
	 * The auto-stop timer while the player is in the foreground, as the service keeps it in the
	 * background.
	 */
	protected void startPlayThread() {
		// A second call while the loop runs does nothing.
		if (playThread == null) {
			playThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Polls once a second until isFg is cleared or the stop time arrives.
					while (global.isFg) {
						try {
							if (PlayerBackgroundService.isStopTime(getActivity())) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Stopping and finishing are posted to the UI thread; the
										// loop breaks right after so they are posted only once.
										PlayerBackgroundService.stopPlaying(getActivity(), videos);
										getActivity().finish();
									}
								});
								break;
							}
							Thread.sleep(1000);
						} catch (Exception e) {
							// An interrupted sleep or a failed check is printed and the loop keeps
							// polling.
							e.printStackTrace();
						}
					}
					// Cleared on exit so setResumeInfo can start a new loop.
					playThread = null;
				}
			});
			playThread.start();
		}
	}

	/**
	 * Shared by both players: PlayerFragment gets these from its SurfaceHolder, PlayerV14Fragment
	 * from its TextureView.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// An index of -1 means no item has been chosen yet. A fresh start in shuffle mode picks
		// its first item through getShuffleIndex; otherwise play starts at item 0.
		if (index == -1) {
			if (!isResume && shuffle) {
				// getShuffleIndex(-1) returns shuffleList's first entry, because indexOf(-1) gives
				// -1 and -1 + 1 = 0.
				index = getShuffleIndex(index);
			}
			else {
				index = 0;
			}
		} 
		
		// Runs for every new surface, so a recreated surface either reattaches or reloads
		// depending on isResume.
		getVideo();
	}

	/**
	 * Plays the video vid, or attaches the surface to the shared player when it already holds it.
	 */
	protected void getVideo() {
		if (isResume) {
			// Listeners are reattached to the running player before the new surface is given to
			// it.
			setMediaListener();
			resumeVideo(holder);
		}
		else {
			getVideo(vid);
		}
	}

	public void getVideo(final String id) {
		vid = id;
		// Cleared so that a surface created before the stream arrives loads the video instead of
		// reattaching.
		isResume = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A false result means the page could not be loaded, and the queue moves to
					// the next video.
					if (!PlayerBackgroundService.loadWatchPage(getActivity(), id, jsInterface, handler)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The worker may finish after the fragment is detached, when there
								// is no activity to call.
								if (isAdded()) {
									((PlayerActivity) getActivity()).playNext();
								}
							}
						});
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}).start();
	}

	/**
	 * Called by youtube.html with the streams of the saved watch page.
	 */
	@JavascriptInterface
	public void doDecryptSignature(String result) {
		String vPath = null;
		try {
			// A failure while picking leaves vPath null, which is handled below like a missing
			// stream.
			vPath = PlayerBackgroundService.pickStream(getActivity(), result);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		final String path = vPath;
		// Script-interface calls arrive off the UI thread, so playback is started through handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// the page may answer after the player has closed
				if (!isAdded()) {
					return;
				}
				if (path != null && !path.equals("")) {
					// Marked first, so a later surface recreation attaches to this stream instead
					// of fetching it again.
					isResume = true;
					playVideo(path, holder);
				}
				else {
					((PlayerActivity) getActivity()).playNext();
				}
			}
		});
	}

	/**
	 * Next index in the shuffled order; -1 gives the first.
	 */
	protected int getShuffleIndex(int index) {
		// With shuffleList [3,0,2,1], index 2 sits at position 2 and gives 1. Index 1 is last, so
		// 3 + 1 = 4 wraps to 0 and gives 3. The list must not be empty, or get(0) throws.
		int posInShuffle = global.shuffleList.indexOf(index) + 1;
		if (posInShuffle >= global.shuffleList.size()) {
			posInShuffle = 0;
		}
		return global.shuffleList.get(posInShuffle);
	}

	/**
	 * Redraws the activity's now-playing list and gallery, which mark the playing video.
	 */
	protected void notifyList() {
		((BaseAdapter) ((ListView) getActivity().findViewById(R.id.lvNowPlaying)).getAdapter()).notifyDataSetChanged();
		((BaseAdapter) ((Gallery) getActivity().findViewById(R.id.gList)).getAdapter()).notifyDataSetChanged();
	}

	protected void setMediaListener() {
		// Nothing is attached until a player exists.
		if (global.mediaPlayer != null) {
			global.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					LogUtil.d(TAG, "onPrepared");
					// A saved position, for example from a quality switch, is restored before play
					// starts.
					if (global.curPlayPos > 0) {
						mp.seekTo(global.curPlayPos);
					}
					mp.start();
					global.isPaused = false;
					btnPlay.setText(R.string.player_pause);
					setVideoSize();
				}
			});
			global.mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					setVideoSize();
				}
			});
			// Without an error listener a failed video ends here too, so the queue moves on.
			global.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Repeat mode 1 replays the same video; any other value moves on in the queue.
					if (PrefManager.getInstance(getActivity()).getInt(PrefConst.REPEAT_MODE, 0) == 1) {
						LogUtil.d(TAG, "repeat");
						mp.seekTo(0);
						mp.start();
					}
					else {
						((PlayerActivity) getActivity()).playNext();
					}
				}
			});
		}
	}

	/**
	 * The activity comes back from the notification: the shared player keeps playing here.
	 */
	public void setResumeInfo() {
		isResume = true;
		startPlayThread();
		getVideo();
	}

	public void setVideoAndIndex(int index, List<VideoItem> videos) {
		this.index = index;
		this.videos = videos;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key routed here changes the music volume: volume-up raises it, and any other code
		// lowers it. The key is always consumed.
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		return true;
	}

	@Override
	public void onClick(View v) {
		PlayerActivity activity = (PlayerActivity) getActivity();
		switch (v.getId()) {
			case R.id.btnPrev:
				activity.playPrev();
				break;
			case R.id.btnNext:
				activity.playNext();
				break;
			case R.id.btnPlay:
				// With no player yet, the button does nothing and its label stays the same.
				if (global.mediaPlayer != null) {
					if (global.mediaPlayer.isPlaying()) {
						global.mediaPlayer.pause();
						global.isPaused = true;
					}
					else {
						global.mediaPlayer.start();
						global.isPaused = false;
					}
					btnPlay.setText(global.isPaused ? R.string.player_play : R.string.player_pause);
				}
				break;
			case R.id.btnList:
				// showGallery's return value is used as the button's selected state.
				btnList.setSelected(activity.showGallery());
				break;
			case R.id.btnQuality:
				layoutQuality.setVisibility(layoutQuality.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				break;
			case R.id.btn360:
			case R.id.btn720:
				// The other stream of the same video, from where this one is
				layoutQuality.setVisibility(View.GONE);
				// The path for the chosen quality comes from Global; a null or empty path leaves
				// playback unchanged.
				String path = v.getId() == R.id.btn720 ? global.path720 : global.path360;
				if (global.mediaPlayer != null && path != null && !path.equals("")) {
					// Saved so onPrepared seeks the new stream to the same point.
					global.curPlayPos = global.mediaPlayer.getCurrentPosition();
					global.type = v.getId() == R.id.btn720 ? 720 : 360;
					playVideo(path, holder);
				}
				break;
			case R.id.btnShare:
				activity.shareVideo();
				break;
			case R.id.btnAddto:
				activity.addVideoTo();
				break;
		}
	}
}
