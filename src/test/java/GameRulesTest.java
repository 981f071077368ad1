import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules a single game rests on: the idle countdown, stage progression through the range
 * stages, and who wins a question. The methods run in name order on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameTest.startSingleGame();
    }

    /** Runs on the event thread, between two frames, so no frame sees the fields half set. */
    static void betweenFrames(Runnable work) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(PowerOf10MIDlet.instance).callSerially(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (failure[0] instanceof AssertionError) {
            throw (AssertionError) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static void setState(int state) {
        try {
            Method m = GameScreen.class.getDeclaredMethod("setState", int.class);
            m.setAccessible(true);
            m.invoke(Emulator.screen, state);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int[] dials() {
        return (int[]) Emulator.field("dialValues");
    }

    /**
     * Confirms texts and tips with fire until the player's dial of a new question is live and its
     * text has stopped scrolling (fire is ignored while it scrolls).
     */
    static void awaitMyTurn() throws Exception {
        Emulator.waitFor("the player's turn", () -> {
            int state = Emulator.intField("menuState");
            if (state == 113 || state == 111) {
                GameTest.tap(Emulator.FIRE);
            }
            return state == 10 && Emulator.intField("currentPlayer") == 0 && Emulator.intField("leftGuess") == -1
                    && !(Boolean) Emulator.field("dialogScrolling");
        });
    }

    /** Commits a range through the action list: stage text (tip 12), list (tip 7), final answer. */
    static void finalAnswer() throws Exception {
        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("the stage text", () -> Emulator.intField("menuState") == 111 && Emulator.intField("hintId") == 12);
        Thread.sleep(600);
        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("the action list", () -> Emulator.intField("hintId") == 7
                && ((TextPanel) Emulator.field("formPanel")).ready);
        Thread.sleep(300);
        GameTest.tap(Emulator.UP);
        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("the reveal", () -> Emulator.intField("menuState") == 109);
    }

    @Test
    public void idleCountdownCommitsTheDialAtZero() throws Exception {
        assertEquals(10, Emulator.intField("attemptsLeft"));
        // One attempt left instead of ten (15 s): the next 1.5 s without a commit use it up.
        Emulator.setField("attemptsLeft", 1);
        Emulator.waitFor("the forced commit", () -> Emulator.intField("leftGuess") != -1);
        assertEquals(0, Emulator.intField("leftGuess"));
        assertEquals(1, Emulator.intField("currentPlayer"));
        // The opponent's dial steps to its guess, the answer plus or minus a draw below 50.
        Emulator.waitFor("the reveal", () -> Emulator.intField("menuState") == 109);
        int guess = Emulator.intField("rightGuess");
        int answer = Emulator.intField("answer");
        assertTrue(guess == 5 || guess == 98 || Math.abs(guess - answer) <= 50);
    }

    @Test
    public void rangeStagesShrinkTheBarToTheStage10Window() throws Exception {
        awaitMyTurn();
        // Two points up, the player sets the dial on the answer and wins the match; a draw range of
        // 1 puts the opponent's goal next to the answer, never on it.
        betweenFrames(() -> {
            Emulator.setField("guessSpread", 1);
            Emulator.setField("leftWins", 2);
            Emulator.setField("rightWins", 0);
            dials()[0] = Emulator.intField("answer");
        });
        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("the reveal", () -> Emulator.intField("menuState") == 109);
        Emulator.waitFor("the match won (tip 11)", () -> Emulator.intField("hintId") == 11 && Emulator.intField("menuState") == 111);
        Thread.sleep(600);
        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("the prize ladder (tip 9)", () -> Emulator.intField("hintId") == 9
                && ((TextPanel) Emulator.field("formPanel")).ready);
        Thread.sleep(300);
        GameTest.tap(Emulator.FIRE);
        // Stage 6: a new question, the layout moved aside, the stage introduced by tip 0.
        Emulator.waitFor("the stage 6 intro", () -> Emulator.intField("menuState") == 111 && Emulator.intField("hintId") == 0);
        assertEquals(6, Emulator.intField("stage"));
        assertEquals(Emulator.intField("aimLimit"), Emulator.intField("layoutShift"));
        int question = Emulator.intField("questionIndex");
        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("the range", () -> Emulator.intField("menuState") == 10);
        assertEquals(40, Emulator.intField("barWidth"));
        assertEquals(40, dials()[0]);

        // A bar over the answer wins stage 6; stage 7 has a 30-wide bar.
        betweenFrames(() -> dials()[0] = Math.max(40, Math.min(100, Emulator.intField("answer") + 20)));
        finalAnswer();
        assertEquals(10, Emulator.intField("nextState"));
        Emulator.waitFor("the stage 7 intro", () -> Emulator.intField("stage") == 7 && Emulator.intField("hintId") == 0);
        assertTrue(Emulator.intField("questionIndex") != question);
        Thread.sleep(600);
        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("the range", () -> Emulator.intField("menuState") == 10);
        assertEquals(30, Emulator.intField("barWidth"));
        assertEquals(30, dials()[0]);

        // Past stage 9 (a 10-wide bar), stage 10 asks the same question again inside that bar.
        betweenFrames(() -> {
            Emulator.setField("stage", 9);
            Emulator.setField("nextBarWidth", 10);
            Emulator.setField("barWidth", 10);
            dials()[0] = Math.max(10, Math.min(100, Emulator.intField("answer") + 5));
        });
        int answer = Emulator.intField("answer");
        int top = dials()[0];
        finalAnswer();
        Emulator.waitFor("the stage 10 intro", () -> Emulator.intField("menuState") == 111 && Emulator.intField("hintId") == 0);
        Thread.sleep(600);
        GameTest.tap(Emulator.FIRE);
        Emulator.waitFor("the stage 10 window", () -> Emulator.intField("menuState") == 10);
        assertEquals(10, Emulator.intField("stage"));
        assertEquals(answer, Emulator.intField("answer"));
        assertEquals(0, Emulator.intField("barWidth"));
        assertEquals(top - 10, Emulator.intField("lowBound"));
        assertEquals(top, Emulator.intField("highBound"));
    }

    @Test
    public void revealRunsTheCentreDialToAnswersAtTheEndsOfTheDial() throws Exception {
        for (int answer : new int[] {2, 97}) {
            betweenFrames(() -> {
                Emulator.setField("roundType", 101);
                Emulator.setField("stage", 2);
                Emulator.setField("lowBound", 0);
                Emulator.setField("highBound", 100);
                Emulator.setField("answer", answer);
                Emulator.setField("leftGuess", 50);
                Emulator.setField("rightGuess", 60);
                setState(109);
            });
            Emulator.waitFor("the end of the reveal", () -> Emulator.intField("menuState") != 109);
            assertEquals(answer, dials()[2]);
        }
    }

    /** Scores one question as the reveal does and returns the state that follows it. */
    static int score(int answer, int mine, int theirs) {
        Emulator.setField("answer", answer);
        Emulator.setField("leftGuess", mine);
        Emulator.setField("rightGuess", theirs);
        setState(109);
        return Emulator.intField("nextState");
    }

    @Test
    public void scoringHeadToHeadAndRangeHits() throws Exception {
        betweenFrames(() -> {
            // Stages 1-5: the closer guess wins the point; a tie takes the stage back.
            Emulator.setField("roundType", 101);
            Emulator.setField("stage", 2);
            Emulator.setField("leftWins", 0);
            Emulator.setField("rightWins", 0);
            Emulator.setField("winStreak", 0);
            assertEquals(10, score(50, 47, 55));
            assertEquals(1, Emulator.intField("leftWins"));
            assertEquals(1, Emulator.intField("winStreak"));
            assertEquals(10, score(50, 56, 45));
            assertEquals(1, Emulator.intField("rightWins"));
            assertEquals(0, Emulator.intField("winStreak"));
            score(50, 45, 55);
            assertEquals(1, Emulator.intField("stage"));
            assertEquals(1, Emulator.intField("leftWins"));
            assertEquals(1, Emulator.intField("rightWins"));
            // The third point ends the match at stage 5: on to the range stages, or lost (106).
            Emulator.setField("leftWins", 2);
            int won = GameTest.stat(8, 2);
            assertEquals(10, score(50, 50, 60));
            assertEquals(5, Emulator.intField("stage"));
            assertEquals(won + 1, GameTest.stat(8, 2));
            Emulator.setField("leftWins", 2);
            Emulator.setField("rightWins", 2);
            assertEquals(106, score(50, 60, 50));
            assertEquals(5, Emulator.intField("stage"));

            // Stages 6-10: a hit needs the answer inside the bar, from the guess down to guess - barWidth.
            Emulator.setField("roundType", 102);
            Emulator.setField("stage", 7);
            Emulator.setField("barWidth", 30);
            assertEquals(10, score(40, 60, -1));
            assertEquals(10, score(40, 70, -1));
            assertEquals(10, score(40, 40, -1));
            assertEquals(106, score(40, 71, -1));
            assertEquals(106, score(40, 39, -1));
            // Stage 10 has no bar: only the exact answer wins the top prize (105).
            Emulator.setField("stage", 10);
            Emulator.setField("barWidth", 0);
            Emulator.setField("lowBound", 35);
            Emulator.setField("highBound", 45);
            assertEquals(105, score(40, 40, -1));
            assertEquals(106, score(40, 41, -1));
        });
    }
}
