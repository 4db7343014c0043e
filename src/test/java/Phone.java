import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: starts MainMidlet once per JVM in MicroEmulator's headless mode and plays it as a
 * person would, through the display's key events, reading the game's fields by reflection.
 */
final class Phone {
    /** MicroEmulator's key codes. SOFT_LEFT (F1) answers yes, SOFT_RIGHT (F2) no. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Digit keys send their character codes.
     */
    static final int KEY_1 = '1', KEY_2 = '2', KEY_3 = '3', KEY_4 = '4', KEY_5 = '5', KEY_6 = '6', KEY_8 = '8';
    /** Index of the boss entry in each stage's enemy script, and the boss's enemy type. */
    private static final int[] BOSS_STEP = {0, 130, 115, 123};
    private static final int[] BOSS_TYPE = {0, 14, 15, 16};

    // MicroEmulator loads the MIDlet's classes in a class loader of its own, so the game is read
    // through the class of the canvas it shows, not through TankGameCanvas here.
    private static Canvas canvas;

    private Phone() {
    }

    /** Starts the game, or returns the one already started in this JVM, once it shows the title. */
    static Canvas start() throws Exception {
        if (canvas == null) {
            // Headless, with a 320 by 240 screen; the HUD rows the tests read depend on that
            // 240-pixel height.
            Headless.main(new String[] {"--resizableDevice", "320", "240", "MainMidlet"});
            waitFor("the canvas", 10000, () -> display() != null && display().getCurrent() instanceof Canvas);
            canvas = (Canvas) display().getCurrent();
            // Later calls return at once without waiting, so each test takes the game in whatever
            // state the one before left it.
            waitForState(2, 10000);
        }
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds the key across a few ticks, then lets it go. */
    static void press(int key) throws InterruptedException {
        // A 250 ms hold spans several ticks so the game sees the key; the 150 ms wait after lets
        // the release register.
        hold(key, 250);
    }

    /** Holds the key for the given time. */
    static void hold(int key, long millis) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    /** Steps right through the title menu until it shows the item. */
    static void selectTitleItem(int item) throws Exception {
        // Seven presses step through all seven title items, 0 to 6, so any item comes up.
        for (int i = 0; i < 7 && (Integer) get("menuIndex") != item; i++) {
            press(RIGHT);
        }
        if ((Integer) get("menuIndex") != item) {
            throw new AssertionError("title item " + item + " never came up");
        }
    }

    /** From the title: new game, through the stage loading, into play. */
    static void newGame() throws Exception {
        selectTitleItem(0);
        press(SELECT);
        waitForState(8, 10000);
    }

    /**
     * Plays the stage to its boss's fall. To shorten the wait, the stage script jumps to the boss
     * entry and the boss's health is lowered; the tank is then driven under it and fires at it.
     */
    static void beatBoss() throws Exception {
        int stage = (Integer) get("stage");
        // The stage must be 1 to 3 to index the tables.
        playStep(BOSS_STEP[stage]);
        int boss = waitForEnemy(BOSS_TYPE[stage]);
        // Written straight into the game's array, because ints returns the field's own array.
        ints("enemyHp")[boss] = 2;
        steerUnder(ints("enemyX")[boss]);
        // Any state other than play, 8, counts as the boss's fall.
        waitFor("the boss to fall", 10000, () -> state() != 8);
    }

    /** Jumps the stage's enemy script to the step, which is played on the next tick. */
    static void playStep(int step) throws Exception {
        set("waveTimer", 1000);
        set("scriptStep", step);
        set("waveTimer", 1);
    }

    /** Waits for a live enemy of the type and returns its slot. */
    static int waitForEnemy(int type) throws Exception {
        return waitForSlot("an enemy of type " + type, i -> ints("enemyType")[i] == type && flags("enemyActive")[i]);
    }

    /** Waits for a falling pickup of the kind and returns its slot. */
    static int waitForPickup(int kind) throws Exception {
        return waitForSlot("a pickup of kind " + kind, i -> flags("pickupActive")[i] && ints("dropType")[i] == kind);
    }

    private interface SlotTest {
        boolean holds(int slot) throws Exception;
    }

    /** Waits for the first of the 20 enemy slots that passes the test and returns it. */
    private static int waitForSlot(String what, SlotTest test) throws Exception {
        // A one-element array lets the lambda hand the found slot back out.
        int[] slot = {-1};
        waitFor(what, 10000, () -> {
            for (int i = 0; i < 20; i++) {
                if (test.holds(i)) {
                    slot[0] = i;
                    return true;
                }
            }
            return false;
        });
        return slot[0];
    }

    /** Meets the shield drop at x 30 high up, above the stage's opening bombs, and waits for the shield. */
    static void takeShield() throws Exception {
        set("playerY", 60);
        steerUnder(50);
        // Shortens the wait for the drop to scroll down to the tank.
        set("dropY", 30);
        waitFor("the shield", 5000, () -> (Boolean) get("shielded"));
    }

    /** Drives the tank onto the falling pickup in the slot until it is picked up. */
    static void collect(int slot) throws Exception {
        steerUnder(ints("pickupX")[slot] + 6);
        long end = System.currentTimeMillis() + 10000;
        while (flags("pickupActive")[slot] && System.currentTimeMillis() < end) {
            // Short nudges up or down toward the pickup's row until it is taken or 10 s pass.
            hold(ints("pickupY")[slot] < (Integer) get("playerY") ? KEY_2 : KEY_8, 100);
        }
        if (flags("pickupActive")[slot]) {
            throw new AssertionError("the pickup was never picked up");
        }
    }

    /** From play, through the in-game menu, back to the title. */
    static void toMainMenu() throws Exception {
        press(SOFT_LEFT);
        // Entry 3 is the main-menu item; the soft left after select answers Yes.
        while ((Integer) get("menuSelection") != 3) {
            press(DOWN);
        }
        press(SELECT);
        press(SOFT_LEFT);
        waitForState(2, 5000);
    }

    /** Drives the tank with 4 and 6 until its straight shots fly at x. */
    static void steerUnder(int x) throws Exception {
        // Shots leave from playerX + 4, and within 6 pixels counts as under; at most 10 drives, so
        // a target that keeps moving cannot stall the test.
        for (int tries = 0; tries < 10 && Math.abs(playerX() + 4 - x) > 6; tries++) {
            boolean right = playerX() + 4 < x;
            display().keyPressed(right ? KEY_6 : KEY_4);
            long end = System.currentTimeMillis() + 3000;
            // The key is held until the shot column crosses x or 3 s pass.
            while (System.currentTimeMillis() < end && (playerX() + 4 < x) == right) {
                Thread.sleep(5);
            }
            display().keyReleased(right ? KEY_6 : KEY_4);
            Thread.sleep(150);
        }
    }

    static int playerX() throws Exception {
        return (Integer) get("playerX");
    }

    static int state() throws Exception {
        return (Integer) get("gameState");
    }

    static void waitForState(int state, long millis) throws Exception {
        waitFor("state " + state, millis, () -> state() == state);
    }

    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so a condition that already holds passes
        // at once, even with 0 ms.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // Reporting the state tells a screen that never came apart from one that came
                // late.
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(10);
        }
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    static boolean[] flags(String name) throws Exception {
        return (boolean[]) get(name);
    }

    static int musicState() throws Exception {
        return ((Player) get("midiPlayer")).getState();
    }

    /** The colour of a pixel of the phone's screen, as last painted. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha is dropped, so results compare against 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    /** How many 4-pixel HUD bar segments (fill.png) stand in the row, from x 34. */
    static int hudBars(int y) {
        int bars = 0;
        // Samples x 35 + 4n, one pixel inside each segment that starts at 34 + 4n; stops at the
        // first non-green pixel or after 20 segments.
        while (bars < 20 && pixel(35 + 4 * bars, y) == 0x00c800) {
            bars++;
        }
        return bars;
    }

    /** The save record of store "JXYX" as its three ints, or null when there is none. */
    static int[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("JXYX", true);
        try {
            // With create set to true, a missing store is created empty instead of failing, and an
            // empty store means no save.
            if (store.getNumRecords() == 0) {
                return null;
            }
            // Record ids start at 1, so this reads the first record.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            return new int[] {in.readInt(), in.readInt(), in.readInt()};
        } finally {
            store.closeRecordStore();
        }
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField finds only fields declared on the canvas class itself, private ones
        // included.
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
