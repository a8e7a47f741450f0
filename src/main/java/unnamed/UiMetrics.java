/*
 * Holds the font and line heights that are shared by all the drawing code; they stay null and 0
 * until init has run.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The font the screens draw with and the heights measured from it.
 */
public final class UiMetrics {
    public static Font font;
    public static int fontHeight;
    // One settings row or soft-key button: the font plus 2 pixels above and below.
    public static int menuHeight;

    /**
     * small picks the small system font, the one that fits the 128 by 160 layout.
     */
    public static final void init(Canvas canvas, boolean small) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, small ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        // Example: a font 12 pixels high gives a row 16 pixels high.
        menuHeight = fontHeight + 4;
    }
}
