/*
 * Drives the game through talking, the elder's choice, the story script, map changes and
 * map-object triggers, checking scenes, stored results and player values after each step. toChoice
 * brings a new game to the choice scene (18), and accept plays the script on from there, so the
 * tests share this starting point. accept records each scene change as a string like "15 16 4 ",
 * which tests compare in full, and leaves its count of region frames in the static regionFrames.
 * Positions are read with >> 8, giving whole pixels.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Talking, choices, the story script and map changes, and the CoinItem triggers. */
@RunWith(MidletRunner.class)
public class StoryTest {
    /** Walks to the elder, talks, pages the two-page dialog and reaches the choice (scene 18). */
    static TestGame toChoice() throws Exception {
        TestGame t = TestGame.newGame();
        t.walk(TestGame.LEFT, 10).walk(TestGame.UP, 18).key(TestGame.FIRE);
        // The dialog scene (15) must open within five frames of the fire key, and the actor spoken
        // to must be the object found with id 1.
        assertTrue(t.until(15, 5));
        assertSame(GameObject.findObject(1, false), GameCanvas.dialogActor);
        assertNotNull(GameCanvas.portrait);
        t.frames(8).key(TestGame.FIRE);
        // After the first page the dialog is still open, so the second fire is what leads to the
        // choice.
        assertEquals(15, GameCanvas.sceneId);
        t.key(TestGame.FIRE);
        assertTrue(t.until(18, 5));
        return t.frames(8);
    }

    /** Frames the last accept spent in the region sequence (scene 19). */
    static int regionFrames;

    /** Accepts and plays the script on, recording the scenes it passes, until it has ended. */
    static String accept(TestGame t, boolean skipRegion) {
        // regionFrames is static and shared across tests, so it is reset on each call.
        regionFrames = 0;
        t.key(TestGame.FIRE);
        StringBuffer scenes = new StringBuffer();
        // Stops once play (scene 4) is back with no current quest step, or after 600 frames if the
        // script never ends.
        for (int i = 0; i < 600 && (GameCanvas.sceneId != 4 || QuestList.currentStep != null); i++) {
            int scene = GameCanvas.sceneId;
            // Counted before the step, so a frame that leaves scene 19 still counts.
            regionFrames += scene == 19 ? 1 : 0;
            // In dialog every tenth pass presses fire to page on; in the region sequence, with
            // skipRegion, each pass presses the left soft key.
            if (scene == 15 && i % 10 == 9 || scene == 19 && skipRegion) {
                t.key(scene == 15 ? TestGame.FIRE : TestGame.LEFT_SOFT);
            } else {
                t.frame();
            }
            // Only changes are appended, so a scene held for many frames shows once.
            if (scene != GameCanvas.sceneId) {
                scenes.append(GameCanvas.sceneId).append(' ');
            }
        }
        return scenes.toString();
    }

    @Test
    public void talkingPagesTheDialogAndARefusalStoresItsRow() throws Exception {
        TestGame t = toChoice();
        t.key(TestGame.DOWN).key(TestGame.FIRE);
        // DOWN then FIRE picks the second row, stored as 1.
        assertEquals(1, ObjectTable.choiceResults[0]);
        assertTrue(t.until(15, 5));
        t.frames(8).key(TestGame.FIRE);
        assertTrue(t.until(4, 5));
        assertTrue(t.until(16, 20));
        // The elder ends at pixel row 236 once the refusal's script has run in scene 16.
        assertEquals(236, GameObject.findObject(1, false).posY >> 8);
        assertTrue(t.until(4, 5));
        assertNull(QuestList.currentStep);
        assertEquals(0, QuestList.flags[0]);
        assertEquals(0, QuestList.getActiveIds().length);
    }

    @Test
    public void acceptingPansPlaysTheRegionAndCutsceneStartsTheQuestAndTheCountdown() throws Exception {
        TestGame t = toChoice();
        assertEquals("15 16 17 16 19 16 25 16 4 16 4 ", accept(t, false));
        assertEquals(0, ObjectTable.choiceResults[0]);
        // Without skipping, the region sequence lasts one frame more than its entry in
        // regionTicksTable.
        assertEquals(ObjectTable.regionTicksTable[0] + 1, regionFrames);
        assertEquals(1, QuestList.flags[0]);
        assertArrayEquals(new int[] {0}, QuestList.getActiveIds());
        assertTrue(GameCanvas.showTimer);
        // Shortening the countdown to 100 ms makes scene 23 arrive within five frames.
        GameCanvas.timerMillis = 100;
        assertTrue(t.until(23, 5));
    }

    @Test
    public void theRegionSequenceEndsAtItsTickCountOrAtOnceOnTheLeftSoftKey() throws Exception {
        TestGame t = toChoice();
        assertEquals("15 16 17 16 19 16 25 16 4 16 4 ", accept(t, true));
        // With the left soft key pressed, only two frames count, well short of the tick count.
        assertEquals(2, regionFrames);
        assertEquals(-1, GameCanvas.activeRegion);
        assertEquals(224, GameObject.findObject(1, false).posX >> 8);
    }

    /** Talking to the elder again after accepting is the trial's end: the full version (purchase 7). */
    @Test
    public void talkingAgainAfterAcceptingOffersTheFullVersionAndUnpaidBackLeadsToTheMainMenu() throws Exception {
        TestGame t = toChoice();
        accept(t, true);
        // With the purchase unlocked, the second talk ends in plain play with no store; it is
        // locked again before the next talk so that the store opens at purchase 7.
        MenuScreen.unlocked[7] = true;
        t.key(TestGame.FIRE);
        assertTrue(t.until(15, 5));
        assertFalse(MenuScreen.active);
        t.frames(8).key(TestGame.FIRE);
        assertTrue(t.until(4, 5));
        MenuScreen.unlocked[7] = false;
        t.key(TestGame.FIRE).frame();
        assertTrue(MenuScreen.active);
        assertEquals(7, MenuScreen.selectedIndex);
        assertEquals(16, GameCanvas.sceneId);
        assertEquals(0xCFBEAC, t.rgb(120, 280)); // the store's page
        // Backing out of the store unpaid leads to the main menu.
        t.key(TestGame.RIGHT_SOFT).frame().key(TestGame.FIRE);
        assertFalse(MenuScreen.active);
        assertEquals(2, GameCanvas.sceneId);
    }

    @Test
    public void aMapChangeKeepsTheStatesOfTheActorsLeftBehind() throws Exception {
        TestGame t = TestGame.newGame();
        t.walk(TestGame.DOWN, 19).walk(TestGame.UP, 120);
        // until waits for the loading thread to bring in map 1.
        assertTrue(t.until(4, 500));
        assertEquals(1, GameCanvas.mapId);
        assertEquals(80, GameCanvas.player.posX >> 8);
        t.walk(TestGame.DOWN, 230);
        assertTrue(t.until(4, 500));
        assertEquals(0, GameCanvas.mapId);
        t.walk(TestGame.DOWN, 100);
        // Back on map 0, actor slot 3 stays empty and gold stays at 150: the coin taken on the way
        // out is not restored.
        assertTrue(GameCanvas.actorSlot[3] < 0);
        assertEquals(150, GameCanvas.player.vars[14]);
    }

    @Test
    public void theGateChargesAndLetsThroughAndTheSpecialChargesWhenItemFourArrives() throws Exception {
        TestGame t = TestGame.newGame();
        MessageBox p = GameCanvas.player;
        t.walk(TestGame.LEFT, 40).walk(TestGame.DOWN, 33);
        GameObject special = GameObject.findObject(8, false);
        // The special object waits in phase 1 until item four is added, then moves to phase 3 and
        // charges 70, leaving 80.
        assertEquals(1, special.phase);
        p.addItem(Equipment.create(1, 4));
        t.frames(3);
        assertEquals(80, p.vars[14]);
        assertEquals(3, special.phase);
        t.walk(TestGame.DOWN, 40);
        // Passing the gate takes another 30, from 80 to 50, and the player ends below row 580.
        assertEquals(50, p.vars[14]);
        assertTrue((p.posY >> 8) > 580);
    }

    @Test
    public void theHazardFinesAndHurtsInItsActivePhaseAndTheArenaLockHoldsTheViewUntilTheEnemyDies() throws Exception {
        TestGame t = TestGame.newGame();
        MessageBox p = GameCanvas.player;
        t.walk(TestGame.RIGHT, 60).walk(TestGame.UP, 6);
        GameObject hazard = GameObject.findObject(7, false);
        // Frames until the player's vars[0] falls below vars[1], at most 80.
        for (int i = 0; i < 80 && p.vars[0] == p.vars[1]; i++) {
            t.frame();
        }
        assertEquals(1, hazard.phase);
        assertEquals(95, p.vars[14]);
        assertEquals(95, p.vars[0]);
        t.walk(TestGame.DOWN, 16).walk(TestGame.RIGHT, 110);
        assertTrue(GameState.active);
        GameObject enemy = GameObject.findObject(2, false);
        // One hit point left, so the fight ends quickly.
        enemy.vars[0] = 1;
        WorldTest.fight(t, enemy);
        assertFalse(GameState.active);
    }
}
