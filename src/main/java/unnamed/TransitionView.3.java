package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws battle units and plays their scripted action animations. battlePhase picks the mode: in
 * phase 3 renderUnit plays activeUnit's action, and in phase 4 drawActorAnimation plays
 * currentActor's action.
 */
public final class TransitionView
{

    private LoadingScreen battleHost;
    byte state;
    Palette animator;
    private Image background;
    private Image cursorImage;
    private Image battleBackground;
    Actor[] enemies;
    private boolean active = false;
    private Actor currentActor;
    byte actionType;
    Actor[] allies;
    Actor activeUnit;
    short[] turnOrder;
    private boolean actionStarted;
    private Image arrowSheet;
    private Image hpFrameImage;
    private Image cursorImage2;
    static byte battlePhase;
    private byte cycleLength;
    private short[][][] effectFrames;
    private short[][][] atkedSteps;
    /**
     * Per effect step, the tick at which the unit's skill is cast. A value of 0 or below means
     * that step casts nothing.
     */
    private byte[] effectTriggers;
    /**
     * Per effect step, set to 1 once its trigger has fired, so the cast happens only once even if
     * frameTick holds on the trigger tick.
     */
    private byte[] actionFlags;
    private byte[] dirTable;
    private byte effectIndex;
    private short frameTick;
    private short[][][] counterSteps;
    private short[][][] counterAtked;
    /**
     * Per counter step, the cast tick. It plays the same role as effectTriggers but pairs with
     * colTable and levelUpTicks.
     */
    private byte[] counterStops;
    private byte[] colTable;
    private byte[] extraFlags;
    private Sprite2[] counterAnims;
    private byte moveIndex;
    private short levelUpTicks;
    private boolean dirty;
    private Sprite2 bgAnim;
    private short[][] chargeFrames;
    private short[][] attackedData;
    private byte chargeTrigger;
    private byte chargeTriggered;
    private Sprite2 chargeEffect;
    private short actionTarget;
    private byte actionTimer;

    private void renderUnit(Graphics graphics, Actor unit) {
        if (battlePhase == 3 && activeUnit == unit && actionStarted) {
            int poseDone = 1;
            if (effectFrames != null) {
                poseDone = 0;
                if (effectIndex < effectFrames.length) {
                    // The cast fires on exactly one tick of the step and only while the step's
                    // flag is still 0. A trigger of 0 never fires.
                    if (effectTriggers[effectIndex] > 0 && frameTick == effectTriggers[effectIndex] && actionFlags[effectIndex] == 0) {
                        if (unit.actionKind == 1 && unit.skill != null) {
                            castSkill(unit.skill, unit.skill.id, unit);
                        }
                        actionFlags[effectIndex] = 1;
                    }
                    if (effectFrames[effectIndex] != null) {
                        short x = unit.x;
                        short y = unit.y;
                        int baseX = 0;
                        short baseY = 0;
                        byte[] ids = null;
                        if (unit.actionKind == 0 || unit.actionKind == 2) {
                            ids = unit.targetIds;
                        } else {
                            if (unit.actionKind == 1 && unit.skill != null) {
                                ids = unit.targetIds;
                            }
                        }
                        if (ids == null) {
                            ids = unit.targetIds;
                        }
                        if (ids != null) {
                            // ids below 10 are allies, the rest are enemies offset by 10
                            if (ids[0] < 10) {
                                baseX = allies[ids[0]].x;
                                baseY = allies[ids[0]].y;
                            } else {
                                // Enemies are anchored at their horizontal centre (x + width/2).
                                // Allies and the counter animations below use the raw x.
                                baseX = enemies[ids[0] - 10].x + enemies[ids[0] - 10].width / 2;
                                baseY = enemies[ids[0] - 10].y;
                            }
                            // Kind 2 anchors the pose on the acting unit itself rather than on its
                            // target.
                            if (unit.actionKind == 2) {
                                baseX = x;
                                baseY = y;
                            }
                        }
                        short[][] table = effectFrames[effectIndex];
                        // Step 1 loops when cycleLength is set. For example, with cycleLength 4
                        // and frameTick 9, pose frame 1 is shown.
                        if (effectIndex == 1 && cycleLength > 0) {
                            applyUnitPose(unit, table, frameTick % cycleLength, x, y, baseX, baseY);
                        } else {
                            applyUnitPose(unit, table, frameTick, x, y, baseX, baseY);
                        }
                        // A step ends only when frameTick has reached both the tick in the first
                        // column of its last row and the row count. frameTick is then set to -1,
                        // like every other tick counter reset in this class.
                        if (frameTick >= effectFrames[effectIndex][effectFrames[effectIndex].length - 1][0] && frameTick >= effectFrames[effectIndex].length) {
                            effectIndex += 1;
                            frameTick = -1;
                        }
                    } else {
                        effectIndex += 1;
                        frameTick = -1;
                    }
                }
                // All steps are played. The offsets are cleared, the idle pose is restored and the
                // per-action tables are dropped, which marks the pose sequence as finished.
                if (effectIndex >= effectFrames.length) {
                    unit.offsetX = 0;
                    unit.offsetY = 0;
                    updateUnitSprite(unit);
                    poseDone = 1;
                    frameTick = -1;
                    cycleLength = 0;
                    atkedSteps = null;
                    effectFrames = null;
                    dirTable = null;
                }
            } else {
                updateUnitSprite(unit);
            }
            // The action ends at the block below only when both the pose sequence and the counter
            // animation sequence have finished.
            int resetDone = 1;
            // Only these action kinds carry a counter animation sequence. For any other kind,
            // resetDone stays 1.
            if ((unit.actionKind == 0 && unit.attackMode == 3) || unit.actionKind == 1 || unit.actionKind == 2) {
                if (counterAnims != null) {
                    resetDone = 0;
                }
                if (counterAnims != null) {
                    resetDone = 0;
                    if (moveIndex < counterSteps.length && counterSteps[moveIndex] != null) {
                        // This is a one-shot cast, guarded the same way as
                        // effectTriggers/actionFlags but with counterStops/colTable.
                        if (counterStops[moveIndex] > 0 && levelUpTicks == counterStops[moveIndex] && colTable[moveIndex] == 0) {
                            if (unit.actionKind == 1 && unit.skill != null) {
                                castSkill(unit.skill, unit.skill.id, unit);
                            }
                            colTable[moveIndex] = 1;
                        }
                        short x = unit.x;
                        short y = unit.y;
                        short refX = 0;
                        short refY = 0;
                        byte[] ids = null;
                        if (unit.actionKind == 2) {
                            ids = unit.targetIds;
                        } else if (unit.actionKind == 1 && unit.skill != null) {
                            ids = unit.skill.targets;
                        }
                        if (ids == null) {
                            ids = unit.targetIds;
                        }
                        boolean flipped = false;
                        if (ids != null) {
                            if (ids[0] < 10) {
                                refX = allies[ids[0]].x;
                                refY = allies[ids[0]].y;
                            } else {
                                refX = enemies[ids[0] - 10].x;
                                refY = enemies[ids[0] - 10].y;
                            }
                            // several targets: the effect is centred on the screen
                            if (ids.length > 1) {
                                refX = (short)(GameView.instance.width >> 1);
                                refY = (short)(GameView.instance.height >> 1);
                            }
                            // Kind 2 centres on the screen when the used item's getMaxCounts is 2.
                            if (unit.actionKind == 2) {
                                if (unit.usedItem != null && ConsumableCatalog.getMaxCounts(unit.usedItem.itemId) == 2) {
                                    refX = (short)(GameView.instance.width >> 1);
                                    refY = (short)(GameView.instance.height >> 1);
                                }
                            } else if (unit.actionKind == 1 && unit.skill != null) {
                                // Skills with targetType 2 centre on the screen. Skills whose
                                // effectTypes entry is 2 are drawn flipped.
                                if (unit.skill.targetType == 2) {
                                    refX = (short)(GameView.instance.width >> 1);
                                    refY = (short)(GameView.instance.height >> 1);
                                }
                                short index;
                                if ((index = Skill.indexOf(unit.skill.id)) >= 0 && Skill.effectTypes[index] == 2) {
                                    flipped = true;
                                }
                            }
                        }
                        short[][] table = counterSteps[moveIndex];
                        drawSpriteFromTable(graphics, counterAnims[moveIndex], table, levelUpTicks, x, y, refX, refY, flipped);
                        // Move to the next counter step once levelUpTicks reaches the tick in the
                        // first column of the step's last row.
                        if (levelUpTicks >= counterSteps[moveIndex][counterSteps[moveIndex].length - 1][0]) {
                            moveIndex = (byte)(moveIndex + 1);
                            levelUpTicks = -1;
                        }
                    }
                    if (moveIndex >= counterSteps.length) {
                        moveIndex = 0;
                        levelUpTicks = -1;
                        counterAtked = null;
                        counterSteps = null;
                        extraFlags = null;
                        counterAnims = null;
                        resetDone = 1;
                    }
                }
            }
            // The action is over. The unit's action state is cleared and actionStarted is dropped,
            // so this branch no longer runs for it.
            if (poseDone != 0 && resetDone != 0) {
                effectIndex = 0;
                unit.actionState = 0;
                unit.actionStartTime = 0L;
                unit.actionCounter = 0;
                unit.actionDelay = 0;
                unit.actionPhase = 0;
                actionStarted = false;
                // With noCache set, cached resources are released after every action.
                if (GameConfig.noCache) {
                    ResourceCache.clear();
                }
            }
            // The overlay is drawn at the unit's middle: y minus half its height, plus the current
            // pose offset. It advances on even frames only and is dropped after its last frame.
            if (dirty && bgAnim != null) {
                bgAnim.setPosition(unit.x + unit.offsetX, unit.y - unit.height / 2 + unit.offsetY);
                bgAnim.draw(graphics);
                if (bgAnim.getFrame() >= bgAnim.getFrameCount() - 1) {
                    dirty = false;
                    bgAnim.setFrame(0);
                    bgAnim = null;
                } else if (GameView.instance.frameCounter % 2 == 0) {
                    bgAnim.advance(false);
                }
            }
            // total is the sum of the column-1 weights over every row of both hit tables. Each hit
            // passes its own weight together with that sum to applyActionDamage. For example,
            // weights 30 and 70 give a total of 100.
            if (unit.actionKind == 1) {
                int total = 0;
                for (short row = 0; atkedSteps != null && row < atkedSteps.length; row = (short)(row + 1))
                    for (short col = 0; atkedSteps[row] != null && col < atkedSteps[row].length; col = (short)(col + 1))
                        total += atkedSteps[row][col][1];
                for (short row = 0; counterAtked != null && row < counterAtked.length; row = (short)(row + 1))
                    for (short col = 0; counterAtked[row] != null && col < counterAtked[row].length; col = (short)(col + 1))
                        total += counterAtked[row][col][1];
                if (atkedSteps != null && effectIndex < atkedSteps.length && atkedSteps[effectIndex] != null) {
                    // At most one hit is applied per frame: the first row whose tick equals
                    // frameTick, then the loop breaks.
                    for (short row = 0; row < atkedSteps[effectIndex].length; row = (short)(row + 1)) {
                        short[][] table;
                        if ((table = atkedSteps[effectIndex])[row][0] == frameTick) {
                            if (unit.actionKind == 1) {
                                applyActionDamage(unit, total, table[row][1], unit.skill.id, true);
                                break;
                            } else {
                                applyActionDamage(unit, total, table[row][1], ((byte[])null)[effectIndex], true);
                                break;
                            }
                        }
                    }
                }
                if (counterAtked != null && moveIndex < counterAtked.length && counterAtked[moveIndex] != null) {
                    for (short row = 0; row < counterAtked[moveIndex].length; row = (short)(row + 1)) {
                        short[][] table;
                        if ((table = counterAtked[moveIndex])[row][0] == levelUpTicks) {
                            if (unit.actionKind == 1) {
                                applyActionDamage(unit, total, table[row][1], unit.skill.id, true);
                                break;
                            } else {
                                applyActionDamage(unit, total, table[row][1], ((byte[])null)[moveIndex], true);
                                break;
                            }
                        }
                    }
                }
            } else if ((unit.actionKind == 0 || unit.actionKind == 2) && atkedSteps != null) {
                // Basic attacks and items use only atkedSteps, and they pass -1 as the skill id.
                int total = 0;
                for (short row = 0; row < atkedSteps.length; row = (short)(row + 1))
                    for (short col = 0; atkedSteps[row] != null && col < atkedSteps[row].length; col = (short)(col + 1))
                        total += atkedSteps[row][col][1];
                if (effectIndex < atkedSteps.length && atkedSteps[effectIndex] != null)
                    for (short row = 0; row < atkedSteps[effectIndex].length; row = (short)(row + 1)) {
                        short[][] table;
                        if ((table = atkedSteps[effectIndex])[row][0] == frameTick) {
                            applyActionDamage(unit, total, table[row][1], -1, true);
                            break;
                        }
                    }
            }
        } else if (battlePhase == 4) {
            // A shaking unit is pushed 5 px left on every third frame and sits at 0 otherwise,
            // which gives a jitter.
            if (unit.shaking) {
                if (GameView.instance.frameCounter % 3 == 0) {
                    unit.offsetX = -5;
                } else {
                    unit.offsetX = 0;
                }
            } else {
                updateUnitSprite(unit);
            }
        } else {
            // Outside the action phases, any shake and pending effect left over from a hit are
            // cleared.
            unit.offsetX = 0;
            unit.shaking = false;
            unit.pendingEffect = null;
            updateUnitSprite(unit);
        }
        // The item overlay is loaded on first use, drawn until its last frame and advanced on even
        // frames only.
        if (unit.itemUsed) {
            if (unit.itemAnim == null) {
                unit.itemAnim = new Sprite2();
                unit.itemAnim.load("/battle/btitem.av", "pics", 0);
            }
            if (unit.itemAnim != null) {
                unit.itemAnim.setPosition(unit.x, unit.y);
                unit.itemAnim.draw(graphics);
                if (unit.itemAnim.getFrame() >= unit.itemAnim.getFrameCount() - 1) {
                    unit.itemUsed = false;
                    unit.itemAnim = null;
                } else if (GameView.instance.frameCounter % 2 == 0) {
                    unit.itemAnim.advance(false);
                }
            }
        }
        if (GameConfig.debug) {
            unit.drawDebug(graphics);
        }
    }

    /**
     * Picks the idle pose from baseAttackStats[3] compared against getMaxHp(), then takes the
     * unit's size from frame box 1. It does nothing when the unit has no sprite.
     */
    private static void updateUnitSprite(Actor unit) {
        if (unit.sprite == null) {
            return;
        }
        if (unit.baseAttackStats[3] > 0) {
            // weakened pose at half of the maximum or below
            if (unit.baseAttackStats[3] <= unit.getMaxHp() / 2) {
                unit.sprite.setAction(Actor.DIR_DOWN);
            } else {
                unit.sprite.setAction(0);
            }
        } else if (battlePhase != 4) {
            unit.sprite.setAction(Actor.DIR_LEFT);
            unit.pendingAction = null;
            unit.pendingTargets = null;
        }
        // Sprites advance on even frames only, which halves the animation rate.
        if (GameView.instance.frameCounter % 2 == 0) {
            unit.sprite.advance(true);
        }
        short[] table;
        // Entries 2 and 3 of the frame box are taken as the unit's width and height.
        if ((table = unit.sprite.getFrameBox(1)) != null) {
            unit.width = table[2];
            unit.height = table[3];
        }
    }

    /**
     * Clears every ally's command and queued action and targets.
     */
    public final void resetActors() {
        for (byte i = 0; allies != null && i < allies.length; i = (byte)(i + 1)) {
            allies[i].command = 0;
            Actor unit = allies[i];
            allies[i].pendingTargets = null;
            unit.pendingAction = null;
        }
    }

    /**
     * Shrinks the text box to its content height when the content is shorter, before pages are
     * computed. A null argument is ignored.
     */
    private static void updateGauge(RichText richText) {
        if (richText != null) {
            if (richText.getTotalHeight() < richText.height) {
                richText.height = richText.getTotalHeight();
            }
            richText.computePages();
        }
    }

    /**
     * Returns the ids of enemies with stats[0] above 0, in the ids-10-and-up encoding (enemy i
     * becomes i + 10). Two passes size the array exactly. The result is empty when none qualify.
     */
    public final byte[] getActiveEnemyIds() {
        int count = 0;
        for (byte i = 0; i < enemies.length; i = (byte)(i + 1)) {
            if (enemies[i].obstacles.stats[0] > 0) {
                count++;
            }
        }
        byte[] ids = new byte[count];
        int index = 0;
        for (byte i = 0; i < enemies.length; i = (byte)(i + 1)) {
            if (enemies[i].obstacles.stats[0] > 0) {
                ids[index] = (byte)(i + 10);
                index++;
            }
        }
        return ids;
    }

    /**
     * Returns raw ally indexes of allies with baseAttackStats[3] above 0. These are below 10 in
     * the shared id encoding.
     */
    public final byte[] getReadyHeroIds() {
        int count = 0;
        for (byte i = 0; i < allies.length; i = (byte)(i + 1)) {
            if (allies[i].baseAttackStats[3] > 0) {
                count++;
            }
        }
        byte[] ids = new byte[count];
        int index = 0;
        for (byte i = 0; i < allies.length; i = (byte)(i + 1)) {
            if (allies[i].baseAttackStats[3] > 0) {
                ids[index] = i;
                index++;
            }
        }
        return ids;
    }

    public final void close() {
        loadBattle();
        state = 1;
        active = true;
        battleHost = null;
    }

    /**
     * The attack entry is always listed first, followed by the active unit's consumables.
     */
    public final void openItemMenu() {
        arrowSheet = ResourceCache.loadImage("/battle/240menust34.png", 0);
        animator = new Palette();
        animator.addAttack(null);
        for (byte i = 0; activeUnit.items != null && i < activeUnit.items.length; i = (byte)(i + 1)) {
            animator.addConsumable(activeUnit.items[i]);
        }
        if (animator.getItemCount() > 0) {
            animator.selectedIndex = 0;
            // The remembered cursor (targetY) is clamped to the last entry. The resetCursor option
            // always puts the cursor on the first entry.
            if (activeUnit.targetY >= animator.getItemCount()) {
                activeUnit.targetY = (short)(animator.getItemCount() - 1);
            } else {
                animator.selectedIndex = activeUnit.targetY;
            }
            animator.selectedIndex = activeUnit.targetY;
            if (GameView.instance.session.options.resetCursor) {
                animator.selectedIndex = 0;
            }
        }
    }

    public final void openTargetMenu() {
        if (arrowSheet == null) {
            arrowSheet = ResourceCache.loadImage("/battle/240menust34.png", 0);
        }
        animator = new Palette();
        animator.itemType = 1;
        for (int i = 0; GameData.items != null && i < GameData.items.length; i++) {
            short index;
            // Only category-1 consumables with count minus charges above 0 are listed.
            if ((index = ConsumableCatalog.indexOf(GameData.items[i].itemId)) >= 0 && ConsumableCatalog.categories[index] == 1 && GameData.items[i].count - GameData.items[i].charges > 0) {
                animator.addConsumable(GameData.items[i]);
            }
        }
        if (animator.getItemCount() > 0) {
            animator.selectedIndex = 0;
            // targetX is the remembered cursor for this menu and is clamped to the last entry.
            if (activeUnit.targetX >= animator.getItemCount()) {
                activeUnit.targetX = (short)(animator.getItemCount() - 1);
            } else {
                animator.selectedIndex = activeUnit.targetX;
            }
            animator.selectedIndex = activeUnit.targetX;
        }
    }

    private void drawHpBar(Graphics graphics, Actor unit) {
        if (hpFrameImage == null) {
            hpFrameImage = ResourceCache.loadImage("/battle/240btfr08.png", 0);
        }
        if (hpFrameImage != null) {
            int left = unit.x - 16;
            int top;
            // The frame sits 2 px above the unit's top. For example, with y 200, height 40 and a
            // frame 10 px high, top is 148 and the bar row y is 153.
            int y = (top = unit.y - unit.height - hpFrameImage.getHeight() - 2) + hpFrameImage.getHeight() / 2;
            int height = hpFrameImage.getHeight();
            graphics.setColor(1317147);
            graphics.fillRect(left + 3, y, 26, height);
            graphics.setColor(16702788);
            graphics.drawRect(left + 3, y + 1, 25, height - 2 - 1);
            // The left half of the frame is drawn at left, anchored TOP|LEFT. The right half is
            // the same image mirrored (transform 2), anchored TOP|RIGHT at left + 32.
            graphics.drawImage(hpFrameImage, left, y, 20);
            // With cutImg set, the mirrored copy is built once and cached in cursorImage2.
            // Otherwise it is mirrored with drawRegion on every draw.
            if (GameConfig.cutImg > 0) {
                if (cursorImage2 == null) {
                    cursorImage2 = Image.createImage(hpFrameImage, 0, 0, hpFrameImage.getWidth(), hpFrameImage.getHeight(), 2);
                }
                if (cursorImage2 != null) {
                    graphics.drawImage(cursorImage2, left + 32, y, 24);
                }
            } else {
                graphics.drawRegion(hpFrameImage, 0, 0, hpFrameImage.getWidth(), hpFrameImage.getHeight(), 2, left + 32, y, 24);
            }
            int barX = left + 3;
            int barY = y + 2;
            int barHeight = height - 4;
            int hp = unit.obstacles.stats[0];
            int hpWidth;
            // Bars are 26 px wide. A non-zero value that scales to 0 is widened to 2 px so it
            // stays visible.
            if ((hpWidth = Drawing.scale(hp, unit.obstacles.stats[1], 26)) == 0 && hp > 0) {
                hpWidth = 2;
            }
            graphics.setColor(11612200);
            // HP fills the top half of the bar area and MP the bottom half.
            graphics.fillRect(barX, barY, hpWidth, barHeight / 2);
            int mp = unit.obstacles.stats[2];
            int mpWidth;
            if ((mpWidth = Drawing.scale(mp, unit.obstacles.stats[3], 26)) == 0 && mp > 0) {
                mpWidth = 2;
            }
            graphics.setColor(2460353);
            graphics.fillRect(barX, barY + barHeight / 2, mpWidth, barHeight / 2);
        }
    }

    private void drawActorAnimation(Graphics graphics, Actor unit) {
        if (unit != null && unit.sprite != null && unit.visible) {
            if (currentActor == unit && battlePhase == 4 && unit.obstacles.stats[0] > 0 && actionStarted) {
                // This is a scripted melee on a 17-tick timeline. At tick 0 the unit jumps to 35
                // px left of its target. At tick 5 it steps 4 px in. At tick 10 it hits with
                // weight 100 of total 100, the whole damage. At tick 13 it steps back, and at tick
                // 16 the action is reset.
                if (unit.actionKind == 0) {
                    if (frameTick == 0) {
                        // targetIds[0] indexes allies directly here, so it must be an ally id
                        // below 10.
                        unit.offsetX = (short)(allies[unit.targetIds[0]].x - unit.x - 35);
                        unit.offsetY = (short)(allies[unit.targetIds[0]].y - unit.y);
                    } else if (frameTick == 5) {
                        unit.offsetX += 4;
                    } else if (frameTick == 10) {
                        applyActionDamage(unit, 100, 100, -1, false);
                    } else if (frameTick == 13) {
                        unit.offsetX -= 4;
                    } else if (frameTick == 16) {
                        unit.offsetX = 0;
                        unit.offsetY = 0;
                        frameTick = -1;
                        unit.actionState = 0;
                        unit.actionStartTime = 0L;
                        unit.actionCounter = 0;
                        unit.actionDelay = 0;
                        unit.actionPhase = 0;
                        actionStarted = false;
                    }
                } else if (unit.actionKind == 1) {
                    // The charge skill is cast once, when actionTarget reaches chargeTrigger.
                    if (chargeTrigger > 0 && actionTarget == chargeTrigger && chargeTriggered == 0) {
                        if (unit.actionKind == 1) {
                            castSkill(null, unit.skillId, unit);
                        }
                        chargeTriggered = 1;
                    }
                    unit.sprite.setAction(1);
                    if (GameView.instance.frameCounter % 2 == 0) {
                        unit.sprite.advance(true);
                    }
                    short x = unit.x;
                    short y = unit.y;
                    short refX = 0;
                    short refY = 0;
                    byte[] frameIds = unit.targetIds;
                    boolean flipped = false;
                    if (frameIds != null) {
                        if (frameIds[0] < 10) {
                            refX = allies[frameIds[0]].x;
                            refY = allies[frameIds[0]].y;
                        } else {
                            refX = enemies[frameIds[0] - 10].x;
                            refY = enemies[frameIds[0] - 10].y;
                        }
                        // Several targets, or a skill whose areaTypes entry is 2, centre the
                        // effect on the screen.
                        if (frameIds.length > 1) {
                            refX = (short)(GameView.instance.width >> 1);
                            refY = (short)(GameView.instance.height >> 1);
                        }
                        short index;
                        if (unit.actionKind == 1 && (index = Skill.indexOf(unit.skillId)) >= 0) {
                            if (Skill.areaTypes[index] == 2) {
                                refX = (short)(GameView.instance.width >> 1);
                                refY = (short)(GameView.instance.height >> 1);
                            }
                            if (Skill.effectTypes[index] == 2) {
                                flipped = true;
                            }
                        }
                    }
                    short[][] frames = chargeFrames;
                    drawSpriteFromTable(graphics, chargeEffect, frames, actionTarget, x, y, refX, refY, flipped);
                    // The action ends once actionTarget reaches the tick in the first column of
                    // the last chargeFrames row.
                    if (chargeFrames != null && actionTarget >= chargeFrames[chargeFrames.length - 1][0]) {
                        actionTarget = -1;
                        attackedData = null;
                        chargeFrames = null;
                        chargeEffect = null;
                        unit.actionState = 0;
                        unit.actionStartTime = 0L;
                        unit.actionCounter = 0;
                        unit.actionDelay = 0;
                        unit.actionPhase = 0;
                        actionStarted = false;
                        unit.sprite.setAction(0);
                        if (GameConfig.noCache) {
                            ResourceCache.clear();
                        }
                    }
                    if (dirty && bgAnim != null) {
                        bgAnim.setPosition(unit.x + unit.offsetX, unit.y - unit.height / 2 + unit.offsetY);
                        bgAnim.draw(graphics);
                        if (bgAnim.getFrame() >= bgAnim.getFrameCount() - 1) {
                            dirty = false;
                            bgAnim.setFrame(0);
                            bgAnim = null;
                        } else if (GameView.instance.frameCounter % 2 == 0) {
                            bgAnim.advance(false);
                        }
                    }
                    if (attackedData != null) {
                        int total = 0;
                        for (short k = 0; k < attackedData.length; k = (short)(k + 1)) {
                            total += attackedData[k][1];
                        }
                        // Only the first row whose tick matches actionTarget is applied on this
                        // frame.
                        for (short k = 0; k < attackedData.length; k = (short)(k + 1)) {
                            if (attackedData[k][0] == actionTarget) {
                                applyActionDamage(unit, total, attackedData[k][1], unit.skillId, false);
                                break;
                            }
                        }
                    }
                }
            } else if (battlePhase != 3 && battlePhase != 11) {
                unit.offsetX = 0;
                unit.shaking = false;
                unit.pendingEffect = null;
                if (GameView.instance.frameCounter % 2 == 0) {
                    unit.sprite.advance(true);
                }
            } else if (unit.shaking) {
                if (GameView.instance.frameCounter % 3 == 0) {
                    unit.offsetX = -5;
                } else {
                    unit.offsetX = 0;
                }
            } else {
                if (GameView.instance.frameCounter % 2 == 0) {
                    unit.sprite.advance(true);
                }
            }
            // HP/MP bars are drawn only in phases 1 and 2.
            if (battlePhase == 1 || battlePhase == 2) {
                drawHpBar(graphics, unit);
            }
            if (GameConfig.debug) {
                unit.drawDebug(graphics);
            }
        }
    }

    private void drawOverlay(Graphics graphics, int x, int y) {
        // Anchor 33 is HCENTER|BOTTOM, so (x, y) is the bottom centre of the image.
        graphics.drawImage(battleBackground, x, y, 33);
    }
}
