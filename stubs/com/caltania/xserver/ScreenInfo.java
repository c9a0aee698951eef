/*
 * Stand-in (stubs/): the X server is not rebuilt here. This holds the X screen's size, given at
 * construction.
 */
package com.caltania.xserver;

public class ScreenInfo {
    public final int width;
    public final int height;

    public ScreenInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
