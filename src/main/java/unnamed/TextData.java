package unnamed;

/**
 * Interface texts read from /data/text.txt, section "text:" to "end": one TAB-separated row per
 * entry, an optional "label=" prefix dropped. Row 27, column 0 is the title of the battle offer
 * that clears all enemies (KeyDispatcher).
 */
public final class TextData {
    /** Number of rows the game reads; rows the file lacks are empty strings. */
    private static final int ROWS = 28;
    static String[][] entries;

    static {
        String[][] table = ResourceUtils.getStringTableWithSeparator(ResourceUtils.readTextResource("/data/text.txt"), "text:",
                "end", "=", "\t");
        int count = table == null ? 0 : table.length;
        entries = new String[count > ROWS ? count : ROWS][];
        for (int i = 0; i < entries.length; i++) {
            if (i < count && table[i] != null && table[i].length > 0) {
                entries[i] = table[i];
            } else {
                entries[i] = new String[]{""};
            }
        }
    }

    private TextData() {
    }
}
