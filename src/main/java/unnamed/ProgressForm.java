/*
 * Shows a non-interactive gauge from 0 to 100 with status and detail text, an optional Cancel
 * command, and a timer that runs a ProgressTask every intervalMs milliseconds. Cancel stops the
 * session's work and returns to the main list.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class ProgressForm extends Form implements CommandListener {
  public AccountListScreen session;
  private Command actionCommand;
  private Displayable returnScreen;
  public Gauge gauge;
  private int count = 0;
  private int maxValue = 100;
  /**
   * Read only when startTimer schedules, so a change applies from the next start.
   */
  public int intervalMs = 600;
  private MIDlet midlet;
  private StringItem statusItem;
  private StringItem detailItem;
  public Timer timer;
  public TimerTask task;
  
  public ProgressForm(MIDlet m, Displayable returnScr, String title, boolean backWhenCancel){
    super(title);
    this.gauge = new Gauge(Strings.progressLabel, false, this.maxValue, 0);
    this.append(this.gauge);
    this.statusItem = new StringItem("", "");
    this.detailItem = new StringItem("", "");
    this.append(this.statusItem);
    this.append("\n");
    this.append(this.detailItem);
    // Without backWhenCancel no command or listener is set, so the user has no way to cancel.
    if (backWhenCancel){
      this.actionCommand = new Command(Strings.cancelLabel, Command.CANCEL, 1);
      this.addCommand(this.actionCommand);
      this.setCommandListener(this);
    }
    // session starts null; a caller must assign it before Cancel does more than reset the gauge
    // label.
    this.session = null;
    this.midlet = null;
    this.returnScreen = null;
  }
  
  public final void commandAction(Command c, Displayable s){
    if (c == this.actionCommand) {
      setGaugeLabel(Strings.progressLabel);
      if (this.session != null) {
        this.session.cancelled = true;
        MainMIDlet.connection.clearQueues();
        this.session.cancelProgress();
        this.session.state = Config.STATE_IDLE;
        this.session.midlet.showMainList();
      }
      if (this.midlet != null && this.returnScreen != null) {
        Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
      }
      return;
    }
  }
  
  public final void setGaugeLabel(String s){
    this.gauge.setLabel(s);
  }
  
  public final void setStatusText(String s){
    this.statusItem.setText(s);
  }
  
  public final void setDetailText(String s){
    this.detailItem.setText(s);
  }
  

  /**
   * Call stopTimer before starting again; this replaces timer and task without cancelling the
   * earlier ones.
   */
  public final void startTimer(){
    this.timer = new Timer();
    this.task = new ProgressTask(this);
    // The first run is immediate, then one every intervalMs; with the default 600, runs fall at 0,
    // 600, 1200 ms and so on.
    this.timer.schedule(this.task, 0, this.intervalMs);
  }
  
  /**
   * Each part is null-checked, so calling it twice or before startTimer only resets the gauge to
   * 0.
   */
  public final void stopTimer(){
    if (this.task != null) {
      this.task.cancel();
      this.task = null;
    }
    if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
    }
    this.gauge.setValue(0);
  }
  
}
