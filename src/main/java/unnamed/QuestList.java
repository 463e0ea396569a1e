package unnamed;

import java.io.DataInputStream;

/**
 * Quests and the map script. /bin/quest.bin: short questCount and per quest UTF name and UTF
 * description; short flagCount and a type byte per flag (type 2 flags are cleared on every map
 * entry); short counterCount. /bin/dialog.bin per map (short mapCount, int byte length per map):
 * short lineCount and per line UTF text, short count and shorts of its signs (character index,
 * kind, argument); short blockCount and per block short commandCount and per command short length
 * and bytes; short areaCount and per area five bytes: column, row, columns, rows, block.
 *
 * A block is a list of commands run by scene 16 (runScript) until one hands over to another
 * scene; that scene comes back to 16 and the next command runs. Commands (byte 0):
 * 0 end (back to play), 1 dialog (type, speaker table index, side, portrait action or -1, line),
 * 2 choice (set), 3 jump to command (4) when choice set (1) was row (2), 4 pan the camera to
 * (x high, x low, y high, y low), 5 region sequence (region, leading actor), 6 cutscene (line),
 * 7 map change (map, x high, x low, y high, y low, direction, arrive in the script 1/0),
 * 8 countdown (seconds, 0 stops it), 9 set flag (flag, value), 10 jump to (3) when flag (1)
 * equals (2), 11 quest state (quest, state), 12 gold (high, low), 13 walk (actor, x high, x low,
 * y high, y low, and 1 to wait frozen (pauseB) rather than thinking (pauseA)) and wait for it,
 * 14 jump (command), 15 add to counter (counter, amount), 16 open store page (purchase); the
 * script waits while the page is open.
 */
public final class QuestList
{
	public static String[] DATA;
	public static short[] flags;
	public static byte[] flagTypes;
	public static short[] counters;
	/** Per quest: 0 not taken, 1 taken, 99 done but not handed in, 100 finished. */
	public static int[] questState;
	public static String[] dialogLines;
	public static short[][] dialogSignTable;
	public static byte[][][] mapBlocks;
	/** Per area one row: column, row, columns, rows, block. */
	public static byte[][][] regionData;
	public static int pauseA;
	public static int pauseB;
	public static boolean paused;
	/** The block running, or null. */
	public static QuestList currentStep;

	public int block;
	public int command;
	/** Set when the actors the step waits on have arrived. */
	public boolean done;
	private static int lastArea = -1;

	public static final void init()
	{
		try
		{
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/quest.bin"));
			// Two strings per quest: name at 2q, description at 2q + 1.
			DATA = new String[in.readShort() * 2];
			for (int i = 0; i < DATA.length; i++)
			{
				DATA[i] = in.readUTF();
			}
			questState = new int[DATA.length / 2];
			flags = new short[in.readShort()];
			flagTypes = new byte[flags.length];
			// Exactly one type byte per flag follows the flag count.
			in.readFully(flagTypes);
			counters = new short[in.readShort()];
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static final void loadMap(int map)
	{
		// A running block is dropped. Forgetting the last area lets an area the player arrives in
		// run its block.
		currentStep = null;
		lastArea = -1;
		try
		{
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/dialog.bin"));
			in.readShort();
			for (int i = 0; i < map; i++)
			{
				in.skip(in.readInt());
			}
			in.readInt();
			dialogLines = new String[in.readShort()];
			dialogSignTable = new short[dialogLines.length][];
			for (int i = 0; i < dialogLines.length; i++)
			{
				dialogLines[i] = in.readUTF();
				dialogSignTable[i] = new short[in.readShort()];
				for (int k = 0; k < dialogSignTable[i].length; k++)
				{
					dialogSignTable[i][k] = in.readShort();
				}
			}
			mapBlocks = new byte[in.readShort()][][];
			for (int b = 0; b < mapBlocks.length; b++)
			{
				mapBlocks[b] = new byte[in.readShort()][];
				for (int c = 0; c < mapBlocks[b].length; c++)
				{
					mapBlocks[b][c] = new byte[in.readShort()];
					in.readFully(mapBlocks[b][c]);
				}
			}
			// Each area row is wrapped in a one-element array, read as regionData[a][0].
			regionData = new byte[in.readShort()][1][5];
			for (int a = 0; a < regionData.length; a++)
			{
				in.readFully(regionData[a][0]);
			}
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Runs a block of this map's script from its first command. */
	public static final void start(int block)
	{
		// command starts at 0 and done at false.
		currentStep = new QuestList();
		currentStep.block = block;
		KeyInput.clear();
		GameCanvas.setScene(16);
	}

	/** The player stepping into an area runs its block; standing on in it does not again. */
	public static final void enterArea(int x, int y)
	{
		int area = -1;
		int ts = GameCanvas.tileMap.mapData.tileSize;
		// When areas overlap, the first in the table wins.
		for (int a = 0; a < regionData.length && area < 0; a++)
		{
			byte[] r = regionData[a][0];
			// x and y are map pixels, compared in whole tiles.
			if (x / ts >= r[0] && x / ts < r[0] + r[2] && y / ts >= r[1] && y / ts < r[1] + r[3])
			{
				area = a;
			}
		}
		// A block runs only on the step into an area. Leaving sets lastArea to -1, so coming back
		// runs it again.
		if (area >= 0 && area != lastArea)
		{
			lastArea = area;
			start(regionData[area][0][4]);
			return;
		}
		lastArea = area;
	}

	/** Scene 16, each frame: runs commands until one hands over to another scene. */
	public static final void runScript()
	{
		// Commands that keep scene 16 (flags, jumps, counters) all run in one frame. Jumps must
		// reach a command that hands over or ends, or this loop never returns.
		while (GameCanvas.sceneId == 16 && !MenuScreen.active)
		{
			// Running past the last command ends the block and goes back to play (scene 4).
			if (currentStep == null || currentStep.command >= mapBlocks[currentStep.block].length)
			{
				currentStep = null;
				GameCanvas.setScene(4);
				return;
			}
			// command is advanced before run, so a jump's target is used as is: jumping to 2 runs
			// command 2 next.
			run(mapBlocks[currentStep.block][currentStep.command++]);
		}
	}

	private static int word(byte[] c, int i)
	{
		// Big-endian unsigned 16 bits: bytes 0x01, 0x2C give 300.
		return (c[i] & 0xFF) << 8 | c[i + 1] & 0xFF;
	}

	private static void run(byte[] c)
	{
		switch (c[0])
		{
			case 0:
				// Pushes command past the end so the next check in runScript ends the block.
				currentStep.command = Integer.MAX_VALUE;
				break;
			case 1:
				// Command bytes are signed, so indices and lines above 127 read negative.
				GameCanvas.dialogType = c[1];
				GameCanvas.speakerIndex = c[2];
				GameCanvas.dialogSide = c[3];
				GameCanvas.portraitAction = c[4];
				GameCanvas.dialogTextIndex = c[5];
				GameCanvas.setScene(15);
				break;
			case 2:
				GameCanvas.choiceSet = c[1];
				GameCanvas.setScene(18);
				break;
			case 3:
				if (ObjectTable.choiceResults[c[1]] == c[2])
				{
					currentStep.command = c[3];
				}
				break;
			case 4:
				// Targets are kept scaled by 256: x 300 becomes 76800.
				GameCanvas.targetX = word(c, 1) << 8;
				GameCanvas.targetY = word(c, 3) << 8;
				GameCanvas.setScene(17);
				break;
			case 5:
				GameCanvas.activeRegion = c[1];
				GameCanvas.regionActorIndex = c[2];
				GameCanvas.regionActor = GameCanvas.getActor(c[2]);
				GameCanvas.regionTimer = -1;
				GameCanvas.setScene(19);
				break;
			case 6:
				Cutscene.line = c[1];
				GameCanvas.setScene(25);
				break;
			case 7:
				GameCanvas.startMap(c[1], word(c, 2), word(c, 4), c[6], c[7] != 0);
				break;
			case 8:
				// At most 127 seconds. 0 or a negative count hides the timer.
				GameCanvas.timerMillis = c[1] * 1000;
				GameCanvas.showTimer = c[1] > 0;
				break;
			case 9:
				// The value is a signed byte, -128..127.
				flags[c[1]] = c[2];
				break;
			case 10:
				if (flags[c[1]] == c[2])
				{
					currentStep.command = c[3];
				}
				break;
			case 11:
				// Masked so states up to 255 stay positive, including 99 and 100.
				questState[c[1]] = c[2] & 0xFF;
				break;
			case 12:
				GameCanvas.player.addMoney(word(c, 1));
				GameCanvas.player.showText(word(c, 1), "金币+" + word(c, 1), (byte)0);
				break;
			case 13:
				GameObject a = GameCanvas.getActor(c[1]);
				a.targetX = word(c, 2);
				a.targetY = word(c, 4);
				// A six-byte walk command has no wait byte and counts toward pauseA.
				if (c.length > 6 && c[6] != 0)
				{
					a.blocksMenu = true;
					pauseB++;
				}
				else
				{
					a.blocksDialog = true;
					pauseA++;
				}
				// Cleared here; advanceQuestA/B set it once no actor is still waited on.
				currentStep.done = false;
				GameCanvas.setScene(4);
				break;
			case 14:
				currentStep.command = c[1];
				break;
			case 15:
				// The amount is a signed byte and the short counter wraps on overflow.
				counters[c[1]] += c[2];
				break;
			case 16:
				// runScript stops while MenuScreen.active, so the next command waits until the
				// page closes.
				MenuScreen.open(3, c[1], true);
				break;
		}
	}

	/** True while an actor the script waits on is still walking; at the end the step is done. */
	public static final boolean advanceQuestA()
	{
		// Recounted from the actors each call rather than counted down, so the number set by
		// command 13 is corrected here.
		pauseA = waiting(true);
		currentStep.done = pauseA == 0;
		return pauseA > 0;
	}

	public static final boolean advanceQuestB()
	{
		pauseB = waiting(false);
		currentStep.done = pauseB == 0;
		return pauseB > 0;
	}

	private static int waiting(boolean dialog)
	{
		int n = 0;
		// Walks the linked list of spawned actors from firstActor.
		for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.actorNext[i])
		{
			if (dialog ? GameCanvas.actors[i].blocksDialog : GameCanvas.actors[i].blocksMenu)
			{
				n++;
			}
		}
		return n;
	}

	/** The quests taken and not finished. */
	public static final int[] getActiveIds()
	{
		// First pass counts, second fills. Filling backwards with --n keeps ids in ascending
		// order.
		int n = 0;
		for (int i = 0; i < questState.length; i++)
		{
			if (questState[i] > 0 && questState[i] < 100)
			{
				n++;
			}
		}
		int[] ids = new int[n];
		for (int i = questState.length - 1; i >= 0; i--)
		{
			if (questState[i] > 0 && questState[i] < 100)
			{
				ids[--n] = i;
			}
		}
		return ids;
	}

	/** The speaker: table index i, spawned if needed; negative for the player. */
	public static final GameObject getDialogActor(int i)
	{
		return i < 0 ? GameCanvas.player : GameCanvas.getActor(i);
	}
}
