import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The trial (trial check on, as shipped): the trial clock's limit and trial-end page 36, reached
 * by the clock and by quitting from the pause menu. The methods run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {

    @Test
    public void clockLimitEndsTheGameAndBackShowsItsFiguresOnTheStatisticsPage() throws Exception {
        GameTest.startSingleGame();
        Thread.sleep(2500);
        assertTrue((Long) Emulator.field("trialTime") > 0);
        // Half a second short of trialSeconds instead of the full three minutes.
        Emulator.setField("trialTime", GameConfig.trialSeconds * 1000L - 500);
        Emulator.waitFor("trial-end page 36", () -> Emulator.intField("menuState") == 36);
        int seconds = Emulator.intField("playSeconds");
        assertTrue(seconds > 0);

        Thread.sleep(800);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.toMainMenu();
        assertEquals(seconds, GameTest.stat(24, 4));
        assertEquals(1, GameTest.stat(4, 2));

        // Main menu: buy, play, more games, statistics (page 14, through transition page 6).
        Thread.sleep(800);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the statistics page", () -> Emulator.intField("menuId") == 14);
        String[] lines = ((TextPanel) Emulator.field("menu")).lines;
        assertTrue(Arrays.toString(lines), Arrays.asList(lines).contains("@1"));
    }

    @Test
    public void quitFromThePauseMenuOpensPage36AndFireHandsTheBuyUrlOver() throws Exception {
        Emulator.press(PauseTest.BACK);
        Emulator.waitFor("the main menu", () -> Emulator.intField("menuId") == 0);
        GameTest.startSingleGame();
        PauseTest.pause();
        GameTest.tap(Emulator.DOWN);
        GameTest.tap(Emulator.DOWN);
        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("trial-end page 36", () -> Emulator.intField("menuState") == 36);
        assertEquals("http://127.0.0.1:8080/buy", GameConfig.primaryUrl);
        Thread.sleep(800);
        PowerOf10MIDlet midlet = PowerOf10MIDlet.instance;
        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", () -> Emulator.destroyed(midlet));
    }
}
