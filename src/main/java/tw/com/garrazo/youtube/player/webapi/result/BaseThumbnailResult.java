/*
 * Holds up to three thumbnail URLs of different sizes and picks one by size preference.
 */
package tw.com.garrazo.youtube.player.webapi.result;

import java.io.Serializable;

public class BaseThumbnailResult implements Serializable {
	private static final long serialVersionUID = 1L;
	public String sqDefault;
	public String hqDefault;
	public String sdDefault;

	/**
	 * Prefers sd, then hq, then sq; with only hq and sq set it returns the hq URL.
	 */
	public String getDefault() {
		if (sdDefault != null) {
			return sdDefault;
		} else if (hqDefault != null) {
			return hqDefault;
		} else {
			return sqDefault;
		}
	}

	/**
	 * Prefers sq, then hq, then sd, which is the reverse order of getDefault.
	 */
	public String getLowDefault() {
		if (sqDefault != null) {
			return sqDefault;
		} else if (hqDefault != null) {
			return hqDefault;
		} else {
			return sdDefault;
		}
	}
}
