package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation of a bank file (/bin/animation.bin, /bin/uires.bin): frames made of image parts
 * and actions made of steps. The images themselves sit in Animator slots shared by the bank.
 *
 * Bank format: short imageCount, UTF image names; short animCount; per animation: short
 * frameCount, per frame byte partCount and per part seven shorts (slot, sx, sy, w, h, dx, dy)
 * and a byte RotatedDrawer transform; short actionCount, per action short stepCount and per step
 * short frame, byte duration (ticks), byte event.
 */
public final class ImageCache
{
	/** frames[f] holds parts of 7 shorts each; transforms[f] one byte per part. */
	public short[][] frames;
	public byte[][] transforms;
	/** actions[a] holds steps of 3 shorts each: frame, duration, event. */
	public short[][] actions;
	public Animator[] slots;

	public static final void loadSet(int[] ids, ImageCache[] data, Animator[] slots)
	{
		loadFile("/bin/animation.bin", ids, data, slots);
	}

	/**
	 * Reads the animations listed in ids into data[id] (those already there are kept) and puts an
	 * Animator into every slot their frames use. Images are loaded later by flush.
	 */
	public static final void loadFile(String path, int[] ids, ImageCache[] data, Animator[] slots)
	{
		if (ids == null)
		{
			return;
		}
		try
		{
			// "".getClass() is String, whose getResourceAsStream reads this absolute path from the
			// jar.
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
			String[] names = new String[in.readShort()];
			for (int i = 0; i < names.length; i++)
			{
				names[i] = in.readUTF();
			}
			int count = in.readShort();
			for (int a = 0; a < count; a++)
			{
				// Every animation is read even when it is skipped, because the next one only
				// starts after it in the stream.
				ImageCache anim = read(in);
				// An animation already in data keeps its object, and its slots are not looked at
				// again.
				if (data[a] != null || !contains(ids, a))
				{
					continue;
				}
				anim.slots = slots;
				for (int f = 0; f < anim.frames.length; f++)
				{
					// Each part is 7 shorts; the first is the image slot.
					for (int p = 0; p < anim.frames[f].length; p += 7)
					{
						int slot = anim.frames[f][p];
						if (slots[slot] == null)
						{
							// Only the name is set here; flush loads the image later.
							slots[slot] = new Animator(names[slot]);
						}
					}
				}
				data[a] = anim;
			}
			in.close();
		}
		catch (Exception e)
		{
			// A read error leaves data with the animations stored before it.
			e.printStackTrace();
		}
	}

	private static ImageCache read(DataInputStream in) throws IOException
	{
		ImageCache anim = new ImageCache();
		anim.frames = new short[in.readShort()][];
		anim.transforms = new byte[anim.frames.length][];
		for (int f = 0; f < anim.frames.length; f++)
		{
			int parts = in.readByte();
			anim.frames[f] = new short[parts * 7];
			anim.transforms[f] = new byte[parts];
			for (int p = 0; p < parts; p++)
			{
				for (int k = 0; k < 7; k++)
				{
					anim.frames[f][p * 7 + k] = in.readShort();
				}
				anim.transforms[f][p] = in.readByte();
			}
		}
		anim.actions = new short[in.readShort()][];
		for (int a = 0; a < anim.actions.length; a++)
		{
			anim.actions[a] = new short[in.readShort() * 3];
			for (int s = 0; s < anim.actions[a].length; s += 3)
			{
				anim.actions[a][s] = in.readShort();
				// Duration and event are signed bytes widened to short, so 0xFF reads as -1.
				anim.actions[a][s + 1] = in.readByte();
				anim.actions[a][s + 2] = in.readByte();
			}
		}
		return anim;
	}

	private static boolean contains(int[] ids, int id)
	{
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] == id)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The animation ids a map needs: its own list in /bin/map.bin, which also names the player,
	 * the item icons and the portraits every map uses.
	 */
	public static final int[] collectSet(int map)
	{
		return MapLoader.get().readAnimIds(map);
	}

	/** Loads the image of every slot that has none yet. */
	public static final void flush(Animator[] slots)
	{
		for (int i = 0; i < slots.length; i++)
		{
			if (slots[i] != null && slots[i].image == null)
			{
				slots[i].image = Collision.loadImage(slots[i].name);
			}
		}
	}

	public final void release()
	{
		frames = null;
		transforms = null;
		actions = null;
		slots = null;
	}
}
