/*
 * Turns marked-up strings and queued images, sprites and blanks into a flat list of items, each
 * tagged with a logical line, and paints those lines inside a fixed rectangle. Three parallel
 * stores hold the model: items has the drawable object, itemRows an int row whose first three
 * entries are line, width and height, and itemTypes the item kind, so index i in one store refers
 * to the same item in the others. parseText wraps text against width as it reads it, while the add
 * methods fill a pending queue that commitPending moves onto one new line. Painting either scrolls
 * every line like a marquee (paintScrolling) or, after computePages has split lines by height,
 * shows one page at a time.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rich text/style renderer.
 * <p>
 * Parses formatted strings into styled items and paints them with scrolling
 * and pagination support.
 */
public final class RichText {
    /** Origin X position. */
    short originX;
    /** Origin Y position. */
    private short originY;
    /** Area width. */
    private short width;
    /** Area height. */
    short height;
    /** Predefined color palette. */
    private int[] palette = {10302234, 65280, 255, 16750080};
    /** Rendered text items. */
    private Vector items;
    /** Per-item row metadata. */
    private int[][] itemRows;
    /** Per-item type identifiers. */
    private byte[] itemTypes;
    /** Last line index. */
    private short lineIndex;
    /** Per-line style identifiers. */
    private byte[] lineStyles;
    /** Horizontal scroll offset. */
    private short scrollX;
    /** Vertical scroll offset. */
    private short scrollY;
    /** Scroll idle counter. */
    private short idleTicks;
    /** Scroll idle threshold. */
    private short idleLimit;
    /** Cached page count. */
    private byte pageCount;
    /** Current page index. */
    private byte pageIndex;
    /** Pending text items. */
    Vector pendingItems;
    /** Pending image/text parameters. */
    int[][] pendingRows;
    /** Pending item types. */
    byte[] pendingTypes;
    /** Line start indices per page. */
    private short[] pageStarts;

    /**
     * Constructor.
     * Initializes text storage.
     */
    public RichText() {
        // Both vectors start empty while the parallel arrays and lineStyles start null; the append
        // helpers receive null arrays as their first argument, the readers below check for null,
        // and getLineCount reports zero until items holds an element.
        this.pendingItems = new Vector();
        this.items = new Vector();
        this.itemRows = null;
        this.itemTypes = null;
        this.lineIndex = 0;
        this.lineStyles = null;
    }

    /**
     * Sets the draw origin.
     *
     * @param x origin x
     * @param y origin y
     */
    public final void setOrigin(final int x, final int y) {
        // Origin and size are kept as shorts, so values outside the short range are cut by the
        // casts; every paint method measures from these four fields.
        this.originX = (short) x;
        this.originY = (short) y;
    }

    /**
     * Sets the draw size.
     *
     * @param w width
     * @param h height
     */
    public final void setSize(final int w, final int h) {
        // width must be set before text is parsed, because parseText wraps lines by comparing
        // running widths against it, and height must be set before computePages splits lines into
        // pages.
        this.width = (short) w;
        this.height = (short) h;
    }

    /**
     * Draws one logical line.
     *
     * @param graphics graphics context
     * @param line     line index
     * @param drawX    horizontal draw offset
     * @param drawY    vertical draw offset
     * @param style    alignment: 1 right, 2 centered, otherwise left
     */
    public final void drawLine(final Graphics graphics, final int line, final int drawX, final int drawY, final int style) {
        short x = (short) drawX;
        short lineWidth = this.getLineWidth(line);
        if (style == 1) {
            x = (short) (x + (this.width - lineWidth));
        } else if (style == 2) {
            x = (short) (x + ((this.width - lineWidth) / 2));
        }
        // Every item row is scanned and only those on the requested line are drawn, in the order
        // they were added, so items appear left to right in insertion order and x advances by each
        // row's stored width.
        for (int i = 0; this.itemRows != null && i < this.itemRows.length; ++i) {
            final int rowLine = this.itemRows[i][0];
            if (line == rowLine) {
                final short rowHeight = this.getLineHeight(rowLine);
                final short itemWidth = (short) this.itemRows[i][1];
                // Plain text is centered vertically in the line using the shared font height;
                // anchor 20 is Graphics.TOP | Graphics.LEFT, used for every item here.
                if (this.itemTypes[i] == 0) {
                    graphics.setColor(this.itemRows[i][3]);
                    graphics.drawString((String) this.items.elementAt(i), x, drawY + (rowHeight - ResourceUtils.fontHeight) / 2, 20);
                } else if (this.itemTypes[i] == 3) {
                    final int fgColor = this.itemRows[i][3];
                    final int bgColor = this.itemRows[i][4];
                    ResourceUtils.drawOutlinedString(graphics, (String) this.items.elementAt(i), x, drawY + (rowHeight - ResourceUtils.fontHeight) / 2, fgColor, bgColor, 20);
                } else if (this.itemTypes[i] == 1) {
                    Image img;
                    if ((img = (Image) this.items.elementAt(i)) != null) {
                        graphics.drawImage(img, x, drawY + (rowHeight - img.getHeight()) / 2, 20);
                    }
                } else if (this.itemTypes[i] == 2) {
                    final Image sheet = (Image) this.items.elementAt(i);
                    final byte frameW = (byte) this.itemRows[i][1];
                    final byte frameH = (byte) this.itemRows[i][2];
                    final byte frameIndex = (byte) this.itemRows[i][3];
                    ResourceUtils.drawImageTile(graphics, sheet, frameW, frameH, frameIndex, x, drawY + (rowHeight - frameH) / 2, 20);
                } else if (this.itemTypes[i] == 4) {
                    final Sprite2 animation;
                    (animation = (Sprite2) this.items.elementAt(i)).setPosition(x, drawY + (rowHeight - this.itemRows[i][2]) / 2);
                    animation.draw(graphics);
                    if (GameView.instance.frameCounter % 2 == 0) {
                        animation.nextFrame(true);
                    }
                } else if (this.itemTypes[i] == 6) {
                    final Image[] pair = (Image[]) this.items.elementAt(i);
                    short offset = 0;
                    for (byte j = 0; pair != null && j < pair.length; ++j) {
                        if (pair[j] != null) {
                            graphics.drawImage(pair[j], x + offset, drawY + (rowHeight - pair[j].getHeight()) / 2, 20);
                            offset = (short) (offset + pair[j].getWidth());
                        }
                    }
                } else if (this.itemTypes[i] == 7) {
                    final Image sheet = (Image) this.items.elementAt(i);
                    final byte frameW = (byte) this.itemRows[i][3];
                    final byte frameH = (byte) this.itemRows[i][4];
                    byte col = 5;
                    short offset = 0;
                    while (this.itemRows[i].length > 5 && col < this.itemRows[i].length) {
                        // The stored indices are one-based, so one is subtracted before the tile
                        // is cut.
                        ResourceUtils.drawImageTile(graphics, sheet, frameW, frameH, (byte) this.itemRows[i][col] - 1, x + offset, drawY + (rowHeight - frameH) / 2, 20);
                        offset = (short) (offset + frameW);
                        ++col;
                    }
                }
                // Blank items (kind 5) have no drawing branch and only push x on by their width.
                x = (short) (x + itemWidth);
            }
        }
    }

    /**
     * Paints all items.
     *
     * @param graphics graphics context
     * @param mode     not used
     */
    public final void paint(final Graphics graphics, final int mode) {
        // mode is ignored; this is always a vertical scroll that uses each line's own alignment.
        this.paintScrolling(graphics, 0, -1);
    }

    /**
     * Paints the content with scrolling.
     *
     * @param graphics graphics context
     * @param axis     0 for vertical, otherwise horizontal
     * @param align    alignment, or negative to use each line's own
     */
    public final void paintScrolling(final Graphics graphics, final int axis, final int align) {
        // The pause length is reset to eight calls on every paint, so the scroll waits eight
        // frames at each end.
        this.idleLimit = 8;
        // The caller's clip is saved and restored at the end, because setClip replaces the clip
        // with the text area and would otherwise leak into later drawing.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipW = graphics.getClipWidth();
        final int clipH = graphics.getClipHeight();
        if (GameConfig.debug) {
            graphics.setColor(16711680);
            graphics.drawRect(this.originX, this.originY, this.width, this.height);
        }
        graphics.setClip(this.originX, this.originY, this.width, this.height);
        // Vertical mode stacks lines top to bottom, each as tall as its tallest item.
        if (axis == 0) {
            final short lineCount = this.getLineCount();
            short offsetY = 0;
            for (int i = 0; i < lineCount; ++i) {
                final short rowHeight = this.getLineHeight(i);
                int style = 0;
                // A negative align picks the style recorded for that line, falling back to left
                // when lineStyles is shorter than the line count.
                if (align < 0) {
                    if (this.lineStyles != null && i < this.lineStyles.length) {
                        style = this.lineStyles[i];
                    }
                } else {
                    style = align;
                }
                // Lines more than one line height outside the area are skipped, so only lines at
                // least partly visible are drawn.
                if (offsetY + this.scrollY > -rowHeight && offsetY + this.scrollY < this.height + rowHeight) {
                    this.drawLine(graphics, i, this.originX, this.originY + this.scrollY + offsetY, style);
                }
                offsetY = (short) (offsetY + rowHeight);
            }
            // When content is taller than the area it pauses eight calls, then moves up 2 pixels
            // per call until its bottom meets the area's; with height 40 and content 50 that takes
            // five calls, after which idleTicks restarts at zero.
            if (this.scrollY + this.height() > this.height) {
                if (this.idleTicks < this.idleLimit) {
                    ++this.idleTicks;
                } else {
                    this.scrollY -= 2;
                    if (this.scrollY + this.height() <= this.height) {
                        this.idleTicks = 0;
                    }
                }
            } else if (this.idleTicks < this.idleLimit) {
                ++this.idleTicks;
            } else if (this.scrollY < 0) {
                this.scrollY = 0;
                this.idleTicks = 0;
            }
        } else {
            final short lineCount = this.getLineCount();
            short offsetX = 0;
            for (int i = 0; i < lineCount; ++i) {
                this.drawLine(graphics, i, this.originX + offsetX + this.scrollX, this.originY, 0);
                offsetX = (short) (offsetX + this.getLineWidth(i));
            }
            // The same pause, move by 2 and return cycle as the vertical case runs on scrollX,
            // measured against the strip's summed width.
            if (this.scrollX + offsetX > this.width) {
                if (this.idleTicks < this.idleLimit) {
                    ++this.idleTicks;
                } else {
                    this.scrollX -= 2;
                    if (this.scrollX + offsetX <= this.width) {
                        this.idleTicks = 0;
                    }
                }
            } else if (this.idleTicks < this.idleLimit) {
                ++this.idleTicks;
            } else if (this.scrollX < 0) {
                this.scrollX = 0;
                this.idleTicks = 0;
            }
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Returns the width of a logical line.
     *
     * @param line line index
     * @return line width
     */
    public final short getLineWidth(final int line) {
        // Sums the stored widths of every item on the line; each call scans all rows, and the
        // total is kept as a short.
        short width = 0;
        for (short i = 0; this.itemRows != null && i < this.itemRows.length; ++i) {
            final int rowLine;
            if ((rowLine = this.itemRows[i][0]) == line) {
                width = (short) (width + this.itemRows[i][1]);
            }
        }
        return width;
    }

    /**
     * Returns the tallest item height on a logical line.
     *
     * @param line line index
     * @return line height
     */
    public final short getLineHeight(final int line) {
        // The line height is the tallest item on it; blanks carry height 0 and so never raise it,
        // and a line with no items has height 0.
        short height = 0;
        for (short i = 0; this.itemRows != null && i < this.itemRows.length; ++i) {
            final int rowLine = this.itemRows[i][0];
            final short itemHeight = (short) this.itemRows[i][2];
            if (rowLine == line && height < itemHeight) {
                height = itemHeight;
            }
        }
        return height;
    }

    /**
     * Returns the total height of all lines.
     *
     * @return total height
     */
    public final short height() {
        // Each getLineHeight call scans all rows, so this costs lines times items and runs on
        // every paintScrolling call.
        short total = 0;
        for (short i = 0; i < this.getLineCount(); ++i) {
            total = (short) (total + this.getLineHeight(i));
        }
        return total;
    }

    /**
     * Returns the number of logical lines.
     *
     * @return line count
     */
    public final short getLineCount() {
        // lineIndex is the index of the last line, so the count is one more; with no items the
        // count is zero even if lineIndex was moved.
        if (this.items != null && this.items.size() > 0) {
            return (short) (this.lineIndex + 1);
        }
        return 0;
    }

    /**
     * Parses and appends formatted text with the default line style.
     *
     * @param text      source text
     * @param delimiter tokenization delimiter
     * @param color     default fill color
     */
    public final void addText(final String text, final String delimiter, final int color) {
        // Style 0 makes the parsed lines left aligned unless painting passes a fixed alignment.
        this.parseText(text, delimiter, color, (byte) 0);
    }

    /**
     * Parses and appends formatted text.
     *
     * @param text      source text
     * @param delimiter tokenization delimiter
     * @param color     default fill color
     * @param style     default line style
     */
    private void parseText(final String text, final String delimiter, final int color, final byte style) {
        // A null text adds nothing; a null result from splitString also ends parsing without
        // change.
        if (text != null) {
            String[] lines;
            if ((lines = ResourceUtils.splitString(text, "\r\n")) != null) {
                String[] segments = null;
                // A null, empty or CRLF delimiter keeps one segment per text line; any other
                // delimiter splits each line again, and every piece becomes its own line.
                if (delimiter == null || delimiter.equals("") || delimiter.equals("\r\n")) {
                    segments = lines;
                } else {
                    final Vector list = new Vector();
                    for (int i = 0; i < lines.length; ++i) {
                        final String[] array = ResourceUtils.splitString(lines[i], delimiter);
                        for (int j = 0; array != null && j < array.length; ++j) {
                            list.addElement(array[j]);
                        }
                    }
                    if (list.size() > 0) {
                        segments = new String[list.size()];
                        list.copyInto(segments);
                    }
                }
                // New items collect in these temporary stores and are appended to the model only
                // at the end; tmpType is the open tag kind (0 text, 1 img, 2 img1, 3 outlined, 4
                // av), tmpFirst the fill color and tmpSecond the outline color, -1 when none.
                byte[] tmpTypes = null;
                final Vector tmpItems = new Vector();
                final Vector tmpRows = new Vector();
                byte tmpType = 0;
                int tmpFirst = color;
                int tmpSecond = -1;
                // If earlier content exists, the new text begins on a fresh line rather than
                // joining the last one.
                if (this.lineStyles != null && segments != null) {
                    ++this.lineIndex;
                }
                for (int i = 0; segments != null && i < segments.length; ++i) {
                    // Every segment after the first starts its own line.
                    if (i != 0) {
                        ++this.lineIndex;
                    }
                    // currentX and rowHeight hold the size of the item just built, totalWidth the
                    // running width of the current line used for wrapping.
                    short currentX = 0;
                    short rowHeight = 0;
                    short totalWidth = 0;
                    final StringBuffer buffer = new StringBuffer("");
                    final String segment = segments[i];
                    char c = '\0';
                    short j = 0;
                    while (j < segment.length()) {
                        // A '<' starts markup; each test reads characters at fixed offsets after
                        // it, so tags must be written in full.
                        if ((c = segment.charAt(j)) == '<') {
                            // A closing tag ends the open tag and emits its item, whose kind
                            // depends on which opening tag set tmpType.
                            if (segment.charAt(j + 1) == '/' && segment.charAt(j + 2) == '>') {
                                // img1 content reads name-width-height-frame: name-16-12-3 loads
                                // the named image and stores row {line, 16, 12, 3}, so drawLine
                                // cuts frame 3 as a 16 by 12 tile.
                                if (tmpType == 2) {
                                    final String[] array2;
                                    final String string = (array2 = ResourceUtils.splitString(buffer.toString(), "-"))[0];
                                    final Image loadedImage;
                                    // If the image fails to load, nothing is added to any of the
                                    // three stores, which keeps them aligned.
                                    if ((loadedImage = ResourceCache.loadImage(string, 0)) != null) {
                                        tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 2);
                                        tmpItems.addElement(loadedImage);
                                        final byte byte_ = ResourceUtils.parseByte(array2[1]);
                                        final byte byte_2 = ResourceUtils.parseByte(array2[2]);
                                        final byte byte_3 = ResourceUtils.parseByte(array2[3]);
                                        currentX = byte_;
                                        rowHeight = byte_2;
                                        totalWidth = (short) (totalWidth + currentX);
                                        // An image that does not fit moves to a new line, and that
                                        // line's width starts at the image's own width.
                                        if (totalWidth > this.width) {
                                            ++this.lineIndex;
                                            this.lineStyles = ResourceUtils.appendByte(this.lineStyles, style);
                                            totalWidth = (short) currentX;
                                        }
                                        tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight, byte_3});
                                    }
                                } else if (tmpType == 1) {
                                    final String string = buffer.toString();
                                    final Image loadedImage;
                                    if ((loadedImage = ResourceCache.loadImage(string, 0)) != null) {
                                        tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 1);
                                        tmpItems.addElement(loadedImage);
                                        currentX = (short) loadedImage.getWidth();
                                        rowHeight = (short) loadedImage.getHeight();
                                        totalWidth = (short) (totalWidth + currentX);
                                        if (totalWidth > this.width) {
                                            ++this.lineIndex;
                                            this.lineStyles = ResourceUtils.appendByte(this.lineStyles, style);
                                            totalWidth = (short) currentX;
                                        }
                                        tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight});
                                    }
                                } else if (tmpType == 4) {
                                    final String s = buffer.toString();
                                    final Sprite2 item;
                                    (item = new Sprite2()).sheet = ResourceCache.loadSheet(s, "pics", 0);
                                    tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 4);
                                    tmpItems.addElement(item);
                                    short[] array3 = null;
                                    if ((array3 = item.getBounds()) != null) {
                                        currentX = array3[2];
                                        rowHeight = array3[3];
                                    }
                                    totalWidth = (short) (totalWidth + currentX);
                                    if (totalWidth > this.width) {
                                        ++this.lineIndex;
                                        this.lineStyles = ResourceUtils.appendByte(this.lineStyles, style);
                                        totalWidth = (short) currentX;
                                    }
                                    tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight});
                                } else {
                                    if (tmpType == 3) {
                                        tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 3);
                                    } else {
                                        tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 0);
                                    }
                                    tmpItems.addElement(buffer.toString());
                                    currentX = (short) ResourceUtils.defaultFont.stringWidth(buffer.toString());
                                    rowHeight = (short) ResourceUtils.fontHeight;
                                    tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight, tmpFirst, tmpSecond});
                                    tmpFirst = color;
                                    if (tmpType == 3) {
                                        tmpSecond = -1;
                                    }
                                }
                                // Advancing by two here plus the loop's step moves past the whole
                                // three-character closing tag.
                                j += 2;
                                tmpType = 0;
                                buffer.delete(0, buffer.length());
                                // A closing tag at the end of the segment ends the line: its style
                                // is recorded and totalWidth is zeroed, so the tail flush after
                                // the loop adds no second style.
                                if (j >= segment.length() - 1) {
                                    this.lineStyles = ResourceUtils.appendByte(this.lineStyles, style);
                                    totalWidth = 0;
                                }
                            } else if (segment.charAt(j + 1) == '0' && (segment.charAt(j + 2) == 'x' || segment.charAt(j + 2) == 'X') && segment.charAt(j + 9) == '-') {
                                // Before any opening tag, text gathered so far is emitted as a
                                // plain item in the current fill color, so each color change
                                // begins a new item.
                                if (buffer.length() > 0) {
                                    tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 0);
                                    tmpItems.addElement(buffer.toString());
                                    currentX = (short) ResourceUtils.defaultFont.stringWidth(buffer.toString());
                                    rowHeight = (short) ResourceUtils.fontHeight;
                                    tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight, tmpFirst});
                                    buffer.delete(0, buffer.length());
                                }
                                // Both 8-character codes, including their 0x prefix, are handed to
                                // ResourceUtils.parseInt as they stand.
                                tmpFirst = ResourceUtils.parseInt(segment.substring(j + 1, j + 9));
                                tmpSecond = ResourceUtils.parseInt(segment.substring(j + 10, j + 18));
                                tmpType = 3;
                                j += 18;
                            } else if (segment.charAt(j + 1) == '0' && (segment.charAt(j + 2) == 'x' || segment.charAt(j + 2) == 'X')) {
                                if (buffer.length() > 0) {
                                    tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 0);
                                    tmpItems.addElement(buffer.toString());
                                    currentX = (short) ResourceUtils.defaultFont.stringWidth(buffer.toString());
                                    rowHeight = (short) ResourceUtils.fontHeight;
                                    tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight, tmpFirst});
                                    buffer.delete(0, buffer.length());
                                }
                                tmpFirst = ResourceUtils.parseInt(segment.substring(j + 1, j + 9));
                                j += 9;
                                tmpType = 0;
                            } else if (segment.charAt(j + 1) != '/' && segment.charAt(j + 2) == '>') {
                                if (buffer.length() > 0) {
                                    tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 0);
                                    tmpItems.addElement(buffer.toString());
                                    currentX = (short) ResourceUtils.defaultFont.stringWidth(buffer.toString());
                                    rowHeight = (short) ResourceUtils.fontHeight;
                                    tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight, tmpFirst});
                                    buffer.delete(0, buffer.length());
                                }
                                tmpFirst = this.palette[ResourceUtils.parseInt(segment.substring(j + 1, j + 2)) - 1];
                                tmpType = 0;
                                j += 2;
                            } else if (segment.charAt(j + 2) == '-' && segment.charAt(j + 4) == '>') {
                                if (buffer.length() > 0) {
                                    tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 0);
                                    tmpItems.addElement(buffer.toString());
                                    currentX = (short) ResourceUtils.defaultFont.stringWidth(buffer.toString());
                                    rowHeight = (short) ResourceUtils.fontHeight;
                                    tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight, tmpFirst});
                                    buffer.delete(0, buffer.length());
                                }
                                tmpFirst = this.palette[ResourceUtils.parseInt(segment.substring(j + 1, j + 2)) - 1];
                                tmpSecond = this.palette[ResourceUtils.parseInt(segment.substring(j + 3, j + 4)) - 1];
                                tmpType = 3;
                                j += 4;
                            } else if (segment.substring(j + 1, j + 4).equals("img") && segment.charAt(j + 4) == '>') {
                                if (buffer.length() > 0) {
                                    tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 0);
                                    tmpItems.addElement(buffer.toString());
                                    currentX = (short) ResourceUtils.defaultFont.stringWidth(buffer.toString());
                                    rowHeight = (short) ResourceUtils.fontHeight;
                                    tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight, tmpFirst});
                                    buffer.delete(0, buffer.length());
                                }
                                j += 4;
                                tmpType = 1;
                            } else if (segment.substring(j + 1, j + 5).equals("img1") && segment.charAt(j + 5) == '>') {
                                if (buffer.length() > 0) {
                                    tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 0);
                                    tmpItems.addElement(buffer.toString());
                                    currentX = (short) ResourceUtils.defaultFont.stringWidth(buffer.toString());
                                    rowHeight = (short) ResourceUtils.fontHeight;
                                    tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight, tmpFirst});
                                    buffer.delete(0, buffer.length());
                                }
                                j += 5;
                                tmpType = 2;
                            } else if (segment.substring(j + 1, j + 3).equals("av") && segment.charAt(j + 3) == '>') {
                                if (buffer.length() > 0) {
                                    tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 0);
                                    tmpItems.addElement(buffer.toString());
                                    currentX = (short) ResourceUtils.defaultFont.stringWidth(buffer.toString());
                                    rowHeight = (short) ResourceUtils.fontHeight;
                                    tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight, tmpFirst});
                                    buffer.delete(0, buffer.length());
                                }
                                j += 3;
                                tmpType = 4;
                            }
                        } else {
                            // Only characters inside text runs (kind 0 or 3) add to the line
                            // width; tag contents such as file names are collected without being
                            // measured.
                            final byte byte_ = (byte) ResourceUtils.defaultFont.charWidth(segment.charAt(j));
                            if (tmpType == 0 || tmpType == 3) {
                                totalWidth = (short) (totalWidth + byte_);
                            }
                            buffer.append(segment.charAt(j));
                            // Wrapping example: with width 50 and 6-pixel characters, the ninth
                            // character brings the sum to 54, so the first eight are emitted, a
                            // new line begins and the ninth is read again.
                            if (totalWidth > this.width) {
                                buffer.deleteCharAt(buffer.length() - 1);
                                if (tmpType == 3) {
                                    tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 3);
                                } else {
                                    tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 0);
                                }
                                tmpItems.addElement(buffer.toString());
                                currentX = (short) ResourceUtils.defaultFont.stringWidth(buffer.toString());
                                rowHeight = (short) ResourceUtils.fontHeight;
                                tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight, tmpFirst, tmpSecond});
                                ++this.lineIndex;
                                this.lineStyles = ResourceUtils.appendByte(this.lineStyles, style);
                                totalWidth = 0;
                                buffer.delete(0, buffer.length());
                                // Stepping back makes the loop reread the character that did not
                                // fit, now counted on the new line.
                                --j;
                            }
                        }
                        ++j;
                    }
                    // Text left at the end of a segment is emitted and its line's style recorded;
                    // a segment that ended with a closing tag skips this because totalWidth was
                    // zeroed.
                    if (totalWidth > 0 && buffer.length() > 0) {
                        if (tmpType == 3) {
                            tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 3);
                        } else {
                            tmpTypes = ResourceUtils.appendByte(tmpTypes, (byte) 0);
                        }
                        tmpItems.addElement(buffer.toString());
                        currentX = (short) ResourceUtils.defaultFont.stringWidth(buffer.toString());
                        rowHeight = (short) ResourceUtils.fontHeight;
                        tmpRows.addElement(new int[]{this.lineIndex, currentX, rowHeight, tmpFirst, tmpSecond});
                        this.lineStyles = ResourceUtils.appendByte(this.lineStyles, style);
                    }
                }
                // The temporary items are appended in order, so their positions match the rows and
                // types appended below.
                if (tmpItems.size() > 0) {
                    if (this.items == null) {
                        this.items = new Vector();
                    }
                    for (int i = 0; i < tmpItems.size(); ++i) {
                        this.items.addElement(tmpItems.elementAt(i));
                    }
                }
                if (tmpRows.size() > 0) {
                    for (int i = 0; i < tmpRows.size(); ++i) {
                        this.itemRows = ResourceUtils.appendIntArray(this.itemRows, (int[]) tmpRows.elementAt(i));
                    }
                }
                // Types are appended one at a time, in the same order as the items and rows.
                for (int i = 0; tmpTypes != null && i < tmpTypes.length; ++i) {
                    this.itemTypes = ResourceUtils.appendByte(this.itemTypes, tmpTypes[i]);
                }
            }
        }
    }

    /**
     * Parses and appends a batch of formatted strings with a fixed color,
     * splitting on line breaks only.
     *
     * @param texts     source strings
     * @param delimiter not used
     * @param style     not used
     */
    public final void addTexts(final String[] texts, final String delimiter, final int style) {
        // Every string is parsed with the same fixed fill color, split on CRLF only, left aligned,
        // and starts on a new line when earlier content exists; delimiter and style are ignored.
        for (int i = 0; texts != null && i < texts.length; ++i) {
            this.parseText(texts[i], null, 12185686, (byte) 0);
        }
    }

    /**
     * Commits pending items into the rich text model, centered.
     */
    public final void finishPending() {
        // Style 2 centers the committed line when painting uses each line's own style.
        this.commitPending((byte) 2);
    }

    /**
     * Commits queued pending items into the rich text model.
     *
     * @param color line style of the committed line
     */
    public final void commitPending(final byte color) {
        // Nothing happens unless items and types are both queued; the queue then stays as it is.
        if (this.pendingItems != null && this.pendingItems.size() > 0 && this.pendingTypes != null) {
            if (this.items.size() > 0) {
                ++this.lineIndex;
            }
            // The whole batch becomes a single line with one recorded style; it is not wrapped, so
            // it may be wider than the area.
            this.lineStyles = ResourceUtils.appendByte(this.lineStyles, color);
            for (short i = 0; i < this.pendingItems.size(); ++i) {
                // Index i picks the matching entries from pendingItems, pendingRows and
                // pendingTypes, which the add methods fill together.
                if (this.pendingTypes[i] == 1) {
                    final Image img;
                    if ((img = (Image) this.pendingItems.elementAt(i)) != null) {
                        this.items.addElement(img);
                        this.itemRows = ResourceUtils.appendIntArray(this.itemRows, new int[]{this.lineIndex, img.getWidth(), img.getHeight()});
                        this.itemTypes = ResourceUtils.appendByte(this.itemTypes, (byte) 1);
                    }
                } else if (this.pendingTypes[i] == 2) {
                    final Image img;
                    if ((img = (Image) this.pendingItems.elementAt(i)) != null) {
                        this.items.addElement(img);
                        this.itemRows = ResourceUtils.appendIntArray(this.itemRows, new int[]{this.lineIndex, this.pendingRows[i][0], this.pendingRows[i][1], this.pendingRows[i][2]});
                        this.itemTypes = ResourceUtils.appendByte(this.itemTypes, (byte) 2);
                    }
                } else if (this.pendingTypes[i] == 0) {
                    final String string;
                    if (!"".equals(string = (String) this.pendingItems.elementAt(i))) {
                        this.items.addElement(string);
                        this.itemRows = ResourceUtils.appendIntArray(this.itemRows, new int[]{this.lineIndex, ResourceUtils.defaultFont.stringWidth(string), ResourceUtils.fontHeight, this.pendingRows[i][0]});
                        this.itemTypes = ResourceUtils.appendByte(this.itemTypes, (byte) 0);
                    }
                } else if (this.pendingTypes[i] == 3) {
                    final String string;
                    if (!"".equals(string = (String) this.pendingItems.elementAt(i))) {
                        this.items.addElement(string);
                        this.itemRows = ResourceUtils.appendIntArray(this.itemRows, new int[]{this.lineIndex, ResourceUtils.defaultFont.stringWidth(string), ResourceUtils.fontHeight, this.pendingRows[i][0], this.pendingRows[i][1]});
                        this.itemTypes = ResourceUtils.appendByte(this.itemTypes, (byte) 3);
                    }
                } else if (this.pendingTypes[i] == 6) {
                    final Image[] images;
                    if ((images = (Image[]) this.pendingItems.elementAt(i)) != null) {
                        short width = 0;
                        short height = 0;
                        for (int j = 0; j < images.length; ++j) {
                            if (this.pendingRows[i][0] == 0) {
                                width = (short) (width + images[j].getWidth());
                            } else {
                                width = (short) this.pendingRows[i][0];
                            }
                            if (height < images[j].getHeight()) {
                                height = (short) images[j].getHeight();
                            }
                        }
                        this.items.addElement(images);
                        this.itemRows = ResourceUtils.appendIntArray(this.itemRows, new int[]{this.lineIndex, width, height});
                        this.itemTypes = ResourceUtils.appendByte(this.itemTypes, (byte) 6);
                    }
                } else if (this.pendingTypes[i] == 7) {
                    final Image img;
                    if ((img = (Image) this.pendingItems.elementAt(i)) != null) {
                        this.items.addElement(img);
                        final int[] array = new int[3 + this.pendingRows[i].length - 1];
                        array[0] = this.lineIndex;
                        array[1] = this.pendingRows[i][0];
                        array[2] = this.pendingRows[i][2];
                        System.arraycopy(this.pendingRows[i], 1, array, 3, this.pendingRows[i].length - 1);
                        this.itemRows = ResourceUtils.appendIntArray(this.itemRows, array);
                        this.itemTypes = ResourceUtils.appendByte(this.itemTypes, (byte) 7);
                    }
                } else if (this.pendingTypes[i] == 5) {
                    this.items.addElement(null);
                    this.itemRows = ResourceUtils.appendIntArray(this.itemRows, new int[]{this.lineIndex, this.pendingRows[i][0], 0});
                    this.itemTypes = ResourceUtils.appendByte(this.itemTypes, (byte) 5);
                } else {
                    final Sprite2 obj;
                    if (this.pendingTypes[i] == 4 && (obj = (Sprite2) this.items.elementAt(i)) != null) {
                        final short[] array2 = null;
                        short[] array3 = array2;
                        if (obj != null) {
                            array3 = obj.getBounds();
                        }
                        if (array3 != null) {
                            this.items.addElement(obj);
                            this.itemRows = ResourceUtils.appendIntArray(this.itemRows, new int[]{this.lineIndex, array3[2], array3[3]});
                            this.itemTypes = ResourceUtils.appendByte(this.itemTypes, (byte) 4);
                        }
                    }
                }
            }
            // The queue is set to null after a commit; the add methods create a new one on their
            // next call.
            this.pendingItems = null;
            this.pendingRows = null;
            this.pendingTypes = null;
        }
    }

    /**
     * Queues a row of frames cut from an image sheet.
     *
     * @param image image sheet
     * @param col   frame width
     * @param row   frame height
     * @param prop  one-based frame indices
     * @param lines total width, or 0 to use frame width times frame count
     */
    public final void addAnimatedImage(final Image image, final int col, final int row, final short[] prop, final int lines) {
        // Null images or index arrays are ignored; the queue vector is created on first use.
        if (image != null && prop != null) {
            if (this.pendingItems == null) {
                this.pendingItems = new Vector();
                this.pendingRows = null;
                this.pendingTypes = null;
            }
            this.pendingItems.addElement(image);
            final int[] array = new int[3 + prop.length];
            int n;
            // With width 0 the strip is one frame width per index: 16-pixel frames and three
            // indices give 48.
            if (lines == 0) {
                n = col * prop.length;
            } else {
                n = lines;
            }
            array[0] = n;
            array[1] = col;
            array[2] = row;
            for (short i = 0; i < prop.length; ++i) {
                array[i + 3] = prop[i];
            }
            this.pendingRows = ResourceUtils.appendIntArray(this.pendingRows, array);
            this.pendingTypes = ResourceUtils.appendByte(this.pendingTypes, (byte) 7);
        }
    }

    /**
     * Queues a single frame cut from an image sheet.
     *
     * @param image      image sheet
     * @param col        frame width
     * @param row        frame height
     * @param frameIndex frame index
     */
    public final void addImage(final Image image, final int col, final int row, final int frameIndex) {
        // Negative frame indices and null images are ignored; the row stores frame width, frame
        // height and index for commitPending.
        if (image != null && frameIndex >= 0) {
            if (this.pendingItems == null) {
                this.pendingItems = new Vector();
                this.pendingRows = null;
                this.pendingTypes = null;
            }
            this.pendingItems.addElement(image);
            this.pendingRows = ResourceUtils.appendIntArray(this.pendingRows, new int[]{col, row, frameIndex});
            this.pendingTypes = ResourceUtils.appendByte(this.pendingTypes, (byte) 2);
        }
    }

    /**
     * Queues a text item.
     *
     * @param text  text to append
     * @param color fill color
     */
    public final void addString(final String text, final int color) {
        // A null string is ignored; the color is stored as the row's only entry.
        if (text != null) {
            if (this.pendingItems == null) {
                this.pendingItems = new Vector();
                this.pendingRows = null;
                this.pendingTypes = null;
            }
            this.pendingItems.addElement(text);
            this.pendingRows = ResourceUtils.appendIntArray(this.pendingRows, new int[]{color});
            this.pendingTypes = ResourceUtils.appendByte(this.pendingTypes, (byte) 0);
        }
    }

    /**
     * Queues a blank item.
     *
     * @param width blank width
     */
    public final void addBlank(final int width) {
        // Blanks are queued with a null item and only a width, which commitPending turns into a
        // zero-height spacer.
        if (this.pendingItems == null) {
            this.pendingItems = new Vector();
            this.pendingRows = null;
            this.pendingTypes = null;
        }
        this.pendingItems.addElement(null);
        this.pendingRows = ResourceUtils.appendIntArray(this.pendingRows, new int[]{width});
        this.pendingTypes = ResourceUtils.appendByte(this.pendingTypes, (byte) 5);
    }

    /**
     * Computes page boundaries.
     */
    public final void computePages() {
        // Pages are rebuilt from scratch each call; with no lines pageStarts stays null and
        // pageCount keeps its previous value.
        this.pageStarts = null;
        if (this.getLineCount() > 0) {
            this.pageStarts = ResourceUtils.appendShort(this.pageStarts, (short) 0);
            short sum = 0;
            for (short i = 0; i < this.getLineCount(); ++i) {
                if ((sum = (short) (sum + this.getLineHeight(i))) > this.height) {
                    this.pageStarts = ResourceUtils.appendShort(this.pageStarts, i);
                    sum = this.getLineHeight(i);
                }
            }
            // pageIndex is not changed here, so it keeps whatever page was showing before.
            this.pageCount = (byte) this.pageStarts.length;
        }
    }

    /**
     * Paints the current page.
     *
     * @param graphics graphics context
     */
    public final void paintPage(final Graphics graphics) {
        this.paintPageContent(graphics, -1, true);
    }

    /**
     * Paints the current page with a fixed alignment.
     *
     * @param graphics graphics context
     * @param align    alignment, or negative to use each line's own
     */
    public final void paintPageAt(final Graphics graphics, final int align) {
        this.paintPageContent(graphics, align, true);
    }

    /**
     * Paints the current page content and, for several pages, a scroll bar.
     *
     * @param graphics  graphics context
     * @param align     alignment, or negative to use each line's own
     * @param centerPos not used
     */
    private void paintPageContent(final Graphics graphics, final int align, final boolean centerPos) {
        // Without computed pages no lines are drawn, though the scroll bar below still depends
        // only on pageCount.
        if (this.pageStarts != null) {
            if (GameConfig.debug) {
                graphics.setColor(16711680);
                graphics.drawRect(this.originX, this.originY, this.width, this.height);
            }
            short offsetY = 0;
            short endLine;
            // A page runs up to the next page's first line, or to the last line for the final
            // page.
            if (this.pageIndex + 1 < this.pageStarts.length) {
                endLine = this.pageStarts[this.pageIndex + 1];
            } else {
                endLine = this.getLineCount();
            }
            for (int i = this.pageStarts[this.pageIndex]; i < endLine; ++i) {
                int style = 0;
                if (align < 0) {
                    if (this.lineStyles != null && i < this.lineStyles.length) {
                        style = this.lineStyles[i];
                    }
                } else {
                    style = align;
                }
                // Unlike paintScrolling, no clip is set and no scroll offset is applied, so lines
                // are drawn from the origin down.
                this.drawLine(graphics, i, this.originX, this.originY + offsetY, style);
                offsetY = (short) (offsetY + this.getLineHeight(i));
            }
        }
        if (this.pageCount > 1) {
            // Thumb size is 100 divided by page count and position scales page index to 0..100:
            // with three pages on page 1 that gives 33 and 50; the page count is above one, so the
            // division is never by zero.
            Drawing.drawScrollBar(graphics, this.originX + this.width, this.originY, this.height, Palette.m_scrollTrackColor, Palette.m_scrollThumbColor, 100 / this.pageCount, this.pageIndex * 100 / (this.pageCount - 1), 3);
        }
    }

    /**
     * Navigates to another page.
     *
     * @param direction navigation direction
     */
    public final void navigatePage(final int direction) {
        // With one page or none, navigation is ignored.
        if (this.pageCount <= 1) {
            return;
        }
        // Direction 1 moves back and 6 moves forward, clamped to the first and last page; these
        // match Canvas.UP and Canvas.DOWN, and any other value is ignored.
        if (direction == 1) {
            if (this.pageIndex > 0) {
                --this.pageIndex;
            }
        } else if (direction == 6 && this.pageIndex < this.pageCount - 1) {
            ++this.pageIndex;
        }
    }

    /**
     * Returns whether rendering has reached the end.
     *
     * @return true when this is the last page
     */
    public final boolean isLastPage() {
        // Also true when pageCount is 0 or 1, since pageIndex is never below 0.
        return this.pageIndex >= this.pageCount - 1;
    }
}
