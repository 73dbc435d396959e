/*
 * Wraps one MIDP media Player at a time. load opens /sound/<id>.mid or .wav as a class resource,
 * realizes a player for it and fetches its volume control. play, stop, rewind and setVolume then
 * act on that player. Calls made before a successful load end up in their catch blocks. The class
 * listens to its own player, so playback that ends or fails rewinds to the start and restarts if
 * the last play asked for looping.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	private Player player;
	private InputStream stream;
	private boolean loop;
	private VolumeControl volumeControl;
	private int currentId;

	public void clearStream()
	{
		stream = null;
	}

	public void playerUpdate(Player player, String event, Object eventData)
	{
		// The loop flag is the value recorded by the last successful play call.
		if (event == PlayerListener.END_OF_MEDIA)
		{
			rewind();
			if (loop)
				play(loop);
		}

		if (event == PlayerListener.ERROR)
		{
			rewind();
			if (loop)
				play(loop);
		}
	}

	public void load(int id, int type)
	{
		// Only ids 0 to 9 are accepted; any other id returns at once and leaves the previous
		// stream and player in place.
		if (id < 0 || id >= 10)
			return;

		// type 0 is MIDI, anything else is WAV
		if (type == 0)
			this.stream = getClass().getResourceAsStream("/sound/" + id + ".mid");
		else
			this.stream = getClass().getResourceAsStream("/sound/" + id + ".wav");

		try
		{
			if (type == 0)
				this.player = Manager.createPlayer(stream, "audio/midi");
			else
				this.player = Manager.createPlayer(stream, "audio/x-wav");

			this.player.addPlayerListener(this);
			this.player.realize();

			// If the player offers no volume control, getControl returns null, and setVolume then
			// does nothing.
			this.volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
		}
		catch (Exception e)
		{}
	}

	public void play(boolean loop)
	{
		try
		{
			player.start();
			// loop is recorded only after start succeeds, so a failed start keeps the earlier
			// setting.
			this.loop = loop;
		}
		catch (Exception e)
		{
			System.out.println("sound openning lose!");
		}
	}

	public void stop()
	{
		try
		{
			player.stop();
		}
		catch (Exception e)
		{}
	}

	public void close()
	{
		if (currentId == -1)
			return;
		try
		{
			stream = null;
			player.close();
			player = null;
		}
		catch (Exception e)
		{}
	}

	public void rewind()
	{
		try
		{
			player.setMediaTime(0);
		}
		catch (Exception e)
		{}
	}

	public void setVolume(int volume)
	{
		try
		{
			if (volumeControl != null)
				volumeControl.setLevel(volume * 20);
		}
		catch (Exception e)
		{}
	}
}
