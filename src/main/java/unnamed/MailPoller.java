package unnamed;

import ellarel.MainMIDlet;

import java.io.IOException;

public final class MailPoller {
    public ResponseWaiter connection = null;
    public boolean busy = false;
    public long totalSize = -1;
    public String fileName = null;

    public MailPoller(
            ResponseWaiter connection,
            String fileName)
            throws ProtocolException {
        try {
            this.connection = connection;
            this.fileName = fileName;
            this.busy = false;
        }
        catch (Exception e) {
            throw new ProtocolException(
                    "ServerErr: " + e.getMessage());
        }
    }// MailPoller

    /**
     * Sends a UFD request with "-1" and an empty line only while chunkSize is at least fullChunkSize,
     * then blocks until the waiter gets its reply. Send or wait failures surface as
     * ProtocolException, and any other failure as MailException.
     */
    public final void finishTransfer() throws
            ProtocolException,
            MailException {
        try {
            if (connection.chunkSize >= connection.fullChunkSize) {
                try {
                    TextBuffer message = null;
                    message = new TextBuffer(93, MainMIDlet.session.sessionId); // UFD
                    message.addLine("-1");
                    message.addLine("");
                    MainMIDlet.connection.enqueue(
                            MainMIDlet.session.sessionToken,
                            message,
                            connection,
                            false,
                            null,
                            -1,
                            -1);

                    connection.awaitResponse();
                }
                catch (Exception e) {
                    throw new IOException(e.getMessage());
                }
            }
        }
        catch (IOException e) {
            throw new ProtocolException(e.getMessage());
        }
        catch (Exception e) {
            throw new MailException(e.getMessage());
        }
    }// finishTransfer
}// class MailPoller
