/*
 * Mutable holder of public string fields, initialised to empty text or "0", with from and
 * mailScreen left null.
 */
package unnamed;

public final class AccountSettings
{
  public String messageId = "";
  public String accountName;
  public String received;
  public String serial;
  public String size;
  public MailScreen mailScreen = null;
  public String subject = "";

  public AccountSettings()
  {
	accountName = "";
	received = "";
	serial = "0";
	size = "0";
  }

  public String from = null;
  
}
