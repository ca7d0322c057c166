/**
 * Drives a game's lifecycle as a frame-by-frame state machine: update moves a numeric state
 * through startup loading, menus, game creation, play, pause and a one-frame transition, while
 * paint draws according to a separate stateKind. Startup runs one step per update call through
 * stepIndex, reading the save record, the language list, the licence check, images, sprites, the
 * splash and the messages, and then building the menus. Input arrives through handleKeyInput,
 * which either hands keys straight to the running GameScreen or parks them in pendingKey for the
 * next menu update. The pausePending and wakePending pair, set by pauseGame and resume, freezes
 * most states until both are seen. Subclasses supply the menus, the player and the save format
 * through the protected hooks.
 */
public abstract class GameCanvas extends BaseCanvas {
    /**
     * Set by the constructor so static helpers such as createIconButton can register the canvas as
     * listener.
     */
    public static GameCanvas instance = null;

    protected abstract void setupMenu(Label label, Widget widget);

    protected abstract Widget createRootMenu();

    public static int idleTicks = 0;
    /**
     * Current step of update's state machine; paint and handleKeyInput look at stateKind instead.
     */
    protected static int state = 0;
    /**
     * 0 and 1 during startup, 2 for menus, 3 while the player receives keys and paints, 4 during
     * the transition set by beginExit and startGame, 6 after a wake into state 7.
     */
    private static int stateKind = 0;
    public static GameScreen player;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Key saved by handleKeyInput for the next menu update; cleared on resume, on wake and while
     * busy.
     */
    public static int pendingKey;
    /**
     * While true, handleKeyInput and forwardKey drop input; it is set across the startup steps and
     * game creation.
     */
    private static boolean busy = false;
    /**
     * True when record 0 was missing at launch, which makes startup show the first-run screens and
     * write an initial record.
     */
    private static boolean noSaveData;
    public static int langCount;
    public static int langIndex;
    /**
     * Computed in startup step 1: true only when the stored language index is out of range and
     * more than one language file exists.
     */
    private boolean showLangMenu;
    public static String[] langCodes;
    public static String[] messages;
    private static String[] helpText;
    public static String titleText;
    public static String portalUrl;
    public static String brandUrl;
    /**
     * Shared list label built once from messages and reused by every menu that createMenu builds
     * while titleText is set.
     */
    private static Label cachedMenu;
    public static boolean demoMode;
    public static String[] demoMessages;
    public static String[] demoUrls;
    private static boolean mrcEnabled;
    private static String mrcUrl;
    /**
     * Digits of the code being typed, four bits each, with the most recent digit in the low
     * nibble.
     */
    private int keyBuffer;
    private int keyCount;
    private boolean debugOn;
    private boolean collectingCode;
    /**
     * Set when a finished code is not the debug toggle; update consumes it and calls onCheat.
     */
    private boolean pendingCheat;
    public static int frameCounter;
    protected Widget currentScreen;
    protected Widget mainMenu;
    protected Widget pauseMenu;
    protected Widget exitQuestion;
    public Label exitYesButton;
    /**
     * pauseGame sets pausePending and resume sets wakePending; update waits while only
     * pausePending is set and clears both once the wake arrives.
     */
    private boolean wakePending;
    private boolean pausePending;
    /**
     * Startup step counter for state 1; it keeps counting past 12 and is not reset here.
     */
    static int stepIndex;
    /**
     * Zero until the first accepted key, which records the time and prepares the image decoder
     * once.
     */
    private static int startTime;
    public static Image[] images;
    public static byte[] imageFrames;
    private static Image[] langImages;
    private static byte[] langFlags;
    protected static byte fontFlag;
    private static boolean exitPending;
    /**
     * Action that state 8 performs after the transition frame: 0 starts a game, 1 returns to the
     * menu state.
     */
    private static int pendingAction;
    protected static byte[] flags;
    private static String[] alertLines;
    /**
     * Keeps showAlert's loop alive; handleKeyInput clears it for keys 6, 14 and 16.
     */
    private static boolean loopRunning;

    public GameCanvas() {
        this.debugOn = false;
        instance = this;
        Engine.currentTime();
        // Both arrays hold 29 slots, which loadImages fills from the "/l" resource.
        images = new Image[29];
        imageFrames = new byte[29];
    }

    public final void pauseGame() {
        // Only flags the pause; update sees it on its next call and then ignores frames until
        // resume sets wakePending.
        this.pausePending = true;
        SoundManager.stop();
        if (player != null) {
            player.pause();
        }

    }

    public final void resume() {
        // pendingKey is cleared so that a key pressed before the pause is not replayed after it.
        this.wakePending = true;
        pendingKey = 0;
    }

    public final void handleKeyInput(int key) {
        // These keys end a blocking showAlert loop and then continue through normal handling.
        if (key == 6 || key == 16 || key == 14) {
            loopRunning = false;
        }

        // Key 13 quits during startup or on a screen with bit 8192 (the start menu sets it), shows
        // the exit question from the main menu, resumes from the pause menu, and otherwise
        // continues as key 15.
        if (key == 13) {
            if (stateKind == 1 || stateKind == 0) {
                Engine.quit();
                return;
            }

            if (this.currentScreen != null && state != 7) {
                if ((this.currentScreen.flags & 8192) != 0) {
                    Engine.quit();
                    return;
                }

                if (this.currentScreen == this.mainMenu) {
                    this.setCurrentScreen(this.getExitQuestion());
                    return;
                }

                if (this.currentScreen == this.pauseMenu) {
                    this.resumeGame();
                    return;
                }
            }

            key = 15;
        }

        // Keys arriving while busy are discarded, and any parked key is dropped with them.
        if (busy) {
            pendingKey = 0;
        } else {
            if (startTime == 0) {
                startTime = (int)Engine.currentTime();
                ImageDecoder.prepare(32);
            }

            // Key 12 starts a digit code, key 11 ends it: three "1" keys toggle the debug
            // overlay, any other code is handed to onCheat while the overlay is on.
            if (this.collectingCode) {
                // Trace: after key 12, pressing 1, 1, 1 shifts in 0 each time, leaving keyBuffer 0
                // and keyCount 3, so key 11 toggles debugOn. Keys 2 then 3 give (1 << 4) | 2 = 18
                // with keyCount 2; key 11 then arms pendingCheat only if the overlay is already
                // on.
                if (key == 11) {
                    if (this.keyBuffer == 0 && this.keyCount == 3) {
                        this.debugOn = !this.debugOn;
                    } else {
                        this.pendingCheat = this.debugOn;
                    }

                    this.collectingCode = false;
                    return;
                }

                // At most four digits are taken; a fifth digit or any non-digit key abandons the
                // code without effect.
                if (this.keyCount != 4 && key >= 1 && key <= 10) {
                    this.keyBuffer = this.keyBuffer << 4 | key - 1;
                    ++this.keyCount;
                    return;
                }

                this.collectingCode = false;
                return;
            }

            // Key 12 is swallowed everywhere except the pause and main menus, and it only begins a
            // code when debug is on or no game exists.
            if (key == 12 && this.currentScreen != this.pauseMenu && this.currentScreen != this.mainMenu) {
                if (this.debugOn || player == null) {
                    this.keyBuffer = 0;
                    this.keyCount = 0;
                    this.collectingCode = true;
                }

                return;
            }

            // During play keys go straight to the player; in every other state they wait in
            // pendingKey for update.
            if (stateKind == 3) {
                player.keyPressed(key);
                return;
            }

            pendingKey = key;
            return;
        }
    }

    /**
     * Key releases are delivered only during play and are dropped while busy.
     */
    public static void forwardKey(int key) {
        if (busy) {
            return;
        }

        if (stateKind == 3) {
            player.keyReleased(key);
        }

    }

    public final void update() {
        int value;
        boolean wasPaused;
        boolean flag;
        switch(state) {
            // First update: only checks whether save record 0 exists, then hands over to the
            // stepped startup in state 1.
            case 0:
                busy = true;
                noSaveData = Engine.fetchRecord(0) == null;
                state = 1;
                stateKind = 1;
                busy = false;
                break;
            case 1:
                busy = true;
                // Each case runs once per update; after the switch, advanceStep(false) moves on to
                // the next step, so startup is spread over one frame per step.
                switch(stepIndex) {
                    case 0:
                        if (!noSaveData) {
                            byte[] record = Engine.fetchRecord(0);
                            ByteBuffer buffer = null;
                            // readState receives null if this second fetch returns no record.
                            if (record != null) {
                                (buffer = new ByteBuffer()).wrap(record, 0, record.length);
                            }

                            this.readState(buffer);
                        }
                        break;
                    case 1:
                        DataReader langList;
                        // Without a "/lang" resource no language codes are set, and loadMessages
                        // falls back to the plain "/l18n" resource.
                        if ((langList = Engine.openResource("/lang")) == null) {
                            langCount = 0;
                            langCodes = null;
                            flag = false;
                        } else {
                            langCodes = ImageDecoder.readStrings(langList);
                            langCount = 0;

                            // Compacts the code list by skipping codes whose "/l18n__" file is
                            // missing. For ["en", "xx", "fr"] with no file for "xx", "en" stays at
                            // 0, "fr" is copied to 1 and langCount ends at 2; slot 2 still holds
                            // "fr", and later loops stop at langCount.
                            for(value = 0; value < langCodes.length; ++value) {
                                DataReader langFile;
                                if ((langFile = Engine.openResource("/l18n__" + langCodes[value])) == null) {
                                    langCodes[value] = null;
                                } else {
                                    langCodes[langCount] = langCodes[value];
                                    if (langFile != null) {
                                        langFile.close();
                                    }

                                    ++langCount;
                                }
                            }

                            demoUrls = new String[langCount];
                            demoMessages = new String[langCount];

                            // The remaining strings are key/value pairs, except "demo", which has
                            // no value and turns demo mode on unless a non-empty "Demo" property
                            // says otherwise.
                            while(!langList.atEnd()) {
                                String key = langList.readString();
                                int keyLength = key.length();
                                if ("demo".equals(key)) {
                                    demoMode = true;
                                    if ((key = Engine.getProperty("Demo")) != null && key.length() > 0) {
                                        demoMode = key.equals("ON");
                                    }
                                } else {
                                    String entry = langList.readString();
                                    if ("mrcURL".equals(key)) {
                                        mrcUrl = resolveJadUrl(entry);
                                    }

                                    if ("buyURL".equals(key)) {
                                        resolveJadUrl(entry);
                                    }

                                    if ("portalURL".equals(key)) {
                                        portalUrl = resolveJadUrl(entry);
                                    }

                                    if ("disneyURL".equals(key)) {
                                        brandUrl = resolveJadUrl(entry);
                                    }

                                    // Per-language keys must be the prefix plus exactly two
                                    // characters, matched against each code; "demoURL__fr" fills
                                    // the slot whose code starts with "fr".
                                    if (key.startsWith("demoURL__") && keyLength == "demoURL__".length() + 2) {
                                        for(value = 0; value < langCount; ++value) {
                                            if (key.startsWith(langCodes[value], keyLength - 2)) {
                                                demoUrls[value] = resolveJadUrl(entry);
                                            }
                                        }
                                    }

                                    if (key.startsWith("demoMsg__") && keyLength == "demoMsg__".length() + 2) {
                                        for(value = 0; value < langCount; ++value) {
                                            if (key.startsWith(langCodes[value], keyLength - 2)) {
                                                demoMessages[value] = entry;
                                            }
                                        }
                                    }
                                }
                            }

                            String demoSetting;
                            // A non-empty "DemoMode" property overrides everything above: only
                            // "ON" enables demo mode.
                            if ((demoSetting = Engine.getProperty("DemoMode")) != null && demoSetting.length() > 0) {
                                demoMode = demoSetting.equals("ON");
                            }

                            if (langList != null) {
                                langList.close();
                            }

                            // The static initialiser leaves langIndex at -1, so a first launch
                            // lands here, picks language 0 and offers the menu when there is a
                            // choice.
                            if (!(langIndex >= 0 & langIndex < langCount)) {
                                langIndex = 0;
                                flag = langCount > 1;
                            } else {
                                flag = false;
                            }
                        }

                        this.showLangMenu = flag;
                        break;
                    case 2:
                        // Demo mode skips the check. Otherwise startup continues only when the
                        // check is disabled or the trimmed reply is exactly "valid"; any other
                        // reply or a failed connection quits once showAlert is dismissed.
                        if (!demoMode) {
                            mrcEnabled = mrcUrl != null && "ON".equals(Engine.getProperty("EnableMRC"));
                            flag = true;
                            if (mrcEnabled) {
                                // The licence server answers "valid" for an authorised device
                                flag = false;
                                String requestUrl = mrcUrl + "&subNo=" + Engine.getProperty("CarrierDeviceId");
                                DataReader response;
                                if ((response = Engine.openUrl(requestUrl)) != null) {
                                    byte[] reply = new byte[10];
                                    value = 0;

                                    int length;
                                    // At most ten bytes of the reply are kept; the loop also stops
                                    // at the end of the stream (-1).
                                    for(length = 0; (value = response.readByte()) != -1 && length < 10; ++length) {
                                        reply[length] = (byte)value;
                                    }

                                    String replyText;
                                    if ((replyText = new String(reply, 0, length)).trim().equals("valid")) {
                                        flag = true;
                                    } else {
                                        flag = false;
                                    }

                                    if (response != null) {
                                        response.close();
                                    }

                                    // showAlert blocks this update until a dismissing key arrives.
                                    showAlert("License: " + replyText);
                                } else {
                                    showAlert("License: connection failed");
                                }
                            }

                            if (!flag) {
                                Engine.quit();
                                return;
                            }

                            // Clears any pause that happened while the blocking alert was shown.
                            this.wakePending = this.pausePending = false;
                            Ui.instance.pausedFlag = false;
                            Ui.instance.suspendedFlag = false;
                        }
                        break;
                    case 3:
                        this.loadImages();
                        break;
                    case 4:
                        loadSprites();
                        break;
                    case 5:
                        loadSplash();
                        break;
                    case 6:
                        this.loadMessages();
                        break;
                    case 7:
                        this.onInit();
                        break;
                    case 8:
                        this.mainMenu = this.createRootMenu();
                        break;
                    case 9:
                        // On first run the language menu is shown when there is a choice;
                        // otherwise flag 3 and the "/i0" or "/i1" image follow from whether the
                        // code is "en" or "us". Later runs go straight to the start menu.
                        this.onFocusChange(noSaveData);
                        if (noSaveData) {
                            if (this.showLangMenu) {
                                this.setCurrentScreen(this.createLanguageMenu());
                            } else {
                                String langCode;
                                if (langCodes != null && !(langCode = langCodes[langIndex].toLowerCase()).equals("en") && !langCode.equals("us")) {
                                    setFlag(3, 1);
                                    CardGameScreen.loadImage("/i0", 16);
                                } else {
                                    setFlag(3, 0);
                                    CardGameScreen.loadImage("/i1", 16);
                                }

                                this.setCurrentScreen(this.createStartMenu());
                            }
                        } else {
                            this.setCurrentScreen(this.createStartMenu());
                        }
                        break;
                    case 10:
                        if (noSaveData) {
                            // Writes an initial record so that later launches take the saved-data
                            // path.
                            this.saveRecord(0);
                        }
                        break;
                    case 11:
                        // The base advanceStep(true) returns true, so this step increments once
                        // and returns early, skipping the advanceStep(false) below; an override
                        // returning false keeps startup on step 11 until it agrees.
                        if (!this.advanceStep(true)) {
                            return;
                        }

                        ++stepIndex;
                        Engine.repaintNow();
                        return;
                    case 12:
                        // Last step: switches to the menu state; the advanceStep(false) that
                        // follows only bumps stepIndex to 13.
                        Ui.reset();
                        this.onStart();
                        state = 2;
                        stateKind = 2;
                        pendingKey = 0;
                        busy = false;
                }

                this.advanceStep(false);
                break;
            case 2:
                // After a wake with no game running, a screen without bit 4096 (the language menu
                // sets it) is replaced by state 7, which paints through onTick until key 13 or 15
                // arrives.
                if (this.pausePending) {
                    if (!this.wakePending) {
                        return;
                    }

                    pendingKey = 0;
                    this.wakePending = this.pausePending = false;
                    if (player == null & this.currentScreen != null && (this.currentScreen.flags & 4096) == 0) {
                        state = 7;
                        stateKind = 6;
                        Ui.pauseShown = true;
                    }

                    throttleFrame();
                    return;
                }

                if (this.pendingCheat) {
                    this.pendingCheat = false;
                    this.onCheat(this.keyBuffer, this.keyCount);
                }

                // The parked key goes to the current screen; if that handler changed the state,
                // the rest of the menu frame is skipped.
                value = pendingKey;
                pendingKey = 0;
                if (value != 0) {
                    this.setSelectedItem(this.currentScreen, value);
                    if (state != 2) {
                        break;
                    }
                }

                // Screens with bit 0x8000 slide up 20 pixels per frame. With y 0 and height 50, y
                // goes to -20, -40 and -60; the next frame finds -60 not greater than -50 and, if
                // bit 131072 is set, switches to the main menu.
                if (this.currentScreen != null && (this.currentScreen.flags & 0x8000) != 0) {
                    if (this.currentScreen.y > -this.currentScreen.height) {
                        this.currentScreen.y += -20;
                    } else if ((this.currentScreen.flags & 131072) != 0) {
                        this.setCurrentScreen(this.mainMenu);
                    }
                }

                throttleFrame();
                // When stateKind is 4 here and the pending action is 0, the game is started from
                // the menu state.
                if (stateKind == 4) {
                    switch(pendingAction) {
                        case 0:
                            this.startGame();
                        default:
                            return;
                    }
                }
                break;
            // Game creation: waits for player.update() to report ready, then starts its music and
            // hands keys and painting to it.
            case 3:
                if (this.pausePending) {
                    if (!this.wakePending) {
                        return;
                    }

                    pendingKey = 0;
                    this.wakePending = this.pausePending = false;
                    return;
                }

                if (player.update()) {
                    player.resume();
                    SoundManager.play(GameScreen.music);
                    state = 4;
                    stateKind = 3;
                    busy = false;
                    Ui.reset();
                    return;
                }
                break;
            // Play: a wake after pauseGame, or GameScreen.pauseRequested, moves to the pause menu;
            // otherwise pending cheats run and a finished game returns to the menu state.
            case 4:
                wasPaused = false;
                if (this.pausePending) {
                    if (!this.wakePending) {
                        return;
                    }

                    wasPaused = true;
                    this.wakePending = this.pausePending = false;
                }

                flag = GameScreen.pauseRequested;
                if (!wasPaused && !flag) {
                    if (this.pendingCheat) {
                        this.pendingCheat = false;
                        this.onCheat(this.keyBuffer, this.keyCount);
                    }

                    if (player.isOver()) {
                        idleTicks = 0;
                        this.returnToMain();
                    }
                    break;
                }

                if (flag) {
                    player.pause();
                }

                state = 2;
                this.pauseMenu.layout();
                this.setCurrentScreen(this.pauseMenu);
                // Sound is stopped here only for a game-requested pause, because pauseGame has
                // already stopped it otherwise.
                if (!wasPaused) {
                    SoundManager.stop();
                }

                GameScreen.active = false;
                break;
            case 7:
                if (this.pausePending) {
                    if (!this.wakePending) {
                        return;
                    }

                    pendingKey = 0;
                    this.wakePending = this.pausePending = false;
                }

                // handleKeyInput turns key 13 into 15 while in state 7; either key returns to the
                // menu state.
                if (pendingKey == 15 || pendingKey == 13) {
                    pendingKey = 0;
                    state = 2;
                    stateKind = 2;
                }

                throttleFrame();
                break;
            case 8:
                // beginExit enters state 8: the first update only sets exitPending so that one
                // transition frame is painted, and the next update runs the pending action.
                // startGame then finds stateKind 4 and proceeds instead of calling beginExit
                // again.
                if (exitPending) {
                    switch(pendingAction) {
                        case 0:
                            this.startGame();
                            return;
                        case 1:
                            this.returnToMain();
                        default:
                            return;
                    }
                }

                exitPending = true;
        }

    }

    protected void onFocusChange(boolean firstRun) {
    }

    // Keeps each frame at about 83 ms by sleeping for the rest of the budget
    private static void throttleFrame() {
        int started = (int)Engine.currentTime();
        Engine.repaintNow();
        int remaining;
        // Trace: if repainting took 30 ms, the remaining 53 ms are slept; if it took 75 ms, only 8
        // remain and no sleep happens.
        if ((remaining = 83 - ((int)Engine.currentTime() - started)) > 10) {
            int limit;
            Engine.sleep(remaining < (limit = 100) ? remaining : limit);
        }

    }

    protected void onShow() {
    }

    protected void onStart() {
    }

    /**
     * Startup hook: the base version moves to the next step after each normal step and approves
     * the final one; overrides can return false to stall at step 11.
     */
    protected boolean advanceStep(boolean finalStep) {
        if (!finalStep) {
            ++stepIndex;
        }

        return true;
    }

    protected static void loadSplash() {
        // Loads only when Resources reports it is needed, and closes the reader afterwards.
        if (Resources.needsLoad()) {
            DataReader reader = Engine.openResource(Resources.path);
            Resources.load(reader);
            if (reader != null) {
                reader.close();
            }

        }
    }

    private void loadImages() {
        DataReader reader;
        // The "/l" resource starts with an unsigned image-slot count, followed by the images, the
        // sound data and whatever onLoadData reads, in that order.
        int count = (reader = Engine.openResource("/l")).readByte() & 255;
        int index = 0;

        while(index < count) {
            ImageDecoder.readImage(reader, images, imageFrames, index, -1);
            // A multi-frame entry takes as many slots as its frame count: with 3 frames at index 5
            // the next entry goes to 8, and the two further readImage calls pass slot 0.
            int frames = imageFrames[index];
            index += Math.max(1, frames);
            for(; frames > 1; --frames) {
                ImageDecoder.readImage(reader, images, imageFrames, 0, -1);
            }
        }

        SoundManager.load(reader);
        this.onLoadData(reader);
        if (reader != null) {
            reader.close();
        }

    }

    protected void onLoadData(DataReader reader) {
    }

    protected void onInit() {
    }

    private static void loadSprites() {
        // "/spr" holds the image count, a region table, the sprite count and then each sprite's
        // frames, read in this order.
        DataReader reader = Engine.openResource("/spr");
        short imageCount;
        Sprite.allocateImages(imageCount = reader.readShort());
        Sprite.readRegionTable(reader);
        short spriteCount;
        Sprite.allocateInstances(spriteCount = reader.readShort());
        Sprite sprite = null;
        int index = 0;

        // Empty sprites all share the first empty instance
        for(Sprite emptySprite = null; index < spriteCount; ++index) {
            sprite = new Sprite();
            sprite.sourceIndex = index;
            sprite.readFrames(reader);
            if (sprite.getSequenceCount() == 0) {
                if (emptySprite == null) {
                    emptySprite = sprite;
                } else {
                    sprite = emptySprite;
                }
            }

            Sprite.instances[index] = sprite;
        }

        reader.close();
    }

    protected GameScreen createPlayer() {
        return null;
    }

    /**
     * The first call only schedules itself through beginExit and returns; state 8 calls it again a
     * frame later, when it drops the screen, creates and resets the player and enters game
     * creation in state 3.
     */
    protected final void startGame() {
        Ui.release();
        if (beginExit(0)) {
            return;
        }

        this.setCurrentScreen((Widget)null);
        busy = true;
        SoundManager.stop();
        player = this.createPlayer();
        // createPlayer must be overridden, because the base version returns null.
        player.reset();
        state = 3;
        stateKind = 4;
    }

    /**
     * Leaves the current screen unchanged; overrides can also pick one.
     */
    protected void returnToMain() {
        state = 2;
        stateKind = 2;
    }

    /**
     * Requires a player; hands keys and painting back to it.
     */
    protected final void resumeGame() {
        this.setCurrentScreen((Widget)null);
        player.resume();
        state = 4;
        stateKind = 3;
    }

    public final void paint() {
        Graphics g = Engine.getGraphics();
        // Resets any translation left by earlier drawing so that each branch starts at the screen
        // origin.
        g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
        switch(stateKind) {
            case 1:
                // Screen size is captured only here, during startup, and the widget builders below
                // size themselves from it.
                screenWidth = Engine.getWidth();
                screenHeight = Engine.getHeight();
                this.onShow();
                break;
            case 2:
                this.paintMenu(this.currentScreen);
                if (demoMode && this.currentScreen != null && player == null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(images[1], 1, 1, 20);
                }
                break;
            case 3:
                player.paint();
                break;
            case 4:
                this.onPaused();
                break;
            case 6:
                this.onTick();
        }

        // frameCounter only advances while debugOn; the "C" marker is drawn when the new count is
        // odd, so it blinks ten times over the first twenty frames and then stays off.
        if (this.debugOn && frameCounter++ < 20 && frameCounter % 2 != 0) {
            Resources.drawString(2, "C", 5, 5, 20);
        }

    }

    /**
     * Setting the same screen does nothing and skips the refresh; passing null just clears it.
     * Setting a screen during play (stateKind 3) switches painting to the menu.
     */
    public void setCurrentScreen(Widget screen) {
        if (this.currentScreen != screen) {
            this.currentScreen = null;
            if (screen != null) {
                this.currentScreen = screen;
                if (stateKind == 3) {
                    stateKind = 2;
                }

                this.currentScreen.refresh();
            }

        }
    }

    /**
     * Widgets here span the screen width minus 15 pixels on each side: on a 240-pixel screen,
     * width 210 starting at x 15.
     */
    public static Widget createIconButton(int top, int rowHeight) {
        int height = ImageDecoder.fitHeight(top, rowHeight);
        Widget button;
        (button = new Widget(screenWidth - 30, height)).y = top;
        button.x = 15;
        button.anchor = 20;
        button.flags = 262176;
        button.listener = instance;
        return button;
    }

    public final Widget getExitQuestion() {
        // Built once and cached, so mainMenu and exitYesButton must be set before the first call.
        if (this.exitQuestion == null) {
            this.exitQuestion = this.createTitledMenu(this.exitYesButton, this.mainMenu, messages[36]);
            this.exitQuestion.titleIndex = 34;
            this.exitQuestion.flags |= 512;
        }

        return this.exitQuestion;
    }

    /**
     * Label of kind 0 holding the given lines array itself; createMenu and createStartMenu pass
     * messages, which mergeStrings reloads in place.
     */
    public static Label createListMenu(int id, String[] lines) {
        Label label;
        (label = new Label(0, id)).alignFlag = 1;
        label.mode = 2;
        label.textLines = lines;
        return label;
    }

    /**
     * Label of kind 3 carrying the widget to switch to; it is used with id 4 as a back command.
     */
    public static Label createMenuWrapper(int id, Widget target) {
        Label label;
        (label = new Label(3, id)).payload = target;
        return label;
    }

    protected final Widget createMenuItem(String title, Label leftCommand, Label rightCommand) {
        int height = ImageDecoder.fitHeight(96, 26);
        Widget menu = new Widget(screenWidth - 30, height);
        menu.flags |= 16;
        // x is the horizontal middle of the margined area: with screenWidth 240, (210 >> 1) + 15 =
        // 120.
        menu.x = (screenWidth - 30 >> 1) + 15;
        menu.y = 96;
        menu.anchor = 17;
        menu.addLine(title);
        menu.leftCommand = leftCommand;
        menu.rightCommand = rightCommand;
        menu.layout();
        menu.listener = this;
        return menu;
    }

    /**
     * A back command is added only when a target screen is given.
     */
    protected final Widget createTitledMenu(Label leftCommand, Widget back, String title) {
        Label backCommand = null;
        if (back != null) {
            backCommand = createMenuWrapper(4, back);
        }

        return this.createMenuItem(title, leftCommand, backCommand);
    }

    /**
     * Every menu built here gets a back command to mainMenu, and gets the shared list label only
     * while titleText is set.
     */
    public final Widget createMenu(String title) {
        Label backCommand = createMenuWrapper(4, this.mainMenu);
        Widget menu;
        if (titleText != null) {
            if (cachedMenu == null) {
                cachedMenu = createListMenu(5, messages);
            }

            menu = this.createMenuItem(title, cachedMenu, backCommand);
        } else {
            menu = this.createMenuItem(title, (Label)null, backCommand);
        }

        return menu;
    }

    /**
     * Requires that loadImages has filled slot index.
     */
    public static final int getImageWidth(int index) {
        Image image = images[index];
        return image.image.getWidth();
    }

    public static final int getImageHeight(int index) {
        Image image = images[index];
        return image.image.getHeight();
    }

    protected static Widget createBox() {
        // Height comes from fitHeight(96, 27); the box sits 96 pixels down with the usual 15-pixel
        // margins.
        int height = ImageDecoder.fitHeight(96, 27);
        Widget box;
        (box = new Widget(screenWidth - 30, height)).flags = 264;
        box.anchor = 20;
        box.x = 15;
        box.y = 96;
        return box;
    }

    /**
     * One item per available language, showing its "/lp__" flag image or, without one, the code
     * text; each item's alignment stores its language index.
     */
    protected Widget createLanguageMenu() {
        int height = ImageDecoder.fitHeight(78, 26);
        Widget menu = new Widget(screenWidth - 30, height);
        // Includes bit 4096, so waking from a pause keeps this menu instead of switching to state
        // 7.
        menu.flags |= 4128;
        menu.anchor = 17;
        menu.x = (screenWidth - 30 >> 1) + 15;
        menu.y = 78;
        int maxHeight = 0;

        for(int index = 0; index < langCount; ++index) {
            Image flagImage;
            Label item;
            if ((flagImage = Engine.loadImage("/lp__" + langCodes[index])) != null) {
                maxHeight = Math.max(maxHeight, flagImage.image.getHeight());
                item = menu.addItem(new Label(0, flagImage));
            } else {
                item = menu.addItem(new Label(0, langCodes[index]));
            }

            item.alignment = (byte)index;
        }

        menu.leftCommand = new Label(0, "OK");
        menu.listener = this;
        menu.layout();
        menu.titleIndex = -1;
        return menu;
    }

    protected final void showAboutBox(Label rightCommand) {
        Widget box;
        (box = createBox()).rightCommand = rightCommand;
        // Includes bit 131072, which update checks to fall back to the main menu after a
        // slide-out.
        box.flags |= 131584;
        box.titleIndex = 13;
        if (demoMode) {
            box.addLine("DEMO");
        }

        box.addLine(CardGameScreen.extraStrings[0]);
        String version = null;
        // Version lines are added only when the engine reports a version.
        if ((version = Engine.getVersion()) != null) {
            box.addLine("");
            box.addLine(messages[9] + ": " + version);
        }

        this.setCurrentScreen(box);
    }

    protected void paintMenu(Widget widget) {
        if (widget != null) {
            Graphics g;
            (g = Engine.getGraphics()).setClip(0, 0, screenWidth, screenHeight);
            widget.paint(g);
            // Painting can leave a translation behind; it is undone so that later drawing starts
            // at the origin.
            g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
        }
    }

    protected void onTick() {
    }

    public void onInputState(boolean first, boolean second, boolean third, boolean fourth, int x, int y) {
    }

    /**
     * Serialises into a fixed 1024-byte buffer and commits only the bytes that writeState wrote,
     * always to record 0.
     */
    public final void saveRecord(int slot) {
        ByteBuffer buffer = new ByteBuffer();
        byte[] data = new byte[1024];
        buffer.wrap(data, 0, data.length);
        this.writeState(buffer);
        Engine.commitRecord(0, data, buffer.position());
    }

    protected void readState(ByteBuffer buffer) {
    }

    protected void writeState(ByteBuffer buffer) {
    }

    /**
     * Reads the file of the selected language, or "/l18n" without a list: a skipped short, an
     * image count and the images, then the help strings and the messages each behind a skipped
     * short, then subclass data.
     */
    protected final void loadMessages() {
        String path = "/l18n";
        if (langCodes != null) {
            path = "/l18n__" + langCodes[langIndex];
        }

        DataReader reader;
        if ((reader = Engine.openResource(path)) != null) {
            reader.readShort();
            int count = reader.readInt();
            // The image arrays are sized by the first file loaded and then reused; each reload
            // clears its first count entries before reading.
            if (langImages == null) {
                langImages = new Image[count];
                langFlags = new byte[count];
            }

            for(int index = 0; index < count; ++index) {
                langImages[index] = null;
                langFlags[index] = 0;
            }

            ImageDecoder.readImages(reader, langImages, langFlags, count);
            reader.readShort();
            helpText = mergeStrings(helpText, reader);
            reader.readShort();
            messages = mergeStrings(messages, reader);
            this.onLoadMessages(reader);
            // Entries 29 to 32 are derived after loading, so they are rebuilt for each language.
            messages[29] = messages[27] + " / " + messages[28];
            messages[30] = "//";
            messages[31] = "////";
            messages[32] = "//////";
            if (reader != null) {
                reader.close();
            }
        }

        if (this.currentScreen != null) {
            this.currentScreen.refresh();
        }

    }

    protected void onLoadMessages(DataReader reader) {
    }

    /**
     * The first load adopts the new array; later loads copy into the existing one, so holders of
     * that array, such as list labels, see the new text.
     */
    public static String[] mergeStrings(String[] current, DataReader reader) {
        String[] loaded = ImageDecoder.readStrings(reader);
        if (current == null) {
            current = loaded;
        } else {
            String warning = "illegal messages: old=" + current.length + " new=" + loaded.length;

            for(int index = 0; index < loaded.length; ++index) {
                current[index] = loaded[index];
            }
        }

        return current;
    }

    protected void setSelectedItem(Widget widget, int key) {
        if (widget != null) {
            widget.handleKey(key);
        }
    }

    /**
     * Returns true after scheduling state 8 with the given action; returns false when the
     * transition is already under way (stateKind 4), letting the caller run the action now.
     */
    protected static boolean beginExit(int action) {
        if (stateKind != 4) {
            pendingAction = action;
            exitPending = false;
            state = 8;
            stateKind = 4;
            Engine.repaintNow();
            return true;
        } else {
            return false;
        }
    }

    protected void onPaused() {
    }

    protected boolean onCheat(int code, int length) {
        return true;
    }

    protected final Widget createStartMenu() {
        // The start menu takes over flag 1: its value is kept in fontFlag and the flag is cleared.
        fontFlag = flags[1];
        setFlag(1, 0);
        Label leftCommand;
        (leftCommand = createListMenu(3, messages)).alignment = 1;
        Label rightCommand = createListMenu(4, messages);
        Widget menu;
        (menu = this.createMenuItem(messages[21], leftCommand, rightCommand)).titleIndex = 22;
        menu.flags |= 512;
        // Bit 8192 makes key 13 quit from this screen.
        menu.flags |= 8192;
        return menu;
    }

    protected void onMenuAction(Widget widget, Label item, int key) {
    }

    protected final void openLink(String url) {
        Engine.launchUrl(url);
        // After the link is launched, the main menu is shown again.
        this.setCurrentScreen(this.mainMenu);
    }

    // Resolves "jad:Property" and "jad:Property|prefix" references to application properties
    private static String resolveJadUrl(String url) {
        if (!url.startsWith("jad:")) {
            return url;
        } else {
            String spec = url.substring("jad:".length());
            int separator;
            // A missing separator, or blank text after it, means the whole spec, or the part
            // before "|", is just a property name.
            if ((separator = spec.lastIndexOf(124)) == -1 || spec.substring(separator + 1).trim().length() == 0) {
                String resolved = Engine.getProperty(separator == -1 ? spec : spec.substring(0, separator));
                return resolved;
            } else {
                String propertyName = spec.substring(0, separator);
                String prefix = spec.substring(separator + 1);
                String target;
                if ((target = Engine.getProperty(propertyName)) == null) {
                    return null;
                } else {
                    String combined;
                    return (combined = prefix + "&url=" + urlEncode(target)).length() > 128 ? target : combined;
                }
            }
        }
    }

    /**
     * Letters, digits, '-', '_' and '.' are kept; spaces become '+'; other characters become '%'
     * plus their lowercase hex code, so '/' gives "%2f" and '&' gives "%26".
     */
    private static String urlEncode(String text) {
        StringBuffer buffer = new StringBuffer();

        for(int index = 0; index < text.length(); ++index) {
            char ch;
            if ((ch = text.charAt(index)) == ' ') {
                buffer.append("+");
            } else if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
                if (ch != '-' && ch != '_' && ch != '.') {
                    buffer.append("%");
                    buffer.append(Integer.toString(ch, 16));
                } else {
                    buffer.append(ch);
                }
            } else {
                buffer.append(ch);
            }
        }

        return buffer.toString();
    }

    public static void setFlag(int index, int value) {
        // Keeps only the low four bits, so 17 is stored as 1.
        flags[index] = (byte)(value & 15);
    }

    public static final byte getFlag(int index) {
        return flags[index];
    }

    /**
     * Takes the flag index, not the flag's value.
     */
    public static final boolean isFlagSet(byte flag) {
        return flags[flag] != 0;
    }

    // Shows a message screen until a dismissing key clears loopRunning
    private static void showAlert(String text) {
        // Text is wrapped to the screen width minus 30 pixels and redrawn every 333 ms as black
        // lines on white, spaced at twice the font height from y 15, with "OK" near the bottom.
        alertLines = Resources.wrapText(2, text, Engine.getWidth() - 30);
        loopRunning = true;

        do {
            Graphics g;
            if ((g = Engine.getGraphics()) != null) {
                int width = Engine.getWidth();
                int height = Engine.getHeight();
                g.setClip(0, 0, width, height);
                g.setColor(16777215);
                g.fillRect(0, 0, width, height);
                g.setColor(0);
                int lineHeight = Resources.fontHeight(2) << 1;
                int lineY = 15;
                if (alertLines != null) {
                    for(int index = 0; index < alertLines.length; ++index) {
                        Resources.drawString(2, alertLines[index], 15, lineY, 20);
                        lineY += lineHeight;
                    }
                }

                Resources.drawString(2, "OK", 4, height - 4, 36);
            }

            Engine.repaintNow();
            int delay = 333;
            try {
                Thread.sleep(333L);
            } catch (InterruptedException interrupted) {
            }
        } while(loopRunning);

    }

    static {
        int[] sizes = new int[]{26, 25};
        // Negative starting values mark "not yet chosen": langIndex -1 sends startup step 1 to
        // language 0 and possibly to the language menu.
        langCount = -1;
        langIndex = -1;
        fontFlag = -1;
        mrcEnabled = false;
        pendingAction = -1;
        // Initial flag values; setFlag stores only four bits per entry.
        flags = new byte[]{1, 0, 0, 0};
        loopRunning = false;
    }
}
