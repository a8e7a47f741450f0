/*
 * Starts or reuses the shared MIDlet, chooses 退出 in the lobby, and waits until MicroEmulator no
 * longer reports that MIDlet as current.
 */
package room;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The lobby's 退出 ends the MIDlet.
 */
public class QuitTest {
    @Test
    public void quitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.command("退出");
        Phone.waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Phone.world);
        assertNotSame(Phone.world, MIDletBridge.getCurrentMIDlet());
    }
}
