package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Small UI helpers: the named-image cache behind Drawing's optional /ui/ images, play-time
 * formatting and random numbers.
 */
public final class UiHelper {
    /** Images loaded through image(path), by path. A path with no file holds cacheImage. */
    static Hashtable cache;
    /** The stand-in kept in cache for a path that has no image, so it is looked up only once. */
    static Image cacheImage;

    private UiHelper() {
    }

    /** The image at path, loaded once and then taken from the cache; null when there is none. */
    static Image image(String path) {
        if (cache == null) {
            cache = new Hashtable();
        }
        if (cacheImage == null) {
            cacheImage = Image.createRGBImage(new int[1], 1, 1, true);
        }
        Image image = (Image) cache.get(path);
        if (image == null) {
            image = ResourceCache.loadImage(path, 0);
            cache.put(path, image == null ? cacheImage : image);
        }
        return image == cacheImage ? null : image;
    }

    /** Forgets every UI image (the cache and Drawing's sheets) so each is loaded again on use. */
    static void reloadCache() {
        if (cache != null) {
            cache.clear();
        }
        Drawing.unloadAll();
    }

    /** A random whole number from min to max, both included. */
    static int randomInt(int min, int max) {
        return Drawing.randomRange(min, max);
    }

    /** A play time in milliseconds as h:mm:ss, for example 3725000 gives "1:02:05". */
    static String formatTime(long millis) {
        long seconds = millis / 1000L;
        long hours = seconds / 3600L;
        int minutes = (int) (seconds / 60L % 60L);
        int secs = (int) (seconds % 60L);
        StringBuffer text = new StringBuffer().append(hours).append(':');
        if (minutes < 10) {
            text.append('0');
        }
        text.append(minutes).append(':');
        if (secs < 10) {
            text.append('0');
        }
        return text.append(secs).toString();
    }
}
