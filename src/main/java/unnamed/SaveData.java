package unnamed;

/**
 * Reads at start whether a saved game exists, which the main menu asks before anything is
 * loaded.
 */
public final class SaveData
{
	public static final void load()
	{
		// A non-null record 1 under the save's name counts as a saved game; its content is not
		// checked here.
		Analytics.saved = Analytics.readRecord("EVIL_HUNTER2_GAME", 1) != null;
	}
}
