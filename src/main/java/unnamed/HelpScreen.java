/*
 * Builds a titled form with one item appended per string in the text array and acts as its own
 * command listener, so choosing its only command, Back, hands control to the MIDlet's startApp.
 */
package unnamed;

import example.formike.ForMikeMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Screen that shows the instructions. Back returns to the game canvas and starts its frame thread
 * again.
 */
public class HelpScreen
    extends Form
    implements CommandListener
{
    public final ForMikeMIDlet midlet;
    public final Command backCommand;

    public HelpScreen (ForMikeMIDlet application, String title, String [] text)
    {
        super (title);
        midlet = application;

        for (int i = 0; i < text.length; i++)
            append (text [i]);

        setCommandListener (this);
        backCommand = new Command ("Back", Command.BACK, 1);
        addCommand (backCommand);
    }

    public final void commandAction (Command c, Displayable s)
    {
        // Only the Back command this form added is handled; any other command is ignored.
        if (c == backCommand)
            midlet.startApp ();
    }
}
