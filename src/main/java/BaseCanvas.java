// The lcdui GameCanvas under GameCanvas: the game draws into its off-screen buffer (Engine.getGraphics)
// and flushes it; the host's keys and show/hide reach the MIDlet (Ui) from here.
public abstract class BaseCanvas extends javax.microedition.lcdui.game.GameCanvas {
    static BaseCanvas current;
    Graphics screen;

    protected BaseCanvas() {
        super(false);
        setFullScreenMode(true);
        this.screen = new Graphics(getGraphics());
        current = this;
    }

    protected void keyPressed(int keyCode) {
        Ui.keyPressed(keyCode, getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Ui.keyReleased(keyCode, getGameAction(keyCode));
    }

    protected void hideNotify() {
        Ui.instance.hidden();
    }

    protected void showNotify() {
        Ui.instance.shown();
    }
}
