/*
 * Boots the game in a headless MicroEmulator and gives tests key presses and reflective access to
 * its static state. Every lookup goes through type(), which loads classes with the MIDlet's
 * loader. The fields read and written are therefore the running game's own statics, not fresh
 * copies under the test's loader. Key presses sleep after press and after release, and the wait
 * helpers poll a condition until a deadline and return false rather than throwing, so callers
 * assert.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator as a phone starts it (the emulator's own class
 * loader), and reaches the game's classes, which that loader holds, by reflection.
 */
final class GameDriver {
    /**
     * These are the MIDP key codes the emulator passes on: negative numbers for soft keys, FIRE
     * and arrows. Digits go as their character code, as newGame does with '5'.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private GameDriver() {
    }

    static MIDlet start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Asks for a 240 by 320 device and the MIDlet class named Midlet. The loop then polls up
        // to 20 s for the MIDlet to appear and returns null if it never does.
        Headless.main(new String[] {"--logCallLocation", "false", "--resizableDevice", "240", "320", "Midlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game, music off, and begins a new game in slot 1: returns in free play on scene 1. */
    static void newGame() throws Exception {
        start();
        // The waits run in order: state 3, then SOFT_RIGHT for state 4, '5' and FIRE for state 16,
        // and two FIREs for the opening section in state 9.
        waitState(3, 15000);
        key(SOFT_RIGHT);
        waitState(4, 5000);
        key('5');
        key(FIRE);
        waitState(16, 5000);
        key(FIRE);
        key(FIRE);
        waitState(9, 15000);
        // the opening section: a line of dialogue and the quest banner
        for (int i = 0; i < 40 && state() != 10; i++) {
            key(FIRE);
        }
        waitState(10, 5000);
    }

    static Class<?> type(String name) throws Exception {
        // Passing true initializes the class, so its static initializers have run before any field
        // is read.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static Field field(String cls, String name) throws Exception {
        // getDeclaredField finds only fields declared on cls itself, not inherited ones, and
        // setAccessible opens private ones.
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        // The receiver is null, so only static fields can be read this way.
        return field(cls, name).get(null);
    }

    static int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        // The boxed value must fit the field: (short) 2 sets a short field, but an Integer would
        // be rejected because reflection only widens.
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        // Matches by name and argument count alone, and invoke unboxes the arguments. For example,
        // call("GameData", "previewLevelGain", 0, 16000) reaches a static method that takes two
        // ints.
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    static int state() throws Exception {
        return getInt("SmsPayCanvas", "currentState");
    }

    static void key(int code) throws Exception {
        // The sleeps give the game's loop time to see the press before its release, and the
        // release before the next press.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(120);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(120);
    }

    static void hold(int code, long millis) throws Exception {
        // The key stays down for millis, so how far the leader walks depends on that time.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(120);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms, and the final check after the deadline still counts a condition met
        // during the last sleep.
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(50);
        }
        return check.ok();
    }

    /** Waits until the static boolean cls.name is true. */
    static boolean waitTrue(final String cls, final String name, long millis) throws Exception {
        return waitFor(new Check() {
            public boolean ok() throws Exception {
                return (Boolean) get(cls, name);
            }
        }, millis);
    }

    static boolean waitState(final int state, long millis) throws Exception {
        return waitFor(new Check() {
            public boolean ok() throws Exception {
                return state() == state;
            }
        }, millis);
    }

    /** Walks the party leader with held arrow keys to about (x, y): along x first, then along y. */
    static void walkTo(int x, int y) throws Exception {
        walkAxis("posX", x, LEFT, RIGHT);
        walkAxis("posY", y, UP, DOWN);
    }

    private static int leader(String axis) throws Exception {
        // The leader is the sprite of the front formation's first hero, and posX and posY are
        // public fields on it.
        Object s = ((Object[]) get("IconSheets", "sprites"))[((byte[]) get("GameData", "frontSlots"))[0]];
        return s.getClass().getField(axis).getInt(s);
    }

    private static void walkAxis(final String axis, final int to, int less, int more) throws Exception {
        // The direction is fixed at the start. The key stays held until the axis reaches or passes
        // the target or 5 s pass, so the leader may stop short at a blocking tile or overshoot by
        // a step.
        final boolean up = leader(axis) < to;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(up ? more : less);
        waitFor(new Check() {
            public boolean ok() throws Exception {
                return up ? leader(axis) >= to : leader(axis) <= to;
            }
        }, 5000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(up ? more : less);
        Thread.sleep(120);
    }
}
