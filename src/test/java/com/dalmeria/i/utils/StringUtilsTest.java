package com.dalmeria.i.utils;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {
    private final Locale mDefault = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(mDefault);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void englishGetsTheTablesTextAndUnknownTextStays() {
        assertEquals("Next", StringUtils.shiftLanguage(context(), "下一步"));
        assertEquals("\n3. Click [Use this folder] at the bottom", StringUtils.shiftLanguage(context(), "\n3、点击底部【使用这个文件夹】"));
        assertEquals("不在表里", StringUtils.shiftLanguage(context(), "不在表里"));
        assertFalse(StringUtils.isSimpleChinese(context()));
        assertEquals("http://help.example/guide/index_en.html", StringUtils.getAndroidDataPermissionGuideUrl(context()));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void anyChineseKeepsTheText() {
        assertEquals("下一步", StringUtils.shiftLanguage(context(), "下一步"));
        assertEquals("http://help.example/guide/index.html", StringUtils.getAndroidDataPermissionGuideUrl(context()));
        assertFalse(StringUtils.isSimpleChinese(context()));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void simpleChineseNeedsChinaNamedInChinese() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertTrue(StringUtils.isSimpleChinese(context()));
        Locale.setDefault(Locale.ENGLISH);
        assertFalse(StringUtils.isSimpleChinese(context()));
    }
}
