/*
 * Hosts a RelatePlayListFragment for the PlayListItem passed under Const.PLAYLIST and titles the
 * action bar with the playlist's author. Phones are held in portrait. The back key goes to the
 * fragment first and only closes the screen when the fragment declines it.
 */
package tw.com.garrazo.youtube.player.activity;

import android.annotation.SuppressLint;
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
import tw.com.garrazo.youtube.player.fragment.RelatePlayListFragment;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;

@SuppressLint("Registered")
public class RelatePlayListActivity extends ActionBarActivity{
	
	/**
	 * Kept so onKeyDown can forward back presses to the fragment; it stays null when the extra is
	 * missing and init finishes the activity.
	 */
	private Fragment f;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(SysManager.isPad(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_with_fragment);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		init();
	}

	private void init() {
		// Without this extra the activity finishes at once and shows nothing.
		PlayListItem playlist = (PlayListItem) getIntent().getSerializableExtra(Const.PLAYLIST);
		if(playlist != null) {
			getSupportActionBar().setTitle(playlist.getAuthor());
			f = RelatePlayListFragment.newInstance(playlist);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.container, f).commit();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the fragment's onKeyDown returns true the press is consumed here; otherwise normal
		// handling closes the screen. The cast requires the hosted fragment to extend
		// BaseFragment.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			if(((BaseFragment)f).onKeyDown(keyCode, event))
				return true;
		return super.onKeyDown(keyCode, event);
	}
}
