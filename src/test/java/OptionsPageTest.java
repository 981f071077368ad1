/*
 * Drives the Options page through Emulator and reads the menu state back by field name, plus
 * MidiPlayer's private currentTrack by reflection. The tests check the sound toggle through its
 * label and the playing slot, the erase confirm through the record store, and the clear key
 * through which entry the parent list selects on return.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

/** Options (page 1): the sound entry, erase data (page 17), and the clear key up the menu pages. */
public class OptionsPageTest {
    /**
     * Key code sent with Emulator.press for the clear key.
     */
    static final int CLEAR = -8;

    @Test
    public void soundEntryStopsAndStartsTheMenuMusic() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(1);
        Emulator.page(1);
        assertEquals("Sound: on", label());
        Emulator.waitFor("the menu music", () -> track() == 0);

        // Entry 0 is the sound toggle; once off, the slot reads -1 without waiting, while turning
        // it back on needs a wait for slot 0.
        Emulator.choose(0);
        Emulator.waitFor("sound off", () -> Emulator.field("soundOn") == Boolean.FALSE);
        Emulator.page(1);
        assertEquals("Sound: off", label());
        assertEquals(-1, track());

        Emulator.choose(0);
        Emulator.waitFor("sound on", () -> Emulator.field("soundOn") == Boolean.TRUE);
        Emulator.page(1);
        assertEquals("Sound: on", label());
        Emulator.waitFor("the menu music again", () -> track() == 0);

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.toMainMenu();
    }

    @Test
    public void eraseDataAsksAndClearsTheSavedData() throws Exception {
        Emulator.toMainMenu();
        byte[] stats = new byte[38];
        // A nonzero byte, so a cancelled erase can be told apart from a cleared record of 38
        // zeros.
        stats[5] = 7;
        BaseCanvas.writeRecord(1, stats);
        BaseCanvas.writeRecord(2, new byte[11]);
        BaseCanvas.writeRecord(9, new byte[4]);
        Emulator.choose(1);
        Emulator.page(1);

        Emulator.choose(17);
        Emulator.page(17);
        // SOFT_RIGHT declines the erase, so every record stays as written.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.page(1);
        assertArrayEquals(stats, BaseCanvas.readRecord(1));
        assertEquals(11, BaseCanvas.readRecord(2).length);

        Emulator.choose(17);
        Emulator.page(17);
        // SOFT_LEFT confirms: records 2 and 9 are deleted, record 1 becomes 38 zero bytes instead
        // of being deleted, and rebuildPending is set.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.toMainMenu();
        assertNull(BaseCanvas.readRecord(2));
        assertNull(BaseCanvas.readRecord(9));
        assertArrayEquals(new byte[38], BaseCanvas.readRecord(1));
        assertEquals(Boolean.TRUE, Emulator.field("rebuildPending"));
    }

    /** The clear key leaves a page for its parent, on the entry that led to the page. */
    @Test
    public void clearKeyGoesToTheParentPage() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(1);
        Emulator.page(1);
        Emulator.choose(3);
        Emulator.page(3);
        Emulator.press(CLEAR);
        Emulator.page(1);
        assertEquals(3, command());

        Emulator.choose(17);
        Emulator.page(17);
        Emulator.press(CLEAR);
        Emulator.page(1);
        assertEquals(17, command());

        // From Options the clear key goes to the main menu, on the Options entry, command 1.
        Emulator.press(CLEAR);
        Emulator.toMainMenu();
        assertEquals(1, command());
        Emulator.choose(5);
        Emulator.page(5);
        Emulator.press(CLEAR);
        Emulator.toMainMenu();
        assertEquals(5, command());
    }

    /** The command of the entry the page's list shows. */
    static int command() {
        return ((byte[]) Emulator.field("optionCommands"))[Emulator.intField("optionIndex")];
    }

    static String label() {
        return ((String[]) Emulator.field("optionLabels"))[0];
    }

    /** The slot the menu MidiPlayer plays, -1 when stopped. */
    static int track() throws Exception {
        Field f = MidiPlayer.class.getDeclaredField("currentTrack");
        f.setAccessible(true);
        return f.getInt(Emulator.field("soundPlayer"));
    }
}
