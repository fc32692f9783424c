/*
 * Tests the main menu's jobs: stored login settings, the About screen, the exit prompt and the
 * account form. One gateway serves the whole class: up starts it once and down stops it. Each test
 * starts its own phone, either directly or through Steps.firstStart, and checks screen titles,
 * field values and the account data stored in MainMIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ellarel.MainMIDlet;
import gateway.MailGateway;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's jobs: login settings, about, exit, and the account form. */
public class MainMenuTest {
    static MailGateway gateway;

    @BeforeClass
    public static void up() throws Exception {
        gateway = new MailGateway(0, null);
    }

    @AfterClass
    public static void down() {
        gateway.stop();
    }

    @Test
    public void loginIsSavedAndReadBackWithBlankFieldsEmpty() {
        Phone phone = Phone.start(gateway.port());
        phone.waitForTitle(Strings.loginTitle);
        phone.setField(Strings.usernameLabel, "me@example.com");
        // A password of spaces is saved, yet after the restart it reads back as an empty field.
        phone.setField(Strings.passwordLabel, "   ");
        phone.press(Strings.saveLabel);
        phone.waitForTitle(Strings.accountEditTitle);

        // Restarting the phone makes the login form load the saved values from storage.
        phone.restart();
        phone.waitForTitle(Strings.loginTitle);
        assertEquals("me@example.com", phone.field(Strings.usernameLabel));
        assertEquals("", phone.field(Strings.passwordLabel));
    }

    @Test
    public void aboutShowsItsTextOnceOnEveryVisit() {
        Phone phone = Steps.firstStart(gateway, "a@example.com");
        phone.select(Strings.menuAbout);
        phone.waitForTitle(Strings.menuAbout);
        List<String> first = phone.lines();
        String text = phone.text();
        assertTrue(text, text.contains(Strings.appName + "\n" + Strings.versionLabel + " V" + Strings.appVersion));
        // The last-sync line is the label, a full-width colon, a space and the account's
        // lastSyncTime.
        assertTrue(text, text.contains(Strings.lastSyncLabel + "： " + MainMIDlet.account.lastSyncTime));
        assertTrue(first.contains("[image]"));
        phone.press(Strings.backLabel);
        phone.select(Strings.menuAbout);
        phone.waitForTitle(Strings.menuAbout);
        assertEquals(first, phone.lines());
        // Visiting About again must not add a second image line.
        assertEquals(1, Collections.frequency(phone.lines(), "[image]"));
    }

    @Test
    public void exitAsksThenQuitsOrReturns() {
        Phone phone = Steps.firstStart(gateway, "a@example.com");
        phone.press(Strings.exitLabel);
        phone.waitForTitle(Strings.exitLabel);
        // OK on the exit prompt returns to the main list; only Quit ends the app.
        phone.press(Strings.okLabel);
        phone.waitForTitle(Strings.appName);
        phone.press(Strings.exitLabel);
        phone.waitForTitle(Strings.exitLabel);
        phone.press(Strings.quitLabel);
        assertFalse(phone.running());
        // Quitting also sets the connection's stopped flag.
        assertTrue(MainMIDlet.connection.stopped);
    }

    @Test
    public void accountFormRefusesBlankNameOrPasswordAndStoresAValidAccount() {
        Phone phone = Phone.start(gateway.port());
        phone.waitForTitle(Strings.loginTitle);
        phone.setField(Strings.usernameLabel, Steps.LOGIN);
        phone.setField(Strings.passwordLabel, Steps.SECRET);
        phone.press(Strings.saveLabel);
        phone.waitForTitle(Strings.accountEditTitle);

        // A name of only spaces is refused; the second try refuses a password of one space.
        Steps.saveAccount(phone, "  ", "pw");
        phone.waitForTitle(Strings.alertTitle);
        assertTrue(phone.text().contains(Strings.invalidNameMessage));
        phone.press(Strings.alertOkLabel);
        Steps.saveAccount(phone, "box@example.com", " ");
        phone.waitForTitle(Strings.alertTitle);
        assertTrue(phone.text().contains(Strings.emptyPasswordMessage));
        phone.press(Strings.alertOkLabel);
        // Neither refused form stored anything, so there are no accounts for the login.
        assertEquals(null, MainMIDlet.account.findMailsByAddress(Steps.LOGIN));

        Steps.saveAccount(phone, "box@example.com", "pw");
        phone.waitForTitle(Strings.appName);
        Vector accounts = MainMIDlet.account.findMailsByAddress(Steps.LOGIN);
        assertEquals(1, accounts.size());
        // Elements 2 and 3 of the stored account's Vector hold the account name and password.
        assertEquals("box@example.com", ((Vector) accounts.elementAt(0)).elementAt(2));
        assertEquals("pw", ((Vector) accounts.elementAt(0)).elementAt(3));
    }
}
