/*
 * Turns a BMP resource into a MIDP image: the file is read whole into memory, its rows turned into
 * ARGB ints and passed to createRGBImage. offsetX and offsetY hold the overlay's scroll, read by
 * GameEngine.drawOverlay.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
	/**
	 * Percent of the view's x motion that the overlay follows; offsetY shifts it down in pixels.
	 */
	public static short offsetX = 100;
	public static short offsetY;

	// Decodes an uncompressed 24-bit BMP; with transparent, magenta pixels are clear. A missing or
	// unreadable file gives null.
	public static Image load(String path, boolean transparent) {
		try {
			InputStream is = GameEngine.openResource(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			is.close();
			byte[] b = out.toByteArray();
			// Little-endian header fields: pixel data offset at 10, width at 18, height at 22.
			int data = readInt(b, 10);
			int width = readInt(b, 18);
			int height = readInt(b, 22);
			// Rows are stored bottom-up, each padded to four bytes.
			int stride = width * 3 + 3 & ~3;
			int[] rgb = new int[width * height];
			for (int y = 0; y < height; y++) {
				int p = data + (height - 1 - y) * stride;
				for (int x = 0; x < width; x++, p += 3) {
					// Each pixel is stored blue, green, red.
					int c = (b[p + 2] & 0xFF) << 16 | (b[p + 1] & 0xFF) << 8 | b[p] & 0xFF;
					rgb[y * width + x] = transparent && c == 0xFF00FF ? 0 : 0xFF000000 | c;
				}
			}
			return Image.createRGBImage(rgb, width, height, transparent);
		} catch (Exception e) {
			return null;
		}
	}

	private static int readInt(byte[] b, int p) {
		return b[p] & 0xFF | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | b[p + 3] << 24;
	}

	public static void setOffset(short x, short y) {
		offsetX = x;
		offsetY = y;
	}
}
