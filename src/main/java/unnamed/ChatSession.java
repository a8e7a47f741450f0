/*
 * Keeps the table's chat form. Received lines are appended below the input field, a written line
 * goes to the server as CHAT, and back returns to the game screen. GameSession creates it on the
 * first chat line at a table and calls receive from its reading thread.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The chat screen of the table's chat room: a line to write, then the lines received.
 */
public final class ChatSession implements CommandListener {
    private GameCanvas canvas;
    private Display display;
    private GameSession session;
    private Form form;
    private TextField field;
    private Command sendCommand;
    private Command backCommand;

    public ChatSession(GameCanvas canvas, Display display, GameSession session) {
        this.canvas = canvas;
        this.display = display;
        this.session = session;
        this.form = new Form("聊天室");
        // A line may hold at most 60 characters.
        this.field = new TextField("发言：", "", 60, TextField.ANY);
        this.form.append(this.field);
        this.sendCommand = new Command("发送", Command.OK, 1);
        this.backCommand = new Command("返回", Command.BACK, 2);
        this.form.addCommand(this.sendCommand);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
    }

    /**
     * With false nothing changes.
     */
    public final void open(boolean show) {
        if (show) {
            this.display.setCurrent(this.form);
        }
    }

    /**
     * A line received while the chat screen is not shown makes the game screen's chat icon blink.
     */
    public final void receive(String name, String text) {
        final StringItem line = new StringItem((new StringBuffer()).append(name).append("：").toString(), text);
        // The form changes on the display's thread, so never while it is being painted.
        this.display.callSerially(new Runnable() {
            public final void run() {
                ChatSession.this.form.append(line);
            }
        });
        if (this.display.getCurrent() != this.form) {
            this.canvas.setChatAction(1);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.sendCommand) {
            String text = this.field.getString();
            // An empty line is not sent. A non-empty line clears the field after the send call,
            // even when the session has no connection and writes nothing.
            if (text.length() > 0) {
                this.session.send(GameSession.CHAT, text);
                this.field.setString("");
            }
        } else if (command == this.backCommand) {
            // The game screen's chat action is set before the game screen is shown again.
            this.canvas.setChatAction(2);
            this.display.setCurrent(this.canvas);
        }
    }
}
