// Data tests (issue 3): each resource read by the game's own readers, which must take it to its end,
// and what the code then reads from it: tracks the career names, sprites the race paints, images the
// screens draw, a string at every index the code reads, in each language; then the game's first screen.
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataTest {
    private static CardGameScreen c;

    @BeforeClass
    public static void start() {
        Host.start();
        c = Host.canvas();
    }

    @AfterClass
    public static void end() {
        GameCanvas.langIndex = -1;
        Host.clearRecords();
    }

    private static Object get(String name) throws Exception {
        Field field = CardGameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void gameDataReadsToItsEndAndNamesTracksThatExist() throws Exception {
        // GameCanvas.loadImages: images (each a span of 1), sounds, then the career's tables
        DataReader reader = Engine.openResource("/l");
        int count = reader.readByte() & 255;
        for (int index = 0; index < count; ++index) {
            ImageDecoder.readImage(reader, GameCanvas.images, GameCanvas.imageFrames, index, -1);
            assertEquals(1, GameCanvas.imageFrames[index]);
        }
        SoundManager.load(reader);
        c.onLoadData(reader);
        assertTrue("read to its end", reader.atEnd());
        int[] drawn = {1, 2, 5, 6, 14, 15, 18, 24};
        for (int i = 0; i < drawn.length; ++i) {
            assertNotNull("image " + drawn[i], GameCanvas.images[drawn[i]]);
        }

        byte[] stageIds = (byte[]) get("stageIds");
        byte[] levelValues = (byte[]) get("levelValues");
        assertEquals(18, stageIds.length);
        assertEquals(6, levelValues.length);
        for (int i = 0; i < stageIds.length; ++i) {
            assertNotNull("track of stage " + i, Engine.openResource("/l" + stageIds[i]));
            assertEquals("a challenge and its race share a track", stageIds[i & ~1], stageIds[i]);
        }
        for (int i = 0; i < levelValues.length; ++i) {
            assertNotNull(Engine.openResource("/l" + levelValues[i]));
        }
        assertTrue(CardGameScreen.speedTable.length >= 9);
        assertEquals(CardGameScreen.speedTable.length, CardGameScreen.accelTable.length);
        assertEquals(6, ((short[]) get("rewardTable")).length);
        assertEquals(8, ((byte[]) get("cardInit")).length);
        byte[] thresholds = (byte[]) get("thresholds");
        assertTrue("the cup bonus search ends", thresholds[thresholds.length - 1] <= 0);
    }

    @Test
    public void spritesPaintEverySequenceTheRaceUses() throws Exception {
        Method load = GameCanvas.class.getDeclaredMethod("loadSprites");
        load.setAccessible(true);
        load.invoke(null);
        // vehicles: 13 headings; effects: layers 0..5; track objects: oil, tyres
        int[][] used = {{0, 13}, {5, 13}, {12, 13}, {13, 13}, {4, 6}, {6, 2}};
        for (int i = 0; i < used.length; ++i) {
            Sprite.acquire(used[i][0]);
        }
        Sprite.unloadUnused();
        for (int i = 0; i < used.length; ++i) {
            Sprite sprite = new Sprite(used[i][0]);
            assertEquals("sequences of sprite " + used[i][0], used[i][1], sprite.getSequenceCount());
            for (int s = 0; s < used[i][1]; ++s) {
                sprite.setSequence(s);
                sprite.advance();
                sprite.paint(120, 160);
            }
            Sprite.release(used[i][0]);
        }
    }

    @Test
    public void menuImagesFontsAndSplashesLoad() {
        String[] files = {"/i0", "/i1", "/i2", "/i3", "/i4", "/i5", "/i6", "/i7"};
        int[] slots = {16, 16, 0, 11, 12, 7, 8, 9};
        for (int i = 0; i < files.length; ++i) {
            CardGameScreen.loadImage(files[i], slots[i]);
            assertNotNull(files[i], GameCanvas.images[slots[i]]);
        }
        String[] pictures = {"/br0", "/splash", "/splash1", "/splash1__us", "/ts0", "/ts1", "/bg0"};
        for (int i = 0; i < pictures.length; ++i) {
            assertNotNull(pictures[i], Engine.loadImage(pictures[i]));
        }
        DataReader reader = Engine.openResource(Resources.path);
        Resources.load(reader);
        assertTrue(reader.atEnd());
        assertTrue(Resources.fontHeight(2) > 0);
    }

    // The indexes the code reads (messages 29-32 the game writes itself)
    private static final int[] MESSAGES = {0, 2, 3, 4, 5, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
        20, 21, 22, 25, 26, 27, 28, 33, 35, 36, 37, 38, 41, 42, 43, 45, 46, 47, 48, 49, 51, 52, 53, 54, 55, 57};
    private static final int[] LABELS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
        19, 20, 21, 23, 24, 25, 26, 27, 28, 51, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69,
        70, 71, 72, 73, 74, 76, 77, 78, 79, 80, 81, 82, 83, 84, 88, 89, 90};
    private static final int[] OPTION_LABELS = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16,
        17, 18, 19, 20, 21};
    private static final int[] STRINGS = {0, 1, 2, 3, 4, 5, 6, 16};

    @Test
    public void everyLanguageHasEveryStringTheCodeReads() throws Exception {
        String[] codes = ImageDecoder.readStrings(Engine.openResource("/lang"));
        assertTrue(codes.length >= 2);
        int[] sizes = null;
        for (int lang = 0; lang < codes.length; ++lang) {
            GameCanvas.langCodes = codes;
            GameCanvas.langIndex = lang;
            c.loadMessages();
            assertNotNull("flag", Engine.loadImage("/lp__" + codes[lang]));
            String[][] tables = {GameCanvas.messages, (String[]) get("labels"), (String[]) get("optionLabels"),
                CardGameScreen.strings, CardGameScreen.extraStrings};
            int[][] used = {MESSAGES, LABELS, OPTION_LABELS, STRINGS, {0}};
            int[] lengths = new int[tables.length];
            for (int t = 0; t < tables.length; ++t) {
                lengths[t] = tables[t].length;
                for (int i = 0; i < used[t].length; ++i) {
                    String s = tables[t][used[t][i]];
                    assertTrue(codes[lang] + " table " + t + " index " + used[t][i], s != null && s.length() > 0);
                }
            }
            if (sizes != null) {
                assertArrayEquals("same counts in every language", sizes, lengths);
            }
            sizes = lengths;
        }
        GameCanvas.langIndex = 0;
        c.loadMessages();
    }

    @Test
    public void gameLoadsToItsFirstScreenAndTheLanguageList() {
        Host.clearRecords();
        GameCanvas.langIndex = -1;
        c = Host.canvas();
        Host.load(c, 30000);
        assertEquals(2, GameCanvas.state);
        assertEquals(2, GameCanvas.langCount);
        assertTrue("the language list first", (c.currentScreen.flags & 0x1000) != 0);
        Host.press(-2);
        Host.release(-2);
        c.update();
        Host.press(-5);
        Host.release(-5);
        c.update();
        assertEquals(1, GameCanvas.langIndex);
        assertEquals("Deutsch", GameCanvas.messages[0]);
        assertTrue("then the sound question", (c.currentScreen.flags & 0x2000) != 0);
        c.paint();
    }
}
