/*
 * Wraps one MIDP media Player loaded from a resource. The constructor creates, realizes and
 * prefetches it with a loop count. play restarts it from the beginning, stop halts it only while
 * it runs, and setVolume goes through its VolumeControl. When the resource is missing, the player
 * stays null and every method does nothing.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
	
	private Player player;
	private VolumeControl volumeControl;
	public static ToneControl toneControl;
	
	public SoundPlayer() {
		
	}

	public SoundPlayer(String path, String type, int loops) {
		try {
			InputStream is = getClass().getResourceAsStream(path);
			if (is == null)
				return;
			
			player = Manager.createPlayer(is, type);
			player.addPlayerListener(this);
			// Realizing and prefetching here leaves the player PREFETCHED, which is the state
			// play's second branch starts from.
			player.stop();
			player.realize();
			player.prefetch();
			// Follows Player.setLoopCount: -1 repeats indefinitely, and 0 is rejected with
			// IllegalArgumentException.
			player.setLoopCount(loops);
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}		
	}

	public final void play() {
		try {
			// A realized player starts only while toneControl is set. A negative media time is
			// taken as zero, so play restarts from the beginning.
			if (player != null && toneControl!=null && player.getState() == Player.REALIZED) {
				player.setMediaTime(-1);
				player.start();
			} else if (player != null && player.getState() == Player.PREFETCHED) {
				player.setMediaTime(-1L);
				player.start();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		try {
			// Only a STARTED player is stopped, so calling this on an idle one is a no-op.
			if (player != null && player.getState() == Player.STARTED)
				player.stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}		
	}

	public final void setVolume(int volume) {
		if (volumeControl != null) {
			// VolumeControl levels run 0..100; a player without the control ignores the call.
			volumeControl.setLevel(volume);
		}
	}

	public final void playerUpdate(Player source, String event, Object eventData) {
	}

}
