/*
 * Shows the playing list, loaded through a CursorLoader over the playing-list table in the order
 * the videos were saved, and turns each row into a VideoItem that keeps its timeSaved. In normal
 * mode a tap opens the player at that position with the whole list, and in edit mode it toggles
 * the row's check. Its buttons add the checked videos to a playlist through a dialog, select all
 * rows, or delete the checked videos on a worker thread and then clear the checks back on the UI
 * thread.
 */
package tw.com.garrazo.youtube.player.fragment;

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

public class LocalPlayingListFragment extends BaseLocalVideoListFragment {

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (isEdit) {
      // This list has no header row, so the position is used as is, unlike the playlist screen.
      videoListAdapter.setItemCheck(position);
    } else {
      // The whole list goes to the player along with the tapped index.
      SysManager.gotoVideoPlayerActivity(getActivity(), position, videoListAdapter.getVideos());
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    // Ascending order keeps the videos in the order they were saved to the list.
    String sortOrder = "timeSaved asc ";
    CursorLoader loader =
        new CursorLoader(getActivity(), DBConst.PLAYING_LIST_TABLE_URI, null, null, null, sortOrder);
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    if (cursor != null && cursor.getCount() != 0) {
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
      int timeSavedIndex = cursor.getColumnIndex("timeSaved");

      do {
        VideoItem video = new VideoItem();
        video.setId(cursor.getString(idIndex));
        video.setTitle(cursor.getString(titleIndex));
        video.setUploader(cursor.getString(authorIndex));
        video.setDescription(cursor.getString(descIndex));
        BaseThumbnailResult thumb = new BaseThumbnailResult();
        thumb.hqDefault = cursor.getString(thumbnailIndex);
        video.setThumbnail(thumb);
        video.setDuration(cursor.getInt(durationIndex));
        video.setRating(cursor.getFloat(ratingIndex));
        video.setViewCount(cursor.getLong(viewCountIndex));
        video.setRatingCount(cursor.getLong(ratingCountIndex));
        video.setLikeCount(cursor.getLong(likeCountIndex) + "");
        // Kept because deletion identifies an entry by its video id together with its timeSaved.
        video.setTimeSaved(cursor.getLong(timeSavedIndex));
        video.setLikeRating();
        videos.add(video);
      } while (cursor.moveToNext());
      // Clearing first makes each delivery replace the list instead of appending to it.
      videoListAdapter.clearVideos();
      videoListAdapter.addVideos(videos);
    } else {
      // Unlike the playlist screen, no empty view is toggled here.
      videoListAdapter.clearVideos();
    }
    videoListAdapter.notifyDataSetChanged();
    getActivity().supportInvalidateOptionsMenu();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    videoListAdapter.clearVideos();
    videoListAdapter.notifyDataSetChanged();
  }

  @Override
  public void onClick(View v) {
    // super.onClick isn't called, so only the three buttons below are handled by this method.
    switch (v.getId()) {
      case R.id.btnAddto:
        // add to play list
        DialogManager.addVideoToDialog(getActivity(), videoListAdapter.getCheckItems(), new InsertCallback() {

          @Override
          public void insertFinish(boolean finish) {
            // The checks are cleared whatever value of finish the dialog reports.
            videoListAdapter.clearCheck();
            videoListAdapter.notifyDataSetChanged();
          }
        });
        break;
      case R.id.btnSelectAll:
        LogUtil.d("btnSelectAll");
        videoListAdapter.setSelectAll();
        break;
      case R.id.btnDelete:
        new Thread(new Runnable() {
          @Override
          public void run() {
            // The checked items are read on the worker thread, and each one is removed with its
            // own database call.
            List<VideoItem> checkItems = videoListAdapter.getCheckItems();
            for (int i = 0; i < checkItems.size(); i++) {
              VideoItem video = checkItems.get(i);
              DBManager.getInstance(getActivity()).removePlayingVideo(video.getId(), video.getTimeSaved());
            }

            // Adapter changes are posted back to the UI thread, since the views can't be touched
            // from this worker.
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
    }
  }
}
