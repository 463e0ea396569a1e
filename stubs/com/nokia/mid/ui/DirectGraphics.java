// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only the members this game calls, drawn through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws img with a manipulation: rotations are anticlockwise; with FLIP_HORIZONTAL the image is
     * rotated and then mirrored, which is Sprite's mirror-then-clockwise transform (the offsets in
     * RotatedDrawer rely on this).
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
    }

    static int transform(int manipulation) {
        switch (manipulation) {
            case 0: return Sprite.TRANS_NONE;
            case ROTATE_90: return Sprite.TRANS_ROT270;
            case ROTATE_180: return Sprite.TRANS_ROT180;
            case ROTATE_270: return Sprite.TRANS_ROT90;
            case FLIP_HORIZONTAL: return Sprite.TRANS_MIRROR;
            case FLIP_VERTICAL: return Sprite.TRANS_MIRROR_ROT180;
            case FLIP_HORIZONTAL | ROTATE_90: return Sprite.TRANS_MIRROR_ROT90;
            case FLIP_HORIZONTAL | ROTATE_270: return Sprite.TRANS_MIRROR_ROT270;
            // Other flip and rotation mixes throw in this stub; Nokia's DirectGraphics accepts any
            // such combination.
            default: throw new IllegalArgumentException("manipulation " + manipulation);
        }
    }
}
