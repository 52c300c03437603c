/*
 * Plays a video path through one MediaPlayer kept on the shared global object and shows it on this
 * fragment's SurfaceView. playVideo creates or resets that player, attaches the surface and starts
 * asynchronous preparation, while resumeVideo only reattaches a new surface to the existing player
 * and surfaceDestroyed detaches it. setVideoSize resizes the surface so the video keeps its aspect
 * ratio.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.util.LogUtil;

public class PlayerFragment extends BasePlayerFragment {

	private SurfaceView sfPlayer;
	
	@Override
	protected void findViews() {
		super.findViews();
		sfPlayer = (SurfaceView) rootView.findViewById(R.id.playerSurface);
		holder = sfPlayer.getHolder();
		// Registers this fragment for surface lifecycle callbacks, so surfaceDestroyed below runs
		// when the surface goes away.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (global.mediaPlayer != null) {
			// Detaching the display stops the player from rendering into a surface that no longer
			// exists, while the player itself is kept for resumeVideo.
			global.mediaPlayer.setDisplay(null);
		}
	}

	@Override
	protected synchronized boolean playVideo(String path, SurfaceHolder newHolder) {

		if (global.mediaPlayer == null) {
			global.mediaPlayer = new MediaPlayer();
		}
		else {
			// Calling stop and then reset returns a reused player to the idle state, which
			// setDataSource requires.
			global.mediaPlayer.stop();
			global.mediaPlayer.reset();
		}
		
		notifyList();
		setMediaListener();
		
		try {
			global.mediaPlayer.setDataSource(path);
			global.mediaPlayer.setDisplay(newHolder);
			// Preparation finishes later; any failure in these calls is only logged, and the
			// method still returns true.
			global.mediaPlayer.prepareAsync();
			LogUtil.d("BasePlayerFragment", "call prepare");
		} catch (Exception ex) {
			LogUtil.e(ex);
		}
		return true;
	}

	@Override
	protected synchronized boolean resumeVideo(SurfaceHolder newHolder) {

		if (global.mediaPlayer == null) {
			getActivity().finish();
			return false;
		} 
		else {
			try {
				global.mediaPlayer.setDisplay(newHolder);
				LogUtil.d("BasePlayerFragment", "call prepare");
			} catch (Exception ex) {
				LogUtil.e(ex);
			}
		}
		return true;
	}
		
	@Override
	protected void setVideoSize() {
		float videoWidth, videoHeight;
		SurfaceView videoSurface = sfPlayer;
		videoWidth = global.mediaPlayer.getVideoWidth();
		videoHeight = global.mediaPlayer.getVideoHeight();
		if (videoWidth > 0 && videoHeight > 0) {
			ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();
			float scale;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Portrait: fit into a 16:9 area across the screen width
				int width = global.screenWidth;
				// Integer division truncates first: a 1080 px width gives 1080/16 = 67, and 67
				// times 9 = 603.
				int height = (width / 16 * 9) ;
				float scaleX = (float) width / videoWidth;
				float scaleY = (float) height / videoHeight;
				// The smaller scale makes both sides fit: a 640x360 video in a 1080x603 area gives
				// scaleX 1.6875 and scaleY 1.675, so the surface becomes 1072x603.
				scale = scaleX >= scaleY ? scaleY : scaleX;
				lp.width = (int) (videoWidth * scale);
				lp.height = (int) (videoHeight * scale);
			} 
			else {
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				int height = dm.heightPixels;
				float scaleX = (float) width / videoWidth;
				float scaleY = (float) height / videoHeight;
				scale = scaleX >= scaleY ? scaleY : scaleX;
				lp.width = (int) (videoWidth * scale);
				lp.height = (int) (videoHeight * scale);
			}
			videoSurface.setLayoutParams(lp);			
		}
	}
}
