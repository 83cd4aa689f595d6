/*
 * Helpers that shrink bitmaps. One encodes a bitmap as JPEG and lowers the quality until the bytes
 * fit in 32 KB; the other scales a bitmap down to fit a bounding box while keeping its aspect
 * ratio. Both return null for a null bitmap.
 */
package com.cocos.yyqpi.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

    public static byte[] bmpToByteArray(final Bitmap bitmap, final boolean needRecycle) {
        if (bitmap == null) return null;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            int quality = 80;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            byte[] result = output.toByteArray();
            // Tries quality 80, 70 and so on down to 0. For example, 50 KB at 80 and 30 KB at 60
            // returns the quality-60 bytes. At quality 0 the loop stops and returns the result
            // even if it is still over 32 KB.
            while (result.length > 32 * 1024 && quality > 0) {
                // compress appends to the stream, so the stream is cleared before each retry.
                output.reset();
                quality -= 10;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                result = output.toByteArray();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                output.close();
                // Runs after the return value is already built, so recycling does not affect the
                // returned bytes; the bitmap is recycled after a failure too.
                if (needRecycle && !bitmap.isRecycled()) bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 缩放 Bitmap 到指定最大宽高（保持宽高比）
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = (float) width / height;

        int newWidth, newHeight;
        if (width > maxWidth || height > maxHeight) {
            // The side that is further over its maximum is pinned to it. For example, 2000x1000
            // with a 800x800 limit gives a ratio of 2 and a result of 800x400.
            if (ratio > (float) maxWidth / maxHeight) {
                newWidth = maxWidth;
                newHeight = (int) (maxWidth / ratio);
            } else {
                newHeight = maxHeight;
                newWidth = (int) (maxHeight * ratio);
            }
        } else {
            // A bitmap already inside the box keeps its size.
            newWidth = width;
            newHeight = height;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
