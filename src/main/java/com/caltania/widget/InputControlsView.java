/*
 * Turns one binding and a down or up flag into a single X server injection: a pointer-button press
 * or release for MOUSE_ bindings, and a key press or release for all others. The view keeps no
 * state besides the server it was given, so every down needs a matching up from the caller, or the
 * key or button stays held.
 */
package com.caltania.widget;

import android.content.Context;
import android.view.View;

import com.caltania.inputcontrols.Binding;
import com.caltania.xserver.XServer;

/**
 * Hands the bindings of the on-screen controls to the X server as key and pointer-button events.
 */
public class InputControlsView extends View {
    private final XServer xServer;

    public InputControlsView(Context context, XServer xServer) {
        super(context);
        this.xServer = xServer;
    }

    /**
     * Presses (isActionDown) or releases the binding's key or mouse button. A wheel notch is a
     * press followed by a release of button 4 or 5.
     */
    public void handleInputEvent(Binding binding, boolean isActionDown) {
        // The same code field is read here as a pointer button and below as a keycode; isMouse
        // alone decides which.
        if (binding.isMouse()) {
            if (isActionDown) xServer.injectPointerButtonPress(binding.code);
            else xServer.injectPointerButtonRelease(binding.code);
        } else if (isActionDown) {
            xServer.injectKeyPress(binding.code);
        } else {
            xServer.injectKeyRelease(binding.code);
        }
    }
}
