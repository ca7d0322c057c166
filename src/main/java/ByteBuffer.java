// Reads and writes the saved record (big-endian) inside a byte array, from a start offset.
public class ByteBuffer {
    private byte[] data;
    private int pos;

    /**
     * Later reads and writes start at off and move pos forward one byte each; len is not kept, so
     * only the array's own bounds limit access.
     */
    public void wrap(byte[] b, int off, int len) {
        this.data = b;
        this.pos = off;
    }

    public int position() {
        return this.pos;
    }

    public byte readByte() {
        return this.data[this.pos++];
    }

    public short readShort() {
        // The & 255 masks stop a negative byte from sign-extending: bytes 0xFF, 0xFE give 0xFFFE,
        // and the cast to short turns that into -2.
        int high = readByte() & 255;
        return (short) (high << 8 | readByte() & 255);
    }

    public void readBytes(byte[] b, int off, int len) {
        for (int i = 0; i < len; ++i) {
            b[off + i] = readByte();
        }
    }

    public void writeByte(int value) {
        this.data[this.pos++] = (byte) value;
    }

    public void writeShort(int value) {
        // High byte first; writeByte keeps only the low eight bits, so 0x1234 writes 0x12 then
        // 0x34.
        writeByte(value >> 8);
        writeByte(value);
    }

    public void writeBytes(byte[] b, int off, int len) {
        for (int i = 0; i < len; ++i) {
            writeByte(b[off + i]);
        }
    }
}
