/*
 * Checks the title's Continue item. With no save it reports none and stays on the title. After a
 * stage is cleared and saved with Yes, Continue loads the stage after the saved one, with the
 * saved score and the same weapon level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueStartsTheStageAfterTheSaveWithItsScore() throws Exception {
        Phone.start();
        Phone.selectTitleItem(6);
        Phone.press(Phone.SELECT);
        // Continue with nothing saved sets noSaveFound and leaves the game on the title state 2.
        assertTrue("Нету сохранений", (Boolean) Phone.get("noSaveFound"));
        assertEquals(2, Phone.state());

        Phone.newGame();
        Phone.beatBoss();
        Phone.waitForState(15, 3000);
        int weaponLevel = (Integer) Phone.get("weaponLevel");
        // SOFT_LEFT answers Yes to the stage-clear question, and that answer writes the save
        // record before the next stage loads.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(8, 10000);
        int[] saved = Phone.savedRecord();
        assertNotNull(saved);
        Phone.toMainMenu();

        Phone.selectTitleItem(6);
        Phone.press(Phone.SELECT);
        Phone.waitForState(8, 10000);
        // The record's first int is the cleared stage, so Continue resumes one stage later.
        assertEquals(saved[0] + 1, Phone.get("stage"));
        assertEquals(saved[1], Phone.get("score"));
        assertEquals(weaponLevel, Phone.get("weaponLevel"));
    }
}
