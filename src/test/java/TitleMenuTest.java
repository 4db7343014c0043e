/*
 * Checks title-menu navigation with the Phone harness: seven RIGHT presses record menuIndex after
 * each, then seven LEFT presses walk back, and UP must leave the index at 0 and the state at 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void leftAndRightStepThroughTheSevenItemsInTheCodesOrder() throws Exception {
        Phone.start();
        int[] right = new int[7];
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.RIGHT);
            right[i] = (Integer) Phone.get("menuIndex");
        }
        // Seven steps wrap back to 0, so RIGHT visits 0, 6, 5, 1, 2, 3, 4 and LEFT retraces that
        // cycle backwards.
        assertArrayEquals(new int[] {6, 5, 1, 2, 3, 4, 0}, right);
        int[] left = new int[7];
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.LEFT);
            left[i] = (Integer) Phone.get("menuIndex");
        }
        assertArrayEquals(new int[] {4, 3, 2, 1, 5, 6, 0}, left);

        Phone.press(Phone.UP);
        assertEquals("up does nothing on the title", 0, Phone.get("menuIndex"));
        assertEquals(2, Phone.state());
    }
}
