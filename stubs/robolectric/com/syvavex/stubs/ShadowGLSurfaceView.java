// Stands in for GLSurfaceView's render thread (GLThread) and the GPU surface it draws on, which
// Robolectric has none of: plays that thread's part on the main looper, with a do-nothing GL10.
// Once the view has a size it calls the renderer's onSurfaceCreated (once) and onSurfaceChanged
// (again whenever the size changes) and draws a frame; requestRender posts one onDrawFrame (requests
// made meanwhile are merged into it, and one made while a frame is drawn is posted a frame-time later,
// so an idle() of the main looper ends while something animates). No frame is drawn while paused
// or detached. The render mode is ignored: frames are drawn on request only.
package com.syvavex.stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    private static final long FRAME_MS = 16;

    @RealObject
    private GLSurfaceView view;

    private final GL10 gl = NoOpGL10.create();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private boolean surfaceCreated;
    private int width;
    private int height;
    private boolean paused;
    private boolean framePosted;
    private boolean drawing;

    /** Keeps the renderer; the surface follows the view's size, outside the layout pass. */
    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                handler.post(this::followSize));
        handler.post(this::followSize);
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        if (!surfaceCreated || framePosted)
            return;
        framePosted = true;
        handler.postDelayed(this::drawFrame, drawing ? FRAME_MS : 0);
    }

    @Implementation
    protected void onPause() {
        paused = true;
    }

    @Implementation
    protected void onResume() {
        paused = false;
        requestRender();
    }

    private void followSize() {
        int w = view.getWidth();
        int h = view.getHeight();
        if (w <= 0 || h <= 0 || (w == width && h == height))
            return;
        if (!surfaceCreated) {
            surfaceCreated = true;
            renderer.onSurfaceCreated(gl, null);
        }
        width = w;
        height = h;
        renderer.onSurfaceChanged(gl, w, h);
        requestRender();
    }

    private void drawFrame() {
        framePosted = false;
        if (paused || !view.isAttachedToWindow())
            return;
        drawing = true;
        try {
            renderer.onDrawFrame(gl);
        } finally {
            drawing = false;
        }
    }
}
