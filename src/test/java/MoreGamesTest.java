/*
 * Checks the title's More games item: it asks first (state -99), No returns to the title, and Yes
 * ends the MIDlet after requesting a web page, which MicroEmulator reports as a message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    @Test
    public void moreGamesAsksAndYesOpensThePageAndEndsTheMidlet() throws Exception {
        Phone.start();
        List<String> messages = new CopyOnWriteArrayList<>();
        // MicroEmulator reports the page request through its Message listeners, so every message
        // is collected and later searched for the page address.
        Message.addListener((level, title, text, throwable) -> messages.add(title + " " + text));
        Phone.selectTitleItem(5);
        Phone.press(Phone.SELECT);
        assertEquals(-99, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("No goes back", 2, Phone.state());

        Phone.press(Phone.SELECT);
        assertEquals(-99, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet to end", 3000,
                () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet"));
        Phone.waitFor("the page request", 3000, () -> messages.toString().contains("http://wap.games.example/"));
        // The canvas also records that it asked to exit.
        assertTrue((Boolean) Phone.get("exitRequested"));
    }
}
