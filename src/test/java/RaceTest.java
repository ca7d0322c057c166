// Race tests: each race job from the main menu with the phone's keys, through CardGameScreen and
// RaceScreen as the MIDlet joins them (the race loads its own track), then the rules the race rests on.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test begins with start(), which first ends any race an earlier test left running, so the
 * tests share the one game booted below without depending on the order they run in.
 */
public class RaceTest {
    static CardGameScreen game;

    @BeforeClass
    public static void boot() {
        // Records are cleared so the boot takes the first-start path: a language question (flag
        // 0x1000), then the sound question, then the main menu.
        Host.start();
        Host.clearRecords();
        game = Host.canvas();
        Host.load(game, 30000);
        if ((game.currentScreen.flags & 0x1000) != 0) {
            // FIRE accepts the focused language; the back key after it answers the sound question,
            // which leaves the main menu.
            key(-5);
        }
        key(-7);
        assertSame(game.mainMenu, game.currentScreen);
        // the practice question of a first start belongs to the career (CareerTest): skipped here
        CardGameScreen.stageIndex = -1;
    }

    static void key(int code) {
        Host.key(game, code);
    }

    static void frame() {
        game.update();
        game.paint();
    }

    /**
     * With from null this reads a static field, as the time trial test does. Any reflection
     * failure becomes a RuntimeException, so a renamed field fails the test rather than giving
     * null.
     */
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
        // Reads the private player of whichever race is current, so it must be called after
        // racing() has returned that race.
        return (Vehicle) get(RaceScreen.class, RaceScreen.instance, "player");
    }

    static Vehicle[] opponents() {
        return (Vehicle[]) get(RaceScreen.class, RaceScreen.instance, "opponents");
    }

    // Frames until the race runs
    static RaceScreen racing() {
        // At most 100 frames; the assertion then fails instead of the test looping on a race that
        // never starts.
        for (int i = 0; i < 100 && GameCanvas.state != 4; ++i) {
            frame();
        }
        assertEquals("racing", 4, GameCanvas.state);
        return RaceScreen.instance;
    }

    // From the main menu: the entry (a CardGameScreen button), FIRE, the given keys, frames until the race runs
    static RaceScreen start(String entry, int[] keys) {
        // A race still running is ended with result type 2, the value the pause menu's quit
        // leaves, and frames run until both the menus are back and the player is gone.
        if (GameCanvas.player != null) {
            GameScreen.resultType = 2;
            GameCanvas.idleTicks = 0;
            game.returnToMain();
            for (int i = 0; i < 20 && (GameCanvas.state != 2 || GameCanvas.player != null); ++i) {
                frame();
            }
        }
        game.setCurrentScreen(game.mainMenu);
        // indexOf gives -1 when the button is not a main menu entry; the down loop then makes no
        // step and the first entry opens.
        int index = game.mainMenu.items.indexOf(get(CardGameScreen.class, game, entry));
        // As many ups as there are entries, enough to bring the focus to the first entry from
        // wherever it was.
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
        return racing();
    }

    // Race frames by the race's own update (without the loop's frame wait) with a host key held
    static void hold(RaceScreen race, int keyCode, int frames) {
        // The key stays down for all the frames; updateRace() is called without paint, so many
        // frames pass quickly.
        Host.press(keyCode);
        for (int i = 0; i < frames; ++i) {
            race.updateRace();
        }
        Host.release(keyCode);
    }

    // Drives the player with the arrow keys held as a player holds them, steering at the node two
    // ahead, until the race ends or the frames run out. No opponent may drive on a wall; returns the
    // furthest node an opponent reached.
    static int drive(RaceScreen race, int frames) {
        TileMap map = race.trackMap;
        Vehicle player = player();
        Vehicle[] opponents = opponents();
        // The node is carried from frame to frame, so each locateNode call starts its search from
        // the last node found.
        int node = player.pose;
        int held = 0;
        int furthest = 0;
        for (int frame = 0; frame < frames && GameScreen.resultType <= 0; frame++) {
            node = map.locateNode(player.getX(), player.getY(), node, (short) 4);
            int target = map.nextNode(map.nextNode(node));
            // angleOf's result is taken as 0..255 for a full turn and scaled to degrees: 128 gives
            // 128 * 360 / 255 = 180.
            int want = ImageDecoder.angleOf(map.nodeY[target] - player.getY(), map.nodeX[target] - player.getX()) * 360 / 255;
            // TrackData.angles hold thousandths of a degree; the difference is folded into
            // -180..179, e.g. want 10 and heading 350: (-340 % 360 + 540) % 360 - 180 = 20, a turn
            // to the right.
            int turn = ((want - TrackData.angles[player.headingHalf] / 1000) % 360 + 540) % 360 - 180;
            // Within 8 degrees either way no arrow is held, which keeps the steering from swinging
            // from side to side.
            int arrow = turn < -8 ? -3 : turn > 8 ? -4 : 0;
            // Keys are pressed or released only when the wanted arrow changes, so an arrow stays
            // down over many frames as a player's thumb would hold it.
            if (arrow != held) {
                if (held != 0) {
                    Host.release(held);
                }
                if (arrow != 0) {
                    Host.press(arrow);
                }
                held = arrow;
            }
            race.updateRace();
            // opponents is null in a time trial, where this check is skipped.
            for (int i = 0; opponents != null && i < opponents.length; i++) {
                if (opponents[i].active) {
                    // Bit 0x200000 of collisionAt marks a wall here, the same bit the crash test
                    // walks up to.
                    assertEquals("opponent on a wall", 0, map.collisionAt(opponents[i].getX(), opponents[i].getY()) & 0x200000);
                    furthest = Math.max(furthest, opponents[i].pose);
                }
            }
        }
        // The held arrow is let go so it cannot leak into the next race or test.
        if (held != 0) {
            Host.release(held);
        }
        return furthest;
    }

    @Test
    public void singleRaceAgainstSevenOpponentsEndsWithTheStandings() {
        RaceScreen race = start("singleRaceButton", new int[] {-5, -5, -5});
        assertFalse(RaceScreen.isChallenge || RaceScreen.isDemo);
        assertEquals(7, opponents().length);
        assertTrue(RaceScreen.playerRank >= 1 && RaceScreen.playerRank <= 8);
        // Over half the track's nodes reached within 2000 frames shows the opponents keep driving.
        assertTrue("the opponents drive round", drive(race, 2000) > race.trackMap.nodeCount / 2);
        assertEquals(1, GameScreen.resultType);
        for (int i = 0; i < 20 && GameCanvas.state != 2; ++i) {
            frame();
        }
        assertNull(GameCanvas.player);
        assertSame("standings", get(CardGameScreen.class, game, "standingsMenu"), game.currentScreen);
    }

    // Headings run 0..23 clockwise: how far a heading turned, negative to the left
    static int turned(int from, int to) {
        // The result is in -12..11: from 22 to 1 gives (1 - 22 + 36) % 24 - 12 = 3 steps right,
        // from 1 to 22 gives -3.
        return (to - from + 36) % 24 - 12;
    }

    @Test
    public void drivingSteersBoostsBrakesAndCrashesOnWallsAndTyres() {
        RaceScreen race = start("timeTrialButton", new int[] {-5, -5});
        // A first time trial moves the car away from the start, so the second one can show
        // recovery uses the crash site and not where the first race left the car.
        drive(race, 300);
        race = start("timeTrialButton", new int[] {-5, -5});
        TileMap map = race.trackMap;
        Vehicle player = player();
        drive(race, 3);
        // right after the start, head on into the wall above: a crash, then back on the path where it
        // crashed (not where the last race left the car)
        int x = player.getX();
        int y = player.getY();
        while ((map.collisionAt(x, y) & 0x200000) == 0) {
            y--;
        }
        // Four units below the first wall cell above, facing heading 0 at speed 750, the car
        // reaches the wall within 5 frames.
        player.setPosition(x, y + 4);
        player.speed = 750;
        player.setHeadingKeepSpeed(0);
        int frame = 0;
        // frame is shared by both loops: at most 40 frames in all for crash and recovery.
        while (player.getTag() != 13 && frame++ < 5) {
            race.updateRace();
        }
        assertEquals("crashed", 13, player.getTag());
        while (player.getTag() != 0 && frame++ < 40) {
            race.updateRace();
        }
        assertEquals("recovered", 0, player.getTag());
        assertEquals(0, map.collisionAt(player.getX(), player.getY()) & 0x200000);
        // The distance is compared with a squared bound, i.e. within 400 units of the crash.
        assertTrue("near the crash", ImageDecoder.distance(x, y, player.getX(), player.getY()) < 400 * 400);

        drive(race, 30);
        assertEquals("in the player's hands", 0, player.getTag());
        int heading = player.headingHalf;
        hold(race, -3, 3);
        assertTrue("left", turned(heading, player.headingHalf) < 0);
        heading = player.headingHalf;
        hold(race, -4, 3);
        assertTrue("right", turned(heading, player.headingHalf) > 0);
        int speed = player.speed;
        int energy = player.energy;
        // Up (-1) boosts at the cost of energy; down (-2) brakes.
        hold(race, -1, 5);
        assertTrue("boost", player.speed > speed && player.energy < energy);
        speed = player.speed;
        hold(race, -2, 5);
        assertTrue("brake", player.speed < speed);

        // the track's objects: the tyres crash the car, the oil does not
        int crashes = 0;
        // The car is put on each track object in turn; each must be recovered from within 40
        // frames, and some but not all objects crash it.
        for (int k = 0; k < map.cellIndexMap.length; k++) {
            ActorController actor = map.findActor(k);
            player.setPosition(actor.sprite.offsetX, actor.sprite.offsetY);
            race.updateRace();
            crashes += player.getTag() == 13 ? 1 : 0;
            for (frame = 0; player.getTag() != 0 && frame < 40; frame++) {
                race.updateRace();
            }
            assertEquals("recovered", 0, player.getTag());
        }
        assertTrue(crashes > 0 && crashes < map.cellIndexMap.length);
    }

    @Test
    public void timeTrialOnEveryTrackCountsTheTimerAndTheSplitsAndKeepsANewBest() {
        // Every track is unlocked so the track list offers them all; the level is set back to 0 at
        // the end.
        CardGameScreen.unlockLevel = 6;
        byte[] tracks = (byte[]) get(CardGameScreen.class, null, "levelValues");
        RaceScreen race = start("timeTrialButton", new int[] {-5, -5});
        for (int track = 0; track < tracks.length; ++track) {
            if (track > 0) {
                // the result's OK: the track list, then the next track, the car, go
                key(-5);
                key(-4);
                key(-5);
                key(-5);
                race = racing();
            }
            assertEquals(tracks[track], GameScreen.trackId);
            assertTrue(RaceScreen.isChallenge);
            assertNull(opponents());
            // distanceTravelled serves as the race timer, one tick a frame.
            int time = RaceScreen.distanceTravelled;
            frame();
            frame();
            assertEquals("one tick a frame", time + 2, RaceScreen.distanceTravelled);
            // bestTimes is indexed by trackId - 1, so track ids start at 1.
            int best = CardGameScreen.bestTimes[GameScreen.trackId - 1];
            drive(race, 2000);
            assertEquals(4, GameScreen.resultType);
            assertEquals("three splits", 3, ((Integer) get(RaceScreen.class, null, "segmentIndex")).intValue());
            int[] progress = (int[]) get(RaceScreen.class, null, "segmentProgress");
            int[] limits = (int[]) get(RaceScreen.class, null, "splitLimits");
            // The first split must be above zero and before the second.
            assertTrue(progress[0] + limits[0] > 0 && progress[0] + limits[0] < progress[1] + limits[1]);
            time = RaceScreen.distanceTravelled;
            race.updateRace();
            assertEquals("stopped at the line", time, RaceScreen.distanceTravelled);
            for (int i = 0; i < 20 && GameCanvas.state != 2; ++i) {
                frame();
            }
            assertEquals(2, GameCanvas.state);
            // The stored best is the lower of the old best and this run's time.
            assertEquals(Math.min(best, time), CardGameScreen.bestTimes[GameScreen.trackId - 1]);
        }
        CardGameScreen.unlockLevel = 0;
    }

    @Test
    public void practiceShowsItsMessagesAndFireDismissesThem() {
        // Four downs in Help reach the practice topic, which starts a demo race on track 0.
        start("helpButton", new int[] {-2, -2, -2, -2, -5});
        assertTrue(RaceScreen.isDemo);
        assertEquals(0, GameScreen.trackId);
        // The first message may take up to 20 frames to appear.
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
        RaceScreen race = start("singleRaceButton", new int[] {-5, -5, -5});
        // The starting place is kept to check a restart puts the player there again.
        int place = RaceScreen.playerRank;
        // The back soft key pauses the race and opens the pause menu.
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
        // The second pause entry restarts the race as a new RaceScreen.
        key(-2);
        key(-5);
        assertNotSame("restarted", race, racing());
        assertEquals("restarted on the same place", place, RaceScreen.playerRank);
        key(-7);
        // The entry four steps down asks a question; the left soft key (-6) confirms leaving.
        for (int i = 0; i < 4; ++i) {
            key(-2);
        }
        key(-5);
        assertNotSame("question", game.pauseMenu, game.currentScreen);
        key(-6);
        for (int i = 0; i < 20 && GameCanvas.state != 2; ++i) {
            frame();
        }
        // Quitting leaves result type 2, the same value start() uses to end a race.
        assertEquals(2, GameScreen.resultType);
        assertNull(GameCanvas.player);
    }

    @Test
    public void rankChangesWhenThePlayerPassesOneAndWhenOnePassesThePlayer() {
        RaceScreen race = start("singleRaceButton", new int[] {-5, -5, -5});
        TileMap map = race.trackMap;
        drive(race, 15);
        int rank = RaceScreen.playerRank;
        // The test reads opponents()[rank - 2] as the car one place ahead, so it relies on the
        // opponents being kept in order of place without the player.
        Vehicle ahead = opponents()[rank - 2];
        assertTrue(ahead.getTag() == 3 || ahead.getTag() == 5);
        // Two nodes past that car along the track's path, the player is ahead of it after one
        // update.
        short past = map.nextNode(map.nextNode(ahead.pose));
        player().setPosition(map.nodeX[past], map.nodeY[past]);
        race.updateRace();
        assertEquals("passed one", rank - 1, RaceScreen.playerRank);
        // After the pass the same index holds the car now just behind the player, which is moved
        // one node past the player.
        Vehicle behind = opponents()[rank - 2];
        behind.setTag(4);
        behind.setPosition(map.nodeX[map.nextNode(past)], map.nodeY[map.nextNode(past)]);
        race.updateRace();
        assertEquals("passed by one", rank, RaceScreen.playerRank);
    }
}
