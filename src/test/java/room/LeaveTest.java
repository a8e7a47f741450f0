/*
 * Tests every way from a table back to the lobby on one shared MIDlet and canvas, using small
 * helpers. exit() picks the menu row's last item, dialog() waits for a titled Dialog and returns
 * its text, exitForm() waits for a plain Form, and inTheLobby() waits for the lobby list with no
 * game state left. Tests that need another person keep a Guest in try-with-resources, so closing
 * it is itself a step, as when an emptied table ends watching. Phone.join leaves any table still
 * held from an earlier test, so the tests need not run in any order.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Dialog;
import unnamed.GameCanvas;
import unnamed.GameState;

/**
 * Each way out of a table, and the watchers' permission.
 */
public class LeaveTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        canvas = Phone.canvas();
    }

    /**
     * The menu row's 退出.
     */
    private static void exit() {
        Phone.menu(6);
        Phone.keys(-5);
    }

    private static Form exitForm() {
        // A Dialog is ruled out, so a dialog still showing is never taken for the exit form.
        Phone.waitFor("the exit form", () -> Phone.current() instanceof Form && !(Phone.current() instanceof Dialog));
        return (Form)Phone.current();
    }

    private static String dialog(String title) {
        Phone.waitFor("the dialog " + title, () -> Phone.current() instanceof Dialog && title.equals(Phone.current().getTitle()));
        return ((StringItem)((Dialog)Phone.current()).get(0)).getText();
    }

    private static void inTheLobby() {
        // Requires the game state to be gone as well, not only the lobby list to be on screen.
        Phone.waitFor("the lobby", () -> Phone.lobbyList() != null && canvas.session.gameState == null);
    }

    @Test
    public void aWatcherConfirmsAndAnEmptiedTableSendsItsWatchersAway() throws Exception {
        try (Guest guest = new Guest()) {
            // The guest sits at table 2 so that the phone has someone to watch.
            guest.send(2, 2);
            guest.expect(103);
            Phone.watch(2);
            exit();
            assertEquals("您真的要退出旁观吗?", dialog("提示"));
            Phone.command("是");
            inTheLobby();
            // This second watch stays open while the try block closes the guest, which leaves the
            // table with no players.
            Phone.watch(2);
        }
        assertEquals("该桌已经没有玩家，旁观结束。", dialog("提示"));
        Phone.command("确定");
        inTheLobby();
    }

    @Test
    public void theMatchMustBePlayedAndItsEndOffersTheLobby() throws Exception {
        GameState state = Phone.join(5);
        exit();
        // Leaving a match at table 5 early only shows an Alert, and the loop then plays the two
        // deals it takes to reach the match-end dialog.
        assertTrue(((Alert)Phone.screen("退出提示")).getString().startsWith("您还没有玩够比赛的盘数"));
        // The Alert has no command the test chooses, so the canvas is set current directly.
        Phone.world.display.setCurrent(canvas);
        for (int deal = 0; deal < 2; deal++) {
            Phone.deal(state);
            Phone.keys('1');
            Phone.playOut(state);
        }
        dialog("比赛结束");
        Phone.command("是");
        inTheLobby();
    }

    @Test
    public void betweenDealsDialog2LeavesForTheLobby() throws Exception {
        Phone.join(1);
        exit();
        dialog("提示");
        Phone.command("是");
        inTheLobby();
    }

    /**
     * Joins the table with the guest, both ready for a deal.
     */
    private static void dealWith(Guest guest, int table) throws Exception {
        // The guest joins after the phone and sends code 4, then Phone.deal presses ready and
        // waits for the deal.
        GameState state = Phone.join(table);
        guest.send(2, table);
        guest.send(4);
        Phone.deal(state);
    }

    /**
     * 请求退出 on the exit form, answered by the guest.
     */
    private static void requestExit(Guest guest, int answer) throws Exception {
        exit();
        // During a deal the exit form has two items; after three refusals it shrinks to one, as
        // the next test checks.
        assertEquals(2, exitForm().size());
        Phone.command("确定");
        assertEquals("退出请求已经发送。", dialog("游戏提示"));
        // The request reaches the guest as message 114, and the guest answers with code 12, where
        // 1 agrees and 0 refuses.
        guest.expect(114);
        guest.send(12, answer);
    }

    @Test
    public void anExitRequestAllAgreeToLeadsToTheLobby() throws Exception {
        try (Guest guest = new Guest()) {
            dealWith(guest, 3);
            requestExit(guest, 1);
            assertEquals("其他玩家都同意您退出，现在退出游戏吗？", dialog("退出提示"));
            Phone.command("是");
            inTheLobby();
        }
    }

    @Test
    public void refusedRequestsStopAtThreeThenTheSeatIsLeftToTheSystemAndTheTableLeft() throws Exception {
        try (Guest guest = new Guest()) {
            dealWith(guest, 4);
            // Three refused requests; the fourth exit then gets a one-item form with no choice
            // group.
            for (int request = 1; request <= 3; request++) {
                requestExit(guest, 0);
                assertEquals("有玩家不同意您退出游戏。", dialog("退出提示"));
                Phone.command("确定");
            }
            exit();
            Form form = exitForm();
            assertTrue(form.size() == 1 && !(form.get(0) instanceof ChoiceGroup));
            Phone.command("确定");
            inTheLobby();
            // The guest sees this player's seat played by the system.
            while (!guest.expect(105).equals(Arrays.asList(105, 1, 5))) {
                continue;
            }
        }
        // The table is left as on the other ways out: a new table's 退出 between deals is dialog 2.
        assertFalse(canvas.session.chatAvailable);
        Phone.join(1);
        exit();
        dialog("提示");
        // 否 keeps this player at the new table, and the next join leaves it first.
        Phone.command("否");
    }

    @Test
    public void aLostConnectionShowsDialog1AndTheLobbyConnectsAgain() throws Exception {
        Phone.join(1);
        // Closing the session from the test must bring up the disconnect dialog.
        canvas.session.close();
        assertEquals("与服务器的连接已断开。", dialog("提示"));
        Phone.command("确定");
        inTheLobby();
        // Five rows show that the lobby connected again and received the table list.
        Phone.waitFor("the tables listed again", () -> Phone.lobbyList().size() == 5);
    }

    @Test
    public void forbiddingWatchersRefusesThem() throws Exception {
        Phone.join(1);
        // 设置, then down to 允许旁观, toggle and store.
        Phone.menu(3);
        // Key -5 opens settings, three -2 presses move down, -5 toggles and '1' stores the change.
        Phone.keys(-5, -2, -2, -2, -5, '1');
        // The server reads this person's messages and the guest's on two threads.
        Thread.sleep(200);
        try (Guest guest = new Guest()) {
            guest.send(3, 1);
            // Layout iiiiiiup puts six ints at indexes 1 to 6, so index 7 is the UTF refusal text.
            assertEquals("该桌不允许旁观", guest.expect(103).get(7));
        }
        // The same keys toggle watching back on and store it, so later tests can still watch.
        Phone.menu(3);
        Phone.keys(-5, -2, -2, -2, -5, '1');
    }
}
