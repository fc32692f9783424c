/*
 * Tests the mailbox screens: paging the list, reading a message in pages, deleting, checking for
 * new mail, session loss, composing and replying. Each test gets a fresh MailGateway in up, which
 * down stops again. The tests place mail with arrives before or during a run. Steps.inbox then
 * logs the phone in and opens the mailbox of BOX. The checks read the list's lines and title, the
 * message canvas's header and rows, and the gateway's stored mailboxes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gateway.MailGateway;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.util.List;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The mailbox: message list, reading, delete, new-mail check, compose and reply. */
public class MailboxTest {
    static final String BOX = "box@example.com";
    MailGateway gateway;

    @Before
    public void up() throws Exception {
        gateway = new MailGateway(0, null);
    }

    @After
    public void down() {
        gateway.stop();
    }

    void arrives(String subject, String body) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress("friend@example.com"));
        m.setRecipient(Message.RecipientType.TO, new InternetAddress(BOX));
        m.setSubject(subject);
        m.setText(body);
        gateway.deliver(m);
    }

    static String subject(String entry) {
        // Returns the text before the first " - "; an entry without " - " makes indexOf return -1
        // and substring throw.
        return entry.substring(0, entry.indexOf(" - "));
    }

    @Test
    public void theListShowsPagesOfHeadersAndMovesBetweenThem() throws Exception {
        // Twelve mails at five a page make three pages: 12 to 8, then 7 to 3, then 2 and 1.
        for (int i = 1; i <= 12; i++) arrives("Mail " + i, "text " + i);
        Phone phone = Steps.inbox(gateway, BOX);
        assertEquals(Strings.inboxTitle + " 1/3", phone.title());
        assertEquals("Mail 12 - friend@example.com", phone.lines().get(0));
        assertEquals(5, phone.lines().size());
        page(phone, Strings.nextLabel, "2/3", "Mail 7");
        page(phone, Strings.lastLabel, "3/3", "Mail 2");
        page(phone, Strings.prevLabel, "2/3", "Mail 7");
        page(phone, Strings.firstLabel, "1/3", "Mail 12");
    }

    /**
     * Presses the command, waits for the title to show the given page, and checks the subject at
     * the top.
     */
    static void page(Phone phone, String command, String page, String top) {
        phone.press(command);
        phone.waitForTitle(Strings.inboxTitle + " " + page);
        assertEquals(top, subject(phone.lines().get(0)));
    }

    @Test
    public void aMessageIsReadInPagesAndBackReturnsToTheList() throws Exception {
        StringBuilder body = new StringBuilder();
        // Sixty CRLF-ended lines, enough that the canvas needs more than one page.
        for (int i = 0; i < 60; i++) body.append("line ").append(i).append(" of the long text\r\n");
        arrives("Long one", body.toString());
        Phone phone = Steps.inbox(gateway, BOX);
        phone.select(0);
        MessageCanvas canvas = phone.screen(MessageCanvas.class);
        // The header is the subject, a space, the current page, "/" and the page count.
        assertEquals("Long one 1/" + pages(canvas), canvas.header);
        String rows = canvas.list.toString();
        assertTrue(rows, rows.contains("friend@example.com") && rows.contains("line 0 of the long text"));
        phone.press(Strings.nextLabel);
        phone.waitFor(d -> canvas.header.startsWith("Long one 2/"));
        assertTrue(canvas.list.toString().contains("of the long text"));
        assertFalse(canvas.list.toString().contains("line 0 of"));
        phone.press(Strings.backLabel);
        phone.waitForTitle(Strings.inboxTitle + " 1/1");
    }

    static int pages(MessageCanvas canvas) {
        // Takes the count after the last '/' in the header, so a '/' in the subject does not
        // change it.
        return Integer.parseInt(canvas.header.substring(canvas.header.lastIndexOf('/') + 1));
    }

    @Test
    public void deleteRemovesTheMessageFromListAndMailbox() throws Exception {
        arrives("Keep", "k");
        arrives("Drop", "d");
        Phone phone = Steps.inbox(gateway, BOX);
        // The newest mail is at the top and is the one the delete acts on.
        assertEquals("Drop", subject(phone.lines().get(0)));
        phone.press(Strings.deleteLabel);
        phone.waitFor(d -> phone.lines().size() == 1);
        assertEquals("Keep", subject(phone.lines().get(0)));
        // The delete also removes the mail from the gateway's stored mailbox.
        assertEquals(1, gateway.mailbox(BOX).size());
        assertEquals("Keep", gateway.mailbox(BOX).get(0).getSubject());
    }

    @Test
    public void deletingTheOnlyMailOfTheLastPageShowsThePageBefore() throws Exception {
        // Eleven mails make three pages: 11 to 7, then 6 to 2, and Mail 1 alone on the last.
        for (int i = 1; i <= 11; i++) arrives("Mail " + i, "text " + i);
        Phone phone = Steps.inbox(gateway, BOX);
        page(phone, Strings.nextLabel, "2/3", "Mail 6");
        page(phone, Strings.lastLabel, "3/3", "Mail 1");
        phone.press(Strings.deleteLabel);
        // Removing the only mail on page 3 moves the view to page 2, which starts at Mail 6.
        phone.waitForTitle(Strings.inboxTitle + " 2/3");
        assertEquals("Mail 6", subject(phone.lines().get(0)));
        assertEquals(10, gateway.mailbox(BOX).size());
    }

    @Test
    public void newMailAppearsAtTheTopOnTheCheck() throws Exception {
        arrives("Old", "o");
        Phone phone = Steps.inbox(gateway, BOX);
        arrives("Fresh", "f");
        phone.press(Strings.checkMailLabel);
        phone.waitFor(d -> phone.lines().size() == 2);
        assertEquals(List.of("Fresh", "Old"), List.of(subject(phone.lines().get(0)), subject(phone.lines().get(1))));
    }

    @Test
    public void aSessionTheGatewayNoLongerKnowsEndsWithItsMessage() throws Exception {
        Phone phone = Steps.inbox(gateway, BOX);
        int port = gateway.port();
        gateway.stop();
        // A new gateway on the same port does not know the phone's session, so the next check gets
        // an error.
        gateway = new MailGateway(port, null);
        phone.press(Strings.checkMailLabel);
        phone.waitForTitle(Strings.errorPrefix);
        assertTrue(phone.text().contains(Strings.hasLoginText));
        phone.press(Strings.alertOkLabel);
        phone.waitForTitle(Strings.appName);
    }

    @Test
    public void composeChecksTheAddressAndSendsToEachRecipient() throws Exception {
        Phone phone = Steps.inbox(gateway, BOX);
        phone.press(Strings.newLabel);
        phone.waitForTitle(Strings.composeTitle);
        // An address without an @ must stop the send with an invalid-input alert.
        phone.setField(Strings.to, "nobody");
        phone.press(Strings.sendLabel);
        phone.waitForTitle(Strings.alertTitle);
        assertTrue(phone.text().contains(Strings.invalidInput));
        phone.press(Strings.alertOkLabel);

        // A name in parentheses before the address is accepted.
        phone.setField(Strings.to, "(Friend) friend@example.com");
        phone.setField(Strings.cc, BOX);
        phone.setField(Strings.subject, "Hello");
        phone.setField(Strings.body, "How are you?");
        phone.press(Strings.sendLabel);
        phone.waitForTitle(Strings.successTitle);
        assertTrue(phone.text().contains(Strings.mailSent));
        // The gateway stores the mail in the recipient's mailbox, with BOX as the sender.
        MimeMessage sent = gateway.mailbox("friend@example.com").get(0);
        assertEquals("Hello", sent.getSubject());
        assertEquals(BOX, sent.getFrom()[0].toString());
        phone.press(Strings.alertOkLabel);
        // The copy to BOX makes the sent mail show up in the phone's own inbox on the next check.
        phone.press(Strings.checkMailLabel);
        phone.waitFor(d -> phone.lines().size() == 1);
        assertEquals("Hello - " + BOX, phone.lines().get(0));
    }

    @Test
    public void replyAddressesTheSender() throws Exception {
        arrives("Question", "?");
        Phone phone = Steps.inbox(gateway, BOX);
        phone.select(0);
        phone.screen(MessageCanvas.class);
        phone.press(Strings.replyLabel);
        phone.waitForTitle(Strings.composeTitle);
        // A reply fills the To field with the sender's bare address.
        assertEquals("friend@example.com", phone.field(Strings.to));
    }
}
