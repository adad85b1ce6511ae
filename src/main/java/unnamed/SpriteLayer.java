/*
 * Holds sprites in insertion order and draws them shifted by the layer's offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayer {
    Sprite[] sprites;
    private short offsetX;
    private short offsetY;

    /**
     * The array grows by exactly one slot per add, copying every existing entry.
     */
    public final void add(Sprite sprite) {
        if (this.sprites == null) {
            this.sprites = new Sprite[1];
        } else {
            Sprite[] spriteArray = new Sprite[this.sprites.length + 1];
            System.arraycopy(this.sprites, 0, spriteArray, 0, this.sprites.length);
            this.sprites = spriteArray;
        }
        this.sprites[this.sprites.length - 1] = sprite;
    }

    public final void paint(Graphics g, int scrollX, int scrollY) {
        if (this.sprites == null) {
            return;
        }
        // The offset is applied only while this layer's sprites are drawn and is undone
        // afterwards.
        g.translate(0 - this.offsetX, 0 - this.offsetY);
        // Drawing stops at the first null entry.
        for (int i = 0; this.sprites != null && i < this.sprites.length && this.sprites[i] != null; ++i) {
            Sprite sprite = this.sprites[i];
            sprite.draw(g);
        }
        g.translate(-(0 - this.offsetX), -(0 - this.offsetY));
    }

    /**
     * Only the offset is stored.
     */
    public final void setOffset(int offsetX, int offsetY, int screenWidth, int screenHeight) {
        this.offsetX = (short)offsetX;
        this.offsetY = (short)offsetY;
    }
}
