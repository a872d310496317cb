/*
 * Tests level loading and text handling by starting scripts through Host and asserting on the
 * static state of GameEngine, SceneScript, GameState and CGame. Host.start loads the level state
 * before the first assertions run, and each SceneScript.updateSprites call then advances one
 * frame. One test loads a tiled level and moves on to one without a background, one names
 * resources that do not exist, and one edits, measures and wraps loaded texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class LevelTest
{
	/**
	 * Script bytes passed as the last script to Host.start in the first test.
	 */
	static final byte[] LOOP = Host.code(2, 10, 0, 0);

	@Test
	public void enteringALevelLoadsItsScriptTilesetTilesOverlayAndView() throws Exception {
		// Runs before Host.start. The second test skips it, names a map and image called
		// "nothing", and sees both come back null.
		Host.background();
		// Level 1 sets the camera, draws a frame, then enters level 2, which has no background.
		Host.start(Host.code(63, 8, "t", 63, 4, "tb", 63, 3, "to", 63, 2, 1, 0),
				Host.code(63, 65, 0, 0, 2, 63, 4, "*", 63, 2, 2), LOOP);
		assertFalse(GameEngine.noBackground);
		assertEquals(8, SceneScript.tileset.frameWidth(0));
		assertEquals(8, GameEngine.baseTileWidth);
		assertEquals(30, GameEngine.mapWidth);
		// The map is square: 30 tiles a side gives 30 × 30 = 900 cells.
		assertEquals(900, GameEngine.mapSize);
		assertEquals(5, GameEngine.tileFlags[3]);
		assertEquals(8, GameEngine.overlayWidth);
		assertNotNull(GameState.view);
		SceneScript.updateSprites();
		assertTrue(GameEngine.cameraSet);
		int[] rgb = Host.render();
		// Index is y * 176 + x on the 176-pixel-wide view. The three samples at y 4 fall in
		// 8-pixel tile columns 0, 1 and 2.
		assertEquals(0x804000, rgb[4 * 176 + 4]);
		assertEquals(0x008080, rgb[4 * 176 + 12]);
		assertEquals(0xFFFF00, rgb[4 * 176 + 20]);
		// This second frame runs level 1's move to level 2, so the assertions below read level 2's
		// settings.
		SceneScript.updateSprites();
		assertTrue(GameEngine.noBackground);
		assertEquals(16, GameEngine.baseTileWidth);
		assertEquals(100, GameEngine.mapWidth);
		assertNull(GameEngine.tileLayer);
		assertNull(GameEngine.backgroundImage);
	}

	@Test
	public void aLevelWithAMissingMapAndImageStillRuns() throws Exception {
		Host.boot();
		Host.tileset();
		// Cleared first so the 1 read at the end can only come from level 2's script.
		SceneScript.globalVariables[0] = 0;
		Host.start(Host.code(63, 8, "t", 63, 4, "nothing", 63, 2, 1, 0), Host.code(24, 0, 1, 2, 10, 3, 0));
		SceneScript.updateSprites();
		assertNull(GameEngine.backgroundImage);
		assertNull(GameEngine.tileLayer);
		assertEquals(1, SceneScript.globalVariables[0]);
		// The missing resources leave the game running.
		assertTrue(CGame.allowProgress);
	}

	@Test
	public void textOpcodesEditMeasureAndLayOutTexts() throws Exception {
		Host.boot();
		Host.write("tt.txt", "Score \n7\nHello there big world\nx\ny\n".getBytes("UTF-8"));
		GameEngine.loadData("tt.txt");
		// Screen mode 1 makes cells of 22 x 26 pixels. Text ids in scripts are the index plus 2.
		Host.start(Host.code(63, 19, 1, 63, 157, 3, 42, 63, 131, 2, 255, 5, 1, 63, 158, 2, 3,
				63, 215, 20, 3, 63, 87, 5, 3, 63, 86, 3, 63, 133, 4, 21, 22,
				63, 165, 0, 6, 4, 3, 63, 17, 23, 63, 164, 4, 0, 2));
		assertEquals("Score 542", GameEngine.getText(0));
		assertEquals(42, SceneScript.globalVariables[20]);
		assertEquals("|", GameEngine.getText(1));
		assertEquals("42", GameEngine.getText(3));
		Font font = Font.getDefaultFont();
		// The width is scaled by 64 and divided by the 22-pixel cell width. A 110-pixel string,
		// for example, gives 110 * 64 / 22 = 320.
		assertEquals((font.stringWidth("Hello there big world") << 6) / 22, SceneScript.globalVariables[21]);
		assertEquals((font.getHeight() << 6) / 26, SceneScript.globalVariables[22]);
		// Wrapping puts a | where the line breaks.
		assertEquals("Hello there|big world", GameEngine.getText(4));
		assertEquals(2, SceneScript.globalVariables[23]);
		assertEquals(-1, GameEngine.textCache[2]);
	}
}
