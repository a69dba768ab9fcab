/*
 * Gives SurfaceView under Robolectric a working surface. getHolder returns one Holder per view;
 * show() sizes a bitmap to the laid-out view and calls surfaceCreated, then surfaceChanged, on
 * each registered callback; the game then draws with lockCanvas and unlockCanvasAndPost. The
 * Holder doubles as the lock that the game thread and the tests share, frames counts posts for the
 * tests' waits, and frame keeps the drawn pixels for sampling and saving.
 */
package com.alrotra.arrowshooting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in, test scope only: plays the window system's part for a SurfaceView under
 * Robolectric, whose own holder has no surface. Its holder hands out a valid surface, locks a
 * canvas over a bitmap the size of the view, and tells the callbacks of the surface and its size.
 * Under @GraphicsMode(NATIVE) that canvas draws real pixels.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {

    /**
     * One holder per view, so the callbacks the view adds are the very ones show() later calls.
     */
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** Gives the laid-out view its surface, as the window system does once the view has a size. */
    public static Holder show(SurfaceView view) {
        // Shadow.extract only works because @Config installs this class as the shadow of every
        // SurfaceView.
        Holder h = ((ShadowGameSurface) Shadow.extract(view)).holder;
        // Must follow layout: createBitmap throws on a zero width or height.
        h.frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : h.callbacks) {
            callback.surfaceCreated(h);
            // Reports the bitmap's own size, so the game lays out to exactly the pixels it draws
            // into.
            callback.surfaceChanged(h, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        return h;
    }

    public static class Holder implements SurfaceHolder {
        /**
         * A copy-on-write list lets callbacks be added or removed while show() is iterating.
         */
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        // a window's surface, valid while the screen is shown
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        Bitmap frame;
        // frames posted so far
        volatile int frames;

        /** Saves the last whole frame; the game draws while it holds this holder's lock. */
        public synchronized void save(String path) throws IOException {
            try (FileOutputStream out = new FileOutputStream(path)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * Every lock draws into the same bitmap, so a reader outside the holder's lock can catch a
         * half-drawn frame.
         */
        @Override public Canvas lockCanvas() { return new Canvas(frame); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public Canvas lockHardwareCanvas() { return lockCanvas(); }

        /** Posts the frame; like a display, takes one at most every 16 ms (60 a second). */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Counted before the sleep, so a waiter can see the new frame while the game thread is
            // still sleeping.
            frames++;
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the game thread's code can still see the
                // interrupt.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Built from the bitmap, so it needs show() to have set frame first.
         */
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, frame.getWidth(), frame.getHeight()); }
        @Override public Surface getSurface() { return surface; }
    }
}
