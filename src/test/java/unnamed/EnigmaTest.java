/*
 * Plays Enigma end to end inside a headless MicroEmulator. startMidlet boots the MIDlet, takes its
 * canvas and game, and stops the frame thread. After that each frames call is an exact count of
 * game ticks, drawn into an off-screen image the tests read back pixel by pixel. Tests check the
 * game's own fields (gameState, board cells, piece position, score, bomb) and the saved record,
 * and set those fields directly to build a position. The frame thread must be stopped before
 * calling frames, so the test thread is the only painter, and settle must follow any step that
 * hands work to the display thread.
 */
package unnamed;

import static org.junit.Assert.*;

import example.formike.ForMikeMIDlet;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays Enigma through ForMikeMIDlet as MicroEmulator starts it. The frame thread is stopped, so
 * each frame is one GameCanvas.paint call made here, and keys go to GameCanvas.keyPressed.
 */
public class EnigmaTest
{
    /**
     * Plain 24-bit colours, matching pixel, which masks off the alpha byte.
     */
    static final int WHITE = 0xFFFFFF, BLACK = 0, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;
    /**
     * Rows top to bottom of a 4x4 piece grid, read by shape.
     */
    static final String [] SQUARE = { "....", "##..", "##..", "...." };
    static final String [] LINE = { "....", "####", "....", "...." };
    static final String [] ERASER = { ".o..", "ooo.", ".o..", "...." };

    ForMikeMIDlet midlet;
    GameCanvas canvas;
    EnigmaGame game;
    Image screen;

    @Before
    public void startMidlet () throws Exception
    {
        // The system class loader lets the cast below see the same ForMikeMIDlet class, and the
        // memory record store lets savedHighScore expect exactly one record.
        Headless.main (new String [] { "--rms", "memory", "--appclassloader", "system",
                                       "example.formike.ForMikeMIDlet" });
        midlet = (ForMikeMIDlet) MIDletBridge.getCurrentMIDlet ();
        canvas = midlet.gameCanvas;
        game = canvas.board;
        // With the thread stopped, the logo's 20 frames or a 300-frame drop come out exact.
        stopFrames ();
        // Off-screen target of the same size as the canvas, so the play-area centring in pixel
        // matches a real screen.
        screen = Image.createImage (canvas.width, canvas.height);
    }

    @After
    public void quit ()
    {
        // The exit test has already ended the MIDlet, so it is quit only while still current.
        if (MIDletBridge.getCurrentMIDlet () == midlet)
            midlet.quitApp ();
    }

    /** Stops the frame thread and waits for it and for the paints it asked for. */
    void stopFrames () throws Exception
    {
        // Read before stopGame, which leaves canvas.thread null, as the exit and help tests
        // assert.
        Thread frameThread = canvas.thread;
        canvas.stopGame ();
        frameThread.join (5000);
        settle ();
    }

    /** Waits until the emulator has handled the events queued so far. */
    void settle () throws Exception
    {
        CountDownLatch painted = new CountDownLatch (1);
        // callSerially runs after events already queued, so the latch counting down means earlier
        // repaints and screen changes are done; the await fails the test after five seconds.
        Display.getDisplay (midlet).callSerially (painted::countDown);
        assertTrue (painted.await (5, TimeUnit.SECONDS));
    }

    void frames (int count)
    {
        // Each paint is one game tick as well as one drawing.
        for (int i = 0; i < count; i++)
            canvas.paint (screen.getGraphics ());
    }

    void key (int keyCode)
    {
        canvas.keyPressed (keyCode);
    }

    int arrow (int gameAction)
    {
        // Arrow and fire codes depend on the device's key map, so they are looked up instead of
        // hard-coded.
        return canvas.getKeyCode (gameAction);
    }

    void toTitle ()
    {
        // State 1 is the title menu; the loop ticks through the logo (state 0) until it appears.
        while (game.gameState != 1)
            frames (1);
    }

    /** From the title menu "Start game"; no game frame is painted yet. */
    void startPlaying ()
    {
        // Five on "Start game" enters state 2 at once, without a frame.
        toTitle ();
        key (Canvas.KEY_NUM5);
        assertEquals (2, game.gameState);
    }

    /** Places an eraser, which clears nothing on an empty board, and plays one frame. */
    void placeEraser ()
    {
        game.piece = shape (ERASER);
        key (Canvas.KEY_NUM5);
        frames (1);
    }

    /** Colour at x, y of the 101x80 play area, which paint centres on the screen. */
    int pixel (int x, int y)
    {
        int [] rgb = new int [1];
        // The play area is centred, so x and y are offset by half the spare width and height; with
        // a canvas width of 176 the offset is 75 >> 1 = 37, and a negative x like -10 reads just
        // left of the area.
        screen.getRGB (rgb, 0, 1, x + ((canvas.width - 101) >> 1), y + ((canvas.height - 80) >> 1), 1, 1);
        return rgb [0] & 0xFFFFFF;
    }

    int cellPixel (int row, int col)
    {
        // Board cells are 7 pixels wide starting at -27; adding 3 samples inside the cell, so
        // column 4, the first playable one, reads x = 28 - 27 + 3 = 4.
        return pixel (col * 7 - 27 + 3, row * 7 - 27 + 3);
    }

    /** '#' a solid cell, 'o' an eraser cell. */
    static int [][] shape (String ... rows)
    {
        int [][] cells = new int [4][4];
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                cells [r][c] = ".#..o".indexOf (rows [r].charAt (c));
        return cells;
    }

    static Image solid (int width, int height, int rgb)
    {
        Image image = Image.createImage (width, height);
        Graphics g = image.getGraphics ();
        g.setColor (rgb);
        g.fillRect (0, 0, width, height);
        return image;
    }

    /** Whether row y of the play area shows the colour rgb. */
    boolean shows (int rgb, int y)
    {
        for (int x = 0; x < 101; x++)
            if (pixel (x, y) == rgb)
                return true;
        return false;
    }

    /** Reads the digits on row y, drawn from a numbers strip whose digit d has colour d + 1. */
    String digitsOn (int y)
    {
        String digits = "";
        for (int x = 0; x < 101; x++) {
            int rgb = pixel (x, y);
            // Only colours 1 to 10 count as digits, so black, white and the solid colours are
            // skipped.
            if (rgb >= 1 && rgb <= 10) {
                digits += rgb - 1;
                // Jumps past the rest of the 6-pixel-wide digit so it is read once.
                x += 5;
            }
        }
        return digits;
    }

    byte [] savedHighScore () throws Exception
    {
        RecordStore store = RecordStore.openRecordStore ("enigmadata", false);
        assertEquals (1, store.getNumRecords ());
        // With one record, the last ID handed out is that record's.
        byte [] record = store.getRecord (store.getNextRecordID () - 1);
        store.closeRecordStore ();
        return record;
    }

    @Test
    public void logoShowsForTwentyFramesAndFiveOrFireSkipsIt ()
    {
        // Setup leaves the game on the logo.
        assertEquals (0, game.gameState);
        // Five on the logo reaches the title within two frames.
        key (Canvas.KEY_NUM5);
        frames (2);
        assertEquals (1, game.gameState);
        assertEquals (BLACK, pixel (-10, 40));

        // Star on the title returns to the logo; it holds for 19 frames and the 20th reaches the
        // title.
        key (Canvas.KEY_STAR);
        frames (19);
        assertEquals (0, game.gameState);
        // the logo and its black text stand on a white screen
        assertEquals (WHITE, pixel (-10, 40));
        frames (1);
        assertEquals (1, game.gameState);

        key (Canvas.KEY_STAR);
        frames (1);
        // Fire skips the logo as five does.
        key (arrow (Canvas.FIRE));
        frames (1);
        assertEquals (1, game.gameState);
    }

    @Test
    public void menuCyclesWithFourSixLeftRightAndWraps ()
    {
        toTitle ();
        // The menu runs Start, Instructions, High score, Exit; right and six step forward, left
        // and four step back, wrapping at both ends.
        int [] keys = { arrow (Canvas.RIGHT), Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6,
                        arrow (Canvas.LEFT), Canvas.KEY_NUM4 };
        String [] shown = new String [keys.length];
        for (int i = 0; i < keys.length; i++) {
            key (keys [i]);
            frames (1);
            shown [i] = game.menuText;
        }
        assertArrayEquals (new String [] { "<< Instructions >>", "<< High score >>", "<< Exit game >>",
                                           "<< Start game >>", "<< Exit game >>", "<< High score >>" },
                           shown);
    }

    @Test
    public void instructionsShowTheHelpAndBackReturnsToTheRunningMenu () throws Exception
    {
        toTitle ();
        key (Canvas.KEY_NUM6);
        frames (1);
        // Five on "Instructions" shows the help form and stops the frame thread.
        key (Canvas.KEY_NUM5);
        settle ();
        HelpScreen help = midlet.helpScreen;
        assertSame (help, Display.getDisplay (midlet).getCurrent ());
        assertNull (canvas.thread);
        assertEquals ("Enigma", help.getTitle ());
        assertTrue (((StringItem) help.get (0)).getText ().startsWith ("The aim of Enigma"));

        // Calls the listener as the emulator would when Back is chosen.
        help.commandAction (help.backCommand, help);
        settle ();
        assertSame (canvas, Display.getDisplay (midlet).getCurrent ());
        assertTrue (canvas.thread.isAlive ());
        // startApp started the thread again, so it is stopped before ticking by hand.
        stopFrames ();
        frames (1);
        assertEquals ("<< Start game >>", game.menuText);
    }

    @Test
    public void startGameGivesAnEmptyBoardTheFirstPieceAndThePreview ()
    {
        startPlaying ();
        // The 18x18 board holds an empty (1) 10x10 playfield at 4..13 inside a border of 3s.
        for (int row = 0; row < 18; row++)
            for (int col = 0; col < 18; col++)
                assertEquals (row >= 4 && row <= 13 && col >= 4 && col <= 13 ? 1 : 3, game.board [row][col]);
        // The piece's 4x4 grid has its top-left corner at board cell 7,7.
        assertEquals (7, game.pieceRow);
        assertEquals (7, game.pieceCol);
        assertEquals (10, game.score);
        assertEquals (1, game.pieceCount);

        frames (1);
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++) {
                // Piece cells are black on white; the preview uses 4-pixel cells from 75,4.
                assertEquals (game.piece [r][c] == 1 ? BLACK : WHITE, cellPixel (7 + r, 7 + c));
                assertEquals (game.nextPiece [r][c] == 1 ? BLACK : WHITE, pixel (75 + c * 4, 4 + r * 4));
            }
    }

    @Test
    public void digitsAndArrowsMoveThePieceUntilTheBorder ()
    {
        startPlaying ();
        game.piece = shape (SQUARE);
        frames (1);
        // Each entry is a key, its row change and its column change.
        int [][] moves = { { Canvas.KEY_NUM4, 0, -1 }, { Canvas.KEY_NUM6, 0, 1 }, { Canvas.KEY_NUM2, -1, 0 },
                           { Canvas.KEY_NUM8, 1, 0 }, { arrow (Canvas.LEFT), 0, -1 }, { arrow (Canvas.RIGHT), 0, 1 },
                           { arrow (Canvas.UP), -1, 0 }, { arrow (Canvas.DOWN), 1, 0 } };
        for (int [] move : moves) {
            int row = game.pieceRow, col = game.pieceCol;
            key (move [0]);
            frames (1);
            assertEquals (row + move [1], game.pieceRow);
            assertEquals (col + move [2], game.pieceCol);
        }
        // The square, in grid rows and columns 1-2, moves from board columns 7-8 to 6-7.
        key (Canvas.KEY_NUM4);
        frames (1);
        // the cells the square left are white again
        assertEquals (BLACK, cellPixel (8, 6));
        assertEquals (WHITE, cellPixel (8, 8));

        // Twelve left and down steps stop at column 4 and row 11, where the square's cells touch
        // the playfield edges at column 4 and row 13.
        for (int i = 0; i < 12; i++) {
            key (Canvas.KEY_NUM4);
            frames (1);
            key (Canvas.KEY_NUM8);
            frames (1);
        }
        assertEquals (4, game.pieceCol);
        assertEquals (11, game.pieceRow);
    }

    @Test
    public void oneAndSevenTurnClockwiseThreeAndNineBackAndATurnIntoTheBorderIsUndone ()
    {
        startPlaying ();
        int [][] hook = shape ("....", "###.", "..#.", "....");
        int [][] turned = shape ("..#.", "..#.", ".##.", "....");
        game.piece = shape ("....", "###.", "..#.", "....");
        // One and seven turn the hook to its clockwise form; three and nine turn it back.
        int [] keys = { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9 };
        for (int i = 0; i < keys.length; i++) {
            key (keys [i]);
            frames (1);
            assertArrayEquals (i % 2 == 0 ? turned : hook, game.piece);
        }

        for (int i = 0; i < 6; i++) {
            key (Canvas.KEY_NUM2);
            frames (1);
        }
        // The hook's cells sit in grid row 1, so six up presses stop at row 3, putting them on
        // board row 4.
        assertEquals (3, game.pieceRow);
        // The turned form fills grid row 0, which would land on border row 3, so the turn is
        // undone even before any frame.
        key (Canvas.KEY_NUM1);
        assertArrayEquals (hook, game.piece);
    }

    @Test
    public void fiveOrFirePlacesOnEmptyCellsButNotOverPlacedOnes ()
    {
        startPlaying ();
        game.piece = shape (SQUARE);
        game.nextPiece = shape (LINE);
        frames (1);
        key (Canvas.KEY_NUM5);
        frames (1);
        // Placed cells become 2; score and piece count rise by 10 and 1, and the preview becomes
        // the current piece.
        assertEquals (2, game.board [8][7]);
        assertEquals (2, game.board [9][8]);
        assertEquals (20, game.score);
        assertEquals (2, game.pieceCount);
        assertArrayEquals (shape (LINE), game.piece);

        // the line lies over the square's top row
        key (arrow (Canvas.FIRE));
        frames (1);
        // The line's cells would cover the placed cells at 8,7 and 8,8, so nothing is placed and
        // score and piece stay.
        assertEquals (1, game.board [8][9]);
        assertEquals (20, game.score);
        assertArrayEquals (shape (LINE), game.piece);
    }

    @Test
    public void theTimerDropsThePieceAndAForcedDropOntoPlacedCellsEndsTheGame () throws Exception
    {
        startPlaying ();
        game.piece = shape (SQUARE);
        game.nextPiece = shape (SQUARE);
        // The forced drop lands on the 300th frame, not before.
        frames (299);
        assertEquals (1, game.board [8][7]);
        frames (1);
        assertEquals (2, game.board [8][7]);
        assertEquals (20, game.score);

        // The next square drops onto the same placed cells, so the game ends (state 3) and the
        // score of 20 becomes the high score, saved as four big-endian bytes.
        frames (300);
        assertEquals (3, game.gameState);
        assertEquals (20, game.highScore);
        assertArrayEquals (new byte [] { 0, 0, 0, 20 }, savedHighScore ());

        // the game-over screen shows the score, then the lines, then the pieces
        game.scoreImg = solid (29, 7, RED);
        // Solid-colour labels and a strip whose digit d fills x = 6d..6d+5 with colour d + 1 let
        // shows and digitsOn read what is drawn on row 70.
        game.linesImg = solid (26, 7, GREEN);
        game.piecesImg = solid (31, 7, BLUE);
        game.numbersImg = Image.createImage (60, 14);
        for (int d = 0; d < 10; d++) {
            Graphics g = game.numbersImg.getGraphics ();
            g.setColor (d + 1);
            g.fillRect (d * 6, 0, 6, 14);
        }
        frames (1);
        assertTrue (shows (RED, 70));
        assertEquals ("20", digitsOn (70));
        // The score stays one page of 72 frames, then lines (0) for 70, then pieces (2).
        frames (72);
        assertTrue (shows (GREEN, 70));
        assertEquals ("0", digitsOn (70));
        frames (70);
        assertTrue (shows (BLUE, 70));
        assertEquals ("2", digitsOn (70));

        // select goes back to the logo with a fresh board
        key (Canvas.KEY_NUM5);
        // Select goes straight to the logo, with board and piece count reset, without a frame.
        assertEquals (0, game.gameState);
        assertEquals (1, game.board [8][7]);
        assertEquals (1, game.pieceCount);
    }

    @Test
    public void fullRowAndColumnClearForLinesSquaredTimesHundredThenPlayPausesAndSpeedsUp ()
    {
        startPlaying ();
        game.piece = shape (LINE);
        // Row 8 misses only columns 7-10 and column 7 misses only row 8, so the line at row 8
        // completes both.
        for (int i = 4; i <= 13; i++) {
            if (i < 7 || i > 10)
                game.board [8][i] = 2;
            if (i != 8)
                game.board [i][7] = 2;
        }
        key (Canvas.KEY_NUM5);
        frames (1);
        // 10 at start, plus 2 lines squared times 100 (400), plus 10 for the piece: 420.
        assertEquals (10 + 2 * 2 * 100 + 10, game.score);
        assertEquals (2, game.totalLines);
        assertEquals (2, game.comboLines);
        for (int i = 4; i <= 13; i++) {
            assertEquals (1, game.board [8][i]);
            assertEquals (1, game.board [i][7]);
        }
        // A pause of 20 frames (state 5) follows the clear; the next frame resumes play with the
        // drop interval 6 lower.
        frames (20);
        assertEquals (5, game.gameState);
        frames (1);
        assertEquals (2, game.gameState);
        assertEquals (900 - 6, game.dropInterval);
    }

    @Test
    public void erasersEmptyPlacedCellsAndLeaveTheBomb ()
    {
        startPlaying ();
        game.piece = shape (ERASER);
        // The eraser at 7,7 covers 7,8, 8,7, 8,8, 8,9 and 9,8.
        game.board [7][8] = 2;
        game.board [8][7] = 2;
        game.board [8][8] = 8;
        key (Canvas.KEY_NUM5);
        frames (1);
        assertEquals (1, game.board [7][8]);
        assertEquals (1, game.board [8][7]);
        // Placed cells go back to 1, the bomb cell (8) stays and an empty cell stays empty.
        assertEquals (8, game.board [8][8]);
        assertEquals (1, game.board [8][9]);
    }

    @Test
    public void everyTwentiethPieceBringsABombThatTimesOutWhenLeftAloneAndAnotherFollows ()
    {
        startPlaying ();
        // Starting from piece count 1, nineteen placements reach the 20th piece, which brings the
        // bomb.
        for (int piece = 2; piece <= 20; piece++) {
            assertEquals (0, game.bombActive);
            placeEraser ();
        }
        assertEquals (1, game.bombActive);
        // The bomb lands inside rows and columns 6..11, two cells in from each playfield edge.
        assertTrue (game.bombRow >= 6 && game.bombRow <= 11 && game.bombCol >= 6 && game.bombCol <= 11);
        assertEquals (8, game.board [game.bombRow][game.bombCol]);

        for (int piece = 1; piece <= 20; piece++)
            placeEraser ();
        // Shortens the timer so the next frame times the bomb out and empties its cell.
        game.bombTimer = 1;
        frames (1);
        assertEquals (0, game.bombActive);
        assertEquals (1, game.board [game.bombRow][game.bombCol]);

        // Twenty more pieces bring another bomb.
        for (int piece = 1; piece <= 20; piece++)
            placeEraser ();
        assertEquals (1, game.bombActive);
    }

    @Test
    public void aClearedLineHoldingTheBombBlowsUpPlacedCellsAroundIt ()
    {
        startPlaying ();
        game.piece = shape (LINE);
        for (int col = 4; col <= 13; col++)
            game.board [8][col] = 2;
        // Row 8 is placed at columns 4-6 and 11-13 with the bomb at column 5; the line fills
        // columns 7-10 and completes it.
        game.board [8][5] = 8;
        game.bombActive = 1;
        game.bombRow = 8;
        game.bombCol = 5;
        game.bombTimer = 2500;
        // Cells two rows from the bomb (6,4 and 10,7) are in the blast; 5,5, three rows away, is
        // not.
        game.board [6][4] = 2;
        game.board [10][7] = 2;
        game.board [5][5] = 2;
        for (int col = 7; col <= 10; col++)
            game.board [8][col] = 1;

        key (Canvas.KEY_NUM5);
        // After 23 frames the game shows the explosion (state 6); 21 more return to play.
        frames (23);
        assertEquals (6, game.gameState);
        assertEquals (1, game.board [6][4]);
        assertEquals (1, game.board [10][7]);
        assertEquals (2, game.board [5][5]);
        assertEquals (0, game.bombActive);
        frames (21);
        assertEquals (2, game.gameState);
    }

    @Test
    public void starKeepsTheHigherScoreSavesItBigEndianAndGoesToTheLogo () throws Exception
    {
        startPlaying ();
        // 0x012345 is 74565, saved as bytes 0, 1, 0x23, 0x45.
        game.score = 0x012345;
        key (Canvas.KEY_STAR);
        assertEquals (0, game.gameState);
        assertEquals (0x012345, game.highScore);
        assertArrayEquals (new byte [] { 0, 1, 0x23, 0x45 }, savedHighScore ());

        // The next game's lower score of 10 leaves the saved high score unchanged.
        startPlaying ();
        key (Canvas.KEY_STAR);
        assertEquals (0x012345, game.highScore);
        assertArrayEquals (new byte [] { 0, 1, 0x23, 0x45 }, savedHighScore ());
    }

    @Test
    public void highScoreInTheMenuShowsTheBestAndSelectOrLeftRightReturn ()
    {
        startPlaying ();
        game.score = 470;
        key (Canvas.KEY_STAR);
        toTitle ();
        int [] returnKeys = { Canvas.KEY_NUM5, arrow (Canvas.LEFT), arrow (Canvas.RIGHT) };
        for (int i = 0; i < returnKeys.length; i++) {
            // Two six presses select "High score" and five shows the best score; keys need no
            // frame between them.
            key (Canvas.KEY_NUM6);
            key (Canvas.KEY_NUM6);
            key (Canvas.KEY_NUM5);
            frames (1);
            assertEquals ("<< 470 >>", game.menuText);
            key (returnKeys [i]);
            frames (1);
            assertEquals ("<< Start game >>", game.menuText);
        }
    }

    @Test
    public void exitGameAndTheExitCommandEndTheMidlet () throws Exception
    {
        toTitle ();
        // Four from "Start game" wraps to "Exit game", and five ends the MIDlet.
        key (Canvas.KEY_NUM4);
        frames (1);
        key (Canvas.KEY_NUM5);
        assertNotSame (midlet, MIDletBridge.getCurrentMIDlet ());

        // The first MIDlet has ended, so a new one is booted to try the canvas's Exit command.
        startMidlet ();
        canvas.commandAction (canvas.exitCommand, canvas);
        assertNotSame (midlet, MIDletBridge.getCurrentMIDlet ());
        assertNull (canvas.thread);
    }

    @Test
    public void pauseAppStopsTheFrameThreadAndStartAppStartsItAgain () throws Exception
    {
        // Setup stopped the frame thread, so startApp starts a new one for pauseApp to stop.
        midlet.startApp ();
        Thread frameThread = canvas.thread;
        midlet.pauseApp ();
        frameThread.join (5000);
        assertFalse (frameThread.isAlive ());

        midlet.startApp ();
        assertTrue (canvas.thread.isAlive ());
        stopFrames ();
    }
}
