/**
 * Drives the screens of a number-guessing quiz through numbered states. setState stores the new
 * state, clears round data through reset() and clearRound(), then sets up the panels (gameBoard,
 * message, dialogMenu) and the fields for that state. State 10 loads a question whose last two
 * characters give the answer. State 109 scores the guesses against that answer under play mode 101
 * (two guesses compared by distance) or 102 (a range that must contain the answer), and stores the
 * follow-up in nextState. State 100 then queues that follow-up. The end states write
 * stage-dependent values through updateField and call sendCommand.
 */
public final class GameScreen extends BaseCanvas implements Tables {
    public static GameScreen instance;
    private int menuCursor;
    private int menuOffset;
    private int scrollPos;
    private String headline;
    private String rightText;
    private String title;
    private String footer;
    private int screenWidth;
    private int screenHeight;
    private int frameCounter;
    /**
     * Static, so it is shared by every instance.
     */
    private static int rand;
    private boolean fastMode;
    /**
     * Not assigned by setState.
     */
    private int prevState;
    private int prevSubState;
    private int currentPlayer;
    /**
     * Zeroed on every state change except a change into 21, which saves it into savedSelection.
     */
    private int menuSelection;
    private int stateTimer;
    private static Sprite[] sprites;
    private int savedSelection;
    private int gameMode;
    /**
     * Chosen while scoring in state 109 and handed to queueState when state 100 starts.
     */
    private int nextState;
    private int state;
    /**
     * Parsed from the last two characters of the question entry in state 10, and compared with
     * both guesses in state 109.
     */
    private int answer;
    /**
     * Stage 5 marks the end of a head-to-head match, and stages 6 to 10 choose the values used by
     * states 106 and 112.
     */
    private int stage;
    private int questionId;
    private int attempt;
    /**
     * Holds at least three entries, because state 107 zeroes indices 0 to 2 and state 109 uses
     * index 2. The same holds for speeds, offsets and animValues.
     */
    private int[] positions;
    private int[] speeds;
    private int dialY;
    /**
     * Reference line for vertical placement: a marker's y is baseY minus offsetOf(value).
     */
    private int baseY;
    private int minValue;
    private int maxValue;
    private int elapsed;
    private int ticks;
    private int tickStep;
    private boolean markerVisible;
    private int markerY;
    private int markerOneY;
    private int markerTwoY;
    private boolean locked;
    private int targetY;
    /**
     * Width of the guessed range in play mode 102, where a hit needs the answer between guessOne -
     * rangeWidth and guessOne.
     */
    private int rangeWidth;
    /**
     * Only the values 101 and 102 are tested here; they pick how state 109 scores the round.
     */
    private int playMode;
    /**
     * Set to -1 at the start of each question. guessTwo is reset the same way.
     */
    private int guessOne;
    private int guessTwo;
    /**
     * Reused for several values: the hint figure and then the saved panel height in state 104, and
     * a position derived from the answer in state 109.
     */
    private int targetPos;
    private int moveSpeed;
    private int countdownTicks;
    private long currentTime;
    private long questionStart;
    private int[] offsets;
    private int halfSpriteWidth;
    private boolean hintActive;
    private boolean hidden;
    private boolean questionActive;
    private TextPanel dialogMenu;
    private TextPanel message;
    private TextPanel gameBoard;
    private int[] animValues;
    private boolean submitted;
    private long timerStart;
    private long resultTime;
    private boolean lowTime;
    private boolean forceDraw;
    private int lastValue2;
    private int totalCount;
    private int missCount;
    private int diff;
    private int pendingSlide;
    private int arrow;
    private int winsOne;
    private int winsTwo;
    private boolean upHeld;
    private boolean downHeld;
    private boolean fireHeld;
    private String questionText;
    /**
     * Despite its name, this counts consecutive wins: state 109 increments it on a win and zeroes
     * it on a tie or loss. It is written to field 20.
     */
    private int bestTime;
    /**
     * Counts consecutive guesses that land within 5 of the answer or of the range centre, and is
     * zeroed otherwise. It is written to field 22.
     */
    private int bestAlways;
    private int bonusPoints;
    private byte[] questionData;
    private int aimDirection;
    /**
     * Created lazily in state 32 and read there as big-endian values at byte offsets 0, 4, 10 and
     * 34.
     */
    private byte[] cacheData;
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    /**
     * Per-frame growth steps in 8.8 fixed point, so each step keeps a fraction of a pixel.
     */
    private int stepX;
    private int stepY;
    private int stepW;
    private int stepH;
    private boolean boxShown;
    private int nextCheck;
    private int bumpCount;

    /**
     * Entering a state always runs reset() and clearRound() before the state's own setup. States
     * 7, 10 and 107 call setState recursively or rely on earlier fields, so the order of the
     * assignments below matters.
     */
    private void setState(int i) {
        // Keeps the old selection only for state 21, which copies it into savedSelection.
        menuSelection = i != 21 ? 0 : menuSelection;
        state = i;
        reset();
        clearRound();
        switch (i) {
            case 7:
                {
                    int top = centeredTop(89);
                    gameBoard.setBox(5, top, 121, 89, getText(180), 1, 0, (byte) 0, 2, false, true);
                    setText(getText(15), null, getText(16), false);
                    return;
                }
            case 10:
                {
                    // Debug trace of the stage and question id.
                    System.out.println("currentQuestion = " + stage + "  ->>>id=" + questionId);
                    int id = questionId;
                    GameScreen screen = this;
                    String s = readQuestion(screen.questionData, id);
                    screen.guessOne = -1;
                    screen.guessTwo = -1;
                    // Both guess markers start at the position of value 0.
                    screen.markerOneY = screen.baseY - screen.offsetOf(0);
                    screen.markerTwoY = screen.baseY - screen.offsetOf(0);
                    screen.countdownTicks = 10;
                    screen.bonusPoints = 0;
                    screen.questionStart = System.currentTimeMillis();
                    screen.questionActive = true;
                    screen.submitted = false;
                    screen.locked = false;
                    screen.setInputMode(1, 1024, 0);
                    // the last two characters of the entry hold the answer
                    screen.answer = BaseCanvas.parseDigits(s.substring(s.length() - 2, s.length()), 0);
                    // For example, an entry whose last two characters are "37" gives the answer
                    // from "37", and the rest of the entry is shown as the question.
                    String text = s.substring(0, s.length() - 2);
                    screen.questionText = text;
                    System.out.println("answer is = " + screen.answer);
                    screen.message.setText(text, null);
                    screen.updateField(4, 1);
                    redraw(true);
                    redraw(false);
                    currentPlayer = 0;
                    attempt = 1;
                    moveSpeed = 50;
                    // Needs sprites[0] to be loaded; the shift halves the width, so 31 becomes 15.
                    halfSpriteWidth = sprites[0].width >> 1;
                    submitted = false;
                    upHeld = false;
                    fireHeld = false;
                    downHeld = false;
                    setText(null, null, getText(16), false);
                    // In game mode 3 the player index is set to -1 before entering state 107,
                    // whose toggle (currentPlayer == 0 ? 1 : 0) then yields 0, so player 1 moves
                    // first. After the nested call returns, this case carries on, with state
                    // already set to 107.
                    if (gameMode == 3) {
                        currentPlayer = -1;
                        setState(107);
                    } else if (playMode == 102) {
                        // In mode 102, progress is reset at stage 6 or when lowTime is set, and
                        // then the opponent step is put back to 0.
                        if (stage == 6 || lowTime) {
                            resetProgress();
                        }
                        setOpponentStep(0);
                    }
                    if (playMode == 101) {
                        markerVisible = false;
                    }
                    sendCommand(1);
                    // Cleared only after the checks above have read it.
                    lowTime = false;
                    return;
                }
            case 19:
                scrollPos = 0;
                return;
            case 21:
                // Saves the current headline and right-hand text as the dialog's title and footer.
                title = headline;
                footer = rightText;
                savedSelection = menuSelection;
                dialogMenu.setText("", null);
                dialogMenu.setButtons(getText(10), getText(14));
                return;
            case 32:
                {
                    // For example, totalCount 20 with missCount 3 gives 17.
                    diff = totalCount - missCount;
                    if (cacheData == null) {
                        cacheData = BaseCanvas.createCache(1);
                    }
                    // The summary alternates a label line with a value line prefixed by '@', with
                    // a blank line between the pairs.
                    String summary = getText(119) + '\n';
                    summary += "@" + getText(124) + formatNumber(lastValue2) + "\n\n";
                    summary += getText(111) + '\n';
                    // The cache is read at fixed offsets: 4 bytes at 0, 2 bytes at 10, 2 bytes at
                    // 4 and 4 bytes at 34.
                    summary += "@" + getText(124) + formatNumber(readBigEndian(cacheData, 0, 4)) + "\n\n";
                    summary += getText(120) + '\n';
                    summary += "@" + Integer.toString(totalCount) + "\n\n";
                    summary += getText(113) + '\n';
                    summary += "@" + Integer.toString(missCount) + "\n\n";
                    summary += getText(114) + '\n';
                    summary += "@" + Integer.toString(diff) + "\n\n";
                    summary += getText(121) + '\n';
                    summary += "@" + Integer.toString(readBigEndian(cacheData, 10, 2)) + "\n\n";
                    summary += getText(112) + '\n';
                    summary += "@" + Integer.toString(readBigEndian(cacheData, 4, 2)) + "\n\n";
                    summary += getText(122) + '\n';
                    summary += "@" + getText(124) + formatNumber(readBigEndian(cacheData, 34, 4));
                    gameBoard.setPanel(3, 26, 125, 123, getText(178), 0, summary, 1, 0, (byte) 0, 2, true, true);
                    // When GameConfig.muted is set, the second button is left out.
                    if (GameConfig.muted) {
                        gameBoard.setButtons(getText(18), null);
                    } else {
                        gameBoard.setButtons(getText(18), getText(19));
                    }
                    setMode(arrow, false);
                    return;
                }
            case 36:
                dialogMenu.setText(getText(GameConfig.textSelectTxt1) + "\n\n" + getText(GameConfig.textSelectTxt2), null);
                dialogMenu.setButtons(getText(GameConfig.textSelectBtn1), getText(GameConfig.textSelectBtn2));
                return;
            case 100:
                // Moves on to the state chosen by the last scoring pass.
                queueState(nextState);
                countdownTicks = 0;
                // The slide starts from baseY only when dialY is positive; otherwise it starts
                // from 0.
                pendingSlide = dialY > 0 ? baseY : 0;
                aimDirection = 1;
                markerVisible = false;
                redraw(true);
                redraw(false);
                return;
            case 104:
                {
                    hintActive = true;
                    // The hint starts at the centre of the current range and is moved toward the
                    // answer. For example, positions[0] = 60 and rangeWidth = 20 give 50. With
                    // answer 40 the offset is 10, so the hint becomes 50 - randomInt(10).
                    targetPos = positions[0] - (rangeWidth >> 1);
                    int offset = targetPos - answer;
                    targetPos += offset > 0 ? -randomInt(offset) : randomInt(offset);
                    // A hint outside [minValue, maxValue] is replaced by a random value inside
                    // that range.
                    if (targetPos < minValue || targetPos > maxValue) {
                        targetPos = minValue + randomInt(maxValue - minValue);
                    }
                    boxW = 62;
                    boxH = 52;
                    // Subtraction binds tighter than the shift, so the box is centred in a 132 x
                    // 176 area: (132 - 62) >> 1 = 35 and (176 - 52) >> 1 = 62.
                    boxX = 132 - boxW >> 1;
                    boxY = 176 - boxH >> 1;
                    boxShown = true;
                    // 8.8 fixed-point steps so the box grows over six frames
                    stepY = (boxY << 8) / 6;
                    // For example, boxY = 62 gives (62 << 8) / 6 = 15872 / 6 = 2645, about 10.33
                    // pixels per frame.
                    stepX = (boxX << 8) / 6;
                    stepW = (boxW << 8) / 6;
                    stepH = (boxH << 8) / 6;
                    gameBoard.setBox(boxX, boxY, boxW, boxH, Integer.toString(targetPos) + "%", 1, 0,
                            (byte) 0, 2, false, true);
                    // The animated rectangle starts from zero size and is grown by the steps
                    // above.
                    gameBoard.animX = 0;
                    gameBoard.animY = 0;
                    gameBoard.animWidth = 0;
                    gameBoard.animHeight = 0;
                    // The hint text was built at the setBox call before this line, so targetPos
                    // can be reused to hold the panel height. The panel then starts at -boxH.
                    targetPos = gameBoard.panelHeight;
                    gameBoard.panelHeight = (short) -boxH;
                    setText(getText(15), null, getText(16), false);
                    return;
                }
            case 105:
                gameBoard.setText("", null);
                setMode(0, true);
                setText(getText(12), null, null, false);
                // State 105 follows a correct answer at stage 10 in mode 102, and writes the
                // largest values used here.
                updateField(0, 10000000);
                updateField(16, 1);
                updateField(12, 10000000);
                updateField(20, bestTime);
                updateField(22, bestAlways);
                updateField(34, 10000000);
                sendCommand(4);
                hidden = true;
                forceDraw = true;
                redraw(true);
                redraw(false);
                fastMode = true;
                return;
            case 106:
                updateField(20, bestTime);
                updateField(22, bestAlways);
                setText(getText(12), null, null, false);
                // Reached after a miss. Each stage from 6 to 10 writes ten times the previous one,
                // from 10 up to 100000, and pairs it with its own setMode argument. Any other
                // stage hides both markers instead.
                switch (stage) {
                    case 6:
                        updateField(0, 10);
                        updateField(12, 10);
                        updateField(34, 10);
                        gameBoard.setText("", null);
                        setMode(101, true);
                        // Only stage 6 records lastValue2, which the summary in state 32 shows.
                        lastValue2 = 10;
                        break;
                    case 7:
                        updateField(0, 100);
                        updateField(12, 100);
                        updateField(34, 100);
                        gameBoard.setText("", null);
                        setMode(100, true);
                        break;
                    case 8:
                        updateField(0, 1000);
                        updateField(12, 1000);
                        updateField(34, 1000);
                        gameBoard.setText("", null);
                        setMode(40, true);
                        break;
                    case 9:
                        updateField(0, 10000);
                        updateField(12, 10000);
                        updateField(34, 10000);
                        gameBoard.setText("", null);
                        setMode(30, true);
                        break;
                    case 10:
                        updateField(0, 100000);
                        updateField(12, 100000);
                        updateField(34, 100000);
                        gameBoard.setText("", null);
                        setMode(20, true);
                        break;
                    default:
                        setMode(-1, false);
                        markerOneY = -100;
                        markerTwoY = -100;
                        setText(getText(12), null, null, false);
                        break;
                }
                sendCommand(5);
                hidden = true;
                forceDraw = true;
                redraw(true);
                redraw(false);
                fastMode = true;
                return;
            case 107:
                {
                    message.reset();
                    submitted = false;
                    // Clears all three slots of each per-round array before the next player's
                    // turn.
                    positions[0] = 0;
                    positions[1] = 0;
                    positions[2] = 0;
                    speeds[0] = 0;
                    speeds[1] = 0;
                    speeds[2] = 0;
                    animValues[0] = 0;
                    animValues[1] = 0;
                    animValues[2] = 0;
                    offsets[0] = 0;
                    offsets[1] = 0;
                    offsets[2] = 0;
                    countdownTicks = 0;
                    // Switches the turn between players 0 and 1; any other value becomes 0.
                    currentPlayer = currentPlayer == 0 ? 1 : 0;
                    String player = currentPlayer == 1 ? getText(81) + " 2" : getText(81) + " 1";
                    String prompt = player + " " + getText(84);
                    gameBoard.setText(prompt, null);
                    gameBoard.setButtons(getText(12), getText(16));
                    setPhase(3);
                    return;
                }
            case 108:
                {
                    fastMode = true;
                    // The comparison is strict, so equal wins name player 2.
                    String winner = winsOne > winsTwo ? getText(81) + " 1" : getText(81) + " 2";
                    String result = winner + " " + getText(83);
                    gameBoard.setText(result, null);
                    sendCommand(4);
                    redraw(true);
                    redraw(false);
                    markerOneY = -100;
                    markerTwoY = -100;
                    message.setText(getText(173), null);
                    // Only the second button is set.
                    message.setButtons(null, getText(19));
                    return;
                }
            case 109:
                {
                    // The moving marker starts at minValue.
                    positions[2] = minValue;
                    targetY = baseY - offsetOf(positions[2]);
                    halfSpriteWidth = sprites[0].width >> 1;
                    // Places the target above the answer. For example, answer 40 with
                    // randomInt(12) returning 7 gives 40 + 6 + 3 = 49.
                    targetPos = answer + 6 + (randomInt(12) >> 1);
                    animValues[0] = 0;
                    animValues[1] = 0;
                    animValues[2] = 32;
                    nextCheck = 100;
                    setText(null, null, getText(16), false);
                    redraw(true);
                    int firstWon = 0;
                    if (playMode == 101) {
                        // The guess closer to the answer wins the round. For example, answer 50
                        // with guesses 45 and 57 gives distances 5 and 7, so the first guess wins.
                        // On equal distances the stage steps back by one (never below 0) and the
                        // streak resets.
                        if (abs(answer - guessOne) == abs(answer - guessTwo)) {
                            stage = stage > 0 ? stage - 1 : stage;
                            bestTime = 0;
                        } else if (abs(answer - guessOne) < abs(answer - guessTwo)) {
                            bestTime++;
                            winsOne++;
                            firstWon = 1;
                        } else {
                            winsTwo++;
                            bestTime = 0;
                        }
                        // The first player to reach three wins ends the match by setting stage 5.
                        if (winsOne == 3 || winsTwo == 3) {
                            stage = 5;
                        }
                        markerY = baseY - offsetOf(positions[2]);
                        markerVisible = true;
                        // Defaults to the next question unless a branch below replaces it.
                        nextState = 10;
                        switch (gameMode) {
                            case 0:
                                // In game mode 0 only the first guess counts toward the
                                // close-guess streak.
                                if (abs(answer - guessOne) <= 5) {
                                    bestAlways++;
                                } else {
                                    bestAlways = 0;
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
                                    if (winsTwo > winsOne) {
                                        nextState = 106;
                                        break;
                                    }
                                    updateField(8, 1);
                                }
                                break;
                            case 3:
                                // Game mode 3 keeps no win streak, and a finished match goes to
                                // the result state 108.
                                bestTime = 0;
                                if (stage == 5) {
                                    nextState = 108;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (playMode == 102) {
                        if (stage == 10) {
                            // For example, minValue 0 and maxValue 100 give 0 + |99| = 99. If that
                            // equals the answer, it moves 5 down, and if that falls below
                            // minValue, 10 is added, for a net 5 up.
                            targetPos = minValue + abs(maxValue - minValue - 1);
                            bumpCount = 0;
                            if (targetPos == answer) {
                                targetPos = answer - 5;
                                targetPos = targetPos < minValue ? targetPos + 10 : targetPos;
                            }
                            System.out.println("targetPos = " + targetPos);
                        }
                        // A hit needs the answer inside the range ending at guessOne. For example,
                        // guessOne 60 with rangeWidth 20 accepts answers from 40 to 60, and the
                        // close-guess check measures from the centre, 50.
                        if (answer <= guessOne && answer >= guessOne - rangeWidth) {
                            nextState = 10;
                            bestTime++;
                            if (abs(answer - (guessOne - (rangeWidth >> 1))) <= 5) {
                                bestAlways++;
                            } else {
                                bestAlways = 0;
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
                    // currentTime is not set here; it keeps whatever value it had when the state
                    // changed.
                    resultTime = currentTime;
                    return;
                }
            case 110:
                // The timer restarts at zero with a step of 1 tick.
                elapsed = 0;
                ticks = 0;
                tickStep = 1;
                timerStart = System.currentTimeMillis();
                submitted = false;
                // When lowTime is set, the message panel is emptied as the timer starts.
                if (lowTime) {
                    message.setText("", null);
                }
                break;
            case 112:
                updateField(20, bestTime);
                updateField(22, bestAlways);
                updateField(18, 1);
                // Same pattern as state 106, but one step higher: stage 6 writes 100, rising to
                // 1000000 at stage 10, each with its own message text.
                switch (stage) {
                    case 6:
                        message.setText(getText(155), null);
                        updateField(0, 100);
                        updateField(12, 100);
                        updateField(34, 100);
                        gameBoard.setText("", null);
                        setMode(100, true);
                        break;
                    case 7:
                        message.setText(getText(156), null);
                        updateField(0, 1000);
                        updateField(12, 1000);
                        updateField(34, 1000);
                        gameBoard.setText("", null);
                        setMode(40, true);
                        break;
                    case 8:
                        message.setText(getText(157), null);
                        updateField(0, 10000);
                        updateField(12, 10000);
                        updateField(34, 10000);
                        gameBoard.setText("", null);
                        setMode(30, true);
                        break;
                    case 9:
                        message.setText(getText(158), null);
                        updateField(0, 100000);
                        updateField(12, 100000);
                        updateField(34, 100000);
                        gameBoard.setText("", null);
                        setMode(20, true);
                        break;
                    case 10:
                        message.setText(getText(159), null);
                        updateField(0, 1000000);
                        updateField(12, 1000000);
                        updateField(34, 1000000);
                        gameBoard.setText("", null);
                        setMode(10, true);
                        break;
                    default:
                        setMode(-1, false);
                        message.setText("", null);
                        break;
                }
                setSlotValue(0, 32);
                setSlotValue(1, 36);
                setText(getText(12), null, null, false);
                sendCommand(4);
                hidden = true;
                forceDraw = true;
                redraw(true);
                redraw(false);
                fastMode = true;
                return;
            default:
                break;
        }
    }
}
