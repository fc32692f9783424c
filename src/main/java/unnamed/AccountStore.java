package unnamed;

import java.util.Vector;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.Displayable;

// TEMPORARY compile skeleton: being written under issue 7.
public final class AccountStore {
    public static void showMenu(String title, MainMIDlet midlet, Displayable returnScreen, Vector marked) {
    }

    public static void show(String title, MainMIDlet midlet, ComposeForm compose, Vector recipients) {
    }

    public static void save(MailRecord record) throws Exception {
    }

    public static void removeAccount(String accountId, String userName) {
    }

    public final void commit() {
    }
}
