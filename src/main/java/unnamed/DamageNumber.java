/*
 * Shows one floating battle number or miss mark. The constructor picks an image sheet by kind and
 * a drift direction. update advances a frame counter every second game tick and clears active once
 * the offsets run out, and draw places the digits or the miss image at the offset for the current
 * frame. append and removeAt grow and shrink arrays of these. maxDamage keeps the largest damage
 * magnitude seen, and beginTurn, which does no drawing, opens the menu panel outside battle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DamageNumber
{
    // 实例字段 - 专用于DamageNumber
    private int value;
    private short posX;
    private short posY;
    private byte riseSpeed;
    private byte frame;
    private short frameCount;
    boolean active;
    private Image digitImage;
    private byte kind;
    private byte mode;
    private byte[] offsetsX;
    private byte[] offsetsY;
    /**
     * Largest -value recorded from non-mirrored negative values; nothing in this class resets it.
     */
    static int maxDamage;

    /**
     * Does nothing while a battle is running. For the roster modes, a null roster aborts
     * before the screen is cleared, so the current screen stays intact.
     */
    public static void beginTurn(int menuMode) {
        if (GameView.instance.gameScreen.battle != null) {
            return;
        }

        // For these menu modes the party list is loaded first, and lastRoleIndex is reset to 0
        // when it points past the end of it.
        final byte[] rosterModes = new byte[]{1, 2, 3, 4, 5, 7, 9};
        if (ResourceUtils.containsByte(rosterModes, menuMode)) {
            GameMenuPanel.roles = GameData.activeBattlers();
            if (GameMenuPanel.roles == null) {
                return;
            }
            if (GameMenuPanel.lastRoleIndex > GameMenuPanel.roles.length - 1) {
                GameMenuPanel.lastRoleIndex = 0;
            }
        }

        GameView.instance.gameScreen.suspendScene();
        if (GameConfig.noCache) {
            ResourceCache.purge(0);
        }

        // The panel is created once and reused on later calls.
        if (GameView.instance.gameScreen.menuView == null) {
            GameView.instance.gameScreen.menuView = new GameMenuPanel();
        }
        GameView.instance.gameScreen.subState = 1;
        GameMenuPanel.mode = (byte)menuMode;
        GameView.instance.gameScreen.menuView.loadResources();
    }

    public DamageNumber() {
    }

    public DamageNumber(final int value, final int index, final int type, final int x, final int y, final boolean mirrored) {
        this.riseSpeed = 2;
        this.frameCount = 10;
        // Per-frame drift in pixels, applied by draw: sideways to the right, or to the left when
        // mirrored, and upward.
        this.offsetsX = new byte[]{0, 3, 6, 9, 12, 15, 18};
        this.offsetsY = new byte[]{0, 6, 12, 18, 24, 28, 32};
        // Only non-mirrored negative values count: -120 with maxDamage at 80 raises it to 120.
        if (!mirrored && value < 0 && -value > maxDamage) {
            maxDamage = -value;
        }
        this.value = value;
        this.kind = (byte)type;
        this.posX = (short)x;
        this.posY = (short)y;
        // The miss image is shifted 11 left and 7 up from the given point.
        if (this.kind == (byte)0) {
            this.posX -= 11;
            this.posY -= 7;
        }
        this.frame = 0;
        this.mode = 1;
        if (this.mode != 0) {
            if (!mirrored) {
                this.mode = 1;
            }
            else {
                this.mode = 2;
            }
            // Lifetime equals the offset table length, 7 steps; at one step per two game frames
            // the number shows for about 14 frames.
            this.frameCount = (short)this.offsetsX.length;
        }
        // A kind outside 0 to 3 leaves digitImage null, so draw shows nothing while the entry
        // still ages out.
        if (this.kind == (byte)2) {
            this.digitImage = ResourceCache.loadImage("/battle/num08.png", 0);
        }
        else if (this.kind == (byte)1) {
            this.digitImage = ResourceCache.loadImage("/battle/num07.png", 0);
        }
        else if (this.kind == (byte)0) {
            this.digitImage = ResourceCache.loadImage("/battle/miss01.png", 0);
        }
        else if (this.kind == (byte)3) {
            this.digitImage = ResourceCache.loadImage("/battle/240btnum05.png", 0);
        }
        this.active = true;
    }
    
    public void draw(final Graphics g) {
        if (this.active) {
            short posX = this.posX;
            short posY = this.posY;
            if (this.mode == 1) {
                // frame stays within 0..6 here because update resets it to 0 when it reaches
                // frameCount.
                posX += this.offsetsX[this.frame];
                posY -= this.offsetsY[this.frame];
            }
            else if (this.mode == 2) {
                posX -= this.offsetsX[this.frame];
                posY -= this.offsetsY[this.frame];
            }
            if (this.digitImage == null) {
                return;
            }
            if (this.kind == (byte)0) {
                // Anchor 33 is HCENTER | BOTTOM.
                g.drawImage(this.digitImage, (int)posX, (int)posY, 33);
                return;
            }
            // 数字图片横向排列 12 格，第 11 格为正值前缀符号
            final int digitWidth = this.digitImage.getWidth() / 12;
            // Positive values reserve one extra cell for the prefix tile drawn at startX; if
            // digitCount gives 3 and cells are 10 px wide, a positive value starts at posX - 20
            // and its digits at posX - 10.
            final int totalWidth = ResourceUtils.digitCount(this.value) * digitWidth;
            int startX = posX - totalWidth / 2;
            if (this.value > 0) {
                startX = posX - (totalWidth + digitWidth) / 2;
                // Anchor 36 is LEFT | BOTTOM.
                ResourceUtils.drawImageTile(g, this.digitImage, digitWidth, this.digitImage.getHeight(), 11, startX, (int)posY, 36);
            }
            ResourceUtils.drawNumber(g, this.value, startX + digitWidth, (int)posY, this.digitImage, digitWidth, this.digitImage.getHeight(), 36);
        }
    }
    
    public void update() {
        // Steps only on even frame counts, which halves the animation rate.
        if (GameView.instance.frameCounter % 2 == 0) {
            ++this.frame;
            if (this.mode == 0) {
                this.posY -= this.riseSpeed;
            }
            if (this.frame >= this.frameCount) {
                this.active = false;
                this.frame = 0;
            }
        }
    }

    public static DamageNumber[] append(final DamageNumber[] array, final DamageNumber damageNumber) {
        DamageNumber[] array2;
        if (array == null) {
            // Returns a new array one longer; the input is not changed.
            final DamageNumber[] array3 = array2 = new DamageNumber[1];
            array3[0] = damageNumber;
        }
        else {
            array2 = new DamageNumber[array.length + 1];
            System.arraycopy(array, 0, array2, 0, array.length);
            array2[array2.length - 1] = damageNumber;
        }
        return array2;
    }
    
    public static DamageNumber[] removeAt(final DamageNumber[] array, final int index) {
        if (array == null) {
            return null;
        }
        if (array.length == 1) {
            return null;
        }
        // Shifts within the caller's array before copying, so the input is modified as well; a
        // one-element array gives null.
        for (int i = index; i < array.length - 1; ++i) {
            array[i] = array[i + 1];
        }
        final DamageNumber[] destination = new DamageNumber[array.length - 1];
        System.arraycopy(array, 0, destination, 0, array.length - 1);
        return destination;
    }
}
