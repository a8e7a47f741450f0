/*
 * Drives the phone client against a server together with a Guest client that plays seat 2, and
 * checks both the buttons on screen and the fields of GameState. The first test turns auto-play
 * on, lets a deal run out, and checks that it is still on in the next deal before turning it off.
 * The second test lets this player's clock run out four times and checks the count of passes and
 * the questions asked about auto-play.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameState;

/**
 * Auto-play (托管) on and off, and the turn clock running out.
 */
public class AutoPlayTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // The phone is started once for the whole class, and both tests share the same canvas.
        Phone.start();
        canvas = Phone.canvas();
    }

    @Test
    public void autoPlayLastsIntoTheNextDealAndIsTurnedOffThere() throws Exception {
        GameState state = Phone.join(2);
        try (Guest guest = new Guest()) {
            guest.send(2, 2);
            guest.send(4);
            Phone.deal(state);
            List<Object> hand = guest.expect(106);
            guest.send(6);
            Phone.keys('1');
            // In this test, index 1 of state.players is this player's own seat.
            Phone.waitFor("the play", () -> state.players[1].state == 1);
            Phone.button(9);
            Phone.waitFor("解除托管 in place of 托管游戏", () -> canvas.buttons[10].visible && !canvas.buttons[9].visible);
            assertEquals(16, state.players[1].state);
            // The guest, seat 2, plays its hand; the server plays this player's to the deal's end.
            for (int card = 2; card < 15; ) {
                if (guest.expect(108).get(1).equals(2)) {
                    guest.send(7, hand.get(card++));
                }
            }
            guest.expect(111);
            Phone.waitFor("the deal's end", () -> !state.roundActive);
            // F1 twice between deals: the corner shows 托管游戏 for the ready seat (state 2).
            Phone.keys(-6, -6);
            assertTrue(canvas.buttons[9].visible);
            guest.send(4);
            guest.send(6);
            // Waiting for buttons[10] to be clickable, not only visible, makes sure the button is
            // live before it is pressed.
            Phone.waitFor("解除托管 in the next deal", () -> state.roundActive && state.players[1].state == 16 && canvas.buttons[10].visible && canvas.buttons[10].clickable);
            Phone.button(10);
            Phone.waitFor("托管游戏 back", () -> canvas.buttons[9].visible && !canvas.buttons[10].visible);
            assertEquals(1, state.players[1].state);
        }
    }

    @Test
    public void aTurnThatRunsOutIsPlayedCountedAndAsksAboutAutoPlay() throws Exception {
        GameState state = Phone.join(3);
        Phone.deal(state);
        Phone.keys('1');
        for (int pass = 1; pass <= 4; pass++) {
            Phone.waitFor("this player's turn", () -> canvas.turnSeat == 1 && canvas.choiceButtons[1].visible);
            int size = Phone.handSize(state);
            long now = System.currentTimeMillis();
            // Two ticks 61000 ms apart move the turn clock past its limit without waiting in real
            // time.
            canvas.onClock(now);
            canvas.onClock(now + 61000);
            Phone.screen("出牌超时");
            Phone.waitFor("the card played for this player", () -> Phone.handSize(state) == size - 1);
            assertEquals(pass, state.players[1].passes);
            // The first three prompts are declined, so auto-play only begins after the fourth
            // run-out.
            Phone.command(pass < 4 ? "否" : "是");
        }
        // Auto-play plays out the deal and stays on for the next.
        Phone.waitFor("the deal played out", () -> !state.roundActive);
        // After the fourth run-out is accepted, auto-play is still on when the deal ends.
        assertTrue(state.hosted);
    }
}
