/*
 * Draws a rectangular region of an image, taken from sourceX and sourceY with size width by height
 * and offset by x and y from the drawing point. drawInset trims that region on each side by
 * changing the fields, drawing, and then restoring them. The MIDlet constructor instead makes a
 * Runnable whose run ends the application.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Sprite implements Runnable {
    
    private static MIDlet midlet;
    private Image image;
    public short x;
    public short y;
    public short width;
    public short height;
    public short marginLeft;
    public short marginTop;
    public short marginRight;
    public short marginBottom;
    short sourceX;
    short sourceY;

    Sprite(MIDlet midlet) {
        Sprite.midlet = midlet;
    }

    public final void run() {
        midlet.notifyDestroyed();
    }

    Sprite(Image image) {
        this.image = image;
    }

    /**
     * The transform is passed to drawRegion, and the drawn region's top-left
     * is always placed at xDest, yDest.
     */
    public final void draw(Graphics g, int x, int y, int transform) {
        // the transform bits 2 and 1 mirror the region horizontally and vertically
        int xDest = x + ((transform & 2) != 0 ? -(this.x + this.width) : this.x);
        int yDest = y + ((transform & 1) != 0 ? -(this.y + this.height) : this.y);
        int width = this.width;
        int height = this.height;
        if (width <= 0 || height <= 0) {
            return;
        }
        // Anchor 20 is TOP | LEFT, so xDest and yDest are the region's top-left corner.
        g.drawRegion(this.image, this.sourceX, this.sourceY, width, height, transform, xDest, yDest, 20);
    }

    public final void drawInset(Graphics g, int x, int y, int transform, int left, int top, int right, int bottom) {
        this.sourceX += left;
        this.sourceY += top;
        // Trimming 2 px on the left and 3 px on the right of a 20 px region draws 15 px, shifted 2
        // px right.
        this.width -= left + right;
        this.height -= top + bottom;
        this.draw(g, x + left, y + top, 0);
        this.sourceX -= left;
        this.sourceY -= top;
        this.width += left + right;
        this.height += top + bottom;
    }
}
