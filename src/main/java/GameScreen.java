/*
 * GameScreen is the app's main canvas, driven by numbered screen states. setScreenState resets the
 * tick counter, records the new state and runs that state's setup: building option lists or text
 * panels, loading sprite packs, or moving between modes 1 and 2 kept in the static frameCounter.
 * Several states send control on to another state instead of finishing, so one call can pass
 * through several states. The constructor begins at state 24, which does first-start storage and
 * resource setup and then moves to state 34. handleKeyEvent handles a few event codes against the
 * current state before passing every event to the base class.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements Tables {
    /**
     * Set by the constructor, so it refers to the most recently built screen.
     */
    public static GameScreen instance;
    /**
     * Written only by setScreenState; handleKeyEvent checks it for states 0, 10 and 12.
     */
    private int screenState;
    private int phase;
    private int initStep;
    private static short[][] digitShapesA;
    private static short[][] colorTable;
    private String headline;
    private String subline;
    private String rightText;
    private String title;
    private String footer;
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
    private static Sprite popup;
    private Image splashImage;
    private short splashFrame;
    private long pauseStart;
    private static Sprite banner;
    private static Sprite[] progressFrames;
    public static Sprite[] sharedSprites;
    private short barWidth2;
    private short barHeight;
    private static Random random;
    private boolean altPrompt;
    private int cursor2;
    private short frameTimer;
    private long lastFrameTime;
    private boolean frameReady;
    /**
     * Reset to zero on every state change, including each step of a chained redirect.
     */
    private short stateTicks;
    private boolean canRetry;
    private int attempts;
    private boolean retryPending;
    private boolean pendingToggle;
    public boolean gameActive;
    /**
     * Holds 1 or 2, set by states 20 and 19. State 0 needs 1 and state 10 needs 2, and each
     * redirects otherwise; the value also decides whether outputSink is released when the mode
     * changes.
     */
    private static int frameCounter;
    private boolean menuVisible;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    private int menuState;
    private int menuIndex;
    private int savedAttempts;
    private int menuTop;
    private int menuCount;
    private static short[] shapeTableA;
    private static short[] shapeTableB;
    private static short[] shapeTableC;
    private static short[] shapeTableD;
    private short shapeIndex;
    private boolean shapeChanged;
    private byte currentLevel;
    private byte[] levelData;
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
    private short cursorX;
    private short cursorY;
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
    private AudioOutput outputSink;
    private byte[] soundData;
    private static Sprite[] frames;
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
    private static boolean firstRun = true;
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
    private int dialLeft;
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
    private int bonusStep;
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
    private int listY;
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
    private short boxX;
    private short boxY;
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
    public final void handleKeyEvent(int ev) {
        if (ev==0) {
            // Codes 0 and 2 both restart frame timing from now, with a zero timer and frameReady
            // cleared.
            lastFrameTime = System.currentTimeMillis();
            frameTimer = 0;
            frameReady = false;
        } else if (ev==1) {
            // Code 1 acts only while the screen is in state 10.
            if (screenState == 10) {
                checkExit(true);
            }
        } else if (ev==2) {
            lastFrameTime = System.currentTimeMillis();
            frameTimer = 0;
            frameReady = false;
            // Code 2 also clears flags, but only in state 10.
            if (screenState == 10) {resetFlags();}
        } else if (ev==5) {
            // Code 5 resets the effect only in state 0 or 12, only when altPrompt is set and only
            // in mode 1.
            if ((screenState == 0 || screenState == 12) && altPrompt && frameCounter == 1) {
                resetEffect(0);
            }
        }
        // Runs for every code, after the local handling above.
        super.handleKeyEvent(ev);
    }
    /**
     * stateTicks and screenState are assigned before the switch, so a redirect overwrites them
     * with the final state. For example, setScreenState(0) while frameCounter is 2 ends with
     * screenState 20 and stateTicks 0.
     */
    private void setScreenState(int state) {
        stateTicks = 0;
        screenState = state;
        switch (state) {
case 0:
 {
    // State 0 drops the banner and disallows retry before it checks the mode.
    banner = null;
    canRetry = false;
    if (frameCounter != 1) {
        setScreenState(20);
        return;
    }
    // State 24 sets pendingToggle, so after first start this reset is skipped even if altPrompt is
    // later set.
    if (!pendingToggle && altPrompt) {
        resetEffect(0);
    }
    // If loadRecord returns false for record 11, control goes to state 15. Otherwise the record is
    // applied and state 0 is entered.
    if (!BaseCanvas.loadRecord(11, new byte[400])) {
        setScreenState(15);
        return;
    }
    applyRecord(11);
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
    menuState = state;
    
    setText("OK", null, null, false);
    
    // options list is centred horizontally on the 132 pixel wide screen
    int left = 132 - frames[0].width >> 1;
    int row = 0;
    optionsShown = true;
    // Snapshot of attempts taken when the options open, kept separately from the live count.
    savedAttempts = attempts;
    // Subtraction binds tighter than the shift, so with a frames[0].width of 100, left is (132 -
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
    if (frameCounter != 2) {
        setScreenState(19);
        return;
    }
    break;
}
case 12:
 {
    // The title takes headline and the footer takes rightText before the confirmation panel is
    // shown.
    title = headline;
    footer = rightText;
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
    menu.show(6, ofs, 120, 88, getText(57), 1, getText(33), 1, 0, (byte) 0, 2, true, true);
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
    menu.show(6, ofs, 120, 88, cmd, 1, 0, (byte) 0, 2, false, true);
    setText(null, null, getText(17), false);
    return;
}
case 19:
 {
    // Both timers go back to -1, the same value their field initialisers give.
    lastTickMs = -1L;
    totalTimeMs = -1L;
    if (popup==null) {
        setupMenu(state);
    }
    // Leaving mode 1 releases outputSink before frameCounter becomes 2.
    if (frameCounter == 1) {
        outputSink.release();
        
    }
    // dialLeft keeps the phase value held when state 19 is entered.
    dialLeft = phase;
    frameCounter = 2;
    setState(state);
    
    setText(null, null, null, false);
    return;
}
case 20:
 {
    // Mirrors state 19: leaving mode 2 releases outputSink, then mode 1 starts with initStep at
    // zero.
    if (frameCounter==2) {
        outputSink.release();
    }
    if (popup==null) {
        setupMenu(state);
    }
    frameCounter = 1;
    initStep = 0;
    return;
}
case 22:
 {
    canRetry = true;
    cursor2 = 0;
    // Only the first sprite of packs 2051 and 2049 is kept; popup being non-null later stops
    // states 19 and 20 from calling setupMenu.
    popup = loadSprites(2051)[0];
    banner = loadSprites(2049)[0];
    return;
}
case 23:
 {
    // States 23 and 33 both start a pause by clearing an image, resetting cursor2 and storing the
    // start time in pauseStart.
    splashImage = null;
    cursor2 = 0;
    pauseStart = System.currentTimeMillis();
    return;
}

case 24:
 {
    // first start: storage, records and shared resources
    BaseCanvas.initRecord(0);
    Object data = null;
    // 24 * 256 = 6144 is passed to reserve.
    reserve(24 * 256);
    attempts = 1;
    // The one-byte buffer holds 1 when passed to loadRecord, then holds attempts, which is also 1,
    // before saveState.
    byte[] flag = new byte[1];
    flag[0] = 1;
    BaseCanvas.loadRecord(0, flag);
    flag[0] = (byte)attempts;
    saveState();
    
    
    // Mode flags for first start; pendingToggle later makes state 0 skip resetEffect.
    altPrompt = false;
    pendingToggle = true;
    BaseCanvas.initRecord(0);
    digitShapesA = new short[5][3];
    colorTable = new short[10][5];
    // 8 * 256 + 2 = 2050 is the progress sprite pack, and 8 * 256 = 2048 is opened, cached and
    // read at entry 9.
    progressFrames = loadSprites(8 * 256 + 2);
    openPack(8 * 256);
    setPackCached(8 * 256, true);
    loadPackEntry(9, 8 * 256, 0);
    int[] dest = new int[4];
    // measureSprites fills dest; only elements 2 and 3 are kept, as barWidth2 and barHeight.
    measureSprites(progressFrames, 8 * 256, 0, 0, dest);
    barWidth2 = (short) dest[2]; barHeight = (short) dest[3];    
    Assets.init();
    // Setup always ends in state 34, which only resets initStep.
    setScreenState(34);
    return;
}
case 27:
 {

    int start = 0;
    short h = frames[0].height;
    // The panel height comes from frames[0].height and it is placed 3 pixels above the footer. x
    // 13 with width 106 leaves 13 pixels on each side of 132.
    int ofs = 176 - footerHeight - h - 3;
    if (menu==null) {
        menu = new TextPanel();
    }    

    setText(getText(34), null, getText(35), false);
    menu.show(13, ofs, 106, h, getText(167), 1, 0, (byte) 0, 3, true, true);
    menu.setSoftKeys(getText(34), getText(35));
    return;
}
case 33:
 {
    // Unlike state 23, state 33 clears popup, so a later state 19 or 20 calls setupMenu again.
    popup = null;
    cursor2 = 0;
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
    private long totalTimeMs = -1L;
    private long lastTickMs = -1L;
}
