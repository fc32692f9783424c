/*
 * Shows a camera viewfinder and, on CAPTURE, takes a snapshot on a separate thread and hands the
 * bytes to an ImageCanvas. The constructor opens and realizes a capture player and adds CAPTURE
 * only when a VideoControl is found; a setup failure just leaves its text in the message item.
 * showPreview puts the form on screen and starts the player. startPreview and stopPreview share
 * the running flag under the form's lock, so each acts once per state change.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraForm extends Form implements Runnable, CommandListener {
  private boolean running;
  private Command captureCommand;
  private ImageCanvas photoView;
  private final Command exitCommand;
  public Displayable previousScreen;
  public byte[] snapshot;
  private StringItem messageItem;
  public final MainMIDlet midlet;
  public ProgressForm2 listener;
  public TaskQueue queue;
  public ComposeForm returnScreen;

  private Player player;
  private VideoControl videoControl;

  public String encoding;

  public CameraForm(MainMIDlet m, Displayable di, ComposeForm disp) {
    super("Camera");

    this.captureCommand = null;
    this.photoView = null;
    this.queue = null;
    this.encoding = null;

    // The labeled block lets both VideoControl outcomes leave through break watch; the catches
    // below handle failures from creating or realizing the player.
    watch: {
      running = false;
      player = null;
      videoControl = null;
      midlet = m;
      previousScreen = di;
      returnScreen = disp;
      queue = new TaskQueue();

      messageItem = new StringItem("Message ", "start");
      append(messageItem);

      exitCommand = new Command("EXIT", Command.EXIT, 1);
	  addCommand(exitCommand);

      setCommandListener(this);
      try{
            player = null;
            try {
              player = Manager.createPlayer("capture://image");
            }
            catch (Throwable t) {}
            if (player == null) {
              player = Manager.createPlayer("capture://video");
            }
            player.realize();

            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl != null) {
              // USE_GUI_PRIMITIVE returns an Item, so the viewfinder sits in this form below the
              // message.
              append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
              captureCommand = new Command("CAPTURE", Command.SCREEN, 1);
              addCommand(captureCommand);
              messageItem.setText("OK");
              break watch;
            }
            else{
              messageItem.setText("No video cont rol ");
              break watch;
            }

      } catch (IOException ioe) {
              messageItem.setText("IOException : " + ioe.getMessage());
      } catch (MediaException me) {
              messageItem.setText("Media Exception : " + me.getMessage());
      } catch (SecurityException se) {
          messageItem.setText(" Security Exception : " + se.getMessage());
      }
     }


  }

	public final void commandAction(Command comm, Displayable displ) {

		if (comm == exitCommand) {
                        // The camera is released before the compose screen given as returnScreen
                        // comes back.
                        this.close();
                        Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
			return;
		}

		if (comm == captureCommand) {
		// getSnapshot can block, so it runs on its own thread rather than the one delivering
		// commands; each press starts another thread.
		Thread th = new Thread(this);
		th.start();
		return;
		}
	}

  private synchronized void startPreview() {
    if (!running) {
      try {
        if (player != null)
          player.start();

        if (videoControl != null)
          videoControl.setVisible(true);
      }
      catch (MediaException me) {
        messageItem.setText("MediaException:" + me.getMessage());
      }
      catch (SecurityException se) {
        messageItem.setText("Security Exception:" + se.getMessage());
      }

      // Set even when start fails, so a later stopPreview still tries to hide and stop the player.
      running = true;
    }
  }

  private synchronized void stopPreview() {
    if (running) {
        try {
          if (videoControl != null)
            videoControl.setVisible(false);

          if (player != null)
            player.stop();
        }
        catch (MediaException me) {
            messageItem.setText("Media Exception: " + me.getMessage());
        }

      running = false;
    }
  }

  public final synchronized void close() {
    this.stopPreview();
    // After close, player and videoControl are null, so startPreview and stopPreview skip them.
    try{ this.videoControl = null; } catch(Exception e) {}
    try{ this.player.close(); this.player = null; } catch(Exception e) {}
  }

  public void run() {
    try {
      String encodings = System.getProperty("video.snapshot.encodings");
      // enc stays null unless the video.snapshot.encodings property contains jpeg;
      // getSnapshot(null) takes the platform's default format while encoding records png.
      String enc = null;
      encoding = "png";
      if (encodings != null && encodings.indexOf("jpeg") != -1){
        encoding = "jpeg";
        enc = "encoding=jpeg";
      }
      snapshot = videoControl.getSnapshot(enc);
      // Preview stops once the image is taken; photoView is built on the first capture and reused
      // after.
      this.stopPreview();
      if (this.photoView == null) {
          this.photoView = new ImageCanvas(this.midlet, this);
      }
      this.photoView.setImageData(snapshot);
      Display.getDisplay(this.midlet).setCurrent(this.photoView);
      messageItem.setText("Ok");

    } catch (MediaException me) {
      // The encodings property is prefixed, so a missing property shows as null before the error
      // text.
      messageItem.setText ( System.getProperty ("video.snapshot.encodings") + "Media Exception : " + me.getMessage());
    }
  }

  public final void showPreview() {
      Display.getDisplay(this.midlet).setCurrent(this);
      this.startPreview();
  }


}
