/*
 * Checks that a hit in play takes one of ten lives, and that losing the last life sets gameOver.
 * The play state stays while the game-over text shows for over four seconds, and then the game
 * returns to the title with stage reset to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LosingTest {
    @Test
    public void hitsCostLivesAndTheLastOneEndsTheGame() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.waitFor("a hit", 30000, () -> (Integer) Phone.get("lives") < 10);
        // Lives start at 10, so the first hit shows as 9.
        assertEquals(9, Phone.get("lives"));
        // Shortens the wait through nine more hits.
        Phone.set("lives", 1);
        Phone.waitFor("game over", 40000, () -> (Boolean) Phone.get("gameOver"));
        assertEquals("Конец игры! shows over play", 8, Phone.state());
        long over = System.currentTimeMillis();
        Phone.waitForState(2, 8000);
        long shown = System.currentTimeMillis() - over;
        assertTrue("about 5 s, was " + shown, shown > 4000);
        Phone.waitFor("the stage to clear", 1000, () -> (Integer) Phone.get("stage") == 0);
    }
}
