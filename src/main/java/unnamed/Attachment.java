package unnamed;

/**
 * One file to transfer: its name (the file name sent in UF), kind and size in bytes.
 */
public class Attachment
{
    public String name;
    public byte kind;
    public long size = 0;
    public int status = 0;

    public Attachment(String name, byte kind)
    {
        this.name = name;
        this.kind = kind;
    }
}
