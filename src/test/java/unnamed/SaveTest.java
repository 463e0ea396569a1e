package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Saving, and Continue with a save. Methods share the record store and run in name order: each boot is a restart. */
@RunWith(MidletRunner.class)
public class SaveTest {
    static void untilMap(TestGame t, int map) throws Exception {
        // This waits up to 500 frames, 1 ms apart, for the map to be loaded and play (scene 4) to
        // resume.
        for (int i = 0; i < 500 && !(GameCanvas.mapId == map && GameCanvas.sceneId == 4); i++) {
            t.frame();
            Thread.sleep(1);
        }
        assertEquals(map, GameCanvas.mapId);
        assertEquals(4, GameCanvas.sceneId);
    }

    /** New game, take the coin, walk through the north door: entering map 1 saves. */
    @Test public void a1_enteringMapSaves() throws Exception {
        TestGame t = TestGame.mainMenu();
        assertEquals("no save: 新游戏 first", 0, GameCanvas.selectedIndex);
        t.key(TestGame.FIRE);
        untilMap(t, 0);
        MessageBox p = GameCanvas.player;
        t.walk(TestGame.DOWN, 10);
        t.walk(TestGame.RIGHT, 3);
        t.walk(TestGame.DOWN, 10);
        assertEquals("the coin paid", 150, p.vars[14]);
        p.addItem(Equipment.create(1, 0));
        p.skills[1].info[4] = 1;
        p.levelUp(3);
        QuestList.flags[3] = 7;
        QuestList.flags[5] = 1; // type 2: cleared on map entry
        QuestList.questState[0] = 1;
        t.walk(TestGame.UP, 130);
        untilMap(t, 1);
        // Record 1 being found shows the entry into map 1 wrote a save.
        assertTrue(Analytics.load("EVIL_HUNTER2_GAME", 1));
        assertEquals("saved on entry", 1, GameCanvas.mapId);
    }

    /** Restart: Continue is preselected and restores map, place, stats, items, skills, quests. Then a mid-map save, as a MenuScreen purchase makes. */
    @Test public void a2_continueAfterRestart() throws Exception {
        TestGame t = TestGame.mainMenu();
        assertEquals("a save: 继续游戏 first", 1, GameCanvas.selectedIndex);
        t.key(TestGame.FIRE);
        untilMap(t, 1);
        MessageBox p = GameCanvas.player;
        // Positions carry 8 fraction bits, and >> 8 gives whole pixels.
        assertEquals(80, p.posX >> 8);
        assertEquals(96, p.posY >> 8);
        assertEquals(150, p.vars[14]);
        assertEquals(3, p.vars[19]);
        assertEquals(1, p.items.size());
        assertEquals(1, p.equipments.size());
        assertEquals(1, p.skills[1].info[4]);
        assertEquals(7, QuestList.flags[3]);
        // flags[5] loads as 0, since the entry that saved had cleared it.
        assertEquals(0, QuestList.flags[5]);
        assertEquals(1, QuestList.questState[0]);
        t.walk(TestGame.DOWN, 68);
        t.walk(TestGame.RIGHT, 13);
        // Map 1's coin pays 80: 150 becomes 230.
        assertEquals("map 1's coin paid", 230, p.vars[14]);
        // This saves in mid-map, so a3 resumes at y 300 rather than at the entry's 96.
        Analytics.record("EVIL_HUNTER2_GAME", 1);
    }

    /** Restart, Continue: where the last save was, and both coins stay gone. */
    @Test public void a3_takenCoinsStayGone() throws Exception {
        TestGame t = TestGame.mainMenu();
        t.key(TestGame.FIRE);
        untilMap(t, 1);
        assertEquals(300, GameCanvas.player.posY >> 8);
        assertEquals(230, GameCanvas.player.vars[14]);
        assertGone(2);
        t.walk(TestGame.LEFT, 13);
        t.walk(TestGame.DOWN, 300);
        untilMap(t, 0);
        t.walk(TestGame.DOWN, 100);
        assertGone(3);
        assertEquals(230, GameCanvas.player.vars[14]);
    }

    static void assertGone(int actor) {
        // The coin's rect must be in view, so a negative slot means it was taken and not just out
        // of range.
        assertTrue(Collision.overlaps(GameState.viewRect, GameCanvas.copyActorRect(actor, GameObject.tmpBox)));
        assertTrue("coin " + actor + " is gone", GameCanvas.actorSlot[actor] < 0);
    }

    /** Continue, back to the main menu (in-game menu, settings, quit twice), new game over the save: cancel (right soft) keeps it, confirm (tap on the left button) clears it. */
    @Test public void b_newGameOverSave() throws Exception {
        TestGame t = TestGame.mainMenu();
        t.key(TestGame.FIRE);
        untilMap(t, 0); // a3 saved on entering map 0
        assertEquals(1, QuestList.questState[0]);
        // In-game menu, settings, then quit confirmed twice reach the main menu (scene 2).
        t.key(TestGame.RIGHT_SOFT).key(TestGame.UP).key(TestGame.FIRE).key(TestGame.DOWN).key(TestGame.FIRE).key(TestGame.FIRE);
        assertEquals(2, GameCanvas.sceneId);
        t.frames(3).key(TestGame.FIRE).frames(10);
        t.key(TestGame.UP).key(TestGame.FIRE);
        assertTrue(GameCanvas.confirmDelete);
        t.key(TestGame.RIGHT_SOFT);
        assertFalse(GameCanvas.confirmDelete);
        assertEquals(2, GameCanvas.sceneId);
        t.key(TestGame.DOWN);
        assertEquals("the menu takes keys again", 1, GameCanvas.selectedIndex);
        t.key(TestGame.UP).key(TestGame.FIRE);
        assertTrue(GameCanvas.confirmDelete);
        // (20, 150) is on the dialog's left button, which confirms clearing the save.
        t.tap(20, 150);
        untilMap(t, 0);
        MessageBox p = GameCanvas.player;
        assertEquals(240, p.posX >> 8);
        assertEquals(100, p.vars[14]);
        assertEquals(0, p.items.size());
        assertEquals(0, QuestList.flags[3]);
        assertEquals(0, QuestList.questState[0]);
        t.walk(TestGame.DOWN, 10);
        assertTrue("the coin is back", GameCanvas.actorSlot[3] >= 0);
        // The new game saves again on entering map 0.
        assertTrue(Analytics.load("EVIL_HUNTER2_GAME", 1));
        assertEquals("the new game's save", 0, GameCanvas.mapId);
    }
}
