/*
 * Plays the opening of stage 1 from New game. The loading state 7 gives way to play, the stage
 * starts with obstacles, the ground scrolls and the tank fires on its own. Number keys and arrows
 * move and aim the tank, and a hit on an enemy scores while the HUD's row 2 shows the lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void stage1LoadsAndPlays() throws Exception {
        Phone.start();
        Phone.selectTitleItem(0);
        Phone.press(Phone.SELECT);
        assertEquals("Подождите", 7, Phone.state());
        Phone.waitForState(8, 10000);
        assertEquals(1, Phone.get("stage"));

        // The ground offset is read before any enemy appears, so the later comparison shows that
        // the ground has moved.
        int ground = Phone.ints("scrollOffsets")[0];
        int obstacles = 0;
        // A nonzero itemType marks an obstacle slot in use.
        for (int type : Phone.ints("itemType")) {
            obstacles += type != 0 ? 1 : 0;
        }
        assertTrue("the stage's opening obstacles", obstacles >= 7);
        // Waiting for the first type 4 enemy also gives the scroll time to move.
        int enemy = Phone.waitForEnemy(4);
        assertNotEquals("the ground scrolls", ground, Phone.ints("scrollOffsets")[0]);
        Phone.waitFor("automatic fire", 1000, () -> {
            for (boolean shot : Phone.flags("playerShotActive")) {
                if (shot) {
                    return true;
                }
            }
            return false;
        });

        int x = Phone.playerX();
        // Digit keys and arrows are mixed on purpose: 6 and LEFT are checked for sideways moves,
        // and 2 and DOWN for moves up and down.
        Phone.hold(Phone.KEY_6, 400);
        assertTrue("6 moves right", Phone.playerX() > x);
        x = Phone.playerX();
        Phone.hold(Phone.LEFT, 400);
        assertTrue("left moves left", Phone.playerX() < x);
        int y = (Integer) Phone.get("playerY");
        Phone.hold(Phone.KEY_2, 300);
        assertTrue("2 moves up", (Integer) Phone.get("playerY") < y);
        y = (Integer) Phone.get("playerY");
        Phone.hold(Phone.DOWN, 300);
        assertTrue("down moves down", (Integer) Phone.get("playerY") > y);

        // aimDirection is 0 straight, 1 left and 2 right; both 5 and Select return it to 0.
        Phone.press(Phone.KEY_1);
        assertEquals("1 aims left", 1, Phone.get("aimDirection"));
        Phone.press(Phone.KEY_3);
        assertEquals("3 aims right", 2, Phone.get("aimDirection"));
        Phone.press(Phone.KEY_5);
        assertEquals("5 re-centres", 0, Phone.get("aimDirection"));
        Phone.press(Phone.KEY_1);
        Phone.press(Phone.SELECT);
        assertEquals("select re-centres", 0, Phone.get("aimDirection"));

        // Steering under the enemy lets the automatic straight shots reach it.
        Phone.steerUnder(Phone.ints("enemyX")[enemy]);
        Phone.waitFor("a hit to score", 20000, () -> (Integer) Phone.get("score") > 0);
        // hudBars counts green bar segments on screen row 2, and the count matches the lives once
        // the HUD repaints.
        Phone.waitFor("the HUD to show the lives", 2000, () -> Phone.hudBars(2) == (Integer) Phone.get("lives"));
    }
}
