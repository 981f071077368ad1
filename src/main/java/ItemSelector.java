/*
 * Lays out and draws a vertical list of text items centred in a box, with a highlight sprite
 * behind the selected row and a value per item returned by currentValue. init must run first,
 * after the static sprites array is filled, because it measures rows with font 2 and places the
 * highlight using sprites[2]. handleKey moves the selection and the window of visible rows, then
 * recomputes the highlight and marker positions that paint reads. When not all items fit, paint
 * shows up and down arrows whose visibility toggleBlink flips.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemSelector {
    
    private short left;
    private short top;
    private short width;
    private short height;
    private short[] itemX;
    private String[] items;
    private byte[] values;
    public byte selected;
    private byte firstVisible;
    private byte gap;
    private short firstY;
    private byte visibleCount;
    private boolean scrollable;
    private int rowHeight;
    private short[] arrowPoints;
    private short[] markerPositions;
    private short highlightY;
    private boolean showArrows;
    private boolean withMarkers;
    private boolean blinkState;
    public static Sprite[] sprites;

    public final void init(int left, int top, int width, int height, String label, String[] items, byte[] values, int gap, boolean showArrows, boolean withMarkers) {
        this.left = (short)left;
        this.top = (short)top;
        this.width = (short)width;
        this.height = (short)height;
        this.items = items;
        this.values = values;
        this.selected = 0;
        this.itemX = new short[items.length];
        this.firstVisible = 0;
        this.gap = (byte)gap;
        GameScreen.instance.selectFont(2);
        // Rows are spaced by font height plus gap; with a 14 px font and gap 4, rowHeight is 18.
        this.rowHeight = GameScreen.instance.fontHeight() + gap;
        this.showArrows = showArrows;
        this.withMarkers = withMarkers;
        if (withMarkers) {
            this.markerPositions = new short[3];
        }
        GameScreen.instance.selectFont(2);
        int visibleRows = height / this.rowHeight;
        if (visibleRows < items.length) {
            this.scrollable = true;
            // Room for the arrow sprites above and below plus 4 px is taken off first; with 8 px
            // arrows and height 100, (100 - 16 - 4) / 18 gives 4 visible rows.
            this.visibleCount = (byte)((height - (GameScreen.cornerSprites[0].height << 1) - 4) / this.rowHeight);
            this.blinkState = true;
            // The block of rows, whose height leaves out the last gap, is centred vertically; 4
            // rows of 18 give 68, so firstY is top + 16.
            this.firstY = (short)(top + (height - (this.visibleCount * this.rowHeight - this.gap) >> 1));
            this.arrowPoints = new short[3];
            this.arrowPoints[0] = (short)(left + (width >> 1));
            // The arrows sit halfway through the margin above the first row and the same distance
            // below the last row.
            this.arrowPoints[1] = (short)(top + ((this.firstY - top) >> 1));
            this.arrowPoints[2] = (short)(this.firstY + ((this.firstY - top) >> 1) + (this.visibleCount * this.rowHeight - this.gap));
        } else {
            this.scrollable = false;
            this.visibleCount = (byte)items.length;
            this.firstY = (short)(top + (height - (this.visibleCount * this.rowHeight - this.gap) >> 1));
        }
        for (int i = 0; i < items.length; ++i) {
            // Each item is centred horizontally once here; a 60 px item in a 120 px box starts at
            // left + 29.
            this.itemX[i] = (short)(left + (width - GameScreen.instance.textWidth(this.items[i]) >> 1) - 1);
        }
        this.highlightY = (short)(firstY - (sprites[2].height - this.rowHeight >> 1));
    }

    public final void setItem(int index, String value) {
        this.items[index] = value;
        GameScreen.instance.selectFont(2);
        this.itemX[index] = (short)(left + (width - GameScreen.instance.textWidth(this.items[index]) >> 1) - 1);
    }

    public final void handleKey() {
        switch (GameScreen.instance.getKeyState()) {

            case 262144:
            case 2: {
                if (this.selected > 0) {
                    --this.selected;
                    if (this.selected < this.firstVisible) {
                        --this.firstVisible;
                    }
                } else {
                    // Moving up from the first item wraps to the last and scrolls to the final
                    // page; with 6 items and 4 visible, firstVisible becomes 2.
                    this.selected = (byte)(this.items.length - 1);
                    this.firstVisible = (byte)(this.items.length - this.visibleCount);
                }
                // The key stays set while it is held; a step takes one press (or repeat).
                GameScreen.instance.resetKeys();
                GameScreen.instance.requestRepaint();
                break;
            }
            case 16777216:
            case 64: {
                if (this.selected + 1 < this.items.length) {
                    ++this.selected;
                    // Once the window already shows the last page it stays pinned there; otherwise
                    // it scrolls by one when the selection passes its bottom row, so with 6 items,
                    // 4 visible, firstVisible 0 and selected 3, a step down gives selected 4 and
                    // firstVisible 1.
                    if (this.firstVisible + 1 > this.items.length - this.visibleCount) {
                        this.firstVisible = (byte)(this.items.length - this.visibleCount);
                    } else if (this.selected > this.firstVisible + this.visibleCount - 1) {
                        ++this.firstVisible;
                    }
                } else {
                    // Moving down from the last item wraps to the top of the list.
                    this.selected = 0;
                    this.firstVisible = 0;
                }
                GameScreen.instance.resetKeys();
                GameScreen.instance.requestRepaint();
                break;
            }
            default: {
                break;
            }
        }
        // Recomputed on every call, key or not, so the highlight follows the selected row's offset
        // inside the visible window.
        this.highlightY = (short)(this.firstY + (this.selected - this.firstVisible) * this.rowHeight - (this.gap >> 1) - (sprites[2].height - this.rowHeight >> 1));
        if (this.withMarkers) {
            GameScreen.instance.selectFont(2);
            // The markers flank the selected item's text: one ends 3 px before it, the other
            // starts 1 px after it.
            this.markerPositions[0] = (short)(this.left + (this.width - GameScreen.instance.textWidth(this.items[this.selected]) >> 1) - GameScreen.cornerSprites[2].width - 3);
            this.markerPositions[1] = (short)(this.left + (this.width - GameScreen.instance.textWidth(this.items[this.selected]) >> 1) + GameScreen.instance.textWidth(this.items[this.selected]) + 1);
            this.markerPositions[2] = (short)(this.firstY + (this.selected - this.firstVisible) * this.rowHeight + (GameScreen.instance.fontHeight() >> 1) - (this.rowHeight - GameScreen.instance.fontHeight()) + 1);
        }
    }

    public final int currentValue() {
        // values is indexed in step with items, so it needs at least as many entries.
        return this.values[this.selected];
    }

    public final void paint(Graphics g) {
        int i;
        GameScreen.instance.selectFont(2);
        if (this.showArrows) {
            // With arrows the highlight is clipped 3 px in from each side, then the clip is
            // widened so the edge sprites can be drawn.
            g.setClip(this.left + 3, this.top, this.width - 6, this.height);
        } else {
            g.setClip(this.left, this.top, this.width, this.height);
        }
        sprites[2].draw(g, this.left + (this.width - sprites[2].width >> 1), this.highlightY, 0);
        if (this.showArrows) {
            g.setClip(this.left, this.top, this.width, this.height);
            sprites[0].draw(g, this.left, this.highlightY, 0);
            sprites[1].draw(g, this.left + this.width - 1, this.highlightY, 0);
        }
        for (i = 0; i < this.visibleCount; ++i) {
            GameScreen.instance.drawText(g, this.items[this.firstVisible + i], this.itemX[this.firstVisible + i], this.firstY + i * this.rowHeight, 0);
            if (!this.withMarkers) continue;
            GameScreen.cornerSprites[2].draw(g, this.markerPositions[0], this.markerPositions[2], 0);
            GameScreen.cornerSprites[3].draw(g, this.markerPositions[1], this.markerPositions[2], 0);
        }
        if (this.scrollable && this.blinkState) {
            if (this.firstVisible > 0) {
                GameScreen.cornerSprites[0].draw(g, this.arrowPoints[0], this.arrowPoints[1], 0);
            }
            // The down arrow shows only while items remain below the window, the up arrow only
            // while some lie above it, and neither shows in the blink-off phase.
            if (this.firstVisible + this.visibleCount < this.items.length) {
                GameScreen.cornerSprites[1].draw(g, this.arrowPoints[0], this.arrowPoints[2], 0);
            }
        }
        g.setClip(0, 0, 132, 176);
    }

    public final void toggleBlink() {
        // paint reads this flag, so alternating calls make the scroll arrows blink.
        this.blinkState = !this.blinkState;
    }
}
