/*
 * Shows one list of videos in a single fragment, chosen by the MODE extra of the starting intent:
 * either videos related to a given video id, or the videos of a serialized playlist. The action
 * bar's up button closes the activity, and back presses go to the fragment first.
 */
package tw.com.garrazo.youtube.player.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.fragment.BaseFragment;
import tw.com.garrazo.youtube.player.fragment.PlayListVideoFragment;
import tw.com.garrazo.youtube.player.fragment.RelateVideoFragment;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;

public class VideoListActivity extends ActionBarActivity {

	public final static int LIST_MODE_RELATE_VIDEO = 101;
	public final static int LIST_MODE_PLAYLIST = 102;

	private Fragment fragment;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tablets may rotate freely; other devices are held in portrait.
		if (SysManager.isPad(VideoListActivity.this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_with_fragment);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		init();
	}

	private void init() {
		// Defaults to 0 when MODE is absent, which matches neither list mode.
		int listMode = getIntent().getIntExtra("MODE", 0);
		switch (listMode) {
		case LIST_MODE_RELATE_VIDEO:
			String videoId = getIntent().getStringExtra(Const.VIDEO_ID);
			fragment = RelateVideoFragment
					.newInstance(videoId);
			getSupportActionBar().setTitle(R.string.player_relate);
			break;
		case LIST_MODE_PLAYLIST:
			PlayListItem playListItem = (PlayListItem) getIntent()
					.getSerializableExtra("PLAYLIST");
			// The index is read under "INDEX", the key SysManager.gotoPlayListActivity puts it under;
			// 10 when absent.
			int index = getIntent()
					.getIntExtra("INDEX", 10);
			fragment = PlayListVideoFragment
					.newInstance(index, playListItem);
			// Needs the PLAYLIST extra, since the title is read from that item.
			getSupportActionBar().setTitle(playListItem.getTitle());
			break;
		default:
			finish();
			break;
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.container, fragment)
				.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// The cast requires both list fragments to extend BaseFragment. If the fragment
			// reports the key handled, the activity stays open.
			if (((BaseFragment) fragment).onKeyDown(keyCode, event))
				processed = true;
			break;
		}
		}
		// Short-circuits, so super only sees the key when the fragment did not handle it.
		return processed || super.onKeyDown(keyCode, event);
	}
}
