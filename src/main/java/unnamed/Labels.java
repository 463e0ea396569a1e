package unnamed;

/** Menu labels. */
public final class Labels
{
	/** Sound settings: index 0 turns music on, 1 turns it off. */
	public static final String[] soundLabels = { "开启音乐", "关闭音乐" };
	/** Yes and no of a prompt. */
	public static final String[] promptLabels = { "是", "否" };
}
