/*
 * Runs the game's display loop and input on one canvas. A background thread keeps requesting
 * repaints; paint clears the screen once, then centres the board's drawing area; key presses
 * become board moves, rotations and actions. The thread field is the stop signal shared by
 * startGame, stopGame and run, and the loop lives only while that field still names the running
 * thread.
 */
package unnamed;

import example.formike.ForMikeMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas
    extends Canvas
    implements CommandListener, Runnable
{
    /**
     * Target milliseconds per loop pass; run waits only for whatever part of this the repaint
     * request did not use.
     */
    public int frameDelay = 10;

    public int width;
    public int height;

    public final ForMikeMIDlet midlet;
    public final Command exitCommand;

    public final EnigmaGame board;
    /**
     * Volatile so that run, on its own thread, sees the null written by stopGame and leaves its
     * loop.
     */
    public volatile Thread thread = null;
    /**
     * Any value other than -1 triggers a one-off full-screen fill in paint, using this value
     * negated as the colour; paint then sets it to -1.
     */
    public int backgroundPhase = 1;
    public final boolean colorDisplay;

    public final void showHelp ()
    {
        midlet.showHelp ();
    }

    public final void showNotify ()
    {
        if (board != null)
            board.resetRedrawFlags ();
    }

    public GameCanvas (ForMikeMIDlet application, Display display)
    {
        width = getWidth ();
        height = getHeight ();
        midlet = application;

        colorDisplay = display.isColor ();
        board = new EnigmaGame (colorDisplay, this);

        setCommandListener (this);
        exitCommand = new Command ("Exit", Command.EXIT, 1);
        addCommand (exitCommand);
    }

    public final void commandAction (Command c, Displayable s)
    {
        if (c == exitCommand)
            midlet.quitApp ();
    }

    public final synchronized void startGame ()
    {
        // Replacing the field makes any earlier loop thread fail its identity check and exit, so
        // only the newest thread keeps repainting.
        thread = new Thread (this);
        thread.start();
        board.startGame (1);
    }

    public final synchronized void stopGame ()
    {
        thread = null;
    }

    public final void run ()
    {
        Thread currentThread = Thread.currentThread();

        try {
            while (currentThread == thread) {
                long timeBegin = System.currentTimeMillis ();
                repaint (0, 0, getWidth (), getHeight ());

                long timeEnd = System.currentTimeMillis ();
                long timeDiff = timeEnd - timeBegin;

                if (timeDiff < frameDelay) {
                    synchronized (this) {
                        // The wait needs the canvas's monitor. The guard keeps the argument
                        // positive, because wait(0) would block until notified; with frameDelay 10
                        // and 3 ms spent, it waits 7 ms.
                        wait (frameDelay - timeDiff);
                    }
                }
            }
        }
        catch (InterruptedException ie) {
        }
        catch (Exception e) {
        }
    }

    public final void paint (Graphics g)
    {
        try {
            if (backgroundPhase != -1) {
                g.translate (-g.getTranslateX (), -g.getTranslateY ());
                // With the initial phase of 1 the colour is -1; setColor keeps only the low 24
                // bits, which gives white.
                g.setColor (backgroundPhase * (-1));
                g.fillRect (0, 0, width, height);
                g.setColor (0);
                backgroundPhase = -1;
            }
        
            // center the 101x80 play area on the screen
            int left = (width - 101) >> 1;
            int top = (height - 80) >> 1;
            // The offset is taken relative to the current translation, so the absolute origin
            // lands at (left, top); on a 128x160 screen that is (13, 40).
            g.translate (left - g.getTranslateX (),
                         top  - g.getTranslateY ());

            board.drawFrame (g);
        }
        catch (Exception e) {
        }
    }

    public final void keyPressed (int keyCode)
    {
        try {
            switch (keyCode) {
            case KEY_NUM1:
                board.rotateClockwise ();
                break;
            case KEY_NUM3:
                board.rotateCounterClockwise ();
                break;
            case KEY_NUM7:
                board.rotateClockwise ();
                break;
            case KEY_NUM9:
                board.rotateCounterClockwise ();
                break;
            case KEY_NUM2:
                board.moveUp ();
                break;
            case KEY_NUM4:
                board.moveLeft ();
                break;
            case KEY_NUM6:
                board.moveRight ();
                break;
            case KEY_NUM8:
                board.moveDown ();
                break;
            case KEY_NUM5:
                board.handleAction ();
                break;
            case KEY_STAR:
                board.gameOver ();
                break;
            default:
                // Keys with no digit or star meaning fall back to their game action, which covers
                // directional keypads and fire.
                switch (getGameAction (keyCode)) {
                    case UP:
                        board.moveUp ();
                        break;
                    case LEFT:
                        board.moveLeft ();
                        break;
                    case RIGHT:
                        board.moveRight ();
                        break;
                    case DOWN:
                        board.moveDown ();
                        break;
                    case FIRE:
                        board.handleAction ();
                        break;
                }
            }
        }
        catch (Exception e) {
        }
    }
}
