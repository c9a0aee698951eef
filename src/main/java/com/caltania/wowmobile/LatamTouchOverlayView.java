/*
 * Draws a full-screen overlay of game controls and turns touches into key, mouse-button, wheel and
 * pointer events. The events go to an InputControlsView and an XServer. Each draw and each touch
 * event first calls layoutControls. That method rebuilds every control rectangle from the view
 * size and from the positions, sizes and flags saved in a SharedPreferences file, so a drag that
 * was saved shows on the next frame. A touch is routed by pointer id in a fixed order: the open
 * menu grid, the joystick, the utility buttons, and finally the camera, which moves the X cursor
 * and clicks on release. Per-pointer SparseArrays record what each finger pressed, so its release,
 * or releaseAll on cancel, sends the matching key-up events.
 */
package com.caltania.wowmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.caltania.inputcontrols.Binding;
import com.caltania.renderer.GLRenderer;
import com.caltania.renderer.ViewTransformation;
import com.caltania.widget.InputControlsView;
import com.caltania.xserver.XServer;

public final class LatamTouchOverlayView extends View {
    /**
     * Ordinals index utilityBounds. layoutControls sets PAGE, MAP, JUMP, ZOOM_IN and ZOOM_OUT to
     * null, and drawing and hit-testing skip null rectangles, so those five have no on-screen
     * button. ZOOM_IN and ZOOM_OUT are reached only through the "+" and "−" menu entries.
     */
    private enum Utility {
        PAGE, MAP, TARGET, JUMP, MENU, MOUSE, ATTACK, ZOOM_IN, ZOOM_OUT, FLY_UP, FLY_DOWN, INTERACT, INTERACT_TARGET, LOOT_LAST
    }

    /**
     * Twenty slot keys, which layoutControls places four to a row in five rows. onDraw highlights
     * a slot while its key is held by any pointer, found with containsBinding.
     */
    private static final Binding[] ACTION_KEYS = {
            Binding.KEY_F1, Binding.KEY_F2, Binding.KEY_F3, Binding.KEY_F4,
            Binding.KEY_F5, Binding.KEY_F6, Binding.KEY_F7, Binding.KEY_F8,
            Binding.KEY_F9, Binding.KEY_F10, Binding.KEY_F11, Binding.KEY_F12,
            Binding.KEY_F1, Binding.KEY_F2, Binding.KEY_F3, Binding.KEY_F4,
            Binding.KEY_F5, Binding.KEY_F6, Binding.KEY_F7, Binding.KEY_F8
    };
    /**
     * GOLD outlines every control, NAVY fills a button at rest and NAVY_PRESSED fills an active
     * one, such as an armed right click.
     */
    private static final int GOLD = Color.rgb(236, 188, 60);
    private static final int NAVY = Color.argb(214, 13, 35, 53);
    private static final int NAVY_PRESSED = Color.argb(242, 51, 88, 111);

    /**
     * The label picks both the icon drawn in drawGameMenuButton and any special action in
     * handleDown. An entry with no bindings sends no key: it runs its label-specific action, or
     * else opens the keyboard.
     */
    private static final class GameMenuItem {
        final String label;
        final Binding[] bindings;
        GameMenuItem(String label, Binding... bindings) {
            this.label = label;
            this.bindings = bindings;
        }
    }

    /**
     * Seventeen entries laid out row by row, three per row. That gives six rows, and the last row
     * holds two entries. The order here sets each entry's grid cell.
     */
    private static final GameMenuItem[] GAME_MENU = {
            new GameMenuItem("PERS", Binding.KEY_C),
            new GameMenuItem("HECH", Binding.KEY_P),
            new GameMenuItem("TAL", Binding.KEY_Z),
            new GameMenuItem("BOLS", Binding.KEY_B),
            new GameMenuItem("MAP", Binding.KEY_M),
            new GameMenuItem("MISI", Binding.KEY_L),
            new GameMenuItem("SOC", Binding.KEY_O),
            new GameMenuItem("MAZM", Binding.KEY_I),
            new GameMenuItem("PVP", Binding.KEY_G),
            new GameMenuItem("CHAT"),
            new GameMenuItem("LUPA"),
            new GameMenuItem("CONTROL"),
            new GameMenuItem("STICK"),
            new GameMenuItem("BARRA", Binding.KEY_F8),
            new GameMenuItem("+"),
            new GameMenuItem("−"),
            new GameMenuItem("SALIR", Binding.KEY_ESC)
    };
    private final XServer xServer;
    private final InputControlsView input;
    private final GLRenderer renderer;
    /**
     * Callbacks run from the CHAT (any unbound entry), LUPA and CONTROL menu entries. The view
     * only invokes them.
     */
    private final Runnable keyboardOpener;
    private final Runnable magnifierOpener;
    private final Runnable controlsOpener;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These arrays are refilled on every layoutControls pass. A null in utilityBounds means the
     * control is hidden and cannot be touched.
     */
    private final RectF[] actionBounds = new RectF[ACTION_KEYS.length];
    private final RectF[] utilityBounds = new RectF[Utility.values().length];
    private final RectF[] menuBounds = new RectF[GAME_MENU.length];
    /**
     * Keys each pointer is holding, keyed by pointer id. When that pointer lifts, handleUp
     * releases exactly these keys, and containsBinding scans them to highlight action slots.
     */
    private final SparseArray<Binding[]> pressedBindings = new SparseArray<>();
    /**
     * Utility pressed by each pointer through pressUtility. A PAGE entry flips actionPage when its
     * pointer lifts.
     */
    private final SparseArray<Utility> pressedUtilities = new SparseArray<>();
    /**
     * State of each finger that landed outside every control, used for cursor moves, taps and
     * long-press holds.
     */
    private final SparseArray<PointerState> cameraPointers = new SparseArray<>();
    private final SharedPreferences layoutPreferences;
    /**
     * Held state of up, right, down and left, in that order, which setMovement maps to W, D, S and
     * A.
     */
    private final boolean[] movement = new boolean[4];
    private final RectF joystickBounds = new RectF();
    private int actionPage = 0;
    private int shiftedActionHolds = 0;
    private boolean mouseMode = false;
    /**
     * A value of -1 means no finger owns the joystick. Only one pointer can own it at a time.
     */
    private int joystickPointerId = -1;
    private float density;
    /**
     * While this is on, a touch on the joystick drags it to a new saved position instead of
     * sending movement keys.
     */
    private boolean joystickEditMode;
    private float joystickDragOffsetX;
    private float joystickDragOffsetY;
    /**
     * When armed in touch mode, the next untouched camera tap sends a right click instead of a
     * left one and then disarms.
     */
    private boolean rightClickArmed;
    private long lastTapAt;
    /**
     * Start of the 2-second auto-hide countdown. It is set to construction time, so the joystick
     * shows for at least 2 s at start-up.
     */
    private long joystickLastUsed = SystemClock.uptimeMillis();
    private int menuPointerId = -1;
    /**
     * Menu button position as a fraction of view width and height. A value of -1 means none is
     * saved, and layoutControls then places the button just above the joystick. These fields
     * change on every drag step but are written to preferences only when the drag ends.
     */
    private float menuXPercent = -1f;
    private float menuYPercent = -1f;
    private float menuLastX;
    private float menuLastY;
    private float menuDownX;
    private float menuDownY;
    private long menuDownAt;
    private boolean menuDragging;
    private boolean menuExpanded;
    /**
     * Tracks the one draggable utility button a finger is on. While it is set, touches on other
     * draggable buttons are ignored.
     */
    private int movableUtilityPointerId = -1;
    private Utility movableUtility;
    private float utilityLastX;
    private float utilityDownX;
    private float utilityLastY;
    private float utilityDownY;
    private long utilityDownAt;
    private boolean utilityDragging;

    public LatamTouchOverlayView(Context context, XServer xServer, InputControlsView input, GLRenderer renderer,
                                 Runnable keyboardOpener, Runnable magnifierOpener, Runnable controlsOpener) {
        super(context);
        this.xServer = xServer;
        this.input = input;
        this.renderer = renderer;
        this.keyboardOpener = keyboardOpener;
        this.magnifierOpener = magnifierOpener;
        this.controlsOpener = controlsOpener;
        // This file stores joystick position, scale and style flags, each utility button's
        // position and the menu position. Positions are stored as fractions of the view size, so
        // they survive a change of resolution.
        layoutPreferences = context.getSharedPreferences("latam_touch_layout", Context.MODE_PRIVATE);
        // The menu position is read once here. After that it lives in the fields and is saved
        // again in handleUp.
        menuXPercent = layoutPreferences.getFloat("menu_x_percent", -1f);
        menuYPercent = layoutPreferences.getFloat("menu_y_percent", -1f);
        density = getResources().getDisplayMetrics().density;
        setClickable(true);
        setFocusable(true);
        // The overlay covers the whole parent, so it receives every touch.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.TRANSPARENT);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        // 1.5 dp is the base stroke width. Each drawing helper that changes it sets it back to
        // this value.
        strokePaint.setStrokeWidth(dp(1.5f));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /**
     * Turns density-independent pixels into pixels. For example, dp(6) is 18 px at density 3.
     */
    private float dp(float value) {
        return value * density;
    }

    /**
     * Recomputes all control rectangles from the current view size and saved preferences. It is
     * called before every draw and every touch, so rectangles always match the latest saved drags.
     */
    private void layoutControls() {
        float w = getWidth();
        float h = getHeight();
        // Before the view is measured nothing is computed, and the bounds arrays keep their old
        // values, which are null at first.
        if (w <= 0 || h <= 0) return;

        float buttonW = w * 0.050f;
        float actionGap = dp(18);
        float actionRight = w * 0.957f;
        // The slots run right to left and bottom up. Index 0 is centred at 95.7% of width and 91%
        // of height. Index 5 is row 1, column 1, centred at 0.957w − 0.056w = 0.901w and 0.91h −
        // 0.12h = 0.79h.
        for (int i = 0; i < actionBounds.length; i++) {
            int row = i / 4;
            int col = i % 4;
            float cx = actionRight - (col * w * 0.056f);
            float cy = h * (0.910f - row * 0.120f);
            actionBounds[i] = new RectF(cx - buttonW * 0.5f, cy - buttonW * 0.5f, cx + buttonW * 0.5f, cy + buttonW * 0.5f);
        }

        // The size is 25% of width clamped to 145–168 dp, times the saved scale, then capped at
        // 80% of the shorter side. At width 2400 px and density 3: 600 is clamped to 504, and a
        // scale of 1.2 gives 604.8, which stays under the cap of 864 for a height of 1080.
        float joy = Math.max(dp(145), Math.min(dp(168), w * 0.250f)) * layoutPreferences.getFloat("joystick_scale", 1f);
        joy = Math.min(joy, Math.min(w, h) * 0.80f);
        // A saved fraction is multiplied by the view size. The -1 default means none is saved, and
        // then the left edge sits 18 dp plus 4.5% of width in, and the bottom edge sits 18 dp plus
        // 15% of height above the bottom.
        float joyX = layoutPreferences.getFloat("joystick_x", -1f);
        float joyY = layoutPreferences.getFloat("joystick_y", -1f);
        if (joyX < 0f) joyX = actionGap + w * 0.045f;
        else joyX *= w;
        if (joyY < 0f) joyY = h - actionGap - joy - h * 0.15f;
        else joyY *= h;
        // Clamping keeps the whole square on screen even if a saved fraction came from a larger
        // scale or a different view size.
        joyX = Math.max(0f, Math.min(w - joy, joyX));
        joyY = Math.max(0f, Math.min(h - joy, joyY));
        joystickBounds.set(joyX, joyY, joyX + joy, joyY + joy);

        // The base utility button size is 6% of width, clamped to 34–40 dp.
        float base = Math.max(dp(34), Math.min(dp(40), w * 0.060f));
        float gap = dp(6);
        // PAGE y MAP quedan ocultos.
        utilityBounds[Utility.PAGE.ordinal()] = null;
        utilityBounds[Utility.MAP.ordinal()] = null;
        float bottomY = h - actionGap - base;
        float centerX = w * 0.50f;
        float mouseBase = base * 1.05f;
        // MOUSE is centred horizontally, 5% larger than the base and raised by 18% of its size.
        // TARGET sits to its left and ATTACK to its right with a double gap. A saved position
        // overrides each of these defaults.
        placeMovableUtility(Utility.MOUSE, centerX - mouseBase * 0.50f, bottomY - mouseBase * 0.18f, mouseBase, mouseBase);
        placeMovableUtility(Utility.TARGET, centerX - (base * 1.50f) - gap, bottomY, base, base);
        utilityBounds[Utility.JUMP.ordinal()] = null;
        placeMovableUtility(Utility.ATTACK, centerX + (base * 1.50f) + gap * 2f, bottomY, base, base);

        // ZOOM_IN y ZOOM_OUT solo se activan desde el menú.
        utilityBounds[Utility.ZOOM_IN.ordinal()] = null;
        utilityBounds[Utility.ZOOM_OUT.ordinal()] = null;

        // Botones arrastrables: la posición guardada tiene prioridad sobre la predeterminada.
        placeMovableUtility(Utility.FLY_UP, w * 0.82f, h * 0.57f, base, base);
        placeMovableUtility(Utility.FLY_DOWN, w * 0.82f, h * 0.57f + base + gap, base, base);
        placeMovableUtility(Utility.INTERACT, w * 0.88f, h * 0.48f, base, base);
        placeMovableUtility(Utility.INTERACT_TARGET, w * 0.76f, h * 0.48f, base, base);
        placeMovableUtility(Utility.LOOT_LAST, w * 0.70f, h * 0.59f, base, base);

        // The default menu spot is left-aligned with the joystick and one base size plus a gap
        // above the joystick's top edge. A saved fraction replaces it, and the result is clamped
        // on screen.
        float menuBase = base * 1.05f;
        float defaultMenuX = joyX;
        float defaultMenuY = joyY - gap - base;
        float menuX = menuXPercent < 0 ? defaultMenuX : menuXPercent * w;
        float menuY = menuYPercent < 0 ? defaultMenuY : menuYPercent * h;
        menuX = Math.max(0, Math.min(w - menuBase, menuX));
        menuY = Math.max(0, Math.min(h - menuBase, menuY));
        setUtilityBounds(Utility.MENU, menuX, menuY, menuBase);

        // Menú plegable con 3 columnas.
        float menuButton = Math.max(dp(42), Math.min(dp(50), w * 0.075f));
        float menuGap = dp(6);
        int columns = 3;
        // Ceiling division: 17 entries over 3 columns gives 6 rows.
        int rows = (GAME_MENU.length + columns - 1) / columns;
        float availableMenuHeight = h - menuBase - ((rows + 1) * menuGap);
        float maxMenuButton = availableMenuHeight / rows;
        menuButton = Math.max(1f, Math.min(menuButton, maxMenuButton));

        float gridW = columns * menuButton + (columns - 1) * menuGap;
        float gridH = rows * menuButton + (rows - 1) * menuGap;
        // By default the grid is left-aligned with the menu button, and shifted left if it would
        // run past the right edge.
        float gridX = Math.max(0, Math.min(w - gridW, menuX));
        float gridY;
        // The grid tries four placements in order: above the button, below it, beside it to the
        // right, beside it to the left. If none fits, it pins to the bottom. With the sizes above,
        // the grid is 6·138 + 5·18 = 918 px tall, so it opens upward only if menuY is at least
        // 936.
        if (menuY >= gridH + menuGap) {
            // Se ubica arriba del botón MENU cuando hay espacio libre.
            gridY = menuY - menuGap - gridH;
        } else if (menuY + menuBase + menuGap + gridH <= h) {
            // Si no cabe arriba, abre hacia abajo.
            gridY = menuY + menuBase + menuGap;
        } else {
            // Si no cabe ni arriba ni abajo, se abre junto a un costado libre.
            gridY = Math.max(0, Math.min(h - gridH, menuY));
            // Side placement replaces the earlier clamped gridX. The vertical position stays
            // clamped near the button.
            if (menuX + menuBase + menuGap + gridW <= w) {
                gridX = menuX + menuBase + menuGap;
            } else if (menuX >= gridW + menuGap) {
                gridX = menuX - menuGap - gridW;
            } else {
                // Sin espacio a los costados: alinear abajo.
                gridY = Math.max(0, h - gridH);
            }
        }
        // Row-major cells: entry i sits in row i/3 and column i%3. For example, entry 13 is row 4,
        // column 1.
        for (int i = 0; i < GAME_MENU.length; i++) {
            int row = i / columns;
            int col = i % columns;
            float x = gridX + col * (menuButton + menuGap);
            float y = gridY + row * (menuButton + menuGap);
            menuBounds[i] = new RectF(x, y, x + menuButton, y + menuButton);
        }
    }

    /**
     * Square shortcut for the width-and-height overload below.
     */
    private void setUtilityBounds(Utility utility, float x, float y, float size) {
        setUtilityBounds(utility, x, y, size, size);
    }

    private void setUtilityBounds(Utility utility, float x, float y, float width, float height) {
        utilityBounds[utility.ordinal()] = new RectF(x, y, x + width, y + height);
    }

    /**
     * Reads utility_<NAME>_x and utility_<NAME>_y, which handleMove writes as fractions of the
     * view size. A missing or negative value falls back to the given pixel default. Either way the
     * button is clamped to stay fully inside the view.
     */
    private void placeMovableUtility(Utility utility, float defaultX, float defaultY, float baseW, float baseH) {
        float x = layoutPreferences.getFloat("utility_" + utility.name() + "_x", -1f);
        float y = layoutPreferences.getFloat("utility_" + utility.name() + "_y", -1f);
        if (x < 0f) x = defaultX;
        else x *= getWidth();
        if (y < 0f) y = defaultY;
        else y *= getHeight();
        x = Math.max(0, Math.min(getWidth() - baseW, x));
        y = Math.max(0, Math.min(getHeight() - baseH, y));
        setUtilityBounds(utility, x, y, baseW, baseH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutControls();
        if (getWidth() == 0 || getHeight() == 0) return;
        drawJoystick(canvas);

        for (int i = 0; i < actionBounds.length; i++) {
            // A slot lights up while any pointer holds its key.
            boolean active = containsBinding(ACTION_KEYS[i]);
            drawAbilityButton(canvas, actionBounds[i], "", active, false);
        }

        // The MOUSE label shows the current mode: free (relative) or touch (absolute).
        drawButton(canvas, utilityBounds[Utility.MOUSE.ordinal()], mouseMode ? "LIBRE" : "TACTIL", false);
        drawUtilityIcon(canvas, utilityBounds[Utility.TARGET.ordinal()], "target");
        drawUtilityIcon(canvas, utilityBounds[Utility.JUMP.ordinal()], "jump");
        drawUtilityIcon(canvas, utilityBounds[Utility.ATTACK.ordinal()], "attack");
        drawButton(canvas, utilityBounds[Utility.FLY_UP.ordinal()], "↑", false);
        drawButton(canvas, utilityBounds[Utility.FLY_DOWN.ordinal()], "↓", false);
        drawButton(canvas, utilityBounds[Utility.INTERACT_TARGET.ordinal()], "MISIONES", false);
        // INTERACT is drawn pressed while a right click is armed.
        drawButton(canvas, utilityBounds[Utility.INTERACT.ordinal()], "CLIC DER", rightClickArmed);
        drawButton(canvas, utilityBounds[Utility.LOOT_LAST.ordinal()], "BOTÍN", false);
        drawButton(canvas, utilityBounds[Utility.MENU.ordinal()], menuExpanded ? "X" : "MENU", false);

        if (menuExpanded) {
            for (int i = 0; i < GAME_MENU.length; i++) drawGameMenuButton(canvas, menuBounds[i], GAME_MENU[i]);
        }
    }

    /**
     * Two styles chosen by the joystick_dpad preference: a rounded square with four arrow glyphs,
     * or a circle whose knob shifts toward the held directions.
     */
    private void drawJoystick(Canvas canvas) {
        // Con ocultado automático, el joystick desaparece tras 2 segundos sin uso.
        if (!joystickEditMode && layoutPreferences.getBoolean("joystick_auto_hide", false)
                && joystickPointerId == -1 && SystemClock.uptimeMillis() - joystickLastUsed >= 2000) return;
        float cx = joystickBounds.centerX();
        float cy = joystickBounds.centerY();
        float r = joystickBounds.width() * 0.5f;
        if (layoutPreferences.getBoolean("joystick_dpad", false)) {
            fillPaint.setColor(Color.argb(170, 8, 25, 39));
            canvas.drawRoundRect(joystickBounds, dp(18), dp(18), fillPaint);
            strokePaint.setColor(GOLD);
            canvas.drawRoundRect(joystickBounds, dp(18), dp(18), strokePaint);
            textPaint.setColor(GOLD);
            textPaint.setTextSize(r * 0.55f);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Shifting by half of ascent plus descent centres each glyph vertically on its point.
            float baseline = -(metrics.ascent + metrics.descent) * 0.5f;
            canvas.drawText("▲", cx, cy - r * 0.58f + baseline, textPaint);
            canvas.drawText("▼", cx, cy + r * 0.58f + baseline, textPaint);
            canvas.drawText("◀", cx - r * 0.58f, cy + baseline, textPaint);
            canvas.drawText("▶", cx + r * 0.58f, cy + baseline, textPaint);
            // textPaint is shared with button labels, so the white default is restored.
            textPaint.setColor(Color.WHITE);
            return;
        }
        fillPaint.setColor(Color.argb(130, 8, 25, 39));
        canvas.drawCircle(cx, cy, r, fillPaint);
        strokePaint.setColor(GOLD);
        canvas.drawCircle(cx, cy, r, strokePaint);
        // Each held direction shifts the knob 0.55 radius along its axis, and opposite directions
        // cancel. Up plus right puts the knob centre at (+0.55r, −0.55r).
        float x = (movement[1] ? 0.55f : 0f) - (movement[3] ? 0.55f : 0f);
        float y = (movement[2] ? 0.55f : 0f) - (movement[0] ? 0.55f : 0f);
        fillPaint.setColor(Color.argb(190, 50, 112, 145));
        canvas.drawCircle(cx + x * r, cy + y * r, r * 0.36f, fillPaint);
        strokePaint.setColor(Color.WHITE);
        canvas.drawCircle(cx + x * r, cy + y * r, r * 0.36f, strokePaint);
    }

    /**
     * The label size is 22% of the height for labels over three characters, 25% for exactly three
     * and 36% otherwise. It is then scaled down to fit 86% of the width. For example, a 150 px
     * wide label in a 120 px button is limited to 103.2 px, so the size is multiplied by 0.688.
     */
    private void drawButton(Canvas canvas, RectF rect, String label, boolean active) {
        if (rect == null) return;
        fillPaint.setColor(active ? NAVY_PRESSED : NAVY);
        canvas.drawRoundRect(rect, dp(10), dp(10), fillPaint);
        strokePaint.setColor(GOLD);
        canvas.drawRoundRect(rect, dp(10), dp(10), strokePaint);
        textPaint.setTextSize(rect.height() * (label.length() > 3 ? 0.22f : label.length() > 2 ? 0.25f : 0.36f));
        float maxWidth = rect.width() * 0.86f;
        float measured = textPaint.measureText(label);
        if (measured > maxWidth) textPaint.setTextSize(textPaint.getTextSize() * maxWidth / measured);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // This baseline centres the text vertically, using the same ascent and descent offset as
        // the joystick glyphs.
        float baseline = rect.centerY() - (metrics.ascent + metrics.descent) * 0.5f;
        canvas.drawText(label, rect.centerX(), baseline, textPaint);
    }

    /**
     * Draws a blank button and then a gold glyph: a crosshair for "target", an arrow over a bar
     * for "jump", and crossed lines for any other kind.
     */
    private void drawUtilityIcon(Canvas canvas, RectF rect, String kind) {
        if (rect == null) return;
        drawButton(canvas, rect, "", false);
        float cx = rect.centerX();
        float cy = rect.centerY();
        float r = rect.width() * 0.26f;
        strokePaint.setColor(GOLD);
        // The icon stroke is made thicker for the glyph and set back to 1.5 dp at the end, because
        // strokePaint is shared.
        strokePaint.setStrokeWidth(dp(2f));
        if (kind.equals("target")) {
            canvas.drawCircle(cx, cy, r * 0.65f, strokePaint);
            canvas.drawLine(cx - r, cy, cx + r, cy, strokePaint);
            canvas.drawLine(cx, cy - r, cx, cy + r, strokePaint);
        } else if (kind.equals("jump")) {
            canvas.drawLine(cx, cy + r * 0.65f, cx, cy - r * 0.70f, strokePaint);
            canvas.drawLine(cx, cy - r * 0.70f, cx - r * 0.55f, cy - r * 0.10f, strokePaint);
            canvas.drawLine(cx, cy - r * 0.70f, cx + r * 0.55f, cy - r * 0.10f, strokePaint);
            canvas.drawLine(cx - r * 0.65f, cy + r * 0.70f, cx + r * 0.65f, cy + r * 0.70f, strokePaint);
        } else {
            canvas.drawLine(cx - r * 0.70f, cy - r * 0.70f, cx + r * 0.70f, cy + r * 0.70f, strokePaint);
            canvas.drawLine(cx + r * 0.70f, cy - r * 0.70f, cx - r * 0.70f, cy + r * 0.70f, strokePaint);
            canvas.drawLine(cx - r * 0.85f, cy + r * 0.35f, cx - r * 0.35f, cy + r * 0.85f, strokePaint);
            canvas.drawLine(cx + r * 0.85f, cy + r * 0.35f, cx + r * 0.35f, cy + r * 0.85f, strokePaint);
        }
        strokePaint.setStrokeWidth(dp(1.5f));
    }

    /**
     * Draws a translucent disc inscribed in the rectangle when active, and nothing otherwise.
     */
    private void drawAbilityButton(Canvas canvas, RectF rect, String number, boolean active, boolean uppercase) {
        if (rect == null) return;
        float r = Math.min(rect.width(), rect.height()) * 0.5f;
        if (active) {
            fillPaint.setColor(Color.argb(90, 51, 88, 111));
            canvas.drawCircle(rect.centerX(), rect.centerY(), r, fillPaint);
        }
    }

    /**
     * Draws a round navy button with a gold ring and an icon chosen by the label. s is the icon
     * half-size, 62% of the radius, so every icon scales with the cell.
     */
    private void drawGameMenuButton(Canvas canvas, RectF rect, GameMenuItem item) {
        if (rect == null) return;
        float radius = Math.min(rect.width(), rect.height()) * 0.5f;
        float cx = rect.centerX();
        float cy = rect.centerY();
        float s = radius * 0.62f;

        // Botón principal oscuro #0d2335 con borde dorado #ecbc3c.
        fillPaint.setColor(NAVY);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        strokePaint.setColor(GOLD);
        strokePaint.setStrokeWidth(dp(1.6f));
        canvas.drawCircle(cx, cy, radius, strokePaint);
        strokePaint.setStrokeWidth(dp(2f));
        // Round caps and joins are used only for the icons. The block after the switch sets
        // strokePaint back to butt caps, miter joins and 1.5 dp for the other drawing methods.
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(Color.WHITE);
        // Gold fill is used for the solid parts of icons, and white stroke for any case that does
        // not set its own colour.
        fillPaint.setColor(GOLD);

        // STICK, "+" and "−" have no case here, so they reach default and are drawn as text.
        switch (item.label) {
            case "PERS":
                canvas.drawCircle(cx, cy - s * 0.33f, s * 0.30f, fillPaint);
                canvas.drawRoundRect(new RectF(cx - s * 0.62f, cy + s * 0.04f, cx + s * 0.62f, cy + s * 0.62f), s * 0.28f, s * 0.28f, fillPaint);
                break;
            case "HECH":
                strokePaint.setColor(GOLD);
                canvas.drawRoundRect(new RectF(cx - s * 0.78f, cy - s * 0.66f, cx + s * 0.78f, cy + s * 0.66f), s * 0.10f, s * 0.10f, strokePaint);
                canvas.drawLine(cx, cy - s * 0.58f, cx, cy + s * 0.58f, strokePaint);
                canvas.drawLine(cx - s * 0.55f, cy - s * 0.28f, cx - s * 0.16f, cy - s * 0.28f, strokePaint);
                canvas.drawLine(cx + s * 0.16f, cy - s * 0.28f, cx + s * 0.55f, cy - s * 0.28f, strokePaint);
                canvas.drawLine(cx - s * 0.55f, cy + s * 0.12f, cx - s * 0.16f, cy + s * 0.12f, strokePaint);
                canvas.drawLine(cx + s * 0.16f, cy + s * 0.12f, cx + s * 0.55f, cy + s * 0.12f, strokePaint);
                break;
            case "TAL":
                strokePaint.setColor(GOLD);
                canvas.drawLine(cx, cy - s * 0.48f, cx - s * 0.52f, cy + s * 0.42f, strokePaint);
                canvas.drawLine(cx, cy - s * 0.48f, cx + s * 0.52f, cy + s * 0.42f, strokePaint);
                canvas.drawCircle(cx, cy - s * 0.48f, s * 0.19f, fillPaint);
                canvas.drawCircle(cx - s * 0.52f, cy + s * 0.42f, s * 0.19f, fillPaint);
                canvas.drawCircle(cx + s * 0.52f, cy + s * 0.42f, s * 0.19f, fillPaint);
                break;
            case "BOLS":
                strokePaint.setColor(GOLD);
                canvas.drawRoundRect(new RectF(cx - s * 0.64f, cy - s * 0.30f, cx + s * 0.64f, cy + s * 0.66f), s * 0.14f, s * 0.14f, strokePaint);
                // The arc starts at 185° and sweeps 170° clockwise, which traces the upper half of
                // the small oval as a handle.
                canvas.drawArc(new RectF(cx - s * 0.34f, cy - s * 0.62f, cx + s * 0.34f, cy), 185, 170, false, strokePaint);
                canvas.drawCircle(cx, cy + s * 0.18f, s * 0.08f, fillPaint);
                break;
            case "MAP":
                strokePaint.setColor(GOLD);
                Path map = new Path();
                map.moveTo(cx - s * 0.75f, cy - s * 0.58f);
                map.lineTo(cx - s * 0.25f, cy - s * 0.74f);
                map.lineTo(cx + s * 0.25f, cy - s * 0.50f);
                map.lineTo(cx + s * 0.75f, cy - s * 0.67f);
                map.lineTo(cx + s * 0.75f, cy + s * 0.58f);
                map.lineTo(cx + s * 0.25f, cy + s * 0.74f);
                map.lineTo(cx - s * 0.25f, cy + s * 0.50f);
                map.lineTo(cx - s * 0.75f, cy + s * 0.67f);
                map.close();
                canvas.drawPath(map, strokePaint);
                canvas.drawLine(cx - s * 0.25f, cy - s * 0.74f, cx - s * 0.25f, cy + s * 0.50f, strokePaint);
                canvas.drawLine(cx + s * 0.25f, cy - s * 0.50f, cx + s * 0.25f, cy + s * 0.74f, strokePaint);
                break;
            case "MISI":
                strokePaint.setColor(GOLD);
                canvas.drawRoundRect(new RectF(cx - s * 0.56f, cy - s * 0.62f, cx + s * 0.56f, cy + s * 0.62f), s * 0.17f, s * 0.17f, strokePaint);
                for (int i = 0; i < 3; i++) {
                    float y = cy - s * 0.24f + i * s * 0.30f;
                    canvas.drawLine(cx - s * 0.30f, y, cx + s * 0.30f, y, strokePaint);
                }
                break;
            case "SOC":
                canvas.drawCircle(cx - s * 0.28f, cy - s * 0.27f, s * 0.23f, fillPaint);
                canvas.drawCircle(cx + s * 0.34f, cy - s * 0.18f, s * 0.18f, fillPaint);
                canvas.drawRoundRect(new RectF(cx - s * 0.68f, cy + s * 0.03f, cx + s * 0.12f, cy + s * 0.60f), s * 0.25f, s * 0.25f, fillPaint);
                canvas.drawRoundRect(new RectF(cx + s * 0.02f, cy + s * 0.12f, cx + s * 0.68f, cy + s * 0.60f), s * 0.22f, s * 0.22f, fillPaint);
                break;
            case "MAZM":
                strokePaint.setColor(GOLD);
                canvas.drawOval(new RectF(cx - s * 0.78f, cy - s * 0.43f, cx + s * 0.78f, cy + s * 0.43f), strokePaint);
                canvas.drawCircle(cx, cy, s * 0.24f, fillPaint);
                break;
            case "PVP":
                strokePaint.setColor(GOLD);
                canvas.drawLine(cx - s * 0.62f, cy + s * 0.64f, cx + s * 0.62f, cy - s * 0.64f, strokePaint);
                canvas.drawLine(cx + s * 0.62f, cy + s * 0.64f, cx - s * 0.62f, cy - s * 0.64f, strokePaint);
                canvas.drawLine(cx - s * 0.72f, cy + s * 0.28f, cx - s * 0.25f, cy + s * 0.75f, strokePaint);
                canvas.drawLine(cx + s * 0.72f, cy + s * 0.28f, cx + s * 0.25f, cy + s * 0.75f, strokePaint);
                break;
            case "BARRA":
                strokePaint.setColor(GOLD);
                for (int row = 0; row < 2; row++)
                    for (int col = 0; col < 2; col++) {
                        float left = cx - s * 0.70f + col * s * 0.75f;
                        float top = cy - s * 0.70f + row * s * 0.75f;
                        canvas.drawRoundRect(new RectF(left, top, left + s * 0.60f, top + s * 0.60f), s * 0.08f, s * 0.08f, strokePaint);
                    }
                break;
            case "LUPA":
                strokePaint.setColor(GOLD);
                canvas.drawCircle(cx - s * 0.15f, cy - s * 0.15f, s * 0.43f, strokePaint);
                canvas.drawLine(cx + s * 0.17f, cy + s * 0.17f, cx + s * 0.65f, cy + s * 0.65f, strokePaint);
                break;
            case "CHAT":
                strokePaint.setColor(GOLD);
                canvas.drawRoundRect(new RectF(cx - s * 0.76f, cy - s * 0.52f, cx + s * 0.76f, cy + s * 0.52f), s * 0.12f, s * 0.12f, strokePaint);
                for (int row = 0; row < 2; row++)
                    for (int col = 0; col < 4; col++) {
                        float x = cx - s * 0.47f + col * s * 0.31f;
                        float y = cy - s * 0.20f + row * s * 0.30f;
                        canvas.drawCircle(x, y, s * 0.07f, fillPaint);
                    }
                canvas.drawLine(cx - s * 0.42f, cy + s * 0.33f, cx + s * 0.42f, cy + s * 0.33f, strokePaint);
                break;
            case "CONTROL":
                strokePaint.setColor(GOLD);
                canvas.drawRoundRect(new RectF(cx - s * 0.78f, cy - s * 0.46f, cx + s * 0.78f, cy + s * 0.46f), s * 0.30f, s * 0.30f, strokePaint);
                canvas.drawLine(cx - s * 0.50f, cy, cx - s * 0.15f, cy, strokePaint);
                canvas.drawLine(cx - s * 0.325f, cy - s * 0.18f, cx - s * 0.325f, cy + s * 0.18f, strokePaint);
                canvas.drawCircle(cx + s * 0.30f, cy - s * 0.13f, s * 0.08f, fillPaint);
                canvas.drawCircle(cx + s * 0.50f, cy + s * 0.13f, s * 0.08f, fillPaint);
                break;
            case "SALIR":
                strokePaint.setColor(GOLD);
                canvas.drawLine(cx - s * 0.52f, cy - s * 0.52f, cx + s * 0.52f, cy + s * 0.52f, strokePaint);
                canvas.drawLine(cx + s * 0.52f, cy - s * 0.52f, cx - s * 0.52f, cy + s * 0.52f, strokePaint);
                break;
            // The text is 30% of the cell height and centred like drawButton's labels.
            default:
                textPaint.setTextSize(rect.height() * 0.30f);
                Paint.FontMetrics metrics = textPaint.getFontMetrics();
                canvas.drawText(item.label, cx, cy - (metrics.ascent + metrics.descent) * 0.5f, textPaint);
                break;
        }
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setStrokeWidth(dp(1.5f));
    }

    /**
     * Searches every pointer's held keys by identity. It returns true if any pointer holds the
     * key.
     */
    private boolean containsBinding(Binding binding) {
        for (int i = 0; i < pressedBindings.size(); i++) {
            Binding[] bindings = pressedBindings.valueAt(i);
            for (Binding item : bindings) if (item == binding) return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        layoutControls();
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                handleDown(pointerId, event.getX(actionIndex), event.getY(actionIndex));
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    handleMove(event.getPointerId(i), event.getX(i), event.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                handleUp(pointerId);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture sends no UP events, so everything held is released here.
                releaseAll();
                break;
        }
        return true;
    }

    /**
     * Priority order: the open menu grid, then the joystick, then utility buttons, then the
     * camera. The first match consumes the touch.
     */
    private void handleDown(int pointerId, float x, float y) {
        if (menuExpanded) {
            // Choosing an entry leaves the menu open. A key-bound entry stays held until this same
            // pointer lifts, because handleUp releases pressedBindings for it.
            for (int i = 0; i < menuBounds.length; i++) {
                if (menuBounds[i].contains(x, y)) {
                    GameMenuItem item = GAME_MENU[i];
                    Log.i("LatamTouch", "menu=" + item.label + " touch=" + Math.round(x) + "," + Math.round(y));
                    if (item.label.equals("STICK")) showJoystickOptions();
                    else if (item.label.equals("+")) activateMovableUtility(Utility.ZOOM_IN);
                    else if (item.label.equals("−")) activateMovableUtility(Utility.ZOOM_OUT);
                    else if (item.label.equals("LUPA")) magnifierOpener.run();
                    else if (item.label.equals("CONTROL")) controlsOpener.run();
                    else if (item.bindings.length == 0) keyboardOpener.run();
                    else pressBindings(pointerId, item.bindings);
                    return;
                }
            }
        }

        // The joystick is taken only if no other finger owns it. A second finger on it falls
        // through to the buttons or the camera.
        if (joystickBounds.contains(x, y) && joystickPointerId == -1) {
            joystickPointerId = pointerId;
            if (joystickEditMode) {
                // The grab offset lets the square follow the finger in edit mode without its
                // corner jumping to the touch point.
                joystickDragOffsetX = x - joystickBounds.left;
                joystickDragOffsetY = y - joystickBounds.top;
            } else {
                updateJoystick(x, y);
            }
            return;
        }

        for (Utility utility : Utility.values()) {
            RectF rect = utilityBounds[utility.ordinal()];
            if (rect != null && rect.contains(x, y)) {
                // Tap or drag on the menu button is decided later. handleMove starts a drag, and
                // handleUp toggles the menu if there was no drag.
                if (utility == Utility.MENU) {
                    menuPointerId = pointerId;
                    menuLastX = x;
                    menuLastY = y;
                    menuDownX = x;
                    menuDownY = y;
                    menuDownAt = SystemClock.uptimeMillis();
                    menuDragging = false;
                    return;
                }
                if (utility == Utility.MOUSE || utility == Utility.TARGET || utility == Utility.JUMP
                        || utility == Utility.ATTACK || utility == Utility.ZOOM_IN
                        || utility == Utility.ZOOM_OUT || utility == Utility.FLY_UP
                        || utility == Utility.FLY_DOWN || utility == Utility.INTERACT
                        || utility == Utility.INTERACT_TARGET || utility == Utility.LOOT_LAST) {
                    // While one draggable button is held, a touch on another is dropped completely
                    // and does not reach the camera.
                    if (movableUtilityPointerId != -1) return;
                    movableUtilityPointerId = pointerId;
                    movableUtility = utility;
                    utilityLastX = x;
                    utilityDownX = x;
                    utilityLastY = y;
                    utilityDownY = y;
                    utilityDownAt = SystemClock.uptimeMillis();
                    utilityDragging = false;
                    // Fly buttons press F9 or F10 at once and hold it until release. The other
                    // draggable buttons act on release, and only if they were not dragged.
                    if (utility == Utility.FLY_UP || utility == Utility.FLY_DOWN)
                        pressBinding(pointerId, utility == Utility.FLY_UP ? Binding.KEY_F9 : Binding.KEY_F10);
                    return;
                }
                pressUtility(pointerId, utility);
                return;
            }
        }

        // Cualquier toque fuera de joystick y botones mueve la cámara, aunque el menú esté abierto.
        Log.i("LatamTouch", "camera touch=" + Math.round(x) + "," + Math.round(y) + " menuOpen=" + menuExpanded);
        // In touch mode the cursor jumps to the finger. In free mode it stays put, and handleMove
        // sends relative deltas.
        if (!mouseMode) moveCursorToTouch(x, y);
        final PointerState state = new PointerState(x, y);
        // In touch mode, the screen half decides which button a long press holds: right half for
        // right button, left half for left button.
        state.rightSide = x >= getWidth() / 2f;
        state.rightClick = rightClickArmed;
        cameraPointers.put(pointerId, state);
        // Mantener el toque sin moverlo deja pulsado un botón del mouse (0,5 s en modo libre, 5 s en modo táctil).
        state.holdTask = () -> {
            // Skips the hold if the pointer id was reused by a newer touch, the finger moved, a
            // button is already held, or this touch is an armed right click.
            if (cameraPointers.get(pointerId) != state || state.moved || state.dragHeld || state.rightClick) return;
            state.heldButton = mouseMode
                    ? Binding.MOUSE_LEFT_BUTTON
                    : (state.rightSide ? Binding.MOUSE_RIGHT_BUTTON : Binding.MOUSE_LEFT_BUTTON);
            input.handleInputEvent(state.heldButton, true);
            state.dragHeld = true;
            lastTapAt = 0;
        };
        // The hold delay is 500 ms in free mode and 5000 ms in touch mode. handleUp and releaseAll
        // remove this callback so it cannot fire after release.
        postDelayed(state.holdTask, mouseMode ? 500L : 5000L);
    }

    /**
     * Routes the move by pointer ownership, in the same order as handleDown: menu button,
     * draggable button, joystick, then camera.
     */
    private void handleMove(int pointerId, float x, float y) {
        if (pointerId == menuPointerId) {
            float dx = x - menuLastX, dy = y - menuLastY;
            // A drag starts only after the finger has moved more than 6 dp from its down point and
            // has been down at least 350 ms, so quick touches never move the button.
            if (!menuDragging && (Math.abs(x - menuDownX) > dp(6) || Math.abs(y - menuDownY) > dp(6))
                    && SystemClock.uptimeMillis() - menuDownAt >= 350) menuDragging = true;
            if (menuDragging) {
                // Capped at the right and bottom edges so an overshoot is not kept.
                RectF menuRect = utilityBounds[Utility.MENU.ordinal()];
                // Adds the step to the stored fractions. Math.min stops them at the last position
                // where the button still fits on the right and bottom.
                menuXPercent = Math.min(menuXPercent + dx / getWidth(), (getWidth() - menuRect.width()) / getWidth());
                menuYPercent = Math.min(menuYPercent + dy / getHeight(), (getHeight() - menuRect.height()) / getHeight());
                // A negative value means either no saved position (the -1 marker plus a small
                // step) or an overshoot past the left or top edge. It is replaced with the
                // button's current on-screen edge, which layoutControls already clamped to zero or
                // more.
                if (menuXPercent < 0) menuXPercent = utilityBounds[Utility.MENU.ordinal()].left / getWidth();
                if (menuYPercent < 0) menuYPercent = utilityBounds[Utility.MENU.ordinal()].top / getHeight();
                menuLastX = x;
                menuLastY = y;
                // A redraw makes layoutControls read the new fractions. Preferences are written
                // only in handleUp.
                invalidate();
            }
            return;
        }
        if (pointerId == movableUtilityPointerId) {
            float dx = x - utilityLastX, dy = y - utilityLastY;
            // The same 6 dp and 350 ms threshold applies. Once a drag begins, keys the button
            // pressed (F9 or F10 for fly buttons) are released, so moving a fly button does not
            // keep flying.
            if (!utilityDragging && (Math.abs(x - utilityDownX) > dp(6) || Math.abs(y - utilityDownY) > dp(6))
                    && SystemClock.uptimeMillis() - utilityDownAt >= 350) {
                utilityDragging = true;
                Binding[] held = pressedBindings.get(pointerId);
                if (held != null) { releaseBindings(held); pressedBindings.remove(pointerId); }
            }
            if (utilityDragging) {
                RectF rect = utilityBounds[movableUtility.ordinal()];
                // The new corner is clamped on screen and saved as fractions on every step. The
                // next layoutControls pass reads it back, so rect always holds the previous step's
                // position.
                float newX = Math.max(0, Math.min(getWidth() - rect.width(), rect.left + dx));
                float newY = Math.max(0, Math.min(getHeight() - rect.height(), rect.top + dy));
                layoutPreferences.edit().putFloat("utility_" + movableUtility.name() + "_x", newX / getWidth())
                        .putFloat("utility_" + movableUtility.name() + "_y", newY / getHeight()).apply();
                utilityLastX = x;
                utilityLastY = y;
                invalidate();
            }
            return;
        }

        if (pointerId == joystickPointerId) {
            if (joystickEditMode) {
                // In edit mode the square follows the finger minus the grab offset, clamped on
                // screen, and is saved as fractions on every step.
                float left = Math.max(0, Math.min(getWidth() - joystickBounds.width(), x - joystickDragOffsetX));
                float top = Math.max(0, Math.min(getHeight() - joystickBounds.height(), y - joystickDragOffsetY));
                layoutPreferences.edit().putFloat("joystick_x", left / getWidth())
                        .putFloat("joystick_y", top / getHeight()).apply();
                invalidate();
            } else updateJoystick(x, y);
            return;
        }
        PointerState state = cameraPointers.get(pointerId);
        if (state != null) {
            // The step is measured from the last reported position, not the down point. Any single
            // step over 4 dp marks the touch as moved, which rules out a tap click and a
            // long-press hold.
            float dx = x - state.x, dy = y - state.y;
            if (Math.abs(dx) > dp(4) || Math.abs(dy) > dp(4)) state.moved = true;
            if (!mouseMode) moveCursorToTouch(x, y);
            else {
                // A free-mode step is scaled by 1.35 and rounded. A 10 px step becomes 14 (13.5
                // rounded). A step that rounds to zero on both axes sends nothing, and its
                // remainder is dropped because state.x and state.y still advance.
                int deltaX = Math.round(dx * 1.35f);
                int deltaY = Math.round(dy * 1.35f);
                if (deltaX != 0 || deltaY != 0) xServer.injectPointerMoveDelta(deltaX, deltaY);
            }
            state.x = x;
            state.y = y;
        }
    }

    /**
     * Each release is checked against the owners in turn. The menu button and draggable buttons
     * return early, while the joystick falls through to the generic cleanup.
     */
    private void handleUp(int pointerId) {
        if (pointerId == menuPointerId) {
            // A drag ends by saving the menu position. A press without a drag toggles the menu
            // open or closed.
            if (menuDragging) layoutPreferences.edit().putFloat("menu_x_percent", menuXPercent)
                    .putFloat("menu_y_percent", menuYPercent).apply();
            else menuExpanded = !menuExpanded;
            menuPointerId = -1;
            menuDragging = false;
            invalidate();
            return;
        }
        if (pointerId == movableUtilityPointerId) {
            // Fly buttons release their held key. Any other draggable button fires its action
            // here, but only if it was tapped rather than dragged.
            if (movableUtility == Utility.FLY_UP || movableUtility == Utility.FLY_DOWN) {
                Binding[] held = pressedBindings.get(pointerId);
                if (held != null) { releaseBindings(held); pressedBindings.remove(pointerId); }
            } else if (!utilityDragging) activateMovableUtility(movableUtility);
            movableUtilityPointerId = -1;
            movableUtility = null;
            utilityDragging = false;
            invalidate();
            return;
        }

        // Stamps the release time for auto-hide and schedules a redraw after 2100 ms, just past
        // the 2000 ms hide delay. It then releases any held W, A, S or D.
        if (pointerId == joystickPointerId) {
            joystickPointerId = -1;
            joystickLastUsed = SystemClock.uptimeMillis();
            postInvalidateDelayed(2100);
            setMovement(false, false, false, false);
        }
        // Keys from menu entries or other presses of this pointer are released here, last to
        // first, through releaseBindings.
        Binding[] buttons = pressedBindings.get(pointerId);
        if (buttons != null) { releaseBindings(buttons); pressedBindings.remove(pointerId); }
        Utility utility = pressedUtilities.get(pointerId);
        if (utility != null) {
            if (utility == Utility.PAGE) { actionPage = actionPage == 0 ? 1 : 0; invalidate(); }
            pressedUtilities.remove(pointerId);
        }
        PointerState state = cameraPointers.get(pointerId);
        if (state != null) {
            // A pending hold must not fire after the finger has lifted.
            if (state.holdTask != null) removeCallbacks(state.holdTask);
            // A held long-press button is released. An unmoved, unheld touch becomes a full click.
            // A touch that moved without holding sends no button event.
            if (state.dragHeld) input.handleInputEvent(state.heldButton, false);
            else if (!state.moved) {
                Binding click = state.rightClick ? Binding.MOUSE_RIGHT_BUTTON : Binding.MOUSE_LEFT_BUTTON;
                input.handleInputEvent(click, true);
                input.handleInputEvent(click, false);
                // An armed right click works for one tap only.
                if (state.rightClick) { rightClickArmed = false; invalidate(); }
                lastTapAt = 0;
            }
        }
        cameraPointers.remove(pointerId);
    }

    /**
     * Maps view coordinates to X screen pixels: the letterbox offset is subtracted unless the
     * renderer is fullscreen, the result is divided by the scale factor and then clamped to the
     * screen. With offset 120 and aspect 1.5, a touch at x=420 goes to (420 − 120) / 1.5 = 200.
     */
    private void moveCursorToTouch(float touchX, float touchY) {
        ViewTransformation vt = renderer.viewTransformation;
        float minimumTouchScreenOffsetX = renderer.isFullscreen() ? 0 : vt.viewOffsetX;
        float minimumTouchScreenOffsetY = renderer.isFullscreen() ? 0 : vt.viewOffsetY;
        int targetX = Math.round((touchX - minimumTouchScreenOffsetX) / vt.aspect);
        int targetY = Math.round((touchY - minimumTouchScreenOffsetY) / vt.aspect);
        targetX = Math.max(0, Math.min(xServer.screenInfo.width - 1, targetX));
        targetY = Math.max(0, Math.min(xServer.screenInfo.height - 1, targetY));
        xServer.injectPointerMove(targetX, targetY);
    }

    /**
     * PAGE records only its pointer, and the page flips on release. MOUSE and MENU toggle at once
     * and hold nothing.
     */
    private void pressUtility(int pointerId, Utility utility) {
        if (utility == Utility.PAGE) { pressedUtilities.put(pointerId, utility); return; }
        if (utility == Utility.MOUSE) {
            mouseMode = !mouseMode;
            renderer.setCursorVisible(true);
            invalidate();
            return;
        }
        if (utility == Utility.MENU) {
            menuExpanded = !menuExpanded;
            invalidate();
            return;
        }
        // Only TARGET, JUMP and MAP map to a held key. Other utilities return without recording
        // anything.
        Binding binding;
        switch (utility) {
            case TARGET: binding = Binding.KEY_TAB; break;
            case JUMP: binding = Binding.KEY_SPACE; break;
            case MAP: binding = Binding.KEY_M; break;
            default: return;
        }
        pressBinding(pointerId, binding);
        pressedUtilities.put(pointerId, utility);
    }

    /**
     * Sends one-shot key or button sequences. Each modifier goes down first and up last, so the
     * game sees a chord.
     */
    private void activateMovableUtility(Utility utility) {
        // Two chords in order, Ctrl+F10 and then Ctrl+F11 150 ms later, posted on the view's
        // handler.
        if (utility == Utility.LOOT_LAST) {
            input.handleInputEvent(Binding.KEY_CTRL_L, true);
            input.handleInputEvent(Binding.KEY_F10, true);
            input.handleInputEvent(Binding.KEY_F10, false);
            input.handleInputEvent(Binding.KEY_CTRL_L, false);
            // Ctrl+F11 se envía 150 ms después de Ctrl+F10.
            postDelayed(() -> {
                input.handleInputEvent(Binding.KEY_CTRL_L, true);
                input.handleInputEvent(Binding.KEY_F11, true);
                input.handleInputEvent(Binding.KEY_F11, false);
                input.handleInputEvent(Binding.KEY_CTRL_L, false);
            }, 150L);
        } else if (utility == Utility.INTERACT_TARGET) {
            input.handleInputEvent(Binding.KEY_CTRL_L, true);
            input.handleInputEvent(Binding.KEY_F11, true);
            input.handleInputEvent(Binding.KEY_F11, false);
            input.handleInputEvent(Binding.KEY_CTRL_L, false);
        } else if (utility == Utility.INTERACT) {
            // In free mode, right-click at the current cursor at once. In touch mode, arm or
            // disarm a right click for the next camera tap.
            if (mouseMode) {
                input.handleInputEvent(Binding.MOUSE_RIGHT_BUTTON, true);
                input.handleInputEvent(Binding.MOUSE_RIGHT_BUTTON, false);
            } else {
                rightClickArmed = !rightClickArmed;
                Toast.makeText(getContext(), rightClickArmed ? "Toca donde quieras hacer clic derecho" : "Clic derecho cancelado", Toast.LENGTH_SHORT).show();
                invalidate();
            }
        } else if (utility == Utility.ZOOM_IN || utility == Utility.ZOOM_OUT) {
            // Each zoom press is a single wheel notch, a press and release of the scroll binding.
            Binding wheel = utility == Utility.ZOOM_IN ? Binding.MOUSE_SCROLL_UP : Binding.MOUSE_SCROLL_DOWN;
            input.handleInputEvent(wheel, true);
            input.handleInputEvent(wheel, false);
        } else if (utility == Utility.MOUSE) {
            mouseMode = !mouseMode;
            renderer.setCursorVisible(true);
        } else if (utility == Utility.ATTACK) {
            input.handleInputEvent(Binding.KEY_CTRL_L, true);
            input.handleInputEvent(Binding.KEY_F12, true);
            input.handleInputEvent(Binding.KEY_F12, false);
            input.handleInputEvent(Binding.KEY_CTRL_L, false);
        } else {
            // Only TARGET and JUMP reach here: TARGET sends Tab, and anything else sends Space.
            Binding binding = utility == Utility.TARGET ? Binding.KEY_TAB : Binding.KEY_SPACE;
            input.handleInputEvent(binding, true);
            input.handleInputEvent(binding, false);
        }
    }

    private void showJoystickOptions() {
        // The handler below dispatches on list position 0 to 5, so this order must match its
        // branches.
        String[] options = {
                joystickEditMode ? "Terminar de mover" : "Mover joystick",
                "Agrandar joystick",
                "Reducir joystick",
                layoutPreferences.getBoolean("joystick_auto_hide", false) ? "Mantener siempre visible" : "Ocultar cuando no se use",
                layoutPreferences.getBoolean("joystick_dpad", false) ? "Usar joystick" : "Usar flechas",
                "Restablecer posición y tamaño"
        };
        new AlertDialog.Builder(getContext())
                .setTitle("Ajustar joystick")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        joystickEditMode = !joystickEditMode;
                        menuExpanded = false;
                        Toast.makeText(getContext(), joystickEditMode ? "Arrastra el joystick; vuelve al menú para terminar" : "Joystick listo para jugar", Toast.LENGTH_LONG).show();
                    } else if (which == 1 || which == 2) {
                        float scale = layoutPreferences.getFloat("joystick_scale", 1f);
                        // Steps of 0.1 are clamped to 0.65–1.50. For example, 1.45 + 0.1 becomes
                        // 1.50, and 0.70 − 0.1 becomes 0.65.
                        scale = Math.max(0.65f, Math.min(1.50f, scale + (which == 1 ? 0.1f : -0.1f)));
                        layoutPreferences.edit().putFloat("joystick_scale", scale).apply();
                    } else if (which == 3) {
                        boolean next = !layoutPreferences.getBoolean("joystick_auto_hide", false);
                        layoutPreferences.edit().putBoolean("joystick_auto_hide", next).apply();
                    } else if (which == 4) {
                        boolean next = !layoutPreferences.getBoolean("joystick_dpad", false);
                        layoutPreferences.edit().putBoolean("joystick_dpad", next).apply();
                        // Switching styles releases any held direction keys, so none stay down
                        // across the change.
                        setMovement(false, false, false, false);
                        Toast.makeText(getContext(), next ? "Movimiento con flechas" : "Movimiento con joystick", Toast.LENGTH_SHORT).show();
                    } else {
                        // Removing the keys makes layoutControls fall back to the default position
                        // and a scale of 1.
                        layoutPreferences.edit().remove("joystick_x").remove("joystick_y").remove("joystick_scale").apply();
                        joystickEditMode = false;
                    }
                    // Restarting the auto-hide timer keeps the joystick visible for at least 2 s
                    // after any change, with a redraw queued to hide it afterward.
                    joystickLastUsed = SystemClock.uptimeMillis();
                    postInvalidateDelayed(2100);
                    invalidate();
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }
    /**
     * Holds a single key for this pointer until handleUp or releaseAll releases it.
     */
    private void pressBinding(int pointerId, Binding binding) {
        input.handleInputEvent(binding, true);
        pressedBindings.put(pointerId, new Binding[]{binding});
    }

    /**
     * Keys go down in array order, and releaseBindings lifts them in reverse, so a modifier listed
     * first is released last.
     */
    private void pressBindings(int pointerId, Binding[] bindings) {
        for (Binding binding : bindings) input.handleInputEvent(binding, true);
        pressedBindings.put(pointerId, bindings);
    }

    private void releaseBindings(Binding[] bindings) {
        // A Shift-prefixed pair releases only its second key. Shift itself goes up when the shared
        // shiftedActionHolds count drops to zero, and releaseAll resets that count.
        if (bindings.length == 2 && bindings[0] == Binding.KEY_SHIFT_L) {
            input.handleInputEvent(bindings[1], false);
            if (--shiftedActionHolds == 0) input.handleInputEvent(Binding.KEY_SHIFT_L, false);
            invalidate();
            return;
        }
        for (int i = bindings.length - 1; i >= 0; i--) input.handleInputEvent(bindings[i], false);
        invalidate();
    }

    /**
     * The offset from the centre is divided by the radius, and each axis has a dead zone of 24%. A
     * touch 60% right and 10% up presses only right, while 30% right and 30% up presses both, a
     * diagonal.
     */
    private void updateJoystick(float x, float y) {
        float radius = joystickBounds.width() * 0.5f;
        float normalizedX = (x - joystickBounds.centerX()) / radius;
        float normalizedY = (y - joystickBounds.centerY()) / radius;
        boolean up = normalizedY < -0.24f;
        boolean right = normalizedX > 0.24f;
        boolean down = normalizedY > 0.24f;
        boolean left = normalizedX < -0.24f;
        setMovement(up, right, down, left);
    }

    /**
     * Only directions that change send a key event, so repeated moves inside one zone do not
     * resend W, A, S or D.
     */
    private void setMovement(boolean up, boolean right, boolean down, boolean left) {
        boolean[] directions = {up, right, down, left};
        Binding[] keys = {Binding.KEY_W, Binding.KEY_D, Binding.KEY_S, Binding.KEY_A};
        for (int i = 0; i < movement.length; i++) {
            if (movement[i] == directions[i]) continue;
            movement[i] = directions[i];
            input.handleInputEvent(keys[i], directions[i]);
        }
        invalidate();
    }

    /**
     * Releases every held key and button, cancels pending holds and clears all pointer ownership.
     * It is public and is also used for ACTION_CANCEL.
     */
    public void releaseAll() {
        for (int i = 0; i < pressedBindings.size(); i++) releaseBindings(pressedBindings.valueAt(i));
        pressedBindings.clear();
        pressedUtilities.clear();
        for (int i = 0; i < cameraPointers.size(); i++) {
            PointerState state = cameraPointers.valueAt(i);
            if (state.holdTask != null) removeCallbacks(state.holdTask);
            if (state.dragHeld && state.heldButton != null) input.handleInputEvent(state.heldButton, false);
        }
        cameraPointers.clear();
        menuPointerId = -1;
        menuDragging = false;
        movableUtilityPointerId = -1;
        movableUtility = null;
        utilityDragging = false;
        shiftedActionHolds = 0;
        joystickPointerId = -1;
        // Releases any direction keys still down and redraws.
        setMovement(false, false, false, false);
    }

    /**
     * Per-finger camera touch state, stored in cameraPointers from down to up.
     */
    private static final class PointerState {
        /**
         * Last reported position, updated on every move and used to measure the next step.
         */
        float x, y;
        final long startedAt;
        boolean moved;
        boolean rightSide;
        /**
         * Set when the hold task has pressed heldButton. handleUp then releases that button
         * instead of sending a click.
         */
        boolean dragHeld;
        Binding heldButton;
        /**
         * Copied from rightClickArmed at touch-down, so toggling it during the touch does not
         * change this touch's click.
         */
        boolean rightClick;
        Runnable holdTask;
        PointerState(float x, float y) { this.x = x; this.y = y; startedAt = SystemClock.uptimeMillis(); }
    }
}
