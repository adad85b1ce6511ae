/*
 * Abstract base for drawable objects: position, size, facing, frame, image, health and state flags
 * are public fields read and written directly, while drawing and bounds queries are left to each
 * subclass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
    public short posX;
    public short posY;
    public short width;
    public short height;
    public boolean visible = true;
    public byte facing;
    public short velocity;
    public String name;
    public byte type;
    public boolean dead;
    boolean flipped;
    public byte frame;
    public Image image;
    public Sprite2 owner;
    public short health;
    public boolean active = true;

    /**
     * Coordinates are narrowed to short, so values outside -32768..32767 wrap.
     */
    public void setPosition(int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    public abstract void draw(Graphics g);

    public abstract short[] getBounds();

    public abstract short[] getFrameBounds(int index);

    public abstract void drawOverlay(Graphics g);
}
