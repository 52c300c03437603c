/*
 * Serializable holder for one video's details, counts and thumbnail. Most members are plain stored
 * values with no checks. The two derived pieces behave differently: the duration text is worked
 * out from duration on every call, while the like and dislike percentages are stored only when
 * setLikeRating runs, reading whatever likeCount and ratingCount were set before it. The thumbnail
 * is kept non-null by both its initializer and its setter.
 */
package tw.com.garrazo.youtube.player.webapi.item;

import java.io.Serializable;

import tw.com.garrazo.youtube.player.util.TimeUtil;
import tw.com.garrazo.youtube.player.webapi.result.BaseThumbnailResult;

public class VideoItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String description;
	private String category;
	private String uploader;
	private String uploaderId;
	private String uploaderTumbnail;
	private String uploaded;
	private String updated;
	private String aspectRatio;
	/**
	 * Never null: a blank item still has an empty thumbnail, whose urls are null.
	 */
	private BaseThumbnailResult thumbnail = new BaseThumbnailResult();
	private long duration;
	private float rating;
	private long ratingCount;
	private String likeCount;
	private long viewCount;
	private long favoriteCount;
	private long commentCount;
	private int likeRating;
	private int dislikeRating;
	private long timeSaved;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getUploader() {
		return uploader;
	}

	public void setUploader(String uploader) {
		this.uploader = uploader;
	}

	public String getUploaderId() {
		return uploaderId;
	}

	public void setUploaderId(String uploaderId) {
		this.uploaderId = uploaderId;
	}

	public String getUploaderTumbnail() {
		return uploaderTumbnail;
	}

	public void setUploaderTumbnail(String uploaderTumbnail) {
		this.uploaderTumbnail = uploaderTumbnail;
	}

	public String getUploaded() {
		return uploaded;
	}

	public void setUploaded(String uploaded) {
		this.uploaded = uploaded;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(String aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public BaseThumbnailResult getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(BaseThumbnailResult thumbnail) {
		// A null argument is swapped for a fresh empty BaseThumbnailResult, so callers can read
		// getThumbnail() without a null check.
		this.thumbnail = thumbnail != null ? thumbnail : new BaseThumbnailResult();
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getDurationText() {
		// Not stored: TimeUtil.secondsToTime formats the current duration on each call, so the
		// text follows later setDuration calls.
		return TimeUtil.secondsToTime(duration);
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public long getRatingCount() {
		return ratingCount;
	}

	public void setRatingCount(long ratingCount) {
		this.ratingCount = ratingCount;
	}

	public String getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(String likeCount) {
		this.likeCount = likeCount;
	}

	public long getViewCount() {
		return viewCount;
	}

	public void setViewCount(long viewCount) {
		this.viewCount = viewCount;
	}

	public long getFavoriteCount() {
		return favoriteCount;
	}

	public void setFavoriteCount(long favoriteCount) {
		this.favoriteCount = favoriteCount;
	}

	public long getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(long commentCount) {
		this.commentCount = commentCount;
	}

	/**
	 * Both percentages keep their last computed value (0 on a new item) until setLikeRating runs
	 * again; setting likeCount or ratingCount alone does not change them.
	 */
	public int getLikeRating() {
		return likeRating;
	}

	public int getDislikeRating() {
		return dislikeRating;
	}

	/**
	 * Derives the like and dislike percentages from the like count and rating count. With no
	 * raters, or a like count that is not a number, both are 0.
	 */
	public void setLikeRating() {
		// Both are cleared first, so a call that skips or fails the calculation never keeps
		// figures from an earlier call.
		likeRating = 0;
		dislikeRating = 0;
		if (ratingCount > 0) {
			try {
				// Integer arithmetic that truncates: likeCount "3" with ratingCount 7 gives 300 /
				// 7 = 42, so dislikeRating is 58. The multiplication comes before the division;
				// dividing first would give 0 for every like count below the rating count.
				likeRating = (int) (Long.parseLong(likeCount) * 100 / ratingCount);
				dislikeRating = 100 - likeRating;
			} catch (NumberFormatException e) {
				// Reached when likeCount is null or not a whole number; dislikeRating was not yet
				// assigned in this try, so both end at 0.
				likeRating = 0;
			}
		}
	}

	public long getTimeSaved() {
		return timeSaved;
	}

	public void setTimeSaved(long timeSaved) {
		this.timeSaved = timeSaved;
	}
}
