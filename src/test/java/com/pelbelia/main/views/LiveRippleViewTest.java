/*
 * Checks, with Robolectric and a paused Choreographer, that LiveRippleView keeps changing its
 * rings while attached and stops once removed. The test moves the main looper's clock forward,
 * draws the view onto a bitmap canvas and compares the bounds of the first oval drawn.
 */
package com.pelbelia.main.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class LiveRippleViewTest {

    /** Draws the view and returns its first ring, checking the ring colour. */
    private static RectF firstRing(LiveRippleView view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
        // The view must draw exactly three ovals per draw; any other count fails here.
        assertEquals(3, shadow.getOvalPaintHistoryCount());
        ShadowCanvas.OvalPaintHistoryEvent ring = shadow.getDrawnOval(0);
        // Masking drops alpha, so only the RGB colour is checked.
        assertEquals(0xFF6B9D, ring.paint.getColor() & 0xFFFFFF);
        // Returns a copy, so equality compares bounds captured at this draw.
        return new RectF(ring.oval);
    }

    /** Half a second, in steps of a few frames. */
    private static void advance() {
        // Ten 50 ms steps make 500 ms and let each pending frame run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void ripplesGrowWhileAttachedAndStopWhenDetached() {
        // Frames then come only as the clock is advanced.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LiveRippleView view = new LiveRippleView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 100));
        advance();
        RectF before = firstRing(view);
        advance();
        assertNotEquals(before, firstRing(view));

        ((ViewGroup) view.getParent()).removeView(view);
        // Taken right after removal; equal bounds half a second later show the ripple no longer
        // advances.
        RectF stopped = firstRing(view);
        advance();
        assertEquals(stopped, firstRing(view));
    }
}
