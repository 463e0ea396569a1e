/*
 * Draws each layer of the map in mapData over a 240 by 320 screen, first layer first so later
 * layers cover earlier ones, visiting only the tiles inside the screen. The view origin set by
 * scrollTo and cleared by init is static, so every instance shares it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the visible tiles of the loaded map for a view whose top left corner is given in map
 * pixels.
 */
public final class TileMap
{
	/** The view origin of the last scroll. */
	public static int viewX;
	public static int viewY;

	public MapLoader mapData;

	public static final void init()
	{
		viewX = 0;
		viewY = 0;
	}

	public TileMap(MapLoader mapData)
	{
		this.mapData = mapData;
	}

	public final void scrollTo(int x, int y, boolean reset)
	{
		if (reset || x != viewX || y != viewY)
		{
			viewX = x;
			viewY = y;
		}
	}

	public final void draw(Graphics g, int x, int y)
	{
		MapLoader m = mapData;
		if (m.tiles == null)
		{
			return;
		}
		g.setClip(0, 0, 240, 320);
		int ts = m.tileSize;
		int perRow = m.tileset == null ? 1 : m.tileset.getWidth() / ts;
		int ox = x - Renderer.offsetX;
		int oy = y - Renderer.offsetY;
		// Integer division truncates toward zero, so a view left of or above the map clamps to
		// column or row 0. With ts 16 and ox 40, columns 2 to 17 are drawn.
		int c0 = Math.max(0, ox / ts);
		int r0 = Math.max(0, oy / ts);
		int c1 = Math.min(m.cols - 1, (ox + 240) / ts);
		int r1 = Math.min(m.rows - 1, (oy + 320) / ts);
		for (int l = 0; l < m.tiles.length; l++)
		{
			for (int r = r0; r <= r1; r++)
			{
				for (int c = c0; c <= c1; c++)
				{
					int t = m.tiles[l][r * m.cols + c];
					if (t < 0 || m.tileset == null)
					{
						continue;
					}
					// Tile t sits in row t / perRow and column t % perRow of the tileset; with
					// perRow 4 and ts 16, tile 5 is cut from (16, 16).
					g.drawRegion(m.tileset, (t % perRow) * ts, (t / perRow) * ts, ts, ts, Sprite.TRANS_NONE, c * ts - ox, r * ts - oy, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
