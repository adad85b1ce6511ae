/*
 * Keeps one piece of gear and the item table it is looked up in. Instances hold a rolled quality
 * tier, seven stat bonuses and a socket list. Static parallel arrays are filled from
 * /data/equip.txt by loadData, and indexOfId turns an item id into the row used by every lookup.
 * The tier-taking constructor rolls the quality if needed and then calls initRandomStats to scale
 * the configured stats and make sockets. The stat getters, describe, meetsRequirements and
 * getPower read both the instance and the tables. save and load move the instance state through a
 * byte stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class Equipment
{
	/**
	 * This is the configured id, not a row position; indexOfId maps it to the row used in every
	 * static table.
	 */
	public short itemId; // 物品类型 ID (引用 equip.txt 中的配置)
    /**
     * Set from the static counter by each constructor; save and load neither write nor restore it,
     * so a loaded item keeps the serial its constructor got.
     */
    public int serialNumber; // 物品唯一序列号 (用于区分两把相同属性的武器)

    /** 下一个可用的序列号 (静态全局变量，每生成一个装备加 1) */
    private static int nextSerial = 1;
    /** 标记是否需要检查穿戴需求 */
    boolean checkRequirements = true;
    /** 装备的基础随机属性点 (共 7 个属性，存的是绝对数值，如 +15) */
	private short[] attributeBonuses;
    /** 装备的镶嵌位 (二维数组，如: {{属性ID, 宝石值}, {属性ID, 宝石值}})，默认为 null */
    short[][] sockets;


    /** 装备品阶: 1=凡品(白), 2=上品(蓝), 3=仙品(金) */
    public byte tier;
	/**
	 * Indexed by tier - 1, so only tiers 1 to 3 have a colour; describe repeats the same hex
	 * values inline.
	 */
	public final static int[] tierColors = { 0xffffff, 0x4dd4f9, 0xffe657 };
	final static String[] tierNames = { "凡品", "上品", "仙品" };

    /** 默认空构造 */
	public Equipment() {
        // Only the serial and a zeroed bonus array are set here: itemId and tier stay 0, sockets
        // stay null, nothing is rolled and the tables are not loaded.
        serialNumber = allocateSerial();
		attributeBonuses = new short[7]; // 初始化 7 个属性的数组
    }
    /** 构造函数: 指定类型 */
	public Equipment(int eqId) {
        // No tier is set and no stats are rolled here, so tier stays 0, every bonus stays 0 and
        // sockets stays null.
        loadData(); // 确保配置已加载
        itemId = (short)eqId;
        serialNumber =allocateSerial();
        attributeBonuses = new short[7];
    }
    /** 构造函数: 指定类型，并指定品质 */
	public Equipment(int eqId,int tier) {
        loadData(); // 确保配置已加载
        itemId = (short)eqId;
        serialNumber=allocateSerial();
        attributeBonuses = new short[7];
        // A positive tier is stored as given, cast to byte and not limited to 1 to 3. A value
        // outside that range later gets ratio 100 and no sockets.
        if (tier > 0) {
			this.tier = (byte) tier;
		}
        else
        {
            // 关键逻辑: 如果 tier <= 0，则自动随机掉落品质！
            int r = Drawing.randomRange(1, 100); // 掷骰子 (1~100)
            if (ShopScreen.equipChanceBonus > 0)
            {
                // Each point of bonus lifts the roll by 50. With example chances {70, 25, 5}, a
                // roll of 40 gives tier 1. With bonus 1 it becomes 90, and since 70 < 90 ≤ 95 that
                // is tier 2. Any bonus of 2 or more pushes every roll past 100, so that table
                // always gives tier 3.
                r += ShopScreen.equipChanceBonus * 50;
            }
            // 对照 rarityChances 配置判定品级
            if (r <= rarityChances[0]) {
				// The thresholds add up: r ≤ c0 gives tier 1, r ≤ c0 + c1 gives tier 2, and any
				// other roll gives tier 3. The third chance is never compared. rarityChances must
				// be loaded and hold at least three entries.
				this.tier = 1; // 凡品
            }
            else if (r <= rarityChances[0] + rarityChances[1])
            {
				this.tier = 2; // 上品
            }
            else {
				int total = rarityChances[0] + rarityChances[1] + rarityChances[2];
				this.tier = 3; // 仙品
			}

        }
        // Runs only in this constructor, after tier is final, because both the ratio and the hole
        // count depend on it.
        initRandomStats(); // 根据品质生成属性
    }

	/**
    * 分配并返回当前的序列号，随后自增
    * 类似于数据库自增主键 (Auto Increment)
    */
    public static short allocateSerial() {
        // Post-increment hands out the current value before counting up. The short cast keeps the
        // low 16 bits, so serials past 32767 come back negative while the int counter keeps
        // rising.
        return (short)nextSerial++;
    }

    /**
    * 初始化随机属性
    * 根据装备的品质 (tier: 1=凡品, 2=上品, 3=仙品)，计算并随机装备的基础属性和孔数
    */
    private void initRandomStats() {
		int index;
		// An id that is not in the table leaves every bonus at 0 and sockets null.
		if ((index = indexOfId(itemId)) < 0) {
            return;
        }
        // 1. 按配置的基础属性随机增加属性值
        if (this.attributeBonuses != null)
        {
			// attrs 是当前装备在配置中的所有基础属性，格式如: {{属性索引, 数值}, ...}
			short[][] attrs = itemEffects[index];
            // 遍历读取装备的基础属性
			for (byte i = 0; attrs != null && i < attrs.length; i++) {
                short bonusIdx = attrs[i][0]; // 要加成的属性索引
                short bonusVal = attrs[i][1]; // 读取装配属性配表中定义的固定基础数值
                // 根据品质 (tier) 生成 100% ~ 200% 的浮动随机比例
                int ratio = 100;
                if (tier == 1) { // 凡品：基础值不变
                    ratio = Drawing.randomRange(100, 100);
                }
                else if (tier == 2) { // 上品：浮动 100% ~ 150%
                    ratio = Drawing.randomRange(100, 150);
                }
                else if (tier == 3) { // 仙品：浮动 150% ~ 200%
                    ratio = Drawing.randomRange(150, 200);
                }
                // 计算最终属性加成值并累加到该装备属性上
                // 最终值 = 基础定值 * (浮动比例 / 100)
                int finalBonus = (bonusVal * ratio) / 100;
	            // bonusIdx must be 0 to 6, and repeated indices add up. Example: a base of 20 on
	            // tier 2 with ratio 137 gives 20 * 137 / 100 = 27, because integer division
	            // truncates.
	            this.attributeBonuses[bonusIdx] += finalBonus;
            }
        }
            // 2. 随机赋予镶嵌位
            int holes = 0;

        if (tier == 1) { // 凡品：出 1-4
           holes = Drawing.randomRange(1, 4);
        }
        else if (tier == 2) { // 上品：出 1-6
            holes = Drawing.randomRange(1, 6);
        }
        else if (tier == 3) { // 仙品：出 1-9
            holes = Drawing.randomRange(1, 9);
        }

        // Rows of new short[holes][2] start at {0, 0}. Value 0 counts as an empty socket in the
        // getters, describe and countFilledSockets.
        if (holes > 0) {
            // 如果有孔，初始化镶嵌数组
			this.sockets = new short[holes][2];
        }

    }
	/**
	 * Filled from the equippro: section and read as running thresholds by the tier roll. It is
	 * nulled by clearData.
	 */
	public static byte[] rarityChances;

	/**
    * 获取指定装备序号对应的图标
    * @param index 装备序号
    * @return 页面图标
    */
	public static Image getIcon(int index)
    {
        Image result = null; 
		loadData();
        // Indices start at 1: index 1 reads iconPaths[0]. Zero or a negative index returns null.
        if (iconPaths != null && index > 0) {
                result = ResourceCache.loadImage(iconPaths[index - 1],0);
        }
        return result;
    }

    /**
    * 获取指定装备序号对应的图标偏移量
    * @param index 装备序号
    * @return 图标偏移量
    */
	public static byte[] getIconOffset(int index) {
        // A new array is built on each call. This method does not call loadData, so it returns {0,
        // 0} until the tables are loaded.
        byte[] result = { 0, 0 };
		if (iconOffsets != null && index > 0) {
			result[0] = iconOffsets[index - 1][0];
			result[1] = iconOffsets[index - 1][1];
		}
    return result;
	}
	private static String[] iconPaths;
	private static byte[][] iconOffsets;

	/**
	 * All of these tables line up by row j of the equip section. The row comes from indexOfId and
	 * is not the item id.
	 */
	private static short[] itemIds; // 内部专用 ID
    public static String[] itemNames;
    public static byte[] itemKinds;
    /** 存储配置的装备基础属性 (结构: 一维是不同装备，二维是该装备包含的不同属性) */
    private static short[][][] itemEffects;
    public static byte[][] itemTags; // 装备独特属性/标签
    private static String[] itemDescriptions;
    private static short[] itemAttacks; // 装备自带的攻击力加成
    private static int[][][] itemRequirements; // 装备的穿戴需求 (等级/声望)
    private static short[] itemJobMasks;
    // 装备大类名称，供界面显示使用 (武器、帽子等)
    static String[] slotNames = { "武器", "帽子", "衣服", "裤子", "鞋子", "首饰" };

	// 以下是一些辅助的 get 方法，用以简化代码里的复杂读取逻辑
    public static short indexOfId(int id) {
		// Loads the table lazily on the first lookup, so callers need not call loadData first.
		if (itemIds == null) {
            loadData();
        }
        short idx = -1;
		// The scan is linear. Any id ≤ 0 skips it and returns -1. If the table holds an id twice,
		// the first matching row wins.
		for (short i = 0; id > 0 && itemIds != null && i < itemIds.length; i++) {
			if (itemIds[i] == id) {
                idx = i;
                break;
            }
        }
        return idx;
    }
    /**
    * 获取第 2 项属性加成 (含镶嵌宝石)
    * @return 属性值
    */
	public final int getAttack() {
        // Example: a bonus of 15 with sockets {{2,8},{3,5},{2,0}} gives 15 + 8 = 23. Sockets for
        // other stats, and those with value ≤ 0, are skipped. The other stat getters below work
        // the same way with their own index.
        int result = this.attributeBonuses[2];
        // 加上镶嵌宝石的加成
		for (byte j = 0; this.sockets != null && j < this.sockets.length; j++) {
			// Unlike describe and countFilledSockets, the getters do not null-check a socket row.
			// Each row must be non-null and hold at least two entries.
			if (this.sockets[j][0] != 2 || this.sockets[j][1] <= 0) {
                continue;
            }
            result += this.sockets[j][1];
        }
        return result;
    }
    /**
    * 获取第 3 项属性加成 (含镶嵌宝石)
    * @return 属性值
    */
	public final int getDefense() {
        int result = this.attributeBonuses[3];
		for (byte j = 0; this.sockets != null && j < this.sockets.length; j++) {
			if (this.sockets[j][0] != 3 || this.sockets[j][1] <= 0) {
                continue;
            }
            result += this.sockets[j][1];
        }
        return result;
    }
    /**
    * 获取第 0 项属性加成 (含镶嵌宝石)
    * @return 属性值
    */
	public final int getLife() {
        int result = this.attributeBonuses[0];
		for (byte j = 0; this.sockets != null && j < this.sockets.length; j++) {
			if (this.sockets[j][0] != 0 || this.sockets[j][1] <= 0) {
                continue;
            }
            result += this.sockets[j][1];
        }
        return result;
    }
    /**
    * 获取第 1 项属性加成 (含镶嵌宝石)
    * @return 属性值
    */
	public final int getInnerPower() {
        int result = this.attributeBonuses[1];
		for (byte j = 0; this.sockets != null && j < this.sockets.length; j++) {
			if (this.sockets[j][0] != 1 || this.sockets[j][1] <= 0) {
                continue;
            }
            result += this.sockets[j][1];
        }
        return result;
    }
    /**
    * 获取第 5 项属性加成 (含镶嵌宝石)
    * @return 属性值
    */
	public final int getEvasion() {
        int result = this.attributeBonuses[5];
		for (byte i = 0; this.sockets != null && i < this.sockets.length; i++) {
			if (this.sockets[i][0] != 5 || this.sockets[i][1] <= 0) {
                continue;
            }
            result += this.sockets[i][1];
        }
        return result;
    }
    /**
    * 获取第 6 项属性加成 (含镶嵌宝石)
    * @return 属性值
    */
	public final int getCritical() {
        int result = this.attributeBonuses[6];
		for (byte i = 0; this.sockets != null && i < this.sockets.length; i++) {
			if (this.sockets[i][0] != 6 || this.sockets[i][1] <= 0) {
                continue;
            }
            result += this.sockets[i][1];
        }
        return result;
    }
    /**
    * 获取第 4 项属性加成 (含镶嵌宝石)
    * @return 属性值
    */
	public final int getSpeed() {
        int result = this.attributeBonuses[4];
		for (byte i = 0; this.sockets != null && i < this.sockets.length; i++) {
			if (this.sockets[i][0] != 4 || this.sockets[i][1] <= 0) {
                continue;
            }
            result += this.sockets[i][1];
        }
        return result;
	}
	/**
	 * 获取指定装备的描述文本
	 * @param desc 描述
	 * @param level 未使用
	 * @return 文本
	 */
	public final String describe(RichText desc, int level) {
		// The name part is always added to pinfo. The stat, role, requirement and socket lines go
		// to desc when it is given, and are joined onto pinfo with "，" only when desc is null.
		StringBuffer pinfo = new StringBuffer();
		// 1. 渲染装备名称:
		short equipIdx = indexOfId(itemId);
		// In trade mode 3 the name is grey with no tier tag. In every mode itemId must be in the
		// table, since itemNames is indexed with equipIdx.
		if (GameView.instance.gameScreen!=null&&GameView.instance.gameScreen.tradeScreen!=null&&GameView.instance.gameScreen.tradeScreen.mode==3)
        {
            pinfo.append("<0xb9c6d6>" + itemNames[equipIdx] + "</>");
        }
        else if (tier == 1) {
			pinfo.append("<0xffffff>[" + tierNames[tier - 1] + "]+</>");
			pinfo.append("<0xffffff>" + itemNames[equipIdx] + "</>");
        }
		else if (tier == 2) {
            pinfo.append("<0x4dd4f9>[" + tierNames[tier - 1] + "]+</>");
			pinfo.append("<0x4dd4f9>" + itemNames[equipIdx] + "</>");
        }
		else if (tier == 3) {
            pinfo.append("<0xffe657>[" + tierNames[tier - 1] + "]+</>");
			pinfo.append("<0xffe657>" + itemNames[equipIdx] + "</>");
        }
		if (GameView.instance.gameScreen != null && GameView.instance.gameScreen.tradeScreen != null
				&& GameView.instance.gameScreen.tradeScreen.mode == 3) {
			if (desc != null) {
				desc.addText("<0xb9c6d6>" + pinfo.toString() + "</>", null, 0);
			}
		} else {
			if (desc != null) {
				// Outside trade mode 3 the tier must be 1 to 3, because tierColors is indexed with
				// tier - 1.
				desc.addText("<0xb9c6d6>" + pinfo.toString() + "</>", null, tierColors[tier - 1]);
			}
		}

		// 2. 渲染基础属性 (如攻击+10)
		if (GameView.instance.gameScreen != null && GameView.instance.gameScreen.tradeScreen != null
				&& GameView.instance.gameScreen.tradeScreen.mode == 3) {
			// Trade mode 3 lists the configured base values, not this item's rolled bonuses.
			short[][] attrs = itemEffects[equipIdx];
			for (byte i = 0; attrs != null && i < attrs.length; i++) {
				short bonusIdx = attrs[i][0];
				short bonusVal = attrs[i][1];
				if (bonusVal != 0) {
					String attrTxt;
					if (bonusVal > 0) {
						attrTxt = Actor.statNames[bonusIdx] + "+" + bonusVal;
					} else {
						attrTxt = Actor.statNames[bonusIdx] + "" + bonusVal;
					}
					if (desc != null) {
						desc.addText("<0xb9c6d6> " + attrTxt + "</>", null, 0);
					} else {
						pinfo.append("<0xb9c6d6>，" + attrTxt + "</>");
					}
				}
			}
		} else {
			// Zero bonuses are skipped. Negative ones keep their own sign, so -3 shows as the stat
			// name followed by -3 with no "+".
			for (byte i = 0; this.attributeBonuses != null && i < this.attributeBonuses.length; i++) {
				if (this.attributeBonuses[i] != 0) {
					String attrTxt;
					if (attributeBonuses[i] > 0) {
						attrTxt = Actor.statNames[i] + "+" + this.attributeBonuses[i];
					} else {
						attrTxt = Actor.statNames[i] + "" + this.attributeBonuses[i];
					}
					if (desc != null) {
						desc.addText("<0xb9c6d6> " + attrTxt + "</>", null, 0);
					} else {
						pinfo.append("<0xb9c6d6>，" + attrTxt + "</>");
					}
				}
			}
		}
		// 3. 渲染适用职业标签
		short jMask = getJobMask();
		// A negative role index from GameData.roleIndex falls back to the text for everyone.
		short rIndex = GameData.roleIndex(jMask);
		String jobLimit;
		if (rIndex >= 0) {
			jobLimit = "适用于：" + GameData.roleNames[rIndex];
		} else {
			jobLimit = "适用于所有人";
		}
		if (desc != null) {
			desc.addText("<0xb9c6d6>" + jobLimit + "</>", null, 0);
		} else {
			pinfo.append("<0xb9c6d6>，" + jobLimit + "</>");
		}
		// 4. 渲染装配穿戴需求 (如需 20 级，需 100 声望)
		if (this.checkRequirements && equipIdx >= 0 && itemRequirements != null && itemRequirements[equipIdx] != null) {
			// This header and the lines after it appear only when checks are on and the row has
			// requirements, matching what meetsRequirements enforces.
			String hint = "装备需求：";
			if (desc != null) {
				desc.addText("<0xb9c6d6>" + hint + "</>", null, 0);
			} else {
				pinfo.append("<0xb9c6d6>，" + hint + "</>");
			}
			int[][] req = itemRequirements[equipIdx];
			for (int i = 0; i < req.length; i++) {
				byte type = (byte) req[i][0];
				// 未知类型时沿用上一条文本
				if (type == 1) {
					hint = "人物等级" + req[i][1];
				} else if (type == 3) {
					hint = "声望" + req[i][1];
				}
				if (desc != null) {
					desc.addText("<0xb9c6d6> " + hint + "</>", null, 0);
				} else {
					// In string mode the "，" is added before every requirement but the last. For
					// two requirements the result is "装备需求：" then "，" plus the level text, with
					// the reputation text joined straight after it.
					if (i != req.length - 1) {
						pinfo.append("<0xb9c6d6>，</>");
					}
					pinfo.append("<0xb9c6d6>" + hint + "</>");
				}
			}
		}
		// 5. 渲染宝石镶嵌孔信息
		if (GameView.instance.gameScreen == null || GameView.instance.gameScreen.tradeScreen == null
				|| GameView.instance.gameScreen.tradeScreen.mode != 3) {
			// Sockets are listed only outside trade mode 3. Empty rows and rows with value ≤ 0
			// show the not-inlaid text.
			for (byte i = 0; this.sockets != null && i < this.sockets.length; i++) {
				String sockTxt = "未镶嵌晶石";
				if (this.sockets[i] != null && this.sockets[i][1] > 0) {
					sockTxt = Actor.statNames[sockets[i][0]] + "+" + sockets[i][1];
				}
				if (desc != null) {
					desc.addText("<0xb9c6d6> " + sockTxt + "</>", null, 0);
				} else {
					pinfo.append("<0xb9c6d6>，" + sockTxt + "</>");
				}
			}
		}
		// When desc was given, this string holds only the name part.
		return pinfo.toString();
	}
	/**
    * 获取相应装备的种类
    * @return 种类
    */
	public final byte getKind() {
        byte kind = 0;
        short idx;
		if ((idx = indexOfId(itemId)) >= 0) {
			// An unknown id gives kind 0.
			kind = itemKinds[idx];
        }
        return kind;
    }
    /**
    * 是否满足装配条件
    * @return 是否满足
    */
	public final boolean meetsRequirements(Actor battler) {
        // Returns true when checks are off, when the id is unknown, or when the row has no
        // requirements.
        boolean result = true;
		if (this.checkRequirements) {
            Actor battlerCopy = battler;
            boolean resultValue = true;
            short index;

			if ((index = indexOfId(itemId)) >= 0 && itemRequirements != null && itemRequirements[index] != null) {
				int[][] reqs = itemRequirements[index];
                for (int ri = 0; ri < reqs.length; ri++) {
                    byte condOp = (byte)reqs[ri][0];
                    if (condOp == 1) {
						// Type 1 compares baseStats[0] of the battler with the needed value, so
						// battler is read only when a type 1 requirement exists.
						if (battlerCopy.baseStats[0] < reqs[ri][1]) {
                            resultValue = false;
                            break;
                        } else continue;
                    }
					if (condOp == 3) {
						// Type 3 compares the global GameData.sessionCount with the value. Other
						// types are ignored, and the first failing requirement ends the loop.
						if (GameData.sessionCount < reqs[ri][1]) {
                            resultValue = false;
                            break;
                        }
                    }
                }
            }
            if (!resultValue) {
                result = false;
            }
        }
        return result;
    }
    /**
    * 获取装备售价
    * @return 售价
    */
	public final short getPrice() {
        short price = 0;
        short idx;
		if ((idx = indexOfId(itemId)) >= 0) {
			// An unknown id gives price 0.
			price = itemPrices[idx];
        }
        return price;
    }
    /**
    * 获取装备攻击力
    * @return 攻击力
    */
	public final short getPower() {
        short result = 0;
        short idx;
		if ((idx = indexOfId(itemId)) >= 0) {
            short basePower = itemAttacks[idx];
            byte tierLvl;
            // Tier 1 halves the configured attack, tier 2 keeps it, and tier 3 adds half. With
            // truncation, a base of 41 gives 20, 41 or 61.
            if ((tierLvl = this.tier) == 1) {
                basePower /= 2;
			} else if (tierLvl == 3) {
                basePower += basePower / 2;
            }
            if (ShopScreen.feature14Unlocked) {
                // The unlock adds half of the tier-adjusted value, so tier 3 with base 41 goes 61
                // → 91 and tier 1 goes 20 → 30.
                basePower += basePower / 2; // Add 50% more damage
            }
            result = basePower;
        }
        return result;
	}
	/**
	 * 载入数据
	 */
	public static void loadData() {
		try {
			// Parsing runs only while itemNames is null. clearData, or a load that fails before
			// any row was read, makes the next call parse again.
			if (itemNames == null) {
                String filePath = "/data/equip.txt";
                    String replaceStr = ResourceUtils.readTextResource(filePath);
                // 装备表
                    String[][] data = ResourceUtils.getStringTableWithSeparator(replaceStr,
						"equip:", "end", null, "\t");
				// 装备图标表
                    String[][] icons = ResourceUtils.getStringTable(replaceStr,
						"iconPath:", "end", "=");
                // 清空原有装备数据
                clearData();
				// The icon tables are reset here because clearData does not touch them. Each icon
				// row needs a path and two offset columns.
				if (icons != null) {
					iconPaths = null;
					iconOffsets = null;
					// 依次读取各图标
					for (int j = 0; j < icons.length; j++) {
						// 读取图标路径和图标偏移量
						iconPaths = ResourceUtils.appendString(iconPaths, icons[j][0]);
						byte[] offs = new byte[2];
						offs[0] = ResourceUtils.parseByte(icons[j][1]);
						offs[1] = ResourceUtils.parseByte(icons[j][2]);
						iconOffsets = ResourceUtils.appendByteArray(iconOffsets, offs);
					}
				}
				rarityChances = ResourceUtils.getSectionBytes(replaceStr,
						"equippro:", "end", "=");
				if (data != null) {
					// 基础属性为三维数组 [装备序号][属性槽位][0:属性ID, 1:属性值]
					itemEffects = new short[data.length][][];
					itemRequirements = new int[data.length][][];
                        // 依次读取数据
                        for (short j = 0; j < data.length; j++)
                        {
                            // 读取编号
						itemIds = ResourceUtils.appendShort(itemIds, ResourceUtils.parseShort(data[j][0]));
                            // 读取装备名称
						itemNames = ResourceUtils.appendString(itemNames, data[j][1]);
						itemKinds = ResourceUtils.appendByte(itemKinds,ResourceUtils.parseByte(data[j][2]));
						// 解析基础属性，如 "0,50|2,10"
						if (data[j][3].equals("-1") || data[j][3].equals("0")) {
							// "-1" or "0" in column 3 means no base stats, and initRandomStats and
							// describe skip a null entry.
							itemEffects[j] = null;
						} else {
							itemEffects[j] = ResourceUtils.splitToShortTable(data[j][3], "|", ",");
						}
						// 解析固定独特属性组别标定
						itemTags = ResourceUtils.appendByteArray(itemTags,
								ResourceUtils.splitToBytes(data[j][4], ","));
							itemDescriptions = ResourceUtils.appendString(itemDescriptions, data[j][5]);
							itemPrices = ResourceUtils.appendShort(itemPrices, ResourceUtils.parseShort(data[j][6]));
							// 附带攻击力（次级基础属性）
							itemAttacks = ResourceUtils.appendShort(itemAttacks, ResourceUtils.parseShort(data[j][7]));
						// 穿戴需求限制：如 1,20|3,100
						if (data[j][8].equals("0")) {
							itemRequirements[j] = null;
						} else {
							itemRequirements[j] = ResourceUtils.splitToIntTable(data[j][8], "|", ",");
						}
						// 第10项：职业限制 (可选)
							if (data[j].length >= 10) {
								// A row with only nine columns gets job mask 0, the same value
								// getJobMask returns for an unknown id.
								itemJobMasks = ResourceUtils.appendShort(itemJobMasks, ResourceUtils.parseShort(data[j][9]));
							} else {
								itemJobMasks = ResourceUtils.appendShort(itemJobMasks, (short) 0);
							}
					}
				}
            }
        }
		catch (Exception error)
        {
            // Any error is only printed. Tables filled up to that point are kept, and if itemNames
            // already has rows, later calls will not parse again.
            error.printStackTrace();
        }
    }
	private static short[] itemPrices;

	/** 清理装备配置缓存 */
	public static void clearData() {
		// This leaves iconPaths, iconOffsets and itemTags alone and nulls the rest, so indexOfId
		// and getIcon load again on their next call.
		itemKinds = null;
		rarityChances = null;
		itemAttacks = null;
		itemPrices = null;
		itemIds = null;
		itemDescriptions = null;
		itemNames = null;
		itemEffects = null;
		itemRequirements = null;
		itemRequirements = null; // 重复赋值
		itemJobMasks = null;
	}

	/**
	 * 获取当前装备所属的职业掩码
	 */
	public final short getJobMask() {
		short idx = indexOfId(itemId);
		if (idx >= 0 && itemJobMasks != null) {
			// Returns 0 when the id is unknown or the masks are not loaded.
			return itemJobMasks[idx];
		}
		return 0;
	}
	/** 将当前装备（包括随机属性和宝石）序列化成字节流 */
	public final void save(DataOutputStream out) {
		try {
			// The layout is: short id, byte tier, a byte count then one short per bonus, a byte
			// socket count then for each socket a byte length and its shorts, and finally a
			// boolean. Errors are printed and the stream is left partly written.
			out.writeShort(itemId);
			out.writeByte(tier);
			if (this.attributeBonuses != null) {
				out.writeByte(this.attributeBonuses.length);
				for (byte i = 0; i < this.attributeBonuses.length; i++)
					out.writeShort(this.attributeBonuses[i]);
			} else {
				out.writeByte(0);
			}
			if (this.sockets != null) {
				out.writeByte(this.sockets.length);
				for (byte i = 0; i < this.sockets.length; i++) {
					if (this.sockets[i] != null) {
						out.writeByte(this.sockets[i].length);
						for (byte j = 0; j < this.sockets[i].length; j++) {
							out.writeShort(this.sockets[i][j]);
						}
					} else {
						// A null socket row is written as length 0, and load reads it back as an
						// empty array.
						out.writeByte(0);
					}
				}
			} else {
				out.writeByte(0);
			}
			out.writeBoolean(checkRequirements);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/** 从字节流解析并恢复装备属性 */
	public final void load(DataInputStream in) {
		// This reads from the tier onward. The caller must already have read the leading itemId
		// short that save writes, and must set itemId itself.
		try {
			// itemId 不在此读取
			this.tier = in.readByte();
			// 读取基础随机属性
			byte bonusLen = in.readByte();
			// A count of 0 leaves the array that is already there, such as the constructor's
			// zeroed bonuses or rolled sockets.
			if (bonusLen > 0) {
				this.attributeBonuses = new short[bonusLen];
				for (byte i = 0; i < this.attributeBonuses.length; i++)
					this.attributeBonuses[i] = in.readShort();
			}
			// 读取镶嵌槽
			byte slotLen = in.readByte();
			if (slotLen > 0) {
				this.sockets = new short[slotLen][];
				for (byte i = 0; i < this.sockets.length; i++) {
					byte gemLen = in.readByte();
					// Rows take whatever length was saved. The getters and countFilledSockets read
					// entries 0 and 1, so each row needs at least two.
					this.sockets[i] = new short[gemLen];
					for (byte j = 0; j < this.sockets[i].length; j++) {
						this.sockets[i][j] = in.readShort();
					}
				}
			}
			// A stream that ends early is printed and swallowed, and the fields read so far keep
			// their new values.
			this.checkRequirements = in.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 获取当前装备已镶嵌宝石的数量 */
	public final byte countFilledSockets() {
		byte count = 0;
		for (byte i = 0; this.sockets != null && i < this.sockets.length; i++) {
			// A socket counts only when its value is above 0. A fresh row of zeros is not counted.
			if (this.sockets[i] != null && this.sockets[i][1] > 0) {
				count++;
			}
		}
		return count;
	}
}
