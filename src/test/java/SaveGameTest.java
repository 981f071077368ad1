/*
 * Plays into the second question, quits through the pause menu and checks record 9 against the
 * resumed game's fields, then quits again and discards the save from the continue page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Save and continue (trial check off): quit saves record 9, continue reads it back, discard clears it. */
public class SaveGameTest {
    @Test
    public void quitSavesContinueRestoresAndDiscardClears() throws Exception {
        Emulator.startOnePlayerGame();
        // One round at dial 0, then quit on the second question.
        for (int i = 0; i < 60 && !(Emulator.intField("menuState") == 10 && Emulator.intField("stage") == 2); i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.quitFromPause();
        byte[] saved = BaseCanvas.readRecord(9);
        assertNotNull(saved);

        Emulator.choose(2);
        Emulator.waitFor("the continue page", () -> Emulator.intField("menuId") == 29);
        Emulator.choose(0);
        Emulator.waitFor("the resumed game", () -> Emulator.intField("screenState") == 10 && Emulator.intField("menuState") == 110);
        assertEquals(2, saved[2]);
        // Byte i of record 9 is compared with the field named at index i; null marks bytes 6 and
        // 10, which are not checked, and byte 2 is the stage, 2 here.
        String[] fields = {"matchMode", "roundType", "stage", "questionIndex", "nextState", "winStreak", null, "leftWins", "rightWins",
                "currentPlayer", null, "barWidth", "questionsAsked", "correctAnswers", "wrongAnswers"};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                assertEquals("byte " + i + " into " + fields[i], saved[i], Emulator.intField(fields[i]));
            }
        }

        Emulator.quitFromPause();
        Emulator.choose(2);
        Emulator.waitFor("the continue page", () -> Emulator.intField("menuId") == 29);
        Emulator.choose(30);
        Emulator.waitFor("the discard confirm", () -> Emulator.intField("menuId") == 30);
        // SOFT_LEFT confirms the discard and returns to the play menu with record 9 gone.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the play menu", () -> Emulator.intField("menuId") == 2);
        assertNull(BaseCanvas.readRecord(9));
    }
}
