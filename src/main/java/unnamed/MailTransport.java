/*
 * Abstract transport: connect yields a MailPoller for an attachment, and send transfers an
 * attachment over that channel.
 */
package unnamed;

 public abstract class MailTransport
{
    public abstract MailPoller connect(final Attachment attachment, final boolean onDemand) throws ProtocolException, MailException;
    public abstract void send(final Attachment attachment, final MailPoller channel, final TransferContext context) throws MailException, ProtocolException, InterruptedException;
}
