/*
 * Animates three concentric oval outlines that each grow from the view's size to 1.3 times it
 * while fading out, staggered by a third of a cycle. A repeating 2-second linear ValueAnimator
 * sets the three scale fields and invalidates. onDraw then turns each scale into an alpha and an
 * oval centred on the size stored by onSizeChanged. The animator runs only while the view is
 * attached to a window.
 */
package com.pelbelia.main.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Draws three expanding, fading oval ripples.
 */

public class LiveRippleView extends View {
    private Paint paint;
    private RectF rect1, rect2, rect3;
    /**
     * While animating, each scale runs from 1 to just under 1.3. They stay 0 until the first
     * frame, so the ovals have zero size before then.
     */
    private float scale1, scale2, scale3;
    private ValueAnimator animator;

    private int width, height;

    public LiveRippleView(Context context) {
        super(context);
        init();
    }

    public LiveRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE); // set paint style. STROKE作为空心, FILL作为实心填充。
        paint.setStrokeWidth(4);
        paint.setColor(0xFFFF6B9D);

        rect1 = new RectF();
        rect2 = new RectF();
        rect3 = new RectF();

        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                scale1 = 1 + fraction * 0.3f;
                // The % 1f wraps the phase back to 0, so each ring restarts small as it passes the
                // outer edge. For example, at fraction 0.8 ring 2 gets 1.13 % 1 = 0.13, and 0.13 *
                // 0.3 gives scale 1.039.
                scale2 = 1 + ((fraction + 0.33f) % 1f) * 0.3f;
                scale3 = 1 + ((fraction + 0.66f) % 1f) * 0.3f;
                invalidate();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOvalRipple(canvas, scale1);
        drawOvalRipple(canvas, scale2);
        drawOvalRipple(canvas, scale3);
    }

    /**
     * @param scale scale min is 1,value's change sim to alpha value.
     */
    private void drawOvalRipple(Canvas canvas, float scale) {
        // Maps scale 1 to alpha 255 and scale 1.3 to alpha 0, linearly. For example, scale 1.15
        // gives 255 * 0.5 = 127. The Math.max below keeps float error near 1.3 from producing a
        // negative alpha.
        int alphaValue = (int)(255 * (1 - (scale - 1) / 0.3f));
        paint.setAlpha(Math.max(0, alphaValue));
        float centerX = width / 2f;
        float centerY = height / 2f;
        // The half-extents are half the view's size times the scale, so any scale above 1 makes
        // the oval reach past the view's own bounds.
        float w = width * scale / 2;
        float h = height * scale / 2;
        canvas.drawOval(new RectF(centerX - w, centerY - h, centerX + w, centerY + h), paint);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animator != null && !animator.isRunning())
            animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null && animator.isRunning())
            animator.cancel(); // cancel serial call listener
    }
}
