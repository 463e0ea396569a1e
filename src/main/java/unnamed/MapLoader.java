package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads one map of /bin/map.bin: short mapCount, then per map an int byte length and short cols,
 * rows, tile size, UTF tile set image, short count and ids of the animations the map needs, short
 * layer count and per layer cols*rows shorts (tile index, -1 none), then cols*rows bytes (1 =
 * blocked). The file's bytes stay in cache until the game returns to the main menu.
 */
public final class MapLoader
{
	public static byte[] cache;
	private static MapLoader instance;

	public int mapId = -1;
	public int cols;
	public int rows;
	public int tileSize;
	public int pixelWidth;
	public int pixelHeight;
	public short[][] tiles;
	public byte[] blocked;
	public Image tileset;

	public static final MapLoader get()
	{
		if (instance == null)
		{
			instance = new MapLoader();
		}
		return instance;
	}

	/** Opens the file at the record of map, positioned after its byte length. */
	private static DataInputStream open(String path, int map) throws IOException
	{
		if (cache == null)
		{
			InputStream in = "".getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;)
			{
				out.write(buf, 0, n);
			}
			in.close();
			cache = out.toByteArray();
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(cache));
		// This skips the map count.
		in.readShort();
		for (int i = 0; i < map; i++)
		{
			// Each record starts with its byte length, so earlier maps are skipped whole; map 2
			// skips two records.
			in.skip(in.readInt());
		}
		// This skips this map's own length.
		in.readInt();
		return in;
	}

	public final void load(int map, String path)
	{
		try
		{
			DataInputStream in = open(path, map);
			mapId = map;
			cols = in.readShort();
			rows = in.readShort();
			tileSize = in.readShort();
			tileset = Collision.loadImage(in.readUTF());
			// The animation ids are skipped here, two bytes each; readAnimIds reads them.
			in.skip(in.readShort() * 2);
			tiles = new short[in.readShort()][cols * rows];
			for (int l = 0; l < tiles.length; l++)
			{
				for (int i = 0; i < cols * rows; i++)
				{
					tiles[l][i] = in.readShort();
				}
			}
			blocked = new byte[cols * rows];
			in.readFully(blocked);
			pixelWidth = cols * tileSize;
			pixelHeight = rows * tileSize;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final int[] readAnimIds(int map)
	{
		try
		{
			DataInputStream in = open("/bin/map.bin", map);
			// The 6 bytes are cols, rows and tile size.
			in.skip(6);
			in.readUTF();
			int[] ids = new int[in.readShort()];
			for (int i = 0; i < ids.length; i++)
			{
				ids[i] = in.readShort();
			}
			return ids;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public final void setTile(int layer, int col, int row, int tile)
	{
		tiles[layer][row * cols + col] = (short)tile;
	}

	/** Pixels outside the map count as blocked. */
	public final boolean isBlocked(int px, int py)
	{
		if (px < 0 || py < 0 || px >= pixelWidth || py >= pixelHeight)
		{
			return true;
		}
		// With tileSize 16, pixel (35, 20) is row 1, column 2, so cell cols + 2.
		return blocked[(py / tileSize) * cols + px / tileSize] != 0;
	}

	public final void unload(boolean all)
	{
		tiles = null;
		blocked = null;
		tileset = null;
		mapId = -1;
		if (all)
		{
			// Dropping the cache makes the next open read the file again.
			cache = null;
		}
	}
}
