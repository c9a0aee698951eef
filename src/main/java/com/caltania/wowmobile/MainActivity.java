/*
 * Builds the screen in onCreate around one XServer with a 1280x720 screen, which the renderer, the
 * input view and the overlay all share. The three views are stacked in a FrameLayout in order, so
 * the overlay is drawn last and gets touches first. The overlay gets three callbacks: open the
 * soft keyboard, toggle the magnifier, and open Bluetooth settings. onPause makes the overlay
 * release everything it holds. The package-private getters let MainActivityTest reach the shared
 * objects.
 */
package com.caltania.wowmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.caltania.renderer.GLRenderer;
import com.caltania.widget.InputControlsView;
import com.caltania.xserver.ScreenInfo;
import com.caltania.xserver.XServer;

/**
 * Shows the game's X screen full screen, with the touch overlay over it.
 */
public class MainActivity extends Activity {
    private XServer xServer;
    private GLRenderer renderer;
    private LatamTouchOverlayView overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The X screen size is fixed here. The renderer scales it to whatever size the view gets,
        // so a 1600x720 px view shows it with a 160 px bar on each side.
        xServer = new XServer(new ScreenInfo(1280, 720));
        View xServerView = new View(this);
        xServerView.setBackgroundColor(Color.BLACK);
        renderer = new GLRenderer(xServerView, xServer);
        InputControlsView input = new InputControlsView(this, xServer);

        // These lambdas read the overlay field only when they run. Building them before the
        // overlay exists works only because nothing runs them before the assignment below.
        Runnable keyboardOpener = () -> {
            overlay.requestFocus();
            // Focus is requested first so that the soft keyboard attaches to the overlay.
            getSystemService(InputMethodManager.class).showSoftInput(overlay, InputMethodManager.SHOW_FORCED);
        };
        Runnable magnifierOpener = () -> {
            // Zoom toggles between 1 (off) and 2. The renderer recomputes its view transformation,
            // and the overlay is invalidated so that it redraws.
            renderer.setMagnifierZoom(renderer.getMagnifierZoom() == 1f ? 2f : 1f);
            overlay.invalidate();
        };
        Runnable controlsOpener = () -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        overlay = new LatamTouchOverlayView(this, xServer, input, renderer, keyboardOpener, magnifierOpener, controlsOpener);

        FrameLayout root = new FrameLayout(this);
        // The order of addView sets the stacking: later views are drawn on top and hit-tested
        // first. The overlay, added with no params, gets FrameLayout's default match-parent size.
        root.addView(xServerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(input, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(overlay);
        setContentView(root);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the keys and buttons that fingers still hold, so none stays down in the X
        // server while the activity is paused; the last test checks this for the joystick's W.
        overlay.releaseAll();
    }

    /**
     * Package-private; used by MainActivityTest.
     */
    XServer getXServer() {
        return xServer;
    }

    GLRenderer getRenderer() {
        return renderer;
    }

    LatamTouchOverlayView getOverlay() {
        return overlay;
    }
}
