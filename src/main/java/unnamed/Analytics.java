package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

/**
 * The saved game, record rec of the record store: int map, the player's bytes (int length, then
 * MessageBox.writeTo), QuestList flags, counters and quest states, and GameCanvas.savedStates
 * (short count, per entry UTF key, short length and shorts).
 */
public final class Analytics
{
	/** The player's part of the save read last, for MessageBox.loadFrom. */
	public static byte[] lastSlot;
	/** Whether the store holds a save, read by SaveData.load and kept up to date. */
	public static boolean saved;

	public static final boolean hasSave()
	{
		return saved;
	}

	public static final byte[] readRecord(String store, int rec)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(store, false);
			// Record ids start at 1. A store with fewer than rec records has no save, and null
			// stands for none.
			byte[] data = rs.getNumRecords() >= rec ? rs.getRecord(rec) : null;
			rs.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			// A missing store also reads as no save, because openRecordStore with false does not
			// create one.
			return null;
		}
	}

	/** Loads the save into the game; false when there is none. */
	public static final boolean load(String store, int rec)
	{
		byte[] data = readRecord(store, rec);
		saved = data != null;
		if (data == null)
		{
			return false;
		}
		try
		{
			// Fields are read in exactly the order save writes them. A change on one side needs
			// the same change on the other.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			GameCanvas.mapId = in.readInt();
			lastSlot = new byte[in.readInt()];
			in.readFully(lastSlot);
			readShorts(in, QuestList.flags);
			readShorts(in, QuestList.counters);
			for (int i = 0; i < QuestList.questState.length; i++)
			{
				QuestList.questState[i] = in.readInt();
			}
			// Entries from the game running before must not survive a load.
			GameCanvas.savedStates.clear();
			for (int n = in.readShort(); n > 0; n--)
			{
				String key = in.readUTF();
				short[] state = new short[in.readShort()];
				readShorts(in, state);
				GameCanvas.savedStates.put(key, state);
			}
			in.close();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private static void readShorts(DataInputStream in, short[] a) throws java.io.IOException
	{
		for (int i = 0; i < a.length; i++)
		{
			a[i] = in.readShort();
		}
	}

	/** Saves the game as it stands. */
	public static final void save(String store, int rec)
	{
		try
		{
			ByteArrayOutputStream player = new ByteArrayOutputStream();
			// The player is written to its own buffer first so that its length can go in front of
			// its bytes.
			GameCanvas.player.writeTo(new DataOutputStream(player));
			// the actors in view as they are now (a coin just taken stays taken)
			GameCanvas.saveActorData(GameCanvas.mapId);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(GameCanvas.mapId);
			out.writeInt(player.size());
			out.write(player.toByteArray());
			writeShorts(out, QuestList.flags);
			writeShorts(out, QuestList.counters);
			for (int i = 0; i < QuestList.questState.length; i++)
			{
				out.writeInt(QuestList.questState[i]);
			}
			// The count is a short: above 32767 entries it wraps negative, and load then reads no
			// entries.
			out.writeShort(GameCanvas.savedStates.size());
			for (Enumeration e = GameCanvas.savedStates.keys(); e.hasMoreElements();)
			{
				String key = (String)e.nextElement();
				short[] state = (short[])GameCanvas.savedStates.get(key);
				out.writeUTF(key);
				out.writeShort(state.length);
				writeShorts(out, state);
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(store, true);
			// setRecord needs the record to exist, so empty records fill every id up to rec.
			while (rs.getNumRecords() < rec)
			{
				rs.addRecord(new byte[0], 0, 0);
			}
			rs.setRecord(rec, data, 0, data.length);
			rs.closeRecordStore();
			// This is reached only after the write succeeds. A failed save leaves the flag as it
			// was.
			saved = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void writeShorts(DataOutputStream out, short[] a) throws java.io.IOException
	{
		for (int i = 0; i < a.length; i++)
		{
			out.writeShort(a[i]);
		}
	}

	/** A purchase or a reset of points changed the player: saved at once. */
	public static final void record(String store, int rec)
	{
		save(store, rec);
	}
}
