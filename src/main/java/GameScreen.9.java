/*
 * Draws and drives a two-sided number-dial game screen on a 132 by 176 canvas. Each frame,
 * paintMain layers the sprite bars, the dial with its ticks and fill bar, dialog and corner
 * frames, and the numeric knobs. handleKey and stepValue change the per-slot values in aiAnswers
 * within lowBound..highBound. They record the previous value in aiGuesses and start a digit roll
 * in digitOffsets, which fadeOffset advances and drawDigit renders. Sprite sets are assembled from
 * byte specs by buildSpriteSet, which also records each channel's type for drawSpriteSet. Menu
 * state, input mode, stage and turn together decide which parts are painted.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Tables {
    /**
     * Static handle to a screen object; nothing in this class assigns it.
     */
    public static GameScreen instance;
    private int screenState;
    private int subState;
    private static short[][] digitShapesA;
    private static short[][] colorTable;
    private String title;
    public static Sprite[] cornerSprites;
    private int keyCode;
    private int keyRepeat;
    private static int frameCounter;
    public boolean actionPressed;
    public boolean backPressed;
    private int stepCount;
    private int turn;
    private int animPhase;
    private int keyState;
    private static Sprite[] leftBarSprites;
    private static Sprite[] rightBarSprites;
    private byte[] channelType;       // [2] sprite set type: 0 or 1
    /**
     * Per-channel byte value written by setSlotValue; values outside the byte range wrap when
     * cast.
     */
    private byte[] channelValue;
    private boolean[] channelDone;
    /**
     * Set by setSlotValue together with clearing channelDone and buttonState for the same slot.
     */
    private boolean[] channelPending;
    private boolean[] buttonState;
    private static Sprite[] labelSprites;
    private static Sprite[] digitSprites;
    private int dialLeft;
    private int menuState;
    private int stage;
    private int candidateIndex;
    /**
     * Current value of each slot, kept within lowBound..highBound by stepValue.
     */
    private int[] aiAnswers;
    /**
     * Value of each slot before its last step; comparing it with aiAnswers tells drawDigit which
     * way to roll.
     */
    private int[] aiGuesses;
    private int dialWidth;
    private int dialX;
    private int dialY;
    private short lastKey;
    /**
     * Bottom reference for the dial; bar ends are computed as baseY minus rowOffset of a value.
     */
    private int baseY;
    private int lowBound;
    private int highBound;
    private int rowStep;
    private int rowHeight;
    private boolean animating;
    private int barTop;
    private int barBottom2;
    private int slotX1;
    private int aimOffset;
    private int slotX2;
    private int aimOffsetB;
    private boolean autoAdvance;
    private int cursorX;
    private int cursorY;
    private int hintX;
    private int hintY;
    private int layoutX;
    private int barWidth;
    private int lastValue;
    private int input;
    private int aiTargetA;
    private int aiTargetB;
    private int pendingMode;
    private int attemptsLeft;
    /**
     * Per-slot roll offset in pixels; 0 means idle, and values from 1 up to the digit height mean
     * a roll is under way.
     */
    private int[] digitOffsets;
    private int baseSpeed;
    private int barLeft2;
    private int barX;
    private int barX2;
    private int barClipY;
    private int backdropY;
    private boolean allowFire;
    private boolean dirty;
    private boolean hidden;
    private boolean isMoving;
    private MenuPanel dialog;
    private MenuPanel gameBoard;
    /**
     * Per-slot acceleration counter. handleKey adds 4 on each up or down key, and stepValue uses
     * it shifted right by 3 as the step size.
     */
    private int[] aiAdjust;
    private boolean aiPending;
    private boolean[] flags;
    private static Sprite[] frameSprites;
    private static Sprite[] glyphSprites;
    private static Sprite[] cursorSprites;
    private static Sprite[] borderSprites;
    private static Sprite[] backdropSprites;
    private static Sprite[] arrowSprites;
    private static Sprite[] knobSprites;
    private static Sprite[] buttonSprites;
    private static Sprite[] bulletSprites;
    private int layoutShift;
    private int flashCount;
    private int flashDelay;
    private int spriteX;
    private int spriteY;
    private int arrow;
    private boolean blinking;
    private boolean flagA;
    private boolean flagB;
    private boolean fireHeld;
    private int leftCornerX;
    private int rightCornerX;
    private int centerY;
    private int overlayY;
    private int overlayX;
    private int overlayStep;
    /**
     * Row in channels that receives the outgoing colours when updatePalette advances.
     */
    private int colorFrom = 10;
    /**
     * Row in channels that holds the incoming colours when updatePalette advances.
     */
    private int colorTo = 11;
    /**
     * Colour table of packed 0xRRGGBB ints. Row 0 holds a 1 for every column updatePalette has
     * changed.
     */
    private int[][] channels = new int[12][6];
    private int paletteCol = 1;
    private int bonusValue;
    private int labelOffset;

    /**
     * Paints one frame. The order matters because later layers cover earlier ones: bars, dial,
     * backdrop, overlay, dialog, knobs, then corner frames.
     */
    private void paintMain(Graphics g) {
        // The left bar's frame is chosen by the type that buildSpriteSet stored for channel 0.
        drawSpriteSet(g, this.barX, this.barLeft2, this.leftBarSprites, this.channelType[0], 0);
        buttonSprites[0].draw(g, this.cursorX, this.cursorY, 0);
        // Up to stage 5, the right bar, the hint button, a black strip and two bullet frames are
        // drawn as well. The frames sit 3 pixels below the top of a strip-height band above
        // backdropY.
        if (this.stage <= 5) {
            drawSpriteSet(g, this.barX2, this.barLeft2, this.rightBarSprites, this.channelType[1], 1);
            buttonSprites[0].draw(g, this.hintX, this.hintY, (2));
            g.setColor(0);
            g.fillRect(0, this.backdropY, 132, readTableEntry(16, 0, 3));
            drawFrame(g, bulletSprites, 16, 0, this.backdropY - readTableEntry(16, 0, 3) + 3, 0);
            drawFrame(g, bulletSprites, 17, 0, this.backdropY - readTableEntry(16, 0, 3) + 3, 0);
        }
        Graphics gfx = g;
        GameScreen self = this;
        if (!self.hidden) {
            int padA = 0;
            int padB = 0;
            gfx.setClip(0, 0, 132, 176);
            drawFrame(gfx, self.glyphSprites, 14, self.dialX, self.dialY, 0);
            // While autoAdvance is set, frame 3 is used in phases 4 to 7 of every 8-tick cycle of
            // animPhase, so the bar blinks.
            int blinkFrame = self.autoAdvance && (self.animPhase & 7) > 3 ? 3 : 0;
            // A zero-width bar in input mode 102 has nothing to fill, so the animation flag is
            // cleared before drawing.
            self.animating = self.barWidth == 0 && self.input == 102 ? false : self.animating;
            if (self.animating) {
                // Centres the cursor sprite in the dial: dialX plus half of (dialWidth minus
                // sprite width).
                int sprX = self.dialX + (self.dialWidth - cursorSprites[0].width >> 1);
                int sprY = self.barBottom2 - cursorSprites[0].height + 2;
                // A cap is drawn just under barTop, then copies are tiled upward from barBottom2
                // one sprite height at a time until they reach the cap.
                cursorSprites[blinkFrame].draw(gfx, sprX, self.barTop + cursorSprites[blinkFrame].height + 1, 0);
                for (; sprY > self.barTop + cursorSprites[blinkFrame].height; sprY -= cursorSprites[blinkFrame].height) {
                    cursorSprites[blinkFrame].draw(gfx, sprX, sprY, 0);
                }
            }
            // Ticks start labelOffset below dialY and move up one rowHeight for each rowStep of
            // value.
            int lineY = self.dialY + self.labelOffset;
            gfx.setColor(16776960);
            for (int lineX = self.lowBound; lineX <= self.highBound; lineX += self.rowStep) {
                int inset = lineX != self.lowBound && lineX != self.highBound && lineX != self.highBound - self.lowBound >> 1 ? 0 : 1;
                int tickX = self.dialX + (self.dialWidth >> 1) - (self.dialWidth >> 3) - inset;
                gfx.drawLine(tickX, lineY, tickX + (self.dialWidth >> 3) + 1 + (inset << 1), lineY);
                lineY -= self.rowHeight;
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
                // right corner positions, half a sprite lower than centerY.
                cornerSprites[2].draw(g, this.leftCornerX - (cornerSprites[2].width << 2), this.centerY + (cornerSprites[2].height >> 1), 0);
                cornerSprites[3].draw(g, this.rightCornerX + (cornerSprites[2].width << 2), this.centerY + (cornerSprites[2].height >> 1), 0);
            }
        }
        // Knobs are painted only when lastKey equals dialY.
        if (this.lastKey == this.dialY) {
            if (this.input == 102) {
                if (this.turn == 0) {
                    // Outside stage 10, a second knob shows aiTargetA minus lastValue, drawn
                    // rowOffset(lastValue) pixels below the main knob.
                    if (this.stage != 10) {
                        drawKnob(g, this.aiTargetA - this.lastValue, this.slotX1, aimOffset + rowOffset(this.lastValue), 0, !this.aiPending);
                    }
                    drawKnob(g, this.aiTargetA, this.slotX1, this.aimOffset, 0, !this.aiPending);
                }
                if (this.menuState == 104) {
                    this.gameBoard.paint(g);
                }
            } else if (this.input == 101) {
                // In mode 101, dialLeft 0 shows both sides at once: a locked target is drawn
                // static, and an unset target (-1) is drawn live from aiAnswers. Case 3 shows both
                // targets once both are set, and otherwise only the live value for the side whose
                // turn it is.
                switch (this.dialLeft) {
                    case 0:
                        if (this.aiTargetA != -1) {
                            drawKnob(g, this.aiTargetA, this.slotX1, this.aimOffset, 0, false);
                        } else {
                            drawKnob(g, this.aiAnswers[0], this.slotX1, this.aimOffset, 0, true);
                        }
                        if (this.aiTargetB != -1) {
                            drawKnob(g, this.aiTargetB, this.slotX2, this.aimOffsetB, 1, false);
                        } else {
                            drawKnob(g, this.aiAnswers[1], this.slotX2, this.aimOffsetB, 1, true);
                        }
                        break;
                    case 3:
                        if ((this.aiTargetA != -1) && (this.aiTargetB != -1)) {
                            drawKnob(g, this.aiTargetA, this.slotX1, this.aimOffset, 0, false);
                            drawKnob(g, this.aiTargetB, this.slotX2, this.aimOffsetB, 1, false);
                            break;
                        }
                        if (this.turn == 0) {
                            drawKnob(g, this.aiAnswers[0], this.slotX1, this.aimOffset, 0, true);
                            break;
                        }
                        if (this.turn == 1) {
                            drawKnob(g, this.aiAnswers[1], this.slotX2, this.aimOffsetB, 1, true);
                        }
                        break;
                }
            }
        }
        // The left corner frame is hidden in phases 4 to 7 while allowFire is set, so it flashes.
        // flags[4] picks frame 2 over frame 3.
        if (((this.animPhase & 7) <= 3) || (!this.allowFire)) {
            if (this.flags[4]) {
                frameSprites[(2)].draw(g, this.leftCornerX, this.centerY, 0);
            } else {
                frameSprites[(3)].draw(g, this.leftCornerX, this.centerY, 0);
            }
        }
        // The right corner frame flashes in the same way while dirty is set, with flags[6]
        // choosing frame 0 over frame 1.
        if (((this.animPhase & 7) <= 3) || (!this.dirty)) {
            if (this.flags[6]) {
                frameSprites[(0)].draw(g, this.rightCornerX, this.centerY, 0);
            } else {
                frameSprites[(1)].draw(g, this.rightCornerX, this.centerY, 0);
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
            // The highlight overlay blinks during phases 4 to 7 while flagA, set by playEffect(0),
            // is on.
            if (this.flagA && (this.animPhase & 7) > 3) {
                knobSprites[1].draw(g, x, y - halfHeight, 0);
            }
            cursorSprites[1].draw(g, x + knobWidth, y - (cursorSprites[1].height >> 1), 0);
            drawNumber(g, absolute, textX, textY, active, side);
            drawDigitEnd(g, 10, textX + textWidth + 1, textY, active, side);
            if (this.flagA) {
                drawFrame(g, arrowSprites, 0, x + 2, y + 2 - halfHeight, 0);
            }
        } else if (side == 1) {
            knobSprites[0].draw(g, x, y - halfHeight, 0);
            if (this.flagB && (this.animPhase & 7) > 3) {
                knobSprites[1].draw(g, x, y - halfHeight, 0);
            }
            cursorSprites[2].draw(g, x - cursorSprites[2].width, y - (cursorSprites[2].height >> 1), 0);
            drawNumber(g, absolute, textX, textY, active, side);
            drawDigitEnd(g, 10, textX + textWidth + 1, textY, active, side);
            if (this.flagB) {
                drawFrame(g, arrowSprites, 1, x + 2, y + 2 - halfHeight, 0);
            }
        } else if (side == 2) {
            int halfHeight2 = knobSprites[2].height >> 1;
            knobSprites[2].draw(g, x, y - halfHeight2, 0);
            if (this.fireHeld && (this.animPhase & 7) > 3) {
                knobSprites[3].draw(g, x, y - halfHeight2, 0);
            }
            drawNumber(g, absolute, textX, textY, active, side);
            drawDigitEnd(g, 10, textX + textWidth + 1, textY, active, side);
            if (this.fireHeld) {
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
     * drawPart pieces.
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
        // When the value fell (aiAnswers below aiGuesses), the pieces are placed offset-relative
        // above and below y, and a ones digit takes its successor, with 9 wrapping to 0. Otherwise
        // it takes its predecessor.
        if (aiAnswers[index] < aiGuesses[index]) {
            int next = upper ? shown : shown == 9 ? 0 : shown + 1;
            digitSprites[shown].drawPart(g, x, y - height + digitOffsets[index], 0, 0, height - digitOffsets[index], 0, 0);
            digitSprites[next].drawPart(g, x, y + digitOffsets[index], 0, 0, 0, 0, digitOffsets[index]);
            return;
        }
        int next = upper ? shown : previous;
        digitSprites[next].drawPart(g, x, y - digitOffsets[index], 0, 0, digitOffsets[index], 0, 0);
        digitSprites[shown].drawPart(g, x, y + height - digitOffsets[index], 0, 0, 0, 0, height - digitOffsets[index]);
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
        if (aiAnswers[index] < aiGuesses[index]) {
            digitSprites[10].drawPart(g, x, y - height + digitOffsets[index], 0, 0, height - digitOffsets[index], 0, 0);
            digitSprites[10].drawPart(g, x, y + digitOffsets[index], 0, 0, 0, 0, digitOffsets[index]);
            return;
        }
        digitSprites[10].drawPart(g, x, y - digitOffsets[index], 0, 0, digitOffsets[index], 0, 0);
        digitSprites[10].drawPart(g, x, y + height - digitOffsets[index], 0, 0, 0, 0, height - digitOffsets[index]);
    }

    /**
     * Moves a slot one step up or down and clamps the result to the bounds. The step is aiAdjust
     * >> 3 with a minimum of 1, so with handleKey adding 4 per repeat, the fourth repeat (16 >> 3)
     * is the first to step by 2.
     */
    private void stepValue(boolean forward, int slot) {
        this.candidateIndex = this.aiAdjust[slot] >> 3;
        this.candidateIndex = this.candidateIndex <= 0 ? 1 : this.candidateIndex;
        if (forward && (this.aiAnswers[slot] < this.highBound)) {
            // The old value is kept so drawDigit knows the roll direction.
            this.aiGuesses[slot] = this.aiAnswers[slot];
            this.aiAnswers[slot] += this.candidateIndex;
            this.aiAnswers[slot] = this.aiAnswers[slot] > this.highBound ? highBound : this.aiAnswers[slot];
            // A roll starts at 1 only if none is running; a running roll keeps its current offset.
            this.digitOffsets[slot] = this.digitOffsets[slot] == 0 ? 1 : this.digitOffsets[slot];
            return;
        }
        if ((!forward) && (this.aiAnswers[slot] > this.lowBound)) {
            this.aiGuesses[slot] = this.aiAnswers[slot];
            this.aiAnswers[slot] -= this.candidateIndex;
            this.aiAnswers[slot] = this.aiAnswers[slot] < this.lowBound ? lowBound : this.aiAnswers[slot];
            this.digitOffsets[slot] = this.digitOffsets[slot] == 0 ? 1 : this.digitOffsets[slot];
            // In menu states 111 and 10, a value whose bar would go below zero is lifted to
            // lowBound + barWidth, and its roll is cancelled.
            if (((this.menuState == 111) || (this.menuState == 10)) && (this.aiAnswers[slot] - this.barWidth < 0)) {
                this.aiAnswers[slot] = this.lowBound + this.barWidth;
                this.digitOffsets[slot] = 0;
            }
        }
    }

    /**
     * Advances a running roll by baseSpeed and ends it once it passes the digit height. For
     * example, with height 10 and speed 3 the offsets run 1, 4, 7, 10, 13, then 0.
     */
    private void fadeOffset(int slot) {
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
        byte[] fixed = loadSpriteHeader(2);
        // Rerolls while the spec matches header 2 in type and in either byte 2 or byte 4.
        while (fixed[0] == indices[0] && (fixed[2] == indices[2] || fixed[4] == indices[4])) {
            indices[0] = (byte) randomAbs(2);
            for (int i = 1; i < 8; i++) {
                indices[i] = (byte) randomAbs(max[i]);
            }
        }
        return buildSpriteSet(indices, 1);
    }

    private Sprite[] buildSpritesFor(int first, int second) {
        return buildSpriteSet(loadSpriteHeader(first), second);
    }

    /**
     * Builds the frames described by the spec, copies the base set's positions onto them
     * and remembers the spec's type for the given channel.
     */
    private Sprite[] buildSpriteSet(byte[] spec, int channelIndex) {
        // The first short table's end offset is where the second table starts in the same buffer.
        byte[] buffer = loadBytes(13314);
        int offset = readShortTable(this.digitShapesA, 5, 3, buffer, 0);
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
                triggerEffect(0, 1024, 0);
                this.flagA = true;
                return;
            case 1:
                triggerEffect(1, 1024, 0);
                this.flagB = true;
                return;
            case 2:
                triggerEffect(2, 1024, 2);
                this.fireHeld = true;
                return;
            case 3:
                triggerEffect(3, 1024, 1);
                return;
            default:
                return;
        }
    }

    /**
     * Each effect is checked through effectReady with its own threshold; unknown indices are never
     * ready.
     */
    private boolean canPlayEffect(int index) {
        switch (index) {
            case 0:
                return effectReady(0, 100);
            case 1:
                return effectReady(1, 100);
            case 2:
                return effectReady(2, 50);
            case 3:
                return effectReady(3, 800);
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
                this.aiAdjust[slot] += 4;
                // With a zero-width bar in mode 102, the value wraps from highBound to lowBound.
                // The following downward step is a no-op at lowBound, so no roll starts. The
                // acceleration counter is also cleared here, which keeps steps at 1.
                if ((this.input == 102) && (this.barWidth == 0)) {
                    this.aiAdjust[slot] = 0;
                    if (this.aiAnswers[slot] == this.highBound) {
                        this.aiAnswers[slot] = this.lowBound;
                        stepValue(false, slot);
                    } else {
                        stepValue(true, slot);
                    }
                } else {
                    stepValue(true, slot);
                }
                if (this.input == 102) {
                    // Recomputes the bar ends from the new value: the top from the value and the
                    // bottom from the value minus barWidth.
                    this.barTop = this.baseY - rowOffset(this.aiAnswers[slot]);
                    this.barBottom2 = this.baseY - rowOffset(this.aiAnswers[slot] - this.barWidth);
                    this.animating = true;
                }
                return true;
            case 64:
            case 16777216:
                this.aiAdjust[slot] += 4;
                if ((this.input == 102) && (this.barWidth == 0)) {
                    this.aiAdjust[slot] = 0;
                    if (this.aiAnswers[slot] == this.lowBound) {
                        this.aiAnswers[slot] = this.highBound;
                        stepValue(true, slot);
                    } else {
                        stepValue(false, slot);
                    }
                } else {
                    stepValue(false, slot);
                }
                if (this.input == 102) {
                    this.barTop = this.baseY - rowOffset(this.aiAnswers[slot]);
                    this.barBottom2 = this.baseY - rowOffset(this.aiAnswers[slot] - this.barWidth);
                    this.animating = true;
                }
                return true;
            case 256:
            case 2097152:
                // Confirm always calls reset. Only when not moving does it mark aiPending and
                // reset the step size to 1.
                if (this.isMoving) {
                    reset();
                    return false;
                }
                reset();
                this.aiPending = true;
                this.candidateIndex = 1;
                return false;
            default:
                // Any other key ends acceleration, so the next press steps by 1 again.
                this.aiAdjust[slot] = 0;
                return false;
        }
    }

    /**
     * Back (or force) leaves the current menu state for state 21 and stores it in pendingMode.
     * States 21, 36 and 35 ignore it, and states 0 and 12 do nothing.
     */
    private void checkExit(boolean force) {
        if ((this.menuState == 21) || (this.menuState == 36) || (this.menuState == 35)) {
            return;
        }
        if (this.backPressed || force) {
            if ((this.menuState != 0) && (this.menuState != 12)) {
                reset();
                this.pendingMode = this.menuState;
                setState(21);
                return;
            }
        }
    }

    /**
     * When advancing, the paletteCol colour moves from colorTo into colorFrom, and colorTo cycles
     * through three fixed values in a fixed order. Every later column moves the same way and gets
     * a darker copy of the new colour, with each channel reduced by 16, 48, 80 and so on, 32 more
     * per column. Without advance, the flash counters are cleared.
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
                this.channels[this.colorTo][i] = r - offset << 16 | gr - offset << 8 | b - offset;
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
        if (this.input == 101) {
            // While attempts remain and a target is unset, markers step left by overlayStep. For
            // example, with 3 attempts, two arrows are drawn at overlayX and overlayX - step, and
            // frame 3 is drawn at overlayX - 2 * step.
            if ((this.attemptsLeft > 0) && ((this.aiTargetA == -1) || (this.aiTargetB == -1))) {
                for (int i = 0; i < this.attemptsLeft - 1; i++) {
                    arrowSprites[0].draw(g, this.overlayX - i * this.overlayStep, this.overlayY, 0);
                }
                drawFrame(g, arrowSprites, 3, this.overlayX - (this.attemptsLeft - 1) * this.overlayStep, this.overlayY, 0);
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
        this.slotX1 += shift;
        this.slotX2 += shift;
        this.layoutX += shift;
        this.dialX += shift;
    }

    /**
     * The blink flag is always set, but the effect and label position change only when the arrow
     * index changes.
     */
    private void setMode(int arrowIndex, boolean blink) {
        this.blinking = blink;
        if (this.arrow != arrowIndex) {
            this.arrow = arrowIndex;
            // Arrow indices 0, 10, 20, 30, 40, 100 and 101 select table rows 5, 4, 3, 2, 1, 6 and
            // 7; any other index selects row 0. The sprite is centred on the 132-pixel width by
            // column 2 and raised above labelSprites[4] by column 3.
            switch (arrowIndex) {
                case 0:
                    triggerEffect(13, 1025, 5);
                    this.spriteX = 132 - readTableEntry(13, 5, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 5, 3);
                    break;
                case 10:
                    triggerEffect(13, 1025, 4);
                    this.spriteX = 132 - readTableEntry(13, 4, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 4, 3);
                    break;
                case 20:
                    triggerEffect(13, 1025, 3);
                    this.spriteX = 132 - readTableEntry(13, 3, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 3, 3);
                    break;
                case 30:
                    triggerEffect(13, 1025, 2);
                    this.spriteX = 132 - readTableEntry(13, 2, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 2, 3);
                    break;
                case 40:
                    triggerEffect(13, 1025, 1);
                    this.spriteX = 132 - readTableEntry(13, 1, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 1, 3);
                    break;
                case 100:
                    triggerEffect(13, 1025, 6);
                    this.spriteX = 132 - readTableEntry(13, 6, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 6, 3);
                    break;
                case 101:
                    triggerEffect(13, 1025, 7);
                    this.spriteX = 132 - readTableEntry(13, 7, 2) >> 1;
                    this.spriteY = this.labelSprites[4].y - readTableEntry(13, 7, 3);
                    break;
                default:
                    triggerEffect(13, 1025, 0);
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
    private void setSlotValue(int slot, int value) {
        switch (slot) {
            case 0:
                this.channelValue[0] = (byte) value;
                this.channelPending[0] = true;
                this.buttonState[0] = false;
                this.channelDone[0] = false;
                break;
            case 1:
                this.channelValue[1] = (byte) value;
                this.channelPending[1] = true;
                this.buttonState[1] = false;
                this.channelDone[1] = false;
                break;
        }
    }

}
