/*
 * GameScreen is the app's main canvas, driven by numbered screen states. setScreenState resets the
 * tick counter, records the new state and runs that state's setup: building option lists or text
 * panels, loading sprite packs, or moving between modes 1 and 2 kept in the static loadedMode.
 * Several states send control on to another state instead of finishing, so one call can pass
 * through several states. The constructor begins at state 24, which does first-start storage and
 * resource setup and then moves to state 34. handleAppEvent handles a few event codes against the
 * current state before passing every event to the base class.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements Tables {
    /**
     * Set by the constructor, so it refers to the most recently built screen.
     */
    public static GameScreen instance;
    /**
     * Written only by setScreenState; handleAppEvent checks it for states 0, 10 and 12.
     */
    private int screenState;
    private int gameMode;
    private int initStep;
    private static short[][] colorShifts;
    private static short[][] colorTable;
    private String leftText;
    private String subline;
    private String rightText;
    private String savedLeftText;
    private String savedRightText;
    private int lastState;
    private int returnState;
    private boolean initialized = false;
    private boolean textHighlighted;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private static Sprite[] iconSprites;
    private int footerHeight;
    /**
     * Reused by states 12, 15 and 27; state 10 sets it to null, and those states create a new
     * panel when they find null.
     */
    private TextPanel menu;
    /**
     * Loaded in state 22 and cleared in state 33; states 19 and 20 call setupMenu only while it is
     * null.
     */
    private static Sprite splashSprite;
    private Image logo;
    private short splashFrame;
    private long pauseStart;
    private static Sprite banner;
    private static Sprite[] progressFrames;
    public static Sprite[] sharedSprites;
    private short progressWidth;
    private short progressHeight;
    private static Random random;
    private boolean soundOn;
    private int pauseTimer;
    private short frameTimer;
    private long lastFrameTime;
    private boolean frameSkipped;
    /**
     * Reset to zero on every state change, including each step of a chained redirect.
     */
    private short stateTicks;
    private boolean startupSplash;
    private int themeIndex;
    private boolean retryPending;
    private boolean soundPromptPending;
    public boolean gameActive;
    /**
     * Holds 1 or 2, set by states 20 and 19. State 0 needs 1 and state 10 needs 2, and each
     * redirects otherwise; the value also decides whether soundPlayer is released when the mode
     * changes.
     */
    private static int loadedMode;
    private boolean menuVisible;
    public boolean vibrationEnabled;
    private int menuId;
    private int menuIndex;
    private int savedTheme;
    private int menuTop;
    private int menuCount;
    private static short[] shapeTableA;
    private static short[] shapeTableB;
    private static short[] shapeTableC;
    private static short[] shapeTableD;
    private short shapeIndex;
    private boolean shapeChanged;
    private byte currentLevel;
    private byte[] questionData;
    private byte[] rowData;
    private byte[] columnData;
    private GameObject activeObject;
    private short objectX;
    private short objectY;
    private static Sprite[] digitSprites;
    private String[] messageLines;
    private byte messageIndex;
    private static Image backgroundImage;
    private Image bufferImage;
    private int[] pixelBuffer;
    private static Sprite cursorSprite;
    private int     leftButtonX;
    private int     leftButtonY;
    private short[] cursorPath;
    private String[] helpLines;
    private byte[] helpPages;
    private byte helpPage;
    private boolean optionsShown;
    private boolean optionsChanged;
    private boolean confirmShown;
    private static Sprite[] arrowSprites;
    private boolean scrolling;
    private static Image logoImage;
    private byte logoStep;
    private int scrollOffset;
    private boolean scrollDone;
    private String[][] tableTexts;
    private String[][] tableTitles;
    private static Sprite[] panelSprites;
    private byte[] panelLayout;
    private static Sprite[] buttonSprites;
    private int[] buttonStates;
    private short[] buttonPositions;
    private int[][] gridCells;
    private short gridX;
    private short gridY;
    private short gridSize;
    private short[] gridRowsA;
    private short gridColumns;
    private short gridRows;
    private short[] gridRowsB;
    private boolean gridDirty;
    private short dragStartX;
    private short dragStartY;
    private short dragEndX;
    private short dragEndY;
    private short[] dragPath;
    private MidiPlayer soundPlayer;
    private byte[] soundData;
    private static Sprite[] bgSprites;
    private short[] frameOrder;
    private byte frameStep;
    private short animTime;
    private short animLength;
    private boolean animLooping;
    private byte animMode;
    private int targetX;
    private int targetY;
    private int speedX;
    private int speedY;
    private String statusText;
    private String[] menuLabels;
    private Byte[] menuCommands;
    private byte[] commandBytes;
    private boolean commandsReady;
    private static int globalCounter;
    private static int globalIndex = 0;
    private static boolean optionScrollForward = true;
    private static String inputText;
    private static String inputBuffer = "";
    private static char[] inputChars;
    private static Sprite[] keySprites;
    private static Sprite[] fontSprites;
    private byte[] keyMap;
    private byte[] keyStates;
    private boolean[] keysDown;
    private boolean[] keysPressed;
    private byte[] unlockData;
    private boolean[] unlocked;
    private static Sprite[] starSprites;
    private static Sprite[] medalSprites;
    private static Sprite[] badgeSprites;
    private int totalScore;
    private int matchMode;
    private int dialRight;
    private int dialValue;
    private int dialTarget;
    private int dialSpeed;
    private int dialAngle;
    private int dialStep;
    private int[] dialMarks;
    private int[] dialLimits;
    private int meterValue;
    private int meterMax;
    private int meterMin;
    private int meterStep;
    private short meterPhase;
    private int roundCount;
    private int roundIndex;
    private int roundScore;
    private int roundBonus;
    private int roundTime;
    private int roundLimit;
    private int roundTarget;
    private int roundStart;
    private int roundEnd;
    private boolean roundOver;
    private int effectX;
    private int effectY;
    private int effectWidth;
    private int effectHeight;
    private int effectFrame;
    private int effectCount;
    private boolean effectActive;
    private int resultX;
    private int resultY;
    private int resultScore;
    private int resultBest;
    private int resultRank;
    private int resultStep;
    private int resultDelayTicks;
    private int resultFrame;
    private int bonusX;
    private int bonusY;
    private int bonusValue;
    private int spreadStep;
    private int bonusFrame;
    private int bonusCount;
    private int bonusTotal;
    private long roundStartTime;
    private long roundEndTime;
    private int[] highScores;
    private int hudX;
    private int hudY;
    private int hudWidth;
    private int hudHeight;
    private int hudScore;
    private int hudLevel;
    private int hudLives;
    private int hudTime;
    private boolean hudVisible;
    private boolean hudBlink;
    private boolean hudChanged;
    private boolean hudLocked;
    private TextPanel infoPanel;
    private TextPanel helpPanel;
    private TextPanel aboutPanel;
    private TextPanel confirmPanel;
    private int[] panelColors;
    private boolean panelOpen;
    private boolean panelClosing;
    private int panelStep;
    private long blinkTime;
    private long tickTime;
    private long idleTime;
    private int idleTicks;
    private boolean idle;
    private boolean waitingForKey;
    private boolean keyConsumed;
    private boolean[] optionFlags;
    private int listX;
    private short                  listY;
    private int listTop;
    private int listSelection;
    private static Sprite[] ballSprites;
    private static Sprite[] playerSprites;
    private static Sprite[] enemySprites;
    private static Sprite[] itemSprites;
    private static Sprite[] effectSprites;
    private static Sprite[] numberSprites;
    private static Sprite[] labelSprites;
    private static Sprite[] frameSprites;
    private static Sprite[] tileSprites;
    private int tileX;
    private int tileY;
    private int tileWidth;
    private int tileHeight;
    private int tileCount;
    private int tileIndex;
    private int tileOffset;
    private boolean tilesReady;
    private int spinValue;
    private int spinSpeed;
    private int spinTarget;
    private boolean spinning;
    private boolean spinStopping;
    private boolean spinDone;
    private String resultText;
    private int textX;
    private int textY;
    private int textWidth;
    private boolean textScrolling;
    private int scrollX;
    private int scrollY;
    private int scrollSpeed;
    private int scrollLength;
    private int scrollStep;
    private int scrollDelay;
    private byte[] scrollData;
    private int bufferLength;
    private boolean bufferFull;
    private int bufferIndex;
    private byte[] buffer;
    private int tableRow0 = 0;
    private int tableRow1 = 1;
    private int tableRow2 = 2;
    private int tableRow3 = 3;
    private int tableRow4 = 4;
    private int tableRow5 = 5;
    private int tableRow6 = 6;
    private int tableRow7 = 7;
    private int tableRow8 = 8;
    private int tableRow9 = 9;
    private int tableRow10 = 10;
    private int tableRow11 = 11;
    private int[][] tableRows = new int[12][6];
    private int tableCol0 = 0;
    private int tableCol1 = 1;
    private int moveCount;
    private int moveLimit;
    private int moveIndex;
    private int moveX;
    private int moveY;
    private int moveDelay;
    private int moveTicks;
    private int moveDirection;
    private int moveSpeed;
    private int moveStep;
    private boolean moving;
    private int pieceX;
    private int pieceY;
    private int pieceType;
    private int pieceRotation;
    private int pieceColor;
    private int nextPieceType;
    private int nextPieceColor;
    private int dropTicks;
    private int dropDelay;
    private int dropSpeed;
    private boolean dropping;
    private int linesCleared = 0;
    private GameObject leftObject;
    private GameObject rightObject;
    private short markerX;
    private short markerY;
    private short markerSize;
    private short[] markerPath;
    /**
     * Target rectangle of gameBoard in menuState 104, and per-frame steps in 8.8 fixed point (256
     * equals one pixel).
     */
    private int boxX;
    private int boxY;
    private short boxWidth;
    private short boxHeight;
    private short boxColor;
    private short boxBorder;
    private byte boxStyle;
    private short boxOffsetX;
    private short boxOffsetY;
    private boolean[] levelFlags = new boolean[10];
   
    /**
     * random and menu are created before the instance is published, and state 24 then runs at
     * once, so construction also does all first-start setup.
     */
    public GameScreen(MIDlet m) {
        super(m);
        random = new Random();
        menu = new TextPanel();
        instance = this;
        setScreenState(24);
    }
    public final void handleAppEvent(int ev) {
        if (ev==0) {
            // Codes 0 and 2 both restart frame timing from now, with a zero timer and frameSkipped
            // cleared.
            lastFrameTime = System.currentTimeMillis();
            frameTimer = 0;
            frameSkipped = false;
        } else if (ev==1) {
            // Code 1 acts only while the screen is in state 10.
            if (screenState == 10) {
                checkPause(true);
            }
        } else if (ev==2) {
            lastFrameTime = System.currentTimeMillis();
            frameTimer = 0;
            frameSkipped = false;
            // Code 2 also clears flags, but only in state 10.
            if (screenState == 10) {resetFlags();}
        } else if (ev==5) {
            // Code 5 restarts track 0 only in state 0 or 12, only when soundOn is set and only
            // in mode 1.
            if ((screenState == 0 || screenState == 12) && soundOn && loadedMode == 1) {
                playFirstTrack(0);
            }
        }
        // Runs for every code, after the local handling above.
        super.handleAppEvent(ev);
    }
    /**
     * stateTicks and screenState are assigned before the switch, so a redirect overwrites them
     * with the final state. For example, setScreenState(0) while loadedMode is 2 ends with
     * screenState 20 and stateTicks 0.
     */
    private void setScreenState(int state) {
        stateTicks = 0;
        screenState = state;
        switch (state) {
case 0:
 {
    // State 0 drops the banner and clears startupSplash before it checks the mode.
    banner = null;
    startupSplash = false;
    if (loadedMode != 1) {
        setScreenState(20);
        return;
    }
    // State 24 sets soundPromptPending, so after first start this reset is skipped even if soundOn is
    // later set.
    if (!soundPromptPending && soundOn) {
        playFirstTrack(0);
    }
    // If ensureRecord returns false for record 11, control goes to state 15. Otherwise the record is
    // discarded and state 0 is entered.
    if (!BaseCanvas.ensureRecord(11, new byte[400])) {
        setScreenState(15);
        return;
    }
    discardRecord(11);
    enterState(0);
    return;
}
case 3:
 {
    // The six labels and the six command bytes below are added in matching order, so the label for
    // text 85 pairs with command 1 and the label for text 87 pairs with command 0. The one Vector
    // is emptied between the two lists.
    Vector labels = new Vector();
    labels.addElement(getText(85));
    labels.addElement(getText(88));
    labels.addElement(getText(89));
    labels.addElement(getText(86));
    labels.addElement(getText(185));
    labels.addElement(getText(87));
    menuLabels = new String[labels.size()];
    labels.copyInto(menuLabels);
    labels.removeAllElements();
    
    labels.addElement(new Byte((byte) 1));
    labels.addElement(new Byte((byte) 2));
    labels.addElement(new Byte((byte) 3));
    labels.addElement(new Byte((byte) 4));
    labels.addElement(new Byte((byte) 5));
    labels.addElement(new Byte((byte) 0));
    menuCommands = new Byte[labels.size()];
    labels.copyInto(menuCommands);
    labels.removeAllElements();
    // Records that the options list belongs to state 3.
    menuId = state;
    
    setText("OK", null, null, false);
    
    // options list is centred horizontally on the 132 pixel wide screen
    int left = 132 - bgSprites[0].width >> 1;
    optionsShown = true;
    // Snapshot of themeIndex taken when the options open, kept separately from the live value.
    savedTheme = themeIndex;
    // Subtraction binds tighter than the shift, so with a bgSprites[0].width of 100, left is (132 -
    // 100) >> 1 = 16. The list starts at y 105.
    setOptions(left, 105, menuLabels, menuCommands);
    menuLabels = null; menuCommands = null;
    return;
}
case 10:
 {
    // menu is nulled before the mode check, so a redirect to 19 also leaves it null.
    super.overlay = null;
    menu = null;
    if (loadedMode != 2) {
        setScreenState(19);
        return;
    }
    break;
}
case 12:
 {
    // savedLeftText takes leftText and savedRightText takes rightText before the confirmation panel is
    // shown.
    savedLeftText = leftText;
    savedRightText = rightText;
    if (menu==null) {
        menu = new TextPanel();
    }
    
    
    // Places the 88-pixel panel 3 pixels above the footer on the 176-pixel-high screen. For
    // example, with footerHeight 20 the offset is 176 - 20 - 3 - 88 = 65.
    short ofs = (short) (176 - footerHeight - 3 - 88);
    // When lastState is 20, the panel sits at a fixed y of 44 instead.
    if (lastState == 20) {
        ofs = 44;
    }
    
    // x 6 with width 120 leaves 6 pixels on each side of the 132-pixel width.
    menu.setup(6, ofs, 120, 88, getText(57), 1, getText(33), 1, 0, (byte) 0, 2, true, true);
    menu.setSoftKeys(getText(34), getText(35));
    return;
}
case 15:
 {
    // Uses the same placement above the footer as state 12, and only the right-hand soft label is
    // set.
    short ofs = (short) (176 - footerHeight - 3 - 88);
    String cmd = getText(183);

    if (menu==null) {
        menu = new TextPanel();
    }
    menu.setup(6, ofs, 120, 88, cmd, 1, 0, (byte) 0, 2, false, true);
    setText(null, null, getText(17), false);
    return;
}
case 19:
 {
    // Both timers go back to -1, the same value their field initialisers give.
    trialTick = -1L;
    trialTime = -1L;
    if (splashSprite==null) {
        setupMenu(state);
    }
    // Leaving mode 1 releases soundPlayer before loadedMode becomes 2.
    if (loadedMode == 1) {
        soundPlayer.shutdown();
        
    }
    // matchMode keeps the gameMode value held when state 19 is entered.
    matchMode = gameMode;
    loadedMode = 2;
    setState(state);
    
    setText(null, null, null, false);
    return;
}
case 20:
 {
    // Mirrors state 19: leaving mode 2 releases soundPlayer, then mode 1 starts with initStep at
    // zero.
    if (loadedMode==2) {
        soundPlayer.shutdown();
    }
    if (splashSprite==null) {
        setupMenu(state);
    }
    loadedMode = 1;
    initStep = 0;
    return;
}
case 22:
 {
    startupSplash = true;
    pauseTimer = 0;
    // Only the first sprite of packs 2051 and 2049 is kept; splashSprite being non-null later stops
    // states 19 and 20 from calling setupMenu.
    splashSprite = loadSprites(2051)[0];
    banner = loadSprites(2049)[0];
    return;
}
case 23:
 {
    // States 23 and 33 both start a pause by clearing an image, resetting pauseTimer and storing the
    // start time in pauseStart.
    logo = null;
    pauseTimer = 0;
    pauseStart = System.currentTimeMillis();
    return;
}

case 24:
 {
    // first start: storage, records and shared resources
    BaseCanvas.initRecord(0);
    // 24 * 256 = 6144 is passed to reserve.
    reserve(24 * 256);
    themeIndex = 1;
    // The one-byte buffer holds 1 when passed to ensureRecord, then holds themeIndex, which is also 1,
    // before clearStatistics.
    byte[] flag = new byte[1];
    flag[0] = 1;
    BaseCanvas.ensureRecord(0, flag);
    flag[0] = (byte)themeIndex;
    clearStatistics();
    
    
    // Mode flags for first start; soundPromptPending later makes state 0 skip playFirstTrack.
    soundOn = false;
    soundPromptPending = true;
    BaseCanvas.initRecord(0);
    colorShifts = new short[5][3];
    colorTable = new short[10][5];
    // 8 * 256 + 2 = 2050 is the progress sprite pack, and 8 * 256 = 2048 is loaded, cached and
    // started in animation slot 9.
    progressFrames = loadSprites(8 * 256 + 2);
    loadAnimation(8 * 256);
    setPackCached(8 * 256, true);
    startAnimation(9, 8 * 256, 0);
    int[] dest = new int[4];
    // measureSprites fills dest; only elements 2 and 3 are kept, as progressWidth and progressHeight.
    measureSprites(progressFrames, 8 * 256, 0, 0, dest);
    progressWidth = (short) dest[2]; progressHeight = (short) dest[3];    
    Assets.init();
    // Setup always ends in state 34, which only resets initStep.
    setScreenState(34);
    return;
}
case 27:
 {

    short h = bgSprites[0].height;
    // The panel height comes from bgSprites[0].height and it is placed 3 pixels above the footer. x
    // 13 with width 106 leaves 13 pixels on each side of 132.
    int ofs = 176 - footerHeight - h - 3;
    if (menu==null) {
        menu = new TextPanel();
    }    

    setText(getText(34), null, getText(35), false);
    menu.setup(13, ofs, 106, h, getText(167), 1, 0, (byte) 0, 3, true, true);
    menu.setSoftKeys(getText(34), getText(35));
    return;
}
case 33:
 {
    // Unlike state 23, state 33 clears splashSprite, so a later state 19 or 20 calls setupMenu again.
    splashSprite = null;
    pauseTimer = 0;
    pauseStart = System.currentTimeMillis();
    return;
}
case 34:
 initStep = 0;
 return;
// Any other state only records the state number and resets stateTicks.
default:
 break;
        }
    }
    /**
     * -1 marks these timers as unset; state 19 puts both back to -1.
     */
    private long trialTime = -1L;
    private long trialTick = -1L;

    /*
     * Runs one tick of a J2ME canvas state machine: a timing gate, global handling of key state 16,
     * then a switch on screenState. The branches drive the menu pages (screen 0, chosen by menuId), a
     * theme picker, the in-game round (screen 10, chosen by menuState), confirm and error screens,
     * timed waits, and loaders that do one resource step per call. All progress lives in fields shared
     * across calls, and branches move on through enterState, setState or setScreenState. In a round,
     * left and right dial values are set and compared against answer. Whichever target is closer is
     * posed as the winner.
     */

    /**
     * Every screen's progress is kept in fields because runFrame returns after each tick and the next
     * call carries on from there. The static sprite arrays are shared through the class. Branches that
     * leave a screen null them, so the staged loaders in screens 19 and 34 must run again before those
     * sprites are drawn. The public static instance is what the round logic uses to reach getText.
     */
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
    public static Sprite[] cornerSprites;
    private int elapsedTotal;
    private short frameInterval;
    /**
     * Set after the stored records are cleared on page 17; while set, starting a single game goes
     * through page 13 first, and a confirmed selection on page 8 clears it.
     */
    private boolean rebuildPending;
    /**
     * When true, screens skip reading and dispatching the key state, so actionPressed and
     * backPressed keep whatever values they already had.
     */
    public boolean skipStateUpdate;
    private boolean skipSave;
    /**
     * Input latches read by every branch; most handlers call reset() right after acting on them so
     * one press is handled once.
     */
    public boolean actionPressed;
    public boolean backPressed;
    /**
     * Decides where pages lead after a confirm: the theme page goes to the parent page when it is
     * 1, and the selection page returns to the menu when it is 0 and otherwise starts the game.
     */
    private int previousState;
    private int restoreCommand;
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
    private static short[] defaultXs;
    private static short[] defaultYs;
    private static short[] altXs;
    private static short[] altYs;
    /**
     * Holds the last result of the blinking updateAnimation call on page 8; while false, the next frame
     * issues a new startAnimation.
     */
    private boolean blinkRunning;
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
    private static Sprite logoSprite;
    /**
     * optionCommands[optionIndex] is the value the menu pages switch on once updateInput returns false.
     */
    private byte[] optionCommands;
    private byte optionIndex;
    /**
     * Set just before returning to a parent page or re-entering a page after a back or leave.
     */
    private boolean restoreSelection;
    /**
     * When set, a page is left at once on its next tick: for its parent, for page 0, or for
     * confirm screen 12, depending on the page.
     */
    private boolean hideOptions;
    private static Sprite[] backdropAnimSprites;
    private static Image backdropImage;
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
    private String[][] rowTitles;
    private String[][] rowDetails;
    private static Sprite[] overlaySprites;
    private int[] itemCounts;
    private short[] itemHeights;
    private int[][] rowThresholds;
    /**
     * Scroll position on page 11, kept so firstVisibleRow + shownRows never exceeds 6.
     */
    private short firstVisibleRow;
    private short shownRows;
    private short rowsPerView;
    private short[] rowOffsets;
    private boolean showScrollBar;
    private short scrollBarHeight;
    private short scrollThumbHeight;
    private short scrollThumbY;
    private boolean hasContestant;
    /**
     * Value from 1 to 6 cycled by page 5, wrapping at both ends.
     */
    private byte helpPageNumber;
    private byte[] recordData;
    private static Sprite[] leftBarSprites;
    private static Sprite[] rightBarSprites;
    private byte[] channelType;
    private byte[] channelValue;
    private boolean[] channelBusy;
    private boolean[] channelPending;
    private byte[] channelDelay;
    private boolean[] channelIdle;
    /**
     * Copies of animPhase and menuState stored before the pause menu opens; restored when that
     * menu closes without a choice.
     */
    private int pausedAnimPhase;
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
    private int stepSize;
    /**
     * Dial values by index: 0 drives leftDialY, 1 rightDialY, 2 centerDialY, each through baseY -
     * rowOffset(value).
     */
    private int[] dialValues;
    private int[] previousDialValues;
    private int dialY;
    private int baseY;
    /**
     * Limits used when the center dial bounces at stage 10: a bounce that would land at or past
     * one of them is sent to the other side of answer.
     */
    private int lowBound;
    private int highBound;
    /**
     * Grown in menuState 110 after animPhase passes 8: spreadStep grows by 8 each frame and is
     * added to both totals, so the totals grow quadratically.
     */
    private int spreadX;
    private int spreadY;
    private boolean animating;
    private int shownDialY;
    private int leftDialY;
    private int rightDialY;
    private boolean highlight;
    private int centerDialY;
    private int barWidth;
    private int roundType;
    /**
     * Values the left and right dials were committed at, and the value the right dial or the
     * center dial is steering toward.
     */
    private int leftGuess;
    private int rightGuess;
    private int aiAnswer;
    private int guessSpread;
    private int pausedMenuState;
    /**
     * Countdown reset to 10 at each turn change. It loses one per 1500 ms of idle roundType 101 or 3;
     * at 0, with roundType 101, the turn is committed by forcing keyState.
     */
    private int attemptsLeft;
    private long now;
    private long lastAnswerMs;
    /**
     * Per-dial marks; digitOffsets[2] becomes 1 the first time the center dial settles on a snapped
     * value.
     */
    private int[] digitOffsets;
    /**
     * Set to a quarter of the first marker sprite's height whenever the center dial is sent to its
     * final value.
     */
    private int baseSpeed;
    private boolean helpShown;
    private boolean panelShown;
    private boolean dialogScrolling;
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
    private int[] dialAcceleration;
    /**
     * Set when a dial value has been committed and the commit still has to be acted on; cleared by
     * the branch that acts on it.
     */
    private boolean guessCommitted;
    /**
     * Set at stage 9 when answer falls within barWidth below leftGuess; the center dial is then
     * aimed at that bar's middle.
     */
    private boolean snapped;
    /**
     * Seconds of play, incremented once per 1000 ms in menuState 10 and saved under key 24 when
     * leaving.
     */
    private int playSeconds;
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
    private boolean resumedGame;
    /**
     * Flags for tips; some make the round branch show a tip instead of continuing, others are set
     * before showing one.
     */
    private boolean[] hintFlags;
    private static Sprite[] glyphSprites;
    private static Sprite[] cursorSprites;
    private static Sprite[] borderSprites;
    private static Sprite[] backdropSprites;
    private static Sprite[] knobSprites;
    private static Sprite[] bulletSprites;
    /**
     * Pixels of dial slide still to run in menuState 100, consumed at most 16 per frame.
     */
    private int pendingSlide;
    private int selectedMode;
    private int leftWins;
    private int rightWins;
    private boolean leftEffect;
    private boolean rightEffect;
    private boolean centerEffect;
    private int winStreak;
    private int closeGuessStreak;
    private int waitSeconds;
    private boolean borderAnimating;
    private int questionCount;
    private boolean useBuiltInQuestions;
    /**
     * Phase of menuState 100: 1 slides dialY up and then arms the second slide, 2 slides down and
     * then enters nextState.
     */
    private int slidePhase;
    private byte[] statsRecord;
    private int winnerPose;
    private int loserPose;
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
    private ItemSelector pauseSelector;
    private ItemSelector actionSelect;
    /**
     * Chart of tip 4; the tip closes once outlinedColumns reaches columnHeights.length.
     */
    private short[] columnHeights;
    private short outlinedColumns;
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
        // frameSkipped is true while the total is still within frameInterval; that call is skipped
        // entirely.
        this.frameSkipped = this.frameTimer <= this.frameInterval;
        this.lastFrameTime = System.currentTimeMillis();
        if (!this.frameSkipped) {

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
                        // checkPause(true).
                        if (this.menuState != 21 && this.menuState != 12 && this.menuState != 0) {
                            this.checkPause(true);
                        } else {
                            this.backPressed = true;
                        }
                    } else if ((this.screenState == 20 && this.startupSplash)
                            || 22 == this.screenState
                            || 23 == this.screenState
                            || 33 == this.screenState) {
                        // On the startup splash, the timed waits 22, 23 and 33 send handleAppEvent(3),
                        // the same event screen 12 sends when its panel is accepted.
                        handleAppEvent(3);
                    } else {
                        // Unless loadedMode is 1, every other screen goes to the confirm screen and
                        // skips the rest of this tick.
                        if (GameScreen.loadedMode != 1) {
                            setScreenState(12);
                            return;
                        }
                        // Pages 0 and 27 have no parent to go to; for the rest, parentState
                        // returns a page, or a negative value when there is none, which also ends
                        // at screen 12.
                        if (this.menuId != 0 && this.menuId != 27) {
                            int parentPage;
                            if ((parentPage = parentState(this.menuId)) > -1) {
                                this.restoreSelection = true;
                                enterState(parentPage);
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
                        this.latchKeys(this.keyState);
                    }

                    // animPhase counts ticks on screen 0; the transition page 6 and the teardown
                    // page 10 wait on it.
                    this.animPhase++;
                    updateAnimation(12, frameTime());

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
                                this.hideOptions = false;
                                this.lastState = this.screenState;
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
                            switch (this.optionCommands[this.optionIndex]) {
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
                                    // The help page always opens at page 1 from the menu; page 5
                                    // then cycles it.
                                    this.helpPageNumber = 1;
                                    this.nextState = 5;
                                    this.enterState(6);
                                    return;
                                case 8:
                                    this.enterState(8);
                                    return;
                                case 12:
                                    this.lastState = this.screenState;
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
                            // When hideOptions is set, this page is left for its parent on its
                            // next tick instead of acting on the menu.
                            if (this.hideOptions) {
                                this.hideOptions = false;
                                this.restoreSelection = true;
                                this.enterState(parentState(this.menuId));
                                return;
                            }
                            switch (this.optionCommands[this.optionIndex]) {
                                case 0:
                                    // Turning the option on plays track 0 and shows text 46;
                                    // turning it off stops the player and shows text 47; the flag
                                    // flips after the label is set.
                                    if (!this.soundOn) {
                                        playFirstTrack(0);
                                        setOptionLabel(0, getText(46));
                                    } else {
                                        this.soundPlayer.stop();
                                        setOptionLabel(0, getText(47));
                                    }
                                    this.soundOn = !this.soundOn;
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
                            if (this.hideOptions) {
                                this.hideOptions = false;
                                // Back returns to the top page with the play entry (command 2)
                                // highlighted.
                                this.restoreCommand = 2;
                                this.restoreSelection = true;
                                this.enterState(0);
                                return;
                            }
                            switch (this.optionCommands[this.optionIndex]) {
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
                                    this.soundPlayer.stop();
                                    setText(null, null, null, true);
                                    randomizeChoice(true);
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

                            if (this.hideOptions) {
                                this.hideOptions = false;
                                this.restoreSelection = true;
                                this.enterState(parentState(this.menuId));
                                return;
                            }

                            // Becomes true only when the chosen theme differs from the current
                            // one, so picking the active theme writes nothing.
                            boolean themeChanged = false;

                            switch (this.optionCommands[this.optionIndex]) {
                                // Each theme stops the music with playMusic(-1) before starting
                                // its own track, so two tracks never overlap.
                                case 0:
                                    if (this.themeIndex != 0) {
                                        playMusic(-1);
                                        playMusic(6146);
                                        this.themeIndex = 0;
                                        themeChanged = true;
                                    }
                                    break;
                                case 1:
                                    if (this.themeIndex != 1) {
                                        playMusic(-1);
                                        playMusic(6144);
                                        this.themeIndex = 1;
                                        themeChanged = true;
                                    }
                                    break;
                                case 2:
                                    if (this.themeIndex != 2) {
                                        playMusic(-1);
                                        playMusic(6148);
                                        this.themeIndex = 2;
                                        themeChanged = true;
                                    }
                                    break;
                                case 3:
                                    if (this.themeIndex != 3) {
                                        playMusic(-1);
                                        playMusic(6147);
                                        this.themeIndex = 3;
                                        themeChanged = true;
                                    }
                                    break;
                                case 4:
                                    if (this.themeIndex != 4) {
                                        playMusic(-1);
                                        playMusic(6145);
                                        this.themeIndex = 4;
                                        themeChanged = true;
                                    }
                                    break;
                                case 5:
                                    if (this.themeIndex != 5) {
                                        playMusic(-1);
                                        playMusic(6149);
                                        this.themeIndex = 5;
                                        themeChanged = true;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // The one-byte theme index is stored as record 10. A failed write goes
                            // to error screen 15 and leaves recordData set.
                            if (themeChanged) {
                                this.recordData = new byte[1];
                                this.recordData[0] = (byte) this.themeIndex;
                                if (!BaseCanvas.writeRecord(10, this.recordData)) {
                                    this.setScreenState(15);
                                    return;
                                }
                                this.recordData = null;
                            }
                            // With previousState 1 the page returns to its parent; otherwise confirm page
                            // 27 follows.
                            if (this.previousState == 1) {
                                this.restoreSelection = true;
                                this.enterState(parentState(this.menuId));
                                return;
                            }
                            this.enterState(27);
                            return;
                        }
                        case 4:
                            break;
                        case 5:
                            // Reads the keyState sampled this tick. 4 or 1048576 lowers the page
                            // and 32 or 4194304 raises it, wrapping 1 to 6 and 6 to 1. Each change
                            // replays transition 6 back into this page.
                            switch (this.keyState) {
                                case 4:
                                case 1048576:
                                    reset();
                                    if (this.helpPageNumber > 1) {
                                        this.helpPageNumber--;
                                    } else {
                                        this.helpPageNumber = 6;
                                    }
                                    this.nextState = 5;
                                    this.enterState(6);
                                    return;
                                case 32:
                                case 4194304:
                                    reset();
                                    if (this.helpPageNumber < 6) {
                                        this.helpPageNumber++;
                                    } else {
                                        this.helpPageNumber = 1;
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
                            this.cursor.handleKey();
                            boolean valueChanged = false;
                            // cursor.selected is the row being edited; rows 0 to 7 each keep a
                            // value in cursorPos.
                            this.cursorIndex = this.cursor.selected;

                            // Key state 2 or 20 steps the row's value down, wrapping from 0 to the
                            // top. With a limit of 4, value 0 becomes 3.
                            if (isKeyPressed(LEFT) || isKeyPressed(20)) {
                                if (this.cursorPos[this.cursorIndex] > 0) {
                                    this.cursorPos[this.cursorIndex] = (byte) (this.cursorPos[this.cursorIndex] - 1);
                                } else {
                                    this.cursorPos[this.cursorIndex] = (byte) (this.cursorLimits[this.cursorIndex] - 1);
                                }
                                valueChanged = true;
                                reset();
                            } else if (isKeyPressed(FIRE) || isKeyPressed(21) || isKeyPressed(RIGHT)
                                    || isKeyPressed(22)) {
                                // Key state 8, 21, 5 or 22 steps the value up, wrapping from the
                                // last value (limit - 1) back to 0.
                                if (this.cursorPos[this.cursorIndex] < this.cursorLimits[this.cursorIndex] - 1) {
                                    this.cursorPos[this.cursorIndex] = (byte) (this.cursorPos[this.cursorIndex] + 1);
                                } else {
                                    this.cursorPos[this.cursorIndex] = 0;
                                }
                                valueChanged = true;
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
                                    this.blinkRunning = false;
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
                                        randomizeChoice(false);
                                        cells = buildFrames(this.cursorPos[0], this.cursorPos[2], this.cursorPos[3], this.cursorPos[4], this.cursorPos[5], this.cursorPos[1], this.cursorPos[6]);
                                        for (int i = 0; i < this.cursorPos.length; i++) {
                                            this.lastCursorPos[i] = this.cursorPos[i];
                                        }
                                        this.blinkRunning = false;
                                        this.blinkPhase = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // After any change, cells are repositioned from the layout arrays
                            // chosen by cursorPos[0]; the arrays must be at least as long as
                            // cells.
                            if (valueChanged) {
                                short[] xArray = this.cursorPos[0] == 0 ? defaultXs : altXs;
                                short[] yArray = this.cursorPos[0] == 0 ? defaultYs : altYs;
                                for (int i = 0; i < cells.length; i++) {
                                    cells[i].x = xArray[i];
                                    cells[i].y = yArray[i];
                                }
                            }

                            // The preview blinks with animation 4 for layout 0 and 5 for the other
                            // layout, using frame 0 most of the time and a random frame from
                            // randomAbs(31) when blinkPhase reaches 10.
                            if (this.cursorPos[0] == 0) {
                                if (!this.blinkRunning) {
                                    if (this.blinkPhase < 10) {
                                        this.blinkPhase = (byte) (this.blinkPhase + 1);
                                        startAnimation(4, 13312, 0);
                                    } else {
                                        startAnimation(4, 13312, randomAbs(31));
                                        this.blinkPhase = 0;
                                    }
                                }
                                this.blinkRunning = updateAnimation(4, 480);
                            } else {
                                if (!this.blinkRunning) {
                                    if (this.blinkPhase < 10) {
                                        this.blinkPhase = (byte) (this.blinkPhase + 1);
                                        startAnimation(5, 13313, 0);
                                    } else {
                                        startAnimation(5, 13313, randomAbs(31));
                                        this.blinkPhase = 0;
                                    }
                                }
                                this.blinkRunning = updateAnimation(5, 480);
                            }

                            // A confirm needs actionPressed while keyState is neither 256 nor
                            // 2097152. Any failed saveChoice save goes to error screen 15.
                            if (this.keyState != 256 && this.keyState != 2097152 && this.actionPressed) {
                                this.reset();
                                // In gameMode 3, outside the first turn, the page runs twice:
                                // player 0's choice is saved as slot 3, then the page re-enters
                                // for player 1. Player 1's choice is saved as slot 4 and the game
                                // starts.
                                if (this.gameMode == 3 && this.previousState != 0) {
                                    if (this.currentPlayer == 0) {
                                        if (!saveChoice((byte) 3)) {
                                            this.setScreenState(15);
                                            return;
                                        }
                                        this.currentPlayer = 1;
                                        this.enterState(8);
                                        return;
                                    }
                                    if (!saveChoice((byte) 4)) {
                                        this.setScreenState(15);
                                        return;
                                    }
                                    this.currentPlayer = 0;
                                } else {
                                    // Otherwise the choice is saved as slot 2, which the loader
                                    // later reads as buildSpritesFor(2, 0); in previousState 0 this only
                                    // returns to the top page.
                                    if (!saveChoice((byte) 2)) {
                                        this.setScreenState(15);
                                        return;
                                    }
                                    randomizeChoice(true);
                                    this.rebuildPending = false;
                                    this.hasContestant = true;
                                    if (this.previousState == 0) {
                                        this.enterState(0);
                                        return;
                                    }
                                }
                                // Starting a game: music stops, text clears, and page 10 frees the
                                // menu assets before switching to screen 10.
                                this.soundPlayer.stop();
                                setText(null, null, null, true);
                                this.enterState(10);
                                return;
                            }
                            // On back, previousState 0 goes to the parent page. Otherwise page 2 reopens:
                            // on command 3 with player 0 reset in gameMode 3, on command 0 in other modes.
                            if (this.backPressed) {
                                this.reset();
                                this.restoreSelection = true;
                                if (this.previousState == 0) {
                                    this.enterState(parentState(this.menuId));
                                    return;
                                }
                                if (this.gameMode == 3 && this.previousState != 0) {
                                    this.restoreCommand = 3;
                                    this.currentPlayer = 0;
                                } else {
                                    this.restoreCommand = 0;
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
                                defaultXs = null;
                                defaultYs = null;
                                altXs = null;
                                altYs = null;
                                this.rowTitles = null;
                                this.rowDetails = null;
                                this.rowThresholds = null;
                                backgroundImage = null;
                                logoSprite = null;
                                backdropAnimSprites = null;
                                iconSprites = null;
                                this.nameImage = null;
                                bgSprites = null;
                                backdropImage = null;
                                this.soundPlayer.unload(0);
                                this.setScreenState(10);
                                return;
                            }
                            return;
                        case 11: {
                            // Scrolling page: firstVisibleRow is the first visible row and shownRows the
                            // rows shown. Key state 2 or 262144 scrolls up, 64 or 16777216 scrolls
                            // down, and left or right keys switch to page 14 through transition 6.
                            this.menu.update();

                            boolean moveThumb = false;
                            if (this.backPressed) {
                                // Back drops this page's tables and returns to page 0 by assigning
                                // menuId directly, so no transition runs.
                                this.rowTitles = null;
                                this.rowDetails = null;
                                this.itemHeights = null;
                                this.rowOffsets = null;
                                this.itemCounts = null;
                                this.rowThresholds = null;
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
                                        if (this.firstVisibleRow > 0) {
                                            this.firstVisibleRow = (short) (this.firstVisibleRow - 1);
                                            // shownRows is the smaller of rowsPerView and the 6 - firstVisibleRow
                                            // rows from firstVisibleRow on; with firstVisibleRow 2 and rowsPerView 4 it is 4.
                                            this.shownRows = (6 - this.firstVisibleRow) >= this.rowsPerView ? this.rowsPerView
                                                    : (short) (6 - this.firstVisibleRow);
                                            if (this.showScrollBar) {
                                                moveThumb = true;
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
                                        // Scrolling down stops once firstVisibleRow + shownRows reaches 6,
                                        // so the last row stays visible.
                                        if (this.firstVisibleRow + this.shownRows < 6) {
                                            this.firstVisibleRow = (short) (this.firstVisibleRow + 1);
                                            this.shownRows = (6 - this.firstVisibleRow) >= this.rowsPerView ? this.rowsPerView
                                                    : (short) (6 - this.firstVisibleRow);
                                            if (this.showScrollBar) {
                                                moveThumb = true;
                                            }
                                        }
                                        resetKeys();
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // scrollThumbY is only moved when showScrollBar is set. At the bottom position
                            // it sits one pixel above the last full row, at 0 it sits 3 pixels
                            // below innerTop, and in between it is firstVisibleRow * scrollThumbHeight from
                            // innerTop.
                            if (moveThumb) {
                                if (this.firstVisibleRow == 6 - this.shownRows) {
                                    this.scrollThumbY = (short) (this.menu.innerTop
                                            + this.scrollBarHeight - this.scrollThumbHeight - 1);
                                } else if (this.firstVisibleRow == 0) {
                                    this.scrollThumbY = (short) (this.menu.innerTop + 3);
                                } else {
                                    this.scrollThumbY = (short) (this.menu.innerTop
                                            + this.firstVisibleRow * this.scrollThumbHeight);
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
                                this.rowTitles = null;
                                this.rowDetails = null;
                                this.itemHeights = null;
                                this.rowOffsets = null;
                                this.itemCounts = null;
                                this.rowThresholds = null;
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
                                        // Record 2 is cleared once more before clearStatistics writes,
                                        // so the saved state starts from an empty record 2.
                                        clearData(2);
                                        clearStatistics();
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
                            // Confirm for soundOn: action turns it on, back off; soundPromptPending
                            // is cleared either way. Once the panel closes, track 0 plays if
                            // it is on and page 0 opens.
                            if (this.actionPressed) {
                                this.reset();
                                this.soundOn = true;
                                this.soundPromptPending = false;
                                this.menu.hide(getText(10), getText(17));
                            } else if (this.backPressed) {
                                this.reset();
                                this.soundOn = false;
                                this.soundPromptPending = false;
                                this.menu.hide(getText(10), getText(17));
                            }
                            if (!this.menu.update()) {
                                if (this.soundOn) {
                                    playFirstTrack(0);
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
                            if (this.hideOptions) {
                                this.hideOptions = false;
                                this.enterState(0);
                                return;
                            }
                            switch (this.optionCommands[this.optionIndex]) {
                                case 0:
                                    this.soundPlayer.stop();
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
                                this.restoreSelection = true;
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
                                this.soundPlayer.stop();
                                setText(null, null, null, true);
                                randomizeChoice(true);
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
                // the menu update and, when not in previousState 1, moves to screen 27 through
                // setScreenState rather than enterState.
                case 3: {

                    if (!this.skipStateUpdate) {
                        this.keyState = getKeyState();
                        this.latchKeys(this.keyState);
                    }

                    if (updateInput()) {
                        return;
                    }

                    if (this.hideOptions) {
                        this.hideOptions = false;
                        this.restoreSelection = true;
                        this.enterState(parentState(this.menuId));
                        return;
                    }

                    boolean themeChanged = false;
                    switch (this.optionCommands[this.optionIndex]) {
                        case 0:
                            if (this.themeIndex != 0) {
                                playMusic(-1);
                                playMusic(6146);
                                this.themeIndex = 0;
                                themeChanged = true;
                            }
                            break;
                        case 1:
                            if (this.themeIndex != 1) {
                                playMusic(-1);
                                playMusic(6144);
                                this.themeIndex = 1;
                                themeChanged = true;
                            }
                            break;
                        case 2:
                            if (this.themeIndex != 2) {
                                playMusic(-1);
                                playMusic(6148);
                                this.themeIndex = 2;
                                themeChanged = true;
                            }
                            break;
                        case 3:
                            if (this.themeIndex != 3) {
                                playMusic(-1);
                                playMusic(6147);
                                this.themeIndex = 3;
                                themeChanged = true;
                            }
                            break;
                        case 4:
                            if (this.themeIndex != 4) {
                                playMusic(-1);
                                playMusic(6145);
                                this.themeIndex = 4;
                                themeChanged = true;
                            }
                            break;
                        case 5:
                            if (this.themeIndex != 5) {
                                playMusic(-1);
                                playMusic(6149);
                                this.themeIndex = 5;
                                themeChanged = true;
                            }
                            break;
                        default:
                            break;
                    }

                    if (themeChanged) {
                        this.recordData = new byte[1];
                        this.recordData[0] = (byte) this.themeIndex;
                        if (!BaseCanvas.writeRecord(10, this.recordData)) {
                            this.setScreenState(15);
                            return;
                        }
                        this.recordData = null;
                    }
                    if (this.previousState == 1) {
                        this.restoreSelection = true;
                        this.enterState(parentState(this.menuId));
                        return;
                    }
                    // Screen 27 confirms soundOn and then passes through 22 back to loader
                    // screen 20.
                    this.setScreenState(27);
                    return;
                }
                case 10:

                    if (!this.skipStateUpdate) {
                        this.keyState = getKeyState();
                        this.latchKeys(this.keyState);
                    }

                    // Every branch that ends with break gameUpdate skips the shared end-of-round
                    // tail at the bottom and goes straight to the trial clock. A plain break from
                    // the menuState switch runs that tail.
                    gameUpdate:
                    {
                        // menuState 21 is the pause menu over the game; while it opens or closes,
                        // only the music is stopped.
                        if (this.menuState == 21) {
                            boolean stillOpen = this.dialogMenu.update();

                            if (!this.dialogMenu.isOpening && !this.dialogMenu.isClosing) {
                                // A panel that closes without a choice restores the saved
                                // menuState and animPhase, so the round resumes where it stopped.
                                if (!stillOpen) {
                                    this.menuState = this.pausedMenuState;
                                    this.animPhase = this.pausedAnimPhase;
                                    this.setText(this.savedLeftText, null, this.savedRightText,
                                            false);
                                    this.resetFlags();
                                    this.soundPlayer.stop();
                                } else if (this.keyState != 256
                                        && this.keyState != 2097152
                                        && !this.actionPressed) {
                                    // With neither an action nor key 256 or 2097152, back closes
                                    // the menu and other keys move the pauseSelector selection.
                                    if (this.backPressed) {
                                        this.reset();
                                        this.soundPlayer.stop();
                                        this.dialogMenu.hide(this.savedLeftText, this.savedRightText);
                                    } else {
                                        this.pauseSelector.handleKey();
                                    }
                                } else {
                                    // Confirm acts on the highlighted entry: 0 opens the quit
                                    // confirm (or trial page 36), 1 toggles soundOn, 10 closes
                                    // the menu, and 12 opens the second quit confirm.
                                    this.reset();

                                    switch (this.pauseSelector.currentValue()) {
                                        case 0:
                                            if (GameConfig.trialMode) {
                                                this.setState(36);
                                            } else {
                                                this.dialogMenu.setText(getText(76), null);
                                                this.dialogMenu.setSoftKeys(getText(34), getText(35));
                                                this.menuState = 0;
                                            }
                                            this.soundPlayer.stop();
                                            break;
                                        case 1:
                                            if (!this.soundOn) {
                                                this.pauseSelector.setItem(1, getText(46));
                                            } else {
                                                this.soundPlayer.stop();
                                                this.pauseSelector.setItem(1, getText(47));
                                            }
                                            this.soundOn = !this.soundOn;
                                            if (this.soundOn) {
                                                playFirstTrack(0);
                                            }
                                            break;
                                        case 10:
                                            this.dialogMenu.hide(this.savedLeftText, this.savedRightText);
                                            this.soundPlayer.stop();
                                            break;
                                        case 12:
                                            this.dialogMenu.setText(getText(33), null);
                                            this.dialogMenu.setSoftKeys(getText(34), getText(35));
                                            this.soundPlayer.stop();
                                            this.menuState = 12;
                                            break;
                                        default:
                                            break;
                                    }

                                    this.pauseSelector.handleKey();
                                }
                            } else {
                                this.soundPlayer.stop();
                            }

                        } else {
                            // Normal play: animPhase and now are updated once per tick, and every
                            // later time check compares against this now.
                            this.animPhase++;

                            this.now = System.currentTimeMillis();
                            // borderAnimating holds the result of animation 18 and gates the dialog in
                            // menuState 110.
                            this.borderAnimating = updateAnimation(18, 300);
                            updateAnimation(15, 300);
                            updateAnimation(19, 300);
                            // Each effect flag is refreshed only while it is set; once
                            // updateEffect returns false, the flag stays false until something
                            // sets it again.
                            if (this.leftEffect) {
                                this.leftEffect = updateEffect(0);
                            }
                            if (this.rightEffect) {
                                this.rightEffect = updateEffect(1);
                            }
                            if (this.centerEffect) {
                                this.centerEffect = updateEffect(2);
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
                                            this.dialogMenu.setText("", null);
                                            this.setText(getText(10), null,
                                                    getText(14), false);
                                            this.menuState = 21;
                                        }
                                        break gameUpdate;
                                    }
                                    this.reset();
                                    this.updateField(24, this.playSeconds);
                                    this.updateField(20, this.winStreak);
                                    this.updateField(22, this.closeGuessStreak);
                                    if (!this.skipSave) {
                                        this.saveGame();
                                    } else {
                                        clearData(9);
                                    }
                                    this.setText(null, null, null,
                                            false);
                                    this.setState(28);
                                    break gameUpdate;
                                // Board shown before state 32; action moves on to it.
                                case 7:
                                    checkPause(false);
                                    this.gameBoard.update();
                                    if (this.actionPressed) {
                                        this.setState(32);
                                    }
                                    break gameUpdate;
                                // Main turn loop: inputs are read and dials moved here until a
                                // commit sets guessCommitted and hands off to the reveal in state 109.
                                case 10:
                                    updateChannels();

                                    this.dialogScrolling = this.dialog.scrolling;
                                    // playSeconds gains one per full second. waitSeconds grows only
                                    // while player 0 holds the turn in matchMode 0.
                                    if (this.now - this.lastMoveMs > 1000L) {
                                        this.playSeconds++;
                                        this.lastMoveMs = this.now;
                                        if (this.currentPlayer == 0 && this.matchMode == 0) {
                                            this.waitSeconds++;
                                        }
                                    }
                                    // Idle countdown: with roundType 101 or 3 and no scrolling, each
                                    // 1500 ms without activity costs one attempt, never going
                                    // below 0, and plays effect 3. Ten such intervals, about 15 s,
                                    // empty a fresh count of 10.
                                    if ((this.roundType != 101 && this.roundType != 3) || this.dialogScrolling) {
                                        this.lastAnswerMs = this.now;
                                    } else {
                                        if (this.now - this.lastAnswerMs > 1500L) {
                                            this.attemptsLeft--;
                                            this.attemptsLeft = this.attemptsLeft < 0 ? 0
                                                    : this.attemptsLeft;
                                            playEffect(3);
                                            this.lastAnswerMs = this.now;
                                        }

                                        updateEffect(3);
                                    }
                                    advanceRoll(0);
                                    advanceRoll(1);

                                    if (this.roundType == 101) {
                                        // Input 101 with no attempts left forces keyState to 256,
                                        // so handleKey commits the dial as if that key had been
                                        // pressed.
                                        if (this.attemptsLeft == 0) {
                                            this.keyState = 256;
                                        }
                                        switch (this.matchMode) {
                                            case 0:
                                                // Player 0 moves the left dial with handleKey; once
                                                // a commit sets guessCommitted, the right dial's goal is
                                                // generated and the turn passes to player 1.
                                                if (this.currentPlayer == 0) {
                                                    handleKey(0);
                                                    this.leftDialY = this.baseY - rowOffset(this.dialValues[0]);

                                                    if (this.leftText == "" && !this.dialogScrolling
                                                            && !this.leftEffect) {
                                                        this.setText(getText(20), null,
                                                                getText(16), false);
                                                    } else if (this.guessCommitted) {
                                                        this.setText(null, null,
                                                                getText(16), false);
                                                        this.playSound(0);
                                                        playEffect(0);
                                                        updatePalette(true);
                                                        this.guessCommitted = false;
                                                        this.leftGuess = this.dialValues[0];
                                                        // The generated goal is answer plus or minus
                                                        // randomAbs(guessSpread): an odd draw is added, an
                                                        // even one subtracted. Answer 50 with a draw of 7
                                                        // gives 57, with 4 gives 46. A value equal to the
                                                        // left dial is bumped by 1, then clamped: above 100
                                                        // becomes 98, below 5 becomes 5.
                                                        this.aiAnswer = randomAbs(this.guessSpread);
                                                        this.aiAnswer *= this.aiAnswer % 2 != 0 ? 1
                                                                : -1;
                                                        this.aiAnswer += this.answer;
                                                        if (this.aiAnswer == this.leftGuess) {
                                                            this.aiAnswer++;
                                                        }

                                                        this.aiAnswer = this.aiAnswer > 100 ? 98
                                                                : this.aiAnswer;
                                                        this.aiAnswer = this.aiAnswer < 5 ? 5
                                                                : this.aiAnswer;

                                                        // Player 1's dial and acceleration restart from 0
                                                        // and the attempt counter refills before the right
                                                        // dial starts moving.
                                                        this.dialAcceleration[1] = 0;
                                                        this.dialValues[1] = 0;
                                                        this.currentPlayer = 1;
                                                        this.attemptsLeft = 10;

                                                        System.out.println("AI answer generated = " + this.aiAnswer);
                                                    }
                                                } else if (this.currentPlayer == 1) {
                                                    if (!this.dialogScrolling) {

                                                        // While the right dial is still scrolling it gets no
                                                        // new steps. Further than 8 from its goal, its
                                                        // accumulator grows by 4 (mod 32) each tick.
                                                        if (absValue(this.aiAnswer
                                                                - this.dialValues[1]) > 8) {
                                                            this.dialAcceleration[1] += 4;
                                                            this.dialAcceleration[1] &= 31;
                                                        } else {
                                                            this.dialAcceleration[1] = 0;
                                                        }

                                                        // The dial steps one direction per tick toward
                                                        // aiAnswer; reaching it commits the choice.
                                                        if (this.aiAnswer < this.dialValues[1]) {
                                                            stepValue(false, 1);
                                                        } else if (this.aiAnswer > this.dialValues[1]) {
                                                            stepValue(true, 1);
                                                        } else if (this.aiAnswer == this.dialValues[1]
                                                                || this.attemptsLeft == 0) {
                                                            this.stepSize = 1;
                                                            this.guessCommitted = true;
                                                            playEffect(1);
                                                            System.out.println("->AI: selected Answer");
                                                        }
                                                    }
                                                    this.rightDialY = this.baseY - rowOffset(this.dialValues[1]);
                                                    // On commit, rightGuess records where the right dial
                                                    // stopped, and the reveal state 109 begins.
                                                    if (this.guessCommitted) {
                                                        this.playSound(0);
                                                        playEffect(1);
                                                        this.guessCommitted = false;
                                                        this.rightGuess = this.dialValues[1];
                                                        this.setState(109);
                                                    }
                                                }
                                                break;

                                            case 3:

                                                // matchMode 3 waits after a commit until both effect
                                                // flags have cleared. A dial still at -1 goes to
                                                // message state 107, otherwise to reveal 109.
                                                if (this.guessCommitted) {
                                                    if (!this.leftEffect && !this.rightEffect) {
                                                        if (this.leftGuess == -1
                                                                || this.rightGuess == -1) {
                                                            this.setState(107);
                                                        } else {
                                                            this.setState(109);
                                                        }
                                                    }
                                                    break;
                                                }
                                                if (this.leftText == "" && !this.dialogScrolling
                                                        && !this.leftEffect && !this.rightEffect) {
                                                    this.setText(getText(20), null,
                                                            getText(16), false);
                                                    break;
                                                }

                                                // Each player moves their own dial; a commit records
                                                // their target and clears the prompt, leaving
                                                // guessCommitted for the branch above.
                                                if (this.currentPlayer == 0) {
                                                    handleKey(0);
                                                    this.leftDialY = this.baseY - rowOffset(this.dialValues[0]);

                                                    if (this.guessCommitted) {
                                                        this.playSound(0);
                                                        playEffect(0);
                                                        updatePalette(true);
                                                        this.leftGuess = this.dialValues[0];
                                                        this.setText(null, null,
                                                                getText(16), false);
                                                    }
                                                } else if (this.currentPlayer == 1) {
                                                    handleKey(1);
                                                    this.rightDialY = this.baseY - rowOffset(this.dialValues[1]);

                                                    if (this.guessCommitted) {
                                                        this.playSound(0);
                                                        playEffect(1);
                                                        updatePalette(true);
                                                        this.rightGuess = this.dialValues[1];
                                                        this.setText(null, null,
                                                                getText(16), false);
                                                    }
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    } else if (this.roundType == 102
                                            && this.currentPlayer == 0) {
                                        // Input 102 drives only the left dial, tracking leftGuess
                                        // every frame.
                                        if (this.leftText == "" && !this.dialog.scrolling
                                                && !this.leftEffect) {
                                            this.setText(getText(20), null,
                                                    getText(16), false);
                                        }

                                        handleKey(0);
                                        this.leftDialY = this.baseY - rowOffset(this.dialValues[0]);
                                        this.leftGuess = this.dialValues[0];
                                        // A commit first shows tip 12 or 7 if its flag is set,
                                        // clearing guessCommitted so the player commits again after the
                                        // tip. Only with both flags clear does it go to reveal
                                        // 109.
                                        if (this.guessCommitted) {
                                            if (this.hintFlags[12]) {
                                                showTip(12);
                                                this.guessCommitted = false;
                                                break gameUpdate;
                                            }
                                            if (this.hintFlags[7]) {
                                                showTip(7);
                                                this.guessCommitted = false;
                                                break gameUpdate;
                                            }
                                            this.playSound(0);
                                            playEffect(0);
                                            this.setState(109);
                                        }
                                    }

                                    this.dialog.update();
                                    checkPause(false);
                                    break gameUpdate;
                                // Second quit confirm, from pause entry 12: same saving as state
                                // 0, but it ends with handleAppEvent(3) instead of teardown.
                                case 12:
                                    this.dialogMenu.update();
                                    if (this.keyState != 256
                                            && this.keyState != 2097152
                                            && !this.actionPressed) {
                                        if (this.backPressed) {
                                            this.reset();
                                            this.dialogMenu.setText("", null);
                                            this.setText(getText(10), null,
                                                    getText(14), false);
                                            this.menuState = 21;
                                        }
                                        break gameUpdate;
                                    }
                                    this.reset();
                                    this.updateField(24, this.playSeconds);
                                    this.updateField(20, this.winStreak);
                                    this.updateField(22, this.closeGuessStreak);
                                    this.setText(null, null, null,
                                            false);
                                    if (!this.skipSave) {
                                        this.saveGame();
                                    } else {
                                        clearData(9);
                                    }
                                    this.handleAppEvent(3);
                                    break gameUpdate;
                                // Teardown waits one tick after entry so that frame is drawn. It
                                // drops the game panels, data and sprites, unloads all seven sound
                                // slots and returns to screen 0.
                                case 28:
                                    if (this.animPhase > 0) {
                                        releaseResources();
                                        this.pauseSelector = null;
                                        this.actionSelect = null;
                                        this.dialogMenu = null;
                                        this.dialog = null;
                                        this.gameBoard = null;
                                        this.formPanel = null;
                                        this.statsRecord = null;
                                        this.questionData = null;
                                        leftBarSprites = null;
                                        rightBarSprites = null;
                                        frameSprites = null;
                                        glyphSprites = null;
                                        cursorSprites = null;
                                        borderSprites = null;
                                        backdropSprites = null;
                                        arrowSprites = null;
                                        knobSprites = null;
                                        buttonSprites = null;
                                        bulletSprites = null;
                                        labelSprites = null;
                                        digitSprites = null;
                                        effectSprites = null;
                                        for (int i = 0; i <= 6; i++) {
                                            this.soundPlayer.unload(i);
                                        }

                                        this.panelShown = false;
                                        this.helpShown = false;
                                        this.setScreenState(0);
                                    }
                                    break gameUpdate;
                                case 31:
                                    // Tip before committing: a confirm commits the left dial by
                                    // setting guessCommitted with tip 7 cleared; back reopens the tip
                                    // flow in state 111.
                                    this.formPanel.update();
                                    if (this.keyState == 256
                                            || this.keyState == 2097152
                                            || this.actionPressed) {
                                        this.reset();
                                        this.menuState = 10;
                                        this.hintFlags[7] = false;
                                        this.guessCommitted = true;
                                        this.setText(null, null,
                                                getText(16), false);
                                    }

                                    if (this.backPressed) {
                                        this.reset();
                                        this.menuState = 111;
                                        this.setText(getText(10), null,
                                                getText(16), false);
                                        this.formPanel.setText("", null);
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
                                        rightBarSprites = this.buildSprites();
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
                                            this.updateField(24, this.playSeconds);
                                            this.updateField(20, this.winStreak);
                                            this.updateField(22, this.closeGuessStreak);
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
                                    checkPause(false);
                                    this.dialog.update();
                                    boolean slidingUp = this.slidePhase == 1;

                                    if (this.pendingSlide > 0) {
                                        int moveStep = this.pendingSlide / 16 != 0 ? 16
                                                : this.pendingSlide % 16;
                                        this.pendingSlide -= moveStep;
                                        this.dialY += slidingUp ? -moveStep : moveStep;
                                    }
                                    // Nothing proceeds while a slide remains or the dialog
                                    // scrolls, nor while neither channel has gone idle unless
                                    // nextState is 105.
                                    if (!this.channelIdle[0] && !this.channelIdle[1] && this.nextState != 105
                                            || this.pendingSlide != 0 || this.dialog.scrolling) {
                                        break gameUpdate;
                                    }
                                    // After the upward slide, stage 6 shifts the layout by aimLimit
                                    // (as resetGame does for a saved game past stage 5) and
                                    // moves the center dial off screen to -100. A downward slide
                                    // of baseY is then armed only if the next state is 10.
                                    if (this.slidePhase == 1) {
                                        if (this.stage == 6) {
                                            this.shiftLayout(this.aimLimit);
                                            this.centerDialY = -100;
                                        }

                                        this.pendingSlide = this.nextState == 10 ? this.baseY
                                                : 0;
                                        this.slidePhase = 2;
                                        break gameUpdate;
                                    }
                                    // After the second slide the next state is entered; roundType 102
                                    // also sets animating first.
                                    if (this.slidePhase == 2) {
                                        if (this.roundType == 102) {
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
                                    this.checkPause(false);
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
                                            this.dirtyFlags[0] = true;
                                            break gameUpdate;
                                        }
                                        // On arrival, the body offset is set once and animPhase
                                        // restarts, which the confirm check below uses.
                                        if (this.gameBoard.bodyOffset != (short) this.aiAnswer) {
                                            this.gameBoard.bodyOffset = (short) this.aiAnswer;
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
                                            this.dirtyFlags[0] = true;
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
                                    if (this.growing && this.gameBoard.bodyOffset == (short) this.aiAnswer && this.animPhase < 2) {
                                        break gameUpdate;
                                    }
                                    // A confirm on the grown box starts the shrink, and bodyOffset
                                    // is set to -boxH.
                                    if (this.growing) {
                                        this.setText(null, null,
                                                getText(16), false);
                                        this.growing = !this.growing;
                                        this.gameBoard.bodyOffset = (short) -this.boxH;
                                        break gameUpdate;
                                    }
                                    // After shrinking, the panel and tip 6 flags are cleared and
                                    // tip 7 opens.
                                    this.panelShown = false;
                                    this.hintFlags[6] = false;
                                    this.showTip(7);
                                    break gameUpdate;
                                case 105:
                                    // While channel 0 is idle its pose is set back to 32; the
                                    // plain break then runs the shared end-of-round tail.
                                    if (!this.channelBusy[0]) {
                                        setChannelValue(0, 32);
                                    }
                                    break;
                                // These states only run the shared tail below the switch.
                                case 106:
                                case 112:
                                    break;
                                case 107:
                                    // Message between turns: once gameBoard closes, play resumes
                                    // in state 10 with a full attempt count and sound 1. A
                                    // confirm starts closing it.
                                    updateChannels();
                                    checkPause(false);
                                    if (!this.gameBoard.update()) {
                                        this.menuState = 10;
                                        this.attemptsLeft = 10;
                                        this.playSound(1);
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
                                    updateAnimation(16, 400);
                                    updateAnimation(17, 400);
                                    checkPause(false);

                                    if (absValue(this.aiAnswer
                                            - this.dialValues[2]) > 8) {
                                        this.dialAcceleration[2] += 4;
                                        this.dialAcceleration[2] &= 31;
                                    } else {
                                        this.dialAcceleration[2] = 0;
                                    }
                                    if (this.aiAnswer < this.dialValues[2]) {
                                        stepValue(false, 2);
                                    }
                                    if (this.aiAnswer > this.dialValues[2]) {
                                        stepValue(true, 2);
                                    }
                                    this.centerDialY = this.baseY - rowOffset(this.dialValues[2]);
                                    advanceRoll(2);

                                    // Input 101 also mirrors the center dial into shownDialY and
                                    // highlights with the center effect; other round types highlight with
                                    // the left effect.
                                    if (this.roundType == 101) {
                                        this.shownDialY = this.centerDialY;
                                        this.highlight = this.centerEffect;
                                    } else {
                                        this.highlight = this.leftEffect;
                                    }

                                    // Until the dial settles on answer (or a snapped value),
                                    // aiAnswer is moved around. 800 ms after releaseMs is set,
                                    // sound 6 plays once and settleMs starts.
                                    if (this.aiAnswer != this.answer && !this.snapped) {
                                        if (this.now - this.releaseMs > 800L && this.releaseMs != -1L) {
                                            this.releaseMs = -1L;
                                            this.settleMs = this.now;
                                            this.playSound(6);
                                        }
                                        // At stage 10, reaching aiAnswer triggers one bounce to 3
                                        // past answer on the other side, or back across if that
                                        // would reach lowBound or highBound. On the next arrival
                                        // it settles on answer and animPhase jumps to 55.
                                        if (this.stage == 10) {
                                            if (this.aiAnswer == this.dialValues[2]) {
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
                                                    this.baseSpeed = digitSprites[0].height >> 2;
                                                    this.aiAnswer = this.answer;
                                                    this.animPhase = 55;
                                                }
                                            }
                                            break gameUpdate;
                                        }
                                        // Arriving above answer aims below it instead: answer - 6
                                        // - randomAbs(12) / 2, so a draw of 9 gives answer - 10.
                                        // It never goes below lowBound, where the dial stops.
                                        if (this.aiAnswer == this.dialValues[2]
                                                && this.aiAnswer > this.answer) {
                                            this.aiAnswer = this.answer - 6
                                                    - (randomAbs(12) >> 1);
                                            this.aiAnswer = this.aiAnswer < this.lowBound ? this.lowBound : this.aiAnswer;
                                        }
                                        // Arriving below answer settles on it. At stage 9, if
                                        // answer lies within barWidth below leftGuess, the dial
                                        // snaps to the middle of that bar instead.
                                        if (this.aiAnswer == this.dialValues[2]
                                                && this.aiAnswer < this.answer) {
                                            this.baseSpeed = digitSprites[0].height >> 2;
                                            this.aiAnswer = this.answer;
                                            this.animPhase = 0;
                                            if (this.stage == 9
                                                    && this.answer <= this.leftGuess
                                                    && this.answer >= this.leftGuess
                                                    - this.barWidth) {
                                                this.snapped = true;
                                                this.aiAnswer = this.leftGuess
                                                        - (this.barWidth >> 1);
                                            }
                                        }
                                        // With roundType 101, settling on answer also swaps the
                                        // current player.
                                        if (this.aiAnswer == this.answer && this.roundType == 101) {
                                            this.currentPlayer = this.currentPlayer == 1 ? 0
                                                    : 1;
                                        }
                                        break gameUpdate;
                                    }

                                    // Once settled, 300 ms after settleMs the result effect and
                                    // sound 0 fire once, and revealFrame is set 8 ticks ahead.
                                    if (this.aiAnswer == this.dialValues[2]) {
                                        this.digitOffsets[2] = this.digitOffsets[2] == 0 && this.snapped ? 1
                                                : this.digitOffsets[2];
                                        if (this.now - this.settleMs > 300L && this.settleMs != -1L) {
                                            playEffect(2);
                                            this.playSound(0);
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
                                        if (this.roundType == 102) {
                                            if (this.nextState != 106) {
                                                setChannelValue(0, this.winnerPose);
                                                setChannelValue(1, this.loserPose);
                                                playEffect(0);
                                                updatePalette(false);
                                            } else {
                                                setChannelValue(0, 33);
                                                setChannelValue(1, 34);
                                            }
                                        } else if (absValue(this.answer
                                                - this.leftGuess) < absValue(this.answer
                                                - this.rightGuess)) {
                                            // Otherwise the target closer to answer wins. Answer
                                            // 50 with leftGuess 47 and rightGuess 55 gives 3
                                            // against 5, so the left side wins and animation 16
                                            // plays with frame leftWins.
                                            setChannelValue(0, this.winnerPose);
                                            setChannelValue(1, this.loserPose);
                                            playEffect(0);
                                            updatePalette(false);
                                            startAnimation(16, 22528, this.leftWins);
                                        } else if (absValue(this.answer
                                                - this.leftGuess) == absValue(this.answer
                                                - this.rightGuess)) {
                                            // Equal distances show text 165 with both slots at
                                            // pose 32. A right win plays animation 17 starting
                                            // from frame 4 + rightWins.
                                            this.dialog.setText(GameScreen.instance.getText(165), null);
                                            setChannelValue(0, 32);
                                            setChannelValue(1, 32);
                                        } else {
                                            setChannelValue(0, this.loserPose);
                                            setChannelValue(1, this.winnerPose);
                                            playEffect(1);
                                            startAnimation(17, 22528, 4
                                                    + this.rightWins);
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
                                            setChannelValue(0, 35);
                                            setChannelValue(1, 35);
                                            this.setState(100);
                                        } else if (this.nextState == 106) {
                                            // Before 106 the loser pose flips between 33 and 34
                                            // and a new winner pose is drawn, so the poses change
                                            // visibly.
                                            this.winnerPose = 35 + randomAbs(this.animPhase) % 2;
                                            this.loserPose = this.loserPose == 33 ? 34
                                                    : 33;
                                            setChannelValue(0, this.loserPose);
                                            setChannelValue(1, this.winnerPose);
                                            this.setState(100);
                                        } else if (this.nextState == 108) {
                                            // Before 108 the side with more wins gets the
                                            // 35/36 pose.
                                            int losePose = 33 + randomAbs(2);
                                            int winPose = 35 + randomAbs(this.animPhase) % 2;
                                            updatePalette(false);
                                            if (this.leftWins > this.rightWins) {
                                                setChannelValue(0, winPose);
                                                setChannelValue(1, losePose);
                                            } else {
                                                setChannelValue(0, losePose);
                                                setChannelValue(1, winPose);
                                            }
                                            this.setState(100);
                                        } else {
                                            // A round ending in state 10 is finished first. Input
                                            // 101 with no wins yet returns to play, 102 goes to
                                            // nextState, and anything else shows text 15 in state
                                            // 113.
                                            if (this.nextState == 10) {
                                                advanceStage(true);
                                            }
                                            if (this.roundType == 101
                                                    && this.leftWins == 0
                                                    && this.rightWins == 0) {
                                                this.setState(10);
                                            } else if (this.roundType == 102) {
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
                                        // After 8 ticks the spread speeds up: spreadStep reads 8,
                                        // 16, 24 on ticks 9, 10, 11, so the totals gain 8, 24, 48.
                                        this.spreadStep += 8;
                                        this.spreadX += this.spreadStep;
                                        this.spreadY += this.spreadStep;
                                    }
                                    // The dialog runs only while the result of animation 18 is
                                    // false.
                                    if (!this.borderAnimating) {
                                        this.dialog.update();
                                        if (!this.dialog.scrolling) {
                                            if (this.actionPressed) {
                                                this.reset();
                                                // An action press resets lastMoveMs to 0, which
                                                // makes the idle check below true on the same tick,
                                                // so the tip opens at once.
                                                this.lastMoveMs = 0L;
                                            }
                                            if (this.leftText == ""
                                                    || this.leftText == null) {
                                                setText(getText(15), null,
                                                        null, false);
                                            }
                                            // Idle tip 8 shows after 7250 ms with resumedGame set, or
                                            // after 29000 ms in any case; while the dialog
                                            // scrolls, lastMoveMs keeps pace with now so the idle
                                            // time does not grow.
                                            if ((this.resumedGame
                                                    && this.now - this.lastMoveMs > 7250L)
                                                    || this.now - this.lastMoveMs > 29000L) {
                                                this.hintFlags[8] = true;
                                                this.dialog.setText("", null);
                                                startAnimation(18, 16384, 1);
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
                                    checkPause(false);
                                    advanceRoll(0);
                                    updateChannels();
                                    this.boxShown = this.formPanel.update();
                                    if (this.formPanel.isClosing) {
                                        resetFlags();
                                        break gameUpdate;
                                    }
                                    if (!this.formPanel.isOpening) {
                                        switch (this.hintId) {
                                            case 0:
                                                advanceRoll(0);
                                                this.leftDialY = this.baseY - rowOffset(this.dialValues[0]);
                                                this.leftGuess = this.dialValues[0];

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
                                                    setPrizeLabel(this.prizeLabel, false);
                                                    this.dialogScrolling = false;
                                                    refreshValues();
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
                                                setPrizeLabel(this.prizeLabel, false);
                                                this.dialogScrolling = false;
                                                refreshValues();
                                                this.reset();
                                                refreshPanel();
                                                this.dialog.finish();
                                                this.setText(null, null,
                                                        getText(16), false);
                                                this.menuState = 10;
                                                break;
                                            case 4:
                                                // Chart: when the panel has closed, play
                                                // resumes with tip 7. A confirm once every column
                                                // in columnHeights is outlined clears the help flags
                                                // and closes the panel.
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
                                                    if (this.outlinedColumns >= this.columnHeights.length) {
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
                                                        this.guessCommitted = true;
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
                                                // closes the panel, back goes to checkPause(true),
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
                                                    this.checkPause(true);
                                                }
                                                this.actionSelect.handleKey();
                                                break;
                                            case 8:
                                                // These tips close on a confirm. Tip 8 then slides
                                                // to state 100; tip 9 plays sound 3, finishes the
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
                                                    this.playSound(3);
                                                    advanceStage(true);
                                                    setChannelValue(0, 35);
                                                    setChannelValue(1, 35);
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
                                                // Tip 11 highlights with the center effect, and a
                                                // confirm chains into tip 9.
                                                this.highlight = this.centerEffect;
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
                                                // mirrors scrolling into dialogScrolling, and returns to
                                                // tip 7 on confirm.
                                                if (this.keyState == 262144
                                                        || this.keyState == 2
                                                        || this.keyState == 16777216
                                                        || this.keyState == 64) {
                                                    this.actionPressed = true;
                                                }
                                                this.dialog.update();
                                                this.dialogScrolling = this.dialog.scrolling;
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
                                    advanceRoll(0);
                                    updateChannels();
                                    checkPause(false);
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
                                this.updateField(24, this.playSeconds);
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
                    // Confirm screen: action (subState 0) sends handleAppEvent(3) once the panel
                    // closes; back (subState 2) restores lastState and rebuilds the menu of
                    // screens 19 and 20, whose staged data would otherwise be stale.
                    if (!this.menu.update()) {
                        switch (this.subState) {
                            case 0:
                                handleAppEvent(3);
                                return;
                            case 2:
                                this.screenState = this.lastState;
                                if (this.lastState == 19) {
                                    this.setupMenu(19);
                                }
                                if (this.lastState == 20) {
                                    this.setupMenu(20);
                                }
                                // The sound prompt and the storage error show their text in menu,
                                // which this screen took over, so they are set up again.
                                if (this.lastState == 27 || this.lastState == 15) {
                                    this.setScreenState(this.lastState);
                                }
                                return;
                            default:
                                break;
                        }
                    } else if (this.actionPressed) {
                        this.subState = 0;
                        this.menu.hide(this.savedLeftText, this.savedRightText);
                        reset();
                    } else if (this.backPressed) {
                        this.subState = 2;
                        this.menu.hide(this.savedLeftText, this.savedRightText);
                        reset();
                    }
                    // The key dispatch runs after the panel logic, so latches set here act on the
                    // next tick.
                    this.latchKeys(getKeyState());
                    break;
                case 15:
                    // Error screen: back sends handleAppEvent(3), the same path as accepting
                    // screen 12.
                    this.subState = getKeyState();
                    this.latchKeys(this.subState);
                    this.menu.update();
                    if (this.backPressed) {
                        handleAppEvent(3);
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
                            this.dialValues = new int[3];
                            this.previousDialValues = new int[3];
                            this.digitOffsets = new int[3];
                            this.dialAcceleration = new int[3];
                            this.initStep = 1;
                            break;

                        case 1:
                            // Seven sound slots, matching the unload loop over 0..6 in teardown.
                            this.soundPlayer = new MidiPlayer(this, 7);
                            this.soundPlayer.load(0, 3076, 1, 0);
                            this.soundPlayer.load(1, 3073, -1, 0);
                            this.soundPlayer.load(2, 3078, 1, 0);
                            this.soundPlayer.load(3, 3079, 1, 0);
                            this.soundPlayer.load(4, 3075, 1, 0);
                            this.soundPlayer.load(5, 3074, 1, 0);
                            this.soundPlayer.load(6, 3077, 1, 0);
                            this.initStep = 2;
                            break;

                        case 2:
                            labelSprites = new Sprite[6];
                            labelSprites[0] = this.loadSprites(5120)[0];
                            labelSprites[1] = this.loadSprites(5121)[0];
                            labelSprites[2] = this.loadSprites(5122)[0];
                            labelSprites[3] = this.loadSprites(5123)[0];
                            labelSprites[4] = this.loadSprites(5124)[0];
                            backdropSprites = this.loadFrames(15);
                            this.initStep = 3;
                            break;

                        case 3:
                            digitSprites = this.loadSprites(1027);
                            knobSprites = this.loadSprites(1034);
                            frameSprites = this.loadSprites(1028);
                            buttonSprites = this.loadSprites(1031);
                            effectSprites = this.loadSprites(1035);
                            arrowSprites = this.loadSprites(1032);
                            cursorSprites = this.loadSprites(14339);
                            glyphSprites = this.loadFrames(14);
                            bulletSprites = this.loadFrames(16);
                            borderSprites = this.loadFrames(18);
                            this.initStep = 4;
                            break;

                        case 4:
                            // TextPanel.frameSprites is shared and loaded only if the menu loader has
                            // not already done so.
                            TextPanel.frameSprites = (TextPanel.frameSprites == null) ? this.loadSprites(1030)
                                    : TextPanel.frameSprites;
                            this.initStep = 5;
                            break;

                        case 5:
                            this.useBuiltInQuestions = true;
                            if (this.useBuiltInQuestions) {
                                // The question data matches the chosen theme; the questionCount is then
                                // read as an int at offset 0 of the unpacked data.
                                switch (this.themeIndex) {
                                    case 0:
                                        this.questionData = this.loadResource(21504);
                                        break;
                                    case 1:
                                        this.questionData = this.loadResource(21505);
                                        break;
                                    case 2:
                                        this.questionData = this.loadResource(21506);
                                        break;
                                    case 3:
                                        this.questionData = this.loadResource(21508);
                                        break;
                                    case 4:
                                        this.questionData = this.loadResource(21507);
                                        break;
                                    case 5:
                                        this.questionData = this.loadResource(21509);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                this.questionData = BaseCanvas.readRecord(6);
                            }

                            this.questionCount = BaseCanvas.readInt(unpack(this.questionData, 0), 0);
                            this.initStep = 6;
                            break;

                        case 6:
                            loadAnimation(1025);
                            startAnimation(13, 1025, 0);
                            loadAnimation(1024);
                            playEffect(3);
                            playEffect(10);
                            this.initStep = 7;
                            break;

                        case 7:
                            // Two-entry arrays, one per side.
                            this.channelValue = new byte[2];
                            this.channelBusy = new boolean[2];
                            this.channelPending = new boolean[2];
                            this.channelDelay = new byte[2];
                            this.channelType = new byte[2];
                            this.channelIdle = new boolean[2];
                            // gameMode 3 loads player frame sets 3 and 4, the slots page 8 saves
                            // per player; other modes use set 2, the single-player choice, against
                            // set 5.
                            if (this.gameMode == 3) {
                                leftBarSprites = buildSpritesFor(3, 0);
                                rightBarSprites = buildSpritesFor(4, 1);
                            } else {
                                leftBarSprites = buildSpritesFor(2, 0);
                                rightBarSprites = buildSpritesFor(5, 1);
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
                    // loadStep returns the next step and 10 when done; the startup load then
                    // runs the timed waits 33 and 23 before screen 0.
                    this.initStep = loadStep(this.initStep);
                    if (this.initStep == 10) {
                        if (this.startupSplash) {
                            this.setScreenState(33);
                            return;
                        }
                        this.setScreenState(0);
                        return;
                    }
                    break;

                case 22:
                    // Passing through adds frameTime to elapsedTotal and returns to loader 20.
                    this.setScreenState(20);
                    this.elapsedTotal += frameTime();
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

                // Screen form of the soundOn confirm; once the panel closes it hands off to 22.
                case 27:
                    if (!this.skipStateUpdate) {
                        this.keyState = getKeyState();
                        this.latchKeys(this.keyState);
                    }
                    if (this.actionPressed) {
                        this.reset();
                        this.soundOn = true;
                        this.soundPromptPending = false;
                        this.menu.hide(getText(10), getText(17));
                    } else if (this.backPressed) {
                        this.reset();
                        this.soundOn = false;
                        this.soundPromptPending = false;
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
                            backdropImage = loadImage(18435);
                            backdropAnimSprites = this.loadSprites(18433);
                            loadAnimation(18432);
                            startAnimation(12, 18432, 0);
                            this.initStep = 2;
                            break;

                        case 2:
                            bgSprites = this.loadSprites(20482);
                            overlaySprites = this.loadSprites(20483);
                            loadAnimation(20480);
                            loadAnimation(20481);
                            this.initStep = 3;
                            break;

                        case 3:
                            // ItemSelector.sprites is shared and loaded only once, while
                            // TextPanel.frameSprites is reloaded here every time.
                            if (ItemSelector.sprites == null) {
                                ItemSelector.sprites = this.loadSprites(1033);
                            }
                            this.initStep = 4;
                            break;

                        case 4:
                            TextPanel.frameSprites = this.loadSprites(1030);
                            iconSprites = this.loadSprites(1029);
                            cornerSprites = this.loadSprites(1026);
                            this.initStep = 5;
                            break;

                        case 5:
                            initResources();
                            this.initStep = 6;
                            break;

                        case 6: {
                            loadAnimation(15360);
                            startAnimation(19, 15360, 0);
                            // Footer frames: one frame from set 23552 and then the frames of 15361
                            // and 15362, which must total two to fill the three slots.
                            // footerHeight adds the heights of the first frame of each.
                            Sprite[] frames = new Sprite[3];

                            Sprite[] first = new Sprite[1];
                            first[0] = this.loadSprites(23552)[1];
                            System.arraycopy(first, 0, frames, 0, first.length);
                            int offset = first.length;

                            Sprite[] second = this.loadSprites(15361);
                            System.arraycopy(second, 0, frames, offset, second.length);
                            offset += second.length;
                            this.footerHeight = second[0].height;

                            Sprite[] third = this.loadSprites(15362);
                            System.arraycopy(third, 0, frames, offset, third.length);
                            this.footerHeight += third[0].height;

                            footerFrames = frames;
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
                            // Step 9 runs initState(), sets the 45 ms frame interval and falls through
                            // to the default, which marks the load complete.
                            initState();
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

    /*
     * Draws the game screen chosen by a state number, keeps a text panel and footer captions, and
     * builds recoloured sprite frame arrays from stored resources. paint switches on screenState, and
     * states 19 and 20 drop into a progress-bar loading view. buildFrames fills one Sprite array
     * through fillFrames, loadFrameSet and loadAltFrameSet; the last two shift colours in HSL space
     * before sprites are created. The static tables colorShifts and colorTable must be filled before
     * frames are built, and random must be set before the random helpers run. Other helpers read and
     * write big-endian integers, save a zeroed record and format numbers with commas.
     */
    private String middleText;
    private boolean hasText = false;
    private boolean keepOpen;
    private int middleX;
    private int rightX;
    private int leftX;
    private int captionY;
    private static int optionScroll = 0;
    private int auxValue;

    /**
     * Every branch treats the screen as 132 by 176 pixels; states 19 and 20 leave the switch for
     * the loading view below, and unlisted states draw nothing.
     */
    public final void paint(Graphics graphics) {

        if (!frameSkipped) {
            switch (screenState) {
            case 33: // '!'
                graphics.setColor(0);
                graphics.fillRect(0, 0, 132, 176);
                if (logo == null)
                    try {
                        logo = Image.createImage("/glu.png");
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                    }
                if (logo != null)
                    graphics.drawImage(logo, 66, 88, 3);
                return;
    
            case 15: // '\017'
                drawOverlay(graphics, false);
                menu.paint(graphics);
                return;
    
            case 20: // '\024'
                // State 20 clears and centres the splashSprite only when startupSplash is set, but the
                // progress bar is drawn either way.
                if (startupSplash) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    // Centring uses (132 - width) >> 1, so a 100-pixel-wide splashSprite lands at x 16.
                    splashSprite.draw(graphics, (132 - splashSprite.width) >> 1, (176 - splashSprite.height) >> 1, 0);
                }
                break;
    
            case 22: // '\026'
                graphics.setColor(0);
                graphics.fillRect(0, 0, 132, 176);
                splashSprite.draw(graphics, (132 - splashSprite.width) >> 1, (176 - splashSprite.height) >> 1, 0);
                return;
    
            case 23: // '\027'
                graphics.setColor(0);
                graphics.fillRect(0, 0, 132, 176);
                banner.draw(graphics, (132 - banner.width) >> 1, (176 - banner.height) >> 1, 0);
                return;
    
            case 27: // '\033'
                drawBackdrop(graphics);
                menu.paint(graphics);
                drawOverlay(graphics, false);
                return;
    
            case 3: // '\003'
                drawBackdrop(graphics);
                drawContent(graphics);
                drawOverlay(graphics, false);
                return;
    
            case 0: // '\0'
                drawScreen(graphics);
                return;
    
            case 10: // '\n'
                paintFrame(graphics);
                return;
    
            case 34: // '"'
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(71718);
                graphics.fillRect(0, 0, 132, 176);
                return;
    
            case 19: // '\023'
                break;

            default:
                return;
    
            case 12: // '\f'
                // After states 20 or 19 the overlay menu gets only a black background; otherwise
                // loadedMode picks the backdrop before the menu and footer.
                if (menu.overlay) {
                    if (lastState == 20 || lastState == 19) {
                        graphics.setClip(0, 0, 132, 176);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 132, 176);
                        menu.paint(graphics);
                        return;
                    }
                    if (loadedMode == 1)
                        drawScreen(graphics);
                    else
                    if (loadedMode == 2)
                        paintFrame(graphics);
                }
                menu.paint(graphics);
                drawOverlay(graphics, false);
                return;
    
            case 24: // '\030'
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(0);
                graphics.drawRect(0, 0, 132, 176);
                return;
            }
            System.out.println((new StringBuffer()).append("loading res: ").append(initStep).toString());
            int progressY;
            // The bar sits 2 pixels below the menu's middle, or 4 pixels below a centred splashSprite:
            // splashSprite height 100 gives 176 - 38 + 4 = 142.
            if (splashSprite == null) {
                progressY = menu.top + (menu.height >> 1) + 2;
                menu.paint(graphics);
            } else {
                progressY = 176 - ((176 - splashSprite.height) >> 1) + 4;
            }
            graphics.setClip(0, 0, 132, 176);
            // Frame 0 draws the empty bar, then the clip narrows to the progress fraction so frame
            // 1 shows only the filled part; progressWidth 80 and initStep 5 give a 44-pixel fill
            // starting at x 26.
            drawFrame(graphics, progressFrames, 2048, 0, 66, progressY, 0);
            graphics.setClip(66 - (progressWidth >> 1), progressY, (progressWidth * (initStep * 11)) / 100, progressHeight);
            drawFrame(graphics, progressFrames, 2048, 1, 66, progressY, 0);
            // The full clip is restored so the footer and later drawing are not cut off.
            graphics.setClip(0, 0, 132, 176);
            if (splashSprite == null && footerFrames != null && loadedMode == 2)
                drawFrame(graphics, footerFrames, 15360, 0, 0, 176 - footerHeight, 0);
        }
    }

    /**
     * Reuses an existing panel and reconfigures it only for states 19 and 20, the states whose
     * loading view draws the menu; any other state leaves the panel as it was.
     */
    private void setupMenu(int state) {
        menu = menu != null ? menu : new TextPanel();

        if (state == 19) {
        menu.setup(11, 105, 109, 44, getText(1), 1, 0, (byte)0,2, false, true);
        }
        else if (state == 20) {
          	menu.setup(13, 63, 106, 50, getText(1), 1, 0, (byte)0,2, false, true);
        
        }
    }

    /**
     * Sizes other than 1 to 3 leave the current font unchanged.
     */
    public final void selectFont(int size) {
        switch (size) {
        case 1: // '\001'
            super.currentFont = super.font1;
            return;

        case 2: // '\002'
            super.currentFont = super.font2;
            break;

        case 3: // '\003'
            super.currentFont = super.font3;
            return;
        }
    }
    
    /**
     * Font 3 is selected first so that textWidth and fontHeight measure the font drawOverlay later
     * draws with; the middle text is always cleared.
     */
    public final void setText(String left, String middle, String right, boolean keepOnScreen) {
        selectFont(3);
        if (left != null) {
            this.leftText = left;
            // leftX is set only for a non-null left text; a null one becomes an empty string
            // and keeps the old leftX.
            leftX = 1;
        } else {
            this.leftText = "";
        }
        middleText = "";
        if (right != null) {
            rightText = right;
            // The right text ends 1 pixel from the edge: a width of 30 gives x 101.
            rightX = (132 - textWidth(right)) - 1;
        } else {
            rightText = "";
        }
        hasText = true;
        keepOpen = keepOnScreen;
        // The caption y is one pixel above the font height from the bottom, so a 12-pixel font
        // gives 163.
        captionY = (176 - fontHeight()) - 1;
    }

    /**
     * Returns null when the record is missing; otherwise packs bytes 0 to 9 into eight, summing
     * pairs 1+2, 3+4 and 6+7 with byte wrap-around (100 + 100 becomes -56) and leaving byte 7
     * zero.
     */
    private byte[] loadChoice(int id) {
        byte[] buffer = new byte[8];
        byte[] data;
        if ((data = BaseCanvas.readRecord(id)) == null)
            return null;
        buffer[0] = data[0];
        buffer[1] = (byte)(data[1] + data[2]);
        buffer[2] = (byte)(data[3] + data[4]);
        buffer[3] = data[5];
        buffer[4] = (byte)(data[6] + data[7]);
        buffer[5] = data[8];
        buffer[6] = data[9];
        buffer[7] = 0;
        return buffer;
    }

    /**
     * The array holds 48 slots when type is 1 and 51 otherwise; loadFrameSet fills slots
     * 0-1, fillFrames slots 2 to 20 or 21, and loadAltFrameSet the rest up to the last index.
     */
    private Sprite[] buildFrames(byte type, byte mode, byte modeVariant, byte shape,
                                       byte shapeVariant, byte fillId, int fillAnim) {
        Sprite[] frames = new Sprite[type != 1 ? 51 : 48];
        fillFrames(frames, type, fillId, fillAnim);
        loadFrameSet(frames, type, mode, modeVariant);
        loadAltFrameSet(frames, type, shape, shapeVariant);
        return frames;
    }

    /**
     * endIdx is the last destination index, inclusive: dstIdx 4 and endIdx 20 copy 17 elements,
     * source 3 to 19 into slots 4 to 20.
     */
    private static void copyRange(Object[] src, int srcIdx, Object[] dst, int dstIdx, int endIdx) {
        System.arraycopy(src, srcIdx, dst, dstIdx, endIdx - dstIdx + 1);
    }

    /**
     * The collection base is 0x2400 for type 1 and 0x2800 otherwise, offset by id.
     */
    private void fillFrames(Sprite[] frames, int type, int id, int anim) {

        Sprite[] data;
        int collection;
        int endIdx;
        if (type == 1) {
            collection = 0x2400;
            endIdx = 20;
        } else {
            collection = 0x2800;
            endIdx = 21;
        }
        data = loadSprites(collection + id);
        copyRange(data, 3, frames, 4, endIdx);

        // With anim 1, sprites 0 and 1 fill slots 2 and 3; any other value puts sprite 2 in both
        // slots.
        if (anim == 1) {
            copyRange(data, 0, frames, 2, 3);
            return;
        }
        for (int k = 2; k <= 3; k++) {
            frames[k] = data[2];
        }

    }

    private void loadFrameSet(Sprite[] frames, int type, int mode, int variant) {

        // Row variant gives the hue shift in degrees and the saturation and lightness shifts in
        // percent, as adjustColors reads them.
        short[] hsl = colorShifts[variant];
        short hueDelta = hsl[0];
        short satDelta = hsl[1];
        short lumDelta = hsl[2];

        int target;
        int source;
        // The resource read from base + 4 + mode is recoloured and turned into sprites registered
        // under base + mode.
        target = (type != 1 ? 0x2000 : 0x1c00) + mode;
        source = (type == 1 ? 0x1c04 : 0x2004) + mode;
        byte[] data = loadResource(source);

        adjustColors(data, 4, hueDelta, satDelta, lumDelta);
        stretchContrast(data, 3, data.length - 4, 0, 0, 0);
        // updateChecksum runs after every byte edit and before createSprites uses the data.
        updateChecksum(data);
        Sprite[] sprites = createSprites(target, data);
        copyRange(sprites, 0, frames, 0, 1);
    }

    private void loadAltFrameSet(Sprite[] frames, int type, int shape, int variant) {

        int from;
        int to;
        if (type == 1) {
            from = 21;
            to = 47;
        } else {
            from = 22;
            to = 50;
        }

        // Five colour rows exist per type: type 1, variant 2 reads row 7; values 4 and 5 become
        // stretchContrast's lower and upper bounds.
        short[] hsl = colorTable[type * 5 + variant];

        short hueDelta = hsl[0];
        short satDelta = hsl[1];
        short lumDelta = hsl[2];
        short low = hsl[3];
        short high = hsl[4];

        int target;
        int source;
        int baseOffset;

        source = (type == 1 ? 0x2c03 : 0x3003) + shape;
        target = (type == 1 ? 0x2c00 : 0x3000) + shape;
        // adjustColors stops at data.length - 55, and the contrast stretch covers bytes 3 up to
        // that same limit.
        baseOffset = 55;
        byte[] data = loadResource(source);
        adjustColors(data, baseOffset, hueDelta, satDelta, lumDelta);
        stretchContrast(data, 3, data.length - baseOffset, low, high, 0);

        updateChecksum(data);
        Sprite[] sprites = createSprites(target, data);

        copyRange(sprites, 0, frames, from, to);
    }

    /**
     * Reads rows by cols big-endian 16-bit values into already allocated rows and returns the next
     * offset: 2 by 3 from offset 10 returns 22.
     */
    private int readShortTable(short[][] target, int rows, int cols, byte[] buf, int off) {
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                target[i][j] = (short)readBigEndian(buf, off, 2);
                off += 2;
            }
    
        return off;
    }

    // Shifts hue, saturation and lightness of each RGB triple starting at offset 3.
    private void adjustColors(byte[] data, int endMargin, int hueDelta,
                                           int satDelta, int lumDelta) {

        // Walks RGB triples from index 3 while q stays at or below data.length - endMargin;
        // channels are scaled by 256, and a full hue turn is 65536, so 10922 is one sixth.
        for (int q = 3 ; q <= data.length - endMargin; q+=3) {
            byte b1 = data[q];
            byte b2 = data[q + 1];
            byte b3 = data[q + 2];
    
            long r = (b1 & 0xff) << 8;
            long g = (b2 & 0xff) << 8;
            long b = (b3 & 0xff) << 8;
            long max = Math.max(r, Math.max(g, b));
            long min = Math.min(r, Math.min(g, b));
            long hue;
            long sat;
            long lum;
            long hsl[] = null;
            // Grey pixels, where all channels match, have no hue and are left unchanged.
            if (max != min) {
                if (max == r) {
                    if (g >= b)
                        hue = (10922L * (g - b)) / (max - min);
                    else
                        hue = (10922L * (g - b)) / (max - min) + 0x10000L;
                } else
                if (max == g)
                    hue = (10922L * (b - r)) / (max - min) + 21845L;
                else
                    hue = (10922L * (r - g)) / (max - min) + 43690L;
                lum = (max + min) >> 1;
                // Standard HSL lightness and saturation: pure red 255,0,0 gives hue 0, lum 32640
                // and sat 65536.
                sat = lum <= 32768L ? ((max - min) << 16) / (lum << 1) : ((max - min) << 16) / (0x20000L - (lum << 1));
                hsl = (new long[] {hue, sat, lum});
            } 
            if (hsl != null) {
    
                // The degree shift is scaled to 65536 per turn, so 90 degrees adds 16384, then
                // wrapped back into range.
                hsl[0] += (hueDelta << 16) / 360;
                if (hsl[0] < 0L)
                    hsl[0] += 0x10000L;
                else
                if (hsl[0] > 0x10000L)
                    hsl[0] -= 0x10000L;
                // Negative percentages scale toward 0, positive ones move that share of the
                // remaining distance to 65536: sat 32768 with +50 becomes 49152.
                if (satDelta < 0)
                    hsl[1] = (hsl[1] * (100 + satDelta)) / 100L;
                else
                    hsl[1] += ((65536L - hsl[1]) * satDelta) / 100L;
                if (lumDelta < 0)
                    hsl[2] = (hsl[2] * (100 + lumDelta)) / 100L;
                else
                    hsl[2] += ((65536L - hsl[2]) * lumDelta) / 100L;
    
                long newHue = hsl[0];
                sat = hsl[1];
                lum = hsl[2];
    
                // Converts back to RGB: upper is the HSL q term and sat is reused for p = 2 * lum
                // - q; unchanged red gives upper 65280 and p 0.
                long upper = lum < 32768L ? (lum * (sat + 0x10000L)) >> 16 : lum + sat - ((lum * sat) >> 16);
                sat = ((0x20000L * lum) >> 16) - upper;
                lum = upper;
    
                long rgbValues[] = new long[3];
                // Red, green and blue sample the hue a third of a turn apart, wrapped into 0 to
                // 65536.
                rgbValues[0] = newHue + 21845L;
                rgbValues[1] = newHue;
                rgbValues[2] = newHue - 21845L;
    
                for (int i = 0; i < 3; i++) {
                    if (rgbValues[i] < 0L)
                        rgbValues[i] += 0x10000L;
                    else
                    if (rgbValues[i] > 0x10000L)
                        rgbValues[i] -= 0x10000L;
                }
    
                byte newRgb[] = new byte[3];
                for (int i = 0; i < 3; i++) {
                    // Piecewise ramp: rising through the first sixth, upper until one half,
                    // falling until two thirds, then lower; red's channels come out as 65280, 0
                    // and 0.
                    if (rgbValues[i] < 10922L)
                        rgbValues[i] = sat + (((lum - sat) * (6L * rgbValues[i])) >> 16);
                    else
                    if (rgbValues[i] < 32768L)
                        rgbValues[i] = lum;
                    else
                    if (rgbValues[i] < 43690L)
                        rgbValues[i] = sat + (((lum - sat) * (6L * (43690L - rgbValues[i]))) >> 16);
                    else
                        rgbValues[i] = sat;
                    // Shifting right by 8 brings each channel back to 0 to 255, so red is restored
                    // as 255,0,0.
                    newRgb[i] = (byte)(rgbValues[i] >> 8);
                }
    
                data[q] = newRgb[0];
                data[q + 1] = newRgb[1];
                data[q + 2] = newRgb[2];
                
            }
        }
    }

    /**
     * Bytes from index 3 below length at or under lo become 0 and at or over hi become 255; in
     * between they scale linearly, so lo 50, hi 200 and 125 give 127.
     */
    private static void stretchContrast(byte[] data, int bppOffset, int length, int lo, int hi,
                                       int base) {
        int range = (hi - lo);

        // Equal bounds return before the division, leaving the data untouched.
        if (range == 0)
            return;

        int v;
        for (int i = 3; i < length; i++) {
            
            if ((v = data[i] & 255) <= lo)
                data[i] = 0;
            else
                if (v >= hi)
                    data[i] = (byte)0xFF;
                else
                    data[i] = (byte)((255 * (v - lo)) / range);
        }
    }

    /**
     * Writes size bytes, most significant first, dropping higher bits: 0x1234 with size 2 gives
     * 0x12 then 0x34.
     */
    private static void writeBigEndian(byte[] buf, int off, int val, int size) {
    	//Now grab the value and cram it into a byte array.
    	for (int i = size - 1; i >= 0; i--) {
            buf[off + i] = (byte) (val);
    		val >>= 8;
    	}
    }

    /**
     * Reverses writeBigEndian; a size of 4 with the top bit set returns a negative int.
     */
    private static int readBigEndian(byte[] buf, int off, int size) {
    	int val = 0;
    
    	//Grab the return value.
    	for (int i = 0; i < size; i++) {
    		val <<= 8;
    		val |= buf[off + i] & 0xff;
    	}
    	
    	return val;
    }

    private static int randomAbs(int n) {
        // A zero n returns 0 instead of dividing by zero; otherwise the result lies in 0 to |n| -
        // 1.
        if (n == 0)
            return 0;
        return Math.abs(random.nextInt() % n);
    }
    
    private static int nextRandom(int n) {
        if (n == 0)
            return 0;
        // The remainder keeps the sign of nextInt, so results lie between -(|n| - 1) and |n| - 1.
        return random.nextInt() % n;
    }

    private void clearStatistics() {
        // Every field of the 38-byte record is written as zero and stored as record 1.
        byte[] buffer = new byte[38];
        int off = 0;
        writeBigEndian(buffer, off, 0, 4); off += 4;
        writeBigEndian(buffer, off, 0, 2); off += 2;
        writeBigEndian(buffer, off, 0, 2); off += 2;
        writeBigEndian(buffer, off, 0, 2); off += 2;
        writeBigEndian(buffer, off, 0, 2); off += 2;
        writeBigEndian(buffer, off, 0, 2); off += 4;
        writeBigEndian(buffer, off, 0, 2); off += 2;
        writeBigEndian(buffer, off, 0, 2); off += 2;
        writeBigEndian(buffer, off, 0, 2); off += 2;
        writeBigEndian(buffer, off, 0, 2); off += 2;
        writeBigEndian(buffer, off, 0, 4); off += 4;
        writeBigEndian(buffer, off, 0, 2); off += 2;
        writeBigEndian(buffer, off, 0, 4); off += 4;
        writeBigEndian(buffer, off, 0, 4); off += 4;
        writeRecord(1, buffer);
    }

    private static int absValue(int i) {
        if (i > 0)
            return i;
        else
            return -i;
    }

    private void drawOverlay(Graphics g, boolean animate) {
        // Draws nothing until setText has set hasText; the footer sits at 176 - footerHeight,
        // drawn by frame index 19 when animate is set.
        if (hasText) {
            g.setClip(0, 0, 132, 176);
            if (animate) {
                drawFrame(g, footerFrames, 19, 0, 176 - footerHeight, 0);
            } else {
                drawFrame(g, footerFrames, 15360, 0, 0, 176 - footerHeight, 0);
            }
    
            // skipStateUpdate hides the captions while the footer graphic is still drawn; font 3
            // matches what setText measured.
            if (!skipStateUpdate) {
                selectFont(3);
                drawText(g, leftText, leftX, captionY, 0);
                drawText(g, middleText, middleX, captionY, 0);
                drawText(g, rightText, rightX, captionY, 0);
            }
        }
    }

    private void latchKeys(int keyCode) {
        // Sets the flags only and never clears them; reset clears them. One code sets backPressed,
        // three others set actionPressed, and any other code is ignored.
        if (keyCode == 536870912) {
            backPressed = true;
            return;
        }
        if (keyCode != 134217728 && keyCode != 256 && keyCode != 2097152) {
            return;
        }
        actionPressed = true;
    }
    
    /**
     * Also restores the static optionScrollForward and optionScroll, which are shared by all instances.
     */
    private void reset() {
        actionPressed = false;
        backPressed = false;
        resetKeys();
        optionScrollForward = true;
        optionScroll = 0;
    }
    
    private static String formatNumber(int n) {
        String s = Integer.toString(n);
        int index = 0;
        // index counts the commas already inserted so that positions are measured from the end
        // past them: 1234567 becomes 1234,567 and then 1,234,567.
        for (int i = 3; i < s.length() - index; i += 3) {
            s = (new StringBuffer()).append(s.substring(0, s.length() - index - i)).append(',').append(s.substring(s.length() - index - i, s.length())).toString();
            index++;
        }
    
        return s;
    }

    /*
     * Builds the menu and information screens of a canvas-based MIDlet and opens external links
     * through the platform. enterState saves the current state into previousState, resets animPhase
     * and then lays out the chosen screen. Option screens build matching label and command arrays that
     * go to setOptions. Panel screens place the shared TextPanel in menu above the footer, and some
     * fill it from a record read with readRecord and readBigEndian. All of them set the soft-key
     * labels through setText. openUrl hands a URL to the running MIDlet and then always sends app
     * event 3.
     */

  private int mode;

  private byte[] gradeBytes;

  private short rowSlotHeight;

  private short rowPadding;

  /**
   * Three layout values for the titled panels: x of the left marker, x of the right marker, and y
   * of the title line's vertical middle.
   */
  private short[] labelPositions;

  private short[] barFills;

  private int posX;

  private int posY;

  private int panelWidth;

  private int panelHeight;

  private String message;

  private static String appVersion = "";

  private static char[] charBuffer;

  // Switches to the given screen and sets up its menu or text panel.
  private void enterState(int state)
  {
    previousState = this.menuId;
    this.menuId = state;
    animPhase = 0;
    switch(state)
    {
    // Main menu; conditional entries are added at matching positions in both lists, so label i and
    // command i always refer to the same item.
    case 0: // '\0'
      textScreen = false;
      Vector vector = new Vector();
      if(GameConfig.hasFirstExtra)
        vector.addElement(getText(GameConfig.firstExtraTextId));
      // With the first extra present, the second entry shows the play text; without it, string 21
      // takes that slot.
      vector.addElement(GameConfig.hasFirstExtra ? getText(GameConfig.playTextId) : getText(21));
      if(GameConfig.hasSecondExtra)
        vector.addElement(getText(GameConfig.secondExtraTextId));
      vector.addElement(getText(22));
      vector.addElement(getText(48));
      vector.addElement(getText(24));
      vector.addElement(getText(25));
      vector.addElement(getText(26));
      vector.addElement(getText(27));
      menuLabels = new String[vector.size()];
      vector.copyInto(menuLabels);
      vector.removeAllElements();
      if(GameConfig.hasFirstExtra)
      {

        vector.addElement(new Byte((byte)34));
      }
      vector.addElement(new Byte((byte)2));
      if(GameConfig.hasSecondExtra)
      {
        vector.addElement(new Byte((byte)33));
      }
      vector.addElement(new Byte((byte)14));
      vector.addElement(new Byte((byte)8));
      vector.addElement(new Byte((byte)1));
      vector.addElement(new Byte((byte)5));
      vector.addElement(new Byte((byte)4));
      vector.addElement(new Byte((byte)12));
      menuCommands = new Byte[vector.size()];
      vector.copyInto(menuCommands);
      vector.removeAllElements();
      // Shift binds looser than minus, so this is (132 - width) >> 1, which centres the sprite's
      // width within 132; a width of 100 gives 16.
      posX = 132 - bgSprites[0].width >> 1;
      posY = 105;
      setOptions(posX, posY, menuLabels, menuCommands);
      // The arrays are cleared only after setOptions has received them.
      menuLabels = null;
      menuCommands = null;
      setText(getText(10), null, getText(17), false);
      break;

    case 1: // '\001'
      Vector vector1 = new Vector();
      // The first entry's wording depends on soundOn, but its command is 0 either way.
      vector1.addElement(soundOn ? getText(46) : getText(47));
      vector1.addElement(getText(50));
      vector1.addElement(getText(49));
      menuLabels = new String[vector1.size()];
      vector1.copyInto(menuLabels);
      vector1.removeAllElements();
      vector1.addElement(new Byte((byte)0));
      vector1.addElement(new Byte((byte)3));
      vector1.addElement(new Byte((byte)17));
      menuCommands = new Byte[vector1.size()];
      vector1.copyInto(menuCommands);
      vector1.removeAllElements();
      setText(getText(10), null, getText(14), false);
      posX = 132 - bgSprites[0].width >> 1;
      posY = 105;
      setOptions(posX, posY, menuLabels, menuCommands);
      menuLabels = null;
      menuCommands = null;
      break;

    case 2: // '\002'
      Vector vector2 = new Vector();
      vector2.addElement(getText(43));
      vector2.addElement(getText(44));
      menuLabels = new String[vector2.size()];
      vector2.copyInto(menuLabels);
      vector2.removeAllElements();
      vector2.addElement(new Byte((byte)0));
      vector2.addElement(new Byte((byte)3));
      menuCommands = new Byte[vector2.size()];
      vector2.copyInto(menuCommands);
      vector2.removeAllElements();
      posX = 132 - bgSprites[0].width >> 1;
      posY = 105;
      setOptions(posX, posY, menuLabels, menuCommands);
      setText(getText(10), null, getText(14), false);
      menuLabels = null;
      menuCommands = null;
      break;

    case 3: // '\003'
      Vector vector3 = new Vector();
      vector3.addElement(getText(87));
      vector3.addElement(getText(85));
      vector3.addElement(getText(88));
      vector3.addElement(getText(89));
      vector3.addElement(getText(86));
      vector3.addElement(getText(185));
      menuLabels = new String[vector3.size()];
      vector3.copyInto(menuLabels);
      vector3.removeAllElements();
      vector3.addElement(new Byte((byte)0));
      vector3.addElement(new Byte((byte)1));
      vector3.addElement(new Byte((byte)2));
      vector3.addElement(new Byte((byte)3));
      vector3.addElement(new Byte((byte)4));
      vector3.addElement(new Byte((byte)5));
      menuCommands = new Byte[vector3.size()];
      vector3.copyInto(menuCommands);
      vector3.removeAllElements();
      // The right soft key is shown only when this menu was reached from state 1.
      if(previousState == 1)
      {
        setText(getText(10), null, getText(14), false);
      } else
      {
        setText(getText(10), null, null, false);
      }
      posX = 132 - bgSprites[0].width >> 1;
      posY = 105;
      // Entering this menu restores the selection, starting on the entry of the current
      // themeIndex.
      restoreSelection = true;
      restoreCommand = themeIndex;
      setOptions(posX, posY, menuLabels, menuCommands);
      menuLabels = null;
      menuCommands = null;
      charBuffer = null;
      break;

    case 4: // '\004'
      textScreen = true;
      confirmMode = -1;
      posX = 6;
      panelWidth = (short)(132 - (posX << 1));
      panelHeight = 100;
      // The panel's bottom edge ends 3 above the footer; with footerHeight 20 this gives 176 - 20
      // - 3 - 100 = 53.
      posY = (short)(176 - footerHeight - 3 - panelHeight);
      appVersion = GameConfig.getAppProperty("MIDlet-Version");
      // Three '@'-prefixed lines, in this order: string 179, the MIDlet-Version property, and
      // string 36.
      message = (new StringBuffer()).append('@').append(getText(179)).append('\n').append('@').append(appVersion.equals("") ? "1.0.0" : appVersion).append('\n').append('@').append(getText(36)).toString();
      menu.setup(posX, posY, panelWidth, panelHeight, getText(55), 0, message, 1, 0, (byte)0, 2, false, true);
      setText(null, null, getText(14), false);
      break;

    case 5: // '\005'
      textScreen = true;
      confirmMode = -1;
      posX = 6;
      panelWidth = (short)(132 - (posX << 1));
      panelHeight = 100;
      posY = (short)(176 - footerHeight - 3 - panelHeight);
      // String ids follow the level, so helpPageNumber 1 shows string 37 and each higher level shows
      // the next id.
      message = getText((37 + helpPageNumber) - 1);
      String helpTitle = (new StringBuffer()).append(getText(56)).append(" ").append(helpPageNumber).append(" / ").append(6).toString();
      menu.setup(posX, posY, panelWidth, panelHeight, helpTitle, 0, message, 1, 0, (byte)0, 2, false, true);
      message = null;
      // Left marker: centre the title, then step back two corner widths. With posX 6, panelWidth
      // 120 and a 40-wide title, (120 - 40) >> 1 = 40, so 46 - 2w.
      labelPositions[0] = (short)(posX + (panelWidth - textWidth(menu.titleLines[0]) >> 1) - 2 * cornerSprites[2].width);
      // Right marker: one corner width past the title's right end, which is 6 + 80 + w in the same
      // example.
      labelPositions[1] = (short)(posX + (panelWidth + textWidth(menu.titleLines[0]) >> 1) + cornerSprites[2].width);
      labelPositions[2] = (short)(menu.top + menu.headerOffset + (menu.lineHeight >> 1));
      setText(null, null, getText(14), false);
      break;

    case 6: // '\006'
      setText(null, null, null, false);
      posX = 6;
      panelWidth = (short)(132 - (posX << 1));
      panelHeight = 58;
      posY = (short)(176 - footerHeight - 3 - panelHeight);
      menu.setup(posX, posY, panelWidth, panelHeight, getText(0), 1, 0, (byte)0, 2, false, true);
      animPhase = 0;
      break;

    case 8: // '\b'
      initLayout();
      setText(getText(11), null, getText(14), false);
      break;

    case 10: // '\n'
      break;

    case 11: // '\013'
      setText(null, null, getText(14), false);
      posX = 6;
      panelWidth = (short)(132 - (posX << 1));
      panelHeight = 100;
      posY = (short)(176 - footerHeight - 3 - panelHeight);
      menu.setup(posX, posY, panelWidth, panelHeight, getText(93), 0, "", 0, 0, (byte)0, 2, false, true);
      menu.lineCount--;
      // The font must be selected before the title widths are measured below, or the markers would
      // be placed with another font's widths.
      selectFont(3);
      labelPositions[0] = (short)(posX + (panelWidth - textWidth(menu.titleLines[0]) >> 1) - 2 * cornerSprites[2].width);
      labelPositions[1] = (short)(posX + (panelWidth + textWidth(menu.titleLines[0]) >> 1) + cornerSprites[2].width);
      labelPositions[2] = (short)(menu.top + menu.headerOffset + (menu.lineHeight >> 1));
      firstVisibleRow = 0;
      showScrollBar = false;
      rowTitles = new String[6][];
      rowDetails = new String[6][];
      itemHeights = new short[6];
      itemCounts = new int[6];
      rowOffsets = new short[6];
      rowThresholds = new int[6][];
      barFills = new short[6];
      gradeBytes = new byte[6];
      recordData = readRecord(1);
      // With no record every count stays 0, so all rows show zero progress.
      if(recordData != null)
      {
        itemCounts[0] = (short)readBigEndian(recordData, 20, 2);
        if(itemCounts[0] > winStreakThresholds[2])
          itemCounts[0] = winStreakThresholds[2];
        itemCounts[1] = (short)readBigEndian(recordData, 22, 2);
        if(itemCounts[1] > closeGuessThresholds[2])
          itemCounts[1] = closeGuessThresholds[2];
        // Integer division drops the remainder; a stored 7,500,000 becomes 7 before the cap is
        // applied.
        itemCounts[2] = readBigEndian(recordData, 0, 4) / 1000000;
        if(itemCounts[2] > millionsWonThresholds[2])
          itemCounts[2] = millionsWonThresholds[2];
        itemCounts[3] = (short)readBigEndian(recordData, 4, 2);
        if(itemCounts[3] > questionsAskedThresholds[2])
          itemCounts[3] = questionsAskedThresholds[2];
        itemCounts[4] = readBigEndian(recordData, 24, 4) / 3600;
        if(itemCounts[4] > hoursPlayedThresholds[2])
          itemCounts[4] = hoursPlayedThresholds[2];
        // Reads the same four bytes as row 2, but without dividing, and compares the result
        // against rankThresholds.
        itemCounts[5] = readBigEndian(recordData, 0, 4);
        if(itemCounts[5] > rankThresholds[2])
          itemCounts[5] = rankThresholds[2];
      }
      rowThresholds[0] = winStreakThresholds;
      rowThresholds[1] = closeGuessThresholds;
      rowThresholds[2] = millionsWonThresholds;
      rowThresholds[3] = questionsAskedThresholds;
      rowThresholds[4] = hoursPlayedThresholds;
      rowThresholds[5] = rankThresholds;
      String rowDetail = (new StringBuffer()).append(itemCounts[0]).append(" / ").append(rowThresholds[0][2]).append(" ").append(getText(95)).toString();
      layoutRow(0, getText(94), rowDetail, itemCounts[0], rowThresholds[0]);
      rowDetail = (new StringBuffer()).append(itemCounts[1]).append(" / ").append(rowThresholds[1][2]).append(" ").append(getText(97)).toString();
      layoutRow(1, getText(96), rowDetail, itemCounts[1], rowThresholds[1]);
      rowDetail = (new StringBuffer()).append(itemCounts[2]).append(" / ").append(rowThresholds[2][2]).append(" ").append(getText(99)).toString();
      layoutRow(2, getText(98), rowDetail, itemCounts[2], rowThresholds[2]);
      rowDetail = (new StringBuffer()).append(itemCounts[3]).append(" / ").append(rowThresholds[3][2]).append(" ").append(getText(101)).toString();
      layoutRow(3, getText(100), rowDetail, itemCounts[3], rowThresholds[3]);
      rowDetail = (new StringBuffer()).append(itemCounts[4]).append(" / ").append(rowThresholds[4][2]).append(" ").append(getText(103)).toString();
      layoutRow(4, getText(102), rowDetail, itemCounts[4], rowThresholds[4]);
      String rankLabel;
      // Thresholds are tested from highest to lowest, so the first bound the value reaches picks
      // the label, and values below element 0 fall through to string 110.
      if(itemCounts[5] >= rowThresholds[5][2])
        rankLabel = getText(109);
      else
      if(itemCounts[5] >= rowThresholds[5][1])
        rankLabel = getText(108);
      else
      if(itemCounts[5] >= rowThresholds[5][0])
        rankLabel = getText(107);
      else
        rankLabel = getText(110);
      layoutRow(5, getText(106), rankLabel, itemCounts[5], rowThresholds[5]);
      recordData = null;
      shownRows = 0;
      rowSlotHeight = 0;
      for(int i = 0; i < 6; i++)
        if(itemHeights[i] > rowSlotHeight)
          rowSlotHeight = itemHeights[i];

      // rowSlotHeight starts at 0 and only grows, so after adding 10 it is at least 10, and the divisor
      // on the next line is at least 9, never zero.
      rowSlotHeight += 10;
      rowsPerView = (short)(menu.innerHeight / (rowSlotHeight - 1));
      shownRows = rowsPerView;
      for(int j = 0; j < 6; j++)
        rowOffsets[j] = (short)(rowSlotHeight - itemHeights[j] >> 1);

      // shownRows cannot be negative, so shownRows + 1 is at least 1; the result is the spare height
      // split evenly into shownRows + 1 gaps.
      rowPadding = (short)((menu.innerHeight - shownRows * rowSlotHeight) / (shownRows + 1));
      // When fewer than five rows fit, showScrollBar is turned on and scrollThumbHeight divides
      // the height into (6 - shownRows) + 1 steps; with shownRows 3, that is scrollBarHeight / 4.
      if(shownRows < 5)
      {
        showScrollBar = true;
        scrollBarHeight = (short)(menu.innerHeight - 1);
        scrollThumbY = (short)(menu.innerTop + 3);
        scrollThumbHeight = (short)(scrollBarHeight / ((6 - shownRows) + 1));
        break;
      }
      break;

	case 13: // '\r'
      confirmMode = -1;
      posX = 4;
      panelWidth = 132 - (posX << 1);
      panelHeight = 176 - footerHeight - 8;
      // Since panelHeight is 176 - footerHeight - 8, this always works out to 6 for any footer
      // height.
      posY = 176 - footerHeight - 2 - panelHeight;
      menu.setup(posX, posY, panelWidth, panelHeight, getText(32), 1, 0, (byte)0, 2, true, true);
      menu.setSoftKeys(getText(12), null);
      break;

    case 14: // '\016'
      setText(null, null, getText(14), false);
      recordData = readRecordPadded(1);
      String statsText = (new StringBuffer()).append(getText(111)).append('\n').toString();
      // Each value line starts with '@' and is followed by a blank line; the four-byte totals here
      // go through formatNumber with string 124 in front.
      statsText = (new StringBuffer()).append(statsText).append(String.valueOf('@')).append(getText(124)).append(formatNumber(readBigEndian(recordData, 0, 4))).append('\n').append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(getText(112)).append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(String.valueOf('@')).append(Integer.toString((short)readBigEndian(recordData, 4, 2))).append('\n').append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(getText(113)).append('\n').toString();
      int questionsWonPercent = 0;
      // The divisor is tested first, so an empty record field shows 0 % in both this line and its
      // complement.
      if((short)readBigEndian(recordData, 4, 2) != 0)
        questionsWonPercent = ((short)readBigEndian(recordData, 6, 2) * 100) / (short)readBigEndian(recordData, 4, 2);
      statsText = (new StringBuffer()).append(statsText).append(String.valueOf('@')).append(Integer.toString(questionsWonPercent)).append(" %\n").append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(getText(114)).append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(String.valueOf('@')).append(Integer.toString((short)readBigEndian(recordData, 4, 2) == 0 ? 0 : 100 - questionsWonPercent)).append(" %\n").append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(getText(115)).append('\n').toString();
      int matchesWonPercent = 0;
      if((short)readBigEndian(recordData, 10, 2) != 0)
        matchesWonPercent = ((short)readBigEndian(recordData, 8, 2) * 100) / (short)readBigEndian(recordData, 10, 2);
      statsText = (new StringBuffer()).append(statsText).append(String.valueOf('@')).append(Integer.toString(matchesWonPercent)).append(" %\n").append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(getText(116)).append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(String.valueOf('@')).append(Integer.toString((short)readBigEndian(recordData, 10, 2) == 0 ? 0 : 100 - matchesWonPercent)).append(" %\n").append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(getText(117)).append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(String.valueOf('@')).append(getText(124)).append(formatNumber(readBigEndian(recordData, 12, 4))).append('\n').append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(getText(118)).append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(String.valueOf('@')).append(Integer.toString((short)readBigEndian(recordData, 16, 2))).append('\n').append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(getText(123)).append('\n').toString();
      statsText = (new StringBuffer()).append(statsText).append(String.valueOf('@')).append(Integer.toString((short)readBigEndian(recordData, 18, 2))).toString();
      // The bytes are used only to build the text, so the reference is dropped before the panel is
      // set up.
      recordData = null;
      posX = 6;
      panelWidth = (short)(132 - (posX << 1));
      panelHeight = 100;
      posY = (short)(176 - footerHeight - 3 - panelHeight);
      menu.setup(posX, posY, panelWidth, panelHeight, getText(53), 0, statsText, 1, 0, (byte)0, 2, false, true);
      labelPositions[0] = (short)(posX + (panelWidth - textWidth(menu.titleLines[0]) >> 1) - 2 * cornerSprites[2].width);
      labelPositions[1] = (short)(posX + (panelWidth + textWidth(menu.titleLines[0]) >> 1) + cornerSprites[2].width);
      labelPositions[2] = (short)(menu.top + menu.headerOffset + (menu.lineHeight >> 1));
      break;

    case 17: // '\021'
      confirmMode = -1;
      posX = 4;
      panelWidth = 132 - (posX << 1);
      panelHeight = 176 - footerHeight - 8;
      // Same arithmetic as state 13, so posY is again always 6.
      posY = 176 - footerHeight - 2 - panelHeight;
      menu.setup(posX, posY, panelWidth, panelHeight, getText(51), 1, 0, (byte)0, 2, true, true);
      menu.setSoftKeys(getText(34), getText(35));
      break;

    case 30: // '\036'
      posX = 13;
      panelWidth = 106;
      panelHeight = 35;
      // Fixed 106-wide panel starting at 13, lifted 3 above the footer like the other panels.
      posY = 176 - footerHeight - 3 - panelHeight;
      menu.setup(posX, posY, panelWidth, panelHeight, getText(126), 1, 0, (byte)0, 2, true, true);
      setText(getText(34), null, getText(35), false);
      break;

    case 29: // '\035'
      Vector vector4 = new Vector();
      vector4.addElement(getText(31));
      vector4.addElement(getText(30));
      menuLabels = new String[vector4.size()];
      vector4.copyInto(menuLabels);
      vector4.removeAllElements();
      vector4.addElement(new Byte((byte)0));
      vector4.addElement(new Byte((byte)30));
      menuCommands = new Byte[vector4.size()];
      vector4.copyInto(menuCommands);
      vector4.removeAllElements();
      posX = 132 - bgSprites[0].width >> 1;
      posY = 105;
      setOptions(posX, posY, menuLabels, menuCommands);
      setText(getText(10), null, getText(14), false);
      menuLabels = null;
      menuCommands = null;
      break;

    case 27: // '\033'
      posX = 13;
      panelWidth = (short)(132 - (posX << 1));
      // Panel height follows the first background sprite's height, not a fixed value.
      panelHeight = bgSprites[0].height;
      posY = 176 - footerHeight - panelHeight - 3;
      if(menu == null)
        menu = new TextPanel();
      menu.setup(posX, posY, panelWidth, panelHeight, getText(167), 1, 0, (byte)0, 2, true, true);
      menu.setSoftKeys(getText(34), getText(35));
      break;

    case 35: // '#'
      panelWidth = 88;
      panelHeight = 100;
      // (132 - 88) >> 1 = 22 centres the 88-wide panel.
      posX = (short)(132 - panelWidth >> 1);
      posY = (short)(176 - footerHeight - 3 - panelHeight);
      message = (new StringBuffer()).append(GameConfig.trialSeconds).append(" seconds remaining.").toString();
      menu.setup(posX, posY, panelWidth, panelHeight, getText(GameConfig.timerTitleId), 0, message, 1, 0, (byte)0, 2, false, true);
      setText(getText(12), null, getText(14), false);
      break;
    }
  }

  /**
   * Passes the URL to the running MIDlet's platformRequest; any exception is printed and not
   * rethrown.
   */
  private void openUrl(String url)
  {
    try
    {
      PowerOf10MIDlet.instance.platformRequest(url);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // Runs whether or not the request failed, so the app always quits afterwards, as if app event 3 had
    // arrived.
    handleAppEvent(3);
  }

    /*
     * Loads assets in stages, paints the menu-style screens of a 132x176 canvas and handles the
     * character-customisation and option-selector input. loadStep is called with each step number it
     * returns until it reaches 10. Its static sprite and image arrays are shared by every painting
     * method, and its last step calls initState, which creates cursorPos, cursorLimits, logoCenter
     * and labelPositions for initLayout and drawScreen. drawScreen picks what to paint from menuId.
     * setOptions must fill optionLabels, optionX, optionY and optionOrder before updateInput and updateNeighbors
     * run, because both read them to scroll the three visible options.
     */
    /**
     * Reset to 0 in initLayout.
     */
    private short                  scroll;
    private short                  imageY;
    private Image                  nameImage;
    /**
     * Holds the logo centre: index 0 is x and index 1 is y.
     */
    private int[]                  logoCenter;
    private short                  originX;
    private short                  originY;
    /**
     * Horizontal start of each option, so that its upper-case text is centred within
     * bgSprites[0].width.
     */
    private short[]                optionX;
    private String[]               optionLabels;
    private boolean                exitFlag;
    private boolean                selectorAnimating;
    private boolean                sliding;
    private short                  barOutlineWidth;
    /**
     * Rotation buffer of option indexes: slot 0 is the next option, slot 1 the current one and
     * slot 2 the previous one.
     */
    private byte[]                 optionOrder;
    /**
     * Y positions paired with the optionOrder slots.
     */
    private short[]                optionY;
    /**
     * Direction of the scroll: +1 after an up key, -1 after a down key.
     */
    private byte                   direction;
    /**
     * Scroll offset that builds toward twice halfSpacing, one option spacing.
     */
    private short                  slideOffset;
    /**
     * Half the spacing between neighbouring options, in pixels.
     */
    private short                  halfSpacing;
    /**
     * True while animation 20 plays after a confirm.
     */
    private boolean                showOverlay;

    // ═══════════════════════════════════════════════════════════════════════
    // drawScreen — paint the current screen according to its state
    // ═══════════════════════════════════════════════════════════════════════
    private void drawScreen(Graphics graphics)
    {
        // Cases that return skip the shared break. Cases 9 and 10 paint nothing, and values with
        // no case also paint nothing.
        switch (menuId)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 29:
            drawBackdrop(graphics);
            drawContent(graphics);
            return;
        case 4:
        case 13:
        case 17:
        case 27:
        case 30:
        case 35:
            // These states add the backdrop and then share the menu-only painting of case 6.
            drawBackdrop(graphics);
            // falls through
        case 6:
            menu.paint(graphics);
            break;
        case 5:
            drawBackdrop(graphics);
            menu.paint(graphics);
            cornerSprites[2].draw(graphics, labelPositions[0], labelPositions[2], 0);
            cornerSprites[3].draw(graphics, labelPositions[1], labelPositions[2], 0);
            return;
        case 8:
            drawBackdrop(graphics);
            menu.paint(graphics);
            graphics.setColor(12494652);
            // Border is 2 pixels wider and 2 pixels taller than the 55-pixel window, so 1 pixel of
            // this colour shows around it.
            graphics.fillRect(menu.x + (menu.width - backgroundImage.getWidth() - 2 >> 1), listY - 1,
                              backgroundImage.getWidth() + 2, 57);
            // Clips to the 55-pixel window at listY, so only part of the stacked images drawn at
            // imageY shows.
            graphics.setClip(menu.x + (menu.width - backgroundImage.getWidth() >> 1), listY,
                             backgroundImage.getWidth(), 55);
            graphics.drawImage(backgroundImage, menu.x + (menu.width - backgroundImage.getWidth() >> 1), imageY, 0);
            graphics.drawImage(nameImage, menu.x + (menu.width - nameImage.getWidth() >> 1),
                               imageY + backgroundImage.getHeight(), 0);
            // Restores the full-screen clip; without it the logo, cursor and corner sprites would
            // be cut to the window.
            graphics.setClip(0, 0, 132, 176);
            // Frame 4 or frame 5 behind the logo matches the two animations that initLayout
            // starts.
            if (cursorPos[0] == 0)
            {
                drawFrame(graphics, cells, 4, logoCenter[0], logoCenter[1], 0);
            }
            else
            {
                drawFrame(graphics, cells, 5, logoCenter[0], logoCenter[1], 0);
            }
            logoSprite.draw(graphics, logoCenter[0] - (logoSprite.width >> 1),
                            logoCenter[1] - (logoSprite.height >> 1) + 1, 0);
            cursor.paint(graphics);
            // x 66 is the screen centre. These two sprites sit just above and just below the
            // middle of the footer strip.
            cornerSprites[0].draw(graphics, 66, 176 - (footerHeight >> 1) - cornerSprites[0].height, 0);
            cornerSprites[1].draw(graphics, 66, 176 - (footerHeight >> 1) + cornerSprites[1].height, 0);
            return;
        case 9:
            return;
        case 10:
            return;
        case 11:
            drawBackdrop(graphics);
            menu.paint(graphics);
            if (showScrollBar)
            {
                graphics.setColor(13870592);
                // Outline and thumb both sit at the right edge of the text area, 4 pixels in.
                graphics.drawRect(menu.x + menu.margin + menu.textWidth - 4 - 1, menu.innerTop + 1, 4, scrollBarHeight - 1);
                graphics.setColor(13870592);
                graphics.fillRect(menu.x + menu.margin + menu.textWidth - 4 + 1, scrollThumbY, 1, scrollThumbHeight);
            }
            // Draws only shownRows rows, starting at firstVisibleRow. Every row step is rowPadding plus
            // rowSlotHeight, whatever the row's own text height.
            for (int row = 0; row < shownRows; row++)
            {
                int item = row + firstVisibleRow;
                int left = menu.x + menu.margin;
                int top = menu.innerTop + rowPadding + row * (rowPadding + rowSlotHeight);
                selectFont(3);
                // rowOffsets shifts this row's text and icon down inside its fixed slot.
                int textY = top + rowOffsets[item];
                for (int line = 0; line < rowTitles[item].length; line++)
                {
                    drawText(graphics, rowTitles[item][line], left + iconSprites[1].width + 5, textY, 0);
                    textY += fontHeight();
                }
                selectFont(2);
                for (int line = 0; line < rowDetails[item].length; line++)
                {
                    drawText(graphics, rowDetails[item][line], left + iconSprites[1].width + 5, textY, 0);
                    textY += fontHeight();
                }
                // progress bar below the row's text
                graphics.setColor(3779002);
                // The outline is barOutlineWidth wide and 7 high; a black inner area sits 1 pixel in,
                // and a fill 2 pixels in grows to barFills[item].
                graphics.drawRect(left + iconSprites[1].width + 5, textY + 4, barOutlineWidth, 7);
                graphics.setColor(0);
                graphics.fillRect(left + iconSprites[1].width + 5 + 1, textY + 5, barOutlineWidth - 2, 5);
                graphics.setColor(3779002);
                graphics.fillRect(left + iconSprites[1].width + 5 + 2, textY + 6, barFills[item], 4);
                // Grades outside 0 to 3 leave the row without an icon.
                switch (gradeBytes[item])
                {
                case 0:
                    iconSprites[0].draw(graphics, left + 4, top + rowOffsets[item], 0);
                    break;
                case 1:
                    iconSprites[1].draw(graphics, left + 4, top + rowOffsets[item], 0);
                    break;
                case 2:
                    iconSprites[2].draw(graphics, left + 4, top + rowOffsets[item], 0);
                    break;
                case 3:
                    iconSprites[3].draw(graphics, left + 4, top + rowOffsets[item], 0);
                    break;
                default:
                    break;
                }
            }
            cornerSprites[2].draw(graphics, labelPositions[0], labelPositions[2], 0);
            cornerSprites[3].draw(graphics, labelPositions[1], labelPositions[2], 0);
            return;
        case 14:
            drawBackdrop(graphics);
            menu.paint(graphics);
            cornerSprites[2].draw(graphics, labelPositions[0], labelPositions[2], 0);
            cornerSprites[3].draw(graphics, labelPositions[1], labelPositions[2], 0);
            return;
        default:
            break;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // initLayout — layout of the character setup screen
    // ═══════════════════════════════════════════════════════════════════════
    private void initLayout()
    {
        // Resets every slot to its default before the layout is built, so any earlier roll is
        // dropped.
        cursorPos[0] = 0;
        cursorPos[1] = 0;
        cursorPos[2] = 0;
        cursorPos[3] = 0;
        cursorPos[4] = 2;
        cursorPos[5] = 1;
        cursorPos[6] = 0;
        cursorPos[7] = 0;
        // cursorPos[0] was just set to 0, so the default coordinate tables are always the ones
        // used here.
        short[] xs = (cursorPos[0] == 0) ? defaultXs : altXs;
        short[] ys = (cursorPos[0] == 0) ? defaultYs : altYs;
        // The arguments are passed in the slot order 0, 2, 3, 4, 5, 1, 6, not in index order.
        cells = buildFrames(
                               cursorPos[0],
                               cursorPos[2],
                               cursorPos[3],
                               cursorPos[4],
                               cursorPos[5],
                               cursorPos[1],
                               cursorPos[6]);
        // Places each new frame at the coordinates captured from the matching cell in load step 8.
        // xs and ys must be at least as long as the new cells array.
        for (int i = 0; i < cells.length; i++)
        {
            cells[i].x = xs[i];
            cells[i].y = ys[i];
        }
        scroll = 0;
        blinkPhase = 0;
        startAnimation(4, 13312, 0);
        startAnimation(5, 13313, 0);
        // The panel is 110 pixels tall and ends 3 pixels above the footer. For example,
        // footerHeight 20 gives y 43.
        short panelY = (short)(176 - footerHeight - 110 - 3);
        // Sets up the outer panel first, because the margin and title height used below come from
        // it.
        menu.setup(6, panelY, 120, 110, getText(58), 0, "", 0, 0, (byte) 0, 2, false, true);
        labels = new String[8];
        for (int i = 0; i < 8; i++)
        {
            labels[i] = getText(i + 2);
        }
        selectFont(2);
        int height = backgroundImage.getHeight() + nameImage.getHeight();
        // Three font-2 rows at the bottom of the panel are reserved for the selector.
        int labelsHeight = fontHeight() * 3;

        int listHeight = 110 - labelsHeight - (menu.margin << 1) - menu.titleHeight;
        // Centres the 55-pixel image window in the height left between the title and the selector
        // rows.
        listY = (short) (panelY + menu.margin + menu.titleHeight + ((listHeight - 55) >> 1));

        // Centres the two stacked images in the same space, so one part may extend past the
        // clipped window.
        imageY = (short) (panelY + menu.margin + menu.titleHeight + ((listHeight - height) >> 1));
        logoCenter[0] = 66;
        // Puts the logo centre near the bottom edge of the window, 2 pixels up.
        logoCenter[1] = listY + 55 - (logoSprite.height >> 1) - 2;
        cursor.init(6 + menu.margin, panelY + 110 - labelsHeight,
                       120 - (menu.margin << 1), labelsHeight,
                       getText(58), labels,
                       null, 0, false, true);
        cursor.toggleBlink();
        cursorIndex = 0;
        if (gameMode == 3 && previousState != 0)
        {
            if (currentPlayer == 0)
            {
                // Turn 0 gives player 1; any other turn gives player 2. The text is wrapped to the
                // panel width in at most 3 lines.
                menu.lines = TextPanel.wrapText(getText(81) + " 1" + getText(80), menu.textWidth, 3);
            }
            else
            {
                menu.lines = TextPanel.wrapText(getText(81) + " 2" + getText(80), menu.textWidth, 3);
            }
        }
        // Takes the snapshot only after every slot is final.
        System.arraycopy(cursorPos, 0, lastCursorPos, 0, cursorPos.length);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // randomizeChoice — roll random customisation values
    // ═══════════════════════════════════════════════════════════════════════
    private void randomizeChoice(boolean reroll)
    {
        // Slot 0 takes one of two values; the other slots are bounded by cursorLimits.
        cursorPos[0] = (byte) randomAbs(2);
        for (int i = 1; i < 8; i++)
        {
            cursorPos[i] = (byte) randomAbs(cursorLimits[i]);
        }
        if (reroll)
        {
            // Slot 2 must hold a saved choice whenever reroll is true, because its bytes are read
            // without a null check.
            byte[] savedChoice = loadChoice(2);
            // roll again until the choice differs enough from the saved one
            while (savedChoice[0] == cursorPos[0]
                           && (savedChoice[2] == cursorPos[2]
                                       || savedChoice[4] == cursorPos[4]))
            {
                cursorPos[0] = (byte) randomAbs(2);
                for (int k = 1; k < 8; k++)
                {
                    cursorPos[k] = (byte) randomAbs(cursorLimits[k]);
                }
            }
        }
        if (reroll)
        {
            // A reroll is saved to record 5. If the write fails, the screen moves to state 15.
            if (!saveChoice((byte) 5))
            {
                setScreenState(15);
                return;
            }
        }
    }

    private boolean saveChoice(byte recordId)
    {
        // Packs slots 0 to 6 into an 11-byte record. Bytes 2, 4, 7 and 10 stay 0, and slot 7 is
        // not stored.
        recordData = new byte[11];
        recordData[0] = cursorPos[0];
        recordData[1] = cursorPos[1];
        recordData[2] = 0;
        recordData[3] = cursorPos[2];
        recordData[4] = 0;
        recordData[5] = cursorPos[3];
        recordData[6] = cursorPos[4];
        recordData[7] = 0;
        recordData[8] = cursorPos[5];
        recordData[9] = cursorPos[6];
        boolean result = BaseCanvas.writeRecord(recordId, recordData);
        // The buffer is dropped after the write; only the success flag is kept.
        recordData = null;
        return result;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // drawBackdrop — paint the generic scene background for the non-gameplay menus
    // ═══════════════════════════════════════════════════════════════════════
    private void drawBackdrop(Graphics g)
    {
        // Resets the clip first, so a clip left by earlier painting cannot cut off the fill.
        g.setClip(0, 0, 132, 176);
        g.setColor(532536);
        g.fillRect(0, 0, 132, 176);
        // "132 - width >> 1" groups as (132 - width) >> 1 and centres the image horizontally.
        g.drawImage(backdropImage, 132 - backdropImage.getWidth() >> 1, 0, 0);
        // Animation 12 is started in load step 1 and drawn at the origin.
        drawFrame(g, backdropAnimSprites, 12, 0, 0, 0);
        // Resets the clip again, because the frame drawing may change it before the overlay is
        // drawn.
        g.setClip(0, 0, 132, 176);
        drawOverlay(g, false);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // loadStep — one step of the staged asset loader
    // ═══════════════════════════════════════════════════════════════════════
    private int loadStep(int step)
    {
        // Each step loads one batch and returns the next step number. Step 9 returns 10, and any
        // step of 10 or more also returns 10, which ends the loading.
        switch (step)
        {

        case 0:
            soundPlayer = new MidiPlayer(this, 1);
            soundPlayer.load(0, 3072, -1, 0);
            return 1;

        case 1:
            backdropImage = loadImage(18435);
            backdropAnimSprites = loadSprites(18433);
            loadAnimation(18432);
            startAnimation(12, 18432, 0);
            return 2;

        case 2:
            bgSprites = loadSprites(20482);
            overlaySprites = loadSprites(20483);
            loadAnimation(20480);
            loadAnimation(20481);
            return 3;

        case 3:
            logoSprite = loadSprites(1031)[0];
            backgroundImage = loadImage(5127);
            nameImage = loadImage(5129);
            // The selector sprites are static and loaded only once, even if this step runs again.
            if (ItemSelector.sprites == null)
            {
                ItemSelector.sprites = loadSprites(1033);
            }
            return 4;

        case 4:
            TextPanel.frameSprites = loadSprites(1030);
            iconSprites = loadSprites(1029);
            cornerSprites = loadSprites(1026);
            return 5;

        case 5:
            initResources();
            return 6;

        case 6:
        {
            loadAnimation(15360);
            startAnimation(19, 15360, 0);
            // Three slots: one sprite from set 23552, then sets 15361 and 15362. arraycopy throws
            // if those two sets hold more than two sprites together.
            Sprite[] frames = new Sprite[3];

            Sprite[] first = new Sprite[1];
            first[0] = loadSprites(23552)[1];
            System.arraycopy(first, 0, frames, 0, first.length);
            int offset = first.length;

            Sprite[] second = loadSprites(15361);
            System.arraycopy(second, 0, frames, offset, second.length);
            offset += second.length;
            // footerHeight adds up the first-sprite heights of both footer sets.
            footerHeight = second[0].height;

            Sprite[] third = loadSprites(15362);
            System.arraycopy(third, 0, frames, offset, third.length);
            footerHeight += third[0].height;

            footerFrames = frames;
            return 7;
        }

        case 7:
            return 8;

        case 8:
        {
            byte[] buffer = loadResource(13314);
            // Both tables come from one buffer. The first read returns the offset where the second
            // table starts.
            int pos = readShortTable(colorShifts, 5, 3, buffer, 0);
            readShortTable(colorTable, 10, 5, buffer, pos);
            loadAnimation(13312);
            loadAnimation(13313);
            cells = loadSprites(13315);
            // Only the coordinates of the two layout sets are kept. cells ends this step holding
            // set 13316 until initLayout replaces it.
            defaultXs = new short[cells.length];
            altXs = new short[cells.length];
            defaultYs = new short[cells.length];
            altYs = new short[cells.length];
            for (int ci = 0; ci < cells.length; ci++)
            {
                defaultXs[ci] = cells[ci].x;
                defaultYs[ci] = cells[ci].y;
            }
            cells = loadSprites(13316);
            for (int ci = 0; ci < cells.length; ci++)
            {
                altXs[ci] = cells[ci].x;
                altYs[ci] = cells[ci].y;
            }
            // With no saved choice in slot 2, a rebuild is flagged and cursorIndex starts at 3.
            rebuildPending = loadChoice(2) == null;
            if (rebuildPending)
            {
                cursorIndex = 3;
            }
            return 9;
        }

        case 9:
            initState();
            // Set after initState and kept for the rest of the run.
            frameInterval = 45;
            return 10;

        default:
            return 10;
        }
    }

    // ── Initialise mutable state after assets are loaded ───────────────────
    private void initState()
    {
        currentPlayer = 0;
        sliding = false;

        exitFlag = false;
        hideOptions = false;

        // Arrays are created here, so any code that reads them must run after load step 9.
        labelPositions = new short[3];

        if (cursor == null)
        {
            cursor = new ItemSelector();
        }
        cursorPos = new byte[8];
        lastCursorPos = new byte[8];
        cursorLimits = new byte[8];
        // Upper bound of each customisation slot. For example, slot 3 gets one of 5 values.
        cursorLimits[0] = 2;
        cursorLimits[1] = 3;
        cursorLimits[2] = 4;
        cursorLimits[3] = 5;
        cursorLimits[4] = 3;
        cursorLimits[5] = 5;
        cursorLimits[6] = 2;
        cursorLimits[7] = 2;

        helpPageNumber = 1;

        logoCenter = new int[2];
        // Bonus mode is on only when record 2 already exists.
        hasContestant = BaseCanvas.readRecord(2) != null;
    }

    // ── Load step 5: the fonts and the text table are already built by BaseCanvas ──
    private void initResources()
    {
    }

    // ── Layout a single status row and compute its progress bar width ──────
    private void layoutRow(int rowIdx, String heading, String detail, int value, int[] thresholds)
    {
        // Text width left after the 4-pixel inset, the icon, a 5-pixel gap and 2 pixels.
        int maxW = menu.textWidth - 4
                           - iconSprites[1].width - 5 - 2;
        barOutlineWidth = (short)(maxW - iconSprites[1].width);
        selectFont(3);
        String[] headingLines = TextPanel.wrapText(heading, maxW, 3);
        // Row height is built up from heading lines in font 3, detail lines in font 2, and 10 pixels
        // for the bar.
        itemHeights[rowIdx] = (short)(fontHeight() * headingLines.length);
        selectFont(2);
        String[] detailLines = TextPanel.wrapText(detail, maxW, 3);
        itemHeights[rowIdx] += (short)(fontHeight() * detailLines.length);
        rowTitles[rowIdx] = new String[headingLines.length];
        rowDetails[rowIdx] = new String[detailLines.length];
        for (int i = 0; i < headingLines.length; i++)
        {
            rowTitles[rowIdx][i] = headingLines[i];
        }
        for (int i = 0; i < detailLines.length; i++)
        {
            rowDetails[rowIdx][i] = detailLines[i];
        }
        itemHeights[rowIdx] += 10;
        gradeBytes[rowIdx] = 0;
        // Thresholds must be in ascending order, because counting stops at the first one not
        // reached. For example, value 250 with {100, 200, 300} gives 2.
        for (int k = 0; k < thresholds.length; k++) // count the thresholds reached
        {
            if (value < thresholds[k])
            {
                break;
            }
            gradeBytes[rowIdx]++;
        }
        // Row 5 fills a third of the bar per threshold reached, plus a part from the value as a
        // percentage of the next threshold. With a bar of 57 and value 150 on {100, 200, 300}:
        // reached is 1, percent is 75, so the fill is 19 + 75*19/100 = 33.
        if (rowIdx == 5)
        {
            byte reached = 0;
            for (int k = 0; k < thresholds.length; k++)
            {
                if (value < thresholds[k])
                {
                    break;
                }
                reached++;
            }
            if (reached < 3)
            {
                int percent = value / (thresholds[reached] / 100); // progress towards the next threshold
                barFills[rowIdx] = (short)(int)(
                    (barOutlineWidth - 3) * reached / 3 + percent * ((barOutlineWidth - 3) / 3) / 100L);
            }
            else
            {
                barFills[rowIdx] = (short)(barOutlineWidth - 3);
            }
        }
        else
        {
            // Other rows scale linearly against the third threshold. For example, value 150 of 300
            // is 50%, which gives 28 pixels of a 57-pixel bar.
            barFills[rowIdx] = (short)(int)((barOutlineWidth - 3) * ((long)(value * 100) / thresholds[2]) / 100L);
        }
    }

    private void playFirstTrack(int sfxId)
    {
        soundPlayer.play(0);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // setOptions — populate the option list shown in a selector screen
    // ═══════════════════════════════════════════════════════════════════════
    private void setOptions(int x, int y, String[] options, Byte[] commands)
    {
        // Font 1 must be selected before the textWidth calls below, so the centring uses the
        // option font.
        selectFont(1);
        originX = (short) x;
        originY = (short) y;
        optionLabels = options;
        // Unboxes the Byte values. A null element would throw here.
        optionCommands = new byte[commands.length];
        for (int i = 0; i < commands.length; i++)
        {
            optionCommands[i] = commands[i];
        }
        slideOffset = 0;
        sliding = false;
        optionIndex = 0;
        // restoreSelection moves the start position once, to the entry whose value equals restoreCommand.
        // The flag is then cleared, so later calls start at index 0.
        if (restoreSelection && optionCommands != null)
        {
            for (int lk = 0; lk < optionCommands.length; lk++)
            {
                if (restoreCommand == optionCommands[lk])
                {
                    optionIndex = (byte) lk;
                    break;
                }
            }
            restoreSelection = false;
        }
        optionX = new short[options.length];
        for (int i = 0; i < options.length; i++)
        {
            optionX[i] = (short)(x + ((bgSprites[0].width - textWidth(optionLabels[(int) i].toUpperCase())) >> 1));
        }
        optionOrder = new byte[3];
        // Must run after optionOrder is created and optionIndex is final, because it fills the rotation
        // from them.
        updateNeighbors();
        optionY = new short[3]; // Y of the 3 visible optionLabels
        // Half the spare height in the cell below the text; it is added between neighbouring
        // options.
        int dy = bgSprites[0].marginBottom - fontHeight();
        dy >>= 1;
        optionY[1] = (short)(y + (bgSprites[0].height - fontHeight() >> 1)); // centre
        // For example, cell height 30, font height 10 and marginBottom 16 give dy 3, so slot 1 is
        // at y+10, slot 0 at y+36, slot 2 at y-16, and halfSpacing is 13.
        optionY[0] = (short)(optionY[1] + (fontHeight() + dy << 1)); // below
        optionY[2] = (short)(optionY[1] - (fontHeight() + dy << 1)); // above
        halfSpacing = (short)(fontHeight() + dy); // half-step for selector scroll
        startAnimation(8, 20480, 1);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // updateInput — poll key state and advance the option-selector scroll
    // ═══════════════════════════════════════════════════════════════════════
    private boolean updateInput()
    {
        // selectorAnimating is true while animation 8 is still running. It keeps an exit waiting until the
        // animation finishes.
        selectorAnimating = updateAnimation(8, frameTime());
        if (showOverlay)
        {
            showOverlay = updateAnimation(20, 200);
        }

        if (!selectorAnimating && sliding)
        {
            startAnimation(8, 20480, 0);
        }

        // Returns false only once an exit or confirm has finished: animation done, no scroll in
        // progress, overlay finished. Callers treat false as the selector ending.
        if (!selectorAnimating && exitFlag && !sliding && !showOverlay)
        {
            exitFlag = false;
            startAnimation(8, 20480, 1);
            return false;
        }
        // No keys are read while an exit or overlay is in progress.
        if (exitFlag || showOverlay)
        {
            return true;
        }

        boolean scrolled = false;

        if (!sliding)
        {
            if (backPressed)
            {
                reset();
                // Back exits everywhere except state 0, and except state 3 when previousState is not 1.
                if (menuId != 0 && (menuId != 3 || previousState == 1))
                {
                    stopMusic();
                    startAnimation(8, 20480, 0);
                    exitFlag = true;
                    hideOptions = true;
                }
            }
            else if (actionPressed)
            {
                reset();
                startAnimation(20, 20481, 0);
                showOverlay = true;
                exitFlag = true;
            }
            else if (isKeyPressed(UP) || isKeyPressed(18))
            {
                reset();
                // Moving up from the first option wraps to the last one. The scroll flag is still
                // set just below for the wrap.
                if (optionIndex > 0)
                {
                    sliding = true;
                    optionIndex--;
                }
                else
                {
                    optionIndex = (byte)(optionLabels.length - 1);
                }
                direction = 1;
                scrolled = true;
            }
            else if (isKeyPressed(DOWN) || isKeyPressed(24))
            {
                reset();
                if (1 + optionIndex < optionLabels.length)
                {
                    sliding = true;
                    optionIndex++;
                }
                else
                {
                    optionIndex = 0;
                }
                direction = -1;
                scrolled = true;
            }
            else
            {
                direction = 0;
            }
        }

        // Every key step restarts animation 8 and begins a slide of one option spacing.
        if (scrolled)
        {
            sliding = true;
            startAnimation(8, 20480, 0);
        }

        if (sliding)
        {
            // Each call moves a quarter of the spacing, rounded down. With halfSpacing 12, four
            // steps of 6 reach 24 and finish the slide.
            slideOffset += direction * (halfSpacing << 1) / 4;
            if (absValue(slideOffset) >= halfSpacing << 1)
            {
                slideOffset = 0;
                sliding = false;
                startAnimation(8, 20480, 1);
                // The rotation is rebuilt only when the slide ends, so the old neighbours are the
                // ones that slide during the animation.
                updateNeighbors();
            }
        }
        return true;
    }

    // ── Rename / update the first option label at runtime ──────────────────
    private void setOptionLabel(int idx, String newLabel)
    {
        // Always replaces entry 0 and re-centres it, in the same font setOptions used, so its
        // optionX matches the new width.
        optionLabels[0] = newLabel;
        selectFont(1);
        optionX[0] = (short)(originX + (bgSprites[0].width
                                                - textWidth(optionLabels[0].toUpperCase()) >> 1));
    }

    // ═══════════════════════════════════════════════════════════════════════
    // updateNeighbors — refresh the 3-letter rotation buffer
    // ═══════════════════════════════════════════════════════════════════════
    private void updateNeighbors()
    {
        // Neighbours wrap around the list. For example, 5 options with optionIndex 0 give optionOrder {1,
        // 0, 4}.
        int prev = optionIndex - 1; // 'prev' letter is one before the current optionIndex
        if (prev < 0)
        {
            prev = optionLabels.length - 1;
        }
        optionOrder[2] = (byte) prev;

        optionOrder[1] = optionIndex; // the optionIndex represents the current option that is highlighted

        int next = optionIndex + 1; // 'next' letter is one after the current optionIndex
        if (next >= optionLabels.length)
        {
            next = 0;
        }
        optionOrder[0] = (byte) next;
    }

    /*
     * Draws the main game screen and builds the state for a new or resumed game. drawContent paints the
     * background sprites, then a clipped list of letter entries in which the entry equal to the prompt
     * string blinks and an entry too wide for the box scrolls back and forth; after that it draws
     * optional hint sprites, an overlay and centred intro text. parentState maps a page to a new
     * restoreCommand value and returns a result code. resetGame zeroes the counters, fills the colour channel
     * rows and works out the layout from sprite sizes and table entries. It also builds the dialogs
     * and selectors and reads a stats record into limit values; when a saved record exists it restores
     * fields from that record before applying the channel biases. The blink timer, the scroll offset
     * and the cached strings are static, so they carry over between instances.
     */

    // ===========================================================================
    // GameScreen
    // ===========================================================================
    // Main game screen.
    // ===========================================================================
    private boolean fastMode;
    private static int     blinkTimer;            // Blink counter
    /**
     * Filled on the first frame that draws the letter list, then kept for later frames because it
     * is static.
     */
    private static String cachedPrompt;
    private int     questionIndex;
    private int     dialWidth;
    private int     dialHeight;
    private int     dialX;
    private short   dialRestY;
    private int     rowStep;
    private int     rowHeight;
    private int     range;
    private int     barBottom;
    private int     leftKnobX;
    private int     rightKnobX;
    private int     rightButtonX;
    private int     rightButtonY;
    private int     centerKnobX;
    private int     barY;
    private int     leftBarX;
    private int     rightBarX;
    private int     barClipY;
    private int     bottomMargin;
    private int     flashTimer;
    private int     backdropY;
    private boolean allowFire;
    private boolean hidden;
    private boolean gameOver;
    private int     lastWinnings;
    private int     questionsAsked;
    private int     correctAnswers;
    private int     wrongAnswers;
    private int     layoutShift;
    private int     bonusPoints;
    private int     leftCornerX;
    private int     rightCornerX;
    private int      lowerFrameY;
    private int      attemptsY;
    private int      attemptsX;
    private int      attemptStep;

    // Row indices of the channels table
    private int curR = 1, curG = 2, curB = 3;
    /**
     * Rows 1 to 3 hold the current values and rows 4 to 6 the target values; resetGame sets each
     * current row equal to its matching target row.
     */
    private int tgtR = 4, tgtG = 5, tgtB = 6;
    /**
     * Rows 10 and 11 are the from and to rows; resetGame gives both the same starting value in
     * every column.
     */
    private int colorFrom = 10, colorTo = 11;
    /**
     * Twelve rows of six columns. resetGame fills rows 1 to 6, 10 and 11 in all six columns; rows
     * 0, 7, 8 and 9 keep the zero they get at creation.
     */
    private int[][] channels = new int[12][6];    private int      aimLimit;     private int      labelOffset;
    private int     limitA;    private int     limitB;
    private int     limitC;    private int     limitD;
    private int     limitE;    private int     limitF;
    private boolean achievementReached;

    /**
     * Paints one frame from the current fields. The clip is narrowed for the letter list and reset
     * to the full 132 by 176 screen before the hint sprites, so only the optionLabels are cut to the
     * box.
     */
    private void drawContent(Graphics graphics) {
        selectFont(1);
        drawFrame(graphics, bgSprites, 8, originX, originY, 0);
        if (!hideOptions) {
            // Limits drawing to the inner box of bgSprites[0] given by its margins, one pixel
            // wider on the left and three on the right, so scrolled text that runs past the box is
            // hidden.
            graphics.setClip(originX + bgSprites[0].marginLeft - 1, originY + bgSprites[0].marginTop,
                bgSprites[0].marginRight + 3, bgSprites[0].marginBottom);
            
            
            if(cachedPrompt == null) {
            	cachedPrompt = getText(GameConfig.promptId);
            	
            	
            }
            
            for (int i = 0; i < optionOrder.length; i++) {
                // The entry whose text equals the prompt string blinks. blinkTimer is read before
                // the increment, so the text shows only for counts 11 to 19. When the counter
                // reaches 20 it goes back to 0, which makes about 9 visible frames in every 20.
                if (optionLabels[optionOrder[i]].equals(getText(GameConfig.promptId))) {
                    // The prompt entry blinks
                    if (blinkTimer++ % 20 > 10) {
                        drawText(graphics, optionLabels[optionOrder[i]].toUpperCase(), optionX[optionOrder[i]], optionY[i] + slideOffset, 0);
                    }
                    if (blinkTimer == 20) {
                        blinkTimer = 0;
                    }
                } else {
                    // Any other entry is measured on its own text. If that text is more than the
                    // inner width minus 5, it is drawn shifted left by optionScroll; for example
                    // a 100-pixel text in a 60-pixel box can move up to 100 - 60 + 10 = 50 pixels.
                    if (textWidth(optionLabels[optionOrder[i]].toUpperCase()) > bgSprites[0].marginRight - 5) {
                        // Scrolls back and forth
                        drawText(graphics, optionLabels[optionOrder[i]].toUpperCase(),
                            originX + bgSprites[0].marginLeft - optionScroll + 5, optionY[i] + slideOffset, 0);

                        // The offset moves only on frames where the clock's millisecond count mod
                        // 5 equals 1, so the scroll speed depends on when frames land rather than
                        // on a fixed step.
                        if (optionScrollForward && System.currentTimeMillis() % 5 == 1) {
                            optionScroll++;
                            // Clamps the offset at its maximum and switches to scrolling back, so
                            // the text never slides past its end.
                            if (optionScroll >= textWidth(optionLabels[optionOrder[i]].toUpperCase()) - bgSprites[0].marginRight + 10) {
                            	optionScroll = textWidth(optionLabels[optionOrder[i]].toUpperCase()) - bgSprites[0].marginRight + 10;
                                optionScrollForward = false;
                            }
                        } else if (!optionScrollForward && System.currentTimeMillis() % 5 == 1) {
                            optionScroll--;
                            // Clamps at zero and switches back to forward scrolling, which keeps
                            // the offset within 0 and its maximum.
                            if (optionScroll <= 0) {
                            	optionScroll = 0;
                                optionScrollForward = true;
                            }
                        }
                    } else {
                        // Text that fits is drawn as it is
                        drawText(graphics, optionLabels[optionOrder[i]].toUpperCase(), optionX[optionOrder[i]], optionY[i] + slideOffset, 0);
                    }
                }
            }

            // Restores the full-screen clip so the hint sprites, the overlay and the intro text
            // are not cut by the letter box.
            graphics.setClip(0, 0, 132, 176);
            if (!sliding) {
                // x is the horizontal centre of the background. y is half of (height -
                // marginBottom), because >> binds more loosely than -. The second sprite is then
                // placed one marginBottom lower.
                int x = originX + (bgSprites[0].width >> 1);
                int y = originY + (bgSprites[0].height - bgSprites[0].marginBottom >> 1);
                cornerSprites[0].draw(graphics, x, y, 0);
                y += bgSprites[0].marginBottom;
                cornerSprites[1].draw(graphics, x, y, 0);
            }
        }
        if (showOverlay) {
            drawFrame(graphics, overlaySprites, 20, originX, originY, 0);
        }
        // The intro text is shown only while menuId is zero.
        if (GameConfig.introEnabled && menuId == 0) {
            selectFont(3);
            
            if (charBuffer == null) {
                charBuffer = getText(GameConfig.introId).toCharArray();
            }
            // The x value is (132 - width) >> 1, which centres the text; an 80-pixel string starts
            // at x = 26.
            currentFont.draw(graphics, charBuffer, 0, charBuffer.length,
                132 - currentFont.stringWidth(charBuffer, 0, charBuffer.length) >> 1, 90, 20);
        }
    }

    // =========================================================================
    // State machine
    // =========================================================================
    private int parentState(int page) {
        // Pages 3 and 8 depend on previousState, gameMode and hasContestant. Page 3 returns -1 unless
        // previousState is 1, and any unlisted page returns -2; in both cases restoreCommand keeps its old
        // value. Pages 11, 29 and 6 set restoreCommand to 14, 2 and 0 rather than to their own number.
        switch (page) {
        case 1:
            restoreCommand = 1;
            return 0;
        case 2:
            restoreCommand = 2;
            return 0;
        case 4:
            restoreCommand = 4;
            return 0;
        case 13:
            restoreCommand = 13;
            return 2;
        case 14:
            restoreCommand = 14;
            return 0;
        case 3:
            if (previousState == 1) {
                restoreCommand = 3;
                return 1;
            }
            return -1;
        case 17:
            restoreCommand = 17;
            return 1;
        case 5:
            restoreCommand = 5;
            return 0;
        case 8:
            // The checks run in order: previousState equal to 0 wins first, then gameMode 3, then hasContestant,
            // and 13 is returned only when none of them match.
            if (previousState == 0) {
                restoreCommand = 8;
                return 0;
            }
            if (gameMode == 3 && previousState != 0) {
                restoreCommand = 3;
                return 2;
            }
            if (hasContestant) {
                restoreCommand = 8;
                return 2;
            }
            restoreCommand = 8;
            return 13;
        case 11:
            restoreCommand = 14;
            return 0;
        case 30:
            restoreCommand = 30;
            return 29;
        case 29:
            restoreCommand = 2;
            return 0;
        case 6:
            restoreCommand = 0;
            return 0;
        }
        return -2;
    }

    // =========================================================================
    // Game reset and save loading
    // =========================================================================
    private void resetGame() {
        // Runs every setup step for a new game and then, if a save record is present, replaces
        // many of these defaults with the saved values. Later values are derived from earlier
        // ones, so the order of the steps matters.
        dialValues[0] = 0;
        dialValues[1] = 0;
        dialValues[2] = 0;
        previousDialValues[0] = 0;
        previousDialValues[1] = 0;
        previousDialValues[2] = 0;
        digitOffsets[0] = 0;
        digitOffsets[1] = 0;
        digitOffsets[2] = 0;
        dialAcceleration[0] = 0;
        dialAcceleration[1] = 0;
        dialAcceleration[2] = 0;
        lastWinnings = 0;
        questionsAsked = 0;
        correctAnswers = 0;
        wrongAnswers = 0;

        for (int i = 0; i < channels[0].length; i++) {
            channels[colorFrom][i] = 0xffff9e;
            channels[colorTo][i] = 0xffff9e;
            channels[curR][i] = 0xff00;
            channels[curG][i] = 0xff00;
            channels[curB][i] = 0x9e00;
            channels[tgtR][i] = 0xff00;
            channels[tgtG][i] = 0xff00;
            channels[tgtB][i] = 0x9e00;
        }

        // channelType picks which channel and value are used for each of the two slots.
        if (channelType[0] == 0) {
            startAnimation(4, 0x3400, 0);
        } else {
            startAnimation(5, 0x3401, 0);
        }
        if (channelType[1] == 0) {
            startAnimation(6, 0x3400, 0);
        } else {
            startAnimation(7, 0x3401, 0);
        }
        // A new array every game, so no flag carries over from the previous game.
        hintFlags = new boolean[13];
        questionIndex = randomAbs(questionCount) + 1;
        stage = 1;
        // leftKnobX sits left of the screen centre at 66 and rightKnobX sits right of it; each overlaps
        // its cursor sprite by a quarter of that sprite's width.
        leftKnobX = 66 - knobSprites[1].width - cursorSprites[1].width + (cursorSprites[1].width >> 2);
        rightKnobX = 66 + cursorSprites[2].width - (cursorSprites[2].width >> 2);
        // (132 - width) >> 1 centres knob sprite 3 horizontally.
        centerKnobX = 132 - knobSprites[3].width >> 1;
        hidden = false;
        dialWidth = readTableEntry(14, 0, 2);

        // dialInset is 4 percent of table entry (14, 0, 3), truncated. For an entry of 100, dialInset is 4,
        // dialHeight is 100 - 16 = 84 and labelOffset is 88.
        int dialInset = readTableEntry(14, 0, 3) * 4 / 100;
        dialHeight = readTableEntry(14, 0, 3) - dialInset * 4;
        labelOffset = dialHeight + dialInset;

        dialY = borderSprites[2].height;
        baseY = dialY + dialHeight + 1;
        // Centres the dial horizontally; baseY, set just above it, lies one pixel below the
        // dialHeight-tall area that starts at dialY.
        dialX = 132 - dialWidth >> 1;
        dialRestY = (short) dialY;
        leftBarX = 33;
        rightBarX = 99;
        barClipY = dialY + readTableEntry(14, 0, 3);
        lowBound = 0;
        highBound = 100;
        // With bounds 0 and 100 the range is 100 and rowStep is 10. rowHeight splits dialHeight
        // into ten rows, so 84 gives 8.
        range = highBound - lowBound;
        rowStep = range / 10;
        rowHeight = dialHeight / 10;
        // leftButtonX centres button 0 on x = 33. rightButtonX places the same button one full width to the
        // right of centre on x = 99.
        leftButtonX = 33 - (buttonSprites[0].width >> 1);
        leftButtonY = dialY + readTableEntry(14, 0, 3) - buttonSprites[0].height;
        rightButtonX = 99 - (buttonSprites[0].width >> 1) + buttonSprites[0].width;
        rightButtonY = leftButtonY;
        barY = leftButtonY + 8;
        flashTimer = 0;
        backdropY = dialY + readTableEntry(14, 0, 3) - backdropSprites[1].height;
        bottomMargin = 176 - footerHeight;
        // attemptStep is twice the width of arrow sprite 0.
        attemptStep = arrowSprites[0].width << 1;
        attemptsX = 132 - 10 * attemptStep >> 1;
        lowerFrameY = 176 - (frameSprites[2].height << 1);
        attemptsY = (borderSprites[2].height >> 1) - 1;
        attemptsX = 132 - attemptStep - 8;
        leftCornerX = 63 - frameSprites[2].width;
        rightCornerX = 69;

        // dialogHeight is the height between the bottom of the dial area and bottomMargin. belowDial works out to the
        // dial bottom plus 2, so the dialog starts one pixel below the dial and is dialogHeight pixels tall.
        int dialogHeight = bottomMargin - (dialY + readTableEntry(14, 0, 3));
        int belowDial = bottomMargin - dialogHeight + 2;
        int dialogY = belowDial - 1;

        dialog = new TextPanel();
        dialog.setup(1, dialogY, 130, dialogHeight, getText(130), 1, 1, (byte) -1, 2, false, false);
        // The dialog is created hidden and is shown only when some other code un-hides it.
        dialog.setHidden(true);

        // Both gameBoard and dialogMenu use this same vertical position for an 88-pixel-tall
        // panel.
        int boardY = centerY(88);

        gameBoard = new TextPanel();
        gameBoard.setup(4, boardY, 124, 88, "PLAYER LEFT TURN", 1, 0, (byte) 0, 2, true, true);

        // Four menu labels, each paired with the action byte at the same index: 10, 1, 0 and 12.
        // The second label switches on soundOn.
        String[] pauseLabels = new String[4];
        byte[] pauseActions = new byte[4];
        pauseLabels[0] = getText(28);
        pauseActions[0] = 10;
        pauseLabels[1] = getText(soundOn ? 46 : 47);
        pauseActions[1] = 1;
        pauseLabels[2] = getText(29);
        pauseActions[2] = 0;
        pauseLabels[3] = getText(27);
        pauseActions[3] = 12;

        dialogMenu = new TextPanel();
        dialogMenu.setup(4, boardY, 124, 88, "", 1, 0, (byte) 0, 2, true, true);
        pauseSelector = new ItemSelector();
        // The selector sits inside dialogMenu, inset by the panel margin on every side, so it is
        // margin times two smaller in each dimension.
        pauseSelector.init(4 + dialogMenu.margin, boardY + dialogMenu.margin, 124 - (dialogMenu.margin << 1),
            88 - (dialogMenu.margin << 1), null, pauseLabels, pauseActions, 2, false, false);

        formPanel = new TextPanel();
        actionSelect = new ItemSelector();
        formPanel.setup(16, 57, 99, 61, "Power Of 10", 1, "$1000", 0, 0, (byte) 0, 2, true, true);

        fastMode = false;
        animating = false;
        leftEffect = false;
        rightEffect = false;
        centerEffect = false;
        dialogScrolling = false;
        resumedGame = false;
        gameOver = false;
        allowFire = false;
        leftWins = 0;
        rightWins = 0;
        layoutShift = 0;
        // barBottom gets the same bottom edge as barClipY, worked out while dialY still holds the
        // border height.
        barBottom = dialY + readTableEntry(14, 0, 3);
        roundType = 101;
        barWidth = 0;
        leftGuess = -1;
        rightGuess = -1;
        leftDialY = -100;
        rightDialY = -100;
        centerDialY = -100;
        attemptsLeft = 0;
        achievementReached = false;
        // From here on dialY holds -(dialHeight + 1). Every positive-dialY position above was
        // computed before this line, so moving it earlier would shift all of them.
        dialY -= baseY;
        pendingSlide = 0;
        playSeconds = 0;
        lastMoveMs = 0L;
        winStreak = 0;
        closeGuessStreak = 0;
        bonusPoints = 0;
        // The horizontal room left to the right of the dial after leaving space for label sprite
        // 3.
        aimLimit = 132 - labelSprites[3].width - dialWidth - dialX;
        nextState = 10;
        playSound(2);
        setText(null, null, null, false);
        setChannelValue(0, 32);
        setChannelValue(1, 36);
        startAnimation(18, 0x4000, 0);
        setPrizeLabel(-1, false);
        // Reads big-endian fields at byte offsets 0 (4 bytes), 4, 20 and 22 (2 bytes each) and 24
        // (4 bytes). Each value is mapped through findFirstBelow on its own table; the first is
        // divided by 1000000 and the last by 3600 before the lookup.
        byte[] record = readRecordPadded(1);
        limitA = findFirstBelow(millionsWonThresholds, readBigEndian(record, 0, 4) / 1000000);
        limitB = findFirstBelow(rankThresholds, readBigEndian(record, 0, 4));
        limitC = findFirstBelow(questionsAskedThresholds, readBigEndian(record, 4, 2));
        limitD = findFirstBelow(winStreakThresholds, readBigEndian(record, 20, 2));
        limitE = findFirstBelow(closeGuessThresholds, readBigEndian(record, 22, 2));
        limitF = findFirstBelow(hoursPlayedThresholds, readBigEndian(record, 24, 4) / 3600);

        // === LOAD GAME SAVE ===
        if (readRecord(9) != null) {
            // Bytes 0 to 14 each restore one field in this order. Java bytes are signed, so only
            // values from -128 to 127 come back unchanged.
            byte[] savedData = readRecord(9);
            matchMode = savedData[0];
            roundType = savedData[1];
            stage = savedData[2];
            questionIndex = savedData[3];
            nextState = savedData[4];
            winStreak = savedData[5];
            menuState = savedData[6];
            leftWins = savedData[7];
            rightWins = savedData[8];
            currentPlayer = savedData[9];
            // Only a stored 1 turns gameOver on; any other byte leaves it false.
            gameOver = savedData[10] == 1;
            barWidth = savedData[11];
            questionsAsked = savedData[12];
            correctAnswers = savedData[13];
            wrongAnswers = savedData[14];

            // At stage 10 the record also holds a window start in byte 15, which gives bounds
            // start to start + 10 and a rowStep of 1. It also holds a 4-byte big-endian value at
            // offset 16, and questionIndex is advanced by one.
            if (stage == 10) {
                leftGuess = savedData[15];
                lowBound = leftGuess;
                highBound = leftGuess + 10;
                range = highBound - lowBound;
                rowStep = range / 10;
                lastWinnings = readBigEndian(savedData, 16, 4);
                System.out.println("loadSesion: statsEarning = " + lastWinnings);
                questionIndex += 1;
            }

            // Marks the resumed state and sets the pending slide to baseY before advanceStage
            // runs, so the stage change begins from the restored position.
            resumedGame = true;
            pendingSlide = baseY;
            advanceStage(false);
            setPrizeLabel(-1, false);

            // Past stage 5 the layout is shifted by aimLimit and the saved barWidth is applied as
            // the mode.
            if (stage > 5) {
                shiftLayout(aimLimit);
                setPrizeLabel(barWidth, false);
            }
            System.out.println("->loadGameData - ok");
        }
        // === END LOAD GAME SAVE ===

        startAnimation(16, 0x5800, leftWins);
        // Runs after loading, so the saved wins move channels 16 and 17 from their base offsets
        // of 0 and 4; without a save both counts stay zero.
        startAnimation(17, 0x5800, 4 + rightWins);
    }

    /*
     * Drives the screens of a number-guessing quiz through numbered states. setState stores the new
     * state, clears round data through reset() and resetFlags(), then sets up the panels (gameBoard,
     * message, dialogMenu) and the fields for that state. State 10 loads a question whose last two
     * characters give the answer. State 109 scores the guesses against that answer under roundType 101
     * (two guesses compared by distance) or 102 (a range that must contain the answer), and stores the
     * follow-up in nextState. State 100 then queues that follow-up. The end states write
     * stage-dependent values through updateField and call playSound.
     */
    private int menuCursor;
    private int menuOffset;
    private int screenWidth;
    private int screenHeight;
    /**
     * Static, so it is shared by every instance.
     */
    private static int rand;
    /**
     * Not assigned by setState.
     */
    private int prevState;
    private int prevSubState;
    private int stateTimer;
    private int halfSpriteWidth;
    private boolean questionActive;
    private int prizeLabel;
    private String questionText;

    /**
     * Entering a state always runs reset() and clearRound() before the state's own setup. States
     * 7, 10 and 107 call setState recursively or rely on earlier fields, so the order of the
     * assignments below matters.
     */
    private void setState(int state) {
        // Keeps the old selection only for state 21, which copies it into pausedAnimPhase.
        animPhase = state != 21 ? 0 : animPhase;
        menuState = state;
        reset();
        resetFlags();
        switch (state) {
            case 7:
                {
                    int top = centerY(89);
                    gameBoard.setup(5, top, 121, 89, getText(180), 1, 0, (byte) 0, 2, false, true);
                    setText(getText(15), null, getText(16), false);
                    return;
                }
            case 10:
                {
                    // Debug trace of the stage and question id.
                    System.out.println("currentQuestion = " + stage + "  ->>>id=" + questionIndex);
                    String s = getLine(this.questionData, questionIndex);
                    this.leftGuess = -1;
                    this.rightGuess = -1;
                    // Both guess markers start at the position of value 0.
                    this.leftDialY = this.baseY - this.rowOffset(0);
                    this.rightDialY = this.baseY - this.rowOffset(0);
                    this.attemptsLeft = 10;
                    this.bonusPoints = 0;
                    this.lastAnswerMs = System.currentTimeMillis();
                    this.questionActive = true;
                    this.guessCommitted = false;
                    this.snapped = false;
                    this.startAnimation(1, 1024, 0);
                    // the last two characters of the entry hold the answer
                    this.answer = BaseCanvas.parseDigits(s.substring(s.length() - 2, s.length()), 0);
                    // For example, an entry whose last two characters are "37" gives the answer
                    // from "37", and the rest of the entry is shown as the question.
                    String text = s.substring(0, s.length() - 2);
                    this.questionText = text;
                    System.out.println("answer is = " + this.answer);
                    this.dialog.setText(text, null);
                    this.updateField(4, 1);
                    updatePalette(true);
                    updatePalette(false);
                    currentPlayer = 0;
                    stepSize = 1;
                    guessSpread = 50;
                    // Needs knobSprites[0] to be loaded; the shift halves the width, so 31 becomes 15.
                    halfSpriteWidth = knobSprites[0].width >> 1;
                    guessCommitted = false;
                    leftEffect = false;
                    centerEffect = false;
                    rightEffect = false;
                    setText(null, null, getText(16), false);
                    // In game mode 3 the player index is set to -1 before entering state 107,
                    // whose toggle (currentPlayer == 0 ? 1 : 0) then yields 0, so player 1 moves
                    // first. After the nested call returns, this case carries on, with state
                    // already set to 107.
                    if (gameMode == 3) {
                        currentPlayer = -1;
                        setState(107);
                    } else if (roundType == 102) {
                        // In mode 102, progress is reset at stage 6 or when resumedGame is set, and
                        // then tip 0 introduces the stage; confirming it sets the stage's bar.
                        if (stage == 6 || resumedGame) {
                            refreshValues();
                        }
                        showTip(0);
                    }
                    if (roundType == 101) {
                        highlight = false;
                    }
                    playSound(1);
                    // Cleared only after the checks above have read it.
                    resumedGame = false;
                    return;
                }
            case 19:
                initStep = 0;
                return;
            case 21:
                // Saves the current left and right-hand texts as savedLeftText and savedRightText.
                savedLeftText = leftText;
                savedRightText = rightText;
                pausedAnimPhase = animPhase;
                dialogMenu.setText("", null);
                dialogMenu.setSoftKeys(getText(10), getText(14));
                return;
            case 32:
                {
                    // For example, 20 questions with 17 correct give 3 wrong.
                    wrongAnswers = questionsAsked - correctAnswers;
                    if (statsRecord == null) {
                        statsRecord = BaseCanvas.readRecordPadded(1);
                    }
                    // The summary alternates a label line with a value line prefixed by '@', with
                    // a blank line between the pairs.
                    String summary = getText(119) + '\n';
                    summary += "@" + getText(124) + formatNumber(lastWinnings) + "\n\n";
                    summary += getText(111) + '\n';
                    // The cache is read at fixed offsets: 4 bytes at 0, 2 bytes at 10, 2 bytes at
                    // 4 and 4 bytes at 34.
                    summary += "@" + getText(124) + formatNumber(readBigEndian(statsRecord, 0, 4)) + "\n\n";
                    summary += getText(120) + '\n';
                    summary += "@" + Integer.toString(questionsAsked) + "\n\n";
                    summary += getText(113) + '\n';
                    summary += "@" + Integer.toString(correctAnswers) + "\n\n";
                    summary += getText(114) + '\n';
                    summary += "@" + Integer.toString(wrongAnswers) + "\n\n";
                    summary += getText(121) + '\n';
                    summary += "@" + Integer.toString(readBigEndian(statsRecord, 10, 2)) + "\n\n";
                    summary += getText(112) + '\n';
                    summary += "@" + Integer.toString(readBigEndian(statsRecord, 4, 2)) + "\n\n";
                    summary += getText(122) + '\n';
                    summary += "@" + getText(124) + formatNumber(readBigEndian(statsRecord, 34, 4));
                    gameBoard.setup(3, 26, 125, 123, getText(178), 0, summary, 1, 0, (byte) 0, 2, true, true);
                    // When GameConfig.trialMode is set, the second button is left out.
                    if (GameConfig.trialMode) {
                        gameBoard.setSoftKeys(getText(18), null);
                    } else {
                        gameBoard.setSoftKeys(getText(18), getText(19));
                    }
                    setPrizeLabel(prizeLabel, false);
                    return;
                }
            case 36:
                dialogMenu.setText(getText(GameConfig.textSelectTxt1) + "\n\n" + getText(GameConfig.textSelectTxt2), null);
                dialogMenu.setSoftKeys(getText(GameConfig.textSelectBtn1), getText(GameConfig.textSelectBtn2));
                return;
            case 100:
                // Moves on to the state chosen by the last scoring pass.
                showStatusMessage(nextState);
                attemptsLeft = 0;
                // The slide starts from baseY only when dialY is positive; otherwise it starts
                // from 0.
                pendingSlide = dialY > 0 ? baseY : 0;
                slidePhase = 1;
                highlight = false;
                updatePalette(true);
                updatePalette(false);
                return;
            case 104:
                {
                    panelShown = true;
                    // The hint starts at the centre of the current range and is moved toward the
                    // answer. For example, dialValues[0] = 60 and barWidth = 20 give 50. With
                    // answer 40 the offset is 10, so the hint becomes 50 - randomAbs(10).
                    aiAnswer = dialValues[0] - (barWidth >> 1);
                    int offset = aiAnswer - answer;
                    aiAnswer += offset > 0 ? -randomAbs(offset) : randomAbs(offset);
                    // A hint outside [lowBound, highBound] is replaced by a random value inside
                    // that range.
                    if (aiAnswer < lowBound || aiAnswer > highBound) {
                        aiAnswer = lowBound + randomAbs(highBound - lowBound);
                    }
                    boxW = 62;
                    boxH = 52;
                    // Subtraction binds tighter than the shift, so the box is centred in a 132 x
                    // 176 area: (132 - 62) >> 1 = 35 and (176 - 52) >> 1 = 62.
                    boxX = 132 - boxW >> 1;
                    boxY = 176 - boxH >> 1;
                    growing = true;
                    // 8.8 fixed-point steps so the box grows over six frames
                    stepY = (boxY << 8) / 6;
                    // For example, boxY = 62 gives (62 << 8) / 6 = 15872 / 6 = 2645, about 10.33
                    // pixels per frame.
                    stepX = (boxX << 8) / 6;
                    stepW = (boxW << 8) / 6;
                    stepH = (boxH << 8) / 6;
                    gameBoard.setup(boxX, boxY, boxW, boxH, Integer.toString(aiAnswer) + "%", 1, 0,
                            (byte) 0, 2, false, true);
                    // The animated rectangle starts from zero size and is grown by the steps
                    // above.
                    gameBoard.x = 0;
                    gameBoard.y = 0;
                    gameBoard.width = 0;
                    gameBoard.height = 0;
                    // The hint text was built by the gameBoard setup before this line, so aiAnswer
                    // can be reused to hold the body offset. The panel then starts at -boxH.
                    aiAnswer = gameBoard.bodyOffset;
                    gameBoard.bodyOffset = (short) -boxH;
                    setText(getText(15), null, getText(16), false);
                    return;
                }
            case 105:
                gameBoard.setText("", null);
                setPrizeLabel(0, true);
                setText(getText(12), null, null, false);
                // State 105 follows a correct answer at stage 10 in mode 102, and writes the
                // largest values used here.
                updateField(0, 10000000);
                updateField(16, 1);
                updateField(12, 10000000);
                updateField(20, winStreak);
                updateField(22, closeGuessStreak);
                updateField(34, 10000000);
                playSound(4);
                hidden = true;
                gameOver = true;
                updatePalette(true);
                updatePalette(false);
                fastMode = true;
                return;
            case 106:
                updateField(20, winStreak);
                updateField(22, closeGuessStreak);
                setText(getText(12), null, null, false);
                // Reached after a miss. Each stage from 6 to 10 writes ten times the previous one,
                // from 10 up to 100000, and pairs it with its own setPrizeLabel argument. Any other
                // stage hides both markers instead.
                switch (stage) {
                    case 6:
                        updateField(0, 10);
                        updateField(12, 10);
                        updateField(34, 10);
                        gameBoard.setText("", null);
                        setPrizeLabel(101, true);
                        // Only stage 6 records lastWinnings, which the summary in state 32 shows.
                        lastWinnings = 10;
                        break;
                    case 7:
                        updateField(0, 100);
                        updateField(12, 100);
                        updateField(34, 100);
                        gameBoard.setText("", null);
                        setPrizeLabel(100, true);
                        break;
                    case 8:
                        updateField(0, 1000);
                        updateField(12, 1000);
                        updateField(34, 1000);
                        gameBoard.setText("", null);
                        setPrizeLabel(40, true);
                        break;
                    case 9:
                        updateField(0, 10000);
                        updateField(12, 10000);
                        updateField(34, 10000);
                        gameBoard.setText("", null);
                        setPrizeLabel(30, true);
                        break;
                    case 10:
                        updateField(0, 100000);
                        updateField(12, 100000);
                        updateField(34, 100000);
                        gameBoard.setText("", null);
                        setPrizeLabel(20, true);
                        break;
                    default:
                        setPrizeLabel(-1, false);
                        leftDialY = -100;
                        rightDialY = -100;
                        setText(getText(12), null, null, false);
                        break;
                }
                playSound(5);
                hidden = true;
                gameOver = true;
                updatePalette(true);
                updatePalette(false);
                fastMode = true;
                return;
            case 107:
                {
                    dialog.refresh();
                    guessCommitted = false;
                    // Clears all three slots of each per-round array before the next player's
                    // turn.
                    dialValues[0] = 0;
                    dialValues[1] = 0;
                    dialValues[2] = 0;
                    previousDialValues[0] = 0;
                    previousDialValues[1] = 0;
                    previousDialValues[2] = 0;
                    dialAcceleration[0] = 0;
                    dialAcceleration[1] = 0;
                    dialAcceleration[2] = 0;
                    digitOffsets[0] = 0;
                    digitOffsets[1] = 0;
                    digitOffsets[2] = 0;
                    attemptsLeft = 0;
                    // Switches the turn between players 0 and 1; any other value becomes 0.
                    currentPlayer = currentPlayer == 0 ? 1 : 0;
                    String player = currentPlayer == 1 ? getText(81) + " 2" : getText(81) + " 1";
                    String prompt = player + " " + getText(84);
                    gameBoard.setText(prompt, null);
                    gameBoard.setSoftKeys(getText(12), getText(16));
                    selectFont(3);
                    return;
                }
            case 108:
                {
                    fastMode = true;
                    // The comparison is strict, so equal wins name player 2.
                    String winner = leftWins > rightWins ? getText(81) + " 1" : getText(81) + " 2";
                    String result = winner + " " + getText(83);
                    gameBoard.setText(result, null);
                    playSound(4);
                    updatePalette(true);
                    updatePalette(false);
                    leftDialY = -100;
                    rightDialY = -100;
                    dialog.setText(getText(173), null);
                    // Only the second button is set.
                    dialog.setSoftKeys(null, getText(19));
                    return;
                }
            case 109:
                {
                    // The moving marker starts at lowBound.
                    dialValues[2] = lowBound;
                    centerDialY = baseY - rowOffset(dialValues[2]);
                    halfSpriteWidth = knobSprites[0].width >> 1;
                    // Places the target above the answer. For example, answer 40 with
                    // randomAbs(12) returning 7 gives 40 + 6 + 3 = 49.
                    // It never goes above highBound, where the dial stops.
                    aiAnswer = answer + 6 + (randomAbs(12) >> 1);
                    aiAnswer = aiAnswer > highBound ? highBound : aiAnswer;
                    dialAcceleration[0] = 0;
                    dialAcceleration[1] = 0;
                    dialAcceleration[2] = 32;
                    revealFrame = 100;
                    setText(null, null, getText(16), false);
                    updatePalette(true);
                    int firstWon = 0;
                    if (roundType == 101) {
                        // The guess closer to the answer wins the round. For example, answer 50
                        // with guesses 45 and 57 gives distances 5 and 7, so the first guess wins.
                        // On equal distances the stage steps back by one (never below 0) and the
                        // streak resets.
                        if (absValue(answer - leftGuess) == absValue(answer - rightGuess)) {
                            stage = stage > 0 ? stage - 1 : stage;
                            winStreak = 0;
                        } else if (absValue(answer - leftGuess) < absValue(answer - rightGuess)) {
                            winStreak++;
                            leftWins++;
                            firstWon = 1;
                        } else {
                            rightWins++;
                            winStreak = 0;
                        }
                        // The first player to reach three wins ends the match by setting stage 5.
                        if (leftWins == 3 || rightWins == 3) {
                            stage = 5;
                        }
                        shownDialY = baseY - rowOffset(dialValues[2]);
                        highlight = true;
                        // Defaults to the next question unless a branch below replaces it.
                        nextState = 10;
                        switch (gameMode) {
                            case 0:
                                // In game mode 0 only the first guess counts toward the
                                // close-guess streak.
                                if (absValue(answer - leftGuess) <= 5) {
                                    closeGuessStreak++;
                                } else {
                                    closeGuessStreak = 0;
                                }
                                if (firstWon != 0) {
                                    updateField(6, 1);
                                    updateField(28, bonusPoints);
                                }
                                // At the end of the match, field 10 is always updated. If player
                                // two leads, play goes to state 106 and the break leaves the
                                // switch before field 8 is updated.
                                if (stage == 5) {
                                    updateField(10, 1);
                                    if (rightWins > leftWins) {
                                        nextState = 106;
                                        break;
                                    }
                                    updateField(8, 1);
                                }
                                break;
                            case 3:
                                // Game mode 3 keeps no win streak, and a finished match goes to
                                // the result state 108.
                                winStreak = 0;
                                if (stage == 5) {
                                    nextState = 108;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (roundType == 102) {
                        if (stage == 10) {
                            // For example, lowBound 0 and highBound 100 give 0 + |99| = 99. If that
                            // equals the answer, it moves 5 down, and if that falls below
                            // lowBound, 10 is added, for a net 5 up.
                            aiAnswer = lowBound + absValue(highBound - lowBound - 1);
                            bumpCount = 0;
                            if (aiAnswer == answer) {
                                aiAnswer = answer - 5;
                                aiAnswer = aiAnswer < lowBound ? aiAnswer + 10 : aiAnswer;
                            }
                            System.out.println("targetPos = " + aiAnswer);
                        }
                        // A hit needs the answer inside the range ending at leftGuess. For example,
                        // leftGuess 60 with barWidth 20 accepts answers from 40 to 60, and the
                        // close-guess check measures from the centre, 50.
                        if (answer <= leftGuess && answer >= leftGuess - barWidth) {
                            nextState = 10;
                            winStreak++;
                            if (absValue(answer - (leftGuess - (barWidth >> 1))) <= 5) {
                                closeGuessStreak++;
                            } else {
                                closeGuessStreak = 0;
                            }
                            updateField(6, 1);
                            // A hit at the last stage goes to state 105 instead of another
                            // question, and a miss always goes to state 106.
                            if (stage == 10) {
                                nextState = 105;
                            }
                        } else {
                            nextState = 106;
                        }
                    }
                    // now is not set here; it keeps whatever value it had when the state
                    // changed.
                    releaseMs = now;
                    return;
                }
            case 110:
                // The timer restarts at zero with a step of 1 tick.
                spreadX = 0;
                spreadY = 0;
                spreadStep = 1;
                lastMoveMs = System.currentTimeMillis();
                guessCommitted = false;
                // When resumedGame is set, the message panel is emptied as the timer starts.
                if (resumedGame) {
                    dialog.setText("", null);
                }
                break;
            case 112:
                updateField(20, winStreak);
                updateField(22, closeGuessStreak);
                updateField(18, 1);
                // Same pattern as state 106, but one step higher: stage 6 writes 100, rising to
                // 1000000 at stage 10, each with its own message text.
                switch (stage) {
                    case 6:
                        dialog.setText(getText(155), null);
                        updateField(0, 100);
                        updateField(12, 100);
                        updateField(34, 100);
                        gameBoard.setText("", null);
                        setPrizeLabel(100, true);
                        break;
                    case 7:
                        dialog.setText(getText(156), null);
                        updateField(0, 1000);
                        updateField(12, 1000);
                        updateField(34, 1000);
                        gameBoard.setText("", null);
                        setPrizeLabel(40, true);
                        break;
                    case 8:
                        dialog.setText(getText(157), null);
                        updateField(0, 10000);
                        updateField(12, 10000);
                        updateField(34, 10000);
                        gameBoard.setText("", null);
                        setPrizeLabel(30, true);
                        break;
                    case 9:
                        dialog.setText(getText(158), null);
                        updateField(0, 100000);
                        updateField(12, 100000);
                        updateField(34, 100000);
                        gameBoard.setText("", null);
                        setPrizeLabel(20, true);
                        break;
                    case 10:
                        dialog.setText(getText(159), null);
                        updateField(0, 1000000);
                        updateField(12, 1000000);
                        updateField(34, 1000000);
                        gameBoard.setText("", null);
                        setPrizeLabel(10, true);
                        break;
                    default:
                        setPrizeLabel(-1, false);
                        dialog.setText("", null);
                        break;
                }
                setChannelValue(0, 32);
                setChannelValue(1, 36);
                setText(getText(12), null, null, false);
                playSound(4);
                hidden = true;
                gameOver = true;
                updatePalette(true);
                updatePalette(false);
                fastMode = true;
                return;
            default:
                break;
        }
    }

    /*
     * Draws one game screen on a 132-by-176 canvas and holds the state that drives its rounds. Each
     * paintFrame call fades a background colour, picks a painter by menuState (or by pausedMenuState while
     * menu state 21, 12 or 0 is open), and stacks the scene, the main layer, panels, the knob and the
     * menus in that order. One sub-state animates a bar chart that reveals twenty bars per frame, with
     * an outline following once a quarter of the bars is shown. advanceStage and refreshValues step
     * through stages 6 to 10, setting nextBarWidth first and then the bounds and pixel rows that
     * painting reads. getLine and lineLength pull CR-terminated records out of a raw byte blob.
     */
    private int barTop;
    private boolean autoAdvance;
    private int lastValue;
    private boolean refreshed;
    private int flashCount;
    private int flashDelay;
    private int nextBarWidth;
    private int stepR = 7;
    private int stepG = 8;
    private int stepB = 9;
    private short chartWidth;
    private short chartTop;
    private short chartHeight;
    private short barSlotWidth;
    private short gapInterval;
    private short chartBottom;
    private short chartLeft;
    private byte colorGroup;
    private short shownColumns;

    /** Fades the background colour, then paints the layers of the current screen state. */
    private void paintFrame(Graphics graphics) {
        int channel = 0;
        // Each colour is split into 8.8 fixed-point channels. For example, colorFrom 0x123456
        // gives curR 0x1200 (red shifted down 8), curG 0x3400 (green is already in place) and curB
        // 0x5600 (blue shifted up 8).
        if (channels[0][channel] == 1) {
            this.channels[this.curR][channel] = (this.channels[this.colorFrom][channel] & 16711680) >> 8;
            this.channels[this.curG][channel] = this.channels[this.colorFrom][channel] & 65280;
            this.channels[this.curB][channel] = (this.channels[this.colorFrom][channel] & 255) << 8;
            this.channels[this.tgtR][channel] = (this.channels[this.colorTo][channel] & 16711680) >> 8;
            this.channels[this.tgtG][channel] = this.channels[this.colorTo][channel] & 65280;
            this.channels[this.tgtB][channel] = (this.channels[this.colorTo][channel] & 255) << 8;
            this.channels[this.stepR][channel] = this.channels[this.tgtR][channel] - this.channels[this.curR][channel];
            this.channels[this.stepG][channel] = this.channels[this.tgtG][channel] - this.channels[this.curG][channel];
            this.channels[this.stepB][channel] = this.channels[this.tgtB][channel] - this.channels[this.curB][channel];
            // The difference is spread over 33 frames, and integer division drops the remainder.
            // For example, red going from 0x0000 to 0xFF00 steps by 1978 and ends at 65274 after
            // 33 frames, which is just under 65280. The clamps below only catch overshoot.
            this.channels[this.stepR][channel] /= 33;
            this.channels[this.stepG][channel] /= 33;
            this.channels[this.stepB][channel] /= 33;
            this.channels[0][channel] = 0;
        }
        // Each call moves one step. The clamps stop a channel that would pass its target in either
        // direction, and a zero step leaves the channel fixed.
        this.channels[this.curR][channel] += this.channels[this.stepR][channel];
        this.channels[this.curG][channel] += this.channels[this.stepG][channel];
        this.channels[this.curB][channel] += this.channels[this.stepB][channel];
        if (this.channels[this.stepR][channel] > 0 && this.channels[this.curR][channel] > this.channels[this.tgtR][channel]) {
            this.channels[this.curR][channel] = this.channels[this.tgtR][channel];
        } else if (this.channels[this.stepR][channel] < 0 && this.channels[this.curR][channel] < this.channels[this.tgtR][channel]) {
            this.channels[this.curR][channel] = this.channels[this.tgtR][channel];
        }
        if (this.channels[this.stepG][channel] > 0 && this.channels[this.curG][channel] > this.channels[this.tgtG][channel]) {
            this.channels[this.curG][channel] = this.channels[this.tgtG][channel];
        } else if (this.channels[this.stepG][channel] < 0 && this.channels[this.curG][channel] < this.channels[this.tgtG][channel]) {
            this.channels[this.curG][channel] = this.channels[this.tgtG][channel];
        }
        if (this.channels[this.stepB][channel] > 0 && this.channels[this.curB][channel] > this.channels[this.tgtB][channel]) {
            this.channels[this.curB][channel] = this.channels[this.tgtB][channel];
        } else if (this.channels[this.stepB][channel] < 0 && this.channels[this.curB][channel] < this.channels[this.tgtB][channel]) {
            this.channels[this.curB][channel] = this.channels[this.tgtB][channel];
        }
        if (channel == 0) {
            // The flash runs only while no menu state (21, 12, 0) is active and at most 10 times.
            // Because flashDelay is post-incremented and compared with 1, the colour changes on
            // every third call: it goes 0→1, 1→2, then 2 passes and resets.
            if (this.menuState != 21 && this.menuState != 12 && this.menuState != 0 && this.flashCount < 10 && this.flashDelay++ > 1) {
                this.flashDelay = 0;
                this.flashCount++;
                // colorFrom rotates through three fixed colours in a fixed order. Any value other
                // than the first two jumps to the third, so an arbitrary starting colour joins the
                // cycle.
                if (this.channels[this.colorFrom][0] == 16733789) {
                    this.channels[this.colorFrom][0] = 10312946;
                } else if (this.channels[this.colorFrom][0] == 6596606) {
                    this.channels[this.colorFrom][0] = 16733789;
                } else {
                    this.channels[this.colorFrom][0] = 6596606;
                }
                this.dirtyFlags[0] = true;
            }
            // The fill uses colorFrom itself rather than the faded curR/curG/curB, so each flash
            // colour shows at once over the top 132x88.
            if (this.dirtyFlags[0]) {
                graphics.setColor(this.channels[this.colorFrom][0]);
                graphics.setClip(0, 0, 132, 88);
                graphics.fillRect(0, 0, 132, 88);
            }
        } else {
            Graphics layer = ((Image) null).getGraphics();
            // The layer stays marked for refill while any channel has not yet reached its target.
            if (this.channels[this.curR][channel] != this.channels[this.tgtR][channel] || this.channels[this.curG][channel] != this.channels[this.tgtG][channel]
                    || this.channels[this.curB][channel] != this.channels[this.tgtB][channel]) {
                this.dirtyFlags[1] = true;
            }
            if (this.dirtyFlags[1]) {
                // Shifting right by 8 drops the fraction, so setColor gets whole 0–255 components.
                layer.setColor(this.channels[this.curR][channel] >> 8, this.channels[this.curG][channel] >> 8, this.channels[this.curB][channel] >> 8);
                layer.setClip(0, 0, 132, 88);
                layer.fillRect(0, 0, 132, 88);
            }
        }
        // The scene is drawn first so that every state's layers paint over it.
        drawScene(graphics);
        // While a menu state 21, 12 or 0 is open, pausedMenuState chooses what is drawn beneath it.
        // The menu itself is painted on top after the switch.
        switch (menuState != 21 && menuState != 12 && menuState != 0 ? menuState : pausedMenuState) {
            case 10:
                paintMain(graphics);
                paintOverlay(graphics);
                break;
            case 105:
                paintMain(graphics);
                paintOverlay(graphics);
                break;
            case 112:
                paintMain(graphics);
                paintOverlay(graphics);
                break;
            case 28:
                paintMain(graphics);
                // State 28 shows the knob only when it was entered with pausedMenuState 109, and ends
                // with the checkerboard over everything.
                if (pausedMenuState == 109) {
                    drawKnob(graphics, dialValues[2], centerKnobX, centerDialY, 2, true);
                }
                paintOverlay(graphics);
                drawCheckerboard(graphics);
                break;
            case 31:
                paintMain(graphics);
                paintOverlay(graphics);
                formPanel.paint(graphics);
                break;
            case 100:
                paintMain(graphics);
                paintOverlay(graphics);
                break;
            case 104:
                paintMain(graphics);
                paintOverlay(graphics);
                break;
            case 106:
                paintMain(graphics);
                paintOverlay(graphics);
                break;
            case 107:
                paintMain(graphics);
                gameBoard.paint(graphics);
                paintOverlay(graphics);
                break;
            case 7:
                paintMain(graphics);
                gameBoard.paint(graphics);
                paintOverlay(graphics);
                break;
            case 113:
                paintMain(graphics);
                drawKnob(graphics, dialValues[2], centerKnobX, centerDialY, 2, true);
                paintOverlay(graphics);
                break;
            case 109:
                paintMain(graphics);
                drawKnob(graphics, dialValues[2], centerKnobX, centerDialY, 2, true);
                paintOverlay(graphics);
                break;
            case 32:
                paintMain(graphics);
                paintOverlay(graphics);
                gameBoard.paint(graphics);
                break;
            case 108:
                // This state draws the scene a second time, then the backdrop sprites at
                // backdropY, then the overlay and the dialog. It does not use paintMain.
                drawScene(graphics);
                drawFrame(graphics, backdropSprites, 15, 0, backdropY, 0);
                drawOverlay(graphics, true);
                dialog.paint(graphics);
                if (dialog.showArrows) {
                    // The corner markers flank the dialog only while it is active. Both offsets
                    // use sprite 2's size: four widths left of leftCornerX and four widths right
                    // of rightCornerX, each shifted down half a height from lowerFrameY.
                    cornerSprites[2].draw(graphics, leftCornerX - (cornerSprites[2].width << 2), lowerFrameY + (cornerSprites[2].height >> 1), 0);
                    cornerSprites[3].draw(graphics, rightCornerX + (cornerSprites[2].width << 2), lowerFrameY + (cornerSprites[2].height >> 1), 0);
                }
                gameBoard.paint(graphics);
                paintOverlay(graphics);
                break;
            case 110:
                paintMain(graphics);
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(0);
                // Subtraction binds tighter than the shift, so this centres the sprite. For
                // example, a 40-pixel-wide sprite gives (132-40)>>1 = 46.
                int originX = 132 - effectSprites[0].width >> 1;
                int originY = 176 - effectSprites[0].height >> 1;
                int halfW = effectSprites[0].width >> 1;
                int halfH = effectSprites[0].height >> 1;
                // Four black quarter-screen blocks are pushed apart by spread horizontally and
                // spreadY vertically. For example, with spread 10 the left blocks start at x =
                // -10 and the right ones at x = 76, uncovering a gap in the middle.
                graphics.fillRect(-spreadX, -spreadY, 66, 88);
                graphics.fillRect(66 + spreadX, -spreadY, 66, 88);
                graphics.fillRect(-spreadX, 88 + spreadY, 66, 88);
                graphics.fillRect(66 + spreadX, 88 + spreadY, 66, 88);
                // All four calls draw the same centred sprite, moved in the same direction as its
                // quarter block. They differ only in which inset arguments receive halfW and
                // halfH.
                effectSprites[0].drawInset(graphics, originX - spreadX, originY - spreadY, 0, 0, 0, halfW, halfH);
                effectSprites[0].drawInset(graphics, originX + spreadX, originY - spreadY, 0, halfW, 0, 0, halfH);
                effectSprites[0].drawInset(graphics, originX + spreadX, originY + spreadY, 0, halfW, halfH, 0, 0);
                effectSprites[0].drawInset(graphics, originX - spreadX, originY + spreadY, 0, 0, halfH, halfW, 0);
                paintOverlay(graphics);
                break;
            case 111:
                paintMain(graphics);
                paintOverlay(graphics);
                switch (hintId) {
                    case 0:
                        // In sub-state 0 the knob appears only once the dialog is ready and the
                        // stage is below 10.
                        if (dialog.ready && stage < 10) {
                            drawKnob(graphics, dialValues[2], centerKnobX, centerDialY, 2, true);
                        }
                        break;
                    case 4:
                        formPanel.paint(graphics);
                        if (!formPanel.isOpening && !formPanel.isClosing) {
                            // The reveal grows by twenty bars per frame, capped at the array
                            // length. For example, 50 values show 20, then 40, then 50.
                            this.shownColumns += 20;
                            if (this.shownColumns > this.columnHeights.length) {
                                this.shownColumns = (short) this.columnHeights.length;
                            }
                            int colorA = 9815798;
                            int colorB = 11379276;
                            int colorC = 8548419;
                            int colorD = 14083470;
                            int extraBars = 0;
                            graphics.setColor(0x404040);
                            this.selectFont(3);
                            // Eleven vertical grid lines sit at tenths of chartWidth below the
                            // label row. The label text is drawn only on the even lines.
                            for (int bar = 0; bar < 11; bar++) {
                                graphics.drawLine(this.chartLeft + this.chartWidth * (bar * 10) / 100, this.chartTop + this.fontHeight() + 2,
                                        this.chartLeft + this.chartWidth * (bar * 10) / 100, this.chartTop + this.fontHeight() + this.chartHeight - 1);
                                if ((bar & 1) != 1) {
                                    this.drawText(graphics, Integer.toString(this.lowBound + bar * this.rowStep),
                                            this.chartLeft + this.chartWidth * (bar * 10) / 100
                                            - (this.textWidth(Integer.toString(this.lowBound + bar * this.rowStep)) >> 1), this.chartTop, 0);
                                }
                            }
                            // Three horizontal lines split the chart height into quarters, with
                            // the subtraction done before the shift. For example, chartBottom 150
                            // and a top of 70 give a step of 20, so lines fall at 130, 110 and 90.
                            for (int bar = 1; bar < 4; bar++) {
                                graphics.drawLine(this.chartLeft, this.chartBottom - bar * (this.chartBottom - (this.chartTop + this.fontHeight()) >> 2),
                                        this.chartLeft + this.chartWidth, this.chartBottom - bar * (this.chartBottom - (this.chartTop + this.fontHeight()) >> 2));
                            }
                            graphics.drawLine(this.chartLeft, this.chartTop + this.fontHeight() + 1, this.chartLeft + this.chartWidth,
                                    this.chartTop + this.fontHeight() + 1);
                            // colorGroup is incremented at bar 0 before any bar is drawn. Colours
                            // therefore run in groups of four: bars 0–3 use colorC, 4–7 colorD,
                            // 8–11 colorB, and then the cycle repeats.
                            this.colorGroup = 0;
                            graphics.setColor(11379276);
                            for (int bar = 0; bar < this.shownColumns; bar++) {
                                if (bar % 4 == 0) {
                                    this.colorGroup++;
                                    this.colorGroup %= 3;
                                }
                                switch (this.colorGroup) {
                                    case 0:
                                        graphics.setColor(colorB);
                                        break;
                                    case 1:
                                        graphics.setColor(colorC);
                                        break;
                                    case 2:
                                        graphics.setColor(colorD);
                                        break;
                                }
                                graphics.fillRect(this.chartLeft + (bar + extraBars) * this.barSlotWidth, this.chartBottom - this.columnHeights[bar], this.barSlotWidth,
                                        this.columnHeights[bar]);
                                // When bar % gapInterval is 0 (bar 0 included), the same bar is
                                // drawn again one slot to the right. Every later bar then shifts
                                // by one more slot. For example, gapInterval 5 doubles bars 0, 5,
                                // 10 and so on.
                                if (this.gapInterval != 0 && bar % this.gapInterval == 0) {
                                    extraBars++;
                                    graphics.fillRect(this.chartLeft + (bar + extraBars) * this.barSlotWidth, this.chartBottom - this.columnHeights[bar], this.barSlotWidth,
                                            this.columnHeights[bar]);
                                }
                            }
                            // The outline starts once more than a quarter of the bars is revealed,
                            // and it grows by twenty per frame up to the array length.
                            if (this.shownColumns > this.columnHeights.length >> 2) {
                                this.outlinedColumns += 20;
                                if (this.outlinedColumns > this.columnHeights.length) {
                                    this.outlinedColumns = (short) this.columnHeights.length;
                                }
                                int extraPos = 0;
                                graphics.setColor(colorA);
                                for (int pos = 0; pos < this.outlinedColumns; pos++) {
                                    int diff;
                                    // Each segment bridges this bar's top and the next bar's top,
                                    // padded by 2 pixels. A positive diff starts from this bar,
                                    // and any other diff starts from the next bar. The last
                                    // position uses diff 2, which draws a 4-pixel cap on itself.
                                    if ((diff = pos < this.columnHeights.length - 1 ? this.columnHeights[pos] - this.columnHeights[pos + 1] : 2) > 0) {
                                        graphics.fillRect(this.chartLeft + (pos + extraPos) * this.barSlotWidth, this.chartBottom - this.columnHeights[pos] - 2,
                                                this.barSlotWidth, absValue(diff) + 2);
                                    } else {
                                        graphics.fillRect(this.chartLeft + (pos + extraPos) * this.barSlotWidth,
                                                this.chartBottom - this.columnHeights[pos + 1] - 2, this.barSlotWidth, absValue(diff) + 2);
                                    }
                                    // The outline follows the same gap doubling as the bars so it
                                    // stays aligned over them.
                                    if (this.gapInterval != 0 && pos % this.gapInterval == 0) {
                                        extraPos++;
                                        if (diff > 0) {
                                            graphics.fillRect(this.chartLeft + (pos + extraPos) * this.barSlotWidth,
                                                    this.chartBottom - this.columnHeights[pos] - 2, this.barSlotWidth, absValue(diff) + 2);
                                        } else {
                                            graphics.fillRect(this.chartLeft + (pos + extraPos) * this.barSlotWidth,
                                                    this.chartBottom - this.columnHeights[pos + 1] - 2, this.barSlotWidth, absValue(diff) + 2);
                                        }
                                    }
                                }
                                // The arrow marks the last outlined position until the outline
                                // covers every bar.
                                if (this.outlinedColumns < this.columnHeights.length) {
                                    arrowSprites[14].draw(graphics, this.chartLeft + (this.outlinedColumns - 1 + extraPos) * this.barSlotWidth,
                                            this.chartBottom - this.columnHeights[this.outlinedColumns - 1] - 2, 0);
                                }
                            }
                        }
                        break;
                    case 7:
                        formPanel.paint(graphics);
                        if (!formPanel.isOpening && !formPanel.isClosing) {
                            actionSelect.paint(graphics);
                        }
                        break;
                    case 8:
                        formPanel.paint(graphics);
                        break;
                    case 9:
                        drawKnob(graphics, dialValues[2], centerKnobX, centerDialY, 2, true);
                        formPanel.paint(graphics);
                        break;
                    case 11:
                        drawKnob(graphics, dialValues[2], centerKnobX, centerDialY, 2, true);
                        break;
                    case 12:
                        break;
                    default:
                        formPanel.paint(graphics);
                        break;
                }
                break;
        }
        // Menu 21 draws the checkerboard, the overlay (flag false) and the menu dialog.
        if (menuState == 21) {
            drawCheckerboard(graphics);
            drawOverlay(graphics, false);
            dialogMenu.paint(graphics);
            // While the menu closes, the background fill is flagged so the area it leaves is
            // repainted.
            if (dialogMenu.isClosing) {
                dirtyFlags[0] = true;
            }
            // The pause selector appears only after the menu has finished opening, and the method
            // ends there.
            if (!dialogMenu.isOpening && !dialogMenu.isClosing) {
                pauseSelector.paint(graphics);
                return;
            }
        } else if (menuState == 12 || menuState == 0 || menuState == 36) {
            drawCheckerboard(graphics);
            drawOverlay(graphics, true);
            dialogMenu.paint(graphics);
        }
    }

    /** Optionally steps stage and questionIndex forward, then sets up the values of the stage. */
    private void advanceStage(boolean advance) {
        // With advance set, stage and questionIndex move on together. The wrap below then keeps questionIndex within
        // 1..questionCount-1. For example, with questionCount 5, a questionIndex of 5 becomes 1.
        if (advance) {
            stage++;
            questionIndex++;
        }
        // wrap the questionIndex back to 1 once it reaches questionCount
        questionIndex = questionIndex >= questionCount ? 1 : questionIndex;
        refreshed = false;
        switch (stage) {
            // Stages 6–9 use roundType 102, and nextBarWidth drops 40, 30, 20, 10 as the stage rises.
            // Only stage 6 also sets barWidth and dialValues[0] directly and skips setPrizeLabel.
            case 6:
                roundType = 102;
                barWidth = 40;
                dialValues[0] = barWidth;
                new StringBuffer().append(getText(124)).append("1.000").toString();
                nextBarWidth = barWidth;
                return;
            case 7:
                roundType = 102;
                new StringBuffer().append(getText(124)).append("10.000").toString();
                nextBarWidth = 30;
                setPrizeLabel(prizeLabel, true);
                return;
            case 8:
                roundType = 102;
                new StringBuffer().append(getText(124)).append("100.000").toString();
                nextBarWidth = 20;
                setPrizeLabel(prizeLabel, true);
                return;
            case 9:
                roundType = 102;
                new StringBuffer().append(getText(124)).append("1.000.000").toString();
                nextBarWidth = 10;
                setPrizeLabel(prizeLabel, true);
                return;
            case 10:
                // Stage 10 moves straight to 11 and takes back the questionIndex increment. The wrap sends
                // a questionIndex at or below 0 to questionCount-1. For example, questionIndex 1 becomes 0 and then
                // questionCount-1.
                stage = 11;
                roundType = 102;
                questionIndex--;
                questionIndex = questionIndex <= 0 ? questionCount - 1 : questionIndex;
                new StringBuffer().append(getText(124)).append("10.000.000").toString();
                nextBarWidth = 0;
                setPrizeLabel(prizeLabel, true);
                return;
            default:
                // Any stage outside 6–10 clears the bars, answers and auto-advance, and sets mode
                // -1.
                roundType = 101;
                barWidth = 0;
                dialValues[0] = 0;
                dialValues[1] = 0;
                autoAdvance = false;
                setPrizeLabel(-1, false);
                // Status message 101 is shown only when the stage was actually advanced.
                if (advance) {
                    showStatusMessage(101);
                    return;
                }
                return;
        }
    }

    /** Sets the current value and the bar positions for the stage. */
    private void refreshValues() {
        // Stages above 9, including the 11 set by advanceStage, are pulled back to 10 and work
        // from lowBound rather than nextBarWidth.
        if (stage > 9) {
            stage = 10;
            // With rowStep at 10, the bounds are rebuilt just below leftGuess using the barWidth
            // from before the assignment below. For example, leftGuess 500 and barWidth 200 give
            // bounds 400..500, range 100 and rowStep 10.
            if (rowStep == 10) {
                lowBound = leftGuess - barWidth;
                highBound = leftGuess;
                range = highBound - lowBound;
                rowStep = range / 10;
            }
            dialValues[0] = lowBound;
            barWidth = nextBarWidth;
            // leftDialY is set only in this branch, as the pixel row of lowBound below baseY.
            leftDialY = baseY - rowOffset(dialValues[0]);
        } else {
            barWidth = nextBarWidth;
            dialValues[0] = barWidth;
        }
        // The bar spans the rows of dialValues[0] and dialValues[0]-barWidth, both measured from
        // baseY.
        barTop = baseY - rowOffset(dialValues[0]);
        barBottom = baseY - rowOffset(dialValues[0] - barWidth);
        animating = true;
        lastValue = barWidth;
        // leftGuess is read above before it is overwritten here with the new value.
        leftGuess = dialValues[0];
    }

    /** Returns the length of a record line in the raw text blob. */
    private int lineLength(byte[] data, int start) {
        // The scan runs from start to the first byte 13 or to the end of the data and returns the
        // count in bytes, not characters. For example, "AB" followed by 13 returns 2.
        int offset;
        int next;
        // a byte with the high bit set starts a two-byte character
        for (offset = 0; start + offset < data.length && data[start + offset] != 13; offset += (data[next] >> 7 & 1) == 0 ? 1 : 2) {
            next = start + offset;
        }
        return offset;
    }

    /** Returns the nth record line of the raw text blob as a String. */
    private String getLine(byte[] data, int lineIndex) {
        // Records start 3 bytes into the blob. Each record is followed by 2 separator bytes, which
        // is why pos moves by len + 2.
        int pos = 3;
        int len = lineLength(data, 3);
        int index = 0;
        // A zero-length record ends the search, so any index at or past the first empty line
        // returns "".
        for (; len != 0; len = lineLength(data, pos)) {
            if (lineIndex == index) {
                byte[] chunk = new byte[len];
                System.arraycopy(data, pos, chunk, 0, len);
                // Only the requested record's bytes are copied, and BaseCanvas.toText builds the
                // String from them.
                return BaseCanvas.toText(chunk);
            }
            index++;
            pos += len + 2;
        }
        return "";
    }

    /** Reloads the dialog with questionText. */
    private void refreshPanel() {
        // The dialog text is set with a null second argument and then refreshed so the new
        // questionText is laid out.
        dialog.setText(questionText, null);
        dialog.refresh();
    }

    /*
     * Draws and drives a two-sided number-dial game screen on a 132 by 176 canvas. Each frame,
     * paintMain layers the sprite bars, the dial with its ticks and fill bar, dialog and corner
     * frames, and the numeric knobs. handleKey and stepValue change the per-slot values in dialValues
     * within lowBound..highBound. They record the previous value in previousDialValues and start a digit roll
     * in digitOffsets, which advanceRoll advances and drawDigit renders. Sprite sets are assembled from
     * byte specs by buildSpriteSet, which also records each channel's type for drawSpriteSet. Menu
     * state, roundType, stage and turn together decide which parts are painted.
     */
    private int keyCode;
    private int stepCount;
    private int spriteX;
    private int spriteY;
    private boolean blinking;
    private int paletteCol = 1;

    /**
     * Paints one frame. The order matters because later layers cover earlier ones: bars, dial,
     * backdrop, overlay, dialog, knobs, then corner frames.
     */
    private void paintMain(Graphics g) {
        // The left bar's frame is chosen by the type that buildSpriteSet stored for channel 0.
        drawSpriteSet(g, this.leftBarX, this.barY, this.leftBarSprites, this.channelType[0], 0);
        buttonSprites[0].draw(g, this.leftButtonX, this.leftButtonY, 0);
        // Up to stage 5, the right bar, the hint button, a black strip and two bullet frames are
        // drawn as well. The frames sit 3 pixels below the top of a strip-height band above
        // backdropY.
        if (this.stage <= 5) {
            drawSpriteSet(g, this.rightBarX, this.barY, this.rightBarSprites, this.channelType[1], 1);
            buttonSprites[0].draw(g, this.rightButtonX, this.rightButtonY, 2);
            g.setColor(0);
            g.fillRect(0, this.backdropY, 132, readTableEntry(16, 0, 3));
            drawFrame(g, bulletSprites, 16, 0, this.backdropY - readTableEntry(16, 0, 3) + 3, 0);
            drawFrame(g, bulletSprites, 17, 0, this.backdropY - readTableEntry(16, 0, 3) + 3, 0);
        }
        if (!this.hidden) {
            g.setClip(0, 0, 132, 176);
            drawFrame(g, this.glyphSprites, 14, this.dialX, this.dialY, 0);
            // While autoAdvance is set, frame 3 is used in phases 4 to 7 of every 8-tick cycle of
            // animPhase, so the bar blinks.
            int blinkFrame = this.autoAdvance && (this.animPhase & 7) > 3 ? 3 : 0;
            // A zero-width bar in roundType 102 has nothing to fill, so the animation flag is
            // cleared before drawing.
            this.animating = this.barWidth == 0 && this.roundType == 102 ? false : this.animating;
            if (this.animating) {
                // Centres the cursor sprite in the dial: dialX plus half of (dialWidth minus
                // sprite width).
                int sprX = this.dialX + (this.dialWidth - cursorSprites[0].width >> 1);
                int sprY = this.barBottom - cursorSprites[0].height + 2;
                // A cap is drawn just under barTop, then copies are tiled upward from barBottom
                // one sprite height at a time until they reach the cap.
                cursorSprites[blinkFrame].draw(g, sprX, this.barTop + cursorSprites[blinkFrame].height + 1, 0);
                for (; sprY > this.barTop + cursorSprites[blinkFrame].height; sprY -= cursorSprites[blinkFrame].height) {
                    cursorSprites[blinkFrame].draw(g, sprX, sprY, 0);
                }
            }
            // Ticks start labelOffset below dialY and move up one rowHeight for each rowStep of
            // value.
            int lineY = this.dialY + this.labelOffset;
            g.setColor(16776960);
            for (int tickValue = this.lowBound; tickValue <= this.highBound; tickValue += this.rowStep) {
                int inset = tickValue != this.lowBound && tickValue != this.highBound && tickValue != this.highBound - this.lowBound >> 1 ? 0 : 1;
                int tickX = this.dialX + (this.dialWidth >> 1) - (this.dialWidth >> 3) - inset;
                g.drawLine(tickX, lineY, tickX + (this.dialWidth >> 3) + 1 + (inset << 1), lineY);
                lineY -= this.rowHeight;
            }
        }
        // The clip is restored here because drawSpriteSet narrowed it, and the dial block that
        // resets it is skipped while hidden.
        g.setClip(0, 0, 132, 176);
        drawFrame(g, backdropSprites, 15, 0, this.backdropY, 0);
        drawOverlay(g, true);
        // The dialog is left undrawn in menu states 12, 0, 21 and 32.
        if ((this.menuState != 12) && (this.menuState != 0) && (this.menuState != 21) && (this.menuState != 32)) {
            this.dialog.paint(g);
            if (this.dialog.showArrows) {
                // The dialog arrows are placed four corner-sprite widths outside the left and
                // right corner positions, half a sprite lower than lowerFrameY.
                cornerSprites[2].draw(g, this.leftCornerX - (cornerSprites[2].width << 2), this.lowerFrameY + (cornerSprites[2].height >> 1), 0);
                cornerSprites[3].draw(g, this.rightCornerX + (cornerSprites[2].width << 2), this.lowerFrameY + (cornerSprites[2].height >> 1), 0);
            }
        }
        // Knobs are painted only when dialRestY equals dialY.
        if (this.dialRestY == this.dialY) {
            if (this.roundType == 102) {
                if (this.currentPlayer == 0) {
                    // Outside stage 10, a second knob shows leftGuess minus lastValue, drawn
                    // rowOffset(lastValue) pixels below the main knob.
                    if (this.stage != 10) {
                        drawKnob(g, this.leftGuess - this.lastValue, this.leftKnobX, leftDialY + rowOffset(this.lastValue), 0, !this.guessCommitted);
                    }
                    drawKnob(g, this.leftGuess, this.leftKnobX, this.leftDialY, 0, !this.guessCommitted);
                }
                if (this.menuState == 104) {
                    this.gameBoard.paint(g);
                }
            } else if (this.roundType == 101) {
                // In mode 101, matchMode 0 shows both sides at once: a locked target is drawn
                // static, and an unset target (-1) is drawn live from dialValues. Case 3 shows both
                // targets once both are set, and otherwise only the live value for the side whose
                // turn it is.
                switch (this.matchMode) {
                    case 0:
                        if (this.leftGuess != -1) {
                            drawKnob(g, this.leftGuess, this.leftKnobX, this.leftDialY, 0, false);
                        } else {
                            drawKnob(g, this.dialValues[0], this.leftKnobX, this.leftDialY, 0, true);
                        }
                        if (this.rightGuess != -1) {
                            drawKnob(g, this.rightGuess, this.rightKnobX, this.rightDialY, 1, false);
                        } else {
                            drawKnob(g, this.dialValues[1], this.rightKnobX, this.rightDialY, 1, true);
                        }
                        break;
                    case 3:
                        if ((this.leftGuess != -1) && (this.rightGuess != -1)) {
                            drawKnob(g, this.leftGuess, this.leftKnobX, this.leftDialY, 0, false);
                            drawKnob(g, this.rightGuess, this.rightKnobX, this.rightDialY, 1, false);
                            break;
                        }
                        if (this.currentPlayer == 0) {
                            drawKnob(g, this.dialValues[0], this.leftKnobX, this.leftDialY, 0, true);
                            break;
                        }
                        if (this.currentPlayer == 1) {
                            drawKnob(g, this.dialValues[1], this.rightKnobX, this.rightDialY, 1, true);
                        }
                        break;
                }
            }
        }
        // The left corner frame is hidden in phases 4 to 7 while helpShown is set, so it flashes.
        // hintFlags[4] picks frame 2 over frame 3.
        if (((this.animPhase & 7) <= 3) || (!this.helpShown)) {
            if (this.hintFlags[4]) {
                frameSprites[2].draw(g, this.leftCornerX, this.lowerFrameY, 0);
            } else {
                frameSprites[3].draw(g, this.leftCornerX, this.lowerFrameY, 0);
            }
        }
        // The right corner frame flashes in the same way while panelShown is set, with hintFlags[6]
        // choosing frame 0 over frame 1.
        if (((this.animPhase & 7) <= 3) || (!this.panelShown)) {
            if (this.hintFlags[6]) {
                frameSprites[0].draw(g, this.rightCornerX, this.lowerFrameY, 0);
            } else {
                frameSprites[1].draw(g, this.rightCornerX, this.lowerFrameY, 0);
            }
        }
    }

    /**
     * Draws one value box. Side 0 has its pointer on the right and side 1 has it on the left; side
     * 2 uses the alternate knob sprites and has no pointer. The number is drawn through
     * drawNumber, followed by the end glyph digitSprites[10].
     */
    private void drawKnob(Graphics g, int value, int x, int y, int side, boolean active) {
        y += 2;
        if (this.hidden) {
            return;
        }
        // Negative values are shown by their magnitude.
        int absolute = absValue(value);
        g.setClip(0, 0, 132, 176);
        short knobWidth = knobSprites[0].width;
        int halfHeight = knobSprites[0].height >> 1;
        int numberWidth;
        // Values below digitSprites.length - 1 use one glyph's width. Larger values add the tens
        // glyph, a 1-pixel gap and the ones glyph.
        if (absolute < digitSprites.length - 1) {
            numberWidth = digitSprites[absolute].width;
        } else {
            numberWidth = digitSprites[absolute / 10].width + 1 + digitSprites[absolute % 10].width;
        }
        // 100 is measured as "1" plus two "0" glyphs, each followed by a 1-pixel gap.
        int textWidth = absolute == 100 ? digitSprites[1].width + (digitSprites[0].width + 1 << 1) : numberWidth;
        // Centres the number plus end glyph in the knob. For example, a knob 30 wide, text 11 and
        // end glyph 5 give an offset of (30 - 11 - 5 - 1) >> 1 = 6.
        int textX = x + (knobWidth - textWidth - digitSprites[10].width - 1 >> 1);
        int textY = y - (digitSprites[0].height >> 1);
        if (side == 0) {
            knobSprites[0].draw(g, x, y - halfHeight, 0);
            // The highlight overlay blinks during phases 4 to 7 while leftEffect, set by playEffect(0),
            // is on.
            if (this.leftEffect && (this.animPhase & 7) > 3) {
                knobSprites[1].draw(g, x, y - halfHeight, 0);
            }
            cursorSprites[1].draw(g, x + knobWidth, y - (cursorSprites[1].height >> 1), 0);
            drawNumber(g, absolute, textX, textY, active, side);
            drawDigitEnd(g, 10, textX + textWidth + 1, textY, active, side);
            if (this.leftEffect) {
                drawFrame(g, arrowSprites, 0, x + 2, y + 2 - halfHeight, 0);
            }
        } else if (side == 1) {
            knobSprites[0].draw(g, x, y - halfHeight, 0);
            if (this.rightEffect && (this.animPhase & 7) > 3) {
                knobSprites[1].draw(g, x, y - halfHeight, 0);
            }
            cursorSprites[2].draw(g, x - cursorSprites[2].width, y - (cursorSprites[2].height >> 1), 0);
            drawNumber(g, absolute, textX, textY, active, side);
            drawDigitEnd(g, 10, textX + textWidth + 1, textY, active, side);
            if (this.rightEffect) {
                drawFrame(g, arrowSprites, 1, x + 2, y + 2 - halfHeight, 0);
            }
        } else if (side == 2) {
            int halfHeight2 = knobSprites[2].height >> 1;
            knobSprites[2].draw(g, x, y - halfHeight2, 0);
            if (this.centerEffect && (this.animPhase & 7) > 3) {
                knobSprites[3].draw(g, x, y - halfHeight2, 0);
            }
            drawNumber(g, absolute, textX, textY, active, side);
            drawDigitEnd(g, 10, textX + textWidth + 1, textY, active, side);
            if (this.centerEffect) {
                drawFrame(g, arrowSprites, 2, x, y - halfHeight2, 0);
            }
        }
    }

    /**
     * Lays out up to three glyphs with a 1-pixel gap. For example, 47 draws 4 at x and 7 at x plus
     * the width of 4 plus 1, and 100 draws 1, 0, 0.
     */
    private void drawNumber(Graphics g, int value, int x, int y, boolean enabled, int index) {
        if (value == 100) {
            int hundreds = value / 100;
            // Only the leading digit is passed upper = true, so it is redrawn in place rather than
            // rolled to a neighbouring digit.
            drawDigit(g, hundreds, x, y, enabled, true, index);
            int nextX = x + (digitSprites[hundreds].width + 1);
            int ones = value % 10;
            drawDigit(g, ones, nextX, y, enabled, false, index);
            drawDigit(g, ones, nextX + (digitSprites[ones].width + 1), y, enabled, false, index);
            return;
        }
        if (value < 10) {
            drawDigit(g, value, x, y, enabled, false, index);
            return;
        }
        int tens = value / 10;
        drawDigit(g, tens, x, y, enabled, true, index);
        drawDigit(g, value % 10, x + digitSprites[tens].width + 1, y, enabled, false, index);
    }

    /**
     * Renders one digit, possibly mid-roll, by splitting the cell at digitOffsets[index] into two
     * drawInset pieces.
     */
    private void drawDigit(Graphics g, int value, int x, int y, boolean enabled, boolean upper, int index) {
        int shown = value < 0 ? 0 : value;
        // A static glyph is drawn when the roll is disabled or idle.
        if (!enabled || digitOffsets[index] == 0) {
            digitSprites[shown].draw(g, x, y, 0);
            return;
        }
        // Wraps below 0 to 9, so the roll from 0 downward shows 9.
        int previous = shown - 1 < 0 ? 9 : shown - 1;
        int height = digitSprites[0].height;
        // When the value fell (dialValues below previousDialValues), the pieces are placed offset-relative
        // above and below y, and a ones digit takes its successor, with 9 wrapping to 0. Otherwise
        // it takes its predecessor.
        if (dialValues[index] < previousDialValues[index]) {
            int next = upper ? shown : shown == 9 ? 0 : shown + 1;
            digitSprites[shown].drawInset(g, x, y - height + digitOffsets[index], 0, 0, height - digitOffsets[index], 0, 0);
            digitSprites[next].drawInset(g, x, y + digitOffsets[index], 0, 0, 0, 0, digitOffsets[index]);
            return;
        }
        int next = upper ? shown : previous;
        digitSprites[next].drawInset(g, x, y - digitOffsets[index], 0, 0, digitOffsets[index], 0, 0);
        digitSprites[shown].drawInset(g, x, y + height - digitOffsets[index], 0, 0, 0, 0, height - digitOffsets[index]);
    }

    /**
     * Rolls the end glyph with the same offsets and direction rule as drawDigit, so it moves in
     * step with the number.
     */
    private void drawDigitEnd(Graphics g, int value, int x, int y, boolean enabled, int index) {
        if (!enabled) {
            digitSprites[10].draw(g, x, y, 0);
            return;
        }
        int height = digitSprites[0].height;
        if (dialValues[index] < previousDialValues[index]) {
            digitSprites[10].drawInset(g, x, y - height + digitOffsets[index], 0, 0, height - digitOffsets[index], 0, 0);
            digitSprites[10].drawInset(g, x, y + digitOffsets[index], 0, 0, 0, 0, digitOffsets[index]);
            return;
        }
        digitSprites[10].drawInset(g, x, y - digitOffsets[index], 0, 0, digitOffsets[index], 0, 0);
        digitSprites[10].drawInset(g, x, y + height - digitOffsets[index], 0, 0, 0, 0, height - digitOffsets[index]);
    }

    /**
     * Moves a slot one step up or down and clamps the result to the bounds. The step is dialAcceleration
     * >> 3 with a minimum of 1, so with handleKey adding 4 per repeat, the fourth repeat (16 >> 3)
     * is the first to step by 2.
     */
    private void stepValue(boolean forward, int slot) {
        this.stepSize = this.dialAcceleration[slot] >> 3;
        this.stepSize = this.stepSize <= 0 ? 1 : this.stepSize;
        if (forward && (this.dialValues[slot] < this.highBound)) {
            // The old value is kept so drawDigit knows the roll direction.
            this.previousDialValues[slot] = this.dialValues[slot];
            this.dialValues[slot] += this.stepSize;
            this.dialValues[slot] = this.dialValues[slot] > this.highBound ? highBound : this.dialValues[slot];
            // A roll starts at 1 only if none is running; a running roll keeps its current offset.
            this.digitOffsets[slot] = this.digitOffsets[slot] == 0 ? 1 : this.digitOffsets[slot];
            return;
        }
        if ((!forward) && (this.dialValues[slot] > this.lowBound)) {
            this.previousDialValues[slot] = this.dialValues[slot];
            this.dialValues[slot] -= this.stepSize;
            this.dialValues[slot] = this.dialValues[slot] < this.lowBound ? lowBound : this.dialValues[slot];
            this.digitOffsets[slot] = this.digitOffsets[slot] == 0 ? 1 : this.digitOffsets[slot];
            // In menu states 111 and 10, a value whose bar would go below zero is lifted to
            // lowBound + barWidth, and its roll is cancelled.
            if (((this.menuState == 111) || (this.menuState == 10)) && (this.dialValues[slot] - this.barWidth < 0)) {
                this.dialValues[slot] = this.lowBound + this.barWidth;
                this.digitOffsets[slot] = 0;
            }
        }
    }

    /**
     * Advances a running roll by baseSpeed and ends it once it passes the digit height. For
     * example, with height 10 and speed 3 the offsets run 1, 4, 7, 10, 13, then 0.
     */
    private void advanceRoll(int slot) {
        if (this.digitOffsets[slot] > 0) {
            this.digitOffsets[slot] += this.baseSpeed;
        }
        this.digitOffsets[slot] = this.digitOffsets[slot] > digitSprites[0].height ? 0 : this.digitOffsets[slot];
    }

    /**
     * Converts a value into a pixel height on the dial.
     */
    private int rowOffset(int value) {
        // A range of exactly 10 gives one rowHeight per unit above lowBound.
        if (this.highBound - this.lowBound == 10) {
            return (value - this.lowBound) * this.rowHeight;
        }
        int tens = value / 10;
        // Otherwise each ten is one rowHeight, and the ones are scaled in 8-bit fixed point. For
        // example, rowHeight 12 gives step 307, and value 47 gives 48 + (307 * 7 >> 8) = 56.
        int step = (this.rowHeight << 8) / 10;
        return tens * this.rowHeight + (step * (value % 10) >> 8);
    }

    /**
     * Rolls random spec bytes and builds them into channel 1. Index 0 stays 0 until a reroll.
     */
    private Sprite[] buildSprites() {
        byte[] indices = new byte[8];
        byte[] max = new byte[8];
        max[0] = 2;
        max[1] = 3;
        max[2] = 4;
        max[3] = 5;
        max[4] = 3;
        max[5] = 5;
        max[6] = 2;
        max[7] = 2;
        for (int i = 1; i < 8; i++) {
            indices[i] = (byte) randomAbs(max[i]);
        }
        byte[] fixed = loadChoice(2);
        // Rerolls while the spec matches saved choice 2 in type and in either byte 2 or byte 4.
        while (fixed[0] == indices[0] && (fixed[2] == indices[2] || fixed[4] == indices[4])) {
            indices[0] = (byte) randomAbs(2);
            for (int i = 1; i < 8; i++) {
                indices[i] = (byte) randomAbs(max[i]);
            }
        }
        return buildSpriteSet(indices, 1);
    }

    private Sprite[] buildSpritesFor(int recordId, int channelIndex) {
        return buildSpriteSet(loadChoice(recordId), channelIndex);
    }

    /**
     * Builds the frames described by the spec, copies the base set's positions onto them
     * and remembers the spec's type for the given channel.
     */
    private Sprite[] buildSpriteSet(byte[] spec, int channelIndex) {
        // The first short table's end offset is where the second table starts in the same buffer.
        byte[] buffer = loadResource(13314);
        int offset = readShortTable(this.colorShifts, 5, 3, buffer, 0);
        readShortTable(colorTable, 10, 5, buffer, offset);
        Sprite[] base;
        // Spec byte 0 selects the base sprite set and is also stored as the channel type.
        if (spec[0] == 0) {
            base = loadSprites(13315);
        } else {
            base = loadSprites(13316);
        }
        short[] xs = new short[base.length];
        short[] ys = new short[base.length];
        for (int i = 0; i < base.length; i++) {
            xs[i] = base[i].x;
            ys[i] = base[i].y;
        }
        // Spec bytes are passed in the order 0, 2, 3, 4, 5, 1, 6; byte 7 is not read.
        Sprite[] frames = buildFrames(spec[0], spec[2], spec[3], spec[4], spec[5], spec[1], spec[6]);
        // Positions are copied by index, so the built frames must not outnumber the base sprites.
        for (int i = 0; i < frames.length; i++) {
            frames[i].x = xs[i];
            frames[i].y = ys[i];
        }
        this.channelType[channelIndex] = spec[0];
        return frames;
    }

    /**
     * Draws a bar frame clipped to the top barClipY rows. Type 0 uses frame 4 or 6 and type 1 uses
     * frame 5 or 7, for slot 0 or other respectively.
     */
    private void drawSpriteSet(Graphics g, int x, int y, Sprite[] set, byte type, int slot) {
        g.setClip(0, 0, 132, this.barClipY);
        if (type == 0) {
            drawFrame(g, set, slot == 0 ? 4 : 6, x, y, 0);
            return;
        }
        drawFrame(g, set, slot == 0 ? 5 : 7, x, y, 0);
    }

    /**
     * Sorts in place by insertion and returns the same array.
     */
    private static short[] sortShorts(short[] values) {
        if (values.length == 1) {
            return values;
        }
        for (int i = 1; i < values.length; i++) {
            short current = values[i];
            short j = (short) (i - 1);
            while (j >= 0 && values[j] > current) {
                values[j + 1] = values[j];
                j--;
                values[j + 1] = current;
            }
        }
        return values;
    }

    /**
     * Triggers the effect for an index. Indices 0 to 2 also set the flag that drawKnob blinks for
     * sides 0, 1 and 2.
     */
    private void playEffect(int index) {
        switch (index) {
            case 0:
                startAnimation(0, 1024, 0);
                this.leftEffect = true;
                return;
            case 1:
                startAnimation(1, 1024, 0);
                this.rightEffect = true;
                return;
            case 2:
                startAnimation(2, 1024, 2);
                this.centerEffect = true;
                return;
            case 3:
                startAnimation(3, 1024, 1);
                return;
            default:
                return;
        }
    }

    /**
     * Each effect is checked through updateAnimation with its own threshold; unknown indices are never
     * ready.
     */
    private boolean updateEffect(int index) {
        switch (index) {
            case 0:
                return updateAnimation(0, 100);
            case 1:
                return updateAnimation(1, 100);
            case 2:
                return updateAnimation(2, 50);
            case 3:
                return updateAnimation(3, 800);
            default:
                return false;
        }
    }

    /**
     * Applies the current key to a slot and returns true only when the value changed. Each branch
     * accepts two key codes.
     */
    private boolean handleKey(int slot) {
        // The action press overrides keyState so it takes the confirm branch.
        if (this.actionPressed) {
            this.keyState = 256;
        }
        switch (this.keyState) {
            case 2:
            case 262144:
                this.dialAcceleration[slot] += 4;
                // With a zero-width bar in mode 102, the value wraps from highBound to lowBound.
                // The following downward step is a no-op at lowBound, so no roll starts. The
                // acceleration counter is also cleared here, which keeps steps at 1.
                if ((this.roundType == 102) && (this.barWidth == 0)) {
                    this.dialAcceleration[slot] = 0;
                    if (this.dialValues[slot] == this.highBound) {
                        this.dialValues[slot] = this.lowBound;
                        stepValue(false, slot);
                    } else {
                        stepValue(true, slot);
                    }
                } else {
                    stepValue(true, slot);
                }
                if (this.roundType == 102) {
                    // Recomputes the bar ends from the new value: the top from the value and the
                    // bottom from the value minus barWidth.
                    this.barTop = this.baseY - rowOffset(this.dialValues[slot]);
                    this.barBottom = this.baseY - rowOffset(this.dialValues[slot] - this.barWidth);
                    this.animating = true;
                }
                return true;
            case 64:
            case 16777216:
                this.dialAcceleration[slot] += 4;
                if ((this.roundType == 102) && (this.barWidth == 0)) {
                    this.dialAcceleration[slot] = 0;
                    if (this.dialValues[slot] == this.lowBound) {
                        this.dialValues[slot] = this.highBound;
                        stepValue(true, slot);
                    } else {
                        stepValue(false, slot);
                    }
                } else {
                    stepValue(false, slot);
                }
                if (this.roundType == 102) {
                    this.barTop = this.baseY - rowOffset(this.dialValues[slot]);
                    this.barBottom = this.baseY - rowOffset(this.dialValues[slot] - this.barWidth);
                    this.animating = true;
                }
                return true;
            case 256:
            case 2097152:
                // Confirm always calls reset. Only when not moving does it mark guessCommitted and
                // reset the step size to 1.
                if (this.dialogScrolling) {
                    reset();
                    return false;
                }
                reset();
                this.guessCommitted = true;
                this.stepSize = 1;
                return false;
            default:
                // Any other key ends acceleration, so the next press steps by 1 again.
                this.dialAcceleration[slot] = 0;
                return false;
        }
    }

    /**
     * Back (or force) leaves the current menu state for state 21 and stores it in pausedMenuState.
     * States 21, 36 and 35 ignore it, and states 0 and 12 do nothing.
     */
    private void checkPause(boolean force) {
        if ((this.menuState == 21) || (this.menuState == 36) || (this.menuState == 35)) {
            return;
        }
        if (this.backPressed || force) {
            if ((this.menuState != 0) && (this.menuState != 12)) {
                reset();
                this.pausedMenuState = this.menuState;
                setState(21);
                return;
            }
        }
    }

    /**
     * When advancing, the paletteCol colour moves from colorTo into colorFrom, and colorTo cycles
     * through three fixed values in a fixed order. Every later column moves the same way and gets
     * a darker copy of the new colour, with each channel reduced by 16, 48, 80 and so on, 32 more
     * per column, down to 0 at the least. Without advance, the flash counters are cleared.
     */
    private void updatePalette(boolean advance) {
        if (advance) {
            this.channels[this.colorFrom][this.paletteCol] = this.channels[this.colorTo][this.paletteCol];
            if (this.channels[this.colorFrom][this.paletteCol] == 16733789) {
                this.channels[this.colorTo][this.paletteCol] = 6596606;
            } else if (this.channels[this.colorFrom][this.paletteCol] == 6596606) {
                this.channels[this.colorTo][this.paletteCol] = 10312946;
            } else {
                this.channels[this.colorTo][this.paletteCol] = 16733789;
            }
            this.channels[0][this.paletteCol] = 1;
            int offset = 16;
            for (int i = this.paletteCol + 1; i < this.channels[this.colorFrom].length; i++) {
                this.channels[this.colorFrom][i] = this.channels[this.colorTo][i];
                int r = this.channels[this.colorTo][this.paletteCol] >> 16 & 0xFF;
                int gr = this.channels[this.colorTo][this.paletteCol] >> 8 & 0xFF;
                int b = this.channels[this.colorTo][this.paletteCol] & 0xFF;
                this.channels[this.colorTo][i] = Math.max(r - offset, 0) << 16 | Math.max(gr - offset, 0) << 8 | Math.max(b - offset, 0);
                this.channels[0][i] = 1;
                offset += 32;
            }
            return;
        }
        this.flashCount = 0;
        this.flashDelay = 0;
    }

    /**
     * The border is always drawn, and menu state 100 stops after it.
     */
    private void paintOverlay(Graphics g) {
        g.setClip(0, 0, 132, 176);
        drawFrame(g, borderSprites, 18, 0, 0, 0);
        if (this.menuState == 100) {
            return;
        }
        g.setClip(0, 0, 132, 176);
        if (this.roundType == 101) {
            // While attempts remain and a target is unset, markers step left by attemptStep. For
            // example, with 3 attempts, two arrows are drawn at attemptsX and attemptsX - step, and
            // frame 3 is drawn at attemptsX - 2 * step.
            if ((this.attemptsLeft > 0) && ((this.leftGuess == -1) || (this.rightGuess == -1))) {
                for (int i = 0; i < this.attemptsLeft - 1; i++) {
                    arrowSprites[0].draw(g, this.attemptsX - i * this.attemptStep, this.attemptsY, 0);
                }
                drawFrame(g, arrowSprites, 3, this.attemptsX - (this.attemptsLeft - 1) * this.attemptStep, this.attemptsY, 0);
            }
        }
    }

    /**
     * Moves the slot, layout and dial x positions by the given amount and records it. A call
     * repeating the recorded value does nothing.
     */
    private void shiftLayout(int shift) {
        if (this.layoutShift == shift) {
            return;
        }
        this.layoutShift = shift;
        this.leftKnobX += shift;
        this.rightKnobX += shift;
        this.centerKnobX += shift;
        this.dialX += shift;
    }

    /**
     * The blink flag is always set, but the effect and label position change only when the label
     * changes.
     */
    private void setPrizeLabel(int label, boolean blink) {
        this.blinking = blink;
        if (this.prizeLabel != label) {
            this.prizeLabel = label;
            // Labels 0, 10, 20, 30, 40, 100 and 101 select table rows 5, 4, 3, 2, 1, 6 and
            // 7; any other index selects row 0. The sprite is centred on the 132-pixel width by
            // column 2 and raised above labelSprites[4] by column 3.
            switch (label) {
                case 0:
                    startAnimation(13, 1025, 5);
                    this.spriteX = 132 - readTableEntry(13, 5, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 5, 3);
                    break;
                case 10:
                    startAnimation(13, 1025, 4);
                    this.spriteX = 132 - readTableEntry(13, 4, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 4, 3);
                    break;
                case 20:
                    startAnimation(13, 1025, 3);
                    this.spriteX = 132 - readTableEntry(13, 3, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 3, 3);
                    break;
                case 30:
                    startAnimation(13, 1025, 2);
                    this.spriteX = 132 - readTableEntry(13, 2, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 2, 3);
                    break;
                case 40:
                    startAnimation(13, 1025, 1);
                    this.spriteX = 132 - readTableEntry(13, 1, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 1, 3);
                    break;
                case 100:
                    startAnimation(13, 1025, 6);
                    this.spriteX = 132 - readTableEntry(13, 6, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 6, 3);
                    break;
                case 101:
                    startAnimation(13, 1025, 7);
                    this.spriteX = 132 - readTableEntry(13, 7, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 7, 3);
                    break;
                default:
                    startAnimation(13, 1025, 0);
                    this.spriteX = 132 - readTableEntry(13, 0, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 0, 3);
                    break;
            }
        }
    }

    /**
     * Only slots 0 and 1 are handled, and other slots are ignored. The value is cast to byte, so
     * 200 is stored as -56.
     */
    private void setChannelValue(int slot, int value) {
        switch (slot) {
            case 0:
                this.channelValue[0] = (byte) value;
                this.channelPending[0] = true;
                this.channelIdle[0] = false;
                this.channelBusy[0] = false;
                break;
            case 1:
                this.channelValue[1] = (byte) value;
                this.channelPending[1] = true;
                this.channelIdle[1] = false;
                this.channelBusy[1] = false;
                break;
        }
    }

    /*
     * Runs one game screen: each tick it drives two event channels, it keeps a persistent statistics
     * record, and it opens numbered sub-dialogs, one of which builds a random peak chart. updateField
     * reads and writes fixed offsets in the lazily created statsRecord buffer, checks each new total
     * against a threshold table, and saves the whole record to slot 1 after every call. showTip
     * uses the hintFlags array as one-shot gates, then resets menuState and animPhase so the next frames show
     * that dialog. saveGame packs the session state into a 20-byte snapshot for slot 9. The drawing,
     * sprite loading and table lookup helpers share the static sprite arrays, which loadFrames fills
     * and readTableEntry reads to lay out panels.
     */
    private int fingerlight;
    private static short[][] heightMaps;
    private String gs;
    private int headerH;
    private int itemCount;
    private int itemH;
    private int maxPages;
    private int scrCount;
    private int barPaintH;
    private short columnCount;
    private short chartScale;

    /**
     * Each channel that is not busy either sends its pending value or, when
     * idle long enough, a random value; channel 0 uses event ids 4 or 5 and channel 1 uses 6 or 7,
     * depending on channelType.
     */
    private void updateChannels() {
        if (!this.channelBusy[0]) {
            switch (this.channelType[0]) {
                case 0:
                    if (this.channelPending[0]) {
                        startAnimation(4, 13312, this.channelValue[0]);
                        this.channelDelay[0] = 11;
                    } else if (this.channelDelay[0] > 10) {
                        startAnimation(4, 13312, randomAbs(31));
                        this.channelDelay[0] = 0;
                        // channelIdle is set only by random sends, never by requested ones.
                        this.channelIdle[0] = true;
                    } else {
                        this.channelDelay[0]++;
                    }
                    break;

                case 1:
                    if (this.channelPending[0]) {
                        startAnimation(5, 13313, this.channelValue[0]);
                        this.channelDelay[0] = 11;
                    } else if (this.channelDelay[0] > 10) {
                        startAnimation(5, 13313, randomAbs(31));
                        this.channelDelay[0] = 0;
                        this.channelIdle[0] = true;
                    } else {
                        this.channelDelay[0]++;
                    }
                    break;
            }

            // Cleared even when channelType matches neither case, so a request on such a channel
            // is dropped.
            this.channelPending[0] = false;
        }
        if (!this.channelBusy[1]) {
            switch (this.channelType[1]) {
                case 0:
                    if (this.channelPending[1]) {
                        startAnimation(6, 13312, this.channelValue[1]);
                        this.channelDelay[1] = 11;
                    } else if (this.channelDelay[1] > 10) {
                        startAnimation(6, 13312, randomAbs(31));
                        this.channelDelay[1] = 0;
                        this.channelIdle[1] = true;
                    } else {
                        this.channelDelay[1]++;

                    }
                    break;

                case 1:
                    if (this.channelPending[1]) {
                        startAnimation(7, 13313, this.channelValue[1]);
                        this.channelDelay[1] = 11;
                    } else if (this.channelDelay[1] > 10) {
                        startAnimation(7, 13313, randomAbs(31));
                        this.channelDelay[1] = 0;
                        this.channelIdle[1] = true;
                    } else {
                        this.channelDelay[1]++;
                    }
                    break;
            }

            this.channelPending[1] = false;
        }
        // The busy flags are refreshed on every call, including for idle channels, so a
        // channel becomes active again whenever updateAnimation returns false; the id checked matches
        // the id the channel sends with.
        if (this.channelType[0] == 0) {
            this.channelBusy[0] = updateAnimation(4, frameTime());
        } else {
            this.channelBusy[0] = updateAnimation(5, frameTime());
        }
        if (this.channelType[1] == 0) {
            this.channelBusy[1] = updateAnimation(6, frameTime());
        } else {
            this.channelBusy[1] = updateAnimation(7, frameTime());
        }
    }

    /**
     * Linear scan returning the index of the first element below limit, or -1 if there is none or
     * achievementReached is already set; for example, values {50, 30, 10} with limit 20 gives 2.
     */
    private int findFirstBelow(int[] values, int limit) {
        if (achievementReached) {
            return -1;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] < limit) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Applies one statistic update at the given byte offset: 0 and 24 are 4-byte running sums, 4,
     * 6, 8, 10, 16 and 18 are 2-byte counters that ignore value, 20 and 22 are 2-byte maxima, 28
     * is a 2-byte minimum, and 30 and 34 are 4-byte maxima. Nothing happens while gameOver is
     * true.
     */
    private void updateField(int field, int value) {
        if (gameOver) {
            return;
        }

        int val, idx, idx2;

        // Lazy creation means the first update also decides the record's initial content, through
        // readRecordPadded.
        if (this.statsRecord == null) {
            this.statsRecord = BaseCanvas.readRecordPadded(1);
        }

        switch (field) {
            case 0:
                // The sum is plain int addition, so a very large total wraps before it is written
                // back as four bytes.
                val = readBigEndian(this.statsRecord, 0, 4) + value;
                writeBigEndian(this.statsRecord, 0, val, 4);
                this.lastWinnings = value;
                // test threshold
                idx = findFirstBelow(Tables.millionsWonThresholds, val / 1000000);
                if (idx > this.limitA) {
                    this.achievementReached = true;
                }
                idx2 = findFirstBelow(Tables.rankThresholds, val);
                if (idx2 > this.limitB) {
                    this.achievementReached = true;
                }
                break;

            case 4:
                // Counter fields add one per call no matter what value is passed.
                val = readBigEndian(this.statsRecord, 4, 2) + 1;
                writeBigEndian(this.statsRecord, 4, val, 2);

                this.questionsAsked++;

                idx = findFirstBelow(Tables.questionsAskedThresholds, val);
                if (idx > this.limitC) {
                    this.achievementReached = true;
                }
                break;

            case 6:
                val = readBigEndian(this.statsRecord, 6, 2) + 1;
                writeBigEndian(this.statsRecord, 6, val, 2);

                this.correctAnswers++;
                break;

            case 8:
                val = readBigEndian(this.statsRecord, 8, 2) + 1;
                writeBigEndian(this.statsRecord, 8, val, 2);

                break;

            case 10:
                val = readBigEndian(this.statsRecord, 10, 2) + 1;
                writeBigEndian(this.statsRecord, 10, val, 2);

                break;

            case 12:
                // There is no break here: the value is stored at offset 12 and then falls through
                // to case 30, so it can also raise the maximum kept at offset 30.
                writeBigEndian(this.statsRecord, 12, value, 4);
            case 30:
                int oldHigh = readBigEndian(this.statsRecord, 30, 4);
                // Keeps the larger value; with 500 stored and 300 passed, 500 stays.
                val = (value > oldHigh) ? value : oldHigh;
                writeBigEndian(this.statsRecord, 30, val, 4);
                break;

            case 16:
                val = readBigEndian(this.statsRecord, 16, 2) + 1;
                writeBigEndian(this.statsRecord, 16, val, 2);

                break;

            case 18:
                val = readBigEndian(this.statsRecord, 18, 2) + 1;
                writeBigEndian(this.statsRecord, 18, val, 2);

                break;

            case 20:
                int oldWinStreak = readBigEndian(this.statsRecord, 20, 2);
                val = (value > oldWinStreak) ? value : oldWinStreak;
                writeBigEndian(this.statsRecord, 20, val, 2);
                idx = findFirstBelow(Tables.winStreakThresholds, val);
                if (idx > this.limitD) {
                    this.achievementReached = true;
                }
                break;

            case 22:
                int oldCloseStreak = readBigEndian(this.statsRecord, 22, 2);
                val = (value > oldCloseStreak) ? value : oldCloseStreak;
                writeBigEndian(this.statsRecord, 22, val, 2);

                idx = findFirstBelow(Tables.closeGuessThresholds, val);
                if (idx > this.limitE) {
                    this.achievementReached = true;
                }
                break;

            case 24:
                val = readBigEndian(this.statsRecord, 24, 4) + value;
                writeBigEndian(this.statsRecord, 24, val, 4);
                idx = findFirstBelow(Tables.hoursPlayedThresholds, val / 3600);
                if (idx > this.limitF) {
                    this.achievementReached = true;
                }
                break;

            case 28:
                int oldMin = readBigEndian(this.statsRecord, 28, 2);
                // Keeps the smaller value; with 40 stored and 25 passed, 25 is written.
                val = (value < oldMin) ? value : oldMin;
                writeBigEndian(this.statsRecord, 28, val, 2);
                break;

            case 34:
                int oldBestPrize = readBigEndian(this.statsRecord, 34, 4);
                val = (value > oldBestPrize) ? value : oldBestPrize;
                writeBigEndian(this.statsRecord, 34, val, 4);
                break;

        }

        // The record is saved after every call, even for a field number with no case, and a failed
        // save switches the screen to state 15.
        boolean success = BaseCanvas.writeRecord(1, this.statsRecord);
        if (!success) {
            setScreenState(15);
        }
    }

    // state sub dialog
    private void showTip(int tip) {
        // Entry 0 always proceeds; any other entry runs only while its flag is set, which makes it
        // a one-shot until something sets the flag again.
        if (!this.hintFlags[tip] && tip != 0) {
            return;
        }

        int count, stageNumber, roomH;
        switch (tip) {
            case 0:
                // The aim values are baseY minus the row offsets of the two AI answers.
                this.leftDialY = this.baseY - rowOffset(this.dialValues[0]);
                this.rightDialY = this.baseY - rowOffset(this.dialValues[1]);

                // Picks the stage text. For stage 8: 8 - 5 = 3, minus 1 gives 2, so text 147 is
                // used. For stage 12 the extra 1 applies: 7 - 1 - 1 = 5, so text 150 is used.
                stageNumber = this.stage - 5;

                if (this.stage > 10) {
                    roomH = 1;
                } else {
                    roomH = 0;
                }
                stageNumber = (stageNumber - 1) - roomH;
                roomH = stageNumber + 145;

                this.dialog.setText(getText(roomH), null);
                // Entering entry 0 enables entries 4, 6, 7 and 12 for later use.
                this.hintFlags[6] = true;
                this.hintFlags[7] = true;
                this.hintFlags[4] = true;
                this.hintFlags[12] = true;
                this.setText(getText(15), null, getText(16), false);
                break;

            case 4: {
                roomH = centerY(89);

                this.formPanel.setup(5, roomH, 121, 89, getText(128), 1, "", 1, 0, (byte) 0, 2, true, true);
                this.formPanel.setSoftKeys(getText(12), getText(16));

                // chart area inside the panel frame
                int areaX = 5 + this.formPanel.margin + 2;
                int areaY = roomH + 15 + this.formPanel.margin + 2 + 2;
                int areaW = 121 - (this.formPanel.margin << 1) - 4;
                int areaH = 74 - (this.formPanel.margin << 1) - 4 - 4;
                int center = this.answer;

                selectFont(3);
                this.chartTop = (short) areaY;
                // The width leaves room for a "100" label, and the chart is centred horizontally
                // in the remaining space.
                this.chartWidth = (short) (areaW - textWidth("100"));
                // With one column per pixel, barSlotWidth works out to 1 and gapInterval to 0
                // whenever chartWidth is non-zero.
                this.columnCount = this.chartWidth;
                this.chartHeight = (short) (areaH - fontHeight());
                this.colorGroup = 0;
                this.chartBottom = (short) (this.chartTop + areaH);
                this.chartLeft = (short) (areaX + (areaW - this.chartWidth >> 1));
                this.barSlotWidth = (short) (this.chartWidth / this.columnCount);
                this.gapInterval = (short) (this.chartWidth % this.columnCount);
                if (this.gapInterval != 0) {
                    this.gapInterval = (short) (this.columnCount / (this.chartWidth % this.columnCount));
                }
                this.chartScale = 100;
                this.shownColumns = 0;
                this.outlinedColumns = 0;

                int[] peakWidths = new int[5];
                for (int i = 0; i < 5; i++) {
                    // Peak widths as percentages of the column count: 30, 35, 40, 45 and 50.
                    peakWidths[i] = (i + 5) * 5 + 5;
                }

                // random low base line
                int limit = this.chartHeight / 10;
                short[] base = new short[this.columnCount];
                base[0] = 0;
                int step = 1;
                int run = 0;
                int runLength = -1;
                for (int i = 1; i < base.length; i++) {
                    base[i] = (short) absValue(base[i - 1] + step + randomAbs(2));
                    if (base[i] > limit) {
                        step = -1;
                    }
                    // Because runLength starts at -1, the first column already picks a run length
                    // and direction; each later run lasts a random number of columns.
                    if (++run > runLength) {
                        runLength = randomAbs(7);
                        step = nextRandom(10) > 1 ? 1 : -1;
                        run = 0;
                    }
                }
                this.columnHeights = base;

                // raise five peaks around the center column
                for (int peak = 0; peak < 5; peak++) {
                    short peakPos;
                    // Redraws until the apex column lies between 0 and columnCount - 2. The centre
                    // is answer as a percentage of the width, plus a random offset scaled by
                    // chartScale; with 100 columns and a centre of 50 the search starts at column
                    // 50.
                    while ((peakPos = (short) (center * this.columnCount / 100
                            + nextRandom((this.chartScale >> 1) * this.columnCount / 100 >> 1))) < 0
                            || peakPos >= this.columnCount - 1) {
                    }
                    // Peaks reach four fifths of the chart height, lowered by a random dip of up
                    // to a fifth of that height.
                    short peakHeight = (short) (this.chartHeight - this.chartHeight / 5);
                    short columns = this.columnCount;
                    short widthPercent = (short) peakWidths[peak];
                    int dip = randomAbs(peakHeight / 5);
                    short[] curve = new short[columns];
                    short span;
                    // The span is half the width percentage of the columns, at least 3; with 100
                    // columns and 30 percent, the span is 15.
                    if ((span = (short) (this.columnCount * (widthPercent >> 1) / 100)) < 3) {
                        span = 3;
                    }
                    short rising;
                    // Of the span, between about a tenth and all of it rises; the remainder minus
                    // the apex column falls, and each side gets at least 1 column.
                    if ((rising = (short) (span / 10 + randomAbs(span - span / 10))) < 1) {
                        rising = 1;
                    }
                    short falling;
                    if ((falling = (short) (span - rising - 1)) < 1) {
                        falling = 1;
                    }
                    short[] up = new short[rising];
                    short[] down = new short[falling];
                    for (int k = 0; k < rising; k++) {
                        up[k] = (short) randomAbs(peakHeight - dip);
                    }
                    for (int k = 0; k < falling; k++) {
                        down[k] = (short) randomAbs(peakHeight - dip);
                    }
                    // Sorting the random heights ascending gives a rising slope; reversing the
                    // falling side makes it descend away from the apex.
                    short[] upSorted = sortShorts(up);
                    short[] downSorted = sortShorts(down);
                    for (int k = 0; k < falling >> 1; k++) {
                        short swap = downSorted[k];
                        downSorted[k] = downSorted[falling - 1 - k];
                        downSorted[falling - 1 - k] = swap;
                    }
                    short upIndex = 0;
                    // Columns outside the chart are skipped, but the index still advances, so the
                    // visible part of the slope keeps its shape when the peak is near an edge.
                    for (int k = peakPos - rising; k < peakPos; k++) {
                        if (k >= 0 && k < columns - 1) {
                            curve[k] = upSorted[upIndex];
                        }
                        upIndex++;
                    }
                    short downIndex = 0;
                    // The falling loop fills at most falling - 1 columns and stops at the last
                    // column.
                    for (int k = peakPos + 1; k < peakPos + falling && k <= columns - 1; k++) {
                        if (k >= 0) {
                            curve[k] = downSorted[downIndex];
                        }
                        downIndex++;
                    }
                    curve[peakPos] = (short) (peakHeight - dip);
                    // Merging by maximum lets overlapping peaks and the baseline combine without
                    // cutting into each other.
                    for (int k = 0; k < this.columnHeights.length; k++) {
                        if (curve[k] > this.columnHeights[k]) {
                            this.columnHeights[k] = curve[k];
                        }
                    }
                }
                this.helpShown = true;
                break;
            }

            case 7:
                roomH = centerY(89);

                count = 3;

                // The list always has three fixed actions, plus one for each of flags 4 and 6;
                // with both set it has five entries, in order texts 128, 177, 176, 175, 174.
                if (this.hintFlags[6]) {
                    count = count + 1;
                }
                if (this.hintFlags[4]) {
                    count = count + 1;
                }

                String[] items = new String[count];
                byte[] values = new byte[count];

                count = 0;
                if (this.hintFlags[4]) {
                    items[count] = getText(128);
                    values[count++] = 103;
                }
                if (this.hintFlags[6]) {
                    items[count] = getText(177);
                    values[count++] = 104;
                }
                items[count] = getText(176);
                values[count++] = 102;
                items[count] = getText(175);
                values[count++] = 112;
                items[count] = getText(174);
                values[count++] = 109;
                this.formPanel.setup(5, roomH, 121, 89, getText(127), 1, "", 1, 0, (byte) 0, 2, true, true);
                this.formPanel.setSoftKeys(getText(10), getText(16));

                // The action list fills the panel below its header spacing, inset by the panel
                // margin on each side.
                this.actionSelect.init(5 + this.formPanel.margin, (roomH + this.formPanel.titleHeight) + this.formPanel.margin + 2, 121 - (this.formPanel.margin << 1), 89 - this.formPanel.titleHeight - (this.formPanel.margin << 1) - 4, "", items, values, 2, false, false);
                break;

            case 8:
                roomH = centerY(89);

                this.formPanel.setup(3, roomH, 121, 89, getText(131), 1, getText(132), 1, 0, (byte) 0, 2, true, true);
                this.formPanel.setSoftKeys(getText(12), getText(16));
                break;


            case 9:
                // Both palette updates run, first with true and then with false, before these
                // dialogs are shown.
                this.updatePalette(true);
                this.updatePalette(false);
                this.dialog.setText("", null);

                roomH = centerY(89);

                this.formPanel.setup(3, roomH, 121, 89, getText(135), 1, getText(136), 1, 0, (byte) 0, 2, true, true);
                this.formPanel.setSoftKeys(getText(12), getText(16));
                break;

            case 10:
                this.updatePalette(true);
                this.updatePalette(false);
                break;

            case 11:
                this.updatePalette(true);
                this.updatePalette(false);

                this.dialog.setText(getText(169), null);
                this.setText(getText(15), null, getText(16), false);
                break;


            case 12:
                showStatusMessage(102);
                this.setText(getText(12), null, getText(16), false);
                break;

        }

        // Clearing the flag makes the entry one-shot; menuState, hintId and a zero animPhase then
        // direct the following frames to this dialog.
        this.hintFlags[tip] = false;
        this.menuState = 111;
        this.hintId = tip;
        this.animPhase = 0;
    }

    /**
     * Fills the dialog with a text chosen from the message type and the current stage or the
     * wins; combinations not handled leave the dialog text unchanged.
     */
    private void showStatusMessage(int type) {
        switch (type) {
            case 101:
                // Picks a text from the (leftWins, rightWins) pair in the range 0 to 2; for
                // example, (1, 2) shows text 141, while (0, 0) or values outside the range show
                // nothing new.
                if (this.leftWins == 0) {
                    if (this.rightWins == 1) {
                        this.dialog.setText(getText(137), null);
                    } else if (this.rightWins == 2) {
                        this.dialog.setText(getText(138), null);
                    }
                } else if (this.leftWins == 1) {
                    if (this.rightWins == 0) {
                        this.dialog.setText(getText(139), null);
                    } else if (this.rightWins == 1) {
                        this.dialog.setText(getText(140), null);
                    } else if (this.rightWins == 2) {
                        this.dialog.setText(getText(141), null);
                    }
                } else if (this.leftWins == 2) {
                    if (this.rightWins == 0) {
                        this.dialog.setText(getText(142), null);
                    } else if (this.rightWins == 1) {
                        this.dialog.setText(getText(143), null);
                    } else if (this.rightWins == 2) {
                        this.dialog.setText(getText(144), null);
                    }
                }
                break;

            case 102:
                // Equivalent to 144 + stage, so stage 8 shows text 152.
                this.dialog.setText(getText(150 + this.stage - 5 - 1), null);
                break;

            case 105:
                this.dialog.setText(getText(168), null);
                break;

            case 106:
                // Stages 6 to 10 map to texts 160 to 164, stages above 10 change nothing, and
                // stages up to 5 show 170 plus leftWins.
                if (this.stage > 5) {
                    switch (this.stage) {
                        case 6:
                            this.dialog.setText(getText(160), null);
                            break;

                        case 7:
                            this.dialog.setText(getText(161), null);
                            break;

                        case 8:
                            this.dialog.setText(getText(162), null);
                            break;

                        case 9:
                            this.dialog.setText(getText(163), null);
                            break;

                        case 10:
                            this.dialog.setText(getText(164), null);
                            break;

                        default:
                            break;
                    }

                } else {
                    this.dialog.setText(getText(170 + this.leftWins), null);
                }
                break;

            case 108:
                break;

            default:
                // The default case clears the dialog only on stage 6.
                if (this.stage == 6) {
                    this.dialog.setText("", null);
                }
                break;
        }

    }

    private void playSound(int id) {
        // Sounds are queued on the player only while soundOn is set and are dropped otherwise.
        if (!this.soundOn) {
            return;
        }
        this.soundPlayer.play(id);
    }

    /**
     * Bytes 0 to 15 each hold the low 8 bits of one state value, in the order written below, and
     * bytes 16 to 19 hold lastWinnings as a 4-byte big-endian number.
     */
    private void saveGame() {
        byte[] data = new byte[20];

        // switch to the special stage
        if ((this.stage == 5) && (this.roundType == 101) && (this.leftWins == 3)) {
            this.roundType = 102;
            this.stage = 6;
            this.questionIndex++;
        }

        // This check uses the stage before it is capped at 10 below.
        if ((this.leftWins + this.rightWins) == this.stage) {
            this.questionIndex++;
        }

        // assemble
        this.questionIndex = (this.questionIndex >= this.questionCount) ? 1 : this.questionIndex;
        this.stage = (this.stage > 10) ? 10 : this.stage;
        data[0] = (byte) this.matchMode;
        data[1] = (byte) this.roundType;
        data[2] = (byte) this.stage;
        data[3] = (byte) this.questionIndex;
        data[4] = (byte) this.nextState;
        data[5] = (byte) this.winStreak;
        data[6] = (byte) this.pausedMenuState;
        data[7] = (byte) this.leftWins;
        data[8] = (byte) this.rightWins;
        data[9] = (byte) this.currentPlayer;
        data[10] = (byte) (this.gameOver ? 1 : 0);
        data[11] = (byte) this.barWidth;
        data[12] = (byte) this.questionsAsked;
        data[13] = (byte) this.correctAnswers;
        data[14] = (byte) this.wrongAnswers;
        data[15] = (byte) this.lowBound;
        writeBigEndian(data, 16, this.lastWinnings, 4);

        // save back
        boolean success = BaseCanvas.writeRecord(9, data);
        if (!success) {
            setScreenState(15);
        }
    }

    /**
     * Draws a 1-pixel line on every even row across the full 132 by 176 screen, alternating black
     * and dark grey starting with black; odd rows are left untouched.
     */
    private static void drawCheckerboard(Graphics g) {
        g.setClip(0, 0, 132, 176);
        int y, color;
        y = 0;
        color = 0;
        while (y < 176) {
            g.setColor(color);
            g.drawLine(0, y, 132, y);
            y = y + 2;
            // The colour toggles: 0 becomes 0x222222, and any other colour becomes 0.
            color = (color == 0) ? 0x222222 : 0x000000;
        }
    }

    private void drawScene(Graphics g) {
        g.setClip(0, 0, 132, 176);

        // Label sprites 0, 2 and 4 are always drawn; 1 and 3 are drawn only while dirtyFlags[0] is
        // set.
        labelSprites[0].draw(g, 0, 0, 0);
        labelSprites[2].draw(g, 0, 0, 0);
        labelSprites[4].draw(g, 0, 0, 0);
        if (this.dirtyFlags[0]) {
            labelSprites[1].draw(g, 0, 0, 0);
            labelSprites[3].draw(g, 0, 0, 0);
        }

        // While blinking, the effect sprite is hidden when the low three bits of animPhase are 0, 1 or
        // 2, so it shows on 5 of every 8 animPhase values.
        if (!this.blinking || (((this.animPhase & 0x7) >= 3))) {
            this.drawFrame(g, effectSprites, 13, spriteX, spriteY, 0);
        }
    }

    private void resetFlags() {
        this.dirtyFlags[0] = true;
        this.dirtyFlags[1] = true;
    }

    /**
     * Selects a bank, sends its event, and concatenates the frame groups into one array in load
     * order; the total frame count must fit the array allocated for that case, or arraycopy
     * throws. An unknown index returns null.
     */
    private Sprite[] loadFrames(int imgIndex) {
        Sprite[] result;
        Sprite[] group;
        int index = 0;
        // Load & append to table
        switch (imgIndex) {
            case 14:
                result = new Sprite[3];
                loadAnimation(14336);
                startAnimation(14, 14336, 0);

                group = loadSprites(14337);
                System.arraycopy(group, 0, result, index, group.length);
                index += group.length;
                group = loadSprites(14338);
                System.arraycopy(group, 0, result, index, group.length);
                break;

            case 15:
                result = new Sprite[3];
                loadAnimation(19456);
                startAnimation(15, 19456, 0);

                group = new Sprite[1];
                // Cases 15 and 18 begin with a single frame taken from group 23552, frame 1 and
                // frame 0 respectively.
                group[0] = loadSprites(23552)[1];
                System.arraycopy(group, 0, result, index, group.length);
                index += group.length;
                group = loadSprites(19457);
                System.arraycopy(group, 0, result, index, group.length);
                index += group.length;
                group = loadSprites(19458);
                System.arraycopy(group, 0, result, index, group.length);
                break;

            case 16:
                result = new Sprite[16];
                loadAnimation(22528);
                startAnimation(16, 22528, 0);
                startAnimation(17, 22528, 4);

                group = loadSprites(22529);
                System.arraycopy(group, 0, result, index, group.length);
                index += group.length;
                group = loadSprites(22530);
                System.arraycopy(group, 0, result, index, group.length);
                index += group.length;
                group = loadSprites(22531);
                System.arraycopy(group, 0, result, index, group.length);
                break;

            case 18:
                result = new Sprite[4];
                loadAnimation(16384);
                startAnimation(18, 16384, 0);

                group = new Sprite[1];
                group[0] = loadSprites(23552)[0];
                System.arraycopy(group, 0, result, index, group.length);
                index += group.length;
                group = loadSprites(16385);
                System.arraycopy(group, 0, result, index, group.length);
                index += group.length;
                group = loadSprites(16386);
                System.arraycopy(group, 0, result, index, group.length);
                index += group.length;
                group = loadSprites(16387);
                System.arraycopy(group, 0, result, index, group.length);
                break;

            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * Maps a sprite base to its static sprite array and table id, reads four ints for entry i, and
     * returns the one at subSpriteId, which must be 0 to 3; an unknown base returns -1.
     */
    private int readTableEntry(int spriteBase, int i, int subSpriteId) {
        Sprite[] sprites;
        int result = -1;
        int[] box;
        int animId;
        box = new int[4];

        switch (spriteBase) {
            case 16:
                sprites = bulletSprites;
                animId = 22528;
                measureSprites(sprites, animId, i, 0, box);
                result = box[subSpriteId];
                break;

            case 13:
                sprites = effectSprites;
                animId = 1025;
                measureSprites(sprites, animId, i, 0, box);
                result = box[subSpriteId];
                break;

            case 18:
                sprites = borderSprites;
                animId = 16384;
                measureSprites(sprites, animId, i, 0, box);
                result = box[subSpriteId];
                break;

            case 14:
                sprites = glyphSprites;
                animId = 14336;
                measureSprites(sprites, animId, i, 0, box);
                result = box[subSpriteId];
                break;

        }
        return result;
    }

    /**
     * Centres a box of height h between the top offset read from border table entry 3 and the
     * footer. For example, with a top of 20, footerHeight 16 and h 89, it returns 20 + ((160 - 20 - 89)
     * >> 1) = 45.
     */
    private int centerY(int h) {
        return readTableEntry(18, 0, 3) + (((176 - footerHeight) - readTableEntry(18, 0, 3) - h) >> 1);
    }
}
