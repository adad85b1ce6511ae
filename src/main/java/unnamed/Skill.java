/*
 * Holds one actor's skill (id, level, level cap, targeting mode) and a static catalog parsed from
 * /data/sk.txt into parallel arrays that share the row index returned by indexOf. Lookups go
 * through indexOf or findSlot, which call loadData, so the tables fill on first use; clearData
 * empties them and forces a reparse. Per-level numbers come from linear formulas over the power
 * and alt-power rows, some scaled by an actor stat. Those numbers feed levelUp's dialog,
 * describe's one-line summary and drawDetails' rich-text panel. Learning rules from the rule
 * column gate canLearn and getRequirementText, and levelUp consumes the required item.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class Skill {
    /**
     * Skill ids of the "skill:" rows; a position in this array is the row index used by every
     * other per-skill table.
     */
    static short[] ids;
    private static String[] names;
    /**
     * Column 2 byte lists, returned by getSkillInfo.
     */
    static byte[][] prerequisites;
    static String[] icons;
    static byte[] categories;
    private static byte[] maxLevels;
    /**
     * Column 6: entry 0 selects the effect kind (1 scales with attack, 2 is a percent stat boost,
     * 3 is passive), entry 1 is a stat index into Actor.statNames, and entry 2 is matched by
     * getBonusFor.
     */
    private static byte[][] effectArgs;
    static byte[][] targetKinds;
    static byte[] modes;
    static byte[] costs;
    /**
     * Column 10 per-level coefficients: entries 0..3 are base, step, scale and scale step; entries
     * 4 and 5 feed calcDuration.
     */
    private static short[][] powerTable;
    /**
     * Column 11 coefficients in the same 0..3 layout, used by calcAltPower for the cost shown in
     * drawDetails.
     */
    static short[][] altPowerTable;
    private static String[] descriptions;
    /**
     * Column 13 split into rules, one short array per rule with the rule type first; indexed by
     * row directly, and left null when the column is "0" or absent.
     */
    private static short[][][] bonusRules;
    /**
     * Optional column 14: an id looked up in the "special:" rows through findSlot; 0 means no
     * special effect.
     */
    static byte[] effectIndexes;
    static short[][] rawValues;
    byte skillId;
    byte level;
    byte maxLevel;
    byte mode;
    byte[] levelBonus;
    /** Battle target ids chosen for this skill (allies 0..2, enemies from 10), set by KeyDispatcher. */
    byte[] targets;
    /**
     * Ids of the "special:" rows; positions here index effectNames, specialNotes, specialIcons,
     * specialRanges and statTable.
     */
    private static short[] specialIds;
    private static String[] effectNames;
    private static String[] specialNotes;
    static String[] specialIcons;
    static short[][] specialRanges;
    static short[][] statTable;
    /**
     * Shared flag set by drawDetails before each value row. It is left true after a kind 3 skill
     * because no cost row resets it.
     */
    static boolean percentMode;

    public Skill() {
        Equipment.allocateSerial();
    }

    /**
     * An id missing from the catalog leaves maxLevel and mode at 0, so isMaxLevel is already true
     * at level 0.
     */
    public Skill(int id) {
        this.skillId = (byte)id;
        this.level = 0;
        Equipment.allocateSerial();
        short index;
        if ((index = indexOf(this.skillId)) >= 0) {
            this.maxLevel = maxLevels[index];
            this.mode = modes[index];
        }
    }

    /**
     * Uses >= rather than ==, because levelUp can push level one past maxLevel.
     */
    public final boolean isMaxLevel() {
        if (this.level < this.maxLevel) {
           return false;
        }
        return true;
    }

    /**
     * Does nothing until the actor's stats are ready. Otherwise it spends the required item,
     * raises the level, resyncs the actor, drops the cached menu text and shows the new power in a
     * dialog.
     */
    public final void levelUp(Actor actor) {
        int newPower;
        short itemId;
        if (!actor.statsReady) {
           return;
        }
        if ((itemId = this.getRequiredItem()) > 0) {
           ConsumableCatalog.removeItem(itemId, 1);
        }
        // Each level gained also reports a score event through GameData.addScore.
        this.level = (byte)(this.level + 1);
        GameData.addScore(4, 1, 0);
        // With this shop flag set, reaching the cap grants one extra level at once. For example,
        // with maxLevel 5, going from 4 to 5 ends at level 6.
        if (ShopScreen.feature11Unlocked) {
           if (this.isMaxLevel()) {
              if (this.level == this.maxLevel) {
                 this.level = (byte)(this.level + 1);
                 GameData.addScore(4, 1, 0);
              }
           }
        }
        GameData.syncBattlers(new Actor[]{actor});
        GameMenuPanel.textView = null;
        short index = indexOf(this.skillId);
        byte kind = getEffectArgs(this.skillId)[0];
        newPower = 0;
        String name = null;
        if (kind == 1) {
           newPower = calcPower(actor, (short)this.skillId, this.level, (byte)1);
           name = Actor.statNames[2];
        } else if (kind == 2) {
           byte stat = getEffectArgs(this.skillId)[1];
           // Kind 2 adds both coefficient pairs without an actor stat. For example, {10,2,5,1} at
           // level 3 gives 10+6+5+3 = 24, shown as "24%".
           newPower = powerTable[index][0] + powerTable[index][1] * this.level + powerTable[index][2] + powerTable[index][3] * this.level;
           name = Actor.statNames[stat];
        } else if (kind == 3) {
           byte stat = getEffectArgs(this.skillId)[1];
           newPower = calcBase((short)this.skillId, this.level);
           name = Actor.statNames[stat];
        }
        // Kinds 2 and 3 show the value as a percent. Kind 1 shows the raw power, labelled with
        // attack's stat name (index 2).
        if (kind == 3 || kind == 2) {
           GameView.instance.showDialog(new StringBuffer().append("升级或学习成功！|").append(name).append("升到").append(newPower).append("%").toString(), (byte)0, 0);
           return;
        }
        GameView.instance.showDialog(new StringBuffer().append("升级或学习成功！|").append(name).append("升到").append(newPower).toString(), (byte)0, 0);
    }

    /**
     * Parses the "skill:" and "special:" tables of /data/sk.txt once.
     */
    public static void loadData() {
        if (ids == null) {
            String data;
            // Rows lie between "skill:" and "end" and are split on tabs. The whole text is kept so
            // the "special:" section can be read from it below.
            String[][] items = ResourceUtils.getStringTableWithSeparator(data = ResourceUtils.readTextResource("/data/sk.txt"), "skill:", "end", null, "\t");
            // Clears every table first so the append calls start from null. If the skill section
            // yields no rows, ids stays null and the next lookup parses the file again.
            clearData();
            if (items != null) { bonusRules = new short[items.length][][]; }
            // The loop counter is a byte, and every optional column is appended only when present.
            // These tables line up with ids only if every row carries those columns.
            for (byte idx = 0; items != null && idx < items.length; idx++) {
               ids = ResourceUtils.appendShort(ids, ResourceUtils.parseShort(items[idx][0]));
               names = ResourceUtils.appendString(names, items[idx][1]);
               prerequisites = ResourceUtils.appendByteArray(prerequisites, ResourceUtils.splitToBytes(items[idx][2], ","));
               icons = ResourceUtils.appendString(icons, items[idx][3]);
               categories = ResourceUtils.appendByte(categories, ResourceUtils.parseByte(items[idx][4]));
               maxLevels = ResourceUtils.appendByte(maxLevels, ResourceUtils.parseByte(items[idx][5]));
               effectArgs = ResourceUtils.appendByteArray(effectArgs, ResourceUtils.splitToBytes(items[idx][6], ","));
               targetKinds = ResourceUtils.appendByteArray(targetKinds, ResourceUtils.splitToBytes(items[idx][7], ","));
               modes = ResourceUtils.appendByte(modes, ResourceUtils.parseByte(items[idx][8]));
               costs = ResourceUtils.appendByte(costs, ResourceUtils.parseByte(items[idx][9]));
               powerTable = ResourceUtils.appendShortArray(powerTable, ResourceUtils.splitToShorts(items[idx][10], ","));
               altPowerTable = ResourceUtils.appendShortArray(altPowerTable, ResourceUtils.splitToShorts(items[idx][11], ","));
               if (items[idx].length >= 13) { descriptions = ResourceUtils.appendString(descriptions, items[idx][12]); }
               // Column 13 splits on "|" into rules and on "," into numbers. For example,
               // "1,200|2,10,5" gives {{1,200},{2,10,5}}.
               if (items[idx].length >= 14 && !items[idx][13].equals("0")) { bonusRules[idx] = ResourceUtils.splitToShortTable(items[idx][13], "|", ","); }
               if (items[idx].length >= 15) { effectIndexes = ResourceUtils.appendByte(effectIndexes, ResourceUtils.parseByte(items[idx][14])); }
               if (items[idx].length >= 16) { rawValues = ResourceUtils.appendShortArray(rawValues, ResourceUtils.splitToShorts(items[idx][15], ",")); }
            }
            String[][] rows = ResourceUtils.getStringTableWithSeparator(data, "special:", "end", null, "\t");
            for (byte idx = 0; rows != null && idx < rows.length; idx++) {
               specialIds = ResourceUtils.appendShort(specialIds, ResourceUtils.parseShort(rows[idx][0]));
               effectNames = ResourceUtils.appendString(effectNames, rows[idx][1]);
               specialNotes = ResourceUtils.appendString(specialNotes, rows[idx][2]);
               specialIcons = ResourceUtils.appendString(specialIcons, rows[idx][3]);
               specialRanges = ResourceUtils.appendShortArray(specialRanges, ResourceUtils.splitToShorts(rows[idx][4], ","));
               statTable = ResourceUtils.appendShortArray(statTable, ResourceUtils.splitToShorts(rows[idx][5], ","));
            }
        }
    }

    /**
     * Returns the row index of a skill id, or -1 when the id is not positive or not found. Callers
     * must check for -1 before indexing the tables.
     */
    public static short indexOf(int id) {
        loadData();
        short result = -1;
        for (byte idx = 0; id > 0 && ids != null && idx < ids.length; idx++) {
            if (ids[idx] == id) {
               result = (short)idx;
               break;
            }
        }
        return result;
    }

    /**
     * Same linear search as indexOf, but over the "special:" ids. It returns a row for effectNames
     * and the other special tables, or -1.
     */
    public static short findSlot(int specialId) {
        loadData();
        short result = -1;
        for (byte idx = 0; specialId > 0 && specialIds != null && idx < specialIds.length; idx++) {
           if (specialIds[idx] == specialId) {
              result = (short)idx;
              break;
           }
        }
        return result;
    }

    /**
     * Builds a one-line summary: name and level, a note when at the cap, and the target mode. For
     * a skill known to the catalog it then adds the kind-specific value and any special effect
     * name.
     */
    public final String describe(Actor actor, boolean isUpgrade) {
        int power;
        StringBuffer buffer = new StringBuffer();
        short index = indexOf(this.skillId);
        buffer.append(new StringBuffer().append(getName(this.skillId)).append(this.level).append("级").toString());
        if (this.isMaxLevel()) {
           buffer.append("，已达顶级");
        }
        if (this.mode == 1) {
           buffer.append("，单体");
        } else if (this.mode == 2) {
           buffer.append("，全体");
        }
        // An unknown skill stops after the header, so the table reads below never see -1.
        if (index < 0) {
           return buffer.toString();
        }
        byte kind = getEffectArgs(this.skillId)[0];
        // The body runs once: power starts at 0 and is set to 1 after the first pass.
        for (power = 0; power <= 0; power = 1) {
           byte level = (byte)this.level;
           if (kind == 1) {
              buffer.append(new StringBuffer().append("，").append(Actor.statNames[2]).append(calcPower(actor, (short)this.skillId, level, (byte)1)).toString());
           } else if (kind == 2) {
              byte stat = getEffectArgs(this.skillId)[1];
              buffer.append(new StringBuffer().append("，战斗中使用后加 ").append(Actor.statNames[stat]).append(powerTable[index][0] + powerTable[index][1] * level + powerTable[index][2] + powerTable[index][3] * level).append("%").toString());
              byte duration;
              // The duration suffix appears only when calcDuration is positive.
              if ((duration = calcDuration((short)this.skillId, level)) > 0) {
                 buffer.append(new StringBuffer().append("，持续").append(duration).append("回合").toString());
              }
           } else if (kind == 3) {
              byte stat = getEffectArgs(this.skillId)[1];
              buffer.append(new StringBuffer().append("，加 ").append(Actor.statNames[stat]).append(calcBase((short)this.skillId, level)).toString());
           }
           byte effectIndex;
           short specialIndex;
           if ((effectIndex = effectIndexes[index]) > 0 && (specialIndex = findSlot(effectIndex)) >= 0) {
              buffer.append(new StringBuffer().append("，特效： ").append(effectNames[specialIndex]).toString());
           }
        }
        return buffer.toString();
    }

    /**
     * magicAttr 1 scales by the actor's attack and 2 by the enemy stat at bonusStats[4]; any other
     * value scales by 0. For example, {50,10,20,5} at level 2 with attack 200 gives
     * 50+20+(20+10)*200/100 = 130. Unknown ids or rows shorter than 4 give 0.
     */
    public static int calcPower(Actor actor, short skillId, byte level, byte magicAttr) {
        short index;
        int result = 0;
        if ((index = indexOf(skillId)) >= 0 && powerTable[index].length >= 4) {
           int attack = 0;
           if (magicAttr == 1) {
              attack = actor.getAttack();
           } else if (magicAttr == 2) {
              attack = actor.enemyData.bonusStats[4];
           }
           // The multiply happens before the division by 100, so only the final product is
           // truncated.
           result = powerTable[index][0] + powerTable[index][1] * level + (powerTable[index][2] + powerTable[index][3] * level) * attack / 100;
        }
        return result;
    }

    /**
     * Applies only to kind 2 skills with at least two effect args. The stat code selects which
     * actor total scales the percent part, and an unmatched code scales by 0.
     */
    public static int calcStatBonus(Actor actor, short skillId, byte level) {
        short index;
        int result = 0;
        byte[] args;
        if ((index = indexOf(skillId)) >= 0 && powerTable[index].length >= 4 && (args = getEffectArgs(skillId)) != null && args.length >= 2 && args[0] == 2) {
           byte stat = args[1];
           int value = 0;
           if (stat == 0) {
              value = actor.getMaxHp();
           } else if (stat == 1) {
              value = actor.getMaxMp();
           } else if (stat == 2) {
              value = actor.getAttack();
           } else if (stat == 3) {
              value = actor.getDefense();
           } else if (stat == 5) {
              value = actor.getDodge();
           } else if (stat == 6) {
              value = actor.getCrit();
           } else if (stat == 4) {
              value = actor.getSpeed();
           }
           result = powerTable[index][0] + powerTable[index][1] * level + (powerTable[index][2] + powerTable[index][3] * level) * value / 100;
        }
        return result;
    }

    /**
     * Duration is entry 4 plus one turn per entry-5 levels. For example, 2 + 7/3 gives 4 at level
     * 7. Entry 5 must be nonzero, or the division throws ArithmeticException.
     */
    public static byte calcDuration(short skillId, byte level) {
        short index;
        byte result = 0;
        if ((index = indexOf(skillId)) >= 0 && powerTable[index].length >= 6) {
           result = (byte)(powerTable[index][4] + level / powerTable[index][5]);
        }
        return result;
    }

    /**
     * Linear value base + step*level. For example, {5,3} at level 4 gives 17. Rows with fewer than
     * 2 entries give 0.
     */
    private static int calcBase(short skillId, byte level) {
        short index;
        int result = 0;
        if ((index = indexOf(skillId)) >= 0 && powerTable[index] != null && powerTable[index].length >= 2) {
           result = powerTable[index][0] + powerTable[index][1] * level;
        }
        return result;
    }

    /**
     * Unknown ids get a fresh {0,0}, so callers can read [0] and [1] without a null check. Known
     * ids return the stored array itself, so writing to it changes the catalog.
     */
    public static byte[] getEffectArgs(int skillId) {
        byte[] result = new byte[] {0, 0};
        short index;
        if ((index = indexOf(skillId)) >= 0) {
           result = effectArgs[index];
        }
        return result;
    }

    public static byte[] getTargetKinds(int skillId) {
        short index;
        if ((index = indexOf(skillId)) >= 0) {
           return targetKinds[index];
        }
        return null;
    }

    /**
     * Returns the second target-kind entry, or 0 when the skill is unknown or the list is shorter
     * than 2.
     */
    public static byte kindOf(int skillId) {
        byte[] kinds;
        if ((kinds = getTargetKinds(skillId)) != null && kinds.length >= 2) { return kinds[1]; }
        return 0;
    }

    /**
     * The byte list of column 2: [0] is the owning role (4 for every role, 3 also means no menu
     * demo), [1] = 0 stops the caster pose from looping. Returns null for unknown skills.
     */
    public static byte[] getSkillInfo(int skillId) {
        short index;
        if ((index = indexOf(skillId)) >= 0) {
           return prerequisites[index];
        }
        return null;
    }

    /**
     * Rule type 1: item id consumed when leveling up (offset by the current level).
     */
    public final short getRequiredItem() {
        short result = 0;
        loadData();
        short index;
        // The first type 1 rule with at least 2 numbers wins. For example, rule {1,200} at level 2
        // asks for item 202. A result of 0 means no item is needed.
        if (bonusRules != null && (index = indexOf(this.skillId)) >= 0 && bonusRules[index] != null) {
           for (byte i = 0; i < bonusRules[index].length; i++) {
              if (bonusRules[index][i] != null && bonusRules[index][i].length >= 2 && bonusRules[index][i][0] == 1) {
                 return (short)(bonusRules[index][i][1] + this.level);
              }
           }
           return result;
        }
        return result;
    }

    /**
     * Rule type 2: character level needed for the next skill level.
     */
    public final short getRequiredLevel() {
        short result = 0;
        loadData();
        short index;
        if (bonusRules != null && (index = indexOf(this.skillId)) >= 0 && bonusRules[index] != null) {
           for (byte i = 0; i < bonusRules[index].length; i++) {
              if (bonusRules[index][i] != null && bonusRules[index][i].length >= 3 && bonusRules[index][i][0] == 2) {
                 // Linear in the current level. For example, rule {2,10,5} at level 3 requires
                 // character level 25.
                 return (short)(bonusRules[index][i][1] + bonusRules[index][i][2] * this.level);
              }
           }
           return result;
        }
        return result;
    }

    /**
     * Rule type 3: pairs of {element code, required value} for the next skill level.
     */
    private short[][] getRequirements() {
        short[][] reqs = null;
        loadData();
        short index;
        if (bonusRules != null && (index = indexOf(this.skillId)) >= 0 && bonusRules[index] != null) {
           // Unlike types 1 and 2, every type 3 rule is collected. For example, {3,2,8,4} at level
           // 1 gives {2,12}. The method returns null when there are none.
           for (byte k = 0; k < bonusRules[index].length; k++) {
              if (bonusRules[index][k] != null && bonusRules[index][k].length >= 4 && bonusRules[index][k][0] == 3) {
                 short value = (short)(bonusRules[index][k][2] + bonusRules[index][k][3] * this.level);
                 reqs = ResourceUtils.appendShortArray(reqs, new short[]{bonusRules[index][k][1], (short)value});
              }
           }
        }
        return reqs;
    }

    /**
     * Checks the item, the character level in baseStats[0] and each element requirement, and fails
     * on the first unmet one. It does not check the level cap, and element codes outside 1..5 are
     * ignored.
     */
    public final boolean canLearn(Actor actor) {
        short reqItem;
        if ((reqItem = this.getRequiredItem()) > 0) {
           if (ConsumableCatalog.countItem(reqItem) <= 0) {
              return false;
           }
        }
        short reqLevel = this.getRequiredLevel();
        if (actor.baseStats[0] < reqLevel) {
           return false;
        }
        short[][] reqs;
        if ((reqs = this.getRequirements()) != null) {
           for (byte i = 0; i < reqs.length; i++) {
              short code;
              if ((code = reqs[i][0]) == 1) {
                 // Codes 1..5 map to base attack, life, speed, dodge and defense, the same order
                 // as the labels in getRequirementText.
                 if (actor.getBaseAttack() < reqs[i][1]) {
                    return false;
                 }
              } else if (code == 2) {
                 if (actor.getBaseLife() < reqs[i][1]) {
                    return false;
                 }
              } else if (code == 3) {
                 if (actor.getBaseSpeed() < reqs[i][1]) {
                    return false;
                 }
              } else if (code == 4) {
                 if (actor.getBaseDodge() < reqs[i][1]) {
                    return false;
                 }
              } else if (code == 5) {
                 if (actor.getBaseDefense() < reqs[i][1]) {
                    return false;
                 }
              }
           }
        }
        return true;
    }

    /**
     * Lists only the unmet requirements, joined by "|". It returns "" at the cap or when
     * everything is met.
     */
    public final String getRequirementText(Actor actor) {
        StringBuffer buffer = new StringBuffer();
        if (!this.isMaxLevel()) {
           short requiredItem;
           short itemIndex;
           // The item line appears only when ConsumableCatalog.indexOf finds the required id and
           // none are held.
           if ((itemIndex = ConsumableCatalog.indexOf(requiredItem = this.getRequiredItem())) >= 0) {
              if (ConsumableCatalog.countItem(requiredItem) <= 0) {
                 buffer.append(new StringBuffer().append(ConsumableCatalog.names[itemIndex]).append("（无）").toString());
              }
           }
           if (actor.baseStats[0] < this.getRequiredLevel()) {
              buffer.append(new StringBuffer().append("|人物 ").append(this.getRequiredLevel()).append("级（当前").append(actor.baseStats[0]).append("级）").toString());
           }
           short[][] requirements;
           if ((requirements = this.getRequirements()) != null) {
              for (byte i = 0; i < requirements.length; i++) {
                 short encoded;
                 if ((encoded = requirements[i][0]) == 1) {
                    if (actor.getBaseAttack() < requirements[i][1]) {
                       buffer.append(new StringBuffer().append("|金 ").append(requirements[i][1]).append("（当前").append(actor.getBaseAttack()).append("）").toString());
                    }
                 } else if (encoded == 2) {
                    if (actor.getBaseLife() < requirements[i][1]) {
                       buffer.append(new StringBuffer().append("|水 ").append(requirements[i][1]).append("（当前").append(actor.getBaseLife()).append("）").toString());
                    }
                 } else if (encoded == 3) {
                    if (actor.getBaseSpeed() < requirements[i][1]) {
                       buffer.append(new StringBuffer().append("|木 ").append(requirements[i][1]).append("（当前").append(actor.getBaseSpeed()).append("）").toString());
                    }
                 } else if (encoded == 4) {
                    if (actor.getBaseDodge() < requirements[i][1]) {
                       buffer.append(new StringBuffer().append("|火 ").append(requirements[i][1]).append("（当前").append(actor.getBaseDodge()).append("）").toString());
                    }
                 } else if (encoded == 5) {
                    if (actor.getBaseDefense() < requirements[i][1]) {
                       buffer.append(new StringBuffer().append("|土 ").append(requirements[i][1]).append("（当前").append(actor.getBaseDefense()).append("）").toString());
                    }
                 }
              }
           }
        }
        return buffer.toString();
    }

    /**
     * Fills a rich-text panel with a titled header, a value row and a cost row (each comparing the
     * current and next level, or showing the current level alone at the cap), then the duration,
     * special effect and description. An actor who has not learned the skill is treated as level 0
     * and shows the catalog's default mode.
     */
    public static void drawDetails(RichText richText, Actor actor, short skillId) {
        if (richText == null) { return; }
        short index;
        if ((index = indexOf(skillId)) < 0) { return; }
        short skillIndex = GameData.indexOfSkill(actor.skills, skillId);
        byte level = 0;
        if (skillIndex >= 0) { level = actor.skills[skillIndex].level; }
        StringBuffer nameBuffer;
        (nameBuffer = new StringBuffer()).append(names[index]);
        if (skillIndex >= 0) {
           nameBuffer.append(new StringBuffer().append(level).append("级").toString());
           // Passive (kind 3) skills get "被动" instead of a single/all-target label.
           if (getEffectArgs(skillId)[0] != 3) {
              nameBuffer.append(actor.skills[skillIndex].mode == 1 ? "单体" : "全体");
           }
        } else if (getEffectArgs(skillId)[0] != 3) {
           nameBuffer.append(modes[index] == 1 ? "单体" : "全体");
        }
        if (getEffectArgs(skillId)[0] == 3) { nameBuffer.append("被动"); }
        String title = nameBuffer.toString();
        int outlineColor = 15626775;
        int fillColor = 16769628;
        String text = title;
        RichText target = richText;
        if (text != null) {
           // Pending lists are created together and reset together, so their rows stay aligned
           // until finishPending consumes them.
           if (target.pendingItems == null) {
              target.pendingItems = new Vector<>();
              target.pendingRows = null;
              target.pendingTypes = null;
           }
           target.pendingItems.addElement(text);
           target.pendingRows = ResourceUtils.appendIntArray(target.pendingRows, new int[]{16769628, 15626775});
           target.pendingTypes = ResourceUtils.appendByte(target.pendingTypes, (byte)3);
        }
        richText.finishPending();
        Drawing.loadGroup(10);
        byte kind = getEffectArgs(skillId)[0];
        int oldValue = 0;
        int newValue = 0;
        String label = null;
        percentMode = false;
        // Below the cap each row pairs the value at level with the value at level+1. At the cap,
        // the next-level slot is passed as 0.
        if (level < maxLevels[index]) {
           if (kind == 1) {
              oldValue = calcPower(actor, skillId, level, (byte)1);
              newValue = calcPower(actor, skillId, (byte)(level + 1), (byte)1);
              label = "攻击        ";
           } else if (kind == 2) {
              percentMode = true;
              byte stat = getEffectArgs(skillId)[1];
              oldValue = powerTable[index][0] + powerTable[index][1] * level + powerTable[index][2] + powerTable[index][3] * level;
              newValue = powerTable[index][0] + powerTable[index][1] * (level + 1) + powerTable[index][2] + powerTable[index][3] * (level + 1);
              label = new StringBuffer().append(Actor.statNames[stat]).append("        ").toString();
           } else if (kind == 3) {
              percentMode = true;
              byte stat = getEffectArgs(skillId)[1];
              oldValue = calcBase(skillId, level);
              newValue = calcBase(skillId, (byte)(level + 1));
              label = new StringBuffer().append(Actor.statNames[stat]).append("        ").toString();
           }
           Quest.drawTaskInfo(richText, label, oldValue, newValue, Drawing.posColor, Drawing.posAlt, Drawing.posBorder);
           // Only active kinds 1 and 2 get a cost row. It is computed by calcAltPower and labelled
           // with stat name 1.
           if (kind == 1 || kind == 2) {
              percentMode = false;
              int oldCost = calcAltPower(actor, skillId, level, (byte)1);
              int newCost = calcAltPower(actor, skillId, (byte)(level + 1), (byte)1);
              Quest.drawTaskInfo(richText, new StringBuffer().append("耗").append(Actor.statNames[1]).append("    ").toString(), oldCost, newCost, Drawing.posColor, Drawing.posAlt, Drawing.posBorder);
           }
        } else {
           if (kind == 1) {
              oldValue = calcPower(actor, skillId, level, (byte)1);
              label = "攻击        ";
           } else if (kind == 2) {
              percentMode = true;
              byte stat = getEffectArgs(skillId)[1];
              oldValue = powerTable[index][0] + powerTable[index][1] * level + powerTable[index][2] + powerTable[index][3] * level;
              label = new StringBuffer().append(Actor.statNames[stat]).append("        ").toString();
           } else if (kind == 3) {
              percentMode = true;
              byte stat = getEffectArgs(skillId)[1];
              oldValue = calcBase(skillId, level);
              label = new StringBuffer().append(Actor.statNames[stat]).append("        ").toString();
           }
           Quest.drawTaskInfo(richText, label, oldValue, 0, Drawing.posColor, Drawing.posAlt, Drawing.posBorder);
           if (kind == 1 || kind == 2) {
              percentMode = false;
              int oldCost = calcAltPower(actor, skillId, level, (byte)1);
              Quest.drawTaskInfo(richText, new StringBuffer().append("耗").append(Actor.statNames[1]).append("    ").toString(), oldCost, 0, Drawing.posColor, Drawing.posAlt, Drawing.posBorder);
           }
        }
        StringBuffer extraBuffer = new StringBuffer();
        byte statFlag;
        byte duration;
        if (kind == 2) {
           // Duration text is added only for kind 2 skills boosting stat 3 or 4.
           if ((statFlag = getEffectArgs(skillId)[1]) == 3 || statFlag == 4) {
              if ((duration = calcDuration(skillId, level)) > 0) {
                 extraBuffer.append(new StringBuffer().append("持续").append(duration).append("回合").toString());
              }
           }
        }
        byte effectIndex;
        short effectIndex2;
        if ((effectIndex = effectIndexes[index]) > 0 && (effectIndex2 = findSlot(effectIndex)) >= 0) {
           extraBuffer.append(new StringBuffer().append("|特效：").append(effectNames[effectIndex2]).toString());
        }
        // Always appends a description segment, so the text block is never empty. descriptions
        // must have an entry at this row.
        extraBuffer.append(new StringBuffer().append("|").append(descriptions[index]).toString());
        if (extraBuffer.length() > 0) { richText.addText(extraBuffer.toString(), "|", 12175062); }
    }

    /**
     * Cost is base + step*level + (scale + scaleStep*level) * strength / 100. With magicAttr 1, it
     * is then reduced by the skill cost reduction of the artifacts the actor holds. For a base cost of 100 and a 20
     * reduction, the result is 80.
     */
    public static int calcAltPower(Actor actor, short skillId, byte level, byte magicAttr) {
        short index;
        byte base = 0;
        int result = base;
        // Only magicAttr 2 draws strength from the enemy's bonusStats[3], and other values use 0.
        // The reduction truncates toward zero: 95 with a 15 rate becomes 95 - 14 = 81.
        if ((index = indexOf(skillId)) >= 0 && altPowerTable[index].length >= 4) {
           int strength = 0;
           if (magicAttr == 1) {
              strength = actor.getMaxMp();
           } else if (magicAttr == 2) {
              strength = actor.enemyData.bonusStats[3];
           }
           result = base + altPowerTable[index][0] + altPowerTable[index][1] * level + (altPowerTable[index][2] + altPowerTable[index][3] * level) * strength / 100;
           if (magicAttr == 1) {
              result -= result * Artifact.sumSkillCostReduceRate(actor.roleId) / 100;
           }
        }
        return result;
    }

    /**
     * Only passive (kind 3) skills whose effect args 1 and 2 equal type and amount return their
     * calcBase value; all others return 0.
     */
    public final short getBonusFor(int type, int amount) {
        short result = 0;
        byte[] args;
        if ((args = getEffectArgs(this.skillId)) != null && args.length >= 3 && args[0] == 3 && type == args[1] && amount == args[2]) {
           result = (short)calcBase((short)this.skillId, this.level);
        }
        return result;
    }

    /**
     * Reads four bytes in the order id, level, cap, mode, so the stream must hold them in that
     * order. On an exception the trace is printed, and the fields already read keep their new
     * values.
     */
    public final void load(DataInputStream input) {
        try {
            this.skillId = input.readByte();
            loadData();
            indexOf(this.skillId);
            this.level = input.readByte();
            this.maxLevel = input.readByte();
            this.mode = input.readByte();
            return;
        } catch (Exception err) {
            err.printStackTrace();
            return;
        }
    }

    /**
     * Nulls every catalog table. Since loadData tests only ids, the next lookup reparses the whole
     * file.
     */
    public static void clearData() {
        specialIds = null;
        ids = null;
        specialNotes = null;
        specialIcons = null;
        statTable = null;
        specialRanges = null;
        effectNames = null;
        names = null;
        descriptions = null;
        effectIndexes = null;
        modes = null;
        maxLevels = null;
        categories = null;
        targetKinds = null;
        effectArgs = null;
        altPowerTable = null;
        powerTable = null;
        costs = null;
        bonusRules = null;
        rawValues = null;
        icons = null;
    }

    /**
     * Returns "" rather than null for unknown ids, so callers can append the result directly.
     */
    public static String getName(int id) {
        short index;
        if ((index = indexOf(id)) >= 0) { return names[index]; }
        return "";
    }
}
