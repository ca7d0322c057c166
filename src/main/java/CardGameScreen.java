/**
 * Drives the front end of a racing game: its menus, a career of 18 stages grouped into cups of
 * six, single races, time trials and a practice run, along with the splash screens, saved progress
 * and the car upgrade screen. Menu choices arrive in setupMenu, which compares the chosen label
 * against stored label fields and switches screens through setCurrentScreen. Navigation codes go
 * to setSelectedItem, and paintMenu draws extra content for whichever screen is current. Progress
 * lives in static fields (stageIndex, unlockLevel, standings, upgrade amounts, best times) that
 * readState and writeState persist in one fixed order, and onLoadData must fill the data tables
 * before those fields are used. After a race, returnToMain is called repeatedly and does one
 * teardown step per call before it builds the result screen.
 */
public final class CardGameScreen extends GameCanvas {

    private Label careerButton;
    private static Widget confirmDialog;
    private Label backButton;
    private static Widget practiceQuestion;
    private static Widget careerIntroBox;
    private Label stageOkButton;
    private static Widget stageMenu;
    private Label cancelButton;
    private Label standingsButton;
    private Label nextButton;
    private Label continueButton;
    private Label startButton;
    private static Widget itemMenu;
    private static int menuHeight;
    private Label itemSlot;
    private Label itemButton;
    private String statusText;
    private static Widget playMenu;
    private Label playSlot;
    private Label playExitButton;
    private String scoreText;
    private Label singleRaceButton;
    private Widget levelMenu;
    private Label timeTrialButton;
    private Label optionsButton;
    private Widget optionsMenu;
    private Label bonusSelector;
    private Label levelSelector;
    private Label lengthSelector;
    private Label confirmButton;
    private Label backToMenuButton;
    private Label backMenu;
    private boolean menuActive;
    private Label helpButton;
    private Label optionButtonA;
    private Label optionButtonB;
    private Label optionButtonC;
    private Label optionButtonD;
    private Label extraButton;
    private Label closeButton;
    /**
     * Maps each of the nine icon rows of the last help page to a slot of cachedImages.
     * createButtonRow reads icons[i - start], so this needs at least as many entries as that page
     * has lines.
     */
    private static int[] helpIconOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Icons for the help page, indexed by the values in helpIconOrder. A null slot is filled on
     * first use, and image 6 is drawn when nothing could be stored. clearImageCache and the
     * lengthSelector branch empty slots so that they are rebuilt from fresh images.
     */
    private static Image[] cachedImages = new Image[9];
    private Label practiceYesButton;
    private Label practiceNoButton;
    private Label pendingTarget;
    private Label aboutButton;
    private Label exitButton;
    private static Label backToMainButton;
    private static Label demoBackButton;
    private static Label closeMenuButton;
    private Label resumeButton;
    private Widget pauseOptionsMenu;
    private Label restartButton;
    private Label newGameButton;
    private Label backToPauseButton;
    private static Label portalButton;
    private static Label extraLinkButton;
    private static Widget pendingDialog;
    private static Label visitButton;
    private static Label emptyButton;
    private Widget messageMenu;
    private static Widget standingsMenu;
    /**
     * Driver ids shown in the standings table, one per place. -2 marks a place not yet filled
     * while getResultMenu and returnToMain spread drivers over the rows.
     */
    private static byte[] rowDrivers = new byte[8];
    private static byte[] rowPoints;
    private static String[] rowTimes;
    private Label optionItem;
    private Label cupWonOkButton;
    private Label cupLostOkButton;
    private Label singleRaceOkButton;
    private Label timeTrialOkButton;
    private Label mainMenuCommand;
    private Label backButtonAlt;
    private Label scoreItem;
    private Widget infoMenu;
    private Label pickItem;
    private Widget summaryMenu;
    /**
     * What the cup summary shows after a cup is won: index 0 is the newest open car, 1 the bonus
     * points and 2 the label index of the next cup title. -1 means that entry has nothing to show.
     */
    private byte[] playerScores = new byte[3];
    private static String[] labels;
    private static String[] tempLabels;
    private static String[] optionLabels;
    public static String[] strings;
    public static String[] extraStrings;
    private static int paintCount;
    private static byte[] stageIds;
    private static byte[] levelValues;
    /**
     * Career progress. -2 means the practice question has not been answered, -1 that no career is
     * running, and 0 to 17 the stage to play next. stageIndex / 6 gives the cup, and 18 or more
     * means the career is finished.
     */
    static byte stageIndex;
    /**
     * Id of the driver the player races as, kept within 9..16 like the ids in standingsDrivers. It
     * also indexes labels for the driver name.
     */
    static byte playerDriver;
    /**
     * Highest track position open for single race and time trial, compared against itemCursor. It
     * becomes 6 once the career is finished, and getStageIndex then opens all four cars.
     */
    static byte unlockLevel;
    private static byte[] initialAmounts;
    /**
     * Upgrade levels the player has committed: three slots per car for four cars, at carIndex * 3
     * + row. currentAmounts holds the edit in progress, and applyUpgrades copies it back here.
     */
    static byte[] baseAmounts = new byte[12];
    static byte carIndex;
    private static byte savedPoints;
    static byte[] standingsDrivers = new byte[8];
    static byte[] standingsPoints = new byte[8];
    /**
     * Standings snapshot from the start of the current cup, with drivers in the first eight bytes
     * and their points in the last eight. A won cup overwrites it, and a lost cup restores the
     * standings from it.
     */
    private static byte[] savedState = new byte[16];
    /**
     * Best time per track, indexed by track id minus one. It is the record shown in time trial and
     * also sets the pace of the made-up times in getResultMenu.
     */
    static short[] bestTimes = new short[6];
    private static byte[] extraBytes;
    private Vehicle[] vehicles;
    /**
     * Kind of race being set up: 0 timed career stage, 1 career race for points, 2 single race, 3
     * time trial, 4 practice. getStandingsMenu sets -1, which paintMenu draws like 1.
     */
    public static int gameMode;
    /**
     * Vehicle type per car slot, indexed by carIndex. It is used for the carousel vehicles built
     * in onInit and for the car handed to RaceScreen in createPlayer.
     */
    public static byte[] vehicleTypes = {5, 13, 0, 12};
    public static short[] speedTable;
    public static short[] accelTable;
    private static byte[] maxAmounts;
    private static byte startPoints;
    private static byte[] bonusTable;
    private static byte[] currentAmounts = new byte[12];
    /**
     * Points left to spend on the upgrade screen. They are copied from savedPoints when the screen
     * opens and written back only by applyUpgrades, and scoreText mirrors them as text.
     */
    private static byte points;
    private static byte[] thresholds;
    private static byte[] placePoints;
    private static short[] rewardTable = null;
    private static byte totalBonus;
    private static int itemCursor;
    /**
     * Carousel rotation now and wanted, in 24 steps per turn. drawBetting moves angleNow one step
     * per paint toward angleTarget, and car choice works only while the two are equal.
     */
    private static int angleNow;
    private static int angleTarget;
    /**
     * Row cursor on the upgrade screen (0 car choice, 1 to 3 upgrade rows), and first visible row
     * in the standings table; each screen resets it when shown.
     */
    private static int slotCursor;
    /**
     * Number of standings rows that fit, set by getScrollOffset from the table height at 20 pixels
     * a row.
     */
    private static int visibleSlots;
    /**
     * Height of the items that fit on the last screen shown. setCurrentScreen sets it, and
     * paintMenu uses it as a panel height.
     */
    private static int scrollY;
    private int splashStartTime;
    /**
     * Step of the splash sequence that advanceStep advances and onShow draws: 0 waiting, 1 first
     * image, 2 and 3 full-screen images with a loading bar.
     */
    private int splashState = 0;
    private int splashTimer;
    private Image splashImage;
    private Image splashImageTwo;

    /**
     * One colour per pixel row of the loading bar, drawn over splashBarBg of the same length; the
     * array length sets the bar height.
     */
    private static int[] splashBarColors = new int[]{
        0xBFBBC1,
        0xBFBBC1,
        0xBFBBC1,
        0xBFBBC1
    };

    private static int[] splashBarBg = new int[]{
        0x000000,
        0x000000,
        0x000000,
        0x000000
    };

    static {
        int[] shadeColors = {6837334, 5256502, 3415584, 1246984};
        int[] lightColors = {16645361, 16645361, 16645361, 16645361};
    }

    /* ============================================================
       Main menu + core navigation + input
    ============================================================ */

    protected final void onFocusChange(boolean hasFocus) {
        // Menu images are reloaded on each focus change, but only those still missing. Gaining
        // focus also resets progress through loadImages, which fills in defaults rather than
        // loading pictures.
        loadSplashImages();
        if (hasFocus) {
            loadImages();
        }
        TileMap.initCache();
    }

    /**
     * Resets progress to a fresh profile: driver 9, practice question still pending, no extra
     * tracks open, first car, starting points and upgrade levels from the loaded data, and every
     * driver on zero points. levelValues and rewardTable come from onLoadData. Each default best
     * time scales the track's reward by (1500 - 120 * low) / 1000, where low is the last position
     * of that track id in levelValues; a reward of 1000 at position 2 gives 1000 * 1260 / 1000 =
     * 1260.
     */
    private static void loadImages() {
        playerDriver = 9;
        stageIndex = -2;
        unlockLevel = 0;
        carIndex = 0;
        savedPoints = startPoints;
        if (baseAmounts != null) {
            for (int i = 0; i < baseAmounts.length; i++) {
                baseAmounts[i] = initialAmounts == null ? 0 : initialAmounts[i];
            }
        }
        for (int i = 0; i < standingsDrivers.length; i++) {
            standingsDrivers[i] = (byte) (9 + i);
            standingsPoints[i] = 0;
        }
        // The cup snapshot is taken right away, so losing the first cup restores these zeroed
        // standings.
        for (int i = 0; i < standingsDrivers.length; i++) {
            savedState[i] = standingsDrivers[i];
            savedState[i + standingsDrivers.length] = standingsPoints[i];
        }

        int low = 0;
        for (int i = 0; i < bestTimes.length; i++) {
            for (int j = 0; j < levelValues.length; j++) {
                if (levelValues[j] == i + 1) {
                    low = j;
                }
            }
            bestTimes[i] = rewardTable == null ? 0 : (short) (rewardTable[i] * (500 - low * 120 + 1000) / 1000);
        }
    }

    /**
     * Shortcut keys that change progress, acted on only when action is 2; other actions return
     * false so the key is handled elsewhere. Codes 97, 98 and 99 put stageIndex at 6, 12 and 18
     * and show the cup-won screen, whose title index 19 + (stageIndex - 1) / 6 gives 19, 20 and
     * 21. Unknown codes are passed to the running race only while GameCanvas.state is 4, and every
     * code returns true.
     */
    protected final boolean onCheat(int keyCode, int action) {
        if (action != 2) {
            return false;
        }

        switch (keyCode) {
            case 17:
                unlockLevel = 6;
                saveRecord(0);
                GameCanvas.frameCounter = 0;
                break;
            case 34:
                points++;
                scoreText = "" + points;
                GameCanvas.frameCounter = 0;
                break;
            case 51:
                stageIndex++;
                GameCanvas.frameCounter = 0;
                break;
            case 97:
                stageIndex = 6;
                setCurrentScreen(getCupResultMenu(true));
                break;
            case 98:
                stageIndex = 12;
                setCurrentScreen(getCupResultMenu(true));
                break;
            case 99:
                stageIndex = 18;
                setCurrentScreen(getCupResultMenu(true));
                break;
            case 105:
                setCurrentScreen(getCupResultMenu(false));
                break;
            default:
                if (GameCanvas.state == 4) {
                    GameCanvas.player.handleCheat(keyCode);
                }
                break;
        }

        return true;
    }

    protected final Widget createLanguageMenu() {
        return super.createLanguageMenu();
    }

    /**
     * Handles a chosen menu entry. Checks run in a fixed order and the first match acts, usually
     * ending with return. practiceNoButton instead replaces source with the entry that raised the
     * practice question and falls through, so that entry's own branch runs next. The same
     * optionsButton and helpButton labels sit in both the main and pause menus, so their branches
     * compare menu with pauseMenu to pick the way back.
     */
    public final void setupMenu(Label source, Widget menu) {
        if (source == null) {
            return;
        }

        // A language list: the entry's alignment is the language index. Image 16 is reloaded from
        // /i1 with flag 3 at 0 for the codes en and us, and from /i0 with flag 3 at 1 otherwise.
        // The lengthSelector branch and loadSplashImages use the same pairing. Texts are then
        // reloaded and the start menu shown.
        if ((menu.flags & 0x1000) != 0) {
            GameCanvas.langIndex = source.alignment;
            GameCanvas.images[16] = null;
            String langCode = GameCanvas.langCodes[GameCanvas.langIndex].toLowerCase();

            if (!langCode.equals("en") && !langCode.equals("us")) {
                GameCanvas.setFlag(3, 1);
                loadImage("/i0", 16);
            } else {
                GameCanvas.setFlag(3, 0);
                loadImage("/i1", 16);
            }
            saveRecord(0);
            loadMessages();
            GameCanvas.loadSplash();
            setCurrentScreen(createStartMenu());
            return;
        }

        // A sound list: an alignment above zero turns sound on and stores fontFlag in flag 1 when
        // that is positive, or 1 otherwise. Zero or below stores 0 and stops playback. Demo builds
        // then show the exit prompt instead of the main menu.
        if ((menu.flags & 0x2000) != 0) {
            if (source.alignment > 0) {
                if (GameCanvas.fontFlag > 0) {
                    GameCanvas.setFlag(1, GameCanvas.fontFlag);
                } else {
                    GameCanvas.setFlag(1, 1);
                }
                SoundManager.play(1);
            } else {
                GameCanvas.setFlag(1, 0);
                SoundManager.stop();
            }

            if (GameCanvas.demoMode) {
                showExitPrompt();
                return;
            }

            setCurrentScreen(mainMenu);
            return;
        }

        if (GameCanvas.demoMode && source == null) {
            showExitPrompt();
            return;
        }

        // The link address is kept in GameCanvas.titleText while the warning dialog is up.
        // Choosing the left command of the dialog held in pendingDialog opens that address further
        // down. showMessage writes the same field for its own dialog.
        if (source == portalButton) {
            GameCanvas.titleText = GameCanvas.portalUrl;
            Widget warning = createMenu(GameCanvas.messages[37]);
            pendingDialog = warning;
            warning.flags |= 0x200;
            pendingDialog.titleIndex = 14;
            setCurrentScreen(pendingDialog);
            return;
        }

        if (source == extraLinkButton) {
            GameCanvas.titleText = GameCanvas.brandUrl;
            Widget warning = createMenu(GameCanvas.messages[38]);
            pendingDialog = warning;
            warning.flags |= 0x200;
            pendingDialog.titleIndex = 15;
            setCurrentScreen(pendingDialog);
            return;
        }

        // Matches whichever dialog pendingDialog holds, so the address opened is the one written
        // to titleText last.
        if (menu == pendingDialog && source == pendingDialog.leftCommand) {
            openLink(GameCanvas.titleText);
            return;
        }

        if (source == resumeButton) {
            resumeGame();
            return;
        }

        if (source == aboutButton) {
            // Help and about pages return to the pause menu when opened from it and to the main
            // menu otherwise.
            showAboutBox(menu != pauseMenu ? backToMainButton : backToPauseButton);
            return;
        }

        if (source == helpButton || source == closeButton) {
            // Help index: topics plus an extra entry when opened from the main menu
            Label back = menu != pauseMenu ? backToMainButton : backToPauseButton;
            Widget helpIndex;
            if (back == backToMainButton) {
                helpIndex = GameCanvas.createIconButton(78, 27);
            } else {
                helpIndex = GameCanvas.createIconButton(50, 50);
            }
            helpIndex.rightCommand = back;
            // The topic entries are created anew each time the index opens. The optionButtonA to D
            // branches at the end of this method compare against these latest objects.
            optionButtonA = GameCanvas.createListMenu(3, labels);
            optionButtonB = GameCanvas.createListMenu(5, labels);
            optionButtonC = GameCanvas.createListMenu(4, labels);
            optionButtonD = GameCanvas.createListMenu(6, labels);
            closeButton = GameCanvas.createListMenu(2, GameCanvas.messages);
            helpIndex.addItem(optionButtonA);
            helpIndex.addItem(optionButtonB);
            helpIndex.addItem(optionButtonC);
            helpIndex.addItem(optionButtonD);
            // The extra entry appears only from the main menu. It starts the practice run handled
            // by the extraButton branch.
            if (back == backToMainButton) {
                extraButton = GameCanvas.createListMenu(76, labels);
                helpIndex.addItem(extraButton);
            }
            helpIndex.flags |= 0x200;
            helpIndex.listener = this;
            setCurrentScreen(helpIndex);
            return;
        }

        if (source == exitButton) {
            setCurrentScreen(getExitQuestion());
            return;
        }

        // In a demo build, quitting first shows message 46. Its emptyButton command then quits
        // through the next branch.
        if (source == exitYesButton) {
            if (GameCanvas.demoMode) {
                showMessage(46, 41, emptyButton);
                return;
            }
            Engine.quit();
            return;
        }

        if (source == emptyButton) {
            Engine.quit();
            return;
        }

        // Restart asks first, and its confirm command is newGameButton. That branch sets
        // resultType 2 and idleTicks 0, so returnToMain runs its staged teardown from step 0 and,
        // with no result to show, ends on the main menu.
        if (source == restartButton) {
            Widget label = createTitledMenu(newGameButton, pauseMenu, GameCanvas.messages[35]);
            label.titleIndex = 16;
            label.flags |= 0x200;
            setCurrentScreen(label);
            return;
        }

        if (source == newGameButton) {
            GameScreen.resultType = 2;
            GameCanvas.idleTicks = 0;
            returnToMain();
            return;
        }

        // Selectors are set from the stored flags before the page opens, and menuActive is cleared
        // so that backMenu can tell whether anything changed. Without a running race the full
        // options page is shown; during a race the pause version with only the sound choice is
        // shown.
        if (source == optionsButton) {
            if (levelSelector != null) {
                levelSelector.itemIndex = (short) GameCanvas.langIndex;
            }
            bonusSelector.itemIndex = (short) GameCanvas.getFlag(1);
            lengthSelector.itemIndex = (short) GameCanvas.getFlag(3);
            menuActive = false;
            if (GameCanvas.player == null) {
                setCurrentScreen(optionsMenu);
                return;
            }
            setCurrentScreen(pauseOptionsMenu);
            return;
        }

        // Stores the choice in flag 1, the same flag the sound list sets, and starts or stops
        // sound at once to match.
        if (source == bonusSelector) {
            menuActive = true;
            GameCanvas.setFlag(1, bonusSelector.itemIndex);
            if (GameCanvas.isFlagSet((byte) 1)) {
                SoundManager.play(1);
                return;
            }
            SoundManager.stop();
            return;
        }

        if (source == null) {
            menuActive = true;
            GameCanvas.setFlag(2, ((Label) null).itemIndex);
            return;
        }

        // cachedImages[8] must be cleared because that help icon holds the old image 16. Image 16
        // is then reloaded from /i1 for flag 3 at 0 and from /i0 otherwise.
        if (source == lengthSelector) {
            menuActive = true;
            GameCanvas.setFlag(3, lengthSelector.itemIndex);
            cachedImages[8] = null;
            GameCanvas.images[16] = null;
            int index = GameCanvas.getFlag(3) == 0 ? 1 : 0;
            loadImage("/i" + index, 16);
            return;
        }

        // Changes language at once: texts and splash data are reloaded and the cached exitQuestion
        // widget is dropped.
        if (source == levelSelector) {
            menuActive = true;
            GameCanvas.langIndex = (byte) levelSelector.itemIndex;
            loadMessages();
            GameCanvas.loadSplash();
            exitQuestion = null;
            return;
        }

        // Asks before wiping progress; the confirm command is backToMenuButton.
        if (source == confirmButton) {
            Widget label = createTitledMenu(backToMenuButton, optionsMenu, labels[62]);
            label.titles = labels;
            label.titleIndex = 61;
            label.flags |= 0x200;
            setCurrentScreen(label);
            return;
        }

        // Wipes progress with loadImages, then sets stageIndex to -1 instead of the -2 it leaves,
        // so the practice question is not asked again, and saves.
        if (source == backToMenuButton) {
            loadImages();
            stageIndex = -1;
            saveRecord(0);
            setCurrentScreen(optionsMenu);
            return;
        }

        // Saves only when a selector changed something since the page opened. It then goes back to
        // the pause menu if a race is running.
        if (source == backMenu) {
            if (menuActive) {
                saveRecord(0);
            }
            if (GameCanvas.player == null) {
                setCurrentScreen(mainMenu);
                return;
            }
            setCurrentScreen(pauseMenu);
            return;
        }

        // Declining practice continues with the entry that raised the question, which
        // getPracticeQuestion kept in pendingTarget.
        if (source == practiceNoButton) {
            source = pendingTarget;
        }

        // Chosen from the driver dialog: starts the career at stage 0 with no extra tracks open,
        // saves, and shows the career introduction.
        if (source == backButton) {
            stageIndex = 0;
            unlockLevel = 0;
            saveRecord(0);
            setCurrentScreen(throttleFrame());
        }

        // Career routing by progress: demo builds get a notice, -2 gets the practice question, -1
        // the driver dialog, 0 the introduction, and any later stage the stage hub.
        if (source == careerButton) {
            if (GameCanvas.demoMode) {
                showConfirm();
                return;
            }

            if (stageIndex == -2) {
                setCurrentScreen(getPracticeQuestion(source));
                return;
            }

            if (stageIndex == -1) {
                // The driver dialog is built once, and later visits only refill its text.
                // paintMenu draws the chosen driver's name in a panel 65 pixels above the screen
                // bottom, below this dialog.
                if (confirmDialog == null) {
                    int height = ImageDecoder.fitHeight(78, 79);
                    confirmDialog = new Widget(GameCanvas.screenWidth - 30, height);
                    confirmDialog.x = ((GameCanvas.screenWidth - 30) >> 1) + 15;
                    confirmDialog.y = 78;
                    confirmDialog.anchor = 17;
                    confirmDialog.addLine(labels[8]);
                    confirmDialog.flags = 520;
                    confirmDialog.titleIndex = -1;
                    confirmDialog.titles = null;
                    backButton = GameCanvas.createListMenu(5, GameCanvas.messages);
                    confirmDialog.leftCommand = backButton;
                    confirmDialog.rightCommand = backToMainButton;
                    confirmDialog.listener = this;
                } else {
                    confirmDialog.items.removeAllElements();
                    confirmDialog.addLine(labels[8]);
                }
                setCurrentScreen(confirmDialog);
                return;
            }

            if (stageIndex == 0) {
                setCurrentScreen(throttleFrame());
                return;
            }
            getBackMenu();
            setCurrentScreen(stageMenu);
            return;
        }

        if (source == optionItem || source == cancelButton) {
            getBackMenu();
            setCurrentScreen(stageMenu);
            return;
        }

        // Offered once all 18 stages are done. It asks before starting the career again through
        // startButton.
        if (source == continueButton) {
            if (startButton == null) {
                startButton = GameCanvas.createListMenu(3, GameCanvas.messages);
            }
            Widget label = createTitledMenu(startButton, menu, labels[74]);
            label.titles = labels;
            label.titleIndex = 7;
            label.flags |= 0x200;
            setCurrentScreen(label);
            return;
        }

        // Restarts the career at stage 0 with every driver back on zero points and a matching
        // snapshot, then shows the introduction. Upgrades and unlockLevel stay as they are.
        if (source == startButton) {
            stageIndex = 0;
            gameMode = 0;
            RaceScreen.isDemo = false;
            RaceScreen.isChallenge = true;

            for (int i = 0; i < standingsDrivers.length; i++) {
                standingsDrivers[i] = (byte) (9 + i);
                standingsPoints[i] = 0;
            }

            for (int i = 0; i < standingsDrivers.length; i++) {
                savedState[i] = standingsDrivers[i];
                savedState[i + standingsDrivers.length] = standingsPoints[i];
            }

            saveRecord(0);
            setCurrentScreen(throttleFrame());
            return;
        }

        // The stage's kind follows its parity. An even stageIndex gives a timed stage (gameMode 0,
        // isChallenge true), and an odd one gives a race for points (gameMode 1), so stage 3 is a
        // points race. The assignment inside the condition stores the parity in
        // RaceScreen.isChallenge.
        if (source == stageOkButton || source == nextButton) {
            RaceScreen.isDemo = false;
            if (RaceScreen.isChallenge = (stageIndex % 2) == 0) {
                gameMode = 0;
            } else {
                gameMode = 1;
            }
            setCurrentScreen(getItemMenu());
            return;
        }

        // In single race and time trial, the car screen opens only for an open track, with
        // itemCursor at most unlockLevel. Career stages always open it.
        if (source == itemSlot) {
            if (gameMode == 1 || gameMode == 0 || itemCursor <= unlockLevel) {
                playMenu = getGameMenu();
                setCurrentScreen(playMenu);
            }
            return;
        }

        if (source == itemButton) {
            if (gameMode == 1 || gameMode == 0) {
                if (stageIndex == 0) {
                    setCurrentScreen(throttleFrame());
                    return;
                }
                getBackMenu();
                setCurrentScreen(stageMenu);
                return;
            }
            if (gameMode == 2) {
                setCurrentScreen(mainMenu);
                return;
            }
            if (gameMode == 3) {
                setCurrentScreen(mainMenu);
            }
            return;
        }

        // Career stages commit the upgrade edits before starting. Single race first asks for a
        // difficulty through levelMenu, whose entries come back to the menu == levelMenu branch.
        // Time trial starts at once.
        if (source == playSlot) {
            if (gameMode == 1 || gameMode == 0) {
                GameScreen.trackId = stageIds[stageIndex];
                applyUpgrades();
            } else if (gameMode == 2) {
                GameScreen.trackId = levelValues[itemCursor];
                RaceScreen.isDemo = false;
                RaceScreen.isChallenge = false;
                setCurrentScreen(levelMenu);
                return;
            } else if (gameMode == 3) {
                GameScreen.trackId = levelValues[itemCursor];
                RaceScreen.isDemo = false;
                RaceScreen.isChallenge = true;
            }
            startGame();
            return;
        }

        // Every levelMenu entry other than its back command starts the race with the entry's
        // alignment (-1, 0 or 1) as RaceScreen.difficultyBonus.
        if (menu == levelMenu) {
            if (source == levelMenu.rightCommand) {
                setCurrentScreen(playMenu);
                return;
            }
            RaceScreen.difficultyBonus = source.alignment;
            RaceScreen.startSlot = -1;
            startGame();
            return;
        }

        if (source == playExitButton) {
            setCurrentScreen(itemMenu);
            return;
        }

        if (source == standingsButton) {
            setCurrentScreen(getStandingsMenu());
            return;
        }

        if (source == cupLostOkButton) {
            setCurrentScreen(getCupResultMenu(false));
            return;
        }

        if (source == cupWonOkButton) {
            setCurrentScreen(getCupResultMenu(true));
            return;
        }

        // The summary widget is built once, and paintMenu draws its content from playerScores.
        if (source == pickItem) {
            if (summaryMenu == null) {
                summaryMenu = createTitledMenu(optionItem, null, " ");
                summaryMenu.flags |= 0x800;
            }
            setCurrentScreen(summaryMenu);
            return;
        }

        if (source == scoreItem) {
            setCurrentScreen(getResultMenu());
            return;
        }

        // itemCursor restarts at the first track when coming from the main menu and is kept when
        // coming back from a result.
        if (source == singleRaceButton || source == singleRaceOkButton) {
            if (stageIndex == -2) {
                setCurrentScreen(getPracticeQuestion(source));
                return;
            }
            gameMode = 2;
            if (source != singleRaceOkButton) {
                itemCursor = 0;
            }
            setCurrentScreen(getItemMenu());
            return;
        }

        if (source == timeTrialButton || source == timeTrialOkButton) {
            if (GameCanvas.demoMode) {
                showConfirm();
                return;
            }

            if (stageIndex == -2) {
                setCurrentScreen(getPracticeQuestion(source));
                return;
            }

            gameMode = 3;
            if (source != timeTrialOkButton) {
                itemCursor = 0;
            }
            setCurrentScreen(getItemMenu());
            return;
        }

        // Practice uses track 0 and demo driving. Taking it from the question also moves
        // stageIndex from -2 to -1, so the question is not asked again.
        if (source == extraButton || source == practiceYesButton) {
            gameMode = 4;
            GameScreen.trackId = 0;
            RaceScreen.isChallenge = false;
            RaceScreen.isDemo = true;
            if (stageIndex == -2) {
                stageIndex = -1;
            }
            startGame();
            return;
        }

        if (source == singleRaceButton || source == singleRaceOkButton) {
            if (stageIndex == -2) {
                setCurrentScreen(getPracticeQuestion(source));
                return;
            }
            gameMode = 2;
            if (source != singleRaceOkButton) {
                itemCursor = 0;
            }
            setCurrentScreen(getItemMenu());
            return;
        }

        if (source == singleRaceButton || source == singleRaceOkButton) {
            if (stageIndex == -2) {
                setCurrentScreen(getPracticeQuestion(source));
                return;
            }
            gameMode = 2;
            if (source != singleRaceOkButton) {
                itemCursor = 0;
            }
            setCurrentScreen(getItemMenu());
            return;
        }

        // Restarting from the pause menu frees the running race before a new one is created.
        if (source == closeMenuButton) {
            if (GameCanvas.player != null) {
                GameCanvas.player.releaseResources();
                GameCanvas.player = null;
            }
            startGame();
            return;
        }

        if (source == optionButtonC) {
            setCurrentScreen(createButtonRow(menu, 4, 2, null));
            return;
        }

        if (source == optionButtonB) {
            setCurrentScreen(createButtonRow(menu, 8, 3, null));
            return;
        }

        if (source == optionButtonA) {
            setCurrentScreen(createButtonRow(menu, 0, 3, null));
            return;
        }

        if (source == optionButtonD) {
            setCurrentScreen(createButtonRow(menu, 12, 9, helpIconOrder));
        }
    }

    /**
     * Number of cars open on the upgrade screen, from 1 to 4. It is 4 once unlockLevel reaches 6;
     * otherwise there is one more car per finished cup. stageIndex 0 to 5 (and any negative value)
     * gives 1, 6 to 11 gives 2, 12 to 17 gives 3, and 18 gives 4.
     */
    private static int getStageIndex() {
        if (unlockLevel >= 6) {
            return 4;
        }
        if (stageIndex < 6) {
            return 1;
        }
        return stageIndex / 6 + 1;
    }

    /**
     * Base time allowance for the current stage, which callers scale by rewardTable[track] / 1000.
     * speed is three times a speedTable entry, since (x * 15 << 2) / 20 = 60x / 20. Stages 0 and 1
     * use entry 0 with 900000, later stages use entry stageIndex / 2 with 825000, and a finished
     * career uses the last entry with 750000. An entry of 1000 gives 900000 / 3000 = 300. Entries
     * must be nonzero, and there must be at least stageIndex / 2 + 1 of them.
     */
    private static int getTimeLimit() {
        int value;

        if (unlockLevel < 6) {
            int index = stageIndex <= 1 ? 0 : stageIndex >> 1;
            int speed = (speedTable[index] * 15 << 2) / 20;
            if (stageIndex <= 1) {
                value = 900000 / speed;
            } else {
                value = 825000 / speed;
            }
        } else {
            value = 750000 / ((speedTable[speedTable.length - 1] * 15 << 2) / 20);
        }
        return value;
    }

    /**
     * Handles navigation codes for the screens this class draws itself. Codes 5 or 19 step back
     * through a choice and 7 or 20 step forward; 3 or 17 move the cursor toward the first row and
     * 9 or 18 away from it. The driver dialog and any change of an upgrade amount return early and
     * skip super.setSelectedItem, and everything else falls through to it.
     */
    protected final void setSelectedItem(Widget parent, int opType) {
        // The driver dialog cycles playerDriver through 9..16 and wraps at both ends, so stepping
        // back from 9 gives 16.
        if (parent == confirmDialog) {
            if (opType == 5 || opType == 19) {
                if (--playerDriver < 9) {
                    playerDriver = 16;
                }
                return;
            }
            if (opType == 7 || opType == 20) {
                if (++playerDriver > 16) {
                    playerDriver = 9;
                }
                return;
            }
        }

        if (parent == playMenu) {
            boolean editingBonus = getStageIndex() > 1;
            int startSlot = editingBonus ? 0 : 1;

            // Car choice is row 0 and exists only when more than one car is open. It is ignored
            // while the carousel is still turning.
            if (editingBonus && slotCursor == 0 && angleTarget == angleNow) {
                byte maxUnlocked = (byte) getStageIndex();

                // With fewer than four cars open the choice stops at the ends. With all four open
                // it wraps, so forward from car 3 gives car 0 and back from car 0 gives car 3.
                if (opType == 7 || opType == 20) {
                    if (++carIndex >= maxUnlocked && maxUnlocked < 4) {
                        carIndex = (byte) (maxUnlocked - 1);
                    }
                    if (carIndex >= 4) {
                        carIndex = 0;
                    }
                } else if (opType == 5 || opType == 19) {
                    carIndex--;
                    if (maxUnlocked < 4 && carIndex < 0) {
                        carIndex = 0;
                    }
                    if (carIndex < 0) {
                        carIndex = 3;
                    }
                }

                // Each car sits a quarter turn (6 steps) further round. The target is carIndex * 6
                // + 12 kept within 0..23, so cars 0 to 3 give 12, 18, 0 and 6.
                if ((angleTarget = carIndex * 6 + 12) > 23) {
                    angleTarget -= 24;
                }
            }

            // Upgrade rows can be edited only for career stages. The cursor stays within
            // startSlot..3, and startSlot is 0 only when the car row exists.
            if (gameMode == 1 || gameMode == 0) {
                if (opType == 3 || opType == 17) {
                    if (--slotCursor < startSlot) {
                        slotCursor = startSlot;
                    }
                } else if ((opType == 9 || opType == 18) && ++slotCursor > 3) {
                    slotCursor = 3;
                }

                if (slotCursor > 0 && slotCursor < 4) {
                    // Upgrade slot of the chosen car and row; car 2 and row 3 give 2 * 3 + 3 - 1 =
                    // 8.
                    int slotIndex = carIndex * 3 + slotCursor - 1;

                    // Buying costs one point and stops at maxAmounts. Selling refunds one point
                    // but never goes below the committed baseAmounts, so only purchases made on
                    // this visit can be undone.
                    if (points > 0 && (opType == 7 || opType == 20)) {
                        if (currentAmounts[slotIndex] < maxAmounts[slotIndex]) {
                            currentAmounts[slotIndex]++;
                            points--;
                            scoreText = "" + points;
                        }
                        return;
                    }
                    if (opType == 5 || opType == 19) {
                        if (currentAmounts[slotIndex] > baseAmounts[slotIndex]) {
                            currentAmounts[slotIndex]--;
                            points++;
                            scoreText = "" + points;
                        }
                        return;
                    }
                }
            }
        } else if (parent == standingsMenu) {
            // Scrolls the standings by one row. slotCursor stays between 0 and rowDrivers.length -
            // visibleSlots, the last start that still fills the table.
            if (opType == 3 || opType == 17) {
                if (--slotCursor < 0) {
                    slotCursor = 0;
                }
            } else if (opType == 9 || opType == 18) {
                slotCursor++;
                int last = rowDrivers.length - visibleSlots;
                if (slotCursor > last) {
                    slotCursor = last;
                }
            }
        } else if (parent == itemMenu && (gameMode == 3 || gameMode == 2)) {
            if (opType == 5 || opType == 19) {
                if (--itemCursor < 0) {
                    itemCursor = 0;
                }
                if (itemCursor <= unlockLevel) {
                    if (itemSlot == null) {
                        itemSlot = GameCanvas.createListMenu(5, GameCanvas.messages);
                    }
                    itemMenu.leftCommand = itemSlot;
                    itemMenu.refresh();
                }
                int index = levelValues[itemCursor] - 1;
                statusText = RaceScreen.formatTime(bestTimes[index], true);
            } else if (opType == 7 || opType == 20) {
                if (++itemCursor >= levelValues.length) {
                    itemCursor = levelValues.length - 1;
                }
                if (itemCursor > unlockLevel) {
                    itemMenu.leftCommand = null;
                    itemMenu.refresh();
                }
                int index = levelValues[itemCursor] - 1;
                statusText = RaceScreen.formatTime(bestTimes[index], true);
            }
        }

        super.setSelectedItem(parent, opType);
    }

    /**
     * Paints one menu entry. In a language list, the menu's focusedItem is skipped while the menu
     * has flag 0x20 and bit 2 of paintCount is clear. paintMenu adds one per frame, so the entry
     * is hidden for four frames and shown for four.
     */
    protected final void onMenuAction(Widget parent, Label item, int op) {
        Graphics g = Engine.getGraphics();
        boolean isActiveItem = (parent.flags & 0x20) != 0 && parent.focusedItem == item;
        if ((parent.flags & 0x1000) != 0) {
            // Blink the focused entry of a language list
            if (isActiveItem && (paintCount & 0x04) == 0) {
                return;
            }
            item.paint(g, op);
            return;
        }

        item.paint(g, op);
    }

    /**
     * Draws scroll hints from image 6, whose top half is the up arrow and bottom half the down
     * arrow. Each half is drawn from y - halfH down to y; up goes screenWidth / 8 left of x and
     * down the same distance right. The left and right flags only take part in the early return.
     */
    public final void onInputState(boolean showDown, boolean showUp, boolean showLeft, boolean showRight, int x, int y) {
        if (!showDown && !showUp && !showLeft && !showRight) {
            return;
        }

        if (showUp || showDown) {
            Image image = GameCanvas.images[6];
            int width = image.image.getWidth();
            int halfH = image.image.getHeight() / 2;
            int gap = GameCanvas.screenWidth / 8;
            int top = y - halfH;

            if (showUp) {
                ImageDecoder.drawRegion(image, 0, 0, width, halfH, x - gap, top, 17);
            }

            if (showDown) {
                ImageDecoder.drawRegion(image, 0, halfH, width, halfH, x + gap, top, 17);
            }
        }
    }

    /**
     * Builds the main menu and every shared widget and command label that setupMenu compares
     * against: both options pages, the pause menu, the OK and back commands of the result screens,
     * the difficulty list and the standings table. The link entries are added only when their
     * addresses are set.
     */
    protected final Widget createRootMenu() {
        Widget root = GameCanvas.createIconButton(78, 26);
        careerButton = GameCanvas.createListMenu(0, labels);
        singleRaceButton = GameCanvas.createListMenu(1, labels);
        timeTrialButton = GameCanvas.createListMenu(2, labels);
        optionsButton = GameCanvas.createListMenu(11, GameCanvas.messages);
        helpButton = GameCanvas.createListMenu(12, GameCanvas.messages);
        aboutButton = GameCanvas.createListMenu(13, GameCanvas.messages);
        exitButton = GameCanvas.createListMenu(16, GameCanvas.messages);
        root.rightCommand = null;
        root.addItem(careerButton);
        root.addItem(singleRaceButton);
        root.addItem(timeTrialButton);

        if (GameCanvas.portalUrl != null) {
            portalButton = GameCanvas.createListMenu(14, GameCanvas.messages);
            root.addItem(portalButton);
        }

        if (GameCanvas.brandUrl != null) {
            extraLinkButton = GameCanvas.createListMenu(15, GameCanvas.messages);
            root.addItem(extraLinkButton);
        }

        root.addItem(optionsButton);
        root.addItem(helpButton);
        root.addItem(aboutButton);
        root.addItem(exitButton);
        emptyButton = new Label(0, 16);

        // Each selector holds the message ids given. Both options pages add these same objects, so
        // a change on one page shows on the other.
        bonusSelector = new Label(0, new int[]{26, 25});
        bonusSelector.imageIndex = 22;
        bonusSelector.alignFlag = 1;
        bonusSelector.mode = 2;

        // The language selector exists only when there is more than one language. Its choice is
        // read back from itemIndex.
        if (GameCanvas.langCount > 1) {
            int[] langNames = new int[GameCanvas.langCount];
            for (int i = 0; i < GameCanvas.langCount; i++) {
                langNames[i] = 0;
            }
            levelSelector = new Label(0, langNames);
            levelSelector.imageIndex = 33;
            levelSelector.alignFlag = 1;
            levelSelector.mode = 2;
        }

        lengthSelector = new Label(0, new int[]{54, 53});
        lengthSelector.imageIndex = 52;
        lengthSelector.alignFlag = 1;
        lengthSelector.mode = 2;

        confirmButton = GameCanvas.createListMenu(61, labels);
        backToMenuButton = GameCanvas.createListMenu(3, GameCanvas.messages);
        backToMenuButton.textLines = labels;

        optionsMenu = createOptionsMenu(false);
        pauseOptionsMenu = createOptionsMenu(true);

        resumeButton = GameCanvas.createListMenu(19, GameCanvas.messages);
        closeMenuButton = GameCanvas.createListMenu(18, GameCanvas.messages);
        restartButton = GameCanvas.createListMenu(20, GameCanvas.messages);

        newGameButton = new Label(0, 3);
        exitYesButton = new Label(0, 3);
        backToMainButton = GameCanvas.createMenuWrapper(2, root);
        demoBackButton = GameCanvas.createMenuWrapper(57, root);

        // The pause menu reuses optionsButton and helpButton from the main menu instead of
        // creating its own.
        pauseMenu = GameCanvas.createIconButton(50, 50);
        pauseMenu.addItem(resumeButton);
        pauseMenu.addItem(closeMenuButton);
        pauseMenu.addItem(optionsButton);
        pauseMenu.addItem(helpButton);
        pauseMenu.addItem(restartButton);
        pauseMenu.layout();
        pauseMenu.titleIndex = -1;
        pauseMenu.flags |= 0x200;
        pauseMenu.flags |= 0x800;
        backToPauseButton = GameCanvas.createMenuWrapper(2, pauseMenu);

        optionItem = GameCanvas.createListMenu(5, GameCanvas.messages);
        cupWonOkButton = GameCanvas.createListMenu(5, GameCanvas.messages);
        cupLostOkButton = GameCanvas.createListMenu(5, GameCanvas.messages);
        singleRaceOkButton = GameCanvas.createListMenu(5, GameCanvas.messages);
        timeTrialOkButton = GameCanvas.createListMenu(5, GameCanvas.messages);
        mainMenuCommand = GameCanvas.createMenuWrapper(4, root);
        backButtonAlt = GameCanvas.createMenuWrapper(57, root);
        scoreItem = GameCanvas.createListMenu(5, GameCanvas.messages);

        levelMenu = GameCanvas.createIconButton(96, 26);
        levelMenu.rightCommand = GameCanvas.createListMenu(2, GameCanvas.messages);
        levelMenu.flags |= 0x200;
        levelMenu.titleIndex = 55;
        levelMenu.titles = GameCanvas.messages;
        levelMenu.x = GameCanvas.screenWidth / 2;
        levelMenu.anchor = 17;
        // Difficulty entries carry -1, 0 and 1 in alignment, which setupMenu copies into
        // RaceScreen.difficultyBonus.
        Label repeat = GameCanvas.createListMenu(47, GameCanvas.messages);
        repeat.alignment = -1;
        levelMenu.addItem(repeat);

        Label repeat2 = GameCanvas.createListMenu(48, GameCanvas.messages);
        repeat2.alignment = 0;
        levelMenu.addItem(repeat2);

        Label repeat3 = GameCanvas.createListMenu(49, GameCanvas.messages);
        repeat3.alignment = 1;
        levelMenu.addItem(repeat3);

        // One standings widget serves the standings view, the made-up stage times and the race
        // result. Each of these fills its items and commands before showing it.
        int dialogHeight = ImageDecoder.fitHeight(27, 21);
        standingsMenu = new Widget(GameCanvas.screenWidth - 30, dialogHeight);
        standingsMenu.flags = 1288;
        standingsMenu.flags |= 0x800;
        standingsMenu.flags |= 0x80000;
        standingsMenu.anchor = 20;
        standingsMenu.x = 15;
        standingsMenu.y = 27;
        standingsMenu.listener = this;
        root.layout();
        return root;
    }

    /**
     * Shows a screen after trimming its height to the items that fit whole, unless flag 0x400 is
     * set. With a height of 50 and items of 20 pixels including spacing, the sum reaches 60, the
     * last item is taken back, and the height becomes 40. The trimmed height stays on the widget,
     * which is why getItemMenu and getCupResultMenu set height again before reuse.
     */
    public final void setCurrentScreen(Widget screen) {
        if (screen != null) {
            Widget menu = screen;
            if ((menu.flags & 0x400) == 0) {
                // Shrink the visible height to the items that fit completely
                int index = 0;
                int maxIndex = menu.items.size();
                int accY = 0;

                while (index < maxIndex && accY <= menu.height) {
                    Label entry = (Label) menu.items.elementAt(index);
                    accY += entry.measureHeight() + entry.spacing;
                    index++;
                }

                if (accY > menu.height && index > 0 && maxIndex > 0) {
                    index--;
                    Label entry = (Label) menu.items.elementAt(index);
                    accY -= entry.measureHeight() + entry.spacing;
                }

                // scrollY keeps the trimmed height for paintMenu, which sizes background panels
                // with it.
                scrollY = accY;
                menu.height = scrollY;
            }
            screen.layout();
        }

        super.setCurrentScreen(screen);
    }

    /**
     * Remembers the entry that raised the question, so declining can continue with it. When the
     * question is first built, stageIndex moves to -1 and is saved, so a later session goes past
     * it.
     */
    private Widget getPracticeQuestion(Label target) {
        pendingTarget = target;
        if (practiceQuestion == null) {
            stageIndex = -1;
            practiceYesButton = GameCanvas.createListMenu(3, GameCanvas.messages);
            practiceNoButton = GameCanvas.createListMenu(4, GameCanvas.messages);
            practiceQuestion = createMenuItem(labels[77], practiceYesButton, practiceNoButton);
            practiceQuestion.flags |= 0x200;
            practiceQuestion.titleIndex = 76;
            practiceQuestion.titles = labels;
            saveRecord(0);
        }
        return practiceQuestion;
    }

    /**
     * Career introduction box, built once and refilled on each call. Its back command returns to
     * the main menu when opened from there and uses backButtonAlt otherwise. OK is stageOkButton,
     * which leads to stage setup.
     */
    private Widget throttleFrame() {
        if (careerIntroBox == null) {
            careerIntroBox = GameCanvas.createBox();
            careerIntroBox.titles = labels;
            careerIntroBox.flags |= 0x200;
            careerIntroBox.titleIndex = 7;
            careerIntroBox.listener = this;
        }

        careerIntroBox.items.removeAllElements();
        careerIntroBox.addLine(labels[17]);
        if (currentScreen == mainMenu) {
            careerIntroBox.rightCommand = backToMainButton;
        } else {
            careerIntroBox.rightCommand = backButtonAlt;
        }

        if (stageOkButton == null) {
            stageOkButton = GameCanvas.createListMenu(5, GameCanvas.messages);
        }

        careerIntroBox.leftCommand = stageOkButton;
        return careerIntroBox;
    }

    /**
     * Stage hub between career stages. Its first entry is nextButton while stages remain and
     * continueButton once stageIndex reaches 18, followed by the standings entry. Callers show the
     * stageMenu field itself.
     */
    private Widget getBackMenu() {
        if (stageMenu == null) {
            stageMenu = GameCanvas.createIconButton(115, 26);
            stageMenu.flags = 512;
            stageMenu.flags |= 0x800;
        }
        stageMenu.items.removeAllElements();
        Resources.wrapText(0, labels[56], GameCanvas.screenWidth - 30);
        stageMenu.flags |= 0x20;

        if (stageIndex >= 18) {
            if (continueButton == null) {
                continueButton = GameCanvas.createListMenu(73, labels);
            }
            stageMenu.addItem(continueButton);
        } else {
            if (nextButton == null) {
                nextButton = GameCanvas.createListMenu(60, labels);
            }
            stageMenu.addItem(nextButton);
        }

        if (standingsButton == null) {
            standingsButton = GameCanvas.createListMenu(59, labels);
        }
        stageMenu.addItem(standingsButton);
        stageMenu.rightCommand = backButtonAlt;
        return stageMenu;
    }

    /**
     * Track screen shared by career, single race and time trial. It is built once, its height is
     * capped at 60, and it sits at three quarters of the free height below a 38-pixel header plus
     * 14 pixels. With a screen height of 320 and a height of 60, menuHeight = (320 - 20 - 112) * 3
     * / 4 = 141 and y = 193. Later calls clear its items and put the OK command back.
     */
    private Widget getItemMenu() {
        int height = ImageDecoder.fitHeight(67, 27);
        int length = Math.min(height, 60);
        if (itemMenu == null) {
            itemMenu = new Widget(GameCanvas.screenWidth - 30, length);
            itemMenu.flags = 264;
            itemMenu.anchor = 20;
            itemMenu.x = 15;
            menuHeight = (GameCanvas.screenHeight - 20 - (length + 38 + 14)) * 3 / 4;
            itemMenu.y = menuHeight + 38 + 14;
            itemMenu.flags |= 0x800;

            if (itemButton == null) {
                itemButton = GameCanvas.createListMenu(2, GameCanvas.messages);
            }
            itemMenu.rightCommand = itemButton;

            if (itemSlot == null) {
                itemSlot = GameCanvas.createListMenu(5, GameCanvas.messages);
            }
            itemMenu.leftCommand = itemSlot;
            itemMenu.listener = this;
        } else {
            itemMenu.items.removeAllElements();
            if (itemSlot == null) {
                itemSlot = GameCanvas.createListMenu(5, GameCanvas.messages);
            }
            itemMenu.leftCommand = itemSlot;
        }

        // Career lines give the track name, the stage number out of 18 and the stage kind. Timed
        // stages add the target time rewardTable[track] * getTimeLimit() / 1000, so 900 and 300
        // give 270.
        if (gameMode == 1 || gameMode == 0) {
            int stageIndex2 = stageIds[stageIndex] - 1;
            itemMenu.addLine(labels[stageIndex2 + 23]);
            itemMenu.addLine("" + (stageIndex + 1) + "/18");
            itemMenu.addLine(labels[88] + " " + (gameMode == 1 ? labels[89] : labels[90]));
            if (gameMode == 0) {
                int reward = rewardTable[stageIndex2] * getTimeLimit() / 1000;
                statusText = " " + RaceScreen.formatTime(reward, true);
                itemMenu.addLine(labels[64] + statusText);
            }
            itemMenu.flags |= 0x200;
            itemMenu.height = length;
        } else if (gameMode == 2) {
            // Single race and time trial show only a blank line. paintMenu draws the track name
            // and, for time trial, statusText with the best time.
            itemMenu.addLine(" ");
            itemMenu.flags &= ~0x200;
        } else if (gameMode == 3) {
            itemMenu.addLine(" ");
            itemMenu.flags &= ~0x200;
            int index = levelValues[itemCursor] - 1;
            statusText = RaceScreen.formatTime(bestTimes[index], true);
        }

        return itemMenu;
    }

    /**
     * Upgrade screen. Each visit stops the carousel on the current car and starts the cursor on
     * the car row when more than one car is open. It also copies the committed amounts and points
     * into the editable ones, so leaving without playSlot discards the edits.
     */
    private Widget getGameMenu() {
        if (playMenu == null) {
            playMenu = GameCanvas.createBox();
            playMenu.listener = this;
            playMenu.flags |= 0x800;

            if (playSlot == null) {
                playSlot = GameCanvas.createListMenu(5, GameCanvas.messages);
            }
            playMenu.leftCommand = playSlot;
            playMenu.addLine("");
            playExitButton = GameCanvas.createListMenu(2, GameCanvas.messages);
            playMenu.rightCommand = playExitButton;
        }

        if ((angleTarget = carIndex * 6 + 12) > 23) {
            angleTarget -= 24;
        }

        angleNow = angleTarget;
        for (int i = 0; i < vehicles.length; i++) {
            vehicles[i].setHeading(6);
            vehicles[i].setPosition(0, 0);
        }

        slotCursor = getStageIndex() > 1 ? 0 : 1;

        for (int i = 0; i < baseAmounts.length; i++) {
            currentAmounts[i] = baseAmounts[i];
        }

        points = savedPoints;
        scoreText = "" + points;
        return playMenu;
    }

    /**
     * Commits the edits made on the upgrade screen. setupMenu calls it only when a career stage
     * starts.
     */
    private static void applyUpgrades() {
        for (int i = 0; i < baseAmounts.length; i++) {
            baseAmounts[i] = currentAmounts[i];
        }
        savedPoints = points;
    }

    /**
     * The pause version offers only the sound choice. The full page adds the flag 3 selector,
     * languages when there are several, and the progress reset. Both versions share backMenu as
     * their back command.
     */
    private Widget createOptionsMenu(boolean inPause) {
        Widget menu;
        if (inPause) {
            menu = GameCanvas.createIconButton(50, 50);
        } else {
            menu = GameCanvas.createIconButton(78, 26);
        }
        menu.flags |= 0x40040;

        menu.addItem(bonusSelector);
        if (!inPause) {
            menu.addItem(lengthSelector);
        }
        if (!inPause && GameCanvas.langCount > 1) {
            menu.addItem(levelSelector);
        }

        if (!inPause) {
            menu.addItem(confirmButton);
        }

        if (backMenu == null) {
            backMenu = new Label(0, 2);
        }
        menu.flags |= 0x200;
        menu.rightCommand = backMenu;
        menu.listener = this;
        menu.layout();

        return menu;
    }

    /**
     * Builds a help page from optionLabels, with entry start as the title and the next count
     * entries as lines. With icons, each line comes after a separator and an icon item from
     * cachedImages. While a race runs, icons 0 to 2 are left out together with their lines, but
     * this check is made only while their cache slot is empty. The page returns to prevMenu.
     */
    private Widget createButtonRow(Widget prevMenu, int start, int count, int[] icons) {
        Widget menu = GameCanvas.createBox();
        menu.rightCommand = GameCanvas.createMenuWrapper(2, prevMenu);

        // During a race the page starts lower, at y 49, and fills the height down to 26 pixels
        // above the bottom.
        if (GameCanvas.player != null) {
            menu.y = 49;
            menu.height = GameCanvas.screenHeight - menu.y - 20 - 6;
        }
        menu.titles = optionLabels;
        menu.titleIndex = start;
        menu.flags |= 0x200;
        start++;
        for (int i = start; i < start + count; i++) {
            boolean skipLabel = false;
            if (icons != null) {
                int offset = icons[i - start];
                if (cachedImages[offset] == null) {
                    switch (offset) {
                        case 0:
                            if (GameCanvas.player != null) {
                                skipLabel = true;
                                break;
                            }
                            // Icons 0 to 2 use images 12, 8 and 9, the same images drawBetting
                            // shows beside the three upgrade rows.
                            cachedImages[offset] = GameCanvas.images[12];
                            break;
                        case 1:
                            if (GameCanvas.player != null) {
                                skipLabel = true;
                                break;
                            }
                            cachedImages[offset] = GameCanvas.images[8];
                            break;
                        case 2:
                            if (GameCanvas.player != null) {
                                skipLabel = true;
                                break;
                            }
                            cachedImages[offset] = GameCanvas.images[9];
                            break;
                        case 3: {
                            // Copy of image 18 with its right half blacked out
                            Image source = GameCanvas.images[18];
                            int width = source.image.getWidth();
                            int height = source.image.getHeight();
                            int half = width >> 1;
                            Image copy = Engine.createImage(width, height);
                            Graphics g = copy.getGraphics();
                            g.fillRect(0, 0, width, height);
                            g.drawImage(source, 0, 0, 0);
                            g.setColor(0);
                            g.fillRect(half, 0, half, height);
                            cachedImages[offset] = copy;
                            break;
                        }
                        case 4:
                            cachedImages[offset] = GameCanvas.images[18];
                            break;
                        // Icons 5 and 6 are plain green and red swatches, 30 by 10 pixels.
                        case 5: {
                            Image swatch = Engine.createImage(30, 10);
                            Graphics g = swatch.getGraphics();
                            g.setColor(0xFF00);
                            g.fillRect(0, 0, 30, 10);
                            cachedImages[offset] = swatch;
                            break;
                        }
                        case 6: {
                            Image swatch = Engine.createImage(30, 10);
                            Graphics g = swatch.getGraphics();
                            g.setColor(0xFF0000);
                            g.fillRect(0, 0, 30, 10);
                            cachedImages[offset] = swatch;
                            break;
                        }
                        case 7:
                            cachedImages[offset] = GameCanvas.images[15];
                            break;
                        case 8:
                            cachedImages[offset] = GameCanvas.images[16];
                            break;
                        default:
                            break;
                    }
                    if (skipLabel) {
                        continue;
                    }
                }
                menu.addLine("|");
                menu.addItem(new Label(4, cachedImages[offset] == null ? GameCanvas.images[6] : cachedImages[offset]));
            }
            menu.addLine(optionLabels[i]);
        }
        menu.listener = this;
        return menu;
    }

    /**
     * Cup end screen. When the cup was won stageIndex has already moved past it, and when it was
     * lost it has moved back to the cup's start, so the title is 19 + (stageIndex - 1) / 6 for a
     * win and 19 + stageIndex / 6 for a loss. A win ending at stage 6 and a loss reset to 0 both
     * give 19.
     */
    private Widget getCupResultMenu(boolean cupWon) {
        int height = ImageDecoder.fitHeight(96, 27);
        if (infoMenu == null) {
            infoMenu = new Widget(GameCanvas.screenWidth - 30, height);
            infoMenu.flags |= 0x80000;
            infoMenu.flags |= 264;
            infoMenu.anchor = 20;
            infoMenu.x = 15;
            infoMenu.y = 96;
            infoMenu.flags |= 0x200;
            infoMenu.titles = labels;
            infoMenu.listener = this;
        } else {
            infoMenu.items.removeAllElements();
        }
        infoMenu.height = height;
        infoMenu.rightCommand = mainMenuCommand;
        infoMenu.titleIndex = 19 + (cupWon ? stageIndex - 1 : stageIndex) / 6;

        if (cupWon) {
            int stageOut = (stageIndex - 1) / 6;
            infoMenu.addLine(labels[stageOut + 70]);

            if (pickItem == null) {
                pickItem = GameCanvas.createListMenu(5, GameCanvas.messages);
            }

            // The summary is offered only when playerScores sum above -2. For example, -1, 5, -1
            // gives 3 and shows it, while -1, 0, -1 gives -2 and skips it.
            int count = 0;
            for (int i = 0; i < playerScores.length; i++) {
                count += playerScores[i];
            }

            if (count <= -2) {
                infoMenu.leftCommand = optionItem;
            } else {
                infoMenu.leftCommand = pickItem;
            }
        } else {
            infoMenu.addLine(labels[69]);
            infoMenu.leftCommand = optionItem;
        }

        return infoMenu;
    }

    /**
     * Copies the standings into the table rows and scrolls so the player's row is in view.
     * gameMode becomes -1 so paintMenu shows points; stageOkButton later sets the mode again from
     * stageIndex.
     */
    private Widget getStandingsMenu() {
        standingsMenu.items.removeAllElements();
        standingsMenu.addLine(" ");

        if (cancelButton == null) {
            cancelButton = GameCanvas.createListMenu(2, GameCanvas.messages);
        }

        standingsMenu.rightCommand = cancelButton;
        standingsMenu.leftCommand = null;

        for (int i = 0; i < 8; i++) {
            rowDrivers[i] = standingsDrivers[i];
            rowPoints[i] = standingsPoints[i];
        }

        slotCursor = getScrollOffset();
        gameMode = -1;

        return standingsMenu;
    }

    /**
     * First visible standings row, centred on the player's row. The player's id must be in
     * rowDrivers, or the search runs past the array. With a height of 100, five rows fit, and a
     * player on row 6 gives 6 - 2 = 4, held to 8 - 5 = 3.
     */
    private static int getScrollOffset() {
        int i = 0;
        while (rowDrivers[i++] != playerDriver) {
        }
        i--;
        visibleSlots = Math.min(standingsMenu.height / 20, rowDrivers.length);
        int first = i - visibleSlots / 2;
        int last = rowDrivers.length - visibleSlots;

        if (first > last) {
            first = last;
        }

        if (first < 0) {
            first = 0;
        }

        return first;
    }

    /**
     * Made-up field of times for a finished timed stage. The player takes row 5, or row 6 minus
     * their standings position when they already have points, with a floor of row 1. The player's
     * row is therefore never row 0, and slotCount is never zero. For example, position 2 with
     * points gives slot 5, slotCount 4 and row 4.
     */
    private Widget getResultMenu() {
        standingsMenu.items.removeAllElements();
        standingsMenu.addLine(" ");
        standingsMenu.rightCommand = null;

        if (stageOkButton == null) {
            stageOkButton = GameCanvas.createListMenu(5, GameCanvas.messages);
        }
        standingsMenu.leftCommand = stageOkButton;

        for (int i = 0; i < rowDrivers.length; i++) {
            rowDrivers[i] = -2;
        }

        int slotCount = 6;
        int targetIndex;
        for (targetIndex = 0; standingsDrivers[targetIndex] != playerDriver; targetIndex++) {
        }

        if (standingsPoints[targetIndex] != 0) {
            int slot = 7 - targetIndex;
            slotCount = slot < 2 ? 2 : slot;
        }

        slotCount--;
        rowDrivers[slotCount] = playerDriver;
        rowTimes[slotCount] = RaceScreen.formatTime(RaceScreen.distanceTravelled, true);

        // The first time sets the pace. It is 100 below the player's time after a new best, the
        // best time when the player is within 100 of it, and otherwise a random time between best
        // + 20 and the player's time - 50. step spreads the rows above the player evenly from
        // there.
        int bestIndex = stageIds[stageIndex] - 1;
        int start;
        if (RaceScreen.distanceTravelled <= bestTimes[bestIndex]) {
            int earlier = RaceScreen.distanceTravelled - 100;
            start = earlier < 0 ? 0 : earlier;
        } else if (RaceScreen.distanceTravelled - 100 < bestTimes[bestIndex]) {
            start = bestTimes[bestIndex];
        } else {
            start = ImageDecoder.random(bestTimes[bestIndex] + 20, RaceScreen.distanceTravelled - 50);
        }

        int step = (RaceScreen.distanceTravelled - start) / slotCount;
        int remaining = 6;

        // Each other driver, in standings order, takes the count-th row that is still empty, where
        // count is one more than ImageDecoder.random(0, min(3, remaining)). remaining drops with
        // each driver placed.
        for (int i = 0; i < rowDrivers.length; i++) {
            byte value = standingsDrivers[i];
            if (value != playerDriver) {
                int count = ImageDecoder.random(0, Math.max(Math.min(3, remaining), 0)) + 1;
                int index = 0;
                int pos = 0;
                while (index < count) {
                    if (rowDrivers[pos++] == -2) {
                        index++;
                    }
                }
                pos--;
                rowDrivers[pos] = value;
                remaining--;
            }
        }

        int time = start;
        int accum = start;

        // Row 0 shows the start time, and later rows get random times between the previous shown
        // time and a running time that grows by step. At the player's row, step is reset to spread
        // the remaining rows up to the stage limit, with a minimum of 2, and the running time
        // jumps past the player's time.
        for (int i = 0; i < rowTimes.length; i++) {
            if (i == 0) {
                rowTimes[0] = RaceScreen.formatTime(start, true);
            } else if (rowDrivers[i] == playerDriver) {
                int index2 = stageIds[stageIndex] - 1;
                int limit = rewardTable[index2] * getTimeLimit() / 1000;
                int spread = (limit - RaceScreen.distanceTravelled) / (rowTimes.length - i);
                step = spread <= 2 ? 2 : spread;
                time = accum = RaceScreen.distanceTravelled + step;
            } else {
                accum = ImageDecoder.random(accum, time);
                rowTimes[i] = RaceScreen.formatTime(accum, true);
            }
            time += step;
        }

        slotCursor = getScrollOffset();
        return standingsMenu;
    }

    /**
     * Restores progress in exactly the order writeState writes it. A null buffer leaves the
     * current values, such as the defaults from loadImages.
     */
    protected final void readState(ByteBuffer in) {
        if (in == null) {
            return;
        }
        in.readBytes(GameCanvas.flags, 0, GameCanvas.flags.length);
        GameCanvas.langIndex = in.readByte();
        stageIndex = in.readByte();
        playerDriver = in.readByte();
        unlockLevel = in.readByte();
        in.readBytes(baseAmounts, 0, baseAmounts.length);
        carIndex = in.readByte();
        savedPoints = in.readByte();
        in.readBytes(standingsDrivers, 0, standingsDrivers.length);
        in.readBytes(standingsPoints, 0, standingsPoints.length);
        in.readBytes(savedState, 0, savedState.length);
        for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = in.readShort();
        }
    }

    /**
     * Writes the flags, then langIndex, stageIndex, playerDriver and unlockLevel, the 12 upgrade
     * levels, carIndex and savedPoints, 8 driver ids, 8 points, the 16-byte cup snapshot and 6
     * best times. readState must read the same fields in the same order, so any change is needed
     * in both.
     */
    protected final void writeState(ByteBuffer out) {
        out.writeBytes(GameCanvas.flags, 0, GameCanvas.flags.length);
        out.writeByte(GameCanvas.langIndex);
        out.writeByte(stageIndex);
        out.writeByte(playerDriver);
        out.writeByte(unlockLevel);
        out.writeBytes(baseAmounts, 0, baseAmounts.length);
        out.writeByte(carIndex);
        out.writeByte(savedPoints);
        out.writeBytes(standingsDrivers, 0, standingsDrivers.length);
        out.writeBytes(standingsPoints, 0, standingsPoints.length);
        out.writeBytes(savedState, 0, savedState.length);
        for (int i = 0; i < bestTimes.length; i++) {
            out.writeShort(bestTimes[i]);
        }
    }

    /**
     * Reads five string tables in a fixed order through GameCanvas.mergeStrings. The second table
     * is read, then emptied and dropped, and pendingDialog is cleared.
     */
    protected final void onLoadMessages(DataReader reader) {
        labels = GameCanvas.mergeStrings(labels, reader);
        tempLabels = GameCanvas.mergeStrings(tempLabels, reader);
        optionLabels = GameCanvas.mergeStrings(optionLabels, reader);
        strings = GameCanvas.mergeStrings(strings, reader);
        extraStrings = GameCanvas.mergeStrings(extraStrings, reader);
        pendingDialog = null;
        if (tempLabels != null) {
            for (int i = 0; i < tempLabels.length; i++) {
                tempLabels[i] = null;
            }
            tempLabels = null;
        }
    }

    /**
     * Reads the game tables in one fixed order; most are a short count followed by that many
     * values. The first short and one later short are read but not kept, and each extra byte is
     * followed by a short that is skipped. loadImages and the menus read these tables, so this
     * must run first.
     */
    protected final void onLoadData(DataReader reader) {
        reader.readShort();
        short count = reader.readShort();
        speedTable = new short[count];
        for (int i = 0; i < count; i++) {
            speedTable[i] = reader.readShort();
        }
        count = reader.readShort();
        accelTable = new short[count];
        for (int i = 0; i < count; i++) {
            accelTable[i] = reader.readShort();
        }
        count = reader.readShort();
        stageIds = new byte[count];
        for (int i = 0; i < count; i++) {
            stageIds[i] = reader.readByte();
        }
        initialAmounts = new byte[12];
        maxAmounts = new byte[12];
        byte initialPos = 0;
        byte maxPos = 0;
        // Four groups of upgrade data, one per car, fill initialAmounts and maxAmounts in order.
        // The counts of each kind must total no more than 12.
        for (int i = 0; i < 4; i++) {
            short initialCount = reader.readShort();
            for (int j = 0; j < initialCount; j++) {
                initialAmounts[initialPos++] = reader.readByte();
            }
            short maxCount = reader.readShort();
            for (int j = 0; j < maxCount; j++) {
                maxAmounts[maxPos++] = reader.readByte();
            }
        }
        // With no career running, the committed upgrades take the loaded initial amounts.
        if (stageIndex == -1) {
            for (int i = 0; i < initialAmounts.length; i++) {
                baseAmounts[i] = initialAmounts[i];
            }
        }
        startPoints = reader.readByte();
        count = reader.readShort();
        bonusTable = new byte[count];
        for (int i = 0; i < count; i++) {
            bonusTable[i] = reader.readByte();
        }
        count = reader.readShort();
        thresholds = new byte[count];
        for (int i = 0; i < count; i++) {
            thresholds[i] = reader.readByte();
        }
        count = reader.readShort();
        placePoints = new byte[count];
        rowPoints = new byte[8];
        for (int i = 0; i < count; i++) {
            placePoints[i] = reader.readByte();
        }
        count = reader.readShort();
        // totalBonus keeps only the byte sum of its table.
        totalBonus = 0;
        for (int i = 0; i < count; i++) {
            totalBonus += reader.readByte();
        }
        count = reader.readShort();
        rewardTable = new short[count];
        for (int i = 0; i < count; i++) {
            rewardTable[i] = reader.readShort();
        }
        count = reader.readShort();
        levelValues = new byte[count];
        for (int i = 0; i < count; i++) {
            levelValues[i] = reader.readByte();
        }
        reader.readShort();
        count = reader.readShort();
        extraBytes = new byte[count];
        for (int i = 0; i < count; i++) {
            extraBytes[i] = reader.readByte();
            reader.readShort();
        }
    }

    /**
     * Creates four display vehicles, one per car, for the carousel and the cup summary, and the
     * three row arrays of the standings table, with eight places each.
     */
    protected final void onInit() {
        vehicles = new Vehicle[4];
        for (int i = 0; i < vehicles.length; i++) {
            vehicles[i] = new Vehicle((short) vehicleTypes[i], (byte) 0, 0);
        }
        Sprite.unloadUnused();
        rowDrivers = new byte[8];
        rowPoints = new byte[8];
        rowTimes = new String[8];
    }

    public static Image getImage(int imageIndex) {
        return GameCanvas.images[imageIndex];
    }

    /* ============================================================
       Screen drawing helpers
    ============================================================ */

    protected final void onTick() {
        // Draws a plain frame: the background image, a panel with message 51 at y 96, and a frame
        // of the image 5 strip in the bottom right corner.
        Graphics g = Engine.getGraphics();

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (GameCanvas.images[0] != null) {
            g.drawImage(GameCanvas.images[0], GameCanvas.screenWidth / 2, 0, 17);
        }

        Panels.drawPanel(g, 15, 96, GameCanvas.screenWidth - 30, Resources.fontHeight(1) << 1);
        Resources.drawString(1, GameCanvas.messages[51], GameCanvas.screenWidth / 2, 96, 17);

        ImageDecoder.drawFrame(GameCanvas.images[5], GameCanvas.screenWidth - 1 - GameCanvas.getImageWidth(5) / 4, GameCanvas.screenHeight - GameCanvas.getImageHeight(5), 4, 1, 2, 0);
    }

    protected final void paintMenu(Widget menu) {
        if (menu == null) {
            return;
        }
        // paintCount drives the blinking in onMenuAction and drawBetting.
        paintCount++;
        Graphics g = Engine.getGraphics();

        Graphics background = Engine.getGraphics();
        background.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        background.setColor(0x000000);
        background.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameCanvas.images[0] != null) {
            background.drawImage(GameCanvas.images[0], GameCanvas.screenWidth / 2, 0, 17);
        }
        // During a paused race the race view is drawn behind the menu, with message 17 drawn over
        // it twice: first in font 2 shifted by up to 2 pixels each way, then in font 1 in place.
        if (GameCanvas.player != null) {
            GameCanvas.player.paintBackdrop(background);
            int shakeX = ImageDecoder.random(-2, 2);
            int shakeY = ImageDecoder.random(-2, 2);
            Resources.drawString(2, GameCanvas.messages[17], shakeX + 12, shakeY + 8, 20);
            Resources.drawString(1, GameCanvas.messages[17], 12, 8, 20);
        }

        // Cup screens replace everything with image 24 when that image is loaded.
        if (menu == infoMenu) {
            Image image;
            if ((image = GameCanvas.images[24]) != null) {
                g.setColor(0x000000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(image, GameCanvas.screenWidth >> 1, 0, 17);
            }
        }

        if (menu == summaryMenu) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            Image image;
            if ((image = GameCanvas.images[24]) != null) {
                g.setColor(0x000000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(image, GameCanvas.screenWidth >> 1, 0, 17);
            }
            int y = 45;
            int x = GameCanvas.screenWidth / 2;
            int offset = Resources.fontHeight(1) + 2;
            // Summary entries stack downward: the new car from vehicles[playerScores[0]], the
            // bonus points, and the next cup name labels[playerScores[2]]. Each appears only when
            // its entry is set.
            if (playerScores[0] != -1) {
                Resources.drawString(1, labels[81], x, 45, 17);
                y = offset + 45;
                y += 12;
                Vehicle vehicle = vehicles[playerScores[0]];
                vehicle.setHeadingAndSpeed(6, 0);
                vehicle.render(g, x, y);
                y += 12;
            }
            if (playerScores[1] > 0) {
                Resources.drawString(1, labels[82], x, y, 17);
                int boxY = y + offset;
                g.setColor(0xFFFFFF);
                g.fillRect(x - 26, boxY, 10, 10);
                Resources.drawNumber(2, playerScores[1], x, boxY, 20);
                y = boxY + offset;
            }
            if (playerScores[2] != -1) {
                Resources.drawString(1, labels[83], x, y, 17);
                Resources.drawString(2, labels[playerScores[2]], x, y + offset, 17);
            }
        }

        int f = menu.flags;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if ((f & 0x200) != 0) {
            // Panel behind the current screen, with room for its title
            int h = 0;
            // The panel follows currentScreen's position, and bit 0 of its anchor means x is the
            // centre. An 18-pixel strip above is added for a title, and the trimmed scrollY height
            // is used when the screen has flag 0x10 or no title.
            int x = (currentScreen.anchor & 0x01) != 0
                    ? currentScreen.x - (currentScreen.width >> 1)
                    : currentScreen.x;
            int height = currentScreen.height;
            if ((f & 0x10) != 0) {
                h = 18;
                height = scrollY;
            } else if (currentScreen.titleIndex != -1) {
                h = 18;
            } else {
                height = scrollY;
            }
            Panels.drawPanel(g, x, currentScreen.y - h, currentScreen.width, height + h);
            if (currentScreen.titleIndex != -1) {
                Resources.drawString(1, currentScreen.titles[currentScreen.titleIndex], x, currentScreen.y - h, 20);
            }
        }
        super.paintMenu(menu);

        if (menu == standingsMenu) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int y = 27;
            int centerX = GameCanvas.screenWidth >> 1;
            int gap = 85;

            // Column headers match the rows below: timed stages show times, races for points and
            // the standings view show points, and other modes show only names.
            if (gameMode == 0) {
                Resources.drawString(2, labels[78], centerX - gap, currentScreen.y, 36);
                Resources.drawString(2, labels[80], centerX + gap, currentScreen.y, 40);
            } else if (gameMode != 1 && gameMode != -1) {
                Resources.drawString(2, labels[78], centerX - gap, currentScreen.y, 36);
            } else {
                Resources.drawString(2, labels[78], centerX - gap, currentScreen.y, 36);
                Resources.drawString(2, labels[79], centerX + gap, currentScreen.y, 40);
            }

            // Draws visibleSlots rows from slotCursor, 20 pixels apart, with the place number at
            // the left and the player's row in font 2.
            for (int i = slotCursor; i < slotCursor + visibleSlots; i++) {
                byte card = rowDrivers[i];
                int font = card == playerDriver ? 2 : 1;

                Resources.drawNumber(font, i + 1, centerX - gap + 10, y + 6, 17);

                if (gameMode == 0) {
                    Resources.drawString(font, labels[card], centerX - gap + 20, y + 6, 20);
                    Resources.drawString(0, rowTimes[i], centerX + gap, y + 6 + 2, 24);
                } else if (gameMode != 1 && gameMode != -1) {
                    Resources.drawString(font, labels[card], centerX + gap - 10, y + 6, 24);
                } else {
                    Resources.drawString(font, labels[card], centerX - gap + 20, y + 6, 20);
                    Resources.drawString(font, "" + rowPoints[i], centerX + gap - 10, y + 6, 17);
                }
                y += 20;
            }

            // Scroll hints appear while rows remain below or above the visible ones.
            onInputState(slotCursor + visibleSlots < 8, slotCursor > 0, false, false, GameCanvas.screenWidth / 2, GameCanvas.screenHeight);
        }

        if (menu == stageMenu) {
            drawSummary(g);
        }

        // Driver name panel below the driver dialog, with arrow frames 1 and 0 of image 11 at its
        // left and right ends.
        if (menu == confirmDialog) {
            int y3 = GameCanvas.screenHeight - 79 + 14;
            Panels.drawPanel(g, 15, y3, GameCanvas.screenWidth - 30, 27);

            y3 += 13;
            Resources.drawString(2, labels[playerDriver], (GameCanvas.screenWidth - 30 >> 1) + 15, y3, 3);

            Image image = GameCanvas.images[11];
            int y2 = y3 - image.image.getHeight() / 2;
            ImageDecoder.drawFrame(image, 15, y2, 4, 1, 1, 0);

            int x3 = GameCanvas.screenWidth - 15;
            ImageDecoder.drawFrame(image, x3 - image.image.getWidth() / 4 - 1, y2, 4, 1, 0, 0);
        }

        // Track screen header. Career stages show the cup name, while single race and time trial
        // show the chosen track, with a second panel holding statusText in time trial. The header
        // heights match the layout that getItemMenu uses.
        if (menu == itemMenu) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            int y2 = 15;
            int x3 = GameCanvas.screenWidth - 15;
            int centerX = x3 + 15 >> 1;
            boolean showRight = gameMode == 1 || gameMode == 0;

            if (showRight) {
                int top = menuHeight;
                Panels.drawPanel(g, 15, top, x3 - 15, 38);
                Resources.drawString(0, labels[18], 15, top, 20);
                y2 = top + Resources.fontHeight(0);
                Resources.drawString(1, labels[19 + stageIndex / 6], 15, y2, 20);
            } else if (gameMode == 2) {
                int top = (GameCanvas.screenHeight - 38 - 20) * 3 / 4;
                Panels.drawPanel(g, 15, top, x3 - 15, 38);
                int stageIndex2 = levelValues[itemCursor] - 1;
                Resources.drawString(0, labels[1], 15, top, 20);
                y2 = top + (Resources.fontHeight(0) + 8);
                Resources.drawString(1, labels[stageIndex2 + 23], GameCanvas.screenWidth / 2, y2, 17);
            } else if (gameMode == 3) {
                int top = (GameCanvas.screenHeight - 38 - 14 - 28 - 20) * 3 / 4;
                int timeTop = top + 38 + 14;
                Panels.drawPanel(g, 15, top, x3 - 15, 38);
                int stageIndex2 = levelValues[itemCursor] - 1;
                Resources.drawString(0, labels[2], 15, top, 20);
                y2 = top + (Resources.fontHeight(0) + 8);
                Resources.drawString(1, labels[stageIndex2 + 23], GameCanvas.screenWidth / 2, y2, 17);
                Panels.drawPanel(g, 15, timeTop, x3 - 15, 28);
                timeTop += 2;
                Resources.drawString(0, labels[65], centerX, timeTop, 17);
                int timeY = timeTop + (Resources.fontHeight(0) + 2);
                Resources.drawString(0, statusText, centerX, timeY, 17);
            }

            // Browse arrows appear only where there is a track further in that direction, and a
            // locked track gets image 7 drawn over it.
            if (!showRight) {
                Image image = GameCanvas.images[11];
                int arrowY = y2 + (Resources.fontHeight(1) >> 1);
                int arrowW = image.image.getWidth() / 4;
                int arrowH = image.image.getHeight();

                if (itemCursor > 0) {
                    ImageDecoder.drawRegion(image, arrowW, 0, arrowW, arrowH, 15, arrowY - arrowH / 2, 20);
                }

                if (itemCursor < levelValues.length - 1) {
                    ImageDecoder.drawRegion(image, 0, 0, arrowW, arrowH, x3, arrowY - arrowH / 2, 24);
                }

                int lockY;
                if (gameMode == 3) {
                    lockY = ((GameCanvas.screenHeight - 38 - 14 - 28 - 20) * 3 / 4 + 38 + 14) + 2 * (Resources.fontHeight(0) + 2);
                } else {
                    lockY = arrowY + arrowH;
                }

                if (itemCursor > unlockLevel) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(GameCanvas.images[7], centerX, lockY, 17);
                }
            }
        }

        if (menu == playMenu) {
            drawBetting(g);
        }
    }

    /**
     * Career hub panel showing the player's driver name, place (standings index + 1) and points.
     * The player must be in standingsDrivers. currentScreen is painted again afterwards.
     */
    private void drawSummary(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int index;
        for (index = 0; standingsDrivers[index] != playerDriver; index++) {
        }

        Panels.drawPanel(g, 15, 15, GameCanvas.screenWidth - 30, 84);
        Resources.drawString(1, labels[playerDriver], 15, 15, 20);
        Panels.drawSeparator(15, 35);
        Resources.drawString(0, labels[57], 15, 67, 20);
        Resources.drawNumber(0, index + 1, GameCanvas.screenWidth - 15, 67, 24);
        Resources.drawString(0, labels[58], 15, 83, 20);
        Resources.drawNumber(0, standingsPoints[index], GameCanvas.screenWidth - 15, 83, 24);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        currentScreen.paint(g);
    }

    /**
     * Upgrade screen: turns and draws the car carousel, then the three upgrade rows of the chosen
     * car. Positions come from bound = (screenHeight - 172) * 2 / 3, so a 320-pixel screen gives
     * 98.
     */
    private void drawBetting(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        boolean editingBonus = getStageIndex() > 1;

        int bound = (GameCanvas.screenHeight - 20 - 152 << 1) / 3;
        Panels.drawPanel(g, 10, bound, GameCanvas.screenWidth - 20, 90);
        Resources.drawString(1, labels[51], 10, bound, 20);

        boolean showRight = gameMode == 1 || gameMode == 0;

        if (showRight) {
            int widthTxt = Resources.stringWidth(2, scoreText);
            g.setColor(0xFFFFFF);
            g.fillRect(GameCanvas.screenWidth - 10 - 15 - widthTxt, bound, 10, 10);
            Resources.drawString(2, scoreText, GameCanvas.screenWidth - 10, bound, 24);
        }

        bound += 55;

        // Turn the carousel one step toward the target, the short way round
        if (Math.abs(angleNow - angleTarget) < 12) {
            if (angleNow < angleTarget) {
                angleNow++;
            } else if (angleNow > angleTarget) {
                angleNow--;
            }
        } else if (angleNow < angleTarget) {
            if (--angleNow < 0) {
                angleNow = 23;
            }
        } else if (angleNow > angleTarget && ++angleNow > 23) {
            angleNow = 0;
        }

        int angle = angleNow;
        byte maxUnlocked = (byte) getStageIndex();

        Image dot = GameCanvas.images[7];
        int halfH = dot.image.getHeight() / 2;
        int halfW = dot.image.getWidth() / 2;

        // Cars are drawn 6 steps apart round the circle, and cars at or past the open count get
        // image 7 over them.
        for (int i = 0; i < vehicles.length; i++) {
            Vehicle vehicle = vehicles[i];
            vehicle.setHeadingAndSpeed(angle, 1250);
            vehicle.render(g, GameCanvas.screenWidth >> 1, bound);

            if (i >= maxUnlocked) {
                int x = (GameCanvas.screenWidth >> 1) + vehicle.getX();
                int y2 = bound + vehicle.getY();
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(dot, x - halfW, y2 - halfH, 20);
            }

            angle -= 6;
            if (angle < 0) {
                angle += 24;
            }
        }

        Image arrow = GameCanvas.images[11];
        int arrowW = arrow.image.getWidth() / 4;
        int arrowH = arrow.image.getHeight();

        // The selection frame and arrows appear only on the car row with the carousel at rest.
        // With all four cars open both arrows always show, because the choice wraps.
        if (editingBonus && slotCursor == 0 && angleNow == angleTarget) {
            int y2 = bound + vehicles[carIndex].getY();
            g.setColor(255);
            g.drawRect((GameCanvas.screenWidth >> 1) - 14, y2 - 16, 27, 33);

            bound += 25;
            if (carIndex > 0 || maxUnlocked == 4) {
                ImageDecoder.drawRegion(arrow, arrowW, 0, arrowW, arrowH, 10, bound - arrowH / 2, 20);
            }
            if (carIndex < maxUnlocked - 1 || maxUnlocked == 4) {
                ImageDecoder.drawRegion(arrow, 0, 0, arrowW, arrowH, GameCanvas.screenWidth - 10, bound - arrowH / 2, 24);
            }
        }

        int y3 = (GameCanvas.screenHeight - 20 - 152 << 1) / 3 + 90 + 14;
        Panels.drawPanel(g, 10, y3, GameCanvas.screenWidth - 20, 48);

        for (int i = 0; i < 3; i++) {
            int x2 = (GameCanvas.screenWidth - 124) / 2;

            switch (i) {
                case 0:
                    g.setColor(0x028BD1);
                    g.drawImage(GameCanvas.images[12], x2, y3 + 3, 20);
                    break;
                case 1:
                    g.setColor(0xCC1711);
                    g.drawImage(GameCanvas.images[8], x2, y3 + 3, 20);
                    break;
                case 2:
                    g.setColor(0xA132EA);
                    g.drawImage(GameCanvas.images[9], x2, y3 + 3, 20);
                    break;
                default:
                    break;
            }

            // Each row shows filled squares for the current amount and outlines up to the maximum,
            // 16 pixels apart.
            byte handCount = currentAmounts[carIndex * 3 + i];
            byte baseCount = baseAmounts[carIndex * 3 + i];
            byte maxWhenNotFull = maxAmounts[carIndex * 3 + i];
            x2 += 30;

            for (int j = 0; j < handCount; j++) {
                g.fillRect(x2, y3 + 3, 10, 10);
                x2 += 16;
            }
            int cursorX = x2;
            for (int j = handCount; j < maxWhenNotFull; j++) {
                g.drawRect(x2, y3 + 3, 10, 10);
                x2 += 16;
            }

            // On the cursor row, the left arrow uses frame 1 when a purchase can be undone and
            // frame 3 when it cannot. The right arrow uses frame 0 when buying is possible, with
            // the next empty square blinking, and frame 2 otherwise.
            if (slotCursor - 1 == i && showRight) {
                if (handCount > baseCount) {
                    ImageDecoder.drawRegion(arrow, arrowW, 0, arrowW, arrowH, 8, y3 + 8 - arrowH / 2, 20);
                } else {
                    ImageDecoder.drawRegion(arrow, arrowW * 3, 0, arrowW, arrowH, 8, y3 + 8 - arrowH / 2, 20);
                }
                if (handCount < maxWhenNotFull && points > 0) {
                    ImageDecoder.drawRegion(arrow, 0, 0, arrowW, arrowH, GameCanvas.screenWidth - 8, y3 + 8 - arrowH / 2, 24);
                    if ((paintCount & 0x04) == 0) {
                        g.fillRect(cursorX, y3 + 3, 10, 10);
                    }
                } else {
                    ImageDecoder.drawRegion(arrow, arrowW << 1, 0, arrowW, arrowH, GameCanvas.screenWidth - 8, y3 + 8 - arrowH / 2, 24);
                }
            }
            y3 += 16;
        }

        // Row scroll hints: down while the cursor is above row 3, up while it is past the first
        // row, which is 0 only when the car row exists.
        if (showRight) {
            int bottom = editingBonus ? 0 : 1;
            onInputState(slotCursor < 3, slotCursor > bottom, false, false, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 1);
        }
    }

    /* ============================================================
       Pause + runtime glue
    ============================================================ */

    protected final void onPaused() {
        // Blank screen with message 10 placed three font lines plus 25 pixels above the bottom.
        Graphics g = Engine.getGraphics();

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int height2 = Resources.fontHeight(1);
        int targetIndex = GameCanvas.screenHeight - 20 - height2 * 3 - 5;
        Resources.drawString(1, GameCanvas.messages[10], 10, targetIndex, 20);
    }

    /**
     * The race uses the vehicle type of the chosen car.
     */
    protected final GameScreen createPlayer() {
        return new RaceScreen(vehicleTypes[carIndex]);
    }

    /**
     * Runs one step per call, with idleTicks counting the step and every step clearing pendingKey.
     * Step 0 stops sound and starts the exit, 1 frees the race, 2 collects garbage and waits 150
     * ms, 3 reloads missing menu images, 4 builds the screen for GameScreen.resultType, and 5
     * hands over to the base class. Callers start it with idleTicks at 0.
     */
    protected final void returnToMain() {
        switch (GameCanvas.idleTicks) {
            case 0:
                GameCanvas.pendingKey = 0;
                SoundManager.stop();
                GameCanvas.beginExit(1);
                GameCanvas.idleTicks++;
                return;
            case 1:
                GameCanvas.pendingKey = 0;
                if (GameCanvas.player != null) {
                    GameCanvas.player.releaseResources();
                    GameCanvas.player = null;
                }
                GameCanvas.idleTicks++;
                return;
            case 2:
                GameCanvas.pendingKey = 0;
                Engine.collectGarbage();
                Engine.sleep(150);
                GameCanvas.idleTicks++;
                return;
            case 3:
                GameCanvas.pendingKey = 0;
                loadSplashImages();
                GameCanvas.idleTicks++;
                return;
            case 4:
                GameCanvas.pendingKey = 0;
                if (GameCanvas.demoMode) {
                    showMessage(46, 41, demoBackButton);
                } else {
                    switch (GameScreen.resultType) {
                        // Race result: each row gets the points of its place, the player takes the
                        // row of the 1-based playerRank, and the other entrants fill the rest.
                        // placePoints needs at least eight entries.
                        case 1: {
                            standingsMenu.items.removeAllElements();
                            standingsMenu.addLine(" ");
                            standingsMenu.rightCommand = null;

                            for (int i = 0; i < rowPoints.length; i++) {
                                rowPoints[i] = placePoints[i];
                                rowDrivers[i] = -2;
                            }
                            rowDrivers[RaceScreen.playerRank - 1] = playerDriver;
                            int remaining = RaceScreen.opponentCount - 1;

                            // Spread the other racers over the free places
                            for (int i = 0; i < RaceScreen.opponentCount + 1; i++) {
                                byte id = standingsDrivers[i];

                                if (id != playerDriver) {
                                    int count = ImageDecoder.random(0, Math.max(Math.min(3, remaining), 0)) + 1;
                                    int index = 0;
                                    int pos = 0;
                                    while (index < count) {
                                        if (rowDrivers[pos++] == -2) {
                                            index++;
                                        }
                                    }
                                    pos--;
                                    rowDrivers[pos] = id;
                                    // In a race for points each place's points are added to that
                                    // entrant's standing; in other modes the standings stay as
                                    // they were and only the table shows the finish.
                                    if (gameMode == 1) {
                                        standingsPoints[i] += placePoints[pos];
                                    }
                                    remaining--;
                                } else if (gameMode == 1) {
                                    standingsPoints[i] += placePoints[RaceScreen.playerRank - 1];
                                }
                            }

                            if (gameMode == 1) {
                                // Sort the standings by score, the player first on a tie
                                for (int i = 0; i < standingsDrivers.length; i++) {
                                    byte highest = 0;
                                    int index = i;
                                    for (int j = i; j < standingsDrivers.length; j++) {
                                        if (standingsPoints[j] > highest) {
                                            highest = standingsPoints[j];
                                            index = j;
                                        } else if (standingsPoints[j] == highest && standingsDrivers[j] == playerDriver) {
                                            highest = standingsPoints[j];
                                            index = j;
                                        }
                                    }

                                    byte swap = standingsPoints[i];
                                    standingsPoints[i] = standingsPoints[index];
                                    standingsPoints[index] = swap;

                                    swap = standingsDrivers[i];
                                    standingsDrivers[i] = standingsDrivers[index];
                                    standingsDrivers[index] = swap;
                                }

                                // Every sixth stage ends a cup, and a top-three place wins it. The
                                // bonus level is the first entry of thresholds not above the
                                // points gained since the snapshot, so thresholds 30, 20, 10, 0
                                // and a gain of 25 give level 1. thresholds must hold such an
                                // entry. A lower place restores the snapshot and sends stageIndex
                                // back five stages to the cup's first stage, so 11 becomes 6.
                                if ((stageIndex + 1) % 6 == 0) {
                                    int index = 0;
                                    while (standingsDrivers[index++] != playerDriver) {
                                    }
                                    index--;

                                    int index2 = 0;
                                    while (savedState[index2++] != playerDriver) {
                                    }
                                    index2--;

                                    if (index < 3) {
                                        standingsMenu.leftCommand = cupWonOkButton;
                                        int diff = standingsPoints[index] - savedState[index2 + standingsDrivers.length];
                                        int level;
                                        for (level = 0; thresholds[level] > diff; level++) {
                                        }
                                        savedPoints += bonusTable[level];
                                        for (int i = 0; i < standingsDrivers.length; i++) {
                                            savedState[i] = standingsDrivers[i];
                                            savedState[i + standingsDrivers.length] = standingsPoints[i];
                                        }

                                        stageIndex++;

                                        // playerScores records what the summary will show: the
                                        // newest open car unless the career already opened all,
                                        // the bonus, and the next cup title while stages remain.
                                        for (int i = 0; i < playerScores.length; i++) {
                                            playerScores[i] = -1;
                                        }
                                        if (unlockLevel < 6) {
                                            playerScores[0] = (byte) (getStageIndex() - 1);
                                        }
                                        playerScores[1] = bonusTable[level];
                                        if (stageIndex < 18) {
                                            playerScores[2] = (byte) (19 + (stageIndex - 1) / 6 + 1);
                                        }
                                    } else {
                                        standingsMenu.leftCommand = cupLostOkButton;
                                        for (int i = 0; i < standingsDrivers.length; i++) {
                                            standingsDrivers[i] = savedState[i];
                                            standingsPoints[i] = savedState[i + standingsDrivers.length];
                                        }
                                        stageIndex -= 5;
                                    }
                                } else {
                                    standingsMenu.leftCommand = optionItem;
                                    stageIndex++;
                                }
                                // Finishing stage 17 opens every track and car.
                                if (stageIndex >= 18) {
                                    unlockLevel = 6;
                                }
                                saveRecord(0);
                            } else if (gameMode == 2) {
                                standingsMenu.leftCommand = singleRaceOkButton;
                            } else if (gameMode == 3) {
                                standingsMenu.leftCommand = timeTrialOkButton;
                            }

                            slotCursor = getScrollOffset();
                            setCurrentScreen(standingsMenu);
                            break;
                        }

                        // Timed finish. In time trial the run is compared with the track's best
                        // time and, when lower, becomes the new best and is saved. In a career
                        // stage the run must be within rewardTable[track] * getTimeLimit() / 1000
                        // to clear it. Clearing may lower the best time and moves on to the next
                        // stage, while failing offers a retry through itemSlot.
                        case 4: {
                            Widget label = GameCanvas.createBox();
                            label.anchor = 17;
                            label.x = (GameCanvas.screenWidth - 30 >> 1) + 15;
                            label.rightCommand = mainMenuCommand;
                            label.flags |= 0x200;
                            label.titles = labels;
                            label.addLine(labels[63]);
                            label.addLine("  " + RaceScreen.formatTime(RaceScreen.distanceTravelled, true));
                            if (gameMode == 3) {
                                label.addLine(labels[65]);
                                int trackIndex = GameScreen.trackId - 1;
                                short best = bestTimes[trackIndex];
                                label.addLine("  " + RaceScreen.formatTime(best, true) + "|");
                                label.addLine("|" + labels[84]);
                                label.leftCommand = timeTrialOkButton;
                                label.titleIndex = trackIndex + 23;
                                if (RaceScreen.distanceTravelled < best) {
                                    bestTimes[GameScreen.trackId - 1] = (short) RaceScreen.distanceTravelled;
                                    saveRecord(0);
                                }
                            } else {
                                int trackIndex = stageIds[stageIndex] - 1;
                                int reward = rewardTable[trackIndex] * getTimeLimit() / 1000;
                                label.addLine(labels[64]);
                                label.addLine("  " + RaceScreen.formatTime(reward, true) + "|");
                                label.titleIndex = 19 + stageIndex / 6;
                                if (RaceScreen.distanceTravelled <= reward) {
                                    int bestIndex = stageIds[stageIndex] - 1;
                                    if (RaceScreen.distanceTravelled < bestTimes[bestIndex]) {
                                        bestTimes[bestIndex] = (short) RaceScreen.distanceTravelled;
                                    }
                                    stageIndex++;
                                    if (unlockLevel < 6) {
                                        // Unlock level follows the number of different tracks cleared
                                        int[] ref = new int[7];
                                        for (int i = 0; i < ref.length; i++) {
                                            ref[i] = 0;
                                        }
                                        // Counts distinct track ids among the cleared stages, and
                                        // ids must fall within 0..6. Cleared stages with ids 1, 2,
                                        // 1 give two tracks and unlockLevel 1.
                                        for (int i = 0; i < stageIndex; i++) {
                                            ref[stageIds[i]]++;
                                        }
                                        int count = 0;
                                        for (int i = 0; i < ref.length; i++) {
                                            count += ref[i] == 0 ? 0 : 1;
                                        }
                                        unlockLevel = (byte) (count - 1);
                                    }

                                    // The first cleared stage gets label 66, and later ones get
                                    // label 67.
                                    int msg = stageIndex == 1 ? 0 : 1;
                                    label.addLine(labels[msg + 66]);
                                    label.leftCommand = scoreItem;
                                    saveRecord(0);
                                } else {
                                    label.addLine(labels[68]);
                                    if (itemSlot == null) {
                                        itemSlot = GameCanvas.createListMenu(5, GameCanvas.messages);
                                    }
                                    label.leftCommand = itemSlot;
                                }
                            }

                            label.listener = this;
                            setCurrentScreen(label);
                            break;
                        }

                        case 5: {
                            Widget label = GameCanvas.createBox();
                            label.rightCommand = mainMenuCommand;
                            label.flags |= 0x200;
                            label.titles = labels;
                            label.titleIndex = 76;
                            label.addLine(strings[16]);
                            label.listener = this;
                            setCurrentScreen(label);
                            break;
                        }

                        default:
                            setCurrentScreen(mainMenu);
                            break;
                    }
                }
                GameCanvas.idleTicks++;
                return;
            case 5:
                GameCanvas.pendingKey = 0;
                super.returnToMain();
                break;
            default:
                break;
        }
    }

    /**
     * Dialog with message 46 and the current language's demo text. When that language has an
     * address, a visit command is added and the address is stored in GameCanvas.titleText, which
     * setupMenu opens when the left command of pendingDialog is chosen. menuA is the other
     * command.
     */
    private void showMessage(int messageId, int titleId, Label menuA) {
        String url = GameCanvas.demoUrls[GameCanvas.langIndex];
        String titleText = GameCanvas.messages[46] + "||" + GameCanvas.demoMessages[GameCanvas.langIndex];

        if (url != null) {
            if (visitButton == null) {
                visitButton = GameCanvas.createListMenu(45, GameCanvas.messages);
            }
            GameCanvas.titleText = url;
            pendingDialog = createMenuItem(titleText, visitButton, menuA);
        } else {
            pendingDialog = createMenuItem(titleText, null, menuA);
        }
        pendingDialog.titleIndex = 41;
        pendingDialog.flags |= 0x200;
        setCurrentScreen(pendingDialog);
    }

    /**
     * Demo exit prompt: one command returns to the main menu, and emptyButton quits.
     */
    private void showExitPrompt() {
        Label label = GameCanvas.createMenuWrapper(5, mainMenu);
        Widget dialog = createMenuItem(GameCanvas.messages[42], label, emptyButton);
        dialog.titleIndex = 41;
        dialog.flags |= 0x200;
        setCurrentScreen(dialog);
    }

    /**
     * Built once and reused; it shows message 43 with a way back to the main menu.
     */
    private void showConfirm() {
        if (messageMenu == null) {
            messageMenu = createMenuItem(GameCanvas.messages[43], null, backToMainButton);
            messageMenu.titleIndex = 41;
            messageMenu.flags |= 0x200;
        }
        setCurrentScreen(messageMenu);
    }

    protected final void onStart() {
        // Drops the first splash image and asks for garbage collection.
        splashImage = null;
        Engine.collectGarbage();
    }

    /**
     * Loads only the menu images still missing, so repeated calls cost little. Image 0 is not
     * loaded while splashImageTwo is held. Image 16 comes from /i1 when flag 3 is 0 and from /i0
     * otherwise.
     */
    private void loadSplashImages() {
        if (GameCanvas.images != null) {
            if (GameCanvas.images[0] == null && splashImageTwo == null) {
                loadImage("/i2", 0);
            }

            if (GameCanvas.images[11] == null) {
                loadImage("/i3", 11);
            }

            if (GameCanvas.images[12] == null) {
                loadImage("/i4", 12);
            }

            if (GameCanvas.images[8] == null) {
                loadImage("/i6", 8);
            }
            if (GameCanvas.images[9] == null) {
                loadImage("/i7", 9);
            }
            if (GameCanvas.images[7] == null) {
                loadImage("/i5", 7);
            }

            if (GameCanvas.images[16] == null) {
                int index = GameCanvas.getFlag(3) == 0 ? 1 : 0;
                loadImage("/i" + index, 16);
            }
        }
    }

    /**
     * Frees the menu images and every icon in cachedImages, which may hold the same images or
     * copies made from them. loadSplashImages and createButtonRow load them again when needed.
     */
    public static void clearImageCache() {
        GameCanvas.images[0] = null;
        GameCanvas.images[3] = null;
        GameCanvas.images[8] = null;
        GameCanvas.images[9] = null;
        GameCanvas.images[11] = null;
        GameCanvas.images[12] = null;
        GameCanvas.images[13] = null;
        GameCanvas.images[4] = null;
        GameCanvas.images[7] = null;
        GameCanvas.images[24] = null;

        for (int i = 0; i < cachedImages.length; i++) {
            cachedImages[i] = null;
        }
    }

    /**
     * Runs the splash sequence and returns true once it is over. Calls with next false advance
     * GameCanvas.stepIndex, which onShow uses for the loading bar. State 0 waits for step 3; after
     * that each image stays for more than 3000 ms, measured from splashStartTime, and is dropped
     * and garbage collected before the next one is loaded.
     */
    protected final boolean advanceStep(boolean next) {
        int elapsed = (int) Engine.currentTime() - splashStartTime;

        if (!next) {
            GameCanvas.stepIndex++;
        }

        switch (splashState) {
            case 0:
                if (GameCanvas.stepIndex == 3) {
                    splashState = 1;
                    splashImage = Engine.loadImage("/br0");
                    Engine.repaintNow();
                    splashStartTime = (int) Engine.currentTime();
                }
                return false;

            case 1:
                if (elapsed > 3000) {
                    splashImage = null;
                    Engine.collectGarbage();
                    splashTimer = 0;
                    splashImageTwo = Engine.loadImage("/splash");
                    splashState = 2;
                    Engine.repaintNow();
                    splashStartTime = (int) Engine.currentTime();
                }
                return false;

            case 2:
                if (elapsed > 3000) {
                    splashImageTwo = null;
                    Engine.collectGarbage();

                    // Without langCodes the plain /splash1 image is used.
                    String langCode = GameCanvas.langCodes == null ? "" : GameCanvas.langCodes[GameCanvas.langIndex].toLowerCase();

                    if (langCode.equals("us")) {
                        splashImageTwo = Engine.loadImage("/splash1__us");
                    } else {
                        splashImageTwo = Engine.loadImage("/splash1");
                    }

                    splashState = 3;
                    Engine.repaintNow();
                    splashStartTime = (int) Engine.currentTime();
                }
                return false;

            case 3:
                Engine.repaintNow();
                if (elapsed > 3000) {
                    splashImageTwo = null;
                    Engine.collectGarbage();
                    // Image 0 is loaded here because loadSplashImages skips it while
                    // splashImageTwo is held.
                    if (GameCanvas.images[0] == null) {
                        loadImage("/i2", 0);
                    }
                    return true;
                }
                return false;

            default:
                return true;
        }
    }

    /**
     * Draws the current splash step. State 1 centres its image on white; states 2 and 3 centre
     * theirs on black and add the loading bar until stepIndex reaches 11.
     */
    protected final void onShow() {
        Graphics g = Engine.getGraphics();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        switch (splashState) {
            case 1:
                if (splashImage != null) {
                    Graphics g1 = Engine.getGraphics();
                    g1.setColor(0xFFFFFF);
                    g1.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g1.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g1.drawImage(splashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                }
                return;

            case 2:
            case 3:
                if (splashImageTwo != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(splashImageTwo, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                }

                if (GameCanvas.stepIndex < 11) {
                    // Loading bar at the bottom of the screen
                    int maxWidth = 80 * GameCanvas.screenWidth / 100;
                    int progress = Math.min(maxWidth, maxWidth * GameCanvas.stepIndex / 11);
                    int barX = GameCanvas.screenWidth / 2;
                    int startY = GameCanvas.screenHeight - splashBarColors.length;

                    int index = 0;
                    int extra = 0;
                    int[] foreground = splashBarColors;
                    int[] background = splashBarBg;

                    Graphics g2 = Engine.getGraphics();
                    g2.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    int barStartX = barX - (maxWidth + 2) / 2;
                    int barStartY = startY - (foreground.length + 2);

                    g2.setColor(background[0]);

                    if (extra == 0) {
                        g2.fillRect(barStartX - 1, barStartY - 1, maxWidth + 2, foreground.length + 2);
                    } else if (extra == 1) {
                        g2.drawLine(barStartX, barStartY - 1, barStartX + maxWidth - 1, barStartY - 1);
                        g2.drawLine(barStartX, barStartY + foreground.length, barStartX + maxWidth - 1, barStartY + foreground.length);
                        if (index != 0) {
                            g2.drawLine(barStartX - 1, barStartY, barStartX - 1, barStartY + foreground.length - 1);
                            g2.drawLine(barStartX + maxWidth, barStartY, barStartX + maxWidth, barStartY + foreground.length - 1);
                        } else {
                            g2.drawLine(barStartX - 1, barStartY - 1, barStartX - 1, barStartY + foreground.length);
                            g2.drawLine(barStartX + maxWidth, barStartY - 1, barStartX + maxWidth, barStartY + foreground.length);
                        }
                    }

                    // Each row draws the empty part in its background colour and the filled part
                    // in its foreground colour; a progress of 0 or 1 draws no filled part.
                    for (int i = 0; i < foreground.length; i++) {
                        switch (extra) {
                            case 0:
                                if (progress < maxWidth) {
                                    g2.setColor(background[i]);
                                    g2.drawLine(barStartX + progress, barStartY, barStartX + maxWidth - 1, barStartY);
                                }
                                if (progress > 1) {
                                    g2.setColor(foreground[i]);
                                    g2.drawLine(barStartX, barStartY, barStartX + progress - 1, barStartY);
                                }
                                break;
                            case 1:
                                if (progress > 1) {
                                    g2.setColor(foreground[i]);
                                    g2.drawLine(barStartX, barStartY, barStartX + progress - 1, barStartY);
                                }
                                break;
                            case 2:
                                if (progress > 1) {
                                    g2.setColor(foreground[i]);
                                    g2.drawLine(barStartX + maxWidth / 2 - progress / 2, barStartY, barStartX + maxWidth / 2 - progress / 2 + progress - 1, barStartY);
                                }
                                break;
                            default:
                                break;
                        }

                        barStartY++;
                    }
                }
                break;

            default:
                break;
        }
    }

    /* ============================================================
       Feature menu assets + helpers
    ============================================================ */

    public static void loadImage(String imageName, int imageIndex) {
        // The slot is cleared first, so it stays null when the resource cannot be opened.
        // Otherwise ImageDecoder fills the slot and its frame data, and the reader is closed.
        GameCanvas.images[imageIndex] = null;
        DataReader newReader;
        if ((newReader = Engine.openResource(imageName)) != null) {
            ImageDecoder.readImages(newReader, GameCanvas.images, GameCanvas.imageFrames, imageIndex, -1);
            if (newReader != null) {
                newReader.close();
            }
        }
    }

    public static void clearImage(int imageIndex) {
        GameCanvas.images[imageIndex] = null;
    }
}
