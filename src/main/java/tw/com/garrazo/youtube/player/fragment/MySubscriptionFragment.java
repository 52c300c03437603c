/*
 * Shows the channels the user subscribes to, loaded page by page as the list scrolls, with an
 * optional ad banner. onCreateView finds the views and adds the loading footer, then init() sets
 * the adapter and starts the first load(), then the scroll and click listeners are attached.
 * Worker threads send messages to the fragment's own handler: NOTIFY_ADAPTER appends channels and
 * toggles the empty view, and NOTIFY_LOADING adds or removes the footer. Clicking a row opens that
 * channel.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.adapter.ChannelListAdapter;
import tw.com.garrazo.youtube.player.listener.ScrollToLoadListener;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.Response;
import tw.com.garrazo.youtube.player.webapi.YouTubeApiManager;
import tw.com.garrazo.youtube.player.webapi.item.ChannelItem;

public class MySubscriptionFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	
	private View rootView;
	private ListView lvChannel;	
	private ChannelListAdapter channelListAdapter;
	/**
	 * This is a 1-based start offset that grows by 10 per fetched page: 1, 11, 21 and so on.
	 */
	private int pageIndex = 1;	
	
	/**
	 * When the listener fires onLoad, the footer is shown and the next page is requested.
	 */
	private ScrollToLoadListener scrollToLoadListener = new ScrollToLoadListener() {
		@Override
		public void onLoad() {
			setLoading(true);
			load();
		}		
	};
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment; list and
	 * footer changes requested by worker threads arrive through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NOTIFY_ADAPTER:
				LogUtil.d("handler msg what NOTIFY_ADAPTER");
				@SuppressWarnings("unchecked")
				List<ChannelItem> channels = (List<ChannelItem>) msg.obj;
				// A null or empty payload, as sent when the first page fails, adds nothing but
				// still refreshes the list and the empty-view state.
				if (channels != null && channels.size() > 0) {
					channelListAdapter.addChannels(channels);
				}
				channelListAdapter.notifyDataSetChanged();
				
				// The empty view shows only when the adapter holds no channels at all.
				if (channelListAdapter.getCount() != 0) {
					emptyView.setVisibility(View.GONE);
				}
				else {
					emptyView.setVisibility(View.VISIBLE);
				}
				break;
			case NOTIFY_LOADING:
				LogUtil.d("handler msg what NOTIFY_LOADING");
				boolean isLoading = (Boolean) msg.obj;
				if (isLoading) {
					// Only the loading footer is ever added to this list, so a count of zero means
					// it is absent; this check keeps it from being added twice.
					if (lvChannel.getFooterViewsCount() == 0) {
						addLoadingFooter(lvChannel);
					}						
				}
				else {
					removeLoadingFooter(lvChannel);
				}
				break;				
			}
		}
	};
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_list, null);
		findViews();
		init();
		setListener();
		
		// The banner is requested only in ADMODE; it is hidden if loading fails and shown once an
		// ad arrives.
		if (Const.ADMODE) {
			adView = (AdView) rootView.findViewById(R.id.ad);
			adView.loadAd(new AdRequest.Builder().build());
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
		
		return rootView;
	}
	
	private void findViews() {
		lvChannel = (ListView) rootView.findViewById(R.id.lvVideos);		
		emptyView = rootView.findViewById(R.id.emptyView);
		
		// The footer is added before init() sets the adapter, and it shows straight away because
		// init() starts the first load.
		addLoadingFooter(lvChannel);
	}
	
	private void setListener() {
		lvChannel.setOnScrollListener(scrollToLoadListener);
		lvChannel.setOnItemClickListener(this);
	}
	
	private void init() {
		channelListAdapter = new ChannelListAdapter(getActivity());
		lvChannel.setAdapter(channelListAdapter);		
		
		// On tablets the row dividers are removed by setting their height to zero.
		if (SysManager.isPad(getActivity())) {
			lvChannel.setDividerHeight(0);		
		}
		
		load();
	}
	
	private void load() {
		scrollToLoadListener.setLoadingMore(true);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d("startIndex > " + pageIndex);
				String authToken = PrefManager.getInstance(getActivity())
						.getString(PrefConst.AUTHTOKEN, "");
				int loginMode = PrefManager.getInstance(getActivity())
						.getInt(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_NONE);
				
				// Unlike the playlist call, this one takes the page offset before the token.
				Response response = YouTubeApiManager.getMySubcription(loginMode, pageIndex, authToken);
				if (response.getParameter("data") != null && response.getParameter("data") instanceof List) {
					@SuppressWarnings("unchecked")
					List<ChannelItem> channels = (List<ChannelItem>) response.getParameter("data");

					Message msg = new Message();
					msg.what = NOTIFY_ADAPTER;
					msg.obj = channels;
					handler.sendMessage(msg);

					pageIndex = pageIndex + 10;
					
					// The current page is counted because the handler may not have added it yet.
					// For example, a first page of 8 gives 0 + 8 < 20, so the chain fetches again
					// at offset 11.
					if (channelListAdapter.getCount() + channels.size() < 20) {
						load();
						// The chained load clears the flag when it ends.
						return;
					}					
				}
				else {
					// An offset of 1 means the very first fetch failed, so a null list is sent to
					// make the handler show the empty view. The offset then moves off 1, so this
					// notice is sent only once.
					if (pageIndex == 1) {
						Message msg = new Message();
						msg.what = NOTIFY_ADAPTER;
						msg.obj = null;
						handler.sendMessage(msg);
						pageIndex = pageIndex + 10;
					}
					
					setLoading(false);
					scrollToLoadListener.setNoMore(true);
				}
				
				// A chained load() returns above and clears this flag itself, so the flag is false
				// once the last page in a chain finishes.
				scrollToLoadListener.setLoadingMore(false);
			}
		}).start();
	}
	
	/**
	 * Footer changes always go through the handler, so this is callable from worker threads as
	 * well as from the scroll listener.
	 */
	private void setLoading(boolean isLoading) {
		LogUtil.d("setLoading > " + isLoading);
		Message msg = new Message();
		msg.what = NOTIFY_LOADING;
		msg.obj = isLoading;
		handler.sendMessage(msg);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// No header is added here, so the click position indexes the adapter directly.
		ChannelItem channel = (ChannelItem) channelListAdapter.getItem(position);
		SysManager.gotoChannelActivity(getActivity(), channel);
	}

}
