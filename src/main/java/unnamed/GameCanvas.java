/*
 * Runs the whole game as one full-screen canvas driven by a scene number. A background thread
 * calls repaint at most once per 80 ms, and paint first updates and then draws whichever scene
 * sceneId names; setScene tears down the scene being left and sets up the one being entered.
 * Changing maps goes through setMap to the loading scene 3. There a second thread steps loadStep
 * to 100 while updateLoading counts displayed percent, and then beginPlay starts the map according
 * to gameMode. Actors occupy 80 shells linked into an active list and a free list, spawned and
 * released as their map cells enter or leave the view. Per-map actor state survives map changes in
 * savedStates, and touches are turned into synthetic key presses.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends FullCanvas
        implements Runnable {
    /**
     * Kept across games: resetActors creates it only when null and always stores it as actors[0],
     * so shell 0 holds the player.
     */
    public static MessageBox player;
    /**
     * Values handled by paint are 0, 2, 3, 4, 7 to 10, 15 to 23, 25, 26 and 27; any other value
     * makes paint draw nothing.
     */
    public static int sceneId;
    /**
     * Holds the scene that setScene left most recently, so the list, help, sound and region
     * screens can return to their caller with setScene(lastScene).
     */
    public static int lastScene;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    /**
     * Zeroed by every setScene; the logo counts it to 40 frames and the scrolling about list uses
     * it as its scroll position.
     */
    public static int frameCount;
    public static RotatedDrawer rotatedDrawer = RotatedDrawer.getInstance();
    /**
     * Built at class load, so it exists before the constructor calls loadBase and loadSprites on
     * it.
     */
    public static ObjectTable objectTable = ObjectTable.create();
    public static TileMap tileMap;
    public static String[] helpTexts;
    public static String[] aboutTexts;
    /**
     * Resource holding a help section and an about section, each a count followed by that many UTF
     * strings; see loadHelpText.
     */
    public static String helpAboutPath = "/" + "bin" + "/" + "help_about.bin";
    public static GameCanvas instance;
    /**
     * Countdown shown and decremented by drawHud while showTimer is set; initMainMenu clears all
     * three timer fields.
     */
    public static int timerMillis = 0;
    public static boolean showTimer = false;
    public static boolean timerPaused = false;
    public static Image logoImage;
    public static Image logoImage2;
    public static AnimationPlayer menuAnimation;
    private static Image menuBackground;
    private static Image cloudImage;
    private static Image cursorImage;
    private static Image menuCharImage;
    /**
     * Gates menu navigation and selection; drawMainMenu sets it only when the slide animation
     * finishes, and the confirm-delete dialog clears it while open.
     */
    private static boolean menuReady = false;
    /**
     * Main menu intro states: 0 for one frame, 1 waiting for any key, 2 sliding the selection bar
     * open, 3 or more showing the menu.
     */
    private static int menuState = 0;
    private static int slideOffset = 0;
    /**
     * Horizontal scroll of the cloud strip, 1 px per drawn frame, wrapping to 0 once it passes the
     * image width.
     */
    private static int cloudOffset = 0;
    /**
     * Cycles 0 to 5; halved it gives the 0 to 2 px sway of the two cursor arrows.
     */
    private static int cursorFrame = 0;
    /**
     * Entry order must match the cases 0 to 6 in handleMenuInput and the 16 px rows of the menu
     * label image drawn in drawMainMenu.
     */
    public static String[] menuItems = new String[]{"新游戏", "继续游戏", "更多游戏", "设置", "关于", "帮助", "退出"};
    /**
     * Entry order must match the cases 0 to 3 in updateMenuChoice and the rows drawn by
     * paintMenuChoice.
     */
    public static final String[] subMenuItems = new String[]{"继续游戏", "帮助", "声音设置", "返回主菜单"};
    /**
     * Shared by the main menu, the pause menu and the sound menu; each scene sets it on entry
     * before moveMenuSelection changes it.
     */
    public static int selectedIndex;
    public static boolean showingMessage;
    public static String noSaveMessage = "没 有 存 档。";
    public static boolean confirmDelete;
    public static String deleteWarning = "新游戏将删除存档!";
    /**
     * Written only by advanceLoad on the loader thread and read by updateLoading on the frame
     * thread; it runs from 0 to 100.
     */
    private static int loadStep;
    /**
     * The percentage shown on the loading screen; it grows one per frame up to 100 no matter how
     * far loadStep has got.
     */
    private static int loadingFrames;
    /**
     * Length of one pan step in 8.8 fixed point; other code can set it before a pan.
     */
    public static int cameraStepLength = 1280;
    /**
     * Per-step offsets in 8.8 fixed point, computed once by beginCameraPan from the direction to
     * the target.
     */
    public static int cameraStepX;
    public static int cameraStepY;
    /**
     * Pan target in 8.8 fixed point; it must be set before scene 17 is entered, since
     * beginCameraPan reads it.
     */
    public static int targetX;
    public static int targetY;
    public static int cameraX;
    public static int cameraY;
    /**
     * Steps left in the current pan; stepCamera leaves scene 17 for scene 16 when it reaches 0.
     */
    public static int cameraSteps;
    /**
     * Chooses what beginPlay does: 0 starts a new game, 1 loads the save slot, 2 arrives from
     * startMap at a saved position.
     */
    public static byte gameMode;
    /**
     * Map instance spawned first by startGame; the spawn is forced and takes shell 0, which holds
     * the player.
     */
    private static int startActorIndex = 0;
    public static int loadImageWidth;
    public static int loadImageHeight;
    private static Image loadingImage = null;
    /**
     * Scroll offset of the sword strip on the loading screen, advanced 10 px per frame and
     * wrapping past 107.
     */
    public static int loadingOffset = 0;
    /**
     * Wrapped lines for the help or about screen; leaving scene 10 clears it, leaving scene 9 does
     * not.
     */
    public static String[] listItems;
    private static int pageCount;
    public static int pageIndex = 0;
    public static boolean deadShown = false;
    /**
     * Screen position where paintDeath places the player's death animation.
     */
    public static int deathScreenX;
    public static int deathScreenY;
    /**
     * Height of each black bar closing in from top and bottom; at 4 px per frame the bars meet at
     * 160 after 40 frames.
     */
    public static int deathFade = 0;
    public static Image deadImage = null;
    public static boolean musicOn = false;
    /**
     * Alpha of the pulsing box behind the level-cap notice in drawHud; see the trace there.
     */
    public static int pulse = 0;
    public static int pulseDir = 0;
    public static Image menuIcon = null;
    public static Image proIcon = null;
    /**
     * Dialog parameters read by initTextDialog, so they must be set before setScene(15).
     */
    public static short dialogType;
    public static short speakerIndex;
    public static short dialogSide;
    public static short portraitAction;
    public static short dialogTextIndex;
    public static GameObject dialogActor;
    /**
     * Text of the current dialog line and its sign triples; both are filled by initTextDialog and
     * cleared by clearDialog.
     */
    private static String dialogText;
    private static short[] dialogSigns;
    private static int textColor;
    private static int savedColor;
    /**
     * Window of characters shown as the current page; drawing code sets textEnd to where the page
     * ran out, and the update code reads that to page on.
     */
    private static int textStart;
    private static int textEnd;
    /**
     * Boxes as {0, x, y, width, height}; the drawing code reads only indices 1 to 4.
     */
    private static int[] dialogRect;
    private static int[] choiceRect;
    /**
     * Frames since the last confirm in an auto-advancing dialog (type 2).
     */
    private static int autoAdvanceTimer;
    private static int choiceIndex;
    private static String[] choiceTexts;
    private static String choiceText;
    /**
     * Index into the ObjectTable choice tables; the chosen option is written back to choiceResults
     * at this index.
     */
    public static byte choiceSet;
    private static short[] choiceSigns;
    private static byte choiceRows;
    /**
     * Visible option rows, total options and the first visible option; see updateChoice.
     */
    private static byte choiceCount;
    private static byte choiceScroll;
    public static AnimationPlayer portrait;
    /**
     * While true, key presses and releases are dropped before they reach KeyInput.
     */
    public static boolean inputLocked;
    /**
     * Raw key code of the last press, passed to the intro scenes 8 and 26; releases reset it to 0.
     */
    public static int lastKey;
    /**
     * Clearing it ends the frame loop in run, which then calls quit.
     */
    public static boolean running = true;
    private static int[] mapAnimIds;
    private static int[] prevMapAnimIds;
    /**
     * Map shown before the current one; setMap sets it and the first loading step reads it; -1
     * means none.
     */
    public static int previousMap = -1;
    public static int mapId = 0;
    /**
     * Doubly linked lists over the 80 shells, with -1 as the end mark; every shell is either in
     * the active list from firstActor or in the free list from freeActor.
     */
    public static int[] actorNext = new int[80];
    public static int[] actorPrev = new int[80];
    public static int firstActor;
    public static int freeActor;
    /**
     * Singly linked draw order list rebuilt on every drawActors call.
     */
    public static int[] actorDrawNext = new int[80];
    /**
     * Loop cursor kept in a static field so the next index is read before an actor runs; a shell
     * unlinked during think or render does not redirect the loop.
     */
    public static int nextActor;
    /**
     * One entry per map instance: the shell holding it, or -1 while it is not spawned.
     */
    public static short[] actorSlot;
    /**
     * One cell mask per map instance, built by startGame from the instance rectangle with
     * buildVisibilityMask.
     */
    public static long[] actorMask;
    public static GameObject[] actors = new GameObject[80];

    static {
        TileMap.init();
    }

    /**
     * Actor type used by initActor for spawns with no map instance; initActor resets it to -1 once
     * consumed.
     */
    public static int pendingActorType = -1;
    /**
     * Makes the next scrollTo redraw the map in full; updateWorld and updateWorldView clear it
     * after one use.
     */
    public static boolean needsCameraReset = true;
    /**
     * Region playback state; -1 in each field means no region is running.
     */
    public static int activeRegion;
    public static int regionTimer;
    public static int regionTicks;
    public static int regionActorIndex;
    public static GameObject regionActor;
    /**
     * Arrival position, facing and target scene recorded by startMap and consumed by beginPlay in
     * mode 2.
     */
    private static int savedX;
    private static int savedY;
    private static int savedDir;
    private static boolean savedToScript;
    /**
     * Keys are packKey values turned into decimal strings; values are short arrays, read back by
     * restoreSavedStates.
     */
    public static Hashtable savedStates = new Hashtable();
    public static Image[] hudImages;
    public static Image[] borderImages;
    public static Image[] numberImages;
    /**
     * Set by hideNotify; paint then shows only a resume prompt until a key is pressed.
     */
    public static boolean pausedByHide = false;
    /**
     * Touch boxes as {left, top, right, bottom, value} on the 240 by 320 screen; only entries 5
     * and 6 use the fifth value, as the sound menu index they select.
     */
    private static final short[][] buttonRects = new short[][]{{0, 295, 40, 320, 0}, {200, 295, 240, 320, 0}, {35, 248, 92, 266, 0}, {80, 252, 158, 263, 0}, {152, 248, 197, 266, 0}, {100, 106, 139, 123, 0}, {98, 130, 142, 143, 1}, {85, 296, 120, 311, 0}, {123, 297, 150, 314, 1}, {11, 94, 42, 210, 0}, {196, 94, 230, 210, 0}};
    /**
     * Touch boxes for the pause menu entries, in the same layout, matched through
     * GameMenu.findHitRegion.
     */
    private static final short[][] subMenuRects = new short[][]{{90, 104, 152, 119, 0}, {90, 129, 152, 142, 1}, {90, 148, 152, 165, 2}};

    public final void loadHelpText() {
        // Each section is a 4-byte count followed by that many modified-UTF strings; the help
        // section is read first, then the about section.
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(helpAboutPath));
        try {
            int len;
            int i;
            helpTexts = new String[len = dis.readInt()];
            System.out.println(new StringBuffer().append("helps len =").append(len).toString());
            for (i = 0; i < len; ++i) {
                helpTexts[i] = dis.readUTF();
                System.out.println(new StringBuffer().append("helps[").append(i).append("]=").append(helpTexts[i]).toString());
            }
            aboutTexts = new String[len = dis.readInt()];
            System.out.println(new StringBuffer().append("strAbout len =").append(len).toString());
            for (i = 0; i < len; ++i) {
                aboutTexts[i] = dis.readUTF();
                System.out.println(new StringBuffer().append("strAbout[").append(i).append("]=").append(aboutTexts[i]).toString());
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public GameCanvas() {
        // Data is loaded in this order before scene 27 is entered and before the frame thread
        // starts, so the first frames find the tables in place.
        objectTable.loadBase();
        QuestList.init();
        objectTable.loadSprites();
        objectTable.initChoiceResults();
        SaveData.load();
        new UiLayout();
        Config.load();
        new MenuScreen();
        new Intro();
        GameCanvas.setScene(27);
        MusicPlayer.musicAvailable = false;
        MusicPlayer.load(new StringBuffer().append("/").append("bin").append("/s.bin").toString(), 4);
        // The instance is published before the frame thread starts, because handleTouch routes
        // synthetic presses through it.
        instance = this;
        new Thread(this).start();
        // Help texts load after the frame thread starts; they are read only when scenes 9 and 10
        // are entered.
        this.loadHelpText();
        GameCanvas.checkSwitchFile();
    }

    public static final void setScene(int scene) {
        // Teardown runs for the scene being left and setup for the one entered; calling with the
        // current scene runs both, so the scene restarts.
        lastScene = sceneId;
        frameCount = 0;
        switch (lastScene) {
            case 2: {
                GameCanvas.clearMainMenu();
                break;
            }
            case 10: {
                GameCanvas.clearList();
                break;
            }
            case 15: {
                GameCanvas.clearDialog();
                break;
            }
            case 16: {
                GameCanvas.resetInput();
                break;
            }
            case 20: {
                GameCanvas.runGc();
                break;
            }
            case 8: 
            case 26: {
                Intro.leave();
                break;
            }
            case 18: {
                GameCanvas.closeChoiceBoxes();
                break;
            }
            case 23: {
                deadImage = null;
                break;
            }
            case 3: {
                GameCanvas.leaveLoading();
                break;
            }
            case 25: {
                Cutscene.stop();
                break;
            }
            case 0: {
                GameCanvas.clearLogo();
            }
        }
        sceneId = scene;
        // Scenes without a case here (for example 4, 16, 19, 22, 23) need no setup, or had it done
        // earlier by the caller, such as the dialog fields for scene 15.
        switch (sceneId) {
            case 17: {
                GameCanvas.beginCameraPan();
                break;
            }
            case 20: {
                break;
            }
            case 0: {
                GameCanvas.loadLogo();
                break;
            }
            case 4: {
                GameCanvas.loadAnimations();
                break;
            }
            case 15: {
                GameCanvas.initTextDialog();
                break;
            }
            case 18: {
                GameCanvas.initChoice();
                break;
            }
            case 7: {
                GameCanvas.stopMusic();
                break;
            }
            case 8: 
            case 26: {
                Intro.enter();
                break;
            }
            case 9: {
                GameCanvas.loadHelpList();
                break;
            }
            case 3: {
                GameCanvas.enterLoading();
                break;
            }
            case 10: {
                GameCanvas.loadAboutList();
                break;
            }
            case 2: {
                GameCanvas.initMainMenu();
                break;
            }
            case 25: {
                Cutscene.start();
                break;
            }
            case 21: {
                GameCanvas.initSoundChoice();
            }
        }
    }

    private static void loadLogo() {
        logoImage = Collision.loadImage("logo_1");
        logoImage2 = Collision.loadImage("logo_2");
    }

    private static void clearLogo() {
        logoImage = null;
        logoImage2 = null;
    }

    private static void tickLogo() {
        // Shows logo_1 for frames 1 to 20 and logo_2 after that, then moves to scene 22 at frame
        // 40.
        ++frameCount;
        if (frameCount >= 40) {
            GameCanvas.setScene(22);
        }
    }

    private static void drawLogo(Graphics g) {
        GameCanvas.fillScreen(g, 16777215);
        if (logoImage != null) {
            if (frameCount <= 20) {
                g.drawImage(logoImage, 120, 160, 3);
            } else {
                g.drawImage(logoImage2, 120, 160, 3);
            }
        }
    }

    private static void initMainMenu() {
        // The countdown is cleared so a timer left from a game does not show again after the
        // return to the menu.
        timerMillis = 0;
        timerPaused = false;
        showTimer = false;
        menuBackground = Collision.loadImage("MainMenuBKG");
        cloudImage = Collision.loadImage("Cloud");
        menuCharImage = Collision.loadImage("MainMenuChar");
        cursorImage = Collision.loadImage("Cursor");
        // The menu opens on entry 1; updateMusicPrompt sets 0 after this when no save exists.
        selectedIndex = 1;
        menuState = 0;
        menuReady = false;
        slideOffset = 0;
        if (musicOn) {
            MusicPlayer.play(0, -1);
        }
    }

    private static void clearMainMenu() {
        menuBackground = null;
        cloudImage = null;
        menuCharImage = null;
        cursorImage = null;
        logoImage = null;
    }

    private static void updateMainMenu() {
        GameCanvas.moveMenuSelection(menuItems.length);
        GameCanvas.handleMenuInput(selectedIndex);
    }

    /**
     * Drawing also advances the menu intro state and the cloud and cursor animation, so menu
     * progress is tied to paint calls.
     */
    private static void drawMainMenu(Graphics g) {
        GameCanvas.fillScreen(g, 0);
        g.drawImage(menuBackground, 0, 0, 0);
        g.drawImage(cloudImage, cloudOffset, 185, 0);
        // The second copy, one image width to the left, fills the gap the first copy leaves as it
        // scrolls right.
        g.drawImage(cloudImage, cloudOffset - cloudImage.getWidth(), 185, 0);
        cloudOffset += 1;
        if (cloudOffset > cloudImage.getWidth()) {
            cloudOffset = 0;
        }
        if (menuState == 0) {
            menuState = 1;
        } else if (menuState == 1) {
            g.setColor(0);
            g.drawString("-  \u6309\u4efb\u610f\u952e\u7ee7\u7eed  -", 120, 280, 17);
            if (KeyInput.isPressed()) {
                menuState = 2;
            }
        } else if (menuState == 2) {
            // The bar grows 20 px on each side per frame from the centre; after 6 frames it passes
            // 120, the full half width, and the menu becomes usable.
            Collision.fillBox(g, 120 - slideOffset, 280, slideOffset * 2, 16, Integer.MIN_VALUE);
            slideOffset += 20;
            if (slideOffset > 120) {
                slideOffset = 0;
                menuReady = true;
                menuState = 3;
            }
        } else {
            Collision.fillBox(g, 0, 280, 240, 16, Integer.MIN_VALUE);
            // Picks the selected label from a vertical strip of 16 px rows in MainMenuChar, with
            // row selectedIndex.
            g.drawRegion(menuCharImage, 0, selectedIndex * 16, 64, 16, 0, 88, 280, 0);
            g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 0, 73 - cursorFrame / 2, 282, 0);
            // Transform 3 is Sprite.TRANS_ROT180, so the right arrow is the left one turned round;
            // both arrows sway outward by cursorFrame / 2.
            g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 3, 160 + cursorFrame / 2, 282, 0);
            ++cursorFrame;
            cursorFrame %= 6;
        }
        // While a menu animation sits on frame 0, the message and confirm overlays are not drawn.
        if (menuAnimation != null && menuAnimation.currentFrame == 0) {
            return;
        }
        if (showingMessage) {
            Collision.drawMessage(g, noSaveMessage, null, null, 16777215, 0);
        }
        if (confirmDelete) {
            Collision.drawMessage(g, deleteWarning, "\u786e\u5b9a", "\u53d6\u6d88", 16777215, 0);
        }
    }

    /**
     * Moves the selection with wraparound, for example from 0 up to count - 1; nothing moves until
     * menuReady. Only the key-5 move returns true, and the callers here ignore the result.
     */
    public static final boolean moveMenuSelection(int count) {
        if (!menuReady) {
            return false;
        }
        if (KeyInput.isPressed(5)) {
            if (selectedIndex == 0) {
                selectedIndex = count - 1;
            } else {
                --selectedIndex;
            }
            return true;
        }
        if (KeyInput.isPressed(10)) {
            if (selectedIndex == count - 1) {
                selectedIndex = 0;
            } else {
                ++selectedIndex;
            }
        }
        return false;
    }

    /**
     * Overlays take input first: an open message closes on any key, the delete confirmation takes
     * accept or back, and only then does the menu itself react.
     */
    public static final void handleMenuInput(int selection) {
        if (showingMessage) {
            if (KeyInput.isPressed()) {
                showingMessage = false;
            }
            return;
        }
        if (confirmDelete) {
            menuReady = false;
            // Accepting wipes the player's items and equipment and all progress, then starts map 0
            // as a new game through the loading scene.
            if (KeyInput.isPressed(20480)) {
                if (player != null) {
                    player.items.clear();
                }
                if (player != null) {
                    player.equipments.clear();
                }
                GameCanvas.resetProgress();
                gameMode = 0;
                GameCanvas.setMap(0);
                confirmDelete = false;
            } else if (KeyInput.isPressed(8192)) {
                confirmDelete = false;
                menuReady = true;
            }
            return;
        }
        if (!menuReady) {
            return;
        }
        if (KeyInput.isPressed(20480)) {
            switch (selection) {
                case 0: {
                    // With a save present, a new game asks first; the actual start then happens in
                    // the confirmDelete branch above.
                    if (Analytics.hasSave()) {
                        confirmDelete = true;
                        break;
                    }
                    GameCanvas.resetProgress();
                    gameMode = 0;
                    GameCanvas.setMap(0);
                    break;
                }
                case 1: {
                    // A failed load of slot 1 shows the no-save message instead; on success setMap
                    // reloads whatever mapId holds after the load.
                    if (!Analytics.load("EVIL_HUNTER2_GAME", 1)) {
                        showingMessage = true;
                        break;
                    }
                    gameMode = 1;
                    GameCanvas.setMap(mapId);
                    break;
                }
                case 2: {
                    GameCanvas.setScene(26);
                    break;
                }
                case 3: {
                    GameCanvas.setScene(21);
                    break;
                }
                case 4: {
                    GameCanvas.setScene(10);
                    break;
                }
                case 5: {
                    GameCanvas.setScene(9);
                    break;
                }
                case 6: {
                    GameCanvas.setScene(8);
                }
            }
        }
    }

    public static final void drawDialogButtons(Graphics g, String left, String right, int textColor, int shadowColor) {
        // The clip is reset first because earlier drawing may have left a smaller clip. Anchors 20
        // and 24 are Graphics TOP|LEFT and TOP|RIGHT, placing the labels in the bottom corners.
        g.setClip(0, 0, 240, 320);
        if (left != null) {
            Collision.drawText(g, left, 0, 320 - ColorTable.lineHeight, 20, textColor, shadowColor);
        }
        if (right != null) {
            Collision.drawText(g, right, 240, 320 - ColorTable.lineHeight, 24, textColor, shadowColor);
        }
    }

    private static void startLoadThread() {
        // The loader calls advanceLoadStep until loadStep reaches 100; if a step throws, the
        // thread ends below 100 and updateLoading never calls beginPlay.
        new Thread(){

            public final void run() {
                try {
                    while (GameCanvas.getLoadStep() < 100) {
                        GameCanvas.advanceLoadStep();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Positions are 8.8 fixed point; + binds tighter than <<, so this is (viewLeft + 120) << 8.
     * cameraStepLength is the step length: 1280 is 5 px per frame, so a 100 px pan takes 20 steps.
     * The divisor is cameraStepLength >> 8, which is nonzero only for distances of at least 256.
     */
    private static void beginCameraPan() {
        cameraX = GameState.viewLeft + 120 << 8;
        cameraY = GameState.viewTop + 160 << 8;
        int angle = Collision.angle(targetX - cameraX, targetY - cameraY);
        cameraStepX = Collision.cosScaled(cameraStepLength, angle);
        cameraStepY = Collision.sinScaled(cameraStepLength, angle);
        if (cameraStepLength <= 0) {
            cameraStepLength = 1280;
        }
        // The step count is truncated, so a pan can stop short of the target by less than one
        // step; for example 103 px at 5 px per step gives 20 steps and ends about 3 px short.
        cameraSteps = Collision.distance(Math.abs(cameraX - targetX) >> 8, Math.abs(cameraY - targetY) >> 8) / (cameraStepLength >> 8);
    }

    private void stepCamera() {
        if (cameraSteps == 0) {
            // A finished pan hands control back to the script scene; otherwise one step moves the
            // view and runs the usual per-frame world update.
            GameCanvas.setScene(16);
        } else {
            --cameraSteps;
            cameraX += cameraStepX;
            cameraY += cameraStepY;
            GameState.setPosition(cameraX >> 8, cameraY >> 8);
            GameCanvas.updateWorldView();
        }
    }

    private void paintWorld(Graphics g) {
        GameCanvas.drawHud(g);
    }

    public static final void startGame() {
        // Shells are rebuilt and relinked before anything spawns, so every shell starts in the
        // free list in index order.
        GameCanvas.resetActors();
        GameCanvas.initActorLinks();
        // Each instance starts unspawned and gets its cell mask here; actorSlot and actorMask must
        // already be sized for ObjectTable.actorCount.
        for (int i = 0; i < ObjectTable.actorCount; ++i) {
            actorSlot[i] = -1;
            GameCanvas.copyActorRect(i, GameObject.tmpBox);
            actorMask[i] = GameCanvas.buildVisibilityMask(GameObject.tmpBox);
        }
        Renderer.resetRenderer();
        // freeActor is 0 after initActorLinks, so this spawn takes shell 0, where resetActors put
        // the player; initActor's default branch leaves the player there rather than replacing it.
        GameCanvas.spawnActor(startActorIndex, true);
        player.activate();
        GameObject.stepCount = 0;
        QuestList.paused = false;
        player.resetView();
        GameState.refresh(false);
        QuestList.pauseB = 0;
        QuestList.pauseA = 0;
        needsCameraReset = true;
        Renderer.offsetY = 0;
        Renderer.offsetX = 0;
        KeyInput.clear();
        tileMap.scrollTo(GameState.viewLeft, GameState.viewTop, needsCameraReset);
        System.gc();
        GameMenu.player = player;
        // Flag 37 mirrors MenuScreen.unlocked[7], so scripts can test that unlock.
        QuestList.flags[37] = (short)(MenuScreen.unlocked[7] ? 1 : 0);
    }

    public static final void beginPlay() {
        // Each mode rebuilds the actor world with startGame first and then places the player: as a
        // fresh game, from the save slot, or at the startMap arrival point.
        switch (gameMode) {
            case 0: {
                GameCanvas.startGame();
                player.initNewGame();
                GameCanvas.setScene(4);
                Analytics.save("EVIL_HUNTER2_GAME", 1);
                break;
            }
            case 1: {
                GameCanvas.startGame();
                player.loadFrom(Analytics.lastSlot);
                player.resetView();
                GameState.refresh(false);
                GameCanvas.setScene(4);
                break;
            }
            case 2: {
                GameCanvas.startGame();
                player.placeAt(savedX, savedY);
                player.setFacing(player.toFacing(savedDir));
                player.setAction(0, -1, true);
                // Visibility runs before the restore so the actors near the arrival point are
                // spawned; restoreSavedStates skips instances that have no shell.
                GameCanvas.updateActorVisibility();
                GameCanvas.restoreSavedStates(mapId);
                player.resetView();
                GameState.refresh(false);
                if (savedToScript) {
                    GameCanvas.setScene(16);
                    break;
                }
                GameCanvas.setScene(4);
            }
        }
        // Flags whose type is 2 are zeroed on every map start, whichever way play began.
        for (int i = 0; i < QuestList.flags.length; ++i) {
            if (QuestList.flagTypes[i] != 2) continue;
            QuestList.flags[i] = 0;
        }
        KeyInput.clear();
        GameState.refresh(false);
        // Track 2 plays on map 1, track 3 on map 7 and track 1 on every other map.
        if (mapId == 1) {
            MusicPlayer.play(2, -1);
        } else if (mapId == 7) {
            MusicPlayer.play(3, -1);
        } else {
            MusicPlayer.play(1, -1);
        }
        Analytics.save("EVIL_HUNTER2_GAME", 1);
    }

    private static void enterLoading() {
        MusicPlayer.stop();
        GameCanvas.loadHudImages();
        loadStep = 0;
        loadingFrames = 0;
        // logoImage is reused for the sword strip during loading; leaveLoading clears it again.
        logoImage = Collision.loadImage("swordimg");
        loadingImage = Collision.loadImage("Load");
        loadImageWidth = logoImage.getWidth();
        loadImageHeight = logoImage.getHeight();
        GameCanvas.startLoadThread();
    }

    private static void leaveLoading() {
        Renderer.releaseRenderer();
        logoImage = null;
        loadingImage = null;
    }

    private static void updateLoading() {
        ++loadingFrames;
        // The percentage reaches 100 after 100 frames at the earliest, about 8 s at the 80 ms
        // pace; play starts only once the loader has also reached step 100.
        loadingFrames = Math.min(100, loadingFrames);
        if (loadingFrames >= 100 && GameCanvas.getLoadStep() >= 100) {
            loadingFrames = 0;
            GameCanvas.beginPlay();
        }
    }

    private static void drawLoading(Graphics g) {
        GameCanvas.fillScreen(g, 0);
        g.drawImage(loadingImage, 0, 0, 0);
        g.setClip(66, 200, 107, 15);
        // The lower 15 px row of the sword image is drawn twice, 107 px apart, inside a 107 px
        // wide clip, so the strip scrolls right without a gap; the upper row is drawn fixed on
        // top.
        g.drawRegion(logoImage, 0, 15, 107, 15, 0, 66 + loadingOffset, 200, 0);
        g.drawRegion(logoImage, 0, 15, 107, 15, 0, -41 + loadingOffset, 200, 0);
        loadingOffset += 10;
        if (loadingOffset > 107) {
            loadingOffset = 0;
        }
        g.drawRegion(logoImage, 0, 0, 107, 15, 0, 66, 200, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        // Anchor 33 is BOTTOM|HCENTER, so the percentage sits centred on the bottom edge.
        Collision.drawText(g, new StringBuffer().append("").append(loadingFrames).append("%").toString(), 120, 320, 33, 0xFFFFFF, 0xFFFFFFFF);
    }

    private static void paintLoading(Graphics g) {
        GameCanvas.fillScreen(g, 0);
        GameCanvas.drawLoading(g);
    }

    public static final void loadHelpList() {
        // Only the first help text is wrapped, to 210 px; the result is cached until clearList
        // runs.
        if (listItems == null) {
            listItems = Collision.wrapText(helpTexts[0], ColorTable.smallFont, 210);
        }
    }

    public static final void updateListPage() {
        // Back returns to the caller without returning early, so the page keys below are still
        // read in the same frame.
        if (KeyInput.isPressed(8192)) {
            GameCanvas.setScene(lastScene);
        }
        if (KeyInput.isPressed(8)) {
            if (pageIndex < pageCount - 1) {
                ++pageIndex;
            }
        } else if (KeyInput.isPressed(4) && pageIndex > 0) {
            --pageIndex;
        }
    }

    public static final void paintHelpList(Graphics g) {
        GameCanvas.fillScreen(g, 0);
        GameCanvas.drawListPage(g);
        GameCanvas.drawDialogButtons(g, "", ColorTable.softkeyLabels[1], 0x00FFFFFF, 0);
    }

    private static void drawListPage(Graphics g) {
        int first;
        // Ten lines per page; for example 23 lines give (22 / 10) + 1 = 3 pages, and an empty list
        // still counts as 1 page.
        pageCount = (listItems.length - 1) / 10 + 1;
        if (pageIndex >= pageCount || pageIndex < 0) {
            // An out-of-range page wraps round, for example index 3 of 3 pages becomes 0 and -1
            // becomes 2.
            pageIndex = (pageIndex + pageCount) % pageCount;
        }
        int i = 0;
        while (i < 10 && (first = pageIndex * 10) + i < listItems.length) {
            Collision.drawText(g, listItems[first + i], 120, 60 + (ColorTable.lineHeight + 3) * i, 33, 16764023, 0xFFFFFFFF);
            ++i;
        }
        if (pageIndex != 0) {
            // The arrows appear only where another page exists in that direction.
            Collision.drawText(g, "<<", 105, 295, 17, 8421504, 0xFFFFFF);
        }
        if (pageIndex != pageCount - 1) {
            Collision.drawText(g, ">>", 135, 295, 17, 8421504, 0xFFFFFF);
        }
    }

    public static final void loadAboutList() {
        // The about text is wrapped wider, to 230 px, and always rebuilt, overwriting any cached
        // help lines.
        listItems = Collision.wrapText(aboutTexts[0], ColorTable.smallFont, 230);
    }

    public static final void clearList() {
        listItems = null;
    }

    public static final void scrollList() {
        // frameCount moves 2 per frame and paintScrollList doubles it, so the credits rise 4 px
        // per frame.
        frameCount += 2;
        if (KeyInput.isPressed(8192)) {
            GameCanvas.setScene(lastScene);
        }
    }

    public static final void paintScrollList(Graphics g) {
        GameCanvas.fillScreen(g, 0);
        if (listItems != null) {
            // Lines start at the bottom edge, y = 320, and move up; once they have scrolled 320 px
            // plus 20 px per line, frameCount resets and the list starts again from the bottom.
            Collision.drawList(listItems, 120, 320 - frameCount * 2, 16764023, 0xFFFFFFFF, 33);
        }
        if (frameCount * 2 - 320 >= listItems.length * 20) {
            frameCount = 0;
        }
        GameCanvas.drawDialogButtons(g, "", ColorTable.softkeyLabels[1], 0x00FFFFFF, 0);
    }

    public static final void stopMusic() {
        MusicPlayer.stop();
    }

    public static final void updateMenuChoice() {
        // Pause menu: resume restarts the current track, help and sound open their screens and
        // come back here through lastScene, and the last entry frees the map and all animations
        // before going to the main menu.
        GameCanvas.moveMenuSelection(subMenuItems.length);
        if (KeyInput.isPressed(20480)) {
            switch (selectedIndex) {
                case 0: {
                    GameCanvas.setScene(4);
                    MusicPlayer.play(MusicPlayer.currentTrack(), -1);
                    break;
                }
                case 1: {
                    GameCanvas.setScene(9);
                    break;
                }
                case 2: {
                    GameCanvas.setScene(21);
                    break;
                }
                case 3: {
                    GameCanvas.unloadMap(true);
                    GameCanvas.setScene(2);
                }
            }
        } else if (KeyInput.isPressed(8192)) {
            GameCanvas.setScene(4);
            MusicPlayer.play(MusicPlayer.currentTrack(), -1);
        }
    }

    public static final void paintMenuChoice(Graphics g) {
        GameCanvas.drawWorld(g);
        // The world is drawn first and then covered with colour 0x60404040 before the entries are
        // written over it.
        Collision.fillBox(g, 0, 0, 240, 320, 1614823488);
        for (int i = 0; i < subMenuItems.length; ++i) {
            Collision.drawText(g, subMenuItems[i], 120, 106 + (ColorTable.lineHeight + 5) * i, 17, 0xFFFFFF, 0xFFFFFFFF);
        }
        // The selected entry is drawn a second time in green over its white copy.
        Collision.drawText(g, subMenuItems[selectedIndex], 120, 106 + (ColorTable.lineHeight + 5) * selectedIndex, 17, 65280, 0xFFFFFFFF);
    }

    private static void updateDeath() {
        // Input is ignored until paintDeath has finished the fade and set deadShown.
        if (!deadShown) {
            return;
        }
        if (KeyInput.isPressed()) {
            deadShown = false;
            deathFade = 0;
            GameCanvas.setScene(2);
        }
    }

    private static void paintDeath(Graphics g) {
        GameCanvas.fillScreen(g, 0);
        tileMap.draw(g, GameState.viewLeft, GameState.viewTop);
        // The animator is set up again on every frame, playing action 8 at deathScreenX,
        // deathScreenY.
        player.animator.setDelay(50);
        player.animator.setFrameRate(15);
        player.animator.play(8);
        player.animator.setPosition(deathScreenX, deathScreenY);
        player.animator.draw(g);
        player.animator.update();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, deathFade);
        g.fillRect(0, 320 - deathFade, 240, deathFade);
        deathFade += 4;
        if (deathFade >= 160) {
            Collision.drawText(g, "\u4f60\u5df2\u7ecf\u6b7b\u4ea1\u3002", 120, 160, 33, 0xFFFFFF, 8421504);
            deadShown = true;
            // The death image is loaded once per visit; leaving scene 23 drops it.
            if (deadImage == null) {
                deadImage = Collision.loadImage("dead");
            }
            g.drawImage(deadImage, 120, 160, 3);
            g.setColor(0xFFFFFF);
            g.drawString("\u6e38\u620f\u7ed3\u675f", 120, 290, 17);
            g.setColor(0xFF0000);
            g.drawString("-  \u6309\u4efb\u610f\u952e\u7ee7\u7eed  -", 120, 265, 17);
        }
    }

    private static void initSoundChoice() {
        // The preselected entry is 0 when music is available and 1 otherwise.
        if (MusicPlayer.musicAvailable) {
            selectedIndex = 0;
        } else {
            selectedIndex = 1;
        }
    }

    private static void updateSoundMenu() {
        GameCanvas.moveMenuSelection(Labels.soundLabels.length);
        if (KeyInput.isPressed(20480)) {
            // Entry 0 turns music on and starts track 0; any other entry turns it off.
            if (selectedIndex == 0) {
                musicOn = true;
                MusicPlayer.play(0, -1);
            } else {
                musicOn = false;
                MusicPlayer.stop();
            }
            GameCanvas.setScene(lastScene);
        } else if (KeyInput.isPressed(8192)) {
            GameCanvas.setScene(lastScene);
        }
    }

    private static void paintSoundMenu(Graphics g) {
        GameCanvas.fillScreen(g, 0);
        for (int i = 0; i < Labels.soundLabels.length; ++i) {
            Collision.drawText(g, Labels.soundLabels[i], 120, 106 + (ColorTable.lineHeight + 5) * i, 17, 0xFFFFFF, 0xFFFFFFFF);
        }
        Collision.drawText(g, Labels.soundLabels[selectedIndex], 120, 106 + (ColorTable.lineHeight + 5) * selectedIndex, 17, 65280, 0xFFFFFF);
        GameCanvas.drawDialogButtons(g, "\u786e\u5b9a", "\u53d6\u6d88", 0xFFFFFF, 0xFFFFFFFF);
    }

    private static void updateMusicPrompt() {
        if (KeyInput.isPressed(20480)) {
            // setScene(2) runs initMainMenu, which sets selectedIndex to 1, so the override to 0
            // for players without a save has to come after it.
            GameCanvas.setScene(2);
            if (!Analytics.hasSave()) {
                selectedIndex = 0;
            }
            MusicPlayer.play(0, -1);
            musicOn = true;
        } else if (KeyInput.isPressed(8192)) {
            musicOn = false;
            GameCanvas.setScene(2);
            if (!Analytics.hasSave()) {
                selectedIndex = 0;
            }
        }
    }

    private static void paintMusicPrompt(Graphics g) {
        GameCanvas.fillScreen(g, 0);
        Collision.drawText(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 120, 160, 33, 0xFFFFFF, 0);
        GameCanvas.drawDialogButtons(g, Labels.promptLabels[0], Labels.promptLabels[1], 0x00FFFFFF, 0);
    }

    private static void loadAnimations() {
        // Flushes the animation cache on entering play; loadAndDrawFrame does the same each time
        // it draws.
        ImageCache.flush(ObjectTable.animSlots);
    }

    private static void updatePlayWorld() {
        // Whether a region was running is captured before updateWorldView, which can end it, so
        // the skip key is checked against the state the frame began with.
        boolean hadRegion = activeRegion >= 0;
        GameCanvas.updateWorldView();
        GameCanvas.checkRegionExit(hadRegion);
    }

    private static void updatePlay() {
        // Menus open only while player.vars[0] is above 0; vars[0] is the value drawStatusBar
        // scales against vars[1] for the first bar.
        if (KeyInput.isPressed(4096) && player.vars[0] > 0) {
            GameCanvas.setScene(20);
            GameMenu.pushState(1);
            GameMenu.menuIndex = 0;
            KeyInput.clear();
        } else if (KeyInput.isPressed(8192) && player.vars[0] > 0) {
            GameCanvas.setScene(20);
            GameMenu.pushState(0);
            GameMenu.menuIndex = 0;
            KeyInput.clear();
        } else if (KeyInput.isPressed(2048) && player.vars[0] > 0) {
            GameCanvas.setScene(7);
            selectedIndex = 0;
            // menuReady is forced on because the pause menu skips the main menu's slide-in that
            // usually sets it.
            menuReady = true;
        }
        GameCanvas.updatePlayWorld();
    }

    private static void paintPlay(Graphics g) {
        GameCanvas.drawHud(g);
        g.drawImage(proIcon, 0, 305, 0);
        g.drawImage(menuIcon, 210, 305, 0);
    }

    /**
     * Builds an hours part and a minutes part, each only when nonzero, then the seconds; for
     * example 3725000 ms is 3725 s, giving 1 hour, then 125 s gives 2 minutes, leaving 5 s.
     */
    private static String formatTime(long milliseconds) {
        String text = "";
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            text = new StringBuffer().append(text).append(hours).append("\u5c0f\u65f6").toString();
            seconds %= 3600;
        }
        if (seconds / 60 > 0) {
            text = new StringBuffer().append(text).append(seconds / 60).append("\u5206").toString();
            seconds %= 60;
        }
        return new StringBuffer().append(text).append(seconds).append("\u79d2").toString();
    }

    public static final void drawHud(Graphics g) {
        // The screen is cleared to white, then the map, actors, status bar, renderer boxes and
        // overlays are drawn in that order, so later items cover earlier ones.
        GameCanvas.fillScreen(g, 16777215);
        Renderer.beginFrame();
        GameCanvas.drawWorld(g);
        Renderer.drawBoxes(g);
        Renderer.drawOverlays(g);
        if (menuIcon == null) {
            menuIcon = Collision.loadImage("menicon");
        }
        if (proIcon == null) {
            proIcon = Collision.loadImage("proicon");
        }
        if (player.vars[6] > 0) {
            if (GameMenu.plusSignImage == null) {
                GameMenu.plusSignImage = Collision.loadImage("plussign");
            }
            g.drawImage(GameMenu.plusSignImage, 190, 2, 0);
            g.setColor(0xFFFFFF);
        }
        // The level-cap notice shows while MenuScreen.unlocked[2] is false and vars[19] has
        // reached MenuScreen.levels[2].
        if (!MenuScreen.unlocked[2] && player.vars[19] >= MenuScreen.levels[2]) {
            g.setColor(0, 0, 0);
            g.drawString("\u5df2\u8fbe\u5230\u7b49\u7ea7\u4e0a\u9650", 135, 3, 0);
            Collision.fillBox(g, 135, 5, 83, 12, pulse << 24);
        }
        // The pulse climbs 10 per frame until it passes 100 (reaching 110) and then falls until it
        // drops below 10 (reaching 0); shifted left 24 bits it becomes the alpha byte of the box
        // fill.
        if (pulseDir == 0) {
            pulse += 10;
        } else {
            pulse -= 10;
        }
        if (pulse > 100) {
            pulseDir = 1;
        }
        if (pulse < 10) {
            pulseDir = 0;
        }
        if (showTimer) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString(GameCanvas.formatTime(timerMillis), 175, 18, 0);
            if (!timerPaused) {
                // timerMillis is read as milliseconds and drops 70 per frame unless timerPaused is set.
                // Below zero the timer hides and the death scene starts.
                timerMillis -= 70;
            }
            if (timerMillis < 0) {
                showTimer = false;
                GameCanvas.setScene(23);
            }
        }
    }

    private void updateWorld() {
        // Region scene 19: the region state is captured before it advances, actors are shown or
        // hidden, and the map scrolls to the new view.
        boolean hadRegion = regionTimer >= 0;
        GameCanvas.updateActorVisibility();
        GameCanvas.advanceRegion();
        GameCanvas.checkRegionExit(hadRegion);
        tileMap.scrollTo(GameState.viewLeft, GameState.viewTop, needsCameraReset);
        needsCameraReset = false;
    }

    private void paintWorldFrame(Graphics g) {
        GameCanvas.drawHud(g);
    }

    private static void initChoice() {
        // The prompt, its sign triples and the options all come from the ObjectTable tables at
        // index choiceSet.
        choiceText = ObjectTable.choicePrompts[choiceSet];
        choiceSigns = ObjectTable.choicePromptSigns[choiceSet];
        choiceTexts = ObjectTable.choiceOptions[choiceSet];
        textStart = 0;
        textEnd = choiceText.length();
        // Three option rows are shown when there are at least three options, otherwise two.
        if (choiceTexts.length >= 3) {
            GameCanvas.createChoiceBox((byte)3, (byte)choiceTexts.length);
        } else {
            GameCanvas.createChoiceBox((byte)2, (byte)choiceTexts.length);
        }
        Renderer.boxA = Renderer.addBox(10, 230, 220, 80, 6, Renderer.boxStyle, 3);
        dialogRect = new int[]{0, 10, 230, 220, 80};
        // The option box is at least 64 px high and centred on y 160; with a 16 px font, 3 * 16 +
        // 8 = 56 rises to 64, so y is 128.
        int height = Math.max(GameCanvas.graphics.getFont().getHeight() * 3 + 8, 64);
        int y = 160 - height / 2;
        Renderer.boxB = Renderer.addBox(50, y, 140, height, 6, Renderer.boxStyle, 3);
        choiceRect = new int[]{0, 50, y, 140, height};
        KeyInput.clear();
    }

    private static void closeChoiceBoxes() {
        // Keys are cleared so the confirm press that closed the choice does not also act in the
        // next scene.
        KeyInput.clear();
        Renderer.hideBox(Renderer.boxA);
        Renderer.hideBox(Renderer.boxB);
    }

    private static void createChoiceBox(byte rows, byte count) {
        choiceRows = rows;
        choiceCount = count;
        choiceIndex = 0;
        choiceScroll = 0;
    }

    /**
     * choiceRows is the number of visible option rows (2 or 3), choiceCount the option count,
     * choiceScroll the first visible row. Example with 5 options and 3 rows: moving down from 2 to
     * 3 sets scroll 1, to 4 sets 2, and past 4 wraps to 0 with scroll 0.
     */
    private static void updateChoice() {
        // Actors keep thinking while the choice is open, but input waits until the renderer
        // reports the boxes ready.
        GameCanvas.updateActors();
        if (!Renderer.boxReady) {
            return;
        }
        if (KeyInput.isPressed(1)) {
            --choiceIndex;
            // Moving up scrolls back only while the view sits at its lowest position and the
            // cursor rises above it.
            if (choiceIndex < choiceCount - choiceRows && choiceScroll >= choiceCount - choiceRows) {
                --choiceScroll;
            }
            if (choiceIndex == -1) {
                choiceIndex = choiceTexts.length - 1;
                choiceScroll = (byte)(choiceCount - choiceRows);
            }
            KeyInput.clear();
        } else if (KeyInput.isPressed(2)) {
            ++choiceIndex;
            if (choiceIndex >= choiceRows && choiceIndex <= choiceCount && choiceScroll + choiceRows < choiceCount) {
                ++choiceScroll;
            }
            if (choiceIndex == choiceTexts.length) {
                choiceIndex = 0;
                choiceScroll = 0;
            }
            KeyInput.clear();
        }
        // Key 8 pages the prompt: after the last page it starts again from the first, otherwise
        // the next page begins where the last drawn page stopped.
        if (KeyInput.isPressed(8)) {
            if (textEnd == choiceText.length()) {
                textStart = 0;
                textEnd = choiceText.length();
            } else {
                textStart = textEnd;
                textEnd = choiceText.length();
            }
            KeyInput.clear();
        }
        if (KeyInput.isPressed(16384)) {
            // The chosen index is stored for the script, and control returns to scene 16.
            ObjectTable.choiceResults[choiceSet] = choiceIndex;
            GameCanvas.setScene(16);
            KeyInput.clear();
        }
    }

    private static void paintChoice(Graphics g) {
        GameCanvas.drawHud(g);
        if (Renderer.boxReady) {
            GameCanvas.drawChoicePrompt(g, choiceText, choiceSigns, 4, dialogRect, 65535);
            GameCanvas.drawChoiceOptions(g, choiceRect, 65535, 11010048);
        }
    }

    // The selected option is drawn in a fixed color, the others in normalColor.
    private static void drawChoiceOptions(Graphics g, int[] rect, int normalColor, int outlineColor) {
        // Rows drawn run from choiceScroll to choiceScroll + choiceRows - 1, so the option array
        // must be at least that long.
        int px = rect[1];
        // Text starts 3 px below the box top; rows are one line height apart, counted from
        // choiceScroll.
        int py = rect[2] + 3;
        int wrapWidth = rect[3];
        int lineH = ColorTable.lineHeight;
        int i = choiceScroll;
        while (i < choiceRows + choiceScroll) {
            if (choiceIndex == i) {
                // The selected option is drawn in colour 126 and the others in normalColor, all
                // with the same outline colour.
                Collision.drawOption(g, choiceTexts[i], px, py + lineH * (i - choiceScroll), wrapWidth, ColorTable.lineHeight, 126, outlineColor);
            } else {
                Collision.drawOption(g, choiceTexts[i], px, py + lineH * (i - choiceScroll), wrapWidth, ColorTable.lineHeight, normalColor, outlineColor);
            }
            ++i;
        }
    }

    /**
     * Signs are triples {character index, kind, argument}. For each character the triples are
     * searched for the first one at that index: kind 0 forces a line break, 2 applies text style
     * argument, 3 goes back to style 0, and 1 does nothing here.
     */
    private static void drawChoicePrompt(Graphics g, String text, short[] signs, int maxLines, int[] bounds, int outlineColor) {
        int px = bounds[1];
        int py = bounds[2] + 3;
        int step = 0;
        int index = 0;
        int count = 0;
        g.setColor(textColor);
        g.setFont(ColorTable.smallFont);
        for (int i = textStart; i < textEnd; ++i) {
            boolean lineBreak = false;
            index = 0;
            count = 0;
            while (count < signs.length / 3) {
                if (i != signs[index + 0]) {
                    index += 3;
                    ++count;
                    continue;
                }
                switch (signs[index + 1]) {
                    case 0: {
                        lineBreak = true;
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        int code = signs[index + 2];
                        g.setColor(GameCanvas.getColor(code));
                        g.setFont(GameCanvas.getFont(code));
                        break;
                    }
                    case 3: {
                        int code = 0;
                        g.setColor(GameCanvas.getColor(code));
                        g.setFont(GameCanvas.getFont(code));
                        break;
                    }
                    default: {
                        System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(signs[count + 1]).toString());
                    }
                }
                break;
            }
            char ch = text.charAt(i);
            // A line wraps on a break sign or when the next character would pass the right edge;
            // in a box at x 10 with width 220 the edge is 230.
            if (lineBreak || px + g.getFont().charWidth(ch) > bounds[1] + bounds[3]) {
                ++step;
                px = bounds[1];
                py += ColorTable.lineHeight;
                if (step >= maxLines) {
                    // Setting textEnd to i stops the loop at its next check and marks i as the
                    // first character of the next page.
                    textEnd = i;
                    continue;
                }
            }
            savedColor = g.getColor();
            // The four 1 px offset copies in outlineColor give an outline; a negative outlineColor
            // skips them.
            if (outlineColor >= 0) {
                g.setColor(outlineColor);
                g.drawChar(ch, px + 1, py, 20);
                g.drawChar(ch, px - 1, py, 20);
                g.drawChar(ch, px, py + 1, 20);
                g.drawChar(ch, px, py - 1, 20);
            }
            g.setColor(savedColor);
            g.drawChar(ch, px, py, 20);
            px += g.getFont().charWidth(ch);
            // Reaching the last character sets textEnd to the full length, which updateChoice
            // reads as the last page.
            if (i == text.length() - 1) {
                textEnd = text.length();
            }
        }
    }

    /**
     * An action of -1 means no portrait. The portrait sits at x 30, or at x 200 when dialogSide is
     * 1, and is created only once until clearDialog releases it.
     */
    public static final void createPortrait(int action) {
        if (action == -1 || ObjectTable.portraitIndex < 0) {
            return;
        }
        int animationIndex = ObjectTable.portraitIndex;
        // The portrait sits at x 30 when dialogSide is 0 and at x 200 when it is 1; the y position
        // is always 242.
        int x = 30;
        if (dialogSide == 1) {
            x = 200;
        }
        int y = 242;
        if (portrait == null) {
            portrait = new AnimationPlayer(ObjectTable.animData[animationIndex], x, y, action);
        }
    }

    private static void initTextDialog() {
        // The speaker, the line and its signs are chosen by speakerIndex and dialogTextIndex,
        // which must be set before the scene is entered.
        dialogActor = QuestList.getDialogActor(speakerIndex);
        dialogText = QuestList.dialogLines[dialogTextIndex];
        dialogSigns = QuestList.dialogSignTable[dialogTextIndex];
        GameCanvas.createPortrait(portraitAction);
        textStart = 0;
        textEnd = dialogText.length();
        // Each dialog starts in white; later pages carry on in savedColor instead.
        textColor = 0xFFFFFF;
        // Type 1 uses a box in the middle of the screen; types 0, 2 and 3 use a box along the
        // bottom. Any other type keeps the box from before.
        switch (dialogType) {
            case 1: {
                Renderer.boxA = Renderer.addBox(20, 134, 200, 53, 6, Renderer.boxStyle, 3);
                dialogRect = new int[]{0, 20, 134, 200, 53};
                break;
            }
            case 0: 
            case 2: 
            case 3: {
                Renderer.boxA = Renderer.addBox(10, 242, 220, 64, 6, Renderer.boxStyle, 3);
                dialogRect = new int[]{0, 10, 242, 220, 64};
            }
        }
    }

    private static void clearDialog() {
        dialogActor = null;
        dialogText = null;
        dialogSigns = null;
        dialogRect = null;
        // The portrait is released and cleared so the next createPortrait builds a new one.
        if (portrait != null) {
            portrait.release();
            portrait = null;
        }
    }

    public static final void updateActors() {
        // Gives every active actor one think call, reading each next index before the call.
        for (int index = firstActor; index >= 0; index = nextActor) {
            nextActor = actorNext[index];
            GameObject actor = actors[index];
            actor.think();
        }
    }

    private static void updateTextDialog() {
        GameCanvas.updateActors();
        if (!Renderer.boxReady) {
            return;
        }
        // Type 2 advances by itself: after 19 frames without a confirm it sets bit 0x4000, the
        // same bit that isPressed(16384) tests below, so the line pages on as if confirmed.
        switch (dialogType) {
            case 2: {
                if (KeyInput.isPressed(16384)) {
                    autoAdvanceTimer = 0;
                    break;
                }
                ++autoAdvanceTimer;
                if (autoAdvanceTimer <= 18) break;
                autoAdvanceTimer = 0;
                KeyInput.keys |= 0x4000;
            }
        }
        if (KeyInput.isPressed(16384)) {
            // On the last page the box is removed and control returns to the script; otherwise the
            // next page starts where drawing stopped and keeps the colour active at the break.
            if (textEnd == dialogText.length()) {
                Renderer.removeBox(Renderer.boxA);
                GameCanvas.setScene(16);
            } else {
                textStart = textEnd;
                textEnd = dialogText.length();
                textColor = savedColor;
            }
            KeyInput.clear();
        }
    }

    private static void paintTextDialog(Graphics g) {
        GameCanvas.drawHud(g);
        // Types 0 and 3 draw the portrait and two lines of text, mirroring the portrait when
        // dialogSide is not 0; type 1 draws text only; type 2 draws nothing beyond the HUD.
        switch (dialogType) {
            case 0: 
            case 3: {
                if (dialogSide == 0) {
                    if (Renderer.boxReady) {
                        if (portrait != null) {
                            GameCanvas.loadAndDrawFrame(g, portrait);
                        }
                        GameCanvas.drawDialogText(g, 2, -1, dialogRect, 8421504);
                    }
                    break;
                }
                if (Renderer.boxReady) {
                    if (portrait != null) {
                        portrait.mirror = -1;
                        GameCanvas.loadAndDrawFrame(g, portrait);
                    }
                    GameCanvas.drawDialogText(g, 2, -1, dialogRect, 8421504);
                    break;
                }
                break;
            }
            case 1: {
                if (Renderer.boxReady) {
                    GameCanvas.drawDialogText(g, 2, -1, dialogRect, 8421504);
                }
                break;
            }
            case 2: {
                return;
            }
        }
    }

    /**
     * Same paging rules as drawChoicePrompt, with an inset of 4 px and lines as the page height.
     * Kind 1 signs set the speaking actor's face to argument minus one. Reaching the last
     * character sets textEnd to the full length, which updateTextDialog reads as "final page".
     */
    public static final void drawDialogText(Graphics g, int lines, int highlightLine, int[] rect, int outlineColor) {
        int px = rect[1] + 4;
        int py = rect[2] + 4;
        int step = 0;
        // Only a line number above 0 gets the red bar; the callers here pass -1.
        if (highlightLine > 0) {
            g.setColor(0xFF0000);
            g.fillRect(px, py + highlightLine * ColorTable.lineHeight, rect[3], ColorTable.lineHeight);
        }
        g.setColor(textColor);
        g.setFont(ColorTable.smallFont);
        for (int i = textStart; i < textEnd; ++i) {
            boolean lineBreak = false;
            int index = 0;
            int count = 0;
            while (count < dialogSigns.length / 3) {
                if (i != dialogSigns[index + 0]) {
                    index += 3;
                    ++count;
                    continue;
                }
                switch (dialogSigns[index + 1]) {
                    case 0: {
                        lineBreak = true;
                        break;
                    }
                    case 1: {
                        if (dialogActor == null) break;
                        // The face index is stored one below the sign argument, so argument 1
                        // gives face 0.
                        dialogActor.setFace(dialogSigns[index + 2] - 1);
                        break;
                    }
                    case 2: {
                        int code = dialogSigns[index + 2];
                        g.setColor(GameCanvas.getColor(code));
                        g.setFont(GameCanvas.getFont(code));
                        break;
                    }
                    case 3: {
                        int code = 0;
                        g.setColor(GameCanvas.getColor(code));
                        g.setFont(GameCanvas.getFont(code));
                        break;
                    }
                    default: {
                        System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(dialogSigns[count + 1]).toString());
                    }
                }
                break;
            }
            char ch = dialogText.charAt(i);
            if (lineBreak || px + g.getFont().charWidth(ch) > rect[1] + rect[3]) {
                ++step;
                px = rect[1] + 4;
                py += ColorTable.lineHeight;
                if (step >= lines) {
                    textEnd = i;
                    continue;
                }
            }
            savedColor = g.getColor();
            if (outlineColor >= 0) {
                g.setColor(outlineColor);
                g.drawChar(ch, px + 1, py, 20);
                g.drawChar(ch, px - 1, py, 20);
                g.drawChar(ch, px, py + 1, 20);
                g.drawChar(ch, px, py - 1, 20);
            }
            g.setColor(savedColor);
            g.drawChar(ch, px, py, 20);
            px += g.getFont().charWidth(ch);
            if (i == dialogText.length() - 1) {
                textEnd = dialogText.length();
            }
        }
        // The colour in use at the end of the page is kept so updateTextDialog can start the next
        // page in it.
        savedColor = g.getColor();
    }

    public static final Font getFont(int code) {
        // Field 1 of a text style picks small, medium or large; any other value gives the small
        // font.
        switch (ObjectTable.textStyles[code][1]) {
            case 1: {
                return ColorTable.mediumFont;
            }
            case 2: {
                return ColorTable.largeFont;
            }
            case 0: {
                return ColorTable.smallFont;
            }
        }
        return ColorTable.smallFont;
    }

    public static final int getColor(int code) {
        // Field 0 of a text style indexes ColorTable.textColors, except that 0 always gives white.
        switch (ObjectTable.textStyles[code][0]) {
            case 0: {
                return 0xFFFFFF;
            }
        }
        return ColorTable.textColors[ObjectTable.textStyles[code][0]];
    }

    public static final int getAnchor(int value) {
        // 0 maps to 20, Graphics TOP|LEFT; other values come from ColorTable.anchors.
        switch (value) {
            case 0: {
                return 20;
            }
        }
        return ColorTable.anchors[value];
    }

    public static final boolean drawFrame(Graphics g, AnimationPlayer anim) {
        if (anim == null) {
            return false;
        }
        // The animation is advanced before it is drawn; the result reports whether event 4 fired.
        anim.update();
        anim.draw(g);
        return anim.hasEvent(4);
    }

    public static final void loadAndDrawFrame(Graphics g, AnimationPlayer anim) {
        // The cache is flushed before the null check, and the frame is drawn before it is
        // advanced, the reverse of drawFrame.
        ImageCache.flush(ObjectTable.animSlots);
        if (anim == null) {
            System.out.println(">>drawPublicFrame(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
            return;
        }
        anim.draw(g);
        anim.update();
    }

    private static void resetInput() {
        // Leaving the script scene lifts the quest pause and drops held keys.
        QuestList.paused = false;
        KeyInput.clear();
    }

    private static void updateScript() {
        QuestList.runScript();
    }

    private static void paintScript(Graphics g) {
        GameCanvas.drawHud(g);
        MenuScreen.paintPage(g);
    }

    public final void paint(Graphics aGraphics) {
        if (!running) {
            return;
        }
        if (pausedByHide) {
            // While paused by hideNotify only the resume prompt is drawn; any key resumes and
            // restarts track 0, not the map track, when music is on.
            aGraphics.setColor(0);
            aGraphics.fillRect(0, 0, 240, 320);
            aGraphics.setColor(0xFFFFFF);
            aGraphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 160, 17);
            if (KeyInput.isPressed()) {
                KeyInput.clear();
                pausedByHide = false;
                if (musicOn) {
                    MusicPlayer.play(0, -1);
                }
            }
            return;
        }
        // The Graphics is kept in a static field for code that runs outside paint, such as
        // initChoice reading the font height.
        graphics = aGraphics;
        directGraphics = DirectUtils.getDirectGraphics(aGraphics);
        Renderer.frame = Renderer.nextFrame();
        aGraphics.setFont(ColorTable.smallFont);
        // Each case runs the scene's update and then draws only if the update did not change
        // sceneId; a scene switched here first draws on the next frame.
        switch (sceneId) {
            case 0: {
                GameCanvas.tickLogo();
                if (sceneId != 0) break;
                GameCanvas.drawLogo(aGraphics);
                return;
            }
            case 2: {
                GameCanvas.updateMainMenu();
                if (sceneId != 2) break;
                GameCanvas.drawMainMenu(aGraphics);
                return;
            }
            case 3: {
                GameCanvas.updateLoading();
                if (sceneId != 3) break;
                GameCanvas.paintLoading(aGraphics);
                return;
            }
            case 4: {
                GameCanvas.updatePlay();
                if (sceneId != 4) break;
                GameCanvas.paintPlay(aGraphics);
                return;
            }
            case 7: {
                GameCanvas.updateMenuChoice();
                if (sceneId != 7) break;
                GameCanvas.paintMenuChoice(aGraphics);
                return;
            }
            case 8: {
                Intro.update(lastKey, false);
                if (8 != sceneId) break;
                Intro.draw(graphics, 240, 320, false);
                return;
            }
            case 9: {
                GameCanvas.updateListPage();
                if (sceneId != 9) break;
                GameCanvas.paintHelpList(aGraphics);
                return;
            }
            case 10: {
                GameCanvas.scrollList();
                if (sceneId != 10) break;
                GameCanvas.paintScrollList(aGraphics);
                return;
            }
            case 15: {
                GameCanvas.updateTextDialog();
                if (sceneId != 15) break;
                GameCanvas.paintTextDialog(aGraphics);
                return;
            }
            case 16: {
                GameCanvas.updateScript();
                if (sceneId != 16) break;
                GameCanvas.paintScript(aGraphics);
                return;
            }
            case 17: {
                this.stepCamera();
                if (sceneId != 17) break;
                this.paintWorld(aGraphics);
                return;
            }
            case 18: {
                GameCanvas.updateChoice();
                if (sceneId != 18) break;
                GameCanvas.paintChoice(aGraphics);
                return;
            }
            case 19: {
                this.updateWorld();
                if (sceneId != 19) break;
                this.paintWorldFrame(aGraphics);
                return;
            }
            case 20: {
                GameCanvas.updateGameMenu();
                if (sceneId != 20) break;
                GameCanvas.paintGameMenu(aGraphics);
                return;
            }
            case 21: {
                GameCanvas.updateSoundMenu();
                if (sceneId != 21) break;
                GameCanvas.paintSoundMenu(aGraphics);
                return;
            }
            case 22: {
                GameCanvas.updateMusicPrompt();
                if (sceneId != 22) break;
                GameCanvas.paintMusicPrompt(aGraphics);
                return;
            }
            case 23: {
                GameCanvas.updateDeath();
                if (sceneId != 23) break;
                GameCanvas.paintDeath(aGraphics);
                return;
            }
            case 25: {
                Cutscene.tick();
                if (25 != sceneId) break;
                Cutscene.draw(aGraphics);
                return;
            }
            case 26: {
                Intro.update(lastKey, true);
                if (26 != sceneId) break;
                Intro.draw(graphics, 240, 320, true);
                return;
            }
            case 27: {
                // Scene 27 has no update step here; its input reaches Intro.onKey directly from
                // keyPressed.
                Intro.drawFrame(graphics);
            }
        }
    }

    public final void keyPressed(int key) {
        if (inputLocked) {
            return;
        }
        // During the opening scene 27, raw keys go straight to Intro and never set KeyInput bits.
        if (sceneId == 27 && !pausedByHide) {
            Intro.onKey(key);
            return;
        }
        // The raw code is kept in lastKey for the intro scenes, and the translated bit is added to
        // the held set.
        int gameKey = KeyInput.translate(key);
        lastKey = key;
        GameCanvas.pressKey(gameKey);
        // An active MenuScreen gets the key at once, outside the frame loop.
        if (MenuScreen.active) {
            KeyInput.poll();
            MenuScreen.update(gameKey);
        }
    }

    public static final void pressKey(int key) {
        // keys is a bit set, so several held keys combine and each release clears only its own
        // bit.
        KeyInput.keys |= key;
        if (Debug.verbose) {
            System.out.print("press -----> ");
        }
        KeyInput.setKeys(KeyInput.keys);
    }

    public final void keyReleased(int key) {
        if (inputLocked) {
            return;
        }
        int gameKey = KeyInput.translate(key);
        // Releases skip the scene-27 check, so they always reach the key state.
        lastKey = 0;
        GameCanvas.releaseKey(gameKey);
    }

    public static final void releaseKey(int key) {
        KeyInput.keys &= ~key;
        if (Debug.verbose) {
            System.out.print("release <----- ");
        }
        KeyInput.setKeys(KeyInput.keys);
    }

    public final void run() {
        long t2 = 0;
        while (running) {
            // Each frame is given 80 ms from its start: input is polled, the canvas painted
            // synchronously, then the thread yields until the time is up. A frame that takes
            // longer is followed at once.
            t2 = System.currentTimeMillis() + 80;
            KeyInput.poll();
            this.repaint();
            this.serviceRepaints();
            while (t2 > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // The loop ends only when running is false, and the application is then destroyed through
        // the MIDlet.
        if (!running) {
            GameCanvas.quit();
        }
    }

    public static final void quit() {
        CMIDlet.instance.destroyApp(true);
    }

    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // Resets the clip to the full 240 by 320 screen, so drawing after this call is not limited
        // by an earlier clip.
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    // Runs on the loader thread; each step loads one part of the next map.
    private static int advanceLoad() {
        // Only steps 1, 15, 25, 59 and 80 do work; every other call just increments, so the 100
        // calls pace the progress. Step 1 frees the old map, keeping shared animations, and loads
        // the previous map's animation set when there was one.
        if (loadStep == 1) {
            GameCanvas.unloadMap(false);
            if (previousMap != -1) {
                prevMapAnimIds = ImageCache.collectSet(previousMap);
                ImageCache.loadSet(prevMapAnimIds, ObjectTable.animData, ObjectTable.animSlots);
            }
            System.gc();
        } else if (loadStep == 15) {
            long mem = Runtime.getRuntime().freeMemory();
            MapLoader mapLoader;
            (mapLoader = MapLoader.get()).load(mapId, new StringBuffer().append("/").append("bin").append("/").append("map").append(".bin").toString());
            tileMap = new TileMap(mapLoader);
            System.out.println(new StringBuffer().append("Map Mem  :").append((mem - Runtime.getRuntime().freeMemory()) / 1023).append("k").toString());
            QuestList.loadMap(mapId);
        } else if (loadStep == 25) {
            // Step 25 collects the animation ids the new map needs; step 59 loads them from
            // animation.bin.
            mapAnimIds = ImageCache.collectSet(mapId);
        } else if (loadStep == 59) {
            long mem = Runtime.getRuntime().freeMemory();
            ImageCache.loadFile(new StringBuffer().append("/").append("bin").append("/").append("animation").append(".bin").toString(), mapAnimIds, ObjectTable.animData, ObjectTable.animSlots);
            ImageCache.flush(ObjectTable.animSlots);
            System.out.println(new StringBuffer().append("Animation Mem  :").append((mem - Runtime.getRuntime().freeMemory()) / 1023).append("k").toString());
        } else if (loadStep == 80) {
            long mem = Runtime.getRuntime().freeMemory();
            // Step 80 loads the map's script data last.
            objectTable.loadScript(mapId);
            System.out.println(new StringBuffer().append("Scenes+Script Mem  :").append((mem - Runtime.getRuntime().freeMemory()) / 1023).append("k").toString());
        }
        // The step is post-incremented, so the returned value is the next step and the loader loop
        // stops once it reaches 100.
        return ++loadStep;
    }

    /**
     * With scene true every animation and the map cache are freed too, as when returning to the
     * main menu; with false, as between maps, they are kept. Region state is reset to -1 either
     * way.
     */
    public static final void unloadMap(boolean scene) {
        ObjectTable.actorData = null;
        ObjectTable.actorIndex = null;
        actorSlot = null;
        actorMask = null;
        if (tileMap != null) {
            tileMap.mapData.unload(scene);
        }
        GameCanvas.unloadAssets(scene);
        ObjectTable.regionTicksTable = null;
        ObjectTable.regionActorCounts = null;
        ObjectTable.regionActors = null;
        ObjectTable.regionData = null;
        activeRegion = -1;
        regionTimer = -1;
        regionActorIndex = -1;
        QuestList.mapBlocks = null;
        QuestList.regionData = null;
        QuestList.dialogLines = null;
        if (GameMenu.iconAnim != null) {
            GameMenu.iconAnim.release();
            GameMenu.iconAnim = null;
        }
        System.gc();
    }

    public static final void unloadAssets(boolean scene) {
        if (scene) {
            for (int i = 0; i < ObjectTable.animCount; ++i) {
                if (ObjectTable.animData[i] == null) continue;
                ObjectTable.animData[i].release();
                ObjectTable.animData[i] = null;
                System.out.println(new StringBuffer().append("DEBUG >>\u3000realse animation[").append(i).append("].").toString());
            }
            for (int i = 0; i < ObjectTable.animSlots.length; ++i) {
                if (ObjectTable.animSlots[i] == null) continue;
                ObjectTable.animSlots[i].release();
                ObjectTable.animSlots[i] = null;
            }
            MapLoader.cache = null;
        }
    }

    public static final short getActorType(int slot) {
        if (slot < 0) {
            return -1;
        }
        // Each instance record starts at actorIndex[slot] in actorData: offset 0 holds the type, 2
        // the instance flags and 10 to 13 the rectangle. A negative slot gives -1.
        return ObjectTable.actorData[0 + ObjectTable.actorIndex[slot]];
    }

    public static final void setActorType(int slot) {
        // Sets up a spawn with no map instance: initActor uses pendingActorType when called with a
        // negative slot and then resets it.
        pendingActorType = ObjectTable.actorTypes[GameCanvas.getActorType(slot)];
    }

    public static final GameObject spawnActor(int slot, boolean force) {
        Debug.check(freeActor >= 0, "No available actor shells!");
        Debug.check(slot < 0 || actorSlot[slot] < 0, new StringBuffer().append("actor #").append(slot).append(" has been already activated.").toString());
        // The spawn takes the head of the free list; initActor puts the right class in that shell
        // before spawn decides whether the actor comes to life.
        short shell = (short)freeActor;
        GameCanvas.initActor(slot, shell, force);
        if (shell < 0) {
            return null;
        }
        // On success the shell moves from the free list head to the active list head. For example,
        // right after initActorLinks the first spawn takes shell 0, freeActor becomes 1 and
        // firstActor 0. A failed spawn leaves both lists unchanged.
        if (actors[shell].spawn(shell, slot, force)) {
            if (slot >= 0) {
                actorSlot[slot] = shell;
            }
            freeActor = actorNext[shell];
            if (freeActor >= 0) {
                actorPrev[freeActor] = -1;
            }
            actorNext[shell] = firstActor;
            if (firstActor >= 0) {
                actorPrev[firstActor] = shell;
            }
            firstActor = shell;
            Debug.countSpawn();
            return actors[shell];
        }
        return null;
    }

    /**
     * Puts an object of the right class into actors[shell]. It returns without touching the shell
     * when slot is negative and force is false, when bit 2 of the instance flags is set and force is
     * false, or when the type is negative. In those cases spawnActor still calls spawn() on
     * whatever object the shell already holds.
     */
    public static final void initActor(int slot, int shell, boolean force) {
        int actorType = 0;
        if (slot < 0 && !force) {
            return;
        }
        if (slot >= 0) {
            short instanceVar;
            int infoBase = ObjectTable.actorIndex[slot];
            if (((instanceVar = ObjectTable.actorData[2 + infoBase]) & 2) != 0 && !force) {
                return;
            }
            short instanceType = ObjectTable.actorData[0 + infoBase];
            actorType = ObjectTable.actorTypes[instanceType];
        } else {
            actorType = pendingActorType;
        }
        if (actorType < 0) {
            return;
        }
        // Types 19, 99, 58, 5 and 3 become CoinItem, 2 becomes EnemyActor, and 9 and 7 become
        // FollowerActor; every other type gets a plain GameObject, except that a shell holding the
        // player keeps it.
        switch (actorType) {
            case 19: 
            case 99: 
            case 58: 
            case 5: 
            case 3: {
                actors[shell] = new CoinItem();
                break;
            }
            case 2: {
                actors[shell] = new EnemyActor();
                break;
            }
            case 9: 
            case 7: {
                actors[shell] = new FollowerActor();
                break;
            }
            default: {
                if (GameCanvas.actors[shell] == player) break;
                actors[shell] = new GameObject();
            }
        }
        actors[shell].slot = -1;
        if (pendingActorType >= 0) {
            pendingActorType = -1;
        }
    }

    public static final GameObject releaseActor(int slot) {
        int actorId;
        // The argument is a shell index; actorId is the map instance the shell holds, or negative
        // for a spawn with no instance.
        Debug.check((actorId = actors[slot].actorId) < 0 || actorSlot[actorId] >= 0, new StringBuffer().append("actor ").append(actorId).append(" has not been activated yet.").toString());
        // When despawn agrees, the shell is unlinked from the active list, with the head moving on
        // if it was first, and pushed onto the free list head. The actor is returned so the caller
        // can stop it; otherwise it stays linked.
        if (actors[slot].despawn()) {
            if (actorId >= 0) {
                actorSlot[actorId] = -1;
            }
            if (actorPrev[slot] >= 0) {
                actorNext[actorPrev[slot]] = actorNext[slot];
            } else {
                firstActor = actorNext[slot];
            }
            if (actorNext[slot] >= 0) {
                actorPrev[actorNext[slot]] = actorPrev[slot];
            }
            actorPrev[slot] = -1;
            actorNext[slot] = freeActor;
            if (freeActor >= 0) {
                actorPrev[freeActor] = slot;
            }
            freeActor = slot;
            --Debug.activeCount;
            if (Debug.trackActors) {
                Debug.log(new StringBuffer().append(" -- _active_actors_count ").append(Debug.activeCount).toString());
            }
            return actors[slot];
        }
        return null;
    }

    /**
     * An inactive entry is spawned by force, which bypasses the bit-2 block in initActor. The
     * spawn is assumed to succeed.
     */
    public static final GameObject getActor(int slot) {
        if (actorSlot[slot] < 0) {
            GameObject actor;
            actor = GameCanvas.spawnActor(slot, true);
            actor.activate();
        }
        return actors[actorSlot[slot]];
    }

    public static final void drawWorld(Graphics g) {
        // Map tiles first, then the actors, then the status bar on top.
        tileMap.draw(g, GameState.viewLeft, GameState.viewTop);
        GameCanvas.drawActors(g);
        GameCanvas.drawStatusBar(g);
    }

    // Builds a list sorted by draw order through actorDrawNext, then renders it.
    public static final void drawActors(Graphics g) {
        int head = -1;
        int index = firstActor;
        while (index >= 0) {
            int drawOrder;
            // Only actors with a draw order of 0 or more and flag 0x80000008 are drawn. Each is
            // placed before the first entry whose order is not smaller, so equal orders come out
            // reversed from the active list.
            if ((drawOrder = actors[index].drawOrder) >= 0 && actors[index].hasFlag(-2147483640)) {
                int i = head;
                int before = -1;
                // For example, with active list A(3), B(1), C(3): A becomes the head, B goes
                // before A, and C goes between B and A, so B, C and A are drawn in that order.
                while (i >= 0 && actors[i].drawOrder < drawOrder) {
                    before = i;
                    i = actorDrawNext[i];
                }
                if (before < 0) {
                    head = index;
                } else {
                    actorDrawNext[before] = index;
                }
                actorDrawNext[index] = i;
            }
            index = actorNext[index];
        }
        nextActor = head;
        while (nextActor >= 0) {
            actors[nextActor].render(g);
            nextActor = actorDrawNext[nextActor];
        }
    }

    public static final void updateWorldView() {
        GameCanvas.updateActorVisibility();
        // A running region drives the view itself; otherwise the view follows without easing
        // during the camera pan (scene 17) and with it in other scenes.
        if (activeRegion >= 0) {
            GameCanvas.advanceRegion();
        } else if (sceneId == 17) {
            GameState.refresh(false);
        } else {
            GameState.refresh(true);
        }
        tileMap.scrollTo(GameState.viewLeft, GameState.viewTop, needsCameraReset);
        needsCameraReset = false;
    }

    private static void resetActors() {
        for (int i = 0; i < actors.length; ++i) {
            // Every shell gets a new plain GameObject, and the player is kept but loses its
            // animator.
            actors[i] = new GameObject();
            if (actors[i].animator != null) {
                actors[i].animator.release();
                actors[i].animator = null;
            }
        }
        if (GameCanvas.player == null) {
            GameCanvas.player = new MessageBox();
        }
        GameCanvas.player.animator = null;
        GameCanvas.actors[0] = GameCanvas.player;
    }

    private static void initActorLinks() {
        if (Debug.trackActors) {
            Debug.activeCount = 0;
        }
        // Links shells 0 to 79 in order as the free list and leaves the active list empty.
        for (int i = 0; i < 80; ++i) {
            actorNext[i] = i + 1;
            actorPrev[i] = i - 1;
            actors[i].slot = -1;
        }
        actorPrev[0] = -1;
        actorNext[79] = -1;
        firstActor = -1;
        freeActor = 0;
    }

    private static void updateActorVisibility() {
        long viewMask = GameCanvas.buildVisibilityMask(GameState.viewRect);
        // Instances are checked from the last down. Bit 4 of the instance flags keeps one spawned
        // everywhere; otherwise the coarse cell-mask test and the exact rectangle overlap with the
        // view must both pass.
        for (int i = ObjectTable.actorCount - 1; i >= 0; --i) {
            short instanceVar = ObjectTable.actorData[2 + ObjectTable.actorIndex[i]];
            boolean alwaysOn = (instanceVar & 4) == 4;
            boolean gridVisible = (actorMask[i] & viewMask) != 0L;
            boolean inRange = Collision.overlaps(GameState.viewRect, GameCanvas.copyActorRect(i, GameObject.tmpBox));
            boolean shouldShow = alwaysOn || gridVisible && inRange;
            boolean shouldHide = !shouldShow;
            short slot = actorSlot[i];
            if (shouldShow) {
                GameObject actor;
                // Spawning here is not forced, so an instance with bit 2 set stays unspawned.
                if (slot < 0 && (actor = GameCanvas.spawnActor(i, false)) != null) {
                    try {
                        actor.activate();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (shouldHide) {
                GameObject actor;
                if (slot >= 0 && (actor = GameCanvas.releaseActor(slot)) != null) {
                    actor.stop();
                }
                // When an instance with both 0x40 and 0x02 set goes out of view, bit 2 is cleared
                // in its stored data. initActor treats bit 2 as "do not spawn unless forced", so
                // such an actor can spawn again later.
                if ((instanceVar & 0x42) == 66) {
                    GameObject.setProp(i, (short)2, instanceVar & ~2);
                }
            }
        }
        boolean regionActive = regionTimer >= 0 && activeRegion >= 0;
        // Each active actor gets one of four updates: region playback, dialog-blocking while quest
        // pause A runs, menu-blocking while pause B runs, or the usual think, animate and move.
        for (int index = firstActor; index >= 0; index = nextActor) {
            nextActor = actorNext[index];
            GameObject actor = actors[index];
            if (regionActive && actor.regionSlot >= 0) {
                actor.think();
                actor.updateRegion();
            } else if (QuestList.pauseA > 0 && actor.blocksDialog && sceneId != 19) {
                actor.think();
                actor.dialogUpdate();
                if (!QuestList.advanceQuestA() && QuestList.currentStep != null && QuestList.currentStep.done) {
                    // Once the blocking quest step is done, control returns to the script scene
                    // and the remaining actors skip this frame.
                    GameCanvas.setScene(16);
                    return;
                }
            } else if (QuestList.pauseB > 0 && actor.blocksMenu && sceneId != 19) {
                actor.menuUpdate();
                if (!QuestList.advanceQuestB() && QuestList.currentStep != null && QuestList.currentStep.done) {
                    GameCanvas.setScene(16);
                    return;
                }
            } else {
                actor.think();
                // During a camera pan the player holds still while other actors move.
                if (sceneId == 17) {
                    if (actor != GameCanvas.player) {
                        actor.animate();
                        actor.move();
                    }
                } else {
                    // While either quest pause runs, the loop stops at the player, so the actors
                    // after it in the list do not animate this frame; in scene 16 it stops after
                    // the first actor handled this way.
                    if ((QuestList.pauseB > 0 || QuestList.pauseA > 0) && actor == GameCanvas.player) {
                        return;
                    }
                    actor.animate();
                    actor.move();
                    if (sceneId == 16) {
                        return;
                    }
                    // The view is re-aimed at GameState.focus when one is set, otherwise at the
                    // player.
                    if (GameState.focus != null) {
                        GameState.focus.resetView();
                    } else if (GameCanvas.player == actor) {
                        GameCanvas.player.resetView();
                    }
                }
            }
        }
    }

    // One bit per map cell (256-pixel units) covered by the rectangle.
    public static final long buildVisibilityMask(short[] rect) {
        long mask = 0L;
        // The rectangle is {left, top, right, bottom} in pixels and is clamped to the map, and the
        // bit for cell (x, y) is y * width + x. For example, on a 768 by 512 map (width 3), the
        // rectangle (300, 100, 600, 300) covers cells x 1 to 2 and y 0 to 1, giving bits 1, 2, 4
        // and 5, which is 0x36.
        int maxX = tileMap.mapData.pixelWidth - 1 >> 8;
        int maxY = tileMap.mapData.pixelHeight - 1 >> 8;
        int endX = rect[2] >> 8;
        if (endX > maxX) {
            endX = maxX;
        }
        int endY = rect[3] >> 8;
        if (endY > maxY) {
            endY = maxY;
        }
        int startY = rect[1] >> 8;
        if (startY < 0) {
            startY = 0;
        }
        int startX = rect[0] >> 8;
        if (startX < 0) {
            startX = 0;
        }
        int width = maxX + 1;
        long bit = 1L << startY * width;
        int y = startY;
        while (y <= endY) {
            int x = startX;
            while (x <= endX) {
                mask |= bit << x;
                ++x;
            }
            bit <<= width;
            ++y;
        }
        return mask;
    }

    public static final short[] copyActorRect(int index, short[] rect) {
        // Copies the four rectangle values at offset 10 of the instance record; callers pass the
        // shared GameObject.tmpBox, so each result must be used before the next call.
        System.arraycopy(ObjectTable.actorData, ObjectTable.actorIndex[index] + 10, rect, 0, 4);
        return rect;
    }

    public static final int findRegion(int actorIndex) {
        // Linear search of each region's member list; the first region that lists the instance
        // wins, and -1 means none.
        int region = 0;
        while (region < ObjectTable.regionCount) {
            int slot = 0;
            while (slot < ObjectTable.regionActorCounts[region]) {
                if (ObjectTable.regionActors[region][slot] == actorIndex) {
                    return region;
                }
                ++slot;
            }
            ++region;
        }
        return -1;
    }

    public static final void updateRegionActors() {
        GameObject a;
        // Starting a region clears every active actor's region slot, then force-spawns each member
        // through getActor and numbers it in list order; regionActor must be set beforehand, since
        // its var 16399 is read here.
        for (int i = firstActor; i >= 0; i = actorNext[i]) {
            GameCanvas.actors[i].regionSlot = -1;
        }
        regionTimer = 0;
        regionTicks = 0;
        for (int i = 0; i < ObjectTable.regionActorCounts[activeRegion]; ++i) {
            short actorIndex = ObjectTable.regionActors[activeRegion][i];
            a = GameCanvas.getActor(actorIndex);
            a.regionSlot = i;
            a.regionStep = 0;
            a.updateRegion();
        }
        // Camera modes 0 and 1 switch the renderer to mode 0 for the duration of the region.
        if (regionActor.getVar(16399) == 0 || regionActor.getVar(16399) == 1) {
            Renderer.setRenderMode(0);
        }
    }

    public static final void endRegion() {
        activeRegion = -1;
        regionTimer = -1;
        regionTicks = -1;
        // The region's own actor stops animating only if it is still spawned.
        short regionSlot = actorSlot[regionActorIndex];
        if (regionSlot >= 0) {
            actors[regionSlot].setAnimEnabled(false);
        }
        regionActorIndex = -1;
        regionActor = null;
        Renderer.setRenderMode(3);
        // If the player took part, its region view ends, it goes back to action 0, and its flags
        // keep only the bits in 0x300000FF before the state flags are set.
        if (player.regionSlot >= 0) {
            player.endRegionView();
            player.setAction(0, -1, true);
            player.flags &= 0x300000FF;
            player.setStateFlags(1077936128);
        }
    }

    public static final void finishRegion() {
        // Plays the rest of the region at once inside one frame by repeating the world update
        // until advanceRegion ends it.
        while (activeRegion >= 0 && regionTimer >= 0) {
            GameCanvas.updateWorldView();
        }
    }

    public static final void checkRegionExit(boolean hasRegion) {
        // Skipping is allowed only in camera mode 0, only when a region was running at the start
        // of the frame, and only on key 4096.
        if (regionActor != null && regionActor.getVar(16399) == 0 && hasRegion && KeyInput.isPressed(4096)) {
            GameCanvas.finishRegion();
        }
    }

    public static final void advanceRegion() {
        // The first call after activeRegion is set starts the members and returns; later calls
        // advance the clock.
        if (regionTimer < 0) {
            GameCanvas.updateRegionActors();
            return;
        }
        // In fast mode the timer moves once per three calls, otherwise once per call, with
        // regionTicks counting thirds of it either way; a table length of 30 ends after 90 calls
        // in fast mode and 30 otherwise.
        if (Renderer.fastMode) {
            ++regionTicks;
            if (regionTicks % 3 == 0) {
                ++regionTimer;
            }
        } else {
            regionTicks += 3;
            ++regionTimer;
        }
        if (regionTimer >= ObjectTable.regionTicksTable[activeRegion]) {
            GameCanvas.endRegion();
            // A region played as scene 19 returns to the scene it interrupted.
            if (sceneId == 19) {
                GameCanvas.setScene(lastScene);
            }
        } else if (regionActor.getVar(16399) == 2 || regionActor.getVar(16399) == 1) {
            GameState.refresh(true);
            if (regionActor.getVar(16399) == 1) {
                player.resetView();
            }
        } else {
            GameState.scrollX = regionActor.posX >> 8;
            GameState.scrollY = regionActor.posY >> 8;
            if (regionActor.regionStep == 0) {
                GameState.refresh(true);
            } else {
                GameState.refresh(false);
            }
        }
    }

    /**
     * Saves current actor states under the current mapId before setMap replaces it. Reversing the
     * order would file them under the destination map. gameMode 2 makes beginPlay place the
     * player at (tx, ty) facing dir, and mode selects scene 16 instead of 4 on arrival.
     */
    public static final void startMap(int map, int tx, int ty, int dir, boolean mode) {
        savedX = tx;
        savedY = ty;
        savedDir = dir;
        savedToScript = mode;
        GameCanvas.saveActorStates();
        GameCanvas.saveActorData(mapId);
        gameMode = 2;
        GameCanvas.setMap(map);
    }

    private static void setMap(int map) {
        // previousMap tells the first loading step which map's animation set to load.
        previousMap = mapId;
        mapId = map;
        GameCanvas.setScene(3);
    }

    private static final void saveActorStates() {
        int pid = firstActor;
        while (pid >= 0) {
            GameObject actor;
            // Only actors with flag 0x80000014 are written back. Flags, position in whole pixels,
            // layer and direction go into the instance data under props 2, 8, 9, 7 and 3, the
            // numbers restoreSavedStates tests.
            if ((actor = actors[pid]) != null && actor.hasFlag(-2147483628)) {
                GameObject.setProp(actor.actorId, (short)2, actor.flags);
                GameObject.setProp(actor.actorId, (short)8, actor.posX >> 8);
                GameObject.setProp(actor.actorId, (short)9, actor.posY >> 8);
                GameObject.setProp(actor.actorId, (short)7, actor.layer);
                GameObject.setProp(actor.actorId, (short)3, actor.dir);
            }
            pid = actorNext[pid];
        }
    }

    static final void saveActorData(int map) {
        int pid = firstActor;
        while (pid >= 0) {
            GameObject actor;
            byte[][] saveBlocks;
            // Block 0 lists getVar ids and block 1 lists vars indices; their values are packed
            // into one array in that order, block 0 first. Saving again for the same map and actor
            // replaces the earlier entry.
            if ((actor = actors[pid]) != null && actor.hasFlag(-2147483628) && (saveBlocks = actor.getDataBlocks()) != null) {
                int prefixCount = saveBlocks[0] == null ? 0 : saveBlocks[0].length;
                int extraCount = saveBlocks[1] == null ? 0 : saveBlocks[1].length;
                short[] data = new short[prefixCount + extraCount];
                int index = 0;
                if (saveBlocks[0] != null) {
                    int i = 0;
                    while (i < prefixCount) {
                        data[index++] = actor.getVar(saveBlocks[0][i]);
                        ++i;
                    }
                }
                if (saveBlocks[1] != null) {
                    int i = 0;
                    while (i < extraCount) {
                        data[index++] = actor.vars[saveBlocks[1][i]];
                        ++i;
                    }
                }
                GameCanvas.putSavedState(0, map, actor.actorId, data);
            }
            pid = actorNext[pid];
        }
    }

    // Category in the top 2 bits, map in the next 6, id in the low 24.
    public static final int packKey(int category, int targetMap, int actorId) {
        // For example category 1, map 5, id 300 gives 0x40000000 | 0x05000000 | 0x12C =
        // 0x4500012C. Only the low 6 bits of the map are kept, so maps 0 to 63 get distinct keys.
        return (category & 3) << 30 | (targetMap & 63) << 24 | actorId & 16777215;
    }

    public static final void putSavedState(int category, int targetMap, int actorId, short[] save) {
        // The int key is stored as its decimal string; restoreSavedStates parses it back with
        // Integer.parseInt.
        savedStates.put(String.valueOf(GameCanvas.packKey(category, targetMap, actorId)), save);
    }

    /**
     * Applies only entries whose map field equals map. Actors must already be spawned:
     * beginPlay calls updateActorVisibility before this.
     */
    private static final void restoreSavedStates(int map) {
        Enumeration keys = savedStates.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            int id = Integer.parseInt(key);
            // The arithmetic shift and the masks recover each field even when category 2 or 3 has
            // made the key negative.
            if (map != (id >> 24 & 63)) continue;
            int category = id >> 30 & 3;
            int actorSlotId = id & 0xFFFFFF;
            short[] state = (short[])savedStates.get(key);
            switch (category) {
                case 0: {
                    // An instance that is not spawned on arrival keeps its saved state untouched.
                    if (actorSlot[actorSlotId] < 0) {
                        continue;
                    }
                    GameObject actor;
                    byte[][] restoreBlocks;
                    if ((actor = actors[actorSlot[actorSlotId]]) == null || !actor.hasFlag(-2147483628) || (restoreBlocks = actor.getDataBlocks()) == null) continue;
                    int i = 0;
                    if (restoreBlocks[0] != null) {
                        int prefix = restoreBlocks[0].length;
                        int j = 0;
                        while (j < prefix) {
                            // Values are read back in the order saveActorData wrote them; props 2,
                            // 8, 9, 7 and 3 are also applied to the live actor, with positions
                            // turned back into 8.8 fixed point.
                            short value = state[i++];
                            GameObject.setProp(actor.actorId, restoreBlocks[0][j], value);
                            if (restoreBlocks[0][j] == 2) {
                                actor.flags = value;
                            } else if (restoreBlocks[0][j] == 8) {
                                actor.posX = value << 8;
                            } else if (restoreBlocks[0][j] == 9) {
                                actor.posY = value << 8;
                            } else if (restoreBlocks[0][j] == 7) {
                                actor.layer = value;
                                actor.setLayer(actor.layer);
                            } else if (restoreBlocks[0][j] == 3) {
                                actor.dir = value;
                                actor.setDir(actor.dir);
                            }
                            ++j;
                        }
                    }
                    // Block 1 values are skipped for an actor with flag 0x80000080.
                    if (!actor.hasFlag(-2147483520) && restoreBlocks[1] != null) {
                        int extra = restoreBlocks[1].length;
                        int j = 0;
                        while (j < extra) {
                            actor.vars[restoreBlocks[1][j]] = state[i++];
                            ++j;
                        }
                    }
                    break;
                }
                case 1: {
                    // Category 1 entries are tile changes: the low 24 bits of the key hold two
                    // 12-bit coordinates, and state[0] and state[1] are passed to setTile.
                    tileMap.mapData.setTile(state[0], actorSlotId >> 12 & 4095, actorSlotId & 4095, state[1]);
                }
            }
        }
    }

    public static final void loadHudImages() {
        // Each image is loaded only when its entry is still null, so calling this again on every
        // loading screen costs nothing once they are in place.
        if (hudImages == null) {
            hudImages = new Image[6];
        }
        if (hudImages[0] == null) {
            hudImages[0] = Collision.loadImage("face");
        }
        if (hudImages[1] == null) {
            hudImages[1] = Collision.loadImage("money");
        }
        if (hudImages[2] == null) {
            hudImages[2] = Collision.loadImage("hp");
        }
        if (borderImages == null) {
            borderImages = new Image[4];
        }
        if (borderImages[0] == null) {
            borderImages[0] = Collision.loadImage("border");
            int width = borderImages[0].getWidth();
            int height = borderImages[0].getHeight();
            // The other three borders are the first one turned with Sprite transforms 6, 5 and 7
            // (TRANS_ROT270, TRANS_ROT90 and TRANS_MIRROR_ROT90).
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, width, height, 6);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, width, height, 5);
            borderImages[3] = Image.createImage(borderImages[0], 0, 0, width, height, 7);
        }
        if (numberImages == null) {
            numberImages = new Image[3];
        }
        if (numberImages[0] == null) {
            numberImages[0] = Collision.loadImage("num1");
        }
        if (numberImages[1] == null) {
            numberImages[1] = Collision.loadImage("num2");
        }
    }

    public static final void drawStatusBar(Graphics g) {
        GameObject player = GameCanvas.player;
        // Nothing is drawn until the face image has loaded. Bar widths scale with the values:
        // vars[0] = 30 of vars[1] = 120 gives 69 * 30 / 120 = 17 px. vars[1] and vars[3] must not
        // be 0.
        if (hudImages[0] != null) {
            g.setColor(16725543);
            g.fillRect(54, 12, 69 * player.vars[0] / player.vars[1], 10);
            g.setColor(2212056);
            g.fillRect(53, 30, 53 * player.vars[2] / player.vars[3], 6);
            g.drawImage(hudImages[0], 0, 0, 20);
        }
    }

    /**
     * Also zeroes all quest flags, counters and quest states, not only the saved actor states.
     */
    public static final void resetProgress() {
        int i = 0;
        while (i < QuestList.flags.length) {
            QuestList.flags[i] = 0;
            ++i;
        }
        i = 0;
        while (i < QuestList.counters.length) {
            QuestList.counters[i] = 0;
            ++i;
        }
        for (i = 0; i < QuestList.questState.length; ++i) {
            QuestList.questState[i] = 0;
        }
        savedStates.clear();
    }

    private static void runGc() {
        System.gc();
    }

    private static void updateGameMenu() {
        GameMenu.refreshMenu();
    }

    private static void paintGameMenu(Graphics g) {
        GameMenu.paintMenu(g);
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // paint shows only the resume prompt until a key arrives; the music stops, and in play the
        // player is put back to action 0.
        pausedByHide = true;
        if (musicOn) {
            MusicPlayer.stop();
        }
        if (sceneId == 4) {
            player.setAction(0, -1, true);
        }
    }

    public final void pointerPressed(int x, int y) {
        // An active MenuScreen takes every touch; otherwise the game menu, the player (in play,
        // script, dialog and choice scenes) or handleTouch gets it.
        if (MenuScreen.active) {
            MenuScreen.handleTouch(x, y);
            return;
        }
        if (sceneId == 20) {
            GameMenu.handleTouch(x, y);
        } else if (sceneId == 4 || sceneId == 16 || sceneId == 15 || sceneId == 18) {
            player.onTouch(x, y);
        } else {
            GameCanvas.handleTouch(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        // Any touch release clears every held key, including keys held on the keypad.
        KeyInput.clear();
    }

    public static final boolean hitRect(int x, int y, short[] rect) {
        // Only the first four values, the box corners, are passed on; the fifth value is left out.
        return Collision.inside(x, y, new short[]{rect[0], rect[1], rect[2], rect[3]});
    }

    public static final void handleTouch(int x, int y) {
        // Touches become calls to keyPressed with raw codes, which then go through
        // KeyInput.translate as real presses would. An open message closes on any touch.
        if (showingMessage) {
            GameCanvas.instance.keyPressed(5);
            return;
        }
        if (confirmDelete) {
            if (GameCanvas.hitRect(x, y, buttonRects[9])) {
                GameCanvas.instance.keyPressed(6);
            } else if (GameCanvas.hitRect(x, y, buttonRects[10])) {
                GameCanvas.instance.keyPressed(7);
            }
            return;
        }
        // In these scenes the two bottom corners act as the left and right soft keys.
        if (sceneId == 22 || sceneId == 10 || sceneId == 9 || sceneId == 21 || sceneId == 8 || sceneId == 26) {
            if (GameCanvas.hitRect(x, y, buttonRects[0])) {
                GameCanvas.instance.keyPressed(6);
            } else if (GameCanvas.hitRect(x, y, buttonRects[1])) {
                GameCanvas.instance.keyPressed(7);
            }
        }
        if (sceneId == 2) {
            if (GameCanvas.hitRect(x, y, buttonRects[2])) {
                GameCanvas.instance.keyPressed(1);
            } else if (GameCanvas.hitRect(x, y, buttonRects[3])) {
                GameCanvas.instance.keyPressed(5);
            } else if (GameCanvas.hitRect(x, y, buttonRects[4])) {
                GameCanvas.instance.keyPressed(2);
            }
        }
        if (sceneId == 21) {
            if (GameCanvas.hitRect(x, y, buttonRects[5])) {
                // In the sound menu the first touch on an entry selects it and a second touch on
                // the selected entry sends key 5; the pause menu below works the same way.
                if (selectedIndex == buttonRects[5][4]) {
                    GameCanvas.instance.keyPressed(5);
                } else {
                    selectedIndex = buttonRects[5][4];
                }
            } else if (GameCanvas.hitRect(x, y, buttonRects[6])) {
                if (selectedIndex == buttonRects[6][4]) {
                    GameCanvas.instance.keyPressed(5);
                } else {
                    selectedIndex = buttonRects[6][4];
                }
            }
        }
        if (sceneId == 9) {
            if (GameCanvas.hitRect(x, y, buttonRects[7])) {
                GameCanvas.instance.keyPressed(3);
            } else if (GameCanvas.hitRect(x, y, buttonRects[8])) {
                GameCanvas.instance.keyPressed(4);
            }
        }
        if (sceneId == 7) {
            int index = GameMenu.findHitRegion(x, y, subMenuRects);
            if (index >= 0) {
                if (selectedIndex == index) {
                    GameCanvas.instance.keyPressed(5);
                } else {
                    selectedIndex = index;
                }
            }
        }
    }

    public static final void checkSwitchFile() {
        try {
            DataInputStream dis;
            (dis = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"))).readByte();
            dis.close();
        } catch (Exception e) {
            System.out.println(">>ERROR! \uff01\uff01\uff01\uff01\u5bfc\u5165\u68c0\u6d4b\u6587\u4ef6\u5f02\u5e38\uff01\uff01\uff01\uff01\u68c0\u67e5\u6b64\u6587\u4ef6");
        }
    }

    public static final int getLoadStep() {
        // Read by the loader thread's loop and by updateLoading on the frame thread.
        return loadStep;
    }

    public static final int advanceLoadStep() {
        return GameCanvas.advanceLoad();
    }
}
