/*
 * Draws the main game screen and builds the state for a new or resumed game. drawScreen paints the
 * background sprites, then a clipped list of letter entries in which the entry equal to the prompt
 * string blinks and an entry too wide for the box scrolls back and forth; after that it draws
 * optional hint sprites, an overlay and centred intro text. nextState maps a command code to a new
 * column value and returns a result code. resetGame zeroes the counters, fills the colour channel
 * rows and works out the layout from sprite sizes and table entries. It also builds the dialogs
 * and selectors and reads a stats record into limit values; when a saved record exists it restores
 * fields from that record before applying the channel biases. The blink timer, the scroll offset
 * and the cached strings are static, so they carry over between instances.
 */
import javax.microedition.lcdui.Graphics;

// ===========================================================================
// GameScreen
// ===========================================================================
// Ana oyun ekranı.
// ===========================================================================
public final class GameScreen extends BaseCanvas implements Tables {

    public static GameScreen instance;

    // -----------------------------------------------------------------------
    // GÖRSEL VE RENDER DEĞİŞKENLERİ
    // -----------------------------------------------------------------------
    private int     screenState;
    private int     phase;
    private static short[][] digitShapesA;
    private String  title;
    private int     footerHeight;
    public static Sprite[] cornerSprites;

    private boolean altPrompt;
    private int     cursor2;
    private boolean fastMode;
    private int     counter2;
    private int     phase3;
    private int     column;
    private int     turn;
    private short   originX;
    private short   originY;
    private short[]         letterX;
    private String[]        letters;
    private boolean hideLetters;
    private boolean hideHint;
    private static Sprite[] overlaySprites;
    private byte[]          letterOrder;

    private static Sprite[] bgSprites;
    private short[]  letterY;
    private short   baseY2;

    private boolean bonusMode;
    private boolean showOverlay;
    private static int     blinkTimer;

    // =========================================================================
    // KAYAN YAZI DEĞİŞKENLERİ
    // =========================================================================
    private static int frameCounter2 = 0;  // Kayma konumu
    /**
     * True while the scroll offset grows and false while it shrinks; drawScreen flips it at each
     * end of the travel.
     */
    private static boolean firstRun = true;            // Kayma yönü
    /**
     * Filled on the first frame that draws the letter list, then kept for later frames because it
     * is static.
     */
    private static String cachedPrompt;
    /**
     * Built once from the intro string on the first intro frame and reused, so the string is not
     * split into characters again on every frame.
     */
    private static char[] charBuffer;

    private byte[]      channelType;

    private static Sprite[] labelSprites;

    private int     dialLeft;
    private int     roundCount;
    private int     menuState;
    private int     stage;
    private int     cycle;
    private int     dialWidth;
    private int     bossMaxHealth;
    private int     dialX;
    private int     dialY;
    private short   lastKey;
    private int     baseY;
    private int     lowBound;
    private int     highBound;
    private int     rowStep;
    private int     rowHeight;
    private int     range;
    private boolean isMoving;
    private int     barBottom2;
    private int     slotX1;
    private int     aimOffset;
    private int     slotX2;
    private int     aimOffsetB;
    private int     cursorX;
    private int     cursorY;
    private int     hintX;
    private int     hintY;
    private int     layoutX;
    private int     spriteY2;
    private int     barWidth;
    private int     input;
    private int     aiTargetA;
    private int     aiTargetB;
    private int     attemptsLeft;
    private int[]   aiAnswers;
    private int[]   aiGuesses;
    private int[]   digitOffsets;
    private int     barLeft2;
    private int     barX;
    private int     barX2;
    private int     barClipY;
    private int     bottomMargin;
    private int     flashTimer;
    private int     backdropY;
    private boolean animating;
    private boolean allowFire;
    private boolean hidden;
    private TextPanel dialogMenu;
    private TextPanel dialog;
    private TextPanel gameBoard;
    private TextPanel formPanel;
    private int[]     aiAdjust;
    private int     tickCount;
    private long    lastMoveMs;
    private boolean lowTime;
    private boolean forceDraw;
    private boolean[] flags;
    private int     lastValue2;
    private int     shakeCount;
    private int     tapCount;
    private int     diff;
    private static Sprite[] frameSprites;
    private static Sprite[] cursorSprites;
    private static Sprite[] borderSprites;
    private static Sprite[] backdropSprites;
    private static Sprite[] arrowSprites;
    private static Sprite[] knobSprites;
    private static Sprite[] buttonSprites;
    private int     layoutShift;
    private int      pendingSlide;
    private int     aiLeftBias;
    private int     aiRightBias;
    private boolean flagA;
    private boolean flagB;
    private boolean fireHeld;
    private int     bestTime;
    private int     bestScore;
    private int     bonusPoints;
    private int     leftCornerX;
    private int     rightCornerX;
    private int      lowerFrameY;
    private int      overlayY;
    private int      overlayX;
    private int      overlayStep;
    private int      checksum;

    // channels tablosunun satır indeksleri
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
    private int[][] channels = new int[12][6];

    private int      stepX;    private int      aimLimit;     private int      labelOffset;
    private int     limitA;    private int     limitB;
    private int     limitC;    private int     limitD;
    private int     limitE;    private int     limitF;
    private boolean failed;

    private ItemSelector bonusPanel;
    private ItemSelector actionSelect;

    /**
     * Paints one frame from the current fields. The clip is narrowed for the letter list and reset
     * to the full 132 by 176 screen before the hint sprites, so only the letters are cut to the
     * box.
     */
    private void drawScreen(Graphics graphics) {
        selectFont(1);
        drawSprites(graphics, bgSprites, 8, originX, originY, 0);
        if (!hideLetters) {
            // Limits drawing to the inner box of bgSprites[0] given by its margins, one pixel
            // wider on the left and three on the right, so scrolled text that runs past the box is
            // hidden.
            graphics.setClip(originX + bgSprites[0].marginLeft - 1, originY + bgSprites[0].marginTop,
                bgSprites[0].marginRight + 3, bgSprites[0].marginBottom);
            
            
            if(cachedPrompt == null) {
            	cachedPrompt = getString(GameConfig.promptId);
            	
            	
            }
            
            for (int i = 0; i < letterOrder.length; i++) {
                // The entry whose text equals the prompt string blinks. blinkTimer is read before
                // the increment, so the text shows only for counts 11 to 19. When the counter
                // reaches 20 it goes back to 0, which makes about 9 visible frames in every 20.
                if (letters[letterOrder[i]].equals(getString(GameConfig.promptId))) {
                    // Seçili öğe yanıp söner
                    if (blinkTimer++ % 20 > 10) {
                        drawText(graphics, letters[letterOrder[i]].toUpperCase(), letterX[letterOrder[i]], letterY[i] + baseY2, 0);
                    }
                    if (blinkTimer == 20) {
                        blinkTimer = 0;
                    }
                } else {
                    // Any other entry is measured through entry letterOrder[1]. If that text is
                    // more than the inner width minus 5, it is drawn shifted left by
                    // frameCounter2; for example a 100-pixel text in a 60-pixel box can move up to
                    // 100 - 60 + 10 = 50 pixels.
                    if (textWidth(letters[letterOrder[1]].toUpperCase()) > bgSprites[0].marginRight - 5) {
                        // Çift yönlü kayma efekti
                        drawText(graphics, letters[letterOrder[1]].toUpperCase(),
                            originX + bgSprites[0].marginLeft - frameCounter2 + 5, letterY[i] + baseY2, 0);

                        // The offset moves only on frames where the clock's millisecond count mod
                        // 5 equals 1, so the scroll speed depends on when frames land rather than
                        // on a fixed step.
                        if (firstRun && System.currentTimeMillis() % 5 == 1) {
                            frameCounter2++;
                            // Clamps the offset at its maximum and switches to scrolling back, so
                            // the text never slides past its end.
                            if (frameCounter2 >= textWidth(letters[letterOrder[1]].toUpperCase()) - bgSprites[0].marginRight + 10) {
                            	frameCounter2 = textWidth(letters[letterOrder[1]].toUpperCase()) - bgSprites[0].marginRight + 10;
                                firstRun = false;
                            }
                        } else if (!firstRun && System.currentTimeMillis() % 5 == 1) {
                            frameCounter2--;
                            // Clamps at zero and switches back to forward scrolling, which keeps
                            // the offset within 0 and its maximum.
                            if (frameCounter2 <= 0) {
                            	frameCounter2 = 0;
                                firstRun = true;
                            }
                        }
                    } else {
                        // Sığan metin olduğu gibi çizilir
                        drawText(graphics, letters[letterOrder[i]].toUpperCase(), letterX[letterOrder[i]], letterY[i] + baseY2, 0);
                    }
                }
            }

            // Restores the full-screen clip so the hint sprites, the overlay and the intro text
            // are not cut by the letter box.
            graphics.setClip(0, 0, 132, 176);
            if (!hideHint) {
                // i is the horizontal centre of the background. j is half of (height -
                // marginBottom), because >> binds more loosely than -. The second sprite is then
                // placed one marginBottom lower.
                int i = originX + (bgSprites[0].width >> 1);
                int j = originY + (bgSprites[0].height - bgSprites[0].marginBottom >> 1);
                cornerSprites[0].draw(graphics, i, j, 0);
                j += bgSprites[0].marginBottom;
                cornerSprites[1].draw(graphics, i, j, 0);
            }
        }
        if (showOverlay) {
            drawSprites(graphics, overlaySprites, 20, originX, originY, 0);
        }
        // The intro text is shown only while counter2 is zero.
        if (GameConfig.introEnabled && counter2 == 0) {
            selectFont(3);
            
            if (charBuffer == null) {
                charBuffer = getString(GameConfig.introId).toCharArray();
            }
            // The x value is (132 - width) >> 1, which centres the text; an 80-pixel string starts
            // at x = 26.
            textPanel.drawChars(graphics, charBuffer, 0, charBuffer.length,
                132 - textPanel.measureChars(charBuffer, 0, charBuffer.length) >> 1, 90, 20);
        }
    }

    // =========================================================================
    // Durum makinesi
    // =========================================================================
    private int nextState(int command) {
        // Commands 3 and 8 depend on phase3, phase and bonusMode. Command 3 returns -1 unless
        // phase3 is 1, and any unlisted command returns -2; in both cases column keeps its old
        // value. Commands 11, 29 and 6 set column to 14, 2 and 0 rather than to their own number.
        switch (command) {
        case 1:
            column = 1;
            return 0;
        case 2:
            column = 2;
            return 0;
        case 4:
            column = 4;
            return 0;
        case 13:
            column = 13;
            return 2;
        case 14:
            column = 14;
            return 0;
        case 3:
            if (phase3 == 1) {
                column = 3;
                return 1;
            }
            return -1;
        case 17:
            column = 17;
            return 1;
        case 5:
            column = 5;
            return 0;
        case 8:
            // The checks run in order: phase3 equal to 0 wins first, then phase 3, then bonusMode,
            // and 13 is returned only when none of them match.
            if (phase3 == 0) {
                column = 8;
                return 0;
            }
            if (phase == 3 && phase3 != 0) {
                column = 3;
                return 2;
            }
            if (bonusMode) {
                column = 8;
                return 2;
            }
            column = 8;
            return 13;
        case 11:
            column = 14;
            return 0;
        case 30:
            column = 30;
            return 29;
        case 29:
            column = 2;
            return 0;
        case 6:
            column = 0;
            return 0;
        }
        return -2;
    }

    // =========================================================================
    // Oyun sıfırlama ve kayıt yükleme
    // =========================================================================
    private void resetGame() {
        // Runs every setup step for a new game and then, if a save record is present, replaces
        // many of these defaults with the saved values. Later values are derived from earlier
        // ones, so the order of the steps matters.
        aiAnswers[0] = 0;
        aiAnswers[1] = 0;
        aiAnswers[2] = 0;
        aiGuesses[0] = 0;
        aiGuesses[1] = 0;
        aiGuesses[2] = 0;
        digitOffsets[0] = 0;
        digitOffsets[1] = 0;
        digitOffsets[2] = 0;
        aiAdjust[0] = 0;
        aiAdjust[1] = 0;
        aiAdjust[2] = 0;
        lastValue2 = 0;
        shakeCount = 0;
        tapCount = 0;
        diff = 0;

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
            setChannel(4, 0x3400, 0);
        } else {
            setChannel(5, 0x3401, 0);
        }
        if (channelType[1] == 0) {
            setChannel(6, 0x3400, 0);
        } else {
            setChannel(7, 0x3401, 0);
        }
        // A new array every game, so no flag carries over from the previous game.
        flags = new boolean[13];
        cycle = randomAbs(checksum) + 1;
        stage = 1;
        // slotX1 sits left of the screen centre at 66 and slotX2 sits right of it; each overlaps
        // its cursor sprite by a quarter of that sprite's width.
        slotX1 = 66 - knobSprites[1].width - cursorSprites[1].width + (cursorSprites[1].width >> 2);
        slotX2 = 66 + cursorSprites[2].width - (cursorSprites[2].width >> 2);
        // (132 - width) >> 1 centres knob sprite 3 horizontally.
        layoutX = 132 - knobSprites[3].width >> 1;
        hidden = false;
        dialWidth = readTableEntry(14, 0, 2);

        // i is 4 percent of table entry (14, 0, 3), truncated. For an entry of 100, i is 4,
        // bossMaxHealth is 100 - 16 = 84 and labelOffset is 88.
        int i = readTableEntry(14, 0, 3) * 4 / 100;
        bossMaxHealth = readTableEntry(14, 0, 3) - i * 4;
        labelOffset = bossMaxHealth + i;

        dialY = borderSprites[2].height;
        baseY = dialY + bossMaxHealth + 1;
        // Centres the dial horizontally; baseY, set just above it, lies one pixel below the
        // bossMaxHealth-tall area that starts at dialY.
        dialX = 132 - dialWidth >> 1;
        lastKey = (short) dialY;
        barX = 33;
        barX2 = 99;
        barClipY = dialY + readTableEntry(14, 0, 3);
        lowBound = 0;
        highBound = 100;
        // With bounds 0 and 100 the range is 100 and rowStep is 10. rowHeight splits bossMaxHealth
        // into ten rows, so 84 gives 8.
        range = highBound - lowBound;
        rowStep = range / 10;
        rowHeight = bossMaxHealth / 10;
        // cursorX centres button 0 on x = 33. hintX places the same button one full width to the
        // right of centre on x = 99.
        cursorX = 33 - (buttonSprites[0].width >> 1);
        cursorY = dialY + readTableEntry(14, 0, 3) - buttonSprites[0].height;
        hintX = 99 - (buttonSprites[0].width >> 1) + buttonSprites[0].width;
        hintY = cursorY;
        barLeft2 = cursorY + 8;
        flashTimer = 0;
        backdropY = dialY + readTableEntry(14, 0, 3) - backdropSprites[1].height;
        bottomMargin = 176 - footerHeight;
        // overlayStep is twice the width of arrow sprite 0.
        overlayStep = arrowSprites[0].width << 1;
        overlayX = 132 - 10 * overlayStep >> 1;
        lowerFrameY = 176 - (frameSprites[2].height << 1);
        overlayY = (borderSprites[2].height >> 1) - 1;
        overlayX = 132 - overlayStep - 8;
        leftCornerX = 63 - frameSprites[2].width;
        rightCornerX = 69;

        // j is the height between the bottom of the dial area and bottomMargin. k works out to the
        // dial bottom plus 2, so the dialog starts one pixel below the dial and is j pixels tall.
        int j = bottomMargin - (dialY + readTableEntry(14, 0, 3));
        int k = bottomMargin - j + 2;
        int l = k - 1;

        dialog = new TextPanel();
        dialog.setup(1, l, 130, j, getString(130), 1, 1, (byte) -1, 2, false, false);
        // The dialog is created hidden and is shown only when some other code un-hides it.
        dialog.setHidden(true);

        // Both gameBoard and dialogMenu use this same vertical position for an 88-pixel-tall
        // panel.
        int l1 = centerY(88);
        int i2 = l1;

        gameBoard = new TextPanel();
        gameBoard.setup(4, l1, 124, 88, "PLAYER LEFT TURN", 1, 0, (byte) 0, 2, true, true);

        // Four menu labels, each paired with the action byte at the same index: 10, 1, 0 and 12.
        // The second label switches on altPrompt.
        String[] s = new String[4];
        byte[] abyte1 = new byte[4];
        s[0] = getString(28);
        abyte1[0] = 10;
        s[1] = getString(altPrompt ? 46 : 47);
        abyte1[1] = 1;
        s[2] = getString(29);
        abyte1[2] = 0;
        s[3] = getString(27);
        abyte1[3] = 12;

        dialogMenu = new TextPanel();
        dialogMenu.setup(4, i2, 124, 88, "", 1, 0, (byte) 0, 2, true, true);
        bonusPanel = new ItemSelector();
        // The selector sits inside dialogMenu, inset by the panel padding on every side, so it is
        // padding times two smaller in each dimension.
        bonusPanel.init(4 + dialogMenu.padding, i2 + dialogMenu.padding, 124 - (dialogMenu.padding << 1),
            88 - (dialogMenu.padding << 1), null, s, abyte1, 2, false, false);

        formPanel = new TextPanel();
        actionSelect = new ItemSelector();
        formPanel.setup(16, 57, 99, 61, "Power Of 10", 1, "$1000", 0, 0, (byte) 0, 2, true, true);

        fastMode = false;
        animating = false;
        flagA = false;
        flagB = false;
        fireHeld = false;
        isMoving = false;
        lowTime = false;
        forceDraw = false;
        allowFire = false;
        aiLeftBias = 0;
        aiRightBias = 0;
        layoutShift = 0;
        // barBottom2 gets the same bottom edge as barClipY, worked out while dialY still holds the
        // border height.
        barBottom2 = dialY + readTableEntry(14, 0, 3);
        input = 101;
        barWidth = 0;
        aiTargetA = -1;
        aiTargetB = -1;
        aimOffset = -100;
        aimOffsetB = -100;
        spriteY2 = -100;
        attemptsLeft = 0;
        failed = false;
        // From here on dialY holds -(bossMaxHealth + 1). Every positive-dialY position above was
        // computed before this line, so moving it earlier would shift all of them.
        dialY -= baseY;
        pendingSlide = 0;
        tickCount = 0;
        lastMoveMs = 0L;
        bestTime = 0;
        bestScore = 0;
        bonusPoints = 0;
        // The horizontal room left to the right of the dial after leaving space for label sprite
        // 3.
        aimLimit = 132 - labelSprites[3].width - dialWidth - dialX;
        roundCount = 10;
        sendCommand(2);
        setText(null, null, null, false);
        setSlotValue(0, 32);
        setSlotValue(1, 36);
        setChannel(18, 0x4000, 0);
        setMode(-1, false);
        // Reads big-endian fields at byte offsets 0 (4 bytes), 4, 20 and 22 (2 bytes each) and 24
        // (4 bytes). Each value is mapped through findFirstBelow on its own table; the first is
        // divided by 1000000 before the lookup, and the last result is divided by 3600 after it.
        byte[] record = readData(1);
        limitA = findFirstBelow(highValues, readBigEndian(record, 0, 4) / 1000000);
        limitB = findFirstBelow(largeScale, readBigEndian(record, 0, 4));
        limitC = findFirstBelow(wideValues, readBigEndian(record, 4, 2));
        limitD = findFirstBelow(lowValues, readBigEndian(record, 20, 2));
        limitE = findFirstBelow(midValues, readBigEndian(record, 22, 2));
        limitF = findFirstBelow(smallScale, readBigEndian(record, 24, 4)) / 3600;

        // === LOAD GAME SAVE ===
        if (readData(9) != null) {
            // Bytes 0 to 14 each restore one field in this order. Java bytes are signed, so only
            // values from -128 to 127 come back unchanged.
            byte[] savedData = readData(9);
            dialLeft = savedData[0];
            input = savedData[1];
            stage = savedData[2];
            cycle = savedData[3];
            roundCount = savedData[4];
            bestTime = savedData[5];
            menuState = savedData[6];
            aiLeftBias = savedData[7];
            aiRightBias = savedData[8];
            turn = savedData[9];
            // Only a stored 1 turns forceDraw on; any other byte leaves it false.
            forceDraw = savedData[10] == 1;
            barWidth = savedData[11];
            tapCount = savedData[12];
            shakeCount = savedData[13];
            diff = savedData[14];

            // At stage 10 the record also holds a window start in byte 15, which gives bounds
            // start to start + 10 and a rowStep of 1. It also holds a 4-byte big-endian value at
            // offset 16, and cycle is advanced by one.
            if (stage == 10) {
                aiTargetA = savedData[15];
                lowBound = aiTargetA;
                highBound = aiTargetA + 10;
                range = highBound - lowBound;
                rowStep = range / 10;
                lastValue2 = readBigEndian(savedData, 16, 4);
                System.out.println("loadSesion: statsEarning = " + lastValue2);
                cycle += 1;
            }

            // Marks the resumed state and sets the pending slide to baseY before advanceStage
            // runs, so the stage change begins from the restored position.
            lowTime = true;
            pendingSlide = baseY;
            advanceStage(false);
            setMode(-1, false);

            // Past stage 5 the layout is shifted by aimLimit and the saved barWidth is applied as
            // the mode.
            if (stage > 5) {
                shiftLayout(aimLimit);
                setMode(barWidth, false);
            }
            System.out.println("->loadGameData - ok");
        }
        // === END LOAD GAME SAVE ===

        setChannel(16, 0x5800, 0 + aiLeftBias);
        // Runs after loading, so the saved biases move channels 16 and 17 from their base offsets
        // of 0 and 4; without a save both biases stay zero.
        setChannel(17, 0x5800, 4 + aiRightBias);
    }

}
