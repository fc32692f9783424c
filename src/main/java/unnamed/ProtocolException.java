/*
 * Checked exception used here for malformed or empty server replies.
 */
package unnamed;

public final class ProtocolException extends Exception
{

    public ProtocolException(String msg)
    {
        super(msg);

    }

    public ProtocolException()
    {
    }
}
