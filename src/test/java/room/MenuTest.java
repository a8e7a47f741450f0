/*
 * Joins table 1 once and runs every test on that canvas. The Before method closes the menu row
 * with F1 if it is open and waits for the game screen, so each test starts from the same place.
 * The tests press keys through Phone and read the canvas's button visibility and the static
 * settings flags directly. The settings test stores sound off and auto-ready on, and those values
 * stay in place for the rest of the run.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Dialog;
import unnamed.GameCanvas;
import unnamed.ImageUtil;
import unnamed.Settings;

/**
 * At a joined table: the settings page, user info, help, the menu row and the key sound.
 */
public class MenuTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void join() throws Exception {
        Phone.start();
        Phone.join(1);
        canvas = Phone.canvas();
    }

    @Before
    public void closeTheMenu() {
        // buttons[1] shows only while the menu row is open, as f1OpensAndClosesTheMenuRow checks.
        if (canvas.buttons[1].visible) {
            Phone.keys(-6);
        }
        Phone.waitFor("the game screen", () -> Phone.current() == canvas);
    }

    @Test
    public void f1OpensAndClosesTheMenuRow() throws Exception {
        Phone.keys(-6);
        // With the row open, menu items 1 and 6 show and button 0 hides; once it closes, button 0
        // and button 9 show again.
        assertTrue(canvas.buttons[1].visible && canvas.buttons[6].visible);
        assertFalse(canvas.buttons[0].visible);
        Phone.keys(-6);
        assertFalse(canvas.buttons[1].visible);
        assertTrue(canvas.buttons[0].visible && canvas.buttons[9].visible);
    }

    @Test
    public void settingsAreStoredWithOneAndDroppedWithF2() throws Exception {
        Phone.menu(3);
        Phone.keys(-5);
        assertTrue(canvas.settingsVisible);
        Phone.paint();
        // Down to 匹配后自动举手, toggle it, and leave with F2: nothing is stored.
        Phone.keys(-2, -2, -5, -7);
        assertFalse(canvas.settingsVisible);
        // F2 drops the toggle, so autoReady still reads false.
        assertFalse(ImageUtil.settings.autoReady);
        // Again with '8' to move and '5' to toggle sound and auto-ready, stored with '1'.
        Phone.menu(3);
        // '5' toggles sound on the first row, the two '8' presses reach auto-ready, the next '5'
        // toggles it and '1' stores both.
        Phone.keys(-5, '5', '8', '8', '5', '1');
        assertFalse(canvas.settingsVisible);
        assertFalse(Settings.soundOn);
        assertTrue(ImageUtil.settings.autoReady);
    }

    @Test
    public void userInfoListsEachSeat() throws Exception {
        Phone.menu(4);
        Phone.keys(-5);
        Dialog info = (Dialog)Phone.screen("用户信息");
        String text = ((javax.microedition.lcdui.StringItem)info.get(0)).getText();
        // The text runs from the right seat first to this player's seat last, and an empty right
        // seat reads 空座位.
        assertTrue(text, text.endsWith("下：\n昵称：游客1（我）"));
        assertTrue(text, text.startsWith("右：\n空座位\n"));
        Phone.command("返回");
        Phone.waitFor("the game screen", () -> Phone.current() == canvas);
    }

    @Test
    public void nineShowsTheHelp() throws Exception {
        Phone.keys('9');
        Phone.screen("帮助");
        Phone.command("返回");
        Phone.waitFor("the game screen", () -> Phone.current() == canvas);
    }

    @Test
    public void starTogglesTheKeySound() throws Exception {
        // A second '*' restores the value, so the test ends with sound as it found it.
        boolean sound = Settings.soundOn;
        Phone.keys('*');
        assertEquals(!sound, Settings.soundOn);
        Phone.keys('*');
        assertEquals(sound, Settings.soundOn);
    }
}
