// Tests of the tracks: the level files load through TileMap, tiles give their collision flags,
// regions start script steps in order and per mode, and a race runs round a track on its nodes.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

public class TrackTest {
    @BeforeClass
    public static void boot() {
        Host.start();
        Host.load(Host.canvas(), 30000);
    }

    // Reads /l<n> as RaceScreen.loadLevel does and checks nothing is left over.
    private static TileMap level(int n) {
        DataReader reader = Engine.openResource("/l" + n);
        assertEquals(n, reader.readShort());
        TileMap map = new TileMap();
        map.load(reader);
        reader.readShort();
        reader.readShort();
        for (int k = reader.readShort(); k > 0; k--) {
            reader.readShort();
        }
        reader.readByte();
        for (int k = reader.readShort(); k > 0; k--) {
            int op = reader.readByte();
            if (op == 4 || op == 5) {
                reader.readByte();
            } else {
                reader.readShort();
            }
        }
        assertTrue("/l" + n + " has bytes left", reader.atEnd());
        return map;
    }

    @Test
    public void everyTrackLoadsWithAClosedPathOnTheRoad() {
        for (int n = 0; n <= 6; n++) {
            TileMap map = level(n);
            assertEquals(0, map.collisionAt(map.nodeX[0], map.nodeY[0]));
            // from node 8 the path runs round the lap and back to 8, every node on the road
            int node = 8;
            int steps = 0;
            do {
                int next = map.nextNode(node);
                assertEquals(0, map.collisionAt(map.nodeX[next], map.nodeY[next]) & 0x200000);
                assertTrue(Math.abs(map.nodeX[next] - map.nodeX[node]) + Math.abs(map.nodeY[next] - map.nodeY[node]) < 200);
                node = next;
            } while (node != 8 && ++steps < map.nodeCount);
            assertEquals("/l" + n, map.nodeCount - 10, steps);
        }
    }

    @Test
    public void collisionAtReadsTheFlagsOfTheTileUnderThePoint() {
        TileMap map = level(1);
        int x = map.nodeX[8];
        int y = map.nodeY[8];
        int flags = 0;
        // up from the road: grass, then wall, each starting at a tile edge
        while ((flags = map.collisionAt(x, y)) == 0) {
            y--;
        }
        assertEquals(map.tileSize - 1, y % map.tileSize);
        assertEquals(0xf0000, flags);
        while ((flags = map.collisionAt(x, y)) == 0xf0000) {
            y--;
        }
        assertEquals(map.tileSize - 1, y % map.tileSize);
        assertEquals(0x200000, flags);
        assertEquals(0x200000, map.collisionAt(-1, map.nodeY[8]));
        // on an actor: its flags (oil 1 | 4 slides, tyres 1 | 8 crash); on the open road none
        Vehicle car = new Vehicle((short) 0, (byte) 0, 0);
        for (int k = 0; k < map.cellIndexMap.length; k++) {
            ActorController actor = map.findActor(k);
            car.setPosition(actor.sprite.offsetX, actor.sprite.offsetY);
            int hit = map.checkCollision(car);
            assertTrue(hit == (1 | 4) || hit == (1 | 8));
            assertEquals(actor, map.spawnActor);
        }
        car.setPosition(map.nodeX[0], map.nodeY[0]);
        assertEquals(0, map.checkCollision(car));
    }

    // Drives a car along the nodes from the back of the grid round one lap; the action codes run.
    private static String lap(TileMap map) {
        Vehicle car = new Vehicle((short) 0, (byte) 0, 0);
        StringBuffer codes = new StringBuffer();
        int node = 0;
        int laps = 0;
        while (laps < 2) {
            int next = map.nextNode(node);
            for (int k = 0; k < 10; k++) {
                car.setPosition(map.nodeX[node] + (map.nodeX[next] - map.nodeX[node]) * k / 10,
                        map.nodeY[node] + (map.nodeY[next] - map.nodeY[node]) * k / 10);
                map.trackVehicle(car);
                while (map.hasMoreActions()) {
                    int code = map.nextAction();
                    codes.append(code).append(' ');
                    if (code == 22 || code == 26) {
                        map.readArg();
                    }
                    if (code == 5 || code == 8) {
                        map.readArg();
                        map.readArg();
                    }
                    if (code == 7 || code == 9) {
                        map.readArg();
                    }
                }
            }
            laps += next == 8 ? 1 : 0;
            node = next;
        }
        return codes.toString().trim();
    }

    @Test
    public void regionsStartTheirStepsInOrderAndPerMode() {
        // a race: the grid starts it (HUD 8, control 5, state 7, opponents 9, timer 25), the line ends it
        assertEquals("8 5 7 9 25 21 22 99", lap(level(1)));
        // a time trial (reset): three splits (26), the last at the line with the timed result (27)
        TileMap map = level(1);
        map.reset();
        assertEquals("8 5 7 9 25 26 26 26 27", lap(map));
        // the line does nothing before the lap is done
        map = level(1);
        Vehicle car = new Vehicle((short) 0, (byte) 0, 0);
        map.attach(car, map.nodeCount - 1, -1);
        map.trackVehicle(car);
        assertFalse(map.hasMoreActions());
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = RaceScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aRaceRunsRoundTheTrackWithTheOpponentsOnTheNodes() throws Exception {
        CardGameScreen.gameMode = 2;
        RaceScreen.isChallenge = false;
        RaceScreen.isDemo = false;
        RaceScreen.startSlot = -1;
        GameScreen.trackId = 2;
        RaceScreen race = new RaceScreen(CardGameScreen.vehicleTypes[0]);
        race.load();
        while (!race.isReady()) {
        }
        TileMap map = race.trackMap;
        Vehicle player = (Vehicle) field(race, "player");
        Vehicle[] opponents = (Vehicle[]) field(race, "opponents");
        assertNotNull(opponents);
        int node = player.pose;
        int furthest = 0;
        for (int frame = 0; frame < 1500 && GameScreen.resultType <= 0; frame++) {
            // steer the player at the node two ahead of the one it passed
            node = map.locateNode(player.getX(), player.getY(), node, (short) 4);
            int target = map.nextNode(map.nextNode(node));
            int want = ImageDecoder.angleOf(map.nodeY[target] - player.getY(), map.nodeX[target] - player.getX()) * 360 / 255;
            int turn = ((want - TrackData.angles[player.headingHalf] / 1000) % 360 + 540) % 360 - 180;
            GameScreen.keyHeld = turn < -8 ? 1 << 2 : turn > 8 ? 1 << 3 : 0;
            race.updateRace();
            assertFalse(player.getTag() == 13);
            for (int i = 0; i < opponents.length; i++) {
                if (opponents[i].active) {
                    assertEquals(0, map.collisionAt(opponents[i].getX(), opponents[i].getY()) & 0x200000);
                    furthest = Math.max(furthest, opponents[i].pose);
                }
            }
        }
        assertEquals(1, GameScreen.resultType);
        assertTrue(TileMap.levelDone);
        assertTrue(furthest > map.nodeCount / 2);
        race.dispose();
    }
}
