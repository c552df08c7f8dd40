/*
 * Drives the screens reached from the title menu with simulated key presses and pointer taps from
 * Handset's static helpers, and checks each screen's state by reading its fields by name. Each
 * test starts at the title menu with startToTitle, opens an item with open, and then asserts on
 * the returned screen object or on the class of the display's current Displayable. portalRequests
 * registers a MicroEmulator message listener that collects the text the emulator reports when the
 * MIDlet asks it to open a URL. The tests that read that list sleep briefly after quitting, so the
 * request has time to be reported.
 */
package game;

import static game.Handset.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The screens off the title menu, reached by keys. */
public class ScreensTest {

    /** From the title menu, opens the item at that index. */
    static Object open(Object title, int item) throws Exception {
        // Only DOWN is pressed, so reaching an item above the cursor relies on the menu wrapping;
        // item must be an index the menu can reach, otherwise this loop does not end.
        while (((Byte) get(title, "selectedIndex")).intValue() != item) {
            press(DOWN);
        }
        press(FIRE);
        // The result is whatever screen() reports right after FIRE; tests then check its class by
        // simple name.
        return screen();
    }

    static String current() {
        // The simple class name lets tests tell a dialog such as ExitDialog or ExitPrompt apart
        // from the game canvas.
        return display().getCurrent().getClass().getSimpleName();
    }

    /** Collects the URLs the MIDlet asks the emulator to open. */
    static List<String> portalRequests() {
        // A copy-on-write list, so the listener can add text on another thread while the test
        // reads the list through toString.
        final List<String> messages = new CopyOnWriteArrayList<String>();
        // The listener is never removed, so it keeps collecting messages for the rest of the run;
        // callers therefore match with indexOf rather than on exact contents.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        return messages;
    }

    @Test
    public void theContinueRestartMenuWrapsAndItsRightSoftKeyReturnsToItsTitleItem() throws Exception {
        // Item 1 opens a two-entry ModeMenu: UP from entry 0 wraps to 1 and DOWN wraps back to 0,
        // and the right soft key returns to a TitleScreen whose cursor is still on item 1.
        Object title = startToTitle();
        Object menu = open(title, 1);
        assertEquals("ModeMenu", menu.getClass().getSimpleName());
        press(UP);
        assertEquals((byte) 1, get(menu, "selected"));
        press(DOWN);
        assertEquals((byte) 0, get(menu, "selected"));
        press(RIGHT_SOFT);
        Object back = waitForScreen("TitleScreen", 2000);
        assertEquals((byte) 1, get(back, "selectedIndex"));
    }

    @Test
    public void continueWithoutItsSavedRecordLeavesTheMenuWorking() throws Exception {
        Object title = startToTitle();
        // Passing false makes openRecordStore fail if the store is missing, so this also requires
        // that the first start has created it; record 2 is then deleted before the menu reads it.
        RecordStore rs = RecordStore.openRecordStore("match1", false);
        rs.deleteRecord(2);
        rs.closeRecordStore();
        Object menu = open(title, 1);
        press(FIRE); // 继续游戏: puzzle mode's record is gone
        // After FIRE on the first entry the same menu stays current, so the missing record neither
        // leaves the menu nor breaks it.
        assertSame(menu, screen());
        press(DOWN);
        assertEquals((byte) 1, get(menu, "selected"));
        press(FIRE); // 重新挑战
        // The second entry still starts the puzzle, at level 0.
        assertEquals((byte) 0, get(waitForScreen("PuzzleScreen", 3000), "level"));
    }

    @Test
    public void helpWrapsScrollsAndDownOnItsLastPageOpensTheKeyTips() throws Exception {
        Object title = startToTitle();
        Object help = open(title, 3);
        Vector<?> lines = (Vector<?>) get(help, "items");
        Object font = getStatic("GameCanvas", "defaultFont");
        for (Object line : lines) {
            // Every help line, measured with the game's default font, must be at most 240 - 30 =
            // 210 pixels wide.
            assertTrue(line + " fits", (Integer) call(font, "stringWidth", line) <= 240 - 30);
        }
        int rows = (Byte) get(help, "visibleRows");
        // There must be more lines than visible rows, or there would be nothing to scroll.
        assertTrue(lines.size() > rows);
        press(DOWN);
        assertEquals((byte) 1, get(help, "scrollRow"));
        press(UP);
        // The first UP takes scrollRow from 1 back to 0 and the second leaves it at 0.
        press(UP);
        assertEquals((byte) 0, get(help, "scrollRow"));
        // Each '8' scrolls down one row, so from row 0 it takes lines.size() - rows presses to
        // reach the last page, for example 12 - 8 = 4.
        for (int i = 0; i < lines.size() - rows; i++) {
            press('8');
        }
        assertEquals((byte) (lines.size() - rows), get(help, "scrollRow"));
        assertEquals((byte) 0, get(help, "keyTipsMode"));
        // DOWN on the last page does not scroll further; it switches keyTipsMode to 1, and UP
        // switches it back to 0.
        press(DOWN);
        assertEquals((byte) 1, get(help, "keyTipsMode"));
        press(UP);
        assertEquals((byte) 0, get(help, "keyTipsMode"));
        press(RIGHT_SOFT);
        assertSame(title, waitForScreen("TitleScreen", 2000));
    }

    @Test
    public void theMusicSettingTurnsMusicOffAndOn() throws Exception {
        Object title = startToTitle();
        // Item 4 is the music setting: the left soft key turns music off and the right soft key
        // turns it on, and each returns to the same TitleScreen object.
        open(title, 4);
        press(LEFT_SOFT);
        assertSame(title, waitForScreen("TitleScreen", 2000));
        assertEquals(Boolean.FALSE, getStatic("MusicController", "enabled"));
        open(title, 4);
        press(RIGHT_SOFT);
        assertSame(title, waitForScreen("TitleScreen", 2000));
        assertEquals(Boolean.TRUE, getStatic("MusicController", "enabled"));
    }

    @Test
    public void aboutShowsItsTextWithoutKeyTipsAndTheRightSoftKeyGoesBack() throws Exception {
        Object title = startToTitle();
        Object about = open(title, 5);
        // Unlike help, DOWN on the about screen leaves keyTipsMode at 0.
        assertTrue(String.valueOf(get(about, "items")).indexOf("游戏名称") >= 0);
        press(DOWN);
        assertEquals((byte) 0, get(about, "keyTipsMode"));
        press(RIGHT_SOFT);
        assertSame(title, waitForScreen("TitleScreen", 2000));
    }

    @Test
    public void highScoresShowEachModesBestAndTheTotalWithoutWrapping() throws Exception {
        Object title = startToTitle();
        // Three mode bests are written to record 4, and the screen keeps their total in
        // highScores[3]: 100 + 200 + 300 = 600.
        writeRecord(4, new int[] {100, 200, 300});
        Object scores = open(title, 6);
        assertEquals(600, ((int[]) get(scores, "highScores"))[3]);
        // LEFT at mode 0 stays at 0, and four RIGHT presses stop at 3 rather than wrapping, so
        // modes run from 0 to 3; '4' then moves one step left.
        press(LEFT);
        assertEquals((byte) 0, get(scores, "selectedMode"));
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals((byte) 3, get(scores, "selectedMode"));
        press('4');
        assertEquals((byte) 2, get(scores, "selectedMode"));
        press(RIGHT_SOFT);
        assertSame(title, waitForScreen("TitleScreen", 2000));
    }

    @Test
    public void moreGamesStopsTheCanvasAsksForThePortalAndQuits() throws Exception {
        Object title = startToTitle();
        List<String> requests = portalRequests();
        // The canvas is fetched before item 7 is opened, so its running flag can still be read
        // after the MIDlet quits.
        Object canvas = getStatic("game.GameMIDlet", "gameCanvas");
        open(title, 7);
        waitForQuit();
        assertEquals(Boolean.FALSE, get(canvas, "running"));
        Thread.sleep(300);
        assertTrue(requests.toString(), requests.toString().indexOf("http://portal.example/") >= 0);
    }

    @Test
    public void exitAsksFirstAndItsNoReturnsToTheTitleMenu() throws Exception {
        Object title = startToTitle();
        open(title, 8);
        assertEquals("ExitDialog", current());
        // The right soft key answers no, so the game canvas is current again and still shows the
        // same title screen.
        press(RIGHT_SOFT);
        assertSame(getStatic("game.GameMIDlet", "gameCanvas"), display().getCurrent());
        assertSame(title, screen());
    }

    @Test
    public void exitYesShowsThePromptWhoseYesOpensThePortalAndQuits() throws Exception {
        Object title = startToTitle();
        List<String> requests = portalRequests();
        open(title, 8);
        // The left soft key answers yes and shows an ExitPrompt, whose own left soft key then
        // requests the portal and quits.
        press(LEFT_SOFT);
        assertEquals("ExitPrompt", current());
        press(LEFT_SOFT);
        waitForQuit();
        Thread.sleep(300);
        assertTrue(requests.toString(), requests.toString().indexOf("http://gameportal.example/") >= 0);
    }

    @Test
    public void cornerTapsAnswerTheExitDialogAndThePromptsNoQuitsAlone() throws Exception {
        Object title = startToTitle();
        List<String> requests = portalRequests();
        open(title, 8);
        // Taps near the bottom corners act as the two soft keys: the left tap answers yes in the
        // dialog, and the right tap answers no in the prompt, which quits on its own.
        display().pointerReleased(10, 300); // bottom-left: 是
        Thread.sleep(150);
        assertEquals("ExitPrompt", current());
        display().pointerReleased(230, 300); // bottom-right: 否
        waitForQuit();
        Thread.sleep(300);
        // No collected message may mention the portal at all.
        assertEquals(-1, requests.toString().indexOf("portal"));
    }
}
