package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen state for turn order, unit actions, floating numbers and defeat effects.
 */
public final class TransitionView {
    private boolean active = false;
    short[] turnOrder;
    boolean ready;
    private Image skillImage;
    private Image battleBackground;
    private Image backgroundImage;
    private Image shadowImage;
    private Image cursorImage;
    Actor activeUnit;
    Actor[] allies;
    Actor[] enemies;
    byte actionType;
    boolean autoBattle;
    private DamageNumber[] pendingEffects;
    private DamageNumber[] damageNumbers;
    private DustEffect[] deathEffects;
    private Image arrowSheet;
    private Image attackImage;
    private Image actionWheel;
    private Image barImage;
    private Image cursorImage2;
    private Image overlayImage;
    private Sprite2 chargeEffect;
    private Sprite2 bgAnim;
    private Sprite2[] effectAnims;
    private Sprite2[][] animations;
    private String bannerText;
    private boolean active2;
    private boolean actionPending;
    private short[][] chargeFrames;
    private short[][] attackedData;
    private short[][][] attackAnims;
    static byte battlePhase;
    private byte effectIndex;
    private boolean paused;
    private byte actionTimer;
    private boolean dirty;
    private boolean actionStarted;
    private byte chargeTrigger;
    private byte chargeTriggered;
    private short actionTarget;
    private short frameTick;
    private LoadingScreen battleHost;

    private static int calcFrameDelay(int speed) {
        if (speed <= 0) {
            speed = 1;
        }
        // This is 4000 minus 4 per point of speed minus bonusCount. Speed 250 with no bonus gives
        // 3000. Speed 1000 or more drops to zero or below, so the result is floored at 1.
        int delay = 4000 - speed * 4000 / 1000 - GameData.bonusCount;
        return delay <= 0 ? 1 : delay;
    }

    /**
     * Returns the first row whose column 0 equals id. It returns -1 when nothing matches or the
     * table is null.
     */
    public static short findRowIndex(short[][] table, int id) {
        short found = -1;

        for (short row = 0; table != null && row < table.length; ++row) {
            if (table[row][0] == id) {
                found = row;
                break;
            }
        }

        return found;
    }

    /**
     * Resets all per-turn charge and animation state before loading anything new, so data from the
     * previous unit never carries over.
     */
    private void prepareUnitTurn(Actor unit) {
        if (GameConfig.noCache) ResourceCache.clear();
        this.actionTarget = -1;
        this.frameTick = -1;
        this.chargeEffect = null;
        this.chargeFrames = null;
        this.attackedData = null;
        this.chargeTriggered = 0;
        this.chargeTrigger = 0;
        this.dirty = false;
        this.bgAnim = null;
        if (unit.animIndex == 1) {
            String script = null;
            short skillIdx;
            // A script name of "0" means the skill has no script file, so no charge effect or step
            // tables are loaded.
            if ((skillIdx = Skill.indexOf(unit.stepDistance)) >= 0 && !Skill.scriptNames[skillIdx].equals("0")) {
                script = ResourceUtils.readTextResource("/skill/" + Skill.scriptNames[skillIdx] + ".txt");
            }

            if (script != null) {
                String picsPath;
                if (this.chargeEffect == null) {
                    picsPath = ResourceUtils.getConfigValue(script, "av");
                    this.chargeEffect = new Sprite2();
                    this.chargeEffect.loadSheetWithPath(picsPath, "pics", 0);
                }

                // Rows in the step table are looked up by phase id in column 0, in the 7-column
                // layout used by applyUnitPose and drawSpriteFromTable.
                this.chargeFrames = ResourceUtils.getShortTable(script, "step:", "end", "=");
                this.attackedData = ResourceUtils.getShortTable(script, "atked:", "end", "=");
                this.chargeTrigger = ResourceUtils.getConfigByte(script, "stop");
            }
        }

        if (unit.animIndex == 0) {
            // At least one ally must have baseAttackStats[3] above zero, or this search never
            // ends. It steps forward from the chosen slot and wraps past the last ally to 0.
            while (this.allies[unit.animFrames[0]].baseAttackStats[3] <= 0) {
                ++unit.animFrames[0];
                if (unit.animFrames[0] > this.allies.length - 1) {
                    unit.animFrames[0] = 0;
                }
            }

            adjustEnergy(5);
        } else {
            short skillIdx;
            if (unit.animIndex == 1 && (skillIdx = Skill.indexOf(unit.stepDistance)) >= 0) {
                byte strength;
                // Strength is bonusStats[9] / 10, capped at 6. For example, 45 gives 4 and 80
                // gives 6.
                if ((strength = (byte) (unit.obstacles.bonusStats[9] / 10)) > 6) {
                    strength = 6;
                }

                int power = Skill.calcSkillValue(unit, unit.stepDistance, strength, (byte) 2);
                unit.obstacles.bonusStats[2] = clampAdd(unit.obstacles.bonusStats[2], unit.obstacles.bonusStats[3], -power);
                if (Skill.targetTypes[skillIdx] == 1) {
                    if (Skill.getEffectData(unit.stepDistance)[0] == 1) {
                        while (this.allies[unit.animFrames[0]].baseAttackStats[3] <= 0) {
                            ++unit.animFrames[0];
                            if (unit.animFrames[0] > this.allies.length - 1) {
                                unit.animFrames[0] = 0;
                            }
                        }
                    }

                    adjustEnergy(5);
                } else {
                    // Skills whose target type is not 1 hit every ready hero, and energy grows by
                    // 5 per target.
                    unit.animFrames = getReadyHeroIds();
                    adjustEnergy(5 * unit.animFrames.length);
                }
            }
        }

    }

    private boolean updateDamageNumbers(Graphics g) {
        for (short i = 0; this.damageNumbers != null && i < this.damageNumbers.length; ++i) {
            if (this.damageNumbers[i] != null) {
                this.damageNumbers[i].draw(g);
                this.damageNumbers[i].update();
            }
        }

        if (this.damageNumbers != null) {
            // Removal walks from the end so that removing an entry does not shift the entries
            // still to be checked.
            for (int i = this.damageNumbers.length - 1; i >= 0; --i) {
                if (this.damageNumbers[i] != null && !this.damageNumbers[i].active) {
                    this.damageNumbers = DamageNumber.removeAt(this.damageNumbers, i);
                }
            }
        }

        // Completion is signalled only by a null array, never by a non-null empty one. Finishing
        // also clears actionPending and active2, which ends the pending action.
        if (this.damageNumbers == null) {
            if (this.actionPending) {
                this.actionPending = false;
                this.active2 = false;
            }

            return true;
        }
        return false;
    }

    private boolean updateStatusNumbers(Graphics g) {
        for (short i = 0; this.pendingEffects != null && i < this.pendingEffects.length; ++i) {
            if (this.pendingEffects[i] != null) {
                this.pendingEffects[i].draw(g);
                this.pendingEffects[i].update();
            }
        }

        if (this.pendingEffects != null) {
            for (int i = this.pendingEffects.length - 1; i >= 0; --i) {
                if (this.pendingEffects[i] != null && !this.pendingEffects[i].active) {
                    this.pendingEffects = DamageNumber.removeAt(this.pendingEffects, i);
                }
            }
        }

        if (this.pendingEffects == null) {
            return true;
        }

        return false;
    }

    private boolean updateDeathEffects(Graphics g) {
        byte i;
        for (i = 0; this.enemies != null && i < this.enemies.length; ++i) {
            if (this.enemies[i].obstacles.bonusStats[0] <= 0) {
                // While battleTick.kind is set, a defeated enemy is put back to 1 instead of
                // dying, and no dust effect starts.
                if (GameView.instance.gameScreen.battleTick.kind) {
                    this.enemies[i].obstacles.bonusStats[0] = 1;
                } else {
                    this.enemies[i].visible = false;
                    if (this.deathEffects == null) {
                        // Effects are stored by enemy slot, so this array has the same length as
                        // enemies. An effect is created only for enemies that still have a linked
                        // sprite.
                        this.deathEffects = new DustEffect[this.enemies.length];
                    }

                    if (this.deathEffects != null) {
                        if (this.deathEffects[i] == null && this.enemies[i].linkedSprite != null) {
                            this.deathEffects[i] = new DustEffect(this.enemies[i], true);
                        }

                        if (this.deathEffects[i] != null) {
                            this.deathEffects[i].paint(g);
                            this.deathEffects[i].update();
                            if (!this.deathEffects[i].visible) {
                                this.deathEffects[i] = null;
                                this.enemies[i].image = null;
                                // Clearing linkedSprite keeps line 207 from making a second dust
                                // effect for the same enemy on a later frame, so the score at line
                                // 220 is added only once per defeated enemy.
                                this.enemies[i].linkedSprite = null;
                                this.enemies[i].visible = false;
                                Quest.findIndex(this.enemies[i].artifactId);
                                GameData.addScore(8, this.enemies[i].obstacles.bonusStats[9], 0);
                            }
                        }
                    }
                }
            }
        }

        // Returns true when no dust effect was ever started or when every started effect has
        // finished.
        if (this.deathEffects == null) {
            return true;
        }

        if (this.deathEffects != null) {
            for (i = 0; i < this.deathEffects.length; ++i) {
                if (this.deathEffects[i] != null) {
                    return false;
                }
            }
        }

        return true;
    }

    public static void applyUnitPose(Actor unit, short[][] table, int phaseId, int startX, int startY, int targetX, int targetY) {
        if (unit == null) {
            return;
        }
        // Rows are id, sequence, frame, x scale, x offset, y scale, y offset. A unit without a
        // linked sprite gets no pose change.
        for (short i = 0; table != null && i < table.length; ++i) {
            if (table[i][0] == phaseId) {
                short seqIndex = table[i][1];
                short frameIndex = table[i][2];
                short xScale = table[i][3];
                short xOffset = table[i][4];
                short yScale = table[i][5];
                short yOffset = table[i][6];
                if (unit.linkedSprite != null) {
                    unit.linkedSprite.setSequence(seqIndex);
                    unit.linkedSprite.setFrame(frameIndex);
                    // The offset is relative to the unit's own position, unlike
                    // drawSpriteFromTable, which adds startX. Scales are percentages. With start
                    // 20, target 120, scale 50 and offset 4, the offset is 54.
                    unit.offsetX = (short) ((targetX - startX) * xScale / 100 + xOffset);
                    unit.offsetY = (short) ((targetY - startY) * yScale / 100 + yOffset);
                }
                break;
            }
        }

    }

    public static void drawSpriteFromTable(Graphics g, Sprite2 sprite, short[][] table, int id, int startX, int startY, int targetX, int targetY, boolean mirror) {
        if (sprite == null) {
            return;
        }
        for (short i = 0; table != null && i < table.length; ++i) {
            if (table[i][0] == id) {
                short seqIndex = table[i][1];
                short frameIndex = table[i][2];
                short xScale = table[i][3];
                short xOffset = table[i][4];
                short yScale = table[i][5];
                short yOffset = table[i][6];
                sprite.setSequence(seqIndex);
                sprite.setFrame(frameIndex);
                // Same table layout, but the position is absolute: with the numbers above, posX is
                // 74. Only the first row whose id matches is used.
                sprite.posX = (short) (startX + (targetX - startX) * xScale / 100 + xOffset);
                sprite.posY = (short) (startY + (targetY - startY) * yScale / 100 + yOffset);
                if (mirror) {
                    sprite.paintFlipped(g, true);
                } else {
                    sprite.draw(g);
                }
                break;
            }
        }

    }

    // Applies the share mult/div of an action's effect; playerSide is true when a hero acts
    private void applyActionDamage(Actor actor, int div, int mult, int skillId, boolean playerSide) {
        if (actor.animIndex == 0) {
            int displayType = 1;
            int damage = 0;
            short x;
            int y;
            if (playerSide) {
                // The random 0..9 is added to the enemy's defense. On the enemy side, the random
                // 0..4 is instead added after the reduction.
                int randVariance = Math.abs(GameView.random.nextInt()) % 10;
                int effectiveAtk = actor.getFinalAttack() * ShopScreen.saveVersion;
                // Enemy slots are numbered from 10 in animFrames and skill targets, so subtracting
                // 10 gives the index into enemies; ally slots index allies directly. div must not
                // be zero on this basic-attack path; only the skill branches test it.
                int effectiveDef = this.enemies[actor.animFrames[0] - 10].obstacles.bonusStats[5] + randVariance;
                if (actor.statBonus != null) {
                    effectiveDef += actor.statBonus[3];
                }

                int raw;
                if ((raw = applyDefenseReduction(effectiveAtk, effectiveDef)) <= 0) {
                    // If defense cancels the attack, base damage falls back to half of
                    // baseAttackStats[0] plus 1, so it is never zero before the share. For
                    // example, 30 gives 16. The share then divides it: raw 50 with mult 1 and div
                    // 3 gives 16.
                    raw = actor.baseAttackStats[0] / 2 + 1;
                }

                damage = raw * mult / div;
                int counterDamage = this.rollCounterBonus(actor, this.enemies[actor.animFrames[0] - 10], damage);
                // The counter result replaces the normal damage only while paused and only when it
                // is positive. Display type 2 marks this replaced hit.
                if (this.paused && counterDamage > 0) {
                    damage = counterDamage;
                    displayType = 2;
                }

                this.enemies[actor.animFrames[0] - 10].obstacles.bonusStats[0] = clampAdd(this.enemies[actor.animFrames[0] - 10].obstacles.bonusStats[0], this.enemies[actor.animFrames[0] - 10].obstacles.bonusStats[1], -damage);
                this.enemies[actor.animFrames[0] - 10].spawned = true;
                addHitEffect(this.enemies[actor.animFrames[0] - 10]);
                x = this.enemies[actor.animFrames[0] - 10].homeX;
                y = this.enemies[actor.animFrames[0] - 10].homeY - this.enemies[actor.animFrames[0] - 10].spawnY;
            } else {
                // rollCritical runs before the inBattle test. When inBattle is set, no damage is
                // dealt and a zero is shown with display type 0.
                rollCritical(this.allies[actor.animFrames[0]]);
                if (!this.allies[actor.animFrames[0]].inBattle) {
                    int randVariance = Math.abs(GameView.random.nextInt()) % 5;
                    int effectiveAtk = actor.obstacles.bonusStats[4];
                    if (actor.statBonus != null) {
                        effectiveAtk += actor.statBonus[2];
                    }

                    int raw;
                    if ((raw = applyDefenseReduction(effectiveAtk, this.allies[actor.animFrames[0]].getFinalDefense() * ShopScreen.saveVersion) + randVariance) <= 0) {
                        // Fallback for enemy attacks is bonusStats[9] / 3 + 1. For example, 20
                        // gives 7.
                        raw = actor.obstacles.bonusStats[9] / 3 + 1;
                    }

                    damage = raw * mult / div;
                    this.allies[actor.animFrames[0]].baseAttackStats[3] = clampAdd(this.allies[actor.animFrames[0]].baseAttackStats[3], this.allies[actor.animFrames[0]].getLife(), -damage);
                    this.allies[actor.animFrames[0]].spawned = true;
                    addHitEffect(this.allies[actor.animFrames[0]]);
                    if (this.allies[actor.animFrames[0]].baseAttackStats[3] <= 0) {
                        this.allies[actor.animFrames[0]].flagged = true;
                    }
                } else {
                    displayType = 0;
                }

                x = this.allies[actor.animFrames[0]].homeX;
                y = this.allies[actor.animFrames[0]].homeY - this.allies[actor.animFrames[0]].spawnY;
            }

            // Display type 0 always shows a zero. Any other type with zero damage shows nothing.
            if (damage == 0 || displayType == 0) {
                if (displayType == 0) {
                    this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(0, 1, displayType, x, y, !playerSide));
                }
                return;
            }
            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(-damage, 1, displayType, x, y, !playerSide));
        } else if (actor.animIndex == 1) {
            if (playerSide) {
                Skill skill = actor.skill;
                if (actor != null && skill != null && div != 0 && mult != 0) {
                    short skillIdx;
                    if ((skillIdx = Skill.indexOf(skill.skillId)) >= 0) {
                        int hitType = 1;
                        if (Skill.getEffectData(skill.skillId)[0] == 1) {
                            Skill.runEffect(actor, (short) skill.skillId, skill.skillLevel, (byte) 1);

                            for (byte t = 0; skill.targets != null && t < skill.targets.length; ++t) {
                                int skillDamage = this.calcDamage(actor, this.enemies[skill.targets[t] - 10], skill) * mult / div;
                                int counterDamage = this.rollCounterBonus(actor, this.enemies[skill.targets[t] - 10], skillDamage);
                                if (this.paused && counterDamage > 0) {
                                    skillDamage = counterDamage;
                                    hitType = 2;
                                }

                                this.enemies[skill.targets[t] - 10].spawned = true;
                                addHitEffect(this.enemies[skill.targets[t] - 10]);
                                this.enemies[skill.targets[t] - 10].obstacles.bonusStats[0] = clampAdd(this.enemies[skill.targets[t] - 10].obstacles.bonusStats[0], this.enemies[skill.targets[t] - 10].obstacles.bonusStats[1], -skillDamage);
                                short x = this.enemies[skill.targets[t] - 10].homeX;
                                int y = this.enemies[skill.targets[t] - 10].homeY - this.enemies[skill.targets[t] - 10].spawnY;
                                if (skillDamage != 0 && hitType != 0) {
                                    this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(-skillDamage, 1, hitType, x, y, false));
                                }
                            }
                            return;
                        }
                        // Effect kind 2 acts only on living allies. Sub-kind 0 restores HP,
                        // sub-kind 1 restores MP with display type 3, and any other value becomes
                        // a timed stat change at the skill's rate.
                        if (Skill.getEffectData(skill.skillId)[0] == 2) {
                            byte rate = Skill.getSkillRate((short) skill.skillId, skill.skillLevel);
                            for (byte t = 0; skill.targets != null && t < skill.targets.length; ++t) {
                                if (this.allies[skill.targets[t]].baseAttackStats[3] > 0) {
                                    int power = Skill.getSkillPower(this.allies[skill.targets[t]], (short) skill.skillId, skill.skillLevel);
                                    int skillDamage = power * mult / div;
                                    if (Skill.getEffectData(skill.skillId)[1] == 0) {
                                        this.allies[skill.targets[t]].baseAttackStats[3] = clampAdd(this.allies[skill.targets[t]].baseAttackStats[3], this.allies[skill.targets[t]].getLife(), skillDamage);
                                        short x = this.allies[skill.targets[t]].homeX;
                                        int y = this.allies[skill.targets[t]].homeY - this.allies[skill.targets[t]].spawnY;
                                        if (skillDamage != 0 && hitType != 0) {
                                            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(skillDamage, 1, hitType, x, y, true));
                                        }
                                    } else if (Skill.getEffectData(skill.skillId)[1] == 1) {
                                        hitType = 3;
                                        this.allies[skill.targets[t]].baseAttackStats[5] = clampAdd(this.allies[skill.targets[t]].baseAttackStats[5], this.allies[skill.targets[t]].getMagic(), skillDamage);
                                        short x = this.allies[skill.targets[t]].homeX;
                                        int y = this.allies[skill.targets[t]].homeY - this.allies[skill.targets[t]].spawnY;
                                        if (skillDamage != 0) {
                                            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(skillDamage, 1, 3, x, y, true));
                                        }
                                    } else {
                                        addStatChange(this.allies[skill.targets[t]], Skill.getEffectData(skill.skillId)[1], power, rate);
                                    }
                                }
                            }
                        }
                    }

                    return;
                }
            } else {
                if (actor != null && div != 0 && mult != 0) {
                    short skillIdx;
                    if ((skillIdx = Skill.indexOf(skillId)) >= 0) {
                        byte strength;
                        if ((strength = (byte) (actor.obstacles.bonusStats[9] / 10)) > 6) {
                            strength = 6;
                        }

                        if (Skill.getEffectData(skillId)[0] == 1) {
                            int skillDamage = 0;
                            int hitType = 1;
                            // The amount is computed once per action and shared by every target,
                            // and each target then gets its own defense calculation in
                            // calcPowerDamage.
                            int amount = Skill.calcSkillAmount(actor, (byte) skillId, strength, (byte) 2);

                            for (byte t = 0; actor.animFrames != null && t < actor.animFrames.length; ++t) {
                                rollCritical(this.allies[actor.animFrames[t]]);
                                if (!this.allies[actor.animFrames[t]].inBattle) {
                                    this.allies[actor.animFrames[t]].getFinalDefense();
                                    skillDamage = this.calcPowerDamage(actor, this.allies[actor.animFrames[t]], amount) * mult / div;
                                    addHitEffect(this.allies[actor.animFrames[t]]);
                                    this.allies[actor.animFrames[t]].baseAttackStats[3] = clampAdd(this.allies[actor.animFrames[t]].baseAttackStats[3], this.allies[actor.animFrames[t]].getLife(), -skillDamage);
                                } else {
                                    hitType = 0;
                                }

                                // A hero is flagged as down on any frame where HP is at or below
                                // zero, even when this hit was skipped.
                                if (this.allies[actor.animFrames[t]].baseAttackStats[3] <= 0) {
                                    this.allies[actor.animFrames[t]].flagged = true;
                                }

                                short x = this.allies[actor.animFrames[t]].homeX;
                                int y = this.allies[actor.animFrames[t]].homeY - this.allies[actor.animFrames[t]].spawnY;
                                if (skillDamage != 0 && hitType != 0) {
                                    this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(-skillDamage, 1, hitType, x, y, true));
                                } else if (hitType == 0) {
                                    this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(0, 1, hitType, x, y, true));
                                }
                            }
                        }
                    }

                    return;
                }
            }
        } else if (actor.animIndex == 2 && playerSide && ConsumableCatalog.getTypes(actor.behavior.active3) == 1) {
            int[] idata = ConsumableCatalog.getRanges(actor.behavior.active3);

            for (byte t = 0; actor.animFrames != null && t < actor.animFrames.length; ++t) {
                short x = this.allies[actor.animFrames[t]].homeX;
                int y = this.allies[actor.animFrames[t]].homeY - this.allies[actor.animFrames[t]].spawnY;
                if (idata[0] == 1 || idata[0] == 10) {
                    if (this.allies[actor.animFrames[t]].baseAttackStats[3] > 0) {
                        int base = idata[1];
                        if (idata[0] == 10) {
                            // Kind 10 is a percentage of max life plus a flat part. With life 200,
                            // 30 and 10, the base is 70. A heal rate of 20 makes it 84, and a
                            // share of 1/2 gives 42.
                            base = this.allies[actor.animFrames[t]].getLife() * idata[1] / 100 + idata[2];
                        }

                        int heal = (base + base * Artifact.sumHealEffectRate(this.allies[actor.animFrames[t]].artifactId) / 100) * mult / div;
                        this.allies[actor.animFrames[t]].baseAttackStats[3] = clampAdd(this.allies[actor.animFrames[t]].baseAttackStats[3], this.allies[actor.animFrames[t]].getLife(), heal);
                        if (heal > 0) {
                            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(heal, 1, 1, x, y, true));
                        }
                    }
                } else if (idata[0] == 2 || idata[0] == 11) {
                    if (this.allies[actor.animFrames[t]].baseAttackStats[3] > 0) {
                        int base = idata[1];
                        if (idata[0] == 11) {
                            base = this.allies[actor.animFrames[t]].getMagic() * idata[1] / 100 + idata[2];
                        }

                        int restore = (base + base * Artifact.sumHealEffectRate(this.allies[actor.animFrames[t]].artifactId) / 100) * mult / div;
                        this.allies[actor.animFrames[t]].baseAttackStats[5] = clampAdd(this.allies[actor.animFrames[t]].baseAttackStats[5], this.allies[actor.animFrames[t]].getMagic(), restore);
                        if (restore > 0) {
                            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(restore, 1, 3, x, y, true));
                        }
                    }
                } else if (idata[0] == 3 || idata[0] == 12) {
                    if (this.allies[actor.animFrames[t]].baseAttackStats[3] > 0) {
                        int hpBase = idata[1];
                        int mpBase = idata[2];
                        if (idata[0] == 12) {
                            // Kind 12 uses idata[1] as the percentage for both HP and MP and adds
                            // no flat part.
                            hpBase = this.allies[actor.animFrames[t]].getLife() * idata[1] / 100;
                            mpBase = this.allies[actor.animFrames[t]].getMagic() * idata[1] / 100;
                        }

                        short rate = Artifact.sumHealEffectRate(this.allies[actor.animFrames[t]].artifactId);
                        int hpTotal = hpBase + hpBase * rate / 100;
                        int mpTotal = mpBase + mpBase * rate / 100;
                        int heal = hpTotal * mult / div;
                        this.allies[actor.animFrames[t]].baseAttackStats[3] = clampAdd(this.allies[actor.animFrames[t]].baseAttackStats[3], this.allies[actor.animFrames[t]].getLife(), heal);
                        if (heal > 0) {
                            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(heal, 1, 1, x, y, true));
                        }

                        int restore = mpTotal * mult / div;
                        this.allies[actor.animFrames[t]].baseAttackStats[5] = clampAdd(this.allies[actor.animFrames[t]].baseAttackStats[5], this.allies[actor.animFrames[t]].getMagic(), restore);
                        if (restore > 0) {
                            // The MP number is drawn 5 pixels lower so it does not sit on top of
                            // the HP number from the same item.
                            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(restore, 1, 3, x, y + 5, true));
                        }
                    }
                } else if (idata[0] == 4 && this.allies[actor.animFrames[t]].baseAttackStats[3] <= 0) {
                    int base = this.allies[actor.animFrames[t]].getLife() * idata[1] / 100;
                    int heal = (base + base * Artifact.sumHealEffectRate(this.allies[actor.animFrames[t]].artifactId) / 100) * mult / div;
                    this.allies[actor.animFrames[t]].baseAttackStats[3] += heal;
                    if (this.allies[actor.animFrames[t]].baseAttackStats[3] > this.allies[actor.animFrames[t]].getLife()) {
                        this.allies[actor.animFrames[t]].baseAttackStats[3] = this.allies[actor.animFrames[t]].getLife();
                    }

                    if (heal > 0) {
                        this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(heal, 1, 1, x, y, true));
                    }
                }

                // Every listed target is marked as attacked, including ones the item did not
                // change.
                this.allies[actor.animFrames[t]].attackedFlag = true;
            }
        }

    }
}
