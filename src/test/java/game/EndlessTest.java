/*
 * Plays endless mode (MatchGame) through Handset, with blocks as the 8x8 board and typeCounters
 * holding per-kind counts in getStartX. Tests cover starting without a save, line scoring with
 * items and blockers, the row item, the game ending when no move is left, and saving and
 * rebuilding a game through record 3 of the match1 store. As in battle mode, boards are edited
 * only while the in-game menu holds the game still, and every effect is awaited by polling.
 */
package game;

import static game.Handset.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Endless mode (MatchGame), played through the handset's keys. */
public class EndlessTest {

    static short counter(Object game, int kind) throws Exception {
        // typeCounters[kind].getStartX() is the count kept for that kind.
        return (Short) call(Array.get(get(game, "typeCounters"), kind), "getStartX");
    }

    /** A new endless game with its opening message closed. */
    static Object inPlay() throws Exception {
        Object game = startMode(2, true);
        // FIRE closes the opening message; play starts only once showingMessage is false.
        press(FIRE);
        assertEquals(Boolean.FALSE, get(game, "showingMessage"));
        return game;
    }

    /** Makes the tutorial-like swap (2,4) down, which lines up three of kind 4 in row 3. */
    static void lineOfFour(Object game) throws Exception {
        freeze();
        // Leaves the menu open: callers must call resume("MatchGame") before pressing keys for
        // play.
        setBoard(game, "blocks", ONE_SWAP);
        set(game, "cursorRow", (byte) 2);
        set(game, "cursorCol", (byte) 4);
    }

    @Test
    public void continueWithoutASavedGameDealsANewBoard() throws Exception {
        startToTitle();
        // Continue is picked without writing a record first; the game must still deal a board and
        // start at score 0.
        Object game = openMode(2, false);
        assertEquals(0, get(game, "score"));
        assertEquals(Boolean.TRUE, get(game, "showingMessage"));
        assertTrue(get(game, "blocks") != null);
    }

    @Test
    public void linesCountColoursAndBringItemsEvery30TilesAndBlockersFrom4000Points() throws Exception {
        final Object game = inPlay();
        lineOfFour(game);
        short fours = counter(game, 4);
        set(game, "score", 3990);
        set(game, "moveCount", 30);
        resume("MatchGame");
        press(FIRE);
        // FIRE selects (2,4), DOWN swaps it with (3,4) and forms the line.
        press(DOWN);
        waitFor(game, "score", 4020);
        assertEquals(fours + 3, counter(game, 4));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Items of kinds 11, 12, 13 or 16 and at least one blocker of kind 10 must both
                // appear on the board.
                int items = count(game, "blocks", 11) + count(game, "blocks", 12)
                        + count(game, "blocks", 13) + count(game, "blocks", 16);
                return items > 0 && count(game, "blocks", 10) > 0;
            }
        }, 10000);
    }

    @Test
    public void theRowItemCountsTheClearedColoursWhereTheyAreShownAndSaved() throws Exception {
        final Object game = inPlay();
        freeze();
        setBoard(game, "blocks", STUCK);
        // Kind 12 placed at (4,4) is the row item used here.
        call(cell(game, "blocks", 4, 4), "setStage", Byte.valueOf((byte) 12));
        set(game, "cursorRow", (byte) 4);
        set(game, "cursorCol", (byte) 4);
        int before = 0;
        // The counters of all seven kinds are summed, since the row holds more than one kind.
        for (int k = 0; k < 7; k++) {
            before += counter(game, k);
        }
        resume("MatchGame");
        press(FIRE);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // pendingMove back at -1 with a positive score means the item's clear has
                // finished.
                return ((Byte) get(game, "pendingMove")).intValue() == -1 && intField(game, "score") > 0;
            }
        }, 10000);
        int after = 0;
        for (int k = 0; k < 7; k++) {
            after += counter(game, k);
        }
        // The counters together rise by 8, as many as one row of the board holds.
        assertEquals(before + 8, after);
    }

    @Test
    public void noMoveLeftEndsTheGameAndContinueDealsANewBoardKeepingTheScore() throws Exception {
        Object game = inPlay();
        freeze();
        // STUCK leaves no legal swap.
        setBoard(game, "blocks", STUCK);
        set(game, "score", 500);
        set(game, "boardChanged", true); // as after a move: the board is checked once it settles
        resume("MatchGame");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // launchStage 1 is the phase this test waits on before the tiles are checked.
                return ((Byte) get(game(), "launchStage")).intValue() == 1;
            }
        }, 10000);
        assertEquals((byte) 3, call(cell(game, "blocks", 0, 0), "getState"));
        Object result = waitForScreen("LevelResult", 10000);
        // The third int of record 4 keeps the endless score.
        assertEquals(500, readRecord(4)[2]);
        press(FIRE);
        // The second FIRE below reaches the failure message checked here; a third FIRE picks
        // continue.
        assertTrue(String.valueOf(get(result, "messageLines")).indexOf("无限模式失败") >= 0);
        press(FIRE);
        press(FIRE);
        // Continue reuses the same MatchGame, with a fresh board but the same score.
        assertSame(game, waitForScreen("MatchGame", 2000));
        assertEquals(Boolean.FALSE, get(game, "launched"));
        assertEquals(500, get(game, "score"));
    }

    @Test
    public void quittingSavesTheGameAndContinueRebuildsIt() throws Exception {
        final Object game = inPlay();
        lineOfFour(game);
        resume("MatchGame");
        press(FIRE);
        press(DOWN);
        waitFor(game, "score", 30);
        // Waits until the board has settled so the snapshot below matches what is saved.
        waitFlag(game, "boardChanged", false);
        freeze();
        int score = intField(game, "score");
        byte[] kinds = new byte[64];
        short[] counters = new short[7];
        for (int i = 0; i < 64; i++) {
            kinds[i] = (byte) stage(cell(game, "blocks", i / 8, i % 8));
        }
        for (int k = 0; k < 7; k++) {
            counters[k] = counter(game, k);
        }
        // UP from the menu's first item wraps to item 4.
        press(UP); // item 4: quit
        press(FIRE);
        // The pause lets the confirm dialog open before its key is pressed.
        Thread.sleep(300);
        press(LEFT_SOFT); // 是
        waitForScreen("TitleScreen", 2000);

        // Record 3 is laid out as one int score, seven short counters, then 64 kind bytes in
        // row-major order, and is read in that order.
        RecordStore rs = RecordStore.openRecordStore("match1", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(3)));
        rs.closeRecordStore();
        assertEquals(score, in.readInt());
        for (int k = 0; k < 7; k++) {
            assertEquals(counters[k], in.readShort());
        }
        for (int i = 0; i < 64; i++) {
            assertEquals(kinds[i], in.readByte());
        }

        // Two DOWNs and FIRE on the title menu open the endless ModeMenu, as in openMode.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForScreen("ModeMenu", 2000);
        press(FIRE); // 继续游戏
        final Object resumed = waitForScreen("MatchGame", 3000);
        // Continue builds a new MatchGame from the saved record, whose score, counters and every
        // cell must match the snapshot.
        assertNotSame(game, resumed);
        waitFlag(resumed, "showingLoadScreen", false);
        assertEquals(score, get(resumed, "score"));
        for (int k = 0; k < 7; k++) {
            assertEquals(counters[k], counter(resumed, k));
        }
        for (int i = 0; i < 64; i++) {
            assertEquals(kinds[i], stage(cell(resumed, "blocks", i / 8, i % 8)));
        }
    }
}
