package unnamed;

/** Loads the shared UI images ahead of the screens that draw them. */
public final class AssetLoader {
    /**
     * Called as the title menu loads: the white digits and the yes/no icons, so the first frames
     * of the menu do not stop to read them.
     */
    static void prepare() {
        // Group 1 is built only once; calling this again reuses the cached sheet and only sets its
        // fields again.
        Drawing.loadGroup(1);
        if (Drawing.yesNoImage == null) {
            Drawing.yesNoImage = ResourceCache.loadImage("/sys/yn.png", 0);
        }
    }
}
