// The game's helpers for data and drawing: image records and string tables from the resources,
// tile info, cell and digit drawing on Engine.getGraphics(), random numbers, angles and overlaps.
// An image record is: byte span, int length, length bytes of PNG (length 0: no image). The span
// (images of one group, e.g. colour variants of a sprite image) goes to the caller's spans array;
// the span's other images follow as whole records of their own, span byte included.
import java.util.Random;

public final class ImageDecoder {
    private static Random random = new Random();

    // Reads one image record into images[index]; spans[index] gets its span (last: -1 at every call)
    public static void readImage(DataReader reader, Image[] images, byte[] spans, int index, int last) {
        // The span byte is stored before decode, so spans[index] is set even for a record of
        // length 0.
        spans[index] = reader.readByte();
        images[index] = decode(reader);
    }

    // Reads one record and the rest of its span into images[index], images[index + 1], ...
    public static void readImages(DataReader reader, Image[] images, byte[] spans, int index, int last) {
        readImage(reader, images, spans, index, last);
        // The top bit of the span byte is masked off. Span 0 or 1 reads only this record; 0x83
        // reads three.
        int span = spans[index] & 127;
        for (int k = 1; k < span; ++k) {
            // Each following record overwrites its own spans slot with its own span byte.
            readImage(reader, images, spans, index + k, last);
        }
    }

    // int length, PNG bytes
    private static Image decode(DataReader reader) {
        // Length 0 gives null and reads no PNG bytes. A negative length throws
        // NegativeArraySizeException.
        byte[] data = new byte[reader.readInt()];
        if (data.length == 0) {
            return null;
        }
        reader.readFully(data);
        return new Image(javax.microedition.lcdui.Image.createImage(data, 0, data.length));
    }

    // Reads count records into images[0 .. count - 1]
    public static void readImages(DataReader reader, Image[] images, byte[] spans, int count) {
        for (int index = 0; index < count; ++index) {
            readImage(reader, images, spans, index, -1);
        }
    }

    // short count, then count UTF strings
    public static String[] readStrings(DataReader reader) {
        String[] strings = new String[reader.readShort()];
        for (int index = 0; index < strings.length; ++index) {
            strings[index] = reader.readString();
        }
        return strings;
    }

    // int: low 14 bits tile, bits 14-15 flip, bits 16-23 collision flags
    public static int readTileInfo(DataReader reader) {
        return reader.readInt();
    }

    // Height of a box from y = top down to margin pixels above the bottom of the screen
    public static int fitHeight(int top, int margin) {
        return GameCanvas.screenHeight - top - margin;
    }

    // Draws cell (col, row) of an image cut into cols x rows cells, top left at x, y
    public static void drawFrame(Image image, int x, int y, int cols, int rows, int col, int row) {
        // Integer division: a 100 pixel wide image cut into 3 columns gives 33 pixel cells.
        int width = image.image.getWidth() / cols;
        int height = image.image.getHeight() / rows;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        Engine.getGraphics().drawRegion(image, col * width, row * height, width, height, 0, x, y, 20);
    }

    public static void drawRegion(Image image, int sx, int sy, int width, int height, int x, int y, int anchor) {
        Engine.getGraphics().drawRegion(image, sx, sy, width, height, 0, x, y, anchor);
    }

    // Draws value with the digit strip (cells 0-9, then ':'), right edge at x, gap pixels between
    // digits; zeros pads to digits places, else only the digits the value needs.
    public static void drawNumber(Image image, int value, int digits, int x, int y, int gap, boolean zeros) {
        int width = image.image.getWidth() / 11;
        for (int place = 0; place < digits; ++place) {
            // Stops only after the first place, so value 0 still draws one zero. Value 7 with 3
            // digits draws 7, or 007 when zeros is set. Value 1234 with 3 digits draws 234.
            if (place > 0 && value == 0 && !zeros) {
                return;
            }
            x -= width;
            drawFrame(image, x, y, 11, 1, value % 10, 0);
            x -= gap;
            value /= 10;
        }
    }

    // A number from a to b, both included
    public static int random(int a, int b) {
        // Needs b >= a: b = a - 1 makes n 0, and % 0 throws ArithmeticException.
        return a + random(b - a + 1);
    }

    // A number from 0 to n - 1
    public static int random(int n) {
        // Masking the sign bit keeps the result in 0 .. n - 1.
        return (random.nextInt() & 0x7fffffff) % n;
    }

    public static void prepare(int seed) {
        // The clock is added to the seed, so the same seed gives different sequences on different
        // runs.
        random = new Random(System.currentTimeMillis() + seed);
    }

    // Direction of (dx, dy): 0 along +x, 64 along +y, 128 along -x, 192 along -y (256 a full turn)
    public static int angleOf(int dy, int dx) {
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        int low = 0;
        int high = 64;
        // Largest step a of the quarter turn with tan(a) <= ay / ax
        while (low < high) {
            // mid rounds up, so low = mid always moves forward; the loop ends with low == high.
            int mid = (low + high + 1) >> 1;
            double angle = mid * Math.PI / 128;
            // Multiplies instead of dividing, so dx = 0 works and gives 64. dx = dy = 0 also gives
            // 64. dx = dy = 1 gives 32.
            if (ay * Math.cos(angle) >= ax * Math.sin(angle)) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        if (dx < 0) {
            low = 128 - low;
        }
        if (dy < 0) {
            low = 256 - low;
        }
        // Maps 256 back to 0: dx = 100, dy = -1 stays under one step, and 256 - 0 becomes 0.
        return low & 255;
    }

    // Squared distance
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Overflows int once the sum passes 2^31 - 1, at about 46340 pixels on one axis.
        return dx * dx + dy * dy;
    }

    // Whether two convex quadrilaterals (x0, y0, .. x3, y3) overlap: no edge of either separates them
    public static boolean arraysOverlap(int[] a, int[] b) {
        // A separating-axis test, valid only for convex quadrilaterals with corners in order
        // around the edge.
        return !separates(a, a, b) && !separates(b, a, b);
    }

    private static boolean separates(int[] edges, int[] a, int[] b) {
        for (int k = 0; k < 8; k += 2) {
            // Normal of the edge from corner k/2 to the next corner; & 7 wraps the last edge back
            // to corner 0. longs keep the products from overflowing.
            long nx = edges[(k + 3) & 7] - edges[k + 1];
            long ny = edges[k] - edges[(k + 2) & 7];
            long minA = Long.MAX_VALUE;
            long maxA = Long.MIN_VALUE;
            long minB = Long.MAX_VALUE;
            long maxB = Long.MIN_VALUE;
            for (int p = 0; p < 8; p += 2) {
                long pa = nx * a[p] + ny * a[p + 1];
                long pb = nx * b[p] + ny * b[p + 1];
                minA = Math.min(minA, pa);
                maxA = Math.max(maxA, pa);
                minB = Math.min(minB, pb);
                maxB = Math.max(maxB, pb);
            }
            // Strict compares: shapes whose projections only touch count as overlapping.
            if (maxA < minB || maxB < minA) {
                return true;
            }
        }
        return false;
    }
}
