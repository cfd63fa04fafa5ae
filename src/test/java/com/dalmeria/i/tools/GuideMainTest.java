package com.dalmeria.i.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dalmeria.core.utils.DisplayUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GuideMainTest {
    private Context mContext;
    private GuideMain mGuide;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mGuide = new GuideMain(mContext, new Handler(Looper.getMainLooper()));
        mGuide.show();
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(mContext.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private FWLayout guide() {
        return (FWLayout) windows().get(0);
    }

    private View row(int index) {
        return guide().getChildAt(index);
    }

    private void assertShownRow(int shown) {
        for (int i = 0; i < 3; i++) {
            assertEquals(i == shown ? View.VISIBLE : View.GONE, row(i).getVisibility());
        }
    }

    private View rowChild(int row, int child) {
        return ((ViewGroup) row(row)).getChildAt(child);
    }

    @Test
    public void stepsSwitchWithNextAndPreviousAndCloseRemovesTheWindow() {
        assertEquals(1, windows().size());
        assertShownRow(0);
        rowChild(0, 1).performClick();
        assertShownRow(1);
        rowChild(1, 2).performClick();
        assertShownRow(2);
        rowChild(2, 0).performClick();
        assertShownRow(1);
        rowChild(1, 0).performClick();
        assertShownRow(0);

        rowChild(0, 2).performClick();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void dragMovesTheWindowAndSavesItsPlace() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) guide().getLayoutParams();
        assertEquals(DisplayUtils.dip2px(mContext, 30), params.x);
        assertEquals(DisplayUtils.dip2px(mContext, 50), params.y);

        long time = SystemClock.uptimeMillis();
        guide().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        guide().dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 60, 110, 0));
        guide().dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 110, 210, 0));

        params = (WindowManager.LayoutParams) guide().getLayoutParams();
        assertEquals(100, params.x);
        assertEquals(200, params.y);
        assertArrayEquals(new int[]{100, 200}, FWDataUtils.getLocation(mContext));
    }
}
