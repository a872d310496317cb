/*
 * Runs a small bytecode language that drives every scene object, and loads and saves the level
 * data it needs. Each SceneScript instance is one object with its own program counter into the
 * shared scripts buffer, plus its own position, bounds and 60 local variables. Once per frame,
 * updateSprites walks the queue of objects and particles, runs each object's execute until it
 * yields or ends, then bubble-sorts the queue by depth plus y so the new order applies next frame.
 * Level changes go through enterLevel, which reloads only the assets whose names differ from the
 * hashes cached in currentData. Save data lives in a 16-byte buffer kept in a record store.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public class SceneScript extends GameEngine
{
	/**
	 * Allocated with a script-chosen length by extended opcode 148, filled by 150 at the slot
	 * chosen by 154, and drawn by 153.
	 */
	public static Sprite[] images = null;
	public static int imageIndex;
	/**
	 * Passed to GameEngine.setScroll at the start of every execute call and copied into each
	 * particle that this object creates.
	 */
	private short scrollX = 100;
	private short scrollY = 0;
	/**
	 * Static rather than per object, because only one object executes at a time.
	 */
	private static short opcode;
	/**
	 * Operand mask consumed from the lowest bit up, one bit per readByte, readShort or readInt
	 * call; a set bit means the operand is a variable index to resolve. A value of -1 marks every
	 * operand, since shifting -1 right keeps it -1.
	 */
	private static int argFlags;
	/**
	 * One buffer shared by all objects; besides code it serves as writable table storage (extended
	 * opcodes 16, 196 and 233) and can hold the return stack.
	 */
	public static byte[] scripts;
	/**
	 * Count of object slots handed out in objects; each queue position holds either one of these
	 * slots or a particle slot.
	 */
	public static int scriptCount;
	public static SceneScript[] objects;
	public static int queueSize;
	/**
	 * Execution and draw order: an entry of 0 or more indexes objects, a negative entry e is
	 * particle ~e, and -9999 reserves a position.
	 */
	public static short[] queue;
	/**
	 * Zeroed at the start of each updateSprites, then raised by scripts during that frame to
	 * request more sort passes.
	 */
	public static short sortPasses;
	public static TileMap tileset;
	public static Particle[] sprites;
	public static int spriteCount;
	public static String textFile = "text.txt";
	public static String nextBackground;
	public static String nextBackgroundOverlay;
	public static String nextTileSet;
	public static String nextTiles;
	/**
	 * Cache of what is currently loaded, -1 meaning nothing: slot 0 background hash, 1 overlay
	 * hash, 2 tileset hash, 7 script number, 8 a background variant id, 9 text-file hash.
	 */
	public static int[] currentData;
	public short tileWidth;
	public short tileHeight;
	/**
	 * Three bank numbers that updateSprites and renderScene rotate among themselves.
	 */
	public static int bankA;
	public static int bankB;
	public static int nextBank;
	public static byte magicUpper;
	public static byte magicLower;
	/**
	 * Slots 0-59 are reached through variable indices 0-59, and slots 60-67 through indices
	 * 120-127.
	 */
	public static int[] globalVariables = new int[68];
	/**
	 * Eight 16-bit little-endian slots, read and written by extended opcodes 40 and 41 and
	 * persisted by writeSave and loadSave.
	 */
	public static byte[] savedGameFile = new byte[16];
	public static Random rand = new Random();
	public static boolean cameraJumped;
	/**
	 * Set on a target by extended opcode 10; updateSprites then frees the slot on its next visit
	 * instead of running the object.
	 */
	public boolean needRemove;
	public int scriptByteIndex;
	/**
	 * -1 means no pending return, 0 or more holds a single return address, and below -1 means a
	 * return stack in scripts (see pushReturn).
	 */
	private int returnIndex;
	private int markedIndex;
	/**
	 * Result register for increments, comparisons and tile probes, and the value that opcodes
	 * 31-34 test before branching.
	 */
	private int accumulator;
	private short frameCycle;
	private short animFrame;
	private byte animCount;
	private byte visible;
	/**
	 * 0 places the object in world coordinates, culled against the view; any other value anchors
	 * it to the screen plus marginX and marginY.
	 */
	private byte screenMode;
	/**
	 * -1 turns off culling in updateSprites; a positive value widens the culling rectangle by that
	 * many base tiles on each side.
	 */
	public byte screenType;
	private short animStart;
	private int jumpTarget;
	/**
	 * -1 means no frame has been set since the last snap or reposition, which also turns off
	 * culling.
	 */
	private short frame;
	public short myX;
	public short myY;
	/**
	 * Added to the y position to form the sort key; scripts set it in multiples of 1000, so it
	 * outweighs the screen row.
	 */
	public int sortDepth;
	/**
	 * Bounding box in pixels, recomputed by setFrame and by the draw helpers, and shifted along
	 * with position by move.
	 */
	public short bL;
	public short bR;
	public short bT;
	public short bB;
	private short screenX;
	private short screenY;
	/**
	 * Position with 7 fractional bits; myX always equals fixedX >> 7 after move or any reposition.
	 */
	public int fixedX;
	public int fixedY;
	/**
	 * Tile flags read by updateTileFlags: tile holds the current cell, and above holds the next
	 * row's cell while the object sits on its cell's last pixel row.
	 */
	private short above;
	private short tile;
	/**
	 * Pixel offset inside the current cell, kept in the range 0 to tileWidth-1 by move, which
	 * carries any overflow into tileX.
	 */
	private short tileOffsetX;
	private short tileOffsetY;
	private short tileX;
	private short tileY;
	/**
	 * Reached by this object's own scripts through indices 60-119, and by other objects through
	 * 128 and up once they target it.
	 */
	private int[] localVariables = new int[60];
	/**
	 * Object whose locals back variable indices 128 and up. Set by spawnObject, by the overlap
	 * query (extended opcode 179) and by extended opcode 33.
	 */
	private short targetIndex;
	private short parentId;
	/**
	 * Slot index of this object in objects.
	 */
	public short callId;
	private boolean reverse;
	/**
	 * Offset added to screen coordinates in non-zero screen modes, so that the cell grid is
	 * centred in the view.
	 */
	private short marginX;
	private short marginY;
	/**
	 * Persists between calls so that repeated overlap queries rotate through objects rather than
	 * always finding the lowest slot.
	 */
	private short scanIndex;
	
	/**
	 * Sets up a fresh scene from script 0 with every cached asset marked as missing, then runs one
	 * frame so that object 0 can start.
	 */
	public static boolean startLevel(String levelname) {
		objects = new SceneScript[1];
		objects[0] = new SceneScript(0, (short) 0);
		// Object 0 starts at byte 0 of the script loaded here; resetState below replaces the
		// one-slot table with a full one.
		loadScript(0, 0);
		viewX = 0;
		viewY = 0;
		resetState();
		// Ten -1 slots mean no background, overlay, tileset, script or text is loaded, so the next
		// enterLevel loads them all.
		currentData = new int[10];
		for (int i = 0; i < 10; i++) {
			currentData[i] = -1;
		}
		GameEngine.resetEngine();
		bankA = 0;
		bankB = 1;
		nextBank = 2;
		// Runs the first frame at once; object 0 begins executing before any level assets exist.
		updateSprites();
		GameState.levelReady = true;
		return true;
	}

	/**
	 * Replaces scripts with the entry at position number in the resource; returns false only on an
	 * IOException, after closing the stream.
	 */
	public static boolean loadScript(int number, int level) {
		if ( !GameState.keepGc ) {
			System.gc();
			System.gc();
			System.gc();
		}
		InputStream is = GameEngine.openResource("/allscripts1.bin");
		try {
			magicUpper = (byte) is.read();
			magicLower = (byte) is.read();
			is.skip(3 * number);
			// 24-bit offset of the script, counted from the start of the table
			int p = is.read() & 0xFF;
			p |= (is.read() & 0xFF) << 8;
			p |= (is.read() & 0xFF) << 16;
			// After the two magic bytes and the entry, the stream sits at 5 + 3*number; since
			// offsets count from byte 2, this skip lands on byte 2 + p. For example, number 2 with
			// p 100 stops at byte 11, skips 91 and reaches 102.
			is.skip(p - 3 - 3 * number);
			int len = GameEngine.readLength(is);
			// One byte between the length and the script body is passed over.
			is.skip(1);
			scripts = new byte[len];
			GameEngine.readFully(is, scripts, 0, len);
			is.close();
		} catch (IOException e) {
			try {
				is.close();
			} catch (IOException e2) {
			}
			return false;
		}
		if ( !GameState.keepGc ) {
			System.gc();
			System.gc();
			System.gc();
		}
		return true;
	}

	/**
	 * Does nothing unless a script has enabled progress with extended opcode 230; otherwise it
	 * repaints synchronously and sleeps 10 ms so the loading screen can show each step.
	 */
	public static void reportProgress(int v) {
		if (!progressEnabled) return;
		progress = (byte) v;
		CGame.canvas.repaint();
		CGame.canvas.serviceRepaints();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Switches to a level: it loads the script for levelNumber, then reloads the tileset, text,
	 * background and overlay only where the names set by earlier opcodes differ from the cached
	 * hashes, and finally resets the scene.
	 */
	public void enterLevel(int levelNumber, int fromLevelNumber) {
		noBackground = false;
		loading = true;
		reportProgress(0);

		// The script is reloaded only when the level number differs from the cached one, so
		// re-entering the same level keeps any bytes that scripts have written into the buffer.
		if (levelNumber != currentData[7]) {
			if (!loadScript(levelNumber, 0)) return;
			currentData[7] = levelNumber;
		}

		reportProgress(20);
		GameState.view = null;
		GameState.loadState1 = 2;
		scriptCount = 0;

		// The object table is shrunk to a single slot while assets load; resetState later builds
		// the full table.
		objects = new SceneScript[1];
		objects[0] = new SceneScript(0, (short) 0);
		queue = null;
		GameEngine.tileLayer = null;
		if (!GameState.keepGc) {
			System.gc();
			System.gc();
		}

		reportProgress(5);

		// The tileset is rebuilt when either its name or the text file changed. The second
		// constructor argument is true exactly when only the text file changed.
		if (nextTileSet != null) {
			int tileSetHash = nextTileSet.hashCode();
			int textHash = textFile.hashCode();
			if (tileSetHash != currentData[2]
					|| textHash != currentData[9]) {
				tileset = null;
				tileset = new TileMap(nextTileSet, tileSetHash == currentData[2]);
				reportProgress(40);
				// Text is reloaded only when a text table already exists and is not empty.
				if (texts != null && texts.length > 0)
					GameEngine.loadData(textFile);
				currentData[2] = tileSetHash;
				currentData[9] = textHash;
			}
		}
		reportProgress(80);

		reportProgress(85);

		int backgroundHash = -1;
		int overlayHash = -1;
		int tmp4 = -1;
		String tilesName = null;
		// The tile layer falls back to the background name when no tile name was given or it is
		// "*".
		if (nextTiles != null && !nextTiles.equals("*"))
			tilesName = nextTiles;
		else
			tilesName = nextBackground;

		// A missing or "*" background switches to a no-background mode with a fixed 100 by 100 map
		// of 16-pixel cells.
		if (nextBackground != null && !nextBackground.equals("*")) {
			backgroundHash = nextBackground.hashCode();
			noBackground = false;
		} else {
			noBackground = true;
		}

		if (nextBackgroundOverlay != null)
			overlayHash = nextBackgroundOverlay.hashCode();

		int backgroundChanged = 0;
		// tmp4 is always -1, so after the first load the check effectively compares only the
		// background hash.
		if (backgroundHash != currentData[0]
				|| tmp4 != currentData[8]) {

			backgroundImage = null;
			if ( !noBackground ) {
				backgroundImage = ImageLoader.load("/"+nextBackground+".bmp", true);
			}
			currentData[0] = backgroundHash;
			currentData[8] = tmp4;
			backgroundChanged = 1;
		}

		reportProgress(90);
		if ( !noBackground ) {
			if (GameEngine.loadTileLayer(tilesName, 0, 0))
				GameEngine.clearLayerState();
		} else {
			baseTileWidth = 16;
			baseTileHeight = 16;
			mapWidth = 100;
			mapHeight = 100;
			rowStride = 100;
			rowCount = 100;
			GameEngine.clearLayerState();
		}
		if (nextBackgroundOverlay == null || nextBackgroundOverlay.equals("*")) {
			GameEngine.overlayWidth = 0;
		} else {
			String str = "/" + nextBackgroundOverlay + ".bmp";
			// The overlay is reloaded when its name changed or when the background was just
			// reloaded; otherwise the previous overlay image stays.
			if (overlayHash != currentData[1] || backgroundChanged != 0) {
				overlayImage = ImageLoader.load(str, true);
				GameEngine.overlayWidth = overlayImage.getWidth();
			}
		}
		currentData[1] = overlayHash;

		// A background that loaded with zero width is treated as absent.
		if ( backgroundImage != null && backgroundImage.getWidth() == 0 ) backgroundImage = null;
		reportProgress(95);

		if ( !noBackground ) {
			GameEngine.unloadTileset();
		} else {
			GameEngine.tileLayerOverlay = null;
			GameEngine.tileLayer = null;
		}

		reportProgress(97);

		// All objects and particles are discarded here, after assets load, so the new scene starts
		// with only object 0 at script byte 0.
		resetState();
		// Object 0 is exempt from culling, so it runs every frame whatever its position.
		objects[0].screenType = -1;
		cameraSet = false;
		spritesDrawn = false;

		// The viewport is created only when none exists; its position and bounds are not reset on
		// later level changes.
		if (GameState.view == null) {
			GameState.view = new Viewport(GameEngine.viewWidth,
					GameEngine.viewHeight);
			GameState.view.setPosition(0, 0, 0);
			ImageLoader.setOffset((short) 100, (short) 0);
			GameState.view.setBounds(0, 0, GameEngine.viewWidth,
					GameEngine.viewHeight);
		}
		reportProgress(100);
		// Cleared so that the next enterLevel counts as having no background unless a script names
		// one again with extended opcode 4.
		nextBackground = null;
		loading = false;
		progressEnabled = false;
	}

	/**
	 * Capacities are 100 object slots, 400 particles and 500 queue positions; only object 0 is
	 * queued, at position 0.
	 */
	public static void resetState() {
		spriteCount = 0;
		sprites = new Particle[400];

		queue = new short[500];
		queueSize = 1;

		scriptCount = 1;
		objects = new SceneScript[100];
		objects[0] = new SceneScript(0, (short) 0);
		queue[0] = 0;
	}

	public SceneScript(int scriptByteIndex, short callId) {
		this.scriptByteIndex = scriptByteIndex;
		tileWidth = (short) baseTileWidth;
		tileHeight = (short) baseTileHeight;
		// With no target, variable indices 128 and up read as 0 and writes to them are dropped.
		targetIndex = -1;
		returnIndex = -1;
		this.callId = callId;
	}

	/**
	 * Runs one frame: it executes or animates every queue entry, frees finished objects, sorts the
	 * queue, then redraws the layer if the camera jumped and switches to the next bank.
	 */
	public static void updateSprites() {
		short entry1 = 0;
		short entry2 = 0;
		GameEngine.clearScene();
		sortPasses = 0;
		cameraJumped = false;
		GameState.frameCount++;
		for (int i = 0; i < queueSize; i += 1) {
			short entry = queue[i];
			// -9999 marks a reserved slot, negative entries are particles
			if (entry == -9999) {
			} else if (entry < 0) {
				entry = (short) ~entry;
				if (sprites[entry] != null) {
					spritesDrawn = true;
					sprites[entry].anim();
				}
			} else if (objects[entry] != null) {
				// Removal takes effect here, so a flagged object may still run once more if its
				// queue position comes before this one in the frame where it was flagged.
				if (objects[entry].needRemove) {
					objects[entry] = null;
				} else {
					// Culling applies only to world objects that have been placed and have a
					// frame; an object skipped here does not execute at all this frame.
					if (objects[entry].screenType != -1
							&& objects[entry].myX != -1 && objects[entry].frame != -1) {
						int tmpX = 0;
						int tmpY = 0;
						// For example, screenType 2 with 16-pixel base tiles widens the view by 32
						// pixels on each side before the bounds test.
						if (objects[entry].screenType > 0) {
							tmpX = objects[entry].screenType * baseTileWidth;
							tmpY = objects[entry].screenType * baseTileHeight;
						}
						if (objects[entry].bR < viewX - tmpX
								|| objects[entry].bL > viewX + viewWidth + tmpX
								|| objects[entry].bT > viewY + viewHeight + tmpY
								|| objects[entry].bB < viewY - tmpY)
							continue;
					}
					// A true result frees the slot, which spawnObject and enqueue can then reuse.
					if ( objects[entry].execute(entry) ) objects[entry] = null;
				}
			}
		}
		
		// Above 99 passes, sorting runs until the queue is ordered
		if ( sortPasses > 99 ) sortPasses = 9999;

		boolean sorted = false;
		// One bubble pass per unit of sortPasses orders entries by sortDepth plus y, so the depth
		// (set in thousands) dominates the screen row; empty slots are skipped on both sides of
		// each compared pair.
		for (int j = 0; j < sortPasses && !sorted; j++) {
			sorted = true;
			int last = queueSize - 1;
			// When empty slots are skipped, i advances too, so the outer loop does not revisit
			// positions already passed over.
			for (int i = 0; i < last; i++) {
				int first = i;
				boolean skip;
				do {
					skip = false;
					if (first > last)
						break;
					entry1 = queue[first];
					if (entry1 >= 0) {
						if (objects[entry1] == null) {
							skip = true;
							first++;
							i++;
						}
					} else if (sprites[~entry1] == null) {
						skip = true;
						first++;
						i++;
					}
				} while (skip);
				if (first > last)
					break;
				// Compares the nearest two live entries, so empty slots never block a swap between
				// their neighbours.
				int second = first + 1;
				do {
					skip = false;
					if (second > last)
						break;
					entry2 = queue[second];
					if (entry2 >= 0) {
						if (objects[entry2] == null) {
							skip = true;
							second++;
							i++;
						}
					} else if (sprites[~entry2] == null) {
						skip = true;
						second++;
						i++;
					}
				} while (skip);
				if (second > last)
					break;
				
				int k1, k2;
				if (entry1 >= 0) {
					k1 = (objects[entry1].sortDepth + objects[entry1].myY);
				} else {
					k1 = (sprites[~entry1].sortDepth + sprites[~entry1].y);
				}
				if (entry2 >= 0) {
					k2 = (objects[entry2].sortDepth + objects[entry2].myY);
				} else {
					k2 = (sprites[~entry2].sortDepth + sprites[~entry2].y);
				}
				// Only a strictly larger key swaps, so equal keys keep their order. For example,
				// keys 1000+50=1050 and 0+900=900 swap, which puts the depth-0 entry earlier so it
				// runs first next frame.
				if (k1 > k2) {
					queue[first] = entry2;
					queue[second] = entry1;
					sorted = false;
				}
			}
		}
		// A camera jump (extended opcodes 65 or 82) requires the whole tile layer to be redrawn
		// rather than scrolled.
		if (!noBackground && cameraJumped)
			GameEngine.redrawLayer();
		// Swaps bankA and bankB, then clears layers 0 to 31 and selects bankB; renderScene rotates
		// nextBank with bankA.
		int ti = bankA;
		bankA = bankB;
		bankB = ti;
		GameEngine.clearLayer(0, 31);
		GameEngine.selectBank(bankB);
	}

	/**
	 * Reads a zero-terminated string and leaves the program counter past the terminator; it
	 * consumes no argFlags bit.
	 */
	public String readString() {
		StringBuffer sb = new StringBuffer();
		while (scripts[scriptByteIndex] != 0) {
			sb.append((char) (scripts[scriptByteIndex++]));
		}
		scriptByteIndex++;
		return sb.toString();
	}

	/**
	 * Reads a signed byte, so plain literals range from -128 to 127.
	 */
	private int readByte() {
		int var = scripts[scriptByteIndex++];
		if ((argFlags & 1) != 0)
			var = resolveVar(var);
		argFlags >>= 1;
		return var;
	}

	/**
	 * Little-endian with a signed high byte: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1.
	 * When flagged, resolveVar uses only the low byte as the variable index.
	 */
	private int readShort() {
		int var = scripts[scriptByteIndex + 1] << 8
				| (scripts[scriptByteIndex] & 255);
		scriptByteIndex += 2;
		if ((argFlags & 1) != 0)
			var = resolveVar(var);
		argFlags >>= 1;
		return var;
	}

	/**
	 * Assembles four little-endian bytes, lowest address first, into a 32-bit value.
	 */
	private int readInt() {
		int var = (scripts[scriptByteIndex + 3] << 8
				| (scripts[scriptByteIndex + 2] & 255)) << 8
				| (scripts[scriptByteIndex + 1] & 255);
		var = var << 8 | (scripts[scriptByteIndex] & 255);
		scriptByteIndex += 4;

		if ((argFlags & 1) != 0)
			var = resolveVar(var);
		argFlags >>= 1;
		return var;
	}

	/**
	 * Masks the result to 0-65535, so jump addresses and table bases are never negative, even when
	 * they come from a variable.
	 */
	private int readUnsignedShort() {
		return readShort() & 0xFFFF;
	}

	// 0-59 and 120-127 are global, 60-119 local, 128 and above belong to the target object
	private int resolveVar(int index) {
		// Masking makes a negative operand byte such as -128 index 128, the target's first local;
		// for example 122 maps to global slot 62.
		index &= 0xFF;
		if (index < 60)
			return globalVariables[index];
		if (index < 120)
			return localVariables[index - 60];
		if (index < 128)
			return globalVariables[index - 120 + 60];
		// An unset or out-of-range target (targetIndex -1, or a null slot) yields 0 instead of
		// failing.
		try {
			return objects[targetIndex].localVariables[index - 128];
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Uses the same index mapping as resolveVar; a write to an absent target is silently dropped.
	 */
	private void storeVar(int index, int value) {
		index &= 0xFF;
		if (index < 60) {
			globalVariables[index] = value;
			return;
		}
		if (index < 120) {
			localVariables[index - 60] = value;
			return;
		}
		if (index < 128) {
			globalVariables[index - 120 + 60] = value;
			return;
		}
		try {
			objects[targetIndex].localVariables[index - 128] = value;
		} catch (Exception e) {
		}
	}

	/**
	 * Converts script units of 1/64 tile into fixed point. With tileWidth 16, 64 units give
	 * 64*16*2 = 2048, and 2048 >> 7 = 16 pixels, one tile.
	 */
	public int toFixedX(int i) {
		return i * tileWidth << 1;
	}

	public int toFixedY(int i) {
		return i * tileHeight << 1;
	}

	/**
	 * Inverse of toFixedY, giving 1/64-tile units: with tileHeight 16, pixel 32 is fixed 4096, and
	 * (4096 >> 1) / 16 = 128.
	 */
	public int fixedToTileY(int i) {
		return (i >> 1) / tileHeight;
	}

	public int fixedToTileX(int i) {
		return (i >> 1) / tileWidth;
	}

	/**
	 * The bounds come from the tileset's metrics for the frame, placed relative to the current
	 * position.
	 */
	private void setFrame(short frame) {
		this.frame = frame;
		bL = (short) (myX + tileset.frameOffsetX(this.frame));
		bT = (short) (myY + tileset.frameOffsetY(this.frame));
		bR = (short) (bL + tileset.frameWidth(this.frame));
		bB = (short) (bT + tileset.frameHeight(this.frame));
	}

	/**
	 * Nothing is visible until some camera opcode has set cameraSet in this scene. World objects
	 * get view-relative coordinates and are culled; screen-anchored ones only get the margin added
	 * and are never culled.
	 */
	private boolean checkVisible() {
		visible = 0;
		if (!cameraSet)
			return false;
		if (screenMode == 0) {
			screenX = (short) (myX - viewX);
			screenY = (short) (myY - viewY);
			if (bL > viewX + viewWidth)
				return false;
			if (bT > viewY + viewHeight)
				return false;
			if (bR < viewX)
				return false;
			if (bB < viewY)
				return false;
		} else {
			screenX = (short) (myX + marginX);
			screenY = (short) (myY + marginY);
		}
		visible = 1;
		return true;
	}

	private void drawFrame() {
		if (!checkVisible()) {
			return;
		}

		GameEngine.drawFrameAt(screenMode != 0, frame, screenX,
				screenY);

		spritesDrawn = true;
	}

	/**
	 * Type 4 sizes the box from the text's width and height; other types leave a zero-size box at
	 * the anchor, so only the anchor point is tested against the view.
	 */
	private void drawSprite(int type, int halign, int valign,
			int spriteIndex, int effectParam) {

		bL = bR = myX;
		bT = bB = myY;
		int size ;
		if (type == 4) {
			size = GameEngine.textWidth(spriteIndex);
			switch (halign) {
			case 0:
				bR += size;
			case 1:
				bL -= size >> 1;
				bR += size >> 1;
				break;
			case 2:
				bL -= size;
				break;
			}
			size = GameEngine.textHeight(spriteIndex);
			switch (valign) {
			case 0:
				bB += size;
				bT -= size >> 1;
				bB += size >> 1;
				break;
			case 1:
				bT -= size >> 1;
				bB += size >> 1;
				break;
			case 2:
				bT -= size;
				break;
			}
		}
		if (!checkVisible()) {
			return;

		}

		GameEngine.drawSpriteFx(screenMode != 0, type,
				screenX, screenY, halign, valign, spriteIndex, effectParam);
		spritesDrawn = true;
	}

	private void drawEffect(short n, short ww, short hh, short halign,
			short valign) {
		// Effect -1 draws nothing while the game is paused.
		if (n == -1 && GameEngine.paused)
			return;
		// Effect 8 with zero width and height stops any screen shake instead of drawing.
		if (n == 8 && ww == 0 && hh == 0) {
			GameEngine.shakeX= 0;
			GameEngine.shakeY= 0;
			GameEngine.shakeTime= 0;
			GameEngine.shakeAmp= 0;
			return;
		}
		short oldX = myX;
		short oldY = myY;
		bL = bR = myX;
		bT = bB = myY;
		if (halign == 1) {
			bL -= ww >> 1;
		} else if (halign == 2) {
			bL -= ww;
		}
		bR = (short) (bL + ww);
		if (valign == 1) {
			bT -= hh >> 1;
		} else if (valign == 2) {
			bT -= hh;
		}
		bB = (short) (bT + hh);
		// The position is moved to the box's top-left only for the visibility test, so that the
		// screen coordinates passed on are that corner; the real position is restored right after.
		myX = bL;
		myY = bT;
		boolean v = checkVisible();
		myX = oldX;
		myY = oldY;
		if (!v) {
			return;
		}

		GameEngine.drawEffectFx(screenMode != 0, n, screenX, screenY, ww, hh);
		spritesDrawn = true;
	}

	/**
	 * Same temporary-position approach as drawEffect: the image's top-left decides visibility and
	 * the draw coordinates, and the object does not move.
	 */
	private void drawImageAt(int imgIndex, int halign, int valign) {
		short oldX = myX;
		short oldY = myY;
		int width = images[imgIndex].getWidth();
		int height = images[imgIndex].getHeight();
		if (halign == 1) {
			myX -= width >> 1;
		} else if (halign == 2) {
			myX -= width;
		}
		if (valign == 1) {
			myY -= height >> 1;
		} else if (valign == 2) {
			myY -= height;
		}
		bL = myX;
		bT = myY;
		bR = (short) (bL + width);
		bB = (short) (bT + height);
		boolean v = checkVisible();
		myX = oldX;
		myY = oldY;
		if (!v)
			return;
		GameEngine.drawImage(screenMode != 0, imgIndex, screenX, screenY);
		spritesDrawn = true;

	}

	/**
	 * Starting from A0 B1 N2, one updateSprites and then this call leave A2 B0 N1 and render bank
	 * 1.
	 */
	public static void renderScene(Viewport view) {
		int i = nextBank;
		nextBank = bankA;
		bankA = i;
		GameEngine.setBank(nextBank);
		GameEngine.renderViewport(view, tileset);
	}

	/**
	 * Moves by dx and dy in 1/64-tile units, then shifts the bounds by the same whole-pixel change
	 * so they stay aligned with the frame without calling setFrame again.
	 */
	public void move(int dx, int dy) {
		if (dx != 0)
			fixedX += toFixedX(dx);
		if (dy != 0)
			fixedY += toFixedY(dy);
		short oldX = myX;
		myX = (short) (fixedX >> 7);
		short deltaX = (short) (oldX - myX);
		bL -= deltaX;
		bR -= deltaX;
		short oldY = myY;
		myY = (short) (fixedY >> 7);
		short deltaY = (short) (oldY - myY);
		bT -= deltaY;
		bB -= deltaY;
		tileOffsetX -= deltaX;
		// Carries the offset into tile steps: for example, with 16-pixel tiles an offset of 14
		// plus 4 pixels becomes 2 and tileX grows by one. Large moves loop more than once.
		while (tileOffsetX < 0) {
			tileOffsetX += tileWidth;
			tileX--;
		}
		while (tileOffsetX >= tileWidth) {
			tileOffsetX -= tileWidth;
			tileX++;
		}
		tileOffsetY -= deltaY;
		while (tileOffsetY < 0) {
			tileOffsetY += tileHeight;
			tileY--;
		}
		while (tileOffsetY >= tileHeight) {
			tileOffsetY -= tileHeight;
			tileY++;
		}
		updateTileFlags();
	}

	/**
	 * Does nothing for screen-anchored objects or when there is no background map.
	 */
	public void updateTileFlags() {
		if (screenMode != 0)
			return;
		if (noBackground)
			return;
		// Any cell index outside the map reads cell 0 instead.
		int ci = tileX + tileY * mapWidth;
		if (ci >= mapSize || ci < 0)
			ci = 0;
		tile = above = (short) tileFlags[ci];
		// On the cell's last pixel row, above reads the cell one rowStride further, which is the
		// next row in the map.
		if (tileOffsetY >= tileHeight - 1) {
			ci += rowStride;
			if (ci >= mapSize || ci < 0)
				ci = 0;
			above = (short) tileFlags[ci];
		}
	}

	/**
	 * Fills savedGameFile from record 1 of the store, which is never created here. Returns false
	 * when the store is missing or empty, or when reading or closing fails; a close failure still
	 * leaves the read bytes in the buffer.
	 */
	public static boolean loadSave() {
		loading = true;
		reportProgress(0);
		reportProgress(5);
		reportProgress(10);
		reportProgress(15);
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore("Elocom", false);
			int i = r.getNumRecords();
			if (i == 0) {
				try {
					r.closeRecordStore();
				} catch (Exception e) {
				}
				loading = false;
				return false;
			}
			try {
				// A record longer than the 16-byte buffer makes getRecord throw, which is treated
				// as a failed load.
				r.getRecord(1, savedGameFile, 0);
				reportProgress(80);
			} catch (Exception e2) {
				try {
					r.closeRecordStore();
				} catch (Exception e) {
				}
				loading = false;
				return false;
			}

		} catch (Exception e) {
			loading = false;
			return false;
		}

		try {
			if (r != null)
				r.closeRecordStore();
		} catch (Exception e) {
			loading = false;
			return false;
		}
		reportProgress(85);
		reportProgress(90);
		reportProgress(95);
		loading = false;
		progressEnabled = false;
		return true;
	}

	/**
	 * Writes the 16-byte buffer as the store's only record and returns false if opening or writing
	 * fails; the store is closed either way.
	 */
	public static boolean writeSave() {
		boolean r = true;
		RecordStore file = null;
		loading = true;
		reportProgress(0);
		reportProgress(5);
		reportProgress(10);
		reportProgress(15);
		try {
			try {
				// Deleting first means the reopened store is normally empty, so addRecord runs;
				// setRecord is reached only when the delete failed and a record already existed.
				RecordStore.deleteRecordStore("Elocom");
			} catch (Exception e) {
			}
			file = RecordStore.openRecordStore("Elocom", true);
			if (file.getNumRecords() > 0) {
				file.setRecord(1, savedGameFile, 0, savedGameFile.length);
			} else {
				file.addRecord(savedGameFile, 0, savedGameFile.length);
			}
			reportProgress(80);
		} catch (Exception e) {
			r = false;
		}
		try {
			if (file != null)
				file.closeRecordStore();
		} catch (Exception e) {
		}
		reportProgress(85);
		reportProgress(90);
		reportProgress(95);
		loading = false;
		progressEnabled = false;
		return r;
	}

	/**
	 * Centres the object in its current cell and clears the frame, so culling stays off until the
	 * next setFrame.
	 */
	private void snapToTileX()
	{
		frame = -1;
		tileOffsetX = (short) (tileWidth >> 1);
		myX = (short) (tileX * tileWidth + tileOffsetX);
		fixedX = myX << 7;
	}

	private void snapToTileY()
	{
		frame = -1;
		tileOffsetY = (short) (tileHeight >> 1);
		myY = (short) (tileY * tileHeight + tileOffsetY);
		fixedY = myY << 7;
	}

	// A return index below -1 points at a return stack kept inside the script buffer
	public void pushReturn() {
		// With a script stack set by opcode 101, the low 15 bits address the next free pair of
		// bytes; each call writes the return index little-endian and advances two. Otherwise only
		// one return level is kept in returnIndex.
		if (returnIndex < -1) {
			// Example: after extended opcode 101 with 0x0200, returnIndex is -32256; a call stores
			// the return address at bytes 0x200 and 0x201 and leaves -32254, and opcode 21 steps
			// back by two before reading.
			int p = returnIndex & 0x7FFF;
			returnIndex += 2;
			scripts[p++] = (byte) scriptByteIndex;
			scripts[p++] = (byte) (scriptByteIndex >> 8);
			scriptByteIndex = jumpTarget;
			return;
		} else {
			returnIndex = scriptByteIndex;
		}
		scriptByteIndex = jumpTarget;
	}

	/**
	 * Creates a new object that starts at script byte startIndex, with sortDepth set from time,
	 * and makes it this object's target so its locals can be set through indices 128 and up.
	 */
	public void spawnObject(int startIndex, int time) {
		targetIndex = -1;
		// Every empty slot overwrites targetIndex, so the highest empty slot wins: with slots 3
		// and 7 free, slot 7 is used.
		for (int i = 0; i < scriptCount; i++)
			if (objects[i] == null)
				targetIndex = (short) i;

		// Once 99 slots are in use nothing is spawned and targetIndex stays -1.
		if (targetIndex == -1) {
			if (scriptCount >= 99)
				return;
			targetIndex = (short) scriptCount;
			queue[scriptCount + spriteCount] = targetIndex;
			scriptCount += 1;
		}
		objects[targetIndex] = new SceneScript(startIndex, targetIndex);
		// myX -1 keeps updateSprites from culling the new object before its script has placed it.
		objects[targetIndex].myX = -1;
		objects[targetIndex].parentId = callId;
		objects[targetIndex].sortDepth = time;
		enqueue(targetIndex);
	}

	/**
	 * Adds a queue entry once: an existing copy is left alone, the first position whose object or
	 * particle is gone is reused, and otherwise the entry is appended.
	 */
	public void enqueue(int index) {
		for (int i = 0; i < queueSize; i++)
			if (queue[i] == index)
				return;
		for (int i = 0; i < queueSize; i++) {
			short entry = queue[i];
			if (entry >= 0 && objects[entry] == null || entry < 0 && sprites[~entry] == null) {
				queue[i] = (short) index;
				return;
			}
		}
		queue[queueSize++] = (short) index;
	}

	/**
	 * Bits 0-1 of mode pick left, centre or right (2 and 3 both mean right), and bits 2-3 pick
	 * top, middle or bottom. For example, with viewWidth 240, mode 1 and alignx 0 give 120.
	 */
	private void setAnchor(int alignx, int aligny, int mode) {
		switch (mode & 3) {
		case 1:
			alignx += (viewWidth >> 1);
			break;
		case 2:
		case 3:
			alignx += viewWidth;
			break;
		}
		switch (mode & 12) {
		case 4:
			aligny += (viewHeight >> 1);
			break;
		case 8:
		case 12:
			aligny += viewHeight;
			break;
		}
		// World objects are placed relative to the current view origin.
		if (screenMode == 0) {
			alignx += viewX;
			aligny += viewY;
		}
		// The margin is subtracted here because checkVisible adds it back for screen-anchored
		// objects.
		alignx -= marginX;
		aligny -= marginY;
		myX = (short) alignx;
		myY = (short) aligny;
		fixedX = myX << 7;
		fixedY = myY << 7;
		// The tile position is recomputed only when both tile sizes are positive; otherwise the
		// old tile fields stay.
		if (tileWidth > 0 && tileHeight > 0) {
			tileX = (short) (myX / tileWidth);
			tileY = (short) (myY / tileHeight);
			tileOffsetX = (short) (myX % tileWidth);
			tileOffsetY = (short) (myY % tileHeight);
		}
	}

	/**
	 * Draws a group of frames that steps every timer calls. It reads start frame, group size,
	 * step, timer (negative plays backwards) and a mask, each from an operand in that order.
	 */
	public void advanceAnim() {
		short left; 
		short right; 
		short top; 
		short bottom;
		left = right = top = bottom = 0;

		short startFrame = (short) readByte();
		short animGroupSize = (short) readByte();
		short offset = (short) readByte();
		int mask = 0;
		boolean backwards = false;
		int timer = readByte();
		if (timer < 0) {
			backwards = true;
			timer = -timer;
		}
		// Changing the start frame or the direction restarts the animation at its first frame, or
		// its last when backwards; the timer is reloaded whenever its count has run out.
		if (startFrame != animStart || reverse != backwards || animCount <= 0) {
			animCount = (byte) timer;
			if (startFrame != animStart || reverse != backwards) {
				if (backwards) {
					animFrame = (short) ((animGroupSize - 1) * offset);
				} else {
					animFrame = 0;
				}
			}
		}
		reverse = backwards;
		mask = readByte();
		animStart = startFrame;
		startFrame += animFrame;

		// A step happens when the count reaches 0: with timer 3, calls go 3→2, 2→1, 1→0 and step,
		// and the next call reloads 3 and drops to 2.
		animCount--;
		if (animCount == 0) {
			if (backwards) {
				animFrame -= offset;
			} else {
				animFrame += offset;
			}
		}
		// Wraps between 0 and (groupSize-1)*step in both directions.
		if (animFrame >= animGroupSize * offset)
			animFrame = 0;
		if (animFrame < 0) {
			animFrame = (short) ((animGroupSize - 1) * offset);
		}
		boolean drawn = false;
		// Up to step consecutive frames from the current one are considered; each mask bit, lowest
		// first, says whether that frame is drawn.
		for (int i = 0; i < offset; i++) {
			if ((mask & 1) == 1) {
				setFrame(startFrame);
				drawFrame();
				if (!drawn) {
					left = bL; right = bR; top = bT; bottom = bB;
					drawn = true;
				} else {
					if (left > bL) left = bL;
					if (right < bR) right = bR;
					if (top > bT) top = bT;
					if (bottom < bB) bottom = bB;
				}
			}
			startFrame++;
			mask >>>= 1;
		}
		// The bounds become the union of all drawn frames, or all zero when the mask drew none.
		bL = left;
		bR = right;
		bT = top;
		bB = bottom;
	}

	/**
	 * Interprets bytecode from scriptByteIndex until an opcode yields. It returns false to
	 * continue next frame (opcodes 1, 2, 19 and extended 2) and true to have the caller free the
	 * slot (opcode 0, opcode 21 with no return, extended 5, or any exception).
	 */
	public boolean execute(int num) {
		try {
		short cellSizeW = tileWidth;
		short cellSizeH = tileHeight;
		short cellX = 0;
		short cellY = 0;

		// cellSizeW and cellSizeH start as this object's tile size and follow screen-mode changes
		// made later in the same call.
		GameEngine.setScroll(scrollX, scrollY);
		while (true) {
			opcode = scripts[scriptByteIndex++];

			// the top two bits select which arguments are variable references
			argFlags = (opcode & 0xC0) >> 6;

			opcode = (short) (opcode & 0x3F);

			// Flag values 0 and 1 both mean literal operands, 2 makes every operand a variable,
			// and 3 reads an explicit mask byte. For example 0xC5 0x05 is opcode 5 with its first
			// and third operands taken as variables.
			if (argFlags == 1)
				argFlags = 0;
			else if (argFlags == 2)
				argFlags = -1;
			else if (argFlags == 3)
				argFlags = scripts[scriptByteIndex++] & 0xFF;

			// Operand bytes read straight from scripts, such as variable indices, never consume an
			// argFlags bit; only the read helpers do.
			switch (opcode) {
			// Ends this object for good.
			case 0:
				if ( !GameState.keepGc ) {
					System.gc();
					System.gc();
				}
				return true;
			// Sets and draws a frame, then yields until next frame; opcode 3 does the same without
			// yielding.
			case 1:
				setFrame((short) readByte());
				drawFrame();
				return false;
			case 2:
				return false;
			case 3:
				setFrame((short) readByte());
				drawFrame();
				break;
			case 4: {
				// The variable byte is read raw, so it always names a variable; the new value also
				// goes into the accumulator.
				byte var = scripts[scriptByteIndex++];
				accumulator = resolveVar(var) + 1;
				storeVar(var, accumulator);
				break;
			}
			case 5:
				// Places the object at the centre of the given tile.
				tileX = (short) readShort();
				tileY = (short) readShort();
				snapToTileX();
				snapToTileY();
				break;
			case 6:
				move(readByte(), readByte());
				break;
			case 7: {
				// Offsets are in 1/64 tile: with tileWidth 16 an operand of 32 gives 1024 >> 7 = 8
				// pixels.
				short offsetX = (short) (toFixedX(readByte()) >> 7);
				short offsetY = (short) (toFixedY(readByte()) >> 7);
				int frameIndex = readByte();
				int type = readByte();
				// type: 0 centre, 1 bottom left, 2 bottom right, 3 top, 4 bottom, 5 origin
				if (frameIndex != -1 && type != 5)
					setFrame((short) frameIndex);
				short pointX;
				short pointY;
				switch (type) {
				case 0:
					pointX = (short) (((bL + bR) >> 1) + offsetX);
					pointY = (short) (((bT + bB) >> 1) + offsetY);
					break;
				case 1:
					pointX = (short) (offsetX + bL);
					pointY = (short) (offsetY + bB);
					break;
				case 2:
					pointX = (short) (offsetX + bR);
					pointY = (short) (offsetY + bB);
					break;
				case 3:
					pointX = (short) (((bL + bR) >> 1) + offsetX);
					pointY = (short) (offsetY + bT);
					break;
				case 4:
					pointX = (short) (((bL + bR) >> 1) + offsetX);
					pointY = (short) (offsetY + bB);
					break;
				case 5:
					pointX = (short) (offsetX + myX);
					pointY = (short) (offsetY + myY);
					break;
				default:
					pointX = myX;
					pointY = myY;
					break;
				}
				// Screen-anchored coordinates are turned back into world pixels before the map
				// lookup.
				if (screenMode != 0) {
					pointX += viewX + marginX;
					pointY += viewY + marginY;
				}
				cellX = (short) (pointX / cellSizeW);
				cellY = (short) (pointY / cellSizeH);
				int i = cellX + cellY * mapWidth;
				if (i < mapSize && i >= 0) {
					accumulator = tileFlags[i];
				} else {
					// A point outside the map reads as flag value 64.
					accumulator = 64;
				}
				break;
			}
			case 9:
				storeVar(scripts[scriptByteIndex++], readInt());
				break;
			case 10:
				jumpTarget = readUnsignedShort();
				scriptByteIndex = jumpTarget;
				break;
			case 11:
				// The relative offset is a signed byte counted from its own position: offset 5
				// stored at byte 100 jumps to 105.
				scriptByteIndex += scripts[scriptByteIndex];
				jumpTarget = scriptByteIndex;
				break;
			// Marks a point that opcode 14 can jump back to.
			case 13:
				markedIndex = scriptByteIndex;
				break;
			case 14:
				scriptByteIndex = markedIndex;
				break;
			case 15: {
				int flag = readByte();
				jumpTarget = readUnsignedShort();
				boolean expected = true;
				// A negative flag index calls the target when that flag is 0 rather than 1.
				if (flag < 0) {
					expected = false;
					flag = -flag;
				}
				if (GameState.flags[flag] == (expected ? 1 : 0))
					pushReturn();
				break;
			}
			case 16: {
				int index = readByte();
				jumpTarget = readUnsignedShort();
				// A positive index calls the target and clears the switch, so it fires once; a
				// negative index calls while the switch is clear and leaves it unchanged.
				if (index < 0) {
					if (GameState.switches[-index] == 0)
						pushReturn();
				} else {
					if (GameState.switches[index] != 0) {
						pushReturn();
						GameState.switches[index] = 0;
					}
				}
				break;
			}
			case 17: {
				int index = readByte();
				jumpTarget = readUnsignedShort();
				// A negative index calls while the counter is 0 or still above frameCount; a
				// positive index calls when it is non-zero and then clears it.
				if (index < 0) {
					index = -index;
					if (GameState.counters[index] == 0
							|| GameState.counters[index] > GameState.frameCount) {
						pushReturn();
					}
				} else {
					if (GameState.counters[index] != 0) {
						pushReturn();
						GameState.counters[index] = 0;
					}
				}
				break;
			}
			case 18: {
				int baseFrame = readByte();
				int frameCount = readByte();
				// frameCycle persists between frames, so each execution draws the next of
				// frameCount frames starting at baseFrame, then wraps.
				if (frameCycle >= frameCount)
					frameCycle = 0;
				setFrame((short) (frameCycle + baseFrame));
				drawFrame();
				frameCycle++;
				break;
			}
			case 19:
				advanceAnim();
				return false;
			case 20:
				jumpTarget = readUnsignedShort();
				pushReturn();
				break;
			case 21:
				// A return with nothing pending ends the object.
				if (returnIndex == -1) {
					return true;
				}
				if (returnIndex < 0) {
					returnIndex -= 2;
					int pos = returnIndex & 0x7FFF;
					// Pops a little-endian address; the mask keeps addresses from 0x8000 up
					// non-negative.
					scriptByteIndex = ((scripts[pos] & 0xFF) | (scripts[pos + 1] << 8)) & 0xFFFF;
				} else {
					scriptByteIndex = returnIndex;
					returnIndex = -1;
				}
				break;
			case 22:
				accumulator = readByte();
				break;
			case 23: {
				byte var = scripts[scriptByteIndex++];
				accumulator = resolveVar(var) - 1;
				storeVar(var, accumulator);
				break;
			}
			case 24:
				storeVar(scripts[scriptByteIndex++], readByte());
				break;
			case 25: {
				byte var = scripts[scriptByteIndex++];
				accumulator = resolveVar(var) + readByte();
				storeVar(var, accumulator);
				break;
			}
			case 26: {
				byte var = scripts[scriptByteIndex++];
				accumulator = resolveVar(var) - readByte();
				storeVar(var, accumulator);
				break;
			}
			case 27:
				// Opcodes 27-29 compare a variable with an operand and leave 1 or 0 in the
				// accumulator.
				accumulator = (resolveVar(scripts[scriptByteIndex++]) < readByte()) ? 1 : 0;
				break;
			case 28:
				accumulator = (resolveVar(scripts[scriptByteIndex++]) > readByte()) ? 1 : 0;
				break;
			case 29:
				accumulator = (resolveVar(scripts[scriptByteIndex++]) == readByte()) ? 1 : 0;
				break;
			case 30:
				storeVar(scripts[scriptByteIndex++], readShort());
				// Opcodes 31 and 32 jump to an absolute address on equal or not-equal; 33 and 34
				// do the same with a relative byte offset, and step over that byte when the branch
				// is not taken.
				break;
			case 31: {
				int value = readByte();
				int target = readUnsignedShort();
				if (accumulator == value) {
					scriptByteIndex = target;
					jumpTarget = scriptByteIndex;
				}
				break;
			}
			case 32: {
				int value = readByte();
				int target = readUnsignedShort();
				if (accumulator != value) {
					scriptByteIndex = target;
					jumpTarget = scriptByteIndex;
				}
				break;
			}
			case 33: {
				int value = readByte();
				byte offset = scripts[scriptByteIndex];
				if (accumulator == value) {
					scriptByteIndex += offset;
					jumpTarget = scriptByteIndex;
				} else {
					scriptByteIndex++;
				}
				break;
			}
			case 34: {
				int value = readByte();
				byte offset = scripts[scriptByteIndex];
				if (accumulator != value) {
					scriptByteIndex += offset;
					jumpTarget = scriptByteIndex;
				} else {
					scriptByteIndex++;
				}
				break;
			}
			case 35: {
				byte var = scripts[scriptByteIndex++];
				// Logical not: 0 becomes 1 and any other value becomes 0.
				accumulator = (resolveVar(var) == 0) ? 1 : 0;
				storeVar(var, accumulator);
				break;
			}
			case 36: {
				byte var = scripts[scriptByteIndex++];
				// The operand is read first, so it is always consumed; the variable is read only
				// when the operand is non-zero. Opcode 37 is the matching logical or.
				accumulator = (readByte() != 0 && resolveVar(var) != 0) ? 1 : 0;
				storeVar(var, accumulator);
				break;
			}
			case 37: {
				byte var = scripts[scriptByteIndex++];
				accumulator = (readByte() == 0 && resolveVar(var) == 0) ? 0 : 1;
				storeVar(var, accumulator);
				break;
			}
			case 63:
				// The extended opcode number is an unsigned byte.
				opcode = (short) (scripts[scriptByteIndex++] & 0xFF);
				switch (opcode) {
				case 0: {
					// The operand is read before the sound check so the program counter advances
					// even with sound off.
					int sound = readByte();
					if ( !CGame.soundOn ) {
						break;
					}
					if ( CGame.soundPlayer == null ) {
						CGame.soundPlayer = new SoundPlayer();
					}
					CGame.soundPlayer.play(sound);
					break;
				}
				case 1:
					spawnObject(readUnsignedShort(), 0);
					break;
				case 2:
					enterLevel(readByte(), callId);
					// Yielding false at once keeps updateSprites from freeing a slot in the object
					// table that enterLevel has just rebuilt.
					return false;
				case 3:
					// Opcodes 3, 4, 8, 78 and 229 only record names; they take effect at the next
					// enterLevel.
					nextBackgroundOverlay = readString();
					cameraReset = true;
					break;
				case 4:
					nextBackground = readString();
					cameraReset = true;
					break;
				case 5:
					CGame.allowProgress = false;
					return true;
				case 6: {
					int depth = readByte();
					spawnObject(readUnsignedShort(), depth * 1000);
					// 1000 is above the 99-pass limit, so the queue is fully sorted at the end of
					// this frame and the new object lands in depth order.
					sortPasses = 1000;
					break;
				}
				case 8:
					nextTileSet = readString();
					break;
				case 10:
					// Marks the target for removal; updateSprites frees it on its next visit.
					if (targetIndex < scriptCount + spriteCount
							&& objects[targetIndex] != null)
						objects[targetIndex].needRemove = true;
					break;
				case 11:
					// Stores this object's own position in 1/64-tile units.
					storeVar(scripts[scriptByteIndex++], fixedToTileX(fixedX));
					break;
				case 12:
					storeVar(scripts[scriptByteIndex++], fixedToTileY(fixedY));
					break;
				case 13:
					cameraMode = scripts[scriptByteIndex++];
					break;
				case 15: {
					byte var = scripts[scriptByteIndex++];
					int base = readUnsignedShort();
					int offset = readByte();
					// The base is an absolute address in scripts, so scripts can keep byte tables
					// inside the loaded code.
					storeVar(var, scripts[base + offset]);
					break;
				}
				case 16: {
					byte var = scripts[scriptByteIndex++];
					int base = readUnsignedShort();
					int offset = readByte();
					scripts[base + offset] = (byte) resolveVar(var);
					break;
				}
				case 17:
					storeVar(scripts[scriptByteIndex++], accumulator);
					break;
				case 18:
					screenType = (byte) readByte();
					break;
				case 19:
					screenMode = (byte) readByte();
					// Screen-anchored objects are never culled.
					if (screenMode != 0) {
						screenType = -1;
					}
					// Modes 1-3 split the view into 8, 16 or 15 cells and centre the grid: for
					// example, 176 pixels in mode 3 gives 11-pixel cells and a margin of
					// (176-165)/2 = 5. Modes 4-6 keep base tiles and centre one cell horizontally.
					switch (screenMode) {
					case 0:
						this.tileWidth = (short) baseTileWidth;
						this.tileHeight = (short) baseTileHeight;
						marginX = 0;
						marginY = 0;
						break;
					case 1:
						this.tileWidth = (short) (viewWidth >> 3);
						this.tileHeight = (short) (viewHeight >> 3);
						marginX = (short) (viewWidth - (this.tileWidth << 3) >> 1);
						marginY = (short) (viewHeight - (this.tileHeight << 3) >> 1);
						break;
					case 2:
						this.tileWidth = (short) (viewWidth >> 4);
						this.tileHeight = (short) (viewHeight >> 4);
						marginX = (short) (viewWidth - (this.tileWidth << 4) >> 1);
						marginY = (short) (viewHeight - (this.tileHeight << 4) >> 1);
						break;
					case 3:
						this.tileWidth = (short) (viewWidth / 15);
						this.tileHeight = (short) (viewHeight / 15);
						marginX = (short) (viewWidth - this.tileWidth * 15 >> 1);
						marginY = (short) (viewHeight - this.tileHeight * 15 >> 1);
						break;
					case 4:
						this.tileWidth = (short) baseTileWidth;
						this.tileHeight = (short) baseTileHeight;
						marginX = (short) (viewWidth - baseTileWidth >> 1);
						marginY = (short) (-baseTileHeight >> 1);
						break;
					case 5:
						this.tileWidth = (short) baseTileWidth;
						this.tileHeight = (short) baseTileHeight;
						marginX = (short) (viewWidth - baseTileWidth >> 1);
						marginY = (short) (viewHeight - baseTileHeight >> 1);
						break;
					case 6:
						this.tileWidth = (short) baseTileWidth;
						this.tileHeight = (short) baseTileHeight;
						marginX = (short) (viewWidth - baseTileWidth >> 1);
						marginY = (short) (viewHeight - (baseTileHeight >> 1));
						break;
					default:
						break;
					}
					cellSizeW = this.tileWidth;
					cellSizeH = this.tileHeight;
					break;
				case 20: {
					// Text indices in scripts are stored 2 higher than the engine's, hence the
					// subtraction here and in the other text opcodes.
					int textIndex = readByte() - 2;
					drawSprite(3, readByte(), readByte(), textIndex, -32768);
					break;
				}
				case 22: {
					int effectParam = readByte();
					// The second operand supplies the high part: 3 and 2 give 3 | 32 = 35.
					int frameIndex = readByte() | readByte() << 4;
					drawSprite(5, readByte(), readByte(), frameIndex, effectParam);
					break;
				}
				case 23:
					// Gives 0 to n-1 because the sign bit is cleared; an operand of 0 throws,
					// which ends the object through the catch below.
					storeVar(scripts[scriptByteIndex++], (rand.nextInt() & 0x7FFFFFFF) % readByte());
					break;
				case 25:
					storeVar(scripts[scriptByteIndex++], accumulator = tileX);
					break;
				case 26:
					storeVar(scripts[scriptByteIndex++], accumulator = tileY);
					break;
				case 27:
					switch (scripts[scriptByteIndex++]) {
					case 0:
						// Sizes are in 1/64 tile and become pixels, as with the other effect
						// opcode 29.
						drawEffect((short) 8, (short) (toFixedX(readShort()) >> 7),
								(short) (toFixedY(readShort()) >> 7), (short) readShort(),
								(short) readShort());
						break;
					case 1:
						overlayMode = (byte) readByte();
						break;
					default:
						break;
					}
					break;
				case 28:
					// Each colour component is kept to 0-255; extended opcode 182 applies them.
					GameEngine.colorRed = (short) (readByte() & 0xFF);
					GameEngine.colorGreen = (short) (readByte() & 0xFF);
					GameEngine.colorBlue = (short) (readByte() & 0xFF);
					break;
				case 29: {
					int kind = readShort();
					int ww = toFixedX(readShort()) >> 7;
					int hh = toFixedY(readShort()) >> 7;
					int halign = readShort();
					int valign = readShort();
					int effect;
					// Kind 0 draws effect 7 and any other kind draws effect 6.
					if (kind == 0) {
						effect = 7;
					} else {
						effect = 6;
					}
					drawEffect((short) effect, (short) ww, (short) hh, (short) halign, (short) valign);
					break;
				}
				case 32:
					storeVar(scripts[scriptByteIndex++], targetIndex);
					break;
				case 33:
					targetIndex = (short) resolveVar(scripts[scriptByteIndex++]);
					break;
				case 35:
					GameState.clear();
					break;
				case 38:
					accumulator = writeSave() ? 1 : 0;
					break;
				case 39:
					accumulator = loadSave() ? 1 : 0;
					break;
				case 40: {
					byte var = scripts[scriptByteIndex++];
					int slot = readByte() * 2;
					// Slot n uses bytes 2n and 2n+1 of the 16-byte buffer, so slots run from 0 to
					// 7; the high byte is signed.
					storeVar(var, (savedGameFile[slot] & 0xFF) + (savedGameFile[slot + 1] << 8));
					break;
				}
				case 41: {
					int value = readByte();
					int slot = readByte() * 2;
					savedGameFile[slot++] = (byte) value;
					savedGameFile[slot] = (byte) (value >> 8);
					break;
				}
				case 42: {
					byte var = scripts[scriptByteIndex++];
					storeVar(var, resolveVar(var) * readByte());
					break;
				}
				case 43: {
					byte var = scripts[scriptByteIndex++];
					int divisor = readByte();
					// A zero divisor leaves the variable unchanged, as in extended opcode 105.
					if (divisor == 0) {
						break;
					}
					storeVar(var, resolveVar(var) / divisor);
					break;
				}
				case 45:
					if (readByte() == 0) {
						if ( CGame.soundPlayer != null ) {
							CGame.soundPlayer.stop();
						}
						CGame.soundOn = false;
					} else {
						CGame.soundOn = true;
					}
					break;
				case 50: {
					byte first = scripts[scriptByteIndex++];
					byte second = scripts[scriptByteIndex++];
					// Gives the visible tile rows with one extra row on each side: viewY 40,
					// height 160 and 16-pixel tiles give rows 1 to 13.
					storeVar(first, viewY / baseTileHeight - 1);
					storeVar(second, (viewY + viewHeight) / baseTileHeight + 1);
					break;
				}
				case 51: {
					byte first = scripts[scriptByteIndex++];
					byte second = scripts[scriptByteIndex++];
					storeVar(first, viewX / baseTileWidth - 1);
					storeVar(second, (viewX + viewWidth) / baseTileWidth + 1);
					break;
				}
				case 53:
					GameEngine.renderMode = readByte();
					break;
				case 65: {
					int x = readByte();
					int y = readByte();
					// Jumps the camera to a tile at once with zero velocity; cameraJumped makes
					// updateSprites redraw the whole layer.
					cameraTargetX = x * baseTileWidth << 7;
					cameraTargetY = y * baseTileHeight << 7;
					updateCamera();
					cameraX = cameraTargetX;
					cameraY = cameraTargetY;
					cameraVelX = 0;
					cameraVelY = 0;
					viewX = cameraX - scrollOffsetX >> 7;
					viewY = cameraY - scrollOffsetY >> 7;
					cameraSet = true;
					cameraJumped = true;
					break;
				}
				case 66:
					// Opcodes 66 (pixels) and 67 (tiles) only set the camera target for
					// updateCamera to approach.
					cameraTargetX = readShort() << 7;
					cameraTargetY = readShort() << 7;
					updateCamera();
					cameraSet = true;
					break;
				case 67:
					cameraTargetX = readByte() * baseTileWidth << 7;
					cameraTargetY = readByte() * baseTileHeight << 7;
					updateCamera();
					cameraSet = true;
					break;
				case 69: {
					byte var = scripts[scriptByteIndex++];
					int base = readUnsignedShort();
					int offset = readByte() << 1;
					storeVar(var, (scripts[base + offset] & 0xFF) + (scripts[base + offset + 1] << 8));
					break;
				}
				case 72: {
					byte var = scripts[scriptByteIndex++];
					accumulator = resolveVar(var) & readByte();
					storeVar(var, accumulator);
					break;
				}
				case 73: {
					byte var = scripts[scriptByteIndex++];
					accumulator = resolveVar(var) | readByte();
					storeVar(var, accumulator);
					break;
				}
				case 74: {
					byte var = scripts[scriptByteIndex++];
					storeVar(var, resolveVar(var) << readByte());
					break;
				}
				case 78:
					nextTiles = readString();
					break;
				case 79:
					// Adds an unsigned pass count; totals above 99 sort until the queue is
					// ordered.
					sortPasses += readByte() & 0xFF;
					break;
				case 82:
					cameraTargetX = myX << 7;
					cameraTargetY = myY << 7;
					updateCamera();
					// In camera mode 1, a target within the margins is taken without a redraw;
					// otherwise the view jumps and a full redraw is forced.
					if (cameraMode == 1) {
						if (Math.abs(cameraX - cameraTargetX) <= cameraMarginX << 7
								&& Math.abs(cameraY - cameraTargetY) <= cameraMarginY << 7 && !cameraReset) {
							cameraX = cameraTargetX;
							cameraY = cameraTargetY;
						} else {
							cameraX = cameraTargetX;
							cameraY = cameraTargetY;
							viewX = cameraX - scrollOffsetX >> 7;
							viewY = cameraY - scrollOffsetY >> 7;
							cameraJumped = true;
							cameraReset = true;
						}
					}
					cameraSet = true;
					break;
				case 83: {
					byte var = scripts[scriptByteIndex++];
					storeVar(var, Math.abs(resolveVar(var)));
					break;
				}
				case 86: {
					int text = readByte() - 2;
					int pos = GameEngine.textOffsets[text];
					// Replaces the text with a single '|', adding a terminator only if the text
					// has room for one; the cache entry is invalidated so the text is rebuilt.
					GameEngine.textChars[pos] = '|';
					pos++;
					if (pos < GameEngine.textOffsets[text + 1]) {
						GameEngine.textChars[pos] = 0;
					}
					GameEngine.textCache[text] = -1;
					break;
				}
				case 87: {
					int target = readByte() - 2;
					int source = readByte() - 2;
					short end = GameEngine.textOffsets[source + 1];
					int pos = GameEngine.textOffsets[target];
					// Copies up to the source's terminator or end; a terminator is added only if
					// it fits before the next text.
					for (int i = GameEngine.textOffsets[source]; i < end && GameEngine.textChars[i] != 0; i++) {
						GameEngine.textChars[pos] = GameEngine.textChars[i];
						pos++;
					}
					if (pos < GameEngine.textOffsets[target + 1]) {
						GameEngine.textChars[pos] = 0;
					}
					GameEngine.textCache[target] = -1;
					break;
				}
				case 89:
					frame = -1;
					// Sets the position in 1/64-tile units and recomputes the cell from the
					// current cell size.
					fixedX = toFixedX(readShort());
					fixedY = toFixedY(readShort());
					myX = (short) (fixedX >> 7);
					myY = (short) (fixedY >> 7);
					tileX = (short) (myX / cellSizeW);
					tileY = (short) (myY / cellSizeH);
					tileOffsetX = (short) (myX - tileX * cellSizeW);
					tileOffsetY = (short) (myY - tileY * cellSizeH);
					updateTileFlags();
					break;
				case 91:
					accumulator = GameState.choice;
					storeVar(scripts[scriptByteIndex++], accumulator);
					break;
				case 92:
					// Places the object in a depth layer of 1000 sort units.
					sortDepth = readByte() * 1000;
					break;
				case 93: {
					byte first = scripts[scriptByteIndex++];
					byte second = scripts[scriptByteIndex++];
					storeVar(first, rowStride);
					storeVar(second, rowCount);
					break;
				}
				case 94: {
					int x = readByte();
					int y = readByte();
					int value = readByte();
					if (screenMode != 0) {
						// Converts screen cells to world cells, rounding half cells up: viewX 40
						// with 16-pixel cells gives 80/16 = 5 half cells, so x grows by 2 and then
						// by 1 more.
						int halfCellsX = (viewX + marginX << 1) / cellSizeW;
						x += halfCellsX >> 1;
						if ((halfCellsX & 1) == 1) {
							x++;
						}
						int halfCellsY = (viewY + marginY << 1) / cellSizeH;
						y += halfCellsY >> 1;
						if ((halfCellsY & 1) == 1) {
							y++;
						}
					}
					int i = x + y * mapWidth;
					if (i < mapSize && i >= 0) {
						tileFlags[i] = (byte) value;
					}
					break;
				}
				case 95:
					try {
						// The variable byte is consumed before the target is read, so an absent
						// target leaves the variable unchanged without breaking the program
						// counter.
						storeVar(scripts[scriptByteIndex++], fixedToTileX(objects[targetIndex].fixedX));
					} catch (Exception e) {
					}
					break;
				case 96:
					try {
						storeVar(scripts[scriptByteIndex++], fixedToTileY(objects[targetIndex].fixedY));
					} catch (Exception e) {
					}
					break;
				case 97:
					storeVar(scripts[scriptByteIndex++], num);
					break;
				case 101:
					// The cast makes the value negative, which selects the in-buffer return stack
					// at the given address.
					returnIndex = (short) (readUnsignedShort() | 0x8000);
					break;
				case 102: {
					byte first = scripts[scriptByteIndex++];
					byte second = scripts[scriptByteIndex++];
					storeVar(first, viewWidth);
					storeVar(second, viewHeight);
					break;
				}
				case 104:
					// The mode operand is taken as unsigned so that all four alignment bits
					// survive.
					setAnchor(readByte(), readByte(), readByte() & 0xFF);
					break;
				case 105: {
					byte var = scripts[scriptByteIndex++];
					int divisor = readByte();
					if (divisor == 0) {
						break;
					}
					storeVar(var, resolveVar(var) % divisor);
					break;
				}
				case 131: {
					int text = readByte() - 2;
					int pos = readByte();
					int value = readByte();
					int signed = readByte();
					StringBuffer buffer = new StringBuffer(GameEngine.getText(text));
					// A negative position appends; with the unsigned option, -1 is written as
					// 4294967295.
					if (pos < 0) {
						pos = buffer.length();
					}
					if (signed != 0) {
						buffer.insert(pos, String.valueOf(value));
					} else {
						buffer.insert(pos, String.valueOf(value & 0xFFFFFFFFL));
					}
					GameEngine.setText(text, buffer.toString());
					break;
				}
				case 133: {
					int textIndex = readByte() - 2;
					byte first = scripts[scriptByteIndex++];
					byte second = scripts[scriptByteIndex++];
					// Text size in 1/64-tile units, taking the pixel size through fixed point.
					storeVar(first, fixedToTileX(GameEngine.textWidth(textIndex) << 7));
					storeVar(second, fixedToTileY(GameEngine.textHeight(textIndex) << 7));
					break;
				}
				case 135:
					// Same as opcode 19 but without yielding.
					advanceAnim();
					break;
				case 139: {
					int frameIndex = readByte();
					int depth = readByte();
					int slot = -1;
					setFrame((short) frameIndex);
					// Reuses the first free particle slot; otherwise it appends, reserving a queue
					// position with -9999, and gives up silently at 400 particles. This object's
					// own frame and bounds change either way.
					for (int i = 0; i < spriteCount; i++) {
						if (sprites[i] == null) {
							slot = i;
							break;
						}
					}
					if (slot == -1) {
						if (spriteCount >= 400) {
							break;
						}
						slot = spriteCount;
						queue[spriteCount + scriptCount] = -9999;
						spriteCount++;
					}
					// The particle copies the current bounds, position, frame and scroll, so later
					// changes to this object do not affect it.
					sprites[slot] = new Particle(bL, bR, bT, bB, myX, myY, frame, (short) (depth * 1000));
					sprites[slot].scrollX = scrollX;
					sprites[slot].scrollY = scrollY;
					enqueue(~slot);
					break;
				}
				case 148:
					images = new Sprite[readByte()];
					break;
				case 149:
					images = null;
					break;
				case 150: {
					String path = "/" + readString();
					images[imageIndex] = null;
					images[imageIndex] = Sprite.load(path);
					break;
				}
				case 152:
					images[imageIndex] = null;
					break;
				case 153:
					drawImageAt(imageIndex, readByte(), readByte());
					break;
				case 154:
					imageIndex = readByte();
					break;
				case 157:
					GameEngine.setText(readByte() - 2, Integer.toString(readByte()));
					break;
				case 158: {
					int target = readByte() - 2;
					int source = readByte() - 2;
					StringBuffer buffer = new StringBuffer(GameEngine.getText(target));
					buffer.append(GameEngine.getText(source));
					GameEngine.setText(target, buffer.toString());
					break;
				}
				case 164:
					GameEngine.textCache[readShort() - 2] = -1;
					break;
				case 165:
					// Layout width is given in tiles and converted to pixels.
					accumulator = GameEngine.layoutText(readByte(), readByte() - 2, readByte() - 2, readByte() * this.tileWidth);
					break;
				case 167: {
					// Uses the cell from the last opcode 7 probe in this execute call, or cell 0,0
					// if none ran; only particles strictly inside the cell are removed, and their
					// count goes into the accumulator.
					short left = (short) (cellX * cellSizeW);
					short top = (short) (cellY * cellSizeH);
					accumulator = 0;
					for (int i = 0; i < spriteCount; i++) {
						if (sprites[i] != null && sprites[i].x > left && sprites[i].x < left + cellSizeW
								&& sprites[i].y > top && sprites[i].y < top + cellSizeH) {
							sprites[i] = null;
							accumulator++;
						}
					}
					break;
				}
				case 177: {
					byte var = scripts[scriptByteIndex++];
					storeVar(var, resolveVar(var) >> readByte());
					break;
				}
				case 179: {
					// The rectangle is given as x1, x2, y1, y2 in 1/64 tile relative to this
					// object's position; the accumulator becomes 1 on a hit.
					int x1 = toFixedX(readByte()) >> 7;
					int x2 = toFixedX(readByte()) >> 7;
					int y1 = toFixedY(readByte()) >> 7;
					int y2 = toFixedY(readByte()) >> 7;
					int left = x1 + myX;
					int right = x2 + myX;
					int top = y1 + myY;
					int bottom = y2 + myY;
					accumulator = 0;
					targetIndex = -1;
					for (int i = 0; i < scriptCount; i++) {
						scanIndex++;
						// The scan resumes after the last match each call, rotating through
						// objects; a hit stores the object into targetIndex for later
						// target-variable access.
						if (scanIndex >= scriptCount) {
							// A hit excludes this object and any object already flagged for
							// removal.
							scanIndex = 0;
						}
						if (objects[scanIndex] != null && objects[scanIndex] != this && !objects[scanIndex].needRemove
								&& objects[scanIndex].bL <= right && objects[scanIndex].bR >= left
								&& objects[scanIndex].bT <= bottom && objects[scanIndex].bB >= top) {
							accumulator = 1;
							targetIndex = scanIndex;
							break;
						}
					}
					break;
				}
				case 182:
					// Makes the colour set by extended opcode 28 current.
					currentRed = GameEngine.colorRed;
					currentGreen = GameEngine.colorGreen;
					currentBlue = GameEngine.colorBlue;
					colorChanged = true;
					break;
				case 188:
					// operand byte is skipped
					scriptByteIndex++;
					break;
				case 196: {
					byte var = scripts[scriptByteIndex++];
					int base = readUnsignedShort();
					int offset = readByte() << 1;
					int value = resolveVar(var);
					// Stores a 16-bit little-endian value, the counterpart of extended opcode 69.
					scripts[base + offset] = (byte) (value & 0xFF);
					scripts[base + offset + 1] = (byte) (value >> 8);
					break;
				}
				case 199:
					// Opcodes 199 and 200 turn pixels into 1/64-tile units, and 201 and 202 turn
					// them back: with tileWidth 16, 32 pixels give 128 and 128 gives 32.
					storeVar(scripts[scriptByteIndex++], (readByte() << 6) / this.tileWidth);
					break;
				case 200:
					storeVar(scripts[scriptByteIndex++], (readByte() << 6) / this.tileHeight);
					break;
				case 201:
					storeVar(scripts[scriptByteIndex++], readByte() * this.tileWidth >> 6);
					break;
				case 202:
					storeVar(scripts[scriptByteIndex++], readByte() * this.tileHeight >> 6);
					break;
				case 215:
					storeVar(scripts[scriptByteIndex++], GameEngine.getTextValue(readByte() - 2));
					break;
				case 218:
					scrollX = (short) readByte();
					scrollY = (short) readByte();
					GameEngine.setScroll(scrollX, scrollY);
					break;
				case 222:
					// The sign bit is cleared so the clock value is never negative.
					accumulator = (int) (System.currentTimeMillis() & 0x7FFFFFFFL);
					break;
				case 229:
					textFile = readString();
					break;
				case 230:
					progressEnabled = true;
					break;
				case 233: {
					int base = readUnsignedShort();
					InputStream is = GameEngine.openResource("/" + readString());
					try {
						// Loads resource bytes into scripts from base onwards and puts the byte
						// count in the accumulator; the stream is closed even when reading fails.
						accumulator = GameEngine.readFully(is, scripts, base, -1);
					} finally {
						is.close();
					}
					break;
				}
				case 240:
					// operand byte is skipped
					scriptByteIndex++;
					break;
				// Unknown extended opcodes read no operands.
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
		}
		catch(Exception e){
			// Any runtime failure in a script ends the object and clears allowProgress.
			CGame.allowProgress = false;
			return true;
		}
	}

}
