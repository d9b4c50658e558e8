package com.bralerix.plugin.manager;

import base.core.utils.PackageUtils;
import store.local.prefs.helper.PrefsHelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Knows the keyboard app this theme belongs to: whether it is installed, and what the install
 * button does, which is to get the keyboard app while it is absent and to apply the theme once
 * it is there.
 */
public class PluginManager {
    private static PluginManager instance;
    /**
     * Null until init() runs. Both methods below read it, so init() must come first.
     */
    private String keyboardPackageName;

    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public void init() {
        keyboardPackageName = PackageUtils.getKeyboardPackageName(App.getAppContext());
    }

    public boolean isKeyboardInstalled() {
        // A version code of -1 means the package is not installed.
        return PackageUtils.getPackageVersionCode(App.getAppContext(), keyboardPackageName) != -1;
    }

    /**
     * Keyboard absent: opens its store page. Keyboard present: starts it with this theme's package
     * in the "theme_package" extra, and records "apply_kb".
     */
    public void install(Context context) {
        Intent intent;
        if (isKeyboardInstalled()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(keyboardPackageName);
            intent.putExtra("theme_package", context.getPackageName());
            // Recorded as soon as the intent is built, before the keyboard app opens.
            PrefsHelper.putBoolean(context, "apply_kb", true);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + keyboardPackageName));
        }
        // Needed because context need not be an Activity, and starting an activity from any other
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
