// Writes the game's data files (every resource in src/main/resources but the tracks /l0../l6) in the
// formats their readers in the game define, then runs TrackGen (if present) for the tracks and their
// tiles (/l0../l6, /ts0, /ts1, /bg0).
// Plain Java 17:  javac -d /tmp/gen tools/*.java && java -cp /tmp/gen DataGen src/main/resources
// Art is placeholder: flat colours of the sizes the code draws.
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Static helpers that each write one or more data files into dir, and a nested Text class that
 * holds both languages' strings; the writers share no state except dir.
 */
public class DataGen {
    /**
     * Output directory, set once by main before any writer runs; file() resolves every name
     * against it, so calling a writer before main sets it fails with a NullPointerException from
     * new File.
     */
    static File dir;

    /**
     * args[0] must name the output directory; with no argument this throws
     * ArrayIndexOutOfBoundsException. mkdirs returns false when the directory already exists, and
     * that result is ignored, so existing files are just overwritten. Each writer opens its own
     * files, so their order here only sets the order the files are created.
     */
    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        dir.mkdirs();
        writeLang();
        writeMessages("en", Text.EN);
        writeMessages("de", Text.DE);
        writeFlags();
        writeGameData();
        writeSprites();
        writeMenuImages();
        writeSplashes();
        writeFonts();
        try {
            // Reflection keeps DataGen compilable and runnable without TrackGen on the classpath.
            // The cast to Object passes args as the single String[] parameter instead of spreading
            // it as varargs. Only ClassNotFoundException is caught, so a missing main method or an
            // exception thrown inside TrackGen (wrapped in InvocationTargetException) still ends
            // the run with an error.
            Class.forName("TrackGen").getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (ClassNotFoundException e) {
            System.out.println("DataGen: no TrackGen, tracks not written");
        }
    }

    // ---------------------------------------------------------------- output helpers

    interface Body {
        /**
         * Exists because java.util.function.Consumer cannot throw IOException, and the lambdas
         * passed to file() call DataOutputStream methods that do.
         */
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Creates or truncates the named file; try-with-resources flushes and closes the stream even
     * when the body throws, which leaves a partly written file behind.
     */
    static void file(String name, Body body) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)))) {
            body.write(out);
        }
    }

    /**
     * A short count, then each string in modified UTF-8 with its own two-byte length; writeShort
     * keeps only the low 16 bits of the count, and writeUTF throws UTFDataFormatException for a
     * string over 65535 encoded bytes.
     */
    static void strings(DataOutputStream out, String[] strings) throws IOException {
        out.writeShort(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
        }
    }

    /**
     * Encodes in memory so that record() can write the byte length before the PNG data; a file
     * written by pngFile gets the same bytes with no prefix.
     */
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * Raw PNG only, with no leading byte and no length, unlike record(); the flags and splash
     * files use this form.
     */
    static void pngFile(String name, BufferedImage image) throws IOException {
        file(name, out -> out.write(png(image)));
    }

    // ImageDecoder's image record: byte span, int length, PNG bytes (length 0: no image)
    static void record(DataOutputStream out, BufferedImage image) throws IOException {
        // The leading 1 is written for null images too, so an absent image still takes five bytes
        // (1, then int 0) and every slot keeps its position in a list of records.
        out.writeByte(1);
        if (image == null) {
            out.writeInt(0);
            return;
        }
        byte[] data = png(image);
        out.writeInt(data.length);
        out.write(data);
    }

    /**
     * new Color(rgb) ignores the top byte and makes the colour opaque, so every pixel gets alpha
     * 255.
     */
    static BufferedImage flat(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    /**
     * A fresh TYPE_INT_ARGB image has all pixels zero, which is fully transparent.
     */
    static BufferedImage clear(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * drawRect covers w + 1 by h + 1 pixels, so w - 1 and h - 1 keep the border inside the filled
     * w x h area: box(keys, 0, 0, 58, 20, ...) outlines x 0..57, y 0..19. When fill equals border
     * the result is a solid rectangle.
     */
    static void box(BufferedImage image, int x, int y, int w, int h, int fill, int border) {
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(fill));
        g.fillRect(x, y, w, h);
        g.setColor(new Color(border));
        g.drawRect(x, y, w - 1, h - 1);
        g.dispose();
    }

    // ---------------------------------------------------------------- /lang, /l18n__xx, /lp__xx

    // Language codes, then key/value pairs (GameCanvas.update step 1); no "demo": the full game.
    // The URLs come from descriptor properties (absent: no licence check / no menu entry); the
    // demo texts show only in a demo build (descriptor DemoMode: ON).
    static void writeLang() throws IOException {
        // The language list carries its count; the key/value pairs that follow have none, and the
        // file ends after the last value.
        file("lang", out -> {
            strings(out, new String[] {"en", "de"});
            // Keys and values alternate, seven pairs in fourteen strings; an odd count would leave
            // a final key without a value. Both demo URL keys share one value.
            String[] pairs = {"mrcURL", "jad:MRC-URL", "portalURL", "jad:Portal-URL", "disneyURL", "jad:Brand-URL",
                "demoURL__en", "jad:Demo-URL", "demoURL__de", "jad:Demo-URL",
                "demoMsg__en", "Get the full game with all tracks and the career!",
                "demoMsg__de", "Hol dir das ganze Spiel mit allen Strecken und der Karriere!"};
            for (String s : pairs) {
                out.writeUTF(s);
            }
        });
    }

    // GameCanvas.loadMessages: short, int image count, images, short, help, short, messages,
    // then CardGameScreen.onLoadMessages: labels, tempLabels, optionLabels, strings, extraStrings
    static void writeMessages(String lang, Text text) throws IOException {
        // The zero fields stand for the parts the comment above names: the leading short, an image
        // count of 0 (so no image records follow), and the shorts before help and before messages.
        file("l18n__" + lang, out -> {
            out.writeShort(0);
            out.writeInt(0);
            out.writeShort(0);
            strings(out, text.help);
            out.writeShort(0);
            strings(out, text.messages);
            strings(out, text.labels);
            strings(out, text.tempLabels);
            strings(out, text.optionLabels);
            strings(out, text.strings);
            strings(out, text.extraStrings);
        });
    }

    // Language list flags (GameCanvas.createLanguageMenu): three stripes each
    static void writeFlags() throws IOException {
        // English flag: blue field, a red bar across at y 8..11 and one down at x 12..17, each
        // with a one-pixel white edge. German flag: black rows 0..6 left from flat, red rows
        // 7..12, gold rows 13..19, with fill equal to border so the bands are solid.
        BufferedImage en = flat(30, 20, 0x012169);
        box(en, 0, 8, 30, 4, 0xc8102e, 0xffffff);
        box(en, 12, 0, 6, 20, 0xc8102e, 0xffffff);
        pngFile("lp__en", en);
        BufferedImage de = flat(30, 20, 0x000000);
        box(de, 0, 7, 30, 6, 0xdd0000, 0xdd0000);
        box(de, 0, 13, 30, 7, 0xffce00, 0xffce00);
        pngFile("lp__de", de);
    }

    // ---------------------------------------------------------------- /l

    static final int BACKGROUND = 0x10204a;

    // /l: byte image count, image records (GameCanvas.loadImages), sounds (SoundManager.load),
    // then the game tables (CardGameScreen.onLoadData).
    static void writeGameData() throws IOException {
        // 25 slots, but only slots 1, 2, 5, 6, 14, 15, 18 and 24 get images; the others stay null
        // and record() writes them as empty records so each image keeps its index.
        BufferedImage[] images = new BufferedImage[25];
        images[1] = flat(30, 9, 0xcc0000);
        images[2] = flat(16, 10, 0x3050a0);
        // Four 58 x 20 frames side by side (4 x 58 = 232), alternating two blues so neighbouring
        // frames differ.
        BufferedImage keys = clear(232, 20);
        for (int frame = 0; frame < 4; frame++) {
            box(keys, frame * 58, 0, 58, 20, frame % 2 == 0 ? 0x1c2c5c : 0x34508c, 0xc0c8e0);
        }
        images[5] = keys;
        // Two yellow triangles in an 11 x 12 cell: one pointing up in rows 0..5, one pointing down
        // in rows 6..11.
        BufferedImage scroll = clear(11, 12);
        Graphics2D g = scroll.createGraphics();
        g.setColor(new Color(0xffcc00));
        g.fillPolygon(new int[] {0, 5, 10}, new int[] {5, 0, 5}, 3);
        g.fillPolygon(new int[] {0, 5, 10}, new int[] {6, 11, 6}, 3);
        g.dispose();
        images[6] = scroll;
        BufferedImage digits = clear(55, 7);            // 0-9 and ':', 5 px a cell, flat
        // Eleven cells of 5 px fill the 55 px width; alternating white and light grey so cell
        // edges show.
        for (int d = 0; d < 11; d++) {
            box(digits, d * 5, 0, 5, 7, d % 2 == 0 ? 0xffffff : 0xc0c0c0, d % 2 == 0 ? 0xffffff : 0xc0c0c0);
        }
        images[14] = digits;
        images[15] = flat(24, 16, 0xffcc00);
        images[18] = flat(50, 5, 0x00c0ff);
        images[24] = flat(240, 320, 0x0c1836);
        file("l", out -> {
            // writeByte keeps the low 8 bits, so this holds for up to 255 images; here it writes
            // 25.
            out.writeByte(images.length);
            for (BufferedImage image : images) {
                record(out, image);
            }
            // Sounds and tables follow the images in the same stream with no separators, so they
            // must be read back in exactly this order.
            writeSounds(out);
            writeTables(out);
        });
    }

    // short count; per sound: UTF mime type, int length, bytes. 0 short tone, 1 menu music, 2 race music
    static void writeSounds(DataOutputStream out) throws IOException {
        // Index 0 is one 880 Hz note of 100 ms; 1 is four notes of 250 ms (1 s); 2 is four notes
        // of 200 ms (0.8 s).
        byte[][] sounds = {
            wav(new int[] {880}, 100),
            wav(new int[] {523, 659, 784, 659}, 250),
            wav(new int[] {392, 392, 523, 440}, 200)};
        out.writeShort(sounds.length);
        for (byte[] sound : sounds) {
            out.writeUTF("audio/x-wav");
            out.writeInt(sound.length);
            out.write(sound);
        }
    }

    // 8 kHz 8-bit mono square-wave notes, millis each
    static byte[] wav(int[] notes, int millis) throws IOException {
        // per is samples per note: 8000 * 100 / 1000 = 800 for sound 0, so that sound has 800 PCM
        // bytes.
        int rate = 8000;
        int per = rate * millis / 1000;
        byte[] pcm = new byte[per * notes.length];
        for (int n = 0; n < notes.length; n++) {
            for (int i = 0; i < per; i++) {
                // i * f * 2 / rate counts completed half-periods; even ones give 0x60 and odd ones
                // 0xa0, 0x20 either side of 0x80, the midpoint of unsigned 8-bit samples. For 880
                // Hz, i = 0..4 give 0 and i = 5..9 give 1, so the level flips about every 4.5
                // samples.
                pcm[n * per + i] = (byte) ((i * notes[n] * 2 / rate) % 2 == 0 ? 0x60 : 0xa0);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes big-endian, while WAV header fields are little-endian, hence
        // every reverseBytes below. The RIFF size, 36 + data length, is the whole file minus its
        // first 8 bytes, since the header is 44 bytes.
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + pcm.length));
        out.writeBytes("WAVEfmt ");
        // fmt chunk of 16 bytes: format 1 (PCM), 1 channel, 8000 samples per second, byte rate
        // 8000 (one byte per sample), block align 1, 8 bits per sample.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(pcm.length));
        out.write(pcm);
        return bytes.toByteArray();
    }

    // The career: stage s (0..17) runs on track STAGES[s]; even stages are time challenges, odd ones
    // championship races on the same track; cups of six stages.
    static final int[] STAGES = {1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 2, 2, 4, 4, 6, 6};
    // Top speed per career step (stageIndex >> 1) and the last one once the career is done; x3 in the race
    static final int[] SPEEDS = {200, 205, 210, 215, 220, 225, 230, 235, 240, 250};
    /**
     * Same length as SPEEDS; each entry is its SPEEDS entry plus 35, from 200 + 35 = 235 to 250 +
     * 35 = 285.
     */
    static final int[] BOOSTS = {235, 240, 245, 250, 255, 260, 265, 270, 275, 285};
    // Per vehicle: acceleration, handling (steering fills energy), nitro (energy lasts): start, max
    static final int[][] STATS_START = {{1, 1, 1}, {1, 2, 2}, {2, 2, 2}, {3, 3, 2}};
    /**
     * Each maximum is at least the matching start value in STATS_START, e.g. vehicle 2 starts at
     * {2, 2, 2} and tops out at {4, 5, 4}.
     */
    static final int[][] STATS_MAX = {{3, 3, 3}, {3, 4, 4}, {4, 5, 4}, {5, 5, 5}};
    // Target ticks per track 1..6 at the default top speed: about 1.15 x a lap at 85% of it (TrackGen)
    static final int[] REWARD_TIMES = {480, 500, 565, 850, 800, 710};

    /**
     * Field order: a zero short, SPEEDS and BOOSTS as short lists, STAGES as a byte list,
     * per-vehicle stats, start points, the cup tables, place points, an empty byte list,
     * REWARD_TIMES as shorts, the single-race tracks, and two zero shorts.
     */
    static void writeTables(DataOutputStream out) throws IOException {
        out.writeShort(0);
        out.writeShort(SPEEDS.length);
        for (int v : SPEEDS) {
            out.writeShort(v);
        }
        out.writeShort(BOOSTS.length);
        for (int v : BOOSTS) {
            out.writeShort(v);
        }
        bytes(out, STAGES);
        // Start and maximum stats alternate per vehicle, and no count precedes these eight lists,
        // so exactly four vehicles are written.
        for (int vehicle = 0; vehicle < 4; vehicle++) {
            bytes(out, STATS_START[vehicle]);
            bytes(out, STATS_MAX[vehicle]);
        }
        // A single byte with no count, unlike the lists around it.
        out.writeByte(3);                               // start points
        bytes(out, new int[] {3, 2, 1});                // cup bonus points ...
        bytes(out, new int[] {24, 15, 0});              // ... for at least these points in the cup
        bytes(out, new int[] {10, 8, 6, 5, 4, 3, 2, 1}); // points for places 1..8
        // Writes only a zero count, so this list is present but empty.
        bytes(out, new int[0]);
        out.writeShort(REWARD_TIMES.length);
        for (int v : REWARD_TIMES) {
            out.writeShort(v);
        }
        bytes(out, new int[] {1, 2, 3, 4, 5, 6});       // single race / time trial tracks
        out.writeShort(0);
        out.writeShort(0);
    }

    /**
     * A short count, then one byte per value; writeByte keeps the low 8 bits, so values must lie
     * in 0..255. The largest value written here is 24.
     */
    static void bytes(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values.length);
        for (int v : values) {
            out.writeByte(v);
        }
    }

    // ---------------------------------------------------------------- /spr, /s<n>

    // Sprite instances: the four vehicles, the effects (4) and the track objects (6)
    static final int[] CAR_SPRITES = {0, 5, 12, 13};
    /**
     * Indexed by car like CAR_SPRITES: car 1 is sprite 5, drawn in blue.
     */
    static final int[] CAR_COLOURS = {0xd02020, 0x2060e0, 0x20a040, 0xe0c020};
    /**
     * Total instance count written to /spr; indices with no content get empty frame and sequence
     * lists.
     */
    static final int SPRITES = 16;

    // /spr: short image count, region table (Sprite.readRegionTable), short sprite count, sprites
    // (Sprite.readFrames, unpacked frames, sequences of type 4); image n is the record in /s<n>.
    static void writeSprites() throws IOException {
        // Region numbers are positions in this list and run across all images; images[n] later
        // becomes file s<n>.
        java.util.List<int[]> regions = new java.util.ArrayList<>();  // x, y, w, h, image
        java.util.List<BufferedImage> images = new java.util.ArrayList<>();
        // Both arrays are indexed by sprite instance; unused entries stay null until the fill loop
        // below.
        byte[][][] frames = new byte[SPRITES][][];
        int[][] sequences = new int[SPRITES][];
        // Vehicles: 13 headings (0 up .. 12 down, clockwise), 28 x 20 cells, origin at cell (14, 12)
        for (int car = 0; car < 4; car++) {
            // Seven columns by two rows of 28 x 20 cells gives 14 cells; 13 headings use 0..12,
            // and the last cell (row 1, column 6) stays transparent.
            BufferedImage image = clear(7 * 28, 2 * 20);
            int sprite = CAR_SPRITES[car];
            frames[sprite] = new byte[13][];
            sequences[sprite] = new int[13];
            for (int h = 0; h < 13; h++) {
                // Cell position from the heading: h = 9 gives column 2 and row 1, so cx = 56 and
                // cy = 20.
                int cx = h % 7 * 28;
                int cy = h / 7 * 20;
                // Angles run from 0 (up) through pi/2 (h = 6, right) to pi (h = 12, down), so only
                // headings on the right-hand side are drawn.
                drawCar(image, cx + 14, cy + 12, h * Math.PI / 12, CAR_COLOURS[car]);
                // images.size() is read before images.add below, so it equals the index this car's
                // image will get. The part offset (-14, -12) puts the cell point (14, 12), where
                // the car was drawn, on the sprite origin; the bounds are -12..12 by -8..8.
                frames[sprite][h] = frame(2, -12, -8, 12, 8, new int[] {-14, -12, region(regions, cx, cy, 28, 20, images.size())});
                // One sequence per heading, each showing the frame of the same index.
                sequences[sprite][h] = h;
            }
            images.add(image);
        }
        // Effects: 0 nothing, 1 dust, 2..4 crash puffs, 5 skid
        BufferedImage fx = clear(40, 8);
        int[] fxColours = {0xb0a080, 0xffffff, 0xffa000, 0xff4000, 0x404040};
        frames[4] = new byte[6][];
        sequences[4] = new int[6];
        // Frame 0 has zero bounds and no parts, so it draws nothing.
        frames[4][0] = frame(0, 0, 0, 0, 0, new int[0]);
        for (int k = 0; k < 5; k++) {
            box(fx, k * 8, 0, 8, 8, fxColours[k], fxColours[k]);
            // Each effect cell is 8 x 8, centred across the origin (x -4..4) and reaching from it
            // downwards (y 0..8).
            frames[4][k + 1] = frame(0, -4, 0, 4, 8, new int[] {-4, 0, region(regions, k * 8, 0, 8, 8, images.size())});
        }
        // Sequence s shows frame s, so sequence 0 is the empty frame and sequences 1..5 are the
        // five effects.
        for (int s = 0; s < 6; s++) {
            sequences[4][s] = s;
        }
        images.add(fx);
        // Track objects (sprite 6): sequence 0 oil slick 24 x 12, 1 tyre stack 16 x 16, centred
        BufferedImage objects = clear(40, 16);
        Graphics2D og = objects.createGraphics();
        og.setColor(new Color(0x202028));
        og.fillOval(0, 2, 24, 12);
        og.setColor(new Color(0x101010));
        og.fillOval(24, 0, 16, 16);
        og.setColor(new Color(0xff8000));
        og.drawOval(27, 3, 9, 9);
        og.dispose();
        frames[6] = new byte[][] {
            frame(0, -12, -6, 12, 6, new int[] {-12, -6, region(regions, 0, 2, 24, 12, images.size())}),
            frame(0, -8, -8, 8, 8, new int[] {-8, -8, region(regions, 24, 0, 16, 16, images.size())})};
        sequences[6] = new int[] {0, 1};
        images.add(objects);
        // The other instances are unused: empty (no frames, no sequences)
        for (int sprite = 0; sprite < SPRITES; sprite++) {
            if (frames[sprite] == null) {
                frames[sprite] = new byte[0][];
                sequences[sprite] = new int[0];
            }
        }
        // image is a new local each iteration, so the lambda captures an effectively final value.
        for (int n = 0; n < images.size(); n++) {
            BufferedImage image = images.get(n);
            file("s" + n, out -> record(out, image));
        }
        // /spr starts with the image count, then the region table, then all SPRITES instances in
        // index order.
        file("spr", out -> {
            out.writeShort(images.size());
            // regions.size() goes into both count fields; they agree because the loop below writes
            // each region as its own group.
            out.writeShort(regions.size());
            out.writeShort(regions.size());
            // Coordinates, sizes and the image index go out as single bytes, so they must fit in
            // 0..255; the largest x here is 168 (6 x 28) in the 196 px car sheet.
            for (int[] r : regions) {       // one group per region: short 1, image, x, y, w, h
                out.writeShort(1);
                out.writeByte(r[4]);
                out.writeByte(r[0]);
                out.writeByte(r[1]);
                out.writeByte(r[2]);
                out.writeByte(r[3]);
            }
            out.writeShort(SPRITES);
            for (int sprite = 0; sprite < SPRITES; sprite++) {
                // The same zero header per sprite as SpriteTest writes before its frames.
                out.writeShort(0);
                out.writeShort(0);
                out.writeLong(0);
                out.writeShort(frames[sprite].length);
                for (byte[] f : frames[sprite]) {
                    // frame() builds five header bytes plus four per part, so a car frame of 9
                    // bytes gives (9 - 5) / 4 = 1 part and the empty effect frame gives 0.
                    out.writeShort((f.length - 5) / 4);
                    out.write(f);
                }
                out.writeShort(sequences[sprite].length);
                for (int frameIndex : sequences[sprite]) {
                    // Type 4 steps carry no dx or dy, unlike the type-0 step SpriteTest writes, so
                    // each step is just a delay of 1 and the frame index.
                    out.writeShort(1);      // one step: delay 1, frame
                    out.writeByte(4);
                    out.writeByte(0);       // loops forever
                    out.writeByte(0);
                    out.writeShort(1);
                    out.writeShort(frameIndex);
                }
            }
        });
    }

    /**
     * Returns the new entry's index: the first call gives 0 and each later one is one higher,
     * whatever image it belongs to.
     */
    static int region(java.util.List<int[]> regions, int x, int y, int w, int h, int image) {
        regions.add(new int[] {x, y, w, h, image});
        return regions.size() - 1;
    }

    // Unpacked frame: mode (2 = mirrored when the sprite is flipped), bounds, parts (dx, dy, short region)
    static byte[] frame(int mode, int minX, int minY, int maxX, int maxY, int[] parts) {
        // Parts come as flat triples (dx, dy, region); a length that is not a multiple of 3 drops
        // the trailing values. Bounds and offsets are cast to byte and must lie in -128..127,
        // while the region is split big-endian over two bytes: region 300 becomes 1 and 44.
        byte[] f = new byte[5 + parts.length / 3 * 4];
        f[0] = (byte) mode;
        f[1] = (byte) minX;
        f[2] = (byte) minY;
        f[3] = (byte) maxX;
        f[4] = (byte) maxY;
        for (int p = 0; p < parts.length / 3; p++) {
            f[5 + p * 4] = (byte) parts[p * 3];
            f[6 + p * 4] = (byte) parts[p * 3 + 1];
            f[7 + p * 4] = (byte) (parts[p * 3 + 2] >> 8);
            f[8 + p * 4] = (byte) parts[p * 3 + 2];
        }
        return f;
    }

    // A 24 x 12 ground footprint facing angle (clockwise from up), y at half scale, raised 4 px;
    // the front third lighter
    static void drawCar(BufferedImage image, int x, int y, double angle, int rgb) {
        // The forward vector (sin, -cos) points up at angle 0, since screen y grows downward, and
        // right at pi/2.
        double fx = Math.sin(angle);
        double fy = -Math.cos(angle);
        Graphics2D g = image.createGraphics();
        // Five copies lifted 0..4 px; the lower four are darker and the top one has the full
        // colour, so the body shows a darker edge below its top face.
        for (int lift = 0; lift <= 4; lift++) {
            g.setColor(new Color(lift < 4 ? darker(rgb) : rgb));
            g.fillPolygon(footprint(x, y - lift, fx, fy, -12, 12));
        }
        g.setColor(new Color(lighter(rgb)));
        // The forward range 4..12 is the last 8 px of the 24 px length (-12..12), which is the
        // front third.
        g.fillPolygon(footprint(x, y - 4, fx, fy, 4, 12));
        g.dispose();
    }

    /**
     * (sx, sy) is forward turned a quarter turn clockwise on screen. Corners run from back to
     * front and 6 px to either side, and the screen y offset is halved. For angle 0 at (14, 12),
     * corner (-12, -6) gives gx = -6, gy = 12, so the point (8, 18).
     */
    static Polygon footprint(int x, int y, double fx, double fy, double back, double front) {
        double sx = -fy;
        double sy = fx;
        Polygon p = new Polygon();
        double[][] corners = {{back, -6}, {front, -6}, {front, 6}, {back, 6}};
        for (double[] c : corners) {
            double gx = fx * c[0] + sx * c[1];
            double gy = fy * c[0] + sy * c[1];
            p.addPoint((int) Math.round(x + gx), (int) Math.round(y + gy / 2));
        }
        return p;
    }

    /**
     * Halves every channel; the mask clears the bit each channel receives from the one above.
     * 0xd02020 becomes 0x681010.
     */
    static int darker(int rgb) {
        return (rgb >> 1) & 0x7f7f7f;
    }

    /**
     * Adds half the distance to white per channel, and no channel can carry into the next. The
     * shift binds before the mask: 0xd02020 gives 0x2fdfdf, then 0x176f6f, then 0xe78f8f.
     */
    static int lighter(int rgb) {
        return rgb + ((0xffffff - rgb) >> 1 & 0x7f7f7f);
    }

    // ---------------------------------------------------------------- /i0../i7 (image records)

    static void writeMenuImages() throws IOException {
        BufferedImage kmh = flat(21, 7, 0xffffff);
        BufferedImage mph = flat(13, 7, 0xc0c0c0);
        // Four 10 px cells: frames 0 and 1 yellow, 2 and 3 grey; even frames point right (tip at x
        // + 9) and odd ones left (tip at x + 1), all with the tip at y 6.
        BufferedImage arrows = clear(40, 12);           // right, left, right (off), left (off)
        Graphics2D g = arrows.createGraphics();
        for (int frame = 0; frame < 4; frame++) {
            g.setColor(new Color(frame < 2 ? 0xffcc00 : 0x606060));
            int x = frame * 10;
            if (frame % 2 == 0) {
                g.fillPolygon(new int[] {x + 1, x + 9, x + 1}, new int[] {0, 6, 12}, 3);
            } else {
                g.fillPolygon(new int[] {x + 9, x + 1, x + 9}, new int[] {0, 6, 12}, 3);
            }
        }
        g.dispose();
        // A grey 12 x 14 image with a gold body, black-edged, over rows 5..13; the grey rows 0..4
        // above it remain.
        BufferedImage lock = flat(12, 14, 0x909090);
        box(lock, 0, 5, 12, 9, 0xc0a040, 0x000000);
        BufferedImage[] files = {
            kmh,                                        // i0 -> 16 speed unit (km/h)
            mph,                                        // i1 -> 16 speed unit (mph)
            flat(240, 320, BACKGROUND),                 // i2 -> 0 background
            arrows,                                     // i3 -> 11 arrows
            flat(20, 10, 0x028bd1),                     // i4 -> 12 acceleration
            lock,                                       // i5 -> 7 lock
            flat(20, 10, 0xcc1711),                     // i6 -> 8 handling
            flat(20, 10, 0xa132ea)};                    // i7 -> 9 nitro
        // Array position n becomes file i<n>, each holding one image record.
        for (int n = 0; n < files.length; n++) {
            BufferedImage image = files[n];
            file("i" + n, out -> record(out, image));
        }
    }

    // ---------------------------------------------------------------- splash screens (PNG)

    static void writeSplashes() throws IOException {
        // Plain PNG files without the record prefix that the i<n> and s<n> files carry.
        pngFile("br0", flat(120, 60, 0x3050a0));
        pngFile("splash", flat(200, 120, 0xa02020));
        pngFile("splash1", flat(200, 120, 0x208040));
        pngFile("splash1__us", flat(200, 120, 0x2040a0));
    }

    // ---------------------------------------------------------------- /f

    // Fonts 0 body text, 1 menu items and titles, 2 focused item: byte face, style, size, int colour
    static void writeFonts() throws IOException {
        // Three entries of seven bytes (three single bytes and an int) with no count, so the file
        // is exactly 21 bytes.
        file("f", out -> {
            int[][] fonts = {{0, 0, 8, 0xffffff}, {0, 1, 0, 0xe0e0e0}, {0, 1, 0, 0xffcc00}};
            for (int[] font : fonts) {
                out.writeByte(font[0]);
                out.writeByte(font[1]);
                out.writeByte(font[2]);
                out.writeInt(font[3]);
            }
        });
    }


    // ---------------------------------------------------------------- texts

    // The strings of one language, one per index the game reads (same counts in every language)
    static class Text {
        /**
         * The arrays writeMessages writes, in this field order.
         */
        String[] help;
        String[] messages;
        String[] labels;
        /**
         * Neither EN nor DE sets this, so each writes a list holding one empty string.
         */
        String[] tempLabels = {""};
        String[] optionLabels;
        String[] strings;
        String[] extraStrings;

        /**
         * Eight names that drivers() copies into labels 9..16.
         */
        static final String[] DRIVERS = {"Ace", "Blaze", "Dash", "Flash", "Rex", "Storm", "Turbo", "Viper"};

        /**
         * Unset slots become "" because writeUTF throws NullPointerException on null. Pairs are
         * index then text: a repeated index keeps the last text, an index of size or more throws
         * ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
         */
        static String[] table(int size, Object... pairs) {
            String[] out = new String[size];
            java.util.Arrays.fill(out, "");
            for (int i = 0; i < pairs.length; i += 2) {
                out[(Integer) pairs[i]] = (String) pairs[i + 1];
            }
            return out;
        }

        /**
         * Changes the given array in place and returns it, so it needs at least 17 entries; it
         * overwrites labels 9..16 whatever table() put there.
         */
        static String[] drivers(String[] labels) {
            for (int i = 0; i < 8; i++) {
                labels[9 + i] = DRIVERS[i];
            }
            return labels;
        }

        /**
         * Filled in the static block below, which runs when Text is first used in main, before
         * writeMessages reads them.
         */
        static final Text EN = new Text();
        static final Text DE = new Text();

        static {
            EN.help = new String[] {"Racer"};
            // 58 entries; indices not listed, such as 1 or 6..8, are written as empty strings.
            EN.messages = table(58,
                0, "English", 2, "Back", 3, "Yes", 4, "No", 5, "OK", 9, "Version",
                10, "Loading...", 11, "Options", 12, "Help", 13, "About", 14, "More games",
                15, "Website", 16, "Exit", 17, "PAUSED", 18, "Restart race", 19, "Resume",
                20, "Quit race", 21, "Enable sound?", 22, "Sound", 25, "On", 26, "Off",
                27, "Select", 28, "Back", 33, "Language", 34, "Exit",
                35, "Quit the race and go back to the menu?",
                36, "Do you really want to quit?",
                37, "This closes the game and opens the browser. Continue?",
                38, "This closes the game and opens the browser. Continue?",
                41, "Demo", 42, "Thank you for playing!",
                43, "This is not available in the demo.", 45, "Visit",
                46, "The demo is over.", 47, "Easy", 48, "Normal", 49, "Hard",
                51, "Press a key to continue", 52, "Units", 53, "Kilometres", 54, "Miles",
                55, "Difficulty", 57, "Menu");
            // 91 entries; 9..16 are filled with the driver names by drivers().
            EN.labels = drivers(table(91,
                0, "Career", 1, "Single race", 2, "Time trial",
                3, "Controls", 4, "Career", 5, "Game modes", 6, "Icons",
                7, "Career", 8, "Choose your driver:",
                17, "Race through 18 stages in three cups. Beat the target time to qualify on a track, then race seven rivals on it for points.",
                18, "Championship", 19, "Bronze Cup", 20, "Silver Cup", 21, "Gold Cup", 22, "Champion",
                23, "Harbour", 24, "Desert", 25, "Forest", 26, "City", 27, "Canyon", 28, "Glacier",
                51, "Your car", 56, "Next stage", 57, "Place", 58, "Points", 59, "Standings",
                60, "Next stage", 61, "Reset career", 62, "Erase your career and start again?",
                63, "Your time:", 64, "Target time:", 65, "Best time:",
                66, "Qualified! Your career has begun.", 67, "Qualified!", 68, "Too slow. Try again!",
                69, "You finished the cup outside the top three. The cup starts again.",
                70, "You won the Bronze Cup!", 71, "You won the Silver Cup!",
                72, "You won the Gold Cup! You are the champion!",
                73, "New career", 74, "Start a new career?", 76, "Practice",
                77, "Drive the practice track first?",
                78, "Driver", 79, "Points", 80, "Time",
                81, "New car:", 82, "Upgrade points:", 83, "Next cup:",
                84, "Can you beat it?", 88, "Stage:", 89, "Race", 90, "Qualifying"));
            // 22 entries; 7 is left empty.
            EN.optionLabels = table(22,
                0, "Controls", 1, "LEFT/RIGHT or 4/6: steer.",
                2, "UP or 2: boost. Boosting empties the energy bar under your car.",
                3, "DOWN or 8: brake. Right soft key: pause.",
                4, "Career",
                5, "18 stages in three cups. First beat the target time on a track, then race on it for points.",
                6, "End a cup in the top three to win upgrade points and a new car. Spend the points on your car before a race.",
                8, "Game modes",
                9, "Single race: race seven rivals on a track you have reached in the career.",
                10, "Time trial: drive alone and beat your best time.",
                11, "Practice: learn to drive on the practice track.",
                12, "Icons", 13, "Acceleration", 14, "Handling: steering fills your energy.",
                15, "Nitro: your energy lasts longer.", 16, "Half energy", 17, "Full energy",
                18, "Split time: ahead", 19, "Split time: behind", 20, "Your place", 21, "Your speed");
            // 17 entries; 7..15 are left empty.
            EN.strings = table(17,
                0, "Press 5 to continue.",
                1, "Welcome to the practice track! Your car drives on its own: steer with LEFT and RIGHT.",
                2, "Hold UP to boost. Boosting uses the energy bar under your car.",
                3, "Tap LEFT or RIGHT three times quickly to drift through a bend. Drifting refills energy.",
                4, "Hold DOWN to brake.",
                5, "Grass slows you down, and hitting a wall or a tyre stack wrecks your car. Oil makes you slide.",
                6, "Cross the line ahead to end the practice.",
                16, "Practice over. Now try the career!");
            EN.extraStrings = new String[] {"Racer||A racing game for your phone."};

            DE.help = new String[] {"Racer"};
            // The same table sizes as EN (58, 91, 22, 17), so both files have the same counts.
            DE.messages = table(58,
                0, "Deutsch", 2, "Zur\u00fcck", 3, "Ja", 4, "Nein", 5, "OK", 9, "Version",
                10, "Lade...", 11, "Optionen", 12, "Hilfe", 13, "Info", 14, "Mehr Spiele",
                15, "Webseite", 16, "Beenden", 17, "PAUSE", 18, "Rennen neu starten", 19, "Weiter",
                20, "Rennen verlassen", 21, "Ton einschalten?", 22, "Ton", 25, "An", 26, "Aus",
                27, "Ausw\u00e4hlen", 28, "Zur\u00fcck", 33, "Sprache", 34, "Beenden",
                35, "Das Rennen verlassen und zum Men\u00fc zur\u00fcckkehren?",
                36, "Wirklich beenden?",
                37, "Das Spiel wird beendet und der Browser ge\u00f6ffnet. Weiter?",
                38, "Das Spiel wird beendet und der Browser ge\u00f6ffnet. Weiter?",
                41, "Demo", 42, "Danke f\u00fcrs Spielen!",
                43, "In der Demo nicht verf\u00fcgbar.", 45, "Besuchen",
                46, "Die Demo ist zu Ende.", 47, "Leicht", 48, "Normal", 49, "Schwer",
                51, "Taste dr\u00fccken", 52, "Einheiten", 53, "Kilometer", 54, "Meilen",
                55, "Schwierigkeit", 57, "Men\u00fc");
            DE.labels = drivers(table(91,
                0, "Karriere", 1, "Einzelrennen", 2, "Zeitfahren",
                3, "Steuerung", 4, "Karriere", 5, "Spielarten", 6, "Symbole",
                7, "Karriere", 8, "W\u00e4hle deinen Fahrer:",
                17, "Fahre 18 Etappen in drei Pokalen. Unterbiete die Zielzeit, um dich f\u00fcr eine Strecke zu qualifizieren, und fahre dann gegen sieben Gegner um Punkte.",
                18, "Meisterschaft", 19, "Bronze-Pokal", 20, "Silber-Pokal", 21, "Gold-Pokal", 22, "Meister",
                23, "Hafen", 24, "W\u00fcste", 25, "Wald", 26, "Stadt", 27, "Schlucht", 28, "Gletscher",
                51, "Dein Auto", 56, "N\u00e4chste Etappe", 57, "Platz", 58, "Punkte", 59, "Tabelle",
                60, "N\u00e4chste Etappe", 61, "Karriere l\u00f6schen", 62, "Karriere l\u00f6schen und neu beginnen?",
                63, "Deine Zeit:", 64, "Zielzeit:", 65, "Bestzeit:",
                66, "Qualifiziert! Deine Karriere beginnt.", 67, "Qualifiziert!", 68, "Zu langsam. Versuch es noch einmal!",
                69, "Du hast den Pokal nicht unter den ersten drei beendet. Der Pokal beginnt von vorn.",
                70, "Du hast den Bronze-Pokal gewonnen!", 71, "Du hast den Silber-Pokal gewonnen!",
                72, "Du hast den Gold-Pokal gewonnen! Du bist Meister!",
                73, "Neue Karriere", 74, "Eine neue Karriere beginnen?", 76, "Training",
                77, "Zuerst die Trainingsstrecke fahren?",
                78, "Fahrer", 79, "Punkte", 80, "Zeit",
                81, "Neues Auto:", 82, "Tuningpunkte:", 83, "N\u00e4chster Pokal:",
                84, "Schaffst du es schneller?", 88, "Etappe:", 89, "Rennen", 90, "Qualifikation"));
            DE.optionLabels = table(22,
                0, "Steuerung", 1, "LINKS/RECHTS oder 4/6: lenken.",
                2, "OBEN oder 2: Turbo. Der Turbo leert die Energieleiste unter deinem Auto.",
                3, "UNTEN oder 8: bremsen. Rechte Softtaste: Pause.",
                4, "Karriere",
                5, "18 Etappen in drei Pokalen. Unterbiete zuerst die Zielzeit einer Strecke, dann fahre dort um Punkte.",
                6, "Beende einen Pokal unter den ersten drei, um Tuningpunkte und ein neues Auto zu gewinnen. Verteile die Punkte vor einem Rennen.",
                8, "Spielarten",
                9, "Einzelrennen: fahre gegen sieben Gegner auf einer Strecke, die du in der Karriere erreicht hast.",
                10, "Zeitfahren: fahre allein und schlage deine Bestzeit.",
                11, "Training: lerne das Fahren auf der Trainingsstrecke.",
                12, "Symbole", 13, "Beschleunigung", 14, "Handling: Lenken f\u00fcllt deine Energie.",
                15, "Nitro: deine Energie h\u00e4lt l\u00e4nger.", 16, "Halbe Energie", 17, "Volle Energie",
                18, "Zwischenzeit: vorn", 19, "Zwischenzeit: hinten", 20, "Dein Platz", 21, "Dein Tempo");
            DE.strings = table(17,
                0, "Dr\u00fccke 5 zum Weiterfahren.",
                1, "Willkommen auf der Trainingsstrecke! Dein Auto f\u00e4hrt von selbst: lenke mit LINKS und RECHTS.",
                2, "Halte OBEN f\u00fcr den Turbo. Er verbraucht die Energieleiste unter deinem Auto.",
                3, "Tippe dreimal schnell LINKS oder RECHTS, um durch eine Kurve zu driften. Driften f\u00fcllt die Energie auf.",
                4, "Halte UNTEN zum Bremsen.",
                5, "Gras bremst dich, und eine Mauer oder ein Reifenstapel zerst\u00f6rt dein Auto. \u00d6l bringt dich ins Rutschen.",
                6, "Fahre \u00fcber die Linie vor dir, um das Training zu beenden.",
                16, "Training beendet. Versuche jetzt die Karriere!");
            DE.extraStrings = new String[] {"Racer||Ein Rennspiel f\u00fcr dein Handy."};
        }
    }
}
