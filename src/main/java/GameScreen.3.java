/*
 * Draws the game screen chosen by a state number, keeps a text panel and footer captions, and
 * builds recoloured sprite frame arrays from stored resources. paint switches on screenState, and
 * states 19 and 20 drop into a progress-bar loading view. buildFrames fills one Sprite array
 * through fillFrames, loadFrameSet and loadAltFrameSet; the last two shift colours in HSL space
 * before sprites are created. The static tables digitShapesA and colorTable must be filled before
 * frames are built, and random must be set before the random helpers run. Other helpers read and
 * write big-endian integers, save a zeroed record and format numbers with commas.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Tables {
    public static GameScreen instance;
    /**
     * Selects which branch of paint draws the screen.
     */
    private int screenState;
    private int counter;
    /**
     * Loading progress; the bar fill is barWidth2 * initStep * 11 / 100 pixels wide, so step 9
     * fills 99 percent.
     */
    private int initStep;
    private static short[][] digitShapesA;
    private static short[][] colorTable;
    private String headline;
    private String middleText;
    private String rightText;
    private String title;
    private int lastState;
    private boolean hasText = false;
    private boolean keepOpen;
    private int middleX;
    private int rightX;
    private int leftX;
    private int index;
    private static Sprite[] frames;
    private int footerHeight;
    private TextPanel menu;
    private static Sprite popup;
    private Image logo;
    private static Sprite banner;
    private static Sprite[] progressFrames;
    private short barWidth2;
    private short barHeight;
    private static Random random;
    /**
     * While true, paint draws nothing at all.
     */
    private boolean frameReady;
    private boolean canRetry;
    private int attempts;
    public boolean skipStateUpdate;
    /**
     * In state 12 a value of 1 draws drawScreen2 and 2 draws paintFrame; the loading view draws
     * the footer only at 2.
     */
    private static int frameCounter;
    public boolean actionPressed;
    public boolean backPressed;
    private static int frameCounter2 = 0;
    private static boolean firstRun = true;
    private int auxValue;

    /**
     * Every branch treats the screen as 132 by 176 pixels; states 19 and 20 leave the switch for
     * the loading view below, and unlisted states draw nothing.
     */
    public final void paint(Graphics graphics) {

        if (!frameReady) {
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
                menu.draw(graphics);
                return;
    
            case 20: // '\024'
                // State 20 clears and centres the popup only when canRetry is set, but the
                // progress bar is drawn either way.
                if (canRetry) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    // Centring uses (132 - width) >> 1, so a 100-pixel-wide popup lands at x 16.
                    popup.draw(graphics, (132 - popup.width) >> 1, (176 - popup.height) >> 1, 0);
                }
                break;
    
            case 22: // '\026'
                graphics.setColor(0);
                graphics.fillRect(0, 0, 132, 176);
                popup.draw(graphics, (132 - popup.width) >> 1, (176 - popup.height) >> 1, 0);
                return;
    
            case 23: // '\027'
                graphics.setColor(0);
                graphics.fillRect(0, 0, 132, 176);
                banner.draw(graphics, (132 - banner.width) >> 1, (176 - banner.height) >> 1, 0);
                return;
    
            case 27: // '\033'
                drawBackdrop(graphics);
                menu.draw(graphics);
                drawOverlay(graphics, false);
                return;
    
            case 3: // '\003'
                drawBackdrop(graphics);
                drawScreen(graphics);
                drawOverlay(graphics, false);
                return;
    
            case 0: // '\0'
                drawScreen2(graphics);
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
                // frameCounter picks the backdrop before the menu and footer.
                if (menu.overlay) {
                    if (lastState == 20 || lastState == 19) {
                        graphics.setClip(0, 0, 132, 176);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 132, 176);
                        menu.draw(graphics);
                        return;
                    }
                    if (frameCounter == 1)
                        drawScreen2(graphics);
                    else
                    if (frameCounter == 2)
                        paintFrame(graphics);
                }
                menu.draw(graphics);
                drawOverlay(graphics, false);
                return;
    
            case 24: // '\030'
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(0);
                graphics.drawRect(0, 0, 132, 176);
                return;
            }
            System.out.println((new StringBuffer()).append("loading res: ").append(initStep).toString());
            int i;
            // The bar sits 2 pixels below the menu's middle, or 4 pixels below a centred popup:
            // popup height 100 gives 176 - 38 + 4 = 142.
            if (popup == null) {
                i = menu.top + (menu.height >> 1) + 2;
                menu.draw(graphics);
            } else {
                i = 176 - ((176 - popup.height) >> 1) + 4;
            }
            graphics.setClip(0, 0, 132, 176);
            // Frame 0 draws the empty bar, then the clip narrows to the progress fraction so frame
            // 1 shows only the filled part; barWidth2 80 and initStep 5 give a 44-pixel fill
            // starting at x 26.
            drawFrame(graphics, progressFrames, 2048, 0, 66, i, 0);
            graphics.setClip(66 - (barWidth2 >> 1), i, (barWidth2 * (initStep * 11)) / 100, barHeight);
            drawFrame(graphics, progressFrames, 2048, 1, 66, i, 0);
            // The full clip is restored so the footer and later drawing are not cut off.
            graphics.setClip(0, 0, 132, 176);
            if (popup == null && frames != null && frameCounter == 2)
                drawFrame(graphics, frames, 15360, 0, 0, 176 - footerHeight, 0);
        }
    }

    /**
     * Reuses an existing panel and reconfigures it only for states 19 and 20, the states whose
     * loading view draws the menu; any other state leaves the panel as it was.
     */
    private void setupMenu(int state) {
        menu = menu != null ? menu : new TextPanel();

        if (state == 19) {
        menu.configure(11, 105, 109, 44, getFont(1), 1, 0, (byte)0,2, false, true);
        }
        else if (state == 20) {
          	menu.configure(13, 63, 106, 50, getFont(1), 1, 0, (byte)0,2, false, true);
        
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
    public final void setText(String headline, String middle, String right, boolean keepOnScreen) {
        selectFont(3);
        if (headline != null) {
            this.headline = headline;
            // leftX is set only for a non-null headline; a null headline becomes an empty string
            // and keeps the old leftX.
            leftX = 1;
        } else {
            this.headline = "";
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
        index = (176 - fontHeight()) - 1;
    }

    /**
     * Returns null when the record is missing; otherwise packs bytes 0 to 9 into eight, summing
     * pairs 1+2, 3+4 and 6+7 with byte wrap-around (100 + 100 becomes -56) and leaving byte 7
     * zero.
     */
    private byte[] loadSpriteHeader(int id) {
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
     * The array holds 48 slots when previousState is 1 and 51 otherwise; loadFrameSet fills slots
     * 0-1, fillFrames slots 2 to 20 or 21, and loadAltFrameSet the rest up to the last index.
     */
    private Sprite[] buildFrames(byte previousState, byte id, byte st2Id, byte freshState,
                                       byte rstId, byte animFrame, int variant) {
        Sprite[] frames = new Sprite[previousState != 1 ? 51 : 48];
        fillFrames(frames, previousState, animFrame, variant);
        loadFrameSet(frames, previousState, id, st2Id);
        loadAltFrameSet(frames, previousState, freshState, rstId);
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
     * The collection base is 0x2400 for state 1 and 0x2800 otherwise, offset by id.
     */
    private void fillFrames(Sprite[] frames, int state, int id, int anim) {

        Sprite[] data;
        int collection;
        int fineIdx;
        if (state == 1) {
            collection = 0x2400;
            fineIdx = 20;
        } else {
            collection = 0x2800;
            fineIdx = 21;
        }
        data = loadSprites(collection + id);
        copyRange(data, 3, frames, 4, fineIdx);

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

    private void loadFrameSet(Sprite[] frames, int state, int mode, int variant) {

        // Row variant gives the hue shift in degrees and the saturation and lightness shifts in
        // percent, as adjustColors reads them.
        short[] hsl = digitShapesA[variant];
        short v1 = hsl[0];
        short v2 = hsl[1];
        short v3 = hsl[2];

        int target;
        int source;
        // The resource read from base + 4 + mode is recoloured and turned into sprites registered
        // under base + mode.
        target = (state != 1 ? 0x2000 : 0x1c00) + mode;
        source = (state == 1 ? 0x1c04 : 0x2004) + mode;
        byte[] data = loadResource(source);

        adjustColors(data, 4, v1, v2, v3);
        stretchContrast(data, 3, data.length - 4, 0, 0, 0);
        // updateChecksum runs after every byte edit and before createSprites uses the data.
        updateChecksum(data);
        Sprite[] sprites = createSprites(target, data);
        copyRange(sprites, 0, frames, 0, 1);
    }

    private void loadAltFrameSet(Sprite[] frames, int state, int shape, int variant) {

        int from;
        int to;
        if (state == 1) {
            from = 21;
            to = 47;
        } else {
            from = 22;
            to = 50;
        }

        // Five colour rows exist per state: state 1, variant 2 reads row 7; values 4 and 5 become
        // stretchContrast's lower and upper bounds.
        short[] hsl = colorTable[state * 5 + variant];

        short v1 = hsl[0];
        short v2 = hsl[1];
        short v3 = hsl[2];
        short v4 = hsl[3];
        short v5 = hsl[4];

        int target;
        int source;
        int baseOffset;

        source = (state == 1 ? 0x2c03 : 0x3003) + shape;
        target = (state == 1 ? 0x2c00 : 0x3000) + shape;
        // adjustColors stops at data.length - 55, and the contrast stretch covers bytes 3 up to
        // that same limit.
        baseOffset = 55;
        byte[] data = loadResource(source);
        adjustColors(data, baseOffset, v1, v2, v3);
        stretchContrast(data, 3, data.length - baseOffset, v4, v5, 0);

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
    private void adjustColors(byte[] data, int bppOffset, int hueDelta,
                                           int satDelta, int lumDelta) {

        // Walks RGB triples from index 3 while q stays at or below data.length - bppOffset;
        // channels are scaled by 256, and a full hue turn is 65536, so 10922 is one sixth.
        for (int q = 3 ; q <= data.length - bppOffset; q+=3) {
            byte[] rgb = {data[q], data[q + 1], data[q + 2]};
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
                    hsl[1] += ((65536L - hsl[1]) * (long)satDelta) / 100L;
                if (lumDelta < 0)
                    hsl[2] = (hsl[2] * (long)(100 + lumDelta)) / 100L;
                else
                    hsl[2] += ((65536L - hsl[2]) * (long)lumDelta) / 100L;
    
                long hue2 = hsl[0];
                sat = hsl[1];
                lum = hsl[2];
    
                // Converts back to RGB: upper is the HSL q term and sat is reused for p = 2 * lum
                // - q; unchanged red gives upper 65280 and p 0.
                long upper = lum < 32768L ? (lum * (sat + 0x10000L)) >> 16 : lum + sat - ((lum * sat) >> 16);
                sat = ((0x20000L * lum) >> 16) - upper;
                lum = upper;
    
                long rgb2[] = new long[3];
                // Red, green and blue sample the hue a third of a turn apart, wrapped into 0 to
                // 65536.
                rgb2[0] = hue2 + 21845L;
                rgb2[1] = hue2;
                rgb2[2] = hue2 - 21845L;
    
                for (int i = 0; i < 3; i++) {
                    if (rgb2[i] < 0L)
                        rgb2[i] += 0x10000L;
                    else
                    if (rgb2[i] > 0x10000L)
                        rgb2[i] -= 0x10000L;
                }
    
                byte rgb3[] = new byte[3];
                for (int i = 0; i < 3; i++) {
                    // Piecewise ramp: rising through the first sixth, upper until one half,
                    // falling until two thirds, then lower; red's channels come out as 65280, 0
                    // and 0.
                    if (rgb2[i] < 10922L)
                        rgb2[i] = sat + (((lum - sat) * (6L * rgb2[i])) >> 16);
                    else
                    if (rgb2[i] < 32768L)
                        rgb2[i] = lum;
                    else
                    if (rgb2[i] < 43690L)
                        rgb2[i] = sat + (((lum - sat) * (6L * (43690L - rgb2[i]))) >> 16);
                    else
                        rgb2[i] = sat;
                    // Shifting right by 8 brings each channel back to 0 to 255, so red is restored
                    // as 255,0,0.
                    rgb3[i] = (byte)(rgb2[i] >> 8);
                }
    
                rgb = rgb3;
                data[q] = rgb[0];
                data[q + 1] = rgb[1];
                data[q + 2] = rgb[2];
                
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
        for (int var = 3; var < length; var++) {
            
            if ((v = data[var] & 255) <= lo)
                data[var] = 0;
            else
                if (v >= hi)
                    data[var] = (byte)0xFF;
                else
                    data[var] = (byte)((255 * (v - lo)) / range);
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

    private void saveState() {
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
                drawFrameAt(g, frames, 19, 0, 176 - footerHeight, 0);
            } else {
                drawFrame(g, frames, 15360, 0, 0, 176 - footerHeight, 0);
            }
    
            // skipStateUpdate hides the captions while the footer graphic is still drawn; font 3
            // matches what setText measured.
            if (!skipStateUpdate) {
                selectFont(3);
                drawText(g, headline, leftX, index, 0);
                drawText(g, middleText, middleX, index, 0);
                drawText(g, rightText, rightX, index, 0);
            }
        }
    }

    private void handleKey2(int keyCode) {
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
     * Also restores the static firstRun and frameCounter2, which are shared by all instances.
     */
    private void reset() {
        actionPressed = false;
        backPressed = false;
        resetInput();
        firstRun = true;
        frameCounter2 = 0;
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

}
