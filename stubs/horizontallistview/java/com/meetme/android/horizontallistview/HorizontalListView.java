/*
 * Stand-in for the third-party HorizontalListView widget, which no package registry reachable here
 * serves: a small working horizontal list with only the members the app calls (setAdapter, item
 * clicks, getLastVisiblePosition, scrollTo(int), and the scroll-state listener that reports IDLE when
 * a scroll ends).
 */
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {

	public interface OnScrollStateChangedListener {
		/**
		 * There is no SCROLL_STATE_FLING as in the library's enum. Flings are not followed, so
		 * lifting the finger always reports IDLE.
		 */
		enum ScrollState {
			SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL
		}

		void onScrollStateChanged(ScrollState scrollState);
	}

	private ListAdapter adapter;
	private OnScrollStateChangedListener scrollStateListener;
	private int offsetX;
	private int firstPosition;
	private boolean scrolling;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
		}
	};

	private final GestureDetector gestureDetector;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
				scrollTo(offsetX + (int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = firstPosition + i;
						performItemClick(child, position, adapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		offsetX = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Empty here, and getSelectedView gives null. The library stores this position and returns the
	 * child shown at it.
	 */
	@Override
	public void setSelection(int position) {
	}

	public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
		scrollStateListener = listener;
	}

	/**
	 * Scrolls so that the list starts x pixels from its left edge.
	 */
	public void scrollTo(int x) {
		// The jump is immediate and only the left edge is clamped, while the library animates the
		// scroll and stops at the list's end.
		offsetX = Math.max(0, x);
		requestLayout();
	}

	@Override
	public int getLastVisiblePosition() {
		return firstPosition + getChildCount() - 1;
	}

	private void setScrollState(OnScrollStateChangedListener.ScrollState state) {
		scrolling = state != OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;
		if (scrollStateListener != null) {
			scrollStateListener.onScrollStateChanged(state);
		}
	}

	/**
	 * Reads taps and scrolls before the rows get the event, so a row that takes the touch still
	 * leaves them to the list.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrolling) {
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
		}
		return super.dispatchTouchEvent(event) || handled;
	}

	/**
	 * Lays the adapter's views side by side from the scroll offset, making only those that show.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		removeAllViewsInLayout();
		firstPosition = 0;
		if (adapter == null) {
			return;
		}
		int width = right - left;
		int height = bottom - top;
		int x = -offsetX;
		int count = adapter.getCount();
		for (int position = 0; position < count && x < width; position++) {
			// A new view is made on every layout because no convert view is passed, whereas the
			// library hands removed views back for reuse.
			View child = adapter.getView(position, null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			int childWidth = child.getMeasuredWidth();
			if (x + childWidth > 0) {
				if (getChildCount() == 0) {
					firstPosition = position;
				}
				addViewInLayout(child, -1, params, true);
				child.layout(x, 0, x + childWidth, height);
			}
			x += childWidth;
		}
	}
}
