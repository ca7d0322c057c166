/**
 * The race's message box: a text ('|' breaks lines) wrapped to a width and drawn in a panel.
 */
public final class MessageBox {
    private static String[] lines;
    private static int width, font, margin;

    /** Shows text in a box width pixels wide, in the given font, with margin pixels around it. */
    public static void show(String text, int boxWidth, int textFont, int boxMargin) {
        width = boxWidth;
        font = textFont;
        margin = boxMargin;
        lines = Resources.wrapText(font, text, width - 2 * margin);
    }

    public static void dismiss() {
        lines = null;
    }

    public static boolean isHidden() {
        return lines == null;
    }

    /** Draws the box with its top left corner at x, y. */
    public static void paint(Graphics g, int x, int y) {
        int lineHeight = Resources.fontHeight(font);
        Panels.drawPanel(g, x, y, width, lines.length * lineHeight + 2 * margin);
        for (int i = 0; i < lines.length; i++) {
            Resources.drawString(font, lines[i], x + width / 2, y + margin + i * lineHeight, 17);
        }
    }
}
