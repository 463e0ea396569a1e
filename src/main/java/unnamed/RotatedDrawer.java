/*
 * Draws a rectangle of an image at a destination under one of eight transforms, using Nokia
 * DirectGraphics for all but the plain case. Each case clips to the region's size at the
 * destination, with width and height swapped for quarter turns, and offsets the whole image so
 * only the chosen region falls inside the clip. The clip is then reset to the full 240 by 320
 * screen. getInstance lazily makes one shared instance.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RotatedDrawer
{
  public static RotatedDrawer instance;
  static
  {
    int[] transformOrder = new int[8];
    transformOrder[0] = 0;
    transformOrder[1] = 6;
    transformOrder[2] = 3;
    transformOrder[3] = 5;
    transformOrder[4] = 2;
    transformOrder[5] = 1;
    transformOrder[6] = 7;
    transformOrder[7] = 4;
    int[] transformValues = new int[8];
    transformValues[0] = 0;
    transformValues[1] = 90;
    transformValues[2] = 180;
    transformValues[3] = 270;
    transformValues[4] = 8192;
    transformValues[5] = 16384;
    transformValues[6] = 8282;
    transformValues[7] = 8462;
  }
  
  public static final RotatedDrawer getInstance()
  {
    if (instance == null) {
      instance = new RotatedDrawer();
    }
    return instance;
  }
  
  private RotatedDrawer() {}
  
  /**
   * Offsets are measured from whichever image edge the transform moves to the top-left; e.g. in
   * case 1 an image 100 wide, region srcX 20, width 30, srcY 10, drawn at 50, 60, lands at 40, 10.
   */
  public final void drawRotated(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY, int anchor, int transform)
  {
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
    switch (transform)
    {
    case 0: 
      g.setClip(destX, destY, width, height);
      g.drawImage(image, destX - srcX, destY - srcY, anchor);
      break;
    case 1: 
      g.setClip(destX, destY, height, width);
      directGraphics.drawImage(image, destX - srcY, destY - (
        image.getWidth() - srcX - width), anchor, DirectGraphics.ROTATE_90);
      break;
    case 2: 
      g.setClip(destX, destY, width, height);
      directGraphics.drawImage(image, destX - (image.getWidth() - 
        srcX - width), 
        destY - (image.getHeight() - srcY - height), anchor, DirectGraphics.ROTATE_180);
      break;
    case 3: 
      g.setClip(destX, destY, height, width);
      directGraphics.drawImage(image, destX - (image.getHeight() - 
        srcY - height), 
        destY - srcX, anchor, DirectGraphics.ROTATE_270);
      break;
    case 4: 
      g.setClip(destX, destY, width, height);
      directGraphics.drawImage(image, destX - (image.getWidth() - 
        srcX - width), destY - srcY, anchor, DirectGraphics.FLIP_HORIZONTAL);
      break;
    case 5: 
      g.setClip(destX, destY, width, height);
      directGraphics.drawImage(image, destX - srcX, destY - (
        image.getHeight() - srcY - height), anchor, DirectGraphics.FLIP_VERTICAL);
      break;
    case 6: 
      g.setClip(destX, destY, height, width);
      directGraphics.drawImage(image, destX - (image.getHeight() - 
        srcY - height), 
        destY - (image.getWidth() - srcX - width), anchor, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
      break;
    case 7: 
      g.setClip(destX, destY, height, width);
      directGraphics.drawImage(image, destX - srcY, destY - srcX, anchor, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
    }
    // Resetting to a fixed full-screen clip discards any clip the caller had set.
    g.setClip(0, 0, 240, 320);
  }
}
