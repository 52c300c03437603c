/*
 * Records the visible range on each scroll and calls onLoad when the list comes to rest with its
 * last item showing, unless a load is running or noMore is set. onLoad here only sets loadingMore,
 * so the code that fetches must clear it with setLoadingMore(false) when done.
 */
package tw.com.garrazo.youtube.player.listener;

import android.widget.AbsListView;

import tw.com.garrazo.youtube.player.util.LogUtil;

public abstract class ScrollToLoadListener 
	implements AbsListView.OnScrollListener{

	private int firstVisibleItem;
	private int visibleItemCount;
	private int totalItemCount;
	public boolean loadingMore = false;
	private boolean noMore = false;
	
	public void onLoad() {
		loadingMore = true;
	}

	public void setLoadingMore(boolean loadingMore) {
		this.loadingMore = loadingMore;
	}

	public void setNoMore(boolean noMore) {
		LogUtil.d("no more > " + noMore);
		this.noMore = noMore;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			// reached the end of the list while idle
			if (firstVisibleItem + visibleItemCount >= totalItemCount
					&& !loadingMore && !noMore) {
				LogUtil.d("load more");
				onLoad();
			}
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

}
