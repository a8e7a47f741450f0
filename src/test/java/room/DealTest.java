/*
 * Shares one table, canvas and auto-playing Guest across all tests, set up once by join() and kept
 * in static fields. Each test drives a deal through Phone helpers. The After method plays out any
 * deal still running and then presses key -5, so the next test starts between deals. Because the
 * state and canvas objects persist, each test depends on the previous one having finished cleanly,
 * not on any order between tests.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Dialog;
import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.ImageUtil;

/**
 * At a table shared with a guest on auto-play: ready and the deal, exposing a card, playing a
 * whole deal, the last trick and the scores.
 */
public class DealTest {
    /**
     * Static, so every test talks to the guest that join() seated.
     */
    private static Guest guest;
    private static GameCanvas canvas;
    private static GameState state;

    @BeforeClass
    public static void join() throws Exception {
        Phone.start();
        state = Phone.join(1);
        canvas = Phone.canvas();
        guest = new Guest();
        guest.send(2, 1);
        // Blocks until a message with code 103 arrives, passing over any earlier ones.
        guest.expect(103);
        // On auto-play the guest is ready, and the server plays its cards.
        guest.send(8, 1);
        guest.expect(105);
    }

    @After
    public void finishTheDeal() {
        if (state.roundActive) {
            // Seat state 3 is the exposure phase that Phone.deal waits for, and '1' ends it before
            // the remaining cards are played.
            if (state.players[1].state == 3) {
                Phone.keys('1');
            }
            Phone.playOut(state);
        }
        Phone.keys(-5);
    }

    @Test
    public void readyShowsItsIconAndAllReadyBringsThirteenCards() throws Exception {
        // A third client joins and never sends ready, so the deal cannot start until it leaves.
        Guest late = new Guest();
        late.send(2, 1);
        late.expect(103);
        Phone.keys('0');
        // Seat 1 is this player, and state 2 follows the '0' key that sends ready.
        Phone.waitFor("the ready icon", () -> state.players[1].state == 2);
        assertFalse(canvas.choiceButtons[0].visible);
        assertTrue(canvas.readySent);
        Phone.paint();
        // The last one not ready leaves, and the deal comes.
        late.close();
        Phone.waitFor("the deal", () -> state.roundActive);
        assertEquals(13, Phone.handSize(state));
        // Thirteen cards lie in two centred rows of 6 and 7.
        assertEquals(state.cards[0].y + state.cards[0].height, state.cards[6].y);
        assertTrue(state.cards[0].x > state.cards[6].x && state.cards[5].x < state.cards[12].x);
    }

    @Test
    public void anExposedCardShowsInTheHeaderStripOfEveryClient() throws Exception {
        int exposable = -1;
        // Deals repeat until the hand holds face 38, 49, 9 or 21, and each deal without one is
        // played out first.
        while (exposable < 0) {
            Phone.deal(state);
            for (int index = 0; index < 13; index++) {
                int face = state.cards[index].face;
                // There is no break, so the last matching index is kept, not the first.
                if (face == 38 || face == 49 || face == 9 || face == 21) {
                    exposable = index;
                }
            }
            if (exposable < 0) {
                finishTheDeal();
            }
        }

        Phone.toHand();
        // A card that can't be exposed asks nothing.
        int first = state.cards[0].face;
        // Selecting any other face must open no dialog, and the 100 ms sleep gives a dialog time
        // to appear before the check.
        if (first != 38 && first != 49 && first != 9 && first != 21) {
            Phone.keys(-5);
            Thread.sleep(100);
            assertFalse(Phone.current() instanceof Dialog);
        }
        // From the first card, each -4 moves the focus one card right, so this many presses land
        // on that index.
        for (int index = 0; index < exposable; index++) {
            Phone.keys(-4);
        }
        int card = state.cards[exposable].face;
        Phone.keys(-5);
        assertEquals("您确实要将“" + state.cardName(card) + "”变成亮牌吗？", ((javax.microedition.lcdui.StringItem)((javax.microedition.lcdui.Form)Phone.screen("询问")).get(0)).getText());
        Phone.command("是");
        Phone.waitFor("the exposed card", () -> state.players[1].exposedCount == 1);
        assertEquals(card, state.players[1].exposedCards[0]);
        // Message 107 has two ints, and the guest sees the exposed face as the second one, at
        // index 2.
        assertEquals(card, guest.expect(107).get(2));
        Phone.paint();
        Phone.keys('1');
        Phone.waitFor("exposure ended", () -> state.players[1].state != 3);
        assertFalse(canvas.choiceButtons[2].visible);
    }

    @Test
    public void aWholeDealIsPlayedAndScored() throws Exception {
        // Older messages are dropped so that expect(111) returns this deal's scores and not an
        // earlier deal's.
        guest.clear();
        Phone.deal(state);
        Phone.keys('1');
        Phone.playOut(state);
        List<Object> scores = guest.expect(111);
        // This player sits at table seat 1.
        assertEquals(scores.get(1), state.roundScores[1]);
        assertEquals(scores.get(5), state.totalScores[1]);
        assertTrue(canvas.scoreTimer > 0);
        assertTrue(canvas.choiceButtons[0].visible);
        Phone.paint();
        // 查看上轮: the last trick's four cards.
        Phone.button(7);
        assertTrue(canvas.lastRoundTimer > 0);
        // Every seat's card in the last trick must be a face from 0 to 51.
        for (int seat = 0; seat < 4; seat++) {
            assertTrue(state.seatsB[seat].face >= 0 && state.seatsB[seat].face < 52);
        }
        Phone.paint();
        // 查看得分: this deal's and the total scores.
        Phone.button(8);
        String text = ((Alert)Phone.screen("当前分数")).getString();
        // The text is passed as the assertion message, so a mismatch prints the whole score
        // screen.
        assertTrue(text, text.contains("下：\n本轮： " + scores.get(1) + "   累计： " + scores.get(5)));
        // The Alert replaced the game screen, so the canvas is put back before the After method
        // runs.
        Phone.world.display.setCurrent(canvas);
    }

    @Test
    public void autoReadySendsReadyAfterEachDeal() throws Exception {
        // Set directly on the shared settings object and reset at the end, because later tests
        // read the same flag.
        ImageUtil.settings.autoReady = true;
        Phone.deal(state);
        Phone.keys('1');
        Phone.playOut(state);
        // No '0' is pressed here, so the next deal can only come from the ready that auto-ready
        // sent.
        Phone.waitFor("the next deal", () -> state.roundActive);
        ImageUtil.settings.autoReady = false;
    }
}
