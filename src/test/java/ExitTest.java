/*
 * Checks the title's Exit item: it asks first, No (SOFT_RIGHT) returns to the title, and Yes ends
 * the MIDlet with its music no longer playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.selectTitleItem(4);
        Phone.press(Phone.SELECT);
        assertEquals("Выйти с игры?", 78, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("No goes back", 2, Phone.state());

        Phone.press(Phone.SELECT);
        assertEquals(78, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        // The MIDlet has ended once MicroEmulator's current MIDlet is no longer MainMidlet.
        Phone.waitFor("the MIDlet to end", 3000,
                () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet"));
        assertNotEquals(Player.STARTED, Phone.musicState());
    }
}
