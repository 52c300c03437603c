/*
 * Lazily created singleton that keeps playback and screen state in public mutable fields; callers
 * reach it through getInstance, which is synchronized so concurrent first calls still build a
 * single instance.
 */
package tw.com.garrazo.youtube.player;

import android.media.MediaPlayer;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class Global {

	public static Global global = null;
	public int screenWidth;
	public int screenHeight;
	public String path720;
	public String path360;
	public List<Integer> shuffleList = new ArrayList<Integer>();
	public boolean isFg = false;
	public boolean keepPlaying = false;
	public boolean isPaused = false;
	public int curPlayPos = 0;
	public int type;
	public MediaPlayer mediaPlayer;
	public Handler playingHandler = new Handler();
	
	public static synchronized Global getInstance() {
		if(global == null)
			global = new Global();
		return global;
	}
}
