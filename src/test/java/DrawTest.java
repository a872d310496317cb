import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

// Scripts run on a level with tileset "t" (frame 0 red, centred; frame 1 green over blue) and
// 16-pixel cells; every frame is rendered into an image and its pixels read back.
public class DrawTest
{
	/**
	 * Counts color pixels in [x0, x1) by [y0, y1) of a 176-wide render.
	 */
	static int count(int[] rgb, int x0, int y0, int x1, int y1, int color) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if (rgb[y * 176 + x] == color)
					n++;
			}
		}
		return n;
	}

	@Test
	public void objectsAreDrawnInDepthOrderAndOffScreenOnesAreCulled() throws Exception {
		// Blue at depth 2 and red at depth 1 fill the same square; a third object far off the
		// screen counts its frames in variable 30.
		Host.level(Host.code(63, 65, 0, 0, 63, 6, 2, 22, 0, 63, 6, 1, 48, 0, 63, 1, 74, 0, 2, 10, 18, 0,
				5, 2, 0, 2, 0, 63, 28, 0, 0, 255, 63, 29, 0, 0, 64, 0, 64, 0, 0, 0, 0, 0, 2, 10, 27, 0,
				5, 2, 0, 2, 0, 63, 28, 255, 0, 0, 63, 29, 0, 0, 64, 0, 64, 0, 0, 0, 0, 0, 2, 10, 53, 0,
				5, 50, 0, 50, 0, 3, 0, 4, 30, 2, 10, 81, 0));
		// After the first frame, red is shown at the shared square's pixel.
		assertEquals(0xFF0000, Host.render()[45 * 176 + 45]);
		int frames = SceneScript.globalVariables[30];
		SceneScript.updateSprites();
		SceneScript.updateSprites();
		// Two frames on, blue is shown at the same pixel.
		assertEquals(0x0000FF, Host.render()[45 * 176 + 45]);
		// The far object is culled, so its frame counter does not advance.
		assertEquals(frames, SceneScript.globalVariables[30]);
	}

	@Test
	public void framesStepThroughAnimationsAndFrameCycles() throws Exception {
		// 19 at (40, 40), 18 at (88, 40) and 63/135 at (136, 40), each over frames 0 and 1.
		Host.level(Host.code(63, 65, 0, 0, 63, 1, 26, 0, 63, 1, 38, 0, 5, 2, 0, 2, 0, 19, 0, 2, 1, 1, 1,
				10, 17, 0, 5, 5, 0, 2, 0, 18, 0, 2, 2, 10, 31, 0,
				5, 8, 0, 2, 0, 63, 135, 0, 2, 1, 1, 1, 2, 10, 43, 0));
		int[] rgb = Host.render();
		for (int x = 40; x <= 136; x += 48)
			assertEquals(0xFF0000, rgb[38 * 176 + x - 2]);
		SceneScript.updateSprites();
		rgb = Host.render();
		for (int x = 40; x <= 136; x += 48) {
			// Frame 1 hangs from its top left at (x, 40): green on rows 40 to 43, blue on 44 to
			// 47; the red frame's pixel is now black.
			assertEquals(0, rgb[38 * 176 + x - 2]);
			assertEquals(0x00FF00, rgb[41 * 176 + x + 1]);
			assertEquals(0x0000FF, rgb[46 * 176 + x + 1]);
		}
	}

	@Test
	public void textIsAlignedAndFramesAreTransformed() throws Exception {
		// Text 0 centred at (88, 40); frame 1 flipped upside down (transform 1) at (40, 88).
		Host.level(Host.code(63, 65, 0, 0, 5, 5, 0, 2, 0, 63, 20, 2, 1, 0, 5, 2, 0, 5, 0,
				63, 22, 1, 1, 0, 0, 0, 2, 10, 4, 0));
		Host.write("tx.txt", "WWW\n".getBytes());
		GameEngine.loadData("tx.txt");
		SceneScript.updateSprites();
		int[] rgb = Host.render();
		int half = Font.getDefaultFont().stringWidth("WWW") / 2;
		// Text centred at 88 has white pixels on both sides of the centre.
		assertTrue(count(rgb, 88 - half, 40, 88, 54, 0xFFFFFF) > 0);
		assertTrue(count(rgb, 88, 40, 88 + half, 54, 0xFFFFFF) > 0);
		// Nothing white lies left of the centred text, with 2 pixels to spare.
		assertEquals(0, count(rgb, 0, 40, 86 - half, 54, 0xFFFFFF));
		// Flipped upside down, frame 1 covers rows 80 to 87 with blue on top and green below.
		assertEquals(0x0000FF, rgb[81 * 176 + 41]);
		assertEquals(0x00FF00, rgb[86 * 176 + 41]);
	}

	@Test
	public void rectanglesColoursAndShake() throws Exception {
		// Background navy, then a yellow 16 x 16 outline centred at (40, 40); next frame a shake of
		// 2 pixels for 5 frames.
		Host.level(Host.code(63, 65, 0, 0, 63, 28, 0, 0, 128, 63, 182, 63, 28, 255, 255, 0, 5, 2, 0, 2, 0,
				63, 29, 1, 0, 64, 0, 64, 0, 1, 0, 1, 0, 2, 63, 27, 0, 8, 0, 20, 0, 0, 0, 0, 0, 2, 10, 45, 0));
		int[] rgb = Host.render();
		// The navy clear colour fills the view.
		assertEquals(0x000080, rgb[200 * 176 + 170]);
		// The 16 x 16 outline centred at (40, 40) spans 32 to 47: (32, 40) is its left side and
		// (40, 47) its bottom.
		assertEquals(0xFFFF00, rgb[40 * 176 + 32]);
		assertEquals(0xFFFF00, rgb[47 * 176 + 40]);
		// The outline's inside keeps the clear colour.
		assertEquals(0x000080, rgb[40 * 176 + 40]);
		SceneScript.updateSprites();
		// A shake only sets the counters; nothing is drawn.
		assertEquals(5, GameEngine.shakeTime);
		assertEquals(2, GameEngine.shakeAmp);
		Host.render();
		// Each render uses up one frame of shake and offsets by at most the amplitude.
		assertEquals(4, GameEngine.shakeTime);
		assertTrue(Math.abs(GameEngine.shakeX) <= 2 && Math.abs(GameEngine.shakeY) <= 2);
	}

	@Test
	public void imagesLoadDrawAndAreDropped() throws Exception {
		Host.boot();
		int[] pixels = new int[16];
		for (int i = 1; i < 16; i++)
			pixels[i] = 0x00FFFF;
		// The magenta pixel at the top left becomes transparent.
		pixels[0] = 0xFF00FF;
		Host.write("ti.bmp", Host.bmp(4, 4, pixels));
		// Image 1 of 2, centred at (40, 40); dropped the next frame, then the array.
		Host.level(Host.code(63, 65, 0, 0, 5, 2, 0, 2, 0, 63, 148, 2, 63, 154, 1, 63, 150, "ti.bmp",
				63, 153, 1, 1, 2, 63, 152, 2, 63, 149, 2, 10, 34, 0));
		int[] rgb = Host.render();
		// The 4 x 4 image centred at 40 starts at 38; its clear corner shows the black background.
		assertEquals(0, rgb[38 * 176 + 38]);
		assertEquals(0x00FFFF, rgb[40 * 176 + 40]);
		SceneScript.updateSprites();
		assertNull(SceneScript.images[1]);
		SceneScript.updateSprites();
		assertNull(SceneScript.images);
	}

	@Test
	public void particlesAreDrawnAndClearedByCell() throws Exception {
		// A particle of frame 0 at (40, 40); next frame 7 finds its cell and 63/167 clears it.
		Host.level(Host.code(63, 65, 0, 0, 5, 2, 0, 2, 0, 63, 139, 0, 0, 2, 7, 0, 0, 255, 0, 63, 167,
				63, 17, 40, 2, 10, 24, 0));
		assertEquals(0xFF0000, Host.render()[40 * 176 + 40]);
		SceneScript.updateSprites();
		// Variable 40 is set to 1 once the particle is found in its cell.
		assertEquals(1, SceneScript.globalVariables[40]);
		assertNull(SceneScript.sprites[0]);
		// The cleared particle is no longer drawn.
		assertEquals(0, Host.render()[40 * 176 + 40]);
	}

	@Test
	public void scrollAndModesPlaceWhatIsDrawn() throws Exception {
		// View at x 100; a 4 x 4 square at (120, 40) with 50 percent scroll and 3 pixels down.
		Host.level(Host.code(63, 66, 188, 0, 104, 0, 5, 7, 0, 2, 0, 63, 218, 50, 3,
				63, 29, 0, 0, 16, 0, 16, 0, 0, 0, 0, 0, 2, 10, 27, 0));
		int[] rgb = Host.render();
		// 120 less the view's 100 gives 20, and half of 100 is added back: x 70; y 40 + 3 = 43.
		assertEquals(0xFFFFFF, rgb[44 * 176 + 71]);
		// Where the square would be with no scroll, nothing is drawn.
		assertEquals(0, rgb[41 * 176 + 21]);
		// On background "tb", a white 4 x 4 square inside overlay tile (2, 0); then the overlay goes below
		// the world (63/27 sub 1) and the background tiles are left out (63/53).
		Host.background();
		Host.start(Host.code(63, 8, "t", 63, 4, "tb", 63, 3, "to", 63, 2, 1, 0),
				Host.code(63, 65, 0, 0, 5, 2, 0, 0, 0, 63, 29, 0, 0, 32, 0, 32, 0, 1, 0, 1, 0, 2,
						63, 27, 1, 1, 63, 53, 1, 63, 29, 0, 0, 32, 0, 32, 0, 1, 0, 1, 0, 2, 10, 29, 0));
		SceneScript.updateSprites();
		rgb = Host.render();
		// With the overlay above the world, the yellow overlay tile covers the white square.
		assertEquals(0xFFFF00, rgb[4 * 176 + 20]);
		// Background tile 1 is brown.
		assertEquals(0x804000, rgb[4 * 176 + 4]);
		SceneScript.updateSprites();
		rgb = Host.render();
		// Reset after rendering, so the following tests start in the default modes.
		GameEngine.renderMode = 0;
		GameEngine.overlayMode = 0;
		// With the overlay below the world, the white square shows.
		assertEquals(0xFFFFFF, rgb[4 * 176 + 20]);
		assertEquals(0xFFFF00, rgb[1 * 176 + 17]);
		// With background tiles left out, only the black clear colour remains.
		assertEquals(0, rgb[4 * 176 + 4]);
	}

	@Test
	public void cameraJumpsEasesFollowsAndStaysOnTheMap() throws Exception {
		// 63/65 to tile (10, 10); 63/67 eases toward (20, 10); 63/82 in mode 1 jumps to the object
		// at (488, 168); 63/66 to (0, 0) is clamped to the map.
		Host.level(Host.code(63, 65, 10, 10, 2, 63, 67, 20, 10, 2, 63, 13, 1, 5, 30, 0, 10, 0, 63, 82, 2,
				63, 13, 0, 63, 66, 0, 0, 0, 0, 2, 10, 30, 0));
		// The first frame jumps straight to the target.
		assertEquals(72, GameEngine.viewX);
		assertEquals(56, GameEngine.viewY);
		Host.render();
		SceneScript.updateSprites();
		// An eased frame moves a quarter of the way.
		assertEquals(112, GameEngine.viewX);
		SceneScript.updateSprites();
		// Mode 1 jumps to the object.
		assertEquals(400, GameEngine.viewX);
		assertEquals(64, GameEngine.viewY);
		SceneScript.updateSprites();
		// A target of (0, 0) is clamped to the map's start.
		assertEquals(0, GameEngine.viewX);
		assertEquals(0, GameEngine.viewY);
	}
}
