/*
 * Keeps a single process-wide guide overlay and shows or tears it down on request.
 */
package com.dalmeria.i.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalmeria.core.utils.DisplayUtils;

public class GuideMain extends ToolsMain {

    /**
     * Double-checked locking; volatile lets other threads see the fully built instance without
     * taking the lock.
     */
    private static volatile GuideMain mIns = null;
    private PermissionGuideLayout mGuideLayout;

    public static GuideMain getIns(Context context) {
        if (mIns == null) {
            synchronized (GuideMain.class) {
                if (mIns == null) {
                    // Built with the application context and a main-looper handler, whatever the
                    // caller passes.
                    mIns = new GuideMain(context.getApplicationContext(), new Handler(Looper.getMainLooper()));
                }
            }
        }
        return mIns;
    }

    public GuideMain(Context context, Handler uiHandler) {
        super(context, uiHandler);
        int left = DisplayUtils.dip2px(context, 30);
        int top = DisplayUtils.dip2px(context, 50);
        // Overwrites any saved position, so the guide first opens 30 dp from the left and 50 dp
        // from the top.
        FWDataUtils.setLocation(context, left, top);
    }

    public void show() {
        addGuide();
    }

    private void addGuide() {
        if (mGuideLayout == null) {
            // Closing is ignored here, so after the close icon the same layout stays and show
            // re-adds it.
            mGuideLayout = new PermissionGuideLayout(mContext, mUiHandler, new FWBase.WindowCloseAction() {
                @Override
                public void onClose(int mx, int my) {

                }
            });
        }
        mGuideLayout.addView();
    }

    @Override
    public void closeTools() {
        if (mGuideLayout != null) {
            mGuideLayout.onDestroy();
            mGuideLayout = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {

    }
}
