package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runs one battle: builds allies, enemies and layout in loadBattle, and clears per-battle state
 * again in releaseBattle.
 *
 * Per-frame battle driver: it runs the turn gauges for allies and enemies, the battle phases and
 * the reward settlement when a battle ends. battlePhase, battleType and actionDirection are
 * static, so every instance shares them.
 *
 * Draws battle units and plays their scripted action animations. battlePhase picks the mode: in
 * phase 3 renderUnit plays activeUnit's action, and in phase 4 drawActorAnimation plays
 * currentActor's action.
 *
 * Battle screen state for turn order, unit actions, floating numbers and defeat effects.
 *
 * Battle state and helpers: damage formulas, the level-up result screen and
 * post-battle reward rolls.
 *
 * Applies skill side effects between allies and enemies, queues hit sprites and floating numbers,
 * and tiles the black backdrop.
 */
public final class TransitionView {

    /**
     * Loading screen drawn while state is 0; prepare drops the reference once loading succeeds.
     */
    private LoadingScreen battleHost;

    /**
     * 0 while loading, so drawBattle only paints battleHost; prepare sets it to 1 after loadBattle
     * succeeds.
     */
    byte state;

    /**
     * Menu currently on screen: the skill list from openSkillMenu, the consumable list from
     * openItemMenu, or the reward list from rollRewards. Each of them replaces the previous
     * instance.
     */
    Palette animator;

    /**
     * Backdrop chosen from gameScreen.battleMap; when it stays null, drawBattle fills the screen
     * with a flat colour instead.
     */
    private Image background;

    /**
     * Mirrored copy of the background, drawn on the right half of wide screens
     */
    private Image mirroredBackground;

    /**
     * Animated decorations built from decorPaths when the first path is an ".av" sheet; each is
     * placed at the matching enemyPositions entry.
     */
    private Sprite2[] effectAnims;

    /**
     * Still images for the decorations when decorPaths does not start with an ".av" path; drawn at
     * enemyPositions.
     */
    private Image[] effectFrames2;

    /**
     * Marker image that drawOverlay centres above the acting ally or above each selected target.
     */
    private Image battleBackground;

    /**
     * Enemy line-up built by loadBattle from battleEnemyIds; slot i is referred to as id i + 10 in
     * target lists.
     */
    Actor[] enemies;

    /**
     * Set by prepare and cleared first thing in releaseBattle; drawBattle returns before touching
     * the unit arrays while it is false.
     */
    private boolean active = false;

    /**
     * Toggles between 0 and 3 on every second frame; lifts markers and turn-bar portraits of
     * targeted units to make them bob.
     */
    private byte bobOffset;

    /**
     * Enemy whose turn is playing in phase 4; the gauge scan sets it back to null while it walks
     * the allies.
     */
    private Actor currentActor;

    /**
     * Number of enemies in the line-up; the wrap-around target searches treat slots up to
     * enemyCount - 1 as valid.
     */
    byte enemyCount;

    /**
     * When set, a full ally gauge goes straight to updateState with the remembered command instead
     * of opening the command wheel.
     */
    boolean autoBattle;

    /**
     * Party for this battle; it has to be assigned before prepare, as loadBattle reads its length
     * for the line-up.
     */
    Actor[] allies;

    /**
     * Extra portrait badge drawn over the panel portrait for one role.
     */
    private Image skillImage;

    /**
     * Ally whose turn it is; menus, updateState and loadActionState all act on it. The gauge scan
     * clears it while enemies are checked.
     */
    Actor activeUnit;

    /**
     * Ally shown in the bottom panel; normally the same as activeUnit, but single-ally target
     * selection points it at the chosen ally.
     */
    private Actor activeUnit2;

    /**
     * Enemy ids for this battle; a list set before loading is used as is, otherwise loadBattle
     * rolls one.
     */
    short[] battleEnemyIds;

    /**
     * Dust effect per enemy slot, created lazily when the first enemy dies; a slot returns to null
     * when its effect ends.
     */
    private DustEffect[] deathEffects;

    boolean cannotFlee;

    /**
     * Result of the last rollCounterBonus call: true when its bonus roll succeeded, false when it
     * failed. Callers read it right after the call.
     */
    private boolean paused;

    /**
     * Image drawn at the lower left beside the panel and again in the centre behind the command
     * wheel.
     */
    private Image actionWheel;

    /**
     * Command wheel tile sheet: five columns by two rows; the second row (index + 5) is the
     * highlighted version of the same slot.
     */
    private Image backgroundImage;

    private Image borderImage;

    private Image menuIconB;

    private Image battleIconA;

    private Image attackImage;

    /**
     * True while an action animation runs; it lets runBattleFrame advance the tick counters and
     * keeps the phase from returning to 1.
     */
    private boolean actionStarted;

    /**
     * Bar frame sheet split into three columns (left cap, middle, right cap) and, for the
     * left-hand bars, two rows.
     */
    private Image barImage;

    /**
     * Bar fill sheet of three columns by two rows: tiles 0 to 2 draw HP and tiles 3 to 5 draw MP.
     */
    private Image barFill;

    /**
     * Text for the bottom panel, set by the phase 2 drawing code and cleared in phase 1.
     */
    private String bannerText;

    /**
     * Text panel of the result screens; drawScreen and drawContinueDialog create it and fill it
     * through settleBattleRewards.
     */
    RichText messagePanel;

    /**
     * Two-row sheet with the left and right arrows of the skill list.
     */
    private Image arrowSheet;

    /**
     * Left half of an enemy's small HP/MP frame; the right half is this image mirrored.
     */
    private Image hpFrameImage;

    /**
     * Cached mirrored copy of hpFrameImage, only built when GameConfig.cutImg is set.
     */
    private Image mirroredHpFrame;

    /**
     * Per ally, the stat-gain lines of a level-up shown one at a time; a row becomes null when all
     * its lines were shown.
     */
    private String[][] labels;

    /**
     * Per ally, the index of the stat-gain line now on screen.
     */
    private short[] levels;

    /**
     * Per ally, the time the current stat-gain line appeared; 0 means not started.
     */
    private long[] lineStartTimes;

    /**
     * Seven-row icon sheet, one row per stat kind 0 to 6, drawn before a stat-gain line.
     */
    private Image arrowImage;

    /**
     * Per ally, four level-up sprites drawn side by side; created by whichever of drawLevelUpRow
     * or isLevelUpRowDone runs first.
     */
    private Sprite2[][] animations;

    /**
     * Header image of the result screens; its width places the two level-up sprites at its ends.
     */
    private Image shadowImage;

    /**
     * Image drawn in front of an ally's experience gauge on the result screen.
     */
    private Image arrowImage2;

    /**
     * Image drawn in front of the before/after level numbers.
     */
    private Image extraImage;

    /**
     * Two-column sheet; column 1 is drawn between the old and the new level.
     */
    private Image levelUpIcon;

    /**
     * Level-up sprite played at both ends of the result and reward headers.
     */
    private Sprite2 currentAnim;

    /**
     * Per ally, {level before, level after} the experience of this battle.
     */
    private short[][] levelUpStats;

    /**
     * Shared battle mode; see the overview for the meaning of each value.
     */
    static byte battlePhase;

    /**
     * Sub-mode of phase 2: 0 command wheel, 1 skill list, 3 item list, 2 and 4 target selection.
     */
    static byte battleType;

    /**
     * Set once the level-cap prompt has been checked in the victory phase
     */
    private boolean enemyTurn;

    /**
     * Set once the revive prompt has been checked in the defeat phase
     */
    private boolean playersAlive;

    /**
     * Three-column sheet for the turn-order bar along the top of the screen.
     */
    private Image cmdImage;

    /**
     * Mark drawn at the right end of the turn-order bar, where a full gauge lands.
     */
    private Image cmdHighlight;

    /**
     * While set, drawBattle moves the whole scene down 4 px on every fourth frame, shaking it.
     */
    private boolean active2;

    /**
     * Vertical shake offset applied to this frame; the translation is undone at the end of
     * drawBattle.
     */
    private byte shakeY;

    /**
     * Highlighted command wheel slot: 1 centre, 5 left, 4 top, 6 right, 3 bottom.
     */
    static byte actionDirection;

    static boolean specialUnlocked = true;

    /**
     * Row count of the ally's own pose table before loadActionState repeated it to match a longer
     * effect; 0 when not repeated.
     */
    private byte cycleLength;

    /**
     * Pose table per step of the acting ally; rows are {tick, sequence, frame, xScale, xOffset,
     * yScale, yOffset} as read by applyUnitPose.
     */
    private short[][][] effectFrames;

    /**
     * Per step, rows {tick, share} marking the ticks at which a hit lands and its share of the
     * damage.
     */
    private short[][][] atkedSteps;

    /**
     * Per step, the tick at which castSkill is tried; 0 disables the trigger.
     */
    private byte[] effectTriggers;

    /**
     * Per step, 1 once the castSkill trigger has fired, so it fires at most once.
     */
    private byte[] actionFlags;

    private byte[] dirTable;

    /**
     * Step of effectFrames now playing.
     */
    private byte effectIndex;

    /**
     * Tick counter for the ally pose tables and the enemy basic attack; -1 before the first
     * increment, so the first counted frame is tick 0.
     */
    private short frameTick;

    /**
     * Step table for the skill effect sprite of the acting ally, in the same row format as the
     * pose tables.
     */
    private short[][][] counterSteps;

    /**
     * Hit rows {tick, share} belonging to the effect sprite.
     */
    private short[][][] counterAtked;

    /**
     * Tick at which castSkill is tried during the effect sprite.
     */
    private byte[] counterStops;

    /**
     * Marks that the effect sprite's castSkill trigger fired.
     */
    private byte[] colTable;

    private byte[] extraFlags;

    /**
     * Effect sprite of the acting ally's skill; non-null while that part of the action still
     * plays.
     */
    private Sprite2[] counterAnims;

    /**
     * Step of counterSteps now playing.
     */
    private byte moveIndex;

    /**
     * Tick counter for counterSteps; runBattleFrame only advances it while counterAnims is set.
     */
    private short levelUpTicks;

    /**
     * When set, the screen is dimmed and only the acting unit and the current actor are drawn above it
     */
    private boolean dirty;

    /**
     * Flash sprite started by castSkill and played over the actor while dirty is set; the tick
     * counters stop until it ends.
     */
    private Sprite2 bgAnim;

    /**
     * Step table for an enemy skill's effect sprite, loaded by prepareUnitTurn.
     */
    private short[][] chargeFrames;

    /**
     * Hit rows {tick, share} of the enemy skill.
     */
    private short[][] attackedData;

    /**
     * Tick at which the enemy skill tries castSkill.
     */
    private byte chargeTrigger;

    /**
     * 1 once the enemy skill's castSkill trigger fired.
     */
    private byte chargeTriggered;

    /**
     * Effect sprite of an enemy skill.
     */
    private Sprite2 chargeEffect;

    /**
     * Tick counter for the enemy skill tables, advanced together with frameTick.
     */
    private short actionTarget;

    /**
     * Floating numbers from actions; phases 3, 4 and 11 wait until this is empty before returning
     * to phase 1.
     */
    private DamageNumber[] damageNumbers;

    /**
     * Floating numbers from over-time HP/MP changes, drawn in phase 12.
     */
    private DamageNumber[] pendingEffects;

    /**
     * Set by castSkill together with active2; once all damage numbers are gone, both are cleared,
     * which stops the shake.
     */
    private boolean actionPending;

    /**
     * Effect sprites added by applySkillEffect; the action phases wait for them to finish.
     */
    private Sprite2[] activeAnimations;

    /**
     * Counts successful looting effects (id 14) over the program's run.
     */
    static int battleTick;

    /**
     * Shared tile image for dark fills, loaded on first use by either tiling method.
     */
    static Image blackBackground;

    /**
     * Title image of the reward screen, loaded on its first frame.
     */
    private Image bannerImage;

    /**
     * Switches the reward screen footer to its follow-up text.
     */
    boolean menuOpen;

    /**
     * Step table of the full-screen skill played in phase 11.
     */
    private short[][] rangeTable;

    /**
     * Hit rows {tick, share} of the full-screen skill.
     */
    private short[][] atkedData;

    /**
     * Sprite of the full-screen skill.
     */
    private Sprite2 effectAnim;

    /**
     * Tick counter for phase 11, advanced by runBattleFrame while animating is set; it is a byte,
     * so tables past tick 127 are out of its reach.
     */
    private byte actionTimer;

    /**
     * True while the full-screen skill of phase 11 plays.
     */
    private boolean animating;

    public TransitionView() {
        byte[] values = {1, 2, 3, 4, 5, 6};
        // -1 means the frame, level-up and action tick counters are not running yet.
        frameTick = -1;
        levelUpTicks = -1;
        actionTarget = -1;
    }

    /**
     * Starts the loading stage: state 0 makes drawBattle paint this LoadingScreen until prepare
     * has built the battle.
     */
    public final void startLoading() {
        this.battleHost = new LoadingScreen();
        this.state = 0;
        this.battleHost.start();
    }

    /**
     * Builds the whole battle; any exception that escapes returns false, which prepare turns into
     * leaving the battle. The progress values move the loading bar from 20 to 100 as steps
     * complete.
     */
    private boolean loadBattle() {
        try {
            // With noCache the caches are emptied both before and after loading, so nothing cached
            // is carried in or kept afterwards.
            if (GameConfig.noCache) {
                ResourcePack.clearCache();
                ResourceCache.clear();
            }
            if (GameConfig.moreSleep) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                } catch (InterruptedException e) {}
            }
            actionDirection = 1;
            Drawing.loadGroup(1);
            Drawing.loadGroup(2);
            Drawing.loadGroup(3);
            Drawing.loadGroup(4);
            // Each group of images is only loaded when its first member is null, so a view reused
            // for another battle keeps them.
            if (this.actionWheel == null) {
                this.actionWheel = ResourceCache.loadImage("/battle/pj01.png", 0);
                this.backgroundImage = ResourceCache.loadImage("/battle/pj06.png", 0);
                this.borderImage = ResourceCache.loadImage("/sys/pj13.png", 0);
                this.menuIconB = ResourceCache.loadImage("/sys/pj14.png", 0);
                this.battleIconA = ResourceCache.loadImage("/battle/pj07.png", 0);
            }
            if (this.cmdImage == null) {
                this.cmdImage = ResourceCache.loadImage("/sys/pj02.png", 0);
                this.cmdHighlight = ResourceCache.loadImage("/sys/pj03.png", 0);
            }
            if (this.barImage == null) {
                this.barImage = ResourceCache.loadImage("/sys/pj04.png", 0);
                this.barFill = ResourceCache.loadImage("/sys/pj05.png", 0);
            }
            if (this.attackImage == null) {
                this.attackImage = ResourceCache.loadImage("/sys/yn.png", 0);
            }
            Drawing.loadGroup(1);
            Drawing.loadGroup(2);
            this.battleHost.progress = 20;
            // A ".map" path is composed from layers, any other non-empty path is a single image; a
            // null or empty battleMap leaves background as it was.
            if (GameView.instance.gameScreen.battleMap != null && !GameView.instance.gameScreen.battleMap.equals("")) {
                if (GameView.instance.gameScreen.battleMap.endsWith(".map")) {
                    this.background = ResourceUtils.createImageFromLayers(GameView.instance.gameScreen.battleMap);
                } else {
                    this.background = ResourceCache.loadImage(GameView.instance.gameScreen.battleMap, 0);
                }
            }
            // Only the first path's extension is tested, and every decoration is then loaded as
            // that kind.
            if (GameView.instance.gameScreen.decorPaths != null) {
                if (GameView.instance.gameScreen.decorPaths[0].endsWith(".av")) {
                    this.effectAnims = new Sprite2[GameView.instance.gameScreen.decorPaths.length];
                    for (int i = 0; i < GameView.instance.gameScreen.decorPaths.length; i++) {
                        this.effectAnims[i] = new Sprite2();
                        this.effectAnims[i].loadSheet(GameView.instance.gameScreen.decorPaths[i], 0);
                        this.effectAnims[i].setPosition(GameView.instance.gameScreen.enemyPositions[i][0], GameView.instance.gameScreen.enemyPositions[i][1]);
                        this.effectAnims[i].playing = true;
                    }
                } else {
                    this.effectFrames2 = new Image[GameView.instance.gameScreen.decorPaths.length];
                    for (int i = 0; i < GameView.instance.gameScreen.decorPaths.length; i++) {
                        this.effectFrames2[i] = ResourceCache.loadImage(GameView.instance.gameScreen.decorPaths[i], 0);
                    }
                }
            }
            this.battleHost.progress = 30;
            this.battleBackground = ResourceCache.loadImage("/battle/240btsa01.png", 0);
            String positions = ResourceUtils.extractBetween(ResourceUtils.readText("/data/bpos.txt"), "team:", "teamEnd");
            // bpos.txt has a team: and an enemy: section, each holding amount1:, amount2: and
            // amount3: blocks with the coordinates for a line-up of that size.
            String positionsText = ResourceUtils.readText("/data/bpos.txt");
            String teamSection = ResourceUtils.extractBetween(positionsText, "team:", "teamEnd");
            String enemySection = ResourceUtils.extractBetween(positionsText, "enemy:", "enemyEnd");
            // For party sizes other than 1 to 3 the arrays stay zero-filled, so every ally stands
            // at 0,0.
            short[] allyX = new short[this.allies.length];
            short[] allyY = new short[this.allies.length];
            if (this.allies.length == 1) {
                String section = ResourceUtils.extractBetween(teamSection, "amount1:", "amount1End");
                allyX[0] = ResourceUtils.getConfigShort(section, "x");
                allyY[0] = ResourceUtils.getConfigShort(section, "y");
            } else if (this.allies.length == 2) {
                String section = ResourceUtils.extractBetween(teamSection, "amount2:", "amount2End");
                allyX = ResourceUtils.getShortArrayConfig(section, "x");
                allyY = ResourceUtils.getShortArrayConfig(section, "y");
            } else if (this.allies.length == 3) {
                String section = ResourceUtils.extractBetween(teamSection, "amount3:", "amount3End");
                allyX = ResourceUtils.getShortArrayConfig(section, "x");
                allyY = ResourceUtils.getShortArrayConfig(section, "y");
            }
            // A preset battleEnemyIds is used as it stands. The count below is only worked out when no
            // enemy list was given.
            if (this.battleEnemyIds == null) {
                // Base enemy count from the screen height: 3 at 240 px or more, 2 at 204 to 239, 1
                // below; a positive enemyCountOverride replaces it before the random cut.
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
                // Candidate enemies come from the actor that started the battle, or else from the
                // event area at eventIndex when that area is defined.
                if (GameView.instance.gameScreen.selectedActor != null) {
                    enemyIds = GameView.instance.gameScreen.selectedActor.enemyIds;
                    enemyRates = GameView.instance.gameScreen.selectedActor.enemyRates;
                } else {
                    byte area = GameView.instance.gameScreen.eventIndex;
                    if (GameView.instance.gameScreen.eventAreas != null && GameView.instance.gameScreen.eventAreas[area] != null) {
                        enemyIds = GameView.instance.gameScreen.eventTargets[area];
                        enemyRates = GameView.instance.gameScreen.eventPhases[area];
                    }
                }
                // Randomly reduce the enemy count by one or two
                int roll = Math.abs(GameView.random.nextInt()) % 100;
                // roll is 0 to 99: 41 to 80 drops one enemy when more than one, 11 to 40 drops two
                // when more than two, and 0 to 10 or 81 to 99 keep the count. With a base of 3,
                // roll 25 gives 1 and roll 60 gives 2.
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
                // In debug builds the fixed debug count replaces the rolled one.
                this.enemyCount = b;
                if (GameConfig.debug) {
                    this.enemyCount = GameData.debugEnemyCount;
                }
                if (enemyIds != null) {
                    if (enemyRates != null) {
                        short[] chosen = null;
                        // One roll is shared by every entry, and each entry whose rate is at least
                        // the roll is chosen. Rates {100, 50, 20} with roll 30 choose the first
                        // two ids.
                        int rateRoll = Math.abs(GameView.random.nextInt()) % 100;
                        for (byte i = 0; i < enemyRates.length; i++) {
                            if (rateRoll <= enemyRates[i]) {
                                chosen = ResourceUtils.appendShort(chosen, enemyIds[i]);
                            }
                        }
                        if (chosen != null) {
                            // Pad from the end of the enemy table, or trim from the end of the chosen list
                            int diff = chosen.length - this.enemyCount;
                            // With one chosen id and enemyCount 3, diff is -2 and the last two ids
                            // of enemyIds are appended. The same index check limits both padding
                            // and trimming to enemyIds.length steps.
                            if (diff < 0) {
                                for (byte i = 0; i < Math.abs(diff); i++) {
                                    if (enemyIds.length - 1 - i >= 0 && enemyIds.length - 1 - i < enemyIds.length) {
                                        chosen = ResourceUtils.appendShort(chosen, enemyIds[(enemyIds.length - 1) - i]);
                                    }
                                }
                            } else if (diff > 0) {
                                for (byte i = 0; i < Math.abs(diff); i++) {
                                    if (enemyIds.length - 1 - i >= 0 && enemyIds.length - 1 - i < enemyIds.length) {
                                        chosen = ResourceUtils.removeShortAt(chosen, chosen.length - 1);
                                    }
                                }
                            }
                            // enemyCount then follows the final list, which may differ from the
                            // rolled count.
                            this.battleEnemyIds = chosen;
                            this.enemyCount = (byte) this.battleEnemyIds.length;
                        }
                    }
                    // Without rates, or when no rate passed, enemyCount random picks are drawn
                    // from enemyIds; the same id may appear more than once.
                    if (this.battleEnemyIds == null) {
                        for (byte i = 0; i < this.enemyCount; i++) {
                            this.battleEnemyIds = ResourceUtils.appendShort(this.battleEnemyIds, enemyIds[(byte) (Math.abs(GameView.random.nextInt()) % enemyIds.length)]);
                        }
                    }
                }
            } else {
                // A preset list fixes the count to its length.
                this.enemyCount = (byte) this.battleEnemyIds.length;
            }
            short[] enemyX = null;
            short[] enemyY = null;
            // Enemy coordinates come from the amountN block matching the final count.
            if (this.enemyCount == 1) {
                String section = ResourceUtils.extractBetween(enemySection, "amount1:", "amount1End");
                enemyX = ResourceUtils.getShortArrayConfig(section, "x");
                enemyY = ResourceUtils.getShortArrayConfig(section, "y");
            } else if (this.enemyCount == 2) {
                String section = ResourceUtils.extractBetween(enemySection, "amount2:", "amount2End");
                enemyX = ResourceUtils.getShortArrayConfig(section, "x");
                enemyY = ResourceUtils.getShortArrayConfig(section, "y");
            } else if (this.enemyCount == 3) {
                String section = ResourceUtils.extractBetween(enemySection, "amount3:", "amount3End");
                enemyX = ResourceUtils.getShortArrayConfig(section, "x");
                enemyY = ResourceUtils.getShortArrayConfig(section, "y");
            }
            this.battleHost.progress = 40;
            EnemyData.loadEnemyData();
            // If no enemy list was produced, battleEnemyIds is still null here, and the outer catch
            // makes the load return false.
            this.enemies = new Actor[this.battleEnemyIds.length];
            this.battleHost.progress = 50;
            byte b = 0;
            // A failure inside this loop is printed and ends the loop, leaving the later slots
            // null, and loading carries on.
            try {
                while (b < this.battleEnemyIds.length) {
                    this.enemies[b] = null;
                    // An id that is not in the enemy table leaves its slot null.
                    short index = EnemyData.findEnemyIndex(this.battleEnemyIds[b]);
                    if (index >= 0) {
                        String path = new StringBuffer().append("/enemy/").append(EnemyData.enemyTips[index]).toString();
                        // An ".av" sheet gets a linked sprite that starts on a random frame, and
                        // its hit rectangle, when present, sets the unit's width and height.
                        if (path.endsWith(".av")) {
                            this.enemies[b] = new Actor();
                            this.enemies[b].type = 1;
                            this.enemies[b].linkedSprite = new Sprite2();
                            this.enemies[b].linkedSprite.loadSheetWithPath(path, "pics", 0);
                            int anim = Math.abs(GameView.random.nextInt()) % this.enemies[b].linkedSprite.getFrameCount();
                            this.enemies[b].playAnim(anim);
                            this.enemies[b].refreshBounds();
                            this.enemies[b].roleId = this.battleEnemyIds[b];
                            // Entries 2 and 3 of the hit rectangle are its width and height.
                            short[] hitRects = this.enemies[b].linkedSprite.getHitRects(0, 1);
                            if (hitRects != null) {
                                this.enemies[b].width = hitRects[2];
                                this.enemies[b].height = hitRects[3];
                            }
                        }
                        this.enemies[b].name = EnemyData.enemyNames[index];
                        this.enemies[b].enemyData = new EnemyData(this.battleEnemyIds[b], path);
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
            this.skillImage = ResourceCache.loadImage("/face/dgnzj.png", 0);
            // faceNames is indexed by roleId - 1, so allies must have roleId 1 to 3; portrait and
            // frame file names are built from roleId too.
            for (byte i = 0; i < this.allies.length; i++) {
                String[] faceNames = {"dgnzj", "dgnvzja", "dgnvzjb"};
                this.allies[i].iconImage = ResourceCache.loadImage(new StringBuffer().append("/face/").append(faceNames[this.allies[i].roleId - 1]).append(".png").toString(), 0);
                this.allies[i].portrait = ResourceCache.loadImage(new StringBuffer().append("/face/240head0").append(this.allies[i].roleId).append("t.png").toString(), 0);
                this.allies[i].frameImage = ResourceCache.loadImage(new StringBuffer().append("/battle/240head0").append(this.allies[i].roleId).append("s.png").toString(), 0);
                this.allies[i].type = 1;
                this.allies[i].linkedSprite = new Sprite2();
                // The ally's label is used as the path of its battle sprite sheet.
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
                // Collect the active skills the ally has learned
                for (byte j = 0; this.allies[i].skills != null && j < this.allies[i].skills.length; j++) {
                    short itemType = Skill.indexOf(this.allies[i].skills[j].skillId);
                    // Only skills whose category entry is 1 and whose level is above zero are
                    // offered in battle. items stays null when none qualify.
                    if (itemType >= 0 && Skill.categories[itemType] == 1 && this.allies[i].skills[j].level > 0) {
                        vector.addElement(this.allies[i].skills[j]);
                    }
                }
                if (vector.size() > 0) {
                    this.allies[i].items = new Skill[vector.size()];
                    for (byte j = 0; j < this.allies[i].items.length; j++) {
                        this.allies[i].items[j] = (Skill) vector.elementAt(j);
                    }
                }
            }
            // The first ally fills the bottom panel until a gauge fills.
            this.activeUnit = this.allies[0];
            this.activeUnit2 = this.activeUnit;
            this.battleHost.progress = 90;
            this.autoBattle = false;
            // Each enemy already holds its own EnemyData, so the shared table is released.
            EnemyData.clearEnemyData();
            // Phase 1 starts the gauges on the first battle frame.
            battlePhase = 1;
            Main.instance.playMusic(GameData.inBattleMusic, -1, GameConfig.volume);
            this.battleHost.progress = 100;
            if (GameConfig.noCache) {
                ResourcePack.clearCache();
                ResourceCache.clear();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resets every per-battle field on the allies so they carry no battle state into the next
     * fight, then drops this view's references, including gameScreen.battle.
     */
    public final void releaseBattle() {
        // active is cleared first, so drawBattle stops before reading the arrays nulled below.
        this.active = false;
        for (byte b = 0; this.allies != null && b < this.allies.length; b++) {
            this.allies[b].linkedSprite = null;
            this.allies[b].actionState = 0;
            this.allies[b].targets = null;
            this.allies[b].actionStep = 1;
            this.allies[b].frameTimer = 0;
            this.allies[b].frameIndex = 0;
            this.allies[b].items = null;
            this.allies[b].offsetY = 0;
            this.allies[b].offsetX = 0;
            this.allies[b].score = 0;
            this.allies[b].startTime = 0L;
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
        // Dropping the arrays and gameScreen.battle ends the battle's references from this view.
        this.allies = null;
        this.enemies = null;
        this.skillImage = null;
        GameView.instance.gameScreen.battle = null;
        EnemyData.attackInfo = null;
        if (GameConfig.noCache) {
            Drawing.unloadAll();
            ResourceCache.clear();
        }
        // Both paths return right after the pause; the catch only swallows an interrupted sleep.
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
     * Called when an actor's gauge fills. It runs every timed bonus one turn on: slots 0 and 1
     * change current HP and MP by their bonus and queue a floating number, the other slots only
     * count down. Returns true when a number was queued, and then battlePhase is 12.
     */
    private boolean applyStatusEffects(Actor face, boolean isAlly) {
        if (isAlly) {
            // Artifact recovery rates are percentages of getMaxHp/getMaxMp, with integer division.
            // Example: rate 5 and 200 gives 10; anything under 1 is dropped and shows nothing.
            int hpGain = Artifact.sumRecoverHpRate(face.roleId) * face.getMaxHp() / 100;
            int mpGain = Artifact.sumRecoverMpRate(face.roleId) * face.getMaxMp() / 100;
            // Artifact recovery goes through addStatChange with one turn, so the loop below
            // applies it in this same call.
            if (hpGain > 0) {
                addStatChange(face, 0, hpGain, 1);
            }
            if (mpGain > 0) {
                addStatChange(face, 1, mpGain, 1);
            }
        }
        // hitArea holds the turns left per slot and statBonus the amount; with statBonus[0] = -15
        // and two turns, HP drops by 15 now and again on the next full gauge, after which the slot
        // is cleared.
        boolean shown = false;
        for (byte b = 0; face.hitArea != null && b < face.hitArea.length; b++) {
            if (face.hitArea[b] > 0) {
                if (b == 0 || b == 1) {
                    int style = 1;
                    if (isAlly) {
                        if (b == 0) {
                            // The second argument is the cap passed to clampAdd: getMaxHp/getMaxMp
                            // for allies, statValues[1]/[3] for enemies.
                            face.baseStats[3] = clampAdd(face.baseStats[3], face.getMaxHp(), face.statBonus[b]);
                        } else if (b == 1) {
                            style = 3;
                            face.baseStats[5] = clampAdd(face.baseStats[5], face.getMaxMp(), face.statBonus[b]);
                        }
                    } else if (b == 0) {
                        face.enemyData.bonusStats[0] = clampAdd(face.enemyData.bonusStats[0], face.enemyData.bonusStats[1], face.statBonus[b]);
                    } else if (b == 1) {
                        style = 3;
                        face.enemyData.bonusStats[2] = clampAdd(face.enemyData.bonusStats[2], face.enemyData.bonusStats[3], face.statBonus[b]);
                    }
                    // The number appears above the actor's head; an MP number sits 5 px lower so
                    // it does not cover an HP number.
                    short x = face.homeX;
                    int y = face.homeY - face.height;
                    if (b == 1) {
                        y += 5;
                    }
                    // Phase 12 holds the battle until the over-time numbers and any death effects
                    // finish.
                    battlePhase = 12;
                    this.pendingEffects = DamageNumber.append(this.pendingEffects, new DamageNumber(face.statBonus[b], 1, style, x, y, isAlly));
                    shown = true;
                }
                // A turn is used up; at zero the bonus amount is cleared as well.
                face.hitArea[b]--;
                if (face.hitArea[b] == 0) {
                    face.statBonus[b] = 0;
                }
            } else {
                face.hitArea[b] = 0;
                face.statBonus[b] = 0;
            }
        }
        return shown;
    }

    /**
     * moved counts turns to skip; it is lowered by one each time the actor's gauge fills and held
     * at 0 from then on.
     */
    private static void tickCooldown(Actor actor) {
        if (actor.moved > 0) {
            actor.moved--;
            return;
        }
        actor.moved = 0;
    }

    /**
     * Draws the bottom panel: action icon, banner text, the portrait with HP and MP bars of
     * activeUnit2 on the left, and compact bars with portraits for up to two other allies on the
     * right.
     */
    private void drawBattlePanel(Graphics g) {
    	// Nothing in the panel is drawn while the game screen's menu panel exists but is not ready
    	// yet.
    	if(GameView.instance.gameScreen.menuView!= null&&!GameView.instance.gameScreen.menuView.ready){
    		return;
    	}
        // Both shown units must exist, or nothing is drawn.
        if(activeUnit2 == null){
            return;
        }
        if(activeUnit == null){
            return;
        }
        String displayText = bannerText;
        // An active banner replaces the panel text outside phase 1
        if(GameView.instance.gameScreen.script.teaching&&battlePhase != 1) {
            displayText = GameView.instance.gameScreen.script.teachName;
        }
        // Fixed offsets for the 320x240 and 360x360 screens; any other size uses the default.
        int dx = 40;
        if(GameView.instance.width == 320 && GameView.instance.height == 240) {
            dx = 50;
        }
        else if(GameView.instance.width == 360 && GameView.instance.height == 360) {
            dx = 50+10;
        }
        g.drawImage(actionWheel, dx, GameView.instance.height - 20, 6);
        // With no banner, auto battle shows a hint about how to stop it, worded for touch or key
        // input.
        if(displayText == null) {
            if(autoBattle){
		        if(GameConfig.touchScreen) {
		            displayText = "点击此处停止自动战斗";
		        }
		        else {
		        	displayText = "按9键停止自动战斗";
		        }
	        }
        }
        // A panel strip 35 px high sits 44 px above the bottom edge.
        if(displayText != null && !displayText.equals("")){
            int panelY = GameView.instance.height - 44 - 35;
            GameMenuPanel.drawFrame(g, 0, panelY, GameView.instance.width, 35, 4, 0);
            int textY = panelY + (35 - ResourceUtils.fontHeight) / 2;
            int textW = GameView.instance.width - 83 - 3;
            // Text wider than the box goes through Drawing.drawText, which fits it into the box;
            // shorter text is centred with anchor HCENTER|TOP (17).
            if(ResourceUtils.defaultFont.stringWidth(displayText) > textW) {
                Drawing.drawText(g, displayText, 83, textY, textW, ResourceUtils.fontHeight, 8, 1, 12175062);
            }
            else {
                g.setColor(12175062);
                g.drawString(displayText, 83 + textW/2, textY, 17);
            }
            // On touch screens the text box is stored as the tap area for the panel.
            if(GameConfig.touchScreen){
                Drawing.lastBox = new int[]{83, panelY, textW, 35};
            }
        }
        // otherTeam1 and otherTeam2 are the first and second allies other than activeUnit2; -1
        // when missing, so a smaller party leaves empty frames on the right.
        byte otherTeam1 = -1;
        byte otherTeam2 = -1;
        for(byte i = 0; i < allies.length; ++i) {
            if (allies[i] != activeUnit2) {
                if(otherTeam1 == -1) {
                    otherTeam1 = i;
                }
                else {
                	otherTeam2 = i;
                }
            }
        }
        short h = GameView.instance.height;
        g.drawImage(activeUnit2.iconImage, 0, h, 36);
        // The badge is only drawn for roleId 1 when its role name matches the fixed name in the
        // check.
        if(activeUnit2.roleId == 1) {
            short idx = GameData.roleIndex(activeUnit2.roleId);
            if(idx >= 0 && GameData.roleNames[idx].equals("崇龙")) {
                g.drawImage(skillImage, 3, h - 3, 36);
            }
        }

        // Tile sizes: a third of each sheet's width, and half of its height for the left-hand
        // bars.
        int hitWidth = barImage.getWidth() / 3;
        int hitHeight = barImage.getHeight() / 2;
        int fillW = barFill.getWidth() / 3;
        int fillH = barFill.getHeight() / 2;
        int ix = 63;
        int iy = GameView.instance.height - 27;
        int barMaxW = 105;
        if(GameConfig.touchScreen) {
            barMaxW -= 9;
        }
        if(GameView.instance.width == 320 && GameView.instance.height == 240) {
            barMaxW = 160;
        }
        else if(GameView.instance.width == 360 && GameView.instance.height == 360) {
            barMaxW = 177;
        }
        // The fill is 12 px narrower than its frame. With barMaxW 105, fillMaxW is 93 and the fill
        // starts 10 px right of ix.
        int fillMaxW = barMaxW - 12;
        int fillOffX = barMaxW - fillMaxW;
        int fillX = ix + fillOffX - 2;
        int fillY = iy + hitHeight / 2;
        g.setClip(ix, iy, barMaxW, hitHeight);
        // The middle frame tiles are repeated under a clip limited to the bar, then the clip is
        // reset before the end caps are drawn.
        for(byte i = 0; i <= barMaxW / hitWidth; ++i) {
            ResourceUtils.drawImageTile(g, barImage, hitWidth, hitHeight, 1, ix + (i + 1) * hitWidth, iy, 20);
        }
        g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        ResourceUtils.drawImageTile(g, barImage, hitWidth, hitHeight, 0, ix, iy, 20);
        ResourceUtils.drawImageTile(g, barImage, hitWidth, hitHeight, 2, ix + barMaxW, iy, 24);
        int hp = activeUnit2.baseStats[3];
        int maxLife = activeUnit2.getMaxHp();
        // Fill width is proportional to HP, with getMaxHp as the divisor: 50 of 200 HP with
        // fillMaxW 93 gives 23 px.
        int hpFillW = hp * fillMaxW / maxLife;
        g.setClip(fillX, fillY - fillH / 2, hpFillW, fillH);
        for(byte i = 0; i <= hpFillW / fillW; ++i) {
            ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 1, fillX + (i + 1) * fillW, fillY, 6);
        }
        ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 0, fillX, fillY, 6);
        ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 2, fillX + hpFillW, fillY, 10);
        g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        int numX = ix + barMaxW/2 + 11;
        int numY = iy + 3;
        // Anchors 40 (BOTTOM|RIGHT) and 36 (BOTTOM|LEFT) put the current value right-aligned
        // before numX, separator tile 11 at numX, and the maximum one digit width after it.
        ResourceUtils.drawImageTile(g, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 11, numX, numY, 36);
        ResourceUtils.drawNumber(g, hp, numX, numY, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 40);
        ResourceUtils.drawNumber(g, maxLife, numX + Drawing.numberW, numY, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 36);
        // sideY keeps the HP row's height for the first right-hand slot; iy and fillY then move
        // down one bar height plus 5 px for the MP row.
        int sideY = iy - 5;
        iy += hitHeight + 5;
        fillY += hitHeight + 5;
        g.setClip(ix, iy, barMaxW, hitHeight);
        for(byte i = 0; i <= barMaxW / hitWidth; ++i) {
            ResourceUtils.drawImageTile(g, barImage, hitWidth, hitHeight, 1, ix + (i + 1) * hitWidth, iy, 20);
        }
        g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        ResourceUtils.drawImageTile(g, barImage, hitWidth, hitHeight, 0, ix, iy, 20);
        ResourceUtils.drawImageTile(g, barImage, hitWidth, hitHeight, 2, ix + barMaxW, iy, 24);
        int mp = activeUnit2.baseStats[5];
        int maxMagic = activeUnit2.getMaxMp();
        int mpFillW = mp * fillMaxW / maxMagic;
        g.setClip(fillX, fillY - fillH / 2, mpFillW, fillH);
        for(byte i = 0; i <= mpFillW / fillW; ++i) {
            ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 4, fillX + (i + 1) * fillW, fillY, 6);
        }
        ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 3, fillX, fillY, 6);
        ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 5, fillX + mpFillW, fillY, 10);
        g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        numX = ix + barMaxW/2 + 11;
        numY = iy + 3;
        ResourceUtils.drawImageTile(g, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 11, numX, numY, 36);
        ResourceUtils.drawNumber(g, mp, numX, numY, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 40);
        ResourceUtils.drawNumber(g, maxMagic, numX + Drawing.numberW, numY, Drawing.numberSheet, Drawing.numberW, Drawing.numberH, 36);

        // 右侧头像 + HP/MP 条
        hitWidth = barImage.getWidth() / 3;
        // The right-hand frames use the full sheet height, with the HP fill a quarter height above
        // the centre line and the MP fill a quarter below.
        int iconH = barImage.getHeight();
        int touchOff = 0;
        if(GameConfig.touchScreen) {
            touchOff = 13;
        }
        // Touch screens keep 13 px free at the right edge.
        int rightEdge = GameView.instance.width - 4 - touchOff;
        barMaxW = 55;
        if(GameView.instance.width == 320 && GameView.instance.height == 240) {
            barMaxW = 78;
        }
        else if(GameView.instance.width == 360 && GameView.instance.height == 360) {
            barMaxW = 92;
        }
        ix = rightEdge - barMaxW;
        int slotW0 = barMaxW - 12;
        fillX = ix + 11;
        fillY = sideY - iconH / 4 - 1;
        g.setClip(ix, sideY - iconH / 2, barMaxW, iconH);
        // The right-hand middle tiles are laid from rightEdge toward the left.
        for(byte i = 0; i <= barMaxW / hitWidth; ++i) {
            ResourceUtils.drawImageTile(g, barImage, hitWidth, iconH, 1, rightEdge - (i + 1) * hitWidth, sideY, 10);
        }
        g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        ResourceUtils.drawImageTile(g, barImage, hitWidth, iconH, 0, rightEdge - barMaxW, sideY, 6);
        ResourceUtils.drawImageTile(g, barImage, hitWidth, iconH, 2, rightEdge, sideY, 10);
        if(otherTeam1 != -1) {
            // Fill widths use slotW0, 12 px less than the frame: 43 px when barMaxW is 55.
            hpFillW = allies[otherTeam1].baseStats[3] * slotW0 / allies[otherTeam1].getMaxHp();
            g.setClip(fillX, fillY - fillH / 2, hpFillW, fillH);
            for(byte i = 0; i <= hpFillW / fillW; ++i) {
                ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 1, fillX + (i + 1) * fillW, fillY, 6);
            }
            ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 0, fillX, fillY, 6);
            ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 2, fillX + hpFillW, fillY, 10);
            g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            mpFillW = allies[otherTeam1].baseStats[5] * slotW0 / allies[otherTeam1].getMaxMp();
            fillY = sideY + iconH / 4;
            g.setClip(fillX, fillY - fillH / 2, mpFillW, fillH);
            for(byte i = 0; i <= mpFillW / fillW; ++i) {
                ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 4, fillX + (i + 1) * fillW, fillY, 6);
            }
            ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 3, fillX, fillY, 6);
            ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 5, fillX + mpFillW, fillY, 10);
            g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            // The ally's small portrait covers the left end of its frame.
            g.drawImage(allies[otherTeam1].frameImage, fillX - 1, sideY, 10);
        }
        // The second right-hand slot lines up with the MP row on the left.
        sideY = iy;
        ix = rightEdge - barMaxW;
        fillX = ix + 11;
        fillY = sideY - iconH / 4 - 1;
        g.setClip(ix, sideY - iconH / 2, barMaxW, iconH);
        for(byte i = 0; i <= barMaxW / hitWidth; ++i) {
            ResourceUtils.drawImageTile(g, barImage, hitWidth, iconH, 1, rightEdge - (i + 1) * hitWidth, sideY, 10);
        }
        g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        ResourceUtils.drawImageTile(g, barImage, hitWidth, iconH, 0, rightEdge - barMaxW, sideY, 6);
        ResourceUtils.drawImageTile(g, barImage, hitWidth, iconH, 2, rightEdge, sideY, 10);
        if(otherTeam2 != -1) {
            hpFillW = allies[otherTeam2].baseStats[3] * slotW0 / allies[otherTeam2].getMaxHp();
            g.setClip(fillX, fillY - fillH / 2, hpFillW, fillH);
            for(byte i = 0; i <= hpFillW / fillW; ++i) {
                ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 1, fillX + (i + 1) * fillW, fillY, 6);
            }
            ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 0, fillX, fillY, 6);
            ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 2, fillX + hpFillW, fillY, 10);
            g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            mpFillW = allies[otherTeam2].baseStats[5] * slotW0 / allies[otherTeam2].getMaxMp();
            fillY = sideY + iconH / 4;
            g.setClip(fillX, fillY - fillH / 2, mpFillW, fillH);
            for(byte i = 0; i <= mpFillW / fillW; ++i) {
                ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 4, fillX + (i + 1) * fillW, fillY, 6);
            }
            ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 3, fillX, fillY, 6);
            ResourceUtils.drawImageTile(g, barFill, fillW, fillH, 5, fillX + mpFillW, fillY, 10);
            g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            g.drawImage(allies[otherTeam2].frameImage, fillX - 1, sideY, 10);
        }
    }

    /**
     * Draw-time logic of a hero. In phase 3 for the acting ally it plays the pose steps and the
     * effect sprite, fires castSkill at their stop ticks and applies damage at their hit ticks,
     * then closes the turn once both parts end. In phase 4 a hit ally shakes; in other phases the
     * idle pose runs.
     */
    private void renderUnit(Graphics graphics, Actor unit) {
        if (battlePhase == 3 && activeUnit == unit && actionStarted) {
            // The turn ends only when both parts are done; a part with no tables counts as done at
            // once.
            int poseDone = 1;
            if (effectFrames != null) {
                poseDone = 0;
                if (effectIndex < effectFrames.length) {
                    // A step's trigger fires once, when its stop tick is positive, equals the tick
                    // counter and has not fired yet.
                    if (effectTriggers[effectIndex] > 0 && frameTick == effectTriggers[effectIndex] && actionFlags[effectIndex] == 0) {
                        if (unit.actionKind == 1 && unit.skill != null) {
                            castSkill(unit.skill, unit.skill.skillId, unit);
                        }
                        actionFlags[effectIndex] = 1;
                    }
                    if (effectFrames[effectIndex] != null) {
                        short x = unit.homeX;
                        short y = unit.homeY;
                        int baseX = 0;
                        short baseY = 0;
                        byte[] ids = null;
                        // The pose moves toward the first target: an ally's foot point, or an
                        // enemy's foot point shifted right by half its width.
                        if (unit.actionKind == 0 || unit.actionKind == 2) {
                            ids = unit.targets;
                        } else {
                            if (unit.actionKind == 1 && unit.skill != null) {
                                ids = unit.targets;
                            }
                        }
                        if (ids == null) {
                            ids = unit.targets;
                        }
                        if (ids != null) {
                            // ids below 10 are allies, the rest are enemies offset by 10
                            if (ids[0] < 10) {
                                baseX = allies[ids[0]].homeX;
                                baseY = allies[ids[0]].homeY;
                            } else {
                                baseX = enemies[ids[0] - 10].homeX + enemies[ids[0] - 10].width / 2;
                                baseY = enemies[ids[0] - 10].homeY;
                            }
                            // Items keep the reference equal to the unit's own position, so the
                            // scaled term of applyUnitPose is zero and only the fixed offsets move
                            // the body.
                            if (unit.actionKind == 2) {
                                baseX = x;
                                baseY = y;
                            }
                        }
                        short[][] table = effectFrames[effectIndex];
                        // With a repeated pose table, cycleLength wraps the tick back into the
                        // original rows.
                        if (effectIndex == 1 && cycleLength > 0) {
                            applyUnitPose(unit, table, frameTick % cycleLength, x, y, baseX, baseY);
                        } else {
                            applyUnitPose(unit, table, frameTick, x, y, baseX, baseY);
                        }
                        // A step ends once the counter has passed the last row's tick and covered
                        // as many ticks as the table has rows.
                        if (frameTick >= effectFrames[effectIndex][effectFrames[effectIndex].length - 1][0] && frameTick >= effectFrames[effectIndex].length) {
                            effectIndex += 1;
                            frameTick = -1;
                        }
                    } else {
                        effectIndex += 1;
                        frameTick = -1;
                    }
                }
                // After the last step the body returns to its place and its normal sequence, and
                // the pose tables are dropped.
                if (effectIndex >= effectFrames.length) {
                    unit.offsetX = 0;
                    unit.offsetY = 0;
                    updateUnitSprite(unit);
                    poseDone = 1;
                    frameTick = -1;
                    cycleLength = 0;
                    atkedSteps = null;
                    effectFrames = null;
                    dirTable = null;
                }
            } else {
                updateUnitSprite(unit);
            }
            int resetDone = 1;
            // The effect sprite part belongs to skills, items and the basic attack of roleId 3,
            // which loadActionState gives an effect file.
            if ((unit.actionKind == 0 && unit.roleId == 3) || unit.actionKind == 1 || unit.actionKind == 2) {
                if (counterAnims != null) {
                    resetDone = 0;
                }
                if (counterAnims != null) {
                    resetDone = 0;
                    if (moveIndex < counterSteps.length && counterSteps[moveIndex] != null) {
                        // Same once-only trigger rule as the pose steps, using the effect's own
                        // counter.
                        if (counterStops[moveIndex] > 0 && levelUpTicks == counterStops[moveIndex] && colTable[moveIndex] == 0) {
                            if (unit.actionKind == 1 && unit.skill != null) {
                                castSkill(unit.skill, unit.skill.skillId, unit);
                            }
                            colTable[moveIndex] = 1;
                        }
                        short x = unit.homeX;
                        short y = unit.homeY;
                        short refX = 0;
                        short refY = 0;
                        byte[] ids = null;
                        if (unit.actionKind == 2) {
                            ids = unit.targets;
                        } else if (unit.actionKind == 1 && unit.skill != null) {
                            ids = unit.skill.targets;
                        }
                        if (ids == null) {
                            ids = unit.targets;
                        }
                        boolean flipped = false;
                        if (ids != null) {
                            if (ids[0] < 10) {
                                refX = allies[ids[0]].homeX;
                                refY = allies[ids[0]].homeY;
                            } else {
                                refX = enemies[ids[0] - 10].homeX;
                                refY = enemies[ids[0] - 10].homeY;
                            }
                            // several targets: the effect is centred on the screen
                            if (ids.length > 1) {
                                refX = (short)(GameView.instance.width >> 1);
                                refY = (short)(GameView.instance.height >> 1);
                            }
                            if (unit.actionKind == 2) {
                                // An item whose target scope is 2 plays its effect in the screen
                                // centre.
                                if (unit.behavior != null && ConsumableCatalog.getTargetScope(unit.behavior.itemId) == 2) {
                                    refX = (short)(GameView.instance.width >> 1);
                                    refY = (short)(GameView.instance.height >> 1);
                                }
                            } else if (unit.actionKind == 1 && unit.skill != null) {
                                if (unit.skill.mode == 2) {
                                    refX = (short)(GameView.instance.width >> 1);
                                    refY = (short)(GameView.instance.height >> 1);
                                }
                                short index;
                                // Category 2 skills draw their effect mirrored.
                                if ((index = Skill.indexOf(unit.skill.skillId)) >= 0 && Skill.categories[index] == 2) {
                                    flipped = true;
                                }
                            }
                        }
                        short[][] table = counterSteps[moveIndex];
                        drawSpriteFromTable(graphics, counterAnims[moveIndex], table, levelUpTicks, x, y, refX, refY, flipped);
                        // The effect step ends when its counter reaches the last row's tick.
                        if (levelUpTicks >= counterSteps[moveIndex][counterSteps[moveIndex].length - 1][0]) {
                            moveIndex = (byte)(moveIndex + 1);
                            levelUpTicks = -1;
                        }
                    }
                    // After the last effect step the effect tables are dropped and this part
                    // counts as done.
                    if (moveIndex >= counterSteps.length) {
                        moveIndex = 0;
                        levelUpTicks = -1;
                        counterAtked = null;
                        counterSteps = null;
                        extraFlags = null;
                        counterAnims = null;
                        resetDone = 1;
                    }
                }
            }
            // The gauge restarts from zero (startTime 0 marks it idle, score 0 drops the banked
            // time); clearing actionStarted lets drawBattle end phase 3 once numbers, sprites and
            // death effects are done.
            if (poseDone != 0 && resetDone != 0) {
                effectIndex = 0;
                unit.actionState = 0;
                unit.startTime = 0L;
                unit.score = 0;
                unit.gaugeTarget = 0;
                unit.actionPhase = 0;
                actionStarted = false;
                if (GameConfig.noCache) {
                    ResourceCache.clear();
                }
            }
            // The flash started by castSkill plays over the unit every second frame; on its last
            // frame dirty is cleared, which also lets the tick counters move again.
            if (dirty && bgAnim != null) {
                bgAnim.setPosition(unit.homeX + unit.offsetX, unit.homeY - unit.height / 2 + unit.offsetY);
                bgAnim.draw(graphics);
                if (bgAnim.getFrame() >= bgAnim.getFrameCount() - 1) {
                    dirty = false;
                    bgAnim.setFrame(0);
                    bgAnim = null;
                } else if (GameView.instance.frameCounter % 2 == 0) {
                    bgAnim.nextFrame(false);
                }
            }
            if (unit.actionKind == 1) {
                // total is the sum of every hit share in the pose and effect tables, and each hit
                // applies share / total of the damage. Shares 30, 30 and 40 give total 100, so the
                // hits deal 30 %, 30 % and 40 %.
                int total = 0;
                for (short row = 0; atkedSteps != null && row < atkedSteps.length; row = (short)(row + 1))
                    for (short col = 0; atkedSteps[row] != null && col < atkedSteps[row].length; col = (short)(col + 1))
                        total += atkedSteps[row][col][1];
                for (short row = 0; counterAtked != null && row < counterAtked.length; row = (short)(row + 1))
                    for (short col = 0; counterAtked[row] != null && col < counterAtked[row].length; col = (short)(col + 1))
                        total += counterAtked[row][col][1];
                // At most one hit row per tick is applied, thanks to the break.
                if (atkedSteps != null && effectIndex < atkedSteps.length && atkedSteps[effectIndex] != null) {
                    for (short row = 0; row < atkedSteps[effectIndex].length; row = (short)(row + 1)) {
                        short[][] table;
                        if ((table = atkedSteps[effectIndex])[row][0] == frameTick) {
                            if (unit.actionKind == 1) {
                                applyActionDamage(unit, total, table[row][1], unit.skill.skillId, true);
                                break;
                            } else {
                                applyActionDamage(unit, total, table[row][1], ((byte[])null)[effectIndex], true);
                                break;
                            }
                        }
                    }
                }
                if (counterAtked != null && moveIndex < counterAtked.length && counterAtked[moveIndex] != null) {
                    for (short row = 0; row < counterAtked[moveIndex].length; row = (short)(row + 1)) {
                        short[][] table;
                        if ((table = counterAtked[moveIndex])[row][0] == levelUpTicks) {
                            if (unit.actionKind == 1) {
                                applyActionDamage(unit, total, table[row][1], unit.skill.skillId, true);
                                break;
                            } else {
                                applyActionDamage(unit, total, table[row][1], ((byte[])null)[moveIndex], true);
                                break;
                            }
                        }
                    }
                }
            } else if ((unit.actionKind == 0 || unit.actionKind == 2) && atkedSteps != null) {
                // Basic attacks and items only use the pose hit table.
                int total = 0;
                for (short row = 0; row < atkedSteps.length; row = (short)(row + 1))
                    for (short col = 0; atkedSteps[row] != null && col < atkedSteps[row].length; col = (short)(col + 1))
                        total += atkedSteps[row][col][1];
                if (effectIndex < atkedSteps.length && atkedSteps[effectIndex] != null)
                    for (short row = 0; row < atkedSteps[effectIndex].length; row = (short)(row + 1)) {
                        short[][] table;
                        if ((table = atkedSteps[effectIndex])[row][0] == frameTick) {
                            applyActionDamage(unit, total, table[row][1], -1, true);
                            break;
                        }
                    }
            }
        } else if (battlePhase == 4) {
            // A hit ally jumps 5 px left on every third frame while spawned is set.
            if (unit.spawned) {
                if (GameView.instance.frameCounter % 3 == 0) {
                    unit.offsetX = -5;
                } else {
                    unit.offsetX = 0;
                }
            } else {
                updateUnitSprite(unit);
            }
        } else {
            // Outside action phases the hit state and leftover hit sprites are cleared.
            unit.offsetX = 0;
            unit.spawned = false;
            unit.companions = null;
            updateUnitSprite(unit);
        }
        // The item flash is loaded on the first frame it is needed, advances every second frame
        // and is removed after its last frame.
        if (unit.itemUsed) {
            if (unit.itemAnim == null) {
                unit.itemAnim = new Sprite2();
                unit.itemAnim.loadSheetWithPath("/battle/btitem.av", "pics", 0);
            }
            if (unit.itemAnim != null) {
                unit.itemAnim.setPosition(unit.homeX, unit.homeY);
                unit.itemAnim.draw(graphics);
                if (unit.itemAnim.getFrame() >= unit.itemAnim.getFrameCount() - 1) {
                    unit.itemUsed = false;
                    unit.itemAnim = null;
                } else if (GameView.instance.frameCounter % 2 == 0) {
                    unit.itemAnim.nextFrame(false);
                }
            }
        }
        if (GameConfig.debug) {
            unit.drawDebug(graphics);
        }
    }

    /**
     * Chooses the idle sequence from HP, advances the sprite every second frame and takes the
     * unit's width and height from the frame bounds.
     */
    private static void updateUnitSprite(Actor unit) {
        if (unit.linkedSprite == null) {
            return;
        }
        // Alive above half of getMaxHp uses sequence 0 and at or below half uses DIR_DOWN; a dead
        // unit outside phase 4 uses DIR_LEFT and loses its chosen item and targets.
        if (unit.baseStats[3] > 0) {
            // weakened pose at half of the maximum or below
            if (unit.baseStats[3] <= unit.getMaxHp() / 2) {
                unit.linkedSprite.setSequence(Actor.DIR_DOWN);
            } else {
                unit.linkedSprite.setSequence(0);
            }
        } else if (battlePhase != 4) {
            unit.linkedSprite.setSequence(Actor.DIR_LEFT);
            unit.behavior = null;
            unit.targets = null;
        }
        if (GameView.instance.frameCounter % 2 == 0) {
            unit.linkedSprite.nextFrame(true);
        }
        short[] table;
        if ((table = unit.linkedSprite.getFrameBounds(1)) != null) {
            unit.width = table[2];
            unit.height = table[3];
        }
    }

    /**
     * Clears each ally's command, targets and chosen item; used on defeat and when the result
     * screen ends.
     */
    public final void resetActors() {
        for (byte i = 0; allies != null && i < allies.length; i = (byte)(i + 1)) {
            allies[i].command = 0;
            Actor unit = allies[i];
            allies[i].targets = null;
            unit.behavior = null;
        }
    }

    /**
     * The panel's height shrinks to its content when the content is shorter, then pages are
     * computed on that height.
     */
    private static void finalizePanel(RichText richText) {
        if (richText != null) {
            if (richText.height() < richText.height) {
                richText.height = richText.height();
            }
            richText.computePages();
        }
    }

    /**
     * Two passes, count then fill, give the living enemies as target ids in slot order: with slots
     * 0 and 2 alive the result is {10, 12}. No living enemy gives an empty array.
     */
    public final byte[] getActiveEnemyIds() {
        int count = 0;
        for (byte i = 0; i < enemies.length; i = (byte)(i + 1)) {
            if (enemies[i].enemyData.bonusStats[0] > 0) {
                count++;
            }
        }
        byte[] ids = new byte[count];
        int index = 0;
        for (byte i = 0; i < enemies.length; i = (byte)(i + 1)) {
            if (enemies[i].enemyData.bonusStats[0] > 0) {
                ids[index] = (byte)(i + 10);
                index++;
            }
        }
        return ids;
    }

    /**
     * Same two-pass build for living allies, as plain indexes; an empty array when every ally is
     * down.
     */
    public final byte[] getReadyHeroIds() {
        int count = 0;
        for (byte i = 0; i < allies.length; i = (byte)(i + 1)) {
            if (allies[i].baseStats[3] > 0) {
                count++;
            }
        }
        byte[] ids = new byte[count];
        int index = 0;
        for (byte i = 0; i < allies.length; i = (byte)(i + 1)) {
            if (allies[i].baseStats[3] > 0) {
                ids[index] = i;
                index++;
            }
        }
        return ids;
    }

    public final void prepare() {
        // A battle that did not load is left at once, with no result (0), and its script moves on.
        // A chaser that started it is let go, as after a finished battle.
        if (!loadBattle()) {
            KeyDispatcher.cancelAction(0);
            return;
        }
        // state 1 and active switch drawBattle from the loading screen to the battle.
        state = 1;
        active = true;
        battleHost = null;
    }

    /**
     * The attack entry is always listed first, followed by the active unit's skills.
     */
    public final void openSkillMenu() {
        // Attack is added as a null entry, so getSelectedSkill returns null for it.
        arrowSheet = ResourceCache.loadImage("/battle/240menust34.png", 0);
        animator = new Palette();
        animator.addAttack(null);
        // items holds only the usable skills picked in loadBattle; null leaves the attack entry
        // alone.
        for (byte i = 0; activeUnit.items != null && i < activeUnit.items.length; i = (byte)(i + 1)) {
            animator.addSkill(activeUnit.items[i]);
        }
        if (animator.size() > 0) {
            animator.selectedIndex = 0;
            // The remembered cursor (commandIndex) is clamped to the last entry. The resetCursor option
            // always puts the cursor on the first entry.
            if (activeUnit.commandIndex >= animator.size()) {
                activeUnit.commandIndex = (short)(animator.size() - 1);
            } else {
                animator.selectedIndex = activeUnit.commandIndex;
            }
            animator.selectedIndex = activeUnit.commandIndex;
            if (GameConfig.resetCursor) {
                animator.selectedIndex = 0;
            }
        }
    }

    public final void openItemMenu() {
        if (arrowSheet == null) {
            arrowSheet = ResourceCache.loadImage("/battle/240menust34.png", 0);
        }
        animator = new Palette();
        // type 1 marks a consumable list.
        animator.type = 1;
        for (int i = 0; GameData.items != null && i < GameData.items.length; i++) {
            short index;
            // An item is listed when its catalog category is 1 and count minus charges is
            // positive; charges counts copies already picked this battle but not yet used up.
            if ((index = ConsumableCatalog.indexOf(GameData.items[i].itemId)) >= 0 && ConsumableCatalog.categories[index] == 1 && GameData.items[i].count - GameData.items[i].charges > 0) {
                animator.addConsumable(GameData.items[i]);
            }
        }
        if (animator.size() > 0) {
            animator.selectedIndex = 0;
            // itemSlot is the remembered cursor for this menu and is clamped to the last entry.
            if (activeUnit.itemSlot >= animator.size()) {
                activeUnit.itemSlot = (short)(animator.size() - 1);
            } else {
                animator.selectedIndex = activeUnit.itemSlot;
            }
            animator.selectedIndex = activeUnit.itemSlot;
        }
    }

    /**
     * Enemy mini bar above the head: a dark box with a border, the frame image and its mirror, HP
     * on the upper half and MP on the lower half.
     */
    private void drawHpBar(Graphics graphics, Actor unit) {
        if (hpFrameImage == null) {
            hpFrameImage = ResourceCache.loadImage("/battle/240btfr08.png", 0);
        }
        if (hpFrameImage != null) {
            int left = unit.homeX - 16;
            int top;
            // top leaves the frame plus 2 px above the head, and y places the box half a frame
            // lower.
            int y = (top = unit.homeY - unit.height - hpFrameImage.getHeight() - 2) + hpFrameImage.getHeight() / 2;
            int height = hpFrameImage.getHeight();
            graphics.setColor(1317147);
            graphics.fillRect(left + 3, y, 26, height);
            graphics.setColor(16702788);
            graphics.drawRect(left + 3, y + 1, 25, height - 2 - 1);
            graphics.drawImage(hpFrameImage, left, y, 20);
            // With cutImg set, the mirrored copy is built once and cached in mirroredHpFrame.
            // Otherwise it is mirrored with drawRegion on every draw.
            if (GameConfig.cutImg > 0) {
                if (mirroredHpFrame == null) {
                    mirroredHpFrame = Image.createImage(hpFrameImage, 0, 0, hpFrameImage.getWidth(), hpFrameImage.getHeight(), Sprite.TRANS_MIRROR);
                }
                if (mirroredHpFrame != null) {
                    graphics.drawImage(mirroredHpFrame, left + 32, y, 24);
                }
            } else {
                // Transform 2 is mirroring, and anchor 24 (TOP|RIGHT) makes the mirrored half end
                // 32 px right of left.
                graphics.drawRegion(hpFrameImage, 0, 0, hpFrameImage.getWidth(), hpFrameImage.getHeight(), 2, left + 32, y, 24);
            }
            int barX = left + 3;
            int barY = y + 2;
            int barHeight = height - 4;
            int hp = unit.enemyData.bonusStats[0];
            int hpWidth;
            // Drawing.scale maps the value onto 26 px; a living enemy that rounds to 0 gets 2 px
            // so its bar never looks empty.
            if ((hpWidth = Drawing.scale(hp, unit.enemyData.bonusStats[1], 26)) == 0 && hp > 0) {
                hpWidth = 2;
            }
            graphics.setColor(11612200);
            graphics.fillRect(barX, barY, hpWidth, barHeight / 2);
            int mp = unit.enemyData.bonusStats[2];
            int mpWidth;
            if ((mpWidth = Drawing.scale(mp, unit.enemyData.bonusStats[3], 26)) == 0 && mp > 0) {
                mpWidth = 2;
            }
            graphics.setColor(2460353);
            graphics.fillRect(barX, barY + barHeight / 2, mpWidth, barHeight / 2);
        }
    }

    /**
     * Draws the unit's battle sprite at its place in the line-up, moved by the offset of its
     * current pose. The map sprite that Actor.draw paints has no place in the battle.
     */
    private void drawUnitSprite(Graphics graphics, Actor unit) {
        if (unit.linkedSprite != null && unit.visible) {
            unit.linkedSprite.setPosition(unit.homeX + unit.offsetX, unit.homeY + unit.offsetY);
            unit.linkedSprite.draw(graphics);
        }
    }

    /**
     * Draw-time logic of an enemy. In phase 4 for the acting, living enemy it plays a basic attack
     * by fixed ticks or a skill effect from chargeFrames; in phases 3 and 11 a hit enemy shakes;
     * otherwise the idle animation runs and hit state is cleared.
     */
    private void drawActorAnimation(Graphics graphics, Actor unit) {
        if (unit != null && unit.linkedSprite != null && unit.visible) {
            // Only currentActor acts, and only while alive and with actionStarted set.
            if (currentActor == unit && battlePhase == 4 && unit.enemyData.bonusStats[0] > 0 && actionStarted) {
                if (unit.actionKind == 0) {
                    if (frameTick == 0) {
                        unit.offsetX = (short)(allies[unit.targets[0]].homeX - unit.homeX - 35);
                        unit.offsetY = (short)(allies[unit.targets[0]].homeY - unit.homeY);
                    } else if (frameTick == 5) {
                        unit.offsetX += 4;
                    } else if (frameTick == 10) {
                        // Fixed basic attack: tick 0 jumps to 35 px left of the target ally, 5
                        // steps in 4 px, 10 hits with share 100 of 100 (full damage), 13 steps
                        // back and 16 returns and ends the turn.
                        applyActionDamage(unit, 100, 100, -1, false);
                    } else if (frameTick == 13) {
                        unit.offsetX -= 4;
                    } else if (frameTick == 16) {
                        unit.offsetX = 0;
                        unit.offsetY = 0;
                        frameTick = -1;
                        unit.actionState = 0;
                        unit.startTime = 0L;
                        unit.score = 0;
                        unit.gaugeTarget = 0;
                        unit.actionPhase = 0;
                        actionStarted = false;
                    }
                } else if (unit.actionKind == 1) {
                    // The enemy skill's trigger fires once at its stop tick; castSkill gets no
                    // Skill object, so it uses the enemy path.
                    if (chargeTrigger > 0 && actionTarget == chargeTrigger && chargeTriggered == 0) {
                        if (unit.actionKind == 1) {
                            castSkill(null, unit.skillId, unit);
                        }
                        chargeTriggered = 1;
                    }
                    // The enemy holds sequence 1 while its skill plays and returns to 0 at the
                    // end.
                    unit.linkedSprite.setSequence(1);
                    if (GameView.instance.frameCounter % 2 == 0) {
                        unit.linkedSprite.nextFrame(true);
                    }
                    short x = unit.homeX;
                    short y = unit.homeY;
                    short refX = 0;
                    short refY = 0;
                    byte[] frameIds = unit.targets;
                    boolean flipped = false;
                    if (frameIds != null) {
                        if (frameIds[0] < 10) {
                            refX = allies[frameIds[0]].homeX;
                            refY = allies[frameIds[0]].homeY;
                        } else {
                            refX = enemies[frameIds[0] - 10].homeX;
                            refY = enemies[frameIds[0] - 10].homeY;
                        }
                        if (frameIds.length > 1) {
                            refX = (short)(GameView.instance.width >> 1);
                            refY = (short)(GameView.instance.height >> 1);
                        }
                        short index;
                        // Skills whose mode is 2 centre the effect on the screen; category 2
                        // skills mirror it.
                        if (unit.actionKind == 1 && (index = Skill.indexOf(unit.skillId)) >= 0) {
                            if (Skill.modes[index] == 2) {
                                refX = (short)(GameView.instance.width >> 1);
                                refY = (short)(GameView.instance.height >> 1);
                            }
                            if (Skill.categories[index] == 2) {
                                flipped = true;
                            }
                        }
                    }
                    short[][] frames = chargeFrames;
                    drawSpriteFromTable(graphics, chargeEffect, frames, actionTarget, x, y, refX, refY, flipped);
                    // The skill ends once its counter passes the last row's tick; the gauge
                    // restarts and the skill tables are dropped.
                    if (chargeFrames != null && actionTarget >= chargeFrames[chargeFrames.length - 1][0]) {
                        actionTarget = -1;
                        attackedData = null;
                        chargeFrames = null;
                        chargeEffect = null;
                        unit.actionState = 0;
                        unit.startTime = 0L;
                        unit.score = 0;
                        unit.gaugeTarget = 0;
                        unit.actionPhase = 0;
                        actionStarted = false;
                        unit.linkedSprite.setSequence(0);
                        if (GameConfig.noCache) {
                            ResourceCache.clear();
                        }
                    }
                    if (dirty && bgAnim != null) {
                        bgAnim.setPosition(unit.homeX + unit.offsetX, unit.homeY - unit.height / 2 + unit.offsetY);
                        bgAnim.draw(graphics);
                        if (bgAnim.getFrame() >= bgAnim.getFrameCount() - 1) {
                            dirty = false;
                            bgAnim.setFrame(0);
                            bgAnim = null;
                        } else if (GameView.instance.frameCounter % 2 == 0) {
                            bgAnim.nextFrame(false);
                        }
                    }
                    // Hit rows share the damage as in renderUnit: each applies its share over the
                    // sum of all shares.
                    if (attackedData != null) {
                        int total = 0;
                        for (short k = 0; k < attackedData.length; k = (short)(k + 1)) {
                            total += attackedData[k][1];
                        }
                        for (short k = 0; k < attackedData.length; k = (short)(k + 1)) {
                            if (attackedData[k][0] == actionTarget) {
                                applyActionDamage(unit, total, attackedData[k][1], unit.skillId, false);
                                break;
                            }
                        }
                    }
                }
            } else if (battlePhase != 3 && battlePhase != 11) {
                // Enemies are only hit during ally actions and the full-screen skill, so in every
                // other phase their hit state is cleared.
                unit.offsetX = 0;
                unit.spawned = false;
                unit.companions = null;
                if (GameView.instance.frameCounter % 2 == 0) {
                    unit.linkedSprite.nextFrame(true);
                }
            } else if (unit.spawned) {
                if (GameView.instance.frameCounter % 3 == 0) {
                    unit.offsetX = -5;
                } else {
                    unit.offsetX = 0;
                }
            } else {
                if (GameView.instance.frameCounter % 2 == 0) {
                    unit.linkedSprite.nextFrame(true);
                }
            }
            // The enemy's HP/MP bar shows only while gauges run or commands are chosen.
            if (battlePhase == 1 || battlePhase == 2) {
                drawHpBar(graphics, unit);
            }
            if (GameConfig.debug) {
                unit.drawDebug(graphics);
            }
        }
    }

    private void drawOverlay(Graphics graphics, int x, int y) {
        // Anchor 33 (HCENTER|BOTTOM) puts the marker's bottom centre at x, y.
        graphics.drawImage(battleBackground, x, y, 33);
    }

    // Collects the allies referenced by the active unit's index list
    public final Actor[] getActiveUnits() {
        // Each entry of targets is an index into allies. Returns null, not an empty array, when
        // there are none.
        Actor[] bis = null;
        Vector vector = new Vector();
        for (byte i = 0; activeUnit.targets != null && i < activeUnit.targets.length; i++) {
            vector.addElement(this.allies[activeUnit.targets[i]]);
        }
        if (vector.size() > 0) {
            bis = new Actor[vector.size()];
            vector.copyInto(bis);
        }
        return bis;
    }

    /**
     * Scales a drop chance by the level in dropBonus[2]; other levels leave it unchanged. Levels 2
     * and 4 divide before multiplying, so difficulty 50 at level 2 gives a factor of 250 / 100 =
     * 2; levels 3 and 5 multiply first, so value 10 at level 3 gives 10 * 300 / 100 = 30.
     */
    private static int applyDifficulty(int value, int difficulty) {
        if (ShopScreen.dropBonus[2] == 2) {
            value *= (difficulty + 200) / 100;
        } else if (ShopScreen.dropBonus[2] == 3) {
            value = value * (difficulty + 250) / 100;
        } else if (ShopScreen.dropBonus[2] == 4) {
            value *= (difficulty + 300) / 100;
        } else if (ShopScreen.dropBonus[2] == 5) {
            value = value * (difficulty + 350) / 100;
        }
        return value;
    }

    /**
     * Percentage for the gap of ally level minus enemy level: below -3 gives 120, -3 to 3 gives
     * 100, 4 to 5 gives 80, 6 to 8 gives 50, more gives 10. With feature6Unlocked every gap from
     * -3 up gives 100. Ally 20 against enemy 14 is a gap of 6 and gives 50.
     */
    private static int getLevelGapBonus(int difficulty, int enemyDifficulty) {
        int bonus;
        if (difficulty - enemyDifficulty < -3) {
            bonus = 120;
        } else if (difficulty - enemyDifficulty >= -3
                && difficulty - enemyDifficulty <= 3 || ShopScreen.feature6Unlocked) {
            bonus = 100;
        } else if (difficulty - enemyDifficulty > 3 && difficulty - enemyDifficulty <= 5) {
            bonus = 80;
        } else if (difficulty - enemyDifficulty > 5 && difficulty - enemyDifficulty <= 8) {
            bonus = 50;
        } else {
            bonus = 10;
        }
        return bonus;
    }

    /**
     * Experience needed to leave a level: (level + 9) * level * 6, so level 1 needs 60 and level
     * 10 needs 1140.
     */
    public static int expForLevel(int level) {
        int exp;
        return exp = (level + 9) * level * 6;
    }

    /**
     * statTable row {base, per level, ...}: base + per level * level, or 0 when the effect has no
     * row. Base 10, step 5 at level 3 gives 25.
     */
    private static short effectValue(byte source, byte level) {
        short slot;
        return (slot = Skill.findSlot(source)) >= 0 && Skill.statTable != null
                && Skill.statTable[slot] != null && Skill.statTable[slot].length >= 2
                ? (short) (Skill.statTable[slot][0] + Skill.statTable[slot][1]
                * level)
                : 0;
    }

    /**
     * Same formula on columns 2 and 3 of the row.
     */
    private static short effectSecondValue(byte source, byte level) {
        short slot;
        return (slot = Skill.findSlot(source)) >= 0 && Skill.statTable != null
                && Skill.statTable[slot] != null && Skill.statTable[slot].length >= 4
                ? (short) (Skill.statTable[slot][2] + Skill.statTable[slot][3]
                * level)
                : 0;
    }

    /**
     * Column 4 of the row, used as the multiplier of effect 10.
     */
    private static short effectMultiplier(byte source) {
        short slot;
        return (slot = Skill.findSlot(source)) >= 0 && Skill.statTable != null
                && Skill.statTable[slot] != null && Skill.statTable[slot].length >= 5
                ? Skill.statTable[slot][4] : 0;
    }

    /**
     * Defense scales damage by 2000 / (defense + 2000): defense 0 keeps it whole, 2000 halves it,
     * and 300 against 500 gives 240.
     */
    private static int applyDefenseReduction(int rawPower, int defense) {
        return rawPower * 2000 / (defense + 2000);
    }

    /**
     * Damage of an ally skill on an enemy: skill power times saveVersion, cut by the enemy's
     * defense plus its slot 3 bonus, then moved by the element advantage.
     */
    private int calcDamage(Actor attacker, Actor defender, Skill skill) {
        int power = Skill.calcPower(attacker, (short) skill.skillId, skill.level, (byte) 1)
                * ShopScreen.saveVersion;
        // Enemy defense is bonusStats[5]; slot 3 of statBonus is the timed defense change.
        int defense = defender.enemyData.bonusStats[5];
        if (defender.statBonus != null) {
            defense += defender.statBonus[3];
        }
        int damage = applyDefenseReduction(power, defense);
        // Advantage compares the skill's kind with the defender's elementStats[0].
        byte elementAdvantage = getElementAdvantage(
                Skill.kindOf(skill.skillId), defender.enemyData.elementStats == null ? 0 : defender.enemyData.elementStats[0]);
        int attackerElementStat = 0;
        short defenderResist = defender.enemyData.elementStats == null ? 0 : defender.enemyData.elementStats[1];
        byte skillElement;
        if ((skillElement = Skill.kindOf(skill.skillId)) == 1) {
            attackerElementStat = attacker.getBaseAttack();
        } else if (skillElement == 2) {
            attackerElementStat = attacker.getBaseLife();
        } else if (skillElement == 3) {
            attackerElementStat = attacker.getBaseSpeed();
        } else if (skillElement == 4) {
            attackerElementStat = attacker.getBaseDodge();
        } else if (skillElement == 5) {
            attackerElementStat = attacker.getBaseDefense();
        }
        // When strong or weak, the attacker's base stat matching the skill kind and the defender's
        // elementStats[1] shift the damage in percentage points. With 200 damage, stat 20 and
        // resist 10, strong gives 260 and weak gives 140.
        if (elementAdvantage == 1) {
            damage = damage * (100 + attackerElementStat + defenderResist) / 100;
        } else if (elementAdvantage == -1) {
            damage = damage * (100 - attackerElementStat - defenderResist) / 100;
        }
        // A result of 0 or less becomes half the attacker's level plus 1: level 9 gives 5.
        if (damage <= 0) {
            damage = attacker.baseStats[0] / 2 + 1;
        }
        return damage;
    }

    /**
     * Damage of an enemy skill on an ally: defense is the ally's final defense times saveVersion;
     * a result of 0 or less becomes the enemy level / 3 + 1.
     */
    private int attackDamage(Actor attacker, Actor defender, int power) {
        int damage;
        if ((damage = applyDefenseReduction(power,
                defender.getFinalDefense() * ShopScreen.saveVersion)) <= 0) {
            damage = attacker.enemyData.bonusStats[9] / 3 + 1;
        }
        return damage;
    }

    // 1 if element1 is strong against element2, -1 if weak, otherwise 0
    private static byte getElementAdvantage(int element1, int element2) {
        // The five kinds form one cycle, 1 beats 3, 3 beats 5, 5 beats 2, 2 beats 4, 4 beats 1;
        // each kind is weak to the one that beats it, and kind 0 or unknown kinds are neutral.
        if (element1 == 1) {
            if (element2 == 3) {
                return 1;
            }
            if (element2 == 4) {
                return -1;
            }
        } else if (element1 == 2) {
            if (element2 == 4) {
                return 1;
            }
            if (element2 == 5) {
                return -1;
            }
        } else if (element1 == 3) {
            if (element2 == 5) {
                return 1;
            }
            if (element2 == 1) {
                return -1;
            }
        } else if (element1 == 4) {
            if (element2 == 1) {
                return 1;
            }
            if (element2 == 2) {
                return -1;
            }
        } else if (element1 == 5) {
            if (element2 == 2) {
                return 1;
            }
            if (element2 == 3) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Turns of an effect: column 2 plus level divided by column 3. Base 2, step 3 at level 7 gives
     * 4 turns.
     */
    private static byte effectDuration(byte source, byte level) {
        short slot;
        return (slot = Skill.findSlot(source)) >= 0 && Skill.statTable != null
                && Skill.statTable[slot] != null && Skill.statTable[slot].length >= 4
                ? (byte) (Skill.statTable[slot][2] + level / Skill.statTable[slot][3])
                : 0;
    }

    /**
     * Same on columns 4 and 5, for an effect's second part.
     */
    private static byte effectSecondDuration(byte source, byte level) {
        short slot;
        return (slot = Skill.findSlot(source)) >= 0 && Skill.statTable != null
                && Skill.statTable[slot] != null && Skill.statTable[slot].length >= 6
                ? (byte) (Skill.statTable[slot][4] + level / Skill.statTable[slot][5])
                : 0;
    }

    /**
     * Dodge roll for a defending ally: chance is final dodge / 10 capped at 60, and a roll of 0 to
     * 99 at or below it sets inBattle, which callers treat as a dodge. Dodge 250 gives chance 25,
     * so 26 rolls of 100 dodge. With chance 0 the flag is left as it was.
     */
    private static void rollCritical(Actor actor) {
        int dodgeStat;
        int critChance;
        if ((critChance = (dodgeStat = actor.getFinalDodge()) / 10) > 60) {
            critChance = 60;
        }
        if (critChance > 0) {
            int roll = Math.abs(GameView.random.nextInt()) % 100;
            actor.inBattle = false;
            if (roll <= critChance) {
                actor.inBattle = true;
            }
        }

    }

    /**
     * Bonus hit in tenths of a percent: final crit plus twice the level gap over the enemy. Crit
     * 100 at level 12 against 10 gives 104, and a hit turns 200 damage into 200 * 1100 / 1000 =
     * 220. A chance of 0 or less returns 0 and leaves paused unchanged.
     */
    private int rollCounterBonus(Actor attacker, Actor defender, int baseDamage) {
        int critChance;
        if ((critChance = attacker.getFinalCrit()
                + (attacker.baseStats[0] - defender.enemyData.bonusStats[9]) * 2) > 0) {
            int roll;
            if ((roll = Math.abs(GameView.random.nextInt()) % 1000) <= critChance) {
                this.paused = true;
                return baseDamage * (1000 + attacker.getFinalCrit()) / 1000;
            }

            this.paused = false;
        }

        return 0;
    }

    /**
     * Adds delta to a positive base and clamps the result to [0, max];
     * a base of zero or less is returned unchanged.
     */
    public static int clampAdd(int base, int max, int delta) {
        // Base 30, max 100: delta -50 gives 0 and +90 gives 100. A unit at 0 stays at 0, so
        // healing through this method cannot revive; the revive item adds to HP directly.
        if (base > 0) {
            if ((base += delta) < 0) {
                base = 0;
            }

            if (base > max) {
                base = max;
            }
        }

        return base;
    }

    /**
     * True only when labels exists and every row was cleared; a null labels counts as not done.
     */
    private boolean isTextDone() {
        if (this.labels != null) {
            for (byte i = 0; i < this.labels.length; i++) {
                if (this.labels[i] != null) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Plays the four level-up sprites of one ally row, 40 px apart. Each waits on frame 0 until
     * the one before it is at least 3 frames ahead, so they start in a wave; they advance every
     * third frame and stop on their last.
     */
    private void drawLevelUpRow(Graphics g, int x, int y, int row) {
        if (this.animations == null) {
            this.animations = new Sprite2[this.allies.length][4];
            for (byte i = 0; i < this.animations.length; i++) {
                for (byte j = 0; j < this.animations[i].length; j++) {
                    this.animations[i][j] = new Sprite2();
                    this.animations[i][j].loadSheetWithPath("/sys/levelup01.av",
                            "/pub/pics", 0);
                }
            }
        }
        if (this.animations != null) {
            Sprite2[] frames = this.animations[row];
            for (byte i = 0; frames != null && i < frames.length; i++) {
                boolean drawFrame = true;
                // stagger the sprites: wait until the previous one is a few frames ahead
                if (i - 1 >= 0 && frames[i].getFrame() == 0
                        && frames[i - 1].getFrame() - frames[i].getFrame() < 3) {
                    // A waiting sprite is neither drawn nor advanced.
                    drawFrame = false;
                }
                if (drawFrame) {
                    frames[i].paintAt(g, x + i * 40, y);
                    if (frames[i].getFrame() >= frames[i].getFrameCount() - 1) {
                        frames[i].playing = false;
                    }
                    if (GameView.instance.frameCounter % 3 == 0) {
                        frames[i].nextFrame(false);
                    }
                }
            }
        }
    }

    /**
     * True when every sprite of the row is on its last frame.
     */
    private boolean isLevelUpRowDone(int row) {
        if (this.animations == null) {
            this.animations = new Sprite2[this.allies.length][4];
            for (byte i = 0; i < this.animations.length; i++) {
                for (byte j = 0; j < this.animations[i].length; j++) {
                    this.animations[i][j] = new Sprite2();
                    this.animations[i][j].loadSheetWithPath("/sys/levelup01.av",
                            "/sys/pics", 0);
                }
            }
        }
        if (this.animations != null) {
            Sprite2[] frames = this.animations[row];
            for (byte i = 0; frames != null && i < frames.length; i++) {
                if (frames[i].getFrame() < frames[i].getFrameCount() - 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Victory result screen: header, reward text, then one 35 px row per ally, 40 px apart. A row
     * that gained a level shows old level, arrow and new level with sprites, then its stat-gain
     * lines; other rows show the experience gauge.
     */
    private void drawScreen(Graphics g) {
        drawBlackBackground(g, 0, 0, GameView.instance.width,
                GameView.instance.height);
        // The first frame loads the header art, each ally's small portrait and the header sprite,
        // keyed on shadowImage.
        if (this.shadowImage == null) {
            this.shadowImage = ResourceCache.loadImage("/battle/240menust40.png",
                    0);
            this.arrowImage2 = ResourceCache.loadImage("/battle/240menust37.png",
                    0);
            for (byte i = 0; i < this.allies.length; i++) {
                this.allies[i].shadowImage = ResourceCache.loadImage(
                        "/battle/240head0" + this.allies[i].roleId + "w.png",
                        0);
            }
            this.currentAnim = new Sprite2();
            this.currentAnim.loadSheetWithPath("/sys/levelup01.av", "/sys/pics",
                    0);
        }
        int topY = 30;
        if (GameView.instance.width == 320 && GameView.instance.height == 240) {
            topY = 15;
        }
        if (this.shadowImage != null) {
            g.drawImage(this.shadowImage, GameView.instance.width / 2, topY, 17);
            if (this.currentAnim != null) {
                this.currentAnim.paintAt(g,
                        GameView.instance.width / 2 - this.shadowImage.getWidth() / 2,
                        topY);
                this.currentAnim.paintAt(g,
                        GameView.instance.width / 2 + this.shadowImage.getWidth() / 2,
                        topY);
                // The header sprite stops on the last frame of its current sequence.
                if (this.currentAnim.getFrame() == this.currentAnim
                        .getFrameCountFor(this.currentAnim.getSequence()) - 1) {
                    this.currentAnim.playing = false;
                }
                if (GameView.instance.frameCounter % 2 == 0) {
                    this.currentAnim.nextFrame(false);
                }
            }
        }
        // Layout below the header relies on shadowImage having loaded.
        int infoY = topY + this.shadowImage.getHeight() + 20;
        int infoHeight = 90;
        if (GameView.instance.width == 320 && GameView.instance.height == 240) {
            infoY -= 15;
            infoHeight = 60;
        }
        // The panel is made once, and settleBattleRewards runs at the same moment, so rewards are
        // given once per panel.
        if (this.messagePanel == null) {
            this.messagePanel = new RichText();
            this.messagePanel.setOrigin(30, infoY);
            this.messagePanel.setSize(
                    GameView.instance.width - 2 * this.messagePanel.originX,
                    infoHeight);
            settleBattleRewards();
        }
        if (this.messagePanel != null) {
            this.messagePanel.paintPageAt(g, 0);
        }
        int rowsY = infoY + infoHeight + 10;
        // Each ally row is 35 px high and rows are 40 px apart.
        for (byte row = 0; row < this.allies.length; row++) {
            int rowY = rowsY + row * 40;
            GameMenuPanel.drawFrame(g, 0, rowY, GameView.instance.width, 35,
                    4, 0);
            int iconX = 5;
            if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                iconX = 55;
            } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                iconX = 35;
            }
            g.drawImage(this.allies[row].shadowImage, iconX,
                    rowY + (35 - this.allies[row].shadowImage.getHeight()) / 2, 20);
            int barX = iconX + this.allies[row].shadowImage.getWidth() + 5;
            if (GameView.instance.width >= 320) {
                barX += 20;
            }
            int valueX = barX + this.arrowImage2.getWidth() + 5;
            if (this.levelUpStats != null && this.levelUpStats[row] != null) {
                // The loop tests gaugeDone for this row on every pass, so allDone ends true only
                // when this row's gauge finished.
                boolean allDone = true;
                for (byte k = 0; GameMenuPanel.gaugeDone != null
                        && k < GameMenuPanel.gaugeDone.length; k++) {
                    if (!GameMenuPanel.gaugeDone[row]) {
                        allDone = false;
                    }
                }
                // The level display waits for the experience gauge of the row.
                if (this.levelUpStats[row][1] > this.levelUpStats[row][0] && allDone) {
                    if (this.extraImage == null) {
                        this.extraImage = ResourceCache
                                .loadImage("/sys/pics/menuy04.png", 0);
                    }
                    boolean levelUpDone = isLevelUpRowDone(row);
                    // The old and new level show while the level-up sprites play; when they end,
                    // the stat-gain lines take over.
                    if (this.extraImage != null && !levelUpDone) {
                        Drawing.loadGroup(3);
                        Drawing.loadGroup(2);
                        g.drawImage(this.extraImage, barX,
                                rowY + (35 - this.extraImage.getHeight()) / 2, 20);
                        ResourceUtils.drawNumber(g, this.levelUpStats[row][0], valueX,
                                rowY + (35 - Drawing.digitHeight) / 2,
                                Drawing.numberSheet, Drawing.digitWidth,
                                Drawing.digitHeight, 20);
                        if (this.levelUpIcon == null) {
                            this.levelUpIcon = ResourceCache
                                    .loadImage("/sys/pj30.png", 0);
                        }
                        // The arrow goes 5 px after the digits of the old level.
                        int numberX = valueX
                                + ResourceUtils.digitCount(this.levelUpStats[row][0])
                                * Drawing.digitWidth + 5;
                        if (this.levelUpIcon != null) {
                            ResourceUtils.drawImageTile(g, this.levelUpIcon,
                                    this.levelUpIcon.getWidth() / 2,
                                    this.levelUpIcon.getHeight(), 1, numberX,
                                    rowY + (35 - this.levelUpIcon.getHeight()) / 2, 20);
                        }
                        int iconEndX = numberX + this.levelUpIcon.getWidth() / 2 + 5;
                        ResourceUtils.drawNumber(g, this.levelUpStats[row][1], iconEndX,
                                rowY + (35 - Drawing.digitHeight) / 2,
                                Drawing.numberSheet, Drawing.digitWidth,
                                Drawing.digitHeight, 20);
                        drawLevelUpRow(g, barX, rowY + 15, row);
                    } else {
                        byte rowIdx = row;
                        int iconSize = 35;
                        int rowYAlias = rowY;
                        int textXAlias = valueX;
                        Graphics gfx = g;
                        if (labels != null) {
                            String[] lines;
                            if ((lines = this.labels[rowIdx]) != null
                                    && this.levels[rowIdx] <= lines.length - 1) {
                                // The first line starts its timer on the first frame it is shown.
                                if (this.levels[rowIdx] == 0
                                        && this.lineStartTimes[rowIdx] == 0L) {
                                    this.lineStartTimes[rowIdx] = System.currentTimeMillis();
                                }
                                String label = lines[this.levels[rowIdx]];
                                int kindIndex = 0;
                                // The line's prefix picks its stat kind; kinds 0 to 6 get an icon
                                // from the seven-row sheet, others show only the number.
                                if (label.startsWith(Actor.statNames[0])) {
                                    kindIndex = 0;
                                } else if (label.startsWith(Actor.statNames[1])) {
                                    kindIndex = 1;
                                } else if (label.startsWith(Actor.statNames[2])) {
                                    kindIndex = 2;
                                } else if (label.startsWith(Actor.statNames[3])) {
                                    kindIndex = 3;
                                } else if (label.startsWith(Actor.statNames[4])) {
                                    kindIndex = 4;
                                } else if (label.startsWith(Actor.statNames[5])) {
                                    kindIndex = 5;
                                } else if (label.startsWith(Actor.statNames[6])) {
                                    kindIndex = 6;
                                } else if (label.startsWith(Actor.statNames[7])) {
                                    kindIndex = 7;
                                } else if (label.startsWith(Actor.statNames[8])) {
                                    kindIndex = 8;
                                } else if (label.startsWith(Actor.statNames[9])) {
                                    kindIndex = 9;
                                } else if (label.startsWith(Actor.statNames[10])) {
                                    kindIndex = 10;
                                } else if (label.startsWith(Actor.statNames[11])) {
                                    kindIndex = 11;
                                } else if (label.startsWith(Actor.statNames[12])) {
                                    kindIndex = 12;
                                }
                                int textStartX = textXAlias;
                                if (kindIndex <= 6) {
                                    if (this.arrowImage == null) {
                                        this.arrowImage = ResourceCache.loadImage(
                                                "/sys/pj10.png", 0);
                                    }
                                    ResourceUtils.drawImageTile(gfx, this.arrowImage,
                                            this.arrowImage.getWidth(),
                                            this.arrowImage.getHeight()
                                            / 7, kindIndex, textXAlias,
                                            rowYAlias + (35 - this.arrowImage.getHeight()
                                            / 7) / 2, 20);
                                    textStartX = textXAlias + this.arrowImage.getWidth();
                                }
                                ResourceUtils.drawImageTile(gfx, Drawing.barImage,
                                        Drawing.barWidth, Drawing.barHeight, 10, textStartX,
                                        rowYAlias + (35 - Drawing.barHeight) / 2,
                                        20);
                                // The number is the text after the first '+', so a line ending in
                                // "+12" shows 12.
                                ResourceUtils.drawNumber(gfx, ResourceUtils.parseInt(label
                                        .substring(label.indexOf("+")
                                        + 1)),
                                        textStartX + Drawing.barWidth,
                                        rowYAlias
                                        + (35 - Drawing.barHeight) / 2,
                                        Drawing.barImage, Drawing.barWidth,
                                        Drawing.barHeight, 20);
                                // advance to the next stat line every 800 ms
                                if (System.currentTimeMillis()
                                        - this.lineStartTimes[rowIdx] > 800L) {
                                    this.lineStartTimes[rowIdx] = System.currentTimeMillis();
                                    this.levels[rowIdx]++;
                                }
                            } else {
                                // Past the last line the row is cleared, which isTextDone counts
                                // as finished.
                                this.labels[rowIdx] = null;
                                this.levels[rowIdx] = 0;
                                this.lineStartTimes[rowIdx] = 0L;
                            }
                        }
                    }
                } else {
                    // Rows without a finished level-up show the experience gauge.
                    g.drawImage(this.arrowImage2, barX,
                            rowY + (35 - this.arrowImage2.getHeight()) / 2, 20);
                    Drawing.loadGroup(5);
                    GameMenuPanel.drawGauge(g, Drawing.barImage, Drawing.barWidth,
                            Drawing.barHeight, valueX,
                            rowY + (35 - Drawing.barHeight) / 2, row, true);
                }
            }
        }
        // When every row is finished the actors are reset and the panel dropped; if rollRewards
        // grants nothing, KeyDispatcher.cancelAction(1) is called instead of opening the reward
        // pick.
        if (this.isTextDone()) {
            resetActors();
            this.messagePanel = null;
            if (!this.rollRewards()) {
                KeyDispatcher.cancelAction(1);
            }
            if (GameMenuPanel.cacheDirty) {
                GameMenuPanel.resetCaches();
            }
        }
    }

    // Randomly fills the reward palette with items, money or equipment from /data/gift.txt
    public final boolean rollRewards() {
        // flagged becomes 1 when any enemy's enemyFlag is 1.
        int flagged = 0;
        for (byte i = 0; this.enemies != null && i < this.enemies.length; i++) {
            if (this.enemies[i].enemyData.enemyFlag == 1) {
                flagged = 1;
                break;
            }
        }
        // The reward list appears on a roll of 0 to 99 at or below chance: 30 gives 31 rolls of
        // 100, a flagged enemy makes it 100, and equipChanceBonus doubles the chance.
        int chance = 30;
        if (flagged != 0) {
            chance = 100;
        }
        if (ShopScreen.equipChanceBonus > 0) {
            chance <<= 1;
        }
        int roll;
        if ((roll = Math.abs(GameView.random.nextInt() % 100)) <= chance) {
            this.animator = new Palette();
            this.animator.rewardList = true;
            int levelUpSeen = 0;
            String giftText = ResourceUtils.readTextResource("/data/gift.txt");
            // Tier 30 by default, 60 when an enemy is level 31 to 60, 90 as soon as one is above
            // 60.
            int tier = 30;
            for (byte j = 0; this.enemies != null && j < this.enemies.length; j++) {
                if (this.enemies[j].enemyData.enemyFlag == 1) {
                    levelUpSeen = 1;
                }
                if (this.enemies[j].enemyData.bonusStats[9] > 30
                        && this.enemies[j].enemyData.bonusStats[9] <= 60
                        && tier < 60) {
                    tier = 60;
                } else if (this.enemies[j].enemyData.bonusStats[9] > 60) {
                    tier = 90;
                    break;
                }
            }
            // typeWeights picks the rarity kind and switches to 30/40/30 when a flagged enemy is
            // present; pickWeights picks item, money or equipment.
            byte[] typeWeights = {60, 30, 10};
            if (levelUpSeen != 0) {
                typeWeights = new byte[]{30, 40, 30};
            }
            byte[] pickWeights = {30, 40, 30};
            // Four draws. Tier 60 with kind roll 75 falls in 60 to 89, kind 1, and content roll 50
            // falls in 30 to 69, money, so the list key is "60MoneyList2".
            for (byte j = 0; j < 4; j++) {
                int kind = 0;
                int typeRoll;
                if ((typeRoll = Math.abs(GameView.random.nextInt() % 100)) < typeWeights[0]) {
                    kind = 0;
                } else if (typeRoll < typeWeights[0] + typeWeights[1]) {
                    kind = 1;
                } else if (typeRoll < typeWeights[0] + typeWeights[1] + typeWeights[2]) {
                    kind = 2;
                }
                int itemRoll;
                // A missing list, or an id not in the catalog, adds nothing, so the palette can
                // hold fewer than four entries.
                if ((itemRoll = Math.abs(GameView.random.nextInt() % 100)) < pickWeights[0]) {
                    short[] ids;
                    if ((ids = ResourceUtils.getShortArrayConfig(giftText, tier
                            + "ItemList" + (kind + 1))) != null) {
                        byte pick = (byte) Math.abs(GameView.random.nextInt()
                                % ids.length);
                        short index;
                        if ((index = ConsumableCatalog.indexOf(ids[pick])) >= 0) {
                            ConsumableCatalog bagItem = new ConsumableCatalog(ids[pick], 1);
                            this.animator.addConsumableWithType(bagItem, (byte) kind);
                        }
                    }
                } else if (itemRoll < pickWeights[0] + pickWeights[1]) {
                    short[] ids;
                    if ((ids = ResourceUtils.getShortArrayConfig(giftText, tier
                            + "MoneyList" + (kind + 1))) != null) {
                        byte pick = (byte) Math.abs(GameView.random.nextInt()
                                % ids.length);
                        this.animator.addCoin(ids[pick], (byte) kind);
                    }
                } else if (itemRoll < pickWeights[0] + pickWeights[1]
                        + pickWeights[2]) {
                    short[] ids;
                    if ((ids = ResourceUtils.getShortArrayConfig(giftText, tier
                            + "EquipList" + (kind + 1))) != null) {
                        byte pick = (byte) Math.abs(GameView.random.nextInt()
                                % ids.length);
                        short index;
                        if ((index = Equipment.indexOfId(ids[pick])) >= 0) {
                            Equipment equipment = new Equipment(ids[pick], 0);
                            this.animator.addSkillWithType(equipment, (byte) kind);
                        }
                    }
                }
            }
            // Phase 10 shows the reward pick.
            this.animator.selectedIndex = 0;
            battlePhase = 10;
            return true;
        }
        return false;
    }

    /**
     * Called once per frame. In phase 1 it runs revive rolls, win and loss checks and the gauge
     * scan, then advances the action tick counters and draws the frame.
     */
    public final void runBattleFrame(Graphics graphics) {
        if (state == 1 && battlePhase == 1) {
            // Set when the battle ended this frame, which skips the gauge scan.
            boolean victoryCheck = false;
            int totalPlayerHp = 0;

            // A dead ally whose flagged mark was set by the killing blow gets one revive roll;
            // clearing flagged keeps it to one roll per death. Revive rate 20 revives on rolls 0
            // to 20 with full HP and MP.
            for (byte victoryL = 0; victoryL < allies.length; ++victoryL) {
                if (allies[victoryL].baseStats[3] <= 0) {
                    allies[victoryL].baseStats[3] = 0;
                    short reviveProb = Artifact.sumReviveRate(allies[victoryL].roleId);
                    if (reviveProb > 0) {
                        if (allies[victoryL].flagged) {
                            allies[victoryL].flagged = false;
                            int reviveRand = Math.abs(GameView.instance.random.nextInt()) % 100;
                            if (reviveRand <= reviveProb) {
                                allies[victoryL].baseStats[3] = allies[victoryL].getMaxHp();
                                allies[victoryL].baseStats[5] = allies[victoryL].getMaxMp();
                                GameView.instance.showText("神器复活人物", true);
                            } else {
                                GameView.instance.showText("神器复活失败", true);
                            }
                        }
                    }
                }

                totalPlayerHp += allies[victoryL].baseStats[3];
            }

            // Both checks can succeed in the same frame; the victory check runs second, so phase 5
            // wins when both sides fall together.
            if (totalPlayerHp <= 0) {
                playersAlive = false;
                battlePhase = 6;
                victoryCheck = true;
                resetActors();
                Main.instance.playMusic(GameData.loseMusic, 1, GameConfig.volume);
            }

            int totalEnemyHp = 0;

            for (int victoryL = 0; victoryL < enemies.length; ++victoryL) {
                totalEnemyHp += enemies[victoryL].enemyData.bonusStats[0];
            }

            if (totalEnemyHp <= 0) {
                enemyTurn = false;
                battlePhase = 5;
                victoryCheck = true;
                Main.instance.playMusic(GameData.winMusic, 1, GameConfig.volume);
            }

            int i = 0;

            // Allies are scanned before enemies and the scan stops at the first unit that acts, so
            // allies win ties and one unit acts per frame.
            while (!victoryCheck && i < allies.length + enemies.length) {
                Actor targetEnemy;
                Actor targetPlayer;
                if (i < allies.length) {
                    currentActor = null;
                    if (allies[i].baseStats[3] > 0) {
                        // A startTime of 0 marks an idle gauge. The first frame starts the clock
                        // and fixes the fill target gaugeTarget from the actor's speed.
                        if (allies[i].startTime == 0L) {
                            // Gauge length comes from calcFrameDelay: speed 250 gives 4000 - 1000
                            // = 3000 ms before bonusCount.
                            allies[i].startTime = System.currentTimeMillis();
                            allies[i].gaugeTarget = calcFrameDelay(allies[i].getFinalSpeed());
                        }

                        // gaugeFill is the gauge fill: the carried-over score plus the milliseconds
                        // elapsed since startTime. It is capped at gaugeTarget once it reaches it.
                        allies[i].gaugeFill = allies[i].score + (int) (System.currentTimeMillis() - allies[i].startTime);
                        // gaugeFill is what the turn bar draws; reaching gaugeTarget gives the
                        // turn.
                        if (allies[i].gaugeFill >= allies[i].gaugeTarget) {
                            allies[i].gaugeFill = allies[i].gaugeTarget;
                            // All living gauges bank their progress into score and restart their
                            // clock, so they hold still while the action plays.
                            resetActionTimers();
                            // effectsApplied alternates. When the status effects take this turn, effectsApplied
                            // is set and the scan stops. On the next full gauge the effects step
                            // is skipped once and effectsApplied is cleared.
                            if (!allies[i].effectsApplied) {
                                boolean targetH = applyStatusEffects(allies[i], true);
                                if (targetH) {
                                    allies[i].effectsApplied = true;
                                    break;
                                }
                            } else {
                                allies[i].effectsApplied = false;
                            }

                            // moved above 0 means a skipped turn: the gauge is emptied, a message
                            // names the unit, and tickCooldown lowers moved.
                            if (allies[i].moved <= 0) {
                                activeUnit = allies[i];
                                activeUnit2 = activeUnit;
                                // Auto battle repeats the remembered command at once; otherwise
                                // the command wheel opens with the last command highlighted, and a
                                // scripted battle advances its script.
                                if (autoBattle) {
                                    updateState();
                                } else {
                                    actionDirection = activeUnit.lastCommand;
                                    battlePhase = 2;
                                    battleType = 0;
                                    if (GameView.instance.gameScreen.script.scriptBattle) {
                                        GameView.instance.gameScreen.script.advanceScript(0);
                                    }
                                }
                            } else {
                                allies[i].startTime = 0L;
                                targetPlayer = allies[i];
                                targetEnemy = allies[i];
                                allies[i].score = 0;
                                targetEnemy.gaugeFill = 0;
                                targetPlayer.gaugeTarget = 0;
                                GameView.instance.showText(allies[i].name + "停止行动", true);
                            }

                            // moved is lowered after an action as well as after a skipped turn.
                            tickCooldown(allies[i]);
                            break;
                        }
                    }
                } else {
                    activeUnit = null;
                    if (enemies[i - allies.length].enemyData.bonusStats[0] > 0) {
                        // Enemy gauges use bonusStats[6] as their speed.
                        if (enemies[i - allies.length].startTime == 0L) {
                            enemies[i - allies.length].startTime = System.currentTimeMillis();
                            enemies[i - allies.length].gaugeTarget = calcFrameDelay(enemies[i - allies.length].enemyData.bonusStats[6]);
                        }

                        enemies[i - allies.length].gaugeFill = enemies[i - allies.length].score + (int) (System.currentTimeMillis() - enemies[i - allies.length].startTime);
                        if (enemies[i - allies.length].gaugeFill >= enemies[i - allies.length].gaugeTarget) {
                            enemies[i - allies.length].gaugeFill = enemies[i - allies.length].gaugeTarget;
                            resetActionTimers();

                            byte skillIndex;
                            byte skillLevel;
                            boolean skillProb;
                            if (!enemies[i - allies.length].effectsApplied) {
                                skillProb = applyStatusEffects(enemies[i - allies.length], false);
                                if (skillProb) {
                                    enemies[i - allies.length].effectsApplied = true;
                                    break;
                                }
                            } else {
                                enemies[i - allies.length].effectsApplied = false;
                            }

                            if (enemies[i - allies.length].moved <= 0) {
                                currentActor = enemies[i - allies.length];
                                // 随机选择目标，若已阵亡则改选第一个存活的角色
                                skillIndex = (byte) (Math.abs(GameView.instance.random.nextInt()) % allies.length);
                                // The party is not wiped here, since a wiped party ended the scan
                                // above, so this search finds a living ally.
                                if (allies[skillIndex].baseStats[3] <= 0) {
                                    for (skillLevel = 0; skillLevel < allies.length; ++skillLevel) {
                                        if (allies[skillLevel].baseStats[3] > 0) {
                                            skillIndex = skillLevel;
                                            break;
                                        }
                                    }
                                }

                                skillProb = true;
                                byte targetIndex;
                                byte useSkill;
                                // skillRates rows are {skill id, percent}: a random row is taken,
                                // and a second roll of 0 to 99 at or below its percent chooses the
                                // skill, provided the enemy's magic is at least the compared cost.
                                if (currentActor.enemyData.skillRates != null) {
                                    targetIndex = (byte) (Math.abs(GameView.instance.random.nextInt()) % currentActor.enemyData.skillRates.length);
                                    useSkill = (byte) (Math.abs(GameView.instance.random.nextInt()) % 100);
                                    if (useSkill <= currentActor.enemyData.skillRates[targetIndex][1]) {
                                        short skillId = currentActor.enemyData.skillRates[targetIndex][0];
                                        short skillIndexx;
                                        if (currentActor.enemyData.bonusStats[2] >= Skill.rawValues[targetIndex][0] && (skillIndexx = Skill.indexOf(skillId)) >= 0) {
                                            skillProb = false;
                                            currentActor.actionKind = 1;
                                            currentActor.skillId = (byte) currentActor.enemyData.skillRates[targetIndex][0];
                                            byte[] skillKind = Skill.getEffectArgs(skillId);
                                            // A damaging skill hits the rolled ally when its mode
                                            // is 1, otherwise every living ally.
                                            if (skillKind[0] == 1) {
                                                if (Skill.modes[skillIndexx] == 1) {
                                                    currentActor.targets = new byte[1];
                                                    currentActor.targets[0] = skillIndex;
                                                } else {
                                                    currentActor.targets = getReadyHeroIds();
                                                }
                                            }
                                        }
                                    }
                                }

                                // Without a skill the enemy makes a basic attack on the rolled
                                // ally.
                                if (skillProb) {
                                    currentActor.actionKind = 0;
                                    currentActor.targets = new byte[1];
                                    currentActor.targets[0] = skillIndex;
                                }

                                // prepareUnitTurn loads the skill tables and pays costs before
                                // phase 4 starts.
                                resetActionTimers();
                                currentActor = enemies[i - allies.length];
                                prepareUnitTurn(enemies[i - allies.length]);
                                battlePhase = 4;
                                actionStarted = true;
                            } else {
                                enemies[i - allies.length].startTime = 0L;
                                targetPlayer = enemies[i - allies.length];
                                targetEnemy = enemies[i - allies.length];
                                enemies[i - allies.length].score = 0;
                                targetEnemy.gaugeFill = 0;
                                targetPlayer.gaugeTarget = 0;
                                GameView.instance.showText(enemies[i - allies.length].name + "停止行动", true);
                            }

                            tickCooldown(enemies[i - allies.length]);
                            break;
                        }
                    }
                }

                ++i;
            }
        }

        // The counters step once per frame during an action, but not while the flash is shown, so
        // stop and hit ticks wait for it.
        if (actionStarted && !dirty) {
            ++frameTick;
            if (counterAnims != null) {
                ++levelUpTicks;
            }

            ++actionTarget;
        }

        // The full-screen skill has its own counter.
        if (battlePhase == 11 && animating) {
            ++actionTimer;
        }

        drawBattle(graphics);
    }

    /**
     * Defeat dialog: a framed box in the middle of the screen with the result text and a prompt to
     * continue.
     */
    private void drawContinueDialog(Graphics g) {
        int boxW = GameView.instance.width - 30 - 15;
        int textH = 3 * ResourceUtils.fontHeight;
        int boxH = textH + 30;
        // When the font is taller than 10 px, the bottom margin grows to fit the prompt line: font
        // 12 gives textH 36 and boxH 36 + 15 + 12 + 5 = 68.
        if (5 + ResourceUtils.fontHeight > 15) {
            boxH = textH + 15 + ResourceUtils.fontHeight + 5;
        }

        // The 360x360 and 320x240 screens get extra height.
        if (GameView.instance.width == 360 && GameView.instance.height == 360) {
            boxH += 2 * 10 * 2;
        } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
            boxH += 10 * 2;
        }

        int boxX = 30;
        int boxY = (GameView.instance.height - boxH) / 2;
        GameMenuPanel.drawFrame(g, boxX, boxY, boxW, boxH, 2, 1);
        int textX = boxX + 15;
        int textY = boxY + 15;
        int textW = boxW - 30;
        // Made once; settleBattleRewards writes its text on the first frame.
        if (messagePanel == null) {
            messagePanel = new RichText();
            messagePanel.setOrigin(textX, textY);
            messagePanel.setSize(textW, textH);
            settleBattleRewards();
        }

        if (messagePanel != null) {
            messagePanel.paint(g, 2);
        }

        // Anchor 33 puts the prompt's bottom centre 5 px above the box edge.
        int btnTextY = boxY + boxH - 5;
        int btnTextX = boxX + textW / 2 + 15;
        ResourceUtils.drawOutlinedString(g, "确定键继续", btnTextX, btnTextY, 16769628, 15626775, 33);
        if (GameConfig.touchScreen) {
            Drawing.lastRect = new int[]{boxX, boxY, boxW, boxH};
        }

    }

    /**
     * 计算战斗结束后的结算奖励
     */
    private void settleBattleRewards() {
        // In phase 5 it hands out experience, money, drops and artifact power and writes the
        // matching lines; scripted battles return here and leave the panel empty. Any other phase
        // only writes the defeat line.
        if (battlePhase == 5) {
            if (GameView.instance.gameScreen.script.scriptBattle) {
                return;
            }
            // 胜利：结算经验和金币
            GameMenuPanel.gaugeMax = new int[allies.length];
            GameMenuPanel.gaugeTotal = new int[allies.length];
            GameMenuPanel.gaugeDone = new boolean[allies.length];
            // Every gauge starts as done; allies that gain experience are set back to not done.
            for (byte gi = 0; GameMenuPanel.gaugeDone != null && gi < GameMenuPanel.gaugeDone.length; gi++) {
                GameMenuPanel.gaugeDone[gi] = true;
            }
            GameMenuPanel.gaugeCurrent = new int[allies.length];
            GameMenuPanel.gaugeHeights = new short[allies.length];
            if (GameMenuPanel.gaugeImage == null) {
                GameMenuPanel.gaugeImage = ResourceCache.loadImage("/sys/arrow03.png", 0);
                GameMenuPanel.gaugeEffects = new Sprite2[10];
                for (byte gi = 0; gi < GameMenuPanel.gaugeEffects.length; gi++) {
                    GameMenuPanel.gaugeEffects[gi] = new Sprite2();
                    GameMenuPanel.gaugeEffects[gi].loadSheetWithPath("/sys/levelup01.av", "/sys/pics", 0);
                    GameMenuPanel.gaugeEffects[gi].playing = false;
                }
            }
            // Filled with the level before and after for each ally that gains experience.
            levelUpStats = new short[allies.length][2];

            // Percentage applied to experience: experienceBonus[2] * 100 plus artifact and quest
            // bonuses. With experienceBonus[2] of 1 and no other bonus it is 100 and the
            // experience is unchanged.
            int expPercent = ShopScreen.experienceBonus[2] * 100 + Artifact.sumDropMoneyExpRate() + Quest.countBonus(13);
            for (byte ri = 0; ri < allies.length; ri++) {
                // Allies at the level cap gain nothing unless feature18Unlocked; fallen allies
                // gain nothing unless feature5Unlocked.
                if (!ShopScreen.feature18Unlocked && allies[ri].baseStats[0] >= ShopScreen.pageSize) {
                    continue;
                }
                if (allies[ri].baseStats[3] > 0 || ShopScreen.feature5Unlocked) {
                } else {
                    continue;
                }

                int rawExp = 0;
                for (byte ei = 0; enemies != null && ei < enemies.length; ei++) {
                    int actorLevel = allies[ri].baseStats[0];
                    int obsLevel = enemies[ei].enemyData.bonusStats[9];
                    int gapRate = getLevelGapBonus(actorLevel, obsLevel);
                    // Each enemy's bonusStats[7] is scaled by the level gap: 40 experience at a
                    // gap of 6 gives 40 * 50 / 100 = 20.
                    rawExp += enemies[ei].enemyData.bonusStats[7] * gapRate / 100;
                }
                if (rawExp > 0) {
                    int expGain = rawExp * expPercent / 100;
                    allies[ri].baseStats[1] += expGain;
                    GameMenuPanel.gaugeTotal[ri] = expGain;
                    if (GameMenuPanel.gaugeEffects != null && GameMenuPanel.gaugeEffects[ri] != null) {
                        GameMenuPanel.gaugeEffects[ri].setFrame(0);
                        GameMenuPanel.gaugeEffects[ri].playing = true;
                        GameMenuPanel.gaugeDone[ri] = false;
                    }
                    GameMenuPanel.cacheDirty = true;
                    short levelBefore = (short) allies[ri].baseStats[0];
                    levelUpStats[ri][0] = levelBefore;
                    // baseStats[1] holds experience and baseStats[2] the amount needed; the
                    // leftover carries over. At level 1 with need 60 and 70 experience the ally
                    // reaches level 2 with 10 left, needing 132.
                    while (allies[ri].baseStats[1] >= allies[ri].baseStats[2]) {
                        allies[ri].baseStats[0]++;
                        GameData.addScore(1, 1, 0);
                        allies[ri].baseStats[1] -= allies[ri].baseStats[2];
                        allies[ri].baseStats[2] = expForLevel(allies[ri].baseStats[0]);
                    }
                    levelUpStats[ri][1] = (short) allies[ri].baseStats[0];
                    byte levelAfter = (byte) allies[ri].baseStats[0];
                    byte levelGain = (byte) (levelAfter - levelBefore);
                    // Only allies that rose get stat-gain lines, split on a fixed separator for
                    // drawScreen.
                    if (levelGain > 0) {
                        if (labels == null) {
                            labels = new String[allies.length][];
                            levels = new short[allies.length];
                            lineStartTimes = new long[allies.length];
                        }
                        String suffix = Quest.applyUpgradeGains(allies[ri], levelGain);
                        labels[ri] = ResourceUtils.splitAndWrapLines(suffix, "，", 100);
                    }
                }
            }

            // Levels and experience are copied back to the saved party.
            GameData.syncBattlers(allies);

            // Money sums bonusStats[8] times the gap percentage over every ally and enemy pair,
            // then divides by the party size. Two allies and one enemy worth 50 at 100 % and 80 %
            // give (50 + 40) / 2 = 45.
            int totalCrit = 0;
            short allyCount0 = 0;
            for (byte ai = 0; ai < allies.length; ai++) {
                for (byte ei = 0; enemies != null && ei < enemies.length; ei++) {
                    int actorLevel = allies[ai].baseStats[0];
                    int obsLevel = enemies[ei].enemyData.bonusStats[9];
                    int gapRate = getLevelGapBonus(actorLevel, obsLevel);
                    totalCrit += enemies[ei].enemyData.bonusStats[8] * gapRate / 100;
                    allyCount0 += gapRate;
                }
            }
            int randCri0 = totalCrit / allies.length;
            StringBuffer rewardMsg = new StringBuffer();
            StringBuffer finalReward = rewardMsg;
            if (randCri0 > 0) {
                int coinBonus = Artifact.sumDropMoneyExpRate() + Quest.countBonus(15);
                // The bonus raises the amount by that percentage; above 100 the line also shows
                // the multiplier.
                int radius = randCri0 * (coinBonus + 100) / 100;
                if (coinBonus > 100) {
                    finalReward.append("银两+").append(radius).append("（").append(GameScreen.formatVersion(coinBonus + 100)).append("倍）");
                } else {
                    finalReward.append("银两+").append(radius);
                }
                messagePanel.addText(finalReward.toString(), null, 12175062);
                GameData.addMoney(radius);
            }
            ConsumableCatalog.loadItemData();
            short allyCount = allyCount0;
            // Average gap percentage over every pair, passed to applyDifficulty: gaps of 100 and
            // 80 give 90.
            allyCount = (short) (allyCount / (enemies.length * allies.length));
            int bagFullShown = 0;
            for (byte ei = 0; enemies != null && ei < enemies.length; ei++) {
                byte i = 0;
                while (enemies[ei].enemyData.dropEquipIds != null && i < enemies[ei].enemyData.dropEquipIds.length) {
                    // Once equipment slots reach rateBase the bag-full line is written once per
                    // settlement and this enemy's equipment drops stop.
                    if (GameData.countEquipSlots() < GameData.rateBase) {
                        int rate = 0;
                        if (enemies[ei].enemyData.dropEquipChances != null && i < enemies[ei].enemyData.dropEquipChances.length) {
                            short randEd = enemies[ei].enemyData.dropEquipChances[i];
                            // Chances are in tenths of a percent: the base chance goes through
                            // applyDifficulty and gains the artifact drop rate as a percentage.
                            // Chance 50 with rate 20 gives 60, so 61 rolls of 1000 drop.
                            int chance = applyDifficulty(randEd, allyCount);
                            int threshold = chance + chance * Artifact.sumDropItemRate() / 100;
                            int rar = Math.abs(GameView.instance.random.nextInt()) % 1000;
                            if (rar <= threshold) {
                                rate = 1;
                            }
                        }

                        if (rate != 0) {
                            short eqi = Equipment.indexOfId(enemies[ei].enemyData.dropEquipIds[i]);
                            if (eqi >= 0) {
                                // Drops always come in the first tier, for the name, the tier
                                // label and the text colour.
                                byte eqLen = 0;
                                Drawing.vibrate(1, 1000);
                                String msgEq = "获得" + Equipment.itemNames[eqi] + "(" + Equipment.tierNames[eqLen] + ")";
                                // The second assignment replaces the first and wraps the text in
                                // colour markup.
                                msgEq = "<0x000000-0xffffff>获得" + Equipment.itemNames[eqi] + "(" + Equipment.tierNames[eqLen] + ")</>";
                                GameData.addEquip(enemies[ei].enemyData.dropEquipIds[i], 1);
                                messagePanel.addText(msgEq, null, Equipment.tierColors[eqLen]);
                            }
                        }
                    } else {
                        if (bagFullShown == 0) {
                            messagePanel.addText("包裹中装备格子不够，请及时清理", null, 16777215);
                        }

                        bagFullShown = 1;
                        break;
                    }

                    ++i;
                }

                for (byte di = 0; enemies[ei].enemyData.dropItemIds != null && di < enemies[ei].enemyData.dropItemIds.length; di++) {
                    short ed = ConsumableCatalog.indexOf(enemies[ei].enemyData.dropItemIds[di]);
                    if (ed >= 0) {
                        boolean flag = false;
                        // Flag 4 items drop only while an active type-1 event still needs more of
                        // them; flag 7 items drop only when none is held; other items are always
                        // eligible.
                        if (ConsumableCatalog.flags[ed] == 4) {
                            // 任务道具：仅当任务条件仍未满足时才掉落
                            for (byte ix = 0; GameData.events != null && ix < GameData.events.length; ix++) {
                                int[][] cond;
                                if (GameData.events[ix].type == 1 && (cond = Quest.getConditions(GameData.events[ix].id, 2)) != null) {
                                    for (byte quest = 0; quest < cond.length; quest++) {
                                        if (cond[quest][0] == enemies[ei].enemyData.dropItemIds[di] && ConsumableCatalog.countItem(cond[quest][0]) < cond[quest][1]) {
                                            flag = true;
                                        }
                                    }
                                }
                            }
                        } else if (ConsumableCatalog.flags[ed] != 7 || ConsumableCatalog.countItem(enemies[ei].enemyData.dropItemIds[di]) <= 0) {
                            flag = true;
                        }

                        if (flag) {
                            int rate = 0;
                            if (enemies[ei].enemyData.dropItemChances != null && di < enemies[ei].enemyData.dropItemChances.length) {
                                short randEx = enemies[ei].enemyData.dropItemChances[di];
                                int chance = applyDifficulty(randEx, allyCount);
                                int threshold = chance + chance * Artifact.sumDropItemRate() / 100;
                                int rar = Math.abs(GameView.instance.random.nextInt()) % 1000;
                                if (rar <= threshold) {
                                    rate = 1;
                                }
                            }

                            // Usable items need room below rateScale; flag 4 and flag 7 items
                            // ignore that limit.
                            if (rate != 0 && (ConsumableCatalog.countUsable() < GameData.rateScale || ConsumableCatalog.flags[ed] == 4 || ConsumableCatalog.flags[ed] == 7)) {
                                ConsumableCatalog.addItem(enemies[ei].enemyData.dropItemIds[di], 1);
                                String msgEq = "获得" + ConsumableCatalog.names[ed];
                                messagePanel.addText(msgEq, null, 16777215);
                            }
                        }
                    }
                }

                // Every owned artifact below maxLevel whose kind matches a party member's roleId
                // gains 200 power per enemy in the fight, and a level-up adds a second line.
                if (Artifact.instances != null) {
                    byte gl = (byte) Artifact.instances.length;

                    for (byte ti = 0; ti < gl; ++ti) {
                        if (Artifact.instances[ti] != null && Artifact.instances[ti].owned && Artifact.instances[ti].level < Artifact.maxLevel) {
                            boolean dosent = false;

                            for (byte eqC = 0; eqC < allies.length; ++eqC) {
                                if (Artifact.instances[ti].kind == allies[eqC].roleId) {
                                    dosent = true;
                                    break;
                                }
                            }

                            if (dosent) {
                                Artifact.instances[ti].power += 200;
                                messagePanel.addText(Artifact.instances[ti].name + " 灵力点 +2", null, 12175062);
                                if (Artifact.instances[ti].levelUp()) {
                                    messagePanel.addText(Artifact.instances[ti].name + " 升到 " + Artifact.instances[ti].level + "级", null, 12175062);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // 失败：不结算
            messagePanel.addText("战斗失败", null, 12175062);
        }

        // The panel is fitted to its text and paged in both outcomes.
        finalizePanel(messagePanel);
    }

	/**
	 * Main rendering method for the battle screen
	 * Handles all battle phases and UI elements
	 * @param graphics Graphics object to draw on
	 */
    private void drawBattle(Graphics graphics)
    {
            // Any exception in drawing is printed and the frame ends there.
            try {
            // While loading, only the loading screen is drawn.
            if (this.state == 0)
            {
                if (this.battleHost != null)
                {
                    this.battleHost.draw(graphics);
                }
            } else {
                if(!active) {
                    return;
                }
                // bobOffset flips every second frame.
                if(GameView.instance.frameCounter % 2 == 0) {
                    if(bobOffset==0) {
                        bobOffset=3;
                    } else {
                        bobOffset=0;
                    }
                }
                // Shake is 4 px on every fourth frame while active2 is set.
                if(active2) {
                    if(GameView.instance.frameCounter % 4 == 0) {
                        shakeY=4;
                    } else {
                        shakeY=0;
                    }
                } else {
                    shakeY=0;
                }
                // The whole scene is drawn shifted by shakeY; the matching translate back is at
                // the end of this branch.
                graphics.translate(0, shakeY);

                if(background!=null)
                {
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Screens wider than 240 px show the backdrop mirrored to its right; with
                    // cutImg the mirrored copy is built once and kept.
                    if(GameView.instance.width > 240)
                    {
                        if(GameConfig.cutImg>0){
                            if(mirroredBackground==null) {
                                mirroredBackground = Image.createImage(background, 0, 0, background.getWidth(), background.getHeight(), Sprite.TRANS_MIRROR);
                            }
                            if(mirroredBackground!=null){
                                graphics.drawImage(mirroredBackground,background.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            graphics.drawRegion(background, 0, 0,
                            background.getWidth(), background.getHeight(),
                            Sprite.TRANS_MIRROR, background.getWidth(), 0,
                            Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                else
                {
                    graphics.setColor(12902299);
                    graphics.fillRect(0, 0, GameView.instance.width, GameView.instance.height);
                }

                // Animated decorations step every second frame; still decorations are drawn
                // top-left (0x14) at enemyPositions.
                if(effectAnims!=null){
                    for(byte i=0;i<effectAnims.length;i++){
                        if(effectAnims[i]!=null){
                            effectAnims[i].draw(graphics);
                            if(GameView.instance.frameCounter % 2 == 0) {
                                effectAnims[i].nextFrame(true);
                            }
                        }
                    }
                } else if(effectFrames2!=null){
                    for(byte i=0;i<effectFrames2.length;i++)
                    {
                        if(effectFrames2[i]!=null)
                        {
                            graphics.drawImage(effectFrames2[i] , GameView.instance.gameScreen.enemyPositions [i][0] , GameView.instance.gameScreen.enemyPositions [i][1], 0x14);
                        }
                    }
                }
                // 1. 角色按脚底 Y 排序（希尔排序，空位排在最后）
                Actor[] allSprites = new Actor[this.allies.length+ this.enemies.length];
                System.arraycopy(this.allies, 0, allSprites, 0, this.allies.length);
                System.arraycopy(this.enemies, 0, allSprites, this.allies.length, this.enemies.length);
                Actor[] array=allSprites;
                if (array != null)
                {
                    // Shell sort on foot height homeY + offsetY, lowest first, so units lower on
                    // screen are drawn over higher ones; null slots count as 32767 and end up
                    // last. Six units use gaps 3 and 1.
                    int mw=array.length/2;
                    while (mw != 0)
                    {
                        for (int m = mw; m < array.length; m++)
                        {
                            Actor v = null;
                            int foot1=32767;
                            if (array[m] != null)
                            {
                                v = array[m];
                                foot1 = v.homeY+v.offsetY;
                            }
                            int i = m - mw;
                            int foot2;
                            if(array[i] == null)
                            {
                                foot2=32767;
                            } else {
                                foot2 = array[i].homeY+array[i].offsetY;
                            }
                            // Extra bounds checks keep i inside the array while entries move up by
                            // the gap.
                            while (foot1 < foot2 && i >= 0 && i < array.length)
                            {
                                array[i+mw] = array[i];
                                i -= mw;
                                if (i < 0 || i>=array.length)
                                    break;
                                if(array[i] == null)
                                {
                                    foot2 = 32767;
                                } else {
                                    foot2 = array[i].homeY+array[i].offsetY;
                                }
                            }
                            array[i+mw] = v;
                        }
                        mw /= 2;
                    }
                }

                // 2. 绘制角色
                for (byte i = 0; i < allSprites.length; i++)
                {
                    Actor actor = allSprites[i];
                    if (actor == null)
                        continue;

                    // While dimmed, the acting unit is skipped here and drawn again above the dim.
                    if (dirty)
                    {
                        // 延迟绘制：activeUnit / currentActor 留到遮罩之后再画
                        if ((this.activeUnit != null && this.activeUnit == actor)
                        || (currentActor != null && currentActor == actor))
                        {
                                continue;
                        }
                    }

                    // Heroes and other actors use different body renderers. The battle sprite and the
                    // effects are always drawn on top, in that order.
                    if (GameData.isHero(actor))
                    {
                        this.renderUnit(graphics, actor);
                    } else {
                        this.drawActorAnimation(graphics, actor);
                    }
                    // Body, then battle sprite, then hit sprites, for every unit in sorted order.
                    this.drawUnitSprite(graphics, actor);
                    this.drawActorEffects(graphics, actor);

                    // 敌方显示血条
                    if (!GameData.isHero(actor) && actor.linkedSprite != null
                            && actor.visible
                            && (battlePhase == 1||battlePhase== 2)
                    ) {
                        this.drawHpBar(graphics, actor);
                    }
                }

                // 遮罩
                if (dirty)
                {
                    // The dim covers everything drawn so far.
                    this.drawBlackBackground(graphics, 0, 0, GameView.instance.width, GameView.instance.height);
                }

                // 3. 在遮罩之上绘制 activeUnit / currentActor
                for (byte i = 0; dirty && i < allSprites.length; i++)
                {
                    Actor actor = allSprites[i];
                    if (actor == null)
                        continue;

                    // In phase 3 the gauge scan left currentActor null, and in phase 4 it left
                    // activeUnit null, so only the unit in action passes this test.
                    if (dirty)
                    {
                        // 只绘制队列中指定的角色
                        if (!((this.activeUnit == null || this.activeUnit == actor)
                        && (currentActor == null || currentActor == actor)))
                        {
                            continue;
                        }
                    }

                    if (GameData.isHero(actor))
                    {
                        this.renderUnit(graphics, actor);
                    } else {
                        this.drawActorAnimation(graphics, actor);
                    }
                    this.drawUnitSprite(graphics, actor);
                    this.drawActorEffects(graphics, actor);

                    // 敌方显示血条
                    if (!GameData.isHero(actor) && actor.linkedSprite != null
                            && actor.visible
                            && (battlePhase == 1 || battlePhase == 2)
                    )
                    {
                        this.drawHpBar(graphics, actor);
                    }
                }

                // 4. 行动条
                if(battlePhase != 5 && battlePhase != 6)
                {
                    // The turn-order bar runs 15 px in from each side; its middle tiles are
                    // clipped to the bar, then the caps and the end mark are drawn.
                    int barWidth = GameView.instance.width - 30;
                    graphics.setClip(15, 17, barWidth, cmdImage.getHeight());
                    for(byte i=0;i<=barWidth/(cmdImage.getWidth()/3);i++)
                    {
                        ResourceUtils.drawImageTile(graphics, cmdImage, cmdImage.getWidth()/3, cmdImage.getHeight(),
                        1, 15+(i+1)*cmdImage.getWidth()/3, 17, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
                    ResourceUtils.drawImageTile(graphics, cmdImage, cmdImage.getWidth()/3, cmdImage.getHeight(),
                    0, 15, 17, Graphics.TOP | Graphics.LEFT);
                    ResourceUtils.drawImageTile(graphics, cmdImage, cmdImage.getWidth()/3, cmdImage.getHeight(),
                    2, barWidth+15, 17, Graphics.TOP | Graphics.RIGHT);
                    graphics.drawImage(cmdHighlight, barWidth+15, 17+cmdImage.getHeight()/2-3, Graphics.HCENTER | Graphics.VCENTER);
                    int barY = 17+cmdImage.getHeight()-2;
                    // Portrait x is 15 + gaugeFill * barWidth / gaugeTarget: a bar of 210 with
                    // 1500 of 3000 ms puts it at 120. Allies hang below the bar and enemies sit
                    // above it.
                    for(byte i=0;i<this.allies.length+this.enemies.length;i++)
                    {
                        if(i<this.allies.length)
                        {
                            Actor a = this.allies[i];
                            if(a!=null && a.baseStats!=null && a.baseStats[3]>0)
                            {
                                byte bob=0;
                                // Targeted allies bob during battleType 2 and 4; targeted enemies
                                // bob only in battleType 2.
                                if((battleType==4 || battleType==2) && this.activeUnit!=null && this.activeUnit.targets!=null
                                        && ResourceUtils.containsByte(this.activeUnit.targets, i))
                                {
                                    bob=bobOffset;
                                }
                                if(a.gaugeTarget!=0)
                                {
                                    graphics.drawImage(a.portrait, 15+a.gaugeFill*barWidth/a.gaugeTarget, barY+bob, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                        } else {
                            Actor a = this.enemies[i-this.allies.length];
                            if(a!=null && a.enemyData!=null && a.enemyData.bonusStats!=null && a.enemyData.bonusStats[0]>0)
                            {
                                byte bob=0;
                                if(battleType==2 && this.activeUnit!=null && this.activeUnit.targets!=null
                                        && ResourceUtils.containsByte(this.activeUnit.targets, i-this.allies.length+10))
                                {
                                    bob=bobOffset;
                                }
                                if(a.gaugeTarget!=0)
                                {
                                    graphics.drawImage(a.portrait, 15+a.gaugeFill*barWidth/a.gaugeTarget,
                                    barY-a.portrait.getHeight()-2+bob, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                        }
                    }
                }

                // Phase 1 clears the banner, so the panel only shows the auto-battle hint, if any.
                if(battlePhase == 1)
                {
                    bannerText=null;
                    drawBattlePanel(graphics);
                } else if(battlePhase == 2) {
                    // Each sub-mode draws the panel, then its own layer, and builds the banner
                    // text at the end.
                    switch(battleType)
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            StringBuffer sbtext=new StringBuffer();
                            if(battleType == 0)
                            {
                                this.drawBattlePanel(graphics);
                                this.activeUnit2 =this.activeUnit;

                                // The marker bobs above the ally giving the command.
                                this.drawOverlay(graphics, this.activeUnit.homeX,
                                this.activeUnit.homeY - this.activeUnit.height
                                - bobOffset);

                                int wheelWidth = this.backgroundImage.getWidth() / 5; // Element width
                                int wheelHeight = this.backgroundImage.getHeight() / 2; // Element height

                                // Calculate offsets (relative to center)
                                int leftOffset = 0;
                                int rightOffset = 0;
                                int topOffset = 0;
                                int bottomOffset = 0;
                                int centerOffset = 0;

                                int currentImageX = GameView.instance.width / 2;
                                int currentImageY = GameView.instance.height / 2;

                                // The highlighted slot uses tile index + 5 and battleIconA is
                                // drawn over it. Slot positions are 5 px plus half a tile from the
                                // centre tile on each side.
                                if(actionDirection == 1)
                                {
                                    centerOffset = 5;
                                }
                                else if(actionDirection == 5)
                                {
                                    leftOffset = 5;
                                    currentImageX = GameView.instance.width / 2 - wheelWidth / 2 - 5 - wheelWidth / 2;
                                    currentImageY = GameView.instance.height / 2;
                                }
                                else if(actionDirection == 4)
                                {
                                    topOffset = 5;
                                    currentImageX = GameView.instance.width / 2;
                                    currentImageY = GameView.instance.height / 2 - wheelHeight / 2 - 5 - wheelHeight / 2;
                                }
                                else if(actionDirection == 6)
                                {
                                    rightOffset = 5;
                                    currentImageX = GameView.instance.width / 2 + wheelWidth / 2 + 5 + wheelWidth / 2;
                                    currentImageY = GameView.instance.height / 2;
                                }
                                
                                if(actionDirection == 3)
                                {
                                    bottomOffset = 5;
                                    currentImageX = GameView.instance.width / 2;
                                    currentImageY = GameView.instance.height / 2 + wheelHeight / 2 + 5 + wheelHeight / 2;
                                }

                                // Draw images (selected option has offset)
                                graphics.drawImage(this.actionWheel, GameView.instance.width / 2, GameView.instance.height / 2, Graphics.HCENTER | Graphics.VCENTER);

                                // Center image (0)
                                ResourceUtils.drawImageTile(graphics, this.backgroundImage, wheelWidth, wheelHeight,
                                centerOffset + 0, GameView.instance.width / 2, GameView.instance.height / 2, Graphics.HCENTER|Graphics.VCENTER);

                                // Left image (1)
                                ResourceUtils.drawImageTile(graphics, this.backgroundImage, wheelWidth, wheelHeight,
                                leftOffset + 1, GameView.instance.width / 2 - wheelWidth / 2 - 5,
                                GameView.instance.height / 2, Graphics.RIGHT | Graphics.VCENTER);

                                // Top image (2)
                                ResourceUtils.drawImageTile(graphics, this.backgroundImage, wheelWidth, wheelHeight,
                                topOffset + 2, GameView.instance.width / 2, GameView.instance.height / 2 - wheelHeight / 2 - 5,
                                Graphics.HCENTER | Graphics.BOTTOM);

                                // Right image (3)
                                ResourceUtils.drawImageTile(graphics, this.backgroundImage, wheelWidth, wheelHeight,
                                rightOffset + 3, GameView.instance.width / 2 + wheelWidth / 2 + 5,
                                GameView.instance.height / 2, Graphics.LEFT | Graphics.VCENTER);

                                // Down image (4)
                                ResourceUtils.drawImageTile(graphics, this.backgroundImage, wheelWidth, wheelHeight,
                                bottomOffset + 4, GameView.instance.width / 2, GameView.instance.height / 2 + wheelHeight / 2 + 5,
                                Graphics.HCENTER|Graphics.TOP);

                                graphics.drawImage(this.battleIconA, currentImageX-3, currentImageY, Graphics.HCENTER | Graphics.VCENTER);
                                
                                // The banner names the ally and, when auto battle is off, tells
                                // how to turn it on.
                                sbtext.append(this.activeUnit.name).append("开始发指令");
                                if(!this.autoBattle)
                                {
                                    if (GameConfig.touchScreen)
                                    {
                                        sbtext.append("，点击此处开始自动战斗");
                                    } else {
                                        sbtext.append("，按9键开始自动战斗");
                                    }
                                }
                            }else if(battleType == 1 || battleType == 3){
                                this.drawBattlePanel(graphics);
                                this.activeUnit2 =this.activeUnit;
                                // The list frame's top and height change for the 320x240 and
                                // 360x360 screens.
                                int oy=50;
                                int ow=GameView.instance.width-30-15;
                                int oi=220;
                                if(GameView.instance.width == 320 && GameView.instance.height == 240)
                                {
                                    oy = 32;
                                    oi = 163;
                                } else if(GameView.instance.width == 360 && GameView.instance.height == 360)
                                {
                                    oi = 245;
                                }
                                GameMenuPanel.drawFrame(graphics, 30, oy, ow, oi, 2, 1);
                                int arrowY=oy+12;
                                // Only the skill list shows page arrows.
                                if(battleType == 1)
                                {
                                    //左右箭头
                                    ResourceUtils.drawImageTile(graphics, this.arrowSheet, this.arrowSheet.getWidth(),
                                                    this.arrowSheet.getHeight()/2, 0, 15+60, arrowY, Graphics.TOP | Graphics.LEFT);
                                    ResourceUtils.drawImageTile(graphics, this.arrowSheet, this.arrowSheet.getWidth(),
                                                    this.arrowSheet.getHeight()/2, 1,
                                                    GameView.instance.width-69, arrowY, Graphics.TOP | Graphics.LEFT);
                                }
                                // The list starts below the arrows; the item list has no arrows
                                // and starts 3 px below the frame top.
                                int selectStart=arrowY+this.arrowSheet.getHeight()/2+3;
                                int tw = ow - 20;
                                int th = 116;
                                if(GameView.instance.width == 320 && GameView.instance.height == 240)
                                {
                                    th = 60;
                                    if(battleType == 3)
                                    {
                                        th=80;
                                    }
                                } else if(GameView.instance.width == 360 && GameView.instance.height == 360)
                                {
                                    th = 128;
                                    if(battleType == 3)
                                    {
                                        th=140;
                                    }
                                }
                                if(battleType == 3){
                                    selectStart=arrowY+3;
                                }
                                animator.setSize(tw, ResourceUtils.fontHeight);
                                animator.setBounds(40, selectStart, tw, th);
                                animator.paint(graphics);
                                // For the device models listed in the check the two soft-key
                                // images swap sides and no touch bounds are stored.
                                if (!GameConfig.deviceModel.equals("E2") && !GameConfig.deviceModel.equals("E398")
                                        && !GameConfig.deviceModel.equals("L7") && !GameConfig.deviceModel.equals("L6") && !GameConfig.deviceModel.equals("K1") && !GameConfig.deviceModel.equals("V8") && !GameConfig.deviceModel.equals("V600"))
                                {
                                    graphics.drawImage(this.borderImage, 37,
                                                    oy+oi-7, Graphics.BOTTOM | Graphics.LEFT);
                                    graphics.drawImage(this.menuIconB, ow+30-7,
                                    oy+oi-7, Graphics.BOTTOM | Graphics.RIGHT);
                                    if (GameConfig.touchScreen)
                                    {
                                        Drawing.softLeftBounds = new int[]{37, oy+oi-7 - this.borderImage.getHeight(), this.borderImage.getWidth(), this.borderImage.getHeight()};
                                        Drawing.softRightBounds = new int[]{ow+30-7 - this.menuIconB.getWidth(), oy+oi-7 - this.menuIconB.getHeight(), this.menuIconB.getWidth(), this.menuIconB.getHeight()};
                                    }
                                } else {
                                    graphics.drawImage(this.menuIconB, 37,
                                    oy+oi-7, Graphics.BOTTOM | Graphics.LEFT);
                                    graphics.drawImage(this.borderImage, ow+30-7,
                                                    oy+oi-7, Graphics.BOTTOM | Graphics.RIGHT);
                                }

                                // The description fills what is left between the list and the soft
                                // keys.
                                int oo=selectStart+th+5;
                                int descH=oy+oi-oo-this.menuIconB.getHeight()-7;
                                // The skill list describes the selected skill, or the attack stat
                                // when the attack entry is chosen; the item list shows the item's
                                // description; a tutorial text overrides both.
                                if (this.animator.size() > 0)
                                {
                                    String sbtextString="";
                                    if(battleType==1){
                                        Skill selectedSkill;
                                        if((selectedSkill=this.animator.getSelectedSkill())!=null){
                                            sbtextString=selectedSkill.describe(this.activeUnit, false);
                                        } else{
                                            sbtextString="普通攻击，"+Actor.statNames[2]+this.activeUnit.getFinalAttack();
                                        }
                                    } else {
                                        short pos;
                                        if (battleType==3 && (pos=ConsumableCatalog.indexOf(this.animator.getCurrentItem().itemId))>=0){
                                            sbtextString=ConsumableCatalog.itemDescriptions[pos];
                                        }
                                    }
                                    if(GameView.instance.gameScreen.script.teaching){
                                            sbtextString=GameView.instance.gameScreen.script.teachName;
                                    }

                                    // 绘制描述文本
                                    Drawing.drawText(graphics, sbtextString, 40, oo, tw, descH, 8, 1, 0xB9C6D6);
                                }

                            }else if(battleType == 2 || battleType == 4){
                                this.drawBattlePanel(graphics);
                                // Each target gets a bobbing marker 5 px above its head.
                                byte i=0;
                                while (this.activeUnit.targets != null && i < this.activeUnit.targets.length)
                                {
                                    short x;
                                    int y;
                                    if (this.activeUnit.targets[i] >=10) {
                                        x  = this.enemies [this.activeUnit.targets [i]-10].homeX;
                                        y = this.enemies [this.activeUnit.targets [i]-10].homeY - this.enemies [this.activeUnit.targets [i] - 10].height - bobOffset - 5;
                                    } else {
                                        x = this.allies [this.activeUnit.targets [i]].homeX;
                                        y = this.allies [this.activeUnit.targets [i]].homeY - this.allies [this.activeUnit.targets [i]].height - bobOffset - 5;
                                    }
                                    this.drawOverlay(graphics, x, y);

                                    i = (byte)(i +1);
                                }
                                // A single enemy target shows the element tag, its name and, when
                                // identification is available, its level and HP; a single ally
                                // target takes over the panel; several targets show a whole-side
                                // text.
                                if (this.activeUnit.targets.length ==1) {
                                    if (this.activeUnit.targets [0] >= 10) {
                                        Skill s;
                                        if((s=animator.getSelectedSkill())!=null){
                                            byte r=getElementAdvantage(Skill.kindOf(s.skillId), enemies [activeUnit .targets [0]-10].enemyData.elementStats == null ? 0 : enemies [activeUnit .targets [0]-10].enemyData.elementStats[0]);
                                            if(r==1){
                                                sbtext.append("（克）");
                                            } else if(r==-1){
                                                sbtext.append("（被克）");
                                            }
                                        }
                                        sbtext.append(this.enemies [this.activeUnit.targets [0]-10].name);
                                        if(Artifact.canIdentify()){
                                            sbtext.append("[LV:").append(this.enemies [this.activeUnit.targets [0]-10].enemyData.bonusStats[9]).append("][HP:").append(this.enemies [this.activeUnit.targets [0]-10].enemyData.bonusStats[0]).append("]");
                                        }
                                    } else {
                                        activeUnit2=allies[this.activeUnit.targets[0]];
                                    }
                                } else if (this.activeUnit.targets [0] >= 10) {
                                    sbtext.append("敌方全体");
                                } else {
                                    sbtext.append("我方全体");
                                }
                            }

                            // The panel above was drawn with the previous frame's text, so this
                            // text appears from the next frame.
                            this.bannerText=sbtext.toString();
                            break;
                        default:
                            break;
                    }

                }
                else if (battlePhase == 5)
                {
                    // The first frame of phase 5 runs the level-cap check once, marked by
                    // enemyTurn, and plot battles skip it; while disableEntry is set, the result
                    // screen is drawn from the start.
                    if(enemyTurn==false&&!GameScreen.disableEntry)
                    {
                            enemyTurn=true;
                            StringBuffer sb=new StringBuffer();
                            boolean add=false;
                            if(!GameView.instance.gameScreen.script.plotBattle)
                            for(byte i=0;i<allies.length;i++){
                                    if(allies [i]!=null&&allies [i].baseStats[0]>=ShopScreen.pageSize&&!ShopScreen.feature18Unlocked){
                                            sb.append(allies [i].name).append(" ");
                                            add=true;
                                    }
                            }
                            // The prompt lists every ally at the cap and turns auto battle off.
                            if(add){
                                    autoBattle=false;
                                    sb.append("已达").append(ShopScreen.pageSize).append("级上限，未开启“等级上限”功能将无法获得经验");
                                    sb.append("，开启此功能后，将取消此上限，可无限升级，是否开启？");
                                    GameView.instance.gameScreen.openInfoPanel(ShopScreen.itemTable[18][0], sb.toString(), 2000, 0, (byte)2, (byte)2);
                            }
                    } else {
                            this.drawScreen(graphics);
                    }

                }
                else if (battlePhase == 6)
                {
                    // The revive prompt is checked on the first frame of phase 6 only, and only
                    // when ShopScreen.itemTable is set. Battles that must be won never show it, and
                    // the dialog starts drawing on the next frame.
                    if(playersAlive==false&&ShopScreen.itemTable!=null)
                    {
                            // The defeat dialog draws from the next frame on.
                            playersAlive=true;
                            if(!GameView.instance.gameScreen.script.battleMustWin){
                                autoBattle=false;
                                GameView.instance.gameScreen.openInfoPanel(ShopScreen.itemTable[0][0], "是否立即复活全体战斗人物？", 2, 500, (byte)2, (byte)1);

                            }
                    } else {
                            this.drawContinueDialog(graphics);
                    }

                }else if (battlePhase == 10) {
                    // The first reward frame loads the title, the header sprite and the header
                    // image; an existing sprite is restarted instead.
                    if (bannerImage == null) {
                        // 加载背景图
                        bannerImage = ResourceCache.loadImage("/battle/240menust57.png", 0);
                        // 加载升级动画
                        if (currentAnim == null) {
                            currentAnim = new Sprite2();
                            currentAnim.loadSheetWithPath("/sys/levelup01.av", "/sys/pics", 0);
                        } else {
                            currentAnim.playing = true;
                            currentAnim.setFrame(0);
                        }
                        if (shadowImage == null) {
                            shadowImage = ResourceCache.loadImage("/battle/240menust40.png", 0);
                        }
                    }

                    drawBlackBackground(graphics, 0, 0, GameView.instance.width, GameView.instance.height);

                    if (bannerImage != null) {
                        graphics.drawImage(bannerImage, GameView.instance.width / 2, 30, Graphics.HCENTER | Graphics.TOP);
                        // 动画和图片都已加载时才绘制动画
                        if (currentAnim != null && shadowImage != null) {
                            int baseX1 = GameView.instance.width / 2 - shadowImage.getWidth() / 2;
                            int baseX2 = GameView.instance.width / 2 + shadowImage.getWidth() / 2;
                            int baseY = 30;

                            currentAnim.paintAt(graphics, baseX1, baseY);
                            currentAnim.paintAt(graphics, baseX2, baseY);

                            if (currentAnim.getFrame() == currentAnim.getFrameCountFor(currentAnim.getSequence()) - 1) {
                                currentAnim.playing = false;
                            }

                            if (GameView.instance.frameCounter % 2 == 0) {
                                currentAnim.nextFrame(false);
                            }

                        }
                    }

                    // 奖励字符串
                    String rewardText;

                        // Side margins of the reward list for the 360x360 and 320x240 screens.
                        int marginX = 25;
                        if (GameView.instance.width == 360 && GameView.instance.height == 360) {
                            marginX = 50;
                        } else if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                            marginX = 40;
                        }

                        int contentY = 30;
                        int imageH = bannerImage.getHeight();

                        int panelX = marginX;
                        int panelY = contentY + imageH + 10;
                        int panelW = GameView.instance.width - marginX * 2;
                        int footerY = GameView.instance.height - 60;
                        if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                            footerY = GameView.instance.height - 45;
                        }
                        // The list fills the space between the title and the footer strip, with 37
                        // px rows.
                        int panelH = footerY - panelY - 5;
                        animator.setSize(panelW, 37);
                        animator.setBounds(panelX, panelY, panelW, panelH);
                        animator.paint(graphics);
                        GameMenuPanel.drawFrame(graphics, 0, footerY, GameView.instance.width, 35, 4, 0);

                        rewardText = "超幸运，神马都有！上下选择，确定键选中1个神秘宝箱吧！";

                        // menuOpen switches the footer from the pick instructions to the follow-up
                        // text.
                        if (menuOpen) {
                            rewardText = "之后战斗奖励更加丰厚，好运将属于大侠您！确定键继续。";
                        }

                        int textY = footerY+(35- ResourceUtils.fontHeight)/2;
                        int textW2 = GameView.instance.width-16;

                        if (ResourceUtils.defaultFont.stringWidth(rewardText) > textW2) {
                            Drawing.drawText(graphics, rewardText, 8, textY, textW2, ResourceUtils.fontHeight, 8, 1, 0xB9C6D6);
                        } else {
                            graphics.setColor(0xB9C6D6);
                            graphics.drawString(rewardText, 8+textW2/2, textY, Graphics.TOP | Graphics.HCENTER);
                        }

                } else if(battlePhase==11){
                    // Phase 11 draws the full-screen skill and applies its hits.
                    this.drawSkillEffects(graphics);
                }

            String msg = null;
            int oy = GameView.instance.height - 40;
            // Phases 3, 4 and 11 return to 1 once no action or skill is running and all effect
            // sprites and numbers are gone; death effects only get a frame after that and while
            // the scene is not dimmed.
            if ((battlePhase == 3 || battlePhase == 4 || battlePhase== 11) )
            {
                boolean nom=drawAnimations(graphics);
                boolean nom2 = updateDamageNumbers(graphics);
                boolean nom3 =false;
                if(!actionStarted&&!animating&&nom&&nom2&&!dirty)
                    nom3 = updateDeathEffects(graphics);
                if(!actionStarted&&!animating&&nom&&nom2&&nom3)
                {
                    battlePhase = 1;
                }
            } else if(battlePhase == 12){
                // Phase 12 waits for the over-time numbers, then for death effects.
                boolean nom = updateStatusNumbers(graphics);
                boolean nom2= false;
                if(nom)
                    nom2=updateDeathEffects(graphics);
                if(nom&&nom2)
                {
                    battlePhase = 1;
                }
                msg="持续效果中";
            }

                // During action phases with auto battle the footer shows how to stop it; on touch
                // screens the footer row becomes its tap area.
                if((battlePhase==3||battlePhase==4)&&autoBattle){
                    if(GameConfig.touchScreen){
                        msg="点击此处停止自动战斗";
                        Drawing.optionBounds=new int[]{0, oy, GameView.instance.width, ResourceUtils.fontHeight};
                    } else {
                        msg="按9键停止自动战斗";
                    }
                }
                if(msg!=null&&!msg.equals("")){
                        GameMenuPanel.drawFrame(graphics, 0, oy, GameView.instance.width, 35, 4, 0);

                        int textY = oy + (35 - ResourceUtils.fontHeight)/2;
                        int maxW = GameView.instance.width - 3 - 3;

                        if (ResourceUtils.defaultFont.stringWidth(msg) > maxW) {
                            Drawing.drawText(graphics, msg, 3, textY, maxW, ResourceUtils.fontHeight, 8, 1, 0xB9C6D6);
                        } else {
                            graphics.setColor(0xB9C6D6);
                            graphics.drawString(msg, 3 + maxW / 2, textY, Graphics.TOP | Graphics.HCENTER);
                        }
                }

                // Undoes the shake shift applied at the top.
                graphics.translate(0, -shakeY);
            }

                // Touch screens in phase 2 show the soft keys, except over the skill and item
                // lists, which draw their own; the listed device models swap the two images.
                if (GameConfig.touchScreen && battlePhase == 2 && battleType != 1 && battleType != 3)
                {

                    if (!GameConfig.deviceModel.equals("E2") && !GameConfig.deviceModel.equals("E398") && !GameConfig.deviceModel.equals("L7") && !GameConfig.deviceModel.equals("L6") && !GameConfig.deviceModel.equals("K1") && !GameConfig.deviceModel.equals("V8") && !GameConfig.deviceModel.equals("V600"))
                    {
                        ResourceUtils.drawImageTile(graphics, attackImage,
                                attackImage.getWidth() / 2, attackImage.getHeight(),
                                0, 1, GameView.instance.height - 1, Graphics.BOTTOM | Graphics.LEFT);
                        ResourceUtils.drawImageTile(graphics, attackImage,
                                attackImage.getWidth() / 2, attackImage.getHeight(),
                                1, GameView.instance.width - 1, GameView.instance.height - 1, Graphics.BOTTOM | Graphics.RIGHT);

                        Drawing.softLeftBounds = new int[]{
                                1, GameView.instance.height - 1 - attackImage.getHeight(),
                                attackImage.getWidth() / 2, attackImage.getHeight()
                        };
                        Drawing.softRightBounds = new int[]{
                                GameView.instance.width - 1 - attackImage.getWidth() / 2,
                                GameView.instance.height - 1 - attackImage.getHeight(),
                                attackImage.getWidth() / 2, attackImage.getHeight()
                        };
                    } else
                    {
                        ResourceUtils.drawImageTile(graphics, attackImage,
                                attackImage.getWidth() / 2, attackImage.getHeight(),
                                1, 1, GameView.instance.height - 1, Graphics.BOTTOM | Graphics.LEFT);
                        ResourceUtils.drawImageTile(graphics, attackImage,
                                attackImage.getWidth() / 2, attackImage.getHeight(),
                                0, GameView.instance.width - 1, GameView.instance.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Gauge length in ms: 4000 - speed * 4 - bonusCount, at least 1; speed 0 or less counts as 1.
     * Speed 500 gives 2000 ms when bonusCount is 0.
     */
    private static int calcFrameDelay(int speed) {
        if (speed <= 0) {
            speed = 1;
        }
        int delay = 4000 - speed * 4000 / 1000 - GameData.bonusCount;
        return delay <= 0 ? 1 : delay;
    }

    /**
     * Index of the first row whose first column equals id; -1 when none matches or the table is
     * null.
     */
    public static short findRowIndex(short[][] table, int id) {
        short found = -1;

        for (short row = 0; table != null && row < table.length; ++row) {
            if (table[row][0] == id) {
                found = row;
                break;
            }
        }

        return found;
    }

    /**
     * Sets up an enemy's turn: clears the skill tables, loads the skill's effect file, fixes the
     * targets, pays the magic cost and adds energy.
     */
    private void prepareUnitTurn(Actor unit) {
        if (GameConfig.noCache) ResourceCache.clear();
        this.actionTarget = -1;
        this.frameTick = -1;
        this.chargeEffect = null;
        this.chargeFrames = null;
        this.attackedData = null;
        this.chargeTriggered = 0;
        this.chargeTrigger = 0;
        this.dirty = false;
        this.bgAnim = null;
        if (unit.actionKind == 1) {
            String script = null;
            short skillIdx;
            // An icon name of "0" means the skill has no effect file; then chargeFrames stays null
            // and drawActorAnimation draws no effect.
            if ((skillIdx = Skill.indexOf(unit.skillId)) >= 0 && !Skill.icons[skillIdx].equals("0")) {
                script = ResourceUtils.readTextResource("/skill/" + Skill.icons[skillIdx] + ".txt");
            }

            if (script != null) {
                String picsPath;
                if (this.chargeEffect == null) {
                    picsPath = ResourceUtils.getConfigValue(script, "av");
                    this.chargeEffect = new Sprite2();
                    this.chargeEffect.loadSheetWithPath(picsPath, "pics", 0);
                }

                // The file gives the sprite sheet (av), the step table, the hit rows and the stop
                // tick.
                this.chargeFrames = ResourceUtils.getShortTable(script, "step:", "end", "=");
                this.attackedData = ResourceUtils.getShortTable(script, "atked:", "end", "=");
                this.chargeTrigger = ResourceUtils.getConfigByte(script, "stop");
            }
        }

        if (unit.actionKind == 0) {
            // A dead target moves on to the next ally, wrapping to 0; the party has a living
            // member here, or the loop would not end.
            while (this.allies[unit.targets[0]].baseStats[3] <= 0) {
                ++unit.targets[0];
                if (unit.targets[0] > this.allies.length - 1) {
                    unit.targets[0] = 0;
                }
            }

            // Energy rises by 5 for each ally targeted.
            adjustEnergy(5);
        } else {
            short skillIdx;
            if (unit.actionKind == 1 && (skillIdx = Skill.indexOf(unit.skillId)) >= 0) {
                byte strength;
                // Enemy skill level is its level / 10, capped at 6: level 45 gives 4.
                if ((strength = (byte) (unit.enemyData.bonusStats[9] / 10)) > 6) {
                    strength = 6;
                }

                int power = Skill.calcAltPower(unit, unit.skillId, strength, (byte) 2);
                unit.enemyData.bonusStats[2] = clampAdd(unit.enemyData.bonusStats[2], unit.enemyData.bonusStats[3], -power);
                // Mode 1 hits one ally; any other mode hits every living ally.
                if (Skill.modes[skillIdx] == 1) {
                    if (Skill.getEffectArgs(unit.skillId)[0] == 1) {
                        while (this.allies[unit.targets[0]].baseStats[3] <= 0) {
                            ++unit.targets[0];
                            if (unit.targets[0] > this.allies.length - 1) {
                                unit.targets[0] = 0;
                            }
                        }
                    }

                    adjustEnergy(5);
                } else {
                    unit.targets = getReadyHeroIds();
                    adjustEnergy(5 * unit.targets.length);
                }
            }
        }

    }

    /**
     * Draws and advances each number, then removes finished ones from the end backward so removals
     * do not shift entries still to be checked. Returns true only once the array field is null.
     */
    private boolean updateDamageNumbers(Graphics g) {
        for (short i = 0; this.damageNumbers != null && i < this.damageNumbers.length; ++i) {
            if (this.damageNumbers[i] != null) {
                this.damageNumbers[i].draw(g);
                this.damageNumbers[i].update();
            }
        }

        if (this.damageNumbers != null) {
            for (int i = this.damageNumbers.length - 1; i >= 0; --i) {
                if (this.damageNumbers[i] != null && !this.damageNumbers[i].active) {
                    this.damageNumbers = DamageNumber.removeAt(this.damageNumbers, i);
                }
            }
        }

        if (this.damageNumbers == null) {
            // With the numbers gone, a pending skill shake stops.
            if (this.actionPending) {
                this.actionPending = false;
                this.active2 = false;
            }

            return true;
        }
        return false;
    }

    /**
     * Same as updateDamageNumbers for the over-time numbers of phase 12.
     */
    private boolean updateStatusNumbers(Graphics g) {
        for (short i = 0; this.pendingEffects != null && i < this.pendingEffects.length; ++i) {
            if (this.pendingEffects[i] != null) {
                this.pendingEffects[i].draw(g);
                this.pendingEffects[i].update();
            }
        }

        if (this.pendingEffects != null) {
            for (int i = this.pendingEffects.length - 1; i >= 0; --i) {
                if (this.pendingEffects[i] != null && !this.pendingEffects[i].active) {
                    this.pendingEffects = DamageNumber.removeAt(this.pendingEffects, i);
                }
            }
        }

        if (this.pendingEffects == null) {
            return true;
        }

        return false;
    }

    /**
     * Each dead enemy is hidden and given a dust effect; when the effect ends, the sprite and
     * image are released and score is added with the enemy's level. Returns true when no effect is
     * running.
     */
    private boolean updateDeathEffects(Graphics g) {
        byte i;
        for (i = 0; this.enemies != null && i < this.enemies.length; ++i) {
            if (this.enemies[i].enemyData.bonusStats[0] <= 0) {
                // While script.scriptBattle is set, a defeated enemy is put back to 1 instead of
                // dying, and no dust effect starts.
                if (GameView.instance.gameScreen.script.scriptBattle) {
                    this.enemies[i].enemyData.bonusStats[0] = 1;
                } else {
                    this.enemies[i].visible = false;
                    if (this.deathEffects == null) {
                        this.deathEffects = new DustEffect[this.enemies.length];
                    }

                    if (this.deathEffects != null) {
                        if (this.deathEffects[i] == null && this.enemies[i].linkedSprite != null) {
                            // Only enemies that still have a sprite get a dust effect.
                            this.deathEffects[i] = new DustEffect(this.enemies[i], true);
                        }

                        if (this.deathEffects[i] != null) {
                            this.deathEffects[i].paint(g);
                            this.deathEffects[i].update();
                            if (!this.deathEffects[i].visible) {
                                this.deathEffects[i] = null;
                                this.enemies[i].image = null;
                                this.enemies[i].linkedSprite = null;
                                this.enemies[i].visible = false;
                                Quest.findIndex(this.enemies[i].roleId);
                                GameData.addScore(8, this.enemies[i].enemyData.bonusStats[9], 0);
                            }
                        }
                    }
                }
            }
        }

        // No enemy has died yet.
        if (this.deathEffects == null) {
            return true;
        }

        if (this.deathEffects != null) {
            for (i = 0; i < this.deathEffects.length; ++i) {
                if (this.deathEffects[i] != null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Applies the pose row for phaseId: sequence, frame, and an offset of (target - start) * scale
     * / 100 + offset on each axis. Start 50, target 150, xScale 80 and xOffset -20 give offsetX
     * 60. A tick without a row leaves the pose as it was.
     */
    public static void applyUnitPose(Actor unit, short[][] table, int phaseId, int startX, int startY, int targetX, int targetY) {
        if (unit == null) {
            return;
        }
        for (short i = 0; table != null && i < table.length; ++i) {
            if (table[i][0] == phaseId) {
                short seqIndex = table[i][1];
                short frameIndex = table[i][2];
                short xScale = table[i][3];
                short xOffset = table[i][4];
                short yScale = table[i][5];
                short yOffset = table[i][6];
                if (unit.linkedSprite != null) {
                    unit.linkedSprite.setSequence(seqIndex);
                    unit.linkedSprite.setFrame(frameIndex);
                    unit.offsetX = (short) ((targetX - startX) * xScale / 100 + xOffset);
                    unit.offsetY = (short) ((targetY - startY) * yScale / 100 + yOffset);
                }
                break;
            }
        }

    }

    /**
     * Same row format as applyUnitPose, but sets the sprite's absolute position start + (target -
     * start) * scale / 100 + offset and draws it, mirrored when asked. A tick without a row draws
     * nothing.
     */
    public static void drawSpriteFromTable(Graphics g, Sprite2 sprite, short[][] table, int id, int startX, int startY, int targetX, int targetY, boolean mirror) {
        if (sprite == null) {
            return;
        }
        for (short i = 0; table != null && i < table.length; ++i) {
            if (table[i][0] == id) {
                short seqIndex = table[i][1];
                short frameIndex = table[i][2];
                short xScale = table[i][3];
                short xOffset = table[i][4];
                short yScale = table[i][5];
                short yOffset = table[i][6];
                sprite.setSequence(seqIndex);
                sprite.setFrame(frameIndex);
                sprite.posX = (short) (startX + (targetX - startX) * xScale / 100 + xOffset);
                sprite.posY = (short) (startY + (targetY - startY) * yScale / 100 + yOffset);
                if (mirror) {
                    sprite.paintFlipped(g, true);
                } else {
                    sprite.draw(g);
                }
                break;
            }
        }

    }

    // Applies the share mult/div of an action's effect; playerSide is true when a hero acts
    private void applyActionDamage(Actor actor, int div, int mult, int skillId, boolean playerSide) {
        // Basic attacks: the ally side hits enemy targets[0] - 10, the enemy side hits ally
        // targets[0].
        if (actor.actionKind == 0) {
            int displayType = 1;
            int damage = 0;
            short x;
            int y;
            if (playerSide) {
                // The enemy's defense gains 0 to 9 at random before the reduction.
                int randVariance = Math.abs(GameView.random.nextInt()) % 10;
                int effectiveAtk = actor.getFinalAttack() * ShopScreen.saveVersion;
                // Enemy slots are numbered from 10 in targets and skill targets, so subtracting
                // 10 gives the index into enemies; ally slots index allies directly. div must not
                // be zero on this basic-attack path; only the skill branches test it.
                int effectiveDef = this.enemies[actor.targets[0] - 10].enemyData.bonusStats[5] + randVariance;
                if (this.enemies[actor.targets[0] - 10].statBonus != null) {
                    effectiveDef += this.enemies[actor.targets[0] - 10].statBonus[3];
                }

                int raw;
                // A result of 0 or less becomes half the ally's level plus 1.
                if ((raw = applyDefenseReduction(effectiveAtk, effectiveDef)) <= 0) {
                    raw = actor.baseStats[0] / 2 + 1;
                }

                // The hit's share: raw 120 with share 30 of 100 gives 36.
                damage = raw * mult / div;
                int counterDamage = this.rollCounterBonus(actor, this.enemies[actor.targets[0] - 10], damage);
                // A bonus hit replaces the damage and shows as number type 2.
                if (this.paused && counterDamage > 0) {
                    damage = counterDamage;
                    displayType = 2;
                }

                this.enemies[actor.targets[0] - 10].enemyData.bonusStats[0] = clampAdd(this.enemies[actor.targets[0] - 10].enemyData.bonusStats[0], this.enemies[actor.targets[0] - 10].enemyData.bonusStats[1], -damage);
                this.enemies[actor.targets[0] - 10].spawned = true;
                addHitEffect(this.enemies[actor.targets[0] - 10]);
                x = this.enemies[actor.targets[0] - 10].homeX;
                y = this.enemies[actor.targets[0] - 10].homeY - this.enemies[actor.targets[0] - 10].height;
            } else {
                // The ally may dodge first; a dodge shows a 0 of type 0 and deals nothing.
                rollCritical(this.allies[actor.targets[0]]);
                if (!this.allies[actor.targets[0]].inBattle) {
                    int randVariance = Math.abs(GameView.random.nextInt()) % 5;
                    int effectiveAtk = actor.enemyData.bonusStats[4];
                    if (actor.statBonus != null) {
                        effectiveAtk += actor.statBonus[2];
                    }

                    int raw;
                    // Enemy attack is bonusStats[4] plus its timed slot 2 bonus; 0 to 4 is added
                    // after the reduction.
                    if ((raw = applyDefenseReduction(effectiveAtk, this.allies[actor.targets[0]].getFinalDefense() * ShopScreen.saveVersion) + randVariance) <= 0) {
                        raw = actor.enemyData.bonusStats[9] / 3 + 1;
                    }

                    damage = raw * mult / div;
                    this.allies[actor.targets[0]].baseStats[3] = clampAdd(this.allies[actor.targets[0]].baseStats[3], this.allies[actor.targets[0]].getMaxHp(), -damage);
                    this.allies[actor.targets[0]].spawned = true;
                    addHitEffect(this.allies[actor.targets[0]]);
                    // flagged marks the kill for the artifact revive roll in runBattleFrame.
                    if (this.allies[actor.targets[0]].baseStats[3] <= 0) {
                        this.allies[actor.targets[0]].flagged = true;
                    }
                } else {
                    displayType = 0;
                }

                x = this.allies[actor.targets[0]].homeX;
                y = this.allies[actor.targets[0]].homeY - this.allies[actor.targets[0]].height;
            }

            // A zero hit shows no number unless it was a dodge.
            if (damage == 0 || displayType == 0) {
                if (displayType == 0) {
                    this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(0, 1, displayType, x, y, !playerSide));
                }
                return;
            }
            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(-damage, 1, displayType, x, y, !playerSide));
        } else if (actor.actionKind == 1) {
            if (playerSide) {
                Skill skill = actor.skill;
                if (actor != null && skill != null && div != 0 && mult != 0) {
                    short skillIdx;
                    if ((skillIdx = Skill.indexOf(skill.skillId)) >= 0) {
                        int hitType = 1;
                        // Effect argument 0 chooses the kind: 1 damages the enemy targets, 2
                        // supports the living allies in skill.targets.
                        if (Skill.getEffectArgs(skill.skillId)[0] == 1) {
                            Skill.calcPower(actor, (short) skill.skillId, skill.level, (byte) 1);

                            for (byte t = 0; skill.targets != null && t < skill.targets.length; ++t) {
                                int skillDamage = this.calcDamage(actor, this.enemies[skill.targets[t] - 10], skill) * mult / div;
                                int counterDamage = this.rollCounterBonus(actor, this.enemies[skill.targets[t] - 10], skillDamage);
                                if (this.paused && counterDamage > 0) {
                                    skillDamage = counterDamage;
                                    hitType = 2;
                                }

                                this.enemies[skill.targets[t] - 10].spawned = true;
                                addHitEffect(this.enemies[skill.targets[t] - 10]);
                                this.enemies[skill.targets[t] - 10].enemyData.bonusStats[0] = clampAdd(this.enemies[skill.targets[t] - 10].enemyData.bonusStats[0], this.enemies[skill.targets[t] - 10].enemyData.bonusStats[1], -skillDamage);
                                short x = this.enemies[skill.targets[t] - 10].homeX;
                                int y = this.enemies[skill.targets[t] - 10].homeY - this.enemies[skill.targets[t] - 10].height;
                                if (skillDamage != 0 && hitType != 0) {
                                    this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(-skillDamage, 1, hitType, x, y, false));
                                }
                            }
                            return;
                        }
                        if (Skill.getEffectArgs(skill.skillId)[0] == 2) {
                            byte rate = Skill.calcDuration((short) skill.skillId, skill.level);
                            for (byte t = 0; skill.targets != null && t < skill.targets.length; ++t) {
                                if (this.allies[skill.targets[t]].baseStats[3] > 0) {
                                    int power = Skill.calcStatBonus(this.allies[skill.targets[t]], (short) skill.skillId, skill.level);
                                    int skillDamage = power * mult / div;
                                    // Effect argument 1 chooses the support: 0 heals HP, 1
                                    // restores MP, any other value is a timed bonus in that slot,
                                    // lasting rate turns.
                                    if (Skill.getEffectArgs(skill.skillId)[1] == 0) {
                                        this.allies[skill.targets[t]].baseStats[3] = clampAdd(this.allies[skill.targets[t]].baseStats[3], this.allies[skill.targets[t]].getMaxHp(), skillDamage);
                                        short x = this.allies[skill.targets[t]].homeX;
                                        int y = this.allies[skill.targets[t]].homeY - this.allies[skill.targets[t]].height;
                                        if (skillDamage != 0 && hitType != 0) {
                                            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(skillDamage, 1, hitType, x, y, true));
                                        }
                                    } else if (Skill.getEffectArgs(skill.skillId)[1] == 1) {
                                        hitType = 3;
                                        this.allies[skill.targets[t]].baseStats[5] = clampAdd(this.allies[skill.targets[t]].baseStats[5], this.allies[skill.targets[t]].getMaxMp(), skillDamage);
                                        short x = this.allies[skill.targets[t]].homeX;
                                        int y = this.allies[skill.targets[t]].homeY - this.allies[skill.targets[t]].height;
                                        if (skillDamage != 0) {
                                            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(skillDamage, 1, 3, x, y, true));
                                        }
                                    } else {
                                        addStatChange(this.allies[skill.targets[t]], Skill.getEffectArgs(skill.skillId)[1], power, rate);
                                    }
                                }
                            }
                        }
                    }

                    return;
                }
            } else {
                if (actor != null && div != 0 && mult != 0) {
                    short skillIdx;
                    if ((skillIdx = Skill.indexOf(skillId)) >= 0) {
                        // Enemy skill level is its level / 10, capped at 6.
                        byte strength;
                        if ((strength = (byte) (actor.enemyData.bonusStats[9] / 10)) > 6) {
                            strength = 6;
                        }

                        if (Skill.getEffectArgs(skillId)[0] == 1) {
                            int skillDamage = 0;
                            int hitType = 1;
                            // The amount is computed once per action and shared by every target,
                            // and each target then gets its own defense calculation in
                            // attackDamage.
                            int amount = Skill.calcPower(actor, (byte) skillId, strength, (byte) 2);

                            for (byte t = 0; actor.targets != null && t < actor.targets.length; ++t) {
                                // Each target ally may dodge; a dodge shows a 0 of type 0 instead
                                // of the damage.
                                rollCritical(this.allies[actor.targets[t]]);
                                if (!this.allies[actor.targets[t]].inBattle) {
                                    this.allies[actor.targets[t]].getFinalDefense();
                                    skillDamage = this.attackDamage(actor, this.allies[actor.targets[t]], amount) * mult / div;
                                    addHitEffect(this.allies[actor.targets[t]]);
                                    this.allies[actor.targets[t]].baseStats[3] = clampAdd(this.allies[actor.targets[t]].baseStats[3], this.allies[actor.targets[t]].getMaxHp(), -skillDamage);
                                } else {
                                    hitType = 0;
                                }

                                // A fallen ally is marked for the revive roll.
                                if (this.allies[actor.targets[t]].baseStats[3] <= 0) {
                                    this.allies[actor.targets[t]].flagged = true;
                                }

                                short x = this.allies[actor.targets[t]].homeX;
                                int y = this.allies[actor.targets[t]].homeY - this.allies[actor.targets[t]].height;
                                if (skillDamage != 0 && hitType != 0) {
                                    this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(-skillDamage, 1, hitType, x, y, true));
                                } else if (hitType == 0) {
                                    this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(0, 1, hitType, x, y, true));
                                }
                            }
                        }
                    }

                    return;
                }
            }
        } else if (actor.actionKind == 2 && playerSide && ConsumableCatalog.getKind(actor.behavior.itemId) == 1) {
            // Range data of the item: entry 0 picks the kind, entries 1 and 2 are its amounts.
            int[] idata = ConsumableCatalog.getRanges(actor.behavior.itemId);

            for (byte t = 0; actor.targets != null && t < actor.targets.length; ++t) {
                short x = this.allies[actor.targets[t]].homeX;
                int y = this.allies[actor.targets[t]].homeY - this.allies[actor.targets[t]].height;
                // Kind 1 heals a flat idata[1] HP; kind 10 heals idata[1] % of max HP plus
                // idata[2]. Max 400 with {10, 25, 30} gives 130, and a heal effect rate of 10
                // raises it to 143.
                if (idata[0] == 1 || idata[0] == 10) {
                    if (this.allies[actor.targets[t]].baseStats[3] > 0) {
                        int base = idata[1];
                        if (idata[0] == 10) {
                            base = this.allies[actor.targets[t]].getMaxHp() * idata[1] / 100 + idata[2];
                        }

                        int heal = (base + base * Artifact.sumHealEffectRate(this.allies[actor.targets[t]].roleId) / 100) * mult / div;
                        this.allies[actor.targets[t]].baseStats[3] = clampAdd(this.allies[actor.targets[t]].baseStats[3], this.allies[actor.targets[t]].getMaxHp(), heal);
                        if (heal > 0) {
                            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(heal, 1, 1, x, y, true));
                        }
                    }
                } else if (idata[0] == 2 || idata[0] == 11) {
                    // Kinds 2 and 11 restore MP the same way.
                    if (this.allies[actor.targets[t]].baseStats[3] > 0) {
                        int base = idata[1];
                        if (idata[0] == 11) {
                            base = this.allies[actor.targets[t]].getMaxMp() * idata[1] / 100 + idata[2];
                        }

                        int restore = (base + base * Artifact.sumHealEffectRate(this.allies[actor.targets[t]].roleId) / 100) * mult / div;
                        this.allies[actor.targets[t]].baseStats[5] = clampAdd(this.allies[actor.targets[t]].baseStats[5], this.allies[actor.targets[t]].getMaxMp(), restore);
                        if (restore > 0) {
                            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(restore, 1, 3, x, y, true));
                        }
                    }
                } else if (idata[0] == 3 || idata[0] == 12) {
                    if (this.allies[actor.targets[t]].baseStats[3] > 0) {
                        int hpBase = idata[1];
                        int mpBase = idata[2];
                        // Kinds 3 and 12 restore both; kind 12 uses idata[1] as the percentage for
                        // both HP and MP.
                        if (idata[0] == 12) {
                            hpBase = this.allies[actor.targets[t]].getMaxHp() * idata[1] / 100;
                            mpBase = this.allies[actor.targets[t]].getMaxMp() * idata[1] / 100;
                        }

                        short rate = Artifact.sumHealEffectRate(this.allies[actor.targets[t]].roleId);
                        int hpTotal = hpBase + hpBase * rate / 100;
                        int mpTotal = mpBase + mpBase * rate / 100;
                        int heal = hpTotal * mult / div;
                        this.allies[actor.targets[t]].baseStats[3] = clampAdd(this.allies[actor.targets[t]].baseStats[3], this.allies[actor.targets[t]].getMaxHp(), heal);
                        if (heal > 0) {
                            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(heal, 1, 1, x, y, true));
                        }

                        int restore = mpTotal * mult / div;
                        this.allies[actor.targets[t]].baseStats[5] = clampAdd(this.allies[actor.targets[t]].baseStats[5], this.allies[actor.targets[t]].getMaxMp(), restore);
                        if (restore > 0) {
                            this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(restore, 1, 3, x, y + 5, true));
                        }
                    }
                } else if (idata[0] == 4 && this.allies[actor.targets[t]].baseStats[3] <= 0) {
                    // Kind 4 only affects fallen allies and brings them back with idata[1] % of
                    // max HP.
                    int base = this.allies[actor.targets[t]].getMaxHp() * idata[1] / 100;
                    int heal = (base + base * Artifact.sumHealEffectRate(this.allies[actor.targets[t]].roleId) / 100) * mult / div;
                    // Added directly, since clampAdd leaves a base of 0 untouched.
                    this.allies[actor.targets[t]].baseStats[3] += heal;
                    if (this.allies[actor.targets[t]].baseStats[3] > this.allies[actor.targets[t]].getMaxHp()) {
                        this.allies[actor.targets[t]].baseStats[3] = this.allies[actor.targets[t]].getMaxHp();
                    }

                    if (heal > 0) {
                        this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(heal, 1, 1, x, y, true));
                    }
                }

                // Every target of the item is marked, whether or not it changed.
                this.allies[actor.targets[t]].attackedFlag = true;
            }
        }

    }

    private void resetActionTimers() {
        // The byte index walks allies and then enemies, so the two arrays together must hold fewer
        // than 128 actors. Only living actors (ally baseAttackStats[3] > 0, enemy
        // enemyData.bonusStats[0] > 0) have score reset to gaugeFill and startTime cleared. Dead
        // ones keep their values.
        for (byte idx = 0; idx < allies.length + enemies.length; idx++) {
            if (idx < allies.length) {
                if (allies[idx].baseStats[3] > 0) {
                    allies[idx].score = allies[idx].gaugeFill;
                    allies[idx].startTime = 0L;
                }
            } else if (enemies[idx - allies.length].enemyData.bonusStats[0] > 0) {
                enemies[idx - allies.length].score = enemies[idx - allies.length].gaugeFill;
                enemies[idx - allies.length].startTime = 0L;
            }
        }
    }

    /**
     * Rolls a skill's side effect and, on success, starts the flash and applies it to every target
     * through applySkillEffect. An ally skill hits the enemies in skill.targets; an enemy skill
     * (skill null) hits the allies in caster.targets at level 3.
     */
    private void castSkill(Skill skill, int skillId, Actor caster) {
        short typeIdx;
        byte chanceRoll;
        byte effectType;
        byte forcedLevel;
        short casterMaxLevel;
        // Skills with no effect index get no side effect.
        if ((typeIdx = Skill.indexOf(skillId)) < 0 || Skill.effectIndexes[typeIdx] <= 0) {
            return;
        }
        chanceRoll = (byte) (Math.abs(GameView.random.nextInt()) % 100);
        forcedLevel = 3;
        if (skill != null) {
            forcedLevel = skill.level;
        }
        casterMaxLevel = forcedLevel;
        effectType = Skill.effectIndexes[typeIdx];
        short maxRoll;
        {
            // chance in percent: base + per-level step, or always when no steps are given
            short effTypeIdx;
            if ((effTypeIdx = Skill.findSlot(effectType)) >= 0) {
                if (Skill.specialRanges[effTypeIdx] == null || Skill.specialRanges[effTypeIdx].length == 1) {
                    maxRoll = 100;
                } else {
                    int chanceVal;
                    // Chance is base plus a per-level step from specialRanges: base 20, step 5 at
                    // level 3 gives 35, passing on rolls 0 to 35. A negative result counts as 100.
                    chanceVal = Skill.specialRanges[effTypeIdx][0] + Skill.specialRanges[effTypeIdx][1] * casterMaxLevel;
                    if (chanceVal < 0) {
                        chanceVal = 100;
                    }
                    maxRoll = (short) chanceVal;
                }
            } else {
                // A missing effect slot gives 0, which still passes on a roll of 0.
                maxRoll = 0;
            }
        }
        // Success dims the scene and plays the flash, which also holds the tick counters.
        if (chanceRoll <= maxRoll) {
            dirty = true;
            if (bgAnim == null) {
                bgAnim = new Sprite2();
                bgAnim.loadSheetWithPath("/battle/btskst.av", "/battle/pics/", 0);
            }
            if (skill != null) {
                // The ally path hands applySkillEffect the skill power, the damage from calcDamage
                // and the enemy's defense with its slot 3 bonus.
                int power = Skill.calcPower(caster, (short) skill.skillId, skill.level, (byte) 1)
                        * ShopScreen.saveVersion;
                // skill targets are stored as enemy index + 10
                for (byte targetCount = 0; skill.targets != null && targetCount < skill.targets.length; targetCount++) {
                    int playerDef = enemies[skill.targets[targetCount] - 10].enemyData.bonusStats[5];
                    if (enemies[skill.targets[targetCount] - 10].statBonus != null) {
                        playerDef += enemies[skill.targets[targetCount] - 10].statBonus[3];
                    }
                    int damageVal = calcDamage(caster, enemies[skill.targets[targetCount] - 10], skill);
                    applySkillEffect(caster, enemies[skill.targets[targetCount] - 10], effectType, skill.level,
                            power, damageVal, playerDef, true);
                    // The shake runs until updateDamageNumbers sees the numbers gone.
                    actionPending = true;
                    active2 = true;
                }
            } else {
                // The enemy path uses the level-3 power, attackDamage and the ally's final
                // defense.
                int defPower = Skill.calcPower(caster, (byte) skillId, forcedLevel, (byte) 2);
                // On the enemy-cast path the targets are the allies listed in
                // caster.targets, and isEnemy is passed as false.
                for (byte targetCount = 0; caster.targets != null && targetCount < caster.targets.length;
                        targetCount++) {
                    int attackVal = allies[caster.targets[targetCount]].getFinalDefense()
                            * ShopScreen.saveVersion;
                    int damageVal = attackDamage(caster, allies[caster.targets[targetCount]], defPower);
                    applySkillEffect(caster, allies[caster.targets[targetCount]], effectType, forcedLevel,
                            defPower, damageVal, attackVal, false);
                }
            }
        }
    }

    /**
     * Draws each effect sprite, advancing it every second frame and dropping it after its last
     * frame; returns true, and nulls the array, once none is left.
     */
    private boolean drawAnimations(Graphics graphics) {
        for (byte i = 0; activeAnimations != null && i < activeAnimations.length; i++) {
            if (activeAnimations[i] != null) {
                activeAnimations[i].draw(graphics);
                if (activeAnimations[i].getFrame() >= activeAnimations[i].getFrameCount() - 1) {
                    activeAnimations[i] = null;
                } else if (GameView.instance.frameCounter % 2 == 0) {
                    activeAnimations[i].nextFrame(false);
                }
            }
        }
        boolean allDone = true;
        for (byte i = 0; activeAnimations != null && i < activeAnimations.length; i++) {
            if (activeAnimations[i] != null) {
                allDone = false;
                break;
            }
        }
        if (allDone) {
            activeAnimations = null;
            return true;
        }
        return false;
    }

    /**
     * The parameter named defPower receives the damage already worked out by calcDamage or
     * attackDamage, and statDelta receives the target's defense. isEnemy true means the target
     * sits in enemies and the caster in allies. Allies are read through baseAttackStats (3 is
     * life, bounded by getMaxHp; 5 is magic, bounded by getMaxMp). Enemies are read through
     * enemyData.bonusStats (0/1 are life and its max, 2/3 are magic and its max). Ids not handled
     * below only play the sprite.
     */
    private void applySkillEffect(Actor caster, Actor target, byte actionId, byte level, int power, int defPower,
            int statDelta, boolean isEnemy) {
        short typeIdx;
        if ((typeIdx = Skill.findSlot(actionId)) < 0) {
            return;
        }
        // Id 13 aimed at an enemy whose enemyData.mode is 1 returns before the sprite is made, so
        // no animation and no number appear.
        if (actionId == 13 && isEnemy && target.enemyData.enemyFlag == 1) {
            return;
        }
        // Every effect plays the hit sprite at the target's head, jittered by up to 4 px.
        Sprite2 spr = new Sprite2();
        if (!Skill.specialIcons[typeIdx].equals("0")) {
            // swap the default effect frame for the effect's own picture
            String[] oldNames = {"btskex01.gf"};
            String[] newNames = {new StringBuffer().append(Skill.specialIcons[typeIdx]).append(".gf").toString()};
            spr.loadSheetWithData("/battle/btex.av", "/battle/pics/", oldNames, newNames, null, null, 0);
        } else {
            spr.loadSheetWithPath("/battle/btex.av", "/battle/pics/", 0);
        }
        spr.setPosition(target.homeX + Drawing.randomRange(-4, 4),
                target.homeY - target.height + Drawing.randomRange(-4, 4));
        // The action phases wait for this sprite before returning to phase 1.
        activeAnimations = Drawing.appendSprite(activeAnimations, spr);
        int amount = 0;
        int numberKind = 1;
        // Ids 1, 2, 5, 7, 9 and 11 deal direct damage in the last branch; 3 and 4 drain; the other
        // ids have their own branches below.
        if (actionId != 1 && actionId != 2 && actionId != 5 && actionId != 9 && actionId != 11 && actionId != 7) {
            if (actionId != 3 && actionId != 4) {
                // Id 6 takes effectValue from the target's HP and MP and gives it to the caster's
                // HP and MP, with four numbers; a target already at 0 loses nothing.
                if (actionId == 6) {
                    short value = effectValue(actionId, level);
                    if (isEnemy) {
                        caster.baseStats[3] = clampAdd(caster.baseStats[3], caster.getMaxHp(), value);
                        caster.baseStats[5] = clampAdd(caster.baseStats[5], caster.getMaxMp(), value);
                        int x = caster.homeX + caster.offsetX;
                        int y = caster.homeY + caster.offsetY - caster.height;
                        if (value != 0) {
                            damageNumbers = DamageNumber.append(damageNumbers, new DamageNumber(value, 1, 1, x, y, isEnemy));
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(value, 1, 3, x, y + 5, isEnemy));
                        }
                        if (target.enemyData.bonusStats[0] > 0) {
                            target.enemyData.bonusStats[0] = clampAdd(target.enemyData.bonusStats[0],
                                    target.enemyData.bonusStats[1], -value);
                            target.enemyData.bonusStats[2] = clampAdd(target.enemyData.bonusStats[2],
                                    target.enemyData.bonusStats[3], -value);
                        }
                        short targetX = target.homeX;
                        int targetY = target.homeY - target.height;
                        if (value != 0) {
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(-value, 1, 1, targetX, targetY, !isEnemy));
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(-value, 1, 3, targetX, targetY + 5, !isEnemy));
                        }
                    } else {
                        caster.enemyData.bonusStats[0] = clampAdd(caster.enemyData.bonusStats[0],
                                caster.enemyData.bonusStats[1], value);
                        caster.enemyData.bonusStats[2] = clampAdd(caster.enemyData.bonusStats[2],
                                caster.enemyData.bonusStats[3], value);
                        int x = caster.homeX + caster.offsetX;
                        int y = caster.homeY + caster.offsetY - caster.height;
                        if (value != 0) {
                            damageNumbers = DamageNumber.append(damageNumbers, new DamageNumber(value, 1, 1, x, y, isEnemy));
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(value, 1, 3, x, y + 5, isEnemy));
                        }
                        if (target.baseStats[3] > 0) {
                            target.baseStats[3] = clampAdd(target.baseStats[3], target.getMaxHp(), -value);
                            target.baseStats[5] = clampAdd(target.baseStats[5], target.getMaxMp(), -value);
                        }
                        short targetX = target.homeX;
                        int targetY = target.homeY - target.height;
                        if (value != 0) {
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(-value, 1, 1, targetX, targetY, !isEnemy));
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(-value, 1, 3, targetX, targetY + 5, !isEnemy));
                        }
                    }
                } else if (actionId == 8) {
                    // Id 8 lowers the target's attack (slot 2) by effectValue percent for
                    // effectDuration turns: attack 200 at 15 % gives -30.
                    byte duration = effectDuration(actionId, level);
                    if (isEnemy) {
                        if (target.enemyData.bonusStats[0] > 0) {
                            addStatChange(target, 2,
                                    -(target.enemyData.bonusStats[4] * effectValue(actionId, level) / 100), duration);
                        }
                    } else if (target.baseStats[3] > 0) {
                        addStatChange(target, 2, -(target.getAttack() * effectValue(actionId, level) / 100), duration);
                    }
                } else if (actionId == 10) {
                    // Id 10 costs the caster a random percentage between the two values and deals
                    // that loss times effectMultiplier to the target.
                    int percent = Drawing.randomRange(effectValue(actionId, level), effectSecondValue(actionId, level));
                    if (isEnemy) {
                        if (target.enemyData.bonusStats[0] > 0) {
                            // An ally caster pays from current HP: 10 % of 300 is 30, and
                            // multiplier 3 deals 90.
                            int casterLoss = percent * caster.baseStats[3] / 100;
                            int targetLoss = casterLoss * effectMultiplier(actionId);
                            caster.baseStats[3] = clampAdd(caster.baseStats[3], caster.getMaxHp(),
                                    -casterLoss);
                            target.enemyData.bonusStats[0] = clampAdd(target.enemyData.bonusStats[0],
                                    target.enemyData.bonusStats[1], -targetLoss);
                            int x = caster.homeX + caster.offsetX;
                            int y = caster.homeY + caster.offsetY - caster.height;
                            if (casterLoss != 0) {
                                damageNumbers = DamageNumber.append(damageNumbers,
                                        new DamageNumber(-casterLoss, 1, 1, x, y, !isEnemy));
                            }
                            short targetX = target.homeX;
                            int targetY = target.homeY - target.height;
                            if (targetLoss != 0) {
                                damageNumbers = DamageNumber.append(damageNumbers,
                                        new DamageNumber(-targetLoss, 1, 1, targetX, targetY, !isEnemy));
                            }
                        }
                    } else if (target.baseStats[3] > 0) {
                        // An enemy caster pays from its maximum HP instead.
                        int casterLoss = percent * caster.enemyData.bonusStats[1] / 100;
                        int targetLoss = casterLoss * effectMultiplier(actionId);
                        caster.enemyData.bonusStats[0] = clampAdd(caster.enemyData.bonusStats[0],
                                caster.enemyData.bonusStats[1], -casterLoss);
                        target.baseStats[3] = clampAdd(target.baseStats[3], target.getMaxHp(), -targetLoss);
                        int x = caster.homeX + caster.offsetX;
                        int y = caster.homeY + caster.offsetY - caster.height;
                        if (casterLoss != 0) {
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(-casterLoss, 1, 1, x, y, !isEnemy));
                        }
                        short targetX = target.homeX;
                        int targetY = target.homeY - target.height;
                        if (targetLoss != 0) {
                            damageNumbers = DamageNumber.append(damageNumbers,
                                    new DamageNumber(-targetLoss, 1, 1, targetX, targetY, !isEnemy));
                        }
                    }
                } else if (actionId == 12) {
                    // Id 12 sets moved to the duration, so the target skips turns; its gauge
                    // restarts from empty.
                    byte duration = effectDuration(actionId, level);
                    if (isEnemy) {
                        if (target.enemyData.bonusStats[0] > 0) {
                            target.moved = duration;
                        }
                    } else if (target.baseStats[3] > 0) {
                        target.moved = duration;
                    }
                    target.startTime = 0L;
                    target.score = 0;
                    target.gaugeFill = 0;
                    target.gaugeTarget = 0;
                    target.counter = 0;
                    // moved is lowered by one right away.
                    target.moved--;
                } else if (actionId == 13) {
                    // Id 13 takes the target's whole current HP and shows it as the number.
                    if (isEnemy) {
                        if (target.enemyData.bonusStats[0] > 0) {
                            amount = target.enemyData.bonusStats[0];
                            target.enemyData.bonusStats[0] = 0;
                        }
                    } else if (target.baseStats[3] > 0) {
                        amount = target.baseStats[3];
                        target.baseStats[3] = 0;
                    }
                    short targetX = target.homeX;
                    int targetY = target.homeY - target.height;
                    if (amount != 0) {
                        damageNumbers = DamageNumber.append(damageNumbers,
                                new DamageNumber(-amount, 1, 1, targetX, targetY, !isEnemy));
                    }
                } else if (actionId == 14) {
                    // Id 14 pays money once per enemy, marked by looted.
                    if (isEnemy && target.enemyData.bonusStats[0] > 0 && !target.looted) {
                        short rewardIdx;
                        short reward;
                        if ((rewardIdx = Skill.findSlot(actionId)) >= 0 && Skill.statTable != null
                                && Skill.statTable[rewardIdx] != null
                                && Skill.statTable[rewardIdx].length >= 2) {
                            short base = Skill.statTable[rewardIdx][0];
                            short divisor = Skill.statTable[rewardIdx][1];
                            // Reward is base plus the enemy's money value over the divisor: 10 +
                            // 90 / 3 = 40.
                            reward = (short) (base + target.enemyData.bonusStats[8] / divisor);
                        } else {
                            reward = 0;
                        }
                        GameData.addMoney(reward);
                        target.looted = true;
                        battleTick++;
                    }
                } else if (actionId == 15) {
                    // Id 15 puts -effectValue in slot 0, which applyStatusEffects takes from HP on
                    // each of the next full gauges.
                    byte duration = effectDuration(actionId, level);
                    short eff = effectValue(actionId, level);
                    if (isEnemy) {
                        if (target.enemyData.bonusStats[0] > 0) {
                            addStatChange(target, 0, -eff, duration);
                        }
                    } else if (target.baseStats[3] > 0) {
                        addStatChange(target, 0, -eff, duration);
                    }
                } else if (actionId == 16) {
                    // Id 16 raises the caster's attack (slot 2) by effectValue percent.
                    byte duration = effectDuration(actionId, level);
                    if (isEnemy) {
                        if (caster.baseStats[3] > 0) {
                            addStatChange(caster, 2, effectValue(actionId, level) * caster.getAttack() / 100, duration);
                        }
                    } else if (caster.enemyData.bonusStats[0] > 0) {
                        addStatChange(caster, 2,
                                effectValue(actionId, level) * caster.enemyData.bonusStats[4] / 100, duration);
                    }
                } else if (actionId == 17) {
                    // Id 17 adds effectValue percent of the target's defense to its slot 3.
                    byte duration = effectDuration(actionId, level);
                    if (isEnemy) {
                        if (target.enemyData.bonusStats[0] > 0) {
                            addStatChange(target, 3,
                                    effectValue(actionId, level) * target.enemyData.bonusStats[5] / 100, duration);
                        }
                    } else if (target.baseStats[3] > 0) {
                        addStatChange(target, 3, effectValue(actionId, level) * target.getDefense() / 100, duration);
                    }
                } else if (actionId == 18) {
                    // Id 18 raises an ally caster's dodge (slot 5); enemy casters get nothing.
                    byte duration = effectDuration(actionId, level);
                    if (isEnemy && caster.baseStats[3] > 0) {
                        addStatChange(caster, 5, effectValue(actionId, level) * caster.getDodge() / 100, duration);
                    }
                } else if (actionId == 19) {
                    // Id 19 raises the caster's speed (slot 4).
                    byte duration = effectDuration(actionId, level);
                    if (isEnemy) {
                        if (caster.baseStats[3] > 0) {
                            addStatChange(caster, 4, effectValue(actionId, level) * caster.getSpeed() / 100, duration);
                        }
                    } else if (caster.enemyData.bonusStats[0] > 0) {
                        addStatChange(caster, 4,
                                effectValue(actionId, level) * caster.enemyData.bonusStats[6] / 100, duration);
                    }
                }
            } else {
                // 3 drains life, 4 drains magic
                short inc = effectValue(actionId, level);
                // The caster gains the value and the target loses it, as HP for id 3 or MP for id
                // 4 with MP-coloured numbers (kind 3).
                if (isEnemy) {
                    if (actionId == 3) {
                        caster.baseStats[3] = clampAdd(caster.baseStats[3], caster.getMaxHp(), inc);
                    } else if (actionId == 4) {
                        caster.baseStats[5] = clampAdd(caster.baseStats[5], caster.getMaxMp(), inc);
                        numberKind = 3;
                    }
                    int x = caster.homeX + caster.offsetX;
                    int y = caster.homeY + caster.offsetY - target.height;
                    if (inc != 0) {
                        damageNumbers = DamageNumber.append(damageNumbers,
                                new DamageNumber(inc, 1, numberKind, x, y, isEnemy));
                    }
                    if (actionId == 3) {
                        if (target.enemyData.bonusStats[0] > 0) {
                            target.enemyData.bonusStats[0] = clampAdd(target.enemyData.bonusStats[0],
                                    target.enemyData.bonusStats[1], -inc);
                        }
                    } else if (actionId == 4 && target.enemyData.bonusStats[2] > 0) {
                        target.enemyData.bonusStats[2] = clampAdd(target.enemyData.bonusStats[2],
                                target.enemyData.bonusStats[3], -inc);
                    }
                    short targetX = target.homeX;
                    int targetY = target.homeY - target.height;
                    if (inc != 0 && numberKind != 0) {
                        damageNumbers = DamageNumber.append(damageNumbers,
                                new DamageNumber(-inc, 1, numberKind, targetX, targetY, !isEnemy));
                    }
                } else {
                    if (actionId == 3) {
                        caster.enemyData.bonusStats[0] = clampAdd(caster.enemyData.bonusStats[0],
                                caster.enemyData.bonusStats[1], inc);
                    } else if (actionId == 4) {
                        caster.enemyData.bonusStats[2] = clampAdd(caster.enemyData.bonusStats[2],
                                caster.enemyData.bonusStats[3], inc);
                        numberKind = 3;
                    }
                    int x = caster.homeX + caster.offsetX;
                    int y = caster.homeY + caster.offsetY - caster.height;
                    if (inc != 0) {
                        damageNumbers = DamageNumber.append(damageNumbers,
                                new DamageNumber(inc, 1, numberKind, x, y, isEnemy));
                    }
                    if (actionId == 3) {
                        if (target.baseStats[3] > 0) {
                            target.baseStats[3] = clampAdd(target.baseStats[3], target.getMaxHp(), -inc);
                        }
                    } else if (actionId == 4 && target.baseStats[5] > 0) {
                        target.baseStats[5] = clampAdd(target.baseStats[5], target.getMaxMp(), -inc);
                    }
                    short targetX = target.homeX;
                    int targetY = target.homeY - target.height;
                    if (inc != 0 && numberKind != 0) {
                        damageNumbers = DamageNumber.append(damageNumbers,
                                new DamageNumber(-inc, 1, numberKind, targetX, targetY, !isEnemy));
                    }
                }
            }
        } else {
            // Amount per id: 1 and 9 are a flat value; 2 is a percent of power (150 at 20 gives
            // 30); 7 is a percent of the precomputed damage. For 5, defense 40 with value 25 is
            // cut to 40 - 10 = 30 before applyDefenseReduction.
            if (actionId != 1 && actionId != 9) {
                // Id 2 is a percentage of power: 150 at 20 % gives 30.
                if (actionId == 2) {
                    amount = power * effectValue(actionId, level) / 100;
                } else if (actionId == 5) {
                    // ignores part of the target's defense
                    amount = applyDefenseReduction(power, statDelta - effectValue(actionId, level) * statDelta / 100);
                } else if (actionId == 7) {
                    // Id 7 is a percentage of the damage passed in.
                    amount = defPower * effectValue(actionId, level) / 100;
                }
            } else {
                // Ids 1 and 9 deal a flat effectValue.
                amount = effectValue(actionId, level);
            }
            if (isEnemy) {
                // Id 11 is a percentage of the target's current HP: 500 at 20 % gives 100. Id 7
                // also slows the caster (slot 4) by effectSecondValue percent for
                // effectSecondDuration turns.
                if (actionId == 11) {
                    amount = effectValue(actionId, level) * target.enemyData.bonusStats[0] / 100;
                } else if (actionId == 7) {
                    byte slowDuration = effectSecondDuration(actionId, level);
                    if (caster.baseStats[3] > 0) {
                        addStatChange(caster, 4,
                                -(caster.getSpeed() * effectSecondValue(actionId, level) / 100), slowDuration);
                    }
                }
                // A target already at 0 HP takes nothing, though its number is still queued.
                if (target.enemyData.bonusStats[0] > 0) {
                    target.enemyData.bonusStats[0] = clampAdd(target.enemyData.bonusStats[0],
                            target.enemyData.bonusStats[1], -amount);
                }
            } else {
                if (actionId == 11) {
                    amount = effectValue(actionId, level) * target.baseStats[3] / 100;
                } else if (actionId == 7) {
                    byte slowDuration = effectSecondDuration(actionId, level);
                    if (caster.enemyData.bonusStats[0] > 0) {
                        addStatChange(caster, 4,
                                -(caster.enemyData.bonusStats[6] * effectSecondValue(actionId, level) / 100),
                                slowDuration);
                    }
                }
                if (target.baseStats[3] > 0) {
                    target.baseStats[3] = clampAdd(target.baseStats[3], target.getMaxHp(), -amount);
                }
            }
            short targetX = target.homeX;
            int targetY = target.homeY - target.height;
            if (amount != 0) {
                damageNumbers = DamageNumber.append(damageNumbers,
                        new DamageNumber(-amount, 1, 1, targetX, targetY, !isEnemy));
            }
        }
    }

    /**
     * Tiles the shared dark image over a rectangle with no clip; partial cells are drawn whole, so
     * a width of 100 with 32 px tiles draws 4 columns and spills 28 px past the edge.
     */
    private static void drawBlackBackground(Graphics graphics, int x, int y, int width, int height) {
        if (blackBackground == null) {
            blackBackground = ResourceCache.loadImage("/battle/blackbg01.png", 0);
        }
        if (blackBackground != null) {
            int fixedCellCol = width / blackBackground.getWidth();
            int lastCellCol = width % blackBackground.getWidth() != 0 ? 1 : 0;
            int fixedCellRow = height / blackBackground.getHeight();
            int lastCellRow = height % blackBackground.getHeight() != 0 ? 1 : 0;
            for (byte fx = 0; fx < fixedCellCol + lastCellCol; fx++) {
                for (byte fy = 0; fy < fixedCellRow + lastCellRow; fy++) {
                    int drawX = x + blackBackground.getWidth() * fx;
                    int drawY = y + blackBackground.getHeight() * fy;
                    graphics.drawImage(blackBackground, drawX, drawY, 20);
                }
            }
        }
    }


	/**
	 * Clears whatever is outside the battle clip region.
	 * 在战斗窗口外面的地方填充黑色背景图案
	 */
	public static void drawOutsideClip(Graphics g, int[] clipAreas, int[] arr)
	{
		// No area means nothing to fill.
		if (clipAreas == null)
		{
			return;
		}
		// Without a clear rectangle the whole area is filled.
		if (arr == null)
		{
			drawBlackBackground(g, clipAreas[0], clipAreas[1], clipAreas[2], clipAreas[3]);
			return;
		}
		// Debug builds outline the clear rectangle.
		if (GameConfig.debug)
		{
			g.setColor(0xFF0000);
			g.drawRect(arr[0], arr[1], arr[2], arr[3]);
		}

		// The clear rectangle has to sit fully inside the area.
		if (arr[0] < clipAreas[0] || arr[0] + arr[2] > clipAreas[0] + clipAreas[2]
				|| arr[1] < clipAreas[1] || arr[1] + arr[3] > clipAreas[1] + clipAreas[3])
		{
			//清晰区域不在范围内时不填充
			return;
		}
		//在清晰区域外填充黑色背景图案
		if (blackBackground == null)
		{
			blackBackground = ResourceCache.loadImage("/battle/blackbg01.png", 0);
		}
		if (blackBackground == null)
		{
			return;
		}
		// Four strips around the clear rectangle: the left one full height, the top and bottom
		// from its left edge to the area's right edge, the right one beside it. Area {0, 0, 240,
		// 320} with clear {40, 60, 160, 200} gives left 0,0,40,320, top 40,0,200,60, right
		// 200,60,40,200 and bottom 40,260,200,60.
		int[] coord1 =
		{
			clipAreas[0], clipAreas[1], arr[0] - clipAreas[0], clipAreas[3]
		};
		int[] coord2 =
		{
			arr[0], clipAreas[1], clipAreas[0] + clipAreas[2] - arr[0],
			arr[1] - clipAreas[1]
		};
		int[] coord3 =
		{
			arr[0] + arr[2], arr[1], clipAreas[0] + clipAreas[2] - arr[0] - arr[2],
			arr[3]
		};
		int[] coord4 =
		{
			arr[0], arr[1] + arr[3], clipAreas[0] + clipAreas[2] - arr[0],
			clipAreas[1] + clipAreas[3] - arr[1] - arr[3]
		};
		//左侧
		g.setClip(coord1[0], coord1[1], coord1[2], coord1[3]);
		// Cell counts round up, and the clip trims the last partial tile of each strip.
		int cols = coord1[2] / blackBackground.getWidth() + ((coord1[2] % blackBackground.getWidth()) != 0 ? 1 : 0);
		int rows = coord1[3] / blackBackground.getHeight() + ((coord1[3] % blackBackground.getHeight()) != 0 ? 1 : 0);
		byte i = (byte) 0;
		while (i < cols)
		{
			byte j = (byte) 0;
			while (j < rows)
			{
				int x = coord1[0] + blackBackground.getWidth() * i;
				int y = coord1[1] + blackBackground.getHeight() * j;
				g.drawImage(blackBackground, x, y, 20);
				j += 1;
			}
			i += 1;
		}
		// The clip is reset to the full screen after each strip.
		g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
		//顶侧
		g.setClip(coord2[0], coord2[1], coord2[2], coord2[3]);
		cols = coord2[2] / blackBackground.getWidth() + ((coord2[2] % blackBackground.getWidth()) != 0 ? 1 : 0);
		rows = coord2[3] / blackBackground.getHeight() + ((coord2[3] % blackBackground.getHeight()) != 0 ? 1 : 0);
		i = (byte) 0;
		while (i < cols)
		{
			byte j2 = (byte) 0;
			while (j2 < rows)
			{
				int x = coord2[0] + blackBackground.getWidth() * i;
				int y = coord2[1] + blackBackground.getHeight() * j2;
				g.drawImage(blackBackground, x, y, 20);
				j2 += 1;
			}
			i += 1;
		}
		g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
		//右侧
		g.setClip(coord3[0], coord3[1], coord3[2], coord3[3]);
		cols = coord3[2] / blackBackground.getWidth() + ((coord3[2] % blackBackground.getWidth()) != 0 ? 1 : 0);
		rows = coord3[3] / blackBackground.getHeight() + ((coord3[3] % blackBackground.getHeight()) != 0 ? 1 : 0);
		i = (byte) 0;
		while (i < cols)
		{
			byte j3 = (byte) 0;
			while (j3 < rows)
			{
				int x = coord3[0] + blackBackground.getWidth() * i;
				int y = coord3[1] + blackBackground.getHeight() * j3;
				g.drawImage(blackBackground, x, y, 20);
				j3 += 1;
			}
			i += 1;
		}
		g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
		//底侧
		g.setClip(coord4[0], coord4[1], coord4[2], coord4[3]);
		cols = coord4[2] / blackBackground.getWidth() + ((coord4[2] % blackBackground.getWidth()) != 0 ? 1 : 0);
		rows = coord4[3] / blackBackground.getHeight() + ((coord4[3] % blackBackground.getHeight()) != 0 ? 1 : 0);
		i = (byte) 0;
		while (i < cols)
		{
			byte j4 = (byte) 0;
			while (j4 < rows)
			{
				int x = coord4[0] + blackBackground.getWidth() * i;
				int y = coord4[1] + blackBackground.getHeight() * j4;
				g.drawImage(blackBackground, x, y, 20);
				j4 += 1;
			}
			i += 1;
		}
		g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
	}

	/**
	 * Adds a stat bonus to the actor and updates the matching display slot.
	 * 向actor添加状态(index)的数值(value)
	 */
	private static void addStatChange(Actor actor, int index, int value, int slot)
	{
		// Seven slots, indexed by the stat: 0 HP per turn, 1 MP per turn, 2 attack, 3 defense, 4
		// speed, 5 dodge.
		if (actor.statBonus == null)
		{
			actor.statBonus = new short[7];
			actor.hitArea = new short[7];
		}
		if (actor.statBonus == null || actor.hitArea == null)
		{
			return;
		}
		// A positive bonus keeps the larger of two positives and adds a negative; a bonus of 0 or
		// less keeps the more negative value and adds anything else. Bonus 20 with value 15 stays
		// 20; with value -5 it becomes 15.
		if (actor.statBonus[index] > 0)
		{
			if (value > 0)
			{
				if (value > actor.statBonus[index])
				{
					actor.statBonus[index] = (short) value;
				}
			}
			else
			{
				actor.statBonus[index] += value;
			}
		}
		else if (value < 0)
		{
			if (value < actor.statBonus[index])
			{
				actor.statBonus[index] = (short) value;
			}
		}
		else
		{
			actor.statBonus[index] += value;
		}
		// The turn count is replaced by the new one in every case.
		actor.hitArea[index] = (short) slot;
	}

	/**
	 * Increases or reduces remaining energy, clamped to 0..200.
	 * 增加/扣除能量
	 */
	private static void adjustEnergy(int delta)
	{
		// sceneCounter is the shared energy, held between 0 and 200.
		GameData.sceneCounter += delta;
		if (GameData.sceneCounter > 200)
		{
			GameData.sceneCounter = 200;
		}
		else if (GameData.sceneCounter < 0)
		{
			GameData.sceneCounter = 0;
		}
	}

	/**
	 * Loads the full-screen skill animation data.
	 * 加载战斗动画资源
	 */
	public final void loadSkillData()
	{
		String fileData;
		// With noCache the cache is emptied before the new files are read.
		if (GameConfig.noCache)
		{
			ResourceCache.clear();
		}
		atkedData = null;
		rangeTable = null;
		effectAnim = null;
		// -1 so the first counted frame is tick 0.
		actionTimer = (byte) -1;
		// btsk10.txt gives the sprite sheet (av), the step table and the hit rows; phase 11 starts
		// even when the file is missing.
		if ((fileData = ResourceUtils.readTextResource("/skill/btsk10.txt")) != null)
		{
			if (effectAnim == null)
			{
				String animPath = ResourceUtils.getConfigValue(fileData, "av");
				effectAnim = new Sprite2();
				effectAnim.loadSheetWithPath(animPath, "pics", 0);
			}
			rangeTable = ResourceUtils.getShortTable(fileData, "step:",
					"end", "=");
			atkedData = ResourceUtils.getShortTable(fileData, "atked:",
					"end", "=");
		}
		// Shake and the skill counter run until drawSkillEffects reaches the last step.
		battlePhase = 11;
		animating = true;
		active2 = true;
	}

	/**
	 * Draws the full-screen skill animation and, at the marked frame, applies its damage to the living enemies.
	 * 战斗动画
	 */
	private void drawSkillEffects(Graphics g)
	{
		// The sprite plays centred on the screen; past the last row's tick the skill ends and its
		// tables are dropped.
		if (effectAnim != null)
		{
			if (rangeTable != null)
			{
				int screenY;
				int screenX;
				short[][] steps = rangeTable;
				screenX = GameView.instance.width / 2;
				screenY = GameView.instance.height / 2;
				int screenXWorld = GameView.instance.width / 2;
				int screenYWorld = GameView.instance.height / 2;
				boolean continuous = false;
				drawSpriteFromTable(g, effectAnim, steps, actionTimer, screenX, screenY, screenXWorld, screenYWorld, continuous);
				if (actionTimer >= rangeTable[rangeTable.length - 1][0])
				{
					actionTimer = (byte) -1;
					rangeTable = null;
					atkedData = null;
					animating = false;
					active2 = false;
					actionStarted = false;
					effectAnim = null;
					if (GameConfig.noCache)
					{
						ResourceCache.clear();
					}
				}
			}
		}

		// 所有受击帧的伤害比例之和
		int rateHeight = 0;

		// rateHeight is the sum of all hit shares, used as the divisor below.
		for (byte i = 0; (atkedData != null) && (i < atkedData.length); i++)
		{
			rateHeight += atkedData[i][1];
		}
		for (byte i = 0; (atkedData != null) && (i < atkedData.length); i++)
		{
			if (atkedData[i][0] == actionTimer)
			{
				for (byte j = 0; (enemies != null) && j < enemies.length; j++)
				{
					if (enemies[j].enemyData.bonusStats[0] > 0)
					{
						short hitRate = atkedData[i][1];
						int hpBonus = enemies[j].enemyData.bonusStats[1];
						// Each hit takes maxHP * share / total plus the remainder of that
						// division. Max 100 with shares 1 and 2 gives 33 + 1 = 34, then 66 + 2 =
						// 68, 102 in all, so the enemy falls.
						int damage = hpBonus * hitRate / rateHeight;
						if ((damage += hpBonus * hitRate % rateHeight) != 0)
						{
							enemies[j].enemyData.bonusStats[0] = clampAdd(
									enemies[j].enemyData.bonusStats[0], enemies[j].enemyData.bonusStats[1], -damage);
							enemies[j].spawned = true;
							addHitEffect(enemies[j]);
							short px = enemies[j].homeX;
							int yOffset = enemies[j].homeY - enemies[j].height;
							if (damage != 0)
							{
								this.damageNumbers = DamageNumber.append(this.damageNumbers, new DamageNumber(-damage, 1, 1, px, yOffset, false));
							}
						}
					}
				}
				// Only the first hit row matching the tick is applied.
				return;
			}
		}
	}

	/**
	 * Spawns a skill-hit effect on the target actor.
	 * 加载战斗碰击效果
	 */
	private static void addHitEffect(Actor actor)
	{
		Sprite2 spr2 = new Sprite2();
		// Every hit uses the same sheet, btsk01.av.
		String resourcePath = new StringBuffer().append("/battle/btsk").append("0").append("1.av").toString();
		spr2.loadSheetWithPath(resourcePath, "pics", 0);
		int px = actor.homeX;
		int py = actor.homeY - actor.height / 2;
		spr2.setPosition(px + Drawing.randomRange(-4, 4), py + Drawing.randomRange(-4, 4));
		// The sprite joins the actor's companions, which drawActorEffects plays.
		actor.companions = Drawing.appendSprite(actor.companions, spr2);
	}

	/**
	 * Updates and draws the spawned skill effect animation for a given actor.
	 * 绘制战斗精灵动画效果
	 */
	private static void drawActorEffects(Graphics g, Actor actor)
	{
		// Each hit sprite plays once, advancing every second frame; a finished slot becomes null
		// but the array stays until renderUnit or drawActorAnimation drops it outside the hit
		// phases.
		if (actor.companions != null)
		{
			short i = 0;
			while (i < actor.companions.length)
			{
				if (actor.companions[i] != null)
				{
					actor.companions[i].draw(g);
					if (actor.companions[i].getFrame() >= actor.companions[i].getFrameCount() - 1)
					{
						actor.companions[i] = null;
					}
					else
					{
						if (GameView.instance.frameCounter % 2 == 0)
						{
							actor.companions[i].nextFrame(false);
						}
					}
				}
				i += 1;
			}
		}
	}

	/**
	 * Advances the current action phase and starts the next action animation.
	 * 开始下一个战斗阶段
	 */
	public final void updateState()
	{
		// actionPhase is the chosen command: 1 attack, 2 skill, 5 item; anything else falls back
		// to a basic attack on the first living enemy.
		if (activeUnit.actionPhase == 1)
		{
			activeUnit.actionKind = 0;
			loadActionState();
		}
		else if (activeUnit.actionPhase == 2)
		{
			if (activeUnit.skill == null)
			{
				selectNextTarget();
			}
			else
			{
				// A skill that costs more magic than the ally has falls back to a basic attack.
				int requiredMagic = Skill.calcAltPower(activeUnit, (short) activeUnit.skill.skillId,
						activeUnit.skill.level, (byte) 1);
				if (activeUnit.baseStats[5] < requiredMagic)
				{
					selectNextTarget();
				}
				else
				{
					activeUnit.actionKind = 1;
					loadActionState();
				}
			}
		}
		else if (activeUnit.actionPhase == 5)
		{
			if (activeUnit.behavior != null)
			{
				// An item with no unreserved copy left falls back to attack; otherwise one copy is
				// reserved through charges.
				if (activeUnit.behavior.count - activeUnit.behavior.charges > 0)
				{
					activeUnit.behavior.charges += 1;
					activeUnit.actionKind = 2;
					loadActionState();
				}
				else
				{
					selectNextTarget();
				}
			}
			else
			{
				selectNextTarget();
			}
		}
		else
		{
			selectNextTarget();
		}
	}

	/**
	 * Moves to the next valid enemy target for a basic attack.
	 * 为基本攻击寻找下一个活着的敌人
	 */
	private void selectNextTarget()
	{
		activeUnit.targets = new byte[]
		{
			10
		};
		// This stops at index enemyCount-1 even when that enemy is dead. The wrap-around search in
		// loadActionState finishes the job.
		while (enemies[activeUnit.targets[0] - 10].enemyData.bonusStats[0] <= 0
				&& activeUnit.targets[0] - 10 < enemyCount - 1)
		{
			activeUnit.targets[0] += 1;
		}
		activeUnit.actionKind = 0;
		loadActionState();
	}

	/**
	 * Repeats the same image horizontally across a horizontal bar.
	 * 重复贴战斗左上角背景
	 * @param g
	 * @param barX  要填充的横条的x坐标
	 * @param barY  未使用，横条总是画在y=0处
	 * @param barWidth 要填充的横条的宽度
	 * @param image 要填充的图片
	 */
	public static void drawTiledRow(Graphics g, int barX, int barY, int barWidth, Image image)
	{
		if (image == null)
		{
			return;
		}
		int imgWidth = image.getWidth();
		int count = barWidth / imgWidth;
		// Cells round up, so the last tile may run past barWidth.
		if (barWidth % image.getWidth() != 0)
		{
			count += 1;
		}
		for (short s_i = 0; s_i < count; s_i++)
		{
			int drawX = barX + image.getWidth() * s_i;
			// Even tiles are drawn directly and odd ones through Drawing.drawImageRegion.
			if (s_i % 2 == 0)
			{
				g.drawImage(image, drawX, 0, 20);
			}
			else
			{
				Drawing.drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), drawX, 0, 20);
			}
		}
	}

	/**
	 * Loads the selected action animation and builds the action timeline.
	 * 为当前人物加载动作
	 */
	public final void loadActionState()
	{
		// Gauges bank their progress before the action starts.
		resetActionTimers();
		String fileName;
		Actor actor = activeUnit;
		if (GameConfig.noCache)
		{
			ResourceCache.clear();
		}
		// Every table and counter of the previous action is cleared.
		cycleLength = (byte) 0;
		moveIndex = (byte) 0;
		effectIndex = (byte) 0;
		levelUpTicks = (short) -1;
		frameTick = (short) -1;
		effectFrames = null;
		atkedSteps = null;
		actionFlags = null;
		dirTable = null;
		effectTriggers = null;
		counterAnims = null;
		counterSteps = null;
		counterAtked = null;
		colTable = null;
		extraFlags = null;
		counterStops = null;
		dirty = false;
		bgAnim = null;

		// /data/role<roleId>act.txt holds a skillSet table mapping each action id to its step
		// name; -1 is the basic attack, -2 an item, and a skill uses its own id.
		fileName = new StringBuffer().append("/data/role").append(actor.roleId).append("act.txt").toString();
		String actionData = ResourceUtils.readTextResource(fileName);
		if (actor.actionKind == 0 || actor.actionKind == 1 || actor.actionKind == 2)
		{
			short[][] skillSets = ResourceUtils.getShortTable(actionData, "skillSet:", "end", "=");
			short skillId = -1;
			if (actor.actionKind == 1)
			{
				skillId = (short) actor.skill.skillId;
			}
			else
			{
				if (actor.actionKind == 2)
				{
					skillId = -2;
				}
			}
			byte m;
			short row;
			// Only one step is built, from column 1 of the matching row; without a row the action
			// has no pose part.
			if ((row = findRowIndex(skillSets, skillId)) >= 0)
			{
				effectFrames = new short[1][][];
				atkedSteps = new short[1][][];
				effectTriggers = new byte[1];
				actionFlags = new byte[1];
				m = 0;
				while (m < effectFrames.length)
				{
					effectFrames[m] = ResourceUtils.getShortTable(actionData, new StringBuffer().append("step")
							.append(skillSets[row][m + 1]).append(":").toString(), "end", "=");
					atkedSteps[m] = ResourceUtils.getShortTable(actionData, new StringBuffer().append("atked")
							.append(skillSets[row][m + 1]).append(":").toString(), "end", "=");
					effectTriggers[m] = ResourceUtils.getConfigByte(actionData,
							new StringBuffer().append("stop").append(skillSets[row][m + 1]).toString());
					m++;
				}
			}
			// Skills, and the basic attack of roleId 3, also get an effect sprite from their own
			// file.
			if (actor.actionKind == 1 || (actor.actionKind == 0 && actor.roleId == 3))
			{
				String sActiveName = null;
				if (actor.actionKind == 0 && actor.roleId == 3)
				{
					sActiveName = ResourceUtils.readTextResource(new StringBuffer().append("/brole/").append("btznsat")
							.append(".txt").toString());
				}
				else if (actor.actionKind == 1)
				{
					short index;
					if ((index = Skill.indexOf(skillId)) >= 0 && !Skill.icons[index].equals("0"))
					{
						sActiveName = ResourceUtils.readTextResource(new StringBuffer().append("/skill/")
								.append(Skill.icons[index]).append(".txt").toString());
					}
				}
				if (sActiveName != null)
				{
					if (counterAnims == null)
					{
						String getSplitStri = ResourceUtils.getConfigValue(sActiveName, "av");
						counterAnims = new Sprite2[1];
						counterAnims[0] = new Sprite2();
						counterAnims[0].loadSheetWithPath(getSplitStri, "pics", 0);
					}
					counterSteps = new short[1][][];
					counterAtked = new short[1][][];
					counterStops = new byte[1];
					colTable = new byte[1];
					int frameTotal = 0;
					byte i = 0;
					while (i < counterSteps.length)
					{
						counterSteps[i] = ResourceUtils.getShortTable(sActiveName, "step:", "end", "=");
						counterAtked[i] = ResourceUtils.getShortTable(sActiveName, "atked:", "end", "=");
						counterStops[i] = ResourceUtils.getConfigByte(sActiveName, "stop");
						// frameTotal counts the rows of the effect's step table.
						frameTotal += counterSteps[i].length;
						i += 1;
					}
					boolean isAreaSkill = false;
					// Skills whose second info flag is 0 are left out of the pose repetition.
					byte[] skillFlags = Skill.getSkillInfo(skillId);
					if (skillFlags != null && skillFlags.length >= 2 && skillFlags[1] == 0)
					{
						isAreaSkill = true;
					}
					// 人物动作帧数少于技能特效帧数时，循环重复人物动作以对齐
					if (!isAreaSkill && effectFrames != null && effectFrames[0] != null
							&& effectFrames[0].length < frameTotal)
					{
						// A pose shorter than the effect is repeated whole: 4 pose rows against 10
						// effect rows gives 3 loops and 12 rows.
						cycleLength = (byte) effectFrames[0].length;
						int loopCount = frameTotal / effectFrames[0].length
								+ (frameTotal % effectFrames[0].length != 0 ? 1 : 0);
						short[][] arrangeData = new short[loopCount * effectFrames[0].length][];
						short k = 0;
						while (k < arrangeData.length)
						{
							arrangeData[k] = effectFrames[0][k % effectFrames[0].length];
							k++;
						}
						effectFrames[0] = arrangeData;
					}
				}
			}
		}
		if (actor.actionKind == 0)
		{
			// targets[0] holds the enemy index plus 10, and it wraps back to 10 past
			// enemyCount-1. At least one enemy must be alive, or this loop never ends.
			while (enemies[actor.targets[0] - 10].enemyData.bonusStats[0] <= 0)
			{
				actor.targets[0] += 1;
				if (actor.targets[0] - 10 > enemyCount - 1)
				{
					actor.targets[0] = 10;
				}
			}
		}
		else if (actor.actionKind == 1)
		{
			// The skill's magic cost is paid here, when the action starts.
			int consumeMagic = Skill.calcAltPower(actor, (short) actor.skill.skillId,
					actor.skill.level, (byte) 1);
			// The magic cost is subtracted, bounded by getMaxMp().
			actor.baseStats[5] = clampAdd(actor.baseStats[5],
					actor.getMaxMp(), -consumeMagic);
			// Mode 1 moves a dead single target on to the next living one, enemy or ally by effect
			// kind; other modes take every living target on that side.
			if (actor.skill.mode == 1)
			{
				if (Skill.getEffectArgs(actor.skill.skillId)[0] == 1)
				{
					while (enemies[actor.skill.targets[0] - 10].enemyData.bonusStats[0] <= 0)
					{
						actor.skill.targets[0] += 1;
						if (actor.skill.targets[0] - 10 > enemyCount - 1)
						{
							actor.skill.targets[0] = 10;
						}
					}
				}
				else
				{
					while (allies[actor.skill.targets[0]].baseStats[3] <= 0)
					{
						actor.skill.targets[0] += 1;
						if (actor.skill.targets[0] > allies.length - 1)
						{
							actor.skill.targets[0] = (byte) 0;
						}
					}
				}
			}
			else
			{
				if (Skill.getEffectArgs(actor.skill.skillId)[0] == 1)
				{
					actor.skill.targets = getActiveEnemyIds();
				}
				else
				{
					actor.skill.targets = getReadyHeroIds();
				}
			}
			// targets becomes the same array as skill.kind, so later changes to one show in the
			// other.
			actor.targets = actor.skill.targets;
			// A skill adds 6 energy.
			adjustEnergy(6);
		}
		else if (actor.actionKind == 2)
		{
			// Single-target items of kind 1 that do not revive move past dead allies; the revive
			// kind may target a fallen ally.
			if (ConsumableCatalog.getTargetScope(actor.behavior.itemId) == 1
					&& ConsumableCatalog.getKind(actor.behavior.itemId) == 1
					&& ConsumableCatalog.getRanges(actor.behavior.itemId)[0] != 4)
			{
				while (allies[actor.targets[0]].baseStats[3] <= 0)
				{
					actor.targets[0] += 1;
					if (actor.targets[0] > allies.length - 1)
					{
						actor.targets[0] = (byte) 0;
					}
				}
			}
			// One copy leaves the bag and its reservation is released, never below 0.
			ConsumableCatalog.removeItem(actor.behavior, 1);
			if (actor.behavior != null)
			{
				actor.behavior.charges -= 1;
				if (actor.behavior.charges < 0)
				{
					actor.behavior.charges = 0;
				}
			}
		}
		// Phase 3 plays the action through renderUnit from the next frame.
		battlePhase = 3;
		actionStarted = true;
	}
}
