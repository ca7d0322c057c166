/**
 * Draws and animates sprites built from parts, each cut as a rectangle from a shared image, and
 * keeps those images loaded only while an acquired sprite uses them. allocateImages must come
 * before readRegionTable, which fills the static region table. readFrames then reads frames and
 * sequences and takes part sizes from that table. Each tick, advance steps the current sequence,
 * changing frameIndex and the offsets, and paint draws that frame's parts. acquire and release
 * count image use through adjustUse, and unloadUnused frees and loads images to match those
 * counts.
 */
public final class Sprite {
	// Five bytes per region: x, y, width, height, image index.
	private static byte[] regionTable;
	/**
	 * Per frame: byte 0 holds the mode in its low two bits, bytes 1 to 4 are minX, minY, maxX,
	 * maxY, then four bytes per part.
	 */
	private byte[][] frameData;
	public int sourceIndex;
	private short[] bounds;
	/**
	 * Per sequence: type, loop limit, end flags, then steps of delay and frame (type 4) or delay,
	 * dx, dy, frame.
	 */
	private short[][] sequences;
	/**
	 * Per frame, optional part masks; frameBit picks one, and bit n shows part n. Frames without
	 * masks stay null.
	 */
	private long[][] frameFlags;
	public int offsetX;
	public int offsetY;
	private boolean enabled;
	public byte frameBit;
	public byte paletteOffset;
	public byte flipped;
	private short frameIndex;
	public short sequenceIndex;
	private short sequencePos;
	private short delay;
	private short loopCount;
	static Sprite[] instances;
	/**
	 * Only 0 or 1, because acquire raises it from 0 alone, so repeated acquires need a single
	 * release.
	 */
	private static int[] refCounts;
	private static Image[] imageCache;
	private static byte[] imageSpan;
	/**
	 * Set for every image a region names; unloadUnused only touches these.
	 */
	private static boolean[] imageUsed;
	/**
	 * One count per part naming the image, summed over acquired sprites.
	 */
	private static int[] imageUseCounts;

	public Sprite() {
		enabled = true;
		frameBit = -1;
		paletteOffset = 0;
		flipped = 0;
		frameIndex = 0;
		sequenceIndex = -1;
		sequencePos = -1;
	}

	/**
	 * Copies the stored instance's state; the arrays are shared by reference, so both use the same
	 * frames and sequences. An empty slot leaves the defaults.
	 */
	public Sprite(int index) {
		Sprite src = instances[index];
		Sprite dst = this;
		enabled = true;
		frameBit = -1;
		paletteOffset = 0;
		flipped = 0;
		frameIndex = 0;
		sequenceIndex = -1;
		sequencePos = -1;
		if (src != null) {
			dst.sourceIndex = src.sourceIndex;
			dst.frameFlags = src.frameFlags;
			dst.sequences = src.sequences;
			dst.frameData = src.frameData;
			dst.bounds = src.bounds;
			dst.offsetX = src.offsetX;
			dst.offsetY = src.offsetY;
			dst.enabled = src.enabled;
			dst.frameBit = src.frameBit;
			dst.paletteOffset = src.paletteOffset;
			dst.flipped = src.flipped;
			dst.frameIndex = src.frameIndex;
			dst.sequenceIndex = src.sequenceIndex;
			dst.sequencePos = src.sequencePos;
			dst.delay = src.delay;
			dst.loopCount = src.loopCount;
		}
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void paint(int x, int y) {
		if (!enabled || frameIndex == -1) {
			return;
		}
		int baseX = x + offsetX;
		int baseY = y + offsetY;
		int extra = 0;
		byte[] frame;
		int mode = (frame = frameData[frameIndex])[0] & 0x3;
		// -1 draws every part; with a mask, the arithmetic shift below moves its bits down one per
		// part, so part n is drawn when bit n is set.
		long bits = -1L;
		if (frameBit >= 0 && frameFlags != null && frameFlags[frameIndex] != null
				&& frameBit < frameFlags[frameIndex].length) {
			bits = frameFlags[frameIndex][frameBit];
		}
		Graphics graphics = Engine.getGraphics();
		int pos = 5;
		// Each part is four bytes: dx, dy and a 16-bit region index whose top bit mirrors it.
		while (pos < frame.length) {
			if ((bits & 1L) != 0L) {
				int dx = frame[pos++];
				byte dy = frame[pos++];
				int index = (frame[pos++] & 255) << 8 | frame[pos++] & 255;
				int flip = 0;
				// Whole-sprite mirroring applies only in mode 2; a part's own top bit then toggles
				// it.
				if (mode == 2 && flipped == 1) {
					flip = 2;
				}
				int flipBit;
				if ((flipBit = (index & 0x8000) != 0 ? 1 : 0) != 0) {
					index &= 0x7fff;
					flip = flip == 2 ? 0 : 2;
				}
				int spritePos = index * 5;
				int srcX = regionTable[spritePos++] & 255;
				int srcY = regionTable[spritePos++] & 255;
				int w = regionTable[spritePos++] & 255;
				int h = regionTable[spritePos++] & 255;
				int regionIndex = regionTable[spritePos] & 255;
				byte span = imageSpan[regionIndex];
				// Picks a variant stored after the base image when the span holds that many,
				// otherwise the base image.
				byte offset = paletteOffset < (span & 127) ? paletteOffset : (byte) 0;
				Object unused = null;
				Image image = imageCache[regionIndex + offset];
				// The position is mirrored exactly when the sprite-level flip applies, whatever
				// the part's own bit: dx 3 with w 10 gives -13.
				if (flip == 2 && flipBit == 0 || flip == 0 && flipBit != 0) {
					dx = -dx - w;
				}
				graphics.drawRegion(image, srcX, srcY, w, h, flip, dx + baseX, dy + baseY, 20);
			} else {
				pos += 4;
			}
			bits >>= 1;
		}
	}

	/**
	 * Call once per tick. A step with delay d stays for d + 1 calls, and a delay of 0 is passed
	 * over in the same call. setSequence leaves delay 0, so the first call loads the first step.
	 */
	public final void advance() {
		if (sequenceIndex == -1 || sequencePos == -1) {
			return;
		}
		short[] seq;
		if ((seq = sequences[sequenceIndex]) == null) {
			return;
		}
		while (--delay == -1) {
			// Past the last step a loop is counted; once a positive limit is reached, it stops and
			// runs the first set end flag (bit 0 next sequence, bit 1 hide, bit 2 sequence 0, bit
			// 3 sequence 1).
			if (sequencePos == seq.length) {
				if (++loopCount >= seq[1] && seq[1] > 0) {
					sequencePos = -1;
					if ((seq[2] & 1) > 0) {
						setSequence(sequenceIndex + 1);
						return;
					}
					if ((seq[2] & 2) > 0) {
						enabled = false;
						return;
					}
					if ((seq[2] & 4) > 0) {
						setSequence(0);
						return;
					}
					if ((seq[2] & 8) > 0) {
						setSequence(1);
					}
					return;
				}
				// Delay 0 makes the next loop test hit -1, so the first step loads at once.
				sequencePos = 3;
				delay = 0;
				continue;
			}
			delay = seq[sequencePos++];
			if (seq[0] != 4) {
				sequencePos++;
				int ignoredX = 0;
				sequencePos++;
				int ignoredY = 0;
			}
			frameIndex = seq[sequencePos++];
		}
		// Moves the sprite by the current step's dx, dy on every call while the step lasts,
		// mirrored when flipped.
		if (seq[0] != 4) {
			int dx = seq[sequencePos - 3];
			int dy = seq[sequencePos - 2];
			if (flipped == 1) {
				dx = -dx;
			}
			offsetX += dx;
			offsetY += dy;
		}
	}

	/**
	 * The frame stays as it is until the next advance.
	 */
	public final void setSequence(int sequence) {
		sequenceIndex = (short) sequence;
		sequencePos = 3;
		delay = 0;
		loopCount = 0;
	}

	public final int getFrameCount() {
		if (frameFlags == null) {
			return 0;
		}
		return frameFlags.length;
	}

	public final int getSequenceCount() {
		return sequences.length;
	}

	/**
	 * Bounds come from the frame header; when flipped the x range is mirrored, so -4..12 becomes
	 * -12..4.
	 */
	public final int getMinX() {
		if (frameIndex >= 0 && frameIndex < frameData.length) {
			if (flipped != 0) {
				return -frameData[frameIndex][3];
			}
			return frameData[frameIndex][1];
		}
		return 0;
	}

	public final int getMinY() {
		if (frameIndex >= 0 && frameIndex < frameData.length) {
			return frameData[frameIndex][2];
		}
		return 0;
	}

	public final int getMaxX() {
		if (frameIndex >= 0 && frameIndex < frameData.length) {
			if (flipped != 0) {
				return -frameData[frameIndex][1];
			}
			return frameData[frameIndex][3];
		}
		return 0;
	}

	public final int getMaxY() {
		if (frameIndex >= 0 && frameIndex < frameData.length) {
			return frameData[frameIndex][4];
		}
		return 0;
	}

	/**
	 * Inclusive box test at the given positions plus offsets; boxes that share only an edge count
	 * as overlapping.
	 */
	public static boolean overlaps(Sprite s1, int x1, int y1, Sprite s2, int x2, int y2) {
		int minX1 = x1 + s1.offsetX + s1.getMinX();
		int maxX1 = x1 + s1.offsetX + s1.getMaxX();
		int minY1 = y1 + s1.offsetY + s1.getMinY();
		int maxY1 = y1 + s1.offsetY + s1.getMaxY();
		int minX2 = x2 + s2.offsetX + s2.getMinX();
		int maxX2 = x2 + s2.offsetX + s2.getMaxX();
		int minY2 = y2 + s2.offsetY + s2.getMinY();
		int maxY2 = y2 + s2.offsetY + s2.getMaxY();
		if (maxX1 >= minX2 && minX1 <= maxX2 && maxY1 >= minY2 && minY1 <= maxY2) {
			return true;
		}
		return false;
	}

	public static void allocateImages(int count) {
		imageCache = new Image[count];
		imageUsed = new boolean[count];
		imageUseCounts = new int[count];
		imageSpan = new byte[count];
	}

	public static void allocateInstances(int count) {
		instances = new Sprite[count];
		refCounts = new int[count];
	}

	/**
	 * Needs readRegionTable first, since bounds look up part sizes there. Flag bit 0 selects the
	 * packed layout with masks, and bit 1 reads masks as longs rather than ints.
	 */
	public final void readFrames(DataReader reader) {
		reader.readShort();
		reader.readShort();
		long flags;
		int packed = ((flags = reader.readLong()) & 0x1L) != 0L ? 1 : 0;
		int wideFlags = (flags & 0x2L) != 0L ? 1 : 0;
		short count = reader.readShort();
		frameData = new byte[count][];
		for (int i = 0; i < count; i++) {
			short size = reader.readShort();
			// Five header bytes plus four per part; size 2 gives 13 bytes.
			byte[] frame = new byte[5 + (size << 2)];
			if (packed != 0) {
				frame[0] = (byte) reader.readUnsignedByte();
				reader.readFully(frame, 1, 4);
				short flagCount;
				if ((flagCount = reader.readShort()) > 0) {
					// Allocated at the first frame that has masks; frames without masks keep null
					// entries.
					if (frameFlags == null) {
						frameFlags = new long[count][];
					}
					frameFlags[i] = new long[flagCount];
					for (int k = 0; k < flagCount; k++) {
						if (wideFlags != 0) {
							frameFlags[i][k] = reader.readLong();
						} else {
							// An int mask is sign-extended, so a negative one also sets bits 32 to
							// 63.
							frameFlags[i][k] = reader.readInt();
						}
					}
				}
				if (size > 0) {
					reader.readFully(frame, 5, frame.length - 5);
				}
			} else {
				// Unpacked frames carry header and parts in one run and no masks.
				reader.readFully(frame);
			}
			frameData[i] = frame;
		}
		// Each sequence: step count, then type byte (the left operand is read first), loop limit,
		// end flags, then the shorts.
		sequences = new short[reader.readShort()][];
		for (int s = 0; s < sequences.length; s++) {
			short[] seq;
			byte type;
			(seq = new short[3 + reader.readShort() * ((type = reader.readByte()) == 4 ? 2 : 4)])[0] = (short) type;
			seq[1] = (short) reader.readByte();
			seq[2] = (short) reader.readByte();
			for (int k = 3; k < seq.length; k++) {
				seq[k] = reader.readShort();
			}
			sequences[s] = seq;
		}
		Sprite self = this;
		int length = frameData.length;
		// Four shorts per frame: smallest part x and y, largest x + width and y + height.
		short[] bounds = new short[length * 4];
		int outPos = 0;
		for (int f = 0; f < length; f++) {
			int start = outPos;
			short[] boundsOut = bounds;
			int frameNo = f;
			Sprite current = self;
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			int maxX = -2147483647;
			int maxY = -2147483647;
			byte[] fr = current.frameData[frameNo];
			for (int k = 5; k < fr.length; k += 4) {
				byte x = fr[k];
				byte y = fr[k + 1];
				int spritePos = (((fr[k + 2] & 255) << 8 | fr[k + 3] & 255) & 0x7fff) * 5;
				int sw = regionTable[spritePos + 2] & 255;
				int sh = regionTable[spritePos + 3] & 255;
				minX = Math.min(minX, x);
				minY = Math.min(minY, y);
				maxX = Math.max(maxX, x + sw);
				maxY = Math.max(maxY, y + sh);
			}
			boundsOut[start++] = (short) minX;
			boundsOut[start++] = (short) minY;
			boundsOut[start++] = (short) maxX;
			boundsOut[start] = (short) maxY;
			outPos += 4;
		}
		self.bounds = bounds;
	}

	/**
	 * Needs allocateImages first. Regions come in groups that share one image index.
	 */
	public static void readRegionTable(DataReader reader) {
		regionTable = new byte[reader.readShort() * 5];
		int pos = 0;
		short groups;
		for (int g = groups = reader.readShort(); g > 0; g--) {
			short entries = reader.readShort();
			int region = reader.readUnsignedByte();
			for (int e = entries; e > 0; e--) {
				reader.readFully(regionTable, pos, 4);
				pos += 4;
				regionTable[pos++] = (byte) region;
				imageUsed[region] = true;
			}
		}
	}

	/**
	 * Adds this sprite's part counts to its images, once until released.
	 */
	public static void acquire(int index) {
		if (refCounts[index] == 0) {
			refCounts[index]++;
			instances[index].adjustUse(1);
		}
	}

	public static void release(int index) {
		// Ignores indexes past the table and empty slots; decrements only from a positive count.
		if (index >= instances.length || instances[index] == null) {
			return;
		}
		if (refCounts[index] > 0) {
			refCounts[index]--;
			instances[index].adjustUse(-1);
		}
	}

	/**
	 * Adds delta per part, so an image named by three parts moves by 3 times delta.
	 */
	private void adjustUse(int delta) {
		for (int frame = 0; frame < frameData.length; frame++) {
			int amount = delta;
			int frameNo = frame;
			Sprite self = this;
			byte[] bs = frameData[frameNo];
			int pos = 5;
			while (pos < bs.length) {
				pos += 2;
				int spriteRegion = ((short) ((short) (bs[pos++] & 255) << 8) | (short) (bs[pos++] & 255)) & 0x7fff;
				int regionIdx = regionTable[spriteRegion * 5 + 4] & 255;
				imageUseCounts[regionIdx] += amount;
			}
		}
	}

	/**
	 * Frees unused images first, along with the variants their span covers. It then loads each
	 * used but missing image and its variants from resource "/s" plus the index.
	 */
	public static void unloadUnused() {
		int length = imageUseCounts.length;
		for (int i = 0; i < length; i++) {
			if (imageUsed[i] && imageUseCounts[i] == 0 && imageCache[i] != null) {
				int slot = i;
				imageCache[slot] = null;
				int span = imageSpan[slot] & 127;
				imageSpan[slot] = 0;
				for (int k = 0; k < span; k++) {
					imageCache[slot + k] = null;
				}
			}
		}
		for (int i = 0; i < length; i++) {
			if (imageUsed[i] && imageUseCounts[i] > 0 && imageCache[i] == null) {
				DataReader reader;
				ImageDecoder.readImages(reader = Engine.openResource(new StringBuffer().append("/s").append(i).toString()),
						imageCache, imageSpan, i, -1);
				if (reader != null) {
					reader.close();
				}
			}
		}
	}
}
