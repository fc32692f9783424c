package unnamed;

import java.util.Vector;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MailRecords of the mail accounts, kept in their own record store, one record each, as five
 * NUL-terminated fields: login e-mail (accountId), account name (userName), mode, value (the
 * name) and content (the address). The record store's id is the MailRecord's id.
 *
 * An instance is the open list of records. showMenu lists one account's records (new, edit,
 * delete, back); show lists the records of every account of the login as a MULTIPLE list with
 * the compose form's recipients marked, and OK puts the marked addresses in its To field.
 * Records of one account are those with its login e-mail and account name, so they follow the
 * name: removeAccount deletes them by name.
 */
public final class AccountStore extends List implements CommandListener {

    private static final String storeName = "records_store";

    private MainMIDlet midlet;
    private Displayable returnScreen;
    private ComposeForm compose;
    private String accountId;
    private String userName;
    private Vector records = new Vector();

    private Command newCommand;
    private Command editCommand;
    private Command deleteCommand;
    private Command okCommand;
    private Command backCommand;

    /**
     * With a compose form the list is MULTIPLE and has OK and back; otherwise it is IMPLICIT with
     * new, edit, delete and back. A null userName lists the records of all the login's accounts.
     */
    private AccountStore(String title, MainMIDlet midlet, Displayable returnScreen,
            ComposeForm compose, String userName) {
        super(title, compose == null ? List.IMPLICIT : List.MULTIPLE);
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        this.compose = compose;
        this.accountId = MainMIDlet.session.sessionId;
        this.userName = userName;

        if (compose == null) {
            this.editCommand = new Command(Strings.editLabel, Command.OK, 1);
            this.newCommand = new Command(Strings.newLabel, Command.OK, 2);
            this.deleteCommand = new Command(Strings.deleteLabel, Command.OK, 3);
            this.addCommand(this.editCommand);
            this.addCommand(this.newCommand);
            this.addCommand(this.deleteCommand);
        } else {
            this.okCommand = new Command(Strings.okLabel, Command.OK, 1);
            this.addCommand(this.okCommand);
        }
        this.backCommand = new Command(Strings.backLabel, Command.BACK, 5);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        this.commit();
    }

    /**
     * Lists the records of the account selected in returnScreen (the account list, whose entries
     * are the account names). The account list hands null for marked, which is not used here.
     */
    public static void showMenu(String title, MainMIDlet midlet, Displayable returnScreen, Vector marked) {
        List accounts = (List) returnScreen;
        int idx = accounts.getSelectedIndex();
        if (idx < 0) {
            MainMIDlet.alertHandler.show(Strings.alertTitle, Strings.noSelection, AlertType.INFO, midlet, returnScreen);
            return;
        }
        AccountStore list = new AccountStore(title, midlet, returnScreen, null, accounts.getString(idx));
        Display.getDisplay(midlet).setCurrent(list);
    }

    /**
     * Lists the records of all the login's accounts, those whose address equals (ignoring case) one
     * of the recipients marked. OK writes the marked addresses, joined by ';', to compose's To.
     */
    public static void show(String title, MainMIDlet midlet, ComposeForm compose, Vector recipients) {
        AccountStore list = new AccountStore(title, midlet, compose, compose, null);
        for (int i = 0; recipients != null && i < recipients.size(); i++) {
            String address = ((String) recipients.elementAt(i)).trim();
            for (int j = 0; j < list.records.size(); j++) {
                if (address.length() > 0 && address.equalsIgnoreCase(((MailRecord) list.records.elementAt(j)).content)) {
                    list.setSelectedIndex(j, true);
                }
            }
        }
        Display.getDisplay(midlet).setCurrent(list);
    }

    /**
     * Adds a record with id 0 (setting its id) and overwrites any other. A record not yet saved
     * (mode 0) is saved as mode 1, so RecordEditForm shows its text when edited again. A new
     * "myself" record (mode 3) without an address gets the account's name as its address.
     */
    public static void save(MailRecord record) throws Exception {
        if (record.mode == 0) {
            record.mode = 1;
        }
        if (record.mode == 3 && record.id <= 0 && StringSplitter.isBlank(record.content)) {
            record.content = record.userName;
        }
        StringBuffer buf = new StringBuffer();
        buf.append(record.accountId).append((char) 0);
        buf.append(record.userName).append((char) 0);
        buf.append(record.mode).append((char) 0);
        buf.append(record.value).append((char) 0);
        buf.append(record.content).append((char) 0);
        record.id = write(record.id, buf.toString().getBytes());
    }

    /**
     * Deletes the records of one account (userName) of the login accountId.
     */
    public static void removeAccount(String accountId, String userName) {
        Vector gone = load(accountId, userName);
        for (int i = 0; i < gone.size(); i++) {
            deleteRecord(((MailRecord) gone.elementAt(i)).id);
        }
    }

    /**
     * Reads the records of accountId, of one account or (userName null) of all, in id order. A
     * record that cannot be read is skipped.
     */
    private static Vector load(String accountId, String userName) {
        Vector result = new Vector();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                try {
                    int id = enumeration.nextRecordId();
                    String[] fields = StringSplitter.split(new String(store.getRecord(id)), 0);
                    if (!fields[0].equals(accountId) || (userName != null && !fields[1].equals(userName))) {
                        continue;
                    }
                    MailRecord record = new MailRecord(id, fields[0], fields[1], fields[3]);
                    record.mode = Integer.parseInt(fields[2]);
                    record.content = fields[4];
                    int at = result.size();
                    while (at > 0 && ((MailRecord) result.elementAt(at - 1)).id > id) {
                        at--;
                    }
                    result.insertElementAt(record, at);
                } catch (Exception e) {
                }
            }
            enumeration.destroy();
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Adds data (id 0) and returns its new id, sets record id to data, or (data null) deletes it.
     */
    private static int write(int id, byte[] data) throws Exception {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (data == null) {
                store.deleteRecord(id);
            } else if (id <= 0) {
                id = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
            return id;
        } catch (Exception e) {
            throw new Exception(e.toString());
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    private static void deleteRecord(int id) {
        try {
            write(id, null);
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the list from the store, each entry as "name <address>"; the selection stays at its
     * place when it still exists. RecordEditForm calls it after saving.
     */
    public final void commit() {
        int selected = this.getSelectedIndex();
        this.deleteAll();
        this.records = load(this.accountId, this.userName);
        for (int i = 0; i < this.records.size(); i++) {
            MailRecord record = (MailRecord) this.records.elementAt(i);
            this.append(record.value + " <" + record.content + ">", Strings.listIcon);
        }
        if (this.compose == null && selected >= 0 && selected < this.size()) {
            this.setSelectedIndex(selected, true);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.backCommand) {
            Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
            return;
        }
        if (c == this.okCommand) {
            StringBuffer to = new StringBuffer();
            for (int i = 0; i < this.size(); i++) {
                if (this.isSelected(i)) {
                    if (to.length() > 0) {
                        to.append(';');
                    }
                    to.append(((MailRecord) this.records.elementAt(i)).content);
                }
            }
            // Nothing marked leaves To as it was.
            if (to.length() > 0) {
                this.compose.toField.setString(to.toString());
            }
            this.compose.show();
            return;
        }
        if (c == this.newCommand) {
            RecordEditForm.show(Strings.newLabel, new MailRecord(0, this.accountId, this.userName, ""),
                    this.midlet, this, this);
            return;
        }
        int idx = this.getSelectedIndex();
        if (idx < 0) {
            MainMIDlet.alertHandler.show(Strings.alertTitle, Strings.noSelection, AlertType.INFO, this.midlet, this);
            return;
        }
        MailRecord record = (MailRecord) this.records.elementAt(idx);
        if (c == this.editCommand || c == List.SELECT_COMMAND) {
            RecordEditForm.show(Strings.editLabel, record, this.midlet, this, this);
        } else if (c == this.deleteCommand) {
            deleteRecord(record.id);
            this.commit();
        }
    }
}
