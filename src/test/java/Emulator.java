import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs PowerOf10MIDlet in MicroEmulator's Headless host inside the test JVM (one MIDlet a JVM:
 * surefire forks a JVM for each test class) and drives it with the emulator's keypad.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen screen;
    static DisplayAccess display;

    static synchronized GameScreen start() throws Exception {
        if (screen == null) {
            Headless.main(new String[] {"--resizableDevice", "132", "176", "--appclassloader", "system",
                    "--propertiesjad", "PowerOf10.jad", "PowerOf10MIDlet"});
            waitFor("the MIDlet shows GameScreen", () -> PowerOf10MIDlet.instance != null
                    && MIDletBridge.getMIDletAccess(PowerOf10MIDlet.instance).getDisplayAccess().getCurrent() instanceof GameScreen);
            display = MIDletBridge.getMIDletAccess(PowerOf10MIDlet.instance).getDisplayAccess();
            screen = (GameScreen) display.getCurrent();
        }
        return screen;
    }

    /** Starts the MIDlet if needed and takes the first start (theme list, sound on) to the main menu. */
    static GameScreen toMainMenu() throws Exception {
        if (screen == null) {
            start();
            waitFor("the theme list", () -> intField("screenState") == 3);
            press(DOWN);
            press(FIRE);
            waitFor("the sound prompt", () -> intField("screenState") == 27);
            press(SOFT_LEFT);
        }
        page(0);
        return screen;
    }

    /** Waits until menu page id shows and the frame that set it up has finished. */
    static void page(int id) throws Exception {
        waitFor("menu page " + id, () -> intField("screenState") == 0 && intField("menuId") == id);
        // Frames run on the event thread, so this runs once the current one is over.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(PowerOf10MIDlet.instance).callSerially(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the frame of menu page " + id + " did not end");
        }
    }

    /** Moves down the current page's option list to the entry with this command and picks it. */
    static void choose(int command) throws Exception {
        for (int i = 0; ((byte[]) field("optionCommands"))[intField("optionIndex")] != command; i++) {
            if (i > 12) {
                throw new AssertionError("no entry with command " + command);
            }
            press(DOWN);
        }
        waitFor("the option list to stop", () -> !(Boolean) field("sliding") && !(Boolean) field("exitFlag"));
        press(FIRE);
    }

    /** With the trial check off: Play, one player, the create-a-character message and the editor, into the game. */
    static void startOnePlayerGame() throws Exception {
        toMainMenu();
        GameConfig.trialMode = false;
        choose(2);
        waitFor("the play menu", () -> intField("menuId") == 2);
        choose(0);
        waitFor("the create-a-character message", () -> intField("menuId") == 13);
        press(FIRE);
        waitFor("the character editor", () -> intField("menuId") == 8);
        press(SOFT_LEFT);
        waitFor("the game", () -> intField("screenState") == 10);
    }

    /** Opens the pause menu in the game, steps down to quit (resume, sound, quit), confirms and waits for the main menu. */
    static void quitFromPause() throws Exception {
        press(-8);
        waitFor("the pause menu", () -> intField("menuState") == 21 && !((TextPanel) field("dialogMenu")).isOpening);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("the quit confirm", () -> intField("menuState") == 0);
        press(FIRE);
        waitFor("the main menu", () -> intField("screenState") == 0 && intField("menuId") == 0);
    }

    /** Presses and releases a key, holding it for a few ticks as a person would. */
    static void press(int key) throws InterruptedException {
        display.keyPressed(key);
        Thread.sleep(150);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    static int intField(String name) {
        return ((Number) field(name)).intValue();
    }

    static Object field(String name) {
        try {
            Field f = find(name);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : screen);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(String name, Object value) {
        try {
            Field f = find(name);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : screen, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field find(String name) {
        for (Class<?> c = GameScreen.class; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }

    static boolean destroyed(MIDlet midlet) {
        return MIDletBridge.getMIDletContext(midlet) == null || MIDletBridge.getMIDletAccess(midlet) == null;
    }
}
