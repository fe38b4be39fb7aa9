package com.garlenex.homeportal.main.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports a pull-down at the top of the list, once per touch gesture, when the
 * finger has moved down PULL_DISTANCE_DP while the first row is fully shown.
 */
public class PullDownListView extends ListView {
	private static final int PULL_DISTANCE_DP = 60;

	public interface ListViewTouchEventListener {
		void onListViewPulledDown();
	}

	private ListViewTouchEventListener mListener = null;
	private float mStartY;
	private boolean mPulled = false;

	public PullDownListView(Context context) {
		super(context);
	}

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListViewTouchListener(ListViewTouchEventListener listener) {
		mListener = listener;
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mStartY = ev.getY();
				mPulled = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// The pull is measured from where the list last reached its top, not from where
				// the finger went down.
				if (!isAtTop()) {
					mStartY = ev.getY();
				} else if (!mPulled && ev.getY() - mStartY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
					mPulled = true;
					if (mListener != null)
						mListener.onListViewPulledDown();
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
