package unnamed;

import javax.microedition.lcdui.Graphics;

/** Draws the highlighted entry of a choice list. */
public final class Painter {
    /**
     * The selected option of a list: a frame of the given style and border (see
     * GameMenuPanel.drawFrame) behind the row x, y, width × height, and the text at x, y with its
     * top-left corner there, in textColor outlined with outlineColor.
     */
    static void drawSelectedItem(Graphics g, String text, int x, int y, int width, int height, int style, int border,
            int textColor, int outlineColor) {
        // The frame starts one pixel above y so the top-anchored text sits inside it. It is drawn
        // first so the text lies on top.
        GameMenuPanel.drawFrame(g, x, y - 1, width, height, style, border);
        if (text != null) {
            ResourceUtils.drawOutlinedString(g, text, x, y, textColor, outlineColor, Graphics.LEFT | Graphics.TOP);
        }
    }
}
