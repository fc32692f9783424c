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
      CameraForm screens = this.context;
      MailTransport source = this.sender;
      MailTransport target = this.receiver;
      Attachment[] attachments = this.items;
      String displayName = this.label;
      TransferContext transferCtx = transfer;
      



      Attachment[] files = attachments;
      MailTransport reader = target;
      MailTransport writer = source;
      CameraForm screenManager = screens;
      MailPoller session = null;
      boolean firstTransfer = false;
      try
      {
        try
        {
          for (int idx = 0; idx < files.length; idx++)
          {
            long size = files[idx].size;
            long totalSize = size;
            
            String units = "Kb";
            long divisor = 1024L;
            
            if ((!transferCtx.cancelled) && (transferCtx.listener != null))
            {
              ProgressForm2 progressForm = transferCtx.listener;
              long length = totalSize;
              String suffix = units;
              progressForm.progressGauge.setValue(0);
              progressForm.totalSize = length;
              progressForm.unitSuffix = suffix;
            }
            String status = files[idx].name;
            long progress = 0L;
            
            if (transferCtx.cancelled) {
              throw new InterruptedException();
            }
            if (transferCtx.listener != null)
            {
              ProgressForm2 progressForm = transferCtx.listener;
              String text = status;
              long value = progress;
              progressForm.statusText.setText(text);
              progressForm.updateProgress(value);
              Thread.sleep(1L);
            }
            if (!firstTransfer)
            {
              if (transferCtx.listener != null)
              {
                ProgressForm2 processForm = transferCtx.listener;
                Display.getDisplay(processForm.midlet).setCurrent(processForm);
                Thread.sleep(1L);
              }
              firstTransfer = true;
            }
            Attachment current = files[idx];
            session = reader.connect(current, true);
            if ((session instanceof MailPoller)) {
              ((MailPoller)session).lastPollTime = current.size;
            }
            writer.send(files[idx], session, transferCtx);
            session.pollMailbox();
            session = null;
          }
        } catch (Exception error)
        {
          try
          {
            if (session != null) {
              session.pollMailbox();
            }
          } catch (ProtocolException ignore) {
          } catch (MailException ignore){
          }

          if (!transferCtx.cancelled) {
            MainMIDlet.alertHandler.show(Strings.errorTitle, error.getMessage(), 
              AlertType.INFO, screenManager.midlet, screenManager.returnScreen);
          }
          throw error;
        }
      } catch (Throwable ignore)
      {
      }
      try
      {
        if (transferCtx.listener != null)
        {
          transferCtx.listener.returnToPrevious();
          Thread.sleep(1L);
        }
      } catch (InterruptedException localInterruptedException3) {}
    } catch (Exception ignore)
    {
    }
  }
  
}
