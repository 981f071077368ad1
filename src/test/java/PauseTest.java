import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu (21) over a question: resume, sound on/off, and exit through its confirm (12). */
public class PauseTest {
    /** The clear key, BaseCanvas's back key. */
    static final int BACK = -8;

    static void pause() throws Exception {
        Emulator.press(BACK);
        Emulator.waitFor("the pause menu", () -> Emulator.intField("menuState") == 21
                && ((TextPanel) Emulator.field("dialogMenu")).ready);
        Thread.sleep(300);
    }

    @Test
    public void pauseResumesTogglesSoundAndExitSavesTheGame() throws Exception {
        GameTest.startSingleGame();
        pause();
        assertEquals(10, Emulator.intField("pausedMenuState"));
        // The trial clock does not run while paused.
        long played = (Long) Emulator.field("trialTime");
        Thread.sleep(1000);
        assertEquals(played, Emulator.field("trialTime"));

        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("the question again", () -> Emulator.intField("menuState") == 10);

        pause();
        GameTest.tap(Emulator.DOWN);
        GameTest.tap(Emulator.FIRE);
        assertEquals(Boolean.FALSE, Emulator.field("soundOn"));
        GameTest.tap(Emulator.FIRE);
        assertEquals(Boolean.TRUE, Emulator.field("soundOn"));

        // Exit, then yes: the statistics and the game are saved and the MIDlet ends. Two hours of
        // play pass the first play-time threshold (1 hour in Tables.hoursPlayedThresholds).
        GameRulesTest.betweenFrames(() -> Emulator.setField("playSeconds", 2 * 3600));
        GameTest.tap(Emulator.DOWN);
        GameTest.tap(Emulator.DOWN);
        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("the exit confirm", () -> Emulator.intField("menuState") == 12);
        Thread.sleep(600);
        PowerOf10MIDlet midlet = PowerOf10MIDlet.instance;
        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", () -> Emulator.destroyed(midlet));
        assertEquals(1, GameTest.stat(4, 2));
        assertTrue(GameTest.stat(24, 4) >= 2 * 3600);
        assertEquals(Boolean.TRUE, Emulator.field("achievementReached"));
        byte[] saved = BaseCanvas.readRecord(9);
        assertNotNull(saved);
        assertEquals(1, saved[2]);
        assertEquals(10, saved[6]);
    }
}
