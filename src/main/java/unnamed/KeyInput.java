package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Game keys. keys holds the bits held down now; every press since the last poll is remembered,
 * and poll hands those presses to the frame, so each press counts once, however short or long it
 * is. A held key stays in keys but does not count again: code that acts while a key is held (the
 * player's walk) reads keys.
 */
public final class KeyInput
{
	public static final int UP = 1;
	public static final int DOWN = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int POUND = 2048;
	public static final int SOFT_LEFT = 4096;
	public static final int SOFT_RIGHT = 8192;
	public static final int FIRE = 16384;

	/** Live game-key bits: GameCanvas ORs a bit in on press and clears it on release. */
	public static int keys;
	// keys as last passed to setKeys; a bit in keys but not here was set directly (a forced press)
	private static int known;
	// bits pressed since the last poll
	private static int tapped;
	// the presses the last poll took: what isPressed reports this frame
	private static int polled;
	// bits pressed by the touch codes 1..7, which get no release; clear() lets them go
	private static int touchBits;

	/** Called after every change of keys; a bit that went down is remembered until the next poll. */
	public static synchronized void setKeys(int k)
	{
		// Only bits that were up at the last call count as new presses: known 0x1 and k 0x5 add
		// 0x4 to tapped.
		tapped |= k & ~known;
		known = k;
		keys = k;
		if (Debug.verbose)
		{
			System.out.println("keys = 0x" + Integer.toHexString(k));
		}
	}

	/** Once a frame: the presses made since the last poll become this frame's presses. */
	public static synchronized void poll()
	{
		// Both lines run under the class lock, so a press arriving between them is neither lost
		// nor counted twice.
		polled = tapped;
		tapped = 0;
	}

	/** True when a key of mask was pressed for this frame, or was just set in keys directly. */
	public static boolean isPressed(int mask)
	{
		// A bit in keys that setKeys never saw was forced directly and counts as pressed until
		// clear.
		return ((polled | (keys & ~known)) & mask) != 0;
	}

	/** True when any key was pressed for this frame. */
	public static boolean isPressed()
	{
		return (polled | (keys & ~known)) != 0;
	}

	/**
	 * Forgets this frame's presses, the forced bits and the taps' bits (a tap ends with
	 * pointerReleased, which calls this). Keys held on the keypad stay in keys until released, and
	 * a press not yet polled is kept, so a tap released within a frame still acts.
	 */
	public static synchronized void clear()
	{
		polled = 0;
		// Only bits that setKeys reported and that no touch code set stay held; forced and touch
		// bits are dropped.
		keys &= known & ~touchBits;
		known = keys;
		touchBits = 0;
	}

	/** Maps a raw key code (emulator -1..-7, touch 1..7, keypad digits, '#') to one game-key bit. */
	public static int translate(int raw)
	{
		int bit;
		switch (raw)
		{
		case -1: case 1: case Canvas.KEY_NUM2:	// up
			bit = UP;
			break;
		case -2: case 2: case Canvas.KEY_NUM8:	// down
			bit = DOWN;
			break;
		case -3: case 3: case Canvas.KEY_NUM4:	// left
			bit = LEFT;
			break;
		case -4: case 4: case Canvas.KEY_NUM6:	// right
			bit = RIGHT;
			break;
		case -5: case 5: case Canvas.KEY_NUM5:	// fire
			bit = FIRE;
			break;
		case -6: case 6:
			bit = SOFT_LEFT;
			break;
		case -7: case 7:
			bit = SOFT_RIGHT;
			break;
		case Canvas.KEY_POUND:
			bit = POUND;
			break;
		default:
			return 0;
		}
		// Touch codes 1..7 have no release event, so their bits are remembered for clear to drop.
		if (raw > 0 && raw <= 7)
		{
			synchronized (KeyInput.class)
			{
				touchBits |= bit;
			}
		}
		return bit;
	}
}
