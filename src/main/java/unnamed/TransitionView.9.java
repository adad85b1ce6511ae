package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TransitionView
{
	private SceneEffect bgEffect;
	byte state;
	Palette animator;
	private Image backgroundImage;
	private Sprite2[] effectAnims;
	private Image attackImage;
	Actor[] enemies;
	private boolean battleOver = false;
	byte actionType;
	boolean autoBattle;
	Actor[] allies;
	private Image skillImage;
	Actor activeUnit;
	short[] turnOrder;
	private Particle[] particles;
	private Image arrowSheet;
	private Image barImage;
	private Image bannerImage;
	private boolean actionStarted;
	private Image positionImage;
	private String bannerText;
	private Image borderImage;
	private String[][] textTable;
	private Sprite2[][] animations;
	private Image panelImage;
	static byte battlePhase;
	private boolean active2;
	private byte cycleLength;
	private short[][][] effectFrames;
	private short[][][] atkedSteps;
	private byte[] effectTriggers;
	private byte[] actionFlags;
	private byte[] dirTable;
	private byte effectIndex;
	private short frameTick;
	private short[][][] counterSteps;
	private short[][][] counterAtked;
	private byte[] counterStops;
	private byte[] colTable;
	private byte[] extraFlags;
	private Sprite2[] counterAnims;
	private byte moveIndex;
	private short levelUpTicks;
	private boolean dirty;
	private Sprite2 bgAnim;
	private byte chargeTriggered;
	private DamageNumber[] damageNumbers;
	static Image blackBackground;
	private short[][] rangeTable;
	private short[][] atkedData;
	private Sprite2 effectAnim;
	private byte actionTimer;
	private boolean animating;

	/**
	 * Clears whatever is outside the battle clip region.
	 * 在战斗窗口外面的地方填充黑色背景图案
	 */
	public static void drawOutsideClip(Graphics g, int[] clipAreas, int[] arr)
	{
		if (clipAreas == null)
		{
			return;
		}
		if (arr == null)
		{
			drawBlackBackground(g, clipAreas[0], clipAreas[1], clipAreas[2], clipAreas[3]);
			return;
		}
		if (GameConfig.debug)
		{
			g.setColor(0xFF0000);
			g.drawRect(arr[0], arr[1], arr[2], arr[3]);
		}

		// If the clear region reaches outside the clip area, nothing is filled.
		if (arr[0] < clipAreas[0] || arr[0] + arr[2] > clipAreas[0] + clipAreas[2]
				|| arr[1] < clipAreas[1] || arr[1] + arr[3] > clipAreas[1] + clipAreas[3])
		{
			//清晰区域不在范围内时不填充
			return;
		}
		//在清晰区域外填充黑色背景图案
		if (blackBackground == null)
		{
			blackBackground = ResourceCache.loadImage("/battle/blackbg01.png", 0);
		}
		if (blackBackground == null)
		{
			return;
		}
		// The four strips are the left strip over the full clip height, the top and bottom strips
		// from the clear region's x to the right edge, and the right strip only beside the clear
		// region.
		int[] coord1 =
		{
			clipAreas[0], clipAreas[1], arr[0] - clipAreas[0], clipAreas[3]
		};
		int[] coord2 =
		{
			arr[0], clipAreas[1], clipAreas[0] + clipAreas[2] - arr[0],
			arr[1] - clipAreas[1]
		};
		int[] coord3 =
		{
			arr[0] + arr[2], arr[1], clipAreas[0] + clipAreas[2] - arr[0] - arr[2],
			arr[3]
		};
		int[] coord4 =
		{
			arr[0], arr[1] + arr[3], clipAreas[0] + clipAreas[2] - arr[0],
			clipAreas[1] + clipAreas[3] - arr[1] - arr[3]
		};
		//左侧
		g.setClip(coord1[0], coord1[1], coord1[2], coord1[3]);
		// This is ceiling division so a partial tile still gets drawn. For example, a 50-pixel
		// strip with 16-pixel tiles needs 4 columns, and the clip cuts off the overhang.
		int cols = coord1[2] / blackBackground.getWidth() + ((coord1[2] % blackBackground.getWidth()) != 0 ? 1 : 0);
		int rows = coord1[3] / blackBackground.getHeight() + ((coord1[3] % blackBackground.getHeight()) != 0 ? 1 : 0);
		byte i = (byte) 0;
		while (i < cols)
		{
			byte j = (byte) 0;
			while (j < rows)
			{
				int x = coord1[0] + blackBackground.getWidth() * i;
				int y = coord1[1] + blackBackground.getHeight() * j;
				// An anchor of 20 is TOP|LEFT.
				g.drawImage(blackBackground, x, y, 20);
				j += 1;
			}
			i += 1;
		}
		// setClip replaces the clip rather than intersecting it. The screen-wide clip is restored
		// so the next strip and the caller are not limited to this strip.
		g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
		//顶侧
		g.setClip(coord2[0], coord2[1], coord2[2], coord2[3]);
		cols = coord2[2] / blackBackground.getWidth() + ((coord2[2] % blackBackground.getWidth()) != 0 ? 1 : 0);
		rows = coord2[3] / blackBackground.getHeight() + ((coord2[3] % blackBackground.getHeight()) != 0 ? 1 : 0);
		i = (byte) 0;
		while (i < cols)
		{
			byte j2 = (byte) 0;
			while (j2 < rows)
			{
				int x = coord2[0] + blackBackground.getWidth() * i;
				int y = coord2[1] + blackBackground.getHeight() * j2;
				g.drawImage(blackBackground, x, y, 20);
				j2 += 1;
			}
			i += 1;
		}
		g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
		//右侧
		g.setClip(coord3[0], coord3[1], coord3[2], coord3[3]);
		cols = coord3[2] / blackBackground.getWidth() + ((coord3[2] % blackBackground.getWidth()) != 0 ? 1 : 0);
		rows = coord3[3] / blackBackground.getHeight() + ((coord3[3] % blackBackground.getHeight()) != 0 ? 1 : 0);
		i = (byte) 0;
		while (i < cols)
		{
			byte j3 = (byte) 0;
			while (j3 < rows)
			{
				int x = coord3[0] + blackBackground.getWidth() * i;
				int y = coord3[1] + blackBackground.getHeight() * j3;
				g.drawImage(blackBackground, x, y, 20);
				j3 += 1;
			}
			i += 1;
		}
		g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
		//底侧
		g.setClip(coord4[0], coord4[1], coord4[2], coord4[3]);
		cols = coord4[2] / blackBackground.getWidth() + ((coord4[2] % blackBackground.getWidth()) != 0 ? 1 : 0);
		rows = coord4[3] / blackBackground.getHeight() + ((coord4[3] % blackBackground.getHeight()) != 0 ? 1 : 0);
		i = (byte) 0;
		while (i < cols)
		{
			byte j4 = (byte) 0;
			while (j4 < rows)
			{
				int x = coord4[0] + blackBackground.getWidth() * i;
				int y = coord4[1] + blackBackground.getHeight() * j4;
				g.drawImage(blackBackground, x, y, 20);
				j4 += 1;
			}
			i += 1;
		}
		g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
	}

	/**
	 * Adds a stat bonus to the actor and updates the matching display slot.
	 * 向actor添加状态(index)的数值(value)
	 */
	private static void addStatChange(Actor actor, int index, int value, int slot)
	{
		if (actor.statBonus == null)
		{
			// Both arrays are created together with 7 entries, so index must be in 0..6.
			actor.statBonus = new short[7];
			actor.hitArea = new short[7];
		}
		if (actor.statBonus == null || actor.hitArea == null)
		{
			return;
		}
		// A positive bonus is not stacked: a larger buff replaces it and a debuff subtracts from
		// it. For example, 5 with +3 stays 5, and 5 with -2 becomes 3. A zero or negative bonus
		// works the other way: -4 with -6 becomes -6, and -4 with +3 becomes -1.
		if (actor.statBonus[index] > 0)
		{
			if (value > 0)
			{
				if (value > actor.statBonus[index])
				{
					actor.statBonus[index] = (short) value;
				}
			}
			else
			{
				actor.statBonus[index] += value;
			}
		}
		else if (value < 0)
		{
			if (value < actor.statBonus[index])
			{
				actor.statBonus[index] = (short) value;
			}
		}
		else
		{
			actor.statBonus[index] += value;
		}
		// The display slot is overwritten on every call, even when the value itself is kept.
		actor.hitArea[index] = (short) slot;
	}

	/**
	 * Increases or reduces remaining energy, clamped to 0..200.
	 * 增加/扣除能量
	 */
	private static void adjustEnergy(int delta)
	{
		GameData.sceneCounter += delta;
		// Energy is clamped to 0..200, so 198 plus 6 stays at 200.
		if (GameData.sceneCounter > 200)
		{
			GameData.sceneCounter = 200;
		}
		else if (GameData.sceneCounter < 0)
		{
			GameData.sceneCounter = 0;
		}
	}

	/**
	 * Loads the full-screen skill animation data.
	 * 加载战斗动画资源
	 */
	public final void loadSkillData()
	{
		String fileData;
		if (GameConfig.noCache)
		{
			ResourceCache.clear();
		}
		atkedData = null;
		rangeTable = null;
		effectAnim = null;
		// -1 marks the animation as not yet started.
		actionTimer = (byte) -1;
		if ((fileData = ResourceUtils.readTextResource("/skill/btsk10.txt")) != null)
		{
			if (effectAnim == null)
			{
				String animPath = ResourceUtils.getConfigValue(fileData, "av");
				effectAnim = new Sprite2();
				effectAnim.loadSheetWithPath(animPath, "pics", 0);
			}
			rangeTable = ResourceUtils.getShortTable(fileData, "step:",
					"end", "=");
			atkedData = ResourceUtils.getShortTable(fileData, "atked:",
					"end", "=");
		}
		battlePhase = 11;
		animating = true;
		active2 = true;
	}

	/**
	 * Draws the full-screen skill animation and, at the marked frame, applies its damage to the living enemies.
	 * 战斗动画
	 */
	private void drawSkillEffects(Graphics g)
	{
		if (effectAnim != null)
		{
			if (rangeTable != null)
			{
				int screenY;
				int screenX;
				short[][] steps = rangeTable;
				screenX = GameView.instance.width / 2;
				screenY = GameView.instance.height / 2;
				int screenXWorld = GameView.instance.width / 2;
				int screenYWorld = GameView.instance.height / 2;
				boolean continuous = false;
				drawSpriteFromTable(g, effectAnim, steps, actionTimer, screenX, screenY, screenXWorld, screenYWorld, continuous);
				// Finishing clears atkedData before the damage loop runs, so a hit frame at or
				// past the last step frame deals no damage.
				if (actionTimer >= rangeTable[rangeTable.length - 1][0])
				{
					actionTimer = (byte) -1;
					rangeTable = null;
					atkedData = null;
					animating = false;
					active2 = false;
					actionStarted = false;
					effectAnim = null;
					if (GameConfig.noCache)
					{
						ResourceCache.clear();
					}
				}
			}
		}

		// 所有受击帧的伤害比例之和
		int rateHeight = 0;

		// The weights of all atked rows are summed first so each hit frame can take a proportional
		// share. They must not sum to zero while atkedData is set, since the sum is used as a
		// divisor.
		for (byte i = 0; (atkedData != null) && (i < atkedData.length); i++)
		{
			rateHeight += atkedData[i][1];
		}
		for (byte i = 0; (atkedData != null) && (i < atkedData.length); i++)
		{
			// Only the first atked row matching the current frame is applied, because the method
			// returns right after it.
			if (atkedData[i][0] == actionTimer)
			{
				for (byte j = 0; (enemies != null) && j < enemies.length; j++)
				{
					if (enemies[j].obstacles.statBonus[0] > 0)
					{
						short hitRate = atkedData[i][1];
						int hpBonus = enemies[j].obstacles.statBonus[1];
						int damage = hpBonus * hitRate / rateHeight;
						// Each hit frame deals its weighted share of statBonus[1] plus the
						// remainder of that division. For example, with 100 and weights 1 and 2
						// (sum 3), the first frame deals 33+1=34 and the second 66+2=68.
						if ((damage += hpBonus * hitRate % rateHeight) != 0)
						{
							enemies[j].obstacles.statBonus[0] = clampAdd(
									enemies[j].obstacles.statBonus[0], enemies[j].obstacles.statBonus[1], -damage);
							enemies[j].spawned = true;
							addHitEffect(enemies[j]);
							short px = enemies[j].homeX;
							int yOffset = enemies[j].homeY - enemies[j].spawnY;
							if (damage != 0)
							{
								this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(-damage, 1, 1, px, yOffset, false));
							}
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Spawns a skill-hit effect on the target actor.
	 * 加载战斗碰击效果
	 */
	private static void addHitEffect(Actor actor)
	{
		Sprite2 spr2 = new Sprite2();
		String resourcePath = new StringBuffer().append("/battle/btsk").append("0").append("1.av").toString();
		spr2.loadSheetWithPath(resourcePath, "pics", 0);
		int px = actor.homeX;
		int py = actor.homeY - actor.spawnY / 2;
		// The effect sits at half the actor's height, jittered by the random offset on each axis.
		spr2.setPosition(px + Drawing.randomOffset(-4, 4), py + Drawing.randomOffset(-4, 4));
		actor.companions = Drawing.appendSprite(actor.companions, spr2);
	}

	/**
	 * Updates and draws the spawned skill effect animation for a given actor.
	 * 绘制战斗精灵动画效果
	 */
	private static void drawActorEffects(Graphics g, Actor actor)
	{
		if (actor.companions != null)
		{
			short i = 0;
			while (i < actor.companions.length)
			{
				if (actor.companions[i] != null)
				{
					actor.companions[i].draw(g);
					// The last frame is drawn once and then the slot is set to null. Slots are not
					// compacted, so later readers must skip nulls.
					if (actor.companions[i].getFrame() >= actor.companions[i].getFrameCount() - 1)
					{
						actor.companions[i] = null;
					}
					else
					{
						// Effects advance only on even frames, so they play at half speed.
						if (GameView.instance.frameCounter % 2 == 0)
						{
							actor.companions[i].nextFrame(false);
						}
					}
				}
				i += 1;
			}
		}
	}

	/**
	 * Advances the current action phase and starts the next action animation.
	 * 开始下一个战斗阶段
	 */
	public final void updateState()
	{
		if (activeUnit.idleTicks == 1)
		{
			activeUnit.animIndex = 0;
			loadActionState();
		}
		else if (activeUnit.idleTicks == 2)
		{
			if (activeUnit.skill == null)
			{
				selectNextTarget();
			}
			else
			{
				int requiredMagic = Skill.calcSkillPower(activeUnit, (short) activeUnit.skill.id,
						activeUnit.skill.spawnPos, (byte) 1);
				// If the unit lacks the magic for the chosen skill, it falls back to a basic
				// attack.
				if (activeUnit.baseAttackStats[5] < requiredMagic)
				{
					selectNextTarget();
				}
				else
				{
					activeUnit.animIndex = 1;
					loadActionState();
				}
			}
		}
		else if (activeUnit.idleTicks == 5)
		{
			if (activeUnit.behavior != null)
			{
				if (activeUnit.behavior.count - activeUnit.behavior.charges > 0)
				{
					// One charge is reserved here. loadActionState gives it back after the item is
					// consumed.
					activeUnit.behavior.charges += 1;
					activeUnit.animIndex = 2;
					loadActionState();
				}
				else
				{
					selectNextTarget();
				}
			}
			else
			{
				selectNextTarget();
			}
		}
		else
		{
			selectNextTarget();
		}
	}

	/**
	 * Moves to the next valid enemy target for a basic attack.
	 * 为基本攻击寻找下一个活着的敌人
	 */
	private void selectNextTarget()
	{
		activeUnit.animFrames = new byte[]
		{
			10
		};
		// This stops at index actionType-1 even when that enemy is dead. The wrap-around search in
		// loadActionState finishes the job.
		while (enemies[activeUnit.animFrames[0] - 10].obstacles.statBonus[0] <= 0
				&& activeUnit.animFrames[0] - 10 < actionType - 1)
		{
			activeUnit.animFrames[0] += 1;
		}
		activeUnit.animIndex = 0;
		loadActionState();
	}

	/**
	 * Repeats the same image horizontally across a horizontal bar.
	 * 重复贴战斗左上角背景
	 * @param g
	 * @param barX  要填充的横条的x坐标
	 * @param barY  未使用，横条总是画在y=0处
	 * @param barWidth 要填充的横条的宽度
	 * @param image 要填充的图片
	 */
	public static void drawTiledRow(Graphics g, int barX, int barY, int barWidth, Image image)
	{
		if (image == null)
		{
			return;
		}
		int imgWidth = image.getWidth();
		int count = barWidth / imgWidth;
		if (barWidth % image.getWidth() != 0)
		{
			count += 1;
		}
		for (short s_i = 0; s_i < count; s_i++)
		{
			int drawX = barX + image.getWidth() * s_i;
			// Tiles alternate between a plain draw and drawImageRegion over the full image.
			if (s_i % 2 == 0)
			{
				g.drawImage(image, drawX, 0, 20);
			}
			else
			{
				Drawing.drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), drawX, 0, 20);
			}
		}
	}

	/**
	 * Loads the selected action animation and builds the action timeline.
	 * 为当前人物加载动作
	 */
	public final void loadActionState()
	{
		// Every per-action table is cleared first so nothing from the previous action carries over
		// when a file or key is missing.
		resetActionTimers();
		String fileName;
		Actor actor = activeUnit;
		if (GameConfig.noCache)
		{
			ResourceCache.clear();
		}
		cycleLength = (byte) 0;
		moveIndex = (byte) 0;
		effectIndex = (byte) 0;
		levelUpTicks = (short) -1;
		frameTick = (short) -1;
		effectFrames = null;
		atkedSteps = null;
		actionFlags = null;
		dirTable = null;
		effectTriggers = null;
		counterAnims = null;
		counterSteps = null;
		counterAtked = null;
		colTable = null;
		extraFlags = null;
		counterStops = null;
		dirty = false;
		bgAnim = null;

		fileName = new StringBuffer().append("/data/role").append(actor.roleId).append("act.txt").toString();
		String actionData = ResourceUtils.readTextResource(fileName);
		if (actor.animIndex == 0 || actor.animIndex == 1 || actor.animIndex == 2)
		{
			short[][] skillSets = ResourceUtils.getShortTable(actionData, "skillSet:", "end", "=");
			// -1 selects the basic-attack set, a skill id selects that skill's set, and -2 selects
			// the item set.
			short skillId = -1;
			if (actor.animIndex == 1)
			{
				skillId = (short) actor.skill.id;
			}
			else
			{
				if (actor.animIndex == 2)
				{
					skillId = -2;
				}
			}
			byte m;
			short row;
			if ((row = findRowIndex(skillSets, skillId)) >= 0)
			{
				effectFrames = new short[1][][];
				atkedSteps = new short[1][][];
				effectTriggers = new byte[1];
				actionFlags = new byte[1];
				m = 0;
				while (m < effectFrames.length)
				{
					// Column m+1 of the matched skillSet row names the suffix of the stepN:,
					// atkedN: and stopN keys.
					effectFrames[m] = ResourceUtils.getShortTable(actionData, new StringBuffer().append("step")
							.append(skillSets[row][m + 1]).append(":").toString(), "end", "=");
					atkedSteps[m] = ResourceUtils.getShortTable(actionData, new StringBuffer().append("atked")
							.append(skillSets[row][m + 1]).append(":").toString(), "end", "=");
					effectTriggers[m] = ResourceUtils.getConfigByte(actionData,
							new StringBuffer().append("stop").append(skillSets[row][m + 1]).toString());
					m++;
				}
			}
			// Role 3's basic attack also plays an overlay animation from its own file.
			if (actor.animIndex == 1 || (actor.animIndex == 0 && actor.roleId == 3))
			{
				String sActiveName = null;
				if (actor.animIndex == 0 && actor.roleId == 3)
				{
					sActiveName = ResourceUtils.readTextResource(new StringBuffer().append("/brole/").append("btznsat")
							.append(".txt").toString());
				}
				else if (actor.animIndex == 1)
				{
					short index;
					// A skill file name of "0" means the skill has no overlay animation.
					if ((index = Skill.skillIndex(skillId)) >= 0 && !Skill.skillFiles[index].equals("0"))
					{
						sActiveName = ResourceUtils.readTextResource(new StringBuffer().append("/skill/")
								.append(Skill.skillFiles[index]).append(".txt").toString());
					}
				}
				if (sActiveName != null)
				{
					if (counterAnims == null)
					{
						String getSplitStri = ResourceUtils.getConfigValue(sActiveName, "av");
						counterAnims = new Sprite2[1];
						counterAnims[0] = new Sprite2();
						counterAnims[0].loadSheetWithPath(getSplitStri, "pics", 0);
					}
					counterSteps = new short[1][][];
					counterAtked = new short[1][][];
					counterStops = new byte[1];
					colTable = new byte[1];
					int frameTotal = 0;
					byte i = 0;
					while (i < counterSteps.length)
					{
						counterSteps[i] = ResourceUtils.getShortTable(sActiveName, "step:", "end", "=");
						counterAtked[i] = ResourceUtils.getShortTable(sActiveName, "atked:", "end", "=");
						counterStops[i] = ResourceUtils.getConfigByte(sActiveName, "stop");
						frameTotal += counterSteps[i].length;
						i += 1;
					}
					boolean isAreaSkill = false;
					byte[] skillFlags = Skill.getSkillFlags(skillId);
					// Skills whose second flag is 0 keep their own step length and are not looped.
					if (skillFlags != null && skillFlags.length >= 2 && skillFlags[1] == 0)
					{
						isAreaSkill = true;
					}
					// 人物动作帧数少于技能特效帧数时，循环重复人物动作以对齐
					if (!isAreaSkill && effectFrames != null && effectFrames[0] != null
							&& effectFrames[0].length < frameTotal)
					{
						cycleLength = (byte) effectFrames[0].length;
						// The character's step rows are repeated until they cover the whole
						// effect. For example, 4 action rows against 10 effect rows gives
						// loopCount 3 and 12 rows. cycleLength keeps the original 4.
						int loopCount = frameTotal / effectFrames[0].length
								+ (frameTotal % effectFrames[0].length != 0 ? 1 : 0);
						short[][] arrangeData = new short[loopCount * effectFrames[0].length][];
						short k = 0;
						while (k < arrangeData.length)
						{
							arrangeData[k] = effectFrames[0][k % effectFrames[0].length];
							k++;
						}
						effectFrames[0] = arrangeData;
					}
				}
			}
		}
		if (actor.animIndex == 0)
		{
			// animFrames[0] holds the enemy index plus 10, and it wraps back to 10 past
			// actionType-1. At least one enemy must be alive, or this loop never ends.
			while (enemies[actor.animFrames[0] - 10].obstacles.statBonus[0] <= 0)
			{
				actor.animFrames[0] += 1;
				if (actor.animFrames[0] - 10 > actionType - 1)
				{
					actor.animFrames[0] = 10;
				}
			}
		}
		else if (actor.animIndex == 1)
		{
			int consumeMagic = Skill.calcSkillPower(actor, (short) actor.skill.id,
					actor.skill.spawnPos, (byte) 1);
			// The magic cost is subtracted, bounded by getMagic().
			actor.baseAttackStats[5] = clampAdd(actor.baseAttackStats[5],
					actor.getMagic(), -consumeMagic);
			if (actor.skill.frameImage == 1)
			{
				// For a single-target skill, a first flag of 1 retargets to a living enemy (index
				// plus 10). Otherwise it retargets to an ally whose baseAttackStats[3] is above 0.
				if (Skill.getSkillFlags(actor.skill.id)[0] == 1)
				{
					while (enemies[actor.skill.kind[0] - 10].obstacles.statBonus[0] <= 0)
					{
						actor.skill.kind[0] += 1;
						if (actor.skill.kind[0] - 10 > actionType - 1)
						{
							actor.skill.kind[0] = 10;
						}
					}
				}
				else
				{
					while (allies[actor.skill.kind[0]].baseAttackStats[3] <= 0)
					{
						actor.skill.kind[0] += 1;
						if (actor.skill.kind[0] > allies.length - 1)
						{
							actor.skill.kind[0] = (byte) 0;
						}
					}
				}
			}
			else
			{
				if (Skill.getSkillFlags(actor.skill.id)[0] == 1)
				{
					actor.skill.kind = getActiveEnemyIds();
				}
				else
				{
					actor.skill.kind = getReadyHeroIds();
				}
			}
			// animFrames becomes the same array as skill.kind, so later changes to one show in the
			// other.
			actor.animFrames = actor.skill.kind;
			// Each skill use adds 6 energy.
			adjustEnergy(6);
		}
		else if (actor.animIndex == 2)
		{
			if (ConsumableCatalog.getMaxCounts(actor.behavior.itemId) == 1
					&& ConsumableCatalog.getTypes(actor.behavior.itemId) == 1
					&& ConsumableCatalog.getRanges(actor.behavior.itemId)[0] != 4)
			{
				// Single-target ally items whose first range is not 4 skip over allies whose
				// baseAttackStats[3] is 0 or less.
				while (allies[actor.animFrames[0]].baseAttackStats[3] <= 0)
				{
					actor.animFrames[0] += 1;
					if (actor.animFrames[0] > allies.length - 1)
					{
						actor.animFrames[0] = (byte) 0;
					}
				}
			}
			ConsumableCatalog.removeItem(actor.behavior, 1);
			if (actor.behavior != null)
			{
				// This releases the charge reserved in updateState, and the count never goes below
				// 0.
				actor.behavior.charges -= 1;
				if (actor.behavior.charges < 0)
				{
					actor.behavior.charges = 0;
				}
			}
		}
		battlePhase = 3;
		actionStarted = true;
	}
}
