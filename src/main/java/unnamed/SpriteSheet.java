package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map: a back layer drawn under the scene's sprites, a front layer drawn over them, and a
 * grid of tile types used for collisions and zones.
 * <p>
 * The map file is UTF-8 text with CR LF line ends:
 * <pre>
 * size=20,15,16,16          columns, rows, tile width, tile height
 * tiles=town01.png,town02.png
 * back:
 * 1,1,2,2,...               one line per row, one number per column
 * backEnd
 * front:
 * 0,0,0,9,...
 * frontEnd
 * type:
 * 1,1,0,0,...
 * typeEnd
 * </pre>
 * The tileset images are cut into tiles of the map's tile size, numbered row by row, image after
 * image; in the layers 0 is an empty cell and n is tile n-1. Any section may be left out. Tile
 * type 1 is a wall (and so is everything outside the map); type 2 marks water, where sprites show
 * a reflection; other types don't block.
 */
public final class SpriteSheet {
    /**
     * typeAt also returns this for every cell outside the map, so the map edge blocks like a wall.
     */
    public static final byte WALL = 1;

    private String path; // map file
    private String picsDir; // directory the tileset images were read from
    private short columns, rows, tileWidth, tileHeight;
    private String[] tileNames;
    private Image[] tileImages;
    private short[][] back, front, types; // [row][column]
    private short viewX, viewY, viewWidth, viewHeight; // part of the map shown

    public void setPath(String mapPath) {
        path = mapPath;
    }

    /**
     * Reads the map at the set path and its tileset images from dir.
     */
    public void loadPics(String dir) {
        if (readMap()) loadTiles(dir);
    }

    /**
     * Reads the map at mapPath, without images (see prepare).
     */
    public void load(String mapPath) {
        path = mapPath;
        readMap();
    }

    /**
     * Reads the tileset images from the "pics" directory beside the map file.
     */
    public void prepare() {
        if (path != null) loadTiles(path.substring(0, path.lastIndexOf('/') + 1) + "pics");
    }

    private boolean readMap() {
        // Everything is cleared before reading, so a failed read leaves an empty map with no part
        // of the previous one.
        columns = rows = tileWidth = tileHeight = 0;
        back = front = types = null;
        tileNames = null;
        tileImages = null;
        byte[] data = ResourceUtils.readResourceWithFallback(path);
        if (data == null) return false;
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            return false;
        }
        short[] size = ResourceUtils.getShortArrayConfig(text, "size");
        // Tile width and height must be positive because the paint and hit code divide by them;
        // columns and rows are not checked.
        if (size == null || size.length < 4 || size[2] <= 0 || size[3] <= 0) return false;
        columns = size[0];
        rows = size[1];
        tileWidth = size[2];
        tileHeight = size[3];
        tileNames = ResourceUtils.getStringArrayConfig(text, "tiles");
        back = ResourceUtils.getShortTable(text, "back:", "backEnd", null);
        front = ResourceUtils.getShortTable(text, "front:", "frontEnd", null);
        types = ResourceUtils.getShortTable(text, "type:", "typeEnd", null);
        // Every read resets the view to the whole map.
        setBounds(0, 0, getWidth(), getHeight());
        return true;
    }

    private void loadTiles(String dir) {
        // The stored directory always ends in '/', so restore can join it with the tile names.
        picsDir = dir.endsWith("/") ? dir : dir + "/";
        // With no tiles line the array is empty and paintLayer draws nothing.
        tileImages = new Image[tileNames == null ? 0 : tileNames.length];
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = ResourceCache.loadImage(picsDir + tileNames[i], 0);
        }
    }

    public short getWidth() {
        // The product is cut to a short; for example 20 columns of 16 pixels give 320.
        return (short) (columns * tileWidth);
    }

    public short getHeight() {
        return (short) (rows * tileHeight);
    }

    /**
     * Sets the part of the map (in map pixels) that the paint methods draw.
     */
    public void setBounds(int x, int y, int width, int height) {
        viewX = (short) x;
        viewY = (short) y;
        viewWidth = (short) width;
        viewHeight = (short) height;
    }

    // the back layer of the shown part, its top-left corner at x, y
    public void paintBack(Graphics g, int x, int y) {
        paintLayer(g, back, x, y);
    }

    // the front layer of the shown part, its top-left corner at x, y
    public void paintFront(Graphics g, int x, int y) {
        paintLayer(g, front, x, y);
    }

    // both layers of the shown part, its top-left corner at x, y
    public void paint(Graphics g, int x, int y) {
        paintLayer(g, back, x, y);
        paintLayer(g, front, x, y);
    }

    private void paintLayer(Graphics g, short[][] layer, int x, int y) {
        if (layer == null || tileImages == null) return;
        // The view is clamped to the map. For example, a view at x 4 that is 8 wide, with 4-pixel
        // tiles, covers columns 1 to 2.
        int c1 = Math.max(0, viewX / tileWidth), c2 = Math.min(columns - 1, (viewX + viewWidth - 1) / tileWidth);
        int r1 = Math.max(0, viewY / tileHeight), r2 = Math.min(rows - 1, (viewY + viewHeight - 1) / tileHeight);
        // Layer rows and row lengths may be shorter than the map size; missing cells are skipped.
        for (int r = r1; r <= r2 && r < layer.length; r++) {
            for (int c = c1; layer[r] != null && c <= c2 && c < layer[r].length; c++) {
                // Cell value 0 becomes -1, which the search loop skips, so empty cells draw
                // nothing.
                int tile = layer[r][c] - 1;
                // find the image holding the tile
                for (int i = 0; tile >= 0 && i < tileImages.length; i++) {
                    // A missing image ends the search, because the tile counts of the images after
                    // it can't be found without it.
                    if (tileImages[i] == null) break;
                    // For example, an 8x4 image cut into 4x4 tiles holds 2 tiles.
                    int count = (tileImages[i].getWidth() / tileWidth) * (tileImages[i].getHeight() / tileHeight);
                    if (tile < count) {
                        ResourceUtils.drawImageTile(g, tileImages[i], tileWidth, tileHeight, tile,
                                x + c * tileWidth - viewX, y + r * tileHeight - viewY, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    // Makes the index relative to the next image; tile 2 after an image of 2 tiles
                    // is tile 0 of the next image.
                    tile -= count;
                }
            }
        }
    }

    /**
     * Debug view: outlines the walls in red and the other typed cells in blue, in map
     * coordinates.
     */
    public void paint(Graphics g) {
        for (int r = 0; types != null && r < types.length; r++) {
            for (int c = 0; types[r] != null && c < types[r].length; c++) {
                if (types[r][c] == 0) continue;
                g.setColor(types[r][c] == WALL ? 0xff0000 : 0x0000ff);
                // The width and height are one less, so the outline stays inside its own cell.
                g.drawRect(c * tileWidth, r * tileHeight, tileWidth - 1, tileHeight - 1);
            }
        }
    }

    /**
     * Drops the tileset images and keeps the map, so that restore can read them again.
     */
    public void reload() {
        // tileNames and picsDir are kept for restore.
        tileImages = null;
    }

    /**
     * Reads the tileset images again from the directory they came from.
     */
    public void restore() {
        // This does nothing until loadTiles has run, so after load alone it waits for prepare or
        // loadPics.
        if (picsDir != null && tileNames != null) loadTiles(picsDir);
    }

    public void clear() {
        path = null;
        picsDir = null;
        columns = rows = tileWidth = tileHeight = 0;
        tileNames = null;
        tileImages = null;
        back = front = types = null;
    }

    private int typeAt(int column, int row) {
        if (column < 0 || row < 0 || column >= columns || row >= rows) return WALL;
        // Cells the type table doesn't reach count as type 0 and don't block.
        if (types == null || row >= types.length || types[row] == null || column >= types[row].length) return 0;
        return types[row][column];
    }

    /**
     * Cells of a type as a flat x, y, w, h list in map pixels, cells next to each other in a row
     * joined; null when there is none.
     */
    public short[] getCollisionRects(int type) {
        short[] rects = null;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // Only cells inside the map are scanned, so the outside wall never shows up in the
                // list.
                if (typeAt(c, r) != type) continue;
                int start = c;
                while (c + 1 < columns && typeAt(c + 1, r) == type) c++;
                rects = ResourceUtils.appendShort(rects, start * tileWidth);
                rects = ResourceUtils.appendShort(rects, r * tileHeight);
                rects = ResourceUtils.appendShort(rects, (c - start + 1) * tileWidth);
                rects = ResourceUtils.appendShort(rects, tileHeight);
            }
        }
        return rects;
    }

    /**
     * True when one of the rectangles (flat x, y, w, h list in map pixels) touches a wall cell or
     * reaches outside the map.
     */
    public boolean hitsTile(short[] rects) {
        if (rects == null || tileWidth <= 0 || tileHeight <= 0) return false;
        for (int i = 0; i + 3 < rects.length; i += 4) {
            // Rectangles with no width or height are skipped.
            if (rects[i + 2] <= 0 || rects[i + 3] <= 0) continue;
            // The last covered pixel is x + w - 1. floorDiv sends negative pixels to column -1,
            // which is outside and so a wall. For example, x -1 and w 2 with 4-pixel tiles give
            // columns -1 to 0.
            int c1 = floorDiv(rects[i], tileWidth), c2 = floorDiv(rects[i] + rects[i + 2] - 1, tileWidth);
            int r1 = floorDiv(rects[i + 1], tileHeight), r2 = floorDiv(rects[i + 1] + rects[i + 3] - 1, tileHeight);
            for (int r = r1; r <= r2; r++) {
                for (int c = c1; c <= c2; c++) {
                    if (typeAt(c, r) == WALL) return true;
                }
            }
        }
        return false;
    }

    private static int floorDiv(int a, int b) {
        // Rounds down for positive b: -1 / 4 gives -1, where Java's / would give 0.
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }
}
