package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * 工具栏: a row of buttons. Left and right move the focus, other keys go to the focused button,
 * which calls the listener the bar handed it.
 */
public final class MenuBar extends Screen {

    public MenuBar(Bounds bound) {
        super(bound);
    }

    public final void add(Widget w) {
        super.add(w);
        w.setListener(listener);
    }

    public final void open() {
        focusIndex = 0;
    }

    public final void close() {
        Widget w = getFocusedWidget();
        if (w != null) {
            w.focused = false;
        }
        invalidate();
    }

    public final boolean handleKey(int keyCode) {
        int count = children.size();
        if (keyCode == KEY_LEFT || keyCode == Canvas.KEY_NUM4) {
            focus((Widget) children.elementAt((focusIndex + count - 1) % count));
            return true;
        }
        if (keyCode == KEY_RIGHT || keyCode == Canvas.KEY_NUM6) {
            focus((Widget) children.elementAt((focusIndex + 1) % count));
            return true;
        }
        return super.handleKey(keyCode);
    }
}
