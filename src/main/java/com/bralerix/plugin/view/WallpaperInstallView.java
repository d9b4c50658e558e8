/*
 * A RelativeLayout that previews the app's bundled wallpaper over a blurred copy, with an animated
 * finger that repeatedly ripples the install button. While inflating, it writes the wallpaper
 * drawable to a JPEG in the app's external files directory and gives that file to Glide. After the
 * first layout it centres the preview and starts the finger loop. The attached flag gates the
 * Glide callback and the worker-thread blur, and detach unhooks the finger listener and cancels
 * the animator.
 */
package com.bralerix.plugin.view;

import app.graphics.image.utils.BitmapUtils;
import app.graphics.image.utils.BlurUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.rainbow.unicorn.smile.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {
    private ImageView blurBackground;
    private TextView description;
    private ImageView keyboardScreenshot;
    private ImageView fingerView;
    private boolean attached;
    /**
     * Lets showPreview run only on the first onLayout, once child bounds exist.
     */
    private boolean laidOut;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    private ValueAnimator fingerAnimator;
    /**
     * A single listener is shared across restarts and is dropped on detach.
     */
    private WallpaperFingerListener fingerListener;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // updateLayoutOffset and startFingerAnimation both read measured sizes, so they wait for
        // this pass.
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
        previewLayout = findViewById(R.id.rlPreview);
        fingerView = findViewById(R.id.finger);
        // Decoding and writing the wallpaper file happen synchronously on this thread during
        // inflation, before Glide takes over.
        loadWallpaper();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // The listener is cleared and unregistered before the cancel below, so a later start
        // cannot ripple a button from a detached view.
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
    }

    private void updateLayoutOffset() {
        MarginLayoutParams layoutParams = (MarginLayoutParams) previewLayout.getLayoutParams();
        // Centres the preview below the install button, or scrolls by the overflow when the
        // content is taller than the view.
        int tMargin = (getHeight() - installButton.getBottom()) / 2;
        if (tMargin < 0) {
            findViewById(R.id.scrollView).scrollTo(0, installButton.getBottom() - getHeight());
            tMargin = 0;
        }
        layoutParams.topMargin = tMargin;
        previewLayout.setLayoutParams(layoutParams);
    }

    /**
     * Always targets the install button and anchors the finger below the description, whether or
     * not the description is visible. Later calls leave the running animator alone and only reset
     * the listener's button, which stops its current ripple.
     */
    private void startFingerAnimation() {
        RelativeLayout.LayoutParams fingerLayoutParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
        RippleTextView button = installButton;
        fingerLayoutParams.addRule(BELOW, R.id.description);
        MarginLayoutParams buttonLayoutParams = (MarginLayoutParams) button.getLayoutParams();
        // For example, width 720 gives a left margin of 540, and a button of height 100 with top
        // margin 10 gives a top margin of 60.
        fingerLayoutParams.setMargins(getWidth() * 3 / 4, buttonLayoutParams.height / 2 + buttonLayoutParams.topMargin, 0, 0);
        fingerView.setLayoutParams(fingerLayoutParams);
        fingerView.setVisibility(VISIBLE);
        if (fingerAnimator == null) {
            // For example, a 1920 px screen gives 1920 * 8 / 1080 = 14 px, with the division
            // truncated.
            fingerAnimator = createFingerAnimator(fingerView, getResources().getDisplayMetrics().heightPixels * 8 / 1080, 1000);
            attachFingerListener(button);
            fingerAnimator.start();
        } else {
            attachFingerListener(button);
        }
    }

    private void attachFingerListener(RippleTextView button) {
        if (fingerListener != null) {
            fingerListener.replaceButton(button);
        } else {
            fingerListener = new WallpaperFingerListener(button, fingerView);
            fingerAnimator.addListener(fingerListener);
        }
    }

    private ValueAnimator createFingerAnimator(View view, int transX, int duration) {
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0f, -transX),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0f, -transX));
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    public void setInstallDescription(CharSequence descriptionText) {
        // Null or empty text keeps the description's current text and visibility.
        if (description != null && !TextUtils.isEmpty(descriptionText)) {
            description.setText(descriptionText);
            description.setVisibility(VISIBLE);
        }
    }

    public void loadWallpaper() {
        Glide.with(getContext())
                .load(saveWallpaperFile(getContext())).asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurAndShow(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    /**
     * Returns null when there is no external files directory, when saving fails or when any step
     * throws. Each call overwrites the same wallpaper.jpg.
     */
    private File saveWallpaperFile(Context context) {
        try {
            File folder = context.getExternalFilesDir(null);
            if (folder != null) {
                Resources resources = context.getResources();
                int resourceId = resolveWallpaperRes(resources, context.getPackageName());
                Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
                File file = new File(folder, "wallpaper.jpg");
                if (BitmapUtils.saveToFile(bitmap, file)) {
                    return file;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // Falls back to the bundled keyboard background when the package has no wallpaper drawable
    private int resolveWallpaperRes(Resources resources, String packageName) {
        try {
            // getIdentifier returns ID_NULL when no resource has that name, which triggers the
            // fallback below.
            int resId = resources.getIdentifier("wallpaper", "drawable", packageName);
            // ID_NULL is 0, the value getIdentifier returns for an unknown name.
            if (resId != Resources.ID_NULL) {
                return resId;
            }
        } catch (Exception ignored) {
        }
        return R.drawable.keyboard_background;
    }

    // Blurs off the main thread, then posts the result back to the background view
    private void blurAndShow(Bitmap bitmap) {
        // A fresh executor is created on each call. Calling shutdown after queuing lets its single
        // thread end once the blur finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap blurredBitmap = BlurUtils.blur(bitmap, 25);
                    // Checked before posting and again on the UI thread, since detach can happen
                    // between the two points.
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
     * A null listener is ignored, so an existing one cannot be removed here.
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

    public void showPreview() {
        updateLayoutOffset();
        startFingerAnimation();
    }

    /**
     * Only cancels the finger loop; the preview images stay as they are.
     */
    public void hidePreview() {
        stopFingerAnimation();
    }

    public void stopFingerAnimation() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    /**
     * startFingerAnimation creates and starts the animator if it is missing. The cancel and start
     * then restart an existing loop from zero translation.
     */
    public void restartAnimation() {
        startFingerAnimation();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
    }

    /**
     * Restarts the finger only; the wallpaper is not reloaded.
     */
    public void refreshPreview() {
        restartAnimation();
    }

    /**
     * On each repeat of the finger loop, ripples the target button at the finger's offset from it.
     */
    public static class WallpaperFingerListener extends AnimatorListenerAdapter {
        RippleTextView button;
        ImageView fingerView;

        public WallpaperFingerListener(RippleTextView button, ImageView fingerView) {
            this.button = button;
            this.fingerView = fingerView;
        }

        public void setFingerView(ImageView fingerView) {
            this.fingerView = fingerView;
        }

        /**
         * Stops the previous button's ripple so that at most one button ripples.
         */
        public void replaceButton(RippleTextView button) {
            if (this.button != null) {
                this.button.stopRipple();
            }
            this.button = button;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The ripple origin is the finger's position minus the button's, both relative to
            // their parents.
            button.startRipple(fingerView.getLeft() - button.getLeft(),
                    fingerView.getTop() - button.getTop());
        }
    }
}
