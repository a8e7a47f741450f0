/*
 * Builds the hand's slots as empty Seat sprites and records which slot has the focus, matching the
 * focused sprite by identity.
 */
package unnamed;

/**
 * The hand: a layer of card slots, created here, that GameState.cards shares. focusIndex follows
 * the focused slot.
 */
public final class CardBoard extends SpriteLayer {
    public Seat[] slots;
    public int focusIndex;

    public CardBoard(Rect bounds, int count) {
        super(bounds);
        this.slots = new Seat[count];

        for(int index = 0; index < count; ++index) {
            this.slots[index] = new Seat(null);
        }
    }

    public final void focus(Sprite sprite) {
        super.focus(sprite);

        for(int index = 0; index < this.slots.length; ++index) {
            // A sprite that is not one of the slots leaves focusIndex at its old value.
            if (this.slots[index] == sprite) {
                this.focusIndex = index;
            }
        }
    }
}
