/*
 * Converts JSON feed entries into ChannelItem, VideoItem, CommentItem and PlayListItem objects.
 * Most text values in these entries sit under a "$t" key. Each method is static and shares no
 * state, so calls can come in any order. The list methods walk a JSONArray in order and return one
 * item per element. parsePlayList hands each element to parseSinglePlayList, and parseVideoList
 * hands each to parseSingleVideo. A missing required key raises JSONException out of the call.
 * parseVideoList is the only method that catches a failing entry and keeps going.
 */
package tw.com.garrazo.youtube.player.webapi;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.util.TimeUtil;
import tw.com.garrazo.youtube.player.webapi.item.ChannelItem;
import tw.com.garrazo.youtube.player.webapi.item.CommentItem;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;
import tw.com.garrazo.youtube.player.webapi.result.BaseThumbnailResult;

public class YoutubeJsonParser {
	/**
	 * Builds one ChannelItem per array element, in array order; an empty array yields an empty
	 * list. If any element lacks a key read below, getJSONObject or getJSONArray throws
	 * JSONException and the whole call ends with no partial list.
	 */
	public static List<ChannelItem> parseSearchChannel(JSONArray jsonArray) throws JSONException {
		List<ChannelItem> channels = new ArrayList<ChannelItem>();

		for (int i = 0, len = jsonArray.length(); i < len; i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);

			ChannelItem channel = new ChannelItem();
			JSONObject jsonObjTmp;

			String cid = jsonObj.getJSONObject("yt$channelId").getString("$t");
			channel.setId(cid);

			String title = jsonObj.getJSONObject("title").getString("$t");
			channel.setTitle(title);

			// Get description
			String summary = jsonObj.getJSONObject("summary").getString("$t");
			channel.setSummary(summary);

			// Get subscriber count
			String subscriberCount = jsonObj.getJSONObject("yt$channelStatistics").getString("subscriberCount");
			LogUtil.d("subscriberCount = " + subscriberCount);
			channel.setSubscriberCount(subscriberCount);

			// Only the first gd$feedLink entry is read, and it supplies both the feed URL and its
			// countHint; an empty gd$feedLink array throws JSONException here.
			jsonObjTmp = jsonObj.getJSONArray("gd$feedLink").getJSONObject(0);
			String feedLink = jsonObjTmp.getString("href");
			channel.setUrl(feedLink);

			int feedCount = jsonObjTmp.getInt("countHint");
			channel.setCount(feedCount);

			// Get thumbnail
			String thumbnail = jsonObj.getJSONArray("media$thumbnail").getJSONObject(0).getString("url");
			channel.setThumbnailUrl(thumbnail);

			// Get author
			String author = jsonObj.getJSONArray("author").getJSONObject(0).getJSONObject("name").getString("$t");
			channel.setAuthor(author);

			channels.add(channel);
		}

		return channels;
	}

	/**
	 * Reads the smaller subscription entry shape. The title comes from yt$username's display value
	 * and the count from yt$countHint, while summary, author, URL and subscriber count stay unset.
	 */
	public static List<ChannelItem> parseSubscriptionChannel(JSONArray jsonArray) throws JSONException {
		List<ChannelItem> channels = new ArrayList<ChannelItem>();

		for (int i = 0, len = jsonArray.length(); i < len; i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);

			ChannelItem channel = new ChannelItem();
			String cid = jsonObj.getJSONObject("yt$channelId").getString("$t");
			channel.setId(cid);

			String title = jsonObj.getJSONObject("yt$username").getString("display");
			channel.setTitle(title);

			int feedCount = jsonObj.getJSONObject("yt$countHint").getInt("$t");
			channel.setCount(feedCount);

			// Get thumbnail
			String thumbnail = jsonObj.getJSONObject("media$thumbnail").getString("url");
			channel.setThumbnailUrl(thumbnail);

			channels.add(channel);
		}

		return channels;
	}

	/**
	 * Failures are handled per element here: the list always has one entry per array element, even
	 * when some entries are malformed.
	 */
	public static List<VideoItem> parseVideoList(JSONArray jsonArray) throws JSONException {
		List<VideoItem> videos = new ArrayList<VideoItem>();

		for (int i = 0, len = jsonArray.length(); i < len; i++) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			VideoItem video = new VideoItem();
			// If parseSingleVideo throws anything, including NumberFormatException from its number
			// parsing, video keeps the blank VideoItem made just above. After logging, that blank
			// item is added, so positions still line up with the input array.
			try {
				video = parseSingleVideo(jsonObj);
			} catch (Exception e) {
				LogUtil.e(e);
			}

			videos.add(video);
		}

		return videos;
	}

	/**
	 * Requires updated, title and media$group, plus media$category, media$credit, yt$uploaded,
	 * yt$uploaderId and yt$videoid inside media$group; without any of them it throws
	 * JSONException. Description, thumbnails, duration, aspect ratio, rating, statistics and
	 * comment count are read only when their key is present.
	 */
	public static VideoItem parseSingleVideo(JSONObject jsonObj) throws JSONException {
		VideoItem video = new VideoItem();

		JSONObject jsonObjTmp;

		// get update time
		String updated = jsonObj.getJSONObject("updated").getString("$t");
		video.setUpdated(updated);
		String title = jsonObj.getJSONObject("title").getString("$t");
		video.setTitle(title);

		// media$group holds most per-video fields; category and uploader come from the first
		// element of their arrays only.
		JSONObject jsonObjVideo = jsonObj.getJSONObject("media$group");
		jsonObjTmp = jsonObjVideo.getJSONArray("media$category").getJSONObject(0);
		String category = jsonObjTmp.getString("$t");
		video.setCategory(category);

		jsonObjTmp = jsonObjVideo.getJSONArray("media$credit").getJSONObject(0);
		String uploader = jsonObjTmp.getString("yt$display");
		video.setUploader(uploader);

		// get description
		if (jsonObjVideo.has("media$description")) {
			String description = jsonObjVideo.getJSONObject("media$description").getString("$t");
			video.setDescription(description);
		}

		// thumbnail
		if (jsonObjVideo.has("media$thumbnail")) {
			JSONArray jsonAryTmp = jsonObjVideo.getJSONArray("media$thumbnail");
			BaseThumbnailResult thumbnail = new BaseThumbnailResult();

			// Thumbnail names are matched exactly and other names are skipped; if a name repeats,
			// the later URL wins. For example, entries named default, mqdefault and hqdefault set
			// sqDefault and hqDefault and leave sdDefault null.
			for (int j = 0, len = jsonAryTmp.length(); j < len; j++) {
				jsonObjTmp = jsonAryTmp.getJSONObject(j);

				String name = jsonObjTmp.getString("yt$name");
				if (name.equals("default")) {
					thumbnail.sqDefault = jsonObjTmp.getString("url");
				} else if (name.equals("hqdefault")) {
					thumbnail.hqDefault = jsonObjTmp.getString("url");
				} else if (name.equals("sddefault")) {
					thumbnail.sdDefault = jsonObjTmp.getString("url");
				}
			}

			video.setThumbnail(thumbnail);
		}

		// get video duration in seconds
		if (jsonObjVideo.has("yt$duration")) {
			// The seconds value arrives as a string; "213" becomes 213, while a non-numeric value
			// throws NumberFormatException, not JSONException.
			String duration = jsonObjVideo.getJSONObject("yt$duration").getString("seconds");
			video.setDuration(Long.parseLong(duration));
		}

		// get release date
		String uploaded = jsonObjVideo.getJSONObject("yt$uploaded").getString("$t");
		video.setUploaded(uploaded);

		// get aspect ratio
		if (jsonObjVideo.has("yt$aspectRatio")) {
			String aspectRatio = jsonObjVideo.getJSONObject("yt$aspectRatio").getString("$t");
			video.setAspectRatio(aspectRatio);
		}

		// get upload id
		String uploaderId = jsonObjVideo.getJSONObject("yt$uploaderId").getString("$t");
		video.setUploaderId(uploaderId);

		// get vid
		String vid = jsonObjVideo.getJSONObject("yt$videoid").getString("$t");
		video.setId(vid);

		// get rating, numRaters
		if (jsonObj.has("gd$rating")) {
			// The average is read as a double and narrowed to float.
			float rating = (float) jsonObj.getJSONObject("gd$rating").getDouble("average");
			video.setRating(rating);

			long ratingCount = jsonObj.getJSONObject("gd$rating").getLong("numRaters");
			video.setRatingCount(ratingCount);

			String numLikes = jsonObj.getJSONObject("yt$rating").getString("numLikes");
			video.setLikeCount(numLikes);
		} else {
			video.setRating(0);
			video.setRatingCount(0);
			video.setLikeCount("0");
		}

		// get statistic
		if (jsonObj.has("yt$statistics")) {
			String viewCount = jsonObj.getJSONObject("yt$statistics").getString("viewCount");
			video.setViewCount(Long.parseLong(viewCount));

			String favoriteCount = jsonObj.getJSONObject("yt$statistics").getString("favoriteCount");
			video.setFavoriteCount(Long.parseLong(favoriteCount));

		}

		// get comment count
		if (jsonObj.has("gd$comments")) {
			long commentCount = jsonObj.getJSONObject("gd$comments").getJSONObject("gd$feedLink").getLong("countHint");
			video.setCommentCount(commentCount);
		}

		// Runs after every rating and count setter above, in both the rated and unrated cases.
		video.setLikeRating();

		return video;
	}

	/**
	 * Parses a single user profile object rather than an array. Channel id, username, thumbnail
	 * object and yt$statistics are all required, and both statistics stay strings.
	 */
	public static ChannelItem parseUserChannel(JSONObject jsonObj) throws JSONException {
		ChannelItem channel = new ChannelItem();

		// Get channel ID
		String cid = jsonObj.getJSONObject("yt$channelId").getString("$t");
		channel.setId(cid);

		// Get name
		String title = jsonObj.getJSONObject("yt$username").getString("display");
		channel.setTitle(title);

		// Get Thumbnail url
		String thumbnail = jsonObj.getJSONObject("media$thumbnail").getString("url");
		channel.setThumbnailUrl(thumbnail);

		JSONObject jsonTmpObj = jsonObj.getJSONObject("yt$statistics");

		// Get subscriber count
		String subscriberCount = jsonTmpObj.getString("subscriberCount");
		channel.setSubscriberCount(subscriberCount);

		// Get total upload views
		String totalUploadViews = jsonTmpObj.getString("totalUploadViews");
		channel.setTotalUploadViews(totalUploadViews);

		return channel;
	}

	/**
	 * One PrettyTime instance is created per call and reused for every comment. The author name is
	 * read from the first entry of the author array.
	 */
	public static List<CommentItem> parseCommentList(JSONArray jsonEntry) throws JSONException {
		List<CommentItem> comments = new ArrayList<CommentItem>();
		PrettyTime prettyTime = new PrettyTime();
		int len = jsonEntry.length();

		for (int i = 0; i < len; i++) {
			JSONObject jsonObj = jsonEntry.getJSONObject(i);

			CommentItem comment = new CommentItem();
			// Get published time
			String published = jsonObj.getJSONObject("published").getString("$t");
			comment.setPublished(published);

			// Get content
			String content = jsonObj.getJSONObject("content").getString("$t");
			comment.setContent(content);

			// Get author
			String name = jsonObj.getJSONArray("author").getJSONObject(0).getJSONObject("name").getString("$t");
			comment.setName(name);

			// A ParseException from the time parse is printed and the comment is still added, just
			// without a formatted time; any other exception propagates out of the method.
			try {
				// Reads back the published string stored just above, so it formats exactly the
				// value that was saved.
				String formatedTime = prettyTime.format(TimeUtil.parse(comment.getPublished()));
				comment.setFormatedTime(formatedTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			comments.add(comment);
		}

		return comments;
	}

	/**
	 * There is no per-entry catch, so one malformed entry throws JSONException out of the whole
	 * call and no list is returned.
	 */
	public static List<PlayListItem> parsePlayList(JSONArray jsonEntry) throws JSONException {
		List<PlayListItem> playLists = new ArrayList<PlayListItem>();
		int len = jsonEntry.length();

		for (int i = 0; i < len; i++) {
			JSONObject jsonObj = jsonEntry.getJSONObject(i);

			PlayListItem playlist = parseSinglePlayList(jsonObj);

			playLists.add(playlist);
		}

		return playLists;
	}

	/**
	 * All keys read here are required. summary is stored as the description, published as the
	 * created time, and yt$countHint as the playlist size.
	 */
	public static PlayListItem parseSinglePlayList(JSONObject jsonObj) throws JSONException {
		PlayListItem playlist = new PlayListItem();
		// get title
		String title = jsonObj.getJSONObject("title").getString("$t");
		playlist.setTitle(title);

		// get summary
		String summary = jsonObj.getJSONObject("summary").getString("$t");
		playlist.setDescription(summary);

		// get published time
		String published = jsonObj.getJSONObject("published").getString("$t");
		playlist.setCreated(published);

		// get updated time
		String updated = jsonObj.getJSONObject("updated").getString("$t");
		playlist.setUpdated(updated);

		int countHint = jsonObj.getJSONObject("yt$countHint").getInt("$t");
		playlist.setSize(countHint);

		// get playlist id
		String id = jsonObj.getJSONObject("yt$playlistId").getString("$t");
		playlist.setId(id);

		// get author name
		JSONObject jsonObjAuthor = jsonObj.getJSONArray("author").getJSONObject(0);
		String name = jsonObjAuthor.getJSONObject("name").getString("$t");
		playlist.setAuthor(name);

		// get author user id
		String userId = jsonObjAuthor.getJSONObject("yt$userId").getString("$t");
		playlist.setAuthorId(userId);

		return playlist;
	}
}
