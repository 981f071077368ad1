/*
 * Drives the help, About, statistics and awards pages from the main menu and reads their state
 * back by field name, mostly from the text panel held in the menu field. The statistics test
 * writes record 1 itself with put, big-endian as GameTest.stat reads it, so each shown value
 * follows from known numbers. Each test starts at the main menu and leaves its page with
 * SOFT_RIGHT before returning there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Help (page 5), About (page 4), statistics (page 14) and awards (page 11). */
public class InfoPagesTest {
    @Test
    public void helpPagesCycleAndWrapBothWays() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(5);
        Emulator.page(5);
        assertEquals("Help 1 / 6", title());
        // Left from page 1 wraps back to page 6; right from 6 then wraps forward to page 1.
        helpPage(Emulator.LEFT, 6);
        assertEquals("Help 6 / 6", title());
        assertTrue("text 42", panel().lines[0].startsWith("With two players"));
        helpPage(Emulator.RIGHT, 1);
        assertEquals("Help 1 / 6", title());
        helpPage(Emulator.RIGHT, 2);
        assertEquals("Help 2 / 6", title());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.toMainMenu();
    }

    /** Turns the help page with key and waits for page n, which comes through transition page 6. */
    static void helpPage(int key, int n) throws Exception {
        Emulator.press(key);
        Emulator.waitFor("help page " + n, () -> Emulator.intField("menuId") == 5 && Emulator.intField("helpPageNumber") == n);
        Emulator.page(5);
    }

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(4);
        Emulator.page(4);
        // The page shows the running MIDlet's MIDlet-Version property as a value line prefixed
        // with '@'.
        String version = PowerOf10MIDlet.instance.getAppProperty("MIDlet-Version");
        assertEquals(version, Emulator.field("appVersion"));
        assertTrue(Arrays.asList(panel().lines).contains("@" + version));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.toMainMenu();
    }

    /** Record 1 against the Tables thresholds; a value that equals a threshold has reached it. */
    @Test
    public void statisticsAndAwardsShowRecord1() throws Exception {
        Emulator.toMainMenu();
        byte[] stats = new byte[38];
        put(stats, 0, 25000000, 4); // winnings: 25 million, a threshold of 15/25/40
        put(stats, 4, 600, 2); // questions, over the top threshold 500
        put(stats, 6, 450, 2); // correct answers
        put(stats, 8, 3, 2); // matches won
        put(stats, 10, 4, 2); // matches played
        put(stats, 12, 1000, 4); // last prize
        put(stats, 20, 4, 2); // win streak, between 3 and 5
        put(stats, 24, 5 * 3600, 4); // seconds played
        BaseCanvas.writeRecord(1, stats);

        // Percentages follow the counts: 450 of 600 correct is 75 % and the other 150 are 25 %; 3
        // won of 4 played is 75 % and the 1 lost is 25 %.
        assertEquals(Arrays.asList("@$25,000,000", "@600", "@75 %", "@25 %", "@75 %", "@25 %", "@$1,000", "@0", "@0"), openStatistics());

        Emulator.press(Emulator.RIGHT);
        Emulator.page(11);
        assertArrayEquals(new byte[] {1, 0, 2, 3, 2, 3}, (byte[]) Emulator.field("gradeBytes"));
        String[][] rows = (String[][]) Emulator.field("rowDetails");
        assertEquals("4 / 10 wins", rows[0][0]);
        // The 600 questions lie past the top threshold of 500, so this row shows 500 / 500 rather
        // than 600.
        assertEquals("500 / 500 asked", rows[3][0]);
        assertEquals("Millionaire", rows[5][0]);

        // One DOWN scrolls by a row; the six more stop once the last of the 6 rows sits at the
        // bottom, so with 4 rows shown firstVisibleRow rests at 2 and one UP brings it to 1.
        int shown = Emulator.intField("shownRows");
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("the awards scrolled down", () -> Emulator.intField("firstVisibleRow") == 1);
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.waitFor("the last row at the bottom", () -> Emulator.intField("firstVisibleRow") == 6 - shown);
        Emulator.press(Emulator.UP);
        Emulator.waitFor("the awards scrolled up", () -> Emulator.intField("firstVisibleRow") == 5 - shown);

        Emulator.press(Emulator.LEFT);
        Emulator.page(14);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.toMainMenu();
    }

    /** Without a stored record 1 the statistics read as zeros. */
    @Test
    public void statisticsWithoutRecord1ShowZeros() throws Exception {
        Emulator.toMainMenu();
        // With record 1 cleared, zero questions and zero matches still show 0 % instead of
        // failing.
        Emulator.screen.clearData(1);
        assertEquals(Arrays.asList("@$0", "@0", "@0 %", "@0 %", "@0 %", "@0 %", "@$0", "@0", "@0"), openStatistics());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.toMainMenu();
    }

    /** Opens the statistics page from the main menu and returns its value lines. */
    static List<String> openStatistics() throws Exception {
        Emulator.choose(14);
        Emulator.page(14);
        List<String> values = new ArrayList<String>();
        // Only lines starting with '@' are values; the label lines between them are skipped, so
        // the list keeps page order.
        for (String line : panel().lines) {
            if (line.startsWith("@")) {
                values.add(line);
            }
        }
        return values;
    }

    /**
     * Writes value big-endian into size bytes from off: each step stores the low byte and shifts
     * right by 8. 600 with size 2 at offset 4 gives b[4] = 0x02 and b[5] = 0x58; bytes above size
     * are dropped.
     */
    static void put(byte[] b, int off, int value, int size) {
        for (int i = size - 1; i >= 0; i--, value >>= 8) {
            b[off + i] = (byte) value;
        }
    }

    static TextPanel panel() {
        return (TextPanel) Emulator.field("menu");
    }

    static String title() {
        return panel().titleLines[0];
    }
}
