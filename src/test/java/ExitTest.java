import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Exit confirm screen 12: no returns to the screen it was opened from, yes ends the MIDlet. */
public class ExitTest {
    static final int CLEAR = -8;

    @Test
    public void noReturnsWhereItWasAndYesEndsTheMidlet() throws Exception {
        Emulator.start();
        Emulator.waitFor("the theme list", () -> Emulator.intField("screenState") == 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the sound prompt", () -> Emulator.intField("screenState") == 27);
        // back on the sound prompt, which has no parent, asks to exit; no returns to the prompt,
        // which still takes its answer
        Emulator.press(CLEAR);
        Emulator.waitFor("the exit confirm", () -> Emulator.intField("screenState") == 12);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the confirm closing", () -> Emulator.intField("screenState") != 12);
        assertEquals("no returns to the sound prompt", 27, Emulator.intField("screenState"));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the main menu", () -> Emulator.intField("screenState") == 0 && Emulator.intField("menuId") == 0);
        assertEquals("sound on, as answered", Boolean.TRUE, Emulator.field("soundOn"));

        Emulator.press(Emulator.UP);
        Emulator.waitFor("the exit entry", () -> Emulator.intField("optionIndex") == 8);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the exit confirm", () -> Emulator.intField("screenState") == 12);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the confirm closing", () -> Emulator.intField("screenState") != 12);
        assertEquals("no returns to the main menu", 0, Emulator.intField("screenState"));

        // back on the main menu, a page with no parent, asks too; yes ends the MIDlet
        Emulator.press(CLEAR);
        Emulator.waitFor("the exit confirm", () -> Emulator.intField("screenState") == 12);
        MidiPlayer music = (MidiPlayer) Emulator.field("soundPlayer");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the MIDlet ends", () -> Emulator.destroyed(PowerOf10MIDlet.instance));
        Field closed = MidiPlayer.class.getDeclaredField("closed");
        closed.setAccessible(true);
        assertTrue("the menu music is shut down", closed.getBoolean(music));
    }
}
