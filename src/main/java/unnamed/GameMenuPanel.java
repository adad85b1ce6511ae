/*
 * Runs the in-game menu. A bar of seven icons (mode 1) leads to screens for role status, skills,
 * equipment, items, quests, system options and artifacts. The static mode picks the screen and
 * subMode picks the state within it. Whenever mode changes, loadResources must run: it loads that
 * screen's images once and rebuilds its Palette lists from GameData. paint then draws the screen
 * each frame, and draws nothing until ready is true. Drawing methods share scratch layout fields,
 * the static bottomMargin and RichText boxes that are built on first use and reused until set to
 * null. Equipment actions move Equipment objects between a role's equipment array and the per-slot
 * bags in GameData.equipBags, then call GameData.syncBattlers and rebuild the lists.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 主菜单面板：角色属性、装备、技能、道具、任务、系统设置与神器界面
 */
public final class GameMenuPanel {

    // ======== 核心状态 ========
    private byte menuCursor;        // 主菜单当前光标位置
    /**
     * Index of the first tile shown in the mode-1 bar. Before drawing, paint shifts it so that
     * menuCursor lies within the visibleRowCount tiles it draws.
     */
    private byte firstVisibleRow = 0; // 可视区域第一项
    /**
     * paint recomputes this every frame from the screen width and caps it at 7, which is the
     * number of menu tiles.
     */
    private byte visibleRowCount;   // 可视区域项数
    /**
     * Static, so every instance shares it. Within this class only confirmSelection changes it,
     * mapping cursor 0 to 2, 1 to 4, 2 to 3, 3 to 5, 4 to 10, 5 to 7 and 6 to 8. Both
     * loadResources and paint branch on it.
     */
    static byte mode;               // 当前界面: 1=主菜单, 2=角色属性, 3=技能, 4=装备, 5=道具, 7=主线任务, 8=系统, 9=支线任务, 10=神器
    boolean ready;                  // 初始化完成标志
    /**
     * Values used in this class: 3, 4, 5 and 10 for the equipment views; 6 to 9 for the item tabs
     * and lists; 10 and 11 for acting on a chosen role; 12 to 17 for system screens; 18 and 19 for
     * artifacts; 23 for the quest list (any other value in modes 7 and 9 shows quest details).
     */
    static byte subMode;            // 子界面状态码

    // ======== 数据引用 ========
    Palette[] equipList;            // 各装备部位的装备列表
    /**
     * Indexes role.equipment, equipList and GameData.equipBags together, so slot n of a role
     * always pairs with bag n and list n.
     */
    byte selectedSlot;              // 当前选中的装备部位
    /**
     * Static. refreshAllEquipment rebuilds it by flattening every bag in slot order. In mode 5,
     * refreshEquipList matches its current entry by serialNumber to place the cursor in the
     * per-slot list.
     */
    static Palette allItemList;     // 全部装备列表
    /**
     * Holds consumables whose catalog flag is neither 4 nor 7. itemPoolList holds those flagged 4
     * or 7. A catalogued item therefore lands in exactly one of the two lists, and an item missing
     * from the catalog lands in neither.
     */
    Palette usableItemList;         // 可使用道具列表
    Palette itemPoolList;           // 特殊物品列表

    // ======== 标签页 ========
    String[] tabNames = {"\u9053\u5177", "\u88c5\u5907", "\u7279\u6b8a"};
    /**
     * Runs from 0 to 2. In subMode 6 it picks the list drawItemScreen shows: 0 usable items, 1 all
     * equipment, 2 the special pool.
     */
    byte tabIndex;                  // 道具界面当前标签页
    /**
     * Indexes into roles. Entry 0 is the target for canUseOnRole and equipSelectedItem.
     * endSelection copies it to lastRoleIndex and then clears the array.
     */
    byte[] selectedRoleIndices;     // 选中的角色索引
    static byte lastRoleIndex;      // 上一次选择的角色
    /**
     * Position within selectedRoleIndices whose role paint draws in subModes 10 and 11.
     */
    static byte selectedPos;        // 选中角色在列表中的位置
    /**
     * Offset added to the base quest type in loadQuests: main quests use type tabSelection + 1 and
     * side quests use tabSelection + 3.
     */
    static byte tabSelection;       // 任务界面当前标签页
    /**
     * Parallel to the rows of skillList. skillList.selectedIndex indexes both when the quest
     * screen draws details.
     */
    private Quest[] skills;         // 当前显示的任务
    Palette skillList;              // 任务列表
    String[] menuItems;             // 系统菜单项
    /**
     * Passed to GameData.drawRecords as the highlighted record while saving or loading.
     */
    byte saveSlot;                 // 存档位置索引
    private String[] helpTitles;
    private String[] helpTexts;
    RichText helpBox;
    /**
     * Static role array that every screen reads. roleIndex picks the role shown in modes 2 to 4
     * and is the cursor of the artifact role picker.
     */
    static Actor[] roles;
    static byte roleIndex;
    static Image cornerImage;
    Palette learnedSkills;          // 已学技能列表

    // ======== 动画 ========
    static byte frameDivisor = 5;   // 闪烁动画帧间隔
    static byte blinkFlag;          // 闪烁标志

    private Image menuBgImage;
    private Image statIconSheet;
    private Image mainBgImage;
    /**
     * Scratch layout fields, written by each drawing method before use. The quest detail view
     * relies on the values left behind by the quest list view.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Hint box built on the first drawHint call and reused until something sets it to null.
     * loadResources does so, which lets the next screen's text take effect.
     */
    static RichText messageBox;
    /**
     * Height of the bottom hint area. Several drawing methods set it to 28 on a 320x240 screen,
     * and nothing in this class sets it back to 36.
     */
    public static int bottomMargin = 36;
    private Image arrowImage;
    private Image shopBgImage;
    private Image slotImage;
    private Image coinImage;
    /**
     * Marquee state shared by every scrolling call to drawEquipName, so only one name can scroll
     * at a time without the calls disturbing each other.
     */
    private static short scrollOffset;
    private static short scrollTimer;
    private static short scrollLimit;
    static Palette affixList;
    private Image equipBgImage;
    private Image itemFrameImage;
    private Image itemIconImage;
    private Image skillBgImage;
    /**
     * While popupLines is non-null, drawItemScreen and drawEquipScreen draw a centered popup over
     * the screen, with popupSelected as the outlined line. clearPopup removes it.
     */
    static byte popupSelected;
    static String[] popupLines;
    /**
     * Static menu list shared by the system menu and the help title list. showMenu replaces it and
     * drawMenuList paints whichever list was built last.
     */
    static Palette helpList;
    private Image taskBgImage;
    private Image taskIconImage;
    private Image moneyIconImage;
    private Image sellIconImage;
    static boolean cacheDirty;
    static Image gaugeImage;
    /**
     * Parallel arrays indexed by drawGauge's index argument. gaugeMax is a base value, gaugeTotal
     * the amount to count up to and gaugeCurrent the progress so far. resetCaches sets them all to
     * null.
     */
    static int[] gaugeMax;
    static int[] gaugeTotal;
    static int[] gaugeCurrent;
    static short[] gaugeHeights;
    static Sprite2[] gaugeEffects;
    static boolean[] gaugeDone;
    private Image barFillImage;
    private Image statBarBgImage;
    /**
     * Shared detail text box. Each screen builds it on first paint and reuses it while it is
     * non-null. Code that changes what the box should describe must set it to null, as
     * endSelection does, so that the next paint rebuilds it.
     */
    static RichText textView;
    private Image taskIconSheet;
    private Image taskBgImage2;
    private Image taskBarImage;
    private static Image screenBgImage;
    private static Image footerImage;
    private static Image footerMaskImage;
    private Image faceImage;
    private Image statSheetImage;
    private Image statBarImage;
    private static Image frameImageTwo;
    private static Image frameImageOne;
    private static Image frameImageThree;
    private static Image frameImageCorner;
    private static Image frameImageFour;

    // ======== 技能演示动画 ========
    private byte animFrameCount;
    /**
     * Actor step tables: each row begins with the tick at which it applies. stepIndex picks the
     * table and stepTick counts the ticks played within it.
     */
    private short[][][] skillSteps;
    private byte stepIndex;
    private short stepTick;
    /**
     * Effect step tables read from the skill's text resource, played by effectIndex and
     * effectTick. effectImages holds the matching sprite.
     */
    private short[][][] effectSteps;
    private Sprite2[] effectImages;
    private byte effectIndex;
    private short effectTick;
    /**
     * True while the skill demo plays. paint clears it once both actor and effect have finished,
     * records idleStartTime, and sets it again after a 1.5 second pause to restart the demo.
     */
    private boolean idleFlag;
    private long idleStartTime;
    /**
     * First role row shown in the artifact role picker. It scrolls with roleIndex in the same way
     * firstVisibleRow follows menuCursor.
     */
    private byte topRoleIndex = 0;
    private Image weaponBgImage;
    /**
     * Index into Artifact.instances. drawArtifactScreen reads it both directly and through
     * GameView.instance.gameScreen.menuView.
     */
    byte godWeaponIndex;            // 当前查看的神器索引
    LoadingScreen upgradeInfo;      // running save thread; keys are held off until it finishes

    public GameMenuPanel() {
        ready = false;
    }

    /** 根据 mode 加载资源并初始化界面数据 */
    public final void loadResources() {
        // Any exception jumps to the catch before ready is set to true, so a failed load leaves
        // paint drawing nothing rather than half a screen.
        try {
            messageBox = null;
            ready = false;
            // In debug builds the resource cache is cleared before and after loading, so every
            // screen change reads its images fresh.
            if (GameConfig.debug) {
                ResourceCache.clear();
            }
            if (mode == 1) {
                // Images are loaded only while their field is still null, so each screen's images
                // are read once per panel object and then kept.
                if (itemFrameImage == null) {
                    itemIconImage = ResourceCache.loadImage("/sys/pj43a.png", 0);
                    itemFrameImage = ResourceCache.loadImage("/sys/pj43.png", 0);
                }
            } else if (mode == 2 || mode == 5) {
                if (mainBgImage == null && statSheetImage == null) {
                    statSheetImage = ResourceCache.loadImage("/sys/240menust01.png", 0);
                }
                mainBgImage = ResourceCache.loadImage("/sys/pj41.png", 0);
                menuBgImage = ResourceCache.loadImage("/sys/pj22.png", 0);
                statIconSheet = ResourceCache.loadImage("/sys/pj10.png", 0);
                Drawing.loadGroup(2);
            }
            // Modes 4 and 5 share the shop-style images in the else branch. Mode 5 adds the item
            // tab images on top of them.
            if (mode != 4 && mode != 5) {
                if (mode == 3) {
                    if (equipBgImage == null) {
                        equipBgImage = ResourceCache.createImage("/sys/pj32.png", 0);
                        coinImage = ResourceCache.createImage("/sys/pj44.png", 0);
                        Drawing.loadGroup(1);
                        Drawing.loadGroup(6);
                    }
                } else if (mode != 7 && mode != 9) {
                    if (mode == 8) {
                        if (skillBgImage == null) {
                            skillBgImage = ResourceCache.loadImage("/sys/pj37.png", 0);
                        }
                    } else if (mode == 10 && weaponBgImage == null) {
                        weaponBgImage = ResourceCache.loadImage("/sys/pj35.png", 0);
                        statIconSheet = ResourceCache.loadImage("/sys/pj10.png", 0);
                        loadRoleImages();
                        Drawing.loadGroup(2);
                    }
                } else if (mode == 7 && taskBgImage2 == null) {
                    taskBgImage2 = ResourceCache.loadImage("/sys/pj33.png", 0);
                    taskBarImage = ResourceCache.loadImage("/sys/pj25.png", 0);
                    taskIconSheet = ResourceCache.loadImage("/sys/icon01.png", 0);
                    sellIconImage = ResourceCache.createImage("/sys/pj26.png", 0);
                }
            } else {
                // 装备与道具界面共用的资源
                if (shopBgImage == null) {
                    statBarImage = ResourceCache.loadImage("/sys/pj10.png", 0);
                    slotImage = ResourceCache.loadImage("/sys/pj19.png", 0);
                    arrowImage = ResourceCache.loadImage("/sys/pj23.png", 0);
                    shopBgImage = ResourceCache.loadImage("/sys/pj38.png", 0);
                    coinImage = ResourceCache.createImage("/sys/pj44.png", 0);
                    Drawing.loadGroup(1);
                    Drawing.loadGroup(2);
                    Drawing.loadGroup(6);
                    Drawing.loadGroup(10);
                    Drawing.loadGroup(11);
                }
                if (mode == 5 && taskBgImage == null) {
                    taskBgImage = ResourceCache.loadImage("/sys/pj36.png", 0);
                    taskIconImage = ResourceCache.loadImage("/sys/pj24.png", 0);
                    moneyIconImage = ResourceCache.createImage("/sys/pj29.png", 0);
                    sellIconImage = ResourceCache.createImage("/sys/pj26.png", 0);
                    Drawing.loadGroup(2);
                    Drawing.loadGroup(10);
                    Drawing.loadGroup(11);
                }
            }

            // ======== 模式特定初始化 ========
            if (mode != 1 && mode != 2) {
                if (mode == 3) {
                    refreshSkillList();
                    // Must follow refreshSkillList, because the animation is built for whichever
                    // skill learnedSkills now has selected.
                    prepareSkillAnimation(roles[roleIndex], learnedSkills.getSelectedSkill());
                } else if (mode == 4) {
                    // The equipment table is loaded before the list is built, so that list rows
                    // can look up icons and names. The slot cursor restarts at 0, and subMode 3
                    // opens on slot selection.
                    Equipment.loadData();
                    selectedSlot = 0;
                    refreshEquipList();
                    subMode = 3;
                } else if (mode == 5) {
                    // Both lists are rebuilt with selecting cleared, so the item screen opens in
                    // tab mode (subMode 6) rather than inside a list.
                    refreshUsableItems();
                    usableItemList.selecting = false;
                    refreshAllEquipment();
                    allItemList.selecting = false;
                    ConsumableCatalog.loadItemData();
                    if (itemPoolList == null) {
                        itemPoolList = new Palette();
                        itemPoolList.type = 1;
                    } else {
                        itemPoolList.clear();
                    }
                    // Collects only catalogued items flagged 4 or 7, the complement of
                    // refreshUsableItems' filter.
                    for (int idx = 0; GameData.items != null && idx < GameData.items.length; idx++) {
                        short catalogIndex;
                        if ((catalogIndex = ConsumableCatalog.indexOf(GameData.items[idx].itemId)) >= 0
                                && (ConsumableCatalog.flags[catalogIndex] == 4 || ConsumableCatalog.flags[catalogIndex] == 7)) {
                            itemPoolList.addConsumable(GameData.items[idx]);
                        }
                    }
                    // Keeps the old cursor but pulls it into range. For example, a cursor of 5 on
                    // a pool that now holds 3 items becomes 2. An empty pool keeps whatever index
                    // it had.
                    if (itemPoolList.size() > 0) {
                        if (itemPoolList.selectedIndex < 0) {
                            itemPoolList.selectedIndex = 0;
                        } else if (itemPoolList.selectedIndex >= itemPoolList.size()) {
                            itemPoolList.selectedIndex = (short) (itemPoolList.size() - 1);
                        }
                    }
                    itemPoolList.selecting = false;
                    subMode = 6;
                } else if (mode == 7) {
                    // Each entry to the quest screens starts on the first tab. Mode 7 loads main
                    // quests (type 0) and mode 9 side quests (type 1).
                    tabSelection = 0;
                    loadQuests(0);
                    subMode = 23;
                } else if (mode == 8) {
                    Vector<String> vector = new Vector<String>();
                    vector.addElement("\u8d2d\u4e70\u94f6\u4e24");
                    vector.addElement("\u8d85\u503c\u670d\u52a1");
                    vector.addElement("\u793c\u5305\u5956\u52b1");
                    vector.addElement("\u50a8\u5b58\u8bb0\u5f55");
                    vector.addElement("\u8bfb\u53d6\u8bb0\u5f55");
                    // The settings entry is optional, so system-menu positions depend on
                    // GameConfig.settingsEnabled.
                    if (GameConfig.settingsEnabled) {
                        vector.addElement("\u6e38\u620f\u8bbe\u7f6e");
                    }
                    vector.addElement("\u6e38\u620f\u5e2e\u52a9");
                    vector.addElement("\u8fd4\u56de\u6807\u9898");
                    // The Vector is copied into a fixed array, so menuItems and the helpList rows
                    // built from it share the same order and positions.
                    menuItems = new String[vector.size()];
                    for (byte slot = 0; slot < menuItems.length; slot++) {
                        menuItems[slot] = vector.elementAt(slot).toString();
                    }
                    // showMenu replaces the static helpList with these entries, and subMode 12
                    // tells paint to draw them as the system menu.
                    showMenu(menuItems, true, true);
                    subMode = 12;
                } else if (mode == 9) {
                    tabSelection = 0;
                    loadQuests(1);
                    subMode = 23;
                } else if (mode == 10) {
                    // Starts at the first artifact. Holders are reassigned and icons reloaded on
                    // every entry, so the screen reflects the current ownership.
                    godWeaponIndex = 0;
                    assignArtifacts();
                    loadRoleImages();
                    subMode = 18;
                }
            }
            // Set only after every load and list rebuild has succeeded. Until then paint returns
            // straight away.
            ready = true;
            if (GameConfig.debug) {
                ResourceCache.clear();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /** 渲染菜单 UI — 根据 mode 分发到具体渲染器 */
    public final void paint(Graphics graphics) {
        try {
            // While the game screen has an action pending, paint shows only that screen's view
            // object (if any) and skips the menu.
            if (GameView.instance.gameScreen.pendingAction) {
                if (GameView.instance.gameScreen.unusedView != null) {
                    GameView.instance.gameScreen.unusedView.render(graphics);
                }
                return;
            }
            if (!ready) {
                return;
            }
            // 计算闪烁标志
            blinkFlag = 0;
            // With frameDivisor 5, frames 0, 5, 10 and so on set blinkFlag to 1, giving a short
            // one-pixel flicker rather than an even on/off blink.
            if (GameView.instance.frameCounter % frameDivisor == 0) {
                blinkFlag = 1;
            }
            if (mode == 1) {
                Drawing.drawIcon(graphics, (byte) 3, 0, GameView.instance.height, GameView.instance.width);
                // The toolbar sits above the header strip with 3 + 35 pixels of room. The frame is
                // drawn 7 pixels higher and 42 tall to enclose it.
                int toolBarTop = GameView.instance.height - Drawing.headerHeight - 3 - 35;
                drawFrame(graphics, 0, toolBarTop - 7, GameView.instance.width, 42, 4, 0);
                Drawing.drawDivider(graphics, 3 - blinkFlag, toolBarTop + 21 - 7, GameView.instance.width - 5);
                // The frame sheet holds the seven tiles side by side, so tile width is width / 7.
                // The icon sheet stacks them, so tile height is height / 7.
                int itemWidth = itemFrameImage.getWidth() / 7;
                int itemHeight = itemIconImage.getHeight() / 7;
                // 根据屏幕宽度计算可显示的菜单项数量
                visibleRowCount = (byte) ((GameView.instance.width - 6 - 36) / (itemWidth + 3));
                if (visibleRowCount > 7) {
                    visibleRowCount = 7;
                }
                // Spreads leftover width evenly over visibleRowCount + 1 gaps. With the numbers
                // above, (198 - 180) / 7 = 2 pixels, and the first tile starts at 2 + 21 = 23.
                int itemSpacing = (GameView.instance.width - 6 - 36 - visibleRowCount * itemWidth) / (visibleRowCount + 1);
                // 光标移出可视区域时滚动
                if (menuCursor < firstVisibleRow) {
                    firstVisibleRow = menuCursor;
                }
                if (menuCursor > firstVisibleRow + visibleRowCount - 1) {
                    firstVisibleRow = (byte) (menuCursor - visibleRowCount + 1);
                }
                int startX = itemSpacing + 21;
                for (byte idx = firstVisibleRow; idx < 7 && idx < firstVisibleRow + visibleRowCount; idx++) {
                    int itemX = startX + (idx - firstVisibleRow) * (itemWidth + itemSpacing);
                    int itemY = toolBarTop + 42 - 12;
                    if (menuCursor == idx) {
                        // The selected entry draws its full-width icon tile at the base line and
                        // lifts its frame tile by the icon height plus 3, so it stands out above
                        // the others.
                        ResourceUtils.drawImageTile(graphics, itemIconImage, itemIconImage.getWidth(), itemHeight, idx, itemX, itemY, 36);
                        itemY -= itemHeight + 3;
                    }
                    ResourceUtils.drawImageTile(graphics, itemFrameImage, itemWidth, itemFrameImage.getHeight(), idx, itemX, itemY, 36);
                }
            } else if (mode == 2) {
                drawRoleStatus(graphics, roles[roleIndex]);
            } else if (mode == 3) {
                Actor role = roles[roleIndex];
                // This inner catch logs errors, so a failure while drawing the skill screen stops
                // only the rest of that frame.
                try {
                    drawBackground(graphics, equipBgImage, 0);
                    panelX = 14;
                    panelY = 31;
                    panelWidth = GameView.instance.width - (panelX << 1);
                    panelHeight = 106;
                    int offsetX = 0;
                    int boxWidth = 78;
                    int boxX = panelX - 6;
                    // Two screen sizes get hand-tuned layouts. Every other size uses the 240-wide
                    // defaults set just above.
                    if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                        panelHeight = 118;
                        offsetX = 11;
                        boxWidth = 90;
                        boxX = panelX + 10;
                    } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                        panelHeight = 88;
                        offsetX = 11;
                        bottomMargin = 28;
                        boxWidth = 90;
                        boxX = panelX + 10;
                    }
                    drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 1);
                    Drawing.drawDivider(graphics, boxX, panelY + panelHeight / 2, boxWidth);
                    // Default layout: x = 14 + 78 - 46 = 46 and y = 137 - (106 - 55) / 2 = 112.
                    // The pose tables are applied relative to this home point.
                    int actorX = panelX + boxWidth - 46 + offsetX;
                    int actorY = panelY + panelHeight - (panelHeight - 55) / 2;
                    if (role.sprite != null) {
                        role.homeX = (short) actorX;
                        role.homeY = (short) actorY;
                    }
                    // 播放角色技能动作
                    boolean actorDone = true;
                    // While step tables exist, the actor counts as done only after the last table
                    // has played. A role without tables just loops sequence 0.
                    if (skillSteps != null) {
                        actorDone = false;
                        if (stepIndex < skillSteps.length) {
                            if (skillSteps[stepIndex] != null) {
                                short[][] steps = skillSteps[stepIndex];
                                short x = role.homeX;
                                short y = role.homeY;
                                if (stepIndex == 1 && animFrameCount > 0) {
                                    TransitionView.applyUnitPose(role, steps, stepTick % animFrameCount, x, y, x, y);
                                } else {
                                    TransitionView.applyUnitPose(role, steps, stepTick, x, y, x, y);
                                }
                                role.draw(graphics);
                                // A table ends once the tick reaches both the first column of its
                                // last row and its row count. stepTick is then reset to -1, so the
                                // increment at the end of paint starts the next table at tick 0.
                                if (stepTick >= skillSteps[stepIndex][skillSteps[stepIndex].length - 1][0]
                                        && stepTick >= skillSteps[stepIndex].length) {
                                    stepIndex++;
                                    stepTick = -1;
                                }
                            } else {
                                stepIndex++;
                                stepTick = -1;
                            }
                        }
                        // After the last table, the offsets are cleared and the sprite returns to
                        // sequence 0, stepping one frame every second paint, as in the no-table
                        // idle case.
                        if (stepIndex >= skillSteps.length) {
                            role.offsetX = 0;
                            role.offsetY = 0;
                            if (role.sprite != null) {
                                role.sprite.setSequence(0);
                                role.draw(graphics);
                                if (GameView.instance.frameCounter % 2 == 0) {
                                    role.sprite.nextFrame(true);
                                }
                            }
                            actorDone = true;
                        }
                    } else if (role.sprite != null) {
                        role.sprite.setSequence(0);
                        role.draw(graphics);
                        if (GameView.instance.frameCounter % 2 == 0) {
                            role.sprite.nextFrame(true);
                        }
                    }
                    // 播放技能特效
                    boolean effectDone = true;
                    if (effectImages != null) {
                        effectDone = false;
                    }
                    // The effect starts only once stepIndex has moved past the first actor table.
                    // Until then effectDone stays false whenever an effect sprite exists.
                    if (effectImages != null && stepIndex > 0) {
                        effectDone = false;
                        if (effectIndex < effectSteps.length && effectSteps[effectIndex] != null) {
                            short[][] steps = effectSteps[effectIndex];
                            short x = role.homeX;
                            short y;
                            short baseY = y = role.homeY;
                            TransitionView.drawSpriteFromTable(graphics, effectImages[effectIndex], steps, effectTick, x, y, 0, baseY, false);
                            // Uses the same end test as the actor (the tick of the last row), but
                            // without the row-count condition.
                            if (effectTick >= effectSteps[effectIndex][effectSteps[effectIndex].length - 1][0]) {
                                effectIndex++;
                                effectTick = -1;
                            }
                        }
                        if (effectIndex >= effectSteps.length) {
                            effectDone = true;
                        }
                    }
                    // idleFlag is cleared only on the first frame on which both parts finish. The
                    // timestamp it records starts the pause that the end of paint measures.
                    if (actorDone && effectDone && idleFlag) {
                        idleFlag = false;
                        idleStartTime = System.currentTimeMillis();
                    }
                    if (GameView.instance.width == 240 && GameView.instance.height == 320) {
                        boxX += 5;
                    }
                    // Draws role.baseStats[0] in the level digit sheet beside the coin image, just
                    // below the character box.
                    graphics.drawImage(coinImage, boxX, panelY + panelHeight + 4, 36);
                    ResourceUtils.drawNumber(graphics, role.baseStats[0], boxX + coinImage.getWidth() + 5,
                            panelY + panelHeight - coinImage.getHeight() / 2 + 4, Drawing.levelSheet, Drawing.levelSheetW,
                            Drawing.levelSheetH, 6);
                    int listX = GameView.instance.width / 3;
                    int listY = panelY;
                    int listWidth = GameView.instance.width - listX - 10;
                    int listHeight = panelHeight;
                    learnedSkills.setSize(listWidth, ResourceUtils.fontHeight + 2);
                    learnedSkills.setBounds(listX, listY + 1, listWidth, listHeight);
                    learnedSkills.paint(graphics);
                    int infoY = panelY + panelHeight + ResourceUtils.fontHeight + 7;
                    // Assumes the role has at least one learned skill. With an empty list, the
                    // calls on skill fail and the inner catch ends the frame.
                    Skill skill = learnedSkills.getSelectedSkill();
                    graphics.setColor(12175062);
                    if (!skill.isMaxLevel()) {
                        int textX = panelX;
                        // On 320x240 the upgrade requirement fits on one line: label, required
                        // item name, then the level text. Other sizes stack the same three parts
                        // on separate lines.
                        if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                            graphics.drawString("\u5347\u7ea7\u6761\u4ef6:", textX, infoY + 2, 36);
                            short itemIndex = ConsumableCatalog.indexOf(skill.getRequiredItem());
                            String itemName = "";
                            int textWidth = GameView.instance.width - textX
                                    - ResourceUtils.defaultFont.stringWidth("\u5347\u7ea7\u6761\u4ef6:") - 16 - 3;
                            if (itemIndex >= 0) {
                                itemName = ConsumableCatalog.names[itemIndex];
                            }
                            Drawing.drawText(graphics,
                                    new StringBuffer().append(itemName).append("  \u4eba\u7269\u7b49\u7ea7").append(skill.getRequiredLevel())
                                            .append("\u7ea7").toString(),
                                    textX + ResourceUtils.defaultFont.stringWidth("\u5347\u7ea7\u6761\u4ef6:") + 8,
                                    infoY - ResourceUtils.fontHeight + 2, textWidth, ResourceUtils.fontHeight, 10, 1, 12175062);
                        } else {
                            graphics.drawString("\u5347\u7ea7\u6761\u4ef6\uff1a", textX, infoY, 36);
                            int itemLineY = infoY + ResourceUtils.fontHeight + 1;
                            short itemIndex;
                            if ((itemIndex = ConsumableCatalog.indexOf(skill.getRequiredItem())) >= 0) {
                                graphics.drawString(ConsumableCatalog.names[itemIndex], textX, itemLineY, 36);
                            }
                            int levelLineY = itemLineY + ResourceUtils.fontHeight + 1;
                            graphics.drawString(new StringBuffer().append("\u4eba\u7269\u7b49\u7ea7").append(skill.getRequiredLevel())
                                    .append("\u7ea7").toString(), textX, levelLineY, 36);
                        }
                    } else {
                        graphics.drawString("\u5df2\u8fbe\u6700\u9ad8\u7ea7", GameView.instance.width >> 1, infoY + 2, 33);
                    }
                    if (!GameView.instance.dialogShowing) {
                        Drawing.drawTopBar(graphics, 1);
                    }
                    // On touch screens with an upgradable skill, a 32x32 tap area is published at
                    // the lower-left margin.
                    if (skill.canLearn(role) && !skill.isMaxLevel() && GameConfig.touchScreen) {
                        Drawing.hitBox = new int[]{Drawing.hintMargin, GameView.instance.height - Drawing.hintMargin - 32, 32, 32};
                    }
                    int descX = panelX;
                    // The shift binds after the addition, so this is infoY + 2 * (fontHeight + 1)
                    // + 2, leaving room for the two requirement lines.
                    int descY = infoY + (ResourceUtils.fontHeight + 1 << 1) + 2;
                    int descWidth = GameView.instance.width - descX * 2;
                    // With no requirement lines (320x240 layout or maximum level), the description
                    // panel moves up to just below the first info line.
                    if (GameView.instance.width == 320 && GameView.instance.height == 240 || skill.isMaxLevel()) {
                        descY = infoY + 6;
                    }
                    int descHeight = GameView.instance.height - descY - bottomMargin - 14;
                    drawPanel(graphics, descX, descY, descWidth, descHeight - 2, 1);
                    // Built once per selection. textView is then reused, and its height is trimmed
                    // to the content's height so that scrolling stops at the text's end.
                    if (textView == null) {
                        textView = new RichText();
                        textView.setOrigin(descX, descY + 2);
                        textView.setSize(descWidth, descHeight - 4);
                        Skill.drawDetails(textView, role, (short) skill.skillId);
                        if (textView.height() < textView.height) {
                            textView.height = textView.height();
                        }
                    }
                    if (textView != null) {
                        textView.paint(graphics, 0);
                    }
                    StringBuffer buffer = new StringBuffer();
                    // Hint markup in RichText's format: <0xRRGGBB> colour spans and <img1> or
                    // <img> image references placed inline with the text.
                    buffer.append("<0xb9c6d6>\u6309</><img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</><0xb9c6d6>\u952e\u6216\u70b9\u51fb<img1>/sys/pj17.png-18-31-0</> <img1>/sys/pj17.png-18-31-1</>\u6807\u8bc6\u5207\u6362\u4eba\u7269\uff0c\u4e0a\u4e0b\u62162\u30018\u952e\u67e5\u770b\u5176\u5b83\u6280\u80fd</>");
                    String hint = buffer.toString();
                    // During teaching, the script's text replaces the screen's own hint. drawHint
                    // also switches the box to red in that case.
                    if (GameView.instance.gameScreen.script.teaching) {
                        hint = GameView.instance.gameScreen.script.teachName;
                    }
                    drawHint(graphics, hint, 0, 0, 0, 0, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (mode == 5) {
                // Item tabs and lists (6 to 9) share one renderer. Subcodes 10 and 11 reuse the
                // equipment and status screens for the role picked through selectedPos.
                if (subMode != 6 && subMode != 7 && subMode != 8 && subMode != 9) {
                    if (subMode == 10 || subMode == 11) {
                        if (subMode == 11) {
                            drawRoleStatus(graphics, roles[selectedRoleIndices[selectedPos]]);
                        } else if (subMode == 10) {
                            drawEquipScreen(graphics, roles[selectedRoleIndices[selectedPos]]);
                        }
                    }
                } else {
                    drawItemScreen(graphics);
                }
            } else if (mode == 4) {
                drawEquipScreen(graphics, roles[roleIndex]);
            } else if (mode == 7) {
                drawQuestScreen(graphics, 0);
            } else if (mode == 8) {
                if (subMode == 12) {
                    drawBackground(graphics, skillBgImage, 1);
                } else {
                    drawBackground(graphics, null, 1);
                }
                // Left margin for the help text and save records, widened on the two tuned screen
                // sizes.
                int margin = 13;
                if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                    margin = 40;
                } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                    margin = 30;
                    bottomMargin = 28;
                }
                if (helpList != null && helpList.size() > 0) {
                    // The menu column is seven wide characters across and centered horizontally.
                    int listWidth = 7 * ResourceUtils.wideCharWidth;
                    int listX = (GameView.instance.width - listWidth) / 2;
                    int listHeight = GameView.instance.height - 100;
                    if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                        listHeight += 9;
                    }
                    if (subMode == 12) { // 系统主菜单
                        if (!GameView.instance.dialogShowing) {
                            Drawing.drawTopBar(graphics, 0);
                        }
                        drawMenuList(graphics, listX, 50, listWidth, listHeight, ResourceUtils.fontHeight + 2);
                    } else if (subMode != 15 && subMode != 16) {
                        if (subMode == 14) { // 游戏帮助
                            Drawing.drawTopBar(graphics, 0);
                            ResourceUtils.drawOutlinedString(graphics, "\u6e38\u620f\u5e2e\u52a9", GameView.instance.width >> 1, 10,
                                    16711424, 2434341, 17);
                            drawMenuList(graphics, listX, 50, listWidth, listHeight, ResourceUtils.fontHeight + 2);
                        } else if (subMode == 17) { // 帮助内容
                            Drawing.drawTopBar(graphics, -1);
                            // helpTitles, helpTexts and helpList rows line up one-to-one, because
                            // loadHelp builds the list from helpTitles.
                            ResourceUtils.drawOutlinedString(graphics, helpTitles[helpList.selectedIndex],
                                    GameView.instance.width >> 1, 10, 16711424, 2434341, 17);
                            // The help page box is built once and kept. Paging state then lives in
                            // helpBox between frames.
                            if (helpBox == null) {
                                helpBox = new RichText();
                                helpBox.setOrigin(margin, 50);
                                helpBox.setSize(GameView.instance.width - 2 * helpBox.originX - 7, listHeight);
                                helpBox.addText(new StringBuffer().append("        ").append(helpTexts[helpList.selectedIndex])
                                        .toString(), "|", 12175062);
                                helpBox.computePages();
                            }
                            helpBox.paintPage(graphics);
                        } else if (subMode == 13) { // 游戏设置
                            Drawing.drawTopBar(graphics, -1);
                            ResourceUtils.drawOutlinedString(graphics, "\u6e38\u620f\u8bbe\u7f6e", GameView.instance.width >> 1, 10,
                                    16711424, 2434341, 17);
                            MainMenu.drawVolumeBar(graphics, GameConfig.volume);
                        }
                    } else { // 储存/读取记录
                        Drawing.drawTopBar(graphics, 0);
                        ResourceUtils.drawOutlinedString(graphics,
                                subMode == 16 ? "\u8bfb\u53d6\u8bb0\u5f55" : "\u50a8\u5b58\u8bb0\u5f55",
                                GameView.instance.width >> 1, 10, 16711424, 2434341, 17);
                        GameData.drawRecords(graphics, saveSlot, margin, 40, GameView.instance.width - margin * 2);
                        // The "saving" box of the running save thread, which clears the field when done.
                        LoadingScreen saving = upgradeInfo;
                        // Reading the field once into a local means the null check and the draw
                        // see the same object, even if the save thread clears the field in
                        // between.
                        if (saving != null) {
                            saving.draw(graphics);
                        }
                    }
                }
            } else if (mode == 10) {
                drawArtifactScreen(graphics);
            }
            short currentFrame = GameView.instance.frameCounter;
            if (0 != 0) {
                return;
            }
            // 技能演示动画计时：播放完毕后停顿 1.5 秒再重播
            if (idleFlag) {
                // While the demo plays, each paint advances the actor tick, and the effect tick
                // too once the actor has moved past its first table.
                stepTick++;
                if (stepIndex > 0) {
                    effectTick++;
                }
                return;
            }
            // Once 1.5 seconds have passed since playback finished, all indices and ticks are
            // reset to their start values and playback begins again. If idleStartTime is still 0,
            // this fires at once.
            if (System.currentTimeMillis() - idleStartTime > 1500L) {
                idleFlag = true;
                idleStartTime = 0L;
                effectIndex = 0;
                stepIndex = 0;
                effectTick = -1;
                stepTick = -1;
            }
        } catch (Exception e) {
        }
    }

    /** 绘制菜单背景框 */
    public static void drawPanelBackground(Graphics graphics, int x, int y, int width, int height) {
        // Solid fill with three nested one-pixel outlines, each inset by one more pixel.
        graphics.setColor(16048833);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(7297863);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16510955);
        graphics.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
        graphics.setColor(12426385);
        graphics.drawRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1);
    }

    /**
     * Draws a role's portrait, three stat bars, five combat stats and a hint. It is used for mode
     * 2 and for picking a role to use an item on (subMode 11).
     */
    private void drawRoleStatus(Graphics graphics, Actor actor) {
        drawBackground(graphics, mainBgImage, 1);
        panelX = 14;
        panelY = 31;
        panelWidth = GameView.instance.width - (panelX << 1);
        panelHeight = 118;
        if (GameView.instance.width == 360 && GameView.instance.height == 360) {
            panelHeight = 154;
        } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
            panelHeight = 140;
            bottomMargin = 28;
        }
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 1);
        // roleId must be 1 to 3. It picks one of three portrait files under /face/.
        String[] faces = {"dgnzj", "dgnvzja", "dgnvzjb"};
        faceImage = ResourceCache.loadImage(new StringBuffer().append("/face/").append(faces[actor.roleId - 1]).append(".png").toString(), 0);
        if (faceImage != null) {
            graphics.drawImage(faceImage, panelX - 2, panelY + panelHeight + 3, 36);
        }
        // Defaults for a 240-wide screen. The HP, MP and experience bars sit 24 pixels apart, and
        // the other two sizes use their own fixed positions.
        int hpBarX = 86;
        int hpBarY = 78;
        int mpBarX = 86;
        int mpBarY = 102;
        int expBarX = 86;
        int expBarY = 126;
        int lineY = panelY + panelHeight / 2 + 8;
        int levelX = 137;
        if (GameView.instance.width == 360 && GameView.instance.height == 360) {
            expBarX = 150;
            mpBarX = 150;
            hpBarX = 150;
            hpBarY = 85;
            mpBarY = 123;
            expBarY = 161;
            levelX = 195;
        } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
            expBarX = 75;
            mpBarX = 75;
            hpBarX = 75;
            hpBarY = 70;
            mpBarY = 108;
            expBarY = 146;
            lineY = 55;
        }
        graphics.setColor(16777215);
        // Places the label and value halfway between the panel top and the HP bar.
        graphics.drawString("\u7b49\u7ea7", levelX, panelY + (hpBarY - panelY) / 2 + ResourceUtils.fontHeight / 2, 36);
        graphics.drawString(new StringBuffer().append(actor.baseStats[0]).append("").toString(),
                levelX + (ResourceUtils.wideCharWidth << 1) + 5, panelY + (hpBarY - panelY) / 2 + ResourceUtils.fontHeight / 2, 36);
        // Bar types 1, 2 and 3 pick HP, MP or experience inside drawStatBar.
        drawStatBar(graphics, actor, hpBarX, hpBarY, Drawing.numberSheet, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 1);
        drawStatBar(graphics, actor, mpBarX, mpBarY, Drawing.numberSheet, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 2);
        drawStatBar(graphics, actor, expBarX, expBarY, Drawing.numberSheet, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 3);
        Drawing.drawDivider(graphics, 0, lineY, GameView.instance.width);
        // The shift binds last, giving (width / 2 - sheet width) / 2. For example, width 240 and a
        // 24-wide sheet give 48.
        int iconX = GameView.instance.width / 2 - statIconSheet.getWidth() >> 1;
        int valueX = GameView.instance.width / 2 + GameView.instance.width / 12;
        // Splits the space below the panel into fifths. For example, on 240x320, 320 - 31 - 118 -
        // 36 = 135 gives a spacing of (135 - 27) / 5 = 21, with rows from y 170 to 254.
        int lineHeight = (GameView.instance.height - panelY - panelHeight - bottomMargin) / 5;
        int lineSpacing = (GameView.instance.height - panelY - panelHeight - bottomMargin - lineHeight) / 5;
        int startY = panelY + panelHeight + lineSpacing;
        if (GameView.instance.width == 360 && GameView.instance.height == 360) {
            iconX = (GameView.instance.width / 2 - statIconSheet.getWidth() >> 1) + 30;
        } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
            valueX = (iconX = 212 + statIconSheet.getWidth() / 2) + statIconSheet.getWidth() / 2 + 2;
            startY = hpBarY + 5;
            lineSpacing = statIconSheet.getHeight() / 7 + 8;
        }
        Image sheet = Drawing.goldSheet;
        byte digitW = Drawing.goldSheetW;
        byte digitH = Drawing.goldSheetH;
        for (byte idx = 0; idx < 5; idx++) {
            int rowY = startY + lineSpacing * idx;
            // 图标顺序与属性顺序不同，需要重新映射
            byte frame = idx;
            // Rows run attack, defense, speed, dodge, crit, but the icon sheet stores them as
            // frames 2, 3, 6, 4, 5. The same stat order is remapped in drawStatComparison and
            // drawArtifactScreen.
            if (idx == 2) {
                frame = 4;
            } else if (frame == 3) {
                frame = 2;
            } else if (frame == 4) {
                frame = 3;
            }
            ResourceUtils.drawImageTile(graphics, statIconSheet, statIconSheet.getWidth(), statIconSheet.getHeight() / 7, frame + 2, iconX, rowY, 3);
            int value = 0;
            if (idx + 2 == 2) {
                value = actor.getAttack();
            } else if (idx + 2 == 3) {
                value = actor.getDefense();
            } else if (idx + 2 == 5) {
                value = actor.getDodge();
            } else if (idx + 2 == 6) {
                value = actor.getCrit();
            } else if (idx + 2 == 4) {
                value = actor.getSpeed();
            }
            ResourceUtils.drawNumber(graphics, value, valueX, rowY, sheet, digitW, digitH, 6);
        }
        StringBuffer message = new StringBuffer();
        // Outside subMode 11 the hint explains role switching and returning. In subMode 11 it
        // depends on the item's kind.
        if (subMode != 11) {
            Drawing.drawTopBar(graphics, -1);
            if (roles.length > 1) {
                if (GameConfig.touchScreen) {
                    message.append("<0xb9c6d6>\u70b9\u51fb <img1>/sys/pj17.png-18-31-0</> <img1>/sys/pj17.png-18-31-1</>\u56fe\u6807\u5207\u6362\u4eba\u7269\uff0c</>");
                } else {
                    message.append("<0xb9c6d6>\u6309<img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</>\u952e\u5207\u6362\u4eba\u7269\uff0c</>");
                }
            }
            message.append("<0xb9c6d6>\u53f3\u8f6f\u952e\u8fd4\u56de\u83dc\u5355\u3002</>");
        } else {
            Drawing.drawTopBar(graphics, 0);
            // Kind 1 selects the single-target hint, and only that hint gets the role-switch
            // suffix, because only a single target needs a role chosen.
            if (ConsumableCatalog.getKind(usableItemList.getCurrentItem().itemId) == 1) {
                message.append("<0xb9c6d6>\u5355\u4f53\u4f7f\u7528\uff0c\u6309\u5de6\u8f6f\u952e\u4f7f\u7528\u9053\u5177</>");
                if (roles.length > 1) {
                    if (GameConfig.touchScreen) {
                        message.append("<0xb9c6d6>\uff0c\u70b9\u51fb<img1>/sys/pj17.png-18-31-0</> <img1>/sys/pj17.png-18-31-1</>\u56fe\u6807\u5207\u6362\u4eba\u7269\u5bf9\u5176\u4f7f\u7528\u3002</>");
                    } else {
                        message.append("<0xb9c6d6>\uff0c\u6309<img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</>\u952e\u5207\u6362\u4eba\u7269\u5bf9\u5176\u4f7f\u7528\u3002</>");
                    }
                }
            } else {
                message.append("<0xb9c6d6>\u5168\u4f53\u4f7f\u7528\uff0c\u6309\u5de6\u8f6f\u952e\u4f7f\u7528\u9053\u5177</>");
            }
        }
        String messageString = message.toString();
        if (GameView.instance.gameScreen.script.teaching) {
            messageString = GameView.instance.gameScreen.script.teachName;
        }
        drawHint(graphics, messageString, 0, 0, 0, 0, false);
    }

    /** 绘制底部提示文字 */
    public static void drawHint(Graphics graphics, String text, int x, int y, int width, int height, boolean flag) {
        if (text != null && !"".equals(text)) {
            // The text argument is used only when the box is built. Later calls repaint the cached
            // box until messageBox is set to null.
            if (messageBox == null) {
                // On 240x320, for example, the box is placed at (45, 276) and sized 157x36. On
                // 320x240 it is 237x30 at y 202.
                int boxHeight = bottomMargin;
                int boxY = GameView.instance.height - 10 - boxHeight;
                int boxWidth = GameView.instance.width - 64;
                if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                    boxHeight = 30;
                    boxY = GameView.instance.height - 10 - 30;
                }
                messageBox = new RichText();
                messageBox.setOrigin(45, boxY + 2);
                messageBox.setSize(boxWidth - 19, boxHeight);
                // Teaching text starts in red (0xFF0000). Otherwise the base colour is black and
                // the text's colour tags decide.
                if (GameView.instance.gameScreen.script.teaching) {
                    messageBox.addText(text, null, 16711680);
                } else {
                    messageBox.addText(text, null, 0);
                }
            }
            messageBox.paint(graphics, 0);
        }
    }

    /** 绘制闪烁的选中框四角 */
    public static void drawCorners(Graphics graphics, int x, int y, int width, int height) {
        // The first call only loads the image and returns, so the first frame that needs corners
        // shows none.
        if (cornerImage == null) {
            cornerImage = ResourceCache.loadImage("/sys/pj18.png", 0);
            return;
        }
        int blink = 0;
        // Every third frame the corners move one pixel outward, which makes them pulse.
        if (GameView.instance.frameCounter % 3 == 0) {
            blink = 1;
        }
        int cornerW = cornerImage.getWidth() / 2;
        int cornerH = cornerImage.getHeight() / 2;
        // Grows the box by 4 pixels on each side, so the corners frame the target rather than
        // cover it.
        x -= 4;
        y -= 4;
        width += 8;
        height += 8;
        // The sheet is split 2x2: frame 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
        ResourceUtils.drawImageTile(graphics, cornerImage, cornerW, cornerH, 0, x - blink, y - blink, 20);
        ResourceUtils.drawImageTile(graphics, cornerImage, cornerW, cornerH, 1, x + width - cornerW + blink, y - blink, 20);
        ResourceUtils.drawImageTile(graphics, cornerImage, cornerW, cornerH, 2, x - blink, y + height - cornerH + blink, 20);
        ResourceUtils.drawImageTile(graphics, cornerImage, cornerW, cornerH, 3, x + width - cornerW + blink, y + height - cornerH + blink, 20);
    }

    /**
     * Draws the equipment views. subMode 3 picks a slot, 4 lists candidates from the slot's bag, 5
     * shows item details and 10 previews an item from the all-equipment list on a chosen role.
     */
    private void drawEquipScreen(Graphics graphics, Actor role) {
        try {
            drawBackground(graphics, shopBgImage, 0);
            if (subMode != 5) {
                if (!GameView.instance.dialogShowing) {
                    Drawing.drawTopBar(graphics, 0);
                }
            } else {
                Drawing.drawTopBar(graphics, -1);
            }
            if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                bottomMargin = 28;
            }
            StringBuffer message = new StringBuffer();
            // The portrait panel and stat comparison appear in slot selection, candidate listing
            // and the role preview. Details view (5) replaces them.
            if (subMode == 3 || subMode == 4 || subMode == 10) {
                panelX = 14;
                panelY = 31;
                panelWidth = GameView.instance.width - (panelX << 1);
                panelHeight = 121;
                int slotAreaX = panelX + 9;
                int slotAreaY = panelY + 19;
                // The right column of slots starts one slot width plus 68 pixels from the left
                // column.
                int columnOffset = 68 + slotImage.getWidth();
                if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                    panelHeight = 134;
                }
                if (subMode != 10) {
                    drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 1);
                    String[] faces = {"dgnzj", "dgnvzja", "dgnvzjb"};
                    faceImage = ResourceCache.loadImage(new StringBuffer().append("/face/").append(faces[role.roleId - 1]).append(".png").toString(), 0);
                    if (faceImage != null) {
                        graphics.drawImage(faceImage, panelX + 27, panelY + panelHeight, 36);
                    }
                    graphics.drawImage(coinImage, panelX + faceImage.getWidth() / 2 + 10, panelY + panelHeight - 35, 24);
                    ResourceUtils.drawNumber(graphics, role.baseStats[0], panelX + 20 + faceImage.getWidth() / 2,
                            panelY + panelHeight + coinImage.getHeight() / 2 - 35, Drawing.levelSheet, Drawing.levelSheetW,
                            Drawing.levelSheetH, 6);
                    // 绘制各装备部位
                    for (byte slot = 0; role.equipment != null && slot < role.equipment.length; slot++) {
                        // Even slots go left and odd slots right. Slots 0 and 1 form row 0, 2 and
                        // 3 row 1, and the rest row 2. For example, slot 3 lands right at
                        // slotAreaY + 21 + slot height.
                        int slotX = slot % 2 == 0 ? slotAreaX : slotAreaX + columnOffset;
                        int row = 0;
                        if (slot > 1) {
                            row = slot > 3 ? 2 : 1;
                        }
                        graphics.drawImage(slotImage, slotX, slotAreaY + row * 21 + slotImage.getHeight() * row, 20);
                        short equipIndex;
                        if (role.equipment[slot] != null && (equipIndex = Equipment.indexOfId(role.equipment[slot].itemId)) >= 0
                                && Equipment.itemTags != null) {
                            byte iconGroup;
                            // The equipment tag's first byte picks the icon sheet and its second
                            // is a 1-based frame number, hence the minus 1.
                            ResourceUtils.drawImageTile(graphics, Equipment.getIcon(iconGroup = Equipment.itemTags[equipIndex][0]),
                                    Equipment.getIconOffset(iconGroup)[0], Equipment.getIconOffset(iconGroup)[1],
                                    (byte) (Equipment.itemTags[equipIndex][1] - 1), slotX + 2,
                                    slotAreaY + row * 21 + slotImage.getHeight() * row + 2, 20);
                        }
                        if (selectedSlot == slot && subMode == 3) {
                            drawCorners(graphics, slotX, slotAreaY + row * 21 + slotImage.getHeight() * row,
                                    slotImage.getWidth(), slotImage.getHeight());
                        }
                    }
                } else {
                    drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 1);
                    Drawing.drawDivider(graphics, 0, panelY + panelHeight / 2, GameView.instance.width);
                    String[] faces = {"dgnzj", "dgnvzja", "dgnvzjb"};
                    faceImage = ResourceCache.loadImage(new StringBuffer().append("/face/").append(faces[role.roleId - 1]).append(".png").toString(), 0);
                    if (faceImage != null) {
                        graphics.drawImage(faceImage, panelX + 16, panelY + panelHeight, 36);
                    }
                    Equipment equipped;
                    if ((equipped = role.equipment[selectedSlot]) != null) {
                        drawEquipName(graphics, equipped, panelX, panelY + panelHeight + 10, 150, ResourceUtils.fontHeight, false);
                    }
                }
                // Placed to the right of the slot grid. The deltas it shows depend on subMode (4
                // or 10).
                drawStatComparison(graphics, role, slotAreaX + columnOffset + slotImage.getWidth() + 5, slotAreaY - 8);
                if (subMode == 3) { // 选择装备部位
                    Drawing.drawDivider(graphics, 0, panelY + panelHeight / 2, GameView.instance.width);
                    int descY = panelY + panelHeight + 10;
                    int descHeight = GameView.instance.height - descY - bottomMargin - 12;
                    drawPanel(graphics, panelX - 4, descY, panelWidth + 9, descHeight, 2);
                    if (role.equipment[selectedSlot] == null) {
                        graphics.setColor(12175062);
                        graphics.drawString(new StringBuffer().append(Equipment.slotNames[selectedSlot]).append("\u90e8\u4f4d").toString(),
                                panelX, descY + 5, 20);
                    }
                    // Built on first paint and painted from the next frame on, because this branch
                    // paints only when the box already exists.
                    if (textView == null) {
                        textView = new RichText();
                        textView.setOrigin(panelX, descY + 2);
                        textView.setSize(panelWidth, descHeight - 4);
                        if (role.equipment[selectedSlot] != null) {
                            Equipment equipped;
                            (equipped = role.equipment[selectedSlot]).describe(textView, 0);
                        }
                        if (textView.height() < textView.height) {
                            textView.height = textView.height();
                        }
                    } else {
                        textView.paintScrolling(graphics, 0, 2);
                    }
                    message.append("<0xb9c6d6>\u4e0a\u4e0b\u5de6\u53f3\u62162\u30014\u30016\u30018\u952e\u9009\u62e9\u88c5\u5907\u90e8\u4f4d\uff0c</><img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</><0xb9c6d6>\u952e\u6216\u70b9\u51fb<img1>/sys/pj17.png-18-31-0</> <img1>/sys/pj17.png-18-31-1</>\u6807\u8bc6\u5207\u6362\u4eba\u7269</>");
                    message.append("<0xb9c6d6>\uff0c</><img>/sys/wenzi29.png</><0xb9c6d6>\u62165\u952e\u64cd\u4f5c\u88c5\u5907\u3002</>");
                }
            }
            if (subMode != 4 && subMode != 10) {
                if (subMode == 5) { // 装备详情
                    Equipment equip;
                    // If the list has no current candidate, the details fall back to what the role
                    // wears in the selected slot.
                    if ((equip = equipList[selectedSlot].getCurrentEquip()) == null) {
                        equip = role.equipment[selectedSlot];
                    }
                    drawEquipName(graphics, equip, 13, 40, 140, ResourceUtils.fontHeight, false);
                    int descY = 40 + ResourceUtils.fontHeight + 5 + 5;
                    int descWidth = GameView.instance.width - 26 - 8;
                    // The description panel fills the height left between the name line and the
                    // hint area.
                    panelHeight = GameView.instance.height - descY - bottomMargin - 14;
                    int descHeight = panelHeight;
                    drawPanel(graphics, panelX, descY, panelWidth, descHeight - 2, 1);
                    if (textView == null) {
                        textView = new RichText();
                        textView.setOrigin(17, descY + 2);
                        textView.setSize(descWidth - 8, descHeight - 4);
                        equip.describe(textView, 0);
                        if (textView.height() < textView.height) {
                            textView.height = textView.height();
                        }
                    }
                    textView.paintScrolling(graphics, 0, 2);
                    message.append("<0xb9c6d6>\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u64cd\u4f5c\u88c5\u5907</>");
                }
            } else { // 装备列表
                int listY = panelY + panelHeight + 6;
                int listWidth = GameView.instance.width - 15 - 9;
                if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                    listWidth = GameView.instance.width - 15 - 14;
                }
                int rowWidth = slotImage.getWidth();
                int rowHeight = slotImage.getHeight();
                if (subMode != 10) {
                    // On 240-high screens the candidate list drops its separate description panel,
                    // and the row picker uses the remaining height.
                    if (GameView.instance.height == 240) {
                        int compactY = panelY + panelHeight + 12;
                        int compactHeight = GameView.instance.height - compactY - bottomMargin - 14;
                        equipList[selectedSlot].setSize(rowWidth, rowHeight - 3);
                        equipList[selectedSlot].setBounds(26, compactY, listWidth, compactHeight);
                        equipList[selectedSlot].paint(graphics);
                        Drawing.drawDivider(graphics, 0, compactY + 14, GameView.instance.width);
                    } else {
                        equipList[selectedSlot].setSize(rowWidth, rowHeight - 3);
                        equipList[selectedSlot].setBounds(15, listY, listWidth, 58);
                        equipList[selectedSlot].paint(graphics);
                        int descY = listY + 58 + 1;
                        int descWidth = GameView.instance.width - 28;
                        int descHeight = GameView.instance.height - descY - bottomMargin - 12;
                        drawPanel(graphics, 14, descY, descWidth, descHeight - 3, 1);
                        if (textView == null) {
                            textView = new RichText();
                            textView.setOrigin(14, descY + 2);
                            textView.setSize(descWidth, descHeight - 4);
                            // Describes the candidate under the cursor, or the worn item when the
                            // cursor has none. An empty list leaves the box blank.
                            if (equipList[selectedSlot].size() > 0) {
                                Equipment equip;
                                if ((equip = equipList[selectedSlot].getCurrentEquip()) == null && role.equipment[selectedSlot] != null) {
                                    equip = role.equipment[selectedSlot];
                                }
                                equip.describe(textView, 0);
                            }
                            if (textView.height() < textView.height) {
                                textView.height = textView.height();
                            }
                        }
                        textView.paintScrolling(graphics, 0, 2);
                    }
                    if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                        message.append("<0xb9c6d6>\u5de6\u53f3\u62164\u30016\u952e\u9009\u62e9\u88c5\u5907\uff0c</>");
                    } else {
                        message.append("<0xb9c6d6>\u4e0a\u4e0b\u5de6\u53f3\u62162\u30014\u30016\u30018\u952e\u9009\u62e9\u88c5\u5907\uff0c</>");
                    }
                    message.append("<img>/sys/wenzi29.png</><0xb9c6d6>\u62165\u952e\u64cd\u4f5c\u88c5\u5907\u3002</>");
                } else {
                    message.append("<img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</><0xb9c6d6>\u952e\u6216\u70b9\u51fb<img1>/sys/pj17.png-18-31-0</> <img1>/sys/pj17.png-18-31-1</>\u6807\u8bc6\u5207\u6362\u4eba\u7269</>");
                    message.append("<0xb9c6d6>\uff0c</><img>/sys/wenzi29.png</><0xb9c6d6>\u62165\u952e\u7a7f\u4e0a\u88c5\u5907</>");
                }
            }
            String messageString = message.toString();
            if (GameView.instance.gameScreen.script.teaching) {
                messageString = GameView.instance.gameScreen.script.teachName;
            }
            drawHint(graphics, messageString, 0, 0, 0, 0, false);
            // Drawn last, so the popup covers the screen beneath it. Its size follows the line
            // count plus a 50-pixel border.
            if (popupLines != null) {
                int popupWidth = 2 * Drawing.cellWidth + 80;
                int popupHeight = popupLines.length * ResourceUtils.fontHeight + 50;
                // The shifts bind after the subtraction, so the popup is centered: (screen -
                // popup) / 2 on each axis.
                drawPopup(graphics, GameView.instance.width - popupWidth >> 1, GameView.instance.height - popupHeight >> 1,
                        popupWidth, popupHeight);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /** 绘制装备名称（可选滚动显示） */
    public static void drawEquipName(Graphics graphics, Equipment equip, int x, int y, int width, int height, boolean scroll) {
        if (GameConfig.debug) {
            graphics.setColor(16711680);
            graphics.drawRect(x, y, width, height);
        }
        if (scroll) {
            drawCorners(graphics, x, y, width, height);
        }
        // Clips to the name box, so a long or scrolled name is cut at its edges. The clip is reset
        // to the full screen at the end rather than restored.
        graphics.setClip(x, y, width, height);
        if (scroll) {
            x += scrollOffset;
        }
        // Sums the tier badge's width and the name's width (2 + (2 + badge) + name). This total
        // decides whether the name overflows the box.
        int textWidth = 2;
        if (equip != null) {
            short equipIndex;
            if ((equipIndex = Equipment.indexOfId(equip.itemId)) >= 0) {
                // Tiers 2 and 3 get a badge image, loaded once and cached in Palette. tier also
                // picks the name colour at tierColors[tier - 1], so it must be at least 1.
                if (equip.tier > 1) {
                    Image tierImage = null;
                    if (equip.tier == 2) {
                        if (Palette.tierTwoImage == null) {
                            Palette.tierTwoImage = ResourceCache.loadImage("/sys/240menust49.png", 0);
                        }
                        tierImage = Palette.tierTwoImage;
                    } else if (equip.tier == 3) {
                        if (Palette.tierThreeImage == null) {
                            Palette.tierThreeImage = ResourceCache.loadImage("/sys/240menust48.png", 0);
                        }
                        tierImage = Palette.tierThreeImage;
                    }
                    if (tierImage != null) {
                        graphics.drawImage(tierImage, x + 2, y + (height - tierImage.getHeight()) / 2, 20);
                        textWidth = 2 + (2 + tierImage.getWidth());
                    }
                }
                int iconX = x + textWidth;
                byte iconWidth = 0;
                if (Equipment.itemTags != null) {
                    byte iconGroup;
                    Image icon = Equipment.getIcon(iconGroup = Equipment.itemTags[equipIndex][0]);
                    iconWidth = Equipment.getIconOffset(iconGroup)[0];
                    ResourceUtils.drawImageTile(graphics, icon, iconWidth, Equipment.getIconOffset(iconGroup)[1],
                            (byte) (Equipment.itemTags[equipIndex][1] - 1), iconX, y + (height - ResourceUtils.fontHeight) / 2, 20);
                }
                ResourceUtils.drawOutlinedString(graphics, Equipment.itemNames[equipIndex], iconX + iconWidth + 5,
                        y + (height - ResourceUtils.fontHeight) / 2, Equipment.tierColors[equip.tier - 1], 0, 20);
                textWidth += ResourceUtils.defaultFont.stringWidth(Equipment.itemNames[equipIndex]);
            }
            if (scroll) {
                // 名称超出宽度时，停顿后逐像素左移
                int maxWidth = width;
                int contentWidth = textWidth;
                // Pauses 8 calls, then slides left one pixel per call until the name fits, pauses
                // 8 more, then jumps back to 0. For example, width 140 and content 170 slide to an
                // offset of -30.
                scrollLimit = 8;
                if (scrollOffset + contentWidth > maxWidth) {
                    if (scrollTimer < scrollLimit) {
                        scrollTimer++;
                    } else if (--scrollOffset + contentWidth <= maxWidth) {
                        scrollTimer = 0;
                    }
                } else if (scrollTimer < scrollLimit) {
                    scrollTimer++;
                } else if (scrollOffset < 0) {
                    scrollOffset = 0;
                    scrollTimer = 0;
                }
            }
        }
        graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
    }

    /** 构建装备镶嵌孔列表 */
    public static void buildAffixList(Equipment equip) {
        // One Palette is reused across calls. Each call clears it and lists one row per socket of
        // the given equipment.
        if (affixList == null) {
            affixList = new Palette();
        } else {
            affixList.clear();
        }
        if (equip != null && equip.sockets != null) {
            if (Palette.socketImage == null) {
                Palette.socketImage = ResourceCache.loadImage("/sys/240menust43.png", 0);
            }
            if (Palette.socketEmptyImage == null) {
                Palette.socketEmptyImage = ResourceCache.loadImage("/sys/pj19.png", 0);
            }
            for (byte socketIndex = 0; socketIndex < equip.sockets.length; socketIndex++) {
                String emptySocketText = "\u672a\u9576\u5d4c\u6676\u77f3";
                // A socket whose second value is positive shows the stat name (looked up by its
                // first value) plus that amount. Null or zero sockets show the empty-socket row.
                if (equip.sockets[socketIndex] != null && equip.sockets[socketIndex][1] > 0) {
                    Image socketImage = Palette.socketImage;
                    String socketText = new StringBuffer().append(Actor.statNames[equip.sockets[socketIndex][0]]).append("+")
                            .append(equip.sockets[socketIndex][1]).toString();
                    affixList.addRow(socketText, socketImage, socketImage.getWidth(), socketImage.getHeight(), 0, 1, 0, 12175062);
                } else {
                    affixList.addRow(emptySocketText, null, 0, 0, 0, -1, 0, 12175062);
                }
            }
        }
        // A non-empty list always restarts at row 0. An empty list keeps its old index and
        // selecting flag.
        if (affixList.size() > 0) {
            affixList.selectedIndex = 0;
            if (affixList.selectedIndex >= affixList.size()) {
                affixList.selectedIndex = (short) (affixList.size() - 1);
            }
            if (affixList.selectedIndex < 0) {
                affixList.selectedIndex = 0;
            }
            affixList.selecting = false;
        }
    }

    /** 主菜单确认：进入光标对应的界面 */
    public final void confirmSelection() {
        // Outside mode 1 no mode changes, but loadResources still runs, which reloads the current
        // screen.
        if (mode == 1) {
            if (menuCursor == 0) {
                mode = 2;
            } else if (menuCursor == 2) {
                mode = 3;
            } else if (menuCursor == 1) {
                mode = 4;
            } else if (menuCursor == 3) {
                mode = 5;
            } else if (menuCursor == 5) {
                mode = 7;
            } else if (menuCursor == 6) {
                mode = 8;
            } else if (menuCursor == 4) {
                mode = 10;
                GameScreen.releaseStars();
            }
        }
        loadResources();
    }

    /**
     * The cursor wraps over the seven entries, 0 to 6. It moves only in mode 1.
     */
    public final void selectNext() {
        if (mode == 1) {
            if (menuCursor < 6) {
                menuCursor++;
                return;
            }
            menuCursor = 0;
        }
    }

    public final void selectPrevious() {
        if (mode == 1) {
            if (menuCursor > 0) {
                menuCursor--;
                return;
            }
            menuCursor = 6;
        }
    }

    /** 卸下当前部位的装备并放回背包 */
    public final void unequipItem() {
        // Only a real item (itemId above 0) is removed. It goes back to the bag with the same slot
        // index, and the role's battle data is resynced.
        if (roles[roleIndex].equipment[selectedSlot] != null && roles[roleIndex].equipment[selectedSlot].itemId > 0) {
            GameData.equipBags[selectedSlot] = GameData.appendEquip(GameData.equipBags[selectedSlot], roles[roleIndex].equipment[selectedSlot]);
            roles[roleIndex].equipment[selectedSlot] = null;
            refreshEquipList();
            GameData.syncBattlers(new Actor[]{roles[roleIndex]});
        }
    }

    /**
     * Requires a current candidate in the slot's list; the requirement check runs against the role
     * being viewed.
     */
    public final boolean canEquipSelected() {
        Equipment equip;
        return (equip = equipList[selectedSlot].getCurrentEquip()).meetsRequirements(roles[roleIndex]);
    }

    /** 穿上列表中选中的装备，原装备放回背包 */
    public final void equipItem() {
        // Assumes the slot list has a current candidate. Whatever was worn before, if it has a
        // positive itemId, goes back into the same slot's bag.
        Equipment equip = equipList[selectedSlot].getCurrentEquip();
        short oldItemId = 0;
        Equipment oldEquip = null;
        if (roles[roleIndex].equipment[selectedSlot] != null) {
            oldItemId = roles[roleIndex].equipment[selectedSlot].itemId;
            oldEquip = roles[roleIndex].equipment[selectedSlot];
        }
        roles[roleIndex].equipment[selectedSlot] = new Equipment();
        roles[roleIndex].equipment[selectedSlot] = equip;
        // The new item leaves the bag before the old one is appended, so the bag's contents are
        // right once the list is rebuilt.
        GameData.equipBags[selectedSlot] = GameData.removeEquip(GameData.equipBags[selectedSlot], equip);
        if (oldItemId > 0) {
            GameData.equipBags[selectedSlot] = GameData.appendEquip(GameData.equipBags[selectedSlot], oldEquip);
        }
        // Battle data is synced before the list rebuild, so both reflect the new loadout.
        GameData.syncBattlers(new Actor[]{roles[roleIndex]});
        refreshEquipList();
    }

    /** 对当前部位的背包装备排序并刷新装备列表 */
    public final void refreshEquipList() {
        int sortKey = 0;
        if (GameData.equipBags != null && GameData.equipBags[selectedSlot] != null && GameData.equipBags[selectedSlot].length > 0) {
            // Shell 排序，按加成值从大到小
            int length;
            // Shell sort with gaps length/2, length/4, …, 1, ordering the bag by bonus, largest
            // first. sortKey is fixed at 0 here, so only getLife is used. Null entries count as
            // 0 and drift toward the end.
            for (int gap = (length = GameData.equipBags[selectedSlot].length) / 2; gap != 0; gap /= 2) {
                // Gapped insertion pass: each item moves back by gap steps while its key is larger
                // than the one in front. For example, with gap 1, [5, 20, 10] becomes [20, 5, 10]
                // and then [20, 10, 5].
                for (int current = gap; current < length; current++) {
                    int key = 0;
                    int other = 0;
                    Equipment moving = null;
                    if (GameData.equipBags[selectedSlot][current] != null) {
                        moving = GameData.equipBags[selectedSlot][current];
                        if (sortKey == 0) {
                            key = moving.getLife();
                        } else if (sortKey == 1) {
                            key = moving.getInnerPower();
                        } else if (sortKey == 2) {
                            key = moving.getAttack();
                        } else if (sortKey == 3) {
                            key = moving.getDefense();
                        } else if (sortKey == 4) {
                            key = moving.getSpeed();
                        } else if (sortKey == 5) {
                            key = moving.getEvasion();
                        } else if (sortKey == 6) {
                            key = moving.getCritical();
                        }
                    }
                    int prev = current - gap;
                    if (GameData.equipBags[selectedSlot][prev] != null) {
                        if (sortKey == 0) {
                            other = GameData.equipBags[selectedSlot][prev].getLife();
                        } else if (sortKey == 1) {
                            other = GameData.equipBags[selectedSlot][prev].getInnerPower();
                        } else if (sortKey == 2) {
                            other = GameData.equipBags[selectedSlot][prev].getAttack();
                        } else if (sortKey == 3) {
                            other = GameData.equipBags[selectedSlot][prev].getDefense();
                        } else if (sortKey == 4) {
                            other = GameData.equipBags[selectedSlot][prev].getSpeed();
                        } else if (sortKey == 5) {
                            other = GameData.equipBags[selectedSlot][prev].getEvasion();
                        } else if (sortKey == 6) {
                            other = GameData.equipBags[selectedSlot][prev].getCritical();
                        }
                    }
                    // Shifts smaller entries up one gap each time. Reaching the front of the array
                    // breaks out with prev below zero, so prev + gap is the free slot.
                    while (key > other && prev >= 0 && prev < length) {
                        GameData.equipBags[selectedSlot][prev + gap] = GameData.equipBags[selectedSlot][prev];
                        if ((prev -= gap) < 0 || prev >= length) {
                            break;
                        }
                        if (GameData.equipBags[selectedSlot][prev] != null) {
                            if (sortKey == 0) {
                                other = GameData.equipBags[selectedSlot][prev].getLife();
                            } else if (sortKey == 1) {
                                other = GameData.equipBags[selectedSlot][prev].getInnerPower();
                            } else if (sortKey == 2) {
                                other = GameData.equipBags[selectedSlot][prev].getAttack();
                            } else if (sortKey == 3) {
                                other = GameData.equipBags[selectedSlot][prev].getDefense();
                            } else if (sortKey == 4) {
                                other = GameData.equipBags[selectedSlot][prev].getSpeed();
                            } else if (sortKey == 5) {
                                other = GameData.equipBags[selectedSlot][prev].getEvasion();
                            } else if (sortKey == 6) {
                                other = GameData.equipBags[selectedSlot][prev].getCritical();
                            }
                        }
                    }
                    GameData.equipBags[selectedSlot][prev + gap] = moving;
                }
            }
        }
        // The array has one list per equipment slot name. Each list is created when its slot is
        // first shown and cleared on later visits.
        if (equipList == null) {
            equipList = new Palette[Equipment.slotNames.length];
        }
        if (equipList[selectedSlot] == null) {
            equipList[selectedSlot] = new Palette();
            equipList[selectedSlot].type = 0;
        } else {
            equipList[selectedSlot].clear();
        }
        Actor role = roles[roleIndex];
        for (short idx = 0; GameData.equipBags != null && GameData.equipBags[selectedSlot] != null
                && idx < GameData.equipBags[selectedSlot].length; idx++) {
            short requiredRole;
            // A job mask of 0 or less means any role may equip the item. Otherwise it must equal
            // the viewing role's roleId.
            if ((requiredRole = GameData.equipBags[selectedSlot][idx].getJobMask()) <= 0 || requiredRole == role.roleId) {
                equipList[selectedSlot].add(GameData.equipBags[selectedSlot][idx]);
            }
        }
        // Outside mode 5 the cursor is kept but clamped into range, and an empty list resets it to
        // 0.
        if (mode != 5) {
            if (equipList[selectedSlot].size() <= 0) {
                equipList[selectedSlot].selectedIndex = 0;
                return;
            }
            if (equipList[selectedSlot].selectedIndex < 0) {
                equipList[selectedSlot].selectedIndex = 0;
                return;
            }
            if (equipList[selectedSlot].selectedIndex >= equipList[selectedSlot].size()) {
                equipList[selectedSlot].selectedIndex = (byte) (equipList[selectedSlot].size() - 1);
                return;
            }
        } else {
            // In mode 5 the cursor moves to the row holding the same piece (by serialNumber) as
            // the all-equipment list's current entry. If there is no match, it is left where it
            // was.
            for (short idx = 0; idx < equipList[selectedSlot].size(); idx++) {
                Equipment selected = allItemList.getCurrentEquip();
                if (equipList[selectedSlot].m_items[idx].equip != null
                        && equipList[selectedSlot].m_items[idx].equip.serialNumber == selected.serialNumber) {
                    equipList[selectedSlot].selectedIndex = idx;
                    return;
                }
            }
        }
    }

    /** 刷新可使用道具列表 */
    public final void refreshUsableItems() {
        // The catalog is loaded first, so indexOf and flags reflect its data before filtering.
        ConsumableCatalog.loadItemData();
        if (usableItemList == null) {
            usableItemList = new Palette();
            usableItemList.type = 1;
        } else {
            usableItemList.clear();
        }
        for (int idx = 0; GameData.items != null && idx < GameData.items.length; idx++) {
            short catalogIndex;
            if ((catalogIndex = ConsumableCatalog.indexOf(GameData.items[idx].itemId)) >= 0
                    && ConsumableCatalog.flags[catalogIndex] != 4 && ConsumableCatalog.flags[catalogIndex] != 7) {
                usableItemList.addConsumable(GameData.items[idx]);
            }
        }
        // A non-empty list always restarts at row 0. The clamps that follow cannot change a 0
        // index.
        if (usableItemList.size() > 0) {
            usableItemList.selectedIndex = 0;
            if (usableItemList.selectedIndex < 0) {
                usableItemList.selectedIndex = 0;
                return;
            }
            if (usableItemList.selectedIndex >= usableItemList.size()) {
                usableItemList.selectedIndex = (short) (usableItemList.size() - 1);
            }
        }
    }

    /** 读取帮助文本并建立帮助菜单 */
    public final void loadHelp() {
        // Help text is parsed from /data/help.txt once and cached. Each tab-separated row between
        // "help:" and "end" gives a title in column 0 and a body in column 1.
        if (helpTitles == null || helpTexts == null) {
            String text;
            String[][] table = ResourceUtils.getStringTableWithSeparator(text = ResourceUtils.readTextResource("/data/help.txt"),
                    "help:", "end", null, "\t");
            for (int idx = 0; table != null && idx < table.length; idx++) {
                helpTitles = ResourceUtils.appendString(helpTitles, table[idx][0]);
                helpTexts = ResourceUtils.appendString(helpTexts, table[idx][1]);
            }
        }
        // If parsing yielded no rows, helpTitles is still null, showMenu returns early, and the
        // previous helpList stays on screen.
        showMenu(helpTitles, true, true);
    }

    private static void drawPopup(Graphics graphics, int x, int y, int width, int height) {
        if (popupLines != null) {
            drawFrame(graphics, x, y, width, height, 4, 0);
            // Centers the block of lines vertically inside the popup frame.
            int textTop = y + (height - popupLines.length * ResourceUtils.fontHeight) / 2;
            for (byte line = 0; line < popupLines.length; line++) {
                int lineX = x + width / 2;
                int lineY = textTop + ResourceUtils.fontHeight * line;
                // The selected line is outlined and framed with pulsing corners sized to its text
                // plus one wide character on each side.
                if (line == popupSelected) {
                    ResourceUtils.drawOutlinedString(graphics, popupLines[line], lineX, lineY, 16770900, 15687952, 17);
                    int stringWidth = ResourceUtils.defaultFont.stringWidth(popupLines[line]);
                    drawCorners(graphics, lineX - stringWidth / 2 - ResourceUtils.wideCharWidth, lineY,
                            stringWidth + 2 * ResourceUtils.wideCharWidth, ResourceUtils.fontHeight);
                } else {
                    graphics.setColor(12175062);
                    graphics.drawString(popupLines[line], lineX, lineY, 17);
                }
            }
        }
    }

    /**
     * Removing the lines hides the popup, and the next popup opens on its first line.
     */
    public static void clearPopup() {
        popupSelected = 0;
        popupLines = null;
    }

    /** 用文字项建立菜单列表 */
    public static void showMenu(String[] items, boolean closeOnSelect, boolean scrollable) {
        // A null array leaves the current helpList untouched.
        if (items == null) {
            return;
        }
        // Always creates a new list. The first flag goes to menuMode and the second to m_centered.
        helpList = new Palette();
        helpList.type = 0;
        helpList.menuMode = closeOnSelect;
        helpList.m_centered = scrollable;
        for (byte idx = 0; idx < items.length; idx++) {
            // Each row's value argument is its position, in dark grey (0x222222) with no icon.
            helpList.addRow(items[idx], null, 0, 0, 0, idx, 0, 2236962);
        }
        if (helpList.size() > 0) {
            helpList.selectedIndex = 0;
        }
    }

    /**
     * Bounds and row height are set on every call, so the same list can be drawn at different
     * places. A null list draws nothing.
     */
    public static void drawMenuList(Graphics graphics, int x, int y, int width, int height, int rowHeight) {
        if (helpList != null) {
            helpList.setSize(width, rowHeight);
            helpList.setBounds(x, y, width, height);
            helpList.paint(graphics);
        }
    }

    /**
     * A solid fill with two light inner outlines, then a style-4 nine-patch frame drawn over the
     * same rectangle.
     */
    public static void drawLightPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(14996080);
        graphics.fillRect(x, y, width - 1, height - 1);
        graphics.setColor(6103821);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16118250);
        graphics.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
        graphics.drawRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1);
        drawFrame(graphics, x, y, width, height, 4, 0);
    }

    /** 刷新全部装备列表 */
    public static void refreshAllEquipment() {
        // The equipment table is loaded first. The list then concatenates every bag's entries in
        // slot order, and the cursor is clamped into range.
        Equipment.loadData();
        if (allItemList == null) {
            allItemList = new Palette();
            allItemList.type = 0;
        } else {
            allItemList.clear();
        }
        for (short bag = 0; GameData.equipBags != null && bag < GameData.equipBags.length; bag++) {
            for (short idx = 0; GameData.equipBags[bag] != null && idx < GameData.equipBags[bag].length; idx++) {
                allItemList.add(GameData.equipBags[bag][idx]);
            }
        }
        if (allItemList.size() > 0) {
            if (allItemList.selectedIndex < 0) {
                allItemList.selectedIndex = 0;
                return;
            }
            if (allItemList.selectedIndex >= allItemList.size()) {
                allItemList.selectedIndex = (short) (allItemList.size() - 1);
            }
        }
    }

    /**
     * Draws the item screen: three tabs, the list for the current tab or subMode, money, optional
     * counters, a description box, a hint and any popup.
     */
    private void drawItemScreen(Graphics graphics) {
        drawBackground(graphics, taskBgImage, 0);
        // The tab sheet holds six frames stacked vertically, a normal and a highlighted one for
        // each of three tabs (0/1, 2/3, 4/5).
        int tabW = taskIconImage.getWidth();
        int tabH = taskIconImage.getHeight() / 6;
        panelX = 14;
        panelY = 50;
        panelWidth = GameView.instance.width - (panelX << 1);
        panelHeight = 116;
        if (GameView.instance.width == 360 && GameView.instance.height == 360) {
            panelHeight = 130;
        } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
            bottomMargin = 28;
            panelHeight = 68;
        }
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 1);
        if (!GameView.instance.dialogShowing) {
            Drawing.drawTopBar(graphics, 0);
        }
        // 绘制标签页
        for (byte tab = 0; tab < 3; tab++) {
            // On a 240-wide screen the three tab centers fall at x 45, 120 and 186, and each
            // highlight bar is 70 wide.
            int leftX = panelX + (panelWidth - 10) / 6 - 2;
            int centerX = GameView.instance.width / 2;
            int rightX = GameView.instance.width - panelX - (panelWidth - 10) / 6 - 7;
            int leftFrame = 0;
            int centerFrame = 2;
            int rightFrame = 4;
            int tabWidth = panelWidth / 3;
            int tabX = leftX;
            // Once a list is open (subMode 7, 8 or 9), the highlight goes to that list's tab
            // whatever tab is being drawn. Only in subMode 6 does tabIndex alone decide.
            if (tab != 0 && subMode != 8) {
                if (tab != 1 && subMode != 7) {
                    if (tab == 2 || subMode == 9) {
                        tabX = rightX;
                        rightFrame = 5;
                    }
                } else {
                    tabX = centerX;
                    centerFrame = 3;
                }
            } else {
                leftFrame = 1;
            }
            // Only the current tab draws anything. It draws a bar made of a left cap, repeated
            // middle pieces clipped to the tab width and a right cap, then all three tab icons
            // with one highlighted.
            if (tabIndex == tab) {
                int barX = tabX - tabWidth / 2 - 1;
                graphics.setClip(barX, 31, tabWidth, sellIconImage.getHeight());
                for (byte piece = 0; piece <= tabWidth / (sellIconImage.getWidth() / 3); piece++) {
                    ResourceUtils.drawImageTile(graphics, sellIconImage, sellIconImage.getWidth() / 3, sellIconImage.getHeight(), 1,
                            barX + (piece + 1) * sellIconImage.getWidth() / 3, 31, 20);
                }
                graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
                ResourceUtils.drawImageTile(graphics, sellIconImage, sellIconImage.getWidth() / 3, sellIconImage.getHeight(), 0, barX, 31, 20);
                ResourceUtils.drawImageTile(graphics, sellIconImage, sellIconImage.getWidth() / 3, sellIconImage.getHeight(), 2,
                        barX + tabWidth, 31, 24);
                ResourceUtils.drawImageTile(graphics, taskIconImage, tabW, tabH, leftFrame, leftX, 37, 17);
                ResourceUtils.drawImageTile(graphics, taskIconImage, tabW, tabH, centerFrame, centerX, 37, 17);
                ResourceUtils.drawImageTile(graphics, taskIconImage, tabW, tabH, rightFrame, rightX, 37, 17);
            }
        }
        int listX = panelX;
        int listY = panelY + 3;
        int listWidth = GameView.instance.width - (listX << 1) + 4;
        int listHeight = panelHeight;
        Palette list = null;
        // subMode 6 picks the list by tab. 8, 7 and 9 open the usable, all-equipment and pool
        // lists, which are tabs 0, 1 and 2.
        if (subMode == 6 && tabIndex == 0 || subMode == 8) {
            list = usableItemList;
        } else if (subMode == 6 && tabIndex == 1 || subMode == 7) {
            list = allItemList;
        } else if (subMode == 6 && tabIndex == 2 || subMode == 9) {
            list = itemPoolList;
        }
        if (list != null) {
            list.setSize(listWidth, ResourceUtils.fontHeight + 2);
            list.setBounds(listX, listY, listWidth, listHeight);
            list.paint(graphics);
        }
        // Money sits 16 pixels below the list, with its value starting just right of the coin
        // icon.
        graphics.drawImage(moneyIconImage, panelX, listY + listHeight + 16, 6);
        ResourceUtils.drawNumber(graphics, GameData.money, panelX + moneyIconImage.getWidth() + 6, listY + listHeight + 16,
                Drawing.goldSheet, Drawing.goldSheetW, Drawing.goldSheetH, 6);
        // From the right edge leftward: GameData.rateBase, separator tile 11, then the count from
        // GameData.countEquipSlots. The first number's digit count shifts the others.
        if (subMode == 7) {
            ResourceUtils.drawNumber(graphics, GameData.rateBase, GameView.instance.width - 20, listY + listHeight + 16,
                    Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 10);
            ResourceUtils.drawImageTile(graphics, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 11,
                    GameView.instance.width - 20 - Drawing.numberW * ResourceUtils.digitCount(GameData.rateBase) - 2,
                    listY + listHeight + 16, 10);
            ResourceUtils.drawNumber(graphics, GameData.countEquipSlots(),
                    GameView.instance.width - 20 - Drawing.numberW * ResourceUtils.digitCount(GameData.rateBase) - 2 - Drawing.numberH - 2,
                    listY + listHeight + 16, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 10);
        } else if (subMode == 8) {
            // The same right-to-left layout for consumables, pairing ConsumableCatalog.countUsable
            // with GameData.rateScale.
            ResourceUtils.drawNumber(graphics, GameData.rateScale, GameView.instance.width - 20, listY + listHeight + 16,
                    Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 10);
            ResourceUtils.drawImageTile(graphics, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 11,
                    GameView.instance.width - 20 - Drawing.numberW * ResourceUtils.digitCount(GameData.rateScale) - 2,
                    listY + listHeight + 16, 10);
            ResourceUtils.drawNumber(graphics, ConsumableCatalog.countUsable(),
                    GameView.instance.width - 20 - Drawing.numberW * ResourceUtils.digitCount(GameData.rateScale) - 2 - Drawing.numberH - 2,
                    listY + listHeight + 16, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 10);
        }
        int descX = panelX;
        int descY = listY + listHeight + 32;
        int descWidth = GameView.instance.width - descX * 2;
        int descHeight = GameView.instance.height - descY - bottomMargin - 14;
        drawPanel(graphics, descX, descY, descWidth, descHeight - 3, 1);
        // The description matches the open list: catalog text for usable or pool items, or the
        // equipment's own description. In subMode 6 the box stays empty.
        if (textView == null) {
            textView = new RichText();
            textView.setOrigin(descX, descY + 2);
            textView.setSize(descWidth, descHeight - 4);
            if (subMode == 8) {
                short catalogIndex;
                if (usableItemList != null && usableItemList.size() > 0
                        && (catalogIndex = ConsumableCatalog.indexOf(usableItemList.getCurrentItem().itemId)) >= 0) {
                    textView.addText(new StringBuffer().append("<0xb9c6d6>").append(ConsumableCatalog.itemDescriptions[catalogIndex])
                            .append("</>").toString(), null, 0);
                }
            } else if (subMode == 9) {
                short catalogIndex;
                if (itemPoolList != null && itemPoolList.size() > 0
                        && (catalogIndex = ConsumableCatalog.indexOf(itemPoolList.getCurrentItem().itemId)) >= 0) {
                    textView.addText(new StringBuffer().append("<0xb9c6d6>").append(ConsumableCatalog.itemDescriptions[catalogIndex])
                            .append("</>").toString(), null, 0);
                }
            } else {
                Equipment equip;
                if (subMode == 7 && allItemList != null && allItemList.size() > 0 && (equip = allItemList.getCurrentEquip()) != null) {
                    equip.describe(textView, 0);
                }
            }
            if (textView.height() < textView.height) {
                textView.height = textView.height();
            }
        }
        textView.paintScrolling(graphics, 0, 2);
        StringBuffer message = new StringBuffer();
        if (subMode == 6) {
            message.append("<0xb9c6d6>\u6309\u5de6\u53f3\u62164\u30016\u952e\u9009\u7269\u54c1\u7c7b\u522b</>");
            // Touch screens get a tap instruction. A fixed set of device model codes gets a
            // different soft-key instruction string from all other devices.
            if (GameConfig.touchScreen) {
                message.append("<0xb9c6d6>\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u786e\u8ba4</>");
            } else if (!GameConfig.deviceModel.equals("E2") && !GameConfig.deviceModel.equals("E398")
                    && !GameConfig.deviceModel.equals("L7") && !GameConfig.deviceModel.equals("L6")
                    && !GameConfig.deviceModel.equals("K1") && !GameConfig.deviceModel.equals("V8")
                    && !GameConfig.deviceModel.equals("V600")) {
                message.append("<0xb9c6d6>\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de</>");
            } else {
                message.append("<0xb9c6d6>\uff0c\u6309\u53f3\u8f6f\u952e\u786e\u8ba4\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de</>");
            }
        } else {
            message.append("<0xb9c6d6>\u6309\u4e0a\u4e0b\u5de6\u53f3\u62162\u30014\u30016\u30018\u952e\u9009\u7269\u54c1</>");
            if (GameConfig.touchScreen) {
                message.append("<0xb9c6d6>\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u786e\u8ba4</>");
            } else if (!GameConfig.deviceModel.equals("E2") && !GameConfig.deviceModel.equals("E398")
                    && !GameConfig.deviceModel.equals("L7") && !GameConfig.deviceModel.equals("L6")
                    && !GameConfig.deviceModel.equals("K1") && !GameConfig.deviceModel.equals("V8")
                    && !GameConfig.deviceModel.equals("V600")) {
                message.append("<0xb9c6d6>\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de</>");
            } else {
                message.append("<0xb9c6d6>\uff0c\u6309\u53f3\u8f6f\u952e\u786e\u8ba4\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de</>");
            }
        }
        String messageString = message.toString();
        if (GameView.instance.gameScreen.script.teaching) {
            messageString = GameView.instance.gameScreen.script.teachName;
        }
        drawHint(graphics, messageString, 0, 0, 0, 0, false);
        if (popupLines != null) {
            int popupWidth = 2 * Drawing.cellWidth + 80;
            int popupHeight = popupLines.length * ResourceUtils.fontHeight + 50;
            drawPopup(graphics, GameView.instance.width - popupWidth >> 1, GameView.instance.height - popupHeight >> 1,
                    popupWidth, popupHeight);
        }
    }

    /**
     * Checks the current all-equipment entry against the first selected role. It returns false
     * when there is no list or no entry.
     */
    public final boolean canUseOnRole() {
        Equipment equip;
        if (allItemList != null && (equip = allItemList.getCurrentEquip()) != null) {
            return equip.meetsRequirements(roles[selectedRoleIndices[0]]);
        }
        return false;
    }

    /** 将全部装备列表中选中的装备穿到选中角色身上 */
    public final void equipSelectedItem() {
        if (allItemList != null) {
            Equipment equip = allItemList.getCurrentEquip();
            byte slot = -1;
            if (equip != null) {
                // Kind 1 maps to slot 0 and so on. A kind of 0 gives slot -1, which skips the
                // equip.
                slot = (byte) (equip.getKind() - 1);
            }
            if (slot >= 0) {
                short oldItemId = 0;
                Equipment oldEquip = null;
                if (roles[selectedRoleIndices[0]].equipment[slot] != null) {
                    oldItemId = roles[selectedRoleIndices[0]].equipment[slot].itemId;
                    oldEquip = roles[selectedRoleIndices[0]].equipment[slot];
                }
                roles[selectedRoleIndices[0]].equipment[slot] = equip;
                // Mirrors equipItem: the piece leaves its slot's bag, and any worn item with a
                // positive itemId goes back into that bag.
                GameData.equipBags[slot] = GameData.removeEquip(GameData.equipBags[slot], equip);
                if (oldItemId > 0) {
                    GameData.equipBags[slot] = GameData.appendEquip(GameData.equipBags[slot], oldEquip);
                }
                GameData.syncBattlers(new Actor[]{roles[selectedRoleIndices[0]]});
                // The flattened list is rebuilt so that the moved items appear in their new
                // places.
                refreshAllEquipment();
            }
        }
    }

    /** 关闭角色选择，返回道具界面 */
    public final void endSelection() {
        // Returns to the list the role was picked from if it still has entries, otherwise to tab
        // selection (subMode 6).
        if (subMode == 11) {
            if (usableItemList != null && usableItemList.size() > 0) {
                subMode = 8;
            } else {
                subMode = 6;
            }
        } else if (subMode == 10) {
            if (allItemList != null && allItemList.size() > 0) {
                subMode = 7;
            } else {
                subMode = 6;
            }
            // Dropping the text box makes the equipment description rebuild for the list's new
            // state.
            textView = null;
        }
        // Requires selectedRoleIndices to be set. The first pick is remembered before the
        // selection is cleared.
        lastRoleIndex = selectedRoleIndices[0];
        selectedRoleIndices = null;
        selectedPos = 0;
    }

    /** 绘制角色属性及更换装备后的属性变化 */
    private short drawStatComparison(Graphics graphics, Actor role, int x, int y) {
        // Returns the height used, 7 rows, or 0 without drawing when the stat bar image has not
        // been loaded by loadResources.
        if (statBarImage != null) {
            short oldLife = 0;
            short oldInnerPower = 0;
            short oldAttack = 0;
            short oldDefense = 0;
            short oldEvasion = 0;
            short oldCritical = 0;
            short oldSpeed = 0;
            short newLife = 0;
            short newInnerPower = 0;
            short newAttack = 0;
            short newDefense = 0;
            short newEvasion = 0;
            short newCritical = 0;
            short newSpeed = 0;
            short[] diffs = new short[7];
            // subMode 4 compares the worn item in selectedSlot with the list's candidate. subMode
            // 10 compares the candidate with what is worn in the slot its kind maps to.
            if (subMode == 4) {
                if (role.equipment[selectedSlot] != null) {
                    oldLife = (short) role.equipment[selectedSlot].getLife();
                    oldInnerPower = (short) role.equipment[selectedSlot].getInnerPower();
                    oldAttack = (short) role.equipment[selectedSlot].getAttack();
                    oldDefense = (short) role.equipment[selectedSlot].getDefense();
                    oldEvasion = (short) role.equipment[selectedSlot].getEvasion();
                    oldCritical = (short) role.equipment[selectedSlot].getCritical();
                    oldSpeed = (short) role.equipment[selectedSlot].getSpeed();
                }
                Equipment candidate;
                if ((candidate = equipList[selectedSlot].getCurrentEquip()) != null) {
                    newLife = (short) candidate.getLife();
                    newInnerPower = (short) candidate.getInnerPower();
                    newAttack = (short) candidate.getAttack();
                    newDefense = (short) candidate.getDefense();
                    newEvasion = (short) candidate.getEvasion();
                    newCritical = (short) candidate.getCritical();
                    newSpeed = (short) candidate.getSpeed();
                }
            } else {
                Equipment candidate;
                if (subMode == 10 && allItemList != null && (candidate = allItemList.getCurrentEquip()) != null) {
                    byte slot;
                    if ((slot = (byte) (candidate.getKind() - 1)) >= 0 && role.equipment[slot] != null) {
                        oldLife = (short) role.equipment[slot].getLife();
                        oldInnerPower = (short) role.equipment[slot].getInnerPower();
                        oldAttack = (short) role.equipment[slot].getAttack();
                        oldDefense = (short) role.equipment[slot].getDefense();
                        oldEvasion = (short) role.equipment[slot].getEvasion();
                        oldCritical = (short) role.equipment[slot].getCritical();
                        oldSpeed = (short) role.equipment[slot].getSpeed();
                    }
                    newLife = (short) candidate.getLife();
                    newInnerPower = (short) candidate.getInnerPower();
                    newAttack = (short) candidate.getAttack();
                    newDefense = (short) candidate.getDefense();
                    newEvasion = (short) candidate.getEvasion();
                    newCritical = (short) candidate.getCritical();
                    newSpeed = (short) candidate.getSpeed();
                }
            }
            // Each delta is candidate minus worn. For example, worn attack 12 and candidate attack
            // 20 give +8, and an empty slot counts as all zeros.
            diffs[0] = (short) (newLife - oldLife);
            diffs[1] = (short) (newInnerPower - oldInnerPower);
            diffs[2] = (short) (newAttack - oldAttack);
            diffs[3] = (short) (newDefense - oldDefense);
            diffs[5] = (short) (newEvasion - oldEvasion);
            diffs[6] = (short) (newCritical - oldCritical);
            diffs[4] = (short) (newSpeed - oldSpeed);
            // Row pitch is one icon frame plus 3 pixels (plus 2 more on 360x360). The return value
            // is seven rows of that pitch.
            int rowHeight = statBarImage.getHeight() / 7 + 3;
            int totalHeight = rowHeight * 7;
            int baseX = x;
            int gap = 1;
            Image sheet = Drawing.numberSheet;
            byte digitW = Drawing.numberW;
            byte digitH = Drawing.numberH;
            if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                baseX = GameView.instance.width >> 1;
                gap = 20;
                rowHeight += 2;
            } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                baseX = GameView.instance.width >> 1;
                gap = 17;
            }
            for (byte stat = 0; stat < 7; stat++) {
                int iconX = baseX + 120 * 0;
                int rowY = y + rowHeight * stat;
                // 图标顺序与属性顺序不同，需要重新映射
                byte frame = stat;
                // Stat indices are 0 HP, 1 MP, 2 attack, 3 defense, 4 speed, 5 dodge, 6 crit.
                // Speed, dodge and crit use icon frames 6, 4 and 5.
                if (stat == 4) {
                    frame = 6;
                } else if (frame == 5) {
                    frame = 4;
                } else if (frame == 6) {
                    frame = 5;
                }
                ResourceUtils.drawImageTile(graphics, statBarImage, statBarImage.getWidth(), statBarImage.getHeight() / 7, frame, iconX, rowY, 20);
                int value = 0;
                if (stat == 0) {
                    value = role.getMaxHp();
                } else if (stat == 1) {
                    value = role.getMaxMp();
                } else if (stat == 2) {
                    value = role.getAttack();
                } else if (stat == 3) {
                    value = role.getDefense();
                } else if (stat == 5) {
                    value = role.getDodge();
                } else if (stat == 6) {
                    value = role.getCrit();
                } else if (stat == 4) {
                    value = role.getSpeed();
                }
                // Centers the digits vertically within the icon row.
                int valueOffsetY = (statBarImage.getHeight() / 7 - digitH) / 2;
                int valueX = iconX + statBarImage.getWidth() + 4 + gap;
                ResourceUtils.drawNumber(graphics, value, valueX, rowY + valueOffsetY, sheet, digitW, digitH, 20);
                // The delta starts right after the digits of the current total, spaced by gap.
                int diffX = valueX + ResourceUtils.digitCount(value) * digitW + gap;
                if (diffs[stat] != 0) {
                    // Gains draw the arrow's frame 1 and the number in the positive colours.
                    // Losses draw frame 0 and the magnitude in the negative colours, and zero
                    // shows nothing.
                    if (diffs[stat] > 0) {
                        ResourceUtils.drawImageTile(graphics, arrowImage, arrowImage.getWidth(), arrowImage.getHeight() / 2, 1, diffX,
                                rowY + valueOffsetY + digitH / 2, 6);
                        ResourceUtils.drawNumber(graphics, diffs[stat], diffX + arrowImage.getWidth() + gap, rowY + valueOffsetY + digitH / 2,
                                Drawing.posColor, Drawing.posAlt, Drawing.posBorder, 6);
                    } else {
                        ResourceUtils.drawImageTile(graphics, arrowImage, arrowImage.getWidth(), arrowImage.getHeight() / 2, 0, diffX,
                                rowY + valueOffsetY + digitH / 2, 6);
                        ResourceUtils.drawNumber(graphics, -diffs[stat], diffX + arrowImage.getWidth() + gap, rowY + valueOffsetY + digitH / 2,
                                Drawing.negColor, Drawing.negAlt, Drawing.negBorder, 6);
                    }
                }
            }
            return (short) totalHeight;
        }
        return 0;
    }

    /**
     * Returns null rather than an empty array when no role is selected.
     */
    public final Actor[] selectedRoles() {
        Actor[] selected = null;
        Vector<Actor> vector = new Vector<Actor>();
        for (int idx = 0; selectedRoleIndices != null && idx < selectedRoleIndices.length; idx++) {
            vector.addElement(roles[selectedRoleIndices[idx]]);
        }
        if (vector.size() > 0) {
            selected = new Actor[vector.size()];
            vector.copyInto(selected);
        }
        return selected;
    }

    /** 加载任务列表：0=主线，1=支线 */
    public final void loadQuests(int questType) {
        // Both quest fields are cleared first. If no event matches, skillList stays null and the
        // quest screen shows its empty-list text.
        skillList = null;
        skills = null;
        for (short idx = 0; GameData.events != null && idx < GameData.events.length; idx++) {
            // Only events in state 1 or 2 are listed, and only those whose type fits the current
            // tab. For example, side quests on tab 1 list type 4 only.
            if (GameData.events[idx].state == 1 || GameData.events[idx].state == 2) {
                byte[] categories = {1, 2};
                if (questType == 1) {
                    categories = new byte[]{3, 4, 5};
                }
                if (ResourceUtils.containsByte(categories, GameData.events[idx].type)) {
                    boolean matches = false;
                    if (questType == 0 && GameData.events[idx].type == tabSelection + 1) {
                        matches = true;
                    } else if (questType == 1 && GameData.events[idx].type == tabSelection + 3) {
                        matches = true;
                    }
                    if (matches) {
                        skills = Quest.appendQuest(skills, GameData.events[idx]);
                    }
                }
            }
        }
        if (skills != null) {
            if (skillList == null) {
                skillList = new Palette();
                skillList.type = 0;
            } else {
                skillList.clear();
            }
            for (short idx = 0; idx < skills.length; idx++) {
                Image icon = null;
                byte iconWidth = 0;
                byte iconHeight = 0;
                int iconFrame = 0;
                int color = 0;
                // Main quests use the two-frame icon sheet loaded in mode 7: frame 1 normally,
                // frame 0 in red (0xFF0000) when Quest.canSubmit allows submitting. Side quests
                // have no icon and only turn red.
                if (questType == 0) {
                    icon = taskIconSheet;
                    iconWidth = (byte) taskIconSheet.getWidth();
                    iconHeight = (byte) (taskIconSheet.getHeight() / 2);
                    iconFrame = 1;
                    if (Quest.canSubmit(skills[idx].id)) {
                        iconFrame = 0;
                        color = 16711680;
                    }
                } else if (Quest.canSubmit(skills[idx].id)) {
                    icon = null;
                    iconWidth = 0;
                    iconHeight = 0;
                    iconFrame = 0;
                    color = 16711680;
                }
                // Rows follow the order of skills, so list index i always describes skills[i]. The
                // quest id is the row's value argument.
                skillList.addRow(skills[idx].getName(), icon, iconWidth, iconHeight, iconFrame, skills[idx].id, 0, color);
            }
            if (skillList.size() > 0) {
                skillList.selectedIndex = 0;
            }
        }
    }

    /** 绘制数值增长动画 */
    public static void drawGauge(Graphics graphics, Image sheet, int digitW, int digitH, int x, int y, int index, boolean flag) {
        // Draws nothing unless all four counter arrays exist. resetCaches nulls them, which stops
        // the animation.
        if (sheet != null && gaugeMax != null && gaugeTotal != null && gaugeCurrent != null && gaugeDone != null) {
            // Width of the final number (base plus total), used to center the effect sprite over
            // the digits.
            int numberWidth = ResourceUtils.digitCount(gaugeMax[index] + gaugeTotal[index]) * digitW;
            boolean countDone = true;
            if (gaugeCurrent[index] < gaugeTotal[index]) {
                short currentFrame = GameView.instance.frameCounter;
                if (0 == 0) {
                    // Each frame the count rises by total / 40 times the bonus factor and is
                    // capped at the total.
                    // The step is rounded up, so a total under 40 still counts up.
                    gaugeCurrent[index] += (gaugeTotal[index] + 39) / 40 * ShopScreen.experienceBonus[2];
                    if (gaugeCurrent[index] > gaugeTotal[index]) {
                        gaugeCurrent[index] = gaugeTotal[index];
                    }
                }
                if (gaugeImage != null && gaugeHeights != null) {
                    // While counting, the gauge image rises 0 to 15 pixels with progress. For
                    // example, 50 of 100 gives 7. total is positive here because current is below
                    // it.
                    gaugeHeights[index] = (short) (gaugeCurrent[index] * 15 / gaugeTotal[index]);
                    graphics.drawImage(gaugeImage, GameView.instance.width - 10, y + digitH / 2 - gaugeHeights[index], 24);
                }
                countDone = false;
            }
            // Shows the base value plus the amount counted so far, so the number climbs toward
            // base plus total.
            ResourceUtils.drawNumber(graphics, gaugeMax[index] + gaugeCurrent[index], x, y, sheet, digitW, digitH, 20);
            boolean effectDone = true;
            // The effect sprite plays once, stepping every fourth frame, and stops on its
            // sequence's last frame.
            if (gaugeEffects != null && gaugeEffects[index] != null && gaugeEffects[index].playing) {
                gaugeEffects[index].setPosition(x + numberWidth / 2, y + digitH / 2);
                gaugeEffects[index].draw(graphics);
                if (gaugeEffects[index].getFrame() == gaugeEffects[index].getFrameCountFor(gaugeEffects[index].getSequence()) - 1) {
                    gaugeEffects[index].playing = false;
                }
                if (GameView.instance.frameCounter % 4 == 0) {
                    gaugeEffects[index].nextFrame(false);
                }
                effectDone = false;
            }
            // The entry is marked done only when both the count and its effect have finished.
            if (countDone && effectDone) {
                gaugeDone[index] = true;
            }
        }
    }

    /**
     * Clears the counter arrays and the dirty flag. gaugeImage and gaugeEffects are left for
     * clearImages.
     */
    public static void resetCaches() {
        cacheDirty = false;
        gaugeCurrent = null;
        gaugeTotal = null;
        gaugeMax = null;
        gaugeHeights = null;
        gaugeDone = null;
    }

    /** 绘制生命/法力/经验条：type 1=生命, 2=法力, 3=经验 */
    private void drawStatBar(Graphics graphics, Actor role, int x, int y, Image maxSheet, Image currentSheet, int digitW,
            int digitH, int type) {
        // The bar images are loaded on first use, since drawRoleStatus can run without
        // loadResources having loaded them.
        if (barFillImage == null) {
            barFillImage = ResourceCache.loadImage("/sys/pj16.png", 0);
            statBarBgImage = ResourceCache.loadImage("/sys/pj15.png", 0);
            menuBgImage = ResourceCache.loadImage("/sys/pj22.png", 0);
            Drawing.loadGroup(1);
        }
        short cellW = 0;
        // If the fill image is missing, a 15-pixel cell height is used and no bar is drawn.
        short cellH = 15;
        if (barFillImage != null) {
            cellW = (short) (barFillImage.getWidth() / 3);
            cellH = (short) (barFillImage.getHeight() / 3);
        }
        int current = 0;
        int max = 0;
        // HP uses baseStats[3] over getMaxHp, MP uses baseStats[5] over getMaxMp, and experience
        // uses baseStats[1] over baseStats[2].
        if (type == 1) {
            current = role.baseStats[3];
            max = role.getMaxHp();
        } else if (type == 2) {
            current = role.baseStats[5];
            max = role.getMaxMp();
        } else if (type == 3) {
            current = role.baseStats[1];
            max = role.baseStats[2];
        }
        // 条长 92 像素
        short fillWidth;
        // Scales to 92 pixels. For example, 50 of 200 gives 23. A tiny nonzero value such as 1 of
        // 200 rounds to 0 and is raised to 1, so it stays visible. max must be nonzero.
        if ((fillWidth = (short) (current * 92 / max)) == 0 && current > 0) {
            fillWidth = 1;
        }
        if (statBarBgImage != null) {
            graphics.drawImage(statBarBgImage, x, y, 20);
        }
        if (menuBgImage != null) {
            ResourceUtils.drawImageTile(graphics, menuBgImage, menuBgImage.getWidth(), menuBgImage.getHeight() / 3, type - 1, x + 5, y - 6, 20);
        }
        int barX = x + 41;
        int barY = y + 6;
        if (barFillImage != null) {
            // The fill sheet is a 3x3 grid with one row per bar type, starting at frames 0, 3 and
            // 6: left cap, repeated middle, right cap.
            int pieces = 92 / cellW;
            int frameBase = 0;
            if (type == 2) {
                frameBase = 3;
            } else if (type == 3) {
                frameBase = 6;
            }
            // Everything, caps included, is clipped to the filled width, so the middle tiles can
            // overrun and still stop at the fill's edge.
            graphics.setClip(barX, barY, fillWidth, cellH);
            for (byte piece = 0; piece <= pieces; piece++) {
                ResourceUtils.drawImageTile(graphics, barFillImage, cellW, cellH, frameBase + 1, barX + cellW * (piece + 1), barY, 20);
            }
            ResourceUtils.drawImageTile(graphics, barFillImage, cellW, cellH, frameBase + 0, barX, barY, 20);
            ResourceUtils.drawImageTile(graphics, barFillImage, cellW, cellH, frameBase + 2, barX + fillWidth, barY, 24);
            graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            if (GameConfig.debug) {
                graphics.setColor(16711680);
                graphics.drawRect(barX, barY, 92, cellH);
            }
        }
        // Numbers are centered on the 92-pixel bar: the separator tile (frame 11) sits at the
        // middle, with current on its left and max on its right.
        short textX = (short) (barX + 46);
        short textY = (short) (y + 4);
        ResourceUtils.drawImageTile(graphics, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 11, textX + Drawing.numberW / 2, textY, 33);
        ResourceUtils.drawNumber(graphics, current, textX, textY, currentSheet, digitW, digitH, 40);
        ResourceUtils.drawNumber(graphics, max, textX + Drawing.numberW / 2 + 2, textY, maxSheet, digitW, digitH, 36);
    }

    /**
     * The list view (subMode 23) draws two tabs, the quest list and the selected quest's details.
     * Any other subMode shows the selected quest on its own.
     */
    private void drawQuestScreen(Graphics graphics, int questType) {
        drawBackground(graphics, taskBgImage2, 0);
        int tabW = taskBarImage.getWidth();
        int tabH = taskBarImage.getHeight() / 4;
        StringBuffer message = new StringBuffer();
        if (subMode == 23) { // 任务列表
            panelX = 14;
            panelY = 50;
            panelWidth = GameView.instance.width - (panelX << 1);
            panelHeight = 116;
            if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                panelHeight = 132;
            } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                panelHeight = 80;
                bottomMargin = 28;
            }
            drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 1);
            if (!GameView.instance.dialogShowing) {
                Drawing.drawTopBar(graphics, 0);
            }
            // Two tabs, with centers a quarter of the panel in from each side. Only the current
            // tab draws the highlight bar and both tab icons.
            for (byte tab = 0; tab < 2; tab++) {
                int leftX = panelX + (panelWidth - 10) / 4 - 2;
                int rightX = GameView.instance.width - panelX - (panelWidth - 10) / 4 - 7;
                int leftFrame = 0;
                int rightFrame = 2;
                int tabWidth = panelWidth / 2;
                int tabX = leftX;
                if (tab == 0) {
                    leftFrame = 1;
                } else if (tab == 1) {
                    tabX = rightX;
                    rightFrame = 3;
                }
                if (tab == tabSelection) {
                    int barX = tabX - tabWidth / 2;
                    graphics.setClip(barX, 31, tabWidth, sellIconImage.getHeight());
                    for (byte piece = 0; piece <= tabWidth / (sellIconImage.getWidth() / 3); piece++) {
                        ResourceUtils.drawImageTile(graphics, sellIconImage, sellIconImage.getWidth() / 3, sellIconImage.getHeight(), 1,
                                barX + (piece + 1) * sellIconImage.getWidth() / 3, 31, 20);
                    }
                    graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
                    ResourceUtils.drawImageTile(graphics, sellIconImage, sellIconImage.getWidth() / 3, sellIconImage.getHeight(), 0, barX, 31, 20);
                    ResourceUtils.drawImageTile(graphics, sellIconImage, sellIconImage.getWidth() / 3, sellIconImage.getHeight(), 2,
                            barX + tabWidth, 31, 24);
                    ResourceUtils.drawImageTile(graphics, taskBarImage, tabW, tabH, leftFrame, leftX, 37, 17);
                    ResourceUtils.drawImageTile(graphics, taskBarImage, tabW, tabH, rightFrame, rightX, 37, 17);
                }
            }
            int listX = panelX;
            int listY = panelY + 3;
            int listWidth = GameView.instance.width - (listX << 1) + 5;
            int listHeight = panelHeight;
            // Row height is one font line plus 2. With no matching quests a centered empty-list
            // message is shown instead.
            if (skillList != null) {
                short rowHeight = ResourceUtils.fontHeight;
                skillList.setSize(listWidth, rowHeight + 2);
                skillList.setBounds(listX, listY, listWidth, listHeight);
                skillList.paint(graphics);
            } else {
                graphics.setColor(16777215);
                graphics.drawString("\u5f53\u524d\u65e0\u4efb\u52a1", GameView.instance.width >> 1, listY + listHeight / 2, 33);
            }
            int descX = panelX;
            int descY = listY + listHeight + 15;
            int descWidth = GameView.instance.width - descX * 2;
            int descHeight = GameView.instance.height - descY - bottomMargin - 12;
            drawPanel(graphics, descX, descY, descWidth, descHeight - 3, 1);
            // Details need both skills and the list. With no quests the text box is never built.
            if (textView == null && skills != null) {
                textView = new RichText();
                textView.setOrigin(descX, descY + 2);
                textView.setSize(descWidth, descHeight - 4);
                skills[skillList.selectedIndex].drawDetails(textView);
            }
            if (textView != null) {
                if (textView.height() < textView.height) {
                    textView.height = textView.height();
                }
                textView.paint(graphics, 0);
            }
            message.append("<0xb9c6d6>\u6309\u5de6\u53f3\u62164\u30016\u952e\u9009\u62e9\u4e3b\u3001\u652f\u7ebf\u4efb\u52a1\uff0c\u4e0a\u4e0b\u62162\uff0c8\u952e\u9009\u62e9\u4efb\u52a1\uff0c</><img>/sys/wenzi29.png</><0xb9c6d6>\u62165\u952e\u67e5\u770b\u76f8\u5173\u4fe1\u606f</>");
        } else { // 任务详情
            Drawing.drawTopBar(graphics, -1);
            graphics.setColor(12175062);
            graphics.drawString(skills[skillList.selectedIndex].getName(), 18, 44, 20);
            int descY = 44 + ResourceUtils.fontHeight + 10;
            int descHeight = GameView.instance.height - descY - bottomMargin - 12;
            int descWidth = GameView.instance.width - 36;
            // Reuses panelX and panelWidth from the last list frame, which sets them before
            // details can be opened.
            drawPanel(graphics, panelX, descY, panelWidth, descHeight - 3, 1);
            if (textView == null) {
                textView = new RichText();
                textView.setOrigin(18, descY + 2);
                textView.setSize(descWidth - 4, descHeight - 4);
                skills[skillList.selectedIndex].drawDetails(textView);
            }
            if (textView != null) {
                // Pages are recomputed every frame before the current page is painted.
                textView.computePages();
                textView.paintPage(graphics);
            }
            message.append("<0xb9c6d6>\u6309\u4e0a\u4e0b\u62162\uff0c8\u67e5\u770b\u4efb\u52a1\u4fe1\u606f\uff0c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u9009\u62e9\u4efb\u52a1</>");
        }
        String messageString = message.toString();
        if (GameView.instance.gameScreen.script.teaching) {
            messageString = GameView.instance.gameScreen.script.teachName;
        }
        drawHint(graphics, messageString, 0, 0, 0, 0, false);
    }

    /** 绘制界面背景、标题图与底部装饰 */
    public static void drawBackground(Graphics graphics, Image title, int withHintBar) {
        // The screen background and footer are loaded together and kept until clearImages nulls
        // them.
        if (screenBgImage == null) {
            screenBgImage = ResourceCache.loadImage("/sys/uibeijing.png", 0);
            footerImage = ResourceCache.loadImage("/sys/pj09.png", 0);
        }
        graphics.drawImage(screenBgImage, 0, 0, 20);
        if (title != null) {
            graphics.drawImage(title, GameView.instance.width >> 1, 9, 17);
        }
        // Style 1 reserves a style-2 panel for the hint text at the bottom, bottomMargin + 5
        // pixels tall.
        if (withHintBar == 1) {
            int barWidth = GameView.instance.width - 16;
            drawPanel(graphics, 8, GameView.instance.height - bottomMargin - 12, barWidth, bottomMargin + 5, 2);
        }
        // The footer goes at the bottom-left (Graphics anchor BOTTOM|LEFT), and a mirrored copy at
        // the bottom-right.
        graphics.drawImage(footerImage, 0, GameView.instance.height, 36);
        // When cutImg is positive the mirrored copy is built once as its own Image and cached.
        // Otherwise drawRegion mirrors the footer on every draw.
        if (GameConfig.cutImg > 0) {
            // 右下角使用镜像后的图片
            if (footerMaskImage == null) {
                footerMaskImage = Image.createImage(footerImage, 0, 0, footerImage.getWidth(), footerImage.getHeight(), Sprite.TRANS_MIRROR);
            }
            if (footerMaskImage != null) {
                graphics.drawImage(footerMaskImage, GameView.instance.width, GameView.instance.height, 40);
                return;
            }
        } else {
            graphics.drawRegion(footerImage, 0, 0, footerImage.getWidth(), footerImage.getHeight(), Sprite.TRANS_MIRROR, GameView.instance.width,
                    GameView.instance.height, 40);
        }
    }

    /**
     * Draws a nine-patch frame with no extra outer border.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int style) {
        drawFrame(graphics, x, y, width, height, style, 0);
    }

    /** 用九宫格图片绘制边框：style 选择边框图片，border=1 时再叠加一层外框 */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int style, int border) {
        // Style 1 moves 5 pixels left and grows by 10 across and by a net 5 down. For example,
        // (14, 31, 212, 106) becomes (9, 31, 222, 111).
        if (style == 1) {
            x -= 5;
            height -= 5;
            width += 10;
            height += 10;
        }
        if (GameConfig.debug) {
            graphics.setColor(16711680);
            graphics.drawRect(x, y, width, height);
        }
        // Each style's image is loaded on first use and kept in its own static field. clearImages
        // resets only styles 1 and 2.
        if (border == 1 && frameImageCorner == null) {
            frameImageCorner = ResourceCache.loadImage("/sys/pj11.png", 0);
        }
        if (style == 1 && frameImageOne == null) {
            frameImageOne = ResourceCache.loadImage("/sys/pj28.png", 0);
        } else if (style == 2 && frameImageTwo == null) {
            frameImageTwo = ResourceCache.loadImage("/sys/pj12.png", 0);
        } else if (style == 3 && frameImageThree == null) {
            frameImageThree = ResourceCache.loadImage("/sys/pj26.png", 0);
        } else if (style == 4 && frameImageFour == null) {
            frameImageFour = ResourceCache.loadImage("/sys/pj42.png", 0);
        }
        Image image = null;
        if (style == 1) {
            image = frameImageOne;
        } else if (style == 2) {
            image = frameImageTwo;
        } else if (style == 3) {
            image = frameImageThree;
        } else if (style == 4) {
            image = frameImageFour;
        }
        // The image is split 3x3: frame 4 fills the middle, 1 and 7 run along the top and bottom,
        // 3 and 5 down the sides, and 0, 2, 6, 8 are the corners. Missing images draw nothing.
        if (image != null) {
            int cellW = image.getWidth() / 3;
            int cellH = image.getHeight() / 3;
            // 中间填充
            graphics.setClip(x + cellW, y + cellH, width - cellW * 2 + 5, height - cellH * 2 + 5);
            // Tiles step by the cell size until they cover the interior plus 5 pixels. The clip
            // trims the last partial tile.
            for (int dx = 0; dx <= width - cellW * 2 + 5; dx += cellW) {
                for (int dy = 0; dy <= height - cellH * 2 + 5; dy += cellH) {
                    ResourceUtils.drawImageTile(graphics, image, cellW, cellH, 4, x + cellW + dx, y + cellH + dy, 20);
                }
            }
            graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            // 上下边
            graphics.setClip(x + cellW, y, width - cellW * 2 + 5, height);
            for (int dx = 0; dx <= width - cellW * 2 + 5; dx += cellW) {
                // Bottom edge tiles are anchored at their bottom line (BOTTOM|LEFT style value 36)
                // at y + height.
                ResourceUtils.drawImageTile(graphics, image, cellW, cellH, 1, x + cellW + dx, y, 20);
                ResourceUtils.drawImageTile(graphics, image, cellW, cellH, 7, x + cellW + dx, y + height, 36);
            }
            graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            // 左右边
            graphics.setClip(x, y + cellH, width, height - cellH * 2 + 5);
            for (int dy = 0; dy <= height - cellH * 2 + 5; dy += cellH) {
                ResourceUtils.drawImageTile(graphics, image, cellW, cellH, 3, x, y + cellH + dy, 20);
                ResourceUtils.drawImageTile(graphics, image, cellW, cellH, 5, x + width, y + cellH + dy, 24);
            }
            graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            // 四角
            ResourceUtils.drawImageTile(graphics, image, cellW, cellH, 0, x, y, 20);
            // Corners go on last, so they cover the ends of the edge runs.
            ResourceUtils.drawImageTile(graphics, image, cellW, cellH, 2, x + width, y, 24);
            ResourceUtils.drawImageTile(graphics, image, cellW, cellH, 6, x, y + height, 36);
            ResourceUtils.drawImageTile(graphics, image, cellW, cellH, 8, x + width, y + height, 40);
        }
        // The optional outer border uses the same 3x3 layout without a fill.
        if (border == 1 && frameImageCorner != null) {
            int cellW = frameImageCorner.getWidth() / 3;
            int cellH = frameImageCorner.getHeight() / 3;
            graphics.setClip(x + cellW, y, width - cellW * 2 + 5, height);
            for (int dx = 0; dx <= width - cellW * 2 + 5; dx += cellW) {
                ResourceUtils.drawImageTile(graphics, frameImageCorner, cellW, cellH, 1, x + cellW + dx, y, 20);
                ResourceUtils.drawImageTile(graphics, frameImageCorner, cellW, cellH, 7, x + cellW + dx, y + height, 36);
            }
            graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            graphics.setClip(x, y + cellH, width, height - cellH * 2 + 5);
            for (int dy = 0; dy <= height - cellH * 2 + 5; dy += cellH) {
                ResourceUtils.drawImageTile(graphics, frameImageCorner, cellW, cellH, 3, x, y + cellH + dy, 20);
                ResourceUtils.drawImageTile(graphics, frameImageCorner, cellW, cellH, 5, x + width, y + cellH + dy, 24);
            }
            graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            ResourceUtils.drawImageTile(graphics, frameImageCorner, cellW, cellH, 0, x, y, 20);
            ResourceUtils.drawImageTile(graphics, frameImageCorner, cellW, cellH, 2, x + width, y, 24);
            ResourceUtils.drawImageTile(graphics, frameImageCorner, cellW, cellH, 6, x, y + height, 36);
            ResourceUtils.drawImageTile(graphics, frameImageCorner, cellW, cellH, 8, x + width, y + height, 40);
        }
    }

    /** 释放共享图片资源 */
    public static void clearImages() {
        // Resets shared lazily loaded images. Each drawing routine here reloads its image when it
        // finds the field null.
        cornerImage = null;
        Drawing.popupImage = null;
        Drawing.bgCache = null;
        Quest.icon = null;
        GameConfig.icon = null;
        gaugeImage = null;
        gaugeEffects = null;
        Drawing.icon = null;
        footerImage = null;
        screenBgImage = null;
        Palette.tierThreeImage = null;
        Palette.tierTwoImage = null;
        Palette.socketEmptyImage = null;
        Palette.socketImage = null;
        frameImageOne = null;
        frameImageTwo = null;
        TransitionView.blackBackground = null;
    }

    /** 准备技能演示动画 */
    public final void prepareSkillAnimation(Actor role, Skill skill) {
        // Skills whose info starts with 3 get no demo, and the previous animation state is left as
        // it was.
        if (Skill.getSkillInfo(skill.skillId)[0] == 3) {
            return;
        }
        // 加载角色动画资源
        if (role.sprite == null) {
            // The role's sprite is loaded on first use from its label under "pics" and starts on
            // sequence 0 at zero offset.
            role.sprite = new Sprite2();
            String spritePath = role.label;
            role.sprite.loadSheetWithPath(spritePath, "pics", 0);
            role.sprite.setSequence(0);
            role.offsetY = 0;
            role.offsetX = 0;
        }
        // Resets all demo state, so playback starts from tick -1 and paint's increment makes the
        // first drawn tick 0.
        role.active = true;
        idleFlag = true;
        idleStartTime = 0L;
        animFrameCount = 0;
        effectIndex = 0;
        stepIndex = 0;
        effectTick = -1;
        stepTick = -1;
        skillSteps = null;
        effectImages = null;
        effectSteps = null;
        // Each role's action file, /data/role<roleId>act.txt, holds a skillSet table that maps
        // skill ids to step numbers, plus one "step<N>:" table per step.
        String actText = ResourceUtils.readTextResource(new StringBuffer().append("/data/role").append(role.roleId).append("act.txt").toString());
        if (mode == 3) {
            // Step tables are loaded only on the skill screen.
            short[][] skillSet = ResourceUtils.getShortTable(actText, "skillSet:", "end", "=");
            short skillId = (short) skill.skillId;
            short row;
            if ((row = TransitionView.findRowIndex(skillSet, skillId)) >= 0) {
                // Only one actor table is built. Its step number is taken from column 1 of the
                // skill's skillSet row.
                skillSteps = new short[1][][];
                for (byte idx = 0; idx < skillSteps.length; idx++) {
                    skillSteps[idx] = ResourceUtils.getShortTable(actText,
                            new StringBuffer().append("step").append(skillSet[row][idx + 1]).append(":").toString(), "end", "=");
                }
            }
            String effectText = null;
            short skillIndex;
            if ((skillIndex = Skill.indexOf(skillId)) >= 0) {
                effectText = ResourceUtils.readTextResource(new StringBuffer().append("/skill/").append(Skill.icons[skillIndex]).append(".txt").toString());
            }
            if (effectText != null) {
                // 加载技能特效资源
                if (effectImages == null) {
                    // The effect sprite path is the "av" entry of /skill/<icon>.txt.
                    String sheetPath = ResourceUtils.getConfigValue(effectText, "av");
                    effectImages = new Sprite2[1];
                    effectImages[0] = new Sprite2();
                    effectImages[0].loadSheetWithPath(sheetPath, "pics", 0);
                }
                // The effect tables come from that file's "step:" block. Their row count is the
                // length the actor may need to cover.
                effectSteps = new short[1][][];
                int totalSteps = 0;
                for (byte idx = 0; idx < effectSteps.length; idx++) {
                    effectSteps[idx] = ResourceUtils.getShortTable(effectText, "step:", "end", "=");
                    totalSteps += effectSteps[idx].length;
                }
                boolean noRepeat = false;
                byte[] requirement;
                // Skill info with a second byte of 0 turns off repeating the actor's motion.
                if ((requirement = Skill.getSkillInfo(skillId)) != null && requirement.length >= 2 && requirement[1] == 0) {
                    noRepeat = true;
                }
                // 角色动作比特效短时，重复角色动作以覆盖特效时长
                if (!noRepeat && skillSteps != null && skillSteps[0] != null && skillSteps[0].length < totalSteps) {
                    // Repeats the actor table up to a multiple of its length that covers the
                    // effect. For example, 4 rows against 10 effect rows gives 3 x 4 = 12 rows
                    // cycling 0 to 3.
                    animFrameCount = (byte) skillSteps[0].length;
                    short[][] repeated = new short[(totalSteps / skillSteps[0].length + (totalSteps % skillSteps[0].length != 0 ? 1 : 0))
                            * skillSteps[0].length][];
                    for (short idx = 0; idx < repeated.length; idx++) {
                        repeated[idx] = skillSteps[0][idx % skillSteps[0].length];
                    }
                    skillSteps[0] = repeated;
                }
            }
        }
    }

    /** 刷新当前角色的已学技能列表 */
    public final void refreshSkillList() {
        // Lists only the role's skills that exist in the Skill table. The cursor is kept but
        // clamped to the new size.
        Skill.loadData();
        if (learnedSkills == null) {
            learnedSkills = new Palette();
        } else {
            learnedSkills.clear();
        }
        Actor role = roles[roleIndex];
        for (int idx = 0; role.skills != null && idx < role.skills.length; idx++) {
            if (Skill.indexOf(role.skills[idx].skillId) >= 0) {
                learnedSkills.addSkill(role.skills[idx]);
            }
        }
        if (learnedSkills.size() > 0) {
            if (learnedSkills.selectedIndex < 0) {
                learnedSkills.selectedIndex = 0;
                return;
            }
            if (learnedSkills.selectedIndex >= learnedSkills.size()) {
                learnedSkills.selectedIndex = (short) (learnedSkills.size() - 1);
            }
        }
    }

    /**
     * Draws an artifact's stats, its holder or how it is obtained, its description and, in subMode
     * 19, a picker for the role that will hold it.
     */
    private void drawArtifactScreen(Graphics graphics) {
        try {
            drawBackground(graphics, weaponBgImage, 0);
            StringBuffer message = new StringBuffer();
            panelX = 9;
            panelY = 31;
            panelWidth = GameView.instance.width - (panelX << 1);
            // The upper area is a black box with one text line below it for the holder or source.
            panelHeight = 148 + ResourceUtils.fontHeight;
            int iconW = statIconSheet.getWidth();
            int iconH = statIconSheet.getHeight() / 7;
            if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                panelHeight = 172 + ResourceUtils.fontHeight;
            } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                panelHeight = 120 + ResourceUtils.fontHeight;
                bottomMargin = 28;
            }
            graphics.setColor(0);
            graphics.fillRect(panelX, panelY, panelWidth, panelHeight - ResourceUtils.fontHeight);
            int statX = panelX + 21;
            int top = panelY;
            int spacing = 2;
            int shift = 0;
            int statCount = 0;
            // On the two tuned sizes the spacing is dropped, and the icon, sign tile and number
            // are spread by multiples of shift instead.
            if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                spacing = 0;
                shift = 22;
            } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                spacing = 0;
                shift = 15;
            }
            // 统计需要显示的神器属性数量
            for (byte idx = 0; idx < Artifact.instances[godWeaponIndex].effects.length; idx++) {
                // Only effects whose stat id is below 7 are drawn, and they share the box height.
                // For example, a height of 148 with 4 stats gives 37 per row.
                if (Artifact.instances[godWeaponIndex].effects[idx][0] < 7) {
                    statCount++;
                }
            }
            int rowHeight = panelHeight - ResourceUtils.fontHeight;
            if (statCount != 0) {
                rowHeight = (panelHeight - ResourceUtils.fontHeight) / statCount;
            }
            // The artifact's icon sits vertically centered at the right side of the box.
            graphics.drawImage(Artifact.instances[godWeaponIndex].icon, GameView.instance.width - panelX - shift,
                    top + (panelHeight - ResourceUtils.fontHeight) / 2, 10);
            for (byte idx = 0; idx < Artifact.instances[godWeaponIndex].effects.length; idx++) {
                if (Artifact.instances[godWeaponIndex].effects[idx][0] < 7) {
                    short frame;
                    // Uses the same stat-to-icon remap as the other screens: speed, dodge and crit
                    // use frames 6, 4 and 5.
                    if ((frame = Artifact.instances[godWeaponIndex].effects[idx][0]) == 4) {
                        frame = 6;
                    } else if (frame == 5) {
                        frame = 4;
                    } else if (frame == 6) {
                        frame = 5;
                    }
                    ResourceUtils.drawImageTile(graphics, statIconSheet, iconW, iconH, frame, statX + shift, top + rowHeight * idx + rowHeight / 2, 6);
                    ResourceUtils.drawImageTile(graphics, Drawing.goldSheet, Drawing.goldSheetW, Drawing.goldSheetH, 10,
                            statX + spacing * 3 + iconW + (shift << 1), top + rowHeight * idx + rowHeight / 2, 6);
                    // The value grows by level. For example, base 10, 3 per level and level 4 give
                    // 10 + 3 x 4 = 22. The row position follows the effect's index in the effects
                    // array.
                    ResourceUtils.drawNumber(graphics,
                            Artifact.instances[godWeaponIndex].effects[idx][1]
                                    + Artifact.instances[godWeaponIndex].effects[idx][2] * Artifact.instances[godWeaponIndex].level,
                            statX + (spacing << 2) + iconW + Drawing.goldSheetW + shift * 3, top + rowHeight * idx + rowHeight / 2,
                            Drawing.goldSheet, Drawing.goldSheetW, Drawing.goldSheetH, 6);
                }
            }
            // The first cost entry of the artifact's template gives its source, 1 to 4, which
            // picks one of four texts. Any other value shows nothing.
            short kindIndex = Artifact.indexOfArtifact(Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].templateId);
            short source = Artifact.artifactCosts[kindIndex][0];
            graphics.setColor(16777215);
            // An owned artifact shows its holder, found by matching a role's roleId to kind. A
            // kind of 0 shows the no-holder text.
            if (Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].owned) {
                if (Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].kind == 0) {
                    graphics.drawString("\u6301\u6709\u4eba\u65e0", GameView.instance.width >> 1, panelY + panelHeight, 33);
                }
                for (byte idx = 0; roles != null && idx < roles.length; idx++) {
                    if (roles[idx].roleId == Artifact.instances[GameView.instance.gameScreen.menuView.godWeaponIndex].kind) {
                        graphics.drawString(roles[idx].name, GameView.instance.width >> 1, panelY + panelHeight, 33);
                        break;
                    }
                }
            } else {
                String[] sources = {"\u77ed\u4fe1\u8d2d\u4e70", "\u94f6\u4e24\u8d2d\u4e70", "\u5b9d\u7bb1\u83b7\u53d6",
                        "\u5267\u60c5\u83b7\u53d6"};
                for (byte idx = 0; idx < sources.length; idx++) {
                    if (source == idx + 1) {
                        graphics.drawString(sources[idx], GameView.instance.width >> 1, panelY + panelHeight, 33);
                    }
                }
            }
            if (subMode != 19) {
                Drawing.drawDivider(graphics, 0, panelY + (panelHeight - ResourceUtils.fontHeight) / 2, GameView.instance.width);
            }
            // The description panel takes the rest of the screen down to the hint area. Very short
            // panels use scroll mode 1 instead of 0.
            panelX = 14;
            panelY = panelY + panelHeight + 1;
            panelWidth = GameView.instance.width - (panelX << 1);
            panelHeight = GameView.instance.height - panelY - bottomMargin - 14;
            drawPanel(graphics, panelX, panelY, panelWidth, panelHeight - 2, 1);
            if (textView == null) {
                textView = new RichText();
                textView.setOrigin(panelX, panelY + 3);
                textView.setSize(panelWidth, panelHeight - 4);
                Artifact artifact;
                (artifact = Artifact.instances[godWeaponIndex]).draw(textView);
                if (textView.height() < textView.height) {
                    textView.height = textView.height();
                }
            }
            if (panelHeight < 2 * ResourceUtils.fontHeight) {
                textView.paintScrolling(graphics, 1, 2);
            } else {
                textView.paintScrolling(graphics, 0, 2);
            }
            if (subMode != 19) {
                message.append("<0xb9c6d6>\u5de6\u53f3\u62164\u30016\u952e\u7ffb\u9875\u67e5\u770b\u5176\u5b83\u795e\u5668");
                message.append("<0xb9c6d6>\uff0c</><img>/sys/wenzi29.png</><0xb9c6d6>\u62165\u952e\u64cd\u4f5c\u795e\u5668\u3002</>");
            } else {
                message.append("<0xb9c6d6>\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u795e\u5668\u88c5\u5907\u7684\u89d2\u8272");
                message.append("<0xb9c6d6>\uff0c</><img>/sys/wenzi29.png</><0xb9c6d6>\u62165\u952e\u88c5\u5907\u795e\u5668\u3002</>");
            }
            String messageString = message.toString();
            if (GameView.instance.gameScreen.script.teaching) {
                messageString = GameView.instance.gameScreen.script.teachName;
            }
            drawHint(graphics, messageString, 0, 0, 0, 0, false);
            // The role picker is drawn over the artifact view. Any other subMode ends with the top
            // bar instead.
            if (subMode == 19) { // 选择装备神器的角色
                panelX = 25;
                panelY = 54;
                panelWidth = GameView.instance.width - (panelX << 1);
                panelHeight = 188;
                if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                    panelY = 70;
                } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                    panelHeight = 128;
                }
                drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, 2, 1);
                int nameX = panelX + 28;
                int listTop = panelY + 8;
                // Rows are spaced across 120 pixels. For example, 3 roles give 40. One role would
                // get 120, which is halved to 60.
                int rowStep = 120 / roles.length;
                if (roles.length == 1) {
                    rowStep /= 2;
                }
                // Shows three rows, or two on 320x240. The window follows roleIndex so the cursor
                // row stays visible.
                int visibleRows = 3;
                if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                    nameX = panelX + 58;
                } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                    visibleRows = 2;
                }
                if (visibleRows > 3) {
                    visibleRows = 3;
                }
                if (roleIndex < topRoleIndex) {
                    topRoleIndex = roleIndex;
                }
                if (roleIndex > topRoleIndex + visibleRows - 1) {
                    topRoleIndex = (byte) (roleIndex - visibleRows + 1);
                }
                for (byte row = topRoleIndex; row < roles.length && row < 3 && row < topRoleIndex + visibleRows; row++) {
                    int artifactY = listTop + rowStep * (row - topRoleIndex) + rowStep - ResourceUtils.fontHeight / 2;
                    // Lists the artifacts this role holds: the first one on the upper line of its
                    // row and any others one line lower.
                    for (byte idx = 0; roles[row].artifacts != null && idx < roles[row].artifacts.length; idx++) {
                        if (roles[row].artifacts[idx].kind == roles[row].roleId) {
                            short nameIndex = Artifact.indexOfArtifact(roles[row].artifacts[idx].templateId);
                            int textX = panelX + panelWidth / 2;
                            if (idx == 0) {
                                graphics.setColor(16770647);
                                graphics.drawString(Artifact.artifactNames[nameIndex], textX, artifactY + 2, 36);
                            } else {
                                graphics.setColor(16770647);
                                graphics.drawString(Artifact.artifactNames[nameIndex], textX, artifactY + ResourceUtils.fontHeight - 2, 36);
                            }
                        }
                    }
                    graphics.setColor(12175062);
                    graphics.drawString(roles[row].name, nameX, listTop + rowStep * (row - topRoleIndex) + rowStep, 36);
                    if (roleIndex == row && !GameView.instance.dialogShowing) {
                        drawCorners(graphics, nameX - 2, listTop + rowStep * (row - topRoleIndex) + rowStep - 2 - ResourceUtils.fontHeight,
                                ResourceUtils.wideCharWidth * 3 + 4, ResourceUtils.fontHeight + 4);
                    }
                }
                // When fewer than three rows fit, a scroll bar shows a thumb sized 2 of 3, placed
                // at roleIndex x 50 percent.
                if (3 > visibleRows) {
                    Drawing.drawScrollBar(graphics, panelX + panelWidth - 20, panelY + 16, panelHeight - 58, Palette.m_scrollTrackColor,
                            Palette.m_scrollThumbColor, visibleRows * 100 / 3, roleIndex * 100 / 2, 3);
                }
                if (!GameView.instance.dialogShowing) {
                    Drawing.drawFrame(graphics, panelX, panelY, panelWidth, panelHeight);
                }
                return;
            }
            Drawing.drawTopBar(graphics, 2);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /** 按持有人把神器分配到各角色 */
    public static void assignArtifacts() {
        // Rebuilds each role's artifact list from scratch. Instances whose kind equals the role's
        // roleId are added in instance order, and roles with none end up with null.
        if (Artifact.instances != null) {
            for (byte role = 0; role < roles.length; role++) {
                roles[role].artifacts = null;
                for (byte idx = 0; idx < Artifact.instances.length; idx++) {
                    if (Artifact.instances[idx].kind == roles[role].roleId) {
                        roles[role].artifacts = Artifact.appendArtifact(roles[role].artifacts, Artifact.instances[idx]);
                    }
                }
            }
        }
    }

    /** 加载神器图片，未装备类的图片需先解码 */
    public static void loadRoleImages() {
        // Each instance's icon comes from the summary path of the entry at its template's index.
        // If that entry's owned flag is false, the bytes are decoded before the image is created;
        // otherwise the image is loaded directly.
        for (byte idx = 0; idx < Artifact.instances.length; idx++) {
            short kindIndex = Artifact.indexOfArtifact(Artifact.instances[idx].templateId);
            if (!Artifact.instances[kindIndex].owned) {
                byte[] raw;
                byte[] decoded = AudioUtil.decode(raw = ResourceCache.loadBytes(Artifact.instances[kindIndex].summary, 0), null);
                Artifact.instances[idx].icon = Image.createImage(decoded, 0, decoded.length);
            } else {
                Artifact.instances[idx].icon = ResourceCache.loadImage(Artifact.instances[kindIndex].summary, 0);
            }
        }
    }
}
