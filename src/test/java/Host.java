// Test fixture: boots MicroEmulator's device headless (no display, records in memory) with the
// properties of src/main/resources/game.jad, so lcdui Images, Display, RecordStores and keys work.
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

public class Host extends Common {
    private static Host host;
    // the last URL the game handed to the host (MIDlet.platformRequest)
    public static String lastUrl;

    private Host(EmulatorContext context) {
        super(context);
    }

    // Boots the device once (240 x 320) and creates the MIDlet, Ui.instance (not started)
    public static synchronized void start() {
        // The device and the MIDlet are booted only once per JVM. Every later call only rereads
        // the descriptor and creates a new Ui.
        if (host == null) {
            EmulatorContext context = new EmulatorContext() {
                private DisplayComponent displayComponent = new NoUiDisplayComponent();
                private InputMethod inputMethod = new J2SEInputMethod();
                private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
                // Records the URL and returns false, so a test can read Host.lastUrl right after
                // the key that opened the link.
                public boolean platformRequest(String url) { lastUrl = url; return false; }
            };
            host = new Host(context);
            List params = new ArrayList();
            params.add("--quiet");
            params.add("--rms");
            params.add("memory");
            params.add("--resizableDevice");
            params.add("240");
            params.add("320");
            // Records are kept in memory only, so nothing saved by one run is seen by the next
            // JVM.
            host.initParams(params, null, J2SEDevice.class);
            host.initMIDlet(false);
        }
        try {
            // A fresh descriptor on every start drops the values set through property() by an
            // earlier test class. The path is relative, so tests must run from the project root.
            host.jad = new JadProperties();
            host.jad.read(new FileInputStream("src/main/resources/game.jad"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        new Ui();
    }

    // Sets (value null: removes) a descriptor property read through Engine.getProperty
    public static void property(String name, String value) {
        if (value == null) {
            // Attributes keys are Attributes.Name objects, so removing by a plain String would
            // match nothing. putValue wraps the name itself.
            host.jad.getMainAttributes().remove(new java.util.jar.Attributes.Name(name));
        } else {
            host.jad.getMainAttributes().putValue(name, value);
        }
    }

    // Creates a new MIDlet and the game's canvas as Ui.startApp does and shows it, without the loop
    // thread: the test calls update() / paint() itself. Restarts GameCanvas at loading step 0.
    public static CardGameScreen canvas() {
        // These fields are static and outlive the previous canvas in the same JVM. Without the
        // reset, loading would resume where the last test left it.
        GameCanvas.state = 0;
        GameCanvas.stepIndex = 0;
        new Ui();
        // No loop thread runs this flag, but quitting clears it. Tests read it to see whether the
        // game quit.
        Ui.instance.running = true;
        Ui.instance.canvas = new CardGameScreen();
        Display.getDisplay(Ui.instance).setCurrent(Ui.instance.canvas);
        // setCurrent is handled on the event queue, so the canvas is shown before the first
        // update() the test makes.
        sync();
        return (CardGameScreen) Ui.instance.canvas;
    }

    // Calls update() and paint() until the loading is over (state 2: the menus) or maxMillis have
    // passed (the splash screens alone take about 9 s)
    public static void load(GameCanvas canvas, int maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (GameCanvas.state < 2 && System.currentTimeMillis() < end) {
            canvas.update();
            canvas.paint();
            // Lets the clock move, so the time-based splash screens advance without a busy spin.
            Engine.sleep(5);
        }
    }

    // Sends a host key code (e.g. -5 FIRE, -6/-7 soft keys, -8 clear, '0'..'9', '*', '#') through
    // the emulator's display to the current canvas, and waits until it is handled
    public static void press(int keyCode) {
        // Goes through the emulator's display access, so the key is mapped to a game key as it
        // would be on the phone.
        MIDletBridge.getMIDletAccess(Ui.instance).getDisplayAccess().keyPressed(keyCode);
        sync();
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess(Ui.instance).getDisplayAccess().keyReleased(keyCode);
        sync();
    }

    // A host key pressed and let go, then one frame of the game loop
    public static void key(GameCanvas game, int keyCode) {
        press(keyCode);
        release(keyCode);
        game.update();
        game.paint();
    }

    // Deletes the saved records
    public static void clearRecords() {
        try {
            // The store is missing on a first run. That failure and any other are ignored.
            RecordStore.deleteRecordStore("game");
        } catch (Exception e) {
        }
    }

    // Waits until the display's event queue has handled what was sent before
    private static void sync() {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        // The lock is taken before queueing, so the runnable's notifyAll can only come once wait()
        // has released it. The wake-up is never missed.
        synchronized (done) {
            Display.getDisplay(Ui.instance).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            try {
                if (!ran[0]) {
                    // If the queue never runs the runnable, for example after the MIDlet is
                    // destroyed, this returns after 2 s instead of hanging.
                    done.wait(2000);
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
