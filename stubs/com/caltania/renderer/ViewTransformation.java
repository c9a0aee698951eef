/*
 * Stand-in (stubs/) for the renderer's view transformation, computed for real: the X screen is
 * scaled to fit the view keeping its proportions, times the magnifier zoom, and centred.
 */
package com.caltania.renderer;

public class ViewTransformation {
    /** Where the X screen's left and top edges stand in the view: the letterbox bars. */
    public int viewOffsetX;
    public int viewOffsetY;
    /** View pixels per X screen pixel. */
    public float aspect = 1f;

    /**
     * For example, a 1600x720 view showing a 1280x720 screen gives aspect 1 and offsets (160, 0);
     * with zoom 2, aspect 2 and offsets (-480, -360), so the view's centre still shows the screen's.
     */
    public void update(int outerWidth, int outerHeight, int innerWidth, int innerHeight, float zoom) {
        if (outerWidth <= 0 || outerHeight <= 0) return;
        aspect = Math.min((float) outerWidth / innerWidth, (float) outerHeight / innerHeight) * zoom;
        viewOffsetX = Math.round((outerWidth - innerWidth * aspect) * 0.5f);
        viewOffsetY = Math.round((outerHeight - innerHeight * aspect) * 0.5f);
    }
}
