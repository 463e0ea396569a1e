package unnamed;

/**
 * The camera. viewLeft/viewTop is the top left corner of the view in map pixels; scrollX/scrollY
 * is the map point the view is centred on.
 */
public final class GameState
{
	public static int viewLeft;
	public static int viewTop;
	public static int scrollX;
	public static int scrollY;
	/** The view, {left, top, right, bottom}. */
	public static short[] rect = new short[4];
	/** The view widened by 32 pixels a side: actors inside it are spawned. */
	public static short[] viewRect = new short[4];
	/** While active, the view stays inside this rect (a region lock). */
	public static short[] savedRect = new short[4];
	public static boolean active;
	/** The object the view follows instead of the player, or null. */
	public static GameObject focus;

	public static final void setPosition(int cx, int cy)
	{
		scrollX = cx;
		scrollY = cy;
		refresh(false);
	}

	/** With follow the centre is taken from the focus or the player first. */
	public static final void refresh(boolean follow)
	{
		GameObject target = focus != null ? focus : GameCanvas.player;
		if (follow && target != null)
		{
			scrollX = target.posX >> 8;
			scrollY = target.posY >> 8;
		}
		// The view is 240 by 320, and half of each is taken off to centre it. A centre of (200,
		// 300) gives left 80, top 140.
		int x = scrollX - 120;
		int y = scrollY - 160;
		if (active)
		{
			// The region lock is applied first and the map edges last, so the map edges win when
			// the two disagree.
			x = clamp(x, savedRect[0], savedRect[2] - 240);
			y = clamp(y, savedRect[1], savedRect[3] - 320);
		}
		if (GameCanvas.tileMap != null)
		{
			// On a map smaller than the view, high falls below 0 and clamp keeps 0, so the view
			// stays at the map's top left.
			x = clamp(x, 0, GameCanvas.tileMap.mapData.pixelWidth - 240);
			y = clamp(y, 0, GameCanvas.tileMap.mapData.pixelHeight - 320);
		}
		viewLeft = x;
		viewTop = y;
		set(rect, x, y, 0);
		set(viewRect, x, y, 32);
	}

	private static void set(short[] r, int x, int y, int margin)
	{
		r[0] = (short)(x - margin);
		r[1] = (short)(y - margin);
		r[2] = (short)(x + 240 + margin);
		r[3] = (short)(y + 320 + margin);
	}

	/** A range narrower than zero keeps the low end. */
	private static int clamp(int v, int low, int high)
	{
		if (v > high)
		{
			v = high;
		}
		return v < low ? low : v;
	}
}
