/*
 * Draws a translucent circle under the text, growing from the point given to startRipple.
 * startRipple stores that point and starts an endless one-second animator. The animator's radius
 * runs from 0 to the view's larger side, and each update invalidates the view. onDraw paints the
 * circle only while an animator exists. stopRipple cancels the animator, drops it and redraws
 * without the circle.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a ripple growing from the point given to startRipple, over and over, until
 * stopRipple.
 */
public class RippleTextView extends TextView {
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator ripple;
    private float rippleX;
    private float rippleY;
    private float rippleRadius;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 0x66 is 102 of 255, so the white is about 40% opaque.
        ripplePaint.setColor(0x66FFFFFF);
    }

    public void startRipple(float x, float y) {
        // Clears any ripple already running, so no two animators ever drive the same radius.
        stopRipple();
        rippleX = x;
        rippleY = y;
        // The size is read at call time: a 300 by 120 view grows the radius to 300. Before layout
        // both sides are 0, so the circle never grows.
        ripple = ValueAnimator.ofFloat(0, Math.max(getWidth(), getHeight()));
        ripple.setDuration(1000);
        ripple.setRepeatCount(ValueAnimator.INFINITE);
        ripple.addUpdateListener(animation -> {
            rippleRadius = (float) animation.getAnimatedValue();
            invalidate();
        });
        ripple.start();
    }

    public void stopRipple() {
        if (ripple != null) {
            ripple.cancel();
            // Null is the "no ripple" state that onDraw checks.
            ripple = null;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ripple != null) {
            // Drawn before super.onDraw so the text paints over the circle.
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
        super.onDraw(canvas);
    }
}
