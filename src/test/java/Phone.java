import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MainMidlet once per JVM in MicroEmulator's headless mode and plays it as a
 * person would, through the display's key events, reading the game's fields by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // MicroEmulator loads the MIDlet's classes in a class loader of its own, so the game is read
    // through the class of the canvas it shows, not through TankGameCanvas here.
    private static Canvas canvas;

    private Phone() {
    }

    /** Starts the game, or returns the one already started in this JVM, once it shows the title. */
    static Canvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--resizableDevice", "320", "240", "MainMidlet"});
            waitFor("the canvas", 10000, new Callable<Boolean>() {
                public Boolean call() {
                    return display() != null && display().getCurrent() instanceof Canvas;
                }
            });
            canvas = (Canvas) display().getCurrent();
            waitForState(2, 10000);
        }
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Holds the key across a few ticks, then lets it go. */
    static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(250);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    /** Presses key until the title menu shows item. */
    static void selectTitleItem(int item) throws Exception {
        for (int i = 0; i < 7 && (Integer) get("menuIndex") != item; i++) {
            press(RIGHT);
        }
        if ((Integer) get("menuIndex") != item) {
            throw new AssertionError("title item " + item + " never came up");
        }
    }

    static int state() throws Exception {
        return (Integer) get("gameState");
    }

    static void waitForState(final int state, long millis) throws Exception {
        waitFor("state " + state, millis, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == state;
            }
        });
    }

    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(20);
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

    /** The save record of store "JXYX" as its three ints, or null when there is none. */
    static int[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("JXYX", true);
        try {
            if (store.getNumRecords() == 0) {
                return null;
            }
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
            return new int[] {in.readInt(), in.readInt(), in.readInt()};
        } finally {
            store.closeRecordStore();
        }
    }

    private static Field field(String name) throws Exception {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
