package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ScreenManager
{
	public static final void setScreen(Displayable d)
	{
		Display.getDisplay(CMIDlet.instance).setCurrent(d);
	}
}
