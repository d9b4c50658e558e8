/*
 * Sets the bundled picture as the device wallpaper from either the view's button or a tap on its
 * picture. Both paths call applyWallpaper, which streams wallpaper.jpg from the app's external
 * files directory into WallpaperManager. On success it records the "apply_wallpaper" pref, logs
 * the event with the launching intent's "source" extra and finishes. On an IOException it logs a
 * warning and stays open. Pausing and restarting stop and restart the view's animation.
 */
package com.bralerix.plugin.activity;

import base.core.analytics.EventLogger;
import store.local.prefs.helper.PrefsHelper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.util.Log;

import com.ikeyboard.theme.rainbow.unicorn.smile.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the bundled wallpaper; its button, or a tap on the picture, sets it as the wallpaper.
 */
public class WallpaperActivity extends Activity {
    /**
     * Kept so the lifecycle methods can stop and restart its animation.
     */
    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.wallpaper_install, null);
        wallpaperView.setOnInstallListener(v -> applyWallpaper());
        wallpaperView.setOnPreviewInstallListener(v -> applyWallpaper());
        setContentView(wallpaperView);
    }

    /**
     * Sets the file that the view saved and shows; records "apply_wallpaper" and leaves only when
     * that worked.
     */
    private void applyWallpaper() {
        // A missing file throws FileNotFoundException, which is an IOException, so it takes the
        // catch path. try-with-resources closes the stream on success and on failure alike.
        try (InputStream in = new FileInputStream(new File(getExternalFilesDir(null), "wallpaper.jpg"))) {
            WallpaperManager.getInstance(this).setStream(in);
        } catch (IOException e) {
            Log.w("WallpaperActivity", "wallpaper not set", e);
            // Returning here skips the pref, the event and finish, so the screen stays up for
            // another try.
            return;
        }
        PrefsHelper.putBoolean(this, "apply_wallpaper", true);
        // The source is whatever extra MainActivity passed along, and may be null when none was
        // given.
        EventLogger.logAction(this, "apply_wallpaper", getIntent().getStringExtra("source"));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperView.stopFingerAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        wallpaperView.restartAnimation();
    }
}
