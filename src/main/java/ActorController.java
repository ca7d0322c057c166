/**
 * Wraps a Sprite with per-actor state: size, palette mode, sequence layer and flip phase. An actor
 * is built from a size, or by readState, which decodes a fixed run of fields from a DataReader and
 * then builds its sprite. buildSprite reads the size, mode, phase and layer fields, so they must
 * be set before it runs. Each frame, callers can move the sprite with setDelta and applyDelta, and
 * advance its animation with tick.
 */
public final class ActorController {
    protected short actionFlags;
    private byte flags;
    private short size;
    private int layer;
    private byte mode;
    private int frameCounter = 0;
    private int deltaX;
    private int deltaY;
    public Sprite sprite;
    public boolean finished;
    public int spare;
    /**
     * Both constructors increment this, so it counts constructions across all instances.
     */
    private static int instanceCount;
    private byte phase = 0;

    public ActorController() {
        instanceCount++;
        this.deltaX = 0;
        this.deltaY = 0;
        this.spare = 0;
        this.finished = false;
    }

    public ActorController(short size) {
        instanceCount++;
        this.size = size;
        this.flags = 0;
        this.mode = 0;
        this.layer = 0;
        this.actionFlags = 0;
        this.deltaX = 0;
        this.deltaY = 0;
        this.spare = 0;
        this.sprite = this.buildSprite();
        this.finished = false;
    }

    public final void readState(DataReader in) {
        // This int and the short read later are discarded, but reading them keeps the reader
        // aligned with the record layout.
        in.readInt();
        this.size = (short) in.readInt();
        short x = in.readShort();
        short y = in.readShort();
        this.flags = (byte) in.readInt();
        this.mode = (byte) in.readInt();
        this.layer = (byte) in.readInt();
        in.readShort();
        this.actionFlags = in.readShort();
        // The sprite is enabled when this byte is zero.
        boolean enabled = in.readByte() == 0;
        short ref = in.readShort();
        byte type = in.readByte();

        this.finished = false;

        // Unsupported type: reset to defaults and mark as finished
        if (type > 3) {
            this.size = 2;
            this.flags = 0;
            this.mode = 0;
            this.layer = 0;
            this.actionFlags = 0;
            this.finished = true;
            // Returning here skips buildSprite, so sprite keeps whatever value it already had.
            return;
        }

        // A nonzero ref replaces y, and spare keeps the difference. For example, y=120 and ref=100
        // give spare 20 and y 100.
        if (ref != 0) {
            this.spare = y - ref;
            y = ref;
        }

        // Bit 0 of flags sets phase, which buildSprite copies into sprite.flipped, so this must
        // run before it.
        this.phase = (this.flags & 1) == 0 ? (byte) 0 : (byte) 1;
        this.sprite = this.buildSprite();
        this.setPosition(x, y);
        this.sprite.setEnabled(enabled);
    }

    private Sprite buildSprite() {
        Sprite.acquire(this.size);

        Sprite sprite;
        (sprite = new Sprite(this.size)).paletteOffset = this.mode;
        sprite.flipped = this.phase;

        if (sprite.getFrameCount() > 0) {
            sprite.frameBit = 0;
        }

        // A negative layer is clamped to 0 and stored back, so the field matches the sequence that
        // is selected.
        if (this.layer < 0) {
            this.layer = 0;
        }

        sprite.setSequence(this.layer);
        sprite.advance();
        sprite.setEnabled(true);
        return sprite;
    }

    public final void applyFlags() {
        Sprite.release(this.sprite.sourceIndex);
    }

    public final void setPosition(int x, int y) {
        this.sprite.offsetX = x;
        this.sprite.offsetY = y;
    }

    public final void setEnabled(boolean enabled) {
        this.sprite.setEnabled(enabled);
    }

    public final boolean isFree(int index) {
        return this.sprite.isEnabled() && this.sprite.sequenceIndex < 1;
    }

    public final void setDelta(int deltaX, int deltaY) {
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    public final void applyDelta() {
        this.sprite.offsetX += this.deltaX;
        this.sprite.offsetY += this.deltaY;
    }

    public final void tick() {
        // When bit 0x10 is set, frameCounter counts down on each tick and the sprite is disabled
        // once it drops below zero. Starting from 0, the first such tick disables it.
        if (this.actionFlags != 0 && (this.actionFlags & 0x10) != 0) {
            if (--this.frameCounter < 0) {
                this.sprite.setEnabled(false);
            }
        }

        this.sprite.advance();
    }

    public final void setLayer(int layer) {
        this.sprite.setSequence(layer);
        this.sprite.advance();
        this.layer = layer;
    }

    public final void placeSprite(int index, int layer) {
        this.sprite.paint(index, layer);
    }
}
