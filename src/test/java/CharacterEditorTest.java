/*
 * Drives the contestant editor (menu command 8, page 8) with keypad presses and reads its live
 * fields by reflection. Up and down pick a row, and left and right change that row's value.
 * Soft-left stores the choices in record 2, while soft-right leaves without storing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The contestant editor from the main menu (page 8). */
public class CharacterEditorTest {
    @Test
    public void editorChangesRowsRebuildsThePreviewAndSavesRecord2() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(8);
        Emulator.page(8);

        Emulator.press(Emulator.RIGHT);
        // Right on row 0 sets the body to 1, and the preview is rebuilt with 48 sprite cells.
        Emulator.waitFor("body 1 with its own 48 frames", () -> value(0) == 1 && cells().length == 48);

        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("one press, one row", () -> row() == 1);
        // Down, down, up, down moves a net two rows, from row 1 to row 3.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("row 3", () -> row() == 3);
        // Kept to compare by identity, so a different first cell proves the preview was rebuilt.
        Sprite hair = cells()[0];
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("the hair recoloured", () -> value(3) == 1 && cells()[0] != hair);

        // Sampling the phase 20 times about 50 ms apart, roughly a second, must see more than one
        // value.
        Set<Object> phases = new HashSet<Object>();
        for (int i = 0; i < 20; i++) {
            phases.add(Emulator.field("blinkPhase"));
            Thread.sleep(50);
        }
        assertTrue("the preview blinks", phases.size() > 1);

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.toMainMenu();
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 1, 2, 0, 1, 0, 0}, BaseCanvas.readRecord(2));
    }

    /** Left from each row's first value wraps to its last (cursorLimits - 1), right wraps back to 0. */
    @Test
    public void valuesWrapWithinEachRowsLimit() throws Exception {
        Emulator.toMainMenu();
        // Copy of the stored record, compared after leaving to show that it did not change.
        byte[] saved = BaseCanvas.readRecord(2);
        Emulator.choose(8);
        Emulator.page(8);
        byte[] first = {0, 0, 0, 0, 2, 1, 0};
        // The last value of each row, one below its limit; row 3 starts at 0 and wraps to 4, so it
        // has 5 values.
        byte[] left = {1, 2, 3, 4, 1, 0, 1};
        for (int r = 0; r < 7; r++) {
            int row = r;
            Emulator.waitFor("row " + r, () -> row() == row);
            assertEquals(first[r], value(r));
            Emulator.press(Emulator.LEFT);
            Emulator.waitFor("row " + r + " left", () -> value(row) == left[row]);
            Emulator.press(Emulator.RIGHT);
            Emulator.waitFor("row " + r + " right", () -> value(row) == first[row]);
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.toMainMenu();
        assertArrayEquals("back stores nothing", saved, BaseCanvas.readRecord(2));
    }

    static int row() {
        return ((ItemSelector) Emulator.field("cursor")).selected;
    }

    static int value(int row) {
        return ((byte[]) Emulator.field("cursorPos"))[row];
    }

    static Sprite[] cells() {
        return (Sprite[]) Emulator.field("cells");
    }
}
