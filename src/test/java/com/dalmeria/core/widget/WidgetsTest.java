/*
 * Drives three custom widgets in a fresh Robolectric activity and checks what a user would see. It
 * covers CustomDialog's texts, button backgrounds and click handling, CountDownView's per-second
 * text and how it finishes the host activity, and the rectangles CustomProgressBar draws. Idling
 * the main looper stands in for time passing.
 */
package com.dalmeria.core.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns the first view under root whose text contains the given string. With no match the
     * list is empty and get(0) throws, so each bare find call also asserts that the text is on
     * screen.
     */
    private static View find(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    @Test
    public void dialogShowsItsTextsAndAClickDismissesThenRunsTheListener() {
        final List<String> clicked = new ArrayList<>();
        CustomDialog dialog = new CustomDialog.Builder(mActivity).setTitle("Title").setContent("Content")
                .setCancelBtnText("No").setSureBtnText("Yes").setSureBtnTextColor(Color.RED)
                .setOnSureListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clicked.add("sure");
                    }
                }).build();
        dialog.show();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(root, "Title");
        find(root, "Content");

        // The cancel button rounds its bottom-left corner and darkens while pressed.
        CustomButton cancel = (CustomButton) find(root, "No");
        // getCurrent picks the background's drawable for the button's present state, so before
        // setPressed this is the normal one.
        GradientDrawable normal = (GradientDrawable) cancel.getBackground().getCurrent();
        assertEquals(Color.TRANSPARENT, normal.getColor().getDefaultColor());
        // GradientDrawable lists radii as x,y pairs clockwise from top-left, so index 6 is the
        // bottom-left x radius and index 0 the top-left one.
        float radius = normal.getCornerRadii()[6];
        assertTrue(radius > 0 && normal.getCornerRadii()[0] == 0);
        cancel.setPressed(true);
        // After setPressed(true) the current drawable switches to the pressed one, which is read
        // the same way.
        assertEquals(Color.parseColor("#0F000000"), ((GradientDrawable) cancel.getBackground().getCurrent()).getColor().getDefaultColor());

        CustomButton sure = (CustomButton) find(root, "Yes");
        assertEquals(Color.RED, sure.getCurrentTextColor());
        // One click must both close the dialog and reach the listener; a list size of 1 shows the
        // listener ran exactly once.
        sure.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, clicked.size());
    }

    @Test
    public void countDownShowsEachSecondThenFinishes() {
        CountDownView view = CountDownView.addLayout(mActivity, new RelativeLayout(mActivity));
        view.onResume();
        for (String text : new String[]{"3s", "2s", "1s"}) {
            // idle runs the tasks already due without moving the clock, and idleFor then advances
            // it one second, so each pass reads one tick: 3s, 2s, 1s.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(text, view.getText().toString());
            assertFalse(mActivity.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("0s", view.getText().toString());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void countDownPauseStopsItAndAClickFinishesAtOnce() {
        CountDownView view = CountDownView.addLayout(mActivity, new RelativeLayout(mActivity));
        view.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        // Five seconds of clock pass after the pause and the text is still 3s, so onPause stopped
        // the ticks rather than delaying them.
        view.onPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("3s", view.getText().toString());
        assertFalse(mActivity.isFinishing());

        view.performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void progressBarIsDrawnToItsPercentOfTheWidth() {
        final List<RectF> drawn = new ArrayList<>();
        // Records every round rect instead of drawing it. Each rect is copied, so a RectF the bar
        // reuses between calls cannot change what was recorded.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                drawn.add(new RectF(rect));
            }
        };
        CustomProgressBar bar = new CustomProgressBar(mActivity);
        // Set before the bar has a size, the percent still applies once it is laid out.
        bar.setProgress(50);
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 200, 20);
        bar.draw(canvas);
        // Each draw makes two round rects: the full track first, then the filled part. Half of 200
        // puts the fill's right edge at 100.
        assertEquals(new RectF(0, 0, 200, 20), drawn.get(0));
        assertEquals(new RectF(0, 0, 100, 20), drawn.get(1));

        bar.setProgress(25);
        bar.draw(canvas);
        // The second draw adds entries 2 and 3, and entry 3 is its fill: 25 percent of 200 is 50.
        assertEquals(50f, drawn.get(3).right, 0f);
    }
}
