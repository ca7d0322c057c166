// Career tests: each job through CardGameScreen as the MIDlet creates it, with the keys a
// player presses and the race's results as GameCanvas hands them to returnToMain, then the rules the
// career rests on (standings order, cup bonus, unlock count, the saved record).
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

public class CareerTest {
    private static CardGameScreen c;

    @BeforeClass
    public static void start() {
        Host.start();
    }

    // The main menu of a running game with the progress reset as Options' "reset progress" does
    private static void menus() {
        // Reboots only when there is no canvas or it has left the menus (state 2).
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
        Host.load(c, 30000);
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
        // idleTicks 0, as GameCanvas leaves it when a race ends.
        GameCanvas.idleTicks = 0;
        c.returnToMain();
        // Bounded, so a transition that never reaches the menus fails the assert instead of
        // hanging.
        for (int i = 0; i < 20 && GameCanvas.state != 2; ++i) {
            c.update();
            c.paint();
        }
        assertEquals(2, GameCanvas.state);
    }

    // A career under way at stage s with the drivers 9..16 in that order and the given points
    private static void career(int stage, int driver, int[] scores) {
        CardGameScreen.stageIndex = (byte) stage;
        CardGameScreen.playerDriver = (byte) driver;
        for (int i = 0; i < 8; ++i) {
            CardGameScreen.standingsDrivers[i] = (byte) (9 + i);
            CardGameScreen.standingsPoints[i] = (byte) scores[i];
        }
        // Even stages run as gameMode 0 (time challenges) and odd ones as 1 (championship races),
        // as the tests below use them.
        CardGameScreen.gameMode = stage % 2 == 0 ? 0 : 1;
    }

    // The shipped game tables as the game loaded them
    private static byte[] table(String name) {
        return (byte[]) get(name);
    }

    private static int savedPoints() {
        return ((Byte) get("savedPoints")).intValue();
    }

    @Test
    public void newCareerAsksForPracticePicksDriverAndStartsTheFirstStage() {
        menus();
        // no career yet and the practice question not answered, as a first start leaves it
        CardGameScreen.stageIndex = -2;
        key(-5);
        assertEquals("practice question", 76, c.currentScreen.titleIndex);
        key(-7);
        assertSame(get("confirmDialog"), c.currentScreen);
        key(-4);
        assertEquals(10, CardGameScreen.playerDriver);
        key(-5);
        assertEquals(0, CardGameScreen.stageIndex);
        assertSame(get("careerIntroBox"), c.currentScreen);
        key(-5);
        assertSame(get("itemMenu"), c.currentScreen);
        assertTrue(RaceScreen.isChallenge);
        key(-5);
        assertSame(get("playMenu"), c.currentScreen);
        byte[] amounts = (byte[]) get("currentAmounts");
        int before = amounts[0];
        int points = ((Byte) get("points")).intValue();
        key(-4);
        // The amount goes up only while points are left to spend.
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
        // Bounded wait for state 4, the race.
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
    public void championshipRaceAddsPointsAndTheCupEndsWithBonusOrARerun() {
        menus();
        byte[] points = table("placePoints");
        // the player (16, last) won; the others were ahead by what the winner gains over the second:
        // the second ties the player, who goes first on the tie
        int ahead = points[0] - points[1];
        career(1, 16, new int[] {ahead, ahead, ahead, ahead, ahead, ahead, ahead, 0});
        raceEnds(1, 1);
        assertSame(get("standingsMenu"), c.currentScreen);
        assertEquals(2, CardGameScreen.stageIndex);
        assertEquals(16, CardGameScreen.standingsDrivers[0]);
        assertEquals(points[0], CardGameScreen.standingsPoints[0]);
        assertEquals(points[0], CardGameScreen.standingsPoints[1]);
        // Byte 5 of record 0 holds the stage index saved after the race.
        assertEquals("saved", 2, Engine.fetchRecord(0)[5]);

        // last race of the cup, won, with exactly the second threshold gained in the cup: the second bonus
        byte[] thresholds = table("thresholds");
        // Driver 11 is slot 2, so the win brings the player exactly to thresholds[1].
        career(5, 11, new int[] {0, 0, thresholds[1] - points[0], 0, 0, 0, 0, 0});
        int saved = savedPoints();
        raceEnds(1, 1);
        assertEquals(6, CardGameScreen.stageIndex);
        assertEquals(saved + table("bonusTable")[1], savedPoints());
        key(-5);
        assertSame("cup summary", get("infoMenu"), c.currentScreen);
        key(-5);
        assertSame("what is unlocked", get("summaryMenu"), c.currentScreen);

        // last race of the second cup, out of the top three: the cup again from its start
        byte[] values = (byte[]) CardGameScreen.standingsDrivers.clone();
        byte[] scores = (byte[]) CardGameScreen.standingsPoints.clone();
        // Stage 11 ends the second cup; the player is the last driver.
        CardGameScreen.stageIndex = 11;
        CardGameScreen.playerDriver = values[7];
        raceEnds(1, 8);
        // 6 is the first stage of the second cup.
        assertEquals(6, CardGameScreen.stageIndex);
        assertArrayEquals(values, CardGameScreen.standingsDrivers);
        assertArrayEquals(scores, CardGameScreen.standingsPoints);
        key(-5);
        assertEquals("the cup run again", 20, c.currentScreen.titleIndex);
    }

    @Test
    public void timeChallengePassUnlocksTracksAndAMissOffersTheStageAgain() {
        menus();
        career(4, 9, new int[8]);
        CardGameScreen.unlockLevel = 0;
        // Stage 4 runs track 2. 99999 is worse than the best of 5000, so the stage stays at 4.
        CardGameScreen.bestTimes[2] = 5000;
        RaceScreen.distanceTravelled = 99999;
        raceEnds(4, 1);
        assertEquals(4, CardGameScreen.stageIndex);
        assertSame(get("itemSlot"), c.currentScreen.leftCommand);

        // 300 beats 5000, so it replaces the best time and the career moves on.
        RaceScreen.distanceTravelled = 300;
        raceEnds(4, 1);
        assertEquals(5, CardGameScreen.stageIndex);
        // stages 1..5 ran tracks 1, 1, 2, 2, 3: three tracks cleared
        assertEquals(2, CardGameScreen.unlockLevel);
        assertEquals(300, CardGameScreen.bestTimes[2]);
        assertSame(get("scoreItem"), c.currentScreen.leftCommand);
    }

    @Test
    public void continueResumesTheCareerAfterARestart() {
        menus();
        career(3, 12, new int[] {9, 7, 5, 3, 0, 0, 0, 0});
        CardGameScreen.unlockLevel = 1;
        CardGameScreen.bestTimes[0] = 432;
        // Changed before the save and reset after it, so only the record can bring them back on
        // boot.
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
        assertEquals(12, CardGameScreen.playerDriver);
        assertEquals(432, CardGameScreen.bestTimes[0]);
        assertEquals(1, GameCanvas.getFlag(3));
        assertEquals("language", 1, GameCanvas.langIndex);
        key(-5);
        assertSame("stage menu", get("stageMenu"), c.currentScreen);
        c.saveRecord(0);
        // Load followed by save must reproduce the record byte for byte.
        assertArrayEquals("record read back unchanged", record, Engine.fetchRecord(0));
    }

    @Test
    public void careerEndKeepsEveryTrackUnlocked() {
        menus();
        // Stage 17 is the last; the win takes it to 18 and unlocks every track.
        career(17, 9, new int[] {60, 50, 40, 30, 20, 10, 5, 0});
        CardGameScreen.unlockLevel = 3;
        raceEnds(1, 1);
        assertEquals(18, CardGameScreen.stageIndex);
        assertEquals(6, CardGameScreen.unlockLevel);
        c.setCurrentScreen(c.mainMenu);
        key(-5);
        assertSame(get("stageMenu"), c.currentScreen);
        // After the career ends, the focused entry starts a new career: two presses go to stage 0
        // and leave unlockLevel at 6.
        assertSame("new career entry", get("continueButton"), c.currentScreen.focusedItem);
        key(-5);
        key(-5);
        assertEquals(0, CardGameScreen.stageIndex);
        assertEquals(6, CardGameScreen.unlockLevel);
    }
}
