package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ScreenManager
{
	/**
	 * Call this rather than setCurrent: a return to the screen already shown changes nothing, so
	 * no resume screen follows.
	 */
	public static final void setScreen(Displayable d)
	{
		// Setting the shown screen again makes MicroEmulator hide and show it: the resume screen.
		if (Display.getDisplay(CMIDlet.instance).getCurrent() != d)
			Display.getDisplay(CMIDlet.instance).setCurrent(d);
	}
}
