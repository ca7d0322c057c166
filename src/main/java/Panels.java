// Flat framed panels and separators drawn behind menus and result boxes.
public final class Panels {
    private static final int FILL = 0x1c2c5c;
    private static final int FRAME = 0xd8d8f0;

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(FILL);
        g.fillRect(x, y, w, h);
        g.setColor(FRAME);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    // A line from x across to the mirrored margin on the right
    public static void drawSeparator(int x, int y) {
        Graphics g = Engine.getGraphics();
        g.setColor(FRAME);
        g.drawLine(x, y, GameCanvas.screenWidth - 1 - x, y);
    }
}
