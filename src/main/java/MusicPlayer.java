/*
 * Plays one MIDI resource at a time through a single static Player. trackId records the active
 * track, with -1 meaning none; playTrack closes any previous player, builds a new one from
 * /mid/<id>.mid and starts it, while pause, resume, volume and release act only while a track is
 * active.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.util.ContextHolder;

public final class MusicPlayer {
	private static Player player;
	public static byte TRACK_0 = 0;
	public static byte TRACK_1 = 1;
	public static byte TRACK_2 = 2;
	public static byte TRACK_3 = 3;
	public static byte TRACK_4 = 4;
	public static byte TRACK_5 = 5;
	private static int trackId = -1;
	private static int loopCount = -1;
	static int volume = 60;

	public static void releasePlayer() {
		if (trackId != -1)
			try {
				player.close();
				trackId = -1;
			} catch (Exception e) {
			}

	}

	public static void setVolume(int vol) {
		volume = vol;
		// Clamped to 0–100, the range VolumeControl.setLevel accepts; the value is kept even with
		// no track, so the next playTrack applies it.
		volume = Math.max(0, volume);
		volume = Math.min(100, volume);
		if (trackId != -1) {
			VolumeControl vc = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl");
			vc.setLevel(volume);
		}
	}

	public static void playTrack(int id, int loops) {
		// Asking for the track already playing, or for -1, does nothing, so repeated calls do not
		// restart the music.
		if (id != -1 && id != trackId) {
			if (trackId != -1) {
				closePlayer();
			}

			trackId = id;
			loopCount = loops;
			createPlayer(id, loops);

			try {
				setVolume(volume);
				player.start();
			} catch (Exception e) {
			}

		}
	}

	public static void pauseTrack() {
		if (trackId != -1) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	private static void closePlayer() {
		try {
			player.close();
		} catch (Exception e) {
		}

	}

	public static void resumeTrack() {
		if (trackId != -1) {
			try {
				player.start();
			} catch (Exception e) {
			}
		}
	}

	private static void createPlayer(int id, int loops) {
		InputStream is = ContextHolder
				.getResourceAsStream("".getClass(), "/mid/" + id + ".mid");
		try {
			player = Manager.createPlayer(is, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loops);
		} catch (Exception e) {
			e.printStackTrace();
			// No player was made, so no track is active.
			trackId = -1;
		}
	}
}
