/*
 * Checks that starting MainMidlet makes TankGameCanvas the current screen, that the canvas reaches
 * the title state 2, and that the title music starts within three seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainMidletShowsTheCanvasWhichLoadsToTheTitleWithMusic() throws Exception {
        Object canvas = Phone.start();
        assertEquals("TankGameCanvas", canvas.getClass().getName());
        assertSame(canvas, Phone.display().getCurrent());
        assertEquals(2, Phone.state());
        Phone.waitFor("music", 3000, () -> Phone.musicState() == Player.STARTED);
    }
}
