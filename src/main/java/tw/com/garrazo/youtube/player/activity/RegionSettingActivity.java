/*
 * Shows RegionSettingFragment on a settings screen with an optional banner ad, following the same
 * flow as HomeSettingActivity. When Const.ADMODE is set, onCreate requests an ad and shows or
 * hides the view by load result, and onDestroy releases the ad under that flag. Leaving through
 * the up button reports a cancelled result to the caller.
 */
package tw.com.garrazo.youtube.player.activity;

import android.annotation.SuppressLint;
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
import tw.com.garrazo.youtube.player.fragment.RegionSettingFragment;

@SuppressLint("Registered")
public class RegionSettingActivity extends ActionBarActivity{
	
	private AdView adView;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// adView exists only if the ADMODE branch in onCreate ran, so this check must match that
		// one.
		if(Const.ADMODE)
			adView.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			// Setting RESULT_CANCELED explicitly tells a caller that started this screen for a
			// result that the user left through the up button.
			setResult(RESULT_CANCELED);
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
		getSupportActionBar().setTitle(R.string.setting_title_region);
		init();
		if(Const.ADMODE) {
			adView = (AdView) findViewById(R.id.ad);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// A failed load collapses the banner so the fragment gets its space; a successful one
			// makes it visible.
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
		Fragment f = new RegionSettingFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content, f).commit();
	}
}
