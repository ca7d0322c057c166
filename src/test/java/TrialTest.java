import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// The demo build and the debug codes, through CardGameScreen as the MIDlet creates it
// (the licence check is in PlatformTest).
public class TrialTest {
    static CardGameScreen game;
    @Rule
    public Timeout perTest = Timeout.seconds(60);

    @BeforeClass
    public static void boot() {
        Host.start();
    }

    static void key(int code) {
        Host.key(game, code);
    }

    static void keys(String typed) {
        for (int i = 0; i < typed.length(); ++i) {
            key(typed.charAt(i));
        }
    }

    // A first start up to the sound question
    static void firstStart() {
        Host.clearRecords();
        game = Host.canvas();
        Host.load(game, 20000);
        if ((game.currentScreen.flags & 0x1000) != 0) {
            key(-5);
        }
        assertTrue((game.currentScreen.flags & 0x2000) != 0);
    }

    @Test
    public void demoBuildAnswersPlayWithTheDemoMessage() {
        Host.property("DemoMode", "ON");
        try {
            firstStart();
            assertTrue(GameCanvas.demoMode);
            key(-6); // sound on: the demo's greeting comes before the main menu
            assertEquals(41, game.currentScreen.titleIndex);
            key(-6);
            assertSame(game.mainMenu, game.currentScreen);
            key(-5); // Career
            assertEquals(41, game.currentScreen.titleIndex);
            Label line = (Label)game.currentScreen.items.elementAt(0);
            assertTrue(GameCanvas.messages[43].startsWith((String)line.payload));
        } finally {
            Host.property("DemoMode", null);
        }
    }

    @Test
    public void debugCodesReachTheMenusOnlyWithTheDebugMarkOn() {
        firstStart();
        key(-6);
        key(-2);
        key(-5); // Single race: a screen that takes codes
        CardGameScreen.unlockLevel = 0;
        keys("*11#");
        assertEquals(0, CardGameScreen.unlockLevel);
        keys("*000#");
        keys("*11#"); // unlock all
        assertEquals(6, CardGameScreen.unlockLevel);
    }
}
