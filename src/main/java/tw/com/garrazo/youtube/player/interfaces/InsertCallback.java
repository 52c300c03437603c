/*
 * Callback that reports whether a bookmark insert stored any rows.
 */
package tw.com.garrazo.youtube.player.interfaces;

public interface InsertCallback {

	public void insertFinish(boolean isSuccess);
	
}
