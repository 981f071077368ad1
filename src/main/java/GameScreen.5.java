/*
 * Loads assets in stages, paints the menu-style screens of a 132x176 canvas and handles the
 * character-customisation and option-selector input. loadStep is called with each step number it
 * returns until it reaches 10. Its static sprite and image arrays are shared by every painting
 * method, and its last step calls initState, which creates cursorPos, cursorLimits, paletteCache
 * and labelPositions for initLayout and drawScreen. drawScreen picks what to paint from counter2.
 * setOptions must fill letters, letterX, letterY and orderA before updateInput and updateNeighbors
 * run, because both read them to scroll the three visible options.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Tables
{

    public static GameScreen       instance;
    /**
     * Compared with 3 in initLayout: only then, and only when phase3 is non-zero, does the panel
     * show a player-turn message.
     */
    private int                    phase;
    private static short[][]       digitShapesA;
    private static short[][]       colorTable;
    private String                 title;
    private int                    index;
    /**
     * Built in load step 6 from three sources: one sprite from set 23552, then sets 15361 and
     * 15362.
     */
    private static Sprite[]        frames;
    /**
     * Sum of the first-sprite heights of sets 15361 and 15362; the panel layouts place themselves
     * above this strip.
     */
    private int                    footerHeight;
    private TextPanel              menu;
    public static Sprite[]         cornerSprites;
    private short                  frameInterval;
    /**
     * Set in load step 8 when slot 2 has no saved header.
     */
    private boolean                rebuildPending;
    public boolean                 actionPressed;
    public boolean                 backPressed;
    private int                    counter2;
    private int                    phase3;
    private int                    column;
    private int                    turn;
    private static short[]         defaultXs;
    private static short[]         defaultYs;
    private static short[]         altXs;
    private static short[]         altYs;
    /**
     * Reset to 0 in initLayout.
     */
    private short                  scroll;
    private byte                   blinkPhase;
    /**
     * One byte per customisation slot; randomizeChoice keeps each slot below the matching
     * cursorLimits entry, and slot 0 also chooses the cell layout and the frame drawn behind the
     * logo.
     */
    private byte[]                 cursorPos;
    /**
     * Copy of cursorPos taken at the end of initLayout.
     */
    private byte[]                 lastCursorPos;
    private byte[]                 cursorLimits;
    private ItemSelector           cursor;
    private short                  imageY;
    private short                  listY;
    private static Sprite[]        cells;
    private String[]               labels;
    private byte                   cursorIndex;
    private static Image           backgroundImage;
    private Image                  nameImage;
    /**
     * Holds the logo centre: index 0 is x and index 1 is y.
     */
    private int[]                  paletteCache;
    private static Sprite          logoSprite;
    private short                  originX;
    private short                  originY;
    /**
     * Horizontal start of each option, so that its upper-case text is centred within
     * bgSprites[0].width.
     */
    private short[]                letterX;
    private String[]               letters;
    private byte[]                 keySequence;
    private byte                   keyIndex;
    private boolean                hasPendingAnswer;
    private boolean                exitFlag;
    private boolean                hideLetters;
    private static Sprite[]        menuItems;
    private boolean                inputHeld;
    private static Image           fontImage;
    private boolean                hideHint;
    /**
     * Font-3 lines of each status row, filled by layoutRow.
     */
    private String[][]             labelTexts;
    /**
     * Font-2 lines of each status row, drawn under labelTexts.
     */
    private String[][]             dialogHints;
    private static Sprite[]        iconSprites;
    /**
     * Number of score thresholds each row reached; values 0 to 3 select an icon.
     */
    private byte[]                 gradeBytes;
    private static Sprite[]        overlaySprites;
    /**
     * Height of each row's text plus 10 pixels for its progress bar.
     */
    private short[]                itemStates;
    private short                  topRow;
    private short                  visibleRows;
    private short[]                rowOffsets;
    private short                  rowGap;
    private short                  rowPadding;
    /**
     * Index 0 and index 1 are the x positions of corner sprites 2 and 3, and index 2 is their
     * shared y.
     */
    private short[]                labelPositions;
    private boolean                showScrollBar;
    private short                  scrollBarHeight;
    private short                  scrollThumbHeight;
    private short                  scrollThumbY;
    private short                  barWidth4;
    /**
     * Filled pixel width of each row's progress bar, not a height.
     */
    private short[]                rowHeights;
    private MidiPlayer             outputSink;
    /**
     * Rotation buffer of option indexes: slot 0 is the next option, slot 1 the current one and
     * slot 2 the previous one.
     */
    private byte[]                 orderA;
    private static Sprite[]        bgSprites;
    /**
     * Y positions paired with the orderA slots.
     */
    private short[]                letterY;
    /**
     * Direction of the scroll: +1 after an up key, -1 after a down key.
     */
    private byte                   direction;
    /**
     * Scroll offset that builds toward twice highScore, one option spacing.
     */
    private short                  baseY2;
    /**
     * Half the spacing between neighbouring options, in pixels.
     */
    private short                  highScore;
    private boolean                bonusMode;
    private byte                   speedLevel;
    private byte[]                 recordData;
    /**
     * True while animation 20 plays after a confirm.
     */
    private boolean                showOverlay;
    private int                    auxValue;

    // ═══════════════════════════════════════════════════════════════════════
    // drawScreen — paint the current screen according to its state
    // ═══════════════════════════════════════════════════════════════════════
    private void drawScreen(Graphics graphics)
    {
        // Cases that return skip the shared break. Cases 9 and 10 paint nothing, and values with
        // no case also paint nothing.
        switch (counter2)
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
            menu.draw(graphics);
            break;
        case 5:
            drawBackdrop(graphics);
            menu.draw(graphics);
            cornerSprites[2].draw(graphics, labelPositions[0], labelPositions[2], 0);
            cornerSprites[3].draw(graphics, labelPositions[1], labelPositions[2], 0);
            return;
        case 8:
            drawBackdrop(graphics);
            menu.draw(graphics);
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
                drawFrame(graphics, cells, 4, paletteCache[0], paletteCache[1], 0);
            }
            else
            {
                drawFrame(graphics, cells, 5, paletteCache[0], paletteCache[1], 0);
            }
            logoSprite.draw(graphics, paletteCache[0] - (logoSprite.width >> 1),
                            paletteCache[1] - (logoSprite.height >> 1) + 1, 0);
            cursor.draw(graphics);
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
            menu.draw(graphics);
            if (showScrollBar)
            {
                graphics.setColor(13870592);
                // Outline and thumb both sit at the right edge of the text area, 4 pixels in.
                graphics.drawRect(menu.x + menu.margin + menu.textWidth - 4 - 1, menu.y + 1, 4, scrollBarHeight - 1);
                graphics.setColor(13870592);
                graphics.fillRect(menu.x + menu.margin + menu.textWidth - 4 + 1, scrollThumbY, 1, scrollThumbHeight);
            }
            // Draws only visibleRows rows, starting at topRow. Every row step is rowPadding plus
            // rowGap, whatever the row's own text height.
            for (int row = 0; row < visibleRows; row++)
            {
                int item = row + topRow;
                int left = menu.x + menu.margin;
                int top = menu.y + rowPadding + row * (rowPadding + rowGap);
                selectFont(3);
                // rowOffsets shifts this row's text and icon down inside its fixed slot.
                int textY = top + rowOffsets[item];
                for (int line = 0; line < labelTexts[item].length; line++)
                {
                    drawString(graphics, labelTexts[item][line], left + iconSprites[1].width + 5, textY, 0);
                    textY += getFontHeight();
                }
                selectFont(2);
                for (int line = 0; line < dialogHints[item].length; line++)
                {
                    drawString(graphics, dialogHints[item][line], left + iconSprites[1].width + 5, textY, 0);
                    textY += getFontHeight();
                }
                // progress bar below the row's text
                graphics.setColor(3779002);
                // The outline is barWidth4 wide and 7 high; a black inner area sits 1 pixel in,
                // and a fill 2 pixels in grows to rowHeights[item].
                graphics.drawRect(left + iconSprites[1].width + 5, textY + 4, barWidth4, 7);
                graphics.setColor(0);
                graphics.fillRect(left + iconSprites[1].width + 5 + 1, textY + 5, barWidth4 - 2, 5);
                graphics.setColor(3779002);
                graphics.fillRect(left + iconSprites[1].width + 5 + 2, textY + 6, rowHeights[item], 4);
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
            menu.draw(graphics);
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
        int cursorRow = 0;
        int buttonCount = 0;
        // Sets up the outer panel first, because the margin and title height used below come from
        // it.
        menu.setup(6, panelY, 120, 110, getString(58), 0, "", 0, 0, (byte) 0, 2, false, true);
        labels = new String[8];
        for (int i = 0; i < 8; i++)
        {
            labels[i] = getString(i + 2);
        }
        selectFont(2);
        int height = backgroundImage.getHeight() + nameImage.getHeight();
        // Three font-2 rows at the bottom of the panel are reserved for the selector.
        int labelsHeight = getFontHeight() * 3;

        int listHeight = 110 - labelsHeight - (menu.margin << 1) - menu.titleHeight;
        // Centres the 55-pixel image window in the height left between the title and the selector
        // rows.
        listY = (short) (panelY + menu.margin + menu.titleHeight + ((listHeight - 55) >> 1));

        // Centres the two stacked images in the same space, so one part may extend past the
        // clipped window.
        imageY = (short) (panelY + menu.margin + menu.titleHeight + ((listHeight - height) >> 1));
        paletteCache[0] = 66;
        // Puts the logo centre near the bottom edge of the window, 2 pixels up.
        paletteCache[1] = listY + 55 - (logoSprite.height >> 1) - 2;
        cursor.init(6 + menu.margin, panelY + 110 - labelsHeight,
                       120 - (menu.margin << 1), labelsHeight,
                       getString(58), labels,
                       null, 0, false, true);
        cursor.toggleBlink();
        cursorIndex = 0;
        if (phase == 3 && phase3 != 0)
        {
            if (turn == 0)
            {
                // Turn 0 gives player 1; any other turn gives player 2. The text is wrapped to the
                // panel width in at most 3 lines.
                menu.lines = TextPanel.wrapText(getString(81) + " 1" + getString(80), menu.textWidth, 3);
            }
            else
            {
                menu.lines = TextPanel.wrapText(getString(81) + " 2" + getString(80), menu.textWidth, 3);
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
            // Slot 2 must hold a saved header whenever reroll is true, because its bytes are read
            // without a null check.
            byte[] savedSeq = loadSpriteHeader(2);
            // roll again until the choice differs enough from the saved one
            while (savedSeq[0] == cursorPos[0]
                           && (savedSeq[2] == cursorPos[2]
                                       || savedSeq[4] == cursorPos[4]))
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
            if (!checkChoice((byte) 5))
            {
                setScreenState(15);
                return;
            }
        }
    }

    private boolean checkChoice(byte phase)
    {
        // Packs slots 0 to 6 into an 11-byte record. Bytes 2, 4, 7 and 10 stay 0, and slot 7 is
        // not stored.
        recordData = new byte[11];
        recordData[0] = (byte) cursorPos[0];
        recordData[1] = (byte) cursorPos[1];
        recordData[2] = (byte)(cursorPos[1] == 0 ? 0 : 0);
        recordData[3] = (byte) cursorPos[2];
        recordData[4] = (byte)(cursorPos[2] == 0 ? 0 : 0);
        recordData[5] = (byte) cursorPos[3];
        recordData[6] = (byte) cursorPos[4];
        recordData[7] = (byte)(cursorPos[4] == 0 ? 0 : 0);
        recordData[8] = (byte) cursorPos[5];
        recordData[9] = (byte) cursorPos[6];
        boolean result = BaseCanvas.writeRecord(phase, recordData);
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
        g.drawImage(fontImage, 132 - fontImage.getWidth() >> 1, 0, 0);
        // Animation 12 is started in load step 1 and drawn at the origin.
        drawFrame(g, menuItems, 12, 0, 0, 0);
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
        int tableSize = 0;
        switch (step)
        {

        case 0:
            outputSink = new MidiPlayer(this, 1);
            outputSink.load(0, 3072, -1, 0);
            return 1;

        case 1:
            fontImage = loadImage(18435);
            menuItems = loadSprites(18433);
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
            Sprite[] menufont = new Sprite[3];

            Sprite[] rightcolumnframes = new Sprite[1];
            rightcolumnframes[0] = loadSprites(23552)[1];
            System.arraycopy(rightcolumnframes, 0, menufont, 0, rightcolumnframes.length);
            int lf = rightcolumnframes.length;

            Sprite[] leftcolumnframes = loadSprites(15361);
            System.arraycopy(leftcolumnframes, 0, menufont, lf, leftcolumnframes.length);
            lf += leftcolumnframes.length;
            // footerHeight adds up the first-sprite heights of both footer sets.
            footerHeight = leftcolumnframes[0].height;

            Sprite[] framesb = loadSprites(15362);
            System.arraycopy(framesb, 0, menufont, lf, framesb.length);
            footerHeight += framesb[0].height;

            frames = menufont;
            return 7;
        }

        case 7:
            return 8;

        case 8:
        {
            byte[] buffer = loadData(13314);
            // Both tables come from one buffer. The first read returns the offset where the second
            // table starts.
            int pos = readShortTable(digitShapesA, 5, 3, buffer, 0);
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
            // With no saved header in slot 2, a rebuild is flagged and cursorIndex starts at 3.
            rebuildPending = loadSpriteHeader(2) == null;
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
        turn = 0;
        hideHint = false;

        exitFlag = false;
        hideLetters = false;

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

        speedLevel = 1;

        paletteCache = new int[2];
        // Bonus mode is on only when record 2 already exists.
        bonusMode = BaseCanvas.readRecord(2) != null;
    }

    // ── Layout a single status row and compute its progress bar width ──────
    private void layoutRow(int rowIdx, String type, String label, int grade, int[] scores)
    {
        // Text width left after the 4-pixel inset, the icon, a 5-pixel gap and 2 pixels.
        int maxW = menu.textWidth - 4
                           - iconSprites[1].width - 5 - 2;
        barWidth4 = (short)(maxW - iconSprites[1].width);
        selectFont(3);
        String[] typewrapped = TextPanel.wrapText(type, maxW, 3);
        // Row height is built up from type lines in font 3, label lines in font 2, and 10 pixels
        // for the bar.
        itemStates[(int) rowIdx] = (short)(getFontHeight() * typewrapped.length);
        selectFont(2);
        String[] labelwrapped = TextPanel.wrapText(label, maxW, 3);
        itemStates[(int) rowIdx] += (short)(getFontHeight() * labelwrapped.length);
        labelTexts[(int) rowIdx] = new String[typewrapped.length];
        dialogHints[(int) rowIdx] = new String[labelwrapped.length];
        for (int i = 0; i < typewrapped.length; i++)
        {
            labelTexts[(int) rowIdx][i] = typewrapped[i];
        }
        for (int i = 0; i < labelwrapped.length; i++)
        {
            dialogHints[(int) rowIdx][i] = labelwrapped[i];
        }
        itemStates[(int) rowIdx] += 10;
        gradeBytes[(int) rowIdx] = 0;
        // Thresholds must be in ascending order, because counting stops at the first one not
        // reached. For example, grade 250 with {100, 200, 300} gives 2.
        for (int k = 0; k < scores.length; k++) // count the grade thresholds reached
        {
            if (grade < scores[k])
            {
                break;
            }
            gradeBytes[(int) rowIdx]++;
        }
        // Row 5 fills a third of the bar per threshold reached, plus a part from the grade as a
        // percentage of the next threshold. With a bar of 57 and grade 150 on {100, 200, 300}:
        // grade_ is 1, q4 is 75, so the fill is 19 + 75*19/100 = 33.
        if (rowIdx == 5)
        {
            byte grade_ = 0;
            for (int k = 0; k < scores.length; k++)
            {
                if (grade < scores[k])
                {
                    break;
                }
                grade_++;
            }
            if (grade_ < 3)
            {
                int q4 = grade / (scores[(int) grade_] / 100); // progress within the grade
                rowHeights[(int) rowIdx] = (short)(int)(
                    (barWidth4 - 3) * grade_ / 3 + q4 * ((barWidth4 - 3) / 3) / 100L);
            }
            else
            {
                rowHeights[(int) rowIdx] = (short)(barWidth4 - 3);
            }
        }
        else
        {
            // Other rows scale linearly against the third threshold. For example, grade 150 of 300
            // is 50%, which gives 28 pixels of a 57-pixel bar.
            rowHeights[(int) rowIdx] = (short)(int)((barWidth4 - 3) * ((long)(grade * 100) / scores[2]) / 100L);
        }
    }

    private void resetEffect(int sfxId)
    {
        outputSink.queue(0);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // setOptions — populate the option list shown in a selector screen
    // ═══════════════════════════════════════════════════════════════════════
    private void setOptions(int x, int y, String[] options, Byte[] initialSelected)
    {
        // Font 1 must be selected before the stringWidth calls below, so the centring uses the
        // option font.
        selectFont(1);
        originX = (short) x;
        originY = (short) y;
        letters = options;
        // Unboxes the Byte values. A null element would throw here.
        keySequence = new byte[initialSelected.length];
        for (int i = 0; i < initialSelected.length; i++)
        {
            keySequence[i] = initialSelected[i];
        }
        baseY2 = 0;
        hideHint = false;
        keyIndex = 0;
        // A pending answer moves the start position once, to the entry whose value equals column.
        // The flag is then cleared, so later calls start at index 0.
        if (hasPendingAnswer && keySequence != null)
        {
            for (int lk = 0; lk < keySequence.length; lk++)
            {
                if (column == keySequence[lk])
                {
                    keyIndex = (byte) lk;
                    break;
                }
            }
            hasPendingAnswer = false;
        }
        letterX = new short[options.length];
        for (int i = 0; i < options.length; i++)
        {
            letterX[i] = (short)(x + ((bgSprites[0].width - stringWidth(letters[(int) i].toUpperCase())) >> 1));
        }
        orderA = new byte[3];
        // Must run after orderA is created and keyIndex is final, because it fills the rotation
        // from them.
        updateNeighbors();
        letterY = new short[3]; // Y of the 3 visible letters
        // Half the spare height in the cell below the text; it is added between neighbouring
        // options.
        int dy = bgSprites[0].marginBottom - getFontHeight();
        dy >>= 1;
        letterY[1] = (short)(y + (bgSprites[0].height - getFontHeight() >> 1)); // centre
        // For example, cell height 30, font height 10 and marginBottom 16 give dy 3, so slot 1 is
        // at y+10, slot 0 at y+36, slot 2 at y-16, and highScore is 13.
        letterY[0] = (short)(letterY[1] + (getFontHeight() + dy << 1)); // below
        letterY[2] = (short)(letterY[1] - (getFontHeight() + dy << 1)); // above
        highScore = (short)(getFontHeight() + dy); // half-step for selector scroll
        startAnimation(8, 20480, 1);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // updateInput — poll key state and advance the option-selector scroll
    // ═══════════════════════════════════════════════════════════════════════
    private boolean updateInput()
    {
        // inputHeld is true while animation 8 is still running. It keeps an exit waiting until the
        // animation finishes.
        inputHeld = updateAnimation(8, frameTime());
        if (showOverlay)
        {
            showOverlay = updateAnimation(20, 200);
        }

        if (!inputHeld && hideHint)
        {
            startAnimation(8, 20480, 0);
        }

        // Returns false only once an exit or confirm has finished: animation done, no scroll in
        // progress, overlay finished. Callers treat false as the selector ending.
        if (!inputHeld && exitFlag && !hideHint && !showOverlay)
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

        if (!hideHint)
        {
            if (backPressed)
            {
                reset();
                // Back exits everywhere except state 0, and except state 3 when phase3 is not 1.
                if (counter2 != 0 && (counter2 != 3 || phase3 == 1))
                {
                    stopAll();
                    startAnimation(8, 20480, 0);
                    exitFlag = true;
                    hideLetters = true;
                }
            }
            else if (actionPressed)
            {
                reset();
                startAnimation(20, 20481, 0);
                showOverlay = true;
                exitFlag = true;
            }
            else if (isKeyPressed((byte) 1) || isKeyPressed((byte) 18))
            {
                reset();
                // Moving up from the first option wraps to the last one. The scroll flag is still
                // set just below for the wrap.
                if (keyIndex > 0)
                {
                    hideHint = true;
                    keyIndex--;
                }
                else
                {
                    keyIndex = (byte)(letters.length - 1);
                }
                direction = 1;
                scrolled = true;
            }
            else if (isKeyPressed((byte) 6) || isKeyPressed((byte) 24))
            {
                reset();
                if (1 + keyIndex < letters.length)
                {
                    hideHint = true;
                    keyIndex++;
                }
                else
                {
                    keyIndex = 0;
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
            hideHint = true;
            startAnimation(8, 20480, 0);
        }

        if (hideHint)
        {
            // Each call moves a quarter of the spacing, rounded down. With highScore 12, four
            // steps of 6 reach 24 and finish the slide.
            baseY2 += direction * (highScore << 1) / 4;
            if (absValue(baseY2) >= highScore << 1)
            {
                baseY2 = 0;
                hideHint = false;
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
        // letterX matches the new width.
        letters[0] = newLabel;
        selectFont(1);
        letterX[0] = (short)(originX + (bgSprites[0].width
                                                - stringWidth(letters[0].toUpperCase()) >> 1));
    }

    // ═══════════════════════════════════════════════════════════════════════
    // updateNeighbors — refresh the 3-letter rotation buffer
    // ═══════════════════════════════════════════════════════════════════════
    private void updateNeighbors()
    {
        // Neighbours wrap around the list. For example, 5 options with keyIndex 0 give orderA {1,
        // 0, 4}.
        int prev = keyIndex - 1; // 'prev' letter is one before the current keyIndex
        if (prev < 0)
        {
            prev = letters.length - 1;
        }
        orderA[2] = (byte) prev;

        orderA[1] = keyIndex; // the keyIndex represents the current letter that is highlighted

        int next = keyIndex + 1; // 'next' letter is one after the current keyIndex
        if (next >= letters.length)
        {
            next = 0;
        }
        orderA[0] = (byte) next;
    }
}
