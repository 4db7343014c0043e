/*
 * Checks that Help (state 10) and About (state 5) show their text split into lines, and that
 * SOFT_RIGHT returns from each to the title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAndAboutTest {
    @Test
    public void helpAndAboutShowTheirWrappedTextAndGoBack() throws Exception {
        Phone.start();
        Phone.selectTitleItem(1);
        Phone.press(Phone.SELECT);
        assertEquals(10, Phone.state());
        assertArrayEquals(new String[] {"[Управление]", "2 - Вперед", "4 - Влево", "6 - Вправо", "8 - Назад", "5 - Атака"},
                (String[]) Phone.get("textLines"));
        // DOWN then UP would move a longer text, so textScrollY staying at 26 shows that the six
        // help lines fit without scrolling.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertEquals("the short text has nothing to scroll", 26, Phone.get("textScrollY"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.state());

        Phone.selectTitleItem(2);
        Phone.press(Phone.SELECT);
        assertEquals(5, Phone.state());
        assertEquals("Ivan Petrov & Oleg Sidorov", ((String[]) Phone.get("textLines"))[1]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.state());
    }
}
