/*
 * Callback for sprite clicks, for focus leaving a layer's ends, and for sprite state changes.
 */
package unnamed;

/**
 * Told when a sprite is clicked, or when the focus leaves a layer's top or bottom (the source is
 * then the layer, and key is ToggleSprite.KEY_UP or KEY_DOWN).
 */
public interface ClickListener {
    void onClick(Object source, int key);

    void onStateChange(Object source, boolean state);
}
