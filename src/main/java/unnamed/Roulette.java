package unnamed;

/**
 * Debug helper: picks a random scene entrance to jump to (GameScreen's debug key '3').
 */
public final class Roulette {
    /** The last pick: target scene number, entrance number (1-based) and facing (0-3). */
    static short[] picks = new short[3];

    /**
     * Picks one of the scene links of /bin/sceneChange.txt at random and stores its target scene
     * and entrance, with a random facing, in picks. With no links loaded, picks keeps the last
     * pick.
     */
    static void roll() {
        // The scene-change table is loaded again on every roll, before it is read.
        GameData.loadSceneChange();
        short[][] links = GameData.connectTable;
        if (links == null || links.length == 0) {
            return;
        }
        short[] link = links[Drawing.randomRange(0, links.length - 1)];
        // Columns 2 and 3 of a link row are its target scene and entrance.
        picks[0] = link[2];
        picks[1] = link[3];
        // The facing is drawn on its own and is not taken from the link.
        picks[2] = (short) Drawing.randomRange(0, 3);
    }
}
