/*
 * Draws a toolbar button from one of two images, chosen by the widget's focused flag, and outlines
 * its bounds in yellow while it has the focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 工具栏按钮: an image, another while it has the focus.
 */
public final class MenuButton extends Widget {
    private Image normalImage; // 普通图像
    private Image focusedImage; // 焦点图像

    public MenuButton(Bounds bound) {
        super(bound);
    }

    public final void setImages(Image normal, Image focused, Image pressed, Image disabled) {
        normalImage = normal;
        focusedImage = focused;
    }

    public final void paint(Graphics g) {
        Image image = focused ? focusedImage : normalImage;
        // A missing image draws nothing, but the focus outline still shows.
        if (image != null) {
            g.drawImage(image, bounds.x, bounds.y, Graphics.LEFT | Graphics.TOP);
        }
        if (focused) {
            g.setColor(0xFDFD49);
            // drawRect covers one pixel more than its width and height, so subtracting 1 keeps the
            // outline inside the bounds.
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
    }
}
