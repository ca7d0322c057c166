/**
 * The screen a game runs in (RaceScreen fills it): loads in steps, runs one frame per
 * update, turns game keys into held bits and keeps the state the race shares with the canvas.
 */
public abstract class GameScreen {
    /** The track. */
    public TileMap trackMap;
    /** Size of the track view under the 30 pixel HUD, above the 20 pixel bottom bar. */
    public int trackWidth, hudHeight;
    /** Where the followed point sits in the track view. */
    public int cameraOffsetX, cameraOffsetY;

    public static int levelKind;
    public static int selectedIndex;
    /** Track to load: /l + trackId. */
    public static int trackId;
    /** Keys pressed this frame (same bits as keyHeld; 2 is FIRE) and keys held. */
    public static int keyPressed, keyHeld;
    public static int holdTimer, releaseTimer, tapCount;
    public static int frameCount;
    /** Result of the race: 1 placed, 2 quit, 4 timed result, 5 failed; -1 none yet. */
    public static int resultType;
    /** Sound played during the race. */
    public static int music = 2;
    public static boolean pauseRequested;
    public static boolean active;
    /** Start of the current frame, for the frame budget. */
    private static long frameStart;

    public GameScreen() {
        trackWidth = GameCanvas.screenWidth;
        // 30 pixels for the HUD, 20 for the bottom bar: a 208 pixel screen leaves 158.
        hudHeight = GameCanvas.screenHeight - 30 - 20;
        cameraOffsetX = trackWidth / 2;
        cameraOffsetY = hudHeight / 2;
    }

    /** One loading step; true when loading is done. */
    public abstract boolean update();

    public abstract void updateRace();

    public abstract void handleCheat(int code);

    public abstract void releaseResources();

    protected abstract void paintScene(Graphics g);

    /** The race behind the pause menu. */
    public abstract void paintBackdrop(Graphics g);

    /**
     * Any n > 0 ends the race at the next isOver; 0 or -1 keeps it running.
     */
    public static void queueAction(int n) {
        resultType = n;
    }

    public static void initState() {
        keyPressed = 0;
        keyHeld = 0;
        holdTimer = 0;
        releaseTimer = 0;
        tapCount = 0;
        frameCount = 0;
        selectedIndex = 0;
        resultType = 0;
        pauseRequested = false;
    }

    public void reset() {
        initState();
    }

    /** Runs one race frame of about 104 ms (one timer tick); true once a result is queued. */
    public final boolean isOver() {
        // The wait counts from the start of the previous frame. If that frame took 30 ms, this one
        // sleeps 74. On the first call frameStart is 0, so the wait is negative and nothing
        // sleeps.
        long wait = 104 - (Engine.currentTime() - frameStart);
        if (wait > 0) {
            Engine.sleep((int) wait);
        }
        // Taken after the sleep, so update, paint and flush of this frame all fall within the next
        // 104 ms budget.
        frameStart = Engine.currentTime();
        frameCount++;
        updateRace();
        return resultType > 0;
    }

    public final void pause() {
        pauseRequested = false;
        active = false;
        // Keys are cleared on pause and on resume, so a key let go while paused does not stay
        // held.
        keyHeld = 0;
        keyPressed = 0;
    }

    public final void resume() {
        active = true;
        keyHeld = 0;
        keyPressed = 0;
    }

    /** The race, drawn through Engine.getGraphics() (the loop flushes it). */
    public final void paint() {
        paintScene(Engine.getGraphics());
    }

    /** Bit of a game key: 1 FIRE, 2 left, 3 right, 4 accelerate, 5 brake; keypad 2/4/6/8/5 alike. */
    private static int keyBit(int key) {
        // Game keys come from Ui.gameKey: 16 FIRE, 17 up, 18 down, 19 left, 20 right, and keypad n
        // is n + 1.
        switch (key) {
            case 16:
            case 6:
                return 1 << 1;
            case 19:
            case 5:
                return 1 << 2;
            case 20:
            case 7:
                return 1 << 3;
            case 17:
            case 3:
                return 1 << 4;
            case 18:
            case 9:
                return 1 << 5;
        }
        return 0;
    }

    public final void keyPressed(int key) {
        // 15 (from host code -7) only requests a pause and sets no bit.
        if (key == 15) {
            pauseRequested = true;
            return;
        }
        int bit = keyBit(key);
        keyPressed |= bit;
        // FIRE never goes into keyHeld, so it acts once per press.
        if (bit != 1 << 1) {
            keyHeld |= bit;
        }
    }

    public final void keyReleased(int key) {
        // A key without a bit clears nothing.
        keyHeld &= ~keyBit(key);
    }
}
