/*
 * Shows a list of region names and marks the one whose code is saved in preferences, falling back
 * to the device's country. Names come from the locales array and codes from localeValues, matched
 * by index. A click stores the chosen code, then either reports back through the
 * SettingFragmentControl on a pad or finishes the hosting activity with RESULT_OK.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.activity.SettingActivity;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;

public class RegionSettingFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private View rootView;
	
	private ListView lvRegion;

	private RegionAdapter regionAdapter;
	
	/**
	 * Must be set through setCallback before any click on a pad, because onItemClick calls it
	 * there.
	 */
	private SettingActivity.SettingFragmentControl settingFragmentControl;
	
	private String[] regionCodes; 
	
	public void setCallback(SettingActivity.SettingFragmentControl settingFragmentControl){
		this.settingFragmentControl = settingFragmentControl;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_list_only, null);
		findViews();
		setListener();
		init();
		return rootView;
	}

	private void init(){
		
		String[] regions = getResources().getStringArray(R.array.locales);
		Locale local = Locale.getDefault();
		LogUtil.d("local.getCountry() >> " + local.getCountry());
		String saveRegion = PrefManager.getInstance(getActivity()).getString(PrefConst.LOCALE, local.getCountry()); 
		// Stays -1 when no code matches, so the adapter checks no row; if codes repeat, the last
		// match wins.
		int position = -1;
		regionCodes = getResources().getStringArray(R.array.localeValues);
		for (int i = 0; i < regions.length; i++) {
			if (regionCodes[i].equals(saveRegion)) {
				position = i;
			}
		}
		
		regionAdapter = new RegionAdapter(getActivity(), regions, position);
		lvRegion.setAdapter(regionAdapter);
	}
	
	private void setListener(){
		lvRegion.setOnItemClickListener(this);
	}
	
	private void findViews(){
		lvRegion = (ListView) rootView.findViewById(R.id.listView);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogUtil.d("onItemClick > " + parent.getAdapter().getItem(position));
		LogUtil.d("value > " + regionCodes[position]);
		// The clicked row index picks from the parallel code array, so the saved value is the code
		// and not the display name.
		PrefManager.getInstance(getActivity()).put(PrefConst.LOCALE, regionCodes[position], true);
		if (SysManager.isPad(getActivity())) {
    		settingFragmentControl.onBack(SettingFragment.REGION_RESULT_CODE);
    	}
    	else {
    		getActivity().setResult(Activity.RESULT_OK);
    		getActivity().finish();
    	}
	}
	
	/**
	 * Displays region names and shows a check on the row at position, the selection found when the
	 * fragment opened; later clicks do not move it.
	 */
	public static class RegionAdapter extends BaseAdapter {

    	private Context context;
    	
    	private String[] regions;
       	
    	private int position = -1;
    	
		public RegionAdapter(Context c, String[] regions, int position) {
			this.context = c;
			this.regions = regions;
			this.position = position;
		}

		@Override
		public int getCount() {
			return regions.length;
		}

		@Override
		public Object getItem(int position) {
			return regions[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			// Rows are recycled: a new row is inflated and its views are cached in a ViewHolder
			// tag, otherwise the cached holder is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_item_region, null);
				viewHolder = new ViewHolder();
				viewHolder.tvRegion = (TextView) convertView.findViewById(R.id.tvRegion);
				viewHolder.ivCheck = (ImageView) convertView.findViewById(R.id.ivCheck);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.tvRegion.setText(regions[position]);
			
			// Both branches are needed because a recycled row keeps the check visibility of the
			// row it last showed; INVISIBLE still reserves the icon's space.
			if (this.position == position) {				
				viewHolder.ivCheck.setVisibility(View.VISIBLE);
			}
			else {
				viewHolder.ivCheck.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}

		public class ViewHolder {
			public TextView tvRegion;
			public ImageView ivCheck;
		}
    }
}
