/*
 * Fixed table of the key and pointer-button codes the on-screen controls can send. Each constant
 * carries one int, and InputControlsView passes that int to the X server unchanged, as a keycode
 * or as a button number.
 */
package com.caltania.inputcontrols;

/**
 * What a control sends to the X server: a key, by its X keycode (standard PC keyboard), or a
 * mouse button, by its X pointer button (1 left, 3 right, 4 wheel up, 5 wheel down).
 */
public enum Binding {
    KEY_F1(67), KEY_F2(68), KEY_F3(69), KEY_F4(70), KEY_F5(71), KEY_F6(72),
    KEY_F7(73), KEY_F8(74), KEY_F9(75), KEY_F10(76), KEY_F11(95), KEY_F12(96),
    KEY_A(38), KEY_B(56), KEY_C(54), KEY_D(40), KEY_G(42), KEY_I(31), KEY_L(46), KEY_M(58),
    KEY_O(32), KEY_P(33), KEY_S(39), KEY_W(25), KEY_Z(52),
    KEY_ESC(9), KEY_TAB(23), KEY_SPACE(65), KEY_CTRL_L(37), KEY_SHIFT_L(50),
    MOUSE_LEFT_BUTTON(1), MOUSE_RIGHT_BUTTON(3), MOUSE_SCROLL_UP(4), MOUSE_SCROLL_DOWN(5);

    /** The X keycode of a key, or the X pointer button of a MOUSE_ binding. */
    public final int code;

    Binding(int code) {
        this.code = code;
    }

    /**
     * The answer comes from the constant's name, not its code. A new pointer-button constant is
     * treated as a button only if its name starts with MOUSE_; otherwise its code is sent as a
     * keycode.
     */
    public boolean isMouse() {
        return name().startsWith("MOUSE_");
    }
}
