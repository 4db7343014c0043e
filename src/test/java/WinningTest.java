/*
 * Plays to a win through the Phone harness: beating the bosses of stages 1 and 2 passes through
 * states 15 and 8, the stage 3 boss leads to state 9, and SELECT returns to the title, where
 * continuing finds no saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinningTest {
    @Test
    public void theStage3BossEndsTheGameAndContinueAfterwardsFindsNoSave() throws Exception {
        Phone.start();
        Phone.newGame();
        for (int stage = 1; stage <= 2; stage++) {
            Phone.beatBoss();
            Phone.waitForState(15, 3000);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForState(8, 10000);
        }
        assertEquals(3, Phone.get("stage"));
        Phone.beatBoss();
        Phone.waitForState(9, 3000);
        assertTrue((Boolean) Phone.get("bossKilled"));
        Phone.press(Phone.SELECT);
        Phone.waitForState(2, 3000);

        assertNull(Phone.savedRecord());
        Phone.selectTitleItem(6);
        Phone.press(Phone.SELECT);
        assertTrue("no-save banner", (Boolean) Phone.get("noSaveFound"));
        // After half a second the state is still 2, so the no-save banner does not leave the
        // title.
        Thread.sleep(500);
        assertEquals(2, Phone.state());
    }
}
