/*
 * Checks the title menu cursor: UP from 0 wraps to the last item, 8, DOWN from there wraps back to
 * 0, and the digit keys move the cursor like DOWN and UP.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {

    @Test
    public void upAndDownMoveTheCursorAndWrapAtBothEnds() throws Exception {
        Object title = Handset.startToTitle();
        Handset.press(Handset.UP);
        assertEquals((byte) 8, Handset.get(title, "selectedIndex"));
        Handset.press(Handset.DOWN);
        assertEquals((byte) 0, Handset.get(title, "selectedIndex"));
        // '8' acts as DOWN, so '8' and then DOWN move the cursor from 0 to 2, and '2' acts as UP,
        // moving it back to 1.
        Handset.press('8');
        Handset.press(Handset.DOWN);
        assertEquals((byte) 2, Handset.get(title, "selectedIndex"));
        Handset.press('2');
        assertEquals((byte) 1, Handset.get(title, "selectedIndex"));
    }
}
