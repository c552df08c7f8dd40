/*
 * Plays battle mode end to end through Handset. Each test starts the emulated game from the title
 * menu, sometimes after writing the saved record, then presses keys and reads or writes
 * LevelScreen fields by reflection. Tests that need a known board make their edits between
 * freeze() and resume(), so the in-game menu holds the board still while setBoard writes STUCK,
 * MIXED or ONE_SWAP into grid. Results are awaited by polling with waitUntil or waitFor, since
 * clears, damage and falling tiles play out on the game's own timing. Wins and losses are then
 * checked on LevelResult and in the saved records.
 */
package game;

import static game.Handset.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Battle mode (LevelScreen), played through the handset's keys. */
public class BattleTest {

    /** Level 1 from 重新挑战, with its tip read and the tutorial closed. */
    static Object levelOneInPlay() throws Exception {
        // Restart moves to the second ModeMenu item, so this is level 1 with score 0 whatever
        // record is saved.
        Object game = startMode(0, true);
        press(FIRE); // hides the tip, the hint tiles blink
        press(FIRE); // ends the tutorial; the same key selects the tile at the cursor
        return game;
    }

    /** On a won LevelResult: FIRE shows the message, FIRE again opens that level with the score. */
    static void fireOpensLevel(int level, int score) throws Exception {
        press(FIRE);
        press(FIRE);
        // waitForScreen polls for up to 2000 ms and returns the newly painted screen object, not
        // the old game.
        Object next = waitForScreen("LevelScreen", 2000);
        assertEquals((byte) level, get(next, "levelId"));
        assertEquals(score, get(next, "score"));
    }

    /** On a loss: the player flies off, then the tiles fall in reading order to the result screen. */
    static void tilesFallAfterThePlayerFliesOff(Object game) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Reads through game(), the screen painted now, rather than the captured object;
                // subMode 1 is the phase this helper waits for before looking at the tiles.
                return ((Byte) get(game(), "subMode")).intValue() == 1;
            }
        }, 10000);
        Object first = cell(game, "grid", 0, 0);
        // The top-left tile must already be in state 3 here, before the result screen appears.
        assertEquals((byte) 3, call(first, "getState"));
        // Its y is recorded now; screen y grows downwards, so a larger y after LevelResult proves
        // the tile moved down.
        short y = (Short) call(first, "getPosY");
        waitForScreen("LevelResult", 10000);
        assertTrue("the first tile fell", (Short) call(first, "getPosY") > y);
    }

    @Test
    public void continueStartsAtTheLevelAndScoreOfRecordOne() throws Exception {
        // startMode writes {level 3, score 120} to record 1 (mode 0 + 1); restart false picks
        // continue, which must load exactly these.
        Object game = startMode(0, new int[] {3, 120}, false);
        assertEquals((byte) 3, get(game, "levelId"));
        assertEquals(120, get(game, "score"));
    }

    @Test
    public void newGameLoadsLevelOneThenItsTipAndAKeyMakesTheHintTilesBlink() throws Exception {
        // Same saved record but restart: the record is ignored and the game opens at level 1 with
        // score 0.
        Object game = startMode(0, new int[] {3, 120}, true);
        assertEquals((byte) 1, get(game, "levelId"));
        assertEquals(0, get(game, "score"));
        assertEquals((byte) 0, get(game, "tipState"));
        press(FIRE);
        assertEquals((byte) 1, get(game, "tipState"));
        // The three hint tiles at (3,2), (3,3) and (2,4) must be in mode 1 once the tip is hidden.
        for (int[] rc : new int[][] {{3, 2}, {3, 3}, {2, 4}}) {
            assertEquals((byte) 1, call(cell(game, "grid", rc[0], rc[1]), "getMode"));
        }
    }

    @Test
    public void cursorWrapsAndASwapThatMakesNoLineSwapsBack() throws Exception {
        Object game = levelOneInPlay();
        press(FIRE); // drop the tutorial's selection
        freeze();
        // STUCK has no line and no legal swap, so any swap made below must be undone.
        setBoard(game, "grid", STUCK);
        resume("LevelScreen");
        press(UP);
        press(UP);
        // Digit keys are pressed as raw character codes beside the arrow codes; together these
        // moves must leave the cursor on row 7, the bottom row of the 8x8 board.
        press('2');
        assertEquals((byte) 7, get(game, "cursorRow"));
        press(RIGHT);
        press(RIGHT);
        press('6');
        press(RIGHT);
        // Moving right ends on column 0, so the cursor wraps from column 7 back to the first
        // column.
        assertEquals((byte) 0, get(game, "cursorCol"));
        press(FIRE);
        assertEquals(Boolean.TRUE, get(game, "selecting"));
        // With a tile selected, RIGHT swaps (7,0) with (7,1).
        press(RIGHT);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !((Boolean) get(game(), "selecting")).booleanValue();
            }
        }, 5000);
        // STUCK gives (7,0) kind (7 + 0) % 4 = 3 and (7,1) kind (7 + 2) % 4 = 1, so seeing the
        // original kinds proves the swap was reversed; the unchanged score shows no line formed.
        assertEquals(3, stage(cell(game, "grid", 7, 0)));
        assertEquals(1, stage(cell(game, "grid", 7, 1)));
        assertEquals(0, get(game, "score"));
    }

    @Test
    public void aPlantLineClearsScoresAndHurtsTheEnemy() throws Exception {
        Object game = levelOneInPlay();
        // The enemy's power is recorded first so its drop can be measured.
        int power = intField(game, "powerTarget");
        press(DOWN); // the tutorial's swap: row 3 gets three of kind 1
        // waitFor polls for up to 15 s until score is at least 30, the value one line of three
        // gives.
        waitFor(game, "score", 30);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return intField(game(), "powerTarget") < 45;
            }
        }, 10000);
        // The enemy must lose at least 9, while barTarget, the player's bar, stays at its full
        // 200.
        assertTrue(intField(game, "powerTarget") <= power - 9);
        assertEquals(200, intField(game, "barTarget"));
    }

    @Test
    public void aZombieLineHurtsThePlayer() throws Exception {
        // Record {2, 0} continues at level 2, whose first swap lines up zombies instead of plants.
        Object game = startMode(0, new int[] {2, 0}, false);
        assertEquals((byte) 2, get(game, "levelId"));
        // The same two keys as in levelOneInPlay: hide the tip, end the tutorial.
        press(FIRE);
        press(FIRE);
        press(DOWN); // row 3 gets three of kind 5, a zombie
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return intField(game(), "barTarget") < 200;
            }
        }, 15000);
        // A zombie line lowers the player's bar by at least 9.
        assertTrue(intField(game, "barTarget") <= 200 - 9);
    }

    @Test
    public void eachItemDoesItsActionWhenSelected() throws Exception {
        Object game = levelOneInPlay();
        press(FIRE);
        // item kind, then the field and the least value it must reach
        Object[][] items = {{11, "score", 80}, {12, "score", 80}, {13, "score", 80},
            {14, "targetBar", 400}, {15, "barTarget", 150}, {16, "score", 90}, {17, "score", 180}};
        // Each row of items gives an item kind, the field it must raise and the least value that
        // field must reach.
        for (Object[] item : items) {
            int kind = (Integer) item[0];
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // Waits until the board has settled, so it is not rewritten while the previous
                    // item's effect is still running.
                    return !((Boolean) get(game(), "dirty")).booleanValue();
                }
            }, 10000);
            freeze();
            // MIXED has no line, so any change to score or bars comes from the item alone.
            setBoard(game, "grid", MIXED);
            call(cell(game, "grid", 4, 4), "setStage", Byte.valueOf((byte) kind));
            if (kind == 16) {
                // Kind 16 is also given level 1 before use.
                call(cell(game, "grid", 4, 4), "setLevel", 1);
            }
            set(game, "cursorRow", (byte) 4);
            set(game, "cursorCol", (byte) 4);
            set(game, "score", 0);
            set(game, "targetBar", (short) 100);
            set(game, "barTarget", (short) 100);
            resume("LevelScreen");
            // FIRE on the item at the cursor (4,4) uses it at once; the fields were zeroed or set
            // to 100 just before, so a rise is its effect.
            press(FIRE);
            waitFor(game, (String) item[1], (Integer) item[2]);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return count(game(), "grid", kind) == 0; // the item is used up
                }
            }, 5000);
        }
    }

    @Test
    public void lineAndNoMoveDetectionOnKnownBoards() throws Exception {
        Object game = levelOneInPlay();
        press(FIRE);
        freeze();
        setBoard(game, "grid", STUCK);
        // isMatchFormed and isStuck are called directly while the menu holds the game still.
        assertEquals(Boolean.FALSE, call(game, "isMatchFormed"));
        assertEquals(Boolean.TRUE, call(game, "isStuck"));
        setBoard(game, "grid", ONE_SWAP);
        assertEquals(Boolean.FALSE, call(game, "isStuck"));
        String[] withItem = STUCK.clone();
        // Character.digit in radix 18 reads 'b' as 11, an item kind; a single item on the board is
        // enough for isStuck to report a move left.
        withItem[0] = "b2020202";
        setBoard(game, "grid", withItem);
        assertEquals(Boolean.FALSE, call(game, "isStuck"));

        String[] lines = STUCK.clone(); // three of kind 4 in row 5, four of kind 6 in column 7
        for (int r = 0; r < 4; r++) {
            lines[r] = lines[r].substring(0, 7) + "6";
        }
        // STUCK's row 5 is 1,3,1,3,..., so 4,4,4 followed by 3 makes a line of exactly three.
        lines[5] = "44431313";
        setBoard(game, "grid", lines);
        // kindTiles entries 4 and 6 hold per-kind cleared counts in getStartX.
        Object plants = java.lang.reflect.Array.get(get(game, "kindTiles"), 4);
        Object zombies = java.lang.reflect.Array.get(get(game, "kindTiles"), 6);
        short plantCount = (Short) call(plants, "getStartX");
        short zombieCount = (Short) call(zombies, "getStartX");
        int score = intField(game, "score");
        assertEquals(Boolean.TRUE, call(game, "isMatchFormed"));
        // One isMatchFormed call both finds the lines and scores them: 30 for the three and 50 for
        // the four, and each kind's counter rises by its tiles cleared.
        assertEquals(score + 30 + 50, intField(game, "score"));
        assertEquals(plantCount + 3, ((Short) call(plants, "getStartX")).intValue());
        assertEquals(zombieCount + 4, ((Short) call(zombies, "getStartX")).intValue());
    }

    @Test
    public void winningSavesTheRecordsAndFireOpensTheNextLevelWithTheScore() throws Exception {
        Object game = levelOneInPlay();
        set(game, "powerTarget", (short) 9);
        press(DOWN);
        Object result = waitForScreen("LevelResult", 20000);
        int score = intField(game, "score");
        assertTrue(score > 0);
        // Record 1 becomes {next level, score}, and the first int of record 4 holds the same
        // score.
        assertArrayEquals(new int[] {2, score}, readRecord(1));
        assertEquals(score, readRecord(4)[0]);
        fireOpensLevel(2, score);
    }

    @Test
    public void continueAtLevelTenReadsItsHeaderThatIsAlsoLevelOnesBoardAndDealsItsOwnBoard() throws Exception {
        Object game = startMode(0, new int[] {10, 1000}, false);
        assertEquals((byte) 10, get(game, "levelId"));
        assertEquals(1000, get(game, "score"));
        // powerTarget comes from level 10's header.
        assertEquals((short) 769, get(game, "powerTarget"));
        // The resource is read as 64 bytes, one kind per cell in row-major order: byte i is row i
        // / 8, column i % 8.
        DataInputStream layout = new DataInputStream(BattleTest.class.getResourceAsStream("/100"));
        for (int i = 0; i < 64; i++) {
            assertEquals(layout.readByte(), stage(cell(game, "grid", i / 8, i % 8)));
        }
    }

    @Test
    public void winningLevelFiftyCompletesTheCampaignAndFireOpensLevelOneWithTheScore() throws Exception {
        Object game = startMode(0, new int[] {50, 5000}, false);
        freeze();
        setBoard(game, "grid", ONE_SWAP);
        set(game, "cursorRow", (byte) 2);
        set(game, "cursorCol", (byte) 4);
        set(game, "powerTarget", (short) 9);
        resume("LevelScreen");
        press(FIRE);
        press(DOWN); // row 3 gets three of kind 4, a plant
        Object result = waitForScreen("LevelResult", 20000);
        // The first message line is compared as exact text.
        assertEquals("战斗模式取得通关成就！！", ((Vector<?>) get(result, "messageLines")).elementAt(0));
        int score = intField(game, "score");
        // After level 50 the saved level is 1, not 51, and the score is carried over.
        assertArrayEquals(new int[] {1, score}, readRecord(1));
        fireOpensLevel(1, score);
    }

    @Test
    public void losingLetsTheTilesFallThenContinueReplaysTheLevelAfreshAndTheRightSoftKeyQuits() throws Exception {
        Object game = levelOneInPlay();
        press(FIRE);
        set(game, "powerTarget", (short) 20);
        set(game, "targetBar", (short) 0);
        tilesFallAfterThePlayerFliesOff(game);
        press(FIRE);
        press(FIRE);
        // The third FIRE picks continue, which replays the same LevelScreen object.
        press(FIRE);
        assertSame(game, waitForScreen("LevelScreen", 2000));
        assertEquals((byte) -1, get(game, "mode"));
        // Continue refills both bars: the player's barTarget to 200 and the enemy's powerTarget to
        // maxPower.
        assertEquals(200, intField(game, "barTarget"));
        assertEquals(get(game, "maxPower"), get(game, "powerTarget"));
        // targetBar must be back near maxValue; the 100 margin allows for it already falling while
        // play runs.
        assertTrue(intField(game, "targetBar") > intField(game, "maxValue") - 100);
        set(game, "targetBar", (short) 0);
        tilesFallAfterThePlayerFliesOff(game);
        press(FIRE);
        press(FIRE);
        // On the second loss RIGHT_SOFT picks quit instead, leading to the title screen.
        press(RIGHT_SOFT);
        waitForScreen("TitleScreen", 2000);
    }

    @Test
    public void theInGameMenuReturnsToTheGameAndQuitsAfterConfirming() throws Exception {
        Object game = levelOneInPlay();
        press(FIRE);
        freeze();
        resume("LevelScreen");
        // hiding the canvas during play opens the menu too
        Object canvas = display().getCurrent();
        // Showing a Form hides the canvas; the sleep gives the game time to react before the
        // canvas comes back.
        display().setCurrent(new Form(""));
        Thread.sleep(300);
        display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
        waitForScreen("MainMenu", 3000);
        // UP from the menu's first item wraps to the quit item.
        press(UP);
        press(FIRE);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return display().getCurrent().getClass().getSimpleName().equals("ConfirmDialog");
            }
        }, 2000);
        // RIGHT_SOFT answers 否, so the dialog closes back to the canvas with the menu still
        // showing.
        press(RIGHT_SOFT);
        assertSame(canvas, display().getCurrent());
        assertEquals("MainMenu", screen().getClass().getSimpleName());
        press(FIRE);
        Thread.sleep(300);
        // This time LEFT_SOFT answers 是 and the game quits to a new title screen, no longer the
        // battle screen.
        press(LEFT_SOFT);
        waitForScreen("TitleScreen", 2000);
        assertFalse(game == screen());
    }
}
