/*
 * Keeps child widgets in a Vector in the order they were added, with one of them marked as focused
 * by its index. paint draws each shown child in that order, and handleKey passes a key only to the
 * focused child. repaintArea sends each repaint request up the parent chain.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 组件容器: holds widgets, one of which has the focus, and hands keys to it.
 */
public class Screen extends Widget {
    public boolean hasFocus; // 容器内有焦点
    public boolean focusChanged; // 焦点已改变
    protected Vector children = new Vector(); // 子组件
    protected int focusIndex; // 焦点组件的序号

    public Screen() {
    }

    public Screen(Bounds bound) {
        super(bound);
    }

    public void add(Widget w) {
        w.parent = this;
        children.addElement(w);
    }

    /**
     * The index starts at 0, so an empty screen returns null here and a filled one returns its
     * first child until focus moves.
     */
    public final Widget getFocusedWidget() {
        return (focusIndex < children.size()) ? (Widget) children.elementAt(focusIndex) : null;
    }

    /**
     * 把焦点移到组件w
     */
    public final void focus(Widget w) {
        // The old widget is read before focusIndex changes, because afterwards the index already
        // points at w.
        Widget old = getFocusedWidget();
        focusIndex = children.indexOf(w);
        // When w is already focused, it is not switched off before being switched back on.
        if (old != null && old != w) {
            old.focused = false;
            old.setFocused(false);
        }
        w.focused = true;
        w.setFocused(true);
        invalidate();
    }

    public void paint(Graphics g) {
        if (!shown) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            Widget w = (Widget) children.elementAt(i);
            if (w.shown) {
                w.paint(g);
            }
        }
    }

    public boolean handleKey(int keyCode) {
        Widget w = getFocusedWidget();
        return (w != null) && w.handleKey(keyCode);
    }

    public final void refresh() {
        repaintArea(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public final void drawFocus(Widget w) {
        repaintArea(w.bounds.x, w.bounds.y, w.bounds.width, w.bounds.height);
    }

    /**
     * A screen with no parent drops the request, so only an ancestor that overrides this can act
     * on the rectangle.
     */
    public void repaintArea(int x, int y, int width, int height) {
        if (parent != null) {
            parent.repaintArea(x, y, width, height);
        }
    }
}
