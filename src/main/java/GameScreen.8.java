/*
 * Draws one game screen on a 132-by-176 canvas and holds the state that drives its rounds. Each
 * paintFrame call fades a background colour, picks a painter by menuState (or by pendingMode while
 * menu state 21, 12 or 0 is open), and stacks the scene, the main layer, panels, the knob and the
 * menus in that order. One sub-state animates a bar chart that reveals twenty bars per frame, with
 * an outline following once a quarter of the bars is shown. advanceStage and refreshValues step
 * through stages 6 to 10, setting moveAmount first and then the bounds and pixel rows that
 * painting reads. getLine and lineLength pull CR-terminated records out of a raw byte blob.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Tables {
    public static GameScreen instance;
    private int phase;
    private String title;
    private int index;
    public static Sprite[] cornerSprites;
    private int attempts;
    private static int frameCounter;
    private int column;
    private static Sprite[] effectSprites;
    private int menuState;
    private int stage;
    private int cycle;
    private int[] aiAnswers;
    private int baseY;
    private int lowBound;
    private int highBound;
    private int rowStep;
    private int range;
    private int spread;
    private int accumBonus;
    private boolean animating;
    private int barTop;
    private int barBottom2;
    private int aimOffset;
    private boolean autoAdvance;
    private int layoutX;
    private int spriteY2;
    private int barWidth;
    private int lastValue;
    private int input;
    private int aiTargetA;
    private int pendingMode;
    private int backdropY;
    private TextPanel dialogMenu;
    private TextPanel dialog;
    private TextPanel gameBoard;
    private TextPanel formPanel;
    private boolean refreshed;
    private int phase2;
    private static Sprite[] backdropSprites;
    private static Sprite[] arrowSprites;
    private int flashCount;
    private int flashDelay;
    private int arrow;
    private int moveAmount;
    private String answerText;
    private int leftCornerX;
    private int rightCornerX;
    private int centerY;
    private int checksum;

    // Row indices into channels: current R/G/B (8.8 fixed point), target R/G/B,
    // per-frame R/G/B step, and the source and target colours.
    private int curR = 1;
    private int curG = 2;
    private int curB = 3;
    private int tgtR = 4;
    private int tgtG = 5;
    private int tgtB = 6;
    private int stepR = 7;
    private int stepG = 8;
    private int stepB = 9;
    private int colorFrom = 10;
    private int colorTo = 11;
    /**
     * The column picks a fade layer. Row 0 is a restart flag: setting it to 1 makes the next
     * paintFrame reload the current and target colours from colorFrom and colorTo and recompute
     * the steps, then clear the flag.
     */
    private int[][] channels = new int[12][6];
    private int stepX;
    private ItemSelector bonusPanel;
    private ItemSelector actionSelect;
    private short barWidth3;
    private short barTop2;
    private short barHeight2;
    private short[] barValues;
    private short barSlotWidth;
    private short gapInterval;
    private short barBottom;
    private short barLeft;
    private byte clipMode;
    private short offsetA;
    private short hitIndex;
    // set when a background layer has to be filled again
    private boolean[] dirtyFlags = new boolean[10];

    /** Fades the background colour, then paints the layers of the current screen state. */
    private void paintFrame(Graphics graphics) {
        int channel = 0;
        int heightValue = 88;
        int widthValue = 132;
        int spareA = 0;
        int spareB = 0;
        Graphics target = graphics;
        GameScreen self = this;
        // Each colour is split into 8.8 fixed-point channels. For example, colorFrom 0x123456
        // gives curR 0x1200 (red shifted down 8), curG 0x3400 (green is already in place) and curB
        // 0x5600 (blue shifted up 8).
        if (channels[0][channel] == 1) {
            self.channels[self.curR][channel] = (self.channels[self.colorFrom][channel] & 16711680) >> 8;
            self.channels[self.curG][channel] = self.channels[self.colorFrom][channel] & 65280;
            self.channels[self.curB][channel] = (self.channels[self.colorFrom][channel] & 255) << 8;
            self.channels[self.tgtR][channel] = (self.channels[self.colorTo][channel] & 16711680) >> 8;
            self.channels[self.tgtG][channel] = self.channels[self.colorTo][channel] & 65280;
            self.channels[self.tgtB][channel] = (self.channels[self.colorTo][channel] & 255) << 8;
            self.channels[self.stepR][channel] = self.channels[self.tgtR][channel] - self.channels[self.curR][channel];
            self.channels[self.stepG][channel] = self.channels[self.tgtG][channel] - self.channels[self.curG][channel];
            self.channels[self.stepB][channel] = self.channels[self.tgtB][channel] - self.channels[self.curB][channel];
            // The difference is spread over 33 frames, and integer division drops the remainder.
            // For example, red going from 0x0000 to 0xFF00 steps by 1978 and ends at 65274 after
            // 33 frames, which is just under 65280. The clamps below only catch overshoot.
            self.channels[self.stepR][channel] /= 33;
            self.channels[self.stepG][channel] /= 33;
            self.channels[self.stepB][channel] /= 33;
            self.channels[0][channel] = 0;
        }
        // Each call moves one step. The clamps stop a channel that would pass its target in either
        // direction, and a zero step leaves the channel fixed.
        self.channels[self.curR][channel] += self.channels[self.stepR][channel];
        self.channels[self.curG][channel] += self.channels[self.stepG][channel];
        self.channels[self.curB][channel] += self.channels[self.stepB][channel];
        if (self.channels[self.stepR][channel] > 0 && self.channels[self.curR][channel] > self.channels[self.tgtR][channel]) {
            self.channels[self.curR][channel] = self.channels[self.tgtR][channel];
        } else if (self.channels[self.stepR][channel] < 0 && self.channels[self.curR][channel] < self.channels[self.tgtR][channel]) {
            self.channels[self.curR][channel] = self.channels[self.tgtR][channel];
        }
        if (self.channels[self.stepG][channel] > 0 && self.channels[self.curG][channel] > self.channels[self.tgtG][channel]) {
            self.channels[self.curG][channel] = self.channels[self.tgtG][channel];
        } else if (self.channels[self.stepG][channel] < 0 && self.channels[self.curG][channel] < self.channels[self.tgtG][channel]) {
            self.channels[self.curG][channel] = self.channels[self.tgtG][channel];
        }
        if (self.channels[self.stepB][channel] > 0 && self.channels[self.curB][channel] > self.channels[self.tgtB][channel]) {
            self.channels[self.curB][channel] = self.channels[self.tgtB][channel];
        } else if (self.channels[self.stepB][channel] < 0 && self.channels[self.curB][channel] < self.channels[self.tgtB][channel]) {
            self.channels[self.curB][channel] = self.channels[self.tgtB][channel];
        }
        if (channel == 0) {
            // The flash runs only while no menu state (21, 12, 0) is active and at most 10 times.
            // Because flashDelay is post-incremented and compared with 1, the colour changes on
            // every third call: it goes 0→1, 1→2, then 2 passes and resets.
            if (self.menuState != 21 && self.menuState != 12 && self.menuState != 0 && self.flashCount < 10 && self.flashDelay++ > 1) {
                self.flashDelay = 0;
                self.flashCount++;
                // colorFrom rotates through three fixed colours in a fixed order. Any value other
                // than the first two jumps to the third, so an arbitrary starting colour joins the
                // cycle.
                if (self.channels[self.colorFrom][0] == 16733789) {
                    self.channels[self.colorFrom][0] = 10312946;
                } else if (self.channels[self.colorFrom][0] == 6596606) {
                    self.channels[self.colorFrom][0] = 16733789;
                } else {
                    self.channels[self.colorFrom][0] = 6596606;
                }
                int flagIndex = 0;
                GameScreen alias = self;
                self.dirtyFlags[flagIndex] = true;
            }
            // The fill uses colorFrom itself rather than the faded curR/curG/curB, so each flash
            // colour shows at once over the top 132x88.
            if (self.dirtyFlags[0]) {
                target.setColor(self.channels[self.colorFrom][0]);
                target.setClip(0, 0, 132, 88);
                target.fillRect(0, 0, 132, 88);
            }
        } else {
            Graphics layer = ((Image) null).getGraphics();
            // The layer stays marked for refill while any channel has not yet reached its target.
            if (self.channels[self.curR][channel] != self.channels[self.tgtR][channel] || self.channels[self.curG][channel] != self.channels[self.tgtG][channel]
                    || self.channels[self.curB][channel] != self.channels[self.tgtB][channel]) {
                int flagIndex = 1;
                GameScreen alias = self;
                self.dirtyFlags[flagIndex] = true;
            }
            if (self.dirtyFlags[1]) {
                // Shifting right by 8 drops the fraction, so setColor gets whole 0–255 components.
                layer.setColor(self.channels[self.curR][channel] >> 8, self.channels[self.curG][channel] >> 8, self.channels[self.curB][channel] >> 8);
                layer.setClip(0, 0, 132, 88);
                layer.fillRect(0, 0, 132, 88);
            }
        }
        // The scene is drawn first so that every state's layers paint over it.
        drawScene(graphics);
        int state;
        // While a menu state 21, 12 or 0 is open, pendingMode chooses what is drawn beneath it.
        // The menu itself is painted on top after the switch.
        switch (state = menuState != 21 && menuState != 12 && menuState != 0 ? menuState : pendingMode) {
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
                // State 28 shows the knob only when it was entered with pendingMode 109, and ends
                // with the checkerboard over everything.
                if (pendingMode == 109) {
                    drawKnob(graphics, aiAnswers[2], layoutX, spriteY2, 2, true);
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
                drawKnob(graphics, aiAnswers[2], layoutX, spriteY2, 2, true);
                paintOverlay(graphics);
                break;
            case 109:
                paintMain(graphics);
                drawKnob(graphics, aiAnswers[2], layoutX, spriteY2, 2, true);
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
                drawSprites(graphics, backdropSprites, 15, 0, backdropY, 0);
                drawOverlay(graphics, true);
                dialog.paint(graphics);
                if (dialog.active) {
                    // The corner markers flank the dialog only while it is active. Both offsets
                    // use sprite 2's size: four widths left of leftCornerX and four widths right
                    // of rightCornerX, each shifted down half a height from centerY.
                    cornerSprites[2].draw(graphics, leftCornerX - (cornerSprites[2].width << 2), centerY + (cornerSprites[2].height >> 1), 0);
                    cornerSprites[3].draw(graphics, rightCornerX + (cornerSprites[2].width << 2), centerY + (cornerSprites[2].height >> 1), 0);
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
                // accumBonus vertically. For example, with spread 10 the left blocks start at x =
                // -10 and the right ones at x = 76, uncovering a gap in the middle.
                graphics.fillRect(-spread, -accumBonus, 66, 88);
                graphics.fillRect(66 + spread, -accumBonus, 66, 88);
                graphics.fillRect(-spread, 88 + accumBonus, 66, 88);
                graphics.fillRect(66 + spread, 88 + accumBonus, 66, 88);
                // All four calls draw the same centred sprite, moved in the same direction as its
                // quarter block. They differ only in which inset arguments receive halfW and
                // halfH.
                effectSprites[0].drawInset(graphics, originX - spread, originY - accumBonus, 0, 0, 0, halfW, halfH);
                effectSprites[0].drawInset(graphics, originX + spread, originY - accumBonus, 0, halfW, 0, 0, halfH);
                effectSprites[0].drawInset(graphics, originX + spread, originY + accumBonus, 0, halfW, halfH, 0, 0);
                effectSprites[0].drawInset(graphics, originX - spread, originY + accumBonus, 0, 0, halfH, halfW, 0);
                paintOverlay(graphics);
                break;
            case 111:
                paintMain(graphics);
                paintOverlay(graphics);
                switch (phase2) {
                    case 0:
                        // In sub-state 0 the knob appears only once the dialog is ready and the
                        // stage is below 10.
                        if (dialog.ready && stage < 10) {
                            drawKnob(graphics, aiAnswers[2], layoutX, spriteY2, 2, true);
                        }
                        break;
                    case 4:
                        formPanel.paint(graphics);
                        if (!formPanel.busy && !formPanel.closing) {
                            Graphics canvas = graphics;
                            GameScreen alias = this;
                            // The reveal grows by twenty bars per frame, capped at the array
                            // length. For example, 50 values show 20, then 40, then 50.
                            alias.offsetA += 20;
                            if (alias.offsetA > alias.barValues.length) {
                                alias.offsetA = (short) alias.barValues.length;
                            }
                            int colorA = 9815798;
                            int colorB = 11379276;
                            int colorC = 8548419;
                            int colorD = 14083470;
                            int extraBars = 0;
                            canvas.setColor(0x404040);
                            alias.selectFont(3);
                            // Eleven vertical grid lines sit at tenths of barWidth3 below the
                            // label row. The label text is drawn only on the even lines.
                            for (int bar = 0; bar < 11; bar++) {
                                canvas.drawLine(alias.barLeft + alias.barWidth3 * (bar * 10) / 100, alias.barTop2 + alias.getLineHeight() + 2,
                                        alias.barLeft + alias.barWidth3 * (bar * 10) / 100, alias.barTop2 + alias.getLineHeight() + alias.barHeight2 - 1);
                                if ((bar & 1) != 1) {
                                    alias.drawText(canvas, Integer.toString(alias.lowBound + bar * alias.rowStep),
                                            alias.barLeft + alias.barWidth3 * (bar * 10) / 100
                                            - (alias.measureText(Integer.toString(bar * alias.rowStep)) >> 1), alias.barTop2, 0);
                                }
                            }
                            // Three horizontal lines split the chart height into quarters, with
                            // the subtraction done before the shift. For example, barBottom 150
                            // and a top of 70 give a step of 20, so lines fall at 130, 110 and 90.
                            for (int bar = 1; bar < 4; bar++) {
                                canvas.drawLine(alias.barLeft, alias.barBottom - bar * (alias.barBottom - (alias.barTop2 + alias.getLineHeight()) >> 2),
                                        alias.barLeft + alias.barWidth3, alias.barBottom - bar * (alias.barBottom - (alias.barTop2 + alias.getLineHeight()) >> 2));
                            }
                            canvas.drawLine(alias.barLeft, alias.barTop2 + alias.getLineHeight() + 1, alias.barLeft + alias.barWidth3,
                                    alias.barTop2 + alias.getLineHeight() + 1);
                            // clipMode is incremented at bar 0 before any bar is drawn. Colours
                            // therefore run in groups of four: bars 0–3 use colorC, 4–7 colorD,
                            // 8–11 colorB, and then the cycle repeats.
                            alias.clipMode = 0;
                            canvas.setColor(11379276);
                            for (int bar = 0; bar < alias.offsetA; bar++) {
                                if (bar % 4 == 0) {
                                    alias.clipMode++;
                                    alias.clipMode %= 3;
                                }
                                switch (alias.clipMode) {
                                    case 0:
                                        canvas.setColor(colorB);
                                        break;
                                    case 1:
                                        canvas.setColor(colorC);
                                        break;
                                    case 2:
                                        canvas.setColor(colorD);
                                        break;
                                }
                                canvas.fillRect(alias.barLeft + (bar + extraBars) * alias.barSlotWidth, alias.barBottom - alias.barValues[bar], alias.barSlotWidth,
                                        alias.barValues[bar]);
                                // When bar % gapInterval is 0 (bar 0 included), the same bar is
                                // drawn again one slot to the right. Every later bar then shifts
                                // by one more slot. For example, gapInterval 5 doubles bars 0, 5,
                                // 10 and so on.
                                if (alias.gapInterval != 0 && bar % alias.gapInterval == 0) {
                                    extraBars++;
                                    canvas.fillRect(alias.barLeft + (bar + extraBars) * alias.barSlotWidth, alias.barBottom - alias.barValues[bar], alias.barSlotWidth,
                                            alias.barValues[bar]);
                                }
                            }
                            // The outline starts once more than a quarter of the bars is revealed,
                            // and it grows by twenty per frame up to the array length.
                            if (alias.offsetA > alias.barValues.length >> 2) {
                                alias.hitIndex += 20;
                                if (alias.hitIndex > alias.barValues.length) {
                                    alias.hitIndex = (short) alias.barValues.length;
                                }
                                int extraPos = 0;
                                canvas.setColor(colorA);
                                for (int pos = 0; pos < alias.hitIndex; pos++) {
                                    int diff;
                                    // Each segment bridges this bar's top and the next bar's top,
                                    // padded by 2 pixels. A positive diff starts from this bar,
                                    // and any other diff starts from the next bar. The last
                                    // position uses diff 2, which draws a 4-pixel cap on itself.
                                    if ((diff = pos < alias.barValues.length - 1 ? alias.barValues[pos] - alias.barValues[pos + 1] : 2) > 0) {
                                        canvas.fillRect(alias.barLeft + (pos + extraPos) * alias.barSlotWidth, alias.barBottom - alias.barValues[pos] - 2,
                                                alias.barSlotWidth, magnitude(diff) + 2);
                                    } else {
                                        canvas.fillRect(alias.barLeft + (pos + extraPos) * alias.barSlotWidth,
                                                alias.barBottom - alias.barValues[pos + 1] - 2, alias.barSlotWidth, magnitude(diff) + 2);
                                    }
                                    // The outline follows the same gap doubling as the bars so it
                                    // stays aligned over them.
                                    if (alias.gapInterval != 0 && pos % alias.gapInterval == 0) {
                                        extraPos++;
                                        if (diff > 0) {
                                            canvas.fillRect(alias.barLeft + (pos + extraPos) * alias.barSlotWidth,
                                                    alias.barBottom - alias.barValues[pos] - 2, alias.barSlotWidth, magnitude(diff) + 2);
                                        } else {
                                            canvas.fillRect(alias.barLeft + (pos + extraPos) * alias.barSlotWidth,
                                                    alias.barBottom - alias.barValues[pos + 1] - 2, alias.barSlotWidth, magnitude(diff) + 2);
                                        }
                                    }
                                }
                                // The arrow marks the last outlined position until the outline
                                // covers every bar.
                                if (alias.hitIndex < alias.barValues.length) {
                                    arrowSprites[14].draw(canvas, alias.barLeft + (alias.hitIndex - 1 + extraPos) * alias.barSlotWidth,
                                            alias.barBottom - alias.barValues[alias.hitIndex - 1] - 2, 0);
                                }
                            }
                        }
                        break;
                    case 7:
                        formPanel.paint(graphics);
                        if (!formPanel.busy && !formPanel.closing) {
                            actionSelect.paint(graphics);
                        }
                        break;
                    case 8:
                        formPanel.paint(graphics);
                        break;
                    case 9:
                        drawKnob(graphics, aiAnswers[2], layoutX, spriteY2, 2, true);
                        formPanel.paint(graphics);
                        break;
                    case 11:
                        drawKnob(graphics, aiAnswers[2], layoutX, spriteY2, 2, true);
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
            if (dialogMenu.closing) {
                int flag = 0;
                GameScreen alias = this;
                dirtyFlags[flag] = true;
            }
            // The bonus panel appears only after the menu has finished opening, and the method
            // ends there.
            if (!dialogMenu.busy && !dialogMenu.closing) {
                bonusPanel.paint(graphics);
                return;
            }
        } else if (menuState == 12 || menuState == 0 || menuState == 36) {
            drawCheckerboard(graphics);
            drawOverlay(graphics, true);
            dialogMenu.paint(graphics);
        }
    }

    /** Optionally steps stage and cycle forward, then sets up the values of the stage. */
    private void advanceStage(boolean flag) {
        // With flag set, stage and cycle move on together. The wrap below then keeps cycle within
        // 1..checksum-1. For example, with checksum 5, a cycle of 5 becomes 1.
        if (flag) {
            stage++;
            cycle++;
        }
        // wrap the cycle back to 1 once it reaches checksum
        cycle = cycle >= checksum ? 1 : cycle;
        refreshed = false;
        switch (stage) {
            // Stages 6–9 use input 102, and moveAmount drops 40, 30, 20, 10 as the stage rises.
            // Only stage 6 also sets barWidth and aiAnswers[0] directly and skips setMode.
            case 6:
                input = 102;
                barWidth = 40;
                aiAnswers[0] = barWidth;
                new StringBuffer().append(getText(124)).append("1.000").toString();
                moveAmount = barWidth;
                return;
            case 7:
                input = 102;
                new StringBuffer().append(getText(124)).append("10.000").toString();
                moveAmount = 30;
                setMode(arrow, true);
                return;
            case 8:
                input = 102;
                new StringBuffer().append(getText(124)).append("100.000").toString();
                moveAmount = 20;
                setMode(arrow, true);
                return;
            case 9:
                input = 102;
                new StringBuffer().append(getText(124)).append("1.000.000").toString();
                moveAmount = 10;
                setMode(arrow, true);
                return;
            case 10:
                // Stage 10 moves straight to 11 and takes back the cycle increment. The wrap sends
                // a cycle at or below 0 to checksum-1. For example, cycle 1 becomes 0 and then
                // checksum-1.
                stage = 11;
                input = 102;
                cycle--;
                cycle = cycle <= 0 ? checksum - 1 : cycle;
                new StringBuffer().append(getText(124)).append("10.000.000").toString();
                moveAmount = 0;
                setMode(arrow, true);
                return;
            default:
                // Any stage outside 6–10 clears the bars, answers and auto-advance, and sets mode
                // -1.
                input = 101;
                barWidth = 0;
                aiAnswers[0] = 0;
                aiAnswers[1] = 0;
                autoAdvance = false;
                setMode(-1, false);
                // Status message 101 is shown only when the stage was actually advanced.
                if (flag) {
                    showStatusMessage(101);
                    return;
                }
                return;
        }
    }

    /** Sets the current value and the bar positions for the stage. */
    private void refreshValues() {
        // Stages above 9, including the 11 set by advanceStage, are pulled back to 10 and work
        // from lowBound rather than moveAmount.
        if (stage > 9) {
            stage = 10;
            // With rowStep at 10, the bounds are rebuilt just below aiTargetA using the barWidth
            // from before the assignment below. For example, aiTargetA 500 and barWidth 200 give
            // bounds 400..500, range 100 and rowStep 10.
            if (rowStep == 10) {
                lowBound = aiTargetA - barWidth;
                highBound = aiTargetA;
                range = highBound - lowBound;
                rowStep = range / 10;
            }
            aiAnswers[0] = lowBound;
            barWidth = moveAmount;
            // aimOffset is set only in this branch, as the pixel row of lowBound below baseY.
            aimOffset = baseY - rowOffset(aiAnswers[0]);
        } else {
            barWidth = moveAmount;
            aiAnswers[0] = barWidth;
        }
        // The bar spans the rows of aiAnswers[0] and aiAnswers[0]-barWidth, both measured from
        // baseY.
        barTop = baseY - rowOffset(aiAnswers[0]);
        barBottom2 = baseY - rowOffset(aiAnswers[0] - barWidth);
        animating = true;
        lastValue = barWidth;
        // aiTargetA is read above before it is overwritten here with the new value.
        aiTargetA = aiAnswers[0];
    }

    /** Returns the length of a record line in the raw text blob. */
    private int lineLength(byte[] data, int start) {
        // The scan runs from start to the first byte 13 or to the end of the data and returns the
        // count in bytes, not characters. For example, "AB" followed by 13 returns 2.
        int offset;
        int next;
        // a byte with the high bit set starts a two-byte character
        for (offset = 0; start + offset < data.length && (data[start + offset] != 13 || data[start + offset] != 13); offset += (data[next] >> 7 & 1) == 0 ? 1 : 2) {
            next = start + offset;
            byte[] alias = data;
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

    /** Reloads the dialog with answerText. */
    private void refreshPanel() {
        // The dialog text is set with a null second argument and then refreshed so the new
        // answerText is laid out.
        dialog.setText(answerText, null);
        dialog.refresh();
    }
}
