package unnamed;

public final class AccountSettings
{
  public String signature = "";
  public String accountName;
  public String server;
  public String quotaUsed;
  public String quotaLimit;
  public MailScreen mailScreen = null;
  public String email = "";

  public AccountSettings()
  {
	accountName = "";
	server = "";
	quotaUsed = "0";
	quotaLimit = "0";
  }

  public String password = null;
  
}
