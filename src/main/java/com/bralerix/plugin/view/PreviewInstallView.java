/*
 * Custom RelativeLayout for an install screen. It shows a keyboard screenshot, a blurred copy of
 * it as the background, a logo, a call-to-action label, a description, install and wallpaper
 * buttons, and an optional animated keyboard preview. onFinishInflate binds the child views. The
 * first onLayout prepares the preview, positions it and starts its animation. The attached flag,
 * maintained by the attach and detach callbacks, stops Glide and blur callbacks from touching the
 * view after it leaves the window. Each preview control method does nothing until
 * ensureKeyboardPreview has inflated the preview stub.
 */
package com.bralerix.plugin.view;

import base.core.analytics.EventLogger;
import app.graphics.image.utils.BlurUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

public class PreviewInstallView extends RelativeLayout {

    private RippleTextView installButton;
    private TextView installDescriptionView;
    private ImageView keyboardScreenshotView;
    private ImageView logoView;
    private TextView ctaView;
    private KeyboardPreview keyboardPreview;
    private String source;
    /**
     * Makes refreshKeyboardPreview run only on the first layout pass, when the sizes it needs are
     * known.
     */
    private boolean laidOut;
    private ImageView previewBlurView;
    private View installContainer;
    private RelativeLayout previewLayout;
    /**
     * Read from the blur background thread as well as the UI thread.
     */
    private boolean attached;
    private RippleTextView wallpaperButton;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call creates its own single-thread executor so the blur runs off the main thread.
     * shutdown still lets the queued task finish, and the thread then exits. Any exception leaves
     * the background unchanged.
     */
    private void blurAndShow(Bitmap original) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 25 is passed through to BlurUtils.blur as given.
                    final Bitmap blurred = BlurUtils.blur(original, 25);
                    // Checked again on the UI thread, because the view may be detached between the
                    // blur finishing and the posted runnable running.
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    previewBlurView.setImageBitmap(blurred);
                                }
                            }
                        });

                    }
                } catch (Exception e) {
                }
            }
        });
        executor.shutdown();
    }

    private void onWallpaperClick(View v) {
        EventLogger.logAction(App.getAppContext(), "set_wallpaper_button", "set_click");
        // The click is logged even when it is then ignored because the view is detached or hidden.
        if (!attached || !isShown()) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), WallpaperActivity.class);
            intent.putExtra("source", source);
            // A new task is required because the activity is started from the application context
            // rather than from an Activity. The source value is whatever setSource last stored, or
            // null.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().getApplicationContext().startActivity(intent);
        } catch (Exception e) {
        }
    }

    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams previewParams = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // The top margin is half the space left below the install container. For example, with a
        // height of 1600 and a container bottom of 1200 the margin is 200. With a bottom of 1800
        // the margin would be -100, so the scroll view is scrolled down by 200 instead and the
        // margin becomes 0.
        int margin = (getHeight() - installContainer.getBottom()) / 2;
        if (margin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            margin = 0;
        }
        previewParams.topMargin = margin;
        previewLayout.setLayoutParams(previewParams);
    }

    public void stopKeyboardPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
        }
    }

    /**
     * Leaves the preview stopped and reset; showKeyboardPreview must be called to animate it
     * again.
     */
    public void restartKeyboardPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
            keyboardPreview.reset();
        }
    }

    /**
     * Inflates the preview stub only once; a ViewStub can be inflated a single time.
     */
    public void ensureKeyboardPreview() {
        if (keyboardPreview == null) {
            ViewStub previewStub = findViewById(R.id.theme_preview);
            keyboardPreview = new KeyboardPreview(previewStub.inflate());
        }
    }

    /**
     * prepare runs before the margin is computed, and the animation starts only after the layout
     * change is applied. If the preview was never inflated, only the margin is adjusted.
     */
    public void refreshKeyboardPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.prepare();
        }
        adjustPreviewMargin();
        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    public void pauseKeyboardPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.pause();
        }
    }

    public void resumeKeyboardPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.resume();
        }
    }

    public void showKeyboardPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * The preview is released but the field keeps its reference, so a later ensureKeyboardPreview
     * will not inflate a new one.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
            keyboardPreview.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        previewBlurView = findViewById(R.id.iv_bg_blur);
        installDescriptionView = findViewById(R.id.description);
        keyboardScreenshotView = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        logoView = findViewById(R.id.ic_icon);
        ctaView = findViewById(R.id.ctaBtn);
        // An empty click listener makes the block view consume taps so they never reach the views
        // beneath it.
        findViewById(R.id.blockView).setOnClickListener(v -> { });
        wallpaperButton = findViewById(R.id.setAsWallpaperTV);
        wallpaperButton.setOnClickListener(v -> onWallpaperClick(v));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut) {
            refreshKeyboardPreview();
            laidOut = true;
        }
    }

    public void setCta(int resId) {
        if (ctaView != null) {
            ctaView.setText(resId);
        }
    }

    /**
     * Null or empty text is ignored and the view keeps its previous visibility; the description is
     * shown only when there is text.
     */
    public void setInstallDescription(CharSequence desc) {
        if (installDescriptionView != null && !TextUtils.isEmpty(desc)) {
            installDescriptionView.setText(desc);
            installDescriptionView.setVisibility(VISIBLE);
        }
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        Glide.with(getContext())
                .load(url)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurAndShow(bitmap);
                        }
                        // Returning false lets Glide still put the bitmap into the screenshot
                        // view, alongside the blurred background.
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(keyboardScreenshotView);
    }

    /**
     * Same flow as the URL variant, but loads a drawable resource id.
     */
    public void setKeyboardScreenshotRes(int res) {
        Glide.with(getContext())
                .load(res)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurAndShow(resource);
                        }
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(keyboardScreenshotView);
    }

    public void setLogo(int rid) {
        logoView.setImageResource(rid);
    }

    /**
     * A null listener is ignored, so any listener already on the install button is kept.
     */
    public void setOnInstallListener(OnClickListener onInstallListener) {
        if (onInstallListener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(onInstallListener);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLogo(String logoUrl) {
        // Padding is added only for remote logos; setLogo(int) never resets it, so padding from an
        // earlier URL call remains.
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        logoView.setPadding(padding, padding, padding, padding);
        Glide.with(getContext())
                .load(logoUrl)
                .into(logoView);
    }

    /**
     * set CTA label
     * @param label label text
     */
    public void setCta(String label) {
        if (ctaView != null) {
            ctaView.setText(label);
        }
    }
}
