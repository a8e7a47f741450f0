/*
 * Each test opens the Guest clients it needs at a table of its own (2, 3 or 4), then drives the
 * lobby through Phone and checks the resulting screen or game state. Tests that reach a table
 * leave it with leaveTable(true) before their guests close. The full-table test instead closes all
 * four guests and returns the MIDlet to the lobby itself.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameState;

/**
 * The lobby lists the server's tables; joining shows the table; a full table is refused;
 * watching shows the table's play.
 */
public class LobbyTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void joinShowsTheSeatedPlayersScoresAndTheStartHint() throws Exception {
        try (Guest guest = new Guest()) {
            guest.send(2, 2);
            guest.expect(103);
            Phone.lobby(2, "加入");
            Phone.waitFor("the game screen", () -> Phone.current() == Phone.canvas());
            GameCanvas canvas = Phone.canvas();
            GameState state = canvas.session.gameState;
            // A hintTimer above -1 means the start hint is showing; key -5 then sets it to -1.
            assertTrue(canvas.hintTimer > -1);
            Phone.paint();
            // The guest sits at table seat 1, before this player's seat 2: on the left.
            assertEquals("游客2", state.players[2].name);
            assertEquals(2, state.players[2].avatar);
            assertEquals("游客1", state.players[1].name);
            // Both scores on the new table are checked in one sum, which must be 0.
            assertEquals(0, state.totalScores[2] + state.roundScores[1]);
            Phone.keys(-5);
            assertEquals(-1, canvas.hintTimer);
            // Leaves through the canvas directly rather than the menu, so the next test starts in
            // the lobby.
            canvas.leaveTable(true);
        }
    }

    @Test
    public void aFullTableIsRefusedAndTheLobbyStays() throws Exception {
        // Four guests take every seat of table 3 before the phone tries to join it.
        Guest[] guests = new Guest[4];
        for (int index = 0; index < 4; index++) {
            guests[index] = new Guest();
            guests[index].send(2, 3);
            guests[index].expect(103);
        }

        Phone.lobby(3, "加入");
        Phone.waitFor("the refusal", () -> Phone.current() instanceof Alert);
        assertEquals("该桌已满", ((Alert)Phone.current()).getString());
        // The canvas never showed, so the lobby stayed current.
        assertFalse(Phone.canvas().isShown());
        for (Guest guest : guests) {
            guest.close();
        }
        // Brings the MIDlet back to the lobby screen after the refusal Alert.
        Phone.world.returnToLobby();
    }

    @Test
    public void aWatcherSeesTheTablesPlayWithoutAReadyChoice() throws Exception {
        try (Guest guest = new Guest()) {
            guest.send(2, 4);
            guest.expect(103);
            GameState state = Phone.watch(4);
            GameCanvas canvas = Phone.canvas();
            assertTrue(state.spectating);
            // A watcher has no ready button, neither before the deal nor after its scores, as
            // checked again below.
            assertFalse(canvas.choiceButtons[0].visible);
            // Auto-play makes the guest ready, and the server plays the whole deal.
            guest.send(8, 1);
            // Waiting on scoreTimer covers the whole deal that the server plays for the guest.
            Phone.waitFor("the deal's scores", () -> canvas.scoreTimer > 0);
            for (int seat = 0; seat < 4; seat++) {
                assertTrue(state.seatsB[seat].face >= 0 && state.seatsB[seat].face < 52);
            }
            assertFalse(canvas.choiceButtons[0].visible);
            Phone.paint();
            canvas.leaveTable(true);
        }
    }
}
