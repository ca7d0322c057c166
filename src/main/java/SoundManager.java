// Sounds stored in /l after the images, played (looped) through MIDP Players; silent without a sound device.
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds the game's sounds as parallel arrays of content types and raw data, read from a
 * count-prefixed table, and plays at most one at a time. play always stops the current player
 * first, then builds a new looping Player from the stored bytes.
 */
public class SoundManager {
    private static String[] types = new String[0];
    private static byte[][] sounds = new byte[0][];
    private static Player player;

    public static void load(DataReader reader) {
        int count = reader.readShort();
        types = new String[count];
        sounds = new byte[count][];
        for (int i = 0; i < count; ++i) {
            types[i] = reader.readString();
            sounds[i] = new byte[reader.readInt()];
            reader.readFully(sounds[i]);
        }
    }

    public static void play(int id) {
        // Stopping before the checks means a bad id or sound switched off still silences the
        // previous sound.
        stop();
        // sound is switched off in the options (setting 1)
        if (id < 0 || id >= sounds.length || !GameCanvas.isFlagSet((byte) 1)) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), types[id]);
            // A loop count of -1 repeats the sound until stop is called.
            player.setLoopCount(-1);
            player.start();
        } catch (Throwable e) {
            // Any failure while creating or starting closes the half-built player and leaves the
            // field null.
            stop();
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }
}
