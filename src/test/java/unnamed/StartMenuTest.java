package unnamed;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.event.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

/** The opening, the main menu and its pages. */
@RunWith(MidletRunner.class)
public class StartMenuTest {
    /** Boot, the intro, the logo, music off at the prompt: the main menu before "press any key". */
    static TestGame toMenu() throws Exception {
        TestGame t = TestGame.boot();
        // One frame shows the intro, then a key leaves it; the logo runs about 40 frames, so 50
        // frames are enough to reach the music prompt (scene 22).
        t.frame().key(TestGame.FIRE);
        assertTrue(t.until(22, 50));
        // Right soft answers no at the prompt, so music stays off for these tests.
        t.key(TestGame.RIGHT_SOFT).frames(2);
        return t;
    }

    /** Past "press any key" and the sliding bar, then down to entry and fire. */
    static void pick(TestGame t, int entry) {
        // Two frames reach "press any key", which the fire is used up on. The seven frames after
        // let the bar finish sliding, since a key during it does not move the selection.
        t.frames(2).key(TestGame.FIRE).frames(7);
        // At most seven steps: the menu has seven entries (0 to 6) and wraps, so any entry can be
        // reached from any start.
        for (int i = 0; i < 7 && GameCanvas.selectedIndex != entry; i++) {
            t.key(TestGame.DOWN);
        }
        t.key(TestGame.FIRE);
    }

    /** True when any pixel of the box is not black. */
    static boolean lit(TestGame t, int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                // rgb drops alpha, so 0 here means pure black.
                if (t.rgb(x, y) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The start command's device: 240x320, and F3 is the phone's # on press and on release alike. */
    @Test
    public void theDeviceIs240By320AndF3IsThePoundKey() throws Exception {
        TestGame t = TestGame.boot();
        assertEquals(240, t.canvas.getWidth());
        assertEquals(320, t.canvas.getHeight());
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
            // The button's key code is the character '#', the code KeyInput.translate maps to
            // POUND.
            assertEquals('#', input.getButton(new KeyEvent(new Container(), id, 0, 0, KeyEvent.VK_F3, KeyEvent.CHAR_UNDEFINED)).getKeyCode());
        }
    }

    @Test
    public void startShowsIntroLogoMusicPromptThenMenuThatWraps() throws Exception {
        TestGame t = TestGame.boot();
        assertEquals(27, GameCanvas.sceneId);
        // Any key leaves the intro (scene 27) for the logo (scene 0).
        t.frame().key(TestGame.LEFT);
        assertEquals(0, GameCanvas.sceneId);
        t.frames(10);
        assertEquals(0x3060C0, t.rgb(120, 160)); // logo_1
        t.frames(15);
        assertEquals(0xC06030, t.rgb(120, 160)); // logo_2 after frame 20
        // Still the logo one frame before the 40th logo frame, which pins the switch to that exact
        // frame.
        t.frames(13);
        assertEquals(0, GameCanvas.sceneId);
        t.frame(); // the 40th logo frame
        assertEquals(22, GameCanvas.sceneId);
        t.frame().key(TestGame.FIRE); // yes: music on
        assertEquals(2, GameCanvas.sceneId);
        assertTrue(GameCanvas.musicOn);
        // Track 0 plays on the main menu once music is on.
        assertEquals(0, MusicPlayer.currentTrack());
        assertEquals(0, GameCanvas.selectedIndex); // no save: 新游戏
        t.frames(2).key(TestGame.DOWN); // "press any key" takes it; the selection stays
        assertEquals(0, GameCanvas.selectedIndex);
        t.frames(3);
        assertNotEquals(t.rgb(20, 288), t.rgb(100, 288)); // the bar widening from the centre
        t.frames(4).key(TestGame.UP).frame();
        assertEquals(6, GameCanvas.selectedIndex); // wraps to 退出
        assertEquals(0x909090, t.rgb(88, 285)); // MainMenuChar row 6 drawn
        // From 6, two downs wrap to 0 and then go to 1.
        t.key(TestGame.DOWN).key(TestGame.DOWN);
        assertEquals(1, GameCanvas.selectedIndex);
    }

    @Test
    public void continueWithoutSaveShowsNoSaveUntilAKey() throws Exception {
        TestGame t = toMenu();
        pick(t, 1);
        // A few frames so the message box is painted before its border is checked.
        t.frames(3);
        assertTrue(GameCanvas.showingMessage);
        assertEquals(ColorTable.colors[2], t.rgb(20, 160)); // the message box's border
        t.key(TestGame.FIRE); // the message takes the key: it closes and does not open again
        assertFalse(GameCanvas.showingMessage);
        assertEquals(2, GameCanvas.sceneId);
        // Only a new frame repaints over the closed box.
        t.frame();
        assertNotEquals(ColorTable.colors[2], t.rgb(20, 160));
    }

    @Test
    public void moreGamesGoesBackAndExitConfirmsThenEndsTheMidlet() throws Exception {
        TestGame t = toMenu();
        pick(t, 2);
        assertEquals(26, GameCanvas.sceneId);
        // Right soft goes back from the more-games page (scene 26).
        t.key(TestGame.RIGHT_SOFT);
        assertEquals(2, GameCanvas.sceneId);
        // Entry 6 opens a confirmation (scene 8) instead of quitting at once.
        pick(t, 6);
        assertEquals(8, GameCanvas.sceneId);
        t.key(TestGame.RIGHT_SOFT); // no
        assertEquals(2, GameCanvas.sceneId);
        assertTrue(GameCanvas.running);
        pick(t, 6);
        t.key(TestGame.FIRE); // yes
        assertFalse(GameCanvas.running);
        // With running false, the held loop ends at once and the MIDlet is destroyed.
        assertTrue(t.endLoop().destroyed());
    }

    @Test
    public void soundMenuSwitchesMusicOnAndOff() throws Exception {
        TestGame t = toMenu();
        assertFalse(GameCanvas.musicOn);
        pick(t, 3);
        assertEquals(21, GameCanvas.sceneId);
        assertEquals(1, GameCanvas.selectedIndex); // no MIDI device here: 关闭音乐 first
        t.key(TestGame.UP).key(TestGame.FIRE);
        assertEquals(2, GameCanvas.sceneId);
        assertTrue(GameCanvas.musicOn);
        assertEquals(0, MusicPlayer.currentTrack());
        pick(t, 3);
        // With music on, fire alone switches it off, so the entry first selected is 関闭音乐 again.
        t.key(TestGame.FIRE);
        assertFalse(GameCanvas.musicOn);
    }

    @Test
    public void aboutScrollsUpAndHelpPagesWithArrows() throws Exception {
        TestGame t = toMenu();
        pick(t, 4);
        assertEquals(10, GameCanvas.sceneId);
        // Twenty frames so the text is on screen and scrolling before the first measurement.
        t.frames(20);
        int top = 0;
        while (!lit(t, 0, top, 239, top)) top++;
        t.frames(5);
        int top2 = 0;
        while (!lit(t, 0, top2, 239, top2)) top2++;
        assertEquals(top - 20, top2); // 4 px a frame
        t.key(TestGame.RIGHT_SOFT);
        pick(t, 5);
        assertEquals(9, GameCanvas.sceneId);
        t.frame();
        // Width 210 and 10 lines a page must match how the help page splits its text, or the page
        // count will differ.
        int lines = Collision.wrapText(GameCanvas.helpTexts[0], ColorTable.smallFont, 210).length;
        // Ceiling division: for example, 23 lines give 22 / 10 + 1 = 3 pages.
        int pages = (lines - 1) / 10 + 1;
        assertTrue(pages > 1);
        assertFalse(lit(t, 90, 296, 112, 310)); // no << on page 1
        assertTrue(lit(t, 128, 296, 150, 310)); // >>
        // One press more than there are pages: the index stops at the last page instead of
        // wrapping.
        for (int i = 0; i < pages + 1; i++) t.key(TestGame.RIGHT);
        assertEquals(pages - 1, GameCanvas.pageIndex);
        t.frame();
        assertTrue(lit(t, 90, 296, 112, 310));
        assertFalse(lit(t, 128, 296, 150, 310));
        t.key(TestGame.LEFT);
        assertEquals(pages - 2, GameCanvas.pageIndex);
    }

    @Test
    public void hiddenAppShowsResumeScreenAndAKeyGoesOn() throws Exception {
        TestGame t = toMenu();
        // Calls the MIDP hide callback directly, as when the phone hides the app.
        t.canvas.hideNotify();
        t.frame();
        assertTrue(GameCanvas.pausedByHide);
        assertTrue(lit(t, 80, 160, 160, 175)); // 按任意键继续 on black
        assertEquals(0, t.rgb(5, 5));
        t.key(TestGame.FIRE);
        assertFalse(GameCanvas.pausedByHide);
        t.frame().key(TestGame.DOWN); // the menu goes on at "press any key": the resume key was used up
        assertEquals(0, GameCanvas.selectedIndex);
        // Seven frames for the bar, as in pick, before the selection can move.
        t.frames(7).key(TestGame.DOWN);
        assertEquals(1, GameCanvas.selectedIndex);
    }

    @Test
    public void tapsActAsTheMappedKeys() throws Exception {
        TestGame t = TestGame.boot();
        t.frame().key(TestGame.FIRE);
        assertTrue(t.until(22, 50));
        t.tap(10, 310); // 是 (left soft)
        assertEquals(2, GameCanvas.sceneId);
        assertTrue(GameCanvas.musicOn);
        // Taps in the row at y 258 map by x: 50 is up, 120 is fire, 180 is down.
        t.frames(2).tap(120, 258).frames(7); // any key
        t.tap(50, 258); // up
        assertEquals(6, GameCanvas.selectedIndex);
        t.tap(180, 258).tap(180, 258); // down, down
        assertEquals(1, GameCanvas.selectedIndex);
        t.tap(120, 258); // fire: 没有存档
        t.tap(5, 5); // any tap closes it
        assertFalse(GameCanvas.showingMessage);
        t.tap(180, 258).tap(120, 258);
        assertEquals(26, GameCanvas.sceneId);
        t.tap(220, 310); // 返回
        assertEquals(2, GameCanvas.sceneId);
        t.frames(2).tap(120, 258).frames(7).tap(180, 258).tap(180, 258).tap(180, 258).tap(180, 258).tap(120, 258);
        assertEquals(9, GameCanvas.sceneId);
        t.frame().tap(140, 305); // >>
        assertEquals(1, GameCanvas.pageIndex);
        t.tap(100, 305); // <<
        assertEquals(0, GameCanvas.pageIndex);
        t.tap(220, 310);
        t.frames(2).tap(120, 258).frames(7).tap(180, 258).tap(180, 258).tap(120, 258);
        assertEquals(21, GameCanvas.sceneId);
        t.tap(120, 112); // selects 开启音乐 (was 关闭音乐)
        assertEquals(21, GameCanvas.sceneId);
        assertEquals(0, GameCanvas.selectedIndex);
        t.tap(120, 112); // a second tap confirms
        assertEquals(2, GameCanvas.sceneId);
        t.frames(2).tap(120, 258).frames(7).tap(50, 258).tap(50, 258).tap(120, 258);
        assertEquals(8, GameCanvas.sceneId);
        t.tap(10, 310); // 是
        assertFalse(GameCanvas.running);
    }

    @Test
    public void keyInputCountsEachPressOnceEvenWithinAFrame() throws Exception {
        TestGame t = TestGame.boot();
        t.canvas.keyPressed(TestGame.UP); // scene 27: the raw key goes to the intro
        assertEquals(0, GameCanvas.sceneId);
        t.press(TestGame.FIRE).release(TestGame.FIRE); // released before the frame
        KeyInput.poll();
        assertTrue(KeyInput.isPressed(KeyInput.FIRE));
        t.press(TestGame.LEFT);
        KeyInput.poll();
        // The second poll reports no new press, while keys still holds the held bit.
        KeyInput.poll();
        assertFalse(KeyInput.isPressed()); // held: counted once
        assertEquals(KeyInput.LEFT, KeyInput.keys);
        KeyInput.keys |= KeyInput.RIGHT; // forced (updateTextDialog): seen at once, gone on clear
        assertTrue(KeyInput.isPressed(KeyInput.RIGHT));
        KeyInput.clear();
        t.canvas.keyPressed(6); // a tap's code: its bit goes on clear (pointerReleased), the press stays
        KeyInput.clear();
        assertEquals(KeyInput.LEFT, KeyInput.keys);
        KeyInput.poll();
        assertTrue(KeyInput.isPressed(KeyInput.SOFT_LEFT));
    }

    @Test
    public void translateMapsEmulatorTouchAndDigitCodes() throws Exception {
        int[] bits = { KeyInput.UP, KeyInput.DOWN, KeyInput.LEFT, KeyInput.RIGHT, KeyInput.FIRE, KeyInput.SOFT_LEFT, KeyInput.SOFT_RIGHT };
        for (int i = 0; i < 7; i++) {
            // Emulator codes -1 to -7 and tap codes 1 to 7 share one order: up, down, left, right,
            // fire, left soft, right soft.
            assertEquals(bits[i], KeyInput.translate(-1 - i));
            assertEquals(bits[i], KeyInput.translate(1 + i));
        }
        // Digits 2, 8, 4, 6 and 5 are the keypad's directions and fire.
        assertEquals(KeyInput.UP | KeyInput.DOWN | KeyInput.LEFT | KeyInput.RIGHT | KeyInput.FIRE,
                KeyInput.translate('2') | KeyInput.translate('8') | KeyInput.translate('4') | KeyInput.translate('6') | KeyInput.translate('5'));
        assertEquals(KeyInput.POUND, KeyInput.translate('#'));
        // '*' maps to no key.
        assertEquals(0, KeyInput.translate('*'));
    }

    @Test
    public void wrapTextBreaksAtAmpersandNewlineWidthAndBeforeClosingMarks() throws Exception {
        javax.microedition.lcdui.Font f = ColorTable.smallFont;
        // Each & ends a line, so && gives an empty line between the two.
        assertArrayEquals(new String[] { "关于", "", "版本 1.0" }, Collision.wrapText("关于&&版本 1.0", f, 230));
        assertArrayEquals(new String[] { "a", "b" }, Collision.wrapText("a\nb", f, 230));
        int w = f.stringWidth("一二三");
        // The width fits exactly three characters, so the fourth starts a new line.
        assertArrayEquals(new String[] { "一二三", "四五" }, Collision.wrapText("一二三四五", f, w));
        // A closing 。 never starts a line: 三 moves down with it.
        assertArrayEquals(new String[] { "一二", "三。" }, Collision.wrapText("一二三。", f, w));
        // "ab c" fits the width but the break falls at the space, which is dropped.
        assertArrayEquals(new String[] { "ab", "cd" }, Collision.wrapText("ab cd", f, f.stringWidth("ab c")));
    }
}
