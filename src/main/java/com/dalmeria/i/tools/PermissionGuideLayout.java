/*
 * Builds a draggable three-step instruction banner for an overlay window. createFwLayout assembles
 * one row per step inside the FWLayout, with only the first row visible; forward and back labels
 * call checkGuideLayout to show one row and hide the other two, and each close icon calls
 * FWBase.close to remove the window. Every text passes through StringUtils.shiftLanguage before
 * display.
 */
package com.dalmeria.i.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.core.utils.DisplayUtils;
import com.dalmeria.i.utils.StringUtils;

public class PermissionGuideLayout extends FWBase {

    public PermissionGuideLayout(Context context, Handler handler, WindowCloseAction action) {
        super(context, handler, action);
    }

    /**
     * Runs inside the FWBase constructor, after mContext is set and before mLayoutParams exists,
     * and returns the FWLayout that becomes the window's root.
     */
    @Override
    public View createFwLayout() {
        FWLayout containerView = new FWLayout(mContext);
        containerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The radius is in pixels, not dp, so the rounding looks different across screen
        // densities.
        gradientDrawable.setCornerRadius(100);
        gradientDrawable.setColor(Color.parseColor("#A0000000"));
        containerView.setBackgroundDrawable(gradientDrawable);


        // Each row is a horizontal LinearLayout with centered children and 13 dp side padding;
        // rows 2 and 3 start GONE and take no space, so the window opens on step 1 sized to that
        // row.
        LinearLayout firstStep = new LinearLayout(mContext);
        firstStep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        firstStep.setGravity(Gravity.CENTER_VERTICAL);
        firstStep.setPadding(DisplayUtils.dip2px(mContext, 13), 0, DisplayUtils.dip2px(mContext, 13), 0);
        LinearLayout secondStep = new LinearLayout(mContext);
        secondStep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        secondStep.setGravity(Gravity.CENTER_VERTICAL);
        secondStep.setPadding(DisplayUtils.dip2px(mContext, 13), 0, DisplayUtils.dip2px(mContext, 13), 0);
        secondStep.setVisibility(View.GONE);
        LinearLayout thirdStep = new LinearLayout(mContext);
        thirdStep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        thirdStep.setGravity(Gravity.CENTER_VERTICAL);
        thirdStep.setPadding(DisplayUtils.dip2px(mContext, 13), 0, DisplayUtils.dip2px(mContext, 13), 0);
        thirdStep.setVisibility(View.GONE);

        TextView firstTV = new TextView(mContext);
        firstTV.setTextColor(Color.parseColor("#ffffff"));
        firstTV.setTextSize(12);
        // Instruction texts share 12 sp white text; StringUtils.shiftLanguage gets the context and
        // the source text.
        firstTV.setText(StringUtils.shiftLanguage(mContext, "1,点击新建文件夹"));


        TextView next = new TextView(mContext);
        // Action labels use an accent colour that sets them apart from the white instructions.
        next.setTextColor(Color.parseColor("#FFDC5342"));
        next.setTextSize(12);
        next.setText(StringUtils.shiftLanguage(mContext, "下一步"));
        // 13 dp on every side enlarges the tap area around the short label.
        next.setPadding(
                DisplayUtils.dip2px(mContext, 13),
                DisplayUtils.dip2px(mContext, 13),
                DisplayUtils.dip2px(mContext, 13),
                DisplayUtils.dip2px(mContext, 13)
        );
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        next.setLayoutParams(lparams);
        // Forward from step 1: shows row 2 and hides rows 1 and 3.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkGuideLayout(secondStep, firstStep, thirdStep);
            }
        });
        ImageView closeImg = new ImageView(mContext);
        closeImg.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeImg.setLayoutParams(iparams);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the window through FWBase.close, which then notifies the
                // WindowCloseAction with the window's position.
                close();
            }
        });

        // Row 1 order: instruction, forward label, close icon at the right end.
        firstStep.addView(firstTV);
        firstStep.addView(next);
        firstStep.addView(closeImg);


        TextView backFirst = new TextView(mContext);
        backFirst.setTextColor(Color.parseColor("#FFDC5342"));
        backFirst.setTextSize(12);
        backFirst.setText(StringUtils.shiftLanguage(mContext, "上一步"));
        backFirst.setPadding(
                DisplayUtils.dip2px(mContext, 13),
                DisplayUtils.dip2px(mContext, 13),
                DisplayUtils.dip2px(mContext, 13),
                DisplayUtils.dip2px(mContext, 13)
        );
        LinearLayout.LayoutParams backFirstLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backFirst.setLayoutParams(backFirstLP);
        backFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back from step 2: shows row 1 and hides the others.
                checkGuideLayout(firstStep, secondStep, thirdStep);
            }
        });

        TextView secondTV = new TextView(mContext);
        secondTV.setTextColor(Color.parseColor("#ffffff"));
        secondTV.setTextSize(12);
        secondTV.setText(StringUtils.shiftLanguage(mContext, "2,把包名粘贴到【文件夹名称】"));

        TextView secondNext = new TextView(mContext);
        secondNext.setTextColor(Color.parseColor("#FFDC5342"));
        secondNext.setTextSize(12);
        secondNext.setText(StringUtils.shiftLanguage(mContext, "下一步"));
        secondNext.setPadding(
                DisplayUtils.dip2px(mContext, 13),
                DisplayUtils.dip2px(mContext, 13),
                DisplayUtils.dip2px(mContext, 13),
                DisplayUtils.dip2px(mContext, 13)
        );
        LinearLayout.LayoutParams secondNextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Adds 13 dp of margin before the label on top of its own padding.
        secondNextLayout.leftMargin = DisplayUtils.dip2px(mContext, 13);
        secondNext.setLayoutParams(secondNextLayout);
        secondNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forward from step 2: shows row 3; the order of the hidden views does not matter.
                checkGuideLayout(thirdStep, secondStep, firstStep);
            }
        });
        ImageView secondCloseImg = new ImageView(mContext);
        secondCloseImg.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        LinearLayout.LayoutParams secondIparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secondCloseImg.setLayoutParams(secondIparams);
        secondCloseImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // Row 2 order: back label, instruction, forward label, close icon.
        secondStep.addView(backFirst);
        secondStep.addView(secondTV);
        secondStep.addView(secondNext);
        secondStep.addView(secondCloseImg);


        TextView backSecond = new TextView(mContext);
        backSecond.setTextColor(Color.parseColor("#FFDC5342"));
        backSecond.setTextSize(12);
        backSecond.setText(StringUtils.shiftLanguage(mContext, "上一步"));
        // Unlike the step 2 back label, this one has no left padding, leaving only the row's 13 dp
        // side padding before it.
        backSecond.setPadding(
                0,
                DisplayUtils.dip2px(mContext, 13),
                DisplayUtils.dip2px(mContext, 13),
                DisplayUtils.dip2px(mContext, 13)
        );

        LinearLayout.LayoutParams backSecondLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backSecond.setLayoutParams(backSecondLP);
        backSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back from step 3: shows row 2 and hides rows 1 and 3.
                checkGuideLayout(secondStep, thirdStep, firstStep);
            }
        });

        TextView thirdTV = new TextView(mContext);
        thirdTV.setTextColor(Color.parseColor("#ffffff"));
        thirdTV.setTextSize(12);
        // The last step has no forward label; the row ends with the close icon, which gets a 13 dp
        // left margin.
        thirdTV.setText(StringUtils.shiftLanguage(mContext, "3,点击底部【使用此文件夹】完成授权"));


        ImageView thirdCloseImg = new ImageView(mContext);
        thirdCloseImg.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        LinearLayout.LayoutParams thirdIParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        thirdIParams.leftMargin = DisplayUtils.dip2px(mContext, 13);
        thirdCloseImg.setLayoutParams(thirdIParams);
        thirdCloseImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        thirdStep.addView(backSecond);
        thirdStep.addView(thirdTV);
        thirdStep.addView(thirdCloseImg);

        // All three rows stay attached and switching steps only changes visibility, so views and
        // listeners are built once per instance.
        containerView.addView(firstStep);
        containerView.addView(secondStep);
        containerView.addView(thirdStep);
        return containerView;
    }

    /**
     * Nothing to do here because createFwLayout already builds and wires every view.
     */
    @Override
    public void initContentView(View containerView) {

    }

    /**
     * Shows the first view and hides every view passed after it; with no extra arguments only the
     * show happens, and the null check covers an explicit null array.
     */
    private void checkGuideLayout(View showView, View... hideViews) {
        showView.setVisibility(View.VISIBLE);
        if (hideViews != null) {
            for (View hideView : hideViews) {
                hideView.setVisibility(View.GONE);
            }
        }
    }


}
