/*
 * Drives a mail login session and a list of locally stored mail accounts on a MIDP device.
 * startSession shows a progress form and enqueues an auth request. The first reply, which arrives
 * in the waiting state, carries a token. onResponse sends that token back with the password,
 * screen size and memory figures, and a later reply with code 2 stores the session fields, moves
 * to the logged-in state and fills the list from stored records. The records vector and the list
 * are kept index-aligned, so each list command reads the selected record's fields by position. The
 * volatile state, the cancelled flag and records are shared between softkey callbacks and network
 * replies, and showError and onResponse are synchronized.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Receives network replies as a MailResponseListener and softkey commands, both for its own list
 * and for the midlet's shared message form, and writes session fields such as userName and
 * serverHost that it inherits from AccountInfo.
 */
public final class AccountListScreen extends AccountInfo implements MailResponseListener, CommandListener
{
  /**
   * Holds one vector per stored account, in the same order as the entries of accountList. Each
   * inner vector holds strings by position: 0 is the record id, 2 the text shown in the list, 3
   * the password, 4 and 5 the POP host and port, and 6 and 7 the SMTP host and port.
   */
  private java.util.Vector records;
	public String errorMessage;
  public boolean cancelled;
	public String statusText;
	public MessageListScreen operation;
	private ProgressForm pendingForm;
	public String sessionToken;
  
  /**
   * A value of -1 in width or height means the screen has not been measured yet; measureScreen
   * fills them in lazily on the first login reply.
   */
  private int width;
  private int height;
  
  /**
   * Caches the last "free/total" string, so memoryStatus returns the previous figure if the
   * Runtime query throws; it starts as "-1/-1".
   */
  private String memoryUsage;
  
  private Command newCommand;
  private Command removeCommand;
  private Command logoutCommand;
  private Command editCommand;
  private Command openCommand;
  private Command menuCommand;
  
  private javax.microedition.lcdui.List accountList;
  
  
  public MainMIDlet midlet;
  /**
   * Holds text from argument 11 of the login reply; showAccountList shows it once and then clears
   * it.
   */
  private String pendingNotice;
  

	/**
	 * Holds a Config.STATE_* value that is written both from command callbacks and from reply
	 * callbacks, so it is volatile.
	 */
	public volatile int state;

	public AccountListScreen(MainMIDlet midletref) {
    width = -1;
    height = -1;
    memoryUsage = "-1/-1";
    
		this.state = 0;
		this.statusText = "";
		this.sessionToken = null;
		this.pendingNotice = null;
		this.records = null;
		this.operation = null;
		this.progressDialog = null;
		this.pendingForm = null;
		this.cancelled = false;
		this.midlet = midletref;
		// The account email serves as the identifier in every TextBuffer request and as the key
		// for looking up stored records.
		this.sessionId = MainMIDlet.account.userEmail;
		this.password = MainMIDlet.account.password;
    
       this.logoutCommand = new Command(Strings.logoutTitle, 
                Command.EXIT, 10);
       this.openCommand = new Command(Strings.openLabel, 
                Command.OK, 1);              
       this.editCommand = new Command(Strings.editLabel, 
                 Command.OK, 2);  
       this.newCommand = new Command(Strings.newLabel, 
                 Command.OK, 3);  
       this.removeCommand = new Command(Strings.removeLabel, 
                 Command.OK, 4);  
       this.menuCommand = new Command(Strings.recordsLabel, 
                 Command.OK, 5); 
                                  	
		this.accountList = new javax.microedition.lcdui.List(
        Strings.accountsTitle, 
            javax.microedition.lcdui.List.IMPLICIT);
    this.accountList.addCommand(this.logoutCommand);
    this.accountList.addCommand(this.openCommand);
    this.accountList.addCommand(this.editCommand);
    this.accountList.addCommand(this.newCommand);
    this.accountList.addCommand(this.removeCommand);
    this.accountList.addCommand(this.menuCommand);
    
    this.accountList.setCommandListener(this);
	}

  /**
   * Builds a throwaway canvas only to read the screen dimensions. If this throws, both fields stay
   * at -1 and the login request sends -1.
   */
  private void measureScreen() {
    try {
      BlankCanvas tmpCanvas = new BlankCanvas(this);
      this.height = tmpCanvas.getHeight();
      this.width = tmpCanvas.getWidth();
    } catch (Exception e2) {
    }
  }
	
	
	/**
	 * Ends an attempt by going idle and tearing down the progress timer, any open operation and
	 * the records. Unless cancelled, it alerts errorMessage over mainList, or the OK message if
	 * errorMessage is empty. It always returns true.
	 */
	public final boolean reportStatus() {
		this.state = Config.STATE_IDLE;
		this.cancelProgress();
		if (this.cancelled) {
			return true;
		}
		if (this.errorMessage != null && this.errorMessage.length() > 0) {
      MainMIDlet.alertHandler.show(Strings.errorPrefix, this.errorMessage, AlertType.INFO, this.midlet, this.midlet.mainList);
		} else {
      MainMIDlet.alertHandler.show(Strings.infoTitle, Strings.okMessage, AlertType.INFO, this.midlet, this.midlet.mainList);
		}
		return true;
	}
	
	
  /**
   * Stops the timer task and the timer, resets the gauge, closes any open operation and drops
   * records, swallowing any exception so callers continue. The list entries are left in place, so
   * a later open command returns early at the records == null check.
   */
  public final void cancelProgress() {
	try {
		if (this.progressDialog != null) {
			ProgressForm dlg = this.progressDialog;
			if (dlg.task != null) {
				dlg.task.cancel();
				dlg.task = null;
			}
			if (dlg.timer != null) {
				dlg.timer.cancel();
				dlg.timer = null;
			}
			dlg.gauge.setValue(0);
		}
		if (this.operation != null) {
			this.operation.close();
			this.operation = null;
		}
		if (this.records != null) {
			this.records.removeAllElements();
			this.records = null;
		}
	} catch (Exception e2) {
	}
  }
	
	public final void commandAction(Command c, Displayable d) {
		
		// Either an implicit list selection or the open command opens the selected account.
		if (d == this.accountList && (c == List.SELECT_COMMAND || c == this.openCommand)) {
      MainMIDlet.collectGarbage();
           
      int idx = this.accountList.getSelectedIndex();
      if (idx < 0 || this.records == null) { return; }
      String displayName = this.accountList.getString(idx);
      java.util.Vector s1 = (java.util.Vector)this.records.elementAt(idx);
      String password = (String)s1.elementAt(3);
      String popHost = (String)s1.elementAt(4);
      String popPort = (String)s1.elementAt(5);
      String smtpHost = (String)s1.elementAt(6);
      String smtpPort = (String)s1.elementAt(7);
      
      try {
        // Sends request code 11 with the six account fields in a fixed order, registering this
        // screen as the listener for the reply. A code 16 reply in onResponse then opens the
        // message list.
        PagedList.showScreen();
        TextBuffer p = new TextBuffer(11, this.sessionId);
        p.addLine(displayName); // account name
        p.addLine(password);
        p.addLine(popHost);
        p.addLine(popPort);
        p.addLine(smtpHost);
        p.addLine(smtpPort);
        MainMIDlet.connection.enqueue(this.sessionToken, p, this, false, null, -1, -1);
      } catch (Exception e1) {
        MainMIDlet.alertHandler.show(Strings.errorTitle, e1.toString(), AlertType.INFO, this.midlet, this.accountList);
      }
      
      
     return; 
    }
    
		// The message form is shared, so it acts only when the title matches the logout
		// confirmation shown below. The quit command logs out, and any other command returns to
		// the list.
		if (d == this.midlet.messageForm) {
      
			if (this.midlet.messageForm.getTitle().equals(Strings.logoutTitle)) {
        if (c == this.midlet.quitCommand) {
					this.logout();
				} else {
          this.showAccountList();
				}
			}
			return;
		}
    
		if (c == this.logoutCommand && d == this.accountList) {
				this.midlet.showMessage(Strings.logoutTitle, Strings.logoutQuestion + " ?", this);
        return; 
    }
    if (d == this.accountList)
    {
      if (c == this.editCommand || c == this.removeCommand)
      {
        try
        {
          // There is no guard here: a missing selection or null records throws, and the outer
          // catch reports it with the "Err:" prefix.
          int idx = this.accountList.getSelectedIndex();
          java.util.Vector s = (java.util.Vector)this.records.elementAt(idx);
          int recid = Integer.parseInt((String)s.elementAt(0));
          String displayName = this.accountList.getString(idx);
          String password = (String)s.elementAt(3);
          String popHost = (String)s.elementAt(4);
          String popPort = (String)s.elementAt(5);
          String smtpHost = (String)s.elementAt(6);
          String smtpPort = (String)s.elementAt(7);
          if (c == this.editCommand)
          {
            AccountEditForm.show(Strings.editLabel, this.sessionId,                            
                            this.midlet, this.accountList, true, recid, displayName, 
                password, popHost, popPort, smtpHost, smtpPort);
          } else
          {
            try
            {
              RecordStore store = null;
              try
              {
                // Passing true creates the store if it is absent. A failed delete is reported by
                // the catch below as "Delete Err".
                store = RecordStore.openRecordStore(MailSettings.storeName, true);
                store.deleteRecord(recid);
              } catch (RecordStoreException e1)
              {
                throw e1;
              } catch (Exception e)
              {
                throw e;
              } finally
              {
                // Closes the store whether or not the delete succeeded; errors on close are
                // ignored.
                try
                {
                  if (store != null)
                  {
                    store.closeRecordStore();
                    
                  }
                } catch (Exception e2)
                {
                }
              }
              // Rebuilds records and the list together so their indexes still match after the
              // deletion.
              reloadAccounts();
            } catch (Exception ex)
            {
              MainMIDlet.alertHandler.show(Strings.errorTitle, "Delete Err:" + ex.toString(), AlertType.INFO, this.midlet, this.accountList);
            }
            try
            {
              // Also removes the account keyed by sessionId and display name. This runs even if
              // the record delete failed, and its own failures are ignored.
              AccountStore.removeAccount(this.sessionId, displayName);
            } catch (Exception ignore)
            {
            }
          }
        } catch (Exception e)
        {
          MainMIDlet.alertHandler.show(Strings.errorTitle, "Err:" + e.toString(), AlertType.INFO, this.midlet, this.accountList);
        }
      }
      if (c == this.newCommand)
      {
        // Opens the editor in create mode with record id 0 and all fields blank.
        AccountEditForm.show(Strings.newLabel, this.sessionId, 
          this.midlet, this.accountList, false, 0, "", "", "", "", "", "");
      }
      if (c == this.menuCommand)
      {
        AccountStore.showMenu(Strings.recordsLabel, this.midlet, this.accountList, null);
      }
      return;
    }
	}
	
	/**
	 * Formats free and total heap as "free/total"; for example, 120000 bytes free of 512000 gives
	 * "120000/512000".
	 */
	public final String memoryStatus()
	{
		try {
			long free = Runtime.getRuntime().freeMemory();
			long total = Runtime.getRuntime().totalMemory();
			String freeMem = String.valueOf(free);
			String totalMem = String.valueOf(total);
			this.memoryUsage = freeMem + "/" + totalMem;
		} catch (Exception ex) {
		}
		return this.memoryUsage;
	}

	/**
	 * Errors are dropped once the state is cancelled, as it is during logout. When logged in, it
	 * only alerts over the list and keeps the session. Otherwise it picks failurePrefix while the
	 * first auth reply is still awaited and errorPrefix in any other state, then ends the attempt
	 * through reportStatus.
	 */
	public final synchronized void showError(String reason) {
		if (this.state == Config.STATE_CANCELLED) {
			return;
		}
    PagedList.hideScreen();
		if (this.state == Config.STATE_LOGGED_IN) {
			// A null reason is replaced with fixed text so the alert always gets a string.
			if (reason == null) { reason = "Null_1!"; }
      MainMIDlet.alertHandler.show(Strings.errorTitle, reason, AlertType.INFO, this.midlet, this.accountList);
			return;
		}
		if (this.state == Config.STATE_WAITING) {
			this.errorMessage = Strings.failurePrefix + reason;
		} else {
			this.errorMessage = Strings.errorPrefix + reason;
		}
		this.state = Config.STATE_IDLE;
		this.reportStatus();
	}
	
	/**
	 * Created on the first login attempt and reused by every later one.
	 */
	private ProgressForm progressDialog;
	public final boolean startSession() {
		this.state = Config.STATE_CONNECTING;
		this.cancelled = false;
		this.statusText = "";
		try {
			MainMIDlet.collectGarbage();
      
      MainMIDlet.alertHandler.show(Strings.infoTitle, Strings.connectingText, 
        AlertType.INFO, this.midlet, this.midlet.mainList);
      
			if (this.progressDialog == null) {
				this.progressDialog = new ProgressForm(null, null, Strings.progressTitle, true);
				this.progressDialog.session = this;
			}
			// Clears any earlier timer task before a new one is scheduled, so only one task drives
			// the gauge; it also drops records.
			this.cancelProgress();
			this.progressDialog.setGaugeLabel(Strings.waitText);
			if (MainMIDlet.account.autoRefresh) {
				this.progressDialog.setStatusText(Strings.rememberText);
			}			
			this.progressDialog.setDetailText(Strings.loggingInText + '\n');
			ProgressForm dlg = this.progressDialog;
			dlg.timer = new Timer();
			dlg.task = new ProgressTask(dlg);
			// The task runs at once and then every intervalMs milliseconds until cancelProgress or
			// a code 2 reply stops it.
			dlg.timer.schedule(dlg.task, 0L, dlg.intervalMs);
			Display.getDisplay(this.midlet).setCurrent(this.progressDialog);
			MainMIDlet.alertHandler.active = false;
			// Setting the waiting state before the enqueue makes onResponse treat the first reply
			// as the token.
			this.state = Config.STATE_WAITING;
			// Cleared here so that logout can use it as its wait flag.
			MainMIDlet.connection.reconnect = false;
      MainMIDlet.connection.enqueue(
        "http://" + Strings.serverHostName + "/j2me/qauth21", null, this, 
        false, null, -1, -1);
			return true;
		} catch (Exception ex) {
			this.errorMessage = ex.toString();
			this.state = Config.STATE_IDLE;
			this.reportStatus();
		}
		return false;
	}


	/**
	 * Sets the cancelled state first so showError ignores failures that arrive during logout. When
	 * logged in, it sends request code 4 unless reconnect is already true, then polls every 50 ms
	 * while reconnect stays true, stopping after about ten seconds (201 sleeps). It then tears
	 * everything down and shows the main list, whether or not the wait ran out.
	 */
	private boolean logout() {
		int oldState = this.state;
		this.state = Config.STATE_CANCELLED;
		if (oldState == Config.STATE_LOGGED_IN) {
			if (!MainMIDlet.connection.reconnect) {
				MainMIDlet.connection.reconnect = true;
        TextBuffer p = new TextBuffer(4, this.sessionId);
				MainMIDlet.connection.enqueue(this.sessionToken, p, this, false, null, -1, -1);
			}
			int idx = 0;
			while (MainMIDlet.connection.reconnect) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ignore) {
				}
				if (idx >= 200) {
					break;
				}
				idx++;
			}
		}
		this.state = Config.STATE_IDLE;
		try {
			this.cancelProgress();
			MainMIDlet.connection.clearQueues();
		} catch (Exception e) {
		}
		this.midlet.showMainList();
		return true;
	}

	/**
	 * Replies are dropped once cancelled. In the waiting state the data is the token: request code
	 * 1 is built with the password, action, last sync time, screen tag, height, width, memory
	 * figure and client id, and the state moves to connecting so that the next reply is parsed as
	 * a command.
	 */
	public final synchronized void onResponse(String data, Hashtable headers, byte[] payload) throws ProtocolException {
		if (this.cancelled) {
			return;
		}
		if (this.state == Config.STATE_WAITING) {
			this.state = Config.STATE_CONNECTING;
			TextBuffer p = new TextBuffer(1, this.sessionId);
			p.addLine(this.password);
			p.addLine(Strings.requestAction);
			p.addLine(MainMIDlet.account.lastSyncTime);
			p.addLine(Strings.screenTag);
			// The width check calls measureScreen again only if the first call failed to set the
			// width.
			if (this.height < 0 ) { this.measureScreen(); }
			p.addLine(String.valueOf(this.height));
			if (this.width < 0) { this.measureScreen(); }
 			p.addLine(String.valueOf(this.width));
			p.addLine(memoryStatus());
			p.addLine(MainMIDlet.resources.clientId);
			// The token must be stored before the enqueue, which sends it.
			this.sessionToken = data;
			MainMIDlet.connection.enqueue(this.sessionToken, p, this, false, null, -1, -1);
			return;
		}
		try {
      PagedList.hideScreen();           
			if (data == null || data.length() < 1) {
				throw new ProtocolException(Strings.protocolErrorPrefix + Strings.emptyResponseText);
			}
			// Only the first section of the reply is read, and its first field must exist. Each of
			// the three emptiness checks raises a ProtocolException, which goes to the caller
			// rather than to showError.
			String[] lines = StringSplitter.split(data, CommandCodes.sectionDelimiter);
			if (lines.length < 1) {
				throw new ProtocolException(Strings.protocolErrorPrefix + Strings.emptyResponseText);
			}
			String[] fields = StringSplitter.split(lines[0], CommandCodes.fieldDelimiter);
			if (fields.length < 1) {
				throw new ProtocolException(Strings.protocolErrorPrefix + Strings.emptyResponseText);
			}
			MailCommand cmd = MailCommand.parseCommand(lines[0]);
      String cmdname = CommandCodes.codeToCommand(cmd.code);
			switch (cmd.code) {
				// Code 2 reads its arguments by position. Each optional argument has its own
				// guard, so one that is missing or malformed does not stop the others. Argument
				// 10, the new token, is not guarded: if it is missing, the generic catch passes
				// the failure to showError.
				case 2:
					try {
						this.userName = (String)cmd.arguments.elementAt(0);
						this.pendingCommand = (String)cmd.arguments.elementAt(1);
						this.serverHost = (String)cmd.arguments.elementAt(2);
						this.address = (String)cmd.arguments.elementAt(3);
						cmd.arguments.elementAt(4);
						this.pendingArgument = (String)cmd.arguments.elementAt(5);
					} catch (Exception ignore) {
					}
					try {
						Integer.parseInt((String)cmd.arguments.elementAt(6));
					} catch (Exception ignore) {
					}
					try {
						Integer.parseInt((String)cmd.arguments.elementAt(7));
					} catch (Exception ignore) {
					}
					try {
						ImageAssets.maxImageSize = Integer.parseInt((String)cmd.arguments.elementAt(8));
					} catch (Exception ignore) {
					}
					try {
						Integer.parseInt((String)cmd.arguments.elementAt(9));
					} catch (Exception ignore) {
					}
					this.sessionToken = (String)cmd.arguments.elementAt(10);
					if (cmd.arguments.size() > 11) {
						this.pendingNotice = (String)cmd.arguments.elementAt(11);
					}
					cmd.arguments = null;
					// The logged-in state is set before the list is shown, so later errors take
					// showError's alert-only branch.
					this.state = Config.STATE_LOGGED_IN;					
          this.reloadAccounts();
					// Stops the timer directly rather than calling cancelProgress, which would
					// discard the records that were just loaded.
					if (this.progressDialog != null) {
						ProgressForm dlg = this.progressDialog;
						if (dlg.task != null) {
							dlg.task.cancel();
							dlg.task = null;
						}
						if (dlg.timer != null) {
							dlg.timer.cancel();
							dlg.timer = null;
						}
						dlg.gauge.setValue(0);
					}
					this.showAccountList();
          return;
				case 3:
					this.errorMessage = Strings.loginFailedText;
					this.reportStatus();

          return;
				case 41:
					this.errorMessage = Strings.sessionExpiredText;
					this.reportStatus();

          return;
				case 7:
					this.errorMessage = Strings.accountLockedText;
					this.reportStatus();
          return;
				case 16:
					// Kept in operation so that cancelProgress can close it.
					this.operation = new MessageListScreen(this.midlet, this.accountList);
					this.operation.show();
          return;
				// For codes 12, 15 and 30, showError alerts over the list without ending the
				// session when logged in.
				case 12:
				case 15:
        case 30:
          this.showError("err:" + cmdname);
          return;          
				case 13:
					return;
				case 36:
          // Thrown so that the generic catch sends the command name to showError.
          throw new Exception("err:" + cmdname);
				case 37:
					return;
				case 5:
					return;
				case 31:
					return;
				
			}
			// Any code not listed ends the attempt with the command name as the error.
			this.errorMessage = cmdname;
			this.reportStatus();
		} catch (ProtocolException ex) {
			throw ex;
		} catch (Exception ex) {
			this.showError(ex.toString());
		}
	}
  
  /**
   * Clears records and list entries, then reloads records by sessionId and appends element 2 of
   * each record with listIcon. A null or empty result leaves the list empty.
   */
  public final void reloadAccounts()
  {
    if (this.records != null)
    {
      this.records.removeAllElements();
      this.records = null;
    }
    while (this.accountList.size() > 0)
    {
      // Deleting index 0 repeatedly empties the list, since the remaining entries shift down after
      // each deletion.
      this.accountList.delete(0);
    }
    this.records = MainMIDlet.account.findMailsByAddress(this.sessionId);
    if (this.records == null) return;
    if (this.records.size() < 1) return;
    for (int idx = 0; idx < this.records.size(); idx++)
    {
      String accountName = (String)((java.util.Vector)this.records.elementAt(idx)).elementAt(2);
      this.accountList.append(accountName, Strings.listIcon);
    }
    MainMIDlet.collectGarbage();
  }
	
	private void showAccountList() {
		MainMIDlet.collectGarbage();
		if (this.cancelled) {
			return;
		}
		// an empty list has no index 0 to select
		if (this.accountList.size() > 0) {
			this.accountList.setSelectedIndex(0, true);
		}
		Display.getDisplay(this.midlet).setCurrent(this.accountList);
		if (this.pendingNotice != null && this.pendingNotice.length() > 0) {
      MainMIDlet.alertHandler.show(Strings.noticeTitle, this.pendingNotice, AlertType.INFO, this.midlet, this.accountList);
		}
		// Cleared on every call so that a notice appears at most once per login.
		this.pendingNotice = null;
	}

  /**
   * Builds one "label:value" line per session field. The address line shows enabledText only when
   * address is exactly "0", and disabledText for anything else, including null.
   */
  public final String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append(Strings.sessionLabel).append(":").append(this.sessionId).append("\n");
    s.append(Strings.commandLabel).append(":").append(this.pendingCommand).append("\n");
    s.append(Strings.userLabel).append(":").append(this.userName).append("\n");
    s.append(Strings.addressLabel).append(":");
    
    if (this.address != null && this.address.equals("0")) { s.append(Strings.enabledText); } else { s.append(Strings.disabledText); }
    s.append("\n");
    
    s.append(Strings.argumentLabel).append(":").append(this.pendingArgument).append("\n");
    s.append(Strings.serverLabel).append(":").append(this.serverHost).append("\n");


    return s.toString();
  }

}
