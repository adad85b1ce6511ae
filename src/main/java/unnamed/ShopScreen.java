/*
 * Runs an in-game shop screen. loadConfig parses a text resource into a tree of menu entries, each
 * with note, count, price and gift columns. The state field then moves the screen through four
 * modes: 0 browses the tree, 1 shows a paged description before buying, 2 shows a paged result,
 * and 3 waits on a PaymentHandler. paint picks priceIndex, payType and silverCost for the
 * highlighted entry, and showPurchaseInfo and completePurchase later read them. completePurchase
 * applies the effect chosen by the entry's item code, and saveProgress and loadProgress keep the
 * static unlocks and bonuses in a record store in one fixed field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Serves as the Callback given to openPurchaseDialog; the payment outcome comes back through
 * onDialogResult.
 */
public final class ShopScreen implements Callback {
   /**
    * Rows of the menu: section. Column 0 is the entry id, column 1 the id of the group it is
    * listed under, column 2 the label, column 3 an optional itemTable code, and column 4 a byte
    * passed to openShop. notes, buyCounts, buyPrices and giveMoney are looked up with priceIndex,
    * a row index into this table.
    */
   private String[][] menuEntries;
   private String[] notes;
   private short[] buyCounts;
   /**
    * Column 0 of a row becomes payType and column 1 becomes silverCost.
    */
   private int[][] buyPrices;
   private short[] giveMoney;
   /**
    * Those menuEntries rows whose column 1 equals currentGroup, in file order; menu row n shows
    * visibleEntries[n].
    */
   private String[][] visibleEntries;
   private Palette menuList;
   private short selectedIndex;
   /**
    * Starts at 0, so the first listing after loadConfig shows the entries filed under group 0.
    */
   private short currentGroup;
   /**
    * Set by paint from the highlighted entry, so a purchase reads the row that was last drawn as
    * selected.
    */
   private short priceIndex;
   private short leftMargin;
   private short topY;
   private short contentWidth;
   private short contentHeight;
   private RichText pageView;
   private RichText resultView;
   /**
    * Grows by silverCost on each result 0 in onDialogResult, and is the first field saved.
    */
   static int experience;
   static short selectedItem;
   /**
    * Index 1 counts purchases of code 3 and index 2 is the multiplier, which starts at 1 and is
    * capped at 2 by completePurchase.
    */
   static short[] experienceBonus;
   /**
    * Index 1 counts purchases of code 4; index 2 starts at 1 and is raised to 3 by that purchase.
    */
   static short[] dropBonus;
   static boolean feature5Unlocked;
   static byte pageSize;
   static boolean feature6Unlocked;
   static short extraCounter;
   /**
    * Each step adds 50 to the percentage shown in messages; codes 4 and 9 raise it.
    */
   static short equipChanceBonus;
   static boolean feature11Unlocked;
   static boolean feature14Unlocked;
   /**
    * Ids added by code 22, with duplicates skipped, and saved with a length prefix.
    */
   static short[] itemIds;
   static boolean feature18Unlocked;
   static byte saveVersion;
   static boolean feature20Unlocked;
   static boolean feature24Unlocked;
   /**
    * Any value above 0 means code 17 is already owned.
    */
   static byte swordFlightLevel;
   /**
    * Indexed like Actor.statNames; only positive entries are listed in the code 17 description.
    */
   static final short[] statBonuses;
   /**
    * itemTable code of the entry being bought; it stays 0 when the entry has fewer than four
    * columns.
    */
   byte purchaseCode;
   private byte kindNone;
   private byte kindItem;
   private byte kindEquip;
   /**
    * One slot per draw of code 12: resultKinds holds the reward kind and resultIndexes a 1-based
    * index into the matching list.
    */
   private byte[] resultKinds;
   private byte[] resultIndexes;
   private short[] moneyList;
   private short[] itemList;
   private short[] equipList;
   /**
    * Column 0 of every row equals its row index, so itemTable[n][0] is n for each n from 0 to 28,
    * and every code comparison below is a comparison with n.
    */
   static final byte[][] itemTable;
   /**
    * 0 is the menu, 1 the description page, 2 the result page and 3 the wait for payment, as set
    * by showPurchaseInfo, completePurchase and openPurchaseDialog.
    */
   byte state;
   /**
    * Read from buyPrices column 0. A value of 2 charges silverCost to GameData.money on screen,
    * while 1 sends the purchase to openPurchaseDialog.
    */
   byte payType;
   /**
    * Copied into gameScreen.subState when a purchase ends or is cancelled. handleKey sets 6 before
    * showing info, which keeps this screen open for results. A value of 2 skips the record write
    * and the closing dialog.
    */
   byte resultType;
   int silverCost;
   /**
    * Extra money from giveMoney, added by completePurchase after the item's effect.
    */
   int giftMoney;
   String title;
   /**
    * A non-empty value replaces the configured note in showPurchaseInfo.
    */
   String customNote;
   /**
    * Created only for code 17 on screens taller than 220 pixels, and drawn above the description.
    */
   private Sprite2 flyAnimation;
   /**
    * Counts how many times the current animation sequence replays before paint advances to the
    * next one.
    */
   private byte countdown;
   private short flyY;
   private short flyOffset;
   private byte margin;

   /**
    * Lays out the title band and the list area from the screen size. Example: with a 240-pixel
    * width and a font height of 12, topY is 10+12+10 = 32 and contentWidth is 240-40 = 200.
    */
   public ShopScreen() {
      this.kindNone = 0;
      this.kindItem = 1;
      this.kindEquip = 2;
      this.countdown = 3;
      this.margin = 10;
      this.leftMargin = 20;
      // Screens 176 pixels wide or narrower use a 10-pixel side margin instead of 20.
      if(GameView.instance.width <= 176) {
         this.leftMargin = 10;
      }

      this.topY = (short)(this.margin + ResourceUtils.fontHeight + this.margin);
      this.contentWidth = (short)(GameView.instance.width - (this.leftMargin << 1));
      // The list stops above the bottom panel margin and 14 more pixels kept for the hint line.
      this.contentHeight = (short)(GameView.instance.height - this.topY - GameMenuPanel.bottomMargin - 14);
   }

   /**
    * Must run before the screen is shown, since it fills every table that handleKey and paint
    * index. Each section runs from its label to "end", with "=" as the separator.
    */
   public final void loadConfig(String path) {
      // When caching is off the cache is purged both before and after parsing, so only the parsed
      // tables stay in memory.
      if(GameConfig.noCache) {
         ResourceCache.purge(0);
      }

      String text = ResourceUtils.readTextResource(path);
      this.menuEntries = ResourceUtils.getStringTable(text, "menu:", "end", "=");
      this.notes = ResourceUtils.getSectionLines(text, "note:", "end", "=");
      this.buyCounts = ResourceUtils.getShortSection(text, "buyCount:", "end", "=");
      this.buyPrices = ResourceUtils.getIntTable(text, "buyPrice:", "end", "=");
      this.giveMoney = ResourceUtils.getShortSection(text, "giveMoney:", "end", "=");
      String config = text;
      // Loads the consumable catalogue that the code 12 draws look up by item id.
      ConsumableCatalog.loadItemData();
      this.moneyList = ResourceUtils.getShortArrayConfig(config, "ErnieMoneyList");
      this.itemList = ResourceUtils.getShortArrayConfig(config, "ErnieGetItemList");
      this.equipList = ResourceUtils.getShortArrayConfig(config, "ErnieGetEquipList");
      // Builds the first listing for currentGroup.
      this.refresh();
      if(GameConfig.noCache) {
         ResourceCache.purge(0);
      }

   }

   /**
    * Gathers the entries of currentGroup and rebuilds the menu. When no entry matches,
    * visibleEntries keeps its previous contents.
    */
   private void refresh() {
      Vector entries = new Vector(1, 1);

      for(int i = 0; this.menuEntries != null && i < this.menuEntries.length; ++i) {
         if(ResourceUtils.parseShort(this.menuEntries[i][1]) == this.currentGroup) {
            entries.addElement(this.menuEntries[i]);
         }
      }

      if(entries.size() > 0) {
         this.visibleEntries = new String[entries.size()][];
         entries.copyInto(this.visibleEntries);
      }

      this.buildMenu();
   }

   /**
    * Rebuilds the Palette rows from visibleEntries; each row stores its own index as its value and
    * takes its text from column 2.
    */
   private void buildMenu() {
      if(this.menuList == null) {
         this.menuList = new Palette();
      } else {
         this.menuList.clear();
      }

      this.menuList.m_scrollRow = 0;
      if(this.visibleEntries != null) {
         for(short row = 0; row < this.visibleEntries.length; ++row) {
            int color = 3618615;
            boolean owned = false;
            if(this.visibleEntries[row].length >= 4) {
               byte code = ResourceUtils.parseByte(this.visibleEntries[row][3]);
               // Example: a code 3 row is marked once experienceBonus[2] has reached its cap of 2,
               // and a code 4 row once dropBonus[2] is 3 or any equipment chance bonus exists.
               if(code == itemTable[3][0]) {
                  if(experienceBonus[2] >= 2) {
                     owned = true;
                  }
               } else if(code == itemTable[4][0]) {
                  if(dropBonus[2] >= 3 || equipChanceBonus > 0) {
                     owned = true;
                  }
               } else if(code == itemTable[5][0]) {
                  if(feature5Unlocked) {
                     owned = true;
                  }
               } else if(code == itemTable[6][0]) {
                  if(feature6Unlocked) {
                     owned = true;
                  }
               } else if(code == itemTable[9][0]) {
                  if(equipChanceBonus > 0) {
                     owned = true;
                  }
               } else if(code == itemTable[11][0]) {
                  if(feature11Unlocked) {
                     owned = true;
                  }
               } else if(code == itemTable[14][0]) {
                  if(feature14Unlocked) {
                     owned = true;
                  }
               } else if(code == itemTable[17][0]) {
                  if(swordFlightLevel > 0) {
                     owned = true;
                  }
               } else if(code == itemTable[18][0]) {
                  if(feature18Unlocked) {
                     owned = true;
                  }
               } else if(code == itemTable[20][0] && feature20Unlocked) {
                  owned = true;
               }

               if(owned) {
                  color = 16711935;
               }
            }

            this.menuList.addRow(this.visibleEntries[row][2], null, 0, 0, 0, row, 1, color);
         }
      }

      // Keeps the selection inside the new list. Example: with 5 rows and selectedIndex 7,
      // selectedIndex becomes 4.
      if(this.menuList.size() > 0) {
         this.menuList.selectedIndex = 0;
         if(this.selectedIndex >= this.menuList.size()) {
            this.selectedIndex = (short)(this.menuList.size() - 1);
         } else {
            this.menuList.selectedIndex = this.selectedIndex;
         }

         this.menuList.selectedIndex = this.selectedIndex;
      }

   }

   /**
    * True when some entry is listed under group, meaning the entry with that id opens a submenu
    * rather than being bought.
    */
   private boolean hasEntry(int group) {
      for(int i = 0; this.menuEntries != null && i < this.menuEntries.length; ++i) {
         if(ResourceUtils.parseShort(this.menuEntries[i][1]) == group) {
            return true;
         }
      }

      return false;
   }

   /**
    * Key handling per state; while gameScreen.pendingAction is set, all keys go to
    * gameScreen.unusedView instead.
    */
   protected final void handleKey(int keyCode) {
      short target;
      if(GameView.instance.gameScreen.pendingAction) {
         if(GameView.instance.gameScreen.unusedView != null) {
            GameView.instance.gameScreen.unusedView.handleKey(keyCode);
         }

      } else {
         // Resets drawing state before any state handles the key.
         Drawing.reset();
         if(this.state == 0) {
            // In the menu, key 8 and the left soft key select, the right soft key goes back, and
            // keys 1 and 6 move the highlight.
            if(keyCode != 8 && keyCode != KeyMap.softLeftCode) {
               if(keyCode == KeyMap.softRightCode) {
                  // Going back starts from the group id of the highlighted entry.
                  target = ResourceUtils.parseShort(this.visibleEntries[this.selectedIndex][1]);
                  // At the top level (group 0 or below) the shop closes: payment and messageBox
                  // are cleared and subState returns to 1.
                  if(target <= 0) {
                     GameMenuPanel.messageBox = null;
                     GameView.instance.gameScreen.payment = null;
                     GameView.instance.gameScreen.shopScreen = null;
                     GameView.instance.gameScreen.subState = 1;
                     if(GameConfig.noCache) {
                        GameMenuPanel.clearImages();
                        ResourceCache.purge(0);
                     }

                     return;
                  }

                  // Finds the row whose id is the current group and moves to that row's own group.
                  // Example: an entry under group 5, where the row with id 5 is listed under 0,
                  // brings back group 0. selectedIndex is kept and clamped by buildMenu.
                  for(int i = 0; this.menuEntries != null && i < this.menuEntries.length; ++i) {
                     if(ResourceUtils.parseShort(this.menuEntries[i][0]) == target) {
                        this.currentGroup = ResourceUtils.parseShort(this.menuEntries[i][1]);
                        this.refresh();
                     }
                  }
               } else if(keyCode == 1 || keyCode == 6) {
                  this.menuList.handleKey(keyCode, true);
                  this.selectedIndex = this.menuList.selectedIndex;
                  return;
               }
            } else {
               this.purchaseCode = 0;
               if(this.visibleEntries != null && this.visibleEntries[this.selectedIndex] != null && this.visibleEntries[this.selectedIndex].length >= 4) {
                  this.purchaseCode = ResourceUtils.parseByte(this.visibleEntries[this.selectedIndex][3]);
               }

               // Codes 1, 2 and 15 leave this screen for openShop. Code 1 picks the first title,
               // and column 4 of the entry is passed along.
               if(this.purchaseCode != itemTable[1][0] && this.purchaseCode != itemTable[2][0] && this.purchaseCode != itemTable[15][0]) {
                  target = ResourceUtils.parseShort(this.visibleEntries[this.selectedIndex][0]);
                  // An entry with children opens its submenu from the top; a leaf becomes a
                  // purchase in resultType 6.
                  if(this.hasEntry(target)) {
                     this.currentGroup = target;
                     this.selectedIndex = 0;
                     this.refresh();
                  } else {
                     this.resultType = 6;
                     this.purchaseCode = ResourceUtils.parseByte(this.visibleEntries[this.selectedIndex][3]);
                     this.showPurchaseInfo(this.purchaseCode);
                  }
               } else {
                  GameView.instance.gameScreen.openShop(this.purchaseCode == itemTable[1][0]?"\u4e70\u9053\u5177":"\u4e70\u88c5\u5907", ResourceUtils.parseByte(this.visibleEntries[this.selectedIndex][4]), "\u968f\u8eab\u5e97", (byte)6);
               }
            }
         } else if(this.state == 1) {
            // The right soft key cancels through onDialogResult with the same label that
            // suppresses the failure text there.
            if(keyCode == KeyMap.softRightCode) {
               this.onDialogResult(1, "\u8fd4\u56de");
               return;
            }

            if(keyCode != 8 && keyCode != KeyMap.softLeftCode) {
               if(this.pageView != null) {
                  this.pageView.navigatePage(keyCode);
               }
            } else if(this.pageView != null) {
               // Confirm pages forward until the last page, and only then acts.
               if(!this.pageView.isLastPage()) {
                  this.pageView.navigatePage(6);
               } else {
                  // A payType 2 purchase is paid on the spot; with too little money a dialog
                  // appears instead and nothing is bought.
                  if(this.payType == 2) {
                     if(GameData.money < this.silverCost) {
                        GameView.instance.showDialog("\u94f6\u4e24\u4e0d\u591f\uff0c\u662f\u5426\u4fbf\u6377\u8d2d\u4e70\u94f6\u4e24\uff1f", (byte)1, 2);
                        return;
                     }

                     this.completePurchase();
                     return;
                  }

                  // For code 17 the description page comes before the payment dialog, so the
                  // dialog is opened here with the full text built again.
                  if(this.purchaseCode == itemTable[17][0]) {
                     StringBuffer text;
                     (text = new StringBuffer()).append("\u201c\u98de\u5929\u795e\u6280\u201d\uff0c\u53ef\u81ea\u7531\u7ff1\u7fd4\uff08\u7a7f\u8d8a\u78b0\u649e\uff0c\u540c\u65f6\u4e0d\u9047\u654c\uff09");
                     if(statBonuses != null) {
                        text.append("\uff0c\u5e76\u9644\u8d60\u8d85\u503c\u5c5e\u6027\uff08");

                        for(byte i = 0; i < statBonuses.length; ++i) {
                           if(statBonuses[i] > 0) {
                              text.append(Actor.statNames[i] + "+" + statBonuses[i] + "\uff0c");
                           }
                        }
                     }

                     text.append("\u63099\u952e\u6216\u70b9\u51fb9\u6807\u8bc6\u5f00\u542f\u3001\u5173\u95ed\uff09");
                     openPurchaseDialog(this.purchaseCode, text.toString(), 0, this, this.silverCost);
                  }
               }
            }
         } else {
            // On the result page the right soft key returns to the rebuilt menu and drops the
            // result text; other keys page through it.
            if(this.state == 2) {
               if(keyCode == KeyMap.softRightCode) {
                  this.buildMenu();
                  this.state = 0;
                  this.resultView = null;
               } else if(this.resultView != null) {
                  this.resultView.navigatePage(keyCode);
               }

               GameMenuPanel.messageBox = null;
               return;
            }

            // While waiting for payment, keys only clear the message box.
            if(this.state == 3) {
               GameMenuPanel.messageBox = null;
            }
         }

      }
   }

   /**
    * Draws the current state and, in state 0, also derives priceIndex, payType and silverCost from
    * the highlighted entry, which later purchase steps rely on.
    */
   public final void paint(Graphics graphics) {
      StringBuffer status = new StringBuffer();
      // While an action is pending, unusedView draws in place of this screen.
      if(GameView.instance.gameScreen.pendingAction) {
         if(GameView.instance.gameScreen.unusedView != null) {
            GameView.instance.gameScreen.unusedView.render(graphics);
         }

      } else {
         GameMenuPanel.drawBackground(graphics, null, 1);
         if(this.state == 0) {
            if(!GameView.instance.dialogShowing) {
               Drawing.drawTopBar(graphics, 0);
            }

            ResourceUtils.drawOutlinedString(graphics, this.title, GameView.instance.width >> 1, this.margin, 16711424, 2434341, 17);
            if(this.menuList != null) {
               this.menuList.setSize(this.contentWidth, ResourceUtils.fontHeight + 2);
               this.menuList.setBounds(this.leftMargin, this.topY, this.contentWidth, this.contentHeight);
               this.menuList.paint(graphics);
            }

            // priceIndex becomes the first menuEntries row with the highlighted entry's id;
            // without a match it keeps its old value.
            for(short i = 0; this.menuEntries != null && i < this.menuEntries.length; ++i) {
               if(ResourceUtils.parseShort(this.menuEntries[i][0]) == ResourceUtils.parseShort(this.visibleEntries[this.selectedIndex][0])) {
                  this.priceIndex = i;
                  break;
               }
            }

            // Only leaf entries, those with no children and a price row, update payType and
            // silverCost; a highlighted group leaves the previous values in place.
            if(this.buyPrices != null && this.priceIndex < this.buyPrices.length && !this.hasEntry(ResourceUtils.parseShort(this.visibleEntries[this.selectedIndex][0])) && this.buyPrices[this.priceIndex] != null) {
               this.payType = (byte)this.buyPrices[this.priceIndex][0];
               this.silverCost = this.buyPrices[this.priceIndex][1];
               if(this.payType == 2) {
                  new StringBuffer().append("\u9700\u82b1\u8d39\u94f6\u4e24").append(this.silverCost).append("\uff0c").toString();
               }
            }

            status.append("<0xb9c6d6>\u5f53\u524d\u6709\u94f6\u4e24\uff1a" + GameData.money + "</>");
         } else if(this.state == 1) {
            if(!GameView.instance.dialogShowing) {
               Drawing.drawTopBar(graphics, 0);
            }

            ResourceUtils.drawOutlinedString(graphics, "\u8bf4\u660e\u63d0\u793a", GameView.instance.width / 2, this.margin, 16711424, 2434341, 17);
            int y = this.topY;
            // Steps the flight sprite one frame per paint and holds each sequence for several
            // replays before moving on.
            if(this.purchaseCode == itemTable[17][0] && this.flyAnimation != null) {
               this.flyAnimation.draw(graphics);
               // Trace: countdown starts at 3, so reaching the last frame makes it 2 and then 1,
               // restarting at frame 0 each time. The third time the sequence advances (wrapping
               // after 3) and countdown returns to 3.
               if(this.flyAnimation.getFrame() < this.flyAnimation.getFrameCount() - 1) {
                  this.flyAnimation.nextFrame(false);
               } else if(this.countdown <= 1) {
                  if(this.flyAnimation.getSequence() < 3) {
                     this.flyAnimation.setSequence(this.flyAnimation.getSequence() + 1);
                  } else {
                     this.flyAnimation.setSequence(0);
                  }

                  this.countdown = 3;
               } else {
                  --this.countdown;
                  this.flyAnimation.setFrame(0);
               }

               // The description is pushed below the sprite by flyOffset, which showPurchaseInfo
               // also took off the page height.
               y += this.flyOffset;
               if(GameConfig.debug) {
                  this.flyAnimation.drawOverlay(graphics);
               }
            }

            this.pageView.setOrigin(this.leftMargin, y);
            this.pageView.paintPage(graphics);
            status.append("<0xb9c6d6>\u5f53\u524d\u6709\u94f6\u4e24\uff1a" + GameData.money + "</>");
         } else if(this.state == 2) {
            Drawing.drawTopBar(graphics, -1);
            ResourceUtils.drawOutlinedString(graphics, "\u8d2d\u4e70\u6210\u529f", GameView.instance.width / 2, this.margin, 16711424, 2434341, 17);
            this.resultView.paintPage(graphics);
         }

         String message = status.toString();
         // During a tutorial the hint line shows the tutorial name in place of the money line.
         if(GameView.instance.gameScreen.script.teaching) {
            message = GameView.instance.gameScreen.script.teachName;
         }

         GameMenuPanel.drawHint(graphics, message, 0, 0, 0, 0, false);
      }
   }

   private static void showMessage(String message) {
      GameView.instance.showDialog(message, (byte)0, 0);
   }

   /**
    * Applies the bought item's effect and saves. It then either closes the screen with a message
    * dialog or, in resultType 6, moves to the result page.
    */
   private void completePurchase() {
      // Only payType 2 is charged here; other pay types were settled through the payment dialog.
      if(this.payType == 2) {
         GameData.money -= this.silverCost;
      }

      StringBuffer message;
      (message = new StringBuffer()).append("\u8d2d\u4e70\u6210\u529f\uff01");
      // Code 22 records selectedItem once and moves the script on; it never shows a closing
      // dialog.
      if(this.purchaseCode == itemTable[22][0]) {
         if(!ResourceUtils.containsShort(itemIds, selectedItem)) {
            itemIds = ResourceUtils.appendShort(itemIds, selectedItem);
         }

         GameView.instance.gameScreen.script.advanceScript(0);
      } else if(this.purchaseCode == itemTable[24][0]) {
         feature24Unlocked = true;
      } else if(this.purchaseCode == itemTable[21][0]) {
         // no effect to apply
      } else if(this.purchaseCode == itemTable[20][0]) {
         feature20Unlocked = true;
      } else if(this.purchaseCode == itemTable[28][0]) {
         // Code 28 raises both rate fields to rateLimit and then refreshes the item and equipment
         // views that depend on them.
         GameData.rateBase = GameData.rateLimit;
         GameData.rateScale = GameData.rateLimit;
         GameView.instance.gameScreen.menuView.refreshUsableItems();
         GameMenuPanel.refreshAllEquipment();
      } else if(this.purchaseCode == itemTable[0][0]) {
         // Code 0 acts only during a battle, restoring every active ally's baseStats[3] and
         // baseStats[5] to their maximums.
         if(GameView.instance.gameScreen.battle != null) {
            for(byte i = 0; i < GameView.instance.gameScreen.battle.allies.length; ++i) {
               if(GameView.instance.gameScreen.battle.allies[i].active) {
                  GameView.instance.gameScreen.battle.allies[i].baseStats[3] = GameView.instance.gameScreen.battle.allies[i].getMaxHp();
                  GameView.instance.gameScreen.battle.allies[i].baseStats[5] = GameView.instance.gameScreen.battle.allies[i].getMaxMp();
               }
            }

            TransitionView.battlePhase = 1;
            Main.instance.playMusic(GameData.titleText, -1, GameConfig.volume);
         }
      } else if(this.purchaseCode == itemTable[27][0]) {
         GameView.instance.gameScreen.battle.loadSkillData();
      } else if(this.purchaseCode == itemTable[18][0]) {
         feature18Unlocked = true;
      } else if(this.purchaseCode != itemTable[25][0] && this.purchaseCode != itemTable[26][0]) {
         // Codes 25 and 26 fall past this test and get no effect from this chain.
         if(this.purchaseCode == itemTable[3][0]) {
            ++experienceBonus[1];
            // Example: the multiplier goes 1 to 2 on the first purchase and stays at 2 afterwards,
            // while index 1 keeps counting.
            if(experienceBonus[2] < 2) {
               experienceBonus[2] = (short)(experienceBonus[2] + 1);
            }
            message.append("\u606d\u559c\uff01\u60a8\u83b7\u5f97" + experienceBonus[2] + "\u500d\u6218\u6597\u7ecf\u9a8c");
         } else if(this.purchaseCode == itemTable[4][0]) {
            // Example: the first purchase sets dropBonus[2] to 3 and equipChanceBonus to 1, so the
            // message reports 50%.
            ++dropBonus[1];
            dropBonus[2] = (short)(dropBonus[2] >= 3?dropBonus[2]:3);
            ++equipChanceBonus;
            message.append("\u606d\u559c\uff01\u60a8\u83b7\u5f97" + dropBonus[2] + "\u500d\u6218\u6597\u6389\u7387");
            message.append("\uff0c\u5e76\u51fa\u73b0\u201c" + Equipment.tierNames[2] + "\u201d\u88c5\u5907\u6982\u7387\u63d0\u5347\u4e86" + equipChanceBonus * 50 + "%");
         } else if(this.purchaseCode == itemTable[5][0]) {
            feature5Unlocked = true;
            message.append("\uff08\u73b0\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff09");
         } else if(this.purchaseCode == itemTable[6][0]) {
            feature6Unlocked = true;
            message.append("\uff08\u73b0\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff09");
         } else if(this.purchaseCode == itemTable[9][0]) {
            ++equipChanceBonus;
            message.append("\uff08\u5df2\u5c06\u51fa\u73b0\u201c" + Equipment.tierNames[2] + "\u201d\u88c5\u5907\u6982\u7387\u63d0\u5347\u4e86" + equipChanceBonus * 50 + "%\uff09");
         } else if(this.purchaseCode == itemTable[12][0]) {
            // Code 12 makes buyCounts[priceIndex] random draws. Each draw gives an item, money or
            // equipment and is listed in the message.
            StringBuffer rewards = new StringBuffer("");
            byte count = (byte)this.buyCounts[this.priceIndex];
            this.resultKinds = new byte[count];
            this.resultIndexes = new byte[count];
            rewards.append("\u606d\u559c\u60a8\u83b7\u5f97");

            // each draw: 70% item, 23% money, 7% equipment
            for(short n = 0; n < count; ++n) {
               int roll;
               // nextInt() % 100 lies in -99..99, so roll lies in 1..100. Rolls 1-69 give an item,
               // 70-92 money and 93-99 equipment; a roll of exactly 100 matches no branch and that
               // draw awards nothing.
               if((roll = 100 - Math.abs(GameView.random.nextInt() % 100)) < 70) {
                  this.resultKinds[n] = this.kindItem;
                  // pick lies in 1..length. Example: with 5 items, abs(nextInt() % 5) is 0..4, so
                  // pick is 5..1 and the list is read at pick-1.
                  byte pick = (byte)(this.itemList.length - Math.abs(GameView.random.nextInt() % this.itemList.length));
                  this.resultIndexes[n] = pick;
                  short index;
                  if((index = ConsumableCatalog.indexOf(this.itemList[this.resultIndexes[n] - 1])) >= 0) {
                     rewards.append("\u9053\u5177\uff1a" + ConsumableCatalog.names[index] + "1\u4e2a,");
                     ConsumableCatalog.addItem(this.itemList[this.resultIndexes[n] - 1], 1);
                  }
               } else if(roll < 93) {
                  this.resultKinds[n] = 0;
                  byte pick = (byte)(this.moneyList.length - Math.abs(GameView.random.nextInt() % this.moneyList.length));
                  this.resultIndexes[n] = pick;
                  rewards.append("\u94f6\u4e24\uff1a" + this.moneyList[this.resultIndexes[n] - 1] + ",");
                  GameData.addMoney(this.moneyList[this.resultIndexes[n] - 1]);
               } else if(roll < 100) {
                  this.resultKinds[n] = this.kindEquip;
                  byte pick = (byte)(this.equipList.length - Math.abs(GameView.random.nextInt() % this.equipList.length));
                  this.resultIndexes[n] = pick;
                  short index;
                  if((index = Equipment.indexOfId(this.equipList[this.resultIndexes[n] - 1])) >= 0) {
                     rewards.append("\u88c5\u5907\uff1a" + Equipment.itemNames[index] + "1\u4ef6,");
                     GameData.addEquip(this.equipList[this.resultIndexes[n] - 1], -1);
                  }
               }
            }

            message.append(rewards.toString());
         } else if(this.purchaseCode == itemTable[14][0]) {
            feature14Unlocked = true;
            message.append("\uff08\u73b0\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff09");
         } else if(this.purchaseCode == itemTable[17][0]) {
            ++swordFlightLevel;
            if(GameConfig.touchScreen) {
               message.append("\u5df2\u83b7\u5f97\u201c\u5fa1\u5251\u98de\u884c\u201d\uff0c\u70b9\u51fb9\u6807\u5fd7\u5f00\u542f/\u5173\u95ed");
            } else {
               message.append("\u5df2\u83b7\u5f97\u201c\u5fa1\u5251\u98de\u884c\u201d\uff0c\u63099\u952e\u5f00\u542f/\u5173\u95ed");
            }
         } else if(this.purchaseCode == itemTable[19][0]) {
            // Code 19 lists each active member's gains on the result page, so the page is created
            // here when it does not exist yet.
            if(this.resultView == null) {
               this.resultView = new RichText();
               this.resultView.setOrigin(this.leftMargin, this.topY);
               this.resultView.setSize(this.contentWidth, this.contentHeight);
            }

            for(byte i = 0; GameData.party != null && i < GameData.party.length; ++i) {
               if(GameData.party[i].active) {
                  // Adds buyCounts[priceIndex] to baseStats[0] and recomputes baseStats[2] from
                  // the new value through TransitionView.expForLevel.
                  GameData.party[i].baseStats[0] += this.buyCounts[this.priceIndex];
                  GameData.addScore(1, this.buyCounts[this.priceIndex], 0);
                  GameData.party[i].baseStats[2] = TransitionView.expForLevel(GameData.party[i].baseStats[0]);
                  this.resultView.addText(((Actor)GameData.party[i]).name, null, 12185686);
                  Quest.buildUpgradeMessage(GameData.party[i], (byte)this.buyCounts[this.priceIndex], this.resultView, 0);
               }
            }

            // Copies the changed party stats to the battle actors.
            GameData.syncBattlers(GameData.party);
         } else if(this.purchaseCode == itemTable[20][0]) {
            feature20Unlocked = true;
         } else if(this.purchaseCode == itemTable[8][0]) {
            // Code 8 adds buyCounts[priceIndex] straight to money.
            GameData.money += this.buyCounts[this.priceIndex];
            message.append("\u5df2\u83b7\u5f97\u94f6\u4e24 " + this.buyCounts[this.priceIndex]);
         } else if(this.purchaseCode == itemTable[11][0]) {
            // Code 11 also sets the code 5 and code 6 unlocks. It raises by one each skill that
            // reports isMaxLevel and whose level equals maxLevel, scoring each raise.
            feature11Unlocked = true;

            for(byte i = 0; GameData.roleSnapshots != null && i < GameData.roleSnapshots.length; ++i) {
               for(byte k = 0; GameData.roleSnapshots[i] != null && GameData.roleSnapshots[i].skills != null && k < GameData.roleSnapshots[i].skills.length; ++k) {
                  if(GameData.roleSnapshots[i].skills[k] != null && GameData.roleSnapshots[i].skills[k].isMaxLevel() && GameData.roleSnapshots[i].skills[k].level == GameData.roleSnapshots[i].skills[k].maxLevel) {
                     ++GameData.roleSnapshots[i].skills[k].level;
                     GameData.addScore(4, 1, 0);
                  }
               }
            }

            // Writes the edited snapshots back to the live roles.
            GameData.applySnapshots(GameData.roleSnapshots);
            feature5Unlocked = true;
            feature6Unlocked = true;
            message.append("\uff08\u73b0\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff09");
         } else if(this.purchaseCode == itemTable[10][0] && Artifact.instances != null) {
            // The artifact selected in the menu view is found by template id and marked owned, and
            // role images are reloaded to show it.
            short index = Artifact.indexOfArtifact(Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].templateId);
            if(Artifact.instances[index] != null) {
               Artifact.instances[index].owned = true;
               GameMenuPanel.loadRoleImages();
            }
         }
      }

      // Gift money is added whatever the item was.
      if(this.giftMoney > 0) {
         GameData.addMoney(this.giftMoney);
      }

      // Except in resultType 2, the full game is written to record 0 and the message gets a saved
      // note appended.
      if(this.resultType != 2) {
         message.append("|\u5df2\u4fdd\u5b58\u5230\u7b2c1\u4e2a\u8bb0\u5f55\uff0c\u8c22\u8c22\u652f\u6301\uff01");
         GameData.writeRecord(0);
      }

      // The shop unlocks are always stored, separately from the game record.
      saveProgress();
      // Outside the in-menu flow the screen is dropped and, except for code 22 or resultType 2,
      // the message appears as a dialog.
      if(this.resultType != 6) {
         GameView.instance.gameScreen.shopScreen = null;
         if(this.purchaseCode == itemTable[22][0]) {
            // no dialog for this item
         } else if(this.resultType == 2) {
            // no dialog in this mode
         } else {
            GameView.instance.showDialog(message.toString(), (byte)0, 0);
         }
      } else {
         // In resultType 6 the message joins any code 19 text on the result page, split at "|",
         // and state 2 shows it.
         if(this.resultView == null) {
            this.resultView = new RichText();
            this.resultView.setOrigin(this.leftMargin, this.topY);
            this.resultView.setSize(this.contentWidth, this.contentHeight);
         }

         this.resultView.addText(message.toString(), "|", 12185686);
         this.resultView.computePages();
         this.state = 2;
      }

      GameView.instance.gameScreen.subState = this.resultType;
   }

   /**
    * Serializes the shop statics in a fixed order that loadProgress reads back field for field, so
    * both methods must change together. Any exception is printed and the store is left unwritten.
    */
   public static void saveProgress() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeInt(experience);
         int count;
         int i;
         for(i = 0; i < experienceBonus.length; ++i) {
            out.writeShort(experienceBonus[i]);
         }

         for(i = 0; i < dropBonus.length; ++i) {
            out.writeShort(dropBonus[i]);
         }

         out.writeBoolean(feature5Unlocked);
         out.writeBoolean(feature6Unlocked);
         out.writeShort(extraCounter);
         out.writeShort(equipChanceBonus);
         out.writeBoolean(feature11Unlocked);
         out.writeBoolean(feature14Unlocked);
         // Arrays are written as a short count followed by that many shorts, and a null array is
         // written as count 0.
         count = itemIds != null?itemIds.length:0;
         out.writeShort(count);
         if(count > 0) {
            for(i = 0; i < count; ++i) {
               out.writeShort(itemIds[i]);
            }
         }

         out.writeByte(swordFlightLevel);
         out.writeBoolean(feature18Unlocked);
         out.writeByte(saveVersion);
         count = ConsumableCatalog.savedIds != null?ConsumableCatalog.savedIds.length:0;
         out.writeShort(count);
         if(count > 0) {
            for(i = 0; i < count; ++i) {
               out.writeShort(ConsumableCatalog.savedIds[i]);
            }
         }

         out.writeBoolean(feature20Unlocked);
         out.writeBoolean(feature24Unlocked);
         // The claimed spending rewards come last, so a store written before they were kept
         // still reads up to here.
         count = GiftRewardPanel.claimed != null?GiftRewardPanel.claimed.length:0;
         out.writeShort(count);
         for(i = 0; i < count; ++i) {
            out.writeShort(GiftRewardPanel.claimed[i]);
         }
         // The whole buffer goes into the store named by GameData.smsStoreName in one write.
         byte[] data = buffer.toByteArray();
         GameData.writeStore(GameData.smsStoreName, data);
      } catch(Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the fields in the order saveProgress wrote them. Without a store nothing changes. A
    * shorter store ends in an EOFException that is caught, leaving the later statics at their
    * current values.
    */
   public static void loadProgress() {
      byte[] data;
      if((data = GameData.readStore(GameData.smsStoreName)) != null) {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);

         try {
            experience = in.readInt();
            short i;
            short count;
            for(i = 0; i < experienceBonus.length; ++i) {
               experienceBonus[i] = in.readShort();
            }

            for(i = 0; i < dropBonus.length; ++i) {
               dropBonus[i] = in.readShort();
            }

            feature5Unlocked = in.readBoolean();
            feature6Unlocked = in.readBoolean();
            extraCounter = in.readShort();
            equipChanceBonus = in.readShort();
            feature11Unlocked = in.readBoolean();
            feature14Unlocked = in.readBoolean();
            // A count of 0 or less leaves itemIds as it was instead of emptying it.
            if((count = in.readShort()) > 0) {
               itemIds = new short[count];

               for(i = 0; i < count; ++i) {
                  itemIds[i] = in.readShort();
               }
            }

            swordFlightLevel = in.readByte();
            feature18Unlocked = in.readBoolean();
            saveVersion = in.readByte();
            // The same rule applies here: a count of 0 or less leaves ConsumableCatalog.savedIds
            // unchanged.
            if((count = in.readShort()) > 0) {
               ConsumableCatalog.savedIds = new short[count];

               for(i = 0; i < count; ++i) {
                  ConsumableCatalog.savedIds[i] = in.readShort();
               }
            }

            feature20Unlocked = in.readBoolean();
            feature24Unlocked = in.readBoolean();
            // The claimed-reward list follows the same rule and is the last field read.
            if((count = in.readShort()) > 0) {
               GiftRewardPanel.claimed = new short[count];

               for(i = 0; i < count; ++i) {
                  GiftRewardPanel.claimed[i] = in.readShort();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * When ExtraLinks.useFreeCode is set, the purchase completes immediately with no payment.
    * Otherwise a PaymentHandler is started and the screen waits in state 3. kind 0 means the
    * callback is a ShopScreen; any other kind casts it to UnusedView, so the two must match. code
    * indexes itemTable directly and must be a valid row from 0 to 28.
    */
   public static void openPurchaseDialog(byte code, String text, int kind, Callback callback, int price) {
      // With no callback nothing happens, not even a free purchase.
      if(callback == null) {
         return;
      }

      if(ExtraLinks.useFreeCode) {
         if(kind == 0) {
            ((ShopScreen)callback).completePurchase();
         } else {
            ((UnusedView)callback).completePurchase();
         }

      } else {
         if(itemTable[code][1] < 10) {
            new StringBuffer().append("0").append(itemTable[code][1]).toString();
         } else {
            new StringBuffer().append("").append(itemTable[code][1]).toString();
         }

         // On touch screens the drawing images are released before payment starts.
         if(GameConfig.touchScreen) {
            Drawing.backgroundImage = null;
            Drawing.frameImage = null;
         }

         // The handler is kept on gameScreen until onDialogResult clears it, and the screen waits
         // in state 3 meanwhile.
         GameView.instance.gameScreen.payment = new PaymentHandler();
         GameView.instance.gameScreen.payment.startPayment(Main.instance, text, "APP_ID", "CHANNEL_ID", code, price, "\u9189\u5251\u900d\u9065-\u5f81\u9014\u5929\u4e0b", "00000000000", callback);
         if(kind == 0) {
            ((ShopScreen)callback).state = 3;
         } else {
            ((UnusedView)callback).state = 3;
         }

      }
   }

   /**
    * Outcome of a purchase attempt: result 0 completes it, and any other result cancels. The
    * payment handler is dropped either way.
    */
   public final void onDialogResult(int result, String label) {
      if(result == 0) {
         // Each success adds the paid silverCost to experience before the effect is applied.
         experience += this.silverCost;
         this.completePurchase();
      } else {
         // Outside the in-menu flow a cancel closes the shop and releases the flight sprite,
         // purging the cache when caching is off.
         if(this.resultType != 6) {
            if(GameConfig.noCache) {
               GameMenuPanel.clearImages();
            }

            // This reaches the sprite through gameScreen.shopScreen, which has to be non-null at this
            // point.
            if(GameView.instance.gameScreen.shopScreen.flyAnimation != null) {
               GameView.instance.gameScreen.shopScreen.flyAnimation = null;
               if(GameConfig.noCache) {
                  ResourceCache.purge(0);
               }
            }

            GameView.instance.gameScreen.shopScreen = null;
         } else {
            // In the in-menu flow a cancel returns to the menu.
            this.state = 0;
         }

         GameView.instance.gameScreen.subState = this.resultType;
         // Code 22 moves the script on even when cancelled.
         if(this.purchaseCode == itemTable[22][0]) {
            GameView.instance.gameScreen.script.advanceScript(0);
         }

         // The failure text is skipped only for the back label that handleKey passes for a user
         // cancel.
         if(!label.equals("\u8fd4\u56de")) {
            GameView.instance.showText("\u8d2d\u4e70\u5931\u8d25", true);
         }
      }

      GameView.instance.gameScreen.payment = null;
   }

   /**
    * Builds the description for code and either refuses it with a message (already owned or bag
    * full) or starts a purchase. A payType 1 item other than 17 goes straight to
    * openPurchaseDialog; the rest get a description page in state 1.
    */
   public final void showPurchaseInfo(byte code) {
      StringBuffer text = new StringBuffer();
      // A non-empty customNote wins over the configured note at priceIndex, and an empty note adds
      // nothing.
      if(this.customNote != null && !this.customNote.equals("")) {
         text.append(this.customNote);
      } else if(this.notes != null && this.priceIndex < this.notes.length && !"".equals(this.notes[this.priceIndex])) {
         text.append(this.notes[this.priceIndex]);
      }

      // Gift money is taken from the table only in resultType 6; otherwise giftMoney keeps
      // whatever value it had.
      if(this.resultType == 6 && this.giveMoney != null) {
         this.giftMoney = this.giveMoney[this.priceIndex];
      }

      if(this.giftMoney > 0) {
         text.append("\uff08\u9644\u9001" + this.giftMoney + "\u94f6\u4e24\uff09");
      }

      if(code == itemTable[3][0]) {
         if(experienceBonus[2] > 1) {
            text.append("\n\u5f53\u524d\u62e5\u6709" + experienceBonus[2] + "\u500d\u6218\u6597\u7ecf\u9a8c");
         }

         // Once the multiplier has reached 2 the purchase is refused. Example: at 1 the text
         // offers 2, and at 2 a message is shown and the method returns.
         if(experienceBonus[2] >= 2) {
            showMessage("\u60a8\u5f53\u524d\u6709\u6700\u9ad8\u7684" + experienceBonus[2] + "\u500d\u6218\u6597\u7ecf\u9a8c\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
            return;
         }

         text.append("\n\u672c\u6b21\u8d2d\u4e70\u5c06\u83b7\u5f97" + (experienceBonus[2] + 1) + "\u500d\u6218\u6597\u7ecf\u9a8c");
      } else if(code == itemTable[4][0]) {
         if(dropBonus[2] > 1) {
            text.append("\n\u5f53\u524d\u62e5\u6709" + dropBonus[2] + "\u500d\u6218\u6597\u6389\u7387");
         }

         if(dropBonus[2] >= 3) {
            showMessage("\u60a8\u5f53\u524d\u6709\u6700\u9ad8\u7684" + dropBonus[2] + "\u500d\u6218\u6597\u6389\u7387\u548c\u5b9d\u7bb1\u795d\u798f\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
            return;
         }

         // Example: with equipChanceBonus 1 the offer shows 1*50+50 = 100%, the value
         // completePurchase would then report.
         text.append("\n\u672c\u6b21\u8d2d\u4e70\u5c06\u83b7\u5f97" + 3 + "\u500d\u6218\u6597\u6389\u7387");
         text.append("\uff0c\u5e76\u51fa\u73b0\u201c" + Equipment.tierNames[2] + "\u201d\u88c5\u5907\u6982\u7387\u63d0\u5347" + (equipChanceBonus * 50 + 50) + "%");
      } else if(code == itemTable[5][0]) {
         if(feature5Unlocked) {
            showMessage("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
            return;
         }
      } else if(code == itemTable[6][0]) {
         if(feature6Unlocked) {
            showMessage("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\uff0c\u4e0d\u7528\u518d\u4e70\u4e86\uff01");
            return;
         }
      } else if(code == itemTable[8][0]) {
         // Code 8 hands over to UnusedView and does not use this screen's page.
         if(GameView.instance.gameScreen.unusedView == null) {
            GameView.instance.gameScreen.unusedView = new UnusedView();
         }

         GameView.instance.gameScreen.unusedView.open();
         return;
      } else if(code == itemTable[9][0]) {
         if(equipChanceBonus > 0) {
            showMessage("\u60a8\u5f53\u524d\u51fa\u73b0\u201c" + Equipment.tierNames[2] + "\u201d\u88c5\u5907\u6982\u7387\u63d0\u5347\u4e86" + equipChanceBonus * 50 + "%\uff0c\u4e0d\u80fd\u518d\u4e70\u4e86\uff01");
            return;
         }

         text.append("\uff08\u672c\u6b21\u8d2d\u4e70\u53ef\u5c06\u51fa\u73b0\u201c" + Equipment.tierNames[2] + "\u201d\u88c5\u5907\u6982\u7387\u63d0\u5347" + (equipChanceBonus * 50 + 50) + "%\uff09");
      } else if(code == itemTable[11][0]) {
         if(feature11Unlocked) {
            showMessage("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\u3002");
            return;
         }
      } else if(code == itemTable[14][0]) {
         if(feature14Unlocked) {
            showMessage("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\u3002");
            return;
         }
      } else if(code == itemTable[17][0]) {
         if(swordFlightLevel > 0) {
            showMessage("\u60a8\u5df2\u62e5\u6709\u201c\u5fa1\u5251\u98de\u884c\u201d\u3002");
            return;
         }

         if(this.resultType == 6) {
            if(statBonuses != null) {
               text.append("\uff08");

               for(byte i = 0; i < statBonuses.length; ++i) {
                  if(statBonuses[i] > 0) {
                     text.append(Actor.statNames[i] + "+" + statBonuses[i] + "\uff0c");
                  }
               }
            }

            text.append("\u63099\u952e\u6216\u70b9\u51fb9\u6807\u8bc6\u5f00\u542f\u3001\u5173\u95ed\uff09");
         }

         if(GameView.instance.height > 220) {
            this.flyAnimation = new Sprite2();
            this.flyAnimation.loadSheetWithPath("/av/rolefly01.av", "/av/pics", 0);
            this.flyOffset = 100;
            this.flyAnimation.setSequence(0);
            this.flyY = (short)(this.topY + this.flyOffset);
            this.flyAnimation.setPosition(GameView.instance.width >> 1, this.flyY);
         }
      } else if(code == itemTable[18][0]) {
         if(feature18Unlocked) {
            showMessage("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\u3002");
            return;
         }
      } else if(code == itemTable[20][0]) {
         if(feature20Unlocked) {
            showMessage("\u60a8\u5df2\u5f00\u901a\u6b64\u529f\u80fd\u3002");
            return;
         }
      } else if(code == itemTable[12][0]) {
         // Refuses when the draws could overflow the bag. Example: with rateBase 30, 28 slots used
         // and a count of 5, 33 > 30, so the message reports 2 slots left and asks for 5.
         if(GameData.countEquipSlots() + this.buyCounts[this.priceIndex] > GameData.rateBase) {
            StringBuffer slots;
            (slots = new StringBuffer()).append("\u5305\u88f9\u4e2d\u88c5\u5907\u683c\u5b50");
            if(GameData.rateBase - GameData.countEquipSlots() > 0) {
               slots.append("\u5269" + (GameData.rateBase - GameData.countEquipSlots()) + "\u683c");
            } else {
               slots.append("\u5df2\u6ee1");
            }

            slots.append("\uff0c\u8bf7\u6e05\u7406\u51fa" + this.buyCounts[this.priceIndex] + "\u683c\u5b50\u518d\u6765\u5427");
            showMessage(slots.toString());
            return;
         }
      }

      // In the in-menu flow the pay type and price are read again from the priced row.
      if(this.resultType == 6 && this.buyPrices != null) {
         this.payType = (byte)this.buyPrices[this.priceIndex][0];
         this.silverCost = this.buyPrices[this.priceIndex][1];
      }

      int height = this.contentHeight;
      if(this.payType == 1) {
         if(code != itemTable[17][0]) {
            openPurchaseDialog(code, text.toString(), 0, this, this.silverCost);
            return;
         }

         // With the sprite shown, the page is made flyOffset pixels shorter so the text fits below
         // it.
         if(code == itemTable[17][0] && this.flyAnimation != null) {
            height -= this.flyOffset;
         }
      }

      // The page starts at topY here; paint moves it down when the sprite is drawn.
      this.pageView = new RichText();
      this.pageView.setOrigin(this.leftMargin, this.topY);
      this.pageView.setSize(this.contentWidth, height);
      this.pageView.addText(text.toString(), "\n", 12185686);
      if(this.payType == 2) {
         this.pageView.addText("\u9700\u82b1\u8d39\u94f6\u4e24\uff1a" + this.silverCost, null, 12185686);
      }

      this.pageView.computePages();
      this.state = 1;
   }

   static {
      // Both bonus arrays hold three shorts, with the multiplier at index 2 starting at 1; the
      // save format depends on these lengths.
      experienceBonus = new short[]{0, 0, 1};
      dropBonus = new short[]{0, 0, 1};
      pageSize = 40;
      byte[] reserved = new byte[]{0, 0};
      saveVersion = 1;
      statBonuses = new short[]{200, 100, 30, 50, 20, 20, 20};
      itemTable = new byte[][]{{0, 2, 2, 1}, {1, 3, 3, 0}, {2, 4, 4, 0}, {3, 13, 13, 4}, {4, 14, 10, 4}, {5, 21, 17, 4}, {6, 22, 17, 4}, {7, 23, 17, 4}, {8, 6, 6, 3}, {9, 24, 17, 4}, {10, 38, 3, 1}, {11, 25, 17, 4}, {12, 26, 17, 1}, {13, 39, 17, 4}, {14, 27, 17, 4}, {15, 3, 3, 1}, {16, 25, 17, 4}, {17, 36, 17, 4}, {18, 11, 11, 4}, {19, 15, 15, 1}, {20, 9, 9, 4}, {21, 28, 17, 1}, {22, 1, 1, 2}, {23, 1, 1, 2}, {24, 17, 17, 4}, {25, 10, 17, 4}, {26, 18, 17, 4}, {27, 16, 17, 1}, {28, 17, 17, 4}};
   }
}
