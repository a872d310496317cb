/*
 * Keeps the static state shared by the canvas and the scene scripts and turns it into pixels.
 * Texts are read from a resource into fixed-length slots of one char array, and a tile map gives
 * background and overlay layers. During an update, scripts record draw commands into the selected
 * bank, and updateCamera sets viewX and viewY from a camera kept in 1/128 pixel units. On paint,
 * renderViewport fills the view, draws the buffered background tiles and the overlay, then replays
 * the shown bank. World commands take the scroll and viewX in force when they are recorded, not
 * when they are drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine
{
	/**
	 * Top-left of the view in world pixels, set by updateCamera and read by record,
	 * drawBackground, drawOverlay and Particle.
	 */
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static boolean paused;
	public static boolean loading;
	public static boolean progressEnabled;
	/**
	 * Loading percentage, 0 to 100, that the canvas shows as a bar while loading is set.
	 */
	public static byte progress;
	public static boolean cameraSet;
	public static boolean spritesDrawn;
	// The Graphics that the canvas hands over for renderViewport.
	public static Graphics graphics;

	public static String[] texts;
	public static char[] textChars;
	public static short[] textOffsets;
	/**
	 * Pixel width of each text's widest line; -1 means it has not been measured since setText.
	 */
	public static int[] textCache;

	public static Image backgroundImage;
	public static Image overlayImage;
	public static boolean noBackground;
	/**
	 * Pixel width of the overlay sheet; 0 turns the overlay off.
	 */
	public static int overlayWidth;
	public static byte[] tileLayer;
	public static byte[] tileLayerOverlay;
	public static byte[] tileFlags;
	public static int baseTileWidth;
	public static int baseTileHeight;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Cells per map row, used as col + row * rowStride; loadTileLayer sets it to mapWidth.
	 */
	public static int rowStride;
	public static int rowCount;
	public static int mapSize;
	/**
	 * World position in pixels of the map's top-left corner.
	 */
	private static int layerX;
	private static int layerY;
	// Off-screen buffer of background tile rows, anchored at tile (layerCol, layerRow); a set bit
	// of layerDirty marks a row to redraw.
	private static Image layerImage;
	private static int layerCol;
	private static int layerRow;
	private static int layerDirty;

	/**
	 * Background tiles are drawn only while this is 0.
	 */
	public static int renderMode;
	/**
	 * 1 puts the overlay beneath the world commands; any other value puts it above them and
	 * beneath the screen commands.
	 */
	public static byte overlayMode;
	/**
	 * Colour stamped into each recorded command; the current values are the fill behind everything
	 * and behind empty background tiles.
	 */
	public static short colorRed;
	public static short colorGreen;
	public static short colorBlue;
	public static short currentRed;
	public static short currentGreen;
	public static short currentBlue;
	/**
	 * When set, the next drawBackground redraws every row with the new fill.
	 */
	public static boolean colorChanged;
	public static int shakeX;
	public static int shakeY;
	/**
	 * Frames of shake left, counted down once per rendered frame; shakeAmp is the largest offset
	 * in pixels.
	 */
	public static int shakeTime;
	public static int shakeAmp;
	private static Random random = new Random();
	/**
	 * Percent of the camera's x motion that world commands follow: 100 moves them fully with the
	 * view, 0 pins them to the screen; drawScrollY shifts them down in pixels.
	 */
	private static int drawScrollX = 100;
	private static int drawScrollY;
	// Each bank holds draw commands of seven ints: kind (16 added for world space), x, y, three
	// arguments and the colour.
	private static int[][] banks = new int[3][7 * 64];
	private static int[] bankSizes = new int[3];
	/**
	 * Scripts record into bank while renderViewport replays shownBank, so one bank can be built
	 * while another is shown; both range from 0 to 2.
	 */
	private static int bank = 1;
	private static int shownBank = 2;

	/**
	 * In mode 1 updateCamera leaves the camera where it is unless cameraReset is set.
	 */
	public static byte cameraMode;
	/**
	 * Camera centre in 1/128 pixel units; the target is where it eases to.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int cameraVelX;
	public static int cameraVelY;
	/**
	 * Half the view size in 1/128 pixel units; a view 176 wide gives 11264.
	 */
	public static int scrollOffsetX;
	public static int scrollOffsetY;
	public static int cameraMarginX;
	public static int cameraMarginY;
	/**
	 * While set, updateCamera jumps straight to the target; renderViewport clears it once a frame
	 * is drawn.
	 */
	public static boolean cameraReset;

	public static InputStream openResource(String path) {
		return GameEngine.class.getResourceAsStream(path);
	}

	/**
	 * Two bytes, low first: 0x34 then 0x12 give 0x1234.
	 */
	public static int readLength(InputStream is) throws IOException {
		return is.read() & 0xFF | (is.read() & 0xFF) << 8;
	}

	// Reads len bytes, or with len -1 until the end of the stream or of buf; returns the count.
	public static int readFully(InputStream is, byte[] buf, int off, int len) throws IOException {
		// Stops early when read returns 0 or -1, so a short stream gives a smaller count.
		int end = len < 0 ? buf.length : off + len;
		int pos = off;
		int n;
		while (pos < end && (n = is.read(buf, pos, end - pos)) > 0) {
			pos += n;
		}
		return pos - off;
	}

	/**
	 * Splits the UTF-8 resource into lines at '\n', dropping '\r' and keeping a last line that has
	 * no newline; an exception while reading keeps the lines read so far.
	 */
	public static void loadData(String name) {
		Vector lines = new Vector();
		try {
			InputStreamReader in = new InputStreamReader(openResource("/" + name), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			in.close();
			if (line.length() > 0)
				lines.addElement(line.toString());
		} catch (Exception e) {
		}
		texts = new String[lines.size()];
		lines.copyInto(texts);
		// Each text gets a slot of its own length, at least 32 chars; 0 ends a shorter text.
		textOffsets = new short[texts.length + 1];
		// For a 3-char and a 40-char text the offsets are 0, 32 and 72.
		for (int i = 0; i < texts.length; i++) {
			textOffsets[i + 1] = (short) (textOffsets[i] + Math.max(texts[i].length(), 32));
		}
		textChars = new char[textOffsets[texts.length]];
		textCache = new int[texts.length];
		for (int i = 0; i < texts.length; i++) {
			setText(i, texts[i]);
		}
	}

	/**
	 * Reads up to the first 0 in the slot, or the whole slot when it is full.
	 */
	public static String getText(int i) {
		int end = textOffsets[i];
		while (end < textOffsets[i + 1] && textChars[end] != 0) {
			end++;
		}
		return new String(textChars, textOffsets[i], end - textOffsets[i]);
	}

	/**
	 * A string longer than its slot is cut to the slot length, and then no 0 follows it.
	 */
	public static void setText(int i, String s) {
		int pos = textOffsets[i];
		int n = Math.min(s.length(), textOffsets[i + 1] - pos);
		s.getChars(0, n, textChars, pos);
		if (pos + n < textOffsets[i + 1])
			textChars[pos + n] = 0;
		textCache[i] = -1;
	}

	/**
	 * Gives 0 when the trimmed text is not a decimal number.
	 */
	public static int getTextValue(int i) {
		try {
			return Integer.parseInt(getText(i).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Splits at each '|': "A||B" gives "A", "" and "B", and a text with no '|' gives one line.
	 */
	private static String[] textLines(int i) {
		String s = getText(i);
		Vector lines = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf('|', start)) >= 0) {
			lines.addElement(s.substring(start, end));
			start = end + 1;
		}
		lines.addElement(s.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static int textWidth(int i) {
		if (textCache[i] < 0) {
			String[] lines = textLines(i);
			textCache[i] = 0;
			for (int j = 0; j < lines.length; j++) {
				textCache[i] = Math.max(textCache[i], Font.getDefaultFont().stringWidth(lines[j]));
			}
		}
		return textCache[i];
	}

	/**
	 * Not cached, unlike textWidth.
	 */
	public static int textHeight(int i) {
		return textLines(i).length * Font.getDefaultFont().getHeight();
	}

	// Copies text source from char start into target, turning into | the last space before a line
	// would pass width pixels; returns the number of lines.
	public static int layoutText(int start, int target, int source, int width) {
		// Characters before start are left out, and the result is cut to the target's slot.
		String s = getText(source);
		Font font = Font.getDefaultFont();
		StringBuffer out = new StringBuffer();
		int lines = 1;
		int lineStart = 0;
		int space = -1;
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			out.append(c);
			if (c == '|') {
				lines++;
				lineStart = out.length();
				space = -1;
			} else if (c == ' ') {
				space = out.length() - 1;
			} else if (space >= 0 && font.substringWidth(out.toString(), lineStart, out.length() - lineStart) > width) {
				out.setCharAt(space, '|');
				lines++;
				lineStart = space + 1;
				space = -1;
			}
		}
		setText(target, out.toString());
		return lines;
	}

	// /<name>.map: byte tile width and height, short map width and height, then a byte a cell of
	// the background tiles, the overlay tiles and the tile flags.
	public static boolean loadTileLayer(String name, int x, int y) {
		InputStream is = openResource("/" + name + ".map");
		if (is == null)
			return false;
		try {
			// Shorts are read big-endian; a file shorter than the header and three layers returns
			// false after the sizes and arrays read so far have been replaced.
			DataInputStream in = new DataInputStream(is);
			baseTileWidth = in.readUnsignedByte();
			baseTileHeight = in.readUnsignedByte();
			mapWidth = in.readShort();
			mapHeight = in.readShort();
			rowStride = mapWidth;
			rowCount = mapHeight;
			mapSize = mapWidth * mapHeight;
			tileLayer = new byte[mapSize];
			tileLayerOverlay = new byte[mapSize];
			tileFlags = new byte[mapSize];
			in.readFully(tileLayer);
			in.readFully(tileLayerOverlay);
			in.readFully(tileFlags);
			in.close();
		} catch (IOException e) {
			return false;
		}
		// Only a full read moves the map origin.
		layerX = x;
		layerY = y;
		return true;
	}

	/**
	 * Drops each layer whose sheet is missing: the tiles without backgroundImage, the overlay
	 * cells when overlayWidth is 0.
	 */
	public static void unloadTileset() {
		if (backgroundImage == null)
			tileLayer = null;
		if (overlayWidth == 0)
			tileLayerOverlay = null;
	}

	/**
	 * The next drawBackground then creates a new buffer sized to the current view and tile size.
	 */
	public static void clearLayerState() {
		layerImage = null;
	}

	/**
	 * Marks buffer rows first to last inclusive, counted from the buffer's top rather than the
	 * map's.
	 */
	public static void clearLayer(int first, int last) {
		for (int r = first; r <= last; r++) {
			layerDirty |= 1 << r;
		}
	}

	// After a camera jump every row is redrawn; drawBackground anchors the buffer at the view.
	public static void redrawLayer() {
		layerDirty = -1;
	}

	/**
	 * Puts the camera at the origin with cameraReset set, so the next updateCamera jumps to its
	 * target; empties all banks, records into bank 1 and shows bank 2, draws white on black and
	 * forces a background redraw.
	 */
	public static void resetEngine() {
		cameraMode = 0;
		cameraX = 0;
		cameraY = 0;
		cameraTargetX = 0;
		cameraTargetY = 0;
		cameraVelX = 0;
		cameraVelY = 0;
		cameraReset = true;
		scrollOffsetX = viewWidth << 6;
		scrollOffsetY = viewHeight << 6;
		cameraMarginX = viewWidth >> 2;
		cameraMarginY = viewHeight >> 2;
		shakeX = 0;
		shakeY = 0;
		shakeTime = 0;
		shakeAmp = 0;
		bankSizes = new int[3];
		bank = 1;
		shownBank = 2;
		colorRed = colorGreen = colorBlue = 255;
		currentRed = currentGreen = currentBlue = 0;
		colorChanged = true;
	}

	public static void selectBank(int b) {
		bank = b;
	}

	public static void setBank(int b) {
		shownBank = b;
	}

	/**
	 * Empties only the recording bank; its array keeps its size.
	 */
	public static void clearScene() {
		bankSizes[bank] = 0;
	}

	public static void setScroll(int x, int y) {
		drawScrollX = x;
		drawScrollY = y;
	}

	// World-space commands take the scroll: x follows drawScrollX percent of the camera, y is
	// moved by drawScrollY pixels.
	private static void record(boolean screen, int kind, int x, int y, int a, int b, int c) {
		if (!screen) {
			// Example: viewX 100, drawScrollX 50 and x 20 give 20 + 50 = 70.
			x += viewX * (100 - drawScrollX) / 100;
			y += drawScrollY;
			// replay picks world commands by bit 16, so kinds must stay below 16.
			kind += 16;
		}
		int n = bankSizes[bank];
		// Banks start with room for 64 commands and double when full.
		if (n + 7 > banks[bank].length) {
			int[] grown = new int[banks[bank].length * 2];
			System.arraycopy(banks[bank], 0, grown, 0, n);
			banks[bank] = grown;
		}
		int[] cmds = banks[bank];
		cmds[n] = kind;
		cmds[n + 1] = x;
		cmds[n + 2] = y;
		cmds[n + 3] = a;
		cmds[n + 4] = b;
		cmds[n + 5] = c;
		// The colour is fixed at record time; later colour changes leave this command as it is.
		cmds[n + 6] = colorRed << 16 | colorGreen << 8 | colorBlue;
		bankSizes[bank] = n + 7;
	}

	public static void drawFrameAt(boolean screen, int f, int x, int y) {
		record(screen, 5, x, y, f, 0, 0);
	}

	/**
	 * Type 3 records text i with alignment, type 5 frame i with transform fx; any other type
	 * records nothing.
	 */
	public static void drawSpriteFx(boolean screen, int type, int x, int y, int halign, int valign,
			int i, int fx) {
		if (type == 3)
			record(screen, 3, x, y, i, halign, valign);
		else if (type == 5)
			record(screen, 5, x, y, i, fx, 0);
	}

	/**
	 * Effect 8 starts a shake of w pixels for h rendered frames and records nothing; 6 is an
	 * outline and 7 a filled rectangle, w by h; any other effect does nothing.
	 */
	public static void drawEffectFx(boolean screen, int n, int x, int y, int w, int h) {
		if (n == 8) {
			shakeAmp = w;
			shakeTime = h;
		} else if (n == 6 || n == 7) {
			record(screen, n, x, y, w, h, 0);
		}
	}

	/**
	 * Replay skips the image if SceneScript.images or its slot is null.
	 */
	public static void drawImage(boolean screen, int i, int x, int y) {
		record(screen, 9, x, y, i, 0, 0);
	}

	/**
	 * The clip is set in canvas coordinates before the origin moves to the view. Layers go: fill,
	 * background, overlay in mode 1, world commands with shake, overlay in other modes, then
	 * screen commands without shake. The origin is restored afterwards; the clip is not.
	 */
	public static void renderViewport(Viewport view, TileMap tileset) {
		Graphics g = graphics;
		g.setClip(view.clipX, view.clipY, view.clipWidth, view.clipHeight);
		g.translate(view.x, view.y);
		g.setColor(currentRed, currentGreen, currentBlue);
		g.fillRect(0, 0, viewWidth, viewHeight);
		if (renderMode == 0 && tileLayer != null && backgroundImage != null)
			drawBackground(g);
		if (overlayMode == 1)
			drawOverlay(g);
		if (shakeTime > 0) {
			shakeTime--;
			// nextInt() % (amp + 1) lies between -amp and amp: amp 2 gives -2 to 2.
			shakeX = random.nextInt() % (shakeAmp + 1);
			shakeY = random.nextInt() % (shakeAmp + 1);
		} else {
			shakeX = 0;
			shakeY = 0;
		}
		replay(g, tileset, 16, shakeX, shakeY);
		if (overlayMode != 1)
			drawOverlay(g);
		replay(g, tileset, 0, 0, 0);
		g.translate(-view.x, -view.y);
		// A camera jump thus holds until the first frame is drawn.
		cameraReset = false;
	}

	private static void drawBackground(Graphics g) {
		int x = viewX - layerX;
		int y = viewY - layerY;
		// Two tiles wider and taller than the view, so shifts within a tile stay covered: a 176
		// view of 8-pixel tiles gives (22 + 2) * 8 = 192.
		if (layerImage == null)
			layerImage = Image.createImage((viewWidth / baseTileWidth + 2) * baseTileWidth,
					(viewHeight / baseTileHeight + 2) * baseTileHeight);
		// The buffer is anchored again, and redrawn whole, when the view reaches another tile.
		if (colorChanged || x / baseTileWidth != layerCol || y / baseTileHeight != layerRow) {
			layerCol = x / baseTileWidth;
			layerRow = y / baseTileHeight;
			layerDirty = -1;
			colorChanged = false;
		}
		Graphics lg = layerImage.getGraphics();
		for (int r = 0; r * baseTileHeight < layerImage.getHeight(); r++) {
			if ((layerDirty & 1 << r) == 0)
				continue;
			// A dirty row is first filled with the current colour, which shows through empty
			// tiles.
			lg.setColor(currentRed, currentGreen, currentBlue);
			lg.fillRect(0, r * baseTileHeight, layerImage.getWidth(), baseTileHeight);
			for (int c = 0; c * baseTileWidth < layerImage.getWidth(); c++) {
				drawTile(lg, backgroundImage, backgroundImage.getWidth(), tileLayer, layerCol + c,
						layerRow + r, c * baseTileWidth, r * baseTileHeight);
			}
		}
		layerDirty = 0;
		// The buffer sits at its anchor less the view: x 13 with 8-pixel tiles anchors at column 1
		// and draws at 8 - 13 = -5.
		g.drawImage(layerImage, layerCol * baseTileWidth - x, layerRow * baseTileHeight - y,
				Graphics.TOP | Graphics.LEFT);
	}

	private static void drawOverlay(Graphics g) {
		if (overlayWidth == 0 || tileLayerOverlay == null)
			return;
		// Not buffered: the visible cells are drawn each time, one extra in each axis for partial
		// tiles. x follows offsetX percent of viewX and y moves by offsetY, so offsetX 100 keeps
		// the overlay in step with the background.
		int x = layerX - viewX * ImageLoader.offsetX / 100;
		int y = layerY - viewY + ImageLoader.offsetY;
		int col = -x / baseTileWidth;
		int row = -y / baseTileHeight;
		for (int r = row; r <= row + viewHeight / baseTileHeight + 1; r++) {
			for (int c = col; c <= col + viewWidth / baseTileWidth + 1; c++) {
				drawTile(g, overlayImage, overlayWidth, tileLayerOverlay, c, r, x + c * baseTileWidth,
						y + r * baseTileHeight);
			}
		}
	}

	// Tile n of a layer is the n-th tile of the sheet counted row by row; 0 is none.
	private static void drawTile(Graphics g, Image sheet, int sheetWidth, byte[] layer, int col,
			int row, int x, int y) {
		if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
			return;
		// Cells outside the map are skipped; the byte is read unsigned, giving tiles 1 to 255.
		int t = (layer[col + row * rowStride] & 0xFF) - 1;
		if (t < 0)
			return;
		// A 16-pixel sheet of 8-pixel tiles has 2 per row, so cell value 3 is t 2, taken from (0,
		// 8).
		int perRow = sheetWidth / baseTileWidth;
		g.drawRegion(sheet, t % perRow * baseTileWidth, t / perRow * baseTileHeight, baseTileWidth,
				baseTileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Replays world commands (world 16) or screen commands (world 0) of the shown bank, adding dx
	 * and dy; each command sets its own colour, and kinds other than 3, 5, 6, 7 and 9 are skipped.
	 */
	private static void replay(Graphics g, TileMap tileset, int world, int dx, int dy) {
		int[] cmds = banks[shownBank];
		for (int i = 0; i < bankSizes[shownBank]; i += 7) {
			if ((cmds[i] & 16) != world)
				continue;
			int x = cmds[i + 1] + dx;
			int y = cmds[i + 2] + dy;
			g.setColor(cmds[i + 6]);
			switch (cmds[i] & 15) {
			case 3:
				drawText(g, cmds[i + 3], x, y, cmds[i + 4], cmds[i + 5]);
				break;
			case 5:
				drawFrame(g, tileset, cmds[i + 3], x, y, cmds[i + 4]);
				break;
			case 6:
				// MIDP drawRect covers width + 1 pixels, so w - 1 outlines exactly w by h.
				g.drawRect(x, y, cmds[i + 3] - 1, cmds[i + 4] - 1);
				break;
			case 7:
				g.fillRect(x, y, cmds[i + 3], cmds[i + 4]);
				break;
			case 9:
				if (SceneScript.images != null && SceneScript.images[cmds[i + 3]] != null)
					g.drawImage(SceneScript.images[cmds[i + 3]].image, x, y, Graphics.TOP | Graphics.LEFT);
				break;
			}
		}
	}

	private static void drawText(Graphics g, int i, int x, int y, int halign, int valign) {
		Font font = Font.getDefaultFont();
		String[] lines = textLines(i);
		int anchor = halign == 1 ? Graphics.HCENTER : halign == 2 ? Graphics.RIGHT : Graphics.LEFT;
		y -= lines.length * font.getHeight() * valign / 2;
		g.setFont(font);
		for (int j = 0; j < lines.length; j++) {
			g.drawString(lines[j], x, y + j * font.getHeight(), Graphics.TOP | anchor);
		}
	}

	// Draws frame f turned by the MIDP transform fx; its box around the anchor turns with it.
	private static void drawFrame(Graphics g, TileMap tileset, int f, int x, int y, int fx) {
		int w = tileset.frameWidth(f);
		int h = tileset.frameHeight(f);
		int left = tileset.frameOffsetX(f);
		int top = tileset.frameOffsetY(f);
		// Bit 2 flips across x, bit 1 across y, then bit 4 swaps the axes: a centred 8-wide frame
		// with left -4 keeps -4 under bit 2, while a frame with top 0 and height 8 gets top -8
		// under bit 1, so it ends at y.
		if ((fx & 2) != 0)
			left = -left - w;
		if ((fx & 1) != 0)
			top = -top - h;
		if ((fx & 4) != 0) {
			int t = left;
			left = top;
			top = t;
		}
		g.drawRegion(tileset.sheet, tileset.frames[f * 6], tileset.frames[f * 6 + 1], w, h, fx,
				x + left, y + top, Graphics.TOP | Graphics.LEFT);
	}

	// Clamps the target so that the view stays on the map, then jumps or eases the camera to it.
	public static void updateCamera() {
		// Example: with a 176 view the offset is 11264, and a target at pixel 160 is 20480, so
		// viewX = (20480 - 11264) >> 7 = 72.
		cameraTargetX = clamp(cameraTargetX, layerX, mapWidth * baseTileWidth, scrollOffsetX);
		cameraTargetY = clamp(cameraTargetY, layerY, mapHeight * baseTileHeight, scrollOffsetY);
		if (cameraReset) {
			cameraX = cameraTargetX;
			cameraY = cameraTargetY;
		} else if (cameraMode != 1) {
			// Each call covers a quarter of the gap: from 20480 toward 40960 it moves 5120 to
			// 25600, viewX 112. The shift floors, so a positive gap under 4 stops moving while a
			// negative one keeps stepping by -1.
			cameraVelX = cameraTargetX - cameraX >> 2;
			cameraVelY = cameraTargetY - cameraY >> 2;
			cameraX += cameraVelX;
			cameraY += cameraVelY;
		}
		// From the centre to the view's top-left, in pixels.
		viewX = cameraX - scrollOffsetX >> 7;
		viewY = cameraY - scrollOffsetY >> 7;
	}

	/**
	 * Keeps v between start + half and start + size - half, in 1/128 units; the lower bound is
	 * applied last, so a map narrower than the view lines up with its start. Example: start 0,
	 * size 480, half 11264 and v 0 give 11264, which is viewX 0.
	 */
	private static int clamp(int v, int start, int size, int half) {
		if (v > (start + size << 7) - half)
			v = (start + size << 7) - half;
		if (v < (start << 7) + half)
			v = (start << 7) + half;
		return v;
	}
}
