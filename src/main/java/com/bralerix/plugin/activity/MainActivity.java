/*
 * Chooses one of two screens when the activity is created, depending on whether the keyboard app
 * is installed at that moment, and sends the buttons of either screen to PluginManager.install.
 * Exactly one of themeView and installView is set in onCreate, and onPause and onRestart test
 * themeView for null to tell which screen is showing. The "source" extra from the launching intent
 * is handed to whichever view is built.
 */
package com.bralerix.plugin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.rainbow.unicorn.smile.R;
import com.bralerix.plugin.manager.PluginManager;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;

/**
 * The launcher: the install screen while the keyboard app is absent, the theme screen once it is
 * installed.
 */
public class MainActivity extends Activity {
    /**
     * Set only when the keyboard app was absent at creation; otherwise it stays null.
     */
    private PreviewInstallView installView;
    /**
     * Set only when the keyboard app was installed at creation; a null here means installView is
     * the live screen.
     */
    private PreviewThemeView themeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String source = getIntent().getStringExtra("source");
        // One listener serves both screens; install checks for the keyboard again at click time
        // and acts on what it finds then, not on the screen shown.
        View.OnClickListener installListener = v -> PluginManager.getInstance().install(this);
        // Checked only here, so installing the keyboard while this activity lives does not swap
        // the screen it already shows.
        if (PluginManager.getInstance().isKeyboardInstalled()) {
            // Inflated with no parent because the view itself becomes the whole content view
            // below.
            themeView = (PreviewThemeView) getLayoutInflater().inflate(R.layout.preview_theme, null);
            themeView.setSource(source);
            themeView.setLogo(R.drawable.ic_launcher);
            themeView.setCta(R.string.apply_theme);
            themeView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
            themeView.ensureKeyboardView();
            themeView.setOnInstallListener(installListener);
            // Both the button and a tap on the preview apply the theme; the install screen wires
            // only its button.
            themeView.setOnPreviewInstallListener(installListener);
            setContentView(themeView);
        } else {
            installView = (PreviewInstallView) getLayoutInflater().inflate(R.layout.preview_install, null);
            installView.setSource(source);
            installView.setLogo(R.drawable.ic_launcher);
            installView.setCta(R.string.install_keyboard);
            installView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
            installView.ensureKeyboardPreview();
            installView.setOnInstallListener(installListener);
            setContentView(installView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null themeView means onCreate took the install branch, so installView is the one that
        // is set.
        if (themeView != null) {
            themeView.stopFingerAnimation();
        } else {
            installView.stopKeyboardPreview();
        }
    }

    /**
     * Back from another screen, such as the wallpaper screen: the finger re-targets, since a pref
     * it reads may have changed there.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (themeView != null) {
            themeView.restartFingerAnimation();
        } else {
            // Restart comes before show, the order in which the install screen is brought back
            // after being stopped.
            installView.restartKeyboardPreview();
            installView.showKeyboardPreview();
        }
    }
}
