package unnamed;

public final class MailAttachment extends Attachment
{

    String to = null;
    String cc = null;
    String subject = null;
    String body = null;
    public byte[] payload = null;

    /**
     * Copies name, kind, size and status from the given attachment and adds the mail fields.
     * payload starts null.
     */
    public MailAttachment(Attachment attachment, String to, String cc, String subject,
            String body)
    {
        super(attachment.name, attachment.kind);
        size = attachment.size;
        status = attachment.status;
        this.to = to;
        this.cc = cc;
        this.subject = subject;
        this.body = body;
    }
}
