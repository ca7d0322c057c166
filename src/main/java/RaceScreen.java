/**
 * The in-race gameplay screen. Owns the track, player vehicle, opponent AI and
 * the overall race flow loop.
 */
public final class RaceScreen extends GameScreen {

    // Loading steps run by update().
    private static final int STEP_CLEAR          = 0;
    /**
     * Each update() call runs the step whose constant equals stepIndex and then adds one to
     * stepIndex, so these steps execute in numeric order, one per call, with a yield and a repaint
     * between them.
     */
    private static final int STEP_PAUSE          = 1;
    private static final int STEP_INIT           = 2;
    private static final int STEP_LOAD           = 3;
    private static final int STEP_TRACK          = 4;
    private static final int STEP_FLUSH          = 5;
    /**
     * No step uses the value 6, so the call that reaches it matches no case: it only sleeps,
     * repaints and moves on to STEP_VIEW.
     */
    private static final int STEP_VIEW           = 7;
    private static final int STEP_OBJECTS        = 8;
    private static final int STEP_PLACE          = 9;
    private static final int STEP_DONE           = 10;

    /** Shared pointer to the current race screen. */
    public static RaceScreen instance = null;

    /** Current initialisation cursor. */
    private static int stepIndex;
    /** The AI opponents. */
    private Vehicle[] opponents;
    /** Id passed to the player's vehicle. */
    private byte level;
    /** The vehicle the player drives. */
    private Vehicle player;
    /** Overlay actor created when the vehicles are spawned. */
    public static ActorController overlay;
    /** Start column / row from the level script. */
    private int startColumn, startRow;
    /** Difficulty bonus applied in game mode 2. */
    public static int difficultyBonus;
    /** Stats of the current car, three entries. */
    private static int[] carStats = new int[3];
    /** The player's starting slot on the grid. */
    public static int startSlot;

    /** Consecutive-direction tap counter and last direction pressed. */
    private int pressCount, lastKey;
    /** Frame counter for crash recovery. */
    private int stuckFrames;
    /** Sorted draw order across the player and opponents. */
    private int[] drawOrder, drawKeys;
    /** Time challenge: no opponents, split bars shown. */
    public static boolean isChallenge;
    /** Race without opponents. */
    public static boolean isDemo;
    /** Control mode: 0 free camera, 1 driving, 2 scripted, 3 message shown. */
    private static int mode;
    /** Camera mode. */
    private static int subMode;
    /**
     * Set by script action 21 (finish) and by action 26 at the last split, and cleared in
     * STEP_INIT. While it is set, or in demo and challenge races, a wall hit in player tag 7 slows
     * and realigns the car instead of wrecking it.
     */
    private static boolean lapDone;
    /** Player's current position. */
    public static int playerRank;
    /** Opponent count. */
    public static int opponentCount;
    /** Last managed opponent slot. */
    private static int targetSlot;
    /** Active opponents remaining (drops as they retire). */
    private static int activeCount;
    /** Player speed cap. */
    public static int maxSpeed, maxBoost;
    /** Percentage applied to the displayed speed. */
    public static int speedVariance;
    /** Track points: 16 ints (8 points) per segment. */
    public static int[][] trackPoints;
    /** Player's heading delta vs last node. */
    private static int headingX, headingY, headingError;
    /** Last corner node the player touched. */
    private static short lastNode;
    /** Ring buffer of the last nodes crossed. */
    private static short[] recentNodes = new short[4];
    /** Helper record used by the event opcodes. */
    private static int[] slotIds;
    /** Event target id staged via opcode 1's arg1. */
    private static int eventId;
    /**
     * Ramps up by one per frame toward targetTicks while countdown is still positive, then drains
     * by one per frame back to zero. Script action 2 loads targetTicks and countdown.
     */
    public static int ticksAhead;
    /**
     * Post-decremented on every updateRace, so it keeps falling below zero once the ramp-up phase
     * is over.
     */
    private static int countdown;
    private static int targetTicks;
    /** Opponents counted at the finish. */
    private static int tagCount;
    /** Cursor into a sorted opponent slice. */
    private static short markedIndex;
    /** Speed cap set by script action 35. */
    private static int speedCap;
    /** Index of the pickup currently available to grab (-1 = none). */
    private static int pickupIndex;

    /** Respawn point set by script action 38; (0,0) uses the track. */
    private static int targetX, targetY, targetHeading;
    /** Letterbox bar height and its target. */
    private int displaySpeed;
    /**
     * Set to 20 or 0 by script action 8, to half the screen height plus 10 or 0 by action 14, and
     * to 0 by crashPlayer. updateRace moves displaySpeed toward it by speedStep each frame.
     */
    private int targetSpeed;
    /** Letterbox step per frame. */
    private int speedStep = 4;
    /**
     * Camera target in world pixels for submodes 0, 2, 3 and 5. moveCamera subtracts
     * cameraOffsetX/Y and a sixth of hudHeight from it, so it names the point to centre on, not
     * the camera's corner.
     */
    private int offsetX, offsetY;
    /**
     * Per-frame change added to offsetX/Y in submode 5, or to relativeX/Y in submode 3. Script
     * actions zero it whenever they switch the camera submode without starting a pan.
     */
    private int velocityX, velocityY;
    /** Selected follow actor for submode 3. */
    private ActorController followTarget;
    /** Offset from the follow target. */
    private int relativeX, relativeY;
    /**
     * Extra offset set by script action 32. moveCamera adds it to every camera target, whatever
     * the submode.
     */
    private int shiftX, shiftY;
    /** Rolling window of actors animating this frame; 7 entries. */
    private ActorController[] effects = new ActorController[7];
    /**
     * Slot that script action 24 last wrote. The action pre-increments it and wraps at
     * effects.length, so the first write lands in slot 1 and the eighth overwrites that first
     * entry.
     */
    private int effectIndex = 0;
    /** Actor an opponent is carried along with. */
    private static ActorController anchorActor;
    /**
     * Offset of a tag-16 opponent from anchorActor's sprite, captured in handleCollision. The
     * opponent keeps this relative spot each frame while the anchor moves.
     */
    private static int anchorDx, anchorDy;
    /** Forced-event opponent override + replacement action id. */
    private int forcedTarget, forcedAction;
    /** Timer ticks counted after script action 25. */
    public static int distanceTravelled;
    /**
     * Added to distanceTravelled at the end of each updateRace. Action 25 sets it to 1, action 34
     * to a script value, and action 26 to 0 after the final split.
     */
    private static int travelRate;
    /** Splits tracking for each stage (the sector bars). */
    private static int segmentIndex;
    /**
     * Border width in pixels on each side of a split bar. The layout of segmentBounds reserves two
     * of these per bar.
     */
    private static int segmentWidth;
    /**
     * For each split, distanceTravelled minus that split's limit at the moment it was crossed. A
     * negative value means the split was reached early, and the bar paints green.
     */
    private static int[] segmentProgress;
    /**
     * Raw split times read from the level resource, one per split. In game mode 0 they are scaled
     * into splitLimits.
     */
    private static int[] splitTimes;
    /**
     * Split deadlines in timer ticks, followed by a -1 sentinel. Action 26 uses the sentinel to
     * detect the end of the run.
     */
    private static int[] splitLimits;
    /**
     * Pairs of pixel values, one pair per split bar: entry 2i is the bar's x and entry 2i+1 is its
     * width.
     */
    private static int[] segmentBounds;
    /** Flags checked by script action 30. */
    private static boolean boostUsed, noWallHit, driftUsed, eventTaken;
    /**
     * Incremented on every updateRace. Script action 28 resets it to 0 whenever the chosen rival
     * is within range.
     */
    private int tickCounter;
    /** Action handler ticks. */
    private int actionCount;

    /**
     * Publishes this screen through the static instance before any loading runs. The level id is
     * narrowed to a byte and later passed to the player's Vehicle constructor in STEP_OBJECTS.
     */
    public RaceScreen(int levelId) {
        instance = this;
        level = (byte) levelId;
    }

    /**
     * Rewinding the static cursor makes the following update() calls repeat the whole loading
     * sequence from STEP_CLEAR.
     */
    public final void reset() {
        super.reset();
        stepIndex = STEP_CLEAR;
    }

    /** Acceleration derived from the first car stat. */
    private static int accelLimit()  { return ((3 + carStats[0] * 3 / 2) * 15 << 2) / 20; }
    /** Energy a drift gives, from the second car stat. */
    public static int driftEnergy() { return 25600 / (24 - carStats[1] * 3); }
    /** Energy a boost frame uses, from the third car stat. */
    public static int boostEnergy() { return 25600 / (36 + carStats[2] * 4); }

    /**
     * Meant to be called repeatedly. Each call performs one loading step, advances stepIndex,
     * sleeps briefly and repaints, and returns false until the STEP_DONE call returns true.
     * Because stepIndex is static, the cursor belongs to the class rather than to this instance.
     */
    public final boolean update() {
        switch (stepIndex) {
            case STEP_CLEAR:
                // -1 marks the level kind as unknown until loadLevel reads it.
                GameScreen.levelKind = -1;
                CardGameScreen.clearImageCache();
                GameScreen.initState();
                break;

            case STEP_PAUSE:
                Engine.collectGarbage();
                Engine.sleep(150);
                break;

            case STEP_INIT:
                lapDone = false;
                // With flag 3 clear, the speedometer is scaled by a random percentage from
                // ImageDecoder.random(100). Otherwise it shows the scaled speed unchanged (100
                // percent).
                speedVariance = GameCanvas.getFlag(3) == 0 ? ImageDecoder.random(100) : 100;
                // The race begins under script control (mode 2), with the camera following the
                // player (submode 1), until the level script hands over driving.
                mode = 0x02;
                subMode = 0x01;
                velocityX = 0;
                velocityY = 0;
                pickupIndex = -1;
                displaySpeed = 0;
                targetSpeed = 20;
                // -1 means the level script gave no start column or row. STEP_PLACE then centres
                // the camera on the player instead of on a fixed tile.
                startColumn = -1;
                startRow = -1;
                targetX = 0;
                targetY = 0;
                shiftX = 0;
                shiftY = 0;
                GameScreen.selectedIndex = 0;

                {
                    short speedEntry, boostEntry;
                    // Before unlock level 6, the limits come from the table entry for the current
                    // pair of stages: stages 0 and 1 use entry 0, stage 4 or 5 uses entry 2. From
                    // level 6 on, the last entries are used.
                    if (CardGameScreen.unlockLevel < 6) {
                        int idx = CardGameScreen.stageIndex <= 1 ? 0 : CardGameScreen.stageIndex >> 1;
                        speedEntry = CardGameScreen.speedTable[idx];
                        boostEntry = CardGameScreen.accelTable[idx];
                    } else {
                        speedEntry = CardGameScreen.speedTable[CardGameScreen.speedTable.length - 1];
                        boostEntry = CardGameScreen.accelTable[CardGameScreen.accelTable.length - 1];
                    }
                    // (x * 15 << 2) / 20 equals x * 60 / 20, that is x * 3, because the shift
                    // binds looser than the multiply. A table entry of 250 gives 750. The same
                    // factor is used for the speed values in loadLevel and for script action 35.
                    maxSpeed = ((int) speedEntry * 15 << 2) / 20;
                    maxBoost = ((int) boostEntry * 15 << 2) / 20;
                    new StringBuffer().append(" max speed deafult = 750 / current = ").append(maxSpeed).toString();
                    new StringBuffer().append(" max boost deafult = 855 / current = ").append(maxBoost).toString();
                }

                ticksAhead = 0;
                eventId = 0;
                countdown = 0;
                targetTicks = 0;
                // A value of -1 marks an unused slot. applyPendingInput skips negative entries.
                slotIds = new int[3];
                for (int i = 0; i < slotIds.length; i++)
                    slotIds[i] = -1;
                // Default grid before the level script or game mode changes it: seven opponents,
                // and the player sixth of eight. activeCount later drops by one each time an
                // opponent wrecks or is carried off.
                playerRank = 6;
                opponentCount = 7;
                activeCount = 7;
                targetSlot = -1;
                lastNode = 0;
                recentNodes = new short[4];
                distanceTravelled = 0;
                travelRate = 0;
                segmentIndex = 0;
                actionCount = -1;

                // Initialise car stats from the rank tables.
                for (int i = 0; i < carStats.length; i++)
                    carStats[i] = CardGameScreen.baseAmounts[CardGameScreen.carIndex * 3 + (0 + i)];

                // Built only while trackPoints is null, and trackPoints is static, so the points
                // are computed once and reused by later races.
                if (trackPoints == null) {
                    trackPoints = new int[TrackData.segments.length][16];
                    for (int c = 0; c < 24; c++) {
                        int ax = TrackData.segments[c][0];
                        int ay = TrackData.segments[c][1];
                        int bx = TrackData.segments[c][2];
                        int by = TrackData.segments[c][3];
                        int cx = TrackData.segments[c][6];
                        int cy = TrackData.segments[c][7];
                        int dx = ax - cx;
                        int dy = ay - cy;
                        // n is half the signed distance of point B (entries 2–3) from the chord
                        // running from C (6–7) to A (0–1), in thousandths of the chord length.
                        // Example: A=(10,0), B=(5,5), C=(0,0) give dx=10, dy=0, and
                        // n=(0+0-0-50)*1000/100/2=-250. Multiplying n by dx or dy and dividing by
                        // 1000 therefore gives half of B's perpendicular offset.
                        int n = (cy * dx + bx * dy - cx * dy - by * dx) * 1000
                                / (dx * dx + dy * dy) / 2;
                        // Segment points shifted sideways by n, perpendicular to the chord.
                        trackPoints[c][0]  = (bx * 1000 - n * dy) / 1000;
                        // In the example, B moves to (5,2), A to (10,2) and C to (0,2). The
                        // shifted points meet on the line halfway between the chord and B: 2.5
                        // truncated to 2 by integer division.
                        trackPoints[c][1]  = (by * 1000 + n * dx) / 1000;
                        trackPoints[c][2]  = bx;
                        trackPoints[c][3]  = by;
                        trackPoints[c][4]  = TrackData.segments[c][4];
                        trackPoints[c][5]  = TrackData.segments[c][5];
                        trackPoints[c][6]  = (TrackData.segments[c][4] * 1000 - n * dy) / 1000;
                        trackPoints[c][7]  = (TrackData.segments[c][5] * 1000 + n * dx) / 1000;
                        trackPoints[c][8]  = TrackData.segments[c][0];
                        trackPoints[c][9]  = TrackData.segments[c][1];
                        trackPoints[c][10] = (ax * 1000 + n * dy) / 1000;
                        trackPoints[c][11] = (ay * 1000 - n * dx) / 1000;
                        trackPoints[c][12] = (cx * 1000 + n * dy) / 1000;
                        trackPoints[c][13] = (cy * 1000 - n * dx) / 1000;
                        trackPoints[c][14] = TrackData.segments[c][6];
                        trackPoints[c][15] = TrackData.segments[c][7];
                    }
                }

                MessageBox.dismiss();
                GameCanvas.instance.saveRecord(0);
                break;

            case STEP_LOAD:
                // The resource name is "/l" followed by the track id, so track 2 reads "/l2".
                loadLevel("/l", GameScreen.trackId);
                break;

            case STEP_TRACK:
                trackMap.prepare();
                break;

            case STEP_FLUSH:
                TileMap.loadPendingImages();
                break;

            case STEP_VIEW:
                trackMap.setViewport(trackWidth, hudHeight);
                break;

            case STEP_OBJECTS:
                // Spawn the player and opponent vehicles.
                player = new Vehicle((short) level, (byte) 0, 0);

                // Demo and challenge races leave opponents null. Later code guards on that null,
                // or on these flags, before touching opponents.
                if (isDemo) {
                    opponents = null;
                } else if (isChallenge) {
                    opponents = null;
                    trackMap.reset();
                } else if (opponentCount > 0) {
                    opponents = new Vehicle[opponentCount];
                    byte[] indices = new byte[opponents.length];
                    int a = 0;
                    int b = 0;
                    // Builds the opponent types from vehicleTypes in order, taking each type twice
                    // unless it equals the player's car type, in which case it is taken once. With
                    // seven slots and the player driving type t1: t0, t0, t1, t2, t2, t3, t3.
                    while (b < indices.length) {
                        indices[b] = CardGameScreen.vehicleTypes[a];
                        b++;
                        if (b < indices.length && CardGameScreen.vehicleTypes[a] != CardGameScreen.vehicleTypes[CardGameScreen.carIndex]) {
                            indices[b] = CardGameScreen.vehicleTypes[a];
                            b++;
                        }
                        a++;
                    }
                    // Mixes the list by swapping as many random pairs as there are slots. The same
                    // type can still end up in neighbouring slots.
                    for (int i = 0; i < indices.length; i++) {
                        int ia = ImageDecoder.random(0, indices.length - 1);
                        int ib = ImageDecoder.random(0, indices.length - 1);
                        byte tmp = indices[ia];
                        indices[ia] = indices[ib];
                        indices[ib] = tmp;
                    }
                    for (int i = 0; i < opponents.length; i++) {
                        opponents[i] = new Vehicle((short) indices[i], (byte) 0, i + 1);
                    }
                }

                overlay = new ActorController((short) 4);
                overlay.setPosition(0, 0);
                overlay.setEnabled(false);
                Sprite.unloadUnused();
                break;

            case STEP_PLACE: {
                // Object setup pass.
                trackMap.skipStep();

                // In game mode 2, difficultyBonus lowers every car stat, clamping only the first
                // at 0, and raises the limits: speed by 4 percent and boost by 2 percent per bonus
                // point. With bonus 2, a maxSpeed of 750 becomes 750*108/100 = 810.
                if (CardGameScreen.gameMode == 2) {
                    for (int i = 0; i < carStats.length; i++)
                        carStats[i] += -1 * difficultyBonus;
                    carStats[0] = carStats[0] < 0 ? 0 : carStats[0];
                    int limitA = maxSpeed;
                    int limitB = maxBoost;
                    maxSpeed = limitA * (100 + (difficultyBonus << 2)) / 100;
                    maxBoost = limitB * (100 + (difficultyBonus << 1)) / 100;
                    // Evaluates as 2 + ((bonus + 1) << 1). Bonus 0 picks a start slot of 4 or 5,
                    // bonus 1 picks 6 or 7. The random pick only happens while startSlot is still
                    // -1, so a set startSlot is reused.
                    int slotBase = 2 + (difficultyBonus + 1 << 1);
                    if (startSlot == -1) {
                        startSlot = playerRank = ImageDecoder.random(slotBase, slotBase + 1);
                    }
                    playerRank = startSlot;
                }
                // In game mode 1 the grid comes from the championship standings. The player at
                // standings index i starts at activeCount - i, with a floor of 2: with 7 active,
                // the leader (i=0) starts 7th, and i=5 or i=6 start 2nd.
                if (CardGameScreen.gameMode == 1) {
                    int i = 0;
                    while (CardGameScreen.standingsDrivers[i] != CardGameScreen.playerDriver) i++;
                    if (CardGameScreen.standingsPoints[i] != 0) {
                        playerRank = (activeCount - i);
                        playerRank = playerRank < 2 ? 2 : playerRank;
                    }
                }
                // On track 2, a start position of 7 is moved up to 6.
                if (playerRank == 7 && GameScreen.trackId == 2) {
                    playerRank = 6;
                }

                player.reset();
                // Clamps the rank to one past the last opponent, then maps it to a grid node
                // counted from the back. With 7 opponents, rank 6 gives node 8 - 6 = 2 and rank 1
                // gives node 7.
                if (playerRank > opponentCount + 1)
                    playerRank = opponentCount + 1;
                short node = (short) (opponentCount + 1 - playerRank);
                trackMap.attach(player, node, -1);
                lastNode = node;
                player.setSpeedLimits(maxSpeed, maxBoost);
                player.accel = accelLimit();
                // Points the car at the node it is attached to, so it starts facing along the
                // track.
                player.faceTarget(trackMap.nodeX[player.pose], trackMap.nodeY[player.pose]);
                player.advancePosition();
                player.setTag(2);
                player.setBodyVisible(true);
                player.showEffect(0);

                // Opponents fill the nodes from opponents.length downward and skip the player's
                // node. With 7 opponents and the player on node 2, opponents 0–4 take nodes 7 to 3
                // and opponents 5 and 6 take nodes 1 and 0. So opponents[playerRank - 2] starts
                // just ahead of the player and opponents[playerRank - 1] just behind.
                if (opponents != null) {
                    int s = opponents.length;
                    for (int i = 0; i < opponents.length; i++) {
                        if (s == node) s--;
                        trackMap.attach(opponents[i], s, -1);
                        opponents[i].setSpeedLimits(maxSpeed, maxBoost);
                        opponents[i].accel = accelLimit();
                        opponents[i].faceTarget(trackMap.nodeX[opponents[i].pose],
                                trackMap.nodeY[opponents[i].pose]);
                        opponents[i].advancePosition();
                        opponents[i].active = true;
                        opponents[i].setTag(2);
                        opponents[i].setBodyVisible(true);
                        s--;
                    }
                }

                // One draw slot for the player plus one per opponent. Without opponents only the
                // player is sorted.
                drawOrder = new int[opponents == null ? 1 : opponentCount + 1];
                drawKeys = new int[opponents == null ? 1 : opponentCount + 1];

                // Challenge races turn the split times into tick deadlines (splitLimits) and lay
                // out one progress bar per split across the top of the screen.
                if (isChallenge) {
                    if (CardGameScreen.gameMode == 0) {
                        splitLimits = new int[splitTimes.length + 1];
                        int baseSpeed = 1000;
                        if (CardGameScreen.unlockLevel < 6) {
                            if (CardGameScreen.stageIndex <= 1) {
                                // baseSpeed rescales the split times against the current speed
                                // limit. With maxSpeed 750, the early stages get 900000/750 =
                                // 1200, so each split time is stretched by 1.2. Later stages use
                                // 825 instead of 900.
                                baseSpeed = (1000 * 900) / maxSpeed;
                            } else {
                                baseSpeed = (1000 * 825) / maxSpeed;
                            }
                        }
                        for (int i = 0; i < splitTimes.length; i++)
                            splitLimits[i] = splitTimes[i] * baseSpeed / 1000;
                        splitLimits[splitLimits.length - 1] = -1;
                    } else {
                        // Outside game mode 0, the best time for the track is cut into three equal
                        // splits. A best time of 3000 gives deadlines of 1000, 2000 and 3000, plus
                        // the -1 sentinel.
                        splitLimits = new int[4];
                        int stageTime = CardGameScreen.bestTimes[GameScreen.trackId - 1];
                        stageTime /= 3;
                        splitLimits[0] = stageTime;
                        splitLimits[1] = stageTime * 2;
                        splitLimits[2] = stageTime * 3;
                        splitLimits[3] = -1;
                    }
                    // One (x, width) pair per real split; the sentinel gets no bar.
                    segmentBounds = new int[(splitLimits.length - 1) * 2];
                    segmentProgress = new int[splitLimits.length - 1];
                    for (int i = 0; i < segmentProgress.length; i++)
                        segmentProgress[i] = 0;
                    segmentWidth = 1;
                    // Bar widths share the screen minus two border pixels per bar and 8 pixels of
                    // margin, in proportion to each split's length. With a 176-pixel screen and
                    // splits at 1000, 2000 and 3000: barWidth = 176-6-8 = 162, the first two bars
                    // are 54 wide at x = 5 and 61, the third starts at 117.
                    int barWidth = GameCanvas.screenWidth - (((segmentBounds.length >> 1) * segmentWidth) << 1) - 8;
                    int target = splitLimits[(segmentBounds.length >> 1) - 1];
                    segmentBounds[0] = segmentWidth + 4;
                    int prev = 0;
                    for (int i = 0; i < (segmentBounds.length >> 1) - 1; i++) {
                        segmentBounds[(i << 1) + 1] = barWidth * (splitLimits[i] - prev) / target;
                        segmentBounds[(i << 1) + 2] = segmentBounds[i << 1]
                                + segmentBounds[(i << 1) + 1]
                                + (segmentWidth << 1);
                        prev = splitLimits[i];
                    }
                    // The last bar takes whatever width is left, so rounding in the earlier bars
                    // never pushes it past the right margin. In the example: 176-4-117-5 = 50.
                    segmentBounds[segmentBounds.length - 1] = GameCanvas.screenWidth - 4
                            - segmentBounds[segmentBounds.length - 2] - segmentBounds[0];
                }

                // Centre the camera on the player start position.
                if (startColumn < 0) {
                    // Without a start column or row from the level script, the camera centres on
                    // the player's projected position. Otherwise it is fixed on the given tile,
                    // and offsetX/Y keep that spot for the fixed-camera submodes.
                    trackMap.cameraX = player.projectX(1) - cameraOffsetX;
                } else {
                    trackMap.cameraX = startColumn * trackMap.tileSize;
                    offsetX = trackMap.cameraX;
                }
                if (startRow < 0) {
                    trackMap.cameraY = player.projectY(1) - cameraOffsetY - hudHeight / 6;
                } else {
                    trackMap.cameraY = startRow * trackMap.tileSize;
                    offsetY = trackMap.cameraY;
                }
                trackMap.setCamera(trackMap.cameraX, trackMap.cameraY);
                GameScreen.resultType = -1;
                break;
            }

            case STEP_DONE:
                // Drops any key queued during loading before the race starts reading input.
                GameCanvas.pendingKey = 0;
                return true;
        }
        stepIndex++;
        Engine.sleep(0);
        Engine.repaintNow();
        return false;
    }

    /** Load the level resource: tile map, split times and start config. */
    private void loadLevel(String resPath, int stage) {
        // Fields are read in a fixed order: a skipped short, the tile map, two skipped shorts, the
        // split count and that many split times, a level-kind byte, then the rule entries. Every
        // read has to stay in this order for the stream to line up.
        DataReader reader = Engine.openResource(resPath + stage);

        reader.readShort();

        trackMap = new TileMap();
        trackMap.load(reader);

        reader.readShort();
        reader.readShort();
        short splitCount = reader.readShort();

        splitTimes = null;
        splitTimes = new int[splitCount];
        for (int i = 0; i < splitCount; i++)
            splitTimes[i] = reader.readShort();
        GameScreen.levelKind = (byte) reader.readByte();
        GameScreen.levelKind = 0;

        // Script entries.
        short ruleCount = reader.readShort();
        byte opcode;
        // Each rule is an opcode byte followed by its argument. Opcodes 0–5 read one value. Any
        // other opcode reads nothing beyond the opcode itself.
        for (int i = 0; i < ruleCount; i++) {
            switch (opcode = (byte) reader.readByte()) {
                case 0: startColumn       = reader.readShort(); break;
                case 1: startRow          = reader.readShort(); break;
                // Speed and boost limits from the level use the same times-3 scaling as the stage
                // tables, and they override the table values set in STEP_INIT.
                case 2: maxSpeed          = ((int) reader.readShort() * 15 << 2) / 20; break;
                case 3: maxBoost          = ((int) reader.readShort() * 15 << 2) / 20; break;
                // Sets both counts, so opponent spawning and the rank checks both start from the
                // level's opponent number.
                case 4: activeCount = opponentCount = reader.readByte(); break;
                case 5: playerRank        = reader.readByte(); break;
            }
        }

        // Only when both a start column and a start row above 0 are given does the camera start in
        // the fixed submode 2.
        if (startColumn > 0 && startRow > 0)
            subMode = 0x02;

        // Races without opponents force opponentCount to 0 and activeCount to 1. With these values
        // the player counts as both first and last in the rank checks.
        if (isChallenge || isDemo) {
            opponentCount = 0;
            activeCount = 1;
        }

        if (reader != null) {
            reader.close();
        }
    }

    /** Release every allocation held by the race. */
    public final void releaseResources() {
        // Releases each opponent after clearing its effect and then drops the array. The player is
        // released the same way, so this must only run after STEP_OBJECTS has created it.
        if (opponents != null) {
            for (int i = 0; i < opponents.length; i++) {
                opponents[i].showEffect(0);
                opponents[i].release();
                opponents[i] = null;
            }
        }
        opponents = null;
        player.showEffect(0);
        player.release();
        player = null;
        // Frees the race's cached images 20 to 23 and the track image. The draw-order arrays are
        // dropped and rebuilt by the next STEP_PLACE.
        CardGameScreen.clearImage(20);
        CardGameScreen.clearImage(21);
        CardGameScreen.clearImage(22);
        CardGameScreen.clearImage(23);
        trackMap.releaseImage();
        drawOrder = null;
        drawKeys = null;
        Sprite.acquire(0);
    }

    /** Main race update: camera, player actions, opponent AI, input. */
    public final void updateRace() {
        // While a message is shown (mode 3), only key 2 gets through: it dismisses the box and the
        // frame continues. Any other key is swallowed and the whole frame is skipped.
        if (mode == 3) {
            int key = GameScreen.keyPressed;
            boolean cancel = true;
            switch (key) {
                case 2:
                    MessageBox.dismiss();
                    cancel = false;
                    break;
            }
            if (cancel) {
                GameScreen.keyPressed = 0;
                return;
            }
        }
        RaceScreen ctx = this;
        // Opponent AI runs once per opponent per frame. forcedTarget and forcedAction are cleared
        // first, so only an overtake detected in this frame can retag a neighbour afterwards.
        if (opponents == null || ctx.opponents.length == 0) {
        } else {
            ctx.forcedTarget = -1;
            ctx.forcedAction = -1;

            for (int i = 0; i < ctx.opponents.length; i++) {
                boolean skipWall = false;
                Vehicle opp = ctx.opponents[i];
                if (opp.active == false)
                    continue;
                // Squared distance to the player. Every threshold below is a square, for example
                // 8100 = 90 squared and 38025 = 195 squared.
                int deltaX = opp.getX() - ctx.player.getX();
                int deltaY = opp.getY() - ctx.player.getY();
                int distSq = deltaX * deltaX + deltaY * deltaY;
                switch (opp.getTag()) {
                    case 2: {
                        // Reduces to playerRank - i - 1, so opponents further ahead of the player
                        // accelerate harder off the grid. With the player 6th: opponent 0 gets 5 +
                        // 10 = 15, opponent 4 gets 11, opponent 5 gets 9 and opponent 6 gets 8.
                        int side = opponentCount - i - (opponentCount - playerRank) - 1;
                        if (side > 0) side += 10;
                        else          side += 9;
                        opp.accelerate(side, 10);
                        ctx.moveToNextNode(opp);
                        opp.advancePosition();
                        skipWall = true;
                        break;
                    }
                    case 3:
                        // Tag 3 is the rival just ahead of the player. It runs slightly slower
                        // while it is not the last managed opponent and the player is above 6th.
                        // Once its slot no longer equals playerRank - 1 it turns into a tag-11
                        // catch-up car.
                        if (opp.slot != targetSlot && playerRank < 6) {
                            opp.setTargetSpeed(19, 20);
                        } else {
                            opp.setTargetSpeed(18, 20);
                        }
                        opp.decelerate();
                        ctx.moveToNextNode(opp);
                        if (opp.slot != playerRank - 1) {
                            opp.setTag(11);
                            opp.setTargetSpeed(20, 20);
                        } else if (!ctx.avoidOpponent(opp, false)) {
                            // Within 90 of the player, a rival that has not been passed switches
                            // to the close-duel tag 5.
                            if (distSq < 8100) {
                                opp.setTag(5);
                                opp.turning = false;
                                opp.setTargetSpeed(20, 20);
                            }
                        }
                        ctx.stepOpponent(opp, false);
                        break;
                    // Tag 4 is the rival just behind. Its pace rises when the player leads and
                    // drops when the player is at the back. It becomes tag 12 once its slot stops
                    // matching playerRank, and it switches to close-duel tag 6 within 90.
                    case 4:
                        if (playerRank <= 1) {
                            opp.setTargetSpeed(21, 20);
                        } else if (playerRank >= 7) {
                            opp.setTargetSpeed(19, 20);
                        } else {
                            opp.setTargetSpeed(20, 20);
                        }
                        opp.decelerate();
                        ctx.moveToNextNode(opp);
                        if (opp.slot != playerRank) {
                            opp.setTag(12);
                            opp.setTargetSpeed(20, 20);
                        } else if (!ctx.avoidOpponent(opp, true)) {
                            if (distSq < 8100) {
                                opp.setTag(6);
                                opp.setTargetSpeed(20, 20);
                                opp.turning = true;
                            }
                        }
                        ctx.stepOpponent(opp, true);
                        break;
                    case 5:
                        // Close duel with the car ahead. Inside 41 the collision response replaces
                        // the car's own movement for this frame. Beyond 90 it falls back to tag 3.
                        if (distSq < 1681 && opp.resolveCollision(ctx.player)) {
                        } else {
                            opp.decelerate();
                            ctx.moveToNextNode(opp);
                        }
                        if (ctx.avoidOpponent(opp, false) == false) {
                            if (distSq > 8100) opp.setTag(3);
                            if (distSq > 1369 && distSq < 3600) {
                                // heading is the player's sideways offset across the opponent's
                                // direction of travel, shifted down by 8. When the player is
                                // between 37 and 60 away and less than 187 off that line, the
                                // player gains 533 energy this frame.
                                int heading = (opp.getX() - ctx.player.getX()) * opp.getDyFixed()
                                        + (opp.getY() - ctx.player.getY()) * (-opp.getDxFixed());
                                heading >>= 8;
                                if (Math.abs(heading) < 187) {
                                    ctx.player.energy += 533;
                                }
                            }
                        }
                        ctx.stepOpponent(opp, false);
                        break;
                    case 6:
                        // Close duel with the car behind, mirroring tag 5 with the player
                        // resolving the contact. Beyond 90 it returns to tag 4. There is no energy
                        // gain in this direction.
                        if (distSq < 1681 && ctx.player.resolveCollision(opp)) {
                        } else {
                            opp.decelerate();
                            ctx.moveToNextNode(opp);
                        }
                        if (ctx.avoidOpponent(opp, true) == false) {
                            if (distSq > 8100) opp.setTag(4);
                        }
                        ctx.stepOpponent(opp, true);
                        break;
                    case 7:
                        opp.decelerate();
                        ctx.moveToNextNode(opp);
                        break;
                    // Tag 8 is a car placed ahead of the player by the catch-up code further down.
                    // It cruises at 14 until the player comes within 195, then becomes the rival
                    // ahead. Beyond 375 it retires.
                    case 8: {
                        opp.setTargetSpeed(14, 20);
                        opp.decelerate();
                        ctx.moveToNextNode(opp);
                        opp.advancePosition();
                        if (distSq < 38025) {
                            opp.setTag(3);
                            opp.turning = false;
                        }
                        if (distSq > 140625) opp.setTag(10);
                        ctx.handleCollision(opp);
                        skipWall = true;
                        break;
                    }
                    // Tag 9 is the car placed behind the player. It accelerates until it comes
                    // within 195 and becomes the rival behind (tag 4, turning), and retires beyond
                    // 375.
                    case 9:
                        opp.accelerate(12, 10);
                        ctx.moveToNextNode(opp);
                        opp.advancePosition();
                        if (distSq < 38025) {
                            opp.setTag(4);
                            opp.turning = true;
                        }
                        if (distSq > 140625) opp.setTag(10);
                        skipWall = true;
                        break;
                    // Retired: the car stops being updated and drawn until code below or a script
                    // action makes it active again.
                    case 10:
                        opp.active = false;
                        opp.showEffect(0);
                        opp.setTargetSpeed(20, 20);
                        break;
                    // Catch-up tag used for cars that should be ahead. It runs at speed 30 until
                    // its slot becomes playerRank - 1, and then takes over as the tag-3 rival.
                    case 11: {
                        if (opp.slot == playerRank - 1) {
                            opp.setTargetSpeed(20, 20);
                            opp.decelerate();
                            ctx.moveToNextNode(opp);
                            opp.setTag(3);
                            opp.turning = false;
                        } else {
                            opp.setTargetSpeed(30, 20);
                            opp.updateSpeed();
                            ctx.moveToNextNode(opp);
                            ctx.handleCollision(opp);
                        }
                        break;
                    }
                    case 12: {
                        int steer = 1;
                        int accel = 180;
                        opp.brake(steer, accel);
                        ctx.moveToNextNode(opp);
                        ctx.avoidOpponent(opp, true);
                        break;
                    }
                    // Wrecked car. Within about 4 pixels it also wrecks the player. Once it lies
                    // behind the player along the track heading, the player takes its rank and the
                    // car just behind the player is pushed back to tag 12.
                    case 13: {
                        if (distSq < 18)
                            ctx.crashPlayer();
                        opp.triggerCrash((byte) 1);
                        int side = (opp.getX() - ctx.player.getX()) * headingX
                                + (opp.getY() - ctx.player.getY()) * headingY;
                        if (opp.turning == false && side < 0) {
                            ctx.forcedTarget = playerRank - 1;
                            ctx.forcedAction = 12;
                            playerRank = opp.slot;
                            opp.turning = true;
                        }
                        break;
                    }
                    // Beyond 675 a tag-14 car is simply deactivated. Otherwise it keeps driving
                    // its path with collisions handled.
                    case 14: {
                        if (distSq > 455625) {
                            opp.active = false;
                            skipWall = true;
                        } else {
                            opp.decelerate();
                            ctx.moveToNextNode(opp);
                            ctx.handleCollision(opp);
                            opp.advancePosition();
                            skipWall = true;
                        }
                        break;
                    }
                    // Finished cars keep driving and retire once they are within ten nodes of the
                    // end of the path.
                    case 15:
                        opp.decelerate();
                        ctx.moveToNextNode(opp);
                        opp.advancePosition();
                        if (opp.pose > ctx.trackMap.nodeCount - 10)
                            opp.setTag(10);
                        skipWall = true;
                        break;
                    // Carried car: its position is pinned to anchorActor's sprite plus the offset
                    // captured in handleCollision.
                    case 16: {
                        opp.triggerCrash((byte) 1);
                        opp.setPosition(anchorActor.sprite.offsetX + anchorDx,
                                anchorActor.sprite.offsetY + anchorDy);
                        break;
                    }
                    // Skidding wreck. It slows down, and once its speed reaches 0 it becomes a
                    // stationary tag-13 wreck. While it still moves it can hand its rank to the
                    // player in the same way as tag 13.
                    case 17: {
                        opp.slowDown(2, 0);
                        if (opp.speed == 0) {
                            opp.triggerCrash((byte) 1);
                            opp.reset();
                            opp.setTag(13);
                            skipWall = true;
                            break;
                        }
                        ctx.moveToNextNode(opp);
                        opp.triggerCrash((byte) 1);
                        int side = (opp.getX() - ctx.player.getX()) * headingX
                                + (opp.getY() - ctx.player.getY()) * headingY;
                        if (opp.turning == false && side < 0) {
                            ctx.forcedTarget = playerRank - 1;
                            ctx.forcedAction = 12;
                            playerRank = opp.slot;
                            opp.turning = true;
                        }
                        break;
                    }
                }
                // Cars that did not skip this step are moved. A car more than 300 away while the
                // player drives normally is retired. A wreck (tag 13 or 16) first swaps its body
                // with an inactive car at the index picked below, so that slot keeps the wreck's
                // look.
                if (skipWall == false) {
                    opp.advancePosition();
                    if (distSq > 90000 && ctx.player.getTag() == 0) {
                        if (opp.getTag() == 13 || opp.getTag() == 16) {
                            // Uses activeCount as the index while it lies in 0 to opponentCount -
                            // 1, and otherwise the last opponent.
                            int rank = activeCount + 1 <= opponentCount && activeCount >= 0
                                    ? activeCount : opponentCount - 1;
                            if (ctx.opponents[rank].active == false) {
                                Vehicle other = ctx.opponents[rank];
                                Sprite body = opp.body;
                                opp.body = other.body;
                                other.body = body;
                            }
                        }
                        opp.showEffect(0);
                        opp.setTargetSpeed(20, 20);
                        opp.setTag(10);
                        opp.active = false;
                    }
                }
            }

            // Applies at most one rank handoff per frame, after all cars have moved. The neighbour
            // is only retagged if it is still active and not wrecked.
            if (ctx.forcedTarget > -1 && ctx.forcedTarget < ctx.opponents.length) {
                Vehicle victim = ctx.opponents[ctx.forcedTarget];
                if (victim.active && victim.getTag() != 13) {
                    victim.setTag(ctx.forcedAction);
                    victim.setTargetSpeed(20, 20);
                }
            }

            // While the player drives, keeps a rival alive on each side. An inactive car just
            // ahead (index playerRank - 2) is re-placed three nodes past the newest recent node.
            // At most one stray tag-8 car is retired, and the last tag-3 or tag-5 car ahead is
            // sent to catch-up tag 11.
            if (ctx.player.getTag() == 0) {
                int rr = Integer.MAX_VALUE;
                int ra = -1;
                if (playerRank > 1) {
                    ra = playerRank - 2;
                    if (ctx.opponents[ra].active == false) {
                        // Bring the opponent ranked just ahead back onto the track ahead of the player.
                        int deepSlot = -1;
                        for (int i = 0; i < ra; i++) {
                            if (ctx.opponents[i].getTag() == 8) deepSlot = i;
                        }
                        if (deepSlot != -1)
                            ctx.opponents[deepSlot].setTag(10);
                        int boostSlot = -1;
                        for (int i = 0; i < ra; i++) {
                            if (ctx.opponents[i].getTag() == 3)
                                boostSlot = i;
                            if (ctx.opponents[i].getTag() == 5)
                                boostSlot = i;
                        }
                        if (boostSlot != -1) {
                            ctx.opponents[boostSlot].setTag(11);
                            ctx.opponents[boostSlot].setTargetSpeed(30, 20);
                        }
                        short targetN = ctx.trackMap.nextNode(recentNodes[recentNodes.length - 1]);
                        targetN = ctx.trackMap.nextNode(targetN);
                        targetN = ctx.trackMap.nextNode(targetN);
                        // The car is only placed while the target node lies before the final one.
                        // It is only activated when it lands more than 195 from the player, so it
                        // never appears on screen next to the car.
                        if (targetN < ctx.trackMap.nodeCount - 1) {
                            ctx.opponents[ra].setPosition(ctx.trackMap.nodeX[targetN],
                                    ctx.trackMap.nodeY[targetN]);
                            short behind = targetN;
                            int distPlayer = ImageDecoder.distance(ctx.opponents[ra].getX(),
                                    ctx.opponents[ra].getY(),
                                    ctx.player.getX(),
                                    ctx.player.getY());
                            if (distPlayer > 38025) {
                                ctx.opponents[ra].active = true;
                                ctx.opponents[ra].setTag(8);
                                ctx.opponents[ra].showEffect(0);
                                ctx.opponents[ra].accel = accelLimit();
                                ctx.opponents[ra].speed = ctx.player.speed;
                                ctx.opponents[ra].setTargetSpeed(18, 20);
                                behind = ctx.trackMap.nextNode(behind);
                                ctx.opponents[ra].pose = behind;
                                ctx.opponents[ra].faceTarget(
                                        ctx.trackMap.nodeX[behind],
                                        ctx.trackMap.nodeY[behind]);
                            }
                        }
                    }
                    rr = ImageDecoder.distance(ctx.player.getX(), ctx.player.getY(),
                            ctx.opponents[ra].getX(), ctx.opponents[ra].getY());
                }
                // An inactive car just behind (index playerRank - 1) is re-placed at the oldest
                // recent node, or at the next one when the first spot is more than 375 away. It
                // only rejoins as tag 9, with full energy and pace 22, when its first spot was
                // more than 195 away.
                int fr = Integer.MAX_VALUE;
                int fa = -1;
                if (playerRank < activeCount + 1) {
                    fa = playerRank - 1;
                    if (ctx.opponents[fa].active == false) {
                        // Bring the opponent ranked just behind back onto the track behind the player.
                        int deepSlot = -1;
                        for (int i = fa + 1; i < ctx.opponents.length; i++) {
                            if (ctx.opponents[i].getTag() == 9) deepSlot = i;
                        }
                        if (deepSlot != -1)
                            ctx.opponents[deepSlot].setTag(10);
                        int boostSlot = -1;
                        for (int i = fa + 1; i < ctx.opponents.length; i++) {
                            if (ctx.opponents[i].getTag() == 4)
                                boostSlot = i;
                            if (ctx.opponents[i].getTag() == 6)
                                boostSlot = i;
                        }
                        if (boostSlot != -1) {
                            ctx.opponents[boostSlot].setTag(12);
                            ctx.opponents[boostSlot].setTargetSpeed(20, 20);
                        }
                        short slot = recentNodes[0];
                        ctx.opponents[fa].setPosition(ctx.trackMap.nodeX[slot],
                                ctx.trackMap.nodeY[slot]);
                        int distPlayer = ImageDecoder.distance(ctx.opponents[fa].getX(),
                                ctx.opponents[fa].getY(),
                                ctx.player.getX(),
                                ctx.player.getY());
                        // distPlayer is measured at recentNodes[0] and not re-measured after the
                        // move to recentNodes[1], so the 195 check below applies to the first
                        // spot.
                        if (distPlayer > 140625) {
                            slot = recentNodes[1];
                            ctx.opponents[fa].setPosition(ctx.trackMap.nodeX[slot],
                                    ctx.trackMap.nodeY[slot]);
                        }
                        if (distPlayer > 38025) {
                            ctx.opponents[fa].active = true;
                            ctx.opponents[fa].setTag(9);
                            ctx.opponents[fa].showEffect(0);
                            ctx.opponents[fa].accel = accelLimit();
                            ctx.opponents[fa].energy = 25600;
                            ctx.opponents[fa].speed = ctx.player.speed;
                            ctx.opponents[fa].setTargetSpeed(22, 20);
                            slot = ctx.trackMap.nextNode(slot);
                            ctx.opponents[fa].pose = slot;
                            ctx.opponents[fa].faceTarget(ctx.trackMap.nodeX[slot],
                                    ctx.trackMap.nodeY[slot]);
                        }
                    }
                    fr = ImageDecoder.distance(ctx.player.getX(), ctx.player.getY(),
                            ctx.opponents[fa].getX(), ctx.opponents[fa].getY());
                }
                // The managed slot becomes whichever neighbour is nearer. On equal distances the
                // previous value stays.
                if (rr < fr && ra != -1) {
                    targetSlot = ra;
                } else if (rr > fr && fa != -1) {
                    targetSlot = fa;
                }
            }
        }

        ctx = this;
        // Mode 2 is scripted control: the player's tag decides its movement, and the keys only
        // feed applyPendingInput.
        if (mode == 2) {
            switch (ctx.player.getTag()) {
                // Tag 1 is a scripted roll. Any held key hands control to the player (mode 1, tag
                // 0).
                case 1:
                    ctx.player.decelerate();
                    ctx.moveToNextNode(ctx.player);
                    if (GameScreen.keyHeld != 0) {
                        mode = 1;
                        ctx.player.setTag(0);
                    }
                    break;
                case 2:
                    ctx.player.accelerate(1, 1);
                    ctx.moveToNextNode(ctx.player);
                    break;
                case 7:
                    ctx.player.decelerate();
                    ctx.moveToNextNode(ctx.player);
                    break;
                // Wreck recovery. After 12 frames the car respawns at the second-newest recent
                // node, or at the next node if an opponent is within the clearance, or at the
                // point set by script action 38. If the spot is blocked, stuckFrames is stepped
                // back so the respawn is retried next frame.
                case 13: {
                    ctx.stuckFrames++;
                    int thr = 12;
                    if (ctx.stuckFrames > thr) {
                        if (targetX == 0 && targetY == 0) {
                            short safe = recentNodes[recentNodes.length - 2];
                            int hit = ctx.trackMap.nodeX[safe];
                            int zon = ctx.trackMap.nodeY[safe];
                            if (ctx.isPathClear(hit, zon) == false) {
                                safe = ctx.trackMap.nextNode(safe);
                                hit = ctx.trackMap.nodeX[safe];
                                zon = ctx.trackMap.nodeY[safe];
                                if (ctx.isPathClear(hit, zon) == false) {
                                    ctx.stuckFrames--;
                                    break;
                                }
                            }
                            ctx.trackMap.attach(ctx.player, safe, -1);
                            ctx.player.faceTarget(
                                    ctx.trackMap.nodeX[ctx.player.pose],
                                    ctx.trackMap.nodeY[ctx.player.pose]);
                        } else {
                            if (ctx.isPathClear(targetX, targetY) == false) {
                                ctx.stuckFrames--;
                                break;
                            }
                            ctx.player.setPosition(targetX, targetY);
                            ctx.player.setHeading(targetHeading);
                        }
                        ctx.player.showEffect(0);
                        ctx.player.setTargetSpeed(1, 1);
                        ctx.player.accel = accelLimit();
                        ctx.player.advancePosition();
                        ctx.player.setBodyVisible(true);
                        ctx.player.setTag(14);
                        ctx.stuckFrames = 0;
                    } else {
                        ctx.player.triggerCrash((byte) 1);
                    }
                    break;
                }
                // After respawn, the car blinks by toggling its body each frame for 10 frames
                // while coasting. Then mode 1 and tag 0 give control back to the player.
                case 14: {
                    ctx.stuckFrames++;
                    int restore = 10;
                    if (ctx.stuckFrames > restore) {
                        ctx.player.setTag(0);
                        mode = 1;
                        break;
                    }
                    if (ctx.stuckFrames % 2 == 0)
                        ctx.player.setBodyVisible(true);
                    else
                        ctx.player.setBodyVisible(false);
                    ctx.player.updateSpeed();
                    break;
                }
                case 19:
                    ctx.player.updateSpeed();
                    break;
                case 20:
                    ctx.applySteer(0);
                    break;
                // Tag 21 brakes each frame toward the cap from script action 35. When the speed
                // hits 0 the car is reset.
                case 21:
                    if (ctx.player.speed > speedCap) {
                        ctx.player.brake(1, speedCap);
                        if (ctx.player.speed == 0) ctx.player.reset();
                    }
                    break;
            }
            ctx.applyPendingInput();
        } else {
            // Input bits: 1<<2 and 1<<3 are left and right, 1<<4 and 1<<5 are boost and brake (up
            // and down while panning). Held and freshly pressed keys are merged.
            int input = GameScreen.keyHeld | GameScreen.keyPressed;
            boolean idle = true;
            if (input != 0) {
                switch (mode) {
                    case 1:
                        if ((input & (1 << 2)) != 0) {
                            idle = false;
                            ctx.applySteer(-1);
                        } else if ((input & (1 << 3)) != 0) {
                            idle = false;
                            ctx.applySteer(1);
                        }
                        // Brake takes priority over boost. With neither pressed, easeOff runs.
                        // idle stays true unless steering, brake or boost was used, so a frame
                        // with only easeOff also runs updateSpeed below.
                        if ((input & (1 << 5)) != 0) {
                            idle = false;
                            ctx.player.brake(2, 360);
                        } else if ((input & (1 << 4)) != 0) {
                            idle = false;
                            // boost() returning true records the use for the checks of script
                            // action 30.
                            if (ctx.player.boost())
                                boostUsed = true;
                        } else {
                            ctx.player.easeOff();
                        }
                        ctx.applyPendingInput();
                        break;
                    // Free camera (mode 0) pans offsetX/Y by half a tile per frame. Submode 0 then
                    // moves the camera toward that point.
                    case 0: {
                        int pan = ctx.trackMap.tileSize / 2;
                        if ((input & (1 << 2)) != 0) {
                            ctx.offsetX -= pan;
                        } else if ((input & (1 << 3)) != 0) {
                            ctx.offsetX += pan;
                        }
                        if ((input & (1 << 4)) != 0) {
                            ctx.offsetY -= pan;
                        } else if ((input & (1 << 5)) != 0) {
                            ctx.offsetY += pan;
                        }
                        break;
                    }
                }
                GameScreen.keyPressed = 0;
            }
            if (idle) ctx.player.updateSpeed();
            // Both steering timers fall by one every frame outside scripted control. applySteer
            // and the wall code below reset them.
            GameScreen.holdTimer--;
            GameScreen.releaseTimer--;
        }

        ctx = this;
        // Wall sampling is skipped while the player is wrecked. Bit 21 is a wall hit, which wrecks
        // the car and clears noWallHit. Finished, demo or challenge cars in tag 7 are instead
        // slowed and realigned to the nearest node.
        if (this.player.getTag() != 13) {
            int collision = this.player.sampleCollision(ctx.trackMap, 3);
            if (collision != 0) {
                if ((collision & ((1 << 21))) != 0) {
                    if ((lapDone || isDemo || isChallenge) && this.player.getTag() == 7) {
                        this.player.slowDown(10, 120);
                        ctx.snapToNode(this.player,
                                this.player.getX() + 0 * ctx.trackMap.tileSize,
                                this.player.getY());
                        this.player.advancePosition();
                    } else {
                        ctx.crashPlayer();
                        noWallHit = false;
                    }
                } else {
                    // Any other sampled bit steers back toward the track: bit 23 with last
                    // argument -1, otherwise 1. Tag 7 cars just follow their path. Setting
                    // holdTimer to 1 and releaseTimer to 0 ends any drift and blocks normal
                    // steering for the next frame.
                    if ((collision & ((1 << 23))) != 0) {
                        ctx.steerTowardNode(this.player,
                                this.player.getX() + 0 * ctx.trackMap.tileSize,
                                this.player.getY(), 2, -1);
                    } else if (this.player.getTag() == 7) {
                        ctx.moveToNextNode(this.player);
                    } else {
                        ctx.steerTowardNode(this.player,
                                this.player.getX() + 0 * ctx.trackMap.tileSize,
                                this.player.getY(), 2, 1);
                    }
                    GameScreen.holdTimer = 1;
                    GameScreen.releaseTimer = 0;
                    noWallHit = false;
                }
            }
        }
        // Track object collisions and map tracking run for the player every frame, including while
        // it is wrecked.
        ctx.handleCollision(this.player);
        ctx.trackMap.trackVehicle(this.player);

        ctx = this;
        // Drains the track script's pending actions for this frame. Each case reads exactly the
        // arguments its action carries, so an unknown code (default) reads none.
        while (ctx.trackMap.hasMoreActions()) {
            short code;
            switch (code = ctx.trackMap.nextAction()) {
                default:
                    break;
                case 0:
                    ctx.trackMap.readArg();
                    break;
                // Action 99 queues screen action 1, and action 27 queues 4.
                case 99:
                    GameScreen.queueAction(1);
                    break;
                // Actions 1 and 3 open a selectable event. eventId is the event actor, slotIds
                // hold one or two actors to act on, and selectedIndex is the choice. The event
                // actor is only enabled when the first slot's actor exists and isFree(1).
                // Otherwise the choice is cleared to 0.
                case 1: {
                    for (int i = 0; i < slotIds.length; i++) {
                        slotIds[i] = -1;
                    }
                    eventId = ctx.trackMap.readArg();
                    slotIds[0] = ctx.trackMap.readArg();
                    GameScreen.selectedIndex = ctx.trackMap.readArg();
                    ActorController actor = ctx.trackMap.findActor(slotIds[0]);
                    if (actor != null && actor.isFree(1)) {
                        actor = ctx.trackMap.findActor(eventId);
                        actor.setEnabled(true);
                    } else {
                        GameScreen.selectedIndex = 0;
                    }
                    break;
                }
                case 3: {
                    for (int i = 0; i < slotIds.length; i++) {
                        slotIds[i] = -1;
                    }
                    eventId = ctx.trackMap.readArg();
                    slotIds[0] = ctx.trackMap.readArg();
                    slotIds[1] = ctx.trackMap.readArg();
                    GameScreen.selectedIndex = ctx.trackMap.readArg();
                    ActorController actor = ctx.trackMap.findActor(slotIds[0]);
                    if (actor != null && actor.isFree(1)) {
                        actor = ctx.trackMap.findActor(eventId);
                        actor.setEnabled(true);
                    } else {
                        GameScreen.selectedIndex = 0;
                    }
                    break;
                }
                // Loads the ramp: ticksAhead climbs to targetTicks over the next countdown frames
                // and then drains back down.
                case 2:
                    targetTicks = ctx.trackMap.readArg();
                    countdown = ctx.trackMap.readArg();
                    break;
                // Switches the camera submode and discards a second argument. Zeroing the velocity
                // stops any pan in progress.
                case 4:
                    subMode = ctx.trackMap.readArg();
                    ctx.trackMap.readArg();
                    velocityX = 0;
                    velocityY = 0;
                    break;
                // Sets the control mode and the player's tag from the low byte of the second
                // argument. Tags 0 and 1 are refused while the player is wrecked or recovering (13
                // or 14), so a script cannot cut a respawn short.
                case 5: {
                    short mod = ctx.trackMap.readArg();
                    int attr = ctx.trackMap.readArg();
                    attr &= 0xff;
                    // Reads as (attr is neither 0 nor 1) OR (player is neither 13 nor 14), because
                    // && binds tighter than ||.
                    if (attr != 0 && attr != 1 || this.player.getTag() != 13 && this.player.getTag() != 14) {
                        mode = mod;
                        int state = attr;
                        this.player.setTag(state);
                        this.player.setBodyVisible(true);
                    }
                    break;
                }
                case 6:
                    ctx.trackMap.endStep();
                    break;
                // Same guard as action 5 but without a mode change. Tag 10 stops the car. Any
                // other accepted tag restores its acceleration.
                case 7: {
                    int attr = ctx.trackMap.readArg();
                    attr &= 0xff;
                    if (attr != 0 && attr != 1 || this.player.getTag() != 13 && this.player.getTag() != 14) {
                        int state = attr;
                        this.player.setTag(state);
                        this.player.setBodyVisible(true);
                        if (this.player.getTag() == 10) {
                            this.player.reset();
                        } else {
                            this.player.accel = accelLimit();
                        }
                    }
                    break;
                }
                // Letterbox bars: target 20 when the first argument is 1, otherwise 0. A negative
                // step restores the default of 4 per frame, 0 jumps at once, 1 moves in one frame,
                // and k spreads the move over k - 1 frames. From 0 to 20 with k = 5 the step is 20
                // / 4 = 5.
                case 8: {
                    targetSpeed = ctx.trackMap.readArg() == 1 ? 20 : 0;
                    short step = ctx.trackMap.readArg();
                    if (step < 0) {
                        speedStep = 4;
                    } else if (step == 0) {
                        displaySpeed = targetSpeed;
                    } else if (step == 1) {
                        speedStep = Math.abs(displaySpeed - targetSpeed);
                    } else {
                        speedStep = Math.abs(displaySpeed - targetSpeed);
                        speedStep /= step - 1;
                    }
                    this.player.showEffect(0);
                    break;
                }
                // Retags the whole field around the player: cars ahead catch up (11), cars behind
                // fall back (12), the car just ahead becomes the tag-3 rival and the car just
                // behind the tag-4 rival.
                case 9: {
                    ctx.trackMap.readArg();
                    if (opponents != null) {
                        for (int i = 0; i < playerRank - 1; i++) {
                            opponents[i].setTag(11);
                        }
                        for (int i = playerRank - 1; i < opponents.length; i++) {
                            opponents[i].setTag(12);
                        }
                        int ahead = playerRank - 2;
                        if (ahead >= 0)
                            opponents[ahead].setTag(3);
                        ahead = playerRank - 1;
                        if (ahead < opponents.length)
                            opponents[ahead].setTag(4);
                    }
                    break;
                }
                // Drives the player toward a script node and sets its pose to the following node,
                // so path following continues from there.
                case 10: {
                    short trigger = ctx.trackMap.readArg();
                    trigger = ctx.trackMap.nodeIndex(trigger);
                    ctx.player.chaseTarget(ctx.trackMap.nodeX[trigger],
                            ctx.trackMap.nodeY[trigger], 0, 2);
                    ctx.player.pose = ctx.trackMap.nextNode(trigger);
                    break;
                }
                // Camera move in tile coordinates. A negative duration sets the target, 0 snaps
                // the camera to the current target, and a positive duration in submode 5 pans from
                // the current view.
                case 11: {
                    subMode = ctx.trackMap.readArg();
                    short trigSource = ctx.trackMap.readArg();
                    short jump = ctx.trackMap.readArg();
                    short dur = ctx.trackMap.readArg();
                    velocityX = 0;
                    velocityY = 0;
                    if (dur < 0) {
                        offsetX = trigSource * ctx.trackMap.tileSize + ctx.trackMap.originX;
                        offsetY = jump * ctx.trackMap.tileSize + ctx.trackMap.originY;
                    } else if (dur == 0) {
                        ctx.trackMap.cameraX = offsetX - cameraOffsetX;
                        ctx.trackMap.cameraY = offsetY - cameraOffsetY;
                    } else if (dur > 0 && subMode == 0x05) {
                        offsetX = ctx.trackMap.cameraX + cameraOffsetX;
                        offsetY = ctx.trackMap.cameraY + cameraOffsetY + hudHeight / 6;
                        int endX = trigSource * ctx.trackMap.tileSize + ctx.trackMap.originX;
                        int endY = jump * ctx.trackMap.tileSize + ctx.trackMap.originY;
                        velocityX = (endX - offsetX) / dur;
                        velocityY = (endY - offsetY) / dur;
                    }
                    break;
                }
                // Camera follows an actor at an offset (submode 3). A positive duration only sets
                // the drift: xoff / dur per frame added to the offset. Otherwise the offset and
                // actor are set directly, and a zero duration also snaps the camera.
                case 12: {
                    subMode = ctx.trackMap.readArg();
                    short slot = ctx.trackMap.readArg();
                    short xoff = ctx.trackMap.readArg();
                    short yoff = ctx.trackMap.readArg();
                    short dur = ctx.trackMap.readArg();
                    if (dur > 0) {
                        velocityX = xoff / dur;
                        velocityY = yoff / dur;
                    } else {
                        velocityX = 0;
                        velocityY = 0;
                        relativeX = xoff;
                        relativeY = yoff;
                        followTarget = ctx.trackMap.findActor((int) slot);
                        if (followTarget != null) {
                            offsetX = followTarget.sprite.offsetX + relativeX + ctx.trackMap.originX;
                            offsetY = followTarget.sprite.offsetY + relativeY + ctx.trackMap.originY;
                        }
                        if (dur == 0) {
                            ctx.trackMap.cameraX = offsetX - cameraOffsetX;
                            ctx.trackMap.cameraY = offsetY - cameraOffsetY;
                        }
                    }
                    break;
                }
                // Closes the current event: its actor is disabled and the pending choice cleared.
                case 13: {
                    ActorController actor = ctx.trackMap.findActor(eventId);
                    actor.setEnabled(false);
                    GameScreen.selectedIndex = 0;
                    break;
                }
                // Like action 8, but the bars close to half the screen height plus 10. A step of 0
                // or less jumps at once.
                case 14: {
                    targetSpeed = ctx.trackMap.readArg() == 1 ? GameCanvas.screenHeight / 2 + 10 : 0;
                    short step = ctx.trackMap.readArg();
                    if (step <= 0) {
                        displaySpeed = targetSpeed;
                    } else if (step == 1) {
                        speedStep = Math.abs(displaySpeed - targetSpeed);
                    } else {
                        speedStep = Math.abs(displaySpeed - targetSpeed);
                        speedStep /= step - 1;
                    }
                    this.player.showEffect(0);
                    break;
                }
                // Moves the player's path pose to a script node and sets its tag, without moving
                // the car.
                case 19: {
                    short targetNode = ctx.trackMap.readArg();
                    targetNode = ctx.trackMap.nodeIndex(targetNode);
                    ctx.player.pose = targetNode;
                    int newTag = ctx.trackMap.readArg();
                    ctx.player.setTag(newTag);
                    break;
                }
                case 18: {
                    short slot = ctx.trackMap.readArg();
                    short newLayer = ctx.trackMap.readArg();
                    ActorController other = ctx.trackMap.findActor((int) slot);
                    if (other != null) other.setLayer(newLayer);
                    break;
                }
                // Starts a script animation on an actor: its layer is set and the total movement
                // is split per frame, 0 when the duration is 0. A move of 60 over 20 frames gives
                // a delta of 3. paintScene applies the delta each frame while the slot holds the
                // actor.
                case 24: {
                    int slot = ctx.trackMap.readArg();
                    int frame = ctx.trackMap.readArg();
                    int cx = ctx.trackMap.readArg();
                    int cy = ctx.trackMap.readArg();
                    int dur = ctx.trackMap.readArg();
                    cx = dur == 0 ? 0 : cx / dur;
                    cy = dur == 0 ? 0 : cy / dur;
                    ctx.effectIndex++;
                    if (ctx.effectIndex >= ctx.effects.length)
                        ctx.effectIndex = 0;
                    ctx.effects[ctx.effectIndex] = ctx.trackMap.findActor(slot);
                    ctx.effects[ctx.effectIndex].setLayer((short) frame);
                    ctx.effects[ctx.effectIndex].setDelta((short) cx, (short) cy);
                    ctx.effects[ctx.effectIndex].actionFlags |= 1;
                    break;
                }
                // Places an opponent on a node with a new tag. A negative index takes markedIndex
                // (from action 21) and advances it, so repeated calls place consecutive cars.
                case 23: {
                    short targetIdx = ctx.trackMap.readArg();
                    short targetNodeToken = ctx.trackMap.readArg();
                    short node = ctx.trackMap.nodeIndex(targetNodeToken);
                    short state = ctx.trackMap.readArg();
                    if (targetIdx < 0) {
                        targetIdx = markedIndex;
                        markedIndex++;
                    }
                    if (targetIdx >= 0) {
                        Vehicle v = ctx.opponents[targetIdx];
                        ctx.trackMap.attach(v, node, -1);
                        v.accel = accelLimit();
                        v.setTargetSpeed(1, 1);
                        v.setSpeedScale(1, 1);
                        v.faceTarget(ctx.trackMap.nodeX[v.pose], ctx.trackMap.nodeY[v.pose]);
                        v.setTag(state);
                        v.active = true;
                    }
                    break;
                }
                // Finish: counts the cars from the player's position onward that are retired or
                // recovering (tag 10 or 14) and remembers the first of them in markedIndex. Then
                // every opponent switches to the finished tag 15.
                case 21:
                    tagCount = 0;
                    markedIndex = -1;
                    lapDone = true;
                    for (int i = playerRank - 1; i < activeCount; i++) {
                        Vehicle cur = (Vehicle) ctx.opponents[i];
                        if (cur.getTag() == 10 || cur.getTag() == 14) {
                            tagCount++;
                            if (markedIndex == -1) markedIndex = (short) i;
                        }
                    }
                    for (int i = 0; i < ctx.opponents.length; i++) {
                        Vehicle cur = (Vehicle) ctx.opponents[i];
                        cur.setTag(15);
                    }
                    break;
                // Stores the finish count in the given track counter and marks the level done.
                case 22: {
                    int sid = ctx.trackMap.readArg();
                    ctx.trackMap.setCounter((short) sid, (short) tagCount);
                    TileMap.levelDone = true;
                    break;
                }
                // Starts the challenge clock from zero at one tick per frame.
                case 25:
                    distanceTravelled = 0;
                    travelRate = 1;
                    break;
                // Split checkpoint. The argument is a bitmask of tracks: track 1 is bit 0 and
                // track 2 is bit 1, so 2 passes only on track 2. The split's gap is stored, and
                // reaching the -1 sentinel stops the clock and ends the lap.
                case 26: {
                    int track = ctx.trackMap.readArg();
                    if ((track & (1 << (GameScreen.trackId - 1))) != 0) {
                        segmentProgress[segmentIndex] = distanceTravelled - splitLimits[segmentIndex];
                        segmentIndex++;
                        if (splitLimits[segmentIndex] < 0) {
                            travelRate = 0;
                            lapDone = true;
                        }
                    }
                    break;
                }
                case 27:
                    GameScreen.queueAction(4);
                    break;
                // Gate on the distance to a rival: a positive radius uses the car ahead, a
                // negative one the car behind. A non-negative node argument first moves the pose
                // of the car behind.
                case 28: {
                    // Skip the next script step while the neighbouring opponent is out of range.
                    short radius = ctx.trackMap.readArg();
                    short node = ctx.trackMap.readArg();
                    short hold = ctx.trackMap.readArg();
                    if (node >= 0 && playerRank < activeCount + 1) {
                        ctx.opponents[playerRank - 1].pose = ctx.trackMap.nodeIndex(node);
                    }
                    if (radius != 0) {
                        Vehicle rival = null;
                        if (radius > 0) {
                            if (playerRank > 1) {
                                rival = ctx.opponents[playerRank - 2];
                            }
                        } else if (playerRank < activeCount + 1) {
                            rival = ctx.opponents[playerRank - 1];
                        }
                        if (rival != null) {
                            // The squared distance is compared with radius squared, so -100 and
                            // 100 use the same reach. Out of range, the next script step is
                            // skipped, after flagStep when hold is 1. In range, tickCounter
                            // restarts.
                            if (ImageDecoder.distance(ctx.player.getX(), ctx.player.getY(),
                                    rival.getX(), rival.getY()) > radius * radius) {
                                if (hold == 1) {
                                    ctx.trackMap.flagStep();
                                }
                                ctx.trackMap.skipStep();
                            } else {
                                ctx.tickCounter = 0;
                            }
                        } else if (radius > 0 && playerRank == 1 || radius < 0 && playerRank > activeCount) {
                            if (hold == 1) {
                                ctx.trackMap.flagStep();
                            }
                            ctx.trackMap.skipStep();
                        }
                    }
                    ctx.actionCount++;
                    break;
                }
                // Shows a string-table message 150 pixels wide. When the third argument is 1,
                // string 0 is appended after a "|" separator. Keys are cleared, the player stops,
                // and mode 3 holds play until key 2 dismisses the box.
                case 29: {
                    ctx.trackMap.readArg();
                    short msgId = ctx.trackMap.readArg();
                    int timeout = ctx.trackMap.readArg() == 1 ? 1 : 0;
                    String text = (String) CardGameScreen.strings[msgId];
                    if (timeout != 0)
                        text = text + "|" + CardGameScreen.strings[0];
                    GameScreen.keyHeld = 0;
                    GameScreen.keyPressed = 0;
                    MessageBox.show(text, 150, 0, 12);
                    mode = 3;
                    subMode = 0x04;
                    velocityX = 0;
                    velocityY = 0;
                    this.player.reset();
                    break;
                }
                // Speed cap: -1 restores maxSpeed, 0 stays 0, and any other value is scaled by 3
                // like the level limits, so 200 becomes 600. Without drain, the cap applies at
                // once and a 0 cap stops the car. With drain, a cap below maxSpeed hands braking
                // to tag 21.
                case 35: {
                    int drain = ctx.trackMap.readArg() == 1 ? 1 : 0;
                    speedCap = ctx.trackMap.readArg();
                    if (speedCap == -1) {
                        speedCap = maxSpeed;
                    } else {
                        if (speedCap == 0) {
                        } else {
                            speedCap = ((int) speedCap * 15 << 2) / 20;
                        }
                    }
                    this.player.setSpeedLimits(speedCap, maxBoost);
                    // When updateSpeed reports 0, acceleration is restored so the car can climb
                    // back to the new cap.
                    boolean ok = this.player.updateSpeed() != 0;
                    if (ok == false)
                        this.player.accel = accelLimit();
                    if (drain == 0) {
                        this.player.setSpeedScale(1, 1);
                        if (speedCap == 0)
                            this.player.reset();
                    } else {
                        if (speedCap < maxSpeed) {
                            this.player.setTag(21);
                        }
                    }
                    {
                        int arg = 0;
                        this.player.addHeading(arg);
                    }
                    break;
                }
                // Action 33 carries two arguments that are read and dropped, keeping the script in
                // step.
                case 33: {
                    ctx.trackMap.readArg();
                    ctx.trackMap.readArg();
                    break;
                }
                case 37:
                    this.player.setTargetSpeed(1, 1);
                    break;
                // Respawn point for wreck recovery in tiles. (0,0) keeps the track-node respawn,
                // so tile (0,0) itself cannot be chosen. The heading argument is doubled before
                // use.
                case 38:
                    targetX = ctx.trackMap.readArg();
                    targetY = ctx.trackMap.readArg();
                    targetHeading = ctx.trackMap.readArg();
                    targetHeading = targetHeading << 1;
                    if (targetX == 0 && targetY == 0) {
                    } else {
                        targetX = targetX * ctx.trackMap.tileSize + ctx.trackMap.originX;
                        targetY = targetY * ctx.trackMap.tileSize + ctx.trackMap.originY;
                    }
                    break;
                // Scripted turn: tag 19 coasts the car. A negative tile argument keeps the speed
                // and sets the heading from the first argument. Otherwise the car faces the given
                // tile.
                case 39: {
                    short steer = ctx.trackMap.readArg();
                    short targetNodeIdx = ctx.trackMap.readArg();
                    short auxY = ctx.trackMap.readArg();
                    mode = 2;
                    this.player.setTag(19);
                    if (targetNodeIdx < 0 || auxY < 0) {
                        this.player.setHeadingKeepSpeed(steer);
                    } else {
                        int destX = targetNodeIdx * ctx.trackMap.tileSize + ctx.trackMap.originX;
                        int destY = auxY * ctx.trackMap.tileSize + ctx.trackMap.originY;
                        this.player.faceTarget(destX, destY);
                    }
                    break;
                }
                // Restarts the player at a node at full maxSpeed and hands over control. The
                // camera is placed on the player straight away rather than sliding there.
                case 31: {
                    short slot = ctx.trackMap.readArg();
                    slot = ctx.trackMap.nodeIndex(slot);
                    this.player.accel = accelLimit();
                    this.player.speed = maxSpeed;
                    ctx.trackMap.attach(this.player, slot, -1);
                    this.player.faceTarget(ctx.trackMap.nodeX[this.player.pose],
                            ctx.trackMap.nodeY[this.player.pose]);
                    mode = 1;
                    this.player.setTag(0);
                    this.player.setBodyVisible(true);
                    this.player.showEffect(0);
                    subMode = 1;
                    velocityX = 0;
                    velocityY = 0;
                    int cx = this.player.projectX(1);
                    int cy = this.player.projectY(1);
                    ctx.trackMap.cameraX = cx - cameraOffsetX;
                    ctx.trackMap.cameraY = cy - cameraOffsetY - hudHeight / 6;
                    break;
                }
                // The offset persists until the script sets it again, and it shifts every camera
                // submode.
                case 32:
                    shiftX = ctx.trackMap.readArg();
                    shiftY = ctx.trackMap.readArg();
                    break;
                case 34:
                    travelRate = ctx.trackMap.readArg();
                    break;
                // Task step. With the first argument 1, the player gets control back at just below
                // maxSpeed and the given flag is reset: 1 refills energy and clears boostUsed, 2
                // arms noWallHit, 3 clears driftUsed, 5 clears eventTaken, 0 stops the car with
                // submode 4, and 6 queues screen action 5.
                case 30: {
                    boolean resume = ctx.trackMap.readArg() == 1;
                    int action = ctx.trackMap.readArg();
                    if (resume) {
                        this.player.accel = accelLimit();
                        this.player.speed = maxSpeed - 1;
                        this.player.updateSpeed();
                        mode = 1;
                        this.player.setTag(0);
                        this.player.setBodyVisible(true);
                        subMode = 1;
                        switch (action) {
                            case 0:
                                this.player.reset();
                                this.player.accel = accelLimit();
                                subMode = 0x04;
                                break;
                            case 1:
                                this.player.energy = 25600;
                                boostUsed = false;
                                break;
                            case 2:
                                noWallHit = true;
                                break;
                            case 3:
                                driftUsed = false;
                                break;
                            case 5:
                                eventTaken = false;
                                break;
                            case 6:
                                GameScreen.queueAction(5);
                                break;
                        }
                    } else {
                        // Check form: the next script step is skipped when the watched condition
                        // happened (boost used, no wall hit, drift used or event taken). Values 0
                        // and 4 stop the car, and 6 queues screen action 5.
                        switch (action) {
                            case 1:
                                if (boostUsed) {
                                    ctx.trackMap.skipStep();
                                }
                                break;
                            case 2:
                                if (noWallHit) {
                                    ctx.trackMap.skipStep();
                                }
                                break;
                            case 3:
                                if (driftUsed) {
                                    ctx.trackMap.skipStep();
                                }
                                break;
                            case 5:
                                if (eventTaken) {
                                    ctx.trackMap.skipStep();
                                }
                                break;
                            case 0:
                                this.player.reset();
                                this.player.accel = accelLimit();
                                break;
                            case 4:
                                this.player.reset();
                                break;
                            case 6:
                                GameScreen.queueAction(5);
                        }
                    }
                    break;
                }
            }
        }

        // Position, heading and node tracking run after the script so that actions which
        // reposition the player this frame take effect before the move.
        ctx.tickCounter++;
        this.player.advancePosition();
        updateTrackHeading();

        // Run the timers / proximity counters.
        if (countdown-- > 0) {
            // ticksAhead climbs by one per frame but never past targetTicks, and afterwards falls
            // by one per frame to 0.
            if (targetTicks > ticksAhead) ticksAhead++;
        } else if (ticksAhead > 0) {
            ticksAhead--;
        } else {
            ticksAhead = 0;
        }

        // Scroll the camera based on the current camera submode.
        ctx = this;
        // Evaluates to four tiles. Submodes 0, 2, 3 and 5 snap straight to targets closer than
        // this and otherwise slide.
        int scrollX = 2 * ctx.trackMap.tileSize << 1;
        int scrollY = 2 * ctx.trackMap.tileSize << 1;
        switch (subMode) {
            case 0x00:
            case 0x02:
                ctx.moveCamera(ctx.offsetX, ctx.offsetY, scrollX, scrollY);
                break;
            // Follows the player's projected position. The snap distance on each axis is the car's
            // movement on that axis plus half a tile, so a fast car is tracked without lag.
            case 0x01: {
                int a = Math.abs(this.player.getDy()) + (ctx.trackMap.tileSize >> 1);
                int b = Math.abs(this.player.getDx()) + (ctx.trackMap.tileSize >> 1);
                ctx.moveCamera(this.player.projectX(1), this.player.projectY(1), b, a);
                break;
            }
            // followTarget must have been set by action 12 before submode 3 is entered. The offset
            // drifts by velocityX/Y each frame.
            case 0x03: { // follow an actor
                ctx.relativeX += ctx.velocityX;
                ctx.relativeY += ctx.velocityY;
                ctx.offsetX = ctx.followTarget.sprite.offsetX + ctx.relativeX + ctx.trackMap.originX;
                ctx.offsetY = ctx.followTarget.sprite.offsetY + ctx.relativeY + ctx.trackMap.originY;
                ctx.moveCamera(ctx.offsetX, ctx.offsetY, scrollX, scrollY);
                break;
            }
            // A snap distance of 9999 makes moveCamera jump straight to the panned point every
            // frame. Submode 4 has no case, so the camera holds still while a message is shown.
            case 0x05: // pan by the set velocity
                ctx.offsetX += ctx.velocityX;
                ctx.offsetY += ctx.velocityY;
                int lim = 9999;
                ctx.moveCamera(ctx.offsetX, ctx.offsetY, lim, lim);
                break;
        }

        // Move the letterbox bars toward their target height.
        if (ctx.displaySpeed != ctx.targetSpeed) {
            // Moves displaySpeed toward targetSpeed by speedStep and clamps it on arrival, so a
            // step larger than the gap cannot overshoot.
            if (ctx.displaySpeed < ctx.targetSpeed) {
                ctx.displaySpeed += ctx.speedStep;
                if (ctx.displaySpeed > ctx.targetSpeed)
                    ctx.displaySpeed = ctx.targetSpeed;
            }
            if (ctx.displaySpeed > ctx.targetSpeed) {
                ctx.displaySpeed -= ctx.speedStep;
                if (ctx.displaySpeed < ctx.targetSpeed)
                    ctx.displaySpeed = ctx.targetSpeed;
            }
        }

        // The challenge clock advances by travelRate once per frame. The split checks and the
        // timer display read it.
        distanceTravelled += travelRate;
    }

    /** The race's cheat codes. */
    public final void handleCheat(int keyCode) {
        // Debug key codes: 0x55 sends the car ahead to catch up, 0x77 wrecks it, 0x88 puts the
        // player under scripted roll, 0x44 toggles the free camera, 153 refills energy, and 102
        // jumps to the end of the race.
        switch (keyCode) {
            case 0x55:
                if (this.player.getTag() == 0 && playerRank > 1 && opponentCount > 0) {
                    int target = playerRank - 2;
                    opponents[target].setTag(11);
                }
                break;
            // Only while driving and not leading. Wrecking the car ahead lowers activeCount.
            case 0x77:
                if (this.player.getTag() == 0 && playerRank > 1 && opponentCount > 0) {
                    int target = playerRank - 2;
                    Vehicle mate = opponents[target];
                    mate.reset();
                    mate.setTag(13);
                    mate.showEffect(2);
                    mate.turning = mate.getTag() == 6 || mate.getTag() == 4 || mate.getTag() == 9;
                    activeCount--;
                }
                break;
            case 0x88:
                mode = 0x02;
                this.player.setTag(1);
                break;
            // Toggles between free camera (mode 0, submode 0, car stopped, pan starting at the
            // current view) and driving (mode 1, submode 1).
            case 0x44:
                if (mode == 1) {
                    mode = 0;
                    subMode = 0x00;
                    this.player.reset();
                    offsetX = trackMap.cameraX + cameraOffsetX;
                    offsetY = trackMap.cameraY + cameraOffsetY;
                } else {
                    mode = 1;
                    subMode = 0x01;
                    this.player.setTag(0);
                    this.player.accel = accelLimit();
                }
                break;
            case 153: // fill the player's energy
                this.player.energy = 25600;
                break;
            // In game modes 0 and 3 it queues action 4 and moves the split cursor to the last
            // split. In modes 1 and 2 it sets the player to 3rd and queues action 1.
            case 102:
                switch (CardGameScreen.gameMode) {
                    case 0:
                    case 3:
                        GameScreen.queueAction(4);
                        segmentIndex = segmentProgress.length - 1;
                        break;
                    case 1:
                    case 2:
                        playerRank = 3;
                        GameScreen.queueAction(1);
                        break;
                }
                break;
        }
    }

    /**
     * Applies the track collision result to a vehicle; returns true when a hit
     * was handled.
     */
    private boolean handleCollision(Vehicle actor) {
        // Bit 0 of the track's collision code says something was hit; the other bits pick the
        // response, checked in this order. Bit 9 removes an opponent as a skidding wreck (tag 17)
        // but lets the later bits run on the same frame.
        int code = trackMap.checkCollision(actor);
        if ((code & (1 << 0)) != 0) {
            if ((code & (1 << 9)) != 0 && actor != player) {
                actor.setTag(17);
                actor.showEffect(2);
                activeCount--;
            }
            // Bit 8 attaches an opponent to the track's spawn actor as tag 16, only once per
            // opponent. If it was not turning (not placed behind the player), it was ahead, so the
            // player moves up one place.
            if ((code & (1 << 8)) != 0) {
                // Opponent gets carried along with the track's spawn actor.
                if (actor != player && actor.getTag() != 16) {
                    actor.setTag(16);
                    actor.reset();
                    actor.showEffect(2);
                    activeCount--;
                    int side = (actor.turning == false ? 1 : 0);
                    playerRank -= side;
                    anchorActor = trackMap.spawnActor;
                    anchorDx = actor.getX() - anchorActor.sprite.offsetX;
                    anchorDy = actor.getY() - anchorActor.sprite.offsetY;
                }
                return true;
            }
            // Bits 3, 5 and 6 wreck the vehicle: the player through crashPlayer, an opponent by
            // becoming a tag-13 wreck and leaving activeCount. A vehicle already wrecked is left
            // alone.
            if ((code & (1 << 5)) != 0
                    || (code & (1 << 6)) != 0
                    || (code & (1 << 3)) != 0) {
                if (actor.getTag() != 13) {
                    if (actor == player) {
                        crashPlayer();
                    } else {
                        actor.reset();
                        actor.setTag(13);
                        actor.showEffect(2);
                        activeCount--;
                    }
                }
                return true;
            }
            // Bit 7 steers back toward the track, with the stronger first flag 2 when bit 2 is
            // also set. Bit 2 alone brakes hard.
            if ((code & (1 << 7)) != 0) {
                int realign = (code & (1 << 2)) != 0 ? 2 : 0;
                steerTowardNode(actor, actor.getX() + 0 * trackMap.tileSize, actor.getY(), realign, 2);
                return true;
            }
            if ((code & (1 << 2)) != 0) {
                actor.brake(4, 360);
                return true;
            }
        }
        return false;
    }

    /** Reset the player after a wreck, preserving energy. */
    private void crashPlayer() {
        // Returns at once for a car that is already wrecked, so several hits in one frame count as
        // a single wreck. It skips the current script step, opens the letterbox and cancels any
        // event choice.
        if (player.getTag() == 13) return;
        trackMap.skipStep();
        targetSpeed = 0;
        GameScreen.selectedIndex = 0;
        stuckFrames = 0;
        // Energy survives the reset: it is saved before reset() and written back after.
        int nitro = player.energy;
        player.reset();
        player.energy = nitro;
        player.showEffect(2);
        subMode = 0x01;
        mode = 2;
        player.setTag(13);
    }

    /** Is the given point far enough from every active opponent? */
    private boolean isPathClear(int ax, int ay) {
        // Races without opponents have nothing to block a respawn point.
        if (isChallenge | isDemo) return true;
        boolean ok = true;
        for (int i = 0; i < opponents.length; i++) {
            if (opponents[i].active) {
                // The point must be more than 1200 from every active opponent, using the same
                // distance measure as the other checks. One close car is enough to block it.
                ok &= ImageDecoder.distance(ax, ay, opponents[i].getX(), opponents[i].getY()) > 1200;
            }
        }
        return ok;
    }

    /** Swaps ranks when an opponent passes the player along the track heading. */
    private boolean avoidOpponent(Vehicle opp, boolean right) {
        // dodge is the opponent's offset from the player projected on the track heading: negative
        // means behind, positive ahead. An opponent that was ahead (right false) and is now behind
        // gives the player its rank, and the old car behind is pushed back. An opponent from
        // behind that is now ahead takes the player's place, and the player drops to its slot + 1.
        int dodge = (opp.getX() - player.getX()) * headingX
                + (opp.getY() - player.getY()) * headingY;
        if (dodge < 0 && right == false) {
            opp.setTag(6);
            forcedTarget = playerRank - 1;
            forcedAction = 12;
            playerRank = opp.slot;
            opp.turning = true;
            return true;
        } else if (dodge > 0 && right) {
            opp.setTag(5);
            forcedTarget = playerRank - 2;
            forcedAction = 11;
            playerRank = opp.slot + 1;
            opp.turning = false;
            return true;
        }
        return false;
    }

    /** Per-frame opponent collision handling. */
    private void stepOpponent(Vehicle opp, boolean side) {
        // Track objects are checked first. Then a wall hit wrecks the opponent and removes it from
        // activeCount, keeping its side in turning. Other wall bits steer it back toward the
        // nearest node.
        handleCollision(opp);
        int override = opp.sampleCollision(trackMap, 3);
        if (override != 0) {
            if ((override & ((1 << 21))) != 0) {
                opp.reset();
                opp.setTag(13);
                opp.showEffect(2);
                opp.turning = side;
                activeCount--;
            } else {
                steerTowardNode(opp, opp.getX() + 0 * trackMap.tileSize, opp.getY(), 2, 1);
            }
        }
    }

    /** Advance an actor to its next path node. */
    private void moveToNextNode(Vehicle actor) {
        if (actor == null) return;
        int[] nodesX = trackMap.nodeX;
        if (nodesX == null) return;
        // A vehicle with frames left is between path points, so its target is not changed.
        if (actor.frames > 0) return;
        short node = actor.pose;
        if (node >= trackMap.nodeCount) return;
        // At a junction, switch to the other branch when the actor is nearer to it.
        if (trackMap.nodeBranch[node] > 0) {
            // At a branching node the vehicle switches to the alternate node when it is nearer to
            // the current node than the alternate is, or nearer to the alternate than to the
            // current node. Otherwise, on a plain node, it moves on to the next index.
            int dCur = ImageDecoder.distance(trackMap.nodeX[node], trackMap.nodeY[node],
                    actor.getX(), actor.getY());
            short alt = trackMap.altNode((short) node);
            int dAlt0 = ImageDecoder.distance(trackMap.nodeX[node], trackMap.nodeY[node],
                    trackMap.nodeX[alt], trackMap.nodeY[alt]);
            int dAlt1 = ImageDecoder.distance(trackMap.nodeX[alt], trackMap.nodeY[alt],
                    actor.getX(), actor.getY());
            if (dCur < dAlt0 || dAlt1 < dCur) {
                node = alt;
                actor.pose = alt;
            }
        } else {
            node = (short) (node + 1);
            actor.pose = node;
        }
        // Reaching the last or second-to-last node stops the vehicle instead of chasing past the
        // path's end.
        if (node >= trackMap.nodeCount - 1) {
            actor.reset();
            return;
        }
        actor.chaseTarget(trackMap.nodeX[node], trackMap.nodeY[node], 0, 1);
    }

    /**
     * Steer the actor toward the node following the one nearest to the given point.
     * @return the node used, or -1.
     */
    private int steerTowardNode(Vehicle actor, int destX, int destY, int flagA, int flagB) {
        // Searches only 10 nodes around the vehicle's current pose, so a vehicle far off its pose
        // can snap to a nearer wrong stretch. The return value is the node being chased.
        if (trackMap.nodeX == null) return -1;
        short pos = trackMap.nearestNode(destX, destY, actor.pose, (short) 10);
        short next = trackMap.nextNode(pos);
        actor.pose = pos;
        actor.chaseTarget(trackMap.nodeX[next], trackMap.nodeY[next], flagA, flagB);
        return next;
    }

    /** Snap an actor to the corner node nearest to the given point, facing forward. */
    private void snapToNode(Vehicle actor, int destX, int destY) {
        // The pose is set to the nearest node, and the facing goes to the following node, clamped
        // to the last node of the path.
        if (trackMap.nodeX == null) return;
        short pos = trackMap.nearestNode(destX, destY, actor.pose, (short) 10);
        short next = trackMap.nextNode(pos);
        if (next >= trackMap.nodeCount) next = (short) (trackMap.nodeCount - 1);
        actor.pose = pos;
        actor.faceTarget(trackMap.nodeX[next], trackMap.nodeY[next]);
    }

    /** Update headingX/Y, the nearest node and the recent node buffer. */
    private void updateTrackHeading() {
        // Nodes are searched 4 around the last node. The heading is measured from the current node
        // to the one two steps ahead while driving, and follows the car's own movement otherwise.
        int range = 4;
        short node = trackMap.locateNode(player.getX(), player.getY(), lastNode, (short) range);
        short next = trackMap.nextNode(node);
        short aux = trackMap.nextNode(next);
        if (lastNode != node) {
            lastNode = node;
            if (player.getTag() == 0) {
                headingX = trackMap.nodeX[aux] - trackMap.nodeX[node];
                headingY = trackMap.nodeY[aux] - trackMap.nodeY[node];
            } else {
                headingX = player.getDx();
                headingY = player.getDy();
            }
            // The buffer keeps the four most recent distinct nodes, newest last. A node already
            // among the older three is not re-added, so oscillating across a boundary does not
            // flush older respawn points.
            if (node != recentNodes[recentNodes.length - 1]) {
                boolean seen = false;
                for (int i = 0; i < recentNodes.length - 1; i++)
                    seen |= recentNodes[i] == node;
                if (seen == false) {
                    for (int i = 0; i < recentNodes.length - 1; i++)
                        recentNodes[i] = recentNodes[i + 1];
                    recentNodes[recentNodes.length - 1] = node;
                }
            }
        }
        // Angle between the track heading and the vehicle heading.
        headingError = Math.abs(ImageDecoder.angleOf(headingY, headingX) * 360 / 255
                - TrackData.angles[player.headingHalf] / 1000);
        // The track angle (0–255 scaled to degrees) is compared with the car's heading. Between
        // 150 and 210 degrees the car faces backwards: it is slowed, any drift ends and it is
        // turned back along the track. For example 90 against 270 gives 180.
        if (150 < headingError && headingError < 210) {
            player.setSpeedScale(1, 5);
            player.showEffect(5);
            GameScreen.releaseTimer = 0;
            snapToNode(player, player.getX(), player.getY());
        }
    }

    /** Smoothly move the track camera toward an offset target. */
    private void moveCamera(int targetX, int targetY, int snapX, int snapY) {
        // The target is first offset by the script shift and converted from a centre point to a
        // camera corner. Then each axis moves on its own: it snaps within snapX/snapY, steps two
        // tiles when more than four tiles away, and otherwise steps by the snap distance.
        targetX += shiftX;
        targetY += shiftY;
        targetX -= cameraOffsetX;
        targetY -= cameraOffsetY + (hudHeight / 6);
        int dx = targetX - trackMap.cameraX;
        int dy = targetY - trackMap.cameraY;
        // Example with 16-pixel tiles and a snap of 12: a gap of 10 snaps, a gap of 30 moves 12,
        // and a gap of 80 moves 32.
        if (Math.abs(dx) < snapX) {
            trackMap.cameraX = targetX;
        } else if (Math.abs(dx) > (trackMap.tileSize << 2)) {
            trackMap.cameraX += dx < 0 ? -(2 * trackMap.tileSize) : 2 * trackMap.tileSize;
        } else {
            trackMap.cameraX += dx < 0 ? -snapX : snapX;
        }
        if (Math.abs(dy) < snapY) {
            trackMap.cameraY = targetY;
        } else if (Math.abs(dy) > (trackMap.tileSize << 2)) {
            trackMap.cameraY += dy < 0 ? -(2 * trackMap.tileSize) : 2 * trackMap.tileSize;
        } else {
            trackMap.cameraY += dy < 0 ? -snapY : snapY;
        }
        trackMap.setCamera(trackMap.cameraX, trackMap.cameraY);
    }

    /** Drive the player steer state machine. */
    private void applySteer(int direction) {
        // While releaseTimer is positive the car drifts. Each drift frame sets the timer back to
        // 2, so the drift lasts while the key is held and ends two frames after it is released or
        // after a wall hit zeroes the timer.
        if (GameScreen.releaseTimer > 0) {
            player.steer(direction);
            GameScreen.releaseTimer = 2;
            driftUsed = true;
        } else if (GameScreen.holdTimer < 0) {
            player.addHeading(direction);
            if (GameScreen.keyPressed == 0) {
                if (direction == lastKey) {
                    if (++GameScreen.tapCount > 2) {
                        GameScreen.releaseTimer = 2;
                        GameScreen.tapCount = 0;
                        pressCount = 0;
                    }
                }
            } else {
                GameScreen.holdTimer = 0;
                GameScreen.tapCount = 0;
                lastKey = direction;
            }
        }
    }

    /** Handle a queued selection on a timed event. */
    private void applyPendingInput() {
        // Key 2 confirms the open event. With choice 1, each listed actor that isFree(1) is moved
        // to layer 1, and the event actor is disabled and counted as taken. The key is consumed
        // whatever the choice.
        if (GameScreen.keyPressed == 2) {
            switch (GameScreen.selectedIndex) {
                case 0:
                    break;
                case 1:
                    for (int i = 0; i < slotIds.length; i++) {
                        if (slotIds[i] >= 0) {
                            ActorController actor = trackMap.findActor(slotIds[i]);
                            if (actor != null && actor.isFree(1)) {
                                actor.setLayer(1);
                            }
                        }
                    }
                    ActorController eventActor = trackMap.findActor(eventId);
                    eventActor.setEnabled(false);
                    GameScreen.selectedIndex = 0;
                    eventTaken = true;
                    break;
                case 2:
                    break;
            }
            GameScreen.keyPressed = 0;
        }
    }

    /** Paint the track backdrop with the screen borders. */
    public final void paintBackdrop(Graphics g) {
        // Fills the play area below the 30-pixel top strip, draws the ground shifted up one tile,
        // and resets the translation.
        int px = 0x393634;
        g.setColor(px);
        g.fillRect(0, 0x1e, trackWidth, hudHeight);
        if (trackMap != null) {
            g.translate(0, 0x1e - trackMap.tileSize);
            trackMap.paintGround(g, trackMap.cameraX, trackMap.cameraY);
            g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
        }
        // Painting layers from the start with an unlimited depth draws all track objects without
        // vehicles.
        trackMap.layerStart = 0;
        trackMap.layerEnd = 0;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        trackMap.paintLayer(g, -trackMap.cameraX, -trackMap.cameraY + 0x1e, 0x7fffffff);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int color = 0;
        g.setColor(color);
        // The top and bottom black strips are at least 20 pixels tall. With these constants they
        // are 30 and 20.
        int tb = 0x1e;
        int bb = 0x14;
        tb = (tb > 20) ? tb : 20;
        bb = (bb > 20) ? bb : 20;
        g.fillRect(0, 0, GameCanvas.screenWidth, tb);
        g.fillRect(0, 0x1e, 0, hudHeight);
        g.fillRect(GameCanvas.screenWidth, 0x1e, 0, hudHeight);
        g.fillRect(0, GameCanvas.screenHeight - bb, GameCanvas.screenWidth, bb);
    }

    /** Paint the whole race scene: background, track, vehicles and HUD. */
    protected final void paintScene(Graphics g) {
        // The track is clipped to the area under the 30-pixel HUD strip while the ground and
        // vehicles are drawn.
        g.setClip(0, 30, trackWidth, hudHeight);
        int px = 0x393634;
        g.setColor(px);
        g.fillRect(0, 30, trackWidth, hudHeight);
        if (trackMap != null) {
            int cx = trackMap.cameraX;
            int cy = trackMap.cameraY;
            g.translate(0, 30 - trackMap.tileSize);
            trackMap.paintGround(g, cx, cy);
            g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
            g.setClip(0, 30, trackWidth, hudHeight);

            // Sort the player and opponents by depth for proper overlap.
            for (int i = 0; i < drawOrder.length; i++) {
                // Every slot starts empty with a key of Integer.MAX_VALUE. The sentinel stops the
                // insertion search below at the first unused slot.
                drawOrder[i] = -2;
                drawKeys[i] = 0x7fffffff;
            }
            // -1 in drawOrder marks the player, and opponent entries hold their index. Keys are
            // screen y, so insertion keeps them sorted top to bottom. Example: player key 100,
            // then opponents at 80 and 120, gives the order opponent, player, opponent.
            drawOrder[0] = -1;
            drawKeys[0] = player.getY() - cy + 30;
            int count = 1;
            if (opponents != null) {
                for (int i = 0; i < opponents.length; i++) {
                    if (opponents[i].active) {
                        int key = opponents[i].getY() - cy + 30;
                        int slotIdx = i;
                        RaceScreen ctx = this;
                        int k = 0;
                        while (key >= ctx.drawKeys[k]) k++;
                        for (int j = count; j > k; j--) {
                            ctx.drawOrder[j] = ctx.drawOrder[j - 1];
                            ctx.drawKeys[j] = ctx.drawKeys[j - 1];
                        }
                        ctx.drawOrder[k] = slotIdx;
                        ctx.drawKeys[k] = key;
                        count++;
                    }
                }
            }

            // Draw the track, then player and opponents interleaved.
            trackMap.layerStart = 0;
            trackMap.layerEnd = 0;
            // The track layers are painted up to each vehicle's key before that vehicle, so
            // objects higher on screen are drawn under it and lower ones over it.
            for (int i = 0; i < count; i++) {
                trackMap.paintLayer(g, -cx, -cy + 30, drawKeys[i]);
                if (drawOrder[i] == -1) {
                    int oy = -cy + 30;
                    int ox = -cx;
                    RaceScreen dctx = this;
                    Graphics dg = g;
                    int px_ = dctx.player.getX() + ox;
                    int py = dctx.player.getY() + oy;
                    dg.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Energy bar under the player, clipped to the current energy.
                    dg.setClip(px_ - 25, py + 7, 50 * dctx.player.energy / 25600, 20);
                    // The clip width is 50 * energy / 25600, so full energy (25600) shows the
                    // whole 50-pixel bar and 12800 shows 25 pixels.
                    dg.drawImage(CardGameScreen.getImage(18), px_ - 25, py + 7, 20);
                    dg.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    dctx.player.render(dg, ox, oy);
                } else {
                    opponents[drawOrder[i]].render(g, -cx, -cy + 30);
                }
            }
            // Layers below the lowest vehicle are painted last.
            trackMap.paintLayer(g, -cx, -cy + 30, 0x7fffffff);

            // Advance the overlay effects through their scripts.
            for (int i = 0; i < effects.length; i++) {
                // Each animated actor from script action 24 moves by its per-frame delta once per
                // painted frame.
                if (effects[i] != null) {
                    ActorController setter = effects[i];
                    setter.applyDelta();
                }
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // HUD background.
        int hudBg = 0;
        g.setColor(hudBg);
        g.fillRect(0, 0, GameCanvas.screenWidth, 30);
        g.fillRect(0, 30 + hudHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - 30 - hudHeight);

        // Letterbox bars.
        if (displaySpeed > 0) {
            // While the letterbox bars are open (displaySpeed above 0), they cover the top and
            // bottom of the track and the HUD readouts are hidden.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int barColor = 0;
            g.setColor(barColor);
            g.fillRect(0, 30, trackWidth, displaySpeed);
            g.fillRect(0, 30 + hudHeight - displaySpeed, trackWidth, displaySpeed);
        } else {
            // Split bars: finished splits are painted full, green when beaten (negative gap) and
            // red otherwise. The first unfinished split is painted green up to the share of its
            // time used so far.
            if (isChallenge) {
                // Split progress bars.
                int markerY = 18;
                int lvl = 0;
                for (int i = 0; i < segmentBounds.length / 2; i++) {
                    int barX = segmentBounds[i << 1];
                    int barW = segmentBounds[(i << 1) + 1];
                    if (lvl == 0) {
                        if (distanceTravelled > splitLimits[i]) {
                            int col = segmentProgress[i] < 0 ? 22 : 21;
                            paintMarker(g, col, barX, markerY, barW);
                        } else {
                            lvl = 1;
                            if (displaySpeed == 0) {
                                int scale = 0;
                                // Example: with splits at 1000 and 2000 and 1500 ticks on the
                                // clock, a 54-pixel second bar is filled to (1500-1000)*54/1000 =
                                // 27 pixels.
                                if (i == 0) {
                                    scale = distanceTravelled - 0;
                                    scale *= barW;
                                    scale /= splitLimits[i];
                                    scale = scale > barW ? barW : scale;
                                } else {
                                    scale = distanceTravelled - splitLimits[i - 1];
                                    scale *= barW;
                                    scale /= splitLimits[i] - splitLimits[i - 1];
                                    scale = scale > barW ? barW : scale;
                                }
                                paintMarker(g, 22, barX, markerY, scale);
                                paintTimerBar(g, 14, distanceTravelled, 45, 3, true, true);
                            }
                        }
                    }
                }
                if (lvl == 0) {
                    paintTimerBar(g, 14, distanceTravelled, 45, 3, true, true);
                }
            }

            Image nums = CardGameScreen.getImage(14);

            // Ranking badge.
            if (opponents != null) {
                // The rank digit and the position badge are shown only in races with opponents.
                ImageDecoder.drawNumber(nums, playerRank, 1, 20, 5, 0, false);
                int badgeR = GameCanvas.getImageWidth(15) / 3;
                g.setClip(0x15, 5, badgeR * 2, badgeR * 2);
                g.drawImage(CardGameScreen.getImage(15), 0x15 - badgeR, 5, 20);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            // Speed readout.
            int speedArc = 280;
            // The readout reaches 280 at maxSpeed and 320 at maxBoost, then is scaled by
            // speedVariance percent. With max 750 and boost 855, a speed of 800 reads 280 +
            // 50*40/105 = 299.
            if (player.speed < maxSpeed) {
                speedArc = player.speed * 280 / maxSpeed;
            } else if (player.speed > maxSpeed) {
                speedArc = 280 + (player.speed - maxSpeed) * 40 / (maxBoost - maxSpeed);
            }
            speedArc *= speedVariance;
            speedArc /= 100;
            ImageDecoder.drawNumber(nums, speedArc, 3, 149, 5, 1, true);
            g.drawImage(CardGameScreen.getImage(16), 152, 5, 20);
        }

        // Timed event indicator (pickup).
        if (pickupIndex != -1 && pickupIndex != 0 && GameScreen.frameCount % 3 != 0) {
            // The indicator blinks, being drawn on the frames where frameCount % 3 is not 0, and
            // only when pickupIndex is above 0.
            int marker = 0xffffff;
            g.setColor(marker);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int cy = GameCanvas.screenHeight / 2;
            int cx = (GameCanvas.screenWidth / 2);
            g.drawRect(cx - 60, cy - 30, 120, 60);
            g.drawLine(cx - (60 / 2), cy + 30, cx + (60 / 2), cy - 30);
        }

        // Overlay text on top.
        if (MessageBox.isHidden() == false)
            MessageBox.paint(g, (GameCanvas.screenWidth - 150) >> 1, 0x3c);

        // Image 2 is drawn last, anchored at the bottom-right corner, on top of everything.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(CardGameScreen.getImage(2), GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);
    }

    /** Draw one split bar: green for kind 22, red otherwise. */
    private static void paintMarker(Graphics gfx, int kind, int xPos,
                                     int yPos, int width) {
        // Kind 22 (0x16) paints green, every other kind red. The bar is always 10 pixels tall at y
        // 18.
        int px = (kind == 0x16) ? 0xff00 : 0xff0000;
        gfx.setColor(px);
        gfx.fillRect(xPos, 0x12, width, 10);
    }

    /** Draw a tick count as minutes, seconds and hundredths with the digit strip. */
    private static void paintTimerBar(Graphics gfx, int id, int seconds,
                                       int absX, int absY, boolean showMin,
                                       boolean showSec) {
        // Negative values draw a short minus bar at the left and show the absolute time. Ticks are
        // converted to hundredths by the same 208 / 20 factor as formatTime.
        Image nums = CardGameScreen.getImage(14);
        if (seconds < 0) {
            seconds = -seconds;
            gfx.setColor(221);
            gfx.fillRect(0, 3 + nums.image.getHeight() / 2, 4, 2);
        }
        // Each tick counts as 10.4 hundredths of a second. 1000 ticks become 10400 hundredths: 1
        // minute, 44 seconds and 0 hundredths.
        int total = seconds * 208 / 20;
        int minutes = total / 6000;
        int rest = total % 6000;
        int secs = rest / 100;
        ImageDecoder.drawNumber(nums, rest % 100, 2, 45, 3, 1, true);
        ImageDecoder.drawFrame(nums, 29, 3 + nums.image.getHeight() / 2, 11, 2, 10, 1);
        ImageDecoder.drawNumber(nums, secs, 2, 31, 3, 1, true);
        ImageDecoder.drawFrame(nums, 15, 3, 11, 1, 10, 0);
        ImageDecoder.drawNumber(nums, minutes, 2, 17, 3, 1, true);
    }

    /** Format a tick count as `MM:SS.hh`. */
    public static String formatTime(int ticks, boolean update) {
        // Produces a signed, zero-padded MM:SS.hh string. -1000 becomes "-01:44.00" and 125
        // becomes "00:13.00".
        String prefix = "";
        if (ticks < 0) { prefix = "-"; ticks = -ticks; }
        int total = ticks * 208 / 20;
        int minutes = total / 6000;
        int rest = total % 6000;
        int seconds = rest / 100;
        int hundredths = rest % 100;
        String out = prefix;
        // Minutes are padded to two digits but not capped, so 100 minutes or more print as three
        // digits.
        if (minutes == 0) {
            out += "00:";
        } else if (minutes < 10) {
            out += "0" + (minutes) + ":";
        } else {
            out += "" + (minutes) + ":";
        }
        if (seconds == 0) {
            out += "00";
        } else if (seconds < 10) {
            out += "0" + (seconds);
        } else {
            out += "" + (seconds);
        }
        if (hundredths == 0) {
            out += ".00";
        } else if (hundredths < 10) {
            out += ".0" + hundredths;
        } else {
            out += "." + hundredths;
        }
        return out;
    }
}
