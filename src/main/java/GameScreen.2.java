/*
 * Runs one tick of a J2ME canvas state machine: a timing gate, global handling of key state 16,
 * then a switch on screenState. The branches drive the menu pages (screen 0, chosen by menuId), a
 * theme picker, the in-game round (screen 10, chosen by menuState), confirm and error screens,
 * timed waits, and loaders that do one resource step per call. All progress lives in fields shared
 * across calls, and branches move on through enterState, setState or setScreenState. In a round,
 * left and right dial values are set and compared against answer. Whichever target is closer is
 * posed as the winner.
 */
import javax.microedition.lcdui.Image;

/**
 * Every screen's progress is kept in fields because runFrame returns after each tick and the next
 * call carries on from there. The static sprite arrays are shared through the class. Branches that
 * leave a screen null them, so the staged loaders in screens 19 and 34 must run again before those
 * sprites are drawn. The public static instance is what the round logic uses to reach getText.
 */
public final class GameScreen extends BaseCanvas implements Tables {

    /**
     * Read by the round logic when it needs text; nothing in this file assigns it.
     */
    public static GameScreen instance;
    /**
     * Top-level selector for runFrame's main switch, changed only through setScreenState or when
     * screen 12 restores lastState.
     */
    private int screenState;
    private int gameMode;
    /**
     * Step counter for the staged loaders in screens 19, 20 and 34: each call does one step, and
     * the value 10 marks completion and triggers the hand-off.
     */
    private int initStep;
    private String headline;
    private String title;
    private String footer;
    /**
     * Screen that was active when key state 16 arrived; screen 12 returns here when its panel is
     * dismissed with back.
     */
    private int lastState;
    /**
     * Outcome of screen 12's panel: 0 after an action press, 2 after a back press, read once the
     * panel has finished closing; screen 15 reuses it to hold the raw key state.
     */
    private int subState;
    private int storedValue;
    /**
     * Footer frames assembled at loader step 6 of screen 34 from three sources, with footerHeight
     * the sum of two of their heights.
     */
    private static Sprite[] footerFrames;
    private int footerHeight;
    private TextPanel menu;
    /**
     * Milliseconds counted by screens 33 and 23 toward their 1500 ms waits; pauseStart is the
     * timestamp of the previous sample, so each frame adds only its own elapsed time.
     */
    private short pauseTimer;
    private long pauseStart;
    public static Sprite[] cornerSprites;
    /**
     * Toggled by the first option of menuId 1 and the pause menu, and set by the confirm pages 27;
     * when it turns on, resetEffect(0) is called.
     */
    private boolean altPrompt;
    private int elapsedTotal;
    /**
     * Frame pacing: frameTimer accumulates milliseconds since lastFrameTime, and a tick's logic
     * runs only when the total exceeds frameInterval, so frameReady is true on the calls that are
     * skipped.
     */
    private short frameTimer;
    private long lastFrameTime;
    private boolean frameReady;
    private short frameInterval;
    /**
     * When set, screen 20 goes on to the 33/23 waits after loading instead of straight to screen
     * 0, and key state 16 on screen 20 sends handleKeyEvent(3).
     */
    private boolean canRetry;
    private int themeIndex;
    /**
     * Set after the stored records are cleared on page 17; while set, starting a single game goes
     * through page 13 first, and a confirmed selection on page 8 clears it.
     */
    private boolean rebuildPending;
    private boolean pendingToggle;
    /**
     * When true, screens skip reading and dispatching the key state, so actionPressed and
     * backPressed keep whatever values they already had.
     */
    public boolean skipStateUpdate;
    /**
     * Any value other than 1 makes key state 16 on an ordinary screen go straight to confirm
     * screen 12, instead of the current page's parent.
     */
    private static int backMode;
    private boolean skipSave;
    /**
     * Input latches read by every branch; most handlers call reset() right after acting on them so
     * one press is handled once.
     */
    public boolean actionPressed;
    public boolean backPressed;
    /**
     * Page shown inside screen 0; enterState moves between pages, while some back paths assign it
     * directly to return to page 0 or 1.
     */
    private int menuId;
    /**
     * Decides where pages lead after a confirm: the theme page goes to the parent page when it is
     * 1, and the selection page returns to the menu when it is 0 and otherwise starts the game.
     */
    private int turn;
    private int column;
    /**
     * Whose dial takes input, 0 or 1; in gameMode 3 it also selects which player's choice page 8
     * is saving.
     */
    private int currentPlayer;
    /**
     * Frame counter incremented each tick on screen 0 and in running rounds; transitions, teardown
     * delays and the round's reveal timing all compare against it.
     */
    private int animPhase;
    /**
     * Cell positions for the two layouts of page 8, chosen by cursorPos[0] (0 uses the X0/Y0
     * pair); nulled when the game starts.
     */
    private static short[] layoutX0;
    private static short[] layoutY0;
    private static short[] layoutX1;
    private static short[] layoutY1;
    /**
     * Holds the last result of the blinking animate call on page 8; while false, the next frame
     * issues a new setAnimation.
     */
    private boolean moveDone;
    private byte blinkPhase;
    private byte[] cursorPos;
    /**
     * Parallel per-row arrays for page 8: the chosen value of each row, the value the sprites were
     * last built for, and each row's count of values, so values run from 0 to cursorLimits[row] -
     * 1.
     */
    private byte[] lastCursorPos;
    private byte[] cursorLimits;
    private ItemSelector cursor;
    private static Sprite[] cells;
    private String[] labels;
    private byte cursorIndex;
    private static Image menuImage;
    private static Sprite titleSprite;
    /**
     * keySequence[keyIndex] is the value the menu pages switch on once updateInput returns false;
     * keyIndex also bounds barCount on page 11.
     */
    private byte[] keySequence;
    private byte keyIndex;
    /**
     * Set just before returning to a parent page or re-entering a page after a back or leave.
     */
    private boolean hasPendingAnswer;
    /**
     * When set, a page is left at once on its next tick: for its parent, for page 0, or for
     * confirm screen 12, depending on the page.
     */
    private boolean hideLetters;
    private static Sprite[] menuItems;
    private static Image splashImage;
    /**
     * Result of the confirm pages 17 and 30 (0 for action, 2 for back), read after the panel has
     * finished closing.
     */
    private byte confirmMode;
    /**
     * Key state sampled this tick; the values 256 and 2097152 are treated like an action press by
     * most in-game checks.
     */
    private int keyState;
    private boolean backLocked;
    private String[][] labelTexts;
    private String[][] dialogHints;
    private static Sprite[] iconSprites;
    private static Sprite[] overlaySprites;
    private int[] itemCounts;
    private short[] itemStates;
    private int[][] gridCoords;
    /**
     * Scroll position on page 11, kept so counter + barCount never exceeds 6.
     */
    private short counter;
    private short barCount;
    private short barStep;
    private short[] barOffsets;
    private boolean autoRepeat;
    private short rowSpacing;
    private short lineOffset;
    private short cursorY;
    /**
     * Sound output with seven slots loaded at screen 19 step 1 and unloaded again in game
     * teardown; slot 0 is also unloaded when leaving the menus.
     */
    private MidiPlayer outputSink;
    private static Sprite[] bgSprites;
    private boolean choiceMade;
    /**
     * Value from 1 to 6 cycled by page 5, wrapping at both ends.
     */
    private byte speedLevel;
    private byte[] recordData;
    private static Sprite[] leftBarSprites;
    private static Sprite[] rightBarSprites;
    private byte[] channelType;
    private byte[] channelValue;
    private boolean[] channelDone;
    private boolean[] channelPending;
    private byte[] channelDelay;
    private boolean[] buttonState;
    private static Sprite[] digitSprites;
    private static Sprite[] markerSprites;
    private static Sprite[] effectSprites;
    /**
     * Copies of animPhase and menuState stored before the pause menu opens; restored when that
     * menu closes without a choice.
     */
    private int savedFrame;
    /**
     * Round layout: 0 pits a keyed left dial against a right dial that steps toward a generated
     * value; 3 lets players 0 and 1 each move their dial with handleKey.
     */
    private int dialLeft;
    private int nextState;
    private int menuState;
    /**
     * Value the center dial finally settles on; each dial's target is judged by its distance from
     * it.
     */
    private int answer;
    /**
     * Round stage; stages 5, 6, 9 and 10 change what the round logic does.
     */
    private int stage;
    private int candidateIndex;
    /**
     * Dial values by index: 0 drives leftDialY, 1 rightDialY, 2 centerDialY, each through baseY -
     * rowOffset(value).
     */
    private int[] aiAnswers;
    private int[] aiGuesses;
    private int dialY;
    private int baseY;
    /**
     * Limits used when the center dial bounces at stage 10: a bounce that would land at or past
     * one of them is sent to the other side of answer.
     */
    private int lowBound;
    private int highBound;
    /**
     * Grown in menuState 110 after animPhase passes 8: bonusStep grows by 8 each frame and is
     * added to both totals, so the totals grow quadratically.
     */
    private int accumulated;
    private int accumBonus;
    private int bonusStep;
    private boolean animating;
    private int shownDialY;
    private int leftDialY;
    private int rightDialY;
    private boolean highlight;
    private int centerDialY;
    private int barWidth;
    private int input;
    /**
     * Values the left and right dials were committed at, and the value the right dial or the
     * center dial is steering toward.
     */
    private int aiTargetA;
    private int aiTargetB;
    private int aiAnswer;
    private int randomSeed;
    private int savedMenuState;
    /**
     * Countdown reset to 10 at each turn change. It loses one per 1500 ms of idle input 101 or 3;
     * at 0, with input 101, the turn is committed by forcing keyState.
     */
    private int attemptsLeft;
    private long now;
    private long lastAnswerMs;
    /**
     * Per-dial marks; marks[2] becomes 1 the first time the center dial settles on a snapped
     * value.
     */
    private int[] marks;
    /**
     * Set to a quarter of the first marker sprite's height whenever the center dial is sent to its
     * final value.
     */
    private int aimOffset;
    private boolean helpShown;
    private boolean panelShown;
    private boolean isMoving;
    /**
     * Panels used by the running game: dialogMenu for the pause and quit confirms, dialog for
     * scrolling text, gameBoard for the growing box and messages, formPanel for tips; all nulled
     * in teardown.
     */
    private TextPanel dialogMenu;
    private TextPanel dialog;
    private TextPanel gameBoard;
    private TextPanel formPanel;
    /**
     * Per-dial step accumulator: it grows by 4, masked to 0..31, while a dial is more than 8 from
     * its target, and drops to 0 once it is close.
     */
    private int[] aiAdjust;
    /**
     * Set when a dial value has been committed and the commit still has to be acted on; cleared by
     * the branch that acts on it.
     */
    private boolean aiPending;
    /**
     * Set at stage 9 when answer falls within barWidth below aiTargetA; the center dial is then
     * aimed at that bar's middle.
     */
    private boolean snapped;
    /**
     * Seconds of play, incremented once per 1000 ms in menuState 10 and saved under key 24 when
     * leaving.
     */
    private int tickCount;
    /**
     * Timestamps in ms: lastMoveMs drives the per-second tick and the idle hint; releaseMs and
     * settleMs time the center dial's commands, with -1 meaning already handled.
     */
    private long lastMoveMs;
    private long releaseMs;
    private long settleMs;
    /**
     * Which tip formPanel shows in menuState 111; each value has its own handling there.
     */
    private int hintId;
    private boolean boxShown;
    private boolean lowTime;
    /**
     * Flags for tips; some make the round branch show a tip instead of continuing, others are set
     * before showing one.
     */
    private boolean[] hintFlags;
    private static Sprite[] frameSprites;
    private static Sprite[] glyphSprites;
    private static Sprite[] panelSprites;
    private static Sprite[] knobSprites;
    private static Sprite[] borderSprites;
    private static Sprite[] arrowSprites;
    private static Sprite[] backdropSprites;
    private static Sprite[] buttonSprites;
    private static Sprite[] labelSprites;
    /**
     * Pixels of dial slide still to run in menuState 100, consumed at most 16 per frame.
     */
    private int pendingSlide;
    private int selectedMode;
    private int aiLeftBias;
    private int aiRightBias;
    private boolean leftEffect;
    private boolean rightEffect;
    private boolean fireHeld;
    private int bestTime;
    private int bestScore;
    private int waitSeconds;
    private boolean keyRepeat;
    private byte[] levelData;
    private int checksum;
    private boolean useSoundMode;
    /**
     * Phase of menuState 100: 1 slides dialY up and then arms the second slide, 2 slides down and
     * then enters nextState.
     */
    private int aimDirection;
    private byte[] cacheData;
    private int winnerPose;
    private int loserPose;
    /**
     * Target rectangle of gameBoard in menuState 104, and per-frame steps in 8.8 fixed point (256
     * equals one pixel).
     */
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int stepX;
    private int stepY;
    private int stepW;
    private int stepH;
    /**
     * True while gameBoard grows toward the box; false while it shrinks back to zero.
     */
    private boolean growing;
    /**
     * animPhase value at which the round result is posed, set 8 frames after the center dial
     * settles; the next state follows 40 frames later.
     */
    private int revealFrame;
    /**
     * Number of bounces the center dial has made at stage 10; only one bounce is allowed before it
     * settles.
     */
    private int bumpCount;
    private int levelEvent;
    private boolean tutorialMode;
    private ItemSelector bonusPanel;
    private ItemSelector actionSelect;
    /**
     * Trial play time in ms, and the time of the last sample; -1 in trialTick means no sample has
     * been taken yet.
     */
    private long trialTime = -1L;
    private long trialTick = -1L;
    /**
     * Help pages for tip 4; the tip closes once hitIndex reaches hintSteps.length.
     */
    private short[] hintSteps;
    private short hitIndex;
    /**
     * Redraw flags; this method only sets index 0, while gameBoard is still changing size.
     */
    private boolean[] dirtyFlags = new boolean[10];

    /**
     * Called once per loop iteration; it does nothing unless enough time has built up, then
     * handles key state 16 and runs exactly one tick of the current screen. A tick either stays on
     * its screen or ends by calling enterState, setState or setScreenState, so a transition takes
     * effect on the next call. Several paths return early on purpose, so code after a screen's
     * switch, such as page 0's common tail or the trial clock, is reached only by the cases that
     * fall through to it.
     */
    public final void runFrame() {
        // Adds this call's elapsed time; any leftover after a tick stays in frameTimer, so a late
        // tick shortens the wait before the next one.
        this.frameTimer += (short) (System.currentTimeMillis() - this.lastFrameTime);
        // frameReady is true while the total is still within frameInterval; that call is skipped
        // entirely.
        this.frameReady = this.frameTimer <= this.frameInterval;
        this.lastFrameTime = System.currentTimeMillis();
        if (!this.frameReady) {

            // Uses up one 45 ms slot. If more than another slot is still owed (120 becomes 75),
            // the backlog is dropped to 0 rather than caught up. A total of 50 leaves 5 toward the
            // next tick.
            this.frameTimer = (short) (this.frameTimer - 45);
            if (this.frameTimer > 45) {
                this.frameTimer = 0;
            }

            // Keys are polled before getKeyState is read, both here and in the screen branches.
            pollKeys();

            // Key state 16 is handled before any screen runs; reset() clears the latches first, so
            // only the flags set here survive into the screen branch.
            if (getKeyState() == 16) {
                reset();
                // Screen 12 only gets backPressed, which its own branch reads as cancelling its
                // panel.
                if (this.screenState == 12) {
                    this.backPressed = true;
                } else {
                    // Stored before branching so that cancelling screen 12 returns to this screen.
                    this.lastState = this.screenState;

                    if (this.screenState == 10) {
                        // The pause menu (21) and the two quit confirms (12, 0) handle back
                        // themselves through backPressed; any other in-game state goes to
                        // checkExit(true).
                        if (this.menuState != 21 && this.menuState != 12 && this.menuState != 0) {
                            this.checkExit(true);
                        } else {
                            this.backPressed = true;
                        }
                    } else if ((this.screenState == 20 && this.canRetry)
                            || 22 == this.screenState
                            || 23 == this.screenState
                            || 33 == this.screenState) {
                        // Retrying loads, the timed waits 22, 23 and 33 send handleKeyEvent(3),
                        // the same event screen 12 sends when its panel is accepted.
                        handleKeyEvent(3);
                    } else {
                        // Unless backMode is 1, every other screen goes to the confirm screen and
                        // skips the rest of this tick.
                        if (GameScreen.backMode != 1) {
                            setScreenState(12);
                            return;
                        }
                        // Pages 0 and 27 have no parent to go to; for the rest, parentState
                        // returns a page, or a negative value when there is none, which also ends
                        // at screen 12.
                        if (this.menuId != 0 && this.menuId != 27) {
                            int slotIndex;
                            if ((slotIndex = parentState(this.menuId)) > -1) {
                                this.hasPendingAnswer = true;
                                enterState(slotIndex);
                            } else {
                                setScreenState(12);
                            }
                        } else {
                            setScreenState(12);
                        }
                    }
                }
            }

            switch (this.screenState) {
                case 0:

                    // Screens 0, 3, 10 and 27 sample the key state into keyState and dispatch it,
                    // unless skipStateUpdate holds the previous latches.
                    if (!this.skipStateUpdate) {
                        this.keyState = getKeyState();
                        this.handleKey2(this.keyState);
                    }

                    // animPhase counts ticks on screen 0; the transition page 6 and the teardown
                    // page 10 wait on it.
                    this.animPhase++;
                    animate(12, elapsedTicks());

                    // Pages that break out of this switch (4 and 5) reach the shared tail after
                    // it, which updates the menu and handles back; every other page returns on its
                    // own.
                    switch (this.menuId) {
                        case 0:
                            BaseCanvas.fullRepaint = false;
                            // With backLocked set, back on the top page is ignored instead of
                            // going to confirm screen 12.
                            if (this.backPressed && !this.backLocked) {
                                reset();
                                this.hideLetters = false;
                                this.setScreenState(12);
                                return;
                            }
                            // updateInput returning true means the menu is still being navigated,
                            // so nothing is chosen this tick.
                            if (updateInput()) {
                                return;
                            }
                            // A value with no case here, and case 12 after its screen change, just
                            // returns.
                            switch (this.keySequence[this.keyIndex]) {
                                case 1:
                                    this.enterState(1);
                                    return;
                                case 2:
                                    if (GameConfig.trialMode) {
                                        this.enterState(35);
                                        return;
                                    }
                                    // Only the presence of record 9 matters: with it the continue
                                    // page 29 opens, otherwise page 2. The bytes are dropped at
                                    // once.
                                    this.recordData = BaseCanvas.readRecord(9);
                                    if (this.recordData == null) {
                                        this.enterState(2);
                                        return;
                                    }
                                    this.recordData = null;
                                    this.enterState(29);
                                    return;
                                case 4:
                                    // Pages 4, 5 and 14 are reached through transition page 6,
                                    // which enters nextState once animPhase passes 3.
                                    this.nextState = 4;
                                    this.enterState(6);
                                    return;
                                case 5:
                                    // The speed page always opens at level 1 from the menu; page 5
                                    // then cycles it.
                                    this.speedLevel = 1;
                                    this.nextState = 5;
                                    this.enterState(6);
                                    return;
                                case 8:
                                    this.enterState(8);
                                    return;
                                case 12:
                                    setScreenState(12);
                                    break;
                                case 13:
                                    this.enterState(13);
                                    return;
                                case 14:
                                    this.nextState = 14;
                                    this.enterState(6);
                                    return;
                                case 33:
                                    // These entries open a URL and stay on the page.
                                    openUrl(GameConfig.secondaryUrl);
                                    return;
                                case 34:
                                    openUrl(GameConfig.primaryUrl);
                                    return;
                                default:
                                    break;
                            }
                            return;
                        case 1:
                            if (updateInput()) {
                                return;
                            }
                            // When hideLetters is set, this page is left for its parent on its
                            // next tick instead of acting on the menu.
                            if (this.hideLetters) {
                                this.hideLetters = false;
                                this.hasPendingAnswer = true;
                                this.enterState(parentState(this.menuId));
                                return;
                            }
                            switch (this.keySequence[this.keyIndex]) {
                                case 0:
                                    // Turning the option on resets effect 0 and shows text 46;
                                    // turning it off stops the player and shows text 47; the flag
                                    // flips after the label is set.
                                    if (!this.altPrompt) {
                                        resetEffect(0);
                                        setOptionLabel(0, getText(46));
                                    } else {
                                        this.outputSink.stopPlayer();
                                        setOptionLabel(0, getText(47));
                                    }
                                    this.altPrompt = !this.altPrompt;
                                    return;
                                case 3:
                                    this.enterState(3);
                                    return;
                                case 17:
                                    this.enterState(17);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 2:
                            if (updateInput()) {
                                return;
                            }
                            if (this.hideLetters) {
                                this.hideLetters = false;
                                // Returning to the top page with column 2, presumably the entry
                                // this page was opened from; the code only shows column set to 2.
                                this.column = 2;
                                this.hasPendingAnswer = true;
                                this.enterState(0);
                                return;
                            }
                            switch (this.keySequence[this.keyIndex]) {
                                case 0:
                                    // Single game: the theme music stops and text is cleared
                                    // before page 10 frees the menu sprites and switches to screen
                                    // 10. With rebuildPending set, page 13 is shown first and then
                                    // leads to page 8.
                                    this.gameMode = 0;
                                    if (this.rebuildPending) {
                                        this.enterState(13);
                                        return;
                                    }
                                    this.outputSink.stopPlayer();
                                    setText(null, null, null, true);
                                    resetCursor(true);
                                    this.enterState(10);
                                    break;
                                case 3:
                                    // gameMode 3 opens selection page 8 only when record 3 exists;
                                    // otherwise page 13 opens first, and after it closes page 8
                                    // opens.
                                    this.gameMode = 3;
                                    if (BaseCanvas.readRecord(3) == null) {
                                        this.enterState(13);
                                        return;
                                    }
                                    this.enterState(8);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 3: {
                            if (updateInput()) {
                                return;
                            }

                            if (this.hideLetters) {
                                this.hideLetters = false;
                                this.hasPendingAnswer = true;
                                this.enterState(parentState(this.menuId));
                                return;
                            }

                            // Becomes true only when the chosen theme differs from the current
                            // one, so picking the active theme writes nothing.
                            boolean flag = false;

                            switch (this.keySequence[this.keyIndex]) {
                                // Each theme stops the music with playMusic(-1) before starting
                                // its own track, so two tracks never overlap.
                                case 0:
                                    if (this.themeIndex != 0) {
                                        playMusic(-1);
                                        playMusic(6146);
                                        this.themeIndex = 0;
                                        flag = true;
                                    }
                                    break;
                                case 1:
                                    if (this.themeIndex != 1) {
                                        playMusic(-1);
                                        playMusic(6144);
                                        this.themeIndex = 1;
                                        flag = true;
                                    }
                                    break;
                                case 2:
                                    if (this.themeIndex != 2) {
                                        playMusic(-1);
                                        playMusic(6148);
                                        this.themeIndex = 2;
                                        flag = true;
                                    }
                                    break;
                                case 3:
                                    if (this.themeIndex != 3) {
                                        playMusic(-1);
                                        playMusic(6147);
                                        this.themeIndex = 3;
                                        flag = true;
                                    }
                                    break;
                                case 4:
                                    if (this.themeIndex != 4) {
                                        playMusic(-1);
                                        playMusic(6145);
                                        this.themeIndex = 4;
                                        flag = true;
                                    }
                                    break;
                                case 5:
                                    if (this.themeIndex != 5) {
                                        playMusic(-1);
                                        playMusic(6149);
                                        this.themeIndex = 5;
                                        flag = true;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // The one-byte theme index is stored as record 10. A failed write goes
                            // to error screen 15 and leaves recordData set.
                            if (flag) {
                                this.recordData = new byte[1];
                                this.recordData[0] = (byte) this.themeIndex;
                                if (!BaseCanvas.writeRecord(10, this.recordData)) {
                                    this.setScreenState(15);
                                    return;
                                }
                                this.recordData = null;
                            }
                            // With turn 1 the page returns to its parent; otherwise confirm page
                            // 27 follows.
                            if (this.turn == 1) {
                                this.hasPendingAnswer = true;
                                this.enterState(parentState(this.menuId));
                                return;
                            }
                            this.enterState(27);
                            return;
                        }
                        case 4:
                            break;
                        case 5:
                            // Reads the keyState sampled this tick. 4 or 1048576 lowers the level
                            // and 32 or 4194304 raises it, wrapping 1 to 6 and 6 to 1. Each change
                            // replays transition 6 back into this page.
                            switch (this.keyState) {
                                case 4:
                                case 1048576:
                                    reset();
                                    if (this.speedLevel > 1) {
                                        this.speedLevel--;
                                    } else {
                                        this.speedLevel = 6;
                                    }
                                    this.nextState = 5;
                                    this.enterState(6);
                                    return;
                                case 32:
                                case 4194304:
                                    reset();
                                    if (this.speedLevel < 6) {
                                        this.speedLevel++;
                                    } else {
                                        this.speedLevel = 1;
                                    }
                                    this.nextState = 5;
                                    this.enterState(6);
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            // Transition page: the menu keeps animating until animPhase passes 3,
                            // then nextState is entered.
                            this.menu.update();
                            if (this.animPhase > 3) {
                                this.enterState(this.nextState);
                            }
                            return;
                        case 8: {
                            this.menu.update();
                            this.cursor.update();
                            boolean flag2 = false;
                            // cursor.selected is the row being edited; rows 0 to 7 each keep a
                            // value in cursorPos.
                            this.cursorIndex = this.cursor.selected;

                            // Key state 2 or 20 steps the row's value down, wrapping from 0 to the
                            // top. With a limit of 4, value 0 becomes 3.
                            if (isKeyPressed((byte) 2) || isKeyPressed((byte) 20)) {
                                if (this.cursorPos[this.cursorIndex] > 0) {
                                    this.cursorPos[this.cursorIndex] = (byte) (this.cursorPos[this.cursorIndex] - 1);
                                } else {
                                    this.cursorPos[this.cursorIndex] = (byte) (this.cursorLimits[this.cursorIndex] - 1);
                                }
                                flag2 = true;
                                reset();
                            } else if (isKeyPressed((byte) 8) || isKeyPressed((byte) 21) || isKeyPressed((byte) 5)
                                    || isKeyPressed((byte) 22)) {
                                // Key state 8, 21, 5 or 22 steps the value up, wrapping from the
                                // last value (limit - 1) back to 0.
                                if (this.cursorPos[this.cursorIndex] < this.cursorLimits[this.cursorIndex] - 1) {
                                    this.cursorPos[this.cursorIndex] = (byte) (this.cursorPos[this.cursorIndex] + 1);
                                } else {
                                    this.cursorPos[this.cursorIndex] = 0;
                                }
                                flag2 = true;
                                reset();
                            }

                            // Sprites are rebuilt only when the row's value differs from the one
                            // last built for, and lastCursorPos is updated after rebuilding, so a
                            // held row value costs nothing.
                            switch (this.cursorIndex) {
                                case 0:
                                    if (this.cursorPos[this.cursorIndex] != this.lastCursorPos[this.cursorIndex]) {
                                        // Row 0 rebuilds all cells; note the argument order 0, 2,
                                        // 3, 4, 5, 1, 6. Rows 2 to 5 and 1 and 6 only refill their
                                        // own frame groups below.
                                        cells = buildFrames(this.cursorPos[0], this.cursorPos[2], this.cursorPos[3], this.cursorPos[4], this.cursorPos[5], this.cursorPos[1], this.cursorPos[6]);
                                        this.lastCursorPos[this.cursorIndex] = this.cursorPos[this.cursorIndex];
                                    }
                                    // The blink restarts after a change of row 0, because the
                                    // layout may have changed.
                                    this.moveDone = false;
                                    this.blinkPhase = 0;
                                    break;
                                case 1:
                                    if (this.cursorPos[this.cursorIndex] != this.lastCursorPos[this.cursorIndex]) {
                                        // Rows 1 and 6 share one refill, rows 2 and 3 another,
                                        // rows 4 and 5 a third; each passes cursorPos[0] so the
                                        // group matches the layout.
                                        fillFrames(cells, this.cursorPos[0], this.cursorPos[1], this.cursorPos[6]);
                                        this.lastCursorPos[this.cursorIndex] = this.cursorPos[this.cursorIndex];
                                    }
                                    break;
                                case 2:
                                    if (this.cursorPos[this.cursorIndex] != this.lastCursorPos[this.cursorIndex]) {
                                        loadFrameSet(cells, this.cursorPos[0], this.cursorPos[2], this.cursorPos[3]);
                                        this.lastCursorPos[this.cursorIndex] = this.cursorPos[this.cursorIndex];
                                    }
                                    break;
                                case 3:
                                    if (this.cursorPos[this.cursorIndex] != this.lastCursorPos[this.cursorIndex]) {
                                        loadFrameSet(cells, this.cursorPos[0], this.cursorPos[2], this.cursorPos[3]);
                                        this.lastCursorPos[this.cursorIndex] = this.cursorPos[this.cursorIndex];
                                    }
                                    break;
                                case 4:
                                    if (this.cursorPos[this.cursorIndex] != this.lastCursorPos[this.cursorIndex]) {
                                        loadAltFrameSet(cells, this.cursorPos[0], this.cursorPos[4], this.cursorPos[5]);
                                        this.lastCursorPos[this.cursorIndex] = this.cursorPos[this.cursorIndex];
                                    }
                                    break;
                                case 5:
                                    if (this.cursorPos[this.cursorIndex] != this.lastCursorPos[this.cursorIndex]) {
                                        loadAltFrameSet(cells, this.cursorPos[0], this.cursorPos[4], this.cursorPos[5]);
                                        this.lastCursorPos[this.cursorIndex] = this.cursorPos[this.cursorIndex];
                                    }
                                    break;
                                case 6:
                                    if (this.cursorPos[this.cursorIndex] != this.lastCursorPos[this.cursorIndex]) {
                                        fillFrames(cells, this.cursorPos[0], this.cursorPos[1], this.cursorPos[6]);
                                        this.lastCursorPos[this.cursorIndex] = this.cursorPos[this.cursorIndex];
                                    }
                                    break;
                                case 7:
                                    if (this.cursorPos[this.cursorIndex] != this.lastCursorPos[this.cursorIndex]) {
                                        // Row 7 resets the cursor, rebuilds everything and copies
                                        // every row into lastCursorPos, so no other row triggers a
                                        // second rebuild.
                                        resetCursor(false);
                                        cells = buildFrames(this.cursorPos[0], this.cursorPos[2], this.cursorPos[3], this.cursorPos[4], this.cursorPos[5], this.cursorPos[1], this.cursorPos[6]);
                                        for (int i = 0; i < this.cursorPos.length; i++) {
                                            this.lastCursorPos[i] = this.cursorPos[i];
                                        }
                                        this.moveDone = false;
                                        this.blinkPhase = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // After any change, cells are repositioned from the layout arrays
                            // chosen by cursorPos[0]; the arrays must be at least as long as
                            // cells.
                            if (flag2) {
                                short[] xArray = this.cursorPos[0] == 0 ? layoutX0 : layoutX1;
                                short[] yArray = this.cursorPos[0] == 0 ? layoutY0 : layoutY1;
                                for (int arraySize = 0; arraySize < cells.length; arraySize++) {
                                    cells[arraySize].x = xArray[arraySize];
                                    cells[arraySize].y = yArray[arraySize];
                                }
                            }

                            // The preview blinks with animation 4 for layout 0 and 5 for the other
                            // layout, using frame 0 most of the time and a random frame from
                            // randomAbs(31) when blinkPhase reaches 10.
                            if (this.cursorPos[0] == 0) {
                                if (!this.moveDone) {
                                    if (this.blinkPhase < 10) {
                                        this.blinkPhase = (byte) (this.blinkPhase + 1);
                                        setAnimation(4, 13312, 0);
                                    } else {
                                        setAnimation(4, 13312, randomAbs(31));
                                        this.blinkPhase = 0;
                                    }
                                }
                                this.moveDone = animate(4, 480);
                            } else {
                                if (!this.moveDone) {
                                    this.blinkPhase = (byte) (this.blinkPhase + 1);
                                    if (this.blinkPhase < 10) {
                                        this.blinkPhase = (byte) (this.blinkPhase + 1);
                                        setAnimation(5, 13313, 0);
                                    } else {
                                        setAnimation(5, 13313, randomAbs(31));
                                        this.blinkPhase = 0;
                                    }
                                }
                                this.moveDone = animate(5, 480);
                            }

                            // A confirm needs actionPressed while keyState is neither 256 nor
                            // 2097152. Any failed checkChoice save goes to error screen 15.
                            if (this.keyState != 256 && this.keyState != 2097152 && this.actionPressed) {
                                this.reset();
                                // In gameMode 3, outside the first turn, the page runs twice:
                                // player 0's choice is saved as slot 3, then the page re-enters
                                // for player 1. Player 1's choice is saved as slot 4 and the game
                                // starts.
                                if (this.gameMode == 3 && this.turn != 0) {
                                    if (this.currentPlayer == 0) {
                                        if (!checkChoice((byte) 3)) {
                                            this.setScreenState(15);
                                            return;
                                        }
                                        this.currentPlayer = 1;
                                        this.enterState(8);
                                        return;
                                    }
                                    if (!checkChoice((byte) 4)) {
                                        this.setScreenState(15);
                                        return;
                                    }
                                    this.currentPlayer = 0;
                                } else {
                                    // Otherwise the choice is saved as slot 2, which the loader
                                    // later reads as loadPlayerFrames(2, 0); in turn 0 this only
                                    // returns to the top page.
                                    if (!checkChoice((byte) 2)) {
                                        this.setScreenState(15);
                                        return;
                                    }
                                    resetCursor(true);
                                    this.rebuildPending = false;
                                    this.choiceMade = true;
                                    if (this.turn == 0) {
                                        this.enterState(0);
                                        return;
                                    }
                                }
                                // Starting a game: music stops, text clears, and page 10 frees the
                                // menu assets before switching to screen 10.
                                this.outputSink.stopPlayer();
                                setText(null, null, null, true);
                                this.enterState(10);
                                return;
                            }
                            // On back, turn 0 goes to the parent page. Otherwise page 2 reopens:
                            // column 3 with player 0 reset in gameMode 3, column 0 in other modes.
                            if (this.backPressed) {
                                this.reset();
                                this.hasPendingAnswer = true;
                                if (this.turn == 0) {
                                    this.enterState(parentState(this.menuId));
                                    return;
                                }
                                if (this.gameMode == 3 && this.turn != 0) {
                                    this.column = 3;
                                    this.currentPlayer = 0;
                                } else {
                                    this.column = 0;
                                }
                                this.enterState(2);
                                return;
                            }
                            return;
                        }
                        case 10:
                            // Waits until animPhase passes 1 so the page is drawn at least once.
                            // It then drops every menu-only sprite and table and unloads sound
                            // slot 0 before entering screen 10. Screen 34 must run again before
                            // the menus are drawn.
                            if (this.animPhase > 1) {
                                cells = null;
                                this.cursor = null;
                                this.labels = null;
                                layoutX0 = null;
                                layoutY0 = null;
                                layoutX1 = null;
                                layoutY1 = null;
                                this.labelTexts = null;
                                this.dialogHints = null;
                                this.gridCoords = null;
                                menuImage = null;
                                titleSprite = null;
                                menuItems = null;
                                iconSprites = null;
                                this.cachedImage = null;
                                bgSprites = null;
                                splashImage = null;
                                this.outputSink.unload(0);
                                this.setScreenState(10);
                                return;
                            }
                            return;
                        case 11: {
                            // Scrolling page: counter is the first visible row and barCount the
                            // rows shown. Key state 2 or 262144 scrolls up, 64 or 16777216 scrolls
                            // down, and left or right keys switch to page 14 through transition 6.
                            this.menu.update();

                            boolean flag15 = false;
                            if (this.backPressed) {
                                // Back drops this page's tables and returns to page 0 by assigning
                                // menuId directly, so no transition runs.
                                this.labelTexts = null;
                                this.dialogHints = null;
                                this.itemStates = null;
                                this.barOffsets = null;
                                this.itemCounts = null;
                                this.gridCoords = null;
                                this.menuId = 0;
                                this.setText(getText(10), null, getText(17),
                                        false);
                                reset();
                            } else if (this.actionPressed) {
                                reset();
                            } else {
                                switch (getKeyState()) {
                                    case 2:
                                    case 262144:
                                        if (this.counter > 0) {
                                            this.counter = (short) (this.counter - 1);
                                            // barCount is the smaller of barStep and 5 - keyIndex;
                                            // with keyIndex 2 and barStep 4 it is 3.
                                            this.barCount = (6 - this.keyIndex - 1) >= this.barStep ? this.barStep
                                                    : (short) (6 - this.keyIndex - 1);
                                            if (this.autoRepeat) {
                                                flag15 = true;
                                            }
                                        }
                                        resetKeys();
                                        break;
                                    case 4:
                                    case 32:
                                    case 1048576:
                                    case 4194304:
                                        this.nextState = 14;
                                        this.enterState(6);
                                        resetKeys();
                                        break;
                                    case 64:
                                    case 16777216:
                                        // Scrolling down stops once counter + barCount reaches 6,
                                        // so the last row stays visible.
                                        if (this.counter + this.barCount < 6) {
                                            this.counter = (short) (this.counter + 1);
                                            this.barCount = (6 - this.keyIndex - 1) >= this.barStep ? this.barStep
                                                    : (short) (6 - this.keyIndex - 1);
                                            if (this.autoRepeat) {
                                                flag15 = true;
                                            }
                                        }
                                        resetKeys();
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // cursorY is only moved when autoRepeat is set. At the bottom position
                            // it sits one pixel above the last full row, at 0 it sits 3 pixels
                            // below contentY, and in between it is counter * lineOffset from
                            // contentY.
                            if (flag15) {
                                if (this.counter == 6 - this.barCount) {
                                    this.cursorY = (short) (this.menu.contentY
                                            + this.rowSpacing - this.lineOffset - 1);
                                } else if (this.counter == 0) {
                                    this.cursorY = (short) (this.menu.contentY + 3);
                                } else {
                                    this.cursorY = (short) (this.menu.contentY
                                            + this.counter * this.lineOffset);
                                }
                            }
                            return;
                        }
                        case 13:
                            // Message page: action hides it with texts 11 and 14, and back only
                            // clears the latch. Once the panel has closed, page 8 opens whichever
                            // way it was closed.
                            if (this.actionPressed) {
                                this.menu.hide(getText(11), getText(14));
                                reset();
                            } else if (this.backPressed) {
                                reset();
                            }
                            if (!this.menu.update()) {
                                this.enterState(8);
                                return;
                            }
                            return;
                        case 14:
                            // Companion of page 11: left or right keys go back to page 11 through
                            // transition 6, and back returns to page 0 after dropping the shared
                            // tables.
                            if (this.backPressed) {
                                this.reset();
                                this.setText(getText(10), null, getText(17),
                                        false);
                                this.labelTexts = null;
                                this.dialogHints = null;
                                this.itemStates = null;
                                this.barOffsets = null;
                                this.itemCounts = null;
                                this.gridCoords = null;
                                this.menuId = 0;
                            } else if (this.actionPressed) {
                                this.reset();
                            } else {
                                switch (getKeyState()) {
                                    case 4:
                                    case 32:
                                    case 1048576:
                                    case 4194304:
                                        this.nextState = 11;
                                        this.enterState(6);
                                        resetKeys();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            this.menu.update();
                            return;
                        case 17:
                            // Erase confirm: action clears records 2 and 9, marks rebuildPending
                            // and picks mode 0; back picks mode 2. The result is applied only
                            // after the panel has finished closing.
                            if (this.actionPressed) {
                                clearData(2);
                                clearData(9);
                                this.rebuildPending = true;
                                this.menu.hide(getText(10), getText(14));
                                this.reset();
                                this.confirmMode = 0;
                            } else if (this.backPressed) {
                                this.reset();
                                this.menu.hide(getText(10), getText(14));
                                this.confirmMode = 2;
                            }

                            if (!this.menu.update()) {
                                switch (this.confirmMode) {
                                    case 0:
                                        // Record 2 is cleared once more before saveState writes,
                                        // so the saved state starts from an empty record 2.
                                        clearData(2);
                                        saveState();
                                        setText(getText(10), null, null, false);
                                        this.enterState(0);
                                        break;
                                    case 2:
                                        setText(getText(10), null, getText(14),
                                                false);
                                        // Cancelling returns to page 1 by assigning menuId
                                        // directly, with its texts restored.
                                        this.menuId = 1;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                            return;
                        case 27:
                            // Confirm for altPrompt: action turns it on, back off; pendingToggle
                            // is cleared either way. Once the panel closes, the effect is reset if
                            // it is on and page 0 opens.
                            if (this.actionPressed) {
                                this.reset();
                                this.altPrompt = true;
                                this.pendingToggle = false;
                                this.menu.hide(getText(10), getText(17));
                            } else if (this.backPressed) {
                                this.reset();
                                this.altPrompt = false;
                                this.pendingToggle = false;
                                this.menu.hide(getText(10), getText(17));
                            }
                            if (!this.menu.update()) {
                                if (this.altPrompt) {
                                    resetEffect(0);
                                }
                                this.enterState(0);
                                return;
                            }
                            return;
                        case 29:
                            // Continue page: entry 0 starts the game from the saved state without
                            // resetting the cursor, unlike a new game; entry 30 asks to discard
                            // the save.
                            if (this.updateInput()) {
                                return;
                            }
                            if (this.hideLetters) {
                                this.hideLetters = false;
                                this.enterState(0);
                                return;
                            }
                            switch (this.keySequence[this.keyIndex]) {
                                case 0:
                                    this.outputSink.stopPlayer();
                                    setText(null, null, null, true);
                                    this.enterState(10);
                                    break;
                                case 30:
                                    this.enterState(30);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 30:
                            // Discard confirm: action clears record 9 and, after closing, opens
                            // page 2 for a new game; back returns to the parent page.
                            if (this.actionPressed) {
                                this.confirmMode = 0;
                                clearData(9);
                                this.reset();
                                this.menu.hide(getText(10), getText(14));
                            } else if (this.backPressed) {
                                this.confirmMode = 2;
                                this.reset();
                                this.menu.hide(getText(10), getText(14));
                            }

                            if (!this.menu.update()) {
                                if (this.confirmMode == 0) {
                                    this.enterState(2);
                                    return;
                                }
                                this.hasPendingAnswer = true;
                                this.enterState(parentState(this.menuId));
                                return;
                            }
                            return;
                        case 35:
                            // Trial page: back returns to page 0, action starts a single game the
                            // same way page 2's first entry does.
                            this.menu.update();
                            if (this.backPressed) {
                                this.reset();
                                this.setText(getText(10), null, getText(17),
                                        false);
                                this.menuId = 0;
                                return;
                            }
                            if (this.actionPressed) {
                                this.reset();
                                this.gameMode = 0;
                                if (this.rebuildPending) {
                                    this.enterState(13);
                                    return;
                                }
                                this.outputSink.stopPlayer();
                                setText(null, null, null, true);
                                resetCursor(true);
                                this.enterState(10);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                    // Shared tail for pages 4 and 5: the menu animates, and back returns to page 0
                    // directly.
                    this.menu.update();
                    if (this.backPressed) {
                        this.reset();
                        this.setText(getText(10), null, getText(17), false);
                        this.menuId = 0;
                        return;
                    }
                    return;
                // Same theme choice as page 3 of screen 0. It runs as its own screen, so it skips
                // the menu update and, when not in turn 1, moves to screen 27 through
                // setScreenState rather than enterState.
                case 3: {

                    if (!this.skipStateUpdate) {
                        this.keyState = getKeyState();
                        this.handleKey2(this.keyState);
                    }

                    if (updateInput()) {
                        return;
                    }

                    if (this.hideLetters) {
                        this.hideLetters = false;
                        this.hasPendingAnswer = true;
                        this.enterState(parentState(this.menuId));
                        return;
                    }

                    boolean flag = false;
                    switch (this.keySequence[this.keyIndex]) {
                        case 0:
                            if (this.themeIndex != 0) {
                                playMusic(-1);
                                playMusic(6146);
                                this.themeIndex = 0;
                                flag = true;
                            }
                            break;
                        case 1:
                            if (this.themeIndex != 1) {
                                playMusic(-1);
                                playMusic(6144);
                                this.themeIndex = 1;
                                flag = true;
                            }
                            break;
                        case 2:
                            if (this.themeIndex != 2) {
                                playMusic(-1);
                                playMusic(6148);
                                this.themeIndex = 2;
                                flag = true;
                            }
                            break;
                        case 3:
                            if (this.themeIndex != 3) {
                                playMusic(-1);
                                playMusic(6147);
                                this.themeIndex = 3;
                                flag = true;
                            }
                            break;
                        case 4:
                            if (this.themeIndex != 4) {
                                playMusic(-1);
                                playMusic(6145);
                                this.themeIndex = 4;
                                flag = true;
                            }
                            break;
                        case 5:
                            if (this.themeIndex != 5) {
                                playMusic(-1);
                                playMusic(6149);
                                this.themeIndex = 5;
                                flag = true;
                            }
                            break;
                        default:
                            break;
                    }

                    if (flag) {
                        this.recordData = new byte[1];
                        this.recordData[0] = (byte) this.themeIndex;
                        if (!BaseCanvas.writeRecord(10, this.recordData)) {
                            this.setScreenState(15);
                            return;
                        }
                        this.recordData = null;
                    }
                    if (this.turn == 1) {
                        this.hasPendingAnswer = true;
                        this.enterState(parentState(this.menuId));
                        return;
                    }
                    // Screen 27 confirms altPrompt and then passes through 22 back to loader
                    // screen 20.
                    this.setScreenState(27);
                    return;
                }
                case 10:

                    if (!this.skipStateUpdate) {
                        this.keyState = getKeyState();
                        this.handleKey2(this.keyState);
                    }

                    // Every branch that ends with break gameUpdate skips the shared end-of-round
                    // tail at the bottom and goes straight to the trial clock. A plain break from
                    // the menuState switch runs that tail.
                    gameUpdate:
                    {
                        // menuState 21 is the pause menu over the game; while it opens or closes,
                        // only the music is stopped.
                        if (this.menuState == 21) {
                            boolean temp = this.dialogMenu.update();

                            if (!this.dialogMenu.isOpening && !this.dialogMenu.isClosing) {
                                // A panel that closes without a choice restores the saved
                                // menuState and animPhase, so the round resumes where it stopped.
                                if (!temp) {
                                    this.menuState = this.savedMenuState;
                                    this.animPhase = this.savedFrame;
                                    this.setText(this.title, null, this.footer,
                                            false);
                                    this.resetFlags();
                                    this.outputSink.stopPlayer();
                                } else if (this.keyState != 256
                                        && this.keyState != 2097152
                                        && !this.actionPressed) {
                                    // With neither an action nor key 256 or 2097152, back closes
                                    // the menu and other keys move the bonusPanel selection.
                                    if (this.backPressed) {
                                        this.reset();
                                        this.outputSink.stopPlayer();
                                        this.dialogMenu.hide(this.title, this.footer);
                                    } else {
                                        this.bonusPanel.update();
                                    }
                                } else {
                                    // Confirm acts on the highlighted entry: 0 opens the quit
                                    // confirm (or trial page 36), 1 toggles altPrompt, 10 closes
                                    // the menu, and 12 opens the second quit confirm.
                                    this.reset();

                                    switch (this.bonusPanel.currentValue()) {
                                        case 0:
                                            if (GameConfig.trialMode) {
                                                this.setState(36);
                                            } else {
                                                this.dialogMenu.show(getText(76), null);
                                                this.dialogMenu.setLabels(getText(34), getText(35));
                                                this.menuState = 0;
                                            }
                                            this.outputSink.stopPlayer();
                                            break;
                                        case 1:
                                            if (!this.altPrompt) {
                                                this.bonusPanel.setItem(1, getText(46));
                                            } else {
                                                this.outputSink.stopPlayer();
                                                this.bonusPanel.setItem(1, getText(47));
                                            }
                                            this.altPrompt = !this.altPrompt;
                                            if (this.altPrompt) {
                                                resetEffect(0);
                                            }
                                            break;
                                        case 10:
                                            this.dialogMenu.hide(this.title, this.footer);
                                            this.outputSink.stopPlayer();
                                            break;
                                        case 12:
                                            this.dialogMenu.show(getText(33), null);
                                            this.dialogMenu.setLabels(getText(34), getText(35));
                                            this.outputSink.stopPlayer();
                                            this.menuState = 12;
                                            break;
                                        default:
                                            break;
                                    }

                                    this.bonusPanel.update();
                                }
                            } else {
                                this.outputSink.stopPlayer();
                            }

                        } else {
                            // Normal play: animPhase and now are updated once per tick, and every
                            // later time check compares against this now.
                            this.animPhase++;

                            this.now = System.currentTimeMillis();
                            // keyRepeat holds the result of animation 18 and gates the dialog in
                            // menuState 110.
                            this.keyRepeat = animate(18, 300);
                            animate(15, 300);
                            animate(19, 300);
                            // Each effect flag is refreshed only while it is set; once
                            // canPlayEffect returns false, the flag stays false until something
                            // sets it again.
                            if (this.leftEffect) {
                                this.leftEffect = canPlayEffect(0);
                            }
                            if (this.rightEffect) {
                                this.rightEffect = canPlayEffect(1);
                            }
                            if (this.fireHeld) {
                                this.fireHeld = canPlayEffect(2);
                            }
                            switch (this.menuState) {
                                // Quit confirm opened from the pause menu: back reopens the pause
                                // menu. Action saves keys 24, 20 and 22, then writes the state, or
                                // clears record 9 when skipSave is set. Teardown state 28 follows.
                                case 0:
                                    this.dialogMenu.update();
                                    if (this.keyState != 256
                                            && this.keyState != 2097152
                                            && !this.actionPressed) {
                                        if (this.backPressed) {
                                            this.reset();
                                            this.dialogMenu.show("", null);
                                            this.setText(getText(10), null,
                                                    getText(14), false);
                                            this.menuState = 21;
                                        }
                                        break gameUpdate;
                                    }
                                    this.reset();
                                    this.saveValue(24, this.tickCount);
                                    this.saveValue(20, this.bestTime);
                                    this.saveValue(22, this.bestScore);
                                    if (!this.skipSave) {
                                        this.saveState2();
                                    } else {
                                        clearData(9);
                                    }
                                    this.setText(null, null, null,
                                            false);
                                    this.setState(28);
                                    break gameUpdate;
                                // Board shown before state 32; action moves on to it.
                                case 7:
                                    checkExit(false);
                                    this.gameBoard.update();
                                    if (this.actionPressed) {
                                        this.setState(32);
                                    }
                                    break gameUpdate;
                                // Main turn loop: inputs are read and dials moved here until a
                                // commit sets aiPending and hands off to the reveal in state 109.
                                case 10:
                                    updateChannels();

                                    this.isMoving = this.dialog.scrolling;
                                    // tickCount gains one per full second. waitSeconds grows only
                                    // while player 0 holds the turn in layout 0.
                                    if (this.now - this.lastMoveMs > 1000L) {
                                        this.tickCount++;
                                        this.lastMoveMs = this.now;
                                        if (this.currentPlayer == 0 && this.dialLeft == 0) {
                                            this.waitSeconds++;
                                        }
                                    }
                                    // Idle countdown: with input 101 or 3 and no scrolling, each
                                    // 1500 ms without activity costs one attempt, never going
                                    // below 0, and plays effect 3. Ten such intervals, about 15 s,
                                    // empty a fresh count of 10.
                                    if ((this.input != 101 && this.input != 3) || this.isMoving) {
                                        this.lastAnswerMs = this.now;
                                    } else {
                                        if (this.now - this.lastAnswerMs > 1500L) {
                                            this.attemptsLeft--;
                                            this.attemptsLeft = this.attemptsLeft < 0 ? 0
                                                    : this.attemptsLeft;
                                            playEffect(3);
                                            this.lastAnswerMs = this.now;
                                        }

                                        canPlayEffect(3);
                                    }
                                    fadeOffset(0);
                                    fadeOffset(1);

                                    if (this.input == 101) {
                                        // Input 101 with no attempts left forces keyState to 256,
                                        // so handleKey commits the dial as if that key had been
                                        // pressed.
                                        if (this.attemptsLeft == 0) {
                                            this.keyState = 256;
                                        }
                                        switch (this.dialLeft) {
                                            case 0:
                                                // Player 0 moves the left dial with handleKey; once
                                                // a commit sets aiPending, the right dial's goal is
                                                // generated and the turn passes to player 1.
                                                if (this.currentPlayer == 0) {
                                                    handleKey(0);
                                                    this.leftDialY = this.baseY - rowOffset(this.aiAnswers[0]);

                                                    if (this.headline == "" && !this.isMoving
                                                            && !this.leftEffect) {
                                                        this.setText(getText(20), null,
                                                                getText(16), false);
                                                    } else if (this.aiPending) {
                                                        this.setText(null, null,
                                                                getText(16), false);
                                                        this.sendCommand(0);
                                                        playEffect(0);
                                                        updatePalette(true);
                                                        this.aiPending = false;
                                                        this.aiTargetA = this.aiAnswers[0];
                                                        // The generated goal is answer plus or minus
                                                        // randomAbs(randomSeed): an odd draw is added, an
                                                        // even one subtracted. Answer 50 with a draw of 7
                                                        // gives 57, with 4 gives 46. A value equal to the
                                                        // left dial is bumped by 1, then clamped: above 100
                                                        // becomes 98, below 5 becomes 5.
                                                        this.aiAnswer = randomAbs(this.randomSeed);
                                                        this.aiAnswer *= this.aiAnswer % 2 != 0 ? 1
                                                                : -1;
                                                        this.aiAnswer += this.answer;
                                                        if (this.aiAnswer == this.aiTargetA) {
                                                            this.aiAnswer++;
                                                        }

                                                        this.aiAnswer = this.aiAnswer > 100 ? 98
                                                                : this.aiAnswer;
                                                        this.aiAnswer = this.aiAnswer < 5 ? 5
                                                                : this.aiAnswer;

                                                        // Player 1's dial and acceleration restart from 0
                                                        // and the attempt counter refills before the right
                                                        // dial starts moving.
                                                        this.aiAdjust[1] = 0;
                                                        this.aiAnswers[1] = 0;
                                                        this.currentPlayer = 1;
                                                        this.attemptsLeft = 10;

                                                        System.out.println("AI answer generated = " + this.aiAnswer);
                                                    }
                                                } else if (this.currentPlayer == 1) {
                                                    if (!this.isMoving) {

                                                        // While the right dial is still scrolling it gets no
                                                        // new steps. Further than 8 from its goal, its
                                                        // accumulator grows by 4 (mod 32) each tick.
                                                        if (absValue(this.aiAnswer
                                                                - this.aiAnswers[1]) > 8) {
                                                            this.aiAdjust[1] += 4;
                                                            this.aiAdjust[1] &= 31;
                                                        } else {
                                                            this.aiAdjust[1] = 0;
                                                        }

                                                        // The dial steps one direction per tick toward
                                                        // aiAnswer; reaching it commits the choice.
                                                        if (this.aiAnswer < this.aiAnswers[1]) {
                                                            stepValue(false, 1);
                                                        } else if (this.aiAnswer > this.aiAnswers[1]) {
                                                            stepValue(true, 1);
                                                        } else if (this.aiAnswer == this.aiAnswers[1]
                                                                || this.attemptsLeft == 0) {
                                                            this.candidateIndex = 1;
                                                            this.aiPending = true;
                                                            playEffect(1);
                                                            System.out.println("->AI: selected Answer");
                                                        }
                                                    }
                                                    this.rightDialY = this.baseY - rowOffset(this.aiAnswers[1]);
                                                    // On commit, aiTargetB records where the right dial
                                                    // stopped, and the reveal state 109 begins.
                                                    if (this.aiPending) {
                                                        this.sendCommand(0);
                                                        playEffect(1);
                                                        this.aiPending = false;
                                                        this.aiTargetB = this.aiAnswers[1];
                                                        this.setState(109);
                                                    }
                                                }
                                                break;

                                            case 3:

                                                // Layout 3 waits after a commit until both effect
                                                // flags have cleared. A dial still at -1 goes to
                                                // message state 107, otherwise to reveal 109.
                                                if (this.aiPending) {
                                                    if (!this.leftEffect && !this.rightEffect) {
                                                        if (this.aiTargetA == -1
                                                                || this.aiTargetB == -1) {
                                                            this.setState(107);
                                                        } else {
                                                            this.setState(109);
                                                        }
                                                    }
                                                    break;
                                                }
                                                if (this.headline == "" && !this.isMoving
                                                        && !this.leftEffect && !this.rightEffect) {
                                                    this.setText(getText(20), null,
                                                            getText(16), false);
                                                    break;
                                                }

                                                // Each player moves their own dial; a commit records
                                                // their target and clears the prompt, leaving
                                                // aiPending for the branch above.
                                                if (this.currentPlayer == 0) {
                                                    handleKey(0);
                                                    this.leftDialY = this.baseY - rowOffset(this.aiAnswers[0]);

                                                    if (this.aiPending) {
                                                        this.sendCommand(0);
                                                        playEffect(0);
                                                        updatePalette(true);
                                                        this.aiTargetA = this.aiAnswers[0];
                                                        this.setText(null, null,
                                                                getText(16), false);
                                                    }
                                                } else if (this.currentPlayer == 1) {
                                                    handleKey(1);
                                                    this.rightDialY = this.baseY - rowOffset(this.aiAnswers[1]);

                                                    if (this.aiPending) {
                                                        this.sendCommand(0);
                                                        playEffect(1);
                                                        updatePalette(true);
                                                        this.aiTargetB = this.aiAnswers[1];
                                                        this.setText(null, null,
                                                                getText(16), false);
                                                    }
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    } else if (this.input == 102
                                            && this.currentPlayer == 0) {
                                        // Input 102 drives only the left dial, tracking aiTargetA
                                        // every frame.
                                        if (this.headline == "" && !this.dialog.scrolling
                                                && !this.leftEffect) {
                                            this.setText(getText(20), null,
                                                    getText(16), false);
                                        }

                                        handleKey(0);
                                        this.leftDialY = this.baseY - rowOffset(this.aiAnswers[0]);
                                        this.aiTargetA = this.aiAnswers[0];
                                        // A commit first shows tip 12 or 7 if its flag is set,
                                        // clearing aiPending so the player commits again after the
                                        // tip. Only with both flags clear does it go to reveal
                                        // 109.
                                        if (this.aiPending) {
                                            if (this.hintFlags[12]) {
                                                showTip(12);
                                                this.aiPending = false;
                                                break gameUpdate;
                                            }
                                            if (this.hintFlags[7]) {
                                                showTip(7);
                                                this.aiPending = false;
                                                break gameUpdate;
                                            }
                                            this.sendCommand(0);
                                            playEffect(0);
                                            this.setState(109);
                                        }
                                    }

                                    this.dialog.update();
                                    checkExit(false);
                                    break gameUpdate;
                                // Second quit confirm, from pause entry 12: same saving as state
                                // 0, but it ends with handleKeyEvent(3) instead of teardown.
                                case 12:
                                    this.dialogMenu.update();
                                    if (this.keyState != 256
                                            && this.keyState != 2097152
                                            && !this.actionPressed) {
                                        if (this.backPressed) {
                                            this.reset();
                                            this.dialogMenu.show("", null);
                                            this.setText(getText(10), null,
                                                    getText(14), false);
                                            this.menuState = 21;
                                        }
                                        break gameUpdate;
                                    }
                                    this.reset();
                                    this.saveValue(24, this.tickCount);
                                    this.saveValue(20, this.bestTime);
                                    this.saveValue(22, this.bestScore);
                                    this.setText(null, null, null,
                                            false);
                                    if (!this.skipSave) {
                                        this.saveState2();
                                    } else {
                                        clearData(9);
                                    }
                                    this.handleKeyEvent(3);
                                    break gameUpdate;
                                // Teardown waits one tick after entry so that frame is drawn. It
                                // drops the game panels, data and sprites, unloads all seven sound
                                // slots and returns to screen 0.
                                case 28:
                                    if (this.animPhase > 0) {
                                        releaseResources();
                                        this.bonusPanel = null;
                                        this.actionSelect = null;
                                        this.dialogMenu = null;
                                        this.dialog = null;
                                        this.gameBoard = null;
                                        this.formPanel = null;
                                        this.cacheData = null;
                                        this.levelData = null;
                                        leftBarSprites = null;
                                        rightBarSprites = null;
                                        frameSprites = null;
                                        glyphSprites = null;
                                        panelSprites = null;
                                        knobSprites = null;
                                        borderSprites = null;
                                        arrowSprites = null;
                                        backdropSprites = null;
                                        buttonSprites = null;
                                        labelSprites = null;
                                        digitSprites = null;
                                        markerSprites = null;
                                        effectSprites = null;
                                        for (int i = 0; i <= 6; i++) {
                                            this.outputSink.unload(i);
                                        }

                                        this.panelShown = false;
                                        this.helpShown = false;
                                        this.setScreenState(0);
                                    }
                                    break gameUpdate;
                                case 31:
                                    // Tip before committing: a confirm commits the left dial by
                                    // setting aiPending with tip 7 cleared; back reopens the tip
                                    // flow in state 111.
                                    this.formPanel.update();
                                    if (this.keyState == 256
                                            || this.keyState == 2097152
                                            || this.actionPressed) {
                                        this.reset();
                                        this.menuState = 10;
                                        this.hintFlags[7] = false;
                                        this.aiPending = true;
                                        this.setText(null, null,
                                                getText(16), false);
                                    }

                                    if (this.backPressed) {
                                        this.reset();
                                        this.menuState = 111;
                                        this.setText(getText(10), null,
                                                getText(16), false);
                                        this.formPanel.show("", null);
                                    }
                                    break gameUpdate;
                                case 32:
                                    // Result board: formPanel follows gameBoard's scroll offset.
                                    // Back tears down, action rebuilds the right player's frames
                                    // and starts a new game. Trial mode only allows moving on to
                                    // trial page 36.
                                    this.gameBoard.update();
                                    this.formPanel.offset = this.gameBoard.offset;
                                    if (GameConfig.trialMode) {
                                        if (this.actionPressed) {
                                            this.setState(36);
                                        }
                                        break gameUpdate;
                                    }
                                    if (this.backPressed) {
                                        this.setState(28);
                                        break gameUpdate;
                                    }
                                    if (this.actionPressed) {
                                        rightBarSprites = this.buildRightFrames();
                                        this.resetGame();
                                        this.setState(110);
                                    }
                                    break gameUpdate;
                                case 36:
                                    // Trial end page: back saves the play values and tears down; a
                                    // confirm opens the primary URL and stays here.
                                    this.dialogMenu.update();
                                    if (this.keyState != 256
                                            && this.keyState != 2097152
                                            && !this.actionPressed) {
                                        if (this.backPressed) {
                                            this.reset();
                                            this.saveValue(24, this.tickCount);
                                            this.saveValue(20, this.bestTime);
                                            this.saveValue(22, this.bestScore);
                                            this.setText(null, null, null,
                                                    false);
                                            this.setState(28);
                                        }
                                        break gameUpdate;
                                    }
                                    openUrl(GameConfig.primaryUrl);
                                    break gameUpdate;
                                case 100: {
                                    // Slide between turns: dialY moves by at most 16 per tick
                                    // toward pendingSlide; a slide of 40 runs as 16, 16, 8. Phase
                                    // 1 moves up and phase 2 moves down.
                                    updateChannels();
                                    checkExit(false);
                                    this.dialog.update();
                                    boolean flag9 = this.aimDirection == 1;

                                    if (this.pendingSlide > 0) {
                                        int moveStep = this.pendingSlide / 16 != 0 ? 16
                                                : this.pendingSlide % 16;
                                        this.pendingSlide -= moveStep;
                                        this.dialY += flag9 ? -moveStep : moveStep;
                                    }
                                    // Nothing proceeds while a slide remains or the dialog
                                    // scrolls, nor when neither button state is set unless
                                    // nextState is 105.
                                    if (!this.buttonState[0] && !this.buttonState[1] && this.nextState != 105
                                            || this.pendingSlide != 0 || this.dialog.scrolling) {
                                        break gameUpdate;
                                    }
                                    // After the upward slide, stage 6 triggers levelEvent and
                                    // moves the center dial off screen to -100. A downward slide
                                    // of baseY is then armed only if the next state is 10.
                                    if (this.aimDirection == 1) {
                                        if (this.stage == 6) {
                                            this.triggerEvent(this.levelEvent);
                                            this.centerDialY = -100;
                                        }

                                        this.pendingSlide = this.nextState == 10 ? this.baseY
                                                : 0;
                                        this.aimDirection = 2;
                                        break gameUpdate;
                                    }
                                    // After the second slide the next state is entered; input 102
                                    // also sets animating first.
                                    if (this.aimDirection == 2) {
                                        if (this.input == 102) {
                                            this.animating = true;
                                        }
                                        this.setState(this.nextState);
                                    }
                                    break gameUpdate;
                                }
                                case 104:
                                    // Box animation for gameBoard: it grows to boxX, boxY, boxW,
                                    // boxH, or shrinks to all zeros, one fixed-point step per
                                    // tick.
                                    this.checkExit(false);
                                    this.updateChannels();

                                    if (this.growing) {
                                        // Steps are 8.8 fixed point, but the fraction is
                                        // recomputed from the whole pixel each tick: x = 10 with
                                        // stepX 384 gives (2560 + 384) >> 8 = 11, so 1.5 adds 1
                                        // pixel per tick.
                                        this.gameBoard.x = (short) ((
                                                this.gameBoard.x < this.boxX) ? ((this.gameBoard.x << 8) + this.stepX) >> 8
                                                : this.boxX);
                                        this.gameBoard.y = (short) ((
                                                this.gameBoard.y < this.boxY) ? ((this.gameBoard.y << 8) + this.stepY) >> 8
                                                : this.boxY);
                                        this.gameBoard.width = (short) ((
                                                this.gameBoard.width < this.boxW) ? ((this.gameBoard.width << 8) + this.stepW) >> 8
                                                : this.boxW);
                                        this.gameBoard.height = (short) ((
                                                this.gameBoard.height < this.boxH) ? ((this.gameBoard.height << 8) + this.stepH) >> 8
                                                : this.boxH);

                                        // Clamped so a step never overshoots the target rectangle.
                                        this.gameBoard.x = (short) ((
                                                this.gameBoard.x > this.boxX) ? this.boxX
                                                : this.gameBoard.x);
                                        this.gameBoard.y = (short) ((
                                                this.gameBoard.y > this.boxY) ? this.boxY
                                                : this.gameBoard.y);
                                        this.gameBoard.width = (short) ((
                                                this.gameBoard.width > this.boxW) ? this.boxW
                                                : this.gameBoard.width);
                                        this.gameBoard.height = (short) ((
                                                this.gameBoard.height > this.boxH) ? this.boxH
                                                : this.gameBoard.height);

                                        // While any edge is still moving, redraw flag 0 is set and
                                        // the tick ends here.
                                        if (this.gameBoard.x != this.boxX
                                                || this.gameBoard.y != this.boxY
                                                || this.gameBoard.width != this.boxW
                                                || this.gameBoard.height != this.boxH) {
                                            int slotIndex1 = 0;
                                            this.dirtyFlags[slotIndex1] = true;
                                            break gameUpdate;
                                        }
                                        // On arrival, the shown value is set once and animPhase
                                        // restarts, which the confirm check below uses.
                                        if (this.gameBoard.shownValue != (short) this.aiAnswer) {
                                            this.gameBoard.shownValue = (short) this.aiAnswer;
                                            this.animPhase = 0;
                                        }

                                    } else {
                                        // Shrinking goes toward zero; once fully collapsed,
                                        // actionPressed is forced so the tip follows without a key
                                        // press.
                                        this.gameBoard.x = (short) ((
                                                this.gameBoard.x > 0) ? ((this.gameBoard.x << 8) - this.stepX) >> 8
                                                : 0);
                                        this.gameBoard.y = (short) ((
                                                this.gameBoard.y > 0) ? ((this.gameBoard.y << 8) - this.stepY) >> 8
                                                : 0);
                                        this.gameBoard.width = (short) ((
                                                this.gameBoard.width > 0) ? ((this.gameBoard.width << 8) - this.stepW) >> 8
                                                : 0);
                                        this.gameBoard.height = (short) ((
                                                this.gameBoard.height > 0) ? ((this.gameBoard.height << 8) - this.stepH) >> 8
                                                : 0);

                                        if (this.gameBoard.x != 0
                                                || this.gameBoard.y != 0
                                                || this.gameBoard.width != 0
                                                || this.gameBoard.height != 0) {
                                            int slotIndex2 = 0;
                                            this.dirtyFlags[slotIndex2] = true;
                                            break gameUpdate;
                                        }
                                        this.actionPressed = true;
                                    }

                                    this.gameBoard.update();

                                    // The box is only left by an action press or key 256 or
                                    // 2097152 after it has settled.
                                    if (!this.actionPressed && this.keyState != 256 && this.keyState != 2097152) {
                                        break gameUpdate;
                                    }

                                    this.reset();
                                    // A confirm within the first two ticks after the box settles
                                    // is ignored.
                                    if (this.growing && this.gameBoard.shownValue == (short) this.aiAnswer && this.animPhase < 2) {
                                        break gameUpdate;
                                    }
                                    // A confirm on the grown box starts the shrink, and shownValue
                                    // is set to -boxH.
                                    if (this.growing) {
                                        this.setText(null, null,
                                                getText(16), false);
                                        this.growing = !this.growing;
                                        this.gameBoard.shownValue = (short) -this.boxH;
                                        break gameUpdate;
                                    }
                                    // After shrinking, the panel and tip 6 flags are cleared and
                                    // tip 7 opens.
                                    this.panelShown = false;
                                    this.hintFlags[6] = false;
                                    this.showTip(7);
                                    break gameUpdate;
                                case 105:
                                    // While channel 0 is not done its slot is held at 32; the
                                    // plain break then runs the shared end-of-round tail.
                                    if (!this.channelDone[0]) {
                                        setSlotValue(0, 32);
                                    }
                                    break;
                                // These states only run the shared tail below the switch.
                                case 106:
                                case 112:
                                    break;
                                case 107:
                                    // Message between turns: once gameBoard closes, play resumes
                                    // in state 10 with a full attempt count and command 1. A
                                    // confirm starts closing it.
                                    updateChannels();
                                    checkExit(false);
                                    if (!this.gameBoard.update()) {
                                        this.menuState = 10;
                                        this.attemptsLeft = 10;
                                        this.sendCommand(1);
                                        break gameUpdate;
                                    }
                                    if (this.keyState != 256
                                            && this.keyState != 2097152
                                            && !this.actionPressed) {
                                        break gameUpdate;
                                    }
                                    this.reset();
                                    this.gameBoard.hide(null,
                                            getText(16));
                                    break gameUpdate;
                                case 108:
                                    // End message: once gameBoard closes, the save record is
                                    // cleared and teardown runs; back starts closing it.
                                    updateChannels();
                                    this.dialog.update();
                                    if (!this.gameBoard.update()) {
                                        clearData(9);
                                        this.setState(28);
                                        break gameUpdate;
                                    }
                                    if (this.backPressed) {
                                        this.reset();
                                        this.gameBoard.hide(null, null);
                                    }
                                    break gameUpdate;
                                case 109:
                                    // Reveal: each tick the center dial steps toward aiAnswer with
                                    // the same accelerator as the right dial, then its position
                                    // and highlight are updated.
                                    this.dialog.update();
                                    this.updateChannels();
                                    animate(16, 400);
                                    animate(17, 400);
                                    checkExit(false);

                                    if (absValue(this.aiAnswer
                                            - this.aiAnswers[2]) > 8) {
                                        this.aiAdjust[2] += 4;
                                        this.aiAdjust[2] &= 31;
                                    } else {
                                        this.aiAdjust[2] = 0;
                                    }
                                    if (this.aiAnswer < this.aiAnswers[2]) {
                                        stepValue(false, 2);
                                    }
                                    if (this.aiAnswer > this.aiAnswers[2]) {
                                        stepValue(true, 2);
                                    }
                                    this.centerDialY = this.baseY - rowOffset(this.aiAnswers[2]);
                                    fadeOffset(2);

                                    // Input 101 also mirrors the center dial into shownDialY and
                                    // highlights with the fire effect; other inputs highlight with
                                    // the left effect.
                                    if (this.input == 101) {
                                        this.shownDialY = this.centerDialY;
                                        this.highlight = this.fireHeld;
                                    } else {
                                        this.highlight = this.leftEffect;
                                    }

                                    // Until the dial settles on answer (or a snapped value),
                                    // aiAnswer is moved around. 800 ms after releaseMs is set,
                                    // command 6 is sent once and settleMs starts.
                                    if (this.aiAnswer != this.answer && !this.snapped) {
                                        if (this.now - this.releaseMs > 800L && this.releaseMs != -1L) {
                                            this.releaseMs = -1L;
                                            this.settleMs = this.now;
                                            this.sendCommand(6);
                                        }
                                        // At stage 10, reaching aiAnswer triggers one bounce to 3
                                        // past answer on the other side, or back across if that
                                        // would reach lowBound or highBound. On the next arrival
                                        // it settles on answer and animPhase jumps to 55.
                                        if (this.stage == 10) {
                                            if (this.aiAnswer == this.aiAnswers[2]) {
                                                if (this.aiAnswer > this.answer
                                                        && this.bumpCount == 0) {
                                                    this.aiAnswer = this.answer - 3;
                                                    this.aiAnswer = this.aiAnswer <= this.lowBound ? this.answer + 3
                                                            : this.aiAnswer;
                                                    this.bumpCount++;
                                                } else if (this.aiAnswer < this.answer
                                                        && this.bumpCount == 0) {
                                                    this.aiAnswer = this.answer + 3;
                                                    this.aiAnswer = this.aiAnswer >= this.highBound ? this.answer - 3
                                                            : this.aiAnswer;
                                                    this.bumpCount++;
                                                } else {
                                                    this.aimOffset = markerSprites[0].height >> 2;
                                                    this.aiAnswer = this.answer;
                                                    this.animPhase = 55;
                                                }
                                            }
                                            break gameUpdate;
                                        }
                                        // Arriving above answer aims below it instead: answer - 6
                                        // - randomAbs(12) / 2, so a draw of 9 gives answer - 10.
                                        if (this.aiAnswer == this.aiAnswers[2]
                                                && this.aiAnswer > this.answer) {
                                            this.aiAnswer = this.answer - 6
                                                    - (randomAbs(12) >> 1);
                                        }
                                        // Arriving below answer settles on it. At stage 9, if
                                        // answer lies within barWidth below aiTargetA, the dial
                                        // snaps to the middle of that bar instead.
                                        if (this.aiAnswer == this.aiAnswers[2]
                                                && this.aiAnswer < this.answer) {
                                            this.aimOffset = markerSprites[0].height >> 2;
                                            this.aiAnswer = this.answer;
                                            this.animPhase = 0;
                                            if (this.stage == 9
                                                    && this.answer <= this.aiTargetA
                                                    && this.answer >= this.aiTargetA
                                                    - this.barWidth) {
                                                this.snapped = true;
                                                this.aiAnswer = this.aiTargetA
                                                        - (this.barWidth >> 1);
                                            }
                                        }
                                        // With input 101, settling on answer also swaps the
                                        // current player.
                                        if (this.aiAnswer == this.answer && this.input == 101) {
                                            this.currentPlayer = this.currentPlayer == 1 ? 0
                                                    : 1;
                                        }
                                        break gameUpdate;
                                    }

                                    // Once settled, 300 ms after settleMs the result effect and
                                    // command 0 fire once, and revealFrame is set 8 ticks ahead.
                                    if (this.aiAnswer == this.aiAnswers[2]) {
                                        this.marks[2] = this.marks[2] == 0 && this.snapped ? 1
                                                : this.marks[2];
                                        if (this.now - this.settleMs > 300L && this.settleMs != -1L) {
                                            playEffect(2);
                                            this.sendCommand(0);
                                            this.settleMs = -1L;
                                            this.revealFrame = this.animPhase + 8;
                                        }
                                    }

                                    // At revealFrame the loser pose is 33 or 34 and the winner
                                    // pose 35 or 36, picked from randomAbs(animPhase).
                                    if (this.animPhase == this.revealFrame) {
                                        this.loserPose = 33 + randomAbs(this.animPhase) % 2;
                                        this.winnerPose = 35 + randomAbs(this.animPhase) % 2;
                                        // Input 102 always poses the left side as winner, except
                                        // before state 106, where the neutral poses 33 and 34 are
                                        // used.
                                        if (this.input == 102) {
                                            if (this.nextState != 106) {
                                                setSlotValue(0, this.winnerPose);
                                                setSlotValue(1, this.loserPose);
                                                playEffect(0);
                                                updatePalette(false);
                                            } else {
                                                setSlotValue(0, 33);
                                                setSlotValue(1, 34);
                                            }
                                        } else if (absValue(this.answer
                                                - this.aiTargetA) < absValue(this.answer
                                                - this.aiTargetB)) {
                                            // Otherwise the target closer to answer wins. Answer
                                            // 50 with aiTargetA 47 and aiTargetB 55 gives 3
                                            // against 5, so the left side wins and animation 16
                                            // plays with frame aiLeftBias.
                                            setSlotValue(0, this.winnerPose);
                                            setSlotValue(1, this.loserPose);
                                            playEffect(0);
                                            updatePalette(false);
                                            setAnimation(16, 22528, 0
                                                    + this.aiLeftBias);
                                        } else if (absValue(this.answer
                                                - this.aiTargetA) == absValue(this.answer
                                                - this.aiTargetB)) {
                                            // Equal distances show text 165 with both slots at
                                            // pose 32. A right win plays animation 17 starting
                                            // from frame 4 + aiRightBias.
                                            this.dialog.show(GameScreen.instance.getText(165), null);
                                            setSlotValue(0, 32);
                                            setSlotValue(1, 32);
                                        } else {
                                            setSlotValue(0, this.loserPose);
                                            setSlotValue(1, this.winnerPose);
                                            playEffect(1);
                                            setAnimation(17, 22528, 4
                                                    + this.aiRightBias);
                                        }
                                    }
                                    // 40 ticks after the reveal, the next state is chosen; states
                                    // 105, 106 and 108 first set both poses and pass through slide
                                    // state 100.
                                    if (this.animPhase > this.revealFrame + 40) {
                                        // Stage 5 heading for state 10 shows tip 11 instead.
                                        if (this.stage == 5
                                                && this.nextState == 10) {
                                            this.hintFlags[11] = true;
                                            showTip(11);
                                            updatePalette(false);
                                        } else if (this.nextState == 105) {
                                            updatePalette(false);
                                            setSlotValue(0, 35);
                                            setSlotValue(1, 35);
                                            this.setState(100);
                                        } else if (this.nextState == 106) {
                                            // Before 106 the loser pose flips between 33 and 34
                                            // and a new winner pose is drawn, so the poses change
                                            // visibly.
                                            this.winnerPose = 35 + randomAbs(this.animPhase) % 2;
                                            this.loserPose = this.loserPose == 33 ? 34
                                                    : 33;
                                            setSlotValue(0, this.loserPose);
                                            setSlotValue(1, this.winnerPose);
                                            this.setState(100);
                                        } else if (this.nextState == 108) {
                                            // Before 108 the side with the larger bias gets the
                                            // 35/36 pose.
                                            int tempA = 33 + randomAbs(2);
                                            int tempB = 35 + randomAbs(this.animPhase) % 2;
                                            updatePalette(false);
                                            if (this.aiLeftBias > this.aiRightBias) {
                                                setSlotValue(0, tempB);
                                                setSlotValue(1, tempA);
                                            } else {
                                                setSlotValue(0, tempA);
                                                setSlotValue(1, tempB);
                                            }
                                            this.setState(100);
                                        } else {
                                            // A round ending in state 10 is finished first. Input
                                            // 101 with no biases returns to play, 102 goes to
                                            // nextState, and anything else shows text 15 in state
                                            // 113.
                                            if (this.nextState == 10) {
                                                finishRound(true);
                                            }
                                            if (this.input == 101
                                                    && this.aiLeftBias == 0
                                                    && this.aiRightBias == 0) {
                                                this.setState(10);
                                            } else if (this.input == 102) {
                                                this.setState(this.nextState);
                                            } else {
                                                this.menuState = 113;
                                                this.setText(getText(15), null, getText(16), false);
                                            }
                                        }
                                    }
                                    break gameUpdate;
                                case 110:
                                    resetFlags();
                                    updateChannels();
                                    if (this.animPhase > 8) {
                                        // After 8 ticks the bonus speeds up: bonusStep reads 8,
                                        // 16, 24 on ticks 9, 10, 11, so the totals gain 8, 24, 48.
                                        this.bonusStep += 8;
                                        this.accumulated += this.bonusStep;
                                        this.accumBonus += this.bonusStep;
                                    }
                                    // The dialog runs only while the result of animation 18 is
                                    // false.
                                    if (!this.keyRepeat) {
                                        this.dialog.update();
                                        if (!this.dialog.scrolling) {
                                            if (this.actionPressed) {
                                                this.reset();
                                                // An action press resets lastMoveMs to 0, which
                                                // makes the idle check below true on the same tick,
                                                // so the tip opens at once.
                                                this.lastMoveMs = 0L;
                                            }
                                            if (this.headline == ""
                                                    || this.headline == null) {
                                                setText(getText(15), null,
                                                        null, false);
                                            }
                                            // Idle tip 8 shows after 7250 ms with lowTime set, or
                                            // after 29000 ms in any case; while the dialog
                                            // scrolls, lastMoveMs keeps pace with now so the idle
                                            // time does not grow.
                                            if ((this.lowTime
                                                    && this.now - this.lastMoveMs > 7250L)
                                                    || this.now - this.lastMoveMs > 29000L) {
                                                this.hintFlags[8] = true;
                                                this.dialog.show("", null);
                                                setAnimation(18, 16384, 1);
                                                this.showTip(8);
                                            }
                                        } else {
                                            this.lastMoveMs = this.now;
                                        }
                                    }
                                    break gameUpdate;
                                case 111:
                                    // Tip flow: boxShown follows formPanel. While the panel
                                    // closes, flags are reset; while it opens, input is ignored.
                                    // Otherwise the tip in hintId is handled.
                                    checkExit(false);
                                    fadeOffset(0);
                                    updateChannels();
                                    this.boxShown = this.formPanel.update();
                                    if (this.formPanel.isClosing) {
                                        resetFlags();
                                        break gameUpdate;
                                    }
                                    if (!this.formPanel.isOpening) {
                                        switch (this.hintId) {
                                            case 0:
                                                fadeOffset(0);
                                                this.leftDialY = this.baseY - rowOffset(this.aiAnswers[0]);
                                                this.aiTargetA = this.aiAnswers[0];

                                                // Tip 0 treats key states 262144, 2, 16777216 and 64
                                                // as action, and commits the selected mode as soon
                                                // as the dialog stops scrolling.
                                                if (this.keyState == 262144
                                                        || this.keyState == 2
                                                        || this.keyState == 16777216
                                                        || this.keyState == 64) {
                                                    this.actionPressed = true;
                                                }
                                                if (!this.dialog.scrolling) {
                                                    setMode(this.selectedMode, false);
                                                    this.isMoving = false;
                                                    commitSelection();
                                                }
                                                // A confirm commits again, refreshes the panel,
                                                // finishes the dialog and returns to play in state
                                                // 10.
                                                if (this.keyState != 256
                                                        && this.keyState != 2097152
                                                        && !this.actionPressed) {
                                                    this.dialog.update();
                                                    break;
                                                }
                                                setMode(this.selectedMode, false);
                                                this.isMoving = false;
                                                commitSelection();
                                                this.reset();
                                                refreshPanel();
                                                this.dialog.finish();
                                                this.setText(null, null,
                                                        getText(16), false);
                                                this.menuState = 10;
                                                break;
                                            case 4:
                                                // Help pages: when the panel has closed, play
                                                // resumes with tip 7. A confirm past the last page
                                                // in hintSteps clears the help flags and closes the
                                                // panel.
                                                this.dialog.update();
                                                if (!this.boxShown) {
                                                    this.refreshPanel();
                                                    this.menuState = 10;
                                                    this.showTip(7);
                                                } else if (!this.dialog.isOpening
                                                        && (this.keyState == 256
                                                        || this.keyState == 2097152
                                                        || this.actionPressed)) {
                                                    this.reset();
                                                    if (this.hitIndex >= this.hintSteps.length) {
                                                        this.helpShown = false;
                                                        this.hintFlags[4] = false;
                                                        this.formPanel.hide(null,
                                                                null);
                                                    }
                                                }
                                                break;
                                            case 7:
                                                // Action list: after the panel closes,
                                                // actionSelect's value picks the move. 109 commits
                                                // the left dial, 112 and 104 switch state, 103 opens
                                                // help tip 4, and 102 restores the prompt.
                                                this.dialog.update();
                                                if (!this.boxShown) {
                                                    this.refreshPanel();
                                                    this.menuState = 10;
                                                    if (this.actionSelect.currentValue() == 109) {
                                                        this.reset();
                                                        this.menuState = 10;
                                                        this.hintFlags[7] = false;
                                                        this.aiPending = true;
                                                        this.setText(null, null,
                                                                getText(16), false);
                                                    } else if (this.actionSelect.currentValue() == 112) {
                                                        this.setState(112);
                                                    } else if (this.actionSelect.currentValue() == 103) {
                                                        this.showTip(4);
                                                        this.hintFlags[4] = true;
                                                    } else if (this.actionSelect.currentValue() == 104) {
                                                        this.setState(104);
                                                    } else if (this.actionSelect.currentValue() == 102) {
                                                        this.setText(getText(20), null,
                                                                getText(16), false);
                                                    }
                                                    break;
                                                }
                                                // While it is open, a confirm sets hintFlags[7] and
                                                // closes the panel, back goes to checkExit(true),
                                                // and other keys move actionSelect.
                                                if (this.keyState == 256
                                                        || this.keyState == 2097152
                                                        || this.actionPressed) {
                                                    this.reset();
                                                    this.hintFlags[7] = true;
                                                    this.formPanel.hide(null,
                                                            null);
                                                } else if (this.backPressed) {
                                                    this.reset();
                                                    this.checkExit(true);
                                                }
                                                this.actionSelect.update();
                                                break;
                                            case 8:
                                                // These tips close on a confirm. Tip 8 then slides
                                                // to state 100; tip 9 sends command 3, finishes the
                                                // round, sets both poses to 35 and slides to state
                                                // 100.
                                                this.dialog.update();
                                                if (!this.boxShown) {
                                                    resetFlags();
                                                    this.setState(100);
                                                } else if (this.keyState == 256
                                                        || this.keyState == 2097152
                                                        || this.actionPressed) {
                                                    this.reset();
                                                    this.formPanel.hide(null,
                                                            getText(16));
                                                }
                                                break;
                                            case 9:
                                                this.dialog.update();
                                                if (!this.boxShown) {
                                                    this.sendCommand(3);
                                                    finishRound(true);
                                                    setSlotValue(0, 35);
                                                    setSlotValue(1, 35);
                                                    this.setState(100);
                                                } else if (this.keyState == 256
                                                        || this.keyState == 2097152
                                                        || this.actionPressed) {
                                                    this.reset();
                                                    this.formPanel.hide(null,
                                                            getText(16));
                                                }
                                                break;
                                            case 10:
                                                this.dialog.update();
                                                break;
                                            case 11:
                                                // Tip 11 highlights with the fire effect, and a
                                                // confirm chains into tip 9.
                                                this.highlight = this.fireHeld;
                                                this.dialog.update();
                                                if (this.keyState == 256
                                                        || this.keyState == 2097152
                                                        || this.actionPressed) {
                                                    this.reset();
                                                    this.hintFlags[9] = true;
                                                    this.showTip(9);
                                                }
                                                break;
                                            case 12:
                                                // Tip 12 accepts the same four key states as action,
                                                // mirrors scrolling into isMoving, and returns to
                                                // tip 7 on confirm.
                                                if (this.keyState == 262144
                                                        || this.keyState == 2
                                                        || this.keyState == 16777216
                                                        || this.keyState == 64) {
                                                    this.actionPressed = true;
                                                }
                                                this.dialog.update();
                                                this.isMoving = this.dialog.scrolling;
                                                if (this.keyState == 256
                                                        || this.keyState == 2097152
                                                        || this.actionPressed) {
                                                    this.reset();
                                                    this.showTip(7);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break gameUpdate;
                                case 113:
                                    // Text before nextState: action first advances a scrolling
                                    // dialog and only switches state once it has stopped, so a
                                    // fast press cannot skip the text.
                                    fadeOffset(0);
                                    updateChannels();
                                    checkExit(false);
                                    this.dialog.update();
                                    if (!this.dialog.scrolling
                                            && this.nextState == 105) {
                                        setText(getText(12), null, null,
                                                false);
                                    }
                                    if (this.actionPressed) {
                                        if (this.dialog.scrolling) {
                                            this.dialog.advance();
                                        } else {
                                            this.setState(this.nextState);
                                        }
                                    }
                                    break gameUpdate;
                                default:
                                    break gameUpdate;
                            }
                            // Shared end-of-round tail for states 105, 106 and 112: a confirm
                            // saves the play seconds, clears the save record, and goes to board 7
                            // in tutorial mode or result 32 otherwise.
                            this.updateChannels();
                            this.dialog.update();
                            if (this.actionPressed) {
                                this.saveValue(24, this.tickCount);
                                clearData(9);
                                if (this.tutorialMode) {
                                    this.setState(7);
                                } else {
                                    this.setState(32);
                                }
                            }
                        }
                    }
                    // Counts play time while the trial limit applies.
                    if (GameConfig.trialMode && this.menuState != 21
                            && this.menuState != 36
                            && this.menuState != 28) {
                        // The first sample only records the time. Gaps of 3000 ms or more, such as
                        // time spent paused or suspended, are not added, and going past
                        // trialSeconds opens the trial end page.
                        if (this.trialTick != -1L) {
                            long delta = System.currentTimeMillis() - this.trialTick;
                            this.trialTick = System.currentTimeMillis();
                            if (delta < 3000L) {
                                this.trialTime += delta;
                                if (this.trialTime > GameConfig.trialSeconds * 1000) {
                                    this.setState(36);
                                }
                            }
                            return;
                        }
                        this.trialTick = System.currentTimeMillis();
                        return;
                    }
                    break;

                case 12:
                    // Confirm screen: action (subState 0) sends handleKeyEvent(3) once the panel
                    // closes; back (subState 2) restores lastState and rebuilds the menu of
                    // screens 19 and 20, whose staged data would otherwise be stale.
                    if (!this.menu.update()) {
                        switch (this.subState) {
                            case 0:
                                handleKeyEvent(3);
                                return;
                            case 2:
                                this.screenState = this.lastState;
                                if (this.lastState == 19) {
                                    this.setupMenu(19);
                                }
                                if (this.lastState == 20) {
                                    this.setupMenu(20);
                                }
                                return;
                            default:
                                break;
                        }
                    } else if (this.actionPressed) {
                        this.subState = 0;
                        this.menu.hide(this.title, this.footer);
                        reset();
                    } else if (this.backPressed) {
                        this.subState = 2;
                        this.menu.hide(this.title, this.footer);
                        reset();
                    }
                    // The key dispatch runs after the panel logic, so latches set here act on the
                    // next tick.
                    this.handleKey2(getKeyState());
                    break;
                case 15:
                    // Error screen: back sends handleKeyEvent(3), the same path as accepting
                    // screen 12.
                    this.subState = getKeyState();
                    this.handleKey2(this.subState);
                    this.menu.update();
                    if (this.backPressed) {
                        handleKeyEvent(3);
                        return;
                    }
                    break;
                case 19:

                    // Game loader: one step per tick so the screen keeps drawing between loads.
                    // Each step sets initStep to the next, and the default step hands off to
                    // screen 10.
                    switch (this.initStep) {

                        case 0:
                            // Three entries each: left, right and center dial.
                            this.aiAnswers = new int[3];
                            this.aiGuesses = new int[3];
                            this.marks = new int[3];
                            this.aiAdjust = new int[3];
                            this.initStep = 1;
                            break;

                        case 1:
                            // Seven sound slots, matching the unload loop over 0..6 in teardown.
                            this.outputSink = new MidiPlayer(this, 7);
                            this.outputSink.load(0, 3076, 1, 0);
                            this.outputSink.load(1, 3073, -1, 0);
                            this.outputSink.load(2, 3078, 1, 0);
                            this.outputSink.load(3, 3079, 1, 0);
                            this.outputSink.load(4, 3075, 1, 0);
                            this.outputSink.load(5, 3074, 1, 0);
                            this.outputSink.load(6, 3077, 1, 0);
                            this.initStep = 2;
                            break;

                        case 2:
                            digitSprites = new Sprite[6];
                            digitSprites[0] = this.loadSprites(5120)[0];
                            digitSprites[1] = this.loadSprites(5121)[0];
                            digitSprites[2] = this.loadSprites(5122)[0];
                            digitSprites[3] = this.loadSprites(5123)[0];
                            digitSprites[4] = this.loadSprites(5124)[0];
                            borderSprites = this.loadFrames(15);
                            this.initStep = 3;
                            break;

                        case 3:
                            markerSprites = this.loadSprites(1027);
                            backdropSprites = this.loadSprites(1034);
                            frameSprites = this.loadSprites(1028);
                            buttonSprites = this.loadSprites(1031);
                            effectSprites = this.loadSprites(1035);
                            arrowSprites = this.loadSprites(1032);
                            panelSprites = this.loadSprites(14339);
                            glyphSprites = this.loadFrames(14);
                            labelSprites = this.loadFrames(16);
                            knobSprites = this.loadFrames(18);
                            this.initStep = 4;
                            break;

                        case 4:
                            // TextPanel.frames is shared and loaded only if the menu loader has
                            // not already done so.
                            TextPanel.frames = (TextPanel.frames == null) ? this.loadSprites(1030)
                                    : TextPanel.frames;
                            this.initStep = 5;
                            break;

                        case 5:
                            this.useSoundMode = true;
                            if (this.useSoundMode) {
                                // The level data matches the chosen theme; the checksum is then
                                // read as an int at offset 0 of the unpacked data.
                                switch (this.themeIndex) {
                                    case 0:
                                        this.levelData = this.loadBytes(21504);
                                        break;
                                    case 1:
                                        this.levelData = this.loadBytes(21505);
                                        break;
                                    case 2:
                                        this.levelData = this.loadBytes(21506);
                                        break;
                                    case 3:
                                        this.levelData = this.loadBytes(21508);
                                        break;
                                    case 4:
                                        this.levelData = this.loadBytes(21507);
                                        break;
                                    case 5:
                                        this.levelData = this.loadBytes(21509);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                this.levelData = BaseCanvas.readRecord(6);
                            }

                            this.checksum = BaseCanvas.readInt(unpack(this.levelData, 0), 0);
                            this.initStep = 6;
                            break;

                        case 6:
                            loadResource(1025);
                            setAnimation(13, 1025, 0);
                            loadResource(1024);
                            playEffect(3);
                            playEffect(10);
                            this.initStep = 7;
                            break;

                        case 7:
                            // Two-entry arrays, one per side.
                            this.channelValue = new byte[2];
                            this.channelDone = new boolean[2];
                            this.channelPending = new boolean[2];
                            this.channelDelay = new byte[2];
                            this.channelType = new byte[2];
                            this.buttonState = new boolean[2];
                            // gameMode 3 loads player frame sets 3 and 4, the slots page 8 saves
                            // per player; other modes use set 2, the single-player choice, against
                            // set 5.
                            if (this.gameMode == 3) {
                                leftBarSprites = loadPlayerFrames(3, 0);
                                rightBarSprites = loadPlayerFrames(4, 1);
                            } else {
                                leftBarSprites = loadPlayerFrames(2, 0);
                                rightBarSprites = loadPlayerFrames(5, 1);
                            }
                            this.initStep = 8;
                            break;

                        case 8:
                            this.resetGame();
                            this.initStep = 9;
                            break;
                        default:
                            // Last step: the round opens in state 110 and initStep 10 switches to
                            // screen 10 in the same tick.
                            this.setState(110);
                            this.initStep = 10;
                            break;

                    }

                    if (this.initStep == 10) {
                        this.setScreenState(10);
                        return;
                    }

                    break;

                case 20:
                    // loadStep returns the next step and 10 when done; a retry-capable load then
                    // runs the timed waits 33 and 23 before screen 0.
                    this.initStep = loadStep(this.initStep);
                    if (this.initStep == 10) {
                        if (this.canRetry) {
                            this.setScreenState(33);
                            return;
                        }
                        this.setScreenState(0);
                        return;
                    }
                    break;

                case 22:
                    // Passing through adds elapsedTicks to elapsedTotal and returns to loader 20.
                    this.setScreenState(20);
                    this.elapsedTotal += elapsedTicks();
                    return;

                case 23:
                    // Waits 1500 ms of summed frame time, then returns to the menus.
                    this.pauseTimer += (short) (System.currentTimeMillis() - this.pauseStart);
                    this.pauseStart = System.currentTimeMillis();
                    if (this.pauseTimer >= 1500) {
                        this.setScreenState(0);
                        return;
                    }
                    break;

                case 24:
                    return;

                // Screen form of the altPrompt confirm; once the panel closes it hands off to 22.
                case 27:
                    if (!this.skipStateUpdate) {
                        this.keyState = getKeyState();
                        this.handleKey2(this.keyState);
                    }
                    if (this.actionPressed) {
                        this.reset();
                        this.altPrompt = true;
                        this.pendingToggle = false;
                        this.menu.hide(getText(10), getText(17));
                    } else if (this.backPressed) {
                        this.reset();
                        this.altPrompt = false;
                        this.pendingToggle = false;
                        this.menu.hide(getText(10), getText(17));
                    }

                    if (!this.menu.update()) {
                        this.setScreenState(22);
                        return;
                    }
                    break;

                case 33:
                    // Waits 1500 ms, then zeroes the timer so the following wait in 23 counts its
                    // own 1500 ms; about 3 s pass before the menus.
                    this.pauseTimer += (short) (System.currentTimeMillis() - this.pauseStart);
                    this.pauseStart = System.currentTimeMillis();
                    if (this.pauseTimer >= 1500) {
                        this.setScreenState(23);
                        this.pauseTimer = 0;
                        return;
                    }
                    break;

                case 34:
                    // Startup and menu loader, one step per tick; it ends in theme screen 3.
                    switch (this.initStep) {
                        case 0:
                            this.initStep = 1;
                            break;

                        case 1:
                            splashImage = loadImage(18435);
                            menuItems = this.loadSprites(18433);
                            loadResource(18432);
                            setAnimation(12, 18432, 0);
                            this.initStep = 2;
                            break;

                        case 2:
                            bgSprites = this.loadSprites(20482);
                            overlaySprites = this.loadSprites(20483);
                            loadResource(20480);
                            loadResource(20481);
                            this.initStep = 3;
                            break;

                        case 3:
                            // ItemSelector.frames is shared and loaded only once, while
                            // TextPanel.frames is reloaded here every time.
                            if (ItemSelector.frames == null) {
                                ItemSelector.frames = this.loadSprites(1033);
                            }
                            this.initStep = 4;
                            break;

                        case 4:
                            TextPanel.frames = this.loadSprites(1030);
                            iconSprites = this.loadSprites(1029);
                            cornerSprites = this.loadSprites(1026);
                            this.initStep = 5;
                            break;

                        case 5:
                            prepare();
                            this.initStep = 6;
                            break;

                        case 6: {
                            loadResource(15360);
                            setAnimation(19, 15360, 0);
                            // Footer frames: one frame from set 23552 and then the frames of 15361
                            // and 15362, which must total two to fill the three slots.
                            // footerHeight adds the heights of the first frame of each.
                            Sprite[] tframes = new Sprite[3];

                            Sprite[] first = new Sprite[1];
                            first[0] = this.loadSprites(23552)[1];
                            System.arraycopy(first, 0, tframes, 0, first.length);
                            int offset = 0 + first.length;

                            Sprite[] second = this.loadSprites(15361);
                            System.arraycopy(second, 0, tframes, offset, second.length);
                            offset += second.length;
                            this.footerHeight = second[0].height;

                            Sprite[] third = this.loadSprites(15362);
                            System.arraycopy(third, 0, tframes, offset, third.length);
                            this.footerHeight += third[0].height;

                            footerFrames = tframes;
                            this.initStep = 7;
                            break;
                        }

                        // Steps 7 and 8 do nothing but still take a tick each.
                        case 7:
                            this.initStep = 8;
                            break;

                        case 8:
                            this.initStep = 9;
                            break;

                        case 9:
                            // Step 9 runs think(), sets the 45 ms frame interval and falls through
                            // to the default, which marks the load complete.
                            think();
                            this.frameInterval = 45;

                        default:
                            this.initStep = 10;
                            break;
                    }
                    // Once loading completes, theme screen 3 takes over.
                    if (this.initStep == 10) {
                        this.setScreenState(3);
                        return;
                    }

                    break;

                default:
                    break;
            }
        }
    }

}
