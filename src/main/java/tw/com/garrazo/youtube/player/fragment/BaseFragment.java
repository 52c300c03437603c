/*
 * Logs each lifecycle callback through LogUtil and gives subclasses shared helpers: toasts posted
 * to the UI thread, a default key handler that consumes nothing, and a loading footer for list
 * views. When destroyed it clears the ImageLoader cache and destroys the AdView, if a subclass
 * assigned one. The footer is inflated once per ListView and kept in that list's tag, so
 * addLoadingFooter and removeLoadingFooter work on the same view. The NOTIFY_* constants are
 * message codes for subclass handlers, and emptyView, ivLoading and adView are filled in by
 * subclasses or by addLoadingFooter.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.imageloader.ImageLoader;
import tw.com.garrazo.youtube.player.util.LogUtil;

public class BaseFragment extends Fragment {
	/**
	 * getClass() runs on the live object, so the tag names the concrete subclass, not
	 * BaseFragment.
	 */
	protected final String TAG = getClass().getSimpleName();
	protected static final int NOTIFY_ADAPTER = 0;
	protected static final int NOTIFY_LOADING = 1;
	protected View emptyView;
	protected ImageView ivLoading;
	protected AdView adView;

	@Override
	public void onDestroy() {
		LogUtil.lifeCycle(TAG, "onDestroy");
		super.onDestroy();
		// adView stays null when a subclass never loads an ad, hence the check before destroying
		// it.
		ImageLoader.getInstance(getActivity()).clearCache();
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.lifeCycle(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.lifeCycle(TAG, "onCreateView");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		LogUtil.lifeCycle(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onStart() {
		LogUtil.lifeCycle(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		LogUtil.lifeCycle(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onAttach(Activity activity) {
		LogUtil.lifeCycle(TAG, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onDestroyView() {
		LogUtil.lifeCycle(TAG, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		LogUtil.lifeCycle(TAG, "onDetach");
		super.onDetach();
	}

	@Override
	public void onPause() {
		LogUtil.lifeCycle(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LogUtil.lifeCycle(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onLowMemory() {
		LogUtil.lowMemory(TAG, "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtil.lifeCycle(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Can be called from a background thread because the toast is posted to the UI thread, but
	 * getActivity() is called right away, so the fragment must still be attached.
	 */
	protected void showToast(final String msg) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// getActivity() is read again when the runnable runs, not when it was posted.
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void showToast(final int stringId) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), stringId, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Not a framework override: false means the key was not handled, and subclasses return true
	 * when they consume it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public void addLoadingFooter(ListView listView) {
		// A view has one parent, so each list keeps a footer of its own in its tag.
		View loadingFooter = (View) listView.getTag();
		if (loadingFooter == null) {
			loadingFooter = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer_loading, null);
			listView.setTag(loadingFooter);
		}
		ivLoading = ((ImageView) loadingFooter.findViewById(R.id.ivLoading));
		// The false argument makes the footer row unselectable, so taps on the spinner do not
		// reach item click listeners.
		listView.addFooterView(loadingFooter, null, false);
		// A list's footer is inflated once and reused, so every call for it animates the same ImageView.
		// Starting is posted to the list so it runs after the footer has joined the view tree; an
		// AnimationDrawable started before that may show only its first frame.
		final AnimationDrawable animationDrawable = (AnimationDrawable) ivLoading.getDrawable();
		listView.post(new Runnable() {

			@Override
			public void run() {
				animationDrawable.start();
			}
		});
	}

	/**
	 * The footer is removed only when it is the list's single footer and an adapter is set, and
	 * the view removed is the one kept in the tag by addLoadingFooter.
	 */
	public void removeLoadingFooter(ListView listView) {
		if (listView.getFooterViewsCount() == 1) {
			if (listView.getAdapter() != null)
				listView.removeFooterView((View) listView.getTag());
		}
	}

}
