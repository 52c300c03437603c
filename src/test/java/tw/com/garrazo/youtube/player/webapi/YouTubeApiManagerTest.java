/*
 * Drives YouTubeApiManager calls end to end under Robolectric and reads each answer through
 * Response.getParameter. A null "data" is how every failure these tests provoke shows up, from a
 * page past the end to a bad token or a second delete. Calls that need sign-in take their token
 * from StandIn.signIn with the Robolectric application. The last test calls YoutubeJsonParser and
 * VideoResult directly on hand-built JSON, to pin down which fields are required and how ratings
 * are derived.
 */
package tw.com.garrazo.youtube.player.webapi;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.garrazo.youtube.player.StandIn;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;
import tw.com.garrazo.youtube.player.webapi.result.VideoResult;

@RunWith(RobolectricTestRunner.class)
public class YouTubeApiManagerTest {

	@Before
	public void setUp() {
		StandIn.start();
		StandIn.reset();
	}

	@Test
	public void jsonFeedPagesAndFailures() {
		// Three matches fit in a first page of 10, so the call with 11 below asks for a page past
		// the end.
		List<?> videos = (List<?>) YouTubeApiManager.getCategoryVideos("US", "most_popular_Music", 1, 10).getParameter("data");
		assertEquals(3, videos.size());
		assertEquals("vid00000001", ((VideoItem) videos.get(0)).getId());
		// a page past the end and an error answer both leave "data" null
		assertNull(YouTubeApiManager.getCategoryVideos("US", "most_popular_Music", 11, 10).getParameter("data"));
		assertNull(YouTubeApiManager.getCategoryVideos("US", "no_such_feed", 1, 10).getParameter("data"));
	}

	@Test
	public void jsoncListsWithTokenAndTotal() {
		String token = StandIn.signIn(RuntimeEnvironment.getApplication());
		List<?> favorites = (List<?>) YouTubeApiManager.getFavoriteVideos(1, 1, token).getParameter("data");
		assertEquals(5, favorites.size());
		assertEquals("vid00000001", ((VideoItem) favorites.get(0)).getId());
		// A token that was never issued fails the same way, with null data.
		assertNull(YouTubeApiManager.getFavoriteVideos(1, 1, "bad-token").getParameter("data"));

		// "total" is read besides "data". Both are 5, so the whole upload list fits in this one
		// answer.
		Response uploads = YouTubeApiManager.getUserUploadVideos("musicbox", 0, 1, null);
		assertEquals(5, uploads.getParameter("total"));
		assertEquals(5, ((List<?>) uploads.getParameter("data")).size());
	}

	@Test
	public void singleVideo() {
		VideoItem video = (VideoItem) YouTubeApiManager.getVideoDetail("vid00000001").getParameter("data");
		assertEquals("Morning Piano Session", video.getTitle());
		// The length comes back as mm:ss text, here 04:05 for four minutes and five seconds.
		assertEquals("04:05", video.getDurationText());
		assertNotNull(video.getThumbnail().getDefault());
	}

	@Test
	public void createAndDeletePlaylist() {
		String token = StandIn.signIn(RuntimeEnvironment.getApplication());
		// The ampersand checks that the title comes back exactly as sent, not escaped.
		PlayListItem created = (PlayListItem) YouTubeApiManager.addYouTubePlaylist("Cats & Dogs", "", token, 1).getParameter("data");
		assertEquals("Cats & Dogs", created.getTitle());
		// A newly created playlist is expected at the head of the signed-in user's list.
		List<?> mine = (List<?>) YouTubeApiManager.getMyPlayList(1, token, 1).getParameter("data");
		assertEquals(created.getId(), ((PlayListItem) mine.get(0)).getId());

		// The first delete gives non-null data. The second finds the playlist gone and gives null.
		assertNotNull(YouTubeApiManager.deleteYouTubePlaylist(created.getId(), token, 1).getParameter("data"));
		assertNull(YouTubeApiManager.deleteYouTubePlaylist(created.getId(), token, 1).getParameter("data"));
	}

	@Test
	public void deviceAccountSendsTokenAsHeader() {
		String token = StandIn.signIn(RuntimeEnvironment.getApplication());
		// mode 2 puts no access_token in the URL; only the header carries it
		assertNotNull(YouTubeApiManager.getMyPlayList(2, token, 1).getParameter("data"));
		assertNotNull(YouTubeApiManager.getMySubcription(2, 1, token).getParameter("data"));
		assertNull(YouTubeApiManager.getMyPlayList(0, token, 1).getParameter("data"));
	}

	@Test
	public void parsersRequiredFieldsAndBlankItems() throws JSONException {
		// This is the smallest entry parseSingleVideo accepts, with each value inside the "$t"
		// wrapper the parser reads.
		JSONObject good = new JSONObject("{\"updated\":{\"$t\":\"u\"},\"title\":{\"$t\":\"T\"},\"media$group\":{"
				+ "\"media$category\":[{\"$t\":\"Music\"}],\"media$credit\":[{\"yt$display\":\"M\"}],"
				+ "\"yt$uploaded\":{\"$t\":\"2014-03-02T08:00:00.000Z\"},\"yt$uploaderId\":{\"$t\":\"UCm\"},"
				+ "\"yt$videoid\":{\"$t\":\"v1\"}}}");
		// The copy goes through toString, so removing yt$videoid from bad leaves good intact.
		JSONObject bad = new JSONObject(good.toString());
		bad.getJSONObject("media$group").remove("yt$videoid");
		try {
			YoutubeJsonParser.parseSingleVideo(bad);
			fail();
		} catch (JSONException expected) {
		}
		// parseVideoList does not throw on the bad entry. It keeps a blank VideoItem in its place,
		// with a null id but a thumbnail object still set, so both positions survive.
		List<VideoItem> videos = YoutubeJsonParser.parseVideoList(new JSONArray().put(bad).put(good));
		assertEquals(2, videos.size());
		assertNull(videos.get(0).getId());
		assertNotNull(videos.get(0).getThumbnail());
		assertEquals("v1", videos.get(1).getId());
		try {
			// A video entry lacks what a playlist entry needs, so parsePlayList must reject it
			// with JSONException.
			YoutubeJsonParser.parsePlayList(new JSONArray().put(good));
			fail();
		} catch (JSONException expected) {
		}

		// no raters, then a like count that is no number: both ratings stay 0
		assertEquals(0, videos.get(1).getLikeRating());
		VideoResult result = new VideoResult();
		result.ratingCount = 4;
		result.likeCount = "n/a";
		assertEquals(0, VideoResult.result2VideoItem(result).getDislikeRating());
		result.likeCount = "3";
		// 3 likes out of 4 ratings gives a like rating of 75, a percentage.
		assertEquals(75, VideoResult.result2VideoItem(result).getLikeRating());
	}
}
