/*
 * Runs the title sequence of a game: a loading splash, an optional intro animation, a scrolling
 * story, and a menu whose entries lead to help, about, volume, save-slot, promotion and exit
 * screens. The byte state selects the screen. handleKey moves between screens on input, and paint
 * draws the current screen and also advances timed transitions such as the end of the intro
 * animation or the story scroll. start must run before loadResources, because loadResources writes
 * progress into the splash and then discards it. Static helpers for floating flowers, the volume
 * meter and the volume keys keep their own static state so other screens can reuse them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main-menu screen state machine driven by the byte field state: 1 loading splash, 2 intro movie,
 * 3 menu, 4 help, 5 volume settings, 7 story scroll, 8 press-any-key prompt, 9 about, 10 save-slot
 * picker, 12 promo list, 13 exit/link screen. handleKey and paint both branch on it, so a new
 * state needs handling in both.
 */
public final class MainMenu {
    /**
     * Intro animation. It is non-null only while loaded and not yet finished or skipped, and
     * loadResources picks state 2 over 3 from whether it exists.
     */
    private Sprite2 movie;
    private Image background;
    byte state;
    private Image buttonLeft;
    private Image buttonRight;
    private Image exitImage;
    /**
     * Five fixed promotion labels. Each index plus one names the application property read for its
     * link, so index 0 reads "Tj1Url".
     */
    private String[] promoTitles = new String[]{"\u4e0b\u8f7d{ \u5251\u4fa0\u5947\u7f18-\u9f99\u9738\u5929\u4e0b }", "\u4e0b\u8f7d{ \u5723\u6597\u58eb\u661f\u77e2 }", "\u4e0b\u8f7d{ \u50b2\u5251\u6c5f\u6e56 }", "\u4e0b\u8f7d{ \u5723\u6597\u58eb\u7d2b\u9f99 }", "\u4e0b\u8f7d{ \u5ba0\u7269\u4e4b\u738b }"};
    /**
     * Links read from application properties when the promotion list opens, parallel to
     * promoTitles by index.
     */
    private String[] promoUrls;
    static Image speakerIcon;
    private LoadingScreen splash;
    /**
     * Index into menuItems. It wraps at both ends in handleKey and also selects the title tile
     * drawn in state 3.
     */
    private byte selectedIndex;
    private String[] menuItems;
    private String helpText;
    private String storyText;
    /**
     * Story text already wrapped to the screen width minus 40, one element per drawn row.
     */
    static String[] storyLines;
    static String aboutText;
    /**
     * Chosen save slot, wrapping over GameData.recordNames and copied to Main.instance.saveSlot
     * when a game is continued.
     */
    private byte saveSlot;
    /**
     * Vertical position of the first story row. It starts at the screen height and falls each
     * frame until it reaches scrollLimit.
     */
    private short scrollY;
    private short scrollX;
    /**
     * The story moves three times this value in pixels per frame. updateScrollSpeed sets it to 10
     * while key code 6 or 8 is in the key buffer and to 2 otherwise.
     */
    private byte scrollSpeed;
    /**
     * Negative total height of the story, so scrolling ends once every row has passed above the
     * top edge.
     */
    private short scrollLimit;
    private Image title;
    /**
     * Ten flower sprites shared by every caller of drawFloatingFlowers, with per-sprite drift
     * steps in the parallel arrays below.
     */
    private static Sprite2[] flowers;
    private static byte maxDriftX = (byte)2;
    private static byte maxDriftY = (byte)3;
    private static byte[] flowerDriftX;
    private static byte[] flowerDriftY;
    /**
     * Paged text for help or about. It is built on the first paint in those states and discarded
     * on leaving, so the next entry rebuilds it.
     */
    private RichText textPanel;
    /**
     * Current bar heights of the volume meter, paired by index with volumeTargets, the heights
     * each bar is moving toward.
     */
    static short[] volumeLevels;
    static short[] volumeTargets;

    /**
     * Builds the menu labels in display order, giving five to seven entries. The settings entry
     * appears only when GameConfig.settingsEnabled is set, and ExtraLinks.addMenu is appended last
     * only when non-null and non-empty. handleKey dispatches by comparing label text, not
     * position, so inserting an entry does not shift the actions.
     */
    public MainMenu() {
        Vector v = new Vector();
        v.addElement("\u521d\u6d89\u6c5f\u6e56");
        v.addElement("\u518d\u7eed\u60c5\u7f18");
        v.addElement("\u6e38\u620f\u5e2e\u52a9");
        if (GameConfig.settingsEnabled) {
            v.addElement("\u6e38\u620f\u8bbe\u7f6e");
        }
        v.addElement("\u5173\u4e8e\u6211\u4eec");
        v.addElement("\u5f52\u9690\u5c71\u6797");
        // A null or empty extra label adds no entry.
        if (ExtraLinks.addMenu != null && !ExtraLinks.addMenu.equals("")) {
            v.addElement(ExtraLinks.addMenu);
        }
        menuItems = new String[v.size()];
        for (int i = 0; i < menuItems.length; ++i) {
            menuItems[i] = v.elementAt(i).toString();
        }
    }

    /**
     * Sets state 1 so paint draws the splash while resources load. loadResources later writes
     * progress into this splash and clears it.
     */
    public final void start() {
        this.splash = new LoadingScreen();
        this.state = 1;  // 显示加载界面
        this.splash.start();
    }

    /**
     * Reads about.txt only while helpText or aboutText is missing, so later visits reuse the
     * strings. Help always comes from the file between the help markers. About comes from
     * ExtraLinks.aboutUs when that is set, and the early return then skips the second extraction.
     */
    private void loadAboutText() {
        if (this.helpText == null || this.aboutText == null) {
            String s = ResourceUtils.readTextResource("/data/about.txt");
            this.helpText = ResourceUtils.extractBetween(s, "help:", "helpEnd");
            if (ExtraLinks.aboutUs != null) {
                this.aboutText = ExtraLinks.aboutUs;
                return;
            }
            this.aboutText = ResourceUtils.extractBetween(s, "aboutUs:", "aboutUsEnd");
        }
    }

    /**
     * Acts only in the story state. paint calls it before scrolling, so holding key code 6 or 8
     * makes the story move 30 pixels a frame instead of 6.
     */
    private void updateScrollSpeed() {
        if (this.state == 7) {
            if (ResourceUtils.containsInt(GameView.instance.keyBuffer, 6) || ResourceUtils.containsInt(GameView.instance.keyBuffer, 8)) {
                this.scrollSpeed = (byte)10;
            } else {
                this.scrollSpeed = (byte)2;
            }
        }
    }

    /**
     * Routes one key code by the current state. Codes 1 and 2 step backward and codes 5 and 6 step
     * forward in the menu, while the save-slot picker uses only 1 and 6. Code 8 confirms like the
     * left soft key, and the right soft key returns to the menu from most screens.
     */
    protected final void handleKey(int n) {
        if (this.state == 2) {
            if (n == KeyMap.softLeftCode || n == 8) {
                boolean bl = false;
                // The intro can be skipped only when the marker record store, created by paint
                // when the animation finishes, already exists, or when GameConfig.allowNoStore is
                // set. Without either, the key is ignored.
                String[] sArray = RecordStore.listRecordStores();
                for (int i = 0; sArray != null && i < sArray.length; ++i) {
                    if (!sArray[i].equals(GameData.movieStoreName)) continue;
                    bl = true;
                    break;
                }
                if (!bl && !GameConfig.allowNoStore) {
                    return;
                }
                // The animation is moved to its last frame and to sequence 1 before being dropped.
                // State 3 and the null reference then end the intro.
                if (this.movie != null) {
                    int n2 = this.movie.getSequence();
                    this.movie.setFrame(this.movie.getFrameCountFor(n2) - 1);
                }
                if (this.movie != null) {
                    this.movie.setSequence(1);
                }
                this.state = 3;
                this.movie = null;
            }
        } else if (this.state == 3) {
            if (n == KeyMap.softLeftCode || n == 8) {
                // New game. When SpriteNode.isSupported returns true, the story scroll starts from
                // the bottom edge, or the game starts at once if there are no story lines.
                // Otherwise GameView.state becomes 6. Both supported paths release the flowers and
                // stars used by the menu.
                if (this.menuItems[this.selectedIndex].equals("\u521d\u6d89\u6c5f\u6e56")) {
                    Main.instance.newGameStarted = true;
                    Main.instance.startTime = System.currentTimeMillis();
                    if (SpriteNode.isSupported()) {
                        if (this.storyLines != null) {
                            // updateScrollSpeed replaces this value with 2 or 10 at the start of
                            // the next paint.
                            this.scrollSpeed = (byte)1;
                            this.scrollX = (short)10;
                            this.scrollY = (short)GameView.instance.height;
                            // Example: 20 story rows with a 16-pixel font give a limit of -320.
                            // From a 320-pixel screen at 6 pixels a frame, the story ends after
                            // about 107 frames.
                            this.scrollLimit = (short)(-(this.storyLines.length * ResourceUtils.defaultFont.getHeight()));
                            this.state = 7;
                        } else {
                            this.movie = null;
                            this.background = null;
                            if (Main.instance.newGameStarted) {
                                Main.instance.newGame();
                            }
                        }
                        MainMenu.releaseFlowers();
                        GameScreen.releaseStars();
                        return;
                    }
                    GameView.state = 6;
                    return;
                }
                // Continue opens the save-slot picker after loading the record summaries it draws.
                // When SpriteNode.isSupported is false it sets GameView.state to 6, like the
                // new-game entry.
                if (this.menuItems[this.selectedIndex].equals("\u518d\u7eed\u60c5\u7f18")) {
                    if (SpriteNode.isSupported()) {
                        this.state = 10;
                        GameData.loadRecords();
                        return;
                    }
                    GameView.state = 6;
                    return;
                }
                // Help and about both call loadAboutText first, because paint builds the text
                // panel from helpText or aboutText.
                if (this.menuItems[this.selectedIndex].equals("\u6e38\u620f\u5e2e\u52a9")) {
                    this.loadAboutText();
                    this.state = 4;
                    return;
                }
                if (this.menuItems[this.selectedIndex].equals("\u6e38\u620f\u8bbe\u7f6e")) {
                    this.state = 5;
                    return;
                }
                if (this.menuItems[this.selectedIndex].equals("\u5173\u4e8e\u6211\u4eec")) {
                    this.loadAboutText();
                    this.state = 9;
                    return;
                }
                // The constructor adds no entry with this label, so this branch runs only when
                // ExtraLinks.addMenu carries the same text. In that case this match wins over the
                // addMenu branch below.
                if (this.menuItems[this.selectedIndex].equals("\u7cbe\u54c1\u63a8\u8350")) {
                    if (this.promoTitles != null) {
                        this.promoUrls = new String[this.promoTitles.length];
                        for (byte by = 0; by < this.promoTitles.length; ++by) {
                            // Example: with five titles, indexes 0 to 4 read properties Tj1Url to
                            // Tj5Url. A missing property leaves that slot null, and openUrlAndExit
                            // then exits without a request.
                            this.promoUrls[by] = Main.instance.getAppProperty(new StringBuffer().append("Tj").append(by + 1).append("Url").toString());
                        }
                        GameMenuPanel.showMenu(this.promoTitles, false, false);
                        this.state = 12;
                    }
                    return;
                }
                // addMenu is appended only when non-empty, so this comparison matches just that
                // appended entry. Choosing it opens ExtraLinks.addMenuLink and exits.
                if (this.menuItems[this.selectedIndex].equals(ExtraLinks.addMenu)) {
                    MainMenu.openUrlAndExit(ExtraLinks.addMenuLink);
                    return;
                }
                // The exit entry ends the application directly. A MIDletStateChangeException is
                // only printed, and the menu stays active.
                if (this.menuItems[this.selectedIndex].equals("\u5f52\u9690\u5c71\u6797")) {
                    try {
                        Main.instance.destroyApp(true);
                    }
                    catch (MIDletStateChangeException midletStateChangeException) {
                        midletStateChangeException.printStackTrace();
                    }
                }
                return;
            }
            // Moving back from index 0 wraps to the last entry, and moving forward from the last
            // entry wraps to 0.
            if (n == 2 || n == 1) {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                } else {
                    this.selectedIndex = (byte)(this.menuItems.length - 1);
                }
                return;
            }
            if (n == 5 || n == 6) {
                if (this.selectedIndex < this.menuItems.length - 1) {
                    ++this.selectedIndex;
                } else {
                    this.selectedIndex = (byte)0;
                }
                return;
            }
        } else if (this.state == 10) {
            // In the save-slot picker, the right soft key returns to the menu, codes 1 and 6 move
            // with wraparound, and confirm loads the slot.
            if (n == KeyMap.softRightCode) {
                this.state = 3;
                return;
            }
            if (n == 1) {
                if (this.saveSlot > 0) {
                    --this.saveSlot;
                } else {
                    this.saveSlot = (byte)(GameData.recordNames.length - 1);
                }
                return;
            }
            if (n == 6) {
                if (this.saveSlot < GameData.recordNames.length - 1) {
                    ++this.saveSlot;
                } else {
                    this.saveSlot = (byte)0;
                }
                return;
            }
            if (n == 8 || n == KeyMap.softLeftCode) {
                // An empty summary means the slot holds no save, so a message is shown and the
                // picker stays open.
                if (GameData.recordSummaries[this.saveSlot] == null) {
                    GameView.instance.showText("\u6ca1\u6709\u5b58\u6863\u6570\u636e", true);
                    return;
                }
                // Like the new-game path, this clears the screen images before continuing and
                // releases the shared flower and star sprites afterwards.
                Main.instance.startTime = System.currentTimeMillis();
                this.movie = null;
                this.background = null;
                Main.instance.soundEnabled = true;
                // The chosen slot index is passed through Main.instance.saveSlot before continueGame
                // is called.
                Main.instance.saveSlot = this.saveSlot;
                Main.instance.continueGame();
                MainMenu.releaseFlowers();
                GameScreen.releaseStars();
            }
        } else if (this.state == 4 || this.state == 9) {
            // Help and about share the text panel. Leaving clears it so the other screen rebuilds
            // it with its own text, and other keys page through it once paint has created it.
            if (n == KeyMap.softRightCode) {
                this.state = 3;
                this.textPanel = null;
                return;
            }
            if (this.textPanel != null) {
                this.textPanel.navigatePage(n);
                return;
            }
        } else if (this.state == 5) {
            // Leaving the volume screen drops the meter arrays, so the bars grow from zero on the
            // next visit. Any other key goes to adjustVolume.
            if (n == KeyMap.softRightCode) {
                this.state = 3;
                volumeTargets = null;
                volumeLevels = null;
                return;
            }
            MainMenu.adjustVolume(n);
        } else if (this.state == 8) {
            // Any key on the prompt after the story clears the menu images. The new game starts
            // only when newGameStarted was set by the menu choice.
            this.movie = null;
            this.background = null;
            if (Main.instance.newGameStarted) {
                Main.instance.newGame();
                return;
            }
        } else if (this.state == 12) {
            // Keys act only while the shared list exists and is non-empty. The selected index is
            // checked against promoUrls before the link is opened, since the list and the links
            // come from separate arrays.
            if (GameMenuPanel.helpList != null && GameMenuPanel.helpList.size() > 0) {
                if (n == KeyMap.softLeftCode || n == 8) {
                    if (this.promoUrls != null && GameMenuPanel.helpList.selectedIndex < this.promoUrls.length && GameMenuPanel.helpList.selectedIndex >= 0) {
                        MainMenu.openUrlAndExit(this.promoUrls[GameMenuPanel.helpList.selectedIndex]);
                    }
                    return;
                }
                if (n == KeyMap.softRightCode) {
                    this.state = 3;
                    GameMenuPanel.helpList = null;
                    return;
                }
                if (n == 1 || n == 6) {
                    GameMenuPanel.helpList.handleKey(n, true);
                    return;
                }
            }
        } else if (this.state == 13) {
            // On the exit/link screen, confirm opens ExtraLinks.addMenuLink before exiting, and
            // the right soft key exits without opening it.
            if (n == KeyMap.softLeftCode || n == 8) {
                MainMenu.openUrlAndExit(ExtraLinks.addMenuLink);
                return;
            }
            if (n == KeyMap.softRightCode) {
                try {
                    Main.instance.destroyApp(true);
                }
                catch (MIDletStateChangeException midletStateChangeException) {
                    midletStateChangeException.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Advances timed changes first, then clears to white and draws the screen for the current
     * state. The intro end and the story end change state here, so the drawing below already uses
     * the new state in the same call.
     */
    public final void paint(Graphics g) {
        this.updateScrollSpeed();
        if (this.state == 2) {
            if (this.movie != null) {
                // The animation steps on every second frame-counter tick, so it plays at half the
                // paint rate.
                if (this.movie.getFrame() < this.movie.getFrameCountFor(this.movie.getSequence()) - 1) {
                    if (GameView.instance.frameCounter % 2 == 0) {
                        this.movie.nextFrame(true);
                    }
                } else {
                    // On the last frame it parks on the final sequence's first frame, writes the
                    // marker store that allows later skips, and returns to the menu.
                    this.movie.setSequence(this.movie.getSequenceCount() - 1);
                    this.movie.setFrame(0);
                    try {
                        // An empty record store is opened and created here only as a marker that
                        // the movie has been watched. handleKey checks for its name to allow
                        // skipping on later runs.
                        RecordStore recordStore = RecordStore.openRecordStore(GameData.movieStoreName, true);
                        recordStore.closeRecordStore();
                    }
                    catch (RecordStoreFullException recordStoreFullException) {
                        recordStoreFullException.printStackTrace();
                    }
                    catch (RecordStoreNotFoundException recordStoreNotFoundException) {
                    }
                    catch (RecordStoreException recordStoreException) {
                        recordStoreException.printStackTrace();
                    }
                    this.state = 3;
                    this.movie = null;
                }
            }
        } else if (this.state == 7) {
            // Example: at speed 2 the rows rise 6 pixels per paint. Once scrollY reaches
            // scrollLimit, the prompt state 8 follows.
            this.scrollY = (short)(this.scrollY - 3 * this.scrollSpeed);
            if (this.scrollY <= this.scrollLimit) {
                this.movie = null;
                this.state = 8;
            }
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
        Graphics graphics = g;
        if (this.state == 1) {
            if (this.splash != null) {
                this.splash.draw(g);
                return;
            }
        } else if (this.state == 2) {
            // Anchor 3 centres the image horizontally and vertically on the given point, per the
            // MIDP Graphics anchor constants.
            if (this.background != null) {
                g.drawImage(this.background, GameView.instance.width >> 1, GameView.instance.height >> 1, 3);
            }
            if (this.movie != null) {
                // The animation covers a 240 by 320 area centred on screen, and n and n2 are the
                // spare width and height. Example: a 320-wide screen gives n of 80, so 40-pixel
                // black bars start at x 0 and x 280.
                int n = GameView.instance.width - 240;
                int n2 = GameView.instance.height - 320;
                this.movie.draw(g);
                // black bars around the 240x320 movie area
                if (n > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, n / 2, GameView.instance.height);
                    g.fillRect(240 + n / 2, 0, n / 2, GameView.instance.height);
                }
                if (n2 > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameView.instance.width, n2 / 2);
                    g.fillRect(0, 320 + n2 / 2, GameView.instance.width, n2 / 2);
                }
                return;
            }
        } else if (this.state == 3) {
            if (this.background != null) {
                g.drawImage(this.background, GameView.instance.width >> 1, GameView.instance.height >> 1, 3);
            }
            Graphics graphics2 = g;
            if (this.title != null) {
                // The title image stacks nine tiles vertically, and the tile for selectedIndex is
                // drawn with its top centred at bottomY by anchor 17. On a 320 by 240 screen it
                // moves 20 pixels right, and on a 360 by 360 screen it moves 35 right and 10
                // higher.
                int subHeight = this.title.getHeight() / 9;
                int centerX = GameView.instance.width >> 1;
                int bottomY = GameView.instance.height - 45;
                if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                    centerX = GameView.instance.width >> 1;
                    centerX += 20;
                    bottomY = GameView.instance.height - 45;
                } else if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                    centerX = GameView.instance.width >> 1;
                    centerX += 35;
                    bottomY = GameView.instance.height - 55;
                }
                // The arrow starts 25 pixels left of the tile's left edge and is 50 pixels wider
                // than the tile, so it overhangs both sides by 25.
                Drawing.drawArrow(graphics2, centerX - this.title.getWidth() / 2 - 20 - 5, bottomY + subHeight / 2, this.title.getWidth() + 40 + 10);
                byte subIndex = this.selectedIndex;
                // Labels beginning with this prefix use the ninth tile, index 8, instead of their
                // position.
                if (this.menuItems[this.selectedIndex].startsWith("\u66f4\u591a\u6e38\u620f")) {
                    subIndex = (byte)8;
                }
                ResourceUtils.drawImageTile(graphics2, this.title, this.title.getWidth(), subHeight, subIndex, centerX, bottomY, 17);
            }
            // Stars are drawn over a rectangle 5 pixels larger than the screen on each side.
            GameScreen.drawStars(g, -5, -5, GameView.instance.width + 10, GameView.instance.height + 10, 10, 0, 2);
            return;
        }
        // Screens 10, 4, 9 and 5 share a framed background and show the selected menu label at the
        // top through drawTitle.
        if (this.state == 10) {
            Graphics graphics3 = g;
            GameMenuPanel.drawBackground(g, null, 0);
            this.drawTitle(graphics);
            GameData.drawRecords(graphics, this.saveSlot, 15, 45, GameView.instance.width - 30);
            Drawing.drawTopBar(graphics, 0);
            return;
        }
        if (this.state == 4 || this.state == 9) {
            Graphics graphics4 = g;
            GameMenuPanel.drawBackground(g, null, 0);
            this.drawTitle(graphics);
            // The panel sits at (15, 45). It is 35 pixels narrower than the screen, and shorter by
            // the 45-pixel top offset plus the menu panel's bottom margin. Colour 12175062 equals
            // 0xB9C6D6, the same tone as the volume label.
            int n = GameView.instance.width - 30 - 5;
            int n3 = GameView.instance.height - 45 - GameMenuPanel.bottomMargin;
            if (this.textPanel == null) {
                this.textPanel = new RichText();
                this.textPanel.setOrigin(15, 45);
                this.textPanel.setSize(n, n3);
                if (this.state == 4) {
                    this.textPanel.addText(this.helpText, "|", 12175062);
                } else {
                    this.textPanel.addText(this.aboutText, "|", 12175062);
                }
                this.textPanel.computePages();
            }
            this.textPanel.paintPage(g);
            Drawing.drawTopBar(g, -1);
            return;
        }
        if (this.state == 5) {
            Graphics graphics5 = g;
            GameMenuPanel.drawBackground(g, null, 0);
            this.drawTitle(graphics);
            MainMenu.drawVolumeBar(g, GameConfig.volume);
            Drawing.drawTopBar(graphics, -1);
            return;
        }
        if (this.state == 7) {
            this.updateScrollSpeed();
            // The white story text scrolls over black, not over the white fill above.
            g.setColor(0);
            g.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
            g.setColor(0xFFFFFF);
            for (int i = 0; this.storyLines != null && i < this.storyLines.length; ++i) {
                // Anchor 36 places each row's bottom-left corner at the point, so row i sits i
                // font heights below scrollY.
                g.drawString(this.storyLines[i], this.scrollX, this.scrollY + ResourceUtils.fontHeight * i, 36);
            }
            return;
        }
        if (this.state == 8) {
            // Anchor 33 centres the prompt horizontally with its bottom edge one font height above
            // the screen bottom.
            ResourceUtils.drawOutlinedStringDefault(g, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", GameView.instance.width / 2, GameView.instance.height - ResourceUtils.fontHeight, 16771409, 2171169, 33);
            return;
        }
        if (this.state == 12) {
            Graphics graphics6 = g;
            GameMenuPanel.drawBackground(g, null, 0);
            Drawing.drawIcon(g, (byte)3, Drawing.rowHeight, GameView.instance.height - Drawing.rowHeight, GameView.instance.width - Drawing.rowHeight);
            if (this.promoTitles != null) {
                int n = GameView.instance.width - 20;
                // The promotion list is 80 pixels tall, or 150 on screens at least 262 high. The
                // notice text fills the space from 10 pixels below the list to 5 pixels above the
                // bottom.
                int n4 = 80;
                if (GameView.instance.height >= 262) {
                    n4 = 150;
                }
                GameMenuPanel.drawMenuList(g, 10, 10, n, n4, ResourceUtils.fontHeight + 2);
                Drawing.drawText(g, "\u6e29\u99a8\u63d0\u793a\uff1a\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4f1a\u6536\u53d6\u90e8\u5206\u529f\u80fd\u8d39\uff0c\u5177\u4f53\u8d44\u8d39\u6e38\u620f\u4e2d\u4f1a\u63d0\u793a\u786e\u8ba4\uff01", 23, n4 + 10, GameView.instance.width - 46, GameView.instance.height - (n4 + 10) - 5, 8, 1, 3618615);
            }
            return;
        }
        if (this.state == 13) {
            // The three exit-screen images are loaded together the first time this screen is
            // painted with buttonLeft unset.
            if (this.buttonLeft == null) {
                this.buttonLeft = ResourceCache.loadImage("/bin/03.png", 0);
                this.buttonRight = ResourceCache.loadImage("/bin/02.png", 0);
                this.exitImage = ResourceCache.loadImage("/bin/exit.png", 0);
            }
            g.setColor(0);
            g.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
            if (this.exitImage != null) {
                g.drawImage(this.exitImage, GameView.instance.width / 2, GameView.instance.height / 2, 3);
            }
            if (this.buttonLeft != null) {
                // For the listed device model strings, the two button images trade sides. Both
                // positions use buttonLeft's size, and anchor 20 is top-left.
                if (GameConfig.deviceModel.equals("E2") || GameConfig.deviceModel.equals("E398") || GameConfig.deviceModel.equals("L7") || GameConfig.deviceModel.equals("L6") || GameConfig.deviceModel.equals("K1") || GameConfig.deviceModel.equals("V8") || GameConfig.deviceModel.equals("V600")) {
                    g.drawImage(this.buttonRight, 0, GameView.instance.height - this.buttonLeft.getHeight(), 20);
                    g.drawImage(this.buttonLeft, GameView.instance.width - this.buttonLeft.getWidth(), GameView.instance.height - this.buttonLeft.getHeight(), 20);
                } else {
                    g.drawImage(this.buttonLeft, 0, GameView.instance.height - this.buttonLeft.getHeight(), 20);
                    g.drawImage(this.buttonRight, GameView.instance.width - this.buttonLeft.getWidth(), GameView.instance.height - this.buttonLeft.getHeight(), 20);
                }
            }
        }
    }

    /**
     * Loads the menu assets while the splash shows, setting its progress to 10, 30, 50 and finally
     * 100. The story file supplies the title music name, kept in GameData.titleText so
     * adjustVolume can restart it later. It also supplies the story text, which is wrapped into
     * storyLines and then dropped. The state chosen at the end depends on whether the intro
     * animation was created.
     */
    public final void loadResources() {
        // When GameConfig.noCache is set, the resource cache is cleared both before and after
        // loading.
        if (GameConfig.noCache) {
            ResourceCache.clear();
        }
        GameData.titleText = null;
        AssetLoader.prepare();
        if (GameConfig.showMovie && this.movie == null) {
            this.movie = new Sprite2();
            this.movie.loadSheetWithPath("/movie/movie.av", "/movie/pics", 0);
            this.movie.setPosition(GameView.instance.width / 2, GameView.instance.height / 2);
        }
        this.title = ResourceCache.loadImage("/movie/titlesl01.png", 0);
        this.splash.progress = 10;
        // A JPEG background is tried first, with a PNG fallback when the first load returns null.
        this.background = ResourceCache.loadImage("/movie/menuback.jpg", 0);
        if (this.background == null) {
            this.background = ResourceCache.loadImage("/movie/menuback.png", 0);
        }
        speakerIcon = ResourceCache.loadImage("/sys/pj17.png", 0);
        this.splash.progress = 30;
        String s = ResourceUtils.readTextResource("/data/story.txt");
        GameData.titleText = ResourceUtils.getConfigValue(s, "startMusic");
        this.storyText = ResourceUtils.extractBetween(s, "startStory:", "startStoryEnd");
        this.storyLines = ResourceUtils.splitAndWrapLines(this.storyText, "\r\n", GameView.instance.width - 40);
        this.storyText = null;
        this.splash.progress = 50;
        // Music plays only when the story file names a non-empty track.
        if (GameData.titleText != null && !GameData.titleText.equals("")) {
            Main.instance.playMusic(GameData.titleText, -1, GameConfig.volume);
        }
        this.splash.progress = 100;
        if (GameConfig.noCache) {
            ResourceCache.clear();
        }
        // After this, state leaves 1 and the splash reference is released.
        if (this.movie != null) {
            this.state = 2;
        } else {
            this.state = 3;
        }
        this.splash = null;
    }

    /**
     * Header for the framed screens: the selected menu label centred at y 10 with anchor 17, top
     * and horizontal centre.
     */
    private void drawTitle(Graphics g) {
        ResourceUtils.drawOutlinedString(g, this.menuItems[this.selectedIndex], GameView.instance.getWidth() / 2, 10, 16711424, 2434341, 17);
    }

    /**
     * The first call only creates the ten sprites, with random sequences, positions within width
     * n3 and height n4, and drift steps, and draws nothing. Each later call draws every sprite,
     * steps its animation every third frame and moves it by its drift. A sprite that leaves the
     * area by more than 10 pixels is respawned just above the top edge with new drift.
     */
    public static void drawFloatingFlowers(Graphics g, int n, int n2, int n3, int n4) {
        if (flowers == null) {
            flowers = new Sprite2[10];
            flowerDriftX = new byte[10];
            flowerDriftY = new byte[10];
            for (int i = 0; i < flowers.length; ++i) {
                MainMenu.flowers[i] = new Sprite2();
                MainMenu.flowers[i].loadSheet("/movie/piaohua.av", 1);
                byte by = (byte)Math.abs(GameView.random.nextInt() % MainMenu.flowers[i].getSequenceCount());
                MainMenu.flowers[i].setSequence(by);
                // Math.abs of a remainder by n3 is below n3, so the start x lies between 1 and n3.
                // The start y is set the same way from n4.
                MainMenu.flowers[i].posX = (short)(n3 + 0 - Math.abs(GameView.random.nextInt() % n3));
                MainMenu.flowers[i].posY = (short)(n4 + 0 - Math.abs(GameView.random.nextInt() % n4));
                MainMenu.flowerDriftX[i] = (byte)Drawing.randomRange(-maxDriftX, maxDriftX);
                // The vertical drift uses a lower bound of 1 so flowers move downward. The
                // horizontal drift ranges from -maxDriftX to maxDriftX.
                MainMenu.flowerDriftY[i] = (byte)Drawing.randomRange(1, maxDriftY);
            }
        } else {
            for (int i = 0; i < flowers.length; ++i) {
                MainMenu.flowers[i].draw(g);
                if (GameView.instance.frameCounter % 3 == 0) {
                    MainMenu.flowers[i].nextFrame(true);
                }
                Sprite2 sprite2 = flowers[i];
                sprite2.posX = (short)(sprite2.posX + flowerDriftX[i]);
                Sprite2 sprite22 = flowers[i];
                sprite22.posY = (short)(sprite22.posY + flowerDriftY[i]);
                if (flowers[i].posX < -10 || flowers[i].posX > n3 + 10 || flowers[i].posY > n4 + 10) {
                    MainMenu.flowers[i].posX = (short)(n3 + 0 - Math.abs(GameView.random.nextInt() % n3));
                    // Respawned flowers start between 10 and 1 pixels above the top edge, at a
                    // fresh random x.
                    MainMenu.flowers[i].posY = (short)(Math.abs(GameView.random.nextInt() % 10) - 10);
                    MainMenu.flowerDriftX[i] = (byte)Drawing.randomRange(-maxDriftX, maxDriftX);
                    MainMenu.flowerDriftY[i] = (byte)Drawing.randomRange(1, maxDriftY);
                }
            }
        }
    }

    /**
     * Drops the shared flower sprites so the next drawFloatingFlowers call rebuilds them. The menu
     * calls this when leaving for the game.
     */
    public static void releaseFlowers() {
        flowers = null;
        flowerDriftX = null;
        flowerDriftY = null;
    }

    /**
     * Draws a 20 by 15 grid of 5 by 2 cells on a 7 by 4 pitch, forming a 140 by 60 box centred
     * horizontally and raised 10 pixels. Red bars follow, one for each 5 points of volume. Each
     * bar rises 4 pixels a frame toward a random target below 60, falls 1 pixel a frame when above
     * it, and gets a new target on arrival.
     */
    public static void drawVolumeBar(Graphics g, int n) {
        // With music off, both the shown and the stored volume are forced to 0, which empties the
        // meter.
        if (!GameConfig.useMusic) {
            GameConfig.volume = 0;
            n = 0;
        }
        g.setColor(0x1C86FF);
        int n2 = (GameView.instance.width - 140) / 2;
        int n3 = (GameView.instance.height - 60) / 2 - 10;
        for (int i = 0; i < 15; ++i) {
            for (int j = 0; j < 20; ++j) {
                g.fillRect(n2 + j * 7, n3 + i * 4, 5, 2);
            }
        }
        // Example: volume 50 gives 10 bars. Raising it to 60 gives 12, so two new bars at height 0
        // are appended. Lowering it to 40 gives 8 and the arrays are cut to that length, and
        // volume 0 removes them.
        int n4 = n / 5;
        if (volumeLevels != null && volumeTargets != null) {
            if (n4 < volumeLevels.length && n4 < volumeTargets.length) {
                if (n4 == 0) {
                    volumeLevels = null;
                    volumeTargets = null;
                } else {
                    short[] sArray;
                    sArray = new short[n4];
                    System.arraycopy(volumeLevels, 0, sArray, 0, n4 - 1);
                    MainMenu.volumeLevels = sArray;
                    sArray = new short[n4];
                    System.arraycopy(volumeTargets, 0, sArray, 0, n4 - 1);
                    MainMenu.volumeTargets = sArray;
                }
            } else {
                int n5 = n4;
                if (volumeTargets != null) {
                    n5 -= volumeTargets.length;
                }
                for (int i = 0; i < n5; ++i) {
                    volumeLevels = ResourceUtils.appendShort(volumeLevels, 0);
                    volumeTargets = ResourceUtils.appendShort(volumeTargets, Math.abs(GameView.random.nextInt()) % 60);
                }
            }
        } else {
            int n5 = n4;
            for (int i = 0; i < n5; ++i) {
                volumeLevels = ResourceUtils.appendShort(volumeLevels, 0);
                volumeTargets = ResourceUtils.appendShort(volumeTargets, Math.abs(GameView.random.nextInt()) % 60);
            }
        }
        for (int i = 0; volumeLevels != null && volumeTargets != null && i < volumeLevels.length && i < volumeTargets.length; ++i) {
            if (volumeLevels[i] < volumeTargets[i]) {
                volumeLevels[i] = (short)(volumeLevels[i] + 4);
                if (volumeLevels[i] >= volumeTargets[i]) {
                    volumeLevels[i] = volumeTargets[i];
                    volumeTargets[i] = (short)(Math.abs(GameView.random.nextInt()) % 60);
                }
            } else {
                volumeLevels[i] = (short)(volumeLevels[i] - 1);
                if (volumeLevels[i] <= volumeTargets[i]) {
                    volumeLevels[i] = volumeTargets[i];
                    volumeTargets[i] = (short)(Math.abs(GameView.random.nextInt()) % 60);
                }
            }
            // Each bar rests on the bottom edge of the grid, y = n3 + 58, and grows upward by its
            // level.
            int n6 = n3 + 60 - 2;
            int n7 = n6 - volumeLevels[i];
            g.setColor(0xFF0200);
            g.fillRect(n2 + i * 7, n7, 5, volumeLevels[i]);
        }
        g.setColor(0xB9C6D6);
        // The label sits 10 pixels under the grid, between the two halves of the speaker icon.
        // Each half is pushed outward by GameView.instance.blinkPhase, and anchors 24 and 20
        // right-align the left half and left-align the right half.
        String string = new StringBuffer().append("\u97f3\u91cf\uff1a").append(n).toString();
        int n8 = n3 + 60 + 10;
        g.drawString(string, GameView.instance.width / 2, n8, 17);
        int n9 = ResourceUtils.defaultFont.stringWidth(string);
        if (MainMenu.speakerIcon != null) {
            ResourceUtils.drawImageTile(g, MainMenu.speakerIcon, MainMenu.speakerIcon.getWidth() / 2, MainMenu.speakerIcon.getHeight(), 0, GameView.instance.width / 2 - n9 / 2 - 10 - GameView.instance.blinkPhase, n8 + (ResourceUtils.fontHeight - MainMenu.speakerIcon.getHeight()) / 2, 24);
            ResourceUtils.drawImageTile(g, MainMenu.speakerIcon, MainMenu.speakerIcon.getWidth() / 2, MainMenu.speakerIcon.getHeight(), 1, GameView.instance.width / 2 + n9 / 2 + 10 + GameView.instance.blinkPhase, n8 + (ResourceUtils.fontHeight - MainMenu.speakerIcon.getHeight()) / 2, 20);
        } else {
            // When the icon is missing, a load is attempted here so a later frame can draw it.
            speakerIcon = ResourceCache.loadImage("/sys/pj17.png", 0);
        }
    }

    /**
     * Key codes 2 and 5 lower and raise the volume in steps of 10, clamped to 0 and 100. Reaching
     * 0 turns music off and stops it, and a rise from the off state turns it back on and restarts
     * the title music. Otherwise only the playing track's volume changes. Example: 10 lowered
     * gives 0 and silence, and 0 raised gives 10 and the music restarts.
     */
    public static void adjustVolume(int n) {
        if (n == 2) {
            GameConfig.volume -= 10;
            if (GameConfig.volume < 0) {
                GameConfig.volume = 0;
            }
            if (GameConfig.volume == 0) {
                GameConfig.useMusic = false;
                Main.instance.stopMusic();
            } else if (Main.music != null) {
                Main.music.setVolume(GameConfig.volume);
            }
        } else if (n == 5) {
            GameConfig.volume += 10;
            if (GameConfig.volume > 100) {
                GameConfig.volume = 100;
            }
            if (GameConfig.volume > 0) {
                if (!GameConfig.useMusic) {
                    GameConfig.useMusic = true;
                    Main.instance.playMusic(GameData.titleText, -1, GameConfig.volume);
                } else if (Main.music != null) {
                    Main.music.setVolume(GameConfig.volume);
                }
            }
        }
    }

    /**
     * Stops the game thread, drops the game screen, asks the platform to open the link when one is
     * given, and then exits. The exit happens even if the request throws, since that exception is
     * only printed.
     */
    private static void openUrlAndExit(String string) {
        Main.instance.stopThread();
        Main.instance.canvas.gameScreen = null;
        try {
            if (string != null) {
                Main.instance.platformRequest(string);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            Main.instance.destroyApp(true);
        }
        catch (MIDletStateChangeException midletStateChangeException) {
            midletStateChangeException.printStackTrace();
        }
    }
}
