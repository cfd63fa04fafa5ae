package com.dalmeria.i.utils;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class StringUtils {

    // 判断系统语言是否为简体中文（中国）
    public static boolean isSimpleChinese(Context context) {
        // Any exception while reading the configuration is reported as false.
        try {
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From N the configuration holds a priority list of locales, and only the first,
                // primary one decides.
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                locale = context.getResources().getConfiguration().locale;
            } else {
                // Below Lollipop the answer is false even on a Chinese device.
                return false;
            }

            if (locale == null) {
                return false;
            }

            String language = locale.getLanguage();
            // getDisplayCountry() names the country in the default display locale, so zh_CN gives
            // 中国 only when that default is Chinese; with an English default it gives China and the
            // method returns false.
            String country = locale.getDisplayCountry();
            if (!"zh".endsWith(language)) {
                return false;
            } else if ("中国".equals(country)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static String shiftLanguage(Context context, String text) {
        // Reads the single locale field on every API level and compares only the language, so
        // zh_TW and zh_HK also keep the original text, unlike the stricter isSimpleChinese.
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if ("zh".equals(language)) {
            return text;
        } else {
            return getEnglish(text);
        }
    }

    /**
     * Keys are matched with String.equals, so each must equal the caller's text exactly, including
     * full-width punctuation, tildes, spaces and embedded HTML; a null text throws
     * NullPointerException from the switch.
     */
    private static String getEnglish(String text) {
        switch (text) {
            case "存储空间":
                return "Storage space";
            case "当前剩余":
                return "current remaining";
            case "当前存储空间不足，请先清理手机空间~":
                return "The current storage space is insufficient.Please clean up the mobile phone space.";
            case "正在检测安装环境，请稍后...":
                return "Checking installation environment, please wait...";
            case "环境检测正常，请点击下方按钮进行安装~":
                return "Environment check is normal, please click the button below to install.";
            case "游戏安装中...您也可以手动安装~":
                return "Game installation... You can also manually install.";
            case "解压失败，请重试":
                return "Decompression failed. Please try again";
            case "已开启":
                return "Opened";
            case "正在安装游戏中，请稍后...":
                return "Installing the game, please wait...";
            case "手动安装":
                return "Manual Install";
            case "您已安装该游戏，点击“打开”即可进入游戏，若想重置游戏进度，可选择卸载旧版本再安装新版～":
                return "You have installed the game, click \"open\" to enter the game,to reset the game progress, you can choose to uninstall the old version and install the new version.";
            case "卸载旧版本":
                return "Uninstall the previous version";
            case "打开":
                return "Open";
            case "正在解压安装包，进度":
                return "Unpacking installation package,progress";
            case "您已成功安装游戏，祝您游戏愉快~":
                return "You have successfully installed the game, Have a nice game.";
            case "复制成功~":
                return "Copy successfully~";
            case "未授权":
                return "Unauthorized";
            case "请开启SD卡读写权限，否则无法解压安装游戏~":
                return "Please enable read and write permissions on the SD card, otherwise the game cannot be decompressed and installed.";
            case "请开启安装未知应用权限，否则无法解压安装游戏~":
                return "Please enable the permission to install unknown applications, otherwise the game cannot be decompressed to install.";
            case "未开启":
                return "Not open";
            case "已授权":
                return "Authorized";
            case "未授权，点击授权":
                return "Not authorized, click Authorize";
            case "重新安装":
                return "Reinstallation";
            case "打开游戏":
                return "Open the game";
            case "提示":
                return "Tips";
            case "取消":
                return "Cancel";
            case "确定":
                return "OK";
            case "SD卡读写权限":
                return "Read and write permission of the SD card";
            case "OBB目录访问权限":
                return "Permission to access the OBB directory";
            case "DATA目录访问权限":
                return "DATA Directory access permission";
            case "重新检测":
                return "Recheck";
            case "重新解压":
                return "Re Unzip";
            case "前往授权":
                return "Go to Authorization";
            case "前往开启":
                return "Open";
            case "未开启，点击开启权限":
                return "If no, click to enable permission";
            case "悬浮窗权限":
                return "Display over others apps";
            // These step strings use a comma after the digit, while the English results use a
            // period.
            case "1,点击新建文件夹":
                return "1.Click [CREATE NEW FOLDER]";
            case "2,把包名粘贴到【文件夹名称】":
                return "2.Paste the package name to [Folder name]";
            case "3,点击底部【使用此文件夹】完成授权":
                return "3.Click [USE THIS FOLDER] at the bottom";
            case "如何创建？":
                return " How to create it?";
            // This key begins with a newline, so only text passed with that leading line break
            // matches.
            case "\n3、点击底部【使用这个文件夹】":
                return "\n3. Click [Use this folder] at the bottom";
            case "授权成功":
                return "Authorization successful";
            case "授权失败，游戏将无法正常运行，请点击“确定”前往权限管理授予该游戏“读写存储”权限。":
                return "If the authorization fails, the game will not run normally,please click \"OK\" to go to the permission management to grant \"Read/write storage\" permission to the game.";
            case "下一步":
                return "Next";
            case "上一步":
                return "Previous";
            case "已为您复制好包名，请直接黏贴新建文件夹":
                return "The package name has been copied for you, please paste the new folder directly";
            case "温馨提示":
                return "Reminder";
            // The %s placeholder and the font markup are kept in the English result, so the caller
            // can format and render it the same way as the Chinese text.
            case "由于您系统的特殊性，检测到您<font color=\"#DC5342\">【%s】</font>以下权限未开启，强烈建议您开启，这样我们能更好的引导您完成整个游戏安装～":
                return "Due to the particularity of your system, it has been detected that the following permissions for <font color=\"#DC5342\">【%s】</font> are not enabled. It is strongly recommended that you enable them so that we can better guide you through the entire process. Game installation~";
            // The <br> breaks are kept so the translated guide splits into the same steps when
            // rendered as HTML.
            case "解压数据包文件需要获取相关权限，您可以点击前往授权按钮，进入授权页面，按以下步骤完成授权：<br>1、点击【前往授权】,进入授权页面<br>2、点击新建文件夹，文件夹必须为游戏包名":
                return "To decompress the package file, you need to obtain relevant permissions. You can enter the authorization page and complete the authorization as follows:<br>1. Click [Go to Authorization]<br>2. Create a new folder. The folder name must be the game package name";
        }
        // Text with no entry falls through and is returned unchanged.
        return text;
    }

    /**
     * Uses the same language-only test as shiftLanguage: any zh locale gets the Chinese guide page
     * and every other language gets the English one.
     */
    public static String getAndroidDataPermissionGuideUrl(Context context){
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if ("zh".equals(language)) {
            return "http://help.example/guide/index.html";
        } else {
            return "http://help.example/guide/index_en.html";
        }
    }
}
