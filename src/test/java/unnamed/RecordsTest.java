/*
 * Covers an account's records: the Records list reached from the account list, and the Recipients
 * choice in compose. One gateway serves the whole class, while each test starts a fresh phone
 * whose RMS is emptied, logs in and saves the account BOX, whose own entry MYSELF always heads the
 * list. After each test the MIDlet is stopped and the exceptions that escaped through app code
 * must be none; Phone never clears that list, so one escaped exception also fails every later test
 * in the JVM.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gateway.MailGateway;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The records of an account: the account list's Records menu and compose's Recipients. */
public class RecordsTest {
    static final String BOX = "box@example.com";
    static final String MYSELF = "myself <" + BOX + ">";
    static final String ANN = "Ann <ann@example.com>";
    static MailGateway gateway;
    /**
     * Null until a test reaches records(), so end() skips tests that failed before the phone
     * started.
     */
    Phone phone;

    @BeforeClass
    public static void up() throws Exception {
        gateway = new MailGateway(0, null);
    }

    @AfterClass
    public static void down() {
        gateway.stop();
    }

    @After
    public void end() {
        if (phone == null) return;
        phone.stop();
        assertTrue(phone.uncaught().toString(), phone.uncaught().isEmpty());
    }

    /** Up to the Records list of the account BOX. */
    private void records() {
        // firstStart ends on the main list; connect leads on to the account list, where Records is
        // offered.
        phone = Steps.firstStart(gateway, BOX);
        Steps.connect(phone);
        phone.press(Strings.recordsLabel);
        phone.waitForTitle(Strings.recordsLabel);
    }

    /** New record on the open Records list, saved. */
    private void add(String name, String address) {
        // Each new record is appended after the existing ones, as the expected lists show.
        phone.press(Strings.newLabel);
        phone.waitForTitle(Strings.newLabel);
        phone.setField(Strings.nameLabel, name);
        phone.setField(Strings.valueLabel, address);
        phone.press(Strings.saveLabel);
        phone.waitForTitle(Strings.recordsLabel);
    }

    @Test
    public void newAndDeleteAreStoredAndSurviveARestart() {
        records();
        // The Records list offers these four commands, in this order.
        assertEquals(List.of(Strings.editLabel, Strings.newLabel, Strings.deleteLabel, Strings.backLabel), phone.commands());
        add("Ann", "ann@example.com");
        add("Bob", "bob@example.com");
        assertEquals(List.of(MYSELF, ANN, "Bob <bob@example.com>"), phone.lines());
        // Back from the opened record leaves Bob highlighted, so Delete removes Bob and not the
        // first entry.
        phone.select("Bob <bob@example.com>"); // opens it; Back leaves it selected
        phone.press(Strings.backLabel);
        phone.press(Strings.deleteLabel);
        assertEquals(List.of(MYSELF, ANN), phone.lines());
        phone.press(Strings.backLabel);
        phone.waitForTitle(Strings.accountsTitle);

        // restart keeps RMS, so the list read after it comes from stored records only.
        phone.restart();
        Steps.connect(phone);
        phone.press(Strings.recordsLabel);
        phone.waitForTitle(Strings.recordsLabel);
        assertEquals(List.of(MYSELF, ANN), phone.lines());
    }

    @Test
    public void editSavesAndRefreshesTheOpenList() {
        records();
        add("Ann", "ann@example.com");
        // Kept to prove below that saving refreshes this same List object instead of showing a new
        // one.
        Displayable list = phone.current();
        phone.select(ANN);
        phone.waitForTitle(Strings.editLabel);
        assertEquals("Ann", phone.field(Strings.nameLabel));
        assertEquals("ann@example.com", phone.field(Strings.valueLabel));
        // A name of one blank is refused; after the alert the edit form comes back with its fields
        // as they were.
        phone.setField(Strings.nameLabel, " ");
        phone.press(Strings.saveLabel);
        phone.waitForTitle(Strings.alertTitle);
        assertTrue(phone.text().contains(Strings.invalidNameMessage));
        phone.press(Strings.alertOkLabel);
        phone.setField(Strings.nameLabel, "Anna");
        phone.setField(Strings.valueLabel, "anna@example.com");
        phone.press(Strings.saveLabel);
        // waitForTitle returns the screen it waited for, so assertSame compares the object shown
        // after saving.
        assertSame(list, phone.waitForTitle(Strings.recordsLabel));
        assertEquals(List.of(MYSELF, "Anna <anna@example.com>"), phone.lines());
    }

    @Test
    public void removingTheAccountRemovesItsRecords() {
        records();
        assertEquals(List.of(MYSELF), phone.lines());
        add("Ann", "ann@example.com");
        phone.press(Strings.backLabel);
        phone.waitForTitle(Strings.accountsTitle);
        // BOX is the only account, so Remove leaves the account list empty.
        phone.press(Strings.removeLabel);
        assertEquals(List.of(), phone.lines());

        phone.press(Strings.newLabel);
        phone.waitForTitle(Strings.newLabel);
        // The account is saved again under the same name; only MYSELF shows, so Ann went with the
        // removed account.
        Steps.saveAccount(phone, BOX, "pw");
        phone.waitForTitle(Strings.accountsTitle);
        phone.press(Strings.recordsLabel);
        phone.waitForTitle(Strings.recordsLabel);
        assertEquals(List.of(MYSELF), phone.lines());
    }

    @Test
    public void recipientsMarksTypedAddressesAndPicksTheTo() {
        records();
        add("Ann", "ann@example.com");
        add("Bob", "bob@example.com");
        phone.press(Strings.backLabel);
        Steps.open(phone, BOX);
        phone.press(Strings.newLabel);
        phone.waitForTitle(Strings.composeTitle);
        // Typed in upper case, yet Ann is marked, so typed addresses are matched against records
        // without regard to case; the Cc address marks MYSELF.
        phone.setField(Strings.to, "ANN@example.com");
        phone.setField(Strings.cc, "box@example.com");
        phone.press(Strings.recipientsLabel);

        javax.microedition.lcdui.List list = phone.screen(javax.microedition.lcdui.List.class);
        assertEquals(Strings.recipientsLabel, list.getTitle());
        assertEquals(List.of(MYSELF, ANN, "Bob <bob@example.com>"), phone.lines());
        // One flag per entry: MYSELF, Ann, Bob.
        boolean[] marks = new boolean[3];
        list.getSelectedFlags(marks);
        assertTrue(marks[0] && marks[1] && !marks[2]);
        phone.select(0); // highlights myself; FIRE unmarks it
        // Two DOWN moves take the highlight from index 0 to index 2, Bob.
        phone.key(Canvas.DOWN);
        phone.key(Canvas.DOWN);
        phone.key(Canvas.FIRE); // marks Bob
        list.getSelectedFlags(marks);
        assertTrue(!marks[0] && marks[1] && marks[2]);
        phone.press(Strings.okLabel);

        phone.waitForTitle(Strings.composeTitle);
        // The marked records, in list order and joined with ';', replace what was typed in To;
        // Ann's address comes back as stored, in lower case.
        assertEquals("ann@example.com;bob@example.com", phone.field(Strings.to));
        assertTrue(StringSplitter.isValidEmail(phone.field(Strings.to)));
    }
}
