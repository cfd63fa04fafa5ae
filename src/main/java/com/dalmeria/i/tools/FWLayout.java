/*
 * Lets the user drag its overlay window by touch. onInterceptTouchEvent records the press point
 * and takes the gesture from child views once movement passes the slop; onTouchEvent then turns
 * raw screen positions into window offsets, passes them to the linked FWBase, and on release or
 * cancel saves the final spot when remembering is on.
 */
package com.dalmeria.i.tools;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.dalmeria.core.utils.Logger;

public class FWLayout extends LinearLayout {

    private float mLastMotionX;
    private float mLastMotionY;
    private boolean mIsBeingDragged = false;
    private int mTouchSlop = 0;
    private FWBase mFwBaseView;

    private boolean mShouldRememberLocation = true;

    private int statusBarHeight;

    public FWLayout(Context context) {
        super(context);
        // About 5 dp in pixels, truncated; at density 3 this is 15 px.
        mTouchSlop = (int) (context.getResources().getDisplayMetrics().density * 5);
    }

    public FWLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = (int) (context.getResources().getDisplayMetrics().density * 5);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Once a drag has started, every further move is claimed so child views stop receiving it.
        if ((action == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                final float x = ev.getX();
                final float y = ev.getY();
                final int xDiff = (int) Math.abs(x - mLastMotionX);
                final int yDiff = (int) Math.abs(y - mLastMotionY);
                // Movement on either axis alone can start the drag; after this method returns
                // true, the framework delivers the rest of the gesture to onTouchEvent.
                if ((yDiff > mTouchSlop) || (xDiff > mTouchSlop)) {
                    mIsBeingDragged = true;
                }

                break;
            }
            case MotionEvent.ACTION_DOWN:
                // The press point is in this view's own coordinates, so it stays the finger's
                // offset from the window's corner for the whole drag.
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                // status bar height, subtracted from raw Y while dragging
                Rect frame = new Rect();
                this.getWindowVisibleDisplayFrame(frame);
                statusBarHeight = frame.top;
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {//移动事件
                if (mIsBeingDragged) {
                    // Screen position minus the press offset gives the window's new corner:
                    // pressed at local (20, 10), finger at raw (300, 500) and status bar 60 give x
                    // = 280, y = 430.
                    int x = (int) (ev.getRawX() - mLastMotionX);
                    int y = (int) (ev.getRawY() - mLastMotionY - statusBarHeight);
                    if (mFwBaseView != null) {
                        mFwBaseView.updateLayoutParams(x, y);
                    }
                }

                break;
            }
            case MotionEvent.ACTION_DOWN: {
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                Rect frame = new Rect();
                this.getWindowVisibleDisplayFrame(frame);
                statusBarHeight = frame.top;
                // Reached only when no child consumed the press, so a drag on the background needs
                // no slop.
                mIsBeingDragged = true;

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mIsBeingDragged) {
                    int x = (int) (ev.getRawX() - mLastMotionX);
                    int y = (int) (ev.getRawY() - mLastMotionY - statusBarHeight);
                    if (mFwBaseView != null) {
                        mFwBaseView.updateLayoutParams(x, y);
                    }
                    if (mShouldRememberLocation) {
                        // Saved only at the end of the gesture, so the window moves freely during
                        // the drag and one preferences write follows it.
                        FWDataUtils.setLocation(getContext(), x, y);
                    }
                    Logger.i("FWLayout", "x=" + x + ", y=" + y);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mIsBeingDragged) {
                    int x = (int) (ev.getRawX() - mLastMotionX);
                    int y = (int) (ev.getRawY() - mLastMotionY - statusBarHeight);

                    if (mFwBaseView != null) {
                        mFwBaseView.updateLayoutParams(x, y);
                    }
                    if (mShouldRememberLocation) {
                        FWDataUtils.setLocation(getContext(), x, y);
                    }
                    Logger.i("FWLayout", "x=" + x + ", y=" + y);
                }
                break;
            }
        }
        // Returning true keeps every later event of the gesture coming to this view.
        return true;
    }

    public void setFwBaseView(FWBase fwBaseView){
        this.mFwBaseView = fwBaseView;
    }

    public void shouldRememberLocation(boolean b) {
        mShouldRememberLocation = b;
    }
}
