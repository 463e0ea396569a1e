/*
 * Checks that RotatedDrawer.drawRotated paints the same pixels as MIDP drawRegion for all eight
 * transforms. It draws one source region both ways onto fresh screens and compares the results.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The Nokia stand-in draws for real: RotatedDrawer through DirectGraphics equals MIDP drawRegion. */
@RunWith(MidletRunner.class)
public class DirectGraphicsTest {
    /**
     * Entry t is the Sprite transform that drawRegion gets when drawRotated gets t.
     */
    private static final int[] SPRITE_TRANSFORM = {0, 6, 3, 5, 2, 1, 7, 4};

    @Test
    public void everyTransformMatchesDrawRegion() {
        Image src = Image.createImage(7, 5);
        Graphics s = src.getGraphics();
        for (int i = 0; i < 35; i++) {
            // Steps of 0x070503 give 35 distinct colours with no carry (34 steps is 0xEEAA66), so
            // any misplaced pixel changes the compared array.
            s.setColor(i * 0x070503);
            s.fillRect(i % 7, i / 7, 1, 1);
        }
        for (int t = 0; t < 8; t++) {
            assertArrayEquals("transform " + t, drawn(src, t, true), drawn(src, t, false));
        }
    }

    private static int[] drawn(Image src, int t, boolean nokia) {
        Image dst = Image.createImage(240, 320);
        Graphics g = dst.getGraphics();
        if (nokia) {
            RotatedDrawer.getInstance().drawRotated(g, src, 2, 1, 4, 3, 30, 40, 20, t);
        } else {
            g.drawRegion(src, 2, 1, 4, 3, SPRITE_TRANSFORM[t], 30, 40, 20);
        }
        // A 4 by 4 read at the anchor point covers both the 4 by 3 region and its 3 by 4 rotated
        // forms.
        int[] out = new int[16];
        dst.getRGB(out, 0, 4, 30, 40, 4, 4);
        return out;
    }
}
