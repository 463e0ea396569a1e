package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The opening screen (scene 27), "more games" (26) and the exit confirmation (8). Scenes 8 and 26
 * act on the polled game keys, so each press acts once.
 */
public final class Intro
{
	private static final String EXIT_QUESTION = "确定要退出游戏吗？";
	private static final String NO_GAMES = "暂无更多游戏";

	// the text of the page being shown (8 or 26), set up by stop() and released by start()
	private static String[] lines;
	private static int blink;

	/** Scene 27: a blinking "press any key". */
	public static void drawFrame(Graphics g)
	{
		GameCanvas.fillScreen(g, 0);
		// blink counts frames: the text shows for 6 frames out of every 10.
		if (blink++ % 10 < 6)
		{
			Collision.drawText(g, "-  按任意键开始  -", 120, 240, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, -1);
		}
	}

	/** A key on the opening screen (raw code, any key) leads to the logo. */
	public static void onKey(int key)
	{
		GameCanvas.setScene(0);
	}

	/**
	 * Scene 26 (more is true): back returns to the main menu. Scene 8: fire or the left soft key
	 * ends the MIDlet (GameCanvas.run then quits), the right soft key returns to the main menu. key
	 * is the raw code still down (GameCanvas.lastKey); the polled keys are used instead, so a held
	 * key acts once and a tap released within a frame still acts.
	 */
	public static void update(int key, boolean more)
	{
		if (more)
		{
			if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
			{
				GameCanvas.setScene(2);
			}
			return;
		}
		// The mask holds both bits, so either fire or the left soft key answers yes.
		if (KeyInput.isPressed(KeyInput.FIRE | KeyInput.SOFT_LEFT))
		{
			GameCanvas.running = false;
		}
		else if (KeyInput.isPressed(KeyInput.SOFT_RIGHT))
		{
			GameCanvas.setScene(2);
		}
	}

	/** Draws page 26 (the game list and back) or page 8 (the question and yes/no) on a w x h screen. */
	public static void draw(Graphics g, int w, int h, boolean more)
	{
		GameCanvas.fillScreen(g, 0);
		g.setFont(ColorTable.smallFont);
		// lines stays null until enter runs; only the background is drawn until then.
		if (lines == null)
		{
			return;
		}
		// Six pixels of gap go between lines.
		int lineH = ColorTable.lineHeight + 6;
		if (more)
		{
			Collision.drawText(g, "更多游戏", w / 2, 40, Graphics.TOP | Graphics.HCENTER, 0xFFCC33, -1);
			for (int i = 0; i < lines.length; i++)
			{
				Collision.drawText(g, lines[i], w / 2, 80 + i * lineH, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, -1);
			}
			GameCanvas.drawDialogButtons(g, null, ColorTable.softkeyLabels[1], 0xFFFFFF, 0);
		}
		else
		{
			// This centres the block: 3 lines of 20 pixels on a 320-high screen start at 130.
			int y = h / 2 - lines.length * lineH / 2;
			for (int i = 0; i < lines.length; i++)
			{
				Collision.drawText(g, lines[i], w / 2, y + i * lineH, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
			}
			GameCanvas.drawDialogButtons(g, Labels.promptLabels[0], Labels.promptLabels[1], 0xFFFFFF, 0);
		}
	}

	/** Called when scene 8 or 26 is left: releases the page's text. */
	public static void leave()
	{
		lines = null;
	}

	/** Called when scene 8 or 26 is entered (GameCanvas.sceneId is already set): sets up its text. */
	public static void enter()
	{
		if (GameCanvas.sceneId == 26)
		{
			String[] names = MenuScreen.gameListUrls;
			// A missing or empty list shows a single fallback line instead of a blank page.
			lines = names != null && names.length > 0 ? names : new String[] { NO_GAMES };
		}
		else
		{
			// The question is wrapped to 200 pixels.
			lines = Collision.wrapText(EXIT_QUESTION, ColorTable.smallFont, 200);
		}
	}
}
