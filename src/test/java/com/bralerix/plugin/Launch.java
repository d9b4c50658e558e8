package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import base.core.utils.PackageUtils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, with Robolectric as the host: creates App from the manifest, opens the launcher
 * screen, prints the texts on it and the events logged, and saves a picture of it under target/.
 * -Dkeyboard=true installs the stand-in keyboard app first; -Dwallpaper=true opens the wallpaper
 * screen instead. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads a system property and is true only for "true", in any case.
        if (Boolean.getBoolean("keyboard")) {
            // Must happen before the activity is built, since MainActivity picks its screen in
            // onCreate.
            installKeyboard();
        }
        Class<? extends Activity> screenClass = Boolean.getBoolean("wallpaper") ? WallpaperActivity.class : MainActivity.class;
        // setup() takes the activity through create, start and resume, and makes it visible.
        Activity activity = Robolectric.buildActivity(screenClass).setup().get();
        settle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + screenClass.getSimpleName());
        printTexts(screen);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventLogger")) {
            System.out.println("Event: " + item.msg);
        }
        // createBitmap throws on a zero size, so this depends on setup having laid the window out.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Maven's target folder must exist. With -Dkeyboard=true the main screen is saved as
        // MainActivity-keyboard.png.
        File file = new File("target", screenClass.getSimpleName() + (Boolean.getBoolean("keyboard") ? "-keyboard" : "") + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }

    /** Installs the stand-in keyboard app, with a launcher activity, into the package manager. */
    public static void installKeyboard() {
        Context context = RuntimeEnvironment.getApplication();
        String keyboard = PackageUtils.getKeyboardPackageName(context);
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = keyboard;
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(keyboard, keyboard + ".Main");
        // A launcher activity is what lets getLaunchIntentForPackage find the keyboard; install()
        // puts its extra on that intent.
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
    }

    /** Lets Glide, which decodes on threads of its own, and the blur deliver to the main thread. */
    public static void settle() throws InterruptedException {
        // Idling alone does not wait for other threads: 20 rounds of 50 ms give them about a
        // second of real time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        // Only shown, non-empty texts, at any depth.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
