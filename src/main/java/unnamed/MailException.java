package unnamed;

/**
 * Checked exception for a mail transfer that fails outside the protocol.
 */
public final class MailException extends Exception
{

    public MailException(String msg)
    {
        super(msg);
    }
}
