package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TransitionView {
    static int battleTick;

    static byte battleType;
    static byte battlePhase;

    byte state;

    private short flashTick;
    boolean autoBattle;
    boolean ready;

    Actor[] allies;
    Actor[] enemies;
    Actor activeUnit;

    private String bannerText;

    private BattleContext context;
    private Actor currentActor;
    private Actor activeUnit2;
    private AnimPlayer[] effectAnims;
    short[] turnOrder;
    private DustEffect[] deathEffects;

    byte cursorX;

    // Image fields
    private Image background;
    private Image backgroundImage;
    private Image actionWheel;
    private Image menuIconB;
    private Image skillImage;
    private Image attackImage;
    private Image overlayImage;
    private Image barImage;
    private Image barFill;

    private short[][][] counterTable;
    private byte[] stopToState;
    private boolean dirty;
    
          
    private void drawBattlePanel(Graphics g) {
    	// Nothing in the panel is drawn while the game screen is active and its path finder exists
    	// but is not ready yet.
    	if(GameView.instance.gameScreen.active&&GameView.instance.gameScreen.pathFinder!= null&&!GameView.instance.gameScreen.pathFinder.ready){
    		return;
    	}
        // The panel needs both the displayed unit and activeUnit, so a missing one skips the whole
        // frame.
        if(activeUnit2 == null){
            return;
        }
        if(activeUnit == null){
            return;
        }
        String displayText = bannerText;
        // An active banner replaces the panel text outside phase 1
        if(GameView.instance.gameScreen.banner.showBanner&&battlePhase != 1) {
            displayText = GameView.instance.gameScreen.banner.text;
        }
        int dx = 40;
        if(GameView.instance.width == 320 && GameView.instance.height == 240) {
            dx = 50;
        }
        else if(GameView.instance.width == 360 && GameView.instance.height == 360) {
            dx = 50+10;
        }
        g.drawImage(actionWheel, dx, GameView.instance.height - 20, 6);
        if(displayText == null) {
            // With no other text, auto battle shows how to stop it: a tap hint on touch screens,
            // otherwise the 9 key.
            if(autoBattle){
		        if(GameConfig.touchScreen) {
		            displayText = "点击此处停止自动战斗";
		        }
		        else {
		        	displayText = "按9键停止自动战斗";
		        }
	        }
        }
        // An empty string counts as no text, so no text row is drawn.
        if(displayText != null && !displayText.equals("")){
            int panelY = GameView.instance.height - 44 - 35;
            GameMenuPanel.drawPanelRow(g, 0, panelY, GameView.instance.width, 35, 4, 0);
            int textY = panelY + (35 - TextUtil.fontHeight) / 2;
            int textW = GameView.instance.width - 83 - 3;
            // Text wider than the row goes through Drawing.drawText; shorter text is centred,
            // since anchor 17 is HCENTER|TOP at the row's midpoint.
            if(TextUtil.defaultFont.stringWidth(displayText) > textW) {
                Drawing.drawText(g, displayText, 83, textY, textW, TextUtil.fontHeight, 8, 1, 12175062);
            }
            else {
                g.setColor(12175062);
                g.drawString(displayText, 83 + textW/2, textY, 17);
            }
            if(GameConfig.touchScreen){
                // On touch screens the text row's rectangle is kept in Drawing.lastBox.
                Drawing.lastBox = new int[]{83, panelY, textW, 35};
            }
        }
        // These hold the indexes of the allies other than the displayed one, and -1 means the slot
        // is empty. With more than two others, slot 2 ends up with the last one.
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
        // Anchor 36 is BOTTOM|LEFT, so the icon sits in the bottom-left corner.
        g.drawImage(activeUnit2.iconImage, 0, h, 36);
        if(activeUnit2.roleId == 1) {
            short idx = GameData.roleIndex(activeUnit2.roleId);
            if(idx >= 0 && GameData.roleNames[idx].equals("崇龙")) {
                g.drawImage(skillImage, 3, h - 3, 36);
            }
        }

        // barImage is cut into 3 columns by 2 rows; frames 0, 1 and 2 are the left cap, the middle
        // and the right cap. In barFill, frames 0 to 2 are the HP fill and 3 to 5 the MP fill.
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
            // These sizes replace the touch trim, so 320x240 always gets 160 and 360x360 gets 177.
            barMaxW = 160;
        }
        else if(GameView.instance.width == 360 && GameView.instance.height == 360) {
            barMaxW = 177;
        }
        // The fill is always 12 px narrower than the frame. For example, with barMaxW 105,
        // fillMaxW is 93 and fillX is 63+12-2 = 73.
        int fillMaxW = barMaxW - 12;
        int fillOffX = barMaxW - fillMaxW;
        int fillX = ix + fillOffX - 2;
        int fillY = iy + hitHeight / 2;
        // The clip cuts off the extra middle tile that the loop draws past the end. The caps are
        // drawn after the clip is reset so they stay whole.
        g.setClip(ix, iy, barMaxW, hitHeight);
        for(byte i = 0; i <= barMaxW / hitWidth; ++i) {
            TextUtil.drawImageTile(g, barImage, hitWidth, hitHeight, 1, ix + (i + 1) * hitWidth, iy, 20);
        }
        g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        TextUtil.drawImageTile(g, barImage, hitWidth, hitHeight, 0, ix, iy, 20);
        TextUtil.drawImageTile(g, barImage, hitWidth, hitHeight, 2, ix + barMaxW, iy, 24);
        int hp = activeUnit2.baseAttackStats[3];
        int maxLife = activeUnit2.getLife();
        // This scales with integer division: hp 50 of 200 with fillMaxW 93 gives 23 px.
        int hpFillW = hp * fillMaxW / maxLife;
        // The clip also covers both fill caps, so at 0 hp the clip is empty and no fill shows.
        g.setClip(fillX, fillY - fillH / 2, hpFillW, fillH);
        for(byte i = 0; i <= hpFillW / fillW; ++i) {
            TextUtil.drawImageTile(g, barFill, fillW, fillH, 1, fillX + (i + 1) * fillW, fillY, 6);
        }
        TextUtil.drawImageTile(g, barFill, fillW, fillH, 0, fillX, fillY, 6);
        TextUtil.drawImageTile(g, barFill, fillW, fillH, 2, fillX + hpFillW, fillY, 10);
        g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        int numX = ix + barMaxW/2 + 11;
        int numY = iy + 3;
        // Frame 11 fills the one-digit gap between the current value, right-aligned to numX by
        // anchor 40, and the maximum, which is drawn one digit width further right.
        TextUtil.drawImageTile(g, Drawing.numberSheet, Drawing.numberWidth, Drawing.numberHeight, 11, numX, numY, 36);
        TextUtil.drawNumber(g, hp, numX, numY, Drawing.numberSheet, Drawing.numberWidth, Drawing.numberHeight, 40);
        TextUtil.drawNumber(g, maxLife, numX + Drawing.numberWidth, numY, Drawing.numberSheet, Drawing.numberWidth, Drawing.numberHeight, 36);
        // sideY keeps the HP row's height before iy moves down for the MP bar, which sits
        // hitHeight+5 px lower.
        int sideY = iy - 5;
        iy += hitHeight + 5;
        fillY += hitHeight + 5;
        g.setClip(ix, iy, barMaxW, hitHeight);
        for(byte i = 0; i <= barMaxW / hitWidth; ++i) {
            TextUtil.drawImageTile(g, barImage, hitWidth, hitHeight, 1, ix + (i + 1) * hitWidth, iy, 20);
        }
        g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        TextUtil.drawImageTile(g, barImage, hitWidth, hitHeight, 0, ix, iy, 20);
        TextUtil.drawImageTile(g, barImage, hitWidth, hitHeight, 2, ix + barMaxW, iy, 24);
        int mp = activeUnit2.baseAttackStats[5];
        int maxMagic = activeUnit2.getMagic();
        int mpFillW = mp * fillMaxW / maxMagic;
        g.setClip(fillX, fillY - fillH / 2, mpFillW, fillH);
        for(byte i = 0; i <= mpFillW / fillW; ++i) {
            TextUtil.drawImageTile(g, barFill, fillW, fillH, 4, fillX + (i + 1) * fillW, fillY, 6);
        }
        TextUtil.drawImageTile(g, barFill, fillW, fillH, 3, fillX, fillY, 6);
        TextUtil.drawImageTile(g, barFill, fillW, fillH, 5, fillX + mpFillW, fillY, 10);
        g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        numX = ix + barMaxW/2 + 11;
        numY = iy + 3;
        TextUtil.drawImageTile(g, Drawing.numberSheet, Drawing.numberWidth, Drawing.numberHeight, 11, numX, numY, 36);
        TextUtil.drawNumber(g, mp, numX, numY, Drawing.numberSheet, Drawing.numberWidth, Drawing.numberHeight, 40);
        TextUtil.drawNumber(g, maxMagic, numX + Drawing.numberWidth, numY, Drawing.numberSheet, Drawing.numberWidth, Drawing.numberHeight, 36);

        // 右侧头像 + HP/MP 条
        hitWidth = barImage.getWidth() / 3;
        int iconH = barImage.getHeight();
        int touchOff = 0;
        if(GameConfig.touchScreen) {
            touchOff = 13;
        }
        // On touch screens the side frames stop 13 px further from the right edge.
        int rightEdge = GameView.instance.width - 4 - touchOff;
        barMaxW = 55;
        if(GameView.instance.width == 320 && GameView.instance.height == 240) {
            barMaxW = 78;
        }
        else if(GameView.instance.width == 360 && GameView.instance.height == 360) {
            barMaxW = 92;
        }
        // Side frames grow leftward from rightEdge, since anchor 10 is VCENTER|RIGHT. With width
        // 55, slotW0 is 43.
        ix = rightEdge - barMaxW;
        int slotW0 = barMaxW - 12;
        fillX = ix + 11;
        // The HP fill sits a quarter of the frame height above the slot centre and the MP fill a
        // quarter below it.
        fillY = sideY - iconH / 4 - 1;
        g.setClip(ix, sideY - iconH / 2, barMaxW, iconH);
        for(byte i = 0; i <= barMaxW / hitWidth; ++i) {
            TextUtil.drawImageTile(g, barImage, hitWidth, iconH, 1, rightEdge - (i + 1) * hitWidth, sideY, 10);
        }
        g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        TextUtil.drawImageTile(g, barImage, hitWidth, iconH, 0, rightEdge - barMaxW, sideY, 6);
        TextUtil.drawImageTile(g, barImage, hitWidth, iconH, 2, rightEdge, sideY, 10);
        // The frame is drawn even for an empty slot; only the fills and the portrait need an ally.
        if(otherTeam1 != -1) {
            hpFillW = allies[otherTeam1].baseAttackStats[3] * slotW0 / allies[otherTeam1].getLife();
            g.setClip(fillX, fillY - fillH / 2, hpFillW, fillH);
            for(byte i = 0; i <= hpFillW / fillW; ++i) {
                TextUtil.drawImageTile(g, barFill, fillW, fillH, 1, fillX + (i + 1) * fillW, fillY, 6);
            }
            TextUtil.drawImageTile(g, barFill, fillW, fillH, 0, fillX, fillY, 6);
            TextUtil.drawImageTile(g, barFill, fillW, fillH, 2, fillX + hpFillW, fillY, 10);
            g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            mpFillW = allies[otherTeam1].baseAttackStats[5] * slotW0 / allies[otherTeam1].getMagic();
            fillY = sideY + iconH / 4;
            g.setClip(fillX, fillY - fillH / 2, mpFillW, fillH);
            for(byte i = 0; i <= mpFillW / fillW; ++i) {
                TextUtil.drawImageTile(g, barFill, fillW, fillH, 4, fillX + (i + 1) * fillW, fillY, 6);
            }
            TextUtil.drawImageTile(g, barFill, fillW, fillH, 3, fillX, fillY, 6);
            TextUtil.drawImageTile(g, barFill, fillW, fillH, 5, fillX + mpFillW, fillY, 10);
            g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            // The portrait is drawn last so it covers the left end of both fills.
            g.drawImage(allies[otherTeam1].frameImage, fillX - 1, sideY, 10);
        }
        // The second slot lines up with the MP bar row.
        sideY = iy;
        ix = rightEdge - barMaxW;
        fillX = ix + 11;
        fillY = sideY - iconH / 4 - 1;
        g.setClip(ix, sideY - iconH / 2, barMaxW, iconH);
        for(byte i = 0; i <= barMaxW / hitWidth; ++i) {
            TextUtil.drawImageTile(g, barImage, hitWidth, iconH, 1, rightEdge - (i + 1) * hitWidth, sideY, 10);
        }
        g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
        TextUtil.drawImageTile(g, barImage, hitWidth, iconH, 0, rightEdge - barMaxW, sideY, 6);
        TextUtil.drawImageTile(g, barImage, hitWidth, iconH, 2, rightEdge, sideY, 10);
        if(otherTeam2 != -1) {
            hpFillW = allies[otherTeam2].baseAttackStats[3] * slotW0 / allies[otherTeam2].getLife();
            g.setClip(fillX, fillY - fillH / 2, hpFillW, fillH);
            for(byte i = 0; i <= hpFillW / fillW; ++i) {
                TextUtil.drawImageTile(g, barFill, fillW, fillH, 1, fillX + (i + 1) * fillW, fillY, 6);
            }
            TextUtil.drawImageTile(g, barFill, fillW, fillH, 0, fillX, fillY, 6);
            TextUtil.drawImageTile(g, barFill, fillW, fillH, 2, fillX + hpFillW, fillY, 10);
            g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            mpFillW = allies[otherTeam2].baseAttackStats[5] * slotW0 / allies[otherTeam2].getMagic();
            fillY = sideY + iconH / 4;
            g.setClip(fillX, fillY - fillH / 2, mpFillW, fillH);
            for(byte i = 0; i <= mpFillW / fillW; ++i) {
                TextUtil.drawImageTile(g, barFill, fillW, fillH, 4, fillX + (i + 1) * fillW, fillY, 6);
            }
            TextUtil.drawImageTile(g, barFill, fillW, fillH, 3, fillX, fillY, 6);
            TextUtil.drawImageTile(g, barFill, fillW, fillH, 5, fillX + mpFillW, fillY, 10);
            g.setClip(0, 0, GameView.instance.width, GameView.instance.height);
            g.drawImage(allies[otherTeam2].frameImage, fillX - 1, sideY, 10);
        }
    }
}
