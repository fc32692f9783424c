/*
 * Mails a photo from the compose screen through the camera, with a MailGateway on a free port and
 * the MIDlet run headless by Phone. Each test logs in with a chosen upload chunk size, opens
 * compose with To set, captures the snapshot file and checks what the gateway received. The
 * gateway's request log records every query, so count() can tell how many upload chunks and end
 * marks came; holding the gateway's monitor stalls its replies and keeps the phone waiting on a
 * screen the test wants to read.
 */
package unnamed;

import static org.junit.Assert.*;

import gateway.MailGateway;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Mailing a photo from the compose screen through the camera. */
public class PhotoTest {
    static final String FRIEND = "friend@example.com";
    static final File PHOTO = new File("stubs/media/photo.png"); // 14404 bytes = 13 * 1108

    MailGateway gateway;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port (read back through port()); a null folder starts
        // with no stored mail.
        gateway = new MailGateway(0, null);
        // Both properties are set before each test; photoAlerts clears the media version, and this
        // line restores it for the next test.
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("camera.snapshot.file", PHOTO.getPath());
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Logs in with that upload chunk size and opens the compose screen, To = FRIEND. */
    private Phone compose(int chunkSize) {
        // The login reply carries chunkSize, so it has to be set before Steps.inbox logs in.
        gateway.chunkSize = chunkSize;
        Phone phone = Steps.inbox(gateway, "me2@example.com");
        phone.press(Strings.newLabel);
        phone.screen(ComposeForm.class);
        phone.setField(Strings.to, FRIEND);
        return phone;
    }

    /** Photo, then CAPTURE in the preview: the snapshot shows in the ImageCanvas. */
    private CameraForm capture(Phone phone) throws Exception {
        phone.press(Strings.takePhoto);
        CameraForm camera = phone.screen(CameraForm.class);
        phone.press("CAPTURE");
        ImageCanvas canvas = phone.screen(ImageCanvas.class);
        // The shown picture is a private field, read by reflection; its width must match the width
        // ImageIO decodes from the same file.
        java.lang.reflect.Field f = ImageCanvas.class.getDeclaredField("image");
        f.setAccessible(true);
        Image shown = (Image) f.get(canvas);
        assertEquals(javax.imageio.ImageIO.read(PHOTO).getWidth(), shown.getWidth());
        return camera;
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks, then sleeps 50 ms, until the condition holds; the assertion fails with the
        // current screen once timeoutMillis has passed.
        for (long end = System.currentTimeMillis() + Phone.timeoutMillis; !done.getAsBoolean(); Thread.sleep(50))
            assertTrue("timed out; now " + Phone.describe(), System.currentTimeMillis() < end);
    }

    private long count(String command, String lastArg) {
        // The char after the command must be 24, so count("UF", …) does not also count "UFD"
        // requests; lastArg is matched after the final char 21.
        return gateway.requests().stream().filter(r -> r.startsWith(command + (char) 24)
                && (lastArg == null || r.endsWith((char) 21 + lastArg))).count();
    }

    @Test
    public void takeAndSendPhoto() throws Exception {
        byte[] photo = Files.readAllBytes(PHOTO.toPath());
        // 1000: 15 chunks, the last one short; 1108: 13 full chunks, then "UFD -1".
        for (int chunk : new int[] {1000, 1108}) {
            Phone phone = compose(chunk);
            int before = gateway.mailbox(FRIEND).size();
            CameraForm camera = capture(phone);
            // The gateway handles each request while holding this monitor, so the first request of
            // the send waits until the block ends.
            synchronized (gateway) { // holds the gateway's answer: the progress screen stays up
                phone.press(Strings.sendLabel);
                ProgressForm2 progress = phone.screen(ProgressForm2.class);
                // 14404 bytes show as 14Kb, and nothing has gone yet.
                assertEquals("0Kb/14Kb", progress.statusText.getText());
            }
            await(() -> gateway.mailbox(FRIEND).size() > before && !camera.queue.running);
            assertEquals("14Kb/14Kb", camera.listener.statusText.getText());
            assertEquals(100, camera.listener.progressGauge.getValue());
            phone.waitForTitle(Strings.accountsTitle);
            phone.press(Strings.alertOkLabel);
            phone.waitFor(d -> d.getTitle().startsWith(Strings.inboxTitle));

            // mailbox() lists newest first, so index 0 is the mail of this round.
            MimeMessage mail = gateway.mailbox(FRIEND).get(0);
            MimeMultipart parts = (MimeMultipart) mail.getContent();
            assertTrue(parts.getBodyPart(1).getFileName().endsWith(".png"));
            assertArrayEquals(photo, parts.getBodyPart(1).getInputStream().readAllBytes());
            // The request log spans both rounds of one test: the 1000 round adds no end mark, so 1
            // means the 1108 round sent exactly one.
            assertEquals(chunk == 1108 ? 1 : 0, count("UFD", "-1"));
        }
    }

    @Test
    public void photoAlerts() throws Exception {
        Phone phone = compose(1024);
        // An address without '@' is refused with an alert before the camera opens.
        phone.setField(Strings.to, "nobody");
        phone.press(Strings.takePhoto);
        phone.waitForTitle(Strings.alertTitle);
        assertTrue(phone.text().contains(Strings.invalidInput));
        phone.press(Strings.alertOkLabel);
        phone.screen(ComposeForm.class);

        System.clearProperty("microedition.media.version");
        phone.setField(Strings.to, FRIEND);
        phone.press(Strings.takePhoto);
        phone.waitForTitle(Strings.alertTitle);
        assertTrue(phone.text().contains("手机不支持拍照!"));
    }

    @Test
    public void cancelStopsUpload() throws Exception {
        Phone phone = compose(100); // 145 chunks
        CameraForm camera = capture(phone);
        // The MR request stays blocked here while Cancel is pressed and the inbox returns.
        synchronized (gateway) { // a slow network: Cancel before the gateway answers MR
            phone.press(Strings.sendLabel);
            phone.screen(ProgressForm2.class);
            phone.press(Strings.cancelLabel);
            phone.waitFor(d -> d.getTitle().startsWith(Strings.inboxTitle));
        }
        // The blocked MR is logged once it gets through; the queue must also have stopped, or
        // later chunks could still arrive.
        await(() -> count("MR", null) == 1 && !camera.queue.running);
        // of 145 chunks only the first went (cancel is checked after a chunk), then the end mark
        assertEquals(1, count("UF", null));
        assertEquals(1, count("UFD", null));
        assertEquals(1, count("UFD", "-1"));
        assertEquals(0, gateway.mailbox(FRIEND).size());
    }
}
