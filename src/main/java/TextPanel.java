import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A framed box with an optional title and a wrapped body text. A pop-up panel grows open from its
 * centre when set up or shown again and shrinks closed on hide; other panels appear and go at
 * once. A body taller than the box scrolls with the up and down keys, or, for a panel set up with
 * a scroll speed, moves through the box by itself. Lines starting with '@' are value lines, drawn
 * in font 3 without the '@'. frameSprites must be loaded before a framed panel is set up.
 */
public final class TextPanel {

    private static final int STEPS = 6;
    public static Sprite[] frameSprites;
    /**
     * The rectangle drawn now; it differs from the set-up one while a pop-up grows or shrinks, and
     * callers may animate it themselves.
     */
    public short x;
    public short y;
    public short width;
    public short height;
    /**
     * Top edge given to setup.
     */
    public int top;
    private int left;
    private int fullWidth;
    private int fullHeight;
    /**
     * Inner padding on every side: the frame corner width, or 2 without a frame.
     */
    public int margin;
    public int headerOffset;
    /**
     * Height of a title line (font 3); the title starts headerOffset below top.
     */
    public int lineHeight;
    public int titleHeight;
    /**
     * Top of the body area, below the title; innerHeight and textWidth are its size.
     */
    public int innerTop;
    public int innerHeight;
    public int textWidth;
    public String[] titleLines;
    public String[] lines;
    /**
     * Body lines the keys can scroll through; offset is the first line shown.
     */
    public int lineCount;
    public int offset;
    /**
     * How far below innerTop the body is drawn. A moving body changes it each update; a negative
     * box height puts the body out of sight.
     */
    public short bodyOffset;
    public boolean isOpening;
    public boolean isClosing;
    /**
     * True while the body moves by itself; ready once the panel is open and its body still.
     */
    public boolean scrolling;
    public boolean ready;
    /**
     * True when the body is taller than its area.
     */
    public boolean showArrows;
    /**
     * A pop-up: it grows open and shrinks closed, so the backdrop behind it is redrawn.
     */
    public boolean overlay;
    private String title;
    private String text;
    private int align;
    private int speed;
    private byte direction;
    private int font;
    private boolean framed;
    private boolean open;
    private boolean hidden;
    private int step;
    private int rowHeight;
    private String closeLeft;
    private String closeRight;

    public final void setup(int x, int y, int width, int height, String text, int align, int speed, byte direction, int font, boolean overlay, boolean framed) {
        this.setup(x, y, width, height, null, 0, text, align, speed, direction, font, overlay, framed);
    }

    /**
     * titleStyle is 0 on full-page panels and 1 on pop-ups, and both are drawn alike. align 1
     * centres the body lines and 0 puts them on the left. speed is how many pixels per update
     * the body moves by itself, in the direction given by the sign of direction (-1 up, in from
     * below); 0 leaves it to the keys. font is the body font. overlay makes a pop-up that opens
     * and closes with the growing box over a backdrop the caller redraws; framed draws the
     * frame.
     */
    public final void setup(int x, int y, int width, int height, String title, int titleStyle, String text, int align, int speed, byte direction, int font, boolean overlay, boolean framed) {
        this.left = x;
        this.top = y;
        this.fullWidth = width;
        this.fullHeight = height;
        this.title = title;
        this.text = text;
        this.align = align;
        this.speed = speed;
        this.direction = direction;
        this.font = font;
        this.overlay = overlay;
        this.framed = framed;
        this.hidden = false;
        // A set-up always starts the panel afresh, so a pop-up grows again from nothing.
        this.open = false;
        this.reopen();
        this.refresh();
    }

    /**
     * Replaces the body and, when title is not null, the title, then shows the text from its
     * start. A closed or closing panel opens again.
     */
    public final void setText(String text, String title) {
        this.text = text;
        if (title != null) {
            this.title = title;
        }
        this.hidden = false;
        if (!this.open || this.isClosing || !this.overlay) {
            this.reopen();
        }
        this.refresh();
    }

    /**
     * Sets the footer captions at once; null leaves a caption empty.
     */
    public final void setSoftKeys(String left, String right) {
        GameScreen.instance.setText(left, null, right, false);
    }

    /**
     * Closes the panel, with the shrinking box for a pop-up. The captions are set once it has
     * gone.
     */
    public final void hide(String left, String right) {
        this.closeLeft = left;
        this.closeRight = right;
        this.isOpening = false;
        if (this.overlay && this.open) {
            this.isClosing = true;
        } else {
            this.open = false;
            this.isClosing = false;
            GameScreen.instance.setText(left, null, right, false);
        }
    }

    /**
     * Hidden suppresses painting only; the next setText or setup shows the panel again.
     */
    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Lays the current text out again and shows it from its start: a moving body starts just
     * outside the box, on the side it comes in from.
     */
    public final void refresh() {
        this.layout();
        this.offset = 0;
        this.scrolling = this.speed != 0 && this.direction != 0;
        if (!this.scrolling) {
            this.bodyOffset = 0;
        } else if (this.direction < 0) {
            this.bodyOffset = (short)this.innerHeight;
        } else {
            this.bodyOffset = (short)(-this.lineCount * this.rowHeight);
        }
        this.ready = this.open && !this.isOpening && !this.isClosing && !this.scrolling;
    }

    /**
     * Moves a moving body on by one page: one coming in is put in place, one already in place
     * jumps a box height further. Reaching the end stops it.
     */
    public final void advance() {
        int next = this.bodyOffset * this.direction < 0 ? 0 : this.bodyOffset + this.direction * this.innerHeight;
        if (next * this.direction >= this.scrollEnd() * this.direction) {
            this.finish();
        } else {
            this.bodyOffset = (short)next;
        }
    }

    /**
     * Puts a moving body at its end position at once.
     */
    public final void finish() {
        this.bodyOffset = (short)this.scrollEnd();
        this.scrolling = false;
        this.ready = this.open && !this.isOpening && !this.isClosing;
    }

    /**
     * Steps the box animation, then the moving body, or scrolls a body taller than the box with
     * the up and down keys. Returns false once the panel is closed.
     */
    public final boolean update() {
        if (!this.open) {
            return false;
        }
        if (this.isOpening) {
            if (++this.step >= STEPS) {
                this.step = STEPS;
                this.isOpening = false;
            }
            this.place();
            GameScreen.instance.requestRepaint();
        } else if (this.isClosing) {
            if (--this.step <= 0) {
                this.step = 0;
                this.isClosing = false;
                this.open = false;
                GameScreen.instance.setText(this.closeLeft, null, this.closeRight, false);
            }
            this.place();
            GameScreen.instance.requestRepaint();
        } else if (this.scrolling) {
            this.bodyOffset = (short)(this.bodyOffset + this.speed * this.direction);
            if (this.bodyOffset * this.direction >= this.scrollEnd() * this.direction) {
                this.finish();
            }
            GameScreen.instance.requestRepaint();
        } else if (this.speed == 0 && this.showArrows) {
            switch (GameScreen.instance.getKeyState()) {

                case 262144:
                case 2: {
                    if (this.offset > 0) {
                        --this.offset;
                        GameScreen.instance.requestRepaint();
                    }
                    break;
                }
                case 16777216:
                case 64: {
                    if (this.offset + this.innerHeight / this.rowHeight < this.lineCount) {
                        ++this.offset;
                        GameScreen.instance.requestRepaint();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        this.ready = this.open && !this.isOpening && !this.isClosing && !this.scrolling;
        return this.open;
    }

    /**
     * Draws the frame at the current rectangle; the title and the body only once the box has
     * stopped growing or shrinking. The body is cut to the inner area of the current rectangle
     * and drawn bodyOffset pixels below innerTop, from line offset on.
     */
    public final void paint(Graphics g) {
        if (!this.open || this.hidden) {
            return;
        }
        GameScreen screen = GameScreen.instance;
        if (this.framed) {
            this.drawBox(g);
        }
        if (!this.isOpening && !this.isClosing) {
            int inner = this.width - (this.margin << 1);
            if (this.titleLines != null) {
                screen.selectFont(3);
                g.setClip(this.x, this.y, this.width, this.height);
                for (int i = 0; i < this.titleLines.length; ++i) {
                    screen.drawText(g, this.titleLines[i], this.x + (this.width - screen.textWidth(this.titleLines[i]) >> 1), this.top + this.headerOffset + i * this.lineHeight, 0);
                }
            }
            int clipTop = this.y + this.margin + this.titleHeight;
            int clipHeight = this.height - (this.margin << 1) - this.titleHeight;
            if (inner > 0 && clipHeight > 0) {
                g.setClip(this.x + this.margin, clipTop, inner, clipHeight);
                int lineY = this.innerTop + this.bodyOffset;
                for (int i = this.offset; i < this.lines.length && lineY < clipTop + clipHeight; ++i) {
                    String line = this.lines[i];
                    boolean value = line.length() > 0 && line.charAt(0) == '@';
                    if (value) {
                        line = line.substring(1);
                    }
                    screen.selectFont(value ? 3 : this.font);
                    int lineX = this.x + this.margin;
                    if (this.align == 1) {
                        lineX += inner - screen.textWidth(line) >> 1;
                    }
                    screen.drawText(g, line, lineX, lineY, 0);
                    lineY += this.rowHeight;
                }
            }
            g.setClip(0, 0, 132, 176);
            // The arrows sit above and below the body, centred, while lines are hidden that way.
            if (this.showArrows && this.speed == 0) {
                if (this.offset > 0) {
                    GameScreen.cornerSprites[0].draw(g, this.x + (this.width >> 1), this.innerTop - GameScreen.cornerSprites[0].height - 1, 0);
                }
                if (this.offset + this.innerHeight / this.rowHeight < this.lineCount) {
                    GameScreen.cornerSprites[1].draw(g, this.x + (this.width >> 1), this.innerTop + this.innerHeight + 1, 0);
                }
            }
        }
        // Resets the clip to the full 132x176 area for later drawing.
        g.setClip(0, 0, 132, 176);
    }

    /**
     * Splits text at '\n' and wraps each part at spaces to maxWidth pixels in the current font;
     * a word wider than that is cut between characters. An empty part gives an empty line. At
     * most maxLines lines are returned, or all of them when maxLines is 0.
     */
    public static String[] wrapText(String text, int maxWidth, int maxLines) {
        BaseCanvas canvas = GameScreen.instance;
        Vector rows = new Vector();
        int start = 0;
        while (maxLines <= 0 || rows.size() < maxLines) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int lineStart = start;
            do {
                int lineEnd = end;
                // Words are dropped from the end until the rest fits; a first word that does not
                // fit loses characters instead.
                while (lineEnd > lineStart + 1 && canvas.textWidth(text.substring(lineStart, lineEnd)) > maxWidth) {
                    int space = text.lastIndexOf(' ', lineEnd - 1);
                    lineEnd = space > lineStart ? space : lineEnd - 1;
                }
                rows.addElement(text.substring(lineStart, lineEnd));
                lineStart = lineEnd;
                while (lineStart < end && text.charAt(lineStart) == ' ') {
                    ++lineStart;
                }
            } while (lineStart < end && (maxLines <= 0 || rows.size() < maxLines));
            if (end == text.length()) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    /**
     * Wraps the body (value lines in font 3, the others in the body font) and then the title in
     * font 3, which stays selected, and works out the inner area below the title.
     */
    private void layout() {
        GameScreen screen = GameScreen.instance;
        this.margin = this.framed ? frameSprites[0].width : 2;
        this.headerOffset = this.margin;
        this.textWidth = this.fullWidth - (this.margin << 1);
        Vector rows = new Vector();
        boolean values = false;
        int start = 0;
        while (true) {
            int end = this.text.indexOf('\n', start);
            String part = end < 0 ? this.text.substring(start) : this.text.substring(start, end);
            boolean value = part.length() > 0 && part.charAt(0) == '@';
            screen.selectFont(value ? 3 : this.font);
            String[] wrapped = wrapText(value ? part.substring(1) : part, this.textWidth, 0);
            for (int i = 0; i < wrapped.length; ++i) {
                rows.addElement(value ? "@" + wrapped[i] : wrapped[i]);
            }
            values |= value;
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        this.lines = new String[rows.size()];
        rows.copyInto(this.lines);
        this.lineCount = this.lines.length;
        this.rowHeight = screen.fontHeight();
        screen.selectFont(3);
        this.lineHeight = screen.fontHeight();
        // Value lines are in font 3, so a body with any of them steps by the taller font.
        if (values && this.lineHeight > this.rowHeight) {
            this.rowHeight = this.lineHeight;
        }
        if (this.title != null) {
            this.titleLines = wrapText(this.title, this.textWidth, 0);
            // Three pixels separate the title from the body.
            this.titleHeight = this.titleLines.length * this.lineHeight + 3;
        } else {
            this.titleLines = null;
            this.titleHeight = 0;
        }
        this.innerTop = this.top + this.margin + this.titleHeight;
        this.innerHeight = this.fullHeight - (this.margin << 1) - this.titleHeight;
        this.showArrows = this.lineCount * this.rowHeight > this.innerHeight;
    }

    /**
     * Opens the panel: a pop-up grows from where its box is (from nothing when closed), any
     * other panel takes its full rectangle.
     */
    private void reopen() {
        if (!this.overlay) {
            this.step = STEPS;
        } else if (!this.open) {
            this.step = 0;
        }
        this.isOpening = this.step < STEPS;
        this.isClosing = false;
        this.open = true;
        this.place();
    }

    /**
     * Sets the current rectangle for the animation step, centred on the full one.
     */
    private void place() {
        int w = this.fullWidth * this.step / STEPS;
        int h = this.fullHeight * this.step / STEPS;
        this.x = (short)(this.left + (this.fullWidth - w >> 1));
        this.y = (short)(this.top + (this.fullHeight - h >> 1));
        this.width = (short)w;
        this.height = (short)h;
    }

    /**
     * Where a moving body stops: in place when it fits; when it is taller than the box and moves
     * up, with its last line at the bottom.
     */
    private int scrollEnd() {
        int over = this.lineCount * this.rowHeight - this.innerHeight;
        return this.direction < 0 && over > 0 ? -over : 0;
    }

    /**
     * Draws frameSprites as a 3 by 3 frame in reading order (corners 0, 2, 6 and 8; edges 1, 3, 5
     * and 7 and the centre 4 tiled) over the current rectangle.
     */
    private void drawBox(Graphics g) {
        Sprite[] f = frameSprites;
        int cornerW = f[0].width;
        int cornerH = f[0].height;
        int right = this.x + this.width;
        int bottom = this.y + this.height;
        tile(g, f[4], this.x + cornerW, this.y + cornerH, this.width - (cornerW << 1), this.height - (cornerH << 1));
        tile(g, f[1], this.x + cornerW, this.y, this.width - (cornerW << 1), cornerH);
        tile(g, f[7], this.x + cornerW, bottom - cornerH, this.width - (cornerW << 1), cornerH);
        tile(g, f[3], this.x, this.y + cornerH, cornerW, this.height - (cornerH << 1));
        tile(g, f[5], right - cornerW, this.y + cornerH, cornerW, this.height - (cornerH << 1));
        if (this.width > 0 && this.height > 0) {
            g.setClip(this.x, this.y, this.width, this.height);
            f[0].draw(g, this.x - f[0].x, this.y - f[0].y, 0);
            f[2].draw(g, right - cornerW - f[2].x, this.y - f[2].y, 0);
            f[6].draw(g, this.x - f[6].x, bottom - cornerH - f[6].y, 0);
            f[8].draw(g, right - cornerW - f[8].x, bottom - cornerH - f[8].y, 0);
        }
        g.setClip(0, 0, 132, 176);
    }

    /**
     * Repeats a sprite over a rectangle, cut to it.
     */
    private static void tile(Graphics g, Sprite s, int left, int top, int width, int height) {
        if (width <= 0 || height <= 0 || s.width <= 0 || s.height <= 0) {
            return;
        }
        g.setClip(left, top, width, height);
        for (int ty = top; ty < top + height; ty += s.height) {
            for (int tx = left; tx < left + width; tx += s.width) {
                s.draw(g, tx - s.x, ty - s.y, 0);
            }
        }
    }
}
