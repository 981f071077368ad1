import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A single game in trial mode, played as a new user: main menu to the first question and its reveal. */
public class GameTest {

    /** A press and its release between two frames, so the next frame reads it once (a held key repeats every tick). */
    static void tap(int key) throws Exception {
        GameRulesTest.betweenFrames(() -> {
            Emulator.display.keyPressed(key);
            Emulator.display.keyReleased(key);
        });
        Emulator.waitFor("a frame to read the key", () -> Emulator.intField("pressedKey") == 0);
        Thread.sleep(100);
    }

    static int stat(int offset, int size) {
        byte[] record = BaseCanvas.readRecord(1);
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = value << 8 | record[offset + i] & 0xFF;
        }
        return value;
    }

    /**
     * Main menu Play, trial page 35, message page 13 and the character editor (while no character
     * is stored), loader 19, intro 110 and tip 8, up to the first question (state 10).
     */
    static void startSingleGame() throws Exception {
        Emulator.toMainMenu();
        Thread.sleep(800);
        Emulator.choose(2); // Play
        Emulator.waitFor("trial page 35", () -> Emulator.intField("menuId") == 35);
        Thread.sleep(800);
        Emulator.press(Emulator.FIRE);
        if (BaseCanvas.readRecord(2) == null) {
            Emulator.waitFor("message page 13", () -> Emulator.intField("menuId") == 13);
            Thread.sleep(800);
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("the character editor", () -> Emulator.intField("menuId") == 8);
            Thread.sleep(800);
            Emulator.press(Emulator.SOFT_LEFT);
        }
        Emulator.waitFor("the intro", () -> Emulator.intField("screenState") == 10 && Emulator.intField("menuState") == 110);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("tip 8", () -> Emulator.intField("menuState") == 111
                && ((TextPanel) Emulator.field("formPanel")).ready);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the first question", () -> Emulator.intField("menuState") == 10);
    }

    @Test
    public void playsOneQuestion() throws Exception {
        startSingleGame();
        // The loader read the theme's question pack and both characters; Play rolled the opponent.
        assertEquals(9, Emulator.intField("questionCount"));
        assertNotNull(BaseCanvas.readRecord(2));
        assertNotNull(BaseCanvas.readRecord(5));
        assertEquals(1, Emulator.intField("stage"));
        assertEquals(1, stat(4, 2));
        // Each later palette column holds a darker copy of the question's colour, no channel below 0.
        for (int colour : ((int[][]) Emulator.field("channels"))[Emulator.intField("colorTo")]) {
            assertTrue(Integer.toHexString(colour), colour >= 0 && colour <= 0xFFFFFF);
        }

        for (int i = 0; i < 3; i++) {
            tap(Emulator.UP);
        }
        // Fire locks the dial once the question text has stopped scrolling.
        Emulator.waitFor("the question text", () -> !(Boolean) Emulator.field("dialogScrolling"));
        assertEquals(3, ((int[]) Emulator.field("dialValues"))[0]);
        tap(Emulator.FIRE);
        Emulator.waitFor("the reveal", () -> Emulator.intField("menuState") == 109);
        int answer = Emulator.intField("answer");
        int mine = Emulator.intField("leftGuess");
        int theirs = Emulator.intField("rightGuess");
        assertEquals(3, mine);
        assertTrue(theirs >= 0 && theirs != mine);
        int won = Math.abs(answer - mine) < Math.abs(answer - theirs) ? 1 : 0;
        int tie = Math.abs(answer - mine) == Math.abs(answer - theirs) ? 1 : 0;
        assertEquals(won, Emulator.intField("leftWins"));
        assertEquals(won, stat(6, 2));

        // The centre dial runs to the answer, then the next question (or the score text) follows.
        Emulator.waitFor("the end of the reveal", () -> Emulator.intField("menuState") != 109);
        assertEquals(answer, ((int[]) Emulator.field("dialValues"))[2]);
        assertEquals(2 - tie, Emulator.intField("stage"));
        assertTrue(Emulator.intField("menuState") == 10 || Emulator.intField("menuState") == 113);
    }
}
