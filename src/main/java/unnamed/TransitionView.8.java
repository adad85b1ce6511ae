package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Applies skill side effects between allies and enemies, queues hit sprites and floating numbers,
 * and tiles the black backdrop.
 */
public final class TransitionView {

    private LoadingScreen battleHost;
    private Image background;
    private Image cursorImage;
    private Image[] effectFrames2;
    Actor[] enemies;
    Actor[] allies;
    private Image attackImage;
    private Image arrowSheet;
    static byte battleType;
    private boolean active2;
    private boolean dirty;
    private Sprite2 bgAnim;
    private byte chargeTriggered;
    private DamageNumber[] damageNumbers;
    private boolean actionPending;
    private Sprite2[] activeAnimations;
    static int battleTick;
    static Image blackBackground;

    private void resetActionTimers() {
        // The byte index walks allies and then enemies, so the two arrays together must hold fewer
        // than 128 actors. Only living actors (ally baseAttackStats[3] > 0, enemy
        // obstacles.bonusStats[0] > 0) have score reset to height2 and startTime cleared. Dead
        // ones keep their values.
        for (byte idx = 0; idx < allies.length + enemies.length; idx++) {
            if (idx < allies.length) {
                if (allies[idx].baseAttackStats[3] > 0) {
                    allies[idx].score = allies[idx].height2;
                    allies[idx].startTime = 0L;
                }
            } else if (enemies[idx - allies.length].obstacles.bonusStats[0] > 0) {
                enemies[idx - allies.length].score = enemies[idx - allies.length].height2;
                enemies[idx - allies.length].startTime = 0L;
            }
        }
    }

    private void castSkill(Listener skill, int skillId, Actor caster) {
        short typeIdx;
        byte chanceRoll;
        byte effectType;
        byte forcedLevel;
        short casterMaxLevel;
        // An unknown skill id, or an effect entry of zero or less, means there is no side effect,
        // so nothing is rolled.
        if ((typeIdx = Listener.indexOfSkill(skillId)) < 0 || Listener.skillEffects[typeIdx] <= 0) {
            return;
        }
        chanceRoll = (byte) (Math.abs(GameView.random.nextInt()) % 100);
        // Without a skill object (the enemy-cast path) the effect level is fixed at 3.
        forcedLevel = 3;
        if (skill != null) {
            forcedLevel = skill.level;
        }
        casterMaxLevel = forcedLevel;
        effectType = Listener.skillEffects[typeIdx];
        short maxRoll;
        {
            // chance in percent: base + per-level step, or always when no steps are given
            short effTypeIdx;
            if ((effTypeIdx = Listener.indexOfEffect(effectType)) >= 0) {
                if (Listener.effectChances[effTypeIdx] == null || Listener.effectChances[effTypeIdx].length == 1) {
                    maxRoll = 100;
                } else {
                    int chanceVal;
                    chanceVal = Listener.effectChances[effTypeIdx][0] + Listener.effectChances[effTypeIdx][1] * casterMaxLevel;
                    if (chanceVal < 0) {
                        chanceVal = 100;
                    }
                    maxRoll = (short) chanceVal;
                }
            } else {
                // An unknown effect still passes on a roll of 0, so about 1 time in 100.
                maxRoll = 0;
            }
        }
        // The comparison is inclusive. Base 20 plus step 5 at level 3 gives 35, which passes rolls
        // 0 to 35, that is 36 of 100. Any maxRoll of 99 or more always passes.
        if (chanceRoll <= maxRoll) {
            dirty = true;
            // The shared skill sheet is loaded once and then kept.
            if (bgAnim == null) {
                bgAnim = new Sprite2();
                bgAnim.loadSheetWithPath("/battle/btskst.av", "/battle/pics/", 0);
            }
            if (skill != null) {
                int power = Listener.skillPower(caster, (short) skill.skillId, skill.level, (byte) 1)
                        * ShopScreen.saveVersion;
                // skill targets are stored as enemy index + 10
                for (byte targetCount = 0; skill.targets != null && targetCount < skill.targets.length; targetCount++) {
                    int playerDef = enemies[skill.targets[targetCount] - 10].obstacles.bonusStats[5];
                    if (enemies[skill.targets[targetCount] - 10].statBonus != null) {
                        playerDef += enemies[skill.targets[targetCount] - 10].statBonus[3];
                    }
                    int damageVal = skillDamage(caster, enemies[skill.targets[targetCount] - 10], skill);
                    applySkillEffect(caster, enemies[skill.targets[targetCount] - 10], effectType, skill.level,
                            power, damageVal, playerDef, true);
                    // These flags are set only when at least one target exists. The enemy-cast
                    // branch leaves them unchanged.
                    actionPending = true;
                    active2 = true;
                }
            } else {
                int defPower = Listener.skillPower(caster, (byte) skillId, forcedLevel, (byte) 2);
                // On the enemy-cast path the targets are the allies listed in
                // caster.targetIndices, and isEnemy is passed as false.
                for (byte targetCount = 0; caster.targetIndices != null && targetCount < caster.targetIndices.length;
                        targetCount++) {
                    int attackVal = allies[caster.targetIndices[targetCount]].getFinalDefense()
                            * ShopScreen.saveVersion;
                    int damageVal = attackDamage(caster, allies[caster.targetIndices[targetCount]], defPower);
                    applySkillEffect(caster, allies[caster.targetIndices[targetCount]], effectType, forcedLevel,
                            defPower, damageVal, attackVal, false);
                }
            }
        }
    }

    private boolean drawAnimations(Graphics graphics) {
        // An animation is drawn once more on its last frame before its slot is cleared. Otherwise
        // it advances on every second frame.
        for (byte i = 0; activeAnimations != null && i < activeAnimations.length; i++) {
            if (activeAnimations[i] != null) {
                activeAnimations[i].draw(graphics);
                if (activeAnimations[i].getFrame() >= activeAnimations[i].getFrameCount() - 1) {
                    activeAnimations[i] = null;
                } else if (GameView.instance.frameCounter % 2 == 0) {
                    activeAnimations[i].nextFrame(false);
                }
            }
        }
        // This returns true when no slot is occupied, including when the array is null. Dropping
        // the array lets the next append start from empty.
        boolean allDone = true;
        for (byte i = 0; activeAnimations != null && i < activeAnimations.length; i++) {
            if (activeAnimations[i] != null) {
                allDone = false;
                break;
            }
        }
        if (allDone) {
            activeAnimations = null;
            return true;
        }
        return false;
    }

    /**
     * The parameter named defPower receives the damage already worked out by skillDamage or
     * attackDamage, and statDelta receives the target's defense. isEnemy true means the target
     * sits in enemies and the caster in allies. Allies are read through baseAttackStats (3 is
     * life, bounded by getLife; 5 is magic, bounded by getMagic). Enemies are read through
     * obstacles.bonusStats (0/1 are life and its max, 2/3 are magic and its max). Ids not handled
     * below only play the sprite.
     */
    private void applySkillEffect(Actor caster, Actor target, byte actionId, byte level, int power, int defPower,
            int statDelta, boolean isEnemy) {
        short typeIdx;
        if ((typeIdx = Listener.indexOfEffect(actionId)) < 0) {
            return;
        }
        // Id 13 aimed at an enemy whose obstacles.mode is 1 returns before the sprite is made, so
        // no animation and no number appear.
        if (actionId == 13 && isEnemy && target.obstacles.mode == 1) {
            return;
        }
        Sprite2 spr = new Sprite2();
        // An effect sprite name of "0" keeps the default sheet. Any other name replaces frame
        // btskex01.gf with that name plus ".gf".
        if (!Listener.effectSprites[typeIdx].equals("0")) {
            // swap the default effect frame for the effect's own picture
            String[] oldNames = {"btskex01.gf"};
            String[] newNames = {new StringBuffer().append(Listener.effectSprites[typeIdx]).append(".gf").toString()};
            spr.loadSheetWithReplacements("/battle/btex.av", "/battle/pics/", oldNames, newNames, null, null, 0);
        } else {
            spr.loadSheetWithPath("/battle/btex.av", "/battle/pics/", 0);
        }
        // The hit sprite is jittered a few pixels around the target so repeated hits do not stack
        // exactly.
        spr.setPosition(target.homeX + Drawing.randomRange(-4, 4),
                target.homeY - target.spawnY + Drawing.randomRange(-4, 4));
        activeAnimations = Drawing.appendSprite(activeAnimations, spr);
        int amount = 0;
        int numberKind = 1;
        // Ids 1, 2, 5, 7, 9 and 11 deal direct life damage in the last else branch. Ids 3 and 4
        // drain. Every other id goes through the chain below.
        if (actionId != 1 && actionId != 2 && actionId != 5 && actionId != 9 && actionId != 11 && actionId != 7) {
            if (actionId != 3 && actionId != 4) {
                if (actionId == 6) {
                    // Id 6 moves the same value of both life and magic from target to caster. The
                    // caster gains even when the target is already at zero, and the target loses
                    // only while alive. Each pair of numbers shows life as kind 1 and magic as
                    // kind 3, drawn 5 pixels lower.
                    short value = effectValue(actionId, level);
                    if (isEnemy) {
                        caster.baseAttackStats[3] = clampAdd(caster.baseAttackStats[3], caster.getLife(), value);
                        caster.baseAttackStats[5] = clampAdd(caster.baseAttackStats[5], caster.getMagic(), value);
                        int x = caster.homeX + caster.offsetX;
                        int y = caster.homeY + caster.offsetY - caster.spawnY;
                        if (value != 0) {
                            damageNumbers = DamageNumber.append(damageNumbers, new DamageNumber(value, 1, 1, x, y, isEnemy));
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(value, 1, 3, x, y + 5, isEnemy));
                        }
                        if (target.obstacles.bonusStats[0] > 0) {
                            target.obstacles.bonusStats[0] = clampAdd(target.obstacles.bonusStats[0],
                                    target.obstacles.bonusStats[1], -value);
                            target.obstacles.bonusStats[2] = clampAdd(target.obstacles.bonusStats[2],
                                    target.obstacles.bonusStats[3], -value);
                        }
                        short targetX = target.homeX;
                        int targetY = target.homeY - target.spawnY;
                        if (value != 0) {
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(-value, 1, 1, targetX, targetY, !isEnemy));
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(-value, 1, 3, targetX, targetY + 5, !isEnemy));
                        }
                    } else {
                        caster.obstacles.bonusStats[0] = clampAdd(caster.obstacles.bonusStats[0],
                                caster.obstacles.bonusStats[1], value);
                        caster.obstacles.bonusStats[2] = clampAdd(caster.obstacles.bonusStats[2],
                                caster.obstacles.bonusStats[3], value);
                        int x = caster.homeX + caster.offsetX;
                        int y = caster.homeY + caster.offsetY - caster.spawnY;
                        if (value != 0) {
                            damageNumbers = DamageNumber.append(damageNumbers, new DamageNumber(value, 1, 1, x, y, isEnemy));
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(value, 1, 3, x, y + 5, isEnemy));
                        }
                        if (target.baseAttackStats[3] > 0) {
                            target.baseAttackStats[3] = clampAdd(target.baseAttackStats[3], target.getLife(), -value);
                            target.baseAttackStats[5] = clampAdd(target.baseAttackStats[5], target.getMagic(), -value);
                        }
                        short targetX = target.homeX;
                        int targetY = target.homeY - target.spawnY;
                        if (value != 0) {
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(-value, 1, 1, targetX, targetY, !isEnemy));
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(-value, 1, 3, targetX, targetY + 5, !isEnemy));
                        }
                    }
                } else if (actionId == 8) {
                    // Id 8 lowers the target's attack by a percent for the duration: attack 60 at
                    // 25 gives -15.
                    byte duration = effectDuration(actionId, level);
                    if (isEnemy) {
                        if (target.obstacles.bonusStats[0] > 0) {
                            addStatChange(target, 2,
                                    -(target.obstacles.bonusStats[4] * effectValue(actionId, level) / 100), duration);
                        }
                    } else if (target.baseAttackStats[3] > 0) {
                        addStatChange(target, 2, -(target.getAttack() * effectValue(actionId, level) / 100), duration);
                    }
                } else if (actionId == 10) {
                    // The percent is drawn between the first and second effect values. With 10
                    // percent of a caster life of 200, the caster loses 20, and with a multiplier
                    // of 3 the target loses 60.
                    int percent = Drawing.randomRange(effectValue(actionId, level), effectSecondValue(actionId, level));
                    if (isEnemy) {
                        if (target.obstacles.bonusStats[0] > 0) {
                            // An ally caster pays from its current life here, while the
                            // enemy-caster branch below pays from its max life.
                            int casterLoss = percent * caster.baseAttackStats[3] / 100;
                            int targetLoss = casterLoss * effectMultiplier(actionId);
                            caster.baseAttackStats[3] = clampAdd(caster.baseAttackStats[3], caster.getLife(),
                                    -casterLoss);
                            target.obstacles.bonusStats[0] = clampAdd(target.obstacles.bonusStats[0],
                                    target.obstacles.bonusStats[1], -targetLoss);
                            int x = caster.homeX + caster.offsetX;
                            int y = caster.homeY + caster.offsetY - caster.spawnY;
                            if (casterLoss != 0) {
                                damageNumbers = DamageNumber.append(damageNumbers,
                                        new DamageNumber(-casterLoss, 1, 1, x, y, !isEnemy));
                            }
                            short targetX = target.homeX;
                            int targetY = target.homeY - target.spawnY;
                            if (targetLoss != 0) {
                                damageNumbers = DamageNumber.append(damageNumbers,
                                        new DamageNumber(-targetLoss, 1, 1, targetX, targetY, !isEnemy));
                            }
                        }
                    } else if (target.baseAttackStats[3] > 0) {
                        int casterLoss = percent * caster.obstacles.bonusStats[1] / 100;
                        int targetLoss = casterLoss * effectMultiplier(actionId);
                        caster.obstacles.bonusStats[0] = clampAdd(caster.obstacles.bonusStats[0],
                                caster.obstacles.bonusStats[1], -casterLoss);
                        target.baseAttackStats[3] = clampAdd(target.baseAttackStats[3], target.getLife(), -targetLoss);
                        int x = caster.homeX + caster.offsetX;
                        int y = caster.homeY + caster.offsetY - caster.spawnY;
                        if (casterLoss != 0) {
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(-casterLoss, 1, 1, x, y, !isEnemy));
                        }
                        short targetX = target.homeX;
                        int targetY = target.homeY - target.spawnY;
                        if (targetLoss != 0) {
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(-targetLoss, 1, 1, targetX, targetY, !isEnemy));
                        }
                    }
                } else if (actionId == 12) {
                    byte duration = effectDuration(actionId, level);
                    if (isEnemy) {
                        if (target.obstacles.bonusStats[0] > 0) {
                            target.moved = duration;
                        }
                    } else if (target.baseAttackStats[3] > 0) {
                        target.moved = duration;
                    }
                    // These resets and the decrement run even when the target is dead. A live
                    // target is left with moved equal to duration - 1.
                    target.startTime = 0L;
                    target.score = 0;
                    target.height2 = 0;
                    target.width2 = 0;
                    target.counter = 0;
                    target.moved--;
                } else if (actionId == 13) {
                    // Id 13 sets the target's life to zero, and the number shown is the life that
                    // was removed.
                    if (isEnemy) {
                        if (target.obstacles.bonusStats[0] > 0) {
                            amount = target.obstacles.bonusStats[0];
                            target.obstacles.bonusStats[0] = 0;
                        }
                    } else if (target.baseAttackStats[3] > 0) {
                        amount = target.baseAttackStats[3];
                        target.baseAttackStats[3] = 0;
                    }
                    short targetX = target.homeX;
                    int targetY = target.homeY - target.spawnY;
                    if (amount != 0) {
                        damageNumbers = DamageNumber.append(damageNumbers,
                                new DamageNumber(-amount, 1, 1, targetX, targetY, !isEnemy));
                    }
                } else if (actionId == 14) {
                    // Each enemy can be looted once, and only while alive. battleTick counts
                    // successful loots.
                    if (isEnemy && target.obstacles.bonusStats[0] > 0 && !target.looted) {
                        short rewardIdx;
                        short reward;
                        if ((rewardIdx = Listener.indexOfEffect(actionId)) >= 0 && Listener.effectRewardParams != null
                                && Listener.effectRewardParams[rewardIdx] != null
                                && Listener.effectRewardParams[rewardIdx].length >= 2) {
                            short base = Listener.effectRewardParams[rewardIdx][0];
                            short divisor = Listener.effectRewardParams[rewardIdx][1];
                            // For example, base 10 with stat 45 and divisor 4 gives 10 + 11 = 21.
                            // The divisor must not be 0, since integer division by zero throws.
                            reward = (short) (base + target.obstacles.bonusStats[8] / divisor);
                        } else {
                            // Without reward params the enemy is still marked looted and counted,
                            // with a reward of 0.
                            reward = 0;
                        }
                        PlayerStats.addReward(reward);
                        target.looted = true;
                        battleTick++;
                    }
                } else if (actionId == 15) {
                    // Id 15 lowers stat 0 by a flat value for the duration.
                    byte duration = effectDuration(actionId, level);
                    short eff = effectValue(actionId, level);
                    if (isEnemy) {
                        if (target.obstacles.bonusStats[0] > 0) {
                            addStatChange(target, 0, -eff, duration);
                        }
                    } else if (target.baseAttackStats[3] > 0) {
                        addStatChange(target, 0, -eff, duration);
                    }
                } else if (actionId == 16) {
                    // Ids 16, 18 and 19 raise the caster's own stats rather than the target's:
                    // attack (2), dodge (5) and speed (4). Id 18 applies only to an ally caster.
                    byte duration = effectDuration(actionId, level);
                    if (isEnemy) {
                        if (caster.baseAttackStats[3] > 0) {
                            addStatChange(caster, 2, effectValue(actionId, level) * caster.getAttack() / 100, duration);
                        }
                    } else if (caster.obstacles.bonusStats[0] > 0) {
                        addStatChange(caster, 2,
                                effectValue(actionId, level) * caster.obstacles.bonusStats[4] / 100, duration);
                    }
                } else if (actionId == 17) {
                    // Id 17 raises the target's defense (stat 3) by a percent of its current
                    // defense.
                    byte duration = effectDuration(actionId, level);
                    if (isEnemy) {
                        if (target.obstacles.bonusStats[0] > 0) {
                            addStatChange(target, 3,
                                    effectValue(actionId, level) * target.obstacles.bonusStats[5] / 100, duration);
                        }
                    } else if (target.baseAttackStats[3] > 0) {
                        addStatChange(target, 3, effectValue(actionId, level) * target.getDefense() / 100, duration);
                    }
                } else if (actionId == 18) {
                    byte duration = effectDuration(actionId, level);
                    if (isEnemy && caster.baseAttackStats[3] > 0) {
                        addStatChange(caster, 5, effectValue(actionId, level) * caster.getDodge() / 100, duration);
                    }
                } else if (actionId == 19) {
                    byte duration = effectDuration(actionId, level);
                    if (isEnemy) {
                        if (caster.baseAttackStats[3] > 0) {
                            addStatChange(caster, 4, effectValue(actionId, level) * caster.getSpeed() / 100, duration);
                        }
                    } else if (caster.obstacles.bonusStats[0] > 0) {
                        addStatChange(caster, 4,
                                effectValue(actionId, level) * caster.obstacles.bonusStats[6] / 100, duration);
                    }
                }
            } else {
                // 3 drains life, 4 drains magic
                short inc = effectValue(actionId, level);
                // The caster gains inc before the target is checked, so it gains even when the
                // target has nothing left to drain.
                if (isEnemy) {
                    if (actionId == 3) {
                        caster.baseAttackStats[3] = clampAdd(caster.baseAttackStats[3], caster.getLife(), inc);
                    } else if (actionId == 4) {
                        caster.baseAttackStats[5] = clampAdd(caster.baseAttackStats[5], caster.getMagic(), inc);
                        numberKind = 3;
                    }
                    int x = caster.homeX + caster.offsetX;
                    int y = caster.homeY + caster.offsetY - target.spawnY;
                    if (inc != 0) {
                        damageNumbers = DamageNumber.append(damageNumbers,
                                new DamageNumber(inc, 1, numberKind, x, y, isEnemy));
                    }
                    if (actionId == 3) {
                        if (target.obstacles.bonusStats[0] > 0) {
                            target.obstacles.bonusStats[0] = clampAdd(target.obstacles.bonusStats[0],
                                    target.obstacles.bonusStats[1], -inc);
                        }
                    } else if (actionId == 4 && target.obstacles.bonusStats[2] > 0) {
                        target.obstacles.bonusStats[2] = clampAdd(target.obstacles.bonusStats[2],
                                target.obstacles.bonusStats[3], -inc);
                    }
                    short targetX = target.homeX;
                    int targetY = target.homeY - target.spawnY;
                    if (inc != 0 && numberKind != 0) {
                        damageNumbers = DamageNumber.append(damageNumbers,
                                new DamageNumber(-inc, 1, numberKind, targetX, targetY, !isEnemy));
                    }
                } else {
                    if (actionId == 3) {
                        caster.obstacles.bonusStats[0] = clampAdd(caster.obstacles.bonusStats[0],
                                caster.obstacles.bonusStats[1], inc);
                    } else if (actionId == 4) {
                        caster.obstacles.bonusStats[2] = clampAdd(caster.obstacles.bonusStats[2],
                                caster.obstacles.bonusStats[3], inc);
                        numberKind = 3;
                    }
                    int x = caster.homeX + caster.offsetX;
                    int y = caster.homeY + caster.offsetY - caster.spawnY;
                    if (inc != 0) {
                        damageNumbers = DamageNumber.append(damageNumbers,
                                new DamageNumber(inc, 1, numberKind, x, y, isEnemy));
                    }
                    if (actionId == 3) {
                        if (target.baseAttackStats[3] > 0) {
                            target.baseAttackStats[3] = clampAdd(target.baseAttackStats[3], target.getLife(), -inc);
                        }
                    } else if (actionId == 4 && target.baseAttackStats[5] > 0) {
                        target.baseAttackStats[5] = clampAdd(target.baseAttackStats[5], target.getMagic(), -inc);
                    }
                    short targetX = target.homeX;
                    int targetY = target.homeY - target.spawnY;
                    if (inc != 0 && numberKind != 0) {
                        damageNumbers = DamageNumber.append(damageNumbers,
                                new DamageNumber(-inc, 1, numberKind, targetX, targetY, !isEnemy));
                    }
                }
            }
        } else {
            // Amount per id: 1 and 9 are a flat value; 2 is a percent of power (150 at 20 gives
            // 30); 7 is a percent of the precomputed damage. For 5, defense 40 with value 25 is
            // cut to 40 - 10 = 30 before calcDamage.
            if (actionId != 1 && actionId != 9) {
                if (actionId == 2) {
                    amount = power * effectValue(actionId, level) / 100;
                } else if (actionId == 5) {
                    // ignores part of the target's defense
                    amount = calcDamage(power, statDelta - effectValue(actionId, level) * statDelta / 100);
                } else if (actionId == 7) {
                    amount = defPower * effectValue(actionId, level) / 100;
                }
            } else {
                amount = effectValue(actionId, level);
            }
            if (isEnemy) {
                if (actionId == 11) {
                    // This replaces any amount set above with a percent of the target's current
                    // life: 25 of 80 gives 20.
                    amount = effectValue(actionId, level) * target.obstacles.bonusStats[0] / 100;
                } else if (actionId == 7) {
                    // Id 7 also slows its own caster by the second percent for the second
                    // duration, and only while the caster is alive.
                    byte slowDuration = effectSecondDuration(actionId, level);
                    if (caster.baseAttackStats[3] > 0) {
                        addStatChange(caster, 4,
                                -(caster.getSpeed() * effectSecondValue(actionId, level) / 100), slowDuration);
                    }
                }
                if (target.obstacles.bonusStats[0] > 0) {
                    target.obstacles.bonusStats[0] = clampAdd(target.obstacles.bonusStats[0],
                            target.obstacles.bonusStats[1], -amount);
                }
            } else {
                if (actionId == 11) {
                    amount = effectValue(actionId, level) * target.baseAttackStats[3] / 100;
                } else if (actionId == 7) {
                    byte slowDuration = effectSecondDuration(actionId, level);
                    if (caster.obstacles.bonusStats[0] > 0) {
                        addStatChange(caster, 4,
                                -(caster.obstacles.bonusStats[6] * effectSecondValue(actionId, level) / 100),
                                slowDuration);
                    }
                }
                if (target.baseAttackStats[3] > 0) {
                    target.baseAttackStats[3] = clampAdd(target.baseAttackStats[3], target.getLife(), -amount);
                }
            }
            short targetX = target.homeX;
            int targetY = target.homeY - target.spawnY;
            if (amount != 0) {
                damageNumbers = DamageNumber.append(damageNumbers,
                        new DamageNumber(-amount, 1, 1, targetX, targetY, !isEnemy));
            }
        }
    }

    private static void drawBlackBackground(Graphics graphics, int x, int y, int width, int height) {
        // The image is loaded once and shared by every instance. If the load fails, nothing is
        // drawn and the load is tried again on the next call.
        if (blackBackground == null) {
            blackBackground = ResourceCache.loadImage("/battle/blackbg01.png", 0);
        }
        if (blackBackground != null) {
            // Tile counts round up. Width 100 with a 32-pixel tile gives 3 full columns plus 1
            // partial, covering 128 pixels, so the last tile spills past the region unless
            // clipped. The byte counters allow at most 127 tiles per axis, and a width or height
            // of 0 draws nothing.
            int fixedCellCol = width / blackBackground.getWidth();
            int lastCellCol = width % blackBackground.getWidth() != 0 ? 1 : 0;
            int fixedCellRow = height / blackBackground.getHeight();
            int lastCellRow = height % blackBackground.getHeight() != 0 ? 1 : 0;
            for (byte fx = 0; fx < fixedCellCol + lastCellCol; fx++) {
                for (byte fy = 0; fy < fixedCellRow + lastCellRow; fy++) {
                    int drawX = x + blackBackground.getWidth() * fx;
                    int drawY = y + blackBackground.getHeight() * fy;
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    graphics.drawImage(blackBackground, drawX, drawY, 20);
                }
            }
        }
    }

}
