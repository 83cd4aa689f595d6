/*
 * Captures the current pixels of a SurfaceView into a bitmap and hands it to a listener, whose
 * onSuccess returns a file path that capture passes back to the caller. On API 24 and above the
 * copy goes through PixelCopy, and the calling thread blocks until the copy callback has run.
 * Below that, the view's drawing cache is copied instead, synchronously. Failures go to onFailure
 * and yield null on the legacy path or an empty string on the PixelCopy path.
 */
package com.cocos.yyqpi.wxapi;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;

import androidx.annotation.RequiresApi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class SurfaceCaptureUtil {

    public interface OnCaptureListener {
        String onSuccess(Bitmap bitmap);
        void onFailure(String message);
    }

    public static String capture(SurfaceView surfaceView, OnCaptureListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return captureWithPixelCopy(surfaceView, listener);
        } else {
            return captureLegacy(surfaceView, listener);
        }
    }

    private static String captureLegacy(SurfaceView surfaceView, OnCaptureListener listener) {
        // Fallback to old method
        surfaceView.setDrawingCacheEnabled(true);
        Bitmap bitmap = surfaceView.getDrawingCache();
        if (bitmap != null) {
            // The listener is handed a separate bitmap rather than the cache bitmap the view owns,
            // because the cache is disabled right after the listener returns.
            Bitmap copy = Bitmap.createBitmap(bitmap);

            String filePath = listener.onSuccess(copy);

            surfaceView.setDrawingCacheEnabled(false);
            return filePath;
        } else {
            listener.onFailure("Legacy capture failed");
        }
        surfaceView.setDrawingCacheEnabled(false);
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static String captureWithPixelCopy(SurfaceView surfaceView, OnCaptureListener listener) {
        // The view must already be laid out, because createBitmap throws when the width or height
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        // Starts as an empty string, so a failed or interrupted copy returns one. It is atomic
        // because the listener thread writes it and the calling thread reads it.
        AtomicReference<String> filePath = new AtomicReference<>("");
        // The listener runs on its own thread, so that capture can wait for the path from any
        // thread, the main one too.
        HandlerThread listenerThread = new HandlerThread("SurfaceCapture");
        listenerThread.start();
        CountDownLatch copied = new CountDownLatch(1);
        try {
            PixelCopy.request(surfaceView, bitmap, result -> {
                if (result == PixelCopy.SUCCESS) {
                    filePath.set(listener.onSuccess(bitmap));
                } else {
                    listener.onFailure("PixelCopy failed: " + result);
                }
                // Counting down after either branch releases the waiting caller on a failed copy
                // too.
                copied.countDown();
            }, new Handler(listenerThread.getLooper()));
            copied.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever path has been stored by then,
            // usually the empty string.
            Thread.currentThread().interrupt();
        } finally {
            // Ends the listener thread on every exit from the try block, after its pending
            // messages are handled.
            listenerThread.quitSafely();
        }
        return filePath.get();
    }
}
