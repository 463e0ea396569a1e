package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: the MIDI tracks of one file, each stored as an int byte length followed by a
 * standard MIDI file. A track whose player cannot be made (no audio device) stays silent, but the
 * current track is still remembered.
 */
public final class MusicPlayer
{
	/** True once at least one track has a player. */
	public static boolean musicAvailable;
	private static Player[] players = new Player[0];
	private static int current = -1;

	/** Reads count tracks from path and makes a MIDI player for each. */
	public static void load(String path, int count)
	{
		// The array is sized before reading, so tracks that fail to load stay null and play()
		// treats them as silent.
		players = new Player[count];
		DataInputStream in = null;
		try
		{
			in = new DataInputStream("".getClass().getResourceAsStream(path));
			for (int i = 0; i < count; i++)
			{
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				try
				{
					Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
					if (p.getState() == Player.CLOSED)
					{
						// the emulator hands back a closed player when no MIDI device opens
						System.out.println("MusicPlayer: no player for track " + i);
					}
					else
					{
						// Realizing here moves that cost to loading rather than the first start().
						p.realize();
						players[i] = p;
						musicAvailable = true;
					}
				}
				catch (Throwable e)
				{
					System.out.println("MusicPlayer: no player for track " + i + ": " + e);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("MusicPlayer: cannot read " + path + ": " + e);
		}
		// Closing sits outside the read's try, so it also runs after a failed read.
		try
		{
			if (in != null)
			{
				in.close();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Makes track the current one and plays it loops times (-1 = forever). Another track starts
	 * from its beginning; the same track resumes where stop() left it.
	 */
	public static void play(int track, int loops)
	{
		if (track < 0 || track >= players.length)
		{
			return;
		}
		// This stops the previous track, since current still names it at this point.
		stop();
		// Worked out before current changes, so replaying the same track resumes rather than
		// rewinds.
		boolean other = track != current;
		// Set even when the track has no player, so currentTrack() reports what was asked for.
		current = track;
		Player p = players[track];
		if (p == null)
		{
			return;
		}
		try
		{
			if (other)
			{
				p.setMediaTime(0);
			}
		}
		catch (Throwable e)
		{
		}
		try
		{
			// Player.setLoopCount rejects 0, so 0 keeps whatever loop count the player already
			// has.
			if (loops != 0)
			{
				p.setLoopCount(loops);
			}
			p.start();
		}
		catch (Throwable e)
		{
			System.out.println("MusicPlayer: cannot play track " + track + ": " + e);
		}
	}

	/** Stops the current track; it stays current. */
	public static void stop()
	{
		if (current < 0 || players[current] == null)
		{
			return;
		}
		try
		{
			players[current].stop();
		}
		catch (Throwable e)
		{
		}
	}

	/** The track last played, or -1 before any. */
	public static int currentTrack()
	{
		return current;
	}
}
