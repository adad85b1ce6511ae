package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Small UI helpers: play-time formatting.
 */
public final class UiHelper {
    /** GameData.resetAll sets these to null; nothing fills them. */
    static Hashtable cache;
    static Image cacheImage;

    /** A play time in milliseconds as h:mm:ss, for example 3725000 gives "1:02:05". */
    static String formatTime(long millis) {
        long seconds = millis / 1000L;
        long hours = seconds / 3600L;
        // Minutes and seconds wrap at 60 but hours don't, so 90000000 ms gives "25:00:00".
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
