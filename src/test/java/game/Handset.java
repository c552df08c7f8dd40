package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's headless host as the 240x320 handset of
 * stubs/handset, presses its keys as a user does, and reads the game's state. The game's classes
 * are loaded by the emulator's MIDlet class loader, so they are reached by name and reflection.
 */
public final class Handset {
    /**
     * Soft and navigation keys use negative codes. Digit keys are sent as their characters.
     */
    public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static MIDlet midlet;

    private Handset() {
    }

    /** Starts the game and answers the sound question with the given key. */
    public static void start(int soundAnswer) throws Exception {
        launch();
        press(soundAnswer);
    }

    /** Starts the game and waits for its sound question; returns the splash screen. */
    public static Object launch() throws Exception {
        Headless.main(new String[] {"--quiet", "--device", "handset/device.xml", "--appclasspath",
                "target/classes", "game.GameMIDlet"});
        // The MIDlet is kept so later calls reach its display and class loader.
        midlet = MIDletBridge.getCurrentMIDlet();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object splash = display().getCurrent();
                // The splash stops showing its logo when the sound question is up.
                return splash != null && !((Boolean) get(splash, "showingLogo")).booleanValue();
            }
        }, 10000);
        return display().getCurrent();
    }

    /** Starts the game, answers the sound question and waits for "any key" to open the title menu. */
    public static Object startToTitle() throws Exception {
        start(LEFT_SOFT);
        waitForScreen("IntroScreen", 15000);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return display().getCurrent() == getStatic("game.GameMIDlet", "gameCanvas");
            }
        }, 5000);
        press(FIRE);
        return waitForScreen("TitleScreen", 5000);
    }

    /**
     * From the title menu, opens mode 0 (battle), 1 (puzzle) or 2 (endless) through its
     * continue/restart menu and waits until its loading screen is gone.
     */
    public static Object startMode(int mode, boolean restart) throws Exception {
        startToTitle();
        return openMode(mode, restart);
    }

    /** As startMode, with the mode's saved record (record mode + 1) written first. */
    public static Object startMode(int mode, int[] record, boolean restart) throws Exception {
        startToTitle();
        // Runs after startToTitle because writeRecord opens the store without creating it and
        // overwrites an existing record.
        writeRecord(mode + 1, record);
        return openMode(mode, restart);
    }

    /** As startMode, from the title menu with its cursor on the first item. */
    public static Object openMode(int mode, boolean restart) throws Exception {
        // Needs the title cursor on its first item, with one DOWN per mode.
        for (int i = 0; i < mode; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen("ModeMenu", 2000);
        if (restart) {
            // Moves from 继续游戏 to 重新挑战.
            press(DOWN);
        }
        press(FIRE);
        final Object game = waitForScreen(new String[] {"LevelScreen", "PuzzleScreen", "MatchGame"}[mode], 3000);
        // Each game screen's flag for its loading phase, in mode order.
        final String loading = new String[] {"showingLoadScreen", "intro", "showingLoadScreen"}[mode];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !((Boolean) get(game, loading)).booleanValue();
            }
        }, 20000);
        return game;
    }

    public static int[] readRecord(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("match1", false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // One int per 4 bytes. Bytes past the last whole int are not read.
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static void writeRecord(int id, int[] values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
        RecordStore rs = RecordStore.openRecordStore("match1", false);
        rs.setRecord(id, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    /** Waits until the MIDlet has quit and the emulator has gone back to its launcher. */
    public static void waitForQuit() throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 5000);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // The pause lets the game's paint loop see the key, since screens such as ModeMenu handle
        // keys while painting.
        Thread.sleep(150);
    }

    public static Class<?> type(String name) throws ClassNotFoundException {
        // Bare names resolve in package unnamed and are loaded through the MIDlet's loader, so
        // they match the running game's classes.
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true,
                midlet.getClass().getClassLoader());
    }

    /** The Drawable that GameCanvas paints now. */
    public static Object screen() throws Exception {
        return getStatic("GameCanvas", "currentScreen");
    }

    public static Object waitForScreen(final String simpleName, long millis) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object s = screen();
                return s != null && s.getClass().getSimpleName().equals(simpleName);
            }
        }, millis);
        return screen();
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    public static Object getStatic(String className, String name) throws Exception {
        return field(type(className), name).get(null);
    }

    /** Calls the method of that name and number of arguments, declared on the target's class or above. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only name and argument count are matched, so a same-count overload would be
                // ambiguous.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The game's board cell at row r, column c; the board is the array field named grid. */
    public static Object cell(Object game, String grid, int r, int c) throws Exception {
        return Array.get(Array.get(get(game, grid), r), c);
    }

    public static int stage(Object cell) throws Exception {
        return ((Byte) call(cell, "getStage")).intValue();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call().booleanValue()) {
            // A timeout fails the test as an AssertionError.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(50);
        }
    }

    // --- boards: the three modes share 8x8 boards of Cells with getStage/setStage ---

    /** No line and no legal swap: kind (r + 2c) % 4. */
    public static final String[] STUCK = pattern(4, 4);
    /** Every kind of battle levels 1 and 2 and no line: (r + 2c) % 6, with kind 4 shown as 6. */
    public static final String[] MIXED = pattern(6, 6);
    /** STUCK with one legal swap: (2,4) down makes row 3 three of kind 4. */
    public static final String[] ONE_SWAP = STUCK.clone();
    static {
        // Row 2 "20204020" and row 3 "31443131": moving (2,4) down puts 4 at columns 2-4 of row 3.
        ONE_SWAP[2] = "20204020";
        ONE_SWAP[3] = "31443131";
    }

    /** Kind (r + 2c) % kinds, with kind 4 shown as four: no line of three anywhere. */
    public static String[] pattern(int kinds, int four) {
        // Neighbours in a row differ by 2 mod kinds, so no three in a row repeat. Each column
        // steps by 1, so no three in a column match. STUCK's row 0 is "02020202", and MIXED's row
        // 0 is "02602602".
        String[] rows = new String[8];
        for (int r = 0; r < 8; r++) {
            rows[r] = "";
            for (int c = 0; c < 8; c++) {
                int kind = (r + 2 * c) % kinds;
                rows[r] += (char) ('0' + (kind == 4 ? four : kind));
            }
        }
        return rows;
    }

    public static void setBoard(Object game, String grid, String[] rows) throws Exception {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                call(cell(game, grid, r, c), "setStage",
                        Byte.valueOf((byte) Character.digit(rows[r].charAt(c), 18)));
            }
        }
    }

    public static int count(Object game, String grid, int stage) throws Exception {
        int n = 0;
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                n += stage(cell(game, grid, r, c)) == stage ? 1 : 0;
            }
        }
        return n;
    }

    public static int intField(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void waitFor(final Object target, final String name, final int atLeast) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return intField(target, name) >= atLeast;
            }
        }, 15000);
    }

    public static void waitFlag(final Object target, final String name, final boolean value) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Boolean) get(target, name)).booleanValue() == value;
            }
        }, 20000);
    }

    /** Opens the in-game menu, so the board stands still. */
    public static void freeze() throws Exception {
        // The left soft key opens the in-game menu.
        press(LEFT_SOFT);
        waitForScreen("MainMenu", 2000);
    }

    /** The in-game menu's "back to the game" (item 3). */
    public static void resume(String screen) throws Exception {
        // Three DOWNs from the menu's first entry reach it.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForScreen(screen, 2000);
    }

    public static Object game() throws Exception {
        return screen();
    }
}
