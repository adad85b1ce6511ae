/*
 * Drives the in-game menu through the emulator with simulated key presses, one test per menu job,
 * and then checks the static state left in GameMenuPanel, GameData, GameView and the screen. Each
 * test calls startOnMap first, which starts a new game and polls until the town map takes keys.
 * The press helper waits out any toast before each key, because a toast drops keys. Helpers reach
 * the top menu with the left soft key plus RIGHT steps, or the system list with the right soft key
 * plus DOWN steps until the label matches. Private fields of RichText and MessageDialog are read
 * by reflection, and tearDown resets the static game data so the next test starts fresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/**
 * The in-game menu: GameMenuPanel with KeyHandler's keys, opened from the town map by the keys a
 * user presses (left soft key top menu, right soft key system menu, '1' quest log, '3' bag).
 */
public class MenuJobsTest {
    /**
     * Key codes are the ASCII values of '*', '#', '1' and '3'.
     */
    private static final int STAR = 42, HASH = 35, KEY1 = 49, KEY3 = 51;
    private MIDlet midlet;

    @After
    public void tearDown() throws Exception {
        Harness.stop(midlet);
        clearGame();
    }

    /** What "return to title" clears, so that a test starts as a fresh process would. */
    private static void clearGame() {
        // resetAll runs only when party slot 0 exists, so a test that failed before any game
        // started leaves nothing to reset and does not touch a null party.
        if (GameData.party != null && GameData.party.length > 0 && GameData.party[0] != null) {
            GameData.resetAll();
        }
    }

    // ---- one test a job ----

    @Test
    public void mapKeysOpenTheirPagesAndRightSoftKeyCloses() throws Exception {
        startOnMap();
        // Each pair is {key pressed on the map, expected GameMenuPanel.mode}: left soft key gives
        // 1, right soft key 8, '1' gives 7 and '3' gives 5. Every page is closed again with the
        // right soft key, so each pass also checks that subState is back to 0 and menuView is
        // released before the next key.
        int[][] keyAndPage = {{Harness.SOFT_LEFT, 1}, {Harness.SOFT_RIGHT, 8}, {KEY1, 7}, {KEY3, 5}};
        for (int i = 0; i < keyAndPage.length; i++) {
            press(keyAndPage[i][0]);
            assertEquals(1, screen().subState);
            assertEquals(keyAndPage[i][1], GameMenuPanel.mode);
            assertTrue(screen().menuView.ready);
            press(Harness.SOFT_RIGHT);
            assertEquals("page " + keyAndPage[i][1] + " closes to the map", 0, screen().subState);
            assertNull(screen().menuView);
        }
    }

    @Test
    public void roleStatusShowsEachMemberSwitchedWithStarAndHash() throws Exception {
        startOnMap();
        // Talking to NPC 2 is what makes this party two members long, as the roles length asserted
        // below requires.
        talkTo(2);
        openTopMenuItem(0);
        assertEquals(2, GameMenuPanel.mode);
        assertEquals(2, GameMenuPanel.roles.length);
        assertSame(GameData.party[0], GameMenuPanel.roles[GameMenuPanel.roleIndex]);
        // '#' steps forward to the member with roleId 2, '*' steps back to roleId 1, and the right
        // soft key then leaves status for the top menu (mode 1), not the map.
        press(HASH);
        assertEquals(2, GameMenuPanel.roles[GameMenuPanel.roleIndex].roleId);
        press(STAR);
        assertEquals(1, GameMenuPanel.roles[GameMenuPanel.roleIndex].roleId);
        press(Harness.SOFT_RIGHT);
        assertEquals(1, GameMenuPanel.mode);
    }

    @Test
    public void equipmentTakenOffAndPutOnChangesTheStats() throws Exception {
        startOnMap();
        Actor hero = GameData.party[0];
        int attack = hero.getAttack();
        openTopMenuItem(1);
        assertEquals(3, GameMenuPanel.subMode);
        // Taking off slot 0 must lower attack by exactly 8 and move the piece into equipBags[0].
        // Putting the same piece back on must restore the starting attack.
        press(Harness.OK);                       // popup: 换装 / 脱下
        press(Harness.DOWN);
        press(Harness.OK);                       // 脱下
        assertNull(hero.equipment[0]);
        assertEquals(attack - 8, hero.getAttack());
        assertEquals(1, GameData.equipBags[0].length);
        // With the slot now empty, OK opens the bag's list for that slot directly, which is
        // subMode 4.
        press(Harness.OK);                       // empty slot: the bag's list for it
        assertEquals(4, GameMenuPanel.subMode);
        press(Harness.OK);                       // popup: 穿上 / 信息 / 出售
        press(Harness.OK);                       // 穿上
        assertEquals(1, hero.equipment[0].itemId);
        assertEquals(attack, hero.getAttack());
    }

    @Test
    public void skillListShowsLevelsAndOkUpgradesTheSelectedSkill() throws Exception {
        startOnMap();
        openTopMenuItem(2);
        assertEquals(3, GameMenuPanel.mode);
        Skill skill = screen().menuView.learnedSkills.getSelectedSkill();
        assertEquals(1, skill.skillId);
        int level = skill.level;
        // The detail's first digit row is the attack at this level, as the one-based cells that
        // RichText draws: 39 is {4, 10}.
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameMenuPanel.textView != null; }
        });
        // The attack digits are checked in RichText's private parallel arrays. itemTypes gives
        // each row's kind, and itemRows gives that row's cells.
        Field rows = RichText.class.getDeclaredField("itemRows");
        Field types = RichText.class.getDeclaredField("itemTypes");
        rows.setAccessible(true);
        types.setAccessible(true);
        int row = 0;
        // This finds the first row of type 7. If no row has that type, the index runs past the
        // array and the test ends with an exception instead of a failed assertion.
        while (((byte[]) types.get(GameMenuPanel.textView))[row] != 7) {
            row++;
        }
        int[] attackRow = ((int[][]) rows.get(GameMenuPanel.textView))[row];
        String attack = String.valueOf(Skill.calcPower(GameData.party[0], (short) 1, (byte) level, (byte) 1));
        // The row is five leading cells followed by one cell per digit, each cell holding the
        // digit plus one. For an attack of 123 the row has 8 cells, and cells 5 to 7 hold 2, 3 and
        // 4.
        assertEquals(attack.length() + 5, attackRow.length);
        for (int i = 0; i < attack.length(); i++) {
            assertEquals(attack.charAt(i) - '0' + 1, attackRow[5 + i]);
        }
        // OK on the selected skill raises its level by exactly one and shows the success dialog.
        press(Harness.OK);
        assertEquals(level + 1, skill.level);
        assertTrue(dialogText().startsWith("升级或学习成功"));
    }

    @Test
    public void artifactIsBoughtAndHeldByARoleWhoseAttackRises() throws Exception {
        startOnMap();
        Actor hero = GameData.party[0];
        int attack = hero.getAttack();
        int money = GameData.money;
        openTopMenuItem(4);
        assertEquals(10, GameMenuPanel.mode);
        // The artifact page opens on the first instance, which is why instances[0] is checked
        // after buying.
        assertEquals("玄铁令", Artifact.instances[screen().menuView.godWeaponIndex].name);
        press(Harness.OK);                       // not owned: buy it for silver?
        press(Harness.OK);                       // yes
        assertTrue(Artifact.instances[0].owned);
        // Buying costs 100 of GameData.money. After that, OK on the owned artifact opens the role
        // picker (subMode 19), and picking the first role sets kind to the hero's roleId and adds
        // 5 attack.
        assertEquals(money - 100, GameData.money);
        waitForNoMessage();
        press(Harness.OK);                       // owned and free: pick a role
        assertEquals(19, GameMenuPanel.subMode);
        press(Harness.OK);
        assertEquals(hero.roleId, Artifact.instances[0].kind);
        assertEquals(attack + 5, hero.getAttack());
    }

    @Test
    public void questLogListsTheAcceptedQuestAndItsProgress() throws Exception {
        startOnMap();
        // Talking to NPC 10 accepts the quest that the log below must list as its only entry.
        talkTo(10);
        press(KEY1);
        assertEquals(7, GameMenuPanel.mode);
        assertEquals(1, screen().menuView.skillList.size());
        assertEquals("寻找草药", screen().menuView.skillList.label());
        press(Harness.OK);
        assertEquals(24, GameMenuPanel.subMode);
        // The detail page (description, state, rewards) is laid out by the next paint.
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameMenuPanel.textView != null; }
        });
        // The first right soft key leaves the detail page and the second leaves the log, so
        // subState returns to 0 (the map).
        press(Harness.SOFT_RIGHT);
        press(Harness.SOFT_RIGHT);
        assertEquals(0, screen().subState);
    }

    @Test
    public void giftRewardsListTheTiersAndRefuseWhatWasNotReached() throws Exception {
        startOnMap();
        openSystemItem("礼包奖励");
        assertEquals(7, screen().subState);
        assertNotNull(screen().giftPanel);
        // The first OK opens the tier and the second tries to claim it, which must be refused with
        // the dialog below.
        press(Harness.OK);                       // the tier's details
        press(Harness.OK);                       // claim
        assertTrue(dialogText().startsWith("抱歉！您的消费未达到该奖励"));
        closeDialog();
        // Two right soft keys go from the tier detail back to the gift list and then to the system
        // menu (subState 1, subMode 12).
        press(Harness.SOFT_RIGHT);
        press(Harness.SOFT_RIGHT);
        assertEquals(1, screen().subState);
        assertEquals(12, GameMenuPanel.subMode);
    }

    @Test
    public void saveWritesTheRecordAndTheMenuTakesKeysAgain() throws Exception {
        startOnMap();
        openSystemItem("储存记录");
        assertEquals(15, GameMenuPanel.subMode);
        press(Harness.OK);
        // Writing the record ends in a dialog that appears only after the key, so the test polls
        // for it rather than checking at once.
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameView.instance.dialogShowing; }
        });
        assertEquals("存储完成，已保存到第 1 个记录，谢谢支持！", dialogText());
        assertNull(screen().menuView.upgradeInfo);
        // loadRecords re-reads the summaries from storage, so slot 0 being non-null proves the
        // record was actually written.
        GameData.loadRecords();
        assertNotNull(GameData.recordSummaries[0]);
        closeDialog();
        press(Harness.SOFT_RIGHT);
        assertEquals(12, GameMenuPanel.subMode);
    }

    @Test
    public void loadRestoresTheSavedGame() throws Exception {
        startOnMap();
        int money = GameData.money;
        // Slot 0 is written with the current money, and the money is then raised by 777. After the
        // load, the saved amount must be back and GameScreen must be a new instance.
        GameData.writeRecord(0);
        GameData.money = money + 777;
        openSystemItem("读取记录");
        assertEquals(16, GameMenuPanel.subMode);
        final GameScreen before = screen();
        press(Harness.OK);
        waitForMap();
        assertTrue(screen() != before);
        assertEquals(money, GameData.money);
    }

    @Test
    public void settingsChangeTheVolume() throws Exception {
        startOnMap();
        openSystemItem("游戏设置");
        assertEquals(13, GameMenuPanel.subMode);
        int volume = GameConfig.volume;
        // LEFT lowers the volume by 10 and RIGHT raises it by 10, so the pair must end on the
        // starting value.
        press(Harness.LEFT);
        assertEquals(volume - 10, GameConfig.volume);
        press(Harness.RIGHT);
        assertEquals(volume, GameConfig.volume);
        press(Harness.SOFT_RIGHT);
        assertEquals(12, GameMenuPanel.subMode);
    }

    @Test
    public void helpListsTopicsAndShowsTheirText() throws Exception {
        startOnMap();
        openSystemItem("游戏帮助");
        assertEquals(14, GameMenuPanel.subMode);
        assertEquals("操作说明", GameMenuPanel.helpList.label());
        // OK on the first topic opens its text (subMode 17), whose box is laid out by a later
        // paint, hence the wait. Two right soft keys then go back through the topic list to the
        // system menu.
        press(Harness.OK);
        assertEquals(17, GameMenuPanel.subMode);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().menuView.helpBox != null; }
        });
        press(Harness.SOFT_RIGHT);
        press(Harness.SOFT_RIGHT);
        assertEquals(12, GameMenuPanel.subMode);
    }

    @Test
    public void returnToTitleAsksThenShowsTheMainMenu() throws Exception {
        startOnMap();
        openSystemItem("返回标题");
        assertTrue(dialogText().startsWith("确定返回到标题"));
        // Confirming drops the game screen and puts GameView in state 3; the title menu reaches
        // its own state 3 only later, so that is polled.
        press(Harness.OK);
        assertEquals(3, GameView.state);
        assertNull(GameView.instance.gameScreen);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameView.instance.optionsScreen.state == 3; }
        });
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void equipmentWhoseRequirementIsNotMetIsRefused() throws Exception {
        startOnMap();
        // This adds item 7 to the equipment bag. It becomes the first entry the slot's list
        // offers, as asserted below.
        GameData.addEquip(7, -1);                // 铁剑 needs level 2; the hero is level 1
        Actor hero = GameData.party[0];
        int attack = hero.getAttack();
        openTopMenuItem(1);
        press(Harness.OK);                       // popup: 换装 / 脱下
        press(Harness.OK);                       // 换装: the list
        assertEquals(4, GameMenuPanel.subMode);
        assertEquals(7, screen().menuView.equipList[0].getCurrentEquip().itemId);
        press(Harness.OK);                       // popup: 替换 ...
        press(Harness.OK);
        assertEquals("抱歉，穿戴条件不够", dialogText());
        assertEquals(1, hero.equipment[0].itemId);
        assertEquals(attack, hero.getAttack());
        // From the bag the same piece is refused too.
        closeDialog();
        // This presses the right soft key up to five times, backing out of the nested pages until
        // subState reaches 0, because '3' opens the bag only from the map.
        for (int i = 0; i < 5 && screen().subState != 0; i++) {
            press(Harness.SOFT_RIGHT);
        }
        press(KEY3);
        press(Harness.RIGHT);                    // equipment tab
        press(Harness.OK);
        press(Harness.OK);                       // popup: 装备 / 出售
        press(Harness.OK);                       // 装备: pick the member
        // subMode 10 is the member picker for equipping from the bag. Choosing the hero must be
        // refused the same way, with slot 0 still holding item 1.
        assertEquals(10, GameMenuPanel.subMode);
        press(Harness.OK);
        assertEquals("抱歉，穿戴条件不够", dialogText());
        assertEquals(1, hero.equipment[0].itemId);
    }

    @Test
    public void skillPageOpenedByAnEventEndsTheEventsKeyWaitOnTheRightSoftKey() throws Exception {
        startOnMap();
        final ObjectData call = new ObjectData();
        // The event table has two rows: one opens menu page 3 and one starts a teaching step that
        // waits for the right soft key.
        call.table = new String[][] {{"进界面", "3"}, {"教学", "右软键", "按右软键"}};
        synchronized (GameView.instance) {
            // The event is started while holding GameView.instance's monitor, the same object the
            // view's own code uses as its lock.
            screen().script.startEvent(call);
        }
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().script.teaching && screen().menuView != null && screen().menuView.ready; }
        });
        assertEquals(3, GameMenuPanel.mode);
        // The right soft key must close the skill page and also end the event's wait (teaching
        // false), after which the map becomes idle again.
        press(Harness.SOFT_RIGHT);
        assertNull(screen().menuView);
        assertFalse(screen().script.teaching);
        waitForMap();
    }

    @Test
    public void lastItemUsedLeavesTheBagAndARefusedItemIsKept() throws Exception {
        startOnMap();
        // This gives two herbs (item 1), and HP (baseStats[3]) is set to 10 so that a heal shows
        // up. 10 plus the heal ends at 60.
        ConsumableCatalog.addItem(1, 2);
        Actor hero = GameData.party[0];
        hero.baseStats[3] = 10;
        press(KEY3);
        assertEquals(5, GameMenuPanel.mode);
        press(Harness.OK);                       // into the item tab
        // The revive pill on a living member is refused and stays in the bag.
        selectUsable(3);
        press(Harness.OK);
        press(Harness.OK);
        press(Harness.OK);
        assertEquals("抱歉，活人不可用该道具", dialogText());
        assertEquals(1, ConsumableCatalog.countItem(3));
        assertEquals(10, hero.baseStats[3]);
        closeDialog();
        press(Harness.SOFT_RIGHT);
        assertEquals(8, GameMenuPanel.subMode);  // back on the list
        // A herb heals the member picked and lowers the count.
        int listed = screen().menuView.usableItemList.size();
        selectUsable(1);
        press(Harness.OK);                       // popup: 使用 / 出售
        press(Harness.OK);                       // 使用: pick the member
        assertEquals(11, GameMenuPanel.subMode);
        press(Harness.OK);
        assertEquals(60, hero.baseStats[3]);
        assertEquals(1, ConsumableCatalog.countItem(1));
        // The last herb is used up: it leaves the bag and the list.
        hero.baseStats[3] = 10;
        selectUsable(1);
        press(Harness.OK);
        press(Harness.OK);
        press(Harness.OK);
        assertEquals(60, hero.baseStats[3]);
        assertEquals(0, ConsumableCatalog.countItem(1));
        assertEquals(listed - 1, screen().menuView.usableItemList.size());
    }

    @Test
    public void saveWrittenFromTheMenuIsRestoredByContinueFromItsSlot() throws Exception {
        startOnMap();
        talkTo(2);
        talkTo(10);
        Actor hero = GameData.party[0];
        // Distinct values for HP, money, position, artifact and event state are set before saving,
        // so the restore can be checked field by field.
        hero.baseStats[3] = 33;
        int x = hero.posX, y = hero.posY;
        GameData.money = 1234;
        Artifact.instances[0].owned = true;
        Artifact.instances[0].kind = (byte) hero.roleId;
        openSystemItem("储存记录");
        press(Harness.DOWN);                     // the second slot needs the extra-slot feature
        press(Harness.OK);
        // Without ShopScreen.feature20Unlocked, OK on the second slot opens the offer (subState 6)
        // and writes nothing, so slot 1's summary is still null.
        assertEquals(6, screen().subState);       // the offer, nothing written
        assertNull(readSummary(1));
        press(Harness.SOFT_RIGHT);
        assertEquals(1, screen().subState);
        // The flag is set directly instead of buying. The same OK then writes slot 2 from the
        // system menu (subState 1).
        ShopScreen.feature20Unlocked = true;     // as buying the offer does
        press(Harness.OK);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameView.instance.dialogShowing; }
        });
        closeDialog();
        // Back to the title, then "continue" on the second record.
        press(Harness.SOFT_RIGHT);
        downTo("返回标题");
        press(Harness.OK);
        press(Harness.OK);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameView.instance.optionsScreen.state == 3; }
        });
        // On the title menu, DOWN plus OK opens the record list (state 10). Slot 0 was never
        // written in this test, and a second DOWN picks the record just saved.
        press(Harness.DOWN);
        press(Harness.OK);
        assertEquals(10, GameView.instance.optionsScreen.state);
        assertNull(GameData.recordSummaries[0]);
        press(Harness.DOWN);
        press(Harness.OK);
        waitForMap();
        assertEquals(2, GameData.party.length);
        assertEquals(2, GameData.party[1].roleId);
        assertEquals(x, GameData.party[0].posX);
        assertEquals(y, GameData.party[0].posY);
        assertEquals(33, GameData.party[0].baseStats[3]);
        assertEquals(1234, GameData.money);
        assertEquals(1, ConsumableCatalog.countItem(1));
        assertEquals(1, GameData.events.length);
        assertEquals(1, GameData.events[0].state);
        assertTrue(Artifact.instances[0].owned);
        assertEquals(GameData.party[0].roleId, Artifact.instances[0].kind);
        assertEquals(1, GameData.party[0].equipment[0].itemId);
    }

    // ---- helpers ----

    private static GameScreen screen() {
        return GameView.instance.gameScreen;
    }

    private void press(int key) throws Exception {
        // Every key waits first for any toast to clear, because keys pressed while it shows are
        // dropped.
        waitForNoMessage();
        Harness.press(midlet, key);
    }

    /** A toast on screen drops every key until it is gone. */
    private static void waitForNoMessage() throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return !GameView.instance.textVisible; }
        });
    }

    /** OK on the dialog once it has been laid out (a dialog takes keys only after its first paint). */
    private void closeDialog() throws Exception {
        // A dialog ignores keys until its first paint, so OK is repeated every 60 ms for up to 5
        // s, and the test fails if the dialog is still up after that.
        long end = System.currentTimeMillis() + 5000;
        while (GameView.instance.dialogShowing && System.currentTimeMillis() < end) {
            Thread.sleep(60);
            Harness.press(midlet, Harness.OK);
        }
        assertFalse(GameView.instance.dialogShowing);
    }

    private static String dialogText() throws Exception {
        // The dialog's private message field is read only after asserting that a dialog is
        // showing.
        assertTrue("a dialog is showing", GameView.instance.dialogShowing);
        Field message = MessageDialog.class.getDeclaredField("message");
        message.setAccessible(true);
        return (String) message.get(GameView.instance.dialog);
    }

    private static String[] readSummary(int slot) {
        // Summaries are reloaded before each read, so the result reflects what storage holds now.
        GameData.loadRecords();
        return GameData.recordSummaries[slot];
    }

    private void startOnMap() throws Exception {
        midlet = Harness.newGame();
        waitForMap();
    }

    /** Waits until the map takes keys: no loading, script, dialog, message or transition running. */
    private static void waitForMap() throws Exception {
        // This polls every 20 ms for up to 20 s. busy names the first condition that still blocks
        // the map, for the failure message. Note that a null transition counts as busy, just like
        // a running one.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            GameScreen s = screen();
            String busy = s == null || s.mode != 2 || s.subState != 0 ? "screen"
                    : s.script == null || s.script.paused ? "script"
                    : GameView.instance.dialogShowing || s.dialogOpen ? "dialog"
                    : GameView.instance.textVisible ? "message"
                    : s.transition == null || s.transition.isRunning() ? "transition" : null;
            if (busy == null) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the map is still busy: " + busy);
            }
            Thread.sleep(20);
        }
    }

    /** Puts the hero on an NPC of the town, talks to it and clicks through its script. */
    private void talkTo(int roleId) throws Exception {
        // The hero is moved onto the NPC's coordinates, and the OK is sent only once the screen
        // reports that NPC as nearbyActor.
        final Actor npc = screen().findSpriteById((short) roleId);
        GameData.party[0].posX = npc.posX;
        GameData.party[0].posY = npc.posY;
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().nearbyActor == npc; }
        });
        // Keys here go straight to Harness.press without waiting out toasts, and OK is pressed
        // only while a talk box or dialog is open, for up to 20 s, until the script is no longer
        // paused.
        Harness.press(midlet, Harness.OK);
        long end = System.currentTimeMillis() + 20000;
        while ((screen().script.paused || GameView.instance.dialogShowing) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // OK only on a talk box or dialog that has been on screen a while, as a reader does.
            if (screen().dialogOpen || GameView.instance.dialogShowing) {
                Harness.press(midlet, Harness.OK);
            }
        }
        waitForMap();
    }

    /** Left soft key, then right along the icons to item n (0 status ... 6 system) and OK. */
    private void openTopMenuItem(int n) throws Exception {
        press(Harness.SOFT_LEFT);
        // n counts RIGHT steps from the first icon; the tests use 0 status, 1 equipment, 2 skills
        // and 4 artifacts.
        for (int i = 0; i < n; i++) {
            press(Harness.RIGHT);
        }
        press(Harness.OK);
    }

    /** Right soft key, then down the system list to the label and OK. */
    private void openSystemItem(String label) throws Exception {
        press(Harness.SOFT_RIGHT);
        downTo(label);
        press(Harness.OK);
    }

    private void downTo(String label) throws Exception {
        // The system list is read through GameMenuPanel.helpList. This takes up to ten DOWN steps
        // and asserts the label was reached.
        for (int i = 0; i < 10 && !label.equals(GameMenuPanel.helpList.label()); i++) {
            press(Harness.DOWN);
        }
        assertEquals(label, GameMenuPanel.helpList.label());
    }

    /** Moves along the bag's item list to the item. */
    private void selectUsable(int itemId) throws Exception {
        // This takes up to ten RIGHT steps through the bag's list until the selected item has the
        // wanted id, and asserts that it was found.
        for (int i = 0; i < 10 && screen().menuView.usableItemList.getCurrentItem().itemId != itemId; i++) {
            press(Harness.RIGHT);
        }
        assertEquals(itemId, screen().menuView.usableItemList.getCurrentItem().itemId);
    }
}
