import java.util.Vector;

import javax.microedition.lcdui.Font;

// The game's three text fonts (lcdui Fonts with a colour each, read from the font file Resources.path)
// and the text drawing, measuring and wrapping that menus and screens use.
public final class Resources {
    public static final String path = "/f";
    private static Font[] fonts = new Font[3];
    private static int[] colours = new int[3];
    private static boolean loaded;

    public static boolean needsLoad() {
        return !loaded;
    }

    // Before the font file is read (the licence alert) text is in the default font, black
    private static Font font(int index) {
        return fonts[index] != null ? fonts[index] : Font.getDefaultFont();
    }

    // Per font 0, 1, 2: byte face, byte style, byte size (lcdui Font constants), int colour 0xRRGGBB
    public static void load(DataReader reader) {
        for (int index = 0; index < fonts.length; ++index) {
            int face = reader.readByte();
            int style = reader.readByte();
            int size = reader.readByte();
            colours[index] = reader.readInt();
            fonts[index] = Font.getFont(face, style, size);
        }
        loaded = true;
    }

    public static void drawString(int font, String s, int x, int y, int anchor) {
        javax.microedition.lcdui.Graphics g = Engine.getGraphics().graphics;
        if ((anchor & 2) != 0) {
            // lcdui text takes no VCENTER: centre on the font height
            y -= font(font).getHeight() >> 1;
            anchor = anchor & ~2 | 16;
        }
        g.setFont(font(font));
        g.setColor(colours[font]);
        g.drawString(s, x, y, anchor);
    }

    public static void drawNumber(int font, int n, int x, int y, int anchor) {
        drawString(font, String.valueOf(n), x, y, anchor);
    }

    public static int fontHeight(int font) {
        return font(font).getHeight();
    }

    public static int stringWidth(int font, String s) {
        return font(font).stringWidth(s);
    }

    // Lines of s: '|' breaks a line, words wrap at width
    public static String[] wrapText(int font, String s, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = s.indexOf('|', start);
            String part = s.substring(start, end == -1 ? s.length() : end);
            String line = "";
            int wordStart = 0;
            while (wordStart < part.length()) {
                int wordEnd = part.indexOf(' ', wordStart);
                if (wordEnd == -1) {
                    wordEnd = part.length();
                }
                String word = part.substring(wordStart, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font(font).stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                wordStart = wordEnd + 1;
            }
            lines.addElement(line);
            if (end == -1) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
