package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The shops: trade shop, gem inlay, value services, buy silver and gift rewards, driven by keys. */
public class ShopJobsTest {
    private MIDlet midlet;
    private GameScreen gs;

    @Before
    public void clearPurchases() {
        // The last test's canvas was hidden when it stopped; a fresh start is no resume.
        Main.paused = false;
        // These purchase fields are static and outlive a test, so each test starts with nothing
        // bought.
        ShopScreen.experience = 0;
        ShopScreen.experienceBonus[2] = 1;
        ShopScreen.feature20Unlocked = false;
        ShopScreen.extraCounter = 0;
        GiftRewardPanel.claimed = null;
    }

    @After
    public void tearDown() throws Exception {
        // Later tests expect payments to come back unpaid.
        PaymentHandler.answerPaid = false;
        Harness.stop(midlet);
        Main.paused = false;
    }

    private void newGame() throws Exception {
        midlet = Harness.newGame();
        gs = GameView.instance.gameScreen;
    }

    /** Presses a key once the toast that drops key presses is gone, then lets two frames paint. */
    private void key(int code) throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return !GameView.instance.textVisible; }
        });
        Harness.press(midlet, code);
        // Wait two frames so the key is handled and its result painted. A counter lower than
        // before also ends the wait, which covers the counter starting over.
        final int frame = GameView.instance.frameCounter;
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameView.instance.frameCounter - frame >= 2 || GameView.instance.frameCounter < frame; }
        });
    }

    /** Presses OK (through dialogue lines and messages) until the condition holds. */
    private void okUntil(Harness.Condition condition) throws Exception {
        // At most 12 OKs, 60 ms apart. Then waitFor decides whether the condition was reached.
        for (int i = 0; i < 12 && !condition.holds(); i++) {
            key(Harness.OK);
            Thread.sleep(60);
        }
        Harness.waitFor(condition);
    }

    /** Stands the hero just below the map NPC with this role id, facing it, and presses OK. */
    private void talkTo(int roleId) throws Exception {
        Actor found = null;
        for (int i = 0; i < gs.spriteLayer.objects.length; i++) {
            if (gs.spriteLayer.objects[i] instanceof Actor && ((Actor) gs.spriteLayer.objects[i]).roleId == roleId) {
                found = (Actor) gs.spriteLayer.objects[i];
            }
        }
        final Actor npc = found;
        GameData.party[0].posX = npc.posX;
        // The hero is placed 16 below the NPC, where the test expects it to count as near.
        GameData.party[0].posY = (short) (npc.posY + 16);
        GameData.party[0].facing = 1;
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return gs.nearActor && gs.nearbyActor == npc; }
        });
        key(Harness.OK);
    }

    private Harness.Condition subState(final int sub) {
        return new Harness.Condition() {
            // A dialog still showing counts as not there yet, even when subState already matches.
            public boolean holds() { return gs.subState == sub && !GameView.instance.dialogShowing; }
        };
    }

    /** Opens the system menu with the right soft key and picks the entry with this label. */
    private void systemMenu(String label) throws Exception {
        key(Harness.SOFT_RIGHT);
        Harness.waitFor(new Harness.Condition() {
            // helpList is null until the system menu is laid out, so wait for it as well as for
            // mode 8.
            public boolean holds() { return gs.subState == 1 && GameMenuPanel.mode == 8 && GameMenuPanel.helpList != null; }
        });
        pick(label);
    }

    /** Moves down the open menu list to the entry with this label and presses OK. */
    private void pick(String label) throws Exception {
        for (int i = 0; i < 10 && !label.equals(GameMenuPanel.helpList.label()); i++) {
            key(Harness.DOWN);
        }
        assertEquals(label, GameMenuPanel.helpList.label());
        key(Harness.OK);
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String toasts() {
        // All toast lines are joined so a phrase can be found across line breaks.
        String[] lines = (String[]) field(GameView.instance, "textLines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    @Test
    public void tradeShopsOfTheMerchantAndTheSmithBuyAndSellForSilverAndOfferBuySilverWhenShort() throws Exception {
        newGame();
        int money = GameData.money;
        short herbs = ConsumableCatalog.countItem((short) 1);
        talkTo(11);
        okUntil(subState(3));
        assertEquals(1, gs.tradeScreen.mode);
        // First row, herb: OK opens the quantity tab, right raises it to 2, OK buys.
        key(Harness.OK);
        key(Harness.RIGHT);
        key(Harness.OK);
        // Two herbs at list price.
        assertEquals(money - 2 * ConsumableCatalog.getPrice(1), GameData.money);
        assertEquals(herbs + 2, ConsumableCatalog.countItem((short) 1));
        // Raising the quantity past the silver at hand offers the buy-silver screen.
        key(Harness.OK);
        // Raise the quantity until a dialog appears, at most 20 times. Its action 2 is the
        // buy-silver offer.
        for (int i = 0; i < 20 && !GameView.instance.dialogShowing; i++) {
            key(Harness.RIGHT);
        }
        assertEquals(2, GameView.instance.dialog.action);
        // The left soft key accepts the offer and sets pendingAction with its view. The right soft
        // key then cancels it.
        key(Harness.SOFT_LEFT);
        assertTrue(gs.pendingAction);
        assertNotNull(gs.unusedView);
        key(Harness.SOFT_RIGHT);
        assertFalse(gs.pendingAction);
        // Leaving the quantity tab and the shop runs the next script line: the sell shop.
        key(Harness.SOFT_RIGHT);
        key(Harness.SOFT_RIGHT);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return gs.tradeScreen != null && gs.tradeScreen.mode == 2; }
        });
        ConsumableCatalog sold = GameData.items[0];
        short soldId = sold.itemId;
        short count = ConsumableCatalog.countItem(soldId);
        money = GameData.money;
        key(Harness.OK);
        key(Harness.OK);
        assertEquals(money + sold.getSellPrice(), GameData.money);
        assertEquals(count - 1, ConsumableCatalog.countItem(soldId));
        key(Harness.SOFT_RIGHT);
        Harness.waitFor(subState(0));
        assertNull(gs.tradeScreen);
        // The smith sells the cap (second row) and buys it back in the sell shop that follows.
        money = GameData.money;
        talkTo(12);
        okUntil(subState(3));
        key(Harness.DOWN);
        key(Harness.OK);
        key(Harness.OK);
        // Bag 1 held nothing before, so the bought cap is its first entry.
        final Equipment cap = GameData.equipBags[1][0];
        assertEquals(money - cap.getPrice(), GameData.money);
        money = GameData.money;
        key(Harness.SOFT_RIGHT);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return gs.tradeScreen != null && gs.tradeScreen.mode == 4; }
        });
        key(Harness.OK);
        key(Harness.OK);
        // Selling the cap back pays getPower(). The emptied bag becomes null, not an empty array.
        assertEquals(money + cap.getPower(), GameData.money);
        assertTrue(cap.getPower() > 0);
        assertNull(GameData.equipBags[1]);
    }

    @Test
    public void gemInlaySetsABoughtGemInABoughtSwordAndRaisesItsAttack() throws Exception {
        newGame();
        // The merchant sells the gem (fourth row); the sell shop that follows is left at once.
        talkTo(11);
        okUntil(subState(3));
        for (int i = 0; i < 3; i++) {
            key(Harness.DOWN);
        }
        key(Harness.OK);
        key(Harness.OK);
        assertEquals(1, ConsumableCatalog.countItem((short) 4));
        key(Harness.SOFT_RIGHT);
        key(Harness.SOFT_RIGHT);
        Harness.waitFor(subState(0));
        // The smith sells the sword (first row); his sell shop is left, then 升级装备 opens the inlay.
        talkTo(12);
        okUntil(subState(3));
        key(Harness.OK);
        key(Harness.OK);
        // A bought sword is appended, so it is the last entry of bag 0.
        final Equipment sword = GameData.equipBags[0][GameData.equipBags[0].length - 1];
        int attack = sword.getAttack();
        key(Harness.SOFT_RIGHT);
        key(Harness.SOFT_RIGHT);
        okUntil(subState(4));
        assertEquals(1, GemInlayScreen.mode);
        // OK lists the bag's equipment, OK picks the sword, down moves to its first socket.
        key(Harness.OK);
        assertEquals(2, GemInlayScreen.mode);
        for (int i = 0; i < 12 && ((Palette) field(gs.gemScreen, "allGems")).getCurrentEquip() != sword; i++) {
            key(Harness.DOWN);
        }
        key(Harness.OK);
        key(Harness.DOWN);
        // OK lists the matching gems, OK starts choosing the count, right raises it, OK sets the gem.
        key(Harness.OK);
        assertEquals(3, GemInlayScreen.mode);
        key(Harness.OK);
        key(Harness.RIGHT);
        key(Harness.RIGHT);
        // The count stops at the one gem held.
        assertEquals(Short.valueOf((short) 1), field(gs.gemScreen, "gemCount"));
        key(Harness.OK);
        assertEquals(1, GemInlayScreen.mode);
        assertEquals(0, ConsumableCatalog.countItem((short) 4));
        assertTrue(sword.getAttack() > attack);
        key(Harness.OK);
        key(Harness.SOFT_RIGHT);
        Harness.waitFor(subState(0));
        // Inlaying changes the sword in place. The bag still holds the same object.
        assertTrue(GameData.equipBags[0][GameData.equipBags[0].length - 1] == sword);
    }

    @Test
    public void valueServicesShowTheSilverEntrysPagesAndPayItFromSilver() throws Exception {
        newGame();
        // 2500 covers the 2000 price with some left over.
        GameData.money = 2500;
        int money = GameData.money;
        systemMenu("超值服务");
        Harness.waitFor(subState(6));
        // Fourth entry: extra save slots for 2000 silver (payType 2), as the save menu's offer asks.
        for (int i = 0; i < 3; i++) {
            key(Harness.DOWN);
        }
        key(Harness.OK);
        assertEquals(1, gs.shopScreen.state);
        okUntil(new Harness.Condition() {
            public boolean holds() { return gs.shopScreen.state == 2; }
        });
        assertTrue(ShopScreen.feature20Unlocked);
        assertEquals(money - 2000, GameData.money);
        // Paying in silver leaves experience untouched.
        assertEquals(0, ShopScreen.experience);
    }

    @Test
    public void anUnpaidSmsPurchaseShowsPurchaseFailedAndGrantsNothing() throws Exception {
        newGame();
        int money = GameData.money;
        systemMenu("超值服务");
        Harness.waitFor(subState(6));
        // The third entry is the SMS service. With answerPaid false, the purchase comes back
        // unpaid.
        key(Harness.DOWN);
        key(Harness.DOWN);
        key(Harness.OK);
        Harness.waitFor(new Harness.Condition() {
            // After the failed payment, payment is cleared and the shop returns to state 0.
            public boolean holds() { return gs.shopScreen.state == 0 && gs.payment == null; }
        });
        assertTrue(toasts().indexOf("购买失败") >= 0);
        assertEquals(1, ShopScreen.experienceBonus[2]);
        assertEquals(0, ShopScreen.experience);
        assertEquals(money, GameData.money);
    }

    @Test
    public void aPaidAnswerGrantsTheServiceThroughCompletePurchase() throws Exception {
        newGame();
        buyDoubleExperienceWithAPaidAnswer();
        assertEquals(2, ShopScreen.experienceBonus[2]);
        assertEquals(2, ShopScreen.experience);
    }

    /** 超值服务 → 双倍经验 (SMS, 2 yuan), answered paid by the stand-in, up to the result page. */
    private void buyDoubleExperienceWithAPaidAnswer() throws Exception {
        systemMenu("超值服务");
        Harness.waitFor(subState(6));
        key(Harness.DOWN);
        key(Harness.DOWN);
        PaymentHandler.answerPaid = true;
        key(Harness.OK);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return gs.shopScreen.state == 2; }
        });
    }

    @Test
    public void buySilverFromTheSystemMenuStartsAPurchaseAndUnpaidGrantsNothing() throws Exception {
        newGame();
        int money = GameData.money;
        systemMenu("购买银两");
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return gs.pendingAction && gs.unusedView != null; }
        });
        okUntil(new Harness.Condition() {
            public boolean holds() { return gs.payment != null || toasts().indexOf("购买失败") >= 0; }
        });
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return gs.payment == null && gs.unusedView.state == 1; }
        });
        assertTrue(toasts().indexOf("购买失败") >= 0);
        assertEquals(money, GameData.money);
        // An unpaid silver purchase leaves extraCounter at 0 as well as money unchanged.
        assertEquals(0, ShopScreen.extraCounter);
    }

    @Test
    public void giftRewardWhoseThresholdIsMetIsClaimedOnce() throws Exception {
        newGame();
        // A paid 2-yuan service brings the spending to the first threshold.
        buyDoubleExperienceWithAPaidAnswer();
        key(Harness.SOFT_RIGHT);
        key(Harness.SOFT_RIGHT);
        Harness.waitFor(subState(1));
        pick("礼包奖励");
        Harness.waitFor(subState(7));
        assertEquals("2元奖励（未领取）", GameMenuPanel.helpList.label());
        int money = GameData.money;
        key(Harness.OK);
        key(Harness.OK);
        // The 2-yuan tier pays 50 silver.
        assertEquals(money + 50, GameData.money);
        assertEquals("2元奖励（已领取）", GameMenuPanel.helpList.label());
        // Claiming again pays nothing and leaves money unchanged.
        key(Harness.OK);
        key(Harness.OK);
        assertEquals(money + 50, GameData.money);
        // The claim is kept with the purchase state, so a restart cannot claim it again.
        GiftRewardPanel.claimed = null;
        ShopScreen.loadProgress();
        assertTrue(ResourceUtils.containsShort(GiftRewardPanel.claimed, (short) 2));
    }

    @Test
    public void tradeShopFromTheBattleRingSellsAtTheBattlePriceAndReturnsToTheFight() throws Exception {
        newGame();
        // What the script command 战斗 starts.
        gs.startSceneEvent(new String[] {"战斗", "1"}, 1);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return gs.subState == 2 && gs.battle != null && TransitionView.battlePhase == 2; }
        });
        // Move the battle action cursor left until it reaches 5, at most 6 presses.
        for (int i = 0; i < 6 && TransitionView.actionDirection != 5; i++) {
            key(Harness.LEFT);
        }
        int money = GameData.money;
        key(Harness.OK);
        assertEquals(3, gs.subState);
        assertEquals(1, gs.tradeScreen.mode);
        key(Harness.OK);
        key(Harness.OK);
        // In battle the herb costs a fifth more than its list price of 20.
        assertEquals(money - 24, GameData.money);
        key(Harness.SOFT_RIGHT);
        // Leaving the shop returns to the fight (subState 2) with the battle still running.
        assertEquals(2, gs.subState);
        assertNotNull(gs.battle);
    }
}
