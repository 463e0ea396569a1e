/*
 * Holds a screen rectangle's corner and size in four public, mutable fields set by the
 * constructor.
 */
package unnamed;

/** A screen rectangle. */
public final class Rect
{
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}
}
