package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Frame counter, dialog boxes that open over a few frames, and overlays drawn over the world:
 * floating texts, hit effects and the letterbox of render mode 0.
 */
public final class Renderer
{
	public static int frame;
	public static boolean fastMode;
	public static int offsetX;
	public static int offsetY;
	public static int boxA = -1;
	public static int boxB = -1;
	public static int boxStyle;
	/** True once every shown box has finished opening. */
	public static boolean boxReady;
	private static int renderMode = 3;

	/** Per box: x, y, w, h, speed, style, layer, open height, closing (1) or open (0). */
	private static int[][] boxes = new int[4][];
	/** Per text: x, y (map pixels), colour, frames left. */
	private static String[] texts = new String[8];
	private static int[][] textData = new int[8][];
	/** Per effect: x, y (map pixels), frames left. */
	private static int[][] effects = new int[8][];
	private static final int[] BOX_FILL = { 0xB0102040, 0xB0402010 };

	public static final int nextFrame()
	{
		return frame + 1;
	}

	/** Advances the opening and closing boxes by one frame. */
	public static final void beginFrame()
	{
		boolean ready = true;
		for (int i = 0; i < boxes.length; i++)
		{
			int[] b = boxes[i];
			if (b == null)
			{
				continue;
			}
			if (b[8] == 1)
			{
				// Each frame moves open height by h / speed + 1. For example, h 60 and speed 4
				// give steps of 16, so the box is gone after 4 frames; opening takes 4 frames as
				// 16, 32, 48, 60.
				b[7] -= b[3] / b[4] + 1;
				if (b[7] <= 0)
				{
					boxes[i] = null;
				}
				// Closing boxes do not hold boxReady false.
				continue;
			}
			if (b[7] < b[3])
			{
				b[7] = Math.min(b[3], b[7] + b[3] / b[4] + 1);
				ready = false;
			}
		}
		boxReady = ready;
	}

	public static final int addBox(int x, int y, int w, int h, int speed, int style, int layer)
	{
		int id = 0;
		// Takes the first empty or closing slot. With all four open, slot 3 is overwritten.
		while (id < boxes.length - 1 && boxes[id] != null && boxes[id][8] == 0)
		{
			id++;
		}
		// Speed at least 1 keeps the step division from dividing by zero.
		boxes[id] = new int[] { x, y, w, h, Math.max(1, speed), style, layer, 0, 0 };
		boxReady = false;
		return id;
	}

	/** Closes the box over a few frames. */
	public static final void hideBox(int id)
	{
		// id must be below 4; only negatives are rejected.
		if (id >= 0 && boxes[id] != null)
		{
			boxes[id][8] = 1;
		}
	}

	public static final void removeBox(int id)
	{
		if (id >= 0)
		{
			boxes[id] = null;
		}
	}

	public static final void drawBoxes(Graphics g)
	{
		// Resets the clip to the full 240×320 screen.
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < boxes.length; i++)
		{
			int[] b = boxes[i];
			if (b == null || b[7] <= 0)
			{
				continue;
			}
			// The box grows from its vertical centre.
			int y = b[1] + (b[3] - b[7]) / 2;
			// Style picks a fill by style % 2.
			Collision.fillBox(g, b[0], y, b[2], b[7], BOX_FILL[b[5] % BOX_FILL.length]);
			drawBorder(g, b[0], y, b[2], b[7]);
		}
	}

	public static final void addText(String text, int x, int y, int color)
	{
		int i = free(textData);
		texts[i] = text;
		// 15 frames left, matching the 15-frame rise in drawOverlays.
		textData[i] = new int[] { x, y, color, 15 };
	}

	public static final void addEffect(int x, int y)
	{
		effects[free(effects)] = new int[] { x, y, 6 };
	}

	/** The first free entry, or the oldest one when all are taken. */
	private static int free(int[][] list)
	{
		// The last field is frames left, so "oldest" is the entry with the fewest frames left.
		int oldest = 0;
		for (int i = 0; i < list.length; i++)
		{
			if (list[i] == null)
			{
				return i;
			}
			if (list[i][list[i].length - 1] < list[oldest][list[oldest].length - 1])
			{
				oldest = i;
			}
		}
		return oldest;
	}

	public static final void drawOverlays(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < effects.length; i++)
		{
			int[] e = effects[i];
			if (e == null)
			{
				continue;
			}
			// The ring grows 4 pixels a frame: 6 frames left gives radius 4, 1 left gives 24.
			int r = (7 - e[2]) * 4;
			g.setColor(0xFFE080);
			g.drawArc(e[0] - GameState.viewLeft - r, e[1] - GameState.viewTop - r, r * 2, r * 2, 0, 360);
			// Lifetimes count down only when drawOverlays runs, after drawing, so an effect shows
			// on 6 drawn frames.
			if (--e[2] <= 0)
			{
				effects[i] = null;
			}
		}
		for (int i = 0; i < textData.length; i++)
		{
			int[] t = textData[i];
			if (t == null)
			{
				continue;
			}
			// Texts rise 2 pixels a frame for 15 frames.
			Collision.drawText(g, texts[i], t[0] - GameState.viewLeft, t[1] - GameState.viewTop - (15 - t[3]) * 2, Graphics.BOTTOM | Graphics.HCENTER, t[2], 0);
			if (--t[3] <= 0)
			{
				textData[i] = null;
				texts[i] = null;
			}
		}
		if (renderMode == 0)
		{
			g.setColor(0);
			// Letterbox bars are 30 pixels high at top and bottom.
			g.fillRect(0, 0, 240, 30);
			g.fillRect(0, 290, 240, 30);
		}
	}

	public static final void setRenderMode(int mode)
	{
		renderMode = mode;
	}

	public static final void resetRenderer()
	{
		for (int i = 0; i < boxes.length; i++)
		{
			boxes[i] = null;
		}
		releaseRenderer();
		renderMode = 3;
		fastMode = false;
		boxReady = false;
	}

	/** Drops the floating texts and effects. */
	public static final void releaseRenderer()
	{
		// texts, textData and effects all hold 8 entries, so one loop clears them all.
		for (int i = 0; i < textData.length; i++)
		{
			textData[i] = null;
			texts[i] = null;
			effects[i] = null;
		}
	}

	/** A light frame with a dark inner line. */
	public static final void drawBorder(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0xE0D0A0);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0x604020);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}
}
