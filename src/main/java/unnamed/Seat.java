/*
 * A Sprite that draws one card cut from the shared sheet by its face, and lifts itself by its
 * height when selected. The layer moves the focus onto it and passes clicks to it, and each click
 * toggles the lift before the listener is told. Faces outside 0 to 51 draw nothing, even while
 * focused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One card: a hand card, or the card a seat played. Faces 0 to 51 are cards (suit * 13 + rank);
 * 54 marks an empty slot and -1 a cleared one, and neither draws anything. Cards draw from the
 * shared card sheet, GameCanvas.gameImages[0], 14 across and 4 down.
 */
public final class Seat extends Sprite {
    public int face;
    // A selected card is lifted by its full height.
    public boolean selected;

    public Seat(GameCanvas canvas) {
        this.face = -1;
        // A card's size always comes from GameCanvas, not from the Rect given to setup.
        this.width = GameCanvas.cardWidth;
        this.height = GameCanvas.cardHeight;
    }

    public final void setFace(int face) {
        this.face = face;
    }

    public final void setup(int face, Rect bounds, boolean clickable) {
        this.face = face;
        this.moveTo(bounds);
        this.clickable = clickable;
    }

    public final void select(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            // The card moves up by its height when selected and down by the same amount when
            // unselected, so an even number of toggles returns it to its row; the guard keeps a
            // repeated call from moving it twice.
            this.y += selected ? -this.height : this.height;
        }
    }

    /**
     * Only the card that has the focus may stay lifted.
     */
    public final boolean canRaise() {
        return this.focused && this.visible;
    }

    /**
     * A click lifts the card or puts it back before the listener hears of it.
     */
    public final void click(int key) {
        // Toggling first means the listener already sees the new value of selected.
        this.select(!this.selected);
        super.click(key);
    }

    public final void draw(Graphics graphics) {
        if (this.face < 0 || this.face >= 52) {
            return;
        }

        // Only columns 0 to 12 of the 14-wide sheet are used. Example: face 27 is rank 1 of suit
        // 2, cut from x = cardWidth and y = 2 * cardHeight.
        graphics.drawRegion(GameCanvas.gameImages[0], this.face % 13 * GameCanvas.cardWidth, this.face / 13 * GameCanvas.cardHeight, GameCanvas.cardWidth, GameCanvas.cardHeight, 0, this.x, this.y, 20);
        if (this.focused) {
            // drawRect covers width + 1 pixels, so subtracting 1 keeps the outline within the
            // card.
            ImageUtil.drawHighlight(graphics, this.x, this.y, this.width - 1, this.height - 1);
        }
    }
}
