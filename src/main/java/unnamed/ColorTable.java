package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Colours, fonts and soft-key labels. */
public final class ColorTable
{
	/** UI layout palette, indexed by a layout element's fill and border fields (0 = none). */
	public static final int[] colors = {
		0x000000,	// 0 unused
		0x1C2233,	// 1 panel
		0xC8A050,	// 2 gold border
		0x2E3A55,	// 3 inner box
		0xE8DCB8,	// 4 paper (boxes with black text)
		0x505050,	// 5 gauge track
		0x3A4E7A,	// 6 tab and option cell
		0xFFFFFF,	// 7 white
		0x6A2A1A,	// 8 title bar
		0x000000	// 9 black
	};

	/** Text style colours, indexed by ObjectTable.textStyles[code][0]; 0 is drawn white. */
	public static final int[] textColors = {
		0xFFFFFF,	// 0 white
		0xFF3030,	// 1 red
		0x30FF30,	// 2 green
		0xFFFF40,	// 3 yellow
		0x40C0FF,	// 4 blue
		0xFF9020,	// 5 orange
		0xC060FF,	// 6 purple
		0xA0A0A0	// 7 grey
	};

	/** Text anchors by layout font id: 0 top-left, 1 top-centre, 2 bottom-centre. */
	public static final int[] anchors = { Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.BOTTOM | Graphics.HCENTER };

	/**
	 * These are system fonts whose sizes differ per device, so text widths must be measured, not
	 * assumed.
	 */
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * lineHeight follows the device's small font; callers add their own spacing, such as + 2 in
	 * Cutscene.
	 */
	public static final int lineHeight = smallFont.getHeight();

	/** Confirm and back; index 1 is the back label. */
	public static final String[] softkeyLabels = { "确定", "返回" };
}
