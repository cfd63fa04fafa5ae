/*
 * Drives one install session on a single screen built in code: a status line, a progress bar and
 * one button whose text and action change with each stage. InstallerHelper.checkInstallEnv reports
 * back through the listener methods, and onCheckEnv shows the first unmet need in the order
 * storage permission, folder grant, free space, then ready. Each grant screen returns to
 * onActivityResult or onRequestPermissionsResult, which run the check again, so the screen loops
 * until everything passes. The copy then reports through CopyObbHelper's listener, and a finished
 * APK path goes to the system installer.
 */
package com.dalmeria.i.a;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.core.utils.DisplayUtils;
import com.dalmeria.core.utils.ToastUtils;
import com.dalmeria.core.widget.CustomButton;
import com.dalmeria.core.widget.CustomProgressBar;
import com.dalmeria.i.p.DocumentFileUtils;
import com.dalmeria.i.tools.GuideMain;
import com.dalmeria.i.utils.FloatWindowHelper;
import com.dalmeria.i.utils.StringUtils;

import java.io.File;

/**
 * The installer's start: checks the install environment, asks for what is missing, then copies
 * the packaged game and hands its APK to the system installer.
 */
public class WelcomeActivity extends Activity implements InstallerHelper.OnCheckInstallEnvListener,
        CopyObbHelper.onCopyProgressListener, FloatingPermissionTransparentFragment.OnAndroidTPermissionGuide {
    /**
     * Used both for the runtime permission request and for the all-files settings screen, so
     * either path ends in a new environment check.
     */
    private static final int REQUEST_CODE_STORAGE = 3002;

    private TextView mStatusTV;
    private CustomProgressBar mProgressBar;
    private CustomButton mButton;
    /**
     * Kept so that the floating-window result, which arrives at this activity, can be passed on to
     * the fragment.
     */
    private FloatingPermissionTransparentFragment mFloatingFragment;
    /**
     * Set by the fragment through needFloatPermissionGuide; read once, then cleared, when the
     * floating-window screen returns.
     */
    private boolean mNeedFloatPermissionGuide;
    /**
     * Written by onCheckStorage and read only for the low-space message in onCheckEnv; both stay 0
     * until the first storage report.
     */
    private long mNeedSize, mAvailableSize;

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any other InstallerHelper call here, including the check at the end of
        // onCreate.
        InstallerHelper.init(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // The same 24 dp serves as padding, as the gap between views and, below, as the button's
        // corner radius.
        int padding = DisplayUtils.dip2px(this, 24);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.WHITE);

        TextView appName = new TextView(this);
        appName.setText(getAppName(this));
        appName.setTextSize(20);
        appName.setTypeface(Typeface.DEFAULT_BOLD);
        appName.setTextColor(Color.parseColor("#333333"));
        root.addView(appName);

        mStatusTV = new TextView(this);
        mStatusTV.setTextSize(14);
        mStatusTV.setTextColor(Color.parseColor("#333333"));
        mStatusTV.setText(StringUtils.shiftLanguage(this, "正在检测安装环境，请稍后..."));
        LinearLayout.LayoutParams statusLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusLP.topMargin = padding;
        root.addView(mStatusTV, statusLP);

        mProgressBar = new CustomProgressBar(this);
        LinearLayout.LayoutParams progressLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(this, 8));
        progressLP.topMargin = padding;
        root.addView(mProgressBar, progressLP);

        mButton = new CustomButton(this);
        mButton.setTextSize(16);
        mButton.setGravity(Gravity.CENTER);
        mButton.setTextColori(Color.WHITE);
        mButton.setFillet(true);
        float radius = DisplayUtils.dip2px(this, 24);
        // Eight equal values, an x and a y radius for each corner, so both ends of the button come
        // out round.
        mButton.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        mButton.setBackColor(Color.parseColor("#EA4C43"));
        mButton.setBackColorSelected(Color.parseColor("#B83A33"));
        LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(this, 48));
        buttonLP.topMargin = padding;
        root.addView(mButton, buttonLP);

        setContentView(root);
        // Comes last, so the listener callbacks find every view already created.
        InstallerHelper.checkInstallEnv(this, this);
    }

    /**
     * Shows the status and gives the button its text and action; no text hides the button.
     */
    private void showStatus(CharSequence status, String buttonText, View.OnClickListener action) {
        mStatusTV.setText(status);
        // Passing null for both text and action, as onCopyStart does, hides the button and drops
        // the old listener.
        mButton.setVisibility(buttonText == null ? View.GONE : View.VISIBLE);
        if (buttonText != null) {
            mButton.setText(StringUtils.shiftLanguage(this, buttonText));
        }
        mButton.setOnClickListener(action);
    }

    @Override
    public void onCheckPermission(boolean result) {
    }

    @Override
    public void onCheckStorage(boolean result, long needSize, long availableSize) {
        // Only the sizes are kept, for the message in onCheckEnv; the result flag is not stored.
        mNeedSize = needSize;
        mAvailableSize = availableSize;
    }

    @Override
    public void onCheckInstallPermission(boolean result) {
    }

    @Override
    public void onCheckEnv(boolean permissionOk, boolean storageOk, boolean installPermissionOk) {
        // The branches run in order, so only the first unmet need is shown; a phone lacking both
        // permission and space sees the permission request first.
        if (!permissionOk) {
            showStatus(StringUtils.shiftLanguage(this, "请开启SD卡读写权限，否则无法解压安装游戏~"), "前往授权", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestStoragePermission();
                }
            });
        } else if (!installPermissionOk) {
            // Html.fromHtml turns the <br> tags into line breaks for the step list.
            showStatus(Html.fromHtml(StringUtils.shiftLanguage(this, "解压数据包文件需要获取相关权限，您可以点击前往授权按钮，进入授权页面，按以下步骤完成授权：<br>1、点击【前往授权】,进入授权页面<br>2、点击新建文件夹，文件夹必须为游戏包名")),
                    "前往授权", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestInstallPermission();
                        }
                    });
        } else if (!storageOk) {
            // Shows the needed and free sizes so the user knows how much to clear; the button only
            // reruns the check.
            showStatus(StringUtils.shiftLanguage(this, "当前存储空间不足，请先清理手机空间~")
                    + "\n" + StringUtils.shiftLanguage(this, "存储空间") + " " + InstallerHelper.formatSize(mNeedSize)
                    + "\n" + StringUtils.shiftLanguage(this, "当前剩余") + " " + InstallerHelper.formatSize(mAvailableSize),
                    "重新检测", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The outer instance is named because this would be the click listener
                            // here.
                            InstallerHelper.checkInstallEnv(WelcomeActivity.this, WelcomeActivity.this);
                        }
                    });
        } else {
            showStatus(StringUtils.shiftLanguage(this, "环境检测正常，请点击下方按钮进行安装~"), "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCopy();
                }
            });
        }
    }

    /**
     * Below Android 11 the runtime permission, from 11 on all-files access; either way the check
     * runs again on return.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The package: Uri opens settings on this app's own switch.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_CODE_STORAGE);
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not read; the environment check finds out for itself what was
        // granted.
        InstallerHelper.checkInstallEnv(this, this);
    }

    /**
     * Android 13 and up first asks for the floating window that the guide needs.
     */
    private void requestInstallPermission() {
        // Without floating-window permission, a view-less fragment is added to obtain it first,
        // and it can call back through OnAndroidTPermissionGuide.
        if (InstallerHelper.isAndroidT() && !FloatWindowHelper.checkPermission(this)) {
            mFloatingFragment = new FloatingPermissionTransparentFragment();
            mFloatingFragment.setOnAndroidTPermissionGuide(this);
            getFragmentManager().beginTransaction().add(mFloatingFragment, "floating_permission").commit();
        } else {
            requestAndroidDataOrObbPermission();
        }
    }

    /**
     * Opens the picker on the first of obb and data that the APK carries and is not granted, with
     * the package name on the clipboard for the new folder.
     */
    @Override
    public void requestAndroidDataOrObbPermission() {
        // Index 0 tells whether the APK carries obb content and index 1 whether it carries data
        // content.
        boolean[] androidDirInfo = CopyObbHelper.checkAndroid11File(this);
        boolean isObb = androidDirInfo[0] && !InstallerHelper.isDirGranted(this, true);
        // Returns without touching the clipboard when no carried folder still lacks a grant, for
        // example when obb is granted and no data is carried.
        if (!isObb && !(androidDirInfo[1] && !InstallerHelper.isDirGranted(this, false))) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, I.APK_PACKAGE_NAME));
        ToastUtils.showToast(this, StringUtils.shiftLanguage(this, "已为您复制好包名，请直接黏贴新建文件夹"), 4000);
        // The guide overlay is a floating window, so it is shown only when that permission exists;
        // the picker opens either way.
        if (FloatWindowHelper.checkPermission(this)) {
            GuideMain.getIns(this).show();
        }
        // Obb comes first when both are pending; the data folder is asked for on a later pass,
        // after the check runs again.
        if (isObb) {
            DocumentFileUtils.requestAndroidObbPermission(this);
        } else {
            DocumentFileUtils.requestAndroidDataPermission(this);
        }
    }

    @Override
    public void needFloatPermissionGuide() {
        mNeedFloatPermissionGuide = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FloatingPermissionTransparentFragment.REQUEST_CODE_APPLY_MI) {
            // FloatWindowHelper starts the settings screen from the activity, so its result lands here.
            if (mFloatingFragment != null) {
                mFloatingFragment.onActivityResult(requestCode, resultCode, data);
            }
            // Goes on to the folder picker only when the fragment asked for the guide; clearing
            // the flag first keeps a second result from opening it again.
            if (mNeedFloatPermissionGuide) {
                mNeedFloatPermissionGuide = false;
                requestAndroidDataOrObbPermission();
            }
        } else if (requestCode == REQUEST_CODE_STORAGE) {
            // Return from the all-files settings screen; the check decides what was granted.
            InstallerHelper.checkInstallEnv(this, this);
        } else {
            // Every other request code is handled as a folder-picker result; DocumentFileUtils
            // decides when to run the Runnable, which closes the guide overlay and checks again.
            DocumentFileUtils.onActivityResult(this, requestCode, data, new Runnable() {
                @Override
                public void run() {
                    GuideMain.getIns(WelcomeActivity.this).closeTools();
                    InstallerHelper.checkInstallEnv(WelcomeActivity.this, WelcomeActivity.this);
                }
            });
        }
    }

    private void startCopy() {
        // The listener is set on the shared instance before the copy starts; the second argument
        // is the negation of InstallerHelper.isSelfApk.
        CopyObbHelper.getInstance().setOnCopyProgressListener(this).startCopy(this, !InstallerHelper.isSelfApk(this));
    }

    @Override
    public void onCopyStart(long total) {
        // Starts the text at 0% and hides the button while the copy runs.
        showStatus(StringUtils.shiftLanguage(this, "正在解压安装包，进度") + " 0%", null, null);
    }

    @Override
    public void onCopyProgress(long progress, long total) {
        // progress and total are long, so progress * 100 stays exact; 512 of 2048 gives 51200 /
        // 2048 = 25.
        int percent = (int) (progress * 100 / total);
        mProgressBar.setProgress(percent);
        mStatusTV.setText(StringUtils.shiftLanguage(this, "正在解压安装包，进度") + " " + percent + "%");
    }

    /**
     * An empty path is a stopped copy, which adds nothing.
     */
    @Override
    public void onCopyEnd(final String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            return;
        }
        showStatus(StringUtils.shiftLanguage(this, "正在安装游戏中，请稍后..."), "手动安装", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                install(apkPath);
            }
        });
        // Opens the installer right away; the button lets the user open it again with the same
        // path.
        install(apkPath);
    }

    @Override
    public void onCopyFail() {
        showStatus(StringUtils.shiftLanguage(this, "解压失败，请重试"), "重新解压", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends whatever run the shared helper still holds before a fresh one starts.
                CopyObbHelper.getInstance().stopCopy();
                startCopy();
            }
        });
    }

    private void install(String apkPath) {
        // The authority is the package name plus .fileprovider and must match a FileProvider
        // declared for this app, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the content Uri, which it could not open through this app's file
        // paths.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The copy helper and the guide are held outside this activity, so both are stopped here.
        CopyObbHelper.getInstance().stopCopy();
        GuideMain.getIns(this).closeTools();
    }
}
