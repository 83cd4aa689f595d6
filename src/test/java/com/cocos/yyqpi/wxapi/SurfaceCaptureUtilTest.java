/*
 * Checks SurfaceCaptureUtil.capture on a SurfaceView laid out by Robolectric. A sized view yields
 * a bitmap of its size, and capture returns whatever the listener's onSuccess returned. A
 * zero-size view throws before either callback runs.
 */
package com.cocos.yyqpi.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurfaceCaptureUtilTest {

    /**
     * One-element arrays let the anonymous listener record results from inside its methods.
     */
    private final Bitmap[] captured = new Bitmap[1];
    private final String[] failure = new String[1];

    private final SurfaceCaptureUtil.OnCaptureListener listener = new SurfaceCaptureUtil.OnCaptureListener() {
        @Override
        public String onSuccess(Bitmap bitmap) {
            captured[0] = bitmap;
            // capture must hand this return value back to its caller, as the first test checks.
            return "/sdcard/capture.png";
        }

        @Override
        public void onFailure(String message) {
            failure[0] = message;
        }
    };

    private SurfaceView surfaceIn(int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceView surfaceView = new SurfaceView(activity);
        activity.setContentView(surfaceView, new FrameLayout.LayoutParams(width, height));
        // Idling the main looper runs the pending layout pass, so the view has its size before
        // capture.
        shadowOf(Looper.getMainLooper()).idle();
        return surfaceView;
    }

    @Test
    public void capturesLaidOutSurfaceIntoBitmapOfItsSize() {
        assertEquals("/sdcard/capture.png", SurfaceCaptureUtil.capture(surfaceIn(120, 80), listener));
        assertNull(failure[0]);
        assertEquals(120, captured[0].getWidth());
        assertEquals(80, captured[0].getHeight());
    }

    @Test
    public void surfaceNotLaidOutThrowsBeforeListener() {
        SurfaceView surfaceView = surfaceIn(0, 0);
        assertThrows(IllegalArgumentException.class, () -> SurfaceCaptureUtil.capture(surfaceView, listener));
        // Running queued main-thread work after the throw shows that no callback was posted for
        // later.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(captured[0]);
        assertNull(failure[0]);
    }
}
