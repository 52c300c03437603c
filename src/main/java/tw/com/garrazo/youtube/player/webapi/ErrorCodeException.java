/*
 * Checked exception carrying an integer error code and an optional message; the message is empty
 * unless the two-argument constructor sets it, and toString joins code and message.
 */
package tw.com.garrazo.youtube.player.webapi;

public class ErrorCodeException extends Exception {
	private static final long serialVersionUID = 1L;
	private int error_code;
	private String error_msg = "";

	public ErrorCodeException(int error_code) {
		super();
		this.error_code = error_code;
	}
	
	public ErrorCodeException(int error_code, String errorMsg) {
		super();
		this.error_code = error_code;
		error_msg = errorMsg;
	}
	
	public int getErrorCode() {
		return error_code;
	}
	
	public String getErrorMessage() {
		return error_msg;
	}

	@Override
	public String toString() {
		return "error code = " + error_code + " & "+error_msg;
	}

}
