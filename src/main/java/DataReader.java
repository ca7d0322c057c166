// Big-endian reader over a resource or connection stream; no checked exception reaches the caller.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataReader {
    private DataInputStream in;
    private boolean ended;
    private InputStream source;
    // the byte atEnd() read ahead, -2 none
    private int ahead = -2;

    public DataReader(InputStream stream) {
        this.source = stream;
        // The wrapper hands out the byte atEnd() peeked before reading source again, so the peek
        // loses no data; -2 can mark "none" because read() gives only -1 or 0..255.
        this.in = new DataInputStream(new InputStream() {
            public int read() throws IOException {
                int value = ahead;
                ahead = -2;
                return value != -2 ? value : source.read();
            }
        });
    }

    // -1 at the end of the data (then atEnd() is true)
    public byte readByte() {
        try {
            int value = this.in.read();
            if (value < 0) {
                this.ended = true;
                return -1;
            }
            // After the cast the data byte 0xFF also comes back as -1, so a caller tells the end
            // apart only through atEnd().
            return (byte) value;
        } catch (IOException e) {
            this.ended = true;
            return -1;
        }
    }

    public int readUnsignedByte() {
        return readByte() & 255;
    }

    public short readShort() {
        try {
            // A stream with too few bytes makes DataInputStream throw EOFException; the result is
            // then 0 and ended is set, as in readInt and readLong.
            return this.in.readShort();
        } catch (IOException e) {
            this.ended = true;
            return 0;
        }
    }

    public int readUnsignedShort() {
        return readShort() & 65535;
    }

    public int readInt() {
        try {
            return this.in.readInt();
        } catch (IOException e) {
            this.ended = true;
            return 0;
        }
    }

    public long readLong() {
        try {
            return this.in.readLong();
        } catch (IOException e) {
            this.ended = true;
            return 0;
        }
    }

    public void readFully(byte[] b) {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) {
        try {
            // On a failure the array may be left partly filled, with only ended recording it.
            this.in.readFully(b, off, len);
        } catch (IOException e) {
            this.ended = true;
        }
    }

    public String readString() {
        try {
            return this.in.readUTF();
        } catch (IOException e) {
            this.ended = true;
            return "";
        }
    }

    public boolean atEnd() {
        if (!this.ended) {
            try {
                if (this.ahead == -2) {
                    // Peeks one byte straight from source and keeps it in ahead for the next read
                    // through in; once ended is set it stays set and no more peeks happen.
                    this.ahead = this.source.read();
                }
                this.ended = this.ahead < 0;
            } catch (IOException e) {
                this.ended = true;
            }
        }
        return this.ended;
    }

    public void close() {
        try {
            this.source.close();
        } catch (IOException e) {
        }
    }
}
