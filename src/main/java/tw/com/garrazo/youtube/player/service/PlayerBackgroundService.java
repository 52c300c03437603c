/*
 * Keeps a YouTube playlist playing through the shared MediaPlayer in Global while the app is in
 * the background, with an ongoing notification whose buttons send broadcasts back to the service.
 * onStartCommand takes the list and index from its intent, builds the notification and its
 * controls, starts a one-second auto-stop poller and saves the list to preferences. Changing track
 * runs next or prev, then getVideo, which refreshes the notification and, on a worker thread,
 * saves the watch page and its script to the files directory and asks the hidden WebView page to
 * answer. That page calls doDecryptSignature, which picks a stream and hands it to playVideo on
 * the main thread. The player's completion and IO-error listeners call next again, so the chain
 * runs until the list ends or stop is called.
 */
package tw.com.garrazo.youtube.player.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.Global;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.activity.PlayerActivity;
import tw.com.garrazo.youtube.player.db.DBManager;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

/**
 * Started with the playlist in its intent and also bindable; its static methods are called from
 * outside too, so they work only on Global, preferences and their arguments.
 */
public class PlayerBackgroundService extends Service {
    private static final String TAG = "PlayerBackgroundService";
    private Global global;
    /**
     * Index into videos of the current track; next and prev move it, and it goes into the launch
     * intent and PLAYING_TEMP_INDEX.
     */
    private int nowIndex;
    /**
     * Playlist from the start intent; each onStartCommand replaces it.
     */
    private List<VideoItem> videos;
    /**
     * The auto-stop poller; volatile because onDestroy clears it on the main thread while the
     * poller reads it in its loop condition, which is how that loop is ended.
     */
    private volatile Thread playThread;
    /**
     * True while findYouTubeSourceUrl fetches a page; next and prev do nothing while it is set.
     */
    private boolean isParsing = false;
    /**
     * Made when the service is constructed on the main thread, so runnables posted to it run
     * there; worker and JavaScript threads hand work back through it.
     */
    private Handler handler = new Handler();
    /**
     * Hidden WebView running youtube.html, which calls doDecryptSignature on this service.
     */
    private WebView jsInterface;
    /**
     * Held in a field so the listener can abandon focus with the same instance it was registered
     * with.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * Reused by every notification update; the content intent and content views set on it stay
     * until replaced.
     */
    private NotificationCompat.Builder builder;
    /**
     * The controls with the current track's title and picture; while it is still null,
     * onStartCommand treats the start as the first and registers the receiver.
     */
    private RemoteViews remoteView;
    /** The controller's buttons and their intents, without a track's title or picture. */
    private RemoteViews controls;

    /**
     * Handles the notification buttons and the service's own UPDATE broadcast; onReceive runs on
     * the main thread.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Play/pause toggles the shared player and swaps which of the two buttons shows, then
            // reposts the notification so the swap becomes visible; startForeground and notify
            // both use NOTIFY_ID, so they replace the one notification.
            if (intent.getAction().equals(Const.BROADCAST_ACTION_PLAYPAUSE)) {
                if (global.mediaPlayer.isPlaying()) {
                    global.mediaPlayer.pause();
                    remoteView.setViewVisibility(R.id.btnPause, View.GONE);
                    remoteView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
                    // isPaused is read by the audio focus listener, so regaining focus does not
                    // restart a track the user paused.
                    global.isPaused = true;
                } else {
                    global.mediaPlayer.start();
                    remoteView.setViewVisibility(R.id.btnPause, View.VISIBLE);
                    remoteView.setViewVisibility(R.id.btnPlay, View.GONE);
                    global.isPaused = false;
                }
                Notification n = builder.build();
                n.flags |= Notification.FLAG_ONGOING_EVENT;
                startForeground(Const.NOTIFY_ID, n);
                NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationmanager.notify(Const.NOTIFY_ID, n);
            } else if (intent.getAction().equals(Const.BROADCAST_ACTION_UPDATE)) {
                // Sent by getVideo after nowIndex has moved; rebuilds the controls for the new
                // track and a launch intent carrying the new index.
                final VideoItem video = videos.get(nowIndex);
                // Each track starts again from the bare controls, so that the titles and pictures
                // of the tracks before do not pile up on them.
                remoteView = controls.clone();
                builder.setContent(remoteView);
                remoteView.setTextViewText(R.id.tvTitle, video.getTitle());
                showPreview(video, remoteView);
                Intent i = new Intent(PlayerBackgroundService.this, PlayerActivity.class);
                i.putExtra(Const.RESUME_MODE, true);
                i.putExtra(Const.VIDEOS, (Serializable) videos);
                i.putExtra(Const.NOW_INDEX, nowIndex);
                // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of the pending
                // intent made in onStartCommand, so tapping the notification reopens the activity
                // at the new index.
                PendingIntent launchIntent = PendingIntent.getActivity(PlayerBackgroundService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(launchIntent);
                Notification n = builder.build();
                n.flags |= Notification.FLAG_ONGOING_EVENT;
                startForeground(Const.NOTIFY_ID, n);
                NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationmanager.notify(Const.NOTIFY_ID, n);
            } else if (intent.getAction().equals(Const.BROADCAST_ACTION_NEXT)) {
                // next and prev do nothing while a page is being fetched, so taps during a fetch
                // are dropped.
                next();
            } else if (intent.getAction().equals(Const.BROADCAST_ACTION_PREVIOUS)) {
                prev();
            } else if (intent.getAction().equals(Const.BROADCAST_ACTION_CLOSE)) {
                // Close releases the player and saves the list through stopPlaying, then ends the
                // service.
                stop();
            }
        }
    };

    public PlayerBackgroundService() {
    }

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate " + this);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind " + this);
        // The binder gets the list reference and index as they are now; a later next or prev does
        // not change the index it reports.
        global = Global.getInstance();
        PlayerBinder binder = new PlayerBinder();
        binder.setVideos(videos);
        binder.setNowIndex(nowIndex);
        return binder;
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy " + this);
        super.onDestroy();
		// Overwrites the list that onStartCommand saved under PLAYING_TEMP with null.
		PrefManager.getInstance(this).put(PrefConst.PLAYING_TEMP, null, true);
		// ends the auto-stop thread
		playThread = null;
		// The receiver is registered only from Honeycomb on, so only then is it unregistered; the
		// catch covers a destroy with no registration, where unregisterReceiver throws
		// IllegalArgumentException.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				unregisterReceiver(mediaReceiver);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand " + this);
        super.onStartCommand(intent, flags, startId);
		global = Global.getInstance();
		// Without a shared player there is nothing to control, so the notification is cancelled
		// and the service stops at once.
		if (global.mediaPlayer == null) {
			SysManager.sendNotifyControllerCancel(PlayerBackgroundService.this);
			PlayerBackgroundService.this.stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		videos = (List<VideoItem>) intent.getSerializableExtra(Const.VIDEOS);
		// A missing index falls back to 0.
		nowIndex = intent.getIntExtra(Const.NOW_INDEX, 0);
		// An empty or missing list also ends the service, since every later step reads
		// videos.get(nowIndex).
		if (videos == null || videos.size() == 0) {
			SysManager.sendNotifyControllerCancel(PlayerBackgroundService.this);
			PlayerBackgroundService.this.stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		// The shuffle order is a permutation of 0..size-1 kept in Global and rebuilt only when its
		// size stops matching; for three tracks it might become [2, 0, 1], so after index 2 comes
		// index 0. A new list of the same size keeps the old order.
		if (global.shuffleList.size() != videos.size()) {
			global.shuffleList.clear();
			LogUtil.d("create random list");
			for (int i = 0; i < videos.size(); i++) {
				global.shuffleList.add(i);
			}
			long seed = System.nanoTime();
			Collections.shuffle(global.shuffleList, new Random(seed));
		}

		// The listeners are set on the current shared player on every start, replacing any set on
		// it before.
		setMediaListener();
		final VideoItem video = videos.get(nowIndex);

		// A new builder each start; the pending intent carries the list and index so the activity
		// can resume this playlist.
		builder = new NotificationCompat.Builder(PlayerBackgroundService.this);
		Intent i = new Intent(PlayerBackgroundService.this, PlayerActivity.class);
		i.putExtra(Const.RESUME_MODE, true);
		i.putExtra(Const.VIDEOS, (Serializable) videos);
		i.putExtra(Const.NOW_INDEX, nowIndex);
		PendingIntent launchIntent = PendingIntent.getActivity(PlayerBackgroundService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(launchIntent);
		// From Honeycomb on the notification uses the custom controller layout; older systems get
		// a plain title and text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder.setSmallIcon(R.drawable.icon_notification);
			IntentFilter filter = new IntentFilter();
			filter.addCategory(Const.BROADCAST_CATEGORY_CONTROL);
			filter.addAction(Const.BROADCAST_ACTION_CLOSE);
			filter.addAction(Const.BROADCAST_ACTION_NEXT);
			filter.addAction(Const.BROADCAST_ACTION_UPDATE);
			filter.addAction(Const.BROADCAST_ACTION_PREVIOUS);
			filter.addAction(Const.BROADCAST_ACTION_PLAYPAUSE);
			// registered on the first start only; onDestroy unregisters it
			if (remoteView == null)
				registerReceiver(mediaReceiver, filter);
			// Each button gets a broadcast PendingIntent; all use request code 0 but differ by
			// action, so they stay separate pending intents.
			remoteView = new RemoteViews(getPackageName(), R.layout.remoteview_controller);
			builder.setContent(remoteView);
			remoteView.setImageViewResource(R.id.ivPreview, R.drawable.mainmenu_icon_home);
			remoteView.setTextViewText(R.id.tvTitle, getString(R.string.app_name));
			Intent intentClose = new Intent();
			intentClose.addCategory(Const.BROADCAST_CATEGORY_CONTROL);
			intentClose.setAction(Const.BROADCAST_ACTION_CLOSE);
			PendingIntent closeIntent = PendingIntent.getBroadcast(PlayerBackgroundService.this, 0, intentClose, 0);
			remoteView.setOnClickPendingIntent(R.id.btnClose, closeIntent);
			Intent intentPrev = new Intent();
			intentPrev.addCategory(Const.BROADCAST_CATEGORY_CONTROL);
			intentPrev.setAction(Const.BROADCAST_ACTION_PREVIOUS);
			PendingIntent prevIntent = PendingIntent.getBroadcast(PlayerBackgroundService.this, 0, intentPrev, 0);
			remoteView.setOnClickPendingIntent(R.id.btnPrev, prevIntent);
			Intent intentNext = new Intent();
			intentNext.addCategory(Const.BROADCAST_CATEGORY_CONTROL);
			intentNext.setAction(Const.BROADCAST_ACTION_NEXT);
			PendingIntent nextIntent = PendingIntent.getBroadcast(PlayerBackgroundService.this, 0, intentNext, 0);
			remoteView.setOnClickPendingIntent(R.id.btnNext, nextIntent);
			Intent intentPlayPause = new Intent();
			intentPlayPause.addCategory(Const.BROADCAST_CATEGORY_CONTROL);
			intentPlayPause.setAction(Const.BROADCAST_ACTION_PLAYPAUSE);
			PendingIntent playPauseIntent = PendingIntent.getBroadcast(PlayerBackgroundService.this, 0, intentPlayPause, 0);
			// Play and pause share one intent; the receiver chooses by the player's state.
			remoteView.setOnClickPendingIntent(R.id.btnPlay, playPauseIntent);
			remoteView.setOnClickPendingIntent(R.id.btnPause, playPauseIntent);
			// The clone must come after every setOnClickPendingIntent above, or the UPDATE branch
			// would rebuild controls without the buttons' intents.
			controls = remoteView.clone();

			remoteView.setTextViewText(R.id.tvTitle, video.getTitle());
			// The picture arrives later from showPreview, which reposts the notification; until
			// then the home icon set above shows.
			showPreview(video, remoteView);


		} else {
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setContentTitle(getString(R.string.app_name));
			builder.setContentText(video.getTitle());
		}
		// FLAG_ONGOING_EVENT keeps the user from clearing the notification, and startForeground
		// keeps the service in the foreground while it plays.
		Notification n = builder.build();
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(Const.NOTIFY_ID, n);
		NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationmanager.notify(Const.NOTIFY_ID, n);


		// A new WebView is made on every start, here on the main thread.
		jsInterface = loadJsInterface(this, this);

		// Only one poller runs at a time; it ends when the app comes to the foreground
		// (global.isFg), when onDestroy clears playThread, or after it calls stop.
		if (playThread == null) {
			playThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// time auto stop here
					try {
						while (!global.isFg && playThread != null) {
							try {
								// Polled once a second; a due timer stops playback from this
								// background thread.
								if (isStopTime(PlayerBackgroundService.this)) {
									stop();
									break;
								}
								Thread.sleep(1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Clearing the field lets a later onStartCommand start a new poller.
					playThread = null;
				}
			});
			playThread.start();
		}
		// The list is saved as JSON with its index; onDestroy overwrites the list entry.
		Gson gson = new Gson();
		String json = gson.toJson(videos);
		PrefManager.getInstance(this).put(PrefConst.PLAYING_TEMP, json, true);
		PrefManager.getInstance(this).put(PrefConst.PLAYING_TEMP_INDEX, nowIndex, true);
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}

    /**
     * Called from the close button, the end of the list with repeat mode 0, the auto-stop timer
     * and an empty list.
     */
    private void stop() {
        LogUtil.e(TAG, "stop");
        stopPlaying(this, videos);
        stopSelf();
    }

    /**
     * Releases the shared player, cancels the notification and keeps the list as the playing list.
     * Shared with the player fragment.
     */
    public static void stopPlaying(Context context, List<VideoItem> videos) {
        Global global = Global.getInstance();
        // Guarded because the player may already have been released and set to null by an earlier
        // stop.
        if (global.mediaPlayer != null) {
            global.mediaPlayer.stop();
            global.mediaPlayer.release();
            global.mediaPlayer = null;
        }
        global.keepPlaying = false;
        SysManager.sendNotifyControllerCancel(context);
        // The database's playing list is replaced wholesale: cleared first, then each track
        // inserted in list order.
        DBManager.getInstance(context).clearPlayingVideo();
        for (VideoItem video : videos) {
            DBManager.getInstance(context).insertPlayingVideo(video);
        }
    }

	/**
	 * Fetches the track's thumbnail off the main thread, then puts it (or the home icon) on the
	 * controls and posts the notification.
	 */
	private void showPreview(final VideoItem video, final RemoteViews views) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				try {
					// Any failure here (no thumbnail, a network error, an undecodable image)
					// leaves bmp null, and the home icon is shown instead.
					URL thumbnailUrl = new URL(video.getThumbnail().getLowDefault());
					InputStream is = thumbnailUrl.openConnection().getInputStream();
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
				final Bitmap preview = bmp;
				// The controls are changed and posted on the main thread, as the buttons
				// change them there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (preview != null) {
							views.setImageViewBitmap(R.id.ivPreview, preview);
						} else {
							views.setImageViewResource(R.id.ivPreview, R.drawable.mainmenu_icon_home);
						}
						// The notification is rebuilt from builder and posted again under
						// NOTIFY_ID so the new picture appears.
						Notification n = builder.build();
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							n.contentView = views;
						}
						n.flags |= Notification.FLAG_ONGOING_EVENT;
						startForeground(Const.NOTIFY_ID, n);
						NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						notificationmanager.notify(Const.NOTIFY_ID, n);
					}
				});
			}
		}).start();
	}

    /**
     * True once the auto-stop time has passed; the timer setting is then cleared. Shared with the
     * player fragment.
     */
    public static boolean isStopTime(Context context) {
        // Example: with AUTOSTOP true and STOP_TIME one second in the past, the test holds, the
        // settings are reset and true is returned; the next poll then sees STOP_TIME 0 and returns
        // false. A STOP_TIME of 0 means no timer is set.
        PrefManager prefManager = PrefManager.getInstance(context);
        boolean autoStop = prefManager.getBoolean(PrefConst.AUTOSTOP, false);
        long stopTime = prefManager.getLong(PrefConst.STOP_TIME, 0);
        if (autoStop && stopTime != 0 && stopTime < System.currentTimeMillis()) {
            // Resetting before returning makes the stop fire once; STOP_TIME_MINUTE goes back to
            // 60.
            prefManager.put(PrefConst.AUTOSTOP, false, true);
            prefManager.put(PrefConst.STOP_TIME_MINUTE, 60, true);
            prefManager.putLong(PrefConst.STOP_TIME, 0, true);
            return true;
        }
        return false;
    }

    /**
     * Copies the asset youtube.html into getFilesDir() and loads it in a WebView that calls back
     * jsObject. Shared with the player fragment.
     */
    public static WebView loadJsInterface(Context context, Object jsObject) {
        // The asset is copied on every call, replacing the earlier copy; a failed copy is only
        // logged, and the WebView still loads whatever file is there.
        File htmlFile = new File(context.getFilesDir(), "youtube.html");
        try {
            InputStream is = context.getAssets().open("youtube.html");
            FileOutputStream fos = new FileOutputStream(htmlFile);
            // 64 KiB buffer; read returns how many bytes it filled, and only that many are
            // written.
            byte[] data = new byte[1024 * 64];
            int actual;
            while ((actual = is.read(data)) != -1) {
                fos.write(data, 0, actual);
            }
            is.close();
            fos.close();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        WebView jsInterface = new WebView(context);
        jsInterface.getSettings().setJavaScriptEnabled(true);
        // youtube.html reads the saved watch page beside it
        jsInterface.getSettings().setAllowFileAccessFromFileURLs(true);
        // The page reaches jsObject as window.jsInterface; only its @JavascriptInterface methods
        // can be called.
        jsInterface.addJavascriptInterface(jsObject, "jsInterface");
        // A plain WebViewClient keeps navigation inside this WebView instead of handing it to a
        // browser.
        jsInterface.setWebViewClient(new WebViewClient());
        jsInterface.loadUrl("file://" + htmlFile.getAbsolutePath());
        return jsInterface;
    }

    /**
     * Picks the next index by the shuffle and repeat settings, then loads that track through
     * getVideo.
     */
    private void next() {
        if (videos == null || videos.size() == 0) {
            stop();
            return;
        }
        LogUtil.d(TAG, "service next , parsing > " + isParsing);
        if (!isParsing) {
            boolean shuffle = PrefManager.getInstance(this).getBoolean(PrefConst.IS_SHUFFLE, false);
            if (shuffle) {
                // Shuffle moves along shuffleList, not nowIndex: with [2, 0, 1] and nowIndex 0,
                // posInShuffle goes from 1 to 2 and the next index is 1.
                int posInShuffle = global.shuffleList.indexOf(nowIndex);
                posInShuffle++;
                if (posInShuffle >= videos.size()) {
                    // Repeat mode 0 stops at the end; modes 1 and 2 wrap to the start of the
                    // shuffle order. Mode 1 comes here only from the buttons and errors, since
                    // onCompletion replays the track itself under it.
                    int repeatMode = PrefManager.getInstance(this).getInt(PrefConst.REPEAT_MODE, 0);
                    switch (repeatMode) {
                        case 0:
                            stop();
                            return;
                        case 1:
                        case 2:
                            posInShuffle = 0;
                            break;
                    }
                }
                nowIndex = global.shuffleList.get(posInShuffle);
            } else {
                // With three tracks at index 2, nowIndex becomes 3; repeat mode 0 puts it back to
                // 2 before stopping, modes 1 and 2 wrap it to 0.
                nowIndex++;
                if (nowIndex >= videos.size()) {
                    int repeatMode = PrefManager.getInstance(this).getInt(PrefConst.REPEAT_MODE, 0);
                    switch (repeatMode) {
                        case 0:
                            nowIndex = videos.size() - 1;
                            stop();
                            return;
                        case 1:
                        case 2:
                            nowIndex = 0;
                            break;
                    }
                }
            }
            final VideoItem video = videos.get(nowIndex);
            getVideo(video);
        }
    }

    /**
     * Mirror of next, moving backwards.
     */
    private void prev() {
        if (videos == null || videos.size() == 0) {
            stop();
            return;
        }
        LogUtil.d(TAG, "service prev , parsing > " + isParsing);
        if (!isParsing) {
            boolean shuffle = PrefManager.getInstance(this).getBoolean(PrefConst.IS_SHUFFLE, false);

            if (shuffle) {
                // With shuffleList [2, 0, 1] and nowIndex 2, posInShuffle goes from 0 to -1;
                // repeat mode 0 stops with nowIndex 0, modes 1 and 2 wrap to the last position,
                // index 1.
                int posInShuffle = global.shuffleList.indexOf(nowIndex);
                posInShuffle--;
                if (posInShuffle < 0) {
                    int repeatMode = PrefManager.getInstance(this).getInt(PrefConst.REPEAT_MODE, 0);
                    switch (repeatMode) {
                        case 0:
                            nowIndex = 0;
                            stop();
                            return;
                        case 1:
                        case 2:
                            posInShuffle = videos.size() - 1;
                            break;
                    }
                }
                nowIndex = global.shuffleList.get(posInShuffle);
            } else {
                nowIndex--;
                if (nowIndex < 0) {
                    int repeatMode = PrefManager.getInstance(this).getInt(PrefConst.REPEAT_MODE, 0);
                    switch (repeatMode) {
                        case 0:
                            nowIndex = 0;
                            stop();
                            return;
                        case 1:
                        case 2:
                            nowIndex = videos.size() - 1;
                            break;
                    }
                }
            }
            final VideoItem video = videos.get(nowIndex);
            getVideo(video);
        }
    }

    public void getVideo(final VideoItem video) {
        // The index is saved first, so preferences name the track being loaded even when fetching
        // it fails.
        PrefManager.getInstance(this).put(PrefConst.PLAYING_TEMP_INDEX, nowIndex, true);

        // From Honeycomb on, the UPDATE broadcast makes the receiver rebuild the custom controls;
        // older systems only change the text here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent intent = new Intent();
            intent.addCategory(Const.BROADCAST_CATEGORY_CONTROL);
            intent.setAction(Const.BROADCAST_ACTION_UPDATE);
            sendBroadcast(intent);
        } else {
            builder.setContentText(video.getTitle());
            Notification n = builder.build();
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(Const.NOTIFY_ID, n);
            NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationmanager.notify(Const.NOTIFY_ID, n);

        }
        // The fetch runs on a new thread because Android refuses network access on the main
        // thread; locking the service makes fetches started close together run one after another.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PlayerBackgroundService.this) {
                    findYouTubeSourceUrl("18", video.getId());
                }
            }

        }).start();
    }


    /**
     * The shared player is reused: stop and reset bring it back to idle so a new data source can
     * be set, and prepareAsync returns at once, leaving onPrepared to start playback. Any failure
     * skips to the next track.
     */
    private void playVideo(String path) {
        try {
            global.mediaPlayer.stop();
            global.mediaPlayer.reset();
            global.mediaPlayer.setDataSource(path);
            global.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            LogUtil.e(e);
            next();
        }
    }

	private void setMediaListener() {
		if (global.mediaPlayer != null) {
			global.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					LogUtil.d(TAG, "onPrepared");
					global.mediaPlayer.start();
				}
			});
			global.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Repeat mode 1 replays the same track from the start; other modes advance
					// through next, which applies its own end-of-list rule.
					if (PrefManager.getInstance(PlayerBackgroundService.this).getInt(PrefConst.REPEAT_MODE, 0) == 1) {
						LogUtil.d(TAG, "repeat");
						global.mediaPlayer.seekTo(0);
						global.mediaPlayer.start();
					} else {
						next();
					}
				}
			});
			global.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					LogUtil.d(TAG, "mediaPlayer onError");
					// Only an IO error in extra is acted on; its listeners are removed before
					// release so the released player cannot call back into next.
					if (extra == MediaPlayer.MEDIA_ERROR_IO) {
						// replace the failed player with a new one and move on
						mp.setOnErrorListener(null);
						mp.setOnCompletionListener(null);
						mp.release();
						// A player that is no longer the shared one is only released, and the
						// shared player is left as it is.
						if (mp == global.mediaPlayer) {
							LogUtil.d("");
							global.mediaPlayer = new MediaPlayer();
							setMediaListener();
							next();
						}
					}
					// Returning true marks every error as handled, so MediaPlayer does not follow
					// it with onCompletion.
					return true;
				}
			});
		}
	}

	public void findYouTubeSourceUrl(String fmt, final String videoId) {
		Log.d("TAG", "videoId = " + videoId);
		// isParsing covers only the fetch; once the WebView has been asked it is cleared, and the
		// answer comes later through doDecryptSignature. No page, or an exception while fetching,
		// moves on with next.
		if (!isParsing) {
			try {
				isParsing = true;
				boolean asked = loadWatchPage(this, videoId, jsInterface, handler);
				isParsing = false;
				if (!asked) {
					next();
				}
			} catch (Exception e) {
				e.printStackTrace();
				isParsing = false;
				next();
			}
		}
	}

	/**
	 * Saves the watch page as files/youtubeHtml.js (and the script it names as files/decodeScript.js),
	 * then has youtube.html in jsInterface read it; false when no page came. Shared with the player
	 * fragment.
	 */
	public static synchronized boolean loadWatchPage(final Context context, final String videoId, final WebView jsInterface, Handler handler) throws Exception {
		// escape the id before it is placed inside a JavaScript string literal
		final String jsVideoId = videoId == null ? null : videoId.replace("\\", "\\\\").replace("\"", "\\\"");
		final String jsArgs = "\"js\": \"";
		// The base address comes from the system property ytplayer.watch.address, with a built-in
		// default; nomobile=1 is added to the query.
		String youtubeUrl = System.getProperty("ytplayer.watch.address", "https://www.youtube.com") + "/watch?v=" + videoId + "&nomobile=1";
		LogUtil.d(TAG, "youtubeUrl = " + youtubeUrl);
		URL url = new URL(youtubeUrl);
		HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
		httpUrlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/530.5 (KHTML, like Gecko) Chrome/2.0.172.28 Safari/530.5");
		httpUrlConnection.setRequestProperty("Accept-Language", "en-us");
		// Only 200 and 301 are handled; any other code returns false, and the caller then skips to
		// the next track.
		int code = httpUrlConnection.getResponseCode();
		LogUtil.d(TAG, "code = " + code);
		File pageFile = new File(context.getFilesDir(), "youtubeHtml.js");

		if (code == 200) {
			InputStream is = httpUrlConnection.getInputStream();
			// The body goes both to youtubeHtml.js, for youtube.html to read, and to memory for
			// the search below.
			FileOutputStream fos = new FileOutputStream(pageFile);
			int bytesread = 0, actual;
			int len = 1024 * 64;
			byte[] data = new byte[len];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((actual = is.read(data)) != -1) {
				bytesread += actual;
				baos.write(data, 0, actual);
				fos.write(data, 0, actual);
			}
			is.close();
			data = baos.toByteArray();
			baos.close();
			fos.close();
			httpUrlConnection.disconnect();
			// bytesread equals the buffered length, so the whole body is decoded as UTF-8.
			String page = new String(data, 0, bytesread, "UTF-8");
			int index = page.indexOf(jsArgs);

			if (index != -1) {
				String subPage = page.substring(index + jsArgs.length());
				index = subPage.indexOf("\"");
				String jsUrl = subPage.substring(0, index);

				jsUrl = jsUrl.replace("\\", "");
				// An http address is moved to https; an https address stays as it is.
				if (!jsUrl.startsWith("http")) {
					jsUrl = "https:" + jsUrl;
				} else if (jsUrl.startsWith("http://")) {
					jsUrl = "https://" + jsUrl.substring("http://".length());
				}

				LogUtil.d(TAG, "jsUrl = " + jsUrl);
				URL scriptUrl = new URL(jsUrl);
				HttpURLConnection scriptConnection = (HttpURLConnection) scriptUrl.openConnection();
				scriptConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/530.5 (KHTML, like Gecko) Chrome/2.0.172.28 Safari/530.5");
				code = scriptConnection.getResponseCode();
				LogUtil.d(TAG, "code 2 = " +code);
				// A script answer other than 200 only skips saving it; the WebView is still asked,
				// with whatever decodeScript.js already holds.
				if (code == 200) {
					File jsFile = new File(context.getFilesDir(), "decodeScript.js");
					FileOutputStream scriptFos = new FileOutputStream(jsFile);
					is = scriptConnection.getInputStream();
					bytesread = 0;
					len = 1024 * 64;
					data = new byte[len];
					baos = new ByteArrayOutputStream();
					while ((actual = is.read(data)) != -1) {
						bytesread += actual;
						baos.write(data, 0, actual);
						scriptFos.write(data, 0, actual);
					}

					is.close();
					data = baos.toByteArray();
					baos.close();
					scriptFos.close();
					scriptConnection.disconnect();
				}
			}
			// loadUrl must run on the WebView's thread, so the call is posted through handler;
			// true is returned as soon as it is posted, before the page answers.
			handler.post(new Runnable() {
				@Override
				public void run() {
					LogUtil.d(TAG, "doDecryptSignature, videoId = " + videoId);
					jsInterface.loadUrl("javascript:doDecryptSignature(\"" + jsVideoId + "\")");
				}
			});
			return true;
		} else if (code == 301) {
            String redirectUrl = httpUrlConnection.getHeaderField("location");
            if (redirectUrl != null && redirectUrl.startsWith("http://")) {
                redirectUrl = "https://" + redirectUrl.substring("http://".length());
            }
            LogUtil.d(TAG, "youtubeUrl 2 = " + redirectUrl);
            URL redirect = new URL(redirectUrl);
            HttpURLConnection redirectConnection = (HttpURLConnection) redirect.openConnection();
            redirectConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/530.5 (KHTML, like Gecko) Chrome/2.0.172.28 Safari/530.5");
            redirectConnection.setRequestProperty("Accept-Language", "en-us");
            redirectConnection.setUseCaches(false);
            code = redirectConnection.getResponseCode();
            LogUtil.d(TAG, "code = " + code);


            // A redirected answer other than 200 falls through to return false.
            if (code == 200) {
                InputStream is = redirectConnection.getInputStream();
                FileOutputStream fos = new FileOutputStream(pageFile);
                int bytesread = 0, actual;
                int len = 1024 * 64;
                byte[] data = new byte[len];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((actual = is.read(data)) != -1) {
                    bytesread += actual;
                    baos.write(data, 0, actual);
                    fos.write(data, 0, actual);
                }
                is.close();
                data = baos.toByteArray();
                baos.close();
                fos.close();
                redirectConnection.disconnect();
                String page = new String(data, 0, bytesread, "UTF-8");
                int index = page.indexOf(jsArgs);

                if (index != -1) {
                    String subPage = page.substring(index + jsArgs.length());
                    index = subPage.indexOf("\"");
                    String jsUrl = subPage.substring(0, index);

                    jsUrl = jsUrl.replace("\\", "");
                    if (!jsUrl.startsWith("http")) {
                        jsUrl = "https:" + jsUrl;
                    } else if (jsUrl.startsWith("http://")) {
                        jsUrl = "https://" + jsUrl.substring("http://".length());
                    }

                    URL scriptUrl = new URL(jsUrl);
                    HttpURLConnection scriptConnection = (HttpURLConnection) scriptUrl.openConnection();
                    scriptConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/530.5 (KHTML, like Gecko) Chrome/2.0.172.28 Safari/530.5");
                    code = scriptConnection.getResponseCode();
                    LogUtil.d(TAG, "code 2 = " + code);
                    if (code == 200) {
                        File jsFile = new File(context.getFilesDir(), "decodeScript.js");
                        FileOutputStream scriptFos = new FileOutputStream(jsFile);
                        is = scriptConnection.getInputStream();
                        bytesread = 0;
                        len = 1024 * 64;
                        data = new byte[len];
                        baos = new ByteArrayOutputStream();
                        while ((actual = is.read(data)) != -1) {
                            bytesread += actual;
                            baos.write(data, 0, actual);
                            scriptFos.write(data, 0, actual);
                        }

                        is.close();
                        data = baos.toByteArray();
                        baos.close();
                        scriptFos.close();
                        scriptConnection.disconnect();
                    }
                }

                LogUtil.d(TAG, videoId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG, "doDecryptSignature, videoId = " + videoId);
                        jsInterface.loadUrl("javascript:doDecryptSignature(\"" + jsVideoId + "\")");
                    }
                });
                return true;
            }
		}
		return false;
	}

    /**
     * Called by youtube.html on a WebView thread, not the main thread, with a JSON object of
     * stream addresses, so playback and next are posted to handler. An empty choice or unparseable
     * JSON skips to the next track.
     */
    @JavascriptInterface
    public void doDecryptSignature(String result) {
        try {
            final String vPath = pickStream(this, result);
            if (vPath != null && !vPath.equals("")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Focus is requested again before each track.
                        requestAudioFocus();
                        playVideo(vPath);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        next();
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.e(e);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    next();
                }
            });
        }
    }

    /**
     * Keeps both streams of the page's answer in Global and picks 720 or 360 by "is_hd_first".
     * Shared with the player fragment.
     */
    public static String pickStream(Context context, String result) throws Exception {
        // Example: {"22":"a","18":"b"} with IS_HD_FIRST true gives "a" and type 720; with "22"
        // missing or empty it gives "b" and 360. With the setting false it always returns path360,
        // even when that is empty. optString turns missing keys into "".
        Global global = Global.getInstance();
        JSONObject jObject = new JSONObject(result);
        global.path720 = jObject.optString("22", "");
        global.path360 = jObject.optString("18", "");


        String vPath = "";

        boolean isHd = PrefManager.getInstance(context).getBoolean(PrefConst.IS_HD_FIRST, false);
        if (isHd) {
            if (global.path720 != null && !global.path720.equals("")) {
                vPath = global.path720;
                global.type = 720;
            } else {
                vPath = global.path360;
                global.type = 360;
            }
        } else {
            vPath = global.path360;
            global.type = 360;
        }
        return vPath;
    }

    /**
     * Carries the list and index given in onBind to a bound client; getVideos never returns null,
     * creating and keeping an empty list when none was set.
     */
    public class PlayerBinder extends Binder {
        private List<VideoItem> videos;
        private int nowIndex;

        public List<VideoItem> getVideos() {
            if (videos == null) {
                videos = new ArrayList<VideoItem>();
                LogUtil.d("PlayerBinder videos null");
            } else {
                LogUtil.d("PlayerBinder videos not null");
            }
            return videos;
        }

        public void setVideos(List<VideoItem> videos) {
            this.videos = videos;
        }

        public int getNowIndex() {
            return nowIndex;
        }

        public void setNowIndex(int nowIndex) {
            this.nowIndex = nowIndex;
        }
    }

    /**
     * Each call makes a new listener and requests focus with it: a transient loss mutes, pauses
     * and stores the position in curPlayPos; a gain restores full volume and resumes unless the
     * user paused; a full loss gives focus up.
     */
    protected void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            final AudioManager mAm = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    LogUtil.d(TAG, "focusChange = " + focusChange);
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        if (global.mediaPlayer != null) {
                            global.mediaPlayer.setVolume(0.0f, 0.0f);
                            LogUtil.d(TAG, "pause1");
                            global.mediaPlayer.pause();
                            global.curPlayPos = global.mediaPlayer.getCurrentPosition();
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        if (global.mediaPlayer != null) {
                            global.mediaPlayer.setVolume(1.0f, 1.0f);
                            if (!global.isPaused) {
                                global.mediaPlayer.start();
                            }
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // Abandons with the field, which holds the newest listener.
                        mAm.abandonAudioFocus(afChangeListener);
                    }
                }

            };
            mAm.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

}
