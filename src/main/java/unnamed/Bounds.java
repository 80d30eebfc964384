/*
 * Holds a mutable rectangle; the constructor fills the four public ints through set, so callers
 * can reuse one instance by calling set again.
 */
package unnamed;

/**
 * A rectangle on the canvas.
 */
public final class Bounds {

    public int x;

    public int y;

    public int width;

    public int height;

    public Bounds(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
