/*
 * Shows one draggable overlay window through the system WindowManager and tracks its position in
 * the window's layout params. The constructor builds the content with createFwLayout and links it
 * back here so drags can call updateLayoutParams; addView or addDlgView then attach the window,
 * and close or onDestroy detach it. Updates and removals happen only while the view is attached.
 */
package com.dalmeria.i.tools;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public abstract class FWBase {

    protected Handler mUiHandler;
    protected Context mContext;
    protected WindowManager mWindowManager;
    protected WindowManager.LayoutParams mLayoutParams;
    private FWLayout mFwLayout;

    private WindowCloseAction mAction;


    public FWBase(Context context, Handler handler, WindowCloseAction action) {
        mUiHandler = handler;
        mAction = action;
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Runs before createLayoutParams, so mLayoutParams is still null inside createFwLayout and
        // initContentView; the returned view must be an FWLayout or this cast throws.
        mFwLayout = (FWLayout) createFwLayout();
        mFwLayout.setFwBaseView(this);
        initContentView(mFwLayout);
        createLayoutParams(context);
    }

    public abstract View createFwLayout();

    public abstract void initContentView(View containerView);


    public void updateViewLayout() {
        // WindowManager rejects updates for a view it does not hold, so nothing happens before
        // addView or after removal.
        if (mFwLayout != null && mFwLayout.getParent() != null) {
            mWindowManager.updateViewLayout(mFwLayout, mLayoutParams);
        }
    }

    public void addView() {
        // In this mode drags are saved through FWDataUtils, and the window reopens at the last
        // saved spot.
        mFwLayout.shouldRememberLocation(true);
        int[] xy = FWDataUtils.getLocation(mContext);
        mLayoutParams.x = xy[0];
        mLayoutParams.y = xy[1];
        if (mFwLayout.getParent() == null) {
            mWindowManager.addView(mFwLayout, mLayoutParams);
        } else {
            mWindowManager.updateViewLayout(mFwLayout, mLayoutParams);
        }
    }


    public void addDlgView() {
        mFwLayout.shouldRememberLocation(false);
        // A new array holds zeros, so this window always opens at the top-left origin and its
        // drags are not saved.
        int[] xy = new int[2];
        mLayoutParams.x = xy[0];
        mLayoutParams.y = xy[1];
        if (mFwLayout.getParent() == null) {
            mWindowManager.addView(mFwLayout, mLayoutParams);
        } else {
            mWindowManager.updateViewLayout(mFwLayout, mLayoutParams);
        }
    }

    public void removeView() {
        if (mFwLayout != null) {
            if (mFwLayout.getParent() != null) {
                mWindowManager.removeView(mFwLayout);
            }
        }
    }

    public final void updateLayoutParams(int x, int y) {
        mLayoutParams.x = x;
        mLayoutParams.y = y;
        updateViewLayout();
    }

    public void close() {
        // The callback gets the coordinates the window had when it was removed, such as the end
        // point of the last drag.
        removeView();
        if (mAction != null) {
            mAction.onClose(mLayoutParams.x, mLayoutParams.y);
        }
    }


    public void createLayoutParams(Context context) {
        mLayoutParams = new WindowManager.LayoutParams();
        // Devices whose Build.DEVICE contains the checked text get the alert type; others get
        // TYPE_APPLICATION_OVERLAY from API 26 on, the type the platform requires there, and
        // TYPE_PHONE before.
        if (!Build.DEVICE.toLowerCase().contains("vivo")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        mLayoutParams.format = PixelFormat.RGBA_8888;
        // The window never takes key focus, and touches outside it pass to whatever lies behind.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With top-left gravity, x and y are pixel offsets from the screen's top-left corner.
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        int[] xy = FWDataUtils.getLocation(context);
        mLayoutParams.x = xy[0];
        mLayoutParams.y = xy[1];
        mLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    public void onDestroy() {
        removeView();
    }

    public interface WindowCloseAction {
        void onClose(int mx, int my);
    }
}
