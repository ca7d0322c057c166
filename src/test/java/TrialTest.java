import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// The builds and the phone, through CardGameScreen as the MIDlet creates it: the host's keys as game
// keys, the licence check and the demo build (the debug codes are in MenuTest).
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

    @Test
    public void hostKeysReachTheGameAsGameKeys() {
        // Keys are only taken once loading has started.
        Host.canvas().update(); // loading starts: keys are taken
        // Host key and expected game key: digits 0..9 give 1..10, '#' gives 11, '*' gives 12, the
        // soft keys 14 and 15, FIRE 16, and up, down, left, right 17..20.
        int[][] keys = {{'0', 1}, {'5', 6}, {'9', 10}, {'*', 12}, {'#', 11}, {-6, 14}, {-7, 15},
                {-5, 16}, {-1, 17}, {-2, 18}, {-3, 19}, {-4, 20}};
        for (int i = 0; i < keys.length; ++i) {
            // Cleared first, so each check sees only the key just sent.
            GameCanvas.pendingKey = 0;
            Host.press(keys[i][0]);
            Host.release(keys[i][0]);
            assertEquals("host key " + keys[i][0], keys[i][1], GameCanvas.pendingKey);
        }
        Host.press(-8); // clear: quits while loading
        assertFalse(Ui.instance.running);
    }

    @Test
    public void licenceCheckWithoutServerQuits() throws Exception {
        Host.property("EnableMRC", "ON");
        // Nothing listens on this local port, so the connection fails.
        Host.property("MRC-URL", "http://127.0.0.1:1/mrc?app=racer");
        try {
            game = Host.canvas();
            // FIRE comes from a second thread after 1.5 s, while the test thread is inside
            // update().
            new Thread() {
                public void run() {
                    Engine.sleep(1500);
                    Host.press(-5); // closes the alert
                }
            }.start();
            // At most 4 updates, stopping as soon as the game quits.
            for (int i = 0; i < 4 && Ui.instance.running; ++i) {
                game.update();
            }
            java.lang.reflect.Field lines = GameCanvas.class.getDeclaredField("alertLines");
            lines.setAccessible(true);
            String[] alert = (String[]) lines.get(null);
            assertTrue(alert != null && String.join(" ", alert).indexOf("connection failed") >= 0);
            assertFalse(Ui.instance.running);
            assertEquals(2, GameCanvas.stepIndex);
        } finally {
            // canvas() does not reread the descriptor, so without this the later starts in this
            // class would run the check too.
            Host.property("EnableMRC", null);
            Host.property("MRC-URL", null);
        }
    }

    @Test
    public void demoBuildAnswersPlayWithTheDemoMessage() {
        Host.property("DemoMode", "ON");
        try {
            Host.clearRecords();
            game = Host.canvas();
            Host.load(game, 20000);
            if ((game.currentScreen.flags & 0x1000) != 0) {
                key(-5);
            }
            assertTrue(GameCanvas.demoMode);
            key(-6); // sound on: the demo's greeting comes before the main menu
            // Title 41 is the demo message. It comes both after the sound question and for Career.
            assertEquals(41, game.currentScreen.titleIndex);
            key(-6);
            assertSame(game.mainMenu, game.currentScreen);
            key(-5); // Career
            assertEquals(41, game.currentScreen.titleIndex);
            Label line = (Label)game.currentScreen.items.elementAt(0);
            assertTrue(GameCanvas.messages[43].startsWith((String)line.payload));
        } finally {
            // demoMode is static: the starts after this one in the same JVM are no demo
            Host.property("DemoMode", "OFF");
        }
    }
}
