// Static services of the host for the game: screen, time, resources, images, records, network, exit.
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * Gives the game static access to the host through the canvas last built (BaseCanvas.current), the
 * MIDlet (Ui.instance) and MIDP services. Drawing, screen size and flushing act on that one
 * canvas; getGraphics returns null until a canvas exists, while getWidth, getHeight and repaintNow
 * need one. Saved data lives in the RecordStore "game", which each record call opens (creating it
 * if absent) and closes again in finally. Loading and network helpers report failure by returning
 * null rather than throwing.
 */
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
        // Pushes the off-screen buffer of the GameCanvas to the display; until this call nothing
        // drawn this frame is visible.
        BaseCanvas.current.flushGraphics();
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * An interrupted sleep simply ends early; callers get no signal of it.
     */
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
        // A missing resource gives a null stream, so the caller gets null instead of a reader.
        InputStream in = Engine.class.getResourceAsStream(path);
        return in == null ? null : new DataReader(in);
    }

    public static Image loadImage(String path) {
        try {
            // A failed load of a bad or missing image returns null, so callers must check before
            // drawing.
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
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("game", true);
            byte[] data = null;
            // Game record n is RMS id n + 1; with one stored record, n = 0 passes (1 > 0) and
            // reads id 1, while an empty store gives null.
            if (store.getNumRecords() > n) {
                data = store.getRecord(n + 1);
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public static void commitRecord(int n, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("game", true);
            // Record n is overwritten only when it already exists; otherwise the data is appended
            // as a new record.
            if (store.getNumRecords() > n) {
                store.setRecord(n + 1, data, 0, length);
            } else {
                store.addRecord(data, 0, length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // The body of an HTTP GET, or null when the connection fails; closing the reader closes the connection
    public static DataReader openUrl(String url) {
        HttpConnection connection = null;
        try {
            final HttpConnection open = connection = (HttpConnection) Connector.open(url);
            final InputStream in = open.openInputStream();
            // The wrapper forwards each byte read and ties the connection's lifetime to the
            // reader, so one close releases both.
            return new DataReader(new InputStream() {
                public int read() throws IOException {
                    return in.read();
                }

                public void close() throws IOException {
                    in.close();
                    open.close();
                }
            });
        } catch (Exception e) {
            // When opening the stream fails after the connection was made, the connection is
            // closed here so it is not left open.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException closing) {
            }
            return null;
        }
    }

    public static void launchUrl(String url) {
        try {
            // A refused or unsupported platform request is ignored.
            Ui.instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public static void quit() {
        Ui.instance.quit();
    }
}
