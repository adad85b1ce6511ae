/*
 * Renders a dissolve of an actor. Its height is cut into 3-pixel horizontal strips, and each strip
 * is drawn under its own clip with the actor's graphic shifted left or right by a shared offset.
 * The constructor picks each strip's side. update grows the offset and hides the effect once it
 * reaches half the actor's width. paint draws the surviving strips and randomly retires some of
 * them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DustEffect {
    
    /**
     * Shared horizontal shift for all strips; update adds 6 per call.
     */
    private short offset = 0;
    private Actor target;
    /**
     * Strip height in pixels. Rows past segments times 3 are not drawn; for example, height 20
     * gives 6 strips covering 18 rows.
     */
    private byte segmentSize = 3;
    private short segments;
    /**
     * Per strip, 0 shifts the drawing left and 1 shifts it right; any other value draws nothing.
     */
    private byte[] sides;
    private boolean[] segmentAlive;
    
    boolean visible;
    
    private boolean mirrored; // use the actor's mirrored position and sprite
    
    public DustEffect() {
    }

    /**
     * With a null target nothing is allocated and visible stays false, so paint and update return
     * at once.
     */
    public DustEffect(Actor target, boolean mirrored) {
        this.target = target;
        if (this.target != null) {
            segments = (short) (target.height / segmentSize);
            sides = new byte[segments];
            segmentAlive = new boolean[segments];
            for (short i = 0; i < segments; i++) {
                sides[i] = (byte) Drawing.randomRange(0, 1);
                segmentAlive[i] = true;
            }
            this.mirrored = mirrored;
            
            visible = true;
        }
    }
    
    public final void paint(Graphics g) {
        if (!visible) return;
        
        // Saves the caller's clip, which the per-strip setClip calls overwrite, so it can be
        // restored at the end.
        int buffer[] = new int[4];
        buffer[0] = g.getClipX();
        buffer[1] = g.getClipY();
        buffer[2] = g.getClipWidth();
        buffer[3] = g.getClipHeight();
        
        if ((GameConfig.debug) && (target != null)) {
            g.setColor(0x00ff);
            if (mirrored) g.drawRect(target.homeX - (target.width / 2), target.homeY - target.height, target.width, target.height);
            else g.drawRect(target.posX - (target.width / 2), target.posY - target.height, target.width, target.height);
        }
        for (short i = 0; (target != null) && (segmentAlive != null) && (i < segments); i++) {
            if (segmentAlive[i]) {
                // Strip i starts i*3 rows below the actor's top edge, taken as y minus height,
                // from posY or, when mirrored, from homeY.
                int row = target.posY - target.height + (i * segmentSize);
                if (mirrored) row = target.homeY - target.height + (i * segmentSize);


                if (GameConfig.debug) {
                    g.setColor(0xff0000);
                    if (mirrored) g.drawRect(target.homeX - (target.width / 2), row, target.width, segmentSize);
                    else g.drawRect(target.posX - (target.width / 2), row, target.width, segmentSize);
                }
                
                // Clipping to one strip makes the full sprite draw below show only that band,
                // shifted sideways.
                if (mirrored) g.setClip(target.homeX - (target.width / 2), row, target.width, segmentSize);
                else g.setClip(target.posX - (target.width / 2), row, target.width, segmentSize);
                // Mirrored mode draws linkedSprite at homeX/homeY; with no linkedSprite the strip
                // stays empty.
                if (mirrored) {
                    if (target.linkedSprite != null) {
                        if (sides[i] == 0) {
                            target.linkedSprite.setPosition(target.homeX - offset, target.homeY);
                            target.linkedSprite.draw(g);
                        }
                        else
                        if (sides[i] == 1) {
                            target.linkedSprite.setPosition(target.homeX + offset, target.homeY);
                            target.linkedSprite.draw(g);
                        }
                    }
                }
                else if (target.sprite != null) {
                    if (sides[i] == 0) {
                        target.sprite.setPosition(target.posX - offset, target.posY);
                        target.sprite.draw(g);
                    }
                    else
                    if (sides[i] == 1) {
                        target.sprite.setPosition(target.posX + offset, target.posY);
                        target.sprite.draw(g);
                    }
                }
                else {
                    // Without a sprite the plain image is anchored at its bottom centre on
                    // posX/posY.
                    if (sides[i] == 0) g.drawImage(target.image, target.posX - offset, target.posY, Graphics.BOTTOM | Graphics.HCENTER);
                    else
                    if (sides[i] == 1) g.drawImage(target.image, target.posX + offset, target.posY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            // Runs after the draw, so a strip retired here still shows this frame; it retires when
            // randomRange(0, 100) returns below 16.
            if ((segmentAlive[i]) && (Drawing.randomRange(0, 100) < 16)) segmentAlive[i] = false;
        }

        g.setClip(buffer[0], buffer[1], buffer[2], buffer[3]);
    }
    
    public final void update() {
        if (target == null) return;
        
        offset += 6;
        // Example: width 40 gives distance 20, and offsets 6, 12, 18, 24 hide the effect on the
        // fourth update.
        short distance = (short) (target.width / 2);
        if (offset >= distance) {
            visible = false;
        }
    }
}
