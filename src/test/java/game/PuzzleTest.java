/*
 * Plays puzzle mode (PuzzleScreen) through Handset, with tiles as the 8x8 board and goalCounters
 * holding how many tiles of each kind remain, read with getTileY. Tests cover continuing from
 * record 2, the five opening tips with the clock held, a failed swap and a goal counting down,
 * each item's effect, winning by meeting every goal, losing on time and retrying, and the in-game
 * menu. Boards are changed only while the menu holds the game still, and outcomes are polled for.
 */
package game;

import static game.Handset.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Puzzle mode (PuzzleScreen), played through the handset's keys. */
public class PuzzleTest {

    /** The kinds of puzzle levels 0 to 7, no line. */
    static final String[] SIX_KINDS = pattern(6, 4);

    static Object goal(Object game, int kind) throws Exception {
        // goalCounters[kind] is the goal for that kind; its getTileY is the count still to clear.
        return Array.get(get(game, "goalCounters"), kind);
    }

    static int goalCount(Object game, int kind) throws Exception {
        return ((Byte) call(goal(game, kind), "getTileY")).intValue();
    }

    /** Level 0 from 重新挑战, with its five tips read. */
    static Object levelZeroInPlay() throws Exception {
        Object game = startMode(1, true);
        // Five FIREs step through the five tips, after which the clock starts.
        for (int i = 0; i < 5; i++) {
            press(FIRE);
        }
        return game;
    }

    @Test
    public void continueStartsAtTheLevelAndScoreOfRecordTwo() throws Exception {
        // Record 2 (mode 1 + 1) holds {level, score} for puzzle continue.
        Object game = startMode(1, new int[] {3, 200}, false);
        assertEquals((byte) 3, get(game, "level"));
        assertEquals(200, get(game, "score"));
    }

    @Test
    public void newGameStepsThroughTheFiveTipsWithTheClockHeld() throws Exception {
        Object game = startMode(1, new int[] {3, 200}, true);
        assertEquals((byte) 0, get(game, "level"));
        assertEquals(0, get(game, "score"));
        for (int step = 1; step <= 4; step++) {
            press(FIRE);
            assertEquals((byte) step, get(game, "tutorialStep"));
            // On every tip step timeLeft still equals maxTime, so the clock is held until the last
            // tip.
            assertEquals(get(game, "maxTime"), get(game, "timeLeft"));
        }
        press(FIRE);
        assertEquals(Boolean.FALSE, get(game, "tutorialPending"));
        // Half a second after the tips end, timeLeft must have fallen below maxTime.
        Thread.sleep(500);
        assertTrue("the clock runs", intField(game, "timeLeft") < intField(game, "maxTime"));
    }

    @Test
    public void aFailedSwapSwapsBackAndALineCountsDownItsGoal() throws Exception {
        Object game = levelZeroInPlay();
        freeze();
        setBoard(game, "tiles", STUCK);
        resume("PuzzleScreen");
        press(FIRE);
        press(RIGHT); // (0,0) with (0,1): no line
        waitFlag(game, "selecting", false);
        // STUCK gives (0,0) kind 0, so 0 here shows the swap was reversed; a score of 0 shows no
        // line formed.
        assertEquals(0, stage(cell(game, "tiles", 0, 0)));
        assertEquals(0, get(game, "score"));

        freeze();
        setBoard(game, "tiles", ONE_SWAP);
        set(game, "cursorRow", (byte) 2);
        set(game, "cursorCol", (byte) 4);
        // The goal for kind 5 is recorded to prove a kind-4 line leaves it alone.
        int other = goalCount(game, 5);
        resume("PuzzleScreen");
        press(FIRE);
        press(DOWN);
        waitFor(game, "score", 30);
        assertEquals(0, goalCount(game, 4)); // 3 + level 0, less the three cleared
        assertEquals(other, goalCount(game, 5));
    }

    @Test
    public void eachItemDoesItsActionWhenSelected() throws Exception {
        final Object game = levelZeroInPlay();
        for (int kind = 0; kind < 6; kind++) {
            // Each goal raised to 99 keeps the level from being won while items are tested.
            call(goal(game, kind), "setTileY", (byte) 99); // no goal is met on the way
        }
        // Each row gives an item kind, the field it must raise and the least value that field must
        // reach; kind 14 adds time.
        Object[][] items = {{11, "score", 80}, {12, "score", 80}, {13, "score", 80},
            {14, "timeLeft", 400}, {16, "score", 90}, {17, "score", 90}};
        for (Object[] item : items) {
            final int kind = (Integer) item[0];
            // Waits for the board to settle before it is overwritten for the next item.
            waitFlag(game, "boardChanged", false);
            freeze();
            // SIX_KINDS holds six kinds with no line, so only the item changes the score or time.
            setBoard(game, "tiles", SIX_KINDS);
            call(cell(game, "tiles", 4, 4), "setStage", Byte.valueOf((byte) kind));
            set(game, "cursorRow", (byte) 4);
            set(game, "cursorCol", (byte) 4);
            set(game, "score", 0);
            set(game, "timeLeft", (short) 100);
            resume("PuzzleScreen");
            press(FIRE);
            waitFor(game, (String) item[1], (Integer) item[2]);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return count(game, "tiles", kind) == 0; // the item is used up
                }
            }, 5000);
        }
    }

    @Test
    public void clearingEveryGoalSavesTheRecordsAndFireOpensTheNextLevel() throws Exception {
        Object game = levelZeroInPlay();
        set(game, "score", 50);
        for (int kind = 0; kind < 6; kind++) {
            // With every goal at zero the level is won without a move.
            call(goal(game, kind), "setTileY", (byte) 0);
        }
        waitForScreen("LevelResult", 15000);
        // Record 2 becomes {next level, score}, and the second int of record 4 holds that score.
        assertArrayEquals(new int[] {1, 50}, readRecord(2));
        assertEquals(50, readRecord(4)[1]);
        press(FIRE);
        press(FIRE);
        Object next = waitForScreen("PuzzleScreen", 2000);
        assertEquals((byte) 1, get(next, "level"));
        assertEquals(50, get(next, "score"));
    }

    @Test
    public void timeOutLosesAndContinueReplaysWithTheScoreKeptAndTheGoalsAfresh() throws Exception {
        Object game = levelZeroInPlay();
        set(game, "score", 40);
        // Goal 2 left at 1 keeps the level unwon, so a zero timeLeft ends it as a loss.
        call(goal(game, 2), "setTileY", (byte) 1);
        set(game, "timeLeft", (short) 0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Byte) get(game(), "endPhase")).intValue() == 1;
            }
        }, 10000);
        // Once endPhase is 1 the top-left tile is in state 3.
        assertEquals((byte) 3, call(cell(game, "tiles", 0, 0), "getState"));
        waitForScreen("LevelResult", 10000);
        press(FIRE);
        press(FIRE);
        // The third FIRE picks continue, which replays the same PuzzleScreen.
        press(FIRE);
        assertSame(game, waitForScreen("PuzzleScreen", 2000));
        assertEquals(40, get(game, "score"));
        assertEquals(3, goalCount(game, 2)); // 3 + level 0
        assertEquals(Boolean.FALSE, get(game, "gameOver"));
        // The clock is refilled close to maxTime; the 100 margin allows for it already running.
        assertTrue(intField(game, "timeLeft") > intField(game, "maxTime") - 100);
        set(game, "timeLeft", (short) 0);
        waitForScreen("LevelResult", 15000);
        press(FIRE);
        press(FIRE);
        // On the second loss RIGHT_SOFT picks quit and the title screen follows.
        press(RIGHT_SOFT);
        waitForScreen("TitleScreen", 2000);
    }

    @Test
    public void theInGameMenuReturnsToTheRunningLevel() throws Exception {
        Object game = levelZeroInPlay();
        freeze();
        press(UP);
        press(UP); // item 3: back to the game
        press(FIRE);
        // The menu returns to the same PuzzleScreen object, not a newly built one.
        assertSame(game, waitForScreen("PuzzleScreen", 2000));
    }
}
