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
	// Five ints per region: x, y, width, height (tiles), flags (bit 0 done, bit 1 race only,
	// bit 2 time trial only, the script step it starts from bit 8 up).
	private int[] regions;
	protected short[] animFrames;
	protected short[] animTimes;
	protected short[] animIds;
	private short[] animOffsets;
	protected short[] animCounts;
	protected short[] animData;
	protected ActorController[] cells;
	public byte[] cellIndexMap;
	// The script steps: three shorts of state (position, flags, counter), then action codes and arguments.
	public short[][] extraData;
	// Path nodes (from the packed entries): position and how many nodes an entry names.
	public int[] nodeX;
	public int[] nodeY;
	public int nodeCount;
	public short[] nodeBranch;
	public int cameraX;
	public int cameraY;
	// Pixel offset of a tile position named by the script (the tile centre).
	public int originX;
	public int originY;
	private int viewWidth;
	private int viewHeight;
	// The actor checkCollision last found.
	public ActorController spawnActor;
	public static boolean levelDone;
	public int layerStart;
	public int layerEnd;
	// The running script step (one of extraData) and where its current action starts.
	private short[] step;
	private int actionStart;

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
		if (reader != null) {
			map.load(reader);
			if (reader != null) {
				reader.close();
			}
		}
		return map;
	}

	// The map inside a level file: bank, tiles, regions, path nodes, actors, script steps.
	public final void load(DataReader reader) {
		TileMap map = this;
		byte bank = -1;
		bank = reader.readByte();
		map.readHeader(reader, bank == -1);
		map.readRegions(reader);
		map.readAnimations(reader);
		map.readCells(reader);
		map.readExtras(reader);
		if (bank >= 0) {
			useCounts[bank]++;
		}
		// The packed entries are the path nodes: x, y and the node each one leads to.
		nodeCount = animFrames == null ? 0 : animFrames.length;
		nodeX = new int[nodeCount];
		nodeY = new int[nodeCount];
		for (int n = 0; n < nodeCount; n++) {
			nodeX[n] = animFrames[n];
			nodeY[n] = animTimes[n];
		}
		nodeBranch = nodeCount == 0 ? new short[0] : animCounts;
		originX = tileSize >> 1;
		originY = tileSize >> 1;
		// Regions only for the run without opponents wait for reset().
		for (int k = 0; k < regions.length; k += 5) {
			if ((regions[k + 4] & 4) != 0) {
				regions[k + 4] |= 1;
			}
		}
		step = null;
		levelDone = false;
	}

	// Uses this map's tile bank only; loadPendingImages() then loads it and drops the others.
	public final void prepare() {
		for (int k = 0; k < useCounts.length; k++) {
			useCounts[k] = 0;
		}
		if (bankIndex >= 0) {
			useCounts[bankIndex] = 1;
		}
		layerStart = 0;
		layerEnd = 0;
	}

	public final void setViewport(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	// The run without opponents (time trial): its own regions armed, those of the race dropped.
	public final void reset() {
		for (int k = 0; k < regions.length; k += 5) {
			if ((regions[k + 4] & 4) != 0) {
				regions[k + 4] &= ~1;
			}
			if ((regions[k + 4] & 2) != 0) {
				regions[k + 4] |= 1;
			}
		}
		step = null;
	}

	// Keeps the view inside the map.
	public final void setCamera(int x, int y) {
		cameraX = Math.max(0, Math.min(x, pixelWidth - viewWidth));
		cameraY = Math.max(0, Math.min(y, pixelHeight - viewHeight));
	}

	// Collision flags of the tile under pixel (x, y); outside the map is wall.
	public final int collisionAt(int x, int y) {
		if (x < 0 || y < 0 || x >= pixelWidth || y >= pixelHeight) {
			return 0x200000;
		}
		return getCollisionFlags(x / tileSize, y / tileSize, x % tileSize, y % tileSize);
	}

	// Flags of the first shown actor with bit 0 that the vehicle touches (that actor becomes spawnActor), else 0.
	public final int checkCollision(Vehicle vehicle) {
		for (int k = 0; k < cells.length; k++) {
			ActorController actor = cells[k];
			if ((actor.actionFlags & 1) != 0 && actor.sprite.isEnabled()
					&& Sprite.overlaps(actor.sprite, 0, 0, vehicle.body, vehicle.getX(), vehicle.getY())) {
				spawnActor = actor;
				return actor.actionFlags;
			}
		}
		return 0;
	}

	// The actor of a cell id, or null when that cell holds none.
	public final ActorController findActor(int slot) {
		if (slot < 0 || slot >= cellIndexMap.length || cellIndexMap[slot] < 0) {
			return null;
		}
		return cells[cellIndexMap[slot]];
	}

	// Node after a node: the one its entry names, else the next one; the last node ends the path.
	public final short nextNode(int node) {
		int next = nodeBranch[node] > 0 ? altNode((short) node) : node + 1;
		return (short) (next < nodeCount ? next : nodeCount - 1);
	}

	public final short altNode(short node) {
		return animData[animOffsets[node]];
	}

	// Node nearest to (x, y) among the range nodes before and after from (by index and along the path).
	public final short nearestNode(int x, int y, int from, short range) {
		from = Math.max(0, Math.min(from, nodeCount - 1));
		int best = from;
		int bestDist = Integer.MAX_VALUE;
		int node = from;
		for (int k = -range; k <= 2 * range; k++) {
			int n;
			if (k <= range) {
				n = from + k;
			} else {
				n = node = nextNode(node);
			}
			if (n < 0 || n >= nodeCount) {
				continue;
			}
			int dx = nodeX[n] - x;
			int dy = nodeY[n] - y;
			if (dx * dx + dy * dy < bestDist) {
				bestDist = dx * dx + dy * dy;
				best = n;
			}
		}
		return (short) best;
	}

	// Node that (x, y) has last passed: the nearest one, or the one before it when the point is short of it.
	public final short locateNode(int x, int y, int from, short range) {
		short node = nearestNode(x, y, from, range);
		short next = nextNode(node);
		if (node > 0 && (x - nodeX[node]) * (nodeX[next] - nodeX[node]) + (y - nodeY[node]) * (nodeY[next] - nodeY[node]) < 0) {
			node--;
		}
		return node;
	}

	// Node named by a script argument: its index, counted back from the end when negative.
	public final short nodeIndex(int token) {
		return (short) (token < 0 ? nodeCount + token : token);
	}

	// Puts a vehicle on a node, heading for the node after it.
	public final void attach(Vehicle vehicle, int node, int lane) {
		vehicle.setPosition(nodeX[node], nodeY[node]);
		vehicle.pose = nextNode(node);
	}

	// Starts the step of the region the vehicle enters, when it is the next region and no step runs.
	public final void trackVehicle(Vehicle vehicle) {
		int region = findRegion(vehicle.getX() / tileSize, vehicle.getY() / tileSize);
		if (region < 0 || step != null) {
			return;
		}
		for (int k = 0; k < region; k++) {
			if ((regions[k * 5 + 4] & 1) == 0) {
				return;
			}
		}
		markRegion(region, true);
		step = extraData[getRegionFlags(region)];
		step[0] = 3;
		step[1] = 0;
	}

	// Script: step[0] is the position of the next action, step[1] bit 0 holds it (flagStep), bit 1 ends the frame (endStep).
	public final boolean hasMoreActions() {
		if (step == null) {
			return false;
		}
		if ((step[1] & 2) != 0) {
			step[1] &= ~2;
			return false;
		}
		if (step[0] >= step.length) {
			step = null;
			return false;
		}
		return true;
	}

	public final short nextAction() {
		actionStart = step[0];
		return step[step[0]++];
	}

	public final short readArg() {
		return step[step[0]++];
	}

	// Waits for the next frame before the step goes on.
	public final void endStep() {
		step[1] |= 2;
	}

	// The next skipStep() repeats the current action next frame instead of dropping the step.
	public final void flagStep() {
		step[1] |= 1;
	}

	// Drops the rest of the running step (or, when held, waits to run its current action again).
	public final void skipStep() {
		if (step == null) {
			return;
		}
		if ((step[1] & 1) != 0) {
			step[0] = (short) actionStart;
			step[1] = 2;
			return;
		}
		step = null;
	}

	public final void setCounter(short index, short value) {
		extraData[index][2] = value;
	}

	// The tiles in view, (x, y) the top left of the view; drawn one tile down (callers translate up one tile).
	public final void paintGround(Graphics graphics, int x, int y) {
		updateImage(x, y, viewWidth, viewHeight);
		if (currentImage == null) {
			return;
		}
		int col0 = x >= 0 ? x / tileSize : (x + 1) / tileSize - 1;
		int row0 = y >= 0 ? y / tileSize : (y + 1) / tileSize - 1;
		int left = col0 * tileSize - x;
		int top = row0 * tileSize - y + tileSize;
		for (int row = row0; row <= row0 + viewHeight / tileSize + 1; row++) {
			for (int col = col0; col <= col0 + viewWidth / tileSize + 1; col++) {
				if (col >= 0 && row >= 0 && col < columns && row < rows) {
					paint(graphics, col, row, left + (col - col0) * tileSize, top + (row - row0) * tileSize);
				}
			}
		}
	}

	// Paints the actors, in order of y, whose screen y (y + dy) is above maxY; layerStart .. layerEnd - 1 are those this call paints.
	public final void paintLayer(Graphics graphics, int dx, int dy, int maxY) {
		layerStart = layerEnd;
		while (layerEnd < cells.length && cells[layerEnd].sprite.offsetY + dy < maxY) {
			cells[layerEnd].placeSprite(dx, dy);
			layerEnd++;
		}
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
