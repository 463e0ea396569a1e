package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game started as the emulator starts it, driven one frame at a time by the test (use in a
 * class run with MidletRunner). The canvas's own frame loop is held, so nothing else polls keys or
 * paints: frame() does what one pass of GameCanvas.run does, on the test's thread.
 */
public final class TestGame {
    /** The emulator's raw key codes, as keyPressed receives them. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int POUND = '#', STAR = '*';

    public final CMIDlet midlet;
    public final GameCanvas canvas;
    /** What the last frame painted, 240x320. */
    public final Image screen = Image.createImage(240, 320);
    public final Graphics g = screen.getGraphics();

    private TestGame(CMIDlet midlet) {
        this.midlet = midlet;
        // The canvas startApp stored in CMIDlet.canvas.
        this.canvas = CMIDlet.canvas;
    }

    /** New CMIDlet, startApp (creates the GameCanvas and makes it current), no frame painted yet. */
    public static TestGame boot() throws Exception {
        CMIDlet midlet = (CMIDlet) MidletRunner.startMidlet("game.CMIDlet");
        // Exactly one held loop means the canvas's run is parked, so only frame() drives the game.
        if (MidletRunner.heldLoops() != 1) {
            throw new IllegalStateException("expected the canvas frame loop to be held, held " + MidletRunner.heldLoops());
        }
        return new TestGame(midlet);
    }

    /** boot, then as a player: a key on the opening, music off, any key: the main menu, ready. */
    public static TestGame mainMenu() throws Exception {
        TestGame t = boot().frame().key(FIRE);
        if (!t.until(22, 100)) {
            throw new IllegalStateException("no music prompt");
        }
        // Right soft says no to music. Three frames, any key, then ten frames get past the sliding
        // bar.
        return t.key(RIGHT_SOFT).frames(3).key(FIRE).frames(10);
    }

    /**
     * The main menu, up to 新游戏, fire (and fire again to delete a save of an earlier test of the
     * class), until play (scene 4).
     */
    public static TestGame newGame() throws Exception {
        TestGame t = mainMenu();
        while (GameCanvas.selectedIndex != 0) {
            t.key(UP);
        }
        t.key(FIRE);
        // A save left by an earlier test asks for confirmation to delete it; fire again says yes.
        if (GameCanvas.confirmDelete) {
            t.key(FIRE);
        }
        if (!t.until(4, 500)) {
            throw new IllegalStateException("no play after 新游戏, scene " + GameCanvas.sceneId);
        }
        return t;
    }

    /** Holds the key down for n frames, then one frame after the release. */
    public TestGame walk(int rawKey, int n) {
        press(rawKey).frames(n);
        return release(rawKey).frame();
    }

    /** One pass of GameCanvas.run: poll the keys, then paint into screen (clip and origin reset). */
    public TestGame frame() {
        // paint may leave a translation and a clip, so both are reset and each frame draws from
        // the origin over the whole screen.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 240, 320);
        // Keys are polled before painting, as run does, so the frame sees presses made since the
        // last one.
        KeyInput.poll();
        canvas.paint(g);
        return this;
    }

    public TestGame frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
        return this;
    }

    /** Frames until the scene is sceneId (waiting 1 ms after each, for the loading thread); false if not within max frames. */
    public boolean until(int sceneId, int max) throws InterruptedException {
        for (int i = 0; i < max && GameCanvas.sceneId != sceneId; i++) {
            frame();
            // Gives the loading thread time to run between frames.
            Thread.sleep(1);
        }
        return GameCanvas.sceneId == sceneId;
    }

    public TestGame press(int rawKey) {
        canvas.keyPressed(rawKey);
        return this;
    }

    public TestGame release(int rawKey) {
        canvas.keyReleased(rawKey);
        return this;
    }

    /** Press, one frame, release. */
    public TestGame key(int rawKey) {
        // The release comes after the frame, so that frame sees the key held.
        return press(rawKey).frame().release(rawKey);
    }

    /** Pointer pressed, one frame, pointer released. */
    public TestGame tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frame();
        canvas.pointerReleased(x, y);
        return this;
    }

    /** 0xRRGGBB of the screen at (x, y) after the last frame. */
    public int rgb(int x, int y) {
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Alpha is dropped so the result compares with 0xRRGGBB values.
        return pixel[0] & 0xFFFFFF;
    }

    /** The rest of GameCanvas.run on this thread: returns at once, via GameCanvas.quit, once running is false. */
    public TestGame endLoop() {
        // With running still true, run would loop forever on the test thread.
        if (GameCanvas.running) {
            throw new IllegalStateException("GameCanvas.running is still true: the loop would not end");
        }
        canvas.run();
        return this;
    }

    /** True once the MIDlet called notifyDestroyed. */
    public boolean destroyed() {
        return MidletRunner.isDestroyed(midlet);
    }
}
