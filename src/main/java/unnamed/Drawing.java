package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared static UI helpers: the digit sheets, the soft-key icons, the touch hit areas, small
 * drawing primitives and random numbers.
 *
 * Digit sheets are numbered groups, each drawn from the font in its colour: one row of 13 equal
 * cells, the digits 0-9, then the sign (10: '-', but '+' in group 5, whose rows show gains), '/'
 * (11), which is '%' in groups 10 and 11, whose skill rows end a percent value with it, and '%'
 * (12), which the smith's inlay panel draws after its success chance.
 */
public final class Drawing {
    /** Cells in one digit sheet: 0-9, '-' (or '+'), '/' (or '%'), '%'. */
    static final int SHEET_CELLS = 13;

    // ---- layout constants ----
    /** Height kept free at the bottom of the menu screens for the soft-key icons. */
    static final int headerHeight = 20;
    /** Distance of the soft-key icons (and the tap targets over them) from the screen corners. */
    static final int hintMargin = 4;
    /** Width of one two-character cell in the menu popups. */
    static final int cellWidth = ResourceUtils.wideCharWidth * 2;
    /** Margin around the promotion page of the title menu. */
    static final int rowHeight = 8;
    /** Room kept at the right of a dialog's text for its scroll bar. */
    static final int textMargin = 6;
    /** Room a list keeps at its right edge for the scroll bar. */
    static final int scrollBarWidth = 5;
    /** Outer margin and inner gap of the map HUD's touch key row. */
    static final int margin = 4;
    static final int gap = 2;

    // ---- digit sheets (see loadGroup for the group of each) ----
    private static final int[] SHEET_COLORS = {0xFFFFFF, 0xFFFFFF, 0xFFD24A, 0xFF5A3C, 0x7CD8FF, 0xB9C6D6, 0xFFF08C,
            0xFFFFFF, 0xFFFFFF, 0xD4D4D4, 0x46E646, 0xFF4646};
    private static final Image[] sheets = new Image[12];

    /** Group 1: the white digits of the menus, the battle HUD and the map's touch keys. */
    static Image numberSheet;
    static byte numberW;
    static byte numberH;
    static Image digitImage;
    static byte digitWidth;
    static byte digitHeight;
    static Image icon;
    static byte iconSize;
    static byte iconHeight;
    /** Group 2: gold digits (money, stat values). */
    static Image goldSheet;
    static byte goldSheetW;
    static byte goldSheetH;
    static Image statDigitImage;
    static byte statDigitWidth;
    static byte statDigitHeight;
    /** Group 5: the digits of the battle reward and level-up rows. */
    static Image barImage;
    static byte barWidth;
    static byte barHeight;
    /** Group 6: level digits. */
    static Image levelSheet;
    static byte levelSheetW;
    static byte levelSheetH;
    /** Group 9: small digits (counts on list icons). */
    static Image smallDigitImage;
    static byte smallDigitWidth;
    static byte smallDigitHeight;
    /** Group 10: green digits for a rise; group 11: red digits for a fall. */
    static Image posColor;
    /**
     * posAlt and posBorder hold the cell width and height of posColor; negAlt and negBorder do the
     * same for negColor.
     */
    static byte posAlt;
    static byte posBorder;
    static Image negColor;
    static byte negAlt;
    static byte negBorder;

    // ---- shared images ----
    /** The yes/no icons, two cells side by side (MessageDialog loads /sys/yn.png into it). */
    static Image yesNoImage;
    /** Screens set these to null as they close; nothing loads an image into them. */
    static Image popupImage;
    static Image frameImage;
    static Image bgCache;
    static Image backgroundImage;
    static Image cachedImage;

    // ---- touch hit areas, each {x, y, width, height} ----
    static int[] softLeftRect;
    static int[] softRightRect;
    static int[] softLeftBounds;
    static int[] softRightBounds;
    static int[] hitBox;
    static int[] drawingHitBox;
    static int[] frameRect;
    static int[] lastBox;
    static int[] lastRect;
    static int[] optionBounds;
    static int[] leftArrowBounds;
    static int[] rightArrowBounds;
    /** The map HUD's touch keys "7" and "9". They stay set for the whole game. */
    static int[] leftSlot;
    static int[] rightSlot;

    private static final Random random = new Random();

    // =====================================================================================
    // Digit sheets
    // =====================================================================================

    /**
     * Loads digit group n and sets the fields that show it. Groups: 1 white (numberSheet,
     * digitImage, icon), 2 gold (goldSheet, statDigitImage), 3 and 4 the battle's red and blue
     * digits (kept loaded only), 5 battle rows (barImage), 6 level (levelSheet), 9 small
     * (smallDigitImage), 10 green rise (posColor), 11 red fall (negColor).
     */
    static void loadGroup(int group) {
        if (group <= 0 || group >= sheets.length) {
            return;
        }
        // The white digits are drawn on every screen that loads any group, so they come along.
        if (group != 1 && numberSheet == null) {
            // This cannot loop: loading group 1 sets numberSheet before the method returns.
            loadGroup(1);
        }
        if (sheets[group] == null) {
            sheets[group] = fontSheet(SHEET_COLORS[group], group == 5 ? '+' : '-', group >= 10 ? '%' : '/');
        }
        Image sheet = sheets[group];
        // A sheet has 13 equal cells. A sheet 91 pixels wide gives cells 7 pixels wide.
        byte w = (byte) (sheet.getWidth() / SHEET_CELLS);
        byte h = (byte) sheet.getHeight();
        if (group == 1) {
            numberSheet = sheet;
            numberW = w;
            numberH = h;
            digitImage = sheet;
            digitWidth = w;
            digitHeight = h;
            icon = sheet;
            iconSize = w;
            iconHeight = h;
        } else if (group == 2) {
            goldSheet = sheet;
            goldSheetW = w;
            goldSheetH = h;
            statDigitImage = sheet;
            statDigitWidth = w;
            statDigitHeight = h;
        } else if (group == 5) {
            barImage = sheet;
            barWidth = w;
            barHeight = h;
        } else if (group == 6) {
            levelSheet = sheet;
            levelSheetW = w;
            levelSheetH = h;
        } else if (group == 9) {
            smallDigitImage = sheet;
            smallDigitWidth = w;
            smallDigitHeight = h;
        } else if (group == 10) {
            posColor = sheet;
            posAlt = w;
            posBorder = h;
        } else if (group == 11) {
            negColor = sheet;
            negAlt = w;
            negBorder = h;
        }
    }

    /**
     * Releases what is loaded again on demand: the battle's digit sheets (groups 3, 4 and 5) and
     * the yes/no icons, which drawIcon fetches again when it next needs them. The sheets the
     * menus and the map load only once as they open (groups 1, 2, 6, 9, 10 and 11) stay, since
     * those screens would not load them again.
     */
    static void unloadAll() {
        // Groups 3 and 4 have no fields of their own, so clearing the cached sheets is enough for
        // them.
        sheets[3] = null;
        sheets[4] = null;
        sheets[5] = null;
        barImage = null;
        barWidth = 0;
        barHeight = 0;
        yesNoImage = null;
    }

    /**
     * A digit sheet drawn with the default font. The background is made transparent so the
     * digits sit on any panel.
     */
    private static Image fontSheet(int color, char sign, char last) {
        Font font = ResourceUtils.defaultFont;
        String cells = "0123456789" + sign + last + '%';
        int cellW = 0;
        for (int i = 0; i < cells.length(); i++) {
            cellW = Math.max(cellW, font.charWidth(cells.charAt(i)));
        }
        int cellH = font.getHeight();
        int width = cellW * SHEET_CELLS;
        Image canvas = Image.createImage(width, cellH);
        Graphics g = canvas.getGraphics();
        // The background key must differ from the digit colour. It is black, or white when the
        // digits themselves are black (colour 0).
        int key = color == 0 ? 0xFFFFFF : 0;
        g.setColor(key);
        g.fillRect(0, 0, width, cellH);
        g.setColor(color);
        g.setFont(font);
        for (int i = 0; i < cells.length(); i++) {
            // Each character is centred in a cell as wide as the widest character, so every cell
            // has the same width.
            g.drawChar(cells.charAt(i), i * cellW + cellW / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
        int[] argb = new int[width * cellH];
        canvas.getRGB(argb, 0, width, 0, 0, width, cellH);
        for (int i = 0; i < argb.length; i++) {
            // Only exact key pixels become transparent; any blended edge pixels are made fully
            // opaque.
            if ((argb[i] & 0xFFFFFF) == key) {
                argb[i] = 0;
            } else {
                argb[i] |= 0xFF000000;
            }
        }
        return Image.createRGBImage(argb, width, cellH, true);
    }

    /**
     * The one-based digit cells of a number, as RichText draws them, most significant first: 123
     * gives {2, 3, 4}, and a negative number starts with the '-' cell's id (11).
     */
    static short[] getFrameIds(int number) {
        String text = String.valueOf(number);
        short[] ids = new short[text.length()];
        for (int i = 0; i < ids.length; i++) {
            char c = text.charAt(i);
            // Cells are numbered from one. -45 gives {11, 5, 6}, where 11 is the sign cell.
            ids[i] = (short) (c == '-' ? 11 : c - '0' + 1);
        }
        return ids;
    }

    /** One image per digit cell of number, cut from a sheet of cellW × cellH cells. */
    static Image[] buildFrameImages(int number, Image sheet, int cellW, int cellH) {
        if (sheet == null || cellW <= 0 || cellH <= 0) {
            return null;
        }
        int columns = sheet.getWidth() / cellW;
        if (columns <= 0) {
            return null;
        }
        short[] ids = getFrameIds(number);
        Image[] frames = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // On the 13-cell sheets, id 11 maps to column 10 of row 0.
            int column = (ids[i] - 1) % columns;
            int row = (ids[i] - 1) / columns;
            frames[i] = Image.createImage(sheet, column * cellW, row * cellH, cellW, cellH, 0);
        }
        return frames;
    }

    /** value scaled from 0..max onto 0..length, for bar widths; 0 when max is not positive. */
    static int scale(int value, int max, int length) {
        if (max <= 0) {
            return 0;
        }
        // Nothing is clamped, so a value above max gives more than length. Value 30 of 120 over 80
        // pixels gives 20.
        return value * length / max;
    }

    // =====================================================================================
    // Soft keys and touch areas
    // =====================================================================================

    /**
     * The soft-key labels of a menu screen, drawn in the bottom corners. leftKind picks the left
     * label (0 confirm, 1 learn, 2 choose); -1 draws only the right "back" label. On touch
     * screens each label drawn becomes the tap area of its soft key.
     */
    static void drawTopBar(Graphics g, int leftKind) {
        int width = GameView.instance.width;
        int bottom = GameView.instance.height - hintMargin;
        if (leftKind >= 0) {
            softLeftRect = drawSoftLabel(g, leftKind, hintMargin, bottom, Graphics.LEFT | Graphics.BOTTOM);
        }
        softRightRect = drawSoftLabel(g, 3, width - hintMargin, bottom, Graphics.RIGHT | Graphics.BOTTOM);
        // The labels are still drawn without touch; only their tap areas are cleared.
        if (!GameConfig.touchScreen) {
            softLeftRect = null;
            softRightRect = null;
        }
    }

    /** Draws soft-key label `kind` (confirm, learn, choose, back) and returns its rectangle. */
    private static int[] drawSoftLabel(Graphics g, int kind, int x, int bottom, int anchor) {
        String[] labels = {"\u786e\u5b9a", "\u5b66\u4e60", "\u9009\u62e9", "\u8fd4\u56de"};
        int w = ResourceUtils.defaultFont.stringWidth(labels[kind]);
        int h = ResourceUtils.fontHeight;
        ResourceUtils.drawOutlinedString(g, labels[kind], x, bottom, 0xFFFFFF, 0x252525, anchor);
        // A right-anchored label ends at x, so its area starts w pixels to the left.
        int left = (anchor & Graphics.RIGHT) != 0 ? x - w : x;
        return new int[]{left, bottom - h, w, h};
    }

    /**
     * The yes/no soft-key icons. keys bit 1 draws "yes" with its left edge at leftX, bit 2 draws
     * "no" with its right edge at rightX; both stand on bottomY. On touch screens they become the
     * tap areas of the left and right soft keys.
     */
    static void drawIcon(Graphics g, byte keys, int leftX, int bottomY, int rightX) {
        // This loads the icons again after unloadAll has released them.
        if (yesNoImage == null) {
            yesNoImage = ResourceCache.loadImage("/sys/yn.png", 0);
        }
        int w;
        int h;
        if (yesNoImage != null) {
            // The two icons sit side by side, so each cell is half the image width.
            w = yesNoImage.getWidth() / 2;
            h = yesNoImage.getHeight();
        } else {
            w = ResourceUtils.defaultFont.stringWidth("\u662f");
            h = ResourceUtils.fontHeight;
        }
        if ((keys & 1) != 0) {
            if (yesNoImage != null) {
                ResourceUtils.drawImageTile(g, yesNoImage, w, h, 0, leftX, bottomY, Graphics.LEFT | Graphics.BOTTOM);
            } else {
                ResourceUtils.drawOutlinedString(g, "\u662f", leftX, bottomY, 0xFFFFFF, 0x252525, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (GameConfig.touchScreen) {
                // These areas are set only on touch screens and are never cleared here.
                softLeftRect = new int[]{leftX, bottomY - h, w, h};
            }
        }
        if ((keys & 2) != 0) {
            if (yesNoImage != null) {
                ResourceUtils.drawImageTile(g, yesNoImage, w, h, 1, rightX, bottomY, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                ResourceUtils.drawOutlinedString(g, "\u5426", rightX, bottomY, 0xFFFFFF, 0x252525, Graphics.RIGHT | Graphics.BOTTOM);
            }
            if (GameConfig.touchScreen) {
                softRightRect = new int[]{rightX - w, bottomY - h, w, h};
            }
        }
    }

    /**
     * Maps a touch point to the key code of the on-screen area under it, or 0 when it hits none.
     * Soft keys give KeyMap.softLeftCode/softRightCode, the shop's quantity arrows give left (2)
     * and right (5), the map HUD's slots give the keys '7' (55) and '9' (57), the skip label gives
     * the right soft key, and a dialog, text row or option area gives OK (8). After a hit the
     * areas are forgotten (see reset): the screen that handles the key sets its own again when it
     * draws, so an area of a screen just closed cannot answer a later touch.
     */
    static short hitTest(int x, int y) {
        short key = areaKey(x, y);
        // Only a hit forgets the areas; a miss leaves them in place for the next touch.
        if (key != 0) {
            reset();
        }
        return key;
    }

    private static short areaKey(int x, int y) {
        // The order of these checks decides overlaps: soft keys first, then arrows, then map
        // slots, then OK areas.
        if (inside(softLeftRect, x, y) || inside(softLeftBounds, x, y)) {
            return KeyMap.softLeftCode;
        }
        if (inside(softRightRect, x, y) || inside(softRightBounds, x, y) || inside(drawingHitBox, x, y)) {
            return KeyMap.softRightCode;
        }
        if (inside(leftArrowBounds, x, y)) {
            return 2;
        }
        if (inside(rightArrowBounds, x, y)) {
            return 5;
        }
        // The map slots count only in state 5 with subState 0, even though they stay set.
        if (GameView.state == 5 && GameView.instance.gameScreen != null && GameView.instance.gameScreen.subState == 0) {
            if (inside(leftSlot, x, y)) {
                return 55;
            }
            if (inside(rightSlot, x, y)) {
                return 57;
            }
        }
        if (inside(hitBox, x, y) || inside(frameRect, x, y) || inside(lastBox, x, y) || inside(lastRect, x, y)
                || inside(optionBounds, x, y)) {
            return 8;
        }
        return 0;
    }

    private static boolean inside(int[] rect, int x, int y) {
        // Right and bottom edges are excluded. {10, 10, 5, 5} covers x and y from 10 to 14.
        return rect != null && x >= rect[0] && y >= rect[1] && x < rect[0] + rect[2] && y < rect[1] + rect[3];
    }

    /**
     * Forgets the tap areas of the screen just left; the screens set them again as they draw.
     * The map HUD's slots are kept.
     */
    static void reset() {
        softLeftRect = null;
        softRightRect = null;
        softLeftBounds = null;
        softRightBounds = null;
        hitBox = null;
        drawingHitBox = null;
        frameRect = null;
        lastBox = null;
        lastRect = null;
        optionBounds = null;
        leftArrowBounds = null;
        rightArrowBounds = null;
    }

    /** Debug overlay: outlines every tap area that is set. */
    static void draw(Graphics g) {
        int[][] rects = {softLeftRect, softRightRect, softLeftBounds, softRightBounds, hitBox, drawingHitBox, frameRect,
                lastBox, lastRect, optionBounds, leftArrowBounds, rightArrowBounds, leftSlot, rightSlot};
        g.setColor(0x00FF00);
        for (int i = 0; i < rects.length; i++) {
            if (rects[i] != null) {
                // The -1 keeps the outline on the last pixel inside the area.
                g.drawRect(rects[i][0], rects[i][1], rects[i][2] - 1, rects[i][3] - 1);
            }
        }
    }

    // =====================================================================================
    // Drawing primitives
    // =====================================================================================

    /** A two-tone horizontal rule at y, from x over width pixels. */
    static void drawDivider(Graphics g, int x, int y, int width) {
        g.setColor(0x3A2A1A);
        g.drawLine(x, y, x + width - 1, y);
        g.setColor(0xB9A582);
        // The lighter line is inset by one pixel at both ends.
        g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
    }

    /** Marks a focused box: a double outline whose inner line blinks with the frame counter. */
    static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x741207);
        g.drawRect(x, y, width - 1, height - 1);
        // Four frames with the inner line, four without.
        if (GameView.instance.frameCounter % 8 < 4) {
            g.setColor(0xE77714);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
    }

    /**
     * A left-pointing arrow at x and a right-pointing one at x + width, centred on y, that nudge
     * outwards every few frames.
     */
    static void drawArrow(Graphics g, int x, int y, int width) {
        // Five frames at rest, then five frames pushed out by one pixel.
        int shift = GameView.instance.frameCounter % 10 < 5 ? 0 : 1;
        g.setColor(0xFFE257);
        g.fillTriangle(x - shift - 6, y, x - shift, y - 5, x - shift, y + 5);
        g.fillTriangle(x + width + shift, y - 5, x + width + shift, y + 5, x + width + shift + 6, y);
    }

    /**
     * A vertical scroll bar of the given width: the track over height, and a thumb of size
     * percent of it placed at position percent (0 top, 100 bottom).
     */
    static void drawScrollBar(Graphics g, int x, int y, int height, int trackColor, int thumbColor, int size, int position,
            int width) {
        // Only the upper bound of size is clamped; a small or negative thumb is raised to at least
        // width just below.
        if (size > 100) {
            size = 100;
        }
        if (position < 0) {
            position = 0;
        } else if (position > 100) {
            position = 100;
        }
        g.setColor(trackColor);
        g.fillRect(x, y, width, height);
        int thumb = height * size / 100;
        if (thumb < width) {
            thumb = width;
        }
        // Height 100, size 20 and position 50 give a 20-pixel thumb that starts 40 pixels down.
        int thumbY = y + (height - thumb) * position / 100;
        g.setColor(thumbColor);
        g.fillRect(x, thumbY, width, thumb);
    }

    /**
     * Text in a box: it is wrapped to width; if the lines fit they are drawn as they are,
     * otherwise the text scrolls, sideways in a one-line box and upwards in a taller one. gap is
     * the blank space in pixels before the text comes round again, speed the pixels moved per
     * 50 ms.
     */
    static void drawText(Graphics g, String text, int x, int y, int width, int height, int gap, int speed, int color) {
        if (text == null || width <= 0 || height <= 0) {
            return;
        }
        Font font = ResourceUtils.defaultFont;
        int lineH = ResourceUtils.fontHeight;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        g.setColor(color);
        g.setFont(font);
        // The scroll follows the clock, not the frame counter, so it moves at the same pace at any
        // frame rate. A speed of 0 keeps the text still.
        long tick = System.currentTimeMillis() / 50 * speed;
        // A box shorter than two lines scrolls sideways.
        if (height < lineH * 2) {
            int textW = font.stringWidth(text);
            if (textW <= width) {
                g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
            } else {
                int period = textW + gap;
                // With text 120 wide and a gap of 20 the period is 140. At offset 130 the second
                // copy starts 10 pixels right of x and fills the gap.
                int offset = (int) (tick % period);
                g.drawString(text, x - offset, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(text, x - offset + period, y, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            String[] lines = ResourceUtils.wrapText(text, width);
            // When wrapText returns null, total is 0 and nothing scrolls.
            int total = lines == null ? 0 : lines.length * lineH;
            int offset = 0;
            int period = total + gap;
            if (total > height) {
                // total is above height, and height is positive, so period is never 0 here.
                offset = (int) (tick % period);
            }
            for (int i = 0; lines != null && i < lines.length; i++) {
                g.drawString(lines[i], x, y - offset + i * lineH, Graphics.LEFT | Graphics.TOP);
                if (total > height) {
                    g.drawString(lines[i], x, y - offset + period + i * lineH, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Puts back the clip saved above, since clipRect only narrows it.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** The part (sx, sy, w, h) of image drawn at (x, y) with the anchor, untransformed. */
    static void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor) {
        if (image != null) {
            g.drawRegion(image, sx, sy, w, h, 0, x, y, anchor);
        }
    }

    // =====================================================================================
    // Misc
    // =====================================================================================

    /** A random whole number from min to max, both included (max may be below min). */
    static int randomRange(int min, int max) {
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        // The shift keeps the random number non-negative before the modulo. The span max - min + 1
        // must fit in an int.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    /** Vibrates the phone for duration ms, repeated times times (nothing when times is 0). */
    static void vibrate(int times, int duration) {
        if (times > 0 && Main.instance != null) {
            // This is one vibration of duration × times ms, not separate pulses.
            Display.getDisplay(Main.instance).vibrate(duration * times);
        }
    }

    /** Returns a new array one longer than sprites (null counts as empty) ending with sprite. */
    static Sprite[] appendSprite(Sprite[] sprites, Sprite sprite) {
        int n = sprites == null ? 0 : sprites.length;
        Sprite[] result = new Sprite[n + 1];
        if (n > 0) {
            System.arraycopy(sprites, 0, result, 0, n);
        }
        result[n] = sprite;
        return result;
    }

    /** As appendSprite(Sprite[], Sprite), for animation lists. */
    static Sprite2[] appendSprite(Sprite2[] sprites, Sprite2 sprite) {
        int n = sprites == null ? 0 : sprites.length;
        Sprite2[] result = new Sprite2[n + 1];
        if (n > 0) {
            System.arraycopy(sprites, 0, result, 0, n);
        }
        result[n] = sprite;
        return result;
    }
}
