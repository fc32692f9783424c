/*
 * Shows a message's entries as a paged MIDP list and moves through them by sending numbered
 * requests over the shared connection, then reacting to the replies in onResponse. Page loads send
 * request 89, and opening an openable entry sends request 83 unless a cached child screen can be
 * reused. A reply is split into sections, fields and parameters and dispatched on its command
 * code. A reply holding one content entry goes to an image or list screen; otherwise a child
 * MailScreen is built, cached under the entry name and filled with its first page. concatItems
 * rebuilds the visible list and its title from a page of entries.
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
 * Receives server replies as a MailResponseListener and its own list's commands as a
 * CommandListener.
 */
public final class MailScreen extends PagedList implements MailResponseListener, CommandListener {
    private MainMIDlet midlet = null;
    private Displayable previousScreen = null;
    private List messageList = null;

    /**
     * Both ids are sent as the first two lines of every request 89 and 83 this screen issues.
     */
    private String messageId = null;
    private String folderId = null;

    private Command backCommand = null;
    private Command refreshCommand = null;
    private Command forwardCommand = null;
    private Command deleteCommand = null;
    private Command editCommand = null;
    private Command viewCommand = null;

    /**
     * Parallel caches: the name at index i in childKeys belongs to the child screen at index i in
     * childViewers. Both are created when the first child is built in onResponse and set back to
     * null by the back command.
     */
    private Vector childKeys = null;
    private Vector childViewers = null;

    /**
     * When messageId is null or empty the constructor returns early, so messageList and every
     * command stay null; showError checks messageList for null for this reason.
     */
    public MailScreen(MainMIDlet midlet, Displayable previousScreen, String messageId, String folderId) {
        this.midlet = midlet;
        this.previousScreen = previousScreen;
        this.messageId = messageId;
        this.folderId = folderId;

        if ( (messageId == null) || (messageId.length() < 1) ) return;

        // Lower priority values rank higher in MIDP, so view (0) is offered first and back (10)
        // last.
        viewCommand = new Command(Strings.view, Command.OK, 0);
        backCommand = new Command(Strings.backLabel, Command.EXIT, 10);
        editCommand = new Command(Strings.editLabel, Command.OK, 2);
        deleteCommand = new Command(Strings.deleteLabel, Command.OK, 3);
        forwardCommand = new Command(Strings.forward, Command.OK, 4);
        refreshCommand = new Command(Strings.refreshLabel, Command.OK, 5);

        // An IMPLICIT list fires List.SELECT_COMMAND when an item is chosen, and commandAction
        // treats that like the view command.
        messageList = new List(Strings.attachmentsTitle, List.IMPLICIT);
        messageList.addCommand(backCommand);
        messageList.addCommand(viewCommand);
        messageList.addCommand(editCommand);
        messageList.addCommand(deleteCommand);
        messageList.addCommand(forwardCommand);
        messageList.addCommand(refreshCommand);
        messageList.setCommandListener(this);
    }

    protected final void reloadPage(int pageNumber) throws Exception {
        super.reloadPage(pageNumber);
        // Pages are zero-based here but one-based in the request: reloading page 0 sends "1", and
        // case 90 subtracts one again before inserting the page.
        pageNumber++;
        TextBuffer tb = null;

        tb = new TextBuffer(89, MainMIDlet.session.sessionId);
        tb.addLine(messageId);
        tb.addLine(folderId);
        tb.addLine(Integer.toString(pageNumber));

        // The reply arrives in onResponse, because this screen is passed as the listener.
        MainMIDlet.connection.enqueue(MainMIDlet.session.sessionToken, tb, this, false, null, -1, -1);
    }

    public final void commandAction(Command c, Displayable d) {
        // The implicit select and the view command both open the selected entry; every other
        // command falls to the else branch.
        if ( (d == messageList) && ((c == List.SELECT_COMMAND) || (c == viewCommand)) ) {
            // On an empty list there is nothing to open, so the command is ignored.
            if (messageList.size() < 1) return;
            try {
                Rule rule = getSelectedItem();
                if (rule.type == null) {
                    showError(Strings.noSelection);
                    return;
                }

                // Content entries are not opened from this list and report a short error code
                // instead.
                if (rule.content) {
                    showError("er05!");
                    return;
                }

                // Only openable entries open as folders. A cached child viewer is reused before a
                // new request 83 is sent.
                if (rule.openable) {
                    MailScreen childViewer = findChildViewer(rule.name);
                    if (childViewer == null) {
                        TextBuffer tb = null;

                        // Request 83 asks for the named entry's first page along with the device
                        // memory status. showScreen runs right after enqueueing, and the reply is
                        // handled in case 84.
                        tb = new TextBuffer(83, MainMIDlet.session.sessionId);
                        tb.addLine(messageId);
                        tb.addLine(folderId);
                        tb.addLine(rule.name);
                        tb.addLine("1");	// Page number
                        tb.addLine(MainMIDlet.session.memoryStatus());

                        MainMIDlet.connection.enqueue(MainMIDlet.session.sessionToken, tb, this, false, null, -1, -1);
                        showScreen();
                    }
                    else {
                        // A cached child is shown again by moving to its first page; if moveFirst
                        // returns false, gotoPage(0) is used instead.
                        if (!childViewer.moveFirst()) childViewer.gotoPage(0);
                    }
                }
                else {
                    showError(Strings.notFolder);
                }
            }
            catch (Exception e) {
                showError(e.toString());
                return;
            }
        }
        else {
            try {
                // Each remaining command maps to one PagedList move: edit goes to the next page,
                // delete to the last, forward to the previous and refresh to the first. A failed
                // move shows its exception text in an alert.
                if (c == editCommand) {
                    gotoNext();
                    return;
                }
                else if (c == deleteCommand) {
                    gotoLast();
                    return;
                }
                else if (c == forwardCommand) {
                    gotoPrev();
                    return;
                }
                else if (c == refreshCommand) {
                    moveFirst();
                    return;
                }
            }
            catch (Exception e) {
                showError(e.toString());
            }

            // Going back drops every cached child screen, so a later open sends request 83 again.
            // gc runs only when there was a cache to drop.
            if (c == backCommand) {
                if ( (childKeys != null) && (childViewers != null) ) {
                    while (childKeys.size() > 0) {
                        int index = childKeys.size() - 1;
                        childKeys.removeElementAt(index);
                    }
                    while (childViewers.size() > 0) {
                        int index = childViewers.size() - 1;
                        childViewers.removeElementAt(index);
                    }
                    childKeys = null;
                    childViewers = null;
                    System.gc();
                }
                Display.getDisplay(midlet).setCurrent(previousScreen);
            }
        }
    }

    /**
     * Returns 1 when the entry was shown on its own screen, or its error in an alert, and 0 when the
     * caller should build a folder listing instead. Only a list holding exactly one content entry can
     * qualify.
     */
    private int openContent(Vector list, int pageCount, int pageSize, String folderId) throws Exception {
        if ( (list == null) || (list.size() < 1) ) return 0;
        Rule rule = null;
        int count = list.size();

        rule = (Rule)list.elementAt(0);
        // A reply with two entries returns 0 here even when its first entry is content, so it is
        // listed as a folder instead.
        if (count != 1) return 0;
        if (!rule.content) return 0;

        String pattern = rule.type;
        if (pattern == null) throw new Exception("Unknow err");
        pattern = pattern.toLowerCase();

        // For "og", rule.value holds image bytes and the canvas returns to messageList. The bytes
        // are cleared from the rule once loaded, and running out of memory becomes an exception
        // carrying the outOfMemory text.
        if (pattern.equals("og")) {
            ImageCanvas ic = new ImageCanvas(midlet, messageList);
            try {
                ic.setImageData((byte[])rule.value);
                rule.value = null;
                System.gc();
            }
            catch (OutOfMemoryError e) {
                throw new Exception(Strings.outOfMemory);
            }
            Display.getDisplay(midlet).setCurrent(ic);
            return 1;
        }
        else if (pattern.equals("ot")) {
            try {
                MailListScreen mls = new MailListScreen(midlet, messageList, rule, messageId, folderId);
                mls.insertPage(0, list);
                mls.pageCount = pageCount;
                mls.pageSize = pageSize;
                if (!mls.moveFirst()) mls.gotoPage(0);
            }
            catch (Exception e) {
                showError(e.toString());
            }
            return 1;
        }
        else if (pattern.equals("o.err")) {
            showError("err:" + rule.value);
            return 1;
        }
        // Any other content type becomes an exception, which the caller turns into an alert.
        throw new Exception("Can`t display");
    }

    private MailScreen findChildViewer(String key) throws Exception {
        if ( (childKeys == null) || (childViewers == null) ) return null;

        // Matching ignores case, so "Inbox" and "INBOX" find the same child; key must not be null.
        String keyToFind = key.toLowerCase();

        for (int i = 0; i < childKeys.size(); i++) {
            String someKey = (String)childKeys.elementAt(i);
            someKey = someKey.toLowerCase();
            if (someKey.equals(keyToFind)) {
                // If the vectors are out of step and no viewer sits at the matching index, the key
                // is treated as not cached.
                if (childViewers.size() > i) {
                    return (MailScreen)childViewers.elementAt(i);
                }
                else {
                    return null;
                }
            }
        }
        return null;
    }

    private Rule getSelectedItem() throws Exception {
        // Reads the entry under the list cursor on the current page; a null item is turned into an
        // exception with the noItemSelected text.
        Object item = getItem(currentPage, messageList.getSelectedIndex());
        if (item == null) {
            throw new Exception(Strings.noItemSelected);
        }
        return (Rule)item;
    }

    public final void showError(String message) {
        // The timer is stopped before the null check, so a null message only cancels the wait and
        // shows no alert.
        stopTimer();
        if (message == null) return;
        hideScreen();
        Displayable d = previousScreen;
        // The alert returns to this list when it has entries, and otherwise to the screen before
        // it, since an empty or never-built list has nothing to show.
        if ( (messageList != null) && (messageList.size() > 0) ) d = messageList;
        MainMIDlet.alertHandler.show(Strings.errorTitle, message, AlertType.INFO, midlet, d);
    }

    public final void onResponse(String result, Hashtable map, byte[] data) throws ProtocolException {
        String[] blocks = null;
        String[] lines = null;
        String[] params = null;
        int cmdCode = 0;
        int index, pageCount, pageSize, offset;

        try {
            // ProtocolException is rethrown to the caller, while every other exception ends up as
            // an alert.
            if ( (result == null) || (result.length() < 1) ) throw new ProtocolException(Strings.protocolErrorPrefix + Strings.emptyResponseText);

            Vector list = null;
            MailScreen mailScreen = null;
            // Reply layout: sections split by sectionDelimiter; the first line of the first
            // section is split into params. params[0] names the command, and params[1] is an
            // optional detail that defaults to "".
            blocks = StringSplitter.split(result, CommandCodes.sectionDelimiter);
            if (blocks.length < 1) throw new ProtocolException(Strings.protocolErrorPrefix + Strings.malformedResponseText);

            lines = StringSplitter.split(blocks[0], CommandCodes.fieldDelimiter);
            if (lines.length < 1) throw new ProtocolException(Strings.protocolErrorPrefix + Strings.malformedResponseText);

            params = StringSplitter.split(lines[0], CommandCodes.paramDelimiter);
            if (params.length < 1) throw new ProtocolException(Strings.protocolErrorPrefix + Strings.malformedResponseText);
            cmdCode = CommandCodes.commandToCode(params[0]);
            String detail = params.length > 1 ? params[1] : "";

            switch (cmdCode) {
                // Code 41 stops and clears this screen and reports the logged-in-elsewhere text
                // through the session.
                case 41: {
                    stopTimer();
                    clear();
                    MainMIDlet.session.errorMessage = Strings.loggedInElsewhereText;
                    MainMIDlet.session.reportStatus();
                }
                break;

                case 7: {
                    stopTimer();
                    MainMIDlet.session.errorMessage = Strings.status + " " + detail;
                    MainMIDlet.session.reportStatus();
                }
                break;

                // Code 86 is answered at once with request 87, which carries only the session id.
                case 86: {
                    TextBuffer tb = null;

                    tb = new TextBuffer(87, MainMIDlet.session.sessionId);
                    MainMIDlet.connection.enqueue(MainMIDlet.session.sessionToken, tb, this, false, null, -1, -1);
                }
                break;

                // Codes 85 and 88 throw their detail, which the catch below shows in an alert.
                case 85:
                case 88: throw new Exception(detail);

                // Reply to an open: params[2] to params[5] are page index, page count, page size
                // and offset, and params[6] is an optional folder id.
                case 84: {
                    stopTimer();
                    // With no entries section, a params[5] of zero or less reports invalidCount;
                    // otherwise noEntries is reported.
                    if (blocks.length < 2) {
                        if (params.length > 5) {
                            index = Integer.parseInt(params[5]);
                            if (index <= 0) {
                                throw new Exception(Strings.invalidCount);
                            }
                        }
                        throw new Exception(Strings.noEntries);
                    }

                    list = MailCommand.parseEntryText(blocks[1]);
                    if ( (list == null) || (list.size() < 1) ) {
                        throw new Exception(Strings.noEntries);
                    }
                    try {
                        index = Integer.parseInt(params[2]);
                        pageCount = Integer.parseInt(params[3]);
                        pageSize = Integer.parseInt(params[4]);
                        offset = Integer.parseInt(params[5]);
                        // This local shadows the field, so openContent and the child screen get
                        // the reply's folder id, or "" when params[6] is absent.
                        String folderId = "";
                        if (params.length > 6) {
                            folderId = params[6];
                        }

                        // Binary data sent with the reply belongs to the first entry, where
                        // openContent looks for image bytes.
                        if (data != null) {
                            Rule rule = (Rule)list.elementAt(0);
                            rule.value = data;
                        }

                        // Returning here still runs the finally block, so garbage is collected.
                        if (openContent(list, pageCount, pageSize, folderId) > 0) return;
                        Rule rule = getSelectedItem();
                        String key = rule.name;

                        // The child gets messageList as its previous screen, so its back command
                        // returns here. It reuses this screen's messageId.
                        mailScreen = new MailScreen(midlet, messageList, messageId, folderId);
                        mailScreen.pageCount = pageCount;
                        mailScreen.offset = offset;
                        mailScreen.pageSize = pageSize;

                        if (childKeys == null) childKeys = new Vector();
                        if (childViewers == null) childViewers = new Vector();
                        // Child screens are cached by the selected entry's name. When a
                        // screen for that key already exists, the new one is shown but not cached,
                        // so the older one stays the cached copy.
                        MailScreen childViewer = findChildViewer(key);
                        if (childViewer == null) {
                            childKeys.addElement(key);
                            childViewers.addElement(mailScreen);
                        }
                        // The received entries fill page 0 before moveFirst shows the child.
                        mailScreen.insertPage(0, list);
                        mailScreen.moveFirst();
                    }
                    catch (Exception e) {
                        // Any failure in this block, including openContent's "Can`t display",
                        // reaches the user prefixed with "Viewer Error :".
                        e.printStackTrace();
                        throw new Exception("Viewer Error :" + e.getMessage());
                    }
                }
                break;

                // Reply to request 89: index is one-based, so page "1" is stored in slot 0.
                case 90: {
                    stopTimer();
                    index = Integer.parseInt(params[2]);
                    pageCount = Integer.parseInt(params[3]);
                    pageSize = Integer.parseInt(params[4]);
                    offset = Integer.parseInt(params[5]);

                    this.pageCount = pageCount;
                    this.offset = offset;
                    this.pageSize = pageSize;

                    if (blocks.length > 1) {
                        String list2[] = StringSplitter.split(blocks[1], CommandCodes.fieldDelimiter);
                        try {
                            Vector rules = MailCommand.parseEntries(list2);
                            insertPage(index - 1, rules);
                        } catch (Exception e) { throw e; }
                    }
                    // pendingPage is opened even when the reply had no entries section.
                    openPage(pendingPage, 0);
                }
                break;

                // Code 91 and any unknown code show their detail in an alert, with different
                // prefixes.
                case 91: throw new Exception("Error :" + detail);

                default: throw new Exception("UnKnow Error :" + detail);
            }
        }
        catch (ProtocolException pe) {
            throw pe;
        }
        catch (Exception e) {
            showError(e.getMessage());
        }
        catch (OutOfMemoryError e) {
            showError(Strings.outOfMemory);
        }
        finally {
            // Runs after every reply, including early returns, alerts and rethrown protocol
            // errors.
            MainMIDlet.collectGarbage();
        }
    }

    /**
     * The list is rebuilt from scratch each time. Every entry needs a non-null type, because it
     * is lower-cased here.
     */
    public final void concatItems(Vector list) {
        // Removing from the front until empty clears the list in place before refilling it.
        while (messageList.size() > 0) {
            messageList.delete(0);
        }

        for (int i = 0; i < list.size(); i++) {
            Rule rule = (Rule)list.elementAt(i);
            String pattern = rule.type;
            StringBuffer sb = new StringBuffer();
            sb.append(rule.name);
            // Types ending in "dr" are folders: they get the folder icon and no size
            // suffix.
            if (!(rule.type.toLowerCase()).endsWith("dr")) {
                sb.append(" (");
                sb.append(rule.sizeText);
                sb.append(")");
            }
            // ImageAssets is created on first use, before its icons are read.
            if (ImageAssets.instance == null) {
                ImageAssets.instance = new ImageAssets();
            }
            messageList.append(sb.toString(), pattern.toLowerCase().endsWith("dr") ? ImageAssets.folderIcon : ImageAssets.itemIcon);
        }

        // Title example: currentPage 0, pageCount 3 and offset 20 give "1/3(" + total + ") " +
        // pageLabel + ":20".
        StringBuffer sb = new StringBuffer();
        sb.append(Integer.toString(currentPage + 1)).append("/");
        sb.append(Integer.toString(super.pageCount)).append("(");
        sb.append(Strings.total).append(")").append(" ");
        sb.append(Strings.pageLabel).append(":");
        sb.append(Integer.toString(offset));
        String title = sb.toString();

        messageList.setTitle(title);
        Display.getDisplay(midlet).setCurrent(messageList);
    }
}
