package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The damage, turn-gauge and experience rules the battle jobs rest on (TransitionView). */
public class BattleRulesTest {

    private static int call(String name, int a, int b) throws Exception {
        Method m = TransitionView.class.getDeclaredMethod(name, new Class[] {int.class, int.class});
        // The methods are private, so they are opened through reflection.
        m.setAccessible(true);
        return ((Integer) m.invoke(null, new Object[] {new Integer(a), new Integer(b)})).intValue();
    }

    private static int frameDelay(int speed) throws Exception {
        Method m = TransitionView.class.getDeclaredMethod("calcFrameDelay", new Class[] {int.class});
        m.setAccessible(true);
        return ((Integer) m.invoke(null, new Object[] {new Integer(speed)})).intValue();
    }

    @Test
    public void experienceForTheNextLevelAndTheLevelGapRate() throws Exception {
        assertEquals(60, TransitionView.expForLevel(1));
        assertEquals(132, TransitionView.expForLevel(2));
        assertEquals(1140, TransitionView.expForLevel(10));
        // getLevelGapBonus(ally level, enemy level): percent of the enemy's experience and silver
        assertEquals(120, call("getLevelGapBonus", 1, 5)); // the foe is 4 levels above
        // A gap of up to 3 levels either way gives 100; foes 5 levels below give 80, 6 to 8 below
        // give 50, and 9 below give 10.
        assertEquals(100, call("getLevelGapBonus", 1, 4));
        assertEquals(100, call("getLevelGapBonus", 4, 1));
        assertEquals(80, call("getLevelGapBonus", 6, 1));
        assertEquals(50, call("getLevelGapBonus", 7, 1));
        assertEquals(50, call("getLevelGapBonus", 9, 1));
        assertEquals(10, call("getLevelGapBonus", 10, 1));
        boolean unlocked = ShopScreen.feature6Unlocked;
        ShopScreen.feature6Unlocked = true; // the paid feature: no cut for weak foes
        try {
            assertEquals(100, call("getLevelGapBonus", 30, 1));
            assertEquals(120, call("getLevelGapBonus", 1, 5));
        } finally {
            // The flag is restored even on failure, so other tests see it as they found it.
            ShopScreen.feature6Unlocked = unlocked;
        }
    }

    @Test
    public void defenceHalvesDamageAt2000AndHpChangesStayInRange() throws Exception {
        // All three points fit damage × 2000 / (2000 + defence): 300 × 2000 / 4000 gives 150.
        assertEquals(150, call("applyDefenseReduction", 300, 2000));
        assertEquals(300, call("applyDefenseReduction", 300, 0));
        assertEquals(200, call("applyDefenseReduction", 300, 1000));
        // clampAdd(base, max, delta): damage floors at 0, healing caps at max, the fallen stay down
        assertEquals(0, TransitionView.clampAdd(10, 50, -20));
        assertEquals(50, TransitionView.clampAdd(10, 50, 100));
        assertEquals(25, TransitionView.clampAdd(10, 50, 15));
        assertEquals(0, TransitionView.clampAdd(0, 50, 30));
    }

    @Test
    public void theTurnGaugeFillsFasterWithSpeed() throws Exception {
        // bonusCount is read rather than fixed, so the checks hold whatever its value.
        int bonus = GameData.bonusCount;
        assertEquals(3000 - bonus, frameDelay(250));
        // Both points fit 4000 - 4 × speed - bonusCount.
        assertEquals(3960 - bonus, frameDelay(10));
        assertEquals(frameDelay(1), frameDelay(0)); // no speed counts as 1
        assertEquals(1, frameDelay(1000)); // never below 1 ms
    }
}
