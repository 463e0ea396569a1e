package unnamed;

import javax.microedition.lcdui.Graphics;

/** Draws one string in one colour. */
public final class TextDrawer
{
	public static void draw(Graphics g, String text, int x, int y, int anchor, int color)
	{
		// A null string draws nothing and leaves the colour as it was.
		if (text == null)
		{
			return;
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
