/*
 * Robolectric tests of the apps drawer and of BootMusicPrimer's optional BT Música start. Helpers
 * register fake launchable packages, set the usage-stats app op and add foreground usage events.
 * This lets each test steer both of the primer's checks, usage access and the last foreground
 * class.
 */
package com.zalnoza.launcherlab;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerAndPrimerTest extends Launched {
    /**
     * Registers a package with a label and one activity, pack.Main, that answers MAIN/LAUNCHER,
     * the intent AppsDrawer queries.
     */
    void install(String pack, String label) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        ComponentName main = new ComponentName(pack, pack + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    @Test public void appsDrawerListsAndOpensLaunchableApps() {
        install("com.example.mapas", "Mapas");
        install("com.example.radio", "Radio FM");
        click("Apps");
        assertTrue(activity.appsDialog.isShowing());
        // The road scene is inactive while the drawer is open.
        assertFalse(activity.ui.roadScene.active);
        assertNotNull(find(activity.appsDialog.getWindow().getDecorView(), "Mapas"));
        // Tapping a row must close the drawer and start that row's package.
        find(activity.appsDialog.getWindow().getDecorView(), "Radio FM").performClick();
        idle(10);
        assertFalse(activity.appsDialog.isShowing());
        assertEquals("com.example.radio", started().getComponent().getPackageName());
    }

    void allow(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    void primeBt(boolean allowed) {
        idle(800);
        // Activity.getPreferences stores its data in a file named after the activity class, so
        // writing here sets the flag the primer reads. The relaunch gives a new instance that the
        // primer has not yet primed.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("prime_bt", true).commit();
        allow(allowed);
        activity = relaunch();
        idle(800);
        // 800 ms after the relaunch, the primer has already opened BT Música.
        assertEquals(BootMusicPrimer.MUSIC, started().getComponent().getClassName());
    }

    void front(String activityClass) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.ts.MainUI").setClass(activityClass)
                        .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    @Test public void btMusicAtStartComesBackOnlyWhileItIsInFront() {
        primeBt(true);
        front(BootMusicPrimer.MUSIC);
        // After 2500 ms BT Música is still the last foreground class, so the launcher brings
        // itself back.
        idle(2500);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        primeBt(true);
        front(BootMusicPrimer.MUSIC);
        idle(10);
        // A later foreground event for another activity makes that activity count as in front, so
        // nothing is started. Resuming the same instance does not prime again.
        front("com.ts.main.reverse.ReverseActivity");
        idle(2500);
        assertNull(started());
        controller.pause().resume();
        idle(3500);
        assertNull(started());
    }

    @Test public void btMusicAtStartWithoutUsageAccessStaysThere() {
        // Usage access is denied, so nothing is started even with BT Música in front.
        primeBt(false);
        front(BootMusicPrimer.MUSIC);
        idle(2500);
        assertNull(started());
    }

    @Test public void optionTogglesAndAsksForUsageAccess() {
        // With prime_bt off, nothing is started at launch.
        idle(3500);
        assertNull(started());
        allow(false);
        // Settings item 4 covers the option. With usage access missing, its dialog's positive
        // button saves the flag and opens the usage access settings.
        settings(4);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("prime_bt", false));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().getAction());
    }
}
