package unnamed;

import java.io.DataInputStream;

/**
 * Reads the switch byte of /bin/switch.bin: nonzero turns on Debug.verbose.
 */
public final class Config
{
	public static final void load()
	{
		try
		{
			// Any failure, including a missing file, is printed and leaves verbose as it was.
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"));
			Debug.verbose = in.readByte() != 0;
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
