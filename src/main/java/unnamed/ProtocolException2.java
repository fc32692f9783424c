package unnamed;

/**
 * Checked exception declared by MailTransport's connect and send.
 */
public final class ProtocolException2 extends Exception
{

    public ProtocolException2(String msg)
    {
        super(msg);

    }

    public ProtocolException2()
    {
    }
}
