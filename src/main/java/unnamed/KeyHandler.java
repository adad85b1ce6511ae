/*
 * Routes every key press made while the in-game menu is up, and keeps the menu state in the static
 * fields of GameMenuPanel and the current game screen. handleKey first drops keys in several
 * cases: while a save is running, while no menu exists, while an action is pending, while the menu
 * is not ready, and during a tutorial step when the key is the wrong one. It then dispatches on
 * GameMenuPanel.mode, either inline or through handleBagKey, handleTaskKey and handleWeaponKey,
 * and GameMenuPanel.subMode then picks the page. A non-null popupLines means a popup is open, and
 * the popup takes keys before its page. The soft-right key backs out one level, and resetIfPending
 * can close the whole menu instead; after that, menuView is null.
 */
package unnamed;

/**
 * All members are static, so every call reads and writes the same shared state: the two flags
 * below plus the static fields of GameMenuPanel.
 */
public final class KeyHandler {
   /**
    * When set, the soft-right key on the system list (mode 8, subMode 12) closes the menu through
    * resetToTitle instead of returning to mode 1, and the flag is cleared there.
    */
   static boolean confirmPending = false;
   /**
    * Makes resetIfPending close the whole menu on the next back-out; resetIfPending clears it
    * again.
    */
   static boolean pendingReset = false;

   /**
    * The guards below run in a fixed order, and each one returns before any menu page sees the
    * key. Every exception is caught at the end, so a failing branch keeps whatever state it
    * changed before the throw.
    */
   public static void handleKey(int keyCode) {
      try {
         // upgradeInfo is the LoadingScreen started when saving (subMode 15). While it is
         // non-null, every key is ignored, including the soft-right key.
         if(GameView.instance.gameScreen.menuView != null && GameView.instance.gameScreen.menuView.upgradeInfo != null) {
            return;
         }

         // With no menu object there is nothing to route to, so the screen's subState is forced
         // back to 0 and the key is dropped.
         if(GameView.instance.gameScreen.menuView == null) {
            GameView.instance.gameScreen.subState = 0;
            return;
         }

         // While an action is pending, keys go only to unusedView, if one exists. Otherwise they
         // are dropped, and the menu never sees them.
         if(GameView.instance.gameScreen.pendingAction) {
            if(GameView.instance.gameScreen.unusedView != null) {
               GameView.instance.gameScreen.unusedView.handleKey(keyCode);
            }

            return;
         }

         if(!GameView.instance.gameScreen.menuView.ready) {
            return;
         }

         // while an event waits for input, only the key named by its command is accepted
         if(GameView.instance.gameScreen.script.teaching) {
            // matched stays false for any teachName not listed, so an unknown command rejects
            // every key and keeps showing the hint. Example: with teachName "上" (up), key 6 does
            // not match, so the hint is shown and the method returns.
            boolean matched = false;
            if(GameView.instance.gameScreen.script.teachName.equals("左软键")) {
               // The left soft key and code 8 are accepted together here, just as they are for
               // confirming everywhere else in this class.
               if(keyCode == KeyMap.softLeftCode || keyCode == 8) {
                  matched = true;
               }
            } else if(GameView.instance.gameScreen.script.teachName.equals("右软键")) {
               if(keyCode == KeyMap.softRightCode) {
                  matched = true;
               }
            } else if(GameView.instance.gameScreen.script.teachName.equals("上")) {
               if(keyCode == 1) {
                  matched = true;
               }
            } else if(GameView.instance.gameScreen.script.teachName.equals("下")) {
               if(keyCode == 6) {
                  matched = true;
               }
            } else if(GameView.instance.gameScreen.script.teachName.equals("左")) {
               if(keyCode == 2) {
                  matched = true;
               }
            } else if(GameView.instance.gameScreen.script.teachName.equals("右") && keyCode == 5) {
               matched = true;
            }

            // A rejected key leaves teaching set, so the same check runs again on the next press.
            if(!matched) {
               GameView.instance.showText(GameView.instance.gameScreen.script.teachHint, true);
               return;
            }
         }

         // Mode 1 is the top menu bar. Left and right (codes 2 and 5) move the selection, confirm
         // runs the chosen entry, the soft-right key closes the menu, and up/down are ignored.
         if(GameMenuPanel.mode == 1) {
            if(keyCode == KeyMap.softRightCode) {
               resetToTitle();
               return;
            }

            if(keyCode == 2) {
               GameView.instance.gameScreen.menuView.selectPrevious();
            } else if(keyCode == 5) {
               GameView.instance.gameScreen.menuView.selectNext();
            } else if(keyCode == KeyMap.softLeftCode || keyCode == 8) {
               GameView.instance.gameScreen.menuView.confirmSelection();
            }
         } else if(GameMenuPanel.mode == 2) {
            // The cache check runs on every key in mode 2, before the key itself is handled.
            if(GameMenuPanel.cacheDirty) {
               GameMenuPanel.resetCaches();
            }

            // When resetIfPending returns true, the menu is already gone, so mode is only set back
            // to 1 when it returns false. roleIndex is reset in both cases.
            if(keyCode == KeyMap.softRightCode) {
               if(!resetIfPending()) {
                  GameMenuPanel.mode = 1;
               }

               GameMenuPanel.roleIndex = 0;
            } else {
               // Only '*' and '#' change the role, because axis 2 ignores other keys. messageBox
               // is cleared even when the cursor did not move.
               GameMenuPanel.roleIndex = moveCursor(keyCode, 2, GameMenuPanel.roles.length, GameMenuPanel.roleIndex);
               GameMenuPanel.messageBox = null;
            }
         } else if(GameMenuPanel.mode == 3) {
            // Mode 3 is the skill page. Drawing.reset runs before every key, whichever branch
            // follows.
            Drawing.reset();
            if(keyCode != KeyMap.softLeftCode && keyCode != 8) {
               if(keyCode == KeyMap.softRightCode) {
                  // This loop does the same role cleanup as resetToTitle. It detaches each role's
                  // linkedSprite and deactivates every role whose aiMode is not 1. The loop
                  // condition skips it when roles is null.
                  for(int i = 0; GameMenuPanel.roles != null && i < GameMenuPanel.roles.length; ++i) {
                     GameMenuPanel.roles[i].linkedSprite = null;
                     if(GameMenuPanel.roles[i].aiMode != 1) {
                        GameMenuPanel.roles[i].active = false;
                     }
                  }

                  if(!resetIfPending()) {
                     GameMenuPanel.mode = 1;
                     // This stays inside the branch because after a reset menuView is null and
                     // learnedSkills could not be reached.
                     GameView.instance.gameScreen.menuView.learnedSkills.selectedIndex = 0;
                  }

                  GameMenuPanel.roleIndex = 0;
                  GameMenuPanel.textView = null;
               } else if(keyCode != 42 && keyCode != 35) {
                  if(keyCode == 1 || keyCode == 6 || keyCode == 2 || keyCode == 5) {
                     GameView.instance.gameScreen.menuView.learnedSkills.handleKey(keyCode, true);
                     GameMenuPanel.textView = null;
                  }
               } else {
                  // After changing role, the list is reloaded and its cursor reset before the
                  // skill demo is prepared from it. The demo reads the new list, so this order
                  // matters.
                  GameMenuPanel.roleIndex = moveCursor(keyCode, 2, GameMenuPanel.roles.length, GameMenuPanel.roleIndex);
                  GameView.instance.gameScreen.menuView.refreshSkillList();
                  GameMenuPanel.textView = null;
                  GameView.instance.gameScreen.menuView.learnedSkills.selectedIndex = 0;
                  GameView.instance.gameScreen.menuView.prepareSkillAnimation(GameMenuPanel.roles[GameMenuPanel.roleIndex], GameView.instance.gameScreen.menuView.learnedSkills.getSelectedSkill());
               }
            } else if(!GameView.instance.gameScreen.menuView.learnedSkills.getSelectedSkill().isMaxLevel()) {
               // Confirm raises the selected skill one level for the role on screen. A skill
               // already at max level gets the "已达最高重" dialog instead.
               GameView.instance.gameScreen.menuView.learnedSkills.getSelectedSkill().levelUp(GameMenuPanel.roles[GameMenuPanel.roleIndex]);
               GameMenuPanel.textView = null;
            } else {
               GameView.instance.showDialog("已达最高重", (byte)0, 0);
            }
         } else if(GameMenuPanel.mode == 5) {
            // Mode 5, the bag, is handled entirely in handleBagKey.
            handleBagKey(keyCode);
         } else if(GameMenuPanel.mode == 4) {
            // Mode 4 is the equipment page. When popupLines is non-null, the popup is open and
            // handles the key before the slot view or the item list does.
            Drawing.reset();
            if(GameMenuPanel.popupLines != null) {
               if(keyCode != KeyMap.softLeftCode && keyCode != 8) {
                  if(keyCode == KeyMap.softRightCode) {
                     GameMenuPanel.clearPopup();
                  } else if(keyCode == 1 || keyCode == 6) {
                     GameMenuPanel.popupSelected = moveCursor(keyCode, 3, GameMenuPanel.popupLines.length, GameMenuPanel.popupSelected);
                  }
               } else {
                  // In subMode 4 the action is picked by comparing the chosen label text, so these
                  // strings must match the popup arrays built further down for this list.
                  if(GameMenuPanel.subMode == 4) {
                     if(GameMenuPanel.popupLines[GameMenuPanel.popupSelected].equals("信息")) {
                        GameMenuPanel.textView = null;
                        GameMenuPanel.messageBox = null;
                        Equipment item;
                        // The item comes from the bag list first. When the list has no current
                        // entry, the item already worn in the selected slot is used instead.
                        if((item = GameView.instance.gameScreen.menuView.equipList[GameView.instance.gameScreen.menuView.selectedSlot].getCurrentEquip()) == null) {
                           item = GameMenuPanel.roles[GameMenuPanel.roleIndex].equipment[GameView.instance.gameScreen.menuView.selectedSlot];
                        }

                        GameMenuPanel.buildAffixList(item);
                        GameMenuPanel.subMode = 5;
                     } else if(!GameMenuPanel.popupLines[GameMenuPanel.popupSelected].equals("穿上") && !GameMenuPanel.popupLines[GameMenuPanel.popupSelected].equals("替换")) {
                        // Selling only opens a yes/no dialog (type 1, id 6) that quotes the price
                        // returned by getPower. Nothing is sold in this method.
                        if(GameMenuPanel.popupLines[GameMenuPanel.popupSelected].equals("出售")) {
                           Equipment item;
                           short price;
                           if((item = GameView.instance.gameScreen.menuView.equipList[GameView.instance.gameScreen.menuView.selectedSlot].getCurrentEquip()) == null) {
                              price = GameMenuPanel.roles[GameMenuPanel.roleIndex].equipment[GameView.instance.gameScreen.menuView.selectedSlot].getPower();
                           } else {
                              price = item.getPower();
                           }

                           String message = "出售该装备将获得银两" + price + "，是否出售？";
                           GameView.instance.showDialog(message, (byte)1, 6);
                        } else if(GameMenuPanel.popupLines[GameMenuPanel.popupSelected].equals("脱下")) {
                           GameView.instance.gameScreen.menuView.unequipItem();
                        }
                     } else if(GameView.instance.gameScreen.menuView.canEquipSelected()) {
                        GameView.instance.gameScreen.menuView.equipItem();
                        GameMenuPanel.textView = null;
                        GameMenuPanel.messageBox = null;
                        if(GameMenuPanel.popupLines[GameMenuPanel.popupSelected].equals("穿上") && (GameData.equipBags == null || GameData.equipBags[GameView.instance.gameScreen.menuView.selectedSlot] == null || GameData.equipBags[GameView.instance.gameScreen.menuView.selectedSlot].length <= 0)) {
                           GameMenuPanel.subMode = 3;
                        }
                     } else {
                        GameView.instance.showDialog("抱歉，穿戴条件不够", (byte)0, 0);
                     }
                  } else if(GameMenuPanel.subMode == 3) {
                     // In the slot-view popup, "脱下" takes the item off. "换装" opens the bag list
                     // for the slot, or shows "包中无" followed by the slot name when that bag is
                     // empty.
                     if(GameMenuPanel.popupLines[GameMenuPanel.popupSelected].equals("脱下")) {
                        GameView.instance.gameScreen.menuView.unequipItem();
                        GameMenuPanel.textView = null;
                        GameMenuPanel.messageBox = null;
                     } else if(GameMenuPanel.popupLines[GameMenuPanel.popupSelected].equals("换装")) {
                        if(GameData.equipBags != null && GameData.equipBags[GameView.instance.gameScreen.menuView.selectedSlot] != null && GameData.equipBags[GameView.instance.gameScreen.menuView.selectedSlot].length > 0) {
                           GameMenuPanel.textView = null;
                           GameMenuPanel.messageBox = null;
                           GameView.instance.gameScreen.menuView.refreshEquipList();
                           GameMenuPanel.subMode = 4;
                        } else {
                           GameView.instance.showText("包中无" + Equipment.slotNames[GameView.instance.gameScreen.menuView.selectedSlot], true);
                        }
                     }
                  }

                  // The popup is closed after every confirm, whichever action ran or failed.
                  GameMenuPanel.clearPopup();
               }
            } else if(GameMenuPanel.subMode == 3) {
               if(keyCode != KeyMap.softLeftCode && keyCode != 8) {
                  if(keyCode == KeyMap.softRightCode) {
                     if(!resetIfPending()) {
                        GameMenuPanel.mode = 1;
                        GameView.instance.gameScreen.menuView.selectedSlot = 0;
                     }

                     GameMenuPanel.roleIndex = 0;
                     GameMenuPanel.clearPopup();
                     GameMenuPanel.textView = null;
                     GameMenuPanel.messageBox = null;
                  } else if(keyCode != 1 && keyCode != 6 && keyCode != 2 && keyCode != 5) {
                     // Only '*' and '#' reach a new role here, because the other non-direction
                     // keys leave the cursor unchanged on axis 2.
                     GameMenuPanel.roleIndex = moveCursor(keyCode, 2, GameMenuPanel.roles.length, GameMenuPanel.roleIndex);
                     GameMenuPanel.textView = null;
                     GameMenuPanel.messageBox = null;
                  } else {
                     // move the cursor between the equipment slots
                     GameMenuPanel panel = GameView.instance.gameScreen.menuView;
                     byte slot = GameView.instance.gameScreen.menuView.selectedSlot;
                     // The six slots form a grid of three rows and two columns. Up and down wrap
                     // within a column (0→2→4 and 1→3→5), and left and right both swap a slot with
                     // its row partner. Example: slot 4 with the down key goes to 0, and slot 3
                     // with left goes to 2.
                     if(slot == 0) {
                        if(keyCode == 1) {
                           slot = 4;
                        } else if(keyCode == 6) {
                           slot = 2;
                        } else if(keyCode == 2) {
                           slot = 1;
                        } else if(keyCode == 5) {
                           slot = 1;
                        }
                     } else if(slot == 1) {
                        if(keyCode == 1) {
                           slot = 5;
                        } else if(keyCode == 6) {
                           slot = 3;
                        } else if(keyCode == 2) {
                           slot = 0;
                        } else if(keyCode == 5) {
                           slot = 0;
                        }
                     } else if(slot == 2) {
                        if(keyCode == 1) {
                           slot = 0;
                        } else if(keyCode == 6) {
                           slot = 4;
                        } else if(keyCode == 2) {
                           slot = 3;
                        } else if(keyCode == 5) {
                           slot = 3;
                        }
                     } else if(slot == 3) {
                        if(keyCode == 1) {
                           slot = 1;
                        } else if(keyCode == 6) {
                           slot = 5;
                        } else if(keyCode == 2) {
                           slot = 2;
                        } else if(keyCode == 5) {
                           slot = 2;
                        }
                     } else if(slot == 4) {
                        if(keyCode == 1) {
                           slot = 2;
                        } else if(keyCode == 6) {
                           slot = 0;
                        } else if(keyCode == 2) {
                           slot = 5;
                        } else if(keyCode == 5) {
                           slot = 5;
                        }
                     } else if(slot == 5) {
                        if(keyCode == 1) {
                           slot = 3;
                        } else if(keyCode == 6) {
                           slot = 1;
                        } else if(keyCode == 2) {
                           slot = 4;
                        } else if(keyCode == 5) {
                           slot = 4;
                        }
                     }

                     panel.selectedSlot = slot;
                     GameMenuPanel.textView = null;
                     GameMenuPanel.messageBox = null;
                  }
               } else if(GameMenuPanel.roles[GameMenuPanel.roleIndex].equipment[GameView.instance.gameScreen.menuView.selectedSlot] != null && GameMenuPanel.roles[GameMenuPanel.roleIndex].equipment[GameView.instance.gameScreen.menuView.selectedSlot].itemId > 0) {
                  GameMenuPanel.popupLines = new String[]{"换装", "脱下"};
               } else if(GameData.equipBags != null && GameData.equipBags[GameView.instance.gameScreen.menuView.selectedSlot] != null && GameData.equipBags[GameView.instance.gameScreen.menuView.selectedSlot].length > 0) {
                  GameMenuPanel.textView = null;
                  GameMenuPanel.messageBox = null;
                  GameView.instance.gameScreen.menuView.refreshEquipList();
                  GameMenuPanel.subMode = 4;
               } else {
                  GameView.instance.showText("包中无" + Equipment.slotNames[GameView.instance.gameScreen.menuView.selectedSlot], true);
               }
            } else if(GameMenuPanel.subMode == 5) {
               // subMode 5 shows the affix list of one item. The soft-right key returns to the bag
               // list, and up/down scroll the affixes.
               if(keyCode == KeyMap.softRightCode) {
                  GameMenuPanel.subMode = 4;
                  GameMenuPanel.textView = null;
                  GameMenuPanel.messageBox = null;
               } else if(keyCode == 1 || keyCode == 6) {
                  GameMenuPanel.affixList.handleKey(keyCode, true);
               }
            } else if(GameMenuPanel.subMode == 4) {
               // A popup opens only when the bag list for the slot is non-empty. Its options
               // depend on whether the role already wears something in that slot:
               // replace/remove/info/sell, or equip/info/sell.
               if(keyCode == KeyMap.softLeftCode || keyCode == 8) {
                  if(GameView.instance.gameScreen.menuView.equipList[GameView.instance.gameScreen.menuView.selectedSlot].size() > 0) {
                     if(GameMenuPanel.roles[GameMenuPanel.roleIndex].equipment[GameView.instance.gameScreen.menuView.selectedSlot] != null) {
                        GameMenuPanel.popupLines = new String[]{"替换", "脱下", "信息", "出售"};
                     } else {
                        GameMenuPanel.popupLines = new String[]{"穿上", "信息", "出售"};
                     }
                  }
               } else if(keyCode == KeyMap.softRightCode) {
                  // Going back from the bag list to the slot view drops the description and the
                  // message box, so they are rebuilt for the slot.
                  GameMenuPanel.subMode = 3;
                  GameMenuPanel.textView = null;
                  GameMenuPanel.messageBox = null;
               } else if(keyCode == 1 || keyCode == 6 || keyCode == 2 || keyCode == 5) {
                  GameMenuPanel.textView = null;
                  GameView.instance.gameScreen.menuView.equipList[GameView.instance.gameScreen.menuView.selectedSlot].handleKey(keyCode, true);
               }
            }
         } else if(GameMenuPanel.mode == 7) {
            // Modes 7 and 9 share handleTaskKey and differ only in its taskKind argument, 0 or 1.
            handleTaskKey(keyCode, 0);
         } else if(GameMenuPanel.mode == 8) {
            // Every sub-page of mode 8 is nested inside this check, so all of them, including
            // save/load, settings and help, do nothing while helpList is null or empty.
            if(GameMenuPanel.helpList != null && GameMenuPanel.helpList.size() > 0) {
               // subMode 12 is the system list. Confirm acts on the label text of the selected
               // entry.
               if(GameMenuPanel.subMode == 12) {
                  if(keyCode == KeyMap.softLeftCode || keyCode == 8) {
                     if(GameMenuPanel.helpList.label().equals("购买银两")) {
                        // When disableEntry is set, each of the shop, gift and service entries
                        // shows "暂不能进入" and opens nothing.
                        if(GameScreen.disableEntry) {
                           GameView.instance.showText("暂不能进入", true);
                        } else {
                           // unusedView is created once, on first use, and then reused.
                           if(GameView.instance.gameScreen.unusedView == null) {
                              GameView.instance.gameScreen.unusedView = new UnusedView();
                           }

                           GameView.instance.gameScreen.unusedView.open();
                        }
                     } else if(GameMenuPanel.helpList.label().equals("超值服务")) {
                        if(GameScreen.disableEntry) {
                           GameView.instance.showText("暂不能进入", true);
                        } else {
                           // Each opening builds a new ShopScreen from a config resource path.
                           // subState 6 switches the screen over to it.
                           GameView.instance.gameScreen.shopScreen = new ShopScreen();
                           GameView.instance.gameScreen.shopScreen.title = "超值服务";
                           GameView.instance.gameScreen.shopScreen.loadConfig("/data/smsmenu.txt");
                           GameView.instance.gameScreen.subState = 6;
                        }
                     } else if(!GameMenuPanel.helpList.label().equals("随身商店") && !GameMenuPanel.helpList.label().equals("藏经阁")) {
                        if(GameMenuPanel.helpList.label().equals("礼包奖励")) {
                           if(GameScreen.disableEntry) {
                              GameView.instance.showText("暂不能进入", true);
                           } else {
                              GameView.instance.gameScreen.giftPanel = new GiftRewardPanel();
                              GameView.instance.gameScreen.giftPanel.loadData();
                           }
                        } else if(GameMenuPanel.helpList.label().equals("储存记录")) {
                           // Records are loaded only when previews are enabled and recordColors is
                           // still null. Both save (15) and load (16) start at slot 0.
                           if(GameData.withPreview && GameData.recordColors == null) {
                              GameData.loadRecords();
                           }

                           GameView.instance.gameScreen.menuView.saveSlot = 0;
                           GameMenuPanel.subMode = 15;
                        } else if(GameMenuPanel.helpList.label().equals("读取记录")) {
                           if(GameData.withPreview && GameData.recordColors == null) {
                              GameData.loadRecords();
                           }

                           GameView.instance.gameScreen.menuView.saveSlot = 0;
                           GameMenuPanel.subMode = 16;
                        } else if(GameMenuPanel.helpList.label().equals("游戏设置")) {
                           GameMenuPanel.subMode = 13;
                        } else if(GameMenuPanel.helpList.label().equals("游戏帮助")) {
                           GameView.instance.gameScreen.menuView.loadHelp();
                           GameMenuPanel.subMode = 14;
                        } else if(GameMenuPanel.helpList.label().equals("返回标题")) {
                           // Returning to the title only asks for confirmation here (dialog id
                           // 18).
                           GameView.instance.showDialog("确定返回到标题？", (byte)1, 18);
                        } else if(GameMenuPanel.helpList.label().equals("积分")) {
                           GameView.instance.showDialog("当前积分：" + GameData.totalScore(), (byte)0, 0);
                        }
                     } else if(GameScreen.disableEntry) {
                        GameView.instance.showText("暂不能进入", true);
                     } else {
                        GameView.instance.gameScreen.shopScreen = new ShopScreen();
                        GameView.instance.gameScreen.shopScreen.title = "藏经阁";
                        GameView.instance.gameScreen.shopScreen.loadConfig("/data/buybymoney.txt");
                        GameView.instance.gameScreen.subState = 6;
                     }
                  } else if(keyCode != 1 && keyCode != 6) {
                     // Every key other than up, down and soft right is ignored on the system list.
                     // The soft-right key drops helpList before deciding whether to close the menu
                     // or go back to mode 1.
                     if(keyCode == KeyMap.softRightCode) {
                        GameMenuPanel.helpList = null;
                        if(confirmPending) {
                           confirmPending = false;
                           GameMenuPanel.subMode = 0;
                           resetToTitle();
                        } else {
                           GameMenuPanel.mode = 1;
                        }
                     }
                  } else {
                     GameMenuPanel.helpList.handleKey(keyCode, true);
                  }
               } else if(GameMenuPanel.subMode != 15 && GameMenuPanel.subMode != 16) {
                  // subMode 14 is the help topic list, and confirm opens the topic page (17). The
                  // soft-right key rebuilds the system list through showMenu and sets its
                  // selection to index 6 before returning to subMode 12.
                  if(GameMenuPanel.subMode == 14) {
                     if(keyCode != 8 && keyCode != KeyMap.softLeftCode) {
                        if(keyCode == KeyMap.softRightCode) {
                           GameMenuPanel.showMenu(GameView.instance.gameScreen.menuView.menuItems, true, true);
                           GameMenuPanel.helpList.selectedIndex = 6;
                           GameMenuPanel.subMode = 12;
                           GameMenuPanel.messageBox = null;
                        } else if(keyCode == 1 || keyCode == 6) {
                           GameMenuPanel.helpList.handleKey(keyCode, true);
                        }
                     } else {
                        GameMenuPanel.subMode = 17;
                     }
                  } else if(GameMenuPanel.subMode == 17) {
                     // On a help page, the soft-right key discards helpBox so that it is rebuilt
                     // the next time. Other keys turn pages only while helpBox exists.
                     if(keyCode == KeyMap.softRightCode) {
                        GameMenuPanel.subMode = 14;
                        GameView.instance.gameScreen.menuView.helpBox = null;
                     } else if(GameView.instance.gameScreen.menuView.helpBox != null) {
                        GameView.instance.gameScreen.menuView.helpBox.navigatePage(keyCode);
                     }
                  } else if(GameMenuPanel.subMode == 13) {
                     // subMode 13 is settings. Leaving it clears the MainMenu text caches, and any
                     // other key is passed to adjustVolume.
                     if(keyCode == KeyMap.softRightCode) {
                        GameMenuPanel.subMode = 12;
                        GameMenuPanel.messageBox = null;
                        MainMenu.aboutText = null;
                        MainMenu.storyLines = null;
                     } else {
                        MainMenu.adjustVolume(keyCode);
                     }
                  }
               } else if(keyCode != KeyMap.softLeftCode && keyCode != 8) {
                  if(keyCode == 1) {
                     if(GameView.instance.gameScreen.menuView.saveSlot > 0) {
                        GameView.instance.gameScreen.menuView.saveSlot--;
                     } else {
                        GameView.instance.gameScreen.menuView.saveSlot = (byte)(GameData.recordNames.length - 1);
                     }
                  } else if(keyCode == 6) {
                     if(GameView.instance.gameScreen.menuView.saveSlot < GameData.recordNames.length - 1) {
                        GameView.instance.gameScreen.menuView.saveSlot++;
                     } else {
                        GameView.instance.gameScreen.menuView.saveSlot = 0;
                     }
                  } else if(keyCode == KeyMap.softRightCode && GameView.instance.gameScreen.menuView.upgradeInfo == null) {
                     GameMenuPanel.subMode = 12;
                     GameMenuPanel.messageBox = null;
                  }
               } else {
                  byte slot = GameView.instance.gameScreen.menuView.saveSlot;
                  // Saving to any slot above 0 needs feature20Unlocked; without it, an info panel
                  // offers to unlock the extra slots. Otherwise a LoadingScreen in mode 1 saves
                  // into the slot, and the first guard in handleKey then blocks keys while it
                  // runs.
                  if(GameMenuPanel.subMode == 15) {
                     if(!ShopScreen.feature20Unlocked && slot > 0) {
                        GameView.instance.gameScreen.openInfoPanel(ShopScreen.itemTable[20][0], "该存档为附加存档，是否开启全部附加存档？", 2000, 0, (byte)1, (byte)2);
                     } else if(GameView.instance.gameScreen.menuView.upgradeInfo == null) {
                        GameView.instance.gameScreen.menuView.upgradeInfo = new LoadingScreen();
                        if(GameView.instance.gameScreen.menuView.upgradeInfo != null) {
                           GameView.instance.gameScreen.menuView.upgradeInfo.mode = 1;
                           GameView.instance.gameScreen.menuView.upgradeInfo.savedCount = slot;
                           GameView.instance.gameScreen.menuView.upgradeInfo.start();
                        }
                     }
                  } else if(GameData.recordSummaries != null && GameData.recordSummaries[slot] != null) {
                     // Loading is possible only when a summary exists for the slot. It resets all
                     // game data and restarts the game from that slot through Main.
                     GameData.resetAll();
                     Main.instance.soundEnabled = true;
                     Main.instance.saveSlot = slot;
                     Main.instance.continueGame();
                     // The menu and its script went with the old GameScreen: nothing below may touch them.
                     return;
                  } else {
                     GameView.instance.showText("没有存档数据", true);
                  }
               }
            }
         } else if(GameMenuPanel.mode == 9) {
            // Mode 9 is the second task view (taskKind 1), and mode 10 is the artifact page.
            handleTaskKey(keyCode, 1);
         } else if(GameMenuPanel.mode == 10) {
            handleWeaponKey(keyCode);
         }

         // A tutorial step is reached here only with a matching key, and it is completed only once
         // no dialog is showing. If the key opened a dialog, teaching stays set and the step ends
         // on a later accepted key. Branches that return early, such as closing the menu from mode
         // 1, skip this step.
         if(GameView.instance.gameScreen.script.teaching && !GameView.instance.dialogShowing) {
            GameView.instance.gameScreen.script.teaching = false;
            GameMenuPanel.messageBox = null;
            GameView.instance.gameScreen.script.advanceScript(3);
         }
      } catch (Exception e) {
         // Any exception from the branches above is printed and swallowed, so a key never
         // propagates an error to the caller.
         e.printStackTrace();
      }
   }

   /**
    * Closes the menu entirely and always returns true. Afterwards roles and menuView are null, so
    * a caller must not touch either one.
    */
   private static boolean resetToTitle() {
      GameMenuPanel.subMode = 0;

      // The loop condition makes this a no-op when roles is already null.
      for(int i = 0; GameMenuPanel.roles != null && i < GameMenuPanel.roles.length; ++i) {
         GameMenuPanel.roles[i].linkedSprite = null;
         if(GameMenuPanel.roles[i].aiMode != 1) {
            GameMenuPanel.roles[i].active = false;
         }
      }

      GameMenuPanel.roles = null;
      GameMenuPanel.roleIndex = 0;
      GameMenuPanel.selectedPos = 0;
      GameMenuPanel.clearPopup();
      GameMenuPanel.helpList = null;
      GameMenuPanel.messageBox = null;
      // With menuView null, the next handleKey call takes the second guard and resets subState.
      GameView.instance.gameScreen.menuView = null;
      GameView.instance.gameScreen.updateSpriteStates();
      GameView.instance.gameScreen.finishLoading();
      // Images and cached resources are released only when GameConfig.noCache is set.
      if(GameConfig.noCache) {
         Drawing.reset();
         GameMenuPanel.clearImages();
         ResourceCache.purge(0);
      }

      return true;
   }

   /**
    * Handles keys in the bag (mode 5). An open popup is checked first, then subMode 6 (tab bar), 7
    * (equipment list), 8 (usable items), 9 (item pool) and 10/11 (picking the target role).
    */
   private static void handleBagKey(int keyCode) {
      Drawing.reset();
      if(GameMenuPanel.popupLines != null) {
         if(keyCode != KeyMap.softLeftCode && keyCode != 8) {
            if(keyCode == KeyMap.softRightCode) {
               GameMenuPanel.clearPopup();
               return;
            }

            if(keyCode == 1 || keyCode == 6) {
               // Inside a popup, up and down wrap over its lines; every other key except the two
               // soft keys and code 8 is ignored.
               GameMenuPanel.popupSelected = moveCursor(keyCode, 3, GameMenuPanel.popupLines.length, GameMenuPanel.popupSelected);
            }

            return;
         }

         // "装备" (equip) picks lastRoleIndex as the target and derives the slot as kind minus 1, so
         // an item of kind 1 goes to slot 0; then subMode 10 lets the player pick the role. "出售"
         // (sell) only opens a yes/no dialog with id 3.
         if(GameMenuPanel.subMode == 7) {
            Equipment item;
            if(GameMenuPanel.allItemList != null && (item = GameMenuPanel.allItemList.getCurrentEquip()) != null) {
               if(GameMenuPanel.popupLines[GameMenuPanel.popupSelected].equals("装备")) {
                  GameView.instance.gameScreen.menuView.selectedRoleIndices = new byte[]{GameMenuPanel.lastRoleIndex};
                  GameMenuPanel.selectedPos = 0;
                  GameView.instance.gameScreen.menuView.selectedSlot = (byte)(item.getKind() - 1);
                  GameMenuPanel.textView = null;
                  GameMenuPanel.messageBox = null;
                  GameMenuPanel.subMode = 10;
               } else if(GameMenuPanel.popupLines[GameMenuPanel.popupSelected].equals("出售")) {
                  short price = item.getPower();
                  String message = "出售该装备将获得银两" + price + "，是否出售？";
                  GameView.instance.showDialog(message, (byte)1, 3);
               }
            }
         } else if(GameMenuPanel.subMode == 8) {
            if(GameMenuPanel.popupLines[GameMenuPanel.popupSelected].equals("使用")) {
               // Use is possible only for items found in ConsumableCatalog. When the effect type
               // is neither 1 nor 2, selectedRoleIndices keeps its previous value.
               short entry = ConsumableCatalog.indexOf(GameView.instance.gameScreen.menuView.usableItemList.getCurrentItem().itemId);
               if(entry >= 0) {
                  byte effectType = ConsumableCatalog.flags[entry];
                  // Effect type 1 targets a single role when getTargetScope returns 1, and every role
                  // otherwise. Effect type 2 always targets a single role.
                  if(effectType == 1) {
                     if(ConsumableCatalog.getTargetScope(GameView.instance.gameScreen.menuView.usableItemList.getCurrentItem().itemId) == 1) {
                        GameView.instance.gameScreen.menuView.selectedRoleIndices = new byte[]{GameMenuPanel.lastRoleIndex};
                     } else {
                        // Every role is targeted in order. Example: with 3 roles this builds {0,
                        // 1, 2}.
                        GameView.instance.gameScreen.menuView.selectedRoleIndices = new byte[GameMenuPanel.roles.length];

                        for(int i = 0; i < GameView.instance.gameScreen.menuView.selectedRoleIndices.length; ++i) {
                           GameView.instance.gameScreen.menuView.selectedRoleIndices[i] = (byte)i;
                        }
                     }
                  } else if(effectType == 2) {
                     GameView.instance.gameScreen.menuView.selectedRoleIndices = new byte[]{GameMenuPanel.lastRoleIndex};
                  }

                  GameMenuPanel.selectedPos = 0;
                  GameMenuPanel.messageBox = null;
                  GameMenuPanel.subMode = 11;
               }
            } else if(GameMenuPanel.popupLines[GameMenuPanel.popupSelected].equals("出售")) {
               short itemId = GameView.instance.gameScreen.menuView.usableItemList.getCurrentItem().itemId;
               // The quoted total is count times the unit price. Example: 4 items at 25 gives 100.
               // The dialog appears only when count is above 0.
               short entry = ConsumableCatalog.indexOf(itemId);
               if(entry >= 0) {
                  short count = (short)GameView.instance.gameScreen.menuView.usableItemList.getCurrentItem().count;
                  if(count > 0) {
                     short price = GameView.instance.gameScreen.menuView.usableItemList.getCurrentItem().getSellPrice();
                     String message = "出售该道具获取银两" + count * price + "，是否出售？";
                     GameView.instance.showDialog(message, (byte)1, 3);
                  }
               }
            }
         }

         // Any confirm inside a popup closes it, even when no action was taken.
         GameMenuPanel.clearPopup();
         return;
      }

      // subMode 6 is the tab bar. Left and right move between tabNames, the soft-right key leaves
      // the bag, and other keys do nothing.
      if(GameMenuPanel.subMode == 6) {
         if(keyCode != KeyMap.softLeftCode && keyCode != 8) {
            if(keyCode == KeyMap.softRightCode) {
               if(!resetIfPending()) {
                  GameMenuPanel.mode = 1;
                  // The lists are dropped only when staying in the menu, because after a reset
                  // menuView is null.
                  GameView.instance.gameScreen.menuView.usableItemList = null;
                  GameMenuPanel.allItemList = null;
                  GameView.instance.gameScreen.menuView.tabIndex = 0;
               }

               GameMenuPanel.textView = null;
               GameMenuPanel.clearPopup();
               return;
            }

            GameView.instance.gameScreen.menuView.tabIndex = moveCursor(keyCode, 1, GameView.instance.gameScreen.menuView.tabNames.length, GameView.instance.gameScreen.menuView.tabIndex);
            return;
         }

         // Confirm enters the list of the current tab when that list has entries: tab 0 goes to
         // usable items (8), tab 1 to equipment (7) and tab 2 to the pool (9). Any other tabIndex
         // does nothing.
         GameMenuPanel.textView = null;
         GameMenuPanel.messageBox = null;
         if(GameView.instance.gameScreen.menuView.tabIndex == 0) {
            if(GameView.instance.gameScreen.menuView.usableItemList.size() > 0) {
               GameView.instance.gameScreen.menuView.usableItemList.selecting = true;
               GameMenuPanel.subMode = 8;
               return;
            }

            GameView.instance.showText("包中无道具", true);
            return;
         }

         if(GameView.instance.gameScreen.menuView.tabIndex == 1) {
            if(GameMenuPanel.allItemList.size() > 0) {
               GameMenuPanel.allItemList.selecting = true;
               GameMenuPanel.subMode = 7;
               return;
            }

            GameView.instance.showText("包中无装备", true);
            return;
         }

         if(GameView.instance.gameScreen.menuView.tabIndex == 2) {
            if(GameView.instance.gameScreen.menuView.itemPoolList.size() > 0) {
               GameView.instance.gameScreen.menuView.itemPoolList.selecting = true;
               GameMenuPanel.subMode = 9;
               return;
            }

            GameView.instance.showText("包中无道具", true);
            return;
         }
      } else {
         if(GameMenuPanel.subMode == 7) {
            // The popup opens only when there is a current equipment entry, and it always starts
            // on its first line.
            if(keyCode == KeyMap.softLeftCode || keyCode == 8) {
               if(GameMenuPanel.allItemList != null && GameMenuPanel.allItemList.size() > 0 && GameMenuPanel.allItemList.getCurrentEquip() != null) {
                  GameMenuPanel.popupLines = new String[]{"装备", "出售"};
                  GameMenuPanel.popupSelected = 0;
               }

               return;
            }

            // Every key except the soft keys and code 8 goes to the equipment list; the soft-right
            // key closes it and returns to the tab bar.
            if(keyCode != KeyMap.softRightCode) {
               GameMenuPanel.allItemList.handleKey(keyCode, true);
               GameMenuPanel.textView = null;
               return;
            }

            GameMenuPanel.clearPopup();
            GameMenuPanel.allItemList.selecting = false;
            GameMenuPanel.subMode = 6;
         } else if(GameMenuPanel.subMode == 8) {
            if(keyCode == KeyMap.softLeftCode || keyCode == 8) {
               if(GameView.instance.gameScreen.menuView.usableItemList != null && GameView.instance.gameScreen.menuView.usableItemList.size() > 0) {
                  short entry = ConsumableCatalog.indexOf(GameView.instance.gameScreen.menuView.usableItemList.getCurrentItem().itemId);
                  if(entry >= 0) {
                     byte effectType = ConsumableCatalog.flags[entry];
                     // The popup options depend on the catalog effect type. Types 1, 2 and 5 get
                     // use and sell, types 3 and 6 get sell only, and any other type or unknown
                     // item opens no popup.
                     if(effectType == 1 || effectType == 2 || effectType == 5) {
                        GameMenuPanel.popupLines = new String[]{"使用", "出售"};
                     } else if(effectType == 3 || effectType == 6) {
                        GameMenuPanel.popupLines = new String[]{"出售"};
                     }
                  }
               }

               GameMenuPanel.popupSelected = 0;
               return;
            }

            // Every key except the soft keys and code 8 moves the usable-item list; the soft-right
            // key stops selecting and returns to the tab bar.
            if(keyCode != KeyMap.softRightCode) {
               GameView.instance.gameScreen.menuView.usableItemList.handleKey(keyCode, true);
               GameMenuPanel.textView = null;
               return;
            }

            GameMenuPanel.clearPopup();
            GameView.instance.gameScreen.menuView.usableItemList.selecting = false;
            GameMenuPanel.subMode = 6;
         } else if(GameMenuPanel.subMode == 9) {
            if(keyCode == KeyMap.softLeftCode || keyCode == 8) {
               // In the pool list, confirm only resets popupSelected and opens no popup.
               GameMenuPanel.popupSelected = 0;
               return;
            }

            if(keyCode != KeyMap.softRightCode) {
               GameView.instance.gameScreen.menuView.itemPoolList.handleKey(keyCode, true);
               GameMenuPanel.textView = null;
               return;
            }

            GameMenuPanel.clearPopup();
            GameView.instance.gameScreen.menuView.itemPoolList.selecting = false;
            GameMenuPanel.subMode = 6;
         } else {
            // Only subModes 10 and 11, which pick the target role, remain, and any other subMode
            // ignores the key.
            if(GameMenuPanel.subMode != 11 && GameMenuPanel.subMode != 10) {
               return;
            }

            if(keyCode == KeyMap.softLeftCode || keyCode == 8) {
               if(GameMenuPanel.subMode == 11) {
                  Actor[] targets;
                  // A non-null result from checkItemUse cancels the use, and a dialog appears only
                  // when the returned text is non-empty. On success, the item is applied to every
                  // selected role, the list is refreshed and role selection ends.
                  if((targets = GameView.instance.gameScreen.menuView.selectedRoles()) != null) {
                     short itemId = GameView.instance.gameScreen.menuView.usableItemList.getCurrentItem().itemId;
                     String error;
                     if((error = GameData.checkItemUse(targets, itemId)) != null) {
                        if(!error.equals("")) {
                           GameView.instance.showDialog(error, (byte)0, 0);
                        }

                        return;
                     }

                     GameData.useItem(targets, itemId);
                     GameView.instance.gameScreen.menuView.refreshUsableItems();
                     GameView.instance.gameScreen.menuView.endSelection();
                  }
               } else if(GameMenuPanel.subMode == 10) {
                  Equipment item;
                  short jobMask;
                  short roleEntry;
                  // An item whose jobMask is above 0, differs from the target role's roleId and
                  // maps to a known role gets a dialog naming the only role that can wear it, and
                  // it is not equipped.
                  if(GameMenuPanel.allItemList != null && (item = GameMenuPanel.allItemList.getCurrentEquip()) != null && (jobMask = item.getJobMask()) > 0 && jobMask != GameMenuPanel.roles[GameView.instance.gameScreen.menuView.selectedRoleIndices[0]].roleId && (roleEntry = GameData.roleIndex(jobMask)) >= 0) {
                     GameView.instance.showDialog("该装备仅适用于：" + GameData.roleNames[roleEntry], (byte)0, 0);
                     return;
                  }

                  // Past the job check, the item is equipped only when canUseOnRole allows it;
                  // otherwise the "穿戴条件不够" dialog is shown.
                  if(GameView.instance.gameScreen.menuView.canUseOnRole()) {
                     GameView.instance.gameScreen.menuView.equipSelectedItem();
                     GameView.instance.gameScreen.menuView.endSelection();
                  } else {
                     GameView.instance.showDialog("抱歉，穿戴条件不够", (byte)0, 0);
                  }
               }

               GameMenuPanel.textView = null;
               GameMenuPanel.messageBox = null;
               return;
            }

            // The soft-right key cancels target selection. With one target, '*' and '#' move that
            // target over the roles; with several, they move selectedPos instead.
            if(keyCode == KeyMap.softRightCode) {
               GameView.instance.gameScreen.menuView.endSelection();
            } else if(GameView.instance.gameScreen.menuView.selectedRoleIndices != null && GameView.instance.gameScreen.menuView.selectedRoleIndices.length == 1) {
               GameView.instance.gameScreen.menuView.selectedRoleIndices[0] = moveCursor(keyCode, 2, GameMenuPanel.roles.length, GameView.instance.gameScreen.menuView.selectedRoleIndices[0]);
            } else {
               GameMenuPanel.selectedPos = moveCursor(keyCode, 2, GameMenuPanel.roles.length, GameMenuPanel.selectedPos);
            }
         }

         GameMenuPanel.textView = null;
         GameMenuPanel.messageBox = null;
      }
   }

   /**
    * Handles both task views. subMode 23 is the quest list with tabs, and any other subMode shows
    * the detail text of one quest. taskKind 1 has 3 tabs and taskKind 0 has 2, and the quests are
    * reloaded for the kind on every tab key.
    */
   private static void handleTaskKey(int keyCode, int taskKind) {
      if(GameMenuPanel.subMode == 23) {
         if(keyCode != KeyMap.softLeftCode && keyCode != 8) {
            // The soft-right key leaves the task view and returns to mode 1, unless resetIfPending
            // closes the whole menu.
            if(keyCode == KeyMap.softRightCode) {
               if(!resetIfPending()) {
                  GameMenuPanel.mode = 1;
               }

               GameMenuPanel.textView = null;
               GameMenuPanel.messageBox = null;
            } else if(keyCode != 1 && keyCode != 6) {
               // Only left and right change the tab on axis 1, but the quests are reloaded and the
               // text cleared for every other key too, for example '*'.
               if(taskKind == 1) {
                  GameMenuPanel.tabSelection = moveCursor(keyCode, 1, 3, GameMenuPanel.tabSelection);
                  GameView.instance.gameScreen.menuView.loadQuests(1);
               } else {
                  GameMenuPanel.tabSelection = moveCursor(keyCode, 1, 2, GameMenuPanel.tabSelection);
                  GameView.instance.gameScreen.menuView.loadQuests(0);
               }

               GameMenuPanel.textView = null;
            } else {
               if(GameView.instance.gameScreen.menuView.skillList != null) {
                  GameView.instance.gameScreen.menuView.skillList.handleKey(keyCode, true);
               }

               GameMenuPanel.textView = null;
            }
         } else if(GameView.instance.gameScreen.menuView.skillList != null) {
            // The detail page (24) opens only when a quest list exists; otherwise "无任务" is shown.
            GameMenuPanel.subMode = 24;
            GameMenuPanel.textView = null;
            GameMenuPanel.messageBox = null;
         } else {
            GameView.instance.showText("无任务", true);
         }
      } else if(keyCode == KeyMap.softRightCode) {
         // On the detail page, the soft-right key returns to the list, and up/down turn pages of
         // textView.
         GameMenuPanel.subMode = 23;
         GameMenuPanel.textView = null;
         GameMenuPanel.messageBox = null;
      } else if(keyCode == 1 || keyCode == 6) {
         GameMenuPanel.textView.navigatePage(keyCode);
      }
   }

   // axis 1: left/right keys, axis 2: '*' and '#' keys, axis 3: up/down keys; the cursor wraps around
   private static byte moveCursor(int keyCode, int axis, int count, byte cursor) {
      // The decrement or increment happens only when the key matches the axis, because && stops
      // evaluating early. Keys that do not match leave the cursor as it was. Example: with count
      // 4, '*' on axis 2 from 0 gives 3, and '#' from 3 gives 0.
      if((keyCode == 2 && axis == 1 || keyCode == 42 && axis == 2 || keyCode == 1 && axis == 3) && --cursor < 0) {
         cursor = (byte)(count - 1);
      } else if((keyCode == 5 && axis == 1 || keyCode == 35 && axis == 2 || keyCode == 6 && axis == 3) && ++cursor > count - 1) {
         cursor = 0;
      }

      return cursor;
   }

   /**
    * Returns false and changes nothing unless a reset is pending or the script is entering a
    * scene. Otherwise it closes the menu, clears both flags and, for a scene entry, advances the
    * script with 0. Callers skip their own return to mode 1 when it returns true.
    */
   private static boolean resetIfPending() {
      if(!pendingReset && !GameView.instance.gameScreen.script.enterScene) {
         return false;
      } else {
         resetToTitle();
         pendingReset = false;
         if(GameView.instance.gameScreen.script.enterScene) {
            GameView.instance.gameScreen.script.enterScene = false;
            GameView.instance.gameScreen.script.advanceScript(0);
         }

         return true;
      }
   }

   /**
    * Handles the artifact page. In subMode 18 the player browses artifacts, and in subMode 19
    * picks the role that should hold one. An artifact's kind of 0 means unassigned; otherwise kind
    * holds the roleId of its holder, as assigned in subMode 19.
    */
   private static void handleWeaponKey(int keyCode) {
      if(GameMenuPanel.subMode == 18) {
         if(keyCode != 8 && keyCode != KeyMap.softLeftCode) {
            if(keyCode == 2 || keyCode == 5) {
               // Moving between artifacts reloads the role images, so the preview follows the
               // selection.
               GameView.instance.gameScreen.menuView.godWeaponIndex = moveCursor(keyCode, 1, Artifact.instances.length, GameView.instance.gameScreen.menuView.godWeaponIndex);
               GameMenuPanel.textView = null;
               GameMenuPanel.loadRoleImages();
            } else if(keyCode == KeyMap.softRightCode) {
               GameMenuPanel.mode = 1;
               GameView.instance.gameScreen.menuView.godWeaponIndex = 0;
               GameMenuPanel.textView = null;
               GameMenuPanel.messageBox = null;
            }
         } else {
            if(Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].owned) {
               // Confirm on an owned, unassigned artifact opens the role picker, starting at role
               // 0. An owned artifact already held is unassigned, and the current role's battle
               // data is resynced.
               if(Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].kind == 0) {
                  GameMenuPanel.textView = null;
                  GameMenuPanel.messageBox = null;
                  GameMenuPanel.roleIndex = 0;
                  GameMenuPanel.subMode = 19;
               } else {
                  Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].kind = 0;
                  GameData.syncBattlers(new Actor[]{GameMenuPanel.roles[GameMenuPanel.roleIndex]});
               }
            } else {
               short entry = Artifact.indexOfArtifact(Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].templateId);
               short source;
               // Column 0 of the cost row tells how an unowned artifact is obtained: 1 opens a
               // purchase panel, 2 costs the silver amount in column 1, 3 comes from a chest and 4
               // comes from the story.
               if((source = Artifact.artifactCosts[entry][0]) == 1) {
                  GameView.instance.gameScreen.openInfoPanel(ShopScreen.itemTable[10][0], "该神器尚未获取，是否获取？", 2, 1000, (byte)1, (byte)1);
                  GameMenuPanel.messageBox = null;
               } else if(source == 2) {
                  // With enough money, a yes/no dialog (id 19) confirms the purchase. Otherwise
                  // dialogs report the shortfall and offer a quick way to buy silver.
                  if(GameData.money >= Artifact.artifactCosts[entry][1]) {
                     GameView.instance.showDialog("获取此神器需要银两" + Artifact.artifactCosts[entry][1] + "，确认购买此神器。", (byte)1, 19);
                  } else {
                     GameView.instance.showDialog("获取此神器需要银两" + Artifact.artifactCosts[entry][1] + "，当前银两不够（当前拥有银两" + GameData.money + "）", (byte)0, 1);
                     GameView.instance.showDialog("获取此神器需要银两" + Artifact.artifactCosts[entry][1] + "，当前银两不够（当前拥有银两" + GameData.money + "），是否便捷够买银两", (byte)1, 2);
                  }
               } else if(source == 3) {
                  GameView.instance.showDialog("此神器将在某神秘宝箱中获取", (byte)0, 1);
               } else if(source == 4) {
                  GameView.instance.showDialog("此神器将在后续剧情中获取", (byte)0, 1);
               }
            }

            // Every confirm in the list reloads the role images, whichever branch ran.
            GameMenuPanel.loadRoleImages();
         }
      } else if(GameMenuPanel.subMode == 19) {
         if(keyCode != 8 && keyCode != KeyMap.softLeftCode) {
            if(keyCode == 1 || keyCode == 6) {
               // In the role picker, up and down wrap over the roles, and the soft-right key
               // returns to the artifact list.
               GameMenuPanel.roleIndex = moveCursor(keyCode, 3, GameMenuPanel.roles.length, GameMenuPanel.roleIndex);
               GameMenuPanel.textView = null;
            } else if(keyCode == KeyMap.softRightCode) {
               GameMenuPanel.textView = null;
               GameMenuPanel.messageBox = null;
               GameMenuPanel.subMode = 18;
            }
         } else {
            // Counts the artifacts whose kind equals this role's roleId. A role already holding
            // two cannot take an unassigned one: with heldCount 2, the dialog is shown and nothing
            // changes.
            int heldCount = 0;

            for(int i = 0; Artifact.instances != null && i < Artifact.instances.length; ++i) {
               if(GameMenuPanel.roles[GameMenuPanel.roleIndex].roleId == Artifact.instances[i].kind) {
                  ++heldCount;
               }
            }

            if(Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].kind == 0 && heldCount > 1) {
               GameView.instance.showDialog("该角色已拥有两件神器了", (byte)0, 0);
               return;
            }

            if(Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].kind == 0) {
               // Assigning stores the role's roleId in kind, then assignArtifacts runs. For an
               // artifact already assigned, when kind differs from roleIndex + 1 the holder's name
               // is read from roles[kind - 1] and the player is asked to remove it first.
               Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].kind = (byte)GameMenuPanel.roles[GameMenuPanel.roleIndex].roleId;
               GameMenuPanel.assignArtifacts();
            } else {
               if(Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].kind != GameMenuPanel.roleIndex + 1) {
                  String holderName = GameMenuPanel.roles[Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].kind - 1].name;
                  GameView.instance.showDialog("该神器已为" + holderName + "拥有，请卸下后再装备", (byte)1, 0);
                  return;
               }

               GameView.instance.showDialog("该神器已装备", (byte)0, 0);
            }
         }
      }
   }
}
