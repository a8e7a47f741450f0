/*
 * Boots everything once per JVM. start() picks a free port, launches the game server as a child
 * java process, writes a JAD pointing the MIDlet at that port, runs it under MicroEmulator's
 * Headless, and waits until the lobby lists five tables. After that, every helper reads the shared
 * world, calls the canvas's key handlers directly on the test thread, and polls with waitFor,
 * whose ten-second limit all the waits share. join and watch go through enter, which leaves any
 * table still held, selects the lobby row on the display thread and closes the start hint. deal,
 * toHand, playOut, menu and button build on keys() to move around a table.
 */
package room;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.GameCanvas;
import unnamed.GameState;

/**
 * Starts the server stand-in (stubs/GameServer.java, with no pauses) and the MIDlet under MicroEmulator's Headless
 * once per test JVM, as a user starts them, and presses the phone's keys and soft-key commands.
 */
final class Phone {
    /**
     * Set by start() before the server, the JAD and every Guest use it.
     */
    static int port;
    static GLWorld world;
    /**
     * Kept so the shutdown hook can destroy the process when the JVM exits.
     */
    private static Process server;

    static synchronized GLWorld start() throws Exception {
        // Returning the running world lets every test class call start() while the server and
        // MIDlet start only once; synchronized stops two callers from starting two of them.
        if (world != null) {
            return world;
        }

        // Port 0 asks the OS for a free port, and the socket closes at once so the server can bind
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }

        // Uses the test JVM's own java binary, and merges stderr into stdout so the first line
        // read below may come from either stream.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "" + port, "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        // Blocks until the server prints its first line, which must contain listening before the
        // MIDlet tries to connect.
        String line = out.readLine();
        assertTrue("server started: " + line, line != null && line.contains("listening"));
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        File jad = File.createTempFile("GLWorld", ".jad");
        jad.deleteOnExit();
        try (FileWriter writer = new FileWriter(jad)) {
            // Server-URL is the property that carries the chosen port to the MIDlet.
            writer.write("MIDlet-1: GLWorld, , room.GLWorld\nMIDlet-Name: GLWorld\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0\nServer-URL: socket://localhost:" + port + "\n");
        }

        // The system class loader lets the tests and the MIDlet share the same classes and static
        // fields, such as GLWorld and ImageUtil.settings.
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(), "room.GLWorld"});
        // The display must be set before current() can read it.
        waitFor("the MIDlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof GLWorld && ((GLWorld)MIDletBridge.getCurrentMIDlet()).display != null);
        world = (GLWorld)MIDletBridge.getCurrentMIDlet();
        waitFor("the lobby lists the tables", () -> current() instanceof javax.microedition.lcdui.List && ((javax.microedition.lcdui.List)current()).size() == 5);
        return world;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is read before each deadline check, so one that is already true returns
        // without sleeping; otherwise it is polled every 20 ms for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(world).getDisplayAccess();
    }

    static Displayable current() {
        return world.display.getCurrent();
    }

    static GameCanvas canvas() {
        return world.canvas;
    }

    /**
     * Presses and releases the keys one after another on the game screen, as the phone's event
     * thread calls it, here on the test's thread so each key is handled when this returns.
     */
    static void keys(int... codes) {
        for (int code : codes) {
            canvas().keyPressed(code);
            canvas().keyReleased(code);
        }
    }

    /**
     * Waits until the screen with that title shows.
     */
    static Displayable screen(String title) {
        waitFor("the screen " + title, () -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /**
     * Chooses the soft-key command with that label on the current screen.
     */
    static void command(String label) {
        Displayable screen = current();
        // Searches the command UI of the screen that is showing and calls commandAction for the
        // first matching label, as a soft-key press would.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (Object item : commands) {
            Command command = ((CommandUI)item).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                return;
            }
        }

        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    /**
     * Selects table t in the lobby and chooses the command, 加入 or 旁观.
     */
    static void lobby(int table, String command) throws InterruptedException {
        // The lobby must be both current and full, with five rows.
        waitFor("the lobby", () -> current() == lobbyList() && lobbyList().size() == 5);
        // On the display's thread, as the phone's keys select, so not during a refresh of the list.
        CountDownLatch selected = new CountDownLatch(1);
        world.display.callSerially(() -> {
            // The row index is table minus 1, so table 1 is row 0.
            lobbyList().setSelectedIndex(table - 1, true);
            selected.countDown();
        });
        // Fails if the display thread has not run the selection within five seconds.
        assertTrue(selected.await(5, TimeUnit.SECONDS));
        command(command);
    }

    /**
     * Joins or watches table t from the lobby, leaving a table the last test left it at, and closes the start
     * hint.
     */
    static GameState join(int table) throws InterruptedException {
        return enter(table, "加入");
    }

    static GameState watch(int table) throws InterruptedException {
        return enter(table, "旁观");
    }

    private static GameState enter(int table, String command) throws InterruptedException {
        // A table still held from a previous test is left first; otherwise the lobby would not be
        // current and the wait in lobby() would time out.
        if (canvas().session.gameState != null) {
            canvas().leaveTable(true);
        }
        lobby(table, command);
        waitFor("the game screen", () -> current() == canvas());
        // Key -5 closes the start hint, setting hintTimer to -1, as LobbyTest checks.
        keys(-5);
        return canvas().session.gameState;
    }

    /**
     * Sends ready with '0' and waits for the deal's exposure phase.
     */
    static void deal(GameState state) {
        keys('0');
        // Three conditions together: the deal has started, seat 1 is in exposure state 3, and
        // choice button 2 shows.
        waitFor("the deal", () -> state.roundActive && state.players[1].state == 3 && canvas().choiceButtons[2].visible);
    }

    /**
     * Moves the focus into the hand, onto its first card.
     */
    static void toHand() {
        GameCanvas canvas = canvas();
        // One key moves the focus onto the card board: -2 from the bottom layer, -1 from any other
        // layer.
        if (canvas.actionLayer.current != canvas.cardBoard) {
            keys(canvas.actionLayer.current == canvas.bottomLayer ? -2 : -1);
        }
        // Thirteen -3 presses reach the first card from any of the 13 positions.
        for (int index = 0; index < 13; index++) {
            keys(-3);
        }
    }

    /**
     * Opens the menu row afresh with F1 and moves right to the item'th of 返回 聊天室 设置 用户 帮助 退出.
     */
    static void menu(int item) {
        // An open row is closed first, so the next F1 opens it on its first item; for example,
        // menu(6) then moves five times with -4 to 退出.
        if (canvas().buttons[1].visible) {
            keys(-6);
        }
        keys(-6);
        for (int index = 1; index < item; index++) {
            keys(-4);
        }
    }

    /**
     * Clicks a corner button, 7 to 10: F1 twice leaves the focus on the menu button, left of them.
     */
    static void button(int index) {
        GameCanvas canvas = canvas();
        keys(-6, -6);
        // Up to four -4 presses from the menu button toward buttons 7 to 10, stopping as soon as
        // the wanted one is focused.
        for (int step = 0; step < 4 && canvas.buttonLayer.getFocused() != canvas.buttons[index]; step++) {
            keys(-4);
        }
        keys(-5);
    }

    static int handSize(GameState state) {
        int size = 0;
        // Counts visible cards from index 0 and stops at the first hidden one or at 13.
        while (size < 13 && state.cards[size].visible) {
            size++;
        }
        return size;
    }

    /**
     * Plays this player's cards through the rest of the deal: on each turn the first card, from
     * the left, that the play choice takes.
     */
    static void playOut(GameState state) {
        GameCanvas canvas = canvas();
        while (true) {
            // Waits for either the end of the deal or this player's turn, meaning turnSeat 1, the
            // play button showing and seat state 1.
            waitFor("this player's turn", () -> !state.roundActive || canvas.turnSeat == 1 && canvas.choiceButtons[1].visible && state.players[1].state == 1);
            if (!state.roundActive) {
                return;
            }
            int size = handSize(state);
            toHand();
            // Selects the first card; while the play choice is not clickable, -4 then -5 moves
            // right and selects the next card.
            keys(-5);
            while (!canvas.choiceButtons[1].clickable) {
                keys(-4, -5);
            }
            // '2' plays the selected card, and waiting for the hand to shrink keeps the next loop
            // pass from acting on the same turn.
            keys('2');
            waitFor("the card played", () -> handSize(state) < size);
        }
    }

    /**
     * Draws the game screen as the phone would, so a fault in painting fails the test.
     */
    static void paint() {
        // Paints into an off-screen 176 by 176 image, so nothing has to be on screen.
        canvas().paint(Image.createImage(176, 176).getGraphics());
    }

    static javax.microedition.lcdui.List lobbyList() {
        Displayable screen = current();
        // Returns null while any other screen is current, which callers treat as not being in the
        // lobby.
        return screen instanceof javax.microedition.lcdui.List ? (javax.microedition.lcdui.List)screen : null;
    }
}
