/**
 * Input and level state shared by the canvas and the scripts; the three 128-entry arrays are
 * indexed by game action, and clear zeroes them and choice only.
 */
public class GameState
{
	public static boolean levelReady;
	public static boolean keepGc;
	public static Viewport view;
	public static int loadState1;
	public static int frameCount;
	public static int choice;
	public static int[] flags = new int[128];
	public static int[] switches = new int[128];
	public static int[] counters = new int[128];

	public static void clear() {
		for (int i = 0; i < 128; i++) {
			flags[i] = 0;
			switches[i] = 0;
			counters[i] = 0;
		}
		choice = 0;
	}
}
