/*
 * Checks Util's bitmap helpers. bmpToByteArray compresses to JPEG at quality 80 and lowers the
 * quality until the output fits 32 KB or quality reaches 0; it returns null for null and recycles
 * only on request. resizeBitmap scales down to fit a bounding box, keeping the aspect ratio.
 */
package com.cocos.yyqpi.wxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * A fixed seed keeps the pixels the same on every run. Opaque random colours compress poorly,
     * which makes the JPEG sizes large.
     */
    private static Bitmap noise(int width, int height) {
        int[] pixels = new int[width * height];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Reference encoding: the tests compare bytes exactly against this same compress call.
     */
    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    @Test
    public void smallBitmapIsJpegAtQuality80() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        byte[] bytes = Util.bmpToByteArray(bitmap, false);
        assertArrayEquals(jpeg(bitmap, 80), bytes);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }

    @Test
    public void qualityIsLoweredUntil32KbOrZero() {
        assertNull(Util.bmpToByteArray(null, true));

        Bitmap medium = noise(250, 250);
        // Precondition: at quality 80 this bitmap exceeds 32 * 1024 = 32768 bytes, so the quality
        // must be stepped down.
        assertTrue(jpeg(medium, 80).length > 32 * 1024);
        assertTrue(Util.bmpToByteArray(medium, false).length <= 32 * 1024);

        Bitmap large = noise(1000, 1000);
        // Expects exactly the quality-0 encoding: when even that is over the limit, the lowest
        // quality is returned.
        assertArrayEquals(jpeg(large, 0), Util.bmpToByteArray(large, false));
    }

    @Test
    public void needRecycleRecyclesOnlyWhenAsked() {
        Bitmap kept = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Util.bmpToByteArray(kept, false);
        assertFalse(kept.isRecycled());

        Bitmap recycled = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Util.bmpToByteArray(recycled, true);
        assertTrue(recycled.isRecycled());
    }

    @Test
    public void resizeKeepsAspectRatio() {
        // Scale is min(800 / 2000, 800 / 1000) = 0.4, giving 800 x 400.
        Bitmap wide = Util.resizeBitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888), 800, 800);
        assertEquals(800, wide.getWidth());
        assertEquals(400, wide.getHeight());

        Bitmap tall = Util.resizeBitmap(Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888), 800, 800);
        assertEquals(400, tall.getWidth());
        assertEquals(800, tall.getHeight());

        // A bitmap already inside the box is not enlarged.
        Bitmap small = Util.resizeBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 800, 800);
        assertEquals(100, small.getWidth());
        assertEquals(50, small.getHeight());
    }
}
