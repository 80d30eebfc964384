/*
 * Picks the plain system font, small or medium, when init runs and caches its line height; until
 * then font is null and height 0.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The font the canvas draws with.
 */
public final class Fonts {

    public static Font font;

    public static int height;

    public static final void init(Canvas canvas, boolean small) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, small ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        height = font.getHeight();
    }
}
