/*
 * Holds sprites in the order they were added, and at most one of them carries the focused flag.
 * handleKey turns key codes into a focus move or a click, and focus also tells the owner
 * ActionLayer that this layer takes the keys. Only sprites that are visible and clickable can gain
 * the focus or be clicked; draw paints every visible sprite in the order they were added.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A group of sprites with one focus among them. The arrows move the focus among its visible
 * clickable sprites, fire or '5' clicks the focused one, and an up or down arrow with no sprite
 * that way tells the listener onClick(layer, KEY_UP or KEY_DOWN).
 */
public class SpriteLayer {
    public boolean selectable;
    public ActionLayer owner;
    protected Vector sprites;
    private Sprite focused;
    ClickListener listener;

    public SpriteLayer(Rect bounds) {
        this.sprites = new Vector();
    }

    public final void addListener(ClickListener listener) {
        this.listener = listener;
    }

    public final void add(Sprite sprite) {
        this.sprites.addElement(sprite);
        // The back-link lets Sprite.press and Sprite.click reach this layer.
        sprite.layer = this;
    }

    /**
     * Focusing a sprite also makes this the layer that takes the keys.
     */
    public void focus(Sprite sprite) {
        // Clearing first keeps exactly one sprite flagged as focused.
        this.clearFocus();
        this.focused = sprite;
        sprite.focused = true;
        if (this.owner != null) {
            this.owner.focus(this);
        }
    }

    public final void clearFocus() {
        if (this.focused != null) {
            this.focused.focused = false;
            this.focused = null;
        }
    }

    public final Sprite getFocused() {
        return this.focused;
    }

    /**
     * Returns false when the key left the layer.
     */
    public final boolean handleKey(int key) {
        // Fire and '5' are always consumed, even when there is nothing focused that could be
        // clicked.
        if (key == -5 || key == Canvas.KEY_NUM5) {
            if (this.focused != null && this.focused.visible && this.focused.clickable) {
                this.focused.click(key);
            }

            return true;
        }

        // Keys other than the arrows are consumed without doing anything.
        if (key != ToggleSprite.KEY_UP && key != ToggleSprite.KEY_DOWN && key != ToggleSprite.KEY_LEFT && key != ToggleSprite.KEY_RIGHT) {
            return true;
        }

        Sprite next = this.find(key);
        if (next != null) {
            this.focus(next);
            return true;
        }

        if (key == ToggleSprite.KEY_UP || key == ToggleSprite.KEY_DOWN) {
            if (this.listener != null) {
                this.listener.onClick(this, key);
            }

            // Returning false lets the caller move the keys to another layer; a left or right
            // arrow that finds no sprite simply stays put.
            return false;
        }

        return true;
    }

    /**
     * The first visible clickable sprite, in the order they were added.
     */
    public final Sprite first() {
        for(int index = 0; index < this.sprites.size(); ++index) {
            Sprite sprite = (Sprite)this.sprites.elementAt(index);
            if (sprite.visible && sprite.clickable) {
                return sprite;
            }
        }

        return null;
    }

    /**
     * Left and right step through the sprites in the order they were added; up and down take the
     * nearest row above or below, more than half a sprite away, then the nearest x in it. With no focus, any arrow takes the first.
     */
    private final Sprite find(int key) {
        if (this.focused == null) {
            // With no focus, every arrow lands on the first visible clickable sprite, or on none.
            return this.first();
        }

        int from = this.sprites.indexOf(this.focused);
        Sprite best = null;

        for(int index = 0; index < this.sprites.size(); ++index) {
            Sprite sprite = (Sprite)this.sprites.elementAt(index);
            if (sprite == this.focused || !sprite.visible || !sprite.clickable) {
                continue;
            }

            if (key == ToggleSprite.KEY_LEFT) {
                if (index < from) {
                    // Overwriting on each match leaves the last match before the focus, which is
                    // its nearest neighbour in order; the step does not wrap around.
                    best = sprite;
                }
            } else if (key == ToggleSprite.KEY_RIGHT) {
                // The best == null guard keeps the first match after the focus, which is the
                // nearest one; there is no wrap around here either.
                if (index > from && best == null) {
                    best = sprite;
                }
            } else {
                int dy = key == ToggleSprite.KEY_UP ? this.focused.y - sprite.y : sprite.y - this.focused.y;
                // Example: with the focus at y 100 and a height of 20, UP accepts a sprite at y 85
                // (dy 15, more than 10) but not one at y 95 (dy 5), which counts as the same row.
                if (dy > this.focused.height / 2 && (best == null || this.closer(sprite, best, dy))) {
                    best = sprite;
                }
            }
        }

        return best;
    }

    private final boolean closer(Sprite sprite, Sprite best, int dy) {
        // best already lies on the chosen side, so its absolute distance is equal to its dy.
        int bestDy = Math.abs(best.y - this.focused.y);
        if (dy != bestDy) {
            return dy < bestDy;
        }

        // When two sprites share the same row distance, the one closer in x wins; on a full tie,
        // the earlier-added sprite stays best.
        return Math.abs(sprite.x - this.focused.x) < Math.abs(best.x - this.focused.x);
    }

    public final void draw(Graphics graphics) {
        for(int index = 0; index < this.sprites.size(); ++index) {
            Sprite sprite = (Sprite)this.sprites.elementAt(index);
            if (sprite.visible) {
                sprite.draw(graphics);
            }
        }
    }
}
