package unnamed;

/**
 * The login of a session: the e-mail and password sent in LOGIN, and what LOGINOK returned.
 */
public class AccountInfo
{
    public String sessionId;
    public String password;
    public String userName;
    public String pendingCommand;
    public String serverHost;
    public String address;
    public String pendingArgument;
}
