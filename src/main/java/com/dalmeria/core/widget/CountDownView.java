/*
 * Shows a grey circular badge that counts down seconds and finishes the hosting Activity when the
 * count runs out or the badge is tapped. addLayout creates it with the count at 3 and pins it
 * top-right. onResume starts the ticks, and each run reposts itself through the shared Handler
 * after one second. onPause drops any pending tick, so the count freezes until the next onResume.
 */
package com.dalmeria.core.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.core.utils.DisplayUtils;

public class CountDownView extends TextView implements Runnable {

	private Paint mPaint;
	private Handler mHandler = new Handler();
	/**
	 * Value shown by the next tick; run displays it before decrementing, so from 3 the text reads
	 * 3s, 2s, 1s, 0s, and finish happens on the 0s tick, about three seconds after start.
	 */
	private int mIndex;
	
	public CountDownView(Context context) {
		super(context);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.LTGRAY);
		setGravity(Gravity.CENTER);
		setTextSize(14);
		setTextColor(getResources().getColor(android.R.color.white));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pending ticks are removed before finishing so no later run fires; the context
				// must be an Activity or the cast throws ClassCastException.
				mHandler.removeCallbacksAndMessages(null);
				((Activity)getContext()).finish();
			}
		});
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The circle is painted before super.onDraw so the text lands on top of it; its radius is
		// half the width, centred in the view.
		canvas.save();
		canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/2, mPaint);
		canvas.restore();
		super.onDraw(canvas);
	}
	
	/**
	 * The alignment rule set here only takes effect when view is a RelativeLayout.
	 */
	public final static CountDownView addLayout(Context context, ViewGroup view) {
		CountDownView countDownView = new CountDownView(context);
		countDownView.mIndex = 3;
		RelativeLayout.LayoutParams props = new RelativeLayout.LayoutParams(
                    DisplayUtils.dip2px(context, 35), DisplayUtils.dip2px(context, 35));
		props.rightMargin = DisplayUtils.dip2px(context, 25);
		props.topMargin = DisplayUtils.dip2px(context, 25);
		props.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		view.addView(countDownView, props);
		return countDownView;
	}
	
	private void start(long delay) {
		if(mHandler != null) {
			mHandler.postDelayed(this, delay);
		}
	}
	
	public void onResume() {
		start(0);
	}

	public void onPause() {
		mHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void run() {
		setText(mIndex + "s");
		if(mIndex > 0) {
			start(1000);
			mIndex--;
		} else {
			((Activity)getContext()).finish();
		}
	}
}
