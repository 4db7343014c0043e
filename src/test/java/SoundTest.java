/*
 * Checks that the title's sound item turns off the playing music and that starting a game keeps it
 * off. The in-game menu's second item turns it back on at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theTitleAndInGameSoundItemsTurnTheMusicOffAndOn() throws Exception {
        Phone.start();
        Phone.waitFor("music", 3000, () -> Phone.musicState() == Player.STARTED);
        Phone.selectTitleItem(3);
        Phone.press(Phone.SELECT);
        // The title item clears soundEnabled at once, and the half-second pause gives the player
        // time to stop before its state is read.
        assertFalse((Boolean) Phone.get("soundEnabled"));
        Thread.sleep(500);
        assertNotEquals(Player.STARTED, Phone.musicState());

        Phone.newGame();
        Thread.sleep(500);
        assertNotEquals("play keeps the music off", Player.STARTED, Phone.musicState());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(71, Phone.state());
        Phone.press(Phone.DOWN);
        // One DOWN from the first menu item reaches the sound item.
        Phone.press(Phone.SELECT);
        assertTrue((Boolean) Phone.get("soundEnabled"));
        assertEquals(Player.STARTED, Phone.musicState());
    }
}
