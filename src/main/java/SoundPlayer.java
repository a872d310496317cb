import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
	private Player player;

	/**
	 * Stops any current sound first, so only one player is ever open.
	 */
	public void play(int n) {
		stop();
		try {
			player = Manager.createPlayer(GameEngine.openResource("/sound" + n + ".mid"), "audio/midi");
			player.start();
		} catch (Exception e) {
			// No device or no such sound: the game goes on silent.
			player = null;
		}
	}

	public void stop() {
		if (player == null)
			return;
		try {
			player.stop();
		} catch (Exception e) {
		}
		// Closed even when stop failed, so the player's resources are freed.
		player.close();
		player = null;
	}
}
