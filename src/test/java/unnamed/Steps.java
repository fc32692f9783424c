package unnamed;

import gateway.MailGateway;

/**
 * The user's way to a screen, shared by the tests: first start, login, account, connect, open.
 */
final class Steps {
    static final String LOGIN = "me@example.com";
    static final String SECRET = "secret";

    private Steps() {}

    /** First start with the gateway up: saves the login and a first mail account, back on the main list. */
    static Phone firstStart(MailGateway gateway, String account) {
        Phone phone = Phone.start(gateway.port());
        phone.waitForTitle(Strings.loginTitle);
        phone.setField(Strings.usernameLabel, LOGIN);
        phone.setField(Strings.passwordLabel, SECRET);
        phone.press(Strings.saveLabel);
        phone.waitForTitle(Strings.accountEditTitle);
        saveAccount(phone, account, "pw");
        phone.waitForTitle(Strings.appName);
        return phone;
    }

    /** Fills the open account form with a name and password and saves it. */
    static void saveAccount(Phone phone, String name, String password) {
        phone.setField(Strings.nameLabel, name);
        phone.setField(Strings.passwordLabel, password);
        phone.press(Strings.saveLabel);
    }

    /** Connect from the main list, up to the account list. */
    static void connect(Phone phone) {
        phone.waitForTitle(Strings.appName);
        phone.select(Strings.menuConnect);
        phone.waitForTitle(Strings.accountsTitle);
    }

    /** Opens the account with that name from the account list, up to its message list. */
    static void open(Phone phone, String account) {
        phone.select(account);
        phone.waitFor(d -> d.getTitle() != null && d.getTitle().startsWith(Strings.inboxTitle));
    }

    /** First start, connect and open the account: the message list of that mailbox shows. */
    static Phone inbox(MailGateway gateway, String account) {
        Phone phone = firstStart(gateway, account);
        connect(phone);
        open(phone, account);
        return phone;
    }
}
