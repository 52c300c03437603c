/*
 * Holds the program's shared constants: folder names, result-count caps, intent-extra and bundle
 * keys, YouTube category names, broadcast categories and actions, login-mode codes and a
 * search-type enum. In this document, the channel and playlist activities read CHANNEL and
 * PLAYLIST as extra keys. LoginActivity stores LOGIN_MODE_WEB. The two settings activities test
 * ADMODE before touching their ad views.
 */
package tw.com.garrazo.youtube.player;

public class Const {
	
	public static final String DIR_ROOT = "GarraZoYouTubePlayer";
	public static final String DIR_CACHE = "cache";
	
	public static final int GET_RESULT_MAX = 50;
	public static final int SEARCH_RESULT_MAX = 10;
	
	public static final String VIDEO_LIST = "video_list";
	public static final String NOW_INDEX = "now_index";
	public static final String VIDEO = "video";
	public static final String VIDEOS = "videos";
	public static final String CHANNEL = "channel";
	public static final String PLAYLIST = "playlist";
	public static final String VIDEO_ID = "video_id";
	
	public static final String RESUME_MODE = "resume_mode";
	public static final String MOST_POPULAR = "most_popular";
	
	public static final String CATEGORY_MUSIC = "Music";
	public static final String CATEGORY_ENTERTAINMENT = "Entertainment";
	public static final String CATEGORY_COMEDY = "Comedy";
	public static final String CATEGORY_GAME = "Games";
	public static final String CATEGORY_SPORT = "Sports";
	public static final String CATEGORY_NEWS = "News";
	public static final String CATEGORY_TRAVEL = "Travel";
	public static final String CATEGORY_TECH = "Tech";
	public static final String CATEGORY_PEOPLE = "People";
	public static final String CATEGORY_FILM = "Film";
	public static final String CATEGORY_CAR = "Autos";
	public static final String CATEGORY_EDUCATION = "Education";
	public static final String CATEGORY_ANIMAL = "Animals";
	public static final String CATEGORY_HOWTO = "Howto";
	
	public static final String BROADCAST_CATEGORY_YTP = "caegory_ytplayer";
	public static final String BROADCAST_ACTION_UPDATE = "action_update";
	public static final String BROADCAST_ACTION_LOGIN = "action_login";	
	
	public static final String BROADCAST_CATEGORY_CONTROL = "caegory_control";
	public static final String BROADCAST_ACTION_PREVIOUS = "action_previous";
	public static final String BROADCAST_ACTION_NEXT = "action_next";
	public static final String BROADCAST_ACTION_CLOSE = "action_close";
	public static final String BROADCAST_ACTION_PLAYPAUSE = "action_playpause";
	
	/**
	 * These codes are stored as numbers under PrefConst.LOGIN_MODE, with LoginActivity writing
	 * LOGIN_MODE_WEB after a completed web sign-in, so saved preferences depend on the values
	 * staying fixed.
	 */
	public static final int LOGIN_MODE_NONE = 0;
	public static final int LOGIN_MODE_WEB = 1;
	public static final int LOGIN_MODE_DEVICE = 2;
	
	public static final int NOTIFY_ID = 666666;
	
	public static enum SearchType {
		PlayList,
		Video,
		Channel;
	}
	
	/**
	 * Unlike every other member this flag is not final, so it can change at run time. The settings
	 * activities check it both when creating and when destroying their ad view, so it must keep
	 * one value across an activity's life for the two checks to agree.
	 */
	public static boolean ADMODE = true;
}
