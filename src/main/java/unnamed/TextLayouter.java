package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Wrapped text inside a box; '&' breaks a line. */
public final class TextLayouter
{
	/** Draws text wrapped to the rect from its top-left corner, clipped to it. */
	public static void drawInRect(Graphics g, String text, Rect r, int color, int outline)
	{
		drawScrolling(g, text, 0, r.x, r.y, r.width, r.height, Graphics.TOP | Graphics.LEFT, color, outline);
	}

	/**
	 * Draws text wrapped to width w, moved down by scroll pixels (negative moves it up), clipped to
	 * the box; the anchor's HCENTER or RIGHT places the lines. Returns the height of all the lines.
	 * The clip is set to the box, not intersected (UiLayout.drawScrollText leaves its own clip
	 * set), and restored afterwards.
	 */
	public static int drawScrolling(Graphics g, String text, int scroll, int x, int y, int w, int h, int anchor, int color, int outline)
	{
		Font font = g.getFont();
		// The lines come from Collision.wrapText at the box width, in the Graphics' current font.
		String[] lines = Collision.wrapText(text, font, w);
		int lineH = font.getHeight();
		int tx = x;
		int lineAnchor = Graphics.TOP | Graphics.LEFT;
		// HCENTER is tested first, so it wins when both bits are set. The lines then anchor at the
		// box middle, e.g. x 10 and w 100 give 60.
		if ((anchor & Graphics.HCENTER) != 0)
		{
			tx = x + w / 2;
			lineAnchor = Graphics.TOP | Graphics.HCENTER;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			tx = x + w;
			lineAnchor = Graphics.TOP | Graphics.RIGHT;
		}
		// The caller's clip is saved here because setClip below replaces it rather than narrowing
		// it.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(x, y, w, h);
		for (int i = 0; i < lines.length; i++)
		{
			int ly = y + scroll + i * lineH;
			// Only lines lying wholly above or below the box are skipped. A line touching an edge
			// is still drawn, and the clip cuts it.
			if (ly + lineH < y || ly > y + h)
			{
				continue;
			}
			Collision.drawText(g, lines[i], tx, ly, lineAnchor, color, outline);
		}
		g.setClip(cx, cy, cw, ch);
		// The full wrapped height, visible or not, so callers can bound scroll; e.g. 5 lines of 16
		// px give 80.
		return lines.length * lineH;
	}
}
