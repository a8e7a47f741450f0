/*
 * Drives one chat exchange between the phone and a Guest at table 1, then checks that '#' turns
 * chat off and that a second '#' turns it back on. Guest sends and expects alternate with Phone
 * key presses and commands, so each step waits for the room's reply before the next one acts.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.ImageUtil;

/**
 * Chat at the table with a second person, and '#' turning chat off and on.
 */
public class ChatTest {
    @Test
    public void aLineSentReachesTheOtherPersonAndOneReceivedBlinksTheIcon() throws Exception {
        Phone.start();
        Phone.join(1);
        GameCanvas canvas = Phone.canvas();
        // The test waits for the session flag rather than pressing '4' at once, because '4' opens
        // the chat room only while chat is available.
        Phone.waitFor("the chat room", () -> canvas.session.chatAvailable);
        try (Guest guest = new Guest()) {
            guest.send(2, 1);
            guest.send(9, 1);
            guest.expect(113);
            Phone.keys('4');
            Form chat = (Form)Phone.screen("聊天室");
            ((TextField)chat.get(0)).setString("大家好");
            Phone.command("发送");
            // Message 112 carries two UTF strings, and the sent line is the second one, at index 2
            // after the code.
            assertEquals("大家好", guest.expect(112).get(2));
            Phone.command("返回");
            Phone.waitFor("the game screen", () -> Phone.current() == canvas);
            guest.send(10, "你好");
            // The line field, this player's own line back from the room, then the guest's.
            Phone.waitFor("the line received", () -> chat.size() == 3);
            assertEquals("你好", ((StringItem)chat.get(2)).getText());
            // The guest's line has to set chatBlinking, and paint() then draws that icon, so a
            // fault in painting it fails the test.
            assertTrue(canvas.chatBlinking);
            Phone.paint();

            Phone.keys('#');
            // One '#' must clear all three flags together: the stored setting, the blinking icon
            // and the session's availability.
            assertFalse(ImageUtil.settings.chatOn || canvas.chatBlinking || canvas.session.chatAvailable);
            Phone.keys('4');
            // With chat off, '4' shows a notice instead of the chat room, and only the start of
            // its text is compared.
            assertTrue(((StringItem)((Form)Phone.screen("聊天提示")).get(0)).getText().startsWith("聊天功能已被屏蔽"));
            Phone.command("确定");
            Phone.keys('#');
            // Availability comes back through the session, so the test waits for it instead of
            // asserting right after the key.
            Phone.waitFor("the chat room again", () -> canvas.session.chatAvailable);
        }
    }
}
