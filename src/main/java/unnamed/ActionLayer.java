/*
 * Passes key presses to the focused layer, and moves the focus to a neighbouring layer when that
 * layer does not use the key. Layers are drawn in the order added, so a later layer paints over an
 * earlier one. A layer reaches this object through the owner field that add sets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game screen's layers, in the order they were added, with the one that takes the keys. When
 * the focus leaves a layer's top or bottom and its listener leaves it there, it goes on to the
 * nearest layer that way with a sprite to take it.
 */
public final class ActionLayer {
    public SpriteLayer current;
    private Vector layers;
    private GameCanvas canvas;

    public ActionLayer(GameCanvas canvas) {
        this.canvas = canvas;
        this.layers = new Vector();
    }

    public final void add(SpriteLayer layer) {
        this.layers.addElement(layer);
        layer.owner = this;
    }

    /**
     * The layer that had the keys loses its focus.
     */
    public final void focus(SpriteLayer layer) {
        // Focusing the layer that already has the keys leaves its sprite's focus alone.
        if (this.current != null && this.current != layer) {
            this.current.clearFocus();
        }

        this.current = layer;
    }

    /**
     * Focuses the first visible clickable sprite, searching the layers in order.
     */
    public final void restart() {
        this.moveFrom(-1, 1);
    }

    public final void stop() {
        if (this.current != null) {
            this.current.clearFocus();
        }

        this.current = null;
    }

    public final void handleKey(int key) {
        SpriteLayer layer = this.current;
        // current must be set before keys arrive. The second test skips the move when handling the
        // key already gave the focus to another layer. KEY_UP searches the earlier layers, and any
        // other unhandled key searches the later ones.
        if (!layer.handleKey(key) && this.current == layer) {
            this.moveFrom(this.layers.indexOf(layer), key == ToggleSprite.KEY_UP ? -1 : 1);
        }

        this.canvas.repaint();
    }

    private final void moveFrom(int index, int step) {
        // The search starts next to index, so restart's -1 with step 1 begins at the first layer.
        // When no layer has a sprite, the focus stays as it was.
        for(index += step; index >= 0 && index < this.layers.size(); index += step) {
            SpriteLayer layer = (SpriteLayer)this.layers.elementAt(index);
            Sprite sprite = layer.first();
            if (sprite != null) {
                layer.focus(sprite);
                return;
            }
        }
    }

    public final void draw(Graphics graphics) {
        for(int index = 0; index < this.layers.size(); ++index) {
            ((SpriteLayer)this.layers.elementAt(index)).draw(graphics);
        }
    }
}
