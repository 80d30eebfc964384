/*
 * Abstract base for on-screen components: each widget has its own Bounds, state flags, a parent
 * Screen for focus and redraw, and an optional MenuListener. A subclass supplies paint. Key, focus
 * and redraw requests go to the listener or to the parent, so a widget with no parent does no
 * focus or repaint work.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 *
 * 组件基类
 *
 */
public abstract class Widget {
    public int state;  // 组件状态
    public int priority; // 优先级
    public int zIndex; // 控件叠加层次
    public String label; // 标签
    public Bounds bounds;  // 控件的边界对象
    public Screen parent; // 组件容器
    public MenuListener listener; // 组件监听器
    public boolean shown = true; // 是否显示
    public boolean active = true; // 激活状态下表示有效
    public boolean focusable = true; // 可聚焦
    public boolean focused = false; // 聚焦
    public boolean dirty = false; // 需要重绘
	/** 导航码-上 */
	public static int KEY_UP = -1;
	/** 导航码-下 */
	public static int KEY_DOWN = -2;
	/** 导航码-左 */
	public static int KEY_LEFT = -3;
	/** 导航码-右 */
	public static int KEY_RIGHT = -4;

    public Widget() {
        initBounds();
    }

    /**
     * The new bounds object gets the four values copied in, so later changes to the argument do
     * not move this widget.
     */
    public Widget(Bounds bound) {
        initBounds();
        bounds.set(bound.x, bound.y, bound.width, bound.height);
    }

    /**
     * 绘制组件
     */
    public abstract void paint(Graphics g);
    
    /**
     * 键盘事件
     * @param keyCode 键码
     * @return 总是false
     */
    public boolean handleKey(int keyCode) {
    	// Key code -5 or the 5 key sends MENU_OPEN, and -8 sends MENU_CLOSE. Each is sent only if
    	// a listener is set.
    	if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
    		if (listener != null){
    			listener.onMenuAction(this, ChessCanvas.MENU_OPEN);
    		}
    	} else if (keyCode == -8) {
    		if (listener != null) {
    			listener.onMenuAction(this, ChessCanvas.MENU_CLOSE);
    		}
    	}
    	
    	// The result is false whatever key was handled.
    	return false;
    }

	/**
	 * 添加组件监听器
	 * @param l  组件监听器
	 *
	 */
	public void setListener(MenuListener l) {
		this.listener = l;
	}

    public final void setBounds(int x, int y, int width, int height) {
        bounds.set(x, y, width, height);
    }

    public final void setBounds(Bounds bound) {
        bounds.set(bound.x, bound.y, bound.width, bound.height);
    }

    public final int getX() {
        return bounds.x;
    }

    public final int getY() {
        return bounds.y;
    }

    public final int getHeight() {
        return bounds.height;
    }

    public final void setPosition(int x, int y) {
        bounds.x = x;
        bounds.y = y;
    }

    private void initBounds() {
        bounds = new Bounds(0, 0, 0, 0);
    }
    
    /**
     * 处于焦点上
     */
	public boolean isCurrent() {
		if (parent != null) {
			// Focus is judged by the parent's record alone; the widget's own focused field is not
			// read.
			return (parent.getFocusedWidget() == this);
		}
		
		return false;
	}    

    public final void repaint() {
        if (parent != null) {
            parent.refresh();
            // The parent always refreshes, but the focus frame is drawn only for a widget that is
            // shown, active and focusable.
            if (isInteractive()) {
                parent.drawFocus(this);
            }
        }
    }

    public final boolean isInteractive() {
    	// Non-short-circuit & on booleans still yields true only when all three flags are true.
    	return (shown & active & focusable);
    }
    
	/**
	 * 设置焦点
	 * @param focused  焦点
	 */
    public void setFocused(boolean focused) {
    	//当前焦点管理对象不为空，并且设置控件获得焦点
    	if (parent != null && focused) {
    		// Gaining focus marks the parent as focused and changed, and clears the grandparent's
    		// changed flag. Losing focus leaves both untouched.
    		parent.hasFocus = true;
    		parent.focusChanged = true;
    		if (parent.parent != null) {
    			parent.parent.focusChanged = false;
    		}
    	}

    	// The listener is told about both gaining and losing focus.
    	if (listener != null) {
    		listener.onItemAction(this, focused);
    	}
    }
    
    public final void redraw() {
        invalidate();
    }
    
    public final void update() {
        invalidate();
    }

    public void invalidate() {
        // Only the area inside this widget's bounds is repainted, and only while the widget is
        // active.
        if (parent != null && active) {
            parent.repaintArea(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }
    
    /**
     * Returns the previous state so that a caller can restore it later.
     */
    public final int exchangeState(int newState) {
        int oldState = state;
        state = newState;
        return oldState;
    }
}
