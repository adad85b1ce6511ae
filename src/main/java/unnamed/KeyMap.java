/*
 * Translates device key codes into the game's own key codes. A static initializer gives default
 * device-code lists for each logical key, and loadKeyConfig can replace any of them from a text
 * resource. mapKeyCode checks the lists in a fixed order and returns the first match: 8 for ok, 1,
 * 6, 2 and 5 for the u, d, l and r lists, softLeftCode or softRightCode, 42 star, 35 pound, a code
 * for each digit row, or 0 when nothing matches.
 */
package unnamed;

public final class KeyMap {
    /**
     * Each array lists the device codes that count as that key; any length is allowed.
     */
    private static short[] upKeys;
    private static short[] downKeys;
    private static short[] leftKeys;
    private static short[] rightKeys;
    private static short[] okKeys;
    private static short[] softLeftKeys;
    private static short[] softRightKeys;
    /**
     * Ten rows, where row i holds the device codes for digit i.
     */
    private static short[][] numberKeys;
    private static short[] starKeys;
    private static short[] poundKeys;
    /**
     * Returned by mapKeyCode for the soft keys and compared against it by GameView.
     */
    public static short softLeftCode;
    public static short softRightCode;

    /**
     * Keys missing from the config keep their defaults. The digit table sits between the "number:"
     * and "end" markers with "=" separators, and each non-null row i replaces digit i's list.
     */
    public static void loadKeyConfig(String resourceName) {
        String config = ResourceUtils.readTextResource(resourceName);
        short[] array = ResourceUtils.getShortArrayConfig(config, "u");
        if (array != null) {
            upKeys = array;
        }
        array = ResourceUtils.getShortArrayConfig(config, "d");
        if (array != null) {
            downKeys = array;
        }
        array = ResourceUtils.getShortArrayConfig(config, "l");
        if (array != null) {
            leftKeys = array;
        }
        array = ResourceUtils.getShortArrayConfig(config, "r");
        if (array != null) {
            rightKeys = array;
        }
        array = ResourceUtils.getShortArrayConfig(config, "ok");
        if (array != null) {
            okKeys = array;
        }
        array = ResourceUtils.getShortArrayConfig(config, "sl");
        if (array != null) {
            softLeftKeys = array;
        }
        array = ResourceUtils.getShortArrayConfig(config, "sr");
        if (array != null) {
            softRightKeys = array;
        }
        short[][] numberTable = ResourceUtils.getShortTable(config, "number:", "end", "=");
        for (int i = 0; numberTable != null && i < numberTable.length; ++i) {
            if (numberTable[i] == null) continue;
            numberKeys[i] = numberTable[i];
        }
        array = ResourceUtils.getShortArrayConfig(config, "star");
        if (array != null) {
            starKeys = array;
        }
        array = ResourceUtils.getShortArrayConfig(config, "pound");
        if (array != null) {
            poundKeys = array;
        }
    }

    /**
     * Order decides conflicts: a device code listed both as ok and as a digit returns 8, because
     * the ok list is checked first. With the defaults, raw 52 misses every earlier list and
     * matches digit row 4, giving 2, the same code as the l list.
     */
    public static int mapKeyCode(int keyCode) {
        int inputCode = keyCode;
        int defaultResult = 1;
        for (int i = 0; i < okKeys.length; ++i) {
            if (keyCode != okKeys[i]) continue;
            return 8;
        }
        for (int i = 0; i < upKeys.length; ++i) {
            if (keyCode != upKeys[i]) continue;
            return 1;
        }
        for (int i = 0; i < downKeys.length; ++i) {
            if (keyCode != downKeys[i]) continue;
            return 6;
        }
        for (int i = 0; i < leftKeys.length; ++i) {
            if (keyCode != leftKeys[i]) continue;
            return 2;
        }
        for (int i = 0; i < rightKeys.length; ++i) {
            if (keyCode != rightKeys[i]) continue;
            return 5;
        }
        for (int i = 0; i < softLeftKeys.length; ++i) {
            if (keyCode != softLeftKeys[i]) continue;
            return softLeftCode;
        }
        for (int i = 0; i < softRightKeys.length; ++i) {
            if (keyCode != softRightKeys[i]) continue;
            return softRightCode;
        }
        for (int i = 0; i < starKeys.length; ++i) {
            if (keyCode != starKeys[i]) continue;
            return 42;
        }
        for (int i = 0; i < poundKeys.length; ++i) {
            if (keyCode != poundKeys[i]) continue;
            return 35;
        }
        // Number keys 2, 4, 5, 6 and 8 double as directions and OK
        for (int i = 0; i < numberKeys.length; ++i) {
            for (int j = 0; j < numberKeys[i].length; ++j) {
                if (numberKeys[i][j] != keyCode) continue;
                // Digits 0, 1, 3, 7 and 9 return their character codes 48, 49, 51, 55 and 57.
                if (i == 0) {
                    return 48;
                }
                if (i == 1) {
                    return 49;
                }
                if (i == 2) {
                    return 1;
                }
                if (i == 3) {
                    return 51;
                }
                if (i == 4) {
                    return 2;
                }
                if (i == 5) {
                    return 8;
                }
                if (i == 6) {
                    return 5;
                }
                if (i == 7) {
                    return 55;
                }
                if (i == 8) {
                    return 6;
                }
                if (i != 9) continue;
                return 57;
            }
        }
        return 0;
    }

    static {
        // Defaults: negative codes for the direction, OK and soft-key lists, and character codes
        // for the digits, star and pound.
        softLeftCode = 998;
        softRightCode = 999;
        upKeys = new short[]{-1};
        downKeys = new short[]{-2};
        leftKeys = new short[]{-3};
        rightKeys = new short[]{-4};
        okKeys = new short[]{-5};
        // Each soft key accepts three different device codes.
        softLeftKeys = new short[]{-6, -21, 21};
        softRightKeys = new short[]{-7, -22, 22};
        numberKeys = new short[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}};
        starKeys = new short[]{42};
        poundKeys = new short[]{35};
    }
}
