public final class TileMap {
	private int pixelWidth;
	private int pixelHeight;
	public int columns;
	private int rows;
	private byte[] tileIndices;
	private int[] tileInfo;
	public int tileSize;
	private int bankIndex;
	private Image currentImage;
	private int tilesPerRow;
	private static Image[] images;
	private static int[] useCounts;
	// Five ints per region: x, y, width, height, flags.
	private int[] regions;
	protected short[] animFrames;
	protected short[] animTimes;
	protected short[] animIds;
	private short[] animOffsets;
	protected short[] animCounts;
	protected short[] animData;
	protected ActorController[] cells;
	public byte[] cellIndexMap;
	public short[][] extraData;

	public static void initCache() {
		images = new Image[3];
		useCounts = new int[3];
	}

	public static void resetCache() {
		int length = useCounts.length;
		for (int index = 0; index < length; index++) {
			useCounts[index] = 0;
			images[index] = null;
		}
	}

	public final void releaseCells() {
		for (int index = 0; index < cells.length; index++) {
			cells[index].applyFlags();
			cells[index] = null;
		}
		cells = null;
		cellIndexMap = null;
	}

	public final void releaseImage() {
		currentImage = null;
	}

	public static void loadPendingImages() {
		int length = useCounts.length;
		for (int index = 0; index < length; index++) {
			if (useCounts[index] == 0 && images[index] != null) {
				images[index] = null;
			}
		}
		for (int index = 0; index < length; index++) {
			if (useCounts[index] > 0 && images[index] == null) {
				String s = index >= 2 ? new StringBuffer().append("/bg").append(index - 2).toString()
						: new StringBuffer().append("/ts").append(index).toString();
				images[index] = Engine.loadImage(s);
			}
		}
	}

	public final void updateImage(int x, int y, int w, int h) {
		this.currentImage = images[bankIndex];
		if (this.currentImage == null) {
			return;
		}
		Image image;
		tilesPerRow = (image = this.currentImage).image.getWidth() / tileSize;
	}

	public final void paint(Graphics graphics, int x, int y, int screenX, int screenY) {
		if (y < 0) {
			x = 0;
			y = 0;
		}
		int index = x % columns + y % rows * columns;
		int tileIndex;
		if ((tileIndex = tileIndices[index] & 0xff) == 0) {
			return;
		}
		int info;
		int tileId;
		int srcX = (tileId = (info = tileInfo[tileIndex]) & 0x3fff) % tilesPerRow * tileSize;
		int srcY = tileId / tilesPerRow * tileSize;
		int flip = 0;
		switch (info & 0xc000) {
		case 16384:
			flip = 2;
			break;
		case 32768:
			flip = 1;
			break;
		case 49152:
			flip = 3;
			break;
		}
		graphics.drawRegion(currentImage, srcX, srcY, tileSize, tileSize, flip, screenX, screenY, 20);
	}

	private void readHeader(DataReader reader, boolean skipTiles) {
		bankIndex = reader.readByte();
		tileSize = reader.readByte();
		columns = reader.readShort();
		rows = reader.readShort();
		tileIndices = new byte[columns * rows];
		if (!skipTiles) {
			reader.readFully(tileIndices);
		}
		int count = (reader.readByte() & 0xff) + 1;
		tileInfo = new int[count];
		for (int k = 1; k < count; k++) {
			tileInfo[k] = ImageDecoder.readTileInfo(reader);
		}
		pixelWidth = tileSize * columns;
		pixelHeight = tileSize * rows;
	}

	public final int getCollisionFlags(int x, int y, int px, int py) {
		int index = x % columns + y % rows * columns;
		int tileIndex = tileIndices[index] & 0xff;
		int flags;
		int quadrant = (flags = tileInfo[tileIndex] & 0xaf0000) & 0xf0000;
		int result = 0;
		// Partial tiles: keep only the quadrant that contains the point.
		if (quadrant != 0 && quadrant != 983040) {
			int half = tileSize >> 1;
			if ((quadrant & 65536) != 0 && px < half && py < half) {
				result = 0 | 65536;
			}
			if ((quadrant & 131072) != 0 && px >= half && py < half) {
				result |= 131072;
			}
			if ((quadrant & 262144) != 0 && px < half && py >= half) {
				result |= 262144;
			}
			if ((quadrant & 524288) != 0 && px >= half && py >= half) {
				result |= 524288;
			}
			flags = flags & 2097152 | result;
		}
		return flags;
	}

	public static TileMap load(String name, int index) {
		TileMap map = new TileMap();
		DataReader reader = Engine.openResource(new StringBuffer().append(name).append(index).toString());
		byte bank = -1;
		if (reader != null) {
			bank = reader.readByte();
			map.readHeader(reader, bank == -1);
			map.readRegions(reader);
			map.readAnimations(reader);
			map.readCells(reader);
			map.readExtras(reader);
			if (reader != null) {
				reader.close();
			}
		}
		if (bank >= 0) {
			useCounts[bank]++;
		}
		return map;
	}

	public final int getRegionFlags(int index) {
		return regions[index * 5 + 4] >> 8;
	}

	private void readRegions(DataReader reader) {
		reader.readShort();
		int count = reader.readUnsignedShort();
		regions = new int[count * 5];
		int pos = 0;
		for (int n = 0; n < count; n++) {
			int x = reader.readUnsignedShort();
			int y = reader.readUnsignedShort();
			int w = reader.readUnsignedByte();
			int h = reader.readUnsignedByte();
			int flags = reader.readInt();
			regions[pos++] = x;
			regions[pos++] = y;
			regions[pos++] = w;
			regions[pos++] = h;
			regions[pos++] = flags;
		}
	}

	public final int findRegion(int x, int y) {
		if (regions == null) {
			return -1;
		}
		int count = regions.length / 5;
		for (int k = 0; k < count; k++) {
			int base = k * 5;
			int rx = regions[base++];
			int ry = regions[base++];
			int rw = regions[base++];
			int rh = regions[base];
			if (x >= rx && x < rx + rw && y >= ry && y < ry + rh) {
				int idx = k;
				TileMap self = this;
				if ((regions != null && idx * 5 + 4 < self.regions.length
						? (self.regions[idx * 5 + 4] & 0x1) == 0 ? 1 : 0
						: 0) != 0) {
					return k;
				}
			}
		}
		return -1;
	}

	public final void markRegion(int index, boolean flag) {
		if (regions == null || index * 5 + 4 >= regions.length) {
			return;
		}
		regions[index * 5 + 4] |= 1;
	}

	private void readAnimations(DataReader reader) {
		int count;
		if ((count = reader.readUnsignedShort()) == 0) {
			return;
		}
		animData = new short[reader.readUnsignedShort()];
		int dataPos = 0;
		animFrames = new short[count];
		animTimes = new short[count];
		animIds = new short[count];
		animOffsets = new short[count];
		animCounts = new short[count];
		for (int n = 0; n < count; n++) {
			int packed = reader.readInt();
			int frameOffset = 2 * (packed & 0xfff);
			int time = 2 * (packed >>> 12 & 0xfff);
			int id;
			int mode = (id = packed >>> 24) >>> 6 & 0x3;
			int dataCount = 0;
			switch (mode) {
			case 0:
				dataCount = 0;
				break;
			case 1:
				dataCount = 1;
				break;
			case 2:
				dataCount = 2;
				break;
			case 3:
				dataCount = reader.readUnsignedByte();
				break;
			}
			animFrames[n] = (short) frameOffset;
			animTimes[n] = (short) time;
			animIds[n] = (short) id;
			animOffsets[n] = (short) dataPos;
			animCounts[n] = (short) dataCount;
			for (int k = 0; k < dataCount; k++) {
				animData[dataPos++] = reader.readShort();
			}
		}
	}

	private void readCells(DataReader reader) {
		int count;
		ActorController[] loaded = new ActorController[count = reader.readUnsignedShort()];
		cellIndexMap = new byte[count];
		int liveCount = 0;
		for (int n = 0; n < count; n++) {
			ActorController cell;
			(cell = new ActorController()).readState(reader);
			liveCount += !cell.finished ? 1 : 0;
			loaded[n] = cell;
		}
		cells = new ActorController[liveCount];
		int cellIdx = 0;
		for (int k = 0; k < count; k++) {
			if (!loaded[k].finished) {
				cells[cellIdx] = loaded[k];
				cellIndexMap[k] = (byte) cellIdx;
				cellIdx++;
			} else {
				cellIndexMap[k] = -1;
			}
		}
	}

	private void readExtras(DataReader reader) {
		short count;
		if ((count = reader.readShort()) <= 0) {
			extraData = null;
			return;
		}
		extraData = new short[count][];
		for (int i = 0; i < extraData.length; i++) {
			short len;
			short[] data = new short[(len = reader.readShort()) / 2 + 3];
			for (int k = 3; k < data.length; k++) {
				data[k] = reader.readShort();
			}
			extraData[i] = data;
		}
	}
}
