package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * An .av animation (Animation) and a tile map (SpriteSheet) read from src/test/resources/testdata
 * and drawn into an Image. pics/rb.png is 8x4, red on the left half, blue on the right;
 * pics/g.png is 4x4 green.
 */
public class AnimationTest {
    /**
     * These are compared with pixels whose alpha has been masked off, so they hold only the 24
     * colour bits.
     */
    private static final int WHITE = 0xffffff, RED = 0xff0000, BLUE = 0x0000ff, GREEN = 0x00ff00;

    @Before
    public void setUp() {
        Harness.init();
    }

    // hero.av loaded as Sprite2 does it, outside the cache
    private static Animation hero(boolean mirror) {
        return ResourceCache.loadSheetWithArgs("/testdata/hero.av", "pics", null, null, null, null, -1, mirror, false, -1);
    }

    private static Image blank(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, w, h);
        return image;
    }

    private static int rgb(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so the colour compares equal whatever alpha the platform reports.
        return p[0] & 0xffffff;
    }

    @Test
    public void avFileGivesSequencesWithPlayModesFramesAndBounds() {
        Animation a = hero(false);
        assertEquals(2, a.getSequenceCount());
        assertEquals(2, a.getFrameCount(0));
        assertEquals(1, a.getFrameCount(1));
        assertArrayEquals(new byte[] {5, 0}, a.playModes);
        assertArrayEquals(new short[] {-2, -4, 14, 8}, a.getFrameRect()); // every sequence
        assertArrayEquals(new short[] {-2, -4, 10, 8}, a.getBounds()); // sequence 0
    }

    @Test
    public void framePartsAreDrawnAtTheAnchorAndMirroredAroundIt() {
        Image image = blank(20, 12);
        Graphics g = image.getGraphics();
        Animation a = hero(true);
        a.draw(g, 0, 1, 10, 4, false); // blue half at +0, red half at +4
        assertEquals(BLUE, rgb(image, 10, 4));
        assertEquals(RED, rgb(image, 17, 7));
        assertEquals(WHITE, rgb(image, 9, 4));
        a.draw(g, 0, 0, 10, 4, true); // red|blue at -2,-4 becomes blue|red at 4..11
        assertEquals(BLUE, rgb(image, 4, 0));
        assertEquals(RED, rgb(image, 11, 3));
        assertEquals(WHITE, rgb(image, 3, 0));
    }

    // town.map: 3x2 cells of 4x4; back 1,2,1 / 2,1,1; front 0,0,3 / 0; type 0,1,1 / 2,0,0
    @Test
    public void mapLayersAreDrawnInTheViewWithTheFrontOverTheBack() {
        SpriteSheet map = new SpriteSheet();
        map.setPath("/testdata/town.map");
        map.loadPics("/testdata/pics");
        assertEquals(12, map.getWidth());
        assertEquals(8, map.getHeight());
        Image image = blank(12, 8);
        // Image x 0..7 shows map x 4..11, and image x 8 onward stays untouched.
        map.setBounds(4, 0, 8, 8); // scrolled one column to the right
        map.paintBack(image.getGraphics(), 0, 0);
        // Cell (1,0) has back 2, which is tile 1, the blue right half of rb.png. Cell (2,0) has
        // back 1, which is red.
        assertEquals(BLUE, rgb(image, 0, 0));
        assertEquals(RED, rgb(image, 7, 3));
        assertEquals(WHITE, rgb(image, 8, 0)); // outside the view
        map.paintFront(image.getGraphics(), 0, 0);
        assertEquals(GREEN, rgb(image, 7, 3)); // tile 3: the first tile of the second image
        // Front row 1 has a single entry, so cell (1,1) keeps its back tile 1, which is red.
        assertEquals(RED, rgb(image, 0, 4));
    }

    @Test
    public void mapFileComposesIntoAnImage() {
        Image image = ResourceUtils.createImageFromLayers("/testdata/town.map");
        assertEquals(12, image.getWidth());
        // Cell (0,0) has back 1, which is red. Pixel 11 lies in cell (2,0), where front tile 3 is
        // green. Pixel y 7 lies in row 1, where back 2 is blue.
        assertEquals(RED, rgb(image, 0, 0));
        assertEquals(GREEN, rgb(image, 11, 0));
        assertEquals(BLUE, rgb(image, 0, 7));
    }

    @Test
    public void wallCellsJoinIntoRowRectsAndBlockAsDoesTheOutside() {
        SpriteSheet map = new SpriteSheet();
        map.load("/testdata/town.map");
        // Row 0 holds types 1 and 1 in columns 1 and 2, which join into one rectangle 8 pixels
        // wide.
        assertArrayEquals(new short[] {4, 0, 8, 4}, map.getCollisionRects(SpriteSheet.WALL));
        assertArrayEquals(new short[] {0, 4, 4, 4}, map.getCollisionRects(2));
        // Pixels 0..3 stay inside column 0 and don't reach the wall in column 1.
        assertFalse(map.hitsTile(new short[] {0, 0, 4, 4}));
        // Pixels 2..4 reach column 1.
        assertTrue(map.hitsTile(new short[] {0, 0, 4, 4, 2, 2, 3, 3})); // second rect reaches a wall
        assertFalse(map.hitsTile(new short[] {0, 4, 4, 4})); // water does not block
        // x -1 falls in column -1, outside the map.
        assertTrue(map.hitsTile(new short[] {-1, 4, 2, 2}));
    }
}
