/*
 * Shows the locally saved playlists in a list topped by a "new playlist" header row, loaded
 * through a CursorLoader over the local playlist table with the most recently saved first. Each
 * time the loader delivers, the adapter is refilled and loadLocalVideos starts a background thread
 * that reads each playlist's videos and passes them to the inherited handler. Tapping the header
 * opens an input dialog that inserts a playlist, and in edit mode the checked playlists can be
 * deleted. Neither path changes the adapter directly, so the list changes only when the loader
 * delivers again.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.adapter.PlayListAdapter;
import tw.com.garrazo.youtube.player.db.DBConst;
import tw.com.garrazo.youtube.player.db.DBManager;
import tw.com.garrazo.youtube.player.dialog.DialogManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.util.StringUtil;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;
import tw.com.garrazo.youtube.player.webapi.result.BaseThumbnailResult;

public class LocalPlayListFragment extends BaseLocalPlayListFragment {

  /**
   * Kept as a field so switchEdit can hide the header's add button while editing.
   */
  private TextView  tvAddPlayList;

  @Override
  protected void init() {
    playListAdapter = new PlayListAdapter(getActivity(), PlayListAdapter.MODE_LOCAL, onCheckCallback);
    // The header goes in before setAdapter, which older ListView versions require. It is not
    // selectable, so taps on it reach tvAddPlayList's own click listener rather than onItemClick.
    lvPlayList.addHeaderView(createHeader(), null, false);
    lvPlayList.setAdapter(playListAdapter);
    // Loader id 0 with this fragment as callbacks, which leads to onCreateLoader and then
    // onLoadFinished.
    getLoaderManager().initLoader(0, null, this);
    // Playlists themselves can't be added to another playlist, so the inherited add-to button and
    // its divider are hidden.
    btnAddto.setVisibility(View.GONE);
    vDivider.setVisibility(View.GONE);
  }

  private View createHeader() {
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_header_new_playlist, null);
    tvAddPlayList = (TextView) view.findViewById(R.id.tvAddPlayList);
    tvAddPlayList.setOnClickListener(this);
    return view;
  }

  /**
   * Queries each playlist's videos off the main thread and sends them to handler as what=0, with
   * arg1 set to the playlist's playListAdapter index and its id as "pid" in the data.
   */
  private void loadLocalVideos() {
    // The rows are copied here on the UI thread, since a reload may clear the adapter while the
    // thread runs. This adapter is the header-wrapped one, so the copy includes the header row.
    final List<Object> rows = new ArrayList<Object>();
    for (int i = 0; i < lvPlayList.getAdapter().getCount(); i++) {
      rows.add(lvPlayList.getAdapter().getItem(i));
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        int size = rows.size();
        // position 0 is the header row
        for (int i = 1; i < size; i++) {
          // Rows after the header are the PlayListItem objects that onLoadFinished put into the
          // adapter.
          PlayListItem playList = (PlayListItem) rows.get(i);
          LogUtil.d("pid > " + playList.getId());
          Cursor cursor = DBManager.getInstance(getActivity()).getLocalVideos(playList.getId());

          // A playlist with no stored videos sends no message, so its entry gets no videos from
          // this pass.
          if (cursor.moveToFirst()) {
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

            List<VideoItem> videos = new ArrayList<VideoItem>();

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
              // The like count is stored as text, for example 42 becomes "42".
              video.setLikeCount(cursor.getLong(likeCountIndex) + "");
              video.setLikeRating();

              videos.add(video);
            } while (cursor.moveToNext());
            Message msg = new Message();
            msg.what = NOTIFY_ADAPTER;
            msg.obj = videos;
            // Converts the list position to an adapter index, so list row 1 becomes index 0.
            msg.arg1 = i - 1;
            msg.getData().putString("pid", playList.getId());
            handler.sendMessage(msg);
          }
          // Closed whether or not any rows were read.
          cursor.close();
        }
      }
    }).start();

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (isEdit) {
      // Subtracts the header row, so tapping the first playlist at list position 1 checks adapter
      // index 0.
      playListAdapter.setItemCheck(position - 1);
    } else {
      if (parent.getAdapter().getCount() != 0) {
        // The parent's adapter is the header-wrapped one, so the raw list position is used here
        // without subtracting.
        PlayListItem playList = (PlayListItem) parent.getAdapter().getItem(position);
        // Playlists whose stored count is 0 don't open.
        if (playList.getSize() != 0) {
          // Falls back to 10 when the videos haven't arrived from loadLocalVideos yet. Otherwise
          // it uses the number loaded, for example 3 videos gives 3.
          int index = 10;
          if (playList.getVideos() != null && playList.getVideos().size() != 0) {
            index = playList.getVideos().size();
          }
          SysManager.gotoPlayListActivity(getActivity(), index, playList);
        }

      }
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    String sortOrder = "timeSaved desc ";
    CursorLoader loader =
        new CursorLoader(getActivity(), DBConst.LOCAL_PLAY_LIST_TABLE_URI, null, null, null, sortOrder);
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // A null or empty cursor clears the list and shows the empty view instead.
    if (cursor != null && cursor.getCount() != 0) {
      cursor.moveToFirst();
      List<PlayListItem> playLists = new ArrayList<PlayListItem>();

      int _idIndex = cursor.getColumnIndex("_id");
      int titleIndex = cursor.getColumnIndex("title");
      int countIndex = cursor.getColumnIndex("count");
      do {
        PlayListItem playList = new PlayListItem();
        // The integer _id becomes the string id, for example 7 becomes "7", which is then passed
        // to getLocalVideos.
        playList.setId(cursor.getInt(_idIndex) + "");
        playList.setTitle(cursor.getString(titleIndex));
        playList.setSize(cursor.getInt(countIndex));
        playLists.add(playList);

      } while (cursor.moveToNext());
      // Clearing first makes each delivery replace the list instead of appending to it.
      playListAdapter.clearPlayList();
      playListAdapter.addPlayList(playLists);
      emptyView.setVisibility(View.GONE);
    } else {
      playListAdapter.clearPlayList();
      emptyView.setVisibility(View.VISIBLE);
    }
    playListAdapter.notifyDataSetChanged();
    // Runs in both branches. With no playlists only the header row is copied, so the worker loop
    // runs zero times.
    loadLocalVideos();
    // Rebuilds the options menu against the new list.
    getActivity().supportInvalidateOptionsMenu();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // The loader's data is going away, so the adapter drops the items built from it.
    playListAdapter.clearPlayList();
    playListAdapter.notifyDataSetChanged();
  }

  @Override
  public void onClick(View v) {
    // The base class handles its own buttons before the cases below.
    super.onClick(v);
    switch (v.getId()) {
      case R.id.btnDelete: {
        // Each checked playlist is removed by id, one call at a time, on the UI thread.
        List<PlayListItem> playlists = playListAdapter.getCheckItems();
        for (int i = 0; i < playlists.size(); i++) {
          DBManager.getInstance(getActivity()).removeLocalPlayList(playlists.get(i).getId());
        }
        playListAdapter.clearCheck();
        showToast(R.string.delete_success);
      }
        break;
      case R.id.tvAddPlayList: {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input, null);
        final EditText edText = (EditText) view.findViewById(R.id.edGroupName);
        Dialog dialog = DialogManager.oneInputDialog(getActivity(), R.string.add_playlist, view, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            String name = edText.getText().toString();
            // An empty name only shows a toast and inserts nothing.
            if (StringUtil.isEmpty(name)) {
              showToast(R.string.plz_input);
            } else {
              DBManager.getInstance(getActivity()).insertLocalPlayList(name);
            }
          }
        });

        dialog.show();
      }
        break;
    }
  }

  @Override
  protected void switchEdit() {
    super.switchEdit();
    // INVISIBLE keeps the header's height, so the rows below don't shift when edit mode toggles.
    tvAddPlayList.setVisibility(isEdit ? View.INVISIBLE : View.VISIBLE);
  }

}
