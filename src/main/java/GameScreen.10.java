/*
 * Runs one game screen: each tick it drives two event channels, it keeps a persistent statistics
 * record, and it opens numbered sub-dialogs, one of which builds a random peak chart. updateField
 * reads and writes fixed offsets in the lazily created recordData buffer, checks each new total
 * against a threshold table, and saves the whole record to slot 1 after every call. enterState2
 * uses the flags array as one-shot gates, then resets menuState and phase so the next frames show
 * that dialog. saveState2 packs the session state into a 20-byte snapshot for slot 9. The drawing,
 * sprite loading and table lookup helpers share the static sprite arrays, which loadSprites fills
 * and readTableEntry reads to lay out panels.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Tables {
    public static GameScreen instance;
    private int fingerlight;
    private static short[][] heightMaps;
    private String gs;
    private int headerH;
    private int footerH;
    private boolean igFlag;
    private int itemCount;
    private int itemH;
    private int maxPages;
    private int turn;
    private int phase;
    private int scrCount;
    private MidiPlayer sndPlayer;
    private byte[] channelType;
    private byte[] channelValue;
    /**
     * Recomputed by checkChannel at the end of every updateChannels call; while true, that
     * channel's send logic is skipped for the tick.
     */
    private boolean[] channelDone;
    /**
     * One-shot request to send channelValue on the next tick; updateChannels clears it every tick
     * for an active channel, whether or not it was used.
     */
    private boolean[] channelPending;
    /**
     * Tick counter per channel; setting it to 11 after a requested send makes the very next idle
     * tick send a random value.
     */
    private byte[] channelDelay;
    private boolean[] buttonState;
    private static Sprite[] labelSprites;
    private static Sprite[] effectSprites;
    private int dialLeft;
    private int nextState;
    private int menuState;
    private int peakCenter;
    private int stage;
    private int cycle;
    private int[] aiAnswers;
    private int baseY;
    private int lowBound;
    private int leftAim;
    private int rightAim;
    private int barWidth;
    private int input;
    private int pendingMode;
    private boolean chartReady;
    private TextBox dialog;
    private TextBox formPanel;
    private int phase2;
    private boolean forceDraw;
    /**
     * Gates for enterState2: each entry index except 0 runs only while its flag is true, and
     * running it clears the flag.
     */
    private boolean[] flags;
    private int lastValue2;
    private int shakeCount;
    private int tapCount;
    private int diff;
    private static Sprite[] glyphSprites;
    private static Sprite[] borderSprites;
    private static Sprite[] bulletSprites;
    private int spriteX;
    private int spriteY;
    private boolean blinking;
    private int aiLeftBias;
    private int aiRightBias;
    private int bestTime;
    private int checksum;
    /**
     * Statistics record for slot 1, created on first use by updateField and written back whole
     * after each update.
     */
    private byte[] recordData;
    private int barPaintH;
    private int limitA;
    private int limitB;
    private int limitC;
    private int limitD;
    private int limitE;
    private int limitF;
    /**
     * Once set, findFirstBelow returns -1 for every later lookup, so threshold checks stop
     * producing new indexes.
     */
    private boolean checkFailures;
    private SelectList actionSelect;
    private short chartWidth;
    private short chartTop;
    private short chartHeight;
    /**
     * One height per chart column, built by enterState2 case 4 as a random baseline with peaks
     * merged on top.
     */
    private short[] chartValues;
    private short columnStep;
    private short columnRemainder;
    private short columnCount;
    private short chartBottom;
    private short chartLeft;
    private short chartScale;
    private byte chartState;
    private short chartCursor;
    private short chartOffset;
    /**
     * Entry 0 decides whether drawScene adds labelSprites 1 and 3; resetFlags sets entries 0 and
     * 1.
     */
    private boolean[] dirtyFlags = new boolean[10];

    /**
     * Each channel that checkChannel has not marked done either sends its pending value or, when
     * idle long enough, a random value; channel 0 uses event ids 4 or 5 and channel 1 uses 6 or 7,
     * depending on channelType.
     */
    private void updateChannels() {
        if (!this.channelDone[0]) {
            switch (this.channelType[0]) {
                case 0:
                    if (this.channelPending[0]) {
                        sendEvent(4, 13312, this.channelValue[0]);
                        this.channelDelay[0] = 11;
                    } else if (this.channelDelay[0] > 10) {
                        sendEvent(4, 13312, randomAbs(31));
                        this.channelDelay[0] = 0;
                        // buttonState is set only by random sends, never by requested ones.
                        this.buttonState[0] = true;
                    } else {
                        this.channelDelay[0]++;
                    }
                    break;

                case 1:
                    if (this.channelPending[0]) {
                        sendEvent(5, 13313, this.channelValue[0]);
                        this.channelDelay[0] = 11;
                    } else if (this.channelDelay[0] > 10) {
                        sendEvent(5, 13313, randomAbs(31));
                        this.channelDelay[0] = 0;
                        this.buttonState[0] = true;
                    } else {
                        this.channelDelay[0]++;
                    }
                    break;
            }

            // Cleared even when channelType matches neither case, so a request on such a channel
            // is dropped.
            this.channelPending[0] = false;
        }
        if (!this.channelDone[1]) {
            switch (this.channelType[1]) {
                case 0:
                    if (this.channelPending[1]) {
                        sendEvent(6, 13312, this.channelValue[1]);
                        this.channelDelay[1] = 11;
                    } else if (this.channelDelay[1] > 10) {
                        sendEvent(6, 13312, randomAbs(31));
                        this.channelDelay[1] = 0;
                        this.buttonState[1] = true;
                    } else {
                        this.channelDelay[1]++;

                    }
                    break;

                case 1:
                    if (this.channelPending[1]) {
                        sendEvent(7, 13313, this.channelValue[1]);
                        this.channelDelay[1] = 11;
                    } else if (this.channelDelay[1] > 10) {
                        sendEvent(7, 13313, randomAbs(31));
                        this.channelDelay[1] = 0;
                        this.buttonState[1] = true;
                    } else {
                        this.channelDelay[1]++;
                    }
                    break;
            }

            this.channelPending[1] = false;
        }
        // The done flags are refreshed on every call, including for channels already done, so a
        // channel becomes active again whenever checkChannel returns false; the id checked matches
        // the id the channel sends with.
        if (this.channelType[0] == 0) {
            this.channelDone[0] = checkChannel(4, currentTime());
        } else {
            this.channelDone[0] = checkChannel(5, currentTime());
        }
        if (this.channelType[1] == 0) {
            this.channelDone[1] = checkChannel(6, currentTime());
        } else {
            this.channelDone[1] = checkChannel(7, currentTime());
        }
    }

    /**
     * Linear scan returning the index of the first element below limit, or -1 if there is none or
     * checkFailures is already set; for example, values {50, 30, 10} with limit 20 gives 2.
     */
    private int findFirstBelow(int[] values, int limit) {
        if (checkFailures) {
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
     * is a 2-byte minimum, and 30 and 34 are 4-byte maxima. Nothing happens while forceDraw is
     * true.
     */
    private void updateField(int field, int value) {
        if (forceDraw) {
            return;
        }

        int val, idx, idx2;

        // Lazy creation means the first update also decides the record's initial content, through
        // newRecord.
        if (this.recordData == null) {
            this.recordData = BaseCanvas.newRecord(1);
        }

        switch (field) {
            case 0:
                // The sum is plain int addition, so a very large total wraps before it is written
                // back as four bytes.
                val = readBigEndian(this.recordData, 0, 4) + value;
                writeBigEndian(this.recordData, 0, val, 4);
                this.lastValue2 = value;
                // test threshold
                idx = findFirstBelow(Tables.wideValues, val / 1000000);
                if (idx > this.limitA) {
                    this.checkFailures = true;
                }
                idx2 = findFirstBelow(Tables.largeScale, val);
                if (idx2 > this.limitB) {
                    this.checkFailures = true;
                }
                break;

            case 4:
                // Counter fields add one per call no matter what value is passed.
                val = readBigEndian(this.recordData, 4, 2) + 1;
                writeBigEndian(this.recordData, 4, val, 2);

                this.shakeCount++;

                idx = findFirstBelow(Tables.mediumScale, val);
                if (idx > this.limitC) {
                    this.checkFailures = true;
                }
                break;

            case 6:
                val = readBigEndian(this.recordData, 6, 2) + 1;
                writeBigEndian(this.recordData, 6, val, 2);

                this.tapCount++;
                break;

            case 8:
                val = readBigEndian(this.recordData, 8, 2) + 1;
                writeBigEndian(this.recordData, 8, val, 2);

                break;

            case 10:
                val = readBigEndian(this.recordData, 10, 2) + 1;
                writeBigEndian(this.recordData, 10, val, 2);

                break;

            case 12:
                // There is no break here: the value is stored at offset 12 and then falls through
                // to case 30, so it can also raise the maximum kept at offset 30.
                writeBigEndian(this.recordData, 12, value, 4);
            case 30:
                int oldHigh = readBigEndian(this.recordData, 30, 4);
                // Keeps the larger value; with 500 stored and 300 passed, 500 stays.
                val = (value > oldHigh) ? value : oldHigh;
                writeBigEndian(this.recordData, 30, val, 4);
                break;

            case 16:
                val = readBigEndian(this.recordData, 16, 2) + 1;
                writeBigEndian(this.recordData, 16, val, 2);

                break;

            case 18:
                val = readBigEndian(this.recordData, 18, 2) + 1;
                writeBigEndian(this.recordData, 18, val, 2);

                break;

            case 20:
                int oldNow2 = readBigEndian(this.recordData, 20, 2);
                val = (value > oldNow2) ? value : oldNow2;
                writeBigEndian(this.recordData, 20, val, 2);
                idx = findFirstBelow(Tables.highValues, val);
                if (idx > this.limitD) {
                    this.checkFailures = true;
                }
                break;

            case 22:
                int oldLvl = readBigEndian(this.recordData, 22, 2);
                val = (value > oldLvl) ? value : oldLvl;
                writeBigEndian(this.recordData, 22, val, 2);

                idx = findFirstBelow(Tables.lowValues, val);
                if (idx > this.limitE) {
                    this.checkFailures = true;
                }
                break;

            case 24:
                val = readBigEndian(this.recordData, 24, 4) + value;
                writeBigEndian(this.recordData, 24, val, 4);
                idx = findFirstBelow(Tables.smallScale, val);
                idx = idx / 3600;
                if (idx > this.limitF) {
                    this.checkFailures = true;
                }
                break;

            case 28:
                int oldMin = readBigEndian(this.recordData, 28, 2);
                // Keeps the smaller value; with 40 stored and 25 passed, 25 is written.
                val = (value < oldMin) ? value : oldMin;
                writeBigEndian(this.recordData, 28, val, 2);
                break;

            case 34:
                int oldDuration = readBigEndian(this.recordData, 34, 4);
                val = (value > oldDuration) ? value : oldDuration;
                writeBigEndian(this.recordData, 34, val, 4);
                break;

        }

        // The record is saved after every call, even for a field number with no case, and a failed
        // save switches the screen to state 15.
        boolean success = BaseCanvas.saveRecord(1, this.recordData);
        if (!success) {
            setScreenState(15);
        }
    }

    // state sub dialog
    private void enterState2(int aHTTPConnect) {
        // Entry 0 always proceeds; any other entry runs only while its flag is set, which makes it
        // a one-shot until something sets the flag again.
        if (!this.flags[aHTTPConnect] && aHTTPConnect != 0) {
            return;
        }

        int ib, stageNumber, roomH;
        switch (aHTTPConnect) {
            case 0:
                // The aim values are baseY minus the row offsets of the two AI answers.
                this.leftAim = this.baseY - rowOffset(this.aiAnswers[0]);
                this.rightAim = this.baseY - rowOffset(this.aiAnswers[1]);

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
                this.flags[6] = true;
                this.flags[7] = true;
                this.flags[4] = true;
                this.flags[12] = true;
                this.setText(getText(15), null, getText(16), false);
                break;

            case 4: {
                roomH = centerY(89);

                this.formPanel.setup(5, roomH, 121, 89, getText(128), 1, "", 1, 0, (byte) 0, 2, true, true);
                this.formPanel.addRow(getText(12), getText(16));

                // chart area inside the panel frame
                int areaX = 5 + this.formPanel.margin + 2;
                int areaY = roomH + 15 + this.formPanel.margin + 2 + 2;
                int areaW = 121 - (this.formPanel.margin << 1) - 4;
                int areaH = 74 - (this.formPanel.margin << 1) - 4 - 4;
                int center = this.peakCenter;

                setViewMode(3);
                this.chartTop = (short) areaY;
                // The width leaves room for a "100" label, and the chart is centred horizontally
                // in the remaining space.
                this.chartWidth = (short) (areaW - stringWidth("100"));
                // With one column per pixel, columnStep works out to 1 and columnRemainder to 0
                // whenever chartWidth is non-zero.
                this.columnCount = this.chartWidth;
                this.chartHeight = (short) (areaH - fontHeight());
                this.chartState = 0;
                this.chartBottom = (short) (this.chartTop + areaH);
                this.chartLeft = (short) (areaX + (areaW - this.chartWidth >> 1));
                this.columnStep = (short) (this.chartWidth / this.columnCount);
                this.columnRemainder = (short) (this.chartWidth % this.columnCount);
                if (this.columnRemainder != 0) {
                    this.columnRemainder = (short) (this.columnCount / (this.chartWidth % this.columnCount));
                }
                this.chartScale = 100;
                this.chartCursor = 0;
                this.chartOffset = 0;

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
                        step = randomInt(10) > 1 ? 1 : -1;
                        run = 0;
                    }
                }
                this.chartValues = base;

                // raise five peaks around the center column
                for (int peak = 0; peak < 5; peak++) {
                    short peakPos;
                    // Redraws until the apex column lies between 0 and columnCount - 2. The centre
                    // is peakCenter as a percentage of the width, plus a random offset scaled by
                    // chartScale; with 100 columns and a centre of 50 the search starts at column
                    // 50.
                    while ((peakPos = (short) (center * this.columnCount / 100
                            + randomInt((this.chartScale >> 1) * this.columnCount / 100 >> 1))) < 0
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
                    short[] upSorted = sortAscending(up);
                    short[] downSorted = sortAscending(down);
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
                    for (int k = 0; k < this.chartValues.length; k++) {
                        if (curve[k] > this.chartValues[k]) {
                            this.chartValues[k] = curve[k];
                        }
                    }
                }
                this.chartReady = true;
                break;
            }

            case 7:
                roomH = centerY(89);

                ib = 3;

                // The list always has three fixed actions, plus one for each of flags 4 and 6;
                // with both set it has five entries, in order texts 128, 177, 176, 175, 174.
                if (this.flags[6]) {
                    ib = ib + 1;
                }
                if (this.flags[4]) {
                    ib = ib + 1;
                }

                String[] fileNames999 = new String[ib];
                byte[] keys999 = new byte[ib];

                ib = 0;
                if (this.flags[4]) {
                    fileNames999[ib] = getText(128);
                    keys999[ib++] = 103;
                }
                if (this.flags[6]) {
                    fileNames999[ib] = getText(177);
                    keys999[ib++] = 104;
                }
                fileNames999[ib] = getText(176);
                keys999[ib++] = 102;
                fileNames999[ib] = getText(175);
                keys999[ib++] = 112;
                fileNames999[ib] = getText(174);
                keys999[ib++] = 109;
                this.formPanel.setup(5, roomH, 121, 89, getText(127), 1, "", 1, 0, (byte) 0, 2, true, true);
                this.formPanel.addRow(getText(10), getText(16));

                // The action list fills the panel below its header spacing, inset by the panel
                // margin on each side.
                this.actionSelect.init(5 + this.formPanel.margin, (roomH + this.formPanel.spacing) + this.formPanel.margin + 2, 121 - (this.formPanel.margin << 1), 89 - this.formPanel.spacing - (this.formPanel.margin << 1) - 4, "", fileNames999, keys999, 2, false, false);
                break;

            case 8:
                roomH = centerY(89);

                this.formPanel.setup(3, roomH, 121, 89, getText(131), 1, getText(132), 1, 0, (byte) 0, 2, true, true);
                this.formPanel.addRow(getText(12), getText(16));
                break;


            case 9:
                // Both palette updates run, first with true and then with false, before these
                // dialogs are shown.
                this.updatePalette(true);
                this.updatePalette(false);
                this.dialog.setText("", null);

                roomH = centerY(89);

                this.formPanel.setup(3, roomH, 121, 89, getText(135), 1, getText(136), 1, 0, (byte) 0, 2, true, true);
                this.formPanel.addRow(getText(12), getText(16));
                break;

            case 10:
                this.updatePalette(true);
                this.updatePalette(false);
                break;

            case 11:
                this.updatePalette(true);
                this.updatePalette(false);

                String showMessage2;
                showMessage2 = getText(169);
                this.dialog.setText(showMessage2, null);
                this.setText(getText(15), null, getText(16), false);
                break;


            case 12:
                showStatusMessage(102);
                this.setText(getText(12), null, getText(16), false);
                break;

        }

        // Clearing the flag makes the entry one-shot; menuState, phase2 and a zero phase then
        // direct the following frames to this dialog.
        this.flags[aHTTPConnect] = false;
        this.menuState = 111;
        this.phase2 = aHTTPConnect;
        this.phase = 0;
    }

    /**
     * Fills the dialog with a text chosen from the message type and the current stage or AI
     * biases; combinations not handled leave the dialog text unchanged.
     */
    private void showStatusMessage(int type) {
        switch (type) {
            case 101:
                // Picks a text from the (aiLeftBias, aiRightBias) pair in the range 0 to 2; for
                // example, (1, 2) shows text 141, while (0, 0) or values outside the range show
                // nothing new.
                if (this.aiLeftBias == 0) {
                    if (this.aiRightBias == 1) {
                        this.dialog.setText(getText(137), null);
                    } else if (this.aiRightBias == 2) {
                        this.dialog.setText(getText(138), null);
                    }
                } else if (this.aiLeftBias == 1) {
                    if (this.aiRightBias == 0) {
                        this.dialog.setText(getText(139), null);
                    } else if (this.aiRightBias == 1) {
                        this.dialog.setText(getText(140), null);
                    } else if (this.aiRightBias == 2) {
                        this.dialog.setText(getText(141), null);
                    }
                } else if (this.aiLeftBias == 2) {
                    if (this.aiRightBias == 0) {
                        this.dialog.setText(getText(142), null);
                    } else if (this.aiRightBias == 1) {
                        this.dialog.setText(getText(143), null);
                    } else if (this.aiRightBias == 2) {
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
                // stages up to 5 show 170 plus aiLeftBias.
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
                    this.dialog.setText(getText(170 + this.aiLeftBias), null);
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

    private void sendCommand(int id) {
        // Commands are queued on the player only while igFlag is set and are dropped otherwise.
        if (!this.igFlag) {
            return;
        }
        this.sndPlayer.queue(id);
    }

    /**
     * Bytes 0 to 15 each hold the low 8 bits of one state value, in the order written below, and
     * bytes 16 to 19 hold lastValue2 as a 4-byte big-endian number.
     */
    private void saveState2() {
        byte[] data = new byte[20];

        // switch to the special stage
        if ((this.stage == 5) && (this.input == 101) && (this.aiLeftBias == 3)) {
            this.input = 102;
            this.stage = 6;
            this.cycle++;
        }

        // This check uses the stage before it is capped at 10 below.
        if ((this.aiLeftBias + this.aiRightBias) == this.stage) {
            this.cycle++;
        }

        // assemble
        this.cycle = (this.cycle >= this.checksum) ? 1 : this.cycle;
        this.stage = (this.stage > 10) ? 10 : this.stage;
        data[0] = (byte) this.dialLeft;
        data[1] = (byte) this.input;
        data[2] = (byte) this.stage;
        data[3] = (byte) this.cycle;
        data[4] = (byte) this.nextState;
        data[4 + 1] = (byte) this.bestTime;
        data[4 + 1 + 1] = (byte) this.pendingMode;
        data[4 + 1 + 1 + 1] = (byte) this.aiLeftBias;
        data[4 + 1 + 1 + 1 + 1] = (byte) this.aiRightBias;
        data[4 + 1 + 1 + 1 + 1 + 1] = (byte) this.turn;
        data[4 + 1 + 1 + 1 + 1 + 1 + 1] = (byte) (this.forceDraw ? 1 : 0);
        data[4 + 1 + 1 + 1 + 1 + 1 + 1 + 1] = (byte) this.barWidth;
        data[4 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1] = (byte) this.shakeCount;
        data[4 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1] = (byte) this.tapCount;
        data[4 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1] = (byte) this.diff;
        data[4 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1] = (byte) this.lowBound;
        writeBigEndian(data, 4 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1, this.lastValue2, 4);

        // save back
        boolean success = BaseCanvas.saveRecord(9, data);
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
        int ld, cl;
        ld = 0;
        cl = 0;
        while (ld < 176) {
            g.setColor(cl);
            g.drawLine(0, ld, 132, ld);
            ld = ld + 2;
            // The colour toggles: 0 becomes 0x222222, and any other colour becomes 0.
            cl = (cl == 0) ? 0x222222 : 0x000000;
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

        // While blinking, the effect sprite is hidden when the low three bits of phase are 0, 1 or
        // 2, so it shows on 5 of every 8 phase values.
        if (!this.blinking || (((this.phase & 0x7) >= 3))) {
            this.drawSprites(g, effectSprites, 13, spriteX, spriteY, 0);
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
    private Sprite[] loadSprites(int imgIndex) {
        Sprite result[];
        Sprite tmp[];
        int index = 0;
        // Load & append to table
        switch (imgIndex) {
            case 14:
                result = new Sprite[3];
                selectBank(14336);
                sendEvent(14, 14336, 0);

                tmp = loadFrames(14337);
                System.arraycopy(tmp, 0, result, index, tmp.length);
                index += tmp.length;
                tmp = loadFrames(14338);
                System.arraycopy(tmp, 0, result, index, tmp.length);
                break;

            case 15:
                result = new Sprite[3];
                selectBank(19456);
                sendEvent(15, 19456, 0);

                tmp = new Sprite[1];
                // Cases 15 and 18 begin with a single frame taken from group 23552, frame 1 and
                // frame 0 respectively.
                tmp[0] = loadFrames(23552)[1];
                System.arraycopy(tmp, 0, result, index, tmp.length);
                index += tmp.length;
                tmp = loadFrames(19457);
                System.arraycopy(tmp, 0, result, index, tmp.length);
                index += tmp.length;
                tmp = loadFrames(19458);
                System.arraycopy(tmp, 0, result, index, tmp.length);
                break;

            case 16:
                result = new Sprite[16];
                selectBank(22528);
                sendEvent(16, 22528, 0);
                sendEvent(17, 22528, 4);

                tmp = loadFrames(22529);
                System.arraycopy(tmp, 0, result, index, tmp.length);
                index += tmp.length;
                tmp = loadFrames(22530);
                System.arraycopy(tmp, 0, result, index, tmp.length);
                index += tmp.length;
                tmp = loadFrames(22531);
                System.arraycopy(tmp, 0, result, index, tmp.length);
                break;

            case 18:
                result = new Sprite[4];
                selectBank(16384);
                sendEvent(18, 16384, 0);

                tmp = new Sprite[1];
                tmp[0] = loadFrames(23552)[0];
                System.arraycopy(tmp, 0, result, index, tmp.length);
                index += tmp.length;
                tmp = loadFrames(16385);
                System.arraycopy(tmp, 0, result, index, tmp.length);
                index += tmp.length;
                tmp = loadFrames(16386);
                System.arraycopy(tmp, 0, result, index, tmp.length);
                index += tmp.length;
                tmp = loadFrames(16387);
                System.arraycopy(tmp, 0, result, index, tmp.length);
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
        int[] image;
        int value;
        image = new int[4];

        switch (spriteBase) {
            case 16:
                sprites = bulletSprites;
                value = 22528;
                readTable(sprites, value, i, 0, image);
                result = image[subSpriteId];
                break;

            case 13:
                sprites = effectSprites;
                value = 1025;
                readTable(sprites, value, i, 0, image);
                result = image[subSpriteId];
                break;

            case 18:
                sprites = borderSprites;
                value = 16384;
                readTable(sprites, value, i, 0, image);
                result = image[subSpriteId];
                break;

            case 14:
                sprites = glyphSprites;
                value = 14336;
                readTable(sprites, value, i, 0, image);
                result = image[subSpriteId];
                break;

        }
        return result;
    }

    /**
     * Centres a box of height h between the top offset read from border table entry 3 and the
     * footer. For example, with a top of 20, footerH 16 and h 89, it returns 20 + ((160 - 20 - 89)
     * >> 1) = 45.
     */
    private int centerY(int h) {
        return readTableEntry(18, 0, 3) + (((176 - footerH) - readTableEntry(18, 0, 3) - h) >> 1);
    }
}
