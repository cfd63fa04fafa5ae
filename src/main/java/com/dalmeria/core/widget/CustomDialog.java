/*
 * Builds a white rounded alert dialog in code: a title, a message and a row of two equal-width
 * buttons, cancel on the left and confirm on the right. Builder only gathers strings, colours and
 * click listeners, and build copies them into the dialog. The view tree is created from those
 * copies in onCreate, so values must be set before the dialog is first shown. Each button
 * dismisses the dialog and then calls its listener, if any, with the clicked button.
 */
package com.dalmeria.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.core.utils.DisplayUtils;

/**
 * 描述: 自定义dialog
 */
public class CustomDialog extends AlertDialog {


    private TextView mTitleTV, mContentTV;
    private CustomButton mCancelBtn, mSureBtn;
    private String mTitle, mContent, mCancelBtnText, mSureBtnText;
    /**
     * These stay 0 unless the Builder sets them, and 0 is a fully transparent ARGB colour, so
     * unset button text does not show.
     */
    int mCancelBtnTextColor, mSureBtnTextColor;
    private GradientDrawable mGradientDrawable;
    private View.OnClickListener mOnSureListener, mOnCancelListener;


    /**
     * Copies the Builder's values, so later changes to that Builder do not reach this dialog.
     */
    public CustomDialog(Builder builder) {
        super(builder.mContext);
        mTitle = builder.mTitle;
        mContent = builder.mContent;
        mCancelBtnText = builder.mCancelBtnText;
        mSureBtnText = builder.mSureBtnText;
        mCancelBtnTextColor = builder.mCancelBtnTextColor;
        mSureBtnTextColor = builder.mSureBtnTextColor;
        mOnSureListener = builder.mOnSureListener;
        mOnCancelListener = builder.mOnCancelListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView runs after super.onCreate, so its setContentView replaces the window's content.
        super.onCreate(savedInstanceState);
        initView(getContext());


    }

    private void initView(Context context) {

        // One white drawable with a 13-unit corner radius, passed through DisplayUtils.dip2px,
        // serves as the background of the whole column.
        mGradientDrawable = new GradientDrawable();
        mGradientDrawable.setColor(Color.parseColor("#FFFFFF"));
        mGradientDrawable.setCornerRadius(DisplayUtils.dip2px(context, 13));

        LinearLayout contentLinearLayout = new LinearLayout(context);
        contentLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // setBackground exists only from API 16 (JELLY_BEAN); older releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            contentLinearLayout.setBackground(mGradientDrawable);
        } else {
            contentLinearLayout.setBackgroundDrawable(mGradientDrawable);
        }


        // The root column is 300 units wide and as tall as its children; children added after this
        // call still show because this same LinearLayout instance keeps being filled.
        setContentView(contentLinearLayout, new FrameLayout.LayoutParams(DisplayUtils.dip2px(context, 300), FrameLayout.LayoutParams.WRAP_CONTENT));

        mTitleTV = new TextView(context);
        mTitleTV.setTextSize(16);
        mTitleTV.setTextColor(Color.parseColor("#333333"));
        mTitleTV.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        titleParams.topMargin = DisplayUtils.dip2px(context, 20);
        contentLinearLayout.addView(mTitleTV, titleParams);
        mTitleTV.setText(mTitle);

        mContentTV = new TextView(context);
        mContentTV.setTextSize(14);
        mContentTV.setTextColor(Color.parseColor("#333333"));
        mContentTV.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The message spans the column minus 18-unit side margins, so long text wraps within about
        // 264 of the 300 units.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        contentParams.topMargin = DisplayUtils.dip2px(context, 20);
        contentParams.leftMargin = DisplayUtils.dip2px(context, 18);
        contentParams.rightMargin = DisplayUtils.dip2px(context, 18);
        contentLinearLayout.addView(mContentTV, contentParams);
        mContentTV.setText(mContent);

        // Horizontal row holding the two buttons, 20 units under the message.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = DisplayUtils.dip2px(context, 20);
        contentLinearLayout.addView(linearLayout, lp);

        mCancelBtn = new CustomButton(context);
        mCancelBtn.setTextSize(15);
        mCancelBtn.setTypeface(Typeface.DEFAULT_BOLD);
        mCancelBtn.setTextColor(mCancelBtnTextColor);
        mCancelBtn.setGravity(Gravity.CENTER);
        mCancelBtn.setTextColori(mCancelBtnTextColor);
        mCancelBtn.setFillet(true);
        // Shared corner radius for both buttons, smaller than the 13-unit radius of the dialog
        // background.
        int l = DisplayUtils.dip2px(context, 11);
        // Of the eight values only the last pair is nonzero; radiusSb below sets the third pair
        // instead, so the two buttons round different corners.
        float[] radiusCb = new float[]{0f, 0f, 0f, 0f, 0f, 0f, l, l};
        mCancelBtn.setCornerRadii(radiusCb);
        //背景色
        mCancelBtn.setBackColor(Color.parseColor("#00000000"));
        //按下的背景色
        mCancelBtn.setBackColorSelected(Color.parseColor("#0F000000"));
        // Width 0 with weight 1 for both buttons splits the row evenly, about 150 units each of
        // the 300-unit dialog.
        LinearLayout.LayoutParams cbParams = new LinearLayout.LayoutParams(0, DisplayUtils.dip2px(context, 48), 1);
        cbParams.gravity = Gravity.CENTER;
        linearLayout.addView(mCancelBtn, cbParams);
        mCancelBtn.setText(mCancelBtnText);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before calling back, so the listener runs with the dialog already
                // closing; with no listener the tap only closes it.
                dismiss();
                if (mOnCancelListener != null) {
                    mOnCancelListener.onClick(v);
                }
            }
        });
        mSureBtn = new CustomButton(context);
        mSureBtn.setTextSize(15);
        mSureBtn.setTypeface(Typeface.DEFAULT_BOLD);
        mSureBtn.setTextColor(mSureBtnTextColor);
        mSureBtn.setGravity(Gravity.CENTER);
        mSureBtn.setTextColori(mSureBtnTextColor);
        mSureBtn.setFillet(true);
        float[] radiusSb = new float[]{0f, 0f, 0f, 0f, l, l, 0f, 0f};
        mSureBtn.setCornerRadii(radiusSb);
        //背景色
        mSureBtn.setBackColor(Color.parseColor("#00000000"));
        //按下的背景色
        mSureBtn.setBackColorSelected(Color.parseColor("#0F000000"));
        LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(0, DisplayUtils.dip2px(context, 48), 1);
        sbParams.gravity = Gravity.CENTER;
        linearLayout.addView(mSureBtn, sbParams);
        mSureBtn.setText(mSureBtnText);
        mSureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mOnSureListener != null) {
                    mOnSureListener.onClick(v);
                }
            }
        });
    }

    /**
     * Replaces the listener taken from the Builder; it works even after show because the click
     * handler reads the field on every tap.
     */
    public CustomDialog setOnCancelListener(View.OnClickListener onCancelListener) {
        mOnCancelListener = onCancelListener;
        return this;
    }

    public CustomDialog setOnSureListener(View.OnClickListener onSureListener) {
        mOnSureListener = onSureListener;
        return this;
    }

    /**
     * Mutable holder for the dialog's settings; each setter returns the Builder for chaining, and
     * any value left unset stays null or 0.
     */
    public static class Builder {
        public String mTitle;
        public String mContent;
        public String mCancelBtnText;
        public String mSureBtnText;
        int mCancelBtnTextColor;
        int mSureBtnTextColor;
        public Context mContext;
        private View.OnClickListener mOnSureListener, mOnCancelListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setContent(String content) {
            mContent = content;
            return this;
        }

        public Builder setCancelBtnText(String cancelBtnText) {
            mCancelBtnText = cancelBtnText;
            return this;
        }

        public Builder setSureBtnText(String sureBtnText) {
            mSureBtnText = sureBtnText;
            return this;
        }

        public Builder setCancelBtnTextColor(int color) {
            mCancelBtnTextColor = color;
            return this;
        }

        public Builder setSureBtnTextColor(int color) {
            mSureBtnTextColor = color;
            return this;
        }

        public Builder setOnCancelListener(View.OnClickListener clickListener) {
            mOnCancelListener = clickListener;
            return this;
        }

        public Builder setOnSureListener(View.OnClickListener clickListener) {
            mOnSureListener = clickListener;
            return this;
        }

        /**
         * Each call creates a new dialog from the current values, so one Builder can produce
         * several dialogs.
         */
        public CustomDialog build() {
            return new CustomDialog(this);
        }
    }
}
