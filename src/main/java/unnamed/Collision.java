package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Static helpers: images, translucent boxes, outlined and wrapped text, rectangles, angles. */
public final class Collision
{
	private static final Random random = new Random();
	// punctuation that wrapText keeps off the start of a line
	private static final String CLOSING = "\uFF0C\u3002\uFF1B\uFF1A\uFF01\uFF1F\u3001\uFF09\u300B\u300D\u201D\u2019,.;:!?)";

	// sin of 0..90 degrees, scaled by 1 << 14
	private static final int[] SIN = new int[91];

	static
	{
		for (int i = 0; i <= 90; i++)
		{
			// Values are rounded: sin 30 is 8192 and sin 90 is 16384.
			SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 16384 + 0.5);
		}
	}

	// the last translucent boxes drawn, reused while their size and colour stay the same
	private static final Image[] boxImages = new Image[4];
	/**
	 * Three keys per cached image (width, height, argb) at 3 * i.
	 */
	private static final int[] boxKeys = new int[12];
	private static int nextBox;

	/** Loads /img/name.png; prints and returns null when it is missing. */
	public static Image loadImage(String name)
	{
		try
		{
			return Image.createImage("/img/" + name + ".png");
		}
		catch (IOException e)
		{
			System.out.println("Collision.loadImage: cannot load /img/" + name + ".png");
			return null;
		}
	}

	/**
	 * Fills a box with argb, alpha in the top byte. The translucent part goes through an ARGB image
	 * (Image.createRGBImage): the emulator's drawRGB copies pixels without blending.
	 */
	public static void fillBox(Graphics g, int x, int y, int w, int h, int argb)
	{
		// The unsigned shift keeps alpha in 0..255 even when argb is negative.
		int alpha = argb >>> 24;
		if (alpha == 0)
		{
			return;
		}
		if (alpha == 255)
		{
			g.setColor(argb & 0xFFFFFF);
			g.fillRect(x, y, w, h);
			return;
		}
		// only the part inside the clip is drawn
		int cx = g.getClipX();
		int cy = g.getClipY();
		int left = Math.max(x, cx);
		int top = Math.max(y, cy);
		int right = Math.min(x + w, cx + g.getClipWidth());
		int bottom = Math.min(y + h, cy + g.getClipHeight());
		// A box wholly outside the clip makes no image, because createRGBImage rejects a zero
		// width or height.
		if (right <= left || bottom <= top)
		{
			return;
		}
		g.drawImage(boxImage(right - left, bottom - top, argb), left, top, Graphics.TOP | Graphics.LEFT);
	}

	private static Image boxImage(int w, int h, int argb)
	{
		for (int i = 0; i < boxImages.length; i++)
		{
			if (boxImages[i] != null && boxKeys[3 * i] == w && boxKeys[3 * i + 1] == h && boxKeys[3 * i + 2] == argb)
			{
				return boxImages[i];
			}
		}
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = argb;
		}
		int slot = nextBox;
		// Slots are reused round robin: the fifth distinct box replaces the oldest one.
		nextBox = (nextBox + 1) % boxImages.length;
		boxImages[slot] = Image.createRGBImage(pixels, w, h, true);
		boxKeys[3 * slot] = w;
		boxKeys[3 * slot + 1] = h;
		boxKeys[3 * slot + 2] = argb;
		return boxImages[slot];
	}

	/** Draws text at an anchor; a non-negative outline colour draws a 1 px outline first. */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outline)
	{
		if (text == null)
		{
			return;
		}
		if (outline >= 0)
		{
			TextDrawer.draw(g, text, x + 1, y, anchor, outline);
			TextDrawer.draw(g, text, x - 1, y, anchor, outline);
			TextDrawer.draw(g, text, x, y + 1, anchor, outline);
			TextDrawer.draw(g, text, x, y - 1, anchor, outline);
		}
		TextDrawer.draw(g, text, x, y, anchor, color);
	}

	/**
	 * A box in the middle of the screen with the wrapped text; left and right, when given, are
	 * the answers (left soft key and right soft key) drawn at the box's sides.
	 */
	public static void drawMessage(Graphics g, String text, String left, String right, int color, int outline)
	{
		boolean answers = left != null || right != null;
		Font font = g.getFont();
		String[] lines = wrapText(text, font, answers ? 140 : 180);
		int lineH = font.getHeight() + 2;
		// With answers the box is at least 116 high, leaving room for the upright labels at its
		// sides.
		int h = Math.max(lines.length * lineH + 20, answers ? 116 : 0);
		int y = 160 - h / 2;
		int x = answers ? 10 : 20;
		// The clip is reset to the whole 240 x 320 screen so that a clip left by earlier drawing
		// cannot cut the box.
		g.setClip(0, 0, 240, 320);
		fillBox(g, x, y, 240 - 2 * x, h, 0xD0101830);
		g.setColor(ColorTable.colors[2]);
		g.drawRect(x, y, 239 - 2 * x, h - 1);
		for (int i = 0; i < lines.length; i++)
		{
			// The block of lines is centred on y 160, the middle of the box.
			drawText(g, lines[i], 120, 160 - lines.length * lineH / 2 + i * lineH, Graphics.TOP | Graphics.HCENTER, color, outline);
		}
		// The answers stand upright at the box's sides, where a tap takes them
		// (GameCanvas.buttonRects[9] and [10], GameMenu.hitRegions[18]).
		drawUpright(g, left, 26, lineH, color, outline);
		drawUpright(g, right, 213, lineH, color, outline);
	}

	private static void drawUpright(Graphics g, String text, int x, int lineH, int color, int outline)
	{
		for (int i = 0; text != null && i < text.length(); i++)
		{
			drawText(g, text.substring(i, i + 1), x, 160 - text.length() * lineH / 2 + i * lineH, Graphics.TOP | Graphics.HCENTER, color, outline);
		}
	}

	/** One option row: the text centred at the top of the row, clipped to it. */
	public static void drawOption(Graphics g, String text, int x, int y, int w, int h, int color, int outline)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(x, y, w, h);
		drawText(g, text, x + w / 2, y, Graphics.TOP | Graphics.HCENTER, color, outline);
		g.setClip(cx, cy, cw, ch);
	}

	/** Draws lines 20 px apart on GameCanvas.graphics, skipping those off the screen. */
	public static void drawList(String[] lines, int x, int y, int color, int outline, int anchor)
	{
		Graphics g = GameCanvas.graphics;
		for (int i = 0; i < lines.length; i++)
		{
			int ly = y + i * 20;
			// Rows from -20 to 340 are drawn, so lines that are partly on the screen still show.
			if (ly < -20 || ly > 340)
			{
				continue;
			}
			drawText(g, lines[i], x, ly, anchor, color, outline);
		}
	}

	/**
	 * Splits text into lines no wider than width. '&' and '\n' break a line; a line that has a
	 * space is broken at its last space, other text (Chinese) at any character but before a
	 * closing punctuation mark.
	 */
	public static String[] wrapText(String text, Font font, int width)
	{
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lineW = 0;
		int lastSpace = -1;
		int n = text == null ? 0 : text.length();
		for (int i = 0; i < n; i++)
		{
			char c = text.charAt(i);
			if (c == '&' || c == '\n')
			{
				lines.addElement(line.toString());
				line.setLength(0);
				lineW = 0;
				lastSpace = -1;
				continue;
			}
			if (c == '\r')
			{
				continue;
			}
			int cw = font.charWidth(c);
			// A character is always added to an empty line, even one wider than width, so every
			// pass makes progress.
			if (lineW + cw > width && line.length() > 0)
			{
				if (c == ' ')
				{
					// a space at the break is dropped
					lines.addElement(line.toString());
					line.setLength(0);
					lineW = 0;
					lastSpace = -1;
					continue;
				}
				// A space at index 0 is not a break point, because breaking there would leave an
				// empty line.
				if (lastSpace > 0)
				{
					String all = line.toString();
					String rest = all.substring(lastSpace + 1);
					lines.addElement(all.substring(0, lastSpace));
					line.setLength(0);
					line.append(rest);
					// The text moved down is measured again, because the widths of single
					// characters are not kept.
					lineW = font.stringWidth(rest);
				}
				else if (CLOSING.indexOf(c) >= 0 && line.length() > 1)
				{
					// a closing mark does not start a line: the last character moves down with it
					char last = line.charAt(line.length() - 1);
					line.setLength(line.length() - 1);
					lines.addElement(line.toString());
					line.setLength(0);
					line.append(last);
					lineW = font.charWidth(last);
				}
				else
				{
					lines.addElement(line.toString());
					line.setLength(0);
					lineW = 0;
				}
				lastSpace = -1;
			}
			if (c == ' ')
			{
				// Set before the append, so lastSpace is the index of this space in line.
				lastSpace = line.length();
			}
			line.append(c);
			lineW += cw;
		}
		if (line.length() > 0)
		{
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** True when rectangles {left, top, right, bottom} overlap; touching edges count. */
	public static boolean overlaps(short[] a, short[] b)
	{
		// Edges are inclusive: {0,0,10,10} and {10,10,20,20} overlap.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	/** True when (x, y) lies in r = {left, top, right, bottom}, edges included. */
	public static boolean inside(int x, int y, short[] r)
	{
		return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
	}

	/** Direction of (dx, dy) in degrees 0..359, 0 along +x and 90 along +y (down the screen). */
	public static int angle(int dx, int dy)
	{
		if (dx == 0 && dy == 0)
		{
			return 0;
		}
		// Long arithmetic, because |dy| times 16384 can overflow an int.
		long ax = Math.abs(dx);
		long ay = Math.abs(dy);
		// the angle a of the first quadrant where ay * cos a - ax * sin a is nearest zero
		int best = 0;
		long bestErr = Long.MAX_VALUE;
		// This tries every whole degree; for example, (1, 1) gives exactly 45 with error 0.
		for (int a = 0; a <= 90; a++)
		{
			long err = Math.abs(ay * SIN[90 - a] - ax * SIN[a]);
			if (err < bestErr)
			{
				bestErr = err;
				best = a;
			}
		}
		int result;
		if (dx >= 0)
		{
			result = dy >= 0 ? best : 360 - best;
		}
		else
		{
			result = dy >= 0 ? 180 - best : 180 + best;
		}
		// % 360 turns 360 - 0, a small negative dy with best 0, into 0.
		return result % 360;
	}

	// sin of any angle in degrees, scaled by 1 << 14
	private static int sin(int angle)
	{
		// The double modulo brings any angle into 0..359; for example, -30 gives 330.
		int a = ((angle % 360) + 360) % 360;
		if (a <= 90)
		{
			return SIN[a];
		}
		if (a <= 180)
		{
			return SIN[180 - a];
		}
		if (a <= 270)
		{
			return -SIN[a - 180];
		}
		return -SIN[360 - a];
	}

	/** len * cos(angle), angle in degrees. */
	public static int cosScaled(int len, int angle)
	{
		// cos a is sin(a + 90). For example, cosScaled(100, 60) is 100 * 8192 / 16384 = 50.
		return (int) ((long) len * sin(angle + 90) / 16384);
	}

	/** len * sin(angle), angle in degrees. */
	public static int sinScaled(int len, int angle)
	{
		return (int) ((long) len * sin(angle) / 16384);
	}

	/** Length of (dx, dy), rounded down. */
	public static int distance(int dx, int dy)
	{
		// Squared in double, so large dx or dy cannot overflow an int.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/** A random number from min to max, both included. */
	public static int randomRange(int min, int max)
	{
		// Reversed bounds are swapped rather than rejected.
		if (max < min)
		{
			int t = min;
			min = max;
			max = t;
		}
		return min + random.nextInt(max - min + 1);
	}
}
