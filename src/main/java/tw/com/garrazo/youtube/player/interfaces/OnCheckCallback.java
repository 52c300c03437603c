/*
 * One-method callback that tells its listener to enable or disable a button.
 */
package tw.com.garrazo.youtube.player.interfaces;

public interface OnCheckCallback {

	public void btnEnable(boolean isEnable);
	
}
