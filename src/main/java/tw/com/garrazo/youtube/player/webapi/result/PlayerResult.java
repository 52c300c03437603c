package tw.com.garrazo.youtube.player.webapi.result;

public class PlayerResult {
	/**
	 * Named with a capital letter because default is a reserved word in Java.
	 */
	public String Default; // normal url
	public String mobile; // mobile url
}
