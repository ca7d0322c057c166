// Race tests (issue 5): each race job from the main menu with the phone's keys, through
// CardGameScreen and RaceScreen as the MIDlet joins them, then the rules the race rests on.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    static CardGameScreen game;
    static byte stage;

    @BeforeClass
    public static void boot() {
        Host.start();
        Host.clearRecords();
        GameCanvas.player = null;
        game = Host.canvas();
        Host.load(game, 30000);
        if ((game.currentScreen.flags & 0x1000) != 0) {
            key(-5);
        }
        key(-7);
        assertSame(game.mainMenu, game.currentScreen);
        // the practice question of a first start belongs to the career (CareerTest): skipped here
        stage = CardGameScreen.stageIndex;
        CardGameScreen.stageIndex = -1;
    }

    @AfterClass
    public static void end() {
        CardGameScreen.stageIndex = stage;
    }

    static void key(int code) {
        Host.key(game, code);
    }

    static void frame() {
        game.update();
        game.paint();
    }

    static Object get(Class owner, Object from, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(from);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Vehicle player() {
        return (Vehicle) get(RaceScreen.class, RaceScreen.instance, "player");
    }

    static Vehicle[] opponents() {
        return (Vehicle[]) get(RaceScreen.class, RaceScreen.instance, "opponents");
    }

    // From the main menu: the entry (a CardGameScreen button), FIRE, the given keys, frames until the race runs
    static RaceScreen start(String entry, int[] keys) {
        if (GameCanvas.player != null) {
            GameScreen.resultType = 2;
            GameCanvas.idleTicks = 0;
            game.returnToMain();
            for (int i = 0; i < 20 && (GameCanvas.state != 2 || GameCanvas.player != null); ++i) {
                frame();
            }
        }
        game.setCurrentScreen(game.mainMenu);
        int index = game.mainMenu.items.indexOf(get(CardGameScreen.class, game, entry));
        for (int i = 0; i < game.mainMenu.items.size(); ++i) {
            key(-1);
        }
        for (int i = 0; i < index; ++i) {
            key(-2);
        }
        key(-5);
        for (int i = 0; i < keys.length; ++i) {
            key(keys[i]);
        }
        for (int i = 0; i < 100 && GameCanvas.state != 4; ++i) {
            frame();
        }
        assertEquals("racing", 4, GameCanvas.state);
        frame();
        return RaceScreen.instance;
    }

    // Drives the player round the track by the race's own update: steers at the node two ahead
    static int drive(RaceScreen race, int frames) {
        TileMap map = race.trackMap;
        Vehicle player = player();
        int node = player.pose;
        int frame = 0;
        for (; frame < frames && GameScreen.resultType <= 0; frame++) {
            node = map.locateNode(player.getX(), player.getY(), (short) node, (short) 4);
            int target = map.nextNode(map.nextNode((short) node));
            int want = ImageDecoder.angleOf(map.nodeY[target] - player.getY(), map.nodeX[target] - player.getX()) * 360 / 255;
            int turn = ((want - TrackData.angles[player.headingHalf] / 1000) % 360 + 540) % 360 - 180;
            GameScreen.keyHeld = turn < -8 ? 1 << 2 : turn > 8 ? 1 << 3 : 0;
            race.updateRace();
        }
        GameScreen.keyHeld = 0;
        return frame;
    }

    @Test
    public void singleRaceAgainstSevenOpponentsEndsWithTheStandings() {
        RaceScreen race = start("optionButton", new int[] {-5, -5, -5});
        assertFalse(RaceScreen.isChallenge || RaceScreen.isDemo);
        assertEquals(7, opponents().length);
        int x = player().getX();
        Host.press(-1);
        for (int i = 0; i < 10; ++i) {
            frame();
        }
        assertTrue("boost", player().energy < 25600);
        Host.release(-1);
        assertTrue("moved", player().getX() != x);
        assertTrue(RaceScreen.playerRank >= 1 && RaceScreen.playerRank <= 8);
        drive(race, 2000);
        assertEquals(1, GameScreen.resultType);
        for (int i = 0; i < 20 && GameCanvas.state != 2; ++i) {
            frame();
        }
        assertNull(GameCanvas.player);
        assertSame("standings", get(CardGameScreen.class, game, "cardMenu"), game.currentScreen);
    }

    @Test
    public void timeTrialCountsTheTimerAndTheSplitsAndKeepsANewBest() {
        RaceScreen race = start("rightButton", new int[] {-5, -5});
        assertTrue(RaceScreen.isChallenge);
        assertNull(opponents());
        int time = RaceScreen.distanceTravelled;
        frame();
        frame();
        assertEquals("one tick a frame", time + 2, RaceScreen.distanceTravelled);
        int best = CardGameScreen.bestTimes[GameScreen.trackId - 1];
        drive(race, 2000);
        assertEquals(4, GameScreen.resultType);
        assertEquals("three splits", 3, ((Integer) get(RaceScreen.class, null, "segmentIndex")).intValue());
        int[] progress = (int[]) get(RaceScreen.class, null, "segmentProgress");
        int[] limits = (int[]) get(RaceScreen.class, null, "splitLimits");
        assertTrue(progress[0] + limits[0] > 0 && progress[0] + limits[0] < progress[1] + limits[1]);
        time = RaceScreen.distanceTravelled;
        race.updateRace();
        assertEquals("stopped at the line", time, RaceScreen.distanceTravelled);
        for (int i = 0; i < 20 && GameCanvas.state != 2; ++i) {
            frame();
        }
        assertEquals(2, GameCanvas.state);
        assertEquals(Math.min(best, time), CardGameScreen.bestTimes[GameScreen.trackId - 1]);
    }

    @Test
    public void practiceShowsItsMessagesAndFireDismissesThem() {
        start("saveButton", new int[] {-2, -2, -2, -2, -5});
        assertTrue(RaceScreen.isDemo);
        assertEquals(0, GameScreen.trackId);
        for (int i = 0; i < 20 && MessageBox.isHidden(); ++i) {
            frame();
        }
        assertFalse("message", MessageBox.isHidden());
        int x = player().getX();
        frame();
        assertEquals("the race waits", x, player().getX());
        key(-5);
        assertTrue(MessageBox.isHidden());
    }

    @Test
    public void pauseMenuResumesRestartsAndQuitsAfterTheQuestion() {
        RaceScreen race = start("optionButton", new int[] {-5, -5, -5});
        key(-7);
        assertSame(game.pauseMenu, game.currentScreen);
        assertFalse(GameScreen.active);
        key(-5);
        assertEquals("resumed", 4, GameCanvas.state);
        assertTrue(GameScreen.active);
        game.pauseGame();
        frame();
        game.resume();
        frame();
        assertSame("host pause", game.pauseMenu, game.currentScreen);
        key(-2);
        key(-5);
        for (int i = 0; i < 100 && GameCanvas.state != 4; ++i) {
            frame();
        }
        assertNotSame("restarted", race, RaceScreen.instance);
        key(-7);
        for (int i = 0; i < 4; ++i) {
            key(-2);
        }
        key(-5);
        assertNotSame("question", game.pauseMenu, game.currentScreen);
        key(-6);
        for (int i = 0; i < 20 && GameCanvas.state != 2; ++i) {
            frame();
        }
        assertEquals(2, GameScreen.resultType);
        assertNull(GameCanvas.player);
    }

    @Test
    public void headingTablesTurnAHeadingIntoItsDirection() {
        RaceScreen.ticksAhead = 0;
        for (int h = 0; h < 24; h++) {
            Vehicle car = new Vehicle((short) 0, (byte) 0, 0);
            car.setPosition(5000, 5000);
            car.speed = 750;
            car.setHeadingKeepSpeed(h * 2);
            for (int i = 0; i < 11; i++) {
                car.advancePosition();
            }
            int dx = car.getX() - 5000;
            int dy = car.getY() - 5000;
            int angle = ImageDecoder.angleOf(dy, dx) * 360 / 255;
            int off = Math.abs(((angle - TrackData.angles[h] / 1000) % 360 + 540) % 360 - 180);
            assertTrue("heading " + h + " moves along its angle", off <= 3);
            Vehicle other = new Vehicle((short) 0, (byte) 0, 0);
            other.setPosition(5000, 5000);
            other.faceTarget(5000 + dx * 10, 5000 + dy * 10);
            assertEquals("faces heading " + h, h, other.headingHalf);
        }
        // 0 up, 6 right, 12 down, 18 left; the diagonals run two across per one down
        assertEquals(0, TrackData.cosTable[0]);
        assertTrue(TrackData.sinTable[0] < 0 && TrackData.cosTable[12] > 0 && TrackData.sinTable[24] > 0 && TrackData.cosTable[36] < 0);
        Vehicle car = new Vehicle((short) 0, (byte) 0, 0);
        car.speed = 750;
        car.setHeadingKeepSpeed(6);
        car.advancePosition();
        assertEquals(car.getDxFixed(), -2 * car.getDyFixed());
    }

    @Test
    public void rankChangesWhenThePlayerPassesOneAndWhenOnePassesThePlayer() {
        RaceScreen race = start("optionButton", new int[] {-5, -5, -5});
        TileMap map = race.trackMap;
        drive(race, 15);
        int rank = RaceScreen.playerRank;
        Vehicle ahead = opponents()[rank - 2];
        assertTrue(ahead.getTag() == 3 || ahead.getTag() == 5);
        short past = map.nextNode(map.nextNode(ahead.pose));
        player().setPosition(map.nodeX[past], map.nodeY[past]);
        race.updateRace();
        assertEquals("passed one", rank - 1, RaceScreen.playerRank);
        Vehicle behind = opponents()[rank - 2];
        behind.setTag(4);
        behind.setPosition(map.nodeX[map.nextNode(past)], map.nodeY[map.nextNode(past)]);
        race.updateRace();
        assertEquals("passed by one", rank, RaceScreen.playerRank);
    }

    @Test
    public void aCarAtAWallCrashesAndRecoversOnThePath() {
        RaceScreen race = start("rightButton", new int[] {-5, -5});
        TileMap map = race.trackMap;
        Vehicle player = player();
        drive(race, 3);
        assertEquals(0, player.getTag());
        int x = player.getX();
        int y = player.getY();
        while ((map.collisionAt(x, y) & 0x200000) == 0) {
            y--;
        }
        player.setPosition(x, y + 4);
        player.speed = 750;
        player.setHeadingKeepSpeed(0);
        int frame = 0;
        while (player.getTag() != 13 && frame++ < 5) {
            race.updateRace();
        }
        assertEquals("crashed", 13, player.getTag());
        while (player.getTag() != 0 && frame++ < 40) {
            race.updateRace();
        }
        assertEquals("recovered", 0, player.getTag());
        assertEquals(0, map.collisionAt(player.getX(), player.getY()) & 0x200000);
    }
}
