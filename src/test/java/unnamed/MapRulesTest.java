/*
 * Starts a new game before each test and stops it after, then checks map rules against the live
 * game state: the hero's collision boxes against walls, the map edge and an NPC, script condition
 * rows run to their end, a chest built after its id is recorded, and a quest's accept, complete
 * and abandon cycle. Script tests hand a table of command rows to the screen's script runner and
 * poll until it stops, so each assertion sees the finished script.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the map jobs rest on, in a running new game: collision, script conditions, a chest
 * already opened, quest completion.
 */
public class MapRulesTest {
    private MIDlet midlet;
    private GameScreen screen;

    @Before
    public void setUp() throws Exception {
        midlet = Harness.newGame();
        screen = GameView.instance.gameScreen;
    }

    @After
    public void tearDown() throws Exception {
        // setUp can fail before a game exists, so resetAll runs only when the view, its screen and
        // the party are there, while the MIDlet is stopped in every case.
        if (GameView.instance != null && GameView.instance.gameScreen != null && GameData.party != null) {
            GameData.resetAll();
        }
        Harness.stop(midlet);
    }

    @Test
    public void collisionWallsTheMapEdgeAndNpcsBlockOpenFloorAndTheHeroHimselfDoNot() {
        Actor hero = GameData.party[0];
        // town: wall border one tile (16 px) wide, elder at (240,160)
        assertTrue(hero.isBlocked(new short[] {4, 300, 16, 8}, null));
        assertTrue(hero.isBlocked(new short[] {-10, 300, 16, 8}, null));
        assertTrue(hero.isBlocked(new short[] {470, 470, 16, 8}, null));
        // A 16 by 8 box at (232,156) reaches x 248 and y 164, so it overlaps the elder at
        // (240,160).
        assertTrue(hero.isBlocked(new short[] {232, 156, 16, 8}, null));
        assertFalse(hero.isBlocked(new short[] {300, 300, 16, 8}, null));
        // The hero's own frame bounds must not count as an obstacle to the hero.
        assertFalse(hero.isBlocked(hero.getFrameBounds(1), null));
        // outside the tile grid counts as wall, also left of 0 (not rounded into column 0)
        assertTrue(screen.tileLayer.hitsTile(new short[] {-3, 300, 2, 2}));
        assertFalse(screen.tileLayer.hitsTile(new short[] {16, 300, 2, 2}));
        // the east gate is open
        assertFalse(screen.tileLayer.hitsTile(new short[] {464, 240, 16, 8}));
    }

    /** Runs a script the way the map starts one and waits until it has ended. */
    private void run(String[][] lines) throws Exception {
        final ObjectData call = new ObjectData();
        call.table = lines;
        // Holding the GameView instance's monitor keeps the start from interleaving with other
        // code synchronized on that object.
        synchronized (GameView.instance) {
            screen.script.startEvent(call);
        }
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return !screen.script.running; }
        });
    }

    @Test
    public void scriptConditionsChooseTheirBlockAndInlineCommand() throws Exception {
        // team.txt: items 2 and 3 once each, item 1 none, 200 silver
        run(new String[][] {
            {"有道具", "1"}, {"{"}, {"获取道具", "2", "100"}, {"}"},
            {"无道具", "1"}, {"{"}, {"获取道具", "2", "10"}, {"}"},
            {"金钱", "大于", "100", "获取道具", "3", "1"},
            {"金钱", "小于", "100", "获取道具", "3", "20"},
            {"已发生", "999"}, {"{"}, {"获取道具", "4", "1"}, {"}"},
            {"完成事件", "999"},
            {"已发生", "999"}, {"{"}, {"获取道具", "1", "1"}, {"}"},
        });
        // Traced: item 1 is absent, so the first block is skipped and the second adds 10 to the
        // single item 2, giving 11; 200 silver passes only the greater-than row, taking item 3
        // from 1 to 2; event 999 is tested before and after it is completed, so only the later
        // block runs.
        assertEquals(11, ConsumableCatalog.countItem(2));
        assertEquals(2, ConsumableCatalog.countItem(3));
        assertEquals(0, ConsumableCatalog.countItem(4));
        assertEquals(1, ConsumableCatalog.countItem(1));
    }

    @Test
    public void aChoiceInTheDialogueBoxIsWhatTheScriptTestsAfterward() throws Exception {
        final ObjectData call = new ObjectData();
        call.table = new String[][] {
            {"选择", "是", "否"},
            {"选择了", "否", "获取道具", "4", "1"},
            {"选择了", "是", "获取道具", "2", "10"},
        };
        synchronized (GameView.instance) {
            screen.script.startEvent(call);
        }
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen.dialogOpen && screen.dialog != null && screen.dialog.active; }
        });
        // DOWN moves to the second option and OK confirms it, so only its row runs, giving one
        // item 4 while item 2 keeps its starting 1.
        Harness.press(midlet, Harness.DOWN);
        Harness.press(midlet, Harness.OK);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return !screen.script.running; }
        });
        assertEquals(1, ConsumableCatalog.countItem(4));
        assertEquals(1, ConsumableCatalog.countItem(2));
    }

    @Test
    public void aChestAlreadyOpenedIsBuiltOpenAndEmpty() {
        ItemChest fresh = new ItemChest(1);
        assertEquals(0, fresh.openState);
        assertEquals(50, fresh.silver);
        assertEquals(1, fresh.items.length);
        // Recording chest id 1 in statusIds is what makes the next construction build it opened.
        GameData.statusIds = ResourceUtils.appendShort(GameData.statusIds, 1);
        ItemChest opened = new ItemChest(1);
        assertEquals(1, opened.openState);
        assertEquals(0, opened.silver);
        assertNull(opened.items);
    }

    @Test
    public void aQuestCompletesWhenItsItemsAreHeldAndRemovingItPaysOnce() {
        // task.txt quest 1: two herbs (condition 2,1,2), reward 100 silver (2,100)
        Quest.accept(1);
        Quest quest = GameData.events[Quest.findIndexById(GameData.events, 1)];
        assertEquals(1, quest.state);
        ConsumableCatalog.addItem(1, 1);
        assertFalse(quest.meetsRequirements());
        assertFalse(Quest.canSubmit(1));
        ConsumableCatalog.addItem(1, 1);
        assertTrue(quest.meetsRequirements());
        assertTrue(Quest.canSubmit(1));
        Quest.complete(1);
        assertEquals(2, quest.state);
        int money = GameData.money;
        // Abandoning a completed quest pays its reward and removes it; the second abandon finds no
        // entry and pays nothing.
        Quest.abandon(1);
        assertEquals(money + 100, GameData.money);
        assertTrue(Quest.findIndexById(GameData.events, 1) < 0);
        Quest.abandon(1);
        assertEquals(money + 100, GameData.money);
    }
}
