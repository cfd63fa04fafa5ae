/*
 * Shows a dialog from code that asks the user to grant the floating-window permission; the
 * fragment's own view is empty, so the dialog is all the user sees. onCreate builds and shows the
 * dialog. It holds a title, a message with the app name, a row with a status button, and cancel
 * and confirm buttons. Confirm and the status button call FloatWindowHelper.applyPermission with
 * REQUEST_CODE_APPLY_MI and then notify needFloatPermissionGuide. Cancel, back or a tap outside
 * notify requestAndroidDataOrObbPermission instead. When the result for that request code arrives,
 * checkPermission refreshes the status button, and the dialog closes if the permission is now on.
 */
package com.dalmeria.i.a;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.core.utils.DisplayUtils;
import com.dalmeria.i.utils.FloatWindowHelper;
import com.dalmeria.i.utils.StringUtils;

/**
 * 弹窗引导开启悬浮窗权限的透明Fragment
*/
public class FloatingPermissionTransparentFragment extends Fragment {
    /**
     * Passed to every applyPermission call and matched in onActivityResult; results with any other
     * code are ignored there.
     */
    public static final int REQUEST_CODE_APPLY_MI = 3001;
    /**
     * Created in onCreate and null before it, which is why checkPermission tests it first.
     */
    private TextView mFloatingStatusTV;
    private AlertDialog mDlgCheckFloatPermission;
    /**
     * May stay null; every callback site checks it, so the dialog still works without a listener.
     */
    private OnAndroidTPermissionGuide mOnAndroidTPermissionGuide;

    /**
     * requestAndroidDataOrObbPermission fires when the user declines the dialog;
     * needFloatPermissionGuide fires each time the permission request is launched.
     */
    public interface OnAndroidTPermissionGuide {
        public void requestAndroidDataOrObbPermission();
        public void needFloatPermissionGuide();

    }

    public void setOnAndroidTPermissionGuide(OnAndroidTPermissionGuide onAndroidTPermissionGuide) {
        mOnAndroidTPermissionGuide = onAndroidTPermissionGuide;

    }

    /**
     * Once the permission is on, the button text changes, the button is disabled and its click
     * listener is removed, so it can no longer reopen the request. Otherwise only the text is
     * reset and the button stays clickable.
     */
    public void checkPermission(){
        //检查悬浮窗权限是否开启
        if (FloatWindowHelper.checkPermission(getActivity())){
            if (mFloatingStatusTV != null){
                mFloatingStatusTV.setText(StringUtils.shiftLanguage(getActivity(), "已开启"));
                mFloatingStatusTV.setEnabled(false);
                mFloatingStatusTV.setOnClickListener(null);
            }
        }else {
            if (mFloatingStatusTV != null) mFloatingStatusTV.setText(StringUtils.shiftLanguage(getActivity(), "前往开启"));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create() builds the dialog without showing it; its content is replaced after show()
        // below.
        mDlgCheckFloatPermission = new AlertDialog.Builder(getActivity()).create();
        // The back key or a tap outside declines, as the cancel button does.
        mDlgCheckFloatPermission.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mOnAndroidTPermissionGuide != null){
                    mOnAndroidTPermissionGuide.requestAndroidDataOrObbPermission();
                }
            }
        });
        LinearLayout bg = new LinearLayout(getActivity());
        bg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bg.setOrientation(LinearLayout.VERTICAL);
        bg.setPadding(DisplayUtils.dip2px(getActivity(),13),0,DisplayUtils.dip2px(getActivity(),13),0);
        GradientDrawable bgg = new GradientDrawable();
        // The corner radius is in raw pixels, unlike the dp-converted paddings around it.
        bgg.setCornerRadius(36);
        bgg.setColor(Color.parseColor("#ffffff"));
        bg.setBackgroundDrawable(bgg);

        //标题
        TextView title = new TextView(getActivity());
        title.setText(StringUtils.shiftLanguage(getActivity(), "温馨提示"));
        title.setTextSize(16);
        title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        title.setTextColor(Color.parseColor("#333333"));
        title.setPadding(0, DisplayUtils.dip2px(getActivity(),20), 0, DisplayUtils.dip2px(getActivity(),10));
        title.setGravity(Gravity.CENTER);


        //底部按钮
        LinearLayout btn = new LinearLayout(getActivity());
        LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(getActivity(),48));
        btnLP.topMargin = DisplayUtils.dip2px(getActivity(),13);
        btn.setLayoutParams(btnLP);
        btn.setOrientation(LinearLayout.HORIZONTAL);

        TextView cancel = new TextView(getActivity());
        // With MATCH_PARENT width and weight 1 on both buttons, the row splits evenly. In a 300px
        // row each is measured at 300, the 300px overflow is shared as -150 each, and each button
        // ends up 150px wide.
        cancel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(getActivity(),48),1));
        cancel.setText(StringUtils.shiftLanguage(getActivity(), "取消"));
        cancel.setTextSize(15);
        cancel.setTextColor(Color.parseColor("#999999"));
        cancel.setGravity(Gravity.CENTER);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss(), unlike cancel(), does not run the OnCancelListener, so the callback
                // below fires once and not twice.
                mDlgCheckFloatPermission.dismiss();

                if(mOnAndroidTPermissionGuide != null){
                    mOnAndroidTPermissionGuide.requestAndroidDataOrObbPermission();
                }
            }
        });

        TextView sure = new TextView(getActivity());
        sure.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(getActivity(),48),1));
        sure.setText(StringUtils.shiftLanguage(getActivity(), "确定"));
        sure.setTextSize(15);
        sure.setTextColor(Color.parseColor("#FFDC5342"));
        sure.setGravity(Gravity.CENTER);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing here does not trigger the cancel listener, so confirming never
                // reports requestAndroidDataOrObbPermission.
                mDlgCheckFloatPermission.dismiss();
                FloatWindowHelper.applyPermission(FloatingPermissionTransparentFragment.this, REQUEST_CODE_APPLY_MI);
                if(mOnAndroidTPermissionGuide != null){
                    mOnAndroidTPermissionGuide.needFloatPermissionGuide();
                }
            }
        });

        btn.addView(cancel);
        btn.addView(sure);

        //文本
        TextView content = new TextView(getActivity());
        // The app name fills %s inside a font tag, and Html.fromHtml turns that tag into colored,
        // bracketed text within the message.
        content.setText(Html.fromHtml(String.format(StringUtils.shiftLanguage(getActivity(), "由于您系统的特殊性，检测到您<font color=\"#DC5342\">【%s】</font>以下权限未开启，强烈建议您开启，这样我们能更好的引导您完成整个游戏安装～"), WelcomeActivity.getAppName(getActivity()))));
        content.setLineSpacing(0,1.2F);

        FrameLayout permissionLL = new FrameLayout(getActivity());
        GradientDrawable bgPermissionLL = new GradientDrawable();
        bgPermissionLL.setCornerRadius(100);
        bgPermissionLL.setStroke(1, Color.parseColor("#EEEEEE"));
        // Alpha 00 makes the fill fully transparent, so only the 1px outline is drawn.
        bgPermissionLL.setColor(Color.parseColor("#00000000"));
        permissionLL.setBackgroundDrawable(bgPermissionLL);
        LinearLayout.LayoutParams permissionLLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        permissionLLP.topMargin = DisplayUtils.dip2px(getActivity(),13);
        permissionLL.setLayoutParams(permissionLLP);
        permissionLL.setPadding(DisplayUtils.dip2px(getActivity(),13), DisplayUtils.dip2px(getActivity(),13), DisplayUtils.dip2px(getActivity(),13), DisplayUtils.dip2px(getActivity(),13));

        TextView name = new TextView(getActivity());
        name.setText(StringUtils.shiftLanguage(getActivity(), "悬浮窗权限"));
        name.setTextColor(Color.parseColor("#333333"));
        name.setTextSize(14);
        FrameLayout.LayoutParams permissionLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The label sits at the left and the status button at the end, both centered vertically in
        // the same FrameLayout.
        permissionLP.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        name.setLayoutParams(permissionLP);
        permissionLL.addView(name);

        mFloatingStatusTV = new TextView(getActivity());

        mFloatingStatusTV.setText(StringUtils.shiftLanguage(getActivity(), "前往开启"));
        mFloatingStatusTV.setTextColor(Color.parseColor("#ffffff"));
        mFloatingStatusTV.setTextSize(12);
        GradientDrawable bgStatus = new GradientDrawable();
        bgStatus.setCornerRadius(100);
        bgStatus.setColor(Color.parseColor("#bd3738"));
        mFloatingStatusTV.setBackgroundDrawable(bgStatus);
        FrameLayout.LayoutParams permission2LP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        permission2LP.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        mFloatingStatusTV.setLayoutParams(permission2LP);
        mFloatingStatusTV.setPadding(DisplayUtils.dip2px(getActivity(),13), DisplayUtils.dip2px(getActivity(),6), DisplayUtils.dip2px(getActivity(),13), DisplayUtils.dip2px(getActivity(),6));
        // Unlike the confirm button, this leaves the dialog open, so onActivityResult can update
        // the label and close the dialog only once the permission is granted.
        mFloatingStatusTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatWindowHelper.applyPermission(FloatingPermissionTransparentFragment.this, REQUEST_CODE_APPLY_MI);
                if(mOnAndroidTPermissionGuide != null){
                    mOnAndroidTPermissionGuide.needFloatPermissionGuide();
                }

            }
        });
        permissionLL.addView(mFloatingStatusTV);

        bg.addView(title);
        bg.addView(content);
        bg.addView(permissionLL);
        bg.addView(btn);

        // AlertDialog installs its own content when first shown, so the custom layout must be set
        // after show() or it would be replaced.
        mDlgCheckFloatPermission.show();
        mDlgCheckFloatPermission.getWindow().setContentView(bg);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the dialog together with the fragment so its window does not outlive the host
        // activity.
        mDlgCheckFloatPermission.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare, empty View keeps the fragment invisible.
        return new View(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_APPLY_MI){
            // The dialog is built in onCreate, so a result arriving before that is skipped.
            if (mDlgCheckFloatPermission != null){
                checkPermission();
                if (FloatWindowHelper.checkPermission(getActivity())){
                    mDlgCheckFloatPermission.dismiss();
                }
            }

        }
    }
}
