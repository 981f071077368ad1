import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: first-start screens, theme list, sound prompt, loaders, main menu. */
public class StartTest {
    /** Starts the MIDlet and takes it through the theme list (second entry) and the sound prompt (yes). */
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        Emulator.toMainMenu();
        assertEquals(Boolean.TRUE, Emulator.field("soundOn"));
        // the second theme listed is command 2, kept in record 10
        assertArrayEquals(new byte[] {2}, BaseCanvas.readRecord(10));
        // buy, play, more games, statistics, contestant, options, help, about, exit
        assertEquals(9, ((String[]) Emulator.field("optionLabels")).length);
        Emulator.press(Emulator.UP);
        Emulator.waitFor("up from the first entry wraps to the last", () -> Emulator.intField("optionIndex") == 8);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("down from the last entry wraps to the first", () -> Emulator.intField("optionIndex") == 0);
        // The first entry (buy, which blinks) is wider than the box; its neighbours fit and do not scroll.
        Thread.sleep(3000);
        assertEquals(0, Emulator.intField("optionScroll"));
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("the play entry", () -> Emulator.intField("optionIndex") == 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the trial page", () -> Emulator.intField("menuId") == 35);
    }
}
