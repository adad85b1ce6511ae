/*
 * Width is in the font's pixel units; a null string or font throws when used.
 */
package unnamed;

import javax.microedition.lcdui.Font;

// 逐字符累加字体宽度，得到字符串的显示宽度
public final class TextMeasure
{
    public static int measureWidth(final String s, final Font font) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            width += font.charWidth(s.charAt(i));
        }
        return width;
    }
}
