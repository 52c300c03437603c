/*
 * onCreate sets the layout, shows the up arrow, fixes the result, puts StopSettingFragment into
 * the content area and, in ad mode, loads the banner. onDestroy releases the banner only in that
 * mode.
 */
package tw.com.garrazo.youtube.player.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.fragment.StopSettingFragment;

/**
 * Shows StopSettingFragment above a banner ad when Const.ADMODE is set. The fragment stores each
 * change at once and sets no result, so this activity always reports RESULT_OK and the caller
 * redraws its timer row.
 */
public class StopSettingActivity extends ActionBarActivity{
	
	private AdView adView;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// adView is assigned only when ADMODE is set, so the same flag guards its release.
		if(Const.ADMODE)
			adView.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow simply finishes, keeping the RESULT_OK set in onCreate.
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_ad);
		getSupportActionBar().setIcon(R.drawable.mainmenu_icon_setting);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Set before anything else, so a back press also reports RESULT_OK.
		setResult(RESULT_OK);
		init();
		if(Const.ADMODE) {
			adView = (AdView) findViewById(R.id.ad);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// The banner appears only after an ad loads and is removed from layout when loading
			// fails.
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					adView.setVisibility(View.GONE);
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					adView.setVisibility(View.VISIBLE);
				}
				
			});
		}
	}

	private void init() {
		Fragment f = new StopSettingFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Runs on every onCreate, so a recreated activity gets a new fragment in R.id.content.
		fragmentManager.beginTransaction().replace(R.id.content, f).commit();
	}
}
