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

	private HomeAdapter homeAdapter;
	
	private SettingActivity.SettingFragmentControl settingFragmentControl;
	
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
		String[] homePages = getResources().getStringArray(R.array.homeSetting);
		// -1 means no home page has been chosen yet, and no row is checked.
		int position = PrefManager.getInstance(getActivity()).getInt("homeSetting", -1);
		
		homeAdapter = new HomeAdapter(getActivity(), homePages, position);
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
		PrefManager.getInstance(getActivity()).put("homeSetting", position, true);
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
	
	/**
	 * The checked row is fixed when the adapter is built; clicking does not move the check.
	 */
	public class HomeAdapter extends BaseAdapter {

    	private Context context;
    	
    	private String[] homePages;
       	
    	private int position = -1;
    	
		public HomeAdapter(Context c, String[] homePages, int position) {
			this.context = c;
			this.homePages = homePages;
			this.position = position;
		}

		@Override
		public int getCount() {
			return homePages.length;
		}

		@Override
		public Object getItem(int position) {
			return homePages[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_item_region, null);
				viewHolder = new ViewHolder();
				viewHolder.tvHome = (TextView) convertView.findViewById(R.id.tvRegion);
				viewHolder.ivCheck = (ImageView) convertView.findViewById(R.id.ivCheck);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.tvHome.setText(homePages[position]);
			
			if (this.position == position) {				
				viewHolder.ivCheck.setVisibility(View.VISIBLE);
			}
			else {
				viewHolder.ivCheck.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}

		public class ViewHolder {
			public TextView tvHome;
			public ImageView ivCheck;
		}
    }
}
