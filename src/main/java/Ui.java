// The MIDlet: shows CardGameScreen, runs the game loop (update, paint, flush) and hands the host's
// keys, pause and resume to the game.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Ui extends MIDlet implements Runnable {
    public static Ui instance;
    // set by GameCanvas while its "press a key" screen after a pause is up
    public static boolean pauseShown;
    // the canvas is hidden (hideNotify) / the host paused the MIDlet (pauseApp)
    public boolean pausedFlag;
    public boolean suspendedFlag;
    // the game key held down, 0 for none
    static int heldKey;
    GameCanvas canvas;
    boolean running;

    public Ui() {
        instance = this;
    }

    protected void startApp() {
        // startApp also runs after pauseApp; the canvas is null only on the first call.
        if (this.canvas == null) {
            this.canvas = new CardGameScreen();
            Display.getDisplay(this).setCurrent(this.canvas);
            this.running = true;
            new Thread(this).start();
        } else if (this.suspendedFlag) {
            this.suspendedFlag = false;
            this.canvas.resume();
        }
    }

    protected void pauseApp() {
        this.suspendedFlag = true;
        this.canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        this.running = false;
        SoundManager.stop();
    }

    void hidden() {
        // The guard keeps a second hideNotify from pausing twice.
        if (!this.pausedFlag) {
            this.pausedFlag = true;
            this.canvas.pauseGame();
        }
    }

    void shown() {
        if (this.pausedFlag) {
            this.pausedFlag = false;
            this.canvas.resume();
        }
    }

    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void run() {
        while (this.running) {
            this.canvas.update();
            this.canvas.paint();
            Engine.repaintNow();
            // While paused the loop still updates and paints, but at most about ten times a
            // second.
            if (this.pausedFlag || this.suspendedFlag) {
                Engine.sleep(100);
            }
            // The yield lets the event thread deliver keys between frames.
            Thread.yield();
        }
    }

    // Host key code -> game key; 0 for a key the game does not use
    static int gameKey(int code, int action) {
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            // KEY_NUM0..KEY_NUM9 become 1..10: KEY_NUM5 gives 6. Digits return before the action
            // check, so keypad 2 stays 3 even where the host maps it to UP.
            return code - Canvas.KEY_NUM0 + 1;
        }
        switch (code) {
            case Canvas.KEY_STAR:
                return 12;
            case Canvas.KEY_POUND:
                return 11;
            case -6:
                return 14;
            case -7:
                // 15 is the key GameScreen.keyPressed takes as a pause request.
                return 15;
            case -8:
            case 8:
                return 13;
        }
        switch (action) {
            case Canvas.FIRE:
                return 16;
            case Canvas.UP:
                return 17;
            case Canvas.DOWN:
                return 18;
            case Canvas.LEFT:
                return 19;
            case Canvas.RIGHT:
                return 20;
        }
        return 0;
    }

    static void keyPressed(int code, int action) {
        int key = gameKey(code, action);
        if (key != 0) {
            // Only the last pressed key is remembered.
            heldKey = key;
            GameCanvas.instance.handleKeyInput(key);
        }
    }

    static void keyReleased(int code, int action) {
        int key = gameKey(code, action);
        if (key != 0) {
            // Releasing any other key leaves heldKey as it is.
            if (key == heldKey) {
                heldKey = 0;
            }
            GameCanvas.forwardKey(key);
        }
    }

    // Forgets keys pressed while the game was loading
    public static void reset() {
        heldKey = 0;
        GameCanvas.pendingKey = 0;
    }

    // Lets go of the held key before a race is loaded
    public static void release() {
        if (heldKey != 0) {
            // Sent as a release, so the race does not start with the key held.
            GameCanvas.forwardKey(heldKey);
            heldKey = 0;
        }
    }
}
