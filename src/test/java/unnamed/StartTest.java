package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.After;
import org.junit.Test;

/** Smoke test of the harness: a first start shows the login form over the main list. */
public class StartTest {
    private Phone phone;

    @After
    public void end() {
        if (phone != null) phone.stop();
    }

    @Test
    public void firstStartAsksForLoginOverTheMainList() {
        // first start: nothing is stored, and nothing listens on the port (no request is made yet)
        phone = Phone.start(9);

        phone.waitForTitle(Strings.loginTitle);
        assertEquals(List.of(Strings.saveLabel, Strings.cancelLabel), phone.commands());
        assertEquals("", phone.field(Strings.usernameLabel));
        assertEquals("", phone.field(Strings.passwordLabel));
        assertTrue(phone.lines().contains(Strings.loginHint));

        phone.press(Strings.cancelLabel);
        phone.waitForTitle(Strings.appName);
        assertEquals(List.of(Strings.menuConnect, Strings.menuAccount, Strings.menuAbout), phone.lines());
        assertTrue(phone.commands().contains(Strings.exitLabel));
        assertTrue(phone.uncaught().isEmpty());
    }
}
