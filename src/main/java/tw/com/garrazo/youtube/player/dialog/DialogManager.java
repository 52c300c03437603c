/*
 * Creates the app's dialogs through static factory methods built on ConfirmDialog, ListDialog and
 * LoadingDialog. It also runs the flow that saves videos into a local playlist, starting from the
 * playlists DBManager returns. With no playlist it asks for a name, creates the playlist and
 * stores the videos under the new id. Otherwise it lists the playlists and stores the videos under
 * the one the user picks. Both paths turn each VideoItem into a ContentValues row and insert all
 * rows in one call.
 */
package tw.com.garrazo.youtube.player.dialog;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.db.DBManager;
import tw.com.garrazo.youtube.player.db.table.LocalPlayListTable;
import tw.com.garrazo.youtube.player.db.table.LocalVideoTable;
import tw.com.garrazo.youtube.player.interfaces.InsertCallback;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.util.StringUtil;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class DialogManager {

	/**
	 * The loading dialog ignores the back key, so the code that shows it must also dismiss it.
	 */
	public static Dialog loadingDialog(Context context) {
		Dialog dialog = LoadingDialog.create(context);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * The title comes from a string resource and the caller supplies the content view that holds
	 * the input. OK hands the dialog to the listener, and Cancel only cancels it.
	 */
	public static Dialog oneInputDialog(Context context, int resId,
			View contentView, OnClickListener listener) {
		ConfirmDialog.Builder dialogBuilder = new ConfirmDialog.Builder(context);
		dialogBuilder
				.setTitle(context.getString(resId))
				.setContentView(contentView)
				.setPositiveButton(context.getString(R.string.ok), listener)
				.setNegativeButton(context.getString(R.string.cancel),
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		Dialog dialog = dialogBuilder.create();
		return dialog;
	}

	/**
	 * Wraps one video in a one-element list and passes no callback.
	 */
	public static void addVideoToDialog(final Context context, final VideoItem video) {
		final List<VideoItem> list = new ArrayList<VideoItem>();
		list.add(video);
		addVideoToDialog(context, list, null);
	}

	/**
	 * A row tap reports its position as the which argument, which is the index into list.
	 */
	public static Dialog listDialog(final Context context, String title,
			String[] list, OnClickListener listener) {
		ListDialog.Builder dialogBuilder = new ListDialog.Builder(context);
		dialogBuilder.setTitle(title).setAdapter(list, listener);
		return dialogBuilder.create();
	}

	/**
	 * The first branch handles a null cursor or a cursor with zero rows, then returns. The list
	 * path below therefore always reads at least one row.
	 */
	public static void addVideoToDialog(final Context context, final List<VideoItem> list, final InsertCallback callback) {
		DBManager dbMgr = DBManager.getInstance(context);
		Cursor listCur = dbMgr.getLocalPlayList();
		if(listCur == null||listCur.getCount()==0){
			// No local playlist yet: ask for a name and create one
			View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
			final EditText edText = (EditText) view.findViewById(R.id.edGroupName);
			Dialog dialog = DialogManager.oneInputDialog(context, R.string.add_playlist, view, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = edText.getText().toString();
					// An empty name only shows a reminder toast. The dialog still closes, because
					// ConfirmDialog dismisses it after this listener returns.
					if(!StringUtil.isEmpty(name)){
						DBManager dbMgr = DBManager.getInstance(context);
						Uri uri = dbMgr.insertLocalPlayList(name);
						// ContentUris.parseId reads the last path segment of the returned URI as
						// the row id, so row 7 becomes the playlist id "7".
						String pid = "" + ContentUris.parseId(uri);
						ContentValues[] cs = new ContentValues[list.size()];
						LogUtil.d("insert local videos > "+list.size());
						for (int i = 0; i < list.size(); i++) {
							ContentValues values = new ContentValues();
							VideoItem item = list.get(i);
							values.put(LocalVideoTable.PLAYLISTID, pid);
							// The save time is read once per row inside the loop, so rows in one
							// batch may differ by a few milliseconds.
							values.put(LocalVideoTable.TIMESAVED, System.currentTimeMillis());
							values.put(LocalVideoTable.LIKECOUNT, item.getLikeCount());
							values.put(LocalVideoTable.VIEWCOUNT, item.getViewCount());
							values.put(LocalVideoTable.RATINGCOUNT, item.getRatingCount());

							values.put(LocalVideoTable.VIDEOID, item.getId());
							values.put(LocalVideoTable.TITLE, item.getTitle());
							values.put(LocalVideoTable.AUTHOR, item.getUploader());
							values.put(LocalVideoTable.DESCRIPTION, item.getDescription());
							// Only the default thumbnail URL is stored.
							values.put(LocalVideoTable.THUMBNAILURL, item.getThumbnail().getDefault());
							values.put(LocalVideoTable.DURATION, item.getDuration());
							values.put(LocalVideoTable.RATING, item.getRating());							
							cs[i] = values;
						}
						dbMgr.insertLocalVideos(pid, cs);
						SysManager.showToast(context,context.getString(R.string.add_video_to_list, name));
					}else{
						SysManager.showToast(context,R.string.plz_input);
					}
				}
			});
			dialog.show();

			// The cursor is closed after the dialog is shown. The input listener does not read
			// from it.
			if(listCur != null) listCur.close();
			return;
		}
		// Each row is copied into parallel structures before the cursor closes, so nameList[i] and
		// playListItems.get(i) describe the same playlist.
		listCur.moveToFirst();
		final String[] nameList = new String[listCur.getCount()];
		final List<PlayListItem> playListItems = new ArrayList<PlayListItem>();
		// Column indexes are looked up once by name, outside the loop.
		int idIndex = listCur.getColumnIndex("_id");
		int titleIndex = listCur.getColumnIndex(LocalPlayListTable.TITLE);
		int countIndex = listCur.getColumnIndex(LocalPlayListTable.COUNT);
		for (int i = 0; i < listCur.getCount(); i++) {
			PlayListItem item = new PlayListItem();
			// The int _id is turned into a string so it matches the text playlist id column of the
			// video rows.
			item.setId(""+listCur.getInt(idIndex));
			item.setTitle(listCur.getString(titleIndex));
			item.setSize(listCur.getInt(countIndex));
			nameList[i] = item.getTitle();
			playListItems.add(item);
			listCur.moveToNext();
		}
		listCur.close();
		Dialog addToGroup = DialogManager.listDialog(context, context.getString(R.string.add_video_to),
				nameList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped position that ListDialog reports, and it indexes the
						// list built above.
						PlayListItem item = playListItems.get(which);
						String pid = item.getId();
						LogUtil.d("pid " + pid);
						DBManager dbMgr = DBManager.getInstance(context);
						ContentValues[] cs = new ContentValues[list.size()];
						LogUtil.d("insert local videos > "+list.size());
						for (int i = 0; i < list.size(); i++) {
							ContentValues values = new ContentValues();
							VideoItem video = list.get(i);
							values.put(LocalVideoTable.PLAYLISTID, pid);
							values.put(LocalVideoTable.TIMESAVED, System.currentTimeMillis());
							values.put(LocalVideoTable.LIKECOUNT, video.getLikeCount());
							values.put(LocalVideoTable.VIEWCOUNT, video.getViewCount());
							values.put(LocalVideoTable.RATINGCOUNT, video.getRatingCount());

							values.put(LocalVideoTable.VIDEOID, video.getId());
							values.put(LocalVideoTable.TITLE, video.getTitle());
							values.put(LocalVideoTable.AUTHOR, video.getUploader());
							values.put(LocalVideoTable.DESCRIPTION, video.getDescription());
							values.put(LocalVideoTable.THUMBNAILURL, video.getThumbnail().getDefault());
							values.put(LocalVideoTable.DURATION, video.getDuration());
							values.put(LocalVideoTable.RATING, video.getRating());
							
							cs[i] = values;
						}
						dbMgr.insertLocalVideos(pid,cs);
						// The callback is told of success only after insertLocalVideos returns.
						if(callback!=null){
							callback.insertFinish(true);
						}
						SysManager.showToast(context,context.getString(R.string.add_video_to_list, item.getTitle()));
					}
				});
		addToGroup.show();
	}

	/**
	 * This works like oneInputDialog but shows a message instead of a content view. ConfirmDialog
	 * hides the content area when that message is empty.
	 */
	public static Dialog confirmDialog(Context context, String title,
			String msg, OnClickListener listener) {
		ConfirmDialog.Builder dialogBuilder = new ConfirmDialog.Builder(context);
		dialogBuilder
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(context.getString(R.string.ok), listener)
				.setNegativeButton(context.getString(R.string.cancel),
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		Dialog dialog = dialogBuilder.create();
		return dialog;
	}
}
