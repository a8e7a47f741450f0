/*
 * Turns length-prefixed PNG resources into Images and cuts sheets into frames, then draws the
 * fixed 128 by 160 screen pieces: the background, title bar, check-box rows, buttons, page count
 * and wrapped text. The drawing methods take their font and row heights from UiMetrics, which must
 * be initialised before any of them runs. The alert, waiting and sound methods act through
 * gameWorld, which must be set before they are called. Key codes pass through unchanged, so the
 * arrow constants in ToggleSprite are also the phone's own codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/**
 * Image loading and cutting, the key map, the settings page's drawing, and the small screens the
 * game shows over itself. The resource files hold their images as a 4-byte length and the PNG bytes.
 */
public final class ImageUtil {
    /**
     * One shared instance that every screen reads; only soundOn lives on the Settings class
     * itself.
     */
    public static Settings settings = new Settings();
    public static GLWorld gameWorld;

    /**
     * Reads one image after skipping skip bytes, the length in front of it.
     */
    public static final Image loadImage(InputStream in, int skip) throws IOException {
        DataInputStream data = new DataInputStream(in);
        try {
            // Reading into a throwaway array consumes exactly skip bytes and throws EOFException
            // if the stream is shorter; a skip of 0 reads nothing.
            data.readFully(new byte[skip]);
            // createImage reads the rest of the stream as one image, so the stream must hold
            // exactly one image after the skipped bytes.
            return Image.createImage(data);
        } finally {
            // Closing the wrapper also closes the caller's stream, whether the read succeeded or
            // failed.
            data.close();
        }
    }

    /**
     * Reads every length-prefixed image of the stream, in order.
     */
    public static final Image[] loadSheet(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        Vector images = new Vector();
        try {
            while(true) {
                int length;
                try {
                    // Running out of data here, between two images, is the normal end; an empty
                    // stream gives an empty array.
                    length = data.readInt();
                } catch (EOFException e) {
                    break;
                }

                byte[] bytes = new byte[length];
                // A stream that ends inside an image throws EOFException out of the method instead
                // of ending the loop.
                data.readFully(bytes);
                images.addElement(Image.createImage(bytes, 0, length));
            }
        } finally {
            data.close();
        }

        Image[] sheet = new Image[images.size()];
        images.copyInto(sheet);
        return sheet;
    }

    /**
     * Cuts count frames of width by height, numbered across then down, starting at frame first.
     */
    public static final Image[] slice(Image image, int width, int height, int count, int first) {
        Image[] frames = new Image[count];
        // width must not exceed the image width, or columns is 0 and the modulo below divides by
        // zero.
        int columns = image.getWidth() / width;

        for(int index = 0; index < count; ++index) {
            int frame = first + index;
            // Example: a 64-wide image cut 16 wide has 4 columns; first 5 and index 2 give frame
            // 7, which is taken from x 48 in the second row.
            frames[index] = Image.createImage(image, frame % columns * width, frame / columns * height, width, height, 0);
        }

        return frames;
    }

    /**
     * Cuts a grid into [column][row], taking at most columns columns, as many as the image holds.
     */
    public static final Image[][] slice2D(Image image, int width, int height, int columns, int rows) {
        // Only the column count is clamped to the image; the rows must fit its height, or
        // createImage rejects the region.
        Image[][] frames = new Image[Math.min(columns, image.getWidth() / width)][rows];

        for(int column = 0; column < frames.length; ++column) {
            for(int row = 0; row < rows; ++row) {
                frames[column][row] = Image.createImage(image, column * width, row * height, width, height, 0);
            }
        }

        return frames;
    }

    /**
     * The phone's key codes are the ones the game uses: arrows -1 to -4, fire -5, soft keys -6 and
     * -7, and the characters of the digits, '*' and '#'.
     */
    public static final int mapKey(int keyCode) {
        return keyCode;
    }

    public static final void drawBackground(Graphics graphics) {
        graphics.setColor(16314843);
        // Always fills the fixed 128 by 160 screen, whatever size the device reports.
        graphics.fillRect(0, 0, 128, 160);
    }

    public static final void drawTitle(Graphics graphics, String title) {
        graphics.setColor(6724095);
        graphics.fillRect(0, 0, 128, UiMetrics.menuHeight);
        graphics.setFont(UiMetrics.font);
        graphics.setColor(0);
        // Anchor 17 is HCENTER|TOP, so x 64 centres the title across the 128-pixel width.
        graphics.drawString(title, 64, 2, 17);
    }

    /**
     * A check box and its label; style 1, the check box, is the only one the page uses.
     */
    public static final void drawOption(Graphics graphics, String label, boolean checked, int x, int y, int style) {
        // The box is 4 pixels shorter than a line of text so it sits inside the row; the fill
        // starts 2 pixels inside the outline and is 3 pixels smaller, which leaves a gap inside
        // the outline.
        int box = UiMetrics.fontHeight - 4;
        graphics.setColor(0);
        graphics.drawRect(x + 2, y + 2, box, box);
        if (checked) {
            graphics.fillRect(x + 4, y + 4, box - 3, box - 3);
        }

        // Anchor 20 is TOP|LEFT; the label starts 6 pixels past the width of the box.
        graphics.drawString(label, x + box + 6, y, 20);
    }

    public static final void drawHighlight(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16711680);
        graphics.drawRect(x, y, width, height);
    }

    public static final void drawButton(Graphics graphics, String label, int x, int y, int width, int height) {
        graphics.setColor(6724095);
        graphics.fillRoundRect(x, y, width, height, 6, 6);
        graphics.setColor(0);
        graphics.drawString(label, x + width / 2, y + 2, 17);
    }

    public static final void drawPageIndicator(Graphics graphics, int pages, int page) {
        // With one page or none, nothing is drawn; otherwise, for example, page 2 of 3 shows "2/3"
        // centred just above the bottom row of menuHeight.
        if (pages > 1) {
            graphics.setColor(0);
            graphics.drawString((new StringBuffer()).append(page).append("/").append(pages).toString(), 64, 160 - UiMetrics.menuHeight, 17);
        }
    }

    /**
     * Draws text centred across the 128-pixel screen on a white band, wrapped onto as many lines
     * as it needs.
     */
    public static final void drawCenteredText(Graphics graphics, String text, int y) {
        Vector lines = new Vector();
        int start = 0;

        // This is a greedy wrap by characters, not words: a line closes at end when one more
        // character would pass 124 pixels, or when the text ends, and the next line starts at that
        // character. Empty text gives no lines and only a 2-pixel band.
        for(int end = 1; end <= text.length(); ++end) {
            if (end == text.length() || UiMetrics.font.stringWidth(text.substring(start, end + 1)) > 124) {
                lines.addElement(text.substring(start, end));
                start = end;
            }
        }

        graphics.setFont(UiMetrics.font);
        graphics.setColor(16777215);
        // The band starts one pixel above y and is 2 pixels taller than the lines, so the text has
        // a margin.
        graphics.fillRect(0, y - 1, 128, lines.size() * UiMetrics.fontHeight + 2);
        graphics.setColor(0);

        for(int line = 0; line < lines.size(); ++line) {
            graphics.drawString((String)lines.elementAt(line), 64, y + line * UiMetrics.fontHeight, 17);
        }
    }

    /**
     * One seat for the user-info page: the name, or an empty seat, ending in a line break.
     */
    public static final String describeSeat(String name, boolean own) {
        // A null name and an empty name both count as an empty seat.
        if (name == null || name.length() == 0) {
            return "空座位\n";
        }

        // Each seat ends in a line break so callers can join seats straight into one block; own
        // adds the marker after the name.
        return (new StringBuffer()).append("昵称：").append(name).append(own ? "（我）" : "").append("\n").toString();
    }

    /**
     * Shows a message over the current screen until it is dismissed.
     */
    public static final void showAlert(String title, String text) {
        Display display = gameWorld.display;
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        // FOREVER keeps the alert up until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        // The screen that was current at the time of the call comes back after the alert is
        // dismissed.
        display.setCurrent(alert, display.getCurrent());
    }

    /**
     * A screen with no commands, shown until the answer it waits for brings the lobby back; not
     * shown when the answer came first.
     */
    public static final void showWaiting(String text) {
        Form form = new Form("请稍候");
        form.append(text);
        // The check and the switch both happen while holding gameWorld's monitor; when gameState
        // is already null, the form is never shown.
        synchronized(gameWorld) {
            if (gameWorld.session.gameState != null) {
                gameWorld.display.setCurrent(form);
            }
        }
    }

    public static final void playKeySound(int sound) {
        if (Settings.soundOn) {
            AlertType.CONFIRMATION.playSound(gameWorld.display);
        }
    }
}
