/*
 * Builds game positions in one shared GameState by feeding it deal, state, played, trick and turn
 * messages directly, then checks which single selected card canPlay accepts, what chooseCard
 * returns, and where layoutSeats puts each seat's header entry. join runs once for the whole
 * class, so all tests share one state and canvas. Each rule test therefore re-deals through turn
 * or onDeal instead of depending on test order.
 */
package room;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameState;

/**
 * The rules GameState checks itself, fed the server's messages by hand at a quiet table where
 * this player sits at table seat 1: canPlay's three rules, chooseCard, sortSeats and layoutSeats'
 * three packings.
 */
public class RulesTest {
    private static GameCanvas canvas;
    private static GameState state;

    @BeforeClass
    public static void join() throws Exception {
        Phone.start();
        state = Phone.join(1);
        canvas = Phone.canvas();
    }

    /**
     * A deal with this hand, in play, on this player's turn after the given cards were led.
     */
    private static void turn(int deal, int[] hand, int... played) {
        state.onDeal(deal, hand);
        for (int seat = 1; seat <= 4; seat++) {
            state.onState(seat, 1);
        }
        // Led cards are credited to seats 2, 3, … in order, so played[0] is always the lead by
        // seat 2. For example, turn(2, {0, 14, 27}, 15) leaves card 15 led and seat 1 to answer.
        for (int index = 0; index < played.length; index++) {
            state.onPlayed(2 + index, played[index]);
        }
        state.onTurn(1);
    }

    private static boolean playable(int card) {
        // Walks all 13 slots of state.cards whatever the hand's size, selecting only the slot
        // whose face equals card and clearing every other one, so canPlay judges exactly one card.
        for (int index = 0; index < 13; index++) {
            state.cards[index].select(state.cards[index].face == card);
        }
        return state.canPlay();
    }

    @Test
    public void theLedSuitMustBeFollowedWhileTheHandHoldsIt() {
        // Card 15 is led, and 14 falls in the same block of 13 (14/13 = 15/13 = 1), so 14 must be
        // played and 0 is refused; with 14 gone, 0 becomes legal.
        turn(2, new int[]{0, 14, 27}, 15);
        assertFalse(playable(0));
        assertTrue(playable(14));
        turn(2, new int[]{0, 27}, 15);
        assertTrue(playable(0));
    }

    @Test
    public void clubTwoLeadsTheFirstDealOnly() {
        turn(1, new int[]{13, 14});
        assertFalse(playable(14));
        assertTrue(playable(13));
        turn(2, new int[]{13, 14});
        assertTrue(playable(14));
    }

    @Test
    public void anExposedCardWaitsForItsSuitsFirstTrickUnlessItIsAlone() {
        turn(2, new int[]{5, 30, 38});
        state.onExposed(1, 38);
        assertFalse(playable(38));
        assertTrue(playable(30));
        // Led by another seat, hearts are still in their first trick.
        turn(2, new int[]{5, 30, 38}, 27);
        state.onExposed(1, 38);
        assertFalse(playable(38));
        // Once hearts have had a trick the exposed card may follow.
        for (int seat = 3; seat <= 4; seat++) {
            state.onPlayed(seat, 26 + seat);
        }
        state.onPlayed(1, 30);
        state.onTrick(1);
        state.onPlayed(2, 28);
        state.onTurn(1);
        assertTrue(playable(38));
        // Alone in its suit, or thrown on another suit, it may go at once.
        turn(2, new int[]{5, 38});
        state.onExposed(1, 38);
        assertTrue(playable(38));
        // Card 14 is led and the hand has nothing of its block, so 38 may be thrown even though 30
        // shares its suit.
        turn(2, new int[]{30, 38}, 14);
        state.onExposed(1, 38);
        assertTrue(playable(38));
    }

    @Test
    public void chooseCardTakesAnExposableCardOnceAndPutsItDown() {
        // Only onDeal is sent here, with no state or turn messages. chooseCard returns the one
        // selected card when it can be exposed and deselects it; slot 2 holds 49, which the next
        // assertion checks. It returns -1 for a card that cannot be exposed (5) or one already
        // exposed (9).
        state.onDeal(2, new int[]{5, 9, 49});
        playable(49);
        assertEquals(49, state.chooseCard());
        assertFalse(state.cards[2].selected);
        playable(5);
        assertEquals(-1, state.chooseCard());
        state.onExposed(1, 9);
        playable(9);
        assertEquals(-1, state.chooseCard());
    }

    /**
     * Sets exposedCount for seats 0 to 3 in argument order. handBackPositions is indexed the same
     * way, and each entry's second value is its line: 0 on top, 15 below.
     */
    private static void header(int... exposed) {
        for (int seat = 0; seat < 4; seat++) {
            state.players[seat].exposedCount = exposed[seat];
        }
        canvas.layoutSeats();
    }

    @Test
    public void layoutSeatsPacksTheHeaderStripThreeWays() {
        // Each pair fits across: seats 0 and 1 on the top line, 2 and 3 below.
        header(1, 1, 0, 0);
        assertArrayEquals(new int[][]{{0, 0}, {64, 0}, {0, 15}, {64, 15}}, canvas.handBackPositions);
        // Seats 0 and 1 are too wide together: the widest and the narrowest share the top line.
        header(6, 7, 0, 1);
        assertArrayEquals(new int[][]{{0, 15}, {0, 0}, {85, 0}, {75, 15}}, canvas.handBackPositions);
        // Too wide for that too: the widest alone on top, the other three in thirds below.
        header(12, 4, 4, 4);
        assertArrayEquals(new int[][]{{0, 0}, {85, 15}, {42, 15}, {0, 15}}, canvas.handBackPositions);
    }
}
