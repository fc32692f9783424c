/*
 * Lists the headers of one mailbox a page at a time in a List of its own, and handles opening,
 * composing, deleting, checking and paging from that list's commands. reloadPage queues either a
 * page request or, for the sentinel page -999, a request for headers newer than the first one
 * held; onResponse parses each reply, hands page replies to MailCommand.applyResponse and opens
 * the pending page. A delete remembers the page and row in deletePage and deleteOffset until its
 * reply removes that item and reloads the current page. Errors stop the timer, hide the screen and
 * end in an alert.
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
import javax.microedition.lcdui.List;

/**
 * The message headers of the open mailbox, in pages. A page is asked for with QEP and polled with
 * POOLQEP; the new-mail check is page -999, asked for with Q_NEW and polled with P_NEW. Each page
 * reply goes through MailCommand.applyResponse.
 */
public final class MessageListScreen extends PagedList implements MailResponseListener, CommandListener {
    private MainMIDlet midlet;
    /**
     * The account list is read once for the mailbox name, and back returns to it.
     */
    private Displayable accountList;
    /**
     * The List the user sees; this object is its command listener but is never shown itself.
     */
    private List messageList;
    /**
     * The mailbox name, sent with every normal page request.
     */
    private String account;

    private Command openCommand;
    private Command composeCommand;
    private Command deleteCommand;
    private Command nextCommand;
    private Command prevCommand;
    private Command firstCommand;
    private Command lastCommand;
    private Command checkCommand;
    private Command backCommand;

    // the page and offset of the header that the pending MD deletes
    private int deletePage = -1;
    /**
     * Both stay -1 until the first delete; the reply does not reset them, and the next delete
     * overwrites them.
     */
    private int deleteOffset = -1;

    /**
     * The mailbox is the account selected in the account list, which OS has just opened.
     */
    public MessageListScreen(MainMIDlet midlet, Displayable accountList) {
        this.midlet = midlet;
        this.accountList = accountList;
        List accounts = (List) accountList;
        // A selection is required: with none, getSelectedIndex gives -1 and getString throws.
        this.account = accounts.getString(accounts.getSelectedIndex());

        openCommand = new Command(Strings.openLabel, Command.OK, 1);
        composeCommand = new Command(Strings.newLabel, Command.OK, 2);
        deleteCommand = new Command(Strings.deleteLabel, Command.OK, 3);
        checkCommand = new Command(Strings.checkMailLabel, Command.OK, 4);
        nextCommand = new Command(Strings.nextLabel, Command.OK, 5);
        prevCommand = new Command(Strings.prevLabel, Command.OK, 6);
        firstCommand = new Command(Strings.firstLabel, Command.OK, 7);
        lastCommand = new Command(Strings.lastLabel, Command.OK, 8);
        backCommand = new Command(Strings.backLabel, Command.BACK, 10);

        // IMPLICIT, so choosing an entry fires List.SELECT_COMMAND, which commandAction treats
        // like open.
        messageList = new List(Strings.inboxTitle, List.IMPLICIT);
        messageList.addCommand(openCommand);
        messageList.addCommand(composeCommand);
        messageList.addCommand(deleteCommand);
        messageList.addCommand(checkCommand);
        messageList.addCommand(nextCommand);
        messageList.addCommand(prevCommand);
        messageList.addCommand(firstCommand);
        messageList.addCommand(lastCommand);
        messageList.addCommand(backCommand);
        messageList.setCommandListener(this);
    }

    /**
     * Loads and shows the first page.
     */
    public final void show() {
        try {
            // When moveFirst returns false, the first page is asked for with gotoPage(0).
            if (!moveFirst()) gotoPage(0);
        }
        catch (Exception e) {
            showError(e.getMessage());
        }
    }

    /**
     * Stops the timer and calls hideScreen; back runs it before the account list is shown again.
     */
    public final void close() {
        stopTimer();
        hideScreen();
    }

    /**
     * Page -999 asks for the headers newer than the newest one held; any other page is sent
     * one-based.
     */
    protected final void reloadPage(int pageId) throws Exception {
        super.reloadPage(pageId);
        TextBuffer tb;
        // -999 is a sentinel, not a page: it asks for headers newer than the first item of page 0,
        // or sends "0" when page 0 holds none.
        if (pageId == -999) {
            AccountSettings newest = (AccountSettings) getItem(0, 0);
            tb = new TextBuffer(45, MainMIDlet.session.sessionId);
            tb.addLine(newest == null ? "0" : newest.messageId);
        }
        else {
            tb = new TextBuffer(29, MainMIDlet.session.sessionId);
            tb.addLine(account);
            // Pages go out one-based, so page 0 is sent as "1".
            tb.addLine(Integer.toString(pageId + 1));
        }
        // Both kinds of request are queued with this as listener, and their replies arrive in
        // onResponse.
        MainMIDlet.connection.enqueue(MainMIDlet.session.sessionToken, tb, this, false, null, -1, -1);
    }

    public final void commandAction(Command c, Displayable d) {
        try {
            // Open is both the explicit command and the list's select.
            if (c == List.SELECT_COMMAND || c == openCommand) {
                AccountSettings header = getSelectedHeader();
                if (header != null) {
                    // The detail screen gets messageList as its parent, so its back returns here.
                    new MessageDetailScreen(midlet, messageList, header).show();
                }
            }
            else if (c == composeCommand) {
                new ComposeForm("", false, messageList).show();
            }
            else if (c == deleteCommand) {
                AccountSettings header = getSelectedHeader();
                if (header != null) {
                    // The page and row are saved now, because the list can change before the
                    // reply; onResponse uses them to drop the item.
                    deletePage = currentPage;
                    deleteOffset = messageList.getSelectedIndex();
                    // showScreen runs before the request goes out; the matching hideScreen is in
                    // the delete reply or in showError.
                    showScreen();
                    TextBuffer tb = new TextBuffer(23, MainMIDlet.session.sessionId);
                    tb.addLine(header.messageId);
                    MainMIDlet.connection.enqueue(MainMIDlet.session.sessionToken, tb, this, false, null, -1, -1);
                }
            }
            else if (c == checkCommand) {
                // Checking for new mail goes through the sentinel page -999, which reloadPage
                // turns into the newer-headers request.
                gotoPage(-999);
            }
            else if (c == nextCommand) {
                gotoNext();
            }
            else if (c == prevCommand) {
                gotoPrev();
            }
            else if (c == firstCommand) {
                // The result of moveFirst is ignored here, unlike in show.
                moveFirst();
            }
            else if (c == lastCommand) {
                gotoLast();
            }
            else if (c == backCommand) {
                close();
                Display.getDisplay(midlet).setCurrent(accountList);
            }
        }
        catch (Exception e) {
            showError(e.getMessage());
        }
    }

    private AccountSettings getSelectedHeader() {
        // An empty list gives null, and both callers check for it, so open and delete then do
        // nothing; otherwise the row index is used as the item's offset within the current page.
        if (messageList.size() < 1) return null;
        return (AccountSettings) getItem(currentPage, messageList.getSelectedIndex());
    }

    public final void showError(String message) {
        stopTimer();
        hideScreen();
        if (message == null) message = Strings.errorTitle;
        // The alert returns to the message list when it has rows, otherwise to the account list,
        // so a failure on the first load goes back to where the mailbox was chosen.
        Displayable d = (messageList.size() > 0) ? (Displayable) messageList : accountList;
        MainMIDlet.alertHandler.show(Strings.errorTitle, message, AlertType.INFO, midlet, d);
    }

    /**
     * Replies to QEP and Q_NEW only say that the query runs; the page itself comes in the reply to
     * the poll.
     */
    public final void onResponse(String result, Hashtable headers, byte[] data) throws ProtocolException {
        try {
            // A null or empty reply is rethrown by the ProtocolException catch below rather than
            // shown as an alert.
            if (result == null || result.length() < 1) {
                throw new ProtocolException(Strings.protocolErrorPrefix + Strings.emptyResponseText);
            }
            String[] sections = StringSplitter.split(result, CommandCodes.sectionDelimiter);
            String[] lines = StringSplitter.split(sections[0], CommandCodes.fieldDelimiter);
            String[] tokens = StringSplitter.split(lines[0], CommandCodes.paramDelimiter);
            int code = CommandCodes.commandToCode(tokens[0]);
            switch (code) {
                // Codes 37 and 50 need no action, and the timer keeps running until a later reply.
                case 37:
                case 50:
                    return;
                case 31:
                case 47: {
                    stopTimer();
                    // applyResponse gets the reply's sections and tokens and returns the count
                    // used below.
                    int count = MailCommand.applyResponse(this, sections, tokens);
                    // For the new-mail check the count goes to openPage; with a count below 1,
                    // such as 0, the message list is made current again.
                    if (pendingPage == -999) {
                        openPage(-999, count);
                        if (count < 1) Display.getDisplay(midlet).setCurrent(messageList);
                    }
                    else {
                        // For a normal page the pending page opens at offset 0.
                        openPage(pendingPage, 0);
                    }
                    return;
                }
                case 25: {
                    // A delete reply drops the remembered item, hides the screen and reloads
                    // currentPage as it stands now; the timer is not stopped on this path.
                    removeItem(deletePage, deleteOffset);
                    hideScreen();
                    gotoPage(currentPage);
                    return;
                }
                case 41:
                    // Codes 41 and 7 stop the timer and hand the session a message to report; code
                    // 7 puts tokens[1] after the expired prefix.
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
                    // parameter; a single-token reply fails on tokens[1] and also ends in
                    // showError.
                    throw new Exception("err:" + tokens[0] + " " + tokens[1]);
            }
        }
        catch (ProtocolException pe) {
            throw pe;
        }
        catch (Exception e) {
            showError(e.getMessage());
        }
    }

    /**
     * Shows one page of headers as "subject - sender", titled page/page count.
     */
    public final void concatItems(Vector headers) {
        // One row per header, in page order, so a row index equals the header's offset within the
        // page, which getSelectedHeader relies on.
        messageList.deleteAll();
        for (int i = 0; i < headers.size(); i++) {
            AccountSettings header = (AccountSettings) headers.elementAt(i);
            messageList.append(header.subject + " - " + header.from, null);
        }
        // With currentPage 1 of 5 pages, the list is titled "Inbox 2/5".
        messageList.setTitle(Strings.inboxTitle + " " + (currentPage + 1) + "/" + pageCount);
        Display.getDisplay(midlet).setCurrent(messageList);
    }
}
