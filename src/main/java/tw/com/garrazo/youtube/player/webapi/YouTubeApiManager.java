/*
 * Turns GData feeds into app items. Each public method builds a URL with YouTubeApi and fetches it
 * through request. It then parses the reply either as an alt=json feed with YoutubeJsonParser or
 * as alt=jsonc with Gson into a result class, and stores the items through setList. Every
 * exception is caught and logged, so a caller only ever sees a missing "data". request is the
 * single place for timeouts, the device-login header, the request body and the status check;
 * withToken appends the web-login token where it is used.
 */
package tw.com.garrazo.youtube.player.webapi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.gson.Gson;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.result.FavoriteListResult;
import tw.com.garrazo.youtube.player.webapi.result.PlayListContentResult;
import tw.com.garrazo.youtube.player.webapi.result.PlayListEntryResult;
import tw.com.garrazo.youtube.player.webapi.result.PlayListResult;
import tw.com.garrazo.youtube.player.webapi.result.VideoListResult;
import tw.com.garrazo.youtube.player.webapi.result.VideoResult;
import tw.com.garrazo.youtube.player.webapi.result.WatchLaterVideoResult;

/**
 * Blocking GData calls; callers run them off the main thread. Every method returns a Response whose
 * "data" is null on any failure and on an empty page, since the list screens page by 10 and ask
 * again while short. Login mode 1 sends the token as access_token, mode 2 (device account) as a
 * request header.
 */
public class YouTubeApiManager {
	/**
	 * Page length for every paged call that takes no max from the caller.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Prefix for the web-login token; withToken appends it with '&'.
	 */
	private static final String ACCESS_TOKEN = "&access_token=";

	/**
	 * Feeds (alt=json)
	 */

	public static Response getCategoryVideos(String region, String category, int index, int max) {
		Response response = new Response();
		try {
			// Unlike the other feed calls, this one takes its page length from the caller's max.
			setList(response, YoutubeJsonParser.parseVideoList(getEntries(YouTubeApi.getCategoryVideoUrl(region, category, index, max), Const.LOGIN_MODE_NONE, null)));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response getWatchHistoryVideos(int loginMode, int index, String authToken) {
		Response response = new Response();
		try {
			// The login mode and token go both to the URL builder and to request, which adds the
			// header for device login.
			setList(response, YoutubeJsonParser.parseVideoList(getEntries(YouTubeApi.getWatchHistoryUrl(loginMode, index, PAGE_SIZE, authToken), loginMode, authToken)));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response getMySubcription(int loginMode, int index, String authToken) {
		Response response = new Response();
		try {
			setList(response, YoutubeJsonParser.parseSubscriptionChannel(getEntries(YouTubeApi.getSubscriptionUrl(loginMode, index, PAGE_SIZE, authToken), loginMode, authToken)));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response getRelateVideos(String vid, int index) {
		Response response = new Response();
		try {
			setList(response, YoutubeJsonParser.parseVideoList(getEntries(YouTubeApi.getRelateVideoUrl(vid, index, PAGE_SIZE), Const.LOGIN_MODE_NONE, null)));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response getVideoComment(String vid, int index) {
		Response response = new Response();
		try {
			setList(response, YoutubeJsonParser.parseCommentList(getEntries(YouTubeApi.getVideoCommentUrl(vid, index, PAGE_SIZE), Const.LOGIN_MODE_NONE, null)));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response searchVideos(String q, String orderBy, int index, int max, String safety, String duration, boolean hd) {
		Response response = new Response();
		try {
			// safety, duration and hd are passed unchanged to the URL builder.
			setList(response, YoutubeJsonParser.parseVideoList(getEntries(YouTubeApi.getSearchVideoUrl(q, orderBy, index, max, safety, duration, hd), Const.LOGIN_MODE_NONE, null)));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response searchPlayLists(String q, int index, int max) {
		Response response = new Response();
		try {
			setList(response, YoutubeJsonParser.parsePlayList(getEntries(YouTubeApi.getSearchPlayListUrl(q, index, max), Const.LOGIN_MODE_NONE, null)));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response searchChannels(String q, int index, int max) {
		Response response = new Response();
		try {
			setList(response, YoutubeJsonParser.parseSearchChannel(getEntries(YouTubeApi.getSearchChannelUrl(q, index, max), Const.LOGIN_MODE_NONE, null)));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	/**
	 * Single entries (alt=json)
	 */

	public static Response getVideoDetail(String vid) {
		Response response = new Response();
		try {
			// Set directly rather than through setList, since the result is a single item. Any
			// failure before this point leaves data null.
			response.setParameter("data", YoutubeJsonParser.parseSingleVideo(getEntry(YouTubeApi.getVideoDetailUrl(vid))));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response getUserChannel(String userId) {
		Response response = new Response();
		try {
			response.setParameter("data", YoutubeJsonParser.parseUserChannel(getEntry(YouTubeApi.getUserChannelUrl(userId))));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response getPlaylistDetail(String pid) {
		Response response = new Response();
		try {
			response.setParameter("data", YoutubeJsonParser.parseSinglePlayList(getEntry(YouTubeApi.getPlaylistDetailUrl(pid))));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	/**
	 * Video lists (alt=jsonc)
	 */

	public static Response getFavoriteVideos(int loginMode, int index, String authToken) {
		Response response = new Response();
		try {
			FavoriteListResult result = getResult(YouTubeApi.getMyFavoriteUrl(loginMode, index, PAGE_SIZE, authToken), loginMode, authToken, FavoriteListResult.class);
			List<VideoItem> videos = new ArrayList<VideoItem>();
			// The jsonc favourites wrap each video in an item, so item.video is unwrapped into a
			// VideoItem.
			for (FavoriteListResult.Data.FavoriteResult item : result.data.items) {
				videos.add(VideoResult.result2VideoItem(item.video));
			}
			setList(response, videos);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response getWatchLaterVideos(int loginMode, int index, String authToken) {
		Response response = new Response();
		try {
			WatchLaterVideoResult result = getResult(YouTubeApi.getWatchLaterUrl(loginMode, index, PAGE_SIZE, authToken), loginMode, authToken, WatchLaterVideoResult.class);
			List<VideoItem> videos = new ArrayList<VideoItem>();
			for (WatchLaterVideoResult.Data.WatchLaterResult item : result.data.items) {
				videos.add(VideoResult.result2VideoItem(item.video));
			}
			setList(response, videos);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response getMyUploadVideos(int loginMode, int index, String authToken) {
		Response response = new Response();
		try {
			// These three calls share setVideoList, which also records the feed's total.
			setVideoList(response, getResult(YouTubeApi.getMyUploadUrl(loginMode, index, PAGE_SIZE, authToken), loginMode, authToken, VideoListResult.class));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response getNewSubscriptionVideos(int loginMode, int index, String authToken) {
		Response response = new Response();
		try {
			setVideoList(response, getResult(YouTubeApi.getNewSubscriptionUrl(loginMode, index, PAGE_SIZE, authToken), loginMode, authToken, VideoListResult.class));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response getUserUploadVideos(String cid, int loginMode, int index, String authToken) {
		Response response = new Response();
		try {
			setVideoList(response, getResult(YouTubeApi.getUserUploadUrl(cid, loginMode, index, PAGE_SIZE, authToken), loginMode, authToken, VideoListResult.class));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	/**
	 * The playlist content builder carries no token, so it is added here for login mode 1.
	 */
	public static Response getMyPlayListVideos(String pid, int index, String authToken, int loginMode) {
		// The token goes into the URL here for web login; for device login, request adds it as a
		// header instead.
		return getPlayListVideos(withToken(YouTubeApi.getSearchPlayListContentUrl(pid, index, PAGE_SIZE), loginMode, authToken), loginMode, authToken);
	}

	public static Response searchPlayListVideos(String pid, int index, int max) {
		// Anonymous fetch with the caller's start and length; the search screen uses it for its
		// playlist strips.
		return getPlayListVideos(YouTubeApi.getSearchPlayListContentUrl(pid, index, max), Const.LOGIN_MODE_NONE, null);
	}

	/**
	 * Playlists (alt=jsonc)
	 */

	public static Response getMyPlayList(int loginMode, String authToken, int index) {
		Response response = new Response();
		try {
			setPlayList(response, getResult(YouTubeApi.getMyPlayListUrl(loginMode, index, PAGE_SIZE, authToken), loginMode, authToken, PlayListEntryResult.class));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	public static Response getUserPlayList(String user, int loginMode, String authToken, int index) {
		Response response = new Response();
		try {
			setPlayList(response, getResult(YouTubeApi.getUserPlayListUrl(user, loginMode, index, PAGE_SIZE, authToken), loginMode, authToken, PlayListEntryResult.class));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	/**
	 * "data" is the created playlist.
	 */
	public static Response addYouTubePlaylist(String title, String summary, String authToken, int loginMode) {
		Response response = new Response();
		try {
			// POSTs the YouTubeApi body as Atom XML, and the reply's entry is parsed as the new
			// playlist.
			String json = request("POST", withToken(YouTubeApi.getAddMyPlayListUrl(), loginMode, authToken), YouTubeApi.getBody_CreatePlaylist(title, summary), loginMode, authToken);
			response.setParameter("data", YoutubeJsonParser.parseSinglePlayList(new JSONObject(json).getJSONObject("entry")));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	/**
	 * "data" is Boolean.TRUE once the server accepted the delete.
	 */
	public static Response deleteYouTubePlaylist(String pid, String authToken, int loginMode) {
		Response response = new Response();
		try {
			// The reply body is ignored; only a 2xx status, which request checks, reaches the next
			// line.
			request("DELETE", withToken(YouTubeApi.getModifyMyPlayListUrl(pid), loginMode, authToken), null, loginMode, authToken);
			response.setParameter("data", Boolean.TRUE);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	private static Response getPlayListVideos(String url, int loginMode, String authToken) {
		Response response = new Response();
		try {
			PlayListContentResult result = getResult(url, loginMode, authToken, PlayListContentResult.class);
			List<VideoItem> videos = new ArrayList<VideoItem>();
			// A page with no items gives an empty list, which setList leaves unset.
			for (PlayListContentResult.Data.Item item : result.data.items) {
				videos.add(VideoResult.result2VideoItem(item.video));
			}
			setList(response, videos);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return response;
	}

	private static void setVideoList(Response response, VideoListResult result) {
		// total is stored even when the page itself is empty, so a caller may see a total with no
		// data.
		response.setParameter("total", result.data.totalItems);
		List<VideoItem> videos = new ArrayList<VideoItem>();
		for (VideoResult item : result.data.items) {
			videos.add(VideoResult.result2VideoItem(item));
		}
		setList(response, videos);
	}

	private static void setPlayList(Response response, PlayListEntryResult result) {
		response.setParameter("total", result.data.totalItems);
		List<PlayListItem> playLists = new ArrayList<PlayListItem>();
		for (PlayListResult item : result.data.items) {
			playLists.add(PlayListResult.result2PlayListItem(item));
		}
		setList(response, playLists);
	}

	/**
	 * An empty page leaves "data" null.
	 */
	private static void setList(Response response, List<?> list) {
		// An empty list is never stored, so callers need only test data for null.
		if (!list.isEmpty()) {
			response.setParameter("data", list);
		}
	}

	private static String withToken(String url, int loginMode, String authToken) {
		// Only web login changes the URL: with token t, the result is url + "&access_token=" + t.
		return loginMode == Const.LOGIN_MODE_WEB ? url + ACCESS_TOKEN + authToken : url;
	}

	/**
	 * A feed page past the end has no "entry"; it reads as an empty array.
	 */
	private static JSONArray getEntries(String url, int loginMode, String authToken) throws Exception {
		// The body must hold a "feed" object, or getJSONObject throws and the caller logs it.
		JSONObject feed = new JSONObject(request("GET", url, null, loginMode, authToken)).getJSONObject("feed");
		return feed.has("entry") ? feed.getJSONArray("entry") : new JSONArray();
	}

	private static JSONObject getEntry(String url) throws Exception {
		return new JSONObject(request("GET", url, null, Const.LOGIN_MODE_NONE, null)).getJSONObject("entry");
	}

	private static <T> T getResult(String url, int loginMode, String authToken, Class<T> cls) throws Exception {
		// Gson maps the jsonc body onto the result class; fields absent from the body stay null.
		return new Gson().fromJson(request("GET", url, null, loginMode, authToken), cls);
	}

	/**
	 * Returns the body of a 2xx answer; any other status throws ErrorCodeException with the error
	 * body as its message.
	 */
	private static String request(String method, String url, String body, int loginMode, String authToken) throws Exception {
		LogUtil.d(method + " " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// Device login sends the token as a header; without a token, no header is sent.
		if (loginMode == Const.LOGIN_MODE_DEVICE && authToken != null) {
			connection.setRequestProperty("Authorization", "GoogleLogin auth=" + authToken);
		}
		if (body != null) {
			// A body switches the connection to output and sets the Atom content type before the
			// status is read.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/atom+xml; charset=UTF-8");
			OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
			osw.write(body);
			// Closing the writer finishes the upload; getResponseCode below then waits for the
			// reply.
			osw.close();
		}
		try {
			int code = connection.getResponseCode();
			// The status is grouped by hundreds with integer division: 201 gives 2 and passes,
			// while 404 gives 4 and throws.
			if (code / 100 != 2) {
				InputStream es = connection.getErrorStream();
				// The error stream may be null when no error body arrives; the message is then
				// empty.
				throw new ErrorCodeException(code, es == null ? "" : read(es));
			}
			return read(connection.getInputStream());
		} finally {
			// Runs both on success and on a throw, so the connection is always released.
			connection.disconnect();
		}
	}

	private static String read(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int actual;
		while ((actual = is.read(buffer)) != -1) {
			baos.write(buffer, 0, actual);
		}
		is.close();
		// Bytes are collected first and decoded once as UTF-8, so a multi-byte character split
		// across two reads stays whole.
		return baos.toString("UTF-8");
	}
}
