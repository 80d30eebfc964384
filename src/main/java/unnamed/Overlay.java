package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The top container on the canvas; what its widgets ask to repaint is repainted there.
 */
public final class Overlay extends Screen {
    private final Canvas canvas; // 画布

    public Overlay(Canvas canvas) {
        this.canvas = canvas;
        setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public final boolean handleKey(int keyCode) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Widget w = (Widget) children.elementAt(i);
            if (w.shown) {
                return w.handleKey(keyCode);
            }
        }
        return false;
    }

    public final void repaintArea(int x, int y, int width, int height) {
        canvas.repaint(x, y, width, height);
    }
}
