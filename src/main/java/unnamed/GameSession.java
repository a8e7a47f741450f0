/*
 * Opens the connection on its own thread at the first listTables call. That thread asks for the
 * table list and then reads messages until a read fails. Each message is one unsigned byte code
 * followed by its fields. receive handles the lobby, joining, chat, exit and notice messages and
 * hands the game's messages to receiveTable. Writes go through synchronized sends that drop
 * everything while out is null, and close sets out to null, so the next listTables connects again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/**
 * The connection to the game server. Each message is a byte code and its fields, numbers as ints
 * and text as UTF, in the order the codes below list them. A reading thread hands each message to
 * the lobby, the table's GameState or the chat screen. Table seats are numbered 1 to 4.
 */
public final class GameSession implements GameHost, Runnable {
    // Client to server.
    public static final int LIST = 1;
    /**
     * JOIN and WATCH carry a table number, EXPOSE and PLAY a card code, and CHAT_ROOM, AUTO,
     * EXIT_ANSWER and ALLOW_WATCH 1 or 0. CHAT carries text, while LIST, READY, END_EXPOSE,
     * EXIT_REQ and LEAVE carry nothing.
     */
    public static final int JOIN = 2;
    public static final int WATCH = 3;
    public static final int READY = 4;
    public static final int EXPOSE = 5;
    public static final int END_EXPOSE = 6;
    public static final int PLAY = 7;
    public static final int AUTO = 8;
    public static final int CHAT_ROOM = 9;
    public static final int CHAT = 10;
    public static final int EXIT_REQ = 11;
    public static final int EXIT_ANSWER = 12;
    public static final int LEAVE = 13;
    public static final int ALLOW_WATCH = 14;
    // Server to client.
    private static final int S_NAME = 101;
    /**
     * receive handles the lobby, join, chat, exit and notice codes itself, and receiveTable takes
     * the rest, throwing on any code it does not know.
     */
    private static final int S_TABLES = 102;
    private static final int S_JOINED = 103;
    private static final int S_PLAYERS = 104;
    private static final int S_STATE = 105;
    private static final int S_DEAL = 106;
    private static final int S_EXPOSED = 107;
    private static final int S_TURN = 108;
    private static final int S_PLAYED = 109;
    private static final int S_TRICK = 110;
    private static final int S_SCORES = 111;
    private static final int S_CHAT = 112;
    private static final int S_CHAT_IN = 113;
    private static final int S_EXIT_ASK = 114;
    private static final int S_EXIT_RESULT = 115;
    private static final int S_LEFT = 116;
    private static final int S_NOTICE = 117;
    // The exit request of another player at the table.
    private static final int DIALOG_EXIT_ASK = 6;
    // A room image from the server would replace the bundled one; null keeps the bundled one.
    public Image roomImage;
    /**
     * Set while the player is at a table and null in the lobby. While it is null, table messages
     * are still read in full and then dropped.
     */
    public GameState gameState;
    // The seat is played by the system.
    public boolean hostMode;
    // A deal is running at the table.
    public boolean playing;
    /**
     * Set by the server's S_CHAT_IN reply; cleared at once when leaving the chat room or when the
     * connection is lost.
     */
    public boolean chatAvailable;
    private GLWorld world;
    private String url;
    private StreamConnection connection;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * True from the start of a connecting thread until it connects or fails, so listTables never
     * starts a second thread.
     */
    private boolean connecting;

    public GameSession(GLWorld world, String url) {
        this.world = world;
        this.url = url;
    }

    /**
     * Asks for the table list, connecting first when there is no connection.
     */
    public final synchronized void listTables() {
        // While a thread is still connecting, a call does nothing, because that thread sends LIST
        // once it connects.
        if (this.out != null) {
            this.send(LIST);
        } else if (!this.connecting) {
            this.connecting = true;
            (new Thread(this)).start();
        }
    }

    /**
     * The public sends are synchronized, so a write from the screen and one from the reading
     * thread never mix their bytes.
     */
    public final synchronized void send(int code) {
        this.send(code, -1, null);
    }

    public final synchronized void send(int code, int value) {
        this.send(code, value, null);
    }

    public final synchronized void send(int code, String text) {
        this.send(code, -1, text);
    }

    /**
     * Writes nothing while there is no connection; a value of -1 or a null text is not written.
     */
    private final void send(int code, int value, String text) {
        if (this.out == null) {
            return;
        }

        try {
            // For example, JOIN for table 7 goes out as the byte 2 then the int 7, and CHAT goes
            // out as the byte 10 then the text in UTF.
            this.out.writeByte(code);
            if (value != -1) {
                this.out.writeInt(value);
            }

            if (text != null) {
                this.out.writeUTF(text);
            }

            this.out.flush();
        } catch (IOException e) {
            // A failed write closes the connection, so later sends are dropped until listTables
            // connects again.
            this.close();
        }
    }

    /**
     * Asks to enter (true) or leave (false) the table's chat room.
     */
    public final void enterChatRoom(boolean enter) {
        // Leaving clears chatAvailable at once; entering waits for the server's S_CHAT_IN reply to
        // set it.
        if (!enter) {
            this.chatAvailable = false;
        }

        this.send(CHAT_ROOM, enter ? 1 : 0);
    }

    /**
     * The player leaves the table: out of its chat room too.
     */
    public final void notifyExit() {
        this.enterChatRoom(false);
    }

    public final synchronized void close() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException e) {
        }

        // send and listTables test out, so a null out marks the session as disconnected.
        this.out = null;
    }

    public final void run() {
        try {
            // Connector.open blocks until the connection is made or fails, so it runs here rather
            // than on the screen's thread.
            StreamConnection connection = (StreamConnection)Connector.open(this.url);
            // The streams and the flag change together under the session's lock. listTables
            // therefore sees either a thread still connecting or an open connection, never a mix.
            synchronized(this) {
                this.connection = connection;
                this.in = connection.openDataInputStream();
                this.out = connection.openDataOutputStream();
                this.connecting = false;
            }

            this.send(LIST);

            // The loop ends only through an exception: a failed read, a closed connection, or an
            // unknown code from receiveTable.
            while(true) {
                this.receive(this.in.readUnsignedByte());
            }
        } catch (Exception e) {
            synchronized(this) {
                // connecting is cleared before lost, so the next listTables, such as
                // returnToLobby's, starts a new thread.
                this.connecting = false;
            }

            this.close();
            this.lost();
        }
    }

    /**
     * At a table the player is told with dialog 1 and goes back to the lobby, which connects
     * again; in the lobby the alert says the server can't be reached.
     */
    private final void lost() {
        this.chatAvailable = false;
        if (this.gameState != null) {
            (new Dialog()).show("提示", "与服务器的连接已断开。", this.world.canvas, 1, "确定", 1);
        } else {
            ImageUtil.showAlert("提示", "无法连接到游戏服务器。");
        }
    }

    private final Player[] readPlayers() throws IOException {
        // Index 0 stays null; seats 1 to 4 each arrive as name, avatar and state.
        Player[] players = new Player[5];

        for(int seat = 1; seat <= 4; ++seat) {
            players[seat] = new Player();
            players[seat].name = this.in.readUTF();
            players[seat].avatar = this.in.readInt();
            players[seat].state = this.in.readInt();
        }

        return players;
    }

    private final int[] readInts(int count) throws IOException {
        int[] values = new int[count];

        for(int index = 0; index < count; ++index) {
            values[index] = this.in.readInt();
        }

        return values;
    }

    private final void receive(int code) throws IOException {
        switch(code) {
        case S_NAME:
            this.world.setPlayerName(this.in.readUTF());
            return;
        case S_TABLES:
            int count = this.in.readInt();
            // tables and labels stay parallel, so the lobby row at an index joins the table number
            // at the same index.
            int[] tables = new int[count];
            String[] labels = new String[count];

            for(int index = 0; index < count; ++index) {
                tables[index] = this.in.readInt();
                int people = this.in.readInt();
                int deals = this.in.readInt();
                // For example, table 3 with 2 players in a 4-deal match shows as 3号桌  2/4人  比赛4盘;
                // with 0 deals the match part is left off.
                StringBuffer label = (new StringBuffer()).append(tables[index]).append("号桌  ").append(people).append("/4人");
                if (deals > 0) {
                    label.append("  比赛").append(deals).append("盘");
                }

                labels[index] = label.toString();
            }

            this.world.showTables(labels, tables);
            return;
        case S_JOINED:
            RoomInfo room = new RoomInfo();
            // The first int is discarded, but every field must still be read in order to stay in
            // step with the stream.
            this.in.readInt();
            room.seat = this.in.readInt();
            room.watching = this.in.readInt() == 1;
            room.deals = this.in.readInt();
            // hostMode is stored before enterTable because GameState.enterRoom, reached through
            // the screen's joinRoom, copies it into hosted.
            this.hostMode = this.in.readInt() == 1;
            this.playing = this.in.readInt() == 1;
            room.message = this.in.readUTF();
            room.players = this.readPlayers();
            if (this.world.enterTable(room)) {
                // After the screen's setup, which clears the players' states.
                this.gameState.setPlayers(room.players);
                this.gameState.autoReady();
                if (ImageUtil.settings.chatOn) {
                    this.enterChatRoom(true);
                }
            }
            return;
        case S_CHAT:
            String name = this.in.readUTF();
            String text = this.in.readUTF();
            // Both strings are read first. A line arriving outside a table is dropped, but its
            // bytes must still leave the stream.
            if (this.gameState != null) {
                GameCanvas canvas = this.world.canvas;
                // The chat screen is created on the first line received, not on joining.
                if (canvas.chatSession == null) {
                    canvas.chatSession = new ChatSession(canvas, this.world.display, this);
                }

                canvas.chatSession.receive(name, text);
            }
            return;
        case S_CHAT_IN:
            this.chatAvailable = this.in.readInt() == 1;
            return;
        case S_EXIT_ASK:
            // The int is discarded; the dialog's answer goes back through handleMessage as
            // EXIT_ANSWER.
            this.in.readInt();
            String asker = this.in.readUTF();
            if (this.gameState != null) {
                (new Dialog()).show("退出请求", (new StringBuffer()).append(asker).append("请求退出游戏，您同意吗？").toString(), this, DIALOG_EXIT_ASK);
            }
            return;
        case S_NOTICE:
            String notice = this.in.readUTF();
            if (this.gameState != null) {
                this.world.canvas.showNotice(notice);
            }
            return;
        case S_LEFT:
            // The answer to 托管退出: the table is left as on the other ways out.
            if (this.gameState != null) {
                this.world.canvas.leaveTable(false);
            }
            return;
        }

        this.receiveTable(code);
    }

    /**
     * The messages of the table's game, read whole and handed to GameState while the player is
     * at a table.
     */
    private final void receiveTable(int code) throws IOException {
        // Read once, so a returnToLobby on another thread can't turn it null between the check and
        // the call.
        GameState state = this.gameState;
        switch(code) {
        case S_PLAYERS:
            Player[] players = this.readPlayers();
            if (state != null) {
                // Each update runs under the GameState's lock, so other code that locks it sees a
                // message's changes as a whole.
                synchronized(state) {
                    state.setPlayers(players);
                }
            }
            return;
        case S_DEAL:
            int deal = this.in.readInt();
            // The hand arrives as a count followed by that many card codes.
            int[] hand = this.readInts(this.in.readInt());
            if (state != null) {
                synchronized(state) {
                    state.onDeal(deal, hand);
                }
            }
            return;
        case S_SCORES:
            // Both arrays are in table seat order, with index 0 for seat 1.
            int[] scores = this.readInts(4);
            int[] totals = this.readInts(4);
            if (state != null) {
                synchronized(state) {
                    state.onScores(scores, totals);
                }
            }
            return;
        case S_EXIT_RESULT:
            int agreed = this.in.readInt();
            if (state != null) {
                state.onExitResult(agreed == 1);
            }
            return;
        case S_TURN:
        case S_TRICK:
            int seat = this.in.readInt();
            if (state != null) {
                synchronized(state) {
                    if (code == S_TURN) {
                        state.onTurn(seat);
                    } else {
                        state.onTrick(seat);
                    }
                }
            }
            return;
        case S_STATE:
        case S_EXPOSED:
        case S_PLAYED:
            int from = this.in.readInt();
            int value = this.in.readInt();
            if (state != null) {
                synchronized(state) {
                    if (code == S_STATE) {
                        state.onState(from, value);
                    } else if (code == S_EXPOSED) {
                        state.onExposed(from, value);
                    } else {
                        state.onPlayed(from, value);
                    }
                }
            }
            return;
        default:
            // The exception ends the reading loop in run, which closes the connection and reports
            // it lost.
            throw new IOException("unknown message");
        }
    }

    /**
     * The answer to another player's exit request goes to the server; a notice ends in the lobby.
     */
    public final void handleMessage(int button, int dialogId) {
        if (dialogId == DIALOG_EXIT_ASK) {
            // Yes sends 1; no, or any other close, sends 0.
            this.send(EXIT_ANSWER, button == Dialog.BUTTON_YES ? 1 : 0);
        } else {
            this.world.returnToLobby();
        }
    }
}
