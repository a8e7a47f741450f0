/*
 * Shows a titled form with one or two commands over the current screen, and reports which command
 * closed it. All three show overloads end in the six-argument one: the short one gives a 确定 button
 * and id 0, the four-argument one gives yes and no. show appends its text and adds its commands
 * without removing earlier ones, so each message here takes a fresh Dialog.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A message with one button or with yes and no. Either closes it: the host comes back when it is
 * a screen, else the screen the dialog was shown over, and then the host hears
 * handleMessage(button, id).
 */
public final class Dialog extends Form implements CommandListener {
    public static final int BUTTON_YES = 29;
    public static final int BUTTON_NO = 30;
    public static final int BUTTON_CLOSE = 31;
    private GameHost host;
    private int dialogId;
    private Displayable previous;
    private Command yesCommand;
    private Command noCommand;

    public Dialog() {
        super("");
    }

    public final void show(String title, String text, GameHost host) {
        this.show(title, text, host, 0, "确定", 1);
    }

    public final void show(String title, String text, GameHost host, int dialogId) {
        this.show(title, text, host, dialogId, null, 2);
    }

    /**
     * With two buttons the dialog asks yes or no; with one, its label answers BUTTON_CLOSE.
     */
    public final void show(String title, String text, GameHost host, int dialogId, String label, int buttons) {
        this.setTitle(title);
        this.append(text);
        this.host = host;
        this.dialogId = dialogId;
        if (buttons == 2) {
            this.yesCommand = new Command("是", Command.OK, 1);
            this.noCommand = new Command("否", Command.CANCEL, 2);
            this.addCommand(this.yesCommand);
            this.addCommand(this.noCommand);
        } else {
            this.addCommand(new Command(label, Command.BACK, 1));
        }

        this.setCommandListener(this);
        // Needs GLWorld's startApp to have run, because the display comes from
        // ImageUtil.gameWorld.
        Display display = ImageUtil.gameWorld.display;
        this.previous = host instanceof Displayable ? (Displayable)host : display.getCurrent();
        display.setCurrent(this);
    }

    public final void showInfo(String title, String text) {
        this.show(title, text, null);
    }

    public final void commandAction(Command command, Displayable displayable) {
        ImageUtil.gameWorld.display.setCurrent(this.previous);
        if (this.host != null) {
            // Any command other than yes or no, such as the single labelled button, answers
            // BUTTON_CLOSE. showInfo passes no host, so no one is told.
            this.host.handleMessage(command == this.yesCommand ? BUTTON_YES : (command == this.noCommand ? BUTTON_NO : BUTTON_CLOSE), this.dialogId);
        }
    }
}
