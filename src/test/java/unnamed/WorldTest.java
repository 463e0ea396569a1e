/*
 * Drives a new game on map 0 through walking, scrolling, fights, coins, death and the level cap,
 * reading the player's vars array and the actor slots after each step. toArena and fight are
 * shared helpers, and StoryTest also calls fight. Positions are fixed point, read in whole pixels
 * with >> 8.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** New game, walking, fighting, coins and death on map 0. */
@RunWith(MidletRunner.class)
public class WorldTest {
    static int x() {
        // Fixed point with 8 fraction bits: posX 5120 gives pixel 20.
        return GameCanvas.player.posX >> 8;
    }

    /** Down a little (clear of the hazard) and east to the arena, where the enemy comes. */
    static GameObject toArena(TestGame t) {
        t.walk(TestGame.DOWN, 10).walk(TestGame.RIGHT, 160);
        return GameObject.findObject(2, false);
    }

    /** Faces the enemy and attacks until it is dead (at most 40 strikes). */
    static void fight(TestGame t, GameObject enemy) {
        // At most 40 strikes, so a fight that cannot be won ends the loop instead of hanging.
        for (int i = 0; i < 40 && enemy.vars[0] > 0; i++) {
            // Facing 2 is used when the enemy is to the left, 3 otherwise.
            GameCanvas.player.setFacing(enemy.posX < GameCanvas.player.posX ? 2 : 3);
            // Each strike is one frame with fire, then six frames for it to play out.
            t.key(TestGame.FIRE).frames(6);
        }
    }

    @Test
    public void newGameLoadsMapZeroWithThePlayerInShellZero() throws Exception {
        TestGame t = TestGame.boot().frame().key(TestGame.FIRE);
        assertTrue(t.until(22, 100));
        t.key(TestGame.RIGHT_SOFT).frames(3).key(TestGame.FIRE).frames(10).key(TestGame.FIRE);
        // Scene 3 is passed through before play (scene 4).
        assertEquals(3, GameCanvas.sceneId);
        assertTrue(t.until(4, 500));
        assertSame(GameCanvas.player, GameCanvas.actors[0]);
        assertEquals(0, GameCanvas.actorSlot[0]);
        assertEquals(960, GameCanvas.tileMap.mapData.pixelWidth);
        assertEquals(1, GameCanvas.player.vars[19]);
        assertEquals(0xFF3627, t.frame().rgb(56, 16));
    }

    @Test
    public void walkingStopsAtWallsAndTheViewAndActorsFollow() throws Exception {
        TestGame t = TestGame.newGame();
        t.walk(TestGame.LEFT, 100);
        assertTrue(x() > 16 && x() < 30);
        assertEquals(0, GameState.viewLeft);
        t.walk(TestGame.RIGHT, 60);
        // The view keeps the player at its centre: viewLeft is x minus 120 on the 240-pixel
        // screen.
        assertEquals(x() - 120, GameState.viewLeft);
        assertTrue(GameCanvas.actorSlot[3] >= 0);
        t.walk(TestGame.UP, 90);
        // Walking 90 frames up empties actor slot 3; walking back down fills it again.
        assertTrue(GameCanvas.actorSlot[3] < 0);
        t.walk(TestGame.DOWN, 90);
        assertTrue(GameCanvas.actorSlot[3] >= 0);
    }

    @Test
    public void fireKillsTheEnemyWhichPaysExperienceAndGoldAndRaisesTheLevel() throws Exception {
        TestGame t = TestGame.newGame();
        MessageBox p = GameCanvas.player;
        // Starting from 50, the enemy's 60 reaches 110; level 2 takes 100, leaving 10.
        p.vars[35] = 50;
        int gold = p.vars[14];
        GameObject enemy = toArena(t);
        fight(t, enemy);
        assertEquals(0, enemy.vars[0]);
        assertFalse(enemy.hasFlag(1));
        assertEquals(2, p.vars[19]);
        assertEquals(10, p.vars[35]);
        assertEquals(2, p.vars[6]);
        // Either the player took a hit or vars[0] equals 110.
        assertTrue(p.vars[0] < p.vars[1] || p.vars[0] == 110);
        assertEquals(gold + 15, p.vars[14]);
    }

    @Test
    public void boughtDoubleExperienceDoublesWhatTheEnemyPays() throws Exception {
        TestGame t = TestGame.newGame();
        MessageBox p = GameCanvas.player;
        MenuScreen.unlocked[4] = true;
        fight(t, toArena(t));
        assertEquals(2, p.vars[19]);
        // Doubled, the enemy pays 120; level 2 takes 100, leaving 20.
        assertEquals(2 * 60 - 100, p.vars[35]);
    }

    @Test
    public void aCoinPaysOnceAndIsGoneForGood() throws Exception {
        TestGame t = TestGame.newGame();
        t.walk(TestGame.DOWN, 19);
        // Walking back over the spot pays nothing more, and slot 3 stays empty.
        assertEquals(150, GameCanvas.player.vars[14]);
        t.walk(TestGame.UP, 100).walk(TestGame.DOWN, 100);
        assertEquals(150, GameCanvas.player.vars[14]);
        assertTrue(GameCanvas.actorSlot[3] < 0);
    }

    @Test
    public void theEnemyHurtsAndAtHpZeroTheDeathSceneLeadsToTheMainMenu() throws Exception {
        TestGame t = TestGame.newGame();
        toArena(t);
        MessageBox p = GameCanvas.player;
        for (int i = 0; i < 100 && p.vars[0] == p.vars[1]; i++) {
            t.frame();
        }
        assertTrue(p.vars[0] < p.vars[1]);
        // vars[0] is set to 1 so the next hit reaches zero and scene 23 follows.
        p.vars[0] = 1;
        assertTrue(t.until(23, 100));
        // Fire after 41 frames of the death scene leads to the main menu.
        t.frames(41).key(TestGame.FIRE);
        assertEquals(2, GameCanvas.sceneId);
    }

    @Test
    public void experienceStopsAtTheLevelCapUntilItIsBought() throws Exception {
        TestGame.newGame();
        MessageBox p = GameCanvas.player;
        p.levelUp(MenuScreen.levels[2]);
        // Experience past the cap is held at levels[2] until purchase 2 is unlocked; then even
        // addExp(0) raises the level.
        p.addExp(10000);
        assertEquals(MenuScreen.levels[2], p.vars[19]);
        MenuScreen.unlocked[2] = true;
        p.addExp(0);
        assertTrue(p.vars[19] > MenuScreen.levels[2]);
    }
}
