/*
 * onCreateView inflates a bare list layout and then runs findViews, setListener and init in that
 * order, since both later steps use lvHome. init shows the homeSetting names with the stored
 * choice checked. A tap stores the row's index, which MainActivity's HOME_ROWS turns into a drawer
 * row. The tap then returns to the settings list: through the pad callback, or by finishing with
 * RESULT_OK on a phone.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.activity.SettingActivity;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;

/**
 * Lists the home pages of R.array.homeSetting and stores the tapped index under "homeSetting".
 */
public class HomeSettingFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private View rootView;
	
	private ListView lvHome;

	/**
	 * The same adapter the region list uses, given the home names and the checked index.
	 */
	private RegionSettingFragment.RegionAdapter homeAdapter;
	
	private SettingActivity.SettingFragmentControl settingFragmentControl;
	
	public void setCallback(SettingActivity.SettingFragmentControl settingFragmentControl){
		this.settingFragmentControl = settingFragmentControl;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_list_only, null);
		// findViews must come first; setListener and init both use lvHome.
		findViews();
		setListener();
		init();
		return rootView;
	}

	private void init(){
		String[] homePages = getResources().getStringArray(R.array.homeSetting);
		// -1 means no home page has been chosen yet, and no row is checked.
		int position = PrefManager.getInstance(getActivity()).getInt(PrefConst.HOMESETTING, -1);
		
		// the region list's adapter: a name per row and a check on the chosen one
		homeAdapter = new RegionSettingFragment.RegionAdapter(getActivity(), homePages, position);
		lvHome.setAdapter(homeAdapter);
	}
	
	private void setListener(){
		lvHome.setOnItemClickListener(this);
	}
	
	private void findViews(){
		lvHome = (ListView) rootView.findViewById(R.id.listView);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogUtil.d("onItemClick > " + parent.getAdapter().getItem(position));
		// The position is the index into homeSetting; for example, tapping the fifth row stores 4,
		// which MainActivity maps to the music row.
		PrefManager.getInstance(getActivity()).put(PrefConst.HOMESETTING, position, true);
		// On a tablet this fragment is embedded, so setCallback must have been called before a
		// click. On a phone, the result is returned and the activity closes.
		if (SysManager.isPad(getActivity())) {
    		settingFragmentControl.onBack(SettingFragment.HOMESETTING_RESULT_CODE);
    	}
    	else {
    		getActivity().setResult(Activity.RESULT_OK);
    		getActivity().finish();
    	}
	}
}
