/*
 * Wraps the app's ContentResolver with one method per table operation, building ContentValues from
 * VideoItem and PlayListItem objects and passing selections as '?' arguments. Local playlists keep
 * a count column that the local-video insert methods raise after an insert by reading the playlist
 * row and writing it back. Play history is upserted by videoId, with an update tried first.
 * Playing-list rows are removed by videoId plus timeSaved, so a caller that later removes an entry
 * needs the timestamp it was stored with. A shared instance comes from getInstance, though the
 * constructor is also public.
 */
package tw.com.garrazo.youtube.player.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class DBManager {

	/**
	 * The shared instance set once by getInstance; it keeps the ContentResolver of the first
	 * context passed in.
	 */
	private static DBManager dbMgr;
	private ContentResolver resolver;
	
    public DBManager(final Context context) {

        resolver = context.getContentResolver();
    }

    /**
     * Creates the instance on the first call only; later calls return it and ignore their context.
     * The second null check inside the lock stops two threads that both saw null from each
     * building one.
     */
    public static DBManager getInstance(final Context context) {

    	if (dbMgr == null) {
    		synchronized (DBManager.class) {
    			if (dbMgr == null) {
    				dbMgr = new DBManager(context);
    			}
    		}
    	}
    	return dbMgr;
    }
    
    public Cursor getLocalPlayList() {
    	
    	// Null columns return every column; rows come newest saved first.
    	Cursor cursor = resolver.query(DBConst.LOCAL_PLAY_LIST_TABLE_URI, null, null, null, "timeSaved desc");
    	return cursor;
    }
    
    /**
     * Selects the playlist whose _id equals pid; the local-video insert methods use it to read the
     * current count.
     */
    public Cursor getLocalPlayList(final String pid) {
    	
    	String selection = "_id = ?";
    	
    	Cursor cursor = resolver.query(DBConst.LOCAL_PLAY_LIST_TABLE_URI, null, selection, new String[] { pid }, "timeSaved desc");
    	return cursor;
    }
    
    public Uri insertLocalPlayList(final String title) {

    	ContentValues cv = new ContentValues();
        cv.put("title", title);
        // New playlists start at zero; insertLocalVideo and insertLocalVideos raise this count as
        // videos are added.
        cv.put("count", 0);
        cv.put("timeSaved", System.currentTimeMillis());
        
        return resolver.insert(DBConst.LOCAL_PLAY_LIST_TABLE_URI, cv);
    }

    public int updateLocalPlayList(final String id, final ContentValues cv) {
        String selection = "_id = ?";
        
        return resolver.update(DBConst.LOCAL_PLAY_LIST_TABLE_URI, cv, selection, new String[] { id });
    }

    public int removeLocalPlayList(final String id) {
        
    	String selection = "_id = ?";
    	// Returns the number of rows deleted, 0 when no playlist has that _id.
    	return resolver.delete(DBConst.LOCAL_PLAY_LIST_TABLE_URI, selection, new String[] { id });
    }
    
    public Uri insertLocalVideo(final String pid, final VideoItem item) {

    	ContentValues contentValues = new ContentValues();
        // pid links the video to a local playlist, matching the _id that getLocalPlayList selects
        // on.
        contentValues.put("playlistId", pid);
        contentValues.put("timeSaved", System.currentTimeMillis());
        contentValues.put("like_count", item.getLikeCount());
        contentValues.put("view_count", item.getViewCount());
        contentValues.put("rating_count", item.getRatingCount());
        contentValues.put("videoId", item.getId());
        contentValues.put("title", item.getTitle());
        contentValues.put("author", item.getUploader());
        contentValues.put("description", item.getDescription());
        // Only the default thumbnail URL is stored.
        contentValues.put("thumbnailUrl", item.getThumbnail().getDefault());
        contentValues.put("duration", item.getDuration());
        contentValues.put("rating", item.getRating());
        
        Uri uri = resolver.insert(DBConst.LOCAL_VIDEO_TABLE_URI, contentValues);
        
        // The count is raised only when the returned uri differs from the bare table uri, that is
        // when a row-specific uri came back.
        if (!uri.equals(DBConst.LOCAL_VIDEO_TABLE_URI)) {
  		// update count
      	  	Cursor cursor = getLocalPlayList(pid);
      	  	cursor.moveToFirst();
        	// Read-modify-write: a playlist with count 3 gets 4. The first row is read without
        	// checking moveToFirst, so pid is expected to name an existing playlist.
        	int count = cursor.getInt(cursor.getColumnIndex("count"));
      	  	cursor.close();
      	  
      	  	ContentValues cv = new ContentValues();
      	  	cv.put("count", count + 1);
      	  	updateLocalPlayList(pid, cv);
        }
        
        return uri;
    }
    
    public int insertLocalVideos(final String pid, final ContentValues[] values) {

    	// Each ContentValues must already carry its own playlistId; pid is used only to find the
    	// playlist whose count is updated.
    	int insertCount = resolver.bulkInsert(DBConst.LOCAL_VIDEO_TABLE_URI, values);
    	
    	// The counter grows by insertCount. Five rows inserted on a count of 2 give 7, and nothing
    	// changes when no row is inserted.
    	if (insertCount != 0) {
    		
    		// update count
    	  	Cursor cursor = getLocalPlayList(pid);
    	  	cursor.moveToFirst();
      		int count = cursor.getInt(cursor.getColumnIndex("count"));
    	  	cursor.close();
    	  
    	  	ContentValues cv = new ContentValues();
    	  	cv.put("count", count + insertCount);
    	  	updateLocalPlayList(pid, cv);
    	}
    	
    	return insertCount;
    }
    
    public Cursor getLocalVideos(final String pid) {
    	
    	String selection = "playlistId = ?";
    	return resolver.query(DBConst.LOCAL_VIDEO_TABLE_URI, null, selection, new String[] { pid }, "timeSaved desc");
    }
    
	public void clearData() {
    }
    
    public Uri insertBookmarkPlayList(final PlayListItem playList) {

    	ContentValues contentValues = new ContentValues();
        // Bookmarks store the remote playlist id in playlistId, with its reported size as count.
        contentValues.put("playlistId", playList.getId());
        contentValues.put("title", playList.getTitle());
        contentValues.put("count", playList.getSize());
        contentValues.put("summary", playList.getDescription());
        contentValues.put("author", playList.getAuthor());
        contentValues.put("authorid", playList.getAuthorId());
        contentValues.put("timeSaved", System.currentTimeMillis());
        
        return resolver.insert(DBConst.PLAY_LIST_TABLE_URI, contentValues);
    }
    
    public int insertBookmarkPlayLists(final ContentValues[] values) {

        return resolver.bulkInsert(DBConst.PLAY_LIST_TABLE_URI, values);
    }

    public int removeBookmarkPlayList(final String id) {
        
    	// Unlike local playlists, bookmarks are removed by the remote playlistId rather than by
    	// _id.
    	String selection = "playlistId = ?";
    	return resolver.delete(DBConst.PLAY_LIST_TABLE_URI, selection, new String[] { id });
    }
    
    public Uri insertPlayHistory(final VideoItem videoItem) {

    	// 若該影片已存在則直接更新
        ContentValues cv = new ContentValues();
        // Only the time and counters go in first, so updating an existing history row refreshes
        // these and leaves its title and other details as stored.
        cv.put("timeSaved", System.currentTimeMillis());
        cv.put("like_count", videoItem.getLikeCount());
        cv.put("view_count", videoItem.getViewCount());
        cv.put("rating_count", videoItem.getRatingCount());
        
        // When a row matches videoId it is updated and the bare table uri is returned instead of a
        // row uri; otherwise the descriptive fields are added to the same values and a new row is
        // inserted.
        if (updatePlayHistory(videoItem.getId(), cv) > 0) {
        	LogUtil.d("updatePlayHistory > " + videoItem.getId());
        	return DBConst.PLAY_HISTORY_TABLE_URI;
        	
        } else {
        	
            cv.put("videoId", videoItem.getId());
            cv.put("title", videoItem.getTitle());
            cv.put("author", videoItem.getUploader());
            cv.put("description", videoItem.getDescription());
            cv.put("thumbnailUrl", videoItem.getThumbnail().getDefault());
            cv.put("duration", videoItem.getDuration());
            cv.put("rating", videoItem.getRating());
            
            LogUtil.d("insertPlayHistory > " + videoItem.getId());
            return resolver.insert(DBConst.PLAY_HISTORY_TABLE_URI, cv);
        }
    }

    public int updatePlayHistory(final String videoId, final ContentValues values) {
        String selection = "videoId = ?";
        
        // Returns how many history rows with this videoId changed; insertPlayHistory treats 0 as
        // not yet recorded.
        return resolver.update(DBConst.PLAY_HISTORY_TABLE_URI, values, selection, new String[] { videoId });
    }
    
    public int removeLocalHistory(final String videoId) {
        
    	String selection = "videoId = ?";
    	return resolver.delete(DBConst.PLAY_HISTORY_TABLE_URI, selection, new String[] { videoId });
    }

    public int deletePlayHistory(final String videoId) {
        
    	String selection = "videoId = ?";
    	return resolver.delete(DBConst.PLAY_HISTORY_TABLE_URI, selection, new String[] { videoId });
    }
    
    public int clearPlayHistory() {
        // A null selection deletes every row; the result is the number removed.
        return resolver.delete(DBConst.PLAY_HISTORY_TABLE_URI, null, null);
    }
    
    /**
     * Stamps the entry with the current time, so a later removePlayingVideo call needs that
     * timeSaved read back from the stored row.
     */
    public synchronized Uri insertPlayingVideo(final VideoItem videoItem) {

    	ContentValues cv = new ContentValues();
        cv.put("timeSaved", System.currentTimeMillis());
        cv.put("like_count", videoItem.getLikeCount());
        cv.put("view_count", videoItem.getViewCount());
        cv.put("rating_count", videoItem.getRatingCount());
        cv.put("videoId", videoItem.getId());
        cv.put("uploaderid", videoItem.getUploaderId());
        cv.put("uploaded", videoItem.getUploaded());
        cv.put("title", videoItem.getTitle());
        cv.put("author", videoItem.getUploader());
        cv.put("description", videoItem.getDescription());
        cv.put("thumbnailUrl", videoItem.getThumbnail().getDefault());
        cv.put("duration", videoItem.getDuration());
        cv.put("rating", videoItem.getRating());
        
        LogUtil.d("insertPlayinVideo > " + videoItem.getId());
        return resolver.insert(DBConst.PLAYING_LIST_TABLE_URI, cv);
    }
    
    /**
     * Builds the same row as the other overload but with a caller-chosen timeSaved, so the caller
     * already holds the value removePlayingVideo needs.
     */
    public Uri insertPlayingVideo(final VideoItem videoItem, final long timeSaved) {

    	ContentValues cv = new ContentValues();
        cv.put("timeSaved", timeSaved);
        cv.put("like_count", videoItem.getLikeCount());
        cv.put("view_count", videoItem.getViewCount());
        cv.put("rating_count", videoItem.getRatingCount());
        cv.put("videoId", videoItem.getId());
        cv.put("uploaderid", videoItem.getUploaderId());
        cv.put("uploaded", videoItem.getUploaded());
        cv.put("title", videoItem.getTitle());
        cv.put("author", videoItem.getUploader());
        cv.put("description", videoItem.getDescription());
        cv.put("thumbnailUrl", videoItem.getThumbnail().getDefault());
        cv.put("duration", videoItem.getDuration());
        cv.put("rating", videoItem.getRating());
        
        LogUtil.d("insertPlayinVideo > " + videoItem.getId());
        return resolver.insert(DBConst.PLAYING_LIST_TABLE_URI, cv);
    }

    public int removePlayingVideo(final String videoId, final long timeSaved) {
        
    	// videoId and timeSaved together pick an entry, so a video queued twice at different times
    	// is removed one copy at a time. The timestamp goes in as text, e.g. 1500 becomes "1500".
    	String selection = "videoId = ? and timeSaved = ?";
    	return resolver.delete(DBConst.PLAYING_LIST_TABLE_URI, selection, new String[] { videoId, String.valueOf(timeSaved) });
    }
    
    public int clearPlayingVideo() {
        // Empties the whole playing list.
        return resolver.delete(DBConst.PLAYING_LIST_TABLE_URI, null, null);
    }
    
    public Uri insertKeyword(final String keyword) {

    	ContentValues cv = new ContentValues();
        cv.put("keyword", keyword);
        
        return resolver.insert(DBConst.KEYWORD_TABLE_URI, cv);
    }

    public int insertKeywords(final ContentValues[] values) {

        return resolver.bulkInsert(DBConst.KEYWORD_TABLE_URI, values);
    }
    
    public Cursor getKeywords() {
		// No sort order is given, so the provider's default ordering applies.
		return resolver.query(DBConst.KEYWORD_TABLE_URI, null, null, null, null);
	}
    
    public int clearKeyword() {
    	return resolver.delete(DBConst.KEYWORD_TABLE_URI, null, null);
    }
}
