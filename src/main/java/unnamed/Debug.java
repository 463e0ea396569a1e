package unnamed;

/** Debug switches, checks and the live actor count. */
public final class Debug
{
	/** Prints every key change. */
	public static boolean verbose = false;
	/** Logs the actor count on every spawn and release. */
	public static boolean trackActors = false;
	public static int activeCount;

	/** Fails loudly when cond is false. */
	public static void check(boolean cond, String msg)
	{
		if (!cond)
		{
			// Unchecked, so check can be called anywhere without a throws clause.
			throw new RuntimeException(msg);
		}
	}

	public static void log(String msg)
	{
		System.out.println(msg);
	}

	/** Counts one more active actor. */
	public static void countSpawn()
	{
		// Counted whether trackActors is on or off; the flag only turns on logging.
		++activeCount;
		if (trackActors)
		{
			log(" ++ _active_actors_count " + activeCount);
		}
	}
}
