import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Result board 32 (trial check off): action plays again against a new opponent from the intro. */
public class ReplayTest {
    @Test
    public void resultBoardStartsANewGame() throws Exception {
        Emulator.startOnePlayerGame();
        // The player's dial goes to 100, far above every answer of the theme, so the opponent wins the match.
        for (int i = 0; i < 500 && Emulator.intField("menuState") != 32; i++) {
            if (Emulator.intField("menuState") == 10 && Emulator.intField("currentPlayer") == 0
                    && ((int[]) Emulator.field("dialValues"))[0] < 100) {
                Emulator.display.keyPressed(Emulator.UP);
                Thread.sleep(1500);
                Emulator.display.keyReleased(Emulator.UP);
            }
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitFor("the result board", () -> Emulator.intField("menuState") == 32);
        Object opponent = Emulator.field("rightBarSprites");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the intro", () -> Emulator.intField("menuState") == 110);
        assertNotSame(opponent, Emulator.field("rightBarSprites"));
        assertEquals(1, Emulator.intField("stage"));
        assertEquals(0, Emulator.intField("leftWins") + Emulator.intField("rightWins"));
        assertNull(BaseCanvas.readRecord(9));
    }
}
