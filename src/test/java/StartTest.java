import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: first-start screens, theme list, sound prompt, loaders, main menu. */
public class StartTest {
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("the theme list", () -> Emulator.intField("screenState") == 3);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the sound prompt", () -> Emulator.intField("screenState") == 27);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the main menu", () -> Emulator.intField("screenState") == 0 && Emulator.intField("menuId") == 0);
        assertEquals(Boolean.TRUE, Emulator.field("altPrompt"));
    }
}
