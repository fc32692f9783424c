package unnamed;

public final class MailAttachment extends Attachment
{

    String sender = null;
    String recipient = null;
    String subject = null;
    String contentType = null;
    public byte[] payload = null;

    /**
     * Copies name, kind, size and status from the given attachment and adds the mail fields.
     * payload starts null.
     */
    public MailAttachment(Attachment attachment, String sender, String recipient, String subject,
            String contentType)
    {
        super(attachment.name, attachment.kind);
        size = attachment.size;
        status = attachment.status;
        this.sender = sender;
        this.recipient = recipient;
        this.subject = subject;
        this.contentType = contentType;
    }
}
