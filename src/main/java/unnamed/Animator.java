package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One image slot of an animation bank: the image name from the bank file and, once
 * ImageCache.flush has run, the image itself.
 */
public final class Animator
{
	public String name;
	public Image image;

	public Animator(String name)
	{
		this.name = name;
	}

	public final void release()
	{
		// Only the image is dropped; the name stays, so the image can be loaded again.
		image = null;
	}
}
