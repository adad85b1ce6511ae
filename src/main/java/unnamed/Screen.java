package unnamed;

/** Flags shared with the screen drawing. */
public final class Screen {
    /** Set when a covering box (such as the NPC message box) closes and the screen under it must be drawn again. */
    static boolean needsRepaint;
}
