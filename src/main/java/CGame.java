import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet implements Runnable
{
	public static Canvas canvas;
	public static boolean soundOn = true;
	public static SoundPlayer soundPlayer;
	public static boolean allowProgress;

	protected void startApp() {
		GameEngine.paused = false;
		// startApp runs again after every pause; once the canvas exists only the pause flag is
		// cleared, so the level and thread are never set up twice.
		if (canvas != null)
			return;
		canvas = new Screen();
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		// Read after full screen mode is set, so the view size is the whole screen.
		GameEngine.viewWidth = canvas.getWidth();
		GameEngine.viewHeight = canvas.getHeight();
		GameEngine.loadData(SceneScript.textFile);
		SceneScript.startLevel(null);
		// Set before the thread starts; run exits as soon as it is false.
		allowProgress = true;
		new Thread(this).start();
	}

	protected void pauseApp() {
		GameEngine.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		allowProgress = false;
		if (soundPlayer != null)
			soundPlayer.stop();
	}

	// The frame loop, at about 15 frames a second; when a script ends the game the MIDlet ends.
	public void run() {
		while (allowProgress) {
			long start = System.currentTimeMillis();
			if (GameState.levelReady && !GameEngine.paused) {
				SceneScript.updateSprites();
				canvas.repaint();
				canvas.serviceRepaints();
			}
			// A 66 ms frame budget: an update of 20 ms sleeps 46 ms; a late frame still sleeps 1
			// ms.
			long wait = 66 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
		// Reached only once allowProgress is false.
		notifyDestroyed();
	}

	static class Screen extends Canvas
	{
		protected void paint(Graphics g) {
			if (GameEngine.loading && GameEngine.progressEnabled) {
				// An 8-pixel margin on each side; progress is a percent, so width 176 gives a
				// 160-pixel bar, 80 of it filled at 50.
				int w = getWidth() - 16;
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0xFFFFFF);
				g.drawRect(8, getHeight() / 2 - 4, w, 8);
				g.fillRect(8, getHeight() / 2 - 4, w * GameEngine.progress / 100, 8);
			} else if (GameState.view != null) {
				GameEngine.graphics = g;
				SceneScript.renderScene(GameState.view);
			}
		}

		// Keys reach the scripts by game action: flags while held, switches on a press, counters
		// stamped with the frame of a release; a digit key also sets the choice.
		protected void keyPressed(int key) {
			int a = getGameAction(key);
			// getGameAction gives 0 for a key with no game action, so such keys all share slot 0.
			GameState.switches[a] = 1;
			GameState.flags[a] = 1;
			if (key >= KEY_NUM0 && key <= KEY_NUM9)
				GameState.choice = key - KEY_NUM0;
		}

		protected void keyReleased(int key) {
			int a = getGameAction(key);
			GameState.flags[a] = 0;
			GameState.counters[a] = GameState.frameCount;
		}
	}
}
