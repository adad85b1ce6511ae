package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Device key codes to game codes (8 OK, 1 up, 6 down, 2 left, 5 right), and the key file. */
public class KeyMapTest {
    // the game's own key file, as Main loads it
    @Before
    @After
    public void loadGameKeys() {
        // Runs before and after each test, so a test that loads another key file leaves the game's
        // keys for the next one.
        Harness.init();
        KeyMap.loadKeyConfig("/data/keymap.txt");
    }

    @Test
    public void arrowsSoftKeysAndDigitsMapToGameCodes() {
        int[][] pairs = {
            {Harness.UP, 1}, {Harness.DOWN, 6}, {Harness.LEFT, 2}, {Harness.RIGHT, 5}, {Harness.OK, 8},
            {Harness.SOFT_LEFT, 998}, {21, 998}, {Harness.SOFT_RIGHT, 999}, {42, 42}, {35, 35},
            // 2, 4, 5, 6 and 8 double as up, left, OK, right and down; other digits keep their code
            {'2', 1}, {'4', 2}, {'5', 8}, {'6', 5}, {'8', 6}, {'0', '0'}, {'1', '1'}, {'3', '3'}, {'7', '7'}, {'9', '9'},
            {100, 0},
        };
        for (int i = 0; i < pairs.length; i++) {
            assertEquals("key " + pairs[i][0], pairs[i][1], KeyMap.mapKeyCode(pairs[i][0]));
        }
    }

    @Test
    public void keyFileReplacesOnlyTheListsItNamesAndOkComesFirst() {
        // ok=-5,-3  u=-10  number: 0= 1= 2=60 end
        KeyMap.loadKeyConfig("/testdata/keys.txt");
        // LEFT is in both the ok and the left lists; ok is checked first, so it gives 8.
        assertEquals(8, KeyMap.mapKeyCode(Harness.LEFT)); // also still in the left list
        assertEquals(1, KeyMap.mapKeyCode(-10));
        // The up list is replaced by -10 alone, so the old UP code now maps to 0.
        assertEquals(0, KeyMap.mapKeyCode(Harness.UP));
        assertEquals(6, KeyMap.mapKeyCode(Harness.DOWN)); // not in the file: default kept
        // Row 2 of the digits becomes 60, so '2' no longer maps to anything (0).
        assertEquals(1, KeyMap.mapKeyCode(60)); // row 2 is digit 2
        assertEquals(0, KeyMap.mapKeyCode('2'));
        assertEquals('0', KeyMap.mapKeyCode('0')); // an empty row keeps the default
    }
}
