import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class TileMap
{
	private static Image lastSheet;
	public Image sheet;
	// Per frame: x, y, width and height in the sheet, then the x and y offset from the anchor.
	public short[] frames;

	/**
	 * With sameSet the last loaded sheet is reused rather than decoded again.
	 */
	public TileMap(String name, boolean sameSet) {
		if (!sameSet || lastSheet == null)
			lastSheet = ImageLoader.load("/" + name + ".bmp", true);
		sheet = lastSheet;
		DataInputStream in = new DataInputStream(GameEngine.openResource("/" + name + ".frm"));
		try {
			// The frame count, then six big-endian shorts per frame; a short file leaves the
			// remaining entries 0.
			frames = new short[in.readShort() * 6];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = in.readShort();
			}
			in.close();
		} catch (IOException e) {
		}
	}

	public int frameOffsetX(int f) {
		return frames[f * 6 + 4];
	}

	public int frameOffsetY(int f) {
		return frames[f * 6 + 5];
	}

	public int frameWidth(int f) {
		return frames[f * 6 + 2];
	}

	public int frameHeight(int f) {
		return frames[f * 6 + 3];
	}
}
