/*
 * Runs a timed tile-matching puzzle as a MIDlet. A list menu picks one of six levels, and a
 * full-screen canvas shows a grid of tiles cut from one sprite sheet; two tiles with the same code
 * vanish when a route through cleared cells joins them. startApp shows the menu, and choosing
 * start builds a fresh GameScreen, fills and shuffles its grid, and calls pause, which begins
 * play. Key presses then move the cursor, test pairs through checkRule, checkPath and isDirect,
 * and reshuffle, while a background thread repaints once a second until checkEndGame ends the
 * round. The static singleton and the currentLevel string carry state between the menu and the
 * screens.
 */
import GameSound.GameSound_2;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

/**
 * Pikachu MIDlet
 */
public class Pikachu extends MIDlet implements CommandListener {
    /**
     * Set in the constructor so the static helpers getGame and activateDisplayable can reach the
     * running MIDlet without a reference being passed around.
     */
    private static Pikachu                   thisGame;
    public GameScreen                        mainScreen;
    /**
     * Replaced by a new instance on every menuShow call.
     */
    private GameMenu                         mainMenu = new GameMenu(this);
    /**
     * Sprite sheet loaded once in the constructor and handed to every GameScreen; it stays null if
     * loading fails.
     */
    private Image                            image;
    /**
     * Level name chosen in the difficulty menu. It is read only when a GameScreen is built, so a
     * change applies from the next startGame.
     */
    String                                   currentLevel;
    Command                                  back;

    /**
     * Public constructor
     */
    public Pikachu() {
        // Must run before anything calls getGame, including the menu and screen code reached from
        // startApp.
        thisGame = this;
        currentLevel = "Level 1";
        try {
            image = Image.createImage("/25pic16x20.png");
        } catch (IOException e) {
            System.out.print("Can't load Image");
        }
        // A screen exists from construction on, so pauseApp, which reads mainScreen.playing, has
        // an object to check even before a game has been started.
        mainScreen = new GameScreen(this, currentLevel);
        mainScreen.setImage(image);

    }

    /**
     * Starts a Mobile Game.
     */
    public void startApp() {
        // Each start or resume of the MIDlet shows the main menu rather than returning to a game
        // screen.
        menuShow();
    }

    /**
     * Pauses a Mobile Game.
     */
    public void pauseApp() {
        // GameScreen.pause() toggles, so it is called only for a screen that is playing.
        if (mainScreen.playing)
            mainScreen.pause();
    }

    /**
     * Destroys the application.
     */
    public void destroyApp(boolean unconditional) {}

    public void commandAction(Command com, Displayable dis) {

    }

    public void exit() {
        // destroyApp has an empty body, so exit amounts to notifyDestroyed telling the platform
        // the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }

    public static Pikachu getGame() {
        return thisGame;
    }

    public static void activateDisplayable(Displayable d) {
        try {
            // The Display is fetched through the singleton, so this works only once the
            // constructor has set thisGame. Any exception is printed and swallowed, leaving the
            // current screen showing.
            Display myDisplay = Display.getDisplay(Pikachu.getGame());
            myDisplay.setCurrent(d);
        } catch (Exception e) {
            System.out.println("App exception: " + e.getMessage());
        }

    }

    public void menuShow() {
        // A new menu opens on the main list, so returning from a game or a paused screen never
        // reopens the difficulty list.
        mainMenu = new GameMenu(this);
        Pikachu.activateDisplayable(mainMenu);
    }

    public void setLevel(String s) {
        // Leaves the current mainScreen untouched; the level only shows in the next screen built
        // by startGame.
        currentLevel = s;
    }

    public void startGame() {
        // Each game gets a fresh screen, so score, timer, visibility and reshuffle count all start
        // from the level defaults in the GameScreen constructor.
        mainScreen = new GameScreen(this, currentLevel);
        mainScreen.setImage(image);
        // The new screen is not playing, so pause falls through to start, which zeroes the score,
        // reshuffles and launches the repaint thread.
        mainScreen.pause();
        Pikachu.activateDisplayable(mainScreen);
    }

    /**
     * Holds one round in parallel 12 by 12 arrays that give each cell's image, match code,
     * visibility and fixed pixel position; only the first imageNums.y rows and imageNums.x columns
     * are used. The cursor x and y and the stored picks are pixel positions, which checkRule maps
     * back to grid indices.
     */
    public static class GameScreen extends FullCanvas implements Runnable {
        private final Pikachu                    game;
        int                                      HEIGHT;
        int                                      WIDTH;
        int                                      boardWidth, boardHeight;
        /**
         * Board size in cells, with x the column count and y the row count, for example 6 by 8 on
         * Level 1.
         */
        Coordinate                               imageNums;
        GameSound_2                              sound = new GameSound_2();
        Image[][]                                image;
        /**
         * A cell whose flag is false counts as cleared: it is not drawn, and routes may pass
         * through it.
         */
        boolean[][]                              visible;
        /**
         * Pixel position of the cell's top-left corner. It never moves, while switchImg moves
         * image, code and visibility between cells.
         */
        Coordinate[][]                           itemCoor;
        /**
         * Tiles match when their codes are equal; setImage deals the codes as tile indices into
         * the cut sprite sheet.
         */
        int[][]                                  itemCode;
        String                                   level;
        /**
         * score is the running total; scoreLV is the per-level unit used for match points,
         * reshuffle cost and the time bonus.
         */
        int                                      score, scoreLV;
        /**
         * Reshuffles the player has left on key 1.
         */
        int                                      swapNumber;
        /**
         * Set false when a reshuffle is refused; paint shows a one-off notice and sets it back to
         * true.
         */
        boolean                                  checkSwap;
        /**
         * Pixel positions of the first and second tiles picked with select.
         */
        Coordinate                               oneCMP, twoCMP;
        int                                      x, y, itemWidth, itemHeight;
        /**
         * top is the pixel origin of the board; current is where the orange cursor box is drawn.
         */
        Coordinate                               top, current;
        /**
         * True between the first and the second select press.
         */
        boolean                                  choice;
        /**
         * gameTime is the deadline in milliseconds, wait records when play was paused, and delay
         * is the repaint interval in milliseconds.
         */
        long                                     gameTime, wait, delay;
        /**
         * Only the thread stored here keeps running the loop in run.
         */
        Thread                                   repaintThread;

        /**
         * Plain pair of ints; both compare overloads test the two parts for equality.
         */
        protected class Coordinate {
            public int x, y;

            public Coordinate(int x1, int y1) {
                x = x1;
                y = y1;
            }

            public boolean compare(int a, int b) {
                if (x == a && y == b) {
                    return true;
                } else
                    return false;
            }

            public boolean compare(Coordinate cmp) {
                if (x == cmp.x && y == cmp.y) {
                    return true;
                } else
                    return false;

            }
        }

        /**
         * Seconds left, refreshed by paint and checkEndGame and used by stop for the bonus.
         */
        public long timeRemaining;
        /**
         * Together with playing this gives three states: playing, paused (isPause true), and ended
         * (both false).
         */
        public boolean isPause;
        public boolean playing;

        public GameScreen(Pikachu game, String level) {
            this.game = game;
            // These defaults are overwritten below: the size comes from the canvas after switching
            // to full screen, and the level-dependent values from the blocks that follow.
            HEIGHT = 208;
            WIDTH = 176;
            boardWidth = 0;
            boardHeight = 0;
            this.level = "Level 1";
            score = 0;
            scoreLV = 0;
            swapNumber = 11;
            checkSwap = true;
            oneCMP = new Coordinate(0, 0);
            twoCMP = new Coordinate(0, 0);
            x = 10;
            y = 5;
            itemWidth = 0;
            itemHeight = 0;
            top = new Coordinate(x, y);
            current = new Coordinate(10, 5);
            choice = false;
            gameTime = 0;
            wait = 0;
            playing = false;
            image = new Image[12][12];
            visible = new boolean[12][12];
            itemCoor = new Coordinate[12][12];
            itemCode = new int[12][12];
            delay = 1000;
            isPause = false;
            // Full-screen mode is set before getWidth and getHeight are read, so the stored size
            // covers the whole display.
            setFullScreenMode(true);
            WIDTH = getWidth();
            HEIGHT = getHeight();
            this.level = level;
            // Each level fixes grid size, time limit, reshuffles and score unit. Level 2, for
            // example, gives 8 by 8 cells, a deadline 180000 ms from now, 2 reshuffles and 7
            // points per match. Levels 4 to 6 share Level 3's grid but score 15, and differ only
            // in how keyPressed compacts the board after a match.
            if (this.level.equals("Level 1")) {
                imageNums = new Coordinate(6, 8);
                gameTime = System.currentTimeMillis() + 120000;
                swapNumber = 1;
                scoreLV = 5;
            }
            if (this.level.equals("Level 2")) {
                imageNums = new Coordinate(8, 8);
                gameTime = System.currentTimeMillis() + 180000;
                swapNumber = 2;
                scoreLV = 7;
            }
            if (this.level.equals("Level 3")) {
                imageNums = new Coordinate(10, 8);
                gameTime = System.currentTimeMillis() + 180000;
                swapNumber = 3;
                scoreLV = 10;
            }
            if (this.level.equals("Level 4") || this.level.equals("Level 5") || this.level.equals("Level 6")) {
                imageNums = new Coordinate(10, 8);
                gameTime = System.currentTimeMillis() + 180000;
                swapNumber = 3;
                scoreLV = 15;
            }
        }

        /**
         * Must be called before play, since it sets the tile size, board size and cell arrays that
         * painting and matching read.
         */
        public void setImage(Image mainimg) {
            // The sheet is cut into a 5 by 5 grid, giving 25 tiles in row-major order.
            Image[] tmp = ExtractImage(mainimg, 5, 5);
            // Initialize
            itemWidth = tmp[0].getWidth();
            itemHeight = tmp[0].getHeight();
            // Board size in pixels; keyPressed uses these to bound cursor movement.
            boardWidth = imageNums.x * itemWidth;
            boardHeight = imageNums.y * itemHeight;
            // Codes are dealt in order and wrap after a quarter of the cells, so every code
            // appears exactly four times. On Level 1 the 48 cells wrap at 12, giving codes 0 to 11
            // four times each. Levels 3 to 6 use 80 cells and codes 0 to 19, all within the 25 cut
            // tiles.
            int index = 0;
            for (int j = 0; j < imageNums.y; ++j) {
                for (int i = 0; i < imageNums.x; ++i) {
                    this.image[j][i] = tmp[index];
                    visible[j][i] = true;
                    // Positions are laid out from top with no gap between tiles.
                    itemCoor[j][i] = new Coordinate(top.x + itemWidth * i, top.y + itemHeight * j);
                    itemCode[j][i] = index;
                    index++;
                    if (index == imageNums.x * imageNums.y / 4)
                        index = 0;
                }
            }
            // The dealt order is regular, so the board is shuffled at once.
            swap();
            sound.Swap();
        }

        /**
         * Performs a random number of exchanges, 0 to 299, each between two visible cells picked
         * by a flat index over the used part of the grid. A flat index a maps to row a /
         * imageNums.x and column a % imageNums.x; with 6 columns, index 20 is row 3, column 2.
         */
        protected void swap() {
            Random generator = new Random();
            int number = Math.abs(generator.nextInt()) % 300;
            // With no visible cell left, there is nothing to shuffle.
            boolean anyVisible = false;
            for (int j = 0; j < imageNums.y; ++j)
                for (int i = 0; i < imageNums.x; ++i)
                    anyVisible |= visible[j][i];
            // Without this, the retry loop below could never find two visible cells and would not
            // end.
            if (!anyVisible)
                number = 0;
            int a, b;
            for (int iterator = 0; iterator < number; ++iterator) {
                a = Math.abs(generator.nextInt()) % (imageNums.x * imageNums.y);
                b = Math.abs(generator.nextInt()) % (imageNums.x * imageNums.y);
                // Only visible tiles are shuffled, so cleared cells keep their places.
                while (!visible[a / imageNums.x][a % imageNums.x] || !visible[b / imageNums.x][b % imageNums.x]) {
                    a = Math.abs(generator.nextInt()) % (imageNums.x * imageNums.y);
                    b = Math.abs(generator.nextInt()) % (imageNums.x * imageNums.y);
                }
                // a and b may name the same cell, in which case the exchange changes nothing.
                switchImg(a / imageNums.x, a % imageNums.x, b / imageNums.x, b % imageNums.x);
            }
        }

        /**
         * Exchanges everything that belongs to a tile (image, code and visibility) between two
         * cells given as row then column. itemCoor stays fixed, so the pixel grid does not move.
         */
        protected void switchImg(int ai, int aj, int bi, int bj) {
            Image tmpa = image[ai][aj];
            int tmpb = itemCode[ai][aj];
            boolean tmpc = visible[ai][aj];
            image[ai][aj] = image[bi][bj];
            itemCode[ai][aj] = itemCode[bi][bj];
            visible[ai][aj] = visible[bi][bj];
            image[bi][bj] = tmpa;
            itemCode[bi][bj] = tmpb;
            visible[bi][bj] = tmpc;
        }

        /**
         * Used on Levels 4 and 6. In each column, walking from the top, a cleared cell is swapped
         * with the next visible cell below it, so tiles rise and cleared cells collect at the
         * bottom. For rows 0 to 3 shown as hidden, visible, hidden, visible: row 0 swaps with row
         * 1, then row 1 with row 3, leaving visible, visible, hidden, hidden. When nothing visible
         * lies below, tmp stops at imageNums.y, a row past the board that the 12 by 12 arrays
         * still hold.
         */
        protected void VsortImg() {
            for (int i = 0; i < imageNums.x; i++) {
                for (int j = 0; j < imageNums.y; j++) {
                    if (!visible[j][i]) {
                        int tmp = j;
                        do {
                            tmp++;
                        } while (tmp < imageNums.y && !visible[tmp][i]);
                        switchImg(j, i, tmp, i);
                    }
                }
            }
        }

        /**
         * Same compaction along each row for Levels 5 and 6, moving tiles to the left and cleared
         * cells to the right.
         */
        protected void HsortImg() {
            for (int j = 0; j < imageNums.y; j++) {
                for (int i = 0; i < imageNums.x; i++) {
                    if (!visible[j][i]) {
                        int tmp = i;
                        do {
                            tmp++;
                        } while (tmp < imageNums.x && !visible[j][tmp]);
                        switchImg(j, i, j, tmp);
                    }
                }
            }
        }

        /**
         * Maps each pixel pick to a row and column by searching itemCoor, then accepts the pair
         * only when both cells are visible, carry the same code and checkPath finds a route.
         * Picking the same position twice is rejected at once.
         */
        protected boolean checkRule(Coordinate one, Coordinate two) {
            if (!one.compare(two)) {
                int a = 0, b = 0, c = 0, d = 0;
                for (int i = 0; i < imageNums.y; ++i) {
                    for (int j = 0; j < imageNums.x; ++j) {
                        if (itemCoor[i][j].compare(one)) {
                            a = i;
                            b = j;
                        }
                    }
                }
                for (int i = 0; i < imageNums.y; ++i) {
                    for (int j = 0; j < imageNums.x; ++j) {
                        if (itemCoor[i][j].compare(two)) {
                            c = i;
                            d = j;
                        }
                    }
                }
                // Both cells are hidden before the route search so isDirect treats the two end
                // cells as empty; if no route exists they are shown again, leaving the board as it
                // was.
                if (visible[a][b] && visible[c][d] && itemCode[a][b] == itemCode[c][d]) {
                    visible[a][b] = false;
                    visible[c][d] = false;
                    if (checkPath(a, b, c, d)) {
                        // On Level 3, for example, each accepted pair adds 10.
                        score += scoreLV;
                        return true;
                    }
                    visible[a][b] = true;
                    visible[c][d] = true;
                }
            }
            return false;
        }

        /**
         * Takes the row and column of both cells. The first four tests accept a route out to a
         * shared board edge: each tile must reach, through cleared cells, a cleared cell in the
         * left or right column of its own row, or in the top or bottom row of its own column. The
         * loop then looks for a three-segment route through a shared row or column i, for i from 0
         * to 9.
         */
        protected boolean checkPath(int a, int b, int c, int d) {
            if (!visible[a][0] && isDirect(a, b, a, 0) && !visible[c][0] && isDirect(c, d, c, 0))
                return true;
            if (!visible[a][imageNums.x - 1] && isDirect(a, b, a, imageNums.x - 1)
                    && !visible[c][imageNums.x - 1] && isDirect(c, d, c, imageNums.x - 1))
                return true;
            if (!visible[0][b] && isDirect(a, b, 0, b) && !visible[0][d] && isDirect(c, d, 0, d))
                return true;
            if (!visible[imageNums.y - 1][b] && isDirect(a, b, imageNums.y - 1, b)
                    && !visible[imageNums.y - 1][d] && isDirect(c, d, imageNums.y - 1, d))
                return true;
            // Example: tiles at (1,2) and (4,5) join through row 3 when cells (3,2) and (3,5) are
            // cleared, each column is clear from its tile down or up to row 3, and row 3 is clear
            // between columns 2 and 5.
            for (int i = 0; i < 10; ++i) {
                if (!visible[i][b] && isDirect(a, b, i, b) && !visible[i][d] && isDirect(c, d, i, d)
                        && isDirect(i, b, i, d))
                    return true;
                if (!visible[a][i] && isDirect(a, b, a, i) && !visible[c][i] && isDirect(c, d, c, i)
                        && isDirect(a, i, c, i))
                    return true;
            }
            return false;
        }

        /**
         * True when the cells coincide, are neighbours, or share a row or column with every cell
         * strictly between them cleared; cells in neither the same row nor the same column give
         * false. The step is the difference divided by its absolute value, so for (2,1) to (2,4)
         * it is -1 and the loop checks columns 3 and 2 of row 2, stopping at column 1. The
         * endpoints are never checked.
         */
        protected boolean isDirect(int a, int b, int c, int d) {
            boolean check = false;
            if (a == c && b == d)
                check = true;
            else {
                if (a == c) {
                    if (Math.abs(b - d) == 1)
                        check = true;
                    else {
                        int tmp = 0;
                        check = true;
                        tmp += (b - d) / Math.abs(b - d);
                        while (d + tmp != b) {
                            if (visible[a][d + tmp])
                                check = false;
                            tmp += (b - d) / Math.abs(b - d);
                        }
                    }
                }
                if (b == d) {
                    if (Math.abs(a - c) == 1)
                        check = true;
                    else {
                        int tmp = 0;
                        check = true;
                        tmp += (a - c) / Math.abs(a - c);
                        while (c + tmp != a) {
                            if (visible[c + tmp][b])
                                check = false;
                            tmp += (a - c) / Math.abs(a - c);
                        }
                    }
                }
            }
            return check;
        }

        /**
         * Starts or resumes play. On a fresh start wait is set to now, so the deadline moves by
         * zero; on resume a 5000 ms pause, for example, pushes gameTime 5000 ms later. A fresh
         * start also zeroes the score and reshuffles.
         */
        public void start() {
            if (!isPause) {
                wait = System.currentTimeMillis();
                score = 0;
                swap();
            }
            gameTime += System.currentTimeMillis() - wait;
            playing = true;
            isPause = false;
            // A new repaint thread is started on each call. The previous one exits its loop once
            // playing turns false or a newer thread has replaced it.
            repaintThread = new Thread(this);
            repaintThread.start();
        }

        /**
         * Repaints once per delay, 1000 ms, while the round lasts. When checkEndGame reports the
         * end, stop adds the time bonus and the loop exits; an interrupted sleep just goes round
         * the loop again.
         */
        public void run() {
            while (playing && Thread.currentThread() == repaintThread) {
                if (checkEndGame() == false) {
                    repaint();
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        System.out.print("Unable thread.sleep");
                        continue;
                    }
                } else {
                    stop();
                    break;
                }
            }
        }

        /**
         * Toggles: while playing it records the pause time and enters the paused state; otherwise
         * it calls start, which resumes or, when isPause is false, begins a new round.
         */
        public void pause() {
            if (playing) {
                wait = System.currentTimeMillis();
                playing = false;
                isPause = true;
            } else {
                start();
            }
        }

        /**
         * Draws one of three views: the board while playing, a paused notice with soft key labels,
         * or the final score once the round has ended.
         */
        public void paint(Graphics g) {
            g.setColor(255, 240, 255); // Clear with a light background
            g.fillRect(0, 0, WIDTH + 1, HEIGHT + 1);
            g.setColor(0, 0, 255);
            g.drawRect(0, 0, WIDTH + 1, HEIGHT + 1);
            if (playing) {
                // While no first pick is held, current follows the cursor. After the first select
                // it stays on the picked tile, and the second box drawn below marks the moving
                // cursor.
                if (!choice) {
                    current = new Coordinate(x, y);
                }
                for (int j = 0; j < imageNums.y; ++j) {
                    for (int i = 0; i < imageNums.x; ++i) {
                        if (visible[j][i])
                            g.drawImage(image[j][i], itemCoor[j][i].x, itemCoor[j][i].y, Graphics.TOP
                                    | Graphics.LEFT);
                    }
                }
                g.setColor(255, 100, 0);
                g.drawRect(current.x, current.y, itemWidth, itemHeight);
                if (choice) {
                    g.setColor(255, 100, 100);
                    g.drawRect(x - 1, y - 1, itemWidth + 1, itemHeight + 1);
                }
                // A refused reshuffle shows its notice for one paint only, because checkSwap is
                // reset here.
                if (!checkSwap) {
                    g.setColor(255, 100, 100);
                    g.drawString("Khong the doi cho!", top.x, boardHeight + 5, Graphics.TOP
                            | Graphics.LEFT);
                    checkSwap = true;
                } else {
                    g.setColor(150, 100, 255);
                    g.drawString("Tron hinh: " + swapNumber, top.x, boardHeight + 5, Graphics.TOP
                            | Graphics.LEFT);
                }
                g.setColor(150, 100, 255);
                g.drawString("Diem: " + score, WIDTH - 5, boardHeight + 5, Graphics.TOP
                        | Graphics.RIGHT);
                g.setColor(150, 100, 255);
                // Integer division by 1000 truncates to whole seconds.
                timeRemaining = (gameTime - System.currentTimeMillis()) / 1000;
                g.drawString("Thoi gian con lai: " + timeRemaining, 0, HEIGHT, Graphics.BOTTOM
                        | Graphics.LEFT);
            } else {
                g.setColor(150, 100, 255);
                if (isPause) {
                    g.drawString("Dang tam dung game!", itemWidth, itemHeight, Graphics.TOP
                            | Graphics.LEFT);
                    // These labels match the keys handled while paused in keyPressed: -6 resumes
                    // and -7 opens the menu.
                    g.drawString("Tro lai", 0, HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("Menu", WIDTH, HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    g.drawString("Ket thuc!", itemWidth, itemHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawString("An nut bat ky de ve menu!", 5, HEIGHT - 2 * itemHeight, Graphics.TOP
                            | Graphics.LEFT);
                }
                g.drawString("Diem: " + score, itemWidth, boardHeight / 2 - itemHeight, Graphics.TOP
                        | Graphics.LEFT);
            }
        }

        /**
         * Handles keys by state: after the round ends any key returns to the menu; while paused
         * only the two keys labelled on screen act; while playing, keys move the cursor one tile,
         * pick tiles, toggle sound or reshuffle. Every call ends with a repaint.
         */
        public void keyPressed(int keyCode) {
            if (!playing && !isPause) {
                Pikachu.getGame().menuShow();
                stop();
            } else if (!playing && isPause) {
                if (keyCode == -6)
                    pause();
                if (keyCode == -7)
                    Pikachu.getGame().menuShow();
            } else {
                switch (keyCode) {
                    case -7:
                        // Both soft keys pause; from the paused view -6 resumes.
                        pause();
                        break;
                    case -6:
                        pause();
                        break;
                    case -4: // right
                        if (x < boardWidth - itemWidth) {
                            x += itemWidth;
                            sound.Move();
                        }
                        break;
                    case -3: // left
                        if (x > itemWidth) {
                            x -= itemWidth;
                            sound.Move();
                        }
                        break;
                    case -1: // up
                        if (y > itemHeight) {
                            y -= itemHeight;
                            sound.Move();
                        }
                        break;
                    case -2: // down
                        if (y < boardHeight - itemHeight) {
                            y += itemHeight;
                            sound.Move();
                        }
                        break;
                    // The first press stores the pick and the second tests the pair. On Levels 4,
                    // 5 and 6 a matched pair also compacts the board.
                    case -5: // select
                        if (choice) {
                            choice = false;
                            twoCMP = new Coordinate(x, y);
                            if (checkRule(oneCMP, twoCMP)) {
                                sound.CanMove();
                                if (level.equals("Level 4"))
                                    VsortImg();
                                if (level.equals("Level 5"))
                                    HsortImg();
                                if (level.equals("Level 6")) {
                                    VsortImg();
                                    HsortImg();
                                }
                            } else
                                sound.CantMove();
                        } else {
                            choice = true;
                            oneCMP = new Coordinate(x, y);
                        }
                        break;
                    case Canvas.KEY_STAR:
                        sound.toggle();
                        break;
                    case Canvas.KEY_NUM1:
                        if (swapNumber > 0) {
                            swap();
                            --swapNumber;
                            // Each reshuffle costs four match values, 20 points on Level 1, and
                            // this can take the score below zero.
                            score -= 4 * scoreLV;
                            sound.Swap();
                        } else
                            checkSwap = false;
                        break;
                    default:
                }
            }
            repaint();
        }

        /**
         * Reports the round over when no whole second is left or no visible tile remains in the
         * scanned 10 by 10 area; otherwise false. It also refreshes timeRemaining.
         */
        public boolean checkEndGame() {
            timeRemaining = (gameTime - System.currentTimeMillis()) / 1000;
            for (int i = 0; i < 10; ++i)
                for (int j = 0; j < 10; ++j) {
                    if (timeRemaining > 0 && visible[i][j])
                        return false;
                }
            if (timeRemaining < 0 && !isPause)
                return true;
            return true;
        }

        public void stop() {
            // Time bonus: whole tens of seconds left times the level unit, so 45 seconds left on
            // Level 2 adds 4 × 7 = 28 points.
            score += (int) (timeRemaining / 10 * scoreLV);
            playing = false;
            isPause = false;
            repaint();
        }

        /**
         * Cuts the image into cols by rows equal tiles, row by row, by drawing it onto each new
         * mutable image at a negative offset so that only one tile's area lands inside. Tile size
         * uses integer division, so a 100 by 50 image cut 5 by 5 gives 20 by 10 tiles, and
         * leftover pixels on the right or bottom are dropped.
         */
        public final Image[] ExtractImage(Image image, int cols, int rows) {
            int i, j, t = 0;
            Image[] tmp = new Image[rows * cols];
            int width = image.getWidth() / cols;
            int height = image.getHeight() / rows;
            for (j = 0; j < rows; ++j) {
                for (i = 0; i < cols; ++i) {
                    tmp[t] = Image.createImage(width, height);
                    tmp[t].getGraphics().drawImage(image, -i * width, -j * height,
                            Graphics.LEFT | Graphics.TOP);
                    t++;
                }
            }
            return tmp;
        }

    }

    /**
     * Shows either the help text with a picture or the about text, and returns to the screen it
     * came from through its back command.
     */
    static class TextForm extends Form implements CommandListener {
        private final Pikachu game;
        Command  backcm;
        Screen   home;
        Image    image;

        public TextForm(Pikachu game, String title, Screen home, boolean isHelp) {
            super("");
            this.game = game;
            this.home = home;
            setTitle(title);
            if (isHelp) {
                append("Dung phim navigate de di chuyen\n");
                append("Dung phim select de chon\n");
                append("Dung phim 1 de xap lai hinh\n");
                append("Dung phim * de tat/mo am thanh\n");
                append("Cach choi:\n");
                try {
                    image = Image.createImage("/HelpSmall.png");
                } catch (IOException e) {
                    System.out.print(e.getMessage() + " Can't load image " + "/HelpSmall.png");
                }
                append(image);
            } else {
                append("Game duoc phat trien dua tren cong nghe J2ME.\n");
                append("Hnh anh va y tuong duoc lay dua tren game Pikachu tren nen Windows.\n");
                append("Phien ban Game nay duoc lam voi muc dich phuc vu bai tap, khong he co y dinh kinh doanh.\n");
                append("Game con nhieu loi va han che, moi gop y, xin lien he:\n");
                append("Pham Van Hung\n");
                append("K49 Mang Truyen Thong\n");
                append("Dai Hoc Cong Nghe - DHQGHN\n");
                append("contact@mail.example\n");
            }
            // Back reactivates home, the menu that opened this form.
            backcm = new Command("Quay lai", Command.BACK, 1);
            this.addCommand(backcm);
            this.setCommandListener(this);
        }

        public void commandAction(Command c, Displayable d) {
            if (c == backcm) {
                Pikachu.activateDisplayable(home);
            }
        }
    }

    /**
     * One List serves two menus: makeMenu swaps its title, items and back command, and current
     * records which menu is shown, so commandAction can read selections by their text.
     */
    static class GameMenu extends List implements CommandListener {
        private final Pikachu game;
        public final int      MAIN_MENU = 0, DIFFICULT_MENU = 1;
        public int            current;

        private Command       back;

        public GameMenu(Pikachu game) {
            super("", List.IMPLICIT);
            this.game = game;
            current = MAIN_MENU;
            toMainMenu();
            this.setCommandListener(this);
        }

        public void makeMenu(String title, String[] menu, String menuback) {
            setTitle(title);
            // The size is read before the loop, and index 0 is deleted each time because the
            // remaining items shift down.
            int size = this.size();
            for (int i = 0; i < size; i++) {
                this.delete(0);
            }
            // The old back command is removed before a new one is added, so one back command is
            // attached at a time.
            removeCommand(back);
            for (int i = 0; i < menu.length; i++) {
                append(menu[i], null);
            }
            back = new Command(menuback, Command.BACK, 1);
            this.addCommand(back);
        }

        public void toMainMenu() {
            makeMenu("Menu chinh", new String[] {
                    "Bat dau", "Muc do kho", "Tro giup", "Thong tin"
            }, "Thoat");
            current = MAIN_MENU;
        }

        public void toDifficultMenu(String level) {
            makeMenu("Muc do kho", new String[] {
                    "Level 1", "Level 2", "Level 3", "Level 4", "Level 5", "Level 6"
            }, "Quay lai");
            // Preselects the level in use, so the list opens on it.
            if (level.equals("Level 1"))
                setSelectedIndex(0, true);
            if (level.equals("Level 2"))
                setSelectedIndex(1, true);
            if (level.equals("Level 3"))
                setSelectedIndex(2, true);
            if (level.equals("Level 4"))
                setSelectedIndex(3, true);
            if (level.equals("Level 5"))
                setSelectedIndex(4, true);
            if (level.equals("Level 6"))
                setSelectedIndex(5, true);
            current = DIFFICULT_MENU;
        }

        public void commandAction(Command c, Displayable d) {
            // On the main menu, back quits. On the difficulty menu, back returns to the main menu.
            if (c == back) {
                if (current == MAIN_MENU)
                    game.exit();
                if (current == DIFFICULT_MENU)
                    toMainMenu();
            }
            // Items are told apart by their shown text, so renaming an item means changing the
            // matching string here too.
            if (c == List.SELECT_COMMAND) {
                String selectedItem = this.getString(this.getSelectedIndex());
                switch (current) {
                    case MAIN_MENU:
                        if (selectedItem.equals("Bat dau"))
                            Pikachu.getGame().startGame();
                        if (selectedItem.equals("Muc do kho"))
                            toDifficultMenu(game.currentLevel);
                        if (selectedItem.equals("Tro giup")) {
                            Pikachu.activateDisplayable(new TextForm(game, "Help", this, true));
                        }
                        if (selectedItem.equals("Thong tin")) {
                            Pikachu.activateDisplayable(new TextForm(game, "About", this, false));
                        }
                        break;
                    case DIFFICULT_MENU:
                        if (selectedItem.equals("Level 1"))
                            game.setLevel("Level 1");
                        if (selectedItem.equals("Level 2"))
                            game.setLevel("Level 2");
                        if (selectedItem.equals("Level 3"))
                            game.setLevel("Level 3");
                        if (selectedItem.equals("Level 4"))
                            game.setLevel("Level 4");
                        if (selectedItem.equals("Level 5"))
                            game.setLevel("Level 5");
                        if (selectedItem.equals("Level 6"))
                            game.setLevel("Level 6");
                        // Any level choice returns to the main menu; the new level applies at the
                        // next start.
                        toMainMenu();
                        break;
                }
            }
        }
    }
}
