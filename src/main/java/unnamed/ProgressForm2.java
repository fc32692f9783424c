/*
 * A waiting screen with a status line and a 0–100 gauge that shows transfer progress and can be
 * cancelled. updateProgress turns a byte count and totalSize into a gauge value and a
 * "current/total" text. Callers set totalSize and unitSuffix beforehand, because every update
 * reads both. Cancel marks the current task of a CameraForm's queue as cancelled, when the context
 * is a CameraForm, and then returns to the previous screen.
 */
package unnamed;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

final public class ProgressForm2 extends Form implements CommandListener {
    public StringItem statusText;
    public Gauge progressGauge;
    private Command cancelCommand;
    private Displayable returnTo;
    public final ellarel.MainMIDlet midlet;
    public String unitSuffix = "";
    public long totalSize = 0;
    private long currentSize = 0L;
    private int percent = 0;
    /**
     * Object that opened this form; cancelling acts on it only when it is a CameraForm.
     */
    private final Object context;

    public ProgressForm2(final ellarel.MainMIDlet owner, final Displayable rs,
                                  final Object ctx) {
        super(Strings.pleaseWait);
        context=ctx;
        returnTo = rs;
        this.midlet = owner;
        this.totalSize = 0L;
        this.currentSize = 0L;
        this.percent = 0;
        this.progressGauge = new Gauge("wait...", true, 100, 0);
        this.statusText = new StringItem("", "");
        this.append(statusText);
        this.append("\n");
        this.append(progressGauge);
        this.cancelCommand = new Command(Strings.cancelLabel, Command.CANCEL, 1);
        this.addCommand(cancelCommand);
        this.setCommandListener(this);
    }

    final public void returnToPrevious() {
        // While an alert is active the screen is not switched, so the alert stays visible.
        if (MainMIDlet.alertHandler.active == false) {
            Display.getDisplay(this.midlet).setCurrent(returnTo);
        }
    }

    final public void commandAction(final Command cmd, final Displayable screen) {
        if (cmd == cancelCommand) {

                progressGauge.setLabel(Strings.pleaseWait);
                if (context instanceof CameraForm) {
                    TaskQueue queue = ((CameraForm) context).queue;
                    if (queue.current != null) {
                        queue.current.cancelled = true;
                    }
                }
                this.returnToPrevious();

        }
    }
    /**
     * With totalSize 2048 and sz 512 the gauge gets 512*100/2048 = 25, and the text reads "0/2"
     * plus the suffixes, because both numbers are shifted right by 10. A zero totalSize, or an sz
     * above it, fills the gauge.
     */
    public final void updateProgress(final long sz) {
        final int gmax = this.progressGauge.getMaxValue();
        this.currentSize = sz;
        if (this.totalSize != 0L) {
            if (this.currentSize <= this.totalSize) {
                this.percent = (int) ((this.currentSize * gmax) / this.totalSize);
            } else {
                this.percent = gmax;
            }
        } else {
            this.percent = gmax;
        }
       StringBuffer buffer=new StringBuffer();
       buffer.append(((int)sz)>>10);
       buffer.append(this.unitSuffix);
       buffer.append("/");
       buffer.append(((int)this.totalSize)>>10);
       buffer.append(this.unitSuffix);
       this.statusText.setText( buffer.toString());
        this.progressGauge.setValue(this.percent);
    }
}
