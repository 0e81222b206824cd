package com.selletor.ebook.reader;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: GLSurfaceView's GL thread needs EGL natives the host lacks (and dies here). This
 * shadow (registered in robolectric.properties) starts no thread: the renderer runs on the frames
 * the host gives ({@link #frame}, from AppLauncher), in the GL thread's order: queued events first,
 * then onSurfaceCreated for a new surface or after a pause, onSurfaceChanged for a new size, and
 * onDrawFrame when a render is requested (every frame in the continuous mode). No GL is drawn.
 */
@Implements(GLSurfaceView.class)
public class HostGLSurfaceView extends ShadowGLSurfaceView {
    private final List<Runnable> events = new ArrayList<>();
    private GLSurfaceView.Renderer renderer;
    private int mode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private int width;
    private int height;
    private boolean surface;
    private boolean context;
    private boolean changed;
    private boolean dirty = true;
    private boolean paused;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int mode) {
        this.mode = mode;
    }

    @Implementation
    protected int getRenderMode() {
        return mode;
    }

    @Implementation
    protected void requestRender() {
        dirty = true;
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        synchronized (events) {
            events.add(event);
        }
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        surface = true;
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        width = w;
        height = h;
        changed = true;
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        surface = false;
        context = false;
    }

    @Implementation
    protected void surfaceRedrawNeeded(SurfaceHolder holder) {
        dirty = true;
    }

    @Implementation
    protected void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        dirty = true;
        finishDrawing.run();
    }

    @Implementation
    @Override
    protected void onPause() {
        paused = true;
        context = false;
    }

    @Implementation
    @Override
    protected void onResume() {
        paused = false;
    }

    /** One frame of the GL thread. */
    public void frame() {
        List<Runnable> due;
        synchronized (events) {
            due = new ArrayList<>(events);
            events.clear();
        }
        for (Runnable event : due) {
            event.run();
        }
        if (renderer == null || paused || !surface || width == 0) {
            return;
        }
        if (!context) {
            context = true;
            changed = true;
            renderer.onSurfaceCreated(null, null);
        }
        if (changed) {
            changed = false;
            dirty = true;
            renderer.onSurfaceChanged(null, width, height);
        }
        if (dirty || mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            dirty = false;
            renderer.onDrawFrame(null);
        }
    }
}
