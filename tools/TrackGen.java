// Writes the track files /l0 (practice) .. /l6 and their tile strips /ts0, /ts1, /bg0 (plain Java 17).
// A level file is what RaceScreen.loadLevel reads: short track number, the map (TileMap.load),
// short laps, short 0, short split count and the split times (ticks), byte level kind, short rule
// count and the rules (byte opcode, then a short, or a byte for opcodes 4 and 5).
// The map: byte bank, byte bank, byte tile size, short columns, short rows, a byte per tile,
// byte (tile kinds - 1), an int per kind (ImageDecoder.readTileInfo: tile | flip << 14 | collision << 16);
// regions: short 0, short count, per region short x, short y, byte w, byte h (tiles), int flags
// (bit 0 done, bit 1 race only, bit 2 time trial only, step index << 8);
// path nodes: short count, short data count, per node int (x / 2 | y / 2 << 12 | data count << 30)
// and its data (the node it leads to); actors (ActorController.readState), sorted by y;
// script steps: short count, per step short byte length and its shorts (action code, arguments).
// Usage: java TrackGen <resource dir>
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class TrackGen {
    static final int TILE = 24;
    // Half width of the road and width of the grass beside it, in ground units (a y pixel is two).
    static final int ROAD = 72, GRASS = 56;
    // Tile kinds (the bytes of the map) and their strip tiles.
    static final int ASPHALT = 1, GRASS_TILE = 2, WALL = 3, LINE = 4;
    // Collision flags (bits 16-23 of the tile info): grass is a full tile of quadrant bits, a wall is bit 21.
    static final int GRASS_FLAGS = 0x0f, WALL_FLAGS = 0x20;
    // Node spacing (screen pixels) and the pace the split times assume (ground pixels a tick).
    static final int NODE_GAP = 80, PACE = 16;
    // Sprite of the track objects: sequence 0 oil slick (flags 1 | 4: slides), 1 tyre stack (flags 1 | 8: crash).
    static final int OBJECT_SPRITE = 6, OIL = 0, TYRES = 1;
    // Script actions (RaceScreen.updateRace).
    static final int A_ARG = 0, A_CAMERA = 4, A_BARS = 8, A_MODE = 5, A_WAIT = 6, A_STATE = 7, A_RANKS = 9,
            A_FINISH = 21, A_COUNT = 22, A_TIMER = 25, A_SPLIT = 26, A_TIMED = 27, A_MESSAGE = 29,
            A_CHECK = 30, A_PLACED = 99;
    // strings[] ids of the practice messages.
    static final int MSG_WELCOME = 1, MSG_BOOST = 2, MSG_DRIFT = 3, MSG_BRAKE = 4, MSG_GRASS = 5, MSG_LINE = 6;

    // Corners of each circuit (screen pixels, clockwise, the first edge runs to the right).
    static final int[][] CIRCUITS = {
        {0, 0, 1600, 0, 1600, 700, 0, 700},
        {0, 0, 2200, 0, 2200, 700, 0, 700},
        {0, 0, 1800, 0, 1800, 1000, 1000, 1000, 1000, 500, 0, 500},
        {0, 0, 1200, 0, 1600, 400, 2400, 400, 2400, 1000, 0, 1000},
        {0, 0, 800, 0, 800, 700, 1600, 700, 1600, 0, 2400, 0, 2400, 1300, 0, 1300},
        {0, 0, 2600, 0, 2600, 1300, 1700, 1300, 1300, 700, 900, 1300, 0, 1300},
        {0, 0, 1600, 0, 1600, 500, 2600, 500, 2600, 1400, 1400, 1400, 1400, 900, 0, 900},
    };
    static final int[] BANKS = {2, 0, 0, 0, 1, 1, 1};

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        writeStrip(new File(dir, "ts0"), 0x707070, 0x3c9a3c, 0xb03030, 0xffffff);
        writeStrip(new File(dir, "ts1"), 0x55555f, 0xc8a860, 0x705030, 0xffe040);
        writeStrip(new File(dir, "bg0"), 0x808080, 0x50b050, 0x3050a0, 0xffffff);
        for (int n = 0; n <= 6; n++) {
            Track track = new Track(n);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "l" + n))) {
                out.write(track.write());
            }
            System.out.println("l" + n + ": " + track.cols + "x" + track.rows + " tiles, " + track.nodes.size() / 3
                    + " nodes, lap " + track.lapTicks + " ticks, splits " + track.splits[0] + " " + track.splits[1]
                    + " " + track.splits[2]);
        }
    }

    // Tiles 0 asphalt, 1 grass, 2 wall, 3 start line, each TILE square, side by side.
    static void writeStrip(File file, int road, int grass, int wall, int line) throws IOException {
        BufferedImage img = new BufferedImage(4 * TILE, TILE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < TILE; x++) {
                img.setRGB(x, y, ((x * 7 + y * 13) % 11 == 0) ? shade(road, 12) : road);
                img.setRGB(TILE + x, y, ((x * 5 + y * 3) % 7 == 0) ? shade(grass, -24) : grass);
                img.setRGB(2 * TILE + x, y, ((x + y) / 6 % 2 == 0) ? wall : shade(wall, 60));
                img.setRGB(3 * TILE + x, y, ((x / 6 + y / 6) % 2 == 0) ? line : 0x202020);
            }
        }
        ImageIO.write(img, "png", file);
    }

    static int shade(int rgb, int d) {
        int r = Math.max(0, Math.min(255, (rgb >> 16 & 255) + d));
        int g = Math.max(0, Math.min(255, (rgb >> 8 & 255) + d));
        int b = Math.max(0, Math.min(255, (rgb & 255) + d));
        return r << 16 | g << 8 | b;
    }

    static class Track {
        final int number, cols, rows;
        final byte[] map;
        // The centre line, a point every few pixels, and the distance along it at each point.
        final List<double[]> line = new ArrayList<>();
        double length;
        // x, y, node it leads to (-1: the next one) of each node.
        final List<Integer> nodes = new ArrayList<>();
        final List<int[]> regions = new ArrayList<>();
        final List<int[]> actors = new ArrayList<>();
        final List<short[]> steps = new ArrayList<>();
        final int[] splits = new int[3];
        int lapTicks;
        double startDist;

        Track(int number) {
            this.number = number;
            int[] c = CIRCUITS[number];
            int margin = 8 * TILE;
            int maxX = 0, maxY = 0;
            for (int k = 0; k < c.length; k += 2) {
                maxX = Math.max(maxX, c[k]);
                maxY = Math.max(maxY, c[k + 1]);
            }
            cols = (maxX + 2 * margin) / TILE + 1;
            rows = (maxY + 2 * margin) / TILE + 1;
            buildLine(c, margin);
            map = new byte[cols * rows];
            fillTiles();
            placeNodes();
            placeScript();
            placeActors();
        }

        // Rounded corners: each corner becomes a curve from r before it to r after it.
        void buildLine(int[] c, int margin) {
            int n = c.length / 2;
            for (int k = 0; k < n; k++) {
                double px = c[2 * k] + margin, py = c[2 * k + 1] + margin;
                double ax = c[2 * ((k + n - 1) % n)] + margin, ay = c[2 * ((k + n - 1) % n) + 1] + margin;
                double bx = c[2 * ((k + 1) % n)] + margin, by = c[2 * ((k + 1) % n) + 1] + margin;
                double la = Math.hypot(ax - px, ay - py), lb = Math.hypot(bx - px, by - py);
                double r = Math.min(240, 0.4 * Math.min(la, lb));
                double sx = px + (ax - px) * r / la, sy = py + (ay - py) * r / la;
                double ex = px + (bx - px) * r / lb, ey = py + (by - py) * r / lb;
                for (int s = 0; s <= 24; s++) {
                    double t = s / 24.0;
                    addPoint((1 - t) * (1 - t) * sx + 2 * t * (1 - t) * px + t * t * ex,
                            (1 - t) * (1 - t) * sy + 2 * t * (1 - t) * py + t * t * ey);
                }
                // the straight to the next corner
                double nlb = Math.min(240, 0.4 * Math.min(lb, Math.hypot(c[2 * ((k + 2) % n)] + margin - bx,
                        c[2 * ((k + 2) % n) + 1] + margin - by)));
                double tx = bx + (px - bx) * nlb / lb, ty = by + (py - by) * nlb / lb;
                int steps = (int) (Math.hypot(tx - ex, ty - ey) / 8);
                for (int s = 1; s < steps; s++) {
                    addPoint(ex + (tx - ex) * s / steps, ey + (ty - ey) * s / steps);
                }
            }
            double[] first = line.get(0);
            double[] last = line.get(line.size() - 1);
            length = last[2] + Math.hypot(first[0] - last[0], first[1] - last[1]);
            // The start line a quarter of the way along the first (top, rightwards) straight.
            double topLength = c[2] - 2 * Math.min(240, 0.4 * c[2]);
            startDist = line.get(24)[2] + 0.2 * topLength;
        }

        void addPoint(double x, double y) {
            double d = 0;
            if (!line.isEmpty()) {
                double[] p = line.get(line.size() - 1);
                d = p[2] + Math.hypot(x - p[0], y - p[1]);
            }
            line.add(new double[] {x, y, d});
        }

        // Point, direction and ground distance travelled at distance d (screen pixels) along the line.
        double[] at(double d) {
            d = ((d % length) + length) % length;
            int n = line.size();
            for (int k = 0; k < n; k++) {
                double[] p = line.get(k), q = line.get((k + 1) % n);
                double end = k + 1 < n ? q[2] : length;
                if (d <= end) {
                    double t = end == p[2] ? 0 : (d - p[2]) / (end - p[2]);
                    double dx = q[0] - p[0], dy = q[1] - p[1], l = Math.hypot(dx, dy);
                    return new double[] {p[0] + t * dx, p[1] + t * dy, dx / l, dy / l};
                }
            }
            return null;
        }

        // Ground distance (a y pixel counts two) from (x, y) to the centre line.
        double distance(double x, double y) {
            double best = Double.MAX_VALUE;
            int n = line.size();
            for (int k = 0; k < n; k++) {
                double[] p = line.get(k), q = line.get((k + 1) % n);
                double ax = p[0], ay = 2 * p[1], bx = q[0], by = 2 * q[1], gx = x, gy = 2 * y;
                double dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
                double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((gx - ax) * dx + (gy - ay) * dy) / l2));
                double ex = ax + t * dx - gx, ey = ay + t * dy - gy;
                best = Math.min(best, ex * ex + ey * ey);
            }
            return Math.sqrt(best);
        }

        void fillTiles() {
            double[] s = at(startDist);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    double x = col * TILE + TILE / 2.0, y = row * TILE + TILE / 2.0;
                    double d = distance(x, y);
                    byte kind = (byte) (d <= ROAD ? ASPHALT : d <= ROAD + GRASS ? GRASS_TILE : WALL);
                    if (kind == ASPHALT && col == (int) (s[0] / TILE) && Math.abs(y - s[1]) < ROAD) {
                        kind = LINE;
                    }
                    map[row * cols + col] = kind;
                }
            }
        }

        // Nodes 0-7: the grid past the start line, two lanes, 0 at the back; each leads to the one ahead
        // in its lane, the front two to node 8. Nodes 8 ..: one lap of the centre line, the last of them
        // leading back to 8; a final node at the line ends the path.
        void placeNodes() {
            double[] s = at(startDist);
            for (int k = 0; k < 8; k++) {
                int row = k / 2, lane = k % 2;
                int x = (int) s[0] + 48 + row * 48 + lane * 24;
                int y = (int) s[1] + (lane == 0 ? -16 : 16);
                addNode(x, y, k < 6 ? k + 2 : 8);
            }
            double first = startDist + 48 + 3 * 48 + 24 + 70;
            int count = (int) Math.round((length - 40) / NODE_GAP);
            double gap = (length) / (count + 1);
            for (int k = 0; k <= count; k++) {
                double[] p = at(first + k * gap);
                addNode((int) p[0], (int) p[1], k == count ? 8 : 8 + k + 1);
            }
            addNode((int) s[0], (int) s[1], -1);
        }

        void addNode(int x, int y, int next) {
            nodes.add(x & ~1);
            nodes.add(y & ~1);
            nodes.add(next);
        }

        // Ground length of the line from distance a to b.
        double groundLength(double a, double b) {
            double total = 0;
            double[] p = at(a);
            for (double d = a + 8; d <= b; d += 8) {
                double[] q = at(d);
                total += Math.hypot(q[0] - p[0], 2 * (q[1] - p[1]));
                p = q;
            }
            return total;
        }

        // A region across the road (and its grass) at distance d along the line.
        int[] regionAt(double d, int flags, int step) {
            double[] p = at(d);
            int half = (ROAD + GRASS) / TILE + 1;
            int cx = (int) (p[0] / TILE), cy = (int) (p[1] / TILE);
            if (Math.abs(p[2]) >= Math.abs(p[3])) {
                int h = (ROAD + GRASS) / 2 / TILE + 1;
                return new int[] {cx - 1, cy - h, 3, 2 * h + 1, flags | step << 8};
            }
            return new int[] {cx - half, cy - 1, 2 * half + 1, 3, flags | step << 8};
        }

        int addStep(int... actions) {
            short[] step = new short[actions.length];
            for (int k = 0; k < actions.length; k++) {
                step[k] = (short) actions[k];
            }
            steps.add(step);
            return steps.size() - 1;
        }

        // Nearest distance to d (within a sixth of the lap) where the line runs straight along x or y.
        double straightNear(double d) {
            for (int k = 0; k < 200; k++) {
                for (int sign = -1; sign <= 1; sign += 2) {
                    double[] p = at(d + sign * k * 4);
                    double[] q = at(d + sign * k * 4 + 100);
                    double[] r = at(d + sign * k * 4 - 100);
                    if ((Math.abs(p[2]) > 0.999 || Math.abs(p[3]) > 0.999) && Math.abs(p[2] * q[2] + p[3] * q[3]) > 0.999
                            && Math.abs(p[2] * r[2] + p[3] * r[3]) > 0.999) {
                        return d + sign * k * 4;
                    }
                }
            }
            return d;
        }

        void placeScript() {
            double s = startDist;
            double[] p = at(s);
            // the grid region (every start slot): bars away (the HUD shows), control, AI, timer
            int gridStep = addStep(A_BARS, 0, -1, A_MODE, 1, 0, A_STATE, 0, A_RANKS, 0, A_TIMER);
            int[] grid = {(int) (p[0] + 36) / TILE, (int) (p[1] - 32) / TILE, 0, 0, gridStep << 8};
            grid[2] = (int) (p[0] + 48 + 4 * 48 + 12) / TILE - grid[0] + 1;
            grid[3] = (int) (p[1] + 32) / TILE - grid[1] + 1;
            double lapGround = groundLength(s, s + length);
            lapTicks = (int) (lapGround / PACE);
            if (number == 0) {
                // Practice: the messages along the lap, the end at the line.
                steps.set(gridStep, concat(new int[] {A_BARS, 0, -1, A_MODE, 1, 0, A_STATE, 0}, message(MSG_WELCOME)));
                regions.add(grid);
                int[] ids = {MSG_BOOST, MSG_DRIFT, MSG_BRAKE, MSG_GRASS, MSG_LINE};
                double[] at = {0.12, 0.3, 0.5, 0.65, 0.9};
                for (int k = 0; k < ids.length; k++) {
                    regions.add(regionAt(straightNear(s + at[k] * length), 0, addStep(message(ids[k]))));
                }
                regions.add(regionAt(s, 0, addStep(A_CHECK, 0, 6)));
                return;
            }
            int mask = 1 << (number - 1);
            int pass = addStep();
            int split = addStep(A_SPLIT, mask);
            regions.add(grid);
            for (int k = 1; k <= 2; k++) {
                double d = straightNear(s + k * length / 3);
                regions.add(regionAt(d, 2, pass));
                regions.add(regionAt(d, 4, split));
                splits[k - 1] = (int) (groundLength(s, d) / PACE);
            }
            int finish = steps.size();
            addStep(A_FINISH, A_COUNT, finish, A_PLACED);
            regions.add(regionAt(s, 2, finish));
            regions.add(regionAt(s, 4, addStep(A_SPLIT, mask, A_TIMED)));
            splits[2] = lapTicks;
        }

        // Shows strings[id] with the "press FIRE" line, waits for it, then hands the car back.
        int[] message(int id) {
            return new int[] {A_MESSAGE, 0, id, 1, A_WAIT, A_CAMERA, 1, 0, A_MODE, 1, 0, A_STATE, 0};
        }

        short[] concat(int[] a, int[] b) {
            short[] out = new short[a.length + b.length];
            for (int k = 0; k < out.length; k++) {
                out[k] = (short) (k < a.length ? a[k] : b[k - a.length]);
            }
            return out;
        }

        // Oil slicks beside the racing line on two straights, tyre stacks on the grass outside the bends.
        void placeActors() {
            double[] oil = number == 0 ? new double[] {0.4} : new double[] {0.45, 0.8};
            for (int k = 0; k < oil.length; k++) {
                double[] p = at(straightNear(startDist + oil[k] * length));
                double side = k % 2 == 0 ? 28 : -28;
                // the ground normal (-dy, dx) of the direction, back to screen pixels
                addActor((int) (p[0] - p[3] * side), (int) (p[1] + p[2] * side / 2), OIL, 1 | 4);
            }
            int[] c = CIRCUITS[number];
            int n = c.length / 2;
            int margin = 8 * TILE;
            for (int k = 0; k < n; k += number == 0 ? 2 : 1) {
                double px = c[2 * k] + margin, py = c[2 * k + 1] + margin;
                // the point of the line nearest to the corner, then outwards on the grass
                double[] best = null;
                double bestD = Double.MAX_VALUE;
                for (double[] q : line) {
                    double d = Math.hypot(q[0] - px, q[1] - py);
                    if (d < bestD) {
                        bestD = d;
                        best = q;
                    }
                }
                double ox = px - best[0], oy = 2 * (py - best[1]);
                double l = Math.hypot(ox, oy);
                double out = ROAD + GRASS / 2.0;
                addActor((int) (best[0] + ox / l * out), (int) (best[1] + oy / l * out / 2), TYRES, 1 | 8);
            }
            actors.sort((a, b) -> a[1] - b[1]);
        }

        void addActor(int x, int y, int sequence, int flags) {
            actors.add(new int[] {x, y, sequence, flags});
        }

        byte[] write() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(number);
            int bank = BANKS[number];
            out.writeByte(bank);
            out.writeByte(bank);
            out.writeByte(TILE);
            out.writeShort(cols);
            out.writeShort(rows);
            out.write(map);
            out.writeByte(4);
            out.writeInt(0);
            out.writeInt(1 | GRASS_FLAGS << 16);
            out.writeInt(2 | WALL_FLAGS << 16);
            out.writeInt(3);
            // regions
            out.writeShort(0);
            out.writeShort(regions.size());
            for (int[] r : regions) {
                out.writeShort(r[0]);
                out.writeShort(r[1]);
                out.writeByte(r[2]);
                out.writeByte(r[3]);
                out.writeInt(r[4]);
            }
            // path nodes
            int count = nodes.size() / 3;
            int data = 0;
            for (int k = 0; k < count; k++) {
                data += nodes.get(3 * k + 2) >= 0 ? 1 : 0;
            }
            out.writeShort(count);
            out.writeShort(data);
            for (int k = 0; k < count; k++) {
                int next = nodes.get(3 * k + 2);
                out.writeInt(nodes.get(3 * k) / 2 | nodes.get(3 * k + 1) / 2 << 12 | (next >= 0 ? 1 : 0) << 30);
                if (next >= 0) {
                    out.writeShort(next);
                }
            }
            // actors
            out.writeShort(actors.size());
            for (int[] a : actors) {
                out.writeInt(0);
                out.writeInt(OBJECT_SPRITE);
                out.writeShort(a[0]);
                out.writeShort(a[1]);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(a[2]);
                out.writeShort(0);
                out.writeShort(a[3]);
                out.writeByte(0);
                out.writeShort(0);
                out.writeByte(0);
            }
            // script steps
            out.writeShort(steps.size());
            for (short[] step : steps) {
                out.writeShort(2 * step.length);
                for (short v : step) {
                    out.writeShort(v);
                }
            }
            // the rest of the level
            out.writeShort(1);
            out.writeShort(0);
            if (number == 0) {
                out.writeShort(0);
            } else {
                out.writeShort(3);
                for (int v : splits) {
                    out.writeShort(v);
                }
            }
            out.writeByte(0);
            if (number == 0) {
                out.writeShort(0);
            } else {
                out.writeShort(1);
                out.writeByte(4);
                out.writeByte(7);
            }
            out.flush();
            return bytes.toByteArray();
        }
    }
}
