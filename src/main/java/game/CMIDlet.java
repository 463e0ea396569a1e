/*
 * Starts the game: it keeps itself and one GameCanvas in static fields, creates the canvas on the
 * first start and shows it on each start.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    public static GameCanvas canvas;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp can run again after a pause, so the null check reuses the existing canvas
        // instead of building a new one.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
