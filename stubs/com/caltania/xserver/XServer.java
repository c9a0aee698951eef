/*
 * Stand-in (stubs/): the X server is not rebuilt here. This keeps the input side's bookkeeping,
 * the pointer position and the keys and buttons held, and lists every event it receives in order.
 */
package com.caltania.xserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XServer {
    public final ScreenInfo screenInfo;
    private final Set<Integer> keysDown = new HashSet<>();
    private final Set<Integer> buttonsDown = new HashSet<>();
    private final List<String> events = new ArrayList<>();
    private int pointerX;
    private int pointerY;

    public XServer(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
    }

    /** Puts the pointer at (x, y), kept inside the screen. */
    public void injectPointerMove(int x, int y) {
        pointerX = Math.max(0, Math.min(screenInfo.width - 1, x));
        pointerY = Math.max(0, Math.min(screenInfo.height - 1, y));
        events.add("motion " + pointerX + "," + pointerY);
    }

    public void injectPointerMoveDelta(int dx, int dy) {
        injectPointerMove(pointerX + dx, pointerY + dy);
    }

    public void injectKeyPress(int keycode) {
        keysDown.add(keycode);
        events.add("key press " + keycode);
    }

    public void injectKeyRelease(int keycode) {
        keysDown.remove(keycode);
        events.add("key release " + keycode);
    }

    public void injectPointerButtonPress(int button) {
        buttonsDown.add(button);
        events.add("button press " + button);
    }

    public void injectPointerButtonRelease(int button) {
        buttonsDown.remove(button);
        events.add("button release " + button);
    }

    public boolean isKeyDown(int keycode) {
        return keysDown.contains(keycode);
    }

    public boolean isButtonDown(int button) {
        return buttonsDown.contains(button);
    }

    public int getPointerX() {
        return pointerX;
    }

    public int getPointerY() {
        return pointerY;
    }

    /** Every event received so far, oldest first, e.g. "key press 67" or "motion 800,360". */
    public List<String> getEvents() {
        return events;
    }
}
