package unnamed;

import java.util.Hashtable;

/**
 * Receives server replies through onResponse and reports failures through showError.
 */
public interface MailResponseListener {
    public void showError(String inLine);
    public void onResponse(String messageStr, Hashtable headers, byte[] content) throws ProtocolException; // a message is received from the server.
}
