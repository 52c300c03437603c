/*
 * Plain holder for one video's fields as returned by the web API, along with a converter to
 * VideoItem and nested types for status, restrictions and access control. Comments beside the
 * fields give sample values.
 */
package tw.com.garrazo.youtube.player.webapi.result;

import java.util.List;

import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class VideoResult {
	public String id; // vid-12345
	public String uploaded; // (format: 2008-09-24T19:06:46.000Z)
	public String updated; // (format: 2008-09-24T19:06:46.000Z)
	public String uploader; // developer123
	public String category; // Sports
	public String title; // Video Example
	public String description; // Video Example description
	public long duration; // 5 (in seconds)
	public String aspectRatio; // widescreen
	public float rating; // 4.11
	/**
	 * Unlike the other counts, the like count is kept as a string, matching
	 * VideoItem.setLikeCount.
	 */
	public String likeCount; // 6 (string)
	public long ratingCount; // 7
	public long viewCount; // 869
	public long favoriteCount; // 32
	public long commentCount; // 15
	public PlayerResult player;
	public BaseThumbnailResult thumbnail;
	public AccessControl accessControl;
	public List<Restriction> restrictions;

	/**
	 * Dumps every scalar field on its own line; player, thumbnail, access control and restrictions
	 * are left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("video >>\n");
		sb.append(" id > ").append(id).append("\n");
		sb.append(" uploaded > ").append(uploaded).append("\n");
		sb.append(" updated > ").append(updated).append("\n");
		sb.append(" uploader > ").append(uploader).append("\n");
		sb.append(" category > ").append(category).append("\n");
		sb.append(" title > ").append(title).append("\n");
		sb.append(" description > ").append(description).append("\n");
		sb.append(" duration > ").append(duration).append("\n");
		sb.append(" aspectRatio > ").append(aspectRatio).append("\n");
		sb.append(" rating > ").append(rating).append("\n");
		sb.append(" likeCount > ").append(likeCount).append("\n");
		sb.append(" ratingCount > ").append(ratingCount).append("\n");
		sb.append(" viewCount > ").append(viewCount).append("\n");
		sb.append(" favoriteCount > ").append(favoriteCount).append("\n");
		sb.append(" commentCount > ").append(commentCount);

		return sb.toString();
	}

	/**
	 * Copies sixteen fields into a new VideoItem; player, accessControl and restrictions have no
	 * counterpart and are not carried over. setLikeRating runs last, after the rating and like
	 * fields are set, the same order parseSingleVideo uses.
	 */
	public static VideoItem result2VideoItem(VideoResult result) {
		VideoItem video = new VideoItem();

		video.setAspectRatio(result.aspectRatio);
		video.setCategory(result.category);
		video.setCommentCount(result.commentCount);
		video.setDescription(result.description);
		video.setDuration(result.duration);
		video.setFavoriteCount(result.favoriteCount);
		video.setId(result.id);
		video.setLikeCount(result.likeCount);
		video.setRating(result.rating);
		video.setRatingCount(result.ratingCount);
		video.setThumbnail(result.thumbnail);
		video.setTitle(result.title);
		video.setUpdated(result.updated);
		video.setUploaded(result.uploaded);
		video.setUploader(result.uploader);
		video.setViewCount(result.viewCount);
		video.setLikeRating();

		return video;
	}

	/**
	 * Status value and reason pair; REASON_PRIVATE is a constant for the reason string.
	 */
	public class Status {
		public static final String REASON_PRIVATE = "reason_private";

		public String value; // "permanentRestriction"
		public String reason; // "restricted"
	}

	/**
	 * One restriction: its type, a countries string, and whether the relationship allows or
	 * denies.
	 */
	public class Restriction {
		public String type; // "Exclude"
		public String countries; // US
		public String relationship; //"allow" | "deny"
	}

	/**
	 * Per-action permission strings, such as allowed, denied or moderated, as shown in the sample
	 * values.
	 */
	public class AccessControl {
		public String comment; //"denied"
		public String commentVote; //"allowed"
		public String videoRespond; //"moderated"
		public String rate; //"allowed | denied"
		public String embed; //"allowed"
		public String list; //"denied"
		public String autoPlay; //"allowed"
		public String syndicate; //"allowed"
	}
}
