/*
 * Hosts a ChannelFragment for the ChannelItem passed in the intent under Const.CHANNEL and titles
 * the action bar with that channel's title. Tablets may rotate freely while phones are held in
 * portrait. The action bar's home button closes the screen.
 */
package tw.com.garrazo.youtube.player.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.fragment.ChannelFragment;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.webapi.item.ChannelItem;

@SuppressLint("Registered")
public class ChannelActivity extends ActionBarActivity{
	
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
		// A missing extra yields null, and the activity then closes at once without showing
		// anything, so callers must put a ChannelItem under Const.CHANNEL.
		ChannelItem channel = (ChannelItem) getIntent().getSerializableExtra(Const.CHANNEL);
		if(channel != null) {
			getSupportActionBar().setTitle(channel.getTitle());
			Fragment f = ChannelFragment.newInstance(channel);
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Using replace means that when the activity is recreated and init runs again, the new
			// fragment takes the container's place instead of stacking over a restored one.
			fragmentManager.beginTransaction().replace(R.id.container, f).commit();
		} else {
			finish();
		}
	}
}
