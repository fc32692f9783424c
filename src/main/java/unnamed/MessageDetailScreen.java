/*
 * Shows one message's body a page at a time on a MessageCanvas that this screen builds and listens
 * to. reloadPage queues a request for one page, onResponse parses the reply, stores the page with
 * insertPage and opens the pending page, and concatItems refills the canvas and makes it current.
 * Back returns to the parent, reply opens a ComposeForm, and attachments open the MailScreen
 * cached in the header. Every failure other than a ProtocolException ends in showError, which
 * stops the timer before the alert.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * One message read in a MessageCanvas, its body in pages: a page is asked for with QMP and polled
 * with POOLQMP. The message's attachments open in a MailScreen kept in the header.
 */
public final class MessageDetailScreen extends PagedList implements MailResponseListener, CommandListener {
    /**
     * The screen that back returns to, and the screen each error alert goes back to.
     */
    private MainMIDlet midlet;
    private Displayable parent;
    /**
     * Its messageId keys every page request and the attachment screen, from becomes the reply's
     * recipient, subject titles the canvas, and mailScreen keeps the attachment screen across
     * visits.
     */
    private AccountSettings header;
    /**
     * Built once here and refilled by concatItems for each page; all commands sit on the canvas,
     * not on this object.
     */
    private MessageCanvas canvas;

    private Command backCommand;
    private Command replyCommand;
    private Command attachmentsCommand;
    private Command nextCommand;
    private Command prevCommand;

    public MessageDetailScreen(MainMIDlet midlet, Displayable parent, AccountSettings header) {
        this.midlet = midlet;
        this.parent = parent;
        this.header = header;

        backCommand = new Command(Strings.backLabel, Command.BACK, 10);
        replyCommand = new Command(Strings.replyLabel, Command.OK, 1);
        attachmentsCommand = new Command(Strings.attachmentsLabel, Command.OK, 2);
        nextCommand = new Command(Strings.nextLabel, Command.OK, 3);
        prevCommand = new Command(Strings.prevLabel, Command.OK, 4);

        // The canvas starts with an empty PageVector of rows.
        canvas = new MessageCanvas(header, new PageVector());
        canvas.addCommand(backCommand);
        canvas.addCommand(replyCommand);
        canvas.addCommand(attachmentsCommand);
        canvas.addCommand(nextCommand);
        canvas.addCommand(prevCommand);
        // Commands on the canvas come back to commandAction here.
        canvas.setCommandListener(this);
    }

    /**
     * Loads and shows the first page of the body.
     */
    public final void show() {
        try {
            // When moveFirst returns false, page 0 is asked for explicitly with gotoPage(0).
            if (!moveFirst()) gotoPage(0);
        }
        catch (Exception e) {
            showError(e.getMessage());
        }
    }

    protected final void reloadPage(int pageId) throws Exception {
        // The base call runs first; the request then carries the session id, the message id and
        // the page number plus one, so page 0 is sent as "1".
        super.reloadPage(pageId);
        TextBuffer tb = new TextBuffer(32, MainMIDlet.session.sessionId);
        tb.addLine(header.messageId);
        tb.addLine(Integer.toString(pageId + 1));
        MainMIDlet.connection.enqueue(MainMIDlet.session.sessionToken, tb, this, false, null, -1, -1);
    }

    public final void commandAction(Command c, Displayable d) {
        try {
            if (c == backCommand) {
                // The timer is stopped before the parent is shown, so none keeps running for a
                // screen that is gone.
                stopTimer();
                Display.getDisplay(midlet).setCurrent(parent);
            }
            else if (c == replyCommand) {
                // The sender (header.from) is handed to a new ComposeForm together with the
                // canvas.
                new ComposeForm(header.from, true, canvas).show();
            }
            else if (c == attachmentsCommand) {
                // The attachment screen is made once per header and kept there, so opening
                // attachments again reuses it; its first page loads the same way show loads this
                // one.
                if (header.mailScreen == null) {
                    header.mailScreen = new MailScreen(midlet, canvas, header.messageId, "0");
                }
                if (!header.mailScreen.moveFirst()) header.mailScreen.gotoPage(0);
            }
            else if (c == nextCommand) {
                gotoNext();
            }
            else if (c == prevCommand) {
                gotoPrev();
            }
        }
        catch (Exception e) {
            showError(e.getMessage());
        }
    }

    public final void showError(String message) {
        stopTimer();
        hideScreen();
        // An exception without a message falls back to the error title as the alert text.
        if (message == null) message = Strings.errorTitle;
        MainMIDlet.alertHandler.show(Strings.errorTitle, message, AlertType.INFO, midlet, parent);
    }

    /**
     * The reply to QMP only says that the query runs; the page comes in the reply to the poll:
     * QMPOK with the page and page count, and the page's text in section 1.
     */
    public final void onResponse(String result, Hashtable headers, byte[] data) throws ProtocolException {
        try {
            // An empty or null reply is rethrown by the ProtocolException catch below instead of
            // becoming an alert.
            if (result == null || result.length() < 1) {
                throw new ProtocolException(Strings.protocolErrorPrefix + Strings.emptyResponseText);
            }
            // The reply is cut into sections, the first section into lines and its first line into
            // tokens; tokens[0] names the command that picks the case.
            String[] sections = StringSplitter.split(result, CommandCodes.sectionDelimiter);
            String[] lines = StringSplitter.split(sections[0], CommandCodes.fieldDelimiter);
            String[] tokens = StringSplitter.split(lines[0], CommandCodes.paramDelimiter);
            int code = CommandCodes.commandToCode(tokens[0]);
            switch (code) {
                // Code 40 needs no action, and the timer keeps running until a later reply.
                case 40:
                    return;
                case 34: {
                    stopTimer();
                    // The page in tokens[2] is one-based, so page 3 is stored at index 2;
                    // tokens[3] replaces the page count.
                    int page = Integer.parseInt(tokens[2]);
                    pageCount = Integer.parseInt(tokens[3]);
                    Vector text = new Vector();
                    // A page is a Vector of one string: all of section 1, or empty text when the
                    // reply has no second section.
                    text.addElement(sections.length > 1 ? sections[1] : "");
                    insertPage(page - 1, text);
                    openPage(pendingPage, 0);
                    return;
                }
                // Codes 41 and 7 stop the timer and hand the session a message to report; code 7
                // puts tokens[1] after the expired prefix.
                case 41:
                    stopTimer();
                    MainMIDlet.session.errorMessage = Strings.hasLoginText;
                    MainMIDlet.session.reportStatus();
                    return;
                case 7:
                    stopTimer();
                    MainMIDlet.session.errorMessage = Strings.expiredPrefix + " " + tokens[1];
                    MainMIDlet.session.reportStatus();
                    return;
                default:
                    // Any other code becomes the alert text "err:" plus the name and first
                    // parameter; a reply with a single token fails here on tokens[1], which also
                    // ends in showError.
                    throw new Exception("err:" + tokens[0] + " " + tokens[1]);
            }
        }
        catch (ProtocolException pe) {
            // Protocol failures go up to the caller; any other exception becomes an alert.
            throw pe;
        }
        catch (Exception e) {
            showError(e.getMessage());
        }
    }

    /**
     * Lays out one page of the body under the header rows, titled with the subject and the page.
     */
    public final void concatItems(Vector page) {
        // Old rows and the cursor are cleared so the new page starts at its top.
        canvas.list.removeAllElements();
        canvas.list.cursor = 0;
        for (int i = 0; i < page.size(); i++) {
            // Each string of the page is wrapped in a TextHolder and passed to the canvas's
            // buildLines.
            canvas.buildLines(new TextHolder((String) page.elementAt(i)));
        }
        // The title shows the page one-based: currentPage 0 of 4 pages gives the subject followed
        // by " 1/4".
        canvas.header = header.subject + " " + (currentPage + 1) + "/" + pageCount;
        Display.getDisplay(midlet).setCurrent(canvas);
    }
}
