/*
 * Application subclass that sets up process-wide state once at startup and exposes a static
 * context and a shared background thread. onCreate stores the instance, creates the "Worker"
 * HandlerThread, initializes analytics and services, logs a launch or start event, enables the
 * receivers, records a version marker, and finally starts tracking activities. postToWorker and
 * reportLaunch both run work on the worker thread that getWorkerHandler creates lazily. Low-memory
 * callbacks forward to Glide so its image cache shrinks along with the process.
 */
package com.bralerix.plugin.manager;

import base.core.analytics.EventLogger;
import base.core.utils.DebugConfig;
import base.core.utils.PackageUtils;
import base.kit.common.utils.ActivityTracker;
import base.kit.data.EventParams;
import base.services.core.ServiceManager;
import store.local.prefs.helper.PrefsHelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.rainbow.unicorn.smile.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.bralerix.plugin.receiver.ReceiverInitializer;
import com.smartcross.app.SmartCross;

public class App extends MultiDexApplication {
    /**
     * Set in onCreate right after super, so getAppContext returns null to anything that runs
     * before that point.
     */
    private static App instance;
    /**
     * Created at most once, because only the synchronized getWorkerHandler assigns it; all posted
     * tasks run one after another on its looper.
     */
    private static HandlerThread workerThread;
    private static Handler workerHandler;

    /**
     * Null runnables are dropped; otherwise the task goes onto the shared worker looper.
     */
    public static void postToWorker(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        Handler handler = getWorkerHandler();
        if (handler != null) {
            handler.post(runnable);
        } else {
            new Thread(runnable).start();
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first callers cannot start two HandlerThreads; after the
     * first call it just returns the cached handler.
     */
    public static synchronized Handler getWorkerHandler() {
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }

        return workerHandler;
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Created activities are added to and set up in ActivityTracker, and destroyed ones
            // are removed; the other lifecycle callbacks deliberately do nothing.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityTracker.add(activity);
                ActivityTracker.setup(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityTracker.remove(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outstate) {

            }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }
        });
    }

    public void reportLaunch() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true when absent, so the first run logs "app_launch" and every
        // later run logs "app_start".
        if (sharedPreferences.getBoolean("app_launch", true)) {
            String keyboardPkgName = PackageUtils.getKeyboardPackageName(this);
            EventParams.Builder params = new EventParams.Builder();
            params.put("name", getString(R.string.app_name));
            params.put("app_version", "" + PackageUtils.getVersionCode(this));
            params.put("kbd_version", PackageUtils.getPackageVersionCode(this, keyboardPkgName) + "");
            EventLogger.logEvent(this, "app_launch", getPackageName(), params);

            // The flag is cleared on the worker thread to keep disk I/O off the main thread; if
            // the process dies before the commit, the next start logs "app_launch" again.
            App.postToWorker(() -> PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("app_launch", false).commit());

        } else {
            EventLogger.logEvent(this, "app_start", getPackageName(), null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        new DebugConfig.Builder().apply(false);
        // Starting the worker here means it already exists when reportLaunch posts its preference
        // write.
        getWorkerHandler();
        EventLogger.init(this, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        SmartCross.init(getApplicationContext());

        ServiceManager.getInstance().init(getApplicationContext());
        PluginManager.getInstance().init();

        // Runs after EventLogger.init, because it logs through it.
        reportLaunch();

        // enable broadcast receiver
        BootReceiver.enable(this);

        PackageInstallReceiver.enable(this);

        // check first run
        int lastVersion = PrefsHelper.getInt(this, "last_version", 0);
        // "last_version" reads as 0 only when it has never been written, so ReceiverInitializer
        // runs just once. For example, on a fresh install it reads 0, init runs and 16 is stored;
        // on every later start it reads 16 and both the init and the write are skipped.
        boolean firstRun = lastVersion == 0;
        if (firstRun) {
            new ReceiverInitializer(this).init();
        }
        int currentVersion = 16;
        if (currentVersion != lastVersion) {
            PrefsHelper.putInt(this, "last_version", currentVersion);
        }
        registerLifecycleCallbacks();
    }

    /**
     * Frees Glide's in-memory bitmap cache when the system reports low memory; onTrimMemory passes
     * the trim level on so Glide can decide how much to drop.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }
}
