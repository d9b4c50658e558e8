/*
 * Robolectric creates App from the manifest before each test, so these tests check what start-up
 * has already done. They cover the launch event and the stored version, the enabled and registered
 * receivers, and the reaction to package-added broadcasts. They also cover the worker handler and
 * the low-memory path. Two helpers read the newest EventLogger log line and count the registered
 * PackageInstallReceiver instances.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import base.core.utils.PackageUtils;
import store.local.prefs.helper.PrefsHelper;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.PackageInstallReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The start-up, as the manifest creates App, and the receivers it sets up. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Its start-up has already run by the time a test method begins.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Events are read back as log lines under the tag "EventLogger"; this returns the newest and
     * throws when none exist.
     */
    static String lastEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EventLogger");
        return logs.get(logs.size() - 1).msg;
    }

    // Robolectric registers the manifest's receiver too, so one run-time registration makes two.
    private long packageReceivers() {
        // Counts registrations by receiver type, so the manifest's registration and each run-time
        // one all count.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof PackageInstallReceiver).count();
    }

    private void sendPackageAdded(String packageName) {
        // The data Uri has the form package:<name>, whose scheme-specific part is the name the
        // receiver compares with the keyboard's.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
        // Broadcasts are delivered on the main looper, so it is idled before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchReportsAppLaunchThenLaterLaunchesReportAppStart() {
        // No keyboard is installed here, so kbd_version reads -1, the value PluginManager treats
        // as absent.
        assertEquals("app_launch " + app.getPackageName()
                        + " {\"name\":\"Rainbow Unicorn Smile Keyboard Theme\",\"app_version\":\"16\",\"kbd_version\":\"-1\"}",
                lastEvent());
        // Start-up stored version 16, so the next report no longer counts as a first launch.
        assertEquals(16, PrefsHelper.getInt(app, "last_version", 0));
        // Runs what start-up queued on the worker before the second report.
        shadowOf(App.getWorkerHandler().getLooper()).idle();

        app.reportLaunch();

        assertEquals("app_start " + app.getPackageName(), lastEvent());
    }

    @Test
    public void firstRunEnablesAndRegistersTheReceiversAndBootRegistersAgain() {
        PackageManager packageManager = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                packageManager.getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                packageManager.getComponentEnabledSetting(new ComponentName(app, PackageInstallReceiver.class)));
        // Two: the manifest's receiver plus the one first run registered.
        assertEquals(2, packageReceivers());

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Boot runs ReceiverInitializer.init again and adds a third registration, since
        // registrations are not merged.
        assertEquals(3, packageReceivers());
    }

    @Test
    public void keyboardInstallOpensTheThemeScreenAndOtherPackagesDoNot() {
        sendPackageAdded("some.other.app");
        // Another package's install starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        sendPackageAdded(PackageUtils.getKeyboardPackageName(app));
        Intent started = shadowOf(app).getNextStartedActivity();

        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The receiver starts the activity from a non-activity context, which is why the new-task
        // flag must be present.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void postToWorkerRunsOffTheMainThreadAndIgnoresNull() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        Thread[] runner = new Thread[1];
        // Posting null must neither throw nor block the task posted after it.
        App.postToWorker(null);
        App.postToWorker(() -> {
            runner[0] = Thread.currentThread();
            ran.countDown();
        });
        shadowOf(App.getWorkerHandler().getLooper()).idle();

        // The latch waits because the task may finish on another thread after idle returns.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertNotEquals(Looper.getMainLooper().getThread(), runner[0]);
    }

    @Test
    public void lowMemoryEmptiesGlidesBitmapPool() {
        BitmapPool pool = Glide.get(app).getBitmapPool();
        // A miss later for the same 10 by 10 ARGB_8888 bitmap shows that onLowMemory emptied the
        // pool.
        pool.put(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

        app.onLowMemory();

        assertNull(pool.get(10, 10, Bitmap.Config.ARGB_8888));
    }
}
