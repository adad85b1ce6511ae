/*
 * Checks the text helpers in ResourceUtils and GameConfig.loadConfig against inline CR LF strings
 * and resource files. Several GameConfig flags are static and steer how resources are read, so
 * setUp saves them and switches text caching off, and tearDown writes them back and purges
 * ResourceCache, keeping one test's settings and cached text out of the next.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The text layer: config keys and tables in CR LF text, the array helpers, the .txt/.bin and
 * /pub/ fallbacks of the text reader, and GameConfig read through them.
 * Data: src/test/resources/testdata and src/test/resources/pub.
 */
public class ResourceUtilsTest {
    private boolean gfEnabled, cacheTxt, noCache, useCarmarkCache, fillMapBackColor, cacheAv;

    @Before
    public void setUp() {
        Harness.init();
        gfEnabled = GameConfig.gfEnabled;
        cacheTxt = GameConfig.cacheTxt;
        noCache = GameConfig.noCache;
        useCarmarkCache = GameConfig.useCarmarkCache;
        fillMapBackColor = GameConfig.fillMapBackColor;
        cacheAv = GameConfig.cacheAv;
        // With caching off each read goes back to the resource, so the fallback tests see the file
        // the current flags select.
        GameConfig.cacheTxt = false;
    }

    @After
    public void tearDown() {
        GameConfig.gfEnabled = gfEnabled;
        GameConfig.cacheTxt = cacheTxt;
        GameConfig.noCache = noCache;
        GameConfig.useCarmarkCache = useCarmarkCache;
        GameConfig.fillMapBackColor = fillMapBackColor;
        GameConfig.cacheAv = cacheAv;
        ResourceCache.purge(0);
    }

    @Test
    public void configKeysMatchWholeNamesOnCrLfLines() {
        String text = "hpMax=5\r\nhp=3\r\nname=\r\n\r\nflag=1\r\nlist=1,,0x10,-2\r\nbyte=0x7f\r\n";
        // A key must match the whole name before '=': hp gives 3, not the hpMax line that begins
        // with the same letters.
        assertEquals("3", ResourceUtils.getConfigValue(text, "hp"));
        assertEquals("", ResourceUtils.getConfigValue(text, "name"));
        assertNull(ResourceUtils.getConfigValue(text, "mp"));
        assertTrue(ResourceUtils.getConfigFlag(text, "flag"));
        assertFalse(ResourceUtils.getConfigFlag(text, "hp")); // only 1 is true
        // The empty cell between the commas is dropped and 0x10 is read as hex 16, leaving three
        // values.
        assertArrayEquals(new short[] {1, 16, -2}, ResourceUtils.getShortArrayConfig(text, "list"));
        assertEquals(127, ResourceUtils.getConfigByte(text, "byte"));
        // LF alone does not end a line: the whole text is one line
        assertNull(ResourceUtils.getConfigValue("a=1\nb=2", "b"));
    }

    @Test
    public void extractBetweenSeeksTheEndMarkerAfterTheStartMarker() {
        String text = "end\r\nitems:\r\na\r\nend\r\n";
        // The first 'end' precedes 'items:', so the end search starts after the start marker and
        // finds the later one; both markers are left out of the result.
        assertEquals("\r\na\r\n", ResourceUtils.extractBetween(text, "items:", "end"));
        assertEquals("end\r\n", ResourceUtils.extractBetween(text, null, "items:"));
        assertEquals("\r\na\r\nend\r\n", ResourceUtils.extractBetween(text, "items:", null));
        // A missing end or start marker yields null, not a partial slice.
        assertNull(ResourceUtils.extractBetween(text, "items:", "stop"));
        assertNull(ResourceUtils.extractBetween(text, "shop:", "end"));
    }

    @Test
    public void tableRowsDropBlankLinesAndEmptyCellsAndLoseTheirPrefix() {
        String text = "x=9\r\nt:\r\n1=a\tb\r\n\r\nc\t\td\r\ntEnd\r\ns:\r\n0=5,6\r\n1=\r\n7\r\nsEnd\r\n";
        String[][] strings = ResourceUtils.getStringTableWithSeparator(text, "t:", "tEnd", "=", "\t");
        // Traced: '1=a\tb' loses its '1=' prefix and splits on tab, the blank line is dropped, and
        // 'c\t\td' drops its empty cell, so two rows remain.
        assertEquals(2, strings.length);
        assertArrayEquals(new String[] {"a", "b"}, strings[0]);
        assertArrayEquals(new String[] {"c", "d"}, strings[1]);
        short[][] shorts = ResourceUtils.getShortTable(text, "s:", "sEnd", "=");
        assertArrayEquals(new short[] {5, 6}, shorts[0]);
        assertNull(shorts[1]); // a row without numbers
        assertArrayEquals(new short[] {7}, shorts[2]); // a line without the prefix is read whole
    }

    @Test
    public void appendReturnsANewArrayOneLongerAndNullCountsAsEmpty() {
        int[] one = ResourceUtils.appendInt(null, 3);
        int[] two = ResourceUtils.appendInt(one, 4);
        // one still holds only 3 after the second append, so appending built a new array.
        assertArrayEquals(new int[] {3}, one);
        assertArrayEquals(new int[] {3, 4}, two);
        String[][] rows = ResourceUtils.appendStringArray(null, new String[] {"a"});
        assertEquals("a", rows[0][0]);
    }

    @Test
    public void removeDropsOnlyTheFirstMatchAndTheLastElementLeavesNull() {
        assertArrayEquals(new byte[] {2, 1}, ResourceUtils.removeByte(new byte[] {1, 2, 1}, 1));
        byte[] none = {4, 5};
        // With no match the same array instance comes back.
        assertSame(none, ResourceUtils.removeByte(none, 9));
        // Removing the only element returns null, not an empty array.
        assertNull(ResourceUtils.removeFirstInt(new int[] {7}, 7));
        assertArrayEquals(new int[] {1, 3}, ResourceUtils.removeFirstInt(new int[] {1, 2, 3}, 2));
        assertArrayEquals(new short[] {1, 3}, ResourceUtils.removeShortAt(new short[] {1, 2, 3}, 1));
        assertTrue(ResourceUtils.containsShort(new short[] {1, -2}, -2));
        assertFalse(ResourceUtils.containsInt(null, 0));
    }

    @Test
    public void textNamesFallBackBetweenTxtAndBinAndToPub() {
        GameConfig.gfEnabled = true; // the name as given first
        assertEquals("k=txt\r\n", ResourceUtils.readTextResource("/testdata/both.txt"));
        GameConfig.gfEnabled = false; // .txt is read as the encoded .bin first
        // The same name yields different text depending only on gfEnabled, so both files exist and
        // the flag picks which is tried first.
        assertEquals("k=bin\r\n", ResourceUtils.readTextResource("/testdata/both.txt"));
        // a missing .bin is read as .txt, and a missing directory as /pub/ plus the file name
        assertEquals("k=pub\r\n", ResourceUtils.readTextResource("/testdata/t2shared.bin"));
        assertNull(ResourceUtils.readTextResource("/testdata/none.txt"));
    }

    @Test
    public void cachedTextStaysUnderTheRequestedNameUntilPurged() {
        GameConfig.cacheTxt = true;
        GameConfig.gfEnabled = false;
        // This read caches the .bin text under the name asked for.
        assertEquals("k=bin\r\n", ResourceUtils.readTextResource("/testdata/both.txt"));
        GameConfig.gfEnabled = true;
        // gfEnabled would now pick the .txt file, yet the cached text still comes back.
        assertEquals("k=bin\r\n", ResourceUtils.readTextResource("/testdata/both.txt"));
        ResourceCache.purge(0);
        // After purge(0) the read follows the current flag again.
        assertEquals("k=txt\r\n", ResourceUtils.readTextResource("/testdata/both.txt"));
    }

    @Test
    public void loadConfigReadsTheKeysWithTheirDefaultsAndOverrides() {
        // Set before loading so a key absent from the file can be shown to leave the field as it
        // was.
        GameConfig.useCarmarkCache = true;
        GameConfig.loadConfig("/testdata/config.txt");
        assertTrue(GameConfig.allowDebug); // spelled "alowDebug" in the file
        assertTrue(GameConfig.playMusic); // follows allowMusic, not playMusic=0
        assertEquals(3, GameConfig.rmsCount); // 0 becomes 3
        assertEquals(" ", GameConfig.deviceModel);
        assertTrue(GameConfig.fillMapBackColor);
        assertTrue(GameConfig.useCarmarkCache); // absent: kept
        assertArrayEquals(new short[] {240, 320}, GameConfig.screenSize);
        assertArrayEquals(new int[] {0xff0000, 0}, GameConfig.logoBgColor);
        assertFalse(GameConfig.noCache); // a cache group is on
    }
}
