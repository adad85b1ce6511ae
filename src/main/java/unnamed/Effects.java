package unnamed;

/**
 * One-shot sound effects. Effect n is the file /sound/se&lt;n&gt;.wav; a missing file plays
 * nothing, as MusicPlayer does for a missing track.
 */
public final class Effects {
    private static MusicPlayer player;

    /** Plays effect id once, replacing an effect still playing; ids below 1 play nothing. */
    static void trigger(int id) {
        if (id <= 0 || !GameConfig.useMusic) {
            return;
        }
        if (player == null) {
            player = new MusicPlayer();
        }
        player.load(new StringBuffer().append("/sound/se").append(id).append(".wav").toString());
        // Loop count and volume are set again on every trigger because one shared player is reused
        // for all effects.
        player.setLoopCount(1);
        player.setVolume(GameConfig.volume);
        player.start();
    }
}
