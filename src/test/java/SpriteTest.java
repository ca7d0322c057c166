// Sprite rules the track objects rest on, on a sprite file of the form GameCanvas.loadSprites reads:
// a part whose region index carries the mirror bit, and the movement of a flipped sprite.
// A class of its own: it replaces the sprites that /spr loads.
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class SpriteTest {
    @Test
    public void mirroredPartLoadsAndAFlippedSpriteMirrorsOnlyItsSidewaysMoves() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // region table: one region, one group of image 0: x, y, width, height
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(1);
        out.writeByte(0);
        out.write(new byte[] {0, 0, 8, 4});
        // one unpacked frame: mode, bounds, one part (dx 2, dy 1, region 0 with the mirror bit)
        out.writeShort(0);
        out.writeShort(0);
        // Eight zero bytes for the frame bounds.
        out.writeLong(0);
        out.writeShort(1);
        out.writeShort(1);
        // The 0x80 byte is region 0 with the mirror bit set.
        out.write(new byte[] {0, 0, 0, 8, 4, 2, 1, (byte) 0x80, 0});
        // one moving sequence (type 0), looped, one step: delay 1, dx 3, dy 5, frame 0
        out.writeShort(1);
        out.writeShort(1);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(3);
        out.writeShort(5);
        out.writeShort(0);
        DataReader reader = new DataReader(new ByteArrayInputStream(bytes.toByteArray()));

        // Image slots come before the region table, and instance slots before the sprite goes into
        // instances.
        Sprite.allocateImages(1);
        Sprite.readRegionTable(reader);
        Sprite.allocateInstances(1);
        Sprite sprite = new Sprite();
        sprite.readFrames(reader);
        Sprite.instances[0] = sprite;
        Sprite.acquire(0);
        Sprite.release(0);

        // Flipped mirrors only x: the step's dx 3 becomes -3, while dy 5 stays as it is.
        sprite.flipped = 1;
        sprite.setSequence(0);
        sprite.advance();
        assertEquals(-3, sprite.offsetX);
        assertEquals(5, sprite.offsetY);
    }
}
