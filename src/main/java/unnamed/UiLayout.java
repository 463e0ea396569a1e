/*
 * Loads a binary UI form into static tables of texts and layout elements, and draws elements from
 * them: fill, border, animation, then styled text. All coordinates are shifted by offsetX and
 * offsetY before drawing. The constructor loads the tables, then the sprites, then sets the
 * offsets. All state is static and shared by every caller. The scrolling helpers keep their
 * position and timers across frames in static fields, keyed by a title or mode id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class UiLayout
{
	/**
	 * Each layout coordinate has these offsets subtracted. With offsetX at -32, a rect at x 0
	 * draws at x 32.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Each element has 16 shorts: 2 and 3 are read by getX and getY, 4 and 5 are colour indexes,
	 * and 7 is a text id. 8-11 are the rect, 12 is an anchor code, 13 is a layout type, and 14 and
	 * 15 are extras.
	 */
	public static short[][][] layoutData;
	public static String[]    textStrings;
	/**
	 * Each entry holds triples of character index, control code and argument for the string at the
	 * same index.
	 */
	public static short[][]   textParams;
	public static ImageCache[] sprites = new ImageCache[20];
	public static Animator[] animators = new Animator[20];

	private static AnimationPlayer animPlayer;
	private static ImageCache imageBank;

	public static short layoutType;
	public static short currentAnimId;
	private static int defaultColor = 0xFFFFFF;
	public static  int textOutlineColor;
	private static int savedColor;
	public  static int scrollPos;
	public static  int scrollKey;
	public static int scrollDelay;

	public UiLayout() {
		loadResources("/bin/uiform.bin"); loadUiImages();
		offsetX = -32; offsetY = -56;
	}

	public static final void loadResources(String path)
	{
		try {
			// Any exception, including a missing resource, is printed and swallowed, leaving the
			// tables null or partly filled.
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
			// The text table comes before the layout table in the file, so the reads must stay in
			// this order.
			readTextTable(in);
			readLayoutTable(in);
			in.close();
			return;
		} catch (Exception t) { t.printStackTrace(); return; }
	}

	private static void readTextTable(DataInputStream in) throws IOException
	{
		// Format: a count, then for each text a short count, that many shorts, then a modified-UTF
		// string.
		short n_text = in.readShort();
		textStrings = new String[n_text];
		textParams = new short[n_text][];
		for (int i = 0; i < textStrings.length; i++)
		{
			short cnt = in.readShort();
			textParams[i] = new short[cnt];
			for (int j = 0; j < textParams[i].length; j++)
			{
				textParams[i][j] = in.readShort();
			}
			textStrings[i] = in.readUTF();
		}
	}
	private static void readLayoutTable(DataInputStream in) throws IOException
	{
		// Format: a layout count, then for each layout an element count, then exactly 16 shorts
		// per element.
		short n_layout = in.readShort();
		layoutData = new short[n_layout][][];
		for (int i = 0; i < layoutData.length; i++)
		{
			short cnt = in.readShort();
			layoutData[i] = new short[cnt][];
			for (int j = 0; j < layoutData[i].length; j++)
			{
				layoutData[i][j] = new short[16];
				for (int k = 0; k < layoutData[i][j].length; k++)
				{
					layoutData[i][j][k] = in.readShort();
				}
			}
		}
	}

	public static final void loadUiImages()
	{
		int[] useSpriteId = new int[] { 0 };
		// Loading happens only while sprites[0] is null, so repeat calls reuse the loaded sprites.
		if (sprites[0] == null)
		{
			imageBank = new ImageCache();
			ImageCache.loadFile("/bin/uires.bin", useSpriteId, sprites, animators);
			animPlayer = new AnimationPlayer(sprites[0], 0, 0, 0);
		}
	}

	public static final short getX(int layoutId, int elementId) { return layoutData[layoutId][elementId][2]; }
	public static final short getY(int layoutId, int elementId) { return layoutData[layoutId][elementId][3]; }
	public static final void setX(int layoutId, int elementId, short x) { layoutData[layoutId][elementId][2] = x; }
	public static final void setY(int layoutId, int elementId, short y) { layoutData[layoutId][elementId][3] = y; }
	public static final int getFillColor(int layoutId, int elementId)
	{
		// A colour index of zero or below means none and comes back as -1, which drawElement
		// tests.
		if (layoutData[layoutId][elementId][4] <= 0)
		{
			return -1;
		}
		return ColorTable.colors[layoutData[layoutId][elementId][4]];
	}
	public static final int getBorderColor(int layoutId, int elementId)
	{
		if (layoutData[layoutId][elementId][5] <= 0)
		{
			return -1;
		}
		return ColorTable.colors[layoutData[layoutId][elementId][5]];
	}
	public static final short getTextId(int layoutId, int elementId) { return layoutData[layoutId][elementId][7]; }
	public static final short[] getRect(int layoutId, int elementId)
	{
		// Returns a new copy, so callers may change it without touching layoutData.
		short[] rect = new short[4];
		System.arraycopy(layoutData[layoutId][elementId], 8, rect, 0, 4);
		return rect;
	}
	public static final short getAnchor(int layoutId, int elementId)
	{
		return (short)(GameCanvas.getAnchor(layoutData[layoutId][elementId][12]));
	}
	public static final int getLayoutType(int layoutId, int elementId) { return layoutData[layoutId][elementId][13]; }
	public static final short getExtraA(int layoutId, int elementId) { return layoutData[layoutId][elementId][14]; }
	public static final short getExtraB(int layoutId, int elementId) { return layoutData[layoutId][elementId][15]; }

	public static final void drawText(javax.microedition.lcdui.Graphics g, int layoutId, int elementId)
	{
		short[] rect = getRect(layoutId, elementId);
		short textId = getTextId(layoutId, elementId);
		short anchor = getAnchor(layoutId, elementId);
		if (textId < 0)
		{
			System.out.println("文本ID不存在");
			return;
		}
		drawStyledText(g, textStrings[textId], textParams[textId], rect, textOutlineColor, anchor);
	}

	/**
	 * drawText passes textOutlineColor as the outline colour; a negative value means no outline.
	 */
	private static void drawStyledText(javax.microedition.lcdui.Graphics g, String text, short[] p, short[] rect, int outlineColor, int anchor)
	{
		int x = 0;
		int y = 0;
		int textWidth = g.getFont().stringWidth(text);
		// Anchor 20 starts at the rect's top-left. Anchors 33 and 17 move x right by half the
		// whole string width, with y at the rect's bottom or top. Any other anchor starts at 0,0.
		// For a rect at x 10, text width 40 and offsetX -32, x is 62.
		if (anchor == 20)
		{
			x = rect[0] - offsetX;
			y = rect[1] - offsetY;
		} else if (anchor == 33)
		{
			x = (rect[0] + (textWidth / 2)) - offsetX;
			y = (rect[1] + (rect[3] * 1)) - offsetY;	// 矩形框基准底部
		} else if (anchor == 17)
		{
			x = (rect[0] + (textWidth / 2)) - offsetX;
			y = (rect[1]) - offsetY;	// 矩形框基准顶部
		}
		int localLinePixel = 0;
		g.setColor(defaultColor);
		for (int i = 0; i < text.length(); i++)
		{
			boolean isSign = false;

			// 解析控制符，如果有的话
			for (int s = 0; s < p.length / 3; s++)
			{
				if (i == p[3 * s + 0])
				{
					switch (p[3 * s + 1])
					{
					case 0:
						isSign = true;
						break;
					case 1:

						break;
					// 设置颜色和字体
					case 2:
					{
						int colorId = p[3 * s + 2];
						g.setColor(GameCanvas.getColor(colorId));
						g.setFont(GameCanvas.getFont(colorId));
						break;
					}
					// 还原颜色和字体
					case 3:
						g.setColor(GameCanvas.getColor(0));
						g.setFont(GameCanvas.getFont(0));
						break;

					default:
						System.out.println("matchDialogSign():no match the dialog text sign = " + p[3 * s + 1]);
						break;
					}
					break;
				}
			}
			char c = text.charAt(i);
			// A code 0 marker or an overflowing character starts a new line at the rect's left
			// edge.
			if (isSign || ((x + g.getFont().charWidth(c)) > (rect[0] + rect[2] - offsetX)))
			{
				// 换行
				x = rect[0] - offsetX;
				// Each line advances by twice ColorTable.lineHeight.
				y += ColorTable.lineHeight * 2;
			}
			// The current colour is saved so the outline pass does not replace the markup colour
			// for the glyph itself.
			savedColor = g.getColor();
			// 绘制描边，如果有的话
			if (outlineColor >= 0)
			{
				g.setColor(outlineColor);
				g.drawChar(c, x + 1, y, anchor);
                g.drawChar(c, x - 1, y, anchor);
                g.drawChar(c, x, y + 1, anchor);
                g.drawChar(c, x, y - 1, anchor);
			}
			g.setColor(savedColor);
			// 绘制文字内容
			g.drawChar(c, x, y, anchor);
			// Width is checked per character, so wrapping can split anywhere and needs no word
			// boundaries.
			x += g.getFont().charWidth(c);
		}
	}

	public static final void drawElement(javax.microedition.lcdui.Graphics g, int layoutIndex, int elementIndex)
	{
		// An index of -1 marks an element as logically deleted.
		if (elementIndex == -1)
		{
			System.out.println("ui数据已经被逻辑删除");
			return;
		}
		// Layers paint in order: fill, border, animation, text. Each later layer covers the
		// earlier ones.
		if (getFillColor(layoutIndex, elementIndex) != -1)
		{
			drawFill(g, layoutIndex, elementIndex);
		}
		if (getBorderColor(layoutIndex, elementIndex) != -1)
		{
			drawBorder(g, layoutIndex, elementIndex);
		}
		// The animation is gated by getX, while playAnimation takes its id from getY.
		if (getX(layoutIndex, elementIndex) >= 0)
		{
			playAnimation(layoutIndex, elementIndex);
			drawAnimations(g);
		}
		if (getTextId(layoutIndex, elementIndex) != -1)
		{
			drawText(g, layoutIndex, elementIndex);
		}
	}
	private static void drawBorder(javax.microedition.lcdui.Graphics g, int layoutIndex, int elementIndex)
	{
		short[] rect = getRect(layoutIndex, elementIndex);
		g.setColor(getBorderColor(layoutIndex, elementIndex));
		g.drawRect(rect[0] - offsetX, rect[1] - offsetY, rect[2], rect[3]);
	}
	private static void drawFill(javax.microedition.lcdui.Graphics g, int layoutIndex, int elementIndex)
	{
		short[] rect = getRect(layoutIndex, elementIndex);
		g.setColor(getFillColor(layoutIndex, elementIndex));
		g.fillRect(rect[0] - offsetX, rect[1] - offsetY, rect[2], rect[3]);
	}
public static final void drawAnimation(javax.microedition.lcdui.Graphics g, int layoutId, int elementId, short[] rect)
	{
		// The id comes from extra B. The rect argument is replaced by the element's own rect.
		currentAnimId = getExtraB(layoutId, elementId);
		if (currentAnimId < 0)
		{
			return;
		}
		rect = getRect(layoutId, elementId);
		// The animation is centred on the rect. For x 10 and width 40 with offsetX -32, it draws
		// at 62.
		int drawX = rect[0] + rect[2] / 2 - offsetX;
		int drawY = rect[1] + rect[3] / 2 - offsetY;
		animPlayer.x = drawX;
		animPlayer.y = drawY;
		animPlayer.play(currentAnimId);
		ImageCache.flush(animators);
		animPlayer.update();
		animPlayer.draw(g);
	}

	public static final void playAnimation(int layoutIndex, int elementIndex)
    {
        // Unlike drawAnimation, this only positions and starts the animation. drawAnimations must
        // follow it to update and draw.
        currentAnimId = getY(layoutIndex, elementIndex);
        if (currentAnimId < 0)
        {
            System.out.println("动画ID不存在");
            return;
        }
        short[] rect = getRect(layoutIndex, elementIndex);
        int drawX = rect[0] + rect[2] / 2 - offsetX;
        int drawY = rect[1] + rect[3] / 2 - offsetY;
        animPlayer.x = drawX;
        animPlayer.y = drawY;
        animPlayer.play(currentAnimId);
		ImageCache.flush(animators);
    }

	public static final void drawAnimations(javax.microedition.lcdui.Graphics g)
	{
		animPlayer.update();
		animPlayer.draw(g);
	}
	public static long scrollStartTime;
	public static int currentMode;
	public static int scrollStep;
	public static long modeStartTime;

	public static long scrollInterval;

	static
	{
		// Both scroll delays are 1500 milliseconds.
		scrollPos = 0;
		scrollKey = 0;
		scrollDelay = 1500;
		scrollInterval = 1500;
	}

	public static final void drawLabel(javax.microedition.lcdui.Graphics g, String text, int layoutIndex, int elementIndex, int anchor, int color, int borderColor)
	{
		short[] rect = getRect(layoutIndex, elementIndex);
		int x = 0;
		int y = 0;
		// Anchor 17 centres x on the rect at its top edge. Any other anchor insets 2 pixels from
		// the top-left.
		if (anchor == 17)
		{
			x = rect[0] + rect[2] / 2 - offsetX;
			y = rect[1] - offsetY;
		}
		else
		{
            x = rect[0] + 2 - offsetX;
            y = rect[1] + 2 - offsetY;
        }

		// The outline is the text drawn at four one-pixel offsets under the main text.
		if (borderColor >= 0)
		{
			g.setColor(borderColor);
			TextDrawer.draw(g, text, x + 1, y, anchor, borderColor);
			TextDrawer.draw(g, text, x - 1, y, anchor, borderColor);
			TextDrawer.draw(g, text, x, y + 1, anchor, borderColor);
			TextDrawer.draw(g, text, x, y - 1, anchor, borderColor);
		}
		g.setColor(color);
		TextDrawer.draw(g, text, x, y, anchor, color);
	}
	public static final void drawLayoutText(javax.microedition.lcdui.Graphics g, String text, int layoutIndex, int elementIndex, int anchor, int color, int borderColor, int titleId)
	{
		short[] rect = getRect(layoutIndex, elementIndex);
		// Type 0 wraps the text inside the rect, type 1 scrolls it upward, and any other type
		// draws a single label.
		switch (getLayoutType(layoutIndex, elementIndex))
		{
		case 0:
			TextLayouter.drawInRect(g, text, new Rect(rect[0] - offsetX, rect[1] - offsetY, rect[2], rect[3]), color, borderColor);
			break;
		case 1:
			// A new titleId restarts the scroll from the top and restarts its delay.
			if (scrollKey != titleId)
			{
				scrollKey = titleId;
				scrollPos = 0;
				scrollStartTime = System.currentTimeMillis();
			}
			int stringY = TextLayouter.drawScrolling(g, text, scrollPos, rect[0] - offsetX, rect[1] - offsetY + 3, rect[2], rect[3] - 3, anchor, color, borderColor);
			// scrollStartTime is not updated here. Once the delay has passed, the text rises one
			// pixel per call while its height exceeds the visible height.
			if (System.currentTimeMillis() - scrollStartTime >= scrollDelay)
			{
				// 在当前时间与上次更新时间间隔大于给定时间间隔时，将文字向上滚动
				if (stringY > (rect[3] - 3))
				{
					scrollPos--;
				}
			}
			// After the text has scrolled past its own height, it restarts from the bottom. With
			// rect height 63 and stringY 100, scrollPos jumps from -101 to 60.
			if (-scrollPos > stringY)
			{
				scrollPos = rect[3] - 3;
			}
			break;

		default:
			drawLabel(g, text, layoutIndex, elementIndex, anchor, color, borderColor);
			break;
		}
	}

	public static final void drawScrollText(javax.microedition.lcdui.Graphics g, String text, Rect rect, int color, int  borderColor, int stringId)
	{
		if (text == null || text == "")
		{
			return;
		}
		int stringWidth = 0;
		boolean canScroll = false;
		// Scrolling needs the current mode id, scrollInterval elapsed since setMode, and an
		// estimated width over the rect. For example, 10 characters at 12 pixels is 120, which
		// exceeds 100.
		if (stringId == currentMode && (System.currentTimeMillis() - modeStartTime) >= scrollInterval && (text.length() * g.getFont().stringWidth("宽")) > rect.width)
		{
			canScroll = true;
		}
		int startX = 0;
		if (canScroll == true)
		{
			startX = scrollStep;
		}
		// The clip is 3 pixels narrower than the rect and stays set after return.
		g.setClip(rect.x, rect.y, rect.width - 3, rect.height);
		if (borderColor >= 0)
		{
			g.setColor(borderColor);
			TextDrawer.draw(g, text, rect.x - startX + 1, rect.y, 20, borderColor);
			TextDrawer.draw(g, text, rect.x - startX - 1, rect.y, 20, borderColor);
			TextDrawer.draw(g, text, rect.x - startX, rect.y + 1, 20, borderColor);
			TextDrawer.draw(g, text, rect.x - startX, rect.y - 1, 20, borderColor);
		}
		TextDrawer.draw(g, text, rect.x - startX, rect.y, 20, color);
		if (canScroll == true)
		{
			// Moves 3 pixels per call. Past the full string width, it restarts at minus the rect
			// width, so text re-enters from the right.
			scrollStep += 3;
			stringWidth = g.getFont().stringWidth(text);
			if (scrollStep > stringWidth)
			{
				scrollStep = (short) -rect.width;
			}
		}

	}

	public static final void setMode(int mode)
	{
		// Only a changed mode resets the step and timer, so calling again with the same mode keeps
		// the scroll going.
		if (currentMode != mode)
		{
			currentMode = mode;
			scrollStep = 0;
			modeStartTime = System.currentTimeMillis();
		}
	}

}
