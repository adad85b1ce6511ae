package unnamed;

/**
 * Snapshot of one party member, kept in GameData.roleSnapshots so a role that leaves the party
 * keeps its growth, and saved with the game. The arrays are shared with the actor, not copied.
 */
public final class LevelData {
    /** Role id, as Actor.roleId. */
    short roleId;
    /** Base stats, laid out as Actor.baseStats: [0] level, [1] experience, [2] experience needed. */
    int[] baseStats;
    /** Stat gains per level (the lvUPAdd row of team.txt), in Actor.statNames order. */
    int[] levelGains;
    /** The role's skills. */
    Skill[] skills;
    /** Worn equipment, one entry per slot of Equipment.slotNames. */
    Equipment[] equipment;
    /** Saved map x position. */
    short posX;
    /** Saved map y position. */
    short posY;
    /** Saved facing. */
    byte facing;
}
