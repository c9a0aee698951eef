/*
 * Stand-in (stubs/): the OpenGL renderer that draws the X screen is not rebuilt, and this draws
 * nothing. It keeps the real view transformation of the view that shows the X screen, the
 * magnifier zoom, and the fullscreen and cursor settings.
 */
package com.caltania.renderer;

import android.view.View;

import com.caltania.xserver.XServer;

public class GLRenderer {
    public final ViewTransformation viewTransformation = new ViewTransformation();
    private final View xServerView;
    private final XServer xServer;
    private boolean fullscreen = false;
    private boolean cursorVisible;
    /** 1 is off; 2 draws the X screen twice as large around the view's centre. */
    private float magnifierZoom = 1f;

    public GLRenderer(View xServerView, XServer xServer) {
        this.xServerView = xServerView;
        this.xServer = xServer;
        // No GL surface callback fires here, so the view's layout drives the transformation.
        xServerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                updateViewTransformation());
    }

    private void updateViewTransformation() {
        viewTransformation.update(xServerView.getWidth(), xServerView.getHeight(),
                xServer.screenInfo.width, xServer.screenInfo.height, magnifierZoom);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setCursorVisible(boolean cursorVisible) {
        this.cursorVisible = cursorVisible;
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }

    public float getMagnifierZoom() {
        return magnifierZoom;
    }

    public void setMagnifierZoom(float magnifierZoom) {
        this.magnifierZoom = magnifierZoom;
        updateViewTransformation();
        xServerView.invalidate();
    }
}
