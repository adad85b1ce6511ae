/*
 * Runs the gem inlay screen as a three-state machine held in the static mode field: 1 shows the
 * chosen equipment and its socket list, 2 lists every equipment in the bags to pick from, and 3
 * lists gems that fit the equipment, with a count selector and a preview of the result. load()
 * prepares images and enters mode 1. paint() draws whichever mode is active, and handleKey() moves
 * between modes, moves equipment in and out of GameData's bags and applies the inlay. While an
 * equipment is being viewed it is taken out of its bag and held in equipped. It goes back to its
 * bag when another one is picked or when the screen is left. Layout and selection state are shared
 * with GameMenuPanel's static fields affixList, messageBox and bottomMargin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 镶嵌界面
 * 1.左软键选一件装备或进入晶石选择
 * 1.右软键返回
 * 2.左软键确认选中的装备
 * 2.右软键返回
 * 3.左软键选择数量并确定镶嵌
 * 3.右软键返回
 */
public final class GemInlayScreen
{
	/**
	 * True while key input goes to the equipment name and false while it goes to the socket list.
	 * In mode 1 the left soft key opens the equipment picker when this is true, and the gem picker
	 * for the selected socket when it is false.
	 */
	private boolean equipSideFocused = true; // 默认焦点在装备上

    /**
     * Description panel for the highlighted entry in mode 2. It is built lazily in paint, and
     * handleKey sets it to null after each move so the next paint rebuilds it for the new entry.
     */
    private RichText listView;

    /**
     * Static, so it keeps its value across instances. load() always resets it to 1.
     */
    static byte mode; // 1:镶嵌主界面 2:选择装备界面 3:选择晶石界面

    private Image menuBackground;

    /**
     * Goes from 0 up to the smaller of the current gem's stock and 10. It is reset to 0 when the
     * gem list moves, when mode 3 is left with the right soft key, and after an inlay attempt.
     */
    private short gemCount = 0; // 宝石(星) 数量 用于镶嵌

    /**
     * When true, keys 2 and 5 change gemCount instead of moving the gem list, and the next left
     * soft key tries the inlay.
     */
    private boolean countSelecting; // 是否正在选择宝石数量

    // 查看的装备
    private Equipment equipped;

    // 可用于镶嵌的晶石列表
    private static Palette matchingGems;

    // 包中所有装备列表
    private static Palette allGems;

    // 背景图片
    private Image background;

    /**
     * Slot tile that mode 3 draws four times in a row. Its width also fixes the gem list's x
     * position and cell width.
     */
    private Image gemImage;

    /**
     * Drawn between the remaining stock and the chosen count, and again between the old and new
     * stat values.
     */
    private Image arrowImage;

    /**
     * Only this image's width is used in the code here, as spacing in the count row.
     */
    private Image coinImage;

    /**
     * Must run before paint, because mode 3 reads the sizes of gemImage, arrowImage and coinImage.
     * Calling it again keeps the images already loaded but always sets mode back to 1.
     */
    public final void load()
    {
        // With noCache set, the resource cache is emptied both before and after loading, so the
        // cache holds nothing from this screen afterwards.
        if (GameConfig.noCache)
        {
            ResourceCache.clear();
        }

        // 初始化道具目录
        ConsumableCatalog.loadItemData();

        // 加载背景图片
        if (menuBackground == null)
        {
            menuBackground = ResourceCache.loadImage("/sys/240menuar02.png", 0);
        }

        // This single null check covers all four images and drawing groups 1 and 2, so they load
        // together once. Groups 9 and 5 are loaded again on every call.
        if (background == null)
        {
            background = ResourceCache.loadImage("/sys/pj40.png", 0);
            gemImage = ResourceCache.loadImage("/sys/pj19.png", 0);
            arrowImage = ResourceCache.loadImage("/sys/pj30.png", 0);
            coinImage = ResourceCache.loadImage("/sys/pj17.png", 0);
            Drawing.loadGroup(1);
            Drawing.loadGroup(2);
        }

        Drawing.loadGroup(9);
        Drawing.loadGroup(5);

        GameMenuPanel.refreshAllEquipment();

        // 切换到镶嵌主界面
        mode = 1;

        if (GameConfig.noCache)
        {
            ResourceCache.clear();
        }
    }

    /**
     * While the game screen has a pending action, drawing goes to unusedView (if there is one) and
     * nothing else is drawn. handleKey uses the same gate. Otherwise it draws the background, the
     * content for the current mode, and then a key hint for that mode.
     */
    public final void paint(final Graphics graphics)
    {
        if (GameView.instance.gameScreen.pendingAction)
        {
            if (GameView.instance.gameScreen.unusedView != null)
            {
                GameView.instance.gameScreen.unusedView.render(graphics);
            }
            return;
        }

        // blinkFlag is 3 on frames where frameCounter is a multiple of frameDivisor and 0 on all
        // others. For example, a divisor of 4 gives 3 on frames 0, 4 and 8.
        GameMenuPanel.blinkFlag = 0;
        if (GameView.instance.frameCounter % GameMenuPanel.frameDivisor == 0)
        {
            GameMenuPanel.blinkFlag = 3;
        }

        // 使用菜单背景
        GameMenuPanel.drawBackground(graphics, this.background, 1);

        // Mode 3 draws without the top bar.
        if (mode != 3)
        {
            Drawing.drawTopBar(graphics, 0);
        }

        // Mode 3 shares this branch, so the equipment panel and socket list stay drawn underneath
        // the gem frame.
        if (mode == 1 || mode == 3)
        {
            // 背景渲染
            int propertyBoxWidth = GameView.instance.width - (14 << 1);
            // Default panel height is 228 (31 + 197). The 360x360 and 320x240 screens override it.
            // The 320x240 case also sets the shared GameMenuPanel.bottomMargin to 28, which the
            // socket list height below then reads.
            int propertyBoxHeight = 31 + 197;
            if (GameView.instance.width == 360 && GameView.instance.height == 360)
            {
                propertyBoxHeight = 268;
            }
            else if (GameView.instance.width == 320 && GameView.instance.height == 240)
            {
                propertyBoxHeight = 160;
                GameMenuPanel.bottomMargin = 28;
            }
            GameMenuPanel.drawPanel(graphics, 14, 31, propertyBoxWidth, propertyBoxHeight, 1);

            if (equipped != null)
            {
                // 画出装备图标盒子
                int designWidth_ = 0;
                // designWidth_ moves the name and socket list to the right: 30 px on 360x360, 20
                // on 320x240 and 0 on other screens.
                if ((GameView.instance.width == 360) && (GameView.instance.height == 360))
                {
                    designWidth_ = 30;
                }
                else if ((GameView.instance.width == 320) && (GameView.instance.height == 240))
                {
                    designWidth_ = 20;
                }

                GameMenuPanel.drawEquipName(graphics, equipped, 53 + designWidth_, 44, 140, ResourceUtils.fontHeight, equipSideFocused);

                if (GameMenuPanel.affixList != null)
                {
                    // 镶嵌孔标题
                    int gemMarkWidth = GameView.instance.width - 60;
                    graphics.drawString("镶嵌孔", 55 + designWidth_, 76, 20);

                    // 镶嵌列表
                    int affixListY = 76 + ResourceUtils.fontHeight + 4;
                    int affixListWidth = GameView.instance.width - 98;
                    // The list fills the space from its top down to the bottom margin, less 26
                    // (less 17 on 320x240). Its width is the screen width minus 98, minus a
                    // further 40 or 30 on the two special sizes. For example, a 240x320 screen
                    // with fontHeight 16 and a bottomMargin of 20 gives affixListY 96 and a height
                    // of 320 - 20 - 96 - 26 = 178.
                    int affixListHeight = GameView.instance.height - GameMenuPanel.bottomMargin - affixListY - 26;

                    if ((GameView.instance.width == 360) && (GameView.instance.height == 360))
                    {
                        affixListWidth -= 40;
                        affixListHeight = GameView.instance.height - GameMenuPanel.bottomMargin - affixListY - 26;
                    }
                    else if ((GameView.instance.width == 320) && (GameView.instance.height == 240))
                    {
                        affixListHeight = GameView.instance.height - GameMenuPanel.bottomMargin - affixListY - 17;
                        affixListWidth -= 30;
                    }

                    // Item size is the screen width minus 60, with rows one font height plus 2
                    // tall. The bounds set next limit where the list is drawn.
                    GameMenuPanel.affixList.setSize(gemMarkWidth, ResourceUtils.fontHeight + 2);
                    GameMenuPanel.affixList.setBounds(49 + designWidth_, affixListY, affixListWidth, affixListHeight);
                    GameMenuPanel.affixList.paint(graphics);
                }
            }
            else
            {
                // With no equipment chosen, only this prompt is drawn in the panel.
                graphics.setColor(0xb5fffc);
                graphics.drawString("选择装备", 53, 44, 20);
            }

            // Mode 3 is only entered from mode 1 after a socket is selected and at least one gem
            // matched. This block reads equipped and matchingGems.getCurrentItem() without
            // checking them, so both must be set.
            if (mode == 3)
            {
                int messageBoxY = 42;
                int messageBoxWidth = GameView.instance.width - 50;
                int messageBoxHeight = 208;

                if (GameView.instance.width == 360 && GameView.instance.height == 360)
                {
                    messageBoxHeight = 220;
                }
                else if (GameView.instance.width == 320 && GameView.instance.height == 240)
                {
                    messageBoxHeight = 144;
                    GameMenuPanel.bottomMargin = 28;
                }

                GameMenuPanel.drawFrame(graphics, 14 + 11, messageBoxY, messageBoxWidth, messageBoxHeight, 2, 1);

                int baseY = 60;

                // 镶嵌宝石
                int designHeight = 6;
                // gemY is used as an x position: half the screen width, minus two tile widths,
                // minus 9. With width 240 and a 24 px tile it is 120 - 48 - 9 = 63, and the four
                // tiles start at 63, 93, 123 and 153 (a step of tile width plus 6).
                int gemY = GameView.instance.width / 2 - (gemImage.getWidth() << 1) - 9;
                // systemMessageRemain is the left x of the text column: 55 by default, 105 on
                // 360x360 and 85 on 320x240. designHeight is the extra row gap: 6, 10 or 1
                // respectively.
                int systemMessageRemain = 50 + 5;
                if (GameView.instance.width == 360 && GameView.instance.height == 360)
                {
                    systemMessageRemain += 50;
                    designHeight = 10;
                }
                else if (GameView.instance.width == 320 && GameView.instance.height == 240)
                {
                    systemMessageRemain += 30;
                    designHeight = 1;
                }

                // First text row sits below the tiles: 60 + tile height + designHeight + 5.
                int dataStartY = baseY + gemImage.getHeight() + designHeight + 5;
                // 画宝石图片
                for (byte i = 0; i < 4; i++)
                {
                    int gemPanelWidth = gemY + i * (gemImage.getWidth() + 6);
                    graphics.drawImage(gemImage, gemPanelWidth, baseY, 20);
                }

                // The gem list is laid over the tiles, starting 6 px left of the first one and 122
                // px wide. When there are more than four gems and no count is being chosen, an
                // arrow is drawn to its left.
                matchingGems.setSize(gemImage.getWidth() - 4, ResourceUtils.fontHeight + 2);
                matchingGems.setBounds(gemY - 6, 52, 61 * 2, ResourceUtils.fontHeight + 2);
                matchingGems.paint(graphics);

                if (matchingGems.size() > 4 && !countSelecting)
                {
                    Drawing.drawArrow(graphics, gemY - 6 - 17, 71, 0x91);
                }

                // 晶石名称与数量
                graphics.setColor(0xffe257);
                // In MIDP Graphics, anchor 36 is BOTTOM|LEFT, 20 is TOP|LEFT and 3 is
                // HCENTER|VCENTER. So these text rows are placed by their baseline edge.
                graphics.drawString(ConsumableCatalog.names[ConsumableCatalog.indexOf(matchingGems.getCurrentItem().itemId)], systemMessageRemain, dataStartY + ResourceUtils.fontHeight, 36);
                graphics.drawString("数量", systemMessageRemain, dataStartY + ResourceUtils.fontHeight * 2 + designHeight, 36);

                // 选择数量时的箭头
                if (countSelecting)
                {
                    // Everything in the count row is offset from x0 = systemMessageRemain + two
                    // wide chars + 6. The selector arrow is at x0, the remaining stock (stock
                    // minus gemCount) at x0 + 20 + coin/2, arrowImage at x0 + 40 + coin/2, and
                    // gemCount at x0 + 60 + coin/2.
                    Drawing.drawArrow(graphics, (systemMessageRemain + (ResourceUtils.wideCharWidth << 1) + 6), (dataStartY + ResourceUtils.fontHeight * 3 / 2 + designHeight) - 2, 40 * 2 + coinImage.getWidth());
                }

                // 剩余数量
                ResourceUtils.drawNumber(graphics, matchingGems.getCurrentItem().count - gemCount, systemMessageRemain + (ResourceUtils.wideCharWidth << 1) + 6 + 20 + coinImage.getWidth() / 2, dataStartY + ResourceUtils.fontHeight * 3 / 2 + designHeight, Drawing.digitImage, Drawing.digitWidth, Drawing.digitHeight, 3);

                // 画箭头
                graphics.drawImage(arrowImage, systemMessageRemain + (ResourceUtils.wideCharWidth << 1) + 6 + 40 + coinImage.getWidth() / 2, (dataStartY + ResourceUtils.fontHeight * 3 / 2 + designHeight), 3);

                // 镶嵌数量
                ResourceUtils.drawNumber(graphics, gemCount, systemMessageRemain + (ResourceUtils.wideCharWidth << 1) + 6 + 60 + coinImage.getWidth() / 2, dataStartY + ResourceUtils.fontHeight * 3 / 2 + designHeight, Drawing.digitImage, Drawing.digitWidth, Drawing.digitHeight, 3);

                // 可能镶嵌成功的百分比
                short count_ = gemCount;
                // Let n be the filled sockets plus one and c be gemCount. The shown chance is (10
                // - n) * 10 + (10 - n) * 6 * c / 10, capped at 100, and 0 when c is 0. With two
                // sockets filled, n = 3: c = 5 gives 70 + 21 = 91, and c = 10 gives 112, capped to
                // 100. handleKey decides the real outcome with its own roll.
                int filledSockets_ = equipped.countFilledSockets();
                filledSockets_++;
                int failureChance = 10 - filledSockets_;
                int successChance = failureChance * 10 + failureChance * 6 * count_ / 10;
                if (successChance > 100)
                {
                    successChance = 100;
                }
                if (count_ == 0)
                {
                    successChance = 0;
                }

                dataStartY += ResourceUtils.fontHeight * 3 + designHeight * 2;

                graphics.drawString("成功几率", systemMessageRemain, dataStartY, 36);
                ResourceUtils.drawNumber(graphics, successChance, systemMessageRemain + (ResourceUtils.wideCharWidth << 2) + 10, dataStartY - ResourceUtils.fontHeight / 2, Drawing.digitImage, Drawing.digitWidth, Drawing.digitHeight, 6);
                // After the number, a further tile from the digit sheet (index 0x0C) is drawn
                // right after the last digit, at digitCount times digitWidth.
                ResourceUtils.drawImageTile(graphics, Drawing.digitImage, Drawing.digitWidth, Drawing.digitHeight, 0x0C, systemMessageRemain + (ResourceUtils.wideCharWidth << 2) + ResourceUtils.digitCount(successChance) * Drawing.digitWidth + 10, dataStartY - ResourceUtils.fontHeight / 2, 6);

                dataStartY += designHeight + ResourceUtils.fontHeight;

                // 晶石属性
                int stats[] = ConsumableCatalog.getRanges(matchingGems.getCurrentItem().itemId);
                // stats[1] chooses both the label from this array and the equipment getter below.
                // Values 0 to 6 line up with the seven names, and any other value leaves
                // baseStatValue at 0.
                final String statNames[] = {"生命", "内力", "攻击", "防御", "速度", "闪避", "会心"};
                int baseStatValue = 0;
                graphics.drawString(statNames[stats[1]], systemMessageRemain, dataStartY, 36);
                if (stats[1] == 0)
                {
                    baseStatValue = equipped.getLife();
                }
                else if (stats[1] == 1)
                {
                    baseStatValue = equipped.getInnerPower();
                }
                else if (stats[1] == 2)
                {
                    baseStatValue = equipped.getAttack();
                }
                else if (stats[1] == 3)
                {
                    baseStatValue = equipped.getDefense();
                }
                else if (stats[1] == 4)
                {
                    baseStatValue = equipped.getSpeed();
                }
                else if (stats[1] == 5)
                {
                    baseStatValue = equipped.getEvasion();
                }
                else if (stats[1] == 6)
                {
                    baseStatValue = equipped.getCritical();
                }

                // The arrow is centred at 25 + half the frame width + 20. The old value is drawn
                // 15 px to its left and the new value 15 px to its right.
                graphics.drawImage(arrowImage, 25 + messageBoxWidth / 2 + 20, dataStartY - ResourceUtils.fontHeight / 2, 3);
                ResourceUtils.drawNumber(graphics, baseStatValue, 25 + messageBoxWidth / 2 + 20 - 15, dataStartY - ResourceUtils.fontHeight / 2, Drawing.statDigitImage, Drawing.statDigitWidth, Drawing.statDigitHeight, 10);

                int growthRate_ = stats[2];
                filledSockets_ = equipped.countFilledSockets();
                filledSockets_++;

                // Uses the same formula handleKey applies on success, so the preview matches the
                // amount added. Let g = stats[2]: gain = g * n * (100 + 2n² + 3n + 2c) / 100, with
                // integer division. For g = 5, n = 3, c = 4 this is 5 * 3 * 135 / 100 = 20, so
                // base + 20 is shown.
                int newStatValue = baseStatValue + growthRate_ * filledSockets_ * (100 + (filledSockets_ * 2 * filledSockets_ + filledSockets_ * 3 + gemCount * 2)) / 100;

                // The new value is only shown once at least one gem is counted.
                if (gemCount > 0)
                {
                    ResourceUtils.drawNumber(graphics, newStatValue, 25 + messageBoxWidth / 2 + 20 + 15, dataStartY - ResourceUtils.fontHeight / 2, Drawing.statDigitImage, Drawing.statDigitWidth, Drawing.statDigitHeight, 6);
                }

                Drawing.drawFrame(graphics, 14 + 11, messageBoxY, messageBoxWidth, messageBoxHeight);
            }
        }
        else if (mode == 2)
        {
            // 选择装备界面
            int propertyBoxWidth = GameView.instance.width - (14 << 1);
            // Mode 2 list panel height: 116 by default, 180 on 360x360 and 85 on 320x240.
            int propertyBoxHeight = 116;
            if (GameView.instance.width == 360 && GameView.instance.height == 360)
            {
                propertyBoxHeight = 180;
            }
            else if (GameView.instance.width == 320 && GameView.instance.height == 240)
            {
                propertyBoxHeight = 85;
            }
            GameMenuPanel.drawPanel(graphics, 14, 31, propertyBoxWidth, propertyBoxHeight, 1);
            allGems.setSize(propertyBoxWidth, ResourceUtils.fontHeight + 2);
            allGems.setBounds(14, 33, propertyBoxWidth + 4, propertyBoxHeight);
            allGems.paint(graphics);

            // 边框
            int y_ = 31 + propertyBoxHeight + 10;
            int messageBoxWidth = GameView.instance.width - (14 << 1);
            // The description panel runs from 10 px below the list panel down to the bottom
            // margin, less 12.
            int messageBoxHeight = GameView.instance.height - y_ - GameMenuPanel.bottomMargin - 12;
            GameMenuPanel.drawPanel(graphics, 14, y_, messageBoxWidth, messageBoxHeight - 3, 1);
            // The local equipped declared inside this block is the list's highlighted entry, not
            // the field holding the chosen equipment. It is only used to fill the description.
            if (listView == null)
            {
                listView = new RichText();
                listView.setOrigin(14, y_ + 2);
                listView.setSize(messageBoxWidth, messageBoxHeight - 4);
                if (GameMenuPanel.allItemList != null && GameMenuPanel.allItemList.size() > 0)
                {
                    // 显示选中装备的说明
                    Equipment equipped = allGems.getCurrentEquip();
                    if (equipped != null)
                    {
                        equipped.describe(listView, 0);
                    }
                }

                // If the text measured by height() is shorter than the box, the box shrinks to fit
                // it.
                if (listView.height() < listView.height)
                {
                    listView.height = listView.height();
                }
            }

            listView.paintScrolling(graphics, 0, 2);
        }

        // 键盘按钮提示
        StringBuffer systemMessageLines = new StringBuffer();
        // Each hint segment is wrapped in a <0x…>…</> colour tag that drawHint reads. For the
        // seven listed device models, only the wording of the soft keys is swapped; handleKey
        // still tests softLeftCode and softRightCode.
        if (mode == 1)
        {
            if (equipped != null)
            {
                systemMessageLines.append("<0xb9c6d6>上下或2、8键选择要镶嵌的孔</>");
                if (GameConfig.touchScreen)
                {
                    systemMessageLines.append("<0xb9c6d6>，点击“确定”进入晶石选择界面</>");
                }
                else
                {
                    if (GameConfig.deviceModel.equals("E2") || GameConfig.deviceModel.equals("E398") || GameConfig.deviceModel.equals("L7") || GameConfig.deviceModel.equals("L6") || GameConfig.deviceModel.equals("K1") || GameConfig.deviceModel.equals("V8") || GameConfig.deviceModel.equals("V600"))
                    {
                        systemMessageLines.append("<0xb9c6d6>，按右软键进入晶石选择界面，左软键返回</>");
                    }
                    else
                    {
                        systemMessageLines.append("<0xb9c6d6>，按左软键进入晶石选择界面，右软键返回</>");
                    }
                }
            }
            else
            {
                systemMessageLines.append("<0xb9c6d6>请按左软键选一件镶嵌的装备</>");
            }
        }
        else if (mode == 2)
        {
            systemMessageLines.append("<0xb9c6d6>上下或2、8键选择</>");
            if (GameConfig.touchScreen)
            {
                systemMessageLines.append("<0xb9c6d6>，点击“确定”确认</>");
            }
            else
            {
                if (GameConfig.deviceModel.equals("E2") || GameConfig.deviceModel.equals("E398") || GameConfig.deviceModel.equals("L7") || GameConfig.deviceModel.equals("L6") || GameConfig.deviceModel.equals("K1") || GameConfig.deviceModel.equals("V8") || GameConfig.deviceModel.equals("V600"))
                {
                    systemMessageLines.append("<0xb9c6d6>，按右软键确认，左软键返回</>");
                }
                else
                {
                    systemMessageLines.append("<0xb9c6d6>，按左软键确认，右软键返回</>");
                }
            }
        }
        else if (mode == 3)
        {
            systemMessageLines.append("<0xb9c6d6>左右或4、6键选择</>");
            // The mode 3 hint changes once a count above zero has been chosen.
            if (gemCount > 0)
            {
                systemMessageLines.append("<0xb9c6d6>左右或4、6键选择镶嵌材料数量，点“确定”确认</>");
            }
            else
            {
                systemMessageLines.append("<0xb9c6d6>，点击“确定”确认</>");
            }
        }

        GameMenuPanel.drawHint(graphics, systemMessageLines.toString(), 0, 0, 0, 0, false);
    }

    /**
     * Each key first passes through the same pending-action gate as paint, then Drawing.reset(),
     * then the branch for the current mode. Key code 8 counts as the left soft key in every mode.
     */
    public final void handleKey(final int keyCode)
    {
        try
        {
            if (GameView.instance.gameScreen.pendingAction)
            {
                if (GameView.instance.gameScreen.unusedView != null)
                {
                    GameView.instance.gameScreen.unusedView.handleKey(keyCode);
                }
                return;
            }

            Drawing.reset();

            if (mode == 1)
            {
                if (keyCode == KeyMap.softLeftCode || keyCode == 8)
                {
                    if (equipSideFocused)
                    {
                        // 弹出选择装备
                        if (equipped == null && GameData.countEquipSlots() <= 0)
                        {
                            GameView.instance.showText("包中无装备", true);
                        }
                        else
                        {
                            // The list object is kept between openings and cleared each time, so
                            // it always reflects the bags as they are now.
                            if (allGems == null)
                            {
                                allGems = new Palette();
                                allGems.type = 0;
                            }
                            else
                            {
                                allGems.clear();
                            }

                            // 添加包中所有装备
                            for (short i = 0; GameData.equipBags != null && i < GameData.equipBags.length; i++)
                            {
                                // Every entry of every non-null bag is added. Selection starts on
                                // the first entry when there is at least one.
                                for (short j = 0; GameData.equipBags[i] != null && j < GameData.equipBags[i].length; j++)
                                {
                                    allGems.add(GameData.equipBags[i][j]);
                                }
                            }

                            if (allGems.size() > 0)
                            {
                                allGems.selectedIndex = 0;
                            }

                            // 切到选择装备界面
                            mode = 2;
                            // Clearing listView and messageBox makes the mode 2 paint build a
                            // fresh description and message.
                            listView = null;
                            // 效果标题提示重置
                            GameMenuPanel.messageBox = null;
                        }
                    }
                    else
                    {
                        // 选中镶嵌孔
                        if (GameMenuPanel.affixList == null)
                        {
                            return;
                        }

                        // A socket whose selected value is 1 is rejected with the "already inlaid"
                        // message.
                        if (GameMenuPanel.affixList.getSelectedValue() == 1)
                        {
                            GameView.instance.showText("此孔已镶嵌", true);
                        }
                        else
                        {
                            // 找到包中所有可用于镶嵌的宝石
                            if (matchingGems == null)
                            {
                                matchingGems = new Palette();
                                matchingGems.type = 1;
                            }
                            else
                            {
                                matchingGems.clear();
                            }

                            // A gem is kept only if its catalog flag is 6, stats[0] is 13, and
                            // stats[1] fits the equipment kind. Kind 1 takes stat 2, kind 2 takes
                            // 0, 3 takes 3, 4 takes 1, 5 takes 4, and 6 takes 6 or 5. Any other
                            // kind, or no equipment, matches nothing.
                            for (int i = 0; GameData.items != null && i < GameData.items.length; i++)
                            {
                                short index = ConsumableCatalog.indexOf(GameData.items[i].itemId);
                                if (index >= 0 && ConsumableCatalog.flags[index] == 6)
                                {
                                    boolean isMatched_ = false;
                                    int stats[] = ConsumableCatalog.getRanges(GameData.items[i].itemId);
                                    byte equippedKind_;
                                    // 晶石属性须与装备类型相符
                                    if (equipped != null && stats[0] == 13 && ((equippedKind_ = equipped.getKind()) == 1 ? stats[1] == 2
                                            : equippedKind_ == 2 ? stats[1] == 0
                                            : equippedKind_ == 3 ? stats[1] == 3
                                            : equippedKind_ == 4 ? stats[1] == 1
                                            : equippedKind_ == 5 ? stats[1] == 4 : equippedKind_ == 6 && (stats[1] == 6 || stats[1] == 5)))
                                    {
                                        isMatched_ = true;
                                    }

                                    if (isMatched_)
                                    {
                                        matchingGems.addConsumable(GameData.items[i]);
                                    }
                                }
                            }

                            if (matchingGems.size() > 0)
                            {
                                matchingGems.selectedIndex = 0;
                            }

                            // Mode 3 is only entered with at least one gem in the list, which
                            // paint relies on when it calls getCurrentItem().
                            if (matchingGems.size() > 0)
                            {
                                // 切到镶嵌界面
                                mode = 3;
                                listView = null;
                                GameMenuPanel.messageBox = null;
                            }
                            else
                            {
                                GameView.instance.showText("无合适的镶嵌晶石", true);
                            }
                        }
                    }
                }
                else if (keyCode == KeyMap.softRightCode)
                {
                    // The viewed equipment goes back to bag kind - 1 when its kind is 1 or more.
                    // The socket list and message are cleared either way.
                    if (equipped != null)
                    {
                        // 把装备放回包中
                        byte kind_ = (byte) (equipped.getKind() - 1);
                        if (kind_ >= 0)
                        {
                            GameData.equipBags[kind_] = GameData.appendEquip(GameData.equipBags[kind_], equipped);
                        }
                        equipped = null;
                        GameMenuPanel.affixList = null;
                        GameMenuPanel.messageBox = null;
                    }

                    // Leaving the screen drops it, returns to the map and advances the script
                    // that opened it.
                    GameView.instance.gameScreen.gemScreen = null;
                    GameView.instance.gameScreen.updateSpriteStates();
                    GameView.instance.gameScreen.finishLoading();

                    // The cache is cleared after the map screen has finished loading, and before
                    // the script moves on.
                    if (GameConfig.noCache)
                    {
                        ResourceCache.clear();
                    }

                    GameView.instance.gameScreen.script.enterScene = false;
                    GameView.instance.gameScreen.script.advanceScript(0);
                }
                else if (keyCode == 1 || keyCode == 6)
                {
                    // Key 1 jumps to the last socket and key 6 to the first, moving focus to the
                    // list. While the list has focus, these keys go to affixList.handleKey. Focus
                    // returns to the equipment only when that call returns true.
                    if (equipSideFocused)
                    {
                        // 直接跳到镶嵌孔
                        if (GameMenuPanel.affixList != null)
                        {
                            if (keyCode == 1)
                            {
                                GameMenuPanel.affixList.selectedIndex = (byte) (GameMenuPanel.affixList.size() - 1);
                            }
                            if (keyCode == 6)
                            {
                                GameMenuPanel.affixList.selectedIndex = 0;
                            }

                            equipSideFocused = false;
                            GameMenuPanel.affixList.selecting = true;
                            listView = null;
                        }
                    }
                    else
                    {
                        // 直接跳到装备
                        if (GameMenuPanel.affixList != null && GameMenuPanel.affixList.handleKey(keyCode, false))
                        {
                            equipSideFocused = true;
                            GameMenuPanel.affixList.selecting = false;
                            listView = null;
                        }
                    }

                    listView = null;
                }
            }
            else if (mode == 2)
            {
                // 选择装备
                if (keyCode == KeyMap.softLeftCode || keyCode == 8)
                {
                    // The highlighted entry is used only if kind - 1 is a valid bag index (kind 1
                    // or more). It becomes equipped and is removed from its bag, and any
                    // previously viewed equipment is appended to its own kind's bag. Mode returns
                    // to 1 even when nothing was picked.
                    if (allGems != null)
                    {
                        Equipment equipped_ = allGems.getCurrentEquip();
                        byte kind_ = -1;
                        if (equipped_ != null)
                        {
                            kind_ = (byte) (equipped_.getKind() - 1);
                        }

                        if (kind_ >= 0)
                        {
                            Equipment oldEquipped_ = null;
                            if (equipped != null)
                            {
                                oldEquipped_ = equipped;
                            }
                            equipped = equipped_;

                            GameData.equipBags[kind_] = GameData.removeEquip(GameData.equipBags[kind_], equipped_);
                            if (oldEquipped_ != null)
                            {
                                if (oldEquipped_ != null)
                                {
                                    kind_ = (byte) (oldEquipped_.getKind() - 1);
                                }
                                GameData.equipBags[kind_] = GameData.appendEquip(GameData.equipBags[kind_], oldEquipped_);
                            }

                            // Rebuilds GameMenuPanel.affixList from the new equipment, which the
                            // mode 1 paint and the socket keys depend on.
                            GameMenuPanel.buildAffixList(equipped);
                        }
                    }

                    mode = 1;
                    GameMenuPanel.messageBox = null;
                }
                else if (keyCode == KeyMap.softRightCode)
                {
                    // 返回镶嵌界面
                    mode = 1;
                    GameMenuPanel.messageBox = null;
                }
                else
                {
                    // Any other key moves the equipment list, and dropping listView makes the
                    // description follow the new entry.
                    allGems.handleKey(keyCode, true);
                    listView = null;
                }
            }
            else if (mode == 3)
            {
                // 确认镶嵌
                if (keyCode == KeyMap.softLeftCode || keyCode == 8)
                {
                    // Confirming takes two presses. The first turns on count selection. The
                    // second, with a count above 0, attempts the inlay.
                    if (countSelecting)
                    {
                        if (gemCount > 0)
                        {
                            // 镶嵌宝石 根据符文
                            int stats[];
                            if ((stats = ConsumableCatalog.getRanges(matchingGems.getCurrentItem().itemId))[0] == 13 && equipped != null && equipped.sockets != null)
                            {
                                // Let n be filled sockets + 1. The roll is (gemCount +
                                // randomRange(1, n) + randomRange(1, 17)) / 3 with integer
                                // division, and it succeeds when the result is at least n. For
                                // example, gemCount 5, n = 3 and draws of 2 and 8 give 15 / 3 = 5,
                                // which passes. More gems raise the roll.
                                int successRate_ = (gemCount + Drawing.randomRange(1, equipped.countFilledSockets() + 1) + Drawing.randomRange(1, 17)) / 3;
                                if (successRate_ >= equipped.countFilledSockets() + 1)
                                {
                                    int growthRate_ = stats[2];
                                    int filledSockets_ = equipped.countFilledSockets();
                                    filledSockets_++;
                                    int addedAmount = growthRate_ * filledSockets_ * (100 + (filledSockets_ * 2 * filledSockets_ + filledSockets_ * 3 + gemCount * 2)) / 100;
                                    if (addedAmount > 0)
                                    {
                                        // The selected socket row gets stats[1] added to column 0
                                        // and the computed amount added to column 1. The socket
                                        // list is then rebuilt so the change shows.
                                        equipped.sockets[GameMenuPanel.affixList.selectedIndex][0] += stats[1];
                                        equipped.sockets[GameMenuPanel.affixList.selectedIndex][1] += addedAmount;
                                        GameMenuPanel.buildAffixList(equipped);
                                        equipSideFocused = true;

                                        // 消耗晶石
                                        ConsumableCatalog.removeItem(matchingGems.getCurrentItem(), gemCount);
                                        // 插入系统信息
                                        GameView.instance.showDialog("镶嵌成功，" + Actor.statNames[stats[1]] + "+" + addedAmount, (byte) 0, 0);
                                    }
                                    else
                                    {
                                        GameView.instance.showText("镶嵌失败", true);
                                    }

                                }
                                else
                                {
                                    // 消耗符文
                                    ConsumableCatalog.removeItem(matchingGems.getCurrentItem(), gemCount);
                                    GameView.instance.showText("镶嵌失败", true);
                                }
                            }

                            // After any attempt, including one where stats[0] is not 13 or the
                            // equipment has no sockets (nothing changes then), the screen returns
                            // to mode 1 with the count reset.
                            mode = 1;
                            gemCount = 0;
                            countSelecting = false;
                            GameMenuPanel.messageBox = null;
                        }
                        else
                        {
                            GameView.instance.showText("请选择镶嵌材料数量", true);
                        }
                    }
                    else
                    {
                        countSelecting = true;
                    }
                }
                else if (keyCode == KeyMap.softRightCode)
                {
                    // With a count being chosen, right soft only leaves count mode and keeps
                    // gemCount. Otherwise it returns to mode 1 with the count cleared.
                    if (countSelecting)
                    {
                        countSelecting = false;
                        return;
                    }
                    else
                    {
                        // 返回装备界面
                        mode = 1;
                        gemCount = 0;
                        GameMenuPanel.messageBox = null;
                    }
                }
                else if (keyCode == 2 || keyCode == 5)
                {
                    // While counting, key 2 lowers the count to no less than 0 and key 5 raises
                    // it. Outside counting, these keys move the gem list and reset the count to 0,
                    // because the new gem has a different stock.
                    if (countSelecting)
                    {
                        if (keyCode == 2)
                        {
                            if (gemCount <= 0)
                            {
                                return;
                            }

                            gemCount--;
                            listView = null;
                        }
                        else
                        {
                            // The count is capped both by the stock of the current gem entry (the
                            // same value paint subtracts gemCount from as the remaining amount)
                            // and by 10.
                            if (keyCode != 5 || gemCount >= matchingGems.getCurrentItem().count || gemCount >= 10 /* 最多符文 */)
                            {
                                return;
                            }

                            gemCount++;
                            listView = null;
                        }
                    }
                    else
                    {
                        matchingGems.handleKey(keyCode, true);
                        listView = null;
                        gemCount = 0;
                    }
                }
                else
                {
                    if (keyCode == 2)
                    {
                        if (gemCount <= 1)
                        {
                            return;
                        }

                        gemCount--;
                        listView = null;
                    }
                    else
                    {
                        if (keyCode != 5 || gemCount >= matchingGems.getCurrentItem().count || gemCount >= 10 /* 最多符文 */)
                        {
                            return;
                        }

                        gemCount++;
                        listView = null;
                    }
                }
            }
        }
        catch (final Exception ex)
        {
            // An exception from any branch is printed and swallowed, so whatever state changes ran
            // before it are kept.
            ex.printStackTrace();
        }
    }
}
