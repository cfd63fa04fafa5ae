/*
 * Launches WelcomeActivity with the game package set and the storage provider registered. It then
 * lets the main looper settle and prints each visible text depth-first, in layout order.
 */
package com.dalmeria.i.a;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;
import com.dalmeria.i.p.DocumentFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The installer's start under Robolectric, its host here (not a test; see the README):
 * starts WelcomeActivity as the launcher would and prints the texts on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerStart {

    @Test
    public void start() {
        // The game packaged in src/test/assets, as the packer would set it.
        I.APK_PACKAGE_NAME = "com.example.game";
        Robolectric.setupContentProvider(ExternalStorageProvider.class, DocumentFileUtils.AUTHORITY);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Only the TextView's own visibility is checked, so a visible TextView inside a hidden
        // group still prints.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
