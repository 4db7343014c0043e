/*
 * Walks the in-game menu that SOFT_LEFT opens in play. Select on its first item continues, the
 * item two DOWNs below opens help, and the next item asks to go to the main menu. Yes there clears
 * the stage and reaches the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void theInGameMenuContinuesShowsHelpAndGoesToTheMainMenu() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(71, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("F2 does nothing in the menu", 71, Phone.state());
        Phone.press(Phone.SELECT);
        assertEquals("continue", 8, Phone.state());

        // From the continue item, two DOWNs reach help.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("help", 77, Phone.state());
        assertEquals("[Управление]", ((String[]) Phone.get("textLines"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(71, Phone.state());

        // Back from help, the menu still has the help item selected, so one DOWN reaches the
        // main-menu item.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("В меню?", 72, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("No goes back", 71, Phone.state());
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SOFT_LEFT);
        // Yes resets stage to 0 at once, while the switch to the title state 2 can come later.
        assertEquals(0, Phone.get("stage"));
        Phone.waitForState(2, 5000);
    }
}
