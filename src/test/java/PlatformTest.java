// The platform layer as the game uses it: the saved record, the key mapping, the licence check.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlatformTest {
    @BeforeClass
    public static void boot() {
        Host.start();
    }

    @Test
    public void savedRecordReadsBackWhenTheGameLoads() {
        Host.clearRecords();
        CardGameScreen canvas = Host.canvas();
        CardGameScreen.bestTimes[2] = 1234;
        CardGameScreen.unlockLevel = 3;
        CardGameScreen.cardScores[7] = 42;
        canvas.saveRecord(0);
        CardGameScreen.bestTimes[2] = 0;
        CardGameScreen.unlockLevel = 0;
        CardGameScreen.cardScores[7] = 0;

        canvas = Host.canvas();
        canvas.update(); // finds the record
        canvas.update(); // loading step 0: readState
        assertEquals(1234, CardGameScreen.bestTimes[2]);
        assertEquals(3, CardGameScreen.unlockLevel);
        assertEquals(42, CardGameScreen.cardScores[7]);
    }

    @Test
    public void hostKeysReachTheGameAsGameKeys() {
        Host.canvas().update(); // loading starts: keys are taken
        int[][] keys = {{'0', 1}, {'5', 6}, {'9', 10}, {'*', 12}, {'#', 11}, {-6, 14}, {-7, 15},
                {-5, 16}, {-1, 17}, {-2, 18}, {-3, 19}, {-4, 20}};
        for (int i = 0; i < keys.length; ++i) {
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
        Host.property("MRC-URL", "http://127.0.0.1:1/mrc?app=racer");
        try {
            CardGameScreen canvas = Host.canvas();
            new Thread() {
                public void run() {
                    Engine.sleep(1500);
                    Host.press(-5); // closes the alert
                }
            }.start();
            for (int i = 0; i < 4 && Ui.instance.running; ++i) {
                canvas.update();
            }
            java.lang.reflect.Field lines = GameCanvas.class.getDeclaredField("alertLines");
            lines.setAccessible(true);
            String[] alert = (String[]) lines.get(null);
            assertTrue(alert != null && String.join(" ", alert).indexOf("connection failed") >= 0);
            assertFalse(Ui.instance.running);
            assertEquals(2, GameCanvas.stepIndex);
        } finally {
            Host.property("EnableMRC", null);
            Host.property("MRC-URL", null);
        }
    }
}
