/*
 * Common envelope for API responses: an API version string plus an error block holding a code, a
 * message and per-error details.
 */
package tw.com.garrazo.youtube.player.webapi.result;

import java.util.List;

public class BaseResult {
	public String apiVersion;
	public ErrorResult error;

	public class ErrorResult {
		public int code; // 404
		public String message; // not Found
		public List<Error> errors;

		public class Error {
			public String domain;
			public String code;
			public String internalReason;
		}
	}
}
