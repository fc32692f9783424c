/*
 * Shows a message as a Form carrying a single OK command, plays the sound of the given AlertType,
 * and on any command switches back to the screen passed to show. Each show builds a new form and
 * overwrites the stored MIDlet and return screen, so only the latest call's return target is kept;
 * active is true while the popup is displayed.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Simple alert handler using Form-based popups.
 */
public final class AlertHandler implements CommandListener {

    private MIDlet midlet;
    private Displayable returnScreen;
    private Form alertForm;
    /**
     * Set true by show and cleared only when a command returns to a non-null return screen.
     */
    public boolean active = false;
    private Command okCommand;
    private Command cancelCommand;

    public AlertHandler() {
        okCommand = new Command(Strings.alertOkLabel, Command.OK, 1);
        cancelCommand = new Command(Strings.alertCancelLabel, Command.BACK, 2);
    }

    public final void show(String title, String caption, AlertType type,
            javax.microedition.midlet.MIDlet midlet, Displayable returnScreen) {

        // show it

        this.midlet = midlet;
        this.returnScreen = returnScreen;
        alertForm = new Form(title);
        alertForm.addCommand(okCommand);
        alertForm.append(caption);
        alertForm.setCommandListener(this);

        Display.getDisplay(midlet).setCurrent(alertForm);
        active = true;
        type.playSound(Display.getDisplay(midlet));
    }

    public final void commandAction(Command cmd, Displayable d) {
        // With no return screen, the alert simply stays displayed and remains active.
        if (this.returnScreen == null) {
            Display.getDisplay(midlet).setCurrent(alertForm);
            this.active = true;
        } else {
            Display.getDisplay(midlet).setCurrent(returnScreen);
            this.active = false;
        }
        // Pauses 25 ms after the switch to give the garbage collector time to run; an interrupt
        // only shortens the pause.
        try {
            System.gc();
            Thread.sleep(25);
        } catch (InterruptedException e) {
        }
    }
}
