/*
 * Caches four kinds of resource (animations, images, raw byte buffers and decoded texts), each as
 * parallel static arrays where an entry's value, name and level share one index. On a miss a load
 * method reads the resource, grows every array of that kind by one, and appends the entry with its
 * level. A negative level means nothing is cached, and for sheets and images nothing is searched
 * either. Sheets and images are searched at the requested level first and then at any level, while
 * bytes and texts match at any level. purge drops level 0 entries and compacts the arrays, and
 * clear drops everything.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

/**
 * Cache for animations, images, raw bytes and texts.
 * Each entry is stored with a level; purge frees the level 0 entries.
 */
public final class ResourceCache {
    /**
     * sheets, sheetNames, sheetFlags, sheetLocks and sheetLevels are parallel arrays. sheetFlags
     * holds the mirror flag each entry was loaded with, and an entry whose lock is set is skipped
     * by lookup when cacheMode is above 0.
     */
    private static Animation[] sheets; // cached animations
    private static String[] sheetNames;
    private static boolean[] sheetFlags;
    private static boolean[] sheetLocks;
    private static byte[] sheetLevels;
    
    private static Image[] images;
    private static String[] imageNames;
    private static byte[] imageLevels;
    
    private static byte[][] dataBuffers;
    private static String[] dataNames;
    private static byte[] dataLevels;
    
    private static String[] textNames; // cached text contents
    private static String[] texts; // paths of the cached texts
    private static byte[] textLevels;
    
    /**
     * Grows by width times height for each cached image (for example, 64 by 32 adds 2048) and
     * shrinks as purge frees them; images loaded with a negative level are not counted.
     */
    private static int imageBytes; // total pixel count of all cached images
    
    // Frees all level 0 entries; the argument is not used
    public static synchronized void purge(int level) {
        // Counts the surviving entries of the current kind; it is reset and reused for each kind
        // below.
        int remaining = 0;
        
        for (int i = 0; (sheets != null) && (i < sheets.length); i++) {
            try {
                if (sheetLevels[i] == 0) {
                    sheets[i] = null;
                    sheetNames[i] = null;
                    sheetFlags[i] = false;
                    sheetLocks[i] = false;
                }
                if (sheets[i] != null) remaining++;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Compacts only when something was freed. If nothing survives, all five arrays become
        // null, so the next cached load starts again with a one-slot array.
        if ((sheets != null) && (remaining < sheets.length)) {
            if (remaining == 0) {
                sheets = null;
                sheetNames = null;
                sheetFlags = null;
                sheetLocks = null;
                sheetLevels = null;
            }
            else {
                // Survivors are copied in order into fresh arrays of exactly remaining slots,
                // keeping the five arrays aligned; for example, levels 0, 1, 0, 2 leave two
                // entries with levels 1 and 2.
                Animation[] t = new Animation[remaining];
                String[] n = new String[remaining];
                byte[] l = new byte[remaining];
                boolean[] f = new boolean[remaining];
                boolean[] k = new boolean[remaining];
                int j = 0;
                for (int i = 0; (sheets != null) && (i < sheets.length); i++) {
                    if (sheets[i] != null) {
                        t[j] = sheets[i];
                        n[j] = sheetNames[i];
                        l[j] = sheetLevels[i];
                        f[j] = sheetFlags[i];
                        k[j] = sheetLocks[i];
                        j++;
                    }
                }
                sheets = t;
                sheetNames = n;
                sheetLevels = l;
                sheetFlags = f;
                sheetLocks = k;
            }
        }
        
        // Images
        remaining = 0;
        for (int i = 0; (images != null) && (i < images.length); i++) {
            if (imageLevels[i] == 0) {
                if (images[i] != null) {
                    // The pixel count is taken off before the reference is dropped, so imageBytes
                    // covers only cached images.
                    imageBytes -= images[i].getWidth() * images[i].getHeight();
                    images[i] = null;
                }
                imageNames[i] = null;
            }
            if (images[i] != null) remaining++;
        }
        // purgeImages does the same compaction for the three image arrays using this count.
        purgeImages(remaining);
        
        // Byte buffers
        remaining = 0;
        for (int i = 0; (dataBuffers != null) && (i < dataBuffers.length); i++) {
            if (dataLevels[i] == 0) {
                dataBuffers[i] = null;
                dataNames[i] = null;
            }
            if (dataBuffers[i] != null) remaining++;
        }
        // Same compaction as for sheets, over the three byte buffer arrays.
        if ((dataBuffers != null) && (remaining < dataBuffers.length)) {
            if (remaining == 0) {
                dataBuffers = null;
                dataNames = null;
                dataLevels = null;
            }
            else {
                byte[][] t = new byte[remaining][];
                String[] n = new String[remaining];
                byte[] l = new byte[remaining];
                int j = 0;
                for (int i = 0; (dataBuffers != null) && (i < dataBuffers.length); i++) {
                    if (dataBuffers[i] != null) {
                        t[j] = dataBuffers[i];
                        n[j] = dataNames[i];
                        l[j] = dataLevels[i];
                        j++;
                    }
                }
                dataBuffers = t;
                dataNames = n;
                dataLevels = l;
            }
        }
        
        // Texts
        remaining = 0;
        for (int i = 0; (textNames != null) && (i < textNames.length); i++) {
            if (textLevels[i] == 0) {
                textNames[i] = null;
                texts[i] = null;
            }
            // Survival is judged by the stored text, so an entry cached with a null text is also
            // removed, whatever its level.
            if (textNames[i] != null) remaining++;
        }
        purgeTexts(remaining);
    }
    
    // Set all references to NULL
    public static void clear() {
        sheets = null;
        sheetFlags = null;
        sheetLocks = null;
        sheetLevels = null;
        sheetNames = null;
        images = null;
        imageNames = null;
        imageLevels = null;
        // Resetting the pixel count keeps it consistent with the now empty image cache.
        imageBytes = 0;
        dataBuffers = null;
        dataNames = null;
        dataLevels = null;
        textNames = null;
        texts = null;
        textLevels = null;
    }
    
    // Load animation sheet without feeding data (just source); always uses level 0
    public static Animation loadSheet(String source, String path, int level) {
        // The path argument is not passed on either, and the mirror flag is false, so under
        // cacheMode above 0 only unmirrored entries are reused.
        return loadSheetWithArgs(source, path, null, null, null, null, -1, false, false, 0);
    }
    
    // Load animation sheet, reusing a cached one when possible
    public static Animation loadSheetWithArgs(String source, String path, String[] id, String[] data, int[] low, int[] high, int wichPal, boolean mirror, boolean stripFrames, int level) {
        boolean matches = false;
        Animation buf = null;
        
        String nameOnly = ResourceUtils.getFileName(source);
        String defaultPath = "/pub/" + nameOnly;
        // When the source is not found it is replaced by /pub/ plus its file name, and that
        // replaced path is used for both cache lookup and loading.
        if (!ResourceUtils.hasResource(source)) source = defaultPath; // fall back to /pub/
        
        // noCache or a negative level skips the lookup, so a fresh Animation is built.
        if ((!GameConfig.noCache) && (level >= 0)) { // search same level first, then any other level
            for (int i = 0; (sheets != null) && (i < sheets.length); i++) {
                // First pass considers only entries stored at the requested level.
                if (sheetLevels[i] == level) {
                    if (sheets[i] != null) {
                        if (sheets[i].sourceName.equals(source)) {
                            // With cacheMode 0 any entry of the same source qualifies. Above 0 it
                            // must also have the same mirror flag and no lock. A negative
                            // cacheMode lets none qualify.
                            if (((GameConfig.cacheMode > 0)&&(mirror == sheetFlags[i])&&(false == sheetLocks[i])) || (GameConfig.cacheMode == 0)) {
                                // Without id and data the first qualifying entry is reused as it
                                // stands; otherwise the entry's matches(source, id, data) result
                                // decides.
                                if ((id == null) && (data == null)) {
                                    buf = sheets[i];
                                    matches = true;
                                    break;
                                }
                                if (sheets[i].matches(source, id, data)) {
                                    buf = sheets[i];
                                    matches = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // A reused entry keeps its stored level. A level 0 request served by a level 1 entry
            // is therefore not freed by purge, and a level 1 request may get an entry that purge
            // drops from the cache.
            if (!matches) { // look for ANY match
                for (int i = 0; (sheets != null) && (i < sheets.length); i++) {
                    if (sheetLevels[i] != level) {
                        if (sheets[i] != null) {
                            if (sheets[i].sourceName.equals(source)) {
                                if (((GameConfig.cacheMode > 0)&&(mirror == sheetFlags[i])&&(false == sheetLocks[i])) || (GameConfig.cacheMode == 0)) {
                                    if ((id == null) && (data == null)) {
                                        buf = sheets[i];
                                        matches = true;
                                        break;
                                    }
                                    if (sheets[i].matches(source, id, data)) {
                                        buf = sheets[i];
                                        matches = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The result is never null: if loadSource fails, the new Animation is returned without
        // setup and without being cached.
        if (!matches) {
            buf = new Animation();
            
            if (buf.loadSource(source)) {
                buf.setup(path, id, data, low, high, wichPal, mirror, stripFrames, level);
                
                // Caching after setup uses the same noCache and level rules as the lookup; each
                // parallel array grows by one and the new entry takes the last index.
                if ((level >= 0)&&(GameConfig.noCache == false)) {
                    // add to cache
                    if (sheets == null) sheets = new Animation[1];
                    else {
                        Animation[] temp = new Animation[sheets.length + 1];
                        System.arraycopy(sheets, 0, temp, 0, sheets.length);
                        sheets = temp;
                    }
                    sheets[sheets.length - 1] = buf;
                    
                    // sheetNames records the source after any /pub/ fallback.
                    sheetNames = ResourceUtils.appendString(sheetNames, source);
                    sheetFlags = ResourceUtils.appendBoolean(sheetFlags, mirror);
                    sheetLocks = ResourceUtils.appendBoolean(sheetLocks, false);
                    sheetLevels = ResourceUtils.appendByte(sheetLevels, level);
                }
            }
        }
        
        return buf;
    }
    
    
    // Load image (cached by its source path)
    public static Image loadImage(String path, int level) {
        Image buffer = null;
        boolean result = false;

        String nameOnly = ResourceUtils.getFileName(path);
        String defaultPath = "/pub/" + nameOnly;
        if (!ResourceUtils.hasResource(path)) path = defaultPath; // fall back to /pub/

        // A negative level skips both the lookup and caching, so the image is loaded each time.
        if (level >= 0) {
            // Names are compared with ResourceUtils.sameResourceName rather than equals, first
            // among entries of the requested level, then among the rest.
            for (int i = 0; (imageNames != null) && (i < imageNames.length); i++) {
                if ((imageLevels[i] == level) && (imageNames[i] != null)) {
                    if (ResourceUtils.sameResourceName(imageNames[i], path)) {
                        buffer = images[i];
                        result = true;
                        break;
                    }
                }
            }
            if (!result) {
                for (int i = 0; (imageNames != null) && (i < imageNames.length); i++) { // try entries of other levels
                    if ((imageLevels[i] != level) && (imageNames[i] != null)) {
                        if (ResourceUtils.sameResourceName(imageNames[i], path)) {
                            buffer = images[i];
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!result) {
            buffer = ResourceUtils.loadImage(path);
            // A failed load returns null and adds nothing to the cache.
            if (buffer == null) return null;
            
            if (level >= 0) {
                // allocate new space for buffer
                if (images == null) images = new Image[1];
                else {
                    Image[] old_image = new Image[images.length + 1];
                    System.arraycopy(images, 0, old_image, 0, images.length);
                    images = old_image;
                }
                images[images.length - 1] = buffer;

                // allocate new space for name
                imageNames = ResourceUtils.appendString(imageNames, path);

                // allocate new space for byte
                imageLevels = ResourceUtils.appendByte(imageLevels, level);
                
                imageBytes += buffer.getWidth() * buffer.getHeight() ;
            }
        }
        
        return buffer;
    }
    
    
    // Make image from byte array (wrapper)
    public static Image createImage(String gf, int level) {
        // Reads the bytes at level 0, so they stay cached until the next purge; the level argument
        // is not used.
        byte[] b = loadBytes(gf, 0);
        return Image.createImage(b, 0, b.length);
    }
    
    
    // Get bytes (returns a copy of a cached buffer)
    public static byte[] loadBytes(String path, int level) {
        byte[] buffer = null;
        boolean result = false;
        
        // The lookup ignores levels and returns a copy, so a caller can change the bytes without
        // changing the cached buffer; on a miss the array returned is the one that gets cached.
        for (int i = 0; (dataNames != null) && (i < dataNames.length); i++) {
            if (dataNames[i] != null) {
                if (ResourceUtils.sameResourceName(dataNames[i], path)) {
                    buffer = new byte[dataBuffers[i].length];
                    System.arraycopy(dataBuffers[i], 0, buffer, 0, dataBuffers[i].length);
                    result = true;
                    break;
                }
            }
        }
        if (!result) {
            // The suffix test is case-insensitive: .gf, .png and .jpg files go through
            // loadResourceBytes, any other through readResourceWithFallback.
            if ((path.toLowerCase().endsWith(".gf")) || (path.toLowerCase().endsWith(".png")) || (path.toLowerCase().endsWith(".jpg"))) buffer = ResourceUtils.loadResourceBytes(path);
            else buffer = ResourceUtils.readResourceWithFallback(path);
            
            if (buffer == null) return null;

            // Only a level of 0 or more caches the buffer.
            if (level >= 0) {
                // allocate new space for buffer
                if (dataBuffers == null) dataBuffers = new byte[1][];
                else {
                    byte[][] old_bytes = new byte[dataBuffers.length + 1][];
                    System.arraycopy(dataBuffers, 0, old_bytes, 0, dataBuffers.length);
                    dataBuffers = old_bytes;
                }
                dataBuffers[dataBuffers.length - 1] = buffer;

                // allocate new space for name
                dataNames = ResourceUtils.appendString(dataNames, path);

                dataLevels = ResourceUtils.appendByte(dataLevels, level);
            }
        }
        return buffer;
    }
    
    
    // Get text; files other than .txt are decoded before conversion
    public static String loadText(String path, boolean openMissions, int level) {
        String text = null;
        boolean result = false;
        // The requested path is kept as the cache key because path may be rewritten to a .bin or
        // .txt name below.
        String orpath = path;
        
        // Lookup compares the requested path with equals at any level and returns the cached
        // String itself.
        for (int i = 0; (texts != null) && (i < texts.length); i++) {
            if (texts[i] != null) {
                if (texts[i].equals(path)) {
                    text = textNames[i];
                    result = true;
                    break;
                }
            }
        }
        
        if (!result) {
            if ((path == null) || (path.equals(""))) return null;
            
            // Example: with openMissions, level.txt is read as level.bin first; if that is
            // missing, the fallback below reads level.txt, which is then not decoded.
            if ((openMissions)&&(path.endsWith(".txt"))) path = path.substring(0, path.length() - 4) + ".bin"; // try .bin first when requested
            byte[] bytes = ResourceUtils.readResourceWithFallback(path);
            if (bytes == null) { // alternate
                
                // A failed non-.bin read retries with the extension swapped for .bin (level.txt
                // becomes level.bin when openMissions is off), and a failed .bin read retries as
                // .txt; a path with no dot after its first character is retried unchanged.
                if (!path.toLowerCase().endsWith(".bin")) {
                    int pos = path.lastIndexOf('.');
                    if (pos > 0) path = path.substring(0, pos) + ".bin";
                    bytes = ResourceUtils.readResourceWithFallback(path);
                }
                else {
                    if (!path.toLowerCase().endsWith(".bin")) return null;
                
                    int pos = path.lastIndexOf('.');
                    if (pos > 0) path = path.substring(0, pos) + ".txt";
                    
                    bytes = ResourceUtils.readResourceWithFallback(path);
                }
            }
            
            if (bytes == null) return null; // failed anyway
            
            // Any file whose final path does not end in .txt, including every .bin, is decoded in
            // place before becoming text.
            if (!path.toLowerCase().endsWith(".txt")) {
                if (ResourceUtils.xorKey != null) {
                    short wich = 0;
                    for (int i = 0; i < bytes.length; i++) {
                        // Each byte has a key byte subtracted, with the key index wrapping to 0
                        // after its last entry; with a 3-byte key the indices run 0, 1, 2, 0, 1
                        // and so on.
                        bytes[i] -= ResourceUtils.xorKey[wich];
                        if (wich < ResourceUtils.xorKey.length - 1) wich++;
                        else wich = 0;
                    }
                }
                else {
                    for (int i = 0; i < bytes.length; i++) {
                        // Without a key every byte is shifted up by 10, wrapping within the byte
                        // range.
                        bytes[i] += 10;
                    }
                }
            }
            
            try { // construct text
                // If decoding throws, text stays null, and that null is still cached and returned.
                text = new String(bytes, "UTF-8");
            }
            catch (UnsupportedEncodingException e) { e.printStackTrace(); }
            catch (Exception e) { e.printStackTrace(); }
            
            if (level >= 0) {
                // allocate new space for buffer
                if (textNames == null) textNames = new String[1];
                else {
                    String[] old_text = new String[textNames.length + 1];
                    System.arraycopy(textNames, 0, old_text, 0, textNames.length);
                    textNames = old_text;
                }
                // textNames receives the decoded contents and texts the requested path, so the two
                // arrays must stay index-aligned with textLevels.
                textNames[textNames.length - 1] = text;
                texts = ResourceUtils.appendString(texts, orpath);
                textLevels = ResourceUtils.appendByte(textLevels, level);
            }
        }
        
        return text;
    }
    
    
    /**
     * remaining must be the exact number of non-null images, as purge counts it, since the copy
     * writes one slot per non-null entry; any count below the array length triggers compaction,
     * and zero nulls all three arrays.
     */
    private synchronized static void purgeImages(int remaining) {
        if ((images != null) && (remaining < images.length)) {
            if (remaining == 0) {
                images = null;
                imageNames = null;
                imageLevels = null;
            }
            else {
                Image[] t = new Image[remaining];
                String[] n = new String[remaining];
                byte[] l = new byte[remaining];
                int j = 0;
                for (int i = 0; (images != null) && (i < images.length); i++) {
                    if (images[i] != null) {
                         t[j] = images[i];
                         n[j] = imageNames[i];
                         l[j] = imageLevels[i];
                         j++;
                     }
                }
                images = t;
                imageNames = n;
                imageLevels = l;
            }
        }
    }
    
    /**
     * Same contract as purgeImages, with textNames deciding which entries survive and texts and
     * textLevels moving alongside.
     */
    private synchronized static void purgeTexts(int remaining) {
        if ((textNames!= null) && (remaining < textNames.length)) {
            if (remaining == 0) {
                textNames = null;
                texts = null;
                textLevels = null;
            }
            else {
                String[] n = new String[remaining];
                String[] t = new String[remaining];
                byte[] l = new byte[remaining];
                int j = 0;
                for (int i = 0; (textNames != null) && (i < textNames.length); i++) {
                    if (textNames[i] != null) {
                         n[j] = textNames[i];
                         t[j] = texts[i];
                         l[j] = textLevels[i];
                         j++;
                     }
                }
                textNames = n;
                texts = t;
                textLevels = l;
            }
        }
    }
    
    
}
