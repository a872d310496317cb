import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Boots MicroEmulator once per test JVM without starting a MIDlet, writes the resources that the
// tests make beside the test classes (where GameEngine.openResource finds them first), and runs
// scripts as CGame does.
public class Host
{
	static File dir;

	static void boot() throws Exception {
		// dir is set only by a finished boot, so later calls do nothing.
		if (dir != null)
			return;
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common common = (Common) field.get(new Headless());
		ArrayList params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		common.initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// Test resources are written at the class path root, where a "/name" resource lookup finds
		// them.
		dir = new File(Host.class.getResource("/").toURI());
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}

	// Script bytes: an Integer is one byte, a String its chars and a 0.
	static byte[] code(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				byte[] s = ((String) part).getBytes();
				out.write(s, 0, s.length);
				out.write(0);
			} else {
				// Only the low byte is written: 255 is -1, and 188, 0 is a two-byte 188.
				out.write((Integer) part);
			}
		}
		return out.toByteArray();
	}

	// /allscripts1.bin: magic, 3-byte offsets from the table's start, then each script behind its
	// 2-byte length and a reserved byte.
	static void archive(byte[]... scripts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		out.write('S');
		out.write('C');
		for (byte[] script : scripts) {
			// Offsets count from the start of the table: with two scripts the first starts at 6
			// and the second 3 bytes plus the first's length later.
			int at = 3 * scripts.length + body.size();
			out.write(at);
			out.write(at >> 8);
			out.write(at >> 16);
			body.write(script.length);
			body.write(script.length >> 8);
			body.write(0);
			body.write(script, 0, script.length);
		}
		body.writeTo(out);
		write("allscripts1.bin", out.toByteArray());
	}

	// Starts script 0 of the scripts on a 176 x 208 view; its first frame runs.
	static void start(byte[]... scripts) throws Exception {
		boot();
		archive(scripts);
		// The view size CGame would take from the canvas.
		GameEngine.viewWidth = 176;
		GameEngine.viewHeight = 208;
		CGame.allowProgress = true;
		SceneScript.startLevel(null);
	}

	// A 24-bit BMP, stored bottom-up, from rows of RGB.
	static byte[] bmp(int w, int h, int[] rgb) {
		int stride = w * 3 + 3 & ~3;
		byte[] b = new byte[54 + stride * h];
		// Pairs of file offset and little-endian value: "BM", data at 54, width, height, one plane
		// and 24 bits.
		int[] header = { 0, 'B' | 'M' << 8, 10, 54, 18, w, 22, h, 26, 1 | 24 << 16 };
		for (int i = 0; i < header.length; i += 2) {
			for (int k = 0; k < 4; k++)
				b[header[i] + k] = (byte) (header[i + 1] >> 8 * k);
		}
		for (int i = 0; i < w * h; i++) {
			// Row i / w from the top is stored h - 1 - i / w rows up from the data's start.
			int p = 54 + (h - 1 - i / w) * stride + i % w * 3;
			b[p] = (byte) rgb[i];
			b[p + 1] = (byte) (rgb[i] >> 8);
			b[p + 2] = (byte) (rgb[i] >> 16);
		}
		return b;
	}

	// Test tileset "t": frame 0 a red 8 x 8 block anchored at its centre; frame 1 an 8 x 8
	// block, green above blue, anchored at its top left.
	static void tileset() throws IOException {
		int[] rgb = new int[16 * 8];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = i % 16 < 8 ? 0xFF0000 : i / 16 < 4 ? 0x00FF00 : 0x0000FF;
		write("t.bmp", bmp(16, 8, rgb));
		// Frame count 2, then frame 0 at (0, 0), 8 x 8, offset (-4, -4); frame 1 at (8, 0), 8 x 8,
		// offset (0, 0).
		write("t.frm", code(0, 2, 0, 0, 0, 0, 0, 8, 0, 8, 255, 252, 255, 252, 0, 8, 0, 0, 0, 8, 0, 8, 0, 0, 0, 0));
	}

	// Background "tb": 8-pixel tiles, 1 brown and 2 teal, on a 30 x 30 map of tile 1 with tile 2
	// at (1, 0), overlay tile 1 of sheet "to" (yellow) at (2, 0) and flags 5 at (3, 0).
	static void background() throws Exception {
		boot();
		tileset();
		int[] rgb = new int[16 * 8];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = i % 16 < 8 ? 0x804000 : 0x008080;
		write("tb.bmp", bmp(16, 8, rgb));
		for (int i = 0; i < 64; i++)
			rgb[i] = 0xFFFF00;
		// The first 64 entries are yellow, an 8 x 8 sheet.
		write("to.bmp", bmp(8, 8, rgb));
		byte[] map = new byte[6 + 3 * 900];
		// Tile size 8 by 8, then 30 and 30 as big-endian shorts.
		System.arraycopy(code(8, 8, 0, 30, 0, 30), 0, map, 0, 6);
		for (int i = 0; i < 900; i++)
			map[6 + i] = 1;
		map[6 + 1] = 2;
		map[6 + 900 + 2] = 1;
		map[6 + 1800 + 3] = 5;
		write("tb.map", map);
	}

	// Enters level 1, which runs the given script, with tileset "t" and no background; the
	// level's first frame runs.
	static void level(byte[] script) throws Exception {
		boot();
		tileset();
		// Script 0 loads tileset "t" and enters level 1, the given script.
		start(code(63, 8, "t", 63, 2, 1, 0), script);
		SceneScript.updateSprites();
	}

	// The last frame drawn into an image: its RGB pixels, row by row.
	static int[] render() {
		Image image = Image.createImage(176, 208);
		GameEngine.graphics = image.getGraphics();
		SceneScript.renderScene(GameState.view);
		int[] rgb = new int[176 * 208];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}
}
