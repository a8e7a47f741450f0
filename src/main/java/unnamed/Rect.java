/*
 * Plain holder of position and size that Sprite.moveTo copies from; it has no checks, so negative
 * sizes are kept as given.
 */
package unnamed;

/**
 * A rectangle in screen pixels. A Rect made from a corner alone has no size.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * width and height stay 0, so moveTo with this Rect gives a sprite no size.
     */
    public Rect(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Rect(int x, int y, int width, int height) {
        this.set(x, y, width, height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
