/*
 * Draws a horizontal pill-shaped progress bar: a light grey track across the whole view and a red
 * bar over it. The red bar's width is the progress percentage of the view width. setProgress and
 * onSizeChanged both recompute the bar rectangle, so a progress set before layout still gets its
 * width once the size is known.
 */
package com.dalmeria.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 描述:圆角进度条
 */

public class CustomProgressBar extends View {

    private int mWidth;
    private int mHeight;
    private Paint mProgressPaint, mBackgroundPaint;
    /**
     * Percentage kept as a float so the division by 100 keeps fractions instead of truncating to
     * 0.
     */
    private float mCurrentProgress = 0.0f;
    private float mRadius = 0;
    private RectF mBgRectF = new RectF(), mProgressRectF = new RectF();

    public CustomProgressBar(Context context) {
        super(context);
        init();
    }

    private void init() {
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.FILL);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.parseColor("#EA4C43"));


        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        mBackgroundPaint.setColor(Color.parseColor("#EFEFEF"));

    }

    public void setProgress(int progress) {
        // An unchanged value returns early and skips the redraw.
        if (mCurrentProgress == progress) {
            return;
        }
        mCurrentProgress = progress;
        mProgressRectF.left = 0;
        mProgressRectF.top = 0;
        // Maps the percentage to pixels, e.g. 40 on a 500-pixel-wide view gives right = 40 / 100 *
        // 500 = 200.
        mProgressRectF.right = mCurrentProgress / 100 * mWidth;
        mProgressRectF.bottom = mHeight;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = getWidth();
        mHeight = getHeight();
        // Using half the height as the corner radius turns both ends into semicircles, e.g. 10 for
        // a bar 20 pixels tall.
        mRadius = h / 2.0f;
        mBgRectF.left = 0;
        mBgRectF.right = mBgRectF.left + getMeasuredWidth();
        mBgRectF.top = 0;
        mBgRectF.bottom = mBgRectF.top + getMeasuredHeight();


        mProgressRectF.left = 0;
        mProgressRectF.top = 0;
        // Recomputed here because a setProgress made before layout used a width of 0.
        mProgressRectF.right = mCurrentProgress / 100 * mWidth;
        mProgressRectF.bottom = mHeight;


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track is drawn first so the progress bar paints over it.
        drawBackground(canvas);
        drawForeground(canvas);

    }

    protected void drawForeground(Canvas canvas) {
        canvas.drawRoundRect(mProgressRectF, mRadius, mRadius, mProgressPaint);
    }

    protected void drawBackground(Canvas canvas) {
        canvas.drawRoundRect(mBgRectF, mRadius, mRadius, mBackgroundPaint);
    }
}
