/*
 * Tests the screens as users reach them. Each test builds activities with Robolectric, installing
 * a keyboard package first where the theme screen is needed. The tests check which screen appears,
 * what each button starts, and which view the finger is laid out below. They also follow the
 * wallpaper flow and the return to the launcher, the blurred backdrop, the preview's placement and
 * the typing animation.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import base.core.utils.PackageUtils;
import store.local.prefs.helper.PrefsHelper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ikeyboard.theme.rainbow.unicorn.smile.R;
import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;
import com.bralerix.plugin.view.WallpaperInstallView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The screens, as the launcher and the wallpaper button open them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Shared by the tests for prefs and package names.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static View content(Activity activity) {
        // The first child of android.R.id.content is the view handed to setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int fingerAnchor(Activity activity) {
        // Returns the id in the finger's BELOW rule; RelativeLayout reports 0 when no such rule is
        // set.
        return ((RelativeLayout.LayoutParams) activity.findViewById(R.id.finger).getLayoutParams()).getRule(RelativeLayout.BELOW);
    }

    /** Takes the view off the window and puts it back, then lets the finger animation repeat. */
    private static void reattachAndAnimate(View view, Runnable restart) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing and adding again runs the view's detach and attach handlers, then idling lets
        // the restarted animation run frames. The test passes if none of this throws.
        parent.removeView(view);
        parent.addView(view);
        restart.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutTheKeyboardTheLauncherShowsTheInstallScreenWhoseButtonOpensTheStore() {
        // No keyboard is installed by default, so onCreate takes the install branch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(content(activity) instanceof PreviewInstallView);

        activity.findViewById(R.id.install).performClick();

        // With the keyboard absent, the button opens the store page for the keyboard package.
        assertEquals("market://details?id=" + PackageUtils.getKeyboardPackageName(app),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withTheKeyboardTheLauncherShowsTheThemeScreenWhoseButtonAppliesTheTheme() {
        // Installed before the activity is built, because MainActivity checks only in onCreate.
        Launch.installKeyboard();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(content(activity) instanceof PreviewThemeView);

        activity.findViewById(R.id.install).performClick();

        Intent apply = shadowOf(activity).getNextStartedActivity();
        // The launch intent targets the keyboard package, carries this app's package name as
        // "theme_package", and sets "apply_kb".
        assertEquals(PackageUtils.getKeyboardPackageName(app), apply.getComponent().getPackageName());
        assertEquals(app.getPackageName(), apply.getStringExtra("theme_package"));
        assertTrue(PrefsHelper.getBoolean(app, "apply_kb"));
    }

    @Test
    public void fingerPointsAtTheButtonOfTheNextStep() {
        Launch.installKeyboard();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreviewThemeView view = (PreviewThemeView) content(activity);
        // Step one: with "apply_kb" unset, the finger sits below ic_icon.
        assertEquals("keyboard not applied: install", R.id.ic_icon, fingerAnchor(activity));

        PrefsHelper.putBoolean(app, "apply_kb", true);
        view.restartFingerAnimation();
        // Step two: with "apply_kb" set but no wallpaper applied, the finger moves below the
        // wallpaper button's container.
        assertEquals("wallpaper not set: wallpaper button", R.id.install_container, fingerAnchor(activity));

        view.setSource("splash");
        view.restartFingerAnimation();
        // The "splash" source sends the finger back to install even though "apply_kb" is still
        // set.
        assertEquals("from the splash: install", R.id.ic_icon, fingerAnchor(activity));

        view.setInstallDescription("");
        view.restartFingerAnimation();
        // An empty description is not shown, so the view stays GONE.
        assertEquals("an empty description is ignored", View.GONE, activity.findViewById(R.id.description).getVisibility());
        view.setInstallDescription("Tap to apply");
        view.restartFingerAnimation();
        // A non-empty description takes over as the anchor, still under the "splash" source.
        assertEquals("below the description", R.id.description, fingerAnchor(activity));

        // Detaching and reattaching, then restarting the finger animation, must keep working.
        reattachAndAnimate(view, view::restartFingerAnimation);
    }

    @Test
    public void wallpaperButtonLogsAndOpensTheWallpaperScreenWithItsSourceUntilDetached() {
        // The "push" source should travel on to the wallpaper screen unchanged.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("source", "push")).setup().get();
        View button = activity.findViewById(R.id.setAsWallpaperTV);

        button.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("push", intent.getStringExtra("source"));
        // The event line reads name then action: "set_wallpaper_button set_click".
        assertEquals("set_wallpaper_button set_click", AppTest.lastEvent());

        ((ViewGroup) activity.findViewById(android.R.id.content)).removeAllViews();
        // Once the content is removed, the button is detached, and a click starts nothing.
        button.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingTheWallpaperRecordsItAndMovesTheFingerOn() throws Exception {
        Launch.installKeyboard();
        // With "apply_kb" already set, the theme screen points at the wallpaper step.
        PrefsHelper.putBoolean(app, "apply_kb", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.setAsWallpaperTV).performClick();
        // Pausing and stopping MainActivity, as leaving it would, lets main.restart() later run
        // onRestart.
        main.pause().stop();
        WallpaperActivity wallpaper = Robolectric.buildActivity(WallpaperActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // Waits for the image loading and the blur to reach the main thread before layout values
        // are read.
        Launch.settle();
        View wallpaperView = content(wallpaper);
        // The preview's top margin is half the space left below the install button: (view height -
        // install bottom) / 2.
        assertEquals((wallpaperView.getHeight() - wallpaper.findViewById(R.id.install).getBottom()) / 2,
                ((ViewGroup.MarginLayoutParams) wallpaper.findViewById(R.id.rlPreview).getLayoutParams()).topMargin);
        assertNotNull(((ImageView) wallpaper.findViewById(R.id.iv_bg_blur)).getDrawable());
        WallpaperInstallView view = (WallpaperInstallView) wallpaperView;
        reattachAndAnimate(view, view::refreshPreview);

        wallpaper.findViewById(R.id.install).performClick();

        // The system wallpaper now holds a bitmap, so applyWallpaper took its success path and
        // finished.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(wallpaper.isFinishing());
        assertTrue(PrefsHelper.getBoolean(app, "apply_wallpaper"));
        // Restarting re-targets the finger. With both steps recorded it returns to install, and
        // "apply_wallpaper" reads false afterwards.
        main.restart();
        assertEquals("both done: back to install", R.id.ic_icon, fingerAnchor(main.get()));
        assertFalse(PrefsHelper.getBoolean(app, "apply_wallpaper"));
    }

    @Test
    public void screenshotGetsABlurredCopyBehindIt() throws Exception {
        // The install screen shows the screenshot and its blurred copy.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launch.settle();

        Bitmap screenshot = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.keyboard_screenshot)).getDrawable()).getBitmap();
        Bitmap blurred = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_bg_blur)).getDrawable()).getBitmap();
        // A separate bitmap object for the blur, with the same width as the screenshot.
        assertTrue(screenshot != blurred);
        assertEquals(screenshot.getWidth(), blurred.getWidth());
    }

    @Test
    public void previewIsCentredBelowTheButtonsOrScrolledByTheOverflow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreviewInstallView view = (PreviewInstallView) content(activity);
        ViewGroup.MarginLayoutParams preview = (ViewGroup.MarginLayoutParams) activity.findViewById(R.id.rlPreview).getLayoutParams();
        // 470 px high, the install container ends at 144 px: half of the 326 px left.
        assertEquals(163, preview.topMargin);

        // A height of 100 is less than the 144 px the install container needs, so nothing is left
        // to centre in.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 100);
        view.refreshKeyboardPreview();

        // The overflow is 144 - 100 = 44 px: the margin drops to 0 and the scroll view scrolls by
        // those 44 px.
        assertEquals(0, preview.topMargin);
        assertEquals(144 - 100, activity.findViewById(R.id.scrollView).getScrollY());
    }

    @Test
    public void keyboardPreviewInflatesOnceAndTypesPausesAndStops() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreviewInstallView view = (PreviewInstallView) content(activity);
        // A second ensure call must reuse the preview already inflated, so one preview_text is
        // found.
        view.ensureKeyboardPreview();
        TextView typed = activity.findViewById(R.id.preview_text);
        // Robolectric runs the frames as it idles, and plays an endless animation twice.
        assertEquals("Hello, rainbow unicorn!", typed.getText().toString());

        // Restart and show reset the text to empty; pausing before any frame runs keeps it empty
        // through the idle.
        view.restartKeyboardPreview();
        view.showKeyboardPreview();
        view.pauseKeyboardPreview();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", typed.getText().toString());
        // Resuming lets the idle play the frames up to the full sample text.
        view.resumeKeyboardPreview();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello, rainbow unicorn!", typed.getText().toString());

        view.restartKeyboardPreview();
        view.showKeyboardPreview();
        // Stopping right after show cancels the typing, so the reset empty text remains.
        view.stopKeyboardPreview();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", typed.getText().toString());
    }
}
