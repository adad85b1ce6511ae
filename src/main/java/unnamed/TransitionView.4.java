package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle state and helpers: damage formulas, the level-up result screen and
 * post-battle reward rolls.
 */
public final class TransitionView {
    private LoadingScreen battleHost;
    byte state;
    Palette animator;
    private Image background;
    private Image cursorImage;
    private Sprite2[] effectAnims;
    private Image[] effectFrames2;
    Actor[] enemies;
    byte actionType;

    boolean autoBattle;
    Actor[] allies;
    private Image skillImage;
    Actor activeUnit;
    private Actor activeUnit2;
    short[] turnOrder;
    private boolean paused;
    private Image actionWheel;
    private Image backgroundImage;
    private String bannerText;
    RichText messagePanel;
    private Image arrowSheet;
    private String[][] labels;
    private short[] levels;
    private long[] lineStartTimes;
    private Image arrowImage;
    private Sprite2[][] animations;
    private Image shadowImage;
    private Image arrowImage2;
    private Image extraImage;
    private Image levelUpIcon;
    private Sprite2 currentAnim;
    private short[][] levelUpStats;
    static byte battlePhase;
    static byte battleType;
    static byte actionDirection;
    private short[][][] atkedSteps;
    private byte[] counterStops;
    private byte chargeTriggered;
    private byte actionTimer;

    // Collects the allies referenced by the active unit's index list
    public final Actor[] getActiveUnits() {
        // Each entry of animFrames is an index into allies. Returns null, not an empty array, when
        // there are none.
        Actor[] bis = null;
        Vector vector = new Vector();
        for (byte i = 0; activeUnit.animFrames != null && i < activeUnit.animFrames.length; i++) {
            vector.addElement(this.allies[activeUnit.animFrames[i]]);
        }
        if (vector.size() > 0) {
            bis = new Actor[vector.size()];
            vector.copyInto(bis);
        }
        return bis;
    }

    /**
     * Scales value by a percentage chosen by ShopScreen.dropBonus[2]; any other setting returns it
     * unchanged. For 2 and 4 the factor is divided first and so cut to a whole number, e.g.
     * difficulty 50 gives 250 / 100 = 2. For 3 and 5 the product is divided instead, e.g. value
     * 100 and difficulty 10 give 100 * 260 / 100 = 260.
     */
    private static int applyDifficulty(int value, int difficulty) {
        if (ShopScreen.dropBonus[2] == 2) {
            value *= (difficulty + 200) / 100;
        } else if (ShopScreen.dropBonus[2] == 3) {
            value = value * (difficulty + 250) / 100;
        } else if (ShopScreen.dropBonus[2] == 4) {
            value *= (difficulty + 300) / 100;
        } else if (ShopScreen.dropBonus[2] == 5) {
            value = value * (difficulty + 350) / 100;
        }
        return value;
    }

    /**
     * Returns a percentage for the level gap, difficulty minus enemyDifficulty. Because && binds
     * tighter than ||, feature6Unlocked forces 100 for every gap of -3 or more. A gap below -3
     * still returns 120, since that test comes first. Without the flag, a gap of 4..5 gives 80,
     * 6..8 gives 50 and anything above 8 gives 10.
     */
    private static int getLevelGapBonus(int difficulty, int enemyDifficulty) {
        int bonus;
        if (difficulty - enemyDifficulty < -3) {
            bonus = 120;
        } else if (difficulty - enemyDifficulty >= -3
                && difficulty - enemyDifficulty <= 3 || ShopScreen.feature6Unlocked) {
            bonus = 100;
        } else if (difficulty - enemyDifficulty > 3 && difficulty - enemyDifficulty <= 5) {
            bonus = 80;
        } else if (difficulty - enemyDifficulty > 5 && difficulty - enemyDifficulty <= 8) {
            bonus = 50;
        } else {
            bonus = 10;
        }
        return bonus;
    }

    /**
     * Experience for a level is (level + 9) * level * 6, so level 1 needs 60 and level 10 needs
     * 1140.
     */
    public static int calcExpForLevel(int level) {
        int exp;
        return exp = (level + 9) * level * 6;
    }

    /**
     * The value grows linearly as [0] + [1] * level, cut to a short; a base of 10, a step of 3 and
     * level 5 give 25. It is 0 when the slot is unknown or its row holds fewer than two entries.
     */
    private static short getItemBaseValue(byte source, byte level) {
        short slot;
        return (slot = Skill.findSlot(source)) >= 0 && Skill.statTable != null
                && Skill.statTable[slot] != null && Skill.statTable[slot].length >= 2
                ? (short) (Skill.statTable[slot][0] + Skill.statTable[slot][1]
                * level)
                : 0;
    }

    private static short getItemSecondaryValue(byte source, byte level) {
        short slot;
        return (slot = Skill.findSlot(source)) >= 0 && Skill.statTable != null
                && Skill.statTable[slot] != null && Skill.statTable[slot].length >= 4
                ? (short) (Skill.statTable[slot][2] + Skill.statTable[slot][3]
                * level)
                : 0;
    }

    private static short getItemTertiaryValue(byte source) {
        short slot;
        return (slot = Skill.findSlot(source)) >= 0 && Skill.statTable != null
                && Skill.statTable[slot] != null && Skill.statTable[slot].length >= 5
                ? Skill.statTable[slot][4] : 0;
    }

    /**
     * A defense of 2000 halves the power: 300 against 2000 gives 300 * 2000 / 4000 = 150. rawPower
     * * 2000 must fit in an int, and a defense of -2000 divides by zero.
     */
    private static int applyDefenseReduction(int rawPower, int defense) {
        return rawPower * 2000 / (defense + 2000);
    }

    /**
     * Power is scaled by ShopScreen.saveVersion before defense reduces it. Defense is the
     * defender's stat 5 plus statBonus[3] when that array exists.
     */
    private int calcDamage(Actor attacker, Actor defender, Skill skill) {
        int power = Skill.computePower(attacker, (short) skill.skillId, skill.level, (byte) 1)
                * ShopScreen.saveVersion;
        int defense = defender.obstacles.statValues[5];
        if (defender.statBonus != null) {
            defense += defender.statBonus[3];
        }
        int damage = applyDefenseReduction(power, defense);
        // Advantage compares the skill's kind with the defender's speedValues[0].
        byte elementAdvantage = getElementAdvantage(
                Skill.kindOf(skill.skillId), defender.obstacles.speedValues[0]);
        int attackerElementStat = 0;
        short defenderResist = defender.obstacles.speedValues[1];
        byte skillElement;
        if ((skillElement = Skill.kindOf(skill.skillId)) == 1) {
            attackerElementStat = attacker.getBaseAttack();
        } else if (skillElement == 2) {
            attackerElementStat = attacker.getBaseLife();
        } else if (skillElement == 3) {
            attackerElementStat = attacker.getBaseSpeed();
        } else if (skillElement == 4) {
            attackerElementStat = attacker.getBaseDodge();
        } else if (skillElement == 5) {
            attackerElementStat = attacker.getBaseDefense();
        }
        // When strong or weak, the attacker's base stat matching the skill kind and the defender's
        // speedValues[1] shift the damage in percentage points. With 200 damage, stat 20 and
        // resist 10, strong gives 260 and weak gives 140.
        if (elementAdvantage == 1) {
            damage = damage * (100 + attackerElementStat + defenderResist) / 100;
        } else if (elementAdvantage == -1) {
            damage = damage * (100 - attackerElementStat - defenderResist) / 100;
        }
        // A large disadvantage can push damage to zero or below. This floor keeps it positive as
        // long as baseAttackStats[0] is not negative.
        if (damage <= 0) {
            damage = attacker.baseAttackStats[0] / 2 + 1;
        }
        return damage;
    }

    /**
     * Uses the same reduction as calcDamage, against final defense times saveVersion. The floor
     * here is statValues[9] / 3 + 1.
     */
    private int calcFallbackDamage(Actor attacker, Actor defender, int power) {
        int damage;
        if ((damage = applyDefenseReduction(power,
                defender.getFinalDefense() * ShopScreen.saveVersion)) <= 0) {
            damage = attacker.obstacles.statValues[9] / 3 + 1;
        }
        return damage;
    }

    // 1 if element1 is strong against element2, -1 if weak, otherwise 0
    private static byte getElementAdvantage(int element1, int element2) {
        // The five elements 1..5 form a cycle. Each element beats the one two steps ahead and
        // loses to the one three steps ahead, wrapping after 5: 1 beats 3 and loses to 4, while 5
        // beats 2 and loses to 3. The same element, a neighbour or any value outside 1..5 gives 0.
        if (element1 == 1) {
            if (element2 == 3) {
                return 1;
            }
            if (element2 == 4) {
                return -1;
            }
        } else if (element1 == 2) {
            if (element2 == 4) {
                return 1;
            }
            if (element2 == 5) {
                return -1;
            }
        } else if (element1 == 3) {
            if (element2 == 5) {
                return 1;
            }
            if (element2 == 1) {
                return -1;
            }
        } else if (element1 == 4) {
            if (element2 == 1) {
                return 1;
            }
            if (element2 == 2) {
                return -1;
            }
        } else if (element1 == 5) {
            if (element2 == 2) {
                return 1;
            }
            if (element2 == 3) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Computes [2] + level / [3], cut to a byte; a zero in [3] throws ArithmeticException. A base
     * of 5, a step of 4 and level 10 give 5 + 2 = 7.
     */
    private static byte getItemStatScaled(byte source, byte level) {
        short slot;
        return (slot = Skill.findSlot(source)) >= 0 && Skill.statTable != null
                && Skill.statTable[slot] != null && Skill.statTable[slot].length >= 4
                ? (byte) (Skill.statTable[slot][2] + level / Skill.statTable[slot][3])
                : 0;
    }

    /**
     * Computes [4] + level / [5]; the row needs at least six entries, and a zero in [5] throws
     * ArithmeticException.
     */
    private static byte getItemStatOffset(byte source, byte level) {
        short slot;
        return (slot = Skill.findSlot(source)) >= 0 && Skill.statTable != null
                && Skill.statTable[slot] != null && Skill.statTable[slot].length >= 6
                ? (byte) (Skill.statTable[slot][4] + level / Skill.statTable[slot][5])
                : 0;
    }

    /**
     * The chance is final dodge / 10 percent, capped at 60. Since a roll of 0..99 passes when roll
     * <= chance, a chance of 60 hits 61 of 100 rolls. When the chance is zero or below, inBattle
     * keeps its previous value.
     */
    private static void rollCritical(Actor actor) {
        int dodgeStat;
        int critChance;
        if ((critChance = (dodgeStat = actor.getFinalDodge()) / 10) > 60) {
            critChance = 60;
        }
        if (critChance > 0) {
            int roll = Math.abs(GameView.random.nextInt()) % 100;
            actor.inBattle = false;
            if (roll <= critChance) {
                actor.inBattle = true;
            }
        }

    }

    /**
     * The chance is per mille: final crit plus twice the gap between the attacker's
     * baseAttackStats[0] and the defender's statValues[9]. Crit 50 with a gap of 10 gives 70, i.e.
     * 7 %. On a hit this returns the whole boosted damage, not just the extra: 200 with crit 50
     * gives 210. Otherwise it returns 0, and paused is written only when the chance is positive.
     */
    private int rollCounterBonus(Actor attacker, Actor defender, int baseDamage) {
        int critChance;
        if ((critChance = attacker.getFinalCrit()
                + (attacker.baseAttackStats[0] - defender.obstacles.statValues[9]) * 2) > 0) {
            int roll;
            if ((roll = Math.abs(GameView.random.nextInt()) % 1000) <= critChance) {
                this.paused = true;
                return baseDamage * (1000 + attacker.getFinalCrit()) / 1000;
            }

            this.paused = false;
        }

        return 0;
    }

    /**
     * Adds delta to a positive base and clamps the result to [0, max];
     * a base of zero or less is returned unchanged.
     */
    public static int clampAdd(int base, int max, int delta) {
        if (base > 0) {
            if ((base += delta) < 0) {
                base = 0;
            }

            if (base > max) {
                base = max;
            }
        }

        return base;
    }

    private boolean isTextDone() {
        // Null labels count as not done, so the screen cannot close before the stat lines exist.
        // It is done only once every row's lines have been cleared.
        if (this.labels != null) {
            for (byte i = 0; i < this.labels.length; i++) {
                if (this.labels[i] != null) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    private void drawLevelUpRow(Graphics g, int x, int y, int row) {
        if (this.animations == null) {
            this.animations = new Sprite2[this.allies.length][4];
            for (byte i = 0; i < this.animations.length; i++) {
                for (byte j = 0; j < this.animations[i].length; j++) {
                    this.animations[i][j] = new Sprite2();
                    this.animations[i][j].loadSheetWithPath("/sys/levelup01.av",
                            "/pub/pics", 0);
                }
            }
        }
        if (this.animations != null) {
            Sprite2[] frames = this.animations[row];
            for (byte i = 0; frames != null && i < frames.length; i++) {
                boolean drawFrame = true;
                // stagger the sprites: wait until the previous one is a few frames ahead
                if (i - 1 >= 0 && frames[i].getFrame() == 0
                        && frames[i - 1].getFrame() - frames[i].getFrame() < 3) {
                    drawFrame = false;
                }
                if (drawFrame) {
                    frames[i].paintAt(g, x + i * 40, y);
                    // A sprite stops playing on its last frame. Frames advance on every third tick
                    // of frameCounter, and the sprites sit 40 px apart.
                    if (frames[i].getFrame() >= frames[i].getFrameCount() - 1) {
                        frames[i].playing = false;
                    }
                    if (GameView.instance.frameCounter % 3 == 0) {
                        frames[i].nextFrame(false);
                    }
                }
            }
        }
    }

    private boolean isLevelUpRowDone(int row) {
        // In drawScreen this always runs before drawLevelUpRow, so this method builds the sprite
        // array and its picture path is the one used. The row index must be below allies.length.
        if (this.animations == null) {
            this.animations = new Sprite2[this.allies.length][4];
            for (byte i = 0; i < this.animations.length; i++) {
                for (byte j = 0; j < this.animations[i].length; j++) {
                    this.animations[i][j] = new Sprite2();
                    this.animations[i][j].loadSheetWithPath("/sys/levelup01.av",
                            "/sys/pics", 0);
                }
            }
        }
        if (this.animations != null) {
            Sprite2[] frames = this.animations[row];
            for (byte i = 0; frames != null && i < frames.length; i++) {
                // Returns true only once every sprite in the row has reached its last frame.
                if (frames[i].getFrame() < frames[i].getFrameCount() - 1) {
                    return false;
                }
            }
        }
        return true;
    }

    private void drawScreen(Graphics g) {
        GameMenuPanel.drawBlackBackground(g, 0, 0, GameView.instance.width,
                GameView.instance.height);
        // A null shadowImage marks the first frame, so the ally portraits and the banner sprite
        // load together with it.
        if (this.shadowImage == null) {
            this.shadowImage = ResourceCache.loadImage("/battle/240menust40.png",
                    0);
            this.arrowImage2 = ResourceCache.loadImage("/battle/240menust37.png",
                    0);
            for (byte i = 0; i < this.allies.length; i++) {
                this.allies[i].shadowImage = ResourceCache.loadImage(
                        "/battle/240head0" + this.allies[i].portraitId + "w.png",
                        0);
            }
            this.currentAnim = new Sprite2();
            this.currentAnim.loadSheetWithPath("/sys/levelup01.av", "/sys/pics",
                    0);
        }
        int topY = 30;
        // 320x240 screens get a tighter layout here and in the row positions below.
        if (GameView.instance.width == 320 && GameView.instance.height == 240) {
            topY = 15;
        }
        if (this.shadowImage != null) {
            g.drawImage(this.shadowImage, GameView.instance.width / 2, topY, 17);
            if (this.currentAnim != null) {
                this.currentAnim.paintAt(g,
                        GameView.instance.width / 2 - this.shadowImage.getWidth() / 2,
                        topY);
                this.currentAnim.paintAt(g,
                        GameView.instance.width / 2 + this.shadowImage.getWidth() / 2,
                        topY);
                if (this.currentAnim.getFrame() == this.currentAnim
                        .getFrameCountFor(this.currentAnim.getSequence()) - 1) {
                    this.currentAnim.playing = false;
                }
                if (GameView.instance.frameCounter % 2 == 0) {
                    this.currentAnim.nextFrame(false);
                }
            }
        }
        int infoY = topY + this.shadowImage.getHeight() + 20;
        int infoHeight = 90;
        if (GameView.instance.width == 320 && GameView.instance.height == 240) {
            infoY -= 15;
            infoHeight = 60;
        }
        // A null panel marks a fresh result page. Creating it is what calls settleBattleRewards,
        // so rewards settle once per panel; the panel goes back to null after the text finishes.
        if (this.messagePanel == null) {
            this.messagePanel = new RichText();
            this.messagePanel.setOrigin(30, infoY);
            this.messagePanel.setSize(
                    GameView.instance.width - 2 * this.messagePanel.originX,
                    infoHeight);
            settleBattleRewards();
        }
        if (this.messagePanel != null) {
            this.messagePanel.paintPageAt(g, 0);
        }
        int rowsY = infoY + infoHeight + 10;
        for (byte row = 0; row < this.allies.length; row++) {
            int rowY = rowsY + row * 40;
            GameMenuPanel.drawRowBackground(g, 0, rowY, GameView.instance.width, 35,
                    4, 0);
            int iconX = 5;
            if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                iconX = 55;
            } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                iconX = 35;
            }
            g.drawImage(this.allies[row].shadowImage, iconX,
                    rowY + (35 - this.allies[row].shadowImage.getHeight()) / 2, 20);
            int barX = iconX + this.allies[row].shadowImage.getWidth() + 5;
            if (GameView.instance.width >= 320) {
                barX += 20;
            }
            int valueX = barX + this.arrowImage2.getWidth() + 5;
            if (this.levelUpStats != null && this.levelUpStats[row] != null) {
                boolean allDone = true;
                // Each pass checks gaugeDone[row], so this loop reads a single flag. A null or
                // empty gaugeDone leaves allDone true.
                for (byte k = 0; GameMenuPanel.gaugeDone != null
                        && k < GameMenuPanel.gaugeDone.length; k++) {
                    if (!GameMenuPanel.gaugeDone[row]) {
                        allDone = false;
                    }
                }
                // Index 0 is drawn left of the icon and index 1 right of it. The level-up view
                // appears only when [1] exceeds [0] and the row's gauge has finished.
                if (this.levelUpStats[row][1] > this.levelUpStats[row][0] && allDone) {
                    if (this.extraImage == null) {
                        this.extraImage = ResourceCache
                                .loadImage("/sys/pics/menuy04.png", 0);
                    }
                    boolean levelUpDone = isLevelUpRowDone(row);
                    // While the row's sprites play, the two numbers show; after that, the row's
                    // stat lines play one at a time.
                    if (this.extraImage != null && !levelUpDone) {
                        Drawing.selectFont(3);
                        Drawing.selectFont(2);
                        g.drawImage(this.extraImage, barX,
                                rowY + (35 - this.extraImage.getHeight()) / 2, 20);
                        ResourceUtils.drawNumber(g, this.levelUpStats[row][0], valueX,
                                rowY + (35 - Drawing.digitHeight) / 2,
                                Drawing.numberSheet, Drawing.digitWidth,
                                Drawing.digitHeight, 20);
                        if (this.levelUpIcon == null) {
                            this.levelUpIcon = ResourceCache
                                    .loadImage("/sys/pj30.png", 0);
                        }
                        int numberX = valueX
                                + ResourceUtils.digitCount(this.levelUpStats[row][0])
                                * Drawing.digitWidth + 5;
                        if (this.levelUpIcon != null) {
                            Drawing.drawIconFrame(g, this.levelUpIcon,
                                    this.levelUpIcon.getWidth() / 2,
                                    this.levelUpIcon.getHeight(), 1, numberX,
                                    rowY + (35 - this.levelUpIcon.getHeight()) / 2, 20);
                        }
                        int iconEndX = numberX + this.levelUpIcon.getWidth() / 2 + 5;
                        ResourceUtils.drawNumber(g, this.levelUpStats[row][1], iconEndX,
                                rowY + (35 - Drawing.digitHeight) / 2,
                                Drawing.numberSheet, Drawing.digitWidth,
                                Drawing.digitHeight, 20);
                        drawLevelUpRow(g, barX, rowY + 15, row);
                    } else {
                        byte rowIdx = row;
                        int iconSize = 35;
                        int rowYAlias = rowY;
                        int textXAlias = valueX;
                        Graphics gfx = g;
                        TransitionView view = this;
                        if (labels != null) {
                            String[] lines;
                            // levels[rowIdx] is the line being shown. Once it runs past the last
                            // line, the row is cleared, which is what isTextDone waits for.
                            if ((lines = view.labels[rowIdx]) != null
                                    && view.levels[rowIdx] <= lines.length - 1) {
                                if (view.levels[rowIdx] == 0
                                        && view.lineStartTimes[rowIdx] == 0L) {
                                    view.lineStartTimes[rowIdx] = System.currentTimeMillis();
                                }
                                String label = lines[view.levels[rowIdx]];
                                int kindIndex = 0;
                                // The first prefix match wins, so no earlier stat name may be a
                                // prefix of a later one.
                                if (label.startsWith(Actor.statNames[0])) {
                                    kindIndex = 0;
                                } else if (label.startsWith(Actor.statNames[1])) {
                                    kindIndex = 1;
                                } else if (label.startsWith(Actor.statNames[2])) {
                                    kindIndex = 2;
                                } else if (label.startsWith(Actor.statNames[3])) {
                                    kindIndex = 3;
                                } else if (label.startsWith(Actor.statNames[4])) {
                                    kindIndex = 4;
                                } else if (label.startsWith(Actor.statNames[5])) {
                                    kindIndex = 5;
                                } else if (label.startsWith(Actor.statNames[6])) {
                                    kindIndex = 6;
                                } else if (label.startsWith(Actor.statNames[7])) {
                                    kindIndex = 7;
                                } else if (label.startsWith(Actor.statNames[8])) {
                                    kindIndex = 8;
                                } else if (label.startsWith(Actor.statNames[9])) {
                                    kindIndex = 9;
                                } else if (label.startsWith(Actor.statNames[10])) {
                                    kindIndex = 10;
                                } else if (label.startsWith(Actor.statNames[11])) {
                                    kindIndex = 11;
                                } else if (label.startsWith(Actor.statNames[12])) {
                                    kindIndex = 12;
                                }
                                int textStartX = textXAlias;
                                // Only kinds 0..6 have an icon; pj10.png is cut into seven equal
                                // strips stacked vertically.
                                if (kindIndex <= 6) {
                                    if (view.arrowImage == null) {
                                        view.arrowImage = ResourceCache.loadImage(
                                                "/sys/pj10.png", 0);
                                    }
                                    ResourceUtils.drawImageTile(gfx, view.arrowImage,
                                            view.arrowImage.getWidth(),
                                            view.arrowImage.getHeight()
                                            / 7, kindIndex, textXAlias,
                                            rowYAlias + (35 - view.arrowImage.getHeight()
                                            / 7) / 2, 20);
                                    textStartX = textXAlias + view.arrowImage.getWidth();
                                }
                                ResourceUtils.drawImageTile(gfx, Drawing.barImage,
                                        Drawing.barWidth, Drawing.barHeight, 10, textStartX,
                                        rowYAlias + (35 - Drawing.barHeight) / 2,
                                        20);
                                // The number is the text after the first "+". With no "+", indexOf
                                // gives -1 and the whole label is parsed.
                                ResourceUtils.drawNumber(gfx, ResourceUtils.parseInt(label
                                        .substring(label.indexOf("+")
                                        + 1)),
                                        textStartX + Drawing.barWidth,
                                        rowYAlias
                                        + (35 - Drawing.barHeight) / 2,
                                        Drawing.barImage, Drawing.barWidth,
                                        Drawing.barHeight, 20);
                                // advance to the next stat line every 800 ms
                                if (System.currentTimeMillis()
                                        - view.lineStartTimes[rowIdx] > 800L) {
                                    view.lineStartTimes[rowIdx] = System.currentTimeMillis();
                                    view.levels[rowIdx]++;
                                }
                            } else {
                                view.labels[rowIdx] = null;
                                view.levels[rowIdx] = 0;
                                view.lineStartTimes[rowIdx] = 0L;
                            }
                        }
                    }
                } else {
                    g.drawImage(this.arrowImage2, barX,
                            rowY + (35 - this.arrowImage2.getHeight()) / 2, 20);
                    Drawing.selectFont(5);
                    GameMenuPanel.drawGaugeSlot(g, Drawing.barImage, Drawing.barWidth,
                            Drawing.barHeight, valueX,
                            rowY + (35 - Drawing.barHeight) / 2, row, true);
                }
            }
        }
        // Once all rows are cleared, the actors reset and the reward roll runs; a failed roll
        // cancels the pending action.
        if (this.isTextDone()) {
            resetActors();
            this.messagePanel = null;
            if (!this.rollRewards()) {
                KeyDispatcher.cancelAction();
            }
            if (GameMenuPanel.cacheDirty) {
                GameMenuPanel.resetCaches();
            }
        }
    }

    // Randomly fills the reward palette with items, money or equipment from /data/gift.txt
    public final boolean rollRewards() {
        // The chance is 30, or 100 if any enemy has flag 1, and equipChanceBonus doubles it.
        // Because the test is roll <= chance, a chance of 30 lets 31 of 100 rolls through.
        int flagged = 0;
        for (byte i = 0; this.enemies != null && i < this.enemies.length; i++) {
            if (this.enemies[i].obstacles.flag == 1) {
                flagged = 1;
                break;
            }
        }
        byte chance = 30;
        if (flagged != 0) {
            chance = 100;
        }
        if (ShopScreen.equipChanceBonus > 0) {
            chance <<= 1;
        }
        int roll;
        if ((roll = Math.abs(GameView.random.nextInt() % 100)) <= chance) {
            TransitionView view = this;
            view.animator = new Palette();
            view.animator.iconMode = true;
            int levelUpSeen = 0;
            String giftText = ResourceUtils.readTextResource("/data/gift.txt");
            int tier = 30;
            for (byte j = 0; view.enemies != null && j < view.enemies.length; j++) {
                if (view.enemies[j].obstacles.flag == 1) {
                    levelUpSeen = 1;
                }
                // The tier picks the gift list: 30 by default, 60 if an enemy's statValues[9] is
                // 31..60, and 90 as soon as one exceeds 60, which ends the scan. Keys look like
                // "60ItemList2".
                if (view.enemies[j].obstacles.statValues[9] > 30
                        && view.enemies[j].obstacles.statValues[9] <= 60
                        && tier < 60) {
                    tier = 60;
                } else if (view.enemies[j].obstacles.statValues[9] > 60) {
                    tier = 90;
                    break;
                }
            }
            // kind 0..2, written as 1..3 in the key, is weighted 60/30/10, or 30/40/30 when a
            // flagged enemy is present. Each of the four draws then picks an item 30 %, money 40 %
            // or equipment 30 % of the time.
            byte[] typeWeights = {60, 30, 10};
            if (levelUpSeen != 0) {
                typeWeights = new byte[]{30, 40, 30};
            }
            byte[] pickWeights = {30, 40, 30};
            for (byte j = 0; j < 4; j++) {
                int kind = 0;
                int typeRoll;
                if ((typeRoll = Math.abs(GameView.random.nextInt() % 100)) < typeWeights[0]) {
                    kind = 0;
                } else if (typeRoll < typeWeights[0] + typeWeights[1]) {
                    kind = 1;
                } else if (typeRoll < typeWeights[0] + typeWeights[1] + typeWeights[2]) {
                    kind = 2;
                }
                int itemRoll;
                if ((itemRoll = Math.abs(GameView.random.nextInt() % 100)) < pickWeights[0]) {
                    short[] ids;
                    if ((ids = ResourceUtils.getShortArrayConfig(giftText, tier
                            + "ItemList" + (kind + 1))) != null) {
                        byte pick = (byte) Math.abs(GameView.random.nextInt()
                                % ids.length);
                        short index;
                        if ((index = ConsumableCatalog.indexOf(ids[pick])) >= 0) {
                            ConsumableCatalog bagItem = new ConsumableCatalog(ids[pick], 1);
                            view.animator.addConsumableWithType(bagItem, (byte) kind);
                        }
                    }
                } else if (itemRoll < pickWeights[0] + pickWeights[1]) {
                    short[] ids;
                    if ((ids = ResourceUtils.getShortArrayConfig(giftText, tier
                            + "MoneyList" + (kind + 1))) != null) {
                        byte pick = (byte) Math.abs(GameView.random.nextInt()
                                % ids.length);
                        view.animator.addCoin(ids[pick], (byte) kind);
                    }
                } else if (itemRoll < pickWeights[0] + pickWeights[1]
                        + pickWeights[2]) {
                    short[] ids;
                    if ((ids = ResourceUtils.getShortArrayConfig(giftText, tier
                            + "EquipList" + (kind + 1))) != null) {
                        byte pick = (byte) Math.abs(GameView.random.nextInt()
                                % ids.length);
                        short index;
                        if ((index = Equipment.indexOfId(ids[pick])) >= 0) {
                            Equipment equipment = new Equipment(ids[pick], 0);
                            view.animator.addSkillWithType(equipment, (byte) kind);
                        }
                    }
                }
            }
            // Phase 10 is set only on a successful roll.
            view.animator.selectedIndex = 0;
            battlePhase = 10;
            return true;
        }
        return false;
    }
}
