/*
 * Exercises the game end to end through the emulator: each test starts at the main menu, moves
 * between screens with Emulator.choose and Emulator.command, and on the board sends raw key codes
 * to GameScreen and then reads its public fields. The MIDlet is shared by all tests, so atMainMenu
 * resets the level and restarts the app before each one, and play() does the same for a chosen
 * level before opening a fresh board. Several tests plant tile codes in itemCode to force a known
 * match instead of searching the shuffled board.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in shared/jobs.md, through the MIDlet as the emulator runs it. */
public class JobsTest {
    /**
     * Negative codes for the arrows, the centre select key and the left and right soft keys,
     * passed straight to keyPressed, unlike the Canvas KEY_NUM and KEY_STAR constants used below.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private Pikachu game;

    @Before
    public void atMainMenu() throws Exception {
        // game() relaunches the MIDlet if an earlier test destroyed it, as exitDestroysTheMidlet
        // does.
        game = Emulator.game();
        // Level 1 is set back because the difficulty test leaves Level 3 chosen; startApp then
        // shows the main menu the tests expect.
        game.setLevel("Level 1");
        game.startApp();
    }

    private Pikachu.GameScreen play(String level) throws Exception {
        game.setLevel(level);
        game.startApp();
        // Bat dau is the menu's start item; the cast holds because choosing it shows the game
        // board.
        return (Pikachu.GameScreen) Emulator.choose("Bat dau");
    }

    /** Gives the cell right of the cursor's top-left tile the same code, then picks the two. */
    private void matchFirstTwo(Pikachu.GameScreen screen) {
        // (0,0) is where the cursor starts and (0,1) is one RIGHT step away, so copying the code
        // makes the two picks an adjacent pair of one code.
        screen.itemCode[0][1] = screen.itemCode[0][0];
        screen.keyPressed(SELECT);
        screen.keyPressed(RIGHT);
        screen.keyPressed(SELECT);
    }

    /** How many visible tiles hold each of the sheet's 25 codes. */
    static int[] codeCounts(Pikachu.GameScreen screen) {
        // One slot per code 0 to 24; a code of 25 or more would throw
        // ArrayIndexOutOfBoundsException.
        int[] counts = new int[25];
        // imageNums.y counts rows and imageNums.x columns, matching the [row][col] order of
        // itemCode and visible; cleared cells are skipped.
        for (int row = 0; row < screen.imageNums.y; row++)
            for (int col = 0; col < screen.imageNums.x; col++)
                if (screen.visible[row][col])
                    counts[screen.itemCode[row][col]]++;
        return counts;
    }

    private static int visibleCount(Pikachu.GameScreen screen) {
        int count = 0;
        for (int tiles : codeCounts(screen))
            count += tiles;
        return count;
    }

    private static void assertEachCodeFourTimes(Pikachu.GameScreen screen) {
        int[] counts = codeCounts(screen);
        // A board of x*y cells uses its first x*y/4 codes four times each: on Level 1, 6*8/4 = 12,
        // so codes 0 to 11 appear four times and 12 to 24 never.
        int codes = screen.imageNums.x * screen.imageNums.y / 4;
        for (int code = 0; code < 25; code++)
            assertEquals("code " + code, code < codes ? 4 : 0, counts[code]);
    }

    @Test
    public void startShowsTheMainMenu() throws Exception {
        List menu = (List) Emulator.shown();
        assertEquals("Menu chinh", menu.getTitle());
        String[] items = { "Bat dau", "Muc do kho", "Tro giup", "Thong tin" };
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++)
            assertEquals(items[i], menu.getString(i));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        // Thoat is the main menu's exit command; after it the bridge holds no context, which also
        // makes the next Emulator.game() launch a new MIDlet.
        Emulator.command("Thoat");
        assertNull(MIDletBridge.getMIDletContext(game));
    }

    @Test
    public void difficultySetsTheLevelOrGoesBackUnchanged() throws Exception {
        List levels = (List) Emulator.choose("Muc do kho");
        assertEquals("Muc do kho", levels.getTitle());
        assertEquals(6, levels.size());
        assertEquals("Level 6", levels.getString(5));
        // The list opens on index 0, Level 1, the level atMainMenu set.
        assertEquals(0, levels.getSelectedIndex());
        assertEquals("Menu chinh", ((List) Emulator.choose("Level 3")).getTitle());
        assertEquals("Level 3", game.currentLevel);
        // Reopening the list shows the stored level selected: index 2 is Level 3.
        assertEquals(2, ((List) Emulator.choose("Muc do kho")).getSelectedIndex());
        // Quay lai leaves the list without choosing, so the level stays Level 3.
        assertEquals("Menu chinh", ((List) Emulator.command("Quay lai")).getTitle());
        assertEquals("Level 3", game.currentLevel);
    }

    @Test
    public void helpShowsItsFormAndGoesBack() throws Exception {
        List menu = (List) Emulator.shown();
        Form help = (Form) Emulator.choose("Tro giup");
        assertEquals("Help", help.getTitle());
        // The help form ends with an image item whose picture has loaded.
        assertNotNull(((ImageItem) help.get(help.size() - 1)).getImage());
        // Going back must show the very same List object, not a rebuilt menu.
        assertSame(menu, Emulator.command("Quay lai"));
    }

    @Test
    public void aboutShowsItsFormAndGoesBack() throws Exception {
        List menu = (List) Emulator.shown();
        assertEquals("About", ((Form) Emulator.choose("Thong tin")).getTitle());
        assertSame(menu, Emulator.command("Quay lai"));
    }

    @Test
    public void startingAGameShowsTheShuffledBoardOfTheLevel() throws Exception {
        Pikachu.GameScreen screen = (Pikachu.GameScreen) Emulator.choose("Bat dau");
        assertTrue(screen.playing);
        // A Level 1 board is 6 columns by 8 rows of 16 by 20 pixel tiles.
        assertEquals(6, screen.imageNums.x);
        assertEquals(8, screen.imageNums.y);
        assertEquals(16, screen.itemWidth);
        assertEquals(20, screen.itemHeight);
        assertEachCodeFourTimes(screen);
        assertEquals(1, screen.swapNumber);
        assertEquals(0, screen.score);
        // One paint into an off-screen image of the screen's size comes first; then timeRemaining
        // must lie in (110, 120] for a board just started.
        screen.paint(Image.createImage(screen.WIDTH, screen.HEIGHT).getGraphics());
        assertTrue(screen.timeRemaining > 110 && screen.timeRemaining <= 120);
    }

    @Test
    public void arrowKeysMoveTheCursorByOneTile() throws Exception {
        Pikachu.GameScreen screen = play("Level 1");
        screen.keyPressed(RIGHT);
        screen.keyPressed(DOWN);
        // One step moves the cursor by one tile: 16 pixels across and 20 down on Level 1.
        assertEquals(screen.top.x + 16, screen.x);
        assertEquals(screen.top.y + 20, screen.y);
        screen.keyPressed(LEFT);
        screen.keyPressed(UP);
        // Stepping back returns exactly to top, the first tile's corner.
        assertTrue(screen.top.compare(screen.x, screen.y));
    }

    @Test
    public void aJoinedPairVanishesAndScoresAndOtherPairsStay() throws Exception {
        Pikachu.GameScreen screen = play("Level 1");
        // Codes one apart do not match, so this pick must leave all 6*8 = 48 tiles shown.
        screen.itemCode[0][1] = screen.itemCode[0][0] + 1;
        screen.keyPressed(SELECT);
        screen.keyPressed(RIGHT);
        screen.keyPressed(SELECT);
        assertEquals(48, visibleCount(screen));
        // LEFT puts the cursor back on (0,0), where matchFirstTwo expects to start.
        screen.keyPressed(LEFT);
        matchFirstTwo(screen);
        assertFalse(screen.visible[0][0] || screen.visible[0][1]);
        assertEquals(5, screen.score);
    }

    @Test
    public void levelsFourToSixPackTheTilesAfterAMatch() throws Exception {
        // Levels 4 to 6 use 10 columns by 8 rows; after (0,0) and (0,1) are matched, Level 4 moves
        // tiles up so the holes reach row 7, Level 5 moves them left so the holes end at columns 8
        // and 9 of row 0, and Level 6 does both, leaving the holes at the right end of row 7.
        Pikachu.GameScreen screen = play("Level 4");
        matchFirstTwo(screen);
        assertTrue(screen.visible[0][0] && screen.visible[0][1] && screen.visible[0][9]);
        assertFalse(screen.visible[7][0] || screen.visible[7][1]);
        screen = play("Level 5");
        matchFirstTwo(screen);
        assertTrue(screen.visible[0][0] && screen.visible[0][7] && screen.visible[7][0]);
        assertFalse(screen.visible[0][8] || screen.visible[0][9]);
        screen = play("Level 6");
        matchFirstTwo(screen);
        assertTrue(screen.visible[0][0] && screen.visible[7][0] && screen.visible[7][7]);
        assertFalse(screen.visible[7][8] || screen.visible[7][9]);
    }

    @Test
    public void keyOneReshufflesWhileReshufflesAreLeft() throws Exception {
        Pikachu.GameScreen screen = play("Level 1");
        // Level 1 starts with one reshuffle, and using it costs 20 points, taking the score from 0
        // to -20 while each code still appears four times.
        screen.keyPressed(Canvas.KEY_NUM1);
        assertEquals(0, screen.swapNumber);
        assertEquals(-20, screen.score);
        assertEachCodeFourTimes(screen);
        Pikachu.activateDisplayable(new Form(""));
        Emulator.shown(); // so that no repaint of the board clears the message before it is read
        // With no reshuffles left the key neither shuffles nor charges points; it only clears
        // checkSwap, which the next paint sets again.
        screen.keyPressed(Canvas.KEY_NUM1);
        assertEquals(-20, screen.score);
        assertFalse(screen.checkSwap);
        screen.paint(Image.createImage(screen.WIDTH, screen.HEIGHT).getGraphics());
        assertTrue(screen.checkSwap);
    }

    @Test
    public void keyStarMutesAndUnmutes() throws Exception {
        Pikachu.GameScreen screen = play("Level 1");
        // KEY_STAR toggles the mute flag of the game's sound, and a match made while muted must
        // not undo it.
        screen.keyPressed(Canvas.KEY_STAR);
        assertTrue(screen.sound.mute);
        matchFirstTwo(screen);
        screen.keyPressed(Canvas.KEY_STAR);
        assertFalse(screen.sound.mute);
    }

    @Test
    public void softKeysPauseResumeWithTheDeadlineMovedOrGoToTheMenu() throws Exception {
        Pikachu.GameScreen screen = play("Level 1");
        // The right soft key pauses a running game.
        screen.keyPressed(RIGHT_SOFT);
        assertTrue(screen.isPause && !screen.playing);
        long deadline = screen.gameTime;
        // Lowering wait by 15000 ms must push the deadline gameTime later by 15 seconds plus the
        // real pause, which the assertion bounds below one second.
        screen.wait -= 15000;
        screen.keyPressed(LEFT_SOFT);
        assertTrue(screen.playing);
        assertTrue(screen.gameTime - deadline >= 15000 && screen.gameTime - deadline < 16000);
        // A second left-then-right soft key pair must end at the main menu.
        screen.keyPressed(LEFT_SOFT);
        screen.keyPressed(RIGHT_SOFT);
        assertEquals("Menu chinh", ((List) Emulator.shown()).getTitle());
    }

    @Test
    public void theGameEndsWhenTimeRunsOutAndAnyKeyReturnsToTheMenu() throws Exception {
        Pikachu.GameScreen screen = play("Level 1");
        // With the deadline set to now, the loop polls up to 300 * 10 ms = 3 s for the board to
        // stop playing on its own.
        screen.gameTime = System.currentTimeMillis();
        for (int i = 0; i < 300 && screen.playing; i++)
            Thread.sleep(10);
        assertFalse(screen.playing || screen.isPause);
        assertEquals(0, screen.score);
        // Once the game is over, any key, here select, leads back to the menu.
        screen.keyPressed(SELECT);
        assertEquals("Menu chinh", ((List) Emulator.shown()).getTitle());
    }

    @Test
    public void thePhonePausesTheGameAndReturnsToTheMenu() throws Exception {
        Pikachu.GameScreen screen = play("Level 1");
        // pauseApp pauses the board, and startApp afterwards shows the main menu rather than the
        // board.
        game.pauseApp();
        assertTrue(screen.isPause && !screen.playing);
        game.startApp();
        assertEquals("Menu chinh", ((List) Emulator.shown()).getTitle());
        // A second pauseApp from the menu must leave the old board paused, not restart it.
        game.pauseApp();
        assertTrue("paused again from the menu, it stays paused", screen.isPause && !screen.playing);
    }
}
