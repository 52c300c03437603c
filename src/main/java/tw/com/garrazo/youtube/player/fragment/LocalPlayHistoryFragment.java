/*
 * Lists the play history stored in the local database, newest first, and lets the user replay it
 * or manage it. A cursor loader on the history table feeds onLoadFinished, which rebuilds
 * VideoItem objects from the rows and replaces the adapter's contents. A tap in edit mode toggles
 * a row's check; otherwise it opens the player with the whole list and the tapped position. The
 * delete, add-to and select-all buttons act on the checked rows.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.db.DBConst;
import tw.com.garrazo.youtube.player.db.DBManager;
import tw.com.garrazo.youtube.player.dialog.DialogManager;
import tw.com.garrazo.youtube.player.interfaces.InsertCallback;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;
import tw.com.garrazo.youtube.player.webapi.result.BaseThumbnailResult;

public class LocalPlayHistoryFragment extends BaseLocalVideoListFragment {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		if (isEdit) {
			// This list has no header row, so the position is used as the adapter index unchanged.
			videoListAdapter.setItemCheck(position);
		} else {
			final Dialog loading = DialogManager.loadingDialog(getActivity());
			loading.show();
			// The player is opened from a worker thread while a loading dialog is shown, and the
			// dialog is dismissed once that call returns.
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<VideoItem> videos = videoListAdapter.getVideos();
					SysManager.gotoVideoPlayerActivity(getActivity(), position, videos);
					loading.dismiss();
				}
			}).start();
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Sorting by the saved time in descending order puts the most recently played video first.
		String sortOrder = "timeSaved desc ";
		CursorLoader loader = new CursorLoader(getActivity(), DBConst.PLAY_HISTORY_TABLE_URI, null,
				null, null, sortOrder);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty or null cursor only clears the adapter. The notify and menu refresh below run
		// in both cases.
		if (cursor == null || cursor.getCount() == 0) {

			videoListAdapter.clearVideos();

		} else {

			cursor.moveToFirst();
			List<VideoItem> videos = new ArrayList<VideoItem>();
			int idIndex = cursor.getColumnIndex("videoId");
			int titleIndex = cursor.getColumnIndex("title");
			int authorIndex = cursor.getColumnIndex("author");
			int descIndex = cursor.getColumnIndex("description");
			int thumbnailIndex = cursor.getColumnIndex("thumbnailUrl");
			int durationIndex = cursor.getColumnIndex("duration");
			int ratingIndex = cursor.getColumnIndex("rating");
			int ratingCountIndex = cursor.getColumnIndex("rating_count");
			int viewCountIndex = cursor.getColumnIndex("view_count");
			int likeCountIndex = cursor.getColumnIndex("like_count");
			do {

				VideoItem video = new VideoItem();
				video.setId(cursor.getString(idIndex));
				video.setTitle(cursor.getString(titleIndex));
				video.setUploader(cursor.getString(authorIndex));
				video.setDescription(cursor.getString(descIndex));

				// Only the high-quality thumbnail URL is stored, so it is the only thumbnail field
				// set here.
				BaseThumbnailResult thumb = new BaseThumbnailResult();
				thumb.hqDefault = cursor.getString(thumbnailIndex);
				video.setThumbnail(thumb);

				video.setDuration(cursor.getInt(durationIndex));
				video.setRating(cursor.getFloat(ratingIndex));
				video.setViewCount(cursor.getLong(viewCountIndex));
				video.setRatingCount(cursor.getLong(ratingCountIndex));
				// The like count is read as a number and stored as its decimal string, for example
				// 42 becomes "42".
				video.setLikeCount(cursor.getLong(likeCountIndex) + "");
				// Runs after every field of the item has been filled from the row.
				video.setLikeRating();
				videos.add(video);
			} while (cursor.moveToNext());

			videoListAdapter.clearVideos();
			videoListAdapter.addVideos(videos);
		}

		videoListAdapter.notifyDataSetChanged();
		getActivity().supportInvalidateOptionsMenu();
	}

	/** Called when a previously created loader is being reset, and thus
	 * making its data unavailable.  The application should at this point
	 * remove any references it has to the Loader's data.
	 *
	 * @param loader The Loader that is being reset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		videoListAdapter.clearVideos();
		videoListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnDelete:

			// Database deletes run on a worker thread. The check reset and refresh are posted back
			// to the list view so they happen on the UI thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					List<VideoItem> checkItems = videoListAdapter.getCheckItems();
					for (int i = 0; i < checkItems.size(); i++) {

						DBManager.getInstance(getActivity()).removeLocalHistory(
								checkItems.get(i).getId());
					}

					lvVideos.post(new Runnable() {

						@Override
						public void run() {
							videoListAdapter.clearCheck();
							videoListAdapter.notifyDataSetChanged();
						}
					});

				}
			}).start();

			break;
		case R.id.btnAddto:

			// The dialog receives the checked videos. Its callback clears the checks whatever flag
			// it reports.
			DialogManager.addVideoToDialog(getActivity(), videoListAdapter.getCheckItems(),
					new InsertCallback() {

						@Override
						public void insertFinish(boolean finish) {
							videoListAdapter.clearCheck();
							videoListAdapter.notifyDataSetChanged();
						}
					});
			break;
		case R.id.btnSelectAll:

			LogUtil.d("btnSelectAll");
			videoListAdapter.setSelectAll();
			break;
		}
	}
}
