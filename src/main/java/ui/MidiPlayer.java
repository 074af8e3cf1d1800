/*
 * Plays MIDI data through an MMAPI Player: the constructor creates, realizes and prefetches the
 * player with a loop count and takes its VolumeControl, ignoring IO and media errors, so player or
 * volume may stay null. start, stop, isPlaying and setVolume check for null and player state, so
 * after a failed setup they do nothing. release deallocates and closes the player.
 */
package ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements PlayerListener{

	public Player player;
	private VolumeControl volume;
	private int volumeLevel;

	public void playerUpdate(Player player, String event, Object eventData) {
	}

	public MidiPlayer(InputStream stream, int loopCount) {
		try {
			player = Manager.createPlayer(stream, "audio/midi");
			player.addPlayerListener(this);
			player.stop();
			player.realize();
			player.prefetch();
			// In MMAPI a loop count of -1 repeats without end.
			player.setLoopCount(loopCount);
			volume = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
		} catch (IOException e) {
		} catch (MediaException e) {
		}
	}

	public MidiPlayer(String resourcePath, int loopCount) {
		this(resourcePath.getClass().getResourceAsStream(resourcePath), loopCount);
	}

	public final void stop() {
		try {
			// 400 is Player.STARTED, so only a running player is stopped.
			if (player != null && player.getState() == 400) {
				player.stop();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void start() {
		try {
			// 0 is Player.CLOSED; start is skipped on a closed or already started player.
			if (player != null && player.getState() != 0 && player.getState() != 400) {
				player.start();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void release() {
		try {
			if (player != null) {
				player.deallocate();
				player.close();
			}
			if (volume != null) {
				volume = null;
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setVolume(int value) {
		// The level is stored only when a VolumeControl exists, so getVolume returns 0 until a
		// level has been set successfully.
		if (volume != null) {
			volumeLevel = value;
			volume.setLevel(volumeLevel);
		}
	}

	public final int getVolume() {
		return volumeLevel;
	}

	public final boolean isPlaying() {
		return player != null && player.getState() == 400;
	}
}
