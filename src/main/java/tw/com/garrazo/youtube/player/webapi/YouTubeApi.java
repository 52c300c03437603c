/*
 * Builds request URLs for a feed API, plus an XML body for creating a playlist. Every URL method
 * joins getBaseUrl(), a resource path template and a chain of "&name=value" fragments, then alt,
 * version and sometimes an access token. The path templates end in "?strict=false", so the "&"
 * fragments can follow directly. The server address and the choice of http or https come from
 * system properties read once at class load. Methods that take a loginMode append the token only
 * when it equals Const.LOGIN_MODE_WEB.
 */
package tw.com.garrazo.youtube.player.webapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tw.com.garrazo.youtube.player.Const;

public class YouTubeApi {
    /**
     * Host and path with no scheme; it ends in "/" so the path templates are appended straight
     * after it.
     */
    private static String SERVER_ADDRESS = System.getProperty("ytplayer.gdata.address", "gdata.youtube.com/feeds/api/");
    
    private static final String PROTOCOL = "https://";
    private static final String PROTOCOL_NO_S = "http://";
    /**
     * Parsed once at class load; any value other than "true" (case ignored) selects plain http.
     */
    private static final boolean PROTOCOL_WITH_S = Boolean.parseBoolean(System.getProperty("ytplayer.gdata.https", "true"));
    
    /**
     * Like the fragments below, it starts with "&" and relies on a "?" already present from the
     * path.
     */
    private static final String ACCESS_TOKEN = "&access_token=";
    
    private static final String ORDERBY = "&orderby=";
    private static final String START_INDEX = "&start-index=";
    private static final String MAX_RESULTS = "&max-results=";
    private static final String SAFESEARCH = "&safeSearch=";
    private static final String DURATION = "&duration=";    
    private static final String HD = "&hd=";
    
    private static final String ALT_JSON = "&alt=json";
    private static final String ALT_JSONC = "&alt=jsonc";

    private static final String API_VERSION = "&v=2.1";
    
    /**
     * The first query parameter in most templates, which supplies the "?" that the "&" fragments
     * need.
     */
    private static final String STRICT = "strict=false";
    /**
     * The %s templates are filled with String.format, so ids go into the path as given, without
     * URL encoding.
     */
    private static final String URL_SINGLEPLAYLIST = "playlists/snippets/%s" + "?" + STRICT;
    private static final String URL_PLAYLIST_PID = "users/default/playlists/%s" + "?" + STRICT;
        
    private static final String URL_USERS = "users/%s/";
    private static final String URL_USERS_DEFAULT = "users/default/";
    
    private static final String URL_SEARCH_PLAYLIST = "playlists/snippets" + "?" + STRICT;
    /**
     * Has no "?", because the playlist id is appended after it and getSearchPlayListContentUrl
     * adds "?strict=false" itself.
     */
    private static final String URL_SEARCH_PLAYLIST_CONTENT = "playlists/";    
    private static final String URL_SINGLEVIDEO = "videos/%s" + "?" + STRICT;
    /**
     * Also has no "?"; getCategoryVideoUrl appends region, category and then "?strict=false".
     */
    private static final String URL_STANDARDFEED = "standardfeeds/";   
    private static final String URL_SEARCH_CHANNEL = "channels" + "?" + STRICT;    
    private static final String URL_USERCHANNEL = "users/%s" + "?" + STRICT;
    private static final String URL_VIDEOCOMMENT = "videos/%s/comments" + "?" + STRICT;
    
    private static final String URL_SEARCH_VIDEO = "videos" + "?" + STRICT;
    
    private static final String URL_WATCH_LATER = "users/default/watch_later" + "?" + STRICT;
    private static final String URL_WATCH_HISTORY = "users/default/watch_history" + "?" + STRICT;
    
    private static final String URL_NEWSUBSCRIPTION = "users/default/newsubscriptionvideos" + "?" + STRICT;
    private static final String URL_SUBSCRIPTION = "users/default/subscriptions" + "?" + STRICT;
    
    private static final String URL_FAVORITE = "users/default/favorites"+ "?" +STRICT; 
    private static final String URL_MY_UPLOAD = "users/default/uploads"+ "?" +STRICT; 

    private static final String URL_USER_UPLOAD = "users/%s/uploads"+ "?" +STRICT; 
    private static final String URL_USER_PLAYLIST = "users/%s/playlists" + "?" +STRICT;
    private static final String URL_PLAYLIST = "users/default/playlists" + "?" +STRICT;    
    private static final String URL_RELATEVIDEO = "videos/%s/related" + "?" + STRICT;
    
    /**
     * Appended only by getCategoryVideoUrl, so category feeds are always limited to today.
     */
    private static final String TIME_TODAY = "&time=today";

    /**
     * SERVER_ADDRESS has no scheme; PROTOCOL_WITH_S picks https or http.
     */
    private static String getBaseUrl() {
    	return (PROTOCOL_WITH_S ? PROTOCOL : PROTOCOL_NO_S) + SERVER_ADDRESS;
    }
    
	public static String getSearchPlayListUrl(String q, int index, int max)
			throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        // Only q is URL-encoded. For q "cat videos", index 1 and max 25 the result ends
        // ".../playlists/snippets?strict=false&q=cat+videos&start-index=1&max-results=25&alt=json&v=2.1".
        strBuilder.append(getBaseUrl()+ URL_SEARCH_PLAYLIST)
        .append("&q="+encodeStringUTF8(q))
        .append(START_INDEX+index)
        .append(MAX_RESULTS+max)
        .append(ALT_JSON)        
        .append(API_VERSION);
        
        return strBuilder.toString();	
    }
    
    public static String getSearchPlayListContentUrl(String pid, int index, int max) {
        StringBuilder strBuilder = new StringBuilder();
        // The "" + pid concatenation turns a null pid into the text "null". This feed asks for
        // jsonc, while the playlist search asks for json.
        strBuilder.append(getBaseUrl()+ URL_SEARCH_PLAYLIST_CONTENT)
        .append(""+pid)
        .append("?" + STRICT)
        .append(START_INDEX+index)
        .append(MAX_RESULTS+max)
        .append(ALT_JSONC)        
        .append(API_VERSION);
        return strBuilder.toString();	
    }
    
	public static String getSearchChannelUrl(String q, int index, int max)
			throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(getBaseUrl()+ URL_SEARCH_CHANNEL)
        	.append("&q="+encodeStringUTF8(q))
    		.append(START_INDEX+index)
    		.append(MAX_RESULTS+max)
    		.append(ALT_JSON)		
    		.append(API_VERSION);
    	return strBuilder.toString();	
    }
    
	public static String getSearchVideoUrl(String q, String orderBy, int index, int max, String safety, String duration, boolean hd)
			throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        // orderBy and safety are appended raw, so a null becomes "null". An empty duration is left
        // out, and a null duration throws NullPointerException from isEmpty(). hd appears only as
        // "&hd=true", and false adds nothing.
        strBuilder.append(getBaseUrl()+ URL_SEARCH_VIDEO)
    	.append("&q="+encodeStringUTF8(q))        
        .append(ORDERBY+orderBy)
        .append(START_INDEX+index)
        .append(MAX_RESULTS+max)
        .append(SAFESEARCH+safety)
        .append(duration.isEmpty() ? "" : DURATION+duration)
        .append(hd ? HD+hd : "" )
        .append(ALT_JSON)         
        .append(API_VERSION);
        return strBuilder.toString();
    }
    
	
	public static String getCategoryVideoUrl( String region, String category, int index, int max)
			throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        // region and category become path segments, e.g.
        // "standardfeeds/US/most_popular?strict=false&time=today&start-index=...".
        strBuilder.append(getBaseUrl() + URL_STANDARDFEED)
        .append(region+"/")
        .append(category+"?")
        .append(STRICT)
        .append(TIME_TODAY)
        .append(START_INDEX+index)
        .append(MAX_RESULTS+max)
        .append(ALT_JSON)        
        .append(API_VERSION);
        return strBuilder.toString();
    }
	
	/**
	 *  PlayList API 
	 */
	
	public static String getAddMyPlayListUrl(){
		StringBuilder strBuilder = new StringBuilder();
		// Only alt and version are added, with no paging or token parameters.
		strBuilder.append(getBaseUrl()+ URL_PLAYLIST)
		.append(ALT_JSON)
		.append(API_VERSION);
		return strBuilder.toString();
		
	}
	
	public static String getModifyMyPlayListUrl(String pid){
		StringBuilder strBuilder = new StringBuilder();
		// Unlike the other builders, this one adds no alt parameter, only the version.
		strBuilder.append(getBaseUrl()+ String.format(URL_PLAYLIST_PID, pid))
		        .append(API_VERSION);
		return strBuilder.toString();
		
	}
	
	/**
	 * The access token is appended last and only when loginMode is LOGIN_MODE_WEB. Unlike
	 * getUserPlayListUrl, a null token here is written as "access_token=null".
	 */
	public static String getMyPlayListUrl(int loginMode, int index, int max, String authToken )
            throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(getBaseUrl()+ URL_PLAYLIST)
		.append(START_INDEX+index)
		.append(MAX_RESULTS+max)
		.append(ALT_JSONC)
		.append(API_VERSION)
		.append(loginMode == Const.LOGIN_MODE_WEB ? ACCESS_TOKEN+authToken: "");
    	return strBuilder.toString();
	}
	
    public static String getUserPlayListUrl(String user, int loginMode, int index, int max, String authToken )
    		throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        // Unlike the other token-taking builders, this one also checks authToken for null, so web
        // mode with no token adds nothing.
        strBuilder.append(getBaseUrl()+ String.format(URL_USER_PLAYLIST, user))
    			.append(START_INDEX+index)
    			.append(MAX_RESULTS+max)
    			.append(ALT_JSONC)
    			.append(API_VERSION)
    			.append(loginMode == Const.LOGIN_MODE_WEB && authToken != null? ACCESS_TOKEN+authToken: "");
    	return strBuilder.toString();
    }
	
	
	/**
	 *  Video API 
	 */
	
	public static String getMyFavoriteUrl(int loginMode, int index, int max, String authToken )
			throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        // Same shape as getMyPlayListUrl: paging, then jsonc, then the version, with the token
        // last and only in web mode. A null token is written as "access_token=null".
        strBuilder.append(getBaseUrl()+ URL_FAVORITE)
        .append(START_INDEX+index)
        .append(MAX_RESULTS+max)
        .append(ALT_JSONC)
        .append(API_VERSION)
        .append(loginMode == Const.LOGIN_MODE_WEB ? ACCESS_TOKEN+authToken: "");
    	return strBuilder.toString();
    }
	
	public static String getMyUploadUrl(int loginMode, int index, int max, String authToken )
			throws UnsupportedEncodingException {
		StringBuilder strBuilder = new StringBuilder();
		// In web mode with token "abc" the URL ends "&alt=jsonc&v=2.1&access_token=abc"; in any
		// other mode it ends at "&v=2.1".
		strBuilder.append(getBaseUrl() + URL_MY_UPLOAD)
			.append(START_INDEX+index)
			.append(MAX_RESULTS+max)
			.append(ALT_JSONC)
			.append(API_VERSION)
			.append(loginMode == Const.LOGIN_MODE_WEB ? ACCESS_TOKEN+authToken: "");
		return strBuilder.toString();
	}
	
	public static String getUserUploadUrl( String cid,int loginMode, int index, int max, String authToken )
			throws UnsupportedEncodingException {
		StringBuilder strBuilder = new StringBuilder();
		// cid fills the users/%s/uploads template, so it is a path segment and is not encoded.
		strBuilder.append(getBaseUrl()+ String.format(URL_USER_UPLOAD, cid))
				.append(START_INDEX+index)
				.append(MAX_RESULTS+max)
				.append(ALT_JSONC)
				.append(API_VERSION)
				.append(loginMode == Const.LOGIN_MODE_WEB ? ACCESS_TOKEN+authToken: "");
		return strBuilder.toString();
	}
	
	
	public static String getWatchLaterUrl(int loginMode, int index, int max, String authToken )
            throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        // Requests jsonc, as the favorites and uploads builders do.
        strBuilder.append(getBaseUrl()+ URL_WATCH_LATER)
        .append(START_INDEX+index)
        .append(MAX_RESULTS+max)
        .append(ALT_JSONC)
        .append(API_VERSION)
        .append(loginMode == Const.LOGIN_MODE_WEB ? ACCESS_TOKEN+ authToken: "");
    	return strBuilder.toString();
    }
		
	public static String getWatchHistoryUrl(int loginMode, int index, int max, String authToken )
            throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        // Requests json rather than jsonc, unlike the watch-later feed built just above.
        strBuilder.append(getBaseUrl()+ URL_WATCH_HISTORY)
        .append(START_INDEX+index)
        .append(MAX_RESULTS+max)
        .append(ALT_JSON)
        .append(API_VERSION)
        .append(loginMode == Const.LOGIN_MODE_WEB ? ACCESS_TOKEN+ authToken: "");
    	return strBuilder.toString();
    }
	
	public static String getSubscriptionUrl(int loginMode, int index, int max, String authToken )
			throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        // Requests json; the new-subscription-videos builder below requests jsonc.
        strBuilder.append(getBaseUrl()+ URL_SUBSCRIPTION)
        .append(START_INDEX+index)
        .append(MAX_RESULTS+max)
        .append(ALT_JSON)        
        .append(API_VERSION)
        .append(loginMode == Const.LOGIN_MODE_WEB ? ACCESS_TOKEN+authToken: "");	   
	    return strBuilder.toString();
	}
	
	public static String getNewSubscriptionUrl(int loginMode, int index, int max, String authToken )
    		throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        // Uses the same token rule as the other personal feeds: the token is added only in web
        // mode and is not checked for null.
        strBuilder.append(getBaseUrl()+ URL_NEWSUBSCRIPTION)
        .append(START_INDEX+index)
        .append(MAX_RESULTS+max)
        .append(ALT_JSONC)
        .append(API_VERSION)
        .append(loginMode == Const.LOGIN_MODE_WEB ? ACCESS_TOKEN+authToken: "");
    	return strBuilder.toString();
	}
	
    public static String getRelateVideoUrl(String vid, int index, int max )
            throws UnsupportedEncodingException {
        StringBuilder strBuilder = new StringBuilder();
        // No loginMode or token parameter, and vid is inserted raw into the path.
        strBuilder.append(getBaseUrl()+ String.format( URL_RELATEVIDEO , vid))
        .append(START_INDEX+index)
        .append(MAX_RESULTS+max)
        .append(ALT_JSON)
        .append(API_VERSION);
    	return strBuilder.toString();
    }
    

	
	
	/**
	*  Detail API 
	*/
	
	public static String getPlaylistDetailUrl(String pid) throws UnsupportedEncodingException{
		StringBuilder strBuilder = new StringBuilder();
		// A single-item lookup, so no start-index or max-results are added.
		strBuilder.append(getBaseUrl()+ String.format( URL_SINGLEPLAYLIST , pid))
			.append(ALT_JSON)
			.append(API_VERSION);
		return strBuilder.toString();
	}	
    
	public static String getVideoDetailUrl(String vid) throws UnsupportedEncodingException{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(getBaseUrl()+ String.format( URL_SINGLEVIDEO , vid))
			.append(ALT_JSON)
			.append(API_VERSION);
		return strBuilder.toString();
	}
	
	public static String getUserChannelUrl(String userId) throws UnsupportedEncodingException{
		StringBuilder strBuilder = new StringBuilder();
		// userId fills users/%s, the same path base that URL_USERS and getUserPlayListUrl build
		// on.
		strBuilder.append(getBaseUrl()+ String.format( URL_USERCHANNEL , userId))
			.append(ALT_JSON)
			.append(API_VERSION);
		return strBuilder.toString();
	}
	
    public static String getVideoCommentUrl(String vid, int index, int max )
            throws UnsupportedEncodingException     {
        StringBuilder strBuilder = new StringBuilder();
        // Pages the comment feed with the same start-index and max-results fragments as the video
        // lists.
        strBuilder.append(getBaseUrl()+ String.format( URL_VIDEOCOMMENT , vid))
        .append(START_INDEX+index)
        .append(MAX_RESULTS+ max)
        .append(ALT_JSON)
        .append(API_VERSION);
    	return strBuilder.toString();
    }

	private static String encodeStringUTF8(String str)
			throws UnsupportedEncodingException {
		// Encodes spaces as "+" and reserved characters as %XX. UTF-8 must be supported by every
		// Java platform, so the declared exception is not expected in practice.
		return URLEncoder.encode(str, "UTF-8");
	}

	// Escapes XML special characters; null is passed through unchanged.
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// "&" is replaced first so the entities made by later replacements are not escaped again:
		// "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
		
	public static String getBody_CreatePlaylist(String title, String summary) {

		StringBuilder body = new StringBuilder();
		// Both values are escaped, but a null title or summary reaches String.format as null and
		// is written as the text "null". For title "A & B" the element is "<title type=\"text\">A
		// &amp; B</title>".
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<entry xmlns=\"http://www.w3.org/2005/Atom\"")
				.append(" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">")
				.append(String.format("<title type=\"text\">%s</title>", escapeXml(title)))
				.append(String.format("<summary>%s</summary>", escapeXml(summary)))
				.append("</entry>");

		return body.toString();
	}
}
