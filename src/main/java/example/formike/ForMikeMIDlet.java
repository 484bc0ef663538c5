/*
 * Wires the MIDlet lifecycle to one game canvas and one help screen, both built once in the
 * constructor. startApp puts the canvas on the display and starts its game loop. pauseApp,
 * destroyApp and showHelp all stop that loop, and showHelp then swaps the help screen onto the
 * display. quitApp runs the destroy step before notifyDestroyed, so the loop is stopped before the
 * platform tears the application down.
 */
package example.formike;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.HelpScreen;

public class ForMikeMIDlet
    extends MIDlet
{
    public HelpScreen helpScreen;
    public GameCanvas gameCanvas;

    public ForMikeMIDlet ()
    {
        // The canvas is created first and is given the Display so it can check colour support
        // while it builds its board.
        gameCanvas = new GameCanvas (this, Display.getDisplay (this));
        helpScreen = new HelpScreen
            (this, "Enigma",
             new String [] { "The aim of Enigma is to place as " +
                             "many pieces on the board as possible. " +
                             "Each time a complete horizontal or " +
                             "vertical line is formed, it is cleared " +
                             "from the board giving you more room " +
                             "to put down extra pieces. " +
                             "The game will end when you run out of space. " +
                             "The '2', '4', '6' and '8' buttons can " +
                             "be used to move the current object, as can " +
                             "the directional keypad if your phone has one. " +
                             "Pressing '5' places the object, " +
                             "and '1', '7', '3' and '9' are used to rotate it. " +
                             "The bar at the side shows you how long " +
                             "you have before you are forced to drop " +
                             "the current piece. " +
                             "The next piece is shown in the " +
                             "top-right hand corner. " +
                             "Look out for the circular erasers " +
                             "and the flashing bombs which are " +
                             "useful in clearing pieces. " +
                             "Pressing '*' will restart the game." });
    }

    public final void showHelp ()
    {
        // Stopping first ends the canvas's repaint thread, so no frames are requested while the
        // help screen is showing.
        gameCanvas.stopGame ();
        Display.getDisplay (this).setCurrent (helpScreen);
    }
    
    public final void startApp ()
    {
        Display.getDisplay (this).setCurrent (gameCanvas);
        // Each call creates a new loop thread in the canvas, so resuming after pauseApp runs a new
        // thread instead of reviving the stopped one.
        gameCanvas.startGame ();
    }

    public final void pauseApp ()
    {
        gameCanvas.stopGame ();
    }

    public final void destroyApp (boolean unconditional)
    {
        gameCanvas.stopGame ();
    }

    public final void quitApp ()
    {
        destroyApp (false);
        notifyDestroyed ();
    }
}
