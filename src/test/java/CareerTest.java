// Career tests (issue 6): each job through CardGameScreen as the MIDlet creates it, with the keys a
// player presses and the race's results as GameCanvas hands them to returnToMain, then the rules the
// career rests on (standings order, cup bonus, unlock count, the saved record).
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CareerTest {
    private static CardGameScreen c;

    @BeforeClass
    public static void start() {
        Host.start();
    }

    // Leaves a first start (no saved career, no language chosen, settings as at start) and none of the screens made for this canvas
    // (the static ones made on first use answer to it) to the tests that follow
    @AfterClass
    public static void stop() throws Exception {
        Host.clearRecords();
        GameCanvas.langIndex = -1;
        GameCanvas.setFlag(1, 0);
        GameCanvas.setFlag(3, 0);
        GameCanvas.player = null;
        String[] screens = {"confirmDialog", "resetDialog", "betDialog", "stageMenu", "itemMenu", "playMenu", "pendingDialog"};
        for (int i = 0; i < screens.length; ++i) {
            Field field = CardGameScreen.class.getDeclaredField(screens[i]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    // The main menu of a running game with the progress reset as Options' "reset progress" does
    private static void menus() {
        if (c == null || GameCanvas.state != 2) {
            boot(true);
        }
        c.setupMenu((Label) get("backToMenuButton"), c.currentScreen);
        c.setCurrentScreen(c.mainMenu);
    }

    // Boots the game (records kept unless cleared) and answers the sound question: the main menu
    private static void boot(boolean clear) {
        if (clear) {
            Host.clearRecords();
        }
        GameCanvas.player = null;
        c = Host.canvas();
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.state < 2 && System.currentTimeMillis() < end) {
            Host.load(c, 20);
        }
        assertEquals("loaded", 2, GameCanvas.state);
        if ((c.currentScreen.flags & 0x1000) != 0) {
            key(-5);
        }
        key(-7);
        assertSame(c.mainMenu, c.currentScreen);
    }

    private static void key(int code) {
        Host.key(c, code);
    }

    private static Object get(String name) {
        try {
            Field field = CardGameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(c);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // A race ends with result r as GameCanvas ends it: idleTicks 0, returnToMain until the menus
    private static void raceEnds(int result, int rank) {
        GameScreen.resultType = result;
        RaceScreen.playerRank = rank;
        RaceScreen.opponentCount = 7;
        GameCanvas.idleTicks = 0;
        c.returnToMain();
        for (int i = 0; i < 20 && GameCanvas.state != 2; ++i) {
            c.update();
            c.paint();
        }
        assertEquals(2, GameCanvas.state);
    }

    // A career under way at stage s with the drivers 9..16 in that order and the given points
    private static void career(int stage, int driver, int[] scores) {
        CardGameScreen.stageIndex = (byte) stage;
        CardGameScreen.selectedCard = (byte) driver;
        for (int i = 0; i < 8; ++i) {
            CardGameScreen.cardValues[i] = (byte) (9 + i);
            CardGameScreen.cardScores[i] = (byte) scores[i];
        }
        CardGameScreen.gameMode = stage % 2 == 0 ? 0 : 1;
    }

    // Game tables as /l ends with them (onLoadData), with the given thresholds, bonuses and points
    private static void tables(int[] thresholds, int[] bonus, int[] points) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        for (int table = 0; table < 2; ++table) {
            out.writeShort(10);
            for (int i = 0; i < 10; ++i) {
                out.writeShort(100);
            }
        }
        out.writeShort(18);
        for (int i = 0; i < 18; ++i) {
            out.writeByte(i / 2 % 6 + 1);
        }
        for (int v = 0; v < 4; ++v) {
            out.writeShort(3);
            out.write(new byte[] {1, 1, 1});
            out.writeShort(3);
            out.write(new byte[] {5, 5, 5});
        }
        out.writeByte(3);
        int[][] lists = {bonus, thresholds, points, {0}};
        for (int l = 0; l < lists.length; ++l) {
            out.writeShort(lists[l].length);
            for (int i = 0; i < lists[l].length; ++i) {
                out.writeByte(lists[l][i]);
            }
        }
        out.writeShort(6);
        for (int i = 0; i < 6; ++i) {
            out.writeShort(1000);
        }
        out.writeShort(6);
        out.write(new byte[] {1, 2, 3, 4, 5, 6});
        out.writeShort(0);
        out.writeShort(0);
        c.onLoadData(new DataReader(new ByteArrayInputStream(bytes.toByteArray())));
    }

    private static int savedPoints() {
        return ((Byte) get("savedPoints")).intValue();
    }

    @Test
    public void newCareerAsksForPracticePicksDriverAndStartsTheFirstStage() {
        boot(true);
        key(-5);
        assertEquals("practice question", 76, c.currentScreen.titleIndex);
        key(-7);
        assertSame(get("confirmDialog"), c.currentScreen);
        key(-4);
        assertEquals(10, CardGameScreen.selectedCard);
        key(-5);
        assertEquals(0, CardGameScreen.stageIndex);
        assertSame(get("betDialog"), c.currentScreen);
        key(-5);
        assertSame(get("itemMenu"), c.currentScreen);
        assertTrue(RaceScreen.isChallenge);
        key(-5);
        assertSame(get("playMenu"), c.currentScreen);
        byte[] amounts = (byte[]) get("currentAmounts");
        int before = amounts[0];
        int points = ((Byte) get("points")).intValue();
        key(-4);
        assertEquals(points > 0 ? before + 1 : before, amounts[0]);
        key(-3);
        assertEquals(before, amounts[0]);
        // * 0 0 0 # turns the debug codes on
        key(42);
        key(48);
        key(48);
        key(48);
        key(35);
        key(-5);
        for (int i = 0; i < 100 && GameCanvas.state != 4; ++i) {
            c.update();
        }
        assertNotNull("race created", GameCanvas.player);
        assertEquals(((byte[]) get("stageIds"))[0], GameScreen.trackId);
        // the debug code that wins the race (RaceScreen.handleKey 0x66), then the result
        key(42);
        key(54);
        key(54);
        key(35);
        for (int i = 0; i < 50 && GameCanvas.state != 2; ++i) {
            c.update();
            c.paint();
        }
        assertEquals(1, CardGameScreen.stageIndex);
        assertSame(get("scoreItem"), c.currentScreen.leftCommand);
    }

    @Test
    public void championshipRaceAddsPointsAndTheCupEndsWithBonusOrARerun() throws Exception {
        menus();
        tables(new int[] {30, 20, 10, 0}, new int[] {8, 6, 4, 2}, new int[] {15, 10, 8, 6, 5, 4, 3, 2});
        career(1, 11, new int[8]);
        raceEnds(1, 1);
        assertSame(get("cardMenu"), c.currentScreen);
        assertEquals(2, CardGameScreen.stageIndex);
        assertEquals(11, CardGameScreen.cardValues[0]);
        assertEquals(15, CardGameScreen.cardScores[0]);
        assertEquals("saved", 2, Engine.fetchRecord(0)[5]);

        // last race of the cup, won: 12 before + 15 = 27 gained in the cup -> threshold 20 -> 6 points
        career(5, 11, new int[] {0, 0, 12, 0, 0, 0, 0, 0});
        int points = savedPoints();
        raceEnds(1, 1);
        assertEquals(6, CardGameScreen.stageIndex);
        assertEquals(points + 6, savedPoints());
        key(-5);
        assertSame("cup summary", get("infoMenu"), c.currentScreen);
        key(-5);
        assertSame("what is unlocked", get("summaryMenu"), c.currentScreen);

        // last race of the second cup, out of the top three: the cup again from its start
        byte[] values = (byte[]) CardGameScreen.cardValues.clone();
        byte[] scores = (byte[]) CardGameScreen.cardScores.clone();
        CardGameScreen.stageIndex = 11;
        CardGameScreen.selectedCard = values[7];
        raceEnds(1, 8);
        assertEquals(6, CardGameScreen.stageIndex);
        assertArrayEquals(values, CardGameScreen.cardValues);
        assertArrayEquals(scores, CardGameScreen.cardScores);
        key(-5);
        assertEquals("the cup run again", 20, c.currentScreen.titleIndex);
    }

    @Test
    public void timeChallengePassUnlocksTracksAndAMissOffersTheStageAgain() throws Exception {
        menus();
        tables(new int[] {0}, new int[] {1}, new int[8]);
        career(4, 9, new int[8]);
        CardGameScreen.unlockLevel = 0;
        CardGameScreen.bestTimes[2] = 5000;
        RaceScreen.distanceTravelled = 99999;
        raceEnds(4, 1);
        assertEquals(4, CardGameScreen.stageIndex);
        assertSame(get("itemSlot"), c.currentScreen.leftCommand);

        RaceScreen.distanceTravelled = 1000;
        raceEnds(4, 1);
        assertEquals(5, CardGameScreen.stageIndex);
        // stages 1..5 ran tracks 1, 1, 2, 2, 3: three tracks cleared
        assertEquals(2, CardGameScreen.unlockLevel);
        assertEquals(1000, CardGameScreen.bestTimes[2]);
        assertSame(get("scoreItem"), c.currentScreen.leftCommand);
    }

    @Test
    public void standingsPutThePlayerFirstOnATie() throws Exception {
        menus();
        tables(new int[] {0}, new int[] {1}, new int[8]);
        career(1, 11, new int[] {5, 9, 9, 0, 0, 7, 0, 0});
        raceEnds(1, 1);
        assertArrayEquals(new byte[] {11, 10, 14, 9}, new byte[] {CardGameScreen.cardValues[0],
            CardGameScreen.cardValues[1], CardGameScreen.cardValues[2], CardGameScreen.cardValues[3]});
        assertArrayEquals(new byte[] {9, 9, 7, 5}, new byte[] {CardGameScreen.cardScores[0],
            CardGameScreen.cardScores[1], CardGameScreen.cardScores[2], CardGameScreen.cardScores[3]});
    }

    @Test
    public void continueResumesTheCareerAfterARestart() {
        boot(true);
        career(3, 12, new int[] {9, 7, 5, 3, 0, 0, 0, 0});
        CardGameScreen.unlockLevel = 1;
        CardGameScreen.bestTimes[0] = 432;
        GameCanvas.setFlag(3, 1);
        GameCanvas.langIndex = 1;
        c.saveRecord(0);
        byte[] record = Engine.fetchRecord(0);

        CardGameScreen.stageIndex = -2;
        CardGameScreen.bestTimes[0] = 0;
        GameCanvas.setFlag(3, 0);
        GameCanvas.langIndex = 0;
        boot(false);
        assertEquals(3, CardGameScreen.stageIndex);
        assertEquals(12, CardGameScreen.selectedCard);
        assertEquals(432, CardGameScreen.bestTimes[0]);
        assertEquals(1, GameCanvas.getFlag(3));
        assertEquals("language", 1, GameCanvas.langIndex);
        key(-5);
        assertSame("stage menu", get("stageMenu"), c.currentScreen);
        c.saveRecord(0);
        assertArrayEquals("record read back unchanged", record, Engine.fetchRecord(0));
    }

    @Test
    public void careerEndKeepsEveryTrackUnlocked() {
        menus();
        career(17, 9, new int[] {60, 50, 40, 30, 20, 10, 5, 0});
        CardGameScreen.unlockLevel = 3;
        raceEnds(1, 1);
        assertEquals(18, CardGameScreen.stageIndex);
        assertEquals(6, CardGameScreen.unlockLevel);
        c.setCurrentScreen(c.mainMenu);
        key(-5);
        assertSame(get("stageMenu"), c.currentScreen);
        assertSame("new career entry", get("continueButton"), c.currentScreen.focusedItem);
        key(-5);
        key(-5);
        assertEquals(0, CardGameScreen.stageIndex);
        assertEquals(6, CardGameScreen.unlockLevel);
    }
}
