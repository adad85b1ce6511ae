/*
 * Modal message box in two modes: mode 0 shows paged text with a hint to press the confirm key,
 * and mode 1 is a yes/no prompt drawn with the yes/no icon. show stores the text and drops any old
 * text panel. draw lays out a vertically centred frame, builds the RichText on its first call and
 * paints it. onKey pages the text; on confirm it runs the effect chosen by the action field, which
 * callers set separately because show leaves it alone. close then hides the dialog, unhooks it
 * from GameView and resumes a tutorial script if one is running.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageDialog {
   private boolean visible;
   /**
    * 0 confirm only, 1 yes/no; draw paints nothing for any other value.
    */
   private byte dialogType;
   private String message;
   /**
    * Built on the first draw from message; show and close drop it so it is rebuilt for new text.
    */
   private RichText textPanel;
   /**
    * Chooses the effect of confirm: 1 advances the script, 2 opens UnusedView, 3 sells from the
    * menu, 6 sells equipment, 16 sets options state 13, 18 resets the game to the menu, 19 buys an
    * artifact; close resets it to 0.
    */
   byte action;

   public final void show(String text, int mode) {
      this.textPanel = null;
      this.dialogType = (byte)mode;
      this.message = text;
      this.visible = true;
   }

   public final void draw(Graphics g) {
      if (this.visible) {
         if (this.dialogType == 1 || this.dialogType == 0) {
            // The left margin is 30, 40 on 320x240 and 50 on 360x360; the right margin is half the
            // left, so a 320-wide screen gives 320 - 40 - 20 = 260.
            int dialogX = 30;
            if (GameView.instance.width == 320 && GameView.instance.height == 240) {
               dialogX = 40;
            } else if (GameView.instance.width == 360 && GameView.instance.height == 360) {
               dialogX = 50;
            }

            int dialogWidth = GameView.instance.width - dialogX - dialogX / 2;
            // The text area is three lines plus 10. Example in mode 0 with fontHeight 16:
            // textHeight 58, and 16 + 5 = 21 is more than 15, so dialogHeight becomes 58 + 15 + 21
            // = 94 instead of 88.
            int textHeight = 3 * ResourceUtils.fontHeight + 10;
            int dialogHeight = textHeight + 30;
            if (this.dialogType == 0) {
               if (ResourceUtils.fontHeight + 5 > 15) {
                  dialogHeight = textHeight + 15 + ResourceUtils.fontHeight + 5;
               }
            } else if (this.dialogType == 1) {
               if (Drawing.yesNoImage == null) {
                  // Loaded once and cached in Drawing.yesNoImage; if it stays null, the default
                  // height is kept.
                  Drawing.yesNoImage = ResourceCache.loadImage("/sys/yn.png", 0);
               }

               if (Drawing.yesNoImage != null && Drawing.yesNoImage.getHeight() + 5 > 15) {
                  dialogHeight = textHeight + 15 + Drawing.yesNoImage.getHeight() + 5;
               }
            }

            int dialogY = (GameView.instance.height - dialogHeight) / 2;
            GameMenuPanel.drawFrame(g, dialogX, dialogY, dialogWidth, dialogHeight, 2, 1);
            int contentX = dialogX + 15;
            int contentY = dialogY + 15;
            int contentWidth = dialogWidth - 30 - Drawing.textMargin;
            if (this.textPanel == null) {
               this.textPanel = new RichText();
               this.textPanel.setOrigin(contentX, contentY);
               this.textPanel.setSize(contentWidth, textHeight);
               this.textPanel.addText(this.message, "|", 12175062);
               // When the laid-out text is shorter than the reserved area, the panel shrinks to
               // fit before pages are computed.
               if (this.textPanel.height() < this.textPanel.height) {
                  this.textPanel.height = this.textPanel.height();
               }

               this.textPanel.computePages();
            }

            if (this.textPanel != null) {
               this.textPanel.paint(g, 2);
            }

            if (this.dialogType == 0) {
               if (GameConfig.touchScreen) {
                  // On touch screens the whole dialog rectangle is stored in Drawing.frameRect.
                  Drawing.frameRect = new int[] {
                        dialogX,
                        dialogY,
                        dialogWidth,
                        dialogHeight
                  };
               }

               // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the hint is centred over the
               // content area and sits 5 pixels above the bottom edge.
               ResourceUtils.drawOutlinedString(g, "确定键继续", contentX + contentWidth / 2, dialogY + dialogHeight - 5, 16769628, 15626775, 33);
            } else if (this.dialogType == 1) {
               Drawing.drawIcon(g, (byte)3, dialogX + 15 - 12, dialogY + dialogHeight - 2, dialogX + dialogWidth - 15 + 12);
            }

         }
      }
   }

   /**
    * Same page step as key 6.
    */
   private void scrollTextDown() {
      if (this.textPanel != null) {
         this.textPanel.navigatePage(6);
      }

   }

   /**
    * Keys 1 and 6 page the text, the left soft key or 8 confirms, and the right soft key cancels.
    * In mode 0, confirm closes only on the last page and otherwise scrolls; before the first draw
    * there is no panel, so confirm only scrolls.
    */
   public final void onKey(int keyAction) {
      if (this.visible) {
         if (keyAction == 1) {
            if (this.textPanel != null) {
               this.textPanel.navigatePage(1);
            }

         } else if (keyAction == 6) {
            this.scrollTextDown();
         } else if (keyAction == KeyMap.softLeftCode || keyAction == 8) {
            if (this.dialogType == 0) {
               if (this.textPanel != null && this.textPanel.isLastPage()) {
                  if (this.action == 1) {
                     GameView.instance.gameScreen.script.advanceScript(0);
                  }

                  this.close();
               } else {
                  this.scrollTextDown();
               }
            } else if (this.dialogType == 1) {
               if (this.action == 1) {
                  GameView.instance.gameScreen.script.advanceScript(0);
               } else if (this.action == 2) {
                  if (GameView.instance.gameScreen.unusedView == null) {
                     GameView.instance.gameScreen.unusedView = new UnusedView();
                  }

                  GameView.instance.gameScreen.unusedView.open();
               } else if (this.action == 3) {
                  int gained = 0;
                  // Sub mode 7 sells the selected equipment and sub mode 8 sells the selected item
                  // stack; either one drops back to sub mode 6 once its list is empty.
                  if (GameMenuPanel.subMode == 7) {
                     // sell the selected equipment
                     if (GameView.instance.gameScreen.menuView != null && GameMenuPanel.allItemList != null) {
                        Equipment equip = GameMenuPanel.allItemList.getCurrentEquip();
                        byte bag = -1;
                        if (equip != null) {
                           // The bag index is kind - 1, so an equipment kind below 1 leaves bag
                           // negative and nothing is sold; getPower() is the amount credited.
                           bag = (byte) (equip.getKind() - 1);
                        }

                        if (bag >= 0) {
                           short price = equip.getPower();
                           GameData.addMoney(price);
                           GameData.equipBags[bag] = GameData.removeEquip(GameData.equipBags[bag], equip);
                           GameMenuPanel.refreshAllEquipment();
                           if (GameMenuPanel.allItemList == null || GameMenuPanel.allItemList.size() <= 0) {
                              GameMenuPanel.subMode = 6;
                           }

                           GameMenuPanel.textView = null;
                        }
                     }
                  } else if (GameMenuPanel.subMode == 8) {
                     // sell the whole stack of the selected item
                     short itemId;
                     short amount;
                     // gained stays 0 unless the item is in the catalog and its sell price is
                     // positive; then it is price times count, for example 12 x 5 = 60. The first
                     // matching entry is removed from GameData.items either way.
                     if (ConsumableCatalog.indexOf(itemId = GameView.instance.gameScreen.menuView.usableItemList.getCurrentItem().itemId) >= 0
                           && (amount = GameView.instance.gameScreen.menuView.usableItemList.getCurrentItem().getSellPrice()) > 0) {
                        GameData.addMoney(gained = amount * ConsumableCatalog.countItem(itemId));
                     }

                     short soldId = itemId;

                     for (short k = 0; k < GameData.items.length; ++k) {
                        if (GameData.items[k].itemId == soldId) {
                           ConsumableCatalog[] catalog;
                           GameData.items = catalog = ConsumableCatalog.removeAt(GameData.items, k);
                           break;
                        }
                     }

                     GameView.instance.gameScreen.menuView.refreshUsableItems();
                     if (GameView.instance.gameScreen.menuView.usableItemList == null || GameView.instance.gameScreen.menuView.usableItemList.size() <= 0) {
                        GameMenuPanel.subMode = 6;
                     }

                     GameMenuPanel.textView = null;
                     GameView.instance.showText("获得银两" + gained, true);
                  }
               } else if (this.action == 6) {
                  short price = 0;
                  // Only sub mode 4 sells; in other modes a price of 0 is shown. With no bag
                  // selection, the role's equipped item in that slot is removed and battlers are
                  // synced; otherwise the selected item leaves the bag at the same slot index.
                  if (GameMenuPanel.subMode == 4) {
                     Equipment selected;
                     if ((selected = GameView.instance.gameScreen.menuView.equipList[GameView.instance.gameScreen.menuView.selectedSlot].getCurrentEquip()) == null) {
                        price = GameMenuPanel.roles[GameMenuPanel.roleIndex].equipment[GameView.instance.gameScreen.menuView.selectedSlot].getPower();
                        GameMenuPanel.roles[GameMenuPanel.roleIndex].equipment[GameView.instance.gameScreen.menuView.selectedSlot] = null;
                        GameView.instance.gameScreen.menuView.refreshEquipList();
                        GameData.syncBattlers(new Actor[] {GameMenuPanel.roles[GameMenuPanel.roleIndex]});
                     } else {
                        price = selected.getPower();
                        GameData.equipBags[GameView.instance.gameScreen.menuView.selectedSlot] = GameData.removeEquip(GameData.equipBags[GameView.instance.gameScreen.menuView.selectedSlot], selected);
                        GameView.instance.gameScreen.menuView.refreshEquipList();
                     }

                     GameData.addMoney(price);
                     GameMenuPanel.textView = null;
                     GameMenuPanel.messageBox = null;
                  }

                  GameView.instance.showText("获得银两" + price, true);
               } else if (this.action == 16) {
                  GameView.instance.optionsScreen.state = 13;
               } else if (this.action == 19) {
                  // Marks the artifact owned and deducts column 1 of its artifactCosts row from
                  // money.
                  short artifactIndex = Artifact.indexOfArtifact(Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].templateId);
                  Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].owned = true;
                  GameData.money -= Artifact.artifactCosts[artifactIndex][1];
                  GameView.instance.showText("购买成功", true);
                  GameMenuPanel.loadRoleImages();
               } else if (this.action == 18) {
                  // Wipes game data, optionally waits for collection, stops music and returns to
                  // the main menu.
                  GameData.resetAll();
                  // GameConfig.moreSleep gives the collector time to free game data before the menu
                  // loads.
                  if (GameConfig.moreSleep) {
                     try {
                        System.gc();
                        Thread.sleep(200L);
                     } catch (InterruptedException e) {
                        ;
                     }
                  }

                  Main.instance.stopMusic();
                  Main.instance.showMenu();
               }

               // Every yes branch ends by closing the dialog.
               this.close();
            }
         } else if (keyAction == KeyMap.softRightCode) {
            // With action 1, the script advances on cancel as well, so it continues whichever
            // choice is made.
            if (this.action == 1) {
               GameView.instance.gameScreen.script.advanceScript(0);
            }

            this.close();
         }
      }
   }

   /**
    * A running tutorial is ended here: its flag and the menu message box are cleared and the
    * script advances with 3.
    */
   private void close() {
      GameView.instance.dialogShowing = false;
      this.visible = false;
      this.textPanel = null;
      this.action = 0;
      GameView.instance.dialog = null;
      if (GameView.instance.gameScreen != null && GameView.instance.gameScreen.script != null && GameView.instance.gameScreen.script.teaching) {
         GameView.instance.gameScreen.script.teaching = false;
         GameMenuPanel.messageBox = null;
         GameView.instance.gameScreen.script.advanceScript(3);
      }

   }
}
