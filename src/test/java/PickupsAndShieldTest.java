/*
 * Checks drops in stage 1. Of the first type 1 enemies, one drops a lives pickup and another, when
 * shot, drops a weapon one. Taking them adds lives up to 10 and raises the weapon level to 2. The
 * shield drop gives ten armour points, shown in the HUD's bottom row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupsAndShieldTest {
    @Test
    public void enemiesDropLivesAndWeaponsAndTheShieldDropGivesArmour() throws Exception {
        Phone.start();
        Phone.newGame();
        // The first pair of type 1 enemies carries a lives pickup (kind 1) and a weapon one (kind 2).
        int lifeCarrier = Phone.waitForEnemy(1);
        int pickup = Phone.waitForPickup(1);
        // A pickup keeps the slot of the enemy that dropped it, so the two indices match.
        assertEquals(lifeCarrier, pickup);
        int weaponCarrier = Phone.waitForEnemy(1);
        Phone.steerUnder(Phone.ints("enemyX")[weaponCarrier]);
        Phone.waitForPickup(2);

        int lives = (Integer) Phone.get("lives");
        Phone.collect(pickup);
        assertEquals(Math.min(lives + 3, 10), (int) (Integer) Phone.get("lives"));
        // The weapon pickup is in the slot of the enemy that carried it.
        Phone.collect(weaponCarrier);
        assertEquals(2, Phone.get("weaponLevel"));

        Phone.takeShield();
        assertEquals(10, Phone.get("armorHp"));
        // Row 232 is eight pixels above the bottom of the 240-pixel-high screen.
        Phone.waitFor("the HUD to show the armour", 2000, () -> Phone.hudBars(240 - 8) == 10);
        assertTrue((Boolean) Phone.get("shielded"));
    }
}
