/*
 * Checks that SOFT_RIGHT in play pauses the game (state -77) with the music stopped and the scroll
 * frozen, and that other keys leave it paused. SOFT_RIGHT resumes play and music. Showing another
 * screen also pauses the game, which stays paused on return until SOFT_RIGHT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
    @Test
    public void f2OrHidingThePhonePausesAndOnlyF2Resumes() throws Exception {
        Object canvas = Phone.start();
        Phone.newGame();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Пауза", -77, Phone.state());
        assertNotEquals(Player.STARTED, Phone.musicState());
        int ground = Phone.ints("scrollOffsets")[0];
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("other keys leave it paused", -77, Phone.state());
        assertEquals(ground, Phone.ints("scrollOffsets")[0]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, Phone.state());
        assertEquals(Player.STARTED, Phone.musicState());

        // A Form put on the display, as an incoming call would be, hides the canvas.
        Phone.display().setCurrent(new Form("Call"));
        Phone.waitForState(-77, 2000);
        Phone.display().setCurrent((Displayable) canvas);
        // This wait gives the canvas time to show again, so an automatic resume on showing would
        // already have happened.
        Thread.sleep(300);
        assertEquals(-77, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, Phone.state());
    }
}
