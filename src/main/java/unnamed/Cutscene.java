package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 25: a line of the map's dialog text rises over black for 100 frames; a key ends it
 * early. Then the script goes on (scene 16).
 */
public final class Cutscene
{
	/** The dialog line shown, set by the script. */
	public static int line;
	private static int frame;
	private static String[] lines;

	public static final void start()
	{
		frame = 0;
		lines = Collision.wrapText(QuestList.dialogLines[line], ColorTable.smallFont, 220);
		KeyInput.clear();
	}

	public static final void stop()
	{
		lines = null;
	}

	public static final void tick()
	{
		frame++;
		// A key ends the scene only after frame 5. At frame 100 it ends without a key.
		if (frame >= 100 || frame > 5 && KeyInput.isPressed())
		{
			GameCanvas.setScene(16);
		}
	}

	public static final void draw(Graphics g)
	{
		GameCanvas.fillScreen(g, 0);
		for (int i = 0; i < lines.length; i++)
		{
			// Lines rise 2 pixels a frame from y 300, so at frame 100 the first line is at y 100.
			Collision.drawText(g, lines[i], 120, 300 - frame * 2 + i * (ColorTable.lineHeight + 2), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, -1);
		}
	}
}
