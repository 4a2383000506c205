/*
 * Checks the board rules directly on GameScreen objects built outside the menus: each test gets a
 * fresh Level 1 board with its tile sheet loaded but no game running. Cells are cleared by hand to
 * shape paths, then checkPath, checkRule, the packing methods, checkEndGame, keyPressed and swap
 * are called, and visible, itemCode, score and the cursor are read back. The emulator's running
 * MIDlet is the owner every board is built with.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, on a Level 1 board (6 columns, 8 rows) that is not running. */
public class RulesTest {
    /**
     * A new board is built before each test, so cleared cells and planted codes never carry over.
     */
    private Pikachu.GameScreen screen;

    @Before
    public void board() throws Exception {
        screen = board("Level 1");
    }

    private static Pikachu.GameScreen board(String level) throws Exception {
        Pikachu.GameScreen screen = new Pikachu.GameScreen(Emulator.game(), level);
        // The tile sheet is loaded from the classpath and handed to the board before any rule is
        // checked.
        screen.setImage(Image.createImage("/25pic16x20.png"));
        return screen;
    }

    /**
     * Takes row and column pairs: clear(2, 2, 2, 3) hides (2,2) and (2,3); an odd count throws
     * ArrayIndexOutOfBoundsException on the last pair.
     */
    private void clear(int... cells) {
        for (int i = 0; i < cells.length; i += 2)
            screen.visible[cells[i]][cells[i + 1]] = false;
    }

    /** As checkRule asks it: both ends are already cleared. */
    private boolean joins(int a, int b, int c, int d) {
        clear(a, b, c, d);
        return screen.checkPath(a, b, c, d);
    }

    @Test
    public void pathsWithAtMostTwoTurnsJoin() {
        // Clearing the two cells between (2,1) and (2,4) opens a straight line along row 2.
        clear(2, 2, 2, 3);
        assertTrue("straight", joins(2, 1, 2, 4));
        // With (1,2) and (1,3) cleared, (1,1) runs right to (1,3), then down through the cleared
        // (2,3) to (3,3): one turn.
        clear(1, 2, 1, 3);
        assertTrue("one turn", joins(1, 1, 3, 3));
        // Refilling (2,2) and (2,3) blocks the straight line, so (2,1) and (2,4) join only by
        // going up to row 1, across to (1,4) and back down: two turns.
        screen.visible[2][2] = screen.visible[2][3] = true;
        clear(1, 1, 1, 4);
        assertTrue("two turns", joins(2, 1, 2, 4));
    }

    @Test
    public void blockedPathsAndPathsOfThreeTurnsDoNotJoin() {
        // On an untouched board every cell between the ends holds a tile.
        assertFalse("straight, blocked", joins(2, 1, 2, 4));
        // From (4,1) to (5,3) the corners (4,3) and (5,1) both hold tiles.
        assertFalse("one turn, both corners blocked", joins(4, 1, 5, 3));
        // The open route (2,1), (2,2), (3,2), (3,3), (4,3) turns three times, and no shorter route
        // is open.
        clear(2, 2, 3, 2, 3, 3);
        assertFalse("three turns", joins(2, 1, 4, 3));
    }

    @Test
    public void pathsRoundTheBoardsEdgeJoin() {
        // Pairs in row 0 join along the outside of the board even with tiles between them; row 7
        // likewise below the board.
        assertTrue("top", joins(0, 1, 0, 4));
        assertTrue("bottom", joins(7, 1, 7, 4));
        // (2,1) and (5,1) reach the outside through the cleared (2,0) and (5,0), then run along
        // the left edge.
        clear(2, 0, 5, 0);
        assertTrue("left", joins(2, 1, 5, 1));
        // Likewise (1,4) and (4,4) pass through the cleared (1,5) and (4,5), beyond the last
        // column 5.
        clear(1, 5, 4, 5);
        assertTrue("right", joins(1, 4, 4, 4));
    }

    @Test
    public void checkRuleMatchesOnlyTwoVisibleJoinedTilesOfOneCode() {
        Pikachu.GameScreen.Coordinate[][] at = screen.itemCoor;
        // Two pairs share code 7: (0,0) and (0,1) are neighbours, while (2,1) and (2,4) have tiles
        // between them; (1,0) gets 8 for a mismatched pick.
        screen.itemCode[0][0] = screen.itemCode[0][1] = screen.itemCode[2][1] = screen.itemCode[2][4] = 7;
        screen.itemCode[1][0] = 8;
        assertFalse("the same tile twice", screen.checkRule(at[0][0], at[0][0]));
        assertFalse("two codes", screen.checkRule(at[0][0], at[1][0]));
        assertFalse("blocked", screen.checkRule(at[2][1], at[2][4]));
        assertTrue("a blocked pair stays", screen.visible[2][1] && screen.visible[2][4]);
        // Refused picks change neither visibility nor score; a match adds 5.
        assertEquals(0, screen.score);
        assertTrue(screen.checkRule(at[0][0], at[0][1]));
        assertFalse(screen.visible[0][0] || screen.visible[0][1]);
        assertEquals(5, screen.score);
        // Only (0,1) is shown again, so (0,0) is a cleared end, the rule refuses, and (0,1) stays
        // shown.
        screen.visible[0][1] = true;
        assertFalse("a cleared tile", screen.checkRule(at[0][1], at[0][0]));
        assertTrue(screen.visible[0][1]);
    }

    @Test
    public void packingMovesTheTilesLeftUpOrLeftInTheirOrder() throws Exception {
        // Level 4 has 10 columns by 8 rows; column 0's codes equal their row numbers so the order
        // can be read after packing.
        screen = board("Level 4");
        for (int row = 0; row < 8; row++)
            screen.itemCode[row][0] = row;
        clear(1, 0, 3, 0, 6, 0);
        // VsortImg moves column 0's remaining tiles up in order: rows 0, 2, 4, 5, 7 become rows 0
        // to 4, rows 5 to 7 are emptied, and column 1 is untouched.
        screen.VsortImg();
        for (int row = 0; row < 8; row++) {
            assertEquals(row < 5, screen.visible[row][0]);
            if (row < 5)
                assertEquals(new int[] { 0, 2, 4, 5, 7 }[row], screen.itemCode[row][0]);
        }
        assertTrue(screen.visible[7][1]);
        for (int col = 0; col < 10; col++)
            screen.itemCode[0][col] = col;
        clear(0, 0, 0, 4, 0, 5);
        // HsortImg packs row 0 left: with columns 0, 4 and 5 cleared, codes 1, 2, 3, 6, 7, 8, 9
        // fill columns 0 to 6 and columns 7 to 9 end empty.
        screen.HsortImg();
        for (int col = 0; col < 10; col++) {
            assertEquals(col < 7, screen.visible[0][col]);
            if (col < 7)
                assertEquals(new int[] { 1, 2, 3, 6, 7, 8, 9 }[col], screen.itemCode[0][col]);
        }
    }

    @Test
    public void theGameEndsOnTimeOutOrAClearedBoardWithTheTimeBonus() {
        // A deadline 57.5 s ahead with tiles left is not an end.
        screen.gameTime = System.currentTimeMillis() + 57500;
        assertFalse(screen.checkEndGame());
        // A deadline 15.5 s past ends the game, and stop() then leaves the score at -5.
        screen.gameTime = System.currentTimeMillis() - 15500;
        assertTrue("time out", screen.checkEndGame());
        screen.stop();
        assertEquals(-5, screen.score);
        for (boolean[] row : screen.visible)
            Arrays.fill(row, false);
        // With every cell cleared and 57.5 s left the game also ends, and stop() adds 25 on top of
        // the earlier -5.
        screen.gameTime = System.currentTimeMillis() + 57500;
        assertTrue("cleared board", screen.checkEndGame());
        screen.stop();
        assertEquals(-5 + 25, screen.score);
        assertFalse(screen.playing || screen.isPause);
    }

    @Test
    public void theCursorStaysOnTheBoard() {
        // Marked as playing so the arrow keys are handled on this board that was never started.
        screen.playing = true;
        // -3 is LEFT and -1 is UP, as in JobsTest; from the top-left tile neither may move the
        // cursor.
        screen.keyPressed(-3);
        screen.keyPressed(-1);
        assertTrue(screen.top.compare(screen.x, screen.y));
        // Ten RIGHT and DOWN presses overshoot the 6 by 8 board, yet the cursor stops on column 5
        // and row 7, 5*16 and 7*20 pixels from top.
        for (int i = 0; i < 10; i++) {
            screen.keyPressed(-4);
            screen.keyPressed(-2);
        }
        assertEquals(screen.top.x + 5 * 16, screen.x);
        assertEquals(screen.top.y + 7 * 20, screen.y);
    }

    /**
     * Fails the test if swap or the key handling runs longer than five seconds.
     */
    @Test(timeout = 5000)
    public void aReshuffleKeepsEachCodeAndTheClearedCells() {
        clear(3, 3, 3, 4);
        int[] counts = JobsTest.codeCounts(screen);
        // The reshuffle must keep every code's count and leave the cleared cells cleared.
        screen.swap();
        assertArrayEquals(counts, JobsTest.codeCounts(screen));
        assertFalse(screen.visible[3][3] || screen.visible[3][4]);
        for (boolean[] row : screen.visible)
            Arrays.fill(row, false);
        screen.playing = true;
        screen.keyPressed(Canvas.KEY_NUM1); // the last pair cleared, before the end of the game is seen
        // The press still uses up the one reshuffle although no tiles are left to move.
        assertEquals(0, screen.swapNumber);
    }
}
