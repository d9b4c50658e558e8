package com.bralerix.plugin.keyboard;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.TextView;

import com.ikeyboard.theme.rainbow.unicorn.smile.R;

/**
 * The animated preview inside the inflated theme_preview layout: above the keyboard image, a line
 * types the sample text, a letter at a time, and starts again. Calls after release do nothing.
 */
public class KeyboardPreview {
    private final View root;
    private final TextView typedText;
    private final ValueAnimator typing;
    private boolean released;

    public KeyboardPreview(View root) {
        this.root = root;
        typedText = root.findViewById(R.id.preview_text);
        String sample = root.getResources().getString(R.string.preview_sample);
        // ofInt includes both ends, so substring(0, value) runs from nothing typed to the whole
        // sample.
        typing = ValueAnimator.ofInt(0, sample.length());
        // 150 ms per character: a 23-character sample takes 3450 ms per pass.
        typing.setDuration(sample.length() * 150L);
        typing.setRepeatCount(ValueAnimator.INFINITE);
        typing.addUpdateListener(animation -> typedText.setText(sample.substring(0, (int) animation.getAnimatedValue())));
    }

    /** Shows the preview at its first frame, ready to be laid out and started. */
    public void prepare() {
        if (!released) {
            root.setVisibility(View.VISIBLE);
            reset();
        }
    }

    public void startAnimation() {
        // The isStarted check keeps a second call from restarting the typing at the first letter.
        if (!released && !typing.isStarted()) {
            typing.start();
        }
    }

    public void stopAnimation() {
        if (!released) {
            typing.cancel();
        }
    }

    public void pause() {
        if (!released) {
            typing.pause();
        }
    }

    public void resume() {
        if (!released) {
            typing.resume();
        }
    }

    /** Back to the first frame: nothing typed yet. */
    public void reset() {
        if (!released) {
            // Clears the text only; a running animator types over it on its next frame.
            typedText.setText("");
        }
    }

    public void hide() {
        if (!released) {
            typing.cancel();
            root.setVisibility(View.GONE);
        }
    }

    public void release() {
        // Not guarded by released, so calling it twice is harmless. Without the update listener,
        // no later frame can touch the text.
        typing.cancel();
        typing.removeAllUpdateListeners();
        released = true;
    }
}
