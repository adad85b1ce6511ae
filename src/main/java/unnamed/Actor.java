/*
 * Represents a map character, either a party member or an NPC, drawn from one still image
 * (spriteType 0) or an animated Sprite2 (spriteType 1), with an optional mount, a head sprite and
 * a water reflection. Per-frame callers move it through stepWalk, stepRun, stepIdle,
 * updatePosition or updateChase. Most of these end in moveOneStep, which checks for blocking with
 * isBlocked against the map edges, restrictArea, tiles and the sprite layer. The leader's steps go
 * into trail so that followers replay them through GameData.updatePartyLinks. Once statsReady is
 * set, the stat getters combine baseStats with skills, quest, artifact, equipment and shop
 * bonuses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//npc类
public final class Actor extends Sprite {
		/**
		 * The mode also changes blocking: isBlocked lets mode 3 ignore map edges, tiles and
		 * sprites, and mode 1 treats mode 3 actors and all party members as passable.
		 */
		byte aiMode; // 1:被挡时侧滑绕开 2:被挡时停下 3:被挡时换方向

		/**
		 * Holds rectangles of four shorts {x, y, w, h} relative to posX/posY. The image
		 * constructor makes one strip 8 pixels tall, centered on the feet. getFrameBounds and
		 * drawOverlay read it.
		 */
		private short[] rect; // 图片模式下的碰撞框

		byte selectedSlot = -1;

		/**
		 * walkTo and backTo overwrite this value for good, and initTrail and updatePath use it as
		 * the spacing between footprints.
		 */
		byte speed = 5; // 每步移动的距离

		static byte baseStatCount = 34;

		/**
		 * Index 0 is the level. The pairs 19/24, 20/25, 21/26, 22/27 and 23/28 are summed as base
		 * attack, life, speed, dodge and defense, and the stat getters add other indices as flat
		 * parts.
		 */
		int[] baseStats; // 基础属性

		static byte attrNameCount = 14;

		static byte lvUpCount = 7; // 每级成长的项数：生命、内力、攻击、防御、速度、闪避、会心

		int[] levelGains; // 每级成长

		static final String[] statNames = { "生命", "内力", "攻击", "防御", "速度",
				"闪避", "会心", "金", "水", "木", "火", "土", "修为", "技能点" };

		boolean seen;

		byte monsterX;

		/**
		 * Indexed like statNames (2 attack, 3 defense, 4 speed, 5 dodge, 6 crit). Only the
		 * getFinal* methods add these values, after the full stat has been computed.
		 */
		short[] statBonus; // 临时属性加成

		short[] extraRect;

		short OLDMAX_X;
		short OLDMAX_Y;

		byte[] targets; // 选中的目标

		byte blinkOn = 1; // 为 1 时才播放待机动作

		short HeadNum;
		short HeadX;
		short HeadY;

		Equipment weapon;

		Skill skill;

		Skill[] skills; // 学会的技能

		byte group;

		boolean following;

		long startTime;

		int HP;
		int MP;
		int roleType;

		byte monsterLevel;

		byte moved;

		Sprite2[] companions;

		boolean chasing;
		boolean roundMoved;

		Sprite2 xuetiao;

		String catchING;

		/**
		 * When non-null it replaces sprite for drawing, bounds and hit rectangles, and it is
		 * placed at mountX/mountY rather than at posX/posY.
		 */
		Sprite2 mount; // 骑乘时使用的精灵

		static byte modeNone = 0;
		static byte modeWalk = 3;
		static byte modeStand = 4;

		short mountX;
		short mountY;

		EmotionBubble effect; // 跟随身上的动画

		/**
		 * These offsets apply only when drawing. getFrameBounds and the collision checks use the
		 * plain posX/posY.
		 */
		short posXOffset;
		short posYOffset;

		boolean statsReady; // 属性是否已经初始化

		Equipment[] backpack;

		Equipment[] equipment; // 装备

		Equipment[] statusEffects; // 身上的状态

		boolean leave;

		boolean battling; // 是否在战斗中

		boolean escaped;

		boolean holdPose;

		byte[] idleRepeat = { 1, 0 }; // 待机动作：[0] 为 1 时循环，否则播放 [1] 遍

		boolean autoMode; // 是否自动游走

		/**
		 * Holds {x, y, w, h}. isBlocked rejects any box that leaves it, updateChase chases only
		 * while the leader's box touches it, and chase steps are clamped inside it.
		 */
		short[] restrictArea; // 限制活动的区域

		/**
		 * updateTurn sets this flag once after autoMode is on, and stopMoving clears it. Wandering
		 * in updatePosition and updateChase runs only while it is true.
		 */
		private boolean daiji; // 是否已经开始游走

		boolean animating; // 是否正在播放动作

		boolean isMenu; // 暂时冻结动作。

		/**
		 * trail[0] is the newest footprint. The length is (party size - 1) * GameData.layoutOffset
		 * + 1, so each follower sits layoutOffset entries behind the one before it.
		 */
		short[][] trail; // 队伍跟随用的足迹，每项为 x, y, 朝向

		/**
		 * Set by initBounds or refreshBounds. draw reads it to build the mirrored reflection box.
		 */
		private short[] bounds;

		Sprite2 headSprite; // 头顶的精灵

		Sprite2 sprite; // 动画模式下的身体精灵

		byte spriteType; // 0:图片模式 1:动画精灵模式

		short roleId; // 角色编号

		short hitHeight; // 受击框的高度

		boolean inBattleMode; // 是否处于战斗场景

		// 以下为战斗中使用

		EnemyData enemyData; // 敌人的数据

		Sprite2 linkedSprite; // 战斗中的精灵

		Sprite2 itemAnim; // 使用物品的动画

		Image portrait; // 战斗中的头像

		Image frameImage; // 战斗中的小头像

		short homeX; // 战斗中的站位
		short homeY;

		short offsetX; // 出招时相对站位的偏移
		short offsetY;

		byte actionKind; // 0:普通攻击 1:技能 2:物品

		short skillId; // 选中的技能

		ConsumableCatalog behavior; // 选中的物品

		Skill[] items; // 战斗中可用的技能

		short[] hitArea; // 各状态剩余的回合

		int score; // 行动条已累积的进度
		int gaugeTarget; // 行动条走满所需的时间
		int gaugeFill; // 行动条当前的进度

		boolean effectsApplied; // 满条时状态效果已占用这一回合

		boolean inBattle;

		boolean flagged;

		boolean spawned; // 被击中时抖动

		boolean looted; // 已掉落过物品

		boolean itemUsed;

		static final byte IDLE_STATE = 0;

		byte actionState; // 出招动作的阶段，IDLE_STATE 为空闲

		byte actionPhase; // 1:普通攻击 2:技能 5:物品

		byte lastCommand = 1; // 上次选的指令（首回合为攻击）

		short commandIndex; // 技能菜单中选中的位置

		short itemSlot; // 物品菜单中选中的位置

		String label; // 战斗动画的文件

		short[] enemyIds; // 碰到后开战的敌人编号
		short[] enemyRates; // 各敌人出现的几率

		boolean highlighted;

		int actionStep;
		int frameTimer;
		int frameIndex;

		int missCount;
		int hitCount;
		int comboCount;

		boolean defending;

		boolean flashing;
		int blinkTimer;

		Image thumbImage;

		boolean acted;

		boolean attackedFlag;

		// 朝向：0 下 1 上 2 左 3 右。战斗精灵把它们当作动作编号用
		static final byte DIR_DOWN = 0;
		static final byte DIR_LEFT = 2;

		boolean canMove; // 队长自己行走，队友沿足迹跟随

		boolean waiting; // 是否自动播放待机动作

		boolean ignoreBlock; // 放置时指定不受阻挡

		byte pendingMove = -1; // 对话前的朝向，对话结束后恢复；-1 表示没有

		byte level; // 创建时给定的等级

		/**
		 * Built on the first reflected draw and cached after that. Only a null check decides
		 * whether to build it, so it follows the image present at that first draw.
		 */
		private Image AlphaImg; // 半透明倒影图片

		Image faceImage;
		Image bodyImage;
		Image iconImage;

		Artifact[] artifacts;

		Image shadowImage;

		boolean dietrue;

		/**
		 * walkTo and backTo set these fields. stepWalk applies targetFacing on arrival only when
		 * it is in 0..3.
		 */
		private short targetX;
		private short targetY;
		private byte targetFacing;

		boolean autoWalk; // 是否正在走向目标点

		/**
		 * When false, stepWalk moves without turning, so the actor can slide sideways. Arrival
		 * sets it back to true.
		 */
		boolean turnOnWalk = true;

		boolean xFirst = true; // 先走横向再走纵向

		/**
		 * A value of -1 means the countdown is not armed. The first eligible leader step arms it
		 * with a value from 100 to 149.
		 */
		private int encounterCountdown = -1; // 暗雷倒计时

		boolean backingUp; // 是否正在后退

		int repeatCount;

		byte restoreFacing;

		/**
		 * A turnTime of 0 means the walk phase has not started. A wanderer walks for turnInterval
		 * ms, then stands for pauseInterval ms before it picks a new direction.
		 */
		private long turnTime;
		private long turnInterval = 3000L;
		private long pauseInterval = 500L;
		private long pauseTime;

		/**
		 * aiMode 2 and 3 remove the blocked facing from this list so that the next random turn
		 * avoids it. Every turn then resets the list to all four directions.
		 */
		private byte[] targetChoice = { 0, 1, 2, 3 }; // 可选朝向

		/**
		 * Holds the chase state for updateChase, 0 or one of the chase* constants below.
		 */
		byte status;

		private static byte chaseNone = 0;

		private static byte chaseFollow = 1; // 追着人。

		private static byte chaseAttack = 2; // 开始打斗。
		/** 战斗结束后从地图上移除：GameScreen 在下一次更新时把它从场景里拿掉 */
		static final byte STATE_GONE = 3;
		/** 数据刷新后清除的标记 */
		boolean dirty;
		/** 每场战斗开始时清空的技能、特效和增减益列表，以及回合计数和指令 */
		short[] skillList;
		Sprite2[] effectList;
		short[] buffList;
		short[] debuffList;
		int counter;
		byte command;

		static byte chasePause = 3; // 短暂的停着喘息。

		private static byte chaseDone = 4; // 追结束。

		/**
		 * Holds the leader's {x, y}, refreshed every frame while chasing. Only its comparison with
		 * posX/posY decides the direction of the step.
		 */
		private short[] oldPosition; // 追踪目标的位置

		short[] tempD;

		short[] buffer;

		public Actor() {
		}

		public Actor(Image image, String startInfo) {
			// Image mode. startInfo is not read here. For a 32-pixel-wide image, rect becomes
			// {-16, -8, 32, 8}, a strip across the feet.
			spriteType = 0;
			this.image = image;
			rect = new short[] { (short) (-this.image.getWidth() / 2), -8,
					(short) this.image.getWidth(), 8 };
			initBounds();
		}

		public Actor(Sprite2 sprite) {
			// Sprite mode. Bounds, width, height and hitHeight all come from the sprite through
			// initBounds.
			spriteType = 1;
			this.sprite = sprite;
			initBounds();
		}

		public final void initBounds() {
			// Recomputes bounds, width, height and hitHeight for the current mode, so call it
			// again after changing sprite or mount. Image mode uses the whole image. A mount takes
			// precedence in sprite mode and leaves hitHeight unchanged. Otherwise hitHeight is the
			// height of the sprite's first type 2 hit rectangle, or the full bounds height if
			// there is none.
			if (spriteType == 0) {
				bounds = new short[] { 0, 0, (short) image.getWidth(), (short) image.getHeight() };
				if (bounds != null) {
					width = bounds[2];
					height = bounds[3];
				}
				hitHeight = height;
				return;
			}
			if (spriteType == 1) {
				if (mount != null) {
					bounds = mount.getBounds();
					if (bounds != null) {
						width = bounds[2];
						height = bounds[3];
						return;
					}
				} else if (sprite != null) {
					bounds = sprite.getBounds();
					if (bounds != null) {
						width = bounds[2];
						height = bounds[3];
					}
					short[] hitR;
					if ((hitR = sprite.getHitRects(0, 2)) != null) {
						hitHeight = hitR[3];
						return;
					}
					hitHeight = height;
				}
			}
		}

		/**
		 * 画图片
		 *
		 * @param g
		 */
		public final void draw(Graphics g) {
			// Draws in this order: the reflection, the body, then the head sprite. An invisible
			// actor skips all three, and its head sprite does not animate either.
			if (!visible) {
				return;
			}

			if (spriteType == 0) {
				if (image != null) {
					// Water zones are tile layer collision rectangles of type 2, packed four
					// shorts each. A reflection is drawn only when the mirror config is on,
					// cutAvImg is 0 and the leader is outside battle mode.
					short[] yszone;
					// 倒影
					if (GameConfig.cutAvImg == 0 && GameConfig.useWaterMirror && !GameData.party[0].inBattleMode
							&& (yszone = GameView.instance.gameScreen.tileLayer.getCollisionRects(2)) != null) {
						// Mirrors the bounds about the feet line: y becomes -(y + h). A body box
						// from y -48 with height 48 becomes a box from 0 to 48 below the feet.
						short[] rectXD = { bounds[0], (short) -(bounds[1] + bounds[3]), bounds[2], bounds[3] };

						// The bound length - 3 skips any trailing partial group. The reflection is
						// drawn once for each zone it intersects, clipped to that zone.
						for (int i = 0; i < yszone.length - 3; i += 4) {
							if (ResourceUtils.rectsIntersect(yszone[i], yszone[i + 1], yszone[i + 2],
									yszone[i + 3], posX + posXOffset + rectXD[0], posY + posYOffset
											+ rectXD[1], rectXD[2], rectXD[3])) {

								// The caller's clip is saved here and restored after each zone, so
								// the body drawn afterwards is not cut to the water area.
								int clipX = g.getClipX();
								int clipY = g.getClipY();
								int clipW = g.getClipWidth();
								int clipH = g.getClipHeight();

								g.setClip(yszone[i], yszone[i + 1], yszone[i + 2], yszone[i + 3]);
								if (GameConfig.useAlphaMirror) {

									// The half-transparent copy is built from the image's ARGB
									// pixels only on the first use.
									if (AlphaImg == null) {

										int[] rgbData = new int[image.getWidth() * image.getHeight()];
										image.getRGB(rgbData, 0, image.getWidth(), 0, 0, image
												.getWidth(), image.getHeight());

										for (int j = 0; j < rgbData.length; j++) {
											// Keeps RGB and halves alpha: an opaque 255 becomes
											// 127 (255 * 50 / 100) and a transparent 0 stays 0.
											int alpha = rgbData[j] >> 24 & 0xff;
											int rgb = rgbData[j] & 0xFFFFFF;
											rgbData[j] = (alpha * 50 / 100 << 24) + rgb;
										}

										AlphaImg = Image.createRGBImage(rgbData, image.getWidth(), image
												.getHeight(), true);

									}

									// 变换 1 为上下翻转
									g.drawRegion(AlphaImg, 0, 0, AlphaImg.getWidth(),
											AlphaImg.getHeight(), 1, posX + posXOffset, posY + posYOffset,
											Graphics.HCENTER | Graphics.TOP);
								} else {
									// Transform 1 flips vertically. With the top anchor, the
									// reflection hangs below posY, while the body below uses a
									// bottom anchor and stands on it.
									g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
											1, posX + posXOffset, posY + posYOffset,
											Graphics.HCENTER | Graphics.TOP);
								}

								g.setClip(clipX, clipY, clipW, clipH);
							}
						}
					}
					g.drawImage(image, posX + posXOffset, posY + posYOffset,
							Graphics.HCENTER | Graphics.BOTTOM);
				}
			} else if (spriteType == 1) {
				// A mounted actor draws only the mount, at mountX/mountY plus the draw offsets.
				// The reflection is not applied in this case.
				if (mount != null) {
					mount.posX = (short) (mountX + posXOffset);
					mount.posY = (short) (mountY + posYOffset);
					mount.draw(g);
				} else if (sprite != null) {
					// The sprite is positioned first because the reflection test below reads
					// sprite.posX/posY.
					sprite.setPosition(posX + posXOffset, posY + posYOffset);

					short[] yszone;
					// 倒影
					if (GameConfig.cutAvImg == 0 && GameConfig.useWaterMirror && GameData.party != null
							&& GameData.party.length > 0 && !GameData.party[0].inBattleMode
							&& (yszone = GameView.instance.gameScreen.tileLayer.getCollisionRects(2)) != null) {
						short[] rectXD = { bounds[0], (short) -(bounds[1] + bounds[3]), bounds[2], bounds[3] };

						for (int i = 0; i < yszone.length - 3; i += 4) {
							if (ResourceUtils.rectsIntersect(yszone[i], yszone[i + 1],
									yszone[i + 2], yszone[i + 3],
									sprite.posX + rectXD[0], sprite.posY + rectXD[1],
									rectXD[2], rectXD[3])) {

								int clipX = g.getClipX();
								int clipY = g.getClipY();
								int clipW = g.getClipWidth();
								int clipH = g.getClipHeight();

								g.setClip(yszone[i], yszone[i + 1], yszone[i + 2],
										yszone[i + 3]);

								// For a see-through reflection, the sheet's palette table is built
								// once and paletteMode is switched to 1 only for this pass. The
								// reset right after the pass makes the normal draw use regular
								// colors.
								if (GameConfig.useAlphaMirror) {
									if (sprite.sheet.paletteTable == null) {
										sprite.sheet.buildPalette(60, 1);
									}

									sprite.sheet.paletteMode = 1;
								}

								sprite.paintFlags(g, false, true);
								sprite.sheet.paletteMode = 0;

								g.setClip(clipX, clipY, clipW, clipH);
							}
						}
					}

					sprite.draw(g);
				}
			}

			// The head sprite sits at posY - height, the top of the bounds. Every eventInterval
			// frames it advances one frame and swaps the renwu01.gf image for Quest.images[frame %
			// count]; for example, frame 5 with 3 images uses image 2.
			if (headSprite != null) {
				headSprite.setPosition(posX, posY - height);
				headSprite.draw(g);
				if (GameView.instance.frameCounter % GameData.eventInterval == 0) {
					headSprite.nextFrame(true);
					headSprite.sheet.replaceImages(new String[] { "renwu01.gf" },
							new Image[] { Quest.images[headSprite.getFrame() % Quest.images.length] });
				}
			}
		}

		/**
		 * 画碰撞框
		 *
		 * @param g
		 */
		public final void drawOverlay(Graphics g) {
			// Debug overlay. Red marks hit boxes and blue marks restrictArea. A mounted actor
			// shows only the mount's boxes.
			g.setColor(0xff0000);

			if (spriteType == 1) {
				if (mount != null) {
					mount.drawOverlay(g);
					return;
				}
				if (sprite != null) {
					sprite.drawOverlay(g);
					if (restrictArea != null) {
						g.setColor(0x0000ff);
						g.drawRect(restrictArea[0], restrictArea[1], restrictArea[2], restrictArea[3]);
						return;
					}
				}
			} else if (spriteType == 0) {
				// Does nothing when rect is null. This is the case for actors built from a sprite,
				// which use the sprite branch anyway.
				for (int i = 0; rect != null && i < rect.length; i += 4) {
					g.drawRect(posX + rect[i], posY + rect[i + 1], rect[i + 2],
							rect[i + 3]);
				}
			}
		}

		/** 战斗中：画战斗精灵的碰撞框 */
		public final void drawDebug(Graphics g) {
			if (linkedSprite != null) {
				linkedSprite.drawOverlay(g);
			}
		}

		/** 战斗中：战斗精灵跳到当前动作的某一帧 */
		public final void playAnim(int frame) {
			if (linkedSprite != null) {
				linkedSprite.setFrame(frame);
			}
		}

		/** 战斗中：按战斗精灵重新取边框和宽高 */
		public final void refreshBounds() {
			// Replaces the map bounds with the battle sprite's bounds. initBounds restores the map
			// values.
			if (linkedSprite != null) {
				bounds = linkedSprite.getBounds();
				if (bounds != null) {
					width = bounds[2];
					height = bounds[3];
				}
			}
		}

		public final void nextFrame(boolean loop) {
			// Always advances the map sprite with looping. An image-mode actor has nothing to
			// animate.
			if (spriteType == 1 && sprite != null) {
				sprite.nextFrame(true);
			}
		}

		public final void setSpriteFrame(int frame) {
			if (spriteType == 1 && sprite != null) {
				sprite.setFrame(frame);
			}
		}

		public final short[] getFrameBounds(int type) {
			// Returns absolute rectangles. Image mode shifts rect by the position and ignores
			// type. Sprite mode first moves the mount (to mountX/mountY) or the sprite (to
			// posX/posY), then asks for hit rectangles of the given type. Callers must handle a
			// null result, which also comes back after an exception.
			try {
				if (spriteType == 0) {
					if (image != null) {
						return new short[] { (short) (posX + rect[0]), (short) (posY + rect[1]), rect[2], rect[3] };
					}
					return null;
				}
				if (spriteType != 1) {
					return null;
				}
				if (mount != null) {
					mount.posX = mountX;
					mount.posY = mountY;
					return mount.getHitRects(0, type);
				}
				if (sprite == null) {
					return null;
				}
				sprite.posX = posX;
				sprite.posY = posY;
				return sprite.getHitRects(0, type);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		public final void setFacing(int dir) {
			// Ignored in image mode. In sprite mode the direction 0-3 is also the walking sequence
			// index.
			if (spriteType == 1) {
				facing = (byte) dir;
				if (sprite != null) {
					sprite.setSequence(dir);
				}
			}
		}

		/** 走向 walkTo 设定的目标点，到达后通知事件 */
		public final void stepWalk() {
			// Runs each frame while autoWalk is set. It finishes one axis before the other, chosen
			// by xFirst, and an axis counts as reached once it is within speed. For example, with
			// speed 5, posX 100 and target 103: 95 > 103 and 105 < 103 are both false, so x is
			// done. On arrival it shows frame 0, applies targetFacing and advances the script with
			// code 2.
			if (autoWalk) {
				if (xFirst) {
					if (posX - speed > targetX) {
						if (turnOnWalk) {
							setFacing(2);
						}
						moveOneStep();
						return;
					}
					if (posX + speed < targetX) {
						if (turnOnWalk) {
							setFacing(3);
						}
						moveOneStep();
						return;
					}
					if (posY - speed > targetY) {
						if (turnOnWalk) {
							setFacing(1);
						}
						moveOneStep();
						return;
					}
					if (posY + speed < targetY) {
						if (turnOnWalk) {
							setFacing(0);
						}
						moveOneStep();
						return;
					}
					setSpriteFrame(0);
					autoWalk = false;
					if (targetFacing >= 0 && targetFacing <= 3) {
						setFacing(targetFacing);
					}
					turnOnWalk = true;
					GameView.instance.gameScreen.script.advanceScript(2);
					return;
				}
				// Same rule with the vertical axis first.
				if (posY - speed > targetY) {
					if (turnOnWalk) {
						setFacing(1);
					}
					moveOneStep();
					return;
				}
				if (posY + speed < targetY) {
					if (turnOnWalk) {
						setFacing(0);
					}
					moveOneStep();
					return;
				}
				if (posX - speed > targetX) {
					if (turnOnWalk) {
						setFacing(2);
					}
					moveOneStep();
					return;
				}
				if (posX + speed < targetX) {
					if (turnOnWalk) {
						setFacing(3);
					}
					moveOneStep();
					return;
				}
				setSpriteFrame(0);
				autoWalk = false;
				if (targetFacing >= 0 && targetFacing <= 3) {
					setFacing(targetFacing);
				}
				turnOnWalk = true;
				GameView.instance.gameScreen.script.advanceScript(2);
			}
		}

		/** 按当前朝向走一步 */
		public final void moveOneStep() {
			// Moves one speed step along facing. Outside battle, blocking is tested only when
			// autoWalk is off, so scripted walks pass through obstacles. In battle only the map
			// edges count. Image-mode actors never move. After the step come animation by aiMode
			// and, for the leader, the encounter countdown.
			if (spriteType == 1 && sprite != null) {
				sprite.posX = posX;
				sprite.posY = posY;
				boolean canMove = true;
				short[] hitR = sprite.getHitRects(0, 1);
				if (!battling) {
					boolean blocked;
					if (!autoWalk) {
						// If the current box already overlaps something, only a strip one step
						// deep in front is tested, so an actor stuck in an overlap can still walk
						// out. Otherwise the box stretched one step forward is tested. Facing up
						// at speed 5, {10,20,16,8} gives the strip {10,15,16,5} or the stretched
						// box {10,15,16,13}.
						if (isBlocked(hitR, null)) {
							// 已经和别的东西重叠时，只检测前方一步宽的区域
							if (hitR != null) {
								for (int i = 0; i < hitR.length; i += 4) {
									if (facing == 1) {
										hitR[i + 1] -= speed;
										hitR[i + 3] = (short) speed;
									} else if (facing == 0) {
										hitR[i + 1] = (short) (hitR[i + 1] + hitR[i + 3]);
										hitR[i + 3] = (short) speed;
									} else if (facing == 2) {
										hitR[i] -= speed;
										hitR[i + 2] = (short) speed;
									} else if (facing == 3) {
										hitR[i] += hitR[i + 2];
										hitR[i + 2] = (short) speed;
									}
								}
							}
							blocked = isBlocked(hitR, null);
						} else {
							// 把碰撞框向前延长一步
							if (hitR != null) {
								for (int i = 0; i < hitR.length; i += 4) {
									if (facing == 1) {
										hitR[i + 1] -= speed;
										hitR[i + 3] += speed;
									} else if (facing == 0) {
										hitR[i + 3] += speed;
									} else if (facing == 2) {
										hitR[i] -= speed;
										hitR[i + 2] += speed;
									} else if (facing == 3) {
										hitR[i + 2] += speed;
									}
								}
							}
							blocked = isBlocked(hitR, null);
						}
					} else {
						blocked = false;
					}

					if (blocked) {
						// Side-stepping tests the box as changed above, shifted 3 pixels: right
						// then left when facing up or down, down then up when facing left or
						// right. The first free side gives a unit vector, and the actor then moves
						// speed pixels that way instead of forward.
						if (aiMode == 1) {
							// 试着向两侧错开 3 像素绕过去
							short[] slide;
							if (hitR != null) {
								if (facing != 2 && facing != 3) {
									if (facing == 1 || facing == 0) {
										short[] right = { (short) (hitR[0] + 3), hitR[1], hitR[2], hitR[3] };
										short[] left = { (short) (hitR[0] - 3), hitR[1], hitR[2], hitR[3] };
										if (!isBlocked(right, null)) {
											slide = new short[] { 1, 0 };
										} else if (!isBlocked(left, null)) {
											slide = new short[] { -1, 0 };
										} else {
											slide = null;
										}
									} else {
										slide = null;
									}
								} else {
									short[] down = { hitR[0], (short) (hitR[1] + 3), hitR[2], hitR[3] };
									short[] up = { hitR[0], (short) (hitR[1] - 3), hitR[2], hitR[3] };
									if (!isBlocked(down, null)) {
										slide = new short[] { 0, 1 };
									} else if (!isBlocked(up, null)) {
										slide = new short[] { 0, -1 };
									} else {
										slide = null;
									}
								}
							} else {
								slide = null;
							}

							if (slide != null) {
								// The slide is accepted only if the new position stays inside the
								// map, with half the width as a horizontal margin and y beyond the
								// changed box height. A paused script skips this test.
								if (posY + speed * slide[1] > hitR[3]
										&& posY + speed * slide[1] < GameView.instance.gameScreen.mapHeight
										&& posX + speed * slide[0] > width / 2
										&& posX + speed * slide[0] < GameView.instance.gameScreen.mapWidth - width / 2
										|| GameView.instance.gameScreen.script.paused) {
									// The leader records a footprint only when the slide really
									// moves it.
									if ((speed * slide[0] != 0 || speed * slide[1] != 0) && this == GameData.party[0]) {
										pushTrail();
									}
									posX += speed * slide[0];
									posY += speed * slide[1];
									// Returns early, so a slide step skips the forward move and
									// the encounter countdown.
									if (GameView.instance.frameCounter % GameData.eventInterval == 0) {
										nextFrame(true);
									}
									return;
								}
							} else {
								canMove = false;
								if (autoWalk) {
									autoWalk = false;
									GameView.instance.gameScreen.script.advanceScript(6);
									return;
								}
							}
						} else if (aiMode == 2) {
							// aiMode 2 stops in its idle pose and drops the blocked facing from
							// targetChoice, so the next random turn in updatePosition avoids it.
							canMove = false;
							idlePose();
							if (targetChoice != null) {
								targetChoice = ResourceUtils.removeByte(targetChoice, facing);
							}
						} else if (aiMode == 3) {
							// aiMode 3 turns at once to a random direction other than the blocked
							// one, then resets the list to all four.
							canMove = false;
							if (targetChoice != null) {
								targetChoice = ResourceUtils.removeByte(targetChoice, facing);
								int ran = Math.abs(GameView.random.nextInt()) % targetChoice.length;
								setFacing(targetChoice[ran]);
							}
							targetChoice = new byte[] { 0, 1, 2, 3 };
						}
					} else {
						canMove = true;
					}
				} else {
					// 战斗中只检查是否走出地图
					if (hitR != null) {
						// In battle, the strip one step ahead is checked only against the map
						// rectangle. A walk started with walkTo may leave the map.
						for (int i = 0; i < hitR.length; i += 4) {
							if (facing == 1) {
								hitR[i + 1] -= speed;
								hitR[i + 3] = (short) speed;
							} else if (facing == 0) {
								hitR[i + 1] = (short) (hitR[i + 1] + hitR[i + 3]);
								hitR[i + 3] = (short) speed;
							} else if (facing == 2) {
								hitR[i] -= speed;
								hitR[i + 2] = (short) speed;
							} else if (facing == 3) {
								hitR[i] += hitR[i + 2];
								hitR[i + 2] = (short) speed;
							}
						}
					}
					boolean outOfMap = false;
					if (hitR != null) {
						for (int i = 0; i < hitR.length; i += 4) {
							if (hitR[i] < 0 || hitR[i] + hitR[i + 2] > GameView.instance.gameScreen.mapWidth
									|| hitR[i + 1] < 0
									|| hitR[i + 1] + hitR[i + 3] > GameView.instance.gameScreen.mapHeight) {
								outOfMap = true;
								break;
							}
						}
					}
					if (outOfMap && !autoWalk) {
						canMove = false;
					} else {
						canMove = true;
					}
				}

				// Facing values outside 0..3 leave the position unchanged, but the leader still
				// pushes a footprint.
				if (canMove) {
					if (facing == 1) {
						posY -= speed;
					} else if (facing == 0) {
						posY += speed;
					} else if (facing == 2) {
						posX -= speed;
					} else if (facing == 3) {
						posX += speed;
					}
					if (this == GameData.party[0]) {
						pushTrail();
					}
				}

				// Frames advance every eventInterval frames. aiMode 2 advances only after a real
				// move while not animating, and it first folds the sequence back into the walk
				// range 0..3, so idle sequence 6 becomes 2.
				if (aiMode == 1) {
					if (GameView.instance.frameCounter % GameData.eventInterval == 0) {
						nextFrame(true);
					}
				} else if (aiMode == 2) {
					if (canMove) {
						sprite.setSequence(sprite.getSequence() % 4);
						if (GameView.instance.frameCounter % GameData.eventInterval == 0 && !animating) {
							nextFrame(true);
						}
					}
				} else if (aiMode == 3 && GameView.instance.frameCounter % GameData.eventInterval == 0) {
					nextFrame(true);
				}

				// 主角走动时的暗雷
				if (this == GameData.party[0] && !GameConfig.noEncounter && GameView.instance.gameScreen.cameraSettled
						&& !GameConfig.defaultFlag && !GameScreen.flying
						&& !GameView.instance.gameScreen.script.paused && !GameView.instance.dialogShowing) {
					// Counts only leader steps while the camera is settled, with no flight, paused
					// script, dialog or disabled encounters. Each step takes 1 off the countdown,
					// or 3 on a set of listed device models, so an armed 120 lasts about 120 or 40
					// steps. At 0 the countdown resets. In scene type 2, the first event area
					// overlapping the leader's type 1 box goes into eventIndex and exitScene runs.
					if (encounterCountdown == -1) {
						encounterCountdown = Math.abs(GameView.random.nextInt()) % 50 + 100;
						return;
					}
					if (encounterCountdown > 0) {
						if (!GameConfig.deviceModel.equals("N7610") && !GameConfig.deviceModel.equals("X800")
								&& !GameConfig.deviceModel.equals("D608") && !GameConfig.deviceModel.equals("E398")
								&& !GameConfig.deviceModel.equals("L6") && !GameConfig.deviceModel.equals("L7")
								&& !GameConfig.deviceModel.equals("K1") && !GameConfig.deviceModel.equals("N6230i")
								&& !GameConfig.deviceModel.equals("N5500")) {
							encounterCountdown--;
							return;
						}
						encounterCountdown -= 3;
						return;
					}
					encounterCountdown = -1;
					if (GameView.instance.gameScreen.sceneType == 2 && !GameView.instance.gameScreen.script.paused
							&& !autoWalk) {
						boolean found = false;
						for (byte b = 0; GameView.instance.gameScreen.eventAreas != null
								&& b < GameView.instance.gameScreen.eventAreas.length; b++) {
							if (GameView.instance.gameScreen.eventAreas[b] != null
									&& ResourceUtils.rectListsOverlap(GameView.instance.gameScreen.eventAreas[b],
											GameData.party[0].getFrameBounds(1))) {
								GameView.instance.gameScreen.eventIndex = b;
								found = true;
								break;
							}
						}
						if (found) {
							GameView.instance.gameScreen.exitScene();
						}
						return;
					}
				}
			}
		}

		public final void walkTo(int x, int y, int dir, byte speed) {
			// Only sets up the walk, and stepWalk carries it out. The speed passed here stays on
			// the actor after arrival.
			targetX = (short) x;
			targetY = (short) y;
			targetFacing = (byte) dir;
			autoWalk = true;
			this.speed = speed;
		}

		/** 向前走一段距离 */
		public final void moveBy(int distance, byte speed) {
			// The target lies distance pixels along facing, and the facing is kept. Facings
			// outside 0..3 start nothing.
			if (facing == 1) {
				walkTo(posX, posY - distance, facing, speed);
				return;
			}
			if (facing == 0) {
				walkTo(posX, posY + distance, facing, speed);
				return;
			}
			if (facing == 2) {
				walkTo(posX - distance, posY, facing, speed);
				return;
			}
			if (facing == 3) {
				walkTo(posX + distance, posY, facing, speed);
			}
		}

		/** 面朝前方后退一段距离 */
		public final void walkBackward(int distance, byte speed) {
			// The target lies distance pixels behind facing, and the actor keeps looking forward.
			// stepRun then moves it back step by step.
			if (facing == 1) {
				backTo(posX, posY + distance, facing, speed);
				return;
			}
			if (facing == 0) {
				backTo(posX, posY - distance, facing, speed);
				return;
			}
			if (facing == 2) {
				backTo(posX + distance, posY, facing, speed);
				return;
			}
			if (facing == 3) {
				backTo(posX - distance, posY, facing, speed);
			}
		}

		private void backTo(int x, int y, int dir, byte speed) {
			targetX = (short) x;
			targetY = (short) y;
			targetFacing = (byte) dir;
			backingUp = true;
			this.speed = speed;
		}

		public final void stepRun() {
			// Steps back until the target line is reached or passed. Facing up with speed 5 and
			// distance 20, it takes four steps and ends exactly there. With distance 22 the fifth
			// step overshoots by 3. On finishing it shows frame 0 and advances the script with
			// code 2.
			if (backingUp) {
				if (facing == 1 && posY < targetY) {
					stepBackOnce();
					return;
				}
				if (facing == 0 && posY > targetY) {
					stepBackOnce();
					return;
				}
				if (facing == 2 && posX < targetX) {
					stepBackOnce();
					return;
				}
				if (facing == 3 && posX > targetX) {
					stepBackOnce();
					return;
				}
				setSpriteFrame(0);
				backingUp = false;
				GameView.instance.gameScreen.script.advanceScript(2);
			}
		}

		private void stepBackOnce() {
			// No blocking check here, and only sprite-mode actors move.
			if (spriteType == 1) {
				if (facing == 1) {
					posY += speed;
				} else if (facing == 0) {
					posY -= speed;
				} else if (facing == 2) {
					posX += speed;
				} else if (facing == 3) {
					posX -= speed;
				}
				if ((aiMode == 1 || aiMode == 2) && GameView.instance.frameCounter % GameData.eventInterval == 0) {
					nextFrame(true);
				}
			}
		}

		/** 等级 */
		public final int getLevel() {
			// This getter and all the stat getters below return 0 until statsReady is set.
			if (!statsReady) {
				return 0;
			}
			return baseStats[0];
		}

		public final int getBaseAttack() {
			if (!statsReady) {
				return 0;
			}
			// The five base getters sum only the two stored parts of a stat, without skills,
			// quests, artifacts or equipment.
			return baseStats[19] + baseStats[24];
		}

		public final int getBaseLife() {
			if (!statsReady) {
				return 0;
			}
			return baseStats[20] + baseStats[25];
		}

		public final int getBaseSpeed() {
			if (!statsReady) {
				return 0;
			}
			return baseStats[21] + baseStats[26];
		}

		public final int getBaseDodge() {
			if (!statsReady) {
				return 0;
			}
			return baseStats[22] + baseStats[27];
		}

		public final int getBaseDefense() {
			if (!statsReady) {
				return 0;
			}
			return baseStats[23] + baseStats[28];
		}

		// 五行 1-5（金水木火土）的属性点就是上面五项基础值，技能的学习条件按这个顺序取

		/** 物攻 */
		public final int getAttack() {
			// Example: flat parts summing to 101 with skill percentages of 20 give 101 * 120 / 100
			// = 121, because integer division truncates. Equipment of 15 then makes 136.
			if (!statsReady) {
				return 0;
			}
			// Order matters. Base values and flat passive-skill and quest bonuses are summed first,
			// then the skill percentage scales that sum. Artifact, equipment and shop bonuses are
			// added afterwards and are not scaled.
			int total = baseStats[19] + baseStats[24] + baseStats[7] + baseStats[11];
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						total += skills[i].getBonusFor(2, 0);
					}
				}
			}
			total += Quest.countBonus(2);
			int per = 0;
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						per += skills[i].getBonusFor(2, 1);
					}
				}
			}
			total = total * (per + 100) / 100;
			// Counts only artifacts that are owned and whose kind matches this actor's roleId.
			for (byte i = 0; Artifact.instances != null && i < Artifact.instances.length; i++) {
				if (Artifact.instances[i] != null && Artifact.instances[i].owned && Artifact.instances[i].kind == roleId) {
					total += Artifact.instances[i].attackBonus;
				}
			}
			for (byte i = 0; equipment != null && i < equipment.length; i++) {
				if (equipment[i] != null) {
					total += equipment[i].getAttack();
				}
			}
			//商场购买的加成
			if (ShopScreen.swordFlightLevel > 0 && ShopScreen.statBonuses != null && 2 < ShopScreen.statBonuses.length) {
				total += ShopScreen.statBonuses[2];
			}
			if (GameView.debugEnabled) {
				return total * 0 + 99999;
			}
			return total;
		}

		/** 最终物攻 */
		public final int getFinalAttack() {
			// Multiplying by 100 and dividing by 100 leaves the value unchanged, so the result is
			// getAttack plus the temporary statBonus[2].
			int ii = getAttack() * 100 / 100;
			if (statBonus != null) {
				ii += statBonus[2];
			}
			return ii;
		}

		/** 物防 */
		public final int getDefense() {
			// Follows the same order as getAttack, with stat index 3 and base parts 23, 28, 8 and
			// 12.
			if (!statsReady) {
				return 0;
			}
			int total = baseStats[23] + baseStats[28] + baseStats[8] + baseStats[12];
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						total += skills[i].getBonusFor(3, 0);
					}
				}
			}
			total += Quest.countBonus(3);
			int per = 0;
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						per += skills[i].getBonusFor(3, 1);
					}
				}
			}
			total = total * (per + 100) / 100;
			for (byte i = 0; Artifact.instances != null && i < Artifact.instances.length; i++) {
				if (Artifact.instances[i] != null && Artifact.instances[i].owned && Artifact.instances[i].kind == roleId) {
					total += Artifact.instances[i].defenseBonus;
				}
			}
			for (byte i = 0; equipment != null && i < equipment.length; i++) {
				if (equipment[i] != null) {
					total += equipment[i].getDefense();
				}
			}
			//商场购买的加成
			if (ShopScreen.swordFlightLevel > 0 && ShopScreen.statBonuses != null && 3 < ShopScreen.statBonuses.length) {
				total += ShopScreen.statBonuses[3];
			}
			if (GameView.debugEnabled) {
				return total * 0 + 99999;
			}
			return total;
		}

		/** 最终物防 */
		public final int getFinalDefense() {
			int ii = getDefense() * 100 / 100;
			if (statBonus != null) {
				ii += statBonus[3];
			}
			return ii;
		}

		/** 最大生命 */
		public final int getMaxHp() {
			if (!statsReady) {
				return 0;
			}
			// Ten times the life pair plus two flats; a life pair of 12 gives 120 before indices 4
			// and 13. Unlike attack, the quest bonus is added after the percentage, so it is not
			// scaled.
			int total = (baseStats[20] + baseStats[25]) * 10 + baseStats[4] + baseStats[13];
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						total += skills[i].getBonusFor(0, 0);
					}
				}
			}
			int per = 0;
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						per += skills[i].getBonusFor(0, 1);
					}
				}
			}
			total = total * (per + 100) / 100;
			for (byte i = 0; Artifact.instances != null && i < Artifact.instances.length; i++) {
				if (Artifact.instances[i] != null && Artifact.instances[i].owned && Artifact.instances[i].kind == roleId) {
					total += Artifact.instances[i].hpBonus;
				}
			}
			for (byte i = 0; equipment != null && i < equipment.length; i++) {
				if (equipment[i] != null) {
					total += equipment[i].getLife();
				}
			}
			total += Quest.countBonus(0);
			//商场购买的加成
			if (ShopScreen.swordFlightLevel > 0 && ShopScreen.statBonuses != null && 0 < ShopScreen.statBonuses.length) {
				total += ShopScreen.statBonuses[0];
			}
			if (GameView.debugEnabled) {
				return total * 0 + 99999;
			}
			return total;
		}

		/** 最大内力 */
		public final int getMaxMp() {
			if (!statsReady) {
				return 0;
			}
			// Also starts from ten times the life pair, then adds indices 6 and 14. The quest
			// bonus is added unscaled at the end.
			int total = (baseStats[20] + baseStats[25]) * 10 + baseStats[6] + baseStats[14];
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						total += skills[i].getBonusFor(1, 0);
					}
				}
			}
			int per = 0;
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						per += skills[i].getBonusFor(1, 1);
					}
				}
			}
			total = total * (per + 100) / 100;
			for (byte i = 0; Artifact.instances != null && i < Artifact.instances.length; i++) {
				if (Artifact.instances[i] != null && Artifact.instances[i].owned && Artifact.instances[i].kind == roleId) {
					total += Artifact.instances[i].mpBonus;
				}
			}
			for (byte i = 0; equipment != null && i < equipment.length; i++) {
				if (equipment[i] != null) {
					total += equipment[i].getInnerPower();
				}
			}
			total += Quest.countBonus(1);
			//商场购买的加成
			if (ShopScreen.swordFlightLevel > 0 && ShopScreen.statBonuses != null && 1 < ShopScreen.statBonuses.length) {
				total += ShopScreen.statBonuses[1];
			}
			if (GameView.debugEnabled) {
				return total * 0 + 99999;
			}
			return total;
		}

		/** 速度 */
		public final int getSpeed() {
			if (!statsReady) {
				return 0;
			}
			// This pipeline has no quest bonus.
			int total = baseStats[21] + baseStats[26] + baseStats[9] + baseStats[15];
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						total += skills[i].getBonusFor(4, 0);
					}
				}
			}
			int per = 0;
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						per += skills[i].getBonusFor(4, 1);
					}
				}
			}
			total = total * (per + 100) / 100;
			for (byte i = 0; Artifact.instances != null && i < Artifact.instances.length; i++) {
				if (Artifact.instances[i] != null && Artifact.instances[i].owned && Artifact.instances[i].kind == roleId) {
					total += Artifact.instances[i].speedBonus;
				}
			}
			for (byte i = 0; equipment != null && i < equipment.length; i++) {
				if (equipment[i] != null) {
					total += equipment[i].getSpeed();
				}
			}
			//商场购买的加成
			if (ShopScreen.swordFlightLevel > 0 && ShopScreen.statBonuses != null && 4 < ShopScreen.statBonuses.length) {
				total += ShopScreen.statBonuses[4];
			}
			if (GameView.debugEnabled) {
				return total * 0 + 99999;
			}
			return total;
		}

		/** 最终速度 */
		public final int getFinalSpeed() {
			int ii = getSpeed() * 100 / 100;
			if (statBonus != null) {
				ii += statBonus[4];
			}
			return ii;
		}

		/** 闪避 */
		public final int getDodge() {
			if (!statsReady) {
				return 0;
			}
			// Artifacts add their hitBonus here.
			int total = baseStats[22] + baseStats[27] + baseStats[10] + baseStats[16];
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						total += skills[i].getBonusFor(5, 0);
					}
				}
			}
			total += Quest.countBonus(5);
			int per = 0;
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						per += skills[i].getBonusFor(5, 1);
					}
				}
			}
			total = total * (per + 100) / 100;
			for (byte i = 0; Artifact.instances != null && i < Artifact.instances.length; i++) {
				if (Artifact.instances[i] != null && Artifact.instances[i].owned && Artifact.instances[i].kind == roleId) {
					total += Artifact.instances[i].hitBonus;
				}
			}
			for (byte i = 0; equipment != null && i < equipment.length; i++) {
				if (equipment[i] != null) {
					total += equipment[i].getEvasion();
				}
			}
			//商场购买的加成
			if (ShopScreen.swordFlightLevel > 0 && ShopScreen.statBonuses != null && 5 < ShopScreen.statBonuses.length) {
				total += ShopScreen.statBonuses[5];
			}
			if (GameView.debugEnabled) {
				return total * 0 + 99999;
			}
			return total;
		}

		/** 最终闪避 */
		public final int getFinalDodge() {
			int ii = getDodge() * 100 / 100;
			if (statBonus != null) {
				ii += statBonus[5];
			}
			return ii;
		}

		/** 会心 */
		public final int getCrit() {
			if (!statsReady) {
				return 0;
			}
			// Starts from the same base pair as dodge, plus indices 31 and 32. Artifacts add their
			// dodgeBonus.
			int total = baseStats[22] + baseStats[27] + baseStats[31] + baseStats[32];
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						total += skills[i].getBonusFor(6, 0);
					}
				}
			}
			total += Quest.countBonus(6);
			int per = 0;
			if (skills != null) {
				for (byte i = 0; i < skills.length; i++) {
					if (skills[i] != null) {
						per += skills[i].getBonusFor(6, 1);
					}
				}
			}
			total = total * (per + 100) / 100;
			for (byte i = 0; Artifact.instances != null && i < Artifact.instances.length; i++) {
				if (Artifact.instances[i] != null && Artifact.instances[i].owned && Artifact.instances[i].kind == roleId) {
					total += Artifact.instances[i].dodgeBonus;
				}
			}
			for (byte i = 0; equipment != null && i < equipment.length; i++) {
				if (equipment[i] != null) {
					total += equipment[i].getCritical();
				}
			}
			//商场购买的加成
			if (ShopScreen.swordFlightLevel > 0 && ShopScreen.statBonuses != null && 6 < ShopScreen.statBonuses.length) {
				total += ShopScreen.statBonuses[6];
			}
			if (GameView.debugEnabled) {
				return total * 0 + 99999;
			}
			return total;
		}

		/** 最终会心 */
		public final int getFinalCrit() {
			int ii = getCrit() * 100 / 100;
			if (statBonus != null) {
				ii += statBonus[6];
			}
			return ii;
		}

		/**
		 * 判断碰撞框是否被挡住：出地图、出限制区域、撞到地块或其他精灵
		 *
		 * @param maskY
		 * @param renderedSpriteState
		 * @return
		 */
		public final boolean isBlocked(short[] maskY, Sprite[] renderedSpriteState) {
			// Returns true when any box leaves the map (except for aiMode 3) or restrictArea, when
			// any box hits a tile, or when it collides with a sprite-layer object other than those
			// ignored. The actor itself is always ignored. A null box list is never blocked. With
			// map width 320, a box at x 310 and width 16 reaches 326 and is blocked.
			Sprite[] ignored = Drawing.appendSprite(null, this);
			if (maskY == null) {
				return false;
			}
			for (int i = 0; i < maskY.length; i += 4) {
				// aiMode 3 actors ignore map edges, tiles and other sprites. Only restrictArea
				// can block them.
				if (aiMode != 3 && (maskY[i] < 0 || maskY[i] + maskY[i + 2] > GameView.instance.gameScreen.mapWidth
						|| maskY[i + 1] < 0 || maskY[i + 1] + maskY[i + 3] > GameView.instance.gameScreen.mapHeight)) {
					return true;
				}
				if (restrictArea != null && (maskY[i] < restrictArea[0]
						|| maskY[i] + maskY[i + 2] > restrictArea[0] + restrictArea[2]
						|| maskY[i + 1] < restrictArea[1]
						|| maskY[i + 1] + maskY[i + 3] > restrictArea[1] + restrictArea[3])) {
					return true;
				}
			}
			if (aiMode != 3 && GameView.instance.gameScreen.tileLayer.hitsTile(maskY)) {
				return true;
			}
			if (aiMode != 3 && GameView.instance.gameScreen.spriteLayer != null) {
				// aiMode 1 actors also ignore the aiMode 3 NPCs and every party member, so these
				// never stop them.
				if (aiMode == 1) {
					// 可穿过的 NPC 和队伍成员不算阻挡
					for (short i = 0; GameView.instance.gameScreen.spriteLayer.objects != null
							&& i < GameView.instance.gameScreen.spriteLayer.objects.length; i++) {
						if (GameView.instance.gameScreen.spriteLayer.objects[i] != null
								&& GameView.instance.gameScreen.spriteLayer.objects[i].type == 1
								&& ((Actor) GameView.instance.gameScreen.spriteLayer.objects[i]).aiMode == 3) {
							ignored = Drawing.appendSprite(ignored, GameView.instance.gameScreen.spriteLayer.objects[i]);
						}
					}
					for (byte i = 0; GameData.party != null && i < GameData.party.length; i++) {
						ignored = Drawing.appendSprite(ignored, GameData.party[i]);
					}
				}
				if (GameView.instance.gameScreen.spriteLayer.collides(maskY, ignored, 1)) {
					return true;
				}
			}
			return false;
		}

		/** 进入战斗 */
		public final void startFlying(int scene, int x, int y) {
			// Sets the global flight flags and the camera offset, suspends this actor in the
			// sprite layer and deactivates every aiMode 3 NPC. It then puts the leader's sprite on
			// sequence 8 at frame 0 and marks takeoff.
			GameScreen.flying = true;
			inBattleMode = true;
			GameScreen.flyingStart = true;
			battling = true;
			escaped = false;
			GameScreen.setCameraOffset(scene, x, y);
			if (inBattleMode) {
				if (GameView.instance.gameScreen.spriteLayer != null) {
					GameView.instance.gameScreen.spriteLayer.suspend(this);
				}
				for (short i = 0; GameView.instance.gameScreen.spriteLayer != null
						&& GameView.instance.gameScreen.spriteLayer.objects != null
						&& i < GameView.instance.gameScreen.spriteLayer.objects.length; i++) {
					if (GameView.instance.gameScreen.spriteLayer.objects[i] != null
							&& GameView.instance.gameScreen.spriteLayer.objects[i].type == 1
							&& ((Actor) GameView.instance.gameScreen.spriteLayer.objects[i]).aiMode == 3) {
						GameView.instance.gameScreen.spriteLayer.objects[i].active = false;
					}
				}
				// Acts on GameData.party[0], whichever actor made the call.
				GameData.party[0].sprite.setSequence(8);
				GameData.party[0].sprite.setFrame(0);
				GameScreen.takingOff = true;
			}
		}

		/** 剧情“人变飞”用的名字 */
		public final void setFlyState(int x, int y, int dir) {
			// The flying sheet is loaded only for a flipped hero (GameScreen.setCameraOffset).
			flipped = true;
			startFlying(x, y, dir);
		}

		/** 离开战斗 */
		public final void stopFlying(int scene, int x, int y) {
			// Does nothing for actors without a battler record. Otherwise it clears the flight
			// flags, resets the camera and, if in battle mode, undoes startFlying: it resumes this
			// actor and reactivates the aiMode 3 NPCs.
			if (GameData.findBattler(roleId) == null) {
				return;
			}
			GameScreen.flying = false;
			battling = false;
			escaped = false;
			GameScreen.setCameraOffset(scene, x, y);
			if (inBattleMode) {
				inBattleMode = false;
				GameScreen.flyingStart = false;
				if (GameView.instance.gameScreen.spriteLayer != null) {
					GameView.instance.gameScreen.spriteLayer.resume(this);
				}
				for (short i = 0; GameView.instance.gameScreen.spriteLayer != null
						&& GameView.instance.gameScreen.spriteLayer.objects != null
						&& i < GameView.instance.gameScreen.spriteLayer.objects.length; i++) {
					if (GameView.instance.gameScreen.spriteLayer.objects[i] != null
							&& GameView.instance.gameScreen.spriteLayer.objects[i].type == 1
							&& ((Actor) GameView.instance.gameScreen.spriteLayer.objects[i]).aiMode == 3) {
						GameView.instance.gameScreen.spriteLayer.objects[i].active = true;
					}
				}
			}
		}

		/** 按当前朝向在身后排出队伍的足迹 */
		public final void initTrail() {
			// setFollowSpeed runs before sizing. Each footprint lies one speed step behind the
			// previous one, opposite to facing, and facings 4-7 are treated like 0-3. With 3
			// members, layoutOffset 4, facing right, speed 5 and posX 100, 9 entries run x = 100,
			// 95, down to 60.
			trail = null;
			GameData.setFollowSpeed(speed);
			trail = new short[(GameData.party.length - 1) * GameData.layoutOffset + 1][3];
			trail[0][0] = posX;
			trail[0][1] = posY;
			trail[0][2] = (short) facing;
			for (byte b = 1; b < trail.length; b++) {
				trail[b][0] = trail[b - 1][0];
				trail[b][1] = trail[b - 1][1];
				trail[b][2] = trail[b - 1][2];
				if (facing != 1 && facing != 5) {
					if (facing != 0 && facing != 4) {
						if (facing != 2 && facing != 6) {
							if (facing == 3 || facing == 7) {
								trail[b][0] = (short) (trail[b - 1][0] - speed);
							}
						} else {
							trail[b][0] = (short) (trail[b - 1][0] + speed);
						}
					} else {
						trail[b][1] = (short) (trail[b - 1][1] - speed);
					}
				} else {
					trail[b][1] = (short) (trail[b - 1][1] + speed);
				}
			}
		}

		/** 保留第一个足迹，其余按当前位置重新排出 */
		public final void updatePath() {
			// Needs an existing trail. Entry 0 stays the old head, and later entries step back
			// from it along facing, while the other axis is snapped to the current position.
			GameData.setFollowSpeed(speed);
			short[][] newTrail = new short[(GameData.party.length - 1) * GameData.layoutOffset + 1][3];
			newTrail[0][0] = trail[0][0];
			newTrail[0][1] = trail[0][1];
			newTrail[0][2] = trail[0][2];
			for (byte b = 1; b < newTrail.length; b++) {
				newTrail[b][0] = posX;
				newTrail[b][1] = posY;
				newTrail[b][2] = (short) facing;
				if (facing != 1 && facing != 5) {
					if (facing != 0 && facing != 4) {
						if (facing != 2 && facing != 6) {
							if (facing == 3 || facing == 7) {
								newTrail[b][0] = (short) (newTrail[b - 1][0] - speed);
							}
						} else {
							newTrail[b][0] = (short) (newTrail[b - 1][0] + speed);
						}
					} else {
						newTrail[b][1] = (short) (newTrail[b - 1][1] - speed);
					}
				} else {
					newTrail[b][1] = (short) (newTrail[b - 1][1] + speed);
				}
			}
			trail = null;
			trail = newTrail;
		}

		/** 记录当前位置到足迹并让队友跟上 */
		private void pushTrail() {
			// Shifts every entry one slot back, dropping the oldest, and writes the current
			// position in front. The followers then move to their slots. With no trail nothing
			// happens.
			if (trail != null) {
				for (int i = trail.length - 1; i > 0; i--) {
					trail[i][0] = trail[i - 1][0];
					trail[i][1] = trail[i - 1][1];
					trail[i][2] = trail[i - 1][2];
				}
				trail[0][0] = posX;
				trail[0][1] = posY;
				trail[0][2] = (short) facing;
				GameData.updatePartyLinks();
			}
		}

		/** 面前一格的碰撞框 */
		public final short[] getFrontBounds() {
			// Moves only the first type 1 box one full box forward. Facing down, {10,20,16,8}
			// becomes {10,28,16,8}. Returns null when there are no bounds or the facing is
			// unknown.
			short[] front = null;
			short[] hitR;
			if ((hitR = getFrameBounds(1)) != null) {
				if (facing != 1 && facing != 5) {
					if (facing != 0 && facing != 4) {
						if (facing != 2 && facing != 6) {
							if (facing == 3 || facing == 7) {
								front = new short[] { (short) (hitR[0] + hitR[2]), hitR[1], hitR[2], hitR[3] };
							}
						} else {
							front = new short[] { (short) (hitR[0] - hitR[2]), hitR[1], hitR[2], hitR[3] };
						}
					} else {
						front = new short[] { hitR[0], (short) (hitR[1] + hitR[3]), hitR[2], hitR[3] };
					}
				} else {
					front = new short[] { hitR[0], (short) (hitR[1] - hitR[3]), hitR[2], hitR[3] };
				}
			}
			return front;
		}

		/** 播放动作 repeatCount 次，结束后恢复朝向 */
		public final void stepIdle() {
			// Plays the current sequence without looping. At the last frame it either restarts for
			// another pass or, once repeatCount reaches 1 or less, stops, restores restoreFacing
			// and advances the script with code 2. A repeatCount of 3 gives three passes.
			if (spriteType == 1) {
				if (sprite.getFrame() < sprite.getFrameCountFor(sprite.getSequence()) - 1) {
					sprite.nextFrame(false);
					return;
				}
				if (repeatCount <= 1) {
					animating = false;
					sprite.setSequence(restoreFacing);
					GameView.instance.gameScreen.script.advanceScript(2);
					return;
				}
				repeatCount--;
				sprite.setFrame(0);
			}
		}

		public final void updateTurn() {
			// On the first call after autoMode is enabled, it picks a random start direction.
			// aiMode 2 turns the sprite too, while aiMode 3 changes only facing. Other modes just
			// mark wandering as started.
			if (autoMode && !daiji) {
				daiji = true;
				byte dir = (byte) (Math.abs(GameView.random.nextInt()) % 4);
				if (aiMode == 2) {
					setFacing(dir);
					return;
				}
				if (aiMode == 3) {
					facing = dir;
				}
			}
		}

		public final void stopMoving() {
			// Clears the flag so that the next updateTurn picks a fresh direction.
			daiji = false;
			idlePose();
		}

		/** 随机游走：走一段，停一下，再换方向 */
		public final void updatePosition() {
			// Wandering cycle: walk through moveOneStep for turnInterval ms, idle until
			// pauseInterval ms pass, then face a random allowed direction and restart the walk.
			// isMenu freezes it. An actor that is not wandering, not on a scripted walk and not
			// holding its pose plays its idle pose each frame.
			if (autoMode && daiji && !isMenu) {
				if (turnTime == 0L) {
					turnTime = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - turnTime <= turnInterval) {
					moveOneStep();
					return;
				}
				idlePose();
				if (pauseTime == 0L) {
					pauseTime = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - pauseTime > pauseInterval) {
					pauseTime = 0L;
					turnTime = System.currentTimeMillis();
					if (targetChoice != null) {
						int ran = Math.abs(GameView.random.nextInt()) % targetChoice.length;
						setFacing(targetChoice[ran]);
					}
					targetChoice = new byte[] { 0, 1, 2, 3 };
					return;
				}
			} else if (!autoWalk && !holdPose) {
				idlePose();
			}
		}

		private void idlePose() {
			if (spriteType == 1 && sprite != null && !animating) {
				// Play modes 1 and 2 loop the current sequence if it has more than one frame.
				// Modes 5 and up switch to idle sequence 4 + direction, unless roleId appears as
				// the first value of a switchStates row. Other modes and animating actors are left
				// alone.
				if (sprite.getPlayMode() != 1 && sprite.getPlayMode() != 2) {
					if (sprite.getPlayMode() >= 5) {
						for (int i = 0; GameData.switchStates != null && i < GameData.switchStates.length; i++) {
							if (GameData.switchStates[i] != null && GameData.switchStates[i][0] == roleId) {
								return;
							}
						}
						// Walking right (sequence 3) becomes idle sequence 7.
						sprite.setSequence(4 + sprite.getSequence() % 4);
						if (GameView.instance.frameCounter % GameData.eventInterval == 0) {
							sprite.nextFrame(true);
						}
					}
				} else if (sprite.getFrameCountFor(sprite.getSequence()) > 1) {
					sprite.nextFrame(true);
				}
			}
		}

		public final short[] getBounds() {
			return bounds;
		}

		/** 在限制区域内追赶主角，碰到时开始战斗 */
		public final void updateChase() {
			// States: 0 wanders, chaseFollow closes in 2 pixels per frame on each axis, and
			// contact sets chaseAttack, claims selectedActor and calls exitScene. If the camera is
			// unsettled, or there is a flight, a paused script or a dialog, the status goes back
			// to 0.
			if (status == 0 || status == chaseFollow) {
				short[] personRect = GameData.party[0].getFrameBounds(1);
				short[] myRect = getFrameBounds(1);
				if (GameView.instance.gameScreen.cameraSettled && !GameConfig.defaultFlag && !GameScreen.flying
						&& !GameView.instance.gameScreen.script.paused && !GameView.instance.dialogShowing) {
					// Contact means the type 1 boxes overlap, or the positions are within half
					// this actor's first box plus 10 on both axes. A 20x30 box gives 20
					// horizontally and 25 vertically.
					if (ResourceUtils.rectListsOverlap(personRect, myRect)
							|| Math.abs(GameData.party[0].posX - posX) <= myRect[2] / 2 + 10
									&& Math.abs(GameData.party[0].posY - posY) <= myRect[3] / 2 + 10) {
						// Only one actor can start a fight. The others stay in place while
						// selectedActor is set.
						if (GameView.instance.gameScreen.selectedActor == null) {
							status = chaseAttack;
							GameView.instance.gameScreen.selectedActor = this;
							GameView.instance.gameScreen.exitScene();
						}
						return;
					}
					// A chase starts only while the leader's box touches restrictArea, and it ends
					// when the box leaves. The first facing follows the larger difference: dx 40
					// and dy -10 face right. Without restrictArea the status is never changed
					// here.
					if (restrictArea != null) {
						if (ResourceUtils.rectsIntersect(restrictArea[0], restrictArea[1], restrictArea[2],
								restrictArea[3], personRect[0], personRect[1], personRect[2], personRect[3])) {
							if (status == 0) {
								status = chaseFollow;
								oldPosition = new short[] { GameData.party[0].posX, GameData.party[0].posY };
								int dy = oldPosition[1] - posY;
								int dx = oldPosition[0] - posX;
								if (Math.abs(dy) > Math.abs(dx)) {
									if (dy < 0) {
										facing = 1;
									} else {
										facing = 0;
									}
								} else if (dx < 0) {
									facing = 2;
								} else {
									facing = 3;
								}
							} else if (status == chaseFollow) {
								// 不停的更新目标位置。
								oldPosition = new short[] { GameData.party[0].posX, GameData.party[0].posY };
							}
						} else {
							// 追人结束。
							status = 0;
							oldPosition = null;
						}
					}
				} else {
					status = 0;
					oldPosition = null;
				}

				if (status == 0) {
					// Wandering here changes direction every turnInterval and keeps stepping,
					// without the pause phase of updatePosition.
					if (autoMode && daiji) {
						if (turnTime == 0L) {
							turnTime = System.currentTimeMillis();
						}
						if (System.currentTimeMillis() - turnTime > turnInterval) {
							turnTime = System.currentTimeMillis();
							if (targetChoice != null) {
								int ran = Math.abs(GameView.random.nextInt()) % targetChoice.length;
								facing = targetChoice[ran];
							}
							targetChoice = new byte[] { 0, 1, 2, 3 };
						}
						moveOneStep();
						return;
					}
				} else if (status == chaseFollow) {
					// Moves position directly, with no isBlocked check, and equal coordinates
					// count as right or down. Within 5 pixels of the area edge it instead aligns
					// the box edge with that edge. Box x 103 with area x 100 gives 98 < 100, so
					// posX drops by 3.
					if (oldPosition != null && restrictArea != null) {
						// 向目标靠近，但不走出限制区域
						if (oldPosition[0] < posX) {
							if (myRect[0] - 5 >= restrictArea[0]) {
								posX -= 2;
							} else {
								posX -= myRect[0] - restrictArea[0];
							}
						} else if (myRect[0] + myRect[2] + 5 <= restrictArea[0] + restrictArea[2]) {
							posX += 2;
						} else {
							posX += restrictArea[0] + restrictArea[2] - (myRect[0] + myRect[2]);
						}

						if (oldPosition[1] < posY) {
							if (myRect[1] - 5 >= restrictArea[1]) {
								posY -= 2;
							} else {
								posY -= myRect[1] - restrictArea[1];
							}
						} else if (myRect[1] + myRect[3] + 5 <= restrictArea[1] + restrictArea[3]) {
							posY += 2;
						} else {
							posY += restrictArea[1] + restrictArea[3] - (myRect[1] + myRect[3]);
						}
					}
					if (GameView.instance.frameCounter % GameData.eventInterval == 0) {
						nextFrame(true);
					}
				}
				return;
			}
			// Only chaseDone goes back to 0 here. chaseAttack and chasePause are left unchanged.
			if (status != chasePause && status == chaseDone) {
				//停顿一下，继续追
				status = 0;
			}
		}
}
