/*
 * Copies an array of attachments one at a time from one MailTransport to another, updating an
 * optional ProgressForm2. For each item it resets the gauge, checks the cancelled flag, shows the
 * item name, opens a MailPoller session on the receiver, passes the item and session to the
 * sender, and then finishes the session. The progress form is put on screen once, before the first
 * item. A failure finishes the open session, alerts unless cancelled, and stops the batch; errors
 * are then swallowed, and a set listener always returns to its previous screen.
 */
package unnamed;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class BatchTransfer
{
  private final Attachment[] items;
  private final CameraForm context;
  private final MailTransport receiver;
  private final MailTransport sender;
  private final String label;
  public BatchTransfer(CameraForm screens, MailTransport source, MailTransport target, Attachment[] attachments, String displayName)
  {
    this.context = screens;
    this.receiver = source;
    this.sender = target;
    this.items = attachments;
    this.label = displayName;
  }

  public final void processBatch(TransferContext transfer)
  {
    try
    {
      MailPoller session = null;
      boolean firstTransfer = false;
      try
      {
        try
        {
          for (int idx = 0; idx < this.items.length; idx++)
          {
            if ((!transfer.cancelled) && (transfer.listener != null))
            {
              ProgressForm2 progressForm = transfer.listener;
              progressForm.progressGauge.setValue(0);
              progressForm.totalSize = this.items[idx].size;
              progressForm.unitSuffix = "Kb";
            }
            
            // Cancellation throws so that the error path finishes the open session; no alert is
            // shown because cancelled is true.
            if (transfer.cancelled) {
              throw new InterruptedException();
            }
            if (transfer.listener != null)
            {
              ProgressForm2 progressForm = transfer.listener;
              progressForm.statusText.setText(this.items[idx].name);
              progressForm.updateProgress(0L);
              Thread.sleep(1L);
            }
            if (!firstTransfer)
            {
              if (transfer.listener != null)
              {
                ProgressForm2 progressForm = transfer.listener;
                Display.getDisplay(progressForm.midlet).setCurrent(progressForm);
                Thread.sleep(1L);
              }
              firstTransfer = true;
            }
            Attachment current = this.items[idx];
            // The session is kept outside the loop so the catch can finish a half-done transfer.
            // It is nulled after finishTransfer so it is never finished twice.
            session = this.receiver.connect(current, true);
            if ((session instanceof MailPoller)) {
              session.totalSize = current.size;
            }
            this.sender.send(current, session, transfer);
            session.finishTransfer();
            session = null;
          }
        } catch (Exception error)
        {
          try
          {
            if (session != null) {
              session.finishTransfer();
            }
          } catch (ProtocolException ignore) {
          } catch (MailException ignore){
          }

          if (!transfer.cancelled) {
            MainMIDlet.alertHandler.show(Strings.errorTitle, error.getMessage(), 
              AlertType.INFO, this.context.midlet, this.context.returnScreen);
          }
          throw error;
        }
      } catch (Throwable ignore)
      {
      }
      try
      {
        if (transfer.listener != null)
        {
          transfer.listener.returnToPrevious();
          Thread.sleep(1L);
        }
      } catch (InterruptedException ignore) {}
    } catch (Exception ignore)
    {
    }
  }
  
}
