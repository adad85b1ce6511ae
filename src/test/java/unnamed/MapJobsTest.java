package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The jobs on the map of a new game (town scene 1, field scene 2), driven by the keys a user
 * presses: walking and the map view, talking, scene changes and the chapter card, chests, quests,
 * sword flight, story activation and the ending.
 */
public class MapJobsTest {
    private MIDlet midlet;

    @After
    public void tearDown() throws Exception {
        // These static fields outlive a test in the same JVM, so each test's changes are undone
        // here.
        PaymentHandler.answerPaid = false;
        ShopScreen.swordFlightLevel = 0;
        ShopScreen.feature24Unlocked = false;
        ShopScreen.itemIds = null;
        GameConfig.mapViewing = false;
        // As "return to title" does: the game's static state goes, so the next test's new game
        // starts afresh.
        if (GameView.instance != null && GameView.instance.gameScreen != null && GameData.party != null) {
            GameData.resetAll();
        }
        // midlet is null when newGame threw; stop() still restores the launcher and the paused
        // flag.
        Harness.stop(midlet);
    }

    private static Actor hero() {
        return GameData.party[0];
    }

    private static GameScreen screen() {
        return GameView.instance.gameScreen;
    }

    private static int cameraX() throws Exception {
        // cameraX is private and held as a Short, so it is read by reflection.
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("cameraX");
        f.setAccessible(true);
        return ((Short) f.get(screen())).intValue();
    }

    /**
     * Holds a key down until the condition holds, and lets it go before the next frame. Frames
     * (paint events) and this check take turns on the event thread, and the check releases the
     * key there through the canvas's own keyReleased: the hero takes no step past the condition.
     */
    private static void holdUntil(MIDlet m, final int keyCode, final Harness.Condition c) throws Exception {
        final Display display = Display.getDisplay(m);
        final boolean[] giveUp = new boolean[1];
        // Pressed from the test thread; the release comes from the check queued below.
        MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(keyCode);
        display.callSerially(new Runnable() {
            public void run() {
                if (c.holds() || giveUp[0]) {
                    GameView.instance.keyReleased(keyCode);
                } else {
                    // The check queues itself again, so it runs once between every two queued
                    // frames until the condition holds.
                    display.callSerially(this);
                }
            }
        });
        try {
            Harness.waitFor(c);
        } finally {
            // Set whether waitFor passed or timed out, so the requeued check releases the key
            // instead of running forever. flush then waits for that release.
            giveUp[0] = true;
            Harness.flush(m);
        }
    }

    /** Holds a key until the hero has moved and then stopped (blocked). */
    private static void walkUntilBlocked(MIDlet m, int keyCode) throws Exception {
        // First wait for any movement, so a slow start is not taken for a block. After that, 200
        // ms without a change counts as stopped.
        final int x0 = hero().posX, y0 = hero().posY;
        DisplayAccess da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        da.keyPressed(keyCode);
        try {
            Harness.waitFor(new Harness.Condition() {
                public boolean holds() { return hero().posX != x0 || hero().posY != y0; }
            });
            int lastX, lastY;
            do {
                lastX = hero().posX;
                lastY = hero().posY;
                Thread.sleep(200);
            } while (hero().posX != lastX || hero().posY != lastY);
        } finally {
            // Released in finally, so a timeout does not leave the key held for the next test.
            da.keyReleased(keyCode);
            Harness.flush(m);
        }
    }

    private static void waitNoToast() throws Exception {
        Harness.waitFor(new Harness.Condition() {
            // Keys are dropped while a toast shows, so presses wait until it has gone.
            public boolean holds() { return !GameView.instance.textVisible; }
        });
    }

    /** Presses OK until the map is free again: no script, no dialogue box, no message. */
    private static void okUntilScriptEnds(MIDlet m) throws Exception {
        // At most 40 presses. The 80 ms pause lets the script start its next line before the loop
        // checks again.
        for (int i = 0; i < 40 && (screen().script.running || GameView.instance.dialogShowing); i++) {
            waitNoToast();
            Harness.press(m, Harness.OK);
            Thread.sleep(80);
        }
        assertFalse(screen().script.running);
    }

    /** Up from the start to just below the elder, facing him, and OK. */
    private static void talkToElder(MIDlet m) throws Exception {
        // The walk up ends against the elder himself.
        walkUntilBlocked(m, Harness.UP);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().nearActor; }
        });
        Harness.press(m, Harness.OK);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().dialogOpen && screen().dialog != null; }
        });
    }

    /** The key on the chapter card, once its wipe has ended, and the field loaded behind it. */
    private static void leaveChapterCard(MIDlet m, int keyCode) throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return !screen().transition.isRunning(); }
        });
        Harness.press(m, keyCode);
        Harness.waitFor(new Harness.Condition() {
            // The field counts as loaded only when the chapter is 2, the party exists and the
            // camera has settled.
            public boolean holds() {
                return screen().mode == 2 && GameData.chapter == 2 && GameData.party != null && screen().cameraSettled
                        && !screen().transition.isRunning();
            }
        });
    }

    @Test
    public void arrowsWalkTheHeroNpcsAndWallsBlockAndKey7ScrollsTheMap() throws Exception {
        midlet = Harness.newGame();
        // Taken before any walking, to compare with the camera after the walk left.
        int camera0 = cameraX();
        // The elder (240,160) stands in the way up.
        walkUntilBlocked(midlet, Harness.UP);
        assertEquals(240, hero().posX);
        // Blocked by the elder at y 160, the hero ends between 160 and 190.
        assertTrue(hero().posY > 160 && hero().posY < 190);
        // The west wall (x < 16) stops the hero; the camera follows him to the map's left edge.
        walkUntilBlocked(midlet, Harness.LEFT);
        assertTrue(hero().posX >= 16 && hero().posX < 40);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().cameraSettled; }
        });
        assertTrue(cameraX() < camera0);
        // The camera stops at 0 at the map's left edge.
        assertEquals(0, cameraX());
        // Key 7: the arrows move the camera, not the hero; 7 again ends it.
        Harness.press(midlet, '7');
        assertTrue(GameConfig.mapViewing);
        final int heroX = hero().posX;
        // The key lets go once the camera passes x 50. An unchanged hero x shows that the arrows
        // moved only the camera.
        holdUntil(midlet, Harness.RIGHT, new Harness.Condition() {
            public boolean holds() {
                try {
                    return cameraX() > 50;
                } catch (Exception e) {
                    // cameraX throws a checked exception; false keeps the wait going.
                    return false;
                }
            }
        });
        assertEquals(heroX, hero().posX);
        Harness.press(midlet, '7');
        assertFalse(GameConfig.mapViewing);
    }

    @Test
    public void okNextToTheElderRunsHisScriptDialogueQuestAndItem() throws Exception {
        midlet = Harness.newGame();
        talkToElder(midlet);
        assertTrue(screen().script.running);
        // Only the start of the first line is compared.
        assertTrue(screen().dialog.lines[0].startsWith("10.\u5c11\u4fa0\u6765\u5f97\u6b63\u597d"));
        okUntilScriptEnds(midlet);
        // 加入任务,1 and 获取道具,1,1
        assertTrue(Quest.findIndexById(GameData.events, 1) >= 0);
        assertEquals(1, ConsumableCatalog.countItem(1));
        // Talking again takes the script's 有任务 branch.
        Harness.press(midlet, Harness.OK);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().dialogOpen && screen().dialog != null; }
        });
        assertTrue(screen().dialog.lines[0].startsWith("10.\u8349\u836f\u957f\u5728"));
    }

    @Test
    public void theEastGateShowsTheChapterCardThenTheFieldAndTheFieldExitLeadsBack() throws Exception {
        midlet = Harness.newGame();
        // Up to y 240 first, so that walking right reaches the gate event at x 408..432.
        holdUntil(midlet, Harness.UP, new Harness.Condition() {
            public boolean holds() { return hero().posY <= 240; }
        });
        // Event 出村 (x 408..432) runs 章节,1: the chapter card of /data/chapter.txt.
        holdUntil(midlet, Harness.RIGHT, new Harness.Condition() {
            public boolean holds() { return screen().mode == 4; }
        });
        final ChapterView card = screen().chapterView;
        assertNotNull(card);
        // contentShowType=1: the text rises through its box (faster with Down held), and only
        // once it has passed the top does OK end the card.
        final java.lang.reflect.Field bottom = ChapterView.class.getDeclaredField("contentBottom");
        bottom.setAccessible(true);
        // Holding Down speeds the scroll. The key lets go once the text's bottom edge is above 0,
        // that is, past the top.
        holdUntil(midlet, Harness.DOWN, new Harness.Condition() {
            public boolean holds() {
                try {
                    return bottom.getShort(card) < 0;
                } catch (IllegalAccessException e) {
                    return false;
                }
            }
        });
        // nextScene=1,2,1: the field at its entry point 1.
        leaveChapterCard(midlet, Harness.OK);
        // Entry point 1 of the field is (56,240). The 200 starting silver is unchanged by the
        // scene change.
        assertEquals(56, hero().posX);
        assertEquals(240, hero().posY);
        assertEquals(200, GameData.money);
        // The field's west exit (sceneChange.txt c=2,1,1,2): the town at entry point 2.
        holdUntil(midlet, Harness.LEFT, new Harness.Condition() {
            public boolean holds() { return GameData.chapter == 1; }
        });
        // The chapter changes before the town is placed, so this waits for the hero at entry point
        // 2 (x 392).
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().mode == 2 && GameData.party != null && hero().posX == 392; }
        });
        assertEquals(240, hero().posY);
        assertEquals(200, GameData.money);
    }

    @Test
    public void okAtAChestGrantsItsContentsOnce() throws Exception {
        midlet = Harness.newGame();
        // Up to y 250, then left until blocked: the hero stops against the chest.
        holdUntil(midlet, Harness.UP, new Harness.Condition() {
            public boolean holds() { return hero().posY <= 250; }
        });
        walkUntilBlocked(midlet, Harness.LEFT);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().nearChest; }
        });
        Harness.press(midlet, Harness.OK);
        // treasureBox.txt chest 1: 50 silver and herb (item 1) x1
        assertEquals(250, GameData.money);
        assertEquals(1, ConsumableCatalog.countItem(1));
        assertTrue(GameView.instance.dialogShowing);
        okUntilScriptEnds(midlet);
        // A second OK after the chest is opened changes nothing, and the chest no longer counts as
        // near.
        Harness.press(midlet, Harness.OK);
        assertEquals(250, GameData.money);
        assertEquals(1, ConsumableCatalog.countItem(1));
        assertFalse(screen().nearChest);
    }

    @Test
    public void aLockedChestOffersThePaidUnlockAndDeclinedStaysLocked() throws Exception {
        midlet = Harness.newGame();
        // Right from the start until blocked ends at a chest with lockType 1.
        walkUntilBlocked(midlet, Harness.RIGHT);
        final ItemChest chest = screen().nearbyChest;
        assertNotNull(chest);
        assertEquals(1, chest.lockType);
        Harness.press(midlet, Harness.OK);
        assertEquals(6, screen().subState);
        assertEquals(ShopScreen.itemTable[24][0], screen().shopScreen.purchaseCode);
        // Up to five OKs through the unlock offer until the dialogue box shows.
        for (int i = 0; i < 5 && !GameView.instance.dialogShowing; i++) {
            Harness.press(midlet, Harness.OK);
        }
        // 2000 silver asked, 200 held: "short of silver, buy some?" - no.
        assertTrue(GameView.instance.dialogShowing);
        // Declined with the right soft key twice. The chest, the unlock flag and the money all
        // stay as they were.
        Harness.press(midlet, Harness.SOFT_RIGHT);
        Harness.press(midlet, Harness.SOFT_RIGHT);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().subState == 0 && !GameView.instance.dialogShowing; }
        });
        assertFalse(ShopScreen.feature24Unlocked);
        assertEquals(0, chest.openState);
        assertEquals(200, GameData.money);
    }

    @Test
    public void aQuestAcceptedFromTheElderCompletesOnTheMapAndPaysItsReward() throws Exception {
        midlet = Harness.newGame();
        talkToElder(midlet);
        okUntilScriptEnds(midlet);
        Quest quest = GameData.events[Quest.findIndexById(GameData.events, 1)];
        assertEquals(1, quest.state);
        // The elder gives one herb, and the quest needs two.
        assertFalse(quest.meetsRequirements());
        // The second herb from the chest west of the well.
        holdUntil(midlet, Harness.DOWN, new Harness.Condition() {
            public boolean holds() { return hero().posY >= 240; }
        });
        walkUntilBlocked(midlet, Harness.LEFT);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().nearChest; }
        });
        Harness.press(midlet, Harness.OK);
        // One herb from the elder and one from this chest.
        assertEquals(2, ConsumableCatalog.countItem(1));
        // Closes the chest's message.
        Harness.press(midlet, Harness.OK);
        // The map's quest check completes it and says so ("有任务完成！").
        Harness.waitFor(new Harness.Condition() {
            // events[0] because this quest is the only one held.
            public boolean holds() { return GameData.events[0].state == 2 && GameView.instance.dialogShowing; }
        });
        okUntilScriptEnds(midlet);
        // Taken after the chest's silver was paid, so only the quest reward is compared.
        int money = GameData.money;
        // Back to the elder: 交任务判断 -> 移除任务 pays 100 silver (task.txt extras 2,100).
        holdUntil(midlet, Harness.RIGHT, new Harness.Condition() {
            public boolean holds() { return hero().posX >= 240; }
        });
        talkToElder(midlet);
        okUntilScriptEnds(midlet);
        assertEquals(money + 100, GameData.money);
        assertTrue(Quest.findIndexById(GameData.events, 1) < 0);
    }

    @Test
    public void key9FliesOnlyOncePaid() throws Exception {
        midlet = Harness.newGame();
        Harness.press(midlet, '9');
        assertEquals(6, screen().subState);
        // Key 9 offers the purchase in row 17 of the item table.
        assertEquals(ShopScreen.itemTable[17][0], screen().shopScreen.purchaseCode);
        // The loop ends when the shop closes. With answerPaid false the payment fails.
        for (int i = 0; i < 5 && screen().shopScreen != null; i++) {
            Harness.press(midlet, Harness.OK);
        }
        // Unpaid: back on the map, no flight.
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().shopScreen == null && screen().subState == 0; }
        });
        assertEquals(0, ShopScreen.swordFlightLevel);
        assertFalse(GameScreen.flying || GameScreen.takingOff);
        // Keys are dropped while the failure toast shows, so 9 waits for it to go.
        waitNoToast();
        // Makes the next payment succeed; tearDown resets it.
        PaymentHandler.answerPaid = true;
        Harness.press(midlet, '9');
        for (int i = 0; i < 5 && screen().shopScreen != null; i++) {
            Harness.press(midlet, Harness.OK);
            }
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return ShopScreen.swordFlightLevel == 1; }
        });
        // The paid purchase shows a message that OK closes.
        okUntilScriptEnds(midlet);
        waitNoToast();
        Harness.press(midlet, '9');
        // take-off (sequence 8 of the flying sheet), then flight
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameScreen.flying && !GameScreen.takingOff; }
        });
        assertEquals("/av/rolefly01.av", hero().sprite.sheet.sourceName);
    }

    @Test
    public void storyActivationUnpaidTakesTheNotSentBranch() throws Exception {
        midlet = Harness.newGame();
        // The notice board (s1e.txt event 33) west of the start: 发送,1
        holdUntil(midlet, Harness.LEFT, new Harness.Condition() {
            public boolean holds() { return screen().script.hasTrigger; }
        });
        Harness.press(midlet, Harness.OK);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().dialogOpen && screen().dialog != null; }
        });
        // With answerPaid false, the script takes the not-sent line and item id 1 is not recorded.
        assertEquals("1.\u540e\u7eed\u5267\u60c5\u5c1a\u672a\u6fc0\u6d3b\u3002", screen().dialog.lines[0]);
        assertFalse(ResourceUtils.containsShort(ShopScreen.itemIds, 1));
    }

    @Test
    public void theEndingPlaysAndReturnsToTheTitle() throws Exception {
        midlet = Harness.newGame();
        holdUntil(midlet, Harness.UP, new Harness.Condition() {
            public boolean holds() { return hero().posY <= 240; }
        });
        holdUntil(midlet, Harness.RIGHT, new Harness.Condition() {
            public boolean holds() { return screen().mode == 4; }
        });
        // The right soft key ends the card here, without waiting for its text to scroll past.
        leaveChapterCard(midlet, Harness.SOFT_RIGHT);
        // To the pass (s2e.txt event 41, 416,16) along the top, and OK: 对话, then 结局,1.
        holdUntil(midlet, Harness.RIGHT, new Harness.Condition() {
            // Right to x 120, up until blocked, then right along the top until the pass event is
            // in reach.
            public boolean holds() { return hero().posX >= 120; }
        });
        walkUntilBlocked(midlet, Harness.UP);
        holdUntil(midlet, Harness.RIGHT, new Harness.Condition() {
            public boolean holds() { return screen().script.hasTrigger; }
        });
        Harness.press(midlet, Harness.OK);
        // Up to ten OKs through the dialogue until mode 3 starts the ending.
        for (int i = 0; i < 10 && screen().mode != 3; i++) {
            Harness.press(midlet, Harness.OK);
            Thread.sleep(80);
        }
        assertEquals(3, screen().mode);
        assertNotNull(screen().storyLines);
        // The ending clears its lines when they have run out; OK then shows the same title state
        // that newGame waits for.
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().storyLines == null; }
        });
        Harness.press(midlet, Harness.OK);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameView.state == 3 && GameView.instance.optionsScreen != null && GameView.instance.optionsScreen.state == 3; }
        });
    }

    @Test
    public void okAtTheWellSavesTheGame() throws Exception {
        midlet = Harness.newGame();
        // s1e.txt event 32 (224,272,32,32): 对话, then 储存进度
        holdUntil(midlet, Harness.UP, new Harness.Condition() {
            public boolean holds() { return screen().script.hasTrigger; }
        });
        Harness.press(midlet, Harness.OK);
        okUntilScriptEnds(midlet);
        // Saves are read back from the stores. The stores were emptied for this test, so only slot
        // 0 can hold the save just made.
        GameData.loadRecords();
        assertNotNull(GameData.recordSummaries[0]);
        assertNull(GameData.recordSummaries[1]);
    }

    /** Left to the girl 阿青, up to her, and OK: her script ends in 加入队伍,2. */
    private static void joinTheGirl(MIDlet m) throws Exception {
        // Left to x 128 and up until blocked. roleId 2 confirms it is the girl in reach and not
        // the elder.
        holdUntil(m, Harness.LEFT, new Harness.Condition() {
            public boolean holds() { return hero().posX <= 128; }
        });
        walkUntilBlocked(m, Harness.UP);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().nearActor && screen().nearbyActor.roleId == 2; }
        });
        Harness.press(m, Harness.OK);
        okUntilScriptEnds(m);
    }

    @Test
    public void okAtTheGirlAddsHerToTheParty() throws Exception {
        midlet = Harness.newGame();
        joinTheGirl(midlet);
        assertEquals(2, GameData.party.length);
        assertEquals(2, GameData.party[1].roleId);
    }

    @Test
    public void okOpensAChestBehindTheHeroWhileTheGirlFollows() throws Exception {
        midlet = Harness.newGame();
        joinTheGirl(midlet);
        // She follows on the hero's heels (on his very spot), still in her NPC talk mode (aiMode 2).
        // A frame with an arrow held turns the hero and steps him 5 px at once, and the west chest
        // (box 52..76 x 236..248) is in reach up to 5 px off its box: turning round where he stops
        // against its right side steps him out of reach. So he goes up to y 235, just above it, left
        // past it (anywhere), and right to x 85, the key let go before a further step: his back to
        // the chest at his lower left. Higher than it, she comes before it in the objects (sorted
        // by y), so a loop that took her for an NPC would find her and not the chest.
        holdUntil(midlet, Harness.UP, new Harness.Condition() {
            public boolean holds() { return hero().posY <= 235; }
        });
        holdUntil(midlet, Harness.LEFT, new Harness.Condition() {
            public boolean holds() { return hero().posX <= 80; }
        });
        holdUntil(midlet, Harness.RIGHT, new Harness.Condition() {
            public boolean holds() { return hero().posX >= 85; }
        });
        // Exact spot and facing after the last key, RIGHT: (85,235), facing % 4 of 3.
        assertEquals(85, hero().posX);
        assertEquals(235, hero().posY);
        assertEquals(3, hero().facing % 4);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return screen().nearChest; }
        });
        Harness.press(midlet, Harness.OK);
        // 200 starting silver plus the chest's 50.
        assertEquals(250, GameData.money);
    }

    @Test
    public void messagesTheMapViewNoticeAndTheTimedToastThatHoldsKeys() throws Exception {
        midlet = Harness.newGame();
        // Any key but 7 and the arrows in the map view: a paged notice, closed with OK.
        Harness.press(midlet, '7');
        // OK in the map view brings up the notice.
        Harness.press(midlet, Harness.OK);
        assertTrue(GameView.instance.dialogShowing);
        // Each OK turns a page or closes the notice; at most five tries.
        for (int i = 0; i < 5 && GameView.instance.dialogShowing; i++) {
            Thread.sleep(100);
            Harness.press(midlet, Harness.OK);
        }
        assertFalse(GameView.instance.dialogShowing);
        Harness.press(midlet, '7');
        assertFalse(GameConfig.mapViewing);
        // An unpaid flight ends in the toast "购买失败": while it shows, keys are dropped.
        Harness.press(midlet, '9');
        // An unpaid flight: OK through the shop until the toast shows.
        for (int i = 0; i < 5 && !GameView.instance.textVisible; i++) {
            Harness.press(midlet, Harness.OK);
        }
        assertTrue(GameView.instance.textVisible);
        long shown = System.currentTimeMillis();
        // Key 7 sent while the toast shows is dropped: the map view stays off.
        Harness.press(midlet, '7');
        assertFalse(GameConfig.mapViewing);
        waitNoToast();
        // The toast stays at least 600 ms, and then 7 works again.
        assertTrue(System.currentTimeMillis() - shown >= 600);
        Harness.press(midlet, '7');
        assertTrue(GameConfig.mapViewing);
    }
}
