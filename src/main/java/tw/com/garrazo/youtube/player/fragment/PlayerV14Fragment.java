/*
 * Plays a video through a shared MediaPlayer onto a TextureView. When the view's SurfaceTexture
 * becomes available, it is wrapped in a Surface and the base fragment is told through
 * surfaceCreated. When the SurfaceTexture is destroyed, the player is detached and the Surface
 * dropped. playVideo and resumeVideo attach the player to whatever Surface is current, and
 * setVideoSize resizes the view to fit the video once its size is known.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.ViewGroup;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.util.LogUtil;

/**
 * PlayerFragment's twin for SDK 14 and later: the video is drawn on a TextureView, whose surface
 * events take the place of the SurfaceHolder ones.
 */
public class PlayerV14Fragment extends BasePlayerFragment implements TextureView.SurfaceTextureListener {

	private TextureView tvPlayer;
	/**
	 * Wraps the current SurfaceTexture. It is null before the texture is available and after it is
	 * destroyed, and then the player is given no output.
	 */
	private Surface surface;

	@Override
	protected void findViews() {
		super.findViews();
		tvPlayer = (TextureView) rootView.findViewById(R.id.playerSurface);
		tvPlayer.setSurfaceTextureListener(this);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		surface = new Surface(surfaceTexture);
		// The TextureView has no SurfaceHolder, so null is passed to the shared start path.
		surfaceCreated(null);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		surfaceDestroyed(null);
		surface = null;
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (global.mediaPlayer != null) {
			// Detaches the output so the player no longer draws to a surface that is being torn
			// down.
			global.mediaPlayer.setSurface(null);
		}
	}

	@Override
	protected synchronized boolean playVideo(String path, SurfaceHolder newHolder) {
		if (global.mediaPlayer == null) {
			global.mediaPlayer = new MediaPlayer();
		}
		else {
			// A reused player is stopped and reset to its idle state, because setDataSource is
			// only allowed there.
			global.mediaPlayer.stop();
			global.mediaPlayer.reset();
		}

		notifyList();
		setMediaListener();

		try {
			global.mediaPlayer.setDataSource(path);
			global.mediaPlayer.setSurface(surface);
			// prepareAsync returns at once; readiness is reported later through the player's
			// listeners.
			global.mediaPlayer.prepareAsync();
			LogUtil.d("PlayerV14Fragment", "call prepare");
		} catch (Exception ex) {
			LogUtil.e(ex);
		}
		// Always reports success; a failed setup is only logged.
		return true;
	}

	@Override
	protected synchronized boolean resumeVideo(SurfaceHolder newHolder) {
		if (global.mediaPlayer == null) {
			getActivity().finish();
			// With no player left there is nothing to resume, so the screen is closed.
			return false;
		}
		else {
			try {
				global.mediaPlayer.setSurface(surface);
			} catch (Exception ex) {
				LogUtil.e(ex);
			}
		}
		return true;
	}

	@Override
	protected void setVideoSize() {
		float videoWidth = global.mediaPlayer.getVideoWidth();
		float videoHeight = global.mediaPlayer.getVideoHeight();
		if (videoWidth > 0 && videoHeight > 0) {
			int width, height;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// a 16:9 area across the screen width
				width = global.screenWidth;
				// The division is done first on integers: a width of 720 gives 45 * 9 = 405.
				height = width / 16 * 9;
			}
			else {
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
				width = dm.widthPixels;
				height = dm.heightPixels;
			}
			// Scales to fit inside the area. For example, a 640x360 video in a 720x405 portrait
			// area gives min(1.125, 1.125) = 1.125, so the view becomes 720x405.
			float scale = Math.min((float) width / videoWidth, (float) height / videoHeight);
			ViewGroup.LayoutParams lp = tvPlayer.getLayoutParams();
			lp.width = (int) (videoWidth * scale);
			lp.height = (int) (videoHeight * scale);
			tvPlayer.setLayoutParams(lp);
		}
	}
}
