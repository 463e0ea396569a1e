package unnamed;

import java.io.DataInputStream;

/**
 * The game's tables. /bin/object.bin holds, in order: short typeCount and per type a byte
 * behaviour and seven shorts (animation, hp, attack, defence, experience, gold, speed); short
 * styleCount and per style a byte colour index and a byte font selector; short animCount, short
 * itemIconAnim (item icons), short portraitIndex; short choiceCount and per choice a UTF prompt,
 * short count and shorts of its signs, byte optionCount and UTF options.
 *
 * /bin/script.bin holds per map (short mapCount, then an int byte length per map): short
 * actorCount and per actor short length and the record's shorts; short regionCount and per region
 * short ticks, short actorCount, the actors' table indices and per actor short length and bytes
 * of its moves.
 *
 * An actor record: 0 type, 1 script block to run on talk (-1 none), 2 flags, 3 direction, 4
 * action, 7 layer, 8 x, 9 y, 10..13 rect {left, top, right, bottom}, 15 on parameters read by
 * getData(0x4000 + index).
 */
public final class ObjectTable
{
	public static int actorCount;
	public static short[] actorData;
	/** Record start per table entry, with the end of the data as one more entry. */
	public static int[] actorIndex;
	public static byte[] actorTypes;
	/** Per type: animation, hp, attack, defence, experience, gold, speed. */
	public static short[][] typeInfo;
	public static int animCount;
	public static ImageCache[] animData;
	public static Animator[] animSlots;
	public static short itemIconAnim;
	public static int portraitIndex;
	public static short[][] textStyles;
	public static String[] choicePrompts;
	public static short[][] choicePromptSigns;
	public static String[][] choiceOptions;
	public static int[] choiceResults;
	public static int regionCount;
	public static int[] regionActorCounts;
	public static short[][] regionActors;
	public static int[] regionTicksTable;
	public static byte[][][] regionData;

	public static final ObjectTable create()
	{
		return new ObjectTable();
	}

	private static DataInputStream open(String path)
	{
		return new DataInputStream("".getClass().getResourceAsStream(path));
	}

	public final void loadBase()
	{
		try
		{
			DataInputStream in = open("/bin/object.bin");
			int n = in.readShort();
			actorTypes = new byte[n];
			typeInfo = new short[n][7];
			for (int t = 0; t < n; t++)
			{
				actorTypes[t] = in.readByte();
				for (int k = 0; k < 7; k++)
				{
					typeInfo[t][k] = in.readShort();
				}
			}
			// readByte sign-extends, so colour or font values above 127 are stored negative.
			textStyles = new short[in.readShort()][2];
			for (int i = 0; i < textStyles.length; i++)
			{
				textStyles[i][0] = in.readByte();
				textStyles[i][1] = in.readByte();
			}
			animCount = in.readShort();
			itemIconAnim = in.readShort();
			portraitIndex = in.readShort();
			n = in.readShort();
			choicePrompts = new String[n];
			choicePromptSigns = new short[n][];
			choiceOptions = new String[n][];
			for (int c = 0; c < n; c++)
			{
				choicePrompts[c] = in.readUTF();
				choicePromptSigns[c] = new short[in.readShort()];
				for (int i = 0; i < choicePromptSigns[c].length; i++)
				{
					choicePromptSigns[c][i] = in.readShort();
				}
				// The option count is a signed byte: more than 127 options gives a negative size
				// and the whole load stops at the catch.
				choiceOptions[c] = new String[in.readByte()];
				for (int i = 0; i < choiceOptions[c].length; i++)
				{
					choiceOptions[c][i] = in.readUTF();
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Animation and image slots: as many slots as /bin/animation.bin names images. */
	public final void loadSprites()
	{
		try
		{
			DataInputStream in = open("/bin/animation.bin");
			// Only the count is read here; the slots are filled elsewhere.
			animSlots = new Animator[in.readShort()];
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// animCount comes from loadBase, which must run first. This runs even when animation.bin
		// could not be read.
		animData = new ImageCache[animCount];
	}

	public final void initChoiceResults()
	{
		// Needs choicePrompts from loadBase. One result per choice set, all starting at 0.
		choiceResults = new int[choicePrompts.length];
	}

	/**
	 * The actor states saved for this map (GameCanvas.savedStates, category 0) go into the
	 * table, so that actors spawn as they were left, also after Continue.
	 */
	private static void applySavedStates(int map)
	{
		// The property ids that are saved; a stored state holds their values in this order.
		byte[] fields = new GameObject().dataBlock;
		for (java.util.Enumeration e = GameCanvas.savedStates.keys(); e.hasMoreElements();)
		{
			// Key layout: bits 30..31 category, bits 24..29 map, low 24 bits table index. For
			// example, map 3, actor 5 gives 3 << 24 | 5 = 50331653.
			int key = Integer.parseInt((String)e.nextElement());
			short[] state = (short[])GameCanvas.savedStates.get(String.valueOf(key));
			int id = key & 0xFFFFFF;
			// Skips other categories, other maps, indices beyond this map's table and states
			// shorter than the field list.
			if ((key >> 30 & 3) != 0 || (key >> 24 & 63) != map || id >= actorCount || state.length < fields.length)
			{
				continue;
			}
			for (int i = 0; i < fields.length; i++)
			{
				GameObject.setProp(id, fields[i], state[i]);
			}
		}
	}

	public final void loadScript(int map)
	{
		try
		{
			DataInputStream in = open("/bin/script.bin");
			// The map count is not used; map must be below it.
			in.readShort();
			for (int i = 0; i < map; i++)
			{
				// Each earlier map is passed over by its stored byte length.
				in.skip(in.readInt());
			}
			// This map's length is not needed once the stream is at its start.
			in.readInt();
			actorCount = in.readShort();
			// One extra entry so that record a spans actorIndex[a] to actorIndex[a + 1]. For
			// example, lengths 16 and 18 give 0, 16, 34.
			actorIndex = new int[actorCount + 1];
			// The total size is known only after every record is read, so records are gathered
			// first and then packed into actorData.
			short[][] records = new short[actorCount][];
			int size = 0;
			for (int a = 0; a < actorCount; a++)
			{
				records[a] = new short[in.readShort()];
				for (int k = 0; k < records[a].length; k++)
				{
					records[a][k] = in.readShort();
				}
				actorIndex[a] = size;
				size += records[a].length;
			}
			actorIndex[actorCount] = size;
			actorData = new short[size];
			for (int a = 0; a < actorCount; a++)
			{
				System.arraycopy(records[a], 0, actorData, actorIndex[a], records[a].length);
			}
			regionCount = in.readShort();
			regionTicksTable = new int[regionCount];
			regionActorCounts = new int[regionCount];
			regionActors = new short[regionCount][];
			regionData = new byte[regionCount][][];
			for (int r = 0; r < regionCount; r++)
			{
				regionTicksTable[r] = in.readShort();
				regionActorCounts[r] = in.readShort();
				regionActors[r] = new short[regionActorCounts[r]];
				regionData[r] = new byte[regionActorCounts[r]][];
				for (int i = 0; i < regionActorCounts[r]; i++)
				{
					regionActors[r][i] = in.readShort();
				}
				for (int i = 0; i < regionActorCounts[r]; i++)
				{
					regionData[r][i] = new byte[in.readShort()];
					in.readFully(regionData[r][i]);
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Runs after the table is filled, and also when reading failed.
		applySavedStates(map);
		// Per-actor slots and masks start empty on every map load.
		GameCanvas.actorSlot = new short[actorCount];
		GameCanvas.actorMask = new long[actorCount];
	}
}
