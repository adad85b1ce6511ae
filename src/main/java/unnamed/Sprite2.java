package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite drawn from a shared Animation: current sequence and frame, position, and a horizontal
 * mirror flag that mirrors boxes and bounds.
 */
public final class Sprite2 extends Sprite {
    // Animation data is fetched from ResourceCache so that animations can be shared between sprites.
    public Animation sheet;
    
    private short sequence;
    private short frame2;
    
    boolean mirrored; // draw this sprite mirrored horizontally
    
    // set while a one-shot animation runs; callers clear it when its last frame is shown
    public boolean playing;
    
    // play mode of the current sequence, as the .av file gives it (see Animation)
    public final int getPlayMode() {
        if (sheet != null && sheet.playModes != null && sequence >= 0 && sequence < sheet.playModes.length) return sheet.playModes[sequence];
        return 0;
    }
    
    
    public final int getSequence() { return sequence; }
    
    // get sequence count
    public final int getSequenceCount() {
        if (sheet != null) return sheet.getSequenceCount();
        return 0;
    }
    
    
    /**
     * Boxes of the given type for the current sequence and frame, offset by the sprite position;
     * null while no sheet is loaded.
     */
    public final short[] getFrameBounds(int wichBox) {
        if (sheet != null) return sheet.getBoxes(sequence, frame2, posX, posY, wichBox, mirrored);
        return null;
    }
    
    // get boxes of a type for the given sequence and frame
    private short[] getBoxesAt(int sequence, int frame, int type) {
        if (sheet != null) return sheet.getBoxes(sequence, frame, posX, posY, type, mirrored);
        return null;
    }
    
    // get list of collision boxes of a type (0 = any); clue is not used
    public final short[] getHitRects(int clue, int type) {
        short[] rects = null;

        if (sheet != null) {
            Animation t = sheet;
            short x = posX;
            short y = posY;
            boolean flipped = mirrored;
            int wichType = type;
         
            int seq = 0; // boxes are read from the first sequence only
            
            // A missing box table, or an empty first sequence, returns null rather than an empty
            // array.
            if (t.boxX != null && seq < t.boxX.length) {
                if (t.boxX[seq] == null) {
                    return null;
                }
            } else {
                return null;
            }
            
            // scan for box types
            for (int i = 0; i < t.boxX[seq].length; i++) {
                boolean allowed = false;
                if (wichType == 0) allowed = true;
                else {
                    if (wichType == t.boxType[seq][i]) allowed = true;
                }
                
                if (allowed) {
                    if (rects == null) {
                        rects = new short[4];

                    }
                    else { 
                        // The array grows by exactly one box per match, so its length is always a
                        // multiple of 4.
                        short[] expanded = new short[rects.length + 4]; // expand
                        System.arraycopy(rects, 0, expanded, 0, rects.length);
                        rects = expanded;
                    }

                    // x
                    if (flipped) {
                        // Mirroring reflects the box around the sprite x: box x 2, width 6, sprite
                        // x 100 gives 100 - 8 = 92.
                        rects[rects.length - 4] = (short) (-(t.boxX[seq][i] + t.boxW[seq][i]) + x);
                    }
                    else {
                        rects[rects.length - 4] = (short) (t.boxX[seq][i] + x);
                    }
                    // y
                    rects[rects.length - 3] = (short) (t.boxY[seq][i] + y);
                    // w
                    rects[rects.length - 2] = t.boxW[seq][i];
                    // h
                    rects[rects.length - 1] = t.boxH[seq][i];
                }
            }
        }
        
        return rects;
    }
    
    
    
    // get current frame index
    public final int getFrame() { return frame2; }
    
    
    // get frame count
    public final int getFrameCount() {
        if (sequence >= 0 && sheet != null) return sheet.getFrameCount(sequence);
        return 0;
    }
    
    public final int getFrameCountFor(int chSeq) {
        // Returns 0 while the sheet is null or the current sequence is negative, whatever chSeq
        // is.
        if (sequence >= 0 && sheet != null) return sheet.getFrameCount(chSeq);
        return 0;
    }
    
    
    // Get whole sprite bounds 
    public final short[] getBounds() {
        // The sheet must be loaded here; no null check is made.
        if (!mirrored) return sheet.getFrameRect();
        // else
        short[] wholeFrame = sheet.getFrameRect();
        // The frame rectangle is reflected around x 0: x -4, width 20 gives x -16 with the same
        // width.
        return new short[] {(short) -(wholeFrame[0] + wholeFrame[2]), wholeFrame[1], wholeFrame[2], wholeFrame[3]}; // mirror x
    }
    
    public final void nextFrame(boolean reset) {
        // On the last frame the frame stays put unless reset wraps it to 0; with zero frames the
        // limit is -1, so it only moves when reset.
        if (frame2 < getFrameCountFor(sequence) - 1) frame2++;
        else { 
            if (reset) frame2 = 0; 
        }
    }
    
    // Paint sprite as it is
    public final void draw(Graphics g) {
        if (visible) {
            if (sheet != null) {
                sheet.draw(g, sequence, frame2, posX, posY, mirrored);
            }
        }
    }
    
    // Always paints mirrored horizontally; the flag is not used
    public final void paintFlipped(Graphics g, boolean mirrored) {
        paintFlags(g, true, false);
    }
    
    public final void paintFlags(Graphics g, boolean flipx, boolean flipy) {
        if (visible) {
            if (sheet != null) {
                sheet.drawFlags(g, sequence, frame2, posX, posY, flipx, flipy);
            }
        }
    }
    
    // Paint it at given position
    public final void paintAt(Graphics g, int x, int y) {
        if (visible) {
            if (sheet != null) sheet.draw(g, sequence, frame2, (short) x, (short) y, mirrored);
        }
    }
    
    // Draw collision boxes
    public final void drawOverlay(Graphics g) {
        
        short[] boxes;
        boxes = getBoxesAt(sequence, frame2, 1);
        g.setColor(0xff0000);
        // Boxes come as flat groups of four values (x, y, w, h), so the index steps by 4.
        for (int i = 0; (boxes != null) && (i < boxes.length); i += 4) {
            g.drawRect(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
        }
        boxes = getBoxesAt(sequence, frame2, 2);
        g.setColor(0x00ff);
        for (int i = 0; (boxes != null) && (i < boxes.length); i += 4) {
            g.drawRect(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
        }
        boxes = getBoxesAt(sequence, frame2, 3);
        g.setColor(0xff00ff);
        for (int i = 0; (boxes != null) && (i < boxes.length); i += 4) {
            g.drawRect(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]);
        }
    }
    
    // Set sprite animation 
    public final boolean loadSheet(String name, int level) {
        
        // The current mirrored flag is part of the cache key, so set it before loading.
        sheet = ResourceCache.loadSheetWithArgs(name, null, null, null, null, null, -1, mirrored, false, level);
        if (sheet != null) return true;
        // else
        return false;
    }
    
    public final boolean loadSheetWithPath(String name, String path, int level) {
        sheet = ResourceCache.loadSheetWithArgs(name, path, null, null, null, null, -1, mirrored, false, level);
        if (sheet != null) return true;
        else return false;
    }
    
    public final boolean loadSheetWithData(String name, String path, String[] id, String[] data, int[] low, int[] high, int level) {
        // Passing low or high skips the cache and builds a private Animation that no other sprite
        // shares.
        if ((low == null) && (high == null)) { // use cache
            // The cached path always asks for an unmirrored sheet, whatever this sprite's flag is.
            sheet = ResourceCache.loadSheetWithArgs(name, path, id, data, null, null, -1, false, false, level);
            if (sheet != null) return true;
            // else
            return false;
        }
        else {
            sheet = new Animation(); // not cached
            // On a load failure the sheet field still holds the new, unloaded Animation.
            if (!sheet.loadSource(name)) return false;
            sheet.setup(path, id, data, low, high, -1, mirrored, false, level);
            
            return true;
        }
    }
    
    // Set animation
    public final void setSequence(int n) {
        if (n < 0) return; // ignore invalid
        // An index past the last sequence leaves the sequence unchanged, but the frame is still
        // clamped below.
        if (n <= getSequenceCount() - 1) sequence = (short) n;
        // The frame is clamped to the last frame of the sequence; with zero frames it is left as
        // it was.
        if (frame2 > getFrameCountFor(sequence) - 1) {
            if (getFrameCountFor(sequence) - 1 >= 0) frame2 = (short) (getFrameCountFor(sequence) - 1); // force last
        }
    }
    
    // Set frame
    public final void setFrame(int n) {
        // Only the upper bound is checked; the frame must still be below the frame count.
        if (n <= getFrameCountFor(sequence) - 1) frame2 = (short) n;
    }
    
}
