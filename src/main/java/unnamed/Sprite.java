/*
 * The base of every clickable thing on screen: it keeps its own bounds and images, the focused
 * flag that its layer sets, and a listener. A click goes to the sprite's listener, or else to the
 * listener of the SpriteLayer it was added to. The sprite must have been added to a layer before
 * it can take the focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button drawn from up to four images: normal, focused, pressed and disabled. The layer it was
 * added to keeps the focus and passes clicks to it.
 */
public class Sprite extends ToggleSprite {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean focused;
    public SpriteLayer layer;
    private Image[] images;
    private ClickListener listener;

    public Sprite() {
        // Slots 0 to 3 hold the normal, focused, pressed and disabled images, in that order; any
        // of them may stay null.
        this.images = new Image[4];
    }

    public Sprite(Rect bounds) {
        this();
        // The constructor calls this() first so the image array exists before anything else uses
        // it.
        this.moveTo(bounds);
    }

    public final void setImages(Image normal, Image focused, Image pressed, Image disabled) {
        this.images[0] = normal;
        this.images[1] = focused;
        this.images[2] = pressed;
        this.images[3] = disabled;
    }

    /**
     * Copies the bounds, so the caller may reuse its Rect.
     */
    public final void moveTo(Rect bounds) {
        this.x = bounds.x;
        this.y = bounds.y;
        this.width = bounds.width;
        this.height = bounds.height;
    }

    public final void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Gives this sprite its layer's focus; it is not a click.
     */
    public final void press() {
        if (this.layer != null) {
            // A sprite that was never added to a layer ignores press.
            this.layer.focus(this);
        }
    }

    public final boolean isEnabled() {
        return this.clickable;
    }

    public final int getY() {
        return this.y;
    }

    public final void addListener(ClickListener listener) {
        this.listener = listener;
    }

    /**
     * A click goes to the sprite's own listener, or else to its layer's.
     */
    public void click(int key) {
        // A sprite's own listener takes precedence, so a single button can be handled apart from
        // the rest of its layer.
        ClickListener target = this.listener != null ? this.listener : this.layer.listener;
        if (target != null) {
            target.onClick(this, key);
        }
    }

    /**
     * A sprite that can't be clicked shows its disabled image where it has one.
     */
    public void draw(Graphics graphics) {
        Image image = this.images[0];
        // The disabled image wins over the focused one, so a focused button that cannot be clicked
        // still looks disabled; with no images at all, nothing is drawn.
        if (!this.clickable && this.images[3] != null) {
            image = this.images[3];
        } else if (this.focused && this.images[1] != null) {
            image = this.images[1];
        }

        if (image != null) {
            // Anchor 20 is TOP|LEFT, so x and y are the top-left corner of the image.
            graphics.drawImage(image, this.x, this.y, 20);
        }
    }
}
