package unnamed;

/**
 * One record of a mail account, kept by AccountStore: a name (value) and an address (content).
 * mode 1 is a record the user saved, 3 the account's own "myself" record, 0 one not yet saved.
 */
public final class MailRecord {
    public int id;
    public String accountId;
    public String userName;
    public int mode = 0;
    public String value;
    public String content = "";

    public MailRecord(int id, String accountId, String userName, String name) {
        this.id = id;
        this.accountId = accountId;
        this.userName = userName;
        this.value = name;
    }
}
