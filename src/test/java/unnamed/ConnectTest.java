/*
 * Tests connecting, the account list, opening an account and logging out. Each test gets a fresh
 * MailGateway in up, which down stops again. Steps starts the phone and fills in its login and
 * account data. The tests then press commands and select entries. They check the screen titles,
 * the listed lines and the requests the gateway logged. logOut is the shared sequence that goes
 * from the accounts screen back to the main list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ellarel.MainMIDlet;
import gateway.MailGateway;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Connect, the account list, opening an account and logging out. */
public class ConnectTest {
    MailGateway gateway;

    @Before
    public void up() throws Exception {
        gateway = new MailGateway(0, null);
    }

    @After
    public void down() {
        gateway.stop();
    }

    @Test
    public void connectLogsInAndListsTheAccountsWithTheNotice() {
        // Set before connecting so that the gateway's notice appears in an alert after login,
        // ahead of the account list.
        gateway.notice = "Maintenance tonight";
        Phone phone = Steps.firstStart(gateway, "box@example.com");
        phone.select(Strings.menuConnect);
        phone.waitForTitle(Strings.noticeTitle);
        assertTrue(phone.text().contains("Maintenance tonight"));
        phone.press(Strings.alertOkLabel);
        phone.waitForTitle(Strings.accountsTitle);
        assertEquals(List.of("box@example.com"), phone.lines());
        assertTrue(gateway.requests().get(0).startsWith("LOGIN\u0018" + Steps.LOGIN + "\u0018" + Steps.SECRET));
    }

    @Test
    public void aWrongPasswordEndsInTheLoginFailedAlert() {
        Phone phone = Steps.firstStart(gateway, "box@example.com");
        Steps.connect(phone);
        logOut(phone);
        phone.select(Strings.menuAccount);
        phone.waitForTitle(Strings.loginTitle);
        phone.setField(Strings.passwordLabel, "not the secret");
        phone.press(Strings.saveLabel);
        phone.select(Strings.menuConnect);
        // Waits for an alert titled with the error prefix whose text includes the login-failed
        // message; the title alone is not enough, because other errors share it.
        phone.waitFor(d -> d.getTitle().equals(Strings.errorPrefix) && Phone.describe().contains(Strings.loginFailedText));
        phone.press(Strings.alertOkLabel);
        phone.waitForTitle(Strings.appName);
    }

    @Test
    public void withTheGatewayDownTheConnectionErrorShowsAndOnlyThisMachineIsTried() {
        Phone phone = Steps.firstStart(gateway, "box@example.com");
        // Stopped after the phone starts but before it connects, so the connect attempt fails.
        gateway.stop();
        phone.select(Strings.menuConnect);
        phone.waitForTitle(Strings.errorPrefix);
        // Both configured addresses are on the loopback host, so the failed connect reached no
        // other machine.
        assertTrue(Strings.proxyAddress, Strings.proxyAddress.startsWith("http://127.0.0.1:"));
        assertTrue(Strings.serverHostName.startsWith("127.0.0.1:"));
    }

    @Test
    public void cancelWhileConnectingReturnsToTheMainList() throws Exception {
        // Opened on a free port but never accepted from, so a connection to it gets no reply and
        // the phone stays on the progress screen.
        try (ServerSocket silent = new ServerSocket(0)) {
            Phone phone = Steps.firstStart(gateway, "box@example.com");
            // Starts the app against the silent port; the steps below still go through the phone
            // object from firstStart.
            Phone.start(silent.getLocalPort());
            phone.waitForTitle(Strings.loginTitle);
            phone.setField(Strings.usernameLabel, Steps.LOGIN);
            phone.setField(Strings.passwordLabel, Steps.SECRET);
            phone.press(Strings.saveLabel);
            Steps.saveAccount(phone, "box@example.com", "pw");
            phone.select(Strings.menuConnect);
            phone.waitForTitle(Strings.progressTitle);
            phone.press(Strings.cancelLabel);
            phone.waitForTitle(Strings.appName);
            // Cancelling must set the session's cancelled flag as well as change the screen.
            assertTrue(MainMIDlet.session.cancelled);
        }
    }

    @Test
    public void newEditAndRemoveChangeTheAccountList() {
        Phone phone = Steps.firstStart(gateway, "box@example.com");
        Steps.connect(phone);
        phone.press(Strings.newLabel);
        phone.waitForTitle(Strings.newLabel);
        Steps.saveAccount(phone, "work@example.com", "pw2");
        phone.waitForTitle(Strings.accountsTitle);
        assertEquals(Set.of("box@example.com", "work@example.com"), Set.copyOf(phone.lines()));

        phone.press(Strings.editLabel);
        phone.waitForTitle(Strings.editLabel);
        // The name before the edit is kept so the test can check that it is gone from the list.
        String edited = phone.field(Strings.nameLabel);
        phone.setField(Strings.nameLabel, "home@example.com");
        phone.press(Strings.saveLabel);
        phone.waitFor(d -> Phone.describe().contains("home@example.com"));
        List<String> shown = phone.lines();
        assertEquals(2, shown.size());
        assertFalse(shown.contains(edited));

        phone.press(Strings.removeLabel);
        phone.waitFor(d -> phone.lines().size() == 1);
        // After the remove, only the second entry of the edited list is left.
        assertEquals(List.of(shown.get(1)), phone.lines());
        // One stored account is left for the test login.
        assertEquals(1, MainMIDlet.account.findMailsByAddress(Steps.LOGIN).size());

        phone.press(Strings.removeLabel);
        phone.waitFor(d -> phone.lines().isEmpty());
        phone.press(Strings.openLabel); // nothing is selected: the list stays
        phone.waitForTitle(Strings.accountsTitle);
    }

    @Test
    public void openingAnAccountSendsItsSixFieldsAndAWrongPasswordAlerts() {
        Phone phone = Steps.inbox(gateway, "box@example.com");
        String os = gateway.requests().stream().filter(r -> r.startsWith("OS\u0018")).findFirst().get();
        assertTrue(os, os.endsWith("\u0015box@example.com\u0015pw\u0015pop..com\u0015110\u0015smtp..com\u001525"));
        phone.press(Strings.backLabel);
        phone.waitForTitle(Strings.accountsTitle);
        phone.press(Strings.editLabel);
        phone.waitForTitle(Strings.editLabel);
        phone.setField(Strings.passwordLabel, "wrong");
        phone.press(Strings.saveLabel);
        phone.waitForTitle(Strings.accountsTitle);
        // Opening the account now sends the wrong password, and the gateway answers with an error.
        phone.select("box@example.com");
        phone.waitForTitle(Strings.errorTitle);
        assertTrue(phone.text().contains("OSERR"));
        phone.press(Strings.alertOkLabel);
        phone.waitForTitle(Strings.accountsTitle);
    }

    @Test
    public void logOutSendsLogoutAndReturnsToTheMainList() {
        Phone phone = Steps.firstStart(gateway, "box@example.com");
        Steps.connect(phone);
        logOut(phone);
        List<String> requests = gateway.requests();
        assertTrue(requests.get(requests.size() - 1).startsWith("LOGOUT\u0018"));
    }

    private static void logOut(Phone phone) {
        // The logout command shares its label with the logout screen's title.
        phone.press(Strings.logoutTitle);
        phone.waitForTitle(Strings.logoutTitle);
        phone.press(Strings.quitLabel);
        phone.waitForTitle(Strings.appName);
    }
}
