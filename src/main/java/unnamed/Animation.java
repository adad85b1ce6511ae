package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation data read from an .av file and shared between sprites (see Sprite2.sheet and the
 * sheet cache in ResourceCache).
 * <p>
 * The .av file is UTF-8 text with CR LF line ends, one entry per line; blank lines and lines
 * this reader does not know (for example "# note") are skipped:
 * <pre>
 * img=hero01.png,shadow.gf      image files, looked up in the image directory given to setup
 * seq=5                         opens the next sequence (numbered from 0); the value is its play
 *                               mode, 0 when left out ("seq" alone)
 * frame=0,0,0,24,32,-12,-32     adds a frame to the open sequence: one or more parts of seven
 *                               numbers each: image index, source x, y, width, height, and the
 *                               offset x, y of the part's top-left corner from the anchor
 * box=1,-8,-8,16,8              adds a box to the open sequence: type, x, y, width, height
 *                               relative to the anchor
 * </pre>
 * Boxes belong to a sequence and hold for all of its frames. Box type 1 is the body used for
 * collisions and events, type 2 the height box. Play modes as the callers read them: 1 and 2 are
 * sequences that keep cycling while an actor stands, 5 and above are moves that an actor swaps
 * for the idle sequence of its direction when it stops, the others are poses left as they are.
 */
public final class Animation {
    private static final int MIRROR = 0, ALPHA = 1, DARKEN = 2; // kinds of image copies

    public String sourceName; // path the data was read from (the cache key)

    // boxes of each sequence: [sequence][box]; null for a sequence without boxes
    public short[][] boxX, boxY, boxW, boxH;
    public byte[][] boxType;
    public byte[] playModes; // play mode of each sequence

    // alpha variants of the images, one set per palette slot; paletteMode picks the slot drawn
    public Image[][] paletteTable;
    public int paletteMode;
    // darkened variants of the images, one set per effect slot; effectMode picks the slot drawn
    public Image[][] effectKeys;
    public int effectMode;

    private String[] imageNames; // image names as written in the file
    private Image[] images;
    private Image[] flippedImages; // mirrored copies, made when set up for mirrored drawing
    private short[][][] frames; // [sequence][frame] -> parts, seven values each
    private short[] frameRect = new short[4]; // union of every part of every frame
    private short[] bounds = new short[4]; // union of the parts of sequence 0
    private String[] oldNames, newNames; // image replacements given to setup

    /**
     * Reads the file; false when it is missing or holds no sequence.
     */
    public boolean loadSource(String path) {
        // This is set before reading, so a failed load still records the path that matches()
        // compares.
        sourceName = path;
        byte[] data = ResourceUtils.readResourceWithFallback(path);
        if (data == null) return false;
        String[] lines;
        try {
            lines = ResourceUtils.splitString(new String(data, "UTF-8"), "\r\n");
        } catch (Exception e) {
            return false;
        }
        Vector seqFrames = new Vector();
        Vector seqBoxes = new Vector();
        Vector modes = new Vector();
        for (int i = 0; lines != null && i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("img=")) {
                // A later "img=" line replaces the whole list, not just some of its names.
                imageNames = ResourceUtils.splitString(line.substring(4), ",");
            } else if (line.equals("seq") || line.startsWith("seq=")) {
                seqFrames.addElement(new Vector());
                seqBoxes.addElement(new Vector());
                // Both "seq" and "seq=" give play mode 0, because only text after the '=' is
                // parsed.
                modes.addElement(new Integer(line.length() > 4 ? ResourceUtils.parseByte(line.substring(4)) : 0));
            } else if (line.startsWith("frame=") && seqFrames.size() > 0) {
                short[] v = ResourceUtils.splitToShorts(line.substring(6), ",");
                // A line with fewer than seven numbers, or one that does not parse, adds no frame,
                // so frame indexes count only the kept lines.
                if (v == null || v.length < 7) continue;
                // Values after the last full group of seven are dropped. For example, 10 values
                // keep 7, which is one part.
                short[] parts = new short[v.length - v.length % 7];
                System.arraycopy(v, 0, parts, 0, parts.length);
                ((Vector) seqFrames.lastElement()).addElement(parts);
            } else if (line.startsWith("box=") && seqBoxes.size() > 0) {
                short[] v = ResourceUtils.splitToShorts(line.substring(4), ",");
                if (v != null && v.length >= 5) ((Vector) seqBoxes.lastElement()).addElement(v);
            }
        }
        int n = seqFrames.size();
        if (n == 0) return false;
        frames = new short[n][][];
        boxX = new short[n][];
        boxY = new short[n][];
        boxW = new short[n][];
        boxH = new short[n][];
        boxType = new byte[n][];
        playModes = new byte[n];
        for (int s = 0; s < n; s++) {
            Vector f = (Vector) seqFrames.elementAt(s);
            frames[s] = new short[f.size()][];
            f.copyInto(frames[s]);
            playModes[s] = (byte) ((Integer) modes.elementAt(s)).intValue();
            Vector b = (Vector) seqBoxes.elementAt(s);
            // A sequence without boxes keeps null in all five box arrays; getBoxes relies on
            // boxX[s] being null.
            if (b.size() == 0) continue;
            boxX[s] = new short[b.size()];
            boxY[s] = new short[b.size()];
            boxW[s] = new short[b.size()];
            boxH[s] = new short[b.size()];
            boxType[s] = new byte[b.size()];
            for (int i = 0; i < b.size(); i++) {
                short[] v = (short[]) b.elementAt(i);
                // The box type is narrowed to a byte, so the type numbers compared in getBoxes
                // must stay within -128..127.
                boxType[s][i] = (byte) v[0];
                boxX[s][i] = v[1];
                boxY[s][i] = v[2];
                boxW[s][i] = v[3];
                boxH[s][i] = v[4];
            }
        }
        // frameRect covers every sequence, while bounds covers sequence 0 only.
        frameRect = unionOf(0, n);
        bounds = unionOf(0, 1);
        return true;
    }

    // bounding rectangle x, y, w, h of every part in sequences from..to-1
    private short[] unionOf(int from, int to) {
        int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE;
        for (int s = from; s < to; s++) {
            for (int f = 0; f < frames[s].length; f++) {
                short[] p = frames[s][f];
                for (int i = 0; i < p.length; i += 7) {
                    x1 = Math.min(x1, p[i + 5]);
                    y1 = Math.min(y1, p[i + 6]);
                    // The right edge is the offset plus the width. A part at offset -12 with width
                    // 24 spans -12..12.
                    x2 = Math.max(x2, p[i + 5] + p[i + 3]);
                    y2 = Math.max(y2, p[i + 6] + p[i + 4]);
                }
            }
        }
        // When no sequence in the range has a part, x1 stays above x2 and the rectangle is all
        // zeros.
        if (x1 > x2) return new short[4];
        // The result is narrowed to short, so a union wider or taller than 32767 wraps.
        return new short[] {(short) x1, (short) y1, (short) (x2 - x1), (short) (y2 - y1)};
    }

    /**
     * Loads the images. A relative imageDir is taken from the .av file's directory, null means
     * its "pics" directory. oldImgs/newImgs rename images (by name, or by position when oldImgs is
     * null); fromColors/toColors recolour them. filter is -1 from every caller, since the game
     * has no filter modes. mirror also makes mirrored copies for mirrored drawing;
     * firstFramesOnly keeps only the first frame of each sequence. level is the cache level.
     */
    public void setup(String imageDir, String[] oldImgs, String[] newImgs, int[] fromColors, int[] toColors, int filter, boolean mirror, boolean firstFramesOnly, int level) {
        // The names are stored before the frames check, so matches() still compares them when
        // nothing was loaded.
        oldNames = oldImgs;
        newNames = newImgs;
        if (frames == null) return;
        // This keeps the trailing '/'. A sourceName without any '/' gives "" and makes the
        // directory relative to the root.
        String base = sourceName.substring(0, sourceName.lastIndexOf('/') + 1);
        String dir = imageDir == null ? base + "pics" : (imageDir.startsWith("/") ? imageDir : base + imageDir);
        if (!dir.endsWith("/")) dir += "/";
        if (firstFramesOnly) {
            for (int s = 0; s < frames.length; s++) {
                // Only the frame arrays are cut. frameRect and bounds keep the extents computed in
                // loadSource.
                if (frames[s].length > 1) frames[s] = new short[][] {frames[s][0]};
            }
        }
        int count = imageNames == null ? 0 : imageNames.length;
        images = new Image[count];
        flippedImages = mirror ? new Image[count] : null;
        for (int i = 0; i < count; i++) {
            String name = imageNames[i];
            if (oldImgs != null) {
                // Renaming by name: the first matching pair wins, and pairs past the end of the
                // shorter array are ignored.
                for (int e = 0; e < oldImgs.length && newImgs != null && e < newImgs.length; e++) {
                    if (ResourceUtils.sameResourceName(oldImgs[e], name)) {
                        name = newImgs[e];
                        break;
                    }
                }
            } else if (newImgs != null && i < newImgs.length && newImgs[i] != null) {
                name = newImgs[i];
            }
            if (toColors == null) {
                images[i] = ResourceCache.loadImage(dir + name, level);
            } else {
                byte[] png = ResourceCache.loadBytes(dir + name, level);
                // When the bytes do not load, images[i] stays null and drawFlags skips the parts
                // that use it.
                if (png != null) {
                    png = ImageFilter.applyPalette(png, fromColors, toColors);
                    images[i] = ResourceUtils.createImageFromBytes(png);
                }
            }
            // This mirrors the whole image; drawFlags then reads the region from the opposite side
            // of this copy.
            if (mirror) flippedImages[i] = recolor(images[i], MIRROR, 0);
        }
    }

    /**
     * True when this data was read from src and set up with the same image replacements.
     */
    public boolean matches(String src, String[] oldImgs, String[] newImgs) {
        return src != null && src.equals(sourceName) && sameNames(oldImgs, oldNames) && sameNames(newImgs, newNames);
    }

    private static boolean sameNames(String[] a, String[] b) {
        // null matches only null; an empty array does not match null.
        if (a == null || b == null) return a == b;
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] == null ? b[i] != null : !a[i].equals(b[i])) return false;
        }
        return true;
    }

    public int getSequenceCount() {
        return frames == null ? 0 : frames.length;
    }

    public int getFrameCount(int seq) {
        if (frames == null || seq < 0 || seq >= frames.length) return 0;
        return frames[seq].length;
    }

    // x, y, w, h around every frame of every sequence, relative to the anchor
    public short[] getFrameRect() {
        return frameRect;
    }

    // x, y, w, h around the frames of sequence 0, the sequence a scene node shows
    public short[] getBounds() {
        return bounds;
    }

    /**
     * Boxes of a type (0 = any) of a sequence as a flat x, y, w, h list placed at x, y and
     * mirrored around x; null when the frame does not exist or no box matches.
     */
    public short[] getBoxes(int seq, int frame, int x, int y, int type, boolean mirror) {
        // getFrameCount returns 0 for an unknown sequence, so the boxX[seq] index is only reached
        // for a valid sequence.
        if (frame < 0 || frame >= getFrameCount(seq) || boxX[seq] == null) return null;
        short[] rects = null;
        for (int i = 0; i < boxX[seq].length; i++) {
            if (type != 0 && boxType[seq][i] != type) continue;
            // A mirrored box is reflected around x. A box at offset 2 with width 8, placed at x
            // 100, covers 90..98 instead of 102..110.
            rects = ResourceUtils.appendShort(rects, mirror ? x - boxX[seq][i] - boxW[seq][i] : x + boxX[seq][i]);
            rects = ResourceUtils.appendShort(rects, y + boxY[seq][i]);
            rects = ResourceUtils.appendShort(rects, boxW[seq][i]);
            rects = ResourceUtils.appendShort(rects, boxH[seq][i]);
        }
        return rects;
    }

    public void draw(Graphics g, int seq, int frame, int x, int y, boolean mirror) {
        drawFlags(g, seq, frame, x, y, mirror, false);
    }

    /**
     * Draws a frame with its anchor at x, y, flipped around the anchor as asked. The effect set
     * chosen by effectMode, else the palette set chosen by paletteMode, replaces the images.
     */
    public void drawFlags(Graphics g, int seq, int frame, int x, int y, boolean flipX, boolean flipY) {
        if (images == null || frame < 0 || frame >= getFrameCount(seq)) return;
        Image[] set = images;
        // An effect set takes priority over a palette set. Mode 0, or a slot that was never built,
        // draws the loaded images.
        if (effectMode > 0 && effectKeys != null && effectMode < effectKeys.length && effectKeys[effectMode] != null) {
            set = effectKeys[effectMode];
        } else if (paletteMode > 0 && paletteTable != null && paletteMode < paletteTable.length && paletteTable[paletteMode] != null) {
            set = paletteTable[paletteMode];
        }
        int trans = flipX ? (flipY ? 3 : 2) : (flipY ? 1 : 0); // TRANS_ROT180, TRANS_MIRROR, TRANS_MIRROR_ROT180
        short[] p = frames[seq][frame];
        for (int i = 0; i < p.length; i += 7) {
            int n = p[i];
            if (n < 0 || n >= set.length || set[n] == null) continue;
            Image img = set[n];
            int sx = p[i + 1], sy = p[i + 2], w = p[i + 3], h = p[i + 4];
            // A part that lies outside its image, or has no size, is skipped so that drawRegion is
            // never given an out-of-bounds region.
            if (sx < 0 || sy < 0 || w <= 0 || h <= 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) continue;
            // A flipped part is reflected around the anchor. An offset of -4 with width 24, drawn
            // at x 100, moves from 96..120 to 80..104.
            int px = flipX ? x - p[i + 5] - w : x + p[i + 5];
            int py = flipY ? y - p[i + 6] - h : y + p[i + 6];
            // The pre-mirrored copy is used only for a plain horizontal flip of the loaded images.
            // Palette, effect and vertical flips go through the drawRegion transform.
            if (trans == 2 && set == images && flippedImages != null && flippedImages[n] != null) {
                // The source x is mirrored within the copy. With an image 100 wide, sx 10 and w 24
                // become sx 66.
                g.drawRegion(flippedImages[n], img.getWidth() - sx - w, sy, w, h, 0, px, py, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(img, sx, sy, w, h, trans, px, py, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Builds palette slot `slot`: the images with their alpha scaled to percent.
     */
    public void buildPalette(int percent, int slot) {
        paletteTable = buildSet(paletteTable, slot, ALPHA, percent);
    }

    /**
     * Builds effect slot `slot`: the images with their colours darkened to percent.
     */
    public void setEffect(int percent, int slot) {
        effectKeys = buildSet(effectKeys, slot, DARKEN, percent);
    }

    private Image[][] buildSet(Image[][] table, int slot, int kind, int percent) {
        if (table == null || table.length <= slot) {
            // The table grows to slot + 1 entries and keeps the slots already built; any gaps stay
            // null.
            Image[][] grown = new Image[slot + 1][];
            if (table != null) System.arraycopy(table, 0, grown, 0, table.length);
            table = grown;
        }
        int count = images == null ? 0 : images.length;
        table[slot] = new Image[count];
        // A set is built from the images as they are now, and replaceImages drops the sets so they
        // can be built again.
        for (int i = 0; i < count; i++) table[slot][i] = recolor(images[i], kind, percent);
        return table;
    }

    /**
     * Copy of an image, mirrored (MIRROR) or with its alpha (ALPHA) or colours (DARKEN) scaled to
     * percent.
     */
    private static Image recolor(Image src, int kind, int percent) {
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        int[] rgb = new int[w * h];
        src.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int c = rgb[i];
                if (kind == MIRROR) {
                    // Only the left half swaps with the right half; on an odd width the middle
                    // column stays where it is.
                    if (x < w / 2) {
                        rgb[i] = rgb[y * w + w - 1 - x];
                        rgb[y * w + w - 1 - x] = c;
                    }
                } else if (kind == ALPHA) {
                    // Alpha is scaled and capped at 255. Alpha 255 at 50 percent gives 127.
                    rgb[i] = (Math.min(255, (c >>> 24) * percent / 100) << 24) | (c & 0xffffff);
                } else {
                    // Alpha is kept and each colour channel is scaled on its own. 0x80 at 50
                    // percent gives 0x40.
                    rgb[i] = (c & 0xff000000) | Math.min(255, ((c >> 16) & 0xff) * percent / 100) << 16
                            | Math.min(255, ((c >> 8) & 0xff) * percent / 100) << 8 | Math.min(255, (c & 0xff) * percent / 100);
                }
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Puts images in place of the loaded images of the same file names (".png" and ".gf" count as
     * the same); the palette and effect sets are dropped so that they are built again.
     */
    public void replaceImages(String[] names, Image[] newImages) {
        // The loop stops at the shorter of the two arrays; newImages must not be null when names
        // is not.
        for (int k = 0; names != null && k < names.length && k < newImages.length; k++) {
            for (int i = 0; imageNames != null && images != null && i < imageNames.length; i++) {
                // Only the file part of the stored name is compared, so names given with a
                // directory never match.
                if (ResourceUtils.sameResourceName(ResourceUtils.getFileName(imageNames[i]), names[k])) {
                    images[i] = newImages[k];
                    if (flippedImages != null) flippedImages[i] = recolor(newImages[k], MIRROR, 0);
                }
            }
        }
        // The sets are dropped even when no name matched.
        paletteTable = null;
        effectKeys = null;
    }
}
