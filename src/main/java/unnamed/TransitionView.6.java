package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TransitionView
{

private LoadingScreen battleHost;
byte state;
Palette animator;
private Image background;
/**
 * Mirrored copy of the background, drawn on the right half of wide screens
 */
private Image cursorImage;
/**
 * When set, these take priority over effectFrames2.
 */
private Sprite2[] effectAnims;
private Image[] effectFrames2;
private Image battleBackground;
Actor[] enemies;
private boolean active=false;
/**
 * This is either 0 or 3.
 */
private byte bobOffset;
private Actor currentActor;
byte actionType;
boolean autoBattle;
Actor[] allies;
Actor activeUnit;
private Actor activeUnit2;
short[] turnOrder;
private DustEffect[] deathEffects;
boolean ready;
private boolean paused;
private Image actionWheel;
private Image backgroundImage;
private Image borderImage;
private Image menuIconB;
private Image battleIconA;
private Image attackImage;
private boolean actionStarted;
private String bannerText;
private Image arrowSheet;
private String[][] labels;
private Sprite2[][] animations;
private Image shadowImage;
private Image extraImage;
private Sprite2 currentAnim;
/**
 * The values used here are 1, 2, 3, 4, 5, 6, 10, 11 and 12. Phases 3, 4, 11 and 12 return to 1
 * once their effects finish.
 */
static byte battlePhase;
static byte battleType;
/**
 * Set once the level-cap prompt has been checked in the victory phase
 */
private boolean enemyTurn;
/**
 * Set once the revive prompt has been checked in the defeat phase
 */
private boolean playersAlive;
private Image cmdImage;
private Image cmdHighlight;
private boolean active2;
/**
 * This is either 0 or 4.
 */
private byte shakeY;
static byte actionDirection;
static boolean firstRun = true;
private short[][][] atkedSteps;
private short frameTick;
private short[][][] counterSteps;
/**
 * When set, the screen is dimmed and only the acting unit and the current actor are drawn above it
 */
private boolean dirty;
private byte chargeTriggered;
static int battleTick;
private Image bannerImage;
boolean extraRewards;
private byte actionTimer;
private boolean animating;

	/**
	 * Main rendering method for the battle screen
	 * Handles all battle phases and UI elements
	 * @param graphics Graphics object to draw on
	 */
    private void drawBattle(Graphics graphics)
    {
            // Any exception ends the frame early. Its stack trace is printed and it is not
            // rethrown.
            try {
            if (this.state == 0)
            {
                if (this.battleHost != null)
                {
                    this.battleHost.draw(graphics);
                }
            } else {
                // While inactive, nothing at all is drawn.
                if(!active) {
                    return;
                }
                // bobOffset flips between 0 and 3 on every even frame count, so each value lasts
                // two frames.
                if(GameView.instance.frameCounter % 2 == 0) {
                    if(bobOffset==0) {
                        bobOffset=3;
                    } else {
                        bobOffset=0;
                    }
                }
                // While active2 is set, every fourth frame is drawn 4 px lower. This gives the
                // shake effect.
                if(active2) {
                    if(GameView.instance.frameCounter % 4 == 0) {
                        shakeY=4;
                    } else {
                        shakeY=0;
                    }
                } else {
                    shakeY=0;
                }
                // Everything up to the matching translate back is shifted by the shake.
                graphics.translate(0, shakeY);

                if(background!=null)
                {
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if(GameView.instance.width > 240)
                    {
                        // With cutImg > 0, the mirrored image is created once and reused.
                        // Otherwise drawRegion mirrors the background again every frame.
                        if(GameConfig.cutImg>0){
                            if(cursorImage==null) {
                                cursorImage = Image.createImage(background, 0, 0, background.getWidth(), background.getHeight(), Sprite.TRANS_MIRROR);
                            }
                            if(cursorImage!=null){
                                graphics.drawImage(cursorImage,background.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
                            }
                        } else {
                            // The mirror is placed directly to the right of the original
                            // background.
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

                // effectAnims take priority, and effectFrames2 are drawn only when effectAnims is
                // null. Animations advance every other frame.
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
                            // Image i is placed at npcPositions[i], so npcPositions needs at least
                            // as many rows as effectFrames2. 0x14 is TOP | LEFT.
                            graphics.drawImage(effectFrames2[i] , GameView.instance.gameScreen.npcPositions [i][0] , GameView.instance.gameScreen.npcPositions [i][1], 0x14);
                        }
                    }
                }
                // 1. 角色按脚底 Y 排序（希尔排序，空位排在最后）
                Actor[] allSprites = new Actor[this.allies.length+ this.enemies.length];
                // The sort reorders this combined copy only. Allies take the first slots and
                // enemies follow, and the allies and enemies arrays keep their own order.
                System.arraycopy(this.allies, 0, allSprites, 0, this.allies.length);
                System.arraycopy(this.enemies, 0, allSprites, this.allies.length, this.enemies.length);
                Actor[] array=allSprites;
                if (array != null)
                {
                    // The gaps halve down to 1 and the last pass is a plain insertion sort. With 4
                    // allies and 6 enemies the gaps are 5, 2 and 1.
                    int mw=array.length/2;
                    while (mw != 0)
                    {
                        for (int m = mw; m < array.length; m++)
                        {
                            Actor v = null;
                            // An empty slot gets key 32767, so empty slots sink to the end of the
                            // order. This holds only while a real homeY + queueIndex stays below
                            // 32767.
                            int foot1=32767;
                            if (array[m] != null)
                            {
                                v = array[m];
                                foot1 = v.homeY+v.queueIndex;
                            }
                            int i = m - mw;
                            int foot2;
                            if(array[i] == null)
                            {
                                foot2=32767;
                            } else {
                                foot2 = array[i].homeY+array[i].queueIndex;
                            }
                            // Strict "<" means an element never moves past one with an equal key
                            // within a pass. Empty slots carry 32767, so every real actor moves
                            // ahead of them.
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
                                    foot2 = array[i].homeY+array[i].queueIndex;
                                }
                            }
                            // When the moved slot was empty, v is null and the null is written
                            // into the gap.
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

                    if (dirty)
                    {
                        // 延迟绘制：activeUnit / currentActor 留到遮罩之后再画
                        if ((this.activeUnit != null && this.activeUnit == actor)
                        || (currentActor != null && currentActor == actor))
                        {
                                continue;
                        }
                    }

                    // Heroes and other actors use different body renderers. actor.draw and the
                    // effects are always drawn on top, in that order.
                    if (GameData.isHero(actor))
                    {
                        this.renderUnit(graphics, actor);
                    } else {
                        this.drawActorAnimation(graphics, actor);
                    }
                    actor.draw(graphics);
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
                    // The mask is drawn after every other actor so they appear dimmed. Actors
                    // skipped in the first loop appear only in the loop below, above the mask.
                    this.drawBlackBackground(graphics, 0, 0, GameView.instance.width, GameView.instance.height);
                }

                // 3. 在遮罩之上绘制 activeUnit / currentActor
                for (byte i = 0; dirty && i < allSprites.length; i++)
                {
                    Actor actor = allSprites[i];
                    if (actor == null)
                        continue;

                    // With both references null every actor passes this test and is drawn again
                    // above the mask. With both set, only an actor equal to both passes.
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
                    actor.draw(graphics);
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
                    // The bar spans x = 15 to width - 15 at y = 17. On a 240 wide screen barWidth
                    // is 210.
                    int barWidth = GameView.instance.width - 30;
                    graphics.setClip(15, 17, barWidth, cmdImage.getHeight());
                    // cmdImage is a strip of three frames: left cap, middle and right cap. Middles
                    // are tiled from x = 25 under the clip. With barWidth 210 and 10 px frames, i
                    // runs 0..21 and the last tiles are clipped at x = 225.
                    for(byte i=0;i<=barWidth/(cmdImage.getWidth()/3);i++)
                    {
                        ResourceUtils.drawImageTile(graphics, cmdImage, cmdImage.getWidth()/3, cmdImage.getHeight(),
                        1, 15+(i+1)*cmdImage.getWidth()/3, 17, Graphics.TOP | Graphics.LEFT);
                    }
                    // This restores the full-screen clip before the end caps are drawn. Everything
                    // drawn later relies on the full clip.
                    graphics.setClip(0, 0, GameView.instance.width, GameView.instance.height);
                    ResourceUtils.drawImageTile(graphics, cmdImage, cmdImage.getWidth()/3, cmdImage.getHeight(),
                    0, 15, 17, Graphics.TOP | Graphics.LEFT);
                    ResourceUtils.drawImageTile(graphics, cmdImage, cmdImage.getWidth()/3, cmdImage.getHeight(),
                    2, barWidth+15, 17, Graphics.TOP | Graphics.RIGHT);
                    graphics.drawImage(cmdHighlight, barWidth+15, 17+cmdImage.getHeight()/2-3, Graphics.HCENTER | Graphics.VCENTER);
                    // Ally icons hang below the bar from barY. Enemy icons sit above it, at barY
                    // minus the icon height minus 2.
                    int barY = 17+cmdImage.getHeight()-2;
                    for(byte i=0;i<this.allies.length+this.enemies.length;i++)
                    {
                        if(i<this.allies.length)
                        {
                            Actor a = this.allies[i];
                            if(a!=null && a.baseAttackStats!=null && a.baseAttackStats[3]>0)
                            {
                                byte bob=0;
                                // Target lists hold ally indexes below 10 and enemy indexes plus
                                // 10. A listed ally's icon bobs with bobOffset during target
                                // selection, so the encoding needs fewer than 10 allies.
                                if((battleType==4 || battleType==2) && this.activeUnit!=null && this.activeUnit.animFrames!=null
                                        && ResourceUtils.contains(this.activeUnit.animFrames, i))
                                {
                                    bob=bobOffset;
                                }
                                if(a.turnMax!=0)
                                {
                                    // The icon x runs from 15 at progress 0 to 15 + barWidth at
                                    // full turn. Progress 50 of 100 on a 210 bar gives x = 120.
                                    // turnMax 0 is skipped to avoid dividing by zero.
                                    graphics.drawImage(a.turnIcon, 15+a.turnProgress*barWidth/a.turnMax, barY+bob, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                        } else {
                            Actor a = this.enemies[i-this.allies.length];
                            if(a!=null && a.obstacles!=null && a.obstacles.statBonus!=null && a.obstacles.statBonus[0]>0)
                            {
                                byte bob=0;
                                if(battleType==2 && this.activeUnit!=null && this.activeUnit.animFrames!=null
                                        && ResourceUtils.contains(this.activeUnit.animFrames, i-this.allies.length+10))
                                {
                                    bob=bobOffset;
                                }
                                if(a.turnMax!=0)
                                {
                                    graphics.drawImage(a.turnIcon, 15+a.turnProgress*barWidth/a.turnMax,
                                    barY-a.turnIcon.getHeight()-2+bob, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                        }
                    }
                }

                if(battlePhase == 1)
                {
                    bannerText=null;
                    // The banner text is cleared in phase 1, so no stale target text remains.
                    drawBattlePanel(graphics);
                } else if(battlePhase == 2) {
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

                                // The marker is placed above the unit's head and follows the same
                                // bob as the turn icons.
                                this.drawOverlay(graphics, this.activeUnit.homeX,
                                this.activeUnit.homeY - this.activeUnit.spawnY
                                - bobOffset);

                                // backgroundImage is a grid of 5 columns and 2 rows. The first row
                                // holds the plain options and the second row, reached by adding 5,
                                // holds the highlighted ones.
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

                                // Directions map to wheel options: 1 centre, 5 left, 4 top, 6
                                // right and 3 down. Any other value highlights nothing and leaves
                                // the cursor at the centre.
                                if(actionDirection == 1)
                                {
                                    centerOffset = 5;
                                }
                                else if(actionDirection == 5)
                                {
                                    leftOffset = 5;
                                    // The cursor goes to the centre of the selected tile. On a 240
                                    // wide screen with 40 px tiles, the left tile centre is 120 -
                                    // 20 - 5 - 20 = 75.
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

                                // The cursor icon is drawn 3 px left of the selected tile's
                                // centre.
                                graphics.drawImage(this.battleIconA, currentImageX-3, currentImageY, Graphics.HCENTER | Graphics.VCENTER);
                                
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
                                int oy=50;
                                int ow=GameView.instance.width-30-15;
                                int oi=220;
                                // Panel top and height use defaults, with fixed values for 320x240
                                // and 360x360 screens.
                                if(GameView.instance.width == 320 && GameView.instance.height == 240)
                                {
                                    oy = 32;
                                    oi = 163;
                                } else if(GameView.instance.width == 360 && GameView.instance.height == 360)
                                {
                                    oi = 245;
                                }
                                PanelPainter.drawPanel(graphics, 30, oy, ow, oi, 2, 1);
                                int arrowY=oy+12;
                                if(battleType == 1)
                                {
                                    //左右箭头
                                    ResourceUtils.drawImageTile(graphics, this.arrowSheet, this.arrowSheet.getWidth(),
                                                    this.arrowSheet.getHeight()/2, 0, 15+60, arrowY, Graphics.TOP | Graphics.LEFT);
                                    ResourceUtils.drawImageTile(graphics, this.arrowSheet, this.arrowSheet.getWidth(),
                                                    this.arrowSheet.getHeight()/2, 1,
                                                    GameView.instance.width-69, arrowY, Graphics.TOP | Graphics.LEFT);
                                }
                                // The list starts below the arrow row. battleType 3 draws no
                                // arrows, so its list starts just under arrowY instead.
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
                                // Item size and bounds are set every frame before painting, so
                                // layout changes take effect immediately.
                                animator.setItemSize(tw, ResourceUtils.fontHeight);
                                animator.setBounds(40, selectStart, tw, th);
                                animator.paint(graphics);
                                // On the listed model codes the two soft-key images swap sides,
                                // and no touch bounds are set.
                                if (!GameConfig.model.equals("E2") && !GameConfig.model.equals("E398")
                                        && !GameConfig.model.equals("L7") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("V8") && !GameConfig.model.equals("V600"))
                                {
                                    graphics.drawImage(this.borderImage, 37,
                                                    oy+oi-7, Graphics.BOTTOM | Graphics.LEFT);
                                    graphics.drawImage(this.menuIconB, ow+30-7,
                                    oy+oi-7, Graphics.BOTTOM | Graphics.RIGHT);
                                    if (GameConfig.touchScreen)
                                    {
                                        // Touch bounds are {x, y, w, h}. y is moved up by the
                                        // image height because the image is anchored at its
                                        // bottom.
                                        Drawing.softLeftBounds = new int[]{37, oy+oi-7 - this.borderImage.getHeight(), this.borderImage.getWidth(), this.borderImage.getHeight()};
                                        Drawing.softRightBounds = new int[]{ow+30-7 - this.menuIconB.getWidth(), oy+oi-7 - this.menuIconB.getHeight(), this.menuIconB.getWidth(), this.menuIconB.getHeight()};
                                    }
                                } else {
                                    graphics.drawImage(this.menuIconB, 37,
                                    oy+oi-7, Graphics.BOTTOM | Graphics.LEFT);
                                    graphics.drawImage(this.borderImage, ow+30-7,
                                                    oy+oi-7, Graphics.BOTTOM | Graphics.RIGHT);
                                }

                                // The description area fills the space between the list bottom and
                                // the soft-key images.
                                int oo=selectStart+th+5;
                                int descH=oy+oi-oo-this.menuIconB.getHeight()-7;
                                // Description lookups run only when the list has items.
                                if (this.animator.getItemCount() > 0)
                                {
                                    String sbtextString="";
                                    if(battleType==1){
                                        Skill selectedSkill;
                                        // Without a selected skill, the text describes a plain
                                        // attack with the unit's final attack value.
                                        if((selectedSkill=this.animator.getSelectedEquip())!=null){
                                            sbtextString=selectedSkill.describeFor(this.activeUnit, false);
                                        } else{
                                            sbtextString="普通攻击，"+Actor.statNames[2]+this.activeUnit.getFinalAttack();
                                        }
                                    } else {
                                        short pos;
                                        // A consumable missing from ConsumableCatalog leaves the
                                        // description empty.
                                        if (battleType==3 && (pos=ConsumableCatalog.indexOf(this.animator.getSelectedConsumable().itemId))>=0){
                                            sbtextString=ConsumableCatalog.descriptions[pos];
                                        }
                                    }
                                    // During a tutorial, the tutorial name replaces the item
                                    // description.
                                    if(GameView.instance.gameScreen.eventRunner.teaching){
                                            sbtextString=GameView.instance.gameScreen.eventRunner.teachName;
                                    }

                                    // 绘制描述文本
                                    Drawing.drawText(graphics, sbtextString, 40, oo, tw, descH, 8, 1, 0xB9C6D6);
                                }

                            }else if(battleType == 2 || battleType == 4){
                                this.drawBattlePanel(graphics);
                                byte i=0;
                                // Every entry in the target list gets a marker 5 px above that
                                // unit's head.
                                while (this.activeUnit.animFrames != null && i < this.activeUnit.animFrames.length)
                                {
                                    short x;
                                    int y;
                                    if (this.activeUnit.animFrames[i] >=10) {
                                        x  = this.enemies [this.activeUnit.animFrames [i]-10].homeX;
                                        y = this.enemies [this.activeUnit.animFrames [i]-10].homeY - this.enemies [this.activeUnit.animFrames [i] - 10].spawnY - bobOffset - 5;
                                    } else {
                                        x = this.allies [this.activeUnit.animFrames [i]].homeX;
                                        y = this.allies [this.activeUnit.animFrames [i]].homeY - this.allies [this.activeUnit.animFrames [i]].spawnY - bobOffset - 5;
                                    }
                                    this.drawOverlay(graphics, x, y);

                                    i = (byte)(i +1);
                                }
                                if (this.activeUnit.animFrames.length ==1) {
                                    if (this.activeUnit.animFrames [0] >= 10) {
                                        Skill s;
                                        if((s=animator.getSelectedEquip())!=null){
                                            // r is 1 when the skill's element has the advantage
                                            // and -1 when it is at a disadvantage. Any other value
                                            // adds no tag.
                                            byte r=getElementAdvantage(Skill.getElement(s.elementId), enemies [activeUnit .animFrames [0]-10].obstacles.speed[0]);
                                            if(r==1){
                                                sbtext.append("（克）");
                                            } else if(r==-1){
                                                sbtext.append("（被克）");
                                            }
                                        }
                                        sbtext.append(this.enemies [this.activeUnit.animFrames [0]-10].name);
                                        // The level and HP of the target are shown only when
                                        // Artifact.canIdentify() allows it.
                                        if(Artifact.canIdentify()){
                                            sbtext.append("[LV:").append(this.enemies [this.activeUnit.animFrames [0]-10].obstacles.statBonus[9]).append("][HP:").append(this.enemies [this.activeUnit.animFrames [0]-10].obstacles.statBonus[0]).append("]");
                                        }
                                    } else {
                                        // For a single ally target, activeUnit2 follows that ally.
                                        // Other target cases leave it unchanged.
                                        activeUnit2=allies[this.activeUnit.animFrames[0]];
                                    }
                                } else if (this.activeUnit.animFrames [0] >= 10) {
                                    sbtext.append("敌方全体");
                                } else {
                                    sbtext.append("我方全体");
                                }
                            }

                            // battleTypes 1 and 3 append nothing, so bannerText becomes an empty
                            // string for them.
                            this.bannerText=sbtext.toString();
                            break;
                        default:
                            break;
                    }

                }
                else if (battlePhase == 5)
                {
                    // The level-cap check runs on the first frame of phase 5 only. That frame
                    // draws no result screen, and enemyTurn keeps the check from repeating. With
                    // GameScreen.disableEntry set, the check is skipped and the result screen is
                    // drawn at once.
                    if(enemyTurn==false&&!GameScreen.disableEntry)
                    {
                            enemyTurn=true;
                            StringBuffer sb=new StringBuffer();
                            boolean add=false;
                            if(!GameView.instance.gameScreen.eventRunner.plotBattle)
                            for(byte i=0;i<allies.length;i++){
                                    // Allies whose baseAttackStats[0] has reached
                                    // ShopScreen.pageSize are listed, unless feature 18 is
                                    // unlocked. Plot battles skip the check entirely.
                                    if(allies [i]!=null&&allies [i].baseAttackStats[0]>=ShopScreen.pageSize&&!ShopScreen.feature18Unlocked){
                                            sb.append(allies [i].name).append(" ");
                                            add=true;
                                    }
                            }
                            if(add){
                                    // Auto battle is turned off so the prompt waits for player
                                    // input.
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
                    // when ShopScreen.equip1 is set. Battles that must be won never show it, and
                    // the dialog starts drawing on the next frame.
                    if(playersAlive==false&&ShopScreen.equip1!=null)
                    {
                            playersAlive=true;
                            if(!GameView.instance.gameScreen.eventRunner.battleMustWin){
                                autoBattle=false;
                                GameView.instance.gameScreen.openInfoPanel(ShopScreen.itemTable[0][0], "是否立即复活全体战斗人物？", 2, 500, (byte)2, (byte)1);

                            }
                    } else {
                            this.drawContinueDialog(graphics);
                    }

                }else if (battlePhase == 10) {
                    // These resources load once, while bannerImage is still null. An existing
                    // animation is rewound to frame 0 instead of being reloaded.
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

                            // The same animation is drawn at both horizontal edges of the shadow
                            // image, centred on the screen.
                            currentAnim.paintAt(graphics, baseX1, baseY);
                            currentAnim.paintAt(graphics, baseX2, baseY);

                            // Playback stops on the last frame of the current sequence, so the
                            // animation plays through only once.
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
                        // The footer panel is 35 px tall, drawn 60 px above the bottom, or 45 px
                        // on 320x240.
                        int footerY = GameView.instance.height - 60;
                        if (GameView.instance.width == 320 && GameView.instance.height == 240) {
                            footerY = GameView.instance.height - 45;
                        }
                        // On a 240x320 screen with a 40 px banner, the panel runs from y = 80 to
                        // 255. That gives panelH 175 and panelW 190.
                        int panelH = footerY - panelY - 5;
                        animator.setItemSize(panelW, 37);
                        animator.setBounds(panelX, panelY, panelW, panelH);
                        animator.paint(graphics);
                        PanelPainter.drawPanel(graphics, 0, footerY, GameView.instance.width, 35, 4, 0);

                        rewardText = "超幸运，神马都有！上下选择，确定键选中1个神秘宝箱吧！";

                        if (extraRewards) {
                            rewardText = "之后战斗奖励更加丰厚，好运将属于大侠您！确定键继续。";
                        }

                        int textY = footerY+(35- ResourceUtils.fontHeight)/2;
                        int textW2 = GameView.instance.width-16;

                        // Text wider than the footer is wrapped. Shorter text is centred on one
                        // line.
                        if (ResourceUtils.defaultFont.stringWidth(rewardText) > textW2) {
                            Drawing.drawText(graphics, rewardText, 8, textY, textW2, ResourceUtils.fontHeight, 8, 1, 0xB9C6D6);
                        } else {
                            graphics.setColor(0xB9C6D6);
                            graphics.drawString(rewardText, 8+textW2/2, textY, Graphics.TOP | Graphics.HCENTER);
                        }

                } else if(battlePhase==11){
                    this.drawSkillEffects(graphics);
                }

            String msg = null;
            int oy = GameView.instance.height - 40;
            // All three updates run every frame. Death effects start only after animations and
            // damage numbers finish, no action is starting or animating, and the screen is not
            // dimmed. Once all are done, control returns to phase 1.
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
                // In phase 12, death effects wait until the status numbers have finished. Then the
                // battle returns to phase 1.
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

                // In phases 3 and 4 during auto battle, this hint replaces any other message. On
                // touch screens the full-width strip at oy becomes the tap area that stops it.
                if((battlePhase==3||battlePhase==4)&&autoBattle){
                    if(GameConfig.touchScreen){
                        msg="点击此处停止自动战斗";
                        Drawing.optionBounds=new int[]{0, oy, GameView.instance.width, ResourceUtils.fontHeight};
                    } else {
                        msg="按9键停止自动战斗";
                    }
                }
                // The message panel is 35 px tall and sits 40 px above the bottom of the screen.
                if(msg!=null&&!msg.equals("")){
                        PanelPainter.drawPanel(graphics, 0, oy, GameView.instance.width, 35, 4, 0);

                        int textY = oy + (35 - ResourceUtils.fontHeight)/2;
                        int maxW = GameView.instance.width - 3 - 3;

                        if (ResourceUtils.defaultFont.stringWidth(msg) > maxW) {
                            Drawing.drawText(graphics, msg, 3, textY, maxW, ResourceUtils.fontHeight, 8, 1, 0xB9C6D6);
                        } else {
                            graphics.setColor(0xB9C6D6);
                            graphics.drawString(msg, 3 + maxW / 2, textY, Graphics.TOP | Graphics.HCENTER);
                        }
                }

                // This undoes the shake translation. The touch buttons below are drawn without
                // shake.
                graphics.translate(0, -shakeY);
            }

                // This also runs in state 0. In phase 2 it draws touch soft keys for every
                // battleType except 1 and 3, which place their own buttons.
                if (GameConfig.touchScreen && battlePhase == 2 && battleType != 1 && battleType != 3)
                {

                    if (!GameConfig.model.equals("E2") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("V8") && !GameConfig.model.equals("V600"))
                    {
                        // attackImage has two halves: frame 0 goes bottom-left and frame 1
                        // bottom-right. On the listed model codes they swap, and no touch bounds
                        // are set.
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

}
