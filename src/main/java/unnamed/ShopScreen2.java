/*
 * Runs a shop screen in four modes: mode 1 buys consumables and mode 3 buys equipment from rows of
 * /data/shop.txt picked by itemId, while mode 2 sells consumables from GameData.items and mode 4
 * sells equipment from GameData.equipBags. loadResources must run before paint or handleKey,
 * because it loads the images and builds itemList through refreshList. Tab 0 browses the list with
 * a scrolling detail panel, and tab 1 picks a quantity and shows the total price. handleKey
 * switches tabs and applies each sale or purchase to GameData. On exit it clears the static shop
 * tables and hands control back through subState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen2 {
  /**
   * Decides what the list holds and whether confirming buys or sells; refreshList, paint and
   * handleKey branch only on values 1 to 4, so any other value leaves the cleared list empty.
   */
  byte mode;

  /**
   * Copied into gameScreen.subState when the shop is left; a value of 0 also makes that exit
   * update sprites, finish loading and advance the script.
   */
  byte state;

  /**
   * 0 while browsing the list and 1 while the quantity panel is open; both paint and handleKey
   * switch on it.
   */
  private byte tab;

  /**
   * Compared by findItemIndex with the first number of each shop.txt row to choose the stock on
   * offer; a value of 0 or less matches no row.
   */
  byte itemId;

  /**
   * Count for the pending trade; it never drops below 1 and is reset to 1 after each sale, each
   * purchase and each cancel of the quantity panel.
   */
  private short quantity = 1;

  private Image bgImage;

  private Image panelImage;

  private Image coinIcon;

  private Image buttonImage;

  private Image leftArrowImage;

  private Image rightArrowImage;

  private Palette itemList;

  // 当前物品详情信息
  private RichText infoPanel;

  /**
   * Rows from the item: section of /data/shop.txt: row[0] holds numbers whose first is the shop
   * id, and row[1] holds the consumable ids on sale. Being static, the table is shared by every
   * instance until the exit key sets it to null.
   */
  private static short[][][] shopItems;
  /**
   * Same layout as shopItems but filled from the equip: section, with row[1] listing equipment
   * ids.
   */
  private static short[][][] equipItems;

  /**
   * Images load only while panelImage or bgImage is null, so reopening the shop reuses them, but
   * the list is rebuilt on every call so it reflects the current bags and itemId.
   */
  public final void loadResources() {
    if (this.panelImage == null || this.bgImage == null) {
      this.bgImage = ResourceCache.loadImage("/sys/pj31.png", 0);
      this.panelImage = ResourceCache.loadImage("/sys/pj39.png", 0);
      this.coinIcon = ResourceCache.loadImage("/sys/pj29.png", 0);
      this.buttonImage = ResourceCache.loadImage("/sys/pj17.png", 0);
      this.leftArrowImage = ResourceCache.loadImage("/sys/pj13.png", 0);
      this.rightArrowImage = ResourceCache.loadImage("/sys/pj14.png", 0);

      Drawing.loadGroup(2);
    }

    this.refreshList();
    GameMenuPanel.messageBox = null;
  }

  /**
   * Linear search for the row whose first number equals itemId, in shopItems for mode 1 and in
   * equipItems for mode 3; e.g. itemId 3 with rows starting 1, 3, 7 returns 1. Any other mode, an
   * itemId of 0 or less, or a null table yields -1.
   */
  private short findItemIndex(final int itemId) {
    short notFound = -1;
      if(this.mode == 1) {
          for (int idx = 0; itemId > 0 && shopItems != null && idx < shopItems.length; idx++) {
              if (shopItems[idx][0][0] == itemId)
                  return (short)idx;
          }
          return notFound;
      }
      if(this.mode == 3) {
          for (int idx = 0; itemId > 0 && equipItems != null && idx < equipItems.length; idx++) {
              if (equipItems[idx][0][0] == itemId)
                  return (short) idx;
          }
          return notFound;
      }
      return notFound;
  }

    private static void loadItemData() {
        // Both tables are parsed again from a single read of shop.txt whenever either one is null,
        // which is the state after leaving a shop. Each tab-separated row gives two
        // comma-separated number lists, and a section that yields null leaves its table unchanged.
        if(shopItems == null || equipItems == null){
            String txtData;
            String[][] rows;

            if((rows = ResourceUtils.getStringTableWithSeparator(txtData = ResourceUtils.readTextResource("/data/shop.txt"), "item:", "end", null, "\t")) != null){
                shopItems = new short[rows.length][2][];
                for(int row = 0; row < rows.length; ++row) {
                    shopItems[row] = new short[2][];
                    shopItems[row][0] = ResourceUtils.splitToShorts(rows[row][0], ",");
                    shopItems[row][1] = ResourceUtils.splitToShorts(rows[row][1], ",");
                }
            }

            String[][] equipRows;
            // Reuses txtData from the item: parse, so the file is read only once.
            if((equipRows = ResourceUtils.getStringTableWithSeparator(txtData, "equip:", "end", null, "\t")) != null){
                equipItems = new short[equipRows.length][2][];
                for(int row = 0; row < equipRows.length; ++row) {
                    equipItems[row] = new short[2][];
                    equipItems[row][0] = ResourceUtils.splitToShorts(equipRows[row][0], ",");
                    equipItems[row][1] = ResourceUtils.splitToShorts(equipRows[row][1], ",");
                }
            }
        }
    }

  // 刷新物品列表
  private void refreshList() {
    // An existing Palette is cleared and reused rather than replaced, and the cursor check at the
    // end then clamps whatever selectedIndex it still holds.
    try {
      if (this.itemList == null) {
        this.itemList = new Palette();
      } else {
        this.itemList.clear();
      }

      // 根据不同商店模式设置列表布局
      if (this.mode == 1 || this.mode == 3 || this.mode == 4) {
        this.itemList.type = 0;
      } else if (this.mode == 2) {
        this.itemList.type = 1;
      }

      // 出售装备时从装备背包数组填充列表
      if (this.mode == 4) {
        // Adds each slot of each equipment bag in bag order; null bags are skipped by the inner
        // loop condition.
        for (int bag = 0; GameData.equipBags != null && bag < GameData.equipBags.length; ++bag) {
          for (int slot = 0; GameData.equipBags[bag] != null && slot < GameData.equipBags[bag].length; ++slot) {
            this.itemList.add(GameData.equipBags[bag][slot]);
          }
        }
      } else if (this.mode == 3) {
        // 购买装备模式：从商店配置加载可购买装备列表
        Equipment.loadData();
        loadItemData();
        short shopIndex;
        short[] ids;
        // If no row matches the shop id, or that row's id list is null, the equipment list stays
        // empty.
        if ((shopIndex = this.findItemIndex(this.itemId)) >= 0 && (ids = equipItems[shopIndex][1]) != null) {
            for (short i = 0; i < ids.length; i++) {
                // Each offered piece is a new Equipment built from its id with 0 as the second
                // argument, not an item taken from the player's bags.
                Equipment equip = new Equipment(ids[i], 0);
                this.itemList.add(equip);
            }
        }
      } else if (this.mode == 1) {
          ConsumableCatalog.loadItemData();
          loadItemData();
          short shopIndex;
          short[] ids;
          // Same lookup as mode 3 but in shopItems, adding one new ConsumableCatalog per listed
          // id.
          if ((shopIndex = findItemIndex(itemId)) >= 0 && (ids = shopItems[shopIndex][1]) != null) {
              for (short i = 0; i < ids.length; i++) {
                  ConsumableCatalog bag = new ConsumableCatalog(ids[i]);
                  itemList.addConsumable(bag);
              }
          }
      } else if (this.mode == 2) {
          // 从包裹中的道具填充列表
          for (int i = 0; GameData.items != null && i < GameData.items.length; i++) {
            short itemIndex;
            short sellPrice;
            // Only consumables found in the catalog and with a sell price above 0 are offered for
            // sale.
            if ((itemIndex = ConsumableCatalog.indexOf(GameData.items[i].itemId)) >= 0
                && (sellPrice = GameData.items[i].getSellPrice()) > 0) {
              itemList.addConsumable(GameData.items[i]);
            }
          }
      }

      // 确保列表游标有效
      if (this.itemList.size() > 0) {
        // A non-negative cursor past the end is pulled back to the last entry, e.g. selectedIndex
        // 5 in a list of 3 becomes 2; a negative cursor becomes 0, and an empty list leaves the
        // cursor as it is.
        if (this.itemList.selectedIndex >= 0) {
          if (this.itemList.selectedIndex >= this.itemList.size()) {
            this.itemList.selectedIndex = (short) (this.itemList.size() - 1);
          }

          return;
        }

        this.itemList.selectedIndex = 0;
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public final void paint(final Graphics g) {
    // While the game screen has a pending action the shop draws nothing itself and only delegates
    // to unusedView when one exists.
    if (!GameView.instance.gameScreen.pendingAction) {
      GameMenuPanel.blinkFlag = 0;
      // blinkFlag is 3 on frames whose counter is divisible by frameDivisor and 0 on all others.
      if (GameView.instance.frameCounter % GameMenuPanel.frameDivisor == 0) {
        GameMenuPanel.blinkFlag = 3;
      }

      try {
        // Modes 1 and 2 draw on bgImage, and every other mode draws on panelImage.
        if (this.mode != 1 && this.mode != 2) {
            GameMenuPanel.drawBackground(g, this.panelImage, 0);
        } else {
            GameMenuPanel.drawBackground(g, this.bgImage, 0);
        }

        // The list box spans the width minus a 14 px margin on each side, so a 240 px wide screen
        // gives 212; its height is 132 by default, 152 on 360x360 and 86 on 320x240.
        int listWidth = GameView.instance.width - 28;
        int listHeight = 132;
        if (GameView.instance.width == 360 && GameView.instance.height == 360) {
          listHeight = 152;
        } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
          listHeight = 86;
        }
        GameMenuPanel.drawPanel(g, 14, 31, listWidth, listHeight, 1);

        if (this.itemList != null) {
          // The list area starts 15 px below the box top (46 against 31), so it gets listHeight -
          // 15. On 360x360 or 320x240 the first setSize argument becomes half the width minus 20,
          // e.g. (360 - 28) / 2 - 20 = 146.
          int areaHeight = listHeight - 15;
          int columnX = listWidth;
          if (GameView.instance.width == 360 && GameView.instance.height == 360) {
            listHeight = 152;
            columnX = listWidth / 2 - 20;
          } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
            listHeight = 86;
            columnX = listWidth / 2 - 20;
          }
          this.itemList.setSize(columnX, ResourceUtils.fontHeight + 2);
          this.itemList.setBounds(14, 46, listWidth + 4, areaHeight + 2);
          this.itemList.paint(g);
        }

        // The money row sits 16 px below the list box and anchor 6 (VCENTER|LEFT) centres it
        // vertically there; with listHeight 132 that is y = 179.
        g.drawImage(this.coinIcon, 14, listHeight + 31 + 16, 6);
        ResourceUtils.drawNumber(g, GameData.money, 14 + this.coinIcon.getWidth() + 8, listHeight + 31 + 16, Drawing.digitImage, Drawing.digitWidth, Drawing.digitHeight, 6);

        // The detail box starts 32 px below the list box and reaches down to bottomMargin plus 12
        // px; with listHeight 132 it starts at y = 195.
        int infoY = listHeight + 31 + 32;
        int infoWidth = GameView.instance.width - 28;
        int infoHeight = GameView.instance.height - infoY - GameMenuPanel.bottomMargin - 12;
        GameMenuPanel.drawPanel(g, 14, infoY, infoWidth, infoHeight - 3, 1);
        if (this.tab == 1) {
            // The quantity frame defaults to y 54 and height 188, uses height 190 on 360x360, and
            // uses y 48, height 143 and no line gap on 320x240.
            int panelY = 54;
            int panelWidth = GameView.instance.width - 50;
            int panelHeight = 188;
            int gap = 5;
            if (GameView.instance.width == 360 && GameView.instance.height == 360) {
              panelHeight = 190;
            } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
              panelY = 48; panelHeight = 143; gap = 0;
            }

            GameMenuPanel.drawFrame(g, 25, panelY, panelWidth, panelHeight, 2, 1);
            // The arrows hang from the frame's bottom corners (36 is BOTTOM|LEFT, 40 is
            // BOTTOM|RIGHT), so the touch rectangles subtract the image height to find the top
            // edge and store it as x, y, width, height.
            g.drawImage(this.leftArrowImage, 30, panelY + panelHeight - 5, 36);
            g.drawImage(this.rightArrowImage, panelWidth + 25 - 5, panelY + panelHeight - 5, 40);
            if (GameConfig.touchScreen) {
                Drawing.leftArrowBounds = new int[]{30, panelY + panelHeight - 5 - this.leftArrowImage.getHeight(), this.leftArrowImage.getWidth(),
                this.leftArrowImage.getHeight()};
                Drawing.rightArrowBounds = new int[]{panelWidth + 25 - 5 - this.rightArrowImage.getWidth(),
                panelY + panelHeight - 5 - this.rightArrowImage.getHeight(), this.rightArrowImage.getWidth(), this.rightArrowImage.getHeight()};
            }

            // 12175062 is 0xB9C6D6, the same colour as the text tags on this screen.
            g.setColor(12175062);
            // A current equipment is titled by name first; otherwise the current consumable's
            // catalog name is drawn, and nothing is drawn if neither resolves.
            if (this.itemList.getCurrentEquip() != null) {
                short nameIndex;
                if ((nameIndex = Equipment.indexOfId(this.itemList.getCurrentEquip().itemId)) >= 0) {
                    g.drawString(Equipment.itemNames[nameIndex], GameView.instance.width >> 1, panelY + 16, 17);
                }
            } else {
                short nameIndex;
                if(this.itemList.getCurrentItem() != null && (nameIndex = ConsumableCatalog.indexOf(this.itemList.getCurrentItem().itemId)) >= 0){
                    g.drawString(ConsumableCatalog.names[nameIndex], GameView.instance.width >> 1, panelY + 16, 17);
                }
            }

            String quantityLabel = "购买数量";
            if(this.mode == 2 || this.mode == 4) {
                quantityLabel = "卖出数量";
            }

            g.drawString(quantityLabel, GameView.instance.width >> 1, panelY + 16 + ResourceUtils.fontHeight + gap, 17);
            // The arrow's centre and width come from the width of the buying label in every mode,
            // including the sell modes.
            Drawing.drawArrow(g, (GameView.instance.width >> 1) - ResourceUtils.defaultFont.stringWidth("购买数量") / 2 - this.buttonImage.getWidth() / 2,
                    panelY + 16 + (ResourceUtils.fontHeight << 1) + gap + this.buttonImage.getHeight() / 2, ResourceUtils.defaultFont.stringWidth("购买数量") + this.buttonImage.getWidth());
            ResourceUtils.drawNumber(g, this.quantity, GameView.instance.width >> 1, panelY + 16 + (ResourceUtils.fontHeight << 1) + gap + this.buttonImage.getHeight() / 2, Drawing.digitImage,
                    Drawing.digitWidth, Drawing.digitHeight, 3);

            // The total uses the same figure that confirming charges or pays: getPower() for
            // equipment sales, getPrice() for equipment purchases, the catalog price for
            // consumable purchases and getSellPrice() for consumable sales, each times quantity;
            // e.g. a price of 25 and quantity 3 give 75.
            int totalPrice = 0;
            if(this.mode == 4 && this.itemList.getCurrentEquip() != null){
                totalPrice = this.itemList.getCurrentEquip().getPower() * this.quantity;
            } else if(this.mode == 3 && this.itemList.getCurrentEquip() != null){
                totalPrice = this.itemList.getCurrentEquip().getPrice() * this.quantity;
            } else if(this.mode == 1 && this.itemList.getCurrentItem() != null){
                totalPrice = ConsumableCatalog.getPrice(this.itemList.getCurrentItem().itemId) * this.quantity;
            } else if(this.mode == 2 && this.itemList.getCurrentItem() != null){
                totalPrice = this.itemList.getCurrentItem().getSellPrice() * this.quantity;
            }

            int labelX = (GameView.instance.width >> 1) - ResourceUtils.defaultFont.stringWidth("购买数量") / 2;
            // Labels are right-aligned at labelX (anchor 40 is BOTTOM|RIGHT), and the values are
            // left-aligned 13 px to their right (anchor 36 is BOTTOM|LEFT).
            int labelY = panelY + 16 + ResourceUtils.fontHeight * 3 + this.buttonImage.getHeight() + (gap << 1);
            g.drawString("总价", labelX, labelY, 40);
            g.drawString("银两", labelX, labelY + ResourceUtils.fontHeight + gap, 40);
            g.setColor(16769623);
            g.drawString(totalPrice + "", labelX + 13, labelY, 36);
            g.drawString(GameData.money + "", labelX + 13, labelY + ResourceUtils.fontHeight + gap, 36);
        } else {
          Drawing.drawTopBar(g, 0);
          // Detail text is built only when infoPanel is null; handleKey and purchase reset it to
          // null so the next paint rebuilds it for the new selection.
          if (this.infoPanel == null) {
            this.infoPanel = new RichText();
            this.infoPanel.setOrigin(14, infoY + 3);
            this.infoPanel.setSize(infoWidth, infoHeight - 6);
            if (this.mode == 1 && this.itemList.getCurrentItem() != null) {
                short itemIndex;
              if ((itemIndex = ConsumableCatalog.indexOf(this.itemList.getCurrentItem().itemId)) >= 0) {
                this.infoPanel.addText("<0xb9c6d6>" + ConsumableCatalog.itemDescriptions[itemIndex] + "</>", null, 0);

                // 显示当前拥有该物品数量
                short count = ConsumableCatalog.countItem(this.itemList.getCurrentItem().itemId);
                // Only the buying modes 1 and 3 append how many of the item the player already
                // holds; the sale modes show just the description.
                this.infoPanel.addText("<0xb9c6d6>（当前包裹中有 " + count + " 个）</>", null, 0);
              }
            } else if (this.mode == 2 && this.itemList.getCurrentItem() != null) {
                short itemIndex;
              if ((itemIndex = ConsumableCatalog.indexOf(this.itemList.getCurrentItem().itemId)) >= 0) {
                this.infoPanel.addText("<0xb9c6d6>" + ConsumableCatalog.itemDescriptions[itemIndex] + "</>", null, 0);
              }
            } else if(this.mode == 3 && this.itemList.getCurrentEquip() != null){
                this.itemList.getCurrentEquip().describe(this.infoPanel, 0);
                short count = (short)GameData.countEquips(this.itemList.getCurrentEquip().itemId);
                this.infoPanel.addText("<0xb9c6d6>（当前包裹中有 " + count + " 个）</>", null, 0);
            } else if(this.mode == 4 && this.itemList.getCurrentEquip() != null){
                this.itemList.getCurrentEquip().describe(this.infoPanel, 0);
            }

            // computePages runs once, after all the text is added and before paintScrolling needs
            // it.
            this.infoPanel.computePages();
          }

          this.infoPanel.paintScrolling(g, 0, 2);
        }

        StringBuffer hint = new StringBuffer();
        if (this.tab == 0) {
            hint.append("<0xb9c6d6>上下左右或2、4、6、8键选物品</>");
        } else if (this.tab == 1) {
            hint.append("<0xb9c6d6>左右或4、6键选数量</>");
        }

        // Touch screens get a tap hint. The listed device models get a hint naming the right soft
        // key for confirm and the left for back, and all other models get the reverse.
        if(GameConfig.touchScreen){
            hint.append("<0xb9c6d6>，点击“确定”确认</>");
        } else if (!GameConfig.deviceModel.equals("E2") &&
            !GameConfig.deviceModel.equals("E398") &&
            !GameConfig.deviceModel.equals("L7") &&
            !GameConfig.deviceModel.equals("L6") &&
            !GameConfig.deviceModel.equals("K1") &&
            !GameConfig.deviceModel.equals("V8") &&
            !GameConfig.deviceModel.equals("V600")) {
            hint.append("<0xb9c6d6>，按左软键确认，右软键返回</>");
        } else {
            hint.append("<0xb9c6d6>，按右软键确认，左软键返回</>");
        }

        GameMenuPanel.drawHint(g, hint.toString(), 0, 0, 0, 0, false);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (GameView.instance.gameScreen.unusedView != null) {
      GameView.instance.gameScreen.unusedView.render(g);
    }
  }

  public final void handleKey(final int key) {
    try {
      // During a pending action keys go only to unusedView, and they are dropped when it is null.
      if (GameView.instance.gameScreen.pendingAction) {
        if (GameView.instance.gameScreen.unusedView == null) {
          return;
        }

        GameView.instance.gameScreen.unusedView.handleKey(key);
      } else {
        Drawing.reset();

          if (this.tab == 0) {
            // softLeftCode or key 8 opens the quantity panel, but only when the list has at least
            // one entry.
            if (key == KeyMap.softLeftCode || key == 8) {
              if (this.itemList.size() <= 0) {
                return;
              }

              GameMenuPanel.messageBox = null;
              this.tab = 1;
            } else {
              // Leaving the shop also drops the static shop tables so the next shop reloads them
              // from /data/shop.txt; state 0 additionally returns to the map and advances the script
              // before subState is set.
              if (key == KeyMap.softRightCode) {
                GameView.instance.gameScreen.tradeScreen = null;
                shopItems = null;
                equipItems = null;
                Drawing.cachedImage = null;
                if (this.state == 0) {
                  GameView.instance.gameScreen.updateSpriteStates();
                  GameView.instance.gameScreen.finishLoading();
                  GameView.instance.gameScreen.script.advanceScript(0);
                }

                GameView.instance.gameScreen.subState = this.state;
                // With noCache set, leaving also clears menu images, purges the resource cache and
                // drops the records of found and missing resources.
                if(GameConfig.noCache) {
                  GameMenuPanel.clearImages();
                  ResourceCache.purge(0);
                  ResourceUtils.missingResources = null;
                  ResourceUtils.foundResources = null;
                }

                return;
              }

              // Any other key moves the list cursor and drops the detail text so that paint
              // rebuilds it.
              this.itemList.handleKey(key, true);
              this.infoPanel = null;
            }
          } else if (this.tab == 1) {
            if (key == KeyMap.softLeftCode || key == 8) {
              if (this.mode != 1 && this.mode != 3) {
                if (this.mode == 4 || this.mode == 2) {
                  int totalPrice = 0;
                  if (this.mode == 4) {
                    totalPrice = this.itemList.getCurrentEquip().getPower() * this.quantity;
                    short equipIndex;
                    if ((equipIndex = Equipment.indexOfId(this.itemList.getCurrentEquip().itemId)) >= 0) {
                      // The bag index is the equipment's kind minus 1, so kind 1 maps to
                      // equipBags[0]; removeEquip returns the new array, which is stored back into
                      // that bag.
                      GameData.equipBags[Equipment.itemKinds[equipIndex] - 1] = GameData.removeEquip(GameData.equipBags[Equipment.itemKinds[equipIndex] - 1], this.itemList.getCurrentEquip());
                    }
                  } else if(this.mode == 2){
                    totalPrice = this.itemList.getCurrentItem().getSellPrice() * this.quantity;
                    ConsumableCatalog.removeItem(this.itemList.getCurrentItem().itemId, this.quantity);
                  }

                  // refreshList runs after the change so the list is rebuilt from the updated bags
                  // and the cursor is clamped.
                  GameData.addMoney(totalPrice);
                  this.quantity = 1;
                  GameView.instance.showText("已卖出", true);
                  this.refreshList();
                }
              } else {
                // A money shortfall opens a dialog and keeps tab 1 open; money is checked first,
                // then bag space.
                if (!this.hasEnoughMoney(this.quantity)) {
                    GameView.instance.showDialog("银两不够，是否便捷购买银两？", (byte)1, 2);
                    return;
                }
                if(this.mode == 1){
                  // Consumables are refused once countUsable reaches rateScale, whatever the
                  // quantity. Equipment is refused when used slots plus quantity exceed rateBase,
                  // e.g. rateBase 40, 38 used and quantity 3 reports 2 slots left.
                  if (ConsumableCatalog.countUsable() >= GameData.rateScale) {
                    GameView.instance.showDialog("包裹中道具格子已满，无法购买，请及时清理", (byte)0, 0);
                    return;
                  }
                } else if(this.mode == 3 && (GameData.countEquipSlots() + this.quantity > GameData.rateBase)){
                  StringBuffer message = new StringBuffer();
                  message.append("包裹中装备格子");

                  if (GameData.rateBase - GameData.countEquipSlots() > 0) {
                    message.append("剩").append(GameData.rateBase - GameData.countEquipSlots()).append("格");
                  } else {
                    message.append("已满");
                  }

                  message.append("，无法购买").append(this.quantity).append("件装备，请及时清理");
                  GameView.instance.showDialog(message.toString(), (byte)0, 0);
                  return;
                }

                this.purchase();
              }

              // After a sale or purchase the screen returns to the list with the detail text
              // cleared.
              this.tab = 0;
              this.infoPanel = null;
              GameMenuPanel.messageBox = null;
            } else {
              if (key == KeyMap.softRightCode) {
                this.tab = 0;
                this.quantity = 1;

                GameMenuPanel.messageBox = null;
                return;
              }

              // Key 2 lowers the quantity but never below 1, key 5 raises it, and any other key
              // does nothing on this tab.
              if (key == 2) {
                if (this.quantity <= 1) {
                  return;
                }

                --this.quantity;
              } else {
                if (key != 5) {
                  return;
                }

                if (this.mode != 1 && this.mode != 3) {
                  // Quantity is already at least 1 here, so this return always fires and equipment
                  // sales stay at one piece.
                  if (this.mode == 4) {
                    if (this.quantity > 0) {
                      return;
                    }

                    ++this.quantity;
                  } else if (this.mode == 2) {
                    // Consumable sales cap the quantity at the count held of the current item.
                    if (this.quantity >= this.itemList.getCurrentItem().count) {
                      return;
                    }

                    ++this.quantity;
                  }
                } else {
                    // Checks that quantity + 1 is affordable before raising it; e.g. a price of 30
                    // with 100 money stops at 3, because 4 would cost 120.
                    if (!this.hasEnoughMoney(this.quantity + 1)) {
                        GameView.instance.showDialog("银两不够，是否便捷购买银两？", (byte)1, 2);
                        return;
                    }
                    ++this.quantity;
                }
              }
            }
          }
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Modes other than 1 and 3 leave the total at 0, so the check passes; a total exactly equal to
   * money also counts as enough.
   */
  private boolean hasEnoughMoney(final int amount) {
    int totalPrice = 0;
    if(this.mode == 3){
      totalPrice = this.itemList.getCurrentEquip().getPrice() * amount;
    } else if(this.mode == 1){
      totalPrice = ConsumableCatalog.getPrice(this.itemList.getCurrentItem().itemId) * amount;
    }
    if (totalPrice > GameData.money) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Runs only after hasEnoughMoney and the space checks pass. It adds the goods before deducting
   * money, calls addEquip once per equipment piece, then resets the quantity and the detail text.
   */
  private void purchase() {
    int totalPrice = 0;
    if (this.mode == 1) {
      totalPrice = ConsumableCatalog.getPrice(this.itemList.getCurrentItem().itemId) * this.quantity;
      ConsumableCatalog.addItem(this.itemList.getCurrentItem().itemId, this.quantity);
    } else if(this.mode == 3){
      totalPrice = this.itemList.getCurrentEquip().getPrice() * this.quantity;
      for (int i = 0; i < this.quantity; ++i) {
        GameData.addEquip(this.itemList.getCurrentEquip().itemId, 0);
      }
    }

    GameData.money -= totalPrice;
    this.quantity = 1;
    this.infoPanel = null;
    GameView.instance.showText("购买成功", true);
  }
}
