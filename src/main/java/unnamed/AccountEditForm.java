/*
 * Shows a form for one mail account's user name, password and POP and SMTP host and port, and
 * saves it as one record. show drops any earlier form, builds a fresh one and puts it on screen.
 * On Save, commandAction checks the name and password. It then encodes the account ID and the six
 * trimmed values with MainMIDlet.account.encodeMail and writes them to the MailSettings.storeName
 * store. A new account also gets a "myself" MailRecord, after which the session reloads its
 * accounts and the return screen comes back.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class AccountEditForm extends Form implements CommandListener {
	private int recordId;
	private Command cancelCommand;
	private Command saveCommand;
	private static AccountEditForm instance = null;

	private String userName = "";
	private String password = "";
	private String popHost = "pop..com";
	private String popPort = "110";
	private String smtpHost = "smtp..com";
	private String smtpPort = "25";

	private boolean isExisting = false;
	private String accountId;
	private MainMIDlet midlet;
	private Displayable returnScreen;

	private TextField nameField = null;
	private TextField passwordField = null;
	private TextField popPortField = null;
	private TextField popHostField = null;
	private TextField smtpPortField = null;
	private TextField smtpHostField = null;

	private AccountEditForm(String title, String accountId, MainMIDlet midlet,
	Displayable returnScreen, boolean isExistingParam,
	int rId, String userName, String password, String pHost,
	String pPort, String smHost, String smPort) {

		super(title);
		recordId = 0;
		this.userName = "";
		this.password = "";
		popHost = "pop..com";
		popPort = "110";
		smtpHost = "smtp..com";
		smtpPort = "25";

		nameField = null;
		passwordField = null;
		popHostField = null;
		popPortField = null;
		smtpHostField = null;
		smtpPortField = null;

		this.midlet = midlet;
		this.returnScreen = returnScreen;
		this.accountId = accountId;
		isExisting = isExistingParam;

		// For a new account the passed record ID and values are ignored, so recordId stays 0 and
		// the defaults above fill the fields.
		if (isExisting) {
			this.recordId = rId;
			this.userName = userName;
			this.password = password;
			this.popHost = pHost;
			this.popPort = pPort;
			this.smtpHost = smHost;
			this.smtpPort = smPort;
		}

		this.saveCommand = new Command(Strings.saveLabel, Command.OK, 1);
		this.cancelCommand = new Command(Strings.backLabel, Command.BACK, 5);

		this.addCommand(this.saveCommand);
		this.addCommand(this.cancelCommand);

		setCommandListener(this);

		append(Strings.accountSettingsText);
		// TextField throws IllegalArgumentException when the initial text is longer than its
		// maximum size, so a stored name over 256 characters, a host over 100 or a port over 20
		// stops the form from being built. Ports use ANY, so non-digits are accepted.
		nameField = new TextField(Strings.nameLabel, this.userName, 256, TextField.ANY);
		passwordField = new TextField(Strings.passwordLabel, this.password, 256, TextField.PASSWORD);
		popHostField = new TextField(Strings.popHostLabel, this.popHost, 100, TextField.ANY);
		popPortField = new TextField(Strings.popPortLabel, this.popPort, 20, TextField.ANY);
		smtpHostField = new TextField(Strings.smtpHostLabel, this.smtpHost, 100, TextField.ANY);
		smtpPortField = new TextField(Strings.smtpPortLabel, this.smtpPort, 20, TextField.ANY);

		append(nameField);
		append(passwordField);
		append(Strings.serverSettingsText);
		append(popHostField);
		append(popPortField);
		append(smtpHostField);
		append(smtpPortField);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.cancelCommand) {
			Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
		}

		if (c == this.saveCommand) {
			String popHost = "";
			String popPort = "";
			String smtpHost = "";
			String smtpPort = "";
			boolean valid = false;

			// Runs once: each break stops the checks at the first failure and leaves valid false,
			// so nothing is saved and the alert returns to this form.
			while (true) {
				// The alert is shown when StringSplitter.isBlank returns true for the name.
				if(StringSplitter.isBlank(this.nameField.getString())){
					MainMIDlet.alertHandler.show(Strings.alertTitle, Strings.invalidNameMessage, AlertType.INFO, this.midlet, this);
					break;
				}

				if ((this.passwordField != null)) {
					// An all-space password trims to length 0 and is rejected.
					if ((this.passwordField.getString() == null) || (this.passwordField.getString().trim().length() < 1)) {
						MainMIDlet.alertHandler.show(Strings.alertTitle, Strings.emptyPasswordMessage, AlertType.INFO, this.midlet, this);
						break;
					}
				}
				valid = true;
				break;
			}

			// Also runs at most once; the loop only gives break a target, so every path, success
			// or failure, leaves after one pass.
			while (true) {
				if (valid == false) {
					break;
				}

				try {
					this.userName = this.nameField.getString().trim();
					this.password = this.passwordField.getString().trim();
					popHost = this.popHostField.getString().trim();
					popPort = this.popPortField.getString().trim();
					smtpHost = this.smtpHostField.getString().trim();
					smtpPort = this.smtpPortField.getString().trim();

					try {
						// Positions 0 to 6 fix the order encodeMail receives: account ID, user
						// name, password, POP host, POP port, SMTP host, SMTP port.
						Vector fields = new Vector();
						fields.insertElementAt(this.accountId, 0);
						fields.insertElementAt(this.userName, 1);
						fields.insertElementAt(this.password, 2);
						fields.insertElementAt(popHost, 3);
						fields.insertElementAt(popPort, 4);
						fields.insertElementAt(smtpHost, 5);
						fields.insertElementAt(smtpPort, 6);
						byte[] data = MainMIDlet.account.encodeMail(fields);
						RecordStore recordStore = null;
						try {
							// The store is created if missing. An existing account overwrites
							// recordId, and a new one is appended. A failure here ends in the
							// "Save Err" alert and the form stays.
							recordStore = RecordStore.openRecordStore(MailSettings.storeName, true);
							if (this.isExisting) {
								recordStore.setRecord(this.recordId, data, 0, data.length);
							} else {
								recordStore.addRecord(data, 0, data.length);
							}
						} catch (Exception exc) {
							throw exc;
						} finally {
							// Closing runs even after a failed write, and a failure to close is
							// dropped so it cannot hide the write's own exception.
							try {
								if (recordStore != null) {
									recordStore.closeRecordStore();
								}
							} catch (Exception exc) {}
						}
						// Only a newly added account gets a mode-3 MailRecord named "myself" with
						// ID 0; if saving it fails, the account record is already written and the
						// save still goes on.
						if (!this.isExisting) {
							try {
								MailRecord myself = new MailRecord(0, this.accountId, this.userName, "myself");
								myself.mode = 3;
								AccountStore.save(myself);
							} catch (Exception exc) {}
						}
					} catch (Exception exc) {
						// Wrapping with toString keeps the original exception's class name inside
						// the message that the alert finally shows.
						throw new Exception(exc.toString());
					}
					try {
						// Runs only after the record store is closed and, for a new account, after
						// the myself record is saved.
						MainMIDlet.session.reloadAccounts();
					} catch (Exception exc) {
						throw new Exception(exc.toString());
					}

					Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
					break;

				}
				catch (Exception e) {
					MainMIDlet.alertHandler.show(Strings.alertTitle, "Save Err:" + e.toString(),
					AlertType.INFO, MainMIDlet.instance, 
					this
					);
					break;
				}
			}
		}
	}

	public static void show(String title, String accountId, MainMIDlet midlet, Displayable returnScreen,
	boolean isExisting, int recordId, String userName, String password, String popHost, String popPort, String smtpHost, String smtpPort) {
		// Only one form exists at a time: the old one is released and garbage collected first, so
		// no field values carry over between calls.
		if (AccountEditForm.instance != null) {
			AccountEditForm.instance = null;
			MainMIDlet.collectGarbage();
		}
		AccountEditForm.instance = new AccountEditForm(title, accountId, midlet, returnScreen,
		isExisting, recordId, userName, password, popHost, popPort, smtpHost, smtpPort);
		Display.getDisplay(midlet).setCurrent(AccountEditForm.instance);
	} 

}
