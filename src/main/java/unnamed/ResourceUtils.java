/*
 * Static helpers for a MIDP application: growing and shrinking primitive arrays, rectangle overlap
 * tests, outlined text and bitmap-digit drawing, and loading resources and config text.
 * readResource looks for a file on the class path first, then for a /pub/ copy by bare file name,
 * then in ResourcePack entries. loadResourceBytes can swap image paths between .png and .gf
 * depending on GameConfig.gfEnabled, and rebuilds .gf bytes into a full image stream before
 * Image.createImage sees them. Text goes through readText, readTextResource and readTextFile,
 * which can prefer a .bin copy, undo a repeating byte key and decode UTF-8, with a one-entry cache
 * in cachedText and cachedPath. The section and key helpers then pick config text apart by
 * splitting on CRLF and commas through splitString and parseInt.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceUtils {
    /**
     * Exists only so getClass().getResourceAsStream has a class to resolve against; paths starting
     * with '/' resolve from the root of the class path, others relative to this class's package.
     */
    private static Object resourceAnchor = new ResourceUtils();
    /**
     * System face, plain style, small size in MIDP's Font constants; wrapText and wideCharWidth
     * take every width they measure from this font.
     */
    public static final Font defaultFont = Font.getFont(0, 0, 8);
    public static final short wideCharWidth;
    /**
     * Line height of defaultFont, set once in the static block; it is not final, so callers can
     * change it.
     */
    public static short fontHeight;
    public static short textSpeed; // pixels of a dialogue line revealed per typewriter step
    /**
     * Repeating key that readTextFile subtracts from each byte of a text file whose final path
     * does not end in .txt.
     */
    public static final byte[] xorKey;
    /**
     * Repeating key that loadEncryptedGf adds to every tenth byte of a .gf file; the nth adjusted
     * byte uses entry n modulo the key length.
     */
    private static final byte[] gfKey;
    /**
     * Sixteen bytes that loadEncryptedGf puts back in front of the .gf body to rebuild the full
     * image stream.
     */
    private static final byte[] pngHeader;
    /**
     * Cache for resourceExists: class-path paths already seen to exist. It stays null until the
     * first lookup that misses ResourcePack.
     */
    public static Vector foundResources;
    /**
     * Class-path paths already seen to be absent, so a repeated check does not open a stream
     * again.
     */
    public static Vector missingResources;
    public static String cachedText; // the text last read by readText
    public static String cachedPath; // the path that text was read from

    /**
     * Always returns a new array one longer, with value last; null counts as empty. The append
     * methods below all follow this rule.
     */
    public static final boolean[] appendBoolean(boolean[] array, boolean value) {
        if(array == null) {
            boolean[] result = null;
            result = new boolean[1];
            result[0] = value;
            return result;
        } else {
            boolean[] result = new boolean[array.length + 1];
            System.arraycopy(array, 0, result, 0, array.length);
            result[result.length - 1] = value;
            return result;
        }
    }

    /**
     * value is narrowed to a byte, so 300 is stored as 44.
     */
    public static final byte[] appendByte(byte[] array, int value) {
        if(array == null) {
            byte[] result = null;
            result = new byte[1];
            result[0] = (byte)value;
            return result;
        } else {
            byte[] result = new byte[array.length + 1];
            System.arraycopy(array, 0, result, 0, array.length);
            result[result.length - 1] = (byte)value;
            return result;
        }
    }

    /**
     * The inner array is stored by reference, so later changes to value show through the result.
     */
    public static final byte[][] appendByteArray(byte[][] array, byte[] value) {
        if(array == null) {
            byte[][] result = (byte[][])null;
            result = new byte[1][];
            result[0] = value;
            return result;
        } else {
            byte[][] result = new byte[array.length + 1][];
            System.arraycopy(array, 0, result, 0, array.length);
            result[result.length - 1] = value;
            return result;
        }
    }

    public static final int[] appendInt(int[] array, int value) {
        if(array == null) {
            int[] result = null;
            result = new int[1];
            result[0] = value;
            return result;
        } else {
            int[] result = new int[array.length + 1];
            System.arraycopy(array, 0, result, 0, array.length);
            result[result.length - 1] = value;
            return result;
        }
    }

    public static final int[][] appendIntArray(int[][] array, int[] value) {
        if(array == null) {
            int[][] result = (int[][])null;
            result = new int[1][];
            result[0] = value;
            return result;
        } else {
            int[][] result = new int[array.length + 1][];
            System.arraycopy(array, 0, result, 0, array.length);
            result[result.length - 1] = value;
            return result;
        }
    }

    /**
     * value is narrowed to a short, so 70000 is stored as 4464.
     */
    public static final short[] appendShort(short[] array, int value) {
        if(array == null) {
            short[] result = null;
            result = new short[1];
            result[0] = (short)value;
            return result;
        } else {
            short[] result = new short[array.length + 1];
            System.arraycopy(array, 0, result, 0, array.length);
            result[result.length - 1] = (short)value;
            return result;
        }
    }

    public static final short[][] appendShortArray(short[][] array, short[] value) {
        if(array == null) {
            short[][] result = (short[][])null;
            result = new short[1][];
            result[0] = value;
            return result;
        } else {
            short[][] result = new short[array.length + 1][];
            System.arraycopy(array, 0, result, 0, array.length);
            result[result.length - 1] = value;
            return result;
        }
    }

    public static final String[] appendString(String[] array, String value) {
        if(array == null) {
            String[] result = null;
            result = new String[1];
            result[0] = value;
            return result;
        } else {
            String[] result = new String[array.length + 1];
            System.arraycopy(array, 0, result, 0, array.length);
            result[result.length - 1] = value;
            return result;
        }
    }

    public static final String[][] appendStringArray(String[][] array, String[] value) {
        if(array == null) {
            String[][] result = (String[][])null;
            result = new String[1][];
            result[0] = value;
            return result;
        } else {
            String[][] result = new String[array.length + 1][];
            System.arraycopy(array, 0, result, 0, array.length);
            result[result.length - 1] = value;
            return result;
        }
    }

    public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so edges that only touch do not count: (0,0,10,10) and
        // (10,0,5,5) test 10 < 10, which is false, so there is no overlap.
        return x2 < x1 + w1 && y2 < y1 + h1 && x2 + w2 > x1 && y2 + h2 > y1;
    }

    // Each list holds rectangles as consecutive x, y, w, h quadruples
    public static final boolean rectListsOverlap(short[] first, short[] second) {
        if(first != null && second != null) {
            // The length - 3 bound skips a trailing group of fewer than four values; the first
            // overlapping pair found ends the search, and a null list gives false.
            for(int i = 0; i < first.length - 3; i += 4) {
                for(int j = 0; j < second.length - 3; j += 4) {
                    if(second[j] < first[i] + first[i + 2] && second[j + 1] < first[i + 1] + first[i + 3] && second[j] + second[j + 2] > first[i] && second[j + 1] + second[j + 3] > first[i + 1]) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public static boolean sameResourceName(String first, String second) {
        // 46 is '.', so only the last extension is rewritten. Both sides map .png to .gf and .txt
        // to .bin before comparing, so "/a/b.png" matches "/a/b.gf". equals is case-sensitive, so
        // "b.png" does not match "B.gf".
        if(first != null && second != null) {
            if(first.endsWith(".png")) {
                first = first.substring(0, first.lastIndexOf(46)) + ".gf";
            }

            if(first.endsWith(".txt")) {
                first = first.substring(0, first.lastIndexOf(46)) + ".bin";
            }

            if(second.endsWith(".png")) {
                second = second.substring(0, second.lastIndexOf(46)) + ".gf";
            }

            if(second.endsWith(".txt")) {
                second = second.substring(0, second.lastIndexOf(46)) + ".bin";
            }

            return first.equals(second);
        } else {
            return false;
        }
    }

    // Tiles are numbered row by row across the sheet
    public static final void drawImageTile(Graphics g, Image image, int tileWidth, int tileHeight, int tileIndex, int x, int y, int anchor) {
        // The tile's position comes from tileIndex: a 64x32 sheet with 16x16 tiles has 4 columns
        // and 2 rows, so tile 5 is row 1, column 1, cut from (16,16). Any exception, such as a
        // zero tile width or a null image, is swallowed and nothing is drawn.
        try {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int columns = imageWidth / tileWidth;
            int rows = imageHeight / tileHeight;
            int row = tileIndex / columns;
            int column = tileIndex % columns;
            // An index past the last row draws nothing.
            if(row >= rows) {
                return;
            }

            if(column >= columns) {
                return;
            }

            g.drawRegion(image, column * tileWidth, row * tileHeight, tileWidth, tileHeight, 0, x, y, anchor);
        } catch (Exception e) {
            ;
        }

    }

    public static final void drawOutlinedString(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        // The outline is the text drawn four times, one pixel up, down, left and right, before the
        // fill colour goes on top. The Graphics is left set to color afterwards.
        g.setColor(outlineColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static final void drawOutlinedStringDefault(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        // Passes every argument unchanged to drawOutlinedString.
        drawOutlinedString(g, text, x, y, color, outlineColor, anchor);
    }

    /**
     * digits is a strip of cells digitWidth wide: cells 0 to 9 hold the digits and cell 10 holds
     * the minus sign. anchor uses the Graphics bits HCENTER (1), LEFT (4) and RIGHT (8), checked
     * in the order LEFT, RIGHT, HCENTER; a character is not drawn when none of the three is set.
     */
    public static final void drawNumber(Graphics g, int number, int x, int y, Image digits, int digitWidth, int digitHeight, int anchor) {
        String text = String.valueOf(number);
        int flags = anchor;
        int drawY = y;
        // For HCENTER the start moves left by half the full width, and glyphs are then laid out as
        // if left-anchored: -12 with width 8 has three characters, so x drops by 12 and '-', '1',
        // '2' land at x, x+8 and x+16.
        if((flags & 1) == 1) {
            x -= digitWidth * digitCount(number) / 2;
        }

        for(int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            // Subtracting '0' maps digits to 0 to 9 and '-' to -3, the only other character
            // String.valueOf can produce for an int.
            byte digit = (byte)(ch - 48);
            if(digit >= 0 && digit <= 9) {
                if((flags & 4) == 4) {
                    g.drawRegion(digits, digit * digitWidth, 0, digitWidth, digitHeight, 0, x + digitWidth * i, drawY, flags);
                } else if((flags & 8) == 8) {
                    // Right-anchored: the last character sits at x, and each earlier one sits one
                    // cell further left.
                    g.drawRegion(digits, digit * digitWidth, 0, digitWidth, digitHeight, 0, x - digitWidth * (text.length() - i - 1), drawY, flags);
                } else if((flags & 1) == 1) {
                    // flags & 50 keeps only the vertical bits (TOP 16, BOTTOM 32, VCENTER 2) and
                    // adds LEFT, because x has already been moved to the left edge.
                    g.drawRegion(digits, digit * digitWidth, 0, digitWidth, digitHeight, 0, x + digitWidth * i, drawY, flags & 50 | 4);
                }
            } else if(digit == -3) {
                // '-' sits in the cell after the ten digits
                if((flags & 4) == 4) {
                    g.drawRegion(digits, digitWidth * 10, 0, digitWidth, digitHeight, 0, x + digitWidth * i, drawY, flags);
                } else if((flags & 8) == 8) {
                    g.drawRegion(digits, digitWidth * 10, 0, digitWidth, digitHeight, 0, x - digitWidth * (text.length() - i - 1), drawY, flags);
                } else if((flags & 1) == 1) {
                    g.drawRegion(digits, digitWidth * 10, 0, digitWidth, digitHeight, 0, x + digitWidth * i, drawY, flags & 50 | 4);
                }
            }
        }

    }

    private static boolean resourceExists(String path) {
        // A null path counts as absent, so hasResource can pass a missing alternative path through
        // here.
        if(path == null) {
            return false;
        } else if(ResourcePack.hasEntry(path)) {
            return true;
        } else {
            if(foundResources == null) {
                foundResources = new Vector();
            }

            if(missingResources == null) {
                missingResources = new Vector();
            }

            // Once a path has been found or missed, it is answered from the Vectors without
            // opening a stream again.
            if(foundResources.contains(path)) {
                return true;
            } else if(missingResources.contains(path)) {
                return false;
            } else {
                InputStream stream = null;

                boolean exists;
                try {
                    // Opening the stream is the existence test itself; the finally block closes
                    // the stream on every way out.
                    if((stream = resourceAnchor.getClass().getResourceAsStream(path)) != null) {
                        foundResources.addElement(path);
                        boolean found = true;
                        return found;
                    }

                    missingResources.addElement(path);
                    exists = false;
                } catch (Exception e) {
                    exists = false;
                    return exists;
                } finally {
                    try {
                        if(stream != null) {
                            stream.close();
                        }
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }

                }

                return exists;
            }
        }
    }

    public static final boolean hasResource(String path) {
        String altPath;
        // With gfEnabled, the .png/.gf twin of the path also counts: "a.png" is found if either
        // "a.png" or "a.gf" exists. Otherwise only the .gf form of a .png path is checked, and any
        // other path, .gf included, is checked as given.
        if(GameConfig.gfEnabled) {
            altPath = null;
            if(path.endsWith(".png")) {
                altPath = path.substring(0, path.length() - 4) + ".gf";
            }

            if(path.endsWith(".gf")) {
                altPath = path.substring(0, path.length() - 3) + ".png";
            }

            if(resourceExists(path) || resourceExists(altPath)) {
                return true;
            }

            if(ResourcePack.hasEntry(path) || ResourcePack.hasEntry(altPath)) {
                return true;
            }
        } else {
            if(path.endsWith(".png")) {
                altPath = path.substring(0, path.length() - 4) + ".gf";
                path = altPath;
            }

            if(resourceExists(path)) {
                return true;
            }

            if(ResourcePack.hasEntry(path)) {
                return true;
            }
        }

        return false;
    }

    public static final boolean getConfigFlag(String configText, String valueName) {
        // Only a value that parses to 1 is true; a missing key gives null, which parseBoolean
        // treats as false.
        return parseBoolean(getConfigValue(configText, valueName));
    }

    public static final byte[] getConfigBytes(String configText, String valueName) {
        // The key's comma-separated value, each part narrowed to a byte; null when the key is
        // absent or has no value.
        return splitToBytes(getConfigValue(configText, valueName), ",");
    }

    public static final byte[] getSectionBytes(String sectionText, String startMarker, String endMarker, String prefixMarker) {
        byte[] byteArray = null;
        // Values come from getIntSection and are narrowed one by one, so 200 becomes -56.
        int[] intArray = getIntSection(sectionText, startMarker, endMarker, prefixMarker);
        if(intArray != null) {
            byteArray = new byte[intArray.length];

            for(int i = 0; i < intArray.length; ++i) {
                byteArray[i] = (byte)intArray[i];
            }
        }

        return byteArray;
    }

    public static final byte getConfigByte(String configText, String valueName) {
        return parseByte(getConfigValue(configText, valueName));
    }

    public static final byte[] readResource(String filePath, boolean bOK) {
        // Lookup order: filePath on the class path, then "/pub/" plus the bare file name, then,
        // only when bOK is true, ResourcePack entries for the same two paths. A null or empty path
        // gives null.
        if(filePath != null && !filePath.equals("")) {
            String fileName = getFileName(filePath);
            String pubPath = "/pub/" + fileName;
            byte[] fileData = null;
            InputStream inputStream = null;

            try {
                // filePath is used as given, so a path without a leading '/' resolves relative to
                // this class's package.
                if((inputStream = resourceAnchor.getClass().getResourceAsStream(filePath)) == null) {
                    if(pubPath != null) {
                        inputStream = resourceAnchor.getClass().getResourceAsStream(pubPath);
                    }

                    if(inputStream != null) {
                        // Logs that the /pub/ copy is being used.
                        System.out.println("读取pub下的" + pubPath);
                    }

                    if(inputStream == null) {
                        if(bOK) {
                            // Pack data is returned at once; no stream is open at this point, so
                            // the finally block has nothing to close.
                            fileData = ResourcePack.readEntry(filePath);
                            if(fileData == null && pubPath != null) {
                                fileData = ResourcePack.readEntry(pubPath);
                            }

                            byte[] packData = fileData;
                            return packData;
                        }

                        return null;
                    }
                }

                int bytesAvailable;
                // When the stream reports a size, the data is read with one read call into an
                // array of that size; otherwise it is gathered in 4096-byte chunks until end of
                // stream.
                if((bytesAvailable = inputStream.available()) > 0) {
                    fileData = new byte[bytesAvailable];
                    inputStream.read(fileData);
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    int bytesRead;
                    byte[] buffer;
                    for(buffer = new byte[4096]; (bytesRead = inputStream.read(buffer)) != -1; baos.write(buffer, 0, bytesRead)) {
                        ;
                    }

                    fileData = baos.toByteArray();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return fileData;
            } finally {
                try {
                    if(inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }

            }

            return fileData;
        } else {
            return null;
        }
    }

    public static final byte[] readResourceWithFallback(String filePath) {
        // readResource with the ResourcePack fallback turned on.
        return readResource(filePath, true);
    }

    // A .gf file is a PNG without its first 16 header bytes and with every tenth byte shifted down by the key
    private static final byte[] loadEncryptedGf(String filePath) {
        String encryptedGfPath = filePath;
        byte[] fileData;
        // The array returned by readResource is adjusted in place below.
        if((fileData = readResource(filePath, true)) == null) {
            return null;
        } else {
            byte keyIndex = 0;
            // The key walk runs only for names ending in .gf, whatever their case, but the 16
            // header bytes are put in front either way.
            if(filePath.toLowerCase().endsWith(".gf")) {
                // Offsets 0, 10, 20 and so on each take the next gfKey entry, wrapping after the
                // last, so the byte at offset 30 uses entry 3.
                for(int i = 0; i < fileData.length; i += 10) {
                    fileData[i] += gfKey[keyIndex];
                    if(keyIndex < gfKey.length - 1) {
                        ++keyIndex;
                    } else {
                        keyIndex = 0;
                    }
                }
            }

            // The result is 16 bytes longer than the stored data: the header fills offsets 0 to 15
            // and the stored bytes follow from 16.
            byte[] finalData = new byte[fileData.length + 16];
            System.arraycopy(pngHeader, 0, finalData, 0, pngHeader.length);
            System.arraycopy(fileData, 0, finalData, 16, fileData.length);
            return finalData;
        }
    }

    public static String getFileName(String filePath) {
        if(filePath == null) {
            return null;
        } else {
            // 47 is '/': the result is everything after the last slash, or the whole string when
            // there is none, so "/img/a.png" gives "a.png".
            int lastSlashIndex = filePath.lastIndexOf(47);
            String simpleName = filePath.substring(lastSlashIndex + 1);
            return simpleName;
        }
    }

    public static final Image createImageFromBytes(byte[] imageData) {
        // Null data gives null; bytes that do not decode make Image.createImage throw, and that is
        // not caught here.
        return imageData == null?null:Image.createImage(imageData, 0, imageData.length);
    }

    public static final Image createImageFromLayers(String composePath) {
        // The sheet is loaded and prepared before it is measured. The new image takes its size,
        // bounds are set to the full area and the sheet is painted at the origin, giving one flat
        // Image of what the sheet paints. A null or empty path gives null.
        if(composePath != null && !composePath.equals("")) {
            SpriteSheet sheet = new SpriteSheet();
            sheet.load(composePath);
            sheet.prepare();
            Image composeImage = Image.createImage(sheet.getWidth(), sheet.getHeight());
            Graphics g = composeImage.getGraphics();
            sheet.setBounds(0, 0, sheet.getWidth(), sheet.getHeight());
            sheet.paint(g, 0, 0);
            return composeImage;
        } else {
            return null;
        }
    }

    public static final Image loadImage(String imagePath) {
        if(imagePath != null && !imagePath.equals("")) {
            // A leading '/' makes the path absolute for the class-path lookup.
            if(!imagePath.startsWith("/")) {
                imagePath = new StringBuffer("/").append(imagePath).toString();
            }

            byte[] imageData;
            // loadResourceBytes picks between .png and .gf and does any decoding; null means
            // nothing was found.
            if((imageData = loadResourceBytes(imagePath)) == null) {
                return null;
            } else {
                Image image = Image.createImage(imageData, 0, imageData.length);
                return image;
            }
        } else {
            return null;
        }
    }

    public static final byte[] loadResourceBytes(String resourcePath) {
        // Returns raw bytes for .png and .jpg, rebuilt bytes for .gf, and null for any other
        // extension or on any exception.
        if(resourcePath != null && !resourcePath.equals("")) {
            String normalizedPath = resourcePath;
            if(!resourcePath.startsWith("/")) {
                normalizedPath = new StringBuffer("/").append(resourcePath).toString();
            }

            String fileName = normalizedPath.substring(normalizedPath.lastIndexOf(47) + 1);
            String pubFallbackPath = null;
            // A path already under /pub/ gets no fallback; resourceExists(null) is false, so the
            // checks below then rest on the path alone.
            if(!normalizedPath.startsWith("/pub/")) {
                pubFallbackPath = new StringBuffer("/pub/").append(fileName).toString();
            }

            // With gfEnabled the extension is swapped only when neither the path nor its /pub/
            // copy exists: "img/a.png" becomes "/img/a.gf" if "/img/a.png" and "/pub/a.png" are
            // both absent. Without gfEnabled, every .png request is turned into .gf.
            if(GameConfig.gfEnabled) {
                if(normalizedPath.endsWith(".png") && !resourceExists(normalizedPath) && !resourceExists(pubFallbackPath)) {
                    normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 4) + ".gf";
                } else if(normalizedPath.endsWith(".gf") && !resourceExists(normalizedPath) && !resourceExists(pubFallbackPath)) {
                    normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 3) + ".png";
                }
            } else if(normalizedPath.endsWith(".png")) {
                normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 4) + ".gf";
            }

            try {
                // This extension test ignores case, unlike the endsWith checks above.
                if(!normalizedPath.toLowerCase().endsWith(".png") && !normalizedPath.toLowerCase().endsWith(".jpg")) {
                    return normalizedPath.toLowerCase().endsWith(".gf") ? loadEncryptedGf(normalizedPath) : null;
                } else {
                    String originalPath = normalizedPath;
                    return readResource(normalizedPath, true);
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The key's comma-separated value parsed to ints; parts that fail to parse become 0.
     */
    public static final int[] getIntArrayConfig(String configName, String valueName) {
        return splitToInts(getConfigValue(configName, valueName), ",");
    }

    public static final int[] getIntSection(String sectionText, String startMarker, String endMarker, String prefixMarker) {
        int[] intArray = null;
        String rawSection;
        // The section is the text between the markers, split into lines on CRLF. splitString drops
        // blank lines, so result indices count only non-empty lines.
        if((rawSection = extractBetween(sectionText, startMarker, endMarker)) == null) {
            return null;
        } else {
            String[] lines;
            if((lines = splitString(rawSection, "\r\n")) != null) {
                intArray = new int[lines.length];

                for(int lineIndex = 0; lines != null && lineIndex < lines.length; ++lineIndex) {
                    int prefixPos = -1;
                    // A line that holds prefixMarker is parsed from just after its first
                    // occurrence; other lines are parsed whole. With prefix ":" the section
                    // "a:3\r\nb:7" gives [3, 7].
                    if(prefixMarker != null) {
                        prefixPos = lines[lineIndex].indexOf(prefixMarker);
                    }

                    if(prefixPos != -1) {
                        String numberStr = lines[lineIndex].substring(prefixPos + prefixMarker.length());

                        try {
                            intArray[lineIndex] = parseInt(numberStr);
                        } catch (Exception e) {
                            intArray[lineIndex] = 0;
                        }
                    } else {
                        try {
                            intArray[lineIndex] = parseInt(lines[lineIndex]);
                        } catch (Exception e) {
                            intArray[lineIndex] = 0;
                        }
                    }
                }
            }

            return intArray;
        }
    }

    public static final int[][] getIntTable(String tableText, String startMarker, String endMarker, String prefixMarker) {
        int[][] intTable = null;
        String rawTable;
        // Works like getIntSection, but each line is also split on commas into a row: with prefix
        // "=" the text "x=1,2\r\n3" gives [[1, 2], [3]]. A line without the prefix is split whole.
        if((rawTable = extractBetween(tableText, startMarker, endMarker)) == null) {
            return null;
        } else {
            String[] lines;
            if((lines = splitString(rawTable, "\r\n")) != null) {
                intTable = new int[lines.length][];

                for(int lineIndex = 0; lines != null && lineIndex < lines.length; ++lineIndex) {
                    if(prefixMarker != null) {
                        int prefixPos;
                        if((prefixPos = lines[lineIndex].indexOf(prefixMarker)) == -1) {
                            intTable[lineIndex] = splitToInts(lines[lineIndex], ",");
                            continue;
                        }

                        // The stripped line is written back into lines, so only the part after the
                        // prefix is split.
                        lines[lineIndex] = lines[lineIndex].substring(prefixPos + prefixMarker.length());
                    }

                    intTable[lineIndex] = splitToInts(lines[lineIndex], ",");
                }
            }

            return intTable;
        }
    }

    public static final int getConfigInt(String configName, String valueName) {
        // 0 when the key is absent or its value does not parse.
        return parseInt(getConfigValue(configName, valueName));
    }

    public static final int digitCount(int value) {
        String text;
        // Counts the characters of the decimal form, minus sign included, so -12 gives 3.
        int count = (text = String.valueOf(value)).length();
        return count;
    }

    public static final short[] getShortArrayConfig(String configName, String valueName) {
        // Ints are narrowed to shorts, so values outside -32768 to 32767 wrap.
        return splitToShorts(getConfigValue(configName, valueName), ",");
    }

    public static final short[] getShortSection(String sectionText, String startMarker, String endMarker, String prefixMarker) {
        short[] shortArray = null;
        int[] intArray;
        // The same narrowing as getSectionBytes, but to shorts: 40000 becomes -25536.
        if((intArray = getIntSection(sectionText, startMarker, endMarker, prefixMarker)) != null) {
            shortArray = new short[intArray.length];

            for(int i = 0; i < intArray.length; ++i) {
                shortArray[i] = (short)intArray[i];
            }
        }

        return shortArray;
    }

    public static final short[][] getShortTable(String tableText, String startMarker, String endMarker, String prefixMarker) {
        // Works like getIntTable with each row narrowed to shorts; the separator is always a
        // comma.
        String separator = ",";
        String prefix = prefixMarker;
        String end = endMarker;
        String start = startMarker;
        String text = tableText;
        if(separator == null) {
            separator = ",";
        }

        short[][] shortTable = null;
        String rawTable;
        if((rawTable = extractBetween(text, start, end)) == null) {
            return null;
        } else {
            String[] lines;
            if((lines = splitString(rawTable, "\r\n")) != null) {
                shortTable = new short[lines.length][];

                for(int lineIndex = 0; lines != null && lineIndex < lines.length; ++lineIndex) {
                    if(prefix != null) {
                        int prefixPos;
                        if((prefixPos = lines[lineIndex].indexOf(prefix)) == -1) {
                            shortTable[lineIndex] = splitToShorts(lines[lineIndex], separator);
                            continue;
                        }

                        lines[lineIndex] = lines[lineIndex].substring(prefixPos + prefix.length());
                    }

                    shortTable[lineIndex] = splitToShorts(lines[lineIndex], separator);
                }
            }

            return shortTable;
        }
    }

    public static final short getConfigShort(String configName, String valueName) {
        // 0 when the key is absent or out of short range; hex values need a 0x or 0X prefix.
        return parseShort(getConfigValue(configName, valueName));
    }

    public static final String[] getStringArrayConfig(String configName, String valueName) {
        // The key's value split on commas, with empty parts dropped by splitString.
        return splitString(getConfigValue(configName, valueName), ",");
    }

    public static final String[] getSectionLines(String sectionText, String startMarker, String endMarker, String prefixMarker) {
        return getSectionLinesAfter(sectionText, startMarker, endMarker, prefixMarker, null);
    }

    public static final String[] getSectionLinesAfter(String sectionText, String startMarker, String endMarker, String prefixMarker, String unused) {
        String rawSection;
        if((rawSection = extractBetween(sectionText, startMarker, endMarker)) == null) {
            return null;
        } else {
            String[] lines = splitString(rawSection, "\r\n");

            for(int lineIndex = 0; lines != null && lineIndex < lines.length; ++lineIndex) {
                // With no prefixMarker, prefixPos stays 0 and substring(0) leaves the line as it
                // is; a line lacking the marker gets -1 and is also kept whole.
                int prefixPos=0;
                if(prefixMarker != null) {
                    prefixPos = lines[lineIndex].indexOf(prefixMarker);
                }

                if(prefixPos != -1) {
                    // The returned array is the one from splitString, edited in place.
                    lines[lineIndex] = lines[lineIndex].substring(prefixPos + (prefixMarker != null?prefixMarker.length():0));
                }
            }

            return lines;
        }
    }

    public static final String[][] getStringTable(String tableText, String startMarker, String endMarker, String prefixMarker) {
        return getStringTableWithSeparator(tableText, startMarker, endMarker, prefixMarker, ",");
    }

    public static final String[][] getStringTableWithSeparator(String tableText, String startMarker, String endMarker, String prefixMarker, String separator) {
        String[][] stringTable = null;
        // A null separator falls back to a comma.
        if(separator == null) {
            separator = ",";
        }

        String rawTable;
        if((rawTable = extractBetween(tableText, startMarker, endMarker)) == null) {
            return null;
        } else {
            String[] lines;
            if((lines = splitString(rawTable, "\r\n")) != null) {
                stringTable = new String[lines.length][];

                for(int lineIndex = 0; lines != null && lineIndex < lines.length; ++lineIndex) {
                    if(prefixMarker != null) {
                        int prefixPos;
                        // Rows are split with splitString, so empty cells between separators are
                        // dropped: "a,,b" becomes ["a", "b"].
                        if((prefixPos = lines[lineIndex].indexOf(prefixMarker)) == -1) {
                            stringTable[lineIndex] = splitString(lines[lineIndex], separator);
                            continue;
                        }

                        lines[lineIndex] = lines[lineIndex].substring(prefixPos + prefixMarker.length());
                    }

                    stringTable[lineIndex] = splitString(lines[lineIndex], separator);
                }
            }

            return stringTable;
        }
    }

    public static final String getConfigValue(String configText, String valueName) {
        // Null or empty text or key gives null.
        if(configText != null && valueName != null && !configText.equals("") && !valueName.equals("")) {
            String[] lines = splitString(configText, "\r\n");

            for(int lineIndex = 0; lines != null && lineIndex < lines.length; ++lineIndex) {
                // The first line that starts with the key followed by '=' wins, and the rest of
                // that line is returned untrimmed. In "speed=4\r\nspeedMax=9", key "speed" gives
                // "4"; "speedMax=9" does not match it because '=' must come right after the key.
                if(lines[lineIndex] != null && !lines[lineIndex].equals("") && lines[lineIndex].startsWith(new StringBuffer(String.valueOf(valueName)).append("=").toString())) {
                    return lines[lineIndex].substring(new StringBuffer(String.valueOf(valueName)).append("=").toString().length());
                }
            }

            return null;
        } else {
            return null;
        }
    }

    public static final String extractBetween(String sourceText, String startMarker, String endMarker) {
        if(sourceText != null && !sourceText.equals("")) {
            int startPos=0;
            // A null startMarker starts at the beginning of the text; a startMarker that is not
            // found gives null.
            if(startMarker != null) {
                startPos = sourceText.indexOf(startMarker);
            }

            if(startPos < 0) {
                return null;
            } else {
                int endPos;
                // With no endMarker, everything after the start marker is returned: "[a]xyz" with
                // "[a]" gives "xyz".
                if(endMarker == null) {
                    endPos = startMarker != null?startPos + startMarker.length():0;
                    String tail = sourceText.substring(endPos);
                    return tail;
                } else if((endPos = sourceText.indexOf(endMarker, startPos)) < 0) {
                    return null;
                } else {
                    int startPosOffset = startMarker != null?startPos + startMarker.length():0;
                    String section = sourceText.substring(startPosOffset, endPos);
                    return section;
                }
            }
        } else {
            return null;
        }
    }

    public static final boolean containsByte(byte[] byteArray, int value) {
        // Each byte is widened to int before the compare, so value 200 never matches a byte while
        // -56 can; a null array gives false.
        for(int i = 0; byteArray != null && i < byteArray.length; ++i) {
            if(byteArray[i] == value) {
                return true;
            }
        }

        return false;
    }

    public static final boolean containsInt(int[] intArray, int value) {
        // A null array gives false.
        for(int i = 0; intArray != null && i < intArray.length; ++i) {
            if(intArray[i] == value) {
                return true;
            }
        }

        return false;
    }

    public static final boolean containsShort(short[] shortArray, int value) {
        for(int i = 0; shortArray != null && i < shortArray.length; ++i) {
            if(shortArray[i] == value) {
                return true;
            }
        }

        return false;
    }

    public static final String readTextResource(String filePath) {
        // gfEnabled turns off readTextFile's .txt to .bin rewrite; either way, readTextFile can
        // still fall back to the other extension.
        return !GameConfig.gfEnabled?readTextFile(filePath, true):readTextFile(filePath, false);
    }

    /**
     * readTextResource with a one-entry cache: the last text read is kept with its path, so
     * reading the same file again costs nothing until callers set cachedText and cachedPath to
     * null (they do when memory is short and when a scene is loaded).
     */
    public static final String readText(String filePath) {
        // A null text is never served from the cache, so a missing file is looked up again on each
        // call.
        if(filePath != null && filePath.equals(cachedPath) && cachedText != null) {
            return cachedText;
        }

        String text = readTextResource(filePath);
        // The cache is replaced even when text is null.
        cachedPath = filePath;
        cachedText = text;
        return text;
    }

    public static final String readTextFile(String filePath, boolean bOk) {
        if(filePath != null && !filePath.equals("")) {
            String resultText = null;
            // With GameConfig.cacheTxt, the whole lookup is handed to ResourceCache.loadText with
            // the cacheTxtGroup setting, and none of the code below runs.
            if(GameConfig.cacheTxt) {
                resultText = ResourceCache.loadText(filePath, bOk, GameConfig.cacheTxtGroup);
            } else {
                int dotPos;
                // bOk asks for the .bin form first, so "a.txt" is tried as "a.bin".
                if(bOk && filePath.endsWith(".txt")) {
                    filePath = filePath.substring(0, filePath.length() - 4) + ".bin";
                }

                byte[] fileBytes;
                // When that fails, the other form is tried: a .bin path is retried as .txt, and
                // any other path has its last extension replaced by .bin. A path with no dot, or
                // only a dot at index 0, is retried unchanged.
                if((fileBytes = readResource(filePath, true)) == null) {
                    if(filePath.toLowerCase().endsWith(".bin")) {
                        if((dotPos = filePath.lastIndexOf('.')) > 0) {
                            filePath = filePath.substring(0, dotPos) + ".txt";
                        }

                        String txtPath = filePath;
                        fileBytes = readResource(filePath, true);
                    } else {
                        if((dotPos = filePath.lastIndexOf('.')) > 0) {
                            filePath = filePath.substring(0, dotPos) + ".bin";
                        }

                        String binPath = filePath;
                        fileBytes = readResource(filePath, true);
                    }
                }

                // Null when neither form could be read.
                if(fileBytes == null) {
                    return null;
                } else {
                    // Anything but plain .txt is stored with each byte raised by the repeating key
                    if(!filePath.toLowerCase().endsWith(".txt")) {
                        if(xorKey != null) {
                            short keyIndex = 0;

                            // The key index runs 0, 1 and so on, back to 0 after the last entry;
                            // with a one-entry key, every byte gets the same adjustment.
                            for(int i = 0; i < fileBytes.length; ++i) {
                                fileBytes[i] -= xorKey[keyIndex];
                                if(keyIndex < xorKey.length - 1) {
                                    ++keyIndex;
                                } else {
                                    keyIndex = 0;
                                }
                            }
                        } else {
                            for(int i = 0; i < fileBytes.length; ++i) {
                                fileBytes[i] += 10;
                            }
                        }
                    }

                    // Whether the bytes are adjusted depends on the path actually read, so a .txt
                    // fallback is decoded as plain UTF-8. A decoding error is printed and leaves
                    // the result null.
                    try {
                        resultText = new String(fileBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return resultText;
            }

            return resultText;
        } else {
            return null;
        }
    }

    public static final byte[] removeByte(byte[] byteArray, int value) {
        // Removes only the first match. A one-element array whose entry matches becomes null, and
        // an array with no match comes back unchanged.
        if(byteArray == null) {
            return null;
        } else {
            for(int i = 0; i < byteArray.length; ++i) {
                if(byteArray[i] == value) {
                    return removeByteAt(byteArray, i);
                }
            }

            return byteArray;
        }
    }

    public static final int[] removeFirstInt(int[] targetArray, int value) {
        int[] resultArr = targetArray;
        int index = 0;

        // The first match is shifted out of the caller's array in place and a copy one shorter is
        // returned; removing the only element gives null.
        while(targetArray != null && index < targetArray.length) {
            if(targetArray[index] != value) {
                ++index;
                continue;
            }

            int removeIndex = index;
            int[] source = targetArray;
            int[] shortened;
            if(targetArray != null && source.length != 1) {
                for(int j = removeIndex; j < source.length - 1; ++j) {
                    source[j] = source[j + 1];
                }

                int[] copy = new int[source.length - 1];
                System.arraycopy(source, 0, copy, 0, source.length - 1);
                shortened = copy;
            } else {
                shortened = null;
            }

            resultArr = shortened;
            break;
        }

        return resultArr;
    }

    public static final short[] removeFirstShort(short[] targetArray, int value) {
        short[] resultArr = targetArray;

        // Delegates the first match to removeShortAt, so the input array is shifted in place.
        for(int i = 0; targetArray != null && i < targetArray.length; ++i) {
            if(targetArray[i] == value) {
                resultArr = removeShortAt(targetArray, i);
                break;
            }
        }

        return resultArr;
    }

    public static final byte[] removeByteAt(byte[] targetArray, int index) {
        // A length-1 array gives null whatever index is. Otherwise the entries after index move
        // left within the caller's array before the first length - 1 are copied out: removing
        // index 1 from [4, 5, 6] leaves the input as [4, 6, 6] and returns [4, 6].
        if(targetArray != null && targetArray.length != 1) {
            for(int j = index; j < targetArray.length - 1; ++j) {
                targetArray[j] = targetArray[j + 1];
            }

            byte[] resultArr = new byte[targetArray.length - 1];
            System.arraycopy(targetArray, 0, resultArr, 0, targetArray.length - 1);
            return resultArr;
        } else {
            return null;
        }
    }

    public static final short[] removeShortAt(short[] targetArray, int index) {
        // The same shifting as removeByteAt, for shorts.
        if(targetArray != null && targetArray.length != 1) {
            for(int j = index; j < targetArray.length - 1; ++j) {
                targetArray[j] = targetArray[j + 1];
            }

            short[] resultArr = new short[targetArray.length - 1];
            System.arraycopy(targetArray, 0, resultArr, 0, targetArray.length - 1);
            return resultArr;
        } else {
            return null;
        }
    }

    public static final String[] removeStringAt(String[] targetArray, int index) {
        // Unlike the byte and short versions, this leaves the input unchanged: the parts before
        // and after index are copied around it. A length-1 array gives null.
        if(targetArray != null && targetArray.length != 1) {
            String[] resultArr = new String[targetArray.length - 1];
            System.arraycopy(targetArray, 0, resultArr, 0, index);
            System.arraycopy(targetArray, index + 1, resultArr, index, targetArray.length - index - 1);
            return resultArr;
        } else {
            return null;
        }
    }

    public static String[] splitString(String sourceText, String separator) {
        // Null text gives null; a null separator returns the whole text as one element.
        if(sourceText == null) {
            return null;
        } else if(separator == null) {
            return new String[]{sourceText};
        } else {
            Vector splitVector = new Vector(10, 10);
            String[] result = null;
            int searchPos = sourceText.indexOf(separator);
            // With no separator present, empty text gives null and any other text a one-element
            // array.
            if(searchPos == -1) {
                if(!sourceText.equals("") && sourceText.length() != 0) {
                    return new String[]{sourceText};
                } else {
                    return null;
                }
            } else {
                int startPos;
                String segment;
                for(startPos = 0; searchPos < sourceText.length() && searchPos != -1; searchPos = sourceText.indexOf(separator, searchPos + separator.length())) {
                    // Empty segments are dropped, so "a,,b," split on "," gives ["a", "b"], and
                    // text made only of separators gives null.
                    if((segment = sourceText.substring(startPos, searchPos)) != null && !segment.equals("")) {
                        splitVector.addElement(segment);
                    }

                    startPos = searchPos + separator.length();
                }

                // The text after the last separator is kept when it is non-empty.
                if(startPos < sourceText.length()) {
                    splitVector.addElement(sourceText.substring(startPos));
                }

                if(splitVector.size() > 0) {
                    result = new String[splitVector.size()];
                    splitVector.copyInto(result);
                }

                return result;
            }
        }
    }

    /**
     * Splits on separator, wraps each piece to maxWidth pixels and gathers all the lines in order;
     * null when nothing results.
     */
    public static final String[] splitAndWrapLines(String sourceText, String separator, int maxWidth) {
        String[] result = null;
        String[] splitLines = splitString(sourceText, separator);
        Vector wrapVector = new Vector();

        for(int i = 0; splitLines != null && i < splitLines.length; ++i) {
            String[] wrapLines = wrapText(splitLines[i], maxWidth);

            for(int j = 0; wrapLines != null && j < wrapLines.length; ++j) {
                wrapVector.addElement(wrapLines[j]);
            }
        }

        if(wrapVector.size() > 0) {
            result = new String[wrapVector.size()];
            wrapVector.copyInto(result);
        }

        return result;
    }

    public static final String[] wrapText(String text, int maxWidth) {
        // A non-positive width gives null; null or empty text gives one empty line, so blank lines
        // keep their place.
        if(maxWidth <= 0) {
            return null;
        } else {
            String[] result = null;
            if(text != null && !text.equals("")) {
                StringBuffer buffer = new StringBuffer("");

                // Greedy by character: each character is added and the line measured with
                // defaultFont. When the line gets wider than maxWidth, that character is taken
                // back, the line is closed, and --k retries the character on a new line. Breaks
                // can fall between any two characters, not only at spaces.
                for(int k = 0; k < text.length(); ++k) {
                    buffer.append(text.charAt(k));
                    if(defaultFont.stringWidth(buffer.toString()) > maxWidth) {
                        buffer.deleteCharAt(buffer.length() - 1);
                        if(result == null) {
                            result = new String[1];
                        } else {
                            String[] tempArray = new String[result.length + 1];
                            System.arraycopy(result, 0, tempArray, 0, result.length);
                            result = tempArray;
                        }

                        result[result.length - 1] = buffer.toString();
                        buffer.delete(0, buffer.length());
                        --k;
                    }
                }

                // The last partial line is added after the loop.
                if(buffer.length() > 0) {
                    if(result == null) {
                        result = new String[1];
                    } else {
                        String[] tempArray = new String[result.length + 1];
                        System.arraycopy(result, 0, tempArray, 0, result.length);
                        result = tempArray;
                    }

                    result[result.length - 1] = buffer.toString();
                }

                return result;
            } else {
                result = new String[]{""};
                return result;
            }
        }
    }

    public static final byte[] splitToBytes(String text, String separator) {
        // Parts are narrowed to bytes; null when the text is null or empty.
        byte[] result = null;
        int[] tempArray;
        if((tempArray = splitToInts(text, separator)) != null) {
            result = new byte[tempArray.length];

            for(int j = 0; j < tempArray.length; ++j) {
                result[j] = (byte)tempArray[j];
            }
        }

        return result;
    }

    public static final int[] splitToInts(String text, String separator) {
        // Parts are not trimmed: "1, 2" gives [1, 0], because " 2" fails to parse and parseInt
        // returns 0.
        if(text != null && !text.equals("")) {
            String[] tempArray = splitString(text, separator);
            int[] result = null;
            if(tempArray != null) {
                result = new int[tempArray.length];

                for(int k = 0; k < tempArray.length; ++k) {
                    result[k] = parseInt(tempArray[k]);
                }
            }

            return result;
        } else {
            return null;
        }
    }

    public static final int[][] splitToIntTable(String text, String lineSeparator, String columnSeparator) {
        if(text == null) {
            return null;
        } else {
            // Rows are split on lineSeparator, then into columns; a row that yields nothing is
            // stored as a null entry, not skipped.
            String[] tempArray = splitString(text, lineSeparator);
            int[][] result = null;
            if(tempArray != null) {
                for(int k = 0; k < tempArray.length; ++k) {
                    // appendIntArray copies the outer array for each row, so n rows copy n(n-1)/2
                    // references in total.
                    result = appendIntArray(result, splitToInts(tempArray[k], columnSeparator));
                }
            }

            return result;
        }
    }

    public static final short[] splitToShorts(String text, String separator) {
        short[] result = null;
        int[] tempArray;
        if((tempArray = splitToInts(text, separator)) != null) {
            result = new short[tempArray.length];

            for(int k = 0; k < tempArray.length; ++k) {
                result[k] = (short)tempArray[k];
            }
        }

        return result;
    }

    public static final short[][] splitToShortTable(String text, String lineSeparator, String columnSeparator) {
        if(text == null) {
            return null;
        } else {
            // The same layout as splitToIntTable, with shorts.
            String[] tempArray = splitString(text, lineSeparator);
            short[][] result = null;
            if(tempArray != null) {
                for(int k = 0; k < tempArray.length; ++k) {
                    result = appendShortArray(result, splitToShorts(tempArray[k], columnSeparator));
                }
            }

            return result;
        }
    }

    public static final boolean parseBoolean(String text) {
        if(text != null && !text.equals("")) {
            int intValue;
            // True only for a value that parses to 1, so "1" and "0x1" are true and "true" is
            // false.
            return (intValue = parseInt(text)) == 1;
        } else {
            return false;
        }
    }

    public static final byte parseByte(String text) {
        byte value;
        // Null or empty text gives 0. A 0x or 0X prefix switches to base 16, and any bad or
        // out-of-range text quietly gives 0: "0x7F" gives 127, but "0xFF" gives 0 because 255
        // exceeds the byte range.
        if(text == null || text.equals("")) {
            value = 0;
            return value;
        } else {
            value = 0;

            try {
                if(!text.startsWith("0x") && !text.startsWith("0X")) {
                    value = Byte.parseByte(text);
                } else {
                    value = Byte.parseByte(text.substring(2), 16);
                }
            } catch (Exception e) {
                ;
            }

            return value;
        }
    }

    public static final int parseInt(String numberText) {
        int resultInt;
        // Decimal, or base 16 after 0x or 0X, so "0x1F" gives 31. Bad or overflowing text prints
        // its stack trace and gives 0, and so does "0xFFFFFFFF", which is beyond int range.
        if(numberText != null && !numberText.equals("")) {
            resultInt = 0;

            try {
                if(!numberText.startsWith("0x") && !numberText.startsWith("0X")) {
                    resultInt = Integer.parseInt(numberText);
                } else {
                    resultInt = Integer.parseInt(numberText.substring(2), 16);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resultInt;
        } else {
            resultInt = 0;
            return resultInt;
        }
    }

    public static final long parseLong(String numberText) {
        long resultLong;
        // The same rules as parseInt, over the long range.
        if(numberText != null && !numberText.equals("")) {
            resultLong = 0L;

            try {
                if(!numberText.startsWith("0x") && !numberText.startsWith("0X")) {
                    resultLong = Long.parseLong(numberText);
                } else {
                    resultLong = Long.parseLong(numberText.substring(2), 16);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resultLong;
        } else {
            resultLong = 0L;
            return resultLong;
        }
    }

    public static final short parseShort(String text) {
        short value;
        // The same rules as parseByte over the short range: "0x7FFF" gives 32767 and "0x8000"
        // gives 0. Errors are not printed.
        if(text == null || text.equals("")) {
            value = 0;
            return value;
        } else {
            value = 0;

            try {
                if(!text.startsWith("0x") && !text.startsWith("0X")) {
                    value = Short.parseShort(text);
                } else {
                    value = Short.parseShort(text.substring(2), 16);
                }
            } catch (Exception e) {
                ;
            }

            return value;
        }
    }

    static {
        Font.getFont(0, 1, 16);
        // Measured from a single glyph of defaultFont; it must be set before textSpeed copies it.
        wideCharWidth = (short)defaultFont.stringWidth("\u5b32");
        fontHeight = (short)defaultFont.getHeight();
        // The typewriter text reveals one wide glyph per step.
        textSpeed = wideCharWidth;
        xorKey = new byte[]{7};
        new Hashtable();
        // gfKey has twenty entries and is applied to every tenth byte, so loadEncryptedGf's
        // pattern repeats every 200 bytes.
        gfKey = new byte[]{7, 3, 8, 7, 5, 9, 4, 2, 5, 4, 9, 5, 4, 9, 3, 1, 2, 7, 5, 2};
        // PNG signature plus the start of the IHDR chunk, stripped from .gf files
        byte[] header = new byte[16];
        header[0] = (byte)-119;
        header[1] = (byte)80;
        header[2] = (byte)78;
        header[3] = (byte)71;
        header[4] = (byte)13;
        header[5] = (byte)10;
        header[6] = (byte)26;
        header[7] = (byte)10;
        header[11] = (byte)13;
        header[12] = (byte)73;
        header[13] = (byte)72;
        header[14] = (byte)68;
        header[15] = (byte)82;
        pngHeader = header;
    }
}
