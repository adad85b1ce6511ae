package unnamed;

/** Game-wide state that the save record keeps (GameData writes and reads it). */
public final class GameState {
    /** A story state value, saved with the game. */
    static int stateValue;
}
