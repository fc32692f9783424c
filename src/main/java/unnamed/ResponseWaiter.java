/*
 * Turns the asynchronous connection queue into blocking calls. sendChunk, sendData and sendMessage
 * each enqueue one request carrying the session token, block in awaitResponse until onResponse or
 * showError signals, and turn a recorded failure into an IOException. The failed and errorText
 * fields carry the outcome from the reply thread to the blocked caller. A single answered flag
 * pairs each signal with one wait, so an instance serves one outstanding request at a time.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * After enqueueing data, wait for response
 */
public final class ResponseWaiter implements MailResponseListener
{
  public int fullChunkSize = -1;
  /**
   * Byte length of the last chunk sent, end - start; for example, start 0 and end 4096 give 4096.
   */
  int chunkSize = -1;
  boolean failed = false;
  String errorText = "";
  private Displayable screen;
  // Set by a reply that comes before awaitResponse waits, so that it is not lost.
  private boolean answered = false;
  public ResponseWaiter(Displayable screen)
  {
    this.screen = screen;
  }

  /**
   * Records the failure and wakes the waiter; a null reason is replaced with fixed text.
   */
  public final void showError(String reason)
  {
    this.failed = true;
    if (reason == null) { reason = "Net Error!"; }
    this.errorText = reason;
    this.wakeWaiter();
  }
  
  /**
   * Wake up notify
   */
  private void wakeWaiter() {
    synchronized (this) {
      this.answered = true;
      this.notify();
    }
  }

  /**
   * Sends request code 92 with the file name, total size and chunk length, and the bytes from
   * start to end go with it as the payload.
   */
  public final void sendChunk(String fileName, long totalSize, byte[] buffer, int start, int end) throws IOException {
    try {
      TextBuffer request = new TextBuffer(92, MainMIDlet.session.sessionId);
      request.addLine(fileName);
      request.addLine(Long.toString(totalSize));
      this.chunkSize = (end - start);
      request.addLine(Integer.toString(this.chunkSize));
      
      MainMIDlet.connection.enqueue(MainMIDlet.session.sessionToken, request, this, false, buffer, start, end);
      awaitResponse();
      // failed is reset before throwing so the next call starts clean.
      if (this.failed) {
        this.failed = false;
        throw new Exception(this.errorText);
      }
    } catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Reads the command name from the first field of the reply, maps it to a code, and takes an
   * optional status from the second part.
   */
  public final void onResponse(String data, Hashtable http, byte[] body) throws ProtocolException {
    this.failed = false;
    String[] fields = null;
    String[] parts = null;
    try {
      if ((data == null) || (data.length() < 1)) {
        throw new ProtocolException(Strings.protocolErrorPrefix + Strings.emptyResponseText);
      }
      fields = StringSplitter.split(data, CommandCodes.fieldDelimiter);
      if (fields.length < 1) {
        throw new ProtocolException(Strings.protocolErrorPrefix + Strings.malformedResponseText);
      }
      data = fields[0];
      parts = StringSplitter.split(data, CommandCodes.paramDelimiter);
      if (parts.length < 1) {
        throw new ProtocolException(Strings.protocolErrorPrefix + Strings.malformedResponseText);
      }
      String command = parts[0];
      int cmdCode = CommandCodes.commandToCode(command);
      String status = parts.length > 1 ? parts[1] : "";
      
      switch (cmdCode)
      {
      // Codes 22, 93 and 94 count as success, and 22 also alerts over the screen. Codes 41 and 7
      // end the session through reportStatus but still wake the waiter with failed false. Codes
      // 21, 95 and any other code throw, which goes through showError and sets failed.
      case 22: 
        MainMIDlet.alertHandler.show(Strings.accountsTitle, Strings.photoFollowsText, AlertType.INFO, MainMIDlet.instance, this.screen);
        
        break;
      case 94: 
        break;
      case 41: 
        MainMIDlet.session.errorMessage = Strings.sessionExpiredText;
        MainMIDlet.session.reportStatus();
        break;
      case 21: 
        throw new Exception(Strings.errorTitle + status);
      case 7: 
        MainMIDlet.session.errorMessage = (Strings.accountLockedText + " " + status);
        MainMIDlet.session.reportStatus();
        break;
      case 93: 
        break;
      case 95: 
        throw new Exception(Strings.errorTitle + status);
      default: 
        throw new Exception("UnKnow Error :" + status);
      }
      // Reached only by codes that do not throw; codes that throw wake the waiter through
      // showError. A ProtocolException goes to the caller without setting failed or waking the
      // waiter.
      this.wakeWaiter();
    } catch (ProtocolException ex) {
      throw ex;
    } catch (Exception ex) {
      this.showError(ex.toString());
    } finally {
      MainMIDlet.collectGarbage();
    }
  }
  
  /**
   * Waits until answered is set, then clears it to consume the signal. An interrupt returns early
   * and leaves answered unchanged.
   */
  void awaitResponse() {
    try {
      synchronized (this) {
        while (!this.answered) { this.wait(); }
        this.answered = false;
      }
    } catch (InterruptedException ignore) {
    }
  }
  
  /**
   * Sends request code 20 with to, cc, subject, body and size as lines, with no byte payload.
   */
  public final void sendMessage(MailAttachment message) throws java.io.IOException {
    try {
      TextBuffer request = new TextBuffer(20, MainMIDlet.session.sessionId);
      request.addLine(message.to);
      request.addLine(message.cc);
      request.addLine(message.subject);
      request.addLine(message.body);
      request.addLine(String.valueOf(message.size));
      
      MainMIDlet.connection.enqueue(MainMIDlet.session.sessionToken, request, this, false, null, -1, -1);
      
      awaitResponse();
      if (this.failed) {
        this.failed = false;
        throw new Exception(this.errorText);
      }
    } catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
  }
  
  /**
   * Sends request code 93 with only the chunk length, and the bytes go as the payload.
   */
  public final void sendData(byte[] buffer, int start, int end) throws IOException
  {
    try
    {
      TextBuffer request = new TextBuffer(93, MainMIDlet.session.sessionId);
      this.chunkSize = (end - start);
      request.addLine(Integer.toString(this.chunkSize));
      MainMIDlet.connection.enqueue(MainMIDlet.session.sessionToken, request, this, false, buffer, start, end);
      awaitResponse();
      if (this.failed) {
        this.failed = false;
        throw new Exception(this.errorText);
      }
    } catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
  }
}
