/*
 * Lays out and draws a scrollable grid of MenuItem entries and tracks which one is selected.
 * Callers fill the list through one of the add methods. Each add grows m_items by one, and some
 * also set a flag that picks how drawItem renders every entry. setSize must come before setBounds,
 * which turns the item size and the bounds into column and row counts. handleKey moves
 * selectedIndex; paint then pulls m_scrollRow so the selected row is visible and draws only the
 * visible rows. Text in the selected entry that is too wide scrolls through m_textOffset and
 * m_textPause, which updateTextScroll advances and handleKey resets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Palette
{
	/**
	 * When 1, the menu, consumable and default drawing branches add the entry's count after its
	 * name.
	 */
	byte type;
	MenuItem[] m_items;
	private short m_x;
	private short m_y;
	private short m_w;
	private short m_h;
	/**
	 * A value of -1 means nothing is selected. The getters below then return null or 0, and paint
	 * highlights no entry.
	 */
	short selectedIndex;
	private byte m_cols;
	private byte m_rows;
	/**
	 * These scroll bar track and thumb colours are static, so a change affects every palette.
	 */
	static int m_scrollTrackColor = 3542542;
	static int m_scrollThumbColor = 16771948;
	/**
	 * Index of the first visible row. paint moves it so the selected row stays on screen.
	 */
	short m_scrollRow;
	/**
	 * When false, the selected entry is drawn like the others, with no corner highlight and no
	 * text scrolling.
	 */
	boolean selecting;
	/**
	 * Set by setSize. setBounds uses it to count rows but does not change it.
	 */
	private short m_itemH;
	/**
	 * Space added between rows. setBounds overwrites it with the leftover height spread over the
	 * rows, so a later setBounds call starts from the stretched value.
	 */
	private short m_hGap;
	/**
	 * Set by setSize, then replaced by setBounds with the width that fills each column.
	 */
	private short m_itemW;
	/**
	 * Space added after each column, both in setBounds and in paint's x positions.
	 */
	private short m_vGap;
	private short m_borderW;
	private short m_borderH;
	boolean menuMode;
	boolean m_centered;
	/**
	 * drawItem tests these flags in this order: rewardList, attackListener, skill, consumableTab,
	 * equipListener, menuMode. The first one that is set decides the look of every entry, and the
	 * default look is used when none is set.
	 */
	private boolean skill;
	private boolean consumableTab;
	private boolean equipListener;
	private boolean attackListener;
	boolean rewardList;
	/**
	 * These images are loaded on first use and shared by all palettes through static fields.
	 */
	private static Image m_markerImage;
	public static Image socketEmptyImage;
	public static Image socketImage;
	public static Image tierTwoImage;
	public static Image tierThreeImage;
	/**
	 * Horizontal shift, zero or negative, applied to the selected entry's text while it scrolls.
	 */
	private short m_textOffset;
	/**
	 * Counts paint calls spent waiting before the text scroll starts or resets.
	 */
	private short m_textPause;
	private short m_textPauseMax;
	/**
	 * Strip of four equal-height tiles. In reward lists, item.type picks the tile.
	 */
	private Image m_slotFrame;
	/**
	 * Five level-up animation sprites, created on the first drawLevelUp call and reused
	 * afterwards.
	 */
	private Sprite2[] m_sprites;
	
	public Palette() {
			// Starts as a single 1×1 cell with nothing selected, until setSize and setBounds give
			// the real grid.
			this.selectedIndex = -1;
			this.m_cols = 1;
			this.m_rows = 1;
			this.selecting = true;
			this.m_hGap = 2;
			this.m_vGap = 8;
			this.m_borderW = 6;
			this.m_borderH = 6;
		}
	public final void setSize(final int width, final int height) {
			// Must be called before setBounds, which divides by m_itemW + m_vGap and m_itemH +
			// m_hGap. With both at zero and the default gaps reset to zero, the division would
			// fail.
			this.m_itemW = (short)width;
			this.m_itemH = (short)height;
		}
	
	public final void setBounds(final int x, final int y, final int w, final int h) {
			this.m_x = (short)x;
			this.m_y = (short)y;
			this.m_w = (short)w;
			this.m_h = (short)h;
			// Fits as many item-plus-gap columns as the width allows, after the border and the
			// scroll bar. For example, with w 200, a scroll bar width of 4, item width 60 and gap
			// 8: (200 - 6 - 4) / 68 = 2 columns.
			final int colCount = (this.m_w - this.m_borderW - Drawing.scrollBarWidth) / (this.m_itemW + this.m_vGap);
			// The grid always keeps at least one column, even when one item is wider than the
			// whole area.
			if (colCount > 0) {
				this.m_cols = (byte)colCount;
			}
			else {
				this.m_cols = 1;
			}
			// Widens each item so the columns fill the space. Continuing the example: (190 - 2 *
			// 8) / 2 = 87.
			this.m_itemW = (short)((this.m_w - this.m_borderW - Drawing.scrollBarWidth - this.m_cols * this.m_vGap) / this.m_cols);
			// With h 100, item height 20 and gap 2: (100 - 6) / 22 = 4 rows. The next line then
			// sets the gap to (94 - 4 * 20) / 4 = 3.
			final int rowCount = (this.m_h - this.m_borderH) / (this.m_itemH + this.m_hGap);
			if (rowCount > 0) {
				this.m_rows = (byte)rowCount;
			}
			else {
				this.m_rows = 1;
			}
			this.m_hGap = (short)((this.m_h - this.m_borderH - this.m_rows * this.m_itemH) / this.m_rows);
		}
	
	public final String label() {
			// Each selection getter shares this guard, so a cleared list or an index of -1 gives
			// null (or 0 below) instead of an exception.
			if (this.selectedIndex >= 0 && this.m_items != null && this.selectedIndex < this.m_items.length) {
				return this.m_items[this.selectedIndex].name;
			}
			return null;
		}
	
	public final short getSelectedValue() {
			if (this.selectedIndex >= 0 && this.m_items != null && this.selectedIndex < this.m_items.length) {
				// Returns the selected entry's width field, which addRow fills from its width
				// argument.
				return this.m_items[this.selectedIndex].width;
			}
			return 0;
		}
	
	public final MenuItem getSelectedMenuItem() {
			if (this.selectedIndex >= 0 && this.m_items != null && this.selectedIndex < this.m_items.length) {
				return this.m_items[this.selectedIndex];
			}
			return null;
		}
	
	public final Equipment getCurrentEquip() {
			if (this.selectedIndex >= 0 && this.m_items != null && this.selectedIndex < this.m_items.length) {
				return this.m_items[this.selectedIndex].equip;
			}
			return null;
		}
	
	public final ConsumableCatalog getCurrentItem() {
			if (this.selectedIndex >= 0 && this.m_items != null && this.selectedIndex < this.m_items.length) {
				return this.m_items[this.selectedIndex].consumable;
			}
			return null;
		}
	
	public final Skill getSelectedSkill() {
			if (this.selectedIndex >= 0 && this.m_items != null && this.selectedIndex < this.m_items.length) {
				return this.m_items[this.selectedIndex].listener;
			}
			return null;
		}
	
	public final int size() {
			if (this.m_items != null) {
				return this.m_items.length;
			}
			return 0;
		}
	
	/**
	 * Each add method copies the array into a new one that is one slot longer, so adding n entries
	 * costs about n²/2 element copies. addRow sets no palette flag, so its entries use the
	 * menuMode look or the default look.
	 */
	public final void addRow(final String name, final Image icon2, final int width, final int height, final int frame, final int color, final int value, final int type) {
			if (this.m_items == null) {
				this.m_items = new MenuItem[1];
			}
			else {
				final MenuItem[] items = new MenuItem[this.m_items.length + 1];
				System.arraycopy(this.m_items, 0, items, 0, this.m_items.length);
				this.m_items = items;
			}
			this.m_items[this.m_items.length - 1] = new MenuItem(name, icon2, width, height, frame, color, value, type);
		}
	
	public final void add(final Equipment item) {
			if (this.m_items == null) {
				this.m_items = new MenuItem[1];
			}
			else {
				final MenuItem[] items = new MenuItem[this.m_items.length + 1];
				System.arraycopy(this.m_items, 0, items, 0, this.m_items.length);
				this.m_items = items;
			}
			this.m_items[this.m_items.length - 1] = new MenuItem(item);
			// Turns on the equipment look (the skill flag) for every entry in this palette.
			this.skill = true;
		}
	
	/**
	 * Sets no palette flag. The entry's type and isEquip fields are read by the reward list look,
	 * where type selects the slot frame tile.
	 */
	public final void addSkillWithType(final Equipment item, final byte type) {
			if (this.m_items == null) {
				this.m_items = new MenuItem[1];
			}
			else {
				final MenuItem[] items = new MenuItem[this.m_items.length + 1];
				System.arraycopy(this.m_items, 0, items, 0, this.m_items.length);
				this.m_items = items;
			}
			this.m_items[this.m_items.length - 1] = new MenuItem(item);
			this.m_items[this.m_items.length - 1].type = type;
			this.m_items[this.m_items.length - 1].isEquip = true;
		}
	
	public final void addConsumable(final ConsumableCatalog item) {
			if (this.m_items == null) {
				this.m_items = new MenuItem[1];
			}
			else {
				final MenuItem[] items = new MenuItem[this.m_items.length + 1];
				System.arraycopy(this.m_items, 0, items, 0, this.m_items.length);
				this.m_items = items;
			}
			this.m_items[this.m_items.length - 1] = new MenuItem(item);
			// Turns on the consumable tab look for all entries.
			this.consumableTab = true;
		}
	
	public final void addConsumableWithType(final ConsumableCatalog item, final byte type) {
			if (this.m_items == null) {
				this.m_items = new MenuItem[1];
			}
			else {
				final MenuItem[] items = new MenuItem[this.m_items.length + 1];
				System.arraycopy(this.m_items, 0, items, 0, this.m_items.length);
				this.m_items = items;
			}
			this.m_items[this.m_items.length - 1] = new MenuItem(item);
			this.m_items[this.m_items.length - 1].type = type;
			// Like addSkillWithType, this marks the entry for the reward list look without setting
			// a palette flag.
			this.m_items[this.m_items.length - 1].isConsumable = true;
		}
	
	public final void addAttack(final Skill listener) {
			if (this.m_items == null) {
				this.m_items = new MenuItem[1];
			}
			else {
				final MenuItem[] items = new MenuItem[this.m_items.length + 1];
				System.arraycopy(this.m_items, 0, items, 0, this.m_items.length);
				this.m_items = items;
			}
			this.m_items[this.m_items.length - 1] = new MenuItem(listener);
			// Turns on the attack look. In battle, that look greys out skills the active unit
			// cannot pay for.
			this.attackListener = true;
		}
	
	public final void addSkill(final Skill listener2) {
			if (this.m_items == null) {
				this.m_items = new MenuItem[1];
			}
			else {
				final MenuItem[] items = new MenuItem[this.m_items.length + 1];
				System.arraycopy(this.m_items, 0, items, 0, this.m_items.length);
				this.m_items = items;
			}
			this.m_items[this.m_items.length - 1] = new MenuItem(listener2);
			// Despite its name, this sets equipListener, the flag for the skill list that shows
			// each skill's cost.
			this.equipListener = true;
		}
	
	public final void addCoin(final int coin, final byte type) {
			if (this.m_items == null) {
				this.m_items = new MenuItem[1];
			}
			else {
				final MenuItem[] items = new MenuItem[this.m_items.length + 1];
				System.arraycopy(this.m_items, 0, items, 0, this.m_items.length);
				this.m_items = items;
			}
			this.m_items[this.m_items.length - 1] = new MenuItem();
			// The amount is stored as a short, so coin values outside the short range change when
			// cast.
			this.m_items[this.m_items.length - 1].amount = (short)coin;
			this.m_items[this.m_items.length - 1].type = type;
			this.m_items[this.m_items.length - 1].isCoin = true;
		}
	
	public final void clear() {
			// Sets the column and row counts back to 1 but keeps selectedIndex, the look flags and
			// the item sizes. Call setBounds again to get the grid back.
			this.m_items = null;
			this.m_cols = 1;
			this.m_rows = 1;
			this.m_scrollRow = 0;
		}
	
	public final boolean handleKey(final int key, final boolean bRestart) {
			// Any key press restarts text scrolling, so the newly selected entry starts
			// unscrolled.
			this.m_textPause = 0;
			this.m_textOffset = 0;
			// Key 2 steps back one entry. From the first entry it wraps to the last only when
			// bRestart is set. Otherwise it returns true so the caller can move focus away. From
			// -1 it also wraps or returns true.
			if (key == 2) {
				if (this.m_items != null) {
					if (this.selectedIndex > 0) {
						--this.selectedIndex;
					}
					else {
						if (!bRestart) {
							return true;
						}
						this.selectedIndex = (short)(this.m_items.length - 1);
					}
				}
				return false;
			}
			// Key 5 steps forward one entry. A selection of -1 goes to 0, and the last entry wraps
			// to 0 or returns true.
			if (key == 5) {
				if (this.m_items != null) {
					if (this.selectedIndex < this.m_items.length - 1) {
						++this.selectedIndex;
					}
					else {
						if (!bRestart) {
							return true;
						}
						this.selectedIndex = 0;
					}
				}
				return false;
			}
			// Key 1 moves up one row when possible and otherwise back one entry. With 3 columns:
			// index 4 goes to 1, index 2 goes to 1, and index 0 wraps to the last entry.
			if (key == 1) {
				System.out.println("panItems " + this.m_items);
				if (this.m_items != null) {
					if (this.selectedIndex >= this.m_cols) {
						this.selectedIndex -= this.m_cols;
					}
					else if (this.selectedIndex > 0) {
						--this.selectedIndex;
					}
					else {
						if (!bRestart) {
							return true;
						}
						this.selectedIndex = (short)(this.m_items.length - 1);
					}
				}
				return false;
			}
			// Key 6 moves down one row when a full row exists below, and otherwise forward one
			// entry. With 3 columns and 8 entries: index 4 goes to 7, index 5 goes to 6 because 5
			// < 8 - 3 is false, and index 7 wraps to 0.
			if (key == 6) {
				if (this.m_items != null) {
					if (this.selectedIndex < this.m_items.length - this.m_cols) {
						this.selectedIndex += this.m_cols;
					}
					else if (this.selectedIndex + 1 <= this.m_items.length - 1) {
						++this.selectedIndex;
					}
					else {
						if (!bRestart) {
							return true;
						}
						this.selectedIndex = 0;
					}
				}
				return false;
			}
			// Other keys, and all keys on an empty list, change nothing and return false.
			return false;
		}
	
	public final void paint(final Graphics g) {
			if (GameConfig.debug) {
				g.setColor(0);
				g.drawRect((int)this.m_x, (int)this.m_y, (int)this.m_w, (int)this.m_h);
			}
			short offsetY = 0;
			// Centering applies only when fewer entries exist than rows. For example, 2 entries of
			// height 20 with gap 3 in a height of 100 give (94 - 46) / 2 = 24 px of top padding.
			if (this.m_centered && this.size() < this.m_rows) {
				offsetY = (short)((this.m_h - this.m_borderH - this.size() * (this.m_itemH + this.m_hGap)) / 2);
			}
			// These two checks keep the selected row inside the window of m_rows rows. With 2
			// columns, 3 rows, scrollRow 0 and selection 7, the row is 3, so scrollRow becomes 3 -
			// 3 + 1 = 1.
			if (this.selectedIndex / this.m_cols < this.m_scrollRow) {
				this.m_scrollRow = (short)(this.selectedIndex / this.m_cols);
			}
			if (this.selectedIndex / this.m_cols > this.m_scrollRow + this.m_rows - 1) {
				this.m_scrollRow = (short)(this.selectedIndex / this.m_cols - this.m_rows + 1);
			}
			// Draws only the entries from the first visible row through rows × columns entries
			// further on. Each entry's column is i % m_cols, and its row is counted from
			// m_scrollRow.
			for (int i = this.m_scrollRow * this.m_cols; this.m_items != null && i < this.m_items.length && i < this.m_scrollRow * this.m_cols + this.m_rows * this.m_cols; ++i) {
				final int x = this.m_x + this.m_borderW;
				final int y = this.m_y + this.m_borderH + offsetY;
				if (this.selectedIndex == i) {
					if (this.selecting) {
						this.drawItem(g, this.m_items[i], x + (this.m_itemW + this.m_vGap) * (i % this.m_cols), y + (i - this.m_scrollRow * this.m_cols) / this.m_cols * (this.m_itemH + this.m_hGap), true);
					}
					else {
						this.drawItem(g, this.m_items[i], x + (this.m_itemW + this.m_vGap) * (i % this.m_cols), y + (i - this.m_scrollRow * this.m_cols) / this.m_cols * (this.m_itemH + this.m_hGap), false);
					}
				}
				else if (this.selectedIndex != i) {
					this.drawItem(g, this.m_items[i], x + (this.m_itemW + this.m_vGap) * (i % this.m_cols), y + (i - this.m_scrollRow * this.m_cols) / this.m_cols * (this.m_itemH + this.m_hGap), false);
				}
			}
			if (this.m_items != null) {
				// Row count is rounded up. For example, 7 entries in 2 columns take 4 rows.
				int rowCount = this.m_items.length / this.m_cols;
				if (this.m_items.length % this.m_cols != 0) {
					++rowCount;
				}
				// The bar is shown only when the rows do not all fit, and is hidden when
				// GemInlayScreen.mode is 3 or on a 320-wide screen with subMode 4. Thumb size is
				// rows × 100 / rowCount: 3 of 5 rows gives 60. Its position is selectedRow × 100 /
				// (rowCount - 1). Because rowCount exceeds m_rows, which is at least 1, that
				// divisor is never zero.
				if (rowCount > this.m_rows && (GemInlayScreen.mode != 3 && (GameView.instance.width != 320 || GameMenuPanel.subMode != 4))) {
					Drawing.drawScrollBar(g, this.m_x + this.m_w - Drawing.scrollBarWidth - 1, this.m_y, this.m_h, Palette.m_scrollTrackColor, Palette.m_scrollThumbColor, this.m_rows * 100 / rowCount, this.selectedIndex / this.m_cols * 100 / (rowCount - 1), 3);
				}
			}
		
	}


	private void drawItem(final Graphics g, final MenuItem item, final int x, final int y, final boolean selected) {
			if (GameConfig.debug) {
				g.setColor(16711680);
				g.drawRect(x, y, this.m_itemW, this.m_itemH);
			}
			// Reward list look. Items not yet revealed (pressed false) show a placeholder on tile
			// 3. Revealed ones show the slot frame, then tier, name, socket and count parts, with
			// their widths added into totalWidth.
			if (this.rewardList) {
				if (this.m_slotFrame == null) {
					this.m_slotFrame = ResourceCache.loadImage("/battle/240btbx01.png", 0);
				}
				int startX = x;
				if (selected) {
					GameMenuPanel.drawCorners(g, x, y, this.m_itemW, this.m_itemH);
					// Text shifts only while selected. startX is reset to x below whenever the
					// content fits.
					startX = x + this.m_textOffset;
				}
				int totalWidth = 2;
				short twidth = this.m_itemW;
				if (item.pressed) {
					if (item.isEquip && item.equip != null) {
						// The width is summed from the same parts drawn below (frame, tier icon,
						// name, socket), each with a 2 px gap, to decide whether to clip and
						// scroll.
						totalWidth = 2 + this.m_slotFrame.getWidth();
						final short itemIdx;
						if ((itemIdx = Equipment.indexOfId(item.equip.itemId)) >= 0) {
							Image tierIcon = null;
							if (item.equip.tier > 1) {
								if (item.equip.tier == 2) {
									if (Palette.tierTwoImage == null) {
										Palette.tierTwoImage = ResourceCache.loadImage("/sys/240menust49.png", 0);
									}
									tierIcon = Palette.tierTwoImage;
								}
								else if (item.equip.tier == 3) {
									if (Palette.tierThreeImage == null) {
										Palette.tierThreeImage = ResourceCache.loadImage("/sys/240menust48.png", 0);
									}
									tierIcon = Palette.tierThreeImage;
								}
								if (tierIcon != null) {
									totalWidth += tierIcon.getWidth();
								}
							}
							totalWidth += 2 + ResourceUtils.defaultFont.stringWidth(Equipment.itemNames[itemIdx]);
							if (item.equip.sockets != null) {
								if (Palette.socketImage == null) {
									Palette.socketImage = ResourceCache.loadImage("/sys/240menust44.png", 0);
								}
								totalWidth += 2 + Palette.socketImage.getWidth();
							}
							// Overflowing content is clipped to the item cell, and the clip is
							// reset to the full screen after drawing.
							if (totalWidth > twidth) {
								g.setClip(x, y, twidth, this.m_itemH);
							}
							else {
								startX = x;
							}
							final int iconTick = startX + 2;
							// The tile height is a quarter of the frame image, and item.type picks
							// which quarter is drawn.
							ResourceUtils.drawImageTile(g, this.m_slotFrame, this.m_slotFrame.getWidth(), this.m_slotFrame.getHeight() / 4, item.type, iconTick, y + (this.m_itemH - this.m_slotFrame.getHeight() / 4) / 2, 20);
							int iconTickNext = iconTick + this.m_slotFrame.getWidth() + 2;
							if (item.equip.tier > 1 && tierIcon != null) {
								final int tierIconTick = iconTick + this.m_slotFrame.getWidth() + 2;
								g.drawImage(tierIcon, tierIconTick, y + (this.m_itemH - tierIcon.getHeight()) / 2, 20);
								iconTickNext = tierIconTick + tierIcon.getWidth() + 2;
							}
							// tierColors is indexed by tier - 1, so this expects a tier of at
							// least 1.
							g.setColor(Equipment.tierColors[item.equip.tier - 1]);
							g.drawString(Equipment.itemNames[itemIdx], iconTickNext, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 20);
							final int countTick = iconTickNext + ResourceUtils.defaultFont.stringWidth(Equipment.itemNames[itemIdx]) + 2;
							if (item.equip.sockets != null) {
								if (Drawing.smallDigitImage == null) {
									Drawing.loadGroup(9);
								}
								g.drawImage(Palette.socketImage, countTick, y + (this.m_itemH - Palette.socketImage.getHeight()) / 2, 20);
								// The socket count is drawn in small digits, centred on the socket
								// image.
								ResourceUtils.drawNumber(g, item.equip.sockets.length, countTick + (Palette.socketImage.getWidth() - Drawing.smallDigitWidth) / 2, y + (this.m_itemH - Drawing.smallDigitHeight) / 2, Drawing.smallDigitImage, Drawing.smallDigitWidth, Drawing.smallDigitHeight, 20);
							}
						}
					}
					else if (item.isConsumable && item.consumable != null) {
						final short itemIdx;
						if ((itemIdx = ConsumableCatalog.indexOf(item.consumable.itemId)) >= 0) {
							int contentWidth = 2 + this.m_slotFrame.getWidth();
							Image craftItemIcon = null;
							byte craftItemIconW = 0;
							byte craftItemIconH = 0;
							byte craftItemIconSprite = 0;
							if (ConsumableCatalog.m_data != null) {
								craftItemIcon = Equipment.getIcon(ConsumableCatalog.m_data[itemIdx][0]);
								craftItemIconW = Equipment.getIconOffset(ConsumableCatalog.m_data[itemIdx][0])[0];
								craftItemIconH = Equipment.getIconOffset(ConsumableCatalog.m_data[itemIdx][0])[1];
								craftItemIconSprite = (byte)(ConsumableCatalog.m_data[itemIdx][1] - 1);
							}
							if (craftItemIcon != null) {
								contentWidth += craftItemIconW + 2;
							}
							// The count shown is count minus charges.
							final String str = ConsumableCatalog.names[itemIdx] + " x " + (item.consumable.count - item.consumable.charges);
							totalWidth = contentWidth + (2 + ResourceUtils.defaultFont.stringWidth(str));
							if (totalWidth > twidth) {
								g.setClip(x, y, twidth, this.m_itemH);
							}
							else {
								startX = x;
							}
							final int iconTick2 = startX + 2;
							ResourceUtils.drawImageTile(g, this.m_slotFrame, this.m_slotFrame.getWidth(), this.m_slotFrame.getHeight() / 4, item.type, iconTick2, y + (this.m_itemH - this.m_slotFrame.getHeight() / 4) / 2, 20);
							int iconTickNext2 = iconTick2 + (this.m_slotFrame.getWidth() + 2);
							if (craftItemIcon != null) {
								final int craftIconTick = iconTick2 + (this.m_slotFrame.getWidth() + 2);
								ResourceUtils.drawImageTile(g, craftItemIcon, craftItemIconW, craftItemIconH, craftItemIconSprite, craftIconTick, y + (this.m_itemH - craftItemIconH) / 2, 20);
								iconTickNext2 = craftIconTick + (craftItemIconW + 2);
							}
							g.setColor(16777215);
							g.drawString(str, iconTickNext2, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 20);
						}
					}
					else if (item.isCoin && item.amount > 0) {
						final String str = "\u94f6\u4e24\uff1a" + item.amount;
						totalWidth = 2 + this.m_slotFrame.getWidth() + (2 + ResourceUtils.defaultFont.stringWidth(str));
						if (totalWidth > twidth) {
							g.setClip(x, y, twidth, this.m_itemH);
						}
						else {
							startX = x;
						}
						final int iconTick2 = startX + 2;
						ResourceUtils.drawImageTile(g, this.m_slotFrame, this.m_slotFrame.getWidth(), this.m_slotFrame.getHeight() / 4, item.type, iconTick2, y + (this.m_itemH - this.m_slotFrame.getHeight() / 4) / 2, 20);
						int iconTickNext2 = iconTick2 + (this.m_slotFrame.getWidth() + 2);
						g.setColor(16777215);
						g.drawString(str, iconTickNext2, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 20);
					}
					// Every revealed entry gets the level-up animation along the bottom of its
					// cell.
					this.drawLevelUp(g, x, y + this.m_itemH - 10);
				}
				else {
					final String str = "\uff1f\uff1f\uff1f\uff1f";
					totalWidth = 2 + this.m_slotFrame.getWidth() + (2 + ResourceUtils.defaultFont.stringWidth(str));
					if (totalWidth > twidth) {
						g.setClip(x, y, twidth, this.m_itemH);
					}
					else {
						startX = x;
					}
					final int iconTick2 = startX + 2;
					ResourceUtils.drawImageTile(g, this.m_slotFrame, this.m_slotFrame.getWidth(), this.m_slotFrame.getHeight() / 4, 3, iconTick2, y + (this.m_itemH - this.m_slotFrame.getHeight() / 4) / 2, 20);
					int iconTickNext2 = iconTick2 + (this.m_slotFrame.getWidth() + 2);
					g.setColor(16777215);
					g.drawString(str, iconTickNext2, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 20);
				}
				// The clip is restored only when it was narrowed above, and the same totalWidth
				// test chooses both.
				if (totalWidth > twidth) {
					g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
				}
				if (GameConfig.debug) {
					g.setColor(255);
					g.drawRect(x, y, twidth, this.m_itemH);
				}
				if (selected) {
					this.updateTextScroll(totalWidth, (int)twidth);
				}
			}
			else if (this.attackListener) {
				int startX = x;
				if (selected) {
					GameMenuPanel.drawCorners(g, x, y, this.m_itemW, this.m_itemH);
					startX = x + this.m_textOffset;
				}
				int textColor = 12175062;
				short twidth = this.m_itemW;
				if (item.listener == null) {
					g.setColor(12175062);
					g.drawString("\u653b\u51fb", x + 12, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 20);
					return;
				}
				final String text = Skill.getName(item.listener.skillId);
				final short iconIdx = Skill.indexOf(item.listener.skillId);
				Image skillIcon = null;
				byte iconWidth = 0;
				byte iconHeight = 0;
				byte iconSprite = 0;
				int textX = x;
				if (Skill.targetKinds != null) {
					skillIcon = Equipment.getIcon(Skill.targetKinds[iconIdx][0]);
					iconWidth = Equipment.getIconOffset(Skill.targetKinds[iconIdx][0])[0];
					iconHeight = Equipment.getIconOffset(Skill.targetKinds[iconIdx][0])[1];
					if (Skill.targetKinds[iconIdx].length > 1) {
						iconSprite = (byte)(Skill.targetKinds[iconIdx][1] - 1);
					}
				}
				if (skillIcon != null) {
					ResourceUtils.drawImageTile(g, skillIcon, iconWidth, iconHeight, iconSprite, x + 2, y + (this.m_itemH - iconHeight) / 2, 20);
					textX = x + (10 + iconWidth);
				}
				final int textWidth = ResourceUtils.defaultFont.stringWidth(text);
				// Keeps 30 px at the right for the cost digits. With item width 120 and a 16 px
				// icon, textX is x + 26 and maxWidth is 120 - 26 - 30 = 64.
				final int maxWidth = (int)twidth + (x - textX - 30);
				int cost = 0;
				if (GameView.instance.gameScreen.battle != null) {
					// The cost is worked out only during a battle. Outside a battle it stays 0,
					// and 0 is still drawn.
					cost = Skill.calcAltPower(GameView.instance.gameScreen.battle.activeUnit, (short)item.listener.skillId, item.listener.level, (byte)1);
					// not enough points to use the skill: greyed out
					if (GameView.instance.gameScreen.battle.activeUnit.baseStats[5] < cost && !GameView.instance.gameScreen.script.scriptBattle) {
						textColor = 8947848;
					}
				}
				if (textWidth > maxWidth) {
					g.setClip(textX, y, maxWidth, this.m_itemH);
				}
				else {
					startX = x;
				}
				// Only the name moves by the scroll offset. The icon and cost stay in place.
				final int scrollStart = textX + (startX - x);
				g.setColor(textColor);
				g.drawString(text, scrollStart, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 20);
				if (textWidth > maxWidth) {
					g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
				}
				if (GameConfig.debug) {
					g.setColor(255);
					g.drawRect(textX, y, maxWidth, this.m_itemH);
				}
				if (selected) {
					this.updateTextScroll(textWidth, maxWidth);
				}
				if (Drawing.digitImage == null) {
					Drawing.loadGroup(1);
				}
				// The cost is drawn just past the text area, at its right edge plus 5.
				ResourceUtils.drawNumber(g, cost, scrollStart + maxWidth + 5, y + (this.m_itemH - Drawing.digitHeight) / 2, Drawing.digitImage, Drawing.digitWidth, Drawing.digitHeight, 20);
			}
			else if (this.skill) {
				int startX = x;
				if (Palette.m_markerImage == null) {
					Palette.m_markerImage = ResourceCache.createImage("/sys/pj19.png", 0);
				}
				int borderOffset = 2;
				if (GameView.instance.width == 320 && GameView.instance.height == 240) {
					borderOffset = 2;
				}
				else if (GameView.instance.width == 360 && GameView.instance.height == 360) {
					borderOffset = 3;
				}
				if (selected) {
					// The highlight is drawn one pixel outside the cell and narrowed by a border
					// offset that depends on screen size.
					GameMenuPanel.drawCorners(g, x - 1, y - 1, this.m_itemW - borderOffset, this.m_itemH + 2);
					startX = x + this.m_textOffset;
				}
				int textWidth = 2;
				int width2 = this.m_itemW;
				int textX = x;
				if (item.equip != null) {
					final short itemIdx;
					if ((itemIdx = Equipment.indexOfId(item.equip.itemId)) >= 0) {
						byte iconSprite = 0;
						if (Equipment.itemTags != null) {
							final Image skillIcon = Equipment.getIcon(Equipment.itemTags[itemIdx][0]);
							final byte iconWidth = Equipment.getIconOffset(Equipment.itemTags[itemIdx][0])[0];
							final byte iconHeight = Equipment.getIconOffset(Equipment.itemTags[itemIdx][0])[1];
							if (Equipment.itemTags[itemIdx].length > 1) {
								iconSprite = (byte)(Equipment.itemTags[itemIdx][1] - 1);
							}
							if (skillIcon != null) {
								g.drawImage(Palette.m_markerImage, x - (Palette.m_markerImage.getWidth() - iconWidth) / 2, y + this.m_itemH / 2 - Palette.m_markerImage.getHeight() / 2, 20);
								// Anchor 6 is Graphics.VCENTER | Graphics.LEFT, so the icon is
								// centred vertically on the middle of the cell.
								ResourceUtils.drawImageTile(g, skillIcon, iconWidth, iconHeight, iconSprite, x, y + this.m_itemH / 2, 6);
								textX = x + (iconWidth + 2 + 10);
							}
						}
						// The text width budget shrinks by the space taken by the icon.
						width2 += x - textX;
						// In subMode 4 no name is drawn. textWidth stays 2, so there is no
						// clipping and no scrolling.
						if (GameMenuPanel.subMode != 4) {
							final String str2 = Equipment.itemNames[itemIdx];
							textWidth = ResourceUtils.defaultFont.stringWidth(str2);
							if (GameView.instance.gameScreen != null && GameView.instance.gameScreen.tradeScreen != null && GameView.instance.gameScreen.tradeScreen.mode == 3) {
								if (Drawing.digitImage == null) {
									Drawing.loadGroup(1);
								}
								// Trade mode 3 keeps room for six digits and draws the item price
								// there.
								width2 -= Drawing.digitWidth * 6;
								ResourceUtils.drawNumber(g, item.equip.getPrice(), textX + width2 + 5, y + (this.m_itemH - Drawing.digitHeight) / 2, Drawing.digitImage, Drawing.digitWidth, Drawing.digitHeight, 20);
							}
							if (textWidth > width2) {
								g.setClip(textX, y, width2, this.m_itemH);
							}
							else {
								startX = x;
							}
							final int scrollStart = textX + (startX - x);
							if (GameView.instance.gameScreen != null && GameView.instance.gameScreen.tradeScreen != null && GameView.instance.gameScreen.tradeScreen.mode == 3) {
								g.setColor(12175062);
							}
							else {
								g.setColor(Equipment.tierColors[item.equip.tier - 1]);
							}
							if (GameView.instance.gameScreen != null && GameView.instance.gameScreen.tradeScreen != null && GameView.instance.gameScreen.tradeScreen.mode == 3) {
								g.setColor(16777215);
								g.drawString(str2, scrollStart, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 20);
							}
							else {
								// items the role cannot use are drawn grey
								boolean showNumber = true;
								if (GameMenuPanel.subMode == 4) {
									if (GameMenuPanel.roles != null && GameMenuPanel.roles[GameMenuPanel.roleIndex] != null && !item.equip.meetsRequirements(GameMenuPanel.roles[GameMenuPanel.roleIndex])) {
										showNumber = false;
									}
								}
								else if (GameMenuPanel.subMode == 10 && GameMenuPanel.roles != null && GameView.instance.gameScreen.menuView.selectedRoleIndices != null && GameMenuPanel.roles[GameView.instance.gameScreen.menuView.selectedRoleIndices[0]] != null && !item.equip.meetsRequirements(GameMenuPanel.roles[GameView.instance.gameScreen.menuView.selectedRoleIndices[0]])) {
									showNumber = false;
								}
								if (!showNumber) {
									g.setColor(8947848);
									g.drawString(str2, scrollStart, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 20);
								}
								else {
									ResourceUtils.drawOutlinedString(g, str2, scrollStart, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, Equipment.tierColors[item.equip.tier - 1], 0, 20);
								}
							}
						}
					}
				}
				if (textWidth > width2) {
					g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
				}
				if (GameConfig.debug) {
					g.setColor(255);
					g.drawRect(textX, y, width2, this.m_itemH);
				}
				if (selected) {
					this.updateTextScroll(textWidth, width2);
				}
			}
			else if (this.consumableTab) {
				int startX = x;
				if (selected) {
					GameMenuPanel.drawCorners(g, x, y, this.m_itemW + 2, this.m_itemH);
					startX = x + this.m_textOffset;
				}
				int textX = x;
				short twidth = this.m_itemW;
				if (item.consumable != null) {
					final short itemIdx;
					if ((itemIdx = ConsumableCatalog.indexOf(item.consumable.itemId)) >= 0) {
						Image skillIcon = null;
						byte iconWidth = 0;
						byte iconHeight = 0;
						byte iconSprite2 = 0;
						if (ConsumableCatalog.m_data != null) {
							skillIcon = Equipment.getIcon(ConsumableCatalog.m_data[itemIdx][0]);
							iconWidth = Equipment.getIconOffset(ConsumableCatalog.m_data[itemIdx][0])[0];
							iconHeight = Equipment.getIconOffset(ConsumableCatalog.m_data[itemIdx][0])[1];
							if (ConsumableCatalog.m_data[itemIdx].length > 1) {
								iconSprite2 = (byte)(ConsumableCatalog.m_data[itemIdx][1] - 1);
							}
						}
						if (skillIcon != null) {
							ResourceUtils.drawImageTile(g, skillIcon, iconWidth, iconHeight, iconSprite2, x + 2, y + (this.m_itemH - iconHeight) / 2, 20);
							textX = x + (iconWidth + 2 + 10);
						}
						// In GemInlayScreen mode 3 only the icon is drawn.
						if (GemInlayScreen.mode != 3) {
							final String text = ConsumableCatalog.names[itemIdx];
							final int textWidth = 2 + ResourceUtils.defaultFont.stringWidth(text);
							int maxWidth;
							// Trade mode 1 keeps six digit widths for the price. Otherwise 50 px
							// are kept, which the count string uses when type is 1.
							if (GameView.instance.gameScreen.tradeScreen != null && GameView.instance.gameScreen.tradeScreen.mode == 1) {
								if (Drawing.digitImage == null) {
									Drawing.loadGroup(1);
								}
								maxWidth = (int)twidth + (x - textX - Drawing.digitWidth * 6);
								ResourceUtils.drawNumber(g, ConsumableCatalog.getPrice(item.consumable.itemId), textX + maxWidth + 5, y + (this.m_itemH - Drawing.digitHeight) / 2, Drawing.digitImage, Drawing.digitWidth, Drawing.digitHeight, 20);
							}
							else {
								maxWidth = (int)twidth + (x - textX - 50);
							}
							if (this.type == 1) {
								final String countStr = " x " + (item.consumable.count - item.consumable.charges);
								g.setColor(16777215);
								g.drawString(countStr, textX + maxWidth + 5, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 20);
							}
							if (textWidth > maxWidth) {
								g.setClip(textX, y, maxWidth, this.m_itemH);
							}
							else {
								startX = x;
							}
							final int scrollStart = textX + (startX - x);
							g.setColor(16777215);
							g.drawString(text, scrollStart, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 20);
							if (textWidth > maxWidth) {
								g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
							}
							if (GameConfig.debug) {
								g.setColor(255);
								g.drawRect(textX, y, maxWidth, this.m_itemH);
							}
							if (selected) {
								this.updateTextScroll(textWidth, maxWidth);
							}
						}
					}
				}
			}
			else if (this.equipListener) {
				int startX = x;
				if (selected) {
					GameMenuPanel.drawCorners(g, x, y, this.m_itemW, this.m_itemH);
					startX = x + this.m_textOffset;
				}
				short twidth = this.m_itemW;
				if (item.listener != null) {
					final String name = Skill.getName(item.listener.skillId);
					final short iconIdx = Skill.indexOf(item.listener.skillId);
					Image skillIcon = null;
					byte iconWidth = 0;
					byte iconHeight = 0;
					byte iconSprite = 0;
					int textX = x;
					if (Skill.targetKinds != null) {
						skillIcon = Equipment.getIcon(Skill.targetKinds[iconIdx][0]);
						iconWidth = Equipment.getIconOffset(Skill.targetKinds[iconIdx][0])[0];
						iconHeight = Equipment.getIconOffset(Skill.targetKinds[iconIdx][0])[1];
						if (Skill.targetKinds[iconIdx].length > 1) {
							iconSprite = (byte)(Skill.targetKinds[iconIdx][1] - 1);
						}
					}
					if (skillIcon != null) {
						ResourceUtils.drawImageTile(g, skillIcon, iconWidth, iconHeight, iconSprite, x + 2, y + (this.m_itemH - iconHeight) / 2, 20);
						textX = x + (5 + iconWidth);
					}
					final int textWidth = ResourceUtils.defaultFont.stringWidth(name);
					// Keeps 30 px for the cost digits, which the number is drawn into after the
					// name.
					final int maxWidth = (int)twidth + (x - textX - 30);
					if (textWidth > maxWidth) {
						g.setClip(textX, y, maxWidth, this.m_itemH);
					}
					else {
						startX = x;
					}
					if (item.listener.level > 0) {
						g.setColor(16777215);
					}
					else {
						g.setColor(6642780);
					}
					g.drawString(name, textX + (startX - x), y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 20);
					if (Drawing.digitImage == null) {
						Drawing.loadGroup(1);
					}
					ResourceUtils.drawNumber(g, Skill.calcAltPower(GameMenuPanel.roles[GameMenuPanel.roleIndex], (short)item.listener.skillId, item.listener.level, (byte)1), textX + maxWidth + 5, y + (this.m_itemH - Drawing.digitHeight) / 2, Drawing.digitImage, Drawing.digitWidth, Drawing.digitHeight, 20);
					if (textWidth > maxWidth) {
						g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
					}
					if (GameConfig.debug) {
						g.setColor(255);
						g.drawRect(textX, y, maxWidth, this.m_itemH);
					}
					if (selected) {
						this.updateTextScroll(textWidth, maxWidth);
					}
				}
			}
			else if (this.menuMode) {
				if (selected) {
					GameMenuPanel.drawCorners(g, x, y, this.m_itemW, this.m_itemH);
				}
				String format = item.name;
				if (this.type == 1) {
					format = item.name + " x " + item.amount;
				}
				final int textX = x + (this.m_itemW - (item.m_tx + 2 + ResourceUtils.defaultFont.stringWidth(format))) / 2;
				if (item.icon != null) {
					ResourceUtils.drawImageTile(g, item.icon, item.m_tx, item.m_ty, item.frame, textX, y + (this.m_itemH - item.m_ty) / 2, 20);
				}
				final int textX2 = textX + (item.m_tx + 2);
				g.setColor(item.color);
				// highlighted shop entries
				if (item.name.equals("\u8d2d\u4e70\u94f6\u4e24") || item.name.equals("\u8d85\u503c\u670d\u52a1") || item.name.equals("\u968f\u8eab\u5546\u5e97") || item.name.equals("\u793c\u5305\u5956\u52b1") || item.name.equals("\u85cf\u7ecf\u9601")) {
					ResourceUtils.drawOutlinedString(g, format, textX2, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 16711680, 16777215, 20);
				}
				else {
					ResourceUtils.drawOutlinedString(g, format, textX2, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 1184274, 12369084, 20);
				}
			}
			else {
				if (Palette.socketEmptyImage == null) {
					Palette.socketEmptyImage = ResourceCache.loadImage("/sys/pj19.png", 0);
				}
				int startX = x;
				if (selected) {
					GameMenuPanel.drawCorners(g, x, y, this.m_itemW, this.m_itemH);
					startX = x + this.m_textOffset;
				}
				int textX = 2;
				if (item.icon != null) {
					textX += item.m_tx + 2;
				}
				String text = item.name;
				if (this.type == 1) {
					text = item.name + " x " + item.amount;
				}
				final int textWidth = textX + ResourceUtils.defaultFont.stringWidth(text);
				short twidth = this.m_itemW;
				if (textWidth > (int)twidth) {
					g.setClip(x, y, twidth, this.m_itemH);
				}
				else {
					startX = x;
				}
				int textX3 = startX;
				int textX2 = startX + 2;
				// subMode 12 leaves out the frame and the icon. subMode 23 leaves out only the
				// frame.
				if (GameMenuPanel.subMode != 12) {
					if (GameMenuPanel.subMode != 23) {
						// Anchor 6 puts the frame's left edge at textX2 with its centre on the
						// middle line of the cell.
						g.drawImage(Palette.socketEmptyImage, textX2, y + this.m_itemH / 2 - 1, 6);
					}
					if (item.icon != null) {
						// Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, which places the icon
						// at the centre of the frame image.
						ResourceUtils.drawImageTile(g, item.icon, item.m_tx, item.m_ty, item.frame, textX2 + Palette.socketEmptyImage.getWidth() / 2, y + this.m_itemH / 2 - 1, 3);
					}
					textX3 = textX2 + (Palette.socketEmptyImage.getWidth() + 2);
				}
				g.setColor(12175062);
				g.drawString(text, textX3, y + (this.m_itemH - ResourceUtils.fontHeight) / 2, 20);
				if (textWidth > (int)twidth) {
					g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
				}
				if (GameConfig.debug) {
					g.setColor(255);
					g.drawRect(x, y, twidth, this.m_itemH);
				}
				if (selected) {
					this.updateTextScroll(textWidth, (int)twidth);
				}
			}
		
	}
	
	// scrolls text that is wider than its slot, pausing before each step back to the start
	private void updateTextScroll(final int textWidth, final int itemMaxWidth) {
			// Called once for each paint of the selected entry, so scrolling speed follows the
			// frame rate. Worked example with text 80 and space 60: after 8 waiting calls the
			// offset falls by 1 per call until it reaches -20, where 80 - 20 fits in 60 and the
			// pause resets. After 8 more calls the offset jumps back to 0 and the cycle starts
			// again.
			this.m_textPauseMax = 8;
			if (this.m_textOffset + textWidth > itemMaxWidth) {
				if (this.m_textPause < this.m_textPauseMax) {
					++this.m_textPause;
				}
				else {
					--this.m_textOffset;
					if (this.m_textOffset + textWidth <= itemMaxWidth) {
						this.m_textPause = 0;
					}
				}
			}
			else if (this.m_textPause < this.m_textPauseMax) {
				++this.m_textPause;
			}
			else if (this.m_textOffset < 0) {
				this.m_textOffset = 0;
				this.m_textPause = 0;
			}
		}
	
	// staggered level-up animation drawn along the item
	private void drawLevelUp(final Graphics graphics, final int x, final int y) {
			// All five sprites load the same sheet once. After that the palette keeps them for its
			// whole life.
			if (this.m_sprites == null) {
				this.m_sprites = new Sprite2[5];
				for (int i = 0; i < this.m_sprites.length; ++i) {
					this.m_sprites[i] = new Sprite2();
					this.m_sprites[i].loadSheetWithPath("/sys/levelup01.av", "/pub/pics", 0);
				}
			}
			for (int i = 0; this.m_sprites != null && i < this.m_sprites.length; ++i) {
				boolean drawCurrentFrame = true;
				// A sprite still at frame 0 waits until the sprite before it reaches frame 3 or
				// later. The skipped sprite does not advance, so each one starts three frames
				// after the previous one.
				if (i - 1 >= 0 && this.m_sprites[i].getFrame() == 0 && this.m_sprites[i - 1].getFrame() - this.m_sprites[i].getFrame() < 3) {
					drawCurrentFrame = false;
				}
				if (drawCurrentFrame) {
					// Copies are drawn 40 px apart, starting at the cell's left edge.
					this.m_sprites[i].paintAt(graphics, x + i * 40, y);
					// Reaching the last frame of the current sequence stops the sprite from
					// playing.
					if (this.m_sprites[i].getFrame() == this.m_sprites[i].getFrameCountFor(this.m_sprites[i].getSequence()) - 1) {
						this.m_sprites[i].playing = false;
					}
					// Frames advance only on every third tick of the shared frame counter, which
					// slows the animation to a third of the paint rate.
					if (GameView.instance.frameCounter % 3 == 0) {
						this.m_sprites[i].nextFrame(false);
					}
				}
			}
		}
}
