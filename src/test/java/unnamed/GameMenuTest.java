package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The in-game menus, shops, forge, skills, pause menu and the SMS store, played from a new game. */
@RunWith(MidletRunner.class)
public class GameMenuTest {
    static final int UP = TestGame.UP, DOWN = TestGame.DOWN, RIGHT = TestGame.RIGHT, FIRE = TestGame.FIRE,
            LSOFT = TestGame.LEFT_SOFT, RSOFT = TestGame.RIGHT_SOFT, POUND = TestGame.POUND;
    TestGame t;
    MessageBox p;

    /** A new game in play (scene 4), music off. */
    void play() throws Exception {
        t = TestGame.newGame();
        p = GameCanvas.player;
    }

    /** Keys pressed one frame apart. */
    void keys(int... raw) {
        for (int k : raw) {
            t.key(k).frame();
        }
    }

    /** The in-game menu's row (0 quests, 1 equipment, 2 items, 3 forge, 4 settings) opened from play. */
    void menu(int row) {
        keys(RSOFT);
        for (int i = 0; i < row; i++) {
            keys(DOWN);
        }
        keys(FIRE);
    }

    /**
     * Entries are keyed by the decimal string of type << 12 | id; e.g. type 1, id 4 gives "4100".
     * Type 0 looks among equipments.
     */
    Equipment held(int type, int id) {
        return (Equipment) (type == 0 ? p.equipments : p.items).get(String.valueOf(type << 12 | id));
    }

    @Test public void buyShopTakesGoldOrRefuses() throws Exception {
        play();
        // vars[14] is gold, as every gold assertion here reads it.
        p.vars[14] = 150;
        menu(1);
        keys(POUND);
        assertEquals(11, GameMenu.state);
        keys(FIRE, FIRE); // 青铜剑 for 100, one
        assertEquals(50, p.vars[14]);
        // info[2] counts copies. A new game already holds one 青铜剑, so buying one makes 2.
        assertEquals(2, held(0, 1).info[2]);
        keys(FIRE, FIRE, FIRE); // dismiss, again: too little gold
        assertEquals(50, p.vars[14]);
        assertEquals(2, held(0, 1).info[2]);
    }

    @Test public void sellingPaysHalfThePrice() throws Exception {
        play();
        for (int i = 0; i < 3; i++) {
            p.addItem(Equipment.create(1, 4)); // 金创药, 50
        }
        int gold = p.vars[14];
        menu(2);
        keys(FIRE, DOWN, FIRE, RIGHT, FIRE); // sell, quantity 2
        // Two were sold at half of 50 each, so gold rises by 50 and one of three is left.
        assertEquals(gold + 50, p.vars[14]);
        assertEquals(1, held(1, 4).info[2]);
    }

    @Test public void returnScrollMovesToMap1() throws Exception {
        play();
        p.addItem(Equipment.create(1, 19));
        menu(2);
        keys(FIRE, FIRE); // use
        assertTrue(t.until(4, 400));
        assertEquals(1, GameCanvas.mapId);
        assertEquals(80, p.posX >> 8);
        assertEquals(704, p.posY >> 8);
        assertNull(held(1, 19));
    }

    /** The next forge roll (1..1000) lands above 900 when fail, at most 900 otherwise. */
    static void nextRoll(boolean fail) throws Exception {
        // The game's Random is a private static of Collision, hence reflection. Its next
        // nextInt(1000) is steered to the wanted side of 900.
        Field f = Collision.class.getDeclaredField("random");
        f.setAccessible(true);
        // The search always ends, since about one seed in ten lands at 900 or above.
        for (long s = 0; ; s++) {
            if (new Random(s).nextInt(1000) >= 900 == fail) {
                ((Random) f.get(null)).setSeed(s);
                return;
            }
        }
    }

    @Test public void forgeAddsTheGainOrFailsTakingTheMaterial() throws Exception {
        play();
        for (int i = 0; i < 6; i++) {
            p.addItem(Equipment.create(1, 0)); // 铁矿石
        }
        Equipment sword = held(0, 1);
        menu(3);
        nextRoll(false);
        keys(FIRE);
        // info[4] is the forge level. Attack (vars[4]) goes from 20 to 24.
        assertEquals(2, sword.info[4]);
        assertEquals(24, p.vars[4]);
        assertEquals(4, p.getMaterialCount(0));
        keys(FIRE); // dismiss; level 3 costs 4 at 80 %
        nextRoll(true);
        keys(FIRE);
        assertTrue(GameMenu.forgeFailShown);
        assertEquals(0, p.getMaterialCount(0));
        keys(FIRE); // the protection is an SMS purchase: its page opens
        assertTrue(MenuScreen.active);
        assertEquals(8, MenuScreen.selectedIndex);
        keys(RSOFT, RSOFT); // back from the page, then take the drop
        assertFalse(MenuScreen.active);
        // Taking the drop lowers the sword to level 1 and attack back to 20.
        assertEquals(1, sword.info[4]);
        assertEquals(20, p.vars[4]);
    }

    @Test public void learningASkillCosts1000() throws Exception {
        play();
        p.vars[14] = 1200;
        keys(LSOFT, POUND);
        assertEquals(5, GameMenu.state);
        keys(FIRE, FIRE);
        assertEquals(1, p.skills[0].info[4]);
        assertEquals(200, p.vars[14]);
        keys(FIRE, DOWN, FIRE); // too little for the next one
        assertEquals(0, p.skills[1].info[4]);
        assertEquals(200, p.vars[14]);
    }

    @Test public void equippingShowsTheDeltaThenWears() throws Exception {
        play();
        p.addEquipment(Equipment.create(0, 2)); // 秘银剑, attack 25, level 5
        menu(1);
        keys(FIRE, DOWN);
        // The delta 15 is 25 less the worn sword's 10. Wearing the new one turns attack 20 into
        // 35.
        assertEquals(15, GameMenu.statDelta[4]);
        keys(FIRE); // level 1: refused
        assertTrue(GameMenu.levelWarnShown);
        assertEquals(20, p.vars[4]);
        // vars[19] is the level, raised here to the sword's required 5.
        p.vars[19] = 5;
        keys(FIRE, FIRE);
        // vars[20] holds the id of the worn weapon.
        assertEquals(2, p.vars[20]);
        assertEquals(35, p.vars[4]);
        assertEquals(0, GameMenu.statDelta[4]);
    }

    @Test public void attributePointRaisesAttack() throws Exception {
        play();
        // vars[6] holds free attribute points. Spending one adds 1 attack and counts up vars[43].
        p.vars[6] = 1;
        keys(LSOFT, DOWN, DOWN, FIRE);
        assertEquals(0, p.vars[6]);
        assertEquals(21, p.vars[4]);
        assertEquals(1, p.vars[43]);
    }

    @Test public void questListShowsTakenQuests() throws Exception {
        play();
        QuestList.questState[0] = 1;
        // States 1 and 99 give the two different row suffixes asserted below.
        QuestList.questState[1] = 99;
        menu(0);
        assertEquals(6, GameMenu.state);
        assertEquals("消灭怪物(未完成)", GameMenu.questRows[0][0]);
        assertEquals("探索山洞(未提交)", GameMenu.questRows[1][0]);
    }

    @Test public void pauseMenuHelpThenContinue() throws Exception {
        play();
        keys(POUND);
        // Scene 7 is the pause menu and 9 the page of its second entry. Scene 4 is play again.
        assertEquals(7, GameCanvas.sceneId);
        keys(DOWN, FIRE);
        assertEquals(9, GameCanvas.sceneId);
        keys(RSOFT, UP, FIRE);
        assertEquals(4, GameCanvas.sceneId);
    }

    @Test public void settingsMusicThenMainMenu() throws Exception {
        play();
        menu(4);
        keys(FIRE);
        assertTrue(GameCanvas.musicOn);
        // Scene 2 is the main menu.
        keys(DOWN, FIRE, FIRE);
        assertEquals(2, GameCanvas.sceneId);
    }

    @Test public void smsPurchaseStaysUnpaid() throws Exception {
        play();
        int gold = p.vars[14];
        keys(RSOFT, POUND, DOWN, DOWN);
        assertEquals(10, GameMenu.state);
        assertFalse(MenuScreen.active);
        keys(FIRE, FIRE); // 充值中心, its first amount
        assertTrue(MenuScreen.active);
        assertEquals(3, MenuScreen.state);
        // One pixel of the page's fill shows the store page is drawn.
        assertEquals(0xCFBEAC, t.rgb(120, 280)); // the store's page
        keys(FIRE); // send
        Field f = MenuScreen.class.getDeclaredField("pendingKey");
        f.setAccessible(true);
        // The send runs on another thread, so pendingKey is polled for up to 100 x 50 ms = 5 s.
        for (int i = 0; i < 100 && !f.getBoolean(null); i++) {
            Thread.sleep(50);
        }
        assertTrue(f.getBoolean(null)); // the message did not go
        assertFalse(MenuScreen.unlocked[1]);
        assertEquals(0, MenuScreen.getProgress()[1]);
        assertEquals(gold, p.vars[14]);
        keys(RSOFT, RSOFT, RSOFT);
        assertFalse(MenuScreen.active);
        assertEquals(4, GameCanvas.sceneId);
        // This gives a late hide and show of the canvas time to set pausedByHide before the check.
        Thread.sleep(300);
        assertFalse(GameCanvas.pausedByHide); // the canvas was not set again (no resume screen)
    }

    /** Only the drawn tabs and rows answer taps: none right of the fifth tab, none below a short list. */
    @Test public void tapsOutsideTheDrawnEntriesSelectNothing() throws Exception {
        play();
        keys(RSOFT);
        // The tab row lies at y 226, and x 170 is right of the last drawn tab.
        t.tap(170, 226).frame(); // right of 系统设置
        assertEquals(0, GameMenu.menuIndex);
        // The first tap on a tab selects it, and a second tap on the selected tab opens it.
        t.tap(69, 226).tap(69, 226).frame(); // 装备切换: chosen, then opened
        assertEquals(2, GameMenu.state);
        keys(FIRE); // the weapons: no other than the one worn, only the back row
        t.tap(116, 190).frame(); // the third row
        keys(FIRE, RSOFT); // back row, then back to the menu
        assertEquals(0, GameMenu.state);
        t.tap(69, 226).frame();
        keys(POUND, RIGHT); // the shop's items: four rows
        t.tap(115, 186).frame(); // the fifth row
        int gold = p.vars[14];
        keys(FIRE, FIRE);
        // The tap below the four rows chose nothing, so FIRE buys the still-selected first row, at
        // 20.
        assertEquals(gold - 20, p.vars[14]); // 铁矿石, the first row
        assertEquals(1, held(1, 0).info[2]);
    }

    @Test public void storeMenuRowsAnswerTaps() throws Exception {
        play();
        keys(RSOFT, POUND);
        t.tap(120, 155).frame(); // 等级上限: chosen
        assertEquals(3, GameMenu.menuIndex);
        t.tap(120, 155).frame(); // again: its page
        assertTrue(MenuScreen.active);
        assertEquals(2, MenuScreen.selectedIndex);
    }
}
