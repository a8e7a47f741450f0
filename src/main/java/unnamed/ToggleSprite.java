/*
 * Holds the two flags that every sprite shares, both starting true, and the arrow key codes that
 * SpriteLayer compares keys against.
 */
package unnamed;

/**
 * What every sprite can switch: whether it is drawn and whether it takes the focus and clicks. The
 * key codes are the arrows as ImageUtil.mapKey gives them.
 */
public abstract class ToggleSprite {
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public boolean visible = true;
    public boolean clickable = true;
}
