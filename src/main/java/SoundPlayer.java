import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public boolean soundEnabled = true;
	public int volumeLevel = 3;
	private Game owner;

	private int[] volumeLevels = new int[4];
	private Player player;
	private VolumeControl volumeControl;

	public SoundPlayer(int initialVolume, Game owner) {
		// With four levels this gives 0, 25, 50 and 75, so level 0 is silent and the top level is
		// 75, not 100.
		int levelStep = 100 / volumeLevels.length;
		for (int i = 0; i < volumeLevels.length; i++)
			volumeLevels[i] = i * levelStep;

		this.owner = owner;
	}

	public final void play(int music, boolean loop, boolean shouldPlay) {
		// Nothing plays at volume 0 or when shouldPlay is false; otherwise the old player is closed
		// before a new one replaces it.
		if (volumeLevel > 0 && shouldPlay) {
			close();
			loadTrack(music);
			// A track that failed to load leaves no player, or the closed old one: nothing plays.
			try {
				if (loop)
					player.setLoopCount(-1);
				else
					player.setLoopCount(1);
			} catch (Exception e) {}
			start();
		}
	}
	/**
	 * Failures, including a player not yet created, are swallowed.
	 */
	public final void close() { try { player.close();} catch (Exception e) {} }
	public final void stop() { try { player.stop(); } catch (Exception e) {} }
	public final void start() { try { player.start(); } catch (Exception e) {} }

	public final void vibrate() {
		// config: sound implies vibration
		if (soundEnabled)
			try { owner.display.vibrate(100); } catch (Exception e) {} // vibrate 0.1 secs
	}

	private void loadTrack(int track) {
		try {
			player = Manager.createPlayer(
				new Object().getClass()	.getResourceAsStream("/" + track + ".mid"), "audio/midi");
			player.prefetch();

			// apply the current volume level
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			// A player without a volume control keeps its default level.
			if (volumeControl != null)
				volumeControl.setLevel(volumeLevels[volumeLevel]);
		} catch (Exception e) {}
	}
}
