package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Runs one battle: builds allies, enemies and layout in loadBattle, and clears per-battle state
 * again in releaseBattle.
 */
public final class TransitionView {

    private LoadingScreen battleHost;

    byte state;

    Palette palette;

    private Image mapImage;

    private Image overlayImage;

    private Sprite2[] decorSprites;

    private Image[] decorImages;

    private Image battleBackground;

    Actor[] enemies;

    private boolean loaded = false;

    private byte menuIndex;

    private Actor targetActor;

    byte actionType;

    boolean finished;

    Actor[] allies;

    private Image heroFace;

    Actor activeActor;

    private Actor focusActor;

    short[] turnOrder;

    private DustEffect[] dustEffects;

    boolean escaped;

    private boolean victory;

    private Image panelImage;

    private Image cursorImage;

    private Image dialogTopImage;

    private Image dialogBottomImage;

    private Image attackImage;

    private Image yesNoImage;

    private boolean showYesNo;

    private Image menuImage;

    private Image menuSelImage;

    private String message;

    BattleCommand command;

    private Image hpBarImage;

    private Image mpBarImage;

    private Image statusImage;

    private String[][] menuTexts;

    private short[] menuIds;

    private long[] timers;

    private Image iconsImage;

    private Sprite2[][] effectSprites;

    private Image victoryImage;

    private Image defeatImage;

    private Image levelUpImage;

    private Image numberImage;

    private Sprite2 cursorSprite;

    private short[][] itemLists;

    static byte battlePhase;

    static byte nextPhase;

    private boolean menuOpen;

    private boolean itemMenuOpen;

    private Image windowImage;

    private Image windowEdgeImage;

    private boolean skillMenuOpen;

    private byte skillIndex;

    static byte battleMode;

    static boolean firstTurn = true;

    private byte itemIndex;

    private short[][][] hitFrames;

    private short[][][] hitOffsets;

    private byte[] hitCounts;

    private byte[] hitTimers;

    private byte[] hitTypes;

    private byte effectIndex;

    private short selectedSkill;

    private short[][][] magicFrames;

    private short[][][] magicOffsets;

    private byte[] magicCounts;

    private byte[] magicTimers;

    private byte[] magicTypes;

    private Sprite2[] magicSprites;

    private byte magicIndex;

    private short selectedItem;

    private boolean magicPlaying;

    private Sprite2 skillSprite;

    private short[][] skillFrames;

    private short[][] skillOffsets;

    private byte skillFrame;

    private byte skillTimer;

    private Sprite2 itemSprite;

    private short selectedTarget;

    private DamageNumber[] damageNumbers;

    private DamageNumber[] healNumbers;

    private boolean shaking;

    private Sprite2[] buffSprites;

    static int shakeOffset;

    static Image shadowImage;

    private Image flashImage;

    boolean bossBattle;

    private short[][] escapeTable;

    private short[][] dropTable;

    private Sprite2 deathSprite;

    private byte deathFrame;

    private boolean fading;

    public TransitionView() {
        byte[] values = {1, 2, 3, 4, 5, 6};
        // -1 means nothing is selected yet for skill, item and target.
        selectedSkill = -1;
        selectedItem = -1;
        selectedTarget = -1;
    }

    /**
     * Loading starts at state 0 and runs behind a LoadingScreen, which also shows the progress
     * values set in loadBattle.
     */
    public final void startLoading() {
        this.battleHost = new LoadingScreen();
        this.state = 0;
        this.battleHost.start();
    }

    /**
     * Returns false if any exception escapes, so the caller can tell a failed load from a finished
     * one. The progress steps (20, 30, 40, 50, 70, 90, 100) only drive the loading bar.
     */
    private boolean loadBattle() {
        try {
            // With noCache set, caches are emptied before loading and again at the end, so battle
            // assets do not stay resident after this call.
            if (GameConfig.noCache) {
                ResourcePack.clear();
                ResourceCache.clear();
            }
            if (GameConfig.moreSleep) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                } catch (InterruptedException e) {}
            }
            battleMode = 1;
            Drawing.preload(1);
            Drawing.preload(2);
            Drawing.preload(3);
            Drawing.preload(4);
            // Each image group is loaded only while its first field is null, so a reused view
            // keeps the images it already has.
            if (this.panelImage == null) {
                this.panelImage = ResourceCache.loadImage("/battle/pj01.png", 0);
                this.cursorImage = ResourceCache.loadImage("/battle/pj06.png", 0);
                this.dialogTopImage = ResourceCache.loadImage("/sys/pj13.png", 0);
                this.dialogBottomImage = ResourceCache.loadImage("/sys/pj14.png", 0);
                this.attackImage = ResourceCache.loadImage("/battle/pj07.png", 0);
            }
            if (this.windowImage == null) {
                this.windowImage = ResourceCache.loadImage("/sys/pj02.png", 0);
                this.windowEdgeImage = ResourceCache.loadImage("/sys/pj03.png", 0);
            }
            if (this.menuImage == null) {
                this.menuImage = ResourceCache.loadImage("/sys/pj04.png", 0);
                this.menuSelImage = ResourceCache.loadImage("/sys/pj05.png", 0);
            }
            if (this.yesNoImage == null) {
                this.yesNoImage = ResourceCache.loadImage("/sys/yn.png", 0);
            }
            Drawing.preload(1);
            Drawing.preload(2);
            this.battleHost.progress = 20;
            // A path ending in ".map" is composed from layers; any other non-empty path is loaded
            // as a single image.
            if (GameView.instance.gameScreen.battleMapPath != null && !GameView.instance.gameScreen.battleMapPath.equals("")) {
                if (GameView.instance.gameScreen.battleMapPath.endsWith(".map")) {
                    this.mapImage = ResourceUtils.createImageFromLayers(GameView.instance.gameScreen.battleMapPath);
                } else {
                    this.mapImage = ResourceCache.loadImage(GameView.instance.gameScreen.battleMapPath, 0);
                }
            }
            if (GameView.instance.gameScreen.decorPaths != null) {
                // Only the first decor path decides the format, so all decor paths must share it.
                // Animated ".av" decor also needs a matching decorOffsets entry per path.
                if (GameView.instance.gameScreen.decorPaths[0].endsWith(".av")) {
                    this.decorSprites = new Sprite2[GameView.instance.gameScreen.decorPaths.length];
                    for (int i = 0; i < GameView.instance.gameScreen.decorPaths.length; i++) {
                        this.decorSprites[i] = new Sprite2();
                        this.decorSprites[i].loadSheet(GameView.instance.gameScreen.decorPaths[i], 0);
                        this.decorSprites[i].setOffset(GameView.instance.gameScreen.decorOffsets[i][0], GameView.instance.gameScreen.decorOffsets[i][1]);
                        this.decorSprites[i].looping = true;
                    }
                } else {
                    this.decorImages = new Image[GameView.instance.gameScreen.decorPaths.length];
                    for (int i = 0; i < GameView.instance.gameScreen.decorPaths.length; i++) {
                        this.decorImages[i] = ResourceCache.loadImage(GameView.instance.gameScreen.decorPaths[i], 0);
                    }
                }
            }
            this.battleHost.progress = 30;
            this.battleBackground = ResourceCache.loadImage("/battle/240btsa01.png", 0);
            String positions = ResourceUtils.extractSection(ResourceUtils.readText("/data/bpos.txt"), "team:", "teamEnd");
            String positionsText = ResourceUtils.readText("/data/bpos.txt");
            String teamSection = ResourceUtils.extractSection(positionsText, "team:", "teamEnd");
            String enemySection = ResourceUtils.extractSection(positionsText, "enemy:", "enemyEnd");
            short[] allyX = new short[this.allies.length];
            short[] allyY = new short[this.allies.length];
            // Ally positions exist only for parties of 1 to 3. Any other size keeps all-zero
            // coordinates. A party of one reads single values, not arrays.
            if (this.allies.length == 1) {
                String section = ResourceUtils.extractSection(teamSection, "amount1:", "amount1End");
                allyX[0] = ResourceUtils.getConfigShort(section, "x");
                allyY[0] = ResourceUtils.getConfigShort(section, "y");
            } else if (this.allies.length == 2) {
                String section = ResourceUtils.extractSection(teamSection, "amount2:", "amount2End");
                allyX = ResourceUtils.getShortArrayConfig(section, "x");
                allyY = ResourceUtils.getShortArrayConfig(section, "y");
            } else if (this.allies.length == 3) {
                String section = ResourceUtils.extractSection(teamSection, "amount3:", "amount3End");
                allyX = ResourceUtils.getShortArrayConfig(section, "x");
                allyY = ResourceUtils.getShortArrayConfig(section, "y");
            }
            // A preset turnOrder is used as it stands. The count below is only worked out when no
            // enemy list was given.
            if (this.turnOrder == null) {
                // Base enemy count depends on screen height: 3 at 240 px or more, 2 at 204 to 239,
                // otherwise 1. A positive enemyCountOverride replaces it.
                byte b = 1;
                if (GameView.instance.height >= 240) {
                    b = 3;
                } else if (GameView.instance.height >= 204) {
                    b = 2;
                }
                if (GameView.instance.gameScreen.enemyCountOverride > 0) {
                    b = GameView.instance.gameScreen.enemyCountOverride;
                }
                short[] enemyIds = null;
                short[] enemyRates = null;
                if (GameView.instance.gameScreen.encounter != null) {
                    enemyIds = GameView.instance.gameScreen.encounter.enemyIds;
                    enemyRates = GameView.instance.gameScreen.encounter.enemyRates;
                } else {
                    byte area = GameView.instance.gameScreen.tickCount;
                    if (GameView.instance.gameScreen.areaEncounters != null && GameView.instance.gameScreen.areaEncounters[area] != null) {
                        enemyIds = GameView.instance.gameScreen.areaEnemyIds[area];
                        enemyRates = GameView.instance.gameScreen.areaEnemyRates[area];
                    }
                }
                // Randomly reduce the enemy count by one or two
                int roll = Math.abs(GameView.random.nextInt()) % 100;
                // Roll 41-80 (40%) removes one enemy if more than one; roll 11-40 (30%) removes
                // two only if more than two; 0-10 and 81-99 keep the count. Example: base 3 with
                // roll 20 gives 1; base 2 with roll 20 stays 2.
                if (roll <= 80) {
                    if (roll > 40) {
                        if (b > 1) {
                            b = (byte) (b - 1);
                        }
                    } else if (roll > 10) {
                        if (b > 2) {
                            b = (byte) (b - 2);
                        }
                    }
                }
                this.actionType = b;
                // In debug builds the fixed debug count wins over the rolled one.
                if (GameConfig.debug) {
                    this.actionType = GameData.debugEnemyCount;
                }
                if (enemyIds != null) {
                    if (enemyRates != null) {
                        short[] chosen = null;
                        // A single roll for the whole table: every entry whose rate is at least
                        // the roll is taken. Higher rates are therefore picked more often, and a
                        // rate of 99 or more is always picked.
                        int rateRoll = Math.abs(GameView.random.nextInt()) % 100;
                        for (byte i = 0; i < enemyRates.length; i++) {
                            if (rateRoll <= enemyRates[i]) {
                                chosen = ResourceUtils.appendShort(chosen, enemyIds[i]);
                            }
                        }
                        if (chosen != null) {
                            // Pad or trim the chosen list from the end of the enemy table
                            int diff = chosen.length - this.actionType;
                            // Missing slots are filled from the end of enemyIds backwards.
                            // Example: count 3, one chosen, table of 4 ids adds ids[3] then
                            // ids[2]. A table shorter than the shortfall adds fewer, so the final
                            // count can stay below the target.
                            if (diff < 0) {
                                for (byte i = 0; i < Math.abs(diff); i++) {
                                    if (enemyIds.length - 1 - i >= 0 && enemyIds.length - 1 - i < enemyIds.length) {
                                        chosen = ResourceUtils.appendShort(chosen, enemyIds[(enemyIds.length - 1) - i]);
                                    }
                                }
                            } else if (diff > 0) {
                                for (byte i = 0; i < Math.abs(diff); i++) {
                                    if (enemyIds.length - 1 - i >= 0 && enemyIds.length - 1 - i < enemyIds.length) {
                                        chosen = ResourceUtils.removeShortAt(chosen, enemyIds[(enemyIds.length - 1) - i]);
                                    }
                                }
                            }
                            this.turnOrder = chosen;
                            // The count always follows the real list length after padding or
                            // trimming.
                            this.actionType = (byte) this.turnOrder.length;
                        }
                    }
                    // Reached when no rates exist or no entry passed the roll. Each slot is then
                    // an independent uniform pick, so duplicates are possible.
                    if (this.turnOrder == null) {
                        for (byte i = 0; i < this.actionType; i++) {
                            this.turnOrder = ResourceUtils.appendShort(this.turnOrder, enemyIds[(byte) (Math.abs(GameView.random.nextInt()) % enemyIds.length)]);
                        }
                    }
                }
            } else {
                this.actionType = (byte) this.turnOrder.length;
            }
            short[] enemyX = null;
            short[] enemyY = null;
            // Enemy layouts exist only for 1 to 3 enemies. Any other count leaves enemyX null, and
            // enemy setup below fails.
            if (this.actionType == 1) {
                String section = ResourceUtils.extractSection(enemySection, "amount1:", "amount1End");
                enemyX = ResourceUtils.getShortArrayConfig(section, "x");
                enemyY = ResourceUtils.getShortArrayConfig(section, "y");
            } else if (this.actionType == 2) {
                String section = ResourceUtils.extractSection(enemySection, "amount2:", "amount2End");
                enemyX = ResourceUtils.getShortArrayConfig(section, "x");
                enemyY = ResourceUtils.getShortArrayConfig(section, "y");
            } else if (this.actionType == 3) {
                String section = ResourceUtils.extractSection(enemySection, "amount3:", "amount3End");
                enemyX = ResourceUtils.getShortArrayConfig(section, "x");
                enemyY = ResourceUtils.getShortArrayConfig(section, "y");
            }
            this.battleHost.progress = 40;
            EnemyData.attackInfo();
            // If no enemy list was produced, turnOrder is still null here, and the outer catch
            // makes the load return false.
            this.enemies = new Actor[this.turnOrder.length];
            this.battleHost.progress = 50;
            byte b = 0;
            // Any exception while building an enemy stops the loop. That slot and all later ones
            // stay null, but loading still continues.
            try {
                while (b < this.turnOrder.length) {
                    this.enemies[b] = null;
                    short index = EnemyData.findEnemyIndex(this.turnOrder[b]);
                    // An unknown enemy id leaves its slot null.
                    if (index >= 0) {
                        String path = new StringBuffer().append("/enemy/").append(EnemyData.enemyTips[index]).toString();
                        // Only ".av" sheets create an Actor. For any other name the slot is still
                        // null at the name assignment, which throws into the catch above.
                        if (path.endsWith(".av")) {
                            this.enemies[b] = new Actor();
                            this.enemies[b].kind = 1;
                            this.enemies[b].linkedSprite = new Sprite2();
                            this.enemies[b].linkedSprite.loadSheetWithPath(path, "pics", 0);
                            // Starts each enemy on a random frame so identical enemies do not
                            // animate in step.
                            int anim = Math.abs(GameView.random.nextInt()) % this.enemies[b].linkedSprite.getFrameCount();
                            this.enemies[b].playAnim(anim);
                            this.enemies[b].refreshBounds();
                            this.enemies[b].monsterId = this.turnOrder[b];
                            short[] hitRects = this.enemies[b].linkedSprite.getHitRects(0, 1);
                            if (hitRects != null) {
                                // The first hit rect's size gives the enemy's height and width,
                                // used later to place numbers above it.
                                this.enemies[b].spawnX = hitRects[2];
                                this.enemies[b].spawnY = hitRects[3];
                            }
                        }
                        this.enemies[b].name = EnemyData.enemyNames[index];
                        this.enemies[b].obstacles = new EnemyData(this.turnOrder[b], path);
                        this.enemies[b].homeX = enemyX[b];
                        this.enemies[b].homeY = enemyY[b];
                        this.enemies[b].active = true;
                        this.enemies[b].portrait = ResourceCache.loadImage(new StringBuffer().append("/face/").append(EnemyData.enemyIntros[index]).append(".png").toString(), 0);
                    }
                    b++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.battleHost.progress = 70;
            this.heroFace = ResourceCache.loadImage("/face/dgnzj.png", 0);
            for (byte i = 0; i < this.allies.length; i++) {
                String[] faceNames = {"dgnzj", "dgnvzja", "dgnvzjb"};
                // monsterId must be 1 to 3; it indexes faceNames and is also embedded in the head
                // image paths.
                this.allies[i].iconImage = ResourceCache.loadImage(new StringBuffer().append("/face/").append(faceNames[this.allies[i].monsterId - 1]).append(".png").toString(), 0);
                this.allies[i].portrait = ResourceCache.loadImage(new StringBuffer().append("/face/240head0").append(this.allies[i].monsterId).append("t.png").toString(), 0);
                this.allies[i].frameImage = ResourceCache.loadImage(new StringBuffer().append("/battle/240head0").append(this.allies[i].monsterId).append("s.png").toString(), 0);
                this.allies[i].kind = 1;
                this.allies[i].linkedSprite = new Sprite2();
                String sheetPath = this.allies[i].label;
                this.allies[i].linkedSprite.loadSheetWithPath(sheetPath, "pics", 0);
                this.allies[i].linkedSprite.setSequence(0);
                this.allies[i].homeX = allyX[i];
                this.allies[i].homeY = allyY[i];
                this.allies[i].offsetX = 0;
                this.allies[i].offsetY = 0;
                this.allies[i].active = true;
                Vector vector = new Vector();
                this.allies[i].items = null;
                // Collect the usable battle items the ally carries
                for (byte j = 0; this.allies[i].equipment != null && j < this.allies[i].equipment.length; j++) {
                    short itemType = Listener.indexOf(this.allies[i].equipment[j].id);
                    // Only items whose type entry is 1 and whose count is above zero are offered
                    // in battle. items stays null when none qualify.
                    if (itemType >= 0 && Listener.typeTable[itemType] == 1 && this.allies[i].equipment[j].count > 0) {
                        vector.addElement(this.allies[i].equipment[j]);
                    }
                }
                if (vector.size() > 0) {
                    this.allies[i].items = new Listener[vector.size()];
                    for (byte j = 0; j < this.allies[i].items.length; j++) {
                        this.allies[i].items[j] = (Listener) vector.elementAt(j);
                    }
                }
            }
            // Assumes at least one ally; the first ally acts first.
            this.activeActor = this.allies[0];
            this.focusActor = this.activeActor;
            this.battleHost.progress = 90;
            this.finished = false;
            EnemyData.clearEnemyData();
            battlePhase = 1;
            Main.instance.playMusic(GameData.inBattleMusic, -1, GameConfig.defaultLevel);
            this.battleHost.progress = 100;
            if (GameConfig.noCache) {
                ResourcePack.clear();
                ResourceCache.clear();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resets every per-battle field on the allies so they carry no battle state into the next
     * fight, then drops this view's references, including gameScreen.battleView.
     */
    public final void releaseBattle() {
        this.loaded = false;
        for (byte b = 0; this.allies != null && b < this.allies.length; b++) {
            this.allies[b].linkedSprite = null;
            this.allies[b].actionState = 0;
            this.allies[b].actionTarget = null;
            this.allies[b].actionStep = 1;
            this.allies[b].frameTimer = 0;
            this.allies[b].frameIndex = 0;
            this.allies[b].items = null;
            this.allies[b].offsetY = 0;
            this.allies[b].offsetX = 0;
            this.allies[b].moveStep = 0;
            this.allies[b].lastActionTime = 0L;
            this.allies[b].missCount = 0;
            this.allies[b].hitCount = 0;
            this.allies[b].comboCount = 0;
            this.allies[b].skillList = null;
            this.allies[b].effectList = null;
            this.allies[b].defending = false;
            this.allies[b].buffList = null;
            this.allies[b].dead = false;
            this.allies[b].debuffList = null;
            this.allies[b].flashing = false;
            this.allies[b].blinkTimer = 0;
            this.allies[b].thumbImage = null;
            this.allies[b].portrait = null;
            this.allies[b].frameImage = null;
            this.allies[b].iconImage = null;
            this.allies[b].acted = false;
        }
        this.allies = null;
        this.enemies = null;
        this.heroFace = null;
        GameView.instance.gameScreen.battleView = null;
        EnemyData.loadedData = null;
        if (GameConfig.noCache) {
            Drawing.unloadAll();
            ResourceCache.clear();
        }
        if (GameConfig.moreSleep) {
            try {
                System.gc();
                Thread.sleep(200L);
                return;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Applies one turn of regeneration and timed effects. Returns true when a number was queued,
     * so the caller can wait for it to display.
     */
    private boolean applyTurnEffects(Actor face, boolean isAlly) {
        if (isAlly) {
            // Artifact recovery rates are percentages of getLife/getMagic, with integer division.
            // Example: rate 5 and 200 gives 10; anything under 1 is dropped and shows nothing.
            int hpGain = Artifact.sumRecoverHpRate(face.monsterId) * face.getLife() / 100;
            int mpGain = Artifact.sumRecoverMpRate(face.monsterId) * face.getMagic() / 100;
            if (hpGain > 0) {
                addStatChange(face, 0, hpGain, 1);
            }
            if (mpGain > 0) {
                addStatChange(face, 1, mpGain, 1);
            }
        }
        boolean shown = false;
        // hitArea[b] counts the turns left for effect slot b, and statBonus[b] is its amount per
        // turn. Only slot 0 (HP) and slot 1 (MP) change stats. Other slots are only counted down.
        for (byte b = 0; face.hitArea != null && b < face.hitArea.length; b++) {
            if (face.hitArea[b] > 0) {
                if (b == 0 || b == 1) {
                    int style = 1;
                    if (isAlly) {
                        if (b == 0) {
                            // The second argument is the cap passed to clampAdd: getLife/getMagic
                            // for allies, statValues[1]/[3] for enemies.
                            face.baseAttackStats[3] = clampAdd(face.baseAttackStats[3], face.getLife(), face.statBonus[b]);
                        } else if (b == 1) {
                            style = 3;
                            face.baseAttackStats[5] = clampAdd(face.baseAttackStats[5], face.getMagic(), face.statBonus[b]);
                        }
                    } else if (b == 0) {
                        face.obstacles.statValues[0] = clampAdd(face.obstacles.statValues[0], face.obstacles.statValues[1], face.statBonus[b]);
                    } else if (b == 1) {
                        style = 3;
                        face.obstacles.statValues[2] = clampAdd(face.obstacles.statValues[2], face.obstacles.statValues[3], face.statBonus[b]);
                    }
                    short x = face.homeX;
                    int y = face.homeY - face.spawnY;
                    if (b == 1) {
                        // Shifts MP numbers down 5 px so they do not overlap HP numbers shown in
                        // the same turn.
                        y += 5;
                    }
                    // Switches to phase 12 while heal numbers are showing.
                    battlePhase = 12;
                    this.healNumbers = DamageNumber.append(this.healNumbers, new DamageNumber(face.statBonus[b], 1, style, x, y, isAlly));
                    shown = true;
                }
                face.hitArea[b]--;
                // The bonus is cleared when the counter expires, so a slot with no turns left
                // never keeps applying an amount.
                if (face.hitArea[b] == 0) {
                    face.statBonus[b] = 0;
                }
            } else {
                // A negative counter is treated as expired and reset.
                face.hitArea[b] = 0;
                face.statBonus[b] = 0;
            }
        }
        return shown;
    }

    /**
     * Counts moved down by one per call and never leaves it below zero.
     */
    private static void tickCooldown(Actor actor) {
        if (actor.moved > 0) {
            actor.moved--;
            return;
        }
        actor.moved = 0;
    }
}
