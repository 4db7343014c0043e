/*
 * Checks the question after a boss falls (state 15). No goes on to stage 2 without a save. Yes
 * after stage 2 writes a record of stage 2, the score and the weapon index, and then stage 3
 * loads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StageClearTest {
    @Test
    public void aFallenBossAsksToGoOnAndYesSavesWhileNoDoesNot() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.beatBoss();
        Phone.waitForState(15, 3000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(8, 10000);
        assertEquals(2, Phone.get("stage"));
        assertNull("No goes on without saving", Phone.savedRecord());

        Phone.beatBoss();
        Phone.waitForState(15, 3000);
        int score = (Integer) Phone.get("score");
        Phone.press(Phone.SOFT_LEFT);
        // The record is already written once the loading state 7 begins, before stage 3 is
        // entered.
        Phone.waitForState(7, 3000);
        assertArrayEquals(new int[] {2, score, (Integer) Phone.get("weaponIndex")}, Phone.savedRecord());
        Phone.waitForState(8, 10000);
        assertEquals(3, Phone.get("stage"));
    }
}
