/*
 * A string-keyed map of results. Setting a key again replaces its value, and a key never set reads
 * as null, the same as a failed call.
 */
package tw.com.garrazo.youtube.player.webapi;

import java.util.HashMap;
import java.util.Map;

/**
 * What YouTubeApiManager hands back. "data" holds the result and is absent (null) on any failure
 * or an empty page; list calls that know the feed size also put "total".
 */
public class Response {
	private Map<String, Object> parameters = new HashMap<String, Object>();

	public Object getParameter(String key) {
		return parameters.get(key);
	}

	public void setParameter(String key, Object value) {
		parameters.put(key, value);
	}
}
