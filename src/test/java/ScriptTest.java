import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Scripts run through SceneScript.execute as updateSprites runs it; they report through global
// variables.
public class ScriptTest
{
	/**
	 * Shared static state that persists between tests, so each test clears what it reads.
	 */
	static int[] g = SceneScript.globalVariables;

	/**
	 * Only globals 0 to 59 are cleared; the one test that checks 60 has its script write it first.
	 */
	static void clear() {
		for (int i = 0; i < 60; i++)
			g[i] = 0;
	}

	@Test
	public void variablesAndArithmetic() throws Exception {
		clear();
		// Globals, locals (60), globals 60+ (120), the target object's locals (128), argument
		// flags: mode 2 all variables, mode 3 by mask, mode 1 none.
		Host.start(Host.code(24, 0, 5, 24, 60, 7, 24, 120, 9, 63, 1, 55, 0, 24, 128, 11, 152, 1, 60,
				24, 2, 1, 217, 1, 2, 128, 88, 3, 60, 4, 0, 26, 0, 2, 63, 42, 0, 3, 63, 43, 0, 0,
				63, 105, 0, 5, 24, 4, 0, 23, 4, 63, 83, 4, 2, 2, 10, 55, 0));
		assertEquals(2, g[0]);
		assertEquals(7, g[1]);
		assertEquals(12, g[2]);
		assertEquals(60, g[3]);
		assertEquals(1, g[4]);
		assertEquals(9, g[60]);
	}

	@Test
	public void jumpsBranchesCallsAndTheReturnStack() throws Exception {
		clear();
		// Each skipped trap would set variable 0; calls count in 1 to 5, the nested one through
		// the return stack that 63/101 places at byte 59.
		Host.start(Host.code(10, 6, 0, 24, 0, 99, 22, 3, 31, 3, 15, 0, 24, 0, 98, 32, 3, 0, 0,
				33, 3, 4, 24, 0, 97, 34, 3, 5, 20, 46, 0, 4, 1, 63, 101, 59, 0, 20, 50, 0, 4, 2, 2,
				10, 42, 0, 24, 3, 1, 21, 20, 56, 0, 4, 4, 21, 4, 5, 21, 0, 0, 0, 0));
		assertEquals(0, g[0]);
		for (int i = 1; i <= 5; i++)
			assertEquals(1, g[i]);
		assertNotNull(SceneScript.objects[0]);
	}

	@Test
	public void objectsSpawnTargetAndRemove() throws Exception {
		clear();
		// Spawns two counting objects (the second at depth 3), then removes the first.
		Host.start(Host.code(63, 1, 25, 0, 63, 32, 10, 63, 6, 3, 25, 0, 63, 32, 11, 2, 63, 33, 10, 63, 10,
				2, 10, 21, 0, 4, 20, 2, 10, 25, 0));
		assertEquals(1, g[10]);
		assertEquals(2, g[11]);
		// Depth 3 gives a sort depth of 3000.
		assertEquals(3000, SceneScript.objects[2].sortDepth);
		assertEquals(2, g[20]);
		// The removal shows only after another frame, which also moves the counter from 2 to 3.
		SceneScript.updateSprites();
		assertNull(SceneScript.objects[1]);
		assertEquals(3, g[20]);
	}

	@Test
	public void movementAndTheMap() throws Exception {
		clear();
		Host.background();
		// On "tb" (8-pixel tiles, flags 5 at cell (3, 0)): 5, 7, 63/94, 6, 7, 63/93, 63/50, 63/51,
		// 63/89, then screen mode 2 (cells of 11 x 13) and 63/104 at the centre plus (4, 8).
		Host.start(Host.code(63, 8, "t", 63, 4, "tb", 63, 2, 1, 0),
				Host.code(63, 65, 0, 0, 5, 3, 0, 0, 0, 7, 0, 0, 255, 5, 63, 17, 30, 63, 94, 4, 0, 9,
						6, 32, 0, 7, 0, 0, 255, 5, 63, 17, 31, 63, 93, 32, 33, 63, 50, 34, 35, 63, 51, 36, 37,
						63, 89, 64, 0, 128, 0, 63, 25, 38, 63, 26, 39, 63, 19, 2, 63, 104, 4, 8, 5,
						63, 25, 40, 63, 26, 41, 2));
		SceneScript.updateSprites();
		// Compared against variables 30 to 41 in order.
		int[] expected = { 5, 9, 30, 30, -1, 27, -1, 23, 1, 2, 8, 8 };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], g[30 + i]);
		// 92 is 176 / 2 + 4 and 112 is 208 / 2 + 8, the view centre plus (4, 8).
		assertEquals(92, SceneScript.objects[0].myX);
		assertEquals(112, SceneScript.objects[0].myY);
	}

	@Test
	public void scriptDataIsReadWrittenAndLoaded() throws Exception {
		clear();
		Host.boot();
		Host.write("td.bin", Host.code(1, 2, 3));
		g[1] = 7;
		// Written at byte 43 low byte first, so byte 43 becomes 6 and byte 44 becomes 5.
		g[3] = 0x0506;
		// Data at byte 39: 34 12 0 0 0 0; room for the resource at byte 45.
		Host.start(Host.code(63, 15, 0, 39, 0, 1, 63, 16, 1, 39, 0, 2, 63, 69, 2, 39, 0, 0,
				63, 196, 3, 39, 0, 2, 63, 233, 45, 0, "td.bin", 63, 17, 4, 2,
				0x34, 0x12, 0, 0, 0, 0, 0, 0, 0, 0));
		byte[] s = SceneScript.scripts;
		assertEquals(0x12, g[0]);
		// Bytes 0x34 and 0x12 at byte 39 read low byte first give 0x1234; the single-byte read
		// gets 0x12.
		assertEquals(0x1234, g[2]);
		// 3 matches the three bytes of td.bin.
		assertEquals(3, g[4]);
		// Variable 1 (7) is stored at byte 41, two bytes past the data start.
		assertEquals(7, s[41]);
		assertEquals(6, s[43]);
		assertEquals(5, s[44]);
		// td.bin is loaded at byte 45, so its third byte, 3, lands at 47.
		assertEquals(3, s[47]);
	}

	@Test
	public void aDivisionByZeroEndsTheObjectAndTheGame() throws Exception {
		clear();
		Host.start(Host.code(63, 23, 0, 0, 24, 1, 1, 2));
		assertNull(SceneScript.objects[0]);
		assertFalse(CGame.allowProgress);
		// Still 0 because the assignment after the division never runs.
		assertEquals(0, g[1]);
	}

	@Test
	public void saveAndLoadThroughTheRecordStore() throws Exception {
		clear();
		Host.boot();
		try {
			// Removed so the first load finds no save; deleting a store that does not exist
			// throws, which is ignored.
			RecordStore.deleteRecordStore("Elocom");
		} catch (Exception e) {
		}
		// Load with no save (into 9), 1234 into slot 3, save (6), slot 3 cleared, load (7), read
		// slot 3 back (8).
		Host.start(Host.code(63, 39, 63, 17, 9, 30, 5, 210, 4, 255, 1, 41, 5, 3, 63, 38, 63, 17, 6,
				63, 41, 0, 3, 63, 39, 63, 17, 7, 63, 40, 8, 3, 2));
		assertEquals(0, g[9]);
		assertEquals(1, g[6]);
		assertEquals(1, g[7]);
		assertEquals(1234, g[8]);
	}

	@Test
	public void nonSquareCellsKeepTheirOwnWidthAndHeight() throws Exception {
		clear();
		// Screen mode 1 on the 176 x 208 view gives cells of 22 x 26. 63/104 then a move across a
		// row (tile y into 50); 63/89 at y 50 pixels (51), 63/25 (55); 63/96 on itself (54). A
		// spawned object 7 to 15 pixels below is inside a 63/179 box 4 to 8 pixels below (56, 57)
		// and outside one 16 to 24 pixels below (58).
		Host.level(Host.code(63, 19, 1, 63, 104, 0, 25, 0, 6, 0, 4, 63, 26, 50, 63, 89, 100, 0, 124, 0,
				63, 26, 51, 63, 25, 55, 24, 53, 0, 63, 33, 53, 63, 96, 54, 63, 1, 65, 0, 2,
				63, 179, 252, 4, 10, 20, 63, 17, 56, 63, 32, 57, 63, 179, 252, 4, 40, 60, 63, 17, 58, 2, 10, 61, 0,
				63, 19, 1, 63, 89, 100, 0, 151, 0, 3, 0, 2, 10, 76, 0));
		SceneScript.updateSprites();
		assertEquals(1, g[50]);
		assertEquals(1, g[51]);
		assertEquals(124, g[54]);
		assertEquals(1, g[55]);
		assertEquals(1, g[56]);
		assertEquals(1, g[57]);
		assertEquals(0, g[58]);
	}

	@Test
	public void soundFollowsTheSoundSwitch() throws Exception {
		// Reset so the null check shows that no player was made while sound was off.
		CGame.soundPlayer = null;
		Host.start(Host.code(63, 45, 0, 63, 0, 1, 2, 63, 45, 1, 63, 0, 1, 2));
		assertFalse(CGame.soundOn);
		assertNull(CGame.soundPlayer);
		SceneScript.updateSprites();
		assertTrue(CGame.soundOn);
		assertNotNull(CGame.soundPlayer);
	}
}
