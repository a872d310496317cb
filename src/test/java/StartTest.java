/*
 * Tests startup, script archives and key input. The first test runs the real game through
 * CGame.startApp, waits in real time with Thread.sleep, and drives it through the canvas's key
 * events. The second test reads one script out of an archive. The third presses keys on a fresh
 * Screen between updateSprites frames and counts how often scripted handlers fire.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{

	@Test
	public void shippedGameStartsMovesWithTheArrowsAndEndsOnKeyZero() throws Exception {
		Host.boot();
		// Removed from Host.dir so startApp runs without this file present.
		new File(Host.dir, "allscripts1.bin").delete();
		GameState.clear();
		new CGame().startApp();
		CGame.Screen canvas = (CGame.Screen) CGame.canvas;
		assertTrue(CGame.allowProgress);
		// Fixed waits give the running game time to advance frames before myX is read and
		// compared.
		Thread.sleep(500);
		int x = SceneScript.objects[0].myX;
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		Thread.sleep(500);
		canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
		assertTrue(SceneScript.objects[0].myX > x);
		canvas.keyPressed(Canvas.KEY_NUM0);
		// Polls for up to 50 × 100 ms = 5 seconds for key 0 to end the game.
		for (int i = 0; i < 50 && CGame.allowProgress; i++)
			Thread.sleep(100);
		assertFalse(CGame.allowProgress);
		// An unchanged frame count over 300 ms shows the frames stopped after the game ended.
		int frames = GameState.frameCount;
		Thread.sleep(300);
		assertEquals(frames, GameState.frameCount);
	}

	@Test
	public void loadScriptReadsScriptNOfSeveral() throws Exception {
		Host.boot();
		Host.archive(Host.code(1, 2, 3), Host.code(4, 5), Host.code(6, 7, 8, 9));
		// Index 2 is zero-based, so it selects the third archived script, and the scripts array
		// must equal it exactly.
		assertTrue(SceneScript.loadScript(2, 0));
		assertArrayEquals(Host.code(6, 7, 8, 9), SceneScript.scripts);
	}

	@Test
	public void keysReachFlagsSwitchesCountersAndChoice() throws Exception {
		// Each frame: call 19 while flag 9 is held, 22 on switch 9, 25 on counter 9, then copy
		// the choice into variable 13.
		Host.start(Host.code(15, 9, 19, 0, 16, 9, 22, 0, 17, 9, 25, 0, 63, 91, 13, 2, 10, 0, 0,
				4, 10, 21, 4, 11, 21, 4, 12, 21));
		// Cleared after start so the counts reflect only the four frames below.
		GameState.clear();
		for (int v = 10; v < 14; v++)
			SceneScript.globalVariables[v] = 0;
		CGame.Screen screen = new CGame.Screen();
		// The key is held for two frames and released for two. The held flag fires on both held
		// frames, giving the 2 in variable 10.
		screen.keyPressed(Canvas.KEY_NUM1);
		SceneScript.updateSprites();
		SceneScript.updateSprites();
		screen.keyReleased(Canvas.KEY_NUM1);
		SceneScript.updateSprites();
		SceneScript.updateSprites();
		assertEquals(2, SceneScript.globalVariables[10]);
		assertEquals(1, SceneScript.globalVariables[11]);
		assertEquals(1, SceneScript.globalVariables[12]);
		assertEquals(1, SceneScript.globalVariables[13]);
	}
}
