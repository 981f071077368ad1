/*
 * Checks base-canvas rules through the one running GameScreen that every test method shares: how
 * key codes map to key-state bits, that a record slot is overwritten by the next save, how an
 * animation channel times out, and how text ids resolve. The key test pauses the MIDlet so that
 * only it polls keys, and resumes the MIDlet whatever the outcome.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The BaseCanvas rules the jobs rest on, seen through the running GameScreen. */
public class BaseRulesTest {
    /**
     * Set once before any test, so every method acts on this same live screen.
     */
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.toMainMenu();
        screen = Emulator.screen;
    }

    @Test
    public void keysGiveTheBitsTheScreensRead() throws Exception {
        // Pairs of key code and expected key-state value, each value a single bit; -8 is the code
        // the other tests press for back.
        int[][] keys = {{Emulator.UP, 2}, {Emulator.DOWN, 64}, {Emulator.LEFT, 4}, {Emulator.RIGHT, 32},
                {Emulator.FIRE, 256}, {Emulator.SOFT_LEFT, 134217728}, {Emulator.SOFT_RIGHT, 536870912}, {-8, 16},
                {'2', 262144}, {'5', 2097152}, {'8', 16777216}};
        MIDletAccess app = MIDletBridge.getMIDletAccess(PowerOf10MIDlet.instance);
        app.pauseApp(); // no frame polls the keys meanwhile
        try {
            for (int[] key : keys) {
                Emulator.display.keyPressed(key[0]);
                Emulator.display.keyReleased(key[0]);
                // Posting an empty task and awaiting it ensures the queued press and release were
                // handled on the event thread before the state is polled.
                CountDownLatch delivered = new CountDownLatch(1);
                Emulator.display.getDisplay().callSerially(delivered::countDown);
                delivered.await();
                // a tap between two frames is still seen by the next one, and by that one only
                screen.pollKeys();
                assertEquals("key " + key[0], key[1], screen.getKeyState());
                screen.pollKeys();
                assertEquals("key " + key[0] + " released", 0, screen.getKeyState());
            }
        } finally {
            // Resumed in finally so later tests find frames running even if an assertion failed.
            app.startApp();
        }
    }

    @Test
    public void aRecordSlotIsReplacedByTheNextSave() throws Exception {
        // the start stored command 2; the theme page of the options opens on it, and the next
        // entry stores command 3
        assertArrayEquals(new byte[] {2}, BaseCanvas.readRecord(10));
        // Five steps down reach main menu entry 5; each press is awaited before the next, so the
        // number of steps taken is certain.
        for (int i = 1; i <= 5; i++) {
            int entry = i;
            Emulator.press(Emulator.DOWN);
            Emulator.waitFor("main menu entry " + entry, () -> Emulator.intField("optionIndex") == entry);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the options page", () -> Emulator.intField("menuId") == 1);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("the theme entry", () -> Emulator.intField("optionIndex") == 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the theme page", () -> Emulator.intField("menuId") == 3);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("the theme after the current one", () -> Emulator.intField("optionIndex") == 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("back on the options page", () -> Emulator.intField("menuId") == 1);
        assertArrayEquals(new byte[] {3}, BaseCanvas.readRecord(10));
    }

    @Test
    public void anAnimationChannelEndsAfterItsFramesTime() {
        // slot 10 is free; sequence 0 of the progress bar animation has two frames of 100 ms
        screen.startAnimation(10, 2048, 0);
        assertTrue(screen.updateAnimation(10, 150));
        assertTrue(screen.updateAnimation(10, 49));
        assertFalse(screen.updateAnimation(10, 1));
        assertFalse(screen.updateAnimation(10, 45));
        screen.startAnimation(10, 2048, 0);
        assertTrue("a restart runs from the first frame", screen.updateAnimation(10, 199));
    }

    @Test
    public void textIdsAreRecordsOfTheTextTable() {
        assertEquals("Yes", screen.getText(34));
        assertEquals("Geography", screen.getText(185));
        assertEquals("", screen.getText(186));
    }
}
