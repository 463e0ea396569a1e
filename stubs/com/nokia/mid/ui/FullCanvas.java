// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only the members this game calls. A FullCanvas is a Canvas drawn over the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand works in this stub, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
