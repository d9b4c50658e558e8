/*
 * A RelativeLayout that previews a keyboard theme over a blurred copy of its screenshot, with an
 * animated finger that points at the install button or the set-as-wallpaper button and ripples it
 * on each loop. After the first layout pass, showPreview sizes the preview area and places the
 * finger. The finger target depends on the description's visibility, the launch source and two
 * stored preference flags. The attached flag is read by Glide callbacks and by blur worker
 * threads, so images that arrive after detach are dropped. On detach the animator, its listener
 * and the keyboard preview are torn down.
 */
package com.bralerix.plugin.view;

import base.core.analytics.EventLogger;
import app.graphics.image.utils.BlurUtils;
import store.local.prefs.helper.PrefsHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.rainbow.unicorn.smile.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewThemeView extends RelativeLayout {
    private ImageView blurBackground;
    private TextView description;
    private ImageView keyboardScreenshot;
    private ImageView fingerView;
    private KeyboardPreview keyboardView;
    /**
     * Set and cleared on the UI thread but also read on the blur worker thread, so late results
     * are discarded once the view leaves the window.
     */
    private boolean attached;
    /**
     * Makes showPreview run on the first layout pass of this instance only, not on every relayout.
     */
    private boolean laidOut;
    private RippleTextView installButton;
    private View installContainer;
    private RelativeLayout previewLayout;
    /**
     * Created lazily by the first updateFingerPosition call and reused after that; it loops until
     * cancelled.
     */
    private ValueAnimator fingerAnimator;
    private PreviewFingerListener fingerListener;
    private ImageView iconView;
    private TextView ctaButton;
    private RippleTextView setAsWallpaperButton;
    /**
     * Passed to the wallpaper screen as its "source" extra; the value "splash" also makes the
     * install button the finger target.
     */
    private String source;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // showPreview reads getWidth, getHeight and child bounds, which are only meaningful once
        // layout has run, so it waits for this first pass.
        if (!laidOut) {
            showPreview();
            laidOut = true;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        iconView = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        fingerView = findViewById(R.id.finger);
        // Swallows clicks so they don't reach the views underneath
        findViewById(R.id.blockView).setOnClickListener(v -> {
        });
        setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        setAsWallpaperButton.setOnClickListener(this::onSetWallpaperClick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * Logs every click, but only starts the wallpaper screen and moves the finger while the view
     * is attached and shown.
     */
    private void onSetWallpaperClick(View v) {
        EventLogger.logAction(App.getAppContext(), "set_wallpaper_button", "set_click");
        if (attached && isShown()) {
            try {
                Intent intent = new Intent();
                intent.setClass(this.getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                // The activity is started from the application context rather than an Activity,
                // which requires NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            } catch (Exception ignored) {
            }
            // Runs whether or not the launch threw, so the finger is re-targeted from the
            // preference flags as they now stand.
            updateFingerPosition();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Clears the listener's references and takes it off the animator before dropping it, so no
        // repeat callback can ripple a stale button or touch a released finger view.
        if (fingerListener != null) {
            fingerListener.setFingerView(null);
            fingerListener.replaceButton(null);
            fingerAnimator.removeListener(fingerListener);
            fingerListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (keyboardView != null) {
            keyboardView.stopAnimation();
            keyboardView.release();
        }
    }

    /**
     * Picks the finger target in priority order: a visible description, then the "splash" source,
     * then an unset apply_kb flag all point at the install button; an unset apply_wallpaper flag
     * points at the wallpaper button. For example, with apply_kb true and apply_wallpaper false,
     * the finger goes below install_container and ripples setAsWallpaperButton.
     */
    private void updateFingerPosition() {
        RippleTextView button = installButton;
        MarginLayoutParams buttonLayoutParams = (MarginLayoutParams) button.getLayoutParams();
        RelativeLayout.LayoutParams fingerLayoutParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
        if (description.getVisibility() == VISIBLE) {
            fingerLayoutParams.addRule(BELOW, R.id.description);
        } else if ("splash".equals(source)) {
            button = installButton;
            buttonLayoutParams = (MarginLayoutParams) button.getLayoutParams();
            fingerLayoutParams.addRule(BELOW, R.id.ic_icon);
        } else if (!PrefsHelper.getBoolean(App.getAppContext(), "apply_kb")) {
            button = installButton;
            fingerLayoutParams.addRule(BELOW, R.id.ic_icon);
            buttonLayoutParams = (MarginLayoutParams) button.getLayoutParams();
        } else if (!PrefsHelper.getBoolean(App.getAppContext(), "apply_wallpaper")) {
            button = setAsWallpaperButton;
            buttonLayoutParams = (MarginLayoutParams) button.getLayoutParams();
            fingerLayoutParams.addRule(BELOW, R.id.install_container);
        } else {
            // Clearing the flag here means that the next call, with apply_kb still true, takes the
            // wallpaper-button branch again.
            PrefsHelper.putBoolean(App.getAppContext(), "apply_wallpaper", false);
            button = installButton;
            fingerLayoutParams.addRule(BELOW, R.id.ic_icon);
            buttonLayoutParams = (MarginLayoutParams) button.getLayoutParams();
        }
        // The finger sits three quarters across the view and halfway down the button. For example,
        // width 1080 gives a left margin of 810, and a button of height 120 with top margin 20
        // gives a top margin of 80.
        fingerLayoutParams.setMargins(getWidth() * 3 / 4, buttonLayoutParams.height / 2 + buttonLayoutParams.topMargin, 0, 0);
        fingerView.setLayoutParams(fingerLayoutParams);
        fingerView.setVisibility(VISIBLE);
        if (fingerAnimator == null) {
            // Travel scales with screen height by integer division: 2160 px gives 2160 * 8 / 1080
            // = 16 px per one-second loop.
            fingerAnimator = createFingerAnimator(fingerView, getResources().getDisplayMetrics().heightPixels * 8 / 1080, 1000);
            attachFingerListener(button);
            fingerAnimator.start();
        } else {
            // The animator is already running, so only the listener's target button is swapped.
            attachFingerListener(button);
        }
    }

    /**
     * Keeps one listener per animator. replaceButton stops the old button's ripple before
     * switching, and a new listener requires fingerAnimator to exist already.
     */
    private void attachFingerListener(RippleTextView button) {
        if (fingerListener != null) {
            fingerListener.replaceButton(button);
        } else {
            fingerListener = new PreviewFingerListener(button, fingerView);
            fingerAnimator.addListener(fingerListener);
        }
    }

    /**
     * Both axes move by the same negative amount, so the finger slides diagonally up and left,
     * then jumps back. Each restart fires onAnimationRepeat.
     */
    private ValueAnimator createFingerAnimator(View view, int transX, int duration) {
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0f, -transX),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0f, -transX));
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    public void setCta(int res) {
        if (ctaButton != null) {
            ctaButton.setText(res);
        }
    }

    public void setCta(String cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }

    private void updateLayoutOffset() {
        MarginLayoutParams layoutParams = (MarginLayoutParams) previewLayout.getLayoutParams();
        // Half the space left below the install container becomes the top margin. For example,
        // height 1600 with bottom 1200 gives 200. If the bottom is 1800, the view is scrolled by
        // 200 and the margin is 0.
        int tMargin = (getHeight() - installContainer.getBottom()) / 2;
        if (tMargin < 0) {
            findViewById(R.id.scrollView).scrollTo(0, installContainer.getBottom() - getHeight());
            tMargin = 0;
        }
        layoutParams.topMargin = tMargin;
        previewLayout.setLayoutParams(layoutParams);
    }

    public void setInstallDescription(CharSequence descriptionText) {
        // Null or empty text leaves the description as it was. Its visibility decides whether
        // updateFingerPosition anchors the finger below it.
        if (description != null && !TextUtils.isEmpty(descriptionText)) {
            description.setText(descriptionText);
            description.setVisibility(VISIBLE);
        }
    }

    public void setKeyboardScreenshotRes(int res) {
        // Returning false from both callbacks lets Glide still place the bitmap into the
        // screenshot view. A blurred copy is made only while attached.
        Glide.with(getContext())
                .load(res).asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurAndShow(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        Glide.with(getContext())
                .load(url).asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurAndShow(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    // Blurs off the main thread, then posts the result back to the background view
    private void blurAndShow(Bitmap bitmap) {
        // Each call creates a new single-thread executor, shut down once the blur is queued so its
        // thread ends after it. The attached flag is checked before posting and again on the UI
        // thread, because detach can happen at either point.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap blurredBitmap = BlurUtils.blur(bitmap, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(blurredBitmap);
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        });
        executor.shutdown();
    }

    /**
     * A null listener is ignored, so an existing click listener cannot be cleared through this
     * method.
     */
    public void setOnInstallListener(OnClickListener l) {
        if (l == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(l);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener l) {
        if (l == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(l);
        }
    }

    /**
     * The keyboard preview is prepared before the layout and finger updates, and its animation
     * starts last. Both keyboard steps are skipped until ensureKeyboardView has been called.
     */
    public void showPreview() {
        if (keyboardView != null) {
            keyboardView.prepare();
        }
        updateLayoutOffset();
        updateFingerPosition();
        if (keyboardView != null) {
            keyboardView.startAnimation();
        }
    }

    public void hidePreview() {
        if (keyboardView != null) {
            keyboardView.hide();
        }
    }

    public void pausePreview() {
        if (keyboardView != null) {
            keyboardView.pause();
        }
    }

    /**
     * The finger listener stays registered, so a later restart keeps the same target button.
     */
    public void stopFingerAnimation() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

        if (keyboardView != null) {
            keyboardView.stopAnimation();
        }
    }

    /**
     * updateFingerPosition re-targets first and starts the animator if it did not exist yet. The
     * cancel and start then replay the loop from its beginning.
     */
    public void restartFingerAnimation() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }

        if (keyboardView != null) {
            keyboardView.startAnimation();
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * ViewStub.inflate takes the stub out of the hierarchy, so the null check keeps a second call
     * from looking it up again.
     */
    public void ensureKeyboardView() {
        if (keyboardView == null) {
            ViewStub view = findViewById(R.id.theme_preview);
            keyboardView = new KeyboardPreview(view.inflate());
        }
    }

    public void setLogo(int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * Only the URL variant adds padding around the icon.
     */
    public void setLogo(String url) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconView.setPadding(padding, padding, padding, padding);
        Glide.with(getContext())
                .load(url)
                .into(iconView);
    }

    /**
     * On every loop of the finger animation, starts a ripple on the current button at the finger's
     * position.
     */
    public static class PreviewFingerListener extends AnimatorListenerAdapter {
        RippleTextView button;
        ImageView fingerView;

        public PreviewFingerListener(RippleTextView button, ImageView fingerView) {
            this.button = button;
            this.fingerView = fingerView;
        }

        public void setFingerView(ImageView fingerView) {
            this.fingerView = fingerView;
        }

        /**
         * Passing null after detach stops the last ripple and drops the button reference.
         */
        public void replaceButton(RippleTextView button) {
            if (this.button != null) {
                this.button.stopRipple();
            }
            this.button = button;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Offsets are differences of parent-relative positions. For example, a finger left of
            // 810 and a button left of 60 give a ripple x of 750.
            button.startRipple(fingerView.getLeft() - button.getLeft(),
                    fingerView.getTop() - button.getTop());
        }
    }
}
