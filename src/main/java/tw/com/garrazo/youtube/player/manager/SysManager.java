/*
 * Static helpers that the app's screens call for login state, navigation, sharing, bookmarks and
 * the background player. Most helpers build an Intent from the given context, put items and
 * indexes in extras, and start an activity or service. Login state lives in PrefManager under
 * IS_LOGIN, LOGIN_MODE and AUTHTOKEN, which the list fragments read back for each request. The
 * bookmark helpers write through DBManager and report the result with a long toast.
 */
package tw.com.garrazo.youtube.player.manager;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.Serializable;
import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.Global;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.activity.ChannelActivity;
import tw.com.garrazo.youtube.player.activity.LoginActivity;
import tw.com.garrazo.youtube.player.activity.PlayerActivity;
import tw.com.garrazo.youtube.player.activity.RelatePlayListActivity;
import tw.com.garrazo.youtube.player.activity.SettingActivity;
import tw.com.garrazo.youtube.player.activity.VideoListActivity;
import tw.com.garrazo.youtube.player.db.DBManager;
import tw.com.garrazo.youtube.player.interfaces.InsertCallback;
import tw.com.garrazo.youtube.player.service.PlayerBackgroundService;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.item.ChannelItem;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class SysManager {

	public static boolean isPad(Context context) {
		// This reads a boolean resource, so the answer comes from resource qualifiers for the
		// current device configuration.
		return context.getResources().getBoolean(R.bool.isTablet);
	}
	
	public static boolean isLogin(Context context) {
		// Returns false when the key has never been written.
		return PrefManager.getInstance(context).getBoolean(PrefConst.IS_LOGIN, false);
	}
	
	public static void logoutYouTube(Context context){
		LogUtil.d("logoutYouTube");
		// Each put commits on its own. Writing null for AUTHTOKEN removes the key, so readers then
		// get their default, which is an empty string in the list fragments.
		PrefManager.getInstance(context).put(PrefConst.IS_LOGIN, false, true);
		PrefManager.getInstance(context).put(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE, true);
		PrefManager.getInstance(context).put(PrefConst.AUTHTOKEN, null, true);
	}
	
	public static void gotoLoginActivity(Context context){
		Intent intent = new Intent(context, LoginActivity.class);
		// NEW_TASK lets this start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void gotoVideoPlayerActivity(Context context, int nowIndex, List<VideoItem> videos) {
		// Both player overloads reset Global's curPlayPos before launching, so a value from an
		// earlier video does not carry over.
		Global.getInstance().curPlayPos = 0;
		Intent intent = new Intent(context, PlayerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra(Const.NOW_INDEX, nowIndex);
		// The cast throws ClassCastException unless the given list is Serializable, as an
		// ArrayList is.
		intent.putExtra(Const.VIDEOS, (Serializable) videos);
		context.startActivity(intent);
	}
	
	public static void gotoVideoPlayerActivity(Context context, VideoItem videoItem) {
		Global.getInstance().curPlayPos = 0;
		Intent intent = new Intent(context, PlayerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// This single-video form sends one item under VIDEO, with no index or list extras.
		intent.putExtra(Const.VIDEO, videoItem);
		context.startActivity(intent);
	}
	
	public static void shareVideo(Context context, VideoItem item){
		LogUtil.d("\u5699\u8e1d\u856d\u5699\u8915\u5f71\u5699\u8e1d\u856d shareVideo vid > " + item.getId());			
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		
		// This flag makes the share target leave this app's task when the task is reset.
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());						
		// The text is a watch link with the video id appended, and the title goes in the subject.
		sendIntent.putExtra(Intent.EXTRA_TEXT, 
				"https://www.youtube.com/watch?v=" + item.getId());	        
		// createChooser shows the app picker every time, even if a default app is set.
		context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_video)));
	}

	public static void sharePlayList(Context context, PlayListItem item){
		LogUtil.d("\u5699\u8e1d\u856d\u5699\u8915\u6f58\u856d\u5699\u8e1d\u856dM\u5699\u8e1d\u856d sharePlayList pid > " + item.getId());			
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());						
		sendIntent.putExtra(Intent.EXTRA_TEXT, 
				"https://www.youtube.com/playlist?list=" + item.getId());	        
		context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_playlist)));
	}
	
	public static void gotoRelateVideoActivity(Context context, VideoItem item) {
		LogUtil.d("\u5699\u8e1d\u856d\u5699\u8e1d\u856d\u5699\u7dde\u5699\u8e1d\u856d gotoRelateVideoActivity vid > " + item.getId());			
		Intent intent = new Intent(context, VideoListActivity.class);
		// VideoListActivity also shows playlists; MODE selects the related-video view, which is
		// keyed by the video id.
		intent.putExtra("MODE", VideoListActivity.LIST_MODE_RELATE_VIDEO);
		intent.putExtra(Const.VIDEO_ID, item.getId());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void gotoRelatePlayListActivity(Context context, PlayListItem playListItem) {
		LogUtil.d("\u5699\u8e1d\u856d\u5699\u8e1d\u856d\u5699\u8e1d\u856d\u5699\u8e1d\u856dM\u5699\u8e1d\u856d gotoRelatePlayListActivity vid > " + playListItem.getId());			
		Intent intent = new Intent(context, RelatePlayListActivity.class);
		intent.putExtra(Const.PLAYLIST, playListItem);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void gotoPlayListActivity(Context context, int index, PlayListItem playListItem) {
		LogUtil.d("\u5699\u8e1d\u856d\u5699\u8e1d\u856dM\u5699\u8ce3\u5167\u5699\u7620\u5699\u8e1d\u856d gotoPlayListActivity vid > " + playListItem.getId());			
		Intent intent = new Intent(context, VideoListActivity.class);
		// These keys are literal strings, so VideoListActivity must read exactly MODE, PLAYLIST
		// and INDEX.
		intent.putExtra("MODE", VideoListActivity.LIST_MODE_PLAYLIST);
		intent.putExtra("PLAYLIST", playListItem);
		intent.putExtra("INDEX", index);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void gotoChannelActivity(Context context, ChannelItem channelItem) {
		LogUtil.d("\u5699\u78d5\u5699\u7629 gotoChannelActivity vid > " + channelItem.getId());			
		Intent intent = new Intent(context, ChannelActivity.class);
		intent.putExtra(Const.CHANNEL, channelItem);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void moreGarrazoApp(Context context) {
		// This needs an installed app that handles market: URIs; otherwise startActivity throws
		// ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=Placeholder+Studio"));
		// NO_HISTORY takes the store screen off the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
	
	public static void rateThisApp(Context context) {
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://details?id=tw.com.garrazo.youtube.player"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
	
	public static void contactGarrazo(Context context) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
				"contact@mail.example" });
		
		try {
			// The subject is the app label, a space, then the version name. If the package lookup
			// fails, the mail goes out without a subject.
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			emailIntent.putExtra(
					Intent.EXTRA_SUBJECT,
					context.getPackageManager().getApplicationLabel(
							pinfo.applicationInfo)
							+ " " + pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(e);
		}
		
		context.startActivity(emailIntent);
	}
	
	public static void addBookmarkPlayList(Context context, final PlayListItem playListItem) {
		LogUtil.d("add addBookmarkPlayList");
		Uri insertedPlayList = DBManager.getInstance(context).insertBookmarkPlayList(playListItem);
		// A null Uri from the database means the insert failed; any non-null Uri counts as
		// success.
		if(insertedPlayList != null){
			SysManager.showToast(context, R.string.add_bookmark_success);
		}
		else{
			SysManager.showToast(context, R.string.add_bookmark_fail);
		}
	}

	public static void addBookmarkPlayList(Context context, List<PlayListItem> playListItems, InsertCallback callback) {
		LogUtil.d("add addBookmarkPlayList");
		// One row is built per item in list order, each stamped with the time it was built. An
		// empty list gives an empty array.
		ContentValues[] cvs = new ContentValues[playListItems.size()];
		for (int i = 0; i < playListItems.size(); i++) {
			ContentValues cv = new ContentValues();
			PlayListItem item = playListItems.get(i);
			
			cv.put("playlistId", item.getId());
			cv.put("title", item.getTitle());
			cv.put("count", item.getSize());
			cv.put("summary", item.getDescription());
			cv.put("author", item.getAuthor());
			cv.put("authorid", item.getAuthorId());
			cv.put("timeSaved", System.currentTimeMillis());
			cvs[i] = cv;
		}
		
		int insert = DBManager.getInstance(context).insertBookmarkPlayLists(cvs);
		// Any positive count counts as success, so a partial insert still shows the success toast.
		if(insert > 0){
			SysManager.showToast(context, R.string.add_bookmark_success);
		}
		else{
			SysManager.showToast(context, R.string.add_bookmark_fail);
		}
		
		// The callback is optional and runs after the toast, whatever the insert returned; it is
		// told whether at least one row was inserted.
		if (callback != null)
			callback.insertFinish(insert > 0);
	}
	
	public static void sendNotifyController(Context context, int nowIndex, List<VideoItem> videos){
		Intent intent = new Intent(context, PlayerBackgroundService.class);
		intent.putExtra(Const.NOW_INDEX, nowIndex);
		intent.putExtra(Const.VIDEOS, (Serializable) videos);
		// If the service is already running, starting it again passes the new index and list to
		// that instance instead of creating a second one.
		context.startService(intent); 
	}
	
	public static void sendNotifyControllerCancel(Context context){
		NotificationManager nm =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		// The notification id must match the one the service posts with. The notification is
		// removed first, then the service is stopped.
		nm.cancel(Const.NOTIFY_ID); 
		
		context.stopService(new Intent(context, 
				PlayerBackgroundService.class));
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	public static void showToast(Context context, int msgId) {
		// Both toast overloads use LENGTH_LONG; this one takes a string resource id.
		Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
	}
	
	public static void hideSoftKeyBoard(Activity context){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the focused view, so the keyboard is hidden only when a view
		// has focus and the input method is active.
		if(imm.isActive() && context.getCurrentFocus() != null){
			imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	public static void gotoSettingActivity(Context context) {
		Intent intent = new Intent(context, SettingActivity.class);
		// SINGLE_TOP reuses the settings screen if it is already on top instead of stacking a
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
}
