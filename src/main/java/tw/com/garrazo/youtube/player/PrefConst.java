/*
 * Preference key names used with PrefManager; the string values, not the field names, are what
 * land in storage, so changing a value orphans data already saved under the old one.
 */
package tw.com.garrazo.youtube.player;

public class PrefConst {
	
	public static final String ACCOUNT_NAME = "accountName";
	
	/**
	 * LoginActivity writes the access token, the refresh token and EXPIRES_IN; EXPIRES_IN holds an
	 * absolute expiry time in epoch milliseconds, not a duration in seconds.
	 */
	public static final String AUTHTOKEN = "authToken";
	public static final String REFRESH_TOKEN = "refreshToken";
	
	public static final String EXPIRES_IN = "expiresIn";
	
	public static final String ACCOUNT = "account";
	
	public static final String IS_LOGIN = "isLogin";
	
	public static final String LOCALE = "locale";
	
	public static final String PREVIEW_QUALITY = "preview_quality";
	
	public static final String PRIVACY_MODE = "privacy_mode";
	
	public static final String AUTOSTOP = "autostop";
	
	public static final String PLAYING_TEMP = "playing_temp";
	
	public static final String PLAYING_TEMP_INDEX = "playing_temp_index";
	
	public static final String IS_HD_FIRST = "is_hd_first";
	
	public static final String IS_SHUFFLE = "is_shuffle";
	
	public static final String REPEAT_MODE = "repeat_mode";
	
	public static final String HOMESETTING = "homeSetting";
	
	public static final String SORTING = "sorting";
	
	/**
	 * This key's stored string differs from its field name, so code reading saved data must use
	 * the constant, not a literal built from the name.
	 */
	public static final String SEARCH_FILTER_SORTING = "search_option";
	public static final String SEARCH_FILTER_QUALITY = "search_filter_quality";
	public static final String SEARCH_FILTER_DURATION = "search_filter_duration";
	public static final String SEARCH_FILTER_SAFETY = "search_filter_safty";
	
	public static final String STOP_TIME = "stop_time";
	
	public static final String STOP_TIME_MINUTE = "stop_time_minute";
	
	/**
	 * Holds one of the Const.LOGIN_MODE_* codes; LoginActivity stores LOGIN_MODE_WEB here.
	 */
	public static final String LOGIN_MODE = "login_mode";
}
