package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

/**
 * Registers PackageInstallReceiver at run time, since receivers declared in the manifest no longer
 * get package-added broadcasts.
 */
public class ReceiverInitializer {
    private final Context context;

    public ReceiverInitializer(Context context) {
        // A receiver's own context can't register receivers, so the application context does.
        this.context = context.getApplicationContext();
    }

    public void init() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: URI, and a filter without this scheme would
        // match none of them.
        filter.addDataScheme("package");
        // Each call registers a new receiver, so every call adds one more; they last until the
        // process ends.
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    /** Enables a receiver that the manifest declares disabled. */
    static void enable(Context context, Class<? extends BroadcastReceiver> receiver) {
        // DONT_KILL_APP: the change does not stop the running app.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, receiver),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
