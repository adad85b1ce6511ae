package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/**
 * A battle run from the map and back, started as GameScreen starts it and driven by the keys a
 * user presses: won, lost and fled.
 */
public class BattleJobsTest {
    private MIDlet midlet;

    @After
    public void tearDown() throws Exception {
        Harness.stop(midlet);
        Main.paused = false; // hiding the canvas on the way out sets it; a new VM would not carry it over
    }

    /** A script's battle command in the town; the win levels the hero up and leads back to the map. */
    @Test
    public void battleWonLevelsUpAndReturnsToTheMap() throws Exception {
        midlet = Harness.newGame();
        final GameScreen gs = GameView.instance.gameScreen;
        final Actor hero = GameData.party[0];
        int level = hero.getLevel();
        hero.baseStats[1] = hero.baseStats[2] - 5; // 5 short of the next level
        int money = GameData.money;
        gs.startSceneEvent(new String[] {"战斗", "1"}, 1); // 战斗,1: one wolf
        awaitBattle(gs);
        assertEquals(1, gs.battle.enemies.length);
        // OK on "attack", OK on the plain attack, OK on the target; OK also takes the loot palette.
        playUntilBackOnMap(gs, Harness.OK, 10, 10);
        assertEquals(level + 1, hero.getLevel());
        assertEquals(12 - 5, hero.baseStats[1]); // the wolf gives 12 (enemy.txt)
        assertEquals(TransitionView.expForLevel(level + 1), hero.baseStats[2]);
        assertTrue(GameData.money >= money + 10); // the wolf's silver, and maybe loot
        assertEquals(1, gs.script.scriptMode); // "战斗结果" reads 1: won
    }

    /** An encounter in the field; the hero falls, the unpaid revive offer changes nothing, OK goes to the revive point. */
    @Test
    public void battleLostUnpaidReturnsToTheRevivePoint() throws Exception {
        midlet = Harness.newGame();
        final GameScreen gs = GameView.instance.gameScreen;
        enterField(gs);
        GameData.party[0].baseStats[3] = 1;
        encounter(gs);
        for (int i = 0; i < gs.battle.enemies.length; i++) {
            gs.battle.enemies[i].enemyData.bonusStats[0] = 9999; // foes the hero cannot fell in time
        }
        Harness.press(midlet, '9'); // auto-battle: the hero attacks without commands
        assertTrue(gs.battle.autoBattle);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return TransitionView.battlePhase == 6 && gs.subState == 2 && gs.shopScreen == null; }
        });
        assertEquals(0, GameData.party[0].baseStats[3]); // the billing stand-in answered unpaid
        playUntilBackOnMap(gs, Harness.OK, 6, 6);
        assertEquals(GameData.liveBackScene, GameData.chapter);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return gs.sceneType == 0 && onMap(gs); } // the town is loaded
        });
        assertEquals(20, GameData.party[0].baseStats[3]); // hideLoadingThen revives with 20 HP
    }

    /** An encounter in the field; the flee entry is rolled until it succeeds, each failure spending the turn. */
    @Test
    public void battleFledReturnsToTheSameMap() throws Exception {
        midlet = Harness.newGame();
        final GameScreen gs = GameView.instance.gameScreen;
        enterField(gs);
        encounter(gs);
        final Actor hero = GameData.party[0];
        long end = System.currentTimeMillis() + 60000;
        while (gs.battle != null && System.currentTimeMillis() < end) {
            if (TransitionView.battlePhase == 2 && TransitionView.battleType == 0 && !textShown()) {
                hero.baseStats[3] = hero.getMaxHp(); // a run of failed rolls must not let the foes win first
                ring(Harness.DOWN, 3); // flee
                Harness.press(midlet, Harness.OK);
                if (gs.battle != null) { // "逃跑失败": the turn is spent, the gauge starts again
                    assertTrue(hero.gaugeTarget == 0 || hero.gaugeFill < hero.gaugeTarget);
                }
            }
            Thread.sleep(20);
        }
        nextFrames();
        assertNull("phase " + TransitionView.battlePhase + " type " + TransitionView.battleType + " HP "
                + hero.baseStats[3], gs.battle);
        assertEquals(0, gs.subState);
        assertEquals(2, GameData.chapter);
        assertEquals(0, gs.script.scriptMode);
        assertTrue(hero.baseStats[3] > 0);
    }

    /** A town NPC with no enemy list touches the hero as a chaser does: the battle does not load, the map comes back and the NPC is let go. */
    @Test
    public void battleThatFailsToLoadReturnsToTheMap() throws Exception {
        midlet = Harness.newGame();
        final GameScreen gs = GameView.instance.gameScreen;
        final Actor chaser = gs.findSpriteById((short) 2);
        assertNull(chaser.enemyIds);
        gs.selectedActor = chaser;
        gs.exitScene();
        // Only the failed load lets the chaser go, so this waits for the battle's end, not its start.
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return onMap(gs) && gs.selectedActor == null; }
        });
        assertEquals(1, GameData.chapter);
        assertEquals(0, gs.script.scriptMode);
        assertEquals(Actor.STATE_GONE, chaser.status);
    }

    /**
     * The ring's shop entry opens the trade shop and RSK returns; the unpaid "扫平全部敌人" changes
     * nothing; the fight is then won and OK dismisses the win panel.
     */
    @Test
    public void ringShopAndUnpaidSweepChangeNothingThenOkClosesTheWinPanel() throws Exception {
        final GameScreen gs = fightOneWolf();
        ring(Harness.LEFT, 5); // shop
        Harness.press(midlet, Harness.OK);
        assertEquals(3, gs.subState);
        assertEquals(1, gs.tradeScreen.mode); // 买道具
        Harness.press(midlet, Harness.SOFT_RIGHT);
        assertEquals(2, gs.subState);
        assertNull(gs.tradeScreen);
        final Actor wolf = gs.battle.enemies[0];
        int wolfHp = wolf.enemyData.bonusStats[0];
        ring(Harness.UP, 4); // 扫平全部敌人
        Harness.press(midlet, Harness.OK);
        assertTrue(gs.payment != null || GameView.instance.textVisible); // the offer went to billing
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return gs.payment == null; } // answered unpaid: "购买失败"
        });
        assertEquals(2, gs.subState);
        assertNull(gs.shopScreen);
        assertEquals(wolfHp, wolf.enemyData.bonusStats[0]);
        assertEquals(2, TransitionView.battlePhase);
        assertEquals(gs.battle.allies[0], gs.battle.activeUnit);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return !textShown(); } // keys wait until "购买失败" is gone
        });
        ring(Harness.RIGHT, 1); // attack
        playUntilBackOnMap(gs, Harness.OK, 5, 10);
    }

    /** The ring's attack entry lists the hero's 破风斩: refused while MP is short, then it costs its MP and hits. */
    @Test
    public void skillFromTheRingCostsItsMpAndHitsAndIsRefusedWhenMpIsShort() throws Exception {
        final GameScreen gs = fightOneWolf();
        final Actor hero = gs.battle.allies[0];
        final Actor wolf = gs.battle.enemies[0];
        wolf.enemyData.bonusStats[0] = wolf.enemyData.bonusStats[1] = 9999; // one hit does not end the fight
        Harness.press(midlet, Harness.OK); // attack: the list of attack and skills
        assertEquals(2, gs.battle.animator.size());
        Harness.press(midlet, Harness.DOWN);
        Skill skill = gs.battle.animator.getSelectedSkill();
        assertEquals("破风斩", Skill.getName(skill.skillId));
        int cost = Skill.calcAltPower(hero, (short) skill.skillId, skill.level, (byte) 1);
        int mp = hero.baseStats[5];
        hero.baseStats[5] = cost - 1;
        Harness.press(midlet, Harness.OK);
        assertTrue(textShown()); // "内力不足"
        assertEquals(1, TransitionView.battleType); // still in the list
        hero.baseStats[5] = mp;
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return !textShown(); }
        });
        Harness.press(midlet, Harness.OK); // the target cursor on the wolf
        assertEquals(2, TransitionView.battleType);
        Harness.press(midlet, Harness.OK);
        assertEquals(mp - cost, hero.baseStats[5]);
        assertEquals(skill, hero.skill);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return wolf.enemyData.bonusStats[0] < 9999 && hero.actionPhase == 0; } // hit, the action over
        });
    }

    /** In battle the revive pill asks for one member; on the living hero it is refused and kept. */
    @Test
    public void revivePillOnALivingMemberIsRefusedAndKept() throws Exception {
        final GameScreen gs = fightOneWolf();
        final Actor hero = gs.battle.allies[0];
        int hp = hero.baseStats[3];
        int pills = ConsumableCatalog.countItem(3);
        ring(Harness.RIGHT, 6); // items
        Harness.press(midlet, Harness.OK);
        assertEquals(3, TransitionView.battleType);
        for (int i = 0; i < 5 && gs.battle.animator.getCurrentItem().itemId != 3; i++) {
            Harness.press(midlet, Harness.DOWN);
        }
        ConsumableCatalog pill = gs.battle.animator.getCurrentItem();
        assertEquals(3, pill.itemId); // 还魂丹, in the new game's bag
        Harness.press(midlet, Harness.OK);
        assertEquals(4, TransitionView.battleType);
        assertEquals(1, hero.targets.length); // one target: the cursor on the hero
        Harness.press(midlet, Harness.OK);
        assertTrue(GameView.instance.dialogShowing); // "抱歉，活人不可用该道具"
        assertEquals(4, TransitionView.battleType);
        assertEquals(pills, ConsumableCatalog.countItem(3));
        assertEquals(0, pill.charges);
        assertEquals(hp, hero.baseStats[3]);
    }

    /** Moves the cursor around the command ring with one arrow until it stands on target. */
    private void ring(int arrow, int target) throws Exception {
        for (int i = 0; i < 3 && TransitionView.actionDirection != target; i++) {
            Harness.press(midlet, arrow);
        }
        assertEquals(target, TransitionView.actionDirection);
    }

    /** A new game, then a script's battle command in the town: 战斗,1 is one wolf. */
    private GameScreen fightOneWolf() throws Exception {
        midlet = Harness.newGame();
        GameScreen gs = GameView.instance.gameScreen;
        gs.startSceneEvent(new String[] {"战斗", "1"}, 1);
        awaitBattle(gs);
        return gs;
    }

    private static boolean onMap(GameScreen gs) {
        return GameView.state == 5 && gs != null && gs.mode == 2 && gs.subState == 0 && gs.battle == null
                && GameData.party != null && (gs.transition == null || !gs.transition.isRunning());
    }

    /** The field (scene type 2, encounter zones from /bin/enemyarea.txt), reached as a scene exit does. */
    private static void enterField(final GameScreen gs) throws Exception {
        gs.changeScene((short) 2, (byte) 1);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameData.chapter == 2 && gs.sceneType == 2 && onMap(gs); }
        });
        assertEquals(2, gs.sceneType);
    }

    /** What Actor's step countdown does when it runs out inside an encounter zone. */
    private static void encounter(GameScreen gs) throws Exception {
        gs.eventIndex = 0;
        gs.exitScene();
        awaitBattle(gs);
        assertTrue(!gs.battle.cannotFlee);
    }

    private static void awaitBattle(final GameScreen gs) throws Exception {
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return gs.subState == 2 && gs.battle != null && gs.battle.state == 1 && TransitionView.battlePhase == 2 && !textShown(); }
        });
    }

    /** Presses key whenever the battle waits for a command or sits in one of the two given phases. */
    private void playUntilBackOnMap(final GameScreen gs, int key, int phaseA, int phaseB) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!onMap(gs) && System.currentTimeMillis() < end) {
            int phase = TransitionView.battlePhase;
            boolean panelUp = phase != 5 || gs.battle != null && gs.battle.messagePanel != null;
            if (gs.battle != null && gs.subState == 2 && !textShown() && panelUp && (phase == 2 || phase == phaseA || phase == phaseB)) {
                Harness.press(midlet, key);
            }
            Thread.sleep(50);
        }
        assertTrue(onMap(gs));
        nextFrames(); // the frame that closed the battle runs on after hideLoadingThen
    }

    /** Waits until the game's thread has finished the frame it is in and painted two more. */
    private static void nextFrames() throws Exception {
        final int start = GameView.instance.frameCounter;
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() { return GameView.instance.frameCounter != start && GameView.instance.frameCounter != start + 1; }
        });
    }

    private static boolean textShown() {
        return GameView.instance.textVisible;
    }
}
