/*
 * Supplies fixed string values: byte sizes that InstallerHelper parses, an empty text, and a
 * mutable package name.
 */
package com.dalmeria.i.a;

public class I {

    /**
     * 主包apk大小，单位为b，字符串类型
     */
    public static final String getIApkSize() {
        return "69507864";
    }

    /**
     * 主包和分包的总内存大小，单位为b，字符串类型
     */
    public static final String getITotalSize() {
        return "99513388";
    }

    public static final String getHanHuaInfo() {
        return "";
    }

    public static String APK_PACKAGE_NAME = "";


}
