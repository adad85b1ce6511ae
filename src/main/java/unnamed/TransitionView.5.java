package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-frame battle driver: it runs the turn gauges for allies and enemies, the battle phases and
 * the reward settlement when a battle ends. battlePhase, battleType and actionDirection are
 * static, so every instance shares them.
 */
public final class TransitionView {


   Actor[] enemies;
   Actor[] allies;
   byte state;
   Palette animator;
   private BattleHost battleHost;
   private boolean active = false;
   short[] turnOrder;
   Actor activeUnit;
   private Actor activeUnit2;
   private Actor currentActor;
   static byte battleType;
   private byte actionTimer;
   byte actionType;
   boolean autoBattle;
   private boolean playersAlive;
   private boolean enemyTurn;
   private boolean dirty;
   private short actionTarget;
   static int battleTick;
   private short frameTick;
   private boolean actionStarted;
   boolean ready;

   private String bannerText;
   private short levelUpTicks;
   private boolean animating;


   RichText messagePanel;
   private String[][] labels;
   private short[] levels;
   private long[] lineStartTimes;

   private Sprite2[] counterAnims;

   private Sprite2[] effectAnims;

   private Image[] effectFrames2;
   private short[][] levelUpStats;

   private Sprite2[][] animations;
   static byte battlePhase;
   private Image borderImage;
   private Image battleBackground;
   private Image panelImage;
   private Image cursorImage;
   private Image arrowImage;
   private Image iconImage;
   private Image barImage;
   private Image frameImage;
   private Image shadowImage;

    /**
     * Advances the battle by one frame and then draws it. The turn scan runs only while state is 1
     * and battlePhase is 1. At most one actor gets a turn per frame, because every branch where a
     * gauge is full ends with break.
     */
    public final void runBattleFrame(Graphics graphics) {
        if (state == 1 && battlePhase == 1) {
            boolean victoryCheck = false;
            int totalPlayerHp = 0;

            // Allies are clamped to 0 HP before summing, so a negative HP cannot cancel another
            // ally's HP in the total.
            for (byte victoryL = 0; victoryL < allies.length; ++victoryL) {
                if (allies[victoryL].attributes[3] <= 0) {
                    allies[victoryL].attributes[3] = 0;
                    short reviveProb = Artifact.sumReviveRate(allies[victoryL].actorId);
                    if (reviveProb > 0) {
                        // A revive is rolled only while flagged is set, and flagged is cleared
                        // first. Each flag therefore grants one attempt, whether it succeeds or
                        // fails.
                        if (allies[victoryL].flagged) {
                            allies[victoryL].flagged = false;
                            int reviveRand = Math.abs(GameView.instance.random.nextInt()) % 100;
                            // The test is <=, so a revive rate of 30 passes on 31 of the values
                            // 0..99.
                            if (reviveRand <= reviveProb) {
                                allies[victoryL].attributes[3] = allies[victoryL].getLife();
                                allies[victoryL].attributes[5] = allies[victoryL].getMagic();
                                GameView.instance.showText("神器复活人物", true);
                            } else {
                                GameView.instance.showText("神器复活失败", true);
                            }
                        }
                    }
                }

                totalPlayerHp += allies[victoryL].attributes[3];
            }

            // Defeat is checked before victory. If both totals are 0, the victory check runs
            // second and leaves battlePhase at 5, after resetActors and the lose music have
            // already run.
            if (totalPlayerHp <= 0) {
                playersAlive = false;
                battlePhase = 6;
                victoryCheck = true;
                resetActors();
                Main.instance.playMusic(GameData.loseMusic, 1, GameConfig.defaultLevel);
            }

            int totalEnemyHp = 0;

            for (int victoryL = 0; victoryL < enemies.length; ++victoryL) {
                totalEnemyHp += enemies[victoryL].obstacles.stats[0];
            }

            if (totalEnemyHp <= 0) {
                enemyTurn = false;
                battlePhase = 5;
                victoryCheck = true;
                Main.instance.playMusic(GameData.winMusic, 1, GameConfig.defaultLevel);
            }

            int i = 0;

            // Index i walks the allies first and then the enemies, at i - allies.length. When
            // several gauges fill in the same frame, allies act before enemies.
            while (!victoryCheck && i < allies.length + enemies.length) {
                Actor targetEnemy;
                Actor targetPlayer;
                if (i < allies.length) {
                    currentActor = null;
                    if (allies[i].attributes[3] > 0) {
                        // A startTime of 0 marks an idle gauge. The first frame starts the clock
                        // and fixes the fill target width2 from the actor's speed.
                        if (allies[i].startTime == 0L) {
                            allies[i].startTime = System.currentTimeMillis();
                            allies[i].width2 = calcFrameDelay(allies[i].getFinalSpeed());
                        }

                        // height2 is the gauge fill: the carried-over score plus the milliseconds
                        // elapsed since startTime. It is capped at width2 once it reaches it.
                        allies[i].height2 = allies[i].score + (int) (System.currentTimeMillis() - allies[i].startTime);
                        if (allies[i].height2 >= allies[i].width2) {
                            allies[i].height2 = allies[i].width2;
                            resetActionTimers();
                            // active3 alternates. When the status effects take this turn, active3
                            // is set and the scan stops. On the next full gauge the effects step
                            // is skipped once and active3 is cleared.
                            if (!allies[i].active3) {
                                boolean targetH = applyStatusEffects(allies[i], true);
                                if (targetH) {
                                    allies[i].active3 = true;
                                    break;
                                }
                            } else {
                                allies[i].active3 = false;
                            }

                            if (allies[i].stopTurns <= 0) {
                                activeUnit = allies[i];
                                activeUnit2 = activeUnit;
                                // In auto battle the ally acts through updateState. Otherwise
                                // phase 2 waits for a player command, facing the unit's layer.
                                if (autoBattle) {
                                    updateState();
                                } else {
                                    actionDirection = activeUnit.layer;
                                    battlePhase = 2;
                                    battleType = 0;
                                    if (GameView.instance.gameScreen.eventRunner.autoAdvance) {
                                        GameView.instance.gameScreen.eventRunner.setPhase(0);
                                    }
                                }
                            } else {
                                // A stopped actor loses the turn: startTime, score and both gauge
                                // values are zeroed, so the gauge restarts from empty on the next
                                // frame.
                                allies[i].startTime = 0L;
                                targetPlayer = allies[i];
                                targetEnemy = allies[i];
                                allies[i].score = 0;
                                targetEnemy.height2 = 0;
                                targetPlayer.width2 = 0;
                                GameView.instance.showText(allies[i].name + "停止行动", true);
                            }

                            // tickCooldown runs once per full gauge, whether the actor acted or
                            // was stopped.
                            tickCooldown(allies[i]);
                            break;
                        }
                    }
                } else {
                    activeUnit = null;
                    if (enemies[i - allies.length].obstacles.stats[0] > 0) {
                        if (enemies[i - allies.length].startTime == 0L) {
                            enemies[i - allies.length].startTime = System.currentTimeMillis();
                            enemies[i - allies.length].width2 = calcFrameDelay(enemies[i - allies.length].obstacles.stats[6]);
                        }

                        enemies[i - allies.length].height2 = enemies[i - allies.length].score + (int) (System.currentTimeMillis() - enemies[i - allies.length].startTime);
                        if (enemies[i - allies.length].height2 >= enemies[i - allies.length].width2) {
                            enemies[i - allies.length].height2 = enemies[i - allies.length].width2;
                            resetActionTimers();

                            byte skillIndex;
                            byte skillLevel;
                            boolean skillProb;
                            if (!enemies[i - allies.length].active3) {
                                skillProb = applyStatusEffects(enemies[i - allies.length], false);
                                if (skillProb) {
                                    enemies[i - allies.length].active3 = true;
                                    break;
                                }
                            } else {
                                enemies[i - allies.length].active3 = false;
                            }

                            if (enemies[i - allies.length].stopTurns <= 0) {
                                currentActor = enemies[i - allies.length];
                                // 随机选择目标，若已阵亡则改选第一个存活的角色
                                skillIndex = (byte) (Math.abs(GameView.instance.random.nextInt()) % allies.length);
                                // This point is reached only when the defeat check found an ally
                                // HP above 0. Since HP was clamped to 0, the fallback loop always
                                // finds a living ally.
                                if (allies[skillIndex].attributes[3] <= 0) {
                                    for (skillLevel = 0; skillLevel < allies.length; ++skillLevel) {
                                        if (allies[skillLevel].attributes[3] > 0) {
                                            skillIndex = skillLevel;
                                            break;
                                        }
                                    }
                                }

                                // skillProb here means "fall back to a normal attack". It is
                                // cleared only when a skill is actually chosen.
                                skillProb = true;
                                byte targetIndex;
                                byte useSkill;
                                if (currentActor.obstacles.skillRates != null) {
                                    // One skillRates row is picked uniformly, then a 0..99 roll is
                                    // compared with the row's rate in column 1. Column 0 holds the
                                    // skill id.
                                    targetIndex = (byte) (Math.abs(GameView.instance.random.nextInt()) % currentActor.obstacles.skillRates.length);
                                    useSkill = (byte) (Math.abs(GameView.instance.random.nextInt()) % 100);
                                    if (useSkill <= currentActor.obstacles.skillRates[targetIndex][1]) {
                                        short skillId = currentActor.obstacles.skillRates[targetIndex][0];
                                        short skillIndexx;
                                        // levelRanges is indexed by targetIndex, the row in
                                        // skillRates. The enemy's stats[2] must reach that row's
                                        // minimum.
                                        if (currentActor.obstacles.stats[2] >= Skill.levelRanges[targetIndex][0] && (skillIndexx = Skill.indexOf(skillId)) >= 0) {
                                            skillProb = false;
                                            currentActor.actionKind = 1;
                                            currentActor.skillId = (byte) currentActor.obstacles.skillRates[targetIndex][0];
                                            byte[] skillKind = Skill.getKind(skillId);
                                            // Only kind 1 sets targets here. Skill type 1 hits the
                                            // chosen ally alone; other types target every id
                                            // returned by getReadyHeroIds.
                                            if (skillKind[0] == 1) {
                                                if (Skill.skillTypes[skillIndexx] == 1) {
                                                    currentActor.animFrames = new byte[1];
                                                    currentActor.animFrames[0] = skillIndex;
                                                } else {
                                                    currentActor.animFrames = getReadyHeroIds();
                                                }
                                            }
                                        }
                                    }
                                }

                                if (skillProb) {
                                    currentActor.actionKind = 0;
                                    currentActor.animFrames = new byte[1];
                                    currentActor.animFrames[0] = skillIndex;
                                }

                                resetActionTimers();
                                currentActor = enemies[i - allies.length];
                                prepareUnitTurn(enemies[i - allies.length]);
                                // Phase 4 hands the turn to the enemy's action. actionStarted lets
                                // the frame counters below start advancing.
                                battlePhase = 4;
                                actionStarted = true;
                            } else {
                                enemies[i - allies.length].startTime = 0L;
                                targetPlayer = enemies[i - allies.length];
                                targetEnemy = enemies[i - allies.length];
                                enemies[i - allies.length].score = 0;
                                targetEnemy.height2 = 0;
                                targetPlayer.width2 = 0;
                                GameView.instance.showText(enemies[i - allies.length].name + "停止行动", true);
                            }

                            tickCooldown(enemies[i - allies.length]);
                            break;
                        }
                    }
                }

                ++i;
            }
        }

        // The counters advance only after an action has started and while dirty is clear.
        // levelUpTicks advances only while counterAnims exists.
        if (actionStarted && !dirty) {
            ++frameTick;
            if (counterAnims != null) {
                ++levelUpTicks;
            }

            ++actionTarget;
        }

        if (battlePhase == 11 && animating) {
            ++actionTimer;
        }

        drawBattle(graphics);
    }

    private void drawContinueDialog(Graphics g) {
        // The box is inset 30 on the left and 15 on the right. With a width of 240, boxW is 195
        // and textW is 165.
        int boxW = GameView.instance.width - 30 - 15;
        int textH = 3 * ResourceUtils.fontHeight;
        int boxH = textH + 30;
        // Taller fonts size the box from the font. For example, fontHeight 16 gives textH 48 and
        // boxH 48+15+16+5 = 84.
        if (5 + ResourceUtils.fontHeight > 15) {
            boxH = textH + 15 + ResourceUtils.fontHeight + 5;
        }

        if (GameView.instance.width == 360 && GameView.instance.height == 360) {
            boxH += 2 * 10 * 2;
        } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
            boxH += 10 * 2;
        }

        int boxX = 30;
        int boxY = (GameView.instance.height - boxH) / 2;
        GameMenuPanel.drawDialogFrame(g, boxX, boxY, boxW, boxH, 2, 1);
        int textX = boxX + 15;
        int textY = boxY + 15;
        int textW = boxW - 30;
        // The panel is created lazily, and rewards are settled only here. Later frames find
        // messagePanel non-null, so rewards are granted once per dialog. settleBattleRewards
        // writes to the panel, so it must run after the panel exists.
        if (messagePanel == null) {
            messagePanel = new RichText();
            messagePanel.setPosition(textX, textY);
            messagePanel.setSize(textW, textH);
            settleBattleRewards();
        }

        if (messagePanel != null) {
            messagePanel.paint(g, 2);
        }

        int btnTextY = boxY + boxH - 5;
        int btnTextX = boxX + textW / 2 + 15;
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM. The prompt is centred on btnTextX, with
        // its bottom 5 px above the box's bottom edge.
        ResourceUtils.drawOutlinedText(g, "确定键继续", btnTextX, btnTextY, 16769628, 15626775, 33);
        if (GameConfig.touchScreen) {
            // On touch screens the whole dialog box becomes the tap area.
            Drawing.lastRect = new int[]{boxX, boxY, boxW, boxH};
        }

    }

    /**
     * 计算战斗结束后的结算奖励
     */
    private void settleBattleRewards() {
        // Only phase 5 grants rewards; any other phase takes the defeat branch.
        if (battlePhase == 5) {
            // This return happens before anything is added to the panel, and finalizePanel is not
            // called.
            if (GameView.instance.gameScreen.eventRunner.skipRewards) {
                return;
            }
            // 胜利：结算经验和金币
            GameMenuPanel.gaugeMax = new int[allies.length];
            GameMenuPanel.gaugeTotal = new int[allies.length];
            GameMenuPanel.gaugeDone = new boolean[allies.length];
            // Every gauge starts as done. Only allies that gain experience set theirs back to
            // false below.
            for (byte gi = 0; GameMenuPanel.gaugeDone != null && gi < GameMenuPanel.gaugeDone.length; gi++) {
                GameMenuPanel.gaugeDone[gi] = true;
            }
            GameMenuPanel.gaugeCurrent = new int[allies.length];
            GameMenuPanel.gaugeHeights = new short[allies.length];
            // The gauge image and ten effect sprites are loaded once and kept in statics. The
            // sprites are indexed by ally position.
            if (GameMenuPanel.gaugeImage == null) {
                GameMenuPanel.gaugeImage = ResourceCache.loadImage("/sys/arrow03.png", 0);
                GameMenuPanel.gaugeEffects = new Sprite2[10];
                for (byte gi = 0; gi < GameMenuPanel.gaugeEffects.length; gi++) {
                    GameMenuPanel.gaugeEffects[gi] = new Sprite2();
                    GameMenuPanel.gaugeEffects[gi].loadSheetWithPath("/sys/levelup01.av", "/sys/pics", 0);
                    GameMenuPanel.gaugeEffects[gi].looping = false;
                }
            }
            levelUpStats = new short[allies.length][2];

            // This is the percentage applied to raw experience. With experienceBonus[2] = 1 and no
            // artifact or quest bonus it is 100, and experience passes through unchanged.
            int expPercent = ShopScreen.experienceBonus[2] * 100 + Artifact.sumDropMoneyExpRate() + Quest.countBonus(13);
            for (byte ri = 0; ri < allies.length; ri++) {
                // Allies at or above pageSize are skipped unless feature18 is unlocked. Dead
                // allies are skipped unless feature5 is unlocked.
                if (!ShopScreen.feature18Unlocked && allies[ri].attributes[0] >= ShopScreen.pageSize) {
                    continue;
                }
                if (allies[ri].attributes[3] > 0 || ShopScreen.feature5Unlocked) {
                } else {
                    continue;
                }

                int rawExp = 9999;
                for (byte ei = 0; enemies != null && ei < enemies.length; ei++) {
                    int actorLevel = allies[ri].attributes[0];
                    int obsLevel = enemies[ei].obstacles.stats[9];
                    int gapRate = getLevelGapBonus(actorLevel, obsLevel);
                    // gapRate is a percentage. With stats[7] = 50 and gapRate = 80, this adds 40.
                    rawExp += enemies[ei].obstacles.stats[7] * gapRate / 100;
                }
                if (rawExp > 0) {
                    int expGain = rawExp * expPercent / 100;
                    allies[ri].attributes[1] += expGain * 20;
                    GameMenuPanel.gaugeTotal[ri] = expGain;
                    if (GameMenuPanel.gaugeEffects != null && GameMenuPanel.gaugeEffects[ri] != null) {
                        GameMenuPanel.gaugeEffects[ri].setFrame(0);
                        GameMenuPanel.gaugeEffects[ri].looping = true;
                        GameMenuPanel.gaugeDone[ri] = false;
                    }
                    GameMenuPanel.cacheDirty = true;
                    short levelBefore = (short) allies[ri].attributes[0];
                    levelUpStats[ri][0] = levelBefore;
                    // One gain can give several levels. Each pass subtracts the current threshold
                    // and recomputes it for the new level. For example, 250 experience against a
                    // need of 100 gives +1 level and 150 left, which is then compared with the new
                    // level's need.
                    while (allies[ri].attributes[1] >= allies[ri].attributes[2]) {
                        allies[ri].attributes[0]++;
                        GameData.addScore(1, 1, 0);
                        allies[ri].attributes[1] -= allies[ri].attributes[2];
                        allies[ri].attributes[2] = calcExpForLevel(allies[ri].attributes[0]);
                    }
                    levelUpStats[ri][1] = (short) allies[ri].attributes[0];
                    byte levelAfter = (byte) allies[ri].attributes[0];
                    byte levelGain = (byte) (levelAfter - levelBefore);
                    if (levelGain > 0) {
                        // The arrays are allocated on the first level-up only. Entries for allies
                        // without a level-up stay null.
                        if (labels == null) {
                            labels = new String[allies.length][];
                            levels = new short[allies.length];
                            lineStartTimes = new long[allies.length];
                        }
                        String suffix = Quest.applyUpgradeGains(allies[ri], levelGain);
                        labels[ri] = ResourceUtils.splitAndWrapLines(suffix, "，", 100);
                    }
                }
            }

            GameData.syncBattlers(allies);

            int totalCrit = 0;
            short allyCount0 = 0;
            // Money sums stats[8] * gapRate / 100 over every ally–enemy pair, then divides by the
            // ally count. allyCount0 sums the gap rates: with 2 allies, 3 enemies and all rates at
            // 100 it is 600, and line 423 averages it to 100.
            for (byte ai = 0; ai < allies.length; ai++) {
                for (byte ei = 0; enemies != null && ei < enemies.length; ei++) {
                    int actorLevel = allies[ai].attributes[0];
                    int obsLevel = enemies[ei].obstacles.stats[9];
                    int gapRate = getLevelGapBonus(actorLevel, obsLevel);
                    totalCrit += enemies[ei].obstacles.stats[8] * gapRate / 100;
                    allyCount0 += gapRate;
                }
            }
            int randCri0 = totalCrit / allies.length;
            StringBuffer rewardMsg = new StringBuffer();
            StringBuffer finalReward = rewardMsg;
            if (randCri0 > 0) {
                int coinBonus = Artifact.sumDropMoneyExpRate() + Quest.countBonus(15);
                // coinBonus is a percentage. With 100 base coins and a bonus of 50, the result is
                // 150. The multiplier is shown only when the bonus exceeds 100.
                int radius = randCri0 * (coinBonus + 100) / 100;
                if (coinBonus > 100) {
                    finalReward.append("银两+").append(radius).append("（").append(GameScreen.formatVersion(coinBonus + 100)).append("倍）");
                } else {
                    finalReward.append("银两+").append(radius);
                }
                messagePanel.addText(finalReward.toString(), null, 12175062);
                GameData.addMoney(radius);
            }
            ConsumableCatalog.loadItemData();
            short allyCount = allyCount0;
            allyCount = (short) (allyCount / (enemies.length * allies.length));
            int bagFullShown = 0;
            for (byte ei = 0; enemies != null && ei < enemies.length; ei++) {
                byte i = 0;
                while (enemies[ei].obstacles.dropEquipIds != null && i < enemies[ei].obstacles.dropEquipIds.length) {
                    // Once the equipment bag count reaches rateBase, this enemy's remaining
                    // equipment drops are skipped. The notice is shown at most once per
                    // settlement.
                    if (GameData.countEquipSlots() < GameData.rateBase) {
                        int rate = 0;
                        if (enemies[ei].obstacles.dropEquipChances != null && i < enemies[ei].obstacles.dropEquipChances.length) {
                            short randEd = enemies[ei].obstacles.dropEquipChances[i];
                            int chance = applyDifficulty(randEd, allyCount);
                            // Drop chances are out of 1000. A chance of 50 with a 20 % artifact
                            // rate gives a threshold of 60, which passes on 61 of the values
                            // 0..999.
                            int threshold = chance + chance * Artifact.sumDropItemRate() / 100;
                            int rar = Math.abs(GameView.instance.random.nextInt()) % 1000;
                            if (rar <= threshold) {
                                rate = 1;
                            }
                        }

                        if (rate != 0) {
                            short eqi = Equipment.indexOfId(enemies[ei].obstacles.dropEquipIds[i]);
                            if (eqi >= 0) {
                                byte eqLen = 0;
                                Drawing.vibrate(1, 1000);
                                String msgEq = "获得" + Equipment.itemNames[eqi] + "(" + Equipment.tierNames[eqLen] + ")";
                                msgEq = "<0x000000-0xffffff>获得" + Equipment.itemNames[eqi] + "(" + Equipment.tierNames[eqLen] + ")</>";
                                GameData.addEquip(enemies[ei].obstacles.dropEquipIds[i], 1);
                                messagePanel.addText(msgEq, null, Equipment.tierColors[eqLen]);
                            }
                        }
                    } else {
                        if (bagFullShown == 0) {
                            messagePanel.addText("包裹中装备格子不够，请及时清理", null, 16777215);
                        }

                        bagFullShown = 1;
                        break;
                    }

                    ++i;
                }

                for (byte di = 0; enemies[ei].obstacles.dropItemIds != null && di < enemies[ei].obstacles.dropItemIds.length; di++) {
                    short ed = ConsumableCatalog.indexOf(enemies[ei].obstacles.dropItemIds[di]);
                    if (ed >= 0) {
                        boolean flag = false;
                        if (ConsumableCatalog.flags[ed] == 4) {
                            // 任务道具：仅当任务条件仍未满足时才掉落
                            for (byte ix = 0; GameData.events != null && ix < GameData.events.length; ix++) {
                                int[][] cond;
                                if (GameData.events[ix].type == 1 && (cond = Quest.getConditions(GameData.events[ix].value, 2)) != null) {
                                    for (byte quest = 0; quest < cond.length; quest++) {
                                        if (cond[quest][0] == enemies[ei].obstacles.dropItemIds[di] && ConsumableCatalog.countOf(cond[quest][0]) < cond[quest][1]) {
                                            flag = true;
                                        }
                                    }
                                }
                            }
                        } else if (ConsumableCatalog.flags[ed] != 7 || ConsumableCatalog.countOf(enemies[ei].obstacles.dropItemIds[di]) <= 0) {
                            flag = true;
                        }

                        if (flag) {
                            int rate = 0;
                            if (enemies[ei].obstacles.dropItemChances != null && di < enemies[ei].obstacles.dropItemChances.length) {
                                short randEx = enemies[ei].obstacles.dropItemChances[di];
                                int chance = applyDifficulty(randEx, allyCount);
                                int threshold = chance + chance * Artifact.sumDropItemRate() / 100;
                                int rar = Math.abs(GameView.instance.random.nextInt()) % 1000;
                                if (rar <= threshold) {
                                    rate = 1;
                                }
                            }

                            // Type 4 and type 7 drops ignore the consumable bag limit.
                            if (rate != 0 && (ConsumableCatalog.countUsable() < GameData.rateScale || ConsumableCatalog.flags[ed] == 4 || ConsumableCatalog.flags[ed] == 7)) {
                                ConsumableCatalog.addItemById(enemies[ei].obstacles.dropItemIds[di], 1);
                                String msgEq = "获得" + ConsumableCatalog.names[ed];
                                messagePanel.addText(msgEq, null, 16777215);
                            }
                        }
                    }
                }

                // This block sits inside the per-enemy loop. Each matching artifact gains 200
                // power and a panel line once per enemy.
                if (Artifact.instances != null) {
                    byte gl = (byte) Artifact.instances.length;

                    for (byte ti = 0; ti < gl; ++ti) {
                        if (Artifact.instances[ti] != null && Artifact.instances[ti].owned && Artifact.instances[ti].level < Artifact.maxLevel) {
                            boolean dosent = false;

                            for (byte eqC = 0; eqC < allies.length; ++eqC) {
                                if (Artifact.instances[ti].kind == allies[eqC].actorId) {
                                    dosent = true;
                                    break;
                                }
                            }

                            if (dosent) {
                                Artifact.instances[ti].power += 200;
                                messagePanel.addText(Artifact.instances[ti].name + " 灵力点 +2", null, 12175062);
                                if (Artifact.instances[ti].levelUp()) {
                                    messagePanel.addText(Artifact.instances[ti].name + " 升到 " + Artifact.instances[ti].level + "级", null, 12175062);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // 失败：不结算
            messagePanel.addText("战斗失败", null, 12175062);
        }

        // This runs for both victory and defeat, but not after the skipRewards return.
        finalizePanel(messagePanel);
    }

    static byte actionDirection;
    private byte[] dirTable;

    private Image attackImage;

}
