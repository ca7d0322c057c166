// The game's drawing context: wraps an lcdui Graphics (field graphics) and draws project Images.
public class Graphics {
    /**
     * Public so callers can reach lcdui calls this class does not wrap, such as getTranslateX and
     * drawString.
     */
    public javax.microedition.lcdui.Graphics graphics;

    public Graphics(javax.microedition.lcdui.Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Adds to the current origin rather than setting it, so Widget returns to the origin by
     * translating by minus getTranslateX and getTranslateY.
     */
    public void translate(int x, int y) {
        this.graphics.translate(x, y);
    }

    public void shiftX(int dx) {
        this.graphics.translate(dx, 0);
    }

    public void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    /**
     * Intersects the given rectangle with the current clip, whereas setClip replaces the clip
     * outright.
     */
    public void clipRect(int x, int y, int width, int height) {
        this.graphics.clipRect(x, y, width, height);
    }

    public void setColor(int rgb) {
        this.graphics.setColor(rgb);
    }

    public void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        this.graphics.drawImage(img.image, x, y, anchor);
    }

    /**
     * sx, sy, width and height pick the source area of img, transform is an lcdui Sprite
     * transform, and anchor places the result at x, y.
     */
    public void drawRegion(Image img, int sx, int sy, int width, int height, int transform, int x, int y, int anchor) {
        this.graphics.drawRegion(img.image, sx, sy, width, height, transform, x, y, anchor);
    }
}
