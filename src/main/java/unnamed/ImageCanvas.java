/*
 * Shows a decoded image centred on a grey canvas and, when opened from a CameraForm, lets the user
 * send that form's snapshot as a mail attachment. The constructor picks the commands from the type
 * of the previous screen. commandAction either goes back or builds an attachment from the snapshot
 * and the form's recipient fields, then submits one transfer to the form's task queue. The queue's
 * running flag is shared with other senders, so only a call that finds it false submits. The
 * progress form is created once and kept on the CameraForm for later sends.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas extends Canvas implements CommandListener {
   
    private Command sendCommand; // null unless opened from a CameraForm.
	/**
	 * Screen to return to on Back; its type also decides whether Send exists and what Back does.
	 */
	private Displayable previous;
    private final Command backCommand;

    /**
     * Stays null until setImageData is called, and paint draws only the background while it is
     * null.
     */
    private Image image = null;
    private MainMIDlet midlet;
    
    	public ImageCanvas(MainMIDlet midlet, Displayable previous) {
            this.midlet = midlet;
            this.previous = previous;
            this.backCommand = new Command(Strings.backLabel, Command.EXIT, 1);
            this.addCommand(backCommand);

            // Only a CameraForm supplies the snapshot, encoding and queue the Send path reads, so
            // the command is added only for that case.
            if (previous != null && previous instanceof CameraForm) {
                this.sendCommand = new Command(Strings.sendLabel,
                    Command.OK, 2);
                this.addCommand(sendCommand);
            } 
	    this.setCommandListener(this);
	}

    
    
    public final void commandAction(Command c, Displayable d) {
        if (c == this.backCommand) {
            // A CameraForm is asked to show its preview again rather than simply being made
            // current, so the camera view is restored.
            if (previous != null && 
                previous instanceof CameraForm) {

                ((CameraForm) this.previous).showPreview();
            } else {
                Display.getDisplay(midlet).setCurrent(previous);
            }
        }
        if (c == this.sendCommand) {
            try {

                // This cast succeeds because sendCommand exists only when previous is a
                // CameraForm.
                CameraForm form = (CameraForm) this.previous;

                // The form is closed before the snapshot is read, and it stays closed even when
                // the empty check below returns early.
                form.close();

                // An absent or zero-length snapshot ends the send with an info alert that returns
                // to the form's returnScreen.
                if (form.snapshot == null || form.snapshot.length < 1) {
                    MainMIDlet.alertHandler.show(Strings.infoTitle,
                       "Can not send a null", AlertType.INFO,
                        form.midlet, form.returnScreen);
                    return;
                }


                StringBuffer filebuf = new StringBuffer();
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                StringBuffer datestamp = new StringBuffer();
                datestamp.append(Integer.toString(cal.get(Calendar.YEAR)) +
                           "_");
                // Calendar.MONTH counts from zero, so one is added to get the usual month number.
                // Fields are not zero-padded, so nine minutes appears as "9".
                datestamp.append(Integer.toString(cal.get(Calendar.MONTH) + 1)
                        + "_");
                datestamp.append(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) + " ");
                datestamp.append(Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ".");
                datestamp.append(Integer.toString(cal.get(Calendar.MINUTE)) + ".");
                datestamp.append(Integer.toString(cal.get(Calendar.SECOND)));

                filebuf.append(datestamp.toString());
                // The name is the timestamp plus the form's encoding as an extension, in the shape
                // year_month_day hour.minute.second.encoding.
                filebuf.append("." + form.encoding);
                Attachment batch =
                    new Attachment
                    (filebuf.toString(),
                     (byte) 2);
                // The size comes from the raw snapshot byte count, not from any encoded form.
                batch.size = form.snapshot.length;


                // Recipients, subject and body are read from the return screen's fields at the
                // moment Send is pressed.
                MailAttachment item =
                   new MailAttachment
                   (batch,
                    form.returnScreen.toField.getString(),
                    form.returnScreen.ccField.getString(),
                    form.returnScreen.subjectField.getString(),
                    form.returnScreen.bodyField.getString());
                item.payload = form.snapshot;

                Attachment[] batches = new Attachment[]{item};

                CopyingTransport ops = new CopyingTransport();


                // Results of the transfer are directed to the form's previousScreen.
                DisplayHandler resultHandler = new DisplayHandler(form.previousScreen);

                    // feed the batch to the transfer device.
                    if (batches.length == 0) {
                        return;
                    }

                    BatchTransfer transfer =
                        new BatchTransfer(form,
                            resultHandler,
                            ops,
                            batches,
                            null);
                    try {
                        TaskQueue queue = form.queue;
                        // The progress form is created lazily on the first send and reused
                        // afterwards through form.listener.
                        if (form.listener == null) {
                            form.listener = new ProgressForm2(
                                    MainMIDlet.instance,
                                    form.previousScreen,
                                    form);
                        }
                        ProgressForm2 display = form.listener;
                        // Only one transfer runs at a time. busy is set before submit, so a send
                        // made while busy is not queued: it ends in an error alert.
                        if (!queue.running) {
                                queue.running = true;
                                // The context is stored as queue.current before submit, so the
                                // queue can see the active transfer while it runs.
                                queue.current = new TransferContext
                                        (transfer,
                                         display,
                                         queue.worker);
                                queue.submit(queue.current);
                        } else {
                            throw new Exception("Busy");
                        }
                    } catch (Exception e) {
                        // Both the Busy case and any failure while submitting are reported in an
                        // info alert that returns to the form's returnScreen.
                        MainMIDlet.alertHandler.show(Strings.errorTitle, e.getMessage(),
                            AlertType.INFO, form.midlet, form.returnScreen);
                    }
	    



            } catch (Exception e) {
            }
        }
    }


	

    
	public final void paint(Graphics g) {
	     
            // The whole canvas is cleared first, so any previous image is not left behind when the
            // new one is smaller.
            g.setColor(0xe9e9e9);
            g.fillRect(0 , 0, getWidth(), getHeight());

            if (this.image != null) {
                // Halving the width and height with a shift gives the centre point, and VCENTER
                // with HCENTER anchors the image's middle there.
                g.drawImage(image,
                        getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER); 
            }
        }

	
	
	/**
	 * Image.createImage decodes the whole array and throws IllegalArgumentException if the bytes
	 * are not a supported image format, in which case image and the display stay unchanged.
	 */
	public final void setImageData(byte[] png) {
             this.image = Image.createImage(png, 0, png.length);
             this.repaint();
        }



} //  end ImageCanvas

// end of file
