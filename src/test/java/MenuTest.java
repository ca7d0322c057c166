import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

// The menu jobs as a player runs them from the first start, with the keys of the phone, through
// CardGameScreen as the MIDlet creates it, with the menu rules they rest on (the focus and its
// highlight, commands, selectors, scrolling). The tests run in name order on one game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    // main menu entries after Career, Single race, Time trial and the two links
    static final int OPTIONS = 5;
    /**
     * Indexes into mainMenu.items, in the order job2 checks.
     */
    static final int HELP = 6;
    static final int ABOUT = 7;
    static final int EXIT = 8;
    static CardGameScreen game;
    // a frame after the MIDlet is destroyed waits for a repaint forever: fail instead of hanging
    @Rule
    public Timeout perTest = Timeout.seconds(60);

    @BeforeClass
    public static void firstStart() {
        Host.start();
        // The link test (job6) expects these two URLs back from platformRequest.
        Host.property("Portal-URL", "http://www.example.com/portal");
        Host.property("Brand-URL", "http://www.example.com/brand");
        // With no records, loading shows the first-start screens: the language choice, then the
        // sound question.
        Host.clearRecords();
        game = Host.canvas();
        Host.load(game, 20000);
    }

    static void key(int code) {
        Host.key(game, code);
    }

    static void keys(String typed) {
        for (int i = 0; i < typed.length(); ++i) {
            // A char passes as its character code, which the host takes as the key code of
            // '0'..'9', '*' and '#'.
            key(typed.charAt(i));
        }
    }

    static void frame() {
        game.update();
        game.paint();
    }

    static Widget screen() {
        return game.currentScreen;
    }

    static String text(Label label) {
        // A label shows its payload when it is a String, else its line textLines[stringIndex].
        return label.payload instanceof String ? (String)label.payload : label.textLines[label.stringIndex];
    }

    static String[] texts(Widget widget) {
        String[] texts = new String[widget.items.size()];
        for (int i = 0; i < texts.length; ++i) {
            texts[i] = text((Label)widget.items.elementAt(i));
        }
        return texts;
    }

    // The index of the first item a widget shows
    static int firstShown(Widget widget) {
        try {
            // Read by reflection, since the field is not reachable from here.
            java.lang.reflect.Field field = Widget.class.getDeclaredField("firstItem");
            field.setAccessible(true);
            return field.getInt(widget);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // From the main menu: down to entry index, then FIRE
    static void open(int index) {
        game.setCurrentScreen(game.mainMenu);
        for (int i = 0; i < game.mainMenu.items.size(); ++i) {
            // As many ups as there are entries bring the focus to the first entry from anywhere,
            // as long as up stops there.
            key(-1);
        }
        for (int i = 0; i < index; ++i) {
            key(-2);
        }
        key(-5);
    }

    @Test
    public void job1LanguageThenSoundQuestionThenMainMenu() {
        // Flag 0x1000 marks the language screen with two entries: down then FIRE picks the second,
        // "de". The 0x2000 screen is the sound question, where the left soft key (-6) turns sound
        // on.
        assertTrue((screen().flags & 0x1000) != 0);
        assertEquals(2, screen().items.size());
        key(-2);
        key(-5);
        assertEquals("de", GameCanvas.langCodes[GameCanvas.langIndex]);
        assertTrue((screen().flags & 0x2000) != 0);
        key(-6);
        assertTrue(GameCanvas.getFlag(1) != 0);
        assertSame(game.mainMenu, screen());
    }

    // Only the focused entry is in the highlight font, at the top and after a step down
    static void highlighted(Widget menu) {
        for (int i = 0; i < menu.items.size(); ++i) {
            Label entry = (Label)menu.items.elementAt(i);
            // The focused entry uses font 2 and every other entry font 1.
            assertEquals(entry == menu.focusedItem ? 2 : 1, entry.fontId);
        }
    }

    @Test
    public void job2MainMenuEntries() {
        assertArrayEquals(new String[] {"Karriere", "Einzelrennen", "Zeitfahren", "Mehr Spiele", "Webseite", "Optionen", "Hilfe", "Info", "Beenden"},
                texts(game.mainMenu));
        highlighted(game.mainMenu);
        key(-2);
        assertSame(game.mainMenu.items.elementAt(1), game.mainMenu.focusedItem);
        highlighted(game.mainMenu);
    }

    @Test
    public void job3OptionsSoundUnitsLanguageReset() {
        // Record 0 is kept here to show at the end that the reset rewrote it.
        byte[] saved = Engine.fetchRecord(0);
        open(OPTIONS);
        assertEquals("Ton", GameCanvas.messages[screen().focusedItem.imageIndex]);
        key(-4);
        assertEquals(0, GameCanvas.getFlag(1));
        key(-2);
        Image units = GameCanvas.images[16];
        int before = GameCanvas.getFlag(3);
        key(-4);
        assertTrue(GameCanvas.getFlag(3) != before);
        // Switching units loads a new image into slot 16.
        assertNotSame(units, GameCanvas.images[16]);
        key(-2);
        key(-4);
        assertEquals("en", GameCanvas.langCodes[GameCanvas.langIndex]);
        // Changing the language rebuilds the main menu texts in the new language.
        assertEquals("Options", texts(game.mainMenu)[OPTIONS]);
        key(-2);
        key(-5);
        Widget question = screen();
        assertTrue((question.flags & 0x200) != 0 && question.leftCommand != null);
        key(-6);
        // The left soft key answers the reset question with yes, which sets stageIndex back to -1.
        assertEquals(-1, CardGameScreen.stageIndex);
        key(-7);
        assertSame(game.mainMenu, screen());
        assertFalse(java.util.Arrays.equals(saved, Engine.fetchRecord(0)));
    }

    @Test
    public void job4HelpTopicsWithIconsAndPractice() {
        open(HELP);
        Widget topics = screen();
        assertEquals(5, topics.items.size());
        key(-5);
        Widget page = screen();
        assertTrue((page.flags & 8) != 0 && page.items.size() > 1);
        key(-7);
        assertSame(topics, screen());
        key(-2);
        key(-2);
        key(-2);
        key(-5);
        Widget icons = screen();
        int count = 0;
        for (int i = 0; i < icons.items.size(); ++i) {
            count += ((Label)icons.items.elementAt(i)).payload instanceof Image ? 1 : 0;
        }
        assertTrue(count >= 4);
        // the long page scrolls a line a key down to its end and stops there
        int shown = -1;
        // Stops when the first shown line no longer moves, or after one key per item.
        for (int i = 0; i < icons.items.size() && shown != firstShown(icons); ++i) {
            shown = firstShown(icons);
            key(-2);
        }
        // The end is reached before the last item reaches the top, and one up moves back exactly
        // one line.
        assertTrue(shown > 0 && shown < icons.items.size() - 1);
        key(-1);
        assertEquals(shown - 1, firstShown(icons));
        key(-7);
        assertSame(topics, screen());
    }

    @Test
    public void job5AboutAndBack() {
        open(ABOUT);
        Widget about = screen();
        assertEquals(GameCanvas.messages[9] + ": 1.0.0", text((Label)about.items.lastElement()));
        key(-7);
        // The way back is not immediate, so up to 40 frames are allowed.
        for (int i = 0; i < 40 && screen() == about; ++i) {
            frame();
        }
        assertSame(game.mainMenu, screen());
    }

    @Test
    public void job6PortalAndBrandLinks() {
        // Entries 3 and 4 are the two links. Each shows a 0x10 warning whose left soft key hands
        // the URL to the host.
        for (int link = 3; link <= 4; ++link) {
            open(link);
            Widget warning = screen();
            assertTrue((warning.flags & 0x10) != 0 && warning.leftCommand != null);
            Host.lastUrl = null;
            key(-6);
            assertEquals(link == 3 ? "http://www.example.com/portal" : "http://www.example.com/brand", Host.lastUrl);
            assertSame(game.mainMenu, screen());
        }
    }

    @Test
    public void job7PauseOnAMenuShowsPressAKey() {
        open(OPTIONS);
        Widget options = screen();
        game.pauseGame();
        frame();
        game.resume();
        frame();
        // A pause and resume on a menu gives state 7. Any key then returns to state 2 on the same
        // screen.
        assertEquals(7, GameCanvas.state);
        key(-7);
        assertEquals(2, GameCanvas.state);
        assertSame(options, screen());
    }

    // * code # on a menu screen: the codes work only after * 0 0 0 # turned the debug mark on
    @Test
    public void job8DebugCodesOnlyWithTheDebugMarkOn() {
        open(1); // Single race: a screen that takes codes
        // Reset first, so an unchanged 0 shows the code was refused.
        CardGameScreen.unlockLevel = 0;
        keys("*11#");
        assertEquals(0, CardGameScreen.unlockLevel);
        keys("*000#");
        keys("*11#"); // unlock all
        assertEquals(6, CardGameScreen.unlockLevel);
    }

    // The exit question from the menu and from clear on the main menu: No goes back, Yes quits; back
    // on the sound question quits too (the last test: after the MIDlet is destroyed no frame is
    // flushed, so the keys go straight to the game)
    @Test
    public void jobZExitQuestionAndQuitting() {
        // The "Z" sorts this test last under NAME_ASCENDING, because it quits the MIDlet.
        open(EXIT);
        Widget question = screen();
        assertSame(game.getExitQuestion(), question);
        assertTrue("titled", GameCanvas.messages[question.titleIndex].length() > 0);
        key(-7);
        assertSame(game.mainMenu, screen());
        key(-8);
        assertSame(question, screen());
        // 14 is the game key of the left soft key (-6, see TrialTest). It goes straight to the
        // widget because no event is flushed after quitting.
        question.handleKey(14);
        assertFalse(Ui.instance.running);
        // Running is set again, so the second way of quitting can be seen.
        Ui.instance.running = true;
        game.setCurrentScreen(game.createStartMenu());
        game.handleKeyInput(13);
        assertFalse(Ui.instance.running);
    }
}
