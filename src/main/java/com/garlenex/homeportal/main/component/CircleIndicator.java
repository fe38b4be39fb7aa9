package com.garlenex.homeportal.main.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garlenex.homeportal.R;

/**
 * A row of page dots, centred in the view. The dot at the current index is filled white and the
 * others are grey. count and index can be set from XML or through setCount and setCurrent.
 */
public class CircleIndicator extends View {
	private int mCount = 0;
	private int mIndex = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleIndicator(Context context) {
		super(context);
	}

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
		mCount = a.getInt(R.styleable.CircleIndicator_count, 0);
		mIndex = a.getInt(R.styleable.CircleIndicator_index, 0);
		a.recycle();
	}

	public void setCount(int count) {
		mCount = count;
		invalidate();
	}

	public void setCurrent(int index) {
		mIndex = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCount <= 0)
			return;

		// The radius follows the view height; dots are two diameters apart.
		float radius = getHeight() / 4f;
		float gap = radius * 4;
		float x = (getWidth() - gap * (mCount - 1)) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(i == mIndex ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + gap * i, y, radius, mPaint);
		}
	}
}
