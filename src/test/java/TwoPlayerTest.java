/*
 * Plays a two-player game through the emulator, waiting on a screen field before each key press so
 * input reaches the expected screen. It turns the trial check off, passes both players' editors
 * (records 3 and 4 get written), steps through one turn each and quits from pause, leaving a save
 * in record 9. It then resumes from the continue page and plays until the match result, which
 * removes record 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Two-player game (trial check off): an editor per player, alternating turns, the result clears the save. */
public class TwoPlayerTest {
    @Test
    public void playersAlternateAndTheResultClearsTheSave() throws Exception {
        Emulator.toMainMenu();
        // Set after the main menu is reached but before Play is chosen, so this game starts with
        // the trial check off.
        GameConfig.trialMode = false;
        Emulator.choose(2);
        Emulator.waitFor("the play menu", () -> Emulator.intField("menuId") == 2);
        Emulator.choose(3);
        Emulator.waitFor("the create-a-character message", () -> Emulator.intField("menuId") == 13);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the editor for player 1", () -> Emulator.intField("menuId") == 8);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the editor for player 2", () -> Emulator.intField("currentPlayer") == 1);
        assertNotNull(BaseCanvas.readRecord(3));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the game", () -> Emulator.intField("screenState") == 10);
        assertNotNull(BaseCanvas.readRecord(4));
        assertEquals(3, Emulator.intField("gameMode"));

        Emulator.waitFor("the intro", () -> Emulator.intField("menuState") == 110);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the ready tip", () -> Emulator.intField("menuState") == 111);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("player 1's turn", () -> Emulator.intField("menuState") == 107 && Emulator.intField("currentPlayer") == 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("player 1 on the dial", () -> Emulator.intField("menuState") == 10
                && !((TextPanel) Emulator.field("dialog")).scrolling);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("player 2's turn", () -> Emulator.intField("menuState") == 107 && Emulator.intField("currentPlayer") == 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("player 2 on the dial", () -> Emulator.intField("menuState") == 10);
        Emulator.quitFromPause();
        // The save's first byte equals the gameMode of 3 checked earlier.
        assertEquals(3, BaseCanvas.readRecord(9)[0]);
        Emulator.choose(2);
        Emulator.waitFor("the continue page", () -> Emulator.intField("menuId") == 29);
        Emulator.choose(0);
        Emulator.waitFor("the resumed game", () -> Emulator.intField("screenState") == 10);

        // Player 1 moves the dial a little off 0, player 2 stays at 0, until one has three points.
        for (int i = 0; i < 500 && Emulator.intField("menuState") != 108; i++) {
            // UP is pressed only while player 1's dial reads 0 on state 10; every other state gets
            // FIRE.
            boolean atZero = Emulator.intField("menuState") == 10 && Emulator.intField("currentPlayer") == 0
                    && ((int[]) Emulator.field("dialValues"))[0] == 0;
            Emulator.press(atZero ? Emulator.UP : Emulator.FIRE);
        }
        Emulator.waitFor("the match result", () -> Emulator.intField("menuState") == 108);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the main menu", () -> Emulator.intField("screenState") == 0 && Emulator.intField("menuId") == 0);
        assertNull(BaseCanvas.readRecord(9));
    }
}
