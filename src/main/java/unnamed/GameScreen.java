/*
 * Runs the field-map screen of the game: it loads a scene, advances it frame by frame, draws it
 * and routes key and pointer input. startLoading switches to mode 1 behind a LoadingScreen.
 * loadResources then reads settings and saves, resetSceneState reads the scene's colour, battle
 * and music data, and loadMap builds the tile sheet, the Scene of actors and chests, the
 * StoryScriptPlayer and the opening camera before mode 2 begins. In mode 2 each render call first
 * updates (interaction search, triggers, movement, camera easing, the exit into battle) and then
 * paints, with subState choosing the map or a full-screen view; modes 3 and 4 show the ending
 * story and the chapter view. The script player starts timed effects through fields shared here
 * (vanish, dust, teleport, letterbox, messages, captions, effects), and each finished effect
 * resumes it through advanceScript. Flight, letterbox and start-point state is static, so it
 * carries over between instances and loads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Top-level state read by render and onKey: 1 draws the LoadingScreen, 2 runs the map and its
     * sub-views, 3 scrolls the ending story and 4 shows the chapter view. onKey sets 0 when an
     * ending returns to the main menu.
     */
    byte mode;
    /**
     * Sub-view inside mode 2, read by render and onKey. 0 is the walkable map, 1 a GameMenuPanel
     * (painted over the map in some cases), 2 a battle, 3 the trade screen, 4 the gem screen, 6
     * the info and purchase panel and 7 the gift panel.
     */
    byte subState;
    /**
     * Colour filled behind every drawn mode-2 frame, taken from GameData.sceneTargets by
     * resetSceneState. It is what shows around a map that is smaller than the screen.
     */
    int backgroundColor;
    /**
     * Set together by resetSceneState from the scene's battleMaps row. decorPaths and
     * enemyPositions are parallel arrays, one {x, y} pair for each path.
     */
    String battleMap;
    String[] decorPaths;
    short[][] enemyPositions;
    byte enemyCountOverride;
    /**
     * Copied from GameData.sceneFlags for the current scene when that table exists. Otherwise it
     * keeps the value of the previous scene.
     */
    byte sceneType;
    /**
     * True while a MessageBox2 conversation is up. onKey hands every key to the dialog while it is
     * active, and the bottom HUD is hidden meanwhile.
     */
    boolean dialogOpen;
    GameMenuPanel menuView;
    TransitionView battle;
    /**
     * exiting, blinkCount, exitAnim and destination drive the exit from the map into a battle.
     * setSpawnPoint sets them, and the exiting block in render runs and clears them.
     */
    private boolean exiting;
    private byte blinkCount;
    private Sprite2 exitAnim;
    /**
     * Enemy ids for a scripted battle. Null selects the exit animation, when fullReload is off,
     * and a battle without fixed enemies; a non-null value selects the blink exit and a battle
     * that cannot be fled.
     */
    private short[] destination;
    Actor selectedActor;
    /**
     * Parallel lists filled by createSpriteList from enemyarea.txt rows of area type 0: the area
     * rectangle, the target list and the phase list share one index. loadMap nulls them before
     * each fresh load so that they only hold the current scene.
     */
    short[][] eventAreas;
    short[][] eventTargets;
    short[][] eventPhases;
    byte eventIndex;
    /**
     * Set together with exiting by setSpawnPoint and cleared when the battle starts or the scene
     * changes. While it is set, onKey ignores keys and the movement block in render does not run.
     */
    private boolean busy;
    MessageBox2 dialog;
    ChapterView chapterView;
    /**
     * When true, loadResources keeps the already chosen GameData.chapter for a new game instead of
     * taking defaultRoles[0]. It is reset to false after every map load, so it affects only one
     * load.
     */
    boolean keepChapter;
    /**
     * Marker animated at its own position while a dialog is set. render skips it when an emotion
     * bubble already targets the speaker's role.
     */
    Sprite2 emotionAnim;
    /**
     * Result of the per-frame interaction search: the first non-party NPC whose facing-extended
     * box meets the hero's box, with nearActor as its flag. clearDialog resets both.
     */
    Actor nearbyActor;
    boolean nearActor;
    /**
     * Size of the tile map in pixels, read from tileLayer after it loads. The camera clamps, the
     * blackout fill and cloud spawning all use it.
     */
    short mapWidth;
    short mapHeight;
    /**
     * The camera is the map coordinate of the view's top-left corner, clamped to the range from 0
     * to map size minus screen size, and held at 0 when the map is smaller than the screen. The
     * offset centres such a small map: a 200-pixel map on a 240-pixel screen gives offsetX 20.
     */
    private short cameraX;
    private short cameraY;
    private short offsetX;
    private short offsetY;
    /**
     * Holds the actors, the party and the chests. objects can hold null entries after an enemy is
     * marked gone, so every loop over it checks each entry for null.
     */
    Scene spriteLayer;
    SpriteSheet tileLayer;
    private LoadingScreen loadingScreen;
    boolean shaking;
    /**
     * Offset passed to every layer paint call: 4 on every fourth frame while shaking is set, 0
     * otherwise.
     */
    private byte shakeOffset;
    /**
     * Set by suspendScene under GameConfig.fullReload. loadMap then restores the kept layers
     * instead of building new ones, and clears the flag at the end of that load.
     */
    private boolean reusingScene;
    /**
     * 1-based index into startPoints for the next load. collectSprites uses it only when it is
     * positive, and loadMap resets it to -1 afterwards.
     */
    private static byte startPoint;
    boolean nearChest;
    ItemChest nearbyChest;
    /**
     * Toggled once per frame during the blink exit; render fills the whole screen white while it
     * is true.
     */
    private boolean blinkOn;
    boolean showingMessage;
    /**
     * How long, in milliseconds, a full-screen message (and, below, a caption) stays up, measured
     * from messageStart or captionStart with System.currentTimeMillis. Each duration is set to 0
     * when its text closes, so a caller must set it again; left at 0, the next text closes on its
     * first drawn frame.
     */
    long messageDuration = 1500L;
    long messageStart;
    String message;
    boolean showingCaption;
    long captionDuration = 1500L;
    long captionStart;
    String caption;
    boolean blackout;
    /**
     * endingIndex picks the end<N>Story section that loadStory reads. endingChoice decides what a
     * key does once the mode-3 story has ended: 1 goes back to the main menu, 2 back to the map.
     */
    byte endingIndex;
    byte endingChoice;
    Image storyBackground;
    private String storyText;
    String[] storyLines;
    /**
     * Pixels the story text moves up on every second frame. A key during scrolling raises it from
     * 1 to 2, and closing the story sets it back to 1.
     */
    private byte scrollStep = 1;
    /**
     * Left margin of the story text; loadStory wraps lines to the screen width minus twice this
     * value.
     */
    int storyMargin;
    int storyY;
    private boolean storyFinished;
    /**
     * While locked, the camera eases toward cameraFocus (cameraMode 0) or toward cameraTarget
     * (cameraMode 1) instead of the hero, and the movement keys do nothing.
     */
    boolean cameraLocked;
    byte cameraMode;
    Sprite cameraTarget;
    short cameraFocusX;
    short cameraFocusY;
    /**
     * False while the camera still has to reach its target. When both axes arrive, render sets it
     * true and either advances the script or continues a teleport.
     */
    boolean cameraSettled = true;
    /**
     * Layer of emotion bubbles. A fresh load creates it only when GameData.emotionTexts exists,
     * and dead bubbles are removed from it at the end of every render call.
     */
    SpriteLayer bubbleLayer;
    StoryScriptPlayer script;
    ScreenTransition transition;
    ShopScreen shopScreen;
    GiftRewardPanel giftPanel;
    ShopScreen2 tradeScreen;
    GemInlayScreen gemScreen;
    UnusedView unusedView;
    boolean pendingAction;
    PaymentHandler payment;
    boolean menuLocked;
    /**
     * Script-started effect animations with their repeat counts at the same index. Each effect
     * that finishes calls advanceScript(2), and both arrays are dropped once every slot is empty.
     */
    Sprite2[] effects;
    byte[] effectRepeats;
    /**
     * Disappear animation started by removeActor with type 2. When it ends, render may place a
     * role from pendingPlacement and then advances the script.
     */
    Sprite2 vanishAnim;
    private DustEffect dustEffect;
    /**
     * Placement data shared by the vanish and teleport sequences in render; each sequence nulls it
     * once it has been used.
     */
    short[] pendingPlacement;
    /**
     * teleporting and teleportReady enable the teleport block in render. teleportOut plays the
     * leave animation, and teleportIn plays the arrival animation once the camera has moved.
     */
    boolean teleporting;
    boolean teleportReady;
    boolean teleportOut;
    private boolean teleportIn;
    Sprite2 teleportOutAnim;
    private Sprite2 teleportInAnim;
    /**
     * Static flight state: flying while airborne, flyingStart when a load should begin in the air,
     * takingOff and landing while their animations play, and updatePlayerAnim ends both. During
     * take-off and landing the interaction search and the movement keys are off.
     */
    static boolean flying;
    static boolean flyingStart;
    static boolean takingOff;
    static boolean landing;
    boolean showingStory;
    /**
     * Start points of the current scene as {x, y, facing} rows, filled by collectSprites or
     * changeScene. drawDebug marks each with a numbered cross.
     */
    static short[][] startPoints;
    private short cameraTargetId;
    /**
     * Camera request for the next fresh load: {0, x, y} centres on a point and {1, roleId} follows
     * that role. loadMap consumes it and locks the camera.
     */
    short[] pendingCamera;
    /**
     * Position in GameData.itemIds of the scene the debug key moves to.
     */
    private short debugSceneIndex;
    static boolean disableEntry;
    /**
     * Corners of a pointer drag. The end is always in map coordinates; the start is in screen
     * coordinates when pressed in subStates 1 and 2. drawDebug outlines the rectangle between
     * them.
     */
    private int dragStartX;
    private int dragStartY;
    private int dragEndX;
    private int dragEndY;
    /**
     * Current batch of clouds. cloudRange bounds both the spawn distance past the right edge and
     * the point where a cloud counts as gone; cloudSpread bounds the scatter around the first
     * cloud.
     */
    private Sprite2[] clouds;
    private short cloudSpread;
    private short cloudRange;
    /**
     * hintBlink alternates between 0 and 1 every 11 frames, counted by hintTimer, and selects the
     * outline colour of the map-viewing label.
     */
    private int hintBlink;
    private int hintTimer;
    /**
     * Animated hint in a bottom corner of the HUD, loaded on its first HUD frame and drawn from
     * the next one. The exit into battle clears it.
     */
    private Sprite2 touchHint;
    /**
     * Static star field for drawStars: one image, position, horizontal drift and vertical speed
     * per star, all allocated together and dropped together by releaseStars.
     */
    private static Image[] stars;
    private static byte starMaxDrift = 2;
    private static byte starMaxSpeed = 1;
    private static byte[] starDx;
    private static byte[] starSpeed;
    private static short[] starX;
    private static short[] starY;
    /**
     * Static top and bottom bars. letterboxIn grows letterboxSize by letterboxStep until it
     * reaches letterboxHeight; letterboxOut shrinks it to 0 and turns letterbox off. Each finish
     * advances the script.
     */
    static boolean letterbox;
    static boolean letterboxIn;
    static boolean letterboxOut;
    static short letterboxHeight;
    static short letterboxStep;
    private short letterboxSize;

    /**
     * Creates a fresh LoadingScreen, switches to mode 1 so render draws it, and starts it.
     * loadResources and loadMap write loadingScreen.progress without a null check, and
     * loadResources nulls the screen at its end, so this must run before every load.
     */
    public final void startLoading() {
        this.loadingScreen = new LoadingScreen();
        this.mode = 1;
        this.loadingScreen.start();
    }

    /**
     * Performs a whole load for GameData.chapter and leaves the screen in mode 2, or in mode 4
     * when a new game opens a chapter view first. Progress values from 8 to 100 are written to the
     * loading screen as the steps finish.
     */
    public final void loadResources() {
        if (GameConfig.noCache) {
            ResourcePack.clearCache();
            ResourceCache.purge(0);
            ResourceUtils.cachedText = null;
            ResourceUtils.cachedPath = null;
        }
        // Dropping buffered keys keeps a key held during the load from moving the hero on the
        // first map frame.
        GameView.instance.keyBuffer = null;
        if (this.transition == null) {
            this.transition = new ScreenTransition();
        }
        GameData.loadGameSettings();
        // For a new game with a positive GameData.messageDuration, that value goes to openChapter
        // as the chapter number and is then zeroed, so the following load takes the map path. This
        // branch does not set mode 2 or subState.
        if (Main.instance.newGameStarted && GameData.messageDuration > 0) {
            this.loadingScreen.progress = 20;
            openChapter(GameData.messageDuration);
            this.loadingScreen.progress = 60;
            GameData.messageDuration = 0;
            this.loadingScreen.progress = 100;
        } else {
            try {
                // Music stops only when the name of the playing track does not end with titleText,
                // so a scene sharing the track of the previous one keeps it playing without a
                // restart.
                if (Main.music != null && Main.music.currentName != null && GameData.titleText != null
                        && !Main.music.currentName.endsWith(GameData.titleText)) {
                    Main.instance.stopMusic();
                }
                this.loadingScreen.progress = 8;
                // A new game loads all data, then picks its starting chapter: an auto event when
                // defaultAutoEvent is set, otherwise defaultRoles[0] unless keepChapter holds the
                // chapter already set.
                if (Main.instance.newGameStarted) {
                    GameData.loadAll();
                    // The save slots' play times, which an autosave (writeRecord) adds to.
                    GameData.loadRecords();
                    // keepChapter lets a caller keep a chapter that is already set. Otherwise a
                    // new game starts at the first value in defaultRoles.
                    if (!this.keepChapter) {
                        GameData.chapter = GameData.defaultRoles[0];
                    }
                    // defaultAutoEvent is a 1-based index into StoryScriptPlayer.autoEvents. It is
                    // kept in GameData.formation for loadMap and render, the entry's widths[0]
                    // becomes the chapter, and autoTriggered makes collectSprites skip hero
                    // placement once. Zeroing it stops a later new game from replaying it.
                    if (GameData.defaultAutoEvent > 0) {
                        GameData.formation = GameData.defaultAutoEvent;
                        if (StoryScriptPlayer.autoEvents == null) {
                            StoryScriptPlayer.loadAutoEvents();
                        }
                        GameData.chapter = StoryScriptPlayer.autoEvents[GameData.formation - 1].widths[0];
                        StoryScriptPlayer.autoTriggered = true;
                        GameData.defaultAutoEvent = 0;
                    } else if (GameData.defaultRoles != null && GameData.defaultRoles.length >= 3) {
                        this.pendingCamera = null;
                        for (byte b1 = 2; b1 < GameData.defaultRoles.length; b1++) {
                            this.pendingCamera = ResourceUtils.appendShort(this.pendingCamera, GameData.defaultRoles[b1]);
                        }
                    }
                    // Cleared so that the next load on this screen, such as a scene change, takes
                    // the continue path instead of the new-game path.
                    Main.instance.newGameStarted = false;
                } else if (Main.instance.speed) {
                    // When Main.instance.speed is set, the party is reloaded from
                    // Main.instance.saveSlot once and the flag is cleared.
                    GameData.reloadParty(Main.instance.saveSlot);
                    Main.instance.speed = false;
                }
                // Must run before loadMap: it sets GameData.titleText, which loadMap compares with
                // the playing track, and the scene's battle fields.
                this.resetSceneState();
                this.loadingScreen.progress = 20;
                this.loadMap();
                this.keepChapter = false;
                if (GameConfig.noCache) {
                    GameMenuPanel.clearImages();
                    ResourceCache.purge(0);
                    ResourceUtils.cachedText = null;
                    ResourceUtils.cachedPath = null;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // These run after the catch, so the screen enters mode 2 even when loading threw part
            // way; subState 0 returns to the walkable map.
            this.mode = 2;
            this.subState = 0;
        }
        /*清空startLoading事件时候创建的loadingScreen*/
        this.loadingScreen = null;
        if (GameConfig.noCache) {
            ResourcePack.clearCache();
        }
    }

    /**
     * 载入场景
     */
    private void loadMap() {
        // A fresh load tears down the previous scene and builds a new one; when suspendScene left
        // reusingScene set, only the kept layers are restored. Camera placement, quests, music and
        // the scene transition follow. All of it sits in one try, so an exception stops the load
        // where it happened and its stack trace is printed.
        try {
            // The old scene's NPCs (aiMode 2) and enemies (aiMode 3) are stopped before its
            // objects are dropped, and the hero's autoWalk is cleared as well.
            if (!this.reusingScene) {
                // 停止旧场景中精灵的移动
                for (int i1 = 0; this.spriteLayer != null && this.spriteLayer.objects != null
                        && i1 < this.spriteLayer.objects.length; i1++) {
                    if (this.spriteLayer.objects[i1] != null && this.spriteLayer.objects[i1].type == 1) {
                        if (((Actor) this.spriteLayer.objects[i1]).aiMode == 2) {
                            ((Actor) this.spriteLayer.objects[i1]).stopMoving();
                        } else if (((Actor) this.spriteLayer.objects[i1]).aiMode == 3) {
                            ((Actor) this.spriteLayer.objects[i1]).stopMoving();
                        }
                    }
                }
                if (GameData.party != null && GameData.party[0] != null) {
                    GameData.party[0].autoWalk = false;
                }
                // 清理数据
                this.clouds = null;
                // Scene.instance is nulled together with spriteLayer, so the static no longer
                // reaches the old scene.
                if (this.spriteLayer != null) {
                    this.spriteLayer.objects = null;
                    this.spriteLayer.clearSprites();
                    this.spriteLayer.clearObjects();
                    this.spriteLayer = null;
                    Scene.instance = null;
                }
                this.battle = null;
                this.dialog = null;
                this.menuView = null;
                if (this.tileLayer != null) {
                    this.tileLayer.clear();
                    this.tileLayer = null;
                }
                if (GameConfig.noCache) {
                    ResourceCache.purge(0);
                    ResourceUtils.cachedText = null;
                    ResourceUtils.cachedPath = null;
                }
                if (GameConfig.moreSleep) {
                    try {
                        System.gc();
                        Thread.sleep(200L);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                }
                // Camera state is cleared so the new scene starts unlocked at the origin until the
                // placement below runs.
                this.cameraLocked = false;
                this.cameraTarget = null;
                this.cameraX = 0;
                this.cameraY = 0;
            }
            short sceneIndex;
            // itemIndex maps the chapter to the row used by every GameData.scene* table. A
            // negative result returns with nothing loaded and with progress left short of 100.
            if ((sceneIndex = GameData.itemIndex(GameData.chapter)) < 0) {
                return;
            }
            if (!this.reusingScene) {
                // The tile map path is /map/ followed by the row's sceneTexts entry, and its
                // images come from /map/pics.
                String mapFileName = new StringBuffer().append("/map/").append(GameData.sceneTexts[sceneIndex]).toString();
                if (this.tileLayer == null) {
                    this.tileLayer = new SpriteSheet();
                } else {
                    this.tileLayer.clear();
                    if (GameConfig.moreSleep) {
                        try {
                            System.gc();
                            Thread.sleep(200L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                this.tileLayer.setPath(mapFileName);
                this.tileLayer.loadPics("/map/pics");
                // 设置地图大小
                this.loadingScreen.progress = 40;
                // Example: a 240×320 screen and a 400×200 map give offsetX 0 and offsetY (320 −
                // 200) >> 1 = 60, so the map is drawn centred vertically.
                this.mapWidth = this.tileLayer.getWidth();
                this.mapHeight = this.tileLayer.getHeight();
                this.offsetX = 0;
                if (this.mapWidth < GameView.instance.width) {
                    this.offsetX = (short) (GameView.instance.width - this.mapWidth >> 1);
                }
                this.offsetY = 0;
                if (this.mapHeight < GameView.instance.height) {
                    this.offsetY = (short) (GameView.instance.height - this.mapHeight >> 1);
                }
                // Events come from /bin/s<chapter>e.txt and are filtered by GameData.difficulty,
                // which this code uses as the story phase throughout.
                this.script = new StoryScriptPlayer();
                this.script.loadEvents(new StringBuffer().append("/bin/s").append(GameData.chapter).append("e.txt").toString(),
                        GameData.difficulty);
                this.script.loadMapEvents(GameData.chapter);
                // createSpriteList fills these again from enemyarea.txt, so they are cleared first
                // to keep areas of the old scene out.
                this.eventAreas = null;
                this.eventTargets = null;
                this.eventPhases = null;
                this.eventIndex = -1;
                this.loadingScreen.progress = 60;
                this.spriteLayer = new Scene();
                // Building data is loaded only when the row's sceneMusic entry is non-empty, and
                // that entry names the /building/ .dat file. unlockedIds and difficulty are handed
                // to the scene before it loads.
                if (!"".equals(GameData.sceneMusic[sceneIndex])) {
                    this.spriteLayer.setFlags(GameData.unlockedIds);
                    this.spriteLayer.setState(GameData.difficulty);
                    this.spriteLayer.load(new StringBuffer().append("/building/").append(GameData.sceneMusic[sceneIndex])
                            .append(".dat").toString(), "/sprite/", "/sprite/pics");
                }
                this.loadingScreen.progress = 70;
                // Objects are added in this order: hero and party (through collectSprites), role
                // NPCs and enemies, then the party again as extras, then chests.
                Actor[] sprites = this.createSpriteList();
                for (short s2 = 0; sprites != null && s2 < sprites.length; s2++) {
                    this.spriteLayer.addObject(sprites[s2]);
                }
                this.spriteLayer.setExtras(GameData.party);
                // 加载宝箱
                ItemChest[] chests = createItemList();
                for (short s2 = 0; chests != null && s2 < chests.length; s2++) {
                    this.spriteLayer.addObject(chests[s2]);
                }
            } else {
                // The reuse path rebuilds images for the kept layers and purges the resource
                // cache; actor creation, scripts and camera placement are skipped.
                this.tileLayer.restore();
                this.spriteLayer.reload();
                ResourceCache.purge(0);
                ResourceUtils.cachedText = null;
                ResourceUtils.cachedPath = null;
            }
            this.loadingScreen.progress = 90;
            // Gives every NPC outside the party and every enemy its updateTurn before the first
            // frame.
            this.updateSpriteStates();
            if (!this.reusingScene) {
                // pendingCamera takes priority over an auto event's camera, and both lock the
                // camera.
                if (this.pendingCamera != null) {
                    byte type;
                    if ((type = (byte) this.pendingCamera[0]) == 0) {
                        this.cameraFocusX = this.pendingCamera[1];
                        this.cameraFocusY = this.pendingCamera[2];
                        this.cameraMode = 0;
                    } else if (type == 1) {
                        this.cameraTargetId = this.pendingCamera[1];
                        this.cameraMode = 1;
                    }
                    this.cameraLocked = true;
                    this.pendingCamera = null;
                } else if (GameData.formation > 0) {
                    if (StoryScriptPlayer.autoEvents == null) {
                        StoryScriptPlayer.loadAutoEvents();
                    }
                    short type;
                    if ((type = StoryScriptPlayer.autoEvents[GameData.formation - 1].widths[1]) == 0) {
                        this.cameraFocusX = StoryScriptPlayer.autoEvents[GameData.formation - 1].widths[2];
                        this.cameraFocusY = StoryScriptPlayer.autoEvents[GameData.formation - 1].widths[3];
                        this.cameraMode = 0;
                    } else if (type == 1) {
                        this.cameraTargetId = StoryScriptPlayer.autoEvents[GameData.formation - 1].widths[2];
                        this.cameraMode = 1;
                    }
                    this.cameraLocked = true;
                }
                // The camera jumps straight to its target here, without easing, so the scene opens
                // already framed. Example: focus (400, 300) on a 240×320 screen gives (280, 140)
                // before clamping.
                if (this.cameraLocked) {
                    if (this.cameraMode == 0) {
                        this.cameraX = (short) (this.cameraFocusX - GameView.instance.width / 2);
                        this.cameraY = (short) (this.cameraFocusY - GameView.instance.height / 2);
                    } else if (this.cameraMode == 1) {
                        this.cameraTarget = this.findSpriteById(this.cameraTargetId);
                        if (this.cameraTarget != null) {
                            this.cameraX = (short) (this.cameraTarget.posX - GameView.instance.width / 2);
                            this.cameraY = (short) (this.cameraTarget.posY - GameView.instance.height / 2);
                        }
                    }
                } else if (GameData.party[0] != null) {
                    this.cameraX = (short) (GameData.party[0].posX - GameView.instance.width / 2);
                    this.cameraY = (short) (GameData.party[0].posY - GameView.instance.height / 2);
                }
                // Clamp to the map. The inner check catches a map narrower than the screen, whose
                // upper bound is negative: mapWidth 200 with a width of 240 gives −40, which is
                // clamped to 0.
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                } else if (this.cameraX > this.mapWidth - GameView.instance.width) {
                    this.cameraX = (short) (this.mapWidth - GameView.instance.width);
                    if (this.cameraX < 0) {
                        this.cameraX = 0;
                    }
                }
                if (this.cameraY < 0) {
                    this.cameraY = 0;
                } else if (this.cameraY > this.mapHeight - GameView.instance.height) {
                    this.cameraY = (short) (this.mapHeight - GameView.instance.height);
                    if (this.cameraY < 0) {
                        this.cameraY = 0;
                    }
                }
            }
            // The bubble layer is created only when emotion texts exist, so a scene without them
            // has none and render checks it for null.
            if (GameData.emotionTexts != null) {
                this.bubbleLayer = new SpriteLayer();
            }
            // 新场景任务集合
            startPoint = -1;
            // startPoint has just been reset to -1, so a later load uses the saved position or
            // bagCounts unless changeScene or a script chooses a new start point. Quest tasks load
            // before markers are set.
            Quest.loadTasks();
            // Quest marker images are built once and kept across scenes: the base image and two
            // tinted copies made from the same bytes.
            if (Quest.images == null) {
                Quest.images = new Image[3];
                byte[] byArray = ResourceCache.loadBytes("/av/pics/renwu01.png", 0);
                Quest.images[0] = Image.createImage(byArray, 0, byArray.length);
                byte[] byArray2 = ImageFilter.tint(byArray, new int[]{16773664}, 16762912);
                Quest.images[1] = Image.createImage(byArray2, 0, byArray2.length);
                byte[] byArray3 = ImageFilter.tint(byArray, new int[]{16773664}, 16743968);
                Quest.images[2] = Image.createImage(byArray3, 0, byArray3.length);
            }
            // refreshQuests marks NPCs that offer quests; the loop then sets the marker state for
            // every quest already in GameData.events.
            this.refreshQuests();
            for (short s1 = 0; GameData.events != null && s1 < GameData.events.length; s1++) {
                this.startSceneEvent(GameData.events[s1].id);
            }
            // 开始场景音乐
            if (Main.music != null && Main.music.currentName != null && GameData.titleText != null
                    && !Main.music.currentName.endsWith(GameData.titleText) || Main.music == null) {
                // Reached under the same track test as in loadResources plus the case of no music
                // player: && binds before ||, so a null Main.music always starts the scene's
                // track.
                Main.instance.playMusic(GameData.titleText, -1, GameConfig.volume);
            }
            // Starts the transition's exit phase with a random type.
            this.showSceneMark((byte) 0);
            if (GameConfig.moreSleep) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
            // Clearing reusingScene here means each suspendScene lets only one load reuse the
            // layers.
            this.reusingScene = false;
            this.loadingScreen.progress = 100;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds every actor of the scene except chests: the party from collectSprites, role NPCs from
     * /bin/s<chapter>r.txt and enemies from /bin/enemyarea.txt. Returns null when nothing was
     * created.
     */
    private Actor[] createSpriteList() {
        Vector vector = collectSprites(new Vector());

        // 普通事件精灵
        String string;
        // The role file lists ids under "roles". Each role's text sits between role<id>: and
        // role<id>End and holds "amount" numbered groups, group1: to group1End and so on.
        short[] roleIds = ResourceUtils.getShortArrayConfig(string = ResourceUtils.readText(new StringBuffer().append("/bin/s")
                .append(GameData.chapter).append("r.txt").toString()), "roles");
        for (byte b1 = 0; roleIds != null && b1 < roleIds.length; b1++) {
            String string2;
            if ((string2 = ResourceUtils.extractBetween(string, new StringBuffer().append("role").append(roleIds[b1]).append(":").toString(),
                    new StringBuffer().append("role").append(roleIds[b1]).append("End").toString())) != null) {
                short roleId = roleIds[b1];
                boolean matched = false;
                boolean phaseMatched = false;
                boolean load = false;
                short[] position = null;
                byte[] walk = {-1};
                byte autoPlay = 0;
                short[] range = null;
                // Groups are tried in two passes. The first takes the first group whose phase list
                // contains GameData.difficulty and whose preEvent list holds; the second, only
                // when that failed, takes the first group with no phase list whose preEvent list
                // holds. A list of exactly {0} counts as no list. In preEvent a positive id must
                // be in GameData.unlockedIds and a negative one must not: {12, -15} needs 12
                // unlocked and 15 not.
                byte amount = ResourceUtils.getConfigByte(string2, "amount");
                String group = null;
                // 先找与当前阶段相符的分组
                for (byte b3 = 0; b3 < amount; b3++) {
                    phaseMatched = true;
                    if ((group = ResourceUtils.extractBetween(string2, new StringBuffer().append("group").append(b3 + 1).append(":").toString(),
                            new StringBuffer().append("group").append(b3 + 1).append("End").toString())) != null) {
                        short[] phases;
                        if ((phases = StoryScriptPlayer.parseAreaList(group, "phase")) != null && phases.length == 1 && phases[0] == 0) {
                            phases = null;
                        }
                        if (phases == null) {
                            phaseMatched = false;
                        } else if (!ResourceUtils.containsShort(phases, GameData.difficulty)) {
                            phaseMatched = false;
                        } else {
                            int[] preEvents;
                            if ((preEvents = ResourceUtils.getIntArrayConfig(group, "preEvent")) != null && preEvents.length == 1 && preEvents[0] == 0) {
                                preEvents = null;
                            }
                            if (preEvents != null) {
                                for (int i4 = 0; i4 < preEvents.length; i4++) {
                                    if (preEvents[i4] > 0 && !ResourceUtils.containsInt(GameData.unlockedIds, preEvents[i4])) {
                                        phaseMatched = false;
                                        break;
                                    }
                                    if (preEvents[i4] < 0 && ResourceUtils.containsInt(GameData.unlockedIds, -preEvents[i4])) {
                                        phaseMatched = false;
                                        break;
                                    }
                                }
                            }
                            if (phaseMatched) {
                                break;
                            }
                        }
                    }
                }
                // 没有相符的阶段时，找不限阶段的分组
                if (!phaseMatched) {
                    for (byte b3 = 0; b3 < amount; b3++) {
                        matched = true;
                        if ((group = ResourceUtils.extractBetween(string2, new StringBuffer().append("group").append(b3 + 1).append(":").toString(),
                                new StringBuffer().append("group").append(b3 + 1).append("End").toString())) != null) {
                            short[] phases;
                            if ((phases = StoryScriptPlayer.parseAreaList(group, "phase")) != null && phases.length == 1 && phases[0] == 0) {
                                phases = null;
                            }
                            if (phases != null) {
                                matched = false;
                            } else {
                                int[] preEvents;
                                if ((preEvents = ResourceUtils.getIntArrayConfig(group, "preEvent")) != null && preEvents.length == 1 && preEvents[0] == 0) {
                                    preEvents = null;
                                }
                                if (preEvents != null) {
                                    for (int i4 = 0; i4 < preEvents.length; i4++) {
                                        if (preEvents[i4] > 0 && !ResourceUtils.containsInt(GameData.unlockedIds, preEvents[i4])) {
                                            matched = false;
                                            break;
                                        }
                                        if (preEvents[i4] < 0 && ResourceUtils.containsInt(GameData.unlockedIds, -preEvents[i4])) {
                                            matched = false;
                                            break;
                                        }
                                    }
                                }
                                if (matched) {
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    matched = true;
                }
                // Position and walk come from the chosen group, while autoPlay and range are read
                // from the whole role section.
                if (matched && group != null) {
                    load = true;
                    position = ResourceUtils.getShortArrayConfig(group, "pos");
                    byte[] walkData;
                    if ((walkData = ResourceUtils.getConfigBytes(group, "walk")) != null) {
                        walk = walkData;
                    }
                    autoPlay = ResourceUtils.getConfigByte(string2, "autoPlay");
                    range = ResourceUtils.getShortArrayConfig(string2, "range");
                }
                short roleIndex;
                String roleFile;
                // A role is created only when a group matched, it is not in the party, it is not
                // recorded as removed (removeActor adds to skillIds) and it has an avatar file.
                if (load && !ResourceUtils.containsByte(GameData.partyIds, roleId) && !ResourceUtils.containsShort(GameData.skillIds, roleId)
                        && (roleIndex = GameData.roleIndex(roleId)) >= 0 && (roleFile = GameData.roleAvatars[roleIndex]) != null) {
                    Actor roleSprite;
                    // .av avatars become animated Sprite2 sheets and other files a single image; a
                    // bare name without a slash is looked up under /role/.
                    if (roleFile.toLowerCase().endsWith(".av")) {
                        Sprite2 sprite = new Sprite2();
                        if (roleFile != null && roleFile.indexOf("/") < 0) {
                            sprite.loadSheetWithPath(new StringBuffer().append("/role/").append(roleFile).toString(), "pics", 0);
                        } else {
                            sprite.loadSheetWithPath(roleFile, "pics", 0);
                        }
                        roleSprite = new Actor(sprite);
                    } else {
                        if (roleFile != null && roleFile.indexOf("/") < 0) {
                            roleFile = new StringBuffer().append("/role/").append(roleFile).toString();
                        }
                        roleSprite = new Actor(ResourceCache.loadImage(roleFile, 0), roleFile);
                    }
                    roleSprite.roleId = roleId;
                    roleSprite.type = 1;
                    roleSprite.aiMode = 2;
                    roleSprite.name = GameData.roleNames[roleIndex];
                    // pos is {x, y, facing}, so every role group needs at least three entries
                    // there.
                    roleSprite.setPosition(position[0], position[1]);
                    roleSprite.setFacing(position[2]);
                    // walk[0] == 1 makes the NPC wander inside range; walk[1], when present,
                    // replaces the default speed of 2.
                    if (walk[0] == 1) {
                        roleSprite.autoMode = true;
                        roleSprite.restrictArea = range;
                    } else {
                        roleSprite.autoMode = false;
                    }
                    roleSprite.waiting = autoPlay == 1;
                    // A saved switch state {roleId, sequence} overrides the NPC's starting
                    // animation sequence; the first matching entry wins.
                    for (int i4 = 0; GameData.switchStates != null && i4 < GameData.switchStates.length; i4++) {
                        if (GameData.switchStates[i4] != null && GameData.switchStates[i4][0] == roleId) {
                            roleSprite.sprite.setSequence(GameData.switchStates[i4][1]);
                            break;
                        }
                    }
                    roleSprite.speed = 2;
                    if (walk.length > 1) {
                        roleSprite.speed = walk[1];
                    }
                    roleSprite.statsReady = false;
                    roleSprite.visible = true;
                    vector.addElement(roleSprite);
                }
            }
        }

        // 战斗事件精灵
        String areaText;
        // Rows for this chapter sit between scene<chapter>: and scene<chapter>End and are tab
        // separated: area type, enemy type, targets, phases, area {x, y, w, h}, wander flag, enemy
        // phases and preEvents.
        String[][] stringArray = ResourceUtils.getStringTableWithSeparator(areaText = ResourceUtils.readText("/bin/enemyarea.txt"),
                new StringBuffer().append("scene").append(GameData.chapter).append(":").toString(),
                new StringBuffer().append("scene").append(GameData.chapter).append("End").toString(), null, "\t");
        for (byte b1 = 0; stringArray != null && b1 < stringArray.length; b1++) {
            byte areaType = ResourceUtils.parseByte(stringArray[b1][0]);
            byte enemyType = ResourceUtils.parseByte(stringArray[b1][1]);
            short[] targets = ResourceUtils.splitToShorts(stringArray[b1][2], ",");
            short[] phases;
            if ((phases = ResourceUtils.splitToShorts(stringArray[b1][3], ",")) != null && phases.length == 1 && phases[0] == 0) {
                phases = null;
            }
            short[] area = ResourceUtils.splitToShorts(stringArray[b1][4], ",");
            // Rows of area type 0 are event areas only: they create no actor and go into the three
            // parallel event arrays.
            if (areaType == 0) {
                this.eventTargets = ResourceUtils.appendShortArray(this.eventTargets, targets);
                this.eventPhases = ResourceUtils.appendShortArray(this.eventPhases, phases);
                this.eventAreas = ResourceUtils.appendShortArray(this.eventAreas, area);
            } else {
                String animPath = null;
                // Enemy types 1 to 4 pick an animation sheet; any other type creates nothing for
                // the row.
                if (enemyType == 1) {
                    animPath = "/av/mae01.av";
                } else if (enemyType == 2) {
                    animPath = "/av/mae02.av";
                } else if (enemyType == 3) {
                    animPath = "/av/mae03.av";
                } else if (enemyType == 4) {
                    animPath = "/av/mae04.av";
                }
                if (animPath != null) {
                    byte wander = ResourceUtils.parseByte(stringArray[b1][5]);
                    short[] enemyPhases;
                    if ((enemyPhases = ResourceUtils.splitToShorts(stringArray[b1][6], ",")) != null && enemyPhases.length == 1
                            && enemyPhases[0] == 0) {
                        enemyPhases = null;
                    }
                    boolean bl = true;
                    // Columns 6 and 7 filter enemies with the same phase and preEvent rules as
                    // role groups.
                    if (enemyPhases != null && !ResourceUtils.containsShort(enemyPhases, GameData.difficulty)) {
                        bl = false;
                    }
                    int[] preEvents;
                    if ((preEvents = ResourceUtils.splitToInts(stringArray[b1][7], ",")) != null && preEvents.length == 1 && preEvents[0] == 0) {
                        preEvents = null;
                    }
                    if (bl && preEvents != null) {
                        for (int i2 = 0; i2 < preEvents.length; i2++) {
                            if (preEvents[i2] > 0 && !ResourceUtils.containsInt(GameData.unlockedIds, preEvents[i2])) {
                                bl = false;
                                break;
                            }
                            if (preEvents[i2] < 0 && ResourceUtils.containsInt(GameData.unlockedIds, -preEvents[i2])) {
                                bl = false;
                                break;
                            }
                        }
                    }
                    if (bl) {
                        // The id is the row's index plus one. findSpriteById matches only aiMode 1
                        // and 2, so it does not find these aiMode 3 enemies.
                        short roleId = (short) (b1 + 1);
                        // The enemy starts at the centre of its area: area {100, 40, 60, 30} gives
                        // (130, 55).
                        short[] center = {(short) (area[0] + area[2] / 2), (short) (area[1] + area[3] / 2)};
                        Sprite2 sprite = new Sprite2();
                        sprite.loadSheetWithPath(animPath, "/av/pics", 0);
                        Actor actor = new Actor(sprite);
                        actor.roleId = roleId;
                        actor.type = 1;
                        actor.aiMode = 3;
                        actor.setPosition(center[0], center[1]);
                        short[] start = {center[0], center[1]};
                        actor.setFacing((byte) (Math.abs(GameView.random.nextInt()) % 4));
                        actor.speed = 1;
                        actor.statsReady = false;
                        // The enemy is kept inside its area; column 2 becomes enemyIds, and column
                        // 3, with {0} turned into null, enemyRates.
                        actor.restrictArea = area;
                        actor.autoMode = wander == 1;
                        actor.enemyIds = targets;
                        actor.enemyRates = phases;
                        vector.addElement(actor);
                    }
                }
            }
        }
        Actor[] actorArray = null;
        if (vector.size() > 0) {
            actorArray = new Actor[vector.size()];
            vector.copyInto(actorArray);
        }
        return actorArray;
    }

    /**
     * Places the hero and appends the whole party. A pending auto event consumes autoTriggered and
     * returns without touching or adding the party.
     */
    private Vector collectSprites(Vector vector) {
        if (StoryScriptPlayer.autoTriggered) {
            StoryScriptPlayer.autoTriggered = false;
            return vector;
        }
        // On a reuse load the hero keeps its current position.
        if (!this.reusingScene) {
            // 主人公位置：存档位置优先，其次场景起始点
            LevelData savePoint;
            // A saved snapshot for the hero wins only right after a save was loaded;
            // GameData.loaded is cleared so later scene changes do not reuse it.
            if ((savePoint = GameData.findSnapshot(GameData.party[0].roleId)) != null && GameData.loaded) {
                GameData.party[0].setPosition(savePoint.posX, savePoint.posY);
                GameData.party[0].setFacing(savePoint.facing);
                GameData.loaded = false;
            } else {
                // A positive startPoint copies row startPoint − 1 of the scene's start points into
                // bagCounts: startPoint 2 takes the second row.
                if (startPoint > 0) {
                    GameData.loadSceneChange();
                    short index;
                    if (GameData.scenePaths != null && (index = GameData.indexOfScene((int) GameData.chapter)) >= 0) {
                        GameData.bagCounts = (startPoints = GameData.scenePaths[index])[startPoint - 1];
                    }
                }
                // bagCounts is {x, y, facing}, set by changeScene or by the branch above.
                if (GameData.bagCounts != null) {
                    GameData.party[0].setPosition(GameData.bagCounts[0], GameData.bagCounts[1]);
                    GameData.party[0].setFacing(GameData.bagCounts[2]);
                } else {
                    short index;
                    if ((index = GameData.indexOfScene((int) GameData.defaultRoles[0])) >= 0) {
                        short[][] points;
                        // Without an explicit start index the first point is used. defaultRoles[1] is a
                        // 1-based point index.
                        short[] point = (points = GameData.scenePaths[index])[0];
                        if (GameData.defaultRoles != null && GameData.defaultRoles.length >= 2) {
                            point = points[GameData.defaultRoles[1] - 1];
                        }
                        GameData.party[0].setPosition(point[0], point[1]);
                        GameData.party[0].setFacing(point[2]);
                    }
                }
            }
        }
        // On the ground setCameraOffset reloads the hero's sheet and sets position and facing. In
        // the air, or when a flight start is pending, startFlying is used instead, with flipped
        // set first for a flight start.
        if (!flying && !flyingStart) {
            setCameraOffset(GameData.party[0].posX, GameData.party[0].posY, GameData.party[0].facing);
        } else {
            if (flyingStart) {
                GameData.party[0].flipped = true;
            }
            GameData.party[0].startFlying(GameData.party[0].posX, GameData.party[0].posY, GameData.party[0].facing);
        }
        // Every party member is added, but only the aiMode 1 member stays visible.
        for (byte b1 = 0; b1 < GameData.party.length; b1++) {
            vector.addElement(GameData.party[b1]);
            if (GameData.party[b1].aiMode != 1) {
                GameData.party[b1].visible = false;
            }
        }
        return vector;
    }

    /**
     * 初始化宝箱精灵
     */
    private static ItemChest[] createItemList() {
        // Loads the chest tables, builds an ItemChest for each row of this chapter that passes the
        // phase and preEvent checks, then clears the tables; returns null when no row qualifies.
        ItemChest[] chestArray = null;
        ItemChest.loadBoxData();
        if (ItemChest.boxIds == null) {
            return null;
        }
        Vector vector = new Vector();
        // The tables are parallel by row: boxIds holds the scene, boxGoldItems the phases,
        // boxOtherItems the preEvents and boxItemIds the chest id.
        for (short itemIndex = 0; itemIndex < ItemChest.boxIds.length; itemIndex++) {
            if (ItemChest.boxIds[itemIndex] == GameData.chapter) {
                // 根据阶段和前置事件判断是否放置宝箱
                int[] phases = null;
                if (ItemChest.boxGoldItems != null) {
                    phases = ItemChest.boxGoldItems[itemIndex];
                }
                // A list of exactly {0} means no restriction, as in the role and enemy filters.
                if (phases != null && phases.length == 1 && phases[0] == 0) {
                    phases = null;
                }
                boolean bl = true;
                if (phases != null && !ResourceUtils.containsInt(phases, GameData.difficulty)) {
                    bl = false;
                }
                int[] preEvents = null;
                if (ItemChest.boxOtherItems != null) {
                    preEvents = ItemChest.boxOtherItems[itemIndex];
                }
                if (preEvents != null && preEvents.length == 1 && preEvents[0] == 0) {
                    preEvents = null;
                }
                if (bl && preEvents != null) {
                    for (int i2 = 0; i2 < preEvents.length; i2++) {
                        if (preEvents[i2] > 0 && !ResourceUtils.containsInt(GameData.unlockedIds, preEvents[i2])) {
                            bl = false;
                            break;
                        }
                        if (preEvents[i2] < 0 && ResourceUtils.containsInt(GameData.unlockedIds, -preEvents[i2])) {
                            bl = false;
                            break;
                        }
                    }
                }
                if (bl) {
                    short chestId = ItemChest.boxItemIds[itemIndex];
                    vector.addElement(new ItemChest(chestId));
                }
            }
        }
        if (vector.size() > 0) {
            chestArray = new ItemChest[vector.size()];
            vector.copyInto(chestArray);
        }
        // The tables are cleared after use, so they exist only during this call; when boxIds is
        // null the early return skips this step.
        ItemChest.clearBoxData();
        return chestArray;
    }

    /**
     * 根据场景章节，读取场景信息
     */
    private void resetSceneState() {
        // Reads the per-scene settings for GameData.chapter ahead of loadMap: background colour,
        // scene type, battle map and decorations, and music title. An exception is printed and
        // leaves the fields as far as they were set.
        try {
            // Reset first, so an unknown chapter leaves no colour, battle data or music title from
            // the previous scene.
            this.backgroundColor = 0;
            this.battleMap = null;
            this.decorPaths = null;
            this.enemyPositions = null;
            GameData.titleText = null;
            short sceneIndex;
            if ((sceneIndex = GameData.itemIndex(GameData.chapter)) < 0) {
                return;
            }
            this.backgroundColor = GameData.sceneTargets[sceneIndex];
            if (GameData.sceneFlags != null) {
                this.sceneType = GameData.sceneFlags[sceneIndex];
            }
            // sceneFlags2 holds a 1-based row of battleMaps, 0 meaning no battle data: a value of
            // 3 reads battleMaps[2].
            if (GameData.battleMaps != null && GameData.sceneFlags2 != null && GameData.sceneFlags2[sceneIndex] > 0) {
                int battleIndex = GameData.sceneFlags2[sceneIndex] - 1;
                // 地图数据
                this.battleMap = ResourceUtils.splitString(GameData.battleMaps[battleIndex][1], ",")[0];
                // 敌人数据
                String[] enemys;
                // Column 2 is "-1" or "0" for none, or entries split by | with each one
                // "path,x,y". Example: "a,10,20|b,30,40" gives decorPaths {a, b} and positions
                // {10, 20} and {30, 40}.
                if (!GameData.battleMaps[battleIndex][2].equals("-1") && !GameData.battleMaps[battleIndex][2].equals("0")
                        && (enemys = ResourceUtils.splitString(GameData.battleMaps[battleIndex][2], "|")) != null) {
                    this.decorPaths = new String[enemys.length];
                    this.enemyPositions = new short[enemys.length][];
                    for (int i2 = 0; i2 < enemys.length; i2++) {
                        String[] enemy = ResourceUtils.splitString(enemys[i2], ",");
                        this.decorPaths[i2] = enemy[0];
                        this.enemyPositions[i2] = new short[]{ResourceUtils.parseShort(enemy[1]), ResourceUtils.parseShort(enemy[2])};
                    }
                }
            }
            // 音乐
            if (GameData.musicTracks != null && GameData.sceneFlags3 != null) {
                // sceneFlags3 holds a 1-based index into musicTracks.
                GameData.titleText = GameData.musicTracks[GameData.sceneFlags3[sceneIndex] - 1];
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns to the map after a battle or a sub-screen. Under fullReload the scene was dropped by
     * suspendScene, so a full startLoading follows and loadMap restores the layers; otherwise the
     * scene is still in memory and only music and subState 0 are restored. The closing 400 ms
     * sleep runs on both paths.
     */
    public final void finishLoading() {
        if (GameConfig.noCache) {
            GameMenuPanel.clearImages();
            ResourceCache.purge(0);
            ResourceUtils.cachedText = null;
            ResourceUtils.cachedPath = null;
        }
        if (GameConfig.moreSleep) {
            try {
                System.gc();
                Thread.sleep(200L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
        if (GameConfig.fullReload) {
            this.startLoading();
        } else {
            if (Main.music != null && Main.music.currentName != null && GameData.titleText != null
                    && !Main.music.currentName.endsWith(GameData.titleText) || Main.music == null) {
                Main.instance.playMusic(GameData.titleText, -1, GameConfig.volume);
            }
            this.subState = 0;
        }
        try {
            Thread.sleep(400L);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
    }

    public final void render(Graphics graphics) {
        // Each call is one frame. In mode 2 the update half runs first: interaction search,
        // triggers, quests, actor movement, key movement, camera easing, script update, battle
        // exit and shake. The frame is then drawn for the current mode, and dead emotion bubbles
        // are removed last. An exception in the drawing part is printed and the bubble cleanup
        // still runs.
        try {
            if (this.mode == 2) {
                // World updates run only on the walkable map; sub-views freeze it, though
                // script.updateEvent below runs for every subState.
                if (this.subState == 0) {
                    // Nothing in the world moves while a transition plays.
                    if (this.transition == null || !this.transition.isRunning()) {
                        if (this.script != null && !this.script.running && !this.exiting) {
                            // 查找主人公附近可交互的NPC或宝箱
                            if ((this.script == null || !this.script.paused) && !landing && !takingOff && GameData.party[0] != null) {
                                // Recomputed every frame: the first matching NPC or unopened chest
                                // sets the near flags that the key-8 branch of onKey acts on.
                                this.nearbyActor = null;
                                this.nearbyChest = null;
                                short[] bounds = GameData.party[0].getFrameBounds(1);
                                for (short s1 = 0; bounds != null && this.spriteLayer.objects != null
                                        && s1 < this.spriteLayer.objects.length; s1++) {
                                    if (this.spriteLayer.objects[s1] == null || GameData.isHero(this.spriteLayer.objects[s1])) {
                                        continue;
                                    }
                                    short[] other = this.spriteLayer.objects[s1].getFrameBounds(1);
                                    if (this.spriteLayer.objects[s1].type == 1) {
                                        // Only aiMode 2 NPCs can be talked to.
                                        if (((Actor) this.spriteLayer.objects[s1]).aiMode != 2 || other == null) {
                                            continue;
                                        }
                                        // 按NPC朝向扩大检测范围
                                        if (this.spriteLayer.objects[s1].facing == 1 || this.spriteLayer.objects[s1].facing == 5) {
                                            // The NPC's box is pushed 12 pixels on the side it
                                            // faces, so the hero can talk from in front of it.
                                            // Facings 4 to 7 are the idle forms of 0 to 3 (see
                                            // updatePlayerAnim); going by the movement keys, 1 is
                                            // up, 0 down, 2 left and 3 right.
                                            other[1] -= 12;
                                        } else if (this.spriteLayer.objects[s1].facing == 0 || this.spriteLayer.objects[s1].facing == 4) {
                                            other[3] += 12;
                                        } else if (this.spriteLayer.objects[s1].facing == 2 || this.spriteLayer.objects[s1].facing == 6) {
                                            other[0] -= 12;
                                        } else if (this.spriteLayer.objects[s1].facing == 3 || this.spriteLayer.objects[s1].facing == 7) {
                                            other[2] += 12;
                                        }
                                        if (!ResourceUtils.rectsIntersect(bounds[0], bounds[1], bounds[2], bounds[3], other[0], other[1],
                                                other[2], other[3])) {
                                            continue;
                                        }
                                        // The search stops at the first hit, so when NPC boxes
                                        // overlap the earlier object in the array wins.
                                        this.nearbyActor = (Actor) this.spriteLayer.objects[s1];
                                        break;
                                    } else {
                                        // Type 12 objects are chests.
                                        if (this.spriteLayer.objects[s1].type != 12 || other == null) {
                                            continue;
                                        }
                                        // The chest box moves out by the hero's speed and its [2]
                                        // and [3] entries grow by twice that speed. A chest whose
                                        // openState is not 0 is ignored.
                                        other[0] -= GameData.party[0].speed;
                                        other[1] -= GameData.party[0].speed;
                                        other[2] += 2 * GameData.party[0].speed;
                                        other[3] += 2 * GameData.party[0].speed;
                                        if (!ResourceUtils.rectsIntersect(bounds[0], bounds[1], bounds[2], bounds[3], other[0], other[1],
                                                other[2], other[3]) || ((ItemChest) this.spriteLayer.objects[s1]).openState != 0) {
                                            continue;
                                        }
                                        this.nearbyChest = (ItemChest) this.spriteLayer.objects[s1];
                                        break;
                                    }
                                }
                                // Party members are never offered as talk targets.
                                boolean inParty = false;
                                for (byte b1 = 0; GameData.party != null && b1 < GameData.party.length; b1++) {
                                    if (this.nearbyActor == GameData.party[b1]) {
                                        inParty = true;
                                    }
                                }
                                if (inParty) {
                                    this.nearbyActor = null;
                                }
                                if (this.nearbyActor != null) {
                                    this.nearActor = true;
                                } else {
                                    this.nearActor = false;
                                }
                                if (this.nearbyChest != null) {
                                    this.nearChest = true;
                                } else {
                                    this.nearChest = false;
                                }
                            }
                            // An auto event recorded in formation loads its map events on the
                            // first live frame and is then cleared, so it runs once.
                            if (GameData.formation > 0) {
                                this.script.loadMapEvents(GameData.formation);
                                GameData.formation = 0;
                            }
                            // 事件触发：进入区域、触碰区域、交互
                            this.script.onTouchArea(GameData.party[0].getFrameBounds(1));
                            // script.hasTrigger and triggeredEvent, which the key-8 branch of
                            // onKey starts, live in the script player; these calls pass it the
                            // hero's box each frame, each with its own result of
                            // getFrameBounds(1).
                            this.script.findTriggeredEvent(GameData.party[0].getFrameBounds(1));
                            this.script.checkEventTrigger(GameData.party[0].getFrameBounds(1));
                            // 任务事件
                            if (GameView.instance.frameCounter % 10 == 0) {
                                // Every tenth frame, accepted quests (state 1) whose requirements
                                // are met are finished. Types 3, 4 and 5 go through Quest.submit,
                                // and the scan stops at the first of them; other types are
                                // completed, and one notice is shown for all completed ones.
                                if (Quest.enabled && GameData.events != null) {
                                    boolean completed = false;
                                    for (short s1 = 0; s1 < GameData.events.length; s1++) {
                                        if (GameData.events[s1].state == 1 && GameData.events[s1].meetsRequirements()) {
                                            if (GameData.events[s1].type == 3 || GameData.events[s1].type == 4 || GameData.events[s1].type == 5) {
                                                Quest.submit(GameData.events[s1].id);
                                                break;
                                            }
                                            Quest.complete(GameData.events[s1].id);
                                            completed = true;
                                        }
                                    }
                                    if (completed) {
                                        GameView.instance.showDialog("\u6709\u4efb\u52a1\u5b8c\u6210\uff01", (byte) 0, 0);
                                    }
                                }
                                // Runs every tenth frame even without enabled quests, so the quest
                                // markers follow changes in unlocked events.
                                this.refreshQuests();
                            }
                        }
                        // 移动精灵
                        if (this.spriteLayer != null) {
                            // With frame skipping allowed, actors update on every second frame;
                            // the drawing part below sets frameInterval again for each subState.
                            if (GameConfig.allowFrameSkip) {
                                GameView.instance.frameInterval = 2;
                            }
                            for (short s1 = 0; this.spriteLayer.objects != null && s1 < this.spriteLayer.objects.length; s1++) {
                                if (this.spriteLayer.objects[s1] != null && this.spriteLayer.objects[s1].type == 1) {
                                    // At most one of walk, run or idle stepping applies to an
                                    // actor per frame, checked in that order.
                                    if (((Actor) this.spriteLayer.objects[s1]).autoWalk) {
                                        ((Actor) this.spriteLayer.objects[s1]).stepWalk();
                                    } else if (((Actor) this.spriteLayer.objects[s1]).backingUp) {
                                        ((Actor) this.spriteLayer.objects[s1]).stepRun();
                                    } else if (((Actor) this.spriteLayer.objects[s1]).animating) {
                                        ((Actor) this.spriteLayer.objects[s1]).stepIdle();
                                    }
                                    byte aiMode;
                                    // NPCs update their position, except the hero. Enemies chase
                                    // only while no script pauses play, and an enemy whose status
                                    // is STATE_GONE is replaced by null in the array.
                                    if ((aiMode = ((Actor) this.spriteLayer.objects[s1]).aiMode) == 2) {
                                        if (!GameData.isHero(this.spriteLayer.objects[s1])) {
                                            ((Actor) this.spriteLayer.objects[s1]).updatePosition();
                                        }
                                    } else if (aiMode == 3 && this.script != null && !this.script.paused) {
                                        if (((Actor) this.spriteLayer.objects[s1]).status == Actor.STATE_GONE) {
                                            this.spriteLayer.objects[s1] = null;
                                        } else {
                                            ((Actor) this.spriteLayer.objects[s1]).updateChase();
                                        }
                                    }
                                    // Idle animation only steps when the turbo tick, the event
                                    // interval and the actor's blink and waiting flags all agree.
                                    // idleRepeat[0] == 1 loops the animation; otherwise it plays
                                    // once and repeats while idleRepeat[1] counts down above 1.
                                    if (GameView.instance.frameCounter % GameView.instance.frameInterval == 0 && (Actor) this.spriteLayer.objects[s1] != null
                                            && ((Actor) this.spriteLayer.objects[s1]).blinkOn == 1 && ((Actor) this.spriteLayer.objects[s1]).waiting
                                            && GameView.instance.frameCounter % GameData.eventInterval == 0) {
                                        if (((Actor) this.spriteLayer.objects[s1]).idleRepeat[0] == 1) {
                                            ((Actor) this.spriteLayer.objects[s1]).nextFrame(true);
                                        } else if (((Actor) this.spriteLayer.objects[s1]).sprite.getFrame()
                                                < ((Actor) this.spriteLayer.objects[s1]).sprite.getFrameCountFor(
                                                ((Actor) this.spriteLayer.objects[s1]).sprite.getSequence()) - 1) {
                                            ((Actor) this.spriteLayer.objects[s1]).sprite.nextFrame(false);
                                        } else if (((Actor) this.spriteLayer.objects[s1]).idleRepeat[1] > 1) {
                                            ((Actor) this.spriteLayer.objects[s1]).idleRepeat[1]--;
                                            ((Actor) this.spriteLayer.objects[s1]).sprite.setFrame(0);
                                        }
                                    }
                                }
                            }
                            // Overlay actors only take walk and run steps; they get no AI update.
                            for (short s1 = 0; this.spriteLayer.overlays != null && s1 < this.spriteLayer.overlays.length; s1++) {
                                if (this.spriteLayer.overlays[s1] != null && this.spriteLayer.overlays[s1].type == 1) {
                                    if (((Actor) this.spriteLayer.overlays[s1]).autoWalk) {
                                        ((Actor) this.spriteLayer.overlays[s1]).stepWalk();
                                    } else if (((Actor) this.spriteLayer.overlays[s1]).backingUp) {
                                        ((Actor) this.spriteLayer.overlays[s1]).stepRun();
                                    }
                                }
                            }
                            // spriteLayer.update runs on frames matching frameInterval, so with
                            // frame skipping it runs every second frame.
                            if (GameView.instance.frameCounter % GameView.instance.frameInterval == 0) {
                                this.spriteLayer.update();
                            }
                        }
                        // Input is ignored while exiting to battle, while busy and during a
                        // transition.
                        if (!this.exiting && !this.busy && (this.transition == null || !this.transition.isRunning())) {
                            // Map viewing: direction keys pan the camera by cameraSpeed along each
                            // axis where the map is at least a screen wide or high. A step can
                            // cross an edge by less than cameraSpeed; the next frame's else branch
                            // puts the camera back on the edge. The party keeps its idle
                            // animation.
                            if (GameConfig.mapViewing) {
                                // 查看地图时用方向键移动镜头
                                if (this.tileLayer.getWidth() >= GameView.instance.width) {
                                    if (this.cameraX > 0) {
                                        if (ResourceUtils.containsInt(GameView.instance.keyBuffer, 2)) {
                                            this.cameraX -= GameConfig.cameraSpeed;
                                        }
                                    } else {
                                        this.cameraX = 0;
                                    }
                                }
                                if (this.tileLayer.getWidth() >= GameView.instance.width) {
                                    if (this.cameraX < this.tileLayer.getWidth() - GameView.instance.width) {
                                        if (ResourceUtils.containsInt(GameView.instance.keyBuffer, 5)) {
                                            this.cameraX += GameConfig.cameraSpeed;
                                        }
                                    } else {
                                        this.cameraX = (short) (this.tileLayer.getWidth() - GameView.instance.width);
                                    }
                                }
                                if (this.tileLayer.getHeight() >= GameView.instance.height) {
                                    if (this.cameraY > 0) {
                                        if (ResourceUtils.containsInt(GameView.instance.keyBuffer, 1)) {
                                            this.cameraY -= GameConfig.cameraSpeed;
                                        }
                                    } else {
                                        this.cameraY = 0;
                                    }
                                }
                                if (this.tileLayer.getHeight() >= GameView.instance.height) {
                                    if (this.cameraY < this.tileLayer.getHeight() - GameView.instance.height) {
                                        if (ResourceUtils.containsInt(GameView.instance.keyBuffer, 6)) {
                                            this.cameraY += GameConfig.cameraSpeed;
                                        }
                                    } else {
                                        this.cameraY = (short) (this.tileLayer.getHeight() - GameView.instance.height);
                                    }
                                }
                                updatePlayerAnim();
                            } else if (this.mode == 2 && this.subState == 0) {
                                // The hero cannot move while a script pauses play, while it walks
                                // or backs up by script, while the camera is locked or easing,
                                // during take-off or landing, or while GameView shows text.
                                boolean canMove = true;
                                if (this.script != null && this.script.paused
                                        || GameData.party != null && GameData.party.length > 0 && (GameData.party[0].autoWalk || GameData.party[0].backingUp)
                                        || this.cameraLocked || !this.cameraSettled || takingOff || landing || GameView.instance.textVisible) {
                                    canMove = false;
                                }
                                // Only one key acts per frame, checked as left, right, up, down;
                                // each sets the facing and takes one step.
                                if (ResourceUtils.containsInt(GameView.instance.keyBuffer, 2) && canMove) {
                                    GameData.party[0].setFacing(2);
                                    GameData.party[0].moveOneStep();
                                } else if (ResourceUtils.containsInt(GameView.instance.keyBuffer, 5) && canMove) {
                                    GameData.party[0].setFacing(3);
                                    GameData.party[0].moveOneStep();
                                } else if (ResourceUtils.containsInt(GameView.instance.keyBuffer, 1) && canMove) {
                                    GameData.party[0].setFacing(1);
                                    GameData.party[0].moveOneStep();
                                } else if (ResourceUtils.containsInt(GameView.instance.keyBuffer, 6) && canMove) {
                                    GameData.party[0].setFacing(0);
                                    GameData.party[0].moveOneStep();
                                } else {
                                    // With no key acting and no scripted motion, the party plays
                                    // its idle animation.
                                    boolean idle = true;
                                    if (GameData.party != null && GameData.party.length > 0 && (GameData.party[0].autoWalk || GameData.party[0].backingUp)) {
                                        idle = false;
                                    }
                                    if (idle) {
                                        updatePlayerAnim();
                                    }
                                }
                            }
                        }
                    }
                    // 镜头跟随
                    if (!GameConfig.mapViewing) {
                        // Camera follow: the target is the locked point, the followed sprite or
                        // the hero, minus half the screen, clamped to the map; the camera then
                        // steps toward it.
                        short targetX = 0;
                        short targetY = 0;
                        // cameraSpeed is set from the hero only here, so map-view panning moves at
                        // the hero's speed from the last follow frame.
                        GameConfig.cameraSpeed = GameData.party[0].speed;
                        if (this.cameraLocked) {
                            if (this.cameraMode == 0) {
                                targetX = (short) (this.cameraFocusX - GameView.instance.width / 2);
                                targetY = (short) (this.cameraFocusY - GameView.instance.height / 2);
                            } else if (this.cameraMode == 1) {
                                if (this.cameraTarget != null) {
                                    targetX = (short) (this.cameraTarget.posX - GameView.instance.width / 2);
                                    targetY = (short) (this.cameraTarget.posY - GameView.instance.height / 2);
                                } else {
                                    // A follow target that could not be found keeps the camera
                                    // where it is.
                                    targetX = this.cameraX;
                                    targetY = this.cameraY;
                                }
                            }
                        } else {
                            targetX = (short) (GameData.party[0].posX - GameView.instance.width / 2);
                            targetY = (short) (GameData.party[0].posY - GameView.instance.height / 2);
                        }
                        // The assignment inside each condition clamps to the far edge, and the
                        // test on its result catches a map smaller than the screen, as in loadMap.
                        if (targetX < 0) {
                            targetX = 0;
                        } else if (targetX > this.mapWidth - GameView.instance.width
                                && (targetX = (short) (this.mapWidth - GameView.instance.width)) < 0) {
                            targetX = 0;
                        }
                        if (targetY < 0) {
                            targetY = 0;
                        } else if (targetY > this.mapHeight - GameView.instance.height
                                && (targetY = (short) (this.mapHeight - GameView.instance.height)) < 0) {
                            targetY = 0;
                        }
                        boolean cameraXDone = false;
                        boolean cameraYDone = false;
                        // Stepping stops at the target: from cameraX 100 toward 107 at speed 5 the
                        // camera goes 100, 105, 107. An axis counts as done when it is at the
                        // target or at the map edge in that direction.
                        if (this.cameraX < targetX && this.cameraX < this.mapWidth - GameView.instance.width) {
                            this.cameraX += GameConfig.cameraSpeed;
                            if (this.cameraX > targetX) {
                                this.cameraX = targetX;
                            }
                        } else if (this.cameraX > targetX && this.cameraX > 0) {
                            this.cameraX -= GameConfig.cameraSpeed;
                            if (this.cameraX < targetX) {
                                this.cameraX = targetX;
                            }
                        } else {
                            cameraXDone = true;
                        }
                        if (this.cameraY < targetY && this.cameraY < this.mapHeight - GameView.instance.height) {
                            this.cameraY += GameConfig.cameraSpeed;
                            if (this.cameraY > targetY) {
                                this.cameraY = targetY;
                            }
                        } else if (this.cameraY > targetY && this.cameraY > 0) {
                            this.cameraY -= GameConfig.cameraSpeed;
                            if (this.cameraY < targetY) {
                                this.cameraY = targetY;
                            }
                        } else {
                            cameraYDone = true;
                        }
                        // Settling fires once each time the camera was marked unsettled. Outside a
                        // teleport it advances the script, so a scripted camera move ends here.
                        if (cameraXDone && cameraYDone && !this.cameraSettled) {
                            this.cameraSettled = true;
                            // During a teleport the settled camera either starts the arrival
                            // animation or places the role directly. pendingPlacement [0..3] and
                            // [5] feed moveRole, so the array needs at least 6 entries here,
                            // while the vanish path below uses exactly 5.
                            if (this.teleporting) {
                                if (this.teleportReady) {
                                    if (this.teleportInAnim != null) {
                                        this.teleportIn = true;
                                    } else if (this.pendingPlacement != null) {
                                        this.script.moveRole(this.pendingPlacement[0], this.pendingPlacement[1], this.pendingPlacement[2],
                                                this.pendingPlacement[3], this.pendingPlacement[5]);
                                        this.pendingPlacement = null;
                                    }
                                }
                            } else {
                                this.script.advanceScript(0);
                            }
                        }
                    }
                    // The layers get the visible window cut to the map size, so a map smaller than
                    // the screen is never asked for area outside it.
                    short viewWidth = GameView.instance.width <= this.mapWidth ? GameView.instance.width : this.mapWidth;
                    short viewHeight = GameView.instance.height <= this.mapHeight ? GameView.instance.height : this.mapHeight;
                    if (this.tileLayer != null) {
                        this.tileLayer.setBounds(this.cameraX, this.cameraY, viewWidth, viewHeight);
                    }
                    if (this.spriteLayer != null) {
                        this.spriteLayer.setBounds(this.cameraX, this.cameraY, viewWidth, viewHeight);
                    }
                    if (this.bubbleLayer != null) {
                        this.bubbleLayer.setOffset(this.cameraX, this.cameraY, GameView.instance.width, GameView.instance.height);
                    }
                }
                // Runs on every mode-2 frame, sub-views included.
                if (this.script != null) {
                    this.script.updateEvent();
                }
                // 退出场景进入战斗
                if (this.exiting) {
                    // The exit to battle takes one of two forms. With no fixed enemies and no
                    // fullReload, /sys/yudi.av plays at the hero until its last frame; otherwise
                    // the screen blinks, and a blinkCount of 5 gives five frames of toggling.
                    boolean done = false;
                    GameView.instance.keyBuffer = null;
                    if (!GameConfig.fullReload && this.destination == null) {
                        if (this.exitAnim == null) {
                            this.exitAnim = new Sprite2();
                            this.exitAnim.loadSheetWithPath("/sys/yudi.av", "/sys/pics", 0);
                            // The animation is positioned in map coordinates; the drawing part
                            // translates by the camera before it draws.
                            this.exitAnim.setPosition(GameData.party[0].posX, GameData.party[0].posY);
                        } else {
                            this.exitAnim.nextFrame(true);
                            if (this.exitAnim.getFrame() == this.exitAnim.getFrameCount() - 1) {
                                done = true;
                            }
                        }
                    } else {
                        this.blinkOn = !this.blinkOn;
                        this.blinkCount--;
                        if (this.blinkCount <= 0) {
                            done = true;
                        }
                    }
                    // On finish the scene is suspended, music stops and a TransitionView is set up
                    // with destination as its enemies and the active battlers as allies; subState
                    // 2 hands drawing and keys to it.
                    if (done) {
                        this.exiting = false;
                        this.blinkOn = false;
                        this.exitAnim = null;
                        this.touchHint = null;
                        this.battle = null;
                        this.suspendScene();
                        Main.instance.stopMusic();
                        if (GameConfig.moreSleep) {
                            try {
                                System.gc();
                                Thread.sleep(200L);
                            } catch (InterruptedException interruptedException) {
                                interruptedException.printStackTrace();
                            }
                        }
                        this.battle = new TransitionView();
                        this.battle.battleEnemyIds = this.destination;
                        this.battle.allies = GameData.activeBattlers();
                        // A scripted battle with fixed enemies cannot be fled.
                        if (this.destination != null) {
                            this.battle.cannotFlee = true;
                        }
                        this.subState = 2;
                        this.battle.startLoading();
                        this.busy = false;
                    }
                }
                if (this.shaking) {
                    // Every fourth frame the paint offset jumps to 4 pixels, which produces the
                    // shake.
                    if (GameView.instance.frameCounter % 4 == 0) {
                        this.shakeOffset = 4;
                    } else {
                        this.shakeOffset = 0;
                    }
                } else {
                    this.shakeOffset = 0;
                }
            }
            try {
                if (this.mode == 1) {
                    if (this.loadingScreen != null) {
                        this.loadingScreen.draw(graphics);
                    }
                } else if (this.mode == 2) {
                    // Outside a battle, frame skipping draws only every second frame; a battle is
                    // drawn on every frame.
                    if (GameConfig.allowFrameSkip && this.subState != 2) {
                        GameView.instance.frameInterval = 2;
                    } else {
                        GameView.instance.frameInterval = 1;
                    }
                    if (GameView.instance.frameCounter % GameView.instance.frameInterval == 0) {
                        graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
                        graphics.setColor(this.backgroundColor);
                        graphics.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
                        // The map is drawn for subState 0, and for subState 1 when a menuView
                        // exists, GameMenuPanel.mode is 1 and fullReload is off; the menu is
                        // painted over it afterwards. Every other subState draws only its
                        // full-screen view on the background colour.
                        if (this.subState != 0 && (this.subState != 1 || this.menuView == null || GameMenuPanel.mode != 1
                                || GameConfig.fullReload)) {
                            if (this.subState == 2) {
                                if (this.battle != null) {
                                    this.battle.runBattleFrame(graphics);
                                }
                            } else if (this.subState == 6) {
                                if (this.shopScreen != null) {
                                    this.shopScreen.paint(graphics);
                                }
                            } else if (this.subState == 7) {
                                if (this.giftPanel != null) {
                                    this.giftPanel.paint(graphics);
                                }
                            } else if (this.subState == 3) {
                                if (this.tradeScreen != null) {
                                    this.tradeScreen.paint(graphics);
                                }
                            } else if (this.subState == 4 && this.gemScreen != null) {
                                this.gemScreen.paint(graphics);
                            }
                        } else {
                            // A map smaller than the screen is clipped to its own size at the
                            // centring offset.
                            boolean clipped = false;
                            if (this.tileLayer != null) {
                                short clipW = GameView.instance.width;
                                short clipH = GameView.instance.height;
                                if (this.tileLayer.getWidth() < GameView.instance.width) {
                                    clipW = this.tileLayer.getWidth();
                                    clipped = true;
                                }
                                if (this.tileLayer.getHeight() < GameView.instance.height) {
                                    clipH = this.tileLayer.getHeight();
                                    clipped = true;
                                }
                                if (clipped) {
                                    graphics.setClip(this.offsetX, this.offsetY, clipW, clipH);
                                }
                            }
                            // Order of translations matters. The offset is applied for the layers,
                            // which paint through their own camera bounds; −camera then moves the
                            // origin to map coordinates for markers, effects and clouds. Each
                            // translate has a reverse, and after the −offset translate further
                            // down the origin is back at the screen corner.
                            graphics.translate(this.offsetX, this.offsetY);
                            if (this.tileLayer != null) {
                                this.tileLayer.paintBack(graphics, 0, this.shakeOffset);
                            }
                            if (this.spriteLayer != null) {
                                this.spriteLayer.paintSprites(graphics, 0, this.shakeOffset);
                            }
                            if (this.tileLayer != null) {
                                this.tileLayer.paintFront(graphics, 0, this.shakeOffset);
                            }
                            if (this.spriteLayer != null) {
                                this.spriteLayer.paintOverlays(graphics, 0, this.shakeOffset);
                            }
                            graphics.translate(-this.cameraX, -this.cameraY);
                            // 说话者标记，已有表情气泡时不画
                            if (this.emotionAnim != null && this.dialog != null) {
                                // Bubble sprites are cast to EmotionBubble here, so bubbleLayer
                                // must hold only that type.
                                short speakerId = this.dialog.speakerId;
                                boolean hasBubble = false;
                                if (this.bubbleLayer != null) {
                                    for (int i3 = 0; this.bubbleLayer.sprites != null && i3 < this.bubbleLayer.sprites.length; i3++) {
                                        if (((EmotionBubble) this.bubbleLayer.sprites[i3]).target.roleId == speakerId) {
                                            hasBubble = true;
                                            break;
                                        }
                                    }
                                }
                                if (!hasBubble) {
                                    this.emotionAnim.draw(graphics);
                                    if (GameView.instance.frameCounter % 2 == 0) {
                                        this.emotionAnim.nextFrame(true);
                                    }
                                }
                            }
                            // The bubble layer is painted with the camera translation undone,
                            // because setOffset already gave it the camera position.
                            graphics.translate(this.cameraX, this.cameraY);
                            if (this.bubbleLayer != null) {
                                this.bubbleLayer.paint(graphics, 0, 0);
                            }
                            graphics.translate(-this.cameraX, -this.cameraY);
                            // 精灵消失动画
                            if (this.vanishAnim != null) {
                                this.vanishAnim.draw(graphics);
                                // The vanish animation advances every second frame. After its last
                                // frame a pendingPlacement of exactly 5 entries goes to placeRole,
                                // and the script advances either way.
                                if (GameView.instance.frameCounter % 2 == 0) {
                                    if (this.vanishAnim.getFrame() < this.vanishAnim.getFrameCount() - 1) {
                                        this.vanishAnim.nextFrame(false);
                                    } else {
                                        this.vanishAnim = null;
                                        if (this.pendingPlacement != null && this.pendingPlacement.length == 5) {
                                            StoryScriptPlayer.placeRole(this.pendingPlacement[0], this.pendingPlacement[1],
                                                    this.pendingPlacement[2], this.pendingPlacement[3], this.pendingPlacement[4]);
                                            this.pendingPlacement = null;
                                        }
                                        this.script.advanceScript(0);
                                    }
                                }
                            }
                            // Dust is painted and updated each frame until it reports itself
                            // invisible; then the script continues.
                            if (this.dustEffect != null) {
                                this.dustEffect.paint(graphics);
                                this.dustEffect.update();
                                if (!this.dustEffect.visible) {
                                    this.dustEffect = null;
                                    this.script.advanceScript(0);
                                }
                            }
                            // 传送动画
                            if (this.teleporting && this.teleportReady) {
                                // Teleport sequence: the leave animation plays; at its end the
                                // camera is locked on pendingPlacement[1] and [2] and marked
                                // unsettled, and the arrival animation is prepared at that point.
                                // When the camera settles, teleportIn is set, the arrival
                                // animation plays and moveRole places the role.
                                if (this.teleportOut && this.teleportOutAnim != null) {
                                    this.teleportOutAnim.draw(graphics);
                                    if (GameView.instance.frameCounter % 2 == 0) {
                                        if (this.teleportOutAnim.getFrame() < this.teleportOutAnim.getFrameCount() - 1) {
                                            this.teleportOutAnim.nextFrame(false);
                                        } else {
                                            this.teleportOut = false;
                                            this.teleportOutAnim = null;
                                            if (this.pendingPlacement != null) {
                                                this.cameraFocusX = this.pendingPlacement[1];
                                                this.cameraFocusY = this.pendingPlacement[2];
                                                this.cameraMode = 0;
                                                this.cameraSettled = false;
                                                this.cameraLocked = true;
                                                this.teleportInAnim = new Sprite2();
                                                this.teleportInAnim.loadSheetWithPath("/sys/appear.av", "/sys/pics", 0);
                                                this.teleportInAnim.setPosition(this.pendingPlacement[1], this.pendingPlacement[2]);
                                                this.teleportInAnim.setFrame(0);
                                            }
                                        }
                                    }
                                } else if (this.teleportIn && this.teleportInAnim != null) {
                                    this.teleportInAnim.draw(graphics);
                                    if (GameView.instance.frameCounter % 2 == 0) {
                                        if (this.teleportInAnim.getFrame() < this.teleportInAnim.getFrameCount() - 1) {
                                            this.teleportInAnim.nextFrame(false);
                                        } else {
                                            this.teleportIn = false;
                                            this.teleportInAnim = null;
                                            if (this.pendingPlacement != null) {
                                                this.script.moveRole(this.pendingPlacement[0], this.pendingPlacement[1],
                                                        this.pendingPlacement[2], this.pendingPlacement[3], this.pendingPlacement[5]);
                                                this.pendingPlacement = null;
                                            }
                                        }
                                    }
                                } else {
                                    // With no animation active, the camera is pointed at the
                                    // target again, so the settle check above can place the role
                                    // directly.
                                    if (this.pendingPlacement != null) {
                                        this.cameraFocusX = this.pendingPlacement[1];
                                        this.cameraFocusY = this.pendingPlacement[2];
                                    }
                                    this.cameraMode = 0;
                                    this.cameraSettled = false;
                                    this.cameraLocked = true;
                                }
                            }
                            // 飘云
                            short sceneIndex;
                            // Clouds drift only in scenes whose sceneFlags4 entry is 1: each moves
                            // 3 pixels left per frame, and once every cloud has passed
                            // −cloudRange/2 a new batch is spawned.
                            if (GameData.sceneFlags4 != null && (sceneIndex = GameData.itemIndex(GameData.chapter)) >= 0
                                    && GameData.sceneFlags4[sceneIndex] == 1) {
                                boolean allGone = true;
                                if (this.clouds != null) {
                                    for (byte b2 = 0; b2 < this.clouds.length; b2++) {
                                        this.clouds[b2].draw(graphics);
                                        if (GameView.instance.frameCounter % 2 == 0) {
                                            this.clouds[b2].nextFrame(true);
                                        }
                                        this.clouds[b2].posX -= 3;
                                        if (this.clouds[b2].posX > -this.cloudRange / 2) {
                                            allGone = false;
                                        }
                                    }
                                    if (allGone) {
                                        this.clouds = null;
                                        this.spawnClouds();
                                    }
                                } else {
                                    this.spawnClouds();
                                }
                            }
                            // blackout hides the map area in map coordinates, beneath the effects
                            // drawn next.
                            if (this.blackout) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, this.mapWidth, this.mapHeight);
                            }
                            // 特效动画
                            boolean anyEffect = false;
                            // Each effect plays to its last frame and restarts while its repeat
                            // count is above 1, so a count of 3 plays it three times. The final
                            // end nulls the slot and advances the script with 2.
                            for (byte b2 = 0; this.effects != null && b2 < this.effects.length; b2++) {
                                if (this.effects[b2] != null) {
                                    this.effects[b2].draw(graphics);
                                    if (GameView.instance.frameCounter % 2 == 0) {
                                        if (this.effects[b2].getFrame() < this.effects[b2].getFrameCount() - 1) {
                                            this.effects[b2].nextFrame(false);
                                        } else if (this.effectRepeats[b2] <= 1) {
                                            this.effects[b2].visible = false;
                                            this.effects[b2] = null;
                                            this.script.advanceScript(2);
                                        } else {
                                            this.effectRepeats[b2]--;
                                            this.effects[b2].setFrame(0);
                                        }
                                    }
                                    anyEffect = true;
                                }
                            }
                            if (this.effects != null && !anyEffect) {
                                this.effectRepeats = null;
                                this.effects = null;
                            }
                            // The party extras are painted after the effects, at the layer's own
                            // bounds.
                            graphics.translate(this.cameraX, this.cameraY);
                            if (this.spriteLayer != null) {
                                this.spriteLayer.paintExtras(graphics, 0, 0);
                            }
                            graphics.translate(-this.offsetX, -this.offsetY);
                            if (clipped) {
                                graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
                            }
                            // 查看地图标识
                            if (GameConfig.mapViewing) {
                                // The script's highlights are drawn in map coordinates; the
                                // blinking label is then drawn centred one line above the middle
                                // of the screen.
                                if (this.script != null) {
                                    graphics.translate(this.offsetX, this.offsetY);
                                    graphics.translate(-this.cameraX, -this.cameraY);
                                    this.script.drawHighlights(graphics);
                                    graphics.translate(this.cameraX, this.cameraY);
                                    graphics.translate(-this.offsetX, -this.offsetY);
                                }
                                int outlineColor;
                                if (this.hintBlink == 0) {
                                    outlineColor = 16356926;
                                } else {
                                    outlineColor = 0;
                                }
                                // hintTimer counts up to 10 before the phase flips, so each colour
                                // lasts 11 frames.
                                if (this.hintTimer < 10) {
                                    this.hintTimer++;
                                } else {
                                    this.hintTimer = 0;
                                    this.hintBlink++;
                                    if (this.hintBlink >= 2) {
                                        this.hintBlink = 0;
                                    }
                                }
                                ResourceUtils.drawOutlinedString(graphics, "\u67e5\u770b\u5730\u56fe\u4e2d", GameView.instance.width / 2,
                                        GameView.instance.height / 2 - ResourceUtils.fontHeight, 11867911, outlineColor, 17);
                            }
                            this.drawDebug(graphics);
                            // 场景名字
                            short nameIndex;
                            // The scene name and then the nearby NPC's name are drawn near the
                            // top-left when they are non-empty.
                            if ((nameIndex = GameData.itemIndex(GameData.chapter)) >= 0) {
                                String sceneName = GameData.sceneNames[nameIndex];
                                if (!"".equals(sceneName)) {
                                    ResourceUtils.drawOutlinedString(graphics, sceneName, 10, 10, 16773311, 7946013, 20);
                                }
                            }
                            // 附近NPC名字
                            short roleIndex;
                            if (this.nearActor && this.nearbyActor != null && (roleIndex = GameData.roleIndex(this.nearbyActor.roleId)) >= 0) {
                                String roleName = GameData.roleNames[roleIndex];
                                ResourceUtils.defaultFont.stringWidth(roleName);
                                if (!"".equals(roleName)) {
                                    ResourceUtils.drawOutlinedString(graphics, roleName, 10, 40, 16449360, 65793, 20);
                                }
                            }
                            // 底部hud
                            if (!GameView.instance.textVisible && !this.dialogOpen && (this.transition == null || !this.transition.isRunning())
                                    && (this.script == null || !this.script.paused) && this.subState != 1) {
                                // The bottom HUD shows only when no text, dialog, transition,
                                // script pause or menu is up.
                                Drawing.drawIcon(graphics, (byte) 1, 0, GameView.instance.height, GameView.instance.width);
                                // 触屏快捷键位置
                                if (GameConfig.touchScreen) {
                                    // On touch screens the two shortcut slots are laid out once,
                                    // when the icons first load, and drawn from then on. Example:
                                    // width 240 with margin plus gap 10 gives step 36, so the left
                                    // slot centres at 10 + 72 = 82 and the right one at 154.
                                    if (Drawing.icon == null) {
                                        Drawing.loadGroup(1);
                                        byte slotW = (byte) (Drawing.iconSize + 8);
                                        byte slotH = (byte) (Drawing.iconHeight + 8);
                                        int slotY = GameView.instance.height - slotH;
                                        int step = (GameView.instance.width - 2 * (Drawing.margin + Drawing.gap)) / 6;
                                        int left = Drawing.margin + Drawing.gap;
                                        Drawing.leftSlot = new int[]{left + 2 * step - slotW / 2, slotY, slotW, slotH};
                                        Drawing.rightSlot = new int[]{left + 4 * step - slotW / 2, slotY, slotW, slotH};
                                    } else if (Drawing.leftSlot != null) {
                                        Drawing.drawFrame(graphics, Drawing.leftSlot[0], Drawing.leftSlot[1], Drawing.leftSlot[2],
                                                Drawing.leftSlot[3]);
                                        ResourceUtils.drawNumber(graphics, 7, Drawing.leftSlot[0] + 4, Drawing.leftSlot[1] + 4, Drawing.icon,
                                                Drawing.iconSize, Drawing.iconHeight, 20);
                                        Drawing.drawFrame(graphics, Drawing.rightSlot[0], Drawing.rightSlot[1], Drawing.rightSlot[2],
                                                Drawing.rightSlot[3]);
                                        ResourceUtils.drawNumber(graphics, 9, Drawing.rightSlot[0] + 4, Drawing.rightSlot[1] + 4, Drawing.icon,
                                                Drawing.iconSize, Drawing.iconHeight, 20);
                                    }
                                }
                                // 触屏按钮动画
                                if (this.touchHint == null) {
                                    this.touchHint = new Sprite2();
                                    this.touchHint.loadSheetWithPath("/sys/smsav.av", "/sys/pics", 0);
                                    // The hint sits 13 pixels from the bottom-right corner, except
                                    // for a fixed list of device models where it goes 13 pixels
                                    // from the bottom-left.
                                    if (!GameConfig.deviceModel.equals("E2") && !GameConfig.deviceModel.equals("E398")
                                            && !GameConfig.deviceModel.equals("L7") && !GameConfig.deviceModel.equals("L6")
                                            && !GameConfig.deviceModel.equals("K1") && !GameConfig.deviceModel.equals("V8")
                                            && !GameConfig.deviceModel.equals("V600")) {
                                        this.touchHint.setPosition(GameView.instance.width - 13, GameView.instance.height - 13);
                                    } else {
                                        this.touchHint.setPosition(13, GameView.instance.height - 13);
                                    }
                                } else {
                                    this.touchHint.draw(graphics);
                                    if (GameView.instance.frameCounter % 2 == 0) {
                                        this.touchHint.nextFrame(true);
                                    }
                                }
                            }
                            // 上下黑边
                            if (letterbox) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, GameView.instance.width, this.letterboxSize);
                                graphics.fillRect(0, GameView.instance.height - this.letterboxSize, GameView.instance.width, this.letterboxSize);
                                // Growth can pass letterboxHeight by less than one step: a height
                                // of 30 with step 4 stops at 32. Shrinking can likewise go below 0
                                // before letterbox turns off.
                                if (letterboxIn) {
                                    if (this.letterboxSize < letterboxHeight) {
                                        this.letterboxSize += letterboxStep;
                                    } else {
                                        letterboxIn = false;
                                        this.script.advanceScript(0);
                                    }
                                } else if (letterboxOut) {
                                    if (this.letterboxSize > 0) {
                                        this.letterboxSize -= letterboxStep;
                                    } else {
                                        letterboxOut = false;
                                        letterbox = false;
                                        this.script.advanceScript(0);
                                    }
                                }
                            }
                        }
                        if (this.subState == 1 && this.menuView != null) {
                            this.menuView.paint(graphics);
                        }
                        if (this.dialogOpen) {
                            // With an event triggered or the script paused, TransitionView draws
                            // outside the rectangle in script.eventIds, which startDialog sets;
                            // this is skipped in battle phase 1.
                            if ((this.script.hasTrigger || this.script.paused) && (this.battle == null || TransitionView.battlePhase != 1)) {
                                TransitionView.drawOutsideClip(graphics, new int[]{0, 0, GameView.instance.width, GameView.instance.height},
                                        this.script.eventIds);
                            }
                            if (this.dialog != null && this.dialog.active) {
                                this.dialog.draw(graphics);
                            }
                        }
                        if (this.transition != null && this.transition.isRunning()) {
                            this.transition.paint(graphics);
                        }
                        // Full-screen message: black fill, white lines wrapped to width − 40 and
                        // centred vertically; 3 lines with fontHeight 16 on a 320-pixel screen
                        // start at y 136. Closing it advances the script.
                        if (this.showingMessage) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
                            graphics.setColor(16777215);
                            String[] lines;
                            if ((lines = ResourceUtils.wrapText(this.message, GameView.instance.width - 40)) != null) {
                                int top = GameView.instance.height / 2 - lines.length * ResourceUtils.fontHeight / 2;
                                for (byte b1 = 0; b1 < lines.length; b1++) {
                                    graphics.drawString(lines[b1], GameView.instance.width / 2, top + b1 * ResourceUtils.fontHeight, 17);
                                }
                            }
                            if (System.currentTimeMillis() - this.messageStart >= this.messageDuration) {
                                this.showingMessage = false;
                                this.script.advanceScript(0);
                                this.messageStart = 0L;
                                this.messageDuration = 0L;
                                this.message = null;
                            }
                        }
                        if (this.exiting) {
                            // The exit animation is drawn in map coordinates; the blink exit draws
                            // a white screen on its blink-on frames.
                            if (this.exitAnim != null) {
                                graphics.translate(this.offsetX, this.offsetY);
                                graphics.translate(-this.cameraX, -this.cameraY);
                                this.exitAnim.draw(graphics);
                                graphics.translate(this.cameraX, this.cameraY);
                                graphics.translate(-this.offsetX, -this.offsetY);
                            } else if (this.blinkOn) {
                                graphics.setColor(16777215);
                                graphics.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
                            }
                        }
                        // The caption works like the message, except that its fields are cleared
                        // before the script advances.
                        if (this.showingCaption && this.caption != null) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
                            graphics.setColor(16777215);
                            String[] lines;
                            if ((lines = ResourceUtils.wrapText(this.caption, GameView.instance.width - 40)) != null) {
                                int top = GameView.instance.height / 2 - lines.length * ResourceUtils.fontHeight / 2;
                                for (byte b1 = 0; b1 < lines.length; b1++) {
                                    graphics.drawString(lines[b1], GameView.instance.width / 2, top + b1 * ResourceUtils.fontHeight, 17);
                                }
                            }
                            if (System.currentTimeMillis() - this.captionStart >= this.captionDuration) {
                                this.showingCaption = false;
                                this.captionStart = 0L;
                                this.captionDuration = 0L;
                                this.caption = null;
                                this.script.advanceScript(0);
                            }
                        }
                        // The story overlay draws above everything else in mode 2; onKey closes
                        // it.
                        if (this.showingStory) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
                            this.drawStory(graphics);
                        }
                        graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
                    }
                } else if (this.mode == 3) {
                    // Mode 3 fills the screen with the current colour and scrolls the ending
                    // story.
                    graphics.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
                    this.drawStory(graphics);
                } else if (this.mode == 4) {
                    if (this.chapterView != null) {
                        this.chapterView.paint(graphics);
                    }
                    if (this.transition != null) {
                        this.transition.paint(graphics);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // 移除已结束的表情气泡
            SpriteLayer layer;
            // Dead bubbles are removed from the end backwards: each removal shifts later entries
            // down one place and copies into an array one shorter, or nulls the array when the
            // last bubble goes.
            if (this.bubbleLayer != null && (layer = this.bubbleLayer).sprites != null) {
                for (int i1 = layer.sprites.length - 1; i1 >= 0; i1--) {
                    if (layer.sprites[i1].dead) {
                        Sprite removed = layer.sprites[i1];
                        if (layer.sprites != null) {
                            boolean found = false;
                            for (int i3 = 0; layer.sprites != null && i3 < layer.sprites.length; i3++) {
                                Sprite current = layer.sprites[i3];
                                if (found) {
                                    if (i3 < layer.sprites.length - 1) {
                                        layer.sprites[i3] = layer.sprites[i3 + 1];
                                    }
                                } else if (current == removed) {
                                    found = true;
                                    if (i3 < layer.sprites.length - 1) {
                                        layer.sprites[i3] = layer.sprites[i3 + 1];
                                    }
                                }
                            }
                            if (found) {
                                if (layer.sprites.length <= 1) {
                                    layer.sprites = null;
                                } else {
                                    Sprite[] shrunk = new Sprite[layer.sprites.length - 1];
                                    System.arraycopy(layer.sprites, 0, shrunk, 0, layer.sprites.length - 1);
                                    layer.sprites = shrunk;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Debug overlay, drawn only with GameConfig.debug: layer debug paint, script event areas,
     * numbered start-point crosses, enemyarea event rectangles, the pointer drag rectangle with
     * its x, y, w, h label, and the scene and phase labels. Each translate is undone before the
     * method returns.
     */
    private void drawDebug(Graphics graphics) {
        try {
            if (GameConfig.debug) {
                graphics.translate(-this.cameraX, -this.cameraY);
                graphics.translate(this.offsetX, this.offsetY);
                if (this.tileLayer != null) {
                    this.tileLayer.paint(graphics);
                }
                if (this.spriteLayer != null) {
                    this.spriteLayer.paint(graphics);
                }
                if (this.script != null) {
                    this.script.drawEventAreas(graphics);
                }
                if (startPoints != null) {
                    graphics.setColor(65280);
                    for (byte b1 = 0; b1 < startPoints.length; b1++) {
                        if (startPoints[b1] != null) {
                            graphics.drawLine(startPoints[b1][0] - 10, startPoints[b1][1], startPoints[b1][0] + 10, startPoints[b1][1]);
                            graphics.drawLine(startPoints[b1][0], startPoints[b1][1] - 10, startPoints[b1][0], startPoints[b1][1] + 10);
                            graphics.drawString(String.valueOf(b1 + 1), startPoints[b1][0] + 1, startPoints[b1][1] - 1, 36);
                        }
                    }
                }
                if (this.eventAreas != null) {
                    graphics.setColor(255);
                    for (int i1 = 0; i1 < this.eventAreas.length; i1++) {
                        if (this.eventAreas[i1] != null) {
                            short[] sArray = this.eventAreas[i1];
                            graphics.drawRect(sArray[0], sArray[1], sArray[2], sArray[3]);
                        }
                    }
                }
                graphics.translate(-this.offsetX, -this.offsetY);
                graphics.translate(this.cameraX, this.cameraY);
                graphics.setColor(16777215);
                // The drag corners are ordered, so the rectangle has a non-negative size whichever
                // way the drag went.
                int n = this.dragStartX < this.dragEndX ? this.dragStartX : this.dragEndX;
                int n2 = this.dragStartY < this.dragEndY ? this.dragStartY : this.dragEndY;
                int n3 = this.dragEndX > this.dragStartX ? this.dragEndX : this.dragStartX;
                int n4 = this.dragEndY > this.dragStartY ? this.dragEndY : this.dragStartY;
                graphics.translate(-this.cameraX, -this.cameraY);
                graphics.translate(this.offsetX, this.offsetY);
                graphics.drawRect(n, n2, n3 - n, n4 - n2);
                graphics.setColor(0);
                // The label is drawn twice, black one pixel down-right and then white on top, as a
                // shadow.
                graphics.drawString(new StringBuffer().append("(").append(n).append(",").append(n2).append(",").append(n3 - n)
                        .append(",").append(n4 - n2).append(")").toString(), n + 1, n4 + 1, 20);
                graphics.setColor(16777215);
                graphics.drawString(new StringBuffer().append("(").append(n).append(",").append(n2).append(",").append(n3 - n)
                        .append(",").append(n4 - n2).append(")").toString(), n, n4, 20);
                graphics.translate(-this.offsetX, -this.offsetY);
                graphics.translate(this.cameraX, this.cameraY);
                graphics.setColor(255);
                graphics.drawString(new StringBuffer().append("\u573a\u666f").append(GameData.chapter).toString(),
                        GameView.instance.width / 2, GameView.instance.height / 2, 33);
                graphics.setColor(16711680);
                graphics.drawString(new StringBuffer().append("\u9636\u6bb5\uff1a").append(GameData.difficulty).toString(), 5,
                        GameView.instance.height / 2, 20);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Routes a key by mode and subState. A scripted update blocks every key, and a busy exit or a
     * running transition blocks all handling below.
     */
    protected final void onKey(int n) {
        if (StoryScriptPlayer.updating) {
            return;
        }
        if (!this.busy && (this.transition == null || !this.transition.isRunning())) {
            // In map viewing, key 55 leaves it; direction keys 1, 2, 5 and 6 are read by render
            // from the key buffer, and any other key shows a hint.
            if (GameConfig.mapViewing) {
                if (n == 55) {
                    GameConfig.mapViewing = false;
                    return;
                }
                if (n != 2 && n != 5 && n != 1 && n != 6) {
                    String string = "\u6309<0xb9f056>7\u952e</>\u53d6\u6d88\u67e5\u770b\u5730\u56fe\u72b6\u6001";
                    if (GameConfig.touchScreen) {
                        string = "\u70b9<0xb9f056>7\u6807\u5fd7</>\u53d6\u6d88\u67e5\u770b\u5730\u56fe\u72b6\u6001";
                    }
                    GameView.instance.showDialog(string, (byte) 0, 0);
                    return;
                }
            } else if (this.mode == 2) {
                // An active dialog takes every key first.
                if (this.dialogOpen && this.dialog != null && this.dialog.active) {
                    this.dialog.handleKey(n);
                    return;
                }
                // Key 49 in debug reloads the scene. Otherwise, unless a script pauses play, it
                // calls DamageNumber.beginTurn(7) and sets KeyHandler.pendingReset. Outside
                // subState 0 it falls through to the sub-view dispatch.
                if (n == 49) {
                    if (this.subState == 0) {
                        if (GameConfig.debug) {
                            startPoint = -1;
                            this.dialogOpen = false;
                            ResourceCache.purge(0);
                            ResourceUtils.cachedText = null;
                            ResourceUtils.cachedPath = null;
                            this.startLoading();
                            return;
                        }
                        if (this.script != null && this.script.paused) {
                            return;
                        }
                        DamageNumber.beginTurn(7);
                        KeyHandler.pendingReset = true;
                        return;
                    }
                } else if (n == 51) {
                    if (this.subState == 0) {
                        // In debug, key 51 starts a battle against the three ids that
                        // Roulette.roll picks.
                        if (GameConfig.debug) {
                            Roulette.roll();
                            this.setSpawnPoint(new short[]{Roulette.picks[0], Roulette.picks[1], Roulette.picks[2]});
                            return;
                        }
                        if (this.script != null && this.script.paused) {
                            return;
                        }
                        DamageNumber.beginTurn(5);
                        KeyHandler.pendingReset = true;
                        return;
                    }
                } else if (n == 48 && this.subState == 0) {
                    // In debug, key 48 steps through GameData.itemIds, wrapping at the end (with 4
                    // ids, index 3 goes to 0), and changes to that scene at its first start point.
                    if (GameConfig.debug) {
                        startPoint = -1;
                        if (this.debugSceneIndex < GameData.itemIds.length - 1) {
                            this.debugSceneIndex++;
                        } else {
                            this.debugSceneIndex = 0;
                        }
                        GameData.chapter = GameData.itemIds[this.debugSceneIndex];
                        this.changeScene(GameData.chapter, (byte) 1);
                        this.dialogOpen = false;
                    }
                    return;
                }
                // Each sub-view gets the key; a missing view for subState 6, 7 or 3 drops the key.
                if (this.subState == 1) {
                    KeyHandler.handleKey(n);
                    return;
                }
                if (this.subState == 2) {
                    KeyDispatcher.handleKey(n);
                    return;
                }
                if (this.subState == 6) {
                    if (this.shopScreen != null) {
                        this.shopScreen.handleKey(n);
                        return;
                    }
                } else if (this.subState == 7) {
                    if (this.giftPanel != null) {
                        this.giftPanel.handleKey(n);
                        return;
                    }
                } else if (this.subState == 3) {
                    if (this.tradeScreen != null) {
                        this.tradeScreen.handleKey(n);
                        return;
                    }
                } else {
                    if (this.subState != 4) {
                        // While the story overlay shows, a key speeds up the scroll; after the
                        // text has passed, it closes the overlay, resets the scroll step and
                        // advances the script.
                        if (this.showingStory) {
                            if (this.storyFinished) {
                                this.script.advanceScript(0);
                                this.storyBackground = null;
                                this.storyLines = null;
                                this.storyFinished = false;
                                this.showingStory = false;
                                this.scrollStep = 1;
                                return;
                            }
                            this.scrollStep = 2;
                            return;
                        }
                        // The map keys read the screen through GameView.instance.gameScreen.
                        GameScreen screen = GameView.instance.gameScreen;
                        if (screen.mode == 2 && screen.subState == 0) {
                            if (screen.script != null && screen.script.paused || landing || takingOff) {
                                return;
                            }
                            // Key 8 acts on, in order: a triggered script event, the nearby chest,
                            // then the nearby NPC.
                            if (n == 8) {
                                if (screen.script.hasTrigger) {
                                    screen.script.startEvent(screen.script.triggeredEvent);
                                    return;
                                }
                                if (screen.nearChest) {
                                    if (screen.nearbyChest != null) {
                                        ItemChest chest = screen.nearbyChest;
                                        boolean canOpen = false;
                                        // lockType 0 opens freely. Type 1 needs
                                        // ShopScreen.feature24Unlocked and otherwise opens the
                                        // info panel for item 24. Any other type only shows a
                                        // locked notice.
                                        if (chest.lockType == 0) {
                                            canOpen = true;
                                        } else if (chest.lockType == 1) {
                                            if (!ShopScreen.feature24Unlocked) {
                                                screen.openInfoPanel(ShopScreen.itemTable[24][0],
                                                        "\u795e\u79d8\u9ad8\u7ea7\u5b9d\u7bb1\uff0c\u53ef\u80fd\u6697\u542b\u9ad8\u7ea7\u7269\u54c1\u548c\u88c5\u5907\uff0c\u9700\u5b66\u4f1a\u7edd\u6280\u201c\u5929\u5c71\u6298\u6885\u624b\u201d\u65b9\u53ef\u5f00\u542f\uff0c\u662f\u5426\u73b0\u5728\u5f00\u542f\u8be5\u6280\u80fd\uff1f",
                                                        2000, 0, (byte) 0, (byte) 2);
                                                return;
                                            }
                                            canOpen = true;
                                        }
                                        if (!canOpen) {
                                            GameView.instance.showDialog("\u9501\u4f4f\u4e86", (byte) 0, 0);
                                            return;
                                        }
                                        // A chest holding items is refused when usable item slots
                                        // already reach GameData.rateScale.
                                        if (chest.items != null && ConsumableCatalog.countUsable() >= GameData.rateScale) {
                                            GameView.instance.showDialog("\u5305\u88f9\u4e2d\u9053\u5177\u683c\u5b50\u5df2\u6ee1\uff0c\u65e0\u6cd5\u5f00\u542f\u5b9d\u7bb1\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406",
                                                    (byte) 0, 0);
                                            return;
                                        }
                                        // Equipment counts (column 1) are summed: with 18 slots
                                        // used, rateBase 20 and a chest holding 2 + 1, the total
                                        // 21 exceeds 20 and the notice reports 2 left.
                                        if (chest.equipments != null) {
                                            int total = 0;
                                            for (int i5 = 0; chest.equipments != null && i5 < chest.equipments.length; i5++) {
                                                total += chest.equipments[i5][1];
                                            }
                                            if (GameData.countEquipSlots() + total > GameData.rateBase) {
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append("\u5305\u88f9\u4e2d\u88c5\u5907\u5bb9\u91cf");
                                                if (GameData.rateBase - GameData.countEquipSlots() > 0) {
                                                    buffer.append("\u5269").append(GameData.rateBase - GameData.countEquipSlots());
                                                } else {
                                                    buffer.append("\u5df2\u6ee1");
                                                }
                                                buffer.append("\uff0c\u65e0\u6cd5\u5f00\u542f\u5b9d\u7bb1\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406");
                                                GameView.instance.showDialog(buffer.toString(), (byte) 0, 0);
                                                return;
                                            }
                                        }
                                        // Opening marks the chest, records its roleId in statusIds
                                        // once, zeroes the silver and nulls the item lists after
                                        // granting them, so the same object gives nothing twice.
                                        chest.openState = 1;
                                        if (!ResourceUtils.containsShort(GameData.statusIds, chest.roleId)) {
                                            GameData.statusIds = ResourceUtils.appendShort(GameData.statusIds, chest.roleId);
                                        }
                                        Vector vector = new Vector();
                                        if (chest.silver > 0) {
                                            vector.addElement(new StringBuffer().append("\u83b7\u5f97<0xffff00>\u94f6\u4e24")
                                                    .append(chest.silver).append("</>").toString());
                                            GameData.addMoney(chest.silver);
                                            chest.silver = 0;
                                        }
                                        if (chest.items != null) {
                                            ConsumableCatalog.loadItemData();
                                            for (int i4 = 0; i4 < chest.items.length; i4++) {
                                                short index;
                                                if ((index = ConsumableCatalog.indexOf(chest.items[i4][0])) >= 0) {
                                                    vector.addElement(new StringBuffer().append("\u83b7\u5f97<0xffff00>")
                                                            .append(ConsumableCatalog.names[index]).append(chest.items[i4][1])
                                                            .append("\u4e2a</>").toString());
                                                    ConsumableCatalog.addItem(chest.items[i4][0], chest.items[i4][1]);
                                                }
                                            }
                                            chest.items = null;
                                        }
                                        if (chest.equipments != null) {
                                            Equipment.loadData();
                                            for (int i4 = 0; i4 < chest.equipments.length; i4++) {
                                                short index;
                                                if ((index = Equipment.indexOfId(chest.equipments[i4][0])) >= 0) {
                                                    vector.addElement(new StringBuffer().append("\u83b7\u5f97<0xffff00>")
                                                            .append(Equipment.itemNames[index]).append(chest.equipments[i4][1])
                                                            .append("\u4ef6</>").toString());
                                                    // Each equipment row grants its count of copies; a
                                                    // third entry, when present, goes to addEquip,
                                                    // otherwise -1 does.
                                                    for (int i5 = 0; i5 < chest.equipments[i4][1]; i5++) {
                                                        if (chest.equipments[i4].length >= 3) {
                                                            GameData.addEquip(chest.equipments[i4][0], chest.equipments[i4][2]);
                                                        } else {
                                                            GameData.addEquip(chest.equipments[i4][0], -1);
                                                        }
                                                    }
                                                }
                                            }
                                            chest.equipments = null;
                                        }
                                        if (vector.size() <= 0) {
                                            vector.addElement("\u7a7a\u7bb1\u5b50");
                                        }
                                        // The count of unopened chests is total minus the number
                                        // recorded in GameData.statusIds.
                                        vector.addElement(new StringBuffer().append("\u5f53\u524d\u8fd8\u6709<0xffff00>")
                                                .append(ItemChest.boxCount - GameData.statusIds.length)
                                                .append("</>\u4e2a\u5b9d\u7bb1\u672a\u5f00\u542f\uff08\u5305\u62ec\u9690\u85cf\u5b9d\u7bb1\uff09\uff0c\u8bf7\u6ce8\u610f\u641c\u7d22\uff01")
                                                .toString());
                                        // All reward lines and the remaining-chest line go into
                                        // one dialog, joined by |.
                                        StringBuffer buffer = new StringBuffer();
                                        for (int i4 = 0; i4 < vector.size(); i4++) {
                                            buffer.append(vector.elementAt(i4));
                                            if (i4 != vector.size() - 1) {
                                                buffer.append("|");
                                            }
                                        }
                                        GameView.instance.showDialog(buffer.toString(), (byte) 0, 0);
                                    }
                                } else if (screen.nearActor) {
                                    Actor actor = screen.nearbyActor;
                                    boolean isPartyMember = false;
                                    for (int i4 = 0; GameData.party != null && i4 < GameData.party.length; i4++) {
                                        if (actor == GameData.party[i4]) {
                                            isPartyMember = true;
                                        }
                                    }
                                    if (!isPartyMember) {
                                        // Roles with an id of 0 or less have no talk script.
                                        if (actor.roleId <= 0) {
                                            return;
                                        }
                                        if (GameConfig.noCache) {
                                            ResourceCache.purge(0);
                                        }
                                        String text;
                                        // Talk scripts come from /bin/s<chapter>c.txt, laid out in
                                        // role sections and numbered groups as in the role file.
                                        if ((text = ResourceUtils.readText(new StringBuffer().append("/bin/s").append(GameData.chapter)
                                                .append("c.txt").toString())) != null) {
                                            String roleText;
                                            byte amount = ResourceUtils.getConfigByte(roleText = ResourceUtils.extractBetween(text,
                                                    new StringBuffer().append("role").append(actor.roleId).append(":").toString(),
                                                    new StringBuffer().append("role").append(actor.roleId).append("End").toString()),
                                                    "amount");
                                            // 不限阶段的对话作为后备
                                            String[][] fallback = null;
                                            // The first group with no phase list, or with {0},
                                            // becomes the fallback.
                                            for (byte b1 = 0; b1 < amount; b1++) {
                                                String group;
                                                byte[] phases;
                                                if ((phases = ResourceUtils.getConfigBytes(group = ResourceUtils.extractBetween(roleText,
                                                        new StringBuffer().append("group").append(b1 + 1).append(":").toString(),
                                                        new StringBuffer().append("group").append(b1 + 1).append("End").toString()),
                                                        "phase")) == null || phases != null && phases.length == 1 && phases[0] == 0) {
                                                    fallback = ResourceUtils.getStringTable(group, "script:", "scriptEnd", null);
                                                    break;
                                                }
                                            }
                                            boolean found = false;
                                            String[][] lines = null;
                                            // The first group whose phase list holds
                                            // GameData.difficulty wins; otherwise the fallback is
                                            // used. The chosen script: table and the NPC reach
                                            // startEvent through an ObjectData.
                                            for (byte b1 = 0; b1 < amount; b1++) {
                                                String group;
                                                if (ResourceUtils.containsByte(ResourceUtils.getConfigBytes(group = ResourceUtils.extractBetween(roleText,
                                                        new StringBuffer().append("group").append(b1 + 1).append(":").toString(),
                                                        new StringBuffer().append("group").append(b1 + 1).append("End").toString()),
                                                        "phase"), GameData.difficulty)) {
                                                    lines = ResourceUtils.getStringTable(group, "script:", "scriptEnd", null);
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            if (!found && fallback != null) {
                                                lines = fallback;
                                                found = true;
                                            }
                                            if (found && lines != null) {
                                                ObjectData call = new ObjectData();
                                                call.table = lines;
                                                call.actor = actor;
                                                screen.script.startEvent(call);
                                            }
                                            return;
                                        }
                                    }
                                }
                            } else if (n == KeyMap.softLeftCode) {
                                // The soft keys call DamageNumber.beginTurn with 1 or 8 when
                                // nothing covers the map; the right one also sets
                                // KeyHandler.confirmPending.
                                if (!GameView.instance.textVisible && !screen.dialogOpen && !screen.transition.isRunning()
                                        && (screen.script == null || !screen.script.paused)) {
                                    DamageNumber.beginTurn(1);
                                    return;
                                }
                            } else if (n == KeyMap.softRightCode) {
                                if (!GameView.instance.textVisible && !screen.dialogOpen && !screen.transition.isRunning()
                                        && (screen.script == null || !screen.script.paused)) {
                                    DamageNumber.beginTurn(8);
                                    KeyHandler.confirmPending = true;
                                    return;
                                }
                            } else if (n == 57) {
                                // 飞行
                                if (disableEntry) {
                                    GameView.instance.showText("\u6682\u4e0d\u80fd\u8fdb\u5165", true);
                                    return;
                                }
                                // Key 57 handles flight, after the disableEntry refusal above.
                                // Without ShopScreen.swordFlightLevel, and outside debug, it opens
                                // the info panel for item 17, listing each positive stat bonus.
                                if (ShopScreen.swordFlightLevel <= 0 && !GameConfig.debug) {
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.append("\u201c\u98de\u5929\u795e\u6280\u201d\uff0c\u53ef\u81ea\u7531\u7ff1\u7fd4\uff08\u7a7f\u8d8a\u78b0\u649e\uff0c\u540c\u65f6\u4e0d\u9047\u654c\uff09");
                                    if (ShopScreen.statBonuses != null) {
                                        buffer.append("\uff0c\u5e76\u9644\u8d60\u8d85\u503c\u5c5e\u6027\uff08");
                                        for (byte b1 = 0; b1 < ShopScreen.statBonuses.length; b1++) {
                                            if (ShopScreen.statBonuses[b1] > 0) {
                                                buffer.append(new StringBuffer().append(Actor.statNames[b1]).append("+")
                                                        .append(ShopScreen.statBonuses[b1]).append("\uff0c").toString());
                                            }
                                        }
                                    }
                                    buffer.append("\u63099\u952e\u6216\u70b9\u51fb9\u6807\u8bc6\u5f00\u542f\u3001\u5173\u95ed\uff09");
                                    screen.openInfoPanel(ShopScreen.itemTable[17][0], buffer.toString(), 2, 0, (byte) 0, (byte) 1);
                                    return;
                                }
                                // In the air, landing is refused where the hero's box is blocked;
                                // otherwise sequence 9 plays from frame 0 and updatePlayerAnim
                                // finishes the landing.
                                if (flying) {
                                    if (GameData.party[0].isBlocked(GameData.party[0].getFrameBounds(1), null)) {
                                        GameView.instance.showDialog("\u62b1\u6b49\uff0c\u6b64\u5904\u4e0d\u53ef\u964d\u843d\uff0c\u8bf7\u6362\u4e00\u4e2a\u4f4d\u7f6e\uff01",
                                                (byte) 0, 0);
                                        return;
                                    }
                                    if (!landing) {
                                        GameData.party[0].sprite.setSequence(9);
                                        GameData.party[0].sprite.setFrame(0);
                                        landing = true;
                                        return;
                                    }
                                } else {
                                    // On the ground, flight is allowed when sceneFlags5 is missing
                                    // or the scene's entry is 1.
                                    short sceneIndex;
                                    boolean allowed = GameData.sceneFlags5 == null
                                            || (sceneIndex = GameData.itemIndex(GameData.chapter)) >= 0 && GameData.sceneFlags5[sceneIndex] == 1;
                                    if (!allowed) {
                                        GameView.instance.showDialog("\u62b1\u6b49\uff0c\u8be5\u573a\u666f\u4e0d\u53ef\u4f7f\u7528\u201c\u98de\u5251\u201d",
                                                (byte) 0, 0);
                                        return;
                                    }
                                    if (!takingOff) {
                                        // The flying sheet is loaded only for a flipped hero.
                                        GameData.party[0].flipped = true;
                                        GameData.party[0].startFlying(GameData.party[0].posX, GameData.party[0].posY, GameData.party[0].facing);
                                        return;
                                    }
                                }
                            } else if (n == 55) {
                                // Key 55 enters map viewing. Clearing cameraSettled makes the
                                // camera ease back once viewing ends, and its settling then
                                // advances the script.
                                GameConfig.mapViewing = true;
                                screen.cameraSettled = false;
                            }
                        }
                        return;
                    }
                    if (this.gemScreen != null) {
                        this.gemScreen.handleKey(n);
                        return;
                    }
                }
            } else if (this.mode == 3) {
                // Mode 3: a key during scrolling speeds it up. After the end, choice 1 calls
                // GameData.resetAll and Main.instance.showMenu, choice 2 returns to the map, and
                // other choices ignore the key.
                if (!this.storyFinished) {
                    this.scrollStep = 2;
                    return;
                }
                if (this.endingChoice == 1) {
                    GameView.state = 0;
                    this.storyBackground = null;
                    this.mode = 0;
                    GameData.resetAll();
                    Main.instance.showMenu();
                    return;
                }
                if (this.endingChoice == 2) {
                    GameView.state = 5;
                    this.mode = 2;
                    this.subState = 0;
                    this.storyBackground = null;
                    return;
                }
            } else if (this.mode == 4 && this.chapterView != null) {
                this.chapterView.handleKey(n);
            }
        }
    }

    /**
     * Records the drag start. In subStates 1 and 2 screen coordinates are kept; otherwise they
     * become map coordinates, so x 50 with cameraX 100 and offsetX 20 gives 130. The end starts
     * equal to the start.
     */
    public final void onPointerPressed(int x, int y) {
        if (this.subState == 1) {
            this.dragStartX = x;
            this.dragStartY = y;
        } else if (this.subState == 2) {
            this.dragStartX = x;
            this.dragStartY = y;
        } else {
            this.dragStartX = x + this.cameraX - this.offsetX;
            this.dragStartY = y + this.cameraY - this.offsetY;
        }
        this.dragEndX = this.dragStartX;
        this.dragEndY = this.dragStartY;
        System.out.println(new StringBuffer().append("\u6309\u4e0b(").append(this.dragStartX).append(",").append(this.dragStartY)
                .append(")").toString());
    }

    /**
     * Moves the drag end into map coordinates and prints the ordered rectangle as (x,y,w,h).
     */
    public final void logDragRect(int n, int n2) {
        this.dragEndX = n + this.cameraX - this.offsetX;
        this.dragEndY = n2 + this.cameraY - this.offsetY;
        int n3 = this.dragStartX < this.dragEndX ? this.dragStartX : this.dragEndX;
        int n4 = this.dragStartY < this.dragEndY ? this.dragStartY : this.dragEndY;
        int n5 = this.dragEndX > this.dragStartX ? this.dragEndX : this.dragStartX;
        int n6 = this.dragEndY > this.dragStartY ? this.dragEndY : this.dragStartY;
        System.out.println(new StringBuffer().append("(").append(n3).append(",").append(n4).append(",").append(n5 - n3)
                .append(",").append(n6 - n4).append(")").toString());
    }

    /**
     * Moves the drag end, not the start, into map coordinates.
     */
    public final void updateDragStart(int n, int n2) {
        this.dragEndX = n + this.cameraX - this.offsetX;
        this.dragEndY = n2 + this.cameraY - this.offsetY;
    }

    /**
     * Opens the dialog with the single line at index n. If the next entry parses to 2, the box
     * goes to the top; four further entries n+2 to n+5 become script.eventIds, otherwise eventIds
     * is cleared. Example: {"text", "2", "10", "20", "100", "40"} with n 0 gives a top box and
     * eventIds {10, 20, 100, 40}.
     */
    public final void startDialog(String[] stringArray, int n) {
        this.dialogOpen = true;
        if (this.dialog == null) {
            this.dialog = new MessageBox2();
        }
        this.dialog.lines = new String[]{stringArray[n]};
        if (n + 1 <= stringArray.length - 1 && ResourceUtils.parseInt(stringArray[n + 1]) == 2) {
            this.dialog.atTop = true;
        }
        if (n + 5 <= stringArray.length - 1) {
            this.script.eventIds = new int[4];
            this.script.eventIds[0] = ResourceUtils.parseInt(stringArray[n + 2]);
            this.script.eventIds[1] = ResourceUtils.parseInt(stringArray[n + 3]);
            this.script.eventIds[2] = ResourceUtils.parseInt(stringArray[n + 4]);
            this.script.eventIds[3] = ResourceUtils.parseInt(stringArray[n + 5]);
        } else {
            this.script.eventIds = null;
        }
        this.dialog.lineIndex = 0;
        this.dialog.loadLine();
        this.dialog.active = true;
    }

    /**
     * Shows every line from index n to the end; an n at or past the length leaves lines null. The
     * speaking NPC turns toward the hero before the first line loads.
     */
    public final void showDialogFrom(String[] stringArray, int n) {
        if (this.dialog == null) {
            this.dialog = new MessageBox2();
        }
        Vector vector = new Vector();
        String[] stringArray2 = null;
        for (int i = n; i < stringArray.length; i++) {
            vector.addElement(stringArray[i]);
        }
        if (vector.size() > 0) {
            stringArray2 = new String[vector.size()];
            vector.copyInto(stringArray2);
        }
        this.dialog.lines = stringArray2;
        this.dialog.lineIndex = 0;
        this.faceAndMove();
        this.dialog.loadLine();
        this.dialog.active = true;
        this.dialogOpen = true;
    }

    /**
     * Drops the dialog and the nearby-NPC state, so the next interaction search starts fresh.
     */
    public final void clearDialog() {
        if (this.dialog != null) {
            this.dialog.reset();
            this.dialog = null;
        }
        this.nearbyActor = null;
        this.nearActor = false;
        this.dialogOpen = false;
    }

    /**
     * 让对话中的NPC转向主人公
     */
    public final void faceAndMove() {
        // Only the current script's actor turns, and only when its aiMode is 2 or below and its
        // sprite has frames for the new facing. Vertical wins when |dy| > |dx|: hero at (100, 50)
        // and NPC at (90, 120) give dy −70 and dx 10, so the NPC faces 1 (up). pendingMove keeps
        // the earlier facing only while it is negative.
        if (this.script.currentScript != null && this.script.currentScript.actor != null) {
            this.script.currentScript.actor.stopMoving();
            this.script.currentScript.actor.isMenu = true;
            if (this.script.currentScript.actor.aiMode <= 2) {
                boolean hasSequence = false;
                int deltaY = GameData.party[0].posY - this.script.currentScript.actor.posY;
                int deltaX = GameData.party[0].posX - this.script.currentScript.actor.posX;
                int direction;
                if (Math.abs(deltaY) > Math.abs(deltaX)) {
                    if (deltaY < 0) {
                        direction = 1;
                    } else {
                        direction = 0;
                    }
                } else if (deltaX < 0) {
                    direction = 2;
                } else {
                    direction = 3;
                }
                if (this.script.currentScript.actor.sprite != null
                        && this.script.currentScript.actor.sprite.getFrameCountFor(direction) != 0) {
                    hasSequence = true;
                }
                if (hasSequence) {
                    if (this.script.currentScript.actor.pendingMove < 0) {
                        this.script.currentScript.actor.pendingMove = this.script.currentScript.actor.facing;
                    }
                    this.script.currentScript.actor.setFacing(direction);
                }
            }
        }
    }

    /**
     * Parses the entries from n onward as enemy ids and starts the exit into a battle against
     * them.
     */
    public final void startSceneEvent(String[] stringArray, int n) {
        short[] sArray = new short[stringArray.length - n];
        for (byte b1 = 0; b1 < sArray.length; b1++) {
            sArray[b1] = ResourceUtils.parseShort(stringArray[b1 + n]);
        }
        this.setSpawnPoint(sArray);
    }

    /**
     * Starts the exit into a battle without fixed enemies, which plays the exit animation when
     * fullReload is off.
     */
    public final void exitScene() {
        this.setSpawnPoint((short[]) null);
    }

    /**
     * Begins the exit sequence that render runs; busy blocks keys and movement until the battle
     * starts.
     */
    private void setSpawnPoint(short[] sArray) {
        this.busy = true;
        this.destination = sArray;
        this.blinkCount = 5;
        this.exiting = true;
    }

    /**
     * Ends a battle and returns to the map: with script mode -1 the hero's flight and battle flags
     * are cleared, the party is healed or revived, and the battle is released before
     * finishLoading.
     */
    public final void hideLoadingThen() {
        GameView.instance.keyBuffer = null;
        if (this.script.scriptMode == -1) {
            GameData.party[0].flipped = false;
            GameData.party[0].inBattleMode = false;
            GameData.party[0].battling = false;
            flying = false;
            flyingStart = false;
        }
        // After a timed pause or a scripted update, every member with stats is fully healed.
        if (this.script.pausedTimed || this.script.updating) {
            for (byte b1 = 0; b1 < GameData.party.length; b1++) {
                if (GameData.party[b1].statsReady) {
                    GameData.party[b1].baseStats[3] = GameData.party[b1].getMaxHp();
                    GameData.party[b1].baseStats[5] = GameData.party[b1].getMaxMp();
                }
            }
            this.script.pausedTimed = false;
            this.script.updating = false;
        }
        for (byte partyIndex = 0; partyIndex < GameData.party.length; partyIndex++) {
            // A fallen member comes back with 20 HP, and HP and MP above their maximums are cut
            // down.
            if (GameData.party[partyIndex].statsReady) {
                // 复活属性
                if (GameData.party[partyIndex].baseStats[3] <= 0) {
                    GameData.party[partyIndex].baseStats[3] = 20;
                } else if (GameData.party[partyIndex].baseStats[3] > GameData.party[partyIndex].getMaxHp()) {
                    GameData.party[partyIndex].baseStats[3] = GameData.party[partyIndex].getMaxHp();
                }
                if (GameData.party[partyIndex].baseStats[5] > GameData.party[partyIndex].getMaxMp()) {
                    GameData.party[partyIndex].baseStats[5] = GameData.party[partyIndex].getMaxMp();
                }
                if (GameData.party[partyIndex].aiMode != 1) {
                    GameData.party[partyIndex].visible = false;
                }
            }
        }
        Main.instance.stopMusic();
        this.battle.releaseBattle();
        this.battle = null;
        this.finishLoading();
    }

    /**
     * Records the role in skillIds so later loads of the scene do not create it again, then
     * removes the actor. Type 2 plays the disappear animation and type 1 a dust effect, and render
     * advances the script when they end; type 3 and a missing actor advance at once; other types
     * remove nothing and do not advance.
     */
    public final void removeActor(short roleIndex, int actionType) {
        if (!ResourceUtils.containsShort(GameData.skillIds, roleIndex)) {
            GameData.skillIds = ResourceUtils.appendShort(GameData.skillIds, roleIndex);
        }
        Actor matchedActor;
        if ((matchedActor = this.findSpriteById(roleIndex)) != null) {
            if (actionType == 2) {
                this.spriteLayer.removeObject(matchedActor);
                this.spriteLayer.sortLayers();
                this.spriteLayer.compact();
                String disappearAnimPath = "/sys/disappear.av";
                this.vanishAnim = new Sprite2();
                this.vanishAnim.loadSheetWithPath(disappearAnimPath, "/sys/pics", 0);
                this.vanishAnim.setPosition(matchedActor.posX, matchedActor.posY);
                return;
            }
            if (actionType == 1) {
                this.dustEffect = new DustEffect(matchedActor, false);
                this.spriteLayer.removeObject(matchedActor);
                this.spriteLayer.sortLayers();
                this.spriteLayer.compact();
                return;
            }
            if (actionType != 3) {
                return;
            }
            this.spriteLayer.removeObject(matchedActor);
            this.spriteLayer.sortLayers();
            this.spriteLayer.compact();
        }
        this.script.advanceScript(0);
    }

    /**
     * Undoes the record made by removeActor, so the role is created again on the next load; only
     * the first occurrence is removed.
     */
    public final void restoreRole(int n) {
        GameData.skillIds = ResourceUtils.removeFirstShort(GameData.skillIds, n);
        this.script.advanceScript(0);
    }

    /**
     * Calls updateTurn on every NPC outside the party and on every enemy.
     */
    public final void updateSpriteStates() {
        for (int n = 0; this.spriteLayer != null && this.spriteLayer.objects != null && n < this.spriteLayer.objects.length; n++) {
            if (this.spriteLayer.objects[n] != null && this.spriteLayer.objects[n].type == 1) {
                byte aiMode;
                if ((aiMode = ((Actor) this.spriteLayer.objects[n]).aiMode) == 2) {
                    if (!ResourceUtils.containsByte(GameData.partyIds, ((Actor) this.spriteLayer.objects[n]).roleId)) {
                        ((Actor) this.spriteLayer.objects[n]).updateTurn();
                    }
                } else if (aiMode == 3) {
                    ((Actor) this.spriteLayer.objects[n]).updateTurn();
                }
            }
        }
    }

    /**
     * Suspends the scene and opens the gem screen as subState 4.
     */
    public final void openEquipUpgrade() {
        this.suspendScene();
        if (GameConfig.moreSleep) {
            try {
                System.gc();
                Thread.sleep(200L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
        this.gemScreen = new GemInlayScreen();
        this.gemScreen.load();
        this.subState = 4;
    }

    /**
     * Opens the trade screen as subState 3. The label string is matched against four fixed labels
     * to set modes 1 to 4, and an unmatched label leaves the screen's own default; n becomes
     * itemId and b the screen's state.
     */
    public final void openShop(String string, int n, String string2, byte b) {
        this.suspendScene();
        if (GameConfig.moreSleep) {
            try {
                System.gc();
                Thread.sleep(200L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
        this.tradeScreen = new ShopScreen2();
        this.tradeScreen.itemId = (byte) n;
        if (string.equals("\u4e70\u9053\u5177")) {
            this.tradeScreen.mode = 1;
        } else if (string.equals("\u5356\u9053\u5177")) {
            this.tradeScreen.mode = 2;
        } else if (string.equals("\u4e70\u88c5\u5907")) {
            this.tradeScreen.mode = 3;
        } else if (string.equals("\u5356\u88c5\u5907")) {
            this.tradeScreen.mode = 4;
        }
        if (string2 != null) {
            string2.equals("");
        }
        this.tradeScreen.state = b;
        this.tradeScreen.loadResources();
        this.subState = 3;
    }

    /**
     * Reads the ending story for endingIndex from /data/story.txt, with an optional background
     * image, wraps the text to the screen width minus both margins and starts it 5 pixels below
     * the screen.
     */
    public final void loadStory() {
        String string = ResourceUtils.readText("/data/story.txt");
        this.storyText = ResourceUtils.extractBetween(string, new StringBuffer().append("end").append(this.endingIndex).append("Story:").toString(),
                new StringBuffer().append("end").append(this.endingIndex).append("StoryEnd").toString());
        String string2;
        if ((string2 = ResourceUtils.getConfigValue(string, new StringBuffer().append("end").append(this.endingIndex).append("Back").toString())) != null
                && !string2.equals("")) {
            this.storyBackground = ResourceCache.loadImage(string2, 0);
        }
        this.storyMargin = 15;
        this.storyLines = ResourceUtils.splitAndWrapLines(this.storyText, "\r\n", GameView.instance.width - (this.storyMargin << 1));
        this.storyText = null;
        this.storyY = GameView.instance.height + 5;
    }

    /**
     * Draws the background at the top, scrolls the text up in the area below it on every second
     * frame, and shows a prompt once the last line has passed. Example without a background: 20
     * lines of 16 pixels end when storyY reaches −330 or less.
     */
    private void drawStory(Graphics graphics) {
        int n = 0;
        int n2 = GameView.instance.height;
        if (this.storyBackground != null) {
            graphics.drawImage(this.storyBackground, GameView.instance.width / 2, 0, 17);
            n = this.storyBackground.getHeight();
            n2 = GameView.instance.height - this.storyBackground.getHeight();
        }
        graphics.setClip(0, n + 10, GameView.instance.width, n2);
        for (int n3 = 0; this.storyLines != null && n3 < this.storyLines.length; n3++) {
            ResourceUtils.drawOutlinedString(graphics, this.storyLines[n3], this.storyMargin, this.storyY + ResourceUtils.fontHeight * n3, 0,
                    16777215, 36);
        }
        graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        if (!this.storyFinished) {
            if (GameView.instance.frameCounter % 2 == 0) {
                // storyLines is dropped when scrolling ends, so it is null whenever storyFinished
                // is set.
                if (this.storyY + ResourceUtils.fontHeight * this.storyLines.length > n - 10) {
                    this.storyY -= this.scrollStep;
                } else {
                    this.storyFinished = true;
                    this.storyLines = null;
                }
            }
        } else {
            ResourceUtils.drawOutlinedString(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", GameView.instance.width / 2,
                    GameView.instance.height - ResourceUtils.fontHeight, 16771409, 2171169, 33);
        }
    }

    /**
     * Loads the chapter view for chapter b. On success the transition plays and mode 4 starts;
     * otherwise the view is dropped and the mode is unchanged.
     */
    public final void openChapter(byte b) {
        this.chapterView = new ChapterView();
        if (this.chapterView.load("/data/chapter.txt", b)) {
            this.showSceneMark((byte) 0);
            this.mode = 4;
            return;
        }
        this.chapterView = null;
    }

    /**
     * Spawns a random number of clouds below a limit: 0 to 2 by default, 0 to 4 in chapter 1,
     * which also picks between two sheets and scatters them more tightly. The first cloud starts
     * right of the map by up to cloudRange at a random height; the rest lie within cloudSpread of
     * it either way, since nextInt can be negative. An empty batch counts as all gone, so render
     * spawns again in the same frame.
     */
    private void spawnClouds() {
        int n = 3;
        this.cloudSpread = 100;
        this.cloudRange = 160;
        if (GameData.chapter == 1) {
            n = 5;
            this.cloudSpread = 60;
            this.cloudRange = 80;
        }
        int n2 = Math.abs(GameView.random.nextInt()) % n;
        this.clouds = new Sprite2[n2];
        for (byte b = 0; b < n2; b++) {
            this.clouds[b] = new Sprite2();
            if (GameData.chapter == 1) {
                if (Math.abs(GameView.random.nextInt()) % 2 == 0) {
                    this.clouds[b].loadSheetWithPath("/sys/bm17.av", "/sys/pics", 0);
                } else {
                    this.clouds[b].loadSheetWithPath("/sys/bm18.av", "/sys/pics", 0);
                }
            } else {
                this.clouds[b].loadSheetWithPath("/sys/yun01.av", "/sys/pics", 0);
            }
            int x;
            int y;
            if (b == 0) {
                x = this.mapWidth + Math.abs(GameView.random.nextInt()) % this.cloudRange;
                y = Math.abs(GameView.random.nextInt()) % this.mapHeight;
            } else {
                x = this.clouds[0].posX + GameView.random.nextInt() % this.cloudSpread;
                y = this.clouds[0].posY + GameView.random.nextInt() % this.cloudSpread;
            }
            this.clouds[b].setPosition(x, y);
        }
    }

    /**
     * 0 starts the transition's exit phase and 1 its enter phase, each with a random type below
     * DEFAULT_TYPE; without a transition nothing happens.
     */
    public final void showSceneMark(byte b) {
        if (this.transition != null) {
            int type = Math.abs(GameView.random.nextInt()) % ScreenTransition.DEFAULT_TYPE;
            if (b == 0) {
                this.transition.setType(type);
                this.transition.startExit();
                return;
            }
            if (b == 1) {
                this.transition.setType(type);
                this.transition.startEnter();
            }
        }
    }

    /**
     * Finds an aiMode 1 or 2 actor by role id, searching objects and then overlays; the last match
     * in the searched array is returned, null when there is none.
     */
    public final Actor findSpriteById(short n) {
        Actor actor = null;
        for (short i = 0; this.spriteLayer != null && this.spriteLayer.objects != null && i < this.spriteLayer.objects.length; i++) {
            if (this.spriteLayer.objects[i] != null && this.spriteLayer.objects[i].type == 1
                    && (((Actor) this.spriteLayer.objects[i]).aiMode == 1 || ((Actor) this.spriteLayer.objects[i]).aiMode == 2)
                    && ((Actor) this.spriteLayer.objects[i]).roleId == n) {
                actor = (Actor) this.spriteLayer.objects[i];
            }
        }
        if (actor == null) {
            for (short i = 0; this.spriteLayer != null && this.spriteLayer.overlays != null && i < this.spriteLayer.overlays.length; i++) {
                if (this.spriteLayer.overlays[i] != null && this.spriteLayer.overlays[i].type == 1
                        && (((Actor) this.spriteLayer.overlays[i]).aiMode == 1 || ((Actor) this.spriteLayer.overlays[i]).aiMode == 2)
                        && ((Actor) this.spriteLayer.overlays[i]).roleId == n) {
                    actor = (Actor) this.spriteLayer.overlays[i];
                }
            }
        }
        return actor;
    }

    /**
     * Returns the first party member with aiMode 1, or null.
     */
    public static Actor findPlayer() {
        for (byte b1 = 0; GameData.party != null && b1 < GameData.party.length; b1++) {
            if (GameData.party[b1].aiMode == 1) {
                return GameData.party[b1];
            }
        }
        return null;
    }

    /**
     * Returns the first party member with role id n, or null.
     */
    public static Actor findSpriteByRole(short n) {
        for (byte b1 = 0; GameData.party != null && b1 < GameData.party.length; b1++) {
            if (GameData.party[b1].roleId == n) {
                return GameData.party[b1];
            }
        }
        return null;
    }

    /**
     * Renders a w×h patch around the hero into a new image filled with colour n3 and returns its
     * pixels row by row. The patch is centred on the hero horizontally with its bottom at the
     * hero's y, or its top 100 pixels above the hero when flipped. Pixels are read one at a time
     * into index row × w + column.
     */
    public final int[] captureRegion(int n, int n2, int n3) {
        int[] nArray = new int[n * n2];
        Image image = Image.createImage(n, n2);
        Graphics graphics = image.getGraphics();
        graphics.setColor(n3);
        graphics.fillRect(0, 0, n, n2);
        short n4 = (short) (GameData.party[0].posX - this.cameraX - n / 2);
        short n5 = (short) (GameData.party[0].posY - this.cameraY - n2);
        if (GameData.party[0].flipped) {
            n5 = (short) (GameData.party[0].posY - this.cameraY - 100);
        }
        graphics.translate(-n4, -n5);
        if (this.tileLayer != null) {
            this.tileLayer.paintBack(graphics, 0, 0);
        }
        if (this.spriteLayer != null) {
            this.spriteLayer.paintSprites(graphics, 0, 0);
        }
        if (this.tileLayer != null) {
            this.tileLayer.paintFront(graphics, 0, 0);
        }
        if (this.spriteLayer != null) {
            this.spriteLayer.paintExtras(graphics, 0, 0);
        }
        graphics.translate(n4, n5);
        for (int n6 = 0; n6 < n2; n6++) {
            for (int n7 = 0; n7 < n; n7++) {
                image.getRGB(nArray, n6 * n + n7, n, n7, n6, 1, 1);
            }
        }
        return nArray;
    }

    /**
     * Draws and moves a static star field in an n3×n4 area: n5 stars, rising when n6 is 0 and
     * falling when it is 1. The first call only creates the stars and draws nothing. Stars drift
     * left every second frame; one that leaves the area reappears at the entry edge or on the
     * right edge with a new drift and speed.
     */
    public static void drawStars(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        if (stars == null) {
            stars = new Image[n5];
            starDx = new byte[n5];
            starSpeed = new byte[n5];
            starX = new short[n5];
            starY = new short[n5];
            for (short s1 = 0; s1 < stars.length; s1++) {
                stars[s1] = ResourceCache.loadImage("/movie/titlest02.png", 0);
                starX[s1] = (short) (n3 - 5 - Math.abs(GameView.random.nextInt() % n3));
                starY[s1] = (short) (n4 - 5 - Math.abs(GameView.random.nextInt() % n4));
                // The drift is drawn between −starMaxDrift and −1 and the speed between 1 and
                // starMaxSpeed, as Drawing.randomRange picks them.
                starDx[s1] = (byte) Drawing.randomRange(-starMaxDrift, -1);
                starSpeed[s1] = (byte) Drawing.randomRange(1, starMaxSpeed);
            }
            return;
        }
        for (short s1 = 0; s1 < stars.length; s1++) {
            graphics.drawImage(stars[s1], starX[s1], starY[s1], 20);
            if (n6 == 0) {
                starY[s1] -= starSpeed[s1];
            } else if (n6 == 1) {
                starY[s1] += starSpeed[s1];
            }
            if (GameView.instance.frameCounter % 2 == 0) {
                starX[s1] += starDx[s1];
            }
            if (n6 == 0) {
                // Rising stars that leave re-enter either just below the bottom (up to 20 pixels)
                // or on the right edge, with even odds.
                if (starX[s1] < -5 || starX[s1] > n3 - 5 || starY[s1] < -5) {
                    starDx[s1] = (byte) Drawing.randomRange(-starMaxDrift, -1);
                    if (Math.abs(GameView.random.nextInt() % 100) < 50) {
                        starX[s1] = (short) (-5 + Math.abs(GameView.random.nextInt() % n3));
                        starY[s1] = (short) (n4 - 5 + Math.abs(GameView.random.nextInt() % 20));
                    } else {
                        starX[s1] = (short) (n3 - 5);
                        starY[s1] = (short) (-5 + Math.abs(GameView.random.nextInt() % n4));
                    }
                    starSpeed[s1] = (byte) Drawing.randomRange(1, starMaxSpeed);
                }
            } else if (n6 == 1 && (starX[s1] < -5 || starX[s1] > n3 - 5 || starY[s1] > n4 - 5)) {
                starDx[s1] = (byte) Drawing.randomRange(-starMaxDrift, -1);
                if (Math.abs(GameView.random.nextInt() % 100) < 50) {
                    starX[s1] = (short) (-5 + Math.abs(GameView.random.nextInt() % n3));
                    starY[s1] = (short) (-5 - Math.abs(GameView.random.nextInt() % 20));
                } else {
                    starX[s1] = (short) (n3 - 5);
                    starY[s1] = (short) (-5 + Math.abs(GameView.random.nextInt() % n4));
                }
                starSpeed[s1] = (byte) Drawing.randomRange(1, starMaxSpeed);
            }
        }
    }

    /**
     * The next drawStars call builds a new field.
     */
    public static void releaseStars() {
        stars = null;
        starSpeed = null;
        starDx = null;
        starY = null;
        starX = null;
    }

    /**
     * Shows the info and purchase panel as subState 6 with the given code, note, silver cost, gift
     * money, result type and pay type; the panel object is kept once created.
     */
    public final void openInfoPanel(int n, String string, int n2, int n3, byte b, byte b2) {
        if (this.shopScreen == null) {
            this.shopScreen = new ShopScreen();
        }
        this.subState = 6;
        this.shopScreen.purchaseCode = (byte) n;
        this.shopScreen.resultType = b;
        this.shopScreen.payType = b2;
        this.shopScreen.silverCost = n2;
        this.shopScreen.giftMoney = n3;
        this.shopScreen.customNote = string;
        this.shopScreen.showPurchaseInfo(this.shopScreen.purchaseCode);
    }

    /**
     * Steps the party's animation when nobody is moving. In flight, take-off and landing play once
     * and then advance the script, landing also returning to the ground with facing 0; cruising
     * loops sequence facing % 4 + 4 every eventInterval frames. On the ground, sheets with more
     * than four sequences switch facings 0 to 3 to their idle forms 4 to 7, e.g. facing 2 to 6;
     * smaller sheets hold frame 0.
     */
    private static void updatePlayerAnim() {
        if (flying) {
            if (takingOff) {
                if (GameData.party[0].sprite.getFrame() >= GameData.party[0].sprite.getFrameCount() - 1) {
                    GameData.party[0].sprite.setSequence(0);
                    takingOff = false;
                    GameView.instance.gameScreen.script.advanceScript(0);
                    return;
                }
                if (GameView.instance.frameCounter % 2 == 0) {
                    GameData.party[0].sprite.nextFrame(false);
                }
            } else if (landing) {
                if (GameData.party[0].sprite.getFrame() >= GameData.party[0].sprite.getFrameCount() - 1) {
                    GameData.party[0].stopFlying(GameData.party[0].posX, GameData.party[0].posY, GameData.party[0].facing);
                    GameData.party[0].setFacing(0);
                    landing = false;
                    GameView.instance.gameScreen.script.advanceScript(0);
                    return;
                }
                if (GameView.instance.frameCounter % 2 == 0) {
                    GameData.party[0].sprite.nextFrame(false);
                }
            } else if (GameView.instance.frameCounter % GameData.eventInterval == 0) {
                GameData.party[0].sprite.setSequence(GameData.party[0].facing % 4 + 4);
                GameData.party[0].nextFrame(true);
            }
        } else {
            for (byte b1 = 0; GameData.party != null && b1 < GameData.party.length; b1++) {
                if (GameData.party[b1].sprite.getSequenceCount() <= 4) {
                    GameData.party[b1].setSpriteFrame(0);
                } else {
                    if (GameData.party[b1].facing == 0) {
                        GameData.party[b1].setFacing(4);
                    } else if (GameData.party[b1].facing == 1) {
                        GameData.party[b1].setFacing(5);
                    } else if (GameData.party[b1].facing == 2) {
                        GameData.party[b1].setFacing(6);
                    } else if (GameData.party[b1].facing == 3) {
                        GameData.party[b1].setFacing(7);
                    }
                    if (GameView.instance.frameCounter % GameData.eventInterval == 0) {
                        GameData.party[b1].nextFrame(true);
                    }
                }
            }
        }
    }

    /**
     * 更新任务NPC头顶的任务标记
     */
    public final void startSceneEvent(int n) {
        // configs[s][1] is the role id of the quest's NPC, and the marker sequence is the quest's
        // state in GameData.events, 0 when the quest is not taken yet. The marker sheet loads once
        // per actor.
        Quest.loadTasks();
        short s;
        short s2;
        Actor actor;
        if ((s = Quest.findIndex(n)) >= 0 && Quest.configs != null && Quest.configs[s] != null && Quest.configs[s].length >= 2
                && (s2 = Quest.configs[s][1]) > 0 && (actor = this.findSpriteById(s2)) != null) {
            byte state = 0;
            short s3;
            if ((s3 = Quest.findIndexById(GameData.events, n)) >= 0) {
                state = GameData.events[s3].state;
            }
            if (actor.headSprite == null) {
                actor.headSprite = new Sprite2();
                actor.headSprite.loadSheetWithPath("/av/renwu01.av", "/av/pics", 0);
            }
            if (actor.headSprite != null) {
                actor.headSprite.setSequence(state);
            }
        }
    }

    /**
     * Puts the hero at (n, n2) facing n3 % 4 with the matching sheet. On the ground the avatar
     * sheet is reloaded only when its path changed or under fullReload; in flight the flying sheet
     * is used when flipped, speed becomes 6 and other members are hidden. Bounds are rebuilt when
     * the sheet changed, then the trail and the battlers are synced.
     */
    public static void setCameraOffset(int n, int n2, int n3) {
        String string = null;
        if (!flying) {
            String string2 = null;
            if (GameData.party[0].sprite != null && GameData.party[0].sprite.sheet != null) {
                string2 = GameData.party[0].sprite.sheet.sourceName;
            }
            short s;
            if ((s = GameData.roleIndex(GameData.party[0].roleId)) < 0) {
                return;
            }
            String string3;
            String string4 = string3 = GameData.roleAvatars[s];
            if (string3 != null && string3.indexOf("/") < 0) {
                string4 = new StringBuffer().append("/role/").append(string3).toString();
            }
            // Ground speed is set to 5 on every ground placement.
            GameData.party[0].speed = 5;
            if (string4 != null && !string4.equals(string2) || GameConfig.fullReload) {
                GameData.party[0].sprite.loadSheetWithPath(string4, "pics", 1);
                GameData.party[0].initBounds();
            }
            GameData.party[0].setSpriteFrame(0);
        } else {
            if (GameData.party[0].flipped) {
                string = "/av/rolefly01.av";
            }
            String string5 = null;
            if (GameData.party[0].sprite != null && GameData.party[0].sprite.sheet != null) {
                string5 = GameData.party[0].sprite.sheet.sourceName;
            }
            GameData.party[0].sprite.loadSheetWithPath(string, "/av/pics", 0);
            GameData.party[0].speed = 6;
            if (GameData.chapter == 1) {
                GameData.party[0].speed = 6;
            }
            GameData.party[0].setFacing(GameData.party[0].facing % 4);
            GameData.party[0].setSpriteFrame(0);
            if (!GameData.party[0].sprite.sheet.sourceName.equals(string5)) {
                GameData.party[0].initBounds();
            }
            for (byte b = 0; b < GameData.party.length; b++) {
                if (b != 0) {
                    GameData.party[b].visible = false;
                }
            }
        }
        GameData.party[0].setPosition(n, n2);
        GameData.party[0].setFacing(n3 % 4);
        GameData.party[0].initTrail();
        GameData.syncBattlers(GameData.party);
    }

    /**
     * Acts only under fullReload: frees the scene's images and objects and sets reusingScene, so
     * the next loadMap restores instead of rebuilding. Otherwise the scene stays in memory
     * untouched.
     */
    public final void suspendScene() {
        if (GameConfig.fullReload) {
            this.subState = 0;
            this.tileLayer.reload();
            this.spriteLayer.clearSprites();
            this.spriteLayer.clearObjects();
            this.reusingScene = true;
        }
    }

    /**
     * Sets the chapter and resets the hero's battle and flip state; a positive b copies start
     * point b (1-based) into bagCounts, so b 2 takes the second row. With a transition only its
     * enter phase starts here; without one startLoading runs at once. Exit, busy and flight flags
     * are cleared.
     */
    public final void changeScene(short s, byte b) {
        GameData.chapter = s;
        if (GameData.party != null) {
            GameData.party[0].inBattleMode = false;
            GameData.party[0].battling = false;
            GameData.party[0].flipped = false;
        }
        if (b > 0) {
            GameData.loadSceneChange();
            short index;
            if (GameData.scenePaths != null && (index = GameData.indexOfScene((int) s)) >= 0
                    && (startPoints = GameData.scenePaths[index]) != null) {
                GameData.bagCounts = startPoints[b - 1];
            }
        }
        if (this.transition != null) {
            this.showSceneMark((byte) 1);
        } else {
            this.startLoading();
        }
        this.exiting = false;
        this.busy = false;
        flying = false;
        flyingStart = false;
    }

    /**
     * Marks NPCs that offer a quest: type 2 quests (configs[s][0]) that are not yet accepted or
     * have a non-zero third config value, and that Quest.canAccept allows.
     */
    private void refreshQuests() {
        Quest.loadTasks();
        for (short s1 = 0; Quest.ids != null && s1 < Quest.ids.length; s1++) {
            if (Quest.configs != null && Quest.configs[s1] != null && Quest.configs[s1][0] == 2
                    && (Quest.configs[s1].length >= 3 && (Quest.configs[s1].length < 3 || Quest.configs[s1][2] != 0)
                    || !ResourceUtils.containsShort(Quest.acceptedIds, Quest.ids[s1])) && Quest.canAccept(Quest.ids[s1])) {
                this.startSceneEvent(Quest.ids[s1]);
            }
        }
    }

    /**
     * Clears the static start-point and flight state and drops every view and layer, so the next
     * load builds everything fresh.
     */
    public final void reset() {
        startPoint = -1;
        flyingStart = false;
        flying = false;
        this.reusingScene = false;
        startPoints = null;
        GameMenuPanel.clearImages();
        this.menuView = null;
        this.battle = null;
        this.shopScreen = null;
        this.giftPanel = null;
        this.tradeScreen = null;
        this.gemScreen = null;
        this.unusedView = null;
        this.tileLayer = null;
        if (Scene.instance != null) {
            Scene.instance.extras = null;
        }
        Scene.instance = null;
        this.spriteLayer = null;
    }

    /**
     * Formats a three-digit number as a version: hundreds first, then tens and ones after a dot,
     * with a trailing zero dropped. 123 gives "1.23", 120 gives "1.2", 105 gives "1.05" and 100
     * gives "1".
     */
    public static String formatVersion(int n) {
        String string = "";
        int n2 = n / 100;
        int n3 = n % 100 / 10;
        int n4 = n % 100 % 10;
        String result = new StringBuffer().append(string).append(n2).toString();
        if (n3 > 0) {
            result = new StringBuffer().append(result).append(".").append(n3).toString();
            if (n4 > 0) {
                result = new StringBuffer().append(result).append(n4).toString();
            }
        } else if (n4 > 0) {
            result = new StringBuffer().append(result).append(".0").append(n4).toString();
        }
        return result;
    }
}
