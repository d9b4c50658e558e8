package com.bralerix.plugin.receiver;

import base.core.utils.PackageUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralerix.plugin.activity.MainActivity;

/**
 * Once the keyboard app is installed, brings up the theme screen so the theme can be applied.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    public static void enable(Context context) {
        ReceiverInitializer.enable(context, PackageInstallReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The data is a "package:<name>" URI whose scheme-specific part is the package name; any
        // other package starts nothing.
        if (intent.getData() != null
                && intent.getData().getSchemeSpecificPart().equals(PackageUtils.getKeyboardPackageName(context))) {
            Intent main = new Intent(context, MainActivity.class);
            // A receiver's context is not an Activity, so the start needs a new task.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
        }
    }
}
