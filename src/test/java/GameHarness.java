/*
 * Starts the game once per test class in a headless MicroEmulator on a daemon thread. It then
 * waits until the current MIDlet is a GameMIDlet showing a GameCanvas and keeps both in static
 * fields that every helper uses. The helpers read and write the canvas's private fields by
 * reflection and poll conditions for up to 20 s. They send key codes straight to keyPressed with
 * short pauses, so the game loop can act between keys.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet in headless MicroEmulator, as the phone starts it, once per test class. */
public abstract class GameHarness {
    static GameMIDlet midlet;
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        Thread thread = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "phone/device.xml", "GameMIDlet"}));
        // A daemon thread, so the emulator does not keep the JVM running after the tests end.
        thread.setDaemon(true);
        thread.start();
        // Both checks are needed: the MIDlet can be current before its Display shows the canvas.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // Polls every 10 ms; the condition is checked again before the deadline test, so one that
        // holds just at the limit still passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    static void waitScreen(int state) throws Exception {
        waitFor(() -> num("screenState") == state);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            canvas.keyPressed(code);
            // The 30 ms pause gives the game loop time to act on each key before the next one.
            Thread.sleep(30);
        }
    }

    /** Four command keys on the beat: 4 is left, 6 right, 2 up. */
    static void command(int... digits) throws Exception {
        waitFor(() -> GameCanvas.battleState == 0);
        for (int digit : digits) {
            // Resets startTime to 40 ms before now for each key, so every press is judged at the
            // same offset rather than by real timing.
            GameCanvas.startTime = System.currentTimeMillis() - 40;
            // Digit 4 becomes key code -3, 6 becomes -4, and anything else, such as 2, becomes -1.
            canvas.keyPressed(digit == 4 ? -3 : digit == 6 ? -4 : -1);
            Thread.sleep(30);
        }
    }

    /** From the title to the main menu, then a new game up to the battle. */
    static void toBattle() throws Exception {
        waitScreen(2);
        keys(-5);
        waitFor(() -> !(Boolean) get("titleIntro"));
        set("menuCursor", 0);
        keys(-5, -5);
        waitScreen(12);
        keys(-5);
        waitScreen(8);
    }
}
