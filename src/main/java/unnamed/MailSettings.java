/*
 * Keeps the user's mail settings in one RMS record and reads stored mail account records from a
 * second record store. Settings are joined into a string with a zero character after each field
 * and kept as record 1; load reads that record back by field index, and save writes it and then
 * calls load again. Defaults are applied before each load and again on any read failure, so a
 * failed read leaves the defaults in place. On first run load writes the defaults with the current
 * time as the last sync time. Account records use the same zero-character separator; encodeMail
 * builds one and findMailsByAddress scans the store for matches.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MailSettings {

    public String userEmail = null;
    public String password = null;
    private boolean deleteAfterRead = true;
    private boolean notifyEnabled = true;
    public boolean autoLogin = false;
    public boolean autoRefresh = true;
    private String serverUrl = null;
    public String lastSyncTime = null;

    /**
     * The separator used for parsing; the zero character matches the (char) 0 that toRecordBytes
     * and encodeMail write after each field.
     */
    private char separator = '\0';

    /**
     * Store for account records, scanned by findMailsByAddress; the settings live in
     * settingsStoreName instead.
     */
    public static String storeName = "mails_store";
    private static String settingsStoreName = "mail_settings_store";


    public MailSettings() {
        this.load();
    }

    /**
     * Needs at least seven zero-separated fields and returns them after the record id, so the
     * address ends up at index 1; any exception while splitting or indexing returns null instead
     * of throwing.
     */
    private final Vector parseRecord(int recordId, byte[] data) {
        try {
            String packet = new String(data);
            String[] params = StringSplitter.split(packet, separator);
            String address = params[0];
            String name = params[1];
            String password = params[2];
            String popHost = params[3];
            String popPort = params[4];
            String smtpHost = params[5];
            String smtpPort = params[6];

            Vector mail = new Vector();

            mail.addElement(Integer.toString(recordId));
            mail.addElement(address);
            mail.addElement(name);
            mail.addElement(password);
            mail.addElement(popHost);
            mail.addElement(popPort);
            mail.addElement(smtpHost);
            mail.addElement(smtpPort);

            return mail;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes eight fields in the fixed order load reads back by index: email, password, four flags
     * as 1 or 0, server URL and last sync time. A missing email or password resets every field to
     * its default first, not only those two.
     */
    private final byte[] toRecordBytes() {
        if (userEmail == null || password == null) {
            this.resetDefaults();
        }

        String config = userEmail + (char) 0;
        config += password + (char) 0;
        String stDeleteAfterRead = (deleteAfterRead) ? "1" : "0";
        String stNotificationEnabled = (notifyEnabled) ? "1" : "0";
        String stAutoLogin = (autoLogin) ? "1" : "0";
        String stAutoRefresh = (autoRefresh) ? "1" : "0";

        config += stDeleteAfterRead + (char) 0;
        config += stNotificationEnabled + (char) 0;
        config += stAutoLogin + (char) 0;
        config += stAutoRefresh + (char) 0;
        config += serverUrl + (char) 0;
        config += lastSyncTime + (char) 0;

        return config.getBytes();
    }

    /**
     * Needs at least seven elements, in the order address, name, password, POP host, POP port,
     * SMTP host, SMTP port; two empty fields are appended, giving nine fields, each followed by a
     * zero character.
     */
    public final byte[] encodeMail(Vector mail) throws Exception {
        if (mail.size() < 7) {
            throw new Exception("Error Params");
        }
        String address = (String) mail.elementAt(0);
        String name = (String) mail.elementAt(1);
        String password = (String) mail.elementAt(2);
        String popHost = (String) mail.elementAt(3);
        String popPort = (String) mail.elementAt(4);
        String smtpHost = (String) mail.elementAt(5);
        String smtpPort = (String) mail.elementAt(6);
        String attStatus = "";
        String extra = "";

        StringBuffer mailStr = new StringBuffer();
        mailStr.append(address);
        mailStr.append(new Character((char) 0));
        mailStr.append(name);
        mailStr.append(new Character((char) 0));
        mailStr.append(password);
        mailStr.append(new Character((char) 0));
        mailStr.append(popHost);
        mailStr.append(new Character((char) 0));
        mailStr.append(popPort);
        mailStr.append(new Character((char) 0));
        mailStr.append(smtpHost);
        mailStr.append(new Character((char) 0));
        mailStr.append(smtpPort);
        mailStr.append(new Character((char) 0));
        mailStr.append(attStatus);
        mailStr.append(new Character((char) 0));
        mailStr.append(extra);
        mailStr.append(new Character((char) 0));

        return mailStr.toString().getBytes();
    }

    /**
     * Matching ignores case on both sides. An empty store gives null while a store with no match
     * gives an empty Vector; any failure during the scan stops it and returns the matches found so
     * far.
     */
    public final Vector findMailsByAddress(String address) {
        RecordStore store = null;
        Vector result = new Vector();
        try {
            store = RecordStore.openRecordStore(storeName, true);

            int recordCount = store.getNumRecords();
            if (recordCount <= 0) {
                return null;
            }
            address = address.toLowerCase();
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] data = store.getRecord(recordId);

                Vector mail = this.parseRecord(recordId, data);

                // Index 1 because parseRecord puts the record id at index 0.
                String mailAddr = (String) mail.elementAt(1);
                mailAddr = mailAddr.toLowerCase();

                if (address.equals(mailAddr)) {
                    result.addElement(mail);
                }
            }
            enumeration.destroy();
        }
        catch (RecordStoreException e) {
        }
        catch (Exception e2) {
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex) {
            }
        }
        return result;
    }

    private final void resetDefaults() {
        userEmail = "";
        password = "";
        deleteAfterRead = true;
        notifyEnabled = true;
        autoLogin = false;
        autoRefresh = true;
        // The default URL is built from Strings.serverHostName each time defaults are reset.
        serverUrl = "http://" + Strings.serverHostName + "/j2me/qes";
        // lastSyncTime is cleared here; load sets it to the current time only when the settings
        // store is empty.
        lastSyncTime = null;
    }

    /**
     * Defaults are applied first, and each failure path below applies them again, so a record that
     * is only partly read does not leave a mix of old and new values.
     */
    public final void load() {
        this.resetDefaults();

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(settingsStoreName, true);

            int recordCount = store.getNumRecords();
            // First run: stamps the current time and stores the default settings, so the getRecord
            // call below finds a record.
            if (recordCount <= 0) {
                Calendar myCal = Calendar.getInstance();
                myCal.setTime(new Date());
                StringBuffer buff = new StringBuffer();
                buff.append(Integer.toString(myCal.get(Calendar.YEAR)) + "-");
                // Calendar months start at 0, hence the plus one; no part is zero-padded, so the
                // text reads year-month-day hour:minute:second with single-digit parts kept to one
                // character.
                buff.append(Integer.toString(myCal.get(Calendar.MONTH) + 1) + "-");
                buff.append(Integer.toString(myCal.get(Calendar.DATE)) + " ");
                buff.append(Integer.toString(myCal.get(Calendar.HOUR_OF_DAY)) + ":");
                buff.append(Integer.toString(myCal.get(Calendar.MINUTE)) + ":");
                buff.append(Integer.toString(myCal.get(Calendar.SECOND)));

                this.lastSyncTime = buff.toString();

                byte[] data = this.toRecordBytes();
                store.addRecord(data, 0, data.length);
            }

            // Reads record id 1, the id RMS gives the first record added to a store; save writes
            // the same id.
            byte[] data = store.getRecord(1);

            try {
                String packet = new String(data);
                String[] params = StringSplitter.split(packet, separator);

                this.userEmail = params[0];
                this.password = params[1];

                // Only the exact text 1 counts as true; any other value reads as false.
                this.deleteAfterRead = params[2].equals("1");
                this.notifyEnabled = params[3].equals("1");
                this.autoLogin = params[4].equals("1");
                this.autoRefresh = params[5].equals("1");
                this.serverUrl = params[6];
                this.lastSyncTime = params[7];

            }
            catch (Exception generalExc) {
                this.resetDefaults();
            }
        }
        catch (RecordStoreException e) {
            this.resetDefaults();
        }
        catch (Exception e) {
            this.resetDefaults();
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * The bytes are built before the store is opened, so a missing email or password resets the
     * defaults before anything is written. Store errors come back as a plain Exception carrying
     * the original's text.
     */
    public final void save() throws Exception {
        byte[] data = this.toRecordBytes();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(settingsStoreName, true);

            int recordCount = store.getNumRecords();
            if (recordCount <= 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (RecordStoreException e) {
            throw new Exception(e.toString());
        }
        catch (Exception e) {
            throw new Exception(e.toString());
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex) {
            }
        }
        // Reloads after writing so the fields match what was stored, falling back to defaults if
        // the record cannot be parsed.
        this.load();
    }
}// class MailSettings
