/*
 * Builds the session, game screen and lobby once, then ticks the game screen's clock every 250 ms
 * from a Timer thread. GameSession's reading thread calls setPlayerName, showTables and enterTable
 * as replies arrive. Lobby commands go back to the server as JOIN or WATCH, carrying the table
 * number at the selected row, because the tables array runs parallel to the list's rows.
 * returnToLobby clears the session's GameState, which makes the session drop table messages, and
 * then asks for the list again.
 */
package room;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameSession;
import unnamed.ImageUtil;
import unnamed.RoomInfo;

/**
 * The MIDlet: the lobby, a list of the server's tables, and the one game screen. The server's
 * address is the JAD attribute Server-URL.
 */
public final class GLWorld extends MIDlet implements CommandListener {
    public Display display;
    public GameSession session;
    public GameCanvas canvas;
    private List lobby;
    private Command joinCommand;
    private Command watchCommand;
    private Command quitCommand;
    /**
     * Table numbers in the same order as the lobby's rows; replaced together with the rows on the
     * display thread.
     */
    private int[] tables;
    private Timer timer;

    protected final void startApp() {
        // startApp runs again after a pause; a display already set means setup is done, so nothing
        // is built twice.
        if (this.display != null) {
            return;
        }

        this.display = Display.getDisplay(this);
        // Set before the session and canvas are built, since Dialog reaches the display through
        // ImageUtil.gameWorld.
        ImageUtil.gameWorld = this;
        this.session = new GameSession(this, this.getAppProperty("Server-URL"));
        this.canvas = new GameCanvas(this, this.session);
        this.tables = new int[0];
        this.lobby = new List("游戏大厅", List.IMPLICIT);
        this.joinCommand = new Command("加入", Command.OK, 1);
        this.watchCommand = new Command("旁观", Command.SCREEN, 2);
        this.quitCommand = new Command("退出", Command.EXIT, 3);
        this.lobby.addCommand(this.joinCommand);
        this.lobby.addCommand(this.watchCommand);
        this.lobby.addCommand(this.quitCommand);
        this.lobby.setCommandListener(this);
        this.display.setCurrent(this.lobby);
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            public final void run() {
                GLWorld.this.canvas.onClock(System.currentTimeMillis());
            }
        }, 0L, 250L);
        // This first call starts the connecting thread, which asks for the list itself once
        // connected.
        this.session.listTables();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        this.timer.cancel();
        this.session.close();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.quitCommand) {
            this.destroyApp(true);
            this.notifyDestroyed();
            return;
        }

        int index = this.lobby.getSelectedIndex();
        // With an empty list nothing is selected, and join or watch does nothing.
        if (index < 0) {
            return;
        }

        // Choosing a row in the IMPLICIT list arrives as SELECT_COMMAND and joins like the join
        // command.
        if (command == this.joinCommand || command == List.SELECT_COMMAND) {
            this.session.send(GameSession.JOIN, this.tables[index]);
        } else if (command == this.watchCommand) {
            this.session.send(GameSession.WATCH, this.tables[index]);
        }
    }

    public final void setPlayerName(String name) {
        this.lobby.setTitle((new StringBuffer()).append("游戏大厅 - ").append(name).toString());
    }

    /**
     * The list changes on the display's thread, so never while it is being painted, and keeps the
     * table the player selected.
     */
    public final void showTables(final String[] labels, final int[] tables) {
        this.display.callSerially(new Runnable() {
            public final void run() {
                int selected = GLWorld.this.lobby.getSelectedIndex();
                GLWorld.this.lobby.deleteAll();

                for(int index = 0; index < labels.length; ++index) {
                    GLWorld.this.lobby.append(labels[index], null);
                }

                // A selection past the end of the new list is not restored: with row 5 selected
                // and 3 new rows, no row is set here.
                if (selected >= 0 && selected < labels.length) {
                    GLWorld.this.lobby.setSelectedIndex(selected, true);
                }

                GLWorld.this.tables = tables;
            }
        });
    }

    /**
     * Shows the game screen for the server's join reply, or says why the lobby stays.
     */
    public final boolean enterTable(RoomInfo room) {
        if (!this.canvas.joinRoom(room)) {
            ImageUtil.showAlert("加入失败", room.message.length() > 0 ? room.message : "无法进入该桌。");
            return false;
        }

        this.display.setCurrent(this.canvas);
        return true;
    }

    /**
     * Shows the lobby with a fresh table list; the table's messages are no longer followed.
     */
    public final synchronized void returnToLobby() {
        // receiveTable and the chat, exit and notice handlers skip their work while this is null.
        this.session.gameState = null;
        this.display.setCurrent(this.lobby);
        // Reconnects when the connection was closed, otherwise just sends LIST.
        this.session.listTables();
    }
}
