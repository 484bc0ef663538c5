/*
 * Runs a block-placing puzzle on a 101 by 80 pixel screen. A 4 by 4 piece is steered in four
 * directions and rotated over a 10 by 10 field, then stamped into it by the player or when a drop
 * timer runs out, and each full row or column through its box is emptied for points. drawFrame is
 * the per-frame driver and branches on gameState; the move and rotate methods and handleAction
 * only change shared fields, which drawFrame then turns into drawing. The board is an int grid
 * with a four-cell border, and redraw flags make each frame repaint only what changed. Every 20
 * pieces a bomb may appear, and a cleared line holding it blasts placed cells around it, while the
 * best score is kept as a 4-byte record in a record store.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class EnigmaGame {
    // canvas that owns this game
    public GameCanvas canvas;

    // color mode - false: monochrome
    public boolean color;

    // highscore record store
    public String storeName = "enigmadata";

    // game images
    public Image eraserImg, eraserFilledImg, invalidImg, logoImg, placedImg,
            titleImg, helixImg, enigmaImg, gameOverImg, numbersImg,
            linesImg, scoreImg, comboImg, piecesImg, bombImg;
    /**
     * Eleven explosion frames, loaded as expl0 to expl10 and shown by drawExplosion at index
     * explosionTick/2.
     */
    public Image[] explosionImgs;
    /**
     * Grid indexed [row][col], 18 by 18. Cell codes: 1 empty, 2 placed block, 3 border, 8 bomb, 5
     * written by a 5-valued piece cell. Only rows and columns 4 to 13 are playable; since every
     * move and rotation refuses to put a filled piece cell on a 3, the four-cell border keeps
     * every 4 by 4 piece box inside the array.
     */
    public int[][] board = null;
    /**
     * Current piece as a 4 by 4 mask: 0 empty, 1 block, 4 eraser, 5 marker. Mask cell [r][c] sits
     * over board cell [pieceRow+r][pieceCol+c].
     */
    public int[][] piece = null;
    /**
     * Preview mask; setPieceShape fills it from pieceType, and spawnPiece copies it into piece and
     * zeroes it.
     */
    public int[][] nextPiece = null;
    /**
     * Flags indexed by board row or column, set to 1 by checkLines for each full line and reset to
     * 0 by clearLines after it empties them.
     */
    public int[] clearedRows = null;
    public int[] clearedCols = null;
    /**
     * drawnCol and drawnRow are the box position the draw methods use; drawFrame and the rotations
     * set them to pieceCol and pieceRow after a change.
     */
    public int highScore, drawnCol, drawnRow;
    public int pieceCount = 0;
    /**
     * 0 logo, 1 title menu, 2 play, 3 game over, 5 pause after a clear, 6 bomb explosion, as
     * branched on by drawFrame and handleAction.
     */
    public int gameState;
    public int emptyCells = 0;          // empty cells found in a checked line
    public int score = 0;
    /**
     * Count of blocked cells from the last check; callers only test it for zero or non-zero.
     */
    public int collision, pieceCol, pieceRow;
    /**
     * pieceType is the type whose shape sits in nextPiece, nextType the one after it; spawnPiece
     * shifts nextType into pieceType.
     */
    public int pieceType = 1, nextType = 1;
    /**
     * clearedRowCount and clearedColCount sum lines over the whole game, completedLines counts
     * lines found since the last clear, and comboLines keeps the last clear's count for the HUD.
     */
    public int clearedRowCount = 0, clearedColCount = 0, totalLines = 0,
            completedLines = 0, comboLines;
    /**
     * Shared loop counters used by many methods, so a method looping over them must not call
     * another that also does.
     */
    public int row = 0, col = 0;
    /**
     * Scan range of checkLines: the piece box clamped to 4..13.
     */
    public int checkEndRow, checkEndCol, checkStartRow, checkStartCol;
    /**
     * Pixel corner of a cell, col*7-27 and row*7-27, so board column 4 starts at x 1 and column 13
     * at x 64.
     */
    public int xpos, ypos;
    /**
     * Pending step of -1, 0 or 1; while either is non-zero the move methods ignore new input,
     * until drawFrame rejects the step or drawMovingArea clears it.
     */
    public int newCol, newRow;
    /**
     * Set by the move methods and consumed once per frame by drawFrame.
     */
    public int moveRequested;
    /**
     * Starting value of updateTimer for each piece; clearLines takes 2 off it and the end of a
     * state-5 pause another 4, so play speeds up.
     */
    public int dropInterval;
    /**
     * Frame countdown that chooses which HUD or game-over text line is drawn.
     */
    public int messageCount;
    /**
     * bombFrame and explosionTick drive the animations, bombTimer counts frames until an untouched
     * bomb disappears, and bombReady marks a cleared line that contained the bomb.
     */
    public int bombActive, bombCol, bombRow, piecesSinceBomb, bombFrame,
            explosionActive, bombTimer, bombReady, explosionTick, bombInLine;
    /**
     * Highlighted title menu entry 0 to 3; drawFrame wraps it when the move methods push it out of
     * range.
     */
    public byte menuState;
    /**
     * 0 shows the menu entries, 1 shows the high score.
     */
    public byte menuMode;
    public String menuText;
    /**
     * Flags of value 0 or 1 that make the next state-2 frame repaint a part and clear the flag;
     * piecePlaced hands a stamped piece from handleAction to drawFrame.
     */
    public int redrawBackground, redrawBoard, redrawPiece, redrawNext,
            redrawMoving, piecePlaced, dropLock, paused;
    public int number;              // current number
    /**
     * x of the rightmost digit cell; drawNumber works leftward from it.
     */
    public int xNumber;
    public int yNumber;
    public int eraseNumber;         // indicates if a number should be erased
    public int digit;               // digit currently written
    public int numberOffset;        // vertical offset into the numbers strip
    /**
     * Counts down 3 per state-2 frame from dropInterval; at 0 or below the piece is dropped, and
     * drawHud sets the helix height from it.
     */
    public int updateTimer;
    public int helixTick;           // helix animation counter
    /**
     * Frames left on the logo screen.
     */
    public int logoCount = 20;

    // constructor for game object
    public EnigmaGame(boolean isColor, GameCanvas gc) {
        color = isColor;
        // store canvas for access to input and menu
        canvas = gc;

        // One try covers all loads, so the first failure skips every image after it and leaves
        // those fields null.
        try {
            eraserImg = Image.createImage("/eraser.png");
            eraserFilledImg = Image.createImage("/eraserfilled.png");
            invalidImg = Image.createImage("/invalid.png");
            logoImg = Image.createImage("/iomologo.png");
            placedImg = Image.createImage("/placed.png");
            titleImg = Image.createImage("/title.png");
            helixImg = Image.createImage("/helix.png");
            enigmaImg = Image.createImage("/enigma.png");
            gameOverImg = Image.createImage("/gameover.png");
            numbersImg = Image.createImage("/numbers.png");
            linesImg = Image.createImage("/linesimg.png");
            scoreImg = Image.createImage("/scoreimg.png");
            comboImg = Image.createImage("/comboimg.png");
            piecesImg = Image.createImage("/piecesimg.png");
            bombImg = Image.createImage("/bomb.png");
            explosionImgs = new Image[11];

            // i runs 0 to 10, matching the 11 slots.
            for(int i = 0; i <= 10; i++) {
                explosionImgs[i] = Image.createImage("/expl" + i + ".png");
            }
        } catch (Exception e) {}
    }

    /**
     * Replaces the stored high score with the highScore field. Deleting the store first leaves it
     * holding a single record; every failure is caught and ignored.
     */
    public final void saveHighScore() {
        // save the highscore
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch(Exception e) {/*no store to delete*/}
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // now enter the highscore data
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Writes highScore big-endian in 4 bytes, since write keeps only the low 8 bits of its
            // argument; 1000 becomes 0, 0, 3, 232.
            bos.write(highScore>> 24);
            bos.write(highScore>> 16);
            bos.write(highScore>> 8);
            bos.write(highScore);
            bos.close();
            byte[] buffer = bos.toByteArray();
            rs.addRecord(buffer, 0, buffer.length);
        } catch (Exception e) {
        } finally {
            // Runs whether or not the write failed, so an opened store gets closed.
            try {
                if(rs != null) rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Resets every per-game counter, builds fresh arrays, takes the first two piece types and
     * fills the board; handleAction calls it on Start game from the menu and when leaving the
     * game-over screen.
     */
    public final void startGame( int level ) {
        // drop interval
        dropInterval = 900;
        updateTimer = dropInterval;
        collision = 0;
        clearedRowCount = 0;
        clearedColCount = 0;
        totalLines = 0;
        pieceCount = 0;
        score = 0;
        completedLines = 0;
        comboLines = 0;
        // The box starts at board cell 7,7, so its cells land near the middle of the 10 by 10
        // field.
        pieceCol = 7;
        pieceRow = 7;
        drawnCol = 7;
        drawnRow = 7;
        // The first drawHud lowers this to 0, which draws the lines counter.
        messageCount = 1;
        piecesSinceBomb = 0;
        newCol = 0;
        newRow = 0;
        bombActive = 0;
        bombTimer = 0;
        bombCol = 0;
        bombRow = 0;
        bombReady = 0;
        explosionActive = 0;
        explosionTick = 0;
        bombInLine = 0;
        emptyCells = 0;
        // All repaint flags are set so the first play frame draws background, board, piece and
        // preview.
        redrawBackground = 1;
        redrawBoard = 1;
        redrawPiece = 1;
        redrawNext = 1;
        redrawMoving = 0;
        paused = 0;
        // define size of board
        int width = 18;
        int height = 18;
        // create initial board
        String[] iboard = {
                "##################",
                "##################",
                "##################",
                "##################",
                "####..........####",
                "####..........####",
                "####..........####",
                "####..........####",
                "####..........####",
                "####..........####",
                "####..........####",
                "####..........####",
                "####..........####",
                "####..........####",
                "##################",
                "##################",
                "##################",
                "##################"
        };
        // create the row and col arrays to store lines that are cleared
        clearedRows = new int[height];
        clearedCols = new int[width];
        // create board using initial board array
        board = new int[height][width];
        // create the piece array
        piece = new int[4][4];
        // create the nextPiece array
        nextPiece = new int[4][4];
        // get first two pieces
        pieceType = RandomUtil.nextInt(10);
        // pieceType is built into nextPiece and spawnPiece moves it into piece, so the first piece
        // comes from pieceType and the preview from nextType. spawnPiece also counts one piece and
        // adds 10, so a game starts with score 10 and pieceCount 1. It runs before the board is
        // filled, and with piecesSinceBomb at 1 it does not read the board.
        nextType = RandomUtil.nextInt(10);
        // populate the next tile array
        setPieceShape();
        // populate the current tile array with the piece that was the next piece
        spawnPiece();

        // '#' becomes 3 (border) and '.' becomes 1 (empty), giving a 10 by 10 field at rows and
        // columns 4 to 13 inside a four-cell border.
        for(row = 0; row < height; row++) {
            for(col = 0; col < width; col++) {
                board[row][col] = iboard[row].charAt(col);
                if(board[row][col] == '#') {
                    board[row][col] = 3;
                } else {
                    board[row][col] = 1;
                }
            }
        }
    }

    /**
     * Only past the logo and title (gameState above 1); forces a full repaint on the next frame.
     */
    public final void resetRedrawFlags() {

        if(gameState > 1) {
            redrawBackground = 1;
            redrawBoard = 1;
            redrawPiece = 1;
            redrawNext = 1;
            redrawMoving = 0;
            messageCount = 0;
        }
    }


    /**
     * Draws number with the numbers strip, one 6 by 7 digit at a time, from the rightmost digit at
     * xNumber going left. number is consumed down to 0, and the do-while still draws a single 0
     * for zero. eraseNumber = 1 switches to the strip row 7 px lower.
     */
    public final void drawNumber(Graphics gfc) {
        digit = 0;
        do {
            gfc.setClip( xNumber-(digit*6), yNumber, 6, 7 );
            if(eraseNumber == 1) {
                numberOffset = 7;
            }
            // draw the digit out of the numbers strip
            gfc.drawImage(numbersImg, xNumber-((number%10)+digit)*6, yNumber-numberOffset, Graphics.TOP | Graphics.LEFT);
            // next 10er digit
            number = number/10;
            // increment digit
            digit++;
        } while(number > 0);
        // reset number erasure flag
        eraseNumber = 0;
        // Restores the full 101 by 80 clip the other draw methods expect.
        gfc.setClip(0, 0, 101, 80);
    }

    /**
     * Called once per frame; each state block below tests gameState in turn and draws or advances
     * that state.
     */
    public final void drawFrame(Graphics gf) {
        // show logo screen
        if(gameState == 0) {
            // 20 frames of logo. handleAction sets logoCount to 0 so the next frame leaves at
            // once, and the title block below then draws in that same frame.
            if(--logoCount <= 0) {
                gameState = 1;
                logoCount = 20;
            } else {
                canvas.backgroundPhase = 1;
                gf.drawImage(logoImg, 50, 1, Graphics.TOP | Graphics.HCENTER);
                setColor(gf, 0, 0, 0);
                drawText(gf, "Copyright (c) 2002", 50, 48, Graphics.TOP | Graphics.HCENTER);
                drawText(gf, "Sample Studio", 50, 59, Graphics.TOP | Graphics.HCENTER);
                drawText(gf, "All rights reserved.", 50, 70, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // show game title screen
        if(gameState == 1) {
            canvas.backgroundPhase = 0;
            gf.drawImage(titleImg, 50, 2, Graphics.TOP | Graphics.HCENTER);

            // prevent selection to rise too far
            if(menuState < 0) menuState = 3;
            // prevent selection to fall to far
            else if(menuState > 3) menuState = 0;

            switch(menuMode) {
                case 0:
                    switch(menuState) {
                        case 0: menuText = "<< Start game >>"; break;
                        case 1: menuText = "<< Instructions >>"; break;
                        case 2: menuText = "<< High score >>"; break;
                        case 3: menuText = "<< Exit game >>"; break;
                    }
                    break;
                case 1:
                    menuText = "<< " + highScore + " >>";
                    break;
            }

            setColor(gf, 255, 255, 255);
            drawText(gf, menuText, 49, 65, Graphics.TOP | Graphics.HCENTER);
        }

        // display the game over screen with final score
        if( gameState == 3)
        {
            gf.setClip(0, 0, 101, 80);
            canvas.backgroundPhase = 0;
            gf.drawImage(gameOverImg, 50, 0, Graphics.TOP | Graphics.HCENTER);

            // display scores
            if(messageCount > 0) {
                messageCount--;
            } else {
                messageCount = 212;
            }

            setColor(gf, 0, 0, 0);

            if(messageCount >= 140) {
                number = score;
                // centered form
                int left = 50-(31+Integer.toString(number).length()*6)/2;
                // reset number
                gf.fillRect( 0, 67, 101, 8 );
                // "score" bitmap
                gf.drawImage(scoreImg, left, 67, Graphics.TOP | Graphics.LEFT);
                xNumber = left+25+Integer.toString(number).length()*6;
                yNumber = 67;
                drawNumber(gf);
            } else if(messageCount >= 70) {
                number = totalLines;
                // centered form
                int left = 50-(28+Integer.toString(number).length()*6)/2;
                // reset number
                gf.fillRect( 0, 67, 101, 8 );

                // "lines" bitmap
                gf.drawImage(linesImg, left, 67, Graphics.TOP | Graphics.LEFT);
                xNumber = left+22+Integer.toString(number).length()*6;
                drawNumber(gf);

            } else if(messageCount >= 0){
                // pieces placed
                number = pieceCount;
                // centered form
                int left = 50-(33+Integer.toString(number).length()*6)/2;
                // reset number
                gf.fillRect( 0, 67, 101, 8 );

                // "pieces" bitmap
                gf.drawImage(piecesImg, left, 67, Graphics.TOP | Graphics.LEFT);
                xNumber = left+27+Integer.toString(number).length()*6;
                drawNumber(gf);
            }
        }
        // The state blocks run in this order, so a change made above carries into the same frame:
        // state 5 turning into 2 draws a state-2 frame at once, while a 6 set in the state-5 block
        // starts next frame.
        if(gameState == 6) {
            drawExplosion(gf);
        }

        // short pause after lines were cleared
        if(gameState == 5) {
            // Holds 20 frames after a clear, then either hands off to the explosion, which starts
            // on the next frame, or redraws everything and resumes play with a fresh timer.
            if(paused > 0) paused--;
            else if( bombReady == 1 ) {
                gameState = 6;
            } else {
                drawBoard(gf);
                gameState = 2;
                drawNextPiece(gf);
                drawPiece(gf);
                dropInterval = dropInterval-4;
                updateTimer = dropInterval;
            }
        }

        // draw the game board and tiles
        if(gameState == 2)
        {
            // Applies one queued step. checkCollision tests only the border value 3, so the piece
            // may pass over placed cells; a refused step is discarded.
            if(moveRequested == 1)
            {
                moveRequested = 0;
                collision = 0;
                checkCollision(gf);
                if(collision == 0) {
                    pieceCol = pieceCol+newCol;
                    pieceRow = pieceRow+newRow;
                    drawnCol = pieceCol;
                    drawnRow = pieceRow;
                    redrawMoving = 1;
                    redrawPiece = 1;
                } else {
                    newCol = 0;
                    newRow = 0;
                }
            }
            // Each frame costs 3 ticks; once the timer is out, handleAction places the piece or
            // ends the game.
            updateTimer -= 3;
            if(updateTimer <= 0) {
                // drop the current tile when the timer runs out
                handleAction();
            }
            // check if background needs to be redrawn
            if(redrawBackground == 1)
            {
                drawEnigmaScreen(gf);
                redrawBackground = 0;
            }
            // check if board needs to be redrawn
            if(redrawBoard == 1)
            {
                drawBoard(gf);
                redrawBoard = 0;
            }
            // A stamped piece: repaint its box, look for full lines, and if any are found, draw
            // the clear and start the 20-frame pause of state 5.
            if(piecePlaced == 1) {
                drawSettledRegion(gf);
                piecePlaced = 0;
                checkLines(gf);
                if(completedLines > 0) {
                    clearLines(gf);
                    paused = 20;
                    gameState = 5;
                }
                // The next piece is spawned while the pause runs, but it is drawn only when the
                // state-5 pause ends.
                spawnPiece();
                if(paused == 0) {
                    redrawNext = 1;
                    redrawPiece = 1;
                }
            }
            if(redrawNext == 1)
            {
                drawNextPiece(gf);
                redrawNext = 0;
            }
            if(redrawMoving == 1) {
                drawMovingArea(gf);
                redrawMoving = 0;
            }
            // check if only the current tile needs to be redrawn
            if(redrawPiece == 1)
            {
                drawPiece(gf);
                redrawPiece = 0;
            }
            if(dropLock == 1) {
                // clear lines that are done
                clearLines(gf);
                dropLock = 0;
            }
            // While a bomb is on the board it is redrawn, and its timer advanced, on every play
            // frame.
            if(bombActive == 1) {
                drawBomb(gf);
            }
            // The meter and text are redrawn on every play frame after the field.
            drawHud(gf);
        }
    }

    /**
     * Keeps the larger score as highScore, stores it and returns to the logo state.
     */
    public final void gameOver() {
        // save score
        if(score > highScore) {
            highScore = score;
        }
        saveHighScore();
        gameState = 0;
    }

    /**
     * Paints the static frame: a black screen, a white outline around the helix meter area that
     * drawHud clips to 77,24,11,45, and the side image.
     */
    public final void drawEnigmaScreen(Graphics gfc) {

        // restore clip area
        gfc.setClip( 0, 0, 101, 80 );
        // draw black screen
        setColor( gfc, 0, 0, 0 );
        gfc.fillRect( 0, 0, 101, 80 );
        setColor( gfc, 255, 255, 255 );
        gfc.drawRect( 75, 22, 14, 48 );

        // draw enigma mask
        gfc.drawImage(enigmaImg, 92, 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repaints the 10 by 10 field: empty cells as white 7 px squares, placed cells with placedImg.
     * Other codes are not drawn here; bombs come from drawBomb, and the border stays the black of
     * the background.
     */
    public final void drawBoard(Graphics gf) {
        setColor(gf, 255, 255, 255);

        for(row = 4; row <= 13; row++) {
            for(col = 4; col <= 13; col++) {
                int cell = board[row][col];
                xpos = col * 7-27;
                ypos = row * 7-27;
                switch(cell) {
                    case 1:
                        gf.fillRect(xpos, ypos, 7, 7);
                        break;
                    case 2:
                        gf.drawImage(placedImg, xpos, ypos, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
        }
    }

    /**
     * Adds to collision if any filled cell of the piece, shifted by the pending newRow and newCol,
     * would land on a border cell 3; placed blocks do not count. Setting both indices to 99 ends
     * both loops at the first hit, so one call adds at most 1.
     */
    public final void checkCollision(Graphics gf ) {
        int r, c;
        for(r=0;r<=3;r++) {
            for(c=0;c<=3;c++) {
                if(piece[r][c] >= 1) {
                    if(board[(r+pieceRow+newRow)][(c+pieceCol+newCol)] == 3) {
                        collision++;
                        c = 99;
                        r = 99;
                    }
                }
            }
        }
    }

    /**
     * Repaints the field under the piece's old and new box after a move. drawnRow and drawnCol
     * already hold the new position, so the box is widened by one cell on the side the piece left:
     * after a step left (newCol -1) the old rightmost column is endCol+1.
     */
    public final void drawMovingArea(Graphics gf) {
        int r, c;
        // calculate where old piece was
        int startRow = drawnRow;
        int endRow = drawnRow+3;
        int startCol = drawnCol;
        int endCol = drawnCol+3;
        // newCol is tested first, so only one axis is widened; with no step pending, as after a
        // rotation, the final branch still adds the row above.
        if(newCol == -1) {
            // include the column the piece left
            endCol++;
        } else if(newCol == 1) {
            // include the column the piece left
            startCol--;
        } else if(newRow == -1) {
            // include the row the piece left
            endRow++;
        } else {
            // include the row the piece left
            startRow--;
        }
        // Limits painting to the field area, pixels 1 to 70.
        gf.setClip( 1, 1, 70, 70 );
        setColor(gf, 255, 255, 255);
        // draw over old piece area
        for(r=startRow; r <= endRow; r++ ) {
            for(c=startCol; c <= endCol; c++) {
                int cell = board[r][c];
                int x = c * 7-27;
                int y = r * 7-27;
                if(cell == 1) {
                    gf.fillRect(x, y, 7, 7);
                } else if(cell == 2) {
                    gf.drawImage(placedImg, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        gf.setClip( 0, 0, 101, 80 );

        // reset moving direction
        newCol = 0;
        newRow = 0;
    }

    /**
     * Draws the piece over what drawMovingArea or drawBoard left. Block cells are black where the
     * field is empty and use invalidImg where it is occupied, and eraser cells use one of two
     * eraser images. Mask values 0 and 5 draw nothing.
     */
    public final void drawPiece(Graphics gf) {

        gf.setClip( 1, 1, 70, 70 );
        setColor(gf, 0, 0, 0);

        for(row = drawnRow; row <= drawnRow+3; row++) {
            for(col = drawnCol; col <= drawnCol+3; col++) {
                int pc = col-drawnCol;
                int pr = row-drawnRow;
                int cell = board[row][col];
                int x = col * 7-27;
                int y = row * 7-27;
                switch(piece[pr][pc]) {
                    case 1:
                        if(cell == 1) {
                            gf.fillRect(x, y, 7, 7);
                        } else if(cell >= 2) {
                            gf.drawImage(invalidImg, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    case 4:
                        if(cell == 1) {
                            gf.drawImage(eraserImg, x, y, Graphics.TOP | Graphics.LEFT);
                        } else if(cell >= 2) {
                            gf.drawImage(eraserFilledImg, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                }
            }
        }
        gf.setClip(0, 0, 101, 80);
    }

    /**
     * Clears the 18 by 18 preview box at 73,2 and draws nextPiece in 4 px cells, with blocks
     * filled and eraser cells as circles.
     */
    public final void drawNextPiece(Graphics gf) {

        gf.setClip(0, 0, 101, 80);
        setColor(gf, 255, 255, 255);
        gf.fillRect(73, 2, 18, 18);
        setColor(gf, 0, 0, 0);

        for(int p = 0; p <= 3; p++) {
            for(int q = 0; q <= 3; q++) {
                if(nextPiece[p][q] == 1) {
                    gf.fillRect(74 + (q*4), 3 + ( p*4 ), 4, 4 );
                } else if(nextPiece[p][q] == 4) {
                    gf.drawArc(74 + (q*4), 3 + ( p*4 ), 4, 4, 0, 360);
                }
            }
        }
    }

    /**
     * Updates the speed meter on every play frame and redraws one text line when messageCount
     * passes 200, 100 or 0: combo, score and lines.
     */
    public final void drawHud( Graphics gf ) {

        // Stops at -1, so after a clear sets 201 the combo line shows on that frame, the score 100
        // play frames later and the lines after 200; the last line then stays.
        if(messageCount > -1) messageCount--;

        // draw speed meter
        gf.setClip(0, 0, 101, 80);
        gf.setClip(77, 24, 11, 45);
        // Helix frames are 11 px wide, each held 4 ticks, 8 frames in all, since helixTick wraps at
        // 32. The height follows updateTimer: 900 puts the top at y 23 and 0 at y 68, so the helix
        // sinks as the drop nears.
        gf.drawImage(helixImg, 77-(helixTick/4)*11, 68-(updateTimer/20), Graphics.TOP | Graphics.LEFT);

        helixTick++;

        if((helixTick/4) > 7) helixTick = 0;

        setColor(gf, 0, 0, 0);
        // A black line one pixel above the helix top.
        gf.drawLine(77, 67-(updateTimer/20), 88, 67-(updateTimer/20));

        gf.setClip(0, 72, 101, 9);
        setColor(gf, 0, 0, 0);

        if(messageCount == 200) {
            // reset number
            gf.fillRect( 0, 71, 76, 8 );
            // "combo" bitmap right of the number
            gf.drawImage(comboImg, 4+Integer.toString(comboLines).length()*6, 72, Graphics.TOP | Graphics.LEFT);
            number = comboLines;
            xNumber = 1+(Integer.toString(number).length()-1)*6;
            yNumber = 72;
            drawNumber(gf);
        } else if(messageCount == 100) {
            // reset number
            gf.fillRect( 0, 71, 76, 8 );
            // "score" bitmap
            gf.drawImage(scoreImg, 1, 72, Graphics.TOP | Graphics.LEFT);
            number = score;
            // xNumber is chosen so the leftmost digit starts at x 31 after the label for any digit
            // count; the lines branch below puts it at x 28.
            xNumber = 25+Integer.toString(number).length()*6;
            yNumber = 72;
            drawNumber(gf);
        } else if(messageCount == 0) {
            // reset number
            gf.fillRect( 0, 71, 76, 8 );
            // "lines" bitmap
            gf.drawImage(linesImg, 1, 72, Graphics.TOP | Graphics.LEFT);
            number = totalLines;
            xNumber = 22+Integer.toString(number).length()*6;
            yNumber = 72;
            drawNumber(gf);
        }
        gf.setClip(0, 0, 101, 80);
    }

    /**
     * Repaints the piece's 4 by 4 box from the board after stamping, showing the new placed cells
     * and the cells an eraser emptied.
     */
    public final void drawSettledRegion(Graphics gf) {

        gf.setClip(1, 1, 70, 70);

        for(row=pieceRow; row <= pieceRow+3; row++) {
            for(col=pieceCol; col <= pieceCol+3; col++) {
                int cell = board[row][col];
                xpos = col * 7-27;
                ypos = row * 7-27;
                switch(cell) {
                    case 1:
                        setColor(gf, 255, 255, 255);
                        gf.fillRect(xpos, ypos, 7, 7 );
                        break;
                    case 2:
                        gf.drawImage(placedImg, xpos, ypos, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
        }
    }

    /**
     * Marks full lines that pass through the piece box. A line is full when none of its 10 cells
     * is empty (1); bombs and other codes count as filled, and a full line that holds the bomb
     * sets bombReady. Only cells inside the box can have been filled by the stamp, so lines
     * outside it are not checked.
     */
    public final void checkLines(Graphics gf) {
        bombInLine = 0;
        checkStartCol = pieceCol;
        checkStartRow = pieceRow;
        // make sure only board is scanned
        if(checkStartCol < 4) checkStartCol = 4;
        if(checkStartRow < 4) checkStartRow = 4;
        // set range to be checked
        checkEndCol = pieceCol+3;
        checkEndRow = pieceRow+3;
        // out of board?
        if(checkEndCol > 13) checkEndCol = 13;
        if(checkEndRow > 13) checkEndRow = 13;
        // columns: a line is complete when no empty cell is left
        for(int c = checkStartCol; c <= checkEndCol; c++) {
            bombInLine = 0;
            emptyCells = 0;
            for(int r = 4; r <= 13; r++) {
                switch(board[r][c]) {
                    case 1:
                        emptyCells++;
                        break;
                    case 8:
                        bombInLine = 1;
                        break;
                }
            }
            if(emptyCells == 0) {
                if(bombInLine == 1) {
                    bombReady = 1;
                }
                clearedColCount++;
                clearedCols[c] = 1;
                completedLines++;
            }
        }
        // rows
        for(int r = checkStartRow; r <= checkEndRow; r++) {
            bombInLine = 0;
            emptyCells = 0;
            for(int c = 4; c <= 13; c++) {
                switch(board[r][c]) {
                    case 1:
                        emptyCells++;
                        break;
                    case 8:
                        bombInLine = 1;
                        break;
                }
            }
            if(emptyCells == 0) {
                if(bombInLine == 1) {
                    bombReady = 1;
                }
                clearedRowCount++;
                clearedRows[r] = 1;
                completedLines++;
            }
        }
        // if there are no complete lines, restart drop timer
        if(completedLines == 0) updateTimer = dropInterval;
    }

    /**
     * Animates the marked lines with a white band and a 3 px black bar, empties them in the board,
     * zeroes the flags and scores. A full row and a full column each count, and a bomb cell in a
     * full line is emptied too.
     */
    public final void clearLines(Graphics gf) {
        // clear rows
        for(row = pieceRow; row <= pieceRow+3; row++) {
            // calculate y position
            ypos = ((row-4)*7)+1;
            if(clearedRows[row] == 1) {
                // draw white field
                setColor(gf, 255, 255, 255);
                gf.fillRect(1, ypos, 70, 7);
                // draw line
                setColor(gf, 0, 0, 0);
                gf.fillRect(1, ypos+2, 70, 3);
            }
        }
        // clear columns
        for(col = pieceCol; col <= pieceCol+3; col++) {
            // calculate x position
            xpos = ((col-4)*7)+1;
            if(clearedCols[col] == 1) {
                // draw white field
                setColor(gf, 255, 255, 255);
                gf.fillRect(xpos, 1, 7, 70);
                // draw line
                setColor(gf, 0, 0, 0);
                gf.fillRect(xpos+2, 1, 3, 70);
            }
        }
        // empty all of the columns that need to be cleared
        for(col = 4; col <= 13; col++) {
            if(clearedCols[col] == 1) {
                for(row = 4; row <= 13; row++) {
                    board[row][col] = 1;
                }
            }
        }
        // empty all of the rows that need to be cleared
        for(row = 4; row <= 13; row++) {
            if(clearedRows[row] == 1) {
                for(col = 4; col <= 13; col++) {
                    board[row][col] = 1;
                }
            }
        }
        // One loop resets both arrays because rows and columns share the range 4 to 13.
        for(row = 4; row <= 13; row++) {
            clearedRows[row] = 0;
            clearedCols[row] = 0;
        }

        // reset message countdown
        messageCount = 201;
        // speed up
        dropInterval = dropInterval-2;
        // score
        score += completedLines*completedLines*100;
        comboLines = completedLines;
        completedLines = 0;
        // clearedColCount and clearedRowCount add up from startGame on, so totalLines is the game
        // total, not this clear.
        totalLines = (clearedColCount+clearedRowCount);
    }

    /**
     * Makes the preview the current piece, refreshes the preview, counts the piece with 10 points,
     * may place a bomb and puts the box back at 7,7. A spawn over occupied cells is not refused
     * here; handleAction rejects placement while any block cell sits on one.
     */
    public final void spawnPiece() {
        // transfer the random next piece into current tile
        for(row=0; row <= 3; row++ ) {
            for(col=0; col <= 3; col++) {
                piece[row][col] = nextPiece[row][col];
            }
        }
        // clear the random next piece
        for(row=0; row <= 3; row++ ) {
            for(col=0; col <= 3; col++) {
                nextPiece[row][col] = 0;
            }
        }
        // increment pieces dropped
        pieceCount++;
        piecesSinceBomb++;
        // every 20 pieces try to place a bomb on an empty cell
        if(piecesSinceBomb == 20 && bombActive == 0) {
            bombCol = 6+RandomUtil.nextInt(6);
            bombRow = 6+RandomUtil.nextInt(6);
            if(board[bombRow][bombCol] == 1) {
                board[bombRow][bombCol] = 8;
                bombActive = 1;
                // Counted down once per drawBomb call, one per state-2 frame while the bomb is
                // active; running out returns the cell to empty.
                bombTimer = 2500;
            }
            piecesSinceBomb = 0;
        }

        // increment score
        score += 10;
        // reset position
        pieceCol = 7;
        pieceRow = 7;
        drawnCol = pieceCol;
        drawnRow = pieceRow;
        // get new random piece for next
        pieceType = nextType;
        // Rerolls bias the preview toward types 0 to 9. A 2 is rerolled, a value above 9 is
        // rerolled up to twice and one above 15 once more. A final 2 is replaced by a draw from
        // nextInt(10) and a 15 by 8, so shape 15 does not come from here.
        nextType = RandomUtil.nextInt(18);

        if(nextType == 2) {
            nextType = RandomUtil.nextInt(18);
        }
        if(nextType>9) {
            nextType = RandomUtil.nextInt(18);
        }
        if(nextType>9) {
            nextType = RandomUtil.nextInt(18);
        }
        if(nextType>15) {
            nextType = RandomUtil.nextInt(18);
        }
        if(nextType == 2) {
            nextType = RandomUtil.nextInt(10);
        } else if(nextType== 15) {
            nextType = 8;
        }
        // setPieceShape reads pieceType, which now holds the old nextType, and writes into the
        // just-zeroed nextPiece.
        setPieceShape();
        redrawNext = 1;
    }

    /**
     * Counts the bomb timer down once per call and draws the next frame of the 5 px wide bomb
     * strip in the bomb's cell. bombFrame cycles through 13 values, so strip frames 0 to 5 each
     * last two calls and frame 6 one call.
     */
    public final void drawBomb(Graphics gf) {
        bombTimer--;
        if((bombFrame/2) >= 6) bombFrame = 0;
        else bombFrame ++;
        setColor(gf, 255, 255, 255);
        // reset clip area
        gf.setClip((bombCol*7)-27, (bombRow*7)-27, 7, 7);
        gf.fillRect((bombCol*7)-27, (bombRow*7)-27, 7, 7);
        // set animation clip area
        gf.setClip((bombCol*7)-26, (bombRow*7)-26, 5, 5);
        gf.drawImage(bombImg, ((bombCol*7)-26)-((bombFrame/2)*5), (bombRow*7)-26, Graphics.TOP | Graphics.LEFT);
        // free area when the bomb times out
        if(bombTimer <= 0) {
            bombActive = 0;
            piecesSinceBomb = 0;
            board[bombRow][bombCol] = 1;
            setColor(gf, 255, 255, 255);
            gf.fillRect((bombCol*7)-27, (bombRow*7)-27, 7, 7);
        }
    }

    /**
     * Runs while gameState is 6. The first call empties every placed cell in the 5 by 5 square
     * centred on the bomb and removes the bomb, and each call draws one explosion frame. The last
     * call whitens that square, asks for a full repaint and returns to play.
     */
    public final void drawExplosion( Graphics gf ) {
        // explode squares
        if(bombReady == 1) {
            // Only placed cells (2) are emptied; the bomb cell is set empty just after, and other
            // codes in the square are left as they are.
            for(row=bombRow-2; row <= bombRow+2; row++) {
                for(col=bombCol-2; col <= bombCol+2; col++) {
                    if(board[row][col] == 2) {
                        board[row][col] = 1;
                    }
                }
            }
            bombActive = 0;
            piecesSinceBomb = 0;
            bombReady = 0;
            explosionActive = 1;
            explosionTick = 0;
            board[bombRow][bombCol] = 1;
        }
        //draw image animation
        if( explosionActive == 1 ) {
            // refresh explosion area
            xpos = ((bombCol-6)*7)+1;
            ypos = ((bombRow-6)*7)+1;
            gf.setClip(1, 1, 69, 69);
            gf.drawImage(explosionImgs[explosionTick/2], xpos+17, ypos+17, Graphics.VCENTER | Graphics.HCENTER);
            gf.setClip(0, 0, 101, 80);
            // 11 frames of two ticks each; the animation ends when explosionTick reaches 22.
            explosionTick++;
            if((explosionTick/2) > 10) {
                bombActive = 0;
                explosionTick = 0;
                explosionActive = 0;
                bombCol = 0;
                bombRow = 0;
                // refresh explosion area
                setColor(gf, 255, 255, 255);
                // 35 px is the 5 by 5 cell square.
                gf.fillRect(xpos, ypos, 35, 35);
                gf.setClip(0, 0, 101, 80);
                redrawBoard = 1;
                redrawPiece = 1;
                redrawNext = 1;
                gameState = 2;

            }
        }
    }

    /**
     * Writes the shape of pieceType into nextPiece. Only the set cells are written, so nextPiece
     * must already be zero, as it is after spawnPiece clears it or startGame allocates it. Types 0
     * to 9, 16 and 17 use blocks (1), 10 to 14 eraser cells (4), and 15 one marker cell (5).
     */
    public final void setPieceShape() {
        switch(pieceType) {
            // line
            case 0:
                nextPiece[1][0] = 1;
                nextPiece[1][1] = 1;
                nextPiece[1][2] = 1;
                nextPiece[1][3] = 1;
                break;
            case 1:
                nextPiece[1][0] = 1;
                nextPiece[1][1] = 1;
                nextPiece[1][2] = 1;
                nextPiece[2][2] = 1;
                break;
            case 2:
                nextPiece[1][0] = 1;
                nextPiece[1][1] = 1;
                nextPiece[2][1] = 1;
                nextPiece[3][1] = 1;
                nextPiece[3][2] = 1;
                break;
            // Square
            case 3:
                nextPiece[1][1] = 1;
                nextPiece[1][2] = 1;
                nextPiece[2][1] = 1;
                nextPiece[2][2] = 1;
                break;
            case 4:
                nextPiece[1][0] = 1;
                nextPiece[1][1] = 1;
                nextPiece[1][2] = 1;
                nextPiece[2][1] = 1;
                break;
            case 5:
                nextPiece[1][0] = 1;
                nextPiece[1][1] = 1;
                nextPiece[1][2] = 1;
                nextPiece[2][0] = 1;
                nextPiece[2][2] = 1;
                break;
            case 6:
                nextPiece[2][0] = 1;
                nextPiece[2][1] = 1;
                nextPiece[1][1] = 1;
                nextPiece[1][2] = 1;
                break;
            case 7:
                nextPiece[1][0] = 1;
                nextPiece[1][1] = 1;
                nextPiece[2][1] = 1;
                nextPiece[2][2] = 1;
                break;
            case 8:
                nextPiece[1][1] = 1;
                nextPiece[2][1] = 1;
                nextPiece[2][2] = 1;
                break;
            case 9:
                nextPiece[1][0] = 1;
                nextPiece[1][1] = 1;
                nextPiece[1][2] = 1;
                nextPiece[2][0] = 1;
                break;
            // eraser pieces
            case 10:
                nextPiece[0][1] = 4;
                nextPiece[1][0] = 4;
                nextPiece[1][1] = 4;
                nextPiece[1][2] = 4;
                nextPiece[2][1] = 4;
                break;
            case 11:
                nextPiece[1][0] = 4;
                nextPiece[1][1] = 4;
                nextPiece[1][2] = 4;
                nextPiece[1][3] = 4;
                break;
            case 12:
                nextPiece[1][1] = 4;
                nextPiece[1][2] = 4;
                nextPiece[1][3] = 4;
                nextPiece[2][3] = 4;
                break;
            case 13:
                nextPiece[2][0] = 4;
                nextPiece[2][1] = 4;
                nextPiece[1][1] = 4;
                nextPiece[1][2] = 4;
                break;
            case 14:
                nextPiece[1][0] = 4;
                nextPiece[1][1] = 4;
                nextPiece[1][2] = 4;
                nextPiece[2][1] = 4;
                break;
            case 15:
                nextPiece[1][1] = 5;
                break;
            case 16:
                nextPiece[0][0] = 1;
                nextPiece[1][0] = 1;
                nextPiece[1][1] = 1;
                nextPiece[2][1] = 1;
                nextPiece[2][2] = 1;
                break;
            case 17:
                nextPiece[1][0] = 1;
                nextPiece[0][1] = 1;
                nextPiece[1][1] = 1;
                nextPiece[2][1] = 1;
                nextPiece[1][2] = 1;
                break;
        }
    }

    // select / drop action
    public final void handleAction() {
        // Select or drop, depending on state: skips the logo, acts on the menu, restarts from game
        // over, or in play tries to stamp the piece. drawFrame also calls it when the drop timer
        // runs out.
        if(gameState == 0) {
            logoCount = 0;
        } else if(gameState == 1) {
            switch(menuMode) {
                case 0:
                    switch(menuState) {
                        case 0:
                            gameState = 2;
                            startGame(1);
                            break;
                        case 1:
                            canvas.showHelp();
                            break;
                        case 2:
                            menuMode = 1;
                            break;
                        case 3:
                            canvas.midlet.quitApp();
                            break;
                    }
                    break;
                case 1:
                    menuMode = 0;
                    menuState = 0;
                    break;
            }
            // Any menu action returns the selection to the first entry.
            menuState = 0;
        } else if(gameState == 3) {
            // Leaves the game-over screen for the logo with a fresh game already set up.
            score = 0;
            gameState = 0;
            startGame(1);
        } else if(gameState == 2) {
            // piece may only be placed on empty cells
            collision = 0;
            // Only block (1) and marker (5) cells must land on empty cells. Eraser cells (4) are
            // not checked, so an all-eraser piece can be stamped wherever it sits.
            for(int r = 0; r <= 3; r++) {
                for(int c = 0; c <= 3; c++) {
                    switch(piece[r][c]) {
                        case 1:
                            if(board[r+pieceRow][c+pieceCol] >= 2) {
                                collision++;
                                c = 99;
                                r = 99;
                            }
                            break;
                        case 5:
                            if(board[r+pieceRow][c+pieceCol] >= 2) {
                                collision++;
                                c = 99;
                                r = 99;
                            }
                            break;
                    }
                }
            }
            // A timer-driven call that finds the piece blocked ends the game, and an unblocked one
            // restarts the timer. A blocked call from the player with time left does nothing.
            if(updateTimer <= 0) {
                if(collision > 0) {
                    if(score > highScore) {
                        highScore = score;
                        saveHighScore();
                    }
                    messageCount = 212;
                    gameState = 3;
                } else {
                    updateTimer = dropInterval;
                }
            }
            if(collision == 0) {
                // Picked up by the piecePlaced check in drawFrame, which redraws the footprint,
                // checks lines and spawns the next piece.
                piecePlaced = 1;
                // Blocks become placed (2), eraser cells empty whatever they cover except the
                // bomb, and marker cells write 5.
                for(row = 0; row <= 3; row++) {
                    for(col = 0; col <= 3; col++) {
                        switch(piece[row][col]) {
                            case 1:
                                board[row+pieceRow][col+pieceCol] = 2;
                                break;
                            case 4:
                                if(board[row+pieceRow][col+pieceCol] != 8) {
                                    board[row+pieceRow][col+pieceCol] = 1;
                                }
                                break;
                            case 5:
                                board[row+pieceRow][col+pieceCol] = 5;
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * In play, queues a one-cell step left, but only when no step is pending. On the title screen
     * it moves to the previous menu entry, or leaves the high-score view.
     */
    public final void moveLeft() {
        if(gameState == 2 && newCol == 0 && newRow == 0) {
            newCol = -1;
            moveRequested = 1;
        } else if(gameState == 1) {
            if(menuMode == 0) {
                menuState--;
            } else {
                menuMode = 0;
                menuState = 0;
            }
        }
    }

    /**
     * Mirror of moveLeft: a step right, or the next menu entry.
     */
    public final void moveRight() {
        if(gameState == 2 && newCol == 0 && newRow == 0) {
            newCol = 1;
            moveRequested = 1;
        } else if(gameState == 1) {
            if(menuMode == 0) {
                menuState++;
            } else {
                menuMode = 0;
                menuState = 0;
            }
        }
    }

    /**
     * Queues a step up; does nothing outside play.
     */
    public final void moveUp() {
        if(gameState == 2 && newCol == 0 && newRow == 0) {
            newRow = -1;
            moveRequested = 1;
        }
    }

    /**
     * Queues a step down; does nothing outside play.
     */
    public final void moveDown() {
        if(gameState == 2 && newCol == 0 && newRow == 0) {
            newRow = 1;
            moveRequested = 1;
        }
    }

    /**
     * Turns the mask a quarter turn within the 4 by 4 box with piece[r][c] = saved[3-c][r], so a
     * bar in row 1 ends up in column 2. Any filled cell landing on a border cell undoes the turn;
     * placed blocks do not block it. The box does not move, and drawMovingArea repaints it with no
     * step pending.
     */
    public final void rotateClockwise() {
        if(gameState == 2) {
            collision = 0;
            int[][] saved = new int[4][4];
            for(row = 0; row < 4; row++) {
                for(col = 0; col < 4; col++) {
                    saved[row][col] = piece[row][col];
                }
            }
            for(row = 0; row < 4; row++) {
                for(col = 0; col < 4; col++) {
                    piece[row][col] = saved[3-col][row];
                    if(board[row+pieceRow][col+pieceCol] == 3 && piece[row][col] >= 1) {
                        collision++;
                    }
                }
            }
            if(collision > 0) {
                // rotation hits the border - undo
                for(row = 0; row < 4; row++) {
                    for(col = 0; col < 4; col++) {
                        piece[row][col] = saved[row][col];
                    }
                }
            } else {
                drawnCol = pieceCol;
                drawnRow = pieceRow;
                redrawMoving = 1;
                redrawPiece = 1;
            }
        }
    }

    /**
     * Inverse turn with piece[r][c] = saved[c][3-r], so a bar in row 1 ends up in column 1. It
     * uses the same border-only check and undo as rotateClockwise.
     */
    public final void rotateCounterClockwise() {
        if(gameState == 2) {
            collision = 0;
            int[][] saved = new int[4][4];
            for(row = 0; row < 4; row++) {
                for(col = 0; col < 4; col++) {
                    saved[row][col] = piece[row][col];
                }
            }
            for(row = 0; row < 4; row++) {
                for(col = 0; col < 4; col++) {
                    piece[row][col] = saved[col][3-row];
                    if(board[row+pieceRow][col+pieceCol] == 3 && piece[row][col] >= 1) {
                        collision++;
                    }
                }
            }
            if(collision > 0) {
                // rotation hits the border - undo
                for(row = 0; row < 4; row++) {
                    for(col = 0; col < 4; col++) {
                        piece[row][col] = saved[row][col];
                    }
                }
            } else {
                drawnCol = pieceCol;
                drawnRow = pieceRow;
                redrawMoving = 1;
                redrawPiece = 1;
            }
        }
    }

    /**
     * Draws text in the small proportional font and returns its width in pixels. With a TOP anchor
     * the top is moved up by half the font height and down 2, so the given y ends up 2 px above
     * the text's vertical middle; x is moved right by 2.
     */
    public final int drawText(Graphics graphics, String text, int x, int y, int anchor) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);

        int fontHeight = font.getHeight();
        int textWidth = font.stringWidth(text);

        graphics.drawString(text, x+2, y-fontHeight/2+2, anchor);
        return textWidth;
    }

    /**
     * In colour mode passes the colour through. Otherwise it uses the smallest of the three
     * components as a grey level, so (200, 100, 50) becomes grey 50, while the black and white
     * used here stay black and white.
     */
    public final void setColor(Graphics graphics, int red, int green, int blue) {
        if(color) {
            graphics.setColor(red, green, blue);
        } else {
            // monochrome: use the darkest component as grey level
            int grey = green < red ? green : red;
            grey = blue < grey ? blue : grey;
            graphics.setColor(grey, grey, grey);
        }
    }
}
