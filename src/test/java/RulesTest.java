/*
 * Checks the game's rules in one stage 1 game shared by the tests, which run in name order so each
 * starts from what the previous one left. Obstacles stop the scroll and block the tank, pickups
 * change lives and weapon level, and hits cost lives or armour. An enemy that leaves frees its
 * slot, and text wraps to a width. Each test first moves the enemy script to a stretch without
 * waves, so only the bullets and pickups planted by the test act.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on, checked in one game of stage 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /** Index of a long stretch without waves in stage 1's enemy script. */
    private static final int QUIET_STEP = 92;

    /**
     * One game serves every test, so it is started once here rather than before each test.
     */
    @BeforeClass
    public static void play() throws Exception {
        Phone.start();
        Phone.newGame();
        quiet();
    }

    /** Moves the enemy script into its stretch without waves, so no stray hit changes lives. */
    private static void quiet() throws Exception {
        Phone.set("scriptStep", QUIET_STEP);
    }

    @Test
    public void a_anObstacleStopsTheScrollAndBlocksMovementTowardIt() throws Exception {
        // Stage 1 is expected to hold a bomb, item type 11, at x 44.
        int bomb = -1;
        for (int i = 0; i < 20; i++) {
            if (Phone.ints("itemType")[i] == 11 && Phone.ints("itemX")[i] == 44) {
                bomb = i;
            }
        }
        // The bomb's right edge comes from half its 19-pixel width: 44 + 19 / 2 = 44 + 9 = 53.
        int right = 44 + 19 / 2;
        // The tank is put beside the bomb's right side.
        Phone.set("playerY", Phone.ints("itemY")[bomb]);
        // Six pixels right of that edge, at the bomb's height, the tank is close enough that the
        // scroll stops.
        Phone.set("playerX", right + 6);
        Phone.waitFor("the scroll to stop", 1000, () -> (Boolean) Phone.get("scrollStopped"));
        int ground = Phone.ints("scrollOffsets")[0];
        int bombY = Phone.ints("itemY")[bomb];
        // Half a second with no change to the ground offset or the bomb's y shows that both the
        // ground and the obstacles hold still.
        Thread.sleep(500);
        assertEquals(ground, Phone.ints("scrollOffsets")[0]);
        assertEquals(bombY, Phone.ints("itemY")[bomb]);

        // Key 4 is held while the lowest x is tracked every 5 ms, so a step into the bomb that is
        // pushed back later would still be caught.
        Phone.display().keyPressed(Phone.KEY_4);
        int leftmost = Phone.playerX();
        for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end; Thread.sleep(5)) {
            leftmost = Math.min(leftmost, Phone.playerX());
        }
        Phone.display().keyReleased(Phone.KEY_4);
        assertTrue("moved into the bomb: x " + leftmost, leftmost > right);
        Phone.hold(Phone.KEY_6, 400);
        // Moving away is not blocked: after 400 ms of key 6 the tank is more than 15 pixels past
        // the edge, beyond x 68.
        assertTrue("moving away is free", Phone.playerX() > right + 15);
    }

    @Test
    public void b_livesPickupsAddThreeUpToTenAndWeaponPickupsStep() throws Exception {
        quiet();
        // As after four hits.
        Phone.set("lives", 6);
        // Lives go from 6 plus 3 to 9, and the next lives pickup is capped at 10 instead of
        // reaching 12.
        drop(1);
        assertEquals(9, Phone.get("lives"));
        drop(1);
        assertEquals(10, Phone.get("lives"));

        assertEquals(1, Phone.get("weaponLevel"));
        // Each pair is a pickup kind and the weapon level expected after it, starting from level
        // 1. Kind 2 gives 2, kind 3 then gives 1, another kind 3 gives 3, kind 2 gives 4, and kind
        // 3 twice leaves 3.
        int[][] steps = {{2, 2}, {3, 1}, {3, 3}, {2, 4}, {3, 3}, {3, 3}};
        for (int[] step : steps) {
            drop(step[0]);
            assertEquals("after kind " + step[0], step[1], Phone.get("weaponLevel"));
        }
    }

    /** Puts a pickup of the kind where an enemy fell on the tank, and waits for it to be taken. */
    private static void drop(int kind) throws Exception {
        // The pickup is written into the last slot and placed on the tank itself, so the next tick
        // takes it and clears pickupActive.
        Phone.ints("dropType")[19] = kind;
        Phone.ints("pickupX")[19] = Phone.playerX();
        Phone.ints("pickupY")[19] = (Integer) Phone.get("playerY");
        Phone.flags("pickupActive")[19] = true;
        Phone.waitFor("the pickup", 2000, () -> !Phone.flags("pickupActive")[19]);
    }

    @Test
    public void c_aHitCostsALifeOrWhileShieldedAnArmourPoint() throws Exception {
        quiet();
        // A hit while blinkTimer is running does not cost a life, so the test waits for the timer
        // to reach 0 first.
        Phone.waitFor("no blinking", 3000, () -> (Integer) Phone.get("blinkTimer") == 0);
        int lives = (Integer) Phone.get("lives");
        shoot();
        Phone.waitFor("the hit", 2000, () -> (Integer) Phone.get("lives") == lives - 1);
        // An unshielded hit takes a life and leaves armorHp at 10.
        assertEquals(10, Phone.get("armorHp"));
        shoot();
        // A second bullet during the blink after the first hit changes nothing for half a second.
        // Because the bullet does not move, it still hits once blinking ends.
        Thread.sleep(500);
        assertEquals("blinking after a hit protects", lives - 1, Phone.get("lives"));
        Phone.waitFor("the hit after blinking", 3000, () -> (Integer) Phone.get("lives") == lives - 2);

        // With the shield taken, a hit costs one armour point, 10 to 9, and no life.
        Phone.takeShield();
        Phone.waitFor("no blinking", 3000, () -> (Integer) Phone.get("blinkTimer") == 0);
        shoot();
        Phone.waitFor("the shielded hit", 2000, () -> (Integer) Phone.get("armorHp") == 9);
        assertEquals(lives - 2, Phone.get("lives"));
    }

    /** An enemy bullet standing on the tank. */
    private static void shoot() throws Exception {
        // Bullet slot 49 is set up with zero speed at the tank's position, so it stays put until
        // it hits.
        Phone.ints("bulletType")[49] = 0;
        Phone.ints("bulletDX")[49] = 0;
        Phone.ints("bulletDY")[49] = 0;
        Phone.ints("bulletX")[49] = Phone.playerX();
        Phone.ints("bulletY")[49] = (Integer) Phone.get("playerY");
        Phone.flags("bulletActive")[49] = true;
    }

    @Test
    public void c2_anEnemyThatLeavesWithItsDropGivesUpItsSlot() throws Exception {
        quiet();
        // Waiting for every enemy slot to empty makes the carrier's slot the one that step 12
        // refills next.
        Phone.waitFor("an empty field", 15000, () -> {
            for (int type : Phone.ints("enemyType")) {
                if (type != 0) {
                    return false;
                }
            }
            return true;
        });
        // Step 4 sends the pair of type 1 enemies that carry pickups.
        Phone.playStep(4);
        int carrier = Phone.waitForEnemy(1);
        // dropType 1 shows that the carrier still holds its lives pickup.
        assertEquals(1, Phone.ints("dropType")[carrier]);
        // y 241 is just below the 240-pixel-high screen, so the carrier leaves the field with its
        // drop still unreleased.
        Phone.ints("enemyY")[carrier] = 241;
        Phone.waitFor("the carrier to leave", 2000, () -> Phone.ints("enemyType")[carrier] == 0);
        // Step 12 sends one type 1 enemy, into the first free slot.
        Phone.playStep(12);
        // If the carrier's slot were still held, the new enemy would land in another slot and this
        // wait would time out.
        Phone.waitFor("the next enemy in the freed slot", 3000, () -> Phone.ints("enemyType")[carrier] == 1);
    }

    @Test
    public void d_textWrapsAtNewlinesAndAtTheWidth() throws Exception {
        // wrapText is static, as the null target in invoke shows, and is reached by reflection.
        Method wrap = Phone.start().getClass().getDeclaredMethod("wrapText", String.class, int.class, Font.class, char.class);
        wrap.setAccessible(true);
        Font font = (Font) Phone.get("textFont");
        String paragraph = "Танк едет вперед и стреляет по врагам";
        // The text ends in two newlines and a last word, so the lines end with an empty line and
        // that word.
        String[] lines = (String[]) wrap.invoke(null, paragraph + "\n\nконец", 100, font, '\n');

        assertEquals("конец", lines[lines.length - 1]);
        assertEquals("", lines[lines.length - 2]);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.length - 2; i++) {
            // Each paragraph line fits in 100 pixels, and adding the next line's first character
            // would overflow, so no line breaks earlier than needed.
            assertTrue(lines[i] + " is too wide", font.stringWidth(lines[i]) <= 100);
            if (i < lines.length - 3) {
                assertTrue(lines[i] + " broke early", font.stringWidth(lines[i] + lines[i + 1].charAt(0)) > 100);
            }
            joined.append(lines[i]);
        }
        // More than four lines means the paragraph itself wrapped into at least three.
        assertTrue(lines.length > 4);
        // Joining the lines with nothing between them gives back the paragraph, so the wrap keeps
        // every character, spaces included.
        assertEquals(paragraph, joined.toString());
    }
}
