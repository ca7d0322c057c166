// Static services of the host for the game: screen, time, resources, images, records, network, exit.
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public class Engine {
    public static Graphics getGraphics() {
        return BaseCanvas.current == null ? null : BaseCanvas.current.screen;
    }

    public static int getWidth() {
        return BaseCanvas.current.getWidth();
    }

    public static int getHeight() {
        return BaseCanvas.current.getHeight();
    }

    // Shows what was drawn through getGraphics()
    public static void repaintNow() {
        BaseCanvas.current.flushGraphics();
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static DataReader openResource(String path) {
        InputStream in = Engine.class.getResourceAsStream(path);
        return in == null ? null : new DataReader(in);
    }

    public static Image loadImage(String path) {
        try {
            return new Image(javax.microedition.lcdui.Image.createImage(path));
        } catch (IOException e) {
            return null;
        }
    }

    public static Image createImage(int width, int height) {
        return new Image(javax.microedition.lcdui.Image.createImage(width, height));
    }

    public static String getProperty(String name) {
        return Ui.instance.getAppProperty(name);
    }

    public static String getVersion() {
        return getProperty("MIDlet-Version");
    }

    // Record n of the RecordStore "game" (RMS ids start at 1), or null when there is none
    public static byte[] fetchRecord(int n) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            byte[] data = null;
            if (store.getNumRecords() > n) {
                data = store.getRecord(n + 1);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void commitRecord(int n, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() > n) {
                store.setRecord(n + 1, data, 0, length);
            } else {
                store.addRecord(data, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // The body of an HTTP GET, or null when the connection fails
    public static DataReader openUrl(String url) {
        try {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            return new DataReader(connection.openInputStream());
        } catch (Exception e) {
            return null;
        }
    }

    public static void launchUrl(String url) {
        try {
            Ui.instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public static void quit() {
        Ui.instance.quit();
    }

    public static void exit() {
        Ui.instance.quit();
    }
}
