import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** The theme list from Options (page 3): its track, record 10, and the question pack of the next game. */
public class ThemePageTest {
    @Test
    public void themeFromOptionsIsStoredAndPicksTheNextGamesQuestions() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        Emulator.choose(1);
        Emulator.page(1);
        Emulator.choose(3);
        Emulator.page(3);
        Object track = Emulator.field("musicPlayer");

        Emulator.choose(4);
        Emulator.page(1);
        assertEquals(4, Emulator.intField("themeIndex"));
        assertArrayEquals(new byte[] {4}, BaseCanvas.readRecord(10));
        assertNotNull("the theme's track plays", Emulator.field("musicPlayer"));
        assertNotSame("a new track", track, Emulator.field("musicPlayer"));

        // The next game (trial page, "create a contestant", editor) loads the theme's question pack.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.toMainMenu();
        Emulator.choose(2);
        Emulator.page(35);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.page(13);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.page(8);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the game's questions", () -> Emulator.field("questionData") != null);
        assertArrayEquals(screen.loadResource(21507), (byte[]) Emulator.field("questionData"));
    }
}
