/*
 * Runs the gift reward screen: loadData reads spending thresholds and reward rows from a text
 * resource, and the player claims a reward once their spending reaches its threshold. thresholds,
 * rewards and rewardLabels are parallel arrays, and GameMenuPanel.helpList.selectedIndex picks the
 * same tier from all three. State 0 shows the tier list and state 1 shows one tier's details;
 * confirming in state 1 grants the rewards, adds the threshold to the static claimed list,
 * rebuilds the labels and saves. handleKey decides when the cached detail text is dropped, and
 * paint rebuilds it lazily on the next frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GiftRewardPanel {
    /**
     * 0 means the tier list is shown, 1 means one tier's detail page is shown.
     */
    private byte state;
    private static String[] functionNotes;
    /**
     * Detail page text, built by paint on first use and cached; handleKey sets it to null so it is
     * rebuilt with the current claim status.
     */
    private RichText listView;
    /**
     * Thresholds already claimed; this is static so the claims outlive a panel instance and are
     * matched by value, not by index.
     */
    static short[] claimed;
    private short[] thresholds;
    /**
     * One block of int rows per tier; the first value of each row is the reward kind, as read by
     * describeRewards and applyRewards.
     */
    private int[][][] rewards;
    private String[] rewardLabels;

    /**
     * The cache is cleared both before and after the load when GameConfig.noCache is set, so the
     * parse leaves nothing cached behind it.
     */
    public final void loadData() {
        if (GameConfig.noCache) {
            ResourceCache.clear();
        }
        String[][] table;
        String content = ResourceUtils.readTextResource("/data/gift.txt");
        table = ResourceUtils.getStringTableWithSeparator(content, "totalpay:", "end", null, "\t");
        functionNotes = ResourceUtils.getSectionLines(content, "functionNote:",
            "end", "=");

        if (table != null) {
            rewards = new int[table.length][][];
            // Each row appends one threshold, so thresholds[i] stays paired with rewards[i];
            // column 0 is the amount and column 1 holds the reward rows split on "|" and ",".
            for (byte i = 0; i < table.length; ++i) {
                thresholds = ResourceUtils.appendShort(thresholds,
                    ResourceUtils.parseShort(table[i][0]));
                rewards[i] = ResourceUtils.splitToIntTable(table[i][1], "|", ",");
            }
            buildLabels();
            // The sub-state only changes when the table loaded; with no table the screen is not
            // entered.
            GameView.instance.gameScreen.subState = 7;

        }
        if (GameConfig.noCache) {
            ResourceCache.clear();
        }
    }

    /**
     * Each label is the amount plus a suffix. The suffix is added only once spending reaches the
     * amount, and marks the tier as claimed or unclaimed. For example, a threshold of 100,
     * experience 150 and 100 in claimed gives "100元奖励（已领取）"; with experience 50 the label has no
     * suffix.
     */
    private void buildLabels() {
        if (thresholds != null) {
            rewardLabels = new String[thresholds.length];
            for (byte i = 0; i < thresholds.length; ++i) {
                String state = "";
                short value = thresholds[i];

                if (ShopScreen.experience >= value) {
                    if (ResourceUtils.containsShort(claimed, value)) {
                        state = "（已领取）";
                    } else {
                        state = "（未领取）";
                    }
                }

                rewardLabels[i] = value + "元奖励" + state;
            }
            GameMenuPanel.showMenu(rewardLabels, true, true);
        }
    }

    /**
     * Keys are ignored while the menu list is missing or empty. In both states, key 8 and the left
     * soft key act as confirm and the right soft key goes back.
     */
    protected final void handleKey(int key) {
        if (GameMenuPanel.helpList != null && GameMenuPanel.helpList.size() > 0) {
            if (this.state == 0) {
                if (key == 8 || key == KeyMap.softLeftCode) {
                    state = (byte) 1;
                    return;
                }
                if (key == KeyMap.softRightCode) {
                    // Closing releases this panel, restores the main menu and selects its entry 2,
                    // then returns to sub-state 1.
                    GameMenuPanel.messageBox = null;
                    GameView.instance.gameScreen.giftPanel = null;
                    GameMenuPanel.showMenu(GameView.instance.gameScreen.menuView.menuItems, true,
                        true);
                    GameMenuPanel.helpList.selectedIndex = 2;
                    GameView.instance.gameScreen.subState = 1;
                    if (GameConfig.noCache) {
                        ResourceCache.clear();
                    }
                    return;
                }
                if (key == 1 || key == 6) {
                    GameMenuPanel.helpList.handleKey(key, true);
                    return;
                }
            } else if (state == 1) {
                if (key == KeyMap.softRightCode) {
                    state = (byte) 0;
                    // The cached detail text is dropped so another tier's details are built fresh.
                    listView = null;
                    return;
                }
                if (key == 8 || key == KeyMap.softLeftCode) {
                    short value = thresholds[GameMenuPanel.helpList.selectedIndex];
                    
                    // A tier is refused if spending is below its threshold or the threshold is
                    // already in claimed. Either way a dialog is shown and no reward is applied.
                    if (ShopScreen.experience < value) {
                        GameView.instance.showDialog("抱歉！您的消费未达到该奖励，谢谢支持！",
                            (byte) 0, 0);
                        return;
                    }
                    
                    if (ResourceUtils.containsShort(claimed, value)) {
                        GameView.instance.showDialog(
                            "抱歉！您已经领取了该奖励哦，谢谢支持！",
                            (byte) 0, 0);
                        return;
                    }
                    
                    applyRewards(rewards[GameMenuPanel.helpList.selectedIndex]);
                    if (!ResourceUtils.containsShort(claimed, value)) {
                        claimed = ResourceUtils.appendShort(claimed, value);
                        // Labels are rebuilt before saving so the list shows the new claimed mark
                        // right away.
                        buildLabels();
                        ShopScreen.saveProgress();
                        GameData.writeRecord(0);
                    }
                    
                    GameView.instance.showDialog("该奖励领取成功，谢谢支持！", (byte) 0, 0);
                    // Forces paint to rebuild the detail text, which now shows the claimed status.
                    listView = null;
                    return;
                }
                // Any other key pages through the detail text once it has been built.
                if (listView != null) {
                    listView.navigatePage(key);
                    return;
                }
            }
            return;
        }
    }

    public final void paint(Graphics g) {
        StringBuffer text = new StringBuffer();
        if (GameMenuPanel.helpList == null || GameMenuPanel.helpList.size() <= 0) {
            return;
        }

        GameMenuPanel.drawBackground(g, null, 1);
        Drawing.drawTopBar(g, 0);

        // The list starts below the title, with 10 pixels above the title line and 10 below it.
        int itemY = 10 + ResourceUtils.fontHeight + 10;
        int listWidth = GameView.instance.width - 40;
        int listHeight = GameView.instance.height - itemY - GameMenuPanel.bottomMargin - 14;

        if (state == 0) {
            ResourceUtils.drawOutlinedString(g, "礼包奖励", (GameView.instance.width >> 1), 10,
                0xFEFF00, 0x252525,
                Graphics.TOP | Graphics.HCENTER);

            // The menu box is 12 wide characters across and centered horizontally.
            int viewWidth = 12 * ResourceUtils.wideCharWidth;
            GameMenuPanel.drawMenuList(g, GameView.instance.width - viewWidth >> 1, itemY, viewWidth, listHeight,
                    ResourceUtils.fontHeight + 2);

            // The spending hint is filled in only on the list page; on the detail page the hint
            // string stays empty.
            text.append("<0xb9c6d6>当前消费").append(ShopScreen.experience).append("元</>");
        } else if (state == 1) {
            ResourceUtils.drawOutlinedString(g,
                rewardLabels[GameMenuPanel.helpList.selectedIndex],
                (GameView.instance.width >> 1), 10,
                0xFEFF00, 0x252525,
                Graphics.TOP | Graphics.HCENTER);

            if (listView == null) {
                listView = new RichText();
                listView.setOrigin(20, itemY);
                listView.setSize(listWidth, listHeight);

                if (GameMenuPanel.helpList != null && GameMenuPanel.helpList.size() > 0) {
                    String[] descs;

                    if ((descs = describeRewards(this.rewards[GameMenuPanel.helpList.selectedIndex])) != null) {
                        this.listView.addText("为了感谢您对本游戏的支持，特对您推行大赠送，消费达"
                                + this.thresholds[GameMenuPanel.helpList.selectedIndex]
                                + "元，奖励：", null, 0xB9C6D6);
                        this.listView.addTexts(descs, null, 0xB9F056);
                    }
                    
                    String extra = "";
                    short value = this.thresholds[GameMenuPanel.helpList.selectedIndex];
                    if (ShopScreen.experience >= value) {
                        if (!ResourceUtils.containsShort(claimed, value)) {
                            extra = "请领取！";
                        } else {
                            extra = "（已领取）";
                        }
                    }
                    // The extra line asks the player to claim or marks the tier claimed; it is
                    // empty while spending is below the threshold.
                    this.listView.addText("<0xb9c6d6>" + extra + "</>", null, 0x000000);
                }
                listView.computePages();
            }

            listView.paintPage(g);
        }

        String dbg;
        // While the teaching script runs, its name replaces the spending hint.
        if (GameView.instance.gameScreen.script.teaching) {
            dbg = GameView.instance.gameScreen.script.teachName;
        } else {
            dbg = text.toString();
        }
        GameMenuPanel.drawHint(g, dbg, 0, 0, 0, 0, false);
    }

    /**
     * Builds one display line per reward row, skipping null rows, unknown kinds and ids not found
     * in their catalog. Returns null when no line results, so the caller then omits the header
     * line too.
     */
    public static String[] describeRewards(int[][] items) {
        if (items == null) {
            return null;
        }

        String[] sections = null;
        Vector lines = new Vector();

        for (short i = 0; i < items.length; ++i) {
            if (items[i] == null) {
                continue;
            }

            if (items[i][0] == 1) { // add money
                lines.addElement("银两：" + items[i][1]);
            } else if (items[i][0] == 2) { // add item
                short j;
                if ((j = ConsumableCatalog.indexOf(items[i][1])) >= 0) {
                    lines.addElement(ConsumableCatalog.names[j] + items[i][2] + "个");
                }
            } else if (items[i][0] == 4) { // add equipment
                short j;
                if ((j = Equipment.indexOfId(items[i][1])) >= 0) {
                    String quality = "";
                    byte grade;
                    // Grades 1 to 3 add a quality prefix; any other grade shows the equipment name
                    // with no prefix.
                    if ((grade = (byte) items[i][3]) == 1) {
                        quality = "(凡品)";
                    } else if (grade == 2) {
                        quality = "(上品)";
                    } else if (grade == 3) {
                        quality = "(仙品)";
                    }

                    lines.addElement(quality + Equipment.itemNames[j] + items[i][2] + "件");
                }
            } else if (items[i][0] == 5) { // unlock funtion
                if (functionNotes != null) {
                    // The unlock id is 1-based into functionNotes, and no line is shown if the
                    // notes were not loaded.
                    lines.addElement("功能：" + functionNotes[items[i][1] - 1]);
                }
            }
        }

        if (lines.size() > 0) {
            sections = new String[lines.size()];
            lines.copyInto(sections);
        }

        return sections;
    }

    public static void applyRewards(int[][] items) {
        if (items == null) {
            return;
        }

        for (short i = 0; i < items.length; ++i) {
            if (items[i] == null) {
                continue;
            }

            if (items[i][0] == 1) { // add money
                GameData.addMoney(items[i][1]);
            } else if (items[i][0] == 2) { // add item
                ConsumableCatalog.addItem(items[i][1], items[i][2]);
            } else if (items[i][0] == 4) { // add equipment
                // Equipment is added one piece per loop, items[i][2] times, each with grade
                // items[i][3].
                for (int k = 0; k < items[i][2]; ++k) {
                    GameData.addEquip(items[i][1], items[i][3]);
                }
            } else if (items[i][0] == 5) { // unlock funtion
                // Unlock 2 sets saveVersion to 4, and unlock 1 sets it to 2 only when it is not
                // already 4. So once 4 is set, a later unlock 1 keeps it at 4.
                if (items[i][1] == 1) {
                    if (ShopScreen.saveVersion != 4) {
                        ShopScreen.saveVersion = 2;
                    }
                } else if (items[i][1] == 2) {
                    ShopScreen.saveVersion = 4;
                }
            }
        }
    }

}
