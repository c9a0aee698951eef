/*
 * Runs the whole input path end to end under Robolectric. Each test builds MainActivity,
 * dispatches made-up touch events to its decor view, and advances the main looper's clock to fire
 * hold timers. It then checks what reached the X server: the ordered event list, the held keys and
 * buttons, and the pointer. Layout changes are checked through the overlay's SharedPreferences and
 * through pixels drawn into a bitmap with native graphics. The field seen marks how far newEvents
 * has read, so each check sees only the events since the previous one.
 */
package com.caltania.wowmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.caltania.inputcontrols.Binding;
import com.caltania.xserver.XServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the overlay, run through MainActivity on a 1600x720 px landscape screen (800x360 dp
 * at xhdpi) showing a 1280x720 X screen, so the letterbox is 160 px on each side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    // Centres of the controls at their default places.
    private static final float[] JOYSTICK = {276, 408};
    private static final float[] MENU = {150, 190};
    private static final float[] MOUSE = {800, 631};
    private static final float[] TARGET = {708, 644};
    private static final float[] ATTACK = {984, 644};
    private static final float[] FLY_UP = {1352, 450};
    private static final float[] FLY_DOWN = {1352, 542};
    private static final float[] MISIONES = {1256, 386};
    private static final float[] CLIC_DER = {1448, 386};
    private static final float[] BOTIN = {1160, 465};
    /**
     * Screen centre, on no control. With a 160 px offset and aspect 1, it maps to X pixel (960 -
     * 160, 360) = (800, 360).
     */
    private static final float[] CAMERA = {960, 360};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private XServer xServer;
    private View overlay;
    /**
     * The number of server events newEvents has already returned. It must go back to 0 when a test
     * restarts the activity, because the new XServer starts with an empty list.
     */
    private int seen;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume and lays it out. idle(0)
        // then runs whatever is already queued on the main looper, without advancing the clock.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
        xServer = activity.getXServer();
        overlay = activity.getOverlay();
    }

    /**
     * Advances the paused main looper's clock and runs every task due by then. This is how the 350
     * ms and 5 s hold thresholds are crossed without real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Sends a touch event with pointer i at (xy[2i], xy[2i + 1]) to the activity's window. */
    private void touch(int action, float... xy) {
        // Pointer ids equal their index, so in a two-finger event the second finger has id 1. An
        // odd trailing value in xy is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, so any hold length comes only from idle calls
        // between events.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        // Dispatching to the decor view, not to the overlay, sends the event through the real
        // FrameLayout stacking.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Down and up with no idle between them, so the press can never become a hold or a drag.
     */
    private void tap(float[] at) {
        touch(MotionEvent.ACTION_DOWN, at);
        touch(MotionEvent.ACTION_UP, at);
    }

    /** A press held past 350 ms that then travels (dx, dy) in two moves, and lifts. */
    private void drag(float[] at, float dx, float dy) {
        // 400 ms passes the 350 ms hold limit. The first move covers only 10% of the travel, e.g.
        // 40 of 400 px, which matters for the MENU place checks.
        touch(MotionEvent.ACTION_DOWN, at);
        idle(400);
        touch(MotionEvent.ACTION_MOVE, at[0] + dx * 0.1f, at[1] + dy * 0.1f);
        touch(MotionEvent.ACTION_MOVE, at[0] + dx, at[1] + dy);
        touch(MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy);
    }

    /** The centre of the open menu's item i: three columns of 92 px buttons, 12 px apart. */
    private static float[] item(int i) {
        // Items are numbered row by row, three per row. item(12) is (250, 154 + 4 * 104) = (250,
        // 570), and item(14) is (250 + 2 * 104, 570) = (458, 570).
        return new float[]{250 + i % 3 * 104, 154 + i / 3 * 104};
    }

    /** The events the X server received since the last call. */
    private List<String> newEvents() {
        // The tail is copied because getEvents returns the live list; a bare subList would be a
        // view that later events change or invalidate.
        List<String> events = new ArrayList<>(xServer.getEvents().subList(seen, xServer.getEvents().size()));
        seen = xServer.getEvents().size();
        return events;
    }

    private void assertWasd(String held) {
        for (Binding key : new Binding[]{Binding.KEY_W, Binding.KEY_A, Binding.KEY_S, Binding.KEY_D}) {
            // substring(4) strips "KEY_". "WD" means W and D must be down and A and S up, so every
            // key is checked both ways.
            assertEquals(key.name(), held.contains(key.name().substring(4)), xServer.isKeyDown(key.code));
        }
    }

    /**
     * Shows the dialog before clicking, so that a series of choices can reuse one dialog object.
     */
    private static void choose(AlertDialog dialog, int which) {
        dialog.show();
        shadowOf(dialog).clickOnItem(which);
    }

    private SharedPreferences preferences() {
        // The file the overlay saves its layout to. Places are stored as fractions of the screen,
        // e.g. joystick_x 208/1600.
        return activity.getSharedPreferences("latam_touch_layout", Context.MODE_PRIVATE);
    }

    /**
     * Draws the whole decor view, every layer included, into a new bitmap. The tests treat pixel
     * (960, 100) as background, a spot with no control.
     */
    private Bitmap screen() {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void startShowsOverlayFullScreenInLandscape() throws Exception {
        assertEquals(1600, overlay.getWidth());
        assertEquals(720, overlay.getHeight());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        Bitmap bitmap = screen();
        // Saves a screenshot to target/screen.png. FileOutputStream throws if the target directory
        // does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Joystick, TACTIL, target, attack, up and down arrows, MISIONES, CLIC DER, BOTÍN and MENU.
        int[][] controls = {{276, 300}, {770, 631}, {675, 644}, {955, 644}, {1325, 450}, {1325, 542},
                {1225, 385}, {1415, 385}, {1130, 464}, {120, 190}};
        // Each point inside a control must differ from the background pixel. This shows only that
        // something is drawn there, not what.
        for (int[] at : controls) assertNotEquals(bitmap.getPixel(960, 100), bitmap.getPixel(at[0], at[1]));
    }

    @Test
    public void joystickHoldsDirectionKeysOutsideItsDeadZone() {
        // A diagonal of 84 px each way, right and up, holds W and D together.
        touch(MotionEvent.ACTION_DOWN, JOYSTICK[0] + 84, JOYSTICK[1] - 84);
        assertWasd("WD");
        // (30, 30) from the centre lies inside the dead zone, so both keys are released.
        touch(MotionEvent.ACTION_MOVE, JOYSTICK[0] + 30, JOYSTICK[1] + 30);
        assertWasd("");
        // (-84, 10) holds A alone; the small downward offset does not add S.
        touch(MotionEvent.ACTION_MOVE, JOYSTICK[0] - 84, JOYSTICK[1] + 10);
        assertWasd("A");
        touch(MotionEvent.ACTION_UP, JOYSTICK[0] - 84, JOYSTICK[1] + 10);
        assertWasd("");
    }

    @Test
    public void joystickOptionsMoveScaleHideAndReset() {
        tap(MENU);
        // item(12) opens the joystick options dialog; choice 0 makes the next drag move the
        // joystick instead of steering it.
        tap(item(12));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(0);
        touch(MotionEvent.ACTION_DOWN, JOYSTICK);
        touch(MotionEvent.ACTION_MOVE, JOYSTICK[0] + 100, JOYSTICK[1] + 50);
        touch(MotionEvent.ACTION_UP, JOYSTICK[0] + 100, JOYSTICK[1] + 50);
        // The drag moved the joystick and held no direction key. After the move the centre would
        // be (376, 458), and the stored fractions, 208/1600 and 290/720, are 168 px short of that
        // on both axes.
        assertWasd("");
        assertEquals(208f / 1600, preferences().getFloat("joystick_x", -1f), 1e-6f);
        assertEquals(290f / 720, preferences().getFloat("joystick_y", -1f), 1e-6f);
        // The dialog is shown again for each choice, as the STICK item does.
        for (int which : new int[]{0, 1, 1, 1, 1, 1, 1}) choose(dialog, which);
        // Choice 1 is picked six times, yet the stored scale stops at 1.5; choice 2 then brings it
        // down to 1.4.
        assertEquals(1.5f, preferences().getFloat("joystick_scale", 1f), 0f);
        choose(dialog, 2);
        assertEquals(1.4f, preferences().getFloat("joystick_scale", 1f), 1e-4f);
        // After choices 4 and 5, choice 3 removes the saved place and scale, while joystick_dpad
        // stays true.
        for (int which : new int[]{4, 5, 3}) choose(dialog, which);
        assertTrue(preferences().getBoolean("joystick_dpad", false));
        assertFalse(preferences().contains("joystick_x") || preferences().contains("joystick_scale"));
        // Right after the choices the joystick is still drawn; once 2.1 s have passed, its spot
        // matches the background.
        assertNotEquals(screen().getPixel(960, 100), screen().getPixel(276, 300));
        idle(2100);
        assertEquals(screen().getPixel(960, 100), screen().getPixel(276, 300));
    }

    @Test
    public void cameraTouchMovesPointerAndClicks() {
        tap(CAMERA);
        // A tap on the screen moves the pointer to the mapped spot, then clicks button 1.
        assertEquals(List.of("motion 800,360", "button press 1", "button release 1"), newEvents());
        touch(MotionEvent.ACTION_DOWN, 1200, 200);
        idle(4900);
        // A still hold at x 1200 presses button 3 at 5000 ms, not at 4900 ms, and releases it on
        // lift.
        assertFalse(xServer.isButtonDown(3));
        idle(100);
        assertTrue(xServer.isButtonDown(3));
        touch(MotionEvent.ACTION_UP, 1200, 200);
        assertFalse(xServer.isButtonDown(3));
        touch(MotionEvent.ACTION_DOWN, 600, 200);
        idle(5000);
        // The same 5 s hold at x 600 holds button 1 instead of 3, so the button depends on where
        // the finger is.
        assertTrue(xServer.isButtonDown(1));
        touch(MotionEvent.ACTION_UP, 600, 200);
        newEvents();
        touch(MotionEvent.ACTION_DOWN, CAMERA);
        touch(MotionEvent.ACTION_MOVE, 1000, 360);
        touch(MotionEvent.ACTION_UP, 1000, 360);
        // A moving finger sends the newly mapped spot, (1000 - 160, 360) = (840, 360). A press
        // that moved ends with no click.
        assertEquals(List.of("motion 800,360", "motion 840,360"), newEvents());
    }

    @Test
    public void pointerMappingIsClampedToTheXScreen() {
        // x 100 lies in the left bar: 100 - 160 = -60 is clamped to 0. (1590, 719) maps to (1430,
        // 719), and x is clamped to 1279.
        tap(new float[]{100, 360});
        assertEquals(0, xServer.getPointerX());
        tap(new float[]{1590, 719});
        assertEquals(1279, xServer.getPointerX());
        assertEquals(719, xServer.getPointerY());
    }

    @Test
    public void freeMouseModeMovesRelativelyAndHoldsLeftButton() {
        tap(MOUSE);
        // MOUSE switches to free mouse mode and shows the cursor.
        assertTrue(activity.getRenderer().isCursorVisible());
        touch(MotionEvent.ACTION_DOWN, CAMERA);
        touch(MotionEvent.ACTION_MOVE, CAMERA[0] + 10, CAMERA[1] + 20);
        touch(MotionEvent.ACTION_UP, CAMERA[0] + 10, CAMERA[1] + 20);
        // The down sends no motion. From (0, 0), a move of (10, 20) px gives (14, 27), so relative
        // travel is scaled up.
        assertEquals(List.of("motion 14,27"), newEvents());
        touch(MotionEvent.ACTION_DOWN, CAMERA);
        // Held still for 500 ms in this mode, the finger holds button 1 until it lifts.
        idle(500);
        assertTrue(xServer.isButtonDown(1));
        touch(MotionEvent.ACTION_UP, CAMERA);
        assertFalse(xServer.isButtonDown(1));
    }

    @Test
    public void rightClickButtonArmsOneTapInTouchModeAndClicksAtOnceInFreeMode() {
        tap(CLIC_DER);
        // In touch mode, CLIC DER only arms: the next screen tap clicks button 3 at that spot, and
        // the tap after it is a normal button 1 click again.
        assertEquals("Toca donde quieras hacer clic derecho", ShadowToast.getTextOfLatestToast());
        tap(CAMERA);
        tap(CAMERA);
        assertEquals(List.of("motion 800,360", "button press 3", "button release 3",
                "motion 800,360", "button press 1", "button release 1"), newEvents());
        tap(MOUSE);
        tap(CLIC_DER);
        // In free mode, CLIC DER clicks button 3 at once, with no motion.
        assertEquals(List.of("button press 3", "button release 3"), newEvents());
    }

    @Test
    public void shortcutButtonsSendTheirKeys() {
        tap(TARGET);
        // TARGET sends Tab (23).
        assertEquals(List.of("key press 23", "key release 23"), newEvents());
        tap(ATTACK);
        // ATTACK wraps F12 (96) in left Ctrl (37); MISIONES does the same with F11 (95).
        assertEquals(List.of("key press 37", "key press 96", "key release 96", "key release 37"), newEvents());
        tap(MISIONES);
        assertEquals(List.of("key press 37", "key press 95", "key release 95", "key release 37"), newEvents());
        tap(BOTIN);
        // BOTÍN sends Ctrl+F10 and then, exactly 150 ms later, Ctrl+F11 on its own.
        assertEquals(List.of("key press 37", "key press 76", "key release 76", "key release 37"), newEvents());
        idle(149);
        assertEquals(List.of(), newEvents());
        idle(1);
        assertEquals(List.of("key press 37", "key press 95", "key release 95", "key release 37"), newEvents());
        touch(MotionEvent.ACTION_DOWN, FLY_UP);
        // FLY_UP holds F9 (75) and FLY_DOWN holds F10 (76) while touched, and each releases its
        // key on lift.
        assertTrue(xServer.isKeyDown(75));
        touch(MotionEvent.ACTION_UP, FLY_UP);
        touch(MotionEvent.ACTION_DOWN, FLY_DOWN);
        assertTrue(xServer.isKeyDown(76));
        touch(MotionEvent.ACTION_UP, FLY_DOWN);
        assertFalse(xServer.isKeyDown(75) || xServer.isKeyDown(76));
    }

    @Test
    public void draggedButtonMovesInsteadOfFiringAndKeepsItsPlaceAfterRestart() {
        drag(TARGET, -200, -300);
        // A drag fires nothing; it only saves the new place.
        assertEquals(List.of(), newEvents());
        assertEquals(468f / 1600, preferences().getFloat("utility_TARGET_x", -1f), 1e-6f);
        // The activity is rebuilt from scratch. seen goes back to 0 because the new XServer's list
        // is empty, and the tap at the moved spot still sends Tab.
        controller.pause().stop().destroy();
        start();
        seen = 0;
        tap(new float[]{TARGET[0] - 200, TARGET[1] - 300});
        assertEquals(List.of("key press 23", "key release 23"), newEvents());
    }

    @Test
    public void pressIsATapUnlessHeld350msAndMovedOver6dp() {
        touch(MotionEvent.ACTION_DOWN, TARGET);
        // Held only 300 ms, a 40 px move is still a tap.
        idle(300);
        touch(MotionEvent.ACTION_MOVE, TARGET[0] + 40, TARGET[1]);
        touch(MotionEvent.ACTION_UP, TARGET[0] + 40, TARGET[1]);
        touch(MotionEvent.ACTION_DOWN, TARGET);
        // Held 400 ms, a 12 px move is 6 dp at xhdpi, not over 6 dp, so it is also a tap, and no
        // place is saved.
        idle(400);
        touch(MotionEvent.ACTION_MOVE, TARGET[0] + 12, TARGET[1]);
        touch(MotionEvent.ACTION_UP, TARGET[0] + 12, TARGET[1]);
        assertEquals(List.of("key press 23", "key release 23", "key press 23", "key release 23"), newEvents());
        assertFalse(preferences().contains("utility_TARGET_x"));
        touch(MotionEvent.ACTION_DOWN, FLY_UP);
        idle(400);
        touch(MotionEvent.ACTION_MOVE, FLY_UP[0] - 40, FLY_UP[1]);
        // A held FLY_UP that turns into a drag no longer holds F9.
        assertFalse(xServer.isKeyDown(75));
        touch(MotionEvent.ACTION_UP, FLY_UP[0] - 40, FLY_UP[1]);
    }

    @Test
    public void menuButtonTogglesOnTapAndMovesOnDrag() {
        tap(MENU);
        tap(item(0));
        // MENU opens the menu; item 0 sends C (54).
        assertEquals(List.of("key press 54", "key release 54"), newEvents());
        tap(MENU);
        tap(item(0));
        // With the menu closed again, the same spot is ordinary screen: (250 - 160, 154) = (90,
        // 154), clicked with button 1.
        assertEquals(List.of("motion 90,154", "button press 1", "button release 1"), newEvents());
        drag(MENU, 400, 0);
        // With no saved place, the first move of a drag only takes the button's place: 360 of 400 px.
        assertEquals(468f / 1600, preferences().getFloat("menu_x_percent", -1f), 1e-6f);
        assertEquals(148f / 720, preferences().getFloat("menu_y_percent", -1f), 1e-6f);
        // The moved MENU opens the menu, which sends nothing to the X server.
        tap(new float[]{MENU[0] + 400, MENU[1]});
        assertEquals(List.of(), newEvents());
        // Dragged 32 px past the right edge and 100 px back, the button ends 100 px from the edge.
        touch(MotionEvent.ACTION_DOWN, 510, 190);
        idle(400);
        touch(MotionEvent.ACTION_MOVE, 1590, 190);
        touch(MotionEvent.ACTION_MOVE, 1490, 190);
        touch(MotionEvent.ACTION_UP, 1490, 190);
        assertEquals(1416f / 1600, preferences().getFloat("menu_x_percent", -1f), 1e-6f);
    }

    @Test
    public void menuKeysAreHeldWhileTouchedAndLightTheActionBar() {
        tap(MENU);
        Binding[] keys = {Binding.KEY_C, Binding.KEY_P, Binding.KEY_Z, Binding.KEY_B, Binding.KEY_M,
                Binding.KEY_L, Binding.KEY_O, Binding.KEY_I, Binding.KEY_G, null, null, null, null,
                Binding.KEY_F8, null, null, Binding.KEY_ESC};
        // Null slots are items that send no key: 9 chat, 10 magnifier, 11 controller settings, 12
        // joystick options, and 14 and 15 the wheel; other tests cover them.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == null) continue;
            touch(MotionEvent.ACTION_DOWN, item(i));
            // Each key is down only while its finger is; of all the keys, only F8 lights the bar
            // slot.
            assertTrue(keys[i].name(), xServer.isKeyDown(keys[i].code));
            // The action bar's F8 slot, bottom row, fourth from the right.
            assertEquals(keys[i] == Binding.KEY_F8, screen().getPixel(1262, 569) != screen().getPixel(960, 100));
            touch(MotionEvent.ACTION_UP, item(i));
            assertFalse(xServer.isKeyDown(keys[i].code));
        }
    }

    @Test
    public void menuPlusAndMinusTurnTheWheel() {
        tap(MENU);
        tap(item(14));
        tap(item(15));
        // Items 14 and 15 each give one wheel notch, a press and release of button 4 or of button
        // 5.
        assertEquals(List.of("button press 4", "button release 4", "button press 5", "button release 5"), newEvents());
    }

    @Test
    public void chatOpensTheKeyboard() {
        tap(MENU);
        // Item 9 runs the overlay's keyboard callback.
        tap(item(9));
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    @Test
    public void magnifierDoublesTheScreenAndTouchesStillLandUnderTheFinger() {
        tap(MENU);
        // Zoom 2 gives aspect 2 and offsets (-480, -360). CAMERA then maps to ((960 + 480) / 2,
        // (360 + 360) / 2) = (720, 360).
        tap(item(10));
        tap(CAMERA);
        assertEquals(720, xServer.getPointerX());
        assertEquals(360, xServer.getPointerY());
        // The menu stays open after the magnifier item, so item 10 is tapped again without MENU.
        // Zoom 1 brings back 800.
        tap(item(10));
        tap(CAMERA);
        assertEquals(800, xServer.getPointerX());
    }

    @Test
    public void controlOpensBluetoothSettings() {
        tap(MENU);
        // Item 11 starts the system Bluetooth settings activity.
        tap(item(11));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void eachFingerReleasesItsOwnKeysAndCancelOrPauseReleasesAll() {
        float[] up = {JOYSTICK[0], JOYSTICK[1] - 84};
        // Putting pointer index 1 into the action makes the event mean that the finger with id 1
        // went down or up.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(MotionEvent.ACTION_DOWN, up);
        touch(secondDown, up[0], up[1], FLY_UP[0], FLY_UP[1]);
        assertTrue(xServer.isKeyDown(75));
        // Lifting the second finger releases only its F9; the joystick finger keeps W.
        touch(secondUp, up[0], up[1], FLY_UP[0], FLY_UP[1]);
        assertFalse(xServer.isKeyDown(75));
        assertWasd("W");
        touch(secondDown, up[0], up[1], CAMERA[0], CAMERA[1]);
        idle(5000);
        assertTrue(xServer.isButtonDown(3));
        // A cancel releases every finger's keys and buttons at once.
        touch(MotionEvent.ACTION_CANCEL, up[0], up[1], CAMERA[0], CAMERA[1]);
        assertWasd("");
        assertFalse(xServer.isButtonDown(3));
        // A cancel while MENU is held frees its pointer id, so the next tap is a click.
        touch(MotionEvent.ACTION_DOWN, MENU);
        touch(MotionEvent.ACTION_CANCEL, MENU);
        newEvents();
        tap(CAMERA);
        assertEquals(List.of("motion 800,360", "button press 1", "button release 1"), newEvents());
        touch(MotionEvent.ACTION_DOWN, up);
        // Pausing alone releases the held W, through MainActivity.onPause.
        controller.pause();
        assertWasd("");
    }
}
