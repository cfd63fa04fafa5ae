package com.dalmeria.i.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowHelperTest {
    private Activity mActivity;
    private Fragment mFragment;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mFragment = new Fragment();
        mActivity.getFragmentManager().beginTransaction().add(mFragment, "f").commitNow();
    }

    private void setOverlayOp(int mode) {
        AppOpsManager appOps = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), mActivity.getPackageName(), mode);
    }

    @Test
    public void platformPathFollowsTheOverlaySetting() {
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(FloatWindowHelper.canDrawOverlays(mActivity));
        assertFalse(FloatWindowHelper.checkPermission(mActivity));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(FloatWindowHelper.canDrawOverlays(mActivity));
        assertTrue(FloatWindowHelper.checkPermission(mActivity));

        FloatWindowHelper.applyPermission(mFragment, 7);
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals("package:" + mActivity.getPackageName(), started.intent.getDataString());
        assertEquals(7, started.requestCode);
    }

    @Test
    public void vivoPathReadsTheAppOpAndOpensVivosScreen() {
        ShadowBuild.setManufacturer("vivo");
        ShadowSettings.setCanDrawOverlays(true);
        setOverlayOp(AppOpsManager.MODE_IGNORED);
        assertFalse(FloatWindowHelper.checkPermission(mActivity));
        setOverlayOp(AppOpsManager.MODE_ALLOWED);
        assertTrue(FloatWindowHelper.checkPermission(mActivity));

        FloatWindowHelper.applyPermission(mFragment, 8);
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals("com.vivo.permissionmanager", started.intent.getComponent().getPackageName());
        assertEquals(mActivity.getPackageName(), started.intent.getStringExtra("packagename"));
        assertEquals(8, started.requestCode);
    }

    @Test
    public void backgroundStart() {
        AppOpsManager appOps = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(10021, android.os.Binder.getCallingUid(), mActivity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(FloatWindowHelper.isAllowedBackgroundStart(mActivity));
        shadowOf(appOps).setMode(10021, android.os.Binder.getCallingUid(), mActivity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(FloatWindowHelper.isAllowedBackgroundStart(mActivity));

        FloatWindowHelper.applyBackgroundStartPermission(mFragment, 9);
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals("miui.intent.action.APP_PERM_EDITOR", intent.getAction());
        assertEquals(mActivity.getPackageName(), intent.getStringExtra("extra_pkgname"));
    }
}
