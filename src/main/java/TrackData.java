/**
 * The heading tables of the race, computed once. A vehicle has 48 headings (24 drawn ones,
 * headingHalf = heading / 2): heading 0 points up the screen and they turn clockwise, 7.5
 * degrees a step, over a ground seen from above at a slant, so a step along y covers half
 * the ground of one along x (the 45 degree headings move two pixels across per pixel down).
 * Angles are screen angles in degrees, 0 along +x and 90 along +y, as ImageDecoder.angleOf.
 */
public final class TrackData {
    /** Half length and half width of a vehicle's ground footprint. */
    private static final int HALF_LENGTH = 12, HALF_WIDTH = 6;

    /** x and y step of each of the 48 headings, 1000 along x for a full step. */
    public static final int[] stepX = new int[48], stepY = new int[48];
    /** Screen angle of each of the 24 drawn headings, in thousandths of a degree. */
    public static final int[] angles = new int[24];
    /** angleThresholds[i] is the largest screen angle that steerSteps[i], a drawn heading, covers. */
    public static final int[] angleThresholds = new int[25], steerSteps = new int[25];
    /** Footprint corners of each drawn heading: front left, front right, rear right, rear left (x, y). */
    public static final int[][] segments = new int[24][8];
    /** The two wall probes of each drawn heading: the front corners (x, y, x, y). */
    public static final int[][] sampleOffsets = new int[24][4];

    /** Screen x of a ground offset forward / right of a vehicle facing heading angle a (radians). */
    private static int groundX(double a, double forward, double right) {
        // floor(v + 0.5) rounds halves up, also for negative values.
        return (int) Math.floor(forward * Math.sin(a) + right * Math.cos(a) + 0.5);
    }

    private static int groundY(double a, double forward, double right) {
        // Halved for the slant: heading 6 (45 degrees) steps about 707 across and -354 down.
        return (int) Math.floor((-forward * Math.cos(a) + right * Math.sin(a)) / 2 + 0.5);
    }

    /** Screen angle in degrees of the direction a vehicle facing heading angle a (radians) moves. */
    private static double screenAngle(double a) {
        double x = Math.sin(a);
        double y = -Math.cos(a) / 2;
        double low = 0, high = 90;
        for (int k = 0; k < 40; k++) {
            double mid = (low + high) / 2;
            // Compares without dividing, so headings that move straight along one axis need no
            // special case. 40 halvings of 90 degrees leave far under a thousandth.
            if (Math.abs(y) * Math.cos(Math.toRadians(mid)) > Math.abs(x) * Math.sin(Math.toRadians(mid))) {
                low = mid;
            } else {
                high = mid;
            }
        }
        if (x < 0) low = 180 - low;
        if (y < 0) low = 360 - low;
        // cos(90 degrees) is not exactly 0 in double, so heading 6 comes out just under 360;
        // snapping makes it 0.
        return low >= 359.9999 ? 0 : low;
    }

    static {
        for (int h = 0; h < 48; h++) {
            double a = Math.toRadians(h * 7.5);
            stepX[h] = groundX(a, 1000, 0);
            stepY[h] = groundY(a, 1000, 0);
        }
        for (int h = 0; h < 24; h++) {
            // Drawn heading h is 15 degrees a step, so it matches heading 2h of stepX and stepY.
            double a = Math.toRadians(h * 15);
            angles[h] = (int) (screenAngle(a) * 1000 + 0.5);
            int[] s = segments[h];
            s[0] = groundX(a, HALF_LENGTH, -HALF_WIDTH);
            s[1] = groundY(a, HALF_LENGTH, -HALF_WIDTH);
            s[2] = groundX(a, HALF_LENGTH, HALF_WIDTH);
            s[3] = groundY(a, HALF_LENGTH, HALF_WIDTH);
            s[4] = groundX(a, -HALF_LENGTH, HALF_WIDTH);
            s[5] = groundY(a, -HALF_LENGTH, HALF_WIDTH);
            s[6] = groundX(a, -HALF_LENGTH, -HALF_WIDTH);
            s[7] = groundY(a, -HALF_LENGTH, -HALF_WIDTH);
            // The first four entries of the footprint are the two front corners.
            for (int i = 0; i < 4; i++)
                sampleOffsets[h][i] = s[i];
        }
        // Heading 6 points along +x (angle 0); the headings follow in order of angle, and each
        // covers the angles up to the one halfway to the next heading; heading 6 closes at 360.
        for (int i = 0; i < 24; i++) {
            int h = (6 + i) % 24;
            steerSteps[i] = h;
            // The cast truncates to a whole degree. For i = 0 (heading 6), heading angle 97.5
            // gives a screen angle of about 3.77, stored as 3.
            angleThresholds[i] = (int) screenAngle(Math.toRadians(h * 15 + 7.5));
        }
        // Slot 24 takes angles past the last threshold up to 360 back to heading 6.
        steerSteps[24] = 6;
        angleThresholds[24] = 360;
    }
}
