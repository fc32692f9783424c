/*
 * Tests attachment handling by driving the phone against a mail gateway whose mail comes from the
 * stub files under stubs/gateway/mail. Every test first calls attachments. Its first call creates
 * the gateway and the phone, delivering "Extra" first if asked. Each call then opens the named
 * message and waits for its three-entry attachment list. The helpers rows, page and image read
 * canvas state for the assertions. tearDown stops the gateway and requires that the phone
 * collected no uncaught exceptions, so a test fails on any background error.
 */
package unnamed;

import static org.junit.Assert.*;

import gateway.MailGateway;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.Test;

/** Attachments of the sample "Photo, notes and a zip" (and of a mail "Extra"): list, image, text, zip. */
public class AttachmentsTest {
    /**
     * Inbox entries read as the subject, " - ", then the sender; select matches these full
     * strings.
     */
    static final String SAMPLE = "Photo, notes and a zip - carol@example.com", EXTRA = "Extra - carol@example.com";
    private MailGateway gw;
    /**
     * Created by the first attachments call in a test and used by tearDown, so every test must
     * call attachments before it ends.
     */
    private Phone phone;

    @After
    public void tearDown() {
        gw.stop();
        // An empty list prints as "[]", so any exception the phone caught outside the test fails
        // it here.
        assertEquals("[]", phone.uncaught().toString());
    }

    @Test
    public void listsAttachmentsAndMarksTheMessage() throws Exception {
        attachments(false, SAMPLE);
        // Files are listed with their size in brackets; the zip entry carries no size.
        assertEquals(Arrays.asList("flag.png (89 B)", "notes.txt (40 B)", "trip.zip"), phone.lines());
        assertTrue(phone.title(), phone.title().endsWith(Strings.pageLabel + ":3"));
        phone.press(Strings.backLabel);
        // Going back from the list leaves the message canvas's current rows without the page mark.
        assertFalse(rows(phone.screen(MessageCanvas.class)).contains(Strings.pageLabel));
        phone.press(Strings.backLabel);
        phone.select(SAMPLE); // laid out again: the header keeps its MailScreen, so the mark shows
        // The mark is a row made of an image segment followed by the page label and ":3", the same
        // suffix the list title had.
        assertTrue(rows(phone.screen(MessageCanvas.class)).contains("\n[icon]" + Strings.pageLabel + ":3\n"));
    }

    @Test
    public void showsImageAndGoesBack() throws Exception {
        attachments(false, SAMPLE);
        phone.select("flag.png (89 B)");
        Image im = image(phone.screen(ImageCanvas.class));
        assertEquals("16x12", im.getWidth() + "x" + im.getHeight());
        phone.press(Strings.backLabel);
        assertEquals("flag.png (89 B)", phone.screen(List.class).getString(0));
    }

    @Test
    public void showsTextInPages() throws Exception {
        // The first call starts everything, so passing true here delivers "Extra" before the inbox
        // loads; the later call for EXTRA finds the phone already set up and ignores its flag.
        attachments(true, SAMPLE);
        phone.select("notes.txt (40 B)");
        MessageCanvas c = phone.screen(MessageCanvas.class);
        assertTrue(c.header.startsWith("1/1") && rows(c).contains("\nShopping list\n- bread\n"));
        for (int i = 0; i < 3; i++) phone.press(Strings.backLabel); // text, list, message
        attachments(true, EXTRA);
        phone.select("long.txt (1.5 KB)");
        c = phone.screen(MessageCanvas.class);
        // The 60-line long.txt fills four pages, so the header starts at "1/4".
        assertTrue(c.header.startsWith("1/4") && rows(c).contains("\nline 1 of"));
        // labels do not match the actions: send = next, reply = last, mark = previous, delete = first
        assertFalse(page(c, Strings.sendLabel, "2/4").contains("\nline 1 of"));
        assertTrue(page(c, Strings.replyLabel, "4/4").contains("\nline 60 of"));
        assertFalse(page(c, Strings.markLabel, "3/4").contains("\nline 60 of"));
        assertTrue(page(c, Strings.deleteLabel, "1/4").contains("\nline 1 of"));
    }

    @Test
    public void opensZipAsFolder() throws Exception {
        attachments(false, SAMPLE);
        phone.select("trip.zip");
        // The zip opens as a list of two entries, one of them inside a folder path.
        phone.waitFor(d -> d instanceof List && ((List) d).size() == 2);
        assertEquals(Arrays.asList("readme.txt (48 B)", "pictures/dot.png (88 B)"), phone.lines());
        phone.select(0);
        assertTrue(rows(phone.screen(MessageCanvas.class)).contains("\nFiles from the trip.\n"));
        phone.press(Strings.backLabel);
        phone.select("pictures/dot.png (88 B)");
        assertNotNull(image(phone.screen(ImageCanvas.class)));
        phone.press(Strings.backLabel);
        assertEquals(2, phone.screen(List.class).size());
        // Two Back presses return from the image to the zip's list, then to the message's three
        // attachments.
        phone.press(Strings.backLabel);
        assertEquals(3, phone.screen(List.class).size());
    }

    @Test
    public void refusesWhatCannotBeShown() throws Exception {
        attachments(true, EXTRA);
        phone.select("data.bin (3 B)"); // listed as not openable: no QATT is sent
        phone.waitForTitle(Strings.errorTitle);
        assertEquals(Strings.notFolder, phone.text());
        // The gateway's request log holds no request that names the refused file.
        assertFalse(gw.requests().toString().contains("data.bin"));
        phone.press(Strings.alertOkLabel);
        phone.select("bad.zip"); // QATTERR
        phone.waitForTitle(Strings.errorTitle);
        assertEquals("bad.zip is empty", phone.text());
        phone.press(Strings.alertOkLabel);
        // Both alerts leave the attachment list as it was.
        assertEquals(3, phone.screen(List.class).size());
    }

    /** Opens the message's 3 attachments; the first call starts gateway (with "Extra" if asked) and phone. */
    private void attachments(boolean extra, String message) throws Exception {
        // Only the first call builds the gateway and phone; later calls in the same test reuse
        // them.
        if (phone == null) {
            gw = new MailGateway(0, new File("stubs/gateway/mail"));
            // Delivered before Steps.inbox so that "Extra" is already in the mailbox when the
            // inbox is first listed.
            if (extra) deliverExtra();
            phone = Steps.inbox(gw, "demo@example.com");
        }
        phone.select(message);
        // Waits for the message canvas so that the attachments command goes to the message screen.
        phone.screen(MessageCanvas.class);
        phone.press(Strings.attachmentsLabel);
        phone.waitFor(d -> d instanceof List && ((List) d).size() == 3);
    }

    private String page(MessageCanvas c, String command, String page) {
        phone.press(command);
        // Waits until that same canvas shows the expected page header, so the rows are read after
        // the page change.
        phone.waitFor(d -> d == c && c.header.startsWith(page));
        return rows(c);
    }

    /** The canvas rows, one a line; an image is "[icon]". */
    private static String rows(MessageCanvas c) {
        // The leading newline puts every row between newlines, so a test can match "\nline 1 of"
        // as the start of a row.
        StringBuilder sb = new StringBuilder("\n");
        for (Object row : c.list) {
            // Each row is a Vector of segments; images become "[icon]" and any other segment is
            // appended through its string form.
            for (Object seg : (java.util.Vector<?>) row) sb.append(seg instanceof Image ? "[icon]" : seg);
            sb.append('\n');
        }
        return sb.toString();
    }

    private static Image image(ImageCanvas ic) throws Exception {
        // The image is read through reflection, with setAccessible so that the field's access
        // modifier does not block the read.
        Field f = ImageCanvas.class.getDeclaredField("image");
        f.setAccessible(true);
        return (Image) f.get(ic);
    }

    /** A newer mail "Extra" for demo: a 4-page text, a file the phone cannot show, a broken zip. */
    private void deliverExtra() throws Exception {
        // A MimeMessage needs no session to be built here; it is only handed to the gateway.
        MimeMessage m = new MimeMessage((jakarta.mail.Session) null);
        m.setFrom("carol@example.com");
        m.setRecipients(MimeMessage.RecipientType.TO, "demo@example.com");
        m.setSubject("Extra");
        StringBuilder text = new StringBuilder();
        // Sixty numbered lines, enough for the four pages that showsTextInPages expects.
        for (int i = 1; i <= 60; i++) text.append("line " + i + " of the long file\n");
        // The order is a plain body with no file name, long.txt, three raw bytes as data.bin, and
        // text bytes named bad.zip.
        m.setContent(new MimeMultipart(part("body", null, null), part(text.toString(), null, "long.txt"),
                part(null, new byte[] {1, 2, 3}, "data.bin"), part(null, "not a zip".getBytes(), "bad.zip")));
        // saveChanges updates the message headers to match the multipart content before delivery.
        m.saveChanges();
        gw.deliver(m);
    }

    private static MimeBodyPart part(String text, byte[] bytes, String file) throws Exception {
        MimeBodyPart p = new MimeBodyPart();
        // Text goes in as a text part; otherwise the bytes become an application/octet-stream
        // part.
        if (text != null) p.setText(text); else p.setContent(bytes, "application/octet-stream");
        if (file != null) p.setFileName(file);
        return p;
    }
}
